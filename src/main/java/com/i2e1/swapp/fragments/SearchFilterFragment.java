/*
 * Shows a search box whose text, after a 600 ms pause in typing, drives a background search, and
 * lists the matching sub-categories followed by the matching listings in a RecyclerView. The text
 * watcher posts a delayed runnable on the main handler. That runnable clears the shared category
 * and listing lists, cancels any running SearchTask, and starts a new one for queries of two or
 * more characters. SearchTask asks the network search client when the network flag is on, and adds
 * local database results when its status flag is 1. It then hands its results to the fragment's
 * lists, which the adapter copies on refresh. A global layout listener tracks keyboard visibility,
 * and updateContainers uses it with the text length to switch between a default child fragment and
 * a recent-searches child fragment.
 */
package com.i2e1.swapp.fragments;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.i2e1.api.ApiClient.ResponseCallback;
import com.i2e1.a.request.SearchRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.api.response.SearchResponse;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.model.LocationRecord;
import com.i2e1.swapp.model.ShopSubCategory;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.widget.MarkerInfoView2;
import com.loopj.android.http.RequestHandle;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search screen that lists matching categories and listings while the user types.
 */
public class SearchFilterFragment extends BaseFragment {

    private RecyclerView searchResultsView;
    private SearchResultsAdapter adapter;
    /**
     * Latest results for the current query. SearchTask.deliverResults writes them and the debounce
     * runnable clears them; the adapter keeps its own copy, so changes show only after
     * adapter.refresh().
     */
    private ArrayList<ShopSubCategory> categories = new ArrayList<>();
    private ArrayList<ListingMarker> listings = new ArrayList<>();
    private ImageView clearButton;
    private EditText searchEditText;
    private SearchTask searchTask;
    private TextView noResultsText;
    /**
     * Read once in bindViews from network availability at that moment. When false, every search
     * skips the network and uses the local database.
     */
    private boolean elasticSearchEnabled;
    /**
     * Default location from AppController, read in bindViews and sent with each search request and
     * each local marker search.
     */
    private LatLng location;

    /**
     * Last keyboard state seen by the layout listener. Each new measurement is compared against it
     * so the callback fires only on a change, and the debounce runnable reuses it when choosing
     * containers.
     */
    private boolean keyboardVisible;
    private View defaultContainer;
    private View recentContainer;


    /**
     * Adapter positions whose marker menu is open, so a recycled row shows its menu again when
     * rebound. It is cleared on every refresh, because positions then shift.
     */
    private ArrayList<Integer> openMenuPositions = new ArrayList<>();
    // The typed search waits here until typing pauses; it is held back while the screen is paused
    private Runnable pendingRunnable;
    /**
     * Bound to the looper of the thread that constructs the fragment; the debounced search runs
     * there.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search_filter, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run after inflation, since every lookup uses ids inside the given view.
        bindViews(view);
    }

    /**
     * Runs once per view creation. It binds the views and adapter, installs the debounced text
     * watcher, restores the last query from the arguments, picks the default child fragment by the
     * session's Area51 flag, and starts keyboard tracking.
     */
    private void bindViews(View view) {
        searchResultsView = (RecyclerView) view.findViewById(R.id.rvSearchResults);
        adapter = new SearchResultsAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        searchResultsView.setLayoutManager(layoutManager);
        searchResultsView.setAdapter(adapter);

        clearButton = (ImageView) view.findViewById(R.id.btnClearSearch);
        searchEditText = (EditText) view.findViewById(R.id.etPlaceSearch);
        noResultsText = (TextView) view.findViewById(R.id.tvNoSearchResults);
        noResultsText.setText(R.string.message_no_search);

        // Shows a search icon when the box is empty and a clear icon otherwise; the watcher keeps
        // the icon in step as the text changes.
        clearButton.setImageResource(TextUtils.isEmpty(searchEditText.getText()) ? R.drawable.ic_search_grey : R.drawable.ic_clear_search);

        defaultContainer = view.findViewById(R.id.defaultFragmentContainer);
        recentContainer = view.findViewById(R.id.rl_container);


        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int after, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int after, int count) {
                // Dropping the queued search on every keystroke restarts the 600 ms wait each
                // time, so only the final text after a pause is searched.
                handler.removeCallbacks(pendingRunnable);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed so that leading or trailing spaces neither count toward the
                // two-character minimum nor change the query that is sent.
                String query = s == null ? "" : s.toString().trim();
                clearButton.setImageResource(query.isEmpty() ? R.drawable.ic_search_grey : R.drawable.ic_clear_search);
                // Debounce: the search only starts once typing has paused
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first so that onResume does not repost a search that has already
                        // run.
                        pendingRunnable = null;
                        // Emptying both lists and refreshing before the new search removes stale
                        // rows at once. Refresh also sets the no-results text, which is hidden
                        // again just below.
                        categories.clear();
                        listings.clear();
                        adapter.refresh();
                        if (searchTask != null) {
                            // Marks the previous task cancelled, so deliverResults drops its late
                            // results, and cancels its network request.
                            searchTask.cancelRequest();
                        }
                        noResultsText.setVisibility(View.GONE);
                        // Queries shorter than two characters, such as "a", start no search and
                        // only update which containers show; "ab" starts a SearchTask.
                        if (!TextUtils.isEmpty(query) && query.length() >= 2) {
                            updateContainers(keyboardVisible);
                            searchTask = new SearchTask();
                            searchTask.execute(query);
                        } else {
                            updateContainers(keyboardVisible);
                        }
                    }
                };
                // Example: typing "caf" and then "e" within 600 ms removes the runnable queued for
                // "caf", so only "cafe" is searched, 600 ms after the last key.
                handler.postDelayed(pendingRunnable, 600);
            }
        });


        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting null text fires the watcher, which resets the icon and queues an empty
                // query that clears the results.
                if (searchEditText.getText() != null && !searchEditText.getText().toString().isEmpty())
                    searchEditText.setText(null);
            }
        });

        // Restores a previous query passed as "extra_last_search". Setting the text triggers the
        // watcher, so this also queues a search; the cursor is then moved to the end.
        if (getArguments() != null) {
            String query = getArguments().getString("extra_last_search");
            if (null != query && !query.trim().isEmpty()) {
                searchEditText.setText(query);
                searchEditText.setSelection(query.length());
            }
        }

        location = AppController.getDefaultLocation();
        // Checked only here, so a network change later in the screen's life does not switch
        // between remote and local search.
        elasticSearchEnabled = UrlUtils.isNetworkAvailable(getActivity());
        // Both branches use the tag "Default", which updateContainers later looks up to show or
        // hide this child.
        if (!session.getArea51Config().enabled) {
            getChildFragmentManager().beginTransaction().replace(R.id.defaultFragmentContainer, new NearbyHotspotsFragment(), "Default").commit();
        } else {
            getChildFragmentManager().beginTransaction().replace(R.id.defaultFragmentContainer, new Area51SearchFragment(), "Default").commit();
        }


        // Keyboard changes re-evaluate the containers. With an empty box, an open keyboard shows
        // recent searches and a closed one shows the default fragment.
        setKeyboardListener(view, new OnKeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                Logger.logTagged("Keyboard", "onVisibilityChanged : " + visible);
                updateContainers(visible);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-queues a search that was still waiting when the screen paused, giving it a fresh 600
        // ms delay. Removing it first avoids posting it twice.
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler.postDelayed(pendingRunnable, 600);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a waiting search from running while paused; pendingRunnable stays set so that
        // onResume can restore it.
        handler.removeCallbacks(pendingRunnable);
    }

    /**
     * Package-visible, so other screens can close the keyboard; it does nothing before the views
     * are bound.
     */
    void hideKeyboard() {
        if (searchEditText != null) {
            AppUtils.hideKeyboardFromWindow(getActivity(), searchEditText);
            searchEditText.clearFocus();
        }
    }

    /**
     * Measures the window on every global layout pass of the first child of the view with id root,
     * and reports only changes in keyboard visibility.
     */
    private void setKeyboardListener(View rootView, final OnKeyboardVisibilityListener visibilityListener) {
        final View content = ((ViewGroup) rootView.findViewById(R.id.root)).getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final int baseThresholdDp = 100;
            // The threshold is 100 dp on older versions and 148 dp on Lollipop and later.
            private final int thresholdDp = baseThresholdDp + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
            private final Rect visibleFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                // The keyboard counts as shown when the visible frame is at least the threshold shorter than the root view
                final int thresholdPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thresholdDp, content.getResources().getDisplayMetrics());
                // Converted on each pass so the dp threshold matches the current display density;
                // for example, at density 2.0 the 148 dp threshold becomes 296 px.
                content.getWindowVisibleDisplayFrame(visibleFrame);
                // Example: a root height of 1920 px and a visible frame from 0 to 1200 give a
                // difference of 720 px, which is at least 296 px, so the keyboard counts as
                // visible.
                final boolean visible = content.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top) >= thresholdPx;

                if (visible != keyboardVisible) {
                    keyboardVisible = visible;
                    visibilityListener.onVisibilityChanged(keyboardVisible);
                }
            }
        });
    }

    /**
     * Chooses which child container shows, from the untrimmed text length and the keyboard state
     * passed in. Two or more characters hide both, leaving the results list. Exactly one character
     * shows recent searches. An empty box shows recent searches with the keyboard up and the
     * default fragment with it down.
     */
    private void updateContainers(boolean visible) {
        boolean showDefault = false;
        boolean showRecent = false;

        if (searchEditText.getText() != null && searchEditText.getText().length() > 1) {
            showDefault = false;
            showRecent = false;
        } else if (searchEditText.getText() != null && searchEditText.getText().length() == 1) {
            showRecent = true;
        } else if (visible) {
            showRecent = true;
        } else {
            showDefault = true;
        }


        if (showDefault) {
            defaultContainer.setVisibility(View.VISIBLE);
            Fragment fragment = getChildFragmentManager().findFragmentByTag("Default");
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().show(fragment).commit();
            } else {
                // When no child is tagged "Default" yet, a recent-searches fragment is added under
                // that tag in the default container.
                RecentSearchFragment recentFragment = new RecentSearchFragment();
                recentFragment.setScreenName("RecentLinqs_FindAndConnect");
                getChildFragmentManager().beginTransaction().add(R.id.defaultFragmentContainer, recentFragment, "Default").commit();
            }
        } else {
            defaultContainer.setVisibility(View.GONE);
            Fragment fragment = getChildFragmentManager().findFragmentByTag("Default");
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().hide(fragment).commit();
            }
        }


        // The recent-searches child is created on first need and afterwards only shown or hidden,
        // so the same instance is kept between toggles.
        if (showRecent) {
            recentContainer.setVisibility(View.VISIBLE);
            Fragment fragment = getChildFragmentManager().findFragmentByTag("Recent");
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().show(fragment).commit();
            } else {
                RecentSearchFragment recentFragment = new RecentSearchFragment();
                recentFragment.setScreenName("RecentLinqs_FindAndConnect");
                getChildFragmentManager().beginTransaction().add(R.id.rl_container, recentFragment, "Recent").commit();
            }
        } else {
            recentContainer.setVisibility(View.GONE);
            Fragment fragment = getChildFragmentManager().findFragmentByTag("Recent");
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().hide(fragment).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes the home button without any action, so it never reaches the superclass
        // handling.
        if (item.getItemId() == android.R.id.home) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives keyboard visibility changes from setKeyboardListener.
     */
    private interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }


    /**
     * Shows categories first and then listings as one list. Positions 0 to categories.size()-1 are
     * categories, and the rest are listings offset by that count. The adapter works from its own
     * copies of the fragment's lists, taken in refresh, so the fragment's lists can change without
     * affecting the rows shown until the next refresh.
     */
    class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        private final String iconBaseUrl;
        private ArrayList<ShopSubCategory> categories = new ArrayList<>();
        private ArrayList<ListingMarker> listings = new ArrayList<>();

        SearchResultsAdapter() {
            // The icon base path ends with the screen density bucket, so the fallback icons follow
            // the device's density.
            iconBaseUrl = "https://cdn.example/icons/" + AppUtils.getScreenDensityBucket(AppController.getInstance());
        }

        @Override
        public void onClick(View v) {
            // Row tags hold adapter positions. Navigation happens only when the parent fragment is
            // a FindAndConnectFragment.
            if (v.getId() == R.id.rootCategory) {
                int index = ((int) v.getTag());
                if (getParentFragment() instanceof FindAndConnectFragment) {
                    Bundle args = new Bundle();
                    args.putString("extra_query", categories.get(index).getName());
                    args.putString("extra_type", "shop_sub_cat");
                    ((FindAndConnectFragment) getParentFragment()).showScreen("SEARCH_RESULTS", args);
                }
            } else if (v.getId() == R.id.rootMarker) {
                // Example: with 3 categories, a tapped listing row at position 5 becomes listing
                // index 2.
                int index = ((int) v.getTag()) - categories.size();
                if (getParentFragment() instanceof FindAndConnectFragment) {
                    Bundle args = new Bundle();
                    args.putString("extra_query", searchEditText.getText().toString());
                    args.putString("extra_type", "search_results");
                    args.putInt("extra_position", index);
                    // Passes the adapter's copy of the listings, so the results screen receives
                    // the list exactly as shown.
                    args.putParcelableArrayList("extra_list", listings);
                    ((FindAndConnectFragment) getParentFragment()).showScreen("SEARCH_RESULTS", args);
                }
            }
        }

        /**
         * Snapshots the fragment's lists and redraws. When nothing is left, it shows the
         * no-results text: the no-results message for a non-empty box, and the plain search prompt
         * for an empty one.
         */
        public void refresh() {
            // Open-menu positions are cleared because the rows they refer to may move or vanish
            // with the new data.
            openMenuPositions.clear();
            copyFromParent();
            notifyDataSetChanged();
            Logger.logInfo("notifyDataSetChangedOverridden count : " + getItemCount());
            if (getItemCount() == 0) {
                noResultsText.setVisibility(View.VISIBLE);
                if (searchEditText.getText() != null && !searchEditText.getText().toString().trim().isEmpty())
                    noResultsText.setText(R.string.message_no_search_results);
                else
                    noResultsText.setText(R.string.message_no_search);
            } else {
                noResultsText.setVisibility(View.GONE);
            }
        }

        private void copyFromParent() {
            categories.clear();
            categories.addAll(SearchFilterFragment.this.categories);
            listings.clear();
            listings.addAll(SearchFilterFragment.this.listings);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // getItemViewType returns 0 for category positions; any other type inflates a listing
            // row.
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_filter_list_category, parent, false);
                holder = new CategoryViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_filter_list_item, parent, false);
                holder = new MarkerViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            getItemViewType(position);
            if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
                String icon = categories.get(position).getThumb();
                // A category without a thumbnail falls back to a name-based icon; for example, the
                // name Cafe gives the base path plus /Cafe.png.
                String url = icon == null ? iconUrl(categories.get(position).getName()) : icon;
                Picasso.with(viewHolder.icon.getContext()).load(url).placeholder(R.drawable.ic_category_default).into(viewHolder.icon);
                viewHolder.name.setText(categories.get(position).getName());
                viewHolder.root.setTag(position);
                viewHolder.root.setOnClickListener(this);
            } else if (holder instanceof MarkerViewHolder) {
                MarkerViewHolder viewHolder = (MarkerViewHolder) holder;
                // The listing index is the adapter position minus the category count, matching
                // getItemViewType.
                ListingMarker marker = listings.get(position - categories.size());
                viewHolder.markerView.setCurrentMarker(marker);
                viewHolder.markerView.setTag(position);
                viewHolder.markerView.setOnClickListener(this);

                // The listener is detached before the menu state is restored, so showMenu or
                // hideMenu on a recycled view does not add or remove a position.
                viewHolder.markerView.setOnMenuVisibilityChangedListener(null);
                if (openMenuPositions.contains(position)) {
                    viewHolder.markerView.showMenu();
                } else {
                    viewHolder.markerView.hideMenu();
                }
                viewHolder.markerView.setOnMenuVisibilityChangedListener(new MarkerInfoView2.OnMenuVisibilityChangedListener() {
                    @Override
                    public void onMenuVisibilityChanged(int visibility) {
                        if (visibility == View.VISIBLE) {
                            openMenuPositions.add(position);
                        } else {
                            // The Integer cast selects remove(Object), so the position value
                            // itself is removed rather than the element at that index.
                            openMenuPositions.remove((Integer) position);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return categories.size() + listings.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position < categories.size() ? 0 : 1;
        }

        private String iconUrl(String name) {
            return iconBaseUrl + "/" + name + ".png";
        }

        class CategoryViewHolder extends RecyclerView.ViewHolder {
            private final ImageView icon;
            private final TextView name;
            private final View root;

            CategoryViewHolder(View view) {
                super(view);
                icon = (ImageView) view.findViewById(R.id.categoryIcon);
                name = (TextView) view.findViewById(R.id.categoryName);
                root = view.findViewById(R.id.rootCategory);
            }
        }

        class MarkerViewHolder extends RecyclerView.ViewHolder {
            private final MarkerInfoView2 markerView;

            MarkerViewHolder(View view) {
                super(view);
                markerView = (MarkerInfoView2) view.findViewById(R.id.rootMarker);
                // Every marker row is given the same origin for its marker view.
                markerView.setOrigin("FindAndConnectSearchResults");
            }
        }

    }

    /**
     * Runs one search for one keyword. onPreExecute shows the searching text, doInBackground fills
     * the task's own lists, and onPostExecute copies them into the fragment only if the box still
     * holds the same keyword and the task was not cancelled.
     */
    private class SearchTask extends AsyncTask<String, Void, String> {
        ArrayList<ShopSubCategory> categories = new ArrayList<>();
        ArrayList<ListingMarker> listings = new ArrayList<>();
        private RequestHandle request;
        /**
         * Set by cancelRequest and checked in deliverResults, so a replaced task drops its
         * results.
         */
        private boolean cancelled = false;
        /**
         * Trimmed query this task searched for, compared case-insensitively with the box text at
         * delivery.
         */
        private String keyword;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            noResultsText.setVisibility(View.VISIBLE);
            noResultsText.setText(R.string.message_searching);
        }

        @Override
        protected String doInBackground(String... params) {
            return doSearch(params);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResults(result);
        }

        protected String doSearch(String... params) {
            Logger.logTagged("fatal", "doInBackground " + Thread.currentThread().getId());

            if (SearchFilterFragment.this == null) return "FAIL";
            // A missing query gives a FAIL result, with keyword set to empty so that
            // deliverResults can still compare it.
            if (params == null || params.length == 0) {
                keyword = "";
                return "FAIL";
            }

            keyword = params[0].trim();

            // Any earlier request held by this task is cancelled without interrupting it.
            if (request != null)
                request.cancel(false);
            request = null;
            // Set to 1 when the local database has to be searched instead
            final int[] status = new int[1];
            if (elasticSearchEnabled) {
                SearchRequest searchRequest = new SearchRequest(keyword, location.latitude, location.longitude);
                // The callback fills this task's lists. It sets the status flag to 1 on an error,
                // on a non-zero response status, or when there are no matches.
                request = cachedClient.sendRequest(AppController.getInstance(), searchRequest, new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        BaseResponse br = ResponseParser.parse("ElasticSearchParam", response);
                        if (br.status == 0) {
                            SearchResponse sr = (SearchResponse) br;
                            if (sr.exactMatches.size() > 0) {
                                // Keyed by listing id, so a listing returned twice keeps one entry
                                // at its first position, holding the last object put for that id.
                                LinkedHashMap<String, ListingMarker> linkedHashMap = new LinkedHashMap<>();
                                for (int i = 0; i < sr.exactMatches.size(); i++) {
                                    linkedHashMap.put(sr.exactMatches.get(i).getListingId(), sr.exactMatches.get(i));
                                }
                                listings.addAll(linkedHashMap.values());
                            }

                            if (sr.categoryMatches.size() > 0) {
                                // A LinkedHashSet drops repeated categories, as judged by
                                // ShopSubCategory equality, while keeping the server's order.
                                LinkedHashSet<ShopSubCategory> set = new LinkedHashSet<>(sr.categoryMatches);
                                categories.addAll(set);
                            }

                            // Zero matches of both kinds also sets the flag, so the local database
                            // is searched as well.
                            if (categories.size() == 0 && listings.size() == 0) {
                                status[0] = 1;
                            }

                            // Logs the keyword and result counts to analytics, and also as a user
                            // event in the local database, with a JSON summary stored in the
                            // record's country field.
                            HashMap<String, String> logData = new HashMap<>();
                            LocationRecord marker = new LocationRecord();
                            marker.setTitle("FindAndConnect");
                            marker.setAddress("Elastic_Search");
                            marker.setCity("Elastic_Search");
                            if (logData == null) {
                                logData = new HashMap<>();
                            }
                            logData.put("Origin", marker.getTitle());
                            logData.put("keyword", keyword);
                            logData.put("categoryCount", (categories.size() + ""));
                            logData.put("listingCount", (listings.size() + ""));
                            logData.put("isArea51", (AppController.getSession().getArea51Config().enabled + ""));

                            AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent(marker.getCity(), "Elastic_Search", logData);

                            JSONObject jo = new JSONObject();
                            try {
                                jo.put("keyword", keyword);
                                jo.put("categoryCount", categories.size());
                                jo.put("listingCount", listings.size());
                                jo.put("isArea51", AppController.getSession().getArea51Config().enabled);
                            } catch (JSONException e) {

                            }
                            marker.setCountry(jo.toString());
                            LocalDatabaseUtils.getInstance(AppController.getInstance()).addUserEvent(marker);

                        } else {
                            // A non-zero status in the parsed response also leads to the local
                            // search.
                            status[0] = 1;
                        }
                    }

                    @Override
                    public void onError(BaseResponse baseResponse) {
                        Logger.logInfo("error code " + baseResponse);
                        status[0] = 1;
                    }
                });
            } else {
                status[0] = 1;
            }

            // When the flag is 1, the local database's sub-categories and markers for the keyword
            // near the location are added to this task's lists.
            if (status[0] == 1) {
                this.categories.addAll(LocalDatabaseUtils.getInstance(AppController.getInstance()).getSubCategories(keyword));
                listings.addAll(LocalDatabaseUtils.getInstance(AppController.getInstance()).searchMarkers(keyword, location));
            }

            // SUCCESS is returned whether the results came from the network or from the local
            // database.
            return "SUCCESS";
        }

        /**
         * Called from onPostExecute, so it runs on the main thread.
         */
        protected void deliverResults(String result) {
            Logger.logTagged("fatal", "onPostExecute " + Thread.currentThread().getId() + " " + result);
            if (SearchFilterFragment.this == null)
                return;
            // Example: a task for "cafe" whose results arrive after the box has changed to "cafes"
            // returns without touching the lists; "Cafe" would still match.
            if (!keyword.equalsIgnoreCase(searchEditText.getText() == null ? "" : searchEditText.getText().toString().trim()))
                return;
            if (cancelled) {
                return;
            }
            // The fragment's lists are replaced, not appended to, and refresh then copies them
            // into the adapter.
            SearchFilterFragment.this.categories.clear();
            SearchFilterFragment.this.categories.addAll(categories);
            SearchFilterFragment.this.listings.clear();
            SearchFilterFragment.this.listings.addAll(listings);
            adapter.refresh();
        }

        /**
         * Called from the debounce runnable before a new task starts. cancel(true) also asks
         * AsyncTask to interrupt doInBackground and to skip onPostExecute.
         */
        protected void cancelRequest() {
            Logger.logTagged("fatal", "cancelCurrentRequest " + Thread.currentThread().getId());
            cancelled = true;
            if (request != null) {
                request.cancel(false);
            }
            request = null;
            cancel(true);
        }
    }
}
