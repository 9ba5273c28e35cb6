/*
 * Classifies a WifiConfiguration's security from its allowed key-management bits and WEP keys;
 * isOpen holds only when the WEP, PSK and EAP checks all fail.
 */
package com.calredor.wifi;

import android.net.wifi.WifiConfiguration;

public class WifiConfigUtils {

    /**
     * Returns true at the first non-null entry; an empty array gives false.
     */
    public static boolean hasNonNullKey(String[] keys)
    {
        boolean found = false;
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] != null)
            {
                found = true;
                break;
            }
        }
        return found;
    }

    public static boolean isWpaPsk(WifiConfiguration config){
        return config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK);
    }

    public static boolean isWpaEap(WifiConfiguration config){
        return config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X);
    }

    public static boolean isWep(WifiConfiguration config){
        return config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)
                && hasNonNullKey(config.wepKeys);
    }

    public static boolean isOpen(WifiConfiguration config){
        return !isWep(config) && !isWpaPsk(config) && !isWpaEap(config);
    }

}
