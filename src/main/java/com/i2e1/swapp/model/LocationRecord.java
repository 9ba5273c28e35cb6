package com.i2e1.swapp.model;

import com.google.android.gms.maps.model.LatLng;
import com.i2e1.swapp.application.AppController;

import java.util.Calendar;

public class LocationRecord {

    private long recordId;
    private double latitude;
    private double longitude;
    private String title;
    private String address;
    private String city;
    private String country;

    private long timestamp;

    private boolean favorite;

    public LocationRecord() {
        LatLng location = AppController.resolveLocation(new LatLng(0d, 0d));
        this.latitude = location.latitude;
        this.longitude = location.longitude;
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
