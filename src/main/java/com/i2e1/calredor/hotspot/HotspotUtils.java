/*
 * Controls the device's Wi-Fi access point through WifiManager methods found by name with
 * reflection: it reads whether the access point is on and its numeric state, and it writes a new
 * configuration. startAp and stopAp both go through configApState. That method turns the access
 * point off and applies the configuration. When enabling, it waits for the off state, then either
 * switches the access point on itself below Android N or opens ManuallyEnableHotspotActivity for
 * the user. Failures of the reflective calls are caught and become a default value or false.
 */
package com.i2e1.calredor.hotspot;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.i2e1.calredor.support.WifiServiceManager;
import com.calredor.wifi.WifiUtils;
import com.i2e1.swapp.util.Logger;

import java.lang.reflect.Method;

public class HotspotUtils {

    /**
     * This returns false when the method is missing or the call fails, so false can also mean the
     * state is unknown.
     */
    public static boolean isHotspotEnabled(Context context) {
        boolean result = false;
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            result = ((Boolean) method.invoke(manager)).booleanValue();
        } catch (Throwable th) {
        }
        return result;
    }

    public static int getWifiApState(Context context) {
        // 14 is returned when the state can't be read. Callers compare the result with 10 and 11.
        int result = 14;
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = manager.getClass().getDeclaredMethod("getWifiApState");
            method.setAccessible(true);
            result = ((Integer) method.invoke(manager)).intValue();
        } catch (Throwable th) {
        }
        return result;
    }

    /**
     * This returns the SSID it was given whatever configApState achieved, so the result says
     * nothing about success. A null key makes an open network.
     */
    static String startAp(final Context context, final String ssid, final String presharedKey) {
        Logger.logInfo("HotspotUtils.startAp : " + ssid);
        configApState(context, ssid, presharedKey, false);
        return ssid;
    }

    /**
     * Nothing happens unless the access point reports itself on. The method then cancels
     * notification 950 and disables the access point, using its current SSID and a key that
     * SsidCodec derives from that SSID and the device MAC.
     */
    public static void stopAp(final Context context) {
        if (HotspotUtils.isHotspotEnabled(context)) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(950);
            if (HotspotUtils.isHotspotEnabled(context)) {
                final String startApNewName = WifiUtils.getWifiApSsid(context);
                Logger.logInfo("HotspotUtils.stopAp : " + startApNewName);
                configApState(context, startApNewName, SsidCodec.encodeSsid(context, startApNewName, WifiServiceManager.getMacAddress(context, true)), true);
            }
        }
    }

    /**
     * This returns false when the write-settings permission is missing or a reflective step
     * throws. It returns true once the configuration has been handed over, which does not mean the
     * access point is on. setWifiApConfiguration and getWifiApConfiguration must exist, or the
     * outer catch returns false, while setWifiApEnabled may be missing.
     */
    private static boolean configApState(final Context context, final String ssid, final String presharedKey, final boolean disable) {
        Logger.logInfo("HotspotUtils.configApState : " + ssid);
        final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            manager.getConnectionInfo();
            Method wifiApMethod = null;
            try {
                wifiApMethod = manager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
                wifiApMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                // the switch can't be set here: the user turns the hotspot on (ManuallyEnableHotspotActivity)
            }
            final Method wifiApConfigurationMethod = manager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            wifiApConfigurationMethod.setAccessible(true);
            final Method wifiApMethod2 = manager.getClass().getDeclaredMethod("getWifiApConfiguration");
            wifiApMethod2.setAccessible(true);
            final WifiConfiguration startApConfig = new WifiConfiguration();

            final String mac = WifiServiceManager.getMacAddress(context, true);
            startApConfig.SSID = ssid;
            startApConfig.BSSID = WifiServiceManager.getMacAddress(context, true);

            Logger.logInfo("Start Hotspot SSID : " + ssid + ", mac : " + mac);

            // Key-management bit 1 is set when a key is given and bit 0 when there is none.
            if (presharedKey != null) {
                startApConfig.preSharedKey = presharedKey;
                startApConfig.allowedKeyManagement.set(1);
            } else {
                startApConfig.allowedKeyManagement.set(0);
            }
            // On Android N and later, without permission to write system settings, the user is
            // sent to the screen to grant it and the access point is left untouched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Settings.System.canWrite(context)) {
                Logger.logInfo("permission not avilable~~~~~~");
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.i2e1.swapp"));
                context.startActivity(intent);

                return false;

            } else {

                // When the switch method exists, the access point is turned off first in both
                // directions, before the new configuration is applied.
                if (wifiApMethod != null)
                    wifiApMethod.invoke(manager, startApConfig, false);
                try {
                    // A FALSE result or an exception is only logged, and the method goes on either
                    // way.
                    if (Boolean.FALSE.equals(wifiApConfigurationMethod.invoke(manager, startApConfig)))
                        Logger.logInfo("HotspotUtils.configApState : configuration not applied");
                } catch (Exception e) {
                    Logger.logInfo("HotspotUtils.configApState : configuration not applied : " + e);
                }
                boolean apEnabled = false;
                if (!disable) {
                    // Wait until the AP reports the disabled state (11)
                    int n = HotspotUtils.getWifiApState(context);
                    // The loop polls at most 12 times, 300 ms apart, so it waits up to 3.6 s.
                    // Without the switch method it never runs.
                    for (int i = 0; wifiApMethod != null && n != 11 && i < 12; ++i) {
                        try {
                            Thread.sleep(300L);
                        } catch (Exception ex) {
                        }
                        n = HotspotUtils.getWifiApState(context);
                    }
                    // The switch is turned on here only below Android N and only when the method
                    // exists; in every other case the user is sent to the activity.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && wifiApMethod != null)
                    {
                        apEnabled = (Boolean) wifiApMethod.invoke(manager, startApConfig, true);
                    } else {

                        Logger.logInfo("ManuallyEnableHotspotActivity");
                        Intent intent = new Intent(context, ManuallyEnableHotspotActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Context
                        // that may not be an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                    }
                }
                return true;
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
            return false;
        }
    }
}
