/*
 * Models one comment and its nested replies as a tree parsed from JSON. Child comments are built
 * recursively from "childs". replyText and status hold local state that is set through setters and
 * not read from the JSON.
 */
package com.i2e1.swapp.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.i2e1.a.comment.CommentAction;
import com.i2e1.a.comment.CommentTarget;
import com.i2e1.swapp.activities.commentsui.CommentMode;

public class Comment {

    private String id;
    private String parentId;
    private String text;
    private String username;
    private CommentAction action;
    private CommentTarget target;
    private String appId;
    private String listingId;
    private String mobile;

    private String replyText;
    /**
     * Starts as NORMAL, so every new comment has a status even before any setter runs.
     */
    private CommentMode status = CommentMode.NORMAL;

    /**
     * Starts as an empty list, so getChildren returns null only after setChildren(null).
     */
    private List<Comment> children = new ArrayList<>();

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getUsername() {
        return username;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public String getListingId() {
        return listingId;
    }

    public void setListingId(String listingId) {
        this.listingId = listingId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Comment() {
    }

    public Comment(String text) {
        this.text = text;
    }

    /**
     * Fields are read in order, and a missing key ends the read. A missing "ParentId" (capital P)
     * leaves action, target, text and every later field null, and no children are parsed.
     */
    public Comment(JSONObject jObject) {

        try {

            id = jObject.getString("commentId");
            parentId = jObject.getString("ParentId");
            action = CommentAction.fromCode(jObject.getInt("operation"));
            target = CommentTarget.fromCode(jObject.getInt("type"));
            text = jObject.getString("comment");
            username = jObject.getString("commentUsername");
            listingId = jObject.getString("listingId");
            appId = jObject.getString("appId");
            mobile = jObject.getString("mobile");

            // optJSONArray returns null when "childs" is absent or is not an array, so a leaf
            // comment keeps its empty list.
            JSONArray array = jObject.optJSONArray("childs");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Each child runs this same constructor and catches its own errors. The loop
                    // stops only when an element is not a JSON object, and then the siblings after
                    // it are dropped.
                    Comment comment = new Comment(array.getJSONObject(i));
                    children.add(comment);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public List<Comment> getChildren() {
        return children;
    }

    public void setChildren(List<Comment> children) {
        // Stores the given list reference itself; later changes to that list show through
        // getChildren.
        this.children = children;
    }

    public String getReplyText() {
        return replyText;
    }

    public void setReplyText(String replyText) {
        this.replyText = replyText;
    }

    public CommentMode getStatus() {
        return status;
    }

    public void setStatus(CommentMode status) {
        this.status = status;
    }
}
