/*
 * Settings screen whose switches read and write UserPrefs flags. onCreate logs analytics, sets up
 * the toolbar, finds the views and attaches listeners, then refreshToggles sets each switch from
 * the stored preference. Flipping a switch writes the new value straight back, with no separate
 * save step. Clearing search history is confirmed in a dialog before the recent markers are
 * deleted from the local database. The test-location controls are hidden on every refresh.
 */
package com.i2e1.swapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.UserPrefs;
import com.i2e1.swapp.widget.CustomFontTextView;

public class AppSettingsActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private CustomFontTextView hotspotsLabel;
    private CustomFontTextView clearHistoryLabel;
    private ImageView appInfoIcon;
    private SwitchCompat hotspotsToggle;
    private EditText testLatField;
    private EditText testLongField;
    private Button setLocationButton;
    private SwitchCompat useTestLocationToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_settings);
        AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(this, "App Settings");
        AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("AppSettingsOPen", "AppSettingsOPen", null);
        setupToolbar();

        bindViews();
        bindListeners();

        // Listeners are attached before this runs, so a setChecked that changes a switch's state
        // fires its listener. That writes back the value just read, which leaves the preference
        // unchanged.
        refreshToggles();
    }

    private void refreshToggles() {
        if (UserPrefs.getInstance(AppController.getInstance()).isShowWaniHotspots()) {
            hotspotsToggle.setChecked(true);
        } else {
            hotspotsToggle.setChecked(false);
        }
        if (UserPrefs.getInstance(AppController.getInstance()).isUseTestLocation()) {
            useTestLocationToggle.setChecked(true);
        } else {
            useTestLocationToggle.setChecked(false);
        }
        // The test latitude and longitude controls are hidden no matter what the stored
        // preferences say.
        testLatField.setVisibility(View.GONE);
        testLongField.setVisibility(View.GONE);
        setLocationButton.setVisibility(View.GONE);
        useTestLocationToggle.setVisibility(View.GONE);
    }

    private void bindViews() {
        hotspotsLabel = (CustomFontTextView) findViewById(R.id.show_hotspots_label);
        clearHistoryLabel = (CustomFontTextView) findViewById(R.id.clear_search_history_label);
        appInfoIcon = (ImageView) findViewById(R.id.app_info_icon);
        hotspotsToggle = (SwitchCompat) findViewById(R.id.toggle_show_hotspots);
        testLatField = (EditText) findViewById(R.id.test_lat);
        testLongField = (EditText) findViewById(R.id.test_long);
        setLocationButton = (Button) findViewById(R.id.test_setLocation);
        useTestLocationToggle = (SwitchCompat) findViewById(R.id.use_test_location);
    }

    private void bindListeners() {
        hotspotsLabel.setOnClickListener(this);
        clearHistoryLabel.setOnClickListener(this);
        appInfoIcon.setOnClickListener(this);
        // Each change is saved immediately through setShowHotspots.
        hotspotsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setShowHotspots(b);
            }
        });
        setLocationButton.setOnClickListener(this);
        useTestLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setUseTestLocation(b);
            }
        });
    }


    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.label_app_settings));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * OK clears the recent markers and shows a confirmation Snackbar on the root view; Cancel, or
     * tapping outside, only dismisses the dialog.
     */
    private void showClearHistoryDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setTitle(getString(R.string.message_clear_searchhistory));
        alertDialogBuilder.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocalDatabaseUtils.getInstance(AppController.getInstance()).clearRecentMarkers();
                Snackbar.make(clearHistoryLabel.getRootView(), "Search history deleted successfully", Snackbar.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // show alert
        try {
            alertDialog.show();
        } catch (Exception e) {
        }
        // On showing dialog override width of dialog
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    private void setUseTestLocation(boolean b) {
        UserPrefs.getInstance(AppController.getInstance()).setUseTestLocation(b);
    }

    private void setShowHotspots(boolean b) {
        UserPrefs.getInstance(AppController.getInstance()).setShowWaniHotspots(b);
    }

    /**
     * Builds the Intent that opens this screen from any Context.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, AppSettingsActivity.class);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the label or the info icon flips the switch, and the switch listener then
            // saves the new value.
            case R.id.show_hotspots_label:
            case R.id.app_info_icon:
                hotspotsToggle.toggle();
                break;
            case R.id.clear_search_history_label:
                showClearHistoryDialog();
                break;
            case R.id.test_setLocation:
                // Both fields must be non-empty, or the click does nothing. For example, "28.6"
                // and "77.2" become LatLng(28.6, 77.2), which is set as the session location.
                if (TextUtils.isEmpty(testLatField.getText().toString()) || TextUtils.isEmpty(testLongField.getText().toString())) {
                    break;
                }
                double latD = Double.parseDouble(testLatField.getText().toString());
                double longD = Double.parseDouble(testLongField.getText().toString());
                AppController.getSession().setLocation(new LatLng(latD, longD));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
