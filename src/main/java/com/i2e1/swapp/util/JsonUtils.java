package com.i2e1.swapp.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static String optString(JSONObject obj, String key) throws JSONException {
        String value = null;
        if (obj.isNull(key)) {
            value = null;
        } else {
            value = obj.getString(key);
        }
        return value;
    }

    public static double optDouble(JSONObject obj, String key) throws JSONException {
        double value = 0;
        Object objValue = obj.get(key);
        if (objValue == null || objValue.toString().equals("")) {
            value = 0;
        } else {
            value = obj.getDouble(key);
        }
        return value;
    }

    public static int optInt(JSONObject obj, String key) throws JSONException {
        int value = 0;
        Object objValue = obj.get(key);
        if (objValue == null || objValue.toString().equals("")) {
            value = 0;
        } else {
            value = obj.getInt(key);
        }
        return value;
    }

    public static boolean optBoolean(JSONObject obj, String key) throws JSONException {
        boolean value = true;
        Object objValue = obj.get(key);
        if (objValue == null) {
            value = true;
        } else {
            value = obj.getBoolean(key);
        }
        return value;
    }

    public static boolean hasValue(JSONObject obj, String key) throws JSONException {
        return obj.has(key) && !"null".equalsIgnoreCase(obj.getString(key));
    }
}
