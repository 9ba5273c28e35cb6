package com.i2e1.swapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calredor.wifi.WifiService;
import com.i2e1.backend.BackendServer;
import com.i2e1.calredor.hotspot.HotspotService;
import com.i2e1.calredor.hotspot.HotspotSession;
import com.i2e1.calredor.hotspot.HotspotSessionManager;
import com.i2e1.calredor.others.ClientSession;
import com.i2e1.calredor.others.HistoryUploader;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.swapp.activities.ConsumerHistoryDetailActivity;
import com.i2e1.swapp.activities.HistoryActivity;
import com.i2e1.swapp.activities.MyWifiActivity;
import com.i2e1.swapp.activities.PermissionActivity;
import com.i2e1.swapp.model.UsageStats;
import com.i2e1.swapp.util.UserPrefs;
import com.i2e1.swapp.util.WebRequestUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/** Usage history: recorded as sessions end, uploaded, fetched on a new install, charted and listed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {

    private static final long MIN = 60000L, DAY = 1440 * MIN, MB = 1048576L;
    private static int users;

    private Application app;
    private LocalDatabaseUtils db;
    private String phone;

    /** Signed in as a sign-in leaves it, with the user verified on the backend stand-in and a fresh database. */
    @Before
    public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(LocalDatabaseUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
        ReflectionHelpers.setStaticField(HistoryUploader.class, "uploadInProgress", false);
        UserPrefs prefs = UserPrefs.getInstance(app);
        ReflectionHelpers.setField(prefs, "prefs", app.getSharedPreferences("swapp_user_prefs", 0));
        phone = String.valueOf(9811100000L + ++users);
        post("SignIn", new JSONObject().put("mobile", phone));
        post("VerifyUser", new JSONObject().put("mobile", phone).put("otp", BackendServer.otpFor(phone)));
        prefs.setPhoneNumber(phone);
        prefs.setCountryCode("91");
        prefs.setPhoneVerified(true);
        prefs.setUuid("history-test");
        PreferenceStore.getInstance(app).setUserPhoneNumber(phone);
        db = LocalDatabaseUtils.getInstance(app);
    }

    /** Leaves the prefs as a fresh start finds them, for the tests that follow. */
    @After
    public void signedOut() {
        app.getSharedPreferences("swapp_user_prefs", 0).edit().clear().commit();
    }

    @Test
    public void historyChartsUsageByDayAndABarOpensThatDaysSessions() throws Exception {
        long day = midnight(System.currentTimeMillis()) - 2 * DAY;
        record("d1", "Library", day - 2 * DAY + 600 * MIN, 30, MB);
        record("d2", "Blue Cafe", day + 540 * MIN, 30, 2 * MB);
        record("d3", "Metro Free", day + 1080 * MIN, 20, 3 * MB);
        String label = new SimpleDateFormat("d MMM", Locale.ENGLISH).format(new Date(day));
        List<Activity> shown = AppStart.run(new Intent(app, HistoryActivity.class), Arrays.asList("click:" + label));
        String chart = texts(shown.get(0).getWindow().getDecorView());
        assertTrue(chart, chart.contains("|5|MB|" + label + "|") && chart.contains("|6 MB|1h 20m|"));
        assertEquals(ConsumerHistoryDetailActivity.class, shown.get(1).getClass());
        String detail = texts(shown.get(1).getWindow().getDecorView());
        assertTrue(detail, detail.contains("Metro Free") && detail.contains("Blue Cafe") && !detail.contains("Library"));
    }

    @Test
    public void aMonthBarOpensTheSessionsOfThatWholeMonth() throws Exception {
        record("m1", "Library", at("2026-03-01 00:10"), 30, MB);
        record("m2", "Blue Cafe", at("2026-03-31 23:30"), 20, MB);
        record("m3", "Metro Free", at("2026-04-01 00:30"), 20, MB);
        List<Activity> shown = AppStart.run(new Intent(app, HistoryActivity.class), Arrays.asList("click:Month", "click:Mar' 26"));
        String detail = texts(shown.get(1).getWindow().getDecorView());
        assertTrue(detail, detail.contains("Library") && detail.contains("Blue Cafe") && !detail.contains("Metro Free"));
    }

    @Test
    public void myWifiShowsTodayWeekMonthAndTheUsagePattern() throws Exception {
        record("w1", "Blue Cafe", System.currentTimeMillis() - 2 * MIN, 1, 2 * MB);
        record("w2", "Library", System.currentTimeMillis() - 40 * DAY, 30, 5 * MB);
        shadowOf(app).grantPermissions(PermissionActivity.locationPermissions);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity wifi = AppStart.run(new Intent(app, MyWifiActivity.class), Collections.<String>emptyList()).get(0);
        for (int id : new int[]{R.id.tvDataUsedToday, R.id.tvDataUsedWeek, R.id.tvDataUsedMonth}) {
            assertEquals("2", ((TextView) wifi.findViewById(id)).getText().toString());
        }
        assertTrue(wifi.findViewById(R.id.tvHistoryTop).isShown());
        assertFalse(wifi.findViewById(R.id.rlHistoryBottom).isShown());
        assertEquals(2, ((RecyclerView) wifi.findViewById(R.id.rvBarChart)).getAdapter().getItemCount());
    }

    @Test
    public void aConsumerSessionIsRecordedAsItEndsAndUploaded() throws Exception {
        ServiceController<WifiService> service = Robolectric.buildService(WifiService.class).create();
        service.get().hotspotConnection = session("c1", phone, "-1", "Blue Cafe", System.currentTimeMillis() - 30 * MIN, 0, 4 * MB);
        service.get().stopTracking();
        AppStart.settle();
        service.destroy();
        UsageStats used = db.getUsageByProviderOrConsumer(phone, 0, UsageStats.CumulativeType.LAST_30_DAYS);
        assertEquals(4 * MB, used.totalData);
        assertEquals(30, used.totalDuration / MIN);
        assertEquals(0, db.getUnsyncedSessionsJson(app).length());
        assertTrue(post("GetAppSessionsInDuration", new JSONObject().put("mobile", phone)).toString().contains("\"c1\""));
    }

    @Test
    public void aProviderSessionIsRecordedWhenItsClientIsRemovedAndUploaded() throws Exception {
        ServiceController<HotspotService> service = Robolectric.buildService(HotspotService.class).create();
        HotspotService hotspot = service.get();
        HotspotSessionManager.getInstance(app).setState(HotspotSessionManager.HotspotState.HOTSPOT_ENABLED);
        ClientSession client = session("x", "9822200022", phone, "Ravi's Wi-Fi", System.currentTimeMillis() - 20 * MIN, 0, 3 * MB).getSession();
        ReflectionHelpers.callInstanceMethod(hotspot, "addUser", ClassParameter.from(String.class, client.mac),
                ClassParameter.from(ClientSession.class, client), ClassParameter.from(boolean.class, false));
        hotspot.onTaskRemoved(null);
        AppStart.settle();
        service.destroy();
        UsageStats shared = db.getUsageByProviderOrConsumer(phone, 1, UsageStats.CumulativeType.LAST_30_DAYS);
        assertEquals(3 * MB, shared.totalData);
        assertEquals(20, shared.totalDuration / MIN);
        assertEquals(0, db.getUnsyncedSessionsJson(app).length());
        assertTrue(post("GetAppSessionsInDuration", new JSONObject().put("mobile", phone)).toString().contains("9822200022"));
    }

    @Test
    public void aNewInstallFetchesTheHistoryFromTheBackendPageByPage() throws Exception {
        JSONArray sessions = new JSONArray();
        for (int i = 0; i < 25; i++) {
            sessions.put(session("f" + i, phone, "-1", "Net " + i, System.currentTimeMillis() - i * DAY - 60 * MIN, 30, MB).toJson());
        }
        post("SaveUserSession", new JSONObject().put("mobile", phone).put("linqSessions", sessions));
        AppStart.run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), Collections.<String>emptyList());
        AppStart.settle();
        assertEquals(25, db.getLocalHistory(app, phone, 0, -1, -1).size());
        assertTrue(UserPrefs.getInstance(app).isUserHistoryAvailable());
        assertTrue(UserPrefs.getInstance(app).hasHistory());
    }

    @Test
    public void rowsWithoutAnOpenFlagFromAnOldInstallAreAllListed() throws Exception {
        app.getDatabasePath("x").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("calredor_HISTORY_DATABASE.db"), null);
        old.execSQL("create table t_local_history(name text, nasid text not null, isProviderSession boolean, providerSessionId text not null,"
                + " consumerSessionId text unique, providerMobile text not null, consumerMobile text, providerMac text not null,"
                + " consumerMac text, dataUpload numeric, dataDownload numeric, sessionStart text, sessionEnd text, ssid text)");
        for (int i = 0; i < 3; i++) {
            ContentValues row = new ContentValues();
            for (String column : new String[]{"name", "nasid", "providerSessionId", "consumerSessionId", "providerMobile", "providerMac", "ssid"}) {
                row.put(column, column + i);
            }
            row.put("consumerMobile", phone);
            row.put("dataUpload", MB);
            row.put("dataDownload", MB);
            row.put("sessionStart", System.currentTimeMillis() - (i + 1) * DAY);
            row.put("sessionEnd", System.currentTimeMillis() - (i + 1) * DAY + 10 * MIN);
            old.insert("t_local_history", null, row);
        }
        old.setVersion(2);
        old.close();
        assertEquals(3, db.getLocalHistory(app, phone, 0, -1, -1).size());
        assertEquals(3, db.getUnsyncedSessionsJson(app).length());
    }

    /** Each period counts the user's own sessions (type 0 consumer, 1 provider) that start at or after its start. */
    @Test
    public void usageSumsCountTheUsersSessionsFromThePeriodStart() throws Exception {
        long now = System.currentTimeMillis(), today = midnight(now);
        Calendar week = Calendar.getInstance();
        week.setTimeInMillis(today);
        week.add(Calendar.DATE, -((week.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(today);
        month.set(Calendar.DAY_OF_MONTH, 1);
        long[] starts = {now - MIN, today - MIN, week.getTimeInMillis() + MIN, week.getTimeInMillis() - MIN,
                month.getTimeInMillis() + MIN, month.getTimeInMillis() - MIN, now - 29 * DAY, now - 31 * DAY};
        for (int i = 0; i < starts.length; i++) record("u" + i, "Net " + i, starts[i], 1, (1L << i) * MB);
        db.insertConsumerSession(session("other", "9899900099", "-1", "Net", now - MIN, 1, 100 * MB), false, false);
        db.insertConsumerSession(session("shared", "9899900099", phone, "Mine", now - MIN, 1, 200 * MB), false, false);
        UsageStats.CumulativeType[] types = {UsageStats.CumulativeType.TODAY, UsageStats.CumulativeType.THIS_WEEK,
                UsageStats.CumulativeType.THIS_MONTH, UsageStats.CumulativeType.LAST_30_DAYS};
        long[] from = {today, week.getTimeInMillis(), month.getTimeInMillis(), now - 30 * DAY};
        for (int t = 0; t < types.length; t++) {
            long data = 0, count = 0;
            for (int i = 0; i < starts.length; i++) {
                if (starts[i] >= from[t]) {
                    data += (1L << i) * MB;
                    count++;
                }
            }
            UsageStats used = db.getUsageByProviderOrConsumer(phone, 0, types[t]);
            assertEquals(types[t].name(), data, used.totalData);
            assertEquals(types[t].name(), count * MIN, used.totalDuration);
            assertEquals(types[t].name(), 200 * MB, db.getUsageByProviderOrConsumer(phone, 1, types[t]).totalData);
        }
    }

    /** Bars group by day, week (from Monday) and month, each starting at its period's start, newest first. */
    @Test
    public void usageByPeriodGroupsSessionsIntoDaysWeeksAndMonths() throws Exception {
        String[] starts = {"2026-03-02 10:00", "2026-03-02 15:00", "2026-03-08 23:30", "2026-03-09 00:30", "2026-04-01 09:00"};
        for (int i = 0; i < starts.length; i++) record("p" + i, "Net " + i, at(starts[i]), 10, (1L << i) * MB);
        assertBars(UsageStats.GranularType.DAY, "2026-04-01", 16, "2026-03-09", 8, "2026-03-08", 4, "2026-03-02", 3);
        assertBars(UsageStats.GranularType.WEEK, "2026-03-30", 16, "2026-03-09", 8, "2026-03-02", 7);
        assertBars(UsageStats.GranularType.MONTH, "2026-04-01", 16, "2026-03-01", 15);
    }

    /** Sessions fetched replace the local ones with the same id; on one Wi-Fi, sessions at most an hour apart list as one. */
    @Test
    public void localAndFetchedSessionsMerge() throws Exception {
        long t = midnight(System.currentTimeMillis()) - 2 * DAY + 600 * MIN;
        record("s1", "Blue Cafe", t, 30, MB);
        JSONArray fetched = new JSONArray();
        fetched.put(session("s1", phone, "-1", "Blue Cafe", t, 30, MB).toJson());
        fetched.put(session("s2", phone, "-1", "Blue Cafe", t + 50 * MIN, 30, 2 * MB).toJson());
        fetched.put(session("s3", phone, "-1", "Metro Free", t + 90 * MIN, 20, 4 * MB).toJson());
        fetched.put(session("s4", phone, "-1", "Metro Free", t + 200 * MIN, 20, 8 * MB).toJson());
        post("SaveUserSession", new JSONObject().put("mobile", phone).put("linqSessions", fetched));
        WebRequestUtils.fetchUserHistory(1);
        AppStart.settle();
        assertEquals(15 * MB, db.getUsageByProviderOrConsumer(phone, 0, UsageStats.CumulativeType.LAST_30_DAYS).totalData);
        ArrayList<com.i2e1.swapp.model.HotspotSession> listed = db.getLocalHistory(app, phone, 0, -1, -1);
        assertEquals(3, listed.size());
        assertEquals(8 * MB, listed.get(0).getUploadBytes() + listed.get(0).getDownloadBytes());
        assertEquals("Blue Cafe", listed.get(2).getSsid());
        assertEquals(3 * MB, listed.get(2).getUploadBytes() + listed.get(2).getDownloadBytes());
        assertEquals(80, Math.round((listed.get(2).getSessionEndCalendar().getTimeInMillis()
                - listed.get(2).getSessionStartCalendar().getTimeInMillis()) / (double) MIN));
    }

    private void assertBars(UsageStats.GranularType granular, Object... expected) throws Exception {
        List<UsageStats> bars = db.getUsageByPeriod(phone, granular, 0, -1L, -1L);
        List<String> actual = new ArrayList<>(), wanted = new ArrayList<>();
        for (UsageStats bar : bars) actual.add(bar.startTime + "=" + bar.totalData);
        for (int i = 0; i < expected.length; i += 2) wanted.add(at(expected[i] + " 00:00") + "=" + (Integer) expected[i + 1] * MB);
        assertEquals(granular.name(), wanted, actual);
    }

    private HotspotSession session(String id, String consumer, String provider, String ssid, long start, long minutes, long bytes) {
        ClientSession c = new ClientSession(start);
        c.sessionId = ssid;
        c.nasId = "-1";
        c.mobile = consumer;
        c.ssid = ssid;
        c.hostname = "A0:B1:C2:00:00:0" + ssid.length() % 10;
        c.mac = "AA:BB:CC:00:00:01";
        c.bytesUploaded = bytes / 4;
        c.bytesDownloaded = bytes - bytes / 4;
        c.sessionEnd = minutes == 0 ? 0 : start + minutes * MIN;
        return new HotspotSession(app, c, "P_" + id, id, provider);
    }

    private void record(String id, String ssid, long start, long minutes, long bytes) {
        db.insertConsumerSession(session(id, phone, "-1", ssid, start, minutes, bytes), false, false);
    }

    private static long midnight(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static long at(String time) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(time).getTime();
    }

    private static String texts(View view) {
        if (!view.isShown()) return "";
        String text = view instanceof TextView ? "|" + ((TextView) view).getText() + "|" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += texts(((ViewGroup) view).getChildAt(i));
        }
        return text.replace("||", "|");
    }

    private static JSONObject post(String api, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppStart.backend().baseUrl() + "/api/Linq/" + api).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }
}
