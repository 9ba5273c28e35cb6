/*
 * Keeps one shared instance holding two JSON maps, a PDO list and an AP list, taken from a
 * status/data response cached in private shared preferences. On first construction it deletes any
 * older cached list and update time once, records that with a flag, then reloads whatever list is
 * saved. loadWaniList accepts a response only when its status is 0, and with persist it also saves
 * the raw text and the expiry.
 */
package com.calredor.wifi;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class WaniListStore {
    private static WaniListStore instance = null;

    public static WaniListStore getInstance(Context context) {
        if (instance == null) {
            // The application context is stored rather than the caller's, so the singleton does
            // not keep an activity alive.
            instance = new WaniListStore(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;

    private final SharedPreferences prefs;
    JSONObject pdoList;
    JSONObject apList;

    private WaniListStore(Context context1) {
        this.context = context1;
        prefs = context1.getSharedPreferences("IConnectSettings.wani", Context.MODE_PRIVATE);

        if (!prefs.getBoolean("IS_OLD_WANI_DATA_CLEARED", false)) {
            // remove any old data
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("wani_list");
            editor.remove("wani_update_time");
            editor.putBoolean("IS_OLD_WANI_DATA_CLEARED", true);
            // commit writes synchronously, so the removals and the flag are stored before
            // wani_list is read below.
            editor.commit();
        }

        String waniList = prefs.getString("wani_list", null);
        if (waniList != null) {
            // persist is false because this text already came from preferences.
            loadWaniList(waniList, false);
        } else {
            //failsafe
            pdoList = new JSONObject();
            apList = new JSONObject();
        }
    }

    void loadWaniList(String wanilist, boolean persist) {
        try {
            JSONObject json = new JSONObject(wanilist.trim());
            if (json.has("status") && json.has("data")) {
                // A nonzero status returns before the fallback below, so the current maps stay as
                // they were.
                if (json.getInt("status") != 0) {
                    //not success
                    return;
                }
                JSONObject data = json.getJSONObject("data");
                // A missing pdolist or aplist throws and ends in the catch, leaving the earlier
                // maps.
                JSONObject pdolist = data.getJSONObject("pdolist");
                JSONObject aplist = data.getJSONObject("aplist");
                this.pdoList = pdolist;
                this.apList = aplist;
                if (persist) {
                    prefs.edit().putString("wani_list", wanilist).apply();

                    //set update time
                    String expiry = data.getString("expiry");
                    if (expiry != null && !expiry.trim().isEmpty() && !expiry.trim().equalsIgnoreCase("null")) {
                        // drop the fractional seconds, if any
                        int dot = expiry.indexOf(".");
                        if (dot >= 0) {
                            // Only the text before the first dot is kept, so "10:30:15.250"
                            // becomes "10:30:15".
                            expiry = expiry.substring(0, dot);
                        }
                        prefs.edit().putString("wani_update_time", expiry).apply();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //fail safe
        if (this.pdoList == null) {
            this.pdoList = new JSONObject();
        }
        if (this.apList == null) {
            this.apList = new JSONObject();
        }
    }
}
