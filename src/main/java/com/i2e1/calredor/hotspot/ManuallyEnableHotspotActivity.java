/*
 * Screen that asks the user to turn on the portable hotspot by hand and closes once the access
 * point reports state 12 or 13 (enabling or enabled). The set button opens a tethering settings
 * screen and starts a timer that checks the AP state every 500 ms. When the AP comes up while this
 * screen sits paused behind settings, it brings itself back to the front once; otherwise it
 * finishes. A HotspotConfigHolder event on the main thread runs the same check. Quitting sets the
 * manager to CANCELED, as does being destroyed while the manager is still ENABLING_HOTSPOT and the
 * AP isn't up.
 */
package com.i2e1.calredor.hotspot;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Toast;

import com.i2e1.calredor.event.HotspotConfigHolder;
import com.i2e1.swapp.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

public class ManuallyEnableHotspotActivity extends Activity {

    /**
     * firstResume lets onResume skip the first resume, because onCreate has just checked the
     * state. redirectSent limits the bring-to-front to once per activity instance. paused records
     * whether another screen is covering this one.
     */
    boolean firstResume = true, redirectSent = false, paused = false;
    /**
     * Runs for 10000 * 1000 ms, which is 10,000,000 ms or about 2.8 hours, ticking every 500 ms.
     * In practice it checks until onDestroy cancels it.
     */
    private CountDownTimer retryTimer = new CountDownTimer(10000 * 1000, 500) {
        @Override
        public void onTick(long l) {
            relaunchIfEnabled();
        }

        @Override
        public void onFinish() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers before the state check. Finishing here still runs onDestroy, which
        // unregisters.
        EventBus.getDefault().register(this);
        int currentState = HotspotUtils.getWifiApState(this);
        if (currentState == 13 || currentState == 12) {
            this.finish();
        } else {
            setContentView(R.layout.activity_manually_enable_hotspot);
            setupButtons();
        }
    }

    private void setupButtons() {
        findViewById(R.id.btnSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.addCategory(Intent.CATEGORY_LAUNCHER);

                // Tries the stock TetherSettings screen first. It is kept only if it resolves and
                // is exported, because other apps can't launch a non-exported activity.
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                i.setComponent(cn);
                PackageManager packageManager = getPackageManager();
                ActivityInfo activityInfo = i.resolveActivityInfo(packageManager, i.getFlags());

                if (i.resolveActivity(packageManager) == null || activityInfo == null || !activityInfo.exported) {
                    // Second candidate, checked the same way.
                    cn = new ComponentName("com.gionee.setting.adapter.wifi", "com.gionee.setting.adapter.tethering.GnTetherWifiSettingsActivity");
                    i.setComponent(cn);
                    packageManager = getPackageManager();
                    activityInfo = i.resolveActivityInfo(packageManager, i.getFlags());

                    if (i.resolveActivity(packageManager) == null || activityInfo == null || !activityInfo.exported) {
                        Intent mainLauncherIntent = new Intent(Intent.ACTION_MAIN, null);
                        mainLauncherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        List<ResolveInfo> homeActivities = ManuallyEnableHotspotActivity.this.getPackageManager().queryIntentActivities(mainLauncherIntent, 0);
                        // Last resort: any launcher activity whose package contains
                        // com.android.settings. If several match, the last one wins and a toast is
                        // shown for each match.
                        for (ResolveInfo resolveInfo : homeActivities) {
                            if (resolveInfo.activityInfo.packageName.contains("com.android.settings")) {
                                cn = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                                i.setComponent(cn);
                                Toast.makeText(ManuallyEnableHotspotActivity.this, "Please enable Portable Hotspot under settings.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

                startActivity(i);
                try {
                    // Cancelling before starting makes each tap restart the countdown from its
                    // full length.
                    retryTimer.cancel();
                    retryTimer.start();
                } catch (Exception e) {
                }
            }
        });
        findViewById(R.id.btnQuit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets CANCELED before finishing, so onDestroy sees CANCELED rather than
                // ENABLING_HOTSPOT and leaves the state alone.
                HotspotSessionManager.getInstance(ManuallyEnableHotspotActivity.this).setState(HotspotSessionManager.HotspotState.CANCELED);
                ManuallyEnableHotspotActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (firstResume) {
            firstResume = false;
        } else {
            // Later resumes, such as returning from settings or after the relaunch intent, close
            // the screen once the AP is enabling or enabled.
            int currentState = HotspotUtils.getWifiApState(this);
            if (currentState == 13 || currentState == 12)
                this.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (retryTimer != null)
            try {
                // Stops the ticks so relaunchIfEnabled doesn't keep running after the activity is
                // gone.
                retryTimer.cancel();
            } catch (Exception e) {
            }
        int currentState = HotspotUtils.getWifiApState(this);
        // If the AP is coming up or is up, the manager state is left as it is. Otherwise a pending
        // ENABLING_HOTSPOT becomes CANCELED.
        if (currentState == 13 || currentState == 12) {

        } else if (HotspotSessionManager.getInstance(this).getState() == HotspotSessionManager.HotspotState.ENABLING_HOTSPOT) {
            HotspotSessionManager.getInstance(this).setState(HotspotSessionManager.HotspotState.CANCELED);
        }
        super.onDestroy();
    }

    private void relaunchIfEnabled() {
        if (redirectSent) {
            return;
        }
        int currentState = HotspotUtils.getWifiApState(this);
        if (currentState == 13 || currentState == 12) {
            // While paused, the screen is reordered to the front instead of finished. Its next
            // onResume then sees the AP up and finishes it.
            if (paused) {
                Intent i = new Intent(this, ManuallyEnableHotspotActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                redirectSent = true;
            } else {
                this.finish();
            }
        }
    }

    @Subscribe
    public void onEvent(HotspotConfigHolder configHolder) {
    }

    /**
     * Runs on the main thread, so the state check and the finish or startActivity calls happen on
     * the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HotspotConfigHolder configHolder) {
        relaunchIfEnabled();
    }
}
