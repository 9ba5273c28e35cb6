/*
 * Serializable record of one client's hotspot session: identity, addresses, user state, data and
 * time limits, byte counters and a sync flag, all held in public fields that callers set directly.
 */
package com.i2e1.calredor.others;

import java.io.Serializable;
import java.util.Date;

public class ClientSession implements Serializable {

    public String hostname;
    public String mac;
    public String ipAddress;
    public String ssid;
    public String sessionId;
    public String username;
    public String authCode;
    public String gatewayIp;
    public String mobile;
    public String email;
    public long loggedAt;
    public long lastSeen;
    public long txBytesAtStart;
    public long rxBytesAtStart;
    public UserState userState;
    public String nasId;
    public long dataLimit;
    public long timeLimit;
    public long sessionEnd;
    public boolean synced;
    public long bytesDownloaded;
    public long bytesUploaded;
    public long timestamp;

    /**
     * Stamps both timestamp and loggedAt with the current time in milliseconds since the epoch, so
     * a new session counts as logged in at creation.
     */
    public ClientSession() {
        timestamp = new Date().getTime();
        loggedAt = timestamp;
    }

    /**
     * Same as the no-argument form, but both timestamp and loggedAt take the caller's value.
     */
    public ClientSession(long timestamp) {
        this.timestamp = timestamp;
        this.loggedAt = timestamp;
    }

    @Override
    public String toString() {
        // Prints only six fields; session id, auth code, limits and byte counters are left out of
        // the text.
        return "{" +
                "mobile : " + mobile +
                ", mac : " + mac +
                ", ipAddress : " + ipAddress +
                ", userState : " + userState +
                ", gatewayIp : " + gatewayIp +
                ", ssid : " + ssid +
                '}';
    }

    public enum UserState {
        DNAT, UNAUTHORIZED, PENDING, PASS, FAIL;
    }

}
