/*
 * Holds aggregated usage figures for one period. The period is given by a cumulative range and a
 * granularity, and the totals sit in public fields that callers set directly. It starts at OVERALL
 * and DAY with every number 0.
 */
package com.i2e1.swapp.model;

import java.io.Serializable;

public class UsageStats implements Serializable {

    public enum CumulativeType {
        TODAY, THIS_WEEK, THIS_MONTH, THIS_YEAR, LAST_30_DAYS, OVERALL
    }

    public enum GranularType {
        DAY, WEEK, MONTH, YEAR
    }

    public CumulativeType cumulative = CumulativeType.OVERALL;
    public GranularType granular = GranularType.DAY;

    public long startTime = 0;

    public long totalUpload = 0;
    public long totalDownload = 0;
    /**
     * Stored independently; nothing here keeps it equal to totalUpload + totalDownload.
     */
    public long totalData = 0;
    public long totalDuration = 0;

    @Override
    public String toString() {
        return "( CumulativeType : " + cumulative
            + " GranularType : " + granular
            + " startTime : " + startTime
            + " totalUpload : " + totalUpload
            + " totalDownload : " + totalDownload
            + " totalData : " + totalData
            + " totalDuration : " + totalDuration + ")";
    }
}
