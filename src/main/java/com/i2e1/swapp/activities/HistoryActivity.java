/*
 * Hosts a ConsumerHistoryFragment under a toolbar whose up arrow closes the screen.
 */
package com.i2e1.swapp.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.fragments.ConsumerHistoryFragment;
import com.i2e1.swapp.util.AnalyticsTracker;

public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(HistoryActivity.this, "History");
        setupContent();
    }

    private void setupContent() {
        setupToolbar();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace is used rather than add, so any fragment already in the container, such as one
        // restored after recreation, is swapped for a new one instead of stacking on it.
        transaction.replace(R.id.container, new ConsumerHistoryFragment()).commit();
    }

    private void setupToolbar() {
        // setSupportActionBar has to come before the getSupportActionBar calls that set the title
        // and the up arrow.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.label_history));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes the activity; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
