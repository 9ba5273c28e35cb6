/*
 * Shows a Wi-Fi on/off switch whose checked state mirrors WifiManager, and turns Wi-Fi on or off
 * when its container is clicked. A click sets the toggling flag, shows a spinner and dims the
 * switch, then asks WifiUtils to flip the radio and logs an analytics event. Later clicks are
 * ignored until refreshState clears the flag. refreshState runs when the view is attached and
 * whenever a SessionMarker event is posted, since the view is registered with the default EventBus
 * only between attach and detach.
 */
package com.i2e1.swapp.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.i2e1.calredor.event.SessionMarker;
import com.calredor.wifi.WifiUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This custom view is to display the toggle switch to enable/disable the Wifi
 */
public class WifiStateView extends FrameLayout {

    private Switch wifiSwitch;

    /**
     * This is true from a click until the next refreshState, and it blocks a second enable or
     * disable from being issued while one is pending.
     */
    private boolean toggling;

    private View contentView;

    private ProgressBar progressBar;

    public WifiStateView(@NonNull Context context) {
        super(context);
        initView();
    }

    public WifiStateView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WifiStateView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void initView() {
        Logger.logTagged("WifiStateView", "WifiStateView" + ".initView");

        // The null check stops a repeated call of this public method from inflating and adding a
        // second copy of the layout; the lookups below still run on every call.
        if (contentView == null) {
            contentView = View.inflate(this.getContext(), R.layout.layout_wifi_state, null);
            this.addView(contentView);
        }

        wifiSwitch = (Switch) findViewById(R.id.switchWifi);
        progressBar = (ProgressBar) findViewById(R.id.pbTogglingWifi);
        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColor(this.getContext(), R.color.colorAccent), PorterDuff.Mode.MULTIPLY);


        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Only WIFI_STATE_ENABLED counts as on; the enabling, disabling and unknown states all
        // show the switch as off.
        wifiSwitch.setChecked(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);

        findViewById(R.id.viewSwitchNetworkConnectivity).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!toggling) {
                    progressBar.setVisibility(VISIBLE);
                    toggling = true;
                    wifiSwitch.setAlpha(.5f);
                    WifiManager wifiManager = (WifiManager) getContext().getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    // The current radio state, not the switch, picks the action, so a click made
                    // while the state is still enabling calls enableWifi again.
                    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        WifiUtils.disableWifi(AppController.getInstance());
                        HashMap<String, String> eventProperties = new HashMap<>();
                        eventProperties.put("State", "Wifi Disabled");
                        AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("MyWifi_Clicked", "Wifi Disable", eventProperties);
                    } else {
                        WifiUtils.enableWifi(AppController.getInstance());
                        HashMap<String, String> eventProperties = new HashMap<>();
                        eventProperties.put("State", "Wifi Enabled");
                        AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("MyWifi_Clicked", "Wifi Enable", eventProperties);
                    }
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.logTagged("WifiStateView", "WifiStateView" + ".onAttachedToWindow");
        // Registration is paired with the unregister in onDetachedFromWindow. EventBus rejects
        // registering the same subscriber twice, so the pairing must stay balanced.
        EventBus.getDefault().register(this);
        refreshState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Resets the toggle UI and re-reads the radio state. Any exception is swallowed, which leaves
     * the view as it was at the point of failure.
     */
    private void refreshState() {
        try {
            if (getContext() != null) {
                toggling = false;
                progressBar.setVisibility(GONE);
                wifiSwitch.setAlpha(1f);
                WifiManager wifiManager = (WifiManager) getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                wifiSwitch.setChecked(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
            }
        } catch (Exception e) {
            //fail silently
        }
    }

    @Subscribe
    public void onEvent(SessionMarker n) {

    }

    /**
     * MAIN delivery is needed because refreshState touches views, and this runs for every
     * SessionMarker, whichever thread posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionMarker n) {
        refreshState();
    }
}
