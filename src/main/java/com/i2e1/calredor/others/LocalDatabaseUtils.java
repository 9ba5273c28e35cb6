/*
 * Stores and reads, in one SQLite database reached through HistoryDbHelper, the app's session
 * history, map markers and their clusters, shared places, bookmarks, recently viewed markers and
 * user events. Each public operation wraps its SQL in an SqlTask and passes it to executeSqlTask,
 * which holds this object's lock, opens a writable or readable handle, runs the task and retries
 * it once after an exception. Reads fill final holders (lists or one-element arrays) inside the
 * task, and the method returns them once the task ends. Unsynced history, bookmark and event rows
 * are turned into JSON, and separate calls later flag history and bookmarks as synced and delete
 * event rows by id. Several writes post EventBus events afterwards.
 */
package com.i2e1.calredor.others;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.android.gms.maps.model.LatLng;
import com.i2e1.api.response.CredentialPair;
import com.i2e1.calredor.event.HotspotHolder;
import com.i2e1.calredor.event.NetworkIdentity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.events.BookmarksChangedEvent;
import com.i2e1.swapp.model.AccessLimits;
import com.i2e1.swapp.model.GeoCluster;
import com.i2e1.swapp.model.HotspotSession;
import com.i2e1.swapp.model.ListingMarker;
import com.i2e1.swapp.model.LocationRecord;
import com.i2e1.swapp.model.Place;
import com.i2e1.swapp.model.SessionRecord;
import com.i2e1.swapp.model.ShopSubCategory;
import com.i2e1.swapp.model.UsageStats;
import com.i2e1.swapp.types.ShopCategory;
import com.i2e1.swapp.util.JsonUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UserPrefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built only through getInstance, which binds the helper to the application context rather than to
 * whatever context the caller passes.
 */
public class LocalDatabaseUtils {

    /**
     * Created by the first getInstance call and reused by every later one, so all callers share
     * one helper and one lock.
     */
    private static LocalDatabaseUtils instance;
    /**
     * Source of every database handle; executeSqlTask takes its handle from here, and a few lookup
     * tasks ask it again for a readable handle.
     */
    private final HistoryDbHelper dbHelper;

    /**
     * Ready-made SELECTs meant as the query argument of getSharedMarkers; the type code is fixed
     * into the SQL text when the class loads, and ordering by mac_Id matches the default query
     * used when no text is given.
     */
    public static final String linqMarkersQuery = "select * from t_shared_marker where type = " + ShopCategory.LINQ.getCode() + " order by mac_Id";
    public static final String localShopMarkersQuery = "select * from t_shared_marker where type = " + ShopCategory.LOCAL_SHOP.getCode() + " order by mac_Id";
    /**
     * Count query in the form getSharedMarkerCount expects, reading the count from column 0 of the
     * first row.
     */
    public static final String localShopCountQuery = "select count(*) from t_shared_marker where type = " + ShopCategory.LOCAL_SHOP.getCode();

    /**
     * One unit of database work. The handle passed in is writable when the caller asked for a
     * write and readable otherwise; many implementations close it themselves before executeSqlTask
     * closes it again.
     */
    interface SqlTask {
        void execute(SQLiteDatabase db);
    }

    /**
     * Runs a task while holding this object's monitor, so no two tasks of this instance overlap.
     * On any exception, including one thrown while opening the handle, the trace is printed and,
     * if retryEnabled is true, the same task runs once more with retry switched off, so a task
     * runs at most twice. Exceptions never reach the caller: a failed read leaves the caller's
     * holder at its starting value, such as an empty list, 0, false, null or an empty string.
     */
    private synchronized void executeSqlTask(final SqlTask task, boolean postOperation, boolean retryEnabled) {
        try {
            SQLiteDatabase db;
            if (postOperation) {
                db = dbHelper.getWritableDatabase();
            } else {
                db = dbHelper.getReadableDatabase();
            }
            task.execute(db);
            // Closing here covers tasks that leave the handle open; tasks that already closed it
            // make this a second close.
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (retryEnabled) {
                // The nested call has retry turned off and catches its own failure, so recursion
                // stops after one level.
                executeSqlTask(task, postOperation, false);
            }
            // Posted after every caught failure, including the first failure of a task whose retry
            // then succeeds.
            EventBus.getDefault().post(new NetworkIdentity("LocalHistoryDatabaseUtils.executeSqlLiteTask", e.getMessage()));
        }
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private LocalDatabaseUtils(Context context) {
        dbHelper = new HistoryDbHelper(context);
    }

    /**
     * Lazy creation: the first call's application context is the one the helper keeps, and later
     * calls ignore their argument.
     */
    public static LocalDatabaseUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LocalDatabaseUtils(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Writes a batch of sessions into t_local_history inside one transaction, storing syncStatus
     * as isSynced on every row. replaceOrThrow means a row that clashes with an existing row on a
     * unique constraint replaces it. A failure on one row is printed and the loop moves on, so the
     * transaction is still marked successful and the other rows are kept.
     */
    public void insertConsumerSessions(final ArrayList<com.i2e1.calredor.hotspot.HotspotSession> sessions, final boolean syncStatus) {
        // Runs before the task, outside executeSqlTask's catch, so a null list throws to the
        // caller here.
        Logger.logInfo("insert consumerSessions:::" + sessions.size());
        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                db.beginTransaction();
                for (com.i2e1.calredor.hotspot.HotspotSession hotspotSession : sessions) {
                    ContentValues initialValues = new ContentValues();
                    initialValues.put("name", hotspotSession.getSession().sessionId);
                    initialValues.put("nasid", hotspotSession.getSession().nasId);
                    // Every row written by this method is stored as a consumer session with the
                    // flag false.
                    initialValues.put("isProviderSession", false);
                    initialValues.put("providerSessionId", hotspotSession.getProviderSessionId());
                    initialValues.put("consumerSessionId", hotspotSession.getConsumerSessionId());
                    initialValues.put("providerMobile", hotspotSession.getProviderMobile());
                    initialValues.put("consumerMobile", hotspotSession.getSession().mobile);
                    initialValues.put("providerMac", hotspotSession.getSession().hostname);
                    initialValues.put("consumerMac", hotspotSession.getSession().mac);
                    initialValues.put("dataUpload", hotspotSession.getSession().bytesUploaded);
                    initialValues.put("dataDownload", hotspotSession.getSession().bytesDownloaded);
                    initialValues.put("sessionStart", hotspotSession.getSession().loggedAt);
                    initialValues.put("sessionEnd", hotspotSession.getSession().sessionEnd);
                    initialValues.put("ssid", hotspotSession.getSession().ssid);
                    // isOpen takes the session's synced flag; the readers turn it back into synced
                    // by comparing the stored text with 1.
                    initialValues.put("isOpen", hotspotSession.getSession().synced);
                    initialValues.put("isSynced", syncStatus);
                    try {
                        long result = db.replaceOrThrow("t_local_history", null, initialValues);
                        Logger.logInfo("addConsumerSession result : " + result);
                        // Only a real row id sets the has-history flag on the app session, and
                        // only while the flag is still unset, so later inserts skip the setter.
                        if (result != -1 && !AppController.getSession().hasHistory()) {
                            AppController.getSession().setHasHistory(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Reached even when some rows failed, since their errors are caught inside the
                // loop.
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }, true, true);
    }

    /**
     * Single-session form of insertConsumerSessions, without a transaction. Returns at once when
     * the session or its inner session is null. After a successful replace it sets the has-history
     * flag in UserPrefs rather than on the app session, and when insertToStore is true it posts a
     * HotspotHolder wrapping the same session. If the replace throws, the exception is printed and
     * no event is posted.
     */
    public void insertConsumerSession(final com.i2e1.calredor.hotspot.HotspotSession session, final boolean syncStatus, final boolean insertToStore) {
        if (session == null || session.getSession() == null) return;

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("name", session.getSession().sessionId);
                initialValues.put("nasid", session.getSession().nasId);
                initialValues.put("isProviderSession", false);
                initialValues.put("providerSessionId", session.getProviderSessionId());
                initialValues.put("consumerSessionId", session.getConsumerSessionId());
                initialValues.put("providerMobile", session.getProviderMobile());
                initialValues.put("consumerMobile", session.getSession().mobile);
                initialValues.put("providerMac", session.getSession().hostname);
                initialValues.put("consumerMac", session.getSession().mac);
                initialValues.put("dataUpload", session.getSession().bytesUploaded);
                initialValues.put("dataDownload", session.getSession().bytesDownloaded);
                initialValues.put("sessionStart", session.getSession().loggedAt);
                initialValues.put("sessionEnd", session.getSession().sessionEnd);
                initialValues.put("ssid", session.getSession().ssid);
                initialValues.put("isOpen", session.getSession().synced);
                initialValues.put("isSynced", syncStatus);
                try {
                    long result = db.replaceOrThrow("t_local_history", null, initialValues);
                    if (result != -1 && !UserPrefs.getInstance(AppController.getInstance()).hasHistory()) {
                        UserPrefs.getInstance(AppController.getInstance()).setHasHistory(true);
                    }
                    // Posted inside the try, so it follows only a write that did not throw.
                    if (insertToStore) EventBus.getDefault().post(new HotspotHolder(session));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true, true);
    }

    /**
     * Sets isSynced to syncStatus on each history row whose provider and consumer session ids
     * equal a pair's key and value, in one transaction. A pair that matches no row changes
     * nothing; a pair that matches several rows updates each of them. Package-private, so only
     * classes in this package can call it.
     */
    void markHistorySynced(final ArrayList<CredentialPair> sessions, final boolean syncStatus) {
        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                db.beginTransaction();
                for (CredentialPair session : sessions) {
                    ContentValues args = new ContentValues();
                    args.put("isSynced", syncStatus);
                    db.update("t_local_history", args, "providerSessionId = ? AND consumerSessionId = ?",
                            new String[]{String.valueOf(session.key), String.valueOf(session.value)});
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }, true, true);

    }

    /**
     * Reads the stored sessions for one mobile number, rebuilds each as a hotspot session and
     * returns them joined by mergeSessions, newest first. sessionType 0 matches consumerMobile and
     * any other value providerMobile. Both bounds filter sessionStart in epoch milliseconds and
     * are skipped when below 0: sessionStartFrom caps it from above and sessionEndFrom from below,
     * so the window is sessionEndFrom <= sessionStart <= sessionStartFrom. If the read fails twice
     * the list stays empty and so does the result.
     */
    public ArrayList<HotspotSession> getLocalHistory(final Context context, final String mobile, final int sessionType, final long sessionStartFrom, final long sessionEndFrom) {
        final ArrayList<com.i2e1.calredor.hotspot.HotspotSession> sessions = new ArrayList<>();

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                // Only the column name is spliced in; the mobile number itself goes through the
                // bound argument.
                String str_sql = "select * from t_local_history where " + (sessionType == 0 ? "consumerMobile" : "providerMobile") + " = ?";

                if (sessionStartFrom > -1) {
                    // The bounds are longs, so they are appended as plain numbers rather than
                    // bound arguments.
                    str_sql += " and sessionStart <= " + sessionStartFrom;
                }

                if (sessionEndFrom > -1) {
                    str_sql += " and sessionStart >= " + sessionEndFrom;
                }

                // Ascending start order is what mergeSessions needs, since it compares each
                // session only with the entry just before it.
                str_sql += " order by sessionStart";
                Cursor c = db.rawQuery(str_sql, new String[]{String.valueOf(mobile)});

                // On an empty result moveToFirst leaves the cursor past the end, so isAfterLast is
                // true at once and the loop body never runs.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Each column maps back to the field insertConsumerSession wrote it from, so a
                    // saved session round-trips; providerMac returns to hostname.
                    ClientSession session = new ClientSession();
                    session.sessionId = c.getString(c.getColumnIndex("name"));
                    session.nasId = c.getString(c.getColumnIndex("nasid"));
                    session.mobile = c.getString(c.getColumnIndex("consumerMobile"));
                    session.hostname = c.getString(c.getColumnIndex("providerMac"));
                    session.mac = c.getString(c.getColumnIndex("consumerMac"));
                    session.bytesUploaded = c.getLong(c.getColumnIndex("dataUpload"));
                    session.bytesDownloaded = c.getLong(c.getColumnIndex("dataDownload"));
                    session.loggedAt = c.getLong(c.getColumnIndex("sessionStart"));
                    session.sessionEnd = c.getLong(c.getColumnIndex("sessionEnd"));
                    session.ssid = c.getString(c.getColumnIndex("ssid"));
                    // getColumnIndex gives -1 for a column the table lacks, and then synced keeps
                    // its default.
                    int isOpenIndex = c.getColumnIndex("isOpen");
                    if (isOpenIndex >= 0) {
                        // A boolean was stored as an integer, so true reads back as the text 1 and
                        // anything else gives false.
                        session.synced = "1".equals(c.getString(isOpenIndex));
                    }
                    com.i2e1.calredor.hotspot.HotspotSession hotspotSession = new com.i2e1.calredor.hotspot.HotspotSession(context, session,
                            c.getString(c.getColumnIndex("providerSessionId")),
                            c.getString(c.getColumnIndex("consumerSessionId")),
                            c.getString(c.getColumnIndex("providerMobile")));
                    sessions.add(hotspotSession);

                    c.moveToNext();
                }
                c.close();
            }
        }, false, true);

        // Merging happens after the task has finished, outside the database lock.
        return mergeSessions(sessions);
    }

    // Joins consecutive sessions on the same network that are at most an hour apart, newest first.
    private ArrayList<HotspotSession> mergeSessions(ArrayList<com.i2e1.calredor.hotspot.HotspotSession> from) {
        // The last entry of this list, at index count, is the session currently being extended.
        ArrayList<HotspotSession> to = new ArrayList<>();
        if (from == null || from.isEmpty()) {
            return to;
        }


        // Seeds the result with the earliest session; each later one is either folded into the
        // last entry or appended as a new one.
        to.add(from.get(0).toSessionRecord());
        // Rises by one with each append, so it always equals the index of the last entry.
        int count = 0;
        for (int i = 1; i < from.size(); i++) {
            HotspotSession current = from.get(i).toSessionRecord();
            HotspotSession temp = to.get(count);
            // True when the gap between the last entry's end and the current session's start is
            // one hour or less in either direction, since abs is taken. Example: an entry ending
            // at 10:00 and a session starting at 10:45 leave 45 minutes and can join; a start at
            // 11:30 leaves 90 minutes and cannot.
            boolean implicitLogout = Math.abs(current.getSessionStartCalendar().getTimeInMillis() - temp.getSessionEndCalendar().getTimeInMillis()) <= DateUtils.HOUR_IN_MILLIS;
            // When both sessions carry a network name the names decide; when either lacks one the
            // nas addresses are compared without regard to case, and a missing address on either
            // side stops the merge.
            boolean bothWifis = !TextUtils.isEmpty(current.getSsid()) && !TextUtils.isEmpty(temp.getSsid());
            boolean sameWifi = bothWifis && current.getSsid().equals(temp.getSsid());
            boolean sameNas = temp.getNasMac() != null && current.getNasMac() != null && current.getNasMac().equalsIgnoreCase(temp.getNasMac());
            boolean merge = bothWifis ? (implicitLogout && sameWifi) : (implicitLogout && sameNas);

            if (merge) {
                // The merged entry keeps its own start, takes the later session's end and sums
                // both byte counts. Example: 100 and 50 bytes downloaded become 150 on the kept
                // entry.
                temp.setSessionEndDate(current.getSessionEndDate());
                temp.setSessionEndCalendar(current.getSessionEndCalendar());
                temp.setDownloadBytes(temp.getDownloadBytes() + current.getDownloadBytes());
                temp.setUploadBytes(temp.getUploadBytes() + current.getUploadBytes());
                to.set(count, temp);
            } else {
                to.add(current);
                count++;
            }
        }

        // Turns the ascending build order into newest first for the caller.
        Collections.reverse(to);
        return to;
    }

    /**
     * Totals upload, download, their sum and session duration for one mobile number from the start
     * of the chosen period, in one aggregate query. sessionType 0 matches consumerMobile, any
     * other value providerMobile. The period start is computed by SQLite in local time; cumulative
     * records which branch ran, and any other value, including null, falls back to the epoch and
     * OVERALL. If the query fails twice the stats keep their defaults.
     */
    public UsageStats getUsageByProviderOrConsumer(final String mobile, final int sessionType, final UsageStats.CumulativeType cumulativeTime) {
        final UsageStats usageStats = new UsageStats();

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                final String timeE;
                if (UsageStats.CumulativeType.TODAY == cumulativeTime) {
                    // strftime with %s yields Unix seconds; the join multiplies by 1000 to compare
                    // with sessionStart, which is in milliseconds.
                    timeE = "strftime('%s', 'now', 'localtime', 'start of day')";
                    usageStats.cumulative = UsageStats.CumulativeType.TODAY;
                } else if (UsageStats.CumulativeType.THIS_WEEK == cumulativeTime) {
                    // weekday 0 moves forward to the coming Sunday, or stays if today is Sunday,
                    // and -6 days steps back to that week's Monday, so the week runs Monday to
                    // Sunday. Example: on a Wednesday, weekday 0 lands four days ahead and -6 days
                    // then lands two days before today, on Monday.
                    timeE = "strftime('%s', 'now', 'localtime', 'weekday 0', '-6 days' , 'start of day')";
                    usageStats.cumulative = UsageStats.CumulativeType.THIS_WEEK;
                } else if (UsageStats.CumulativeType.THIS_MONTH == cumulativeTime) {
                    timeE = "strftime('%s', 'now', 'localtime', 'start of month')";
                    usageStats.cumulative = UsageStats.CumulativeType.THIS_MONTH;
                } else if (UsageStats.CumulativeType.THIS_YEAR == cumulativeTime) {
                    timeE = "strftime('%s', 'now', 'localtime', 'start of year')";
                    usageStats.cumulative = UsageStats.CumulativeType.THIS_YEAR;
                } else if (UsageStats.CumulativeType.LAST_30_DAYS == cumulativeTime) {
                    // A rolling window from now back thirty days, not aligned to midnight.
                    timeE = "strftime('%s', 'now', 'localtime', '-30 days')";
                    usageStats.cumulative = UsageStats.CumulativeType.LAST_30_DAYS;
                } else {
                    // Evaluates to 0, so every row with a start at or after the epoch is counted.
                    timeE = "strftime('%s', '1970-01-01 00:00:00')";
                    usageStats.cumulative = UsageStats.CumulativeType.OVERALL;
                }

                // An aggregate without GROUP BY returns one row even when nothing matches, so
                // moveToFirst succeeds; ifnull then turns the null sums of an empty match into 0.
                // The one-row subquery joined on sessionStart supplies both the filter and
                // day_start. total_duration adds abs(start - end) for each row, in milliseconds.
                String str_sql = "select ifnull(sum(dataUpload),0) as total_upload, " +
                        "ifnull(sum(dataDownload),0) as total_download, " +
                        "ifnull((sum(dataUpload) + sum(dataDownload)),0) as total_data, " +
                        "ifnull(sum(abs(sessionStart-sessionEnd)),0) as total_duration, " +
                        "t.day_start  " +
                        "from t_local_history tlh " +
                        "inner join (select " + timeE + " as day_start) t on tlh.sessionStart >= t.day_start * 1000 " +
                        "where " + (sessionType == 0 ? "consumerMobile" : "providerMobile") + " = ?";

                Cursor c = db.rawQuery(str_sql, new String[]{String.valueOf(mobile)});
                if (c.moveToFirst()) {
                    // day_start is in seconds; multiplying by 1000 gives milliseconds like the
                    // stored timestamps.
                    usageStats.startTime = c.getLong(c.getColumnIndex("day_start")) * 1000;
                    usageStats.totalUpload = c.getLong(c.getColumnIndex("total_upload"));
                    usageStats.totalDownload = c.getLong(c.getColumnIndex("total_download"));
                    usageStats.totalData = c.getLong(c.getColumnIndex("total_data"));
                    usageStats.totalDuration = c.getLong(c.getColumnIndex("total_duration"));
                }
                c.close();
            }
        }, false, true);

        return usageStats;
    }

    /**
     * Same period totals as getUsageByProviderOrConsumer, restricted to rows with both this
     * consumer number and this provider value; the providerMac column holds the hostname the
     * session was saved with.
     */
    public UsageStats getUsageByMac(final String providerMac, final String consumerMobile, final UsageStats.CumulativeType cumulativeTime) {
        final UsageStats usageStats = new UsageStats();

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {

                final String timeE;
                if (UsageStats.CumulativeType.TODAY == cumulativeTime) {
                    timeE = "strftime('%s', 'now', 'localtime', 'start of day')";
                    usageStats.cumulative = UsageStats.CumulativeType.TODAY;
                } else if (UsageStats.CumulativeType.THIS_WEEK == cumulativeTime) {
                    timeE = "strftime('%s', 'now', 'localtime', 'weekday 0', '-6 days' , 'start of day')";
                    usageStats.cumulative = UsageStats.CumulativeType.THIS_WEEK;
                } else if (UsageStats.CumulativeType.THIS_MONTH == cumulativeTime) {
                    timeE = "strftime('%s', 'now', 'localtime', 'start of month')";
                    usageStats.cumulative = UsageStats.CumulativeType.THIS_MONTH;
                } else if (UsageStats.CumulativeType.THIS_YEAR == cumulativeTime) {
                    timeE = "strftime('%s', 'now', 'localtime', 'start of year')";
                    usageStats.cumulative = UsageStats.CumulativeType.THIS_YEAR;
                } else if (UsageStats.CumulativeType.LAST_30_DAYS == cumulativeTime) {
                    timeE = "strftime('%s', 'now', 'localtime', '-30 days')";
                    usageStats.cumulative = UsageStats.CumulativeType.LAST_30_DAYS;
                } else {
                    timeE = "strftime('%s', '1970-01-01 00:00:00')";
                    usageStats.cumulative = UsageStats.CumulativeType.OVERALL;
                }

                String str_sql = "select ifnull(sum(dataUpload),0) as total_upload, " +
                        "ifnull(sum(dataDownload),0) as total_download, " +
                        "ifnull((sum(dataUpload) + sum(dataDownload)),0) as total_data, " +
                        "ifnull(sum(abs(sessionStart-sessionEnd)),0) as total_duration, " +
                        "t.day_start  " +
                        "from t_local_history tlh " +
                        "inner join (select " + timeE + " as day_start) t on tlh.sessionStart >= t.day_start * 1000 " +
                        "where consumerMobile = ? and providerMac = ?";

                // Bound arguments follow the placeholders in order: consumer number first, then
                // provider MAC.
                Cursor c = db.rawQuery(str_sql, new String[]{String.valueOf(consumerMobile), String.valueOf(providerMac)});
                if (c.moveToFirst()) {
                    usageStats.startTime = c.getLong(c.getColumnIndex("day_start")) * 1000;
                    usageStats.totalUpload = c.getLong(c.getColumnIndex("total_upload"));
                    usageStats.totalDownload = c.getLong(c.getColumnIndex("total_download"));
                    usageStats.totalData = c.getLong(c.getColumnIndex("total_data"));
                    usageStats.totalDuration = c.getLong(c.getColumnIndex("total_duration"));
                }
                c.close();
            }
        }, false, true);

        return usageStats;
    }

    /**
     * Returns one UsageStats per day, week, month or year in which the mobile number has sessions,
     * newest bucket first. Rows are grouped by a strftime text key of sessionStart; no localtime
     * modifier is used, so buckets follow UTC, unlike the cumulative queries. endTime caps
     * sessionStart from above and startTime from below, both in milliseconds and skipped when
     * below 0. Any granularity other than YEAR, MONTH or WEEK, including null, is treated as DAY.
     */
    public ArrayList<UsageStats> getUsageByPeriod(final String mobile, final UsageStats.GranularType granularType, final int sessionType, final long endTime, final long startTime) {
        final ArrayList<UsageStats> usageStatsArray = new ArrayList<>();

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {

                final String group_by;
                final String timeE;
                final UsageStats.GranularType gt;
                String mobileKey = sessionType == 0 ? "consumerMobile" : "providerMobile";

                if (UsageStats.GranularType.YEAR == granularType) {
                    // sessionStart is in milliseconds, so it is divided by 1000 before the
                    // unixepoch modifier reads it as seconds.
                    timeE = "strftime('%s', sessionStart/1000, 'unixepoch', 'start of year')";
                    group_by = "strftime('%Y', sessionStart/1000, 'unixepoch')";
                    gt = UsageStats.GranularType.YEAR;
                } else if (UsageStats.GranularType.MONTH == granularType) {
                    timeE = "strftime('%s', sessionStart/1000, 'unixepoch', 'start of month')";
                    group_by = "strftime('%Y-%m', sessionStart/1000, 'unixepoch')";
                    gt = UsageStats.GranularType.MONTH;
                } else if (UsageStats.GranularType.WEEK == granularType) {
                    // The bucket start uses the same Monday-to-Sunday week as THIS_WEEK, and %W
                    // also starts weeks on Monday, so every row in one %Y-%W group maps to the
                    // same Monday.
                    timeE = "strftime('%s', sessionStart/1000, 'unixepoch', 'weekday 0', '-6 days', 'start of day')";
                    group_by = "strftime('%Y-%W', sessionStart/1000, 'unixepoch')";
                    gt = UsageStats.GranularType.WEEK;
                } else {
                    timeE = "strftime('%s', sessionStart/1000, 'unixepoch', 'start of day')";
                    group_by = "strftime('%Y-%m-%d', sessionStart/1000, 'unixepoch')";
                    gt = UsageStats.GranularType.DAY;
                }

                // day_start is a bare column next to aggregates, so SQLite takes it from one row
                // of each group; every row in a group has the same bucket start, so any row gives
                // the right value. Each group has at least one row, so the sums come from real
                // data.
                String str_sql = "select " + group_by + " as start_time, " +
                        "sum(dataUpload) as total_upload, " +
                        "sum(dataDownload) as total_download, " +
                        "(sum(dataUpload) + sum(dataDownload)) as total_data, " +
                        "sum(abs(sessionStart-sessionEnd)) as total_duration, " +
                        timeE + " as day_start " +
                        "from t_local_history where " + mobileKey + " = ?";

                // Both bounds are longs spliced in as numbers.
                if (endTime > -1) {
                    str_sql += " and sessionStart <= " + endTime;
                }

                if (startTime > -1) {
                    str_sql += " and sessionStart >= " + startTime;
                }

                // The text keys are zero-padded and year-first, so sorting them as text matches
                // time order. Example: within one year, month key 11 sorts after month key 09, and
                // desc puts it first.
                str_sql += " group by start_time order by start_time desc";
                Cursor c = db.rawQuery(str_sql, new String[]{String.valueOf(mobile)});

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    UsageStats usageStats = new UsageStats();
                    usageStats.granular = gt;
                    usageStats.startTime = c.getLong(c.getColumnIndex("day_start")) * 1000;
                    usageStats.totalUpload = c.getLong(c.getColumnIndex("total_upload"));
                    usageStats.totalDownload = c.getLong(c.getColumnIndex("total_download"));
                    usageStats.totalData = c.getLong(c.getColumnIndex("total_data"));
                    usageStats.totalDuration = c.getLong(c.getColumnIndex("total_duration"));
                    usageStatsArray.add(usageStats);
                    c.moveToNext();
                }
                c.close();
            }
        }, false, true);

        return usageStatsArray;
    }

    /**
     * Builds the upload payload of every history row with isSynced 0, one JSON object per stored
     * row with no merging; an empty array when nothing is pending or the read fails.
     */
    public JSONArray getUnsyncedSessionsJson(Context context) {
        JSONArray sessions = new JSONArray();
        ArrayList<com.i2e1.calredor.hotspot.HotspotSession> tempSessions = getUnsyncedSessions(context);

        for (int i = 0; i < tempSessions.size(); i++) {
            sessions.put(sessionToJson(tempSessions.get(i)));
        }

        return sessions;
    }

    /**
     * Reads pending history rows through the helper's column list and rebuilds each the same way
     * getLocalHistory does. No ORDER BY is given, so the order is whatever SQLite returns.
     */
    private ArrayList<com.i2e1.calredor.hotspot.HotspotSession> getUnsyncedSessions(final Context context) {
        final ArrayList<com.i2e1.calredor.hotspot.HotspotSession> sessions = new ArrayList<>();

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                // isSynced was written from a boolean, so pending rows hold 0.
                Cursor c = db.query("t_local_history", HistoryDbHelper.HistoryColumns.historyColumns, "isSynced = 0", null, null, null, null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    ClientSession session = new ClientSession();
                    session.sessionId = c.getString(c.getColumnIndex("name"));
                    session.nasId = c.getString(c.getColumnIndex("nasid"));
                    session.mobile = c.getString(c.getColumnIndex("consumerMobile"));
                    session.hostname = c.getString(c.getColumnIndex("providerMac"));
                    session.mac = c.getString(c.getColumnIndex("consumerMac"));
                    session.bytesUploaded = c.getLong(c.getColumnIndex("dataUpload"));
                    session.bytesDownloaded = c.getLong(c.getColumnIndex("dataDownload"));
                    session.loggedAt = c.getLong(c.getColumnIndex("sessionStart"));
                    session.sessionEnd = c.getLong(c.getColumnIndex("sessionEnd"));
                    session.ssid = c.getString(c.getColumnIndex("ssid"));
                    int isOpenIndex = c.getColumnIndex("isOpen");
                    if (isOpenIndex >= 0) {
                        session.synced = "1".equals(c.getString(isOpenIndex));
                    }

                    com.i2e1.calredor.hotspot.HotspotSession hotspotSession = new com.i2e1.calredor.hotspot.HotspotSession(context, session,
                            c.getString(c.getColumnIndex("providerSessionId")),
                            c.getString(c.getColumnIndex("consumerSessionId")),
                            c.getString(c.getColumnIndex("providerMobile")));
                    sessions.add(hotspotSession);

                    c.moveToNext();
                }
                c.close();
            }
        }, false, true);

        return sessions;
    }

    /**
     * Serialises one session under the same names as the history columns, except that start and
     * end go out as offsets from now in whole seconds instead of absolute times. Example: a start
     * 90 500 ms ago gives secondStartOffset -90, because long division truncates toward zero,
     * while an end still ahead of the clock gives a positive value. A null session yields null.
     */
    private JSONObject sessionToJson(com.i2e1.calredor.hotspot.HotspotSession session) {
        if (session == null) return null;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", session.getSession().sessionId);
            jsonObject.put("nasid", session.getSession().nasId);
            jsonObject.put("providerSessionId", session.getProviderSessionId());
            jsonObject.put("consumerSessionId", session.getConsumerSessionId());
            // Sent as the text false, while the database column stores the boolean.
            jsonObject.put("isProviderSession", "false");
            jsonObject.put("providerMobile", session.getProviderMobile());
            jsonObject.put("consumerMobile", session.getSession().mobile);
            jsonObject.put("providerMac", session.getSession().hostname);
            jsonObject.put("consumerMac", session.getSession().mac);
            jsonObject.put("dataUpload", session.getSession().bytesUploaded);
            jsonObject.put("dataDownload", session.getSession().bytesDownloaded);

            // One instant is taken for both offsets, so start and end are measured from the same
            // now.
            final Calendar currentCalender = Calendar.getInstance();
            Calendar startCalender = Calendar.getInstance();
            startCalender.setTimeInMillis(session.getSession().loggedAt);
            // The calendar returns the milliseconds it was given, so this is stored start minus
            // now, divided by 1000.
            jsonObject.put("secondStartOffset", (startCalender.getTimeInMillis() - currentCalender.getTimeInMillis()) / 1000);

            Calendar endCalender = Calendar.getInstance();
            endCalender.setTimeInMillis(session.getSession().sessionEnd);
            jsonObject.put("secondEndOffset", (endCalender.getTimeInMillis() - currentCalender.getTimeInMillis()) / 1000);

            jsonObject.put("ssid", session.getSession().ssid);
            jsonObject.put("isOpen", session.getSession().synced);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Collects bookmarks with sync_status 0 and converts each into its key, active flag and
     * modification offset; an empty array when none are pending.
     */
    public JSONArray getUnsyncedBookmarksJson(Context context) {
        JSONArray bookmarks = new JSONArray();
        ArrayList<SessionRecord> tempItems = getUnsyncedBookmarks(context);

        for (int i = 0; i < tempItems.size(); i++) {
            bookmarks.put(bookmarkToJson(tempItems.get(i)));
        }

        return bookmarks;
    }

    /**
     * visible is filled from sync_status, and the query keeps only sync_status 0, so every
     * bookmark returned here has visible false.
     */
    private ArrayList<SessionRecord> getUnsyncedBookmarks(Context context) {
        final ArrayList<SessionRecord> sessions = new ArrayList<>();

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                Cursor c = db.query("t_book_mark", HistoryDbHelper.BookmarkColumns.bookmarkTempColumns, "sync_status = 0", null, null, null, null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    SessionRecord bookmark = new SessionRecord();
                    bookmark.setKey(c.getString(c.getColumnIndex("record_key")));
                    bookmark.setLastModifiedDate(c.getLong(c.getColumnIndex("last_modified")));
                    bookmark.setVisible(c.getInt(c.getColumnIndex("sync_status")) > 0);
                    bookmark.setActive(c.getInt(c.getColumnIndex("is_active")) > 0);
                    sessions.add(bookmark);

                    c.moveToNext();
                }
                c.close();
            }
        }, false, true);

        return sessions;
    }

    /**
     * Unlike the session and event forms, lastModifiedOffset stays in milliseconds. Example: a
     * bookmark changed 2 500 ms ago gives -2500. A null bookmark yields null.
     */
    private JSONObject bookmarkToJson(SessionRecord bookmark) {
        if (bookmark == null) return null;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", bookmark.getKey());
            jsonObject.put("isActive", bookmark.isActive());

            Calendar currentCalender = Calendar.getInstance();
            Calendar startCalender = Calendar.getInstance();
            startCalender.setTimeInMillis(bookmark.getLastModifiedMillis());
            jsonObject.put("lastModifiedOffset", startCalender.getTimeInMillis() - currentCalender.getTimeInMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Sets sync_status on each bookmark whose record_key is in the list, in one transaction, and
     * then posts BookmarksChangedEvent. The event is posted after executeSqlTask returns, whether
     * or not the update went through.
     */
    public void markBookmarksSynced(final ArrayList<String> syncedItems, final boolean syncStatus) {
        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                db.beginTransaction();
                for (String key : syncedItems) {
                    ContentValues args = new ContentValues();
                    args.put("sync_status", syncStatus);
                    db.update("t_book_mark", args, "record_key = ?", new String[]{String.valueOf(key)});
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }, true, true);

        EventBus.getDefault().post(new BookmarksChangedEvent());
    }

    /**
     * Removes only bookmarks that are both inactive and synced; inactive rows still at sync_status
     * 0 remain, so getUnsyncedBookmarksJson still reports them with isActive false.
     */
    public void deleteSyncedInactiveBookmarks() {
        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                long result = db.delete("t_book_mark", "is_active = 0 AND sync_status = 1", null);
                Logger.logInfo("Items result : " + result);
                db.close();
            }
        }, true, true);
    }

    /**
     * Empties six tables in one transaction; if any delete throws, the transaction rolls back,
     * nothing is cleared and executeSqlTask runs the task once more. Rows in t_events are kept.
     */
    public void clearAllTables() {
        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                db.beginTransaction();
                try {
                    db.delete("t_local_history", null, null);
                    db.delete("t_marker", null, null);
                    db.delete("t_marker_group", null, null);
                    db.delete("t_shared_marker", null, null);
                    db.delete("t_book_mark", null, null);
                    db.delete("t_recent", null, null);
                    // Marked successful only after every delete has run, so the finally block
                    // commits all six or none.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }, true, true);
    }

    /**
     * Empties t_recent, so getRecentMarkers returns nothing until addRecentMarker records new
     * visits.
     */
    public void clearRecentMarkers() {
        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                db.beginTransaction();
                try {
                    db.delete("t_recent", null, null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }, true, true);
    }

    /**
     * Upserts map markers into t_marker in one transaction, each replacing any row it clashes
     * with. Unlike the session batch, any exception skips setTransactionSuccessful, so the whole
     * batch is rolled back; the error is printed inside the task, so executeSqlTask sees no
     * failure and does not retry. A null list throws at the log call, before the task.
     */
    public void insertMarkers(final ArrayList<ListingMarker> markers) {

        Logger.logInfo("insert markers:::" + markers.size());
        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                db.beginTransaction();
                try {
                    for (ListingMarker listing : markers) {

                        ContentValues args = new ContentValues();
                        // The id is upper-cased because the lookups upper-case their argument; a
                        // null id leaves mac_Id out, so the column takes its table default.
                        if (listing.getListingId() != null) {
                            args.put("mac_Id", listing.getListingId().toUpperCase());
                        }
                        args.put("ssid", listing.getWifiSsid());
                        args.put("latitude", listing.getLatitude());
                        args.put("longitude", listing.getLongitude());
                        args.put("name", listing.getName());
                        args.put("address", listing.getAddress());
                        args.put("city", listing.getCity());
                        args.put("state", listing.getState());
                        args.put("country", listing.getCountry());
                        args.put("category", listing.getCategory());
                        args.put("subCategory", listing.getSubCategory());
                        // Booleans are stored as 0 or 1, and readers turn them back with a
                        // greater-than-zero test.
                        args.put("isActive", listing.isActive());
                        args.put("type", listing.getType());
                        args.put("password", listing.getPassword());
                        args.put("extras", listing.getExtra());

                        db.insertWithOnConflict("t_marker", null, args, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }, true, true);
    }

    /**
     * Single-marker upsert through replaceOrThrow, outside a transaction; a failed write is
     * printed and swallowed, so the task ends normally and is not retried.
     */
    public void insertMarker(final ListingMarker listing) {

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                ContentValues initialValues = new ContentValues();
                if (listing.getListingId() != null) {
                    initialValues.put("mac_Id", listing.getListingId().toUpperCase());
                }
                initialValues.put("ssid", listing.getWifiSsid());
                initialValues.put("latitude", listing.getLatitude());
                initialValues.put("longitude", listing.getLongitude());
                initialValues.put("name", listing.getName());
                initialValues.put("address", listing.getAddress());
                initialValues.put("city", listing.getCity());
                initialValues.put("state", listing.getState());
                initialValues.put("country", listing.getCountry());
                initialValues.put("category", listing.getCategory());
                initialValues.put("subCategory", listing.getSubCategory());
                initialValues.put("isActive", listing.isActive());
                initialValues.put("type", listing.getType());
                initialValues.put("password", listing.getPassword());
                initialValues.put("extras", listing.getExtra());
                try {
                    long items = db.replaceOrThrow("t_marker", null, initialValues);
                    Logger.logInfo("Items result : " + items);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                db.close();
            }
        }, true, true);
    }

    /**
     * Deletes by the upper-cased id, matching rows as the insert methods store them; a null id
     * throws inside the task, where executeSqlTask catches it and retries once.
     */
    public void deleteMarker(final String macId) {

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                long result = db.delete("t_marker", "mac_Id = ?", new String[]{macId.toUpperCase()});
                Logger.logInfo("Items result : " + result);
                db.close();
            }
        }, true, true);
    }

    /**
     * Returns markers whose coordinates lie inside the rectangle from southWest to northEast,
     * inclusive on every side, optionally narrowed by a category substring and by a set of type
     * codes. A null or empty keyword and a null or empty type array each leave their filter out.
     */
    public ArrayList<ListingMarker> getMarkersInBounds(final LatLng northEast, final LatLng southWest, final String keyword, final ShopCategory[] types) {
        final ArrayList<ListingMarker> items = new ArrayList<>();

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {

                // The coordinates are doubles spliced in as numbers, so the rectangle needs no
                // bound arguments.
                String whereQuery = "latitude >= " + southWest.latitude + " AND " +
                        "latitude <= " + northEast.latitude + " AND " +
                        "longitude >= " + southWest.longitude + " AND " +
                        "longitude <= " + northEast.longitude;

                String[] whereArgs = null;
                if (keyword != null && !keyword.isEmpty()) {
                    // The keyword is the only bound argument and may appear anywhere in category;
                    // SQLite LIKE ignores case for ASCII letters.
                    whereQuery += " AND category like ?";
                    whereArgs = new String[]{"%" + keyword + "%"};
                }

                if (types != null && types.length > 0) {
                    // Builds a clause of the form AND (type = x OR type = y). Example: with codes
                    // 3 and 5 it becomes AND (type = 3 OR type = 5); the parentheses keep the OR
                    // inside the type test instead of letting it undo the rectangle conditions.
                    String typesQuery = "";
                    for (int i = 0; i < types.length; i++) {
                        typesQuery = i > 0 ? typesQuery + " OR " : typesQuery + " AND (";
                        typesQuery += "type = " + types[i].getCode();
                    }
                    // With a non-empty array the loop always ran, so the closing parenthesis is
                    // always added here.
                    if (!typesQuery.isEmpty()) typesQuery += ")";
                    whereQuery += " " + typesQuery;
                }

                Cursor c = db.query("t_marker", HistoryDbHelper.MarkerColumns.markerColumns, whereQuery, whereArgs, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        ListingMarker listing = new ListingMarker();
                        listing.setListingId(c.getString(c.getColumnIndex("mac_Id")));
                        listing.setWifiSsid(c.getString(c.getColumnIndex("ssid")));
                        listing.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
                        listing.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
                        listing.setName(c.getString(c.getColumnIndex("name")));
                        listing.setAddress(c.getString(c.getColumnIndex("address")));
                        listing.setCity(c.getString(c.getColumnIndex("city")));
                        listing.setState(c.getString(c.getColumnIndex("state")));
                        listing.setCountry(c.getString(c.getColumnIndex("country")));
                        listing.setCategory(c.getString(c.getColumnIndex("category")));
                        listing.setSubCategory(c.getString(c.getColumnIndex("subCategory")));
                        listing.setActive(c.getInt(c.getColumnIndex("isActive")) > 0);
                        listing.setType(c.getInt(c.getColumnIndex("type")));
                        listing.setPassword(c.getString(c.getColumnIndex("password")));
                        listing.setExtra(c.getString(c.getColumnIndex("extras")));
                        // Location is rebuilt from the same two columns as the latitude and
                        // longitude fields, so the two forms always agree.
                        LatLng loc = new LatLng(c.getDouble(c.getColumnIndex("latitude")), c.getDouble(c.getColumnIndex("longitude")));
                        listing.setLocation(loc);
                        items.add(listing);
                        c.moveToNext();
                    }
                }
                if (c != null) c.close();
                db.close();
            }
        }, false, true);

        Logger.logInfo("get markers:::" + items.size());

        return items;
    }

    /**
     * Deletes every t_marker row in a transaction; an error rolls back and is only printed, so
     * executeSqlTask sees no failure and does not retry.
     */
    public void clearMarkers() {

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                db.beginTransaction();
                try {
                    db.delete("t_marker", null, null);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }, true, true);
    }

    /**
     * True when a marker with this id has either of the two type codes in the condition handed to
     * markerExistsWithType.
     */
    public boolean isI2e1Marker(final String macId) {
        return markerExistsWithType(macId, "type = " + ShopCategory.I2E1.getCode() + " OR type = " + ShopCategory.I2E1_WANI.getCode());
    }

    /**
     * Counts t_marker rows with the upper-cased id and the given type condition. typeCode is raw
     * SQL placed inside parentheses, so an OR in it stays tied to the id test. Example: type = 1
     * OR type = 2 becomes mac_Id = ? AND (type = 1 OR type = 2 ). The count lives in a one-element
     * array because the anonymous task cannot assign the caller's local; it stays 0 on failure,
     * giving false.
     */
    public boolean markerExistsWithType(final String macId, final String typeCode) {
        final int[] count = new int[1];
        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                Cursor c = database.query("t_marker", new String[]{"count(*)"}, "mac_Id = ? AND (" + typeCode + " )", new String[]{macId.toUpperCase()}, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    count[0] = c.getInt(0);
                }
                if (c != null) c.close();
                dbHelper.getReadableDatabase().close();
            }
        }, false, true);
        return count[0] > 0;
    }

    /**
     * Finds up to ten markers whose ssid, name, address, category or subCategory contains the
     * text, nearest to position first when one is given. ORDER BY and LIMIT are appended to the
     * selection, which SQLiteDatabase.query places after WHERE, so they act as the query's
     * ordering and row limit.
     */
    public ArrayList<ListingMarker> searchMarkers(final String str_search, final LatLng position) {
        final ArrayList<ListingMarker> items = new ArrayList<>();

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                String orderBy = "";

                // Nearest first, longitude distance scaled by cos(latitude)
                if (position != null) {
                    // Example: at latitude 60 the cosine is 0.5 and the factor 0.25, so a degree
                    // of longitude counts a quarter as much as a degree of latitude in the squared
                    // distance. The value only ranks rows, so no square root is taken.
                    double cosPhi = Math.cos(position.latitude * Math.PI / 180);
                    orderBy = " ORDER BY ((" + position.latitude + "-latitude)*(" + position.latitude + "-latitude))+((" + position.longitude + "-longitude)*(" + position.longitude + "-longitude))*" + (cosPhi * cosPhi) + " ASC";
                }

                // One pattern is bound to all five placeholders; the percent signs on both sides
                // match the text anywhere in a column.
                String pattern = "%" + str_search + "%";
                Cursor c = db.query("t_marker", HistoryDbHelper.MarkerColumns.markerColumns,
                        "ssid like ? or name like ? or address like ? or category like ? or subCategory like ? " + orderBy + " limit 10",
                        new String[]{pattern, pattern, pattern, pattern, pattern}, null, null, null);
                if (c != null && c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        ListingMarker listing = new ListingMarker();
                        listing.setListingId(c.getString(c.getColumnIndex("mac_Id")));
                        listing.setWifiSsid(c.getString(c.getColumnIndex("ssid")));
                        listing.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
                        listing.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
                        listing.setName(c.getString(c.getColumnIndex("name")));
                        listing.setAddress(c.getString(c.getColumnIndex("address")));
                        listing.setCity(c.getString(c.getColumnIndex("city")));
                        listing.setState(c.getString(c.getColumnIndex("state")));
                        listing.setCountry(c.getString(c.getColumnIndex("country")));
                        listing.setCategory(c.getString(c.getColumnIndex("category")));
                        listing.setSubCategory(c.getString(c.getColumnIndex("subCategory")));
                        listing.setActive(c.getInt(c.getColumnIndex("isActive")) > 0);
                        listing.setType(c.getInt(c.getColumnIndex("type")));
                        listing.setPassword(c.getString(c.getColumnIndex("password")));
                        listing.setExtra(c.getString(c.getColumnIndex("extras")));
                        LatLng loc = new LatLng(c.getDouble(c.getColumnIndex("latitude")), c.getDouble(c.getColumnIndex("longitude")));
                        listing.setLocation(loc);
                        items.add(listing);
                        c.moveToNext();
                    }
                }
                if (c != null) c.close();
                db.close();
            }
        }, false, true);

        Logger.logInfo("get markers:::" + items.size());

        return items;
    }

    public String getMarkerName(String macId) {
        return queryMarkerName(macId);
    }
    /**
     * Returns the name of the marker with this upper-cased id when it has one of the two type
     * codes in the condition; otherwise, or when the read fails, the empty string the holder
     * starts with. A row with a null name gives null.
     */
    public String queryMarkerName(final String macId) {
        final String[] name = {""};
        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                Cursor c = database.query("t_marker", new String[]{"name"}, "mac_Id = ? AND (type = " + ShopCategory.I2E1.getCode() + " OR type = " + ShopCategory.I2E1_WANI.getCode() + " )", new String[]{macId.toUpperCase()}, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    name[0] = c.getString(0);
                }
                if (c != null) c.close();
                dbHelper.getReadableDatabase().close();
            }
        }, false, true);
        return name[0];
    }

    public String getMarkerPassword(final String macId) {
        return queryMarkerPassword(macId);
    }

    /**
     * Looks up the password by upper-cased id with no type filter; an empty string when no row
     * matches or the read fails.
     */
    public String queryMarkerPassword(final String macId) {
        final String[] password = {""};
        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                Cursor c = database.query("t_marker", new String[]{"password"}, "mac_Id = ?", new String[]{macId.toUpperCase()}, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    password[0] = c.getString(0);
                }
                if (c != null) c.close();
                dbHelper.getReadableDatabase().close();
            }
        }, false, true);
        return password[0];
    }

    /**
     * Same check as isI2e1Marker with a different pair of type codes; one code appears in both
     * pairs.
     */
    public boolean isWaniMarker(final String macId) {
        return markerExistsWithType(macId, "type = " + ShopCategory.I2E1_WANI.getCode() + " OR type = " + ShopCategory.OTHER_WANI.getCode());
    }

    /**
     * Builds the ClientInfo from the marker's extras JSON: when the extras parse and hold a wani
     * object, its cpUrl value is used. A missing or empty extras string, a missing wani key or a
     * parse error all fall back to the same fixed default address. queryMarkerExtras returns text
     * only for the two type codes it filters on, so other markers always get the default.
     */
    public WifiNetworkInfo.ClientInfo getRedirectTarget(final String macId) {
        final String extra_s = queryMarkerExtras(macId);
        WifiNetworkInfo.ClientInfo clientInfo;

        if (extra_s == null || extra_s.isEmpty()) {
            clientInfo = new WifiNetworkInfo.ClientInfo("https://www.google.com/");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(extra_s);
                if (jsonObject.has("wani")) {
                    JSONObject jsonFreeWifi = jsonObject.getJSONObject("wani");
                    String home_page = JsonUtils.optString(jsonFreeWifi, "cpUrl");
                    clientInfo = new WifiNetworkInfo.ClientInfo(home_page);
                } else {
                    clientInfo = new WifiNetworkInfo.ClientInfo("https://www.google.com/");
                }
            } catch (Exception e) {
                e.printStackTrace();
                clientInfo = new WifiNetworkInfo.ClientInfo("https://www.google.com/");
            }
        }

        return clientInfo;
    }

    /**
     * Returns the extras text for the id when the marker has one of the same two type codes
     * isWaniMarker checks; an empty string otherwise or on failure.
     */
    public String queryMarkerExtras(final String macId) {
        final String[] extras = {""};
        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                Cursor c = database.query("t_marker", new String[]{"extras"}, "mac_Id = ? AND (type = " + ShopCategory.I2E1_WANI.getCode() + " OR type = " + ShopCategory.OTHER_WANI.getCode() + " )", new String[]{macId.toUpperCase()}, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    extras[0] = c.getString(0);
                }
                if (c != null) c.close();
                dbHelper.getReadableDatabase().close();
            }
        }, false, true);
        return extras[0];
    }

    /**
     * Single-type form of the existence check, using one type code.
     */
    public boolean isLinqMarker(final String macId) {
        return markerExistsWithType(macId, "type = " + ShopCategory.LINQ.getCode());
    }

    /**
     * Writes a bare marker with only id, ssid and coordinates 0, 0. On a unique-key clash
     * CONFLICT_REPLACE replaces the whole old row rather than merging, so columns not set here
     * take their defaults. Errors are printed inside the task and roll the insert back without a
     * retry.
     */
    public void insertMarkerIfAbsent(final String str_ssid, final String str_macId) {
        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                db.beginTransaction();
                try {
                    ContentValues args = new ContentValues();
                    args.put("mac_Id", str_macId.toUpperCase());
                    args.put("ssid", str_ssid);
                    args.put("latitude", 0);
                    args.put("longitude", 0);

                    db.insertWithOnConflict("t_marker", null, args, SQLiteDatabase.CONFLICT_REPLACE);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }, true, true);
    }

    /**
     * Upserts one t_marker_group row per cluster, with position, count and zoom range, in one
     * transaction; any exception rolls the whole batch back and is only printed.
     */
    public void insertMarkerGroups(final ArrayList<GeoCluster> groups) {
        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                db.beginTransaction();
                try {
                    for (GeoCluster group : groups) {
                        ContentValues args = new ContentValues();
                        args.put("latitude", group.getLatitude());
                        args.put("longitude", group.getLongitude());
                        args.put("count", group.getCount());
                        args.put("min_zoom", group.getMaxZoom());
                        args.put("max_zoom", group.getMinZoom());

                        db.insertWithOnConflict("t_marker_group", null, args, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }, true, true);
    }

    /**
     * Empties t_marker_group; an error rolls back, is printed and does not reach executeSqlTask,
     * so there is no retry.
     */
    public void clearMarkerGroups() {
        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                try {
                    db.beginTransaction();
                    db.delete("t_marker_group", null, null);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        }, true, true);
    }

    /**
     * Returns clusters whose stored zoom range contains zoom, inclusive at both ends. Example: a
     * row with min_zoom 5 and max_zoom 10 matches zoom 5 through 10. Columns are read by position,
     * so markerGroupColumns must list latitude, longitude, count, min zoom and max zoom in that
     * order.
     */
    public ArrayList<GeoCluster> getMarkerGroups(final int zoom) {
        final ArrayList<GeoCluster> items = new ArrayList<>();

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                Cursor c = db.query("t_marker_group", HistoryDbHelper.MarkerColumns.markerGroupColumns, "max_zoom >= " + zoom + " AND min_zoom <= " + zoom, null, null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        GeoCluster group = new GeoCluster();
                        group.setLatitude(c.getDouble(0));
                        group.setLongitude(c.getDouble(1));
                        group.setCount(c.getInt(2));
                        group.setMinZoom(c.getInt(3));
                        group.setMaxZoom(c.getInt(4));
                        items.add(group);
                        c.moveToNext();
                    }
                }
                if (c != null) c.close();
                db.close();
            }
        }, false, true);

        Logger.logInfo("get group markers:::" + items.size());

        return items;
    }

    public ArrayList<ShopSubCategory> getSubCategories(final String mainCat) {
        return new ArrayList<>();
    }

    /**
     * Runs the given SQL as it stands, or a select of every shared place ordered by mac_Id when
     * the text is null or empty; linqMarkersQuery and localShopMarkersQuery are ready-made
     * arguments. The result must carry every column read below, including wifi_extras, which is
     * parsed into the place's AccessLimits.
     */
    public ArrayList<Place> getSharedMarkers(final String query) {
        final ArrayList<Place> items = new ArrayList<>();

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                Cursor c = db.rawQuery(!TextUtils.isEmpty(query) ? query : "select * from t_shared_marker order by mac_Id", null);

                if (c != null && c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        Place listing = new Place();
                        listing.setListingId(c.getString(c.getColumnIndex("mac_Id")));
                        listing.setWifiSsid(c.getString(c.getColumnIndex("ssid")));
                        listing.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
                        listing.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
                        listing.setName(c.getString(c.getColumnIndex("name")));
                        listing.setAddress(c.getString(c.getColumnIndex("address")));
                        listing.setCity(c.getString(c.getColumnIndex("city")));
                        listing.setState(c.getString(c.getColumnIndex("state")));
                        listing.setCountry(c.getString(c.getColumnIndex("country")));
                        listing.setCategory(c.getString(c.getColumnIndex("category")));
                        listing.setSubCategory(c.getString(c.getColumnIndex("subCategory")));
                        listing.setActive(c.getInt(c.getColumnIndex("isActive")) > 0);
                        listing.setType(c.getInt(c.getColumnIndex("type")));
                        listing.setPassword(c.getString(c.getColumnIndex("password")));
                        listing.setExtra(c.getString(c.getColumnIndex("extras")));
                        LatLng loc = new LatLng(c.getDouble(c.getColumnIndex("latitude")), c.getDouble(c.getColumnIndex("longitude")));
                        listing.setLocation(loc);
                        AccessLimits accessLimits = new AccessLimits(c.getString(c.getColumnIndex("wifi_extras")));
                        listing.accessLimits = accessLimits;
                        items.add(listing);
                        c.moveToNext();
                    }
                }
                if (c != null) c.close();
                db.close();
            }
        }, false, true);

        return items;
    }

    /**
     * Returns the first column of the first row of the given query, or of a count of all shared
     * places when none is given; 0 when the result is empty or the read fails.
     */
    public int getSharedMarkerCount(final String query) {
        final int[] count = new int[1];

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                Cursor c = db.rawQuery(!TextUtils.isEmpty(query) ? query : "select count(*) from t_shared_marker", null);

                if (c != null && c.moveToFirst()) {
                    count[0] = c.getInt(0);
                }
                if (c != null) c.close();
                db.close();
            }
        }, false, true);

        return count[0];
    }

    /**
     * Compares upper(mac_Id) with the upper-cased id, so case differences on either side do not
     * matter; the first match is returned, or null when none matches.
     */
    public Place getSharedMarker(final String macId) {
        final Place[] item = new Place[1];

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                Cursor c = db.rawQuery("select * from t_shared_marker where upper(mac_Id) = ?", new String[]{macId.toUpperCase()});

                if (c != null && c.moveToFirst()) {
                    Place listing = new Place();
                    listing.setListingId(c.getString(c.getColumnIndex("mac_Id")));
                    listing.setWifiSsid(c.getString(c.getColumnIndex("ssid")));
                    listing.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
                    listing.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
                    listing.setName(c.getString(c.getColumnIndex("name")));
                    listing.setAddress(c.getString(c.getColumnIndex("address")));
                    listing.setCity(c.getString(c.getColumnIndex("city")));
                    listing.setState(c.getString(c.getColumnIndex("state")));
                    listing.setCountry(c.getString(c.getColumnIndex("country")));
                    listing.setCategory(c.getString(c.getColumnIndex("category")));
                    listing.setSubCategory(c.getString(c.getColumnIndex("subCategory")));
                    listing.setActive(c.getInt(c.getColumnIndex("isActive")) > 0);
                    listing.setType(c.getInt(c.getColumnIndex("type")));
                    listing.setPassword(c.getString(c.getColumnIndex("password")));
                    listing.setExtra(c.getString(c.getColumnIndex("extras")));
                    LatLng loc = new LatLng(c.getDouble(c.getColumnIndex("latitude")), c.getDouble(c.getColumnIndex("longitude")));
                    listing.setLocation(loc);
                    AccessLimits accessLimits = new AccessLimits(c.getString(c.getColumnIndex("wifi_extras")));
                    listing.accessLimits = accessLimits;
                    item[0] = listing;
                }

                if (c != null) c.close();
                db.close();
            }
        }, false, true);

        return item[0];
    }

    /**
     * Rebuilds the shared place set in one transaction: markers in t_marker whose ids belong to
     * the current shared set are deleted, t_shared_marker is emptied, then each new place is
     * written to both tables. A place whose write fails is printed and skipped. An exception
     * outside the loop ends the transaction without success, so both deletes are rolled back too.
     */
    public void replaceSharedMarkers(final ArrayList<Place> markers) {

        Logger.logInfo("insert Items:::" + markers.size());

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                db.beginTransaction();
                try {
                    // Must run before t_shared_marker is emptied, since its subquery reads the ids
                    // that the next delete removes.
                    long items = db.delete("t_marker",
                            "mac_Id in  ( select mac_Id from t_shared_marker )",
                            null);
                    Logger.logInfo("Items result : " + items);

                    items = db.delete("t_shared_marker", null, null);
                    Logger.logInfo("Items result : " + items);

                    for (Place listing : markers) {
                        ContentValues initialValues = new ContentValues();
                        // isEmpty leaves out both null and empty ids, while insertSharedMarker
                        // checks only for null.
                        if (!TextUtils.isEmpty(listing.getListingId()))
                            initialValues.put("mac_Id", listing.getListingId().toUpperCase());
                        initialValues.put("ssid", listing.getWifiSsid());
                        initialValues.put("latitude", listing.getLatitude());
                        initialValues.put("longitude", listing.getLongitude());
                        initialValues.put("name", listing.getName());
                        initialValues.put("address", listing.getAddress());
                        initialValues.put("city", listing.getCity());
                        initialValues.put("state", listing.getState());
                        initialValues.put("country", listing.getCountry());
                        initialValues.put("category", listing.getCategory());
                        initialValues.put("subCategory", listing.getSubCategory());
                        initialValues.put("isActive", listing.isActive());
                        initialValues.put("type", listing.getType());
                        initialValues.put("password", listing.getPassword());
                        initialValues.put("extras", listing.getExtra());
                        // Stored as the string form of the access limits, which getSharedMarkers
                        // parses back through the AccessLimits constructor.
                        initialValues.put("wifi_extras", listing.accessLimits.toString());
                        try {
                            long item = db.replaceOrThrow("t_shared_marker", null, initialValues);
                            Logger.logInfo("Items result : " + item);
                            // Dropped before the same values go to t_marker, so the marker copy
                            // holds every field except the access limits.
                            initialValues.remove("wifi_extras");
                            item = db.replaceOrThrow("t_marker", null, initialValues);
                            Logger.logInfo("Items result : " + item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                db.close();
            }
        }, true, true);
    }

    /**
     * Upserts one place into t_shared_marker only; unlike replaceSharedMarkers it writes no copy
     * to t_marker.
     */
    public void insertSharedMarker(final Place marker) {

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                ContentValues initialValues = new ContentValues();
                if (marker.getListingId() != null) {
                    initialValues.put("mac_Id", marker.getListingId().toUpperCase());
                }
                initialValues.put("ssid", marker.getWifiSsid());
                initialValues.put("latitude", marker.getLatitude());
                initialValues.put("longitude", marker.getLongitude());
                initialValues.put("name", marker.getName());
                initialValues.put("address", marker.getAddress());
                initialValues.put("city", marker.getCity());
                initialValues.put("state", marker.getState());
                initialValues.put("country", marker.getCountry());
                initialValues.put("category", marker.getCategory());
                initialValues.put("subCategory", marker.getSubCategory());
                initialValues.put("isActive", marker.isActive());
                initialValues.put("type", marker.getType());
                initialValues.put("password", marker.getPassword());
                initialValues.put("extras", marker.getExtra());
                initialValues.put("wifi_extras", marker.accessLimits.toString());
                try {
                    long item = db.replaceOrThrow("t_shared_marker", null, initialValues);
                    Logger.logInfo("Items result : " + item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                db.close();
            }
        }, true, true);
    }

    /**
     * Deletes by the exact upper-cased id from t_shared_marker only; a copy in t_marker stays.
     */
    public void deleteSharedMarker(final String mac_id) {

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                long items = db.delete("t_shared_marker", "mac_Id = ?", new String[]{mac_id.toUpperCase()});
                Logger.logInfo("Items result : " + items);
                db.close();
            }
        }, true, true);
    }

    /**
     * Compares lower(mac_Id) with the lower-cased id, so case is ignored; returns the first match
     * or null.
     */
    public ListingMarker getMarker(final String macId) {
        final ListingMarker[] item = new ListingMarker[1];

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                Cursor c = db.rawQuery("select * from t_marker where lower(mac_Id) = ?", new String[]{macId.toLowerCase()});

                if (c != null && c.moveToFirst()) {
                    item[0] = new ListingMarker();
                    item[0].setListingId(c.getString(c.getColumnIndex("mac_Id")));
                    item[0].setWifiSsid(c.getString(c.getColumnIndex("ssid")));
                    item[0].setLatitude(c.getDouble(c.getColumnIndex("latitude")));
                    item[0].setLongitude(c.getDouble(c.getColumnIndex("longitude")));
                    item[0].setName(c.getString(c.getColumnIndex("name")));
                    item[0].setAddress(c.getString(c.getColumnIndex("address")));
                    item[0].setCity(c.getString(c.getColumnIndex("city")));
                    item[0].setState(c.getString(c.getColumnIndex("state")));
                    item[0].setCountry(c.getString(c.getColumnIndex("country")));
                    item[0].setCategory(c.getString(c.getColumnIndex("category")));
                    item[0].setSubCategory(c.getString(c.getColumnIndex("subCategory")));
                    item[0].setActive(c.getInt(c.getColumnIndex("isActive")) > 0);
                    item[0].setType(c.getInt(c.getColumnIndex("type")));
                    item[0].setPassword(c.getString(c.getColumnIndex("password")));
                    item[0].setExtra(c.getString(c.getColumnIndex("extras")));
                    LatLng loc = new LatLng(c.getDouble(c.getColumnIndex("latitude")), c.getDouble(c.getColumnIndex("longitude")));
                    item[0].setLocation(loc);
                }

                if (c != null) c.close();
                db.close();
            }
        }, false, true);

        return item[0];
    }

    /**
     * Returns at most limit markers of the allowed types, nearest first when position is given and
     * in table order otherwise. A limit of 0 returns nothing, and SQLite treats a negative LIMIT
     * as no limit.
     */
    public ArrayList<ListingMarker> getNearestMarkers(final int limit, final LatLng position) {
        final ArrayList<ListingMarker> items = new ArrayList<>();

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                String query;

                // With this session flag set, the list also takes in the two extra type codes;
                // otherwise only the first two codes are allowed.
                if (AppController.getSession().isShowWaniHotspots()) {
                    query = "select * from t_marker" +
                            " where type in (" + ShopCategory.I2E1.getCode() + "," + ShopCategory.LINQ.getCode() + "," + ShopCategory.I2E1_WANI.getCode() + "," + ShopCategory.OTHER_WANI.getCode() + ") ";
                } else {
                    query = "select * from t_marker" +
                            " where type in (" + ShopCategory.I2E1.getCode() + "," + ShopCategory.LINQ.getCode() + ") ";
                }

                String orderBy = "";

                // Nearest first, longitude distance scaled by cos(latitude)
                if (position != null) {
                    double cosPhi = Math.cos(position.latitude * Math.PI / 180);
                    orderBy = " ORDER BY ((" + position.latitude + "-latitude)*(" + position.latitude + "-latitude))+((" + position.longitude + "-longitude)*(" + position.longitude + "-longitude))*" + (cosPhi * cosPhi) + " ASC";
                }

                // orderBy is empty only when position is null.
                query = !TextUtils.isEmpty(orderBy) ? (query + orderBy) : query;
                query += " LIMIT " + limit;

                Cursor c = db.rawQuery(query, null);

                if (c != null && c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        ListingMarker listing = new ListingMarker();
                        listing.setListingId(c.getString(c.getColumnIndex("mac_Id")));
                        listing.setWifiSsid(c.getString(c.getColumnIndex("ssid")));
                        listing.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
                        listing.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
                        listing.setName(c.getString(c.getColumnIndex("name")));
                        listing.setAddress(c.getString(c.getColumnIndex("address")));
                        listing.setCity(c.getString(c.getColumnIndex("city")));
                        listing.setState(c.getString(c.getColumnIndex("state")));
                        listing.setCountry(c.getString(c.getColumnIndex("country")));
                        listing.setCategory(c.getString(c.getColumnIndex("category")));
                        listing.setSubCategory(c.getString(c.getColumnIndex("subCategory")));
                        listing.setActive(c.getInt(c.getColumnIndex("isActive")) > 0);
                        listing.setType(c.getInt(c.getColumnIndex("type")));
                        listing.setPassword(c.getString(c.getColumnIndex("password")));
                        listing.setExtra(c.getString(c.getColumnIndex("extras")));
                        LatLng loc = new LatLng(c.getDouble(c.getColumnIndex("latitude")), c.getDouble(c.getColumnIndex("longitude")));
                        listing.setLocation(loc);
                        items.add(listing);
                        c.moveToNext();
                    }
                    c.close();
                }

                if (c != null) c.close();
                db.close();
            }
        }, false, true);

        return items;
    }

    /**
     * Returns up to ten markers from t_marker that appear in t_recent. The subquery groups visits
     * by id with a visit count and the latest last_modified, and the join matches its id to the
     * marker's mac_Id exactly, which is why addRecentMarker upper-cases the id.
     */
    public ArrayList<ListingMarker> getRecentMarkers() {
        final ArrayList<ListingMarker> items = new ArrayList<>();

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                // The alias rmac_id keeps the grouped id apart from the marker's own mac_Id column
                // in the joined row.
                String query = "select * from t_marker tm " +
                        "inner join  " +
                        "(select mac_id as rmac_id, count(1) as c, max(last_modified) as recent_time  from t_recent group by mac_id order by recent_time desc) tr on tr.rmac_id = tm.mac_Id  " +
                        "limit 10";

                Cursor c = db.rawQuery(query, null);

                if (c != null && c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        ListingMarker listing = new ListingMarker();
                        listing.setListingId(c.getString(c.getColumnIndex("mac_Id")));
                        listing.setWifiSsid(c.getString(c.getColumnIndex("ssid")));
                        listing.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
                        listing.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
                        listing.setName(c.getString(c.getColumnIndex("name")));
                        listing.setAddress(c.getString(c.getColumnIndex("address")));
                        listing.setCity(c.getString(c.getColumnIndex("city")));
                        listing.setState(c.getString(c.getColumnIndex("state")));
                        listing.setCountry(c.getString(c.getColumnIndex("country")));
                        listing.setCategory(c.getString(c.getColumnIndex("category")));
                        listing.setSubCategory(c.getString(c.getColumnIndex("subCategory")));
                        listing.setActive(c.getInt(c.getColumnIndex("isActive")) > 0);
                        listing.setType(c.getInt(c.getColumnIndex("type")));
                        listing.setPassword(c.getString(c.getColumnIndex("password")));
                        listing.setExtra(c.getString(c.getColumnIndex("extras")));
                        LatLng loc = new LatLng(c.getDouble(c.getColumnIndex("latitude")), c.getDouble(c.getColumnIndex("longitude")));
                        listing.setLocation(loc);
                        items.add(listing);
                        c.moveToNext();
                    }
                }

                if (c != null) c.close();
                db.close();
            }
        }, false, true);

        return items;
    }

    /**
     * Returns every bookmark with is_active above 0, most recently modified first; visible is
     * filled from sync_status.
     */
    public ArrayList<SessionRecord> getActiveBookmarks() {
        final ArrayList<SessionRecord> items = new ArrayList<>();

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                String query = "select * from t_book_mark" +
                        " where is_active > 0 " +
                        "order by last_modified DESC";

                Cursor c = db.rawQuery(query, null);
                if (c != null && c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        SessionRecord bookmark = new SessionRecord();
                        bookmark.setKey(c.getString(c.getColumnIndex("record_key")));
                        bookmark.setLastModifiedDate(c.getLong(c.getColumnIndex("last_modified")));
                        bookmark.setActive(c.getInt(c.getColumnIndex("is_active")) > 0);
                        bookmark.setVisible(c.getInt(c.getColumnIndex("sync_status")) > 0);
                        items.add(bookmark);
                        c.moveToNext();
                    }
                }

                if (c != null) c.close();
                db.close();
            }
        }, false, true);

        return items;
    }

    /**
     * Counts the same rows getActiveBookmarks returns without loading them; 0 when the read fails.
     */
    public int countActiveBookmarks() {
        final int[] count = new int[1];

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                String query = "select count(*) from t_book_mark" +
                        " where is_active > 0 ";

                Cursor c = db.rawQuery(query, null);
                if (c != null && c.moveToFirst()) {
                    count[0] = c.getInt(0);
                }

                if (c != null) c.close();
                db.close();
            }
        }, false, true);


        return count[0];
    }

    /**
     * Replaces the synced bookmarks with the given list in one transaction: rows at sync_status 1
     * are deleted, rows still at 0 are kept, and each given bookmark is upserted with its visible
     * flag as sync_status. A kept row is overwritten by an incoming one only when they clash on a
     * unique key. BookmarksChangedEvent is posted after the task returns.
     */
    public void replaceBookmarks(final ArrayList<SessionRecord> bookmarks) {
        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                db.beginTransaction();
                try {
                    // Keeping sync_status 0 rows means local changes that have not yet been sent
                    // survive the replacement.
                    long items = db.delete("t_book_mark", "sync_status = 1", null);
                    Logger.logInfo("Items result : " + items);

                    for (SessionRecord bookmark : bookmarks) {
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("record_key", bookmark.getKey());
                        initialValues.put("last_modified", bookmark.getLastModifiedMillis());
                        initialValues.put("sync_status", bookmark.isVisible());
                        initialValues.put("is_active", bookmark.isActive());
                        try {
                            long item = db.replaceOrThrow("t_book_mark", null, initialValues);
                            Logger.logInfo("Items result : " + item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                db.close();
            }
        }, true, true);

        EventBus.getDefault().post(new BookmarksChangedEvent());
    }

    /**
     * Upserts one bookmark and stores isVisible as sync_status, so a bookmark passed with visible
     * false is later returned by getUnsyncedBookmarksJson. BookmarksChangedEvent is posted
     * afterwards, even when the write failed.
     */
    public void insertBookmark(final SessionRecord bookmark) {

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("record_key", bookmark.getKey());
                initialValues.put("last_modified", bookmark.getLastModifiedMillis());
                initialValues.put("sync_status", bookmark.isVisible());
                initialValues.put("is_active", bookmark.isActive());
                try {
                    long item = db.replaceOrThrow("t_book_mark", null, initialValues);
                    Logger.logInfo("Items result : " + item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                db.close();
            }
        }, true, true);

        EventBus.getDefault().post(new BookmarksChangedEvent());
    }

    /**
     * True when at least one active row has this key; an inactive row left for syncing counts as
     * not bookmarked.
     */
    public boolean isBookmarked(final String key) {
        final int[] count = new int[1];

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                String query = "select count(*) from t_book_mark" +
                        " where record_key = ? and is_active > 0";

                Cursor c = db.rawQuery(query, new String[]{String.valueOf(key)});
                if (c != null && c.moveToFirst()) {
                    count[0] = c.getInt(0);
                }

                if (c != null) c.close();
                db.close();
            }
        }, false, true);


        return count[0] > 0;
    }

    /**
     * Stores a location record in t_events under columns of other names: title in origin, address
     * in type, city in sub_type, country in data, timestamp in last_modified and favourite in
     * sync_status. getUnsyncedEvents applies the reverse mapping, so a record round-trips. A null
     * event is logged and ignored.
     */
    public void addUserEvent(final LocationRecord event) {
        Logger.logInfo("addUserEvent");
        if (event != null) {
            executeSqlTask(new SqlTask() {
                @Override
                public void execute(SQLiteDatabase db) {
                    ContentValues initialValues = new ContentValues();
                    initialValues.put("origin", event.getTitle());
                    initialValues.put("type", event.getAddress());
                    initialValues.put("sub_type", event.getCity());
                    initialValues.put("data", event.getCountry());
                    initialValues.put("latitude", event.getLatitude());
                    initialValues.put("longitude", event.getLongitude());
                    initialValues.put("last_modified", event.getTimestamp());
                    // sync_status takes isFavorite, so only events stored with it false are later
                    // returned as unsynced.
                    initialValues.put("sync_status", event.isFavorite());

                    try {
                        long result = db.replaceOrThrow("t_events", null, initialValues);
                        Logger.logInfo("addUserEvent result : " + result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, true, true);
        }
    }


    /**
     * Deletes the t_events rows with the given ids in one transaction. Being synchronized like
     * executeSqlTask, it holds the same lock for the whole call.
     */
    public synchronized void deleteSyncedEvents(final ArrayList<Integer> eventIds, final boolean syncStatus) {
        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                db.beginTransaction();
                for (int eventId : eventIds) {
                    ContentValues args = new ContentValues();
                    args.put("sync_status", syncStatus);
                    // Ids are ints spliced straight into the WHERE text; an id with no row deletes
                    // nothing.
                    db.delete("t_events", "_id = " + eventId, null);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }, true, true);
    }

    /**
     * Converts every event row with sync_status 0 into JSON; each object's id carries the row id
     * that deleteSyncedEvents takes.
     */
    public JSONArray getUnsyncedEventsJson(Context context) {
        JSONArray bookmarks = new JSONArray();
        ArrayList<LocationRecord> tempItems = getUnsyncedEvents(context);

        for (int i = 0; i < tempItems.size(); i++) {
            bookmarks.put(eventToJson(tempItems.get(i)));
        }

        return bookmarks;
    }

    /**
     * Reads pending event rows through the helper's column list, which must include _id, and
     * reverses the column mapping used by addUserEvent.
     */
    private ArrayList<LocationRecord> getUnsyncedEvents(Context context) {
        final ArrayList<LocationRecord> sessions = new ArrayList<>();

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                Cursor c = db.query("t_events", HistoryDbHelper.EventColumns.columns, "sync_status = 0", null, null, null, null);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    LocationRecord event = new LocationRecord();
                    event.setRecordId(c.getLong(c.getColumnIndex("_id")));
                    event.setTitle(c.getString(c.getColumnIndex("origin")));
                    event.setAddress(c.getString(c.getColumnIndex("type")));
                    event.setCity(c.getString(c.getColumnIndex("sub_type")));
                    event.setCountry(c.getString(c.getColumnIndex("data")));
                    event.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
                    event.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
                    event.setTimestamp(c.getLong(c.getColumnIndex("last_modified")));
                    event.setFavorite(c.getInt(c.getColumnIndex("sync_status")) > 0);
                    sessions.add(event);
                    c.moveToNext();
                }
                c.close();
            }
        }, false, true);

        return sessions;
    }

    /**
     * Sends both the absolute last_modified and eventOffset, the distance from now to the event in
     * whole seconds; a null event yields null.
     */
    private JSONObject eventToJson(LocationRecord event) {
        if (event == null) return null;

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("id", event.getRecordId());
            jsonObject.put("origin", event.getTitle());
            jsonObject.put("type", event.getAddress());
            jsonObject.put("sub_type", event.getCity());
            jsonObject.put("data", event.getCountry());
            jsonObject.put("latitude", event.getLatitude());
            jsonObject.put("longitude", event.getLongitude());
            jsonObject.put("last_modified", event.getTimestamp());

            final Calendar currentCalender = Calendar.getInstance();
            Calendar startCalender = Calendar.getInstance();
            startCalender.setTimeInMillis(event.getTimestamp());
            // Example: an event 30 500 ms in the past gives -30, as long division truncates toward
            // zero.
            jsonObject.put("eventOffset", (startCalender.getTimeInMillis() - currentCalender.getTimeInMillis()) / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Records one visit of the marker in t_recent with sync_status true. getRecentMarkers groups
     * these rows by id and keeps the latest last_modified for each id, so repeated visits need no
     * de-duplication here. A null listing id throws inside the task, where executeSqlTask catches
     * it, retries once and posts its failure event.
     */
    public void addRecentMarker(final ListingMarker marker) {

        executeSqlTask(new SqlTask() {
            @Override
            public void execute(SQLiteDatabase db) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("mac_id", marker.getListingId().toUpperCase());   // as t_marker keeps it, for the join
                initialValues.put("sync_status", true);

                try {
                    long result = db.replaceOrThrow("t_recent", null, initialValues);
                    Logger.logInfo("addUserEvent result : " + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true, true);
    }
}
