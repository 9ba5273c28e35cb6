/*
 * Stateless class: its instances carry no data beyond their type.
 */
package com.i2e1.calredor.event;

public class ProfileMarker {
    public ProfileMarker() {
    }
}
