package com.i2e1.calredor.event;

public class SessionUpdateEvent {
    private String mac;
    private long dataLimit;
    private long timeLimit;

    public SessionUpdateEvent(String mac, long dataLimit, long timeLimit) {
        this.mac = mac;
        this.dataLimit = dataLimit;
        this.timeLimit = timeLimit;
    }

    public String getMac() {
        return mac;
    }

    public long getDataLimit() {
        return dataLimit;
    }

    public long getTimeLimit() {
        return timeLimit;
    }
}
