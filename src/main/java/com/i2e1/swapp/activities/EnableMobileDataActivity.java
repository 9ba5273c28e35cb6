/*
 * Prompts the user to turn on mobile data by opening the system data roaming settings, and closes
 * itself once data is on or the user comes back. onCreate exits at once if data is already on or
 * if no activity can handle the roaming settings intent. After the user taps continue, a timer
 * polls every 500 ms. On API 23 and above, once data is enabled, it restarts this screen if it is
 * paused or finishes it if it is in front. onResume finishes the screen on every resume after the
 * first.
 */
package com.i2e1.swapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;

import com.calredor.wifi.WifiUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;

import java.util.List;

public class EnableMobileDataActivity extends Activity {

    /**
     * The first onResume is let through. Every later resume, such as coming back from the settings
     * screen, finishes the activity.
     */
    boolean firstResume = true;
    private boolean isPaused = false;
    /**
     * The timer runs for 10,000,000 ms, about 2.8 hours, ticking every 500 ms; only onTick does
     * any work.
     */
    private CountDownTimer recheckTimer = new CountDownTimer(10000000, 500) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (Build.VERSION.SDK_INT >= 23 && WifiUtils.isMobileDataEnabled(AppController.getInstance())) {
                if (isPaused) {
                    // While the settings screen covers this one, starting this activity again
                    // brings the app back over settings as soon as data is on.
                    Intent intent = new Intent(EnableMobileDataActivity.this, EnableMobileDataActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                } else {
                    finish();
                }
            }
        }

        @Override
        public void onFinish() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (WifiUtils.isMobileDataEnabled(AppController.getInstance())) {
            finish();
        } else {
            Intent dataRoamingIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS, null);
            // If no activity resolves the roaming settings intent, the continue button would have
            // nowhere to go, so the screen shows a message and closes instead.
            final List<ResolveInfo> list = getPackageManager().queryIntentActivities(dataRoamingIntent, 0);
            if (null == list || list.isEmpty()) {
                AppUtils.showToast(EnableMobileDataActivity.this, "Data roaming settings not available on your phone");
                finish();
            } else {
                setContentView(R.layout.activity_enable_mobile_data);
                AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(EnableMobileDataActivity.this, "Mobile Data Disabled Popup");
                setupButtons();
            }
        }
    }

    private void setupButtons() {
        findViewById(R.id.tvContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.content).setVisibility(View.GONE);
                Intent mobileDataIntent = new Intent();
                mobileDataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mobileDataIntent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
                startActivity(mobileDataIntent);
                try {
                    // Cancelling before starting restarts the countdown from full, so repeated
                    // taps keep only one running timer.
                    recheckTimer.cancel();
                    recheckTimer.start();
                } catch (Exception e) {
                }
            }
        });

        findViewById(R.id.tvNotNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        if (firstResume) {
            firstResume = false;
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled here so no tick tries to restart or finish a destroyed activity.
        if (null != recheckTimer) {
            try {
                recheckTimer.cancel();
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }
}
