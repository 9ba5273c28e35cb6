/*
 * Keeps WifiClient, WifiService and the saved networks in step with Wi-Fi radio and network state
 * broadcasts, but only once a phone number is stored, with the work for each broadcast on a new
 * thread. Turning Wi-Fi off marks the client DISCONNECTED, stops the active service and forgets
 * the old network, and so does losing a connection the client held as CONNECTED or DISCONNECTING.
 * Turning Wi-Fi on resets the hotspot state and forgets swap networks. A CONNECTED state confirms
 * the requested SSID or starts outside-connection tracking, then uploads history.
 */
package com.calredor.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.i2e1.calredor.event.SessionMarker;
import com.i2e1.calredor.hotspot.HotspotSessionManager;
import com.i2e1.calredor.hotspot.SsidCodec;
import com.i2e1.calredor.others.HistoryUploader;
import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.calredor.support.WifiServiceManager;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.Logger;

import org.greenrobot.eventbus.EventBus;

public class WifiStateChangeBroadcastListener extends BroadcastReceiver

{

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PreferenceStore.getInstance(context).getUserPhoneNumber() != null
					&& !PreferenceStore.getInstance(context).getUserPhoneNumber().isEmpty()) {
				try {
					// Fetched on the broadcast thread so the manager exists before the worker
					// runs; a failure is only logged.
					HotspotSessionManager.getInstance(AppController.getInstance());
				} catch (Exception e1) {
					Logger.logInfo(e1.getMessage());
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
							// -1 marks a missing extra. Every valid state, including the
							// transitional ones, posts a SessionMarker before the switch.
							int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
							if (wifiState != -1) {
								EventBus.getDefault().post(new SessionMarker());
								switch (wifiState) {
								case WifiManager.WIFI_STATE_DISABLED:
                                    Logger.logInfo("WifiManager.WIFI_STATE_DISABLED");
									// SSID, BSSID and network id are read before setStatus, so the
									// teardown below uses the values the client held when Wi-Fi
									// went off.
									String oldSsid = WifiClient.getInstance(context).getSsid();
									String oldBssid = WifiClient.getInstance(context).getMacId();
									if (oldSsid != null)
										oldSsid = "" + oldSsid;
									int oldNetworkId = WifiClient.getInstance(context)
											.getNetworkId();
									WifiClient.getInstance(context).setStatus(
											WifiClient.ConnectionStatus.DISCONNECTED, "Wifi WIFI_STATE_DISABLED");
									if (WifiService.getInstance() != null)
										WifiService.getInstance().stopActiveService("WIFI_STATE_DISABLED");
									// If disconnectAndForget returns false and the SSID is coded,
									// the saved entry is removed by its network id instead. An
									// empty BSSID is replaced by a fixed MAC-format string.
									if (oldSsid != null)
										if (!WifiUtils.disconnectAndForget(context, oldSsid,
												TextUtils.isEmpty(oldBssid)?"02:00:00:00:00:00":oldBssid)) {
											if (SsidCodec.isSsidCoded(oldSsid)) {
												boolean value = WifiUtils.forgetNetworkId(context,
														oldNetworkId);
                                                Logger.logInfo("forgotNetworkId : " + value);
                                            }
										}
									break;
								case WifiManager.WIFI_STATE_ENABLED:
									// MAC resolution runs only if WifiServiceManager has not
									// started. Forgetting swap networks and resetting the hotspot
									// state to UNKNOWN happen every time Wi-Fi comes on.
									if (!WifiServiceManager.isStarted())
										WifiServiceManager.resolveMacAddress(context, false);
									WifiUtils.forgetAllSwapNetworks(context);
									try {
										HotspotSessionManager.getInstance(AppController.getInstance())
												.setState(HotspotSessionManager.HotspotState.UNKNOWN);
									} catch (Exception e) {
										Logger.logInfo(e.getMessage());
									}
									break;
								default:
									break;
								}
							}
						} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
							NetworkInfo networkInfo = (NetworkInfo) intent
									.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                            // The NetworkInfo state picks the branch; states other than
                            // DISCONNECTED and CONNECTED do nothing.
                            Logger.logInfo("networkInfo.getState() :> " + networkInfo.getState()
                                    + ", wifiClient.getStatus() : " + WifiClient.getInstance(context).getConnectionStatus());
							switch (networkInfo.getState()) {
							case DISCONNECTED:
                                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                try {
                                    // Ids in disconnectedNetworkIds are re-enabled from the end of
                                    // the list until it is empty; passing false to enableNetwork
                                    // leaves other networks enabled. An exception stops the loop
                                    // and leaves the remaining ids in the list.
                                    while (WifiUtils.disconnectedNetworkIds.size() > 0) {
                                        Integer diconnectedNetId = WifiUtils.disconnectedNetworkIds.remove(WifiUtils.disconnectedNetworkIds.size() - 1);
                                        wifiManager.enableNetwork(diconnectedNetId, false);
                                        Logger.logInfo("enabled Network : " + diconnectedNetId);
                                    }
                                }catch (Exception e){
                                    Logger.logInfo("Exception : " + e.toString());
                                }
                                Logger.logInfo("networkInfo.DISCONNECTED ssids : " + WifiClient.getInstance(context).getSsid() + ",   " + WifiUtils.getConnectedSsid(context));
                                Logger.logInfo("networkInfo.DISCONNECTED status : " + WifiClient.getInstance(context).getConnectionStatus());
                                // Strip surrounding quotes so both SSIDs can be compared
                                String requestedSsid = WifiClient.getInstance(context).getSsid();
                                if (requestedSsid != null && !requestedSsid.isEmpty() && requestedSsid.charAt(0) == '"') {
                                    requestedSsid = requestedSsid.replaceFirst("\"", "");
                                    if(requestedSsid.charAt(requestedSsid.length() -1) == '"') {
                                        requestedSsid = requestedSsid.substring(0, requestedSsid.length() -1);
                                    }
                                }
                                String actuallyConnectedSsid = WifiUtils.getConnectedSsid(context);
                                if (actuallyConnectedSsid != null && !actuallyConnectedSsid.isEmpty() && actuallyConnectedSsid.charAt(0) == '"') {
                                    actuallyConnectedSsid = actuallyConnectedSsid.replaceFirst("\"", "");
                                    if(actuallyConnectedSsid.charAt(actuallyConnectedSsid.length() -1) == '"') {
                                        actuallyConnectedSsid = actuallyConnectedSsid.substring(0, actuallyConnectedSsid.length() -1);
                                    }
                                }
                                Logger.logInfo("networkInfo.DISCONNECTED normalized ssids : " + requestedSsid + ",   " + actuallyConnectedSsid);
								// Still being on the requested SSID while not DISCONNECTING means
								// the disconnect event is ignored.
								if (WifiClient.getInstance(context)
												.getConnectionStatus() != WifiClient.ConnectionStatus.DISCONNECTING
										&& actuallyConnectedSsid != null
										&& actuallyConnectedSsid.equals(requestedSsid)) {
                                    Logger.logInfo("networkInfo.DISCONNECTED isNetworkAvailable : " + WifiUtils.isNetworkConnected(context));
									break;
								} else if (WifiClient.getInstance(context)
										.getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED
										|| WifiClient.getInstance(context)
												.getConnectionStatus() == WifiClient.ConnectionStatus.DISCONNECTING) {
									// The same teardown as WIFI_STATE_DISABLED, applied only when
									// the client was CONNECTED or DISCONNECTING: capture the SSID,
									// BSSID and id, mark DISCONNECTED, stop the service, then
									// forget the network, falling back to the network id for coded
									// SSIDs.
									String oldSsid = WifiClient.getInstance(context).getSsid();
									String oldBssid = WifiClient.getInstance(context).getMacId();
									int oldNetworkId = WifiClient.getInstance(context)
											.getNetworkId();
                                    if(oldSsid != null) {
                                        oldSsid = "" + oldSsid;
                                    }
									WifiClient.getInstance(context).setStatus(
											WifiClient.ConnectionStatus.DISCONNECTED, "Wifi DISCONNECTED");
									if (WifiService.getInstance() != null)
										WifiService.getInstance().stopActiveService("WIFI DISCONNECTED");
									if (oldSsid != null)
										if (!WifiUtils.disconnectAndForget(context, oldSsid,
												TextUtils.isEmpty(oldBssid) ? "02:00:00:00:00:00" : oldBssid)) {
											if (SsidCodec.isSsidCoded(oldSsid)) {
												WifiUtils.forgetNetworkId(context, oldNetworkId);
											}
										}
								}
								break;
							case CONNECTED:
								// Reset on every CONNECTED event, whatever the network type.
								WifiClient.getInstance(context).setCaptivePortalHandled(false);
								 Logger.logInfo("networkInfo.getState inside Connected");
									if (PreferenceStore.getInstance(context).getUserPhoneNumber() != null
											&& !PreferenceStore.getInstance(context).getUserPhoneNumber().isEmpty()) {
                                        Logger.logInfo("networkInfo.getState inside Connected before pushHistoryToserver");
                                        Logger.logInfo("networkInfo.getState inside Connected after pushHistoryToserver");
                                        // SSID matching and the network id reload run only for
                                        // Wi-Fi networks; the history upload runs for any
                                        // connected network type.
                                        boolean switchToMostSuitable = networkInfo != null
												&& networkInfo.getType()
														== ConnectivityManager.TYPE_WIFI;
										if (switchToMostSuitable) {
                                            Logger.logInfo("networkInfo.getState inside Connected first if : " + WifiClient.getInstance(context).getSsid() + ",   " + WifiUtils.getConnectedSsid(context));
                                            // The client SSID is wrapped in quotes before
                                            // comparing, so this matches only when
                                            // getConnectedSsid returns the quoted form.
                                            if (("\"" + WifiClient.getInstance(context).getSsid() + "\"").equals(WifiUtils.getConnectedSsid(context))) {
												WifiClient.ConnectionStatus connectionStatus = WifiClient.getInstance(context).getConnectionStatus();
                                                Logger.logInfo("networkInfo.getState inside Connected ssid matched : " + connectionStatus + ",      " + WifiService.getInstance());
                                                // An existing CONNECTED or DISCONNECTING status is
                                                // not overwritten; the service thread is interrupted
                                                // either way.
                                                if (connectionStatus != WifiClient.ConnectionStatus.CONNECTED
														&& connectionStatus != WifiClient.ConnectionStatus.DISCONNECTING) {
                                                    Logger.logInfo("networkInfo.getState inside Connected ssid matched status updated");
													WifiClient.getInstance(context).setStatus(
															WifiClient.ConnectionStatus.CONNECTED, "Connected to wifi");
												}
												if (WifiService.getInstance() != null)
													WifiService.getInstance().interruptThread();
											} else {
                                                // A different SSID means the connection was made
                                                // outside this client's own request.
                                                WifiClient.startTrackingOutsideConnection(context);
											}
                                            // Called after both branches, for any Wi-Fi
                                            // connection.
                                            WifiClient.getInstance(context).loadNetworkId();
										}
										HistoryUploader.pushHistory(context);
									}
								break;
							default:
								break;
							}
						}
					}
				}).start();
			}
		}
	}
}
