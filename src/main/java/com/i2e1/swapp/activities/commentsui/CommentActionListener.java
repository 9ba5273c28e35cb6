/*
 * Callbacks that comment rows use to report a selection, a change in loading state, or an item
 * that needs redrawing.
 */
package com.i2e1.swapp.activities.commentsui;

import com.i2e1.swapp.model.Comment;

public interface CommentActionListener {

    void onItemSelected(int pos, Comment comment);

    void onLoadingChanged(boolean isLoading);

    void onItemChanged(int index);

}
