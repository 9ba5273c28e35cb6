package com.calredor.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.i2e1.backend.BackendServer;
import com.i2e1.calredor.event.DeviceLists;
import com.i2e1.calredor.event.DisconnectResult;
import com.i2e1.calredor.hotspot.HotspotSession;
import com.i2e1.calredor.hotspot.SsidCodec;
import com.i2e1.calredor.others.ClientSession;
import com.i2e1.calredor.others.WifiNetworkInfo;
import com.i2e1.swapp.util.UrlUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

/** The rules that the Wi-Fi jobs rest on: SSID coding, matching scan results, limits and units, captive detection. */
@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest {

    Application app;
    BackendServer backend;
    final List<Object> events = new ArrayList<>();

    @Before
    public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = WifiJobsTest.signIn();
        EventBus.getDefault().register(this);
    }

    @After
    public void reset() throws Exception {
        WifiJobsTest.resetSdk();
    }

    @Subscribe
    public void onEvent(DeviceLists lists) {
        events.add(lists);
    }

    @Subscribe
    public void onEvent(DisconnectResult result) {
        events.add(result.getReason());
    }

    @Test
    public void aCodedSsidCarriesTheOwnersNameAndTheDataLimitInMb() {
        assertEquals("RAJ", SsidCodec.decodeSsid("linqp2-HW36-UWK-A-100"));   // seed-shifted, offset and overflowed letters
        assertEquals("AB", SsidCodec.decodeSsid("linqp2-YX-FCB-AB"));         // key > secret: letters mirrored
        assertEquals("Ravi", SsidCodec.decodeSsid("Ravi's Wifi-linq-50"));
        assertEquals(100, SsidCodec.parseTrailingNumber("linqp2-HW36-UWK-A-100"));
        assertEquals(-1, SsidCodec.parseTrailingNumber("linqp2-YX-FCB-AB"));
        assertEquals(50, SsidCodec.parseTrailingNumber("Ravi's Wifi-linq-50"));
        assertTrue(SsidCodec.isPrivateCoded("linqp2-YX-FCB-AB") && SsidCodec.isFreeCoded("Ravi's Wifi-linq-50"));
        assertFalse(SsidCodec.isSsidCoded("linqp2-HW36") || SsidCodec.isSsidCoded("i2e1_Janpath"));
        for (int i = 0; i < 30; i++) {
            String ssid = ReflectionHelpers.callStaticMethod(SsidCodec.class, "buildSsid",
                    ClassParameter.from(Context.class, app), ClassParameter.from(String.class, "Ravikumar Singh"));
            assertEquals(ssid, "RAVIKUM", SsidCodec.decodeSsid(ssid));
        }
        String key = SsidCodec.encodeSsid(app, "linqp2-HW36-UWK-A-100", "5c:0a:5b:00:00:0b");
        assertEquals(9, key.length());
        assertEquals(key, SsidCodec.encodeSsid(app, "linqp2-HW36-UWK-A-100", "5C:0A:5B:00:00:0B"));
        assertNotEquals(key, SsidCodec.encodeSsid(app, "linqp2-HW36-UWK-A-100", "5C:0A:5B:00:01:0B"));
        WifiClient.getInstance(app).setSsid("linqp2-HW36-UWK-A-100");
        assertEquals("RAJ", WifiClient.getInstance(app).getNetworkClass());
        assertEquals(100L * 1048576, WifiClient.getInstance(app).getDataLimit());
        // no MAC id yet (not connected): no key, as WifiService asks for one
        assertNull(SsidCodec.encodeSsid(app, WifiClient.getInstance(app).getSsid(), WifiClient.getInstance(app).getMacId()));
    }

    @Test
    public void scanResultsAreMatchedWithThePlacesAndTheSavedNetworks() throws Exception {
        WifiJobsTest.place(new String[]{"Linq_Cafe", "A0:B1:C2:00:00:0D"}, 2, "", null);
        WifiRadio.save(WifiRadio.STREET[4]);
        WifiRadio.scan(WifiRadio.STREET[4], WifiRadio.STREET[5], new String[]{"Linq_Cafe", "A0:B1:C2:00:00:0D", "[WPA2-PSK-CCMP][ESS]", "-70"},
                new String[]{"linqf2-AB+CD-XYZ", "5C:0A:5B:00:00:0E", "[ESS]", "-40"});
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        WifiJobsTest.waitFor(() -> !events.isEmpty());
        DeviceLists lists = (DeviceLists) events.get(0);
        assertEquals(1, lists.getFirstList().size());   // shared hotspots only; a '+' in the name is not one
        assertEquals(WifiRadio.STREET[5][0], lists.getFirstList().get(0).getScanResult().SSID);
        List<String> places = new ArrayList<>();
        for (WifiNetworkInfo network : lists.getSecondList()) {
            places.add(network.getScanResult().SSID + " " + network.getProvider() + " " + network.isReachable() + " " + network.isLoggedIn());
        }
        assertTrue(places.toString(), places.contains("Linq_Cafe LINQ false false") && places.contains("NP_Cyber NONE false true"));
    }

    @Test
    public void radiusRepliesGiveTheTimeLimitInSecondsAndTheDataLimitInOctetsAndGigawords() throws Exception {
        NanoHTTPD provider = new NanoHTTPD("127.0.0.1", UrlUtils.port(1812)) {
            @Override
            public Response serve(IHTTPSession session) {
                Response reply = newFixedLengthResponse("");
                reply.addHeader("access-accept", "1");
                reply.addHeader("session-timeout", "1800");
                reply.addHeader("chillispot-max-total-gigawords", "1");
                reply.addHeader("chillispot-max-total-octets", "1048576");
                return reply;
            }
        };
        provider.start();
        RadiusClient client = new RadiusClient(UrlUtils.address("192.168.43.1"), app);
        try {
            HotspotSession session = new HotspotSession(app, new ClientSession());
            assertNull(client.sendAccounting(session, 1));
            assertEquals(1800000L, session.getSession().timeLimit);
            assertEquals(4294967296L + 1048576, session.getSession().dataLimit);
        } finally {
            client.release();
            provider.stop();
        }
    }

    @Test
    public void aSessionEndsWhenItsTimeOrDataIsUsedUp() throws Exception {
        WifiRadio.join(WifiRadio.STREET[5]);
        WifiService service = Robolectric.buildService(WifiService.class).create().get();
        ClientSession timed = new ClientSession(System.currentTimeMillis() - 120000);
        timed.timeLimit = 60000;
        service.hotspotConnection = new HotspotSession(app, timed);
        service.updateConnectionParams();
        ClientSession metered = new ClientSession();
        metered.timeLimit = -1;
        metered.dataLimit = 1048576;
        metered.rxBytesAtStart = android.net.TrafficStats.getTotalRxBytes() - 2 * 1048576;
        service.stopRequested = false;
        service.hotspotConnection = new HotspotSession(app, metered);
        service.updateConnectionParams();
        assertEquals("[TIME_LIMIT_EXHAUSTED, DATA_LIMIT_EXHAUSTED]", events.toString());
    }

    @Test
    public void theProbeFindsAPortalByItsRedirectAndInternetByItsAnswer() {
        Pair<WifiClient.InternetStatus, String> open = ConnectionMonitor.checkInternetStatus("test", app, false);
        assertEquals(WifiClient.InternetStatus.INTERNET_IS_AVAILABLE, open.first);
        System.setProperty("backend.portal", "true");
        Pair<WifiClient.InternetStatus, String> portal = ConnectionMonitor.checkInternetStatus("test", app, false);
        assertEquals(WifiClient.InternetStatus.CAPTIVE_PORTAL_FOUND, portal.first);
        assertTrue(portal.second, portal.second.startsWith(backend.baseUrl() + "/captive/demo?"));
    }

    @Test
    public void aWrongPasswordFailsTheConnectionAndForgetsTheNetwork() throws Exception {
        WifiRadio.save(WifiRadio.STREET[0]);
        WifiClient client = WifiClient.getInstance(app);
        client.setSsid(WifiRadio.STREET[0][0]);
        client.setStatus(WifiClient.ConnectionStatus.CONNECTING, "test");
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(WifiJobsTest.config(WifiRadio.STREET[0][0]));
        assertEquals(WifiClient.ConnectionStatus.DISCONNECTED, client.getConnectionStatus());
    }
}
