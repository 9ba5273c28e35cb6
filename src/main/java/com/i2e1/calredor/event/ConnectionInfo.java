/*
 * Holds a network name, its password, a WifiClient connection status and a message. All four are
 * fixed at construction and read through getters, with no setters.
 */
package com.i2e1.calredor.event;

import com.calredor.wifi.WifiClient;

public class ConnectionInfo {
    private String name;
    private String password;
    private WifiClient.ConnectionStatus status;
    private String message;

    public ConnectionInfo(String name, String password, WifiClient.ConnectionStatus status, String message) {
        this.name = name;
        this.password = password;
        this.status = status;
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public WifiClient.ConnectionStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
