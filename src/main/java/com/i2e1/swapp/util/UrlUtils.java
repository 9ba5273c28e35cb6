package com.i2e1.swapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.i2e1.swapp.application.AppController;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlUtils {

    public static String buildUrl(String url) {
        StringBuilder strUrl = new StringBuilder("https://www.portal.example");
        strUrl.append(url);
        String utmParams = buildUtmParams();
        if (url.contains("?")) {
            strUrl.append("&").append(utmParams);
        } else {
            strUrl.append("?").append(utmParams);
        }
        return strUrl.toString();
    }

    private static String buildUtmParams() {
        String referrer = AppController.getSession().getReferrer();
        StringBuilder utmBuilder = new StringBuilder();
        try {
            String decodedUrl = URLDecoder.decode(referrer, "UTF-8");
            String[] array = decodedUrl.split("&");

            utmBuilder.append(getUtmParam("utm_campaign", "direct", array))
                    .append("&").append(getUtmParam("utm_source", "direct", array))
                    .append("&").append(getUtmParam("utm_medium", "direct", array));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "utm_campaign=direct&utm_source=direct&utm_medium=direct";
        }
        return utmBuilder.toString();
    }

    private static String getUtmParam(String paramName, String defaultValue, String[] array) throws UnsupportedEncodingException {
        String value = "";
        for (String str : array) {
            if (str.contains(paramName)) {
                value = str.split("=")[1];
                break;
            }
        }
        if (TextUtils.isEmpty(value)) {
            return paramName + "=" + defaultValue;
        } else {
            return paramName + "=" + URLEncoder.encode(value, "UTF-8");
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
