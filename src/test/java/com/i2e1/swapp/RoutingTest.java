package com.i2e1.swapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.i2e1.swapp.activities.GetWifiListActivity;
import com.i2e1.swapp.activities.GhostActivity;
import com.i2e1.swapp.activities.LoginActivity;
import com.i2e1.swapp.activities.MainActivityWithTabs;
import com.i2e1.swapp.activities.MyWifiActivity;
import com.i2e1.swapp.activities.NotificationClickActivity;
import com.i2e1.swapp.activities.NotificationWebViewActivity;
import com.i2e1.swapp.activities.PermissionActivity;
import com.i2e1.swapp.activities.WebLinkActivity;
import com.i2e1.swapp.util.NotificationHelper;
import com.i2e1.swapp.util.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Where a notification's type and a link's parts lead. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BackgroundJobsTest.freshPrefs();
        shadowOf(app).grantPermissions(PermissionActivity.locationPermissions);
        MainActivityWithTabs.isAlive = false;
    }

    @After
    public void tearDown() {
        BackgroundJobsTest.signOut();
        MainActivityWithTabs.isAlive = false;
    }

    private static List<Activity> run(Intent intent) throws Exception {
        GhostActivity.isActive = false;   // the entry screen of an earlier run is still open
        return AppStart.run(intent, new ArrayList<String>());
    }

    private static Activity last(List<Activity> shown) {
        return shown.get(shown.size() - 1);
    }

    @Test
    public void pushTypesOpenTheirFeatureAndAWebPageItsUrl() throws Exception {
        BackgroundJobsTest.signIn("9844400001");
        Intent getWifi = new Intent(app, GhostActivity.class).putExtra("type", "1");
        assertEquals(MyWifiActivity.class, last(run(getWifi)).getClass());
        String page = AppStart.backend().baseUrl() + "/";
        Intent web = new Intent(app, GhostActivity.class).putExtra("type", "7").putExtra("url", page);
        Activity shown = last(run(web));
        assertEquals(NotificationWebViewActivity.class, shown.getClass());
        assertEquals(page, shadowOf((WebView) shown.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void loginPushBeforeSignInGoesToSignInWithItsType() throws Exception {
        Activity shown = last(AppStart.run(new Intent(app, GhostActivity.class).putExtra("type", "5"),
                Collections.singletonList("click:Get started")));
        assertEquals(LoginActivity.class, shown.getClass());
        assertEquals(5, shown.getIntent().getIntExtra(NotificationHelper.NOTIFICATION_TYPE, 0));
    }

    @Test
    public void wifiServiceNotificationTapGoesThroughTheEntryScreenOrStraightToMyWifi() throws Exception {
        BackgroundJobsTest.signIn("9844400002");
        Intent connect = new Intent(app, NotificationClickActivity.class).putExtra("EXTRA_NOTIFICATION_TYPE", 1);
        List<Activity> shown = run(connect);
        assertEquals(GhostActivity.class, shown.get(1).getClass());
        assertEquals(MainActivityWithTabs.class, last(shown).getClass());
        MainActivityWithTabs.isAlive = true;
        Robolectric.buildActivity(GhostActivity.class).create();
        Robolectric.buildActivity(NotificationClickActivity.class, connect).create();
        assertEquals(MyWifiActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharedWifiLinkKeepsItsNumberAndNameAndOpensTheWifiListForItsSsid() throws Exception {
        UserPrefs.getInstance(app).setClickedGetStarted(true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/s/BlueTokai_Guest/9844400003/Ravi Kumar"))
                .setClass(app, WebLinkActivity.class);
        Activity shown = last(run(link));
        assertEquals(GetWifiListActivity.class, shown.getClass());
        assertEquals("BlueTokai_Guest", shown.getIntent().getStringExtra("EXTRA_LINK_SSID"));
        assertEquals("9844400003", UserPrefs.getInstance(app).getPhoneNumber());
        assertEquals("Ravi Kumar", UserPrefs.getInstance(app).getUserName());
    }

    @Test
    public void linkWithoutASenderOrSsidOpensNoWifi() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/s?ssid=Cafe"))
                .setClass(app, WebLinkActivity.class);
        List<Activity> shown = run(link);
        assertFalse(last(shown).getIntent().hasExtra("EXTRA_LINK_SSID"));
        assertFalse(UserPrefs.getInstance(app).isPhoneVerified());
    }

    @Test
    public void dynamicLinkCarriesItsSsidOn() throws Exception {
        BackgroundJobsTest.signIn("9844400004");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://spotly-links.example/?ssid=i2e1_Janpath&name=Asha"))
                .setClass(app, GhostActivity.class);
        List<Activity> shown = run(link);
        assertEquals(GetWifiListActivity.class, last(shown).getClass());
        assertTrue(last(shown).getIntent().getBooleanExtra("EXTRA_IS_LINK_CORRECT", false));
        assertEquals("i2e1_Janpath", last(shown).getIntent().getStringExtra("EXTRA_LINK_SSID"));
        assertEquals("Asha", UserPrefs.getInstance(app).getUserName());
    }
}
