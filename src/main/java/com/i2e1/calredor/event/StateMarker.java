/*
 * Stateless class with no fields: only its type distinguishes it.
 */
package com.i2e1.calredor.event;

public class StateMarker {
    public StateMarker() {
    }
}
