/*
 * Fetches one page of the user's comments on a listing with a GET whose query parameters carry the
 * page number, mobile, app id and listing id; no body is sent.
 */
package com.i2e1.a.request;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.util.UserPrefs;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

import java.util.HashMap;

/**
 * Loads the user's own comments on a listing
 */

public class CommentsRequest implements ApiRequest {

    private UserPrefs userInfo;
    private int pageNumber;
    private String listingId;

    public CommentsRequest(int pageNumber, String listingId) {

        this.userInfo = AppController.getSession();
        this.pageNumber = pageNumber;
        this.listingId = listingId;

    }

    @Override
    public String getUrl() {

        return UrlUtils.buildUrl("/api/Linq/GetUserComments");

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

        HashMap<String, String> params = new HashMap<>();
        // The page number is sent as its decimal string, e.g. 3 becomes "3", and is passed through
        // unchanged.
        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("mobile", userInfo.getPhoneNumber());
        params.put("appId", userInfo.getUuid());
        params.put("listingId", listingId);

        // Parameter order follows the HashMap, not the order of the puts above.
        return (new RequestParams(params));
    }

    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

}
