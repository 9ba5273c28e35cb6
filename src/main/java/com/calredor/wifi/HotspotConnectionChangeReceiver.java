/*
 * Treats a supplicant error code of 1 as an authentication failure, but only while WifiClient is
 * CONNECTING to a non-empty SSID. Saved configurations matching that SSID are removed and the
 * configuration list is saved. For uncoded SSIDs, an AuthFailedEvent is posted for each removed
 * entry. WifiClient is then set to AUTHENTICATION_FAILED and any running WifiService is stopped.
 * For coded SSIDs, the entries are removed but no status change or event follows.
 */
package com.calredor.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.i2e1.calredor.event.AuthFailedEvent;
import com.i2e1.calredor.hotspot.SsidCodec;
import com.i2e1.swapp.util.Logger;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HotspotConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SupplicantState supllicantState;

        if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction())) {
            // Nothing to do on connection changes.
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // Error code 1 while connecting is treated as an authentication failure:
            // the saved network is removed and the status is updated.
            supllicantState = (SupplicantState)intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            // When the extra is absent, the -163 default cannot equal 1, so such broadcasts fall
            // through with no action.
            int errorCode =  intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -163);
            WifiClient wifiClient = WifiClient.getInstance(context);
            String ssid = wifiClient.getSsid();
            if (errorCode == 1 && wifiClient.getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTING
                    && wifiClient.getSsid() != null && !wifiClient.getSsid().isEmpty()){
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if(wifiManager != null) {
                    try {
                        final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                        if (configuredNetworks != null) {
                            for (WifiConfiguration existingConfig : configuredNetworks) {
                                // Stored configurations keep SSIDs wrapped in double quotes, so
                                // the client's bare SSID is quoted before comparing; for example,
                                // Cafe matches the stored "Cafe".
                                if (existingConfig.SSID != null && existingConfig.SSID.equals("\"" + wifiClient.getSsid() + "\"")) {
                                    boolean result = wifiManager.removeNetwork(existingConfig.networkId);
                                    if (!SsidCodec.isSsidCoded(ssid)) {
                                        Logger.logInfo("I2E1ReconnectLastWifi from hotspotConnectionChangeReceiver");
                                        // isCurrent is true whenever the auto-connect state is
                                        // anything but UNKNOWN; the event also carries the removal
                                        // result and the network id.
                                        boolean isCurrent = (wifiClient.getAutoConnectStatus() != WifiClient.WifiState.UNKNOWN);
                                        EventBus.getDefault().post(new AuthFailedEvent(true, result, existingConfig.networkId, isCurrent));
                                    }
                                }
                            }
                        }
                        // Runs whether or not a match was found. An exception from any platform
                        // call skips the remaining removals and the save, but the status update
                        // below still runs.
                        wifiManager.saveConfiguration();
                    }catch (Exception e){

                    }
                }
                if (ssid != null
                        && !ssid.isEmpty()
                        && !SsidCodec.isSsidCoded(ssid)) {
                    wifiClient.setStatus(WifiClient.ConnectionStatus.AUTHENTICATION_FAILED, "Authentication failed");
                    if (WifiService.getInstance() != null)
                        WifiService.getInstance().stopActiveService("HotspotConnectionChangeReceiver");
                }
            }

        }
    }
}
