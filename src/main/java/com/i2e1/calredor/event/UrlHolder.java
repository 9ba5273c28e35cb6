/*
 * Holds a URL string that is given at construction and returned by getUrl.
 */
package com.i2e1.calredor.event;

public class UrlHolder {
    private String url;

    public UrlHolder(String url, String type) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
