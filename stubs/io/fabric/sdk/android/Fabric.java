/*
 * Stand-in for Fabric (not available here): with() starts nothing and only records that Fabric was set up, which
 * isInitialized() then reports.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null)
            instance = new Fabric();
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }
}
