package com.i2e1.api.response;

public class OtpResponse extends BaseResponse {

    public String message_;

    public String authToken;

    public String mobile;

    public String nasId;

    public String uuid;

    public String userName;

    public String email;

    public boolean isSalesPerson;
}
