/*
 * Response listing the places parsed from a shared wifis reply. The list starts empty.
 */
package com.i2e1.api.response;

import com.i2e1.swapp.model.Place;

import java.util.ArrayList;

public class SharedWifisResponse extends BaseResponse {

    public ArrayList<Place> sharedWifis = new ArrayList<>();
}
