/*
 * Asks the server for an upload URL for a named folder with a GET whose query parameters carry the
 * user's mobile, app id and folder; no body is sent.
 */
package com.i2e1.a.request;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.util.UserPrefs;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

import java.util.HashMap;

public class UploadUrlRequest implements ApiRequest {

    private UserPrefs userInfo;
    private String folder;

    public UploadUrlRequest(String folder) {

        this.folder = folder;
        this.userInfo = AppController.getSession();
    }


    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/GetUrlForUpload");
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

        // The folder string is sent unchanged; parameter order follows the HashMap rather than the
        // order of these puts.
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", userInfo.getPhoneNumber());
        params.put("appId", userInfo.getUuid());
        params.put("folder", folder);

        return (new RequestParams(params));
    }

    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
