/*
 * Holds a Wi-Fi scan result with a label, a timestamp and an active flag. All four fields are set
 * only in the constructor and are read back through getters.
 */
package com.i2e1.calredor.others;

import android.net.wifi.ScanResult;

public class ScanRecord {
    private ScanResult scanResult;
    private String label;
    private long timestamp;
    private boolean active;

    public ScanRecord(ScanResult scanResult, String label, long timestamp, boolean active) {
        this.scanResult = scanResult;
        this.label = label;
        this.timestamp = timestamp;
        this.active = active;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isActive() {
        return active;
    }
}
