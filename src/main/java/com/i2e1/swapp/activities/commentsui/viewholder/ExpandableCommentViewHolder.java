/*
 * Renders a comment with at most its first reply, which can be expanded or collapsed. It has two
 * popup menus, one on the comment and one on the reply. Expand, collapse, reply and edit only
 * change the comment's status and ask the listener to redraw this position; the redraw calls bind,
 * and updateReplyState reads the status to choose the layout. Delete is the only action here that
 * makes a request: on success it drops all children and resets the status to NORMAL. The comment
 * and replyAllowed fields are set in bind and read by every handler.
 */
package com.i2e1.swapp.activities.commentsui.viewholder;

import android.support.constraint.Group;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.i2e1.api.ApiClient.ResponseCallback;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.commentsui.CommentActionListener;
import com.i2e1.swapp.activities.commentsui.CommentMode;
import com.i2e1.swapp.model.Comment;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.WebRequestUtils;
import de.hdodenhof.circleimageview.CircleImageView;
import com.i2e1.swapp.widget.CustomFontTextView;

public class ExpandableCommentViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {
    /**
     * Both menus and onMenuItemClick share these four ids, so each must stay distinct; Report uses
     * 0 in either menu.
     */
    private final int reportMenuId = 0;
    private final int replyMenuId = 1;
    private final int editMenuId = 2;
    private final int deleteMenuId = 3;
    private CustomFontTextView userName;
    private CircleImageView userImage;
    private CustomFontTextView commentText;
    private CustomFontTextView timestamp;
    private ImageView overflowButton;
    private ImageView arrowDown;
    private ImageView arrowUp;
    private CustomFontTextView viewReplyButton;
    private CustomFontTextView hideReplyButton;
    private Group hideReplyGroup;
    private Group showReplyGroup;
    private CustomFontTextView replyText;


    private ImageView replyOverflowButton;

    private PopupMenu commentMenu;
    private PopupMenu replyMenu;
    private CustomFontTextView replyTimestamp;
    /**
     * Set on each bind, but read only when a menu is first built.
     */
    private boolean replyAllowed;
    private CommentActionListener adapter;
    private Comment comment;

    public ExpandableCommentViewHolder(View itemView) {
        super(itemView);


        bindViews();
        setupListeners();

    }

    private void bindViews() {
        userImage = itemView.findViewById(R.id.user_image);
        userName = itemView.findViewById(R.id.user_name);
        timestamp = itemView.findViewById(R.id.timestamp);
        overflowButton = itemView.findViewById(R.id.overflow_menu);
        commentText = itemView.findViewById(R.id.comment);
        arrowDown = itemView.findViewById(R.id.arrow_down);
        viewReplyButton = itemView.findViewById(R.id.view_reply);
        arrowUp = itemView.findViewById(R.id.arrow_up);
        hideReplyButton = itemView.findViewById(R.id.hide_reply);

        replyTimestamp = itemView.findViewById(R.id.reply_timestamp);
        replyOverflowButton = itemView.findViewById(R.id.reply_overflowmenu);
        replyText = itemView.findViewById(R.id.reply);




        hideReplyGroup = itemView.findViewById(R.id.hide_reply_group);
        showReplyGroup = itemView.findViewById(R.id.show_reply_group);
    }

    private void setupListeners() {
        overflowButton.setOnClickListener(this);
        arrowUp.setOnClickListener(this);
        arrowDown.setOnClickListener(this);
        hideReplyButton.setOnClickListener(this);
        viewReplyButton.setOnClickListener(this);
        replyOverflowButton.setOnClickListener(this);

    }

    /**
     * The menu is built on the first tap and then kept, so its items follow replyAllowed as it was
     * at that first tap. Later binds with another value keep the old items.
     */
    private void createCommentMenu() {

        commentMenu = new PopupMenu(itemView.getContext(), overflowButton);
        commentMenu.getMenu().add(0, reportMenuId, 0, "Report");
        if (replyAllowed) {
            commentMenu.getMenu().add(0, replyMenuId, 0, "Reply");
        }
        commentMenu.setOnMenuItemClickListener(this);
    }

    private void showCommentMenu() {
        if (commentMenu == null) {
            createCommentMenu();
        }
        commentMenu.show();
    }

    /**
     * With replies allowed the reply menu offers Edit and Delete; otherwise it offers only Report.
     * Like the comment menu, it is built once and reused.
     */
    private void createReplyMenu() {
        replyMenu = new PopupMenu(itemView.getContext(), replyOverflowButton);

        if (replyAllowed) {
            replyMenu.getMenu().add(0, editMenuId, 0, "Edit");
            replyMenu.getMenu().add(0, deleteMenuId, 0, "Delete");
        } else {
            replyMenu.getMenu().add(0, reportMenuId, 0, "Report");
        }
        replyMenu.setOnMenuItemClickListener(this);
    }

    private void showReplyMenu() {
        if (replyMenu == null) {
            createReplyMenu();
        }
        replyMenu.show();
    }

    public void bind(CommentActionListener adapter, Comment comment, boolean isReplyAllowed) {
        this.adapter = adapter;
        this.replyAllowed = isReplyAllowed;
        this.comment = comment;

        updateReplyState();
    }

    /**
     * REPLY_EXPAND takes the expanded layout, and so does every status other than REPLY_COLLAPSE,
     * including NORMAL and REPLY_EDIT. Only REPLY_COLLAPSE shows the collapsed layout.
     */
    private void updateReplyState() {
        switch (comment.getStatus()) {
            case REPLY_EXPAND:
                bindTexts();
                showReplies();
                break;
            case REPLY_COLLAPSE:
                bindTexts();
                collapseReplies();
                break;
            default:
                bindTexts();
                showReplies();
                break;
        }
    }

    private void bindTexts() {
        userName.setText(comment.getUsername());
        commentText.setText(comment.getText());
    }

    private void reportComment() {
        AppUtils.showToast(itemView.getContext(), "report");
    }


    /**
     * The request sends the parent comment. After success the children list is set to null, so
     * showReplies hides both groups on the redraw.
     */
    private void deleteComment() {
        WebRequestUtils.deleteReply(comment, new ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {
                comment.setChildren(null);
                comment.setStatus(CommentMode.NORMAL);
                adapter.onItemChanged(getAdapterPosition());
                AppUtils.showToast(itemView.getContext(), "comment deleted successfully ");
            }

            @Override
            public void onError(BaseResponse response) {
                AppUtils.showToast(itemView.getContext(), "failed to delete comment, try again");
            }

        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            // Report on either the comment or the reply only shows a toast; it makes no request.
            case reportMenuId:
                reportComment();
                break;
            case replyMenuId:
                // Reply and Edit both switch the comment to REPLY_EDIT and leave the editing view
                // to whatever the listener binds at this position.
                comment.setStatus(CommentMode.REPLY_EDIT);
                adapter.onItemChanged(getAdapterPosition());
                break;

            case editMenuId:
                comment.setStatus(CommentMode.REPLY_EDIT);
                adapter.onItemChanged(getAdapterPosition());
                break;

            case deleteMenuId:
                deleteComment();
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * With no children or a null list, both groups are hidden. With at least one child,
     * showReplyGroup is hidden and hideReplyGroup shows the first child's text; any later children
     * are not shown.
     */
    private void showReplies() {
        if (comment.getChildren() == null || comment.getChildren().isEmpty()) {
            hideReplyGroup.setVisibility(View.GONE);
            showReplyGroup.setVisibility(View.GONE);
        } else {
            if(showReplyGroup.getVisibility()==View.VISIBLE){
                showReplyGroup.setVisibility(View.GONE);
            }
            hideReplyGroup.setVisibility(View.VISIBLE);
            replyText.setText(comment.getChildren().get(0).getText());
        }

    }

    /**
     * Only swaps the visibility of the two groups; replyText keeps the text from the last expand.
     */
    private void collapseReplies() {

        hideReplyGroup.setVisibility(View.GONE);
        showReplyGroup.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Arrow and label share a case so either one expands; the view is redrawn through the
            // listener rather than here.
            case R.id.arrow_down:
            case R.id.view_reply:
                comment.setStatus(CommentMode.REPLY_EXPAND);
                adapter.onItemChanged(getAdapterPosition());

                break;

            case R.id.arrow_up:
            case R.id.hide_reply:
                comment.setStatus(CommentMode.REPLY_COLLAPSE);
                adapter.onItemChanged(getAdapterPosition());
                break;


            case R.id.overflow_menu:
                showCommentMenu();
                break;

            case R.id.reply_overflowmenu:
                showReplyMenu();
                break;


            default:
                break;
        }
    }


}
