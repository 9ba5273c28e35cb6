/*
 * Builds a POST to the user-balance endpoint. Its JSON body pairs the router MAC given at
 * construction with the signed-in user's mobile, app id and country code, which are read from the
 * session only when getBody runs.
 */
package com.i2e1.a.request;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UrlUtils;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceRequest implements ApiRequest {

    public BalanceRequest(String routerMac) {
        this.routerMac = routerMac;
    }

    /**
     * Sent as given; a null value makes JSONObject.put drop the routerMac key, so the body then
     * has no routerMac field.
     */
    String routerMac;

    @Override
    public String getUrl() {

        return UrlUtils.buildUrl("/api/Linq/GetUserBalance");

    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public HttpEntity getBody() {

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("mobile", AppController.getSession().getPhoneNumber());
            jsonBody.put("appId", AppController.getSession().getUuid());
            jsonBody.put("countryCode", AppController.getSession().getCountryCode());
            jsonBody.put("routerMac",routerMac);

        } catch (JSONException e) {
            // The stack trace is printed and the fields added before the failure are still sent.
            e.printStackTrace();
        }

        Logger.logTagged("fatal", "request params:" + jsonBody);

        // The body is JSON, matching getContentType; getParams returns null because nothing goes
        // as form parameters.
        return new StringEntity(jsonBody.toString(), ContentType.APPLICATION_JSON);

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
