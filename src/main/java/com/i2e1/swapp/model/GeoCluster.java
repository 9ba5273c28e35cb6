/*
 * Holds one map cluster: a position, a count, and the zoom range in which it applies. The position
 * and count come from JSON through JsonUtils, while the zoom bounds are supplied by the caller.
 */
package com.i2e1.swapp.model;

import com.i2e1.swapp.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoCluster {

    private double latitude;
    private double longitude;
    private int count;
    private int minZoom;
    private int maxZoom;

    /**
     * The zoom bounds are assigned after the three JSON reads. If a read throws, minZoom and
     * maxZoom stay 0 as well as the field that failed.
     */
    public GeoCluster(JSONObject jObject, int minZoom, int maxZoom) {

        try {

            this.latitude = JsonUtils.optDouble(jObject, "latitude");
            this.longitude = JsonUtils.optDouble(jObject, "longitude");
            this.count = JsonUtils.optInt(jObject, "count");
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Leaves every field at 0 for the setters to fill.
     */
    public GeoCluster() {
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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

}
