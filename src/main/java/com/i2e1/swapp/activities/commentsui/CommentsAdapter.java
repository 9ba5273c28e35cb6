/*
 * Backs the comments RecyclerView with fixed rows around the shared comment list. For an owner the
 * rows are a static row, one row per comment, then a load-previous footer; for anyone else a
 * header row for the user's own comment comes first. getItemViewType picks integer view types,
 * which onCreateViewHolder maps to holders, and onBindViewHolder subtracts the same offset of one
 * or two rows to find each comment. All holders report back through one CommentActionListener,
 * which switches the header between its two modes, redraws rows, or, when loading starts, posts a
 * call to the activity's loadComments.
 */
package com.i2e1.swapp.activities.commentsui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.commentsui.viewholder.CommentViewHolder;
import com.i2e1.swapp.activities.commentsui.viewholder.EditDeleteViewHolder;
import com.i2e1.swapp.activities.commentsui.viewholder.ExpandableCommentViewHolder;
import com.i2e1.swapp.activities.commentsui.viewholder.NewCommentViewHolder;
import com.i2e1.swapp.activities.commentsui.viewholder.ShowPreviousViewHolder;
import com.i2e1.swapp.activities.commentsui.viewholder.SpacerViewHolder;
import com.i2e1.swapp.model.Comment;

import java.util.ArrayList;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Comment> comments;
    private Context context;
    private Handler handler;
    private Runnable loadRunnable;
    private boolean ownerMode;
    private Comment selectedComment;
    /**
     * Type of the non-owner header row: 0 shows the new-comment editor and 1 the edit/delete view
     * for selectedComment.
     */
    private int headerMode = 0;
    private String listingId;

    public CommentsAdapter(Context context, ArrayList<Comment> comments, boolean isOwnerMode, String listingId) {
        this.ownerMode = isOwnerMode;
        this.context = context;
        this.comments = comments;
        this.listingId = listingId;
    }

    /**
     * A null argument resets the header to the editor but keeps any earlier selectedComment.
     */
    public void setSelectedComment(Comment selectedComment) {
        if (selectedComment != null) {
            this.selectedComment = selectedComment;
            headerMode = 1;
        } else
            headerMode = 0;
    }

    /**
     * True posts a loadComments call to the main thread; false removes that call if it has not run
     * yet.
     */
    private void setFakeLoading(boolean loading) {
        if (loading) {
            startLoadDelay();
        } else {
            cancelLoadDelay();
        }
    }

    private void startLoadDelay() {
        // Each start creates a new Handler and Runnable, so a cancel can remove only the most
        // recent one.
        handler = new Handler(Looper.getMainLooper());
        loadRunnable = new Runnable() {
            @Override
            public void run() {
                ((CommentsActivity) context).loadComments();
            }
        };

        // Posted with no delay, so it runs on the next main-loop turn unless it is cancelled
        // first.
        handler.post(loadRunnable);
    }

    private void cancelLoadDelay() {
        if (handler != null)
            handler.removeCallbacks(loadRunnable);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Types 0 and 1 are the two header modes, 2 the static row, 3 the footer, 4 a reply row
        // and 5 a comment in edit state.
        switch (viewType) {
            case 0:
                holder = new NewCommentViewHolder(inflateItem(parent, R.layout.layout_comment_edit_header_item));
                break;
            case 1:
                holder = new EditDeleteViewHolder(inflateItem(parent, R.layout.layout_user_comment_header_item));
                break;
            case 2:
                holder = new SpacerViewHolder(inflateItem(parent, R.layout.layout_static_comment_item));
                break;
            case 3:
                holder = new ShowPreviousViewHolder(inflateItem(parent, R.layout.layout_load_previous_footer_item));
                break;
            case 4:
                holder = new ExpandableCommentViewHolder(inflateItem(parent, R.layout.layout_comment_reply_item));
                break;
            case 5:
                holder = new CommentViewHolder(inflateItem(parent, R.layout.layout_comment_edit_item));
                break;
            default:
                holder = new ExpandableCommentViewHolder(inflateItem(parent, R.layout.layout_comment_reply_item));
                break;
        }
        return holder;
    }

    private View inflateItem(ViewGroup parent, int itemLayout) {
        return LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The comment index is the position minus the rows above it: one static row for an owner,
        // header plus static row otherwise. For a non-owner, position 2 binds comments.get(0).
        if (holder instanceof ExpandableCommentViewHolder) {
            if (ownerMode)
                ((ExpandableCommentViewHolder) holder).bind(listener, comments.get(position - 1), ownerMode);
            else
                ((ExpandableCommentViewHolder) holder).bind(listener, comments.get(position - 2), ownerMode);
        } else if (holder instanceof CommentViewHolder) {
            if (ownerMode)
                ((CommentViewHolder) holder).bind(listener, comments.get(position - 1), ownerMode);
            else
                ((CommentViewHolder) holder).bind(listener, comments.get(position - 2), ownerMode);
        } else if (holder instanceof NewCommentViewHolder) {
            ((NewCommentViewHolder) holder).bind(listener, selectedComment, listingId);
        } else if (holder instanceof ShowPreviousViewHolder) {
            ((ShowPreviousViewHolder) holder).bindState(listener, comments.isEmpty());
        } else if (holder instanceof SpacerViewHolder) {
            ((SpacerViewHolder) holder).bind(listener, comments.isEmpty());
        } else {
            ((EditDeleteViewHolder) holder).bind(listener, selectedComment);
        }
    }

    //Interface to listen to user action in each item
    private CommentActionListener listener = new CommentActionListener() {
        @Override
        public void onItemSelected(int position, Comment comment) {
            // The value is a code from the holder. 0 switches the header to edit/delete and 1 back
            // to the editor, both storing the comment and redrawing row 0; any other value does
            // nothing.
            switch (position) {
                case 0:
                    selectedComment = comment;
                    headerMode = 1;
                    notifyItemChanged(0);
                    break;
                case 1:
                    selectedComment = comment;
                    headerMode = 0;
                    notifyItemChanged(0);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            setFakeLoading(isLoading);
        }

        @Override
        public void onItemChanged(int index) {
            notifyItemChanged(index);
        }
    };

    @Override
    public int getItemCount() {
        // Extra rows are the static row and footer for an owner (2), plus the header otherwise
        // (3); four comments give 6 or 7 rows.
        return ownerMode ? comments.size() + 2 : comments.size() + 3;
    }

    private int resolveItemType(int position) {
        // The position passed in is already an index into comments.
        return comments.get(position).getStatus() == CommentMode.REPLY_EDIT ? 5 : 4;
    }

    @Override
    public int getItemViewType(int index) {
        if (ownerMode) {
            switch (index) {
                case 0:
                    return 2;
                default:
                    // The last row is always the footer. With two comments an owner gets row 0
                    // static, rows 1–2 for comments 0–1 and row 3 as the footer.
                    return index == getItemCount() - 1 ? 3 : resolveItemType(index - 1);
            }
        } else {
            switch (index) {
                case 0:
                    // The header's type is its current mode, 0 or 1.
                    return headerMode;
                case 1:
                    return 2;
                default:
                    return index == getItemCount() - 1 ? 3 : resolveItemType(index - 2);
            }
        }
    }
}
