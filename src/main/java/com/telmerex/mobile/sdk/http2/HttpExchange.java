package com.telmerex.mobile.sdk.http2;

import com.telmerex.mobile.sdk.http.HttpRequest;
import com.telmerex.mobile.sdk.http.HttpResponse;
import com.telmerex.mobile.sdk.http.ResponseBody2;
import com.telmerex.mobile.sdk.io.Timeout;

import java.io.IOException;

/**
 * ExchangeInterceptor calls these in order: write headers, optional body, finishRequest, read
 * headers, open body.
 */
public interface HttpExchange {

    void cancel() throws IOException;

    void writeRequestHeaders(HttpRequest request) throws IOException;

    void finishRequest() throws IOException;

    ResponseBody2 openResponseBody(HttpResponse response) throws IOException;

    HttpResponse.ResponseBuilder readResponseHeaders(boolean expectContinue) throws IOException;

    Timeout createRequestBody(HttpRequest request, long contentLength);
}
