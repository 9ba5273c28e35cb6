/*
 * Keeps an in-memory map of captive portal descriptions, keyed by title, inside a singleton that
 * is created lazily. On first access it reads the saved list JSON from storage, parses it, and
 * reads each portal's script from that portal's own file. parsePortals turns list JSON into a new
 * map; the downloader also calls it, with file loading off. putPortal and setPortalJavaScript then
 * change the shared map in place.
 */
package com.i2e1.calredor.others;

import android.content.Context;

import com.i2e1.calredor.support.FileStorage;
import com.i2e1.swapp.util.Logger;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptivePortalRegistry {
    /**
     * True only when the startup load found a stored list that parsed into at least one portal;
     * putPortal does not change it.
     */
    public boolean dataAvailable;

    public HashMap<String, CaptivePortalDetails> portals; //keyed by portal title

    /**
     * Set once by getInstance and never reset in this class.
     */
    private static CaptivePortalRegistry instance;
    private Context context;

    private CaptivePortalRegistry(Context context) {
        this.context = context;
    }

    public static CaptivePortalRegistry getInstance(Context context){
        if(instance == null){

            // Stores the application context rather than the caller's, so the static singleton
            // doesn't keep an Activity alive.
            instance = new CaptivePortalRegistry(context.getApplicationContext());
            instance.loadPortals();

        }
        return instance;
    }

    /**
     * Runs from getInstance while portals is still null. A missing file, unparsable JSON or an
     * empty Data array leaves portals null and dataAvailable false.
     */
    private void loadPortals(){
        Logger.logTagged("captive", "initializeCaptivePortalList : " + portals);


        if(portals == null) {
            String data = FileStorage.readFile(context, "captive_portals.javaScript");
            if(data!=null) {
                HashMap<String, CaptivePortalDetails> portalHashMap = CaptivePortalRegistry.parsePortals(context, data, true);
                Logger.logTagged("captive", "initializeCaptivePortalList parse result : " +  portalHashMap);
                if (portalHashMap != null && !portalHashMap.isEmpty()) {
                    dataAvailable = true;

                    if (portals == null) {
                        portals = new HashMap<>();
                    } else {
                        portals.clear();
                    }

                    portals.putAll(portalHashMap);

                } else {
                    dataAvailable = false;
                }
            }else{
                dataAvailable = false;
            }
            Logger.logTagged("captive", "initializeCaptivePortalList isDataAvailable : " +  dataAvailable);
        }
    }

    /**
     * Returns null for a null name, when nothing has been loaded, or for an unknown title.
     */
    public CaptivePortalDetails getPortal(String portalName){

        if(portalName!=null && portals != null && portals.containsKey(portalName)){
            return portals.get(portalName);
        }else{
            return null;
        }
    }

    /**
     * Creates the map on first use, so portals can be added even when nothing was stored; an
     * existing entry with the same title is replaced.
     */
    public void putPortal(String portalName, CaptivePortalDetails portal){
        if(portals == null)
            portals = new HashMap<>();

        portals.put(portalName,portal);
    }

    /**
     * Does nothing for a title that is not in the map, so a script can only be attached to a
     * portal that has already been put.
     */
    public void setPortalJavaScript(String portalName, String javaScript){
        if(portals != null && portals.containsKey(portalName)){
            portals.get(portalName).setJavaScript(javaScript);
        }
    }



    /**
     * Reads the Data array of the list JSON into a new map keyed by each item's Title; duplicate
     * titles keep the last item. Bad JSON, a missing Data array, or any missing required string
     * field throws JSONException, which is caught, and the whole result becomes null rather than a
     * partial map. An empty Data array also returns null, but if every item is skipped for its
     * File the result is an empty map.
     */
    public static HashMap<String, CaptivePortalDetails> parsePortals(Context context, String data, boolean loadFiles){

        try {

            JSONObject jsonObject = new JSONObject(data);
            JSONArray jsonArray = jsonObject.getJSONArray("Data");
            if (jsonArray != null && jsonArray.length() > 0) {
                HashMap<String, CaptivePortalDetails> portalHashMap = new HashMap<>();
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject item = jsonArray.getJSONObject(index);

                    // Skips items whose File is empty, absolute or has a .. segment, because that
                    // name is used both as a local file name and as part of the download URL.
                    if (!isRelativeFilePath(item.getString("File"))) {
                        Logger.logTagged("captive", "skipping portal with invalid file : " + item.getString("File"));
                        continue;
                    }

                    CaptivePortalDetails captivePortalDetails = new CaptivePortalDetails();
                    captivePortalDetails.setTitle(item.getString("Title"));
                    captivePortalDetails.setFile(item.getString("File"));
                    captivePortalDetails.setUrl(item.getString("Url"));
                    captivePortalDetails.setVersion(item.getString("Version"));
                    captivePortalDetails.setSmsSenderId(item.getString("SMS_Sender_Id"));
                    captivePortalDetails.setKeywords(item.getString("Keywords"));

                    // OTP_Length is optional, and a value that can't be read as an int becomes 4.
                    // A missing or zero value also becomes 4 below, so 6 gives 6, "abc" gives 4
                    // and 0 gives 4.
                    if(item.has("OTP_Length")){
                        try{
                            captivePortalDetails.setOtpLength(item.getInt("OTP_Length"));
                        }catch ( JSONException j){
                            captivePortalDetails.setOtpLength(4);
                        }

                    }

                    if(captivePortalDetails.getOtpLength() == 0)
                        captivePortalDetails.setOtpLength(4);


                    captivePortalDetails.setKey(captivePortalDetails.title);

                    if(loadFiles){
                        Logger.logTagged("captive", "captiveDetails.getFile() : " + captivePortalDetails.getFile());
                        // With loadFiles set, each portal's script is read from the file that
                        // portal names.
                        captivePortalDetails.setJavaScript(FileStorage.readFile(context, captivePortalDetails.getFile()));
                    }
                    portalHashMap.put(captivePortalDetails.key, captivePortalDetails);
                }

                return portalHashMap;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Accepts only non-empty relative paths with no .. segment, splitting on both / and \. For
     * example, "portals/a.js" passes, while "/data/a.js" and "x/../a.js" fail.
     */
    private static boolean isRelativeFilePath(String file) {
        if (file == null || file.isEmpty() || new File(file).isAbsolute()) {
            return false;
        }
        for (String part : file.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }


    /**
     * Holds one portal's fields from the list JSON plus its downloaded script; parsePortals sets
     * key to the title.
     */
    public static class CaptivePortalDetails {
        private String title;
        private String file;
        private String url;
        private String version;
        private String smsSenderId;
        private String keywords;
        private String javaScript;
        private String key;
        /**
         * Stays 0 until set; parsePortals replaces 0 with 4.
         */
        private int otpLength;

        public void setTitle(String title) {
            this.title = title;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setSmsSenderId(String smsSenderId) {
            this.smsSenderId = smsSenderId;
        }

        public String getKeywords() {
            return keywords;
        }

        public void setKeywords(String keywords) {
            this.keywords = keywords;
        }

        public String getJavaScript() {
            return javaScript;
        }

        public void setJavaScript(String javaScript) {
            this.javaScript = javaScript;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public int getOtpLength() {
            return otpLength;
        }

        public void setOtpLength(int otpLength) {
            this.otpLength = otpLength;
        }
    }
}
