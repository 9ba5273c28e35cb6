/*
 * Runs a bottom-sheet panel that shows Wi-Fi auto-connect progress, weather for the current area,
 * a recent-search fragment and a remote web page with a JavaScript bridge. Construction inflates
 * the layout, binds the views, builds a Google Play services client for location-settings checks,
 * then renders the current state and loads the weather, web page and fragment. Attaching registers
 * the view on the default EventBus and binds it to its BottomSheetBehavior, and detaching undoes
 * both. Main-thread event handlers re-read the shared WifiClient singleton and redraw through
 * updateAutoConnectionStatus, updateInternetConnectivityViews or updateConnectionStatus. The
 * action button uses that same singleton state to choose what a tap does.
 */
package com.i2e1.swapp.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.model.LatLng;
import com.i2e1.api.response.AppSettings;
import com.i2e1.calredor.event.ConnectionInfo;
import com.i2e1.calredor.event.DevicePair;
import com.i2e1.calredor.event.FlagHolder;
import com.i2e1.calredor.event.NetworkPair;
import com.i2e1.calredor.event.ProfileMarker;
import com.i2e1.calredor.event.SessionMarker;
import com.i2e1.calredor.event.StateMarker;
import com.i2e1.calredor.hotspot.SsidCodec;
import com.i2e1.calredor.others.WifiNetworkInfo;
import com.i2e1.calredor.support.PermissionUtils;
import com.calredor.wifi.WifiClient;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.GetWifiListActivity;
import com.i2e1.swapp.activities.LocationSelectorActivity;
import com.i2e1.swapp.activities.ScaledImageViewActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.event.AreaDetailsUpdatedEvent;
import com.i2e1.swapp.fragments.RecentSearchFragment;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.util.UserPrefs;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * BottomSheetBehavior.from(this) throws unless the view's layout params come from a
 * CoordinatorLayout that uses a BottomSheetBehavior. The context is also cast to FragmentActivity,
 * so the view must sit in such a parent inside a FragmentActivity.
 */
public class MarkerFilterView extends FrameLayout implements View.OnClickListener {
    private CustomFontTextView areaNameText, temperatureText;
    private ImageView weatherImage;
    private View inflatedView;
    /**
     * Stays null until onAttachedToWindow, which is why most methods that use it check for null
     * first.
     */
    private BottomSheetBehavior<MarkerFilterView> bottomSheetBehavior;
    /**
     * Set from outside through setFilterViewActionListener. Only the bridge's goToFnC reads it,
     * and it may still be null then.
     */
    private FilterViewListener filterViewListener;
    private WebView webView;
    private ConstraintLayout weatherDetailsLayout;
    private NestedScrollView scrollView;
    private FrameLayout fragmentContainer;
    private TextView selectedWifiNameText, autoConnectStatusText, autoConnectActionButton, connectionStatusText;
    private View autoConnectingLayout, alreadyConnectedLayout, autoConnectLayout, topLayout;
    private ImageView autoConnectStatusIcon, connectedCheckIcon;
    /**
     * Built and connected in initView, reconnected on attach if needed and disconnected on detach.
     * requestLocationSettings passes it to the settings check.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Request code for the location-settings resolution dialog; the hosting activity gets the
     * result with this code.
     */
    private static final int LOCATION_REQUEST = 190;
    /**
     * Request code for the runtime location-permission prompt, which reports back to the activity
     * with this code.
     */
    private static final int PERMISSION_REQUEST = 191;
    /**
     * Public so other code can check and request the same two permissions. The click handler uses
     * it for both the check and the request.
     */
    public static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * All three constructors call initView, so inflation, the client connection and the first web
     * load all happen during construction, before the view is attached.
     */
    public MarkerFilterView(@NonNull Context context) {
        super(context);
        initView();
    }

    public MarkerFilterView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MarkerFilterView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void showRecentFragment() {
        // Throws ClassCastException if the view was built with a context that is not a
        // FragmentActivity.
        FragmentActivity activity = (FragmentActivity) getContext();
        RecentSearchFragment fragment = new RecentSearchFragment();
        fragment.setScreenName("RecentLinqs_500M");
        // Committing after the activity has saved its state would throw IllegalStateException. In
        // that case the fragment is skipped and the container stays hidden.
        if (!activity.getSupportFragmentManager().isStateSaved()) {
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frag_container, fragment)
                    .commit();
            // The container is shown only after a commit has been scheduled.
            // setPeekHeightFromLayout reads its visibility, so the peek height depends on this.
            fragmentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The inflatedView guard stops a second inflation if this runs again. Each call still builds
     * and connects a new Google API client and reloads every section.
     */
    public void initView() {
        Logger.logTagged("fatal", "MarkerFilterView initView");
        if (inflatedView == null) {
            // The layout is inflated with no parent and then added, so the root's XML layout
            // params are dropped and FrameLayout's default match-parent params apply.
            inflatedView = inflate(getContext(), R.layout.marker_filter_window, null);
            addView(inflatedView);
        }
        // findViewById searches this view's subtree, which now holds the inflated layout.
        weatherDetailsLayout = (ConstraintLayout) findViewById(R.id.weather_details);
        fragmentContainer = (FrameLayout) findViewById(R.id.frag_container);
        webView = (WebView) findViewById(R.id.web_view);
        weatherImage = (ImageView) findViewById(R.id.weather_image);
        topLayout = (View) findViewById(R.id.llTopLayout);
        scrollView = (NestedScrollView) findViewById(R.id.scrollViewFilterWindow);
        // Must come before updateAutoConnectionStatus below, which writes to these views.
        bindAutoConnectViews();
        googleApiClient = new GoogleApiClient.Builder(getContext()).addApi(LocationServices.API).
                addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {

                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

            }
        }).build();
        // connect() is asynchronous, so the client may still be connecting when the first
        // location-settings check runs.
        googleApiClient.connect();
        Logger.logInfo("MarkerFilterView :: initView");
        // Events only report later changes, so the starting state is read directly from the
        // singleton.
        updateAutoConnectionStatus(WifiClient.getInstance(AppController.getInstance()).getAutoConnectStatus());
        loadWebPage();
        updateWeatherDetails();
        showRecentFragment();

    }

    /**
     * Chooses the weather icon URL that matches the screen density bucket, for example "xxhdpi"
     * selects xxhdpiIconUrl. Any other bucket string, such as "ldpi", falls back to the generic
     * iconUrl.
     */
    private void updateWeatherDetails() {
        areaNameText = (CustomFontTextView) findViewById(R.id.area_name);
        temperatureText = (CustomFontTextView) findViewById(R.id.temperature);
        // Expects getAreaDetails() and its weather field to be non-null. Nothing here checks them.
        AppSettings appSettings = UserPrefs.getInstance(AppController.getInstance()).getAreaDetails();
        String imgUrl;
        String density = AppUtils.getScreenDensityBucket(getContext());
        if (density.equals("mdpi")) {
            imgUrl = appSettings.weather.mdpiIconUrl;
        } else if (density.equals("hdpi")) {
            imgUrl = appSettings.weather.hdpiIconUrl;
        } else if (density.equals("xhdpi")) {
            imgUrl = appSettings.weather.xhdpiIconUrl;
        } else if (density.equals("xxhdpi")) {
            imgUrl = appSettings.weather.xxhdpiIconUrl;
        } else if (density.equals("xxxhdpi")) {
            imgUrl = appSettings.weather.xxxhdpiIconUrl;
        } else {
            imgUrl = appSettings.weather.iconUrl;
        }
        // TextUtils.isEmpty is true for both null and "", so a missing icon URL hides the whole
        // weather block even if a temperature is present.
        if (!TextUtils.isEmpty(imgUrl)) {
            weatherDetailsLayout.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(imgUrl).into(weatherImage);
            // The area name is the format argument of the you_are_in string resource.
            areaNameText.setText(getResources().getString(R.string.you_are_in, appSettings.areaName));
            temperatureText.setText(appSettings.weather.temperature);
        } else {
            weatherDetailsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called from initView and again from several event handlers. Each call reapplies the
     * settings, rebuilds the query URL from current session and location values, and installs a
     * new client and bridge before loading.
     */
    private void loadWebPage() {
        webView.setVisibility(View.VISIBLE);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // This resource replaces the transparent colour set on the line before, so the common
        // background shows while loading. onPageFinished sets the view back to transparent.
        webView.setBackgroundResource(R.color.common_background);
        // JavaScript must be on for the page to reach the bridge added below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        String url;
        UserPrefs session = AppController.getSession();
        AppSettings settings = session.getAreaDetails();
        // Passes (0,0) as the fallback location, and the null check below covers a null return as
        // well. The query therefore always has coordinates, for example lat=0.0&long=0.0 when no
        // location is known.
        LatLng currentLocation = AppController.resolveLocation(new LatLng(0.0d, 0.0d));
        if (currentLocation == null) {
            currentLocation = new LatLng(0.0d, 0.0d);
        }
        // The values are appended as Java prints them, so a null phone number or id shows up as
        // the text "null" and a boolean flag as "true" or "false".
        url = UrlUtils.host("https://www.wifi-portal.example/feeds/Get500mInfo?") +
                "mobile=" + session.getPhoneNumber() +
                "&app_id=" + session.getUuid() +
                "&isArea51=" + settings.isListingLocation +
                "&lat=" + currentLocation.latitude +
                "&long=" + currentLocation.longitude;
        Logger.logTagged("fatal", "Url : " + url);
        // Navigations the page starts go through this client and usually open outside the app.
        // loadUrl calls made from code do not go through shouldOverrideUrlLoading.
        webView.setWebViewClient(new MarkerWebViewClient());
        // Makes the bridge's @JavascriptInterface methods callable from page scripts as the global
        // object "Android".
        webView.addJavascriptInterface(new JavaScriptBridge(getContext()), "Android");
        webView.loadUrl(url);
    }

    private void bindAutoConnectViews() {
        autoConnectLayout = findViewById(R.id.coordinatorLayoutAutoConnect);
        autoConnectingLayout = findViewById(R.id.rlAutoConnecting);
        autoConnectActionButton = (TextView) findViewById(R.id.tvAutoConnectActionButton);
        autoConnectStatusIcon = (ImageView) findViewById(R.id.ivAutoConnectStatus);
        autoConnectStatusText = (TextView) findViewById(R.id.tvAutoConnectStatus);
        alreadyConnectedLayout = findViewById(R.id.llAlreadyConnected);
        connectedCheckIcon = (ImageView) findViewById(R.id.ivConnectedCheck);
        connectionStatusText = (TextView) findViewById(R.id.tvConnectionStatus);
        selectedWifiNameText = (TextView) findViewById(R.id.tvSelectedWifiName);
        // The button's action depends on the state at the moment of the tap, not on the text it
        // shows. Each case mirrors the label set in updateAutoConnectionStatus, for example "try
        // again" for SCAN_FAILED, which starts a new auto-connect.
        autoConnectActionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logTagged("MarkerFilterView", "Click Event : " + WifiClient.getInstance(AppController.getInstance()).getAutoConnectStatus());
                switch (WifiClient.getInstance(AppController.getInstance()).getAutoConnectStatus()) {
                    case SCAN_FAILED:
                        WifiClient.getInstance(AppController.getInstance()).autoConnectI2E1Network(false, false);
                        break;
                    case LOCATION_PERMISSION_REQUIRED:
                        // If the permission is already granted, for instance through system
                        // settings, the connect is retried at once. Otherwise it is requested on
                        // Android 6.0 and later. Earlier versions have no runtime permissions, so
                        // nothing happens there.
                        if (PermissionUtils.hasPermissions(AppController.getInstance(), locationPermissions))
                            WifiClient.getInstance(AppController.getInstance()).autoConnectI2E1Network(false, false);
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ActivityCompat.requestPermissions(getActivity(), locationPermissions, PERMISSION_REQUEST);
                        }
                        break;
                    case LOCATION_NOT_ENABLED:
                        requestLocationSettings();
                        break;
                    case RE_SCAN_FAILED:
                        try {
                            // Opens the system Wi-Fi settings. Any exception here, such as no
                            // matching activity, is swallowed so the offline text still appears.
                            getContext().startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                        } catch (Exception e) {

                        }
                        // These failure states only switch the text to the offline or mobile-data
                        // message and hide the button and icon.
                        showOfflineStatus();
                        break;
                    case NO_NEAR_BY_NETWORK:
                        showOfflineStatus();
                        break;
                    case LOW_STRENGTH_NETWORK:
                        showOfflineStatus();
                        break;
                    case NO_CONNECTABLE_NETWORK:
                        showOfflineStatus();
                        break;
                    case CONNECTION_FAILED:
                        showOfflineStatus();
                        break;
                    // Matches the "OK" case from updateInternetConnectivityViews. On one of the
                    // listed provider types, with the time or data limit used up and no active
                    // login, the tap only shows offline status. Every other sign-in failure tries
                    // handleSignIn again.
                    case SIGN_IN_FAILED: {
                        if ((WifiClient.getInstance(AppController.getInstance()).getNetworkType() == WifiNetworkInfo.NetworkProvider.PROBABLE_I2EI
                                || WifiClient.getInstance(AppController.getInstance()).getNetworkType() == WifiNetworkInfo.NetworkProvider.I2E1
                                || (WifiClient.getInstance(AppController.getInstance()).getNetworkType() == WifiNetworkInfo.NetworkProvider.WANI
                                && SsidCodec.isSsidCoded(WifiClient.getInstance(AppController.getInstance()).getSsid())))
                                && (WifiClient.getInstance(AppController.getInstance()).getLoginStatus() == WifiClient.LoginStatus.TIME_LIMIT_EXHAUSTED
                                || WifiClient.getInstance(AppController.getInstance()).getLoginStatus() == WifiClient.LoginStatus.DATA_LIMIT_EXHAUSTED)
                                && !WifiClient.getInstance(AppController.getInstance()).isLoggedIn()) {
                            showOfflineStatus();
                        } else {
                            WifiClient.getInstance(AppController.getInstance()).handleSignIn();
                        }
                        break;
                    }
                    case CONNECTED:
                        // With no internet reachability the client is set to UNKNOWN with a
                        // message. Otherwise sign-in is run again.
                        if (WifiClient.getInstance(AppController.getInstance()).getInternetStatus() == WifiClient.InternetStatus.NO_INTERNET_REACHABILITY)
                            WifiClient.getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiClient.WifiState.UNKNOWN, "No Internet avaiable");
                        else
                            WifiClient.getInstance(AppController.getInstance()).handleSignIn();
                        break;
                    // In-progress states ignore taps. updateAutoConnectionStatus hides the button
                    // in SIGNING_IN, SCANNING, RE_SCANNING and CONNECTING.
                    case UNKNOWN:
                        break;
                    case RE_SCANNING:
                        break;
                    case SCANNING:
                        break;
                    case CONNECTING:
                        break;
                    case SIGNING_IN:
                        break;
                }
            }
        });
        // Tapping the status strip expands the sheet when it is collapsed. In any other state,
        // including dragging or settling, it collapses it.
        autoConnectLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.logTagged("MarkerFilterView", "MarkerFilterView.onAttachedToWindow");
        // Registering must pair with the unregister in onDetachedFromWindow. EventBus throws if
        // the same subscriber registers twice.
        EventBus.getDefault().register(this);
        // Reconnects the client that onDetachedFromWindow disconnected, so the view can be
        // detached and attached again.
        if (googleApiClient != null && !googleApiClient.isConnected() && !googleApiClient.isConnecting())
            googleApiClient.connect();
        // Only now can the behavior be found, because it needs the CoordinatorLayout params the
        // parent assigns. from() throws instead of returning null.
        bottomSheetBehavior = BottomSheetBehavior.from(this);
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setHideable(false);
            bottomSheetBehavior.setSkipCollapsed(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            // Must run after the behavior is set, because the layout listener it adds writes to
            // bottomSheetBehavior.
            setPeekHeightFromLayout();
        }
        // Events sent while the view was detached were missed because it was unregistered, so it
        // redraws from current state.
        updateAutoConnectionStatus(WifiClient.getInstance(AppController.getInstance()).getAutoConnectStatus());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops events from reaching a detached view and drops the bus's reference to it.
        EventBus.getDefault().unregister(this);
        if (googleApiClient != null)
            googleApiClient.disconnect();

    }

    public void setFilterViewActionListener(FilterViewListener listener) {
        filterViewListener = listener;
    }

    /**
     * Scrolls back to the top first, so the next expand shows the start of the content.
     */
    public void collapseSheet() {
        resetScroll();
        if (bottomSheetBehavior != null) bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Resets this view, the nested scroll view and the web view to the top. Any exception is
     * ignored, so a failure here does not stop the collapse.
     */
    private void resetScroll() {
        try {
            scrollTo(0, 0);
            scrollView.scrollTo(0, 0);
            webView.scrollTo(0, 0);
        } catch (Exception e) {

        }
    }

    /**
     * Despite its name, this only shows or hides the view. The behavior's own hideable flag is
     * left as is, and the call does nothing before the view is attached.
     */
    public void setHideable(boolean hideable) {
        if (bottomSheetBehavior != null) {
            Logger.logTagged("onBottomSheetStateChanged filter", "oldState : " + bottomSheetBehavior.getState() + ", hideable : " + hideable);
            if (hideable)
                setVisibility(View.GONE);
            else
                setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the peek height once, after the next layout pass, because measured heights are zero
     * until the view has been laid out. requestLayout forces that pass.
     */
    private void setPeekHeightFromLayout() {
        if (autoConnectLayout != null) {
            autoConnectLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    try {
                        // Removing the listener first makes it one-shot, so later layouts do not
                        // change the peek height. The remove method was renamed in API 16, hence
                        // the version branch.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            autoConnectLayout.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } else {
                            autoConnectLayout.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                    } catch (Exception e) {

                    }
                    int peekHeight = 0;
                    peekHeight = autoConnectLayout.getMeasuredHeight();
                    // leave more of the sheet showing when extra content is visible
                    if (webView.getVisibility() == VISIBLE || weatherDetailsLayout.getVisibility() == VISIBLE || fragmentContainer.getVisibility() == VISIBLE) {
                        // Integer steps of +1/2 and then +1/10. For a measured 100 px: 100 + 50 =
                        // 150, then 150 + 15 = 165. For 101: 101 + 50 = 151, then 151 + 15 = 166.
                        peekHeight = peekHeight + (peekHeight / 2);
                        peekHeight = peekHeight + (peekHeight / 10);
                    }
                    // An unmeasured or zero-height strip stays at 0 through the scaling above, so
                    // the collapse_height dimension is used instead.
                    if (peekHeight == 0)
                        peekHeight = (int) getContext().getResources().getDimension(R.dimen.collapse_height);
                    bottomSheetBehavior.setPeekHeight(peekHeight);
                }
            });
            autoConnectLayout.requestLayout();
        }
    }

    /**
     * Walks the ContextWrapper chain until it reaches an Activity. It returns null when none is
     * found, for example with an application context. Event handlers use this null to skip
     * redrawing.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Asks Play services whether the device location settings meet a high-accuracy request. If
     * not, the system dialog lets the user change them without leaving the app.
     */
    private void requestLocationSettings() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(100);
        locationRequest.setInterval(30000L);
        locationRequest.setFastestInterval(5000L);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Tells the settings check that location is required, which changes the wording of the
        // dialog it shows.
        builder.setAlwaysShow(true);
        // The result arrives asynchronously through this callback. Only the resolvable case is
        // handled; success and other failures do nothing here.
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
                .setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    // resolution required: let the user turn location on
                    case 6:
                        try {
                            // The dialog's outcome goes to the activity's onActivityResult with
                            // LOCATION_REQUEST. A failure to send the intent is ignored.
                            status.startResolutionForResult(getActivity(), LOCATION_REQUEST);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Redraws the auto-connect strip for one WifiState. Failure states show the info icon and an
     * action label that the click handler acts on. Progress states hide both and show the client's
     * current message. UNKNOWN switches to the already-connected panel.
     */
    private void updateAutoConnectionStatus(WifiClient.WifiState autoConnectionStatus) {
        Logger.logTagged("MarkerFilterView", "autoConnectionStatus : " + autoConnectionStatus);
        // Each call starts from the auto-connecting panel. Only the UNKNOWN path, through
        // updateConnectionStatus, switches back to the connected panel.
        alreadyConnectedLayout.setVisibility(View.GONE);
        autoConnectingLayout.setVisibility(View.VISIBLE);
        switch (autoConnectionStatus) {
            case SCAN_FAILED:
                autoConnectStatusIcon.setImageResource(R.drawable.ic_info_mark);
                autoConnectStatusIcon.setVisibility(View.VISIBLE);
                autoConnectActionButton.setText(getContext().getString(R.string.label_try_again));
                autoConnectActionButton.setVisibility(View.VISIBLE);
                autoConnectStatusText.setText(getContext().getString(R.string.message_scanning_failed));
                showAutoConnectLayout();
                break;
            case LOCATION_PERMISSION_REQUIRED:
                autoConnectStatusIcon.setImageResource(R.drawable.ic_info_mark);
                autoConnectStatusIcon.setVisibility(View.VISIBLE);
                autoConnectActionButton.setText(getContext().getString(R.string.label_grant));
                autoConnectActionButton.setVisibility(View.VISIBLE);
                autoConnectStatusText.setText(getContext().getString(R.string.message_location_permission_required));
                showAutoConnectLayout();
                break;
            case LOCATION_NOT_ENABLED:
                autoConnectStatusIcon.setImageResource(R.drawable.ic_info_mark);
                autoConnectStatusIcon.setVisibility(View.VISIBLE);
                autoConnectActionButton.setText(getContext().getString(R.string.label_enable));
                autoConnectActionButton.setVisibility(View.VISIBLE);
                autoConnectStatusText.setText(getContext().getString(R.string.message_location_not_enabled));
                showAutoConnectLayout();
                break;
            case RE_SCAN_FAILED:
                autoConnectStatusIcon.setVisibility(View.VISIBLE);
                autoConnectActionButton.setText(getContext().getString(R.string.label_refresh));
                autoConnectActionButton.setVisibility(View.VISIBLE);
                autoConnectStatusIcon.setImageResource(R.drawable.ic_info_mark);
                autoConnectStatusText.setText(getContext().getString(R.string.message_rescanning_failed));
                showAutoConnectLayout();
                break;
            case NO_NEAR_BY_NETWORK:
                autoConnectStatusIcon.setVisibility(View.VISIBLE);
                autoConnectActionButton.setText(getContext().getString(R.string.label_ok));
                autoConnectActionButton.setVisibility(View.VISIBLE);
                autoConnectStatusIcon.setImageResource(R.drawable.ic_info_mark);
                autoConnectStatusText.setText(getContext().getString(R.string.message_no_network_near_by));
                showAutoConnectLayout();
                break;
            case LOW_STRENGTH_NETWORK:
                autoConnectStatusIcon.setVisibility(View.VISIBLE);
                autoConnectActionButton.setText(getContext().getString(R.string.label_more_wifi_options));
                autoConnectActionButton.setVisibility(View.VISIBLE);
                autoConnectStatusIcon.setImageResource(R.drawable.ic_info_mark);
                autoConnectStatusText.setText(getContext().getString(R.string.message_low_strength_network));
                showAutoConnectLayout();
                break;
            case NO_CONNECTABLE_NETWORK:
                autoConnectStatusIcon.setVisibility(View.VISIBLE);
                autoConnectActionButton.setText(getContext().getString(R.string.label_more_wifi_options));
                autoConnectActionButton.setVisibility(View.VISIBLE);
                autoConnectStatusIcon.setImageResource(R.drawable.ic_info_mark);
                autoConnectStatusText.setText(getContext().getString(R.string.message_no_known_network_near_by));
                showAutoConnectLayout();
                break;
            case CONNECTION_FAILED:
                autoConnectStatusIcon.setVisibility(View.VISIBLE);
                autoConnectActionButton.setText(getContext().getString(R.string.label_more_wifi_options));
                autoConnectActionButton.setVisibility(View.VISIBLE);
                autoConnectStatusIcon.setImageResource(R.drawable.ic_info_mark);
                autoConnectStatusText.setText(getContext().getString(R.string.message_connection_failed));
                showAutoConnectLayout();
                break;
            case UNKNOWN:
                updateConnectionStatus();
                break;
            case SIGNING_IN:
                autoConnectStatusIcon.setVisibility(View.GONE);
                autoConnectActionButton.setVisibility(View.GONE);
                autoConnectStatusText.setText(getContext().getString(R.string.label_signing_in));
                showAutoConnectLayout();
                break;
            case SIGN_IN_FAILED:
                autoConnectStatusIcon.setVisibility(View.VISIBLE);
                autoConnectActionButton.setText(getContext().getString(R.string.label_sign_in));
                autoConnectActionButton.setVisibility(View.VISIBLE);
                autoConnectStatusIcon.setImageResource(R.drawable.ic_info_mark);
                autoConnectStatusText.setText(getContext().getString(R.string.message_sign_in_required));
                showAutoConnectLayout();
                // For this one provider type, updateInternetConnectivityViews then refines the
                // sign-in text and button using internet and login status.
                if (WifiClient.getInstance(AppController.getInstance()).getNetworkType() == WifiNetworkInfo.NetworkProvider.PROBABLE_I2EI)
                    updateInternetConnectivityViews();
                break;
            case SCANNING:
                autoConnectStatusIcon.setVisibility(View.GONE);
                autoConnectActionButton.setVisibility(View.GONE);
                // The scanning, connecting and connected states show whatever message the client
                // holds. ProfileMarker events later update only this text.
                autoConnectStatusText.setText(WifiClient.getInstance(AppController.getInstance()).getAutoConnectMessage());
                showAutoConnectLayout();
                break;
            case RE_SCANNING:
                autoConnectStatusIcon.setVisibility(View.GONE);
                autoConnectActionButton.setVisibility(View.GONE);
                autoConnectStatusText.setText(WifiClient.getInstance(AppController.getInstance()).getAutoConnectMessage());
                showAutoConnectLayout();
                break;
            case CONNECTING:
                autoConnectStatusIcon.setVisibility(View.GONE);
                autoConnectActionButton.setVisibility(View.GONE);
                autoConnectStatusText.setText(WifiClient.getInstance(AppController.getInstance()).getAutoConnectMessage());
                showAutoConnectLayout();
                break;
            case CONNECTED:
                autoConnectStatusIcon.setVisibility(View.GONE);
                autoConnectActionButton.setVisibility(View.GONE);
                autoConnectStatusText.setText(WifiClient.getInstance(AppController.getInstance()).getAutoConnectMessage());
                showAutoConnectLayout();
                break;
        }
    }

    /**
     * Shows the already-connected panel with a label and network name for CONNECTING or CONNECTED.
     * Every other connection status falls through to the offline message.
     */
    private void updateConnectionStatus() {
        alreadyConnectedLayout.setVisibility(View.VISIBLE);
        autoConnectingLayout.setVisibility(View.GONE);
        connectedCheckIcon.setVisibility(View.GONE);
        connectionStatusText.setVisibility(View.VISIBLE);
        selectedWifiNameText.setVisibility(View.GONE);
        WifiClient.ConnectionStatus connectionStatus = WifiClient.getInstance(AppController.getInstance()).getConnectionStatus();
        String connectedSSID = WifiClient.getInstance(AppController.getInstance()).getNetworkClass();
        String selectedSsid = WifiClient.getInstance(AppController.getInstance()).getMarkerName();
        Logger.logTagged("MarkerFilterView", "updateConnectionStatus : " + connectionStatus);
        if (bottomSheetBehavior != null) {
            Logger.logInfo("mBottomSheetBehavior::" + bottomSheetBehavior.getPeekHeight() + ":::" + bottomSheetBehavior.isHideable());
        }
        // A blank marker name falls back to the network class. For example, a marker name of "  "
        // trims to empty, so getNetworkClass()'s value is shown.
        if (selectedSsid == null || selectedSsid.trim().isEmpty())
            selectedSsid = connectedSSID;
        switch (connectionStatus) {
            case SCAN_FAILED:
                showOfflineStatus();
                break;
            case SCANNING:
                showOfflineStatus();
                break;
            case SCAN_COMPLETED:
                showOfflineStatus();
                break;
            case CONNECTING:
                connectionStatusText.setText("Connecting To:");
                selectedWifiNameText.setVisibility(View.VISIBLE);
                selectedWifiNameText.setText(selectedSsid);
                showAutoConnectLayout();
                break;
            case CONNECTED:
                connectedCheckIcon.setVisibility(View.VISIBLE);
                connectionStatusText.setText("Connected To:");
                selectedWifiNameText.setVisibility(View.VISIBLE);
                selectedWifiNameText.setText(selectedSsid);
                showAutoConnectLayout();
                break;
            case DISCONNECTING:
                showOfflineStatus();
                break;
            default:
                showOfflineStatus();
                break;

        }
    }

    private void updateInternetConnectivityViews() {
        // Does nothing while the state is UNKNOWN, because that state already shows the connected
        // panel drawn by updateConnectionStatus.
        WifiClient.WifiState fromStatus = WifiClient.getInstance(AppController.getInstance()).getAutoConnectStatus();
        if (fromStatus != WifiClient.WifiState.UNKNOWN) {
            WifiClient wifiClient = WifiClient.getInstance(AppController.getInstance());
            Logger.logTagged("MarkerFilterView", "updateInternetConnectivityViews : " + wifiClient.getNetworkType() + ",   autoConnectionStatus : " + fromStatus);
            WifiClient.InternetStatus internetStatus = wifiClient.getInternetStatus();
            // A captive portal either shows sign-in progress while a login attempt runs, or a
            // sign-in prompt whose button and text depend on the provider type.
            if (internetStatus == WifiClient.InternetStatus.CAPTIVE_PORTAL_FOUND) {
                if (wifiClient.isTryingNetworkLogin()) {
                    autoConnectActionButton.setVisibility(View.GONE);
                    autoConnectStatusIcon.setVisibility(View.GONE);
                    // A login attempt that starts from CONNECTED keeps the client's message
                    // instead of the generic signing-in label.
                    if (fromStatus != WifiClient.WifiState.CONNECTED)
                        autoConnectStatusText.setText(getContext().getString(R.string.label_signing_in));
                    else
                        autoConnectStatusText.setText(WifiClient.getInstance(AppController.getInstance()).getAutoConnectMessage());
                } else {
                    if (WifiClient.getInstance(AppController.getInstance()).getNetworkType() == WifiNetworkInfo.NetworkProvider.I2E1
                            || WifiClient.getInstance(AppController.getInstance()).getNetworkType() == WifiNetworkInfo.NetworkProvider.PROBABLE_I2EI) {
                        autoConnectActionButton.setText(getContext().getString(R.string.label_sign_in));
                        autoConnectStatusText.setText(R.string.message_sign_in_other_captive);
                    } else {
                        autoConnectActionButton.setText(getContext().getString(R.string.label_connect));
                        autoConnectStatusText.setText(R.string.message_sign_in_required);
                    }
                    autoConnectActionButton.setVisibility(View.VISIBLE);
                    autoConnectStatusIcon.setImageResource(R.drawable.ic_info_mark);
                    autoConnectStatusIcon.setVisibility(View.VISIBLE);
                    // On the listed provider types, a used-up time or data limit replaces the
                    // prompt text and icon. Without an active login the button becomes "OK", which
                    // the SIGN_IN_FAILED tap branch maps to offline status.
                    if (wifiClient.getNetworkType() == WifiNetworkInfo.NetworkProvider.PROBABLE_I2EI
                            || wifiClient.getNetworkType() == WifiNetworkInfo.NetworkProvider.I2E1
                            || (
                            wifiClient.getNetworkType() == WifiNetworkInfo.NetworkProvider.WANI
                                    && SsidCodec.isSsidCoded(wifiClient.getSsid()))) {
                        Logger.logTagged("MarkerFilterView", "updateInternetConnectivityViews : " + wifiClient.getLoginStatus());
                        if (wifiClient.getLoginStatus() == WifiClient.LoginStatus.TIME_LIMIT_EXHAUSTED) {
                            autoConnectStatusText.setText(getContext().getString(R.string.title_time_limit_exhausted));
                            autoConnectStatusIcon.setImageResource(R.drawable.ic_error_mark);
                            if (!wifiClient.isLoggedIn()) {
                                autoConnectActionButton.setText(R.string.label_ok);
                            }
                        } else if (wifiClient.getLoginStatus() == WifiClient.LoginStatus.DATA_LIMIT_EXHAUSTED) {
                            autoConnectStatusText.setText(getContext().getString(R.string.title_data_limit_exhausted));
                            autoConnectStatusIcon.setImageResource(R.drawable.ic_error_mark);
                            if (!wifiClient.isLoggedIn()) {
                                autoConnectActionButton.setText(R.string.label_ok);
                            }
                        }
                    }
                }
            } else if (internetStatus == WifiClient.InternetStatus.NO_INTERNET_REACHABILITY) {
                // The no-internet action label leads to the CONNECTED tap branch, which sets the
                // client to UNKNOWN.
                autoConnectStatusText.setText(R.string.message_no_internet_detected);
                autoConnectActionButton.setText(R.string.message_no_internet_action);
                autoConnectActionButton.setVisibility(View.VISIBLE);
                autoConnectStatusIcon.setImageResource(R.drawable.ic_error_mark);
                autoConnectStatusIcon.setVisibility(View.VISIBLE);
            } else if (internetStatus != WifiClient.InternetStatus.UNKNOWN) {
                updateConnectionStatus();
            }
        }
    }


    /**
     * Acts only when the strip is not already visible. It clears any running animation and
     * translation so the strip appears in place, not partly moved.
     */
    private void showAutoConnectLayout() {
        if (this.autoConnectLayout != null && this.autoConnectLayout.getVisibility() != View.VISIBLE) {
            this.autoConnectLayout.clearAnimation();
            this.autoConnectLayout.setTranslationX(0.0f);
            this.autoConnectLayout.setTranslationY(0.0f);
            this.autoConnectLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes only the connection-status text and hides the button and icon. It does nothing if the
     * strip is hidden and leaves panel visibility unchanged.
     */
    private void showOfflineStatus() {
        if (this.autoConnectLayout != null && this.autoConnectLayout.getVisibility() == View.VISIBLE) {
            if (UrlUtils.isNetworkAvailable(getContext())) {
                connectionStatusText.setText("You are connected to mobile internet");
            } else {
                connectionStatusText.setText("You are offline");
            }
            autoConnectActionButton.setVisibility(View.GONE);
            autoConnectStatusIcon.setVisibility(View.GONE);
        }
    }

    public boolean isSheetOpen() {
        // True while the sheet is expanded, dragging or settling. Always false before the view is
        // attached, when there is no behavior.
        if (bottomSheetBehavior != null && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            return true;
        }
        return false;
    }

    @Subscribe
    public void onEvent(NetworkPair event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NetworkPair event) {
        // The pair's second value is the new WifiState, which is redrawn directly instead of being
        // read again from the client.
        Logger.logTagged("MarkerFilterView", "autoConnectStatusUpdated     " + event.getFirst() + " -> " + event.getSecond());
        if (getActivity() != null)
            updateAutoConnectionStatus(event.getSecond());
    }

    @Subscribe
    public void onEvent(ProfileMarker event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProfileMarker event) {
        Logger.logTagged("MarkerFilterView", "autoConnectingMessageUpdated     " + WifiClient.getInstance(AppController.getInstance()).getAutoConnectMessage());
        // Updates only the status text. The icon, button and panel stay as the last full redraw
        // left them.
        if (getActivity() != null)
            autoConnectStatusText.setText(WifiClient.getInstance(AppController.getInstance())
                    .getAutoConnectMessage());
    }

    @Subscribe
    public void onEvent(FlagHolder event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final FlagHolder event) {
        Logger.logTagged("MarkerFilterView", "networkSignUpStatusChanged : " + event.getEnabled());
        // Acts only when the flag turns false. The Handler is tied to the main looper because this
        // runs on the main thread, and the redraw waits 1000 ms before running.
        if (getContext() != null)
            if (!event.getEnabled()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateInternetConnectivityViews();
                    }
                }, 1000);
            }
    }

    @Subscribe
    public void onEvent(StateMarker profileUpdateEvent) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StateMarker profileUpdateEvent) {
        Logger.logTagged("MarkerFilterView", "limitUpdateEvent : " + WifiClient.getInstance(AppController.getInstance()).hasActivePlan());
        if (getContext() != null) {
            // Redraws the sign-in and limit views using the client's current login and internet
            // status.
            updateInternetConnectivityViews();
        }
    }

    @Subscribe
    public void onEvent(DevicePair event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DevicePair event) {
        Logger.logTagged("MarkerFilterView", event.getRemote() + " -> " + event.getLocal());
        if (getContext() != null) {
            // After the redraw, the page is reloaded only when the client reports both a
            // connection and working internet, so the request can actually reach the server.
            updateInternetConnectivityViews();
        }
        WifiClient wifiClient = WifiClient.getInstance(AppController.getInstance());
        if (wifiClient.getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED && wifiClient.getInternetStatus() == WifiClient.InternetStatus.INTERNET_IS_AVAILABLE)
            loadWebPage();
    }

    @Subscribe
    public void onEvent(SessionMarker event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionMarker event) {
        if (getContext() != null) {
            // Does a full state redraw, then the same conditional page reload as the DevicePair
            // handler.
            updateAutoConnectionStatus(WifiClient.getInstance(AppController.getInstance()).getAutoConnectStatus());
        }
        WifiClient wifiClient = WifiClient.getInstance(AppController.getInstance());
        if (wifiClient.getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED && wifiClient.getInternetStatus() == WifiClient.InternetStatus.INTERNET_IS_AVAILABLE) {
            loadWebPage();
        }
    }

    @Subscribe
    public void onEvent(ConnectionInfo event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectionInfo event) {
        Logger.logTagged("MarkerFilterView", "connectionStatusChangedEvent : " + event.getStatus());
        // Reads the auto-connect state from the client instead of the event's status and redraws
        // from it.
        if (getActivity() != null)
            updateAutoConnectionStatus(WifiClient.getInstance(AppController.getInstance()).getAutoConnectStatus());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AreaDetailsUpdatedEvent weatherRetrieved) {
        // Both sections are refreshed because the weather block and the page URL's listing flag
        // come from the updated area settings.
        if (getActivity() != null) {
            updateWeatherDetails();
            loadWebPage();
        }
    }

    /**
     * Methods exposed to the page's JavaScript as "Android".
     */
    public class JavaScriptBridge {

        /**
         * Holds the view's own context, which startActivity uses for the list and image screens.
         */
        private Context appContext;

        JavaScriptBridge(Context context) {
            this.appContext = context;
        }

        @JavascriptInterface
        public void addBusiness() {
            // WebView calls bridge methods on a background thread. This one starts the location
            // selector for a result with request code 333, through the enclosing view's activity.
            Intent addNewLocation = new Intent(getContext(), LocationSelectorActivity.class);
            getActivity().startActivityForResult(addNewLocation, 333);
        }

        @JavascriptInterface
        public void goToList() {
            Intent openLinqsListActivity = new Intent(getContext(), GetWifiListActivity.class);
            appContext.startActivity(openLinqsListActivity);
        }

        @JavascriptInterface
        public void goToFnC() {
            // Runs the listener on WebView's bridge thread, not the main thread. A null listener
            // is skipped.
            if (filterViewListener != null)
                filterViewListener.onActionRequested();
        }

        @JavascriptInterface
        public void loadImages(String imgUrls) {
            Logger.logInfo("loading image in marker info::" + imgUrls);

            // The string from the page is passed through unchanged. Its format is agreed between
            // the page and the image activity.
            openScaledImage(imgUrls);
        }

        @JavascriptInterface
        public int getAppVersion() {
            // Returns a fixed number to the page script.
            return 46;
        }

        @JavascriptInterface
        public void showToast(String message) {
            // Uses the application context, so the toast does not depend on the view's context.
            AppUtils.showToast(AppController.getInstance(), message);
        }

        private void openScaledImage(String imgUrls) {
            Intent openScaledImageActivity = new Intent(appContext, ScaledImageViewActivity.class);
            // The image list goes under the "urls" extra exactly as the page sent it.
            openScaledImageActivity.putExtra("urls", imgUrls);
            appContext.startActivity(openScaledImageActivity);
        }
    }

    public class MarkerWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Used on Android 7.0 and later. Only error-page URLs stay inside the WebView. Any
            // other link opens externally, and returning true cancels the in-view load.
            if (!(("" + request.getUrl()).contains("https://www.wifi-portal.example/ErrorPages/"))) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                AppUtils.openExternal(getContext(), browserIntent);
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Older Android versions call this overload, so it must apply the same rule as the
            // request-based one above.
            if (!(url.contains("https://www.wifi-portal.example/ErrorPages/"))) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                AppUtils.openExternal(getContext(), browserIntent);
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures blank and hide the page. Failed images or scripts leave it
            // shown.
            if (request.isForMainFrame()) {
                view.loadUrl("about:blank");
                view.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Loading about:blank makes onPageFinished fire with that URL, and that is what keeps
            // the view hidden.
            view.loadUrl("about:blank");
            view.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            view.setBackground(null);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.scrollTo(0, 0);
            // The page is made visible here. For about:blank this is undone by the check below,
            // and that order must stay.
            view.setVisibility(View.VISIBLE);
            // The second scroll to the top 300 ms later catches content laid out after the first
            // one.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView != null)
                        webView.scrollTo(0, 0);
                }
            }, 300);
            if ("about:blank".equalsIgnoreCase(url)) {
                view.setVisibility(View.GONE);
            }
            super.onPageFinished(view, url);
        }

    }

    /**
     * Lets the host react to the page's goToFnC call, which is delivered off the main thread.
     */
    public interface FilterViewListener {
        void onActionRequested();
    }
}
