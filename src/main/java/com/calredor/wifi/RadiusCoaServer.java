/*
 * A small HTTP server that takes change-of-authorization requests from the RADIUS host, with the
 * attributes carried as request headers. A request from any other address gets an empty
 * access-reject reply. A disconnect message makes WifiClient store the message and disconnect, on
 * a separate thread. An update message pushes new byte and time limits into WifiClient and posts a
 * SessionUpdateEvent. Any parse failure is answered with access-reject, and that includes a
 * missing or non-numeric acct-status-type.
 */
package com.calredor.wifi;

import android.content.Context;

import com.i2e1.calredor.event.DisconnectResult;
import com.i2e1.calredor.event.SessionUpdateEvent;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UrlUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class RadiusCoaServer extends NanoHTTPD {
    private final String serverName = "RADIUS-SERVER";
    private final Context context;
    private final String host;

    /**
     * The port comes from UrlUtils.port(1814). start uses a 5000 ms socket read timeout and a
     * daemon thread, and a failure to bind surfaces as the IOException.
     */
    public RadiusCoaServer(Context context, String host) throws IOException {
        super(UrlUtils.port(1814));
        this.context = context;
        this.host = host;
        start(5000, true);
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession input) {
        // Only the RADIUS host that this client is accounted with may disconnect it or change its limits
        if (!host.equals(input.getRemoteIpAddress())) {
            NanoHTTPD.Response response = newFixedLengthResponse("");
            response.addHeader("access-reject", "1");
            return response;
        }
        return handleCoaRequest(input);
    }

    public NanoHTTPD.Response handleCoaRequest(NanoHTTPD.IHTTPSession input) {
        NanoHTTPD.Response response = newFixedLengthResponse("");
        try {
            final Map<String, String> attrs = input.getHeaders();
            String macString = attrs.get("calling-station-id");
            String mac = macString != null ? macString.toUpperCase() : null;
            String acctInputOctets = attrs.get("acct-input-octets");
            String acctOutputOctets = attrs.get("acct-output-octets");
            String swapSessionId = attrs.get("swap-user-name");
            final String replyMessage = attrs.get("reply-message");
            // The parsed value is not kept, but the parse makes a request without a numeric
            // acct-status-type throw and receive access-reject.
            Integer.parseInt(attrs.get("acct-status-type"));
            if (replyMessage != null) {
                Logger.logInfo("COAClient.message : " + replyMessage);
                if (replyMessage.equals("MESSAGE_DISCONNECT") || replyMessage.equals("MESSAGE_DISCONNECT_DAILY_LIMIT_EXCEED")) {
                    // Runs apart from the request thread, so the access-accept reply does not wait
                    // for the disconnect, which starts after a 100 ms pause. Only
                    // MESSAGE_DISCONNECT posts DisconnectResult; the daily-limit variant
                    // disconnects without an event.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            WifiClient.getInstance(context).setPendingMessage(replyMessage);
                            WifiClient.getInstance(context).disconnect();
                            if (replyMessage.equals("MESSAGE_DISCONNECT")) {
                                EventBus.getDefault().post(new DisconnectResult(DisconnectResult.DisconnectReason.DISCONNECTED_BY_PROVIDER));
                            }
                        }
                    }).start();
                } else if (replyMessage.equals("MESSAGE_UPDATE")) {
                    String maxTotalOctets = attrs.get("chillispot-max-total-octets");
                    // -2 stays when session-timeout is missing or not an integer, and it is passed
                    // on as it is.
                    long sessionTimeoutValue = -2;
                    try {
                        String sessionTimeout = attrs.get("session-timeout");
                        sessionTimeoutValue = Integer.parseInt(sessionTimeout);
                    } catch (Exception ignored) {

                    }
                    // Limits change only when max-total-octets is present and parses as a long; a
                    // bad value is dropped, but the request is still accepted.
                    if (maxTotalOctets != null) {
                        try {
                            WifiClient.getInstance(context).setLimits(Long.parseLong(maxTotalOctets), sessionTimeoutValue);
                            EventBus.getDefault().post(new SessionUpdateEvent(mac, Long.parseLong(maxTotalOctets), sessionTimeoutValue));
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // Reached for every message text, including unknown or absent ones, as long as nothing
            // above threw.
            response.addHeader("access-accept", "1");
        } catch (Exception e) {
            e.printStackTrace();
            response.addHeader("access-reject", "1");
        }
        return response;
    }
}
