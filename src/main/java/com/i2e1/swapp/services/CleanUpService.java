/*
 * An IntentService that does its work only when the Wi-Fi service manager is initialized and the
 * phone is verified. It then reads the client's connection status, and unless the client is
 * connected or connecting it launches a separate thread to start outside-connection tracking. All
 * steps log under one shared tag so they can be followed in order.
 */
package com.i2e1.swapp.services;

import android.app.IntentService;
import android.content.Intent;

import com.i2e1.calredor.support.WifiServiceManager;
import com.calredor.wifi.WifiClient;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UserPrefs;

/**
 * Starts tracking the outside connection once the wifi client is neither connected nor connecting
 */
public class CleanUpService extends IntentService {

    public CleanUpService() {
        super("CleanUpService");
    }

    @Override
    public void onCreate() {
        Logger.logTagged("TrackInternetAvailabilityThread", "onCreate CleanUpService");
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.logTagged("TrackInternetAvailabilityThread", "onHandleIntent CleanUpService");
        if (WifiServiceManager.isInitialized(this) && UserPrefs.getInstance(AppController.getInstance()).
                isPhoneVerified()) {
            Logger.logTagged("TrackInternetAvailabilityThread", "onHandleIntent CleanUpService pre conditions clear : " + WifiClient.getInstance(AppController.getInstance()).getConnectionStatus());
            // Example: DISCONNECTED or FAILED passes both comparisons and starts tracking;
            // CONNECTING fails the second comparison and nothing happens.
            if (WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() != WifiClient.ConnectionStatus.CONNECTED
                    && WifiClient.getInstance(AppController.getInstance()).getConnectionStatus() != WifiClient.ConnectionStatus.CONNECTING) {
                Logger.logTagged("TrackInternetAvailabilityThread", "onHandleIntent CleanUpService pre conditiosn 2 clear");
                // A separate thread is used because onHandleIntent returns right after this. The
                // IntentService stops itself once its queue is empty, while the tracking call
                // keeps running on its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logTagged("TrackInternetAvailabilityThread", "before starting startTrackingOutsideConnection");
                        WifiClient.startTrackingOutsideConnection(AppController.getInstance());
                    }
                }).start();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
