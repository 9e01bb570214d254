package com.telmerex.mobile.sdk.http2;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.HttpUrl;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.regex.Pattern;

/** Helpers for parsing HTTP headers. */
public final class HttpHeaders {

    private static final Pattern HEADER_PARAM_PATTERN =
            Pattern.compile(" +([^ \"=]*)=(:?\"([^\"]*)\"|([^ \"=]*)) *(:?,|$)");

    /**
     * Returns the next index in {@code input} at or after {@code pos} that contains a character from
     * {@code characters}. Returns the input length if none of the requested characters can be found.
     */
    public static int skipUntil(String input, int pos, String characters) {
        // Returns input.length() when no character matches, so callers must check the bounds
        // before calling charAt.
        for (; pos < input.length(); pos++) {
            if (characters.indexOf(input.charAt(pos)) != -1) {
                break;
            }
        }
        return pos;
    }

    /** Returns the index of the next character in {@code input} at or after {@code pos} that is neither a space nor a tab. */
    public static int skipWhitespace(String input, int pos) {
        for (; pos < input.length(); pos++) {
            char c = input.charAt(pos);
            if (c != ' ' && c != '\t') {
                break;
            }
        }
        return pos;
    }

    /**
     * Returns {@code value} as a positive integer, or 0 if it is negative, or {@code defaultValue} if it
     * cannot be parsed.
     */
    public static int parsePositiveInt(String value, int defaultValue) {
        // Values are clamped: "9999999999" gives Integer.MAX_VALUE and "-5" gives 0. Text beyond
        // the long range gives defaultValue.
        try {
            long parsed = Long.parseLong(value);
            if (parsed > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            if (parsed < 0) {
                return 0;
            }
            return (int) parsed;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean hasBody(Response response) {
        // HEAD requests never yield a body regardless of the response headers.
        if (response.request().method().equals("HEAD")) {
            return false;
        }

        int responseCode = response.code();
        // Only 1xx, 204 and 304 fall through; 200 returns true at once, while 204 depends on the
        // headers below.
        if ((responseCode < 100 || responseCode >= 200) && responseCode != HttpURLConnection.HTTP_NO_CONTENT && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
            return true;
        }

        // Otherwise a body is present only if Content-Length or chunked Transfer-Encoding says so.
        if (responseLength(response) != -1 || "chunked".equalsIgnoreCase(response.header("Transfer-Encoding"))) {
            return true;
        }

        return false;
    }

    /**
     * Returns -1 when Content-Length is missing or not a number.
     */
    public static long responseLength(Response response) {
        return headersLength(response.headers());
    }

    public static long headersLength(Headers headers) {
        return parseLongOrMinusOne(headers.get("Content-Length"));
    }

    private static long parseLongOrMinusOne(String value) {
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    public static void receiveHeaders(
            CookieJar cookieJar, HttpUrl url, Headers headers) {
        // Skips parsing entirely when the jar is NONE.
        if (cookieJar == CookieJar.NO_COOKIES) {
            return;
        }

        List<Cookie> challenges = Cookie.parseAll(url, headers);
        // The jar is called only when at least one entry was parsed.
        if (challenges.isEmpty()) {
            return;
        }
        cookieJar.saveFromResponse(url, challenges);
    }

}
