package com.i2e1.a.request;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.UserPrefs;

import com.i2e1.swapp.util.UrlUtils;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

import java.util.HashMap;
import java.util.Map;

public class GetNetworksRequest implements ApiRequest {

    private UserPrefs session;
    private double lat, lon;
    private int zoomLevel, offset;

    public GetNetworksRequest(double lat, double lon, int zoomLevel, int offset) {
        session = AppController.getSession();
        this.lat = lat;
        this.lon = lon;
        this.zoomLevel = zoomLevel;
        this.offset = offset;
    }

    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/getNetworks");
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
        params.put("latitude", String.valueOf(lat));
        params.put("longitude", String.valueOf(lon));
        params.put("zoomlevel", String.valueOf(zoomLevel));
        params.put("offset", String.valueOf(offset));
        params.put("mobile", session.getPhoneNumber());
        params.put("appId", session.getUuid());
        params.put("countryCode", session.getCountryCode());
        params.put("nasid", session.getNasId());
        return new RequestParams(params);
    }

    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
