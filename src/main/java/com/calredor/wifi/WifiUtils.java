/*
 * Manages the device's saved Wi-Fi configurations through WifiManager: connecting to a chosen
 * SSID, forgetting networks, and reading the current connection, radio and mobile-data state.
 * connectToNetwork is the main path. It picks or builds a WifiConfiguration for an SSID found in
 * WifiClient's scan results and raises its priority above every other saved entry. It then
 * disables any network named as the entry's connect choice, asks the system to reconnect, and
 * writes the chosen id, configuration and any failure back into the WifiClient singleton. The
 * forget helpers remove saved entries by SSID or network id, some only when the SSID passes
 * SsidCodec.isSsidCoded or the marker is a linq marker without a shared listing. Saved SSIDs are
 * compared in quoted form, so each lookup wraps the plain name in double quotes, and the query
 * helpers choose a path by API level, using reflection on non-public framework members in places.
 */
package com.calredor.wifi;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.i2e1.calredor.hotspot.SsidCodec;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.model.Place;
import com.i2e1.swapp.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WifiUtils {
	/**
	 * Ids of networks that connectToNetwork disabled because the target's saved entry named them
	 * as its connect choice; an id is appended on each such disable, and being public and static
	 * the list outlives the call and is visible to other classes, while nothing in this class
	 * removes entries.
	 */
	public static ArrayList<Integer> disconnectedNetworkIds = new ArrayList<Integer>();
	
    /*
     * Connect to desired wifi using SSID and Password
     */
	static void connectToNetwork(Context context, String ssid, String marker_id, String password, String bssid) {
        // Id of the connect-choice network found through reflection; it stays -1 unless that
        // lookup succeeds, and -1 means no other network is disabled before connecting.
        int network_id = -1;
        Logger.logInfo("SSID : " + ssid);

        // The BSSID is only used when a new configuration is built below, where it is stored in
        // this upper-cased form.
        if(bssid != null)
            bssid = bssid.toUpperCase();

        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The result of setWifiEnabled is not checked; the steps below run whether or not the
        // radio has come up yet.
        if(wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED) // enabling wifi if disabled
        	wm.setWifiEnabled(true);

        // Highest priority across all saved entries, not only same-named ones, so that raising the
        // target one above it puts the target ahead of every saved network.
        int maxPriority = 0;
        WifiConfiguration savedConfig = null;

        // scan result for the ssid
        ScanResult scanResult = WifiClient.getInstance(context).getScanResultBySsid(ssid);

        // With no scan result for the SSID nothing is changed and no status is reported to
        // WifiClient; the call only logs.
        if(scanResult == null)
            Logger.logInfo("scan result doesn't exist");
        else {
            List<WifiConfiguration> list = new ArrayList<>();
            try {
                list = wm.getConfiguredNetworks();  // Saved wifi network list in device
                if(list != null) {
                    /* saved wifi network list is not null */
                    for(Iterator<WifiConfiguration> iter = list.iterator(); iter.hasNext(); ) {
                        WifiConfiguration wifiConfiguration = iter.next(); /* saved configuration in device */

                        if (maxPriority < wifiConfiguration.priority)
                            maxPriority = wifiConfiguration.priority;

                        // Stored SSIDs carry quotes, so a plain name Cafe is matched against the
                        // stored text "Cafe" including both quote characters.
                        if (wifiConfiguration.SSID != null
                                && wifiConfiguration.SSID.equals("\"" + ssid + "\"")) { /* If already saved configuration WIFI found */
                            // A same-named entry that ScanResultMatcher.matches rejects is neither
                            // chosen nor removed; it simply stays saved.
                            if (!ScanResultMatcher.matches(scanResult, wifiConfiguration)) {
                                /* saved configuration doesn't match the scan result */
                                Logger.logInfo("scan result doesn't match with configuration");
                                continue;
                            }
                            if (savedConfig != null) {
                                Logger.logInfo("already found network with same config - " + savedConfig.priority);
                            }
                            // Only a strictly higher priority keeps the earlier pick, so a tie
                            // goes to the later entry: priorities 7 then 5 keep the 7, while 5
                            // then 5 keep the second one.
                            if (savedConfig != null && savedConfig.priority > wifiConfiguration.priority) {
                                /* already found network with higher priority is available- ignoring this at the moment */
                                continue;
                            }

                            /* we have a saved network now */
                            savedConfig = wifiConfiguration;

                            // Each accepted candidate is enabled immediately with disableOthers
                            // true; the final choice is enabled again before reconnecting, so a
                            // later winner overrides an earlier one.
                            wm.enableNetwork(savedConfig.networkId, true);
                            Logger.logInfo("already saved wifi - " + savedConfig.toString());
                        } else if (SsidCodec.isSsidCoded(wifiConfiguration.SSID)) {
                            wm.removeNetwork(wifiConfiguration.networkId);
                        }
                    }
                }
            } catch (Exception e1) {
            }

            // Persists the removals and enable calls, including those made before an exception
            // stopped the loop part-way.
            wm.saveConfiguration();
            Logger.logInfo("Saved network id : " + savedConfig);

            // Reads the non-public mNetworkSelectionStatus field and its getConnectChoice method;
            // if either is missing the exception is only printed and network_id stays -1.
            if(savedConfig != null) {
                try {
                    Field f1 = savedConfig.getClass().getDeclaredField("mNetworkSelectionStatus"); // network selection status via reflection
                    f1.setAccessible(true);
                    Object nstatus = f1.get(savedConfig);
                    if (nstatus != null) {
                        String linkedBssid = (String) nstatus.getClass().getMethod("getConnectChoice").invoke(nstatus);
                        if (linkedBssid != null) {
                            // The value is cut from its second character up to its last double
                            // quote, so a quoted Home becomes Home; a value with no quote makes
                            // lastIndexOf return -1, substring throws, and the catch leaves
                            // network_id at -1.
                            String linkedSsid = linkedBssid.substring(1, linkedBssid.lastIndexOf("\""));
                            Logger.logInfo("connect option found :" + linkedSsid);
                            /** finding out the linked network id */
                            for (Iterator<WifiConfiguration> iter = list.iterator(); iter.hasNext(); ) {
                                WifiConfiguration tconfig = iter.next();
                                if (tconfig.SSID != null && tconfig.SSID.equals("\"" + linkedSsid + "\"")) {
                                    // this linked network gets disabled below
                                    network_id = tconfig.networkId;
                                    Logger.logInfo("disabling Network :" + linkedSsid);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(savedConfig == null) {
                // create new wifi configuration (for password based wifi create this configuration and connect)
                savedConfig = new WifiConfiguration();
                if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 26) {
                    savedConfig.SSID = "\"" + ssid + "\"";
                } else {
                    savedConfig.SSID = "\"" + ssid +"\"";
                }

                if(bssid != null && !bssid.isEmpty())
                    savedConfig.BSSID = bssid;

                // A non-empty password builds a WPA/WPA2 personal entry that allows both TKIP and
                // CCMP; the key is wrapped in quotes, which WifiConfiguration reads as an ASCII
                // passphrase rather than a hex key.
                if(password != null && !password.isEmpty()) {
                    savedConfig.status = WifiConfiguration.Status.ENABLED;
                    savedConfig.preSharedKey= "\"" + password + "\"";
                    savedConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    savedConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    savedConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    savedConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    savedConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    savedConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    savedConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                } else {
                    // A null or empty password yields an open entry with key management NONE,
                    // which isOpenNetwork later reports as open.
                    savedConfig.status = WifiConfiguration.Status.ENABLED;
                    savedConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }
                // addNetwork returns -1 when the system rejects the entry, and that -1 sends the
                // method to the FAILED branch further down.
                savedConfig.networkId = wm.addNetwork(savedConfig);
                Logger.logInfo("new create wifi config - " + savedConfig.toString());
                // Entries created here are always marked removable; for a reused entry the flag
                // comes from the remove-and-re-add result in the other branch.
                WifiClient.getInstance(AppController.getInstance()).setConfigurationRemovable(true);
            } else {
                // With fromErrorMethod false, removeSavedNetwork deletes the entry and adds the
                // same object back, returning whether the delete succeeded; it also returns true
                // when nothing matched or it threw.
                WifiClient.getInstance(AppController.getInstance()).setConfigurationRemovable(WifiUtils.removeSavedNetwork(AppController.getInstance(),
                        ssid, false));
                for (WifiConfiguration readded : wm.getConfiguredNetworks()) {   // saved again under a new id
                    // The last saved entry with the same quoted SSID supplies the id; if none
                    // matches, savedConfig keeps the id it had before the re-add.
                    if (readded.SSID != null && readded.SSID.equals(savedConfig.SSID)) savedConfig.networkId = readded.networkId;
                }
            }

            // get connection status
            if(WifiClient.getInstance(context).getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTING) {
                // The chosen id is handed to WifiClient only while its status is CONNECTING.
                WifiClient.getInstance(context).setNetworkId(savedConfig == null ? -1 : savedConfig.networkId);
            }

            // Covers both a reused entry and a newly added one; -1 here means addNetwork failed.
            if(savedConfig != null && savedConfig.networkId != -1) { // With existing configuration or generated configuration
                // Once the highest priority reaches 999999, every saved priority is renumbered 0
                // to n-1 by normalizePriorities, and n becomes the new maximum to beat.
                if(maxPriority >= 999999) {
                    maxPriority = normalizePriorities(context);
                }
                Logger.logInfo("maxPriority : " + maxPriority + ",  network priority : " + savedConfig.priority);
                // Example: saved priorities 3, 8 and 2 with the target at 3 give maxPriority 8, so
                // the target becomes 9 and is stored; a target already at 8 is left unchanged.
                if(savedConfig.priority < maxPriority) {
                    savedConfig.priority = maxPriority + 1;
                    wm.updateNetwork(savedConfig);
                    wm.saveConfiguration();
                }
                Logger.logInfo("updated  network priority : " + savedConfig.toString());
                WifiClient.getInstance(context).setWifiConfiguration(savedConfig);

                // The connect-choice network is disabled and its id recorded before the target is
                // enabled.
                if(network_id != -1) {
                    disconnectedNetworkIds.add(network_id);
                    wm.disableNetwork(network_id);
                }
                wm.enableNetwork(savedConfig.networkId, true);
                // WifiClient is told the connection is auto-connecting only when the target entry
                // is open by isOpenNetwork's test.
                WifiClient.getInstance(context).setAutoConnecting(isOpenNetwork(savedConfig));
                wm.enableNetwork(savedConfig.networkId, true);
                // reconnect only reports whether the request was accepted; false marks FAILED with
                // the same message as the branch where no usable id exists.
                boolean reconnectStatus = wm.reconnect();
                if(!reconnectStatus)
                	WifiClient.getInstance(context).setStatus(WifiClient.ConnectionStatus.FAILED, "Not able to initialize network with available configurations");
            } else {
                WifiClient.getInstance(context).setStatus(WifiClient.ConnectionStatus.FAILED, "Not able to initialize network with available configurations");
            }
        }
    }

    /**
     * Sorts the list in place, lowest priority first, by subtracting priorities inside a raw
     * Comparator that casts each element.
     */
    private static void sortByPriority(List<WifiConfiguration> configs) {
        Collections.sort(configs, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByPriority((WifiConfiguration) o1, (WifiConfiguration) o2);
            }

            public int compareByPriority(WifiConfiguration config1, WifiConfiguration config2) {
                return config1.priority - config2.priority;
            }
        });
    }

    /**
     * Rewrites each saved priority as its rank in ascending order and returns the count;
     * priorities 999999, 10 and 40 become 2, 0 and 1, and 3 is returned.
     */
    private static int normalizePriorities(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configs;
        // Returned as 1 if the list is null or reading or sorting throws; once the loop starts,
        // the full count is returned even if a later update throws.
        int numConfig = 1;
        try {
            configs = wm.getConfiguredNetworks();
            sortByPriority(configs);
            for (int i = 0, len = numConfig = configs.size(); i < len; i++) {
                WifiConfiguration config = configs.get(i);
                config.priority = i;
                wm.updateNetwork(config);
            }
        } catch (Exception e) {
        }
        wm.saveConfiguration();
        return numConfig;
    }

    /**
     * True only when the first saved entry with the scan result's quoted SSID passes
     * ScanResultMatcher; later same-named entries are not examined, and a null scan result, no
     * match or an exception gives false.
     */
    public static boolean hasSavedConfig(Context context, ScanResult scanResult) {
        if(scanResult == null)
            return false;

        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            List<WifiConfiguration> list = wm.getConfiguredNetworks();
            if(list != null) {
                for (Iterator<WifiConfiguration> iter = list.iterator(); iter.hasNext(); ) {
                    WifiConfiguration config = iter.next();
                    if (config.SSID != null && config.SSID.equals("\"" + scanResult.SSID + "\""))
                        return ScanResultMatcher.matches(scanResult, config);
                }
            }
        } catch (Exception e1) {
        }
        return false;
    }


    /**
     * Deletes the first saved entry with the quoted SSID and, unless fromErrorMethod is true, adds
     * the same object straight back; returns the delete result, or true when nothing matches or an
     * exception occurs.
     */
    public static boolean removeSavedNetwork(Context context, String ssid, boolean fromErrorMethod) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            List<WifiConfiguration> list = wm.getConfiguredNetworks();
            for(Iterator<WifiConfiguration> iter = list.iterator(); iter.hasNext();) {
                WifiConfiguration tconfig = iter.next();
                if(tconfig.SSID != null && tconfig.SSID.equals("\"" + ssid + "\"")) {
                    boolean status = wm.removeNetwork(tconfig.networkId);
                    wm.saveConfiguration();
                    // Re-adding happens only after a successful delete, and the result of
                    // addNetwork is not returned; connectToNetwork afterwards finds the re-added
                    // entry by SSID to learn its id.
                    if(status && !fromErrorMethod) {
                        wm.addNetwork(tconfig);
                        wm.saveConfiguration();
                    }
                    return status;
                }
            }
        } catch (Exception e1) {
        }
        return true;
    }

    /**
     * Same lookup as removeSavedNetwork without the re-add: only the first matching entry is
     * deleted and persisted, and true is returned when none matches or an exception occurs.
     */
    public static boolean forgetSsid(Context context, String ssid) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            List<WifiConfiguration> list = wm.getConfiguredNetworks();
            for(Iterator<WifiConfiguration> iter = list.iterator(); iter.hasNext();) {
                WifiConfiguration tconfig = iter.next();
                if(tconfig.SSID != null && tconfig.SSID.equals("\"" + ssid + "\"")) {
                    boolean status = wm.removeNetwork(tconfig.networkId);
                    wm.saveConfiguration();
                    return status;
                }
            }
        } catch (Exception e1) {
        }
        return true;
    }

    /**
     * Deletes entries with this quoted SSID only when the SSID itself passes isSsidCoded or the
     * marker is a linq marker without a shared listing id; other SSIDs stay saved. The device is
     * disconnected afterwards either way, and the result is the last removal attempt, false when
     * no entry qualified.
     */
    public static boolean disconnectAndForget(Context context, String ssid, String marker_id) {
        Logger.logInfo("disconnectAndForget : " + ssid);

        /* disconnect from current wifi */
        final WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        boolean status = false;
        try {
            List<WifiConfiguration> list = wm.getConfiguredNetworks(); // Saved wifi network list in device
            if(list != null) {
                final LocalDatabaseUtils ldu = LocalDatabaseUtils.getInstance(AppController.getInstance());
                // Marker facts are read from the local database once before the loop, since they
                // do not change from entry to entry.
                boolean is_linq = ldu.isLinqMarker(marker_id);
                Place sm = ldu.getSharedMarker(marker_id);
                boolean has_sm = (sm != null && !TextUtils.isEmpty(sm.getListingId()));
                Logger.logInfo("disconnectAndForget saved configuration list is not null");
                for(Iterator<WifiConfiguration> iter = list.iterator(); iter.hasNext();) {
                    WifiConfiguration wc = iter.next();
                    if(wc.SSID != null && wc.SSID.equals("\"" + ssid + "\"")) {
                        Logger.logInfo("disconnectAndForgot removing ssid : " + ssid + ", " + wc.networkId);
                        if(SsidCodec.isSsidCoded(ssid) || (is_linq && !has_sm)) {
                            wm.disableNetwork(wc.networkId);
                            status = wm.removeNetwork(wc.networkId);
                            Logger.logInfo("disconnectAndForget remove status : " + status);
                            // A failed removal is retried once, and the retry's result replaces
                            // status.
                            if(!status)
                                status = wm.removeNetwork(wc.networkId);
                        }
                    }
                }
            } else {
                Logger.logInfo("disconnectAndForget saved configuration list is NULL****");
            }
        }catch(Exception e){
        }
        // Runs after the try, so the saved list is persisted and the device disconnected even when
        // the listing or database lookups threw.
        wm.saveConfiguration();
        wm.disconnect();

        return status;
    }

    /**
     * Disconnects at once on the calling thread, then does the database lookups and removals, by
     * the same rule as disconnectAndForget, on a new thread, so it returns before anything is
     * removed. A null marker_id leads only to logging. The surrounding catch covers the
     * disconnect, the list read and thread start; code inside run() is outside it.
     */
    public static void disconnectAndForgetAsync(Context context, final String ssid,
                                                final String marker_id, String from) {
        Logger.logInfo("disconnectAndForgetAsync : " + ssid + ",  from : " + from);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        /* disconnect from current wifi */
        final WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(marker_id != null) {
            try {
                wm.disconnect();
                // The thread works on this snapshot, read before it starts, rather than reading
                // the saved list again.
                final List<WifiConfiguration> list = wm.getConfiguredNetworks(); // Saved wifi network list in device
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if(list != null) {
                            final LocalDatabaseUtils ldu = LocalDatabaseUtils.getInstance(AppController.getInstance());
                            boolean is_linq = ldu.isLinqMarker(marker_id);
                            Place sm = ldu.getSharedMarker(marker_id);
                            boolean has_sm = (sm != null && !TextUtils.isEmpty(sm.getListingId()));
                            Logger.logInfo("disconnectAndForgetAsync saved configuration list is not null");
                            for(Iterator<WifiConfiguration> iter = list.iterator(); iter.hasNext();) {
                                WifiConfiguration wc = iter.next();
                                if(wc.SSID != null && wc.SSID.equals("\"" + ssid + "\"")) {
                                    Logger.logInfo("disconnectAndForgetAsync removing ssid : " + ssid);
                                    if(SsidCodec.isSsidCoded(ssid) || (is_linq && !has_sm)) {
                                        wm.disableNetwork(wc.networkId);
                                        boolean status = wm.removeNetwork(wc.networkId);
                                        Logger.logInfo("disconnectAndForgetAsync remove status : " + status);
                                        if(!status)
                                            status = wm.removeNetwork(wc.networkId);
                                    }
                                }
                            }
                        } else {
                            Logger.logInfo("disconnectAndForgetAsync saved configuration list is NULL****");
                        }
                        wm.saveConfiguration();
                        Logger.logInfo("disconnectAndForgetAsync thread out");
                    }
                }).start();
            } catch(Exception e) {
                Logger.logInfo("disconnectAndForgetAsync: " + e.getLocalizedMessage());
            }
        }
        Logger.logInfo("disconnectAndForgetAsync out");

    }

    public static void setUp(Context context) {
        // nothing to do
    }

    /**
     * Removes the entry with this id and persists; -1, the id addNetwork gives on failure, returns
     * false without touching WifiManager, and a failed removal or an exception also gives false.
     */
    public static boolean forgetNetworkId(Context context,  int networkId) {
        Logger.logInfo("forgotNetworkId : " + networkId);
        if(networkId == -1)
            return false;

        boolean status = false;
        try {
            /* disconnect from current wifi */
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            status = wm.removeNetwork(networkId);
            wm.saveConfiguration();
        } catch(Exception e) {
        }

        return status;
    }

    /**
     * Same steps and results as forgetNetworkId, including false for -1.
     */
    public static boolean removeNetworkId(Context context,  int networkId) {
        Logger.logInfo("removeNetworkId : " + networkId);
        if(networkId == -1)
            return false;

        boolean status = false;
        try {
        /* disconnect from current wifi */
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            status = wm.removeNetwork(networkId);
            wm.saveConfiguration();
        } catch(Exception e) {
        }

        return status;
    }

    /**
     * Removes every saved entry whose stored, quoted SSID passes isSsidCoded, disabling each first
     * and retrying a failed removal once; unlike the disconnect helpers it does not disconnect the
     * device.
     */
    public static void forgetAllSwapNetworks(Context context) {
        Logger.logInfo("forgetAllSwapNetworks");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        /* disconnect from current wifi */
        final WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        try {
            List<WifiConfiguration> list = wm.getConfiguredNetworks(); // Saved wifi network list in device
            if(list != null) {
                for(Iterator<WifiConfiguration> iter = list.iterator(); iter.hasNext();) {
                    WifiConfiguration wc = iter.next();
                    if(SsidCodec.isSsidCoded(wc.SSID)) {
                        wm.disableNetwork(wc.networkId);
                        boolean status = wm.removeNetwork(wc.networkId);
                        Logger.logInfo("forgetAllSwapNetworks remove status : " + status);
                        if(!status)
                            status = wm.removeNetwork(wc.networkId);
                    }
                }
            } else {
                Logger.logInfo("forgetAllSwapNetworks saved configuration list is NULL****");
            }
        }catch(Exception e){
        }
        wm.saveConfiguration();
    }

    /**
     * Returns setWifiEnabled's result, false when the request to turn the radio off is refused.
     */
    public static boolean disableWifi(Context context) {
        Logger.logInfo("disableWifi");
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.setWifiEnabled(false);
    }

    public static boolean enableWifi(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wm.setWifiEnabled(true);
    }

    /**
     * Reads the hotspot configuration through the non-public getWifiApConfiguration method and
     * returns its SSID; when the method is absent, fails or yields no configuration, the exception
     * is printed and null is returned.
     */
    public static String getWifiApSsid(Context context) {
        Method method;
        WifiConfiguration wifiConfig;
        String ssid = null;

        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            method = wm.getClass().getMethod("getWifiApConfiguration");
            if(method != null) {
                wifiConfig = (WifiConfiguration) method.invoke(wm);
                ssid = wifiConfig.SSID;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ssid;
    }

    /**
     * Picks the connected-Wi-Fi lookup by API level and returns the SSID exactly as WifiInfo gives
     * it, without stripping quotes, or null when not connected or the SSID is empty.
     */
    public static String getConnectedSsid(Context context) {
        WifiInfo connectedWifi = Build.VERSION.SDK_INT >= 21 ? getConnectedWifiInfo(context) :getWifiInfoLegacy(context);

        String ssid = (connectedWifi != null && !connectedWifi.getSSID().isEmpty()) ? connectedWifi.getSSID() : null;

        return ssid;
    }

    /**
     * True only when connected to exactly this SSID, compared in quoted form, and the saved entry
     * carrying the connection's network id allows neither WPA_PSK nor WPA_EAP; the first entry
     * with that id decides, entries with null key management are skipped, and every other case
     * gives false.
     */
    public static boolean isConnectedToOpenNetwork(Context context, String ssid) {
        if(ssid == null)
            return false;

        if(ssid.isEmpty())
            return false;

        WifiInfo connectedWifi = Build.VERSION.SDK_INT >= 21 ? getConnectedWifiInfo(context) :getWifiInfoLegacy(context);

        if(connectedWifi == null)
            return false;

        if(connectedWifi.getSSID().isEmpty())
            return false;

        if(!connectedWifi.getSSID().equals("\"" + ssid + "\""))
            return false;

        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            List<WifiConfiguration> list = wm.getConfiguredNetworks();
            if(list != null) {
                for (Iterator<WifiConfiguration> iter = list.iterator(); iter.hasNext(); ) {
                    WifiConfiguration wc = iter.next();
                    if(wc.networkId != connectedWifi.getNetworkId())
                        continue;

                    if(wc.allowedKeyManagement == null)
                        continue;

                    /* checking key management of the configuration with matching network id */
                    if(!wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) && !wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
                        /* matched configuration is open */
                        return true;
                    }

                    return false;
                }
            }
        } catch (Exception e1) {
        }

        return false;
    }

    /**
     * Open means neither WPA_PSK nor WPA_EAP is allowed, so an entry with only NONE, such as one
     * built by connectToNetwork without a password, counts as open; a null entry or bitset gives
     * false.
     */
    public static boolean isOpenNetwork(WifiConfiguration wc) {
        if(wc == null)
            return false;

        if(wc.allowedKeyManagement == null)
            return false;

        return (!wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
                && !wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));

    }

    /**
     * Null when Wi-Fi is not connected or the BSSID is null or empty; otherwise the BSSID as
     * reported.
     */
    public static String getConnectedBssid(Context context) {
        WifiInfo connectedWifi = Build.VERSION.SDK_INT >= 21 ? getConnectedWifiInfo(context) :getWifiInfoLegacy(context);

        if(connectedWifi == null)
            return null;

        if(connectedWifi.getBSSID() == null)
            return null;

        if(connectedWifi.getBSSID().isEmpty())
            return null;

        return connectedWifi.getBSSID();

    }
    /**
     * Used below API 21: the TYPE_WIFI NetworkInfo must report connected before WifiManager's
     * current connection info is returned, otherwise null.
     */
    private static WifiInfo getWifiInfoLegacy(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null || !networkInfo.isConnected())
            return null;

        WifiInfo info = null;

        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        info = wm.getConnectionInfo();
        return  info;
    }

    /**
     * Walks every network and stops at the first connected one of Wi-Fi type; the info returned is
     * WifiManager's connection info, not data read from that Network object, and it is null below
     * API 21 or when no connected Wi-Fi network exists.
     */
    private static WifiInfo getConnectedWifiInfo(Context context) {
        WifiInfo info = null;
        if (Build.VERSION.SDK_INT >= 21) {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(context.CONNECTIVITY_SERVICE);
            Network[] networks = connectivity.getAllNetworks();

            for (int i = 0; i < networks.length; i++) {
                NetworkInfo ni = connectivity.getNetworkInfo(networks[i]);
                if (ni == null)
                    continue;
                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (!ni.isConnected())
                        continue;

                    WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    info = wm.getConnectionInfo();
                    break;
                }
            }
        }

        return info;
    }

    /**
     * power decides whether a disabled radio is switched on first. From API 23 the address comes
     * from the wlan0 interface, replaced by the connection info's address when only the fallback
     * value was found; before that it is the connection info's address, else the BSSID,
     * upper-cased.
     */
    public static String getDeviceMacAddress(Context context, boolean power) {
        String mac = null;
        WifiManager m_wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (m_wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED) { // enabling wifi if disabled
                if (power)
                    m_wm.setWifiEnabled(true);
            }
            mac = getWlanMacAddress(context); // fetching mac address
            if (mac.equals("02:00:00:00:00:00") && m_wm.getConnectionInfo().getMacAddress() != null) // no wlan0 interface: the Wi-Fi info's address
                mac = m_wm.getConnectionInfo().getMacAddress().toUpperCase();
        } else {
            if (m_wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED) { // enabling wifi if disabled
                if (power)
                    m_wm.setWifiEnabled(true);
            }

            WifiInfo wifiInfo = m_wm.getConnectionInfo();

            // Falls back to the BSSID when no MAC is reported; a null BSSID leaves mac null, which
            // is then returned.
            if (wifiInfo.getMacAddress() != null)
                mac = wifiInfo.getMacAddress().toUpperCase();
            else if (wifiInfo.getBSSID() == null)
                mac = wifiInfo.getBSSID();
            else
                mac = wifiInfo.getBSSID().toUpperCase();

            if(mac != null)
                mac = mac.toUpperCase();
        }
        return mac;
    }

     // for Android M and above(SDK 23)
    private static String getWlanMacAddress(Context context) {
        // Only interfaces named wlan0 or swlan0, ignoring case, are examined; others and any
        // without a hardware address are skipped.
        String interfaceName = "wlan0";
        String result = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!(intf.getName().equalsIgnoreCase(interfaceName) || intf.getName().equalsIgnoreCase("s" + interfaceName))){
                    continue;
                }

                boolean isWlan = intf.getName().equalsIgnoreCase(interfaceName);

                byte[] mac = intf.getHardwareAddress();
                if (mac == null){
                    continue;
                    }

                StringBuilder buf = new StringBuilder();
                // Each byte becomes two uppercase hex digits and a colon, and %X treats a negative
                // byte as unsigned, so -1 prints FF; bytes 0x0A and 0xFF give 0A:FF: before the
                // trailing colon is cut.
                for (byte aMac : mac) {
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                // An swlan0 address is formatted but not kept; only a wlan0 address is stored, the
                // last one if several match.
                if (isWlan) {
                    result = buf.toString().toUpperCase();
                }
            }
        } catch (Exception ex) {
        }
        // When no wlan0 address is found or enumeration throws, the fixed fallback string is
        // returned, and getDeviceMacAddress tests for that same string.
        return result.isEmpty() ? "02:00:00:00:00:00" : result;

    }
    /**
     * Calls getMobileDataEnabled reflectively on the ConnectivityManager's runtime class and
     * assumes data is enabled when the call cannot be made.
     */
    private static boolean isMobileDataEnabledLegacy(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean mobileDataEnabled = true;
        try {
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
        }
        return mobileDataEnabled;

    }
    /**
     * From API 26 asks TelephonyManager.isDataEnabled directly; below that it tries getDataEnabled
     * reflectively and falls back to the ConnectivityManager check when that throws or no
     * TelephonyManager exists. getDeclaredMethod searches only the runtime class itself, so a
     * method declared on a superclass also ends in the fallback.
     */
    public static boolean isMobileDataEnabled(Context context) {
        boolean mobileDataEnabled = true;
        TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyService != null) {
            if(Build.VERSION.SDK_INT >= 26) {
                return telephonyService.isDataEnabled();
            } else {
                try {
                    Class telephonyClass = Class.forName(telephonyService.getClass().getName());
                    Method method = telephonyClass.getDeclaredMethod("getDataEnabled");
                    method.setAccessible(true);
                    mobileDataEnabled = (Boolean) method.invoke(telephonyService);
                } catch (Exception e) {
                    mobileDataEnabled = isMobileDataEnabledLegacy(context);
                }
            }
        } else {
            mobileDataEnabled = isMobileDataEnabledLegacy(context);
        }
        return mobileDataEnabled;
    }

    /**
     * True only when an active network of any transport exists and reports connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isConnected();
    }
}
