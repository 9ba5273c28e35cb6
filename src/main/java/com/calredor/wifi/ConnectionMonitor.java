/*
 * Runs a background thread that watches internet reachability on the current Wi-Fi connection. It
 * first waits until the WifiService instance is bound to its network or is gone. It then probes in
 * a loop for as long as WifiClient reports CONNECTED, stores each result on WifiClient, and picks
 * the next wait from that result. checkInternetStatus sends an HTTP probe that does not follow
 * redirects: a 3xx reply means a captive portal, and an I/O failure falls back to ping before the
 * exception type is classified. stopTracking sets a volatile flag and interrupts the thread so the
 * loop can end.
 */
package com.calredor.wifi;

import android.content.Context;
import android.util.Pair;

import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.calredor.others.WifiNetworkInfo;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UrlUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class ConnectionMonitor extends Thread {

    /**
     * Set by each constructor call and cleared when run ends, so getInstance returns null before
     * any monitor is built and after the loop exits.
     */
    private static ConnectionMonitor instance;
    private Context context;
    /**
     * Volatile so that a stopTracking call from another thread is seen by the loops in run without
     * locking.
     */
    private volatile boolean stopRequested = false;

    /**
     * Reset after every probe; the 12 second value is the resting interval for steady results.
     */
    private long sleepInterval = 12000L;

    public ConnectionMonitor(Context c) {
        super("TrackInternetAvailabilityThread");
        instance = this;
        context = c;
    }

    // return the current instance
    public static ConnectionMonitor getInstance() {
        return instance;
    }

    @Override
    public void run() {
        super.run();
        stopRequested = false;
        // wait while the service exists and is not yet bound to the network
        while (!stopRequested && WifiService.getInstance() != null && !WifiService.getInstance().boundToNetwork) {
            try {
                // Polls every 400 ms. An interrupt from stopTracking ends the sleep early, and the
                // loop condition then sees the flag.
                sleep(400L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Looked up once. The loop keeps going only while this client reports CONNECTED.
        WifiClient wC = WifiClient.getInstance(context);
        while (!stopRequested) {
            if(wC.getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED) {
                // Read before the probe so that a change into INTERNET_IS_AVAILABLE can be told
                // apart from a steady available state.
                WifiClient.InternetStatus oldStatus = wC.getInternetStatus();

                // Blocking call: up to 10 s to connect and 10 s to read, plus up to two pings if
                // the request fails.
                Pair<WifiClient.InternetStatus, String> pair = checkInternetStatus("tracking thread", context, false);

                wC.setInternetConnectivityStatus(pair.first, pair.second);
                // Worked cases: UNKNOWN retries after 500 ms; NO_INTERNET → available waits 3 s,
                // and the next available result (old status now available) waits 12 s; no
                // reachability waits 5 s; a captive portal waits 12 s.
                if (pair.first == WifiClient.InternetStatus.UNKNOWN) {
                    sleepInterval = 500L;
                } else if (pair.first == WifiClient.InternetStatus.INTERNET_IS_AVAILABLE &&
                        oldStatus != WifiClient.InternetStatus.INTERNET_IS_AVAILABLE) {
                    sleepInterval = 3000L;
                } else if (pair.first == WifiClient.InternetStatus.NO_INTERNET_REACHABILITY) {
                    sleepInterval = 5000L;
                } else {
                    sleepInterval = 12000L;
                }

                Logger.logTagged("TrackInternetAvailabilityThread", "threadSleep : " + sleepInterval);

            } else {
                // Leaving CONNECTED ends the loop without a stop request.
                stopRequested = false;
                break;
            }

            try {
                // An interrupt from stopTracking wakes this sleep. The exception is only printed,
                // and the while condition then exits.
                sleep(sleepInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        instance = null;
    }

    /**
     * Synchronized and guarded by the flag, so repeated calls interrupt the thread only once.
     */
    public synchronized void stopTracking(String reason) {
        Logger.logTagged("TrackInternetAvailabilityThread", "stopInternetAvailabilityTracking()");

        if (!stopRequested) {
            stopRequested = true;
            try {
                this.interrupt();
            } catch (Exception e) {
            }
        }
    }

    /**
     * @return InternetStatus, Portal URL(if required, null otherwise)
     */
    public static Pair<WifiClient.InternetStatus, String> checkInternetStatus(String reason, Context context, boolean serviceClassName) {
        Logger.logTagged("TrackInternetAvailabilityThread", "isWalledGardenConnection : " + reason);
        URL url = null;
        HttpURLConnection urlc = null;
        Pair<WifiClient.InternetStatus, String> statusPair;
        WifiClient.InternetStatus status;
        String url1;
        try {
            url = new URL(UrlUtils.host("http://captive.apple.com/"));
            urlc = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a portal's 3xx status and Location header stay
            // visible below.
            urlc.setInstanceFollowRedirects(false);
            urlc.setConnectTimeout(10000);
            urlc.setReadTimeout(10000);
            urlc.setUseCaches(false);
            // Sends the request. For HttpURLConnection, a status of 400 or above makes this throw
            // an IOException, so such replies go to the catch block.
            urlc.getInputStream();
            Logger.logTagged("TrackInternetAvailabilityThread", "isWalledGardenConnection status");

            // Any status from 300 to 308 counts as a captive portal, whatever the Location header
            // holds. A status below 300, such as 200 or 204, falls through to available.
            if (urlc.getResponseCode() >= 300 && urlc.getResponseCode()
                    <= 308) {
                WifiClient wC = WifiClient.getInstance(context);
                String mRedirectUrl = urlc.getHeaderField("Location");
                if (mRedirectUrl != null && mRedirectUrl.contains("portal.example")) {
                    // The network type is changed to the probable provider only when the network
                    // is not already one of these three types, is not already marked captive, and
                    // is not known as a non-matching network. Its SSID and MAC are then stored as
                    // a marker in the local database.
                    if (wC.getNetworkType() != WifiNetworkInfo.NetworkProvider.PROBABLE_I2EI &&
                            wC.getNetworkType() != WifiNetworkInfo.NetworkProvider.WANI &&
                            wC.getNetworkType() != WifiNetworkInfo.NetworkProvider.I2E1 &&
                            wC.getInternetStatus() != WifiClient.InternetStatus.CAPTIVE_PORTAL_FOUND &&
                            wC.getLoginStatus() != WifiClient.LoginStatus.NOT_A_I2E1_NETWORK) {
                        WifiClient.getInstance(context).setNetworkType(WifiNetworkInfo.NetworkProvider.PROBABLE_I2EI);
                        LocalDatabaseUtils.getInstance(AppController.getInstance()).insertMarkerIfAbsent(wC.getSsid(),
                                wC.getMacId());
                    }
                }
                // The URL returned with CAPTIVE_PORTAL_FOUND may be null when the reply had no
                // Location header.
                statusPair = new Pair<>(WifiClient.InternetStatus.CAPTIVE_PORTAL_FOUND, mRedirectUrl);
                return statusPair;
            }

            status = WifiClient.InternetStatus.INTERNET_IS_AVAILABLE;
            statusPair = new Pair<>(status, null);


            return statusPair;

        } catch (IOException e) {
            Logger.logTagged("TrackInternetAvailabilityThread", "Walled garden check - probably not a portal: exception " + e);
            // SocketTimeoutException is a subclass of InterruptedIOException, so connect and read
            // timeouts return UNKNOWN here. The monitor then retries after 500 ms.
            if (e instanceof InterruptedIOException) {
                status = WifiClient.InternetStatus.UNKNOWN;
                statusPair = new Pair<>(status, null);
                return statusPair;
            } else {    // an actual IO Exception has occurred, or some thing else (kind of unknown exception)
                // check for Ping connection
                if (isPingReachable()) {
                    Logger.logTagged("TrackInternetAvailabilityThread", "isOnline passed in 1st attempt");
                    status = WifiClient.InternetStatus.INTERNET_IS_AVAILABLE;
                    statusPair = new Pair<>(status, null);
                    return statusPair;
                }
                if (isPingReachable()) {
                    Logger.logTagged("TrackInternetAvailabilityThread", "isOnline passed in 2nd attempt");
                    status = WifiClient.InternetStatus.INTERNET_IS_AVAILABLE;
                    statusPair = new Pair<>(status, null);
                    return statusPair;
                }

                // UnknownHostException and SocketException subclasses such as a refused connection
                // mean no reachability. Other I/O errors, such as an HTTP error status, give
                // UNKNOWN.
                if (e instanceof UnknownHostException || e instanceof SocketTimeoutException || e instanceof SocketException) {
                    status = WifiClient.InternetStatus.NO_INTERNET_REACHABILITY;
                    url1 = null;
                } else {
                    status = WifiClient.InternetStatus.UNKNOWN;
                    url1 = null;
                }
                statusPair = new Pair<>(status, url1);
                return statusPair;
            }
        } finally {
            // Runs on every return path, including the early returns inside the try.
            if (urlc != null) {
                urlc.disconnect();
            }
        }
    }

    /**
     * Runs a one-packet ping with a 5 s wait and blocks until the process ends. It returns true
     * only for exit status 0. Any exception gives false, including exitValue throwing because an
     * interrupted wait left the process running.
     */
    public static boolean isPingReachable() {
        boolean exitValue = false;
        Process p1 = null;
        try {
            p1 = Runtime.getRuntime().exec("ping -c 1 -W 5 " + UrlUtils.address("8.8.8.8"));
            try {
                p1.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int returnVal = p1.exitValue();
            if (returnVal == 0) {
                exitValue = true;
            }
        } catch (Exception ignore) {
        } finally {
            if (p1 != null) {
                // Ends the process and frees its resources even when the wait was interrupted.
                p1.destroy();
            }
        }
        return exitValue;
    }
}
