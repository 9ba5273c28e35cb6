/*
 * Response with a signed upload URL and the number of minutes it stays valid.
 */
package com.i2e1.api.response;

public class UploadImageUrlResponse extends BaseResponse {

    public String signedUrl;

    public int validInMinutes;
}
