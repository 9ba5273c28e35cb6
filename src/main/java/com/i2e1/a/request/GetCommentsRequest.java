package com.i2e1.a.request;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.UserPrefs;

import com.i2e1.swapp.util.UrlUtils;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

import java.util.HashMap;
import java.util.Map;

public class GetCommentsRequest implements ApiRequest {

    private UserPrefs session;
    private int pageNumber;
    private String listingId;

    public GetCommentsRequest(int pageNumber, String listingId) {
        session = AppController.getSession();
        this.pageNumber = pageNumber;
        this.listingId = listingId;
    }

    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/GetComments");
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
        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("mobile", session.getPhoneNumber());
        params.put("appId", session.getUuid());
        params.put("listingId", listingId);
        return new RequestParams(params);
    }

    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
