/*
 * Owns the local SQLite schema at version 13 for session history, map markers, marker groups,
 * shared markers, bookmarks, events and recent entries. onCreate builds a fresh database by
 * creating the base tables and then calling the same step methods that onUpgrade uses. onUpgrade
 * runs each migration from the stored version through the last one. Several steps depend on one
 * another: createIndexes makes a t_linq_wifi table that createSharedMarkerTable copies into
 * t_shared_marker and then drops, and createRecentTableAndRenameBookmarks drops t_online_marker
 * and rebuilds t_book_mark with four columns. The nested arrays list the column names of these
 * tables.
 */
package com.i2e1.calredor.others;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.i2e1.swapp.types.ShopCategory;
import com.i2e1.swapp.util.Logger;

public class HistoryDbHelper extends SQLiteOpenHelper {

    /**
     * Version 13 reaches onUpgrade as newVersion; raising it needs a new case in onUpgrade and,
     * where the step also applies to fresh installs, a matching call in onCreate.
     */
    HistoryDbHelper(Context context) {
        super(context, "calredor_HISTORY_DATABASE.db",null,13);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // t_local_history is created with ssid, isOpen and isSynced already in place, the columns
        // that upgrade steps 1, 2 and 4 add, so onCreate does not call those steps.
        sqLiteDatabase.execSQL("create table t_local_history"+
                "("+
                "name text,"+
                "nasid text not null,"+
                "isProviderSession boolean,"+
                "providerSessionId text not null,"+
                "consumerSessionId text unique,"+
                "providerMobile text not null,"+
                "consumerMobile text,"+
                "providerMac text not null,"+
                "consumerMac text,"+
                "dataUpload numeric,"+
                "dataDownload numeric,"+
                "sessionStart text,"+
                "sessionEnd text,"+
                "ssid text,"+
                "isOpen boolean,"+
                "isSynced boolean)");

        // Created directly in the form migrateToMarkerTables produces, so a fresh install never
        // has the t_local_marker tables.
        sqLiteDatabase.execSQL("CREATE TABLE t_marker ("
                + "mac_Id TEXT NOT NULL UNIQUE, "
                + "ssid TEXT, "
                + "latitude DECIMAL, "
                + "longitude DECIMAL, "
                + "name TEXT, "
                + "address TEXT, "
                + "city TEXT, "
                + "state TEXT, "
                + "country TEXT, "
                + "category TEXT, "
                + "subCategory TEXT, "
                + "isActive BOOLEAN, "
                + "type INTEGER, "
                + "password TEXT, "
                + "extras TEXT" + ");");


        // Exists on a fresh install only long enough for createIndexes to index it;
        // createRecentTableAndRenameBookmarks drops it at the end of onCreate.
        sqLiteDatabase.execSQL("CREATE TABLE t_online_marker ("
                + "mac_Id TEXT NOT NULL UNIQUE, "
                + "ssid TEXT, "
                + "latitude DECIMAL, "
                + "longitude DECIMAL, "
                + "name TEXT, "
                + "address TEXT, "
                + "city TEXT, "
                + "state TEXT, "
                + "country TEXT, "
                + "category TEXT, "
                + "subCategory TEXT, "
                + "isActive BOOLEAN, "
                + "type INTEGER, "
                + "password TEXT, "
                + "extras TEXT" + ");");

        sqLiteDatabase.execSQL("CREATE TABLE t_marker_group ("
                + "latitude DECIMAL, "
                + "longitude DECIMAL, "
                + "count INTEGER, "
                + "max_zoom INTEGER, "
                + "min_zoom INTEGER);");
        // Order matters: createIndexes needs t_local_history, t_marker and t_online_marker and
        // creates t_linq_wifi, which createSharedMarkerTable reads and drops next.
        createIndexes(sqLiteDatabase);
        createSharedMarkerTable(sqLiteDatabase);
        createBookmarkTable(sqLiteDatabase);
        // t_book_mark was just created empty, so on a fresh install this delete finds no rows.
        deleteSearchBookmarks(sqLiteDatabase);
        createEventsTable(sqLiteDatabase);
        // Must come after createBookmarkTable, whose table it copies, and after createIndexes,
        // because it drops the t_online_marker table that step indexes.
        createRecentTableAndRenameBookmarks(sqLiteDatabase);

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Logger.logTagged("fatal", "Upgrading DB from older ver. :" + oldVersion + " to newer ver. :" + newVersion);
        // Only a higher newVersion runs any step. For example, a database at version 10 runs cases
        // 10, 11 and 12 in turn, then the default log line.
        if(newVersion > oldVersion)
            // Cases fall through so every later migration runs as well.
            switch (oldVersion) {
                case 1:
                    // Move code from Version1 to Version2.
                    addSsidToHistory(sqLiteDatabase);
                    Logger.logTagged("fatal", "Upgrading DB ver. 1 Changes completed.");
                case 2:
                    // Move code from Version2 to Version3.
                    addIsOpenToHistory(sqLiteDatabase);
                    Logger.logTagged("fatal", "Upgrading DB ver. 2 Changes completed.");
                case 3:
                    // Move code from Version3 to Version4.
                    createLocalMarkerTables(sqLiteDatabase);
                    Logger.logTagged("fatal", "Upgrading DB ver. 3 Changes completed.");
                case 4:
                    // Move code from Version4 to Version5.
                    addIsSyncedToHistory(sqLiteDatabase);
                    Logger.logTagged("fatal", "Upgrading DB ver. 4 Changes completed.");
                case 5:
                    // Move code from Version5 to Version6.
                    addIsActiveToLocalMarkers(sqLiteDatabase);
                    Logger.logTagged("fatal", "Upgrading DB ver. 5 Changes completed.");
                case 6:
                    // Move code from Version6 to Version7.
                    migrateToMarkerTables(sqLiteDatabase);
                    Logger.logTagged("fatal", "Upgrading DB ver. 6 Changes completed.");
                case 7:
                    // Needs t_marker and t_online_marker from case 6, and creates the t_linq_wifi
                    // table that case 8 consumes.
                    createIndexes(sqLiteDatabase);
                    Logger.logTagged("fatal", "Upgrading DB ver. 7 Changes completed.");
                case 8:
                    // Copies the t_linq_wifi rows made since case 7 and drops that table, so these
                    // two steps must keep this order.
                    createSharedMarkerTable(sqLiteDatabase);
                    Logger.logTagged("fatal", "Upgrading DB ver. 8 Changes completed.");
                case 9:
                    createBookmarkTable(sqLiteDatabase);
                    Logger.logTagged("fatal", "Upgrading DB ver. 9 Changes completed.");
                case 10:
                    // Filters on the type column, so it has to run before case 12 rebuilds
                    // t_book_mark without that column.
                    deleteSearchBookmarks(sqLiteDatabase);
                    Logger.logTagged("fatal", "Upgrading DB ver. 10 Changes completed.");
                case 11:
                    createEventsTable(sqLiteDatabase);
                    Logger.logTagged("fatal", "Upgrading DB ver. 11 Changes completed.");
                case 12:
                    createRecentTableAndRenameBookmarks(sqLiteDatabase);
                    Logger.logTagged("fatal", "Upgrading DB ver. 12 Changes completed.");
                default:
                    Logger.logTagged("fatal", "Upgrading DB Default ver. " + newVersion + " is Active now.");

            }
    }

    private void addSsidToHistory(SQLiteDatabase sQLiteDatabase) {
            // ADD COLUMN leaves every existing row with NULL in ssid.
            sQLiteDatabase.execSQL("alter table t_local_history add column "
                    +"ssid text");
    }

    private void addIsOpenToHistory(SQLiteDatabase sQLiteDatabase) {
            // Existing rows get NULL for isOpen.
            sQLiteDatabase.execSQL("alter table t_local_history add column "
                    +"isOpen boolean");
    }

    private void createLocalMarkerTables(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE t_local_marker ("
                + "wifi_mac_address TEXT, "
                + "wifi_lan_address TEXT, "
                + "wifi_ssid TEXT, "
                + "latitude DECIMAL, "
                + "longitude DECIMAL, "
                + "rating TEXT, "
                + "name TEXT, "
                + "city TEXT, "
                + "address TEXT, "
                + "category TEXT, "
                + "subCategory TEXT);");

        sqLiteDatabase.execSQL("CREATE TABLE t_local_other_marker ("
                + "wifi_mac_address TEXT, "
                + "wifi_lan_address TEXT, "
                + "wifi_ssid TEXT, "
                + "latitude DECIMAL, "
                + "longitude DECIMAL, "
                + "rating TEXT, "
                + "name TEXT, "
                + "city TEXT, "
                + "address TEXT, "
                + "category TEXT, "
                + "subCategory TEXT);");
    }

    private void addIsSyncedToHistory(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL("alter table t_local_history add column "+
                "isSynced text");

        // A null where clause updates every row, so all history recorded before this step is set
        // to false (bound by SQLite as 0) and counts as not yet synced.
        ContentValues contentValues=new ContentValues();
        contentValues.put("isSynced",false);
        sQLiteDatabase.update("t_local_history",contentValues,null,null);
    }

    private void addIsActiveToLocalMarkers(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL("alter table t_local_marker add column " +
                "isActive boolean");

        // Markers that predate the column are set to true (stored as 1) in both tables, so they
        // read as active rather than NULL.
        ContentValues contentValues=new ContentValues();
        contentValues.put("isActive",true);
        sQLiteDatabase.update("t_local_marker",contentValues,null,null);

        sQLiteDatabase.execSQL("alter table t_local_other_marker add column " +
                "isActive boolean");

        ContentValues contentValues1=new ContentValues();
        contentValues1.put("isActive",true);
        sQLiteDatabase.update("t_local_other_marker",contentValues1,null,null);
    }

    /**
     * Replaces the step-3 t_local_* tables with t_marker, t_online_marker and t_marker_group; the
     * old tables are dropped and no rows are copied across.
     */
    private void migrateToMarkerTables(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL("CREATE TABLE t_marker ("
                + "mac_Id TEXT NOT NULL UNIQUE, "
                + "ssid TEXT, "
                + "latitude DECIMAL, "
                + "longitude DECIMAL, "
                + "name TEXT, "
                + "address TEXT, "
                + "city TEXT, "
                + "state TEXT, "
                + "country TEXT, "
                +"category TEXT, "
                +"subCategory TEXT, "
                +"isActive BOOLEAN, "
                +"type INTEGER, "
                +"password TEXT, "
                +"extras TEXT" +");");

        sQLiteDatabase.execSQL("CREATE TABLE t_online_marker ("
                + "mac_Id TEXT NOT NULL UNIQUE, "
                + "ssid TEXT, "
                + "latitude DECIMAL, "
                + "longitude DECIMAL, "
                + "name TEXT, "
                + "address TEXT, "
                + "city TEXT, "
                + "state TEXT, "
                + "country TEXT, "
                +"category TEXT, "
                +"subCategory TEXT, "
                +"isActive BOOLEAN, "
                +"type INTEGER, "
                +"password TEXT, "
                +"extras TEXT" +");");

        sQLiteDatabase.execSQL("CREATE TABLE t_marker_group ("
                + "latitude DECIMAL, "
                + "longitude DECIMAL, "
                + "count INTEGER, "
                + "max_zoom INTEGER, "
                + "min_zoom INTEGER);");

        // IF EXISTS lets the drops succeed even when the step-3 tables are absent.
        sQLiteDatabase.execSQL("drop table if exists t_local_marker");
        sQLiteDatabase.execSQL("drop table if exists t_local_other_marker");
    }

    /**
     * Column names of t_local_history, in the order onCreate declares them.
     */
    static class HistoryColumns
    {
        static final String[] historyColumns = new String[]{
                "name",
                "nasid",
                "isProviderSession",
                "providerSessionId",
                "consumerSessionId",
                "providerMobile",
                "consumerMobile",
                "providerMac",
                "consumerMac",
                "dataUpload",
                "dataDownload",
                "sessionStart",
                "sessionEnd",
                "ssid",
                "isOpen",
                "isSynced"};
    }

    static class MarkerColumns {
        /**
         * Matches the columns of t_marker and t_online_marker in declaration order.
         */
        static final String[] markerColumns = new String[]{
                "mac_Id",
                "ssid",
                "latitude",
                "longitude",
                "name",
                "address",
                "city",
                "state",
                "country",
                "category",
                "subCategory",
                "isActive",
                "type",
                "password",
                "extras"
        };
        /**
         * Matches the columns of t_marker_group in declaration order.
         */
        static final String[] markerGroupColumns = new String[]{
                "latitude",
                "longitude",
                "count",
                "max_zoom",
                "min_zoom"
        };
    }

    /**
     * Besides the indexes, this creates t_linq_wifi, which lasts only until
     * createSharedMarkerTable runs. Plain CREATE INDEX and CREATE TABLE fail if the objects
     * already exist, so this step can run only once per database.
     */
    private void createIndexes(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE INDEX idx_history_session_start ON t_local_history(sessionStart)");
        sqLiteDatabase.execSQL("CREATE INDEX idx_marker_latlong ON t_marker(latitude,longitude)");
        sqLiteDatabase.execSQL("CREATE INDEX idx_marker_name ON t_marker(name)");
        sqLiteDatabase.execSQL("CREATE INDEX idx_online_marker_latlong ON t_online_marker(latitude,longitude)");
        sqLiteDatabase.execSQL("CREATE INDEX idx_online_marker_name ON t_online_marker(name)");
        sqLiteDatabase.execSQL("CREATE TABLE t_linq_wifi (wifi_mac_address TEXT NOT NULL UNIQUE, ssid TEXT NOT NULL, "
                + "nasId TEXT, latitude DECIMAL, longitude DECIMAL, isActive boolean, last_updated TEXT)");
    }

    private void createSharedMarkerTable(SQLiteDatabase sqLiteDatabase) {
        // Same columns as t_marker plus wifi_extras.
        sqLiteDatabase.execSQL("CREATE TABLE t_shared_marker ("
                + "mac_Id TEXT NOT NULL UNIQUE, "
                + "ssid TEXT, "
                + "latitude DECIMAL, "
                + "longitude DECIMAL, "
                + "name TEXT, "
                + "address TEXT, "
                + "city TEXT, "
                + "state TEXT, "
                + "country TEXT, "
                +"category TEXT, "
                +"subCategory TEXT, "
                +"isActive BOOLEAN, "
                +"type INTEGER, "
                +"password TEXT, "
                +"extras TEXT, "
                +"wifi_extras TEXT" +");");

        // Each t_linq_wifi row becomes a shared marker: wifi_mac_address becomes mac_Id, and type
        // is set to the LINQ category code, written into the SQL text as a literal. Columns not
        // listed stay NULL, and an empty t_linq_wifi, as on a fresh install, inserts nothing.
        sqLiteDatabase.execSQL("INSERT INTO t_shared_marker (mac_Id, "
                + "ssid, "
                + "latitude, "
                + "longitude, "
                +"isActive, "
                +"type) "
                +"SELECT wifi_mac_address as mac_Id, "
                +"ssid, "
                +"latitude, "
                +"longitude, "
                +"isActive, "
                +ShopCategory.LINQ.getCode()+" as type "
                +"FROM t_linq_wifi");

        sqLiteDatabase.execSQL("drop table if exists t_linq_wifi");
    }

    private void createBookmarkTable(SQLiteDatabase sqLiteDatabase){
        // Seven-column layout; createRecentTableAndRenameBookmarks later cuts it down to four
        // columns.
        sqLiteDatabase.execSQL("CREATE TABLE t_book_mark (record_key TEXT NOT NULL UNIQUE, type TEXT NOT NULL, "
                + "name TEXT, category TEXT, last_modified numeric, sync_status boolean, is_active boolean)");
    }

    private void deleteSearchBookmarks(SQLiteDatabase sqLiteDatabase){
        sqLiteDatabase.delete("t_book_mark", "type = 'search'", null);
    }

    private void createEventsTable(SQLiteDatabase sqLiteDatabase) {
        // AUTOINCREMENT keeps _id values from being reused after deletes; every column except _id
        // and sync_status must be given on insert.
        sqLiteDatabase.execSQL("CREATE TABLE t_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, origin TEXT NOT NULL, "
                + "type TEXT NOT NULL, sub_type TEXT NOT NULL, data TEXT NOT NULL, latitude DECIMAL NOT NULL, "
                + "longitude DECIMAL NOT NULL, last_modified numeric NOT NULL, sync_status boolean)");
    }

    private void createRecentTableAndRenameBookmarks(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("drop table if exists t_online_marker");
        // last_modified defaults to the current Unix time in seconds via strftime('%s', 'now'),
        // and sync_status defaults to 1.
        sqLiteDatabase.execSQL("CREATE TABLE t_recent (mac_id TEXT NOT NULL, last_modified numeric NOT NULL "
                + "DEFAULT (strftime('%s', 'now')), sync_status boolean NOT NULL DEFAULT 1)");
        // Unique on the pair, so one mac_id may appear many times but only once per last_modified
        // value; two default inserts for the same mac_id within one second conflict.
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX idx_recent ON t_recent(mac_id,last_modified)");
        // Rebuilds t_book_mark keeping only record_key, last_modified, sync_status and is_active,
        // so type, name and category are discarded. Without setTransactionSuccessful,
        // endTransaction rolls everything back and the old t_book_mark stays as it was.
        sqLiteDatabase.beginTransaction();
        try {
            sqLiteDatabase.execSQL("CREATE TABLE t_book_mark_temp (record_key TEXT NOT NULL UNIQUE, "
                    + "last_modified numeric, sync_status boolean, is_active boolean)");
            sqLiteDatabase.execSQL("INSERT INTO t_book_mark_temp ("
                    +"record_key, "
                    +"last_modified, "
                    +"sync_status, "
                    +"is_active) "
                    +"SELECT record_key , "
                    +"last_modified, "
                    +"sync_status, "
                    +"is_active "
                    +"FROM t_book_mark");
            sqLiteDatabase.execSQL("drop table if exists t_book_mark");
            // Renaming last means t_book_mark is missing only inside the transaction.
            sqLiteDatabase.execSQL("ALTER TABLE t_book_mark_temp RENAME TO t_book_mark");
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    public static class BookmarkColumns {
        /**
         * The seven-column layout from createBookmarkTable.
         */
        static final String[] bookmarkColumns = new String[]{
                "record_key",
                "type",
                "name",
                "category",
                "last_modified",
                "sync_status",
                "is_active"
        };

        /**
         * The four columns left after createRecentTableAndRenameBookmarks rebuilds the table.
         */
        static final String[] bookmarkTempColumns = new String[]{
                "record_key",
                "last_modified",
                "sync_status",
                "is_active"
        };
    }

    public static class EventColumns {
        /**
         * Columns of t_events in declaration order.
         */
        static final String[] columns = new String[]{
                "_id",
                "origin",
                "type",
                "sub_type",
                "data",
                "latitude",
                "longitude",
                "last_modified",
                "sync_status"
        };
    }
}
