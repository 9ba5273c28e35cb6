/*
 * Response carrying the login URL from a re-login reply. It stays null if the reply has none.
 */
package com.i2e1.api.response;

public class ReLoginUserResponse extends BaseResponse {

    public String loginUrl;

}
