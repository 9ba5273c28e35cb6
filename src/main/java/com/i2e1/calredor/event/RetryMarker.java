/*
 * Stateless class: an instance carries no data beyond its own type.
 */
package com.i2e1.calredor.event;

public class RetryMarker {
    public RetryMarker() {
    }
}
