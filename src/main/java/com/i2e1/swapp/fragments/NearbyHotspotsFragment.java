/*
 * Lists up to five nearest hotspots, taken from the local database around AppController's default
 * location, and offers a button that opens GetWifiListActivity for a result. The list is filled
 * once per view, in initViews, called from onViewCreated. HotspotAdapter binds each ListingMarker
 * into a MarkerInfoView2 and tags the view with its position, so a click can look the marker back
 * up. It also records which rows have their menu expanded in expandedPositions, so a recycled row
 * is restored with the right menu state.
 */
package com.i2e1.swapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.GetWifiListActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.model.LocationRecord;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.widget.MarkerInfoView2;

import java.util.ArrayList;
import java.util.HashMap;

public class NearbyHotspotsFragment extends BaseFragment implements View.OnClickListener {

    private RecyclerView hotspotList;
    private LayoutInflater layoutInflater;
    private HotspotAdapter adapter;
    private boolean resumed;
    private ArrayList<ListingMarker> hotspots = new ArrayList<>();
    /**
     * Adapter positions whose menu is open. The menu-visibility listener fills and empties it, and
     * bindItem reads it.
     */
    private ArrayList<Integer> expandedPositions = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_non_area_51_search_default, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutInflater = getLayoutInflater();
        initViews(view);
    }



    private void initViews(View view) {
        // The list field outlives the view, so it is cleared first to keep a re-created view from
        // holding duplicate entries.
        hotspots.clear();
        hotspots.addAll(LocalDatabaseUtils.getInstance(AppController.getInstance()).getNearestMarkers(5, AppController.getDefaultLocation()));
        hotspotList = (RecyclerView) view.findViewById(R.id.rvNearByHotSpots);
        hotspotList.setLayoutManager(new LinearLayoutManager(getActivity()));
        hotspotList.setHasFixedSize(false);
        // Turning nested scrolling off lets an enclosing scrolling parent scroll the list along
        // with the rest of the screen.
        hotspotList.setNestedScrollingEnabled(false);
        adapter = new HotspotAdapter();
        hotspotList.setAdapter(adapter);


        view.findViewById(R.id.btnMoreWifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GetWifiListActivity.class);
                getActivity().startActivityForResult(intent, 192);

                HashMap<String, String> gData = new HashMap<>();
                gData.put("Button", "Clicked");
                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("MyWifi_Clicked", "More Wifi Signals Clicked", gData);
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = false;
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    class HotspotAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MarkerInfoViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.markerInfoView) {
                // The tag is the position stored in bindItem, unboxed from Integer.
                int position = (Integer) v.getTag();
                ListingMarker listingMarker = hotspots.get(position);

                if (listingMarker != null) {
                    LocationRecord locationRecord = new LocationRecord();
                    locationRecord.setTitle("NonArea51");
                    locationRecord.setAddress("FullListing");
                    locationRecord.setCity("action_click");
                    listingMarker.openMarkerInfo(getActivity(), null, null, locationRecord);
                }
            }
        }

        class MarkerInfoViewHolder extends RecyclerView.ViewHolder {
            private MarkerInfoView2 markerInfoView;

            MarkerInfoViewHolder(View itemView) {
                super(itemView);
                markerInfoView = (MarkerInfoView2) itemView.findViewById(R.id.markerInfoView);
                markerInfoView.setOrigin("FindAndConnectNon51Default");
            }
        }

        public MarkerInfoViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_marker_info_list_item, parent, false);
            return new MarkerInfoViewHolder(view);
        }

        public void bindItem(final MarkerInfoViewHolder holder, final int position) {
            final ListingMarker markerInfo = hotspots.get(position);
            holder.markerInfoView.setCurrentMarker(markerInfo);
            // The old listener is detached before showMenu or hideMenu runs. Otherwise restoring a
            // recycled view's state would fire the previous row's listener and add or remove that
            // row's position.
            holder.markerInfoView.setOnMenuVisibilityChangedListener(null);
            if (expandedPositions.contains(position)) {
                holder.markerInfoView.showMenu();
            } else {
                holder.markerInfoView.hideMenu();
            }
            // Lets the adapter's onClick map the clicked view back to its marker.
            holder.markerInfoView.setTag(position);
            holder.markerInfoView.setOnClickListener(this);
            // The listener captures the position at bind time, and a rebind replaces it.
            holder.markerInfoView.setOnMenuVisibilityChangedListener(new MarkerInfoView2.OnMenuVisibilityChangedListener() {
                @Override
                public void onMenuVisibilityChanged(int visibility) {
                    if (visibility == View.VISIBLE) {
                        expandedPositions.add(position);
                    } else {
                        // The cast makes this call remove(Object), removing the value. Without it,
                        // remove(int) would delete whatever entry sits at that index.
                        expandedPositions.remove((Integer) position);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // Returns zero for a null list instead of throwing.
            return hotspots != null ? hotspots.size() : 0;
        }
    }
}
