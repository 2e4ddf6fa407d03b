/*
 * Records whether a request has begun and whether it has ended, through two synchronized setters,
 * and holds a nested socket factory. The factory wraps a default TLS socket factory. Cipher-suite
 * queries go straight to the wrapped factory. Every socket it creates passes through one helper
 * that adds TLSv1.2 and then TLSv1.1 to the socket's enabled protocols when the socket supports
 * them, and keeps whatever was enabled before.
 */
package com.elderex.indoorlocation.obfuscated;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Tracks one request: started when queued, finished when either listener has run.
 */
final class RequestTracker {
    /**
     * Set to true by onRequestStarted and not reset anywhere in this class.
     */
    private boolean started;
    /**
     * Set to true by onRequestFinished; nothing here requires onRequestStarted to have run first.
     */
    private boolean finished;

    RequestTracker() {
        this.started = false;
        this.finished = false;
    }

    /**
     * Synchronized, like onRequestFinished, so a flag written on one thread is published under the
     * object's lock.
     */
    synchronized void onRequestStarted() {
        this.started = true;
    }

    synchronized void onRequestFinished() {
        this.finished = true;
    }

    /**
     * TLS socket factory with TLSv1.2 and TLSv1.1 enabled on each socket, besides what the
     * platform enables.
     */
    public static final class TlsSocketFactory extends SSLSocketFactory {
        private static final String[] TLS_PROTOCOLS = {"TLSv1.2", "TLSv1.1"};
        private final SSLSocketFactory delegate;

        /**
         * Passing null key managers, trust managers and random source to init makes the context
         * use the platform defaults for each. A failure to get or set up the context surfaces as
         * IllegalStateException, so callers handle no checked exception.
         */
        public TlsSocketFactory() {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, null);
                this.delegate = sslContext.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("TLS is not available", e);
            }
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return this.delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return this.delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            return enableTls(this.delegate.createSocket());
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return enableTls(this.delegate.createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableTls(this.delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTls(this.delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls(this.delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTls(this.delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Example: a socket with TLSv1.3 enabled that supports TLSv1.3 and TLSv1.2 ends with
         * TLSv1.3 and TLSv1.2 enabled. TLSv1.1 is left out because only supported names are added,
         * and setEnabledProtocols rejects unsupported ones.
         */
        private static Socket enableTls(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                // LinkedHashSet keeps the socket's existing order first and ignores a protocol
                // that is already enabled, so no name is listed twice.
                Set<String> protocols = new LinkedHashSet<>();
                for (String protocol : sslSocket.getEnabledProtocols()) {
                    protocols.add(protocol);
                }
                for (String protocol : TLS_PROTOCOLS) {
                    for (String supported : sslSocket.getSupportedProtocols()) {
                        if (supported.equals(protocol)) {
                            protocols.add(protocol);
                        }
                    }
                }
                sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            }
            // A socket that is not an SSLSocket comes back untouched.
            return socket;
        }
    }
}
