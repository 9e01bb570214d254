/*
 * Wraps an already open byte source as an OkHttp response body, taking type and length from the
 * given headers. Content-Type is parsed on each call and gives null when absent. A missing or
 * unparsable Content-Length gives -1.
 */
package com.telmerex.mobile.sdk.http2;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;

public final class StreamedResponseBody extends ResponseBody {

    private final Headers headers;
    private final BufferedSource source;

    public StreamedResponseBody(Headers headers, BufferedSource source) {
        this.headers = headers;
        this.source = source;
    }

    @Override public MediaType contentType() {
        String type = headers.get("Content-Type");
        return type != null ? MediaType.parse(type) : null;
    }

    @Override public long contentLength() {
        return HttpHeaders.headersLength(headers);
    }

    @Override public BufferedSource source() {
        return source;
    }
}
