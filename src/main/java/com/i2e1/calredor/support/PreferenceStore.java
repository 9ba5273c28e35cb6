/*
 * Singleton wrapper over two private SharedPreferences files. The user file holds profile data,
 * and the app file holds values such as the token, the MAC address and the daily data limit.
 * Setters write with apply, so later reads see a value at once while the disk write happens
 * asynchronously. Blocked networks are read from a JSON array of objects with mac and time_milli
 * fields, and each entry counts as blocked until its time_milli passes. clearUserPreferences wipes
 * only the user file.
 */
package com.i2e1.calredor.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceStore {
    private static PreferenceStore instance = null;
    private final Context context;
    private SharedPreferences appPreferences = null;
    private SharedPreferences userPreferences = null;

    /**
     * Keeping two separate files lets the user file be cleared on its own without losing app-level
     * values.
     */
    private PreferenceStore(Context context) {
        this.context = context;
        userPreferences = context.getSharedPreferences("IConnectSettings.user", Context.MODE_PRIVATE);
        appPreferences = context.getSharedPreferences("IConnectSettings.app", Context.MODE_PRIVATE);
    }

    /**
     * Builds the singleton from the application context rather than the caller's context, so the
     * instance does not hold an activity.
     */
    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * An empty token is rejected and leaves any stored token unchanged. A null token throws from
     * isEmpty.
     */
    public boolean setAppToken(String token) {
        if (token.isEmpty()) {
            return false;
        }

        appPreferences.edit().putString("com.i2e1.iconnect.PREFS_APP_TOKEN", token).apply();
        return true;
    }

    /**
     * Falls back to the stored phone number when no name is set, and to "SwappUser" when neither
     * exists.
     */
    public String getUserName() {
        return userPreferences.getString("com.i2e1.iconnect.PREFS_USER_NAME", userPreferences.getString("com.i2e1.iconnect.PREFS_USER_PHONE_NUMBER", "SwappUser"));
    }

    /**
     * An empty name is rejected and the old one is kept. A null name throws from isEmpty.
     */
    public boolean setUserName(String userName) {
        if (userName.isEmpty()) {
            return false;
        }

        userPreferences.edit().putString("com.i2e1.iconnect.PREFS_USER_NAME", userName).apply();
        return true;
    }

    public String getNasId() {
        return userPreferences.getString("com.i2e1.iconnect.PREFS_NAS_ID", "");
    }

    /**
     * Stores any value, including an empty one, and always returns true.
     */
    public boolean setNasId(String nasId) {
        userPreferences.edit().putString("com.i2e1.iconnect.PREFS_NAS_ID", nasId).apply();
        return true;
    }

    public String getAppId() {
        return userPreferences.getString("com.i2e1.iconnect.PREFS_APP_ID", "");
    }

    public boolean setAppId(String appId) {
        userPreferences.edit().putString("com.i2e1.iconnect.PREFS_APP_ID", appId).apply();
        return true;
    }

    public String getGender() {
        return userPreferences.getString("com.i2e1.iconnect.PREFS_GENDER", "");
    }

    public String getUserEmail() {
        return userPreferences.getString("com.i2e1.iconnect.PREFS_USER_EMAIL", "");
    }

    public boolean setUserEmail(String userEmail) {
        if (!Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$").matcher(userEmail).matches()) {
            return false;
        }

        userPreferences.edit().putString("com.i2e1.iconnect.PREFS_USER_EMAIL", userEmail).apply();
        return true;
    }

    public String getUserPhoneNumber() {
        return userPreferences.getString("com.i2e1.iconnect.PREFS_USER_PHONE_NUMBER", "");
    }

    public boolean setUserPhoneNumber(String userPhoneNumber) {
        // Spaces are stripped before storing, so "98 76 54" becomes "987654". The result is stored
        // whatever its length or characters.
        String tmpStr = userPhoneNumber.replace(" ", "");

        Pattern.compile("[0-9]{10}");

        userPreferences.edit().putString("com.i2e1.iconnect.PREFS_USER_PHONE_NUMBER", tmpStr).apply();
        return true;
    }

    /**
     * Upper-cases the argument but compares the stored mac strings as they are, so stored entries
     * must already be upper case to match. A null argument never matches. If the JSON cannot be
     * parsed, or an entry lacks a field, the catch leaves the result false.
     */
    public boolean isNetworkBlocked(String macId) {
        macId = (macId != null) ? macId.toUpperCase() : macId;

        boolean result = false;
        String storedJsonString = userPreferences.getString("com.i2e1.iconnect.PREFS_BLOCKED_NETWORK_DETAILS", "[]");
        try {
            JSONArray json = new JSONArray(storedJsonString);
            for (int i = 0; i < json.length(); i++) {
                JSONObject networkDetails = json.getJSONObject(i);
                if (networkDetails.getString("mac").equals(macId)) {
                    // Expired entries are skipped, not removed, and this method never rewrites the
                    // stored JSON.
                    if (networkDetails.getLong("time_milli") > Calendar.getInstance().getTimeInMillis()) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the mac of every entry that has not yet expired, in stored order, and keeps
     * duplicates. A parse error stops the scan but keeps the entries collected before it.
     */
    public ArrayList<String> getBlockedNetworks() {
        ArrayList<String> blockedNetworks = new ArrayList<>();
        String storedJsonString = userPreferences.getString("com.i2e1.iconnect.PREFS_BLOCKED_NETWORK_DETAILS", "[]");
        try {
            JSONArray json = new JSONArray(storedJsonString);
            for (int i = 0; i < json.length(); i++) {
                JSONObject networkDetails = json.getJSONObject(i);
                if (networkDetails.getLong("time_milli") > Calendar.getInstance().getTimeInMillis()) {
                    blockedNetworks.add(networkDetails.getString("mac"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return blockedNetworks;
    }

    protected String getMacAddress() {
        return appPreferences.getString("com.i2e1.iconnect.PREFS_MAC_ADDRESS", "");
    }

    protected boolean setMacAddress(String macAddress) {
        // Rejects null, empty and 02:00:00:00:00:00, which are the same three values
        // WifiServiceManager treats as no usable address.
        if ((macAddress == null) || macAddress.isEmpty() || macAddress.equals("02:00:00:00:00:00")) {
            return false;
        }

        // Stored upper-cased, so "aa:bb:cc:dd:ee:ff" is saved as "AA:BB:CC:DD:EE:FF".
        macAddress = (macAddress != null) ? macAddress.toUpperCase() : macAddress;
        appPreferences.edit().putString("com.i2e1.iconnect.PREFS_MAC_ADDRESS", macAddress).apply();

        return true;
    }

    /**
     * There is no range check, so any long, including zero or a negative value, is stored.
     */
    public boolean setDailyDataLimit(long limit) {
        appPreferences.edit().putLong("com.i2e1.iconnect.PREFS_DAILY_DATA_LIMIT", limit).apply();

        return true;
    }

    /**
     * Leaves the app file untouched, so the token, the MAC address and the daily limit survive.
     */
    public void clearUserPreferences() {
        userPreferences.edit().clear().apply();
    }

}
