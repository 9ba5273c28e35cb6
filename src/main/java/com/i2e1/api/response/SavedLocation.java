/*
 * Pairs a map location with the time it was saved, on top of the base status and message.
 */
package com.i2e1.api.response;

import com.google.android.gms.maps.model.LatLng;

public class SavedLocation extends BaseResponse {

    public LatLng location;

    public long savedAt;
}
