package com.i2e1.swapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.i2e1.backend.BackendServer;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.swapp.activities.AddEditBusinessActivity;
import com.i2e1.swapp.activities.BusinessPreviewActivity;
import com.i2e1.swapp.activities.LocationSelectorActivity;
import com.i2e1.swapp.activities.MainActivityWithTabs;
import com.i2e1.swapp.activities.ManageMyBusinessActivity;
import com.i2e1.swapp.activities.MarkerInfoActivity;
import com.i2e1.swapp.activities.ProposedBusinessInformationActivity;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.util.UserPrefs;
import com.i2e1.swapp.widget.QaptureDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Listings: my businesses, the business form and its JS bridge, the place picker, photo upload, preview. */
@RunWith(RobolectricTestRunner.class)
public class ListingsTest {

    private Application app;
    private String server;

    /** The prefs and database singletons outlive a test: point them at this test's fresh ones. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = AppStart.backend().baseUrl();
        ReflectionHelpers.setField(UserPrefs.getInstance(app), "prefs", app.getSharedPreferences("swapp_user_prefs", 0));
        ReflectionHelpers.setStaticField(LocalDatabaseUtils.class, "instance", null);
    }

    @After
    public void signOut() {
        app.getSharedPreferences("swapp_user_prefs", 0).edit().clear().commit();
    }

    @Test
    public void myBusinessesListsTheUsersListingsFromTheBackendAndEditOpensTheFilledForm() throws Exception {
        String mobile = signIn("9810000901");
        save(mobile, "a0:b1:c2:09:00:01", "Chai Corner", 28.6301, 77.2201);
        MainActivityWithTabs main = Robolectric.buildActivity(MainActivityWithTabs.class).setup().get();
        main.findViewById(R.id.rbMyLinq).performClick();   // Me
        main.findViewById(R.id.cv_manage_business).performClick();
        assertEquals(195, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        Activity manage = Robolectric.buildActivity(ManageMyBusinessActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertNotNull(find(manage.findViewById(R.id.llNoItems), "No businesses yet"));
        pullToRefresh(manage.findViewById(R.id.pullToRefresh));
        View edit = find(manage.getWindow().getDecorView(), "Edit");
        assertNotNull(find(manage.getWindow().getDecorView(), "Chai Corner"));

        edit.performClick();
        IntentForResult form = shadowOf(manage).getNextStartedActivityForResult();
        assertEquals(196, form.requestCode);
        AddEditBusinessActivity editForm = Robolectric.buildActivity(AddEditBusinessActivity.class, form.intent).setup().get();
        String url = shadowOf((WebView) editForm.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server + "/Listing/Index?mobile=" + mobile));
        assertTrue(get(url).contains("Edit your business"));
        assertTrue(get(url).contains("Chai Corner"));
    }

    @Test
    public void addPicksThePlaceOnTheMapAfterThePermissionAnswerAndOpensTheForm() throws Exception {
        signIn("9810000902");
        Activity manage = Robolectric.buildActivity(ManageMyBusinessActivity.class).setup().get();
        manage.findViewById(R.id.addNewBusiness).performClick();
        IntentForResult pick = shadowOf(manage).getNextStartedActivityForResult();
        LocationSelectorActivity selector = Robolectric.buildActivity(LocationSelectorActivity.class, pick.intent).setup().get();
        AppStart.settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(selector).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        SupportMapFragment map = (SupportMapFragment) selector.getSupportFragmentManager().findFragmentById(R.id.map);
        selector.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(selector).getLastRequestedPermission());   // a refusal is not asked again
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        selector.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AppStart.settle();
        assertTrue(mapOf(map).isMyLocationEnabled());   // the grant goes on as the my-location button does

        drag(map.getView(), 200, 300);
        selector.findViewById(R.id.btnConfirmLocation).performClick();
        assertEquals(101, shadowOf(selector).getResultCode());
        LatLng picked = shadowOf(selector).getResultIntent().getParcelableExtra("location");
        assertFalse(Math.abs(picked.latitude - 28.632832) < 1e-6);

        shadowOf(manage).receiveResult(pick.intent, 101, shadowOf(selector).getResultIntent());
        Intent form = shadowOf(manage).getNextStartedActivity();
        assertEquals(AddEditBusinessActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(picked, form.getParcelableExtra("EXTRA_LOCATION"));
        assertEquals("0", form.getStringExtra("EXTRA_LISTING_ID"));
    }

    @Test
    public void newListingIsSavedThroughTheFormBridgeAndPreviewShowsItsPlace() throws Exception {
        String mobile = signIn("9810000903");
        AddEditBusinessActivity form = Robolectric.buildActivity(AddEditBusinessActivity.class, addIntent()).setup().get();
        clickInDialog("Enter manually");
        WebView webView = form.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(get(url).contains("Add your business"));
        AddEditBusinessActivity.JsBridge bridge = (AddEditBusinessActivity.JsBridge) shadowOf(webView).getJavascriptInterface("Android");

        bridge.requestLatLong("", "28.62", "77.21");
        IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(new LatLng(28.62, 77.21), pick.intent.getParcelableExtra("extra_location"));
        shadowOf(form).receiveResult(pick.intent, 101, new Intent().putExtra("location", new LatLng(28.625, 77.215)));
        assertEquals("updateLatLong(28.625,77.215)", shadowOf(webView).getLastEvaluatedJavascript());

        JSONObject saved = save(mobile, "a0:b1:c2:09:00:03", "Sweet Spot", 28.625, 77.215);
        bridge.updateListing(saved.getJSONObject("data").toString());
        bridge.showPreview("a0:b1:c2:09:00:03");
        Intent preview = shadowOf(form).getNextStartedActivity();
        BusinessPreviewActivity shown = Robolectric.buildActivity(BusinessPreviewActivity.class, preview).setup().get();
        AppStart.settle();
        assertEquals(new LatLng(28.625, 77.215), mapOf((SupportMapFragment) shown.getSupportFragmentManager().findFragmentById(R.id.map)).getCameraPosition().target);
        bridge.closeWebPage();
        assertTrue(form.isFinishing());
        assertEquals("Sweet Spot", ((ListingMarker) shadowOf(form).getResultIntent()
                .getParcelableArrayListExtra("extra_list").get(0)).getName());
        assertEquals("Sweet Spot", LocalDatabaseUtils.getInstance(app).getSharedMarker("a0:b1:c2:09:00:03").getName());
        assertTrue(get(server + "/api/Linq/GetSharedList?mobile=" + mobile).contains("Sweet Spot"));
    }

    @Test
    public void listingWithNoSharedMarkerRowIsUpdatedAndPreviewedWithoutACrash() throws Exception {
        signIn("9810000904");
        Intent edit = addIntent().putExtra("EXTRA_LISTING_ID", "a0:b1:c2:00:00:01").putExtra("EXTRA_IS_EDITING", true);
        AddEditBusinessActivity form = Robolectric.buildActivity(AddEditBusinessActivity.class, edit).setup().get();
        bridge(form).showPreview("a0:b1:c2:00:00:01");   // in no table: the form's location
        assertEquals(new LatLng(28.6, 77.2), shadowOf(form).getNextStartedActivity().getParcelableExtra("EXTRA_LOCATION"));
        assertFalse(form.isFinishing());

        ListingMarker marker = new ListingMarker();
        marker.setListingId("a0:b1:c2:00:00:01");
        LocalDatabaseUtils.getInstance(app).insertMarker(marker);
        // editing with no shared-marker row updates the plain marker only
        bridge(form).updateListing("{\"wifi_mac_address\":\"a0:b1:c2:00:00:01\",\"name\":\"Renamed\",\"latitude\":28.61,\"longitude\":77.22}");
        assertNull(LocalDatabaseUtils.getInstance(app).getSharedMarker("a0:b1:c2:00:00:01"));
        assertEquals("Renamed", LocalDatabaseUtils.getInstance(app).getMarker("a0:b1:c2:00:00:01").getName());
        bridge(form).showPreview("a0:b1:c2:00:00:01");
        assertEquals(new LatLng(28.61, 77.22), shadowOf(form).getNextStartedActivity().getParcelableExtra("EXTRA_LOCATION"));
    }

    @Test
    public void photoIsPickedCroppedAndUploadedAndItsUrlComesBackToTheForm() throws Exception {
        String mobile = signIn("9810000905");
        AddEditBusinessActivity form = Robolectric.buildActivity(AddEditBusinessActivity.class, addIntent()).setup().get();
        clickInDialog("Take a photo");
        IntentForResult capture = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(ProposedBusinessInformationActivity.class.getName(), capture.intent.getComponent().getClassName());
        ProposedBusinessInformationActivity proposed = Robolectric.buildActivity(ProposedBusinessInformationActivity.class, capture.intent).setup().get();
        IntentForResult picker = shadowOf(proposed).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri picture = Uri.parse("content://gallery.test/picture/7");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream("JPEG-bytes".getBytes()));
        shadowOf(proposed).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        for (int i = 0; i < 10 && !proposed.isFinishing(); i++) AppStart.settle();

        assertEquals(Activity.RESULT_OK, shadowOf(proposed).getResultCode());
        String imageUrl = shadowOf(proposed).getResultIntent().getStringExtra("imageURL");
        assertTrue(imageUrl, imageUrl.startsWith(server + "/upload/vision/"));
        assertEquals("JPEG-bytes", get(imageUrl));
        shadowOf(form).receiveResult(capture.intent, Activity.RESULT_OK, shadowOf(proposed).getResultIntent());
        Uri loaded = Uri.parse(shadowOf((WebView) form.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(loaded.toString().startsWith(server + "/Listing/SmartListing?url="));
        assertEquals(imageUrl, loaded.getQueryParameter("url"));
        assertEquals(mobile, loaded.getQueryParameter("mobile"));
        // an image URL with a query character of its own reaches the page whole
        shadowOf(form).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("imageURL", server + "/upload/vision/a&b.jpg"));
        Uri reloaded = Uri.parse(shadowOf((WebView) form.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(server + "/upload/vision/a&b.jpg", reloaded.getQueryParameter("url"));

        // when the upload address can't be had, the photo screen ends as a failed upload
        ProposedBusinessInformationActivity failing = Robolectric.buildActivity(ProposedBusinessInformationActivity.class, capture.intent).setup().get();
        System.setProperty("swapp.server", "http://127.0.0.1:1");   // the server can't be reached
        try {
            shadowOf(failing).receiveResult(shadowOf(failing).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture));
            for (int i = 0; i < 10 && !failing.isFinishing(); i++) AppStart.settle();
        } finally {
            AppStart.backend();
        }
        assertTrue(failing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failing).getResultCode());
    }

    @Test
    public void formBridgeRules() throws Exception {
        signIn("9810000906");
        Intent edit = addIntent().putExtra("EXTRA_LISTING_ID", "a0:b1:c2:00:00:02").putExtra("EXTRA_IS_EDITING", true);
        AddEditBusinessActivity form = Robolectric.buildActivity(AddEditBusinessActivity.class, edit).setup().get();
        AddEditBusinessActivity.JsBridge bridge = bridge(form);
        WebView webView = form.findViewById(R.id.webView);
        // the page's file input gets the picture that the cropper hands back
        final Uri[][] chosen = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, null);
        IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        Uri picture = Uri.parse("content://gallery.test/picture/8");
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[]{picture}, chosen[0]);
        // JSON without wifi_mac_address is ignored
        bridge.updateListing("{\"name\":\"No key\"}");
        assertTrue(LocalDatabaseUtils.getInstance(app).getSharedMarkers(null).isEmpty());
        // the page's popup: Stay answers confirmCancel(), Leave confirmNavigation()
        onBridgeThread(bridge::showPopup);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStayOnPage).performClick();
        AppStart.settle();
        assertEquals("confirmCancel()", shadowOf(webView).getLastEvaluatedJavascript());
        bridge.showPopup();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLeavePage).performClick();
        AppStart.settle();
        assertEquals("confirmNavigation()", shadowOf(webView).getLastEvaluatedJavascript());
        // back asks the page for its dirty bit; a dirty form asks before leaving
        form.onBackPressed();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("Android.onGetDirtyBitCalled(getDirtyBit())"));
        onBridgeThread(() -> bridge.onGetDirtyBitCalled(true));
        assertFalse(form.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLeavePage).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void aListingOpenFromEightShowsOpenNowAtFivePastNine() throws Exception {
        JSONArray week = new JSONArray();
        for (String day : new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"}) {
            week.put(new JSONObject().put("day", day).put("isOpen", true).put("openingHour", "08:00").put("closingHour", "18:00"));
        }
        ListingMarker listing = new ListingMarker(new JSONObject().put("wifi_lan_address", "a0:b1:c2:09:00:07").put("name", "Early Chai")
                .put("latitude", 28.63).put("longitude", 77.22).put("isActive", true).put("type", 6)
                .put("extra", new JSONObject().put("operating_hours", week.toString()).toString()));
        TimeZone zone = TimeZone.getDefault();
        try {   // the phone's clock shows 09:05
            long offset = Math.floorMod((9 * 60 + 5) * 60000L - System.currentTimeMillis(), 86400000L);
            TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "clock"));
            Activity info = Robolectric.buildActivity(MarkerInfoActivity.class, new Intent(app, MarkerInfoActivity.class)
                    .putExtra("EXTRA_SELECTED_MARKER", listing)).setup().get();
            assertEquals("Open now", ((TextView) info.findViewById(R.id.tvOpenStatus)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Signs the number in on the backend stand-in (OTP) and sets the UserPrefs that a sign-in sets. */
    private String signIn(String mobile) throws Exception {
        post("/api/Linq/SignIn", new JSONObject().put("mobile", mobile));
        post("/api/Linq/VerifyUser", new JSONObject().put("mobile", mobile).put("otp", BackendServer.otpFor(mobile)).put("appId", "app-" + mobile));
        UserPrefs prefs = UserPrefs.getInstance(app);
        prefs.setPhoneNumber(mobile);
        prefs.setCountryCode("+91");
        prefs.setPhoneVerified(true);
        prefs.setUuid("app-" + mobile);
        return mobile;
    }

    /** What the form page's save() posts. */
    private JSONObject save(String mobile, String mac, String name, double lat, double lng) throws Exception {
        return post("/Listing/Save", new JSONObject().put("mobile", mobile).put("app_id", "app-" + mobile).put("wifi_mac_address", mac)
                .put("name", name).put("wifi_ssid", name).put("latitude", lat).put("longitude", lng));
    }

    private Intent addIntent() {
        return new Intent(app, AddEditBusinessActivity.class).putExtra("EXTRA_LOCATION", new LatLng(28.6, 77.2))
                .putExtra("EXTRA_LISTING_ID", "0").putExtra("EXTRA_IS_EDITING", false);
    }

    /** Calls the bridge as the page does: on a thread of its own, the WebView's JavaBridge thread. */
    private static void onBridgeThread(Runnable call) throws Exception {
        Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        bridge.start();
        bridge.join();
        if (thrown[0] != null) throw new AssertionError(thrown[0]);
        AppStart.settle();
    }

    private static AddEditBusinessActivity.JsBridge bridge(AddEditBusinessActivity form) {
        return (AddEditBusinessActivity.JsBridge) shadowOf((WebView) form.findViewById(R.id.webView)).getJavascriptInterface("Android");
    }

    /** The map the fragment hands over. */
    private static GoogleMap mapOf(SupportMapFragment fragment) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static void clickInDialog(String text) {
        QaptureDialog dialog = (QaptureDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new JSONObject(read(c.getInputStream()));
    }

    private static String get(String url) throws Exception {
        return read(new URL(url).openStream());
    }

    private static String read(InputStream in) {
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** The pull on the list: SwipeRefreshLayout calls its listener when its spinner animation ends, which Robolectric does not draw. */
    private static void pullToRefresh(View view) throws Exception {
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout) view).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
        AppStart.settle();
        assertFalse(((SwipeRefreshLayout) view).isRefreshing());
    }

    private static void drag(View view, int dx, int dy) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        AppStart.settle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
