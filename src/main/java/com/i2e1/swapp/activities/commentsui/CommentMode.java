/*
 * Display states for a comment row; the adapter gives a REPLY_EDIT comment the edit layout and
 * every other state the reply layout.
 */
package com.i2e1.swapp.activities.commentsui;

public enum CommentMode {
    EDIT(1),
    NORMAL(3),
    REPLY_EXPAND(4),
    REPLY_COLLAPSE(5),
    REPLY_EDIT(6);

    private int value;

    CommentMode(int value) {
        this.value = value;
    }
}
