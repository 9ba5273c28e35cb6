package com.i2e1.api.response;

public class UpdateUserResponse extends BaseResponse {

    public String mobile;

    public String nasid;

    public String appId;

    public String name;

    public String email;
}
