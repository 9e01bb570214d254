package com.telmerex.mobile.sdk.http2;

import com.telmerex.mobile.sdk.http.HttpRequest;
import com.telmerex.mobile.sdk.http.HttpUrl;

import java.net.Proxy;

/** Builds HTTP request lines. */
public final class RequestLine {

    /** Returns the request status line, like "GET / HTTP/1.1". */
    public static String requestLine(HttpRequest request, Proxy.Type proxyType) {
        StringBuilder result = new StringBuilder();
        result.append(request.method());
        result.append(' ');

        if (usesAbsoluteForm(request, proxyType)) {
            result.append(request.url());
        } else {
            result.append(requestPath(request.url()));
        }

        result.append(" HTTP/1.1");
        return result.toString();
    }

    /**
     * Returns the path to request, like the '/' in 'GET / HTTP/1.1'. Includes the query component if
     * it exists.
     */
    public static String requestPath(HttpUrl url) {
        String path = url.path();
        // A null query leaves the path alone. An empty but non-null query still adds '?', for
        // example "/a?".
        String query = url.query();
        return query != null ? (path + '?' + query) : path;
    }

    /** Returns true if the request line should contain the full URL with host and port (like "GET http://android.com/foo HTTP/1.1") or only the path (like "GET /foo HTTP/1.1"). */
    private static boolean usesAbsoluteForm(
            HttpRequest request, Proxy.Type proxyType) {
        // Only plain http through an HTTP proxy uses the full URL. https, direct and SOCKS
        // connections send only the path.
        return !request.isHttps() && proxyType == Proxy.Type.HTTP;
    }
}
