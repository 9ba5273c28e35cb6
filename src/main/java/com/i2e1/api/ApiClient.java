package com.i2e1.api;

import android.content.Context;
import android.os.Looper;

import com.i2e1.a.request.ApiRequest;
import com.i2e1.api.response.BaseResponse;
import com.i2e1.swapp.util.UrlUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import javax.net.ssl.SSLException;

/**
 * Sends an {@link ApiRequest} and hands the reply body to a {@link ResponseCallback}.
 * On a thread without a Looper the request runs synchronously (the callback has run when sendRequest returns);
 * otherwise it runs in the background and the callback runs on the main thread.
 */
public class ApiClient {

    public interface ResponseCallback {
        void onSuccess(String response);

        void onError(BaseResponse error);
    }

    private final boolean connectionPollerOn;
    private final AsyncHttpClient asyncClient = new AsyncHttpClient();
    private final SyncHttpClient syncClient = new SyncHttpClient();

    public ApiClient(boolean connectionPollerOn) {
        this.connectionPollerOn = connectionPollerOn;
    }

    public RequestHandle sendRequest(final Context context, ApiRequest request, final ResponseCallback callback) {
        AsyncHttpClient client = Looper.myLooper() == null ? syncClient : asyncClient;
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                callback.onSuccess(body == null ? "" : new String(body, Charset.forName("UTF-8")));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                callback.onError(errorFor(context, error));
            }
        };
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            return client.get(context, request.getUrl(), request.getParams(), handler);
        }
        HttpEntity body = request.getBody();
        if (body != null) {
            return client.post(context, request.getUrl(), body, request.getContentType(), handler);
        }
        return client.post(context, request.getUrl(), request.getParams(), handler);
    }

    private static BaseResponse errorFor(Context context, Throwable error) {
        if (context != null && !UrlUtils.isNetworkAvailable(context)) {
            return BaseResponse.notConnected();
        }
        if (error instanceof SocketTimeoutException || error instanceof ConnectTimeoutException) {
            return BaseResponse.slowInternet();
        }
        if (error instanceof SSLException) {
            return BaseResponse.sslHandshakeFailed();
        }
        if (error instanceof UnknownHostException || error instanceof ConnectException || error instanceof NoHttpResponseException) {
            return BaseResponse.serverUnreachable();
        }
        return BaseResponse.genericError();
    }
}
