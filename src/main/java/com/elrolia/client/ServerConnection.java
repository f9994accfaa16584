/*
 * Describes how to reach a server and opens the socket for it. Static factories build either a
 * plaintext connection to a fixed endpoint or a TLS connection whose endpoint comes from a DNS SRV
 * lookup, optionally pinned to an expected host. The factory captures the lookup as a
 * TargetResolver, so the lookup runs again on every resolve or open call. open validates both
 * timeouts, calls resolve, connects TCP and, for TLS, layers an SSLSocket with hostname
 * verification and SNI before handshaking. The caller owns the returned OpenedConnection, and on
 * any failure the partly built sockets are closed before the exception propagates.
 */
package com.elrolia.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Objects;

import javax.net.SocketFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class ServerConnection {
    /**
     * Text shown for the connection: the bracketed host:port for direct connections, or the
     * stripped text the user entered for discovered ones; never null.
     */
    private final String requestedHost;
    /**
     * Normalized lowercase ASCII host that the SRV target must equal, or null when no pin was
     * given; only checked for TLS.
     */
    private final String expectedTlsHost;
    private final TargetResolver targetResolver;
    private final Transport transport;
    private final SocketFactory socketFactory;
    private final SSLSocketFactory sslSocketFactory;

    private ServerConnection(String requestedHost,
                             String expectedTlsHost,
                             TargetResolver targetResolver,
                             Transport transport,
                             SocketFactory socketFactory,
                             SSLSocketFactory sslSocketFactory) {
        this.requestedHost = Objects.requireNonNull(requestedHost, "requestedHost");
        this.expectedTlsHost = expectedTlsHost;
        this.targetResolver = Objects.requireNonNull(targetResolver, "targetResolver");
        this.transport = Objects.requireNonNull(transport, "transport");
        this.socketFactory = Objects.requireNonNull(socketFactory, "socketFactory");
        // Null only for plaintext connections; the check below makes a factory mandatory for TLS.
        this.sslSocketFactory = sslSocketFactory;
        if (transport == Transport.TLS && sslSocketFactory == null) {
            throw new IllegalArgumentException("TLS connections require an SSL socket factory");
        }
    }

    public static ServerConnection direct(String host, int port) {
        return direct(new ServerEndpoint(host, port));
    }

    public static ServerConnection direct(ServerEndpoint endpoint) {
        return direct(endpoint, SocketFactory.getDefault());
    }

    /**
     * Uses the default SRV lookup and default socket factories, with no pinned host.
     */
    public static ServerConnection discoveredTls(String enteredHost) {
        return discoveredTls(enteredHost, new SrvResolver());
    }

    public static ServerConnection discoveredTls(String enteredHost, String expectedTlsHost) {
        return discoveredTls(enteredHost, expectedTlsHost, new SrvResolver());
    }

    public static ServerConnection discoveredTls(String enteredHost, SrvResolver resolver) {
        return discoveredTls(
            enteredHost,
            null,
            resolver,
            SocketFactory.getDefault(),
            (SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    static ServerConnection discoveredTls(String enteredHost, String expectedTlsHost, SrvResolver resolver) {
        return discoveredTls(
            enteredHost,
            expectedTlsHost,
            resolver,
            SocketFactory.getDefault(),
            (SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    /**
     * The endpoint is validated once and returned unchanged by the resolver lambda, so no SRV
     * lookup happens; a null socket factory fails in the constructor.
     */
    static ServerConnection direct(ServerEndpoint endpoint, SocketFactory socketFactory) {
        ServerEndpoint validated = Objects.requireNonNull(endpoint, "endpoint");
        return new ServerConnection(
            validated.displayAddress(),
            null,
            () -> validated,
            Transport.PLAINTEXT,
            socketFactory,
            null);
    }

    static ServerConnection discoveredTls(String enteredHost,
                                          SrvResolver resolver,
                                          SocketFactory socketFactory,
                                          SSLSocketFactory sslSocketFactory) {
        return discoveredTls(enteredHost, null, resolver, socketFactory, sslSocketFactory);
    }

    static ServerConnection discoveredTls(String enteredHost,
                                          String expectedTlsHost,
                                          SrvResolver resolver,
                                          SocketFactory socketFactory,
                                          SSLSocketFactory sslSocketFactory) {
        // The entered text is only stripped here and normalized later by the resolver, so
        // requestedHost keeps the user's spelling, e.g. ' Play.Example.org ' is kept as
        // 'Play.Example.org'.
        String requested = Objects.requireNonNull(enteredHost, "enteredHost").strip();
        if (requested.isEmpty()) {
            throw new IllegalArgumentException("Discovery host cannot be blank");
        }
        // The pin is normalized the same way as SRV targets, so resolve can compare with equals;
        // e.g. 'Mc.Example.org.' pins 'mc.example.org'.
        String pinnedHost = expectedTlsHost == null
            ? null
            : SrvResolver.normalizeDnsName(expectedTlsHost, "Expected TLS host");
        SrvResolver validatedResolver = Objects.requireNonNull(resolver, "resolver");
        // The lookup is deferred into the lambda, so every resolve call queries DNS afresh instead
        // of reusing an earlier answer.
        return new ServerConnection(
            requested,
            pinnedHost,
            () -> validatedResolver.resolve(requested),
            Transport.TLS,
            socketFactory,
            sslSocketFactory);
    }

    public String requestedHost() {
        return requestedHost;
    }

    public String expectedTlsHost() {
        return expectedTlsHost;
    }

    /**
     * Runs the captured resolver and, for pinned TLS connections, rejects a target host that
     * differs from the pin with an SSLPeerUnverifiedException before any socket is opened.
     */
    public ResolvedTarget resolve() throws IOException {
        ServerEndpoint endpoint = Objects.requireNonNull(targetResolver.resolve(), "resolved endpoint");
        if (transport == Transport.TLS
            && expectedTlsHost != null
            && !expectedTlsHost.equals(endpoint.host())) {
            throw new SSLPeerUnverifiedException(
                "DNS SRV resolved to " + endpoint.host()
                    + " instead of the expected TLS host " + expectedTlsHost);
        }
        return new ResolvedTarget(endpoint, transport);
    }

    /**
     * Timeouts are checked before resolving, so bad arguments fail without a DNS query; zero is
     * rejected because the socket API treats it as no limit.
     */
    public OpenedConnection open(int connectTimeoutMillis, int handshakeReadTimeoutMillis) throws IOException {
        validateTimeout(connectTimeoutMillis, "Connect timeout");
        validateTimeout(handshakeReadTimeoutMillis, "Handshake read timeout");
        ResolvedTarget target = resolve();
        return switch (target.transport()) {
            case PLAINTEXT -> openPlaintext(target, connectTimeoutMillis, handshakeReadTimeoutMillis);
            case TLS -> openTls(target, connectTimeoutMillis, handshakeReadTimeoutMillis);
        };
    }

    private OpenedConnection openPlaintext(ResolvedTarget target,
                                           int connectTimeoutMillis,
                                           int handshakeReadTimeoutMillis) throws IOException {
        Socket socket = socketFactory.createSocket();
        try {
            connectAndConfigure(socket, target.endpoint(), connectTimeoutMillis, handshakeReadTimeoutMillis);
            return new OpenedConnection(socket, target);
        } catch (IOException | RuntimeException exception) {
            // A close failure is attached to the original exception as suppressed, and the
            // original is rethrown.
            closeAfterFailure(socket, exception);
            throw exception;
        }
    }

    private OpenedConnection openTls(ResolvedTarget target,
                                     int connectTimeoutMillis,
                                     int handshakeReadTimeoutMillis) throws IOException {
        Socket plainSocket = socketFactory.createSocket();
        Socket layeredSocket = null;
        SSLSocket sslSocket = null;
        try {
            ServerEndpoint endpoint = target.endpoint();
            connectAndConfigure(plainSocket, endpoint, connectTimeoutMillis, handshakeReadTimeoutMillis);

            // autoClose is true, so closing the SSL socket also closes plainSocket; the endpoint
            // host and port tell the TLS layer the peer's name.
            layeredSocket = sslSocketFactory.createSocket(
                plainSocket,
                endpoint.host(),
                endpoint.port(),
                true);
            // Any result that is not an SSLSocket is rejected, since the parameters and the
            // handshake below need one.
            if (!(layeredSocket instanceof SSLSocket createdSslSocket)) {
                throw new IOException("SSL socket factory did not create an SSLSocket");
            }
            sslSocket = createdSslSocket;
            sslSocket.setUseClientMode(true);
            sslSocket.setTcpNoDelay(true);
            sslSocket.setKeepAlive(true);
            // This timeout bounds startHandshake and stays set on the returned socket.
            sslSocket.setSoTimeout(handshakeReadTimeoutMillis);

            SSLParameters parameters = sslSocket.getSSLParameters();
            // HTTPS identification checks the certificate against endpoint.host(), which for
            // discovered connections is the SRV target rather than the entered host; SNI sends the
            // same name.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            parameters.setServerNames(List.of(new SNIHostName(endpoint.host())));
            sslSocket.setSSLParameters(parameters);
            // Handshaking here makes certificate and protocol failures surface inside this cleanup
            // block instead of on the first read.
            sslSocket.startHandshake();

            return new OpenedConnection(sslSocket, target);
        } catch (IOException | RuntimeException exception) {
            // The outermost socket created is closed first; through autoClose this normally closes
            // plainSocket as well.
            if (sslSocket != null) {
                closeAfterFailure(sslSocket, exception);
            } else if (layeredSocket != null) {
                closeAfterFailure(layeredSocket, exception);
            }
            // The isClosed check skips plainSocket when closing a layered socket already closed
            // it; if the failure came before layering, it is still open and is closed here.
            if (!plainSocket.isClosed()) {
                closeAfterFailure(plainSocket, exception);
            }
            throw exception;
        }
    }

    /**
     * Shared by both transports: connects within the connect timeout, then disables Nagle's
     * algorithm, enables keep-alive and sets the read timeout on the raw socket.
     */
    private static void connectAndConfigure(Socket socket,
                                            ServerEndpoint endpoint,
                                            int connectTimeoutMillis,
                                            int readTimeoutMillis) throws IOException {
        socket.connect(new InetSocketAddress(endpoint.host(), endpoint.port()), connectTimeoutMillis);
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        socket.setSoTimeout(readTimeoutMillis);
    }

    /**
     * A close IOException is added to the original failure as suppressed, so it never replaces
     * that failure.
     */
    private static void closeAfterFailure(Socket socket, Throwable failure) {
        try {
            socket.close();
        } catch (IOException closeFailure) {
            failure.addSuppressed(closeFailure);
        }
    }

    private static void validateTimeout(int timeoutMillis, String description) {
        if (timeoutMillis <= 0) {
            throw new IllegalArgumentException(description + " must be positive");
        }
    }

    /**
     * Deferred source of the endpoint: direct connections return a fixed value, and discovered
     * ones call SrvResolver.resolve each time.
     */
    @FunctionalInterface
    private interface TargetResolver {
        ServerEndpoint resolve() throws IOException;
    }

    public enum Transport {
        PLAINTEXT,
        TLS
    }

    public record ResolvedTarget(ServerEndpoint endpoint, Transport transport) {
        public ResolvedTarget {
            Objects.requireNonNull(endpoint, "endpoint");
            Objects.requireNonNull(transport, "transport");
        }

        /**
         * True only for TLS targets.
         */
        public boolean secure() {
            return transport == Transport.TLS;
        }
    }

    /**
     * Holds the connected socket, which is the SSLSocket for TLS; close closes it and, through
     * autoClose, the underlying TCP socket.
     */
    public record OpenedConnection(Socket socket, ResolvedTarget target) implements AutoCloseable {
        public OpenedConnection {
            Objects.requireNonNull(socket, "socket");
            Objects.requireNonNull(target, "target");
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
