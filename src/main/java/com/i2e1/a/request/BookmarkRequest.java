/*
 * Reads the bookmarks not yet synced from the local database once, at construction, and sends them
 * in one JSON POST with the user's mobile, app id and country code. Bookmarks saved after
 * construction are not in this request. getCount and getBookmarks expose that same snapshot.
 */
package com.i2e1.a.request;

import android.content.Context;

import com.i2e1.swapp.application.AppController;

import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.util.UserPrefs;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes bookmark data to the server
 */
public class BookmarkRequest implements ApiRequest{

    /**
     * Session captured at construction; getBody reads phone, id and country from it only when
     * called.
     */
    private UserPrefs userInfo;

    /**
     * Bookmarks that will be pushed to server
     */
    private JSONArray bookmarks;

    public BookmarkRequest(Context context) {
        this.userInfo = AppController.getSession();

        this.bookmarks = LocalDatabaseUtils
                .getInstance(context)
                .getUnsyncedBookmarksJson(context);

    }

    public int getCount() {
        // Size of the snapshot; zero when nothing is unsynced, and the body then carries an empty
        // bookmarks array.
        return bookmarks.length();
    }

    public JSONArray getBookmarks() {
        // Returns the array itself, not a copy, so changes made through it also change what
        // getBody sends.
        return bookmarks;
    }

    @Override
    public String getUrl() {
        return UrlUtils.buildUrl("/api/Linq/ManageBookmarks");
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    /**
     *
     * @return the payload for sending to the server
     */
    @Override
    public HttpEntity getBody() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("mobile", userInfo.getPhoneNumber());
            payload.put("appId", userInfo.getUuid());
            payload.put("countryCode", userInfo.getCountryCode());
            payload.put("bookmarks",bookmarks);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.logTagged("fatal","save bookmark payload"+payload);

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
