package com.i2e1.api.response;

import java.io.Serializable;

/**
 * The area details from FetchAreaDetails (IsArea51Param); kept through the same pref as a {@link SavedLocation},
 * whose {@code location} is the point the details were fetched for.
 */
public class AppSettings extends SavedLocation {

    public boolean isListingLocation;

    public String areaName;

    public String pincode;

    public int effectiveRadius;

    public int markerLimit;

    /** When the details were fetched (ms). */
    public long updatedAt;

    public Weather weather = new Weather();

    /** Not sent by the area endpoint. */
    public String title;

    /** What the map's nearby list matches (LocalDatabaseUtils.searchMarkers); empty matches every place. */
    public String searchQuery = "";

    public static class Weather implements Serializable {

        public String locationName;

        public String weatherType;

        public String temperature;

        public String iconUrl;

        public String ldpiIconUrl;

        public String mdpiIconUrl;

        public String hdpiIconUrl;

        public String xhdpiIconUrl;

        public String xxhdpiIconUrl;

        public String xxxhdpiIconUrl;
    }
}
