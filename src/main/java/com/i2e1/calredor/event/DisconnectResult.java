/*
 * Carries one DisconnectReason: the time limit ran out, the data limit ran out, or the provider
 * ended the session.
 */
package com.i2e1.calredor.event;

public class DisconnectResult {
    private DisconnectReason reason;

    public DisconnectResult(DisconnectReason reason) {
        this.reason = reason;
    }

    public DisconnectReason getReason() {
        return reason;
    }

    public enum DisconnectReason {
        TIME_LIMIT_EXHAUSTED,
        DATA_LIMIT_EXHAUSTED,
        DISCONNECTED_BY_PROVIDER
    }

}
