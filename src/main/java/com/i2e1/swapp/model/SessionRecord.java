/*
 * A saved listing entry keyed by the listing id. It has two flags and a last-modified time kept
 * both as milliseconds and as dd/MM/yyyy text. Several alias setters write the same fields:
 * setListingId and setBssid write key, setSaved writes active, and setSynced writes visible.
 */
package com.i2e1.swapp.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class SessionRecord {

    private String key;
    private boolean visible;
    private boolean active;
    private long lastModifiedMillis;
    private String lastModifiedText = "";

    private ListingMarker details;

    public SessionRecord() {
    }

    /**
     * The key is read first, so if it is missing both flags stay false and details stays null. If
     * only "milliseconds" is missing, the key, flags and details are set, while the time stays 0
     * and its text stays "".
     */
    public SessionRecord(JSONObject jObj) {

        try {
            key = jObj.getString("key");
            active = true;
            visible = true;

            details = new ListingMarker(jObj);

            long sessionMillis = jObj.getLong("milliseconds");

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(sessionMillis);

            setLastModifiedDate(sessionMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The key of a bookmark is the listing id (the BSSID of its Wi-Fi). */
    public void setListingId(String listingId) {
        this.key = listingId;
    }

    public void setBssid(String bssid) {
        // Writes the same key as setKey and setListingId.
        this.key = bssid;
    }

    public void setTimestamp(long milliSeconds) {
        setLastModifiedDate(milliSeconds);
    }

    public long getLastModifiedMillis() {
        return lastModifiedMillis;
    }

    public String getLastModifiedText() {
        return lastModifiedText;
    }

    /**
     * The milliseconds are always stored, but the text is updated only for positive values, so
     * passing 0 or a negative number keeps the previous text. Formatting uses the default time
     * zone; in UTC, 86,400,000 gives 02/01/1970.
     */
    public void setLastModifiedDate(long milliSeconds) {

        com.i2e1.swapp.util.Logger.logTagged("fatal", "lastModifiedDate : " + milliSeconds);

        this.lastModifiedMillis = milliSeconds;

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        if (this.lastModifiedMillis > 0) {
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(milliSeconds);
                this.lastModifiedText = sdf.format(calendar.getTime());

                com.i2e1.swapp.util.Logger.logTagged("fatal", "lastModifiedDateText : " + lastModifiedText);
            } catch (Exception ee) {
                //ignore
            }
        }

    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Saved (bookmarked) is kept as the active flag. */
    public boolean isSaved() {
        return active;
    }

    public void setSaved(boolean saved) {
        this.active = saved;
    }

    /** Synced with the server is kept as the visible flag (column sync_status). */
    public void setSynced(boolean synced) {
        // Shares its field with setVisible and isVisible.
        this.visible = synced;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public ListingMarker getDetails() {
        return details;
    }

    public void setDetails(ListingMarker details) {
        this.details = details;
    }

}
