package com.i2e1.api.response;

public class UserBalanceResponse extends BaseResponse {

    /**
     * Whether the user currently has an active plan.
     */
    public boolean haveActivePlan;

    /**
     * Whether a payment can be made.
     */
    public boolean paymentAvailable;

    /**
     * The time the user has left.
     */
    public long timeLeft;

    /**
     * The data the user has left.
     */
    public long dataLeft;

    /**
     * The reason sent by the server along with the balance.
     */
    public String reason;
}
