/*
 * Tests the client's SRV-then-TLS connection path against a real AuthServer that each test starts
 * on an ephemeral loopback port with its own user database. A stub lookup function answers the SRV
 * query with a record pointing at tlsRelay, which terminates TLS with a chosen key store and
 * copies plain bytes to and from the server. Two self-signed key stores are made once per class
 * with the JDK's keytool, and context builds an SSLContext from one store as both server key
 * material and client trust. Every relay socket is tracked in relayed and closed after each test,
 * before the server and database.
 */
package com.elrolia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.elrolia.server.AuthServer;
import com.elrolia.server.ServerMain;
import com.elrolia.server.auth.UserDatabase;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The public-server path: an SRV answer, then verified TLS to the SRV target, here a small TLS
 * terminator on loopback in front of a real server, the way a deployment puts one in front.
 */
class ServerConnectionTlsTest {

    /**
     * One password for both the key stores and their keys.
     */
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    @TempDir
    static Path keys;
    private static Path localhostKeys;
    private static Path elsewhereKeys;

    @TempDir
    Path temp;

    private UserDatabase database;
    private AuthServer server;
    private final List<Closeable> relayed = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void generateCertificates() throws Exception {
        // One certificate names localhost, the SRV target used below; the other names a different
        // host.
        localhostKeys = selfSignedKeyStore("localhost");
        elsewhereKeys = selfSignedKeyStore("elsewhere.test");
    }

    @BeforeEach
    void startServer() throws Exception {
        database = UserDatabase.open(temp.resolve(ServerMain.DATABASE_FILE_NAME));
        // Port 0 lets the system pick a free port, which the relay reads back from localAddress.
        server = new AuthServer(new InetSocketAddress("127.0.0.1", 0), database, 7L);
        server.start();
    }

    @AfterEach
    void stopServer() throws Exception {
        // Closing the listener makes accept throw and ends the relay loop; closing the pipe
        // sockets ends their copy threads.
        for (Closeable closeable : relayed) {
            closeable.close();
        }
        server.close();
        database.close();
    }

    @Test
    void publicServerLoginGoesToTheSrvTargetOverVerifiedTls() throws Exception {
        // The relay presents the localhost certificate.
        int port = tlsRelay(localhostKeys);
        List<String> queries = new CopyOnWriteArrayList<>();
        // Records each queried name and answers with one record whose target keeps its trailing
        // dot.
        SrvResolver resolver = new SrvResolver(name -> {
            queries.add(name);
            return List.of(new SrvResolver.SrvRecord(0, 0, port, "localhost."));
        });
        // The client trusts only the localhost store.
        ServerConnection connection = ServerConnection.discoveredTls("Play.Example", resolver,
                SocketFactory.getDefault(), context(localhostKeys).getSocketFactory());

        try (ClientSession session = ClientSession.connect(connection, "admin", "admin".toCharArray())) {
            assertTrue(session.login().successful());
            // The session reports the name the user typed, not the SRV target.
            assertEquals("Play.Example", session.serverAddress());
            session.sendChat("over tls");
            // Eight seconds in nanoseconds.
            long deadline = System.nanoTime() + 8_000_000_000L;
            List<ClientSession.Event> events = new ArrayList<>();
            while (events.stream().noneMatch(event -> event instanceof ClientSession.ChatReceived chat
                    && chat.message().text().equals("over tls"))) {
                if (System.nanoTime() > deadline) {
                    fail("No chat echo through the TLS relay: " + events);
                }
                // Frequent state and player updates are left out so a failure message lists only
                // the events that matter.
                session.drainEvents(event -> {
                    if (!(event instanceof ClientSession.GameStateUpdated
                            || event instanceof ClientSession.PlayerUpdated)) {
                        events.add(event);
                    }
                });
                Thread.sleep(10L);
            }
        }
        // Exactly one SRV query was made, for a service name built from the lowercased host.
        assertEquals(List.of("_voxelslop._tcp.play.example"), queries);
    }

    @Test
    void certificateForAnotherHostAndAnUnpinnedSrvTargetAreRefused() throws Exception {
        // The relay now presents the certificate for the other host.
        int port = tlsRelay(elsewhereKeys);
        SrvResolver resolver = new SrvResolver(name -> List.of(new SrvResolver.SrvRecord(0, 0, port, "localhost")));
        // The client trusts this certificate, but it names elsewhere.test, not the SRV target.
        ServerConnection connection = ServerConnection.discoveredTls("play.example", resolver,
                SocketFactory.getDefault(), context(elsewhereKeys).getSocketFactory());
        // The failure surfaces from connect as a handshake error.
        assertThrows(SSLHandshakeException.class,
                () -> ClientSession.connect(connection, "admin", "admin".toCharArray()));

        // This form takes an extra name; even with a certificate that matches localhost, open is
        // refused with a peer-unverified error.
        ServerConnection pinned = ServerConnection.discoveredTls("play.example", "Play.Example.", resolver,
                SocketFactory.getDefault(), context(localhostKeys).getSocketFactory());
        assertThrows(SSLPeerUnverifiedException.class, () -> pinned.open(1_000, 1_000));
    }

    /** Accepts TLS on an ephemeral loopback port and passes the plain bytes to the server. */
    private int tlsRelay(Path keyStore) throws Exception {
        // Port 0 and a backlog of 8, bound to loopback only.
        ServerSocket listener = context(keyStore).getServerSocketFactory()
                .createServerSocket(0, 8, InetAddress.getLoopbackAddress());
        relayed.add(listener);
        Thread.ofVirtual().start(() -> {
            try {
                while (true) {
                    Socket tls = listener.accept();
                    // Each accepted TLS connection gets its own plain connection to the server.
                    Socket plain = new Socket(InetAddress.getLoopbackAddress(), server.localAddress().getPort());
                    relayed.add(tls);
                    relayed.add(plain);
                    // Two pipes, one per direction; the TLS handshake runs on the first read
                    // inside the pipe thread.
                    pipe(tls, plain);
                    pipe(plain, tls);
                }
            } catch (IOException closed) {
                // The listener was closed after the test.
            }
        });
        return listener.getLocalPort();
    }

    /**
     * try-with-resources closes both sockets when the copy ends, which also ends the opposite pipe
     * that uses the same two sockets.
     */
    private static void pipe(Socket from, Socket to) {
        Thread.ofVirtual().start(() -> {
            try (from; to) {
                // Blocks until the source reaches end of stream or a socket error occurs.
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException ended) {
                // A failed handshake or a closed side ends both directions.
            }
        });
    }

    /** Uses the key store for the server side and trusts its certificate on the client side. */
    private static SSLContext context(Path keyStore) throws Exception {
        // The file-and-password form of getInstance detects the store type from the file.
        KeyStore store = KeyStore.getInstance(keyStore.toFile(), STORE_PASSWORD);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, STORE_PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the same store makes its self-signed certificate trusted.
        trustManagers.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default source.
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private static Path selfSignedKeyStore(String host) throws Exception {
        Path store = keys.resolve(host + ".p12");
        String password = new String(STORE_PASSWORD);
        // CN and a DNS SAN both carry the host, since hostname checks match the SAN; the
        // certificate is valid for 2 days.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=" + host,
                "-ext", "SAN=dns:" + host, "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        // The output is read before waitFor so a full pipe cannot stall keytool; it becomes the
        // failure message.
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, keytool.waitFor(), output);
        return store;
    }
}
