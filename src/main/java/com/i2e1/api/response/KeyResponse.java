/*
 * Response carrying a single key string, read directly from the data field.
 */
package com.i2e1.api.response;

public class KeyResponse extends BaseResponse {

    public String key;
}
