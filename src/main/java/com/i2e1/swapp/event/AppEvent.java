package com.i2e1.swapp.event;

/**
 * General app event.
 */
public class AppEvent {
}
