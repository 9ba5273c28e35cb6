/*
 * Sends a JSON POST inviting people to the given network. The payload carries the inviter's
 * mobile, app id, country code and stored user name, the SSID, the stored NAS id when present, and
 * a userList with one name and mobile object per invitee. The session and preference store are
 * captured in the constructor, but their values are read only when getBody runs.
 */
package com.i2e1.a.request;

import android.text.TextUtils;

import com.i2e1.calredor.others.NamePair;
import com.i2e1.calredor.support.PreferenceStore;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.util.UserPrefs;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteRequest implements ApiRequest {

    private UserPrefs userInfo;
    private PreferenceStore wifiInfo;
    private String ssid;
    /**
     * Each NamePair holds the invitee's mobile as first and name as second; the list must be
     * non-null because getBody iterates it directly.
     */
    private ArrayList<NamePair> invitees;

    public InviteRequest(String ssid, ArrayList<NamePair> invitees) {

        this.userInfo = AppController.getSession();
        wifiInfo = PreferenceStore.getInstance(AppController.getInstance());
        this.ssid = ssid;
        this.invitees = invitees;

    }

    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/InviteUsers");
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
            payload.put("name", wifiInfo.getUserName());
            payload.put("ssid", ssid);

            /*Get the stored NASID, if set*/
            String nasId = wifiInfo.getNasId();

            /*Send NASID if we have it.*/
            if (!TextUtils.isEmpty(nasId)) {
                payload.put("nasId", nasId);
            }

            JSONArray userArr = new JSONArray();
            for (NamePair user : invitees) {
                JSONObject invitee = new JSONObject();
                // A missing name or mobile is sent as an empty string rather than dropped, so
                // every entry keeps both keys; a pair with a null name becomes an entry whose name
                // is "".
                invitee.put("name", user.getSecond() == null ? "" : user.getSecond());
                invitee.put("mobile", user.getFirst() == null ? "" : user.getFirst());
                userArr.put(invitee);
            }
            // An empty invitee list still sends an empty userList array.
            payload.put("userList", userArr);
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
