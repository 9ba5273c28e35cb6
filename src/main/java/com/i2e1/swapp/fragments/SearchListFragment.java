/*
 * Shows search results for a query as clustered markers on a Google map with a swipeable strip of
 * cards, or as a vertical list, and a button switches between the two. Results come either from a
 * list passed in the fragment arguments or from a field search request built from the query, type
 * and current location. Either way they go through ShowMarkersTask, which fills the cluster
 * manager and then, on the main thread, replaces the shared `listings` list that the pager, the
 * list adapter and the marker icons all index into. Nothing loads until the map is ready:
 * onMapReady, or applyArguments once a map exists, places the camera, draws the location marker,
 * builds the cluster manager and only then starts loading. Paging through cards selects a listing,
 * which moves the camera and recolors markers by page of `searchConfig.pageSize`.
 */
package com.i2e1.swapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.i2e1.api.ApiClient;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.api.model.SearchConfig;
import com.i2e1.api.response.SearchResponse;
import com.i2e1.a.request.FieldSearchRequest;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.AddEditBusinessActivity;
import com.i2e1.swapp.activities.MainActivityWithTabs;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.model.LocationRecord;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.widget.CustomFontTextView;
import com.i2e1.swapp.widget.MarkerInfoView;
import com.i2e1.swapp.widget.MarkerInfoView2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own camera idle listener, map ready callback and cluster click listener.
 * onMapReady and setupClusterManager register it for each of these.
 */
public class SearchListFragment extends BaseFragment implements GoogleMap.OnCameraIdleListener,
        OnMapReadyCallback, ClusterManager.OnClusterClickListener<ListingMarker>,
        ClusterManager.OnClusterItemClickListener<ListingMarker> {
    /**
     * Null until onMapReady. Its null check decides whether applyArguments and showMarkers do any
     * map work.
     */
    private GoogleMap googleMap;
    /**
     * The marker and circle at the current location are created lazily by updateLocationMarkers.
     * finishLoading resets them to null after googleMap.clear() removes them, so they get drawn
     * again.
     */
    private Marker locationMarker;
    private Circle locationCircle;
    /**
     * Set only in onViewCreated, from the app's default location. It serves as the camera target
     * and as the coordinates sent with a field search.
     */
    private LatLng currentLatLng;

    private FloatingActionButton currentLocationFab;
    private ClusterManager<ListingMarker> clusterManager;
    private MarkerClusterRenderer clusterRenderer;
    private ViewPager pager;
    private MarkerPagerAdapter pagerAdapter;
    /**
     * Single source of truth for the results. A listing's index here is its pager page, its list
     * row and, divided by pageSize, its result page. finishLoading is the only place that replaces
     * its contents.
     */
    private ArrayList<ListingMarker> listings = new ArrayList<>();

    /**
     * Search text read from the arguments. setSearchVisible shows it in the action bar, and
     * searchShopSubCategory sends it.
     */
    private String query;

    /**
     * Picks where results come from: "search_results" shows the passed-in list, and "shop_sub_cat"
     * runs a network search. Any other value loads nothing.
     */
    private String type;

    /**
     * The listing whose marker is drawn with the selected icon and that the camera last moved to.
     */
    private ListingMarker selectedListing;
    /**
     * Result page of the selected listing, meaning its index divided by pageSize. The -1 start
     * value makes the first selection take the simple repaint branch in selectListing.
     */
    private int currentPage = -1;

    private RecyclerView recyclerView;
    private ListAdapter listAdapter;

    /**
     * Listings handed in through the "extra_list" argument. They are shown directly when the type
     * is "search_results".
     */
    private ArrayList<ListingMarker> extraList;
    /**
     * Adapter positions whose row menu is open, so a recycled row shows the right menu state when
     * it is bound again. Any data refresh clears it.
     */
    private ArrayList<Integer> expandedPositions = new ArrayList<>();
    /**
     * Page and list item to select once results load. It must be below the number of results, or
     * listings.get in finishLoading throws.
     */
    private int initialPosition = 0;

    private RelativeLayout mapViewLayout;
    private AppBarLayout resultsLayout;
    private View mapListToggle;
    private ImageView mapListToggleIcon;
    private CustomFontTextView resultsCountText;
    private CustomFontTextView mapListToggleText;

    private CustomFontTextView noResultsText;

    /**
     * Mode that toggleMapList applies. The toggle button flips it, and finishLoading reapplies it
     * after each load.
     */
    private boolean showingMap = true;

    /**
     * Last settled camera zoom, read by MarkerClusterRenderer.shouldRenderAsCluster. It starts at
     * 16.5, the zoom the camera first gets.
     */
    private float zoomLevel = 16.5f;

    /**
     * Its pageSize is the divisor for every page calculation here, so it must be non-zero.
     */
    private SearchConfig searchConfig;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_list, container, false);
    }

    /**
     * The views are bound first because bindViews also builds the list adapter and asks for the
     * map. The arguments are read with the same keys that applyArguments uses.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        if (getArguments() != null) {
            query = getArguments().getString("extra_query");
            type = getArguments().getString("extra_type");
            initialPosition = getArguments().getInt("extra_position", 0);
            extraList = getArguments().getParcelableArrayList("extra_list");
        }
        // `session` comes from BaseFragment. The config is fetched once per view.
        searchConfig = session.getSearchConfig();
        currentLatLng = AppController.getDefaultLocation();
    }

    /**
     * Pushes the query into the action bar while the fragment is shown and withdraws it when
     * hidden, matching onResume and onPause below.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        setSearchVisible(!hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        setSearchVisible(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setSearchVisible(false);
    }

    /**
     * Looks up every view, sets up the list and pager, and asks for the map. The map arrives later
     * in onMapReady.
     */
    private void bindViews(View rootView) {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        currentLocationFab = (FloatingActionButton) rootView.findViewById(R.id.fab_current_location);
        pager = (ViewPager) rootView.findViewById(R.id.vpSearchList);
        mapViewLayout = (RelativeLayout) rootView.findViewById(R.id.mapViewLayout);
        resultsLayout = (AppBarLayout) rootView.findViewById(R.id.tvShowingResultsLayout);
        mapListToggle = rootView.findViewById(R.id.llShowMapOrList);
        mapListToggleText = (CustomFontTextView) rootView.findViewById(R.id.tvShowMapOrList);
        mapListToggleIcon = (ImageView) rootView.findViewById(R.id.ivShowMapOrList);
        resultsCountText = (CustomFontTextView) rootView.findViewById(R.id.tvShowingResults);
        noResultsText = (CustomFontTextView) rootView.findViewById(R.id.tvNoSearchResults);
        // Hidden until showSearching or showNoResults sets its text.
        noResultsText.setVisibility(View.GONE);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvSearchList);
        listAdapter = new ListAdapter();
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(listAdapter);

        pager.addOnPageChangeListener(pageChangeListener);
        // With clipping off and equal side padding, the cards next to the current one peek in at
        // the edges. For a 16 px dimension, each side shows 16 px and cards sit 8 px apart.
        pager.setClipToPadding(false);
        int padding = getResources().getDimensionPixelSize(R.dimen.size_8);
        pager.setPadding(padding, 0, padding, 0);
        pager.setPageMargin(padding / 2);
        pager.setPageTransformer(false, pageTransformer);

        // The reply arrives in onMapReady, which is where loading starts.
        mapFragment.getMapAsync(this);

        currentLocationFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                centerOnCurrentLocation();
            }
        });

        // Flips the mode first, so toggleMapList applies the new one.
        mapListToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showingMap) {
                    showingMap = false;
                    toggleMapList();
                } else {
                    showingMap = true;
                    toggleMapList();
                }
            }
        });

    }

    /**
     * Lets the host reuse this fragment for a new search. It replaces the arguments and reads them
     * again. If the map already exists, it repeats the onMapReady setup and loads the new results.
     * If not, onMapReady will load them later from these same fields.
     */
    public void applyArguments(Bundle args) {
        if (args != null) {
            setArguments(args);
            query = getArguments().getString("extra_query");
            type = getArguments().getString("extra_type");
            initialPosition = getArguments().getInt("extra_position", 0);
            extraList = getArguments().getParcelableArrayList("extra_list");
            setSearchVisible(true);

            // Same camera, location and cluster setup as onMapReady, because onMapReady runs its
            // setup only once per map.
            if (googleMap != null) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(currentLatLng)              // Sets the center of the map
                        .zoom(16.5f)                // Sets the zoom
                        .tilt(67.5f)                // Sets the tilt of the camera
                        .build();            // Creates a CameraPosition from the builder
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                googleMap.setOnCameraIdleListener(this);
                // Shows the location button after the first full map load, then unregisters itself
                // so later loads don't call it again.
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        currentLocationFab.setVisibility(View.VISIBLE);
                        googleMap.setOnMapLoadedCallback(null);
                    }
                });

                centerOnCurrentLocation();
                // Builds a new ClusterManager and renderer, replacing those from any earlier
                // search before new items are added.
                setupClusterManager();


                if ("search_results".equals(type)) {
                    showMarkers("onSearchResults", extraList);
                } else if ("shop_sub_cat".equals(type)) {
                    searchShopSubCategory();
                }
            }
        }
    }

    /**
     * Acts only when the host is MainActivityWithTabs, this fragment is visible and the query is
     * non-empty. It then passes the query with the given visibility to the action bar.
     */
    private void setSearchVisible(boolean visibility) {
        if (getActivity() instanceof MainActivityWithTabs) {
            if (isVisible() && !TextUtils.isEmpty(query)) {
                ((MainActivityWithTabs) getActivity()).setActionBarState(query, null,
                        0, visibility);
            }
        }
    }

    /**
     * The first call does all setup and starts loading. Later calls find googleMap already set and
     * only show the location button.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        Logger.logTagged("fatal", "onMapReady");
        if (googleMap == null) {
            googleMap = map;
            // Stops the user from zooming out past level 8.
            googleMap.setMinZoomPreference(8.0f);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(currentLatLng)              // Sets the center of the map
                    .zoom(16.5f)                // Sets the zoom
                    .tilt(67.5f)                // Sets the tilt of the camera
                    .build();            // Creates a CameraPosition from the builder
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            map.setOnCameraIdleListener(this);
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    currentLocationFab.setVisibility(View.VISIBLE);
                    googleMap.setOnMapLoadedCallback(null);
                }
            });

            centerOnCurrentLocation();
            // Must come before showMarkers, because ShowMarkersTask adds its items to
            // clusterManager.
            setupClusterManager();
            if ("search_results".equals(type)) {
                showMarkers("onSearchResults", extraList);
            } else if ("shop_sub_cat".equals(type)) {
                searchShopSubCategory();
            }
        } else {
            // A repeat callback skips the one-time loaded callback, so the button is shown here
            // instead.
            currentLocationFab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The renderer is built after clusterManager is assigned, because its constructor passes that
     * field on to DefaultClusterRenderer. Marker taps go through the manager, which sends them to
     * onClusterClick or onClusterItemClick.
     */
    private void setupClusterManager() {
        clusterManager = new ClusterManager<>(getActivity(), googleMap);
        clusterRenderer = new MarkerClusterRenderer();
        clusterManager.setRenderer(clusterRenderer);
        this.googleMap.setOnMarkerClickListener(clusterManager);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterClickListener(this);
    }

    @Override
    public void onCameraIdle() {
        // Stores the zoom before clustering runs again, so shouldRenderAsCluster sees the new
        // level.
        zoomLevel = googleMap.getCameraPosition().zoom;
        if (googleMap != null) {
            Logger.logTagged("fatal", "current zoom : " + googleMap.getCameraPosition().zoom);
        }
        // Forwarding the idle event lets the manager recompute clusters for the new viewport.
        clusterManager.onCameraIdle();
    }

    /**
     * Moves the pager to the tapped listing. The page listener then selects it and recolors
     * markers. Returning true consumes the tap.
     */
    @Override
    public boolean onClusterItemClick(ListingMarker listingMarker) {
        pager.setCurrentItem(listings.indexOf(listingMarker));
        return true;
    }

    @Override
    public boolean onClusterClick(Cluster<ListingMarker> listingMarkers) {
        // Zooms in three levels centered on the cluster, for example from 12 to 15, so its items
        // start to spread apart.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(listingMarkers.getPosition(), googleMap.getCameraPosition().zoom + 3.0f);
        googleMap.animateCamera(cameraUpdate);
        return true;
    }

    /**
     * Moves the camera to the listing and recolors markers. If the result page changed, every
     * marker on the old and new pages is repainted. Otherwise only the previous and new selections
     * are.
     */
    public void selectListing(ListingMarker listing) {
        // Previous page and selection are kept before being overwritten, so their markers can be
        // repainted.
        int _currentPage = currentPage;
        ListingMarker lastListing = selectedListing;

        selectedListing = listing;
        // Integer division gives the result page. With pageSize 10, index 23 is on page 2.
        currentPage = listings.indexOf(selectedListing) / searchConfig.pageSize;

        if (selectedListing != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(selectedListing.getPosition())
                    .zoom(16.5f)
                    .tilt(67.5f)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        // A page change from a real earlier page, never from the -1 start value. The old page's
        // markers turn grey because iconFor already compares against the new currentPage.
        if (_currentPage != currentPage && _currentPage >= 0) {
            // Each item is wrapped on its own. An index past the end of a short last page, or a
            // listing with no marker of its own (getMarker returning null), throws and is caught,
            // and the loop goes on.
            for (int i = 0; i < searchConfig.pageSize; i++) {
                try {
                    ListingMarker _listing = listings.get(_currentPage * searchConfig.pageSize + i);
                    clusterRenderer.getMarker(_listing).setIcon(iconFor(_listing, false));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < searchConfig.pageSize; i++) {
                try {
                    ListingMarker _listing = listings.get(currentPage * searchConfig.pageSize + i);
                    clusterRenderer.getMarker(_listing).setIcon(iconFor(_listing, _listing == selectedListing));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Same page: only the two affected markers change. The null checks skip listings
            // currently drawn inside a cluster.
            if (lastListing != null && clusterRenderer.getMarker(lastListing) != null) {
                try {
                    clusterRenderer.getMarker(lastListing).setIcon(iconFor(lastListing, false));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (selectedListing != null && clusterRenderer.getMarker(selectedListing) != null) {
                try {
                    clusterRenderer.getMarker(selectedListing).setIcon(iconFor(selectedListing, true));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Text of the form "first–last of total" for the page holding the given position. With
     * pageSize 10, position 23 and 25 results, the page is 2, first is 21, last is 30 clamped to
     * 25, giving 21, 25, 25.
     */
    private void updateResultsText(int currentPositionInAdapter) {
        // A local that shadows the field, so this method doesn't change the selection state.
        int currentPage = currentPositionInAdapter / searchConfig.pageSize;
        int firstElement = (currentPage * searchConfig.pageSize) + 1;
        int lastElement = (currentPage + 1) * searchConfig.pageSize;
        lastElement = lastElement >= listings.size() ? listings.size() : lastElement;
        int size = listings.size();
        resultsCountText.setText(getString(R.string.message_showing_results, firstElement, lastElement, size));
    }

    /**
     * Does nothing until both the map and a location exist. It redraws the location marker and
     * circle before animating the camera there.
     */
    private void centerOnCurrentLocation() {
        if (currentLatLng != null && googleMap != null) {
            updateLocationMarkers();

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(currentLatLng)              // Sets the center of the map
                    .zoom(16.5f)                // Sets the zoom
                    .tilt(67.5f)                // Sets the tilt of the camera
                    .build();            // Creates a CameraPosition from the builder
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Creates the marker and circle on the first call and only moves them afterwards. After
     * googleMap.clear(), the fields must be nulled, or this would move shapes that are no longer
     * on the map.
     */
    private void updateLocationMarkers() {
        if (locationMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.flat(false);
            markerOptions.icon(bitmapDescriptorFor(R.drawable.mascot_h_70));
            markerOptions.position(currentLatLng);
            locationMarker = googleMap.addMarker(markerOptions);
        } else {
            locationMarker.setPosition(currentLatLng);
        }

        if (locationCircle == null) {
            CircleOptions circleOptions = new CircleOptions();
            // The radius is in meters, so the circle covers 500 m around the location.
            circleOptions.radius(500.0);
            circleOptions.clickable(false);
            circleOptions.fillColor(AppUtils.getColor(null, R.color.colorPrimaryDark_2));
            circleOptions.center(currentLatLng);
            locationCircle = googleMap.addCircle(circleOptions);
        } else {
            locationCircle.setCenter(currentLatLng);
        }
    }

    private BitmapDescriptor bitmapDescriptorFor(int resId) {
        return BitmapDescriptorFactory.fromResource(resId);
    }

    /**
     * Three states: selected (blue), on the same result page as the current selection (orange), or
     * on another page (grey). The page test reads the currentPage field, so it holds only after
     * selectListing has updated it.
     */
    private BitmapDescriptor iconFor(ListingMarker listingMarker, boolean isSelected) {

        if (isSelected)
            return bitmapDescriptorFor(R.drawable.tapped_blue_main);
        else if (listings.indexOf(listingMarker) / searchConfig.pageSize == currentPage)
            return bitmapDescriptorFor(R.drawable.orange_main);
        else
            return bitmapDescriptorFor(R.drawable.greyed_others);
    }


    /**
     * The home button is consumed here and does nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // An offset of exactly 0 means the page rests fully in place. Selection is driven from
            // here rather than onPageSelected, so it also runs after a programmatic setCurrentItem
            // settles.
            if (positionOffset == 0) {
                Logger.logTagged("fatal", "onPageScrolled : " + position + " positionOffset : " + positionOffset);
                updateResultsText(position);
                selectListing(listings.get(position));
            }
        }

        @Override
        public void onPageSelected(int position) {
            Logger.logTagged("fatal", "onPageSelected : " + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * One card per listing, inflated fresh each time a page is instantiated. The page object is
     * its view, which isViewFromObject and destroyItem rely on.
     */
    class MarkerPagerAdapter extends PagerAdapter {

        /**
         * One detector is shared by all cards. Each touch first records which card it belongs to.
         */
        private MarkerGestureDetector gestureDetector = new MarkerGestureDetector(getContext());

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            return createPage(container, position);
        }

        @Override
        public int getCount() {
            return listings.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public View createPage(ViewGroup container, final int position) {
            // Inflated with no parent, then added with full-size layout params on the next step.
            final View mView = getLayoutInflater().inflate(R.layout.layout_marker_viewpager_item, null);
            final MarkerInfoView markerInfo = (MarkerInfoView) mView.findViewById(R.id.rootMarker);
            markerInfo.setOrigin("FindAndConnectMap");
            container.addView(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Records this card and its position before passing the event on, so a fling opens the
            // listing that was touched.
            markerInfo.setTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    gestureDetector.setTappedView(markerInfo, position);
                    return gestureDetector.onTouchEvent(motionEvent);
                }
            });

            markerInfo.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card is the shared element named "markerInfo" for the transition into
                    // the listing details.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), markerInfo, "markerInfo");
                    ListingMarker listingMarker = listings.get(position);
                    if (listingMarker != null) {
                        // A LocationRecord filled with fixed labels that identify this open as a
                        // click from the map cards.
                        LocationRecord searchLocationRecord = new LocationRecord();
                        searchLocationRecord.setTitle("Search_List_MAP");
                        searchLocationRecord.setAddress("FullListing");
                        searchLocationRecord.setCity("action_click");
                        listingMarker.openMarkerInfo(getContext(), options, null, searchLocationRecord);
                    }
                }
            });

            markerInfo.setCurrentMarker(listings.get(position));

            // Only accessible listings get the edit icon. It opens AddEditBusinessActivity in
            // editing mode with the listing's location and id.
            if (listings.get(position).isAccessible()) {
                markerInfo.editIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ListingMarker listingMarker = listings.get(position);
                        Intent intent = new Intent(getActivity(), AddEditBusinessActivity.class);
                        intent.putExtra("EXTRA_LOCATION", listingMarker.getLocation());
                        intent.putExtra("EXTRA_LISTING_ID", listingMarker.getListingId());
                        intent.putExtra("EXTRA_IS_EDITING", true);
                        startActivity(intent);
                    }
                });
                markerInfo.editIcon.setVisibility(View.VISIBLE);
            } else {
                markerInfo.editIcon.setVisibility(View.GONE);
            }

            markerInfo.show();
            return mView;
        }

        /**
         * Removes the view that instantiateItem added. The view itself is the page object.
         */
        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * Shows the searching state, then sends the query, type and current coordinates through
     * `cachedClient`, from BaseFragment. The callback either shows markers or shows the no-results
     * state.
     */
    private void searchShopSubCategory() {
        showSearching();
        FieldSearchRequest request = new FieldSearchRequest(query, type, currentLatLng.latitude, currentLatLng.longitude);
        cachedClient.sendRequest(AppController.getInstance(), request, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                BaseResponse response = ResponseParser.parse("ElasticFetchParam", result);

                // Status 0 is the only case treated as success, and the response is then cast to
                // SearchResponse. Any other status shows no results.
                if (response.status == 0) {
                    SearchResponse searchResponse = (SearchResponse) response;

                    if (searchResponse.exactMatches.size() > 0) {
                        // Keyed by listing id, which drops repeated ids. Order follows first
                        // appearance, but the value is the last one seen. For ids A, B, A, the
                        // result is A then B, holding the second A's object.
                        Map<String, ListingMarker> listingMarkerMap = new LinkedHashMap<>();
                        for (int i = 0; i < searchResponse.exactMatches.size(); i++) {
                            listingMarkerMap.put(searchResponse.exactMatches.get(i).getListingId(), searchResponse.exactMatches.get(i));
                        }
                        showMarkers("onSuccess", listingMarkerMap.values());
                    } else {
                        showNoResults();
                    }

                    // After the results are shown, logs an analytics event and stores a local user
                    // event with the keyword, the result count and the config flag.
                    HashMap<String, String> eventParams = new HashMap<>();
                    LocationRecord searchLocationRecord = new LocationRecord();
                    searchLocationRecord.setTitle("FindAndConnect");
                    searchLocationRecord.setAddress("Elastic_Fetch");
                    searchLocationRecord.setCity("Elastic_Fetch");

                    if (eventParams == null) {
                        eventParams = new HashMap<>();
                    }
                    final boolean isArea51 = AppController.getSession().getSearchConfig().isArea51;
                    eventParams.put("Origin", searchLocationRecord.getAddress());
                    eventParams.put("keyword", query);
                    eventParams.put("listingCount", "" + searchResponse.exactMatches.size());
                    eventParams.put("isArea51", "" + isArea51);
                    AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent(searchLocationRecord.getCity(), "Elastic_Search", eventParams);
                    // On a JSONException, the object keeps whatever was put before the failure,
                    // and that partial text is still stored.
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("keyword", query);
                        obj.put("listingCount", searchResponse.exactMatches.size());
                        obj.put("isArea51", isArea51);
                    } catch (JSONException e) {
                    }
                    searchLocationRecord.setCountry(obj.toString());
                    // The JSON summary travels in the record's country field when saved locally.
                    LocalDatabaseUtils.getInstance(AppController.getInstance()).addUserEvent(searchLocationRecord);
                } else {
                    showNoResults();
                }
            }

            // Any error response ends in the no-results state.
            @Override
            public void onError(BaseResponse response) {
                Logger.logTagged("fatal", "error code " + response);
                showNoResults();
            }
        });
    }

    /**
     * Chooses marker icons as markers are drawn, and decides when a group of items becomes one
     * cluster marker.
     */
    class MarkerClusterRenderer extends DefaultClusterRenderer<ListingMarker> {

        /**
         * Needs googleMap and clusterManager already set, which is why setupClusterManager assigns
         * the manager first.
         */
        public MarkerClusterRenderer() {
            super(AppController.getInstance(), googleMap, clusterManager);
        }

        /**
         * Picking the icon at render time means markers rebuilt when clusters split or merge still
         * show selected, current-page or other-page colors. Any exception leaves the options'
         * default icon.
         */
        @Override
        protected void onBeforeClusterItemRendered(ListingMarker listingMarker, MarkerOptions markerOptions) {
            try {
                if (selectedListing != null && selectedListing.equals(listingMarker)) {
                    markerOptions.icon(iconFor(listingMarker, true));
                } else {
                    markerOptions.icon(iconFor(listingMarker, false));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<ListingMarker> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Clusters only groups of more than 20 items below zoom 20. At zoom 16.5, 21 items
            // form one cluster, while 20 items stay as separate markers.
            return cluster.getSize() > 20 && SearchListFragment.this.zoomLevel < 20f;
        }
    }

    /**
     * Does nothing before the map exists. The reason string is used only for logging.
     */
    private void showMarkers(String reason, Collection<ListingMarker> result) {
        if (googleMap != null) {
            Logger.logTagged("fatal ShowMarkers", reason);
            // A null or empty collection makes the task report failure, which leads to the
            // no-results state.
            new ShowMarkersTask().execute(new Collection[]{result});
        }
    }

    /**
     * Raw AsyncTask: buildMarkers runs on a background thread and finishLoading on the main
     * thread. builtListings carries the items from one to the other.
     */
    class ShowMarkersTask extends AsyncTask {
        private Collection<ListingMarker> builtListings;

        @Override
        protected Object doInBackground(Object[] params) {
            return buildMarkers((Collection<ListingMarker>[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishLoading((Boolean) result);
        }

        protected Boolean buildMarkers(Collection<ListingMarker>... params) {
            Boolean success = false;
            // Only a non-null, non-empty first argument counts as success. Otherwise the cluster
            // manager keeps its old items.
            if (params != null && params[0] != null && params[0].size() > 0) {
                builtListings = params[0];
                // Old items are cleared so earlier results don't mix into the new set.
                clusterManager.clearItems();
                for (ListingMarker entry : params[0]) {
                    clusterManager.addItem(entry);
                }
                if (params[0].size() > 0) {
                    Logger.logTagged("fatal", "result size " + params[0].size());
                }
                success = true;
            }
            return success;
        }

        /**
         * Applies a finished load on the main thread. googleMap.clear() removes every shape, the
         * location marker and circle included, so they are nulled and redrawn. The cluster manager
         * then redraws its markers.
         */
        protected void finishLoading(Boolean result) {
            super.onPostExecute(result);
            SearchListFragment.this.googleMap.clear();
            locationMarker = null;
            locationCircle = null;
            updateLocationMarkers();
            // On success: replace listings, recluster, refresh list and pager, apply the current
            // mode, and select initialPosition. The pager adapter is created on the first load and
            // reused afterwards.
            if (result) {
                listings.clear();
                listings.addAll(builtListings);
                clusterManager.cluster();
                listAdapter.notifyDataSetChangedOverridden();
                if (pagerAdapter == null) {
                    pagerAdapter = new MarkerPagerAdapter();
                    pager.setAdapter(pagerAdapter);
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                // Replaces the searching state with the map or list, whichever the mode says.
                toggleMapList();
                pager.setCurrentItem(initialPosition);
                updateResultsText(initialPosition);
                // The selection runs against the currentPage left from any earlier results, so a
                // page change repaints both pages.
                selectListing(listings.get(initialPosition));
            } else {
                // An empty or missing result reaches this branch.
                showNoResults();
            }


        }
    }

    /**
     * Shows either the map or the list, depending on the current mode.
     */

    private void toggleMapList() {
        if (showingMap) {
            showMapMode();
        } else {
            showListMode();
        }
    }

    /**
     * Each of the four screen states sets every shared view itself, so the last call decides what
     * is shown.
     */
    private void showMapMode() {
        mapListToggle.setEnabled(true);
        mapListToggle.setAlpha(1);
        mapListToggleText.setText(R.string.label_view_list);
        mapListToggleIcon.setImageResource(R.drawable.ic_list_18_px_primary);
        mapViewLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        noResultsText.setVisibility(View.GONE);
        resultsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * List mode: the map area is hidden and the toggle offers to switch back to the map.
     */
    private void showListMode() {
        mapListToggle.setEnabled(true);
        mapListToggle.setAlpha(1);
        mapListToggleText.setText(R.string.label_view_map);
        mapListToggleIcon.setImageResource(R.drawable.ic_map_18_px_primary);
        mapViewLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        noResultsText.setVisibility(View.GONE);
        resultsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The toggle is disabled and dimmed to half alpha, because there is nothing to switch between.
     */
    private void showNoResults() {
        mapListToggle.setEnabled(false);
        mapListToggle.setAlpha(.5f);
        mapViewLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        noResultsText.setText(R.string.message_no_search_results);
        noResultsText.setVisibility(View.VISIBLE);
        resultsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Same layout as no results but with the searching message. It is shown while a field search
     * is in flight.
     */
    private void showSearching() {
        mapListToggle.setEnabled(false);
        mapListToggle.setAlpha(.5f);
        mapViewLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        noResultsText.setText(R.string.message_searching);
        noResultsText.setVisibility(View.VISIBLE);
        resultsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Rows read from listings. The adapter is the click listener for every row, and the row's
     * position travels in the view's tag.
     */
    class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        private final String iconBaseUrl = "https://cdn.example/icons/" + AppUtils.getScreenDensityBucket(AppController.getInstance());

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rootMarker) {
                // The tag set in onBindViewHolder gives the adapter position of the clicked row.
                int position = (int) v.getTag();
                ListingMarker listingMarker = listings.get(position);
                if (listingMarker != null) {
                    LocationRecord searchLocationRecord = new LocationRecord();
                    searchLocationRecord.setTitle("Search_List_LIST");
                    searchLocationRecord.setAddress("FullListing");
                    searchLocationRecord.setCity("action_click");
                    listingMarker.openMarkerInfo(getActivity(), null, null, searchLocationRecord);
                }
            }
        }

        /**
         * Clears stored open menus before refreshing, since their positions refer to the old data.
         */
        public void notifyDataSetChangedOverridden() {
            expandedPositions.clear();
            notifyDataSetChanged();
            Logger.logTagged("fatal", "notifyDataSetChangedOverridden count : " + getItemCount());
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_filter_list_item, parent, false);
            return new ListItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ListItemViewHolder viewHolder = (ListItemViewHolder) holder;
            ListingMarker listingMarker = listings.get(position);
            viewHolder.markerInfo.setCurrentMarker(listingMarker);
            viewHolder.markerInfo.setTag(position);
            viewHolder.markerInfo.setOnClickListener(this);
            // Cleared before the menu state is restored, so no callback during the restore can
            // reach a listener bound to the row's previous position.
            viewHolder.markerInfo.setOnMenuVisibilityChangedListener(null);
            // Restores the menu state recorded for this position.
            if (expandedPositions.contains(position)) {
                viewHolder.markerInfo.showMenu();
            } else {
                viewHolder.markerInfo.hideMenu();
            }

            viewHolder.markerInfo.setOnMenuVisibilityChangedListener(new MarkerInfoView2.OnMenuVisibilityChangedListener() {
                @Override
                public void onMenuVisibilityChanged(int visibility) {
                    if (visibility == View.VISIBLE) {
                        expandedPositions.add(position);
                    } else {
                        // Boxing picks List.remove(Object), which removes the stored position
                        // itself rather than the element at that index.
                        expandedPositions.remove(Integer.valueOf(position));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return listings.size();
        }

        class ListItemViewHolder extends RecyclerView.ViewHolder {

            private final MarkerInfoView2 markerInfo;

            ListItemViewHolder(View v) {
                super(v);
                // Every row's view reports its origin as the search results list.
                markerInfo = (MarkerInfoView2) v.findViewById(R.id.rootMarker);
                markerInfo.setOrigin("FindAndConnectSearchResults");

            }

        }
    }

    /**
     * Last card touched and its position, set on each touch by setTappedView and read by the fling
     * handler.
     */
    View tappedView = null;
    int tappedPosition = -1;

    /**
     * Turns a quick upward swipe on a card into opening that listing's details. A quick downward
     * swipe is consumed and does nothing.
     */
    private class MarkerGestureDetector extends GestureDetector {

        public void setTappedView(View v, int tappedPosition) {
            SearchListFragment.this.tappedView = v;
            SearchListFragment.this.tappedPosition = tappedPosition;
        }

        public MarkerGestureDetector(Context context) {
            super(context, new SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    Logger.logTagged("fatal", "Swipe up X : " + (e1.getX() - e2.getX()));
                    Logger.logTagged("fatal", "Swipe up Y : " + (e1.getY() - e2.getY()));
                    Logger.logTagged("fatal", "Swipe up velocityX : " + velocityX + " velocityY" + velocityY);

                    // Upward means the finger ended more than 120 px higher with a vertical speed
                    // above 200 px/s. For example, a swipe from y 600 to 450 at 300 px/s
                    // qualifies.
                    if (((e1.getY() - e2.getY()) > 120) && Math.abs(velocityY) > 200) {
                        Logger.logTagged("fatal", "Swipe up");

                        // Ignores the swipe if no card was recorded, or if its position no longer
                        // fits the current results.
                        if (tappedPosition < 0 || tappedPosition >= listings.size() || tappedView == null) {
                            return false;
                        }

                        ListingMarker listingMarker = listings.get(tappedPosition);

                        LocationRecord searchLocationRecord = new LocationRecord();
                        searchLocationRecord.setTitle("Search_List_MAP");
                        searchLocationRecord.setAddress("FullListing");
                        searchLocationRecord.setCity("action_swipe");
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), tappedView, "markerInfo");
                        listingMarker.openMarkerInfo(getContext(), options, null, searchLocationRecord);
                        return true;

                    } else if (((e2.getY() - e1.getY()) > 120) && Math.abs(velocityY) > 200) {
                        // A matching downward swipe returns true with no action.
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Lowers every card except the one centered in the pager.
     */
    ViewPager.PageTransformer pageTransformer = new ViewPager.PageTransformer() {
        @Override
        public void transformPage(View page, float position) {
            float absPos = Math.min(1, Math.abs(position));
            float margin = AppUtils.dpToPx(16, AppController.getInstance());
            View rootMarker = page.findViewById(R.id.rootMarker);
            if (rootMarker != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootMarker.getLayoutParams();
                // Equivalent to margin times absPos. With a 16 dp margin, the centered page gets
                // 0, a page halfway off gets 8 dp, and a fully offset neighbor gets 16 dp.
                params.topMargin = (int) (margin - ((1 - absPos) * margin));
                rootMarker.setLayoutParams(params);
            }
        }
    };
}
