package com.i2e1.a.request;

import com.i2e1.swapp.util.UrlUtils;
import android.text.TextUtils;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.UserPrefs;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldSearchRequest implements ApiRequest {

    private UserPrefs session;
    private String query, field;
    private double lat, lon;

    public FieldSearchRequest(String query, String field, double lat, double lon) {
        session = AppController.getSession();
        this.query = query;
        this.field = field;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public String getUrl() {
        String path;
        if (TextUtils.isEmpty(field)) path = "/api/list";
        else path = "/api/fetch";
        return UrlUtils.host("https://search.listings.example" + path);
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
            json.put("query", query);
            if (!TextUtils.isEmpty(field)) json.put("field", field);
            json.put("lat", lat);
            json.put("lon", lon);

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
