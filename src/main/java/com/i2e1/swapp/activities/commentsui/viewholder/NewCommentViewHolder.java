/*
 * Renders the form for writing a comment and sends it. The comment passed to bind is the shared
 * draft: a TextWatcher copies each change of the input into it, so its text survives rebinding. On
 * submit, a bound comment with an id is sent as an edit. Otherwise a new Comment is built from the
 * input for the listing id. Either way, a successful response stores the server's id and time and
 * hands the comment to the listener with 0.
 */
package com.i2e1.swapp.activities.commentsui.viewholder;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.i2e1.api.ApiClient.ResponseCallback;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.ManageCommentsResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.commentsui.CommentActionListener;
import com.i2e1.swapp.model.Comment;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.UserPrefs;
import com.i2e1.swapp.util.WebRequestUtils;

public class NewCommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private CardView addCommentButton;
    private EditText userNameInput;
    private EditText commentInput;
    private CommentActionListener adapter;
    private Comment comment;
    private String listingId;

    public NewCommentViewHolder(View view) {
        super(view);
        userNameInput = view.findViewById(R.id.user_name_edittext);
        commentInput = view.findViewById(R.id.comment_edittext);
        addCommentButton = view.findViewById(R.id.add_comment_button);

        setupListeners();
    }

    private void setupListeners() {
        addCommentButton.setOnClickListener(this);
        // Both callbacks copy the whole input into the draft; the later afterTextChanged call is
        // what leaves the draft equal to the new text.
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (comment != null) comment.setText(commentInput.getText().toString());
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (comment != null) comment.setText(commentInput.getText().toString());
            }
        });
    }

    public void bind(CommentActionListener adapter, final Comment comment, String listingId) {
        this.adapter = adapter;
        this.comment = comment;
        this.listingId = listingId;

        // A null or empty stored name leaves the name field as it is.
        if (UserPrefs.getInstance(itemView.getContext()).getUserName() != null &&
                !UserPrefs.getInstance(itemView.getContext()).getUserName().equals("")) {
            userNameInput.setText(UserPrefs.getInstance(itemView.getContext()).getUserName());
        }

        // This runs after this.comment is assigned, so the watcher writes the same text back into
        // the draft. With a null comment the input keeps any text it already held.
        if (comment != null) {
            commentInput.setText(comment.getText());
        }

    }

    /**
     * Sends a new comment, or the edit of the selected one (which has an id).
     */
    private void submitComment(final Comment comment) {
        // The text is captured before sending and written back on success, so the stored text is
        // what was sent even if the watcher changed the draft meanwhile.
        final String sentText = comment.getText();

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {
                BaseResponse response = ResponseParser.parse("ManageCommentsParam", responseString);
                if (response.status == 0) {
                    ManageCommentsResponse res = (ManageCommentsResponse) response;
                    comment.setReplyText(res.time);
                    // After this the comment has an id, so a later submit of the same object goes
                    // through editComment.
                    comment.setId(res.commentId);

                    comment.setText(sentText);
                    adapter.onItemSelected(0, comment);
                    AppUtils.showToast(itemView.getContext(), "comment added successfully ");
                } else {
                    AppUtils.showToast(itemView.getContext(), "failed to add comment, try again");
                }
            }

            @Override
            public void onError(BaseResponse response) {
                AppUtils.showToast(itemView.getContext(), "failed to add comment, try again");
            }

        };
        // A non-null id alone decides between an edit and an add.
        if (comment.getId() != null) {
            WebRequestUtils.editComment(comment, callback);
        } else {
            WebRequestUtils.addComment(comment, callback);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_comment_button:
                if (commentInput.getText().toString().equals("")) {
                    AppUtils.showToast(itemView.getContext(), "Please enter a comment");
                } else if (comment != null && comment.getId() != null) {
                    submitComment(comment);
                } else {
                    Comment newComment = new Comment(commentInput.getText().toString());
                    newComment.setListingId(listingId);
                    submitComment(newComment);
                }
                break;

            default:
                break;
        }
    }
}
