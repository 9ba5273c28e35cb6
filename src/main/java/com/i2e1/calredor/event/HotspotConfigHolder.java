/*
 * Holds one HotspotSessionManager.HotspotState reference, set in the constructor and returned
 * unchanged by getConfig.
 */
package com.i2e1.calredor.event;

import com.i2e1.calredor.hotspot.HotspotSessionManager;

public class HotspotConfigHolder {

    private HotspotSessionManager.HotspotState config;

    public HotspotConfigHolder(HotspotSessionManager.HotspotState config) {
        this.config = config;
    }

    public HotspotSessionManager.HotspotState getConfig() {
        return config;
    }
}
