/*
 * Asks the server to remove a shared hotspot with a JSON POST holding the user's mobile, app id
 * and country code plus the hotspot's wifi MAC under wifi_mac_address.
 */
package com.i2e1.a.request;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.util.UserPrefs;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveHotspotRequest implements ApiRequest {

    private UserPrefs userInfo;
    private String wifiMac;

    public RemoveHotspotRequest(String wifiMac) {
        // Session captured here; its values are read only when getBody runs, so later session
        // changes show up in the body.
        userInfo = AppController.getSession();
        this.wifiMac = wifiMac;
    }

    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/removeSharedHotspot");
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public HttpEntity getBody() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("mobile", userInfo.getPhoneNumber());
            payload.put("appId", userInfo.getUuid());
            payload.put("countryCode", userInfo.getCountryCode());
            // A null wifiMac makes JSONObject.put leave the key out; on JSONException the trace is
            // printed and the fields added so far are still sent.
            payload.put("wifi_mac_address", wifiMac);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new StringEntity(payload.toString(), ContentType.APPLICATION_JSON);
    }

    @Override
    public RequestParams getParams() {
        return null;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }
}
