/*
 * Runs a Wi-Fi hotspot as a foreground IntentService and tracks the devices that join it.
 * onHandleIntent builds the SSID and passphrase, starts the access point and then loops on its
 * worker thread; each pass rereads the ARP table, creates or drops per-MAC HotspotSession entries
 * and stops the service once the shared data or time limit is reached. For every IP listed in the
 * ARP table, a TcpCheckTask probes port 80 and uses ping to decide whether the device is still
 * present. The worker thread, the AsyncTasks and the EventBus subscribers share the sessions map,
 * the host statuses, the ignored and ping lists and the open sockets, so changes to them go
 * through methods synchronized on the service or through the sockets monitor.
 */
package com.i2e1.calredor.hotspot;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.i2e1.calredor.event.ItemList;
import com.i2e1.calredor.hotspot.HotspotSessionManager.HotspotState;
import com.i2e1.calredor.others.ClientSession;
import com.i2e1.calredor.others.HistoryUploader;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.calredor.others.ToastRunnable;
import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.calredor.support.WifiServiceManager;
import com.i2e1.swapp.R;
import com.i2e1.swapp.util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public class HotspotService extends IntentService {

    /**
     * Bytes from sessions that have already been removed; removeUser adds each departing session's
     * upload and download totals here so getTotalUsage still counts them against the data limit.
     * It is reset to 0 when the hotspot starts or restarts.
     */
    protected long accumulatedBytes;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this object; static
     * callers such as getActiveClients reach the sessions through it, and the loop's cleanup
     * checks it so that an older instance never tears down the access point of a newer one.
     */
    private static HotspotService instance;
    /**
     * The thread that runs onHandleIntent; stopMonitoring interrupts it so that a pending sleep of
     * up to 6 s ends at once and the loop sees the stopped flag.
     */
    private Thread workerThread;
    private String ssid; //required ssid
    private String passphrase; //required passphrase which should be used
    private WifiManager wifiManager;
    /**
     * Starts true and becomes false only inside onHandleIntent; stopMonitoring and onTaskRemoved
     * set it back to true, and that ends the monitoring loop.
     */
    private boolean stopped = true;
    private String deviceMac;
    private RadiusAccountingServer radiusServer;
    /**
     * Keyed by upper-case MAC such as "AA:BB:CC:DD:EE:FF"; every lookup has to use that exact form
     * because the map does no normalising of its own.
     */
    protected ConcurrentHashMap<String, HotspotSession> sessions = new ConcurrentHashMap<>();
    /**
     * MACs counted as connected; it is rebuilt at the end of each refreshConnectedUsers pass.
     */
    private ArrayList<String> connectedUsers = new ArrayList<>();
    /**
     * Upper-case MACs of devices that answered ping before they were removed; while a MAC is
     * listed, a connect timeout on port 80 does not re-add it, but a refused connection or a
     * successful connection does.
     */
    private ArrayList<String> ignoredMacs = new ArrayList<>();
    /**
     * Result of the first ping sent to each MAC whose port 80 timed out or refused; true here
     * makes later TcpCheckTasks for that MAC use ping only, and removeUser uses it to fill
     * ignoredMacs.
     */
    private HashMap<String,Boolean> pingResults = new HashMap<>();


    /**
     * Outcome of the last check per IP; any entry for an IP stops refreshConnectedUsers from
     * building a session for it from the ARP table, and clearUsers wipes all of them.
     */
    private enum HostStatus {
        NONE,
        REACHABLE,
        ECONNREFUSED,
        TIME_OUT,
        HOST_UNREACHABLE,
        REQUESTING,
        UNKNOWN
    }

    private HashMap<String, HostStatus> hostStatuses = new HashMap<>();

    /**
     * IPs with a TcpCheckTask in flight, so each IP has at most one check at a time; the task
     * removes its IP when it finishes.
     */
    private ArrayList<String> pendingTcpChecks = new ArrayList<>();


    /**
     * Constructor
     */
    public HotspotService() {
        // The name given here is used for the IntentService's worker thread.
        super("HotSpot Service");
    }

    /**
     * get instance of this service
     */
    protected static HotspotService getInstance() {
        return instance;
    }


    /**
     * override methods
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The application context is used for the WifiManager so the manager does not hold on to
        // the service instance.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }


    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Asks the system to recreate the service if it is killed; the intent has already been
        // queued for onHandleIntent by the super call.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer instance may already have replaced the static reference, so it is cleared only
        // when it still points here.
        if (instance == this) instance = null;
        if (radiusServer != null) try {
            radiusServer.stop();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Id 950 is the same one that onTaskRemoved cancels; the service has to be in the
        // foreground before the long-running loop starts.
        startForeground(950, buildNotification());
        accumulatedBytes = 0;
        // A fresh map is created on each start, so sessions from an earlier run are not carried
        // over.
        sessions = new ConcurrentHashMap<>();

        stopped = false;
        ssid = SsidCodec.buildSsid(this, PreferenceStore.getInstance(this).getUserName());
        // The passphrase is derived from the SSID and this device's MAC, so a client that knows
        // both can compute it.
        passphrase = SsidCodec.encodeSsid(this, ssid, WifiServiceManager.getMacAddress(this, true));
        HotspotUtils.startAp(this, ssid, passphrase);
        Logger.logInfo("new SSID HotspotService : " + ssid);
        deviceMac = WifiServiceManager.getMacAddress(this, true);
        // Recorded so that stopMonitoring, which runs on other threads, can interrupt the sleeps
        // below.
        workerThread = Thread.currentThread();
        try {

            // Each pass either refreshes clients and checks limits while the hotspot is enabled,
            // or polls every 300 ms while it is still coming up or restarting.
            while (!stopped) {
                HotspotSessionManager manager = HotspotSessionManager.getInstance(this);
                if (manager.getState() == HotspotState.HOTSPOT_ENABLED) {
                    // The accounting server is created once per run, on the first pass that finds
                    // the hotspot enabled.
                    if (radiusServer == null) radiusServer = new RadiusAccountingServer(this);
                    refreshConnectedUsers();
                    // -1 means no limit; reaching either the total byte limit (live sessions plus
                    // accumulatedBytes) or the time limit ends monitoring, which sets stopped and
                    // ends the loop.
                    if ((manager.getDataLimit() != -1 && getTotalUsage() >= manager.getDataLimit())
                            || (manager.getTimeLimit() != -1 && manager.isTimeExpired())) {
                        stopMonitoring();
                    } else {
                        try {
                            // Time left until the session's time limit ends; for example, with a
                            // start time of 10 000, a limit of 5 000 and now at 12 500, mills is 2
                            // 500.
                            long mills = (manager.getSessionStartTime() + manager.getTimeLimit())
                                    - new Date().getTime();
                            if (manager.getTimeLimit() == -1 || mills > 0) {
                                // It sleeps 6 s per pass, but with a time limit it wakes 200 ms
                                // after the limit ends if that comes sooner; in the example above
                                // it sleeps min(6000, 2700) = 2700 ms, so expiry is noticed on the
                                // next pass.
                                Thread.sleep(manager.getTimeLimit() != -1 ? Math.min(6000, mills + 200) : 6000);
                            }
                        } catch (InterruptedException ignored) {
                        }
                    }
                } else try {
                    // still enabling or restarting: wait for the hotspot's state to change
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
            }
            // Once the loop has ended, the accounting server is stopped first, before the
            // hotspot's state changes.
            if (radiusServer != null) try {
                radiusServer.stop();
            } catch (Exception ignored) {
            }
            // If another service instance now owns the static reference, the state and the access
            // point belong to it and are left alone.
            if (instance != null && instance != this) return;
            // The state is moved to HOTSPOT_DISABLED unless it is already DISABLING_HOTSPOT,
            // HOTSPOT_DISABLED, FAILED or UNKNOWN, so a failure or an external disable is not
            // overwritten.
            if (HotspotSessionManager.getInstance(this).getState() == HotspotState.DISABLING_HOTSPOT
                    || HotspotSessionManager.getInstance(this).getState() == HotspotState.HOTSPOT_DISABLED
                    || HotspotSessionManager.getInstance(this).getState() == HotspotState.FAILED
                    || HotspotSessionManager.getInstance(this).getState() == HotspotState.UNKNOWN) {

            } else {
                HotspotSessionManager.getInstance(this).setState(HotspotState.HOTSPOT_DISABLED);
            }
            HotspotUtils.stopAp(this);

        }catch (Exception e){
            // Any failure in the loop goes down the same shutdown path as a normal stop, after a
            // toast tells the user something went wrong.
            e.printStackTrace();
            try{
                new ToastRunnable(this,"Something went wrong").run();
            }catch (Exception ex){

            }
            if (instance != null && instance != this) return;
            if (HotspotSessionManager.getInstance(this).getState() == HotspotState.DISABLING_HOTSPOT
                    || HotspotSessionManager.getInstance(this).getState() == HotspotState.HOTSPOT_DISABLED
                    || HotspotSessionManager.getInstance(this).getState() == HotspotState.FAILED
                    || HotspotSessionManager.getInstance(this).getState() == HotspotState.UNKNOWN) {

            } else {
                HotspotSessionManager.getInstance(this).setState(HotspotState.HOTSPOT_DISABLED);
            }
            HotspotUtils.stopAp(this);
        }
    }

    /**
     * user control methods
     */

    protected synchronized boolean isIgnored(String address) {
        boolean result = false;
        if(address != null) {

            // Callers may pass lower-case MACs, while ignoredMacs holds upper-case ones.
            address = address != null ? address.toUpperCase() : address;
            if(ignoredMacs != null) {
                if (ignoredMacs.contains(address)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Creates a session for the MAC and stores it under the upper-case key. When updateList is
     * true it posts the new client list, which the TCP check does; the ARP refresh posts once for
     * the whole pass instead.
     */
    protected synchronized HotspotSession addUser(String address, ClientSession clientSession, boolean updateList) {
        Logger.logInfo("userDetails adding new user : " + address + ", updateList : " + updateList);
        address = address != null ? address.toUpperCase() : address;
        // The session identifier is the client MAC with colons replaced by dashes, then "_" and
        // the current epoch milliseconds, for example "AA-BB-CC-DD-EE-FF_<millis>".
        HotspotSession consumerSession = new HotspotSession(this,clientSession,HotspotSessionManager.getInstance(this).getSessionId(),
                clientSession.mac.replaceAll(":","-")+"_"+ Calendar.getInstance().getTimeInMillis()
                ,PreferenceStore.getInstance(this).getUserPhoneNumber());

        sessions.put(address, consumerSession);
        // Only clients that are not UNAUTHORIZED count as connected at once; refreshConnectedUsers
        // adds PASS and PENDING clients on its next pass.
        if (clientSession.userState != ClientSession.UserState.UNAUTHORIZED) {
            if (connectedUsers == null) connectedUsers = new ArrayList<>();
            connectedUsers.add(address);
        }
        // A MAC that is being tracked again no longer has its timeouts ignored.
        ignoredMacs.remove(address);
        if(updateList){
            EventBus.getDefault().post(new ItemList(getActiveClients(this)));
        }
        return consumerSession;
    }

    //remove all users and uploads consumer session
    protected synchronized void clearUsers(boolean uploadData) {
        // Host statuses are dropped first, so refreshConnectedUsers may build new sessions from
        // ARP rows for any IP again.
        hostStatuses.clear();
        try {
            if (getInstance() != null) {
                ConcurrentHashMap<String, HotspotSession> updatedList = getInstance().sessions;
                if (updatedList != null) {
                    for (String item : updatedList.keySet()) {
                        // Passing false for both flags means no per-user list posts and no
                        // disconnect messages; removeUser still saves each session and adds its
                        // bytes to accumulatedBytes.
                        removeUser(item, false, false, "removing all users");
                    }
                }
            }
            if (uploadData) {
                // Sends the locally stored session history once every session has been written by
                // removeUser.
                HistoryUploader.pushHistory(this);

            }
        } catch (Exception ignored) {
        }
    }


    protected synchronized void removeUser(String address, boolean postList, boolean clear, String reason) {
        // Addresses are stored upper-case, so the lookup below normalises the address first.
        if (address == null) return;
        address = address != null ? address.toUpperCase() : address;
        HotspotSession consumerSession = sessions.remove(address);
        Logger.logInfo("userDetails removeUser : "+address+",  reason : "+reason+",  consumerSession : "+consumerSession);
        EventBus.getDefault().post(new ItemList(getActiveClients(this)));
        // A device that answered ping goes onto the ignore list, so a later port-80 timeout for it
        // will not bring it back; its ping result is then forgotten.
        if(pingResults.containsKey(address) && pingResults.get(address)){
            Logger.logInfo("ignoreMacList.add : "+address);
            ignoredMacs.add(address);
        }
        pingResults.remove(address);
        if (consumerSession == null) {
            // With no tracked session, the only remaining effect is to lift any block the session
            // manager holds for this address.
            HotspotSessionManager.getInstance(this).unblockUser(address);
        } else {
            // The session end time is stamped before the session is written to the local database,
            // so the stored record is complete.
            consumerSession.getSession().sessionEnd = new Date().getTime();
            LocalDatabaseUtils.getInstance(this).insertConsumerSession(consumerSession,false,true);
            // The disconnect message is sent on its own thread because this method holds the
            // service lock and may run on the main thread.
            if (clear) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        consumerSession.sendAccountingStatus("MESSAGE_DISCONNECT");
                    }
                }).start();
            }
            ClientSession clientSession = consumerSession.getSession();
            // The departing client's traffic moves into accumulatedBytes, so the data limit check
            // in the loop still counts it.
            if (clientSession != null)
                accumulatedBytes += (clientSession.bytesUploaded + clientSession.bytesDownloaded);
            // Marking the IP unreachable keeps refreshConnectedUsers from creating a session for
            // it again from a stale ARP row; only a later TCP check or clearUsers changes that.
            hostStatuses.put(consumerSession.getSession().ipAddress,HostStatus.HOST_UNREACHABLE);
            if (postList) {
                EventBus.getDefault().post(new ItemList(getActiveClients(this)));
            }
            final String macKey = address;


            // Closes any port-80 connect in progress for this MAC, which makes that TcpCheckTask's
            // connect fail; it runs off this thread so it does not wait on the sockets monitor
            // while holding the service lock.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Socket socket;
                    synchronized (sockets) {
                        socket = sockets.get(macKey);
                    }
                    if(socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    public synchronized void updateUserLimits(final String address, final long dataLimit, final long timeLimit) {
        // The address is looked up as given, so it has to be the same upper-case MAC that the
        // sessions map uses.
        if (address == null || sessions == null || !sessions.containsKey(address)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The update is sent from a new thread, so the caller does not block.
                sessions.get(address).sendDataUpdate(dataLimit, timeLimit);

            }
        }).start();
    }

    /**
     * Reads connected clients from the ARP table and updates the tracked sessions
     */
    private int refreshConnectedUsers() {

        // Skipped while the access point is being restarted or once monitoring has stopped; the
        // return value is the number of client rows read, 0 here.
        if (HotspotSessionManager.getInstance(this).getState() == HotspotState.RESTARTING || stopped) {
            return 0;
        } else {
            Logger.logInfo("refreshConnectedUsers");
            ArrayList<String> activeList = new ArrayList<>();
            HashMap<String,String> ipMacMap = new HashMap<>();
            ArrayList<String> remainingList = new ArrayList<>();
            ArrayList<String> optimizedConnectedUsers = new ArrayList<>();
            ArrayList<String> addedList = new ArrayList<>();

            synchronized (this) {
                // A snapshot of the tracked MACs; each MAC found in the ARP table is crossed off,
                // and any left afterwards have gone and are removed.
                addedList.addAll(sessions.keySet());
            }

            int currentCounter = 0;
            String deviceMAc = WifiServiceManager.getMacAddress(this, true);
            BufferedReader bufferedReader = null;
            try {
                // the ARP table: the kernel's, or the file that the setting "swapp.arp" names (runs and tests on this machine)
                bufferedReader = new BufferedReader(new FileReader(System.getProperty("swapp.arp", "/proc/net/arp")));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    Logger.logInfo("line : "+line);
                    // Columns are split on runs of spaces: column 0 is the IP and column 3 the
                    // hardware address. In the header row "IP address HW type Flags HW address
                    // ..." column 3 is "TYPE", which fails the MAC pattern and is skipped.
                    String[] splitted = line.split(" +");
                    if (splitted != null && splitted.length >= 4) {
                        String macId = splitted[3].toUpperCase();
                        String ipAddress = splitted[0].toUpperCase();
                        // The MAC is crossed off before the filter, so even a row that is skipped
                        // below keeps its session from being removed.
                        addedList.remove(macId);
                        // Rows without a full MAC, with the all-zero address of an incomplete ARP
                        // entry, or with this device's own MAC are not clients.
                        if (!macId.matches("..:..:..:..:..:..") || macId.equals("00:00:00:00:00:00") || macId.equals(deviceMAc))
                            continue;
                        activeList.add(ipAddress);
                        ipMacMap.put(ipAddress,macId);

                        if (sessions.containsKey(macId)) {
                            Logger.logInfo("Already under tracking");
                            ClientSession clientSession = sessions.get(macId).getSession();
                            long difference = (new Date().getTime() - clientSession.timestamp)/1000;
                            // Outside invite mode, a tracked client whose session timestamp is
                            // more than 50 s old makes the service drop every user, upload history
                            // and restart the access point with a freshly built SSID and
                            // passphrase; the break ends this pass.
                            if (!HotspotSessionManager.getInstance(this).isInviteMode() && difference>50) {
                                removeUser(macId, false, false, "remove before restarting hotspot");
                                clearUsers(true);

                                HotspotSessionManager.getInstance(this).setState(HotspotState.RESTARTING);
                                accumulatedBytes = 0;
                                ssid = SsidCodec.buildSsid(this, PreferenceStore.getInstance(this).getUserName());
                                passphrase = SsidCodec.encodeSsid(this, ssid, WifiServiceManager.getMacAddress(this, true));
                                HotspotUtils.startAp(this, ssid, passphrase);
                                break;
                            }
                        } else {
                            HostStatus knownStatus;
                            boolean knownHost;
                            synchronized (this) {
                                knownStatus = hostStatuses.get(ipAddress);
                                knownHost = hostStatuses.containsKey(ipAddress);
                            }
                            Logger.logInfo("New user or disconnected user : "+knownStatus);
                            // A session is only created for an IP with no recorded status; an IP
                            // that already has any status is left to its TCP check.
                            if(!knownHost && knownStatus != HostStatus.HOST_UNREACHABLE && knownStatus != HostStatus.UNKNOWN){
                                Logger.logInfo("New user confirmed");
                                ClientSession clientSession = new ClientSession();
                                clientSession.mobile = "";
                                clientSession.mac = macId;
                                clientSession.hostname = WifiServiceManager.getMacAddress(this, true);
                                clientSession.ipAddress = ipAddress;
                                try {
                                    InetAddress.getByName(clientSession.ipAddress);
                                    // The reverse lookup of the IP's host name is stored as
                                    // authCode; if the lookup fails, authCode falls back to the IP
                                    // string.
                                    clientSession.authCode = InetAddress.getByName(clientSession.ipAddress).getHostName();
                                } catch (UnknownHostException ex) {
                                    clientSession.authCode = clientSession.ipAddress;
                                    ex.printStackTrace();
                                }
                                clientSession.userState = ClientSession.UserState.UNAUTHORIZED;
                                clientSession.nasId = PreferenceStore.getInstance(this).getNasId();
                                clientSession.dataLimit = HotspotSessionManager.getInstance(this).getPerUserDataLimit();
                                clientSession.timeLimit = -1;
                                clientSession.ssid = ssid;
                                // A session counts as synced from the start only when the hotspot
                                // has no passphrase.
                                if (TextUtils.isEmpty(passphrase)) {
                                    clientSession.synced = true;
                                } else {
                                    clientSession.synced = false;
                                }
                                addUser(macId, clientSession, false);
                            }
                        }

                        // PASS and PENDING clients are always kept as connected; other clients
                        // stay connected only if they were connected in the previous pass.
                        if (sessions.get(macId) != null && sessions.get(macId).getSession() != null && (sessions.get(macId).getSession().userState == ClientSession.UserState.PASS || sessions.get(macId).getSession().userState == ClientSession.UserState.PENDING)) {
                            optimizedConnectedUsers.add(macId);
                        } else {
                            remainingList.add(macId);
                        }

                        currentCounter++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // MACs tracked before this pass but missing from the ARP table have left, so each one
            // is removed and its session saved.
            for (String item : addedList) {
                item = item != null ? item.toUpperCase() : item;
                removeUser(item, true, false,"mac not found in new listing");
            }

            EventBus.getDefault().post(new ItemList(getActiveClients(this)));

            // connectedUsers is rebuilt as the earlier entries that are still listed but not PASS
            // or PENDING, plus every PASS or PENDING client. For example, old [A,B], remaining
            // [B,C] and optimized [D] give [B,D].
            synchronized (this) {
                ArrayList<String> toBeRemovedUsers = new ArrayList<>();
                toBeRemovedUsers.addAll(connectedUsers);
                connectedUsers.clear();
                for (String item : remainingList) {
                    if (toBeRemovedUsers.contains(item)) {
                        connectedUsers.add(item);
                    }
                }
                connectedUsers.addAll(optimizedConnectedUsers);
            }
            // Each listed IP gets a port-80 check, and startTcpCheck skips IPs that already have
            // one in flight.
            for (String item : activeList) {
                startTcpCheck(item,ipMacMap.get(item));
            }
            return currentCounter;
        }
    }


    public static boolean pingHost(String host) {
        boolean result = false;
        // Sends one echo request and waits at most 5 s for the reply; exit code 0 means the host
        // answered.
        String command = "ping -c 1 -W 5 " + host;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // If the wait was interrupted before ping finished, exitValue throws, the catch below
            // swallows it and the result stays false.
            if (process.exitValue() == 0) {
                result = true;
            }
        } catch (Exception e) {
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }

    /**
     * Uploads and clears all sessions before setting the stopped flag; the interrupt then wakes
     * the monitoring loop so it exits and stops the access point.
     */
    protected synchronized void stopMonitoring() {
        clearUsers(true);
        stopped = true;
        if (workerThread != null) {
            workerThread.interrupt();
        }

        // Closing the sockets makes any port-80 connect still in progress fail, so those tasks
        // finish quickly.
        if(sockets != null){
            synchronized (sockets) {
                for(String macId : sockets.keySet()){
                    try{
                        sockets.get(macId).close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                sockets.clear();
            }
        }
    }

    protected boolean isUserAuthorized(String address) {
        // Only PASS counts as authorized; PENDING does not.
        return address != null && sessions.containsKey(address) && sessions.get(address).getSession().userState == ClientSession.UserState.PASS;
    }

    protected boolean isRunning() {
        return !stopped;
    }

    protected String getSsid() {
        return ssid;
    }

    protected String getPassphrase() {
        return passphrase;
    }

    /**
     * Returns the sessions of the running instance with PASS and PENDING clients first and all
     * others after them, leaving out MACs that are blocked for users or for networks. It returns
     * an empty list when no instance is running.
     */
    protected static ArrayList<ClientSession> getActiveClients(Context context) {
        ArrayList<ClientSession> activeUsers = new ArrayList<>();
        ArrayList<ClientSession> unActiveUsers = new ArrayList<>();

        ArrayList<String> blockedUsers = HotspotSessionManager.getInstance(context).getBlockedUsers();
        if(blockedUsers == null){
            blockedUsers = new ArrayList<>();
        }
        ArrayList<String> blockedNetworks = PreferenceStore.getInstance(context).getBlockedNetworks();
        if(blockedNetworks == null){
            blockedNetworks = new ArrayList<>();
        }
        if (getInstance() == null) return activeUsers;
        ConcurrentHashMap<String, HotspotSession> updatedList = getInstance().sessions;
        if (updatedList != null) {
            for (String item : updatedList.keySet()) {
                item = item != null ? item.toUpperCase() : item;
                if(blockedUsers.contains(item) || blockedNetworks.contains(item)){
                    continue;
                }
                if (updatedList.get(item).getSession().userState == ClientSession.UserState.PASS || updatedList.get(item).getSession().userState == ClientSession.UserState.PENDING) {
                    activeUsers.add(updatedList.get(item).getSession());
                }else{
                    unActiveUsers.add(updatedList.get(item).getSession());
                }
            }
        }
        activeUsers.addAll(unActiveUsers);
        return activeUsers;
    }

    protected long getTotalUsage() {
        long totalUsage = 0;
        // Traffic of live sessions plus accumulatedBytes from removed ones; this is the total
        // compared with the data limit in the loop.
        ConcurrentHashMap<String, HotspotSession> updatedList = getInstance().sessions;
        if (updatedList != null) {
            for (String item : updatedList.keySet()) {
                item = item != null ? item.toUpperCase() : item;
                totalUsage += (updatedList.get(item).getSession().bytesUploaded + updatedList.get(item).getSession().bytesDownloaded);
            }
        }
        return accumulatedBytes + totalUsage;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // Cancels the foreground notification posted under id 950 in onHandleIntent.
            final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(950);
        } catch (Exception ignored) {
        }
        // Swiping the app away shuts down the same way a stop does: sessions are saved and
        // uploaded, the state is set, the access point is stopped and the loop flag is set.
        clearUsers(true);
        if (HotspotSessionManager.getInstance(this).getState() == HotspotState.DISABLING_HOTSPOT
                || HotspotSessionManager.getInstance(this).getState() == HotspotState.HOTSPOT_DISABLED
                || HotspotSessionManager.getInstance(this).getState() == HotspotState.FAILED
                || HotspotSessionManager.getInstance(this).getState() == HotspotState.UNKNOWN) {

        } else {
            HotspotSessionManager.getInstance(this).setState(HotspotState.HOTSPOT_DISABLED);
        }
        HotspotUtils.stopAp(this);
        stopped = true;
        if (radiusServer != null) try {
            if (radiusServer != null) radiusServer.stop();
        } catch (Exception ignored) {
        }
        try {
            // The service stops itself so the system does not keep it running once the task is
            // gone.
            stopSelf();
        } catch (Exception ignored) {
        }
        super.onTaskRemoved(rootIntent);
    }

    private Notification buildNotification() {
        // Posts on the "Hotspot" notification channel; the notification is ongoing, so the user
        // cannot swipe it away while sharing is on.
        NotificationCompat.Builder notificationHelper = new NotificationCompat.Builder(this, "Hotspot");

        notificationHelper.setOngoing(true)
                .setContentTitle("Data sharing is on")
                .setSmallIcon(R.drawable.ic_notifications_white_24dp)
                .setTicker("Data sharing is on")
        ;
        // Tapping the notification fires the disconnect intent, but only when the provider
        // supplies one.
        if(WifiServiceManager.getPendingIntentProvider() != null && WifiServiceManager.getPendingIntentProvider().getDisconnectIntent() != null)
        notificationHelper.setContentIntent(WifiServiceManager.getPendingIntentProvider().getDisconnectIntent());
        return notificationHelper.build();
    }

    /**
     * The status map is shared with the worker thread and with every TcpCheckTask, so writes take
     * the service lock.
     */
    private synchronized void setHostStatus(String ip, HostStatus status) {
        hostStatuses.put(ip, status);
    }

    private synchronized void unignoreMac(String mac) {
        ignoredMacs.remove(mac);
    }

    /**
     * Skips an IP that already has a check in flight.
     */
    private synchronized void startTcpCheck(String ipAddress,String macId) {
        Logger.logInfo("start tryTCP : "+ipAddress+", macId : "+macId);
        if(pendingTcpChecks.contains(ipAddress)){
            Logger.logInfo("already requesting ip");
        }else{
            pendingTcpChecks.add(ipAddress);
            // execute uses AsyncTask's default serial executor, so checks for different IPs run
            // one after another.
            new TcpCheckTask(ipAddress,macId).execute(new Void[0]);
        }
    }

    /**
     * Open port-80 sockets by MAC, guarded by their own monitor so that removeUser and
     * stopMonitoring can close a connect that is in progress.
     */
    private HashMap<String,Socket> sockets = new HashMap<>();
    /**
     * Decides whether one client is still present. Clients that earlier answered ping are checked
     * with ping only. Others get a port-80 connect: a successful or refused connection keeps or
     * adds the session, no route to host removes it, and other errors remove it.
     */
    class TcpCheckTask extends AsyncTask{

        private String ip;
        private String mac;

        public TcpCheckTask(String ipAddress,String macAddress){
            this.ip = ipAddress;
            this.mac = macAddress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Logger.logInfo("tryTCP start : "+ip);
            boolean pingedBefore;
            synchronized (HotspotService.this) {
                pingedBefore = pingResults.containsKey(mac) && pingResults.get(mac);
            }
            // The ping-only path is used for tracked MACs whose first ping succeeded; two failed
            // pings in a row, followed by a 1 s pause, mark the IP unreachable and remove the
            // client.
            if(sessions.containsKey(mac) && sessions.get(mac) != null && pingedBefore){
                boolean pingResult = pingHost(ip);
                Logger.logInfo("pingResult repeat : "+pingResult);
                if(!pingResult){
                    if(!pingHost(ip)) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        setHostStatus(ip, HostStatus.HOST_UNREACHABLE);
                        removeUser(mac, true, false, "Ip is disconnected");
                    }else{
                        setHostStatus(ip, HostStatus.REACHABLE);
                    }
                }else{
                    setHostStatus(ip, HostStatus.REACHABLE);
                }
                synchronized (HotspotService.this) {
                    pendingTcpChecks.remove(ip);
                }
                // The early return clears this IP from the pending list itself, because the shared
                // cleanup at the end is skipped.
                return null;
            }
            // The socket is registered under the MAC before it connects, so another thread can
            // close it and end an 8 s wait early.
            Socket socket = new Socket();
            try {
                synchronized (sockets) {
                    sockets.put(mac,socket);
                }
                // Waits at most 8 s for port 80; any answer, even from a host with no web server,
                // shows the device is on the network.
                socket.connect(new InetSocketAddress(InetAddress.getByName(ip), 80), 8000);
                Logger.logInfo(socket.toString());

                // A device that accepts the connection is no longer ignored and gets a session if
                // it has none.
                unignoreMac(mac);
                Logger.logInfo("no exception add : " + mac);
                if (!sessions.containsKey(mac)) {
                    Logger.logInfo("new mac");
                    ClientSession clientSession = new ClientSession();
                    clientSession.mobile = "";
                    clientSession.mac = mac;
                    clientSession.hostname = WifiServiceManager.getMacAddress(HotspotService.this, true);
                    clientSession.ipAddress = ip;
                    try {
                        InetAddress.getByName(clientSession.ipAddress);
                        clientSession.authCode = InetAddress.getByName(clientSession.ipAddress).getHostName();
                    } catch (UnknownHostException ex) {
                        clientSession.authCode = clientSession.ipAddress;
                        ex.printStackTrace();
                    }
                    clientSession.userState = ClientSession.UserState.UNAUTHORIZED;
                    clientSession.nasId = PreferenceStore.getInstance(HotspotService.this).getNasId();
                    clientSession.dataLimit = HotspotSessionManager.getInstance(HotspotService.this).getPerUserDataLimit();
                    clientSession.timeLimit = -1;
                    clientSession.ssid = ssid;
                    if (TextUtils.isEmpty(passphrase)) {
                        clientSession.synced = true;
                    } else {
                        clientSession.synced = false;
                    }
                    addUser(mac, clientSession, true);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.logInfo("tryTCP exception : "+e.getMessage()+",  "+e.getClass().getName());
                // An unreachable host, seen as EHOSTUNREACH in the message or as
                // NoRouteToHostException, has left the network, so its session is ended.
                if(e.getMessage().contains("EHOSTUNREACH") || e instanceof NoRouteToHostException){
                    Logger.logInfo("EHOSTUNREACH remove");
                    unignoreMac(mac);
                    Logger.logInfo("ignoreMacList.remove(unreachable) : " + mac);
                    setHostStatus(ip, HostStatus.HOST_UNREACHABLE);
                    removeUser(mac, true, false, "Ip is disconnected");
                }else if(e instanceof SocketTimeoutException || e.getMessage().contains("ECONNREFUSED") || e instanceof ConnectException){
                    Logger.logInfo("ignoreMacList.contains("+mac+") : " + isIgnored(mac)+",  exception : "+e.getClass().getName());
                    if(isIgnored(mac) && e instanceof SocketTimeoutException) {
                        Logger.logInfo("ECONNREFUSED ignore");
                    }else{
                        unignoreMac(mac);
                        Logger.logInfo("ignoreMacList.remove(before add) : " + mac);
                        Logger.logInfo("ECONNREFUSED add");
                        if (!sessions.containsKey(mac)) {
                            Logger.logInfo("new mac");
                            ClientSession clientSession = new ClientSession();
                            clientSession.mobile = "";
                            clientSession.mac = mac;
                            clientSession.hostname = WifiServiceManager.getMacAddress(HotspotService.this, true);
                            clientSession.ipAddress = ip;
                            try {
                                InetAddress.getByName(clientSession.ipAddress);
                                clientSession.authCode = InetAddress.getByName(clientSession.ipAddress).getHostName();
                            } catch (UnknownHostException ex) {
                                clientSession.authCode = clientSession.ipAddress;
                                ex.printStackTrace();
                            }
                            clientSession.userState = ClientSession.UserState.UNAUTHORIZED;
                            clientSession.nasId = PreferenceStore.getInstance(HotspotService.this).getNasId();
                            clientSession.dataLimit = HotspotSessionManager.getInstance(HotspotService.this).getPerUserDataLimit();
                            clientSession.timeLimit = -1;
                            clientSession.ssid = ssid;
                            if (TextUtils.isEmpty(passphrase)) {
                                clientSession.synced = true;
                            } else {
                                clientSession.synced = false;
                            }
                            addUser(mac, clientSession, true);
                        }
                        // The host name lookup is repeated for an existing session, so its
                        // authCode follows the current name for the IP.
                        if (sessions.get(mac) != null && sessions.get(mac).getSession() != null) {
                            ClientSession clientSession = sessions.get(mac).getSession();
                            try {
                                InetAddress.getByName(clientSession.ipAddress);
                                clientSession.authCode = InetAddress.getByName(clientSession.ipAddress).getHostName();
                            } catch (UnknownHostException ex) {
                                clientSession.authCode = clientSession.ipAddress;
                                ex.printStackTrace();
                            }
                        }
                    }
                    // The first time a tracked MAC gets here, one ping is sent and the result
                    // stored; true switches later checks for this MAC to the ping-only path.
                    if(sessions.containsKey(mac)){
                        boolean pinged;
                        synchronized (HotspotService.this) {
                            pinged = pingResults.containsKey(mac);
                        }
                        if(!pinged){
                            boolean pingResult = pingHost(ip);
                            Logger.logInfo("pingResult first : "+pingResult);
                            synchronized (HotspotService.this) {
                                pingResults.put(mac,pingResult);
                            }
                        }
                    }
                    // The recorded status tells which way the check went, and the IP's entry also
                    // stops refreshConnectedUsers from creating a session for it again.
                    if (e instanceof SocketTimeoutException) {
                        setHostStatus(ip, HostStatus.TIME_OUT);
                    } else {
                        setHostStatus(ip, HostStatus.ECONNREFUSED);
                    }
                }else{
                    Logger.logInfo("others remove");
                    setHostStatus(ip, HostStatus.UNKNOWN);
                    removeUser(mac, true, false, "UNKNOWN");
                }
            }
            // Cleanup shared by every outcome except the early return: the IP leaves the pending
            // list, so the next refresh can start a new check, and a REQUESTING status goes back
            // to NONE.
            synchronized (HotspotService.this) {
                if(pendingTcpChecks.contains(ip)){
                    pendingTcpChecks.remove(ip);
                }
                if(hostStatuses.containsKey(ip) && hostStatuses.get(ip) == HostStatus.REQUESTING) {
                    hostStatuses.put(ip, HostStatus.NONE);
                }
            }
            // The probe socket is closed even after a successful connect, since only reachability
            // was being tested.
            try {
                socket.close();
                Logger.logInfo("Socket closed successfully");
            } catch (IOException e) {
                e.printStackTrace();
                Logger.logInfo("close socket exception : "+e.getMessage());
            }
            // The socket is deregistered last, so stopMonitoring and removeUser can still close it
            // until this point.
            synchronized (sockets) {
                sockets.remove(mac);
            }

            return null;
        }

    }
}
