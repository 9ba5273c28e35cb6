/*
 * Holds a title string and a detail string, both fixed at construction and exposed through
 * getters.
 */
package com.i2e1.calredor.event;

public class MessageInfo {
    private String title;
    private String detail;

    public MessageInfo(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }
}
