/*
 * Serves as the application object. On start it sets the locale and multidex, fills the static
 * singletons (instance, user prefs, crypto settings), starts the crash and analytics SDKs, the
 * wifi service hooks and a repeating start-service alarm, and then registers itself on the default
 * EventBus. Most event types get two handlers: one on the posting thread, usually empty, and one
 * on the main thread that opens screens, posts or cancels notifications and logs analytics. A
 * share request is staged in shareRequest and sessionType, then acted on and cleared when a
 * hotspot-disabled event arrives. An inner lifecycle tracker counts activities so the handlers can
 * choose between opening a screen (foreground) and posting a notification (background).
 */
package com.i2e1.swapp.application;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.i2e1.api.ApiClient;
import com.i2e1.calredor.event.ConnectionInfo;
import com.i2e1.calredor.event.DeviceLists;
import com.i2e1.calredor.event.DevicePair;
import com.i2e1.calredor.event.DisconnectResult;
import com.i2e1.calredor.event.ErrorInfo;
import com.i2e1.calredor.event.HotspotConfigHolder;
import com.i2e1.calredor.event.HotspotHolder;
import com.i2e1.calredor.event.ItemList;
import com.i2e1.calredor.event.MessageInfo;
import com.i2e1.calredor.event.NetworkIdentity;
import com.i2e1.calredor.event.NetworkRecord;
import com.i2e1.calredor.event.SessionMarker;
import com.i2e1.calredor.event.UrlHolder;
import com.i2e1.calredor.event.WaniLoginEvent;
import com.i2e1.calredor.exceptions.I2E1SdkNotInitializedException;
import com.i2e1.calredor.hotspot.HotspotSessionManager;
import com.i2e1.calredor.hotspot.HotspotSessionManager.HotspotResult;
import com.i2e1.calredor.others.ClientSession;
import com.i2e1.calredor.others.NamePair;
import com.i2e1.calredor.others.WifiNetworkInfo;
import com.i2e1.calredor.support.NotificationChannels;
import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.calredor.support.WifiServiceManager;
import com.calredor.wifi.WifiClient;
import com.calredor.wifi.WifiUtils;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.CaptivePortalActivity;
import com.i2e1.swapp.activities.ContactsListActivity;
import com.i2e1.swapp.activities.EnableMobileDataActivity;
import com.i2e1.swapp.activities.GhostActivity;
import com.i2e1.swapp.activities.NewConnectionRequestActivity;
import com.i2e1.swapp.activities.NotificationClickActivity;
import com.i2e1.swapp.activities.UserMessagePopupActivity;
import com.i2e1.swapp.activities.WaniLoginLoadingActivity;
import com.i2e1.swapp.activities.WebViewActivity;
import com.i2e1.swapp.model.NotificationConfig;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.KeyStoreCrypto;
import com.i2e1.swapp.util.LocaleHelper;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.NotificationHelper;
import com.i2e1.swapp.util.UserPrefs;
import com.i2e1.swapp.util.WebRequestUtils;
import com.i2e1.swapp.util.WifiScanReporter;
import com.i2e1.swapp.receivers.AlarmReceiver;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class AppController extends Application {

    /**
     * Pending share set by requestShare and read by the HOTSPOT_DISABLED branch of
     * onEventMainThread(HotspotConfigHolder); reset() sets it back to null once that branch has
     * run.
     */
    public ShareRequest shareRequest;
    /**
     * Assigned in onCreate before any other setup, so getInstance() returns null until the
     * framework has created the application.
     */
    private static AppController instance;
    private static UserPrefs userSession;
    private static ApiClient connectionHelper;
    public static KeyStoreCrypto settings;
    private ActivityTracker activityTracker;
    /**
     * Null means no request is waiting; the HOTSPOT_DISABLED handler does nothing unless this is
     * set.
     */
    private SessionType sessionType = null;
    /**
     * Maps a client MAC to the id of the new-connection notification posted for it. A later
     * notification for the same MAC overwrites the entry, so only the newest id per MAC can be
     * cancelled through this map.
     */
    private HashMap<String, Integer> notificationIds = new HashMap<>();
    public int currentIndex = -1;
    public int previousIndex = -1;
    /**
     * Process-wide cache filled from prefs by resolveLocation or set by cacheLocation; once
     * non-null it is returned without reading prefs again.
     */
    private static LatLng cachedLocation;
    // Opens the new connection request screen when message 12 arrives
    private Handler connectionHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Returning true marks message 12 as consumed; any other what value returns false so
            // the Handler falls back to its own handleMessage. The handler is built when the
            // application object is constructed, so it runs on that thread's looper, which lets
            // posting-thread event handlers start activities through it.
            boolean b = false;
            if (msg.what == 12) {
                final Intent intent = new Intent(getInstance(),
                        NewConnectionRequestActivity.class);
                intent.putExtra("extra_mac_id", msg.getData().getString("extra_mac_id"));
                intent.putExtra("extra_name", msg.getData().getString("extra_name"));
                intent.putExtra("EXTRA_PLAY_NOTIFICATION_SOUND", true);
                intent.putExtra("EXTRA_START_TIME", msg.getData().getLong("EXTRA_START_TIME"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                b = true;
                AppUtils.showToast(AppController.this, "new connection ");
            }
            return b;
        }
    });

    public void setSessionType(SessionType type) {
        this.sessionType = type;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    /**
     * Clears both halves of a staged share together, so the HOTSPOT_DISABLED handler acts on a
     * request at most once.
     */
    public void reset() {
        shareRequest = null;
        sessionType = null;
    }

    /**
     * ContactsListActivity's result as a share request: the friends picked (EXTRA_CONTACTS) share by invite,
     * "With Other Devices" (EXTRA_WAS_SWITCH_TO_OTHER_OPTION) with the provider limits that UserPrefs keeps.
     */
    public void requestShare(Intent result) {
        // A missing extra leaves friends null, which yields an empty invitee list and a
        // ShareRequest whose valid flag is false, sending the later start down the non-invite
        // startHotspot path.
        ArrayList<ContactsListActivity.Contact> friends = (ArrayList<ContactsListActivity.Contact>) result.getSerializableExtra("EXTRA_CONTACTS");
        ArrayList<NamePair> invitees = new ArrayList<>();
        if (friends != null) {
            for (ContactsListActivity.Contact friend : friends)
                invitees.add(new NamePair(friend.getPhoneNumber(), friend.getDisplayName()));
        }
        HotspotSessionManager.getInstance(this).setInvitees(invitees);
        // The name is always null here, so the invite branch later calls startInviteHotspot rather
        // than startInviteHotspotWithKey.
        shareRequest = new ShareRequest(UserPrefs.getInstance(this).getProviderSessionTimeLimit(), null, friends != null);
        // Must be set before the call below, because the HOTSPOT_DISABLED branch skips everything
        // while sessionType is null and then calls reset().
        setSessionType(SessionType.START_HOTSPOT_SESSION);
        // the request starts as one that waited for the hotspot to be off
        onEventMainThread(new HotspotConfigHolder(HotspotSessionManager.HotspotState.HOTSPOT_DISABLED));
    }

    /**
     * Returns null until onCreate has run.
     */
    public static AppController getInstance() {
        return instance;
    }

    /**
     * Set in onCreate; resolveLocation and cacheLocation dereference it, so they need onCreate to
     * have run.
     */
    public static UserPrefs getSession() {
        return userSession;
    }

    /**
     * Created lazily on first use and reused for every later call.
     */
    public static ApiClient getConnectionHelper() {
        if (connectionHelper == null)
            connectionHelper = new ApiClient(true);
        return connectionHelper;
    }


    public static LatLng getDefaultLocation() {
        // Falls back to these fixed coordinates only when neither the cache nor prefs hold a
        // location.
        return resolveLocation(new LatLng(28.632831573486328, 77.21945190429688));
    }

    /**
     * Looks up the location in order: the cache, then prefs (the test location when test mode is
     * on, else the saved user location), then the argument. For example, with an empty cache and
     * no saved location it returns defaultLatlng and leaves the cache null, so the next call reads
     * prefs again.
     */
    public static LatLng resolveLocation(LatLng defaultLatlng) {

        LatLng target = defaultLatlng;
        if (cachedLocation == null) {
            LatLng sessionLocation;
            if (AppController.getSession().isUseTestLocation()) {
                sessionLocation = AppController.getSession().getTestLocation();
            } else {
                sessionLocation = AppController.getSession().getUserLocation();
            }
            if (sessionLocation != null) {
                cachedLocation = sessionLocation;
                target = cachedLocation;
            }
        } else {
            target = cachedLocation;
        }

        return target;
    }

    /**
     * Ignores null and, while the test location is in use, ignores real fixes, so a real fix never
     * displaces the test location. Otherwise it updates both the cache and the persisted user
     * location.
     */
    public static synchronized void cacheLocation(LatLng latLng) {
        if (latLng != null && !AppController.getSession().isUseTestLocation()) {
            cachedLocation = latLng;
            AppController.getSession().setUserLocation(latLng);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {

        // The locale is applied to the base context before the framework attaches it, so every
        // resource lookup made through the application uses English strings.
        super.attachBaseContext(LocaleHelper.setLocale(base, "en"));
        // Installed during attachBaseContext so classes in secondary dex files can be loaded by
        // the time onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        ActivityLifecycleCallback.register(this);

        super.onCreate();
        // Must come before the calls below that use getInstance(), such as the UserPrefs and
        // PreferenceStore lookups, which would otherwise receive null.
        instance = this;
        userSession = UserPrefs.getInstance(this);
        settings = KeyStoreCrypto.getInstance(this);
        Logger.logTagged("TrackInternetAvailabilityThread", "AppController onCreate");


        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(this);
        Fabric.with(this, new Crashlytics());


        String uuid =
                UserPrefs.getInstance(this).getUuid();
        // A missing or blank stored id is replaced with a random UUID and saved, so the id stays
        // the same across launches after the first.
        if (uuid == null || uuid.trim().isEmpty()) {
            uuid = UUID.randomUUID().toString();
            UserPrefs.getInstance(getInstance()).setUuid(uuid);
        }
        // The stored id is copied into the PreferenceStore app id on every start.
        PreferenceStore.getInstance(getInstance()).setAppId(uuid);


        WifiServiceManager.initialize(instance);

        WifiServiceManager.setPendingIntentProvider(new WifiServiceManager.PendingIntentProvider() {
            @Override
            public PendingIntent getDisconnectIntent() {

                // A request code taken from the clock gives each call its own PendingIntent
                // instead of reusing the one made by an earlier call with the same intent.
                int requestCode = Math.abs((int) System.currentTimeMillis());
                Intent notificationIntent = new Intent(AppController.this, NotificationClickActivity.class);

                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The type extra tells NotificationClickActivity which action was tapped: 2 here,
                // 1 for connect and 3 for a plain notification tap.
                notificationIntent.putExtra("EXTRA_NOTIFICATION_TYPE", 2);
                return PendingIntent.getActivity(AppController.this, requestCode, notificationIntent, 0);

            }

            @Override
            public PendingIntent getConnectIntent() {

                int requestCode = Math.abs((int) System.currentTimeMillis());
                Intent notificationIntent = new Intent(AppController.this, NotificationClickActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.putExtra("EXTRA_NOTIFICATION_TYPE", 1);
                return PendingIntent.getActivity(AppController.this, requestCode, notificationIntent, 0);
            }

            @Override
            public PendingIntent getNotificationIntent() {
                int requestCode = Math.abs((int) System.currentTimeMillis());
                Intent notificationIntent = new Intent(AppController.this, NotificationClickActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.putExtra("EXTRA_NOTIFICATION_TYPE", 3);
                return PendingIntent.getActivity(AppController.this, requestCode, notificationIntent, 0);
            }
        });

        activityTracker = new ActivityTracker();
        // From here on isInForeground and getActivityCount reflect real activity counts; before
        // this line they report false and 0.
        registerActivityLifecycleCallbacks(activityTracker);
        EventBus bus = EventBus.getDefault();
        // Registering the application on the default bus makes every @Subscribe method below
        // receive events for the life of the process.
        bus.register(this);

        // The MAC is resolved and recorded as an analytics user property only when the wifi
        // service manager is not yet initialized.
        if (!WifiServiceManager.isInitialized(this)) {
            if (WifiServiceManager.resolveMacAddress(this, false)) {
                HashMap<String, String> params = new HashMap<>();
                params.put("Mac_Id", WifiServiceManager.getMacAddress(AppController.getInstance(), false));
                AnalyticsTracker.getInstance(AppController.getInstance()).setUserProperties(params);
            }
        }
        // Tags crash reports with the MAC only when both the wifi service manager and Fabric are
        // ready.
        if (WifiServiceManager.isInitialized(this) && Fabric.isInitialized()) {
            Crashlytics.setString("MAC", WifiServiceManager.getMacAddress(this, false));
        }


        // User identity is attached to crash reports only for a verified phone, and each of the
        // NAS id, email and name only when it is non-empty.
        if (UserPrefs.getInstance(this).isPhoneVerified() && Fabric.isInitialized()) {
            if (UserPrefs.getInstance(getInstance()).getNasId() != null && !UserPrefs.getInstance(getInstance()).getNasId().isEmpty())
                Crashlytics.setUserIdentifier(UserPrefs.getInstance(getInstance()).getNasId());
            if (UserPrefs.getInstance(getInstance()).getEmail() != null && !UserPrefs.getInstance(getInstance()).getEmail().isEmpty())
                Crashlytics.setUserEmail(UserPrefs.getInstance(getInstance()).getEmail());
            if (UserPrefs.getInstance(getInstance()).getUserName() != null && !UserPrefs.getInstance(getInstance()).getUserName().isEmpty())
                Crashlytics.setUserName(UserPrefs.getInstance(getInstance()).getUserName());
            analyticsTracker.logUserDetails();
        }
        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);


        // Reads the hotspot configuration through reflection; the result is not used
        try {
            Method method = manager.getClass().getDeclaredMethod("getWifiApConfiguration");
            method.setAccessible(true);
            WifiConfiguration config = (WifiConfiguration) method.invoke(manager);
        } catch (Throwable ignored) {
        }


        WifiClient.getInstance(this);
        UserPrefs userPrefs = UserPrefs.getInstance(this);
        // Passes the current timestamp to saveFirstStart on every launch.
        userPrefs.saveFirstStart(AppUtils.getCurrentTimestamp());

        // Copies the verified phone number into PreferenceStore only when it differs, ignoring
        // case, from the one stored there.
        if (userPrefs.isPhoneVerified() && userPrefs.getPhoneNumber() != null && !userPrefs.getPhoneNumber().equalsIgnoreCase(PreferenceStore.getInstance(getInstance()).getUserPhoneNumber())) {
            PreferenceStore.getInstance(getInstance()).setUserPhoneNumber(userPrefs.getPhoneNumber());
        }

        scheduleStartServiceAlarm();
        // The token is cached only when none is stored and Firebase already has one; otherwise the
        // lookup is tried again on the next launch.
        if (UserPrefs.getInstance(this).getFcmId() == null) {
            if (FirebaseInstanceId.getInstance().getToken() != null) {
                UserPrefs.getInstance(this).setFcmId(FirebaseInstanceId.getInstance().getToken());
            }
        }

        // The token is sent to the server only when a verified phone exists and prefs do not yet
        // mark it as sent.
        if (!userPrefs.isFcmIdUpdated() && userPrefs.getFcmId() != null && userPrefs.isPhoneVerified()) {
            WebRequestUtils.updateFcmId(this, userPrefs.getFcmId());
        }

        try {
            // Deletes the database named SWAPP_DB on every start; any exception is ignored so
            // startup continues.
            this.deleteDatabase("SWAPP_DB");
        } catch (Exception ignored) {
        }


        // Runs last, after every singleton it might use has been set up.
        NotificationChannels.getInstance(AppController.getInstance()).createNotificationChannels();
    }

    /**
     * Schedules AlarmReceiver with action 10, first about two minutes from now and then roughly
     * every 15 minutes. Request code 0 with flags 0 matches the PendingIntent from earlier
     * launches, so each launch replaces the existing alarm rather than adding another.
     */
    private void scheduleStartServiceAlarm() {
        Logger.logInfo("setAlarmToStartService:::");

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        GregorianCalendar calendar1 = new GregorianCalendar();
        calendar1.add(Calendar.MINUTE, 2);
        long then = calendar1.getTimeInMillis();


        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("AlarmReceiver.EXTRA_ACTION", 10);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, then, 15 * DateUtils.MINUTE_IN_MILLIS, pendingIntent);
    }

    /**
     * True while at least one activity is between onResume and onPause.
     */
    public boolean isInForeground() {
        if (activityTracker != null)
            return activityTracker.hasResumedActivity();

        else return false;
    }

    /**
     * Counts activities created minus activities destroyed.
     */
    public int getActivityCount() {
        if (activityTracker != null)
            return activityTracker.getCreatedCount();
        else return 0;
    }

    public void showNewConnectionNotification(String mac, String name, long timestamp) {
        // The same clock-derived id serves as the notification id and the PendingIntent request
        // code, so each notification opens its own MAC and name extras.
        int id = Math.abs((int) System.currentTimeMillis());

        Intent intent = new Intent(this, NewConnectionRequestActivity.class);
        intent.putExtra("extra_notification_id", id);
        intent.putExtra("extra_mac_id", mac);
        intent.putExtra("extra_name", name);
        intent.putExtra("EXTRA_START_TIME", timestamp);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NewConnection")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(name + " " + AppController.this.getString(R.string.message_new_connection_details))
                .setTicker("New SwApp connection")
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(AppController.this.getString(R.string.message_tap_to_approve)))
                .setContentText(AppController.this.getString(R.string.message_tap_to_approve));

        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        builder.setContentIntent(contentIntent);
        mNotificationManager.notify(id, builder.build());
        // Recorded by MAC so onEventMainThread(ItemList) and the hotspot DISABLING_HOTSPOT or
        // FAILED cases can cancel this notification later.
        notificationIds.put(mac, id);
    }

    /**
     * Runs on the posting thread. In the foreground it hands the record to connectionHandler,
     * which starts the request screen on the handler's looper; in the background it posts a
     * notification instead.
     */
    @Subscribe
    public void onEvent(NetworkRecord record) {

        if (activityTracker != null && activityTracker.hasResumedActivity()) {
            Message msg = new Message();
            msg.what = 12;
            Bundle bundle = new Bundle();
            bundle.putString("extra_name", record.getLabel());
            bundle.putString("extra_mac_id", record.getMacAddress());
            bundle.putLong("EXTRA_START_TIME", record.getTimestamp());
            msg.setData(bundle);
            connectionHandler.sendMessage(msg);

        } else {
            showNewConnectionNotification(record.getMacAddress(), record.getLabel(), record.getTimestamp());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NetworkRecord record) {

    }

    @Subscribe
    public void onEvent(ItemList list) {
    }

    /**
     * Cancels a tracked new-connection notification when its MAC appears in the client list and
     * the client was last seen at least 20000 ms ago or has reached the PASS state. For example, a
     * client last seen 25 s ago is cancelled, while one seen 5 s ago and not in PASS keeps its
     * notification. MACs missing from the list are left alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ItemList list) {
        if (notificationIds != null) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            HashMap<String, ClientSession> newSetOfConnections = new HashMap<>();
            for (ClientSession session : list.getItems()) {
                newSetOfConnections.put(session.mac, session);
            }
            Set<String> keys = notificationIds.keySet();

            // Locked on the application object, the same lock the hotspot handler takes while it
            // clears this map.
            synchronized (this) {
                Integer _id;
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String _mac = iterator.next();
                    _id = notificationIds.get(_mac);
                    if (_id != -1 && newSetOfConnections.containsKey(_mac) && ((Calendar.getInstance().getTimeInMillis() - newSetOfConnections.get(_mac).lastSeen) >= 20000L ||
                            newSetOfConnections.get(_mac).userState == ClientSession.UserState.PASS)) {
                        // Removing through the key-set iterator removes the map entry too, without
                        // a ConcurrentModificationException.
                        iterator.remove();
                        mNotificationManager.cancel(_id);
                    }
                }
            }
        }
    }

    @Subscribe()
    public void onEvent(HotspotConfigHolder holder) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HotspotConfigHolder holder) {

        switch (holder.getConfig()) {
            // When the hotspot is going down or has failed, every tracked new-connection
            // notification is cancelled and dropped from the map; a failing cancel is ignored so
            // the loop goes on.
            case DISABLING_HOTSPOT:
            case FAILED:
                if (notificationIds != null) {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    Set<String> keys = notificationIds.keySet();
                    synchronized (this) {
                        Iterator<String> iterator = keys.iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            Integer _index = notificationIds.get(key);
                            if (_index != -1) {
                                try {
                                    iterator.remove();
                                    mNotificationManager.cancel(_index);
                                } catch (Exception e) {
                                }

                            }
                        }
                    }
                }
                break;
            // Starts the staged share now that the hotspot is off. A consumer-session type or a
            // null shareRequest starts nothing, but reset() still runs whenever sessionType was
            // set.
            case HOTSPOT_DISABLED:

                if (sessionType != null) {


                    if (sessionType != SessionType.START_CONSUMER_SESSION && shareRequest != null) {
                        // True when requestShare received a contacts extra, which selects the
                        // invite path over the limit-based startHotspot.
                        boolean comingFromInviteResult = shareRequest.valid;
                        try {

                            if (comingFromInviteResult) {

                                if (shareRequest.getName2() != null) {
                                    HotspotSessionManager.getInstance(getInstance()).startInviteHotspotWithKey(shareRequest.getRequestId(), -1L, shareRequest.getName2());
                                } else {
                                    HotspotResult result = HotspotSessionManager.getInstance(getInstance()).startInviteHotspot(shareRequest.getRequestId(), -1L);
                                    // Missing mobile data opens the screen that asks the user to
                                    // turn it on; any result other than NONE also shows a failure
                                    // toast.
                                    if (result == HotspotResult.MOBILE_DATA_NOT_AVAILABLE)
                                        startActivity(new Intent(this, EnableMobileDataActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    if (result != HotspotResult.NONE) {
                                        AppUtils.showToast(getInstance(), "Last share internet request was failed");
                                    }
                                }
                            } else {
                                UserPrefs userPrefs = UserPrefs.getInstance(getInstance());
                                // Passes the four provider limits stored in prefs: session time,
                                // overall data, per-user data and max connections.
                                HotspotResult result = HotspotSessionManager.getInstance(getInstance()).startHotspot(userPrefs.getProviderSessionTimeLimit(),
                                        userPrefs.getProviderSessionOverAllDataLimit(),
                                        userPrefs.getProviderSessionPerUserDataLimit(),
                                        userPrefs.getProviderSessionMaxConnectionLimit());
                                if (result == HotspotResult.MOBILE_DATA_NOT_AVAILABLE)
                                    startActivity(new Intent(this, EnableMobileDataActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                if (result != HotspotResult.NONE) {
                                    AppUtils.showToast(getInstance(), "Last share internet request was failed");
                                }
                            }
                        } catch (I2E1SdkNotInitializedException e) {
                            e.printStackTrace();
                        }

                    }
                    reset();
                }
                break;
            // Logs the hotspot start, tagged as a share with a friend when prefs report a provider
            // session, otherwise as a share with other devices.
            case HOTSPOT_ENABLED:
                HashMap<String, String> params = new HashMap<>();
                params.put("Status", "Start");
                if (UserPrefs.getInstance(getInstance()).isProviderSessionAvailable())
                    params.put("Share_with", "Friend");
                else params.put("Share_with", "Other");
                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Share_Hotspot", "Hotspot Started", params);
                break;
        }

    }

    @Subscribe()
    public void onEvent(ConnectionInfo info) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectionInfo info) {
        // On a successful connect it logs the SSID and whether the network is secured (not open),
        // then cancels the nearby-wifi (1001) and disconnect-reason (1002) notifications posted
        // elsewhere in this class.
        if (info.getStatus() == WifiClient.ConnectionStatus.CONNECTED) {
            WifiClient client = WifiClient.getInstance(getInstance());
            HashMap<String, String> params = new HashMap<>();
            String ssid = client.getNetworkClass();
            params.put("SSID", ssid);
            params.put("Status", "Success");
            params.put("Secured", WifiUtils.isConnectedToOpenNetwork(this, client.getNetworkClass()) ? "false" : "true");
            AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("GetWifi_Connect", "Connect with wifi status", params);
            NotificationHelper.cancelNotification(1001, getInstance());
            NotificationHelper.cancelNotification(1002, getInstance());
        } else if (info.getStatus() == WifiClient.ConnectionStatus.FAILED) {
            HashMap<String, String> params = new HashMap<>();
            params.put("Status", "Fail");
            // A failed attempt logs SSID and security only when the event carries a network name.
            if (info.getName() != null) {
                params.put("SSID", info.getName());
                params.put("Secured", WifiUtils.isConnectedToOpenNetwork(this, info.getName()) ? "false" : "true");
            }
            AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("GetWifi_Connect", "Connect with wifi status", params);
        }
    }

    @Subscribe()
    public void onEvent(DevicePair pair) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DevicePair pair) {
        // Logs a session begin only when the local internet check reports internet available.
        if (pair.getLocal() == WifiClient.InternetStatus.INTERNET_IS_AVAILABLE) {
            WifiClient client = WifiClient.getInstance(getInstance());
            HashMap<String, String> params = new HashMap<>();
            String ssid = client.getNetworkClass();
            params.put("SSID", ssid);
            params.put("Status", "Success");
            params.put("Secured", WifiUtils.isConnectedToOpenNetwork(this, client.getNetworkClass()) ? "false" : "true");
            AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("GetWiFi_SessionBegin", "Connect with wifi status", params);
        }

    }

    @Subscribe()
    public void onEvent(MessageInfo info) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageInfo info) {

        // The message title is passed on as the captive portal redirect and its detail as the
        // network SSID.
        Intent intent = new Intent(getInstance(), CaptivePortalActivity.class);
        intent.putExtra("EXTRA_CAPTIVE_PORTAL_REDIRECT", info.getTitle());
        intent.putExtra("EXTRA_NETWORK_SSID", info.getDetail());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Subscribe()
    public void onEvent(UrlHolder info) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UrlHolder event) {

        Logger.logInfo("waniPaymentEvent : " + event.getUrl());
        Intent intent = new Intent(getInstance(), WebViewActivity.class);
        intent.putExtra("EXTRA_URL", event.getUrl());

        // SINGLE_TOP reuses a WebViewActivity already on top of the task instead of stacking a
        // second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Subscribe()
    public void onEvent(WaniLoginEvent info) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WaniLoginEvent event) {
        Logger.logInfo("tryingWaniLoginEvent");
        Intent intent = new Intent(getInstance(), WaniLoginLoadingActivity.class);
        intent.putExtra("EXTRA_SSID", event.getSsid());
        intent.putExtra("EXTRA_CP_URL", event.getPortalUrl());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Subscribe()
    public void onEvent(ErrorInfo info) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ErrorInfo event) {
        // Shows a toast only when the event and its message are present; any exception while
        // showing it is swallowed.
        if (event != null && event.getMessage() != null) {
            try {
                AppUtils.showToast(getInstance(), "Login failed to " + event.getMessage());
                Logger.logInfo("waniPaymentEvent : " + event.getErrorType());
            } catch (Exception e) {

            }
        }

    }

    @Subscribe()
    public void onEvent(HotspotHolder info) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HotspotHolder event) {

        UserPrefs userPrefs = UserPrefs.getInstance(getInstance());
        JSONObject sessionData = event.getHotspot().toJson();

        try {

            // Treats this device as the consumer only if both the stored phone number and the
            // device MAC match the session's consumer fields, after trimming and turning '-' into
            // ':' so "AA-BB" equals "AA:BB". The consumer side logs the provider MAC and the
            // provider side logs the consumer MAC.
            if (userPrefs.getPhoneNumber().trim().equals(sessionData.getString("consumerMobile").trim()) &&
                    WifiServiceManager.getMacAddress(this, true).replaceAll("-", ":").trim()
                            .equals(sessionData.getString("consumerMac").replaceAll("-", ":").trim())) {
                HashMap<String, String> params = new HashMap<>();
                params.put("ProviderMac", sessionData.getString("providerMac"));
                params.put("DataDownload", sessionData.getString("dataDownload"));
                params.put("DataUpload", sessionData.getString("dataUpload"));
                params.put("SessionStart", sessionData.getString("sessionStart"));
                params.put("SessionEnd", sessionData.getString("sessionEnd"));
                // Session length in minutes between the start and end strings parsed with the
                // pattern "M/d/yyyy h:m:s a".
                params.put("SessionTime", "" + AppUtils.getMinutesBetween(AppUtils.parseDate(sessionData.getString("sessionStart"), "M/d/yyyy h:m:s a"), AppUtils.parseDate(sessionData.getString("sessionEnd"), "M/d/yyyy h:m:s a")));
                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("GetWifi_Disconnect", "Get Wifi disconnect", params);
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put("ConsumerMac", sessionData.getString("consumerMac"));
                params.put("DataDownload", sessionData.getString("dataDownload"));
                params.put("DataUpload", sessionData.getString("dataUpload"));
                params.put("SessionStart", sessionData.getString("sessionStart"));
                params.put("SessionEnd", sessionData.getString("sessionEnd"));
                params.put("SessionTime", "" + AppUtils.getMinutesBetween(AppUtils.parseDate(sessionData.getString("sessionStart"), "M/d/yyyy h:m:s a"), AppUtils.parseDate(sessionData.getString("sessionEnd"), "M/d/yyyy h:m:s a")));
                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Share_Disconnect", "Share Wifi disconnect", params);
            }

        } catch (Exception e) {
        }

    }

    @Subscribe()
    public void onEvent(DisconnectResult userMessageEvent) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DisconnectResult event) {

        Logger.logInfo("userMessageEvent : " + event.getReason());

        if (event.getReason() != null) {


            // In the foreground it shows a popup typed by reason (1 data limit, 2 time limit, 3
            // disconnected by provider); in the background it posts notification 1002 with the
            // matching title. Any other reason leaves type 0 or an empty message, and nothing is
            // shown.
            if (isInForeground()) {
                Logger.logInfo("starting activity : " + event.getReason());
                int type = 0;
                if (event.getReason() != null) {
                    switch (event.getReason()) {

                        case DATA_LIMIT_EXHAUSTED:
                            type = 1;
                            break;
                        case TIME_LIMIT_EXHAUSTED:
                            type = 2;
                            break;
                        case DISCONNECTED_BY_PROVIDER:
                            type = 3;
                            break;
                    }
                }

                if (type != 0) {
                    Intent intent = new Intent(getInstance(), UserMessagePopupActivity.class);
                    intent.putExtra("EXTRA_DIALOG_TYPE", type);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            } else {
                String msg = "";
                if (event.getReason() != null) {
                    switch (event.getReason()) {

                        case DATA_LIMIT_EXHAUSTED:
                            msg = getString(R.string.title_data_limit_exhausted);
                            break;
                        case TIME_LIMIT_EXHAUSTED:
                            msg = getString(R.string.title_time_limit_exhausted);
                            break;
                        case DISCONNECTED_BY_PROVIDER:
                            msg = getString(R.string.title_disconnected_by_provider);
                            break;
                    }
                }

                if (!msg.isEmpty()) {
                    NotificationConfig config = new NotificationConfig(getInstance());
                    config.setChannelName(getString(R.string.app_name));
                    config.setContentText(msg);
                    config.setAutoCancel(true);
                    config.setTargetActivity(GhostActivity.class);
                    config.setSoundEnabled(true);
                    // The fixed id 1002 makes a later disconnect notification replace this one,
                    // and lets resume, connect and wifi-off handlers cancel it.
                    config.setNotificationId(1002);
                    NotificationHelper.showNotification(config);
                }
            }

        }
    }

    @Subscribe()
    public void onEvent(DeviceLists lists) {
        // Runs on the posting thread and passes the scan results to WifiScanReporter without
        // waiting for the main thread.
        Logger.logInfo("wifiScanCompletedEvent : " + lists.getSecondList().size());
        WifiScanReporter.updateWifiScan(AppController.getInstance(), lists);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeviceLists lists) {
        Logger.logInfo("Main Thread wifiScanCompletedEvent : " + lists.getSecondList().size());

        // Notifies only when the app is in the background, the scan holds a probable network and
        // the device is not connected to any SSID; if any condition fails, a notification left
        // from an earlier scan is cancelled.
        if (!isInForeground() && hasProbableI2eiNetwork(lists.getSecondList()) && WifiUtils.getConnectedSsid(getInstance()) == null) {
            Logger.logInfo("Main Thread wifiScanCompletedEvent : areI2e1WifiAvaliable");
            NotificationConfig config = new NotificationConfig(getInstance());

            config.setChannelName(getString(R.string.app_name));
            config.setContentText(getString(R.string.near_by_wifi_notification_message));
            // Id 1001 is fixed, so repeated scans update one notification rather than stacking new
            // ones.
            config.setNotificationId(1001);
            config.setTargetActivity(GhostActivity.class);
            config.setSoundEnabled(false);
            Bundle bundle = new Bundle();
            bundle.putBoolean(NotificationHelper.IS_TAP_TO_CONNECT_NOTIFICATION, true);
            config.setExtras(bundle);
            NotificationHelper.showNotification(config);

            // Schedules AlarmReceiver action 12 about 90 s from now, then repeating daily.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, 90);

            Intent intent = new Intent(AppController.this, AlarmReceiver.class);
            intent.putExtra("AlarmReceiver.EXTRA_ACTION", 12);
            // request code 12: with 0 it would be the start alarm's PendingIntent (action 10) and replace that alarm
            PendingIntent pendingIntent = PendingIntent.getBroadcast(AppController.this, 12, intent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), DateUtils.DAY_IN_MILLIS, pendingIntent);
        } else {
            NotificationHelper.cancelNotification(1001, getInstance());
        }
    }

    @Subscribe()
    public void onEvent(SessionMarker info) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionMarker event) {

        // Both wifi notifications are dropped only when wifi is fully disabled; every other wifi
        // state leaves them in place.
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            NotificationHelper.cancelNotification(1001, getInstance());
            NotificationHelper.cancelNotification(1002, getInstance());
        }

    }

    @Subscribe()
    public void onEvent(NetworkIdentity info) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NetworkIdentity event) {
    }

    /**
     * Keeps per-event counters of activity lifecycle callbacks for the whole app; the foreground
     * check depends on onResume and onPause staying paired.
     */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        private int startedCount = 0;
        private int resumedCount = 0;

        public boolean hasResumedActivity() {
            return resumedCount > 0;
        }

        private int createdCount = 0;

        public int getCreatedCount() {
            return createdCount;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Class clazz = activity.getClass();
            String name = clazz.getName();
            createdCount++;
            System.out.println(name + " onActivityCreated" + " : " + createdCount);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;

        }

        @Override
        public void onActivityResumed(Activity activity) {
            ++resumedCount;
            // Any resumed activity clears the nearby-wifi and disconnect notifications, since the
            // user is now inside the app.
            NotificationHelper.cancelNotification(1001, getInstance());
            NotificationHelper.cancelNotification(1002, getInstance());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            --resumedCount;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {


        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            createdCount--;
            Class clazz = activity.getClass();
            String name = clazz.getName();
            System.out.println(name + " onActivityDestroyed");
        }
    }

    /**
     * A share staged by requestShare: requestId and name are what the invite start calls receive,
     * and valid marks an invite-based share.
     */
    public static class ShareRequest{

        private long requestId;
        private String name;
        private boolean valid;

        ShareRequest(long requestId, String name, boolean valid) {
            this.requestId = requestId;
            this.name = name;
            this.valid = valid;
        }

        public String getName2() {
            return name;
        }

        public long getRequestId() {
            return requestId;
        }
    }

    /**
     * Only START_CONSUMER_SESSION is excluded from the hotspot start in the HOTSPOT_DISABLED
     * handler; START_WIFI is treated like START_HOTSPOT_SESSION there.
     */
    public enum SessionType {
        START_HOTSPOT_SESSION,
        START_CONSUMER_SESSION,
        START_WIFI
    }

    /**
     * Returns true at the first network marked PROBABLE_I2EI; an empty list gives false.
     */
    private boolean hasProbableI2eiNetwork(ArrayList<WifiNetworkInfo> networks) {
        for (WifiNetworkInfo info : networks) {
            if (info.getProvider() == WifiNetworkInfo.NetworkProvider.PROBABLE_I2EI)
                return true;
        }
        return false;
    }
}
