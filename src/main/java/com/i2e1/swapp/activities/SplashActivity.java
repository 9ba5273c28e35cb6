/*
 * Picks the first screen on launch and plays a two-stage splash animation before handing off.
 * onCreate starts the Wi-Fi client, then does one of two things. If the launch intent asks to open
 * login, it forwards straight to OnboardingActivity. Otherwise it shows the splash layout, queues
 * the logo animation, and starts background fetches of history, shared Wi-Fis and bookmarks for a
 * verified phone whose data is not yet stored. The logo animation's end starts the background
 * animation, and that one's end calls navigateToNextScreen, so the hand-off waits for both stages
 * in that order.
 */
package com.i2e1.swapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.i2e1.calredor.others.HistoryUploader;
import com.calredor.wifi.WifiClient;
import com.i2e1.swapp.R;
import com.i2e1.swapp.types.FeatureType;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.NotificationHelper;
import com.i2e1.swapp.util.UserPrefs;
import com.i2e1.swapp.util.WebRequestUtils;

public class SplashActivity extends Activity {
    /**
     * Set only in the splash branch of onCreate. The animation chain that reads these views is
     * started only from that branch, so they are non-null whenever it runs.
     */
    private View backgroundView;
    private View logoView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("SplashActivity onCreate");
        // Runs before either branch, so the Wi-Fi client starts even when the activity forwards to
        // onboarding at once.
        initWifiSdk();
        // The extra must be present and true; a stored false falls through to the normal splash.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_OPEN_LOGIN")
                && getIntent().getBooleanExtra("EXTRA_OPEN_LOGIN", false)) {
            Intent intent = new Intent(this, OnboardingActivity.class);
            intent.putExtra("EXTRA_OPEN_LOGIN", getIntent().getBooleanExtra("EXTRA_OPEN_LOGIN", false));
            startActivity(intent);
            finish();
            // Stripped after forwarding, so later reads of this instance's intent no longer see
            // the login request.
            getIntent().removeExtra("EXTRA_OPEN_LOGIN");
        } else {
            setContentView(R.layout.activity_splash);

            this.backgroundView = findViewById(R.id.viewBackground);
            this.logoView = findViewById(R.id.rlLogo);

            // A one-shot layout listener: on the first layout pass it unregisters itself, using
            // the removal method available on the running API level (removeOnGlobalLayoutListener
            // from 16, the older name before that). Exceptions from the removal are swallowed.
            findViewById(R.id.root).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (SplashActivity.this != null) {
                        try {
                            if (Build.VERSION.SDK_INT >= 16) {
                                findViewById(R.id.root).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                findViewById(R.id.root).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        } catch (Exception e) {
                        }
                        findViewById(R.id.root).getMeasuredHeight();
                    }
                }
            });
            logoView.clearAnimation();
            // Posting to the view's queue defers the animation until after the view has been
            // attached and laid out, instead of starting it inside onCreate.
            logoView.post(new Runnable() {
                @Override
                public void run() {
                    startLogoAnimation();
                }
            });
            // The three fetches are checked independently, so any subset may fire. Each one needs
            // a verified phone and a stored flag saying its data is not yet present. History is
            // fetched with argument 1.
            if (UserPrefs.getInstance(this).isPhoneVerified() && !UserPrefs.getInstance(this).isUserHistoryAvailable()) {
                WebRequestUtils.fetchUserHistory(1);
            }
            if (UserPrefs.getInstance(this).isPhoneVerified() && !UserPrefs.getInstance(this).isSharedMarkersAvailable()) {
                WebRequestUtils.fetchSharedWifis();
            }
            if (UserPrefs.getInstance(this).isPhoneVerified() && !UserPrefs.getInstance(this).isBookmarkDownloaded()) {
                WebRequestUtils.fetchBookmarks();
            }
        }
    }

    /**
     * First stage of the chain: plays splash_image_enter on the logo. When it ends, the listener
     * detaches itself, clears the logo animation and starts the background stage.
     */
    private void startLogoAnimation() {

        Animation anim = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.splash_image_enter);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (SplashActivity.this != null) {
                    animation.setAnimationListener(null);
                    logoView.clearAnimation();
                    runBackgroundAnimation();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        this.logoView.startAnimation(anim);
    }


    /**
     * Second stage: makes the background visible and plays splash_background on it. When it ends,
     * the view gets the colorPrimary background and is stretched to fill its parent before
     * navigation.
     */
    private void runBackgroundAnimation() {
        Logger.logInfo("runBackgroundAnimation");
        this.backgroundView.setVisibility(View.VISIBLE);
        this.backgroundView.clearAnimation();
        Animation anim = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.splash_background);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logInfo("runBackgroundAnimation onAnimationEnd");
                if (SplashActivity.this != null) {
                    Logger.logInfo("runBackgroundAnimation onAnimationEnd setting null");
                    animation.setAnimationListener(null);
                    backgroundView.clearAnimation();
                    backgroundView.setBackgroundResource(R.color.colorPrimary);
                    // The cast requires the background view's parent to be a RelativeLayout.
                    // Setting width and height to -1 (MATCH_PARENT) makes the view cover the whole
                    // parent.
                    ViewGroup.LayoutParams bgParams = backgroundView.getLayoutParams();

                    ((RelativeLayout.LayoutParams) bgParams).height = -1;
                    ((RelativeLayout.LayoutParams) bgParams).width = -1;
                    backgroundView.setLayoutParams(bgParams);
                    navigateToNextScreen();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.backgroundView.startAnimation(anim);
    }


    /**
     * The routing runs 10 ms later on a Handler bound to the calling thread's looper.
     */
    private void navigateToNextScreen() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The main screen needs both a verified phone and a recorded get-started click; if
                // either is missing, the user goes to onboarding.
                if (UserPrefs.getInstance(AppController.getInstance()).isPhoneVerified() && UserPrefs.getInstance(AppController.getInstance()).isClickedGetStarted()) {
                    Intent intent = new Intent(SplashActivity.this, MainActivityWithTabs.class);
                    String link_ssid = getIntent().getStringExtra("EXTRA_LINK_SSID");
                    // Extras are forwarded in priority order, and only the first matching case is
                    // copied: a web link with a non-empty SSID, then a tap-to-connect
                    // notification, then a notification type not mapping to OTHERS, then
                    // EXTRA_NOTIFICATION_TYPE. For example, an intent carrying both a link SSID
                    // and the tap-to-connect flag forwards only the link extras.
                    if (!TextUtils.isEmpty(link_ssid) && getIntent().getBooleanExtra("EXTRA_ENTRY_POINT_IS_WEB_LINK", false)) {
                        intent.putExtra("EXTRA_ENTRY_POINT_IS_WEB_LINK", true);
                        intent.putExtra("EXTRA_IS_LINK_CORRECT",
                                getIntent().getBooleanExtra("EXTRA_IS_LINK_CORRECT", false));
                        intent.putExtra("EXTRA_LINK_SSID", link_ssid);
                    } else if (getIntent().getBooleanExtra(NotificationHelper.IS_TAP_TO_CONNECT_NOTIFICATION, false)) {
                        intent.putExtra(NotificationHelper.IS_TAP_TO_CONNECT_NOTIFICATION,
                                getIntent().getBooleanExtra(NotificationHelper.IS_TAP_TO_CONNECT_NOTIFICATION, false));
                    } else if (FeatureType.fromCode(getIntent().getIntExtra(NotificationHelper.NOTIFICATION_TYPE, 0)) != FeatureType.OTHERS) {
                        intent.putExtra(NotificationHelper.NOTIFICATION_TYPE,
                                getIntent().getIntExtra(NotificationHelper.NOTIFICATION_TYPE, 0));
                        // CHROME_TAB notifications also carry their url extra across.
                        if (FeatureType.fromCode(getIntent().getIntExtra(NotificationHelper.NOTIFICATION_TYPE, 0)) == FeatureType.CHROME_TAB) {
                            intent.putExtra("url", getIntent().getStringExtra("url"));
                        }
                    } else if (getIntent() != null && getIntent().hasExtra("EXTRA_NOTIFICATION_TYPE")) {
                        intent.putExtra("EXTRA_NOTIFICATION_TYPE", getIntent().getIntExtra("EXTRA_NOTIFICATION_TYPE", 0));
                    }
                    startActivity(intent);
                    // The consumed extras are removed from this intent after the main screen
                    // starts, so a later read in this instance finds none of them.
                    getIntent().removeExtra("EXTRA_ENTRY_POINT_IS_WEB_LINK");
                    getIntent().removeExtra("EXTRA_IS_LINK_CORRECT");
                    getIntent().removeExtra("EXTRA_LINK_SSID");
                    getIntent().removeExtra(NotificationHelper.IS_TAP_TO_CONNECT_NOTIFICATION);
                    getIntent().removeExtra(NotificationHelper.NOTIFICATION_TYPE);
                    getIntent().removeExtra("EXTRA_NOTIFICATION_TYPE");
                    // History is pushed only on this verified path, never on the onboarding path.
                    HistoryUploader.pushHistory(SplashActivity.this);
                } else {
                    Logger.logInfo("::::Step1::::");
                    Intent intent = new Intent(SplashActivity.this, OnboardingActivity.class);
                    // On the onboarding path, the web-link extras are copied without the non-empty
                    // SSID check used above. Failing that, only a LOGIN notification type is
                    // forwarded.
                    if (getIntent().getBooleanExtra("EXTRA_ENTRY_POINT_IS_WEB_LINK", false)) {
                        Logger.logInfo("::::Step2::::");
                        intent.putExtra("EXTRA_ENTRY_POINT_IS_WEB_LINK", true);
                        intent.putExtra("EXTRA_IS_LINK_CORRECT",
                                getIntent().getBooleanExtra("EXTRA_IS_LINK_CORRECT", false));
                        intent.putExtra("EXTRA_LINK_SSID", getIntent().getStringExtra("EXTRA_LINK_SSID"));
                    } else if (FeatureType.fromCode(getIntent().getIntExtra(NotificationHelper.NOTIFICATION_TYPE, 0)) == FeatureType.LOGIN) {
                        Logger.logInfo("::::Step3::::");
                        intent.putExtra(NotificationHelper.NOTIFICATION_TYPE, getIntent().getIntExtra(NotificationHelper.NOTIFICATION_TYPE, 0));
                    }
                    startActivity(intent);
                }
                // Both branches reach this call, so the splash leaves the back stack whichever
                // screen was chosen.
                finish();
            }
        }, 10);
    }

    private void initWifiSdk() {
        // Uses the application context from AppController rather than this activity, and passes
        // false and true to the client's auto-connect call.
        WifiClient.getInstance(AppController.getInstance()).autoConnectI2E1Network(false, true);
    }
}
