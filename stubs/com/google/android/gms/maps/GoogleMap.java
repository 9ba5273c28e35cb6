/*
 * Stand-in for play-services-maps (not available here): the map of a SupportMapFragment, backed by a plain View.
 * It keeps the markers, circles and camera the code sets and calls the code's listeners: after a camera change
 * (posted to the main thread) camera move-started then camera idle; on a tap of the view marker click (the
 * topmost marker near the tap) or map click; while the view is dragged the camera pans (move-started, then idle on
 * release). The map-loaded callback is called once the view is attached. It draws its markers' icons, but no tiles.
 */
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final int REASON_GESTURE = 1;
    private static final int REASON_DEVELOPER_ANIMATION = 3;
    private static final float MARKER_TOUCH_RADIUS_DP = 24f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    // the next three are implemented by android-maps-utils (MarkerManager, ClusterManager)
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private float minZoom = MIN_ZOOM;
    private boolean myLocationEnabled;
    private boolean cameraChangePending;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(View view) {
        this.view = view;
        view.setOnTouchListener(new TouchHandler());
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        setCamera(update.apply(camera));
    }

    /** Moves at once (no animation) and reports the move like moveCamera. */
    public final void animateCamera(CameraUpdate update) {
        setCamera(update.apply(camera));
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    /** Removes all markers and circles. */
    public final void clear() {
        markers.clear();
        circles.clear();
    }

    public final Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public final float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public final void setMinZoomPreference(float minZoomPreference) {
        minZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, minZoomPreference));
        if (camera.zoom < minZoom)
            setCamera(camera);
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (mapLoadedCallback == callback)
                        callback.onMapLoaded();
                }
            });
        }
    }

    private CameraPosition withinZoomRange(LatLng target, float zoom, float tilt) {
        zoom = Math.max(minZoom, Math.min(MAX_ZOOM, zoom));
        return new CameraPosition.Builder().target(target).zoom(zoom).tilt(tilt).build();
    }

    /** Sets the camera and, once per run of the main loop, reports move-started then idle. */
    private void setCamera(CameraPosition position) {
        camera = withinZoomRange(position.target, position.zoom, position.tilt);
        if (cameraChangePending)
            return;
        cameraChangePending = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraChangePending = false;
                if (cameraMoveStartedListener != null)
                    cameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
                if (cameraIdleListener != null)
                    cameraIdleListener.onCameraIdle();
            }
        });
    }

    /** Draws each marker's icon where it stands on the view. */
    void draw(Canvas canvas) {
        Projection projection = getProjection();
        for (Marker marker : markers)
            marker.draw(canvas, projection.toScreenLocation(marker.getPosition()), view.getResources());
    }

    private void tap(float x, float y) {
        Projection projection = getProjection();
        float radius = MARKER_TOUCH_RADIUS_DP * view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            if (Math.hypot(point.x - x, point.y - y) <= radius) {
                // unless the listener takes the click, the camera centres on the marker
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
                    setCamera(withinZoomRange(marker.getPosition(), camera.zoom, camera.tilt));
                return;
            }
        }
        if (mapClickListener != null)
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
    }

    private class TouchHandler implements View.OnTouchListener {
        private float lastX;
        private float lastY;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    if (!dragging) {
                        if (Math.hypot(dx, dy) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop())
                            return true;
                        dragging = true;
                        if (cameraMoveStartedListener != null)
                            cameraMoveStartedListener.onCameraMoveStarted(REASON_GESTURE);
                    }
                    Point newCentre = new Point(Math.round(v.getWidth() / 2f - dx), Math.round(v.getHeight() / 2f - dy));
                    camera = withinZoomRange(getProjection().fromScreenLocation(newCentre), camera.zoom, camera.tilt);
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        if (cameraIdleListener != null)
                            cameraIdleListener.onCameraIdle();
                    } else {
                        tap(event.getX(), event.getY());
                    }
                    return true;
                default:
                    return false;
            }
        }
    }
}
