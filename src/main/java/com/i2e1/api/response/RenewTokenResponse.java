/*
 * Response with the renewed token. The parser also stores this token in the user session.
 */
package com.i2e1.api.response;

public class RenewTokenResponse extends BaseResponse {

    public String token;
}
