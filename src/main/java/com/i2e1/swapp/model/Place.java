/*
 * A Wi-Fi place built on ListingMarker. Its JSON keys map onto the marker's setters, with the
 * Wi-Fi MAC address stored as the listing id, and an AccessLimits is parsed from the "wifi_extras"
 * string. updateFromJson2 merges a partial update into an existing place. As a Parcelable, it
 * writes the marker's data first and the access limits second, as JSON text, and reads them back
 * in that same order.
 */
package com.i2e1.swapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class Place extends ListingMarker {

    public AccessLimits accessLimits;

    public Place() {
        accessLimits = new AccessLimits();
    }

    /**
     * accessLimits is set before the try, so it is never null even if parsing fails. Each key is
     * guarded by has(), so an absent key leaves the marker's value unchanged. A present key of the
     * wrong type throws and skips every later key: a "latitude" of "abc" leaves name, address and
     * the rest unread, and accessLimits stays at its defaults.
     */
    public Place(JSONObject jObj) {
        super();
        this.accessLimits = new AccessLimits();

        try {

            if (jObj.has("wifi_mac_address")) {
                this.setListingId(jObj.getString("wifi_mac_address"));//wifi mac address
            }

            if (jObj.has("wifi_ssid")) {
                this.setWifiSsid(jObj.getString("wifi_ssid"));
            }

            // Both coordinates must be present; either one alone is ignored. The plain values and
            // the LatLng are set from the same numbers, so they agree.
            if (jObj.has("latitude") && jObj.has("longitude")) {

                double latitude = jObj.getDouble("latitude");
                double longitude = jObj.getDouble("longitude");

                this.setLatitude(latitude);
                this.setLongitude(longitude);
                this.setLocation(new LatLng(latitude, longitude));

            }

            if (jObj.has("name")) {
                this.setName(jObj.getString("name"));
            }

            if (jObj.has("address")) {
                this.setAddress(jObj.getString("address"));
            }

            if (jObj.has("city")) {
                this.setCity(jObj.getString("city"));
            }

            if (jObj.has("state")) {
                this.setState(jObj.getString("state"));
            }

            if (jObj.has("country")) {
                this.setCountry(jObj.getString("country"));
            }

            if (jObj.has("category")) {
                this.setCategory(jObj.getString("category"));
            }

            if (jObj.has("subCategory")) {
                this.setSubCategory(jObj.getString("subCategory"));
            }

            if (jObj.has("isActive")) {
                this.setActive(jObj.getBoolean("isActive"));
            }

            if (jObj.has("type")) {
                this.setType(jObj.getInt("type"));
            }

            if (jObj.has("password")) {
                this.setPassword(jObj.getString("password"));
            }

            if (jObj.has("extra")) {
                this.setExtra(jObj.getString("extra"));
            }

            // A missing key gives default limits. A present key goes through AccessLimits' own
            // parser, which handles its errors internally.
            if (jObj.has("wifi_extras")) {
                this.accessLimits = new AccessLimits(jObj.getString("wifi_extras"));
            } else {
                this.accessLimits = new AccessLimits();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the constructor, this does not read "wifi_mac_address", so the listing id never
     * changes. A missing "wifi_extras" keeps the current limits rather than resetting them. A
     * failing key leaves the place partly updated, with the keys before it applied.
     */
    public void updateFromJson2(JSONObject jObj) {
        try {


            if (jObj.has("wifi_ssid")) {
                this.setWifiSsid(jObj.getString("wifi_ssid"));
            }

            if (jObj.has("latitude") && jObj.has("longitude")) {

                double latitude = jObj.getDouble("latitude");
                double longitude = jObj.getDouble("longitude");

                this.setLatitude(latitude);
                this.setLongitude(longitude);
                this.setLocation(new LatLng(latitude, longitude));

            }

            if (jObj.has("name")) {
                this.setName(jObj.getString("name"));
            }

            if (jObj.has("address")) {
                this.setAddress(jObj.getString("address"));
            }

            if (jObj.has("city")) {
                this.setCity(jObj.getString("city"));
            }

            if (jObj.has("state")) {
                this.setState(jObj.getString("state"));
            }

            if (jObj.has("country")) {
                this.setCountry(jObj.getString("country"));
            }

            if (jObj.has("category")) {
                this.setCategory(jObj.getString("category"));
            }

            if (jObj.has("subCategory")) {
                this.setSubCategory(jObj.getString("subCategory"));
            }

            if (jObj.has("isActive")) {
                this.setActive(jObj.getBoolean("isActive"));
            }

            if (jObj.has("type")) {
                this.setType(jObj.getInt("type"));
            }

            if (jObj.has("password")) {
                this.setPassword(jObj.getString("password"));
            }

            if (jObj.has("extra")) {
                this.setExtra(jObj.getString("extra"));
            }

            if (jObj.has("wifi_extras")) {
                this.accessLimits = new AccessLimits(jObj.getString("wifi_extras"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /** The Wi-Fi MAC address, kept as the listing id. */
    public String getBssid() {
        return getListingId();
    }

    public String getPlaceId() {
        return getListingId();
    }

    public String getSsid() {
        return getWifiSsid();
    }

    /** Whether the Wi-Fi is being shared, kept as the active flag. */
    public boolean isSharingWifi() {
        return isActive();
    }

    public void setSharingWifi(boolean sharingWifi) {
        setActive(sharingWifi);
    }

    /**
     * super(in) must consume the marker's fields first, because writeToParcel writes them before
     * the limits string; changing either order misreads the parcel.
     */
    protected Place(Parcel in) {
        super(in);
        this.accessLimits = new AccessLimits(in.readString());
    }

    @Override
    public int describeContents() {
        // Returns 0: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written as JSON text that the AccessLimits string constructor parses back.
        dest.writeString(this.accessLimits.toString());
    }

    /**
     * Android uses this creator to rebuild a Place from a parcel and to allocate typed arrays of
     * it.
     */
    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel source) {
            return new Place(source);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
