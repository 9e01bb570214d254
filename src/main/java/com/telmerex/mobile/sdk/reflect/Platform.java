package com.telmerex.mobile.sdk.reflect;

import com.telmerex.mobile.sdk.http.HttpClient;
import com.telmerex.mobile.sdk.http.Protocol;
import com.telmerex.mobile.sdk.io.ByteWriter;
import com.telmerex.mobile.sdk.tls.BasicCertificateChainCleaner;
import com.telmerex.mobile.sdk.tls.CertificateChainCleaner;
import com.telmerex.mobile.sdk.tls.TrustManagerChainCleaner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

/**
 * Base platform with no-op TLS hooks. findPlatform returns a subclass instead when the runtime
 * supports one.
 */
public class Platform {

    /**
     * Chosen once during class initialization, so get() always returns this same instance.
     */
    private static final Platform INSTANCE = findPlatform();
    private static final Logger LOGGER = Logger.getLogger(HttpClient.class.getName());

    /**
     * HTTP/1.0 is dropped and the remaining names keep their order. An empty list gives an empty
     * list.
     */
    public static List<String> protocolNames(List<Protocol> protocols) {
        List<String> names = new ArrayList<>(protocols.size());
        for (int i = 0, size = protocols.size(); i < size; i++) {
            Protocol protocol = protocols.get(i);
            if (protocol != Protocol.HTTP_1_0) names.add(protocol.toString());
        }
        return names;
    }

    public static Platform get() {
        return INSTANCE;
    }

    static byte[] protocolsToBytes(List<Protocol> protocols) {
        ByteWriter writer = new ByteWriter();
        for (int i = 0, size = protocols.size(); i < size; i++) {
            Protocol protocol = protocols.get(i);
            // HTTP/1.0 is left out.
            if (protocol == Protocol.HTTP_1_0) continue;
            // Each name is written as one length byte followed by its characters. A name of 8
            // characters becomes byte 8 and then those 8 characters.
            writer.writeByte(protocol.toString().length());
            writer.writeString(protocol.toString());
        }
        return writer.toByteArray();
    }

    private static Platform findPlatform() {

        // Order matters here, because the first platform that reports support is the one used.
        Platform android = AndroidPlatform.buildIfSupported();
        if (android != null) return android;

        Platform jdk9 = Jdk9Platform.buildIfSupported();
        if (jdk9 != null) return jdk9;

        Platform jdkWithJettyBoot = JdkWithJettyBootPlatform.buildIfSupported();
        if (jdkWithJettyBoot != null) return jdkWithJettyBoot;

        return new Platform();
    }

    public CertificateChainCleaner buildCertificateChainCleaner(X509TrustManager trustManager) {
        return new BasicCertificateChainCleaner(TrustManagerChainCleaner.get(trustManager));
    }

    /**
     * A Throwable is created only when FINE logging is enabled, otherwise null. log(String,
     * Object) relies on that null.
     */
    public Object createStackTrace(String message) {
        if (LOGGER.isLoggable(Level.FINE)) {
            return new Throwable(message);
        } else {
            return null; // stack trace is not created
        }
    }

    public void log(int logLevelCode, String message, Throwable throwable) {
        // Code 5 maps to WARNING and every other code maps to INFO.
        Level level = logLevelCode == 5 ? Level.WARNING : Level.INFO;
        LOGGER.log(level, message, throwable);
    }

    public void log(String message, Object stackTrace) {
        if (stackTrace == null) {
            // A null stack trace means FINE logging was off, so the message gets a hint on
            // enabling it.
            message += " To see where this was allocated, set the OkHttpClient logger level to "
                    + "FINE: Logger.getLogger(OkHttpClient.class.getName()).setLevel(Level.FINE);";
        }
        // stackTrace must be null or a Throwable, otherwise this cast throws ClassCastException.
        log(5, message, (Throwable) stackTrace);
    }

    public void connectSocket(Socket socket, InetSocketAddress address,
                              int connectTimeout) throws IOException {
        socket.connect(address, connectTimeout);
    }

    public void configureTlsSocket(SSLSocket socket) {
    }

    public void connectTlsSocket(SSLSocket socket, String hostname, List<Protocol> protocolList) {
    }

    public String selectedProtocol(SSLSocket socket) {
        return null;
    }

    public boolean isCleartextTrafficPermitted(String hostname) {
        // The base platform permits cleartext for every host.
        return true; // Default.
    }
}
