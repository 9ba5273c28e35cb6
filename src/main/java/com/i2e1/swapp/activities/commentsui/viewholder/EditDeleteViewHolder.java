/*
 * Renders the signed-in user's own comment with an Edit and Delete menu. The name shown comes from
 * UserPrefs, not from the comment. Both menu actions end by calling the listener's onItemSelected
 * with 1 and the comment. A delete first removes the comment on the server and then blanks its
 * text and id locally.
 */
package com.i2e1.swapp.activities.commentsui.viewholder;

import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.i2e1.api.ApiClient.ResponseCallback;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.commentsui.CommentActionListener;
import com.i2e1.swapp.model.Comment;
import com.i2e1.swapp.util.UserPrefs;
import com.i2e1.swapp.util.WebRequestUtils;
import de.hdodenhof.circleimageview.CircleImageView;
import com.i2e1.swapp.widget.CustomFontTextView;

public class EditDeleteViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {
    private CustomFontTextView userName;
    private CircleImageView userImage;
    private CustomFontTextView commentText;
    private ImageView menuButton;
    private PopupMenu overflowMenu;
    private CommentActionListener adapter;
    private Comment comment;

    public EditDeleteViewHolder(View itemView) {
        super(itemView);
        userImage = itemView.findViewById(R.id.user_image);
        userName = itemView.findViewById(R.id.user_name);
        commentText = itemView.findViewById(R.id.comment);
        menuButton = itemView.findViewById(R.id.edit_delete_menu);
        setupListeners();
        // The menu is built here, so it exists before any tap reaches showMenu.
        createMenu();
    }


    private void setupListeners() {
        menuButton.setOnClickListener(this);
    }

    /**
     * Item ids 0 and 1 are what onMenuItemClick switches on: 0 edits and 1 deletes.
     */
    private void createMenu() {

        overflowMenu = new PopupMenu(itemView.getContext(), menuButton);
        overflowMenu.getMenu().add(0, 0, 0, "Edit");
        overflowMenu.getMenu().add(0, 1, 1, "Delete");

        overflowMenu.setOnMenuItemClickListener(this);
    }

    private void showMenu() {
        if (overflowMenu == null) {
            createMenu();
        }
        overflowMenu.show();
    }

    /**
     * A null or empty stored user name leaves whatever name the view already shows; a null comment
     * leaves the comment text as it was.
     */
    public void bind(CommentActionListener adapter, Comment comment) {
        this.adapter = adapter;
        this.comment = comment;

        if (UserPrefs.getInstance(itemView.getContext()).getUserName() != null
                && !UserPrefs.getInstance(itemView.getContext()).getUserName().equals("")) {
            userName.setText(UserPrefs.getInstance(itemView.getContext()).getUserName());
        }

        if (comment != null) {
            commentText.setText(comment.getText());
        }
    }

    /**
     * Edit makes no request; it only hands the unchanged comment to the listener with 1.
     */
    private void editComment() {

        adapter.onItemSelected(1, comment);
        Toast.makeText(itemView.getContext(), "Edit", Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes the comment on the server; the header then offers an empty new comment.
     */
    private void deleteComment() {

        WebRequestUtils.deleteComment(comment, new ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {
                // Clearing the text and id turns the object back into an unsaved comment. With a
                // null id, NewCommentViewHolder's submit path sends it through addComment rather
                // than editComment.
                comment.setText("");
                comment.setId(null);
                adapter.onItemSelected(1, comment);
                Toast.makeText(itemView.getContext(), "Delete", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(BaseResponse response) {
                // On failure the comment keeps its text and id.
                Toast.makeText(itemView.getContext(), "failed to delete comment, try again", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 0:
                editComment();
                break;
            case 1:
                deleteComment();
                break;
            default:
                Toast.makeText(itemView.getContext(), "Delete", Toast.LENGTH_SHORT).show();
                break;
        }
        // Returning true marks the menu click as handled.
        return true;
    }

    @Override
    public void onClick(View view) {
        int id=view.getId();
        switch (id){
            case R.id.edit_delete_menu:
                showMenu();
                break;

            default:
                break;
        }
    }
}
