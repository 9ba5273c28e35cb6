/*
 * Keeps one process-wide hotspot session. Callers start it in plain or invite mode, which saves
 * the current access-point configuration, checks mobile data and Wi-Fi, stores the limits and
 * starts HotspotService, and they end it through stopHotspot. Progress goes through setState,
 * which stamps the session start and id on entering HOTSPOT_ENABLED, posts a HotspotConfigHolder
 * on the EventBus and sends invites to the numbers given through setInvitees. On ending states it
 * clears the invitees and writes the saved access-point configuration back. Block, approve and
 * limit requests for clients are kept here or forwarded to the running HotspotService instance.
 */
package com.i2e1.calredor.hotspot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.widget.Toast;

import com.i2e1.api.ApiClient;
import com.i2e1.a.request.InviteRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.api.response.ResponseParser;
import com.i2e1.calredor.event.HotspotConfigHolder;
import com.i2e1.calredor.event.ItemList;
import com.i2e1.calredor.exceptions.I2E1SdkNotInitializedException;
import com.i2e1.calredor.others.ClientSession;
import com.i2e1.calredor.others.NamePair;
import com.i2e1.calredor.others.ToastRunnable;
import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.calredor.support.WifiServiceManager;
import com.calredor.wifi.WifiUtils;
import com.i2e1.swapp.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class HotspotSessionManager {

    /**
     * Created by getInstance, holding the application context, so it outlives any activity.
     */
    private static HotspotSessionManager instance;
    private Context context;
    private HotspotState state;
    /**
     * Only perUserDataLimit starts at -1; timeLimit and dataLimit stay 0 until startSession sets
     * them. A timeLimit of -1 turns off the check in isTimeExpired, and the invite starters pass
     * -1 as the per-user limit.
     */
    private long timeLimit, dataLimit, perUserDataLimit = -1;
    private int maxUsers;
    /**
     * Epoch milliseconds, taken when the state changes to HOTSPOT_ENABLED.
     */
    private long sessionStartTime;
    private String sessionId;
    /**
     * The three starters set this before startSession runs, so it follows the latest start request
     * even when that request is refused.
     */
    private boolean inviteMode = false;
    private String inviteKey = null;

    private SharedPreferences preferences;

    /**
     * Any message whose what is not Activity.RESULT_OK counts as a refused permission: a toast
     * tells the user and the session moves to FAILED, which ends it. Returning false lets the
     * Handler go on to its own handleMessage.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what != Activity.RESULT_OK)
            {
                new ToastRunnable(context,"Required permission not granted").run();
                setState(HotspotState.FAILED);
            }

            return false;
        }
    });
    private Messenger messenger = new Messenger(messageHandler);

    private HotspotSessionManager() {}

    public HotspotState getState() {
        return state;
    }

    /**
     * A call with the state already stored posts nothing, but the ending states still run the
     * cleanup at the bottom. HOTSPOT_DISABLED is posted to listeners yet stored as UNKNOWN, so a
     * later HOTSPOT_DISABLED call counts as a change again.
     */
    public void setState(HotspotState state) {
        Logger.logInfo("status : " + state);
        if (state != HotspotState.FAILED && state != HotspotState.CANCELED) {
            if (this.state != state) {
                if (state == HotspotState.HOTSPOT_ENABLED) {
                    // The session id is the device MAC with colons turned into dashes, an
                    // underscore, then the start time: AA:BB:CC:DD:EE:FF at 12345 ms gives
                    // AA-BB-CC-DD-EE-FF_12345. Resetting retryCount gives each session a fresh set
                    // of invite attempts.
                    this.sessionStartTime = Calendar.getInstance().getTimeInMillis();
                    this.sessionId = WifiServiceManager.getMacAddress(context, true).replaceAll(":", "-") + "_" + this.sessionStartTime;
                    retryCount = 0;
                }
                else
                {
                    // Clear blocked users on any change to a state other than HOTSPOT_ENABLED
                    blockedUsers.clear();
                }
                // The state must be stored before sendInvites runs, since sendInvites returns at
                // once unless the state is already HOTSPOT_ENABLED.
                this.state = state;
                if (this.state == HotspotState.HOTSPOT_ENABLED) {
                     sendInvites();
                }
                if (state == HotspotState.HOTSPOT_DISABLED)
                    this.state = HotspotState.UNKNOWN;

                // Listeners get the requested state, not the stored one, so they see
                // HOTSPOT_DISABLED while UNKNOWN is kept.
                EventBus.getDefault().post(new HotspotConfigHolder(state));
            }
        } else {
            // FAILED and CANCELED stop the service's monitoring and reset the state to UNKNOWN
            // whatever it was. Listeners get CANCELED for a cancel and UNKNOWN for a failure. This
            // branch leaves blockedUsers as it is.
            if (HotspotService.getInstance() != null)
                HotspotService.getInstance().stopMonitoring();
            this.state = HotspotState.UNKNOWN;

            if (state == HotspotState.CANCELED)
                EventBus.getDefault().post(new HotspotConfigHolder(HotspotState.CANCELED));
            else
                EventBus.getDefault().post(new HotspotConfigHolder(HotspotState.UNKNOWN));
        }
        // This tests the requested state, so every ending request, even a repeated one, clears the
        // invitees, stops further invite attempts and restores the configuration saved by
        // backupWifiConfig.
        if (state == HotspotState.HOTSPOT_DISABLED || state == HotspotState.UNKNOWN || state == HotspotState.FAILED || state == HotspotState.CANCELED)
        {
            if (this.invitees != null)
                this.invitees.clear();
            inviteInProgress = false;
            restoreWifiConfig();
        }
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public long getDataLimit() {
        return dataLimit;
    }

    public int getMaxUsers() {
        return this.maxUsers;
    }

    protected long getPerUserDataLimit() {
        return this.perUserDataLimit;
    }

    /**
     * This only has meaning after HOTSPOT_ENABLED has set sessionStartTime. With a start of 1,000
     * and a limit of 60,000, the session counts as expired once the clock passes 61,000 ms.
     */
    boolean isTimeExpired()
    {
        if (this.timeLimit != -1)
        {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            return (currentTime > this.sessionStartTime + this.timeLimit);
        }
        else
            return false;
    }

    public long getSessionStartTime() {
        return sessionStartTime;
    }

    String getSessionId() {
        return sessionId;
    }

    /**
     * The singleton is built on the first call only, and later calls ignore their context. That
     * first call also sets the daily data limit to 200 × 1024 × 1024 = 209,715,200 bytes.
     */
    public static HotspotSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new HotspotSessionManager();
            instance.context = context.getApplicationContext();
            instance.state = HotspotState.UNKNOWN;
            instance.preferences = context.getSharedPreferences("IConnectSettings.provider", Context.MODE_PRIVATE);
            PreferenceStore.getInstance(context).setDailyDataLimit(200 * 1024 * 1024);
        }
        return instance;
    }

    /**
     * The SDK check throws instead of returning a result. After it, the first check that fails
     * picks the result: an active or starting session, then no mobile data, then Wi-Fi that cannot
     * be turned off. Only when all of them pass are the limits stored and the service started.
     */
    private HotspotResult startSession(long timeLimit, long dataLimit, long perUserDataLimit, int maxUsers) throws I2E1SdkNotInitializedException {

        // The backup is skipped while a session is starting or running, so a repeated start does
        // not overwrite the saved pre-session configuration with the session's own.
        if (state != HotspotState.ENABLING_HOTSPOT && state != HotspotState.HOTSPOT_ENABLED)
            backupWifiConfig();
        if (!WifiServiceManager.isInitialized(context)) {
            if (!WifiServiceManager.resolveMacAddress(context, true)) {
                throw new I2E1SdkNotInitializedException();
            }
        }

        if (state == HotspotState.ENABLING_HOTSPOT || state == HotspotState.HOTSPOT_ENABLED) {
            // The current state is posted again, so listeners hear of the active session even
            // though nothing changes.
            EventBus.getDefault().post(new HotspotConfigHolder(state));
            return HotspotResult.SESSION_IS_ALREADY_ACTIVE;
        } else if (!WifiUtils.isMobileDataEnabled(context)) {
            try { Toast.makeText(context, "Turn on internet before sharing", Toast.LENGTH_SHORT).show(); } catch (Exception ex) {}
            return HotspotResult.MOBILE_DATA_NOT_AVAILABLE;
        } else if (!WifiUtils.disableWifi(context)) {
            return HotspotResult.PERMISSION_NOT_GRANTED;
        } else {

            this.timeLimit = timeLimit;
            this.dataLimit = dataLimit;
            this.perUserDataLimit = perUserDataLimit;
            // This clamps the value to 1..5: 0 becomes 1, 8 becomes 5 and 3 stays 3.
            this.maxUsers = Math.max(1, Math.min(maxUsers, 5));
            // ENABLING_HOTSPOT is set before the service starts, so a second start request made
            // meanwhile gets SESSION_IS_ALREADY_ACTIVE.
            setState(HotspotState.ENABLING_HOTSPOT);

                // Android O and later need startForegroundService for this service start, and
                // older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(new Intent(context, HotspotService.class));
                else
                    context.startService(new Intent(context, HotspotService.class));
            return HotspotResult.NONE;
        }
    }

    public enum HotspotResult {
        NONE,
        APP_NOT_INITIALIZED,
        SESSION_IS_ALREADY_ACTIVE,
        MOBILE_DATA_NOT_AVAILABLE,
        PERMISSION_NOT_GRANTED
    }

    public enum HotspotState {
        ENABLING_HOTSPOT,
        HOTSPOT_ENABLED,
        DISABLING_HOTSPOT,
        HOTSPOT_DISABLED,
        RESTARTING,
        FAILED,
        CANCELED,
        UNKNOWN,
    }

    /**
     * This clears invite mode but keeps any earlier inviteKey.
     */
    public HotspotResult startHotspot(long timeLimit, long dataLimit, long perUserDataLimit, int maxUsers) throws I2E1SdkNotInitializedException {
        inviteMode = false;
        return startSession(timeLimit, dataLimit, perUserDataLimit, maxUsers);
    }

    /**
     * Starts a hotspot in invite mode without an invite key
     */
    public HotspotResult startInviteHotspot(long timeLimit, long dataLimit) throws I2E1SdkNotInitializedException {
        inviteMode = true;
        inviteKey = null;
        // timeLimit and dataLimit can still be set for the invite hotspot
        return startSession(timeLimit, dataLimit, -1, 5); // Default max users 5, no per-user data limit (-1)
    }

    /**
     * Starts a hotspot in invite mode with invite key
     */
    public HotspotResult startInviteHotspotWithKey(long timeLimit, long dataLimit, String inviteKey) throws I2E1SdkNotInitializedException {
        inviteMode = true;
        this.inviteKey = inviteKey;
        return startSession(timeLimit, dataLimit, -1, 5); // Default max users 5, no per-user data limit (-1)
    }

    /**
     * Checks if the current hotspot session is in invite mode
     */
    public boolean isInviteMode() {
        return inviteMode;
    }

    /**
     * Gets the invite key for the current hotspot session
     */
    public String getInviteKey() {
        return inviteKey;
    }

    /**
     * A stop while disabling or already disabled only posts that state again and turns the access
     * point off if its reported state is not 10. Otherwise the state becomes DISABLING_HOTSPOT
     * first. The access point is then turned off directly, unless a running service exists, in
     * which case only its monitoring is stopped.
     */
    public void stopHotspot() {
        if (state == HotspotState.DISABLING_HOTSPOT || state == HotspotState.HOTSPOT_DISABLED) {
            EventBus.getDefault().post(new HotspotConfigHolder(state));
            if (HotspotUtils.getWifiApState(context) != 10) {
                HotspotUtils.stopAp(context);
            }
        } else {
            setState(HotspotState.DISABLING_HOTSPOT);
            if (HotspotService.getInstance() != null) {
                if (!HotspotService.getInstance().isRunning())
                    HotspotUtils.stopAp(context);
                else
                    HotspotService.getInstance().stopMonitoring();
            }
            else
                HotspotUtils.stopAp(context);
        }
    }

    /**
     * A client is marked PASS only while the hotspot is on and the service holds a session under
     * exactly this string; the key is matched as given, without the uppercasing the block methods
     * apply. The active client list is posted whether or not the client was found.
     */
    public boolean approveUser(String macAddress) {
        boolean founded = false;
        if (state == HotspotState.HOTSPOT_ENABLED
                && HotspotService.getInstance() != null
                && HotspotService.getInstance().sessions != null
                && macAddress != null
                && HotspotService.getInstance().sessions.containsKey(macAddress)) {
            HotspotService.getInstance().sessions.get(macAddress).getSession().userState = ClientSession.UserState.PASS;
            founded = true;
        }

        // Post the current device list
        EventBus.getDefault().post(new ItemList(HotspotService.getActiveClients(context)));
        return founded;
    }

    /**
     * Checks if the provided phone number is in the invitee list
     * @param phoneNo Phone number to check
     * @return true if the phone number is an invitee, false otherwise
     */
    boolean isInvitee(String phoneNo)
    {
        if (this.invitees != null && phoneNo != null && !phoneNo.isEmpty())
        {
            String cleanInputNumber = phoneNo;
            for (NamePair p : this.invitees)
            {
                // Both numbers are trimmed and stripped of spaces and of the first '+91-', '+91'
                // and '0-' found. For example, invitee '+91 98765 43210' becomes '9876543210',
                // while input '09876543210' fails the first compare and matches once one leading
                // '0' is dropped.
                String p1 = p.getFirst().trim().replaceAll(" ", "")
                        .replaceFirst("\\+91-", "")
                        .replaceFirst("\\+91", "")
                        .replaceFirst("0-", "");
                // Clean up the input phone number for comparison
                cleanInputNumber = cleanInputNumber.trim().replaceAll(" ", "")
                        .replaceFirst("\\+91-", "")
                        .replaceFirst("\\+91", "")
                        .replaceFirst("0-", "");
                if (p1.equals(cleanInputNumber))
                    return true;
                // Also compare without a leading 0
                if (p1.startsWith("0")) p1 = p1.replaceFirst("0", "");
                if (cleanInputNumber.startsWith("0")) cleanInputNumber = cleanInputNumber.replaceFirst("0", "");
                if (p1.equals(cleanInputNumber))
                    return true;
            }
        }
        return false;
    }

    /**
     * setInvitees stores the caller's list itself, so the clear done at session end empties that
     * list too.
     */
    private ArrayList<NamePair> invitees = new ArrayList<NamePair>();

    /**
     * The friends (number, name) that the invite hotspot's SSID is sent to once it is on
     */
    public void setInvitees(ArrayList<NamePair> invitees) {
        // The list must not be null, because isEmpty is called on it. An empty list leaves invites
        // off.
        this.invitees = invitees;
        inviteInProgress = !invitees.isEmpty();
    }

    /**
     * This is true only after a non-empty invitee list is set. sendInvites needs it, and the
     * ending states in setState turn it off.
     */
    private boolean inviteInProgress = false;

    /**
     * The addresses are stored in uppercase, so 'aa:bb' and 'AA:BB' match the same entry.
     */
    private ArrayList<String> blockedUsers = new ArrayList<String>();

    boolean isBlocked(String macAddress)
    {
        // Convert the MAC address to uppercase for consistent comparison
        String upperCaseMac = macAddress == null ? null : macAddress.toUpperCase();
        return blockedUsers.contains(upperCaseMac);
    }

    void unblockUser(String macAddress)
    {
        // Convert the MAC address to uppercase for consistent storage and comparison
        String upperCaseMac = macAddress == null ? null : macAddress.toUpperCase();
        blockedUsers.remove(upperCaseMac);
    }

    public void blockUser(String address)
    {
        // Convert the address to uppercase for consistent storage and comparison
        String upperCaseAddress = address == null ? null : address.toUpperCase();
        // A duplicate is not added again, but the service is still asked to remove the client on
        // every call.
        if (!blockedUsers.contains(upperCaseAddress))
        {
            blockedUsers.add(upperCaseAddress);
        }

        if (HotspotService.getInstance() != null)
            HotspotService.getInstance().removeUser(upperCaseAddress, true, true, "disconnected by user");
    }

    public void updateLimits(String address, long dataLimit, long timeLimit)
    {
        // Convert the address to uppercase for consistent usage
        String upperCaseAddress = address == null ? null : address.toUpperCase();

        // With no service instance, the new limits are dropped without notice.
        if (HotspotService.getInstance() != null)
            HotspotService.getInstance().updateUserLimits(upperCaseAddress, dataLimit, timeLimit);
    }

    /**
     * This returns a copy, so callers can neither change the block list nor see later changes to
     * it.
     */
    ArrayList<String> getBlockedUsers() {
        ArrayList<String> userList=new ArrayList<String>(blockedUsers.size());
        for(int i=0;i<blockedUsers.size();i++){
            userList.add(blockedUsers.get(i));
        }
        return userList;
    }

    private WifiConfiguration savedApConfig;
    private boolean apConfigSaved;

    /**
     * The current configuration is read through getWifiApConfiguration, found by reflection. If
     * the call fails, nothing is saved. apConfigSaved becomes true once the call returns, even
     * when it returns null.
     */
    private void backupWifiConfig()
    {
        savedApConfig=null;
        apConfigSaved = false;

        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = manager.getClass().getDeclaredMethod("getWifiApConfiguration");
            method.setAccessible(true);
            savedApConfig = (WifiConfiguration) method.invoke(manager);
            apConfigSaved=true;
        } catch (Throwable ignored) {}
    }

    /**
     * The saved configuration is written back only if one with an SSID was read. It is then
     * dropped whether or not the write worked, so each backup is restored at most once.
     */
    private void restoreWifiConfig()
    {
        if(apConfigSaved && savedApConfig!=null && savedApConfig.SSID!=null) {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            try {
                Method method = manager.getClass().getDeclaredMethod("setWifiApConfiguration",WifiConfiguration.class);
                method.setAccessible(true);
                method.invoke(manager,savedApConfig);
            } catch (Throwable ignored) {}
            savedApConfig=null;
            apConfigSaved=false;
        }
    }

    private int retryCount = 0;

    /**
     * Each call sends one request with the service's SSID and the invitees, and a non-zero status
     * or an error leads to a retry. retryCount starts at 0 for each session and the guard stops
     * once it passes 3, so at most four requests go out (counts 0 to 3). If the service is not
     * running when the state turns HOTSPOT_ENABLED, no invite is sent for that session.
     */
    private void sendInvites() {
        if (retryCount > 3 || state != HotspotState.HOTSPOT_ENABLED || !inviteInProgress || HotspotService.getInstance() == null || !HotspotService.getInstance().isRunning())
            return;

        ApiClient apiClient = new ApiClient(true);
        InviteRequest inviter = new InviteRequest(HotspotService.getInstance().getSsid(), invitees);
        apiClient.sendRequest(context, inviter, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                if (ResponseParser.parse("InviteUsersParam", response).status != 0)
                {
                    Logger.logInfo("onFailureInviteUsers : " + response);
                    retryInvite();
                }
                else
                    Logger.logInfo("onSuccessInviteUsers : " + response);
            }

            @Override
            public void onError(BaseResponse e) {
                Logger.logInfo("onFailureInviteUsers : " + e);
                retryInvite();
            }
        });
    }

    private void retryInvite()
    {
        // This holds whichever thread the callback runs on for 2000 ms before the next try.
        try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }
        retryCount++;
        sendInvites();
    }
}
