/*
 * Response holding parsed comments. It is used for both the general and the per-user comment
 * replies.
 */
package com.i2e1.api.response;

import com.i2e1.swapp.model.Comment;

import java.util.ArrayList;

public class CommentsResponse extends BaseResponse {

    public ArrayList<Comment> comments = new ArrayList<>();
}
