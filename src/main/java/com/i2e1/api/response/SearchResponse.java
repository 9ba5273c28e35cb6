/*
 * Search results split into listing markers and matching shop subcategories. Each list starts
 * empty.
 */
package com.i2e1.api.response;

import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.model.ShopSubCategory;

import java.util.ArrayList;

public class SearchResponse extends BaseResponse {

    public ArrayList<ListingMarker> exactMatches = new ArrayList<>();

    public ArrayList<ShopSubCategory> categoryMatches = new ArrayList<>();
}
