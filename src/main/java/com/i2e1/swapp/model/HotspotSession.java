/*
 * Serializable holder for one hotspot session. It covers the access point, the consumer device,
 * byte counts, start and end times, SSID, an active flag and a note. It has no logic beyond
 * accessors and a one-line summary in toString. All of its field types are Serializable, so
 * default Java serialization can write the whole object.
 */
package com.i2e1.swapp.model;

import java.io.Serializable;
import java.util.Calendar;

public class HotspotSession implements Serializable {

    private String nasId;
    private String nasAddress;
    private String nasMac;
    private String consumerSessionId;
    private String consumerIp;
    private String consumerMac;
    private String consumerMobile;
    /**
     * The counters are in bytes; toString divides them by 1024 only for display.
     */
    private long uploadBytes;
    private long downloadBytes;
    /**
     * The date string and sessionStartCalendar are set separately, and nothing here keeps them in
     * step; setting one leaves the other unchanged.
     */
    private String sessionStartDate;
    private Calendar sessionStartCalendar;
    /**
     * The same applies to the end date string and sessionEndCalendar.
     */
    private String sessionEndDate;
    private Calendar sessionEndCalendar;
    private String ssid;
    /**
     * Exposed only through its setter here; toString does not include it.
     */
    private boolean sessionActive;
    private String sessionNote;

    public void setNasAddress(String nasAddress) {
        this.nasAddress = nasAddress;
    }

    public void setConsumerSessionId(String consumerSessionId) {
        this.consumerSessionId = consumerSessionId;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    public void setConsumerIp(String consumerIp) {
        this.consumerIp = consumerIp;
    }

    public void setConsumerMobile(String consumerMobile) {
        this.consumerMobile = consumerMobile;
    }

    public String getNasMac() {
        return nasMac;
    }

    public void setNasMac(String nasMac) {
        this.nasMac = nasMac;
    }

    public long getUploadBytes() {
        return uploadBytes;
    }

    public void setUploadBytes(long uploadBytes) {
        this.uploadBytes = uploadBytes;
    }

    public long getDownloadBytes() {
        return downloadBytes;
    }

    public void setDownloadBytes(long downloadBytes) {
        this.downloadBytes = downloadBytes;
    }

    public String getSessionStartDate() {
        return sessionStartDate;
    }

    public void setSessionStartDate(String sessionStartDate) {
        this.sessionStartDate = sessionStartDate;
    }

    public Calendar getSessionStartCalendar() {
        return sessionStartCalendar;
    }

    public void setSessionStartCalendar(Calendar sessionStartCalendar) {
        this.sessionStartCalendar = sessionStartCalendar;
    }

    public String getSessionEndDate() {
        return sessionEndDate;
    }

    public void setSessionEndDate(String sessionEndDate) {
        this.sessionEndDate = sessionEndDate;
    }

    public Calendar getSessionEndCalendar() {
        return sessionEndCalendar;
    }

    public void setSessionEndCalendar(Calendar sessionEndCalendar) {
        this.sessionEndCalendar = sessionEndCalendar;
    }

    public String getSessionNote() {
        return sessionNote;
    }

    public void setSessionNote(String sessionNote) {
        this.sessionNote = sessionNote;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public String toString() {
        // The byte counts are shown in kilobytes using integer division, which truncates: 1,500
        // downloaded bytes print as 1 and 1,023 print as 0. The Calendar fields, sessionActive and
        // sessionNote are left out.
        return "( nasid : " + nasId
            + " consumerSessionId : " + consumerSessionId
            + " consumerMobile : " + consumerMobile
            + " consumerMac : " + consumerMac
            + " dataDownload : " + (downloadBytes / 1024)
            + " dataUpload : " + (uploadBytes / 1024)
            + " sessionStartDate : " + sessionStartDate
            + " sessionEndDate : " + sessionEndDate
            + " ssid : " + ssid + ")";
    }

}
