package com.i2e1.a.request;

import android.text.TextUtils;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.UrlUtils;

import com.i2e1.swapp.util.Logger;

import com.i2e1.calredor.support.WifiServiceManager;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class LinqAccountingRequest implements ApiRequest {


    String wifiMacAddress;

    public LinqAccountingRequest(String wifiMacAddress) {

        this.wifiMacAddress = wifiMacAddress;
    }


    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/LinqAccounting");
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
            String macAddress = WifiServiceManager.getMacAddress(AppController.getInstance(), false);
            if (!TextUtils.isEmpty(macAddress))
                params.put("device_mac_address", macAddress);

            else params.put("device_mac_address", "02:00:00:00:00:00");
            params.put("wifi_mac_address", wifiMacAddress);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.logTagged("fatal","request params" + ":" + params);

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
