/*
 * Shows a map centred on a location passed in the intent, with an up button that closes the
 * screen. The map arrives asynchronously, so moveCameraToLocation is tried in onCreate and again
 * in onMapReady. It only moves the camera once both map and location are set, so whichever call
 * comes last does the move.
 */
package com.i2e1.swapp.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.i2e1.swapp.R;
import com.i2e1.swapp.util.AppUtils;

public class BusinessPreviewActivity extends AppCompatActivity implements OnMapReadyCallback {

    private GoogleMap map;
    private LatLng location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_preview);
        setupToolbar();
        // The screen only closes early when an intent exists without EXTRA_LOCATION; otherwise
        // location is read and may still be null.
        if (getIntent() != null && !getIntent().hasExtra("EXTRA_LOCATION")) {
            AppUtils.showToast(this, "Please select location before adding location");
            finish();
        } else {
            location = getIntent().getParcelableExtra("EXTRA_LOCATION");
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            moveCameraToLocation();
        }
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.label_select_location));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void moveCameraToLocation() {
        if (map != null && location != null) {
            // The camera goes to the stored location at zoom level 15.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(location, 15.0F);
            map.animateCamera(update);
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
    public void onMapReady(GoogleMap googleMap) {
        // The map is kept in a field so moveCameraToLocation can use it once location is known.
        this.map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(false);
        if (location != null) {
            moveCameraToLocation();
        }
    }
}
