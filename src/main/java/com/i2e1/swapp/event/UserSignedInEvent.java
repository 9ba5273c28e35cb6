package com.i2e1.swapp.event;

/**
 * Posted when the user has signed in.
 */
public class UserSignedInEvent {
}
