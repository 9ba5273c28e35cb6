package com.calredor.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.i2e1.backend.BackendServer;
import com.i2e1.calredor.hotspot.HotspotSession;
import com.i2e1.calredor.hotspot.ManuallyEnableHotspotActivity;
import com.i2e1.calredor.others.CaptivePortalDownloader;
import com.i2e1.calredor.others.ClientSession;
import com.i2e1.swapp.AppStart;
import com.i2e1.swapp.SharingTest;
import com.i2e1.swapp.application.AppController;
import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.swapp.activities.PermissionActivity;
import com.i2e1.swapp.util.UrlUtils;
import com.i2e1.swapp.util.UserPrefs;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * The phone's Wi-Fi as the framework's WifiManager and ConnectivityManager report it under Robolectric: this
 * device's MAC, the networks in range and the one connected. Fixed addresses and RADIUS ports that the Wi-Fi code
 * names point at this machine (settings swapp.address, swapp.port.1812/1814, see UrlUtils).
 * As the start command's first screen (-Dstart.activity=com.calredor.wifi.WifiRadio) it sets the radio from its
 * extras and goes on to the launcher (or to the activity named by "next"): scan=street (the networks of AROUND),
 * connect=SSID (one of them connected), wifi=off, portal=true (the stand-in's probe answer is its demo portal),
 * user=MOBILE (signed in on the backend stand-in with location granted, as the sign-in screens leave it),
 * link=URI (the next activity opens that link, as when the user taps it outside the app), version=V (the stand-in's
 * version file names V as the app's latest version), safetynet=passed (with user: the phone passed the SafetyNet
 * check, which has no service here, and holds the key that GetKey issued; see keyIssued).
 * Mobile data is on (data=off: off). Its steps (step(), after AppStart's own): "scan:street" (a scan ends and
 * finds the networks of AROUND), "connect:SSID" (that network of AROUND connects, with the configuration that
 * the app saves for it when it asked to connect; the services that this starts run and the app's network callbacks
 * hear of it), "disconnect" (the network connected drops), "hotspot:on"/"hotspot:off" (the user switches the hotspot in the system's settings once the app
 * asks: its AP state and broadcast; its ARP table lists this device as its client), "client:N" (that client, Ravi,
 * sends the hotspot its accounting request of status type N: 1 start, 3 update, 2 stop; its consumer side takes
 * the provider's changes of authorisation), "sms:TEXT" (a text message arrives), "page:TITLE" (the WebView on
 * screen ends loading the page that its address redirects to, titled TITLE, and its last script ends).
 */
public class WifiRadio extends Activity {

    public static final String MAC = "5C:0A:5B:3E:21:7F";

    /** SSID, BSSID, capabilities, level: places of the backend stand-in (BackendStore) and a shared hotspot. */
    public static final String[][] STREET = {
            {"BlueTokai_Guest", "A0:B1:C2:00:00:01", "[WPA2-PSK-CCMP][ESS]", "-50"},
            {"i2e1_Janpath", "A0:B1:C2:00:00:02", "[ESS]", "-55"},
            {"i2e1_RajivChowk", "A0:B1:C2:00:00:03", "[ESS]", "-60"},
            {"DPL_Free", "A0:B1:C2:00:00:06", "[ESS]", "-62"},
            {"NP_Cyber", "A0:B1:C2:00:00:08", "[WPA2-PSK-CCMP][ESS]", "-65"},
            {"linqp2-HW36-UWK-A-100", "5C:0A:5B:00:00:0B", "[WPA2-PSK-CCMP][ESS]", "-58"},
    };

    /** The radio's street: STREET and a home Wi-Fi in range that no place has yet. */
    static final String[][] AROUND = Stream.concat(Arrays.stream(STREET),
            Stream.<String[]>of(new String[]{"Sharma_Home", "A0:B1:C2:00:00:99", "[WPA2-PSK-CCMP][ESS]", "-64"})).toArray(String[][]::new);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            device();
            if ("street".equals(getIntent().getStringExtra("scan"))) scan(AROUND);
            for (String[] network : AROUND) {
                if (network[0].equals(getIntent().getStringExtra("connect"))) join(network);
            }
            if ("off".equals(getIntent().getStringExtra("wifi"))) wifi().setWifiEnabled(false);
            shadowOf((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).setDataEnabled(!"off".equals(getIntent().getStringExtra("data")));
            System.setProperty("backend.portal", String.valueOf("true".equals(getIntent().getStringExtra("portal"))));
            if (getIntent().getStringExtra("version") != null) System.setProperty("backend.appVersion", getIntent().getStringExtra("version"));
            // the portals' list, which the app fetched as it started, before the start command pointed it at the stand-in
            if ("true".equals(getIntent().getStringExtra("portal"))) CaptivePortalDownloader.startDownload(this);
            if (getIntent().getStringExtra("user") != null) signIn(getIntent().getStringExtra("user"));
            if ("passed".equals(getIntent().getStringExtra("safetynet"))) keyIssued(getIntent().getStringExtra("user"));
            String next = getIntent().getStringExtra("next");
            Intent intent = next == null ? getPackageManager().getLaunchIntentForPackage(getPackageName()) : new Intent(this, Class.forName(next));
            if (getIntent().getStringExtra("link") != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(getIntent().getStringExtra("link")));
            startActivity(intent);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        finish();
    }

    /** Does the radio's step on the activity shown; false for a step that isn't one. */
    public static boolean step(Activity activity, String step) throws Exception {
        String arg = step.substring(step.indexOf(':') + 1);
        if (step.startsWith("connect:")) {
            for (String[] network : AROUND) {
                if (!network[0].equals(arg)) continue;
                if (arg.equals(WifiClient.getInstance(activity).getSsid())) WifiJobsTest.waitFor(() -> WifiJobsTest.config(arg) != null);
                WifiConfiguration saved = WifiJobsTest.config(arg);
                connect(network[0], network[1], saved != null ? saved.networkId : save(network));
            }
            // the app's Wi-Fi service (a thread, in real time) first finds whether the network gives internet, as on a phone
            for (int i = 0; i < 120 && WifiClient.getInstance(activity).getInternetStatus() == WifiClient.InternetStatus.UNKNOWN; i++) {
                Thread.sleep(100);
            }
            AppStart.settle();
            AppStart.services();
            WifiJobsTest.waitFor(WifiRadio::available);
        } else if (step.equals("disconnect")) {
            connect(null, null, -1);
            AppStart.settle();
        } else if (step.startsWith("hotspot:")) {
            Intent asked = shadowOf(activity.getApplication()).peekNextStartedActivity();   // the app asks the user to switch it
            for (int i = 0; i < 200 && !(activity instanceof ManuallyEnableHotspotActivity) && "on".equals(arg) && (asked == null
                    || !asked.getComponent().getClassName().equals(ManuallyEnableHotspotActivity.class.getName())); i++) {
                Thread.sleep(100);
                asked = shadowOf(activity.getApplication()).peekNextStartedActivity();
            }
            apState = "on".equals(arg) ? 13 : 11;
            Object system = ReflectionHelpers.getField(wifi(), "mService");
            Class<?> api = Class.forName("android.net.wifi.IWifiManager");
            if (system != radioService) {   // Robolectric's own service is a proxy too
                radioService = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api},
                        (proxy, method, args) -> "getWifiApEnabledState".equals(method.getName()) ? apState : method.invoke(system, args));
                ReflectionHelpers.setField(wifi(), "mService", radioService);
            }
            File arp = File.createTempFile("arp", "");   // the hotspot's clients: this device's own consumer side
            arp.deleteOnExit();
            try (FileWriter out = new FileWriter(arp)) {
                out.write("IP address       HW type     Flags       HW address            Mask     Device\n"
                        + "127.0.0.1        0x1         0x2         " + MAC + "     *        wlan0\n");
            }
            System.setProperty("swapp.arp", arp.getPath());
            activity.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", apState));
        } else if (step.equals("scan:street")) {
            scan(AROUND);
            activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        } else if (step.startsWith("client:")) {
            if (client == null) {
                client = new RadiusClient(UrlUtils.address("192.168.43.1"), activity.getApplicationContext());
                ClientSession data = new ClientSession();
                data.mac = MAC;
                data.mobile = "9822200022";
                data.sessionId = "Ravi";
                clientSession = new HotspotSession(activity.getApplicationContext(), data);
            }
            String reply = client.sendAccounting(clientSession, Integer.parseInt(arg));
            System.out.println("   client's request " + arg + ": " + (reply == null ? "accepted" : reply) + "; its limits: "
                    + WifiClient.getInstance(activity).getDataLimit() / 1048576 + " MB, " + WifiClient.getInstance(activity).getTimeLimit() / 60000 + " min");
        } else if (step.startsWith("sms:")) {
            activity.sendBroadcast(WifiJobsTest.sms(arg));
            AppStart.settle();
            WebView web = AppStart.webView(activity.getWindow().getDecorView());
            if (web != null) System.out.println("   script: " + shadowOf(web).getLastEvaluatedJavascript());
        } else if (step.startsWith("page:")) {
            WebView web = AppStart.webView(activity.getWindow().getDecorView());
            HttpURLConnection probe = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            probe.setInstanceFollowRedirects(false);
            String url = probe.getHeaderField("Location") != null ? probe.getHeaderField("Location") : shadowOf(web).getLastLoadedUrl();
            ReflectionHelpers.setField(shadowOf(web), "originalUrl", arg);   // the title that the WebView reports
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            if (shadowOf(web).getLastEvaluatedJavascriptCallback() != null) shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
            System.out.println("   page " + url + ", script: " + shadowOf(web).getLastEvaluatedJavascript());
        } else {
            return false;
        }
        return true;
    }

    private static volatile int apState = 11;
    private static Object radioService;
    private static RadiusClient client;
    private static HotspotSession clientSession;

    /** Signed in as the sign-in screens leave it: verified on the backend stand-in, saved, location granted and on. */
    static void signIn(String mobile) throws Exception {
        WifiJobsTest.post("SignIn", new JSONObject().put("mobile", mobile));
        WifiJobsTest.post("VerifyUser", new JSONObject().put("mobile", mobile).put("otp", BackendServer.otpFor(mobile)));
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication());
        prefs.setPhoneNumber(mobile);
        prefs.setCountryCode("91");
        prefs.setPhoneVerified(true);
        prefs.setClickedGetStarted(true);
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setUserPhoneNumber(mobile);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionActivity.locationPermissions);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The phone passed the SafetyNet check (no attestation service here): its key store (Robolectric has none) holds the
     *  app's key pair, and the key that GetKey issues for it is stored, as ContentKey stores it. */
    public static void keyIssued(String mobile) throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new Provider("AndroidKeyStore", 1.0, "") {{
            put("KeyStore.AndroidKeyStore", SharingTest.DeviceKeyStore.class.getName());
        }});
        AppController.settings.initKey();
        JSONObject key = WifiJobsTest.post("GetKey", new JSONObject().put("mobile", mobile).put("safetyToken", "h.p.s")
                .put("publicKey", AppController.settings.getPublicKeyBase64()));
        UserPrefs.getInstance(RuntimeEnvironment.getApplication()).setServerKey(key.getString("data"));
    }

    public static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** This device: Wi-Fi on, its MAC on the Wi-Fi info, not connected; settings point at this machine. */
    public static void device() throws Exception {
        System.setProperty("swapp.address", "127.0.0.1");
        for (int port : new int[]{1812, 1814}) {
            try (ServerSocket free = new ServerSocket(0)) {
                System.setProperty("swapp.port." + port, String.valueOf(free.getLocalPort()));
            }
        }
        wifi().setWifiEnabled(true);
        connect(null, null, -1);
    }

    /** The networks in range, each {SSID, BSSID, capabilities, level}. */
    public static void scan(String[]... networks) {
        List<ScanResult> results = new ArrayList<>();
        for (String[] network : networks) {
            ScanResult result = new ScanResult();
            result.SSID = network[0];
            result.BSSID = network[1];
            result.capabilities = network[2];
            result.level = Integer.parseInt(network[3]);
            result.frequency = 2437;
            result.timestamp = SystemClock.elapsedRealtime() * 1000;
            results.add(result);
        }
        shadowOf(wifi()).setScanResults(results);
    }

    /** Tells the network callbacks that the app registered that Wi-Fi is available, as the framework does; false while none. */
    public static boolean available() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            for (Network network : cm.getAllNetworks()) {
                if (cm.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) callback.onAvailable(network);
            }
        }
        return !shadowOf(cm).getNetworkCallbacks().isEmpty();
    }

    /** Saved as the user saves the network {SSID, BSSID, capabilities, level} in the system settings; its networkId. */
    public static int save(String[] network) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + network[0] + "\"";
        config.allowedKeyManagement.set(network[2].contains("PSK") ? WifiConfiguration.KeyMgmt.WPA_PSK : WifiConfiguration.KeyMgmt.NONE);
        return wifi().addNetwork(config);
    }

    /** Joined to the network as the user joins it in the system settings: saved, then connected. */
    public static void join(String[] network) throws Exception {
        connect(network[0], network[1], save(network));
    }

    /** Connected to this network (saved as networkId), or disconnected for a null SSID; then the framework's broadcast. */
    public static void connect(String ssid, String bssid, int networkId) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(MAC);
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(bssid);
            shadowOf(info).setNetworkId(networkId);
            shadowOf(info).setRssi(-55);
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        }
        shadowOf(wifi()).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(ssid != null ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, ssid != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        for (Network network : cm.getAllNetworks()) {
            if (cm.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) shadowOf(cm).addNetwork(network, wifiInfo);
        }
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        if (ssid != null) shadowOf(cm).setActiveNetworkInfo(wifiInfo);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiInfo));
    }
}
