/*
 * Pairs two WifiClient.WifiState values, first and second. Both are set in the constructor and
 * read back through matching getters.
 */
package com.i2e1.calredor.event;

import com.calredor.wifi.WifiClient;

public class NetworkPair {
    private WifiClient.WifiState first;
    private WifiClient.WifiState second;

    public NetworkPair(WifiClient.WifiState first, WifiClient.WifiState second) {
        this.first = first;
        this.second = second;
    }

    public WifiClient.WifiState getFirst() {
        return first;
    }

    public WifiClient.WifiState getSecond() {
        return second;
    }
}
