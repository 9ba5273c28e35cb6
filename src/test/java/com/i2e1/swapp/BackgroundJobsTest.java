package com.i2e1.swapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.webkit.WebView;
import android.widget.TextView;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.i2e1.backend.BackendServer;
import com.i2e1.calredor.event.DeviceLists;
import com.i2e1.calredor.event.DisconnectResult;
import com.i2e1.calredor.event.NetworkRecord;
import com.i2e1.calredor.others.EmptyActivity;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.calredor.others.ScanRecord;
import com.i2e1.calredor.others.WifiNetworkInfo;
import com.i2e1.swapp.activities.GhostActivity;
import com.i2e1.swapp.activities.HistoryActivity;
import com.i2e1.swapp.activities.MainActivityWithTabs;
import com.i2e1.swapp.activities.NewConnectionRequestActivity;
import com.i2e1.swapp.activities.NotificationWebViewActivity;
import com.i2e1.swapp.activities.PermissionActivity;
import com.i2e1.swapp.activities.SystemSettingsPermissionInstructionActivity;
import com.i2e1.swapp.activities.UserMessagePopupActivity;
import com.i2e1.swapp.activities.WebViewActivity;
import com.i2e1.swapp.model.LocationRecord;
import com.i2e1.swapp.services.MyFirebaseInstanceIDService;
import com.i2e1.swapp.services.MyFirebaseMessagingService;
import com.i2e1.swapp.services.SyncJobService;
import com.i2e1.swapp.util.NotificationHelper;
import com.i2e1.swapp.util.UserPrefs;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Background work, notifications, pushes and the remaining screens, run as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        freshPrefs();
    }

    @After
    public void tearDown() {
        signOut();
    }

    /** The prefs and database singletons outlive a test: point them at this test's fresh files. */
    static void freshPrefs() {
        Context app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setField(UserPrefs.getInstance(app), "prefs", app.getSharedPreferences("swapp_user_prefs", 0));
        ReflectionHelpers.setStaticField(LocalDatabaseUtils.class, "instance", null);
        GhostActivity.isActive = false;
    }

    /** Leaves the prefs and the entry screen as a fresh start finds them, for the tests that follow. */
    static void signOut() {
        RuntimeEnvironment.getApplication().getSharedPreferences("swapp_user_prefs", 0).edit().clear().commit();
        GhostActivity.isActive = false;
    }

    /** Signs the number in with the backend stand-in and keeps it in the app's prefs, as sign-in does. */
    static void signIn(String mobile) throws Exception {
        post("/api/Linq/SignIn", "{\"mobile\":\"" + mobile + "\"}");
        post("/api/Linq/VerifyUser", "{\"mobile\":\"" + mobile + "\",\"otp\":\"" + BackendServer.otpFor(mobile) + "\"}");
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication());
        prefs.setPhoneNumber(mobile);
        prefs.setPhoneVerified(true);
        prefs.setClickedGetStarted(true);
    }

    private static void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppStart.backend().baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        c.getInputStream().close();
    }

    /** Posts a scan of one network as WifiScanTask does, and gives WifiScanReporter its location fix. */
    private void scan(String bssid, WifiNetworkInfo.NetworkProvider provider) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScanResult result = new ScanResult();
        result.SSID = "Cafe";
        result.BSSID = bssid;
        result.level = -50;
        EventBus.getDefault().post(new DeviceLists(new ArrayList<ScanRecord>(),
                new ArrayList<>(Collections.singletonList(new WifiNetworkInfo(result, provider)))));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(28.63);
        here.setLongitude(77.21);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the alarm that the app set for AlarmReceiver with this action. */
    private void fireAlarm(int action) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("AlarmReceiver.EXTRA_ACTION", 0) == action) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Class<?> last(List<Activity> shown) {
        return shown.get(shown.size() - 1).getClass();
    }

    @Test
    public void pushWithAFeatureTypeIsANotificationWhoseTapOpensThatScreen() throws Exception {
        signIn("9844410001");
        Map<String, String> data = new HashMap<>();
        data.put("type", "3");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification("Your Wi-Fi history")));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertEquals(HistoryActivity.class, last(AppStart.run(shadowOf(notification.contentIntent).getSavedIntent(),
                new ArrayList<String>())));
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(null, new RemoteMessage.Notification("Free Wi-Fi nearby")));   // no data payload
        assertEquals("Free Wi-Fi nearby", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void refreshedTokenIsSentToTheBackend() throws Exception {
        signIn("9844410002");
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        AppStart.settle();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), AppStart.backend().fcmIdFor("9844410002"));
    }

    @Test
    public void scheduledSyncJobUploadsTheStoredEvents() throws Exception {
        signIn("9844410003");
        LocationRecord event = new LocationRecord();
        event.setTitle("Map");
        event.setAddress("Call");
        event.setCity("Phone");
        event.setCountry("{}");
        LocalDatabaseUtils.getInstance(app).addUserEvent(event);
        assertEquals(1, LocalDatabaseUtils.getInstance(app).getUnsyncedEventsJson(app).length());
        Robolectric.buildActivity(GhostActivity.class).create();   // schedules the jobs
        assertTrue(FirebaseJobDispatcher.run(app, "SyncJobService"));
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!SyncJobService.class.getName().equals(start.getComponent().getClassName()));
        Robolectric.buildService(SyncJobService.class, start).create().startCommand(0, 1);
        AppStart.settle();
        assertEquals(0, LocalDatabaseUtils.getInstance(app).getUnsyncedEventsJson(app).length());
    }

    @Test
    public void startAlarmReportsTheScannedWifisToTheBackend() throws Exception {
        signIn("9844410004");
        scan("a0:b1:c2:99:00:04", WifiNetworkInfo.NetworkProvider.NONE);
        fireAlarm(10);
        AppStart.settle();
        assertTrue(AppStart.backend().reportedHotspots().contains("a0:b1:c2:99:00:04"));
    }

    @Test
    public void nearbyWifiInTheBackgroundIsATapToConnectNotificationThatItsAlarmClears() {
        scan("a0:b1:c2:99:00:05", WifiNetworkInfo.NetworkProvider.PROBABLE_I2EI);
        Notification notification = shadowOf(notifications).getNotification(1001);
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent()
                .getBooleanExtra(NotificationHelper.IS_TAP_TO_CONNECT_NOTIFICATION, false));
        fireAlarm(12);
        assertNull(shadowOf(notifications).getNotification(1001));
    }

    @Test
    public void newClientOfTheHotspotIsNotifiedOnItsChannel() {
        for (String channel : new String[]{"Hotspot", "CaptivePortal", "NewConnection"}) {
            assertNotNull(channel, notifications.getNotificationChannel(channel));
        }
        EventBus.getDefault().post(new NetworkRecord("192.168.43.7", "aa:bb:cc:00:00:07", "Ravi", 7L));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("NewConnection", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NewConnectionRequestActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("AA:BB:CC:00:00:07", tap.getStringExtra("extra_mac_id"));
    }

    @Test
    public void disconnectShowsThePopupInTheForegroundElseANotification() {
        EventBus.getDefault().post(new DisconnectResult(DisconnectResult.DisconnectReason.TIME_LIMIT_EXHAUSTED));
        assertEquals(app.getString(R.string.title_time_limit_exhausted),
                shadowOf(notifications).getNotification(1002).extras.getString(Notification.EXTRA_TEXT));
        Robolectric.buildActivity(PermissionActivity.class).setup();
        EventBus.getDefault().post(new DisconnectResult(DisconnectResult.DisconnectReason.DATA_LIMIT_EXHAUSTED));
        Robolectric.buildActivity(UserMessagePopupActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(app.getString(R.string.message_data_limit_exhausted), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.tvUserMessageDialogMessage)).getText().toString());
    }

    @Test
    public void updateCheckOffersANewerVersionAndSavesTheOperatorsOpenWifis() throws Exception {
        signIn("9844410008");
        System.setProperty("backend.appVersion", "4.0.1");
        try {
            Robolectric.buildActivity(MainActivityWithTabs.class).setup();
            AppStart.settle();
        } finally {
            System.clearProperty("backend.appVersion");
        }
        Dialog update = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.btn_update) != null) update = dialog;
        }
        assertTrue(update.isShowing());
        List<String> saved = new ArrayList<>();
        for (WifiConfiguration config : ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            saved.add(config.SSID);
        }
        assertTrue(saved.toString(), saved.contains("\"i2e1_Janpath\""));
    }

    @Test
    public void webPagesLoadTheirAddressAndShowTheErrorPageOnAFailure() {
        String page = AppStart.backend().baseUrl() + "/";
        NotificationWebViewActivity notice = Robolectric.buildActivity(NotificationWebViewActivity.class,
                new Intent(app, NotificationWebViewActivity.class).putExtra("url", page)).setup().get();
        WebView web = notice.findViewById(R.id.webView);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", page);
        assertEquals(app.getString(R.string.label_loading_error), ((TextView) notice.findViewById(R.id.pbView)
                .findViewById(R.id.pbText)).getText().toString());
        WebViewActivity portal = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("EXTRA_URL", "127.0.0.1:1/portal/login")).setup().get();
        assertEquals("http://127.0.0.1:1/portal/login", shadowOf((WebView) portal.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void permissionScreenReturnsOkOnceLocationIsGrantedAndExplainsARefusal() {
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        screen.findViewById(R.id.btnContinue).performClick();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(PermissionActivity.locationAndSmsPermissions, asked);
        screen.onRequestPermissionsResult(100, asked, new int[]{-1, -1, -1});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        shadowOf(app).grantPermissions(PermissionActivity.locationPermissions);
        screen.onRequestPermissionsResult(100, asked, new int[]{0, 0, -1});
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void permissionHelperAsksOwnDialogFirstWhenAnyPermissionWasRefusedForGood() {
        final List<Integer> results = new ArrayList<>();
        Messenger listener = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return results.add(msg.what);
            }
        }));
        app.getSharedPreferences("IConnectSettings.app", Context.MODE_PRIVATE).edit()
                .putBoolean(Manifest.permission.ACCESS_FINE_LOCATION, false).commit();   // asked before
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        Intent ask = new Intent(app, EmptyActivity.class).putExtra(EmptyActivity.KEY_ACTIVITY_RESULT_LISTENER, listener)
                .putExtra(EmptyActivity.KEY_ACTION, EmptyActivity.ACTION_ASK_LOCATION_PERMISSION)
                .putExtra(EmptyActivity.KEY_PERMISSION_ARRAY, PermissionActivity.locationPermissions);
        EmptyActivity helper = Robolectric.buildActivity(EmptyActivity.class, ask).create().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());   // coarse location has no rationale left
        shadowOf(app).grantPermissions(PermissionActivity.locationPermissions);
        helper.onRequestPermissionsResult(400, PermissionActivity.locationPermissions, new int[]{0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(Activity.RESULT_OK), results);

        shadowOf(app).denyPermissions(PermissionActivity.locationPermissions);
        EmptyActivity again = Robolectric.buildActivity(EmptyActivity.class, ask).create().get();
        ShadowDialog.getLatestDialog().cancel();   // back or a touch outside the dialog
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Activity.RESULT_OK, Activity.RESULT_CANCELED), results);
        assertTrue(again.isFinishing());
    }

    @Test
    public void writeSettingsInstructionOpensTheSystemScreenAndClosesOnReturn() {
        Intent settings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS)
                .setData(android.net.Uri.parse("package:" + app.getPackageName()));
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "WriteSettingsActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(settings, info);
        shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                android.app.AppOpsManager.MODE_ERRORED);   // "modify system settings" not allowed yet
        ActivityController<SystemSettingsPermissionInstructionActivity> screen =
                Robolectric.buildActivity(SystemSettingsPermissionInstructionActivity.class).setup();
        screen.get().findViewById(R.id.tvContinue).performClick();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        screen.pause().resume();
        assertTrue(screen.get().isFinishing());
    }
}
