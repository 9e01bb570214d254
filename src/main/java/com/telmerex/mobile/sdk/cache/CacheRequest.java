package com.telmerex.mobile.sdk.cache;

import com.telmerex.mobile.sdk.io.Sink;

import java.io.IOException;

/**
 * One cache write in progress. A null body means nothing is stored, and abort discards the entry.
 */
public interface CacheRequest {
    Sink getBody() throws IOException;

    void abort();
}
