/*
 * Renders the row above the comments, which either offers to load earlier ones or states that none
 * are left. Tapping the button shows the progress bar and reports loading true to the listener.
 * Tapping the progress bar hides it and reports false. Each bindState hides the progress again.
 */
package com.i2e1.swapp.activities.commentsui.viewholder;

import android.support.constraint.Group;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.commentsui.CommentActionListener;
import com.i2e1.swapp.widget.CustomFontTextView;

public class ShowPreviousViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private CustomFontTextView showPreviousButton;
    private CommentActionListener adapter;
    private ProgressBar progressBar;
    private CustomFontTextView noCommentsText;
    private Group noCommentGroup;
    private ImageView showInfoButton;

    public ShowPreviousViewHolder(View view) {
        super(view);
        showPreviousButton = view.findViewById(R.id.show_previous_button);
        progressBar = view.findViewById(R.id.progressBar);
        noCommentGroup = view.findViewById(R.id.no_comment_group);
        noCommentsText = view.findViewById(R.id.no_comments);
        showInfoButton = view.findViewById(R.id.show_info);

        setupListeners();
    }


    private void setupListeners() {
        showPreviousButton.setOnClickListener(this);
        progressBar.setOnClickListener(this);
    }

    /**
     * With showNoMoreComments true the no-comment group is shown and the button hidden; false does
     * the reverse.
     */
    public void bindState(CommentActionListener adapter, boolean showNoMoreComments) {
        this.adapter = adapter;
        if (showNoMoreComments) {
            noCommentGroup.setVisibility(View.VISIBLE);
            showPreviousButton.setVisibility(View.GONE);
        } else {
            noCommentGroup.setVisibility(View.GONE);
            showPreviousButton.setVisibility(View.VISIBLE);
        }
        // Called on every bind, so a recycled row never keeps a spinner from an earlier load.
        hideProgress();
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.show_previous_button:
                showProgress();
                adapter.onLoadingChanged(true);
                break;

            // The progress bar has its own click listener, so tapping it ends the loading state.
            case R.id.progressBar:
                hideProgress();
                adapter.onLoadingChanged(false);
                break;
        }
    }
}
