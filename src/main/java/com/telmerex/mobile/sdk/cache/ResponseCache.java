/*
 * Storage contract the interceptor relies on: get, put and remove entries per request, update one
 * after a 304, and record strategy decisions and conditional hits.
 */
package com.telmerex.mobile.sdk.cache;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.cache.CacheStrategy;

import java.io.IOException;

public interface ResponseCache {
    CacheRequest put(Response response) throws IOException;

    void remove(Request request) throws IOException;

    Response get(Request request) throws IOException;

    void trackConditionalHit();

    void update(Response cached, Response network);

    void trackStrategy(CacheStrategy strategy);
}
