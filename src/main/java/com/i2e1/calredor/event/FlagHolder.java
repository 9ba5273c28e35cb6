/*
 * Wraps a single boolean flag that is fixed at construction and read through getEnabled.
 */
package com.i2e1.calredor.event;

public class FlagHolder {
    private boolean enabled;

    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
