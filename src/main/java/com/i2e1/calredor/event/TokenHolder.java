/*
 * Wraps a single token string that is set at construction and returned by getToken.
 */
package com.i2e1.calredor.event;

public class TokenHolder {
    private String token;

    public TokenHolder(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
