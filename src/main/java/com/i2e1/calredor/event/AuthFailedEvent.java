package com.i2e1.calredor.event;

public class AuthFailedEvent {
    private boolean fromReceiver;
    private boolean removed;
    private int networkId;
    private boolean autoConnect;

    public AuthFailedEvent(boolean fromReceiver, boolean removed, int networkId, boolean autoConnect) {
        this.fromReceiver = fromReceiver;
        this.removed = removed;
        this.networkId = networkId;
        this.autoConnect = autoConnect;
    }
}
