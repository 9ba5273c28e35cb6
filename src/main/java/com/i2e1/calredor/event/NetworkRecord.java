/*
 * Records a host, a MAC address, a label and a final timestamp. The MAC is upper-cased in the
 * constructor, so "aa:bb" becomes "AA:BB". A null MAC stays null.
 */
package com.i2e1.calredor.event;

public class NetworkRecord {
    private String host;
    private String macAddress;
    private String label;
    private final long timestamp;

    public NetworkRecord(String host, String macAddress, String label, long timestamp) {
        this.host = host;
        this.macAddress = (macAddress == null) ? null : macAddress.toUpperCase();
        this.label = label;
        this.timestamp = timestamp;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
