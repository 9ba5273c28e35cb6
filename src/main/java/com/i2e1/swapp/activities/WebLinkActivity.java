/*
 * Entry point for a shared web link. It gathers a mobile number, SSID and name, marks the outgoing
 * intent as a web-link launch, may store the phone and name in UserPrefs, and then starts
 * GhostActivity. Values come from the WEBLINK_KEY_* extras when the mobile extra is non-empty.
 * Otherwise they come from the mobile, ssid and name query parameters, and failing those, from the
 * URI path. populateLinkIntent and extractDisplayName are public static helpers that can fill any
 * intent.
 */
package com.i2e1.swapp.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UserPrefs;

import java.util.List;

public class WebLinkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("WebLinkActivity");

        Intent intent = getIntent();
        Uri uri = intent.getData();
        String mobile = intent.getStringExtra("WEBLINK_KEY_MOBILE");
        String name = null;
        String ssid = null;

        if (TextUtils.isEmpty(mobile)) {
            // This branch needs the launch intent to carry a data URI, since uri is used without a
            // null check.
            mobile = uri.getQueryParameter("mobile");

            if (TextUtils.isEmpty(mobile)) {

                // Path layout is /first/ssid/mobile/name, and the first segment is ignored. For
                // example, /x/Cafe/9000000000-91/Ann gives ssid Cafe, mobile 9000000000-91 and
                // name Ann; shorter paths leave the missing values null.
                List<String> pathSegments = uri.getPathSegments();
                if (pathSegments.size() >= 3)
                    mobile = pathSegments.get(2);
                if (pathSegments.size() >= 2)
                    ssid = pathSegments.get(1);
                if (pathSegments.size() >= 4)
                    name = pathSegments.get(3);
            } else {
                ssid = uri.getQueryParameter("ssid");
                name = uri.getQueryParameter("name");
            }
        } else {
            ssid = intent.getStringExtra("WEBLINK_KEY_SSID");
            name = intent.getStringExtra("WEBLINK_KEY_NAME");
        }

        Intent actIntent = new Intent(this, GhostActivity.class);
        WebLinkActivity.populateLinkIntent(mobile,name,ssid,actIntent);
        startActivity(actIntent);

        finish();
    }

    public static void populateLinkIntent(String mobile, String name, String ssid ,Intent intent){
        // NEW_TASK with CLEAR_TASK starts the target in a fresh task, clearing any activities
        // already in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Set even without a mobile. EXTRA_IS_LINK_CORRECT is added only for a non-empty mobile,
        // so SplashActivity's default of false treats such a link as incorrect.
        intent.putExtra("EXTRA_ENTRY_POINT_IS_WEB_LINK", true);
        
        if (!TextUtils.isEmpty(mobile)) {
            intent.putExtra("EXTRA_IS_LINK_CORRECT", true);
            if (!TextUtils.isEmpty(ssid)) {
                intent.putExtra("EXTRA_LINK_SSID", ssid.trim());
            }

            UserPrefs userPrefs = UserPrefs.getInstance(AppController.getInstance());
            String localName = userPrefs.getUserName();
            name = extractDisplayName(name);
            if (!userPrefs.isPhoneVerified()) {
                // For an unverified user, a valid mobile is split on '-' into phone and optional
                // country code. For 9000000000-91 that gives phone 9000000000 and code 91; without
                // a dash the code is empty. A non-blank phone is saved and marked verified.
                if (mobile != null && AppUtils.isValidPhoneNumber(mobile)) {
                    String[] args = mobile.split("-");
                    String phone = args[0];
                    String countryCode = "";
                    if (args.length > 1) {
                        countryCode = args[1];
                    }

                    if (phone != null && !phone.trim().isEmpty()) {
                        userPrefs.setPhoneNumber(phone);
                        userPrefs.setCountryCode(countryCode);
                        userPrefs.setPhoneVerified(true);
                    }
                    // The link name is stored only when no non-blank local name exists, so an
                    // existing name is never overwritten; the verified branch below follows the
                    // same rule.
                    if ((localName == null || localName.trim().isEmpty()) && userPrefs.isPhoneVerified() && name != null && !name.trim().isEmpty()) {
                        userPrefs.setUserName(name);
                    }
                }
            } else if ((localName == null || localName.trim().isEmpty()) && name != null && !name.trim().isEmpty()) {
                userPrefs.setUserName(name);
            }
        }
    }

    /**
     * Keeps at most the first two space-separated words of the trimmed name, and only if the first
     * passes isAlphabeticName; the second is added only if it passes too. For "Ann Lee 3" it
     * returns "Ann Lee", for "3 Ann" it returns "", and for null or blank input it returns null.
     */
    public static String extractDisplayName(String displayName) {
        String filteredName = null;
        if (displayName != null && !displayName.trim().isEmpty()) {
            displayName = displayName.trim();
            filteredName = "";
            String[] segments = displayName.split(" ");
            if (AppUtils.isAlphabeticName(segments[0])) {
                filteredName += segments[0];
                if (segments.length >= 2 && AppUtils.isAlphabeticName(segments[1])) {
                    filteredName += (" " + segments[1]);
                }
            }
        }

        return filteredName;
    }

}
