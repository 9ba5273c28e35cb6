package com.i2e1.swapp.events;

/**
 * Posted when the weather of the area was retrieved.
 */
public class WeatherRetrievedEvent {
}
