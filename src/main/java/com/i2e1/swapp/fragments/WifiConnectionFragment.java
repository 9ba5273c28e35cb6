/*
 * Shows the current Wi-Fi connection: network name, signal icon, data used, time connected,
 * remaining data and time limits, and internet or captive-portal status with a sign-in or
 * disconnect button. The fragment registers on the default EventBus for its whole lifetime, and
 * main-thread subscribers redraw parts of the screen when connection, session, limit or sign-in
 * events arrive, mostly by reading the WifiClient singleton rather than the event payload.
 * updateView switches on the connection status; in the connected case it calls updateInternetViews
 * and refreshSignal, and refreshSignal starts a one-second SignalRefreshTimer that keeps calling
 * it while connected. View fields are bound once in bindViews, and the timer is cancelled when the
 * view is destroyed or the connection drops.
 */
package com.i2e1.swapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.i2e1.calredor.event.ConnectionInfo;
import com.i2e1.calredor.event.ErrorMarker;
import com.i2e1.calredor.event.SessionMarker;
import com.i2e1.calredor.event.SessionUpdateEvent;
import com.i2e1.calredor.event.StateMarker;
import com.i2e1.calredor.event.CallbackMarker;
import com.i2e1.calredor.event.DevicePair;
import com.i2e1.calredor.event.FlagHolder;
import com.i2e1.calredor.hotspot.HotspotSessionManager;
import com.i2e1.calredor.hotspot.HotspotUtils;
import com.i2e1.calredor.hotspot.SsidCodec;
import com.i2e1.calredor.others.WifiNetworkInfo;
import com.i2e1.calredor.support.ErrorMessages;
import com.i2e1.calredor.support.PermissionUtils;
import com.calredor.wifi.WifiClient;
import com.calredor.wifi.WifiUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.ShareWifiActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.stub.StubFive;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WifiConnectionFragment extends Fragment {

    private View notConnectedView;
    private View connectedCard;
    private View connectedStats;
    private ImageView connectedCheck;
    private TextView connectionStatus;
    private ImageView signalStrength;
    private TextView wifiName;
    private TextView wifiNameSecondary;
    private TextView wifiCategory;
    private TextView dataUsed;
    private TextView dataUsed2;
    private TextView dataLimit;
    private TextView timeDuration;
    private TextView timeLimit;
    private View internetConnectivity;
    private ProgressBar reachabilityProgress;
    private ImageView errorIcon;
    private TextView captivePortalStatus;
    private TextView captivePortalRedirect;
    private View optionsMenu;
    /**
     * Null whenever no refresh timer is running. refreshSignal creates one only when this is null,
     * so at most one timer ticks. It is cleared in onDestroyView, in updateView's default branch
     * and in the timer's own onFinish.
     */
    private SignalRefreshTimer signalTimer;
    /**
     * Read from the "EXTRA_SHOW_DATA_USAGE" argument, defaulting to true when there are no
     * arguments or the key is missing. When false, the stats row stays hidden, and refreshSignal
     * neither starts the timer nor writes usage or limit text.
     */
    private boolean showDataUsage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Registration spans onCreate to onDestroy, not just the view's lifetime, so every
        // main-thread handler checks getActivity() and isAdded() before touching views.
        EventBus.getDefault().register(this);
        showDataUsage = true;
        if (getArguments() != null) {
            showDataUsage = getArguments().getBoolean("EXTRA_SHOW_DATA_USAGE", true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wifi_connection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Initial draw from the client's current status. The last argument is true only when the
        // hotspot is neither being disabled nor enabled; for example, with the hotspot on it is
        // false.
        updateView(WifiClient.getInstance(AppController.getInstance()).getConnectionStatus(), true, HotspotSessionManager.getInstance(AppController.getInstance()).getState() != HotspotSessionManager.HotspotState.DISABLING_HOTSPOT && !HotspotUtils.isHotspotEnabled(AppController.getInstance()));
    }

    /**
     * Must run before any updateView call, because updateView and its helpers dereference every
     * field assigned here without null checks.
     */
    private void bindViews(View view) {
        notConnectedView = view.findViewById(R.id.llNotConnected);
        connectedCard = view.findViewById(R.id.cardViewConnected);
        connectedStats = view.findViewById(R.id.llConnectedStats);
        connectedCheck = view.findViewById(R.id.ivConnectedCheck);
        connectionStatus = view.findViewById(R.id.tvConnectionStatus);
        signalStrength = view.findViewById(R.id.ivSignalStrength);
        wifiName = view.findViewById(R.id.tvSelectedWifiName);
        wifiNameSecondary = view.findViewById(R.id.tvSelectedWifiNameSecondary);
        wifiCategory = view.findViewById(R.id.tvSelectedWifiCategory);
        dataUsed = view.findViewById(R.id.tvDataUsed);
        dataUsed2 = view.findViewById(R.id.tvDataUsed2);
        dataLimit = view.findViewById(R.id.tvSelectedWifiDataLimit);
        timeDuration = view.findViewById(R.id.tvTimeDuration);
        timeLimit = view.findViewById(R.id.tvSelectedWifiTimeLimit);
        internetConnectivity = view.findViewById(R.id.llInternetConnectivity);
        reachabilityProgress = view.findViewById(R.id.pbCheckingInternetReachability);
        errorIcon = view.findViewById(R.id.ivError);
        captivePortalStatus = view.findViewById(R.id.tvCaptivePortalFailedStatus);
        captivePortalRedirect = view.findViewById(R.id.btnCaptivePortalRedirect);
        optionsMenu = view.findViewById(R.id.ivOptionsMenu);

        // One button serves two purposes. updateInternetViews labels it Disconnect when there is
        // no internet reachability and Sign in on a captive portal, and the click re-reads the
        // same status, so the action matches the label shown.
        captivePortalRedirect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WifiClient.getInstance(AppController.getInstance()).getInternetStatus() == WifiClient.InternetStatus.NO_INTERNET_REACHABILITY) {
                    WifiClient.getInstance(AppController.getInstance()).disconnect();
                } else {
                    WifiClient.getInstance(AppController.getInstance()).handleSignIn();
                }
            }
        });
        optionsMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiClient wifiClient = WifiClient.getInstance(AppController.getInstance());
                // When a scan result for the connected SSID exists, the whole ScanResult is passed
                // on; otherwise only the SSID and the client's MAC id are sent, under separate
                // extras.
                ScanResult scanResult = wifiClient.getScanResultBySsid(wifiClient.getSsid());
                if (scanResult != null) {
                    Intent intent = new Intent(getActivity(), ShareWifiActivity.class);
                    intent.putExtra("extra_scan_result", scanResult);
                    // Started through the activity, so the result for request code 193 is
                    // delivered to the activity's onActivityResult, not to this fragment.
                    getActivity().startActivityForResult(intent, 193);
                } else {
                    Intent intent = new Intent(getActivity(), ShareWifiActivity.class);
                    intent.putExtra("extra_ssid", wifiClient.getSsid());
                    intent.putExtra("extra_bssid", wifiClient.getMacId());
                    getActivity().startActivityForResult(intent, 193);
                }
            }
        });

        // Fills the internet-status row straight away when already connected; updateView's
        // connected branch repeats this.
        if (WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED) {
            updateInternetViews();
        }

        // Runs after binding so the stats row starts hidden; updateView's connected branch only
        // ever makes it visible when showDataUsage is true, so it stays hidden.
        if (!showDataUsage) {
            connectedStats.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the per-second ticks so refreshSignal no longer writes into views of a layout that
        // has been torn down.
        if (signalTimer != null) {
            signalTimer.cancel();
            signalTimer = null;
        }
    }

    /**
     * A null status leaves the screen untouched. Any status other than CONNECTED hides the options
     * menu first. The scanning statuses change nothing else, so the last connection display stays
     * on screen during a scan.
     */
    private void updateView(WifiClient.ConnectionStatus status, boolean showUnconnectedLabel, boolean showInternetStatus) {
        WifiClient wifiClient = WifiClient.getInstance(AppController.getInstance());
        if (status != null) {
            if (status != WifiClient.ConnectionStatus.CONNECTED) {
                optionsMenu.setVisibility(View.GONE);
            }
            switch (status) {
                case CONNECTED:
                    // Title choice: a non-blank marker name becomes the title, with the network
                    // class as a second line and the category label shown. A name of "  " trims to
                    // empty, so the network class becomes the title and the second line is hidden.
                    // The same block appears in the other branches and in refreshSignal.
                    if (wifiClient.getMarkerName() != null && !wifiClient.getMarkerName().trim().isEmpty()) {
                        wifiName.setText(wifiClient.getMarkerName());
                        wifiNameSecondary.setText(wifiClient.getNetworkClass());
                        wifiNameSecondary.setVisibility(View.VISIBLE);
                        wifiCategory.setVisibility(View.VISIBLE);
                    } else {
                        wifiName.setText(wifiClient.getNetworkClass());
                        wifiNameSecondary.setText(null);
                        wifiNameSecondary.setVisibility(View.GONE);
                        wifiCategory.setVisibility(View.GONE);
                    }
                    connectedCard.setVisibility(View.VISIBLE);
                    connectedCheck.setVisibility(View.VISIBLE);
                    if (showDataUsage) {
                        connectedStats.setVisibility(View.VISIBLE);
                    }
                    notConnectedView.setVisibility(View.GONE);
                    connectionStatus.setText(getString(R.string.label_connected));
                    // The limit-row visibility below runs after this call, so for qualifying
                    // networks it overrides the hiding that updateInternetViews applies on a
                    // captive portal.
                    updateInternetViews();

                    boolean isHotspotSsid = SsidCodec.isSsidCoded(wifiClient.getSsid());
                    // Limit rows are shown when SsidCodec recognises the SSID as coded or the
                    // provider is PROBABLE_I2EI; otherwise they are hidden.
                    if (isHotspotSsid || wifiClient.getNetworkType() == WifiNetworkInfo.NetworkProvider.PROBABLE_I2EI || (wifiClient.getNetworkType() == WifiNetworkInfo.NetworkProvider.WANI && SsidCodec.isSsidCoded(wifiClient.getSsid()))) {
                        dataLimit.setVisibility(View.VISIBLE);
                        timeLimit.setVisibility(View.VISIBLE);
                    } else {
                        dataLimit.setVisibility(View.GONE);
                        timeLimit.setVisibility(View.GONE);
                    }
                    // The share menu appears only for networks whose SSID is not coded and that
                    // WifiUtils does not report as open.
                    if (isHotspotSsid || WifiUtils.isConnectedToOpenNetwork(AppController.getInstance(), wifiClient.getSsid())) {
                        optionsMenu.setVisibility(View.GONE);
                    } else {
                        optionsMenu.setVisibility(View.VISIBLE);
                    }

                    // Fills the title, signal icon, usage and limits, and starts the refresh timer
                    // if none is running.
                    refreshSignal("updateView with status connected");
                    break;
                case CONNECTING:
                    if (wifiClient.getMarkerName() != null && !wifiClient.getMarkerName().trim().isEmpty()) {
                        wifiName.setText(wifiClient.getMarkerName());
                        wifiNameSecondary.setText(wifiClient.getNetworkClass());
                        wifiNameSecondary.setVisibility(View.VISIBLE);
                        wifiCategory.setVisibility(View.VISIBLE);
                    } else {
                        wifiName.setText(wifiClient.getNetworkClass());
                        wifiNameSecondary.setText(null);
                        wifiNameSecondary.setVisibility(View.GONE);
                        wifiCategory.setVisibility(View.GONE);
                    }
                    connectedCard.setVisibility(View.VISIBLE);
                    connectedStats.setVisibility(View.GONE);
                    notConnectedView.setVisibility(View.GONE);
                    captivePortalRedirect.setVisibility(View.GONE);
                    connectedCheck.setVisibility(View.GONE);
                    connectionStatus.setText(getString(R.string.label_connecting));
                    Exception e;
                    // The icon comes from the client's signal level. Levels 0 to 2 pick poor, good
                    // or strong; any other value leaves the previous icon in place.
                    switch (WifiClient.getInstance(AppController.getInstance()).getSignalLevel()) {
                        case 0:
                            try {
                                signalStrength.setImageResource(R.drawable.ic_wifi_poor_no_lock);
                            } catch (Exception e2) {
                                e = e2;
                            }
                            break;
                        case 1:
                            try {
                                signalStrength.setImageResource(R.drawable.ic_wifi_good_no_lock);
                            } catch (Exception e3) {
                                e = e3;
                            }
                            break;
                        case 2:
                            try {
                                signalStrength.setImageResource(R.drawable.ic_wifi_strong_no_lock);
                            } catch (Exception e4) {
                                e = e4;
                            }
                            break;
                    }
                    updateInternetViews();
                    break;
                case DISCONNECTING:
                    if (wifiClient.getMarkerName() != null && !wifiClient.getMarkerName().trim().isEmpty()) {
                        wifiName.setText(wifiClient.getMarkerName());
                        wifiNameSecondary.setText(wifiClient.getNetworkClass());
                        wifiNameSecondary.setVisibility(View.VISIBLE);
                        wifiCategory.setVisibility(View.VISIBLE);
                    } else {
                        wifiName.setText(wifiClient.getNetworkClass());
                        wifiNameSecondary.setText(null);
                        wifiNameSecondary.setVisibility(View.GONE);
                        wifiCategory.setVisibility(View.GONE);
                    }
                    connectedCard.setVisibility(View.VISIBLE);
                    connectedStats.setVisibility(View.GONE);
                    notConnectedView.setVisibility(View.GONE);
                    captivePortalRedirect.setVisibility(View.GONE);
                    connectedCheck.setVisibility(View.GONE);
                    connectionStatus.setText(getString(R.string.label_disconnecting));
                    updateInternetViews();
                    break;
                case SCANNING:
                case SCAN_COMPLETED:
                case SCAN_FAILED:
                    break;
                // Every remaining status: stop the timer, zero the counters and hide the
                // connection card. The not-connected panel is shown only when isWifiUnusable
                // returns false.
                default:

                    if (signalTimer != null) {
                        signalTimer.cancel();
                        signalTimer = null;
                    }
                    resetViews();
                    connectedCard.setVisibility(View.GONE);
                    captivePortalRedirect.setVisibility(View.GONE);
                    internetConnectivity.setVisibility(View.GONE);
                    notConnectedView.setVisibility(!isWifiUnusable() ? View.VISIBLE : View.GONE);
                    break;
            }
        }
    }

    // True when not connected and something (permission, location, hotspot, Wi-Fi off) blocks Wi-Fi use
    private boolean isWifiUnusable() {
        // Only meaningful while not connected; a connected client always yields false. The checks
        // run in priority order: location permission, GPS provider on API 23 and later, hotspot
        // enabled, Wi-Fi state not WIFI_STATE_ENABLED (3). The first failing check decides.
        if (WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() != WifiClient.ConnectionStatus.CONNECTED) {
            WifiManager wifiManager = (WifiManager) AppController.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            LocationManager locMgr = (LocationManager) AppController.getInstance().getSystemService(Context.LOCATION_SERVICE);
            // Only whether the result is -1 matters to callers. For example, with permission
            // granted on API 30 and GPS off, the second check fails, the code is 6, and the method
            // returns true.
            int emptyState = !PermissionUtils.hasPermission(AppController.getInstance(), ErrorMessages.LOCATION_PERMISSIONS) ? 5
                    : Build.VERSION.SDK_INT >= 23 && !locMgr.isProviderEnabled("gps") ? 6
                    : HotspotUtils.isHotspotEnabled(AppController.getInstance()) ? 7
                    : wifiManager.getWifiState() != 3 ? 1 : -1;
            return emptyState != -1;
        }
        return false;
    }

    /**
     * Called from updateView and from every timer tick. It redraws the signal icon and title and,
     * when usage display is on, the usage, elapsed time and limit rows.
     */
    private void refreshSignal(String from) {
        // With usage display off no timer is started, so the icon and title change only when
        // updateView runs.
        if (showDataUsage && signalTimer == null) {
            signalTimer = new SignalRefreshTimer();
            signalTimer.start();
        }
        try {
            WifiManager wifi = (WifiManager) AppController.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int rssi = wifi.getConnectionInfo().getRssi();
            // calculateSignalLevel buckets the RSSI into levels 0 to 2. Level 0, and anything
            // unexpected, maps to the poor icon. Exceptions from the Wi-Fi service are swallowed,
            // so the text updates below still run.
            switch (WifiManager.calculateSignalLevel(rssi, 3)) {
                case 1:
                    signalStrength.setImageResource(R.drawable.ic_wifi_good_no_lock);
                    break;
                case 2:
                    signalStrength.setImageResource(R.drawable.ic_wifi_strong_no_lock);
                    break;
                default:
                    signalStrength.setImageResource(R.drawable.ic_wifi_poor_no_lock);
                    break;
            }
        } catch (Exception e) {
        }
        WifiClient wifiClient = WifiClient.getInstance(AppController.getInstance());
        if (wifiClient.getMarkerName() != null && !wifiClient.getMarkerName().trim().isEmpty()) {
            wifiName.setText(wifiClient.getMarkerName());
            wifiNameSecondary.setText(wifiClient.getNetworkClass());
            wifiNameSecondary.setVisibility(View.VISIBLE);
            wifiCategory.setVisibility(View.VISIBLE);
        } else {
            wifiName.setText(wifiClient.getNetworkClass());
            wifiNameSecondary.setText(null);
            wifiNameSecondary.setVisibility(View.GONE);
            wifiCategory.setVisibility(View.GONE);
        }

        if (showDataUsage) {
            String[] formattedData;
            long dataUsage;
            long duration;
            // Coded SSID or LINQ provider: limits come from the client's totals. Data left is the
            // limit minus data used; time left is the limit minus (now minus connect time). For
            // example, a 3,600,000 ms limit with a connection made 600,000 ms ago shows 3,000,000
            // ms left. A limit of -1 shows the no-limit message instead.
            if (SsidCodec.isSsidCoded(wifiClient.getSsid()) || WifiClient.getInstance(AppController.getInstance()).getNetworkType() == WifiNetworkInfo.NetworkProvider.LINQ) {
                dataLimit.setVisibility(View.VISIBLE);
                timeLimit.setVisibility(View.VISIBLE);
                formattedData = AppUtils.formatDataSize(wifiClient.getDataLimit() - wifiClient.getDataUsed());
                dataLimit.setText(wifiClient.getDataLimit() == -1 ? getString(R.string.message_no_data_limit) : formattedData[0] + formattedData[1] + " left");
                dataUsage = wifiClient.getConnectTime();
                duration = Calendar.getInstance().getTimeInMillis();
                long timeLeft = wifiClient.getTimeLimit() - (duration - dataUsage);
                timeLimit.setText(wifiClient.getTimeLimit() == -1 ? this.getString(R.string.message_no_time_limit) : AppUtils.formatElapsedTime(timeLeft, 102) + " left");
            } else {
                wifiClient.getNetworkType();
                // In this branch the rows are only refreshed when something else already made them
                // visible; hidden rows stay hidden here.
                if (dataLimit.getVisibility() == View.VISIBLE) {
                    if (wifiClient.hasActivePlan() && wifiClient.getInternetStatus() == WifiClient.InternetStatus.INTERNET_IS_AVAILABLE) {
                        // Requires an active plan and confirmed internet. The remaining time is
                        // clamped at 0 so an overrun shows zero rather than a negative time.
                        duration = Math.max(0, wifiClient.getTimeRemaining());
                        timeLimit.setText(AppUtils.formatElapsedTime(Math.max(0, duration), 102) + " left");

                        dataLimit.setVisibility(View.VISIBLE);
                        timeLimit.setVisibility(View.VISIBLE);
                        // Reuses dataUsage to hold remaining data. When the time is used up and
                        // getDataLeft is -1, that -1 is taken; otherwise getDataRemaining is used.
                        // Either way, -1 shows the no-data-limit message and any other value is
                        // clamped at 0.
                        dataUsage = duration == 0 && wifiClient.getDataLeft() == -1 ? wifiClient.getDataLeft() : wifiClient.getDataRemaining();
                        if (dataUsage != -1) {
                            formattedData = AppUtils.formatDataSize(Math.max(0, dataUsage));
                            dataLimit.setText(formattedData[0] + formattedData[1] + " left");
                        } else {
                            dataLimit.setText(getString(R.string.message_no_data_limit));
                        }
                    } else {
                        dataLimit.setVisibility(View.GONE);
                        timeLimit.setVisibility(View.GONE);
                    }
                }
            }

            // formatDataSize returns a two-part array, shown as number and unit in separate views;
            // the limit rows above join both parts into one string.
            formattedData = AppUtils.formatDataSize(wifiClient.getDataUsed());
            dataUsed.setText(formattedData[0]);
            dataUsed2.setText(formattedData[1]);

            dataUsage = wifiClient.getConnectTime();
            duration = Calendar.getInstance().getTimeInMillis();
            // Elapsed time is now minus connect time, taken as an absolute value so a connect time
            // later than the device clock never shows as negative.
            timeDuration.setText(AppUtils.formatElapsedTime(Math.abs(duration - dataUsage), 102));
        }
    }

    /**
     * Drives the internet row, the connected-check icon and the sign-in/disconnect button from the
     * client's InternetStatus. It is called from updateView, bindViews and several event handlers.
     */
    private void updateInternetViews() {
        WifiClient wifiClient = WifiClient.getInstance(AppController.getInstance());
        if (wifiClient.getConnectionStatus() != WifiClient.ConnectionStatus.CONNECTED) {
            internetConnectivity.setVisibility(View.GONE);
            connectedCheck.setImageResource(R.drawable.ic_check_connected);
        } else {
            WifiClient.InternetStatus status = wifiClient.getInternetStatus();
            Logger.logInfo("updateInternetConnectivityViews : " + wifiClient.getNetworkType() + ",  status  : " + status);
            if (status == WifiClient.InternetStatus.INTERNET_IS_AVAILABLE) {
                connectedCheck.setImageResource(R.drawable.ic_check_connected);
                internetConnectivity.setVisibility(View.GONE);
            } else if (status == WifiClient.InternetStatus.CAPTIVE_PORTAL_FOUND) {
                internetConnectivity.setVisibility(View.VISIBLE);
                // While the client is attempting a network login, the screen shows "signing in"
                // without the button or error icon; otherwise it shows the sign-in prompt and the
                // error check icon.
                if (wifiClient.isTryingNetworkLogin()) {
                    captivePortalRedirect.setVisibility(View.GONE);
                    captivePortalStatus.setText(getString(R.string.label_signing_in));
                    errorIcon.setVisibility(View.GONE);
                    connectedCheck.setImageResource(R.drawable.ic_check_connected);
                } else {
                    captivePortalRedirect.setVisibility(View.VISIBLE);
                    captivePortalRedirect.setText(getString(R.string.label_sign_in));
                    captivePortalStatus.setText(getString(R.string.message_sign_in_required));
                    errorIcon.setVisibility(View.VISIBLE);
                    connectedCheck.setImageResource(R.drawable.ic_check_connected_error);
                }
                reachabilityProgress.setVisibility(View.GONE);
                // For these provider types the login status can replace the sign-in message with a
                // time- or data-exhausted message. The button is hidden in that case unless the
                // client reports being logged in.
                if (wifiClient.getNetworkType() == WifiNetworkInfo.NetworkProvider.PROBABLE_I2EI || wifiClient.getNetworkType() == WifiNetworkInfo.NetworkProvider.I2E1 || (wifiClient.getNetworkType() == WifiNetworkInfo.NetworkProvider.WANI && SsidCodec.isSsidCoded(wifiClient.getSsid()))) {
                    Logger.logInfo("updateInternetConnectivityViews : " + wifiClient.getLoginStatus());
                    if (wifiClient.getLoginStatus() == WifiClient.LoginStatus.TIME_LIMIT_EXHAUSTED) {
                        captivePortalStatus.setText(getString(R.string.title_time_limit_exhausted));
                        errorIcon.setVisibility(View.VISIBLE);
                        connectedCheck.setImageResource(R.drawable.ic_check_connected_error);
                        if(!wifiClient.isLoggedIn()) {
                            captivePortalRedirect.setVisibility(View.GONE);
                        }
                    } else  if (wifiClient.getLoginStatus() == WifiClient.LoginStatus.DATA_LIMIT_EXHAUSTED) {
                        captivePortalStatus.setText(getString(R.string.title_data_limit_exhausted));
                        errorIcon.setVisibility(View.VISIBLE);
                        connectedCheck.setImageResource(R.drawable.ic_check_connected_error);

                        if(!wifiClient.isLoggedIn()) {
                            captivePortalRedirect.setVisibility(View.GONE);
                        }
                    }
                }
                // Hidden on any captive portal; updateView's connected branch may show them again
                // afterwards.
                dataLimit.setVisibility(View.GONE);
                timeLimit.setVisibility(View.GONE);
            } else if (status == WifiClient.InternetStatus.NO_INTERNET_REACHABILITY) {
                internetConnectivity.setVisibility(View.VISIBLE);
                // The button is relabelled Disconnect here, and the click handler checks this same
                // status to call disconnect instead of sign-in.
                captivePortalRedirect.setVisibility(View.VISIBLE);
                errorIcon.setVisibility(View.VISIBLE);
                connectedCheck.setImageResource(R.drawable.ic_check_connected_error);
                reachabilityProgress.setVisibility(View.GONE);
                captivePortalRedirect.setText(getString(R.string.disconnect));
                captivePortalStatus.setText(getString(R.string.message_no_internet_detected));
            } else if (status == WifiClient.InternetStatus.UNKNOWN) {
                // The "checking quality" message appears only for SSIDs that are not coded; for
                // coded ones the row stays hidden while the status is unknown.
                if (!SsidCodec.isSsidCoded(WifiClient.getInstance(AppController.getInstance()).getSsid())) {
                    internetConnectivity.setVisibility(View.VISIBLE);
                    captivePortalRedirect.setVisibility(View.GONE);
                    errorIcon.setVisibility(View.GONE);
                    connectedCheck.setImageResource(R.drawable.ic_check_connected);
                    captivePortalStatus.setText(getString(R.string.message_checking_quality));
                } else {
                    internetConnectivity.setVisibility(View.GONE);
                    connectedCheck.setImageResource(R.drawable.ic_check_connected);
                }
            } else {
                internetConnectivity.setVisibility(View.GONE);
                connectedCheck.setImageResource(R.drawable.ic_check_connected);
            }
        }
    }

    /**
     * Sets the counters to their zero display: formatElapsedTime(0, 102) for the time and
     * formatDataSize(0) for the data, and hides the card and the options menu.
     */
    private void resetViews() {
        connectedCard.setVisibility(View.GONE);
        optionsMenu.setVisibility(View.GONE);
        timeDuration.setText(AppUtils.formatElapsedTime(0, 102));
        final String[] formattedData = AppUtils.formatDataSize(0);
        dataUsed.setText(formattedData[0]);
        dataUsed2.setText(formattedData[1]);
    }

    @Subscribe
    public void onEvent(StubFive event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final StubFive event) {
        if (getActivity() != null) {

        }
    }

    // Event for handling connection status.
    @Subscribe
    public void onEvent(ConnectionInfo event) {
    }

    /**
     * Each event type also has an empty posting-thread subscriber. The real work happens in the
     * MAIN-mode methods, which EventBus delivers on the UI thread so they can touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ConnectionInfo connectionStatusChangedEvent) {
        Logger.logInfo("connectionStatusChangedEvent : " + connectionStatusChangedEvent.getStatus());
        if (getActivity() != null && isAdded()) {
            // Uses the status carried by the event rather than re-reading it from the client.
            updateView(connectionStatusChangedEvent.getStatus(), false, true);
        }
    }

    @Subscribe
    public void onEvent(SessionMarker event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionMarker userLimitUpdate) {
        if (getActivity() != null && isAdded()) {
            // A session marker re-reads the client's current status and redraws everything through
            // updateView.
            updateView(WifiClient.getInstance(AppController.getInstance()).getConnectionStatus(), false, true);
        }
    }

    @Subscribe
    public void onEvent(SessionUpdateEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionUpdateEvent userLimitUpdate) {
        // Forces both limit rows visible whatever the network type, then computes them from the
        // client's totals, with the same arithmetic and -1 handling as refreshSignal's coded-SSID
        // branch.
        if (getActivity() != null && isAdded()) {
            Logger.logInfo("I2E1UserLimitUpdateEvent");
            if (WifiClient.getInstance(AppController.getInstance()) != null) {
                dataLimit.setVisibility(View.VISIBLE);
                timeLimit.setVisibility(View.VISIBLE);
                WifiClient wifiClient = WifiClient.getInstance(AppController.getInstance());
                final String[] formattedData = AppUtils.formatDataSize(wifiClient.getDataLimit() - wifiClient.getDataUsed());
                dataLimit.setText(wifiClient.getDataLimit() == -1 ? getString(R.string.message_no_data_limit) : formattedData[0] + formattedData[1] + " left");

                long connectTime = wifiClient.getConnectTime();
                long now = Calendar.getInstance().getTimeInMillis();
                long timeLeft = wifiClient.getTimeLimit() - (now - connectTime);
                timeLimit.setText(wifiClient.getTimeLimit() == -1 ? this.getString(R.string.message_no_time_limit) : AppUtils.formatElapsedTime(timeLeft, 102) + " left");
            }
        }
    }

    @Subscribe
    public void onEvent(ErrorMarker event) {
    }

    // Event for handling limit update.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ErrorMarker limitUpdateEvent) {
        Logger.logInfo("limitUpdateEvent : " + WifiClient.getInstance(AppController.getInstance()).hasActivePlan());
        if (getActivity() != null && isAdded()) {
            WifiClient wifiClient = WifiClient.getInstance(AppController.getInstance());
            // Uses the same plan-based values as refreshSignal's else branch, but shows the rows
            // even if they were hidden, and hides them when there is no plan or no internet.
            if (wifiClient.hasActivePlan() && wifiClient.getInternetStatus() == WifiClient.InternetStatus.INTERNET_IS_AVAILABLE) {
                dataLimit.setVisibility(View.VISIBLE);
                timeLimit.setVisibility(View.VISIBLE);
                long timeLeft = Math.max(0, wifiClient.getTimeRemaining());
                timeLimit.setText(AppUtils.formatElapsedTime(timeLeft, 102) + " left");
                long dataLeft = timeLeft == 0 && wifiClient.getDataLeft() == -1 ? wifiClient.getDataLeft() : wifiClient.getDataRemaining();
                if (dataLeft != -1) {
                    String[] formattedData = AppUtils.formatDataSize(Math.max(0, dataLeft));
                    dataLimit.setText(formattedData[0] + formattedData[1] + " left");
                } else {
                    dataLimit.setText(getString(R.string.message_no_data_limit));
                }
            } else {
                dataLimit.setVisibility(View.GONE);
                timeLimit.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe
    public void onEvent(CallbackMarker event) {
    }

    // Event for handling limit update.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallbackMarker limitUpdateEvent) {
        Logger.logInfo("limitUpdateEvent : " + WifiClient.getInstance(AppController.getInstance()).hasActivePlan());
        if (getActivity() != null && isAdded()) {
            WifiClient wifiClient = WifiClient.getInstance(AppController.getInstance());
            // Only toggles visibility, using the same test as updateView's connected branch; the
            // row text is left as it was.
            if (SsidCodec.isSsidCoded(wifiClient.getSsid()) || wifiClient.getNetworkType() == WifiNetworkInfo.NetworkProvider.PROBABLE_I2EI || (wifiClient.getNetworkType() == WifiNetworkInfo.NetworkProvider.WANI && SsidCodec.isSsidCoded(wifiClient.getSsid()))) {
                dataLimit.setVisibility(View.VISIBLE);
                timeLimit.setVisibility(View.VISIBLE);
            } else {
                dataLimit.setVisibility(View.GONE);
                timeLimit.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe
    public void onEvent(DevicePair event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final DevicePair dataUpdate) {
        if (getActivity() != null && isAdded()) {
            // Refreshes only the internet-status row and check icon.
            updateInternetViews();
        }
    }

    @Subscribe
    public void onEvent(FlagHolder event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FlagHolder networkSignUpStatusChanged) {
        Logger.logInfo("networkSignUpStatusChanged : " + networkSignUpStatusChanged.getEnabled());
        if (getActivity() != null && isAdded()) {
            // Enabled: show the signing-in state at once. Disabled: after a 1000 ms delay,
            // recompute the internet row and relabel the button Retry. The relabel comes after
            // updateInternetViews so it overrides the Sign in or Disconnect label that call sets.
            if (networkSignUpStatusChanged.getEnabled()) {
                captivePortalRedirect.setVisibility(View.GONE);
                reachabilityProgress.setVisibility(View.GONE);
                errorIcon.setVisibility(View.GONE);
                captivePortalStatus.setText(R.string.label_signing_in);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Re-checked inside the delayed task because the fragment can be detached
                        // during the one-second wait.
                        if (getActivity() != null && isAdded()) {
                            updateInternetViews();
                            captivePortalRedirect.setText(R.string.label_retry);
                        }
                    }
                }, 1000);
            }
        }
    }

    @Subscribe
    public void onEvent(StateMarker event) {
    }

    // Event for handling limit update.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StateMarker limitUpdateEvent) {
        Logger.logInfo("limitUpdateEvent : " + WifiClient.getInstance(AppController.getInstance()).hasActivePlan());
        if (getActivity() != null && isAdded()) {
            // Refreshes the internet row only; the plan flag is just logged.
            updateInternetViews();
        }
    }

    /**
     * A countdown from Long.MAX_VALUE with a 1000 ms interval, so in practice it ticks every
     * second and never reaches onFinish. Each tick refreshes only while the client reports
     * CONNECTED.
     */
    private class SignalRefreshTimer extends CountDownTimer {
        public SignalRefreshTimer() {
            super(Long.MAX_VALUE, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            final WifiClient wifiClient = WifiClient.getInstance(AppController.getInstance());
            if (wifiClient.getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED) {
                refreshSignal("Timer");
            }
        }

        @Override
        public void onFinish() {
            // Clears the field so a later refreshSignal call can start a fresh timer.
            signalTimer = null;
        }
    }
}
