/*
 * Requests the user's app sessions. The offset goes in the URL query. The JSON body holds mobile,
 * app id, country code, NAS id and a date range from the first of the month 13 months back to
 * tomorrow, both dates in yyyy-MM-dd form.
 */
package com.i2e1.a.request;

import com.i2e1.swapp.application.AppController;

import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.util.UserPrefs;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionsRequest implements ApiRequest {

    private UserPrefs userInfo;
    private int offset;

    public SessionsRequest(int offset) {
        userInfo = AppController.getSession();
        this.offset = offset;
    }

    @Override
    public String getUrl() {
        String urlStr = UrlUtils.buildUrl("/api/Linq/GetAppSessionsInDuration");
        // Joins offset with & when buildUrl already returned a query, else starts one with ?; e.g.
        // offset 20 gives "...?offset=20".
        if (urlStr.contains("?")) {
            urlStr = urlStr + "&offset=" + offset;
        } else {
            urlStr = urlStr + "?" + "offset=" + offset;
        }
        return urlStr;
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public HttpEntity getBody() {
        JSONObject payload = new JSONObject();
        try {

            payload.put("mobile", userInfo.getPhoneNumber());
            payload.put("appId", userInfo.getUuid());
            payload.put("countryCode", userInfo.getCountryCode());
            payload.put("nasid", userInfo.getNasId());

            /*start date is the first day of the month 13 months ago*/
            Calendar startDate = Calendar.getInstance();
            startDate.add(Calendar.MONTH, -13);
            // Adding 1 minus the day of month steps back to the 1st: on the 20th, going back 13
            // months keeps the 20th, then adding -19 days lands on the 1st. A 31st is first
            // clamped to a shorter month's last day, and the same subtraction still reaches the
            // 1st.
            startDate.add(Calendar.DATE, 1 - startDate.get(Calendar.DATE));

            /*End date is tomorrow*/
            Calendar endDate = Calendar.getInstance();
            endDate.add(Calendar.DATE, 1);


            payload.put("startDate", AppUtils.formatDate(startDate.getTime(), "yyyy-MM-dd"));
            payload.put("endDate", AppUtils.formatDate(endDate.getTime(), "yyyy-MM-dd"));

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
