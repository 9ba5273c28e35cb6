/*
 * A single-instance launch point that, on each resume, either forwards to SplashActivity with the
 * right extras or sends the task to the background. onCreate collects entry data from three
 * sources: an open-login flag, a deep link resolved asynchronously through Firebase Dynamic Links
 * (or the raw intent data if that lookup fails), and notification extras read by
 * handleIntentExtras. navigateIfReady acts only once the link lookup has finished and the activity
 * is resumed, so whichever of the two happens last triggers it. It consumes and resets the flags
 * and pendingSsid that the handlers set.
 */
package com.i2e1.swapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.i2e1.calredor.support.PreferenceStore;
import com.calredor.wifi.WifiClient;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.services.CleanUpService;
import com.i2e1.swapp.types.FeatureType;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.NotificationHelper;
import com.i2e1.swapp.util.UserPrefs;
import com.i2e1.swapp.util.WebRequestUtils;

import java.util.HashMap;

/**
 * Entry point for notification and link clicks.
 * Routes the user to SplashActivity for initial validations/checks.
 */
public class GhostActivity extends Activity {

    /**
     * instance and isActive are static, so a second launch while one instance is alive finishes at
     * once in onCreate. Only the instance stored here clears them in onDestroy.
     */
    public static GhostActivity instance = null;
    public boolean showSplash = true;
    public static boolean isActive = false;
    private boolean isWebLinkEntry = false, isFromNotification = false;
    private FeatureType notificationType = FeatureType.OTHERS;
    /**
     * Set by the login path or by either Firebase listener; together with isResumed it gates
     * navigateIfReady.
     */
    private boolean dynamicLinkResolved = false;
    private boolean isResumed = false;
    private String pendingSsid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.scheduleJobs(this);
        Logger.logTagged("THREADS", "GhostActivity.onCreate() : " + Thread.currentThread());
        Logger.logInfo("onActivity  getRunningActivityCount : " + AppController.getInstance().getActivityCount());
        if (isActive) {
            finish();
        } else {
            isActive = true;
            instance = this;
            showSplash = true;

            Logger.logTagged("TrackInternetAvailabilityThread", "starting CleanUpService");
            startService(new Intent(AppController.getInstance(), CleanUpService.class));

            // 1. Check if the login screen was requested
            if (null != getIntent() && getIntent().hasExtra("EXTRA_OPEN_LOGIN") &&
                    getIntent().getBooleanExtra("EXTRA_OPEN_LOGIN", false)) {
                // The login path skips link resolution, so navigation can happen as soon as the
                // activity resumes.
                dynamicLinkResolved = true;
                navigateIfReady();
            } else {
                // 2. Check if web link
                FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                        .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                            @Override
                            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                                Logger.logInfo("GhostActivity FirebaseDynamicLinks onSuccess");
                                // The success listener is registered with the activity, so Play
                                // services drops it when the activity stops. A null result means
                                // there was no dynamic link, and it still counts as resolved.
                                if (pendingDynamicLinkData != null) {
                                    Uri deepLink = pendingDynamicLinkData.getLink();
                                    Logger.logInfo("GhostActivity Uri in onSuccess : " + deepLink);
                                    if (null != deepLink) {
                                        isWebLinkEntry = true;
                                        handleDeepLink(deepLink);
                                    }
                                } else {
                                    Logger.logInfo("GhostActivity Uri is null");
                                }
                                dynamicLinkResolved = true;
                                navigateIfReady();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // When the dynamic link lookup fails, the intent's own data URI is
                                // used as the link, and only this path reports the link to
                                // analytics.
                                Logger.logInfo("GhostActivity FirebaseDynamicLinks onFailure");
                                if (null != GhostActivity.this.getIntent()) {
                                    Uri deepLink = GhostActivity.this.getIntent().getData();
                                    Logger.logInfo("GhostActivity Uri in OnFailure : " + deepLink);

                                    if (null != deepLink) {
                                        isWebLinkEntry = true;
                                        handleDeepLink(deepLink);
                                        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(AppController.getInstance());
                                        analyticsTracker.pushDeepLink(deepLink);
                                    }
                                }
                                // Resolved is set even when no link was found, so navigation does
                                // not wait on it.
                                dynamicLinkResolved = true;
                                navigateIfReady();
                            }
                        });
                // 3. Check if from Notification
                handleIntentExtras();
            }
        }
    }

    /**
     * Reads ssid, name and mobile from the link. A phone number is stored and marked verified only
     * if none is verified yet and the value passes isValidPhoneNumber. A name is stored only when
     * no non-blank name is saved. The profile update is sent whenever a phone is stored, or when
     * an already verified user gets a name.
     */
    public void handleDeepLink(Uri deepLink) {
        // Link query parameters: ssid, name, mobile
        UserPrefs userPrefs = UserPrefs.getInstance(AppController.getInstance());
        String ssid = deepLink.getQueryParameter("ssid");
        String userName = deepLink.getQueryParameter("name");
        String oldName = userPrefs.getUserName();

        userName = WebLinkActivity.extractDisplayName(userName);

        //Save phone number if not already saved
        if (!userPrefs.isPhoneVerified()) {
            String phoneNo = deepLink.getQueryParameter("mobile");
            // A blank or invalid number is ignored, and on this path the name and profile are then
            // left untouched too.
            if (null != phoneNo && !phoneNo.trim().isEmpty() && AppUtils.isValidPhoneNumber(phoneNo)) {
                userPrefs.setPhoneNumber(phoneNo);
                userPrefs.setCountryCode("");
                userPrefs.setPhoneVerified(true);
                // The number is copied to PreferenceStore as well, read back from userPrefs after
                // being set.
                PreferenceStore.getInstance(AppController.getInstance()).setUserPhoneNumber(userPrefs.getPhoneNumber());
                // Outside-connection tracking starts on a new thread, and only when the wifi
                // client is neither connected nor connecting.
                if (WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() != WifiClient.ConnectionStatus.CONNECTED &&
                        WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() != WifiClient.ConnectionStatus.CONNECTING) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WifiClient.startTrackingOutsideConnection(AppController.getInstance());
                        }
                    }).start();
                }
                if ((null == oldName || oldName.trim().isEmpty()) && userPrefs.isPhoneVerified() && null != userName && !userName.trim().isEmpty()) {
                    userPrefs.setUserName(userName);
                }
                WebRequestUtils.updateUserProfile(this);
            }
        } else {
            // If already has phone number, update username if not already saved
            if ((null == oldName || oldName.trim().isEmpty()) && null != userName && !userName.trim().isEmpty()) {
                userPrefs.setUserName(userName);
                WebRequestUtils.updateUserProfile(this);
            }
        }
        // An empty or missing ssid leaves any earlier pendingSsid in place.
        if (null != ssid && !ssid.isEmpty()) {
            pendingSsid = ssid;
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent replaces the current one so later getIntent calls read it; navigation
        // happens in the onResume that follows.
        AnalyticsTracker.getInstance(this).processPushIntent(intent);
        setIntent(intent);
        handleIntentExtras();
    }

    private void handleIntentExtras() {
        // Reset first so that a feature type from an earlier intent does not carry over.
        notificationType = FeatureType.OTHERS;
        Logger.logInfo("GhostActivity onNewIntent");
        Logger.logInfo("::::Step0::::");
        // Links routed through WebLinkActivity carry their SSID as an extra. If that extra is
        // missing, pendingSsid becomes null and navigateIfReady skips the web-link branch.
        if (getIntent().getBooleanExtra("EXTRA_ENTRY_POINT_IS_WEB_LINK", false)) {// a link opened through WebLinkActivity
            isWebLinkEntry = true;
            pendingSsid = getIntent().getStringExtra("EXTRA_LINK_SSID");
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(NotificationHelper.EXTRA_IS_NOTIFICATION)) {

            // Only tap-to-connect notifications set isFromNotification, but every notification is
            // tracked as a click along with its message.
            isFromNotification = getIntent()
                    .getExtras().getBoolean(NotificationHelper.IS_TAP_TO_CONNECT_NOTIFICATION, false);
            HashMap<String, String> params = new HashMap<>();
            params.put("Message", getIntent().getExtras().getString(NotificationHelper.MESSAGE));
            AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Notification_Clicked", "Notification clicked", params);

        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("type")) {// a push's feature type

            try {
                Logger.logInfo("::::Step4::::");
                String notificationWhichFeature = getIntent().getExtras().getString("type");
                // The type arrives as a string; for example, "5" becomes FeatureType.fromCode(5).
                // A non-numeric value throws, is caught, and the type stays OTHERS. A valid type
                // also forces the splash path.
                int index = Integer.parseInt(notificationWhichFeature);
                Logger.logInfo("notificationType:::" + index);
                showSplash = true;
                notificationType = FeatureType.fromCode(index);
            } catch (Exception e) {
                Logger.logInfo("::::Step5::::");
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        Logger.logInfo("GhostActivity onResume : " + showSplash);
        super.onResume();
        isResumed = true;
        navigateIfReady();
    }


    /**
     * Synchronized because it is called both from onResume and from the Firebase listeners. On a
     * plain launch, showSplash starts true, so SplashActivity starts; showSplash is set to true
     * and then flipped to false. On the next resume with no link or notification it is false, so
     * the task goes to the back and the flip sets it to true again.
     */
    private synchronized void navigateIfReady() {
        if (dynamicLinkResolved && isResumed) {
            if (showSplash || isWebLinkEntry || isFromNotification) {
                Intent intent = new Intent(GhostActivity.this, SplashActivity.class);
                if (null != getIntent() && getIntent().hasExtra("EXTRA_OPEN_LOGIN")) {
                    intent.putExtra("EXTRA_OPEN_LOGIN", getIntent().getBooleanExtra("EXTRA_OPEN_LOGIN", false));
                    getIntent().removeExtra("EXTRA_OPEN_LOGIN");
                }
                // Extras are chosen by priority: a web link with an SSID, then a tap-to-connect
                // notification, then a feature type, then a plain EXTRA_NOTIFICATION_TYPE. Only
                // one branch adds its extras.
                if (isWebLinkEntry && null != pendingSsid) {
                    Logger.logInfo("::::Step8::::");
                    intent.putExtra("EXTRA_ENTRY_POINT_IS_WEB_LINK", isWebLinkEntry);
                    intent.putExtra("EXTRA_IS_LINK_CORRECT", pendingSsid != null);
                    intent.putExtra("EXTRA_LINK_SSID", pendingSsid);
                } else if (isFromNotification) {
                    Logger.logInfo("::::Step9::::");
                    intent.putExtra(NotificationHelper.IS_TAP_TO_CONNECT_NOTIFICATION, isFromNotification);
                    isFromNotification = false;
                } else if (notificationType != FeatureType.OTHERS) {// onNotification is clicked
                    Logger.logInfo("::::Step7::::");
                    Logger.logInfo("notificationType:::" + notificationType);
                    intent.putExtra(NotificationHelper.NOTIFICATION_TYPE, notificationType.getCode());
                    // CHROME_TAB also forwards the url extra of the current intent.
                    if (notificationType == FeatureType.CHROME_TAB) {
                        intent.putExtra("url", getIntent().getStringExtra("url"));
                    }
                } else if (null != getIntent() && getIntent().hasExtra("EXTRA_NOTIFICATION_TYPE")) {
                    Logger.logInfo("::::Step10::::");
                    intent.putExtra("EXTRA_NOTIFICATION_TYPE", getIntent().getIntExtra("EXTRA_NOTIFICATION_TYPE", 0));
                }
                startActivity(intent);
                // Removing the consumed extras and resetting the flags stops a later resume from
                // forwarding the same entry again.
                getIntent().removeExtra("EXTRA_OPEN_LOGIN");
                getIntent().removeExtra("EXTRA_NOTIFICATION_TYPE");
                showSplash = true; // Just reset it for the next time
                isWebLinkEntry = isFromNotification = false;
            } else {
                this.moveTaskToBack(true);
            }
            // This flip runs after either branch and produces the alternation between starting the
            // splash screen and moving the task to the back.
            showSplash = !showSplash;
        }
        //else : wait for the dynamic link to resolve and for onResume
    }

    /**
     * Back does nothing, so the back key cannot leave through this screen.
     */
    @Override
    public void onBackPressed() {
        //Do nothing
    }

    @Override
    protected void onDestroy() {
        // Only the instance that claimed the static flags resets them and the analytics tracker; a
        // duplicate that finished in onCreate leaves them alone.
        if (instance == this) {
            AnalyticsTracker.getInstance(AppController.getInstance()).reset();
            isActive = false;
            instance = null;
        }
        super.onDestroy();
    }
}
