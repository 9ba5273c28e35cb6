/*
 * Process-wide static entry point for the Wi-Fi layer. initialize, given the Application,
 * registers a foreground tracker, and on Android O and later it also registers Wi-Fi broadcast
 * receivers. With fine-location permission it adds a GPS listener and, for users with a stored
 * phone number, starts background tracking of outside connections. It then starts a captive portal
 * download if a network is up. resolveMacAddress loads the device MAC from PreferenceStore or
 * WifiUtils, caches it and marks the manager initialized; getMacAddress triggers that lazily.
 */
package com.i2e1.calredor.support;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.i2e1.calredor.hotspot.WifiAPStateChangeReceiver;
import com.i2e1.calredor.others.CaptivePortalDownloader;
import com.i2e1.calredor.others.ForegroundTracker;
import com.i2e1.calredor.others.HistoryUploader;
import com.calredor.wifi.HotspotConnectionChangeReceiver;
import com.calredor.wifi.ScanResultsAvailableReceiver;
import com.calredor.wifi.WifiClient;
import com.calredor.wifi.WifiStateChangeBroadcastListener;
import com.calredor.wifi.WifiUtils;

public class WifiServiceManager {
    /**
     * Set by any resolveMacAddress call that passes the initialized check, even one that fails. So
     * isStarted can be true while isInitialized is false.
     */
    private static boolean started = false;
    /**
     * Becomes true only after a usable MAC is found. Once it is true, resolveMacAddress returns
     * immediately and never reads the MAC again.
     */
    private static boolean initialized = false;
    /**
     * Cached device MAC, upper-cased whenever it comes from WifiUtils.
     */
    private static String macAddress = null;
    private static ForegroundTracker lifecycleTracker = null;
    private static PendingIntentProvider pendingIntentProvider = null;

    public static void initialize(Application application) {
        lifecycleTracker = new ForegroundTracker();
        application.registerActivityLifecycleCallbacks(lifecycleTracker);

        // From API 26, receivers declared in the manifest no longer get most implicit broadcasts,
        // so these receivers are registered at runtime on the application context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.setPriority(999);
            application.registerReceiver(new WifiStateChangeBroadcastListener(), intentFilter);

            intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            application.registerReceiver(new WifiAPStateChangeReceiver(), intentFilter);

            intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            application.registerReceiver(new HotspotConnectionChangeReceiver(), intentFilter);

            intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            application.registerReceiver(new ScanResultsAvailableReceiver(), intentFilter);
        }

        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // Everything in this block runs only when fine-location permission is already granted,
        // including outside-connection tracking. Without that permission, initialize goes straight
        // to the network check.
        if (ActivityCompat.checkSelfPermission(application, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        locationManager.addGpsStatusListener(new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int eventType) {
                switch (eventType) {
                    case GpsStatus.GPS_EVENT_STARTED:
                        break;

                    case GpsStatus.GPS_EVENT_STOPPED:
                        break;

                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        break;

                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        break;
                }
            }
        });

        // Tracking starts only for a user with a stored phone number. getUserPhoneNumber returns
        // an empty string when none is set, and the isEmpty check catches that case.
        if (PreferenceStore.getInstance(application).getUserPhoneNumber() != null &&
                !PreferenceStore.getInstance(application).getUserPhoneNumber().isEmpty()) {
            // Skipped while WifiClient is connected or connecting. The tracking call runs on a new
            // thread, so initialize does not wait for it.
            if (WifiClient.getInstance(application).getConnectionStatus() != WifiClient.ConnectionStatus.CONNECTED &&
                    WifiClient.getInstance(application).getConnectionStatus() != WifiClient.ConnectionStatus.CONNECTING) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        WifiClient.startTrackingOutsideConnection(application);
                    }
                }).start();
            }
        }
        }

        // Runs regardless of the permission check and the Android version.
        if (WifiUtils.isNetworkConnected(application)) {
            CaptivePortalDownloader.startDownload(application);
        }
    }

    public static boolean isInForeground() {
        // Before initialize creates the tracker, the app is reported as being in the foreground.
        return (lifecycleTracker != null) ? lifecycleTracker.isInForeground() : true;
    }

    public static PendingIntentProvider getPendingIntentProvider() {
        return pendingIntentProvider;
    }

    /**
     * A plain static field: the last provider set wins, and passing null clears it.
     * getPendingIntentProvider returns null until a provider is set.
     */
    public static void setPendingIntentProvider(PendingIntentProvider provider) {
        pendingIntentProvider = provider;
    }

    /**
     * Tries the stored MAC first, then WifiUtils, and persists a freshly read value. If neither
     * gives a usable value, it returns false without setting initialized, so the next call tries
     * again. For example, with an empty store and WifiUtils returning "aa:bb:cc:dd:ee:ff", it
     * caches and stores "AA:BB:CC:DD:EE:FF" and returns true.
     */
    public static boolean resolveMacAddress(Context context, boolean disableAndroidM6Fix) {
        if (initialized) {
            return true;
        }

        started = true;

        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        // PreferenceStore returns an empty string when nothing is stored, and the check below
        // treats that as missing.
        macAddress = preferenceStore.getMacAddress();

        if (macAddress == null || macAddress.isEmpty() || macAddress.equals("02:00:00:00:00:00")) {
            macAddress = WifiUtils.getDeviceMacAddress(context, disableAndroidM6Fix);

            if (macAddress == null || macAddress.isEmpty() || macAddress.equals("02:00:00:00:00:00")) {
                return false;
            }

            macAddress = (macAddress == null) ? macAddress : macAddress.toUpperCase();
            preferenceStore.setMacAddress(macAddress);
        }

        // History is pushed only on the first successful resolve, because later calls return
        // early.
        if (WifiUtils.isNetworkConnected(context)) {
            HistoryUploader.pushHistory(context);
        }

        initialized = true;
        return true;
    }

    /**
     * The context argument is not read; the result is the static flag alone.
     */
    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static boolean isStarted() {
        return started;
    }

    /**
     * If resolving fails, this returns whatever the last lookup produced, which may be null, empty
     * or 02:00:00:00:00:00.
     */
    public static String getMacAddress(Context context, boolean disableAndroidM6Fix) {
        if (!initialized) {
            resolveMacAddress(context, disableAndroidM6Fix);
        }

        return macAddress;
    }

    /**
     * Supplies three PendingIntents, for a notification, a connect action and a disconnect action.
     * It is set through setPendingIntentProvider and read back through getPendingIntentProvider.
     */
    public interface PendingIntentProvider {
        public PendingIntent getNotificationIntent();

        public PendingIntent getConnectIntent();

        public PendingIntent getDisconnectIntent();
    }
}
