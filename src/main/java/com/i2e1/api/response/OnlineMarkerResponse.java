/*
 * Holds one of two result shapes: two corner points plus network markers, or a list of geo
 * clusters. The part that is not filled stays at its initial value.
 */
package com.i2e1.api.response;

import com.google.android.gms.maps.model.LatLng;
import com.i2e1.swapp.model.GeoCluster;
import com.i2e1.swapp.model.ListingMarker;

import java.util.ArrayList;

public class OnlineMarkerResponse extends BaseResponse {

    public LatLng corner1;

    public LatLng corner2;

    public ArrayList<ListingMarker> networks = new ArrayList<>();

    public ArrayList<GeoCluster> groups = new ArrayList<>();
}
