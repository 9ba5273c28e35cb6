package com.i2e1.a.request;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.UserPrefs;

import com.i2e1.swapp.util.UrlUtils;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

import java.util.HashMap;
import java.util.Map;

public class GetAllCategoriesRequest implements ApiRequest {

    private UserPrefs session;

    public GetAllCategoriesRequest() {
        session = AppController.getSession();
    }

    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/GetAllCategories");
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
        return new RequestParams(params);
    }

    @Override
    public String getContentType() {
        return "application/json";
    }
}
