/*
 * Stand-in for CleverTap 3.x (not available here): an analytics client that sends nothing; the events, profile
 * values, location and push id the app hands it are only logged. getNotificationInfo tells CleverTap's pushes
 * (data keys starting "wzrk_") from the app's own; createNotification shows nothing.
 */
package com.clevertap.android.sdk;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;

import java.util.Map;

public class CleverTapAPI {

    private static final String TAG = "CleverTap";
    private static CleverTapAPI instance;

    public final EventHandler event = new EventHandler();
    public final ProfileHandler profile = new ProfileHandler();
    public final DataHandler data = new DataHandler();

    private CleverTapAPI() {
    }

    public static synchronized CleverTapAPI getInstance(Context context)
            throws CleverTapMetaDataNotFoundException, CleverTapPermissionsNotSatisfied {
        if (instance == null)
            instance = new CleverTapAPI();
        return instance;
    }

    public static NotificationInfo getNotificationInfo(Bundle extras) {
        boolean fromCleverTap = false;
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (key.startsWith("wzrk_")) {
                    fromCleverTap = true;
                    break;
                }
            }
        }
        return new NotificationInfo(fromCleverTap);
    }

    public static void createNotification(Context context, Bundle extras) {
        Log.d(TAG, "notification not shown: " + extras);
    }

    public void pushDeepLink(Uri uri) {
        Log.d(TAG, "deep link " + uri);
    }

    public void setLocation(Location location) {
        Log.d(TAG, "location " + location);
    }

    public static class NotificationInfo {
        public final boolean fromCleverTap;

        NotificationInfo(boolean fromCleverTap) {
            this.fromCleverTap = fromCleverTap;
        }
    }

    public static class EventHandler {
        public void push(String eventName, Map<String, Object> eventActions) {
            Log.d(TAG, "event " + eventName + " " + eventActions);
        }

        public void pushNotificationEvent(Bundle extras) {
            Log.d(TAG, "notification event " + extras);
        }
    }

    public static class ProfileHandler {
        public void push(Map<String, Object> profile) {
            Log.d(TAG, "profile " + profile);
        }
    }

    public static class DataHandler {
        public void pushFcmRegistrationId(String fcmId, boolean register) {
            Log.d(TAG, "FCM id " + fcmId + " register=" + register);
        }
    }
}
