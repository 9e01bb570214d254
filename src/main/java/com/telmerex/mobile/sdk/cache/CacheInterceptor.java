/*
 * Serves HTTP responses from an optional ResponseCache inside an OkHttp interceptor chain, using
 * OkHttp's CacheStrategy to choose between a cached response, a network call, or both. intercept
 * looks up a candidate, lets the strategy decide, and then answers 504, returns the cached copy,
 * or proceeds to the network. A 304 reply merges the network headers into the cached response and
 * updates the store. Other network replies with a body are offered to the cache through putToCache
 * and wrapped by cacheResponse, so the body is teed into the cache sink as the caller reads it.
 */
package com.telmerex.mobile.sdk.cache;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import com.telmerex.mobile.sdk.http2.HttpHeaders;
import okhttp3.internal.cache.CacheStrategy;
import okhttp3.internal.http.HttpMethod;
import okhttp3.internal.http.RealResponseBody;
import okhttp3.internal.Internal;
import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;
import okio.Source;
import okio.Timeout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

public final class CacheInterceptor implements Interceptor {
    /**
     * May be null. Every store call made without a null check is reached only with a cached
     * response, and that exists only when a cache is present.
     */
    final ResponseCache cache;

    public CacheInterceptor(ResponseCache responseCache) {
        this.cache = responseCache;
    }

    /**
     * OkHttp's builder rejects prior responses that still carry a body, so a bodiless copy is made
     * for cacheResponse and networkResponse. Null or bodiless input passes through unchanged.
     */
    private static Response stripBody(Response response) {
        return (response == null || response.body() == null) ? response : response.newBuilder().body(null).build();
    }

    // Copies what is read from the network body into the cache body as well
    private class CacheWritingSource implements Source {
        /**
         * Set on the first end of stream, read failure or early close, so the cache sink is closed
         * or aborted at most once.
         */
        boolean done;

        final BufferedSink cacheBody;
        final BufferedSource originSource;
        final CacheRequest cacheRequest;

        CacheWritingSource(BufferedSource originSource, CacheRequest cacheRequest, BufferedSink cacheBody) {
            this.originSource = originSource;
            this.cacheRequest = cacheRequest;
            this.cacheBody = cacheBody;
        }

        @Override
        public long read(Buffer sink, long byteCount) throws IOException {
            long bytesRead;
            try {
                bytesRead = this.originSource.read(sink, byteCount);
            } catch (IOException e) {
                // A read failure aborts the partial cache write once, then the exception is
                // rethrown.
                if (!this.done) {
                    this.done = true;
                    this.cacheRequest.abort();
                }
                throw e;
            }
            if (bytesRead == -1) {
                // End of stream closes the cache sink once; the caller still receives -1.
                if (!this.done) {
                    this.done = true;
                    this.cacheBody.close();
                }
                return -1L;
            }
            // Copies only the bytes this call appended. If sink held 100 bytes and 50 were read,
            // its size is 150 and bytes 100 to 149 go to the cache buffer.
            sink.copyTo(this.cacheBody.buffer(), sink.size() - bytesRead, bytesRead);
            // Pushes whole segments on to the cache sink now and keeps any partial segment
            // buffered.
            this.cacheBody.emitCompleteSegments();
            return bytesRead;
        }

        @Override
        public Timeout timeout() {
            return this.originSource.timeout();
        }

        @Override
        public void close() throws IOException {
            // When closed before end of stream, the rest of the body is drained through this
            // source, and so into the cache, for up to 100 ms. If draining does not reach the end,
            // the cache write is aborted instead of being left truncated.
            if (!this.done && !Util.discard(this, 100, TimeUnit.MILLISECONDS)) {
                this.done = true;
                this.cacheRequest.abort();
            }
            this.originSource.close();
        }
    }

    /**
     * Returns the response untouched when there is no cache request or it offers no body sink.
     */
    private Response cacheResponse(final CacheRequest cacheRequest, Response response) throws IOException {
        if (cacheRequest == null) {
            return response;
        }
        Sink body = cacheRequest.getBody();
        if (body == null) {
            return response;
        }
        BufferedSource source = response.body().source();
        BufferedSink cacheBody = Okio.buffer(body);
        Source cacheWritingSource = new CacheWritingSource(source, cacheRequest, cacheBody);
        // The new body keeps the original Content-Type and length but reads through
        // CacheWritingSource, so the cache fills only as far as the caller consumes the body.
        return response.newBuilder().body(new RealResponseBody(response.header("Content-Type"), response.body().contentLength(), Okio.buffer(cacheWritingSource))).build();
    }

    /**
     * Cached headers come first, minus Warning values starting with 1 and any end-to-end header
     * the network also sent. Then every end-to-end network header except Content-Length is added.
     * Example: cached ETag a and Connection close, plus network ETag b and Connection keep-alive,
     * give Connection close and ETag b.
     */
    private static Headers mergeHeaders(Headers cachedHeaders, Headers networkHeaders) {
        Headers.Builder builder = new Headers.Builder();
        int cachedSize = cachedHeaders.size();
        for (int i = 0; i < cachedSize; i++) {
            String fieldName = cachedHeaders.name(i);
            String value = cachedHeaders.value(i);
            if ((!"Warning".equalsIgnoreCase(fieldName) || !value.startsWith("1")) && (!isEndToEndHeader(fieldName) || networkHeaders.get(fieldName) == null)) {
                Internal.addHeaderLenient(builder, fieldName, value);
            }
        }
        int networkSize = networkHeaders.size();
        for (int j = 0; j < networkSize; j++) {
            String fieldName = networkHeaders.name(j);
            if (!"Content-Length".equalsIgnoreCase(fieldName) && isEndToEndHeader(fieldName)) {
                Internal.addHeaderLenient(builder, fieldName, networkHeaders.value(j));
            }
        }
        return builder.build();
    }

    /**
     * Returns null, so nothing is written, when there is no cache or the response is not
     * cacheable. In the uncacheable case, a method that invalidates the cache, such as POST, also
     * removes any stored entry, and removal failures are ignored.
     */
    private CacheRequest putToCache(Response response, Request request, ResponseCache responseCache) throws IOException {
        if (responseCache == null) {
            return null;
        }
        if (!CacheStrategy.Companion.isCacheable(response, request)) {
            if (HttpMethod.INSTANCE.invalidatesCache(request.method())) {
                try {
                    responseCache.remove(request);
                } catch (IOException ignored) {
                }
            }
            return null;
        }
        return responseCache.put(response);
    }

    /**
     * Returns false only for the eight hop-by-hop names listed, compared case-insensitively.
     */
    static boolean isEndToEndHeader(String str) {
        if ("Connection".equalsIgnoreCase(str) || "Keep-Alive".equalsIgnoreCase(str) || "Proxy-Authenticate".equalsIgnoreCase(str) || "Proxy-Authorization".equalsIgnoreCase(str) || "TE".equalsIgnoreCase(str) || "Trailers".equalsIgnoreCase(str) || "Transfer-Encoding".equalsIgnoreCase(str) || "Upgrade".equalsIgnoreCase(str)) {
            return false;
        }
        return true;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        ResponseCache responseCache = this.cache;
        Response cacheCandidate = responseCache != null ? responseCache.get(chain.request()) : null;
        long currentTimeMillis = System.currentTimeMillis();
        // Using the current time to judge freshness, the strategy may null out the network request
        // (cache only) or the cached response (cache unusable).
        CacheStrategy strategy = new CacheStrategy.Factory(currentTimeMillis, chain.request(), cacheCandidate).compute();
        Request networkRequest = strategy.getNetworkRequest();
        Response cacheResponse = strategy.getCacheResponse();
        if (this.cache != null) {
            // Each decision is reported to the cache before it is acted on.
            this.cache.trackStrategy(strategy);
        }
        // A stored candidate that the strategy rejected is closed here, since nothing else will
        // read it.
        if (cacheCandidate != null && cacheResponse == null) {
            Util.closeQuietly(cacheCandidate.body());
        }
        // Neither the network nor a usable cached response is available
        if (networkRequest == null && cacheResponse == null) {
            // Reached when only-if-cached forbids the network and no usable cached copy exists;
            // answers 504 with an empty body.
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(HttpURLConnection.HTTP_GATEWAY_TIMEOUT).message("Unsatisfiable Request (only-if-cached)").body(Util.EMPTY_RESPONSE).sentRequestAtMillis(-1L).receivedResponseAtMillis(System.currentTimeMillis()).build();
        }
        if (networkRequest == null) {
            // Cache-only hit: the cached response is returned with a bodiless copy of itself as
            // its cacheResponse.
            return cacheResponse.newBuilder().cacheResponse(stripBody(cacheResponse)).build();
        }
        Response networkResponse;
        try {
            networkResponse = chain.proceed(networkRequest);
        } catch (Throwable th) {
            // If proceed throws, the candidate's body is closed and the same throwable is
            // rethrown.
            if (cacheCandidate != null) {
                Util.closeQuietly(cacheCandidate.body());
            }
            throw th;
        }
        if (networkResponse == null && cacheCandidate != null) {
            Util.closeQuietly(cacheCandidate.body());
        }
        if (cacheResponse != null) {
            // A 304 confirms the cached copy. Its body is kept, the headers are merged, the
            // timings come from the network exchange, and the stored entry is updated.
            if (networkResponse.code() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Response response = cacheResponse.newBuilder().headers(mergeHeaders(cacheResponse.headers(), networkResponse.headers())).sentRequestAtMillis(networkResponse.sentRequestAtMillis()).receivedResponseAtMillis(networkResponse.receivedResponseAtMillis()).cacheResponse(stripBody(cacheResponse)).networkResponse(stripBody(networkResponse)).build();
                // Closed because the 304's own body is not passed on.
                networkResponse.body().close();
                this.cache.trackConditionalHit();
                this.cache.update(cacheResponse, response);
                return response;
            }
            // Any other status replaces the cached copy, so its body is closed.
            Util.closeQuietly(cacheResponse.body());
        }
        Response response = networkResponse.newBuilder().cacheResponse(stripBody(cacheResponse)).networkResponse(stripBody(networkResponse)).build();
        // Only responses that HttpHeaders.hasBody reports as having a body are offered to the
        // cache. When putToCache returns null, cacheResponse returns the response as is.
        return HttpHeaders.hasBody(response) ? cacheResponse(putToCache(response, networkResponse.request(), this.cache), response) : response;
    }
}
