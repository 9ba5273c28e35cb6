package com.i2e1.swapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.i2e1.swapp.application.AppController;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {

    private static AnalyticsTracker instance;
    private Context context;
    private FirebaseAnalytics firebase;
    private boolean firebaseEnabled = true;
    private boolean cleverTapEnabled = true;
    private CleverTapAPI cleverTap;

    private AnalyticsTracker(Context context) {
        this.context = context;
        firebase = FirebaseAnalytics.getInstance(context);

        if (cleverTapEnabled) {
            try {
                cleverTap = CleverTapAPI.getInstance(context);
            } catch (CleverTapMetaDataNotFoundException | CleverTapPermissionsNotSatisfied e) {
                // CleverTap is turned off when it cannot be initialized.
                cleverTapEnabled = false;
            }
        }
    }

    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }

    public void pushDeepLink(Uri deepLinkUri) {
        if (cleverTapEnabled) {
            cleverTap.pushDeepLink(deepLinkUri);
        }
    }

    public void trackEvent(String category, String action, HashMap<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.putAll(getDefaultParams());
        if (firebaseEnabled) {
            Bundle bundle = new Bundle();
            for (String key : params.keySet()) {
                bundle.putString(key, params.get(key));
            }
            firebase.logEvent(category, bundle);
        }

        if (cleverTapEnabled) {
            HashMap<String, Object> cParams = new HashMap<>();
            cParams.putAll(params);
            cleverTap.event.push(category, cParams);
        }
    }

    public void setCurrentScreen(Activity activity, String screenName) {
        if (firebaseEnabled) {
            firebase.setCurrentScreen(activity, screenName, null /* class override */);
        }
    }

    public void reset() {
        instance = null;
    }

    public void logUserDetails() {
        JSONObject userJson = new JSONObject();
        try {
            userJson.put("email", UserPrefs.getInstance(AppController.getInstance()).getEmail());
            userJson.put("nasId", UserPrefs.getInstance(AppController.getInstance()).getNasId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private HashMap<String, String> getDefaultParams() {
        HashMap<String, String> params = new HashMap<>();
        UserPrefs userPrefs = UserPrefs.getInstance(context);
        params.put("Time_Stamp", AppUtils.getCurrentTimestamp());
        String gmac = userPrefs.getNasId();
        if (gmac != null) {
            params.put("Mac_Id", gmac);
        }
        LatLng latLng = AppController.resolveLocation(new LatLng(0, 0));
        params.put("Location", latLng.latitude + "_" + latLng.longitude);
        String phoneNo = userPrefs.getPhoneNumber();
        String appId = userPrefs.getUuid();
        if (appId != null) {
            params.put("App_Id", appId);
        }
        String name = userPrefs.getUserName();
        if (name != null) {
            params.put("Name", name);
        }
        params.put("Device", AppUtils.getDeviceName());
        params.put("App_Version", AppUtils.getAppVersion(context));
        if(userPrefs.getGender() == 1){
            params.put("Gender", "MALE");
        }else if (userPrefs.getGender() == 2){
            params.put("Gender", "FEMALE");
        }
        params.put("isListingLocation", userPrefs.getAreaDetails().isListingLocation+ "");
        return params;
    }

    public void setUserProperties(HashMap<String, String> properties) {
        if (properties != null) {
            properties.put("Time_Stamp", AppUtils.getCurrentTimestamp());

            if (cleverTapEnabled) {
                HashMap<String, Object> cParams = new HashMap<>();
                cParams.putAll(properties);
                cleverTap.profile.push(cParams);
            }

            for (String key : properties.keySet()) {
                firebase.setUserProperty(key, properties.get(key));
            }
        }
    }

    public void setLocation(float lat, float lng) {
        if (cleverTapEnabled) {
            Location location = new Location("Current location");
            location.setLatitude(lat);
            location.setLongitude(lng);
            cleverTap.setLocation(location);
        }
    }

    public void pushProfileId(String nasId) {
        if (cleverTapEnabled) {
            cleverTap.data.pushFcmRegistrationId(nasId, true);
        }
    }

    public void processPushIntent(Intent intent) {
        try {
            cleverTap.event.pushNotificationEvent(intent.getExtras());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
