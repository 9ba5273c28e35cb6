/*
 * Holds one HotspotSession reference, set in the constructor and returned by getHotspot.
 */
package com.i2e1.calredor.event;

import com.i2e1.calredor.hotspot.HotspotSession;

public class HotspotHolder {

    private HotspotSession hotspot;

    public HotspotHolder(HotspotSession hotspot) {
        this.hotspot = hotspot;
    }

    public HotspotSession getHotspot() {
        return hotspot;
    }
}
