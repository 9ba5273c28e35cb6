package com.i2e1.a.request;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.model.AccessLimits;

import com.i2e1.swapp.util.UrlUtils;

import com.i2e1.swapp.util.Logger;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class SetWifiPolicyRequest implements ApiRequest {

    String macAddress;
    AccessLimits policy;

    public SetWifiPolicyRequest(String macAddress, AccessLimits policy) {
        this.macAddress = macAddress;
        this.policy = policy;
    }


    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/SetWifiPolicy");
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public HttpEntity getBody() {
        JSONObject params = new JSONObject();
        try {
            params.put("mobile", AppController.getSession().getPhoneNumber());
            params.put("appId", AppController.getSession().getUuid());
            params.put("countryCode", AppController.getSession().getCountryCode());
            params.put("wifi_mac_address", macAddress);
            params.put("dataLimit", policy.dataLimit);
            params.put("timeLimit", policy.timeLimit);
            params.put("vipList", policy.vipList);
            params.put("blackList", policy.blackList);
            params.put("whiteList", policy.whiteList);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logTagged("fatal", "request params" + ":" + params);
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
