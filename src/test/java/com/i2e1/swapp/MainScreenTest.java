package com.i2e1.swapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.calredor.wifi.WifiJobsTest;
import com.calredor.wifi.WifiRadio;
import com.i2e1.api.response.SavedLocation;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.swapp.activities.GetWifiListActivity;
import com.i2e1.swapp.activities.MainActivityWithTabs;
import com.i2e1.swapp.activities.MarkerInfoActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.fragments.Area51SearchFragment;
import com.i2e1.swapp.fragments.FindAndConnectFragment;
import com.i2e1.swapp.fragments.HomeMapFragment;
import com.i2e1.swapp.fragments.MeFragment;
import com.i2e1.swapp.fragments.NearbyHotspotsFragment;
import com.i2e1.swapp.fragments.SettingsFragment;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.util.UserPrefs;
import com.i2e1.swapp.util.WebRequestUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = FusedStandIn.class,
        instrumentedPackages = "com.google.android.gms.location")
public class MainScreenTest {

    private static final double[] JANPATH = {28.6235, 77.2183}, RAJIV_CHOWK = {28.6328, 77.2197};
    private Application app;
    private MainActivityWithTabs main;
    private ActivityController<MainActivityWithTabs> mainController;

    @Before
    public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        UserPrefs prefs = UserPrefs.getInstance(app);
        // statics outlive a test: the Wi-Fi SDK's, the prefs' and database's and the event bus's (reset as the Wi-Fi
        // tests reset them), the area details, the map's fix and paging flag
        ReflectionHelpers.callStaticMethod(WifiJobsTest.class, "resetSdk");
        EventBus.getDefault().register(app);
        ReflectionHelpers.setField(prefs, "areaDetails", null);
        ReflectionHelpers.setStaticField(AppController.class, "cachedLocation", null);
        ReflectionHelpers.setStaticField(HomeMapFragment.class, "backupInProgress", false);
        ReflectionHelpers.setStaticField(WebRequestUtils.class, "areaCheckPending", false);
        // what a completed sign-in leaves (LoginActivity)
        prefs.setPhoneNumber("9876543210");
        prefs.setCountryCode("+91");
        prefs.setPhoneVerified(true);
        prefs.setUuid("app-id-1");
        PreferenceStore.getInstance(app).setUserPhoneNumber("9876543210");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppStart.backend();
    }

    private void fix(double[] at) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(at[0]);
        fix.setLongitude(at[1]);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Starts the main screen of a signed-in user with the phone at a place (null: no fix yet). */
    private HomeMapFragment start(double[] at) throws Exception {
        if (at != null) fix(at);
        mainController = Robolectric.buildActivity(MainActivityWithTabs.class, new Intent(app, MainActivityWithTabs.class)).setup();
        main = mainController.get();
        AppStart.settle();
        return (HomeMapFragment) tab("LABEL_HOME");
    }

    private Fragment tab(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void step(String step) throws Exception {
        AppStart.doStep(main, step);
        AppStart.settle();
    }

    private void click(int id) throws Exception {
        main.findViewById(id).performClick();
        AppStart.settle();
    }

    private String text(int id) {
        return String.valueOf(((TextView) main.findViewById(id)).getText());
    }

    private static List<ListingMarker> clustered(Fragment map) {
        ClusterManager<ListingMarker> manager = ReflectionHelpers.getField(map, "clusterManager");
        return new ArrayList<>(manager.getAlgorithm().getItems());
    }

    private static String names(List<ListingMarker> places) {
        StringBuilder names = new StringBuilder();
        for (ListingMarker place : places) names.append(names.length() > 0 ? ", " : "").append(place.getName());
        return names.toString();
    }

    private static Marker marker(Fragment map, ListingMarker place) {
        return ((com.google.maps.android.clustering.view.DefaultClusterRenderer<ListingMarker>) ReflectionHelpers.getField(map, "clusterRenderer")).getMarker(place);
    }

    /** The view showing the text within root (as the start command's click finds it). */
    private static View find(View root, String text) {
        return ReflectionHelpers.callStaticMethod(AppStart.class, "find", ClassParameter.from(View.class, root), ClassParameter.from(String.class, text));
    }

    private static int icon(Marker marker) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(marker, "icon"), "resourceId");
    }

    @Test
    public void tabsSwitchKeepTheirStateAndTheLocationResultReachesTheMap() throws Exception {
        HomeMapFragment home = start(null);
        click(R.id.rbFindAndConnect);
        ((EditText) main.findViewById(R.id.etPlaceSearch)).setText("k");
        click(R.id.rbMyLinq);
        click(R.id.rbMore);
        assertTrue(tab("LABEL_MY_LINQ") instanceof MeFragment && tab("LABEL_MY_LINQ").isHidden());
        assertTrue(tab("LABEL_MORE") instanceof SettingsFragment && tab("LABEL_MORE").isVisible());
        click(R.id.rb500m);
        assertTrue(home == tab("LABEL_HOME") && home.isVisible() && tab("LABEL_FIND_AND_CONNECT").isHidden());
        click(R.id.rbFindAndConnect);
        assertEquals("k", text(R.id.etPlaceSearch));

        // location turned off: the map's button asks for the setting; the system's answer (102) comes to the activity
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(R.id.rb500m);
        click(R.id.fab_current_location);
        fix(JANPATH);
        ReflectionHelpers.callInstanceMethod(main, "onActivityResult", ClassParameter.from(int.class, 102),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        AppStart.settle();
        assertEquals(new LatLng(JANPATH[0], JANPATH[1]), AppController.getDefaultLocation());
    }

    @Test
    public void mapLoadsPlacesClustersThemAndOpensAPlacesPage() throws Exception {
        HomeMapFragment home = start(JANPATH);
        // two pages of places from the stand-in, kept in the local database, then shown from it
        assertEquals(10, LocalDatabaseUtils.getInstance(app).getMarkersInBounds(new LatLng(29, 78), new LatLng(28, 77), null, null).size());
        assertEquals("Janpath Market Wi-Fi", names(clustered(home)));

        GoogleMap map = ReflectionHelpers.getField(home, "googleMap");
        Marker marker = marker(home, clustered(home).get(0));
        assertEquals(R.drawable.orange_main, icon(marker));
        Point at = map.getProjection().toScreenLocation(marker.getPosition());
        View mapView = home.getChildFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        AppStart.settle();
        assertEquals(R.drawable.tapped_orange_main, icon(marker));
        assertTrue(main.findViewById(R.id.markerInfoView).isShown());
        assertEquals("Janpath Market Wi-Fi", text(R.id.tvSsid));

        main.findViewById(R.id.markerInfoView).findViewById(R.id.llTopLayout).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(MarkerInfoActivity.class, details).setup().get();
        assertEquals(AppStart.backend().baseUrl() + "/Feeds/MarkerData?mobile=9876543210&macid=A0:B1:C2:00:00:02&app_id=app-id-1&screen_size=xhdpi",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void filterViewShowsTheAreaItsWeatherAndGoesToFindAndConnect() throws Exception {
        SavedLocation lately = new SavedLocation();   // places fetched here lately: only the area details are asked for
        lately.location = new LatLng(JANPATH[0], JANPATH[1]);
        lately.savedAt = System.currentTimeMillis();
        UserPrefs.getInstance(app).setSavedLocation(lately);
        start(JANPATH);
        assertEquals("You are in Connaught Place", text(R.id.area_name));
        assertTrue(main.findViewById(R.id.weather_details).isShown() && text(R.id.temperature).length() > 0);
        // the page's "Food & offers" button (the stand-in's Get500mInfo page) calls the bridge
        Object bridge = shadowOf((WebView) main.findViewById(R.id.web_view)).getJavascriptInterface("Android");
        ReflectionHelpers.callInstanceMethod(bridge, "goToFnC");
        AppStart.settle();
        assertTrue(tab("LABEL_FIND_AND_CONNECT").isVisible());
    }

    @Test
    public void outsideTheListingAreaMoreWifiListsTheNetworksAroundAndLeadsBackToTheMap() throws Exception {
        WifiRadio.device();
        WifiRadio.scan(WifiRadio.STREET);
        start(null);
        click(R.id.rbFindAndConnect);
        Fragment search = tab("LABEL_FIND_AND_CONNECT").getChildFragmentManager().findFragmentByTag("SEARCH_FILTER");
        assertTrue(search.getChildFragmentManager().findFragmentByTag("Default") instanceof NearbyHotspotsFragment);
        step("click:More Wi-Fi");
        Intent list = shadowOf(main).getNextStartedActivityForResult().intent;
        GetWifiListActivity wifiList = Robolectric.buildActivity(GetWifiListActivity.class, list).setup().get();
        AppStart.settle();
        assertNotNull(find(wifiList.getWindow().getDecorView(), "i2e1_Janpath"));

        WifiRadio.scan();   // nothing around any more; the framework's broadcast (Robolectric sends none for an empty scan)
        wifiList.onRefresh();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppStart.settle();
        AppStart.doStep(wifiList, "click:Find WiFi on map");
        AppStart.settle();
        Intent result = shadowOf(wifiList).getResultIntent();
        assertTrue(wifiList.isFinishing() && result.getBooleanExtra("EXTRA_ACTION_MAP", false));
        shadowOf(main).receiveResult(list, Activity.RESULT_OK, result);
        AppStart.settle();
        assertTrue(tab("LABEL_HOME").isVisible());
    }

    @Test
    public void typedSearchShowsItsResultsOnTheListAndTheMap() throws Exception {
        start(JANPATH);
        click(R.id.rbFindAndConnect);
        ((EditText) main.findViewById(R.id.etPlaceSearch)).setText("park");
        AppStart.settle();
        step("click:Lodhi Garden Hotspot");
        assertEquals("Showing 1–2 of 2 results", text(R.id.tvShowingResults));
        Fragment results = tab("LABEL_FIND_AND_CONNECT").getChildFragmentManager().findFragmentByTag("SEARCH_RESULTS");
        assertEquals(2, clustered(results).size());
        step("click:View list");
        assertTrue(main.findViewById(R.id.rvSearchList).isShown());
    }

    @Test
    public void categoryOpensItsSubCategoriesAndTheirListings() throws Exception {
        start(JANPATH);
        click(R.id.rbFindAndConnect);
        Fragment search = tab("LABEL_FIND_AND_CONNECT").getChildFragmentManager().findFragmentByTag("SEARCH_FILTER");
        assertTrue(search.getChildFragmentManager().findFragmentByTag("Default") instanceof Area51SearchFragment);
        step("click:Services");   // touches through the window, so the search's results layer must lie beneath the tabs
        step("click:Pharmacy");
        assertEquals("Showing 1–1 of 1 results", text(R.id.tvShowingResults));
    }

    @Test
    public void recentListingsShowThePlacesOpened() throws Exception {
        start(JANPATH);
        click(R.id.rbFindAndConnect);
        ((EditText) main.findViewById(R.id.etPlaceSearch)).setText("coffee");
        AppStart.settle();
        step("click:Blue Tokai Coffee");
        step("click:View list");
        Fragment results = tab("LABEL_FIND_AND_CONNECT").getChildFragmentManager().findFragmentByTag("SEARCH_RESULTS");
        AppStart.touch(find(results.getView(), "Blue Tokai Coffee"));   // the list's row, not the search's under it
        AppStart.settle();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        main.onBackPressed();
        AppStart.settle();
        ((EditText) main.findViewById(R.id.etPlaceSearch)).setText("c");
        AppStart.settle();
        Fragment recent = tab("LABEL_FIND_AND_CONNECT").getChildFragmentManager().findFragmentByTag("SEARCH_FILTER")
                .getChildFragmentManager().findFragmentByTag("Recent");
        assertNotNull(find(recent.getView(), "Blue Tokai Coffee"));
    }

    @Test
    public void searchWithoutResultsSaysSoAndAnEmptySearchShowsTheDefault() throws Exception {
        start(null);
        click(R.id.rbFindAndConnect);
        ((EditText) main.findViewById(R.id.etPlaceSearch)).setText("zzqx");
        mainController.pause().saveInstanceState(new Bundle()).stop();   // the user leaves before the search starts
        AppStart.settle();
        mainController.start().resume();
        AppStart.settle();
        assertEquals("No results found", text(R.id.tvNoSearchResults));
        ((EditText) main.findViewById(R.id.etPlaceSearch)).setText("");
        AppStart.settle();
        // an emptied search goes back to the default child
        assertFalse(main.findViewById(R.id.tvNoSearchResults).isShown());
        assertTrue(main.findViewById(R.id.defaultFragmentContainer).isShown());
    }

    @Test
    public void clusterRuleGroupsMoreThanTwentyPlacesBelowZoomTwenty() throws Exception {
        HomeMapFragment home = start(JANPATH);
        StaticCluster<ListingMarker> cluster = new StaticCluster<>(new LatLng(JANPATH[0], JANPATH[1]));
        for (int i = 0; i < 21; i++) cluster.add(new ListingMarker());
        Object renderer = ReflectionHelpers.getField(home, "clusterRenderer");
        ClassParameter<Cluster> of = ClassParameter.from(Cluster.class, cluster);
        ReflectionHelpers.setField(home, "currentZoom", 19.9f);
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(renderer, "shouldRenderAsCluster", of));
        ReflectionHelpers.setField(home, "currentZoom", 20f);
        assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(renderer, "shouldRenderAsCluster", of));
        cluster.remove(cluster.getItems().iterator().next());
        ReflectionHelpers.setField(home, "currentZoom", 15f);
        assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(renderer, "shouldRenderAsCluster", of));
    }

    @Test
    public void typeRuleShowsWaniPlacesOnlyWithTheSettingAndColoursThem() throws Exception {
        assertEquals("", names(clustered(start(RAJIV_CHOWK))));
        UserPrefs.getInstance(app).setShowWaniHotspots(true);
        HomeMapFragment home = start(RAJIV_CHOWK);
        assertEquals("Rajiv Chowk Metro", names(clustered(home)));
        assertEquals(R.drawable.wani, icon(marker(home, clustered(home).get(0))));
    }

    @Test
    public void distanceRuleHidesPlacesBeyondTheAreaRadius() throws Exception {
        HomeMapFragment home = start(JANPATH);
        GoogleMap map = ReflectionHelpers.getField(home, "googleMap");
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(JANPATH[0], JANPATH[1]), 12));
        AppStart.settle();
        // Lodhi Garden Hotspot is in view but 3.4 km away, beyond the 1.7 km of the area details
        assertEquals("India Gate Lawns, Janpath Market Wi-Fi", names(clustered(home)));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(28.5933, 77.2197), 16));
        AppStart.settle();
        assertEquals("You are too far from current location.", ShadowToast.getTextOfLatestToast());
        assertEquals("", names(clustered(home)));
    }

    @Test
    public void pagingRuleShowsTenResultsAPageAndGreysTheOtherPages() throws Exception {
        start(JANPATH);
        click(R.id.rbFindAndConnect);
        ArrayList<ListingMarker> results = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            results.add(new ListingMarker(new JSONObject().put("wifi_lan_address", "A0:00:00:00:00:" + (10 + i)).put("name", "Place " + i)
                    .put("latitude", JANPATH[0] + i * 0.0005).put("longitude", JANPATH[1]).put("isActive", true).put("type", 1)));
        }
        Bundle args = new Bundle();
        args.putString("extra_query", "place");
        args.putString("extra_type", "search_results");
        args.putInt("extra_position", 10);
        args.putParcelableArrayList("extra_list", results);
        FindAndConnectFragment findAndConnect = (FindAndConnectFragment) tab("LABEL_FIND_AND_CONNECT");
        findAndConnect.showScreen("SEARCH_RESULTS", args);
        AppStart.settle();
        assertEquals("Showing 11–12 of 12 results", text(R.id.tvShowingResults));
        Fragment list = findAndConnect.getChildFragmentManager().findFragmentByTag("SEARCH_RESULTS");
        List<ListingMarker> shown = ReflectionHelpers.getField(list, "listings");
        assertEquals(R.drawable.greyed_others, icon(marker(list, shown.get(9))));
        assertEquals(R.drawable.tapped_blue_main, icon(marker(list, shown.get(10))));
        assertEquals(R.drawable.orange_main, icon(marker(list, shown.get(11))));
    }
}
