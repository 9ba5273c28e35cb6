/*
 * Stand-in for play-services-maps (not available here): a marker on a GoogleMap stand-in (made by
 * GoogleMap.addMarker, which passes its list of markers so that remove() takes the marker off the map).
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import java.util.List;

public final class Marker {

    private final List<Marker> mapMarkers;
    private LatLng position;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Draws the icon standing on the point (its bottom centre there), as a map draws a marker. */
    public void draw(Canvas canvas, Point point, Resources resources) {
        Bitmap bitmap = icon == null ? null : icon.bitmap != null ? icon.bitmap : BitmapFactory.decodeResource(resources, icon.resourceId);
        if (bitmap != null)
            canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2f, point.y - bitmap.getHeight(), null);
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
