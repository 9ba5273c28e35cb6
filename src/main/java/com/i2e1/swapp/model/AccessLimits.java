/*
 * Holds the usage limits of one Wi-Fi listing: a data limit, a time limit and three JSON arrays of
 * entries. Values come from a JSON string, and toString writes the same keys back, so one instance
 * can be stored as text and rebuilt from it.
 */
package com.i2e1.swapp.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessLimits {

    // defaults, replaced by the values present in the JSON
    public long dataLimit = 200 * 1024 * 1024;
    /**
     * 60 * 60 = 3600.
     */
    public long timeLimit = 60 * 60;
    public JSONArray vipList = new JSONArray();
    public JSONArray blackList = new JSONArray();
    public JSONArray whiteList = new JSONArray();

    public AccessLimits() {
    }

    /**
     * Each key is read only when present, so an absent key keeps its default. When parsing fails,
     * the exception is printed and the fields read before the failure keep their new values while
     * the rest keep their defaults.
     */
    public AccessLimits(String jsonString) {
        try {
            JSONObject jObj = new JSONObject(jsonString);
            if (jObj.has("dataLimit")) {
                this.dataLimit = jObj.getLong("dataLimit");
            }
            if (jObj.has("timeLimit")) {
                this.timeLimit = jObj.getLong("timeLimit");
            }
            if (jObj.has("vipList")) {
                this.vipList = jObj.getJSONArray("vipList");
            }
            if (jObj.has("blackList")) {
                this.blackList = jObj.getJSONArray("blackList");
            }
            if (jObj.has("whiteList")) {
                this.whiteList = jObj.getJSONArray("whiteList");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Uses the same five keys that the string constructor reads, so the output can be passed
        // back into it.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("dataLimit", dataLimit);
            jObj.put("timeLimit", timeLimit);
            jObj.put("vipList", vipList);
            jObj.put("blackList", blackList);
            jObj.put("whiteList", whiteList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj.toString();
    }
}
