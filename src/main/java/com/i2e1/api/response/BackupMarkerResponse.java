/*
 * Response holding the listing markers parsed from a backup marker reply. The list starts empty.
 */
package com.i2e1.api.response;

import com.i2e1.swapp.model.ListingMarker;

import java.util.ArrayList;

public class BackupMarkerResponse extends BaseResponse {

    public ArrayList<ListingMarker> markers = new ArrayList<>();
}
