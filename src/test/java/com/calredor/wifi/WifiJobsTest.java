package com.calredor.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.i2e1.backend.BackendServer;
import com.i2e1.calredor.others.CaptivePortalDownloader;
import com.i2e1.calredor.others.CaptivePortalLoginActivity;
import com.i2e1.calredor.others.CaptivePortalRegistry;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.calredor.others.WifiNetworkInfo;
import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.calredor.support.WifiServiceManager;
import com.i2e1.swapp.AppStart;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.CaptivePortalActivity;
import com.i2e1.swapp.activities.GetWifiListActivity;
import com.i2e1.swapp.activities.MyWifiActivity;
import com.i2e1.swapp.activities.PermissionActivity;
import com.i2e1.swapp.activities.WaniLoginLoadingActivity;
import com.i2e1.swapp.activities.WebViewActivity;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.util.UserPrefs;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

/** The Wi-Fi jobs through the SDK as AppController joins it, with the radio as Robolectric shadows it (WifiRadio). */
@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {

    static final String PHONE = "9833300033";
    static final String[][] STREET = WifiRadio.STREET;
    Application app;
    BackendServer backend;
    List<Intent> startedActivities = new ArrayList<>();

    @Before
    public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = signIn();
    }

    @After
    public void reset() throws Exception {
        resetSdk();
    }

    /** Signed in on the backend stand-in, location granted, this device's radio on. */
    static BackendServer signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        resetSdk();
        EventBus.getDefault().register(app);
        BackendServer backend = AppStart.backend();
        WifiRadio.device();
        post("SignIn", new JSONObject().put("mobile", PHONE));
        post("VerifyUser", new JSONObject().put("mobile", PHONE).put("otp", BackendServer.otpFor(PHONE)));
        UserPrefs.getInstance(app).setPhoneNumber(PHONE);
        UserPrefs.getInstance(app).setPhoneVerified(true);
        PreferenceStore.getInstance(app).setUserPhoneNumber(PHONE);
        shadowOf(app).grantPermissions(PermissionActivity.locationPermissions);
        WifiClient.getInstance(app);
        return backend;
    }

    /**
     * Statics that the SDK keeps from the last test's application, its threads, and the event bus, whose main-thread
     * poster stops for good when a test ends with a post queued on the main looper (Robolectric drops the queue).
     */
    static void resetSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Thread worker : new Thread[]{ConnectionMonitor.getInstance(), WifiService.getInstance() == null ? null : WifiService.getInstance().workerThread}) {
            if (WifiService.getInstance() != null) WifiService.getInstance().stopTracking();
            if (ConnectionMonitor.getInstance() != null) ConnectionMonitor.getInstance().stopTracking("test ends");
            if (worker != null) worker.join(5000);
        }
        for (Class<?> c : new Class<?>[]{WifiClient.class, WifiScanTask.class, WifiService.class, ConnectionMonitor.class,
                LocalDatabaseUtils.class, PreferenceStore.class, CaptivePortalRegistry.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(WifiServiceManager.class, "initialized", false);
        ReflectionHelpers.setField(UserPrefs.getInstance(app), "prefs", app.getSharedPreferences("swapp_user_prefs", 0));
        System.clearProperty("backend.portal");
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    @Test
    public void theListShowsTheNetworksAroundAsThePlacesKnowThem() throws Exception {
        place(STREET[2], 4, "", null);
        WifiRadio.scan(STREET);
        GetWifiListActivity list = Robolectric.buildActivity(GetWifiListActivity.class).setup().get();
        List<WifiNetworkInfo> networks = ReflectionHelpers.getField(list, "networks");
        waitFor(() -> !networks.isEmpty());
        List<String> shown = new ArrayList<>();
        for (WifiNetworkInfo network : networks) shown.add(network.getScanResult().SSID + " " + network.getProvider());
        assertEquals("[i2e1_RajivChowk WANI, i2e1_Janpath PROBABLE_I2EI, DPL_Free NONE, BlueTokai_Guest NONE, NP_Cyber NONE]", shown.toString());
        assertEquals(5, ((ListView) list.findViewById(R.id.lvWifiList)).getAdapter().getCount());
    }

    /** The Wi-Fi list, once it lists the networks around, with the row of that SSID tapped. */
    private static GetWifiListActivity tapInList(String ssid) throws Exception {
        GetWifiListActivity list = Robolectric.buildActivity(GetWifiListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.lvWifiList);
        waitFor(() -> rows.getAdapter().getCount() > 0);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (ssid.equals(rows.getAdapter().getItem(i))) rows.performItemClick(null, i, 0);
        }
        return list;
    }

    @Test
    public void aTapConnectsWithThePlacesPasswordAndTheSessionIsRecorded() throws Exception {
        place(STREET[0], 6, "coffee123", null);
        WifiRadio.scan(STREET);
        GetWifiListActivity list = tapInList(STREET[0][0]);
        runService();
        waitFor(() -> config(STREET[0][0]) != null);
        WifiConfiguration config = config(STREET[0][0]);
        assertEquals("\"coffee123\"", config.preSharedKey);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        WifiRadio.connect(STREET[0][0], STREET[0][1], config.networkId);
        waitFor(list::isFinishing);
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("EXTRA_CONNECTION_SUCCESS", false));
        waitFor(() -> WifiClient.getInstance(app).getInternetStatus() == WifiClient.InternetStatus.INTERNET_IS_AVAILABLE);
        WifiClient.getInstance(app).disconnect();
        waitFor(() -> LocalDatabaseUtils.getInstance(app).getLocalHistory(app, PHONE, 0, -1, -1).size() == 1);
    }

    /** A network saved before (as the app saves the operator's open networks) is saved again and joined under its new id. */
    @Test
    public void aTapOnANetworkSavedBeforeJoinsIt() throws Exception {
        WifiRadio.save(STREET[1]);
        WifiRadio.save(STREET[2]);
        WifiRadio.scan(STREET);
        tapInList(STREET[1][0]);
        runService();
        waitFor(() -> WifiRadio.wifi().getConnectionInfo().getSSID().contains(STREET[1][0]));
    }

    @Test
    public void wifiOffShowsTheReasonAndItsFixTurnsWifiOnAndScans() throws Exception {
        WifiRadio.wifi().setWifiEnabled(false);
        GetWifiListActivity list = Robolectric.buildActivity(GetWifiListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.message_wifi_is_disabled), ((TextView) list.findViewById(R.id.tvWifiFailure)).getText().toString());
        list.findViewById(R.id.btnAction).performClick();
        assertTrue(WifiRadio.wifi().isWifiEnabled());
        WifiRadio.scan(STREET);
        list.findViewById(R.id.btnAction).performClick();
        waitFor(() -> list.findViewById(R.id.errorContainer).getVisibility() == View.GONE);
        assertEquals(5, ((ListView) list.findViewById(R.id.lvWifiList)).getAdapter().getCount());
    }

    @Test
    public void autoConnectJoinsTheBestHotspotOnceTheSettingIsOn() throws Exception {
        WifiRadio.scan(STREET);
        UserPrefs.getInstance(app).setPhoneVerified(false);
        WifiClient.getInstance(app).autoConnectI2E1Network(false, true);
        waitFor(() -> WifiClient.getInstance(app).getAutoConnectStatus() == WifiClient.WifiState.WAITING_FOR_CONNECTION);
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) assertEquals(null, started.getStringExtra("extra_ssid"));
        UserPrefs.getInstance(app).setPhoneVerified(true);
        assertTrue(WifiClient.getInstance(app).tryAutoConnect());
        assertEquals(STREET[5][0], shadowOf(app).getNextStartedService().getStringExtra("extra_ssid"));
    }

    @Test
    public void aCaptivePortalOpensItsLoginWhichRunsThePortalsScriptFillsTheOtpAndStoresThePages() throws Exception {
        System.setProperty("backend.portal", "true");
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        CaptivePortalDownloader.startDownload(app);
        waitFor(() -> script("Demo Hotspot Login") != null);
        Robolectric.buildActivity(Activity.class).setup();
        WifiRadio.join(STREET[3]);
        runService();
        waitFor(WifiRadio::available);
        Intent portal = started(CaptivePortalActivity.class);
        String redirect = portal.getStringExtra("EXTRA_CAPTIVE_PORTAL_REDIRECT");
        assertEquals(backend.baseUrl() + "/captive/demo?res=notyet&uamip=127.0.0.1&uamport=3990", redirect);
        assertEquals(STREET[3][0], portal.getStringExtra("EXTRA_NETWORK_SSID"));
        ActivityController<CaptivePortalLoginActivity> opened = Robolectric.buildActivity(CaptivePortalLoginActivity.class,
                started(CaptivePortalLoginActivity.class)).setup();
        Activity login = opened.get();
        WebView web = login.findViewById(R.id.webview);
        assertEquals(UrlUtils.host("http://captive.apple.com/"), shadowOf(web).getLastLoadedUrl());
        // the WebView follows the probe's redirect to the portal's page, titled as the portal
        ReflectionHelpers.setField(shadowOf(web), "originalUrl", "Demo Hotspot Login");
        shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
        assertEquals(script("Demo Hotspot Login"), shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript().matches(
                "autoLogin\\(\\{\"mobile\":\"" + PHONE + "\",\"mac\":\"" + WifiRadio.MAC + "\".*"));
        app.sendBroadcast(sms("Demo Hotspot Login OTP is 0481"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("submitOtp('0481')", shadowOf(web).getLastEvaluatedJavascript());
        Object page = shadowOf(web).getJavascriptInterface("Android");
        ReflectionHelpers.callInstanceMethod(page, "onPageLoad", ReflectionHelpers.ClassParameter.from(String.class, redirect),
                ReflectionHelpers.ClassParameter.from(String.class, "<h2>Demo Hotspot Login</h2>"));
        ReflectionHelpers.callInstanceMethod(page, "onUpdateProcessStatus", ReflectionHelpers.ClassParameter.from(int.class, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.rlAutomationSuccess).getVisibility());
        opened.pause().stop().destroy();
        waitFor(() -> !backend.storedCaptiveVisits().isEmpty());
        assertTrue(backend.storedCaptiveVisits().get(0).contains("\"ssid\":\"DPL_Free\""));
    }

    @Test
    public void aWaniNetworksLoginWaitsOnItsPortalThenOpensThePageItAnswers() throws Exception {
        System.setProperty("backend.portal", "true");
        place(STREET[2], 4, "", new JSONObject().put("wani", new JSONObject().put("cpUrl", backend.baseUrl() + "/wani/login")).toString());
        Robolectric.buildActivity(Activity.class).setup();
        WifiRadio.join(STREET[2]);
        runService();
        waitFor(WifiRadio::available);
        Intent waiting = started(WaniLoginLoadingActivity.class);
        assertEquals(STREET[2][0], waiting.getStringExtra("EXTRA_SSID"));
        assertTrue(waiting.getStringExtra("EXTRA_CP_URL").startsWith(backend.baseUrl() + "/wani/login?waniapptoken="));
        // the portal reads the app id's Base64 whole from the query
        String token = Uri.parse(waiting.getStringExtra("EXTRA_CP_URL")).getQueryParameter("waniapptoken");
        assertEquals(Base64.getEncoder().encodeToString(PreferenceStore.getInstance(app).getAppId().getBytes()), token.substring(token.indexOf('|') + 1));
        assertEquals(backend.baseUrl() + "/captive/demo", started(WebViewActivity.class).getStringExtra("EXTRA_URL"));
    }

    @Test
    public void aSharedHotspotsSessionIsAccountedOverRadiusAndItsLimitsChangedByCoa() throws Exception {
        List<Map<String, String>> accounting = new CopyOnWriteArrayList<>();
        NanoHTTPD provider = new NanoHTTPD("127.0.0.1", UrlUtils.port(1812)) {
            @Override
            public Response serve(IHTTPSession session) {
                accounting.add(session.getParms());
                Response reply = newFixedLengthResponse("");
                reply.addHeader("access-accept", "1");
                reply.addHeader("swap-provider-session-id", "provider-1");
                reply.addHeader("swap-consumer-session-id", "consumer-1");
                reply.addHeader("swap-provider-mobile", "9822200022");
                return reply;
            }
        };
        provider.start();
        try {
            WifiRadio.join(STREET[5]);
            runService();
            waitFor(WifiRadio::available);
            waitFor(() -> !accounting.isEmpty());
            assertEquals("1", accounting.get(0).get("acct-status-type"));
            assertEquals(PHONE, accounting.get(0).get("user-name"));
            assertEquals(WifiRadio.MAC, accounting.get(0).get("calling-station-id"));
            assertEquals(STREET[5][1], accounting.get(0).get("called-station-id"));
            assertEquals(100L * 1048576, WifiClient.getInstance(app).getDataLimit());
            HttpURLConnection coa = (HttpURLConnection) new URL("http://127.0.0.1:" + UrlUtils.port(1814)).openConnection();
            coa.setRequestProperty("acct-status-type", "1");
            coa.setRequestProperty("reply-message", "MESSAGE_UPDATE");
            coa.setRequestProperty("chillispot-max-total-octets", String.valueOf(50L * 1048576));
            coa.setRequestProperty("session-timeout", "900000");
            assertEquals("1", coa.getHeaderField("access-accept"));
            assertEquals(50L * 1048576, WifiClient.getInstance(app).getDataLimit());
            assertEquals(900000L, WifiClient.getInstance(app).getTimeLimit());
            assertEquals(50L * 1048576, WifiService.getInstance().hotspotConnection.getSession().dataLimit);
            assertEquals(900000L, WifiService.getInstance().hotspotConnection.getSession().timeLimit);
        } finally {
            provider.stop();
        }
    }

    @Test
    public void onAnOperatorsPortalTheUserIsLoggedInAgainAndGetsTheBalance() throws Exception {
        System.setProperty("backend.portal", "true");
        place(STREET[1], 1, "", null);
        WifiRadio.join(STREET[1]);
        runService();
        waitFor(WifiRadio::available);
        WifiClient client = WifiClient.getInstance(app);
        waitFor(client::isLoggedIn);
        assertEquals(WifiClient.LoginStatus.PLAN_ACTIVE, client.getLoginStatus());
        assertEquals(200L * 1048576, client.getDataLeft());
        assertTrue(client.getTimeRemaining() > 3590000L && client.getTimeRemaining() <= 3600000L);
    }

    @Test
    public void myWifiShowsTheConnectedPlace() throws Exception {
        place(STREET[1], 1, "", null);
        WifiRadio.join(STREET[1]);
        waitFor(() -> WifiClient.getInstance(app).getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED);
        Activity myWifi = Robolectric.buildActivity(MyWifiActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.label_connected), ((TextView) myWifi.findViewById(R.id.tvConnectionStatus)).getText().toString());
        assertEquals("i2e1 Janpath", ((TextView) myWifi.findViewById(R.id.tvSelectedWifiName)).getText().toString());
        assertEquals(STREET[1][0], ((TextView) myWifi.findViewById(R.id.tvSelectedWifiNameSecondary)).getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    /** A known place: its Wi-Fi {SSID, BSSID, ...}, ShopCategory code, password and extras. */
    static void place(String[] network, int type, String password, String extras) {
        ListingMarker place = new ListingMarker();
        place.setListingId(network[1]);
        place.setWifiSsid(network[0]);
        place.setName(network[0].replace('_', ' '));
        place.setType(type);
        place.setPassword(password);
        place.setExtra(extras);
        place.setActive(true);
        LocalDatabaseUtils.getInstance(RuntimeEnvironment.getApplication()).insertMarker(place);
    }

    /** Runs WifiService as the system does once the SDK starts it. */
    void runService() throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(WifiService.class.getName()));
        Robolectric.buildService(WifiService.class, started[0]).create().startCommand(0, 1);
    }

    /** The activity started with that class, waiting for it. */
    Intent started(Class<?> activity) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) startedActivities.add(next);
            for (Intent intent : startedActivities) {
                if (intent.getComponent().getClassName().equals(activity.getName())) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String script(String portal) {
        CaptivePortalRegistry.CaptivePortalDetails details = CaptivePortalRegistry.getInstance(RuntimeEnvironment.getApplication()).getPortal(portal);
        return details == null ? null : details.getJavaScript();
    }

    static WifiConfiguration config(String ssid) {
        for (WifiConfiguration config : WifiRadio.wifi().getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(config.SSID)) return config;
        }
        return null;
    }

    /** The SMS_RECEIVED broadcast of a text message (a 3GPP SMS-DELIVER in UCS-2). */
    static Intent sms(String text) throws Exception {
        byte[] body = text.getBytes("UTF-16BE");
        byte[] head = {0, 4, 6, (byte) 0x81, 0x21, 0x43, 0x65, 0, 8, 0x62, 0x10, 0x11, 0x21, 0x43, 0, 0, (byte) body.length};
        byte[] pdu = new byte[head.length + body.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(body, 0, pdu, head.length, body.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
    }

    /** Runs the main looper (the SDK's threads post to it) until the condition holds, for at most 30 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        boolean met = false;
        for (int i = 0; i < 600 && !(met = condition.call()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("waited 30 s", met);
    }

    static JSONObject post(String api, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppStart.backend().baseUrl() + "/api/Linq/" + api).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }
}
