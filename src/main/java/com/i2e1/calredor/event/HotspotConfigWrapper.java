/*
 * Stores one HotspotSessionManager.HotspotState reference that is passed to its constructor.
 */
package com.i2e1.calredor.event;

import com.i2e1.calredor.hotspot.HotspotSessionManager;

public class HotspotConfigWrapper {

    private HotspotSessionManager.HotspotState config;

    public HotspotConfigWrapper(HotspotSessionManager.HotspotState config) {
        this.config = config;
    }
}
