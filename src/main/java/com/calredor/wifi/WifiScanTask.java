/*
 * Runs one Wi-Fi scan with a 10 second CountDownTimer as a watchdog. startScan marks the client as
 * SCANNING, starts the timer, takes a scan-only WifiLock and asks WifiManager to scan.
 * onScanComplete receives either result lists or an error string; onFinish passes it the timeout
 * error. It stops the timer, releases the lock and branches to handleScanError or
 * handleScanResults. Results are sorted into WifiNetworkInfo entries by provider, using local
 * marker lookups and SsidCodec, and turned into ScanRecords. Both lists are posted on EventBus,
 * and when auto-connect is scanning, autoConnect picks a target and asks WifiClient to connect.
 * Shared state lives in the WifiClient singleton.
 */
package com.calredor.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;

import com.i2e1.calredor.event.ConnectionResult;
import com.i2e1.calredor.event.DeviceLists;
import com.i2e1.calredor.exceptions.I2E1SdkNotInitializedException;
import com.i2e1.calredor.hotspot.SsidCodec;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.calredor.others.ScanRecord;
import com.i2e1.calredor.others.WifiNetworkInfo;
import com.i2e1.calredor.support.ErrorMessages;
import com.i2e1.calredor.support.PermissionUtils;
import com.i2e1.swapp.activities.PermissionActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UserPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Responsible for scanning Wifi. If no scan result arrives within {@link WifiScanTask#SCAN_TIMEOUT_MILLIS}
 * (10 sec), the scan is reported as failed with a timeout error.
 */
class WifiScanTask extends CountDownTimer {

	/**
	 * Created lazily and without synchronization; the context passed first is kept for the life of
	 * the process.
	 */
	private static WifiScanTask instance;
	private static String TAG = "IConnectWifiScanTask";

	private WifiManager wifiManager;
	private WifiManager.WifiLock wifiLock;

	/**
	 * Used as both the total length and the tick interval of the timer. onTick does nothing, so
	 * only onFinish matters.
	 */
	private static int SCAN_TIMEOUT_MILLIS = 10000;

	private Context context;

	static WifiScanTask getInstance(Context ctx) {
		if(instance == null) {
			instance = new WifiScanTask(ctx);
		}
		return instance;
	}

	private WifiScanTask(Context ctx) {
		super(SCAN_TIMEOUT_MILLIS, SCAN_TIMEOUT_MILLIS);

		context = ctx;
		wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Handles the case where scanning was successfully finished and we have obtained result from Wifi scanning
	 */
	private void handleScanResults(List<ScanResult> allScanResults, List<ScanResult> fullScanResults,
								   List<ScanResult> openScanResults) {
		// Only a SCANNING status moves to SCAN_COMPLETED; any other connection status is left as
		// it is.
		if(WifiClient.getInstance(context).getConnectionStatus() ==
				WifiClient.ConnectionStatus.SCANNING) {
			WifiClient.getInstance(context).setStatus(WifiClient.ConnectionStatus.SCAN_COMPLETED,
					"Wifi Scan Completed");
		}

		ScanResult probableI2e1 = null;
		ArrayList<WifiNetworkInfo> r = new ArrayList<>();
		// Each full result is checked in this order: WANI marker by BSSID, joinable coded SSID
		// (probable provider, reachable), Linq marker (unreachable), and otherwise NONE
		// (reachable).
		if (fullScanResults != null && !fullScanResults.isEmpty()) {
			WaniListStore.getInstance(context);

			for (ScanResult result : fullScanResults) {
				boolean isWani = LocalDatabaseUtils.getInstance(AppController.getInstance()).isWaniMarker(result.BSSID);

				if(isWani) {
					WifiNetworkInfo sr = new WifiNetworkInfo(result, WifiNetworkInfo.NetworkProvider.WANI);
					sr.setReachable(true);  // assume that all wani marker are reachable. quite brittle
                    sr.setLocationName(LocalDatabaseUtils.getInstance(AppController.getInstance()).getMarkerName(result.BSSID));
                    sr.setClientInfo(LocalDatabaseUtils.getInstance(AppController.getInstance()).getRedirectTarget(result.BSSID));
					r.add(sr);
				} else {
					if (SsidCodec.isJoinableNetwork(result)) {
                        WifiNetworkInfo sr = new WifiNetworkInfo(result, WifiNetworkInfo.NetworkProvider.PROBABLE_I2EI);
                        sr.setReachable(true);  // assume that all probable markers are reachable. quite brittle
                        sr.setLocationName(LocalDatabaseUtils.getInstance(AppController.getInstance()).getMarkerName(result.BSSID));
                        r.add(sr);

                        // Level is in dBm, so a higher value is stronger: with -60 and -75, the
                        // -60 result is kept.
                        if(probableI2e1 == null) {
                            probableI2e1 = result;
                        } else {
                            if(probableI2e1.level < result.level) {
                                probableI2e1 = result;
                            }
                        }
                    } else {
                        boolean isLinq = LocalDatabaseUtils.getInstance(AppController.getInstance()).isLinqMarker(result.BSSID);
                        if (isLinq) {
                            WifiNetworkInfo sr = new WifiNetworkInfo(result, WifiNetworkInfo.NetworkProvider.LINQ);
                            sr.setReachable(false);  // assume that all Linq marker are not reachable at the moment
                            r.add(sr);
                        } else {
                            WifiNetworkInfo sr = new WifiNetworkInfo(result, WifiNetworkInfo.NetworkProvider.NONE);
                            sr.setReachable(true);
                            r.add(sr);
                        }
                    }
				}
			}
		}

        // All three lists must be non-null here, because addAll throws NullPointerException on a
        // null list, even though the checks above allow null.
        ArrayList<ScanResult> all = new ArrayList<>();
        all.addAll(allScanResults);
        all.addAll(fullScanResults);
        all.addAll(openScanResults);
        WifiClient.getInstance(context).setScanResults(all);

		// Every open result is marked unreachable. A saved configuration sets loggedIn, which
		// ranks it highest in the auto-connect sort.
		if(openScanResults != null && !openScanResults.isEmpty()) {
			for(ScanResult scan : openScanResults) {
				boolean linq = LocalDatabaseUtils.getInstance(AppController.getInstance()).isLinqMarker(scan.BSSID);
				if (linq) {
					WifiNetworkInfo sr = new WifiNetworkInfo(scan, WifiNetworkInfo.NetworkProvider.LINQ);
					sr.setReachable(false);  // assume that all Linq marker are not reachable at the moment
					r.add(sr);
				} else {
					WifiNetworkInfo sr = new WifiNetworkInfo(scan, WifiNetworkInfo.NetworkProvider.NONE);
					sr.setReachable(false);
					sr.setLoggedIn(WifiUtils.hasSavedConfig(context, scan));
					r.add(sr);
				}
			}
		}


		// Built only from allScanResults and in their order. The cast needs the list to be an
		// ArrayList at runtime, or it throws ClassCastException.
		ArrayList<ScanRecord> scanRecords = instance.toScanRecords((ArrayList<ScanResult>) allScanResults);

		DeviceLists dL = new DeviceLists(scanRecords, r);
		// Subscribers get the device lists before any auto-connect attempt starts.
		EventBus.getDefault().post(dL);

		// Auto-connect runs only while its state is SCANNING or RE_SCANNING.
		if(WifiClient.getInstance(AppController.getInstance()).getAutoConnectStatus() ==
				WifiClient.WifiState.SCANNING || WifiClient.getInstance(AppController.getInstance()).getAutoConnectStatus()
		== WifiClient.WifiState.RE_SCANNING) {
			autoConnect(scanRecords, r);
		}
	}

	/**
	 * If a Wi-Fi SSID is already connected, or the active network is Wi-Fi and connected or
	 * connecting, auto-connect is reset to UNKNOWN. Otherwise one target is chosen and either
	 * connected or left waiting.
	 */
	private void autoConnect(ArrayList<ScanRecord> scanRecords, ArrayList<WifiNetworkInfo> r) {
		if(WifiUtils.getConnectedSsid(AppController.getInstance()) != null) {
			// we are in a connected Wifi
			WifiClient.getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiClient.WifiState.UNKNOWN, "tryAutoConnect");
		} else {
			// check if the active network is Wifi
			ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().
					getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			if(activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
					&& (activeNetwork.getState() == NetworkInfo.State.CONNECTED ||
					activeNetwork.getState() == NetworkInfo.State.CONNECTING)) {
				// the active network is Wifi
				WifiClient.getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiClient.WifiState.UNKNOWN, "tryAutoConnect");
			} else {
				// Connecting on its own needs location permission, a verified phone and Wi-Fi not
				// disabled. Without these, a chosen target only sets WAITING_FOR_CONNECTION.
				boolean smartConnection = PermissionUtils.hasPermission(context, PermissionActivity.locationPermissions)
						&& UserPrefs.getInstance(AppController.getInstance()).isPhoneVerified();

				// no smart connect while Wifi is disabled
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService
                        (Context.WIFI_SERVICE);

                if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                    smartConnection = false;
                }

				WifiNetworkInfo selectedBestOpenNetwork = null;
				ArrayList<WifiNetworkInfo> openNetworks = r;
				if (openNetworks != null && !openNetworks.isEmpty()) {

					// Sorting a copy keeps r, already posted in DeviceLists, in its original
					// order.
					ArrayList<WifiNetworkInfo> openNetworks1 = new ArrayList<>(openNetworks);
					int i = 0;
					int strength = 0;

					Collections.sort(openNetworks1, new Comparator<WifiNetworkInfo> () {
						@Override
						public int compare(WifiNetworkInfo o1, WifiNetworkInfo o2) {
							return compareNetworks(o1, o2);
						}

						// Ranks: unreachable and logged in 3, reachable with the provider constant
						// tested here 2, other reachable 1, unreachable and not logged in 0.
						// Higher rank sorts first, then stronger level. Example: rank 1 at -50
						// against rank 3 at -80 gives 3-1=2, so the rank 3 network comes first.
						public int compareNetworks(WifiNetworkInfo n1, WifiNetworkInfo n2) {
							int r1;
							if (!n1.isReachable()) {
								if (n1.isLoggedIn()) {
									r1 = 3;
								} else {
									r1 = 0;
								}
							} else {
								if (n1.getProvider() == WifiNetworkInfo.NetworkProvider.I2E1) {
									r1 = 2;
								} else {
									r1 = 1;
								}
							}

							int r2;
							if (!n2.isReachable()) {
								if (n2.isLoggedIn()) {
									r2 = 3;
								} else {
									r2 = 0;
								}
							} else {
								if (n2.getProvider() == WifiNetworkInfo.NetworkProvider.I2E1) {
									r2 = 2;
								} else {
									r2 = 1;
								}
							}

							if (r1 == r2) {
								// With equal rank, -70 minus -50 gives -20, so the -50 network
								// sorts first.
								return n2.getScanResult().level - n1.getScanResult().level;
							} else {
								return r2 - r1;
							}
						}
					});
					// take the first network in sorted order whose signal level is not zero
					while (strength == 0 && i < openNetworks1.size()) {
						selectedBestOpenNetwork = openNetworks1.get(i);
						// With 3 levels the result is 0 to 2, and the loop stops at the first
						// nonzero one. If every level is 0, the last entry stays selected with
						// strength 0.
						strength = WifiManager.calculateSignalLevel(selectedBestOpenNetwork.getScanResult().level, 3);
						i++;
					}
				}
				boolean isLowStrength = false;
				int strength1;
				HashMap<String, String> event_properties = new HashMap<>();
				boolean connectedToNonSwappNetwork = false;
				// A logged-in unreachable network at the top of the sort wins over coded-SSID
				// records. Next comes the first ScanRecord, and last a reachable open network.
				if (selectedBestOpenNetwork != null && !selectedBestOpenNetwork.isReachable() &&
						selectedBestOpenNetwork.isLoggedIn()) {
					connectedToNonSwappNetwork = true;
				} else if (scanRecords != null && !scanRecords.isEmpty()) {
					Logger.logInfo("checkOutsideWifiConnection connecting to swap network");
					// Taken in scan order; scanRecords is not sorted by signal here.
					ScanRecord bestSwappNetwork = scanRecords.get(0);
					strength1 = WifiManager.calculateSignalLevel(bestSwappNetwork.getScanResult().level, 3);
					ScanResult bestSwappNetworkScanResult = bestSwappNetwork.getScanResult();

					// Level 0 means the network is too weak, which leads to LOW_STRENGTH_NETWORK
					// below.
					if (strength1 != 0) {
						event_properties.put("SSID", bestSwappNetworkScanResult.SSID);
						event_properties.put("Type", "Swapp");
						event_properties.put("Secured", bestSwappNetwork.isActive() + "");
						event_properties.put("Signal strength", strength1 + "");

						// Only one target is kept on WifiClient: this record, with the
						// open-network choice cleared. The final state check reads both fields.
						WifiClient.getInstance(AppController.getInstance()).scanRecord = bestSwappNetwork;
						WifiClient.getInstance(AppController.getInstance()).wifiNetworkInfo = null;
						if (smartConnection) {
							WifiClient.getInstance(AppController.getInstance()).
									setAutoConnectionStatus(WifiClient.WifiState.CONNECTING, "tryAutoConnect");
							try {
								WifiClient.getInstance(AppController.getInstance()).requestConnection(bestSwappNetworkScanResult.SSID, bestSwappNetworkScanResult.BSSID,
										bestSwappNetworkScanResult.capabilities, null, true);
							} catch (I2E1SdkNotInitializedException e) {
								e.printStackTrace();
								WifiClient.getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiClient.WifiState.WAITING_FOR_CONNECTION,
										"on scan success and Swapp network found");
							}
						} else {
							WifiClient.getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiClient.WifiState.WAITING_FOR_CONNECTION,
									"on scan success and Swapp network found");
						}
					} else {
						isLowStrength = true;
					}
				} else {
					// An unreachable, not logged-in best entry (rank 0) is never chosen.
					if(selectedBestOpenNetwork != null && selectedBestOpenNetwork.isReachable()) {
						connectedToNonSwappNetwork = true;
					}
				}

				if(connectedToNonSwappNetwork) {
					// The flag is set only when selectedBestOpenNetwork is non-null, so these
					// calls cannot see null.
					Logger.logInfo("checkOutsideWifiConnection connecting to nonswap network,  isOpen : " + selectedBestOpenNetwork.isReachable() + ",  ssid : " + selectedBestOpenNetwork.getScanResult().SSID);
					strength1 = WifiManager.calculateSignalLevel(selectedBestOpenNetwork.getScanResult().level, 3);

					if (strength1 != 0) {
						ScanResult bestOpenNetworkScanResult = selectedBestOpenNetwork.getScanResult();
						// user is not in a Swapp network
						event_properties.put("SSID", bestOpenNetworkScanResult.SSID);

						// Providers without a case, such as LINQ, leave the Type entry unset.
						switch (selectedBestOpenNetwork.getProvider()) {
							case WANI:
								event_properties.put("Type", "Wani");
								break;
							case PROBABLE_I2EI:
								event_properties.put("Type", "Acme");
								break;
							case NONE:
								event_properties.put("Type", "other");
								break;
						}

						event_properties.put("Secured", selectedBestOpenNetwork.isReachable() + "");
						event_properties.put("Signal strength", strength1 + "");

						WifiClient.getInstance(AppController.getInstance()).scanRecord = null;
						WifiClient.getInstance(AppController.getInstance()).wifiNetworkInfo = selectedBestOpenNetwork;

						if (smartConnection) {
							WifiClient.getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiClient.WifiState.CONNECTING, "tryAutoConnect");
							try {
								WifiClient.getInstance(AppController.getInstance()).requestConnection(bestOpenNetworkScanResult.SSID, bestOpenNetworkScanResult.BSSID,
										bestOpenNetworkScanResult.capabilities, null, true);
							} catch (I2E1SdkNotInitializedException e) {
								e.printStackTrace();
							}
						} else {
							WifiClient.getInstance(AppController.getInstance()).setAutoConnectionStatus(WifiClient.WifiState.WAITING_FOR_CONNECTION,
									"on scan success and non-Swapp network found");
						}
					} else {
						isLowStrength = true;
					}
				}

				// With no weak target and a state other than CONNECTING, NO_CONNECTABLE_NETWORK is
				// set only if both WifiClient target fields are null. They keep their values from
				// an earlier run when no branch above set them.
				if(isLowStrength) {
					WifiClient.getInstance(AppController.getInstance()).
							setAutoConnectionStatus(WifiClient.WifiState.LOW_STRENGTH_NETWORK, "tryAutoConnect");
				} else {
					if (WifiClient.getInstance(AppController.getInstance()).getAutoConnectStatus() !=  WifiClient.WifiState.CONNECTING) {
						if(WifiClient.getInstance(AppController.getInstance()).scanRecord == null &&
								WifiClient.getInstance(AppController.getInstance()).wifiNetworkInfo == null) {
							WifiClient.getInstance(AppController.getInstance()).
									setAutoConnectionStatus(WifiClient.WifiState.NO_CONNECTABLE_NETWORK, "tryAutoConnect");
						}
                    }
				}
			}
		}
	}

    /**
     * The no-open-networks error maps to NO_NEAR_BY_NETWORK and NO_WIFI. Every other error,
     * including timeout and failure to enable Wi-Fi, maps to SCAN_FAILED or RE_SCAN_FAILED and
     * WIFI_SCAN_FAILED. Each posted flag is true when the status is not SCANNING, read before the
     * status changes at the end.
     */
    private void handleScanError(String error) {
        if (error != null && error.equals("com.i2e1.iconnect.ERROR_NO_OPEN_NETWORKS")) {
            if(WifiClient.getInstance(AppController.getInstance()).getAutoConnectStatus() ==
                    WifiClient.WifiState.SCANNING || WifiClient.getInstance(AppController.getInstance()).getAutoConnectStatus()
                    == WifiClient.WifiState.RE_SCANNING) {
                WifiClient.getInstance(AppController.getInstance()).
                        setAutoConnectionStatus(WifiClient.WifiState.NO_NEAR_BY_NETWORK, "scan onFailure");
            }
            EventBus.getDefault().post(new ConnectionResult(ErrorMessages.getErrorMessage(context, error),
                    WifiClient.ScanStatus.NO_WIFI,
                    WifiClient.getInstance(context).getConnectionStatus() == WifiClient.ConnectionStatus.
                            SCANNING ? false : true));
        } else {
            if(WifiClient.getInstance(AppController.getInstance()).getAutoConnectStatus() ==
                    WifiClient.WifiState.RE_SCANNING) {
                WifiClient.getInstance(AppController.getInstance()).
                        setAutoConnectionStatus(WifiClient.WifiState.RE_SCAN_FAILED, "scan onFailure");
            } else if(WifiClient.getInstance(AppController.getInstance()).getAutoConnectStatus() ==
                    WifiClient.WifiState.SCANNING) {
                WifiClient.getInstance(AppController.getInstance()).
                        setAutoConnectionStatus(WifiClient.WifiState.SCAN_FAILED, "scan onFailure");
            }
            EventBus.getDefault().post(new ConnectionResult(ErrorMessages.getErrorMessage(context, error),
                    WifiClient.ScanStatus.WIFI_SCAN_FAILED,
                    WifiClient.getInstance(context).getConnectionStatus() == WifiClient.ConnectionStatus.
                            SCANNING ? false : true));
        }

        // Runs after the event is posted, so the flag above still saw SCANNING.
        if (WifiClient.getInstance(context).getConnectionStatus() == WifiClient.ConnectionStatus.SCANNING) {
			WifiClient.getInstance(context).setStatus(WifiClient.ConnectionStatus.SCAN_FAILED,
					"Wifi scan failed, please try again");
		}
	}

	void startScan() {
		// Goes ahead if Wi-Fi is enabled or the enable call returns true; otherwise the enabling
		// error is reported at once.
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED || wifiManager.setWifiEnabled(true)) {
			WifiClient.getInstance(context).setStatus(WifiClient.ConnectionStatus.SCANNING, "Wifi scanning started");

			// The timer starts before the scan request, so the 10 s timeout covers the whole scan.
			start();
			try {
				// A lock left from an earlier scan is released before a new one is made. Each new
				// lock is acquired once and released in onScanComplete.
				if (null != wifiLock) {
					if (wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			} catch (Exception ignored) {

			}
			try {
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "WifiScanner");
				wifiLock.setReferenceCounted(true);
				wifiLock.acquire();
			} catch (Exception ignored) {

			}


			// On devices whose model contains this string, Wi-Fi is switched off and on before
			// scanning once more than one scan has failed.
			if (WifiClient.getInstance(context).getScanFailedCount() > 1 &&
					Build.MODEL != null && Build.MODEL.toUpperCase().contains("SM-G935")) {
				wifiManager.setWifiEnabled(false);
				wifiManager.setWifiEnabled(true);
			}

			// The return value is ignored. If no results arrive, onFinish reports the timeout
			// error after 10 s.
			wifiManager.startScan();

		} else {
			onScanComplete("com.i2e1.iconnect.ERROR_ENABLING_WIFI", null, null, null);
		}
	}

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        onScanComplete("com.i2e1.iconnect.ERROR_WIFI_SCAN_TIMEOUT", null, null, null);
    }

    /**
     * Example: a coded SSID that is open but has a saved configuration is inactive, while an
     * uncoded open SSID is active.
     */
    private ArrayList<ScanRecord> toScanRecords(ArrayList<ScanResult> results) {
        ArrayList<ScanRecord> scanRecords = new ArrayList<>(results.size());
        for (ScanResult result : results) {
            /**
             * A Swapp network is active unless it is secured or has a saved configuration.
             * Any other hotspot network is never active. Any other network is active only when not secured.
             */
            boolean isActive = true;
			if(SsidCodec.isSsidCoded(result.SSID)) {
				if(SsidCodec.isSsidCoded(result.SSID)) {
					if (!SsidCodec.isOpenNetwork(result) || WifiUtils.hasSavedConfig(context, result)) {
						isActive = false;
					}
				} else {
					isActive = false;
				}
			} else {
				// if it is not a known type of SSID, assume its a Non swapp network
				if(!SsidCodec.isOpenNetwork(result)) {
					isActive = false;
				}
			}


            // Each record also carries the decoded SSID and the trailing number that SsidCodec
            // reads from the SSID.
            ScanRecord record = new ScanRecord(result, SsidCodec.decodeSsid(result.SSID), SsidCodec.parseTrailingNumber(result.SSID),
                    isActive);

            scanRecords.add(record);
        }

        return scanRecords;
    }

    private void cancelTimeout() {
        cancel();
    }

	/**
	 * Stops the timeout, then handles the error if there is one, else the scan results.
	 */
	void onScanComplete(String error, List<ScanResult> allscanResults, List<ScanResult> fullScanResults,
						List<ScanResult> openScanResults) {
		// Cancels the timer first, so a late onFinish cannot report a timeout after results have
		// arrived.
		cancelTimeout();
		try {
			// The lock is released on both the error path and the result path.
			if (null != wifiLock && wifiLock.isHeld()) {
				wifiLock.release();
			}
		} catch (Exception ignored) {

		}
        if (error != null) {
            handleScanError(error);
        } else {
            handleScanResults(allscanResults, fullScanResults, openScanResults);
        }
	}
}
