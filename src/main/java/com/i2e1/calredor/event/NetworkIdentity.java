/*
 * Stores an SSID and a BSSID that are passed to the constructor.
 */
package com.i2e1.calredor.event;

public class NetworkIdentity {
    private String ssid;
    private String bssid;

    public NetworkIdentity(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }
}
