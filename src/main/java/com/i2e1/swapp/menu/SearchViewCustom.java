/*
 * A collapsible action-bar search view. The constructor inflates a layout with a plate, a query
 * text view and a close button, and routes clicks on the text view and the close button through
 * one shared listener. Expanding clears the text and shows the plate once per expansion, and
 * collapsing hides the plate. Both report to an optional SearchActionListener, whose
 * canTriggerSearchEvent decides whether an expansion starts a search. The close button empties a
 * non-empty query and restarts the search, or closes the search when the query is already empty.
 */
package com.i2e1.swapp.menu;

import android.content.Context;
import android.support.v7.view.CollapsibleActionView;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.i2e1.swapp.R;
import com.i2e1.swapp.util.Logger;

public class SearchViewCustom extends LinearLayoutCompat implements CollapsibleActionView {

    /**
     * Container for the view
     */
    private final View viewSearchPlate;
    /**
     * Clear search icon
     */
    private final View mCloseButton;
    /**
     * Text where user enters the search query
     */
    private final TextView mSearchSrcTextView;

    /**
     * Keeps the track of visibility of the view
     */
    private boolean mExpandedInActionView;

    /**
     * Optional listener: every callback site checks it for null, so the view still works without
     * one, just without notifying anyone.
     */
    private SearchActionListener mSearchActionListener;

    public SearchViewCustom(Context context) {
        this(context, null);
    }

    public SearchViewCustom(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchViewCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Logger.logTagged("SearchViewCustom", "onCreate");

        // One listener serves both views and tells them apart by identity. Clicking the text first
        // resets the listener's triggers and then asks it to start a search.
        OnClickListener searchListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == mCloseButton) {
                    onCloseClicked();
                } else if (v == mSearchSrcTextView) {
                    if (mSearchActionListener != null)
                        mSearchActionListener.onResetSearchTriggers();
                    onSearchTextClicked();
                }
            }
        };

        // Passing this with true attaches the layout's children to this view, so the findViewById
        // calls below can find them and must come after the inflate.
        LayoutInflater.from(context).inflate(R.layout.layout_search_view, this, true);

        viewSearchPlate = findViewById(R.id.search_plate);

        mCloseButton = findViewById(R.id.search_close_btn);
        mSearchSrcTextView = (TextView) findViewById(R.id.search_src_text);

        mCloseButton.setOnClickListener(searchListener);
        mSearchSrcTextView.setOnClickListener(searchListener);
    }


    @Override
    public void onActionViewExpanded() {
        Logger.logTagged("SearchViewCustom", "onActionViewExpanded : " + mExpandedInActionView);

        // Because of this guard, a repeated expand while already expanded keeps the typed text;
        // only the first expansion after a collapse clears it. The start callback below still runs
        // on every call, gated only by canTriggerSearchEvent.
        if (!mExpandedInActionView) {
            mExpandedInActionView = true;
            mSearchSrcTextView.setText(null);
            viewSearchPlate.setVisibility(View.VISIBLE);
        }

        if (mSearchActionListener != null  && mSearchActionListener.canTriggerSearchEvent()) {
            mSearchActionListener.onStartSearchAction();
        }
    }

    @Override
    public void onActionViewCollapsed() {
        Logger.logTagged("SearchViewCustom", "onActionViewCollapsed");
        // Resetting the flag lets the next expansion clear the text again.
        mExpandedInActionView = false;
        viewSearchPlate.setVisibility(View.GONE);

        if (mSearchActionListener != null)
            mSearchActionListener.onResetSearchTriggers();
    }

    private void onSearchClicked() {

    }

    private void onCloseClicked() {
        clearFocus();

        if (mSearchActionListener != null) {
            // Example: with the query "cafe", a click clears the text and restarts the search
            // instead of closing it; a second click, now with an empty query, closes the search.
            if (TextUtils.isEmpty(getQuery())) {
                mSearchActionListener.onCloseSearchAction();
            } else {
                setQuery(null);
                mSearchActionListener.onStartSearchAction();
            }
        }
    }

    private void onSearchTextClicked() {
        if (mSearchActionListener != null)
            mSearchActionListener.onStartSearchAction();
    }

    /**
     * onCloseClicked uses this current text to choose between clearing and closing.
     */
    public CharSequence getQuery() {
        return mSearchSrcTextView.getText();
    }

    public void setQuery(CharSequence text) {
        mSearchSrcTextView.setText(text);
    }

    public void setSearchActionListener(SearchActionListener listener) {
        mSearchActionListener = listener;
    }

    /**
     * Callbacks supplied by the host. canTriggerSearchEvent gates only the start call made on
     * expansion, not the ones made from text or close clicks.
     */
    public interface SearchActionListener {

        void onStartSearchAction();

        void onResetSearchTriggers();

        void onCloseSearchAction();

        boolean canTriggerSearchEvent();
    }
}
