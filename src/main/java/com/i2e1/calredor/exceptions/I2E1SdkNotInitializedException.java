/*
 * Checked exception with only a no-argument constructor and no state.
 */
package com.i2e1.calredor.exceptions;

public class I2E1SdkNotInitializedException extends Exception {
    public I2E1SdkNotInitializedException() {
    }
}
