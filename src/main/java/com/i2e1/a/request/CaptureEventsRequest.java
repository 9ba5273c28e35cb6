package com.i2e1.a.request;

import android.content.Context;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.UserPrefs;

import com.i2e1.swapp.util.UrlUtils;

import com.i2e1.swapp.util.Logger;

import com.i2e1.calredor.others.LocalDatabaseUtils;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureEventsRequest implements ApiRequest {

    private UserPrefs session;
    private JSONArray events;

    public CaptureEventsRequest(Context context) {
        session = AppController.getSession();
        events = LocalDatabaseUtils.getInstance(context).getUnsyncedEventsJson(context);
    }

    public int getEventCount() {
        return events.length();
    }

    public JSONArray getEvents() {
        return events;
    }

    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/CaptureEvents");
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
            json.put("events", events);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logTagged("fatal", "save event payload" + json);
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
