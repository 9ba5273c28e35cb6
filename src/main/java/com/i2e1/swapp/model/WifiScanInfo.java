/*
 * Collects the details of one scanned Wi-Fi network through setters and writes them into a JSON
 * object with fixed keys. Only power can be read back individually.
 */
package com.i2e1.swapp.model;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiScanInfo {

    private String lanAddress;
    private String ssid;
    private double latitude;
    private double longitude;
    private int power;
    private String provider;
    private int ssidType;
    private boolean connected;

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setSsidType(int ssidType) {
        this.ssidType = ssidType;
    }

    public void setLanAddress(String lanAddress) {
        this.lanAddress = lanAddress;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    /**
     * A null string field is left out, because org.json's put with a null value removes the key.
     * NaN or infinite coordinates make put throw; the exception is printed, and the object
     * returned holds only the keys added before the failure.
     */
    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("wifi_lan_address", lanAddress);
            jObj.put("wifi_ssid", ssid);
            jObj.put("latitude", latitude);
            jObj.put("longitude", longitude);
            jObj.put("ssidType", ssidType);
            jObj.put("power", power);
            jObj.put("provider", provider);
            jObj.put("connected", connected);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }
}
