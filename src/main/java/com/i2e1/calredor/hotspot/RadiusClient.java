/*
 * Sends a request as an HTTP GET to the given IP on the port from UrlUtils.port, with each
 * name/value pair carried as a lower-cased header. The result is null when the server answers
 * successfully with an access-accept header. When it succeeds without one, the result is the
 * reply-message header's value. ERROR_UNKNOWN is returned on HTTP failure, on a success with
 * neither header, or on any exception.
 */
package com.i2e1.calredor.hotspot;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.NameValuePair;

import com.i2e1.swapp.util.UrlUtils;

import java.util.ArrayList;

public class RadiusClient {
    private final String clientName = "RADIUS-CLIENT";
    String serverAddress;
    int port;

    public RadiusClient(String ip) {
        serverAddress = ip;
        port = UrlUtils.port(1814);
    }

    public String sendRequest(ArrayList<NameValuePair> nameValuePairs) {
        try {
            // SyncHttpClient runs the handler callbacks before get returns, so the one-element
            // array can be read straight after the call.
            com.loopj.android.http.SyncHttpClient client = new com.loopj.android.http.SyncHttpClient();
            for (NameValuePair param : nameValuePairs) {
                client.addHeader(param.getName().toLowerCase(), param.getValue());
            }
            final String[] replies = new String[1];

            client.get("http://" + serverAddress + ":" + port, new com.loopj.android.http.AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    replies[0] = "ERROR_UNKNOWN";
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    for (Header header : headers) {
                        if (header.getName().equals("access-accept")) {
                            return;
                        }
                    }
                    replies[0] = extractReplyMessage(headers);
                }
            });
            // null means no reply message was recorded
            return replies[0];
        } catch (Exception e) {
            e.printStackTrace();
            return "ERROR_UNKNOWN";
        }
    }

    private String extractReplyMessage(Header[] headers) {
        for (Header header : headers) {
            if (header.getName().equals("reply-message")) {
                return header.getValue();
            }
        }
        return "ERROR_UNKNOWN";
    }
}
