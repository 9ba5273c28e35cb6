package com.i2e1.a.request;

import android.text.TextUtils;

import com.i2e1.swapp.application.AppController;

import com.i2e1.calredor.support.WifiServiceManager;

import com.i2e1.swapp.util.UrlUtils;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyUserRequest implements ApiRequest {

    private String mobile, countryCode, otp;

    public VerifyUserRequest(String mobile, String countryCode, String otp) {
        this.mobile = mobile;
        this.countryCode = countryCode;
        this.otp = otp;
    }

    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/VerifyUser");
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public HttpEntity getBody() {
        JSONObject params = new JSONObject();
        try {
            String macAddress = WifiServiceManager.getMacAddress(AppController.getInstance(), false);
            // the placeholder MAC means the real address is unavailable
            if (!TextUtils.isEmpty(macAddress)
                    && !macAddress.equals("02:00:00:00:00:00"))
                params.put("mac", macAddress);
            params.put("mobile", mobile);
            params.put("appId", AppController.getSession().getUuid());
            params.put("countryCode", countryCode);
            params.put("otp", otp);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new StringEntity(params.toString(), ContentType.APPLICATION_JSON);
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
