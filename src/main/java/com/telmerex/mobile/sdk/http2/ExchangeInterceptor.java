package com.telmerex.mobile.sdk.http2;

import com.telmerex.mobile.sdk.connection.StreamAllocation;
import com.telmerex.mobile.sdk.http.HttpRequest;
import com.telmerex.mobile.sdk.http.HttpResponse;
import com.telmerex.mobile.sdk.http.Interceptor;
import com.telmerex.mobile.sdk.io.Okio;
import com.telmerex.mobile.sdk.io.RequestSink;
import com.telmerex.mobile.sdk.util.Protocol;

import java.io.IOException;
import java.net.ProtocolException;

/** Writes the request to the exchange and reads the response. */
public final class ExchangeInterceptor implements Interceptor {
    private final boolean webSocketUpgrade;

    /**
     * When true, a 101 response gets an empty body instead of an opened stream.
     */
    public ExchangeInterceptor(boolean webSocketUpgrade) {
        this.webSocketUpgrade = webSocketUpgrade;
    }

    @Override public HttpResponse intercept(Interceptor.Chain chain) throws IOException {
        InterceptorChain realChain = (InterceptorChain) chain;
        HttpExchange exchange = realChain.exchange();
        StreamAllocation streamAllocation = realChain.streamAllocation();
        HttpRequest request = chain.request();

        // Taken before the headers are written, so the sent time covers the whole request write.
        long sentRequestMillis = System.currentTimeMillis();

        exchange.writeRequestHeaders(request);

        HttpResponse.ResponseBuilder responseBuilder = null;
        if (HttpMethod.permitsRequestBody(request.method()) && request.body() != null) {
            // With Expect: 100-continue, headers are read early; any response found here means the
            // body is never written.
            if ("100-continue".equalsIgnoreCase(request.header("Expect"))) {
                exchange.cancel();
                responseBuilder = exchange.readResponseHeaders(true);
            }

            if (responseBuilder == null) {
                // Write the request body if the "Expect: 100-continue" expectation was met.
                RequestSink bufferedRequestBody = Okio.buffer(
                        exchange.createRequestBody(request, request.body().contentLength()));
                // The sink is closed right after writing, so the body is complete before
                // finishRequest.
                request.body().writeTo(bufferedRequestBody);
                bufferedRequestBody.close();
            }
        }

        exchange.finishRequest();

        // Only read now if the 100-continue step did not already produce a response.
        if (responseBuilder == null) {
            responseBuilder = exchange.readResponseHeaders(false);
        }

        HttpResponse response = responseBuilder
                .request(request)
                .handshake(streamAllocation.connection().handshake())
                .sentRequestAtMillis(sentRequestMillis)
                .receivedResponseAtMillis(System.currentTimeMillis())
                .build();

        int code = response.code();
        // Only a 101 with the upgrade flag skips opening the body; every other code opens it from
        // the exchange.
        if (webSocketUpgrade && code == 101) {
            // Connection is upgrading; use a placeholder body instead of opening the stream.
            response = response.newBuilder()
                    .body(Protocol.EMPTY_BODY)
                    .build();
        } else {
            response = response.newBuilder()
                    .body(exchange.openResponseBody(response))
                    .build();
        }

        // A close request from either side stops this allocation from carrying further streams.
        if ("close".equalsIgnoreCase(response.request().header("Connection"))
                || "close".equalsIgnoreCase(response.header("Connection"))) {
            streamAllocation.noNewStreams();
        }

        // 204 and 205 must not carry a body, so a positive Content-Length is rejected after the
        // body is attached.
        if ((code == 204 || code == 205) && response.body().contentLength() > 0) {
            throw new ProtocolException(
                    "HTTP " + code + " had non-zero Content-Length: " + response.body().contentLength());
        }

        return response;
    }
}
