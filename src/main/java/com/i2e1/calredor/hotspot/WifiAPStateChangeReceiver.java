/*
 * Reacts to the platform's hotspot state broadcast by updating HotspotSessionManager and related
 * Wi-Fi components. The enabling and enabled states stop Wi-Fi client tracking and reset the Wi-Fi
 * client's status. If HotspotService is running, the manager state is set directly; otherwise the
 * state is posted on EventBus as a HotspotConfigWrapper. The disabled and disabling states are
 * ignored while the manager is RESTARTING, so a restart keeps its state.
 */
package com.i2e1.calredor.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.i2e1.calredor.event.HotspotConfigWrapper;
import com.i2e1.calredor.support.WifiServiceManager;
import com.calredor.wifi.WifiClient;
import com.calredor.wifi.WifiService;
import com.i2e1.swapp.application.AppController;

import org.greenrobot.eventbus.EventBus;

public class WifiAPStateChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
            // A missing extra yields -1, which, like any code outside 10 to 14, matches no case
            // and changes nothing.
            int stateCode = intent.getIntExtra("wifi_state", -1);

            switch (stateCode) {
                case 11://DISABLED
                    // While RESTARTING, a drop to disabled leaves both the manager state and
                    // HotspotService monitoring untouched.
                    if (HotspotSessionManager.getInstance(context).getState() != HotspotSessionManager.HotspotState.RESTARTING) {
                        HotspotSessionManager.getInstance(context).setState(HotspotSessionManager.HotspotState.HOTSPOT_DISABLED);
                        if (HotspotService.getInstance() != null) {
                            HotspotService.getInstance().stopMonitoring();
                        }
                    }
                    break;

                case 12://ENABLING
                    if (WifiService.getInstance() != null) {
                        WifiService.getInstance().stopTracking();
                    }
                    WifiClient.getInstance(AppController.getInstance()).setStatusOnly(WifiClient.ConnectionStatus.UNKNOWN, "Hotspot is enabled");
                    // When HotspotService isn't running, the manager isn't updated here.
                    // Subscribers to the posted wrapper receive the state instead.
                    if (HotspotService.getInstance() != null && HotspotService.getInstance().isRunning()) {
                        HotspotSessionManager.getInstance(context).setState(HotspotSessionManager.HotspotState.ENABLING_HOTSPOT);
                    } else {
                        EventBus.getDefault().post(new HotspotConfigWrapper(HotspotSessionManager.HotspotState.ENABLING_HOTSPOT));
                    }
                    break;

                case 13://ENABLED
                    if (WifiService.getInstance() != null) {
                        WifiService.getInstance().stopTracking();
                    }
                    WifiClient.getInstance(AppController.getInstance()).setStatusOnly(WifiClient.ConnectionStatus.UNKNOWN, "Hotspot is enabled");
                    if (HotspotService.getInstance() != null && HotspotService.getInstance().isRunning()) {
                        HotspotSessionManager.getInstance(context).setState(HotspotSessionManager.HotspotState.HOTSPOT_ENABLED);
                    } else {
                        EventBus.getDefault().post(new HotspotConfigWrapper(HotspotSessionManager.HotspotState.HOTSPOT_ENABLED));
                    }
                    // The MAC address is resolved only in the enabled state, and only while
                    // WifiServiceManager reports that it isn't initialized.
                    if (!WifiServiceManager.isInitialized(context))
                        WifiServiceManager.resolveMacAddress(context, false);
                    break;

                case 10://DISABLING
                    if (HotspotSessionManager.getInstance(context).getState() != HotspotSessionManager.HotspotState.RESTARTING)
                        HotspotSessionManager.getInstance(context).setState(HotspotSessionManager.HotspotState.DISABLING_HOTSPOT);
                    break;

                case 14://FAILED
                    // FAILED is set with no RESTARTING check, unlike the disabled and disabling
                    // cases.
                    HotspotSessionManager.getInstance(context).setState(HotspotSessionManager.HotspotState.FAILED);
                    break;
            }
        }
    }
}
