/*
 * Builds the single JSON POST used to add, edit or delete either a top-level comment or a reply on
 * a listing. The chosen CommentAction picks a switch case. That case fills in type and operation
 * codes, the user's mobile and app id, the listing id, and the ids and text that the operation
 * needs. Every case posts JSON to the same endpoint. For reply actions the Comment passed in is
 * the parent: adding uses its id as parentId, while editing and deleting act on its first child.
 */
package com.i2e1.a.request;

import com.i2e1.swapp.application.AppController;

import com.i2e1.a.comment.CommentAction;
import com.i2e1.a.comment.CommentTarget;
import com.i2e1.swapp.model.Comment;
import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.util.UserPrefs;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add, Edit, Delete a comment or a reply.
 */

public class ManageCommentRequest implements ApiRequest {

    private UserPrefs userInfo;
    private Comment comment;
    private CommentAction operation;
    /**
     * Reply text for ADD_REPLY and EDIT_REPLY; comment actions read their text from the Comment
     * itself. With the two-argument constructor it stays null, and because JSONObject.put drops a
     * key whose value is null, a reply action then sends no comment field.
     */
    private String commentText;

    /**
     * Use this constructor for operations that take no reply text
     */
    public ManageCommentRequest(Comment comment, CommentAction operation) {

        this.userInfo = AppController.getSession();
        this.comment = comment;
        this.operation = operation;
    }

    /**
     * Constructor for adding or editing a reply, where the new text is kept apart from the parent
     * comment.
     */
    public ManageCommentRequest(Comment comment, String commentText, CommentAction operation) {

        this.userInfo = AppController.getSession();
        this.comment = comment;
        this.operation = operation;
        this.commentText = commentText;
    }

    @Override
    public String getUrl() {

        return UrlUtils.buildUrl("/api/Linq/ManageComments");

    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public HttpEntity getBody() {

        JSONObject payload = new JSONObject();

        // Switching on a null operation throws NullPointerException; an operation matching no case
        // sends the empty object {}.
        switch (operation) {

            case ADD_REPLY:

                try {
                    payload.put("type", CommentTarget.REPLY.getCode());
                    payload.put("operation", CommentAction.ADD_REPLY.getCode());
                    payload.put("mobile", userInfo.getPhoneNumber());
                    payload.put("appId", userInfo.getUuid());
                    payload.put("listingId", comment.getListingId());
                    payload.put("comment", commentText);
                    // The passed comment is the one being replied to, so its own id becomes the
                    // new reply's parentId.
                    payload.put("parentId", comment.getId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case EDIT_REPLY:
                try {
                    payload.put("type", CommentTarget.REPLY.getCode());
                    payload.put("operation", CommentAction.EDIT_REPLY.getCode());
                    payload.put("mobile", userInfo.getPhoneNumber());
                    payload.put("appId", userInfo.getUuid());
                    payload.put("listingId", comment.getListingId());
                    payload.put("comment", commentText);

                    /*Only the first child is edited*/
                    if (comment.getChildren() != null && !comment.getChildren().isEmpty()) {
                        // parentId comes from the child, not from comment.getId(); with no
                        // children both ids are left out and only the listing and text are sent.
                        payload.put("parentId", comment.getChildren().get(0).getParentId());
                        payload.put("commentId", comment.getChildren().get(0).getId());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case DELETE_REPLY:

                try {
                    payload.put("type", CommentTarget.REPLY.getCode());
                    payload.put("operation", CommentAction.DELETE_REPLY.getCode());
                    payload.put("mobile", userInfo.getPhoneNumber());
                    payload.put("appId", userInfo.getUuid());
                    payload.put("listingId", comment.getListingId());

                    /*Only the first child is deleted*/
                    if (comment.getChildren() != null && !comment.getChildren().isEmpty()) {
                        // As with editing, a null or empty child list means the request names no
                        // reply to delete.
                        payload.put("parentId", comment.getChildren().get(0).getParentId());
                        payload.put("commentId", comment.getChildren().get(0).getId());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case ADD_COMMENT:

                try {
                    payload.put("type", CommentTarget.COMMENT.getCode());
                    payload.put("operation", CommentAction.ADD_COMMENT.getCode());
                    payload.put("mobile", userInfo.getPhoneNumber());
                    payload.put("appId", userInfo.getUuid());
                    payload.put("listingId", comment.getListingId());
                    // Adding a top-level comment takes its text from comment.getText(), so the
                    // caller sets the text on the Comment before building the request; no parentId
                    // or commentId is sent.
                    payload.put("comment", comment.getText());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case EDIT_COMMENT:

                try {
                    payload.put("type", CommentTarget.COMMENT.getCode());
                    payload.put("operation", CommentAction.EDIT_COMMENT.getCode());
                    payload.put("mobile", userInfo.getPhoneNumber());
                    payload.put("appId", userInfo.getUuid());
                    payload.put("listingId", comment.getListingId());
                    payload.put("comment", comment.getText());
                    // Editing targets the comment by its own id, with the new text already set on
                    // it.
                    payload.put("commentId", comment.getId());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case DELETE_COMMENT:

                try {
                    payload.put("type", CommentTarget.COMMENT.getCode());
                    payload.put("operation", CommentAction.DELETE_COMMENT.getCode());
                    payload.put("mobile", userInfo.getPhoneNumber());
                    payload.put("appId", userInfo.getUuid());
                    payload.put("listingId", comment.getListingId());
                    // Deleting sends only the comment id, with no text.
                    payload.put("commentId", comment.getId());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

        }

        return new StringEntity(payload.toString(), ContentType.APPLICATION_JSON);
    }

    @Override
    public RequestParams getParams() {
        return null;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }
}
