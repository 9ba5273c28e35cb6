/*
 * Lists the user's own business listings from the local database and lets the user refresh them
 * from the server, add a new one, edit one, or jump to one on the map. updateList refills the
 * shared businesses list from LocalDatabaseUtils and switches between the empty view and the
 * RecyclerView. BusinessAdapter and BusinessClickListener both read that same list instance.
 * Pull-to-refresh sends GetSharedListRequest, parses the reply, writes the markers back to the
 * local database and then reloads from there. Adding a business takes two results in order:
 * request 207 to LocationSelectorActivity, then on result 101 request 196 to
 * AddEditBusinessActivity, whose OK result is passed back to this screen's caller.
 */
package com.i2e1.swapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.i2e1.api.ApiClient.ResponseCallback;
import com.i2e1.a.request.GetSharedListRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.api.response.SharedWifisResponse;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.Place;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.Logger;

import java.util.ArrayList;

public class ManageMyBusinessActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private View noItemsView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private BusinessAdapter businessAdapter;
    /**
     * Read by the adapter and the map click handler; updateList clears and refills this same
     * object instead of replacing it, so the adapter never holds a stale reference.
     */
    ArrayList<Place> businesses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_my_business);
        // initViews must come before updateList, because updateList touches noItemsView,
        // recyclerView and businessAdapter, which are only assigned in initViews.
        initViews();
        updateList();
        AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(this, "Manage My Business");
        AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("ManageBusinessOpen", "ManageBusinessOpen", null);
    }

    /**
     * Rebuilds the list from the local store with localShopMarkersQuery, not from any network
     * reply; the refresh path writes to the store first and then calls this.
     */
    private void updateList() {
        businesses.clear();
        businesses.addAll(LocalDatabaseUtils.getInstance(AppController.getInstance()).getSharedMarkers(LocalDatabaseUtils.localShopMarkersQuery));
        // With no rows, only the empty view is shown; notifyDataSetChanged runs only in the other
        // branch, where the list is visible.
        if (businesses.size() == 0) {
            noItemsView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noItemsView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            businessAdapter.notifyDataSetChanged();
        }
    }

    private void initViews() {
        setupToolbar();
        recyclerView = (RecyclerView) findViewById(R.id.rvMyBusiness);
        noItemsView = findViewById(R.id.llNoItems);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        findViewById(R.id.addNewBusiness).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addYourBusinessIntent = new Intent(ManageMyBusinessActivity.this, LocationSelectorActivity.class);
                // Request code 207 is matched in onActivityResult, which chains the picked
                // location into the add form.
                ManageMyBusinessActivity.this.startActivityForResult(addYourBusinessIntent, 207);
            }
        });

        businessAdapter = new BusinessAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        // The item count changes on every reload, so the size is not declared fixed.
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(businessAdapter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new request is built on every pull and sent through connectionPollerOn with
                // this activity as the context.
                final GetSharedListRequest getSharedListRequest = new GetSharedListRequest();
                connectionPollerOn.sendRequest(ManageMyBusinessActivity.this, getSharedListRequest, new ResponseCallback() {
                    @Override
                    public void onSuccess(String responseString) {
                        // The raw string is parsed by ParseTask under the key
                        // "GetSharedWifisParam"; onResponse receives the parsed BaseResponse only
                        // after execute() is called.
                        new ResponseParser.ParseTask("GetSharedWifisParam", responseString, new ResponseParser.ResponseCallback() {
                            @Override
                            public void onResponse(BaseResponse response) {
                                Logger.logTagged("fatal", "I2e1BaseResponse : " + response);
                                // Status 0 is the only success case; only then is the response
                                // cast to SharedWifisResponse and the stored markers replaced
                                // wholesale before the list is reloaded.
                                if (response.status == 0) {
                                    SharedWifisResponse sResponse = (SharedWifisResponse) response;
                                    LocalDatabaseUtils localDatabaseUtils = LocalDatabaseUtils.getInstance(AppController.getInstance());
                                    localDatabaseUtils.replaceSharedMarkers(sResponse.sharedWifis);
                                    updateList();
                                } else {
                                    Logger.logTagged("fatal", "error : " + response);
                                }
                                // The spinner is stopped on both parse outcomes, and onError stops
                                // it too, so every callback path ends the refresh indicator.
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }).execute();
                    }

                    @Override
                    public void onError(BaseResponse errorResponse) {
                        Logger.logTagged("fatal", "error : " + errorResponse);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    private void setupToolbar() {
        Toolbar appbar = findViewById(R.id.toolbar);
        setSupportActionBar(appbar);
        getSupportActionBar().setTitle(R.string.label_my_business);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow simply closes the screen without setting a result.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logTagged("onActivityResult", "ManageMyBusinessActivity requestCode : " + requestCode + " resultCode : " + resultCode);
        switch (requestCode) {
            case 207: {
                // 101 is returned by the location selector once a location was picked
                if (resultCode == 101) {
                    // The new listing gets the picked location, listing id "0" and editing flag
                    // false, whereas the edit path in BusinessClickListener passes the real
                    // listing id and true.
                    Intent addEditBusinessIntent = new Intent(this, AddEditBusinessActivity.class);
                    addEditBusinessIntent.putExtra("EXTRA_LOCATION", (Parcelable) data.getParcelableExtra("location"));
                    addEditBusinessIntent.putExtra("EXTRA_LISTING_ID", "0");
                    addEditBusinessIntent.putExtra("EXTRA_IS_EDITING", false);
                    // Request 196 is shared with the edit path, so both end in the same branch
                    // below.
                    startActivityForResult(addEditBusinessIntent, 196);
                }
            } break;
            case 196: {
                // Only an OK result that carries data is forwarded to this screen's caller and
                // closes it; any other result leaves the screen open.
                if (resultCode == RESULT_OK && data != null) {
                    setResult(RESULT_OK, data);
                    finish();
                }
            } break;
        }
    }

    /**
     * Raw adapter over businesses with a single row layout, so the viewType argument is passed
     * along but not used when inflating.
     */
    private class BusinessAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindItem((BusinessViewHolder) viewHolder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            BusinessViewHolder holder = inflateHolder(viewGroup, i);
            return holder;
        }

        public BusinessViewHolder inflateHolder(ViewGroup viewGroup, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_my_business_list_item, viewGroup, false);
            BusinessViewHolder holder = new BusinessViewHolder(view);
            return holder;
        }

        public void bindItem(BusinessViewHolder businessViewHolder, int position) {
            // Hides the divider on the last row only; with 3 items, position 2 equals size - 1 and
            // gets INVISIBLE, which still keeps the row height unchanged.
            businessViewHolder.dividerView.setVisibility((position == businesses.size() - 1) ? View.INVISIBLE : View.VISIBLE);
            Place place = businesses.get(position);
            businessViewHolder.nameView.setText(place.getName());
            // Address, locality and city are joined with single spaces in that order.
            businessViewHolder.addressView.setText(place.getAddress() + " " + place.getState() + " " + place.getCity());
            // A fresh listener per bind captures this row's place and position; both buttons share
            // it, and onClick tells them apart by view id.
            BusinessClickListener clickListener = new BusinessClickListener(place, position);
            businessViewHolder.editButton.setOnClickListener(clickListener);
            businessViewHolder.viewOnMapButton.setOnClickListener(clickListener);
        }

        @Override
        public int getItemCount() {
            return businesses.size();
        }

        protected class BusinessViewHolder extends RecyclerView.ViewHolder {
            private final View container;
            private final TextView nameView;
            private final TextView addressView;
            private final TextView addressLinkView;
            private final ImageView shareIcon;
            private final TextView editButton;
            private final TextView viewOnMapButton;
            private final View dividerView;

            public BusinessViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.llBusiness);
                nameView = (TextView) itemView.findViewById(R.id.tvBusinessName);
                addressView = (TextView) itemView.findViewById(R.id.tvAddress);
                addressLinkView = (TextView) itemView.findViewById(R.id.tvAddressLink);
                shareIcon = (ImageView) itemView.findViewById(R.id.ivShareBusiness);
                editButton = (TextView) itemView.findViewById(R.id.tvEditBusiness);
                viewOnMapButton = (TextView) itemView.findViewById(R.id.tvViewOnMap);
                dividerView = (View) itemView.findViewById(R.id.divider_bottom);
            }
        }
    }

    /**
     * Holds the place and position captured at bind time, so a click always acts on the row as it
     * was last bound.
     */
    private class BusinessClickListener implements View.OnClickListener {

        Place business;
        int position;

        public BusinessClickListener(Place business, int position) {
            this.business = business;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Edit opens the form with the existing listing id and editing flag true, using
            // request 196 so the result goes through the same branch as a new listing.
            if (v.getId() == R.id.tvEditBusiness) {
                Intent addEditBusinessIntent = new Intent(ManageMyBusinessActivity.this, AddEditBusinessActivity.class);
                addEditBusinessIntent.putExtra("EXTRA_LOCATION", business.getLocation());
                addEditBusinessIntent.putExtra("EXTRA_LISTING_ID", business.getListingId());
                addEditBusinessIntent.putExtra("EXTRA_IS_EDITING", true);
                ManageMyBusinessActivity.this.startActivityForResult(addEditBusinessIntent, 196);
            } else if (v.getId() == R.id.tvViewOnMap) {
                // View-on-map returns the whole list plus the tapped index as an OK result, tagged
                // with extra_type "search_results" and extra_query "My Businesses", then closes
                // this screen.
                Intent intent = new Intent();
                Bundle b = new Bundle();
                b.putString("extra_query", "My Businesses");
                b.putString("extra_type", "search_results");
                b.putInt("extra_position", position);
                b.putParcelableArrayList("extra_list", businesses);
                intent.putExtras(b);
                ManageMyBusinessActivity.this.setResult(RESULT_OK, intent);

                ManageMyBusinessActivity.this.finish();
            }
        }
    }
}
