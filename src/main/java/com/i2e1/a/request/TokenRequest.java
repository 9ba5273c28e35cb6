/*
 * Asks the server to generate a token for the signed-in user, sending mobile, app id and country
 * code as a JSON POST. The class holds no state. Each getBody call reads the current session, so a
 * request built before sign-in sends whatever the session holds when the body is made.
 */
package com.i2e1.a.request;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.UrlUtils;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets token for the given mobile and appid from the server
 */

public class TokenRequest implements ApiRequest {
    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/generateToken");
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public HttpEntity getBody() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("mobile", AppController.getSession().getPhoneNumber());
            payload.put("appId", AppController.getSession().getUuid());
            payload.put("countryCode", AppController.getSession().getCountryCode());
        } catch (JSONException e) {
            // The trace is printed and the fields added so far are still sent.
            e.printStackTrace();
        }

        return new StringEntity(payload.toString(), ContentType.APPLICATION_JSON);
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
