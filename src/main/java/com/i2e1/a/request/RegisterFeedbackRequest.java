package com.i2e1.a.request;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.UserPrefs;

import com.i2e1.swapp.util.UrlUtils;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFeedbackRequest implements ApiRequest {

    private UserPrefs session;
    private String feedback, subject;
    private ArrayList<String> images;

    public RegisterFeedbackRequest(String feedback, String subject, ArrayList<String> images) {
        session = AppController.getSession();
        this.feedback = feedback;
        this.subject = subject;
        this.images = images;
    }

    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/RegisterFeedBack");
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
            json.put("subject", subject);
            json.put("feedback", feedback);
            json.put("images", new JSONArray(images));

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
