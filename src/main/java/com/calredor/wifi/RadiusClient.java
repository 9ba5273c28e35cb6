package com.calredor.wifi;

import android.content.Context;

import com.i2e1.calredor.hotspot.HotspotSession;
import com.i2e1.calredor.others.ClientSession;
import com.i2e1.swapp.util.Logger;
import com.loopj.android.http.u;

import cz.msebera.android.httpclient.d_2;

import java.io.IOException;
import java.util.Date;

public class RadiusClient {
    RadiusCoaServer localServer;
    int port;
    String host;
    private final String clientName = "RADIUS-CLIENT";

    RadiusClient(String host, Context context) {
        this.host = host;
        port = 1812;
        if (!host.equals("radius5.hotspot.example")) {
            try {
                localServer = new RadiusCoaServer(context);
            } catch (IOException e) {
            }
        }
    }

    String sendAccounting(final HotspotSession session, int acctStatus) {
        try {
            u params = new u();
            params.a("user-name", session.getSession().mobile);
            params.a("acct-status-type", acctStatus + "");
            params.a("acct-session-id", session.getSession().email);
            params.a("acct-input-octets", session.getSession().idleTime + "");
            params.a("acct-output-octets", session.getSession().dataLimit + "");
            long elapsedTime = new Date().getTime() - session.getSession().loggedAt;
            params.a("acct-session-time", (elapsedTime / 1000) + "");
            params.a("calling-station-id", session.getSession().mac);
            params.a("called-station-id", session.getSession().hostname);
            params.a("framed-ip-address", session.getSession().ipAddress);
            params.a("chillispot-app-id", "YOUR_CHILLISPOT_APP_ID");
            params.a("swap-user-name", session.getSession().sessionId);


            long newTimeStamp = new Date().getTime();
            long gap = newTimeStamp - session.getSession().timestamp;
            if (gap > (5 * 60 * 1000L)) {
                params.a("chillispot-session-stop-time", (gap / 1000) + "");
            }
            if (acctStatus == 2 && localServer != null) {
                try {
                    localServer.b();
                } catch (Exception e) {
                }
            }
            session.getSession().timestamp = newTimeStamp;

            final String[] reply = new String[1];

            Logger.logInfo("Sending Request to:http://" + host + ":" + port);
            params.a("http://" + host + ":" + port, new com.loopj.android.http.c() {
                @Override
                public void a(int i, d_2[] headers, byte[] bytes) {
                    for (d_2 header : headers) {
                        if (header.c().equals("access-accept")) {
                            session.getSession().userState = ClientSession.UserState.PASS;
                            applyReplyAttributes(session, headers);
                            return;
                        }
                    }
                    reply[0] = findReplyMessage(headers);
                }

                @Override
                public void a(int i, d_2[] headers, byte[] bytes, Throwable throwable) {
                    throwable.printStackTrace(System.out);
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

    }

    private void applyReplyAttributes(HotspotSession session, d_2[] headers) {
        long totalLimit = 0;
        for (d_2 header : headers) {
            if (header.c().equals("session-timeout")) {
                session.getSession().bytesDownloaded = (
                        Integer.parseInt(header.d())) * 1000;
            }
            if (header.c().equals("swap-provider-session-id")) {
                session.setProviderSessionId(header.d());
            }
            if (header.c().equals("swap-consumer-session-id")) {
                session.setConsumerSessionId(header.d());
            }
            if (header.c().equals("swap-provider-mobile")) {
                session.setProviderMobile(header.d());
            }
            if (header.c().equals("nas-identifier")) {
                session.getSession().nasId = header.d();
            }
            if (header.c().equals("chillispot-max-total-gigawords")) {
                totalLimit = totalLimit + (toUnsigned(Integer.parseInt(header.d())) << 32);
            }
            if (header.c().equals("chillispot-max-total-octets")) {
                totalLimit = totalLimit + (toUnsigned(Integer.parseInt(header.d())));
            }
        }
    }

    private String findReplyMessage(d_2[] headers) {
        for (d_2 header : headers) {
            if (header.c().equals("reply-message")) {
                return header.d();
            }
        }
        return "ERROR_UNKNOWN";
    }

    private static long toUnsigned(int signed) {
        return ((long) signed) & 0x00000000ffffffffL;
    }
}
