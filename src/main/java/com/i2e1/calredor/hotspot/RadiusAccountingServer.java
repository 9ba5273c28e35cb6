/*
 * Answers HTTP requests that carry RADIUS-style accounting fields from hotspot clients, decides
 * whether to accept or reject each device, and keeps the shared session map in HotspotService up
 * to date, using the device's upper-cased MAC as the key. serve passes every request to
 * processAccounting, which branches on the status type. Type 1 must first pass a user-limit check;
 * types 1 and 3 then go through block checks before a ClientSession is created or refreshed; type
 * 2 records final byte counts and removes the user; any other type is simply accepted. The verdict
 * goes back only as response headers on an empty body. A newly pending device gets a background
 * thread that removes it if it is still pending after the approval delay.
 */
package com.i2e1.calredor.hotspot;

import android.content.Context;
import android.text.TextUtils;

import fi.iki.elonen.NanoHTTPD;

import com.i2e1.calredor.event.ItemList;
import com.i2e1.calredor.event.NetworkRecord;
import com.i2e1.calredor.others.ClientSession;
import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.calredor.support.WifiServiceManager;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UrlUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class RadiusAccountingServer extends NanoHTTPD {

    private final String serverName = "RADIUS-SERVER";
    /**
     * Used to reach the context-scoped singletons (session manager, preference store) on every
     * request and inside approval threads.
     */
    private final Context context;

    /**
     * Construction starts the listener at once, so no separate start call is needed. In NanoHTTPD,
     * start(5000, true) sets a 5000 ms socket read timeout and runs the server on daemon threads.
     * If binding fails, the IOException reaches the caller.
     */
    public RadiusAccountingServer(Context context) throws IOException {
        super(UrlUtils.port(1812));
        this.context = context;
        start(5000, true);
        System.out.println("\nRunning! Point your browsers to http://localhost:1812/ \n");
    }

    @Override
    public Response serve(IHTTPSession session) {
        return processAccounting(session);
    }

    /**
     * Every exit returns the same response object, so callers read the outcome only from its
     * headers (access-accept or access-reject, plus reply-message on known rejects).
     */
    public Response processAccounting(IHTTPSession session) {

        // The body stays empty; headers are added to it along each path.
        Response response = newFixedLengthResponse("");
        try {

            Map<String, String> parameters = session.getParms();

            //Data parameters received from client
            String mac = parameters.get("calling-station-id");
            // A null MAC is left as is. Upper-casing makes session keys match however the client
            // cased the address.
            if (mac != null) {
                mac = mac.toUpperCase();
            }

            // These strings are parsed only where they are used. Long.parseLong on a missing value
            // throws NumberFormatException, which the outer catch turns into a reject.
            String dataDownloaded = parameters.get("acct-input-octets");
            String dataUploaded = parameters.get("acct-output-octets");
            String sessionId = parameters.get("swap-user-name");
            String mobile = parameters.get("user-name");
            // A missing or non-numeric status type throws here, before any state is touched, and
            // ends in the catch as a reject.
            int notificationType = Integer.parseInt(parameters.get("acct-status-type"));
            String ipAddress = session.getRemoteIpAddress();

            Logger.logInfo("accountingRequestReceived status : " + notificationType);

            // Short-circuit order matters: the limit check runs only for type 1 and only once an
            // instance exists, because isUserLimitReached dereferences it. Without a service
            // instance, every status type is rejected.
            if (HotspotService.getInstance() == null || (notificationType == 1 && isUserLimitReached())) {
                Logger.logInfo("HotspotService.getInstance().sessions.size() : " + (HotspotService.getInstance() != null ? HotspotService.getInstance().sessions.size() : 0));
                if (HotspotService.getInstance() != null) {
                    for (String temp : HotspotService.getInstance().sessions.keySet()) {
                        Logger.logInfo("connected mac : " + temp);
                    }
                }
                // The manager's block mark is cleared, and cleanupUser removes any session, so a
                // later request starts fresh.
                HotspotSessionManager.getInstance(context).unblockUser(mac);
                response.addHeader("access-reject", "1");
                response.addHeader("reply-message", "ERROR_MAX_ALLOWED_USER_EXCEED");
                cleanupUser(mac);
            } else if (notificationType == 1 || notificationType == 3) {

                // Block checks come before any session update, so even an authorized device is
                // refused. The manager block is one-shot because it is cleared as the reject goes
                // out. The stored network block in PreferenceStore is left in place, so it refuses
                // every later request.
                if (HotspotSessionManager.getInstance(context).isBlocked(mac)) {

                    HotspotSessionManager.getInstance(context).unblockUser(mac);
                    response.addHeader("access-reject", "1");
                    response.addHeader("reply-message", "ERROR_DISCONNECTED_BY_SERVER");
                    cleanupUser(mac);
                    return response;

                } else if (PreferenceStore.getInstance(context).isNetworkBlocked(mac)) {

                    response.addHeader("access-reject", "1");
                    response.addHeader("reply-message", "ERROR_BLOCKED_BY_SERVER");
                    cleanupUser(mac);
                    return response;
                }

                if (HotspotService.getInstance() != null) {

                    // Fast path for an authorized update. It refreshes the timestamp and byte
                    // counts and accepts, without rebuilding the session or posting the client
                    // list event. The reported counts replace the stored ones; they are not added
                    // to them.
                    if (notificationType == 3 && HotspotService.getInstance().isUserAuthorized(mac)) {

                        // an approved client's update still counts: when it was last heard and its usage
                        ClientSession data = HotspotService.getInstance().sessions.get(mac).getSession();
                        data.timestamp = new Date().getTime();
                        data.bytesDownloaded = Long.parseLong(dataDownloaded);
                        data.bytesUploaded = Long.parseLong(dataUploaded);
                        response.addHeader("access-accept", "1");
                        return response;

                    } else {

                        // Invite mode or an invitee number puts the device straight into PASS,
                        // skipping manual approval.
                        boolean isInvitee = HotspotSessionManager.getInstance(context).isInvitee(mobile);

                        HotspotSession detail = null;
                        ClientSession data = null;

                        if (HotspotService.getInstance().sessions.containsKey(mac)) {

                            detail = HotspotService.getInstance().sessions.get(mac);
                            data = detail.getSession();
                            data.timestamp = new Date().getTime();

                            // timestamp moves on every request, but lastSeen moves only on type 1.
                            if (notificationType == 1) {
                                data.lastSeen = data.timestamp;
                            }

                            // A session already marked FAIL is removed and rejected, instead of
                            // being updated.
                            if (data.userState == ClientSession.UserState.FAIL) {
                                HotspotService.getInstance().removeUser(mac, true, false, "user state was FAILED");
                                response.addHeader("access-reject", "1");
                                response.addHeader("reply-message", "ERROR_FAILED");
                                cleanupUser(mac);
                                return response;
                            }

                            // Only an UNAUTHORIZED session is moved back to PENDING, and this
                            // restarts the approval window. PENDING and PASS stay unchanged unless
                            // invite rules apply.
                            if (HotspotSessionManager.getInstance(context).isInviteMode() || isInvitee) {
                                data.userState = ClientSession.UserState.PASS;
                            } else if (data.userState == ClientSession.UserState.UNAUTHORIZED) {
                                data.userState = ClientSession.UserState.PENDING;
                                //Start the approval timeout check
                                scheduleApprovalCheck(detail);
                            }

                            data.sessionId = sessionId;
                            data.mobile = mobile;
                            data.ipAddress = ipAddress;

                        } else {

                            data = new ClientSession();
                            data.mobile = mobile;
                            data.mac = mac;
                            data.hostname = WifiServiceManager.getMacAddress(context, true);

                            if (HotspotSessionManager.getInstance(context).isInviteMode() || isInvitee) {
                                data.userState = ClientSession.UserState.PASS;
                            } else {
                                data.userState = ClientSession.UserState.PENDING;
                            }

                            data.sessionId = sessionId;
                            data.nasId = PreferenceStore.getInstance(context).getNasId();
                            data.timestamp = new Date().getTime();
                            data.ipAddress = ipAddress;

                            // Reverse lookup fills authCode with a host name. On
                            // UnknownHostException it falls back to the raw IP string.
                            try {
                                //Resolve IP address into device name
                                InetAddress.getByName(data.ipAddress);
                                InetAddress ip = InetAddress.getByName(data.ipAddress);
                                data.authCode = ip.getHostName();
                            } catch (UnknownHostException e) {
                                data.authCode = data.ipAddress;
                                e.printStackTrace();
                            }

                            data.dataLimit = HotspotSessionManager.getInstance(context).getPerUserDataLimit();
                            data.timeLimit = -1;
                            data.ssid = HotspotService.getInstance().getSsid();
                            // synced is true exactly when the hotspot passphrase is empty.
                            data.synced = TextUtils.isEmpty(HotspotService.getInstance().getPassphrase());

                            detail = HotspotService.getInstance().addUser(mac, data, true);
                            if (notificationType == 1) {
                                data.lastSeen = data.timestamp;
                            }

                            // Only devices left PENDING get an approval timer; PASS devices never
                            // do.
                            if (data.userState == ClientSession.UserState.PENDING)
                                scheduleApprovalCheck(detail);
                        }

                        // Both branches re-read the entry from the map, so the byte updates below
                        // apply to whatever object the map now holds.
                        detail = HotspotService.getInstance().sessions.get(mac);
                        data = detail.getSession();

                        // With no ClientSession, the bytes go into the service-wide total, e.g.
                        // 1000 down plus 500 up adds 1500 to accumulatedBytes.
                        if (data == null) {
                            HotspotService.getInstance().accumulatedBytes += Long.parseLong(dataDownloaded) + Long.parseLong(dataUploaded);
                        } else {
                            data.bytesDownloaded = Long.parseLong(dataDownloaded);
                            data.bytesUploaded = Long.parseLong(dataUploaded);
                        }

                        // The NetworkRecord event fires only for type 1 while the device awaits
                        // approval, so the interface can show the request.
                        if (notificationType == 1 && data != null && data.userState == ClientSession.UserState.PENDING) {
                            //Show a notification on the visual interface as soon as we get the request
                            EventBus.getDefault().post(new NetworkRecord(ipAddress, mac, sessionId, data.lastSeen));
                        }
                    }

                    // The refreshed active-client list is broadcast after every type 1 or 3
                    // request that takes this path.
                    EventBus.getDefault().post(new ItemList(HotspotService.getActiveClients(context)));
                }

                // Session identity headers go only with type 1 responses. They need the map entry
                // created above, so a missing entry throws into the catch and yields a reject.
                if (notificationType == 1) {
                    //Uses data from HotspotService and hence needs to be called after completion of above statements
                    response.addHeader("swap-provider-session-id", HotspotSessionManager.getInstance(context).getSessionId());
                    response.addHeader("swap-consumer-session-id", HotspotService.getInstance().sessions.get(mac).getConsumerSessionId());
                    response.addHeader("swap-provider-mobile", PreferenceStore.getInstance(context).getUserPhoneNumber());
                    response.addHeader("nas-identifier", PreferenceStore.getInstance(context).getNasId());
                }

                response.addHeader("access-accept", "1");

            } else {

                // Final byte counts are stored or added to the total before removal, and removal
                // happens even when the MAC has no session.
                if (notificationType == 2) {

                    if (HotspotService.getInstance() != null) {

                        if (HotspotService.getInstance().sessions.containsKey(mac)) {

                            ClientSession data = HotspotService.getInstance().sessions.get(mac).getSession();

                            if (data == null) {
                                HotspotService.getInstance().accumulatedBytes += Long.parseLong(dataDownloaded) + Long.parseLong(dataUploaded);
                            } else {
                                data.bytesDownloaded = Long.parseLong(dataDownloaded);
                                data.bytesUploaded = Long.parseLong(dataUploaded);
                            }
                        }

                        //This will happen when user disconnects on this entry
                        HotspotService.getInstance().removeUser(mac, true, false, "stopped by consumer");
                    }
                }

                // Type 2 and any unrecognized status type are both acknowledged with
                // access-accept.
                response.addHeader("access-accept", "1");
            }

        } catch (Exception e) {
            Logger.logInfo("inside exception Server : " + e.getMessage());
            e.printStackTrace();
            // Headers added before the failure stay on the response alongside this reject.
            response.addHeader("access-reject", "1");
        }
        return response;
    }

    /**
     * Counts only once the map size reaches the maximum, then counts sessions that are not
     * UNAUTHORIZED. Example: max 3 with 4 sessions, one of them UNAUTHORIZED, gives 3 and returns
     * true; with two UNAUTHORIZED it gives 2 and returns false. Each entry must have a non-null
     * ClientSession.
     */
    private boolean isUserLimitReached() {

        if (HotspotService.getInstance().sessions.size() >= HotspotSessionManager.getInstance(context).getMaxUsers()) {

            int currentlyAllowed = 0;
            for (String mac : HotspotService.getInstance().sessions.keySet()) {

                ClientSession data = HotspotService.getInstance().sessions.get(mac).getSession();

                if (data.userState != ClientSession.UserState.UNAUTHORIZED) {
                    currentlyAllowed++;
                }
            }

            if (currentlyAllowed >= HotspotSessionManager.getInstance(context).getMaxUsers())
                return true;
        }
        return false;
    }

    /**
     * Works even when the service is gone, so reject paths can call it unconditionally.
     */
    private void cleanupUser(String mac) {
        if (HotspotService.getInstance() != null) {
            HotspotService.getInstance().removeUser(mac, true, false, "access rejected");
        }
    }

    /**
     * Starts one thread per call. After about 20 s from scheduling, the device is removed only if
     * all of these still hold: the hotspot is enabled, the provider session id is unchanged, the
     * map entry for the MAC has the same consumer session id, and it is still PENDING. This keeps
     * a stale timer from removing a reconnected device or touching a new hotspot session.
     */
    private void scheduleApprovalCheck(final HotspotSession session) {

        final long scheduledAt = new Date().getTime();
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // The remaining wait is 20000 ms minus the time since scheduling. Non-positive
                    // values return early, because Thread.sleep throws IllegalArgumentException on
                    // a negative argument. An interrupt skips the rest of the wait and goes
                    // straight to the checks below.
                    long elapsed = 20000L - (new Date().getTime() - scheduledAt);
                    if (elapsed <= 0)
                        return;
                    Thread.sleep(elapsed);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                } catch (IllegalArgumentException e) {
                    return;
                }

                HotspotService service = HotspotService.getInstance();
                HotspotSessionManager manager = HotspotSessionManager.getInstance(context);

                //Logging to check if HotspotService cleared the old session
                if (service != null) {
                    if (service.sessions.containsKey(session.getSession().mac)) {
                        Logger.logInfo("new consumer session id : " + service.sessions.get(session.getSession().mac).getConsumerSessionId());
                        Logger.logInfo("old consumer session id : " + session.getConsumerSessionId());
                    } else
                        Logger.logInfo("no current session found");
                }

                // Each condition guards the next: the map lookups run only after containsKey, and
                // the ids are compared against those captured in the HotspotSession passed in.
                if (service != null && manager != null &&
                        manager.getState() == HotspotSessionManager.HotspotState.HOTSPOT_ENABLED &&
                        manager.getSessionId().equals(session.getProviderSessionId()) &&
                        service.sessions.containsKey(session.getSession().mac) &&
                        service.sessions.get(session.getSession().mac).getConsumerSessionId().equals(session.getConsumerSessionId()) &&
                        service.sessions.get(session.getSession().mac).getSession().userState == ClientSession.UserState.PENDING) {
                    Logger.logInfo("inTimeApprovalCheck : " + session.getSession().mac);
                    //Approval time expired, disconnect the still pending user
                    HotspotService.getInstance().removeUser(session.getSession().mac, true, true, "Time for approval exceeded (in Server.Thread)");
                }
            }

        }).start();
    }
}
