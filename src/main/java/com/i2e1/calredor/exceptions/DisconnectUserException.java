/*
 * Checked exception with no message, cause or fields of its own.
 */
package com.i2e1.calredor.exceptions;

public class DisconnectUserException extends Exception {
    public DisconnectUserException() {
    }
}
