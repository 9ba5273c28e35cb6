/*
 * Response listing the hotspot sessions built from the user history array. The list starts empty.
 */
package com.i2e1.api.response;

import com.i2e1.calredor.hotspot.HotspotSession;

import java.util.ArrayList;

public class UserHistoryResponse extends BaseResponse {

    public ArrayList<HotspotSession> history = new ArrayList<>();
}
