/*
 * Maps each feature to a fixed integer code and back. fromCode scans every constant and returns
 * OTHERS when nothing matches, so code 0 and any unknown code give the same result.
 */
package com.i2e1.swapp.types;

public enum FeatureType {
    OTHERS(0),
    GET_WIFI(1),
    MAP(2),
    HISTORY(3),
    GOOGLE_PLAY(4),
    LOGIN(5),
    INVITE(6),
    CHROME_TAB(7);

    private int code;

    private FeatureType(int code ) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static FeatureType fromCode(int code) {
        for(FeatureType type:FeatureType.values()){
            if(type.getCode()==code){
                return type;
            }
        }
        return OTHERS;
    }
}
