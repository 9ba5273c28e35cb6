/*
 * Shows the About Us screen and wires each contact button to an outside action: opening social,
 * website or privacy pages through VIEW intents, placing a phone call, or composing an email
 * through a chooser. onCreate records the screen and an event with the analytics tracker, then
 * setupViews attaches the click listeners, and only after that loads the real phone number and
 * email address from string resources into fields that the listeners read at click time. The call
 * path needs the runtime CALL_PHONE permission; when it is missing, the call is deferred to
 * onRequestPermissionsResult, which matches the request by code 100 and places the same call once
 * the permission is granted.
 */
package com.i2e1.swapp.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.UserPrefs;

public class AboutUsActivity extends AppCompatActivity {
    /**
     * Public, static and non-final, so other code can read or reassign these links; each click
     * handler reads them only when tapped.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/sampleapp";
    public static String FACEBOOK_PAGE_ID = "sampleapp";
    public static String TWITTER_URL = "https://twitter.com/sampleapp";
    public static String WEBSITE_URL = "http://sampleapp.example/";
    public static String PRIVACY_POLICY_URL = "http://sampleapp.example/privacy.html";
    private View coordinatorLayout;

    /**
     * The initial values are replaced in onCreate from string resources; because the handlers read
     * these fields at click time, the replacement takes effect even though it runs after the
     * listeners are set.
     */
    private String phoneNumber = "+91 5550100000", emailAddress = "friends@sampleapp.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);


        AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(this, "About Us");
        AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("AboutLinqHelp", "AboutLinqHelp", null);

        // Must follow setContentView, since setupViews looks up views in the inflated layout.
        setupViews();

        phoneNumber = getString(R.string.phone_number);
        emailAddress = getString(R.string.email_id);
    }

    private void setupViews() {
        setupToolbar();

        // Anchor view for the Snackbars in the email handler and in onRequestPermissionsResult, so
        // it has to be assigned before any click can happen.
        coordinatorLayout = findViewById(R.id.activityCoordinatorLayout);

        findViewById(R.id.btnFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance(AboutUsActivity.this).trackEvent("Feature_Usages", "Follow on facebook", null);
                AppUtils.openFacebook(AboutUsActivity.this, FACEBOOK_URL);
            }
        });

        findViewById(R.id.btnTwitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance(AboutUsActivity.this).trackEvent("Feature_Usages", "Follow on twitter", null);
                Intent intent;
                PackageManager pm = getPackageManager();
                try {
                    // Used only as an existence check: if the Twitter package is not installed
                    // this throws NameNotFoundException, and the catch opens the same URL with no
                    // target package so any app that handles it can respond.
                    pm.getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_URL));
                    intent.setPackage("com.twitter.android");
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_URL));
                    try {
                        // With no target package, there may be no activity for the URL; that
                        // exception becomes a toast instead of a crash.
                        startActivity(intent);
                    } catch (Exception packageManagerException){
                        AppUtils.showToast(AboutUsActivity.this, "Can't open.");
                    }
                }
            }
        });

        findViewById(R.id.btnWebsite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance(AboutUsActivity.this).trackEvent("Feature_Usages", "Follow on website", null);
                // startActivity can throw when nothing handles the URL, so the catch turns that
                // into a toast.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_URL));
                    startActivity(intent);
                } catch (Exception packageManagerException){
                    AppUtils.showToast(AboutUsActivity.this, "Can't open.");
                }
            }
        });

        findViewById(R.id.btnPrivacyPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance(AboutUsActivity.this).trackEvent("Feature_Usages", "Privacy policy", null);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL));
                    startActivity(intent);
                } catch (Exception packageManagerException){
                    AppUtils.showToast(AboutUsActivity.this, "Can't open.");
                }
            }
        });


        findViewById(R.id.btnCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials directly and needs CALL_PHONE at runtime; without it, the
                // permission is requested with code 100 and the call is placed later in
                // onRequestPermissionsResult. The analytics event below is therefore sent only
                // when the permission was already granted.
                if (ActivityCompat.checkSelfPermission(AboutUsActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(AboutUsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 100);
                }else{
                    AnalyticsTracker.getInstance(AboutUsActivity.this).trackEvent("Feature_Usages", "Call Us", null);
                    // trim strips leading and trailing spaces from the resource value before it
                    // becomes a tel: URI.
                    String uri = "tel:" + phoneNumber.trim();
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                }
            }
        });


        findViewById(R.id.btnEmailUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance(AboutUsActivity.this).trackEvent("Feature_Usages", "Email Us", null);
                Intent emailIntent;
                PackageManager pm = getPackageManager();
                try {
                    // Checks that the Gmail package is installed; if it is not, the
                    // NameNotFoundException lands in the outer catch and a Snackbar is shown. The
                    // intent itself goes through a chooser and is not tied to that package.
                    pm.getPackageInfo("com.google.android.gm", PackageManager.GET_ACTIVITIES);
                    emailIntent = new Intent(Intent.ACTION_SEND);
                    // Narrows the chooser to apps that accept the email message MIME type.
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                    // Stays empty if the app's own package info cannot be read, so the subject
                    // then has no version suffix.
                    String version = "";
                    try {
                        PackageInfo pInfo = AppController.getInstance().getPackageManager().getPackageInfo(AppController.getInstance().getPackageName(), 0);
                        version =" ("+ pInfo.versionName+")";
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    boolean isEmptyName = UserPrefs.getInstance(AppController.getInstance()).getUserName() == null
                            || UserPrefs.getInstance(AppController.getInstance()).getUserName().isEmpty();

                    // The subject depends on whether a user name is stored: with name N, phone P
                    // and version V it reads "Sample Friend : N (P) (V)"; with a null or empty
                    // name it becomes "Sample Friend : P (V)".
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Sample Friend : " +
                            (isEmptyName ? "" : UserPrefs.getInstance(AppController.getInstance()).getUserName() + " (")
                            + UserPrefs.getInstance(AppController.getInstance()).getPhoneNumber()
                            + (isEmptyName ? "" : ")")+version);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello Sample Team,\n\n");
                    startActivity(Intent.createChooser(emailIntent, "Email Us"));

                } catch (Exception packageManagerException){
                    // Any exception from the block above reaches this catch, including a failed
                    // package check and a failed startActivity, and each case shows this same
                    // message.
                    Snackbar.make(coordinatorLayout, "Gmail app not installed", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Relies on setSupportActionBar above having installed the layout's toolbar as the action
        // bar.
        getSupportActionBar().setTitle(getString(R.string.label_about_us));
        getSupportActionBar().setHomeButtonEnabled(true);
        // Shows the up arrow; taps on it arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts as true so that only a failed check for code 100 blocks the call; other request
        // codes are excluded by the requestCode test further down.
        boolean isPermissionAvailable = true;

        switch (requestCode) {
            case 100:
                // Rechecks the granted state instead of reading grantResults, so an empty result
                // array from a cancelled request also counts as denied.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    isPermissionAvailable = false;
                    // A denial is reported both as a toast and as a Snackbar, and no call is
                    // placed.
                    AppUtils.showToast(AboutUsActivity.this, getString(R.string.message_permission_denied));
                    Snackbar.make(coordinatorLayout, R.string.message_permission_denied, Snackbar.LENGTH_SHORT).show();
                }
                break;
        }

        // Places the same tel: call as the click handler, using the phone number loaded in
        // onCreate.
        if(isPermissionAvailable && (requestCode == 100)){
            String uri = "tel:" + phoneNumber.trim();
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOptionItemSelected = false;
        // The up arrow enabled in setupToolbar closes this screen; any other item goes to the
        // superclass, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
            isOptionItemSelected = true;
        }
        return isOptionItemSelected ? isOptionItemSelected : super.onOptionsItemSelected(item);
    }
}
