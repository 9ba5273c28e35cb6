package com.i2e1.a.request;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.UserPrefs;

import com.i2e1.swapp.util.UrlUtils;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

import java.util.HashMap;
import java.util.Map;

public class FetchAreaDetailsRequest implements ApiRequest {

    private UserPrefs session;
    private double lat, lng;

    public FetchAreaDetailsRequest(double lat, double lng) {
        session = AppController.getSession();
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/FetchAreaDetails");
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public HttpEntity getBody() {
        return null;
    }

    @Override
    public RequestParams getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", session.getPhoneNumber());
        params.put("appId", session.getUuid());
        params.put("countryCode", session.getCountryCode());
        params.put("lat", String.valueOf(lat));
        params.put("lng", String.valueOf(lng));
        return new RequestParams(params);
    }

    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
