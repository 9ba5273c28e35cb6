/*
 * A local record of a place or of a user event, stamped with a position and a creation time. The
 * same four text fields serve both uses through alias accessors, so which getter applies depends
 * on how the record was filled.
 */
package com.i2e1.swapp.model;

import com.google.android.gms.maps.model.LatLng;
import com.i2e1.swapp.application.AppController;

import java.util.Calendar;

public class LocationRecord {

    /**
     * Stays 0 until setRecordId is called.
     */
    private long recordId;
    private double latitude;
    private double longitude;
    private String title;
    private String address;
    private String city;
    private String country;

    private long timestamp;

    /**
     * Defaults to false.
     */
    private boolean favorite;

    public LocationRecord() {
        // Passes the point (0, 0) to AppController.resolveLocation and copies the latitude and
        // longitude of the LatLng it returns.
        LatLng location = AppController.resolveLocation(new LatLng(0d, 0d));
        this.latitude = location.latitude;
        this.longitude = location.longitude;
        // Milliseconds since the epoch at construction; setTimestamp can overwrite it.
        this.timestamp = Calendar.getInstance().getTimeInMillis();
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    // A LocationRecord is also the record of a user event (table t_events): title is the origin
    // (screen), address the event type, city the action and country the event data.

    public String getOrigin() {
        return title;
    }

    /**
     * setOrigin and setScreen write the same field, so whichever runs last decides what getTitle
     * and getOrigin return.
     */
    public void setOrigin(String origin) {
        this.title = origin;
    }

    public void setScreen(String screen) {
        this.title = screen;
    }

    /**
     * Shares the field read by getAddress.
     */
    public void setEvent(String event) {
        this.address = event;
    }

    public String getAction() {
        return city;
    }

    public void setAction(String action) {
        this.city = action;
    }

    /**
     * Shares the field read by getCountry.
     */
    public void setDetails(String details) {
        this.country = details;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
