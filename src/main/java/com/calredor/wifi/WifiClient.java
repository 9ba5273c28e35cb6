/*
 * Keeps the app's Wi-Fi connection state in one lazily created object: the current network (ssid,
 * upper-cased BSSID in macId, configured network id, provider type), a ConnectionStatus, an
 * auto-connect WifiState and an InternetStatus. Callers start scans through scanNetworks or
 * autoConnectI2E1Network and ask for a network through requestConnection, which restarts
 * WifiService with the target in intent extras. Progress comes back through setStatus,
 * setInternetConnectivityStatus and setAutoConnectionStatus, and each change is posted as an event
 * on the default EventBus so screens and the service can react. Two countdown timers rotate
 * progress messages while connecting or auto-connecting. A request made while another network is
 * connected or connecting is parked in the pending fields and replayed by setStatus once that link
 * reaches DISCONNECTED, AUTHENTICATION_FAILED or UNKNOWN.
 */
package com.calredor.wifi;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.i2e1.calredor.event.CallbackMarker;
import com.i2e1.calredor.event.ConnectionInfo;
import com.i2e1.calredor.event.ConnectionResult;
import com.i2e1.calredor.event.DevicePair;
import com.i2e1.calredor.event.ErrorInfo;
import com.i2e1.calredor.event.ErrorMarker;
import com.i2e1.calredor.event.FlagHolder;
import com.i2e1.calredor.event.MessageInfo;
import com.i2e1.calredor.event.NetworkPair;
import com.i2e1.calredor.event.ProfileMarker;
import com.i2e1.calredor.event.RetryMarker;
import com.i2e1.calredor.event.ScanMarker;
import com.i2e1.calredor.event.StateMarker;
import com.i2e1.calredor.exceptions.I2E1SdkNotInitializedException;
import com.i2e1.calredor.hotspot.HotspotUtils;
import com.i2e1.calredor.hotspot.SsidCodec;
import com.i2e1.calredor.others.CaptivePortalLoginActivity;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.calredor.others.ScanRecord;
import com.i2e1.calredor.others.WifiNetworkInfo;
import com.i2e1.calredor.others.WifiNetworkInfo.NetworkProvider;
import com.i2e1.calredor.support.ErrorMessages;
import com.i2e1.calredor.support.PermissionUtils;
import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.calredor.support.WifiServiceManager;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Lint's missing-permission check is turned off for the whole class, so the WifiManager,
 * LocationManager and ConnectivityManager calls rely on the app already holding their permissions;
 * only the scan paths check location permission before scanning.
 */
@SuppressLint("MissingPermission")
public class WifiClient {
    /**
     * The single shared object, built on the first getInstance call and kept for the life of the
     * process.
     */
    private static WifiClient instance;
    private Context context;
    /**
     * Plain flag with accessors; inside this class it is only read for a log line in the captive
     * portal branch.
     */
    private boolean autoConnecting;
    /**
     * Starts as DISCONNECTED. setStatus is the normal writer and runs all side effects;
     * setStatusOnly overwrites it without any of them.
     */
    private ConnectionStatus connectionStatus;
    /**
     * Package-visible so autoConnectI2E1Network can read it directly; it should change only
     * through setAutoConnectionStatus so the timer, candidate fields and NetworkPair event stay in
     * step.
     */
    WifiState autoConnectStatus;
    /**
     * Only meaningful while connectionStatus is CONNECTED; setStatus forces it back to UNKNOWN in
     * every other status.
     */
    InternetStatus internetStatus;
    /**
     * Stays null until setScanResults is first called, so each lookup below checks for null before
     * looping.
     */
    private ArrayList<ScanResult> scanResults;
    /**
     * Scanner used by foreground scans in checkScanPrerequisites; background scans call
     * WifiManager.startScan directly instead.
     */
    private WifiScanTask wifiScanner;
    /**
     * Opened from the "IConnectSettings.consumer" file in private mode when the singleton is
     * created.
     */
    private SharedPreferences prefs;
    private boolean scanRequested;
    /**
     * Always stored upper-case by setMacId and requestConnection, and set to null when the
     * connection becomes DISCONNECTED.
     */
    private String macId;
    /**
     * Looked up from the local database by macId each time setMacId runs, and set to null when
     * disconnected.
     */
    private String markerName;
    private String ssid;
    /**
     * Cleared by setStatus whenever the status is neither CONNECTED nor CONNECTING.
     */
    private WifiConfiguration wifiConfiguration;
    /**
     * Wall-clock millis taken each time setStatus moves the status to CONNECTED.
     */
    private long connectTime;
    private String networkName;
    /**
     * -1 means no configured network id is known; loadNetworkId fills it and a DISCONNECTED status
     * resets it to -1.
     */
    private int networkId = -1;
    private NetworkProvider networkType;
    /**
     * scanRecord and wifiNetworkInfo hold the candidate network that tryAutoConnect uses,
     * scanRecord first. setAutoConnectionStatus keeps them only for WAITING_FOR_CONNECTION,
     * CONNECTING and CONNECTION_FAILED and sets them to null for every other state.
     */
    public ScanRecord scanRecord;
    public WifiNetworkInfo wifiNetworkInfo;
    public boolean requestInProgress = false;

    public void setWifiConfiguration(WifiConfiguration wifiConfiguration) {
        this.wifiConfiguration = wifiConfiguration;
    }

    /**
     * Result of SsidCodec.decodeSsid on the current ssid, or the text "UNKNOWN" when decoding
     * returns null; it is sent with every ConnectionInfo event.
     */
    private String networkClass;
    /**
     * Data limit in bytes derived from the ssid by setSsid, or -1 when the ssid has no trailing
     * number; setLimits can overwrite it.
     */
    private long dataLimit;
    /**
     * Reset to -1 by setSsid and only given a value through setLimits.
     */
    private long timeLimit;
    /**
     * dataLeft, timeLimitValue, dataStart and timeStart share sentinels: -2 means no figures yet
     * (set by setSsid and on captive portal detection) and -3 is written to dataLeft and
     * timeLimitValue by setLoginStatus for any status but PLAN_ACTIVE. updateLimits sets real
     * values.
     */
    private long dataLeft;
    private long timeLimitValue;
    private long dataStart;
    private long timeStart;
    private boolean haveActivePlan = false;
    private boolean loggedIn = false;
    /**
     * Goes back to PENDING whenever the ssid changes or a captive portal is found.
     */
    private LoginStatus loginStatus = LoginStatus.PENDING;

    /**
     * Ensures captive portal handling runs once per episode. It is set when handling starts and
     * cleared on FAILED, on any change to a status other than CONNECTED, on CONNECTED while
     * internet is still UNKNOWN, and on every internet report of available or unreachable.
     */
    private boolean captivePortalHandled;
    /**
     * True while a network sign-in is in progress; every change goes through
     * setTryingNetworkLogin, which posts a FlagHolder event.
     */
    private boolean tryingNetworkLogin;
    /**
     * When true, a captive portal on an auto-connected WANI or other open network stops at
     * SIGN_IN_FAILED without prompting the user; setAutoConnectionStatus clears it for any state
     * except scanning, connecting or connected.
     */
    private boolean autoConnectFlag;
    /**
     * Set true on CONNECTED and false when a foreground scan is started.
     */
    private boolean connectedFlag;

    /**
     * Message that came with the latest internet status; set to null whenever the connection isn't
     * CONNECTED.
     */
    private String statusMessage;

    /**
     * The auto-connect state before the latest change, sent together with the new state in
     * NetworkPair.
     */
    private WifiState previousAutoStatus;

    /**
     * The five pending fields describe one parked connection request. requestConnection fills them
     * while another network is busy, and requestPendingConnection replays them and then sets them
     * all to null.
     */
    private String pendingSsid;
    private String pendingMacId;
    private String pendingCapabilities;
    private String pendingPassword;
    private NetworkProvider pendingNetworkType;
    private String pendingMessage;

    /**
     * Logged on each change; setStatus clears it for any new status except CONNECTED and
     * CONNECTING, and after FAILED.
     */
    private boolean configurationRemovable;

    /**
     * connectingMessage and autoConnectMessage hold the current text shown by the two countdown
     * timers; both start from the first message of their series.
     */
    private String connectingMessage;
    private String autoConnectMessage;
    /**
     * Counts SCAN_FAILED reports that arrive while the status is SCANNING; only
     * resetScanFailedCount sets it back to 0.
     */
    private int scanFailedCount = 0;

    public boolean isAutoConnecting() {
        return autoConnecting;
    }

    public void setAutoConnecting(boolean autoConnecting) {
        this.autoConnecting = autoConnecting;
    }

    /**
     * Keeps the application context so a long-lived singleton holds no Activity. The scanner and
     * preferences are assigned afterwards by getInstance, so the constructor must not use them.
     */
    private WifiClient(Context context) {
        this.context = context.getApplicationContext();
        this.connectionStatus = ConnectionStatus.DISCONNECTED;
        this.internetStatus = InternetStatus.UNKNOWN;
        this.autoConnectStatus = WifiState.UNKNOWN;
        this.connectingMessage = context.getString(R.string.message_wifi_connection_1);
        this.autoConnectMessage = context.getString(R.string.message_auto_connect_1);
    }

    public ArrayList<ScanResult> getScanResults() {
        return scanResults;
    }

    /**
     * Finds the first scan result whose SSID equals the current ssid and maps its level into three
     * buckets (0 to 2) with WifiManager.calculateSignalLevel. Returns -1 when there is no ssid, no
     * scan list or no match. It reaches the state through getInstance, which returns this same
     * object once it exists.
     */
    public int getSignalLevel() {
        String ssid = WifiClient.getInstance(AppController.getInstance()).getSsid();

        if (ssid != null && !ssid.trim().isEmpty() && WifiClient.getInstance(AppController.getInstance()).getScanResults() != null) {
            for (ScanResult scanResult : WifiClient.getInstance(AppController.getInstance()).getScanResults()) {

                if (ssid.equals(scanResult.SSID)) {

                    return WifiManager.calculateSignalLevel(scanResult.level, 3);
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first result whose SSID matches exactly (the match is case-sensitive), or null
     * when there is no list or no match.
     */
    public ScanResult getScanResultBySsid(String ssid) {
        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                if (scanResult.SSID.equals(ssid)) {
                    return scanResult;
                }
            }
        }

        return null;
    }

    /**
     * Compares BSSIDs after upper-casing both sides, so "aa:bb:..." matches "AA:BB:..."; a null or
     * blank bssid returns null at once.
     */
    public ScanResult getScanResultByBssid(String bssid) {
        if (scanResults != null && bssid != null && !bssid.trim().isEmpty()) {
            for (ScanResult scanResult : scanResults) {
                if (scanResult.BSSID.toUpperCase().equals(bssid.toUpperCase())) {
                    return scanResult;
                }
            }
        }
        return null;
    }

    public void setScanResults(ArrayList<ScanResult> scanResults) {
        this.scanResults = scanResults;
    }

    public boolean isConfigurationRemovable() {
        return configurationRemovable;
    }

    public void setConfigurationRemovable(boolean configurationRemovable) {
        Logger.logTagged("setConfigurationRemovable", "configurationRemovable : " + configurationRemovable);
        this.configurationRemovable = configurationRemovable;
    }

    /**
     * Builds the singleton on first use and then attaches the scan task and the preferences; later
     * calls ignore the context they are given.
     */
    public static WifiClient getInstance(Context context) {
        if (WifiClient.instance == null) {
            instance = new WifiClient(context);
            instance.wifiScanner = WifiScanTask.getInstance(context);
            instance.prefs = context.getSharedPreferences("IConnectSettings.consumer", Context.MODE_PRIVATE);
        }
        return instance;
    }

    public ConnectionStatus getConnectionStatus() {
        return this.connectionStatus;
    }

    /**
     * Main status transition. FAILED is always acted on; any other status acts only when it
     * differs from the stored one, and a repeated status only reaches the final cleanup at the
     * end. Side effects include mirroring into the auto-connect state, timers, posted
     * ConnectionInfo events, clearing identity and replaying a parked request.
     */
    public void setStatus(ConnectionStatus status, final String message) {
        Logger.logTagged("MainActivityWithTabsStatus", "setStatus : " + status + ",   message : " + message + ",   old status : " + connectionStatus + ",    ssid : " + ssid);
        // Old value is kept only for the log line at the end of the method.
        ConnectionStatus oldStauts = connectionStatus;
        // Counts a failure only when it follows SCANNING. For example, SCANNING then SCAN_FAILED
        // adds 1, but a second SCAN_FAILED with no new SCANNING in between finds SCAN_FAILED
        // stored and adds nothing.
        if (status == ConnectionStatus.SCAN_FAILED && connectionStatus == ConnectionStatus.SCANNING) {
            scanFailedCount++;
        }
        // FAILED tears everything down: sign-in flags are reset, the auto state becomes
        // CONNECTION_FAILED if an auto-connect was connecting (UNKNOWN otherwise), the network is
        // forgotten and the service is stopped.
        if (status == ConnectionStatus.FAILED) {
            captivePortalHandled = false;
            setTryingNetworkLogin(false);
            if (autoConnectStatus == WifiState.CONNECTING) {
                setAutoConnectionStatus(WifiState.CONNECTION_FAILED, "setStatus failed");
            } else {
                setAutoConnectionStatus(WifiState.UNKNOWN, "setStatus failed");
            }
            setInternetConnectivityStatus(InternetStatus.UNKNOWN, null);
            // Forgets the network with the ssid and macId still held, before any of them are
            // changed.
            WifiUtils.disconnectAndForgetAsync(context, ssid, macId, "Wifi failed status");
            if (WifiService.getInstance() != null)
                WifiService.getInstance().stopActiveService("WifiClient SetStatus Failed");
            // Stores UNKNOWN rather than FAILED, while the event posted next still reports FAILED
            // to listeners.
            connectionStatus = ConnectionStatus.UNKNOWN;
            EventBus.getDefault().post(new ConnectionInfo(ssid, networkClass, ConnectionStatus.FAILED, message));
            setConfigurationRemovable(false);
        } else if (connectionStatus != status) {
            // The connection status is mirrored into the auto-connect state only while an
            // auto-connect is running, meaning the state isn't UNKNOWN.
            if (autoConnectStatus != WifiState.UNKNOWN) {
                if (status == ConnectionStatus.CONNECTING) {
                    setAutoConnectionStatus(WifiState.CONNECTING, "setStatus");
                } else if (status == ConnectionStatus.CONNECTED) {
                    setAutoConnectionStatus(WifiState.CONNECTED, "setStatus");
                } else if (status == ConnectionStatus.SCAN_FAILED) {
                    if (autoConnectStatus == WifiState.SCANNING) {
                        setAutoConnectionStatus(WifiState.SCAN_FAILED, "setStatus");
                    } else if (autoConnectStatus == WifiState.RE_SCANNING) {
                        setAutoConnectionStatus(WifiState.RE_SCAN_FAILED, "setStatus");
                    }
                } else if (status != ConnectionStatus.SCANNING && status != ConnectionStatus.SCAN_COMPLETED && autoConnectStatus != WifiState.SCANNING && autoConnectStatus != WifiState.RE_SCANNING && autoConnectStatus != WifiState.WAITING_FOR_CONNECTION) {
                    setAutoConnectionStatus(WifiState.UNKNOWN, "setStatus");
                }
            }

			// Scan updates that arrive while connecting, connected or disconnecting are posted but
			// never replace the stored status. For example, CONNECTED plus SCAN_COMPLETED posts
			// the event and returns still CONNECTED, which also skips the cleanup at the end.
			if((status==ConnectionStatus.SCANNING||status==ConnectionStatus.SCAN_COMPLETED||status==ConnectionStatus.SCAN_FAILED)
				&&(connectionStatus==ConnectionStatus.CONNECTING||connectionStatus==ConnectionStatus.CONNECTED||connectionStatus==ConnectionStatus.DISCONNECTING)) {
				EventBus.getDefault().post(new ConnectionInfo(ssid, networkClass, status, message));
				return;

			}
            connectionStatus = status;

            System.out.println("sending I2E1ConnectionStatusChangedEvent : " + connectionStatus);

            // Entering CONNECTED re-arms captive portal handling only when internet status is
            // still UNKNOWN, so a status already reported for this link isn't handled a second
            // time.
            if (connectionStatus == ConnectionStatus.CONNECTED) {
                connectedFlag = true;
                connectTime = Calendar.getInstance().getTimeInMillis();
                if (internetStatus == InternetStatus.UNKNOWN) {
                    captivePortalHandled = false;
                }
            } else {
                // A fresh DISCONNECTED lets WifiUtils.setUp run before the rest of the cleanup.
                if (status == ConnectionStatus.DISCONNECTED) {
                    WifiUtils.setUp(context);
                }
                // A configuration marked removable stays marked only while the connection is still
                // CONNECTING.
                if (connectionStatus != ConnectionStatus.CONNECTING) {
                    setConfigurationRemovable(false);
                }
                captivePortalHandled = false;
                setTryingNetworkLogin(false);
                setInternetConnectivityStatus(InternetStatus.UNKNOWN, null);
            }
            // CONNECTING restarts the 15-second connecting timer from its first message; any other
            // status stops the timer and resets the message.
            if (status == ConnectionStatus.CONNECTING) {
                connectingMessage = context.getString(R.string.message_wifi_connection_1);

                if (connectingTimer != null) {
                    connectingTimer.cancel();
                    connectingTimer.start();
                }
            } else {
                if (connectingTimer != null) {
                    connectingTimer.cancel();
                }
                connectingMessage = context.getString(R.string.message_wifi_connection_1);
            }


            // The event carries the status as requested, before it is normalised just below.
            EventBus.getDefault().post(new ConnectionInfo(ssid, networkClass, status, message));


            // SCAN_COMPLETED and AUTHENTICATION_FAILED are posted but stored as UNKNOWN and
            // DISCONNECTED. A later identical report therefore counts as a change again, and an
            // authentication failure also clears the identity below.
            if (connectionStatus == ConnectionStatus.SCAN_COMPLETED) {
                connectionStatus = ConnectionStatus.UNKNOWN;
            } else if (connectionStatus == ConnectionStatus.AUTHENTICATION_FAILED) {
                connectionStatus = ConnectionStatus.DISCONNECTED;
            }

            // Once disconnected, the identity fields are cleared so a later connection starts
            // empty; ssid is cleared without going through setSsid, so networkClass and the limits
            // keep their old values.
            if (connectionStatus == ConnectionStatus.DISCONNECTED) {
                macId = null;
                markerName = null;
                ssid = null;
                networkName = null;
                networkId = -1;
            }
            // Replays a parked request once the old link has ended. The ssid and macId checks mean
            // a request parked with a null BSSID is not replayed here.
            if ((status == ConnectionStatus.DISCONNECTED || status == ConnectionStatus.AUTHENTICATION_FAILED || status == ConnectionStatus.UNKNOWN) && pendingSsid != null && pendingMacId != null) {
                requestPendingConnection();
            }
        }
		// Runs on every call, changed or not, and on the FAILED path too: outside CONNECTED the
		// internet status and its message are dropped, and the configuration is also dropped
		// unless the connection is CONNECTING.
		if(this.connectionStatus!=ConnectionStatus.CONNECTED) {
			internetStatus = InternetStatus.UNKNOWN;
			statusMessage = null;
			if (connectionStatus != ConnectionStatus.CONNECTING) {
				wifiConfiguration = null;
			}
		}
        Logger.logInfo(oldStauts + " , " + status + " , " + connectionStatus + ",    " + message);
    }

    /**
     * Overwrites the status only: no events, timers, cleanup or pending replay happen.
     */
    public void setStatusOnly(ConnectionStatus status, String message) {
        Logger.logInfo("setStatus2 : " + status + ",   message : " + message);
        this.connectionStatus = status;
    }

    public int getScanFailedCount() {
        return scanFailedCount;
    }

    public void resetScanFailedCount() {
        scanFailedCount = 0;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setCaptivePortalHandled(boolean captivePortalHandled) {
        this.captivePortalHandled = captivePortalHandled;
    }

    public InternetStatus getInternetStatus() {
        return this.internetStatus;
    }

    /**
     * While not CONNECTED the report is ignored and only notification 121 is cancelled. When
     * connected the status is stored, and only a real change posts DevicePair(new, old) and runs
     * the per-status actions; the captive portal re-arm at the end runs on every connected call.
     */
    void setInternetConnectivityStatus(InternetStatus status, String message) {
        Logger.logTagged("TrackInternetAvailabilityThread", "setInternetConnectivityStatus : " + status);
        if (connectionStatus != ConnectionStatus.CONNECTED) {
            try {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(121);
            } catch (Exception e) {

            }
        } else {
            InternetStatus oldStatus = internetStatus;
            internetStatus = status;
            statusMessage = message;

            if (internetStatus != oldStatus) {
                Logger.logTagged("TrackInternetAvailabilityThread", "setInternetConnectivityStatus new status");
                EventBus.getDefault().post(new DevicePair(status, oldStatus));
                switch (internetStatus) {
                    case UNKNOWN:
                        // A move to UNKNOWN leaves the notification in place when the previous
                        // status was CAPTIVE_PORTAL_FOUND, so a pending sign-in prompt stays
                        // visible.
                        if (oldStatus != InternetStatus.CAPTIVE_PORTAL_FOUND) {
                            try {
                                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                manager.cancel(121);
                            } catch (Exception e) {

                            }
                        }
                        // Losing internet on a PROBABLE_I2EI network, or on a WANI network whose
                        // ssid and BSSID SsidCodec recognises, asks the service to send updated
                        // data.
                        if (oldStatus == InternetStatus.INTERNET_IS_AVAILABLE) {
                            if (networkType == NetworkProvider.PROBABLE_I2EI || (networkType == NetworkProvider.WANI && SsidCodec.isI2e1Network(ssid, macId))) {

                                WifiService.getInstance().sendUpdateDataMessage();

                            }
                        }
                        break;
                    case NO_INTERNET_REACHABILITY:
                        try {
                            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.cancel(121);
                        } catch (Exception e) {

                        }
                        break;
                    // Internet available removes any sign-in notification and, on the same network
                    // kinds as above, asks the service for a data update when it is running.
                    case INTERNET_IS_AVAILABLE:
                        try {
                            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.cancel(121);
                        } catch (Exception e) {

                        }
                        if (networkType == NetworkProvider.PROBABLE_I2EI || (networkType == NetworkProvider.WANI && SsidCodec.isI2e1Network(ssid, macId))) {
                            if (WifiService.getInstance() != null)
                                WifiService.getInstance().sendUpdateDataMessage();
                        }
                        break;
                    // Each change to CAPTIVE_PORTAL_FOUND resets login and plan figures to their
                    // -2 and false defaults, even when the portal was already handled.
                    case CAPTIVE_PORTAL_FOUND:
                        Logger.logTagged("TrackInternetAvailabilityThread", "setInternetConnectivityStatus CAPTIVE_PORTAL_FOUND : " + captivePortalHandled);

                        loginStatus = LoginStatus.PENDING;

                        timeLimitValue = -2;
                        dataLeft = -2;
                        dataStart = -2;
                        timeStart = -2;
                        haveActivePlan = false;
                        loggedIn = false;
                        // The portal is acted on only once until captivePortalHandled is cleared
                        // again.
                        if (!captivePortalHandled) {
                            captivePortalHandled = true;
                            NetworkProvider networkProvider = WifiClient.getInstance(context).getNetworkType();

                            Logger.logTagged("TrackInternetAvailabilityThread", "setInternetConnectivityStatus CAPTIVE_PORTAL_FOUND networkType : " + networkProvider);
                            // On a WANI network that an auto-connect has just connected, the auto
                            // state becomes SIGN_IN_FAILED. With autoConnectFlag set, the method
                            // returns here, before any login attempt and before the data update at
                            // the end of this case.
                            if (networkProvider == NetworkProvider.WANI) {
                                if (autoConnectStatus == WifiState.CONNECTED) {
                                    setAutoConnectionStatus(WifiState.SIGN_IN_FAILED, "CAPTIVE_PORTAL status for WANI network");
                                    if (autoConnectFlag) {
                                        return;
                                    }
                                }
                                Logger.logInfo("trying wani login");
                                // WANI login is possible only when the local database has a
                                // redirect target for this BSSID. In the foreground the service is
                                // told to log in; in the background a notification is shown
                                // instead.
                                if (LocalDatabaseUtils.getInstance(AppController.getInstance()).getRedirectTarget(macId) != null) {

                                    if (WifiServiceManager.isInForeground()) {
                                        Logger.logInfo("App is in foreground wani from service");

                                        WifiService.getInstance().sendWaniLoginMessage();
                                    } else {
                                        Logger.logInfo("App is in background wani from service");

                                        Intent captiveIntent = new Intent(context, CaptivePortalLoginActivity.class);
                                        captiveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        PendingIntent.getActivity(context, 121, captiveIntent, 0);

                                        // Notification on the "CaptivePortal" channel. Its content
                                        // intent comes from the registered provider; with no
                                        // provider the notification has none.
                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CaptivePortal")
                                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                                .setSmallIcon(R.drawable.ic_notifications_white_24dp)
                                                .setTicker("Sign in to a Wi-Fi network (WANI Compliant)")
                                                .setContentTitle("Sign in to a Wi-Fi network (WANI Compliant)")
                                                .setAutoCancel(true);
                                        if (WifiServiceManager.getPendingIntentProvider() != null) {
                                            builder.setContentIntent(WifiServiceManager.getPendingIntentProvider().getNotificationIntent());

                                        }


                                        // Uses id 121, the same id the other branches cancel, so a
                                        // later internet status removes this prompt.
                                        manager.notify(121, builder.build());
                                    }
                                } else {
                                    // Without a redirect target, recognised networks still get an
                                    // ErrorMarker and a data update, and WANI_DETAILS_NOT_FOUND is
                                    // posted for every network on this path.
                                    if (SsidCodec.isI2e1Network(ssid, macId)) {
                                        EventBus.getDefault().post(new ErrorMarker());

                                        WifiService.getInstance().sendUpdateDataMessage();
                                    }
                                    EventBus.getDefault().post(new ErrorInfo(ssid, macId, ErrorInfo.ErrorType.WANI_DETAILS_NOT_FOUND));
                                }
                            } else {
                                // For PROBABLE_I2EI the service is asked to run its pre-relogin
                                // step instead of showing a portal prompt.
                                if (networkProvider == NetworkProvider.PROBABLE_I2EI) {

                                    Logger.logTagged("TrackInternetAvailabilityThread", "isValidI2E1Network preReLoginUser");

                                    WifiService.getInstance().sendPreReloginMessage();

                                } else {
                                    Logger.logInfo("else of ifs : " + WifiClient.getInstance(context).isAutoConnecting());
                                    // Other open networks follow the same auto-connect rule as
                                    // WANI: SIGN_IN_FAILED, and a silent stop when autoConnectFlag
                                    // is set.
                                    if (autoConnectStatus == WifiState.CONNECTED) {
                                        setAutoConnectionStatus(WifiState.SIGN_IN_FAILED, "CAPTIVE_PORTAL status for other open network");
                                        if (autoConnectFlag) {
                                            return;
                                        }
                                    }

                                    Logger.logInfo("isWalledGardenConnection== true1");


                                    // In the foreground the message is posted for the UI and the
                                    // service is asked to redirect; in the background a
                                    // notification opens CaptivePortalLoginActivity through a
                                    // PendingIntent with request code 121.
                                    if (WifiServiceManager.isInForeground()) {
                                        Logger.logInfo("App is in foreground");
                                        EventBus.getDefault().post(new MessageInfo(message, ssid));
                                        WifiService.getInstance().sendCaptiveRedirectMessage();
                                    } else {
                                        Logger.logInfo("App is in background");

                                        Intent captiveIntent = new Intent(context, CaptivePortalLoginActivity.class);
                                        captiveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        PendingIntent contentIntent = PendingIntent.getActivity(context, 121, captiveIntent, 0);

                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CaptivePortal")
                                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                                .setSmallIcon(R.drawable.ic_notifications_white_24dp)
                                                .setTicker("Sign in to a Wi-Fi network")
                                                .setContentTitle("Sign in to a Wi-Fi network").setAutoCancel(true);
                                        builder.setContentIntent(contentIntent);


                                        manager.notify(121, builder.build());
                                    }
                                    Logger.logInfo("after starting activity");
                                }
                            }
                        }
                        // Runs on every change to CAPTIVE_PORTAL_FOUND, handled before or not, so
                        // recognised networks refresh their plan data.
                        if (networkType == NetworkProvider.PROBABLE_I2EI || (networkType == NetworkProvider.WANI && SsidCodec.isI2e1Network(ssid, macId))) {

                            EventBus.getDefault().post(new ErrorMarker());

                            WifiService.getInstance().sendUpdateDataMessage();
                        }

                        break;
                }
            }
            // INTERNET_IS_AVAILABLE falls through to NO_INTERNET_REACHABILITY, so either result
            // re-arms portal handling for the next time a portal appears.
            switch (internetStatus) {
                case INTERNET_IS_AVAILABLE:

                case NO_INTERNET_REACHABILITY:
                    captivePortalHandled = false;
                    break;
            }


        }
    }

    public boolean isTryingNetworkLogin() {
        return tryingNetworkLogin;
    }

    /**
     * Interrupts the ConnectionMonitor thread first, if one exists. Setting false turns a
     * CONNECTED or SIGNING_IN auto state into SIGN_IN_FAILED, and every call posts FlagHolder with
     * the new value.
     */
    void setTryingNetworkLogin(boolean tryingNetworkLogin) {

		if(ConnectionMonitor.getInstance()!=null) {
			ConnectionMonitor.getInstance().interrupt();
		}
        this.tryingNetworkLogin = tryingNetworkLogin;
        if (!this.tryingNetworkLogin) {
            if (autoConnectStatus == WifiState.CONNECTED || autoConnectStatus == WifiState.SIGNING_IN) {
                setAutoConnectionStatus(WifiState.SIGN_IN_FAILED, "setTryingNetworkLogin status false");
            }
        }
        EventBus.getDefault().post(new FlagHolder(tryingNetworkLogin));
    }

	/**
	 * True only when CONNECTED, the provider is WANI and the service instance exists.
	 */
	public boolean isConnectedToWani() {
		if(connectionStatus==ConnectionStatus.CONNECTED) {


			if (getNetworkType() == NetworkProvider.WANI) {
				if (WifiService.getInstance() != null) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Same checks as isConnectedToWani, plus a captive portal must currently be reported.
     */
    public boolean isCaptivePortalWani() {
        if(connectionStatus!=ConnectionStatus.CONNECTED) {
            return false;
        }
        if(getNetworkType()!=NetworkProvider.WANI) {
            return false;
        }
        if (WifiService.getInstance() == null) {
            return false;
        }
        if (internetStatus != InternetStatus.CAPTIVE_PORTAL_FOUND) {
            return false;
        }
        return true;
    }

    /**
     * Asks the running service for a data update, but only on the two network kinds whose plans
     * this class tracks.
     */
    public void retryAutoLogin() {
        if (networkType == NetworkProvider.PROBABLE_I2EI || (networkType == NetworkProvider.WANI && SsidCodec.isI2e1Network(ssid, macId))) {
            if (WifiService.getInstance() != null)
                WifiService.getInstance().sendUpdateDataMessage();
        }
    }

    /**
     * Manual sign-in, which does nothing when not connected or when the service isn't running.
     * WANI uses the WANI login, PROBABLE_I2EI and I2E1 use pre-relogin (marking SIGNING_IN during
     * an auto-connect), and any other network is redirected only when a captive portal was found.
     */
    public void handleSignIn() {
        if (connectionStatus != ConnectionStatus.CONNECTED) {
            return;
        }
        if (WifiService.getInstance() == null) {
            return;
        }
        if (getNetworkType() == NetworkProvider.WANI) {
            WifiService.getInstance().sendWaniLoginMessage();
        } else if (getNetworkType() == NetworkProvider.PROBABLE_I2EI || getNetworkType() == NetworkProvider.I2E1) {
            if (autoConnectStatus != WifiState.UNKNOWN) {
                setAutoConnectionStatus(WifiState.SIGNING_IN, "CAPTIVE_PORTAL status for other open network");
            }
            WifiService.getInstance().sendPreReloginMessage();
        } else if (internetStatus == InternetStatus.CAPTIVE_PORTAL_FOUND) {
            WifiService.getInstance().sendCaptiveRedirectMessage();
        }
    }

    public long getConnectTime() {
        return connectTime;
    }

    public String getSsid() {
        return this.ssid;
    }

    /**
     * Derives per-network values from the ssid and resets login and plan state. The trailing
     * number counts as mebibytes: a parsed 100 gives 100*1024*1024 = 104857600 bytes, while -1
     * stays -1. The arithmetic is done in long.
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;

        String networkClass = SsidCodec.decodeSsid(this.ssid);
        this.networkClass = networkClass == null ? "UNKNOWN" : networkClass;

        long dataLimit = SsidCodec.parseTrailingNumber(this.ssid);

        this.dataLimit = dataLimit == -1 ? dataLimit : dataLimit * 1024 * 1024;
        this.timeLimit = -1;
        this.timeLimitValue = -2;
        this.dataLeft = -2;
        this.dataStart = -2;
        this.timeStart = -2;

        loginStatus = LoginStatus.PENDING;
        haveActivePlan = false;
        loggedIn = false;
    }

    public NetworkProvider getNetworkType() {
        return networkType;
    }

    /**
     * Each change posts a StateMarker so listeners can re-read the type.
     */
    void setNetworkType(NetworkProvider networkType) {
        this.networkType = networkType;
        EventBus.getDefault().post(new StateMarker());
    }

    /**
     * Looks for the network id of a configured network with the current ssid
     * and stores it in the current object when found.
     */
    void loadNetworkId() {
        if (this.ssid == null) {
            return;
        }
        WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            return;
        }
        try {
            // Configured SSIDs come back in double quotes, so the comparison wraps the ssid in
            // quotes; the first match wins. When nothing matches or the call throws, networkId
            // keeps its previous value.
            List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();
            if (wifiConfigs != null) {
                for (WifiConfiguration wifiConfig : wifiConfigs) {
                    if (wifiConfig.SSID != null && wifiConfig.SSID.equals("\"" + this.ssid + "\"")) {
                        this.networkId = wifiConfig.networkId;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Returns the stored network id of the current wifi hotspot.
     *
     * @return network id associated with the current wifi hotspot, or -1
     */
    int getNetworkId() {
        return this.networkId;
    }

    void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public String getMacId() {
        return this.macId;
    }

    /**
     * Upper-cases the BSSID so it matches other stored values, and looks up the marker name each
     * time, including for null.
     */
    public void setMacId(String macId) {
        this.macId = macId == null ? null : macId.toUpperCase();
        this.markerName = LocalDatabaseUtils.getInstance(AppController.getInstance()).getMarkerName(this.macId);
    }

    public String getMarkerName() {
        return this.markerName;
    }

    /**
     * Tells whether a request is parked; only the ssid is checked.
     */
    public boolean hasPendingConnection() {
        return this.pendingSsid != null;
    }

    /**
     * Replays the parked request as a manual request (auto false). The pending fields are cleared
     * after the call returns, whether or not it threw.
     */
    void requestPendingConnection() {
        Logger.logInfo("requestPendingConnection : " + connectionStatus);
        try {
            requestConnection(pendingSsid, pendingMacId, pendingCapabilities, pendingPassword, pendingNetworkType, false);
        } catch (I2E1SdkNotInitializedException e) {
            e.printStackTrace();
        }

        pendingSsid = null;
        pendingMacId = null;
        pendingCapabilities = null;
        pendingPassword = null;
        pendingNetworkType = null;
    }

    void setPendingMessage(String pendingMessage) {
        this.pendingMessage = pendingMessage;
    }

    public String getNetworkClass() {
        return this.networkClass;
    }

	public long getDataLimit() {
		return dataLimit;
	}

	public long getTimeLimit() {
		return timeLimit;
	}

	/**
	 * Stores a snapshot so the remaining amounts can be worked out later as differences. Time
	 * starts now and data starts at the bytes used so far; an ErrorMarker tells listeners to
	 * refresh.
	 */
	void updateLimits(long dataLeft, long timeLimit) {
		Logger.logInfo("updateI2E1Limits -----  dataLeft : " + dataLeft + ",  timeLimit : " + timeLimit);
		this.dataLeft = dataLeft;
		this.timeLimitValue = timeLimit;
		this.timeStart = Calendar.getInstance().getTimeInMillis();
		this.dataStart = getDataUsed();
		EventBus.getDefault().post(new ErrorMarker());

	}

	/**
	 * Sentinels -2 and -1 pass through unchanged; otherwise the result is dataLeft minus bytes
	 * used since the snapshot. For example, dataLeft 50000000, dataStart 10000000 and 12000000
	 * bytes used now give 48000000.
	 */
	public long getDataRemaining() {
		if (dataLeft == -2) {
			return -2;
		} else if (dataLeft == -1) {
			return -1;
		} else {
			return dataLeft - (getDataUsed() - dataStart);
		}
	}

	public long getDataLeft() {
		return this.dataLeft;
	}

	/**
	 * Subtracts the time since the snapshot: a 3600000 ms limit taken 60000 ms ago gives 3540000.
	 * With the -2 sentinel, -2 is returned.
	 */
	public long getTimeRemaining() {
		return timeLimitValue != -2 ? timeLimitValue - (Calendar.getInstance().getTimeInMillis() - timeStart) : -2;
	}

	public boolean hasActivePlan() {
		return haveActivePlan;
	}

	void setHaveActivePlan(boolean haveActivePlan) {
		Logger.logInfo("setHaveActiveI2E1Plan : " + haveActivePlan);
		this.haveActivePlan = haveActivePlan;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public LoginStatus getLoginStatus() {
		return loginStatus;
	}

	/**
	 * Any status other than PLAN_ACTIVE sets dataLeft and timeLimitValue to -3; a CallbackMarker
	 * is posted on every call.
	 */
	void setLoginStatus(LoginStatus status) {
		Logger.logInfo("loginStatus : " + status);
		loginStatus = status;

		if (this.loginStatus != LoginStatus.PLAN_ACTIVE) {
			dataLeft = -3;
			timeLimitValue = -3;
		}
		EventBus.getDefault().post(new CallbackMarker());
	}

	/**
	 * Bytes downloaded plus uploaded in the service's current hotspot session, or 0 when there is
	 * no service or connection.
	 */
	public long getDataUsed() {
		if (WifiService.getInstance() != null && WifiService.getInstance().hotspotConnection != null) {
			return WifiService.getInstance().hotspotConnection.getSession().bytesDownloaded + WifiService.getInstance().hotspotConnection.getSession().bytesUploaded;
		}
		return 0;
	}

	public WifiState getAutoConnectStatus() {
		return autoConnectStatus;
	}

	public boolean isAutoConnectFlag() {
		return autoConnectFlag;
	}

	public void setAutoConnectFlag(boolean autoConnectFlag) {
		this.autoConnectFlag = autoConnectFlag;
	}

	/**
	 * Starts the connection that an auto-connect is waiting for. It acts only in
	 * WAITING_FOR_CONNECTION with a candidate, taking scanRecord before wifiNetworkInfo.
	 * CONNECTING is set before the request so the candidate fields survive, and true is returned
	 * when the request was issued.
	 */
	public boolean tryAutoConnect() {
		boolean status = false;

		if (getInstance(AppController.getInstance()).getAutoConnectStatus() == WifiClient.WifiState.WAITING_FOR_CONNECTION) {
			if (getInstance(AppController.getInstance()).scanRecord != null || getInstance(AppController.getInstance()).wifiNetworkInfo != null) {
				ScanResult scanResult = null;
				if (getInstance(AppController.getInstance()).scanRecord != null) {
					scanResult = getInstance(AppController.getInstance()).scanRecord.getScanResult();
				} else if (getInstance(AppController.getInstance()).wifiNetworkInfo != null) {
					scanResult = getInstance(AppController.getInstance()).wifiNetworkInfo.getScanResult();
				}
				if (scanResult == null) {
					return false;
				}
				getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiClient.WifiState.CONNECTING, "tryAutoConnect");
				status = true;

				try {
					// Calls the overload without a password, passing a null provider and auto
					// true, so a current connection is never pre-empted. If it throws, false is
					// returned while the auto state stays CONNECTING.
					getInstance(AppController.getInstance()).requestConnection(scanResult.SSID, scanResult.BSSID, scanResult.capabilities, null, true);
				} catch (I2E1SdkNotInitializedException e) {
					e.printStackTrace();
					status = false;
				}
			}
		}
		return status;
	}

	/**
	 * Login or plan state of the current network, reset to PENDING by setSsid and by captive
	 * portal detection.
	 */
	public enum LoginStatus {
		PENDING,
		NOT_A_I2E1_NETWORK,
		PLAN_ACTIVE,
		TIME_LIMIT_EXHAUSTED,
		DATA_LIMIT_EXHAUSTED,
		BLOCKED,
		DEVICE_OFF,
		NOT_LOGGED_IN
	}

	/**
	 * Internet state of the connected link; outside CONNECTED it is always UNKNOWN.
	 */
	public enum InternetStatus {
		INTERNET_IS_AVAILABLE,
		NO_INTERNET_REACHABILITY,
		CAPTIVE_PORTAL_FOUND,
		UNKNOWN
	}

	/**
	 * SCAN_COMPLETED and AUTHENTICATION_FAILED are only posted and never stay stored, and FAILED
	 * is stored as UNKNOWN.
	 */
	public enum ConnectionStatus {
		SCANNING,
		SCAN_COMPLETED,
		SCAN_FAILED,
		CONNECTING,
		CONNECTED,
		DISCONNECTING,
		DISCONNECTED,
		AUTHENTICATION_FAILED,
		FAILED,
		UNKNOWN
	}

	/**
	 * Result of a scan request; NONE means a scan was started or a background scan was already
	 * running.
	 */
	public enum ScanStatus {
		NONE,
		WIFI_SCAN_FAILED,
		CONNECT_FAILED,
		NO_WIFI,
		SESSION_IS_ALREADY_ACTIVE,
		GPS_NOT_ENABLED,
		REQUESTED_FOR_SYSTEM_SETTINGS_PERMISSION,
		REQUESTED_FOR_LOCATION_PERMISSION,
		PERMISSION_NOT_GRANTED
	}

	/**
	 * States of the auto-connect flow, changed through setAutoConnectionStatus; UNKNOWN means no
	 * auto-connect is running.
	 */
	public enum WifiState {
		SCANNING,
		SCAN_FAILED,
		RE_SCANNING,
		RE_SCAN_FAILED,
		LOCATION_PERMISSION_REQUIRED,
		LOCATION_NOT_ENABLED,
		NO_NEAR_BY_NETWORK,
		NO_CONNECTABLE_NETWORK,
		LOW_STRENGTH_NETWORK,
		CONNECTING,
		CONNECTED,
		WAITING_FOR_CONNECTION,
		CONNECTION_FAILED,
		CHECKING_INTERNET_CONNECTIVITY,
		SIGNING_IN,
		SIGN_IN_FAILED,
		UNKNOWN
	}

    /**
     * Ticks every second for 15 s while CONNECTING and stops itself once the status changes. The
     * local named seconds actually holds elapsed milliseconds (15000 minus millis left): 9000 left
     * gives 6000 elapsed, which selects the second message. A new message posts a RetryMarker and
     * refreshes the service's connecting notification.
     */
    private CountDownTimer connectingTimer = new CountDownTimer(15000, 1000) {
        @Override
        public void onTick(long l) {
            if (connectionStatus != ConnectionStatus.CONNECTING) {
                cancel();
                return;
            }
            long seconds = 15000 - l;
            String message;
            if (seconds < 3000)
                message = context.getString(R.string.message_wifi_connection_1);
            else if (seconds < 7000)
                message = context.getString(R.string.message_wifi_connection_2);
            else if (seconds < 10000)
                message = context.getString(R.string.message_wifi_connection_3);
            else
                message = context.getString(R.string.message_wifi_connection_4);

			if(!message.equalsIgnoreCase(connectingMessage)) {
				connectingMessage = message;
				EventBus.getDefault().post(new RetryMarker());
				if(WifiService.getInstance()!=null) {
					WifiService.getInstance().updateConnectingNotification();
				}
			}
        }

        @Override
        public void onFinish() {

        }
    };

    /**
     * Ticks every second for up to 16 s while the auto flow is scanning, re-scanning, connecting
     * or connected, and stops once connected with a known internet status. Elapsed time is
     * measured from 15000, so the first tick at about 16000 left gives about -1000 and keeps the
     * first message. Later steps come at 4000, 9000 and 14000, and each new text posts a
     * ProfileMarker.
     */
    private CountDownTimer autoConnectTimer = new CountDownTimer(16000, 1000) {
        @Override
        public void onTick(long l) {
            if (autoConnectStatus != WifiState.SCANNING && autoConnectStatus != WifiState.RE_SCANNING && autoConnectStatus != WifiState.CONNECTING && autoConnectStatus != WifiState.CONNECTED) {
                cancel();
                return;
            }
            if (autoConnectStatus == WifiState.CONNECTED && internetStatus != InternetStatus.UNKNOWN) {
                cancel();
                return;
            }
            long seconds = 15000 - l;
            String message;
            if (seconds < 4000)
                message = context.getString(R.string.message_auto_connect_1);
            else if (seconds < 9000)
                message = context.getString(R.string.message_auto_connect_2);
            else if (seconds < 14000)
                message = context.getString(R.string.message_auto_connect_3);
            else
                message = context.getString(R.string.message_auto_connect_4);

			if(!message.equalsIgnoreCase(autoConnectMessage)) {
				autoConnectMessage = message;
				EventBus.getDefault().post(new ProfileMarker());
			}
        }

        @Override
        public void onFinish() {

        }
    };

	/**
	 * Single entry point for auto-connect state changes. Scan states restart the timer from the
	 * first message. CONNECTING and CONNECTED leave the timer, message and flag untouched. Every
	 * other state stops the timer, resets the message and clears autoConnectFlag. The previous
	 * state is kept and NetworkPair(previous, new) is posted.
	 */
	public void setAutoConnectionStatus(WifiState state, String message) {
		Logger.logTagged("MainActivityWithTabsStatus", "setAutoConnectionStatus : " + state + ",  from : " + message);

		if (state != WifiState.WAITING_FOR_CONNECTION && state != WifiState.CONNECTING && state != WifiState.CONNECTION_FAILED) {
			scanRecord = null;
			wifiNetworkInfo = null;
		}
		if (state == WifiState.SCANNING || state == WifiState.RE_SCANNING) {
			autoConnectMessage = context.getString(R.string.message_auto_connect_1);

			if (autoConnectTimer != null) {
				autoConnectTimer.cancel();
				autoConnectTimer.start();
			}
		} else if (state == WifiState.CONNECTING || state == WifiState.CONNECTED) {

		} else {
			autoConnectMessage = context.getString(R.string.message_auto_connect_1);
			if (autoConnectTimer != null) {
				autoConnectTimer.cancel();
			}
			autoConnectFlag = false;
		}

		previousAutoStatus = autoConnectStatus;
		autoConnectStatus = state;
		EventBus.getDefault().post(new NetworkPair(previousAutoStatus, autoConnectStatus));
	}

	/**
	 * Starts an auto-connect, or gives up with UNKNOWN when the hotspot is on, an SSID is already
	 * connected, or the active network is Wi-Fi that is connected or connecting. If a scan is
	 * already running, the current state is posted again as NetworkPair(same, same) so listeners
	 * refresh without a second scan.
	 */
	public void autoConnectI2E1Network(boolean isBackground, boolean autoConnectFlag) {
		Logger.logTagged("MainActivityWithTabsStatus", "autoConnectI2E1Network : " + isBackground);
		ScanStatus scanStatus;

		if (HotspotUtils.isHotspotEnabled(AppController.getInstance())) {
			WifiClient.getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiClient.WifiState.UNKNOWN, "autoConnectI2E1Network");
			return;
		}
		if (WifiUtils.getConnectedSsid(AppController.getInstance()) != null) {
			WifiClient.getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiClient.WifiState.UNKNOWN, "autoConnectI2E1Network");
			return;
		}

		ConnectivityManager conMan = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		if (netInfo != null) {
			int netType = netInfo.getType();

			if (netType == ConnectivityManager.TYPE_WIFI) {
				if (netInfo.getState() == NetworkInfo.State.CONNECTED || netInfo.getState() == NetworkInfo.State.CONNECTING) {

					WifiClient.getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiClient.WifiState.UNKNOWN, "autoConnectI2E1Network");

					return;
				}
			}
		}

		if (WifiClient.getInstance(AppController.getInstance()).autoConnectStatus == WifiClient.WifiState.SCANNING || WifiClient.getInstance(AppController.getInstance()).autoConnectStatus == WifiClient.WifiState.RE_SCANNING) {
			EventBus.getDefault().post(new NetworkPair(WifiClient.getInstance(AppController.getInstance()).autoConnectStatus, WifiClient.getInstance(AppController.getInstance()).autoConnectStatus));
		} else {
			// While an auto-connect is CONNECTING, a new scan is requested without changing state,
			// and its result isn't checked.
			if (WifiClient.getInstance(AppController.getInstance()).autoConnectStatus == WifiClient.WifiState.CONNECTING) {
				try {
					scanStatus = scanNetworks(isBackground);
				} catch (I2E1SdkNotInitializedException e) {
					e.printStackTrace();
				}
			} else {
				this.autoConnectFlag = autoConnectFlag;
				scanRecord = null;
				wifiNetworkInfo = null;
                // After a failed first scan the retry is marked RE_SCANNING, which later maps
                // failures to RE_SCAN_FAILED.
                if (autoConnectStatus == WifiState.SCAN_FAILED) {
                    WifiClient.getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiState.RE_SCANNING, "autoConnectI2E1Network");
                } else {
                    WifiClient.getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiState.SCANNING, "autoConnectI2E1Network");
                }

				try {
					scanStatus = scanNetworks(isBackground);
					if (scanStatus != ScanStatus.NONE) {
						EventBus.getDefault().post(new ConnectionResult("wifi scan failed", scanStatus, isBackground));
					}
				} catch (I2E1SdkNotInitializedException e) {
					e.printStackTrace();

					EventBus.getDefault().post(new ConnectionResult("sdk not initialized", ScanStatus.WIFI_SCAN_FAILED, isBackground));
					scanStatus = ScanStatus.WIFI_SCAN_FAILED;
				}

				if (scanStatus != null && scanStatus != ScanStatus.NONE) {
					EventBus.getDefault().post(new ConnectionResult("Scan failed while Auto connect", scanStatus, isBackground));
                    // Failures map in this order: GPS off becomes LOCATION_NOT_ENABLED; any
                    // failure during a re-scan becomes RE_SCAN_FAILED; missing permission becomes
                    // LOCATION_PERMISSION_REQUIRED; other failures become SCAN_FAILED.
                    // SESSION_IS_ALREADY_ACTIVE leaves the state unchanged. For example,
                    // RE_SCANNING with PERMISSION_NOT_GRANTED ends as RE_SCAN_FAILED.
                    if (scanStatus == ScanStatus.GPS_NOT_ENABLED) {
                        WifiClient.getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiState.LOCATION_NOT_ENABLED, "autoConnectI2E1Network");
                    } else if (autoConnectStatus == WifiState.RE_SCANNING) {
                        WifiClient.getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiState.RE_SCAN_FAILED, "autoConnectI2E1Network");
                    } else if (scanStatus == ScanStatus.PERMISSION_NOT_GRANTED) {
                        WifiClient.getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiState.LOCATION_PERMISSION_REQUIRED, "autoConnectI2E1Network");
                    } else if (scanStatus != ScanStatus.SESSION_IS_ALREADY_ACTIVE) {
                        WifiClient.getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiClient.WifiState.SCAN_FAILED, "autoConnectI2E1Network");
                    }
				}
			}
		}
	}

	/**
	 * Throws when the SDK isn't initialised and the MAC address can't be resolved. Foreground
	 * scans are delegated to checkScanPrerequisites. Background scans check GPS (API 23 and up)
	 * before permission, then request a scan directly unless one is already running.
	 */
	public ScanStatus scanNetworks(boolean isBackground) throws I2E1SdkNotInitializedException {
		if (!WifiServiceManager.isInitialized(context)) {
			if (!WifiServiceManager.resolveMacAddress(context, true)) {
				throw new I2E1SdkNotInitializedException();
			}
		}
		scanRequested = false;
		if (!isBackground) {
			return checkScanPrerequisites();
		} else {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if ((Build.VERSION.SDK_INT >= 23) && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				return ScanStatus.GPS_NOT_ENABLED;
			} else if (!PermissionUtils.hasPermissions(context, ErrorMessages.LOCATION_PERMISSIONS)) {
				return ScanStatus.PERMISSION_NOT_GRANTED;
			} else {
				// A background scan while the status is SCANNING returns NONE without requesting
				// another scan.
				if (connectionStatus == ConnectionStatus.SCANNING) {

				} else {

					WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					if (wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
						if (!wm.setWifiEnabled(true)) {
							// The last argument is true here, since the status was already checked
							// not to be SCANNING.
							EventBus.getDefault().post(new ConnectionResult(ErrorMessages.getErrorMessage(context, "com.i2e1.iconnect.ERROR_ENABLING_WIFI"), ScanStatus.WIFI_SCAN_FAILED, getInstance(context).getConnectionStatus() != ConnectionStatus.SCANNING));
							return ScanStatus.WIFI_SCAN_FAILED;
						}
					}

					EventBus.getDefault().post(new ScanMarker());

					Logger.logInfo("scanFailedCount : " + scanFailedCount + ",  Build.MODEL : " + Build.MODEL + ",  background isBackground : " + isBackground);

					// toggle Wi-Fi on this model after repeated scan failures
					if (isBackground && scanFailedCount > 1 && Build.MODEL != null && Build.MODEL.toUpperCase().contains("SM-G935")) {
						wm.setWifiEnabled(false);
						wm.setWifiEnabled(true);
					}

					// Only requests the scan; results arrive later through the platform's scan
					// broadcast, so NONE means requested, not finished.
					wm.startScan();
				}
				return ScanStatus.NONE;
			}
		}
	}

    /**
     * Applies the same initialisation rule as scanNetworks, so it can throw even though it only
     * reads the status.
     */
    public boolean isScanning() throws I2E1SdkNotInitializedException {
        if (!WifiServiceManager.isInitialized(context)) {
            if (!WifiServiceManager.resolveMacAddress(context, true)) {
                throw new I2E1SdkNotInitializedException();
            }
        }
        if (connectionStatus == ConnectionStatus.SCANNING) {
            return true;
        }

        return false;
    }

    /**
     * Foreground checks, in this order: scan already running, then location permission, then GPS
     * on API 23 and up. Wi-Fi is switched on only during an auto-connect, and the scan goes
     * through WifiScanTask. connectedFlag is cleared as soon as the running-scan check passes.
     */
    private ScanStatus checkScanPrerequisites() {

        if (connectionStatus == ConnectionStatus.SCANNING) {
            return ScanStatus.SESSION_IS_ALREADY_ACTIVE;
        } else {
            connectedFlag = false;
            if (PermissionUtils.hasPermissions(context, ErrorMessages.LOCATION_PERMISSIONS)) {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if ((Build.VERSION.SDK_INT >= 23) && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    return ScanStatus.GPS_NOT_ENABLED;
                } else {
                    if (autoConnectStatus != WifiState.UNKNOWN) {
                        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        if (wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                            if (!wm.setWifiEnabled(true)) {
                                EventBus.getDefault().post(new ConnectionResult(ErrorMessages.getErrorMessage(context, "com.i2e1.iconnect.ERROR_ENABLING_WIFI"), ScanStatus.WIFI_SCAN_FAILED, getInstance(context).getConnectionStatus() != ConnectionStatus.SCANNING));
                                return ScanStatus.WIFI_SCAN_FAILED;
                            }
                        }
                    }

                    this.wifiScanner.startScan();
                    return ScanStatus.NONE;
                }
            } else {
                return ScanStatus.PERMISSION_NOT_GRANTED;
            }
        }
    }

    /**
     * Overload for open networks; the password is null.
     */
    public void requestConnection(String ssid, String macId, String capabilities, NetworkProvider networkProvider, boolean auto) throws I2E1SdkNotInitializedException {
        requestConnection(ssid, macId, capabilities, null, networkProvider, auto);
    }

    /**
     * With no connection and none in progress, the service is restarted with the target network in
     * its extras, provided a phone number is stored; otherwise the status becomes FAILED and a
     * toast is shown. While busy, a repeat of the current target or any auto request is ignored;
     * any other target disconnects and is parked for replay.
     */
    public void requestConnection(String ssid, String macId, String capabilities, String password, NetworkProvider networkProvider, boolean auto) throws I2E1SdkNotInitializedException {
        if (!WifiServiceManager.isInitialized(context)) {
            if (!WifiServiceManager.resolveMacAddress(context, true)) {
                throw new I2E1SdkNotInitializedException();
            }
        }
        Logger.logInfo("requestConnection : " + ssid);
        pendingMessage = null;

        if (macId != null) {
            macId = macId.toUpperCase();
        }

        if (connectionStatus != ConnectionStatus.CONNECTED && connectionStatus != ConnectionStatus.CONNECTING) {

            PreferenceStore.getInstance(context).setAppToken("YOUR_APP_TOKEN");

            // A stored phone number is required before the service may start.
            if (!PreferenceStore.getInstance(context).getUserPhoneNumber().isEmpty()) {
                // The service is stopped first so the new start delivers the new target's extras
                // to a fresh instance.
                context.stopService(new Intent(context, WifiService.class));
                Logger.logInfo("requestConnection stoping and starting WifiService");

                final Intent intent = new Intent(context, WifiService.class);
                intent.putExtra("extra_ssid", ssid);
                intent.putExtra("extra_capabilities", capabilities);

                intent.putExtra("extra_mac_id", macId);
                if (password != null) {
                    intent.putExtra("extra_password", password);
                }
                if (networkProvider != null) {
                    intent.putExtra("extra_network_type", networkProvider);
                }
                Logger.logInfo("Starting WifiService from WifiClient.RequestConnection");

                // On API 26 and up the service is started in the foreground; if that throws, a
                // plain start is tried and its own failure is swallowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
						context.startForegroundService(intent);
					} catch (Exception e) {
						Logger.logTagged("TrackInternetAvailabilityThread", "oreo exception while starting service(WifiService) from requestConnection");

						try {
							context.startService(intent);
						} catch (Exception exp) {
						}
					}
                } else {
                    context.startService(intent);
                }
            } else {
                setStatus(ConnectionStatus.FAILED, "Phone number or apptoken is invalid");
                try {
                    Toast.makeText(context, "Invalid phone number/apptoken", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {

                }
            }
        } else {
            // Auto requests never pre-empt a connection that is connected or connecting.
            if ((this.ssid != null && this.ssid.equals(ssid) && this.macId.equals(macId)) || auto) {
            } else {
                // disconnect moves the status to DISCONNECTING first; the parked request is
                // replayed when a later setStatus reports the link ended.
                disconnect();
                pendingSsid = ssid;
                pendingMacId = macId;
                pendingCapabilities = capabilities;
                pendingPassword = password;
                pendingNetworkType = networkProvider;
            }
        }
    }

    /**
     * Convenience overload taking SSID, BSSID and capabilities from a scan result, with no
     * provider type.
     */
    public void requestConnection(ScanResult scanResult, String password, boolean auto) throws I2E1SdkNotInitializedException {
        requestConnection(scanResult.SSID, scanResult.BSSID, scanResult.capabilities, password, null, auto);
    }

    /**
     * With no running service, or one already stopping, the network is forgotten here directly;
     * otherwise the service is asked to stop and handles the teardown.
     */
    public void disconnect() {
        Logger.logInfo("WifiClient.disconnect");
        setStatus(ConnectionStatus.DISCONNECTING, "Disconnecting from wifi");
        if (WifiService.getInstance() == null || WifiService.getInstance().stopRequested) {
            System.out.println("WifiClient disconnect else");
            WifiUtils.disconnectAndForgetAsync(context, this.ssid, this.macId,
                "WifiClient.disonnect");
        } else {
            System.out.println("WifiClient disconnect");
            WifiService.getInstance().stopActiveService("WifiClient.disconnect");
        }

    }

	/**
	 * Sets UNKNOWN, which keeps ssid (only DISCONNECTED clears it) so the check below can still
	 * use it. Without a live service only coded ssids or LINQ networks are forgotten; a live
	 * service is told to stop tracking rather than stop.
	 */
	public void stopWifiService() {
	    Logger.logInfo("WifiClient.stopWifiService");
		setStatus(ConnectionStatus.UNKNOWN, "stopWifiService from wifi");

		if (WifiService.getInstance() == null || WifiService.getInstance().stopRequested) {
			System.out.println("WifiClient stopWifiService else");
			if (ssid != null) {

				if (SsidCodec.isSsidCoded(ssid) || getNetworkType() == NetworkProvider.LINQ) {
					WifiUtils.disconnectAndForgetAsync(context, this.ssid, this.macId,
						"WifiClient.stopWifiService");
				}
			}
		} else {
			WifiService.getInstance().stopTracking();
		}


	}

    /**
     * Sets the data and time limits of the current connection, also on the
     * running service's session.
     *
     * @param dataLimit to set in bytes
     * @param timeLimit to set in millis
     */
    public void setLimits(long dataLimit, long timeLimit) {
        this.dataLimit = dataLimit;
        this.timeLimit = timeLimit;
        if (WifiService.getInstance() != null && !WifiService.getInstance().stopRequested && WifiService.getInstance().hotspotConnection != null) {
            WifiService.getInstance().hotspotConnection.getSession().dataLimit = dataLimit;
            WifiService.getInstance().hotspotConnection.getSession().timeLimit = timeLimit;
        }
    }

    /**
     * Takes over a Wi-Fi connection made outside the app. It needs a connected BSSID and SSID, a
     * stored phone number and Wi-Fi not disabled, and does nothing when this network is already
     * tracked as CONNECTED. Synchronized on the class so two callers can't restart the service
     * together.
     */
    public static synchronized void startTrackingOutsideConnection(final Context context) {
        if (WifiUtils.getConnectedBssid(context) == null || WifiUtils.getConnectedSsid(context) == null) {

        } else if (PreferenceStore.getInstance(context).getUserPhoneNumber() == null || PreferenceStore.getInstance(context).getUserPhoneNumber().isEmpty()) {

        } else if (((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getWifiState() == WifiManager.WIFI_STATE_DISABLED) {

        } else {
            String ssid = WifiUtils.getConnectedSsid(context);

            // Removes the surrounding quotes the platform adds: "\"Cafe\"" becomes "Cafe". A
            // missing closing quote is left alone.
            if (ssid != null && !ssid.isEmpty() && ssid.charAt(0) == '"') {
                ssid = ssid.replaceFirst("\"", "");
                if (ssid.charAt(ssid.length() - 1) == '"') {
                    ssid = ssid.substring(0, ssid.length() - 1);
                }
            }

            Logger.logTagged("TrackInternetAvailabilityThread", "startTrackingOutsideConnection ssid : " + ssid);

            WifiClient wifiClient = getInstance(context);

            Logger.logTagged("TrackInternetAvailabilityThread", "startTrackingOutsideConnection WifiClient status : " + wifiClient.getConnectionStatus());
            if (ssid != null && (wifiClient.getConnectionStatus() != ConnectionStatus.CONNECTED || !ssid.equals(wifiClient.getSsid()))) {

                Logger.logTagged("TrackInternetAvailabilityThread", "startTrackingOutsideConnection inside inner if");

                // Order matters: macId and ssid are set before CONNECTED so the posted
                // ConnectionInfo carries the new network and its class.
                wifiClient.setMacId(WifiUtils.getConnectedBssid(context));
                wifiClient.setSsid(ssid);
                wifiClient.setStatus(WifiClient.ConnectionStatus.CONNECTED, "Connection from outside");

                Logger.logTagged("TrackInternetAvailabilityThread", "startTrackingOutsideConnection inside inner if before stopping service");


                context.stopService(new Intent(context, WifiService.class));
                Logger.logTagged("TrackInternetAvailabilityThread", "startTrackingOutsideConnection inside inner if after stopping service");


                final Intent intent = new Intent(context, WifiService.class);

                intent.putExtra("extra_ssid", ssid);
                intent.putExtra("extra_mac_id", wifiClient.getMacId());

                // The provider extra is WANI when the local database marks the BSSID,
                // PROBABLE_I2EI when SsidCodec recognises the network and it is open, and left out
                // otherwise.
                if (LocalDatabaseUtils.getInstance(AppController.getInstance()).isWaniMarker(wifiClient.getMacId())) {
                    Logger.logInfo("Its WANI complaint");
                    intent.putExtra("extra_network_type", NetworkProvider.WANI);
                } else if (SsidCodec.isI2e1Network(ssid, wifiClient.getMacId()) && WifiUtils.isConnectedToOpenNetwork(context, ssid)) {
                    Logger.logInfo("its a probable i2e1 network");
                    intent.putExtra("extra_network_type", NetworkProvider.PROBABLE_I2EI);
                } else {
                    Logger.logInfo("not Its WANI complaint");
                }

                Logger.logTagged("TrackInternetAvailabilityThread", "Starting WifiService from WifiStateChangeBroadcastListener");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    try {
						context.startForegroundService(intent);
					} catch (Exception e) {
						Logger.logTagged("TrackInternetAvailabilityThread", "oreo exception while starting service(WifiService) from startTrackingOutsideConnection");

						try {
							context.startService(intent);
						} catch (Exception exp) {
						}
					}
                } else {
                    context.startService(intent);
                }


            }
        }
    }

    /**
     * Current connecting text, read by listeners after a RetryMarker.
     */
    public String getConnectingMessage() {
        return this.connectingMessage;
    }

    /**
     * Current auto-connect text, read by listeners after a ProfileMarker.
     */
    public String getAutoConnectMessage() {
        return this.autoConnectMessage;
    }
}
