package com.i2e1.calredor.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calredor.wifi.WifiClient;
import com.calredor.wifi.WifiRadio;
import com.i2e1.calredor.event.DisconnectResult;
import com.i2e1.calredor.others.ClientSession;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.calredor.others.NamePair;
import com.i2e1.calredor.support.NotificationChannels;
import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.calredor.support.WifiServiceManager;
import com.i2e1.swapp.AppStart;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.ConnectionDetailsActivity;
import com.i2e1.swapp.activities.ContactsListActivity;
import com.i2e1.swapp.activities.EnableMobileDataActivity;
import com.i2e1.swapp.activities.MyWifiActivity;
import com.i2e1.swapp.activities.NewConnectionRequestActivity;
import com.i2e1.swapp.activities.PermissionActivity;
import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.util.UserPrefs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The hotspot jobs from the app's screens, with the provider (HotspotService, RadiusAccountingServer) and a client (the
 * consumer's RadiusClient and RadiusCoaServer) in this process over loopback; then the accounting server's rules.
 * The system's hotspot switch is WifiManager's AP state (a stand-in for its system service) and its broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotJobsTest {

    /** One phone: the client is this device's own consumer side, so it has this device's MAC. */
    static final String CLIENT = WifiRadio.MAC, OTHER = "5C:0A:5B:00:00:0C";
    Application app;
    volatile int apState = 11;
    ServiceController<HotspotService> service;
    RadiusAccountingServer server;
    Client first;
    volatile DisconnectResult disconnected;

    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        reset();
        AppStart.backend();
        WifiClient.getInstance(app);
        WifiRadio.device();
        NotificationChannels.getInstance(app).createNotificationChannels();
        PreferenceStore.getInstance(app).setUserName("Asha");
        PreferenceStore.getInstance(app).setUserPhoneNumber("9811100011");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
        File arp = File.createTempFile("arp", "");
        arp.deleteOnExit();
        try (FileWriter out = new FileWriter(arp)) {
            out.write("IP address       HW type     Flags       HW address            Mask     Device\n"
                    + "127.0.0.1        0x1         0x2         " + CLIENT + "     *        wlan0\n");
        }
        System.setProperty("swapp.arp", arp.getPath());
        WifiManager wifi = WifiRadio.wifi();
        final Object system = ReflectionHelpers.getField(wifi, "mService");
        Class<?> api = Class.forName("android.net.wifi.IWifiManager");
        ReflectionHelpers.setField(wifi, "mService", Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api},
                (proxy, method, args) -> "getWifiApEnabledState".equals(method.getName()) ? apState : method.invoke(system, args)));
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() throws Exception {
        if (EventBus.getDefault().isRegistered(app)) EventBus.getDefault().unregister(app);
        reset();
    }

    /** Statics that the SDK keeps from the last test's application; the threads and servers of this one. */
    public void reset() throws Exception {
        if (HotspotService.getInstance() != null) HotspotService.getInstance().stopMonitoring();
        if (service != null) service.destroy();
        if (server != null) server.stop();
        if (first != null) first.call("release");
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        ReflectionHelpers.setField(UserPrefs.getInstance(app), "prefs", app.getSharedPreferences("swapp_user_prefs", 0));
        for (Class<?> c : new Class<?>[]{HotspotSessionManager.class, PreferenceStore.class, LocalDatabaseUtils.class,
                WifiClient.class, NotificationChannels.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(WifiServiceManager.class, "initialized", false);
        System.clearProperty("swapp.arp");
        // EventBus's main-thread poster outlives the looper that a test's end resets: its queue and flag start afresh
        Object poster = ReflectionHelpers.getField(EventBus.getDefault(), "mainThreadPoster");
        while (ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(poster, "queue"), "poll") != null) ;
        ReflectionHelpers.setField(poster, "handlerActive", false);
    }

    @Subscribe
    public void onEvent(DisconnectResult result) {
        disconnected = result;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void aNewClientIsApprovedAndItsDetailsOpen() throws Exception {
        share();
        Notification sharing = shadowOf(notifications()).getNotification(950);
        assertEquals("Hotspot", sharing.getChannelId());
        assertNotNull(notifications().getNotificationChannel("Hotspot"));

        first = new Client(CLIENT);
        assertNull(first.send(1));
        NewConnectionRequestActivity request = tap(NewConnectionRequestActivity.class);
        request.findViewById(R.id.fabAccept).performClick();
        ConnectionDetailsActivity details = open(ConnectionDetailsActivity.class);
        assertEquals(CLIENT, ((ClientSession) details.getIntent().getSerializableExtra("EXTRA_USER")).mac);
        assertNull(tapped(NewConnectionRequestActivity.class));

        first.session.getSession().bytesDownloaded = 3 * 1024 * 1024;
        assertNull(first.send(3));
        assertEquals(ClientSession.UserState.PASS, provided(CLIENT).userState);
        assertEquals(3 * 1024 * 1024, provided(CLIENT).bytesDownloaded);
    }

    @Test
    public void sharingStopsWhenItsDataLimitIsReached() throws Exception {
        app.getSharedPreferences("swapp_user_prefs", 0).edit().putLong("provider_overall_data_limit", 1024 * 1024).commit();
        share();
        first = new Client(CLIENT);
        first.send(1);
        HotspotSessionManager.getInstance(app).approveUser(CLIENT);
        first.session.getSession().bytesDownloaded = 2 * 1024 * 1024;
        assertNull(first.send(3));
        waitFor(() -> !HotspotService.getInstance().isRunning());
        assertEquals("ERROR_UNKNOWN", first.send(3));
    }

    @Test
    public void aBlockedClientIsDisconnectedByCoa() throws Exception {
        share();
        Robolectric.buildActivity(Activity.class).setup();
        first = new Client(CLIENT);
        first.send(1);
        open(NewConnectionRequestActivity.class).findViewById(R.id.fabReject).performClick();
        waitFor(() -> disconnected != null);
        assertEquals(DisconnectResult.DisconnectReason.DISCONNECTED_BY_PROVIDER, disconnected.getReason());
        assertNull(HotspotService.getInstance().sessions.get(CLIENT));
    }

    @Test
    public void theLimitChosenForAClientReachesItByCoa() throws Exception {
        share();
        first = new Client(CLIENT);
        first.send(1);
        tap(NewConnectionRequestActivity.class).findViewById(R.id.fabAccept).performClick();
        ConnectionDetailsActivity details = open(ConnectionDetailsActivity.class);
        details.findViewById(R.id.btnEdit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((SeekBar) edit.findViewById(R.id.seekBarTimeLimit)).setProgress(3);
        ((CheckBox) edit.findViewById(R.id.checkboxUnlimitedDataUsed)).setChecked(false);
        ((SeekBar) edit.findViewById(R.id.seekBarDataLimit)).setProgress(100);
        assertEquals("1 hr", ((TextView) edit.findViewById(R.id.tvSelectedLimitTime)).getText().toString());
        assertEquals("100 MB", ((TextView) edit.findViewById(R.id.tvSelectedLimitData)).getText().toString());
        edit.findViewById(R.id.btnUpdateUserLimit).performClick();

        waitFor(() -> WifiClient.getInstance(app).getDataLimit() == 100 * 1024 * 1024);
        assertEquals(3600000, WifiClient.getInstance(app).getTimeLimit());
        waitFor(() -> ((TextView) details.findViewById(R.id.tvDataLimit)).getText().toString().equals("Data Limit : 100 MB"));
    }

    @Test
    public void sharingStopsFromMyWifi() throws Exception {
        share();
        shadowOf(app).grantPermissions(PermissionActivity.locationPermissions);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MyWifiActivity myWifi = Robolectric.buildActivity(MyWifiActivity.class).setup().get();
        AppStart.settle();
        AppStart.doStep(myWifi, "click:" + app.getString(R.string.label_enable_wifi));
        waitFor(() -> !HotspotService.getInstance().isRunning());
        assertEquals(HotspotSessionManager.HotspotState.DISABLING_HOTSPOT, HotspotSessionManager.getInstance(app).getState());
        waitFor(() -> !listening());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void withMobileDataOffSharingAsksToTurnItOn() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(false);
        shareFromContacts();
        assertEquals(EnableMobileDataActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aClientPastTheUserLimitIsRejected() throws Exception {
        sharing(1);
        first = new Client(CLIENT);
        assertNull(first.send(1));
        assertEquals("ERROR_MAX_ALLOWED_USER_EXCEED", new Client(OTHER).send(1));
        assertNull(first.send(3));
    }

    /** A client blocked while it can't be told (its CoA server gone) is rejected at its next request, once. */
    @Test
    public void aBlockedClientIsRejectedOnce() throws Exception {
        sharing(5);
        first = new Client(CLIENT);
        first.send(1);
        first.call("release");
        HotspotSessionManager.getInstance(app).blockUser(CLIENT);
        assertEquals("ERROR_DISCONNECTED_BY_SERVER", first.send(1));
        assertNull(first.send(1));
    }

    @Test
    public void startUpdateAndStopKeepTheClientsSession() throws Exception {
        sharing(5);
        first = new Client(CLIENT);
        first.session.getSession().bytesDownloaded = 1000;
        assertNull(first.send(1));
        assertEquals(ClientSession.UserState.PENDING, provided(CLIENT).userState);
        assertEquals(1000, provided(CLIENT).bytesDownloaded);
        assertEquals(HotspotSessionManager.getInstance(app).getSessionId(), first.session.getProviderSessionId());
        first.session.getSession().bytesUploaded = 500;
        assertNull(first.send(3));
        assertEquals(500, provided(CLIENT).bytesUploaded);
        assertNull(first.send(2));
        assertNull(HotspotService.getInstance().sessions.get(CLIENT));
    }

    /** A friend invited to a shared hotspot is let in without approval, whichever way their number was stored. */
    @Test
    public void anInviteeIsLetInWithoutApproval() throws Exception {
        sharing(5);
        HotspotSessionManager.getInstance(app).setInvitees(new ArrayList<>(Arrays.asList(new NamePair("+91-9822200022", "Ravi"))));
        first = new Client(CLIENT);
        assertNull(first.send(1));
        assertEquals(ClientSession.UserState.PASS, provided(CLIENT).userState);
    }

    // ------------------------------------------------------------------ helpers

    /** The user picks "With Other Devices" in ContactsListActivity: its result is the share request. */
    void shareFromContacts() throws Exception {
        ActivityController<ContactsListActivity> contacts = Robolectric.buildActivity(ContactsListActivity.class).setup();
        shadowOf(contacts.get()).clickMenuItem(R.id.action_done);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        contacts.pause().stop().destroy();
    }

    /**
     * Sharing from the app: the request, the service that it starts, ManuallyEnableHotspotActivity (the switch can't be
     * set here), the user switching the hotspot on in the system's settings; then the accounting server answers.
     */
    void share() throws Exception {
        shareFromContacts();
        service = Robolectric.buildService(HotspotService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> started(ManuallyEnableHotspotActivity.class));
        apState = 13;
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        waitFor(this::listening);
    }

    /** The provider as the service has it while sharing, without the radio: its state, limit and server. */
    void sharing(int maxUsers) throws Exception {
        HotspotSessionManager.getInstance(app).startHotspot(-1, -1, -1, maxUsers);
        HotspotSessionManager.getInstance(app).setState(HotspotSessionManager.HotspotState.HOTSPOT_ENABLED);
        service = Robolectric.buildService(HotspotService.class).create();
        server = new RadiusAccountingServer(app);
    }

    boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", UrlUtils.port(1812))) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    ClientSession provided(String mac) {
        return HotspotService.getInstance().sessions.get(mac).getSession();
    }

    boolean started(Class<?> activity) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(activity.getName()))) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent != null;
    }

    <T extends Activity> T open(final Class<T> activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(activity.getName()));
        return Robolectric.buildActivity(activity, next[0]).setup().get();
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The posted notification that opens this activity, if any. */
    Intent tapped(Class<?> activity) {
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) return intent;
        }
        return null;
    }

    /** The user taps the notification that opens this activity (posted while no screen of the app is in front). */
    <T extends Activity> T tap(final Class<T> activity) throws Exception {
        waitFor(() -> tapped(activity) != null);
        return Robolectric.buildActivity(activity, tapped(activity)).setup().get();
    }

    /** Runs the main looper (the SDK's threads post to it) until the condition holds, for at most 20 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (condition.call()) return;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        throw new AssertionError("waited 20 s");
    }

    /** A client: the consumer's RADIUS client (com.calredor.wifi; it starts the consumer's CoA server) and its session. */
    class Client {
        final Object radius;
        final HotspotSession session;

        Client(String mac) throws Exception {
            Constructor<?> make = Class.forName("com.calredor.wifi.RadiusClient").getDeclaredConstructor(String.class, Context.class);
            make.setAccessible(true);
            radius = make.newInstance(UrlUtils.address("192.168.43.1"), app);
            ClientSession data = new ClientSession();
            data.mac = mac;
            data.mobile = "9822200022";
            data.sessionId = "Ravi";
            session = new HotspotSession(app, data);
        }

        /** One accounting request (1 start, 3 update, 2 stop); null when accepted, else the reply message. */
        String send(int type) throws Exception {
            return (String) call("sendAccounting", session, type);
        }

        Object call(String name, Object... args) throws Exception {
            for (Method method : radius.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method.invoke(radius, args);
                }
            }
            throw new NoSuchMethodException(name);
        }
    }
}
