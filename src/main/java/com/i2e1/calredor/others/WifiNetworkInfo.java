/*
 * Describes one scanned Wi-Fi network along with what is known about it: its provider, client
 * details, login and reachability state, and a location name. The scan result and provider are
 * fixed at construction; the other fields are filled in later through setters.
 */
package com.i2e1.calredor.others;

import android.net.wifi.ScanResult;

import com.i2e1.swapp.util.Logger;

public class WifiNetworkInfo {

    private NetworkProvider provider;
    private ScanResult scanResult;
    private ClientInfo clientInfo;
    private boolean loggedIn;
    private boolean reachable;
    private String locationName;

    /**
     * A null provider becomes NetworkProvider.NONE, so getProvider never returns null.
     */
    public WifiNetworkInfo(ScanResult scanResult, NetworkProvider provider) {
        this.scanResult = scanResult;
        if(provider != null) {
            this.provider = provider;
        } else {
            this.provider = NetworkProvider.NONE;
        }

    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public NetworkProvider getProvider() {
        return provider;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isReachable() {
        return reachable;
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }


    public String getLocationName() {
        return locationName;
    }

    /**
     * Logs the stored scan result's SSID, so this needs a non-null scanResult.
     */
    public void setLocationName(String locationName) {
        Logger.logInfo("LocationName setLocationName : " + scanResult.SSID);
        this.locationName = locationName;
    }

    public static class ClientInfo {
        private final String appId;
        private String name;

        /**
         * appId is the same constant for every instance; only the name comes from the caller.
         */
        public ClientInfo(String name) {
            this.name = name;
            this.appId = "YOUR_APP_ID";
        }

        public String getName() {
            return name;
        }

        public String getAppId() {
            return appId;
        }
    }

    public enum NetworkProvider {
        NONE, I2E1, PROBABLE_I2EI, WANI, LINQ;
    }
}
