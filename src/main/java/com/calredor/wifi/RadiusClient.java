/*
 * Sends accounting for a hotspot session as an HTTP GET whose query parameters carry the
 * attributes, and reads the answer from the response headers. On access-accept, it marks the
 * session PASS and copies limits and session ids from the headers into the session; otherwise it
 * returns the reply-message text. For every host except one fixed name, it also runs a
 * RadiusCoaServer so that host can push disconnects and limit updates. That server is stopped by
 * release or by a request with status 2.
 */
package com.calredor.wifi;

import android.content.Context;

import com.i2e1.calredor.hotspot.HotspotSession;
import com.i2e1.calredor.others.ClientSession;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UrlUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.Date;

public class RadiusClient {
    RadiusCoaServer localServer;
    int port;
    String host;
    private final String clientName = "RADIUS-CLIENT";

    /**
     * If the CoA server cannot start, the client still works but localServer stays null, so the
     * later stop calls are skipped.
     */
    RadiusClient(String host, Context context) {
        this.host = host;
        port = UrlUtils.port(1812);
        if (!host.equals("radius5.hotspot.example")) {
            try {
                localServer = new RadiusCoaServer(context, host);
            } catch (IOException e) {
                Logger.logInfo("Could not start local CoA server : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    String sendAccounting(final HotspotSession session, int acctStatus) {
        try {
            RequestParams params = new RequestParams();
            params.put("user-name", session.getSession().mobile);
            params.put("acct-status-type", acctStatus + "");
            params.put("acct-session-id", session.getSession().email);
            params.put("acct-input-octets", session.getSession().bytesDownloaded + "");
            params.put("acct-output-octets", session.getSession().bytesUploaded + "");
            // loggedAt and the current time are both in milliseconds, so dividing by 1000 gives
            // whole seconds; for example, 125500 ms sends "125".
            long elapsedTime = new Date().getTime() - session.getSession().loggedAt;
            params.put("acct-session-time", (elapsedTime / 1000) + "");
            params.put("calling-station-id", session.getSession().mac);
            params.put("called-station-id", session.getSession().hostname);
            params.put("framed-ip-address", session.getSession().ipAddress);
            params.put("chillispot-app-id", "YOUR_CHILLISPOT_APP_ID");
            params.put("swap-user-name", session.getSession().sessionId);


            // The stop time is sent only when more than five minutes (300000 ms) have passed since
            // the last request; a gap of 400000 ms sends "400". The session timestamp is then
            // reset, so the next gap is measured from this call.
            long newTimeStamp = new Date().getTime();
            long gap = newTimeStamp - session.getSession().timestamp;
            if (gap > (5 * 60 * 1000L)) {
                params.put("chillispot-session-stop-time", (gap / 1000) + "");
            }
            if (acctStatus == 2 && localServer != null) {
                try {
                    localServer.stop();
                } catch (Exception e) {
                }
            }
            session.getSession().timestamp = newTimeStamp;

            // SyncHttpClient runs the handler before get returns, and the array lets the callbacks
            // hand back a value. The array stays null on access-accept, so an accepted request
            // returns null. A rejection returns the reply-message or ERROR_UNKNOWN.
            final String[] reply = new String[1];

            Logger.logInfo("Sending Request to:http://" + host + ":" + port);
            new SyncHttpClient().get("http://" + host + ":" + port, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    for (Header header : headers) {
                        if (header.getName().equals("access-accept")) {
                            session.getSession().userState = ClientSession.UserState.PASS;
                            applyReplyAttributes(session, headers);
                            return;
                        }
                    }
                    reply[0] = findReplyMessage(headers);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    throwable.printStackTrace(System.out);
                    reply[0] = "ERROR_UNKNOWN";
                }
            });
            return reply[0];
        } catch (Exception e) {
            Logger.logInfo("inside exception Client : " + e.getMessage());
            e.printStackTrace();
        }
        return "ERROR_UNKNOWN";
    }

    void release() {
        if (localServer != null) {
            localServer.stop();
        }
    }

    private void applyReplyAttributes(HotspotSession session, Header[] headers) {
        // Headers are matched by exact name; a later duplicate of session-timeout or of an id
        // header overwrites the earlier one.
        long totalLimit = 0;
        for (Header header : headers) {
            if (header.getName().equals("session-timeout")) {
                // session-timeout arrives in seconds and is stored in milliseconds; for example,
                // 3600 becomes 3600000.
                session.getSession().timeLimit = (
                        Integer.parseInt(header.getValue())) * 1000;
            }
            if (header.getName().equals("swap-provider-session-id")) {
                session.setProviderSessionId(header.getValue());
            }
            if (header.getName().equals("swap-consumer-session-id")) {
                session.setConsumerSessionId(header.getValue());
            }
            if (header.getName().equals("swap-provider-mobile")) {
                session.setProviderMobile(header.getValue());
            }
            if (header.getName().equals("nas-identifier")) {
                session.getSession().nasId = header.getValue();
            }
            if (header.getName().equals("chillispot-max-total-gigawords")) {
                // The total byte limit is gigawords times 2^32 plus octets, each read as an
                // unsigned 32-bit value; gigawords 1 and octets 5 give 4294967301. If neither
                // header comes, or both are zero, the existing dataLimit is kept.
                totalLimit = totalLimit + (toUnsigned(Integer.parseInt(header.getValue())) << 32);
            }
            if (header.getName().equals("chillispot-max-total-octets")) {
                totalLimit = totalLimit + (toUnsigned(Integer.parseInt(header.getValue())));
            }
        }
        if (totalLimit > 0) session.getSession().dataLimit = totalLimit;
    }

    private String findReplyMessage(Header[] headers) {
        for (Header header : headers) {
            if (header.getName().equals("reply-message")) {
                return header.getValue();
            }
        }
        return "ERROR_UNKNOWN";
    }

    /**
     * Masks a sign-extended int down to its unsigned 32-bit value; for example, -1 becomes
     * 4294967295.
     */
    private static long toUnsigned(int signed) {
        return ((long) signed) & 0x00000000ffffffffL;
    }
}
