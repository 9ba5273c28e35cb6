/*
 * Stand-in for play-services-maps (not available here): a camera change made by CameraUpdateFactory, applied by
 * GoogleMap.moveCamera/animateCamera to the current camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;

    CameraUpdate(CameraPosition position, LatLng target, float zoom) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera after this update, from the current one (a target+zoom update keeps the tilt). */
    CameraPosition apply(CameraPosition current) {
        if (position != null)
            return position;
        return new CameraPosition.Builder().target(target).zoom(zoom).tilt(current.tilt).build();
    }
}
