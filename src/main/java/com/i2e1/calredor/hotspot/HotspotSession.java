/*
 * Holds one hotspot client's session and links it to an accounting endpoint reached over HTTP
 * through RadiusClient. A session is built either from a live ClientSession, where a RadiusClient
 * exists only if the client has a non-empty IP address, or from a JSON record whose second offsets
 * become absolute times. toJson and toSessionRecord export the same session fields as a JSON
 * object or a swapp model record. sendAccountingStatus and sendDataUpdate send the session as
 * headers and act on RadiusClient's reply: a null reply unblocks the client's MAC or applies new
 * limits, and in the update case any other outcome posts a TokenHolder.
 */
package com.i2e1.calredor.hotspot;

import android.content.Context;

import com.i2e1.calredor.event.SessionUpdateEvent;
import com.i2e1.calredor.event.TokenHolder;
import com.i2e1.calredor.others.ClientSession;
import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.calredor.support.WifiServiceManager;
import com.i2e1.swapp.util.UrlUtils;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HotspotSession implements Serializable {
    /**
     * context and radiusClient are transient, so after Java deserialization both are null and the
     * send methods skip all work on that instance.
     */
    private transient Context context;
    private ClientSession session;
    private transient RadiusClient radiusClient;
    private String providerSessionId, consumerSessionId, providerMobile;

    public HotspotSession(Context context, ClientSession session) {
        this.context = context;
        this.session = session;
        // With no IP, radiusClient stays null and both send methods return without sending.
        if (session.ipAddress != null && !session.ipAddress.isEmpty())
            this.radiusClient = new RadiusClient(session.ipAddress);
    }

    public HotspotSession(Context context, ClientSession session, String providerSessionId, String consumerSessionId, String providerMobile) {
        this(context, session);
        this.providerSessionId = providerSessionId;
        this.consumerSessionId = consumerSessionId;
        this.providerMobile = providerMobile;
    }

    /**
     * Any missing key or wrong type stops parsing at that point, and the exception is only
     * printed. The object may then hold a null session or a partly filled one, and radiusClient is
     * never created here.
     */
    public HotspotSession(Context context, JSONObject data) {
        this.context = context;
        try {
            long sessionStart = data.getLong("secondStartOffset");
            Calendar c = Calendar.getInstance();
            // Offsets are seconds relative to now. For example, an offset of -90 becomes -90000 ms
            // added to the current time, which is 90 seconds ago.
            sessionStart *= 1000;
            sessionStart += c.getTimeInMillis();
            session = new ClientSession(sessionStart);
            session.sessionId = data.getString("name");
            session.nasId = data.getString("nasid");
            session.ssid = data.getString("ssid");
            session.mobile = data.getString("consumerMobile");
            session.hostname = data.getString("providerMac");
            session.mac = data.getString("consumerMac");
            session.bytesUploaded = data.getLong("dataUpload");
            session.bytesDownloaded = data.getLong("dataDownload");
            long sessionEnd = data.getLong("secondEndOffset");
            sessionEnd *= 1000;
            // The end time reuses the same Calendar instant c, so start and end share one
            // reference time.
            session.sessionEnd = sessionEnd + c.getTimeInMillis();
            providerSessionId = data.getString("providerSessionId");
            consumerSessionId = data.getString("consumerSessionId");
            providerMobile = data.getString("providerMobile");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ClientSession getSession() {
        return session;
    }

    public String getProviderSessionId() {
        return providerSessionId;
    }

    public void setProviderSessionId(String providerSessionId) {
        this.providerSessionId = providerSessionId;
    }

    public String getProviderMobile() {
        return providerMobile;
    }

    public void setProviderMobile(String providerMobile) {
        this.providerMobile = providerMobile;
    }

    public String getConsumerSessionId() {
        return consumerSessionId;
    }

    public void setConsumerSessionId(String consumerSessionId) {
        this.consumerSessionId = consumerSessionId;
    }

    /**
     * Keys mostly mirror those the JSON constructor reads, but times are written as formatted
     * dates under sessionStart and sessionEnd instead of second offsets.
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        // Minutes and seconds are unpadded, so 9:05:07 PM prints as 9:5:7 PM, unlike the h:mm:ss
        // form in toSessionRecord.
        final SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:m:s a", Locale.US);
        try {
            data.put("name", session.sessionId);
            data.put("nasid", session.nasId);
            data.put("providerSessionId", providerSessionId);
            data.put("consumerSessionId", consumerSessionId);
            // Written as the string false for every session, not as a boolean.
            data.put("isProviderSession", "false");
            data.put("providerMobile", providerMobile);
            data.put("consumerMobile", session.mobile);
            data.put("providerMac", session.hostname);
            data.put("consumerMac", session.mac);
            data.put("dataUpload", session.bytesUploaded);
            data.put("dataDownload", session.bytesDownloaded);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(session.loggedAt);
            data.put("sessionStart", sdf.format(calendar.getTime()));
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTimeInMillis(session.sessionEnd);
            data.put("sessionEnd", sdf.format(calendar1.getTime()));
            data.put("ssid", session.ssid);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        return data;
    }

    void sendAccountingStatus(String status) {
        // Sends only for sessions in PASS or PENDING that have a RadiusClient and an IP. Otherwise
        // nothing happens.
        if (session != null && (session.userState == ClientSession.UserState.PASS || session.userState == ClientSession.UserState.PENDING)) {
            if (radiusClient != null && session.ipAddress != null) {
                ArrayList<NameValuePair> params = new ArrayList<>();
                try {
                    params.add(new BasicNameValuePair("User-Name", PreferenceStore.getInstance(context).getUserPhoneNumber()));
                    params.add(new BasicNameValuePair("Acct-Status-Type", "1"));
                    params.add(new BasicNameValuePair("Calling-Station-Id", WifiServiceManager.getMacAddress(context, true)));
                    params.add(new BasicNameValuePair("Called-Station-Id", session.mac));
                    params.add(new BasicNameValuePair("Framed-IP-Address", UrlUtils.address("192.168.43.1")));
                    params.add(new BasicNameValuePair("ChilliSpot-App-Id", "YOUR_CHILLISPOT_APP_ID"));
                    if (session.sessionId != null)
                        params.add(new BasicNameValuePair("SWAP-User-Name", session.sessionId));
                    params.add(new BasicNameValuePair("Reply-Message", status));
                    // SyncHttpClient makes this call block. A null reply means the server sent
                    // access-accept, and the client's MAC is then unblocked through
                    // HotspotSessionManager.
                    String response = radiusClient.sendRequest(params);
                    if (response == null) {
                        HotspotSessionManager.getInstance(context).unblockUser(session.mac);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the same headers as sendAccountingStatus, with a fixed MESSAGE_UPDATE message and the
     * limits as text. For example, a dataLimit of 500000000 is sent as ChilliSpot-Max-Total-Octets
     * "500000000".
     */
    void sendDataUpdate(long dataLimit, long timeLimit) {
        if (session != null && (session.userState == ClientSession.UserState.PASS || session.userState == ClientSession.UserState.PENDING)) {
            if (radiusClient != null && session.ipAddress != null) {
                ArrayList<NameValuePair> params = new ArrayList<>();
                try {
                    params.add(new BasicNameValuePair("User-Name", PreferenceStore.getInstance(context).getUserPhoneNumber()));
                    params.add(new BasicNameValuePair("Acct-Status-Type", "1"));
                    params.add(new BasicNameValuePair("Calling-Station-Id", WifiServiceManager.getMacAddress(context, true)));
                    params.add(new BasicNameValuePair("Called-Station-Id", session.mac));
                    params.add(new BasicNameValuePair("Framed-IP-Address", UrlUtils.address("192.168.43.1")));
                    params.add(new BasicNameValuePair("ChilliSpot-App-Id", "YOUR_CHILLISPOT_APP_ID"));
                    if (session.sessionId != null)
                        params.add(new BasicNameValuePair("SWAP-User-Name", session.sessionId));
                    params.add(new BasicNameValuePair("Reply-Message", "MESSAGE_UPDATE"));
                    params.add(new BasicNameValuePair("ChilliSpot-Max-Total-Octets", "" + dataLimit));
                    params.add(new BasicNameValuePair("Session-Timeout", "" + timeLimit));
                    String response = radiusClient.sendRequest(params);
                    // Limits are stored on the session only after acceptance, then a
                    // SessionUpdateEvent is posted. A refusal or an exception posts a TokenHolder
                    // for the MAC instead, and the session keeps its old limits.
                    if (response == null) {
                        session.dataLimit = dataLimit;
                        session.timeLimit = timeLimit;
                        EventBus.getDefault().post(new SessionUpdateEvent(session.mac, dataLimit, timeLimit));
                    } else {
                        EventBus.getDefault().post(new TokenHolder(session.mac));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new TokenHolder(session.mac));
                }
            }
        }
    }

    /**
     * Copies the session into the swapp model record, which is always marked inactive. Start and
     * end each get a Calendar and a text date in M/d/yyyy h:mm:ss a form.
     */
    public com.i2e1.swapp.model.HotspotSession toSessionRecord() {
        final SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
        com.i2e1.swapp.model.HotspotSession s = new com.i2e1.swapp.model.HotspotSession();
        s.setSessionNote(session.nasId);
        s.setNasAddress(providerSessionId);
        s.setConsumerSessionId(consumerSessionId);
        s.setSessionActive(false);
        s.setConsumerIp(providerMobile);
        s.setConsumerMobile(session.mobile);
        s.setNasMac(session.hostname);
        s.setUploadBytes(session.bytesUploaded);
        s.setDownloadBytes(session.bytesDownloaded);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(session.loggedAt);
        s.setSessionStartCalendar(calendar);
        s.setSessionStartDate(sdf.format(calendar.getTime()));
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(session.sessionEnd);
        s.setSessionEndCalendar(calendar1);
        s.setSessionEndDate(sdf.format(calendar1.getTime()));
        // Replaces the nasId set earlier, so the record's note ends up holding the sessionId.
        s.setSessionNote(session.sessionId);
        s.setSsid(session.ssid);
        return s;
    }
}
