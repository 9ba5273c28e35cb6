/*
 * Runs the connect-and-track cycle for one chosen Wi-Fi network as a foreground IntentService.
 * Each start intent names an SSID, an access point id and password hints, and the worker thread
 * joins that network, retrying for up to three rounds, then stays in a metering loop. While
 * connected it measures traffic since the session began, enforces time and data limits, sends
 * accounting records for coded networks and saves the session to the local database.
 * stopActiveService sets stopRequested and interrupts the worker, so both loops leave through
 * disconnect and stopSelf. The send*Message methods start side flows for payment-page lookup,
 * router relogin and balance checks, which post their results on EventBus.
 */
package com.calredor.wifi;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.webkit.URLUtil;

import com.i2e1.api.ApiClient;
import com.i2e1.a.request.BalanceRequest;
import com.i2e1.a.request.LinqAccountingRequest;
import com.i2e1.a.request.ReloginRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.LinqWifiLimitResponse;
import com.i2e1.api.response.ReLoginUserResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.api.response.UserBalanceResponse;
import com.i2e1.calredor.event.AuthFailedEvent;
import com.i2e1.calredor.event.DisconnectResult;
import com.i2e1.calredor.event.ErrorInfo;
import com.i2e1.calredor.event.SessionUpdateEvent;
import com.i2e1.calredor.event.UrlHolder;
import com.i2e1.calredor.event.WaniLoginEvent;
import com.i2e1.calredor.exceptions.DisconnectUserException;
import com.i2e1.calredor.hotspot.HotspotSession;
import com.i2e1.calredor.hotspot.SsidCodec;
import com.i2e1.calredor.others.CaptivePortalLoginActivity;
import com.i2e1.calredor.others.ClientSession;
import com.i2e1.calredor.others.HistoryUploader;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.calredor.others.WifiNetworkInfo;
import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.calredor.support.WifiServiceManager;
import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.Place;
import com.i2e1.swapp.model.UsageStats;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UrlUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiService extends IntentService {

    private static WifiService instance;
    /**
     * Set to the IntentService worker thread on each onHandleIntent call; interruptThread
     * interrupts it so that a sleeping connect or metering loop wakes up and sees stopRequested.
     */
    public Thread workerThread;
    /**
     * One-way stop flag for the current intent. stopActiveService sets it and onHandleIntent
     * clears it when a new intent starts. Both loops, updateConnectionParams and the relogin
     * thread check it before doing more work.
     */
    public boolean stopRequested = false;
    /**
     * Holds the session currently being metered. setupConnection replaces it and disconnect sets
     * it to null, so code that reads it after a stop can find it empty.
     */
    public HotspotSession hotspotConnection;

    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;

    /**
     * The accounting client exists only while a coded-SSID session is active. The connect loop
     * creates it and disconnect drops it; when it is null, no accounting records are sent.
     */
    private RadiusClient accounting;
    /**
     * Cached in onCreate. Several methods still call WifiClient.getInstance, either on the same
     * object or on a local variable that shadows this field.
     */
    private WifiClient wifiClient;

    /**
     * The four what-codes shared by the send*Message methods and the handler switch; they only
     * need to be distinct.
     */
    private final int waniLoginMessage = 11;
    private final int preReloginMessage = 12;
    private final int captiveRedirectMessage = 13;
    private final int updateDataMessage = 14;

    /**
     * Becomes true once the process has been bound to the Wi-Fi network, or right away on devices
     * where no network callback is registered. The coded-SSID branch of the connect loop polls it
     * before it starts accounting.
     */
    public boolean boundToNetwork = false;
    /**
     * Set by onTaskRemoved and stopTracking. onDestroy reads it to choose between forgetting the
     * network and reconnecting a pending network.
     */
    private boolean taskRemoved = false;
    /**
     * The normal pause between passes of the metering loop. It is shortened when a time limit is
     * about to run out.
     */
    private long loopIntervalMillis = 8000;
    /**
     * Caches the payment URL found by tryWaniLogin, so a later wani login message posts it again
     * without a new network request. Each new intent resets it to null.
     */
    private String redirectUrl = null;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Registered in setupConnection on API 23 and above, and unregistered in disconnect, so that
     * only one callback is active per session.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    public WifiService() {
        super("WIFI-LISTENER");
    }

    /**
     * Built when the service is constructed, so it runs on the looper of that thread, which for a
     * service is the main thread. The send*Message methods post to it, which moves their work off
     * the IntentService worker thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Logger.logInfo("mHandler : " + msg.what);
            // Each case either opens an activity or starts its own background thread, so the main
            // thread never blocks on network I/O here.
            switch (msg.what) {
                // A cached redirect URL is posted again as-is. Without one, the login target
                // stored for the current access point decides whether to try a login or to report
                // that the details were not found.
                case waniLoginMessage:
                    Logger.logInfo("mHandler : wani login");
                    if (redirectUrl == null) {
                        WifiClient wifiClient = WifiClient.getInstance(WifiService.this);
                        WifiNetworkInfo.ClientInfo clientInfo = LocalDatabaseUtils.getInstance(AppController.getInstance()).getRedirectTarget(wifiClient.getMacId());
                        if (clientInfo != null) {
                            tryWaniLogin(clientInfo, wifiClient.getMacId(), wifiClient.getSsid());
                        } else {
                            EventBus.getDefault().post(new ErrorInfo(wifiClient.getSsid(), wifiClient.getMacId(), ErrorInfo.ErrorType.WANI_DETAILS_NOT_FOUND));
                        }
                    } else {
                        Logger.logInfo("I2E1WaniPaymentEvent WebService.mHandler Redirect url not is null");
                        EventBus.getDefault().post(new UrlHolder(redirectUrl, WifiClient.getInstance(getApplicationContext()).getSsid()));
                    }
                    break;
                // When the last balance check reported an exhausted data or time limit, the user
                // is sent to the captive login screen instead of the automatic relogin, since a
                // relogin would not restore access.
                case preReloginMessage:
                    Logger.logInfo("mHandler : preRelogin");

                    // loginStatus is set by trackInternetAvailability from the server's reason
                    // string, so this branch depends on a balance check having finished first.
                    if (wifiClient.getLoginStatus() == WifiClient.LoginStatus.DATA_LIMIT_EXHAUSTED ||
                            wifiClient.getLoginStatus() == WifiClient.LoginStatus.TIME_LIMIT_EXHAUSTED) {
                        openCaptiveLoginActivity(hotspotConnection != null ? hotspotConnection.getSession() : null, "Acme login");
                    } else {
                        // The status message, when it is not empty, is used as the portal redirect
                        // location. Otherwise preReLoginUser probes for one itself.
                        preReLoginUser(hotspotConnection.getSession(), wifiClient.getStatusMessage());
                    }
                    break;
                case captiveRedirectMessage:
                    Logger.logInfo("mHandler : captive redirect");
                    openCaptiveLoginActivity(hotspotConnection.getSession(), "Handler");
                    break;
                // Refreshes login status and limits from the server for the current access point,
                // using the stored phone number.
                case updateDataMessage:
                    Logger.logInfo("mHandler : update i2e1 data");
                    WifiClient wifiClient = WifiClient.getInstance(WifiService.this);
                    trackInternetAvailability(PreferenceStore.getInstance(WifiService.this).getUserPhoneNumber(), wifiClient.getMacId());
                    break;
            }
            // Returning false marks the message as not consumed, so Handler.handleMessage also
            // runs; a plain Handler does nothing there.
            return false;
        }
    });

    /**
     * Returns the live service or null. It is set in onCreate and cleared in onDestroy only if it
     * still points to this object, so a newer instance is never cleared by an older one.
     */
    public static WifiService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logInfo("WifiService onCreate");
        instance = this;
        wifiClient = WifiClient.getInstance(this);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wifi_Service_swap");
    }

    /**
     * super.onStartCommand queues the intent for onHandleIntent. START_STICKY asks the system to
     * restart the service after it is killed, and such a restart delivers a null intent, which
     * onHandleIntent handles by stopping at once.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        return Service.START_STICKY;
    }

    /**
     * The order matters. stopActiveService first records the session and raises the stop flag, and
     * only then is the network either forgotten or handed back to a pending connection.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("WifiService onDestroyed");
        // If a stop was already requested, this call does nothing, because stopActiveService is
        // guarded by the flag.
        stopActiveService("WifiService onDestroy");
        if (instance == this) {
            instance = null;
        }

        // After the task is removed, coded SSIDs and LINQ-type networks are disconnected and
        // forgotten. Any other network stays joined, and only the status is reset to UNKNOWN.
        if (taskRemoved) {
            String currentSsid = wifiClient.getSsid();
            if (currentSsid != null && (SsidCodec.isSsidCoded(currentSsid) || wifiClient.getNetworkType() == WifiNetworkInfo.NetworkProvider.LINQ)) {
                WifiUtils.disconnectAndForgetAsync(WifiService.this, wifiClient.getSsid(), wifiClient.getMacId(), "WifiService onDestroyed");
            } else {
                wifiClient.setStatusOnly(WifiClient.ConnectionStatus.UNKNOWN, "onDestroyed of WifiService");
            }
        } else {
            // A pending connection means another network is waiting to be joined. The current
            // configuration is removed only for coded SSIDs or marker networks with no listing id,
            // and then the pending request is started.
            if (wifiClient.hasPendingConnection()) {
                LocalDatabaseUtils localDatabaseUtils = LocalDatabaseUtils.getInstance(AppController.getInstance());
                boolean isLinqMarker = localDatabaseUtils.isLinqMarker(wifiClient.getMacId());
                Place place = localDatabaseUtils.getSharedMarker(wifiClient.getMacId());
                boolean hasListing = place != null && !TextUtils.isEmpty(place.getListingId());

                if (SsidCodec.isSsidCoded(wifiClient.getSsid()) || (isLinqMarker && !hasListing)) {
                    Logger.logInfo("removing wifi : " + WifiUtils.removeNetworkId(this, wifiClient.getNetworkId()));
                }
                wifiClient.requestPendingConnection();
            } else {
                WifiUtils.disconnectAndForgetAsync(WifiService.this, wifiClient.getSsid(), wifiClient.getMacId(), "WifiService onDestroyed");
            }
        }
        // The release is wrapped because WakeLock.release throws when the lock is not held, for
        // example when onHandleIntent never acquired it.
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds a fresh ClientSession for the network that was just joined, wraps it in a
     * HotspotSession, binds the process to Wi-Fi where the API allows, and stores the starting
     * row. The caller must run disconnect first, so that the previous callback and session are
     * released.
     */
    void setupConnection(WifiNetworkInfo.NetworkProvider network) {
        long connectTime = WifiClient.getInstance(getApplicationContext()).getConnectTime();
        // A connect time of zero means none was recorded, so the session starts now. Passing the
        // same value to ClientSession and to the ids built below keeps them consistent.
        if (connectTime == 0) {
            connectTime = Calendar.getInstance().getTimeInMillis();
        }
        WifiClient wifiClient = WifiClient.getInstance(this);
        ClientSession session = new ClientSession(connectTime);

        // The stored user name is the session id. If it is missing or empty, the phone number is
        // used instead.
        session.sessionId = PreferenceStore.getInstance(this).getUserName();
        session.mobile = PreferenceStore.getInstance(this).getUserPhoneNumber();
        if (session.sessionId == null || session.sessionId.isEmpty()) {
            session.sessionId = session.mobile;
        }
        // These are device-wide byte counters taken as a baseline. Later readings subtract them,
        // so usage counts only traffic since this session began, across all apps.
        session.rxBytesAtStart = TrafficStats.getTotalRxBytes();
        session.txBytesAtStart = TrafficStats.getTotalTxBytes();

        // The local IP comes from the current WifiInfo as an int, and Formatter.formatIpAddress
        // turns it into dotted form.
        WifiInfo info = wifiManager.getConnectionInfo();
        String mac = WifiServiceManager.getMacAddress(this, true);
        session.mac = mac == null ? null : mac.toUpperCase();
        session.hostname = wifiClient.getMacId();
        session.ssid = wifiClient.getSsid();
        session.synced = wifiClient.isAutoConnecting();
        session.gatewayIp = UrlUtils.address("192.168.43.1");
        session.ipAddress = Formatter.formatIpAddress(info.getIpAddress());
        // Example: a hostname of AA-BB-CC and loggedAt 12345 give AABBCC12345.
        session.email = session.hostname.replace("-", "") + session.loggedAt;

        session.dataLimit = WifiClient.getInstance(this).getDataLimit();
        session.timeLimit = WifiClient.getInstance(this).getTimeLimit();

        // The placeholder node id "-1" is kept until preReLoginUser learns a real one from the
        // portal redirect.
        session.nasId = "-1";

        // Coded SSIDs use the two-argument HotspotSession. All other networks are marked PASS and
        // get ids from the hostname and the device MAC, with ':' replaced by '-' and the connect
        // time appended.
        if (SsidCodec.isSsidCoded(WifiClient.getInstance(getApplicationContext()).getSsid())) {
            hotspotConnection = new HotspotSession(this, session);
        } else {
            session.userState = ClientSession.UserState.PASS;
            // Example: hostname AA:BB with connectTime 12345 gives AA-BB_12345. If the MAC is
            // null, the id starts with an empty string and becomes _12345.
            hotspotConnection = new HotspotSession(this, session, session.hostname.replaceAll(":", "-") + "_" + connectTime,
                    (session.mac == null ? "" : session.mac.replaceAll(":", "-")) + "_" + connectTime, "-1");
        }

        // The manager is looked up again in case it is null. disconnect makes the same check.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // On API 23 and above, binding waits for the Wi-Fi network to become available through the
        // callback. On older versions, or when there is no manager, boundToNetwork is set right
        // away so the accounting wait in onHandleIntent does not spin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (null != connectivityManager) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                // Binding the whole process routes this app's sockets, including the accounting
                // and portal requests, over Wi-Fi even when another network is the default.
                networkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                System.out.println("NetworkCallback onAvailable : " + network.toString());
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    connectivityManager.bindProcessToNetwork(network);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    ConnectivityManager.setProcessDefaultNetwork(network);
                                }

                                // Set only after binding, because the coded-SSID path polls this
                                // flag before it sends the first accounting record.
                                boundToNetwork = true;
                            }
                        };
                connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            } else {
                boundToNetwork = true;
            }
        } else {
            boundToNetwork = true;
        }

        // Writes the starting row to the database and uploads history, without ending the session.
        applyConnection(hotspotConnection, true, false);
    }

    /**
     * Closes the current session and removes the network binding. When accounting is active, the
     * final byte counts are computed first and a stop record, code 2, is sent; any error string is
     * kept as the pending message. Calling it with no session still unbinds.
     */
    void disconnect() {
        if (hotspotConnection != null) {
            if (accounting != null) {
                ClientSession session = hotspotConnection.getSession();
                // These must be computed before the stop record, which carries them, and before
                // hotspotConnection is cleared.
                session.bytesDownloaded = TrafficStats.getTotalRxBytes() - session.rxBytesAtStart;
                session.bytesUploaded = TrafficStats.getTotalTxBytes() - session.txBytesAtStart;
                Logger.logInfo("before server.sendAccounting ACCT_STATUS_TYPE_STOP");
                String stop = accounting.sendAccounting(hotspotConnection, 2);
                if (stop != null) {
                    WifiClient.getInstance(this).setPendingMessage(stop);
                }
            }
            // Clearing these lets the next setupConnection start from an empty state.
            // boundToNetwork is reset so the next session waits for a new binding.
            hotspotConnection = null;
        }
        accounting = null;
        boundToNetwork = false;
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // Passing null to bindProcessToNetwork, or to the older setProcessDefaultNetwork, returns
        // the process to the system default network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectivityManager != null) {
                if (networkCallback != null) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                    networkCallback = null;
                }
                connectivityManager.bindProcessToNetwork(null);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    /**
     * Called by the metering loop and after new limits arrive. It refreshes byte counts, checks
     * time and data limits, and either stops the service or sends an interim accounting record,
     * code 3, updates the notification and saves the session. It is synchronized with
     * stopActiveService and applyConnection.
     */
    synchronized void updateConnectionParams() throws DisconnectUserException {
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Losing Wi-Fi ends the service. hotspotConnection is read only on the connected path.
        boolean isWifi = wifiNetworkInfo != null && wifiNetworkInfo.isConnected();

        if (isWifi) {
            ClientSession session = hotspotConnection.getSession();
            session.bytesDownloaded = TrafficStats.getTotalRxBytes() - session.rxBytesAtStart;
            session.bytesUploaded = TrafficStats.getTotalTxBytes() - session.txBytesAtStart;
            session.timestamp = new Date().getTime();

            boolean disconnect = false;
            // Example: loggedAt 1000, timeLimit 60000 and now 61500 give timeLeft -500, so the
            // time limit has expired. A timeLimit of -1 means there is no time limit.
            long timeLeft = session.loggedAt + session.timeLimit - new Date().getTime();

            DisconnectResult.DisconnectReason disconnectReason = null;
            if (session.timeLimit != -1 && timeLeft <= 0) {
                Logger.logInfo("disconnected because of time expire");
                disconnectReason = DisconnectResult.DisconnectReason.TIME_LIMIT_EXHAUSTED;
                disconnect = true;
            } else if (session.dataLimit > 0 && session.dataLimit - (session.bytesDownloaded + session.bytesUploaded) <= 0) {
                Logger.logInfo("disconnected because of data Allotted");
                disconnectReason = DisconnectResult.DisconnectReason.DATA_LIMIT_EXHAUSTED;
                disconnect = true;
            }
            // The status changes to DISCONNECTING before the stop, so the notification that
            // interruptThread refreshes shows the new state. The reason is then posted for the UI.
            if (disconnect) {
                wifiClient.setStatus(WifiClient.ConnectionStatus.DISCONNECTING, "data/time limit acceded");
                stopActiveService("WifiService data/time limit acceded");
                if (disconnectReason != null) {
                    EventBus.getDefault().post(new DisconnectResult(disconnectReason));
                }
            } else if (!stopRequested) {
                // The interim record is sent again once after 2 s, unless the error is one of the
                // three refusals from the server. A refusal, or a second failure, stops the
                // service and keeps the message.
                if (accounting != null) {
                    String updateError = accounting.sendAccounting(hotspotConnection, 3);
                    Logger.logInfo("server.sendAccounting ACCT_STATUS_TYPE_INTERIM_UPDATE : " + (updateError == null));
                    if (updateError != null && !updateError.equals("ERROR_DISCONNECTED_BY_SERVER") &&
                            !updateError.equals("ERROR_MAX_ALLOWED_USER_EXCEED") && !updateError.equals("ERROR_BLOCKED_BY_SERVER")) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        updateError = accounting.sendAccounting(hotspotConnection, 3);
                        Logger.logInfo("server.sendAccounting ACCT_STATUS_TYPE_INTERIM_UPDATE : " + (updateError == null));
                    }
                    // startForeground with the same id 950 replaces the existing notification,
                    // which refreshes the data-used text.
                    if (updateError != null) {
                        WifiClient.getInstance(this).setPendingMessage(updateError);
                        stopActiveService("Radius Update failed");
                    } else {
                        startForeground(950, buildForegroundNotification());
                    }
                } else {
                    startForeground(950, buildForegroundNotification());
                }
                // The session row is updated on every pass, but history is uploaded only when the
                // session starts or stops.
                applyConnection(hotspotConnection, false, false);
            }
        } else {
            stopActiveService("No Wifi connection found in handleUpdateConnectionParams");
        }
    }

    /**
     * Runs on the IntentService worker thread. Because it stays in its loops until stopped, later
     * intents queue behind it. The outer loop tries to join the network for up to three rounds;
     * the inner loop meters the session until Wi-Fi changes or a stop is requested.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A null intent comes from a sticky restart, and there is nothing to connect to.
        if (intent == null) {
            stopSelf();
            return;
        }

        redirectUrl = null;
        String ssid = intent.getStringExtra("extra_ssid");
        String capabilities = intent.getStringExtra("extra_capabilities");
        String macId = intent.getStringExtra("extra_mac_id") == null ? null : intent.getStringExtra("extra_mac_id").toUpperCase();
        WifiNetworkInfo.NetworkProvider networkType = (WifiNetworkInfo.NetworkProvider) intent.getSerializableExtra("extra_network_type");

        Logger.logInfo("onHandleIntent of WifiService  ssid : " + ssid + ",  macId : " + macId);
        if (ssid != null) {
            String password = null;

            // Password rules: for a coded SSID that is not private, the intent's password is
            // ignored and later derived with SsidCodec.encodeSsid. For uncoded SSIDs, a missing
            // intent password falls back to the marker password stored for the access point.
            boolean isValidSwapNetwork = SsidCodec.isSsidCoded(ssid);
            boolean isValidPasswordSwapNetwork = SsidCodec.isPrivateCoded(ssid);
            if (!isValidSwapNetwork || isValidPasswordSwapNetwork) {
                password = intent.getStringExtra("extra_password");
            }
            if (password == null && !isValidSwapNetwork && macId != null) {
                // the password that the place holds
                password = LocalDatabaseUtils.getInstance(AppController.getInstance()).getMarkerPassword(macId);
            }

            // Counts connect rounds. At 2 a still-unconnected network is marked FAILED, at 3 the
            // loop stops, and Integer.MAX_VALUE marks success so the metering loop runs.
            int retry = 0;
            // Recorded so that stopActiveService can interrupt the sleeps below.
            workerThread = Thread.currentThread();

            wifiClient.setSsid(ssid);
            wifiClient.setMacId(macId);

            // A marker in the local database overrides the network type from the intent with LINQ.
            boolean isLinqMarker = LocalDatabaseUtils.getInstance(AppController.getInstance()).isLinqMarker(macId);
            if (isLinqMarker) {
                wifiClient.setNetworkType(WifiNetworkInfo.NetworkProvider.LINQ);
            } else {
                wifiClient.setNetworkType(networkType);
            }

            wifiClient.setInternetConnectivityStatus(WifiClient.InternetStatus.UNKNOWN, null);

            // An existing CONNECTED status is kept, so reopening the same network does not show a
            // connecting notification.
            if (wifiClient.getConnectionStatus() != WifiClient.ConnectionStatus.CONNECTED) {
                wifiClient.setStatus(WifiClient.ConnectionStatus.CONNECTING, "Connecting to wifi");
            }

            startForeground(950, buildForegroundNotification());
            // The partial wake lock keeps the CPU running for the loops below while the screen is
            // off. onDestroy releases it.
            if (!wakeLock.isHeld()) wakeLock.acquire();
            stopRequested = false;

            // Each round either finds the target SSID connected and sets up the session, or asks
            // WifiUtils to connect and then waits 10 s before checking again.
            while (true) {
                Logger.logInfo("outer loop : " + this);
                try {
                    // A stop request or a third round leaves with retry at 0, so the metering loop
                    // is skipped and the service stops.
                    if (stopRequested || retry == 3) {
                        Logger.logInfo("stopping service outer while");
                        disconnect();
                        stopSelf();
                        retry = 0;
                        break;
                    } else {
                        // Any active network counts here. The check below adds that it is the
                        // target SSID.
                        boolean isWifi = connectivityManager.getActiveNetworkInfo() != null;
                        String current = WifiUtils.getConnectedSsid(this);
                        // An SSID can be reported before the network becomes active, so the check
                        // is repeated once after 2 s.
                        if (!isWifi && current != null) {
                            Logger.logInfo("outer loop - (inner)" + wifiClient.getSsid() + ",  " + current + ",   isWiFi : " + isWifi);
                            try {
                                Thread.sleep(2 * 1000);
                            } catch (Exception e) {

                            }

                            isWifi = connectivityManager.getActiveNetworkInfo() != null;
                        }
                        Logger.logInfo("outer loop - " + wifiClient.getSsid() + ",  " + current + ",   isWiFi : " + isWifi);

                        // The SSID reported by WifiUtils is compared in its quoted form, so the
                        // stored SSID is wrapped in quotes before the comparison.
                        if (isWifi && ("\"" + wifiClient.getSsid() + "\"").equals(WifiUtils.getConnectedSsid(this))) {
                            Logger.logInfo("outer loop inside if");

                            wifiClient.setStatus(WifiClient.ConnectionStatus.CONNECTED, "Connected to wifi");

                            // Any earlier session and network callback are torn down before
                            // setupConnection builds new ones.
                            disconnect();
                            setupConnection(wifiClient.getNetworkType());
                            Logger.logInfo("initializeUser : " + ssid + ", isValidSwapNetwork : " + isValidSwapNetwork + ", isBoundToConnectedNetwork : " + boundToNetwork);

                            String updateError = null;
                            // Only coded SSIDs use the accounting client. The other branches
                            // always leave updateError null, so reaching the target network is
                            // success for them.
                            if (isValidSwapNetwork) {
                                wifiClient.setInternetConnectivityStatus(WifiClient.InternetStatus.INTERNET_IS_AVAILABLE, null);
                                // Polls every 400 ms until the process is bound to Wi-Fi, so the
                                // start record goes over Wi-Fi. It gives up early on a stop or
                                // when the service instance is gone.
                                while (true) {
                                    if (stopRequested || getInstance() == null) break;
                                    else if (boundToNetwork) break;
                                    try {
                                        Thread.sleep(400);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The accounting client is sent to the session's gateway address,
                                // which setupConnection fills in.
                                accounting = new RadiusClient(hotspotConnection.getSession().gatewayIp, this);
                                Logger.logInfo("before server.sendAccounting ACCT_STATUS_TYPE_START");
                                // Sends the start record, code 1. A null result means success. A
                                // non-null string is an error, and it is retried once after 2 s
                                // unless the server refused outright.
                                updateError = accounting.sendAccounting(hotspotConnection, 1);
                                Logger.logInfo("server.sendAccounting ACCT_STATUS_TYPE_START : " + updateError);
                                if (updateError != null && !updateError.equals("ERROR_DISCONNECTED_BY_SERVER") &&
                                        !updateError.equals("ERROR_MAX_ALLOWED_USER_EXCEED") && !updateError.equals("ERROR_BLOCKED_BY_SERVER")) {
                                    try {
                                        Thread.sleep(2000);
                                    } catch (Exception e) {

                                    }
                                    Logger.logInfo("before server.sendAccounting ACCT_STATUS_TYPE_START2");
                                    updateError = accounting.sendAccounting(hotspotConnection, 1);
                                    Logger.logInfo("server.sendAccounting ACCT_STATUS_TYPE_START2 : " + updateError);
                                }
                            } else {
                                Logger.logInfo("before setInternetConnectivityStatus 1");
                                // On an open network, ConnectionMonitor checks for internet or a
                                // captive portal. A running monitor is interrupted so it checks
                                // again now.
                                if (WifiUtils.isConnectedToOpenNetwork(this, wifiClient.getSsid())) {
                                    if (ConnectionMonitor.getInstance() == null) {
                                        new ConnectionMonitor(getApplicationContext()).start();
                                    } else {
                                        ConnectionMonitor.getInstance().interrupt();
                                    }
                                } else {
                                    wifiClient.setInternetConnectivityStatus(WifiClient.InternetStatus.INTERNET_IS_AVAILABLE, null);
                                    // Secured marker networks whose configuration can be removed
                                    // also get their daily data and time limits from the server.
                                    if (isLinqMarker && wifiClient.isConfigurationRemovable()) {
                                        trackLinqWifiLimit(macId);
                                    }
                                }
                            }

                            Logger.logInfo("updateError : " + updateError);
                            // Success moves on to metering. A failed start keeps the error for the
                            // UI, sets DISCONNECTING and releases the accounting client, then the
                            // loop sleeps and counts the round.
                            if (updateError == null) {
                                // Integer.MAX_VALUE is non-zero, so the metering loop below runs.
                                // The break skips the ++retry.
                                retry = Integer.MAX_VALUE;
                                break;
                            } else {
                                Logger.logInfo("status failed on WifiService : " + updateError);
                                WifiClient.getInstance(this).setPendingMessage(updateError);
                                if (wifiClient.getConnectionStatus() != WifiClient.ConnectionStatus.DISCONNECTED) {
                                    wifiClient.setStatus(WifiClient.ConnectionStatus.DISCONNECTING, "Disconnecting from wifi");
                                }
                                accounting.release();
                            }
                        } else if (wifiClient.getConnectionStatus() != WifiClient.ConnectionStatus.CONNECTED) {
                            Logger.logInfo("outer loop inside else if");
                            // The third round is the last. For uncoded networks the saved
                            // configuration is removed and the result is posted in an
                            // AuthFailedEvent, together with the network id and whether
                            // auto-connect was in use.
                            if (retry == 2) {
                                Logger.logInfo("status failed on WifiService retry exceeds");

                                if (!isValidSwapNetwork) {
                                    Logger.logInfo("I2E1ReconnectLastWifi from WifiService : " + wifiClient.getNetworkId());
                                    EventBus.getDefault().post(new AuthFailedEvent(false, WifiUtils.removeSavedNetwork(this, wifiClient.getSsid(), false),
                                            wifiClient.getNetworkId(), wifiClient.getAutoConnectStatus() != WifiClient.WifiState.UNKNOWN));
                                }
                                WifiClient.getInstance(this).setStatus(WifiClient.ConnectionStatus.FAILED, "Connecting wifi is failed after 3 attempts");
                            } else {
                                // A null password here means a coded SSID, so the key is derived
                                // from the SSID and MAC id by SsidCodec.
                                if (password == null) {
                                    String password_1 = SsidCodec.encodeSsid(this, wifiClient.getSsid(), wifiClient.getMacId());
                                    WifiUtils.connectToNetwork(this, wifiClient.getSsid(), capabilities, password_1, wifiClient.getMacId());
                                } else {
                                    WifiUtils.connectToNetwork(this, wifiClient.getSsid(), capabilities, password, wifiClient.getMacId());
                                }
                            }
                        }
                        // The 10 s wait gives the connection request time to finish. An interrupt
                        // that is not a stop request shortens it to 1.5 s, so the next round
                        // starts sooner.
                        if (!stopRequested) {
                            Logger.logInfo("outer loop inside if");
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                if (!stopRequested) {
                                    try {
                                        Thread.sleep(1500);
                                    } catch (InterruptedException e1) {

                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An unexpected error counts as a round. After a stop request the loop leaves
                    // with retry 0, so no metering starts.
                    if (stopRequested) {
                        retry = 0;
                        break;
                    }
                }

                ++retry;
            }

            // Reached only after success, since every stop path sets retry to 0.
            if (retry != 0) {
                while (true) {
                    try {
                        Logger.logInfo("inner loop");
                        boolean isWifi = connectivityManager.getActiveNetworkInfo() != null;
                        Logger.logInfo("ssid : " + ssid + ",   wifiClient.getCurrentSSID() : " + wifiClient.getSsid());
                        // Metering stops if there is no active network or the current SSID no
                        // longer matches the one this intent connected to.
                        if ((!isWifi || wifiClient.getSsid() == null || !wifiClient.getSsid().equals(ssid)) && !stopRequested) {
                            stopActiveService("WifiService inner wifi");
                        }
                        if (stopRequested) {
                            disconnect();
                            stopSelf();

                            return;
                        } else {
                            Logger.logInfo("inner loop before handleUpdateConnectionParams");
                            // This call can itself stop the service on a limit or an accounting
                            // failure. The stop flag is checked again before sleeping.
                            updateConnectionParams();
                            if (!stopRequested) {
                                try {
                                    // Example: with 3000 ms left the loop sleeps min(8000, 3200) =
                                    // 3200 ms, so the next pass comes just after expiry and ends
                                    // the session.
                                    long timeToExpire = hotspotConnection.getSession().loggedAt + hotspotConnection.getSession().timeLimit - new Date().getTime();
                                    // Without a time limit (-1) the loop sleeps the normal 8 s.
                                    // When time has already run out it skips the sleep and goes
                                    // straight to the next pass.
                                    if (hotspotConnection.getSession().timeLimit == -1 || timeToExpire > 0) {
                                        Thread.sleep(hotspotConnection.getSession().timeLimit != -1 ? Math.min(loopIntervalMillis, timeToExpire + 200) : loopIntervalMillis);
                                    } else {
                                        // time is up: check again at once so the session gets closed
                                        continue;
                                    }
                                } catch (InterruptedException e) {

                                }
                            }
                        }
                    } catch (DisconnectUserException e) {
                        // Either exception ends onHandleIntent from inside the metering loop,
                        // without the disconnect and stopSelf calls that the stop path makes.
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        } else {
            wifiClient.setStatus(WifiClient.ConnectionStatus.DISCONNECTED, "Wifi configurations not generated correctly, please retry");
            disconnect();
            stopSelf();
        }
    }

    /**
     * Called when the user swipes the app away. Coded SSIDs are forgotten and the service stops;
     * other networks stay connected and only the session row is saved. taskRemoved tells onDestroy
     * which cleanup to do.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.logInfo("onTaskRemoved");
        taskRemoved = true;
        String current = wifiClient.getSsid();
        String networkId = wifiClient.getMacId();
        if (current != null && SsidCodec.isSsidCoded(current)) {
            WifiUtils.disconnectAndForgetAsync(WifiService.this, current, networkId, "WifiService onTaskRemoved");
            stopActiveService("WifiService OnTaskRemoved");
        } else {
            applyConnection(hotspotConnection, false, false);
        }
    }

    /**
     * Makes onDestroy treat the end like a task removal, which forgets coded and LINQ networks,
     * and then stops metering.
     */
    public synchronized void stopTracking() {
        taskRemoved = true;
        stopActiveService("stopTracking");
    }

    /**
     * Guarded by stopRequested, so only the first call records the closing session, resets the
     * internet status, interrupts the worker and stops the monitor. The from argument only appears
     * in the log.
     */
    public synchronized void stopActiveService(String from) {
        Logger.logInfo("stopActiveService : " + from + ",  -- > " + stopRequested);
        if (!stopRequested) {
            // The final row is saved with endSession true and history is uploaded before the flag
            // is set, so the closing row holds the latest byte counts.
            applyConnection(hotspotConnection, true, true);
            WifiClient.getInstance(this).internetStatus = WifiClient.InternetStatus.UNKNOWN;
            stopRequested = true;
            // Interrupting wakes the worker from any sleep, so the loops see stopRequested at once
            // instead of after up to 10 s.
            interruptThread();

            if (ConnectionMonitor.getInstance() != null) {
                ConnectionMonitor.getInstance().stopTracking("WifiService stopActiveSession");
            }
        }
    }

    /**
     * Saves the session to the local database, and uploads history when asked. endSession is
     * passed to insertConsumerSession to mark the row as closed. Callers pass hotspotConnection as
     * it is, which may be null.
     */
    synchronized void applyConnection(HotspotSession session, boolean uploadHistory, boolean endSession) {
        // A timestamp that is not after loggedAt, for example one never updated, is moved to now,
        // so the stored sessionEnd is never before the start.
        if (session != null && session.getSession() != null && session.getSession().timestamp <= session.getSession().loggedAt) {
            session.getSession().timestamp = Calendar.getInstance().getTimeInMillis();
        }
        if (session != null && session.getSession() != null) session.getSession().sessionEnd = session.getSession().timestamp;
        LocalDatabaseUtils.getInstance(this).insertConsumerSession(session, false, endSession);
        if (uploadHistory) {
            HistoryUploader.pushHistory(WifiService.this);
        }
    }

    /**
     * The notification is refreshed first, so it shows the status set just before the stop, such
     * as DISCONNECTING, and then the worker thread is woken.
     */
    protected void interruptThread() {
        Logger.logInfo("interruptThread WifiService : " + workerThread);
        startForeground(950, buildForegroundNotification());
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }

    /**
     * Called from outside when the connecting message changes. It rebuilds the notification under
     * the same id.
     */
    void updateConnectingNotification() {
        startForeground(950, buildForegroundNotification());
    }

    /**
     * The four send methods only post an empty message. The handler runs the work on its looper,
     * and the handler null checks guard calls made before the field is set.
     */
    void sendWaniLoginMessage() {
        if (handler != null) handler.sendEmptyMessage(waniLoginMessage);
    }

    void sendPreReloginMessage() {
        Logger.logInfo("mHandler : preRelogin");
        if (handler != null) handler.sendEmptyMessage(preReloginMessage);
    }

    void sendUpdateDataMessage() {
        if (handler != null) handler.sendEmptyMessage(updateDataMessage);
    }

    void sendCaptiveRedirectMessage() {
        if (handler != null) handler.sendEmptyMessage(captiveRedirectMessage);
    }

    /**
     * Finds a payment or login URL for a portal network. It builds a request URL from the stored
     * login target and the app id, fetches it on a new thread without following redirects, and
     * posts either a UrlHolder or an ErrorInfo. wifiClient's trying-network-login flag is set
     * while the request runs and cleared after it.
     */
    private void tryWaniLogin(final WifiNetworkInfo.ClientInfo clientInfo, final String macId, final String ssid) {
        // Any missing name or app id, or a network not flagged as a wani portal, skips the
        // request. Only a balance check for a network recognised by SsidCodec is done then.
        if (clientInfo == null || clientInfo.getName() == null || clientInfo.getName().isEmpty()
                || PreferenceStore.getInstance(getApplicationContext()).getAppId() == null
                || PreferenceStore.getInstance(getApplicationContext()).getAppId().trim().isEmpty()
                || !WifiClient.getInstance(WifiService.this).isCaptivePortalWani()) {
            Logger.logInfo("wani login failed");
            if (SsidCodec.isI2e1Network(wifiClient.getSsid(), wifiClient.getMacId())) {
                trackInternetAvailability(this.hotspotConnection.getSession().mobile, this.hotspotConnection.getSession().hostname);
            }
        } else {
            wifiClient.setTryingNetworkLogin(true);

            // The token is the login target's app id, a '|' and the stored app id in Base64
            // without line wrapping, URI-encoded so that characters such as '+' and '/' stay
            // literal in the query.
            String url = clientInfo.getName() + "?waniapptoken=" + clientInfo.getAppId() + "|" + Uri.encode(Base64.encodeToString(PreferenceStore.getInstance(getApplicationContext()).getAppId().getBytes(), Base64.NO_WRAP));
            EventBus.getDefault().post(new WaniLoginEvent(ssid, macId, url));
            Logger.logInfo("trying wani login  : " + clientInfo.getName());

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection urlConnection = null;
                    try {
                        // After a 500 ms pause the portal flag is checked again, since
                        // ConnectionMonitor may have found that no login is needed in the
                        // meantime.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (!WifiClient.getInstance(WifiService.this).isCaptivePortalWani()) {
                        EventBus.getDefault().post(new ErrorInfo(wifiClient.getSsid(), wifiClient.getMacId(), ErrorInfo.ErrorType.NO_LOGIN_REQUIRED));
                        wifiClient.setTryingNetworkLogin(false);
                        if (SsidCodec.isI2e1Network(wifiClient.getSsid(), wifiClient.getMacId())) {
                            trackInternetAvailability(hotspotConnection.getSession().mobile, hotspotConnection.getSession().hostname);
                        }
                        Logger.logInfo("needWaniLogin failed");
                    } else {
                        String waniUrl = url;
                        Logger.logInfo("waniUrl : " + clientInfo.getName());
                        Uri uri = Uri.parse(waniUrl).buildUpon().build();

                        InputStream inputStream;
                        String responseString = "";
                        String inputLine = "";
                        String location = "";
                        boolean isWani = true;
                        try {
                            // Redirects are not followed, so a Location header from the portal
                            // stays readable when the body holds no URL.
                            urlConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                            urlConnection.setRequestMethod("GET");
                            urlConnection.setInstanceFollowRedirects(false);
                            urlConnection.connect();
                            Logger.logInfo("response_code : " + urlConnection.getResponseCode());
                            BufferedReader responseStreamReader = null;
                            // Reads the success body for 2xx codes and otherwise the error body
                            // when there is one. Either can hold the payment URL.
                            if (200 <= urlConnection.getResponseCode() && urlConnection.getResponseCode() <= 299) {
                                inputStream = urlConnection.getInputStream();
                                responseStreamReader = new BufferedReader(new InputStreamReader(inputStream));
                            } else if (urlConnection.getErrorStream() != null) {
                                inputStream = urlConnection.getErrorStream();
                                responseStreamReader = new BufferedReader(new InputStreamReader(inputStream));
                            }
                            if (responseStreamReader != null) {
                                StringBuilder stringBuilder = new StringBuilder();
                                try {
                                    while ((inputLine = responseStreamReader.readLine()) != null) {
                                        stringBuilder.append(inputLine + "\n");
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                responseString = stringBuilder.toString();
                                Logger.logInfo("response body : " + responseString);
                                if (responseString != null) {
                                    // A body that is not a plain URL is parsed as JSON, looking
                                    // for four spellings of the payment key. A JSON parse failure
                                    // empties the string, so the Location fallback below is used.
                                    if (!URLUtil.isValidUrl(responseString)) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(responseString);
                                            if (jsonObject.has("payment")) {
                                                responseString = jsonObject.getString("payment");
                                            } else if (jsonObject.has("paymenturl")) {
                                                responseString = jsonObject.getString("paymenturl");
                                            } else if (jsonObject.has("paymentUrl")) {
                                                responseString = jsonObject.getString("paymentUrl");
                                            } else if (jsonObject.has("paymentURL")) {
                                                responseString = jsonObject.getString("paymentURL");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            responseString = "";
                                        }
                                    }
                                } else {
                                    responseString = "";
                                }
                            } else {
                                responseString = "";
                            }

                            Logger.logInfo("paymentUrl : " + responseString);

                            // With no usable URL in the body, the Location header is used instead.
                            // isWani is cleared, so this URL is posted but not cached.
                            if (responseString == null || responseString.trim().isEmpty() || !URLUtil.isValidUrl(responseString)) {
                                isWani = false;
                                location = urlConnection.getHeaderField("Location");
                                Logger.logInfo("location : " + location);
                                responseString = location;
                            }
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        } finally {
                            // Runs even after an I/O error. The connection is closed, the login
                            // flag is cleared and the balance is checked, whether or not a URL was
                            // found.
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }

                            wifiClient.setTryingNetworkLogin(false);
                            if (SsidCodec.isI2e1Network(wifiClient.getSsid(), wifiClient.getMacId())) {
                                trackInternetAvailability(hotspotConnection.getSession().mobile, hotspotConnection.getSession().hostname);
                            }
                        }

                        // The result is trimmed before checking, which drops the trailing newline
                        // added when each body line was read.
                        if (responseString != null && URLUtil.isValidUrl(responseString.trim())) {
                            // Only a URL taken from the body is cached in redirectUrl for later
                            // wani messages. It is stored on the live instance, which may be a
                            // different service object than this one.
                            if (WifiService.getInstance() != null && isWani) {
                                WifiService.getInstance().redirectUrl = responseString.trim();
                            }

                            EventBus.getDefault().post(new UrlHolder(responseString.trim(), WifiClient.getInstance(WifiService.this.getApplicationContext()).getSsid()));
                            Logger.logInfo("I2E1WaniPaymentEvent WebService.tryWaniLogin Redirect url not is null");
                        } else {
                            EventBus.getDefault().post(new ErrorInfo(wifiClient.getSsid(), wifiClient.getMacId(), ErrorInfo.ErrorType.WANI_DETAILS_NOT_FOUND));
                        }
                    }
                }
            });

            thread.start();
        }
    }

    /**
     * Takes the portal redirect location from the status message or from a probe request, and
     * copies the node id, router MAC and gateway address from its query into the session. It then
     * starts reLoginUser on a new thread, unless a stop was requested.
     */
    private void preReLoginUser(final ClientSession user, final String locationString) {
        Logger.logInfo("preReLoginUser");
        wifiClient.setTryingNetworkLogin(true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Logger.logInfo("preReLoginUser inside thread");
                String location = locationString;
                if (TextUtils.isEmpty(location)) {
                    // The fixed probe URL passes through UrlUtils.host, and redirects are off so
                    // that the portal's Location header can be read.
                    String urlString = UrlUtils.host("http://captive.apple.com/");
                    HttpURLConnection urlConnection = null;
                    Uri uri = Uri.parse(urlString).buildUpon().build();
                    try {
                        urlConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setInstanceFollowRedirects(false);
                        urlConnection.connect();
                        location = urlConnection.getHeaderField("Location");
                        Logger.logInfo("location : " + location);
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }

                // The location is URL-decoded first, so that parameters nested inside an encoded
                // redirect become readable as query parameters.
                if (location != null) {
                    try {
                        location = URLDecoder.decode(location, "UTF-8");
                        Uri uri = Uri.parse(location).buildUpon().build();
                        // nasid is preferred and gw_id is the fallback. If neither is present, the
                        // session keeps its current nasId.
                        String nodeId = uri.getQueryParameter("nasid");
                        if (nodeId == null) {
                            nodeId = uri.getQueryParameter("gw_id");
                            Logger.logInfo("gw_id : " + nodeId);
                        }
                        if (nodeId != null) {
                            user.nasId = nodeId;
                        }


                        String routerMac = uri.getQueryParameter("mac");
                        if (routerMac != null) {
                            user.username = routerMac;
                        }

                        Logger.logInfo("Server routerMac : " + user.username);

                        // gw_address is preferred and uamip is the fallback. Without either, the
                        // relogin cannot go ahead and the login flag is cleared.
                        String ip = uri.getQueryParameter("gw_address");
                        if (ip != null) {
                            user.gatewayIp = ip;
                        } else {
                            ip = uri.getQueryParameter("uamip");
                            if (ip == null) {
                                wifiClient.setTryingNetworkLogin(false);
                                return;
                            }
                            user.gatewayIp = ip;
                        }

                        // The stop flag is checked after the probe, because the service may have
                        // been stopped while it ran.
                        if (!stopRequested) {
                            reLoginUser(user);
                        } else {
                            wifiClient.setTryingNetworkLogin(false);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    wifiClient.setTryingNetworkLogin(false);
                    Logger.logInfo("preReLoginUser==location null");
                    if (user != null) {
                        trackInternetAvailability(user.mobile, user.hostname);
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Opens the captive login screen as a new task, which is required when an activity starts from
     * a service. Both arguments are used only for logging.
     */
    private void openCaptiveLoginActivity(ClientSession session, String source) {
        Logger.logInfo("openWebViewActivityForCaptiveLogin : " + source);
        Intent intent = new Intent(this, CaptivePortalLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Sends a relogin request for the session and follows the login URL that comes back through
     * finalLogin. It runs only while CONNECTED and while the session hostname matches the current
     * MAC id.
     */
    private void reLoginUser(final ClientSession user) {
        Logger.logInfo("relogin : " + WifiClient.getInstance(WifiService.this).getConnectionStatus() + ",  user.routerMac : " + user.hostname + ",  WifiClient.getInstance(WifiService.this).getCurrentSSID() : " + WifiClient.getInstance(WifiService.this).getMacId() + ",   user.i2e1LocationMac : " + user.username);
        // The check before the request ignores case. The callbacks check again with contains,
        // because the network may have changed during the request.
        if (WifiClient.getInstance(WifiService.this).getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED
                && (user.hostname != null && user.hostname.equalsIgnoreCase(WifiClient.getInstance(WifiService.this).getMacId()))) {
            Logger.logInfo("reLoginUser");
            final ApiClient apiClient = new ApiClient(true);
            ReloginRequest request = new ReloginRequest(user);
            apiClient.sendRequest(AppController.getInstance(), request, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Logger.logInfo("onSuccess reLoginUser : " + response);
                    if (WifiClient.getInstance(WifiService.this).getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED
                            && (user.hostname != null && user.hostname.contains(WifiClient.getInstance(WifiService.this).getMacId()))) {
                        // Status 0 means success. An empty login URL clears the flag and returns
                        // early, which skips the balance check below.
                        BaseResponse baseResponse = ResponseParser.parse("ReLoginUserParam", response);
                        if (baseResponse.status == 0) {
                            ReLoginUserResponse reLoginUserResponse = (ReLoginUserResponse) baseResponse;
                            try {
                                if (!TextUtils.isEmpty(reLoginUserResponse.loginUrl)) {
                                    String loginUrl = URLDecoder.decode(reLoginUserResponse.loginUrl, "UTF-8");
                                    finalLogin(loginUrl);
                                } else {
                                    wifiClient.setTryingNetworkLogin(false);
                                    return;
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                wifiClient.setTryingNetworkLogin(false);
                            }
                        } else {
                            wifiClient.setTryingNetworkLogin(false);
                        }

                        // After a login attempt, the balance check refreshes the login status and
                        // limits for this access point.
                        if (user != null) {
                            trackInternetAvailability(user.mobile, user.hostname);
                        }
                    } else {
                        Logger.logInfo("Network may have switch after relogin user : " + user.hostname + ",  WifiClient.getInstance(WifiService.this).getCurrentMacId() : " + WifiClient.getInstance(WifiService.this).getMacId());
                        wifiClient.setTryingNetworkLogin(false);
                    }
                }

                @Override
                public void onError(BaseResponse baseResponse) {
                    Logger.logInfo("onFailure reLoginUser : " + baseResponse);
                    wifiClient.setTryingNetworkLogin(false);
                    // The flag is cleared first, and the balance is refreshed only if the device
                    // is still on the same network.
                    if (WifiClient.getInstance(WifiService.this).getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED
                            && (user.hostname != null && user.hostname.contains(WifiClient.getInstance(WifiService.this).getMacId()))) {
                        if (user != null) {
                            trackInternetAvailability(user.mobile, user.hostname);
                        }
                    } else {
                        Logger.logInfo("Network may have switch relogin failure");
                    }
                }
            });
        } else {
            Logger.logInfo("Network may have switch before relogin user");
            wifiClient.setTryingNetworkLogin(false);
        }
    }

    /**
     * Fetches the final login URL with the blocking SyncHttpClient on the caller's thread, which
     * here is the API client's callback thread. Both outcomes wake ConnectionMonitor to check
     * connectivity again and clear the login flag.
     */
    private void finalLogin(String utlString) {
        Logger.logInfo("final login url : " + utlString);
        SyncHttpClient asyncHttpClient = new SyncHttpClient();
        // Redirects are disabled, so a redirecting portal response lands in onFailure. The 302
        // case is logged there.
        asyncHttpClient.setEnableRedirects(false, true, true);
        RequestParams param = new RequestParams();

        asyncHttpClient.addHeader("User-Agent", "Swap");
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                Logger.logInfo("onSuccess final login url : " + new String(bytes));
                if (ConnectionMonitor.getInstance() != null) {
                    ConnectionMonitor.getInstance().interrupt();
                }
                wifiClient.setTryingNetworkLogin(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable e) {
                Logger.logInfo("onFailue final login url : " + (bytes != null ? new String(bytes) : null));
                if (ConnectionMonitor.getInstance() != null) {
                    ConnectionMonitor.getInstance().interrupt();
                }
                wifiClient.setTryingNetworkLogin(false);

                if (statusCode == 302) {
                    Logger.logInfo("onFailue statuscode is 302");
                }
            }
        };
        asyncHttpClient.get(utlString, responseHandler);
    }

    /**
     * Asks the server for the user's balance at this access point on a new thread and maps the
     * reply to a LoginStatus, plan flag, logged-in flag and limits on wifiClient. It does nothing
     * unless the device is CONNECTED and macId contains the current MAC id. phoneNumber is not
     * used in the request.
     */
    private void trackInternetAvailability(final String phoneNumber, final String macId) {
        if (WifiClient.getInstance(WifiService.this).getConnectionStatus() != WifiClient.ConnectionStatus.CONNECTED
                || macId == null || !macId.contains(WifiClient.getInstance(WifiService.this).getMacId())) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final BalanceRequest balanceRequest = new BalanceRequest(macId);
                ApiClient apiClient = new ApiClient(true);
                Logger.logTagged("TrackInternetAvailabilityThread", "GetUserBalance : " + balanceRequest.toString());
                apiClient.sendRequest(AppController.getInstance(), balanceRequest, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        if (WifiClient.getInstance(WifiService.this).getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED
                                && macId.contains(WifiClient.getInstance(WifiService.this).getMacId())) {
                            Logger.logTagged("TrackInternetAvailabilityThread", "onSuccess getTimeDataLimitForI2E1Network : " + response);
                            BaseResponse baseResponse = ResponseParser.parse("GetUserBalanceParam", response);
                            // A non-zero status leaves everything on wifiClient unchanged.
                            if (baseResponse.status == 0) {
                                UserBalanceResponse userBalanceResponse = (UserBalanceResponse) baseResponse;
                                WifiClient.LoginStatus loginStatus = WifiClient.LoginStatus.PENDING;
                                // Reason strings map one to one to LoginStatus values. An unknown
                                // reason leaves PENDING.
                                switch (userBalanceResponse.reason) {
                                    case "SUCCESS":
                                        loginStatus = WifiClient.LoginStatus.PLAN_ACTIVE;
                                        break;
                                    case "FAILED":
                                        loginStatus = WifiClient.LoginStatus.NOT_A_I2E1_NETWORK;
                                        break;
                                    case "SESSION_EXHAUSTED":
                                        loginStatus = WifiClient.LoginStatus.TIME_LIMIT_EXHAUSTED;
                                        break;
                                    case "DATA_EXHAUSTED":
                                        loginStatus = WifiClient.LoginStatus.DATA_LIMIT_EXHAUSTED;
                                        break;
                                    case "BLOCKED":
                                        loginStatus = WifiClient.LoginStatus.BLOCKED;
                                        break;
                                    case "DEVICE_OFF":
                                        loginStatus = WifiClient.LoginStatus.DEVICE_OFF;
                                        break;
                                    case "NOT_LOGGED_IN":
                                        loginStatus = WifiClient.LoginStatus.NOT_LOGGED_IN;
                                        break;
                                }

                                wifiClient.setLoginStatus(loginStatus);
                                wifiClient.setHaveActivePlan(userBalanceResponse.haveActivePlan);
                                wifiClient.setLoggedIn(userBalanceResponse.paymentAvailable);
                                Logger.logTagged("TrackInternetAvailabilityThread", "haveActivePlan : " + userBalanceResponse.haveActivePlan);

                                // timeLeft is multiplied by 1000, from seconds to milliseconds. A
                                // status of PLAN_ACTIVE without an active plan is downgraded to
                                // NOT_LOGGED_IN.
                                if (userBalanceResponse.haveActivePlan) {
                                    wifiClient.updateLimits(userBalanceResponse.dataLeft, userBalanceResponse.timeLeft * 1000L);
                                } else if (loginStatus == WifiClient.LoginStatus.PLAN_ACTIVE) {
                                    wifiClient.setLoginStatus(WifiClient.LoginStatus.NOT_LOGGED_IN);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(BaseResponse baseResponse) {
                        Logger.logTagged("TrackInternetAvailabilityThread", "onFailure getTimeDataLimitForI2E1Network-1 : " + baseResponse);
                        // A failed request resets the login state only when a captive portal was
                        // found. The limits are then set to -2 for both data and time.
                        if (wifiClient.getInternetStatus() == WifiClient.InternetStatus.CAPTIVE_PORTAL_FOUND) {
                            wifiClient.setLoginStatus(WifiClient.LoginStatus.PENDING);
                            wifiClient.setHaveActivePlan(false);
                            wifiClient.setLoggedIn(false);
                            wifiClient.updateLimits(-2L, -2L);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Gets the daily data and time limits for a marker network and subtracts today's stored usage
     * through applyDataTimeLimits. It is skipped unless connected to this MAC id, and skipped for
     * places with a listing id.
     */
    private void trackLinqWifiLimit(final String macId) {
        if (WifiClient.getInstance(WifiService.this).getConnectionStatus() != WifiClient.ConnectionStatus.CONNECTED
                || macId == null || !macId.contains(WifiClient.getInstance(WifiService.this).getMacId())) {
            Logger.logInfo("Linq Network may have switch before getTimeDataLimitForLinqNetwork");
            return;
        }

        final LocalDatabaseUtils localDatabaseUtils = LocalDatabaseUtils.getInstance(AppController.getInstance());
        final Place place = localDatabaseUtils.getSharedMarker(macId);
        if (place != null && !TextUtils.isEmpty(place.getListingId())) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final LinqAccountingRequest limitRequest = new LinqAccountingRequest(macId);
                ApiClient apiClient = new ApiClient(true);
                // Today's usage is read before the request, so the limits applied in the callback
                // are based on this snapshot.
                final UsageStats usageStats = localDatabaseUtils.getUsageByMac(macId, AppController.getSession().getUserId(), UsageStats.CumulativeType.TODAY);
                Logger.logTagged("TrackInternetAvailabilityThread", "GetLinqWifiLimitParam : " + limitRequest.toString());
                apiClient.sendRequest(AppController.getInstance(), limitRequest, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        if (WifiClient.getInstance(WifiService.this).getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED
                                && macId.contains(WifiClient.getInstance(WifiService.this).getMacId())) {
                            BaseResponse baseResponse = ResponseParser.parse("GetLinqWifiLimitParam", response);
                            if (baseResponse.status == 0) {
                                LinqWifiLimitResponse userBalanceResponse = (LinqWifiLimitResponse) baseResponse;
                                // A reply that is not SUCCESS, and a non-zero status, both apply
                                // dataLimit 1 and timeLimit 0, which leaves 1 byte and no time.
                                if ("SUCCESS".equals(userBalanceResponse.reason)) {
                                    applyDataTimeLimits(macId, usageStats, userBalanceResponse.dataLeft, userBalanceResponse.timeLeft);
                                } else {
                                    applyDataTimeLimits(macId, usageStats, 1, 0);
                                }
                            } else {
                                applyDataTimeLimits(macId, usageStats, 1, 0);
                            }
                        } else {
                            Logger.logInfo("Linq Network may have switch before getTimeDataLimitForLinqNetwork");
                        }
                    }

                    @Override
                    public void onError(BaseResponse baseResponse) {
                        Logger.logTagged("TrackInternetAvailabilityThread", "onFailure getTimeDataLimitForI2E1Network-1 : " + baseResponse);
                        // A failed request falls back to 200 MiB (209,715,200 bytes) and 3600
                        // seconds, minus today's usage.
                        applyDataTimeLimits(macId, usageStats, 200 * 1024 * 1024, 3600);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Turns server limits into the remaining amounts: data in bytes, and time in milliseconds
     * (stored in dataAllotted). It stores and posts them, then runs updateConnectionParams so the
     * new limits take effect at once. Negative inputs mean unlimited and become -1.
     */
    private void applyDataTimeLimits(String macId, UsageStats usageStats, long dataLimit, long timeLimit) {
        long dataAllotted, dataLeft;
        if (dataLimit < 0) {
            dataLeft = -1;
        } else {
            // Data used up is clamped to 1, not 0. Example: a 100 MB limit with 120 MB used leaves
            // 1.
            dataLeft = (dataLimit - usageStats.totalData) < 0 ? 1 : (dataLimit - usageStats.totalData);
        }

        if (timeLimit < 0) {
            dataAllotted = -1;
        } else {
            // timeLimit is in seconds and totalDuration in milliseconds. Example: 3600 s with
            // 1,000,000 ms used leaves 2,600,000 ms; any overrun is clamped to 0.
            dataAllotted = (timeLimit * 1000 - usageStats.totalDuration) < 0 ? 0 : (timeLimit * 1000 - usageStats.totalDuration);
        }

        WifiClient.getInstance(WifiService.this).setLimits(dataLeft, dataAllotted);

        SessionUpdateEvent event = new SessionUpdateEvent(macId, dataLeft, dataAllotted);
        EventBus.getDefault().post(event);
        // Runs on the request's callback thread. updateConnectionParams may stop the service there
        // if the new limits are already used up.
        try {
            if (hotspotConnection != null) {
                updateConnectionParams();
            }
        } catch (DisconnectUserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the foreground notification from the current connection status. CONNECTED shows the
     * data used (PASS sessions only), CONNECTING shows the connecting message, and any other
     * status shows Disconnecting.
     */
    private Notification buildForegroundNotification() {
        String title, contentTitle = null, message = null;
        WifiClient.ConnectionStatus status = WifiClient.getInstance(this).getConnectionStatus();
        Logger.logInfo("buildForegroundNotification : " + WifiClient.getInstance(this).getNetworkClass() + ",  " + WifiClient.getInstance(this).getSsid() + ", " + status);
        if (status == WifiClient.ConnectionStatus.CONNECTED) {
            title = "Linqed to " + "\"" + WifiClient.getInstance(this).getNetworkClass() + "\"";
            contentTitle = "Linqed to " + "\"" + WifiClient.getInstance(this).getNetworkClass() + "\"";

            // Byte counts come from the last updateConnectionParams pass and are formatted by
            // AppUtils into a number and a unit.
            if (hotspotConnection != null && hotspotConnection.getSession() != null && hotspotConnection.getSession().userState == ClientSession.UserState.PASS) {
                final String[] data = AppUtils.formatDataSize((hotspotConnection.getSession().bytesDownloaded + hotspotConnection.getSession().bytesUploaded));
                message = "Data Used : " + data[0] + " " + data[1];
            }
        } else if (status == WifiClient.ConnectionStatus.CONNECTING) {
            title = "Connecting to " + "\"" + WifiClient.getInstance(this).getNetworkClass() + "\"";
            contentTitle = "Connecting to " + "\"" + WifiClient.getInstance(this).getNetworkClass() + "\"";

            message = wifiClient.getConnectingMessage();
        } else {
            title = "Disconnecting : " + "\"" + WifiClient.getInstance(WifiService.this).getNetworkClass() + "\"";
            contentTitle = "Disconnecting : " + "\"" + WifiClient.getInstance(WifiService.this).getNetworkClass() + "\"";
        }

        // The channel id is set both in the builder and with setChannelId. The notification is
        // ongoing, so the user cannot swipe it away while the service runs.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(WifiService.this, "channel_id_wifi");
        nb.setOngoing(true).setSmallIcon(R.drawable.ic_notifications_white_24dp);
        nb.setContentTitle(title).setTicker(contentTitle);
        nb.setChannelId("channel_id_wifi");
        if (message != null) {
            nb.setContentText(message);
        }
        Logger.logInfo("before getPendingIntentUtils");
        // A tap opens the connect intent only when a PendingIntent provider has been registered
        // with WifiServiceManager.
        if (WifiServiceManager.getPendingIntentProvider() != null && WifiServiceManager.getPendingIntentProvider().getConnectIntent() != null) {
            Logger.logInfo("getPendingIntentUtils found");
            nb.setContentIntent(WifiServiceManager.getPendingIntentProvider().getConnectIntent());
        }
        return nb.build();
    }
}
