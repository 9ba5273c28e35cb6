/*
 * Stand-in for play-services-maps (not available here): a circle on a GoogleMap stand-in (made by
 * GoogleMap.addCircle).
 */
package com.google.android.gms.maps.model;

public final class Circle {

    private LatLng center;

    public Circle(CircleOptions options) {
        this.center = options.getCenter();
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }
}
