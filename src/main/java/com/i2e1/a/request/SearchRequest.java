package com.i2e1.a.request;

import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.UserPrefs;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchRequest implements ApiRequest {

    private UserPrefs session;
    private String query;
    private double lat, lon;

    public SearchRequest(String query, double lat, double lon) {
        session = AppController.getSession();
        this.query = query;
        this.lat = lat;
        this.lon = lon;

    }

    @Override
    public String getUrl() {
        return UrlUtils.host("https://search.listings.example/api/search");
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
