/*
 * Models one map listing built from a server JSON object: its Wi-Fi identity, coordinates,
 * address, category, type code and an "extra" JSON string that setExtra parses into a ContactInfo.
 * Markers travel between screens as Parcelables and appear on the map as cluster items. Each user
 * action method (call, SMS, share, connect, directions, links, info screen) first launches the
 * matching intent or request. When a LocationRecord is supplied, it then sends an analytics event
 * and saves the record and this marker to the local database. getOpenStatus and isAccessible
 * derive display state from the parsed contact data, the session and the local store.
 */
package com.i2e1.swapp.model;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.i2e1.calredor.exceptions.I2E1SdkNotInitializedException;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.calredor.support.PermissionUtils;
import com.calredor.wifi.WifiClient;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.MarkerInfoActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.types.ShopCategory;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.JsonUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are mutable; coordinates, location and the extra-derived contactInfo must be kept
 * consistent by callers, because only setExtra rebuilds contactInfo and only setLocation changes
 * the clustered position.
 */
public class ListingMarker implements Parcelable, ClusterItem {

    private String listingId;
    private String wifiSsid;
    private double latitude;
    private double longitude;
    private String note;
    private String name;
    private String city;
    private String state ;
    private String country ;
    private String category ;
    private String subCategory;
    private LatLng location;
    /**
     * Only the Parcel constructor ever assigns this; the JSON paths leave it false.
     */
    private boolean verified;
    private boolean active;
    /**
     * Rebuilt from extra on every setExtra call and never written to a Parcel, so it is always
     * derived, never stored on its own.
     */
    private ContactInfo contactInfo;
    private String address;
    private int type;
    private String password;
    private String extra;
    /**
     * Static, so it is shared by every marker for the whole process: once any sendSms call has
     * used its one extra permission request, later calls go to app settings instead.
     */
    private static boolean smsPermissionAsked;

    public ListingMarker() {
    }

    /**
     * Reads each field through JsonUtils helpers that can throw JSONException; on failure the
     * catch replaces the fields it names with empty defaults.
     */
    public ListingMarker(JSONObject jsonObject) {
        try {
            // The listing id is taken from the "wifi_lan_address" key, not from an id key.
            this.listingId = JsonUtils.optString(jsonObject, "wifi_lan_address");
            this.wifiSsid = JsonUtils.optString(jsonObject, "wifi_ssid");
            this.latitude = JsonUtils.optDouble(jsonObject, "latitude");
            this.longitude = JsonUtils.optDouble(jsonObject, "longitude");
            this.name = JsonUtils.optString(jsonObject, "name");
            this.address = JsonUtils.optString(jsonObject, "address");
            this.city = JsonUtils.optString(jsonObject, "city");
            this.state = JsonUtils.optString(jsonObject, "state");
            this.category = JsonUtils.optString(jsonObject, "category");
            this.subCategory = JsonUtils.optString(jsonObject, "subCategory");
            this.active = JsonUtils.optBoolean(jsonObject, "isActive");
            this.type = JsonUtils.optInt(jsonObject, "type");
            this.password = JsonUtils.optString(jsonObject, "password");
            // Goes through setExtra rather than the field so that contactInfo is parsed from the
            // same string.
            setExtra(JsonUtils.optString(jsonObject, "extra"));
            // Built last, from the already-read coordinates, so getPosition matches getLatitude
            // and getLongitude.
            this.location = new LatLng(latitude, longitude);

        } catch (JSONException e) {
            e.printStackTrace();
            listingId = "";
            wifiSsid = "";
            latitude = 0.0;
            longitude = 0.0;
            name = "";
            city = "";
            address = "";
            category = "";
            subCategory = "";
            active = true;
            setExtra("{}");
        }
    }

    /**
     * Partial update: only keys present in the object are applied, and listingId is never changed.
     * Keys are applied in order, so if a getX call throws midway, earlier keys stay applied and
     * later ones are skipped.
     */
    public void updateFromJson(JSONObject jsonObject) {
        try {
            if (jsonObject.has("wifi_ssid")) {
                this.setWifiSsid(jsonObject.getString("wifi_ssid"));
            }
            // Both coordinates are needed before anything changes, so a lone latitude is ignored;
            // location is rebuilt here because the plain setters don't touch it.
            if (jsonObject.has("latitude") && jsonObject.has("longitude")) {
                double lat = jsonObject.getDouble("latitude");
                double lng = jsonObject.getDouble("longitude");
                this.setLatitude(lat);
                this.setLongitude(lng);
                this.setLocation(new LatLng(lat, lng));
            }
            if (jsonObject.has("name")) {
                this.setName(jsonObject.getString("name"));
            }
            if (jsonObject.has("address")) {
                this.setAddress(jsonObject.getString("address"));
            }
            if (jsonObject.has("city")) {
                this.setCity(jsonObject.getString("city"));
            }
            if (jsonObject.has("state")) {
                this.setState(jsonObject.getString("state"));
            }
            if (jsonObject.has("country")) {
                this.setCountry(jsonObject.getString("country"));
            }
            if (jsonObject.has("category")) {
                this.setCategory(jsonObject.getString("category"));
            }
            if (jsonObject.has("subCategory")) {
                this.setSubCategory(jsonObject.getString("subCategory"));
            }
            if (jsonObject.has("isActive")) {
                this.setActive(jsonObject.getBoolean("isActive"));
            }
            if (jsonObject.has("type")) {
                this.setType(jsonObject.getInt("type"));
            }
            if (jsonObject.has("password")) {
                this.setPassword(jsonObject.getString("password"));
            }
            // Routed through setExtra, so contact links and operating hours are re-parsed whenever
            // extra arrives.
            if (jsonObject.has("extra")) {
                this.setExtra(jsonObject.getString("extra"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-static inner class whose fields are written directly by setExtra; string fields default
     * to "" so getters never return null when extra lacks a key, while operatingHours stays null
     * unless a schedule was parsed.
     */
    public class ContactInfo {
        private String contactNumber = "";
        private String websiteLink = "";
        private String facebookLink = "";
        private String whatsappNumber = "";
        private String instagramLink = "";
        private String twitterLink = "";
        private String paytmNumber = "";
        private String thumb="";
        /**
         * Read directly by shareOnWhatsApp; there is no getter for it.
         */
        private String shareUrl = "";
        /**
         * Index 0 is Monday through index 6 Sunday, as getOpenStatus expects; each entry carries
         * day, isOpen, openingHour and closingHour.
         */
        private JSONArray operatingHours = null;

        public String getContactNumber() {
            return contactNumber;
        }

        public String getWebsiteLink() {
            return websiteLink;
        }

        public String getFacebookLink() {
            return facebookLink;
        }

        public String getWhatsappNumber() {
            return whatsappNumber;
        }

        public String getInstagramLink() {
            return instagramLink;
        }

        public String getTwitterLink() {
            return twitterLink;
        }

        public String getPaytmNumber() {
            return paytmNumber;
        }

        public String getThumb() {
            return thumb;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side without the other corrupts every field that follows.
     */
    protected ListingMarker(Parcel in) {
        listingId = in.readString();
        wifiSsid = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        note = in.readString();
        name = in.readString();
        city = in.readString();
        state = in.readString();
        country = in.readString();
        address = in.readString();
        category = in.readString();
        subCategory = in.readString();
        location = in.readParcelable(LatLng.class.getClassLoader());
        verified = in.readByte() != 0;
        active = in.readByte() != 0;
        type = in.readInt();
        password = in.readString();
        // contactInfo is not parceled; passing extra through setExtra rebuilds it on the receiving
        // side.
        setExtra(in.readString());
    }

    public int getType() {
        return type;
    }

    /** The ShopCategory code (same as getType). */
    public int getShopCategory() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Always replaces contactInfo with a new empty instance first, so a null, empty or malformed
     * extra clears any links from a previous value.
     */
    public void setExtra(String extra) {
        this.extra = extra;
        contactInfo = new ContactInfo();
        if (!TextUtils.isEmpty(this.extra)) {
            try {
                // A JSONException anywhere below leaves the fields copied before it and skips the
                // rest, as the catch comment says.
                JSONObject extraJson = new JSONObject(this.extra);
                // Each key is copied only when JsonUtils.hasValue accepts it; otherwise the ""
                // default stays.
                if (JsonUtils.hasValue(extraJson, "contactNumber"))
                    contactInfo.contactNumber = extraJson.getString("contactNumber");
                if (JsonUtils.hasValue(extraJson, "websiteLink"))
                    contactInfo.websiteLink = extraJson.getString("websiteLink");
                if (JsonUtils.hasValue(extraJson, "facebookLink"))
                    contactInfo.facebookLink = extraJson.getString("facebookLink");
                if (JsonUtils.hasValue(extraJson, "whatsappNumber"))
                    contactInfo.whatsappNumber = extraJson.getString("whatsappNumber");
                if (JsonUtils.hasValue(extraJson, "instagramLink"))
                    contactInfo.instagramLink = extraJson.getString("instagramLink");
                if (JsonUtils.hasValue(extraJson, "twitterLink"))
                    contactInfo.twitterLink = extraJson.getString("twitterLink");
                if (JsonUtils.hasValue(extraJson, "paytmNumber"))
                    contactInfo.paytmNumber = extraJson.getString("paytmNumber");
                // The JSON key is "share_url" with an underscore, unlike the camel-case keys
                // above.
                if (JsonUtils.hasValue(extraJson, "share_url"))
                    contactInfo.shareUrl = extraJson.getString("share_url");
                if (JsonUtils.hasValue(extraJson, "thumb"))
                    contactInfo.thumb = extraJson.getString("thumb");
                // optString turns an embedded JSON array into its text, so the schedule is
                // accepted either as a real array or as a string holding one; both are parsed into
                // a JSONArray here.
                if (!TextUtils.isEmpty(extraJson.optString("operating_hours"))) {
                    contactInfo.operatingHours = new JSONArray(extraJson.getString("operating_hours"));
                }
            } catch (JSONException e) {
                // malformed extra keeps the values read so far
            }
        }
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Only set by the JSON constructor's try path, updateFromJson with both coordinates,
     * setLocation and the Parcel constructor; the no-arg constructor leaves it null.
     */
    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    /**
     * Required by the Parcelable contract; the intent extras in openMarkerInfo are rebuilt through
     * this on the receiving side.
     */
    public static final Creator<ListingMarker> CREATOR = new Creator<ListingMarker>() {
        @Override
        public ListingMarker createFromParcel(Parcel in) {
            return new ListingMarker(in);
        }

        @Override
        public ListingMarker[] newArray(int size) {
            return new ListingMarker[size];
        }
    };

    public String getListingId() {
        return listingId;
    }

    public void setListingId(String listingId) {
        this.listingId = listingId;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Does not update location, so the cluster position keeps the old point unless setLocation is
     * also called.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name, or the SSID when there is no name. */
    public String getDisplayName() {
        return !TextUtils.isEmpty(name) ? name : wifiSsid;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }



    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The clustering library places the item at this point, so it mirrors location rather than
     * latitude and longitude.
     */
    @Override
    public LatLng getPosition() {
        return location;
    }

    /**
     * Titles use the SSID even when a name exists; the name is served as the snippet.
     */
    @Override
    public String getTitle() {
        return wifiSsid;
    }

    @Override
    public String getSnippet() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order here is the contract with the Parcel constructor above; keep both lists in step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(listingId);
        dest.writeString(wifiSsid);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(note);
        dest.writeString(name);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(country);
        dest.writeString(address);
        dest.writeString(category);
        dest.writeString(subCategory);
        // LatLng is written as a nested Parcelable and read back with its own class loader.
        dest.writeParcelable(location, flags);
        dest.writeByte((byte) (verified ? 1 : 0)); //if myBoolean == true, byte == 1
        dest.writeByte((byte) (active ? 1 : 0)); //if myBoolean == true, byte == 1
        dest.writeInt(type);
        dest.writeString(password);
        dest.writeString(extra);
    }

    /**
     * Builds a new map on each call, so callers may add to it freely.
     */
    public HashMap<String, String> getAnalyticsParams() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("listing_id", listingId);
        // Same fallback as getDisplayName: for example name "" and SSID "Cafe_5G" give marker_name
        // "Cafe_5G".
        hashMap.put("marker_name",  ! TextUtils.isEmpty(name) ? name : wifiSsid);
        // Null or empty category is written as "", so the key is always present for analytics.
        if (!TextUtils.isEmpty(category))
            hashMap.put("category", category);
        else
            hashMap.put("category", "");


        if (!TextUtils.isEmpty(subCategory))
            hashMap.put("subCategory", subCategory);
        else
            hashMap.put("subCategory", "");

        return hashMap;

    }

    /**
     * Mirrors getAnalyticsParams with the same keys and fallbacks, but as JSON; the action methods
     * add extra keys to it before saving it on the LocationRecord.
     */
    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try {

            // With the Android org.json implementation a null listingId removes the key rather
            // than storing null.
            jsonObject.put("listing_id", listingId);
            jsonObject.put("marker_name", ! TextUtils.isEmpty(name) ? name : wifiSsid);
            if (!TextUtils.isEmpty(category))
                jsonObject.put("category", category);
            else
                jsonObject.put("category", "");


            if (!TextUtils.isEmpty(subCategory))
                jsonObject.put("subCategory", subCategory);
            else
                jsonObject.put("subCategory", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    /**
     * Calls the listing's contact number directly when CALL_PHONE is granted, otherwise asks for
     * the permission or falls back to the dialer; the permission outcome is recorded in analytics.
     * Without the permission the context must be an Activity, because it is cast for the
     * permission calls.
     */
    public void callNumber(Context context, HashMap<String, String> hashMap, LocationRecord locationRecord) {
        String status = "";
        Intent intent = null;
        String permissionStatus = "";
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // Check if needs to ask for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                    Manifest.permission.CALL_PHONE)) {
                // Request code 100; this call only asks for the permission, so no call or dialer
                // is started on this path.
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.CALL_PHONE},
                        100);
                permissionStatus = "Requested permission";
            } else {
                // unable to request the permission
                intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only fills in the dialer and needs no permission; the number is
                // trimmed because extra values may carry spaces.
                status = "tel:" + getContactInfo().getContactNumber().trim();
                intent.setData(Uri.parse(status));
                context.startActivity(intent);
                permissionStatus = "Can't request permission";
            }
        } else {
            status = "tel:" + getContactInfo().getContactNumber().trim();

            // ACTION_CALL dials straight away and is reached only once CALL_PHONE is granted.
            intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(status));
            context.startActivity(intent);
            permissionStatus = "Granted";
        }

        // Logging and persistence happen only when a LocationRecord is given; without one, the
        // action runs with no trace.
        if(locationRecord != null) {
            if (hashMap == null)
                hashMap = new HashMap<>();

            // The caller's map is modified in place, and the marker's own params are merged last,
            // so they override any caller keys with the same names.
            hashMap.put("PermissionStatus", permissionStatus);
            hashMap.put("Origin", locationRecord.getTitle());
            hashMap.putAll(getAnalyticsParams());
            // The record's address is used as the event name, with "Click Action" as the category.
            AnalyticsTracker.getInstance(AppController.getInstance())
                    .trackEvent(locationRecord.getAddress(), "Click Action", hashMap);

            JSONObject jsonObject = toJson();
            try {
                jsonObject.put("permission_status", permissionStatus);
            } catch (JSONException e) {
            }
            // The JSON payload, including the permission outcome, is stored in the record's
            // country field before the record is saved.
            locationRecord.setCountry(jsonObject.toString());

            // Each action saves a user event row and also adds this marker to the recent-marker
            // list.
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addUserEvent(locationRecord);
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addRecentMarker(this);
        }
    }

    /**
     * Same pattern as callNumber, but with SEND_SMS, request code 101, and a three-way choice when
     * the permission is missing. The context must be an Activity on the unpermitted paths.
     */
    public void sendSms(Context context, HashMap<String, String> hashMap, LocationRecord locationRecord) {
        // Do a permission check and open the SMS app
        String status = "";
        String permissionStatus = "";
        // shouldShowRequestPermissionRationale is false both before the first request and after
        // the user chose not to be asked again. The static flag separates these: the first such
        // case gets one request, and any later one goes to settings.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            // Check if needs to ask for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                    Manifest.permission.SEND_SMS)) {
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.SEND_SMS},
                        101);
                permissionStatus = "Requested permission";
            } else if (!smsPermissionAsked) {
                smsPermissionAsked = true;
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.SEND_SMS},
                        101);
                permissionStatus = "Requested permission";
            } else {
                // Shows the toast through the application context, then opens this app's settings
                // page so the user can grant the permission by hand.
                AppUtils.showToast(AppController.getInstance(), AppController.getInstance().getString(R.string.message_grant_sms_permission));
                PermissionUtils.openAppSettings(context);
                permissionStatus = "Can't request permission";
            }
        } else {
            // Reads the field directly; it is "" rather than null when no number was parsed.
            openSmsApp(context, contactInfo.contactNumber);
            permissionStatus = "Granted";
        }

        if(locationRecord != null) {
            if (hashMap == null)
                hashMap = new HashMap<>();

            hashMap.put("PermissionStatus", permissionStatus);
            hashMap.put("Origin", locationRecord.getTitle());
            hashMap.putAll(getAnalyticsParams());
            AnalyticsTracker.getInstance(AppController.getInstance())
                    .trackEvent(locationRecord.getAddress(), "Click Action", hashMap);

            JSONObject jsonObject = toJson();
            try {
                jsonObject.put("permission_status", permissionStatus);
            } catch (JSONException e) {
            }
            locationRecord.setCountry(jsonObject.toString());

            LocalDatabaseUtils.getInstance(AppController.getInstance()).addUserEvent(locationRecord);
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addRecentMarker(this);
        }
    }

    /**
     * Builds an SMS intent and starts it only if some activity can handle it; the check avoids the
     * crash Android throws when no activity matches an intent.
     */
    private void openSmsApp(Context context, String phoneNumber) {
        Intent intent;
        // From KitKat on, the sms: URI is pinned to the default SMS app when one is set; with no
        // default, the user chooses from every app that handles it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//At least KitKat
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("sms:" + phoneNumber));
            if (defaultSmsPackageName != null)//Can be null in case that there is no default, then the user would be able to choose
            // any app that support this intent.
            {
                intent.setPackage(defaultSmsPackageName);
            }
        } else
        {
            // Older releases use the MIME type with address and sms_body extras; the body is
            // prefilled with the literal text "message".
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", phoneNumber);
            intent.putExtra("sms_body", "message");
        }


        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
            //There are no apps that can handle sms intent, so notify user
            AppUtils.showToast(context, "Unable to send SMS");
        } else {
            context.startActivity(intent);
        }
    }


    /**
     * Sends a text share to one fixed messaging package, falling back to a not-installed toast.
     * Analytics run whether or not the share opened.
     */
    public void shareOnWhatsApp(Context context, HashMap<String, String> hashMap, LocationRecord locationRecord) {
        // Show share dialog for sharing on whatsapp application
        try {
            String name = "";
            String subject = "";

            if (!TextUtils.isEmpty(getName())) {
                name = getName();
                subject = name;
            } else {
                name = getWifiSsid();
                subject = name;
            }
            // Uses the listing's share_url when present, otherwise a fixed link; name falls back
            // to the SSID as in getDisplayName.
            String message = "Hey! I found " + name + " on Spotly. Check it out at " + (TextUtils.isEmpty(contactInfo.shareUrl) ? "https://spotly-links.example/link" : contactInfo.shareUrl);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Restricting the package means resolveActivity below returns null when that app is
            // absent, which is how "not installed" is detected.
            shareIntent.setPackage("com.whatsapp");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TITLE, subject);
            shareIntent.setType("text/plain");

            ComponentName componentName = shareIntent.resolveActivity(AppController.getInstance().getPackageManager());
            if (componentName != null &&
                    !TextUtils.isEmpty(componentName.getPackageName())) {

                context.startActivity(shareIntent);
            } else {
                AppUtils.showToast(context, context.getString(R.string.label_whatsapp_not_installed));
            }
        } catch (Exception ex) {
            // Any failure while building or starting the share shows the same not-installed toast
            // instead of propagating.
            AppUtils.showToast(context, context.getString(R.string.label_whatsapp_not_installed));
        }

        if (locationRecord != null) {
            if (hashMap == null)
                hashMap = new HashMap<>();

            hashMap.put("Origin", locationRecord.getTitle());
            hashMap.putAll(getAnalyticsParams());
            AnalyticsTracker.getInstance(AppController.getInstance())
                    .trackEvent(locationRecord.getAddress(), "Click Action", hashMap);

            locationRecord.setCountry(toJson().toString());
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addUserEvent(locationRecord);
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addRecentMarker(this);
        }
    }

    /**
     * Looks the given BSSID up in the Wi-Fi client's scan results and asks for a connection only
     * when it is found there. The event is logged in every case, with the MAC and SSID added to
     * both the analytics map and the saved JSON.
     */
    public void connectToWifi(Context context, String wifiMacId, HashMap<String, String> hashMap, LocationRecord locationRecord) {
        ScanResult connectToScanResult = WifiClient.getInstance(AppController.getInstance())
                .getScanResultByBssid(wifiMacId);
        if (connectToScanResult != null) {
            try {
                WifiClient.getInstance(AppController.getInstance()).requestConnection(connectToScanResult, null, false);
            } catch (I2E1SdkNotInitializedException e) {
                e.printStackTrace();
            }
        }

        if (locationRecord != null) {
            if (hashMap == null)
                hashMap = new HashMap<>();

            hashMap.put("Origin", locationRecord.getTitle());
            hashMap.put("Mac_Id", wifiMacId);
            hashMap.put("SSID", getWifiSsid());
            hashMap.putAll(getAnalyticsParams());
            AnalyticsTracker.getInstance(AppController.getInstance())
                    .trackEvent(locationRecord.getAddress(), "Click Action", hashMap);

            JSONObject jsonObject = toJson();
            try {
                jsonObject.put("Mac_Id", wifiMacId);
                jsonObject.put("SSID", getWifiSsid());
            } catch (JSONException e) {
            }
            locationRecord.setCountry(jsonObject.toString());

            LocalDatabaseUtils.getInstance(AppController.getInstance()).addUserEvent(locationRecord);
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addRecentMarker(this);
        }

    }

    /**
     * Opens directions from the current location to this marker only when
     * AppController.resolveLocation returns a point; whether it did is logged as "Yes" or "No".
     */
    public void showLocation(Context context, HashMap<String, String> hashMap, LocationRecord locationRecord) {
        String currentLocationKnownStatus = "No";
        LatLng location = AppController.resolveLocation((LatLng) null);
        if (location != null) {
            AppUtils.openMapsDirections(context, location.latitude, location.longitude, getLatitude(), getLongitude());
            currentLocationKnownStatus = "Yes";
        }

        if (locationRecord != null) {
            if (hashMap == null)
                hashMap = new HashMap<>();

            // Marker_Location is "lat_lng", for example 28.5_77.2 for latitude 28.5 and longitude
            // 77.2.
            hashMap.put("Marker_Location", getLatitude() + "_" + getLongitude());
            hashMap.put("current_location_known_status", currentLocationKnownStatus);
            hashMap.put("Origin", locationRecord.getTitle());
            hashMap.putAll(getAnalyticsParams());
            AnalyticsTracker.getInstance(AppController.getInstance())
                    .trackEvent(locationRecord.getAddress(), "Click Action", hashMap);

            JSONObject jsonObject = toJson();
            try {
                jsonObject.put("Marker_Location", getLatitude() + "_" + getLongitude());
                jsonObject.put("current_location_known_status", currentLocationKnownStatus);
            } catch (JSONException e) {
            }
            locationRecord.setCountry(jsonObject.toString());

            LocalDatabaseUtils.getInstance(AppController.getInstance()).addUserEvent(locationRecord);
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addRecentMarker(this);
        }
    }

    /**
     * Performs no save itself; it only records the caller-supplied saveStatus in analytics and the
     * saved event.
     */
    public void saveContact(Context context, String saveStatus, HashMap<String, String> hashMap, LocationRecord locationRecord) {
        if (locationRecord != null) {
            if (hashMap == null)
                hashMap = new HashMap<>();

            hashMap.put("save_status", saveStatus);
            hashMap.put("Origin", locationRecord.getTitle());
            hashMap.putAll(getAnalyticsParams());
            AnalyticsTracker.getInstance(AppController.getInstance())
                    .trackEvent(locationRecord.getAddress(), "Click Action", hashMap);

            JSONObject jsonObject = toJson();
            try {
                jsonObject.put("save_status", saveStatus);
            } catch (JSONException e) {
            }
            locationRecord.setCountry(jsonObject.toString());

            LocalDatabaseUtils.getInstance(AppController.getInstance()).addUserEvent(locationRecord);
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addRecentMarker(this);
        }
    }

    /**
     * Logging only: no share intent is started here.
     */
    public void shareMarker(Context context, HashMap<String, String> hashMap, LocationRecord locationRecord) {
        if (locationRecord != null) {
            if (hashMap == null)
                hashMap = new HashMap<>();

            hashMap.put("Origin", locationRecord.getTitle());
            hashMap.putAll(getAnalyticsParams());
            AnalyticsTracker.getInstance(AppController.getInstance())
                    .trackEvent(locationRecord.getAddress(), "Click Action", hashMap);

            locationRecord.setCountry(toJson().toString());
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addUserEvent(locationRecord);
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addRecentMarker(this);
        }
    }

    /**
     * Opens a chat through AppUtils with the parsed number, which is "" when extra had none, then
     * logs.
     */
    public void openWhatsApp(Context context, HashMap<String, String> hashMap, LocationRecord locationRecord) {
        AppUtils.openWhatsApp(context, getContactInfo().getWhatsappNumber());

        if (locationRecord != null) {
            if (hashMap == null)
                hashMap = new HashMap<>();

            hashMap.put("Origin", locationRecord.getTitle());
            hashMap.putAll(getAnalyticsParams());
            AnalyticsTracker.getInstance(AppController.getInstance())
                    .trackEvent(locationRecord.getAddress(), "Click Action", hashMap);

            locationRecord.setCountry(toJson().toString());
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addUserEvent(locationRecord);
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addRecentMarker(this);
        }
    }

    /**
     * Hands the parsed website link, possibly "", to AppUtils and logs the click.
     */
    public void openWebsite(Context context, HashMap<String, String> hashMap, LocationRecord locationRecord) {
        AppUtils.openWebsite(context, getContactInfo().getWebsiteLink());

        if (locationRecord != null) {
            if (hashMap == null)
                hashMap = new HashMap<>();

            hashMap.put("Origin", locationRecord.getTitle());
            hashMap.putAll(getAnalyticsParams());
            AnalyticsTracker.getInstance(AppController.getInstance())
                    .trackEvent(locationRecord.getAddress(), "Click Action", hashMap);

            locationRecord.setCountry(toJson().toString());
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addUserEvent(locationRecord);
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addRecentMarker(this);
        }
    }

    /**
     * Same shape as openWebsite, with the Facebook link.
     */
    public void openFacebook(Context context, HashMap<String, String> hashMap, LocationRecord locationRecord) {
        AppUtils.openFacebook(context, getContactInfo().getFacebookLink());

        if (locationRecord != null) {
            if (hashMap == null)
                hashMap = new HashMap<>();

            hashMap.put("Origin", locationRecord.getTitle());
            hashMap.putAll(getAnalyticsParams());
            AnalyticsTracker.getInstance(AppController.getInstance())
                    .trackEvent(locationRecord.getAddress(), "Click Action", hashMap);

            locationRecord.setCountry(toJson().toString());
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addUserEvent(locationRecord);
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addRecentMarker(this);
        }
    }

    /**
     * Same shape as openWebsite, with the Instagram link.
     */
    public void openInstagram(Context context, HashMap<String, String> hashMap, LocationRecord locationRecord) {
        AppUtils.openInstagram(context, getContactInfo().getInstagramLink());

        if (locationRecord != null) {
            if (hashMap == null)
                hashMap = new HashMap<>();

            hashMap.put("Origin", locationRecord.getTitle());
            hashMap.putAll(getAnalyticsParams());
            AnalyticsTracker.getInstance(AppController.getInstance())
                    .trackEvent(locationRecord.getAddress(), "Click Action", hashMap);

            locationRecord.setCountry(toJson().toString());
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addUserEvent(locationRecord);
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addRecentMarker(this);
        }
    }

    /**
     * Same shape as openWebsite, with the Twitter link.
     */
    public void openTwitter(Context context, HashMap<String, String> hashMap, LocationRecord locationRecord) {
        AppUtils.openTwitter(context, getContactInfo().getTwitterLink());

        if (locationRecord != null) {
            if (hashMap == null)
                hashMap = new HashMap<>();

            hashMap.put("Origin", locationRecord.getTitle());
            hashMap.putAll(getAnalyticsParams());
            AnalyticsTracker.getInstance(AppController.getInstance())
                    .trackEvent(locationRecord.getAddress(), "Click Action", hashMap);

            locationRecord.setCountry(toJson().toString());
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addUserEvent(locationRecord);
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addRecentMarker(this);
        }
    }

    /**
     * Launches a fixed payments app if installed; the parsed paytmNumber is not used here.
     */
    public void openPaytm(Context context, HashMap<String, String> hashMap, LocationRecord locationRecord) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, which drives the toast branch.
        Intent paytmIntent = context.getPackageManager().getLaunchIntentForPackage("net.one97.paytm");
        if (paytmIntent != null) {
            context.startActivity(paytmIntent);
        } else {
            AppUtils.showToast(context, "Paytm is not installed");
        }

        if (locationRecord != null) {
            if (hashMap == null)
                hashMap = new HashMap<>();

            hashMap.put("Origin", locationRecord.getTitle());
            hashMap.putAll(getAnalyticsParams());
            AnalyticsTracker.getInstance(AppController.getInstance())
                    .trackEvent(locationRecord.getAddress(), "Click Action", hashMap);

            locationRecord.setCountry(toJson().toString());
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addUserEvent(locationRecord);
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addRecentMarker(this);
        }
    }

    /**
     * Opens the detail screen with this marker as an extra and optional transition options, then
     * logs the click. Only the recent-marker entry is saved here; no user event row is added.
     */
    public void openMarkerInfo(Context context, ActivityOptionsCompat options, HashMap<String, String> hashMap, LocationRecord locationRecord) {
        Intent intent = new Intent(context, MarkerInfoActivity.class);
        // The extra is parceled, so the detail screen works on a copy made through the Parcel
        // constructor; changes there do not reach this instance.
        intent.putExtra("EXTRA_SELECTED_MARKER", (Parcelable) this);

        // Open activity
        if (options != null) {
            context.startActivity(intent, options.toBundle());
        } else {
            context.startActivity(intent);
        }

        if (locationRecord != null) {
            if (hashMap == null)
                hashMap = new HashMap<>();

            hashMap.put("Origin", locationRecord.getTitle());
            // The record's city value is sent under the "action" analytics key.
            hashMap.put("action", locationRecord.getCity());
            hashMap.putAll(getAnalyticsParams());
            AnalyticsTracker.getInstance(AppController.getInstance())
                    .trackEvent(locationRecord.getAddress(), "Click Action", hashMap);

            locationRecord.setCountry(toJson().toString());
            LocalDatabaseUtils.getInstance(AppController.getInstance()).addRecentMarker(this);
        }
    }

    /**
     * True only for the two shop type codes, and then only if the user owns the listing, has full
     * session access, or has it saved locally. The checks short-circuit, so the database lookup in
     * isSaved runs only when the first two fail.
     */
    public boolean isAccessible() {
        boolean permission = getType() == ShopCategory.LOCAL_SHOP.getCode() ||
                getType() == ShopCategory.I2E1.getCode();

        return permission && (isOwnedByCurrentUser()
                || AppController.getSession().hasFullAccess()
                || isSaved());
    }

    /** The markers that the edit icon is shown for: the same test as isAccessible. */
    public boolean isEditable() {
        return isAccessible();
    }

    /**
     * Ownership is a plain string match between the session phone number and the listing's contact
     * number; the emptiness guard stops an empty contact number from ever counting as a match.
     */
    public boolean isOwnedByCurrentUser() {
        return !TextUtils.isEmpty(contactInfo.getContactNumber()) &&
                AppController.getSession().getPhoneNumber().equals(contactInfo.getContactNumber());
    }

    /**
     * Saved means the local store has a shared-marker row for this listingId.
     */
    public boolean isSaved() {
        return LocalDatabaseUtils.getInstance(AppController.getInstance()).getSharedMarker(getListingId()) != null;
    }

    /**
     * Order must match the schedule array: index 0 is Monday.
     */
    private static final String[] weekdays = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    /**
     * Returns 1 when open now, 2 when closed today or outside the opening hours,
     * 0 when no matching schedule is known.
     */
    public int getOpenStatus() {
        // Any JSON error while reading the schedule falls through to 0, the unknown status.
        try {
            if (contactInfo.operatingHours != null) {
                Calendar cal = Calendar.getInstance();
                // Calendar counts Sunday as 1 through Saturday as 7; adding 5 modulo 7 moves this
                // to Monday 0. For example Monday (2) gives 7 % 7 = 0 and Sunday (1) gives 6.
                int index = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;

                // A schedule shorter than the weekday index is treated as unknown rather than
                // closed.
                if (index < contactInfo.operatingHours.length()) {
                    JSONObject jsonObject = contactInfo.operatingHours.getJSONObject(index);

                    // The entry's day label must equal the expected abbreviation, so a misordered
                    // schedule yields 0 instead of another day's hours.
                    if (!TextUtils.isEmpty(jsonObject.optString("day")) &&
                            jsonObject.optString("day").equals(weekdays[index]))
                    {
                        // A missing isOpen reads as false, so the day counts as closed.
                        if (!jsonObject.optBoolean("isOpen"))
                            return 2;


                        // Zero-padded 24-hour "HH:mm" lets plain string comparison order times,
                        // for example "09:30" falls between "09:00" and "21:00".
                        String time = String.format(Locale.US, "%02d:%02d",
                                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                        String openingHour = jsonObject.optString("openingHour");
                        String closingHour = jsonObject.optString("closingHour");

                        // Both bounds are inclusive, and a missing opening or closing hour counts
                        // as closed (2), not unknown.
                        if (!TextUtils.isEmpty(openingHour) &&
                                !TextUtils.isEmpty(closingHour) &&
                                time.compareTo(openingHour) >= 0 &&
                                time.compareTo(closingHour) <= 0) {
                            return 1;
                        }
                        return 2;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached when there is no schedule, the index is out of range, the day label does not
        // match, or a JSON error occurred.
        return 0;
    }
}
