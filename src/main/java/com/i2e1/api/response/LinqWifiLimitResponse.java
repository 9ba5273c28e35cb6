/*
 * Response with the remaining time, remaining data and reason reported for a wifi limit.
 */
package com.i2e1.api.response;

public class LinqWifiLimitResponse extends BaseResponse {

    public long timeLeft;

    public long dataLeft;

    public String reason;
}
