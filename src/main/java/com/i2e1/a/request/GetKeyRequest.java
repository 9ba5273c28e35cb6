package com.i2e1.a.request;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.UserPrefs;

import com.i2e1.swapp.util.UrlUtils;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class GetKeyRequest implements ApiRequest {

    private UserPrefs session;
    private String safetyToken, publicKey;

    public GetKeyRequest( String safetyToken, String publicKey) {
        session = AppController.getSession();
        this.safetyToken = safetyToken;
        this.publicKey = publicKey;

    }

    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/GetKey");
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public HttpEntity getBody() {
        JSONObject json = new JSONObject();
        try {
            json.put("mobile", session.getPhoneNumber());
            json.put("appId", session.getUuid());
            json.put("countryCode", session.getCountryCode());
            json.put("safetyToken", safetyToken);
            json.put("publicKey", publicKey);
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
