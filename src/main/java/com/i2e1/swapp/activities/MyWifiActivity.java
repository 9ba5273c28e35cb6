/*
 * Hosts MyWifiFragment under a toolbar whose up button closes the screen, and logs the screen view
 * and an open event. The toolbar is set up first, and then the fragment is placed into the
 * container.
 */
package com.i2e1.swapp.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.fragments.MyWifiFragment;
import com.i2e1.swapp.util.AnalyticsTracker;

public class MyWifiActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wifi);
        setupFragment();
        AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(this, "My Wifi");
        AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("MyWifiOpen", "MyWifiOpen", null);
    }

    private void setupFragment() {
        setupToolbar();
        // replace removes whatever fragment already sits in R.id.container, so each onCreate,
        // including a recreation, ends up with a fresh MyWifiFragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new MyWifiFragment()).commit();
    }

    private void setupToolbar() {
        Toolbar appbar = findViewById(R.id.toolbar);
        setSupportActionBar(appbar);
        getSupportActionBar().setTitle(getString(R.string.label_my_wifi));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up navigation finishes this activity directly instead of navigating to a parent.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
