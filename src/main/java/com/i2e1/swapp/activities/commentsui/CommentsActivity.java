/*
 * Lists the comments on a map listing, which arrives as a parcelable extra together with a flag
 * for whether the viewer owns it. For a non-owner, the user's own comment is fetched first and
 * becomes the adapter's header, and only then do the paged listing comments follow; an owner goes
 * straight to the pages. Each response is parsed by ResponseParser.ParseTask and appended to one
 * list that the adapter holds by reference, so a new page needs only a change notification.
 * Network errors hide the list and show an error text. Pulling to refresh while that text is
 * visible calls loadUserComments again; otherwise it just dismisses the indicator.
 */
package com.i2e1.swapp.activities.commentsui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.i2e1.api.ApiClient.ResponseCallback;
import com.i2e1.a.request.CommentsRequest;
import com.i2e1.a.request.GetCommentsRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.CommentsResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.BaseActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.Comment;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.widget.CustomFontTextView;
import com.loopj.android.http.RequestHandle;

import java.util.ArrayList;

public class CommentsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private CommentsAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private boolean isMarkerOwner;
    private ListingMarker selectedMarker;
    private CustomFontTextView errorText;

    private RequestHandle request;
    /**
     * Number of the last page requested; 0 before any load, so the first request asks for page 1.
     */
    private int page = 0;

    /**
     * The adapter reads this same list object, so rows appear only through additions here followed
     * by a notify call.
     */
    private ArrayList<Comment> comments = new ArrayList<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_comment);
        if (getIntent() != null && getIntent().getExtras() != null) {
            selectedMarker = getIntent().getParcelableExtra("EXTRA_SELECTED_MARKER");
            isMarkerOwner = getIntent().getBooleanExtra("EXTRA_IS_MARKER_OWNER", false);
        }
        AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(this, "Comments");
        setupToolbar();
        findViews();
        bindListeners();
        showRefreshing();
        // The owner sees the comments to reply to; anyone else gets their own comment on top first.
        if (isMarkerOwner) {
            setupRecyclerView();
            loadComments();
        } else
            loadUserComments();
    }

    private void loadUserComments() {
        // The request is built with 1 and the listing id; the response is parsed as the user's own
        // comments.
        CommentsRequest ureq = new CommentsRequest(1, selectedMarker.getListingId());
        request = AppController.getConnectionHelper().sendRequest(
                AppController.getInstance(),
                ureq,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String jsonbody) {
                        new ResponseParser.ParseTask("GetUserCommentsParam", jsonbody, new ResponseParser.ResponseCallback() {
                            @Override
                            public void onResponse(BaseResponse response) {
                                // Status 0 means success. Only then is the adapter created, so for
                                // a non-owner the adapter exists only after this response, which
                                // is why loadComments is chained below.
                                if (response.status == 0) {
                                    hideRefreshing();
                                    // Builds a new adapter on every successful call, refresh
                                    // retries included, so the header set next goes to the adapter
                                    // that is on screen.
                                    setupRecyclerView();
                                    // With no own comment the header stays in mode 0, the
                                    // new-comment editor. Otherwise the first returned comment is
                                    // selected and the header switches to mode 1, edit/delete.
                                    if (!((CommentsResponse) response).comments.isEmpty()) {
                                        adapter.setSelectedComment(((CommentsResponse) response).comments.get(0));
                                    }
                                    // Row 0 is the header for a non-owner, so only that row is
                                    // redrawn.
                                    adapter.notifyItemChanged(0);
                                    // The listing pages start only after the header is in place,
                                    // because loadComments notifies the adapter created just
                                    // above.
                                    loadComments();
                                } else {
                                    showLoadError();
                                }

                            }
                        }).execute();
                    }

                    @Override
                    public void onError(BaseResponse response) {
                        Logger.logInfo("error code " + response);
                        showLoadError();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void hideRefreshing() {
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
    }

    private void showLoadError() {
        hideRefreshing();
        recyclerView.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the next page of the listing's comments (newest first), so each call adds older ones.
     */
    void loadComments() {
        // Pre-increment: the first call sends page 1, the next page 2, and so on.
        GetCommentsRequest ureq = new GetCommentsRequest(++page, selectedMarker.getListingId());
        request = AppController.getConnectionHelper().sendRequest(
                AppController.getInstance(),
                ureq,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String jsonbody) {
                        new ResponseParser.ParseTask("GetCommentsParam", jsonbody, new ResponseParser.ResponseCallback() {
                            @Override
                            public void onResponse(BaseResponse response) {
                                // The indicator is dismissed whatever the status; a non-zero
                                // status leaves the list unchanged and shows no error.
                                hideRefreshing();
                                if (response.status == 0) {
                                    // Appended at the end, so each older page extends the list
                                    // downward.
                                    comments.addAll(((CommentsResponse) response).comments);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }).execute();
                    }

                    @Override
                    public void onError(BaseResponse response) {
                        Logger.logInfo("error code " + response);
                        // Undoes the pre-increment, so the same page number is asked for next
                        // time; after a failed page 2, page is back to 1.
                        page--;
                        showLoadError();
                    }
                });
    }

    @Override
    public void onClick(View v) {

    }

    private void bindListeners() {
        refreshLayout.setOnRefreshListener(this);
        errorText.setOnClickListener(this);
    }

    private void showRefreshing() {
        // Posted to the view's queue, so it runs after the current layout work instead of directly
        // inside onCreate.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
    }

    private void findViews() {
        recyclerView = (RecyclerView) findViewById(R.id.comments_recyclerview);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        errorText = (CustomFontTextView) findViewById(R.id.error_text);
    }

    private void setupRecyclerView() {
        errorText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // The adapter gets the activity's list object itself, so later addAll calls are visible to
        // it.
        adapter = new CommentsAdapter(this, comments, isMarkerOwner, selectedMarker.getListingId());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.label_comments));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onRefresh() {
        // A refresh retries from the user-comment request only after a load error. With the list
        // showing, no request is made and the spinner is simply dismissed.
        if (errorText.getVisibility() == View.VISIBLE)
            loadUserComments();
        else
            hideRefreshing();
    }
}
