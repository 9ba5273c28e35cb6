package com.i2e1.swapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calredor.wifi.WifiClient;
import com.calredor.wifi.WifiJobsTest;
import com.calredor.wifi.WifiRadio;
import com.calredor.wifi.WifiService;
import com.google.android.gms.maps.model.LatLng;
import com.i2e1.swapp.activities.ContactsListActivity;
import com.i2e1.swapp.activities.EditSharedWifiLimitActivity;
import com.i2e1.swapp.activities.FrequentlyAskedQuestionActivity;
import com.i2e1.swapp.activities.MyWifiActivity;
import com.i2e1.swapp.activities.ShareWifiActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.event.WifiShareUpdatedEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.Callable;

/** Sharing a Wi-Fi and managing what one shares, from the app's screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    static final String PHONE = "9833300033";
    /** The user's own Wi-Fi: no place on the map has it yet. */
    static final String[] HOME = {"Sharma_Home", "A0:B1:C2:00:00:99", "[WPA2-PSK-CCMP][ESS]", "-45"};
    Application app;

    @Before
    public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.callStaticMethod(WifiJobsTest.class, "signIn");
        for (JSONArray left = sharedList(); left.length() > 0; left = sharedList()) {
            post("removeSharedHotspot", new JSONObject().put("mobile", PHONE).put("wifi_mac_address", left.getJSONObject(0).getString("wifi_mac_address")));
        }
        WifiRadio.scan(HOME, WifiRadio.STREET[0]);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitFor(() -> WifiClient.getInstance(app).getScanResultBySsid(HOME[0]) != null);
    }

    @After
    public void reset() throws Exception {
        ReflectionHelpers.callStaticMethod(WifiJobsTest.class, "resetSdk");
    }

    @Test
    public void theConnectedWifiIsSharedWithItsPasswordAndPlaceAndShowsInMyWifi() throws Exception {
        WifiRadio.keyIssued(PHONE);
        AppController.cacheLocation(new LatLng(28.6519, 77.1909));
        WifiRadio.join(HOME);
        waitFor(() -> WifiClient.getInstance(app).getConnectionStatus() == WifiClient.ConnectionStatus.CONNECTED);
        MyWifiActivity myWifi = Robolectric.buildActivity(MyWifiActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        myWifi.findViewById(R.id.ivOptionsMenu).performClick();
        Intent intent = shadowOf(myWifi).getNextStartedActivity();
        ShareWifiActivity share = Robolectric.buildActivity(ShareWifiActivity.class, intent).setup().get();
        ((EditText) share.findViewById(R.id.etPassword)).setText("coffee123");
        ((EditText) share.findViewById(R.id.etConfirmPassword)).setText("coffee123");
        share.findViewById(R.id.checkboxPasswordProtected).performClick();
        share.findViewById(R.id.btnConnect).performClick();
        // the saved network is removed, so the phone drops it; the app joins again with the password typed
        WifiRadio.connect(null, null, -1);
        runService();
        waitFor(() -> config(HOME[0]) != null);
        assertEquals("\"coffee123\"", config(HOME[0]).preSharedKey);
        WifiRadio.connect(HOME[0], HOME[1], config(HOME[0]).networkId);
        waitFor(() -> shadowOf(share).getResultIntent() != null);

        assertTrue(shadowOf(share).getResultIntent().getBooleanExtra("EXTRA_SHARE_SUCCESS", false));
        JSONObject shared = sharedList().getJSONObject(0);
        assertEquals(HOME[0], shared.getString("wifi_ssid"));
        assertEquals(HOME[1].toLowerCase(), shared.getString("wifi_mac_address"));
        assertTrue(shared.getString("password").contains("#"));
        assertEquals(28.6519, shared.getDouble("latitude"), 1e-6);
        TabLayout tabs = myWifi.findViewById(R.id.wifiTabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("WiFi 1", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void anEmptyPasswordOrNameIsRefused() throws Exception {
        ShareWifiActivity share = Robolectric.buildActivity(ShareWifiActivity.class, new Intent(app, ShareWifiActivity.class)
                .putExtra("extra_ssid", HOME[0]).putExtra("extra_bssid", HOME[1])).setup().get();
        share.findViewById(R.id.btnConnect).performClick();
        assertEquals(app.getString(R.string.label_enter_password), ((TextView) share.findViewById(R.id.tvConnectFailedReason)).getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(Robolectric.buildActivity(ShareWifiActivity.class, new Intent(app, ShareWifiActivity.class)
                .putExtra("extra_ssid", "").putExtra("extra_bssid", HOME[1])).setup().get().isFinishing());
    }

    @Test
    public void aSharedWifiIsStoppedStartedAgainAndRemoved() throws Exception {
        MyWifiActivity myWifi = sharedTab();
        myWifi.findViewById(R.id.btnStopSharing).performClick();
        waitFor(() -> app.getString(R.string.label_sharing_disabled).equals(text(myWifi, R.id.tvSharedStatus)));
        assertFalse(sharedList().getJSONObject(0).getBoolean("isActive"));
        myWifi.findViewById(R.id.btnStartSharing).performClick();
        Intent share = shadowOf(myWifi).getNextStartedActivity();
        assertEquals(ShareWifiActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(HOME[1], ((ScanResult) share.getParcelableExtra("extra_scan_result")).BSSID);
        myWifi.findViewById(R.id.tvRemoveSharing).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOkay).performClick();
        waitFor(() -> sharedList().length() == 0 && myWifi.findViewById(R.id.wifiTabs).getVisibility() == View.GONE);
    }

    @Test
    public void theLimitsScreenChangesTheDataAndTimeLimits() throws Exception {
        MyWifiActivity myWifi = sharedTab();
        myWifi.findViewById(R.id.ivEditLimits).performClick();
        EditSharedWifiLimitActivity edit = Robolectric.buildActivity(EditSharedWifiLimitActivity.class,
                shadowOf(myWifi).getNextStartedActivity()).setup().get();
        assertEquals("Data limit: 200 MB", text(edit, R.id.tvDataLimitTitle));
        assertEquals("Time limit: 1 hr", text(edit, R.id.tvTimeLimitTitle));
        ((SeekBar) edit.findViewById(R.id.seekBarDataLimit)).setProgress(3);
        ((SeekBar) edit.findViewById(R.id.seekBarTimeLimit)).setProgress(4);
        assertEquals("Data limit: 500 MB", text(edit, R.id.tvDataLimitTitle));
        edit.findViewById(R.id.btnSave).performClick();
        waitFor(edit::isFinishing);
        JSONObject limits = new JSONObject(sharedList().getJSONObject(0).getString("wifi_extras"));
        assertEquals(500L * 1024 * 1024, limits.getLong("dataLimit"));
        assertEquals(8 * 3600, limits.getLong("timeLimit"));
        waitFor(() -> "500".equals(text(myWifi, R.id.tvDataLimit)) && "8".equals(text(myWifi, R.id.tvTimeLimit)));
    }

    @Test
    public void myWifiHasATabPerSharedWifiAndKeepsOneEachOnReload() throws Exception {
        share(HOME);
        share(new String[]{"Sharma_Home_5G", "A0:B1:C2:00:00:98"});
        MyWifiActivity myWifi = refreshed();
        TabLayout tabs = myWifi.findViewById(R.id.wifiTabs);
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) EventBus.getDefault().post(new WifiShareUpdatedEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, tabs.getTabCount());
    }

    @Test
    public void theWifiStateItemPicksFriendsAndTheirInviteOpensTheFaq() throws Exception {
        MyWifiActivity myWifi = Robolectric.buildActivity(MyWifiActivity.class).setup().get();
        shadowOf(myWifi).clickMenuItem(R.id.action_wifi_state);
        ContactsListActivity contacts = Robolectric.buildActivity(ContactsListActivity.class,
                shadowOf(myWifi).getNextStartedActivity()).setup().get();
        ((EditText) contacts.findViewById(R.id.etSearchContact)).setText("9812345678");
        RecyclerView rows = contacts.findViewById(R.id.rvContacts);
        rows.measure(0, 0);
        rows.layout(0, 0, 720, 1280);
        ((ViewGroup) rows.getChildAt(0)).findViewById(R.id.cbContactSelected).performClick();
        shadowOf(contacts).clickMenuItem(R.id.action_done);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvSelectedContactSmsMessage);
        assertTrue(message.getText().toString().startsWith("9812345678 will receive a SMS"));
        ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0].onClick(message);
        assertEquals(FrequentlyAskedQuestionActivity.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
    }

    /** My Wi-Fi on the tab of a Wi-Fi shared as the share screen sends it. */
    MyWifiActivity sharedTab() throws Exception {
        share(HOME);
        MyWifiActivity myWifi = refreshed();
        ((TabLayout) myWifi.findViewById(R.id.wifiTabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.label_sharing_public_wifi), text(myWifi, R.id.tvSharedStatus));
        return myWifi;
    }

    static void share(String[] wifi) throws Exception {
        post("ShareWifi", new JSONObject().put("mobile", PHONE).put("wifi_mac_address", wifi[1]).put("wifi_ssid", wifi[0])
                .put("password", "iv#secret").put("latitude", 28.6519).put("longitude", 77.1909));
    }

    /** My Wi-Fi pulled to refresh: the shared Wi-Fis from the backend. */
    MyWifiActivity refreshed() throws Exception {
        MyWifiActivity myWifi = Robolectric.buildActivity(MyWifiActivity.class).setup().get();
        SwipeRefreshLayout pull = myWifi.findViewById(R.id.pullToRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        waitFor(() -> !pull.isRefreshing() && myWifi.findViewById(R.id.wifiTabs).getVisibility() == View.VISIBLE);
        return myWifi;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The phone's key store (Robolectric has none): one RSA key pair under any alias. */
    public static class DeviceKeyStore extends KeyStoreSpi {
        static final KeyPair PAIR;
        static {
            try {
                PAIR = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        static final Certificate CERT = new Certificate("X.509") {
            public byte[] getEncoded() { return PAIR.getPublic().getEncoded(); }
            public void verify(PublicKey key) { }
            public void verify(PublicKey key, String sigProvider) { }
            public String toString() { return "device key"; }
            public PublicKey getPublicKey() { return PAIR.getPublic(); }
        };
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            return new KeyStore.PrivateKeyEntry(PAIR.getPrivate(), new Certificate[]{CERT});
        }
        public Key engineGetKey(String alias, char[] password) { return PAIR.getPrivate(); }
        public Certificate[] engineGetCertificateChain(String alias) { return new Certificate[]{CERT}; }
        public Certificate engineGetCertificate(String alias) { return CERT; }
        public Date engineGetCreationDate(String alias) { return new Date(); }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        public void engineSetCertificateEntry(String alias, Certificate cert) { }
        public void engineDeleteEntry(String alias) { }
        public Enumeration<String> engineAliases() { return Collections.enumeration(Collections.singleton("key")); }
        public boolean engineContainsAlias(String alias) { return true; }
        public int engineSize() { return 1; }
        public boolean engineIsKeyEntry(String alias) { return true; }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return "key"; }
        public void engineStore(OutputStream stream, char[] password) { }
        public void engineLoad(InputStream stream, char[] password) { }
    }

    JSONArray sharedList() throws Exception {
        return post("GetSharedList", new JSONObject().put("mobile", PHONE)).getJSONArray("data");
    }

    static JSONObject post(String api, JSONObject body) {
        return ReflectionHelpers.callStaticMethod(WifiJobsTest.class, "post",
                ReflectionHelpers.ClassParameter.from(String.class, api), ReflectionHelpers.ClassParameter.from(JSONObject.class, body));
    }

    static WifiConfiguration config(String ssid) {
        for (WifiConfiguration c : WifiRadio.wifi().getConfiguredNetworks()) if (c.SSID.equals("\"" + ssid + "\"")) return c;
        return null;
    }

    void runService() throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && started[0].hasExtra("extra_password"));
        Robolectric.buildService(WifiService.class, started[0]).create().startCommand(0, 1);
    }

    static void waitFor(Callable<Boolean> condition) {
        ReflectionHelpers.callStaticMethod(WifiJobsTest.class, "waitFor", ReflectionHelpers.ClassParameter.from(Callable.class, condition));
    }
}
