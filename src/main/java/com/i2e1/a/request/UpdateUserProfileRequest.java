package com.i2e1.a.request;

import android.os.Build;
import android.text.TextUtils;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.UserPrefs;

import com.i2e1.swapp.util.UrlUtils;

import com.i2e1.calredor.support.WifiServiceManager;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserProfileRequest implements ApiRequest {

    private UserPrefs session;
    private String name, email, fcmId;

    public UpdateUserProfileRequest(String name, String email, String fcmId) {
        session = AppController.getSession();
        this.name = TextUtils.isEmpty(name) ? session.getUserName() : name;
        this.email = TextUtils.isEmpty(email) ? session.getEmail() : email;
        this.fcmId = TextUtils.isEmpty(fcmId) ? session.getFcmId() : fcmId;
    }

    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/UpdateUserProfile");
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public HttpEntity getBody() {
        JSONObject json = new JSONObject();
        try {
            String macAddress = WifiServiceManager.getMacAddress(AppController.getInstance(), false);
            if (!TextUtils.isEmpty(macAddress)
                    && !macAddress.equals("02:00:00:00:00:00"))
                json.put("mac", macAddress);

            if (!TextUtils.isEmpty(name)) json.put("name", name);
            if (!TextUtils.isEmpty(email)) json.put("email", email);
            if (!TextUtils.isEmpty(fcmId)) json.put("fcm_id", fcmId);

            json.put("mobile", session.getPhoneNumber());
            json.put("appId", session.getUuid());
            json.put("countryCode", session.getCountryCode());
            json.put("version", "4.0.0");
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("android_version", Build.VERSION.SDK_INT + "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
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
