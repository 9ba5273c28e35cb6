/*
 * Shows a map of listing markers around the device's default location. Zoomed in past level 10,
 * each listing is drawn through a cluster manager; at level 10 or below, server-supplied group
 * bubbles are drawn instead. Once the map is ready, it reads nearby markers from the local
 * database, picks a zoom that fits twice the farthest marker's distance, and gets a location fix.
 * That fix moves the camera and may start a paged backup download of markers into the database.
 * Each camera stop, saved page and saved group set calls loadMarkers, which rebuilds the map from
 * the database. Tapping a marker selects it, swaps its icon and shows a bottom info view; swiping
 * or clicking that view opens the full listing.
 */
package com.i2e1.swapp.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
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
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.i2e1.api.ApiClient;
import com.i2e1.a.request.GetNetworksRequest;
import com.i2e1.a.request.GetOfflineMarkersRequest;
import com.i2e1.api.response.AppSettings;
import com.i2e1.api.response.BackupMarkerResponse;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.OnlineMarkerResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.api.response.SavedLocation;
import com.i2e1.calredor.event.ConnectionInfo;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.AddEditBusinessActivity;
import com.i2e1.swapp.activities.GetWifiListActivity;
import com.i2e1.swapp.activities.MainActivityWithTabs;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.event.AppEvent;
import com.i2e1.swapp.model.GeoCluster;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.model.LocationRecord;
import com.i2e1.swapp.types.ShopCategory;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.util.UserPrefs;
import com.i2e1.swapp.util.WebRequestUtils;
import com.i2e1.swapp.widget.BounceInterpolator;
import com.i2e1.swapp.widget.MarkerFilterView;
import com.i2e1.swapp.widget.MarkerInfoView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own listener for view clicks, camera events, map readiness and every cluster event,
 * so the map, the location button and the cluster manager all call back into this one instance.
 */
public class HomeMapFragment extends BaseFragment implements View.OnClickListener,
		GoogleMap.OnCameraIdleListener,
		GoogleMap.OnCameraMoveStartedListener,
		OnMapReadyCallback,
		ClusterManager.OnClusterClickListener<ListingMarker>, ClusterManager.OnClusterInfoWindowClickListener<ListingMarker>,
		ClusterManager.OnClusterItemClickListener<ListingMarker>, ClusterManager.OnClusterItemInfoWindowClickListener<ListingMarker> {

	/**
	 * Requested together under request code 1. onRequestPermissionsResult then rechecks only fine
	 * location, so granting coarse alone does not start a fix from that path.
	 */
	private String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
	};
	/**
	 * Built in setupClusterManager once the map is ready and null before that, so loadMarkers and
	 * the load task depend on onMapReady having run first.
	 */
	private ClusterManager<ListingMarker> clusterManager;
	private MarkerInfoView markerInfoView;
	private GestureDetector gestureDetector;
	private com.i2e1.swapp.widget.MarkerFilterView markerFilterView;
	private GoogleApiClient googleApiClient;
	private FloatingActionButton locationFab;
	private Marker userMarker;
	private ProgressBar progressBar;
	private FusedLocationProviderClient fusedLocationClient;
	/**
	 * Records why the location settings check was started. onActivityResult for code 102 reads it:
	 * 1 retries the location fix, 2 opens the wifi list.
	 */
	public int pendingAction = 0;
	private Circle accuracyCircle;
	/**
	 * Local database search results around the default location, refilled in place by
	 * refreshMarkersFromDb. getSearchRadius measures distances to them, and isInNearbyList matches
	 * listing ids against them to choose coloured or grey icons.
	 */
	private ArrayList<ListingMarker> markers;
	/**
	 * The listing whose tapped icon and info view are showing; null when nothing is selected.
	 */
	private ListingMarker selectedMarker;
	private MarkerClusterRenderer clusterRenderer;
	private GoogleMap googleMap;
	/**
	 * Set by the map-loaded callback; the loading icon animation checks it on each repeat to know
	 * when to stop.
	 */
	private boolean mapLoaded = false;
	private ShopCategory[] shopCategories;
	/**
	 * Counts repeats of the loading icon animation, used both to alternate its image and to choose
	 * the repeat on which it hides.
	 */
	private int iconFrameCount = 0;
	private ImageView loadingIcon, loadingShadow;
	/**
	 * Page number of the backup download. It is reset to 1 when a backup starts, incremented for
	 * each HOTSPOT_NEXT page and set to -1 on HOTSPOT_END.
	 */
	private int backupPage = 1;
	/**
	 * Sent as the last argument of every group request; refreshMap resets it to 1 before each
	 * fetch.
	 */
	private int zoomLevel = 1;
	private LatLng cameraTarget;
	private int backupZoom = 1;
	/**
	 * Zoom of the last idle camera. MarkerClusterRenderer reads it, so at zoom 20 or above no
	 * cluster bubble is drawn.
	 */
	private float currentZoom = 15f;
	/**
	 * True from the start of a group fetch until GroupSaveTask finishes saving; needsDataRefresh
	 * returns false while it is set.
	 */
	private boolean groupsLoading = false;
	/**
	 * Static, so every instance of this fragment shares one backup run. runBackupIfNeeded sets it,
	 * and the response handlers clear it on the last page, on an error, on a non-zero status or
	 * when the view is gone.
	 */
	private static boolean backupInProgress = false;
	/**
	 * The platform listener registered when no last known location exists. It is kept so that a
	 * newer request or onDestroyView can remove it.
	 */
	private LocationListener pendingLocationListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logTagged("MapReady","onCreate");
		setHasOptionsMenu(true);
		// Registered here and unregistered in onDestroy, so the subscription spans the whole
		// fragment lifetime rather than just its view.
		EventBus.getDefault().register(this);
		markers = new ArrayList<>();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logTagged("MapReady", "onDestroy");
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logInfo("HomeFragmentNew onResume hidden : " + isHidden() + " isVisible : " + isVisible());
		updateToolbarTitle();
		// With no selection, dismissing only hides an info view that may still be showing from
		// before the pause.
		if (markerInfoView != null && selectedMarker == null)
			dismissSelectedMarker();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Logger.logInfo("HomeFragmentNew onHiddenChanged hidden : " + hidden + " isVisible : " + isVisible());
		// The title is refreshed only when the fragment becomes shown, not when it is hidden.
		if (!hidden && isVisible())
			updateToolbarTitle();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// bindViews connects a new client for each new view, so the client is disconnected
		// together with the view.
		if (googleApiClient != null)
			googleApiClient.disconnect();
		// Removes a platform location listener that is still waiting, so it cannot deliver a fix
		// into a destroyed view; the field is cleared in either case.
		if (pendingLocationListener != null && getActivity() != null) {
			LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null)
				locationManager.removeUpdates(pendingLocationListener);
		}
		pendingLocationListener = null;
		super.onDestroyView();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logTagged("MapReady","onCreateView");
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Logger.logTagged("MapReady","onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		bindViews(view,savedInstanceState);
	}

	private void bindViews(View view, Bundle savedInstanceState)
	{
		markerInfoView = (MarkerInfoView) view.findViewById(R.id.markerInfoView);
		markerInfoView.setOrigin("FiveHundredMeters");

		markerFilterView = (MarkerFilterView) view.findViewById(R.id.markerFilterView);
		// When the filter view asks for its action, the request goes to the tab activity; under
		// any other host activity nothing happens.
		markerFilterView.setFilterViewActionListener(new MarkerFilterView.FilterViewListener() {
			@Override
			public void onActionRequested() {
				if (getActivity() instanceof MainActivityWithTabs)
					((MainActivityWithTabs) getActivity()).forwardIntentToFindAndConnect(null);
			}
		});
		// Swipes on the info view reach this detector through touchListener, which hands it every
		// touch event.
		gestureDetector = new GestureDetector(getContext(), new SwipeGestureListener());
		markerInfoView.setTouchListener(touchListener);
		markerInfoView.setClickListener(markerInfoClickListener);
		// The filter sheet may hide only while the marker info view is visible.
		markerInfoView.setOnVisibilityChangedListener(new MarkerInfoView.VisibilityListener() {
			@Override
			public void onVisibilityChanged(int visibility) {
				if (visibility == View.VISIBLE) {
					if (markerFilterView != null)
						markerFilterView.setHideable(true);
				} else {
					if (markerFilterView != null)
						markerFilterView.setHideable(false);
				}
			}
		});

		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		locationFab = (FloatingActionButton) view.findViewById(R.id.fab_current_location);
		progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
		loadingIcon = (ImageView) view.findViewById(R.id.ivMapIconWhileLoading);
		loadingShadow = (ImageView) view.findViewById(R.id.ivMapIconShadow);
		// This animation swaps the icon image on its repeats. The shadow has its own animation,
		// which the map-loaded callback stops.
		final Animation transformer = AnimationUtils.loadAnimation(getActivity(), R.anim.map_icon_animation);
		transformer.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Logger.logTagged("MapAnimation", "onAnimationStart");
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				if (getActivity() != null && isAdded()) {
					// Example: repeats 2 and 6 show the other-marker image, and repeats 4 and 8
					// show the recommended one. If the map finishes loading during repeat 3, the
					// icon hides at repeat 4, so it always stops on an even repeat.
					iconFrameCount++;
					// alternate the loading icon every second repeat
					if (iconFrameCount % 2 == 0) {
						if (iconFrameCount % 4 == 0)
							loadingIcon.setImageResource(R.drawable.ic_recommened_wifi_marker_without_shadow);
						else
							loadingIcon.setImageResource(R.drawable.ic_other_marker_without_shadow);
					}
					if (mapLoaded && iconFrameCount % 2 == 0) {
						loadingIcon.clearAnimation();
						loadingIcon.setVisibility(View.GONE);
					}
				}
			}
		});
		transformer.setInterpolator(new BounceInterpolator(2, false));
		final Animation loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.map_icon_shadow_animation);
		loadingAnimation.setInterpolator(new BounceInterpolator(2, false));
		// Posting defers the start until the view is attached and laid out. The visibility check
		// skips the animation if the icon has already been hidden.
		loadingIcon.post(new Runnable() {
			@Override
			public void run() {
				if (loadingIcon.getVisibility() == View.VISIBLE) {
					loadingIcon.clearAnimation();
					loadingIcon.startAnimation(transformer);
				}
			}
		});
		loadingShadow.post(new Runnable() {
			@Override
			public void run() {
				if (loadingShadow.getVisibility() == View.VISIBLE) {
					loadingShadow.clearAnimation();
					loadingShadow.startAnimation(loadingAnimation);
				}
			}
		});

		locationFab.setOnClickListener(this);

		// The client is used only for the location settings check in requestLocationSettings; its
		// connection callbacks only log.
		googleApiClient = new GoogleApiClient.Builder(getActivity())
				.addApi(LocationServices.API)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(@Nullable Bundle bundle) {
						Logger.logInfo("GoogleApiClient onConnected");
					}

					@Override
					public void onConnectionSuspended(int i) {
						Logger.logInfo("GoogleApiClient onConnectionSuspended");
					}
				})
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
						Logger.logInfo("GoogleApiClient onConnectionFailed");
					}
				})
				.build();
		googleApiClient.connect();

		// Setup continues in onMapReady once the map exists.
		mapFragment.getMapAsync(this);
	}

	private void updateToolbarTitle() {
		// Any exception is swallowed, leaving the toolbar as it was.
		try {
			AppSettings settings = session.getAppSettings();
			if (getActivity() instanceof MainActivityWithTabs) {
				if (!TextUtils.isEmpty(settings.title))
					((MainActivityWithTabs) getActivity()).setActionBarState(null, "\t\t" + settings.title, R.drawable.logo_text, false);
				else
					((MainActivityWithTabs) getActivity()).setActionBarState(null, null, R.drawable.logo_text, false);
			}
		} catch (Exception exception) {

		}
	}

	/**
	 * Finds the smallest integer zoom at which mapWidth units of the map span no more than
	 * coverage metres. It starts from the equator length divided by the 256-pixel world tile,
	 * about 156,543 m per unit, and halves that for each level. Example: width 360 and coverage
	 * 2,000 halve fifteen times to about 4.78 m, and 360 × 4.78 ≈ 1,720 ≤ 2,000, giving zoom 16.
	 * The result is capped at the map's maximum zoom, so googleMap must already be set.
	 */
	private int calculateZoom(int mapWidth, int coverage) {
		int zoomLevel = 1;
		double equatorLength = 40075016;
		double widthInPixels = equatorLength / 256;
		double metersPerPixel = widthInPixels;
		double desiredMetersPerPixel = (double) coverage;
		while ((mapWidth * metersPerPixel) > (desiredMetersPerPixel)) {
			metersPerPixel /= 2;
			++zoomLevel;
		}
		int possibleMax = (int) googleMap.getMaxZoomLevel();
		if (zoomLevel > possibleMax)
			return possibleMax;
		return zoomLevel;
	}

	/**
	 * Returns the distance in metres from the default location to the farthest entry in markers,
	 * clamped to 10–1,000. Example: a farthest marker at 1,500 m gives 1,000, and one at 400 m
	 * stays 400. An empty list leaves Integer.MIN_VALUE, which clamps to 10. Callers double the
	 * result to get the diameter passed to calculateZoom.
	 */
	public int getSearchRadius() {
		LatLng defaultLocation = AppController.getDefaultLocation();
		int radius = Integer.MIN_VALUE;
		for (int i = 0; i < markers.size(); i++) {
			int distance = (int) AppUtils.distanceBetween(defaultLocation.latitude,defaultLocation.longitude,markers.get(i).getLatitude(),markers.get(i).getLongitude());
			if (radius < distance)
				radius = distance;
		}
		if(radius < 10 || radius > 1000)
		{
			if (radius >= 1000)
				radius = 1000;
			else
				radius = 10;
		}
		return radius;
	}

	/**
	 * Must run before getSearchRadius and before icons are chosen, because both read markers. The
	 * same list object is cleared and refilled rather than replaced.
	 */
	private void refreshMarkersFromDb()
	{
		AppSettings settings = session.getAppSettings();
		markers.clear();
		markers.addAll(LocalDatabaseUtils.getInstance(AppController.getInstance()).searchMarkers(settings.searchQuery, AppController.getDefaultLocation()));
	}

	@Override
	public void onMapReady(GoogleMap readyMap) {
		Logger.logTagged("onMapReady", "onMapReady");
		// Only the first callback stores the map and wires the listeners; later callbacks reuse it
		// and just finish the loading state.
		if (googleMap == null) {
			googleMap = readyMap;
			if (googleMap != null) {
				refreshMarkersFromDb();

				// The zoom fits the full diameter of the search radius, so every marker found by
				// refreshMarkersFromDb is in view around the default location.
				int defaultZoom = calculateZoom(AppController.getInstance().getResources().getConfiguration().screenWidthDp, getSearchRadius() * 2);
				Logger.logTagged("fatal","zoom : "+defaultZoom);
				CameraPosition position = new CameraPosition.Builder().target(AppController.getDefaultLocation()).zoom(defaultZoom).tilt(67.5f).build();
				readyMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
				readyMap.setOnCameraIdleListener(this);
				readyMap.setOnCameraMoveStartedListener(this);
				// Below Android M, permissions are granted at install, so the fix starts directly;
				// later versions need fine location already granted at this point.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					initCurrentLocation();
				// Tapping empty map clears the selection and collapses the filter sheet.
				googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng latLng) {
						dismissSelectedMarker();
						if (markerFilterView != null)
							markerFilterView.collapseSheet();
					}
				});
				// The callback removes itself after the first load, so later tile loads do not
				// repeat the hide.
				googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						locationFab.setVisibility(View.VISIBLE);
						mapLoaded = true;
						loadingShadow.clearAnimation();
						loadingShadow.setVisibility(View.GONE);
						googleMap.setOnMapLoadedCallback(null);
					}
				});
				setupClusterManager();
			}
		} else {
			locationFab.setVisibility(View.VISIBLE);
			mapLoaded = true;
			loadingShadow.clearAnimation();
			loadingShadow.setVisibility(View.GONE);
			// If no location can be resolved yet, another fix attempt is started.
			if (AppController.resolveLocation(null) == null)
				initCurrentLocation();
		}
	}

	private void setupClusterManager() {
		// The renderer is created after clusterManager because its constructor reads that field.
		clusterManager = new ClusterManager<>(getActivity(), googleMap);
		clusterRenderer = new MarkerClusterRenderer();
		clusterManager.setRenderer(clusterRenderer);
		// The map sends marker taps to the cluster manager, which routes them to the item and
		// cluster handlers below. loadMarkers swaps this listener when it shows group bubbles.
		googleMap.setOnMarkerClickListener(clusterManager);
		clusterManager.setOnClusterItemClickListener(HomeMapFragment.this);
		clusterManager.setOnClusterClickListener(HomeMapFragment.this);
		clusterManager.setOnClusterItemInfoWindowClickListener(HomeMapFragment.this);
		clusterManager.setOnClusterInfoWindowClickListener(HomeMapFragment.this);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 1 matches the location button's permission request; a fix starts only if fine
		// location was granted.
		if (requestCode == 1) {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				initCurrentLocation();
			}
		}
	}

	@Override
	public void onCameraIdle() {
		// Runs after every camera stop, including the animations this fragment starts. It hides
		// the keyboard, records the zoom for the renderer and reloads markers silently.
		AppUtils.hideKeyboardFromWindow(getActivity(), getActivity().getCurrentFocus());
		currentZoom = googleMap.getCameraPosition().zoom;
		Logger.logInfo("current zoom : " + currentZoom);
		refreshMap(true);
	}
	/**
	 * Gets one location fix: the fused provider's last location if it has one, otherwise the first
	 * update from the platform network or GPS provider. Each fix is cached as the default
	 * location, then moves the camera and may start a backup. Nothing happens without fine or
	 * coarse location permission.
	 */
	private void initCurrentLocation() {
		Logger.logInfo("initCurrentLocation");
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Logger.logInfo("initCurrentLocation after permission check");
			// The built-in location dot and button are turned off because updateLocationOverlays
			// draws its own user marker and circle.
			googleMap.setMyLocationEnabled(false);
			googleMap.getUiSettings().setMyLocationButtonEnabled(false);
			fusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					// The callback can arrive after the fragment is detached, in which case it is
					// ignored.
					if (getActivity() != null && isAdded()) {
						Logger.logInfo("OnSuccessListener : " + (location == null ? "null" : location.toString()));
						if (location != null) {
							AppController.cacheLocation(new LatLng(location.getLatitude(), location.getLongitude()));
							moveToCurrentLocation();
							runBackupIfNeeded();
						} else {
							// no last known location, ask the platform providers for a fresh one
							Logger.logInfo("initCurrentLocation LocationManager");
							final LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
							LocationListener locationListener = new LocationListener() {
								@Override
								public void onLocationChanged(Location location) {
									Logger.logInfo("initCurrentLocation LocationManager onLocationChanged");
									// The listener removes itself on the first fix, so it yields
									// at most one update even when registered with both providers.
									locationManager.removeUpdates(this);
									if (location != null) {
										AppController.cacheLocation(new LatLng(location.getLatitude(), location.getLongitude()));
										moveToCurrentLocation();
										runBackupIfNeeded();
									}
								}

								@Override
								public void onStatusChanged(String s, int i, Bundle bundle) {
									Logger.logInfo("initCurrentLocation LocationManager onStatusChnaged");
								}

								@Override
								public void onProviderEnabled(String s) {
									Logger.logInfo("initCurrentLocation LocationManager onProviderEnabled");
								}

								@Override
								public void onProviderDisabled(String s) {
									Logger.logInfo("initCurrentLocation LocationManager onProviderDisabled");
								}
							};
							// Only one waiting listener is kept: any earlier one is removed before
							// the new one replaces it.
							if (pendingLocationListener != null && locationManager != null)
								locationManager.removeUpdates(pendingLocationListener);
							pendingLocationListener = locationListener;

							if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
									|| ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								assert locationManager != null;
								// Requests are made only for providers the device lists by name.
								// An exception from either request is swallowed, and the other
								// request stays in place.
								if (locationManager.getAllProviders() != null) {
									if (locationManager.getAllProviders().contains("network")) {
										try {
											locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
										} catch (Exception e) {

										}
									}
									if (locationManager.getAllProviders().contains("gps")) {
										try {
											locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
										} catch (Exception e) {

										}
									}
								}
							}
						}
					}
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception e) {
					Logger.logInfo("OnFailureListener");
				}
			});
		}
	}

	/**
	 * Reloads nearby markers for the new default location, then animates there at the zoom that
	 * fits the search diameter, with the same tilt as the first view.
	 */
	private void moveToCurrentLocation()
	{
		refreshMarkersFromDb();
		int zoom = calculateZoom(AppController.getInstance().getResources().getConfiguration().screenWidthDp,getSearchRadius()*2);
		if (AppController.getDefaultLocation() != null && googleMap != null) {
			CameraPosition mode = new CameraPosition.Builder().target(AppController.getDefaultLocation()).zoom(zoom).tilt(67.5f).build();
			// The overlays move before the camera animation starts; the idle callback that follows
			// the animation reloads the markers.
			updateLocationOverlays();
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(mode));
		}
		WebRequestUtils.checkArea51(AppController.getDefaultLocation());
	}

	/**
	 * Creates the user marker and a fixed 500-metre circle on first use and only moves them
	 * afterwards. Every path that calls googleMap.clear first nulls both fields, so this method
	 * redraws them instead of moving removed objects.
	 */
	private void updateLocationOverlays()
	{
		if (userMarker == null) {
			MarkerOptions markerOption = new MarkerOptions();
			markerOption.flat(false);
			markerOption.icon(getIconForResource(R.drawable.mascot_h_70));
			markerOption.position(AppController.getDefaultLocation());
			userMarker = googleMap.addMarker(markerOption);
		} else
			userMarker.setPosition(AppController.getDefaultLocation());
		if (accuracyCircle == null) {
			CircleOptions options = new CircleOptions();
			options.radius(500d);
			options.clickable(false);
			options.fillColor(AppUtils.getColor(null, R.color.colorPrimaryDark_2));
			options.center(AppController.getDefaultLocation());
			accuracyCircle = googleMap.addCircle(options);
		} else
			accuracyCircle.setCenter(AppController.getDefaultLocation());
	}

	/**
	 * Shows the info view for selectedMarker. The edit icon is wired to addBusinessClickListener
	 * and shown only for accessible listings. With no selection, the view receives a null marker
	 * and is not shown.
	 */
	private void showSelectedMarkerInfo()
	{
		markerInfoView.setCurrentMarker(selectedMarker);
		if (selectedMarker != null) {
			if (selectedMarker.isAccessible()) {
				markerInfoView.editIcon.setOnClickListener(addBusinessClickListener);
				markerInfoView.editIcon.setVisibility(View.VISIBLE);
			}
			else
				markerInfoView.editIcon.setVisibility(View.GONE);
			markerInfoView.show();
		}
	}

	/**
	 * Called when a view has been clicked.
	 *
	 * @param v The view that was clicked.
	 */

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fab_current_location:
				// Without fine location, both permissions are requested under code 1, and
				// onRequestPermissionsResult continues from there.
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(locationPermissions, 1);
				} else {
					HashMap<String, String> eventMap = new HashMap<>();
					AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("WifiLocator_Current_Location", "Click on current location button", eventMap);
					LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
					if (locationManager != null) {
						// With GPS off, the settings dialog is requested, and pendingAction 1
						// tells onActivityResult to retry the fix afterwards.
						boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
						if (gpsEnabled)
							initCurrentLocation();
						else {
							pendingAction = 1;
							requestLocationSettings();
						}
					}
					else
						initCurrentLocation();
				}
				break;
		}
	}

	/**
	 * Asks Play services whether device settings meet a high-accuracy request: priority 100 is
	 * LocationRequest.PRIORITY_HIGH_ACCURACY, with a 30 s interval and a 5 s fastest interval. If
	 * they do, the fix starts at once. If the user must change them, the resolution dialog starts
	 * with code 102, which onActivityResult handles. If they cannot be changed, nothing happens.
	 */
	private void requestLocationSettings() {
		LocationRequest locReq = LocationRequest.create();
		locReq.setPriority(100);
		locReq.setInterval(30 * 1000L);
		locReq.setFastestInterval(5 * 1000L);
		LocationSettingsRequest.Builder localBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locReq);
		localBuilder.setAlwaysShow(true);
		LocationServices.SettingsApi.checkLocationSettings(googleApiClient, localBuilder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {

			@Override
			public void onResult(LocationSettingsResult result) {
				Status status = result.getStatus();
				final LocationSettingsStates settingStates = result.getLocationSettingsStates();
				switch (status.getStatusCode()) {
					case LocationSettingsStatusCodes.SUCCESS:
						initCurrentLocation();
						break;
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						try {
							// A failed send is swallowed, so location stays off and no fix is
							// attempted.
							status.startResolutionForResult(getActivity(), 102);
						} catch (IntentSender.SendIntentException e) {
						}
						break;
					case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
						break;
				}
			}

		});

	}

	/**
	 * Handles flings on the info view. An upward move of more than 120 px opens the full listing
	 * with a shared-element transition, and a downward one dismisses the selection. Both need a
	 * vertical speed above 200 px/s; any other fling is not consumed.
	 */
	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			Logger.logTagged("fatal", "Swipe up X : " + (e1.getX() - e2.getX()));
			Logger.logTagged("fatal", "Swipe up Y : " + (e1.getY() - e2.getY()));
			Logger.logTagged("fatal", "Swipe up velocityX : " + velocityX + " velocityY" + velocityY);
			if (e1.getY() - e2.getY() > 120 && Math.abs(velocityY) > 200) {
				Logger.logTagged("fatal", "Swipe up");
				if (selectedMarker != null) {
					// The record carries origin and action labels into openMarkerInfo; the swipe
					// and click paths differ only in "action_swipe" versus "action_click".
					LocationRecord locationRecord = new LocationRecord();
					locationRecord.setTitle("FiveHundredMeters");
					locationRecord.setAddress("FullListing");
					locationRecord.setCity("action_swipe");
					ActivityOptionsCompat transitionCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
							markerInfoView, "markerInfo");
					selectedMarker.openMarkerInfo(getContext(), transitionCompat, null, locationRecord);
				}
				result = true;
			} else if (e2.getY() - e1.getY() > 120 && Math.abs(velocityY) > 200) {
				dismissSelectedMarker();
				result = true;
			}
			return result;
		}
	}

	/**
	 * Feeds every touch on the info view to gestureDetector, which calls SwipeGestureListener.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
	};

	/**
	 * Puts the selected marker back to its normal icon if it is drawn as its own marker, clears
	 * the selection and hides the info view. With nothing selected, only the hide runs.
	 */
	private void dismissSelectedMarker() {
		if (selectedMarker != null && clusterRenderer != null && clusterRenderer.getMarker(selectedMarker) != null) {
			try {
				clusterRenderer.getMarker(selectedMarker).setIcon(getMarkerIcon(selectedMarker, false));
			} catch (Exception er) {
				er.printStackTrace();
			}
		}
		selectedMarker = null;
		if (markerInfoView != null)
			markerInfoView.hide();
	}

	/**
	 * Tapping the info view opens the full listing, the same way an upward swipe does.
	 */
	View.OnClickListener markerInfoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (selectedMarker != null) {
				LocationRecord locationRecord = new LocationRecord();
				locationRecord.setTitle("FiveHundredMeters");
				locationRecord.setAddress("FullListing");
				locationRecord.setCity("action_click");
				ActivityOptionsCompat transitionCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
						markerInfoView, "markerInfo");
				selectedMarker.openMarkerInfo(getContext(), transitionCompat, null, locationRecord);
			}
		}
	};

	/**
	 * Opens the edit screen for the selected listing from the host activity with request code 196,
	 * so the result is delivered to the activity.
	 */
	View.OnClickListener addBusinessClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (selectedMarker != null) {
				Intent intent = new Intent(getActivity(), AddEditBusinessActivity.class);
				intent.putExtra("EXTRA_LOCATION", selectedMarker.getLocation());
				intent.putExtra("EXTRA_LISTING_ID", selectedMarker.getListingId());
				intent.putExtra("EXTRA_IS_EDITING", true);
				getActivity().startActivityForResult(intent, 196);
			}
		}
	};

	private BitmapDescriptor getIconForResource(int resourceId)
	{
		return BitmapDescriptorFactory.fromResource(resourceId);
	}

	/**
	 * Draws each listing with getMarkerIcon and groups listings only when more than 20 fall into
	 * one cluster below zoom 20. For example, a group of 15 always shows as 15 single markers.
	 */
	class MarkerClusterRenderer extends DefaultClusterRenderer<ListingMarker> {
		public MarkerClusterRenderer() {
			// Captures googleMap and clusterManager at construction, so it must be built after
			// both are set, as setupClusterManager does.
			super(AppController.getInstance(), googleMap, clusterManager);
		}

		@Override
		protected void onBeforeClusterItemRendered(ListingMarker item, MarkerOptions markerOptions) {
			try {
				// If choosing the icon fails, the error is logged and the marker keeps the default
				// icon.
				markerOptions.icon(getMarkerIcon(item, false));
			} catch (Exception er) {
				er.printStackTrace();
			}
		}

		@Override
		protected void onBeforeClusterRendered(Cluster<ListingMarker> cluster, MarkerOptions markerOptions) {
			super.onBeforeClusterRendered(cluster, markerOptions);
		}

		@Override
		protected boolean shouldRenderAsCluster(Cluster<ListingMarker> cluster) {
			return cluster.getSize() > 20 && currentZoom < 20.0f;
		}

	}

	/**
	 * Picks the icon from the listing's category. Saved local-shop and LINQ listings get green,
	 * and so does every local shop when the user owns a shop. Other listings get their category's
	 * coloured icon if their id is in markers, otherwise grey. Each choice has a tapped variant
	 * used for the selected marker.
	 */
	private BitmapDescriptor getMarkerIcon(ListingMarker marker, boolean tapped)
	{
		ShopCategory category = ShopCategory.fromCode(marker.getType());
		switch (category)
		{
			case LOCAL_SHOP:
				if (session.isShopOwner() || marker.isSaved())
					return tapped ? getIconForResource(R.drawable.tapped_green_owner) : getIconForResource(R.drawable.green_owner);
				else
				{
					if (isInNearbyList(marker))
						return tapped ? getIconForResource(R.drawable.tapped_orange_main) : getIconForResource(R.drawable.orange_main);
					else
						return tapped ? getIconForResource(R.drawable.tapped_greyed_others) : getIconForResource(R.drawable.greyed_others);
				}
			case LINQ:
				if (marker.isSaved())
					return tapped ? getIconForResource(R.drawable.tapped_green_owner) : getIconForResource(R.drawable.green_owner);
				else
				{
					if (isInNearbyList(marker))
						return tapped ? getIconForResource(R.drawable.tapped_orange_main) : getIconForResource(R.drawable.orange_main);
					else
						return tapped ? getIconForResource(R.drawable.tapped_greyed_others) : getIconForResource(R.drawable.greyed_others);
				}
			case I2E1_WANI:
			case OTHER_WANI:
				if (isInNearbyList(marker))
					return tapped ? getIconForResource(R.drawable.tapped_wani) : getIconForResource(R.drawable.wani);
				else
					return tapped ? getIconForResource(R.drawable.tapped_greyed_others) : getIconForResource(R.drawable.greyed_others);
			default:
				if (isInNearbyList(marker))
					return tapped ? getIconForResource(R.drawable.tapped_orange_main) : getIconForResource(R.drawable.orange_main);
				else
					return tapped ? getIconForResource(R.drawable.tapped_greyed_others) : getIconForResource(R.drawable.greyed_others);
		}
	}

	/**
	 * Compares listing ids case-insensitively against markers, so "ab12" matches "AB12". A null or
	 * empty list makes every listing that is not green show grey.
	 */
	private boolean isInNearbyList(ListingMarker marker)
	{
		if(markers != null && markers.size() > 0)
		{
			for(ListingMarker lMarker : markers)
			{
				if (lMarker.getListingId().toUpperCase().equals(marker.getListingId().toUpperCase()))
					return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public boolean onClusterItemClick(ListingMarker item) {
		selectMarker(item);
		// Returning true consumes the tap, so the map's default info window and camera move do not
		// happen.
		return true;
	}

	@Override
	public boolean onClusterClick(final Cluster<ListingMarker> cluster) {
		// Zooms three levels closer on the cluster's centre and clears any selection right away.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), googleMap.getCameraPosition().zoom + 3);
		googleMap.animateCamera(cameraUpdate);
		dismissSelectedMarker();
		return true;
	}

	@Override
	public void onClusterInfoWindowClick(Cluster<ListingMarker> cluster) {
	}

	@Override
	public void onClusterItemInfoWindowClick(ListingMarker item) {
	}


	/**
	 * Swaps icons: the previous selection goes back to normal and the new one gets its tapped
	 * icon, each only while it is drawn as its own marker. It then shows the info view and tracks
	 * an analytics event with the location, SSID and name.
	 */
	public void selectMarker(ListingMarker listingMarker) {
		if (selectedMarker != null && clusterRenderer.getMarker(selectedMarker) != null) {
			try {
				clusterRenderer.getMarker(selectedMarker).setIcon(getMarkerIcon(selectedMarker, false));
			} catch (Exception er) {
				er.printStackTrace();
			}
		}
		HashMap<String, String> params = new HashMap<String, String>();
		selectedMarker = listingMarker;
		if (selectedMarker != null && clusterRenderer.getMarker(selectedMarker) != null) {
			try {
				clusterRenderer.getMarker(selectedMarker).setIcon(getMarkerIcon(selectedMarker, true));
			} catch (Exception er) {
				er.printStackTrace();
			}
		}
		Logger.logInfo("ssid>>>" + selectedMarker.getWifiSsid());
		Logger.logInfo("mac_id>>>" + selectedMarker.getListingId());
		showSelectedMarkerInfo();
		params.put("Type", selectedMarker.isVerified() ? "Non-examplewifi" : "examplewifi");
		params.put("Location_lat_long", selectedMarker.getLatitude() + "_" + selectedMarker.getLongitude());
		params.put("SSID", selectedMarker.getWifiSsid());
		params.put("Location", selectedMarker.getName());
		AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Map_MarkerClicked", "Marker Clicked Info", params);
	}

	/**
	 * Handles only code 102, the settings dialog started by requestLocationSettings. On OK,
	 * pendingAction 1 retries the fix after one second, and 2 opens the wifi list with code 192. A
	 * denial is only tracked.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logTagged("onActivityResult", "MainActivityWithTabs requestCode : " + requestCode + " resultCode : " + resultCode);
		switch (requestCode) {
			case 102: {
				Logger.logInfo("onActivityResult REQUEST_CHECK_SETTINGS");
				HashMap<String, String> eventMap = new HashMap<String, String>();
				switch (resultCode) {
					case Activity.RESULT_OK: {
						Logger.logInfo("onActivityResult RESULT_OK : " + pendingAction);
						eventMap.put("status", "Allow");
						switch (pendingAction) {
							case 1:
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
										|| ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
									Logger.logInfo("onActivityResult initCurrentLocation");
									// The fix is retried one second later on a handler rather than
									// at once.
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											initCurrentLocation();
										}
									}, 1000);

								}
								break;
							case 2:
								AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("GetWifi_Location_Permission", "Location Permission Accepted", eventMap);
								getActivity().startActivityForResult(new Intent(getActivity(), GetWifiListActivity.class), 192);
								getActivity().overridePendingTransition(R.anim.translate_in_y, R.anim.translate_out_y);
								break;
						}
						break;
					}
					case Activity.RESULT_CANCELED: {
						eventMap.put("status", "Deny");
						AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("GetWifi_Location_Permission", "Location Permission Denied", eventMap);
						break;
					}
				}
				break;
			}
		}
	}

	@Override
	public void onCameraMoveStarted(int cameraMoveStarted) {
		// Any camera move, including those started by cluster or group taps, clears the selection
		// and closes an open filter sheet.
		dismissSelectedMarker();
		if (markerFilterView != null && markerFilterView.isSheetOpen())
			markerFilterView.collapseSheet();
	}


	@Subscribe
	public void onEvent(ConnectionInfo info) {
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ConnectionInfo info) {

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AppEvent event) {

	}

	@Subscribe
	public void onEvent(AppEvent event) {

	}

	/**
	 * Fills the cluster manager for the visible area; its parameters are the north-east corner,
	 * the south-west corner and the camera target. If the target is within effectiveRadius metres
	 * of the default location, it loads database markers inside the bounds for shopCategories and
	 * keeps those within the same radius of the default location; otherwise it adds none. It
	 * returns whether the target was in range.
	 */
	class MarkersLoadTask extends AsyncTask<LatLng, Void, Boolean> {
		@Override
		protected Boolean doInBackground(LatLng... params) {
			ArrayList<ListingMarker> flushMarkers = new ArrayList<>();
			boolean withinRange = false;
			AppSettings settings = session.getAppSettings();
			LatLng defaultLocation = AppController.getDefaultLocation();
			float dist = AppUtils.distanceBetween(params[2].latitude,params[2].longitude, defaultLocation.latitude, defaultLocation.longitude);
			Logger.logInfo("ShowMarkers doInBackground distance : " + dist);
			if (dist <= settings.effectiveRadius) {
				withinRange = true;
				ArrayList<ListingMarker> listMarkers = LocalDatabaseUtils.getInstance(AppController.getInstance()).getMarkersInBounds(params[0], params[1], null, shopCategories);
				for (ListingMarker listingMarker : listMarkers) {
					double distBetween = AppUtils.distanceBetween(listingMarker.getLatitude(), listingMarker.getLongitude(), defaultLocation.latitude, defaultLocation.longitude);
					if (distBetween <= settings.effectiveRadius)
						flushMarkers.add(listingMarker);
				}
			}

			// Items are cleared on every run, so a camera outside the range leaves no listing
			// markers on the map.
			clusterManager.clearItems();
			Logger.logInfo("under doInBackground");
			for (ListingMarker item : flushMarkers) {
				clusterManager.addItem(item);
			}
			if (flushMarkers.size() > 0)
				Logger.logInfo("under size " + flushMarkers.size() + ":::" + clusterManager.getAlgorithm().getItems().size());
			return withinRange;
		}

		@Override
		protected void onPostExecute(Boolean withinRange) {
			super.onPostExecute(withinRange);
			if(!withinRange)
			{
				AppUtils.showToast(AppController.getInstance(), "You are too far from current location.");
			}
			// clear removes every marker and circle, including the user overlays. Their fields are
			// therefore nulled and updateLocationOverlays redraws them before cluster renders the
			// new items.
			googleMap.clear();
			userMarker = null;
			accuracyCircle = null;
			updateLocationOverlays();
			clusterManager.cluster();
			Logger.logInfo("under onPostExecute");
		}
	}

	/**
	 * Treats the stored backup location as current when fewer than seven whole hours have passed
	 * since it was saved and it lies within effectiveRadius of the default location. With no
	 * default location, it counts as close. Example: saved 6 h 50 min ago gives 6 whole hours, not
	 * above 6, so the distance decides; saved exactly 7 h ago returns false.
	 */
	private boolean isLastLocationClose()
	{
		SavedLocation previousLocation = session.getSavedLocation();
		boolean response = false;
		if (((Calendar.getInstance().getTimeInMillis() - previousLocation.savedAt) / 3600000) > 6) {
			Logger.logInfo("time difference:::" + (Calendar.getInstance().getTimeInMillis() - previousLocation.savedAt));
			Logger.logInfo("under step 1");
			response = false;
		}
		else {
			LatLng cLocation = AppController.getDefaultLocation();
			if(cLocation != null)
			{
				Logger.logInfo("under step 2");
				AppSettings settings = session.getAppSettings();
				Location location1 = new Location("current location");
				location1.setLatitude(cLocation.latitude);
				location1.setLongitude(cLocation.longitude);
				Location location2 = new Location("Last current location");
				location2.setLatitude(previousLocation.location.latitude);
				location2.setLongitude(previousLocation.location.longitude);
				if (location1.distanceTo(location2) > settings.effectiveRadius) {
					Logger.logInfo("under step 3");
					response = false;
				}
				else
					response = true;
			}
			else
				response = true;
		}
		return response;
	}

	/**
	 * Applies the same whole-hour rule to the group data timestamp. It returns false when that
	 * data is seven or more hours old or a group load is running, and true otherwise. A silent
	 * refreshMap skips the group fetch only when this returns true.
	 */
	private boolean needsDataRefresh()
	{
		UserPrefs userPrefs = UserPrefs.getInstance(getActivity());
		if (((Calendar.getInstance().getTimeInMillis() - userPrefs.getGroupMarkerDataTimeStamp()) / 3600000) > 6) {
			Logger.logInfo("time difference:::" + (Calendar.getInstance().getTimeInMillis() - userPrefs.getGroupMarkerDataTimeStamp()));
			Logger.logInfo("under step 1");
			return false;
		}
		else if(groupsLoading)
			return false;
		return true;
	}

	/**
	 * Starts a full backup when the saved location is stale or far away and the network is up. It
	 * clears the stored markers, reads the shared markers and inserts them into the marker store,
	 * then requests page 1. The static flag makes any later call, from any instance, return early
	 * until the run ends.
	 */
	private synchronized void runBackupIfNeeded()
	{
		Logger.logInfo("under handleBackupDataCall");
		if (!backupInProgress) {
			if (!isLastLocationClose() && UrlUtils.isNetworkAvailable(AppController.getInstance())) {
				backupInProgress = true;
				LocalDatabaseUtils.getInstance(AppController.getInstance()).clearMarkers();
				ArrayList<ListingMarker> sharedWifis = new ArrayList<>();
				sharedWifis.addAll(LocalDatabaseUtils.getInstance(AppController.getInstance()).getSharedMarkers(null));
				LocalDatabaseUtils.getInstance(AppController.getInstance()).insertMarkers(sharedWifis);
				backupPage = 1;
				fetchBackupMarkers(AppController.getDefaultLocation(), backupPage);
				Logger.logInfo("under handleBackupDataCall clear check");
			}
		}
	}

	/**
	 * Requests one page of markers around location. HOTSPOT_NEXT saves the page in the background
	 * and asks for the next page while the view exists. HOTSPOT_END saves the last page, stores
	 * the location and time, starts the bookmark and shared-wifi syncs, reloads markers and ends
	 * the run. Each saved page also reloads markers, so the map fills in page by page.
	 */
	private void fetchBackupMarkers(final LatLng location, int page) {
		GetOfflineMarkersRequest request = new GetOfflineMarkersRequest(location.latitude, location.longitude, page);
		cachedClient.sendRequest(AppController.getInstance(), request, new ApiClient.ResponseCallback() {
			@Override
			public void onSuccess(String response) {
				new ResponseParser.ParseTask("GetBackupMarkerParam", response, new ResponseParser.ResponseCallback() {
					@Override
					public void onResponse(BaseResponse response) {
						if (response.status == 0) {
							Logger.logInfo("Backup marker success");
							if (response.message.equalsIgnoreCase("HOTSPOT_NEXT")) {
								BackupMarkerResponse callResponse = (BackupMarkerResponse) response;
								MarkerSaveTask saveTask = new MarkerSaveTask();
								saveTask.execute(callResponse);
								// keep paging while the fragment is still attached to a view
								if (getView() != null) {
									backupPage++;
									fetchBackupMarkers(location, backupPage);
								} else
									backupInProgress = false;
							} else if (response.message.equalsIgnoreCase("HOTSPOT_END")) {
								backupPage = -1;
								BackupMarkerResponse callResponse = (BackupMarkerResponse) response;
								MarkerSaveTask saveTask = new MarkerSaveTask();
								saveTask.execute(callResponse);
								// Recording where and when the backup finished makes
								// isLastLocationClose true near here for the following hours, so
								// runBackupIfNeeded skips repeating the download.
								SavedLocation savedLocation = new SavedLocation();
								savedLocation.savedAt = Calendar.getInstance().getTimeInMillis();
								savedLocation.location = new LatLng(location.latitude, location.longitude);
								UserPrefs.getInstance(AppController.getInstance()).setSavedLocation(savedLocation);
								WebRequestUtils.fetchBookmarks();
								WebRequestUtils.fetchSharedWifis();
								WebRequestUtils.syncBookmarksToServer();
								refreshMarkersFromDb();
								backupInProgress = false;
								loadMarkers("getAllMarkerForBackup->onSuccess()");
								if (markerFilterView != null)
									markerFilterView.initView();
							}

						} else
							backupInProgress = false;
					}
				}).execute();
			}

			@Override
			public void onError(BaseResponse error) {
				Logger.logInfo("error code " + error);
				backupInProgress = false;
			}
		});
	}

	/**
	 * Draws markers for the current camera. Above zoom 10, it routes taps to the cluster manager,
	 * picks categories (the two WANI ones only when that setting is on) and loads listings in the
	 * visible bounds with a MarkersLoadTask. At 10 or below, it shows the stored group bubbles,
	 * where a tap zooms in four levels. Before the map is ready it does nothing.
	 */
	private void loadMarkers(String tag)
	{
		if(googleMap != null)
		{
			Logger.logTagged("ShowMarkers", tag);
			if (googleMap.getCameraPosition().zoom > 10) {
				LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
				LatLng southWest = bounds.southwest;
				LatLng northEast = bounds.northeast;
				Logger.logInfo("under loadMarkersArray");
				googleMap.setOnMarkerClickListener(clusterManager);
				if (session.isShowWaniHotspots())
					shopCategories = new ShopCategory[]{ShopCategory.I2E1, ShopCategory.LINQ,
							ShopCategory.I2E1_WANI, ShopCategory.OTHER_WANI};
				else
					shopCategories = new ShopCategory[]{ShopCategory.I2E1, ShopCategory.LINQ};
				// The argument order matters: MarkersLoadTask reads index 0 as the north-east
				// corner, 1 as the south-west corner and 2 as the camera target.
				new MarkersLoadTask().execute(northEast, southWest,googleMap.getCameraPosition().target);
			}
			else {
				// zoomed out: show grouped counts instead of individual markers
				googleMap.clear();
				userMarker = null;
				accuracyCircle = null;
				updateLocationOverlays();
				googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), googleMap.getCameraPosition().zoom + 4);
						googleMap.animateCamera(cameraUpdate);
						return true;
					}
				});
				addGroupMarkers();
			}
		}
	}

	/**
	 * Requests fresh group data only when the network is up and the whole-number zoom is 10 or
	 * less; a silent call also needs needsDataRefresh to return false. It then always draws from
	 * the database at once, so the stored groups show until GroupSaveTask redraws. A non-silent
	 * call also shows a refreshing toast.
	 */
	private void refreshMap(boolean silent)
	{
		if (UrlUtils.isNetworkAvailable(AppController.getInstance())) {
			if ((int) googleMap.getCameraPosition().zoom <= 10) {
				// A silent call whose group data is recent and not loading leaves the stored
				// groups as they are.
				if (silent && needsDataRefresh()) {
				} else {
					cameraTarget = googleMap.getCameraPosition().target;
					backupZoom = (int) googleMap.getCameraPosition().zoom;
					zoomLevel = 1;
					groupsLoading = true;
					fetchOnlineMarkers(cameraTarget.latitude, cameraTarget.longitude, backupZoom);
				}
			}
		}
		if (!silent)
			AppUtils.showToast(AppController.getInstance(), getString(R.string.place_refreshing_data));
		loadMarkers("loadMarkersArray");

	}

	/**
	 * Sends the camera position, the camera's whole-number zoom and the zoomLevel field. A
	 * GROUP_LIST reply replaces all stored groups, and GroupSaveTask then saves them and redraws.
	 * Other replies and errors are only logged.
	 */
	private void fetchOnlineMarkers(double latitude, double longitude, int zoomLevel) {
		GetNetworksRequest request = new GetNetworksRequest(latitude, longitude, zoomLevel, this.zoomLevel);
		cachedClient.sendRequest(AppController.getInstance(), request, new ApiClient.ResponseCallback() {
			@Override
			public void onSuccess(String response) {
				new ResponseParser.ParseTask("GetOnlineMarkerParam", response, new ResponseParser.ResponseCallback() {
					@Override
					public void onResponse(BaseResponse response) {
						if (response.status == 0) {
							Logger.logInfo(">>>" + response.message);
							if (response.message.equalsIgnoreCase("GROUP_LIST")) {
								LocalDatabaseUtils.getInstance(AppController.getInstance()).clearMarkerGroups();
								GroupSaveTask groupSaveTask = new GroupSaveTask();
								groupSaveTask.execute((OnlineMarkerResponse) response);
							}
						}
					}
				}).execute();
			}

			@Override
			public void onError(BaseResponse error) {
				Logger.logInfo("error code " + error);
			}
		});
	}

	/**
	 * Saves the groups off the main thread, then on the main thread stamps the save time, ends the
	 * loading state and redraws.
	 */
	class GroupSaveTask extends AsyncTask<OnlineMarkerResponse, Void, Void> {
		@Override
		protected Void doInBackground(OnlineMarkerResponse... params) {
			LocalDatabaseUtils.getInstance(AppController.getInstance()).insertMarkerGroups(params[0].groups);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			session.setGroupMarkerDataTimeStamp(Calendar.getInstance().getTimeInMillis());
			groupsLoading = false;
			loadMarkers("BackgroundTaskToSaveGroups.onPostExecute");
		}
	}

	/**
	 * Saves each backup page off the main thread and redraws the map once it is stored, whichever
	 * page it was.
	 */
	class MarkerSaveTask extends AsyncTask<BackupMarkerResponse, Void, Void> {
		@Override
		protected Void doInBackground(BackupMarkerResponse... params) {
			LocalDatabaseUtils.getInstance(AppController.getInstance()).insertMarkers(params[0].markers);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			loadMarkers("BackgroundTaskToSave.onPostExecute");
		}
	}

	/**
	 * Redraws the map with one bubble per stored group for the current whole-number zoom, after
	 * clearing the map and the cluster items and restoring the user overlays. A group whose bitmap
	 * cannot be made, because there is no context, is skipped.
	 */
	private void addGroupMarkers() {
		googleMap.clear();
		userMarker = null;
		accuracyCircle = null;
		updateLocationOverlays();
		clusterManager.clearItems();
		int zoom = (int) googleMap.getCameraPosition().zoom;
		ArrayList<GeoCluster> clusters = LocalDatabaseUtils.getInstance(AppController.getInstance()).getMarkerGroups(zoom);
		for (GeoCluster geoCluster : clusters) {
			Bitmap bitmap = createClusterBitmap(getActivity(), geoCluster.getCount());
			if (bitmap != null) {
				MarkerOptions options = new MarkerOptions()
						.position(new LatLng(geoCluster.getLatitude(), geoCluster.getLongitude()))
						.flat(true)
						.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
				googleMap.addMarker(options);
			}
		}
	}

	/**
	 * Draws a square bitmap with a translucent white disc, a smaller coloured disc centred inside
	 * it and the count label in white bold text. Example: count 120 gives a 50 dp bitmap with a 46
	 * dp disc, leaving a 2 dp rim, and the label "100+". Returns null when the fragment has no
	 * context.
	 */
	private Bitmap createClusterBitmap(Context context, int count) {
		if(getContext() == null)
			return null;
		String text = getClusterLabel(count);
		int width = getClusterSize(count);
		Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#77FFFFFF"));
		canvas.drawCircle(width / 2, width / 2, width / 2, paint);
		int innerWidth = getClusterInnerSize(count);

		Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		innerPaint.setStyle(Paint.Style.FILL);
		innerPaint.setColor(getClusterColor(count));
		// The inner centre, innerWidth/2 plus half the size difference, equals width/2 up to
		// integer rounding, so the disc is centred.
		canvas.drawCircle((innerWidth / 2) + (width - innerWidth) / 2, (innerWidth / 2) + (width - innerWidth) / 2, innerWidth / 2, innerPaint);

		Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint2.setTextSize(AppUtils.dpToPx(13, AppController.getInstance()));
		paint2.setShadowLayer(1f, 0f, 1f, Color.WHITE);
		Rect bounds = new Rect();
		paint2.getTextBounds(text, 0, text.length(), bounds);
		paint2.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Bold.ttf"));
		paint2.setColor(Color.WHITE);
		paint2.setTextAlign(Paint.Align.CENTER);
		// The baseline is shifted by half of ascent plus descent so the text is centred vertically
		// instead of sitting on the middle line.
		canvas.drawText(text, canvas.getWidth() / 2, (int) ((canvas.getHeight() / 2) - ((paint2.descent() + paint2.ascent()) / 2)), paint2);
		return bitmap;
	}

	/**
	 * Colour by count: 500 and above, 100–499, 50–99 and below 50 each take one entry, in order.
	 */
	private int getClusterColor(int count) {
		String[] colors = new String[]{
				"#760E0F",
				"#478720",
				"#3A8749",
				"#2D6584"
		};
		if (count >= 500)
			return Color.parseColor(colors[0]);
		else if (count >= 100)
			return Color.parseColor(colors[1]);
		else if (count >= 50)
			return Color.parseColor(colors[2]);
		else if (count < 50)
			return Color.parseColor(colors[3]);
		return Color.parseColor(colors[3]);
	}

	/**
	 * Rounds a count down to the largest threshold it reaches, using integer division. Example:
	 * 750 / 500 = 1, so "500+"; 35 gives "20+"; 19 stays "19".
	 */
	private String getClusterLabel(int count) {
		if (count / 10000 > 0)
			return "10000+";
		else if (count / 5000 > 0)
			return "5000+";
		else if (count / 1000 > 0)
			return "1000+";
		else if (count / 500 > 0)
			return "500+";
		else if (count / 100 > 0)
			return "100+";
		else if (count / 50 > 0)
			return "50+";
		else if (count / 20 > 0)
			return "20+";
		return String.valueOf(count);
	}

	/**
	 * Outer bitmap size: 60 dp from 1,000, 50 dp from 100, and 40 dp below that.
	 */
	private int getClusterSize(int count) {
		if (count >= 1000)
			return AppUtils.dpToPx(60, AppController.getInstance());
		else if (count >= 100)
			return AppUtils.dpToPx(50, AppController.getInstance());
		else
			return AppUtils.dpToPx(40, AppController.getInstance());
	}

	/**
	 * Inner disc size is always 4 dp under the matching outer size, leaving a 2 dp rim on each
	 * side.
	 */
	private int getClusterInnerSize(int count) {
		if (count >= 1000)
			return AppUtils.dpToPx(56, AppController.getInstance());
		else if (count >= 100)
			return AppUtils.dpToPx(46, AppController.getInstance());
		else
			return AppUtils.dpToPx(36, AppController.getInstance());
	}



}
