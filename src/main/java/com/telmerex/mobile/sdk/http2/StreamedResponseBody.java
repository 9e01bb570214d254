package com.telmerex.mobile.sdk.http2;

import com.telmerex.mobile.sdk.http.Headers;
import com.telmerex.mobile.sdk.http.MediaType;
import com.telmerex.mobile.sdk.http.ResponseBody2;
import com.telmerex.mobile.sdk.io.BodySource;

public final class StreamedResponseBody extends ResponseBody2 {

    private final Headers headers;
    private final BodySource source;

    public StreamedResponseBody(Headers headers, BodySource source) {
        this.headers = headers;
        this.source = source;
    }

    @Override public MediaType contentType() {
        String type = headers.get("Content-Type");
        // Null when the response has no Content-Type header.
        return type != null ? MediaType.parse(type) : null;
    }

    @Override public long contentLength() {
        // Returns -1 when Content-Length is missing or not numeric.
        return HttpHeaders.headersLength(headers);
    }

    @Override public BodySource source() {
        return source;
    }
}
