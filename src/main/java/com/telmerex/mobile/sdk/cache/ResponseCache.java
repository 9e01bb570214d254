package com.telmerex.mobile.sdk.cache;

import com.telmerex.mobile.sdk.http.Request;
import com.telmerex.mobile.sdk.http.Response;

import java.io.IOException;

/**
 * Storage behind CacheInterceptor. Get returns null when there is no entry, and a null from put
 * leaves the response uncached.
 */
public interface ResponseCache {
    CacheRequest put(Response response) throws IOException;

    void remove(Request request) throws IOException;

    Response get(Request request) throws IOException;

    void trackConditionalHit();

    void update(Response cached, Response network);

    void trackStrategy(CacheStrategy strategy);
}
