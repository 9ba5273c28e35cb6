package com.i2e1.swapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.i2e1.api.model.SearchConfig;
import com.i2e1.api.response.AppSettings;
import com.i2e1.api.response.SavedLocation;

import java.util.UUID;

/**
 * The user's session and settings, kept in SharedPreferences.
 * The area details (AppSettings) are kept in memory only: after a restart they are the defaults
 * until WebRequestUtils.checkArea51 fetches them again.
 */
public class UserPrefs {

    private static UserPrefs instance;
    private SharedPreferences prefs;
    private AppSettings areaDetails;

    private UserPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("swapp_user_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized UserPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new UserPrefs(context);
        }
        return instance;
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private void putLatLng(String key, LatLng latLng) {
        prefs.edit().putString(key, latLng.latitude + "," + latLng.longitude).apply();
    }

    private LatLng getLatLng(String key) {
        String value = prefs.getString(key, null);
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

    /** Clears the user's data on logout; the app id (uuid) of this install is kept. */
    void clear() {
        String uuid = getUuid();
        prefs.edit().clear().putString("uuid", uuid).apply();
        areaDetails = null;
    }

    // ---- user ----

    public String getPhoneNumber() {
        return prefs.getString("phone_number", "");
    }

    public void setPhoneNumber(String phoneNumber) {
        putString("phone_number", phoneNumber);
    }

    /** The id of the user in the local history: the phone number. */
    public String getUserId() {
        return getPhoneNumber();
    }

    public String getCountryCode() {
        return prefs.getString("country_code", "");
    }

    public void setCountryCode(String countryCode) {
        putString("country_code", countryCode);
    }

    public boolean isPhoneVerified() {
        return prefs.getBoolean("phone_verified", false);
    }

    public void setPhoneVerified(boolean verified) {
        putBoolean("phone_verified", verified);
    }

    public String getUuid() {
        return prefs.getString("uuid", "");
    }

    public void setUuid(String uuid) {
        putString("uuid", uuid);
    }

    public String getUserName() {
        return prefs.getString("user_name", "");
    }

    public void setUserName(String userName) {
        putString("user_name", userName);
    }

    public void setDisplayName(String displayName) {
        putString("display_name", displayName);
    }

    public void setTitle(String title) {
        putString("title", title);
    }

    public String getEmail() {
        return prefs.getString("email", "");
    }

    public void setEmail(String email) {
        putString("email", email);
    }

    /** 1 = male, 2 = female, 0 = not set. */
    public int getGender() {
        return prefs.getInt("gender", 0);
    }

    public void setGender(int gender) {
        prefs.edit().putInt("gender", gender).apply();
    }

    public String getNasId() {
        return prefs.getString("nas_id", "");
    }

    public void setNasId(String nasId) {
        putString("nas_id", nasId);
    }

    public void setAuthToken(String authToken) {
        putString("auth_token", authToken);
    }

    public void setProfileUpdated(boolean updated) {
        putBoolean("profile_updated", updated);
    }

    public void setProfileLastUpdatedName(String name) {
        putString("profile_last_updated_name", name);
    }

    public boolean hasFullAccess() {
        return prefs.getBoolean("full_access", false);
    }

    public boolean isShopOwner() {
        return prefs.getBoolean("shop_owner", false);
    }

    /** Install referrer (utm parameters); empty when none was received. */
    public String getReferrer() {
        return prefs.getString("referrer", "");
    }

    public void saveFirstStart(String timestamp) {
        if (!prefs.contains("first_start")) {
            putString("first_start", timestamp);
        }
    }

    // ---- FCM ----

    public String getFcmId() {
        return prefs.getString("fcm_id", null);
    }

    public void setFcmId(String fcmId) {
        putString("fcm_id", fcmId);
    }

    public boolean isFcmIdUpdated() {
        return prefs.getBoolean("fcm_id_updated", false);
    }

    public void setFcmIdUpdated(boolean updated) {
        putBoolean("fcm_id_updated", updated);
    }

    // ---- server key (ContentKey) ----

    /** The check key encrypted with the key store key, as stored after the server sent its key. */
    public String getKeyAlias() {
        return prefs.getString("key_alias", "");
    }

    /** The plain check key; made once per install. */
    public String getCheckKey() {
        String checkKey = prefs.getString("check_key", null);
        if (checkKey == null) {
            checkKey = UUID.randomUUID().toString();
            putString("check_key", checkKey);
        }
        return checkKey;
    }

    /** Stores the encrypted check key that goes with the server key (read back by getKeyAlias). */
    public void setCheckKey(String encryptedCheckKey) {
        putString("key_alias", encryptedCheckKey);
    }

    public void setServerKey(String serverKey) {
        putString("server_key", serverKey);
    }

    /** The server key, encrypted with the key store key. */
    public String getStoredValue() {
        return prefs.getString("server_key", "");
    }

    // ---- flags ----

    public boolean hasHistory() {
        return prefs.getBoolean("has_history", false);
    }

    public void setHasHistory(boolean hasHistory) {
        putBoolean("has_history", hasHistory);
    }

    public boolean isUserHistoryAvailable() {
        return prefs.getBoolean("user_history_available", false);
    }

    public void setUserHistoryAvailable(boolean available) {
        putBoolean("user_history_available", available);
    }

    public boolean isSharedMarkersAvailable() {
        return prefs.getBoolean("shared_markers_available", false);
    }

    public void setSharedMarkersAvailable(boolean available) {
        putBoolean("shared_markers_available", available);
    }

    public boolean isBookmarkDownloaded() {
        return prefs.getBoolean("bookmark_downloaded", false);
    }

    public void setBookmarkDownloaded(boolean downloaded) {
        putBoolean("bookmark_downloaded", downloaded);
    }

    public boolean isClickedGetStarted() {
        return prefs.getBoolean("clicked_get_started", false);
    }

    public void setClickedGetStarted(boolean clicked) {
        putBoolean("clicked_get_started", clicked);
    }

    /** True when the user chose not to be asked again about minor updates. */
    public boolean shouldShowUpdate() {
        return prefs.getBoolean("should_show_update", false);
    }

    public void setShouldShowUpdate(boolean value) {
        putBoolean("should_show_update", value);
    }

    public boolean isShowWaniHotspots() {
        return prefs.getBoolean("show_wani_hotspots", false);
    }

    public void setShowWaniHotspots(boolean show) {
        putBoolean("show_wani_hotspots", show);
    }

    public boolean isWaniEnabled() {
        return prefs.getBoolean("wani_enabled", false);
    }

    public int getNoContactDialogShownCount() {
        return prefs.getInt("no_contact_dialog_count", 0);
    }

    public void incrementNoContactDialogShownCount() {
        prefs.edit().putInt("no_contact_dialog_count", getNoContactDialogShownCount() + 1).apply();
    }

    public int getInviteContactDialogShownCount() {
        return prefs.getInt("invite_contact_dialog_count", 0);
    }

    public void incrementInviteContactDialogShownCount() {
        prefs.edit().putInt("invite_contact_dialog_count", getInviteContactDialogShownCount() + 1).apply();
    }

    // ---- provider (hotspot) session limits; -1 = no limit ----

    public boolean isProviderSessionAvailable() {
        return prefs.getBoolean("provider_session_available", false);
    }

    public long getProviderSessionTimeLimit() {
        return prefs.getLong("provider_time_limit", -1);
    }

    public long getProviderSessionOverAllDataLimit() {
        return prefs.getLong("provider_overall_data_limit", -1);
    }

    public long getProviderSessionPerUserDataLimit() {
        return prefs.getLong("provider_per_user_data_limit", -1);
    }

    public int getProviderSessionMaxConnectionLimit() {
        return prefs.getInt("provider_max_connections", 5);
    }

    // ---- locations ----

    public boolean isUseTestLocation() {
        return prefs.getBoolean("use_test_location", false);
    }

    public void setUseTestLocation(boolean use) {
        putBoolean("use_test_location", use);
    }

    public LatLng getTestLocation() {
        return getLatLng("test_location");
    }

    /** Sets the test location (AppSettingsActivity). */
    public void setLocation(LatLng location) {
        putLatLng("test_location", location);
    }

    public LatLng getUserLocation() {
        return getLatLng("user_location");
    }

    public void setUserLocation(LatLng location) {
        putLatLng("user_location", location);
    }

    // ---- area details ----

    /** Never null; before the first fetch it is an empty AppSettings at (0, 0). */
    public synchronized AppSettings getAreaDetails() {
        if (areaDetails == null) {
            areaDetails = new AppSettings();
        }
        if (areaDetails.location == null) {
            areaDetails.location = new LatLng(0, 0);
        }
        return areaDetails;
    }

    public synchronized void setAreaDetails(AppSettings settings) {
        areaDetails = settings;
    }

    public AppSettings getAppSettings() {
        return getAreaDetails();
    }

    public SearchConfig getUserData() {
        return getSearchConfig();
    }

    public SearchConfig getSearchConfig() {
        SearchConfig config = new SearchConfig();
        config.isArea51 = getAreaDetails().isListingLocation;
        return config;
    }

    public Area51Config getArea51Config() {
        Area51Config config = new Area51Config();
        config.enabled = getAreaDetails().isListingLocation;
        return config;
    }

    public static class Area51Config {
        public boolean enabled;
    }

    /** Where and when the offline (backup) markers were last fetched; never null. */
    public SavedLocation getSavedLocation() {
        SavedLocation savedLocation = new SavedLocation();
        LatLng location = getLatLng("saved_location");
        savedLocation.location = location != null ? location : new LatLng(0, 0);
        savedLocation.savedAt = prefs.getLong("saved_location_time", 0);
        return savedLocation;
    }

    public void setSavedLocation(SavedLocation savedLocation) {
        putLatLng("saved_location", savedLocation.location);
        putLong("saved_location_time", savedLocation.savedAt);
    }

    public long getGroupMarkerDataTimeStamp() {
        return prefs.getLong("group_marker_time", 0);
    }

    public void setGroupMarkerDataTimeStamp(long timestamp) {
        putLong("group_marker_time", timestamp);
    }

    public String getCategorySyncAreaName() {
        return prefs.getString("category_sync_area", "");
    }

    public void setCategorySyncAreaName(String areaName) {
        putString("category_sync_area", areaName);
    }

    public long getCategorySyncTime() {
        return prefs.getLong("category_sync_time", 0);
    }

    public void setCategorySyncTime(long time) {
        putLong("category_sync_time", time);
    }
}
