package com.i2e1.calredor.event;

public class MessageInfo {
    private String title;
    private String detail;

    public MessageInfo() {
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }
}
