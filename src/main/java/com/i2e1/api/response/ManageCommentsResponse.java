/*
 * Response carrying the comment id and time returned by a comment management reply.
 */
package com.i2e1.api.response;

public class ManageCommentsResponse extends BaseResponse {

    public String commentId;

    public String time;
}
