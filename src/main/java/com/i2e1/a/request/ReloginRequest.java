/*
 * Logs the device back into a router session with a POST. The URL carries the router hostname as
 * wifimac. The form parameters carry the app id, mobile, device MAC, router MAC, gateway IP and
 * NAS id, all taken from the given ClientSession.
 */
package com.i2e1.a.request;

import com.i2e1.swapp.application.AppController;

import com.i2e1.calredor.others.ClientSession;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.util.UserPrefs;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

public class ReloginRequest implements ApiRequest {

    private UserPrefs userInfo;
    private ClientSession routerInfo;

    public ReloginRequest(ClientSession routerInfo) {
        this.routerInfo = routerInfo;
        userInfo = AppController.getSession();
    }

    @Override
    public String getUrl() {
        String urlStr = UrlUtils.buildUrl("/api/linq/ReloginUser");
        // When the built URL already holds a ?, the wifimac pair is joined with &, otherwise it
        // starts the query with ?; e.g. ".../ReloginUser?x=1" becomes "...?x=1&wifimac=" plus the
        // hostname.
        if (urlStr.contains("?")) {
            urlStr = urlStr + "&wifimac=" + routerInfo.hostname;
        } else {
            urlStr = urlStr + "?" + "wifimac=" + routerInfo.hostname;
        }
        return urlStr;
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public HttpEntity getBody() {
        return null;
    }

    @Override
    public RequestParams getParams() {
        RequestParams params = new RequestParams();
        params.put("appid", userInfo.getUuid());
        params.put("mobile", userInfo.getPhoneNumber());
        params.put("mac", routerInfo.mac);

    /*If router mac address is not found use hostname as routermac*/
        if (routerInfo.username == null || routerInfo.username.trim().isEmpty()) {
            params.put("routerMac", routerInfo.hostname);
            params.put("called", routerInfo.hostname);
        } else {
            params.put("routerMac", routerInfo.username);
            params.put("called", routerInfo.username);
        }
        params.put("uamip", routerInfo.gatewayIp);
        params.put("nasid", routerInfo.nasId);
        params.put("wifimac", routerInfo.hostname);

        Logger.logInfo("reLoginUser : " + params);

        return params;
    }

    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
