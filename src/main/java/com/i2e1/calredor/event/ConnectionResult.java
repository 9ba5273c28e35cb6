/*
 * Holds a name, a WifiClient scan status and a connected flag, all set at construction. The name
 * has no getter, so only the status and the flag can be read back.
 */
package com.i2e1.calredor.event;

import com.calredor.wifi.WifiClient;

public class ConnectionResult {
    private String name;
    private WifiClient.ScanStatus network;
    private boolean connected;

    public ConnectionResult(String name, WifiClient.ScanStatus network, boolean connected) {
        this.name = name;
        this.network = network;
        this.connected = connected;
    }

    public WifiClient.ScanStatus getNetwork() {
        return network;
    }

    public boolean getConnected() {
        return connected;
    }
}
