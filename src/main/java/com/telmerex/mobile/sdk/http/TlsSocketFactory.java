/*
 * Wraps a socket factory taken from its own SSLContext and adjusts each socket made by any of the
 * five createSocket forms before returning it. The no-argument constructor uses default key
 * managers, trust managers and random source; the other passes its arguments straight to
 * SSLContext.init. Cipher suite lists come unchanged from the context's factory.
 */
package com.telmerex.mobile.sdk.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * This SSLSocketFactory is used for HTTPS communication with our backend. It enables
 * all TLS protocol versions that the created sockets support.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Initialised once in the constructor; each call asks it for its socket factory afresh.
     */
    private SSLContext sslContext;

    public TlsSocketFactory()
            throws NoSuchAlgorithmException, KeyManagementException {
        initContext(null, null, null);
    }

    public TlsSocketFactory(KeyManager[] keyManagers,
                            TrustManager[] trustManagers,
                            SecureRandom random)
            throws NoSuchAlgorithmException, KeyManagementException {
        initContext(keyManagers, trustManagers, random);
    }

    private void initContext(KeyManager[] keyManagers,
                             TrustManager[] trustManagers,
                             SecureRandom random)
            throws NoSuchAlgorithmException, KeyManagementException {
        this.sslContext = SSLContext.getInstance("TLS");
        // Null arrays or random make init fall back to platform defaults, which is how the
        // no-argument constructor gets the default trust store.
        this.sslContext.init(keyManagers, trustManagers, random);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return sslContext.getSocketFactory().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslContext.getSocketFactory().getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        // The layered form wraps an existing socket, e.g. one already connected through a proxy;
        // autoClose decides whether closing the TLS socket closes it too.
        return enableAllProtocols(sslContext.getSocketFactory()
                .createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port)
            throws IOException {
        return enableAllProtocols(sslContext.getSocketFactory()
                .createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        return enableAllProtocols(sslContext.getSocketFactory()
                .createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port)
            throws IOException {
        return enableAllProtocols(sslContext.getSocketFactory()
                .createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort)
            throws IOException {
        return enableAllProtocols(sslContext.getSocketFactory()
                .createSocket(address, port, localAddress, localPort));
    }

    /**
     * E.g. supported {SSLv3, TLSv1, TLSv1.1, TLSv1.2} enables the three TLS entries and leaves
     * SSLv3 off; if none start with "TLS" the enabled set is left as it was, and a non-SSL socket
     * is returned untouched.
     */
    private Socket enableAllProtocols(Socket socket) {
        if(socket instanceof  SSLSocket){
            SSLSocket sslSocket=(SSLSocket)socket;
            List<String> protocols = new ArrayList<>();
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if (protocol.startsWith("TLS")) protocols.add(protocol);
            }
            if (!protocols.isEmpty()) {
                sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            }
        }
        return socket;
    }
}
