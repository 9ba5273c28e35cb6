/*
 * Lets the user pick a point on a map and returns it: when the confirm button is tapped, the
 * camera's centre goes back to the caller in a result intent. A location passed in by the caller
 * centres the map once it is ready. Without one, the activity looks for the device position. It
 * first asks for location permission, then, when GPS is off, checks location settings through a
 * GoogleApiClient connected in onCreate. It then reads the fused provider's last location, or
 * listens to the platform providers when there is none. Each fix found updates selectedLatLng, is
 * passed to AppController.cacheLocation and moves the camera if the map is ready.
 */
package com.i2e1.swapp.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.Logger;

import java.util.HashMap;

public class LocationSelectorActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Position the map should show: starts as the caller's extra, is replaced by each fix found,
     * and stays null until one of these sets it.
     */
    private LatLng selectedLatLng;

    /**
     * Set only in onMapReady, so every use before the map has loaded must check for null.
     */
    private GoogleMap mapView;
    private FusedLocationProviderClient locationClient;
    /**
     * Used by the SettingsApi call in checkLocationSettings; connected in onCreate and
     * disconnected in onDestroy.
     */
    private GoogleApiClient apiClient;

    private boolean started = false;

    /**
     * The listener most recently given to LocationManager when the fused provider had no last
     * location. It is kept so that a later fetch or onDestroy can unregister it, since it only
     * removes itself after its first fix.
     */
    private LocationListener pendingLocationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_selector);
        setupToolbar();

        Intent intent = getIntent();

        if(intent != null) {
            if(intent.getExtras() != null) {
                // Read only when the intent has extras; a missing key leaves it null, which makes
                // onCreate start locating the device below.
                selectedLatLng = intent.getParcelableExtra("extra_location");
            }
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady, so mapView is still null for the rest of
        // onCreate.
        mapFragment.getMapAsync(this);
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        findViewById(R.id.rlFabLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locateCurrentPosition();
            }
        });

        findViewById(R.id.btnConfirmLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer is the camera centre, not selectedLatLng, so dragging the map after a
                // fix changes what is returned; the tap does nothing until the map is ready.
                if(mapView != null) {
                    CameraPosition cameraPosition = mapView.getCameraPosition();
                    if(cameraPosition != null) {
                        LatLng latLng = cameraPosition.target;
                        Logger.logTagged("SelectedLocation", latLng.latitude + ", " + latLng.longitude);

                        Intent result = new Intent();
                        result.putExtra("location", latLng);

                        // The caller must look for result code 101 and the key "location"; finish
                        // returns control at once.
                        setResult(101, result);
                        finish();
                    }
                }
            }
        });

        // The callbacks only log. The client is built and connected here so that
        // checkLocationSettings can use it later.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        Logger.logInfo("GoogleApiClient onConnected");
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Logger.logInfo("GoogleApiClient onConnectionSuspended");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Logger.logInfo("GoogleApiClient onConnectionFailed");
                    }
                })
                .build();
        apiClient.connect();

        // With no position passed in, locating starts at once, possibly before the map exists. A
        // fix that lands first only sets selectedLatLng, and onMapReady then focuses it.
        if(selectedLatLng == null)  locateCurrentPosition();
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.label_select_location));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shared entry for finding the device, reached from onCreate, the location button and a
     * granted permission answer. Without fine or coarse permission it only requests both with
     * request code 1, and onRequestPermissionsResult calls back here. With either one granted it
     * turns on the map's blue dot if the map exists, then continues to the settings check or the
     * fetch.
     */
    private void locateCurrentPosition() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {

            if(mapView != null) {

                mapView.setMyLocationEnabled(true);
            }
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // A GPS provider that is turned off goes through the settings check first; an enabled
            // GPS, or a null LocationManager, goes straight to fetchCurrentLocation.
            if(locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                checkLocationSettings();
            } else {
                fetchCurrentLocation();
            }
        }
    }

    /**
     * Callers pass the map's current zoom, so only the centre moves. Any exception, including one
     * from a null mapView, is printed and dropped.
     */
    private void animateCamera(final LatLng latLng, final float zoom) {
        try {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);

            mapView.animateCamera(cameraUpdate);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks the fused provider for its last known location; if it has none, registers a one-shot
     * listener with the network and GPS providers. The background task only issues the request.
     * The success listener is bound to the activity, so its callbacks run on the main thread and
     * are removed when the activity stops.
     */
    private void fetchCurrentLocation() {

        //AsyncTask to handle location services on other thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                // Without fine or coarse permission no request is made and the task ends with
                // nothing changed; a failed request only logs.
                if (LocationSelectorActivity.this == null || ActivityCompat
                        .checkSelfPermission(LocationSelectorActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat
                        .checkSelfPermission(LocationSelectorActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    locationClient.getLastLocation().addOnSuccessListener(LocationSelectorActivity.this, new OnSuccessListener<Location>() {

                        @Override
                        public void onSuccess(Location location) {
                            if (LocationSelectorActivity.this != null) {
                                Logger.logInfo("initCurrentLocation OnSuccessListener : " + (location == null ? "null" : location.toString()));
                                if (location != null) {
                                    // A fix overrides any position the caller passed in and is
                                    // also cached app-wide.
                                    selectedLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                                    AppController.cacheLocation(selectedLatLng);

                                    if(mapView != null) {
                                        // Keeps the user's current zoom; if the map is not ready
                                        // yet, onMapReady focuses selectedLatLng at zoom 18
                                        // instead.
                                        animateCamera(selectedLatLng, mapView.getCameraPosition().zoom);
                                    }
                                } else {
                                    // No last known location: ask the platform providers for a fresh fix
                                    Logger.logInfo("initCurrentLocation LocationManager");

                                    final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

                                    // Network and GPS share this one listener, and removeUpdates
                                    // drops every registration for it. So whichever provider
                                    // answers first supplies the fix and ends both requests.
                                    LocationListener locationListener = new LocationListener() {
                                        @Override
                                        public void onLocationChanged(Location newLocation) {
                                            Logger.logInfo("initCurrentLocation LocationManager onLocationChanged");
                                            locationManager.removeUpdates(this);
                                            selectedLatLng = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());

                                            AppController.cacheLocation(selectedLatLng);

                                            if(mapView != null) {
                                                animateCamera(selectedLatLng, mapView.getCameraPosition().zoom);
                                            }
                                        }

                                        @Override
                                        public void onStatusChanged(String s, int i, Bundle bundle) {
                                            Logger.logInfo("initCurrentLocation LocationManager onStatusChnaged");
                                        }

                                        @Override
                                        public void onProviderEnabled(String s) {
                                            Logger.logInfo("initCurrentLocation LocationManager onProviderEnabled");
                                        }

                                        @Override
                                        public void onProviderDisabled(String s) {
                                            Logger.logInfo("initCurrentLocation LocationManager onProviderDisabled");
                                        }
                                    };
                                    // Drops the listener of an earlier fetch that is still
                                    // waiting, so repeated taps on the location button leave only
                                    // one listener registered.
                                    if (pendingLocationListener != null && locationManager != null) {
                                        locationManager.removeUpdates(pendingLocationListener);
                                    }
                                    pendingLocationListener = locationListener;

                                    // The platform requests need fine or coarse permission;
                                    // without either, the listener is stored in
                                    // pendingLocationListener but never registered.
                                    if (ActivityCompat.checkSelfPermission(LocationSelectorActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                            || ActivityCompat.checkSelfPermission(LocationSelectorActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                        assert locationManager != null;
                                        if (locationManager.getAllProviders() != null) {
                                            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                                                try {
                                                    // Zero time and zero distance ask for every update.
                                                    // An exception from one provider is ignored, and the
                                                    // GPS request below is still tried.
                                                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                                                } catch (Exception ignored) {
                                                }
                                            }

                                            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                                                try {
                                                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Logger.logInfo("OnFailureListener");
                        }
                    });
                }
                return null;
            }

        }.execute();
    }

    /**
     * Runs when GPS is off and asks Play services whether a high-accuracy request (30 s interval,
     * 5 s fastest) can be met. SUCCESS fetches at once. RESOLUTION_REQUIRED opens the system
     * dialog with request code 401, whose answer comes to onActivityResult.
     * SETTINGS_CHANGE_UNAVAILABLE, other codes and a failed dialog intent end the attempt with no
     * fix.
     */
    private void checkLocationSettings() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30000L);
        locationRequest.setFastestInterval(5000L);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                      @Override
                      public void onResult(LocationSettingsResult result) {
                          final com.google.android.gms.common.api.Status status = result.getStatus();
                          result.getLocationSettingsStates();
                          switch (status.getStatusCode()) {
                              case LocationSettingsStatusCodes.SUCCESS:
                                  fetchCurrentLocation();
                                  break;
                              case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                  try {
                                      status.startResolutionForResult(LocationSelectorActivity.this, 401);
                                  } catch (android.content.IntentSender.SendIntentException e) {
                                      //Ignore
                                  }
                                  break;
                              case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                  break;
                          }
                      }
                  }
        );
    }

    /**
     * Zoom 18 on selectedLatLng; onMapReady uses it for a position known before the map loaded,
     * and it does nothing while either value is null.
     */
    private void focusSelectedLocation() {
        if(mapView != null && selectedLatLng != null) {
            CameraUpdate zoomCameraUpdate = CameraUpdateFactory.newLatLngZoom(selectedLatLng, 18.0F);
            mapView.animateCamera(zoomCameraUpdate);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answer to the settings dialog opened in checkLocationSettings. Allow, with permission
        // still held, posts fetchCurrentLocation to run 1000 ms later on the main thread. Deny is
        // reported to analytics with status "Deny". Other result codes do nothing.
        if (requestCode == 401) {
            HashMap<String, String> eventData = new HashMap<>();
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    eventData.put("status", "Allow");
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Logger.logInfo("onActivityResult initCurrentLocation");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fetchCurrentLocation();
                            }
                        }, 1000);
                    }
                    break;
                }
                case Activity.RESULT_CANCELED: {
                    eventData.put("status", "Deny");

                    AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("GetWifi_Location_Permission", "Location Permission Denied", eventData);
                    break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The answer to locateCurrentPosition's request: once fine or coarse is granted, it goes on as the FAB would
        if (requestCode == 1) {
            // Any one granted entry is enough, matching the either-or permission test in
            // locateCurrentPosition. An empty array, as from a cancelled request, does nothing.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    locateCurrentPosition();
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters a listener that is still waiting, so platform updates stop calling into the
        // finished activity.
        if (pendingLocationListener != null) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.removeUpdates(pendingLocationListener);
            }
            pendingLocationListener = null;
        }
        if (apiClient != null)
            apiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map for the other methods and sets its start view. A known selectedLatLng is
        // animated to at zoom 18. Otherwise the camera jumps without animation to a fixed default
        // coordinate at the same zoom. The built-in my-location button is hidden; the layout's
        // rlFabLocation button calls locateCurrentPosition instead.
        mapView = googleMap;
        mapView.getUiSettings().setMyLocationButtonEnabled(false);

        if(selectedLatLng != null) {
            focusSelectedLocation();
        } else {
            LatLng latLng = new LatLng(28.632832, 77.21945);
            mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0F));
        }

        // The blue dot needs permission; if permission is granted later, locateCurrentPosition
        // turns it on.
        if (ActivityCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            mapView.setMyLocationEnabled(true);
        }
    }
}
