/*
 * Lists the active bookmarks from the local database, each joined to its stored place. The user
 * can remove a bookmark or return to the caller with one to show on a map. bookmarks and places
 * are parallel lists sharing each index: refreshBookmarks fills them together and a removal
 * shrinks them together, since the map result sends places with the tapped position. The result
 * stays RESULT_CANCELED unless a place is picked. Removing a bookmark marks it inactive and
 * hidden, writes it back locally and starts a server sync.
 */
package com.i2e1.swapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.model.SessionRecord;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.WebRequestUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class ManageMyBookmarksActivity extends AppCompatActivity {
    private RecyclerView bookmarkList;
    private View emptyView;

    private BookmarkAdapter adapter;

    /**
     * Parallel to places: entry i here belongs with entry i there.
     */
    private ArrayList<SessionRecord> bookmarks = new ArrayList<>();
    /**
     * Holds the looked-up marker for every bookmark, null ones included, so indexes stay aligned
     * with bookmarks.
     */
    private ArrayList<ListingMarker> places = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_my_bookmarks);
        AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(this, "Saved Linqs");
        AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("SavedLinqOpen", "SavedLinqOpen", null);
        // Back or up returns cancelled; only the view-on-map button replaces this with RESULT_OK.
        setResult(RESULT_CANCELED);
        // The views and the adapter must exist before refreshBookmarks touches them.
        setupRecyclerView();
        refreshBookmarks();
    }

    /**
     * Rebuilds both lists from the database and switches between the list and the empty view. For
     * example, zero active bookmarks shows llNoItems and hides the RecyclerView.
     */
    private void refreshBookmarks() {
        bookmarks.clear();
        places.clear();

        bookmarks.addAll(LocalDatabaseUtils.getInstance(AppController.getInstance()).getActiveBookmarks());

        LocalDatabaseUtils localDatabaseUtils = LocalDatabaseUtils.getInstance(AppController.getInstance());
        for (SessionRecord sessionRecord : bookmarks) {
            // Looks up the place by the bookmark key and attaches it to the record, where the
            // adapter reads it back through getDetails.
            ListingMarker marker = localDatabaseUtils.getMarker(sessionRecord.getKey());
            sessionRecord.setDetails(marker);

            places.add(marker);
        }

        if (bookmarks.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            bookmarkList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            bookmarkList.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    private void setupRecyclerView() {
        setupToolbar();
        bookmarkList = (RecyclerView) findViewById(R.id.rvMyBookmarks);
        emptyView = findViewById(R.id.llNoItems);

        adapter = new BookmarkAdapter();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        bookmarkList.setLayoutManager(linearLayoutManager);
        bookmarkList.setNestedScrollingEnabled(false);
        bookmarkList.setHasFixedSize(false);
        bookmarkList.setAdapter(adapter);

    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.label_saved_linqs);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder> {

        @Override
        public BookmarkViewHolder onCreateViewHolder(ViewGroup parent,
                                            int viewType) {
            View bookmarkView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_my_bookmark_list_item, parent, false);
            return new BookmarkViewHolder(bookmarkView);
        }

        @Override
        public void onBindViewHolder(BookmarkViewHolder holder,
                                     final int position) {
            // Only the last row hides its divider: with 3 bookmarks, rows 0 and 1 show it and row
            // 2 does not.
            holder.dividerView.setVisibility(position == bookmarks.size() - 1 ? View.INVISIBLE : View.VISIBLE);

            final SessionRecord bookmark = bookmarks.get(position);

            // A bookmark whose place is not stored locally has no details: it shows its key.
            if (bookmark.getDetails() == null) {
                holder.nameView.setText(bookmark.getKey());
            } else if (!TextUtils.isEmpty(bookmark.getDetails().getName())) {
                holder.nameView.setText(bookmark.getDetails().getName());
            } else {
                holder.nameView.setText(bookmark.getDetails().getWifiSsid());
            }

            // Shows "Others" when the place is missing or its category is empty.
            holder.categoryView.setText(bookmark.getDetails() == null || TextUtils.isEmpty(bookmark.getDetails().getCategory()) ? "Others" : bookmark.getDetails().getCategory());
            holder.savedTimeView.setText("Saved on " + bookmark.getLastModifiedText());

            // Without a place the map button is disabled and dimmed to 0.6 alpha, because the map
            // result needs a place at this index.
            holder.viewOnMapButton.setEnabled(bookmark.getDetails() != null);
            holder.viewOnMapButton.setAlpha(bookmark.getDetails() != null ? 1f : 0.6f);

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Soft delete: the record is flagged inactive and hidden with a new
                    // modification time, written back through insertBookmark, then synced.
                    bookmark.setActive(false);
                    bookmark.setVisible(false);
                    bookmark.setLastModifiedDate(Calendar.getInstance().getTimeInMillis());
                    LocalDatabaseUtils.getInstance(AppController.getInstance()).insertBookmark(bookmark);
                    WebRequestUtils.syncBookmarksToServer();

                    // Both lists drop the same index to stay aligned. position is the one captured
                    // at bind time, and notifyDataSetChanged rebinds every row so later rows pick
                    // up their new positions.
                    bookmarks.remove(position);
                    places.remove(position);
                    adapter.notifyItemRemoved(position);
                    adapter.notifyDataSetChanged();
                    if (bookmarks.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                        bookmarkList.setVisibility(View.GONE);
                    }
                }
            });
            holder.viewOnMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result carries the whole places list with the tapped index, plus the
                    // saved-linqs label as the query, under the extra keys the caller reads.
                    Intent intent = new Intent();

                    Bundle args = new Bundle();
                    args.putString("extra_query", getString(R.string.label_saved_linqs));
                    args.putString("extra_type", "search_results");
                    args.putInt("extra_position", position);
                    args.putParcelableArrayList("extra_list", places);
                    intent.putExtras(args);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return bookmarks.size();
        }

        /**
         * Looks up the row's views once per inflated row, so binding only sets text, visibility
         * and listeners.
         */
        protected class BookmarkViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameView;
            private final TextView categoryView;
            private final TextView savedTimeView;
            private final View removeButton;
            private final View viewOnMapButton;
            private final View dividerView;

            public BookmarkViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.tvBookmarkName);
                categoryView = (TextView) itemView.findViewById(R.id.tvCategory);
                savedTimeView = (TextView) itemView.findViewById(R.id.tvSavedTime);

                removeButton = itemView.findViewById(R.id.tvRemoveBookmark);
                viewOnMapButton = itemView.findViewById(R.id.tvViewOnMap);

                dividerView = itemView.findViewById(R.id.divider_bottom);
            }
        }
    }
}
