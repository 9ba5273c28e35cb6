/*
 * Response carrying the nasid from a share reply. It stays null if the reply has none.
 */
package com.i2e1.api.response;

public class ShareWifiLinqResponse extends BaseResponse {

    public String nasid;
}
