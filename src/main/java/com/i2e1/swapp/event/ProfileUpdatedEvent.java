package com.i2e1.swapp.event;

/**
 * Posted when the user's profile was saved on the server.
 */
public class ProfileUpdatedEvent {
}
