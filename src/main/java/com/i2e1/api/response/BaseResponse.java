/*
 * Base type for every response here. It holds a numeric status and a message, has factories for
 * fixed client-side error results, and gives a readable toString.
 */
package com.i2e1.api.response;

import java.io.Serializable;

public class BaseResponse implements Serializable {

    /**
     * ResponseParser reads a reply's data payload only when this is 0. The factories below set it
     * to a code from 601 to 605.
     */
    public int status;

    public String message;

    /**
     * Each factory returns a new instance, so a caller can change its fields without affecting any
     * other result.
     */
    public static BaseResponse notConnected() {
        BaseResponse response = new BaseResponse();
        response.status = 601;
        response.message = "Not connected to internet.";
        return response;
    }

    public static BaseResponse slowInternet() {
        BaseResponse response = new BaseResponse();
        response.status = 602;
        response.message = "Slow Internet.";
        return response;
    }

    public static BaseResponse serverUnreachable() {
        BaseResponse response = new BaseResponse();
        response.status = 603;
        response.message = "Server not reachable.";
        return response;
    }

    public static BaseResponse sslHandshakeFailed() {
        BaseResponse response = new BaseResponse();
        response.status = 604;
        response.message = "SSL Handshake failure";
        return response;
    }

    /**
     * ResponseParser starts from this result, so callers receive it when parsing fails or a task
     * type has no dedicated branch.
     */
    public static BaseResponse genericError() {
        BaseResponse response = new BaseResponse();
        response.status = 605;
        response.message = "Something went wrong! Please try again later or contact our Customer Care if the problem persists.";
        return response;
    }

    @Override
    public String toString() {
        return "I2e1BaseResponse (status : " + status + " , message : " + message + ")";
    }
}
