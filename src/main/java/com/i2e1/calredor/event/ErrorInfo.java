/*
 * Holds an error message, free-text details and an ErrorType, all set at construction. Only the
 * message and the type have getters.
 */
package com.i2e1.calredor.event;

public class ErrorInfo {
    private String message;
    private String details;
    private ErrorType errorType;

    public ErrorInfo(String message, String details, ErrorType errorType) {
        this.message = message;
        this.details = details;
        this.errorType = errorType;

        // A null type falls back to UNKNOWN, so getErrorType never returns null and callers can
        // switch on it directly.
        if (errorType == null) {
            this.errorType = ErrorType.UNKNOWN;
        }
    }

    public String getMessage() {
        return message;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public enum ErrorType {
        UNKNOWN,
        PAYMENT_URL_NOT_FOUND,
        CP_CALL_FAILED,
        WANI_DETAILS_NOT_FOUND,
        NO_LOGIN_REQUIRED
    }
}
