/*
 * Asks the user for fine and coarse location plus SMS-receive permission and reports the outcome
 * to the caller through the activity result. The result starts as RESULT_CANCELED. It becomes
 * RESULT_OK, and the screen finishes, in three cases: onResume finds both prompt rows hidden;
 * checkPermissions finds all three permissions held; or a system prompt ends with location
 * granted. The continue button and both rows all run the same check-or-request path. A location
 * refusal opens an explanation dialog that either asks again or sends the user to app settings.
 */
package com.i2e1.swapp.activities;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.i2e1.calredor.support.PermissionUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;

import java.util.HashMap;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Location alone decides success after a system prompt, and this pair also controls hiding the
     * location row.
     */
    public static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * All three are requested in one system prompt, and checkPermissions only ends early when
     * every entry is held.
     */
    public static final String[] locationAndSmsPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECEIVE_SMS};

    /**
     * The same code is used by the dialog's re-request, so onRequestPermissionsResult handles
     * answers from both paths and ignores other request codes.
     */
    private int permissionRequestCode = 100;

    private View locationLayout;
    private View smsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        setupToolbar();

        locationLayout = findViewById(R.id.llPermissionLocation);
        smsLayout = findViewById(R.id.llPermissionSMS);
        // Default result, so leaving through back or the home arrow reports cancellation unless a
        // later step has already set RESULT_OK.
        setResult(RESULT_CANCELED);

        findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissions();
            }
        });

        // Tapping either row requests the whole set, not just that row's own permission.
        findViewById(R.id.llPermissionSMS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissions();
            }
        });


        findViewById(R.id.llPermissionLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissions();
            }
        });



    }

    /**
     * If some permission is missing, the full set is requested again and the answer arrives in
     * onRequestPermissionsResult. For example, with location granted and SMS denied, all three are
     * requested again.
     */
    private void checkPermissions() {
        if(PermissionUtils.hasPermissions(AppController.getInstance(),locationAndSmsPermissions)) {
            AppUtils.showToast(this, getString(R.string.message_permissions_already_granted));
            setResult(RESULT_OK);
            finish();
        }
        else {
            ActivityCompat.requestPermissions(this, locationAndSmsPermissions, permissionRequestCode);
        }
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Permissions");

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including coming back from app settings, so
        // permissions granted outside this activity are picked up here.
        hideGrantedPermissionLayouts();
        // Both rows are hidden only when fine, coarse and SMS are all held, so the activity ends
        // with success without asking.
        if(locationLayout.getVisibility()!=View.VISIBLE && smsLayout.getVisibility()!=View.VISIBLE) {
            AppUtils.showToast(this, getString(R.string.message_permissions_already_granted));
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Finishes with whatever result is current, which is RESULT_CANCELED unless already set to
        // OK.
        if (item.getItemId() == android.R.id.home) {
            handled = true;
            finish();
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Only ever hides rows; nothing here makes a hidden row visible again.
     */
    private void hideGrantedPermissionLayouts() {
        if(PermissionUtils.hasPermissions(AppController.getInstance(), locationPermissions)) {
            locationLayout.setVisibility(View.GONE);
        }
        if(PermissionUtils.hasPermission(AppController.getInstance(), Manifest.permission.RECEIVE_SMS)) {
            smsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * When openSettings is true, the app's system settings page is opened, as chosen by
     * PermissionUtils.shouldOpenSettings for location. When it is false, the full set is requested
     * again with permissionRequestCode.
     */
    private void showPermissionDialog(final boolean openSettings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle4);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_location_permission_required, null);
        builder.setView(dialogView);

        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();

        dialogView.findViewById(R.id.btnOkay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(openSettings) {
                    PermissionUtils.openAppSettings(PermissionActivity.this);
                }
                else {
                    ActivityCompat.requestPermissions(PermissionActivity.this, locationAndSmsPermissions, permissionRequestCode);
                }
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The animated icon is set only on Lollipop and later; on older versions the image view
        // keeps what the layout gives it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            AnimatedVectorDrawableCompat avd = AnimatedVectorDrawableCompat.create(this, R.drawable.ic_login_failed_animating);
            ((ImageView) dialogView.findViewById(R.id.ivAnimating)).setImageDrawable(avd);
            avd.start();
        }
        try {
            dialog.show();
        } catch (Exception e) {

        }
        // Window sizing is applied after show(), stretching the dialog to full screen width with
        // height fitted to its content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The analytics events read the current grant state rather than grantResults, so a
        // permission granted on an earlier visit is still tracked as accepted.
        if (requestCode == permissionRequestCode) {
            if (PermissionUtils.hasPermission(this, Manifest.permission.RECEIVE_SMS)) {
                HashMap<String, String> properties = new HashMap<>();
                properties.put("Status", "Accepted");
                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Login_SMS_Permission", "SMS Permission Granted", properties);
            } else {
                HashMap<String, String> properties = new HashMap<>();
                properties.put("Status", "Denied");
                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Login_SMS_Permission", "SMS Permission Denied", properties);
            }

            if (PermissionUtils.hasPermissions(this, locationPermissions)) {
                HashMap<String, String> properties = new HashMap<>();
                properties.put("Status", "Accepted");
                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("GetWifi_Location_Permission", "Location Permission Granted", properties);
            } else {
                HashMap<String, String> properties = new HashMap<>();
                properties.put("Status", "Denied");
                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("GetWifi_Location_Permission", "Location Permission Denied", properties);
            }

            // Only location decides the outcome, so SMS may stay denied and the activity still
            // finishes with RESULT_OK. Otherwise the dialog explains the refusal, and rows for
            // anything granted in this round are hidden.
            if(PermissionUtils.hasPermissions(this,locationPermissions)) {
                setResult(RESULT_OK);
                finish();
            }
            else {
                showPermissionDialog(PermissionUtils.shouldOpenSettings(this, locationPermissions));
                hideGrantedPermissionLayouts();
            }
        }
    }
}
