/*
 * Signs the user in with the given mobile and country code through a JSON POST. The body carries
 * those values, the session's app id, the device brand, model and SDK level, a fixed version
 * string, the device MAC when usable, and the password only when one is given.
 */
package com.i2e1.a.request;

import android.os.Build;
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

public class SignInRequest implements ApiRequest {

    public SignInRequest(String mobile ,String countryCode, String password){
        this.mobile = mobile;
        this.countryCode = countryCode;
        this.password = password;
    }

    private String mobile;
    private String countryCode;
    /**
     * Held until getBody; a null or empty password leaves the password key out, so a sign-in
     * without a password is sent with no password field.
     */
    private String password;

    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/SignIn");
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public HttpEntity getBody() {
        JSONObject payload = new JSONObject();
        try {
            String macAddress = WifiServiceManager.getMacAddress(AppController.getInstance(), false);
            // A MAC that is null, empty or 02:00:00:00:00:00 is not sent.
            if (!TextUtils.isEmpty(macAddress) && !macAddress.equals("02:00:00:00:00:00")) {
                payload.put("mac", macAddress);
            }
            payload.put("mobile", mobile);
            payload.put("appId", AppController.getSession().getUuid());
            payload.put("countryCode", countryCode);
            // Fixed version text, not read from the installed package.
            payload.put("version", "4.0.0");
            payload.put("brand", Build.BRAND);
            payload.put("model", Build.MODEL);
            payload.put("android_version", "" + Build.VERSION.SDK_INT);
            if (!TextUtils.isEmpty(password)) {
                payload.put("password", password);
            }
        } catch (JSONException e) {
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
