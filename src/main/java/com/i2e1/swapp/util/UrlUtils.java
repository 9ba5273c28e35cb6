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

    /**
     * The server setting (system property "swapp.server", such as http://127.0.0.1:8080): when it is set,
     * it stands in for the scheme and host of the given URL; else the URL is kept as it is.
     */
    public static String host(String url) {
        String server = System.getProperty("swapp.server");
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }

    /**
     * The address setting (system property "swapp.address", such as 127.0.0.1): when it is set, it stands in for
     * a fixed IP address that the Wi-Fi code names (the hotspot gateway and RADIUS host 192.168.43.1, the ping
     * target 8.8.8.8); else the address is kept.
     */
    public static String address(String address) {
        return System.getProperty("swapp.address", address);
    }

    /** The port setting (system property "swapp.port." + port): the port that stands in for the fixed RADIUS port. */
    public static int port(int port) {
        return Integer.getInteger("swapp.port." + port, port);
    }

    public static String buildUrl(String url) {
        StringBuilder strUrl = new StringBuilder(host("https://www.portal.example"));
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
