/*
 * Downloads the list of captive portals on a background thread and brings the shared registry and
 * the script files on disk up to date. A static runningTask field is claimed and released under
 * the class lock, so at most one instance fetches at a time. The fetch runs only while a network
 * is connected. Each listed portal whose stored entry is missing, has no script, or has a
 * different version gets its old file deleted, its new details put into CaptivePortalRegistry, and
 * a place in the download list. If anything was queued, the raw list JSON is saved, and each
 * queued script is fetched and stored both in the registry and in its own file.
 */
package com.i2e1.calredor.others;

import com.i2e1.swapp.util.UrlUtils;
import android.content.Context;

import com.calredor.wifi.WifiUtils;
import com.i2e1.swapp.util.Logger;
import com.i2e1.calredor.support.FileStorage;

import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CaptivePortalDownloader extends Thread {


    private Context context;

    /**
     * Holds the instance that is currently fetching, or null when idle. It is set and cleared only
     * inside run(), under the CaptivePortalDownloader.class lock.
     */
    private static CaptivePortalDownloader runningTask;

    public CaptivePortalDownloader(Context context) {
        this.context = context;
    }

    @Override
    public void run() {

        // Claims the slot atomically: if two threads start together, only the one that finds
        // runningTask null fetches, and the other returns at once without doing anything.
        boolean claimed;
        synchronized (CaptivePortalDownloader.class) {
            claimed = runningTask == null;
            if (claimed) {
                runningTask = this;
            }
        }
        if(claimed) {
            fetchCaptivePortalList();
            // Releases the slot so that a later startDownload can start a new fetch.
            synchronized (CaptivePortalDownloader.class) {
                runningTask = null;
            }
        }
    }


    private void fetchCaptivePortalList() {

        if (WifiUtils.isNetworkConnected(context)) {

            Logger.logTagged("captive", "getAllCaptiveList");
            // SyncHttpClient runs the request and its handler callbacks on this thread, so
            // runningTask stays claimed for the list request and for every script download started
            // from onSuccess.
            SyncHttpClient client = new SyncHttpClient();
            // Turns off following of redirects; the other two flags only allow relative and
            // circular redirects.
            client.setEnableRedirects(false, true, true);
            client.get(context, UrlUtils.host("https://captive-storage.example/captivedata/captive_portals.json"),
                    new com.loopj.android.http.JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                            Logger.logTagged("captive", "getAllCaptiveList onSuccess : " + jsonObject);

                            if (jsonObject != null) {

                                CaptivePortalRegistry captivePortalRegistry = CaptivePortalRegistry.getInstance(CaptivePortalDownloader.this.context);

                                // Parsing with loadFiles false leaves javaScript null on the new
                                // entries; their scripts arrive later in downloadJavaScripts. A
                                // null result (bad JSON or an empty Data array) leaves the
                                // download list empty.
                                HashMap<String, CaptivePortalRegistry.CaptivePortalDetails> newCaptivePortalDetails = CaptivePortalRegistry.parsePortals(CaptivePortalDownloader.this.context, jsonObject.toString(), false);
                                Logger.logTagged("captive", "getAllCaptiveList onSuccess newCaptivePortalDetails : " + newCaptivePortalDetails + (newCaptivePortalDetails == null ? "" : newCaptivePortalDetails.size()));
                                ArrayList<CaptivePortalRegistry.CaptivePortalDetails> requiredDownloadList = new ArrayList<>();
                                if (newCaptivePortalDetails != null && !newCaptivePortalDetails.isEmpty()) {

                                    Set<String> keys = newCaptivePortalDetails.keySet();
                                    for (String key : keys) {
                                        // The try covers one key at a time, so an exception for
                                        // one portal, such as a null stored version in the
                                        // comparison below, is logged and the loop moves on to the
                                        // next key.
                                        try {
                                            Logger.logTagged("captive", "key : " + key);
                                            CaptivePortalRegistry.CaptivePortalDetails oldCaptiveDetails = captivePortalRegistry.getPortal(key);

                                            CaptivePortalRegistry.CaptivePortalDetails newCaptiveDetails = newCaptivePortalDetails.get(key);
                                            Logger.logTagged("captive", "oldCaptiveDetails : " + oldCaptiveDetails);
                                            if (oldCaptiveDetails != null)
                                                Logger.logTagged("captive", "oldCaptiveDetails version : " + oldCaptiveDetails.getVersion() + ", getJavaScript() : " + oldCaptiveDetails.getJavaScript());
                                            if (newCaptiveDetails != null)
                                                Logger.logTagged("captive", "newCaptiveDetails version : " + newCaptiveDetails.getVersion());
                                            Logger.logTagged("captive", "newCaptiveDetails : " + newCaptiveDetails);
                                            // A portal needs a fresh script when nothing is stored
                                            // for it, the stored script is null or empty, or the
                                            // versions differ ignoring case. For example, stored
                                            // "2" and listed "2" with a script present is skipped,
                                            // while stored "2" and listed "3" is replaced and
                                            // queued.
                                            if ((oldCaptiveDetails == null || oldCaptiveDetails.getJavaScript() == null || oldCaptiveDetails.getJavaScript().isEmpty() || !oldCaptiveDetails.getVersion().equalsIgnoreCase(newCaptiveDetails.getVersion()))) {
                                                if (oldCaptiveDetails != null) {
                                                    // The old file is deleted before the entry is
                                                    // replaced, because the new details may name a
                                                    // different file.
                                                    FileStorage.deleteFile(CaptivePortalDownloader.this.context, oldCaptiveDetails.getFile());
                                                }

                                                // The new entry replaces the old one at once, before
                                                // its script is downloaded, so until then
                                                // getJavaScript() on it returns null.
                                                captivePortalRegistry.putPortal(key, newCaptiveDetails);
                                                requiredDownloadList.add(newCaptiveDetails);

                                            }
                                        } catch (Exception exp) {
                                            Logger.logTagged("captive", "processing failed for key : " + key + ", " + exp);
                                        }
                                    }

                                }

                                Logger.logTagged("captive", "requiredDownloadList.size : " + requiredDownloadList.size());
                                // The raw list is saved only when something changed, under the
                                // name that loadPortals reads at startup. The next launch then
                                // parses this same list and reads the scripts back from their
                                // files.
                                if(requiredDownloadList.size()>0) {
                                    //write file in case dynamic object is changed
                                    FileStorage.writeFile(CaptivePortalDownloader.this.context, "captive_portals.javaScript", jsonObject.toString());

                                    downloadJavaScripts(requiredDownloadList);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseBody, throwable);
                            Logger.logTagged("captive", "getAllCaptiveList onFailure");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray jSonArray) {
                            super.onFailure(statusCode, headers, throwable, jSonArray);
                            Logger.logTagged("captive", "getAllCaptiveList onFailure");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {

                            Logger.logTagged("captive", "getAllCaptiveList onFailure");
                        }
                    });

        }
    }

    /**
     * Starts a fetch thread unless one seems to be running. This check reads runningTask without
     * the lock; run() checks again under the lock, so a thread started in a race simply exits.
     */
    public static void startDownload(Context context){

        Logger.logTagged("captive", "download : " + runningTask);

        if(runningTask == null) {
            CaptivePortalDownloader task = new CaptivePortalDownloader(context);
            task.start();
        }
    }



    /**
     * Fetches each queued portal's script from its File path, one after another, each blocking on
     * a SyncHttpClient. A failed download is only logged, so that portal keeps a null script, and
     * the null script gets it queued again on the next list fetch.
     */
    private void downloadJavaScripts(ArrayList<CaptivePortalRegistry.CaptivePortalDetails> details) {
        Logger.logTagged("captive", "downloadCaptivePortalJavaScripts");
        for (CaptivePortalRegistry.CaptivePortalDetails captivePortalDetail : details) {
            SyncHttpClient client = new SyncHttpClient();
            client.setEnableRedirects(false, true, true);
            Logger.logTagged("captive", "https://captive-storage.example/captivedata/" + captivePortalDetail.getFile());
            client.get(context, UrlUtils.host("https://captive-storage.example/captivedata/" + captivePortalDetail.getFile()),
                    new com.loopj.android.http.AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            if (responseBody != null) {
                                // Decodes the body with the platform default charset.
                                String responseString = new String(responseBody);
                                Logger.logTagged("captive", "downloadCaptivePortalJavaScripts onSuccess : " + responseString);

                                if (responseString != null) {
                                    // The script is attached in memory by the portal's key, which
                                    // is its title, and written to the file named in the entry.
                                    // That is the file parsePortals reads back when loadFiles is
                                    // true.
                                    CaptivePortalRegistry.getInstance(CaptivePortalDownloader.this.context).setPortalJavaScript(captivePortalDetail.getKey(), responseString);
                                    FileStorage.writeFile(CaptivePortalDownloader.this.context, captivePortalDetail.getFile(), responseString);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {

                            Logger.logTagged("captive", "downloadCaptivePortalJavaScripts onFailure");
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                        }
                    });
        }
    }
}
