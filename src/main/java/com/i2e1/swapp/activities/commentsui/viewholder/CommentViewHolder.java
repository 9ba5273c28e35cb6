/*
 * Renders one comment row with an inline reply editor and a report menu, and sends that reply to
 * the server. bind stores the listener, the comment and whether replies are allowed, fills the
 * texts and shows or hides the editor. Tapping add_reply picks addReply when the comment has no
 * children and editReply otherwise. Both callbacks write the result into the comment's first child
 * through saveReply, reset its status to NORMAL and ask the listener to redraw this position.
 * Every handler reads the comment field, so bind must run before any click is handled.
 */
package com.i2e1.swapp.activities.commentsui.viewholder;

import android.support.constraint.Group;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.i2e1.api.ApiClient.ResponseCallback;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.ManageCommentsResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.commentsui.CommentActionListener;
import com.i2e1.swapp.activities.commentsui.CommentMode;
import com.i2e1.swapp.model.Comment;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.WebRequestUtils;
import de.hdodenhof.circleimageview.CircleImageView;
import com.i2e1.swapp.widget.CustomFontTextView;

import java.util.ArrayList;

public class CommentViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {
    private CustomFontTextView userName;
    private CircleImageView userImage;
    private CustomFontTextView commentText;
    private CustomFontTextView timestamp;
    private EditText replyInput;
    private Group editReplyGroup;
    private PopupMenu overflowMenu;
    private ImageView overflowButton;
    private CustomFontTextView addReplyButton;
    /**
     * Set on each bind; it decides whether the reply editor is shown.
     */
    private boolean replyAllowed;
    private Comment comment;
    private CommentActionListener adapter;
    /**
     * The last toast shown by showToast, kept so the next message can cancel it.
     */
    private Toast toast;

    public CommentViewHolder(View itemView) {
        super(itemView);

        userImage = itemView.findViewById(R.id.user_image);
        userName = itemView.findViewById(R.id.user_name);
        timestamp = itemView.findViewById(R.id.timestamp);
        overflowButton = itemView.findViewById(R.id.overflow_menu);
        commentText = itemView.findViewById(R.id.comment);
        replyInput = itemView.findViewById(R.id.enter_reply);
        addReplyButton = itemView.findViewById(R.id.add_reply);
        editReplyGroup = itemView.findViewById(R.id.edit_reply_group);

        setupListeners();
    }

    /**
     * Prefills the editor with the text of the first child, the only reply this row handles. With
     * no children or a null list the field is cleared, so text from a previously bound comment
     * does not remain.
     */
    private void showReplyEditor() {
        editReplyGroup.setVisibility(View.VISIBLE);
        if (comment.getChildren() != null && !comment.getChildren().isEmpty()) {
            replyInput.setText(comment.getChildren().get(0).getText());
        } else {
            replyInput.setText("");
        }
    }


    private void setupListeners() {
        overflowButton.setOnClickListener(this);
        addReplyButton.setOnClickListener(this);

        replyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * The popup is built on first use, anchored to the overflow button, and reused afterwards. Its
     * single item, Report, has id 0, which onMenuItemClick switches on.
     */
    private void createOverflowMenu() {
        overflowMenu = new PopupMenu(itemView.getContext(), overflowButton);
        overflowMenu.getMenu().add(0, 0, 0, "Report");

        overflowMenu.setOnMenuItemClickListener(this);
    }

    private void showOverflowMenu() {
        if (overflowMenu == null) {
            createOverflowMenu();
        }
        overflowMenu.show();
    }

    /**
     * Must be called before any click reaches this holder, since the click and menu handlers
     * dereference comment and adapter.
     */
    public void bind(CommentActionListener adapter, Comment comment, boolean isReplyAllowed) {
        this.adapter = adapter;
        this.comment = comment;
        this.replyAllowed = isReplyAllowed;

        bindTexts();
        if (replyAllowed) {
            showReplyEditor();
        } else {
            // Hiding the group is needed because a recycled holder may have shown the editor for
            // an earlier comment.
            editReplyGroup.setVisibility(View.GONE);
        }
    }

    private void bindTexts() {
        userName.setText(comment.getUsername());
        commentText.setText(comment.getText());
        timestamp.setText(comment.getReplyText());
    }

    private void reportComment() {
        showToast("reported");
    }


    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            // Id 0 is the Report item added in createOverflowMenu.
            case 0:
                reportComment();
                break;
            case 1:
                comment.setStatus(CommentMode.REPLY_EDIT);
                adapter.onItemChanged(getAdapterPosition());
                break;
            default:
                break;
        }
        // Returning true marks the menu click as handled.
        return true;
    }

    private void showToast(String message) {
        // Cancelling the previous toast lets a quick second message replace the first instead of
        // queueing behind it.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(itemView.getContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Stores the server's reply as target's single child. With no children a one-element list is
     * created; otherwise child 0 is overwritten in place. For example, with target id 7 and a
     * response carrying commentId 12 and a time, the child gets the text, id 12, parent id 7 and
     * that time as its reply text.
     */
    private void saveReply(ManageCommentsResponse response, Comment target, String text) {
        if (target.getChildren() == null || target.getChildren().isEmpty()) {
            ArrayList<Comment> childList = new ArrayList<Comment>();

            Comment childComment = new Comment(text);
            childComment.setReplyText(response.time);
            childComment.setId(response.commentId);
            childComment.setParentId(target.getId());
            childList.add(0, childComment);
            target.setChildren(childList);

        } else {

            target.getChildren().get(0).setText(text);
            target.getChildren().get(0).setId(response.commentId);
            target.getChildren().get(0).setParentId(target.getId());
            target.getChildren().get(0).setReplyText(response.time);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.overflow_menu:
                showOverflowMenu();
                break;

            case R.id.add_reply:
                // An empty input only shows a hint and sends nothing; text made only of spaces
                // passes this check.
                if (replyInput.getText().toString().equals("")) {
                    showToast("please enter reply");
                } else if (comment.getChildren() == null || comment.getChildren().isEmpty()) {
                    addReply(replyInput.getText().toString());
                } else {
                    editReply(replyInput.getText().toString());
                }
                break;

            default:
                break;
        }
    }


    /**
     * The current comment and text are captured in finals, so the response updates the comment
     * that was sent even if bind points this holder at another comment before the response
     * returns.
     */
    private void addReply(String text) {
        final Comment target = comment;
        final String sentText = text;

        WebRequestUtils.addReply(target, text, new ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {
                BaseResponse response = ResponseParser.parse("ManageCommentsParam", responseString);
                // Only status 0 applies the result; any other status leaves the comment as it was
                // and shows no message.
                if (response.status == 0) {
                    ManageCommentsResponse res = (ManageCommentsResponse) response;
                    saveReply(res, target, sentText);
                    target.setStatus(CommentMode.NORMAL);
                    adapter.onItemChanged(getAdapterPosition());
                    AppUtils.showToast(itemView.getContext(), "reply added successfully ");
                }

            }

            @Override
            public void onError(BaseResponse response) {
                // A failed request leaves the comment and the input untouched, so the user can tap
                // again.
                AppUtils.showToast(itemView.getContext(), "failed to add reply, try again");
            }

        });
    }


    /**
     * Mirrors addReply but sends the edit request; the success path is the same, with saveReply
     * overwriting the first child.
     */
    private void editReply(String text) {
        final Comment target = comment;
        final String sentText = text;

        WebRequestUtils.editReply(target, text, new ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {
                BaseResponse response = ResponseParser.parse("ManageCommentsParam", responseString);
                if (response.status == 0) {
                    ManageCommentsResponse res = (ManageCommentsResponse) response;
                    saveReply(res, target, sentText);
                    target.setStatus(CommentMode.NORMAL);
                    adapter.onItemChanged(getAdapterPosition());
                    AppUtils.showToast(itemView.getContext(), "reply edited successfully ");
                }

            }

            @Override
            public void onError(BaseResponse response) {
                AppUtils.showToast(itemView.getContext(), "failed to edit reply, try again");
            }

        });
    }
}
