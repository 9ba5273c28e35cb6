/*
 * Uploads a captured log of captive-portal pages to a remote endpoint on its own thread. run does
 * nothing unless a context and a non-empty page list are present. It then waits one second and
 * builds one JSON body from the tracker's SSID, its password value (sent under "mac"), the stored
 * app id, an installed package's version and every page entry. It posts that body with a
 * synchronous client, so the response handlers run on this same thread before run returns, and
 * they only log the result.
 */
package com.i2e1.calredor.others;

import com.i2e1.swapp.util.UrlUtils;
import android.content.Context;
import android.content.pm.PackageManager;

import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.swapp.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

public class CaptiveStoreThread extends Thread {
  private final CaptivePortalLoginActivity.PageLog tracker;
  private final Context context;

  CaptiveStoreThread(Context context, CaptivePortalLoginActivity.PageLog tracker) {
    this.context = context;
    this.tracker = tracker;
  }

  @Override
  public void run() {
    // All four checks gate the upload: a null tracker, a null or empty page list, or a null
    // context ends the thread at once with nothing sent.
    if (tracker != null && tracker.getPages() != null && ! tracker.getPages().isEmpty() && context != null) {
      try {
        sleep(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      SyncHttpClient requestParams = new SyncHttpClient();
      requestParams.addHeader("i2e1-token", "YOUR_API_TOKEN");
      requestParams.addHeader("content-type", "application/json");
      // All three flags are off; the first disables following redirects, so a redirect reply is
      // reported to the handlers instead of being followed.
      requestParams.setEnableRedirects(false, true, true);

      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("ssid", tracker.getSsid());
        jsonObject.put("mac", tracker.getPassword());
        // appid is sent only when the preference store holds one; otherwise the key is left out of
        // the body.
        if (PreferenceStore.getInstance(context).getAppId() != null) {
          jsonObject.put("appid", PreferenceStore.getInstance(context).getAppId());
        }
        try {
          String version = context.getPackageManager().getPackageInfo("com.i2e1.swapp", 0).versionName;
          jsonObject.put("appversion", version);
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
        JSONArray jsonArray = new JSONArray();
        Logger.logTagged("Captive","StoreExternalCaptive captivePortalTracker.getPageList().size() : " + tracker.getPages().size());
        for (int i = 0 ; i < tracker.getPages().size() ; i ++) {
          CaptivePortalLoginActivity.PageLog.PageEntry pageEntry = tracker.getPages().get(i);
          JSONObject pageJsonObject = new JSONObject();
          pageJsonObject.put("url", pageEntry.getUrl());
          // JSONObject.NULL keeps html1 and html2 present as explicit nulls, whereas putting a
          // Java null would remove the key.
          pageJsonObject.put("html1", pageEntry.getHtml() != null ? pageEntry.getHtml() : JSONObject.NULL);
          pageJsonObject.put("html2", pageEntry.getUnloadHtml() != null ? pageEntry.getUnloadHtml() : JSONObject.NULL);
          jsonArray.put(pageJsonObject);
        }
        jsonObject.put("page", jsonArray);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      try {
        // getJSONArray throws when page was never added; that case is only logged.
        Logger.logTagged("Captive", "StoreExternalCaptive jsonObject.getJSONArray(\"page\").length() : " + jsonObject.getJSONArray("page").length());
      } catch (JSONException e) {
        e.printStackTrace();
      }
      Logger.logTagged("Captive","StoreExternalCaptive json : " + jsonObject.toString());
      StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
      // With SyncHttpClient the post blocks until the reply arrives and calls onSuccess or
      // onFailure on this thread.
      requestParams.post(context, UrlUtils.host("https://www.captive-portal.example/api/externalapi/StoreExternalCaptive"), stringEntity, "application/json", new com.loopj.android.http.AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers,
                               byte[] responseBody) {
          Logger.logTagged("Captive","StoreExternalCaptive onsuccess : " + new String(responseBody));
        }
        @Override
        public void onFailure(int statusCode, Header[] headers,
                               byte[] responseBody, Throwable error) {
          String responseString = "StoreExternalCaptive failure : ";
          // With a body, only the decoded body is logged, without the prefix; with no body, the
          // prefix and status code are logged.
          if(responseBody != null) {
            try {
              responseString = new String(responseBody, "UTF-8");
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            }
          }
          Logger.logTagged("Captive",responseString + ", " + statusCode);
        }
      });
    }
  }
}
