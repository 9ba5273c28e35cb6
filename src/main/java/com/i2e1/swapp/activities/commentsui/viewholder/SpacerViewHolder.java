/*
 * Holds an empty row whose visibility is set on each bind, so space appears only when the caller
 * asks for it.
 */
package com.i2e1.swapp.activities.commentsui.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.i2e1.swapp.activities.commentsui.CommentActionListener;

public class SpacerViewHolder extends RecyclerView.ViewHolder {
    private CommentActionListener adapter;

    public SpacerViewHolder(View view) {
        super(view);
    }

    public void bind(CommentActionListener adapter, boolean isSpaceNeeded) {
        this.adapter = adapter;

        // GONE removes the item's layout space rather than only hiding its content.
        if (isSpaceNeeded) {
            itemView.setVisibility(View.VISIBLE);
        } else {
            itemView.setVisibility(View.GONE);
        }
    }
}
