/*
 * Builds one OkHttpClient for JSON POST calls to a backend and supplies what JsonRequestTask reads
 * on each call: the base URL, the client, the Authorization and User-Agent headers, and whether
 * custom trust is on. The constructor stores its inputs before it configures TLS, HTTP/1.1 only,
 * 60-second timeouts and, with credentials, an authenticator, because those steps read the stored
 * fields. postJson starts a task and re-posts its result through the Handler.
 */
package com.telmerex.mobile.sdk.http;

import android.os.Handler;

import com.telmerex.mobile.sdk.callback2.ResultCallback;
import com.telmerex.mobile.sdk.error.SdkException;
import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class ApiClient {

    // Set when both key id and secret are given; requests then carry an HTTP Basic
    // Authorization header built from them.
    private boolean basicAuthEnabled = false;
    /**
     * Selects a trust store built from the given certificates instead of the platform one;
     * JsonRequestTask reads it to report certificate failures as pinning errors.
     */
    private boolean customTrust = false;

    private String authToken;
    private Certificate[] certificates;
    private Handler handler;
    private String baseUrl;
    private String appVersion;
    private OkHttpClient client;

    public ApiClient(Handler handler,
                     String baseUrl,
                     String keyId,
                     String keySecret,
                     boolean useCustomTrust,
                     Certificate[] certificates,
                     String appVersion
    ) throws SdkException {
        this.handler=handler;
        this.baseUrl=baseUrl;
        this.appVersion = appVersion;
        this.customTrust = useCustomTrust;
        // The array is cloned, so later changes to the caller's array do not alter the trust set,
        // and null becomes an empty array.
        if(certificates!=null) this.certificates = certificates.clone();
        else this.certificates=new Certificate[0];

        // Both key id and secret must be non-null and non-empty; otherwise no Authorization header is
        // ever added.
        if(keyId!=null && !"".equals(keyId) && keySecret!=null && !"".equals(keySecret)) {
            this.basicAuthEnabled = true;
            authToken = Credentials.basic(keyId, keySecret);
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Must run after customTrust and certificates are set, since it reads both; any failure
        // aborts construction with an SdkException.
        configureTrust(builder);
        List<Protocol> protocols = new ArrayList<Protocol>(1);
        protocols.add(Protocol.HTTP_1_1);
        builder.protocols(protocols);
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        // Runs after authToken is set, because the authenticator compares and resends that token.
        if(basicAuthEnabled) configureAuthenticator(builder);
        client = builder.build();
    }

    private void configureTrust(OkHttpClient.Builder builder) throws SdkException {
        try {
            SSLSocketFactory sslSocketFactory = null;
            TrustManagerFactory trustManagerFactory = null;

            // use our own trust store built from the given certificates
            if (customTrust) {
                KeyStore trustStore = KeyStore.getInstance("BKS");
                trustStore.load(null);
                if(certificates!=null) {
                    for(Certificate cert:certificates)
                        try {
                            // Each certificate is stored with its subject DN as alias, so two
                            // certificates with the same subject leave only the last; entries that
                            // throw, such as non-X.509 certificates, are skipped.
                            trustStore.setCertificateEntry(((X509Certificate) cert).getSubjectDN().getName(), cert);
                        } catch (Exception ex) {
                            // ignore and move on
                        }
                }
                trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(trustStore);
                sslSocketFactory=new TlsSocketFactory(null, trustManagerFactory.getTrustManagers(),
                        null);
            } else {
                // default trust store; sockets get all supported TLS protocols enabled
                sslSocketFactory=new TlsSocketFactory();
                trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust anchors, the
                // same ones the no-argument TlsSocketFactory uses.
                trustManagerFactory.init((KeyStore)null);
            }
            // OkHttp takes the trust manager alongside the socket factory; the first manager is
            // cast to X509TrustManager, and a failing cast is wrapped by the catch below.
            builder.sslSocketFactory(sslSocketFactory,
                        (X509TrustManager)trustManagerFactory.getTrustManagers()[0]);
        } catch (Exception ex) {
            throw ApiHelper.generalError(ex);
        }
    }

    /**
     * JsonRequestTask calls this on every request, so the first attempt already carries the Basic
     * token; without credentials the same request comes back.
     */
    public Request addAuthorization(Request request) {
        if(basicAuthEnabled)
            return request.newBuilder()
                .header("Authorization", authToken)
                .build();
        else
            return request;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * OkHttp calls the authenticator after a 401 reply and stops when it returns null, so a
     * request that already carried this token is not resent, while one sent without it is retried
     * once with the header.
     */
    public void configureAuthenticator(final OkHttpClient.Builder builder) {
        if (basicAuthEnabled) {
            builder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    if (authToken.equals(response.request().header("Authorization"))) return null;
                    return response.request().newBuilder()
                            .header("Authorization", authToken)
                            .build();
                }
            });
        }
    }

    /**
     * The task runs off the main thread and its result, success or error, reaches callback through
     * handler.post on the Handler's thread; request "login" posts to the base URL plus "/Login".
     */
    public void postJson(final String request, final JSONObject body, final ResultCallback callback) {
        JsonRequestTask task=new JsonRequestTask(this, new ResultCallback() {
            @Override
            public void onResult(final Result<JSONObject> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
        task.execute(request, body);
    }

    /**
     * Replaces any existing User-Agent, e.g. appVersion "2.1" gives "TelmerexMobileSdk/V2.1".
     */
    public Request addUserAgent(Request request) {
        return request.newBuilder()
                .header("User-Agent", "TelmerexMobileSdk/V"+appVersion)
                .build();
    }

    public OkHttpClient getClient() {
        return client;
    }

    public boolean usesCustomTrust() {
        return customTrust;
    }
}
