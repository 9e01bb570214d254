package com.telmerex.mobile.sdk.http2;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Timeout;

import java.io.IOException;

/**
 * A request runs through these in order: write headers, optional body, finishRequest, read
 * headers, open body.
 */
public interface HttpExchange {

    void cancel() throws IOException;

    void writeRequestHeaders(Request request) throws IOException;

    void finishRequest() throws IOException;

    ResponseBody openResponseBody(Response response) throws IOException;

    Response.Builder readResponseHeaders(boolean expectContinue) throws IOException;

    Timeout createRequestBody(Request request, long contentLength);
}
