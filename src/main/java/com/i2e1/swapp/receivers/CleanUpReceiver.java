/*
 * On any broadcast, tears down whichever network role is active and then ends the process. The
 * hotspot is stopped when its state is anything other than disabling, disabled, unknown or failed.
 * Only when the hotspot is in one of those states is the Wi-Fi client disconnected, under the same
 * rule for its connection status. Any exception is swallowed, so the exit is still reached.
 */
package com.i2e1.swapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.i2e1.calredor.hotspot.HotspotSessionManager;
import com.calredor.wifi.WifiClient;
import com.i2e1.swapp.application.AppController;

public class CleanUpReceiver extends BroadcastReceiver {

    public static String NEED_HOTSPOT_DISABLING_EXTRA = "EXTRA_NEED_HOTSPOT_DISABLING";
    public static String NEED_WIFI_DISABLING_EXTRA = "EXTRA_NEED_WIFI_DISABLING";

    @Override
    public void onReceive(Context context, Intent intent) {
        //clean up operations
        try {
            // At most one teardown happens per broadcast: an active hotspot takes precedence, and
            // the Wi-Fi disconnect sits in the else branch.
            if (!(HotspotSessionManager.getInstance(AppController.getInstance()).getState() == HotspotSessionManager.HotspotState.DISABLING_HOTSPOT
                    || HotspotSessionManager.getInstance(AppController.getInstance()).getState() == HotspotSessionManager.HotspotState.HOTSPOT_DISABLED
                    || HotspotSessionManager.getInstance(AppController.getInstance()).getState() == HotspotSessionManager.HotspotState.UNKNOWN
                    || HotspotSessionManager.getInstance(AppController.getInstance()).getState() == HotspotSessionManager.HotspotState.FAILED)) {
                HotspotSessionManager.getInstance(AppController.getInstance()).stopHotspot();
            } else if (!(WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() == WifiClient.ConnectionStatus.DISCONNECTING
                    || WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() == WifiClient.ConnectionStatus.DISCONNECTED
                    || WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() == WifiClient.ConnectionStatus.UNKNOWN
                    || WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() == WifiClient.ConnectionStatus.FAILED)) {
                WifiClient.getInstance(AppController.getInstance()).disconnect();
            }
        } catch (Exception e) {

        }
        // stop the application
        System.exit(1);
    }
}
