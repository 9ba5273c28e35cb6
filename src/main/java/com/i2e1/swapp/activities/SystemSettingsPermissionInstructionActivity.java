/*
 * Explains why the app needs permission to modify system settings, sends the user to the system
 * screen that grants it, and closes once the user returns or the grant is detected. On API 23 and
 * up, onCreate finishes at once if the permission is already held. After Continue, a 500 ms poll
 * checks canWrite and either brings this activity back to the front or finishes it. Every finish
 * records an Allow or Reject analytics event.
 */
package com.i2e1.swapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;

import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AnalyticsTracker;

import java.util.HashMap;

public class SystemSettingsPermissionInstructionActivity extends Activity {

    /**
     * A total of 10,000,000 ms is about 2.8 hours, so the timer works as an open-ended poll that
     * is normally ended by cancel. Each 500 ms tick acts only on API 23 and up, and only once
     * writing is allowed.
     */
    private CountDownTimer permissionTimer = new CountDownTimer(10000000, 500) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(AppController.getInstance())) {
                    // While paused behind the settings screen, the activity relaunches itself with
                    // CLEAR_TOP and REORDER_TO_FRONT to come forward. The onResume that follows is
                    // not the first one, so it finishes there.
                    if (isPaused) {
                        Intent intent = new Intent(SystemSettingsPermissionInstructionActivity.this, SystemSettingsPermissionInstructionActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    } else {
                        finish();
                    }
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
        AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(this, "System setting permission activity");
        // Below API 23 this check is skipped and the instruction screen is always shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && android.provider.Settings.System.canWrite(AppController.getInstance())) {
            finish();
        } else {
            setContentView(R.layout.activity_system_settings_permission_instruction);
            setupButtons();
        }
    }

    private void setupButtons() {
        findViewById(R.id.tvContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The instructions are hidden before leaving, so the screen is blank if the user
                // comes back.
                findViewById(R.id.content).setVisibility(View.GONE);
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                // If nothing can handle ACTION_MANAGE_WRITE_SETTINGS for this package URI, the
                // activity closes with RESULT_CANCELED. Calling startActivity with no handler
                // would throw ActivityNotFoundException.
                if (intent.resolveActivity(getPackageManager()) == null) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    startActivity(intent);
                    try {
                        // Cancelling before starting restarts the poll from zero when Continue is
                        // tapped again.
                        permissionTimer.cancel();
                        permissionTimer.start();
                    } catch (Exception e) {
                    }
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

    /**
     * The first onResume follows onCreate. Any later resume means the user came back, for example
     * with Back from settings, and the activity finishes.
     */
    boolean isFirstResume = true;

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        if (isFirstResume) {
            isFirstResume = false;
        } else {
            finish();
        }
    }

    /**
     * Set by onPause and cleared by onResume. The timer reads it to choose between relaunching and
     * finishing.
     */
    private boolean isPaused = false;

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onDestroy() {
        // Stops the poll so ticks cannot fire after destruction.
        if (permissionTimer != null) {
            try {
                permissionTimer.cancel();
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    /**
     * Overridden so every exit records the event, including Not now, the timer and the resume
     * check. canWrite is read after super.finish, so the status reflects the state at close.
     * Nothing is tracked below API 23.
     */
    @Override
    public void finish() {
        super.finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            HashMap<String, String> params = new HashMap<>();
            params.put("Status", Settings.System.canWrite(AppController.getInstance()) ? "Allow" : "Reject");
            AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Share_Modify_Permission",
                    "Modify System Settings" + (Settings.System.canWrite(AppController.getInstance()) ? "Allowed" : "Rejected"), params);
        }
    }
}
