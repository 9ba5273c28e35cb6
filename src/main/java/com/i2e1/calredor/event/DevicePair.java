/*
 * Pairs a local and a remote WifiClient internet status, set once in the constructor and read
 * through getters.
 */
package com.i2e1.calredor.event;

import com.calredor.wifi.WifiClient;

public class DevicePair {
    private WifiClient.InternetStatus local;
    private WifiClient.InternetStatus remote;

    public DevicePair(WifiClient.InternetStatus local, WifiClient.InternetStatus remote) {
        this.local = local;
        this.remote = remote;
    }

    public WifiClient.InternetStatus getLocal() {
        return local;
    }

    public WifiClient.InternetStatus getRemote() {
        return remote;
    }
}
