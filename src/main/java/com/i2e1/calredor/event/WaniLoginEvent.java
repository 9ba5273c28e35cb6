package com.i2e1.calredor.event;

public class WaniLoginEvent {
    private String ssid;
    private String mac;
    private String portalUrl;

    public WaniLoginEvent(String ssid, String mac, String portalUrl) {
        this.ssid = ssid;
        this.mac = mac;
        this.portalUrl = portalUrl;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPortalUrl() {
        return portalUrl;
    }
}
