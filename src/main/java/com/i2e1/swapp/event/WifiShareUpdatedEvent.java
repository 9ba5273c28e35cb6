package com.i2e1.swapp.event;

/**
 * Posted when a shared Wi-Fi was added, changed or removed.
 */
public class WifiShareUpdatedEvent {
}
