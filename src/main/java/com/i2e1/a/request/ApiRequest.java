/*
 * Contract shared by each request class here: a URL, an HTTP method, and either a JSON body or
 * form parameters with a matching content type.
 */
package com.i2e1.a.request;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

public interface ApiRequest {

    String getUrl();

    String getMethod();

    HttpEntity getBody();

    RequestParams getParams();

    String getContentType();

}
