package com.i2e1.swapp.event;

/**
 * Posted when the area details (UserPrefs.getAreaDetails) were fetched again.
 */
public class AreaDetailsUpdatedEvent {
}
