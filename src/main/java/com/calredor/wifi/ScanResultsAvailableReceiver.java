/*
 * Turns a finished Wi-Fi scan into candidate lists for WifiScanTask. It first checks location
 * permission, a stored phone number, that Wi-Fi is on, and the location state. A background thread
 * then keeps the newest result per BSSID, and then one result per SSID, sorted into coded
 * hotspots, joinable partners, open networks and others. Hotspots are ordered by signal and passed
 * along with the roaming list (partners plus open networks) and the others list. If every bucket
 * is empty, an ERROR_NO_OPEN_NETWORKS code is reported instead.
 */
package com.calredor.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.i2e1.calredor.hotspot.SsidCodec;
import com.i2e1.calredor.support.ErrorMessages;
import com.i2e1.calredor.support.PermissionUtils;
import com.i2e1.calredor.support.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanResultsAvailableReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		// The failed-scan counter is reset on every broadcast, before any of the checks below.
		WifiClient.getInstance(context).resetScanFailedCount();
		if (intent != null && WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()) && PermissionUtils.hasPermissions(context, ErrorMessages.LOCATION_PERMISSIONS)
				&& PreferenceStore.getInstance(context).getUserPhoneNumber() != null
				&& !PreferenceStore.getInstance(context).getUserPhoneNumber().isEmpty()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			boolean disable = wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED;
			if (disable) {
				return;
			}

			// Tracking starts before the location check, so it happens even when the results are
			// dropped just below.
			WifiClient.startTrackingOutsideConnection(context);
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// From API 23 on, with GPS off, results are processed only while WifiClient is
			// SCANNING; otherwise the scan is dropped and WifiScanTask gets no callback.
			if (Build.VERSION.SDK_INT >= 23 && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
					WifiClient.getInstance(context).getConnectionStatus() != WifiClient.ConnectionStatus.SCANNING){
				return;
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					if (wifiManager == null) {
						// Without a WifiManager, the task still gets a callback, with an error
						// code and null lists.
						WifiScanTask.getInstance(context).onScanComplete("com.i2e1.iconnect.ERROR_UNKNOWN", null, null, null);
					} else {
                        List<ScanResult> permissionScanResults = wifiManager.getScanResults();

                        List<ScanResult> roamingList = new ArrayList<>();
                        List<ScanResult> hotspotSsidList = new ArrayList<>();
                        List<ScanResult> partnerSsidList = new ArrayList<>();
                        List<ScanResult> othersSsidList = new ArrayList<>();
                        List<ScanResult> alphaOpenSsidList = new ArrayList<>();
                        List<String> scannedSsids = new ArrayList<>();

                        // Keep only the newest result per BSSID
                        Map<String, ScanResult> uniqueBssidMap = new HashMap<>();
                        // Results missing an SSID or a BSSID are skipped. For a repeated BSSID,
                        // the higher timestamp wins; on a tie, the first one seen stays.
                        if (permissionScanResults != null) {
                            for (ScanResult result : permissionScanResults) {
                                if (result.SSID != null && result.BSSID != null) {
                                    if (uniqueBssidMap.containsKey(result.BSSID)) {
                                        if (result.timestamp > uniqueBssidMap.get(result.BSSID).timestamp) {
                                            uniqueBssidMap.put(result.BSSID, result);
                                        }
                                    } else {
                                        uniqueBssidMap.put(result.BSSID, result);
                                    }
                                }
                            }
                        }

                        // HashMap order is unspecified, so when several BSSIDs share an SSID,
                        // which one is kept is not fixed. Blank SSIDs are skipped, and the first
                        // matching branch decides the bucket.
                        for (Map.Entry<String, ScanResult> entry : uniqueBssidMap.entrySet()) {
                            ScanResult result = entry.getValue();
                            if (!scannedSsids.contains(result.SSID) && !result.SSID.trim().isEmpty()) {
                                if (SsidCodec.isSsidCoded(result.SSID)) {
                                    // Coded SSIDs containing '+' are dropped and are not recorded
                                    // in scannedSsids, so they never reach any list.
                                    if (!result.SSID.contains("+")) {
                                        hotspotSsidList.add(result);
                                        scannedSsids.add(result.SSID);
                                    }
                                } else if (SsidCodec.isJoinableNetwork(result)) {
                                    partnerSsidList.add(result);
                                    roamingList.add(result);
                                    scannedSsids.add(result.SSID);
                                } else if (SsidCodec.isOpenNetwork(result)) {
                                    alphaOpenSsidList.add(result);
                                    roamingList.add(result);
                                    scannedSsids.add(result.SSID);
                                } else {
                                    othersSsidList.add(result);
                                    scannedSsids.add(result.SSID);
                                }
                            }
                        }

                        // partnerSsidList and alphaOpenSsidList feed only this emptiness check and
                        // the roaming list. A scan holding only '+'-coded SSIDs counts as empty
                        // and reports the error.
                        if (hotspotSsidList.size() > 0 || partnerSsidList.size() > 0
                                || alphaOpenSsidList.size() > 0 || othersSsidList.size() > 0) {
                            // Strongest signal first
                            class SignalLevelComparator implements Comparator {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    return compareSignal((ScanResult) o1, (ScanResult) o2);
                                }

                                public int compareSignal(ScanResult a, ScanResult b) {
                                    // compareSignalLevel is negative when a is weaker; negating it
                                    // puts stronger signals first. Only the hotspot list is
                                    // sorted.
                                    return WifiManager.compareSignalLevel(a.level, b.level) * -1;
                                }
                            }
                            Collections.sort(hotspotSsidList, new SignalLevelComparator());
                            WifiScanTask.getInstance(context).onScanComplete(null, hotspotSsidList, roamingList, othersSsidList);

                        } else {
                            WifiScanTask.getInstance(context).onScanComplete("com.i2e1.iconnect.ERROR_NO_OPEN_NETWORKS", null, null, null);
                        }
                    }
				}
			}).start();
		}
	}
}
