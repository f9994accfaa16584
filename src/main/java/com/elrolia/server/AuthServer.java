/*
 * Runs the authoritative game server. An accept thread hands each TCP connection to its own
 * virtual thread, which reads a proxy header and a login frame, authenticates against
 * UserDatabase, attaches a ClientSession to ServerSimulation and then serves client frames. A
 * single scheduled platform thread runs runSimulationTick every 50 ms: it samples and
 * redistributes poses, queues snapshots and checkpoints state to the database. Session attachment,
 * pose and action handling, ticks, checkpoints and edit broadcasts all serialize on
 * worldStateLock, while chat history and chat fan-out serialize on chatLock. start must be called
 * once after construction, and close saves state, notifies ready players and stops every thread.
 */
package com.elrolia.server;

import com.elrolia.inventory.ItemStack;
import com.elrolia.net.AuthProtocol;
import com.elrolia.server.auth.UserDatabase;
import com.elrolia.world.StarterChestPolicy;
import com.elrolia.world.ElroLia;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implements AutoCloseable so try-with-resources ends in close, which the closed flag makes
 * idempotent.
 */
public final class AuthServer implements AutoCloseable {
    public static final int DEFAULT_MAX_CONNECTIONS = 64;
    /**
     * Applied to the socket from accept until the login exchange finishes, covering a client that
     * connects and never sends a complete login.
     */
    public static final int DEFAULT_LOGIN_TIMEOUT_MILLIS = 15_000;
    public static final int DEFAULT_IDLE_TIMEOUT_MILLIS = 120_000;
    /**
     * Default number of edits per page in the initial world-edit snapshot; Config accepts values
     * from 1 to 5000.
     */
    public static final int DEFAULT_WORLD_EDIT_PAGE_SIZE = 4_096;

    /**
     * Counted per source address by LoginWindow in one-minute windows. A successful login removes
     * the address's window, so only repeated attempts without a success run into this cap.
     */
    private static final int MAX_LOGIN_ATTEMPTS_PER_MINUTE = 8;
    /**
     * Excess pose updates are dropped without a reply, while excess game actions and chat messages
     * get a RATE_LIMITED error frame.
     */
    private static final int MAX_POSE_UPDATES_PER_SECOND = 30;
    private static final int MAX_GAME_ACTIONS_PER_SECOND = 40;
    private static final int MAX_CHAT_MESSAGES_PER_TEN_SECONDS = 5;
    /**
     * Number of stored chat messages sent to a session when it joins chat.
     */
    private static final int CHAT_HISTORY_LIMIT = 100;
    /**
     * Largest allowed jump between successive chat request ids. For example, with a last id of 10,
     * ids 11 through 1034 are accepted and 1035 is rejected, because 1035 - 10 = 1025 exceeds
     * 1024.
     */
    private static final long MAX_CHAT_REQUEST_ID_ADVANCE = 1_024L;
    /**
     * Periodic snapshots go out on ticks whose serverTick is a multiple of 2, so at the 50 ms tick
     * rate a player gets about ten per second.
     */
    private static final int SNAPSHOT_INTERVAL_TICKS = 2;
    /**
     * Without pending edits, a dirty state is checkpointed only on ticks divisible by 100, which
     * is about every five seconds at 50 ms per tick.
     */
    private static final int PERSISTENCE_INTERVAL_TICKS = 100;
    /**
     * Capacity of each session's ServerOutboundQueue. When an offer is not accepted, send throws
     * IOException and the caller treats the client as gone.
     */
    private static final int MAX_PENDING_OUTBOUND_FRAMES = 64;
    /**
     * Operational metrics are printed from the tick thread at most once per this interval.
     */
    private static final long METRICS_LOG_INTERVAL_NANOS =
            TimeUnit.SECONDS.toNanos(30L);

    private final Config config;
    private final UserDatabase database;
    private final long worldSeed;
    private final ServerSimulation simulation;
    private final ServerSocket serverSocket;
    private final ExecutorService connectionExecutor;
    private final ScheduledExecutorService simulationExecutor;
    private final Semaphore connectionSlots;
    /**
     * Sockets whose handler task is running. close closes each one so that handlers blocked in
     * readFrame fail and run their cleanup.
     */
    private final Set<Socket> activeSockets = ConcurrentHashMap.newKeySet();
    /**
     * Holds the current session per user id. A newer login replaces the entry, and the identity
     * check in isCurrentSession is how an older handler learns it must stop.
     */
    private final ConcurrentHashMap<Long, ClientSession> sessionsByUserId = new ConcurrentHashMap<>();
    /**
     * Keyed by the address reported by the proxy header, not by the raw socket peer.
     */
    private final ConcurrentHashMap<InetAddress, LoginWindow> loginWindows = new ConcurrentHashMap<>();
    /**
     * Players exported on disconnect but not yet committed, keyed by user id and guarded by
     * worldStateLock. The next checkpoint merges them, and a reconnect before that checkpoint
     * resumes from them instead of the database copy.
     */
    private final TreeMap<Long, UserDatabase.PersistedPlayer> pendingDisconnectedPlayers = new TreeMap<>();
    /**
     * One increasing counter stamps every PlayerSnapshot the server builds, for all players, so
     * clients can order poses even when the position is unchanged.
     */
    private final AtomicLong serverSequence = new AtomicLong();
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final ServerOperationalMetrics operationalMetrics = new ServerOperationalMetrics();
    // Tick, command processing, persistence, and broadcast share this ordering lock.
    private final Object worldStateLock = new Object();
    // Guarded by worldStateLock; cleared after a successful checkpoint.
    private boolean authoritativeStateDirty;
    /**
     * Serializes chat history delivery, chatReady changes and chat fan-out, keeping every
     * recipient in the same message order.
     */
    private final Object chatLock = new Object();
    /**
     * A non-daemon thread; awaitTermination joins it, which keeps the JVM alive while the server
     * accepts connections.
     */
    private volatile Thread acceptThread;
    private volatile ServerHealthEndpoint healthEndpoint;
    private volatile long startedAtNanos;
    /**
     * Initialised at construction, so the first metrics line appears no earlier than 30 seconds
     * after the server object is created.
     */
    private volatile long nextMetricsLogNanos = System.nanoTime()
            + METRICS_LOG_INTERVAL_NANOS;

    /**
     * Uses 64 connections, a 15 s login timeout and a 2 min idle timeout through the four-argument
     * Config constructor, which also picks page size 4096 and a disabled health endpoint.
     */
    public AuthServer(InetSocketAddress bindAddress, UserDatabase database, long worldSeed) throws IOException {
        this(new Config(bindAddress, DEFAULT_MAX_CONNECTIONS,
                DEFAULT_LOGIN_TIMEOUT_MILLIS, DEFAULT_IDLE_TIMEOUT_MILLIS), database, worldSeed);
    }

    /**
     * Restores the persisted world into the simulation before start can bind the socket, so the
     * first client never sees a world missing its stored edits. A restore failure surfaces as
     * IOException from the constructor.
     */
    public AuthServer(Config config, UserDatabase database, long worldSeed) throws IOException {
        this.config = Objects.requireNonNull(config, "config");
        this.database = Objects.requireNonNull(database, "database");
        this.worldSeed = worldSeed;
        this.simulation = new ServerSimulation(database, worldSeed);
        this.serverSocket = new ServerSocket();
        // Starts one virtual thread per accepted connection, named voxel-client-0, voxel-client-1
        // and so on.
        this.connectionExecutor = Executors.newThreadPerTaskExecutor(
                Thread.ofVirtual().name("voxel-client-", 0).factory());
        // A single daemon thread, so ticks never overlap one another even when a tick overruns 50
        // ms.
        this.simulationExecutor = Executors.newSingleThreadScheduledExecutor(
                Thread.ofPlatform().name("voxel-simulation").daemon(true).factory());
        // One permit per allowed concurrent connection; acceptLoop takes a permit without blocking
        // and each handler task returns it.
        this.connectionSlots = new Semaphore(config.maxConnections);
        restoreAuthoritativeWorld();
    }

    /**
     * The started flag is set before the closed check, so any call after the first throws "already
     * started", even when the first call failed or the server was already closed.
     */
    public synchronized void start() throws IOException {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("Server has already been started");
        }
        if (closed.get()) {
            throw new IllegalStateException("Server is closed");
        }
        try {
            // Address reuse is enabled before bind so a restart can rebind a port that still has
            // connections in TIME_WAIT.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(config.bindAddress);
            // Basis for the uptime that healthSnapshot reports.
            startedAtNanos = System.nanoTime();
            if (config.health().enabled()) {
                ServerHealthEndpoint endpoint = new ServerHealthEndpoint(
                        config.health().bindAddress(), this::healthSnapshot);
                endpoint.start();
                healthEndpoint = endpoint;
            }
        } catch (IOException | RuntimeException | Error exception) {
            closed.set(true);
            closeHealthEndpoint();
            closeServerSocket();
            connectionExecutor.shutdownNow();
            simulationExecutor.shutdownNow();
            throw exception;
        }
        // Accepting and ticking begin only after binding succeeded. The first tick runs
        // immediately and later ticks follow every 50 ms.
        acceptThread = Thread.ofPlatform().name("voxel-accept").daemon(false).start(this::acceptLoop);
        simulationExecutor.scheduleAtFixedRate(
                this::runSimulationTick, 0L, 50L, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the actually bound address, which shows the chosen port when the configured port was
     * 0.
     */
    public InetSocketAddress localAddress() {
        if (!started.get() || !serverSocket.isBound()) {
            throw new IllegalStateException("Server has not been started");
        }
        return (InetSocketAddress) serverSocket.getLocalSocketAddress();
    }

    /**
     * Counts only sessions marked ready, meaning sessions that finished the login handshake;
     * replaced sessions have ready cleared and are no longer mapped.
     */
    public int connectedPlayerCount() {
        int count = 0;
        for (ClientSession session : sessionsByUserId.values()) {
            if (session.ready) {
                count++;
            }
        }
        return count;
    }

    public InetSocketAddress healthLocalAddress() {
        ServerHealthEndpoint endpoint = healthEndpoint;
        if (endpoint == null) {
            throw new IllegalStateException("Server health endpoint is not running");
        }
        return endpoint.localAddress();
    }

    /**
     * Sums over the concurrent map without locking, so the totals are a best-effort sample taken
     * while sessions may be joining or leaving.
     */
    public ServerOperationalMetrics.Snapshot operationalMetrics() {
        int readyPlayers = 0;
        int outboundFrames = 0;
        for (ClientSession session : sessionsByUserId.values()) {
            if (session.ready) {
                readyPlayers++;
            }
            outboundFrames += session.outboundFrameCount();
        }
        return operationalMetrics.snapshot(sessionsByUserId.size(), readyPlayers,
                outboundFrames, simulation.operationalCounts());
    }

    /**
     * Returns once the accept loop ends, which close causes by closing the server socket. If start
     * never ran, it returns immediately.
     */
    public void awaitTermination() throws InterruptedException {
        Thread thread = acceptThread;
        if (thread != null) {
            thread.join();
        }
    }

    @Override
    public synchronized void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        closeHealthEndpoint();
        simulationExecutor.shutdown();
        try {
            // Waits up to two seconds for a tick already running; any tick that starts later sees
            // closed and returns without work.
            simulationExecutor.awaitTermination(2L, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        persistAllStateSilently();
        closeServerSocket();

        // Only ready sessions are sent the disconnect frame; a session whose writer is running
        // gets it through its queue rather than directly.
        AuthProtocol.Frame disconnect = AuthProtocol.disconnect();
        for (ClientSession session : sessionsByUserId.values()) {
            if (!session.ready) {
                continue;
            }
            try {
                session.send(disconnect);
            } catch (IOException ignored) {
                // The socket is already closing.
            }
        }
        // Closing the sockets makes blocked reads fail, so each handler's finally block detaches
        // its session and calls disconnectPlayerFromSimulation for the player.
        for (Socket socket : activeSockets) {
            closeSilently(socket);
        }

        // shutdownNow interrupts the handler threads; their disconnect cleanup gets up to five
        // seconds to finish.
        connectionExecutor.shutdownNow();
        simulationExecutor.shutdownNow();
        try {
            connectionExecutor.awaitTermination(5L, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        Thread thread = acceptThread;
        // A thread joining itself would only sit out the timeout, so that case is skipped when
        // close runs on the accept thread.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(5_000L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs on the accept thread until close. Closing the server socket makes accept throw
     * SocketException, which ends the loop; other IOExceptions are logged and accepting continues.
     */
    private void acceptLoop() {
        while (!closed.get()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (SocketException exception) {
                if (!closed.get()) {
                    System.err.println("Server accept failed: " + exception.getMessage());
                }
                return;
            } catch (IOException exception) {
                if (!closed.get()) {
                    System.err.println("Server accept failed: " + exception.getMessage());
                }
                continue;
            }
            // When all maxConnections permits are taken, the new socket is closed at once without
            // any reply frame.
            if (!connectionSlots.tryAcquire()) {
                closeSilently(socket);
                continue;
            }
            // Registered before the task is submitted so close can reach it. The task's finally
            // removes it, closes it and returns the permit however the handler ended.
            activeSockets.add(socket);
            connectionExecutor.execute(() -> {
                try {
                    handleConnection(socket);
                } finally {
                    activeSockets.remove(socket);
                    closeSilently(socket);
                    connectionSlots.release();
                }
            });
        }
    }

    /**
     * Drives one connection from login to disconnect. It rejects a wrong version or a non-login
     * first frame, rate-limits and authenticates, attaches the session under worldStateLock, sends
     * the login response and initial world, starts the writer, and serves frames until EOF,
     * timeout, close or replacement. The finally block detaches the session, and it disconnects
     * and saves the player only if this session was still the mapped one.
     */
    private void handleConnection(Socket socket) {
        ClientSession session = null;
        try {
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            // The login timeout covers the proxy header and the login frame. The idle timeout
            // replaces it once the player is in, just before authenticatedLoop.
            socket.setSoTimeout(config.loginTimeoutMillis);
            // The proxy header is parsed first. Its source address, not the socket peer, keys the
            // login rate limit, and its input stream is the one all later frames are read from.
            ProxyProtocolV2.Connection connection = ProxyProtocolV2.inspect(socket.getInputStream(),
                    socket.getInetAddress());
            InputStream input = connection.input();
            OutputStream output = socket.getOutputStream();
            AuthProtocol.Frame loginFrame = AuthProtocol.readFrame(input);

            // Both the version check and the type check reply with request id 0, because no login
            // request has been decoded yet, and then drop the connection.
            if (loginFrame.protocolVersion() != 12) {
                AuthProtocol.writeFrame(output, AuthProtocol.error(
                        0L, AuthProtocol.LoginStatus.UNSUPPORTED_VERSION,
                        "Client and server protocol versions do not match."));
                return;
            }
            if (loginFrame.messageType() != 1) {
                AuthProtocol.writeFrame(output, AuthProtocol.error(
                        0L, AuthProtocol.LoginStatus.INVALID_REQUEST, "Login is required first."));
                return;
            }

            // The decoded request is AutoCloseable. Because authenticatedLoop runs inside this
            // block, the request stays open for the whole session and is closed when it ends.
            try (AuthProtocol.LoginRequest request = AuthProtocol.decodeLoginRequest(loginFrame)) {
                InetAddress remoteAddress = connection.sourceAddress();
                // Checked before authentication, so every attempt uses up the window. For example,
                // a ninth attempt within one minute from the same address is refused without a
                // database lookup.
                if (!allowLoginAttempt(remoteAddress)) {
                    AuthProtocol.writeLoginResponse(output, AuthProtocol.LoginResponse.failure(
                            request.requestId(), AuthProtocol.LoginStatus.RATE_LIMITED,
                            "Too many login attempts. Please wait and try again."));
                    return;
                }

                char[] password = request.password();
                UserDatabase.AuthenticationResult authentication;
                try {
                    // Authenticate outside worldStateLock.
                    authentication = database.authenticate(request.username(), password);
                } finally {
                    // The password characters are wiped whether authentication returns or throws.
                    Arrays.fill(password, '\0');
                }
                if (!authentication.authenticated()) {
                    AuthProtocol.writeLoginResponse(output, AuthProtocol.LoginResponse.failure(
                            request.requestId(), AuthProtocol.LoginStatus.INVALID_CREDENTIALS,
                            "Invalid username or password."));
                    return;
                }
                UserDatabase.UserProfile user = authentication.user();
                // A correct password for an account without game access gets the same
                // INVALID_CREDENTIALS status, differing only in its message text.
                if (!user.mayPlay()) {
                    AuthProtocol.writeLoginResponse(output, AuthProtocol.LoginResponse.failure(
                            request.requestId(), AuthProtocol.LoginStatus.INVALID_CREDENTIALS,
                            "This account does not have game access."));
                    return;
                }

                session = new ClientSession(socket, input, output, user, operationalMetrics);
                final List<AuthProtocol.WorldEditSnapshot> snapshotPages;
                final long initialWorldRevision;
                final AuthProtocol.GameStateSnapshot gameState;
                final ClientSession replacedSession;
                // Reading the initial pages, attaching the session and stamping its first pose
                // happen in one critical section, so no tick or edit broadcast can fall between
                // the revision read and the attachment.
                synchronized (worldStateLock) {
                    snapshotPages = database.loadWorldEditSnapshotPages(
                            config.worldEditPageSize());
                    // The last page's revision marks where the initial pages end. An empty list
                    // would make getLast throw, which the RuntimeException branch answers as a
                    // server error.
                    initialWorldRevision = snapshotPages.getLast().revision();
                    SessionAttachment attachment = attachSession(session);
                    gameState = attachment.gameState();
                    replacedSession = attachment.replacedSession();
                    // Establish pose ordering before the login response is exposed.
                    AuthProtocol.PlayerGameState initialPlayer = gameState.player();
                    // Seeds latestPose from the restored player state, so syncPlayerPair has a
                    // position to show others before the client's first pose update. For a
                    // takeover, this replaces the pose attachSession copied from the old session.
                    session.latestPose = new AuthProtocol.PlayerSnapshot(
                            serverSequence.incrementAndGet(), user.userId(), user.username(),
                            gameState.world().serverTick(), initialPlayer.ackPoseSequence(),
                            initialPlayer.x(), initialPlayer.y(), initialPlayer.z(),
                            initialPlayer.yaw(), initialPlayer.pitch());
                }
                // A successful login clears this address's window, so earlier failed attempts do
                // not count against the next login.
                loginWindows.remove(remoteAddress);
                // Closing the old socket makes its handler's read fail. That handler's finally
                // then finds the map no longer holds its session, so it skips the simulation
                // disconnect and the presence removal.
                if (replacedSession != null) {
                    closeSilently(replacedSession.socket);
                }
                // Claimed once per login outside the lock; the result only sets the intro flag in
                // the login response.
                boolean playWizardIntro = database.claimWizardIntroduction(user.userId());
                AuthProtocol.LoginResponse response = new AuthProtocol.LoginResponse(
                        request.requestId(), AuthProtocol.LoginStatus.SUCCESS,
                        user.userId(), worldSeed, user.username(),
                        user.passwordChangeRequired(), playWizardIntro,
                        user.passwordChangeRequired()
                                ? "Login successful. Change the temporary password when account settings are available."
                                : "Login successful.",
                        user.roles(), user.entitlements());
                // These initial frames are written directly before the writer thread starts.
                session.send(AuthProtocol.encodeLoginResponse(response));
                // The pages are written synchronously on this thread, ahead of the game state,
                // because the writer thread has not started yet.
                for (AuthProtocol.WorldEditSnapshot page : snapshotPages) {
                    session.send(AuthProtocol.worldEditSnapshot(page));
                }
                // Also records the snapshot's revision and tick, so any later snapshot that is not
                // newer gets skipped.
                session.sendGameState(gameState);
                synchronized (worldStateLock) {
                    // The writer starts under worldStateLock, so no tick can queue frames for this
                    // session between the catch-up below and ready being set. The catch-up reloads
                    // all pages at 5000 edits per page.
                    session.startWriter();
                    // Pick up edits committed after the initial pages were read.
                    for (AuthProtocol.WorldEditSnapshot catchUpPage
                            : database.loadWorldEditSnapshotPages(5_000)) {
                        for (AuthProtocol.BlockEdit edit : catchUpPage.edits()) {
                            // Only edits newer than the initial pages are replayed. For example,
                            // if the initial pages ended at revision 40 and the reload reaches 43,
                            // edits 41 to 43 are sent.
                            if (edit.revision() > initialWorldRevision) {
                                session.send(AuthProtocol.blockEdit(edit));
                            }
                        }
                    }
                    // Re-send the current state now that the writer is running.
                    session.sendGameState(simulation.snapshotFor(session.user.userId()));
                    // Other ready players become visible to the newcomer before it is marked
                    // ready, and only their poses are sent here.
                    sendCurrentPlayersTo(session);
                    // From here on, ticks, pose syncs and broadcasts include this session, and its
                    // departure will be announced to peers.
                    session.ready = true;
                    session.presenceKnown = true;
                }
                // Chat joins only after the world is ready. If a newer login replaced this session
                // in the meantime, initializeChat throws IOException and the connection ends.
                initializeChat(session);
                socket.setSoTimeout(config.idleTimeoutMillis);
                authenticatedLoop(session);
            }
        } catch (SocketTimeoutException ignored) {
            // Abandoned or stalled login.
        } catch (ProxyProtocolV2.ProtocolException ignored) {
            // Malformed proxy header.
        } catch (EOFException ignored) {
            // The peer closed the connection.
        } catch (AuthProtocol.ProtocolException exception) {
            // The error is written straight to the socket stream with request id 0 and the
            // decoder's message.
            sendErrorSilently(socket, 0L, AuthProtocol.LoginStatus.INVALID_REQUEST,
                    exception.getMessage());
        } catch (SQLException exception) {
            System.err.println("Database operation failed: " + exception.getMessage());
            sendErrorSilently(socket, 0L, AuthProtocol.LoginStatus.SERVER_ERROR,
                    "The server could not complete the request.");
        } catch (IOException exception) {
            // An IOException is logged only while the server is open and when its message does not
            // match a routine disconnect.
            if (!closed.get() && !isExpectedDisconnect(exception)) {
                System.err.println("Client connection failed: " + exception.getMessage());
            }
        } catch (RuntimeException exception) {
            System.err.println("Unexpected client handler failure: " + exception.getMessage());
            sendErrorSilently(socket, 0L, AuthProtocol.LoginStatus.SERVER_ERROR,
                    "The server could not complete the request.");
        } finally {
            if (session != null) {
                // chatReady is cleared under chatLock, so a chat fan-out that already holds the
                // lock finishes first and later fan-outs skip this session.
                synchronized (chatLock) {
                    session.chatReady = false;
                }
                synchronized (worldStateLock) {
                    // The two-argument remove succeeds only if this session is still mapped, so a
                    // handler that was replaced neither disconnects the shared player nor reports
                    // it gone.
                    boolean removed = sessionsByUserId.remove(session.user.userId(), session);
                    if (removed) {
                        disconnectPlayerFromSimulation(session);
                    }
                    // presenceKnown is true only once the player could have been shown to others,
                    // so peers are told about departures they can actually see.
                    if (removed && session.presenceKnown) {
                        removeVisiblePlayer(session, session.user.userId(), "Disconnected");
                    }
                }
                // The writer stops last, after removal notices to peers are queued; clearing the
                // queue drops any frames not yet written to this client.
                session.stopWriter();
            }
        }
    }

    /**
     * Reads frames until close, socket closure or a type 5 frame. Every frame is first checked
     * with isCurrentSession, so a handler whose user logged in elsewhere returns on its next
     * frame. A wrong protocol version ends the session after an error, while decode failures get
     * an error that echoes the recovered request id, and the loop continues.
     */
    private void authenticatedLoop(ClientSession session) throws IOException, SQLException {
        while (!closed.get() && !session.socket.isClosed()) {
            AuthProtocol.Frame frame = AuthProtocol.readFrame(session.input);
            if (!isCurrentSession(session)) {
                return;
            }
            if (frame.protocolVersion() != 12) {
                session.send(AuthProtocol.error(0L, AuthProtocol.LoginStatus.UNSUPPORTED_VERSION,
                        "Client and server protocol versions do not match."));
                return;
            }
            try {
                switch (frame.messageType()) {
                    case 16 ->
                            handlePoseUpdate(session, frame);
                    case 21 ->
                            handleGameAction(session, frame);
                    // Type 19 frames are refused with an error; block changes must go through the
                    // game-action path that handleGameAction serves.
                    case 19 ->
                            session.send(AuthProtocol.error(requestIdForError(frame),
                                    AuthProtocol.LoginStatus.INVALID_REQUEST,
                                    "Direct block edits are disabled; send a gameplay action."));
                    case 23 -> handleChat(session, frame);
                    // Type 3 frames are answered with a pong carrying the decoded ping value.
                    case 3 ->
                            session.send(AuthProtocol.pong(AuthProtocol.decodePingOrPong(frame)));
                    case 5 -> { return; }
                    default -> session.send(AuthProtocol.error(0L,
                            AuthProtocol.LoginStatus.INVALID_REQUEST,
                            "Unsupported client message type " + frame.messageType()));
                }
            } catch (AuthProtocol.ProtocolException | IllegalArgumentException exception) {
                session.send(AuthProtocol.error(requestIdForError(frame),
                        AuthProtocol.LoginStatus.INVALID_REQUEST, exception.getMessage()));
            }
        }
    }

    /**
     * Under chatLock it sends the last 100 stored messages and then sets chatReady, so each
     * concurrent append lands either before the history load or after chatReady is set, when the
     * fan-out reaches this session.
     */
    private void initializeChat(ClientSession session) throws IOException, SQLException {
        synchronized (chatLock) {
            if (!isCurrentSession(session)) {
                throw new IOException("Session was replaced by a newer login");
            }
            List<AuthProtocol.ChatMessage> messages =
                    database.loadRecentChatMessages(CHAT_HISTORY_LIMIT);
            session.send(AuthProtocol.chatHistory(new AuthProtocol.ChatHistory(messages)));
            // History and chat membership are published under the same lock.
            session.chatReady = true;
        }
    }

    /**
     * Validates the request id sequence and the rate limit, then appends and fans out under
     * chatLock. Replies for rejected requests go only to the sender.
     */
    private void handleChat(ClientSession session, AuthProtocol.Frame frame)
            throws IOException, SQLException {
        if (!isCurrentSession(session)) {
            return;
        }
        AuthProtocol.ChatSend request = AuthProtocol.decodeChatSend(frame);
        // Request ids must strictly increase per session. Because lastChatRequestId starts at 0,
        // the first accepted id is at least 1 and at most 1024.
        if (request.requestId() <= session.lastChatRequestId) {
            session.send(AuthProtocol.error(request.requestId(),
                    AuthProtocol.LoginStatus.INVALID_REQUEST,
                    "Chat request ids must increase."));
            return;
        }
        if (request.requestId() - session.lastChatRequestId
                > MAX_CHAT_REQUEST_ID_ADVANCE) {
            session.send(AuthProtocol.error(request.requestId(),
                    AuthProtocol.LoginStatus.INVALID_REQUEST,
                    "Chat request id advanced too far."));
            return;
        }
        // The id is consumed before the rate check, so a message refused for rate reasons still
        // advances the sequence and cannot be resent with the same id.
        session.lastChatRequestId = request.requestId();
        if (!session.chatRateLimit.allow()) {
            session.send(AuthProtocol.error(request.requestId(),
                    AuthProtocol.LoginStatus.RATE_LIMITED,
                    "You are sending chat messages too quickly."));
            return;
        }
        synchronized (chatLock) {
            if (!isCurrentSession(session)) {
                return;
            }
            // The database returns the stored message, and that stored copy is what every
            // chat-ready session receives, including the sender.
            AuthProtocol.ChatMessage message = database.appendChatMessage(
                    session.user, request.message());
            AuthProtocol.Frame authoritative = AuthProtocol.chatMessage(message);
            for (ClientSession recipient : sessionsByUserId.values()) {
                if (!recipient.chatReady) {
                    continue;
                }
                try {
                    recipient.send(authoritative);
                } catch (IOException exception) {
                    // A recipient whose queue rejects the frame is closed, and its own handler
                    // does the cleanup; the fan-out continues with the others.
                    closeSilently(recipient.socket);
                }
            }
        }
    }

    /**
     * Pose updates beyond 30 per second are dropped before decoding and without a reply.
     */
    private void handlePoseUpdate(ClientSession session, AuthProtocol.Frame frame) throws IOException {
        if (!session.poseRateLimit.allow()) {
            return;
        }
        AuthProtocol.PoseUpdate pose = AuthProtocol.decodePoseUpdate(frame);
        final long poseLockRequestedAtNanos = System.nanoTime();
        synchronized (worldStateLock) {
            // Records how long the handler waited for worldStateLock, which the tick also holds.
            operationalMetrics.recordPoseLockWait(
                    System.nanoTime() - poseLockRequestedAtNanos);
            if (!sessionOwnsSimulation(session)) {
                return;
            }
            // Take the receive time only after acquiring the shared lock.
            final long poseReceivedAtNanos = System.nanoTime();
            // Boss-instance membership is sampled before and after acceptPose to detect a scope
            // change caused by this move.
            final boolean wasInBossInstance =
                    simulation.bossInstanceActive(session.user.userId());
            ServerSimulation.PoseOutcome outcome =
                    simulation.acceptPose(session.user.userId(), pose, poseReceivedAtNanos);
            // A rejected pose gets a correction only if it was not a duplicate, a current pose
            // exists, and that pose's acknowledged sequence equals this update's sequence.
            // Duplicates whose error mentions an obsolete movement epoch are counted as
            // stale-epoch poses.
            if (!outcome.accepted()) {
                if (outcome.duplicate() && outcome.error().contains("obsolete movement epoch")) {
                    operationalMetrics.recordStaleEpochPose();
                }
                if (!outcome.duplicate() && outcome.pose() != null) {
                    ServerSimulation.PlayerPoseState player = outcome.pose();
                    if (player.acknowledgedSequence() == pose.sequence()) {
                        operationalMetrics.recordPoseCorrection();
                        session.send(AuthProtocol.poseCorrection(new AuthProtocol.PoseCorrection(
                                player.acknowledgedSequence(), player.movementEpoch(), player.x(),
                                player.y(), player.z(), player.yaw(), player.pitch(), true)));
                    }
                }
                return;
            }

            final boolean isInBossInstance =
                    simulation.bossInstanceActive(session.user.userId());
            final boolean scopeChanged = wasInBossInstance != isInBossInstance;
            // On entering or leaving a boss instance, the client first gets the snapshot for its
            // new scope, then its pose, and then visibility is recomputed against every ready
            // player.
            if (scopeChanged) {
                // Send the state for the new instance scope before the pose.
                session.sendGameState(simulation.snapshotFor(session.user.userId()));
            }

            ServerSimulation.PlayerPoseState player = outcome.pose();
            AuthProtocol.PlayerSnapshot snapshot = new AuthProtocol.PlayerSnapshot(
                    serverSequence.incrementAndGet(), session.user.userId(), session.user.username(),
                    simulation.serverTick(), pose.sequence(), player.movementEpoch(),
                    player.x(), player.y(), player.z(), player.yaw(), player.pitch());
            // Store the newest pose before any send can fail.
            session.latestPose = snapshot;
            // Without a scope change, peers get this pose from the next tick's sampling rather
            // than immediately.
            session.send(AuthProtocol.playerSnapshot(snapshot));
            if (scopeChanged) {
                syncPoseVisibility(session, snapshot);
            }
        }
    }

    private void handleGameAction(ClientSession session, AuthProtocol.Frame frame)
            throws IOException, SQLException {
        // Decoding happens first so the rate-limit error can echo the request id; at most 40
        // actions per second pass.
        AuthProtocol.GameAction action = AuthProtocol.decodeGameAction(frame);
        if (!session.gameActionRateLimit.allow()) {
            session.send(AuthProtocol.error(
                    action.requestId(), AuthProtocol.LoginStatus.RATE_LIMITED,
                    "Too many gameplay actions."));
            return;
        }
        synchronized (worldStateLock) {
            if (!sessionOwnsSimulation(session)) {
                return;
            }
            ServerSimulation.ActionOutcome outcome =
                    simulation.handleAction(session.user.userId(), action);
            if (outcome.accepted()) {
                // Only accepted actions mark state dirty; the tick's checkpoint rule then persists
                // it.
                authoritativeStateDirty = true;
            }
            // A snapshot may come with either an accepted or a rejected action; sendGameState
            // skips it if it is not newer.
            if (outcome.snapshot() != null) {
                session.sendGameState(outcome.snapshot());
            }
            // Rejected duplicates stay silent, while other rejections get INVALID_REQUEST with the
            // simulation's message.
            if (!outcome.accepted() && !outcome.duplicate()) {
                session.send(AuthProtocol.error(outcome.requestId(),
                        AuthProtocol.LoginStatus.INVALID_REQUEST, outcome.message()));
            }
        }
    }

    /**
     * Rebuilds the simulation from storage during construction. It loads every edit in pages of
     * 5000, makes sure a chest stands at the starter position, then restores world state, dropped
     * items, boss instances and shared containers. SQL and argument errors are wrapped in
     * IOException.
     */
    private void restoreAuthoritativeWorld() throws IOException {
        try {
            final List<AuthProtocol.BlockEdit> persistedEdits = new ArrayList<>();
            for (AuthProtocol.WorldEditSnapshot page : database.loadWorldEditSnapshotPages(5_000)) {
                persistedEdits.addAll(page.edits());
            }
            ElroLia generatedWorld = new ElroLia(worldSeed);
            int starterChestY = StarterChestPolicy.canonicalY(generatedWorld);
            // Finds the newest edit at x 0, the canonical Y, z 3. Only a PLACE of CHEST counts as
            // the chest being present, so if the newest edit there breaks or replaces the chest, a
            // new chest edit is written.
            AuthProtocol.BlockEdit latestStarterChestEdit = persistedEdits.stream()
                    .filter(edit -> edit.x() == 0
                            && edit.y() == starterChestY
                            && edit.z() == 3)
                    .max(Comparator.comparingLong(AuthProtocol.BlockEdit::revision))
                    .orElse(null);
            boolean starterChestHasState = latestStarterChestEdit != null
                    && latestStarterChestEdit.action()
                            == AuthProtocol.BlockEditAction.PLACE
                    && latestStarterChestEdit.blockName().equals(ElroLia.Block.CHEST.name());
            if (!starterChestHasState) {
                // The chest edit is written to the database first, and the returned edit is
                // applied, so the simulation holds the same stored record that later loads return.
                AuthProtocol.BlockEdit chest = database.applyWorldEdit(
                        new AuthProtocol.BlockEdit(0L, 0L, 0L,
                                AuthProtocol.BlockEditAction.PLACE,
                                0,
                                starterChestY,
                                3,
                                ElroLia.Block.CHEST.name(), 0, 0), 1L);
                persistedEdits.add(chest);
            }
            simulation.applyPersistedWorldEdits(persistedEdits);
            simulation.restoreWorldState(database.loadWorldState(),
                    database.loadWorldDroppedItems());
            simulation.restoreBossInstances(database.loadBossInstances());
            List<UserDatabase.PersistedSharedContainer> persistedContainers =
                    database.loadSharedContainers();
            // Container state is restored only when at least one container was stored.
            if (!persistedContainers.isEmpty()) {
                simulation.restoreContainerState(simulationContainers(persistedContainers));
            }
        } catch (SQLException | IllegalArgumentException exception) {
            throw new IOException("Unable to restore authoritative world state", exception);
        }
    }

    /**
     * Prefers an uncommitted disconnect record over the database copy, so a quick reconnect before
     * the next checkpoint resumes the newest state. With neither record, the simulation connects
     * the user as a new player.
     */
    private AuthProtocol.GameStateSnapshot connectPlayerToSimulation(UserDatabase.UserProfile user)
            throws SQLException {
        UserDatabase.PersistedPlayer pending = pendingDisconnectedPlayers.get(user.userId());
        if (pending != null) {
            return simulation.connect(user, pending);
        }
        Optional<UserDatabase.PersistedPlayer> persisted = database.loadPlayerState(user.userId());
        return persisted.isPresent()
                ? simulation.connect(user, persisted.get())
                : simulation.connect(user);
    }

    /**
     * Must run under worldStateLock. A first session connects the player to the simulation. A
     * later session for a mapped user takes over the existing player: it resets the movement epoch
     * and terrain transfer, inherits pose and presence, and clears the old session's ready, chat
     * and simulation flags so its handler stops acting. Returns the snapshot and the replaced
     * session for the caller to close.
     */
    private SessionAttachment attachSession(ClientSession session) throws SQLException {
        if (!Thread.holdsLock(worldStateLock)) {
            throw new IllegalStateException(
                    "Session attachment requires the world-state lock");
        }
        long userId = session.user.userId();
        ClientSession previous = sessionsByUserId.get(userId);
        final AuthProtocol.GameStateSnapshot gameState;
        if (previous == null) {
            gameState = connectPlayerToSimulation(session.user);
        } else {
            // Do not rebuild the world: the new connection only takes over the player.
            simulation.resetMovementEpochForSession(userId);
            simulation.resetTerrainTransferForNewSession(userId);
            gameState = simulation.snapshotFor(userId);
            session.latestPose = previous.latestPose;
            // Presence carries over if the old session was ready or had inherited presence, so the
            // new session's cleanup still tells peers when the player leaves.
            session.presenceKnown = previous.presenceKnown || previous.ready;
            previous.ready = false;
            previous.chatReady = false;
            previous.simulationConnected = false;
        }
        session.simulationConnected = true;
        sessionsByUserId.put(userId, session);
        return new SessionAttachment(gameState, previous);
    }

    private boolean isCurrentSession(ClientSession session) {
        // Compares by identity, so an equal but replaced session object never counts as current.
        return sessionsByUserId.get(session.user.userId()) == session;
    }

    private boolean sessionOwnsSimulation(ClientSession session) {
        // True only on a thread holding worldStateLock, for a session attached to the simulation
        // and still current. Callers check it inside the lock, so the answer cannot change before
        // they act.
        return Thread.holdsLock(worldStateLock)
                && session.simulationConnected
                && isCurrentSession(session);
    }

    /**
     * Under worldStateLock it advances the simulation, resyncs players whose boss-instance scope
     * changed or who need a pose resync, restamps and redistributes everyone else's latest pose,
     * collects periodic snapshots and checkpoints when edits are pending or a dirty interval is
     * due. Snapshots are sent after the lock is released. Exceptions are logged instead of thrown,
     * because a task scheduled at a fixed rate is cancelled by an uncaught exception.
     */
    private void runSimulationTick() {
        final long tickStartedAt = System.nanoTime();
        // Ticks that begin after close return before the try, so they do nothing and record no metrics.
        if (closed.get()) {
            return;
        }
        final List<SnapshotDelivery> deliveries = new ArrayList<>();
        try {
            synchronized (worldStateLock) {
                // Records each ready player's boss-instance membership before the tick, so scope
                // changes caused by the tick itself can be detected.
                TreeMap<Long, Boolean> instanceScopeBeforeTick = new TreeMap<>();
                for (ClientSession session : sessionsByUserId.values()) {
                    if (session.ready && session.simulationConnected) {
                        instanceScopeBeforeTick.put(session.user.userId(),
                                simulation.bossInstanceActive(session.user.userId()));
                    }
                }
                simulation.tick();
                // Every tick marks state dirty, so while the world keeps advancing, a checkpoint
                // is written on each 100th tick.
                authoritativeStateDirty = true;
                Set<Long> immediateSnapshotUsers = new HashSet<>();
                List<PoseResyncDelivery> poseResyncs = new ArrayList<>();
                for (ClientSession session : sessionsByUserId.values()) {
                    if (!session.ready || !session.simulationConnected) {
                        continue;
                    }
                    long userId = session.user.userId();
                    Boolean wasInBossInstance = instanceScopeBeforeTick.get(userId);
                    // A missing entry means the session was not recorded before the tick, and no
                    // scope change is inferred for it.
                    boolean scopeChanged = wasInBossInstance != null
                            && wasInBossInstance != simulation.bossInstanceActive(userId);
                    // Called for every eligible session even when scope changed, so any pending
                    // resync flag is consumed in this tick.
                    boolean poseResync = simulation.consumePoseResync(userId);
                    if (!scopeChanged && !poseResync) {
                        continue;
                    }
                    AuthProtocol.GameStateSnapshot snapshot = simulation.snapshotFor(userId);
                    AuthProtocol.PlayerGameState player = snapshot.player();
                    // The authoritative pose combines the snapshot's position and acknowledged
                    // sequence with the current movement epoch. It replaces latestPose, so later
                    // sampling rebroadcasts the corrected position.
                    AuthProtocol.PlayerSnapshot authoritativePose =
                            new AuthProtocol.PlayerSnapshot(
                                    serverSequence.incrementAndGet(), userId,
                                    session.user.username(), snapshot.world().serverTick(),
                                    player.ackPoseSequence(),
                                    simulation.movementEpoch(userId), player.x(), player.y(),
                                    player.z(), player.yaw(), player.pitch());
                    session.latestPose = authoritativePose;
                    // These users already get a snapshot now, so this tick's pose sampling and
                    // periodic snapshot collection skip them.
                    immediateSnapshotUsers.add(userId);
                    poseResyncs.add(new PoseResyncDelivery(
                            session, snapshot, authoritativePose, poseResync));
                }
                Set<Long> failedPoseResyncUsers = new HashSet<>();
                // The first pass sends each snapshot and, for a pose resync, a hard-reset
                // correction. Any user whose send fails is closed and left out of the visibility
                // pass.
                for (PoseResyncDelivery resync : poseResyncs) {
                    try {
                        resync.session.sendGameState(resync.snapshot);
                        if (resync.hardReset) {
                            AuthProtocol.PlayerSnapshot player = resync.pose;
                            resync.session.send(AuthProtocol.poseCorrection(
                                    new AuthProtocol.PoseCorrection(player.clientPoseSequence(),
                                            player.movementEpoch(), player.x(), player.y(),
                                            player.z(), player.yawDegrees(), player.pitchDegrees(),
                                            true)));
                        }
                    } catch (IOException exception) {
                        failedPoseResyncUsers.add(resync.session.user.userId());
                        closeSilently(resync.session.socket);
                    }
                }
                // Visibility is recomputed only after every resync snapshot has been queued, and
                // only for users whose sends succeeded.
                for (PoseResyncDelivery resync : poseResyncs) {
                    if (failedPoseResyncUsers.contains(resync.session.user.userId())) {
                        continue;
                    }
                    try {
                        syncPoseVisibility(resync.session, resync.pose);
                    } catch (IOException exception) {
                        closeSilently(resync.session.socket);
                    }
                }
                // Read once, so every rebroadcast pose in this tick carries the same server tick.
                long sampledServerTick = simulation.serverTick();
                for (ClientSession moving : sessionsByUserId.values()) {
                    if (!moving.ready || !moving.simulationConnected
                            || immediateSnapshotUsers.contains(moving.user.userId())) {
                        continue;
                    }
                    AuthProtocol.PlayerSnapshot latest = moving.latestPose;
                    if (latest == null) {
                        continue;
                    }
                    // Restamps the last known pose with a fresh sequence and the current tick
                    // without changing its position, then pushes it to each player allowed to see
                    // it.
                    AuthProtocol.PlayerSnapshot sampled = new AuthProtocol.PlayerSnapshot(
                            serverSequence.incrementAndGet(), latest.userId(), latest.username(),
                            sampledServerTick, latest.clientPoseSequence(),
                            latest.movementEpoch(), latest.x(), latest.y(), latest.z(),
                            latest.yawDegrees(), latest.pitchDegrees());
                    moving.latestPose = sampled;
                    try {
                        syncPoseVisibility(moving, sampled);
                    } catch (IOException exception) {
                        closeSilently(moving.socket);
                    }
                }
                final List<AuthProtocol.BlockEdit> pendingEdits =
                        simulation.drainWorldEdits();
                // Snapshots are built under the lock but sent after it; for example, tick 10
                // collects them and tick 11 does not.
                if (simulation.serverTick() % SNAPSHOT_INTERVAL_TICKS == 0L) {
                    for (ClientSession session : sessionsByUserId.values()) {
                        if (session.ready && session.simulationConnected
                                && !immediateSnapshotUsers.contains(session.user.userId())) {
                            deliveries.add(new SnapshotDelivery(
                                    session, simulation.snapshotFor(session.user.userId())));
                        }
                    }
                }
                // A checkpoint runs when edits are pending, or on a multiple of 100 ticks if state
                // is dirty. For example, tick 300 with no edits saves, and tick 301 saves only if
                // edits were drained.
                if (!pendingEdits.isEmpty()
                        || (authoritativeStateDirty
                        && simulation.serverTick() % PERSISTENCE_INTERVAL_TICKS == 0L)) {
                    try {
                        UserDatabase.AuthoritativeSaveResult saved =
                                persistAuthoritativeCheckpoint(pendingEdits);
                        // Only edits the database returned from the committed checkpoint are
                        // broadcast, and they are broadcast while the lock is still held.
                        broadcastPersistedWorldEdits(saved.worldEdits());
                    } catch (SQLException | RuntimeException exception) {
                        // On failure the drained edits are queued again so the next checkpoint
                        // includes them. The rethrow skips this tick's periodic snapshot sends and
                        // is logged by the outer catch.
                        simulation.requeueWorldEdits(pendingEdits);
                        throw exception;
                    }
                }
            }
            // Periodic snapshots are sent outside the world-state lock.
            for (SnapshotDelivery delivery : deliveries) {
                try {
                    // A failed send only closes that session's socket, and its handler thread does
                    // the cleanup.
                    delivery.session.sendGameState(delivery.snapshot);
                } catch (IOException exception) {
                    closeSilently(delivery.session.socket);
                }
            }
        } catch (SQLException | RuntimeException exception) {
            System.err.println("Authoritative simulation tick failed: "
                    + Objects.requireNonNullElse(
                            exception.getMessage(), exception.getClass().getSimpleName()));
        } finally {
            // Duration is recorded for every tick that passed the closed check, including failed
            // ones.
            operationalMetrics.recordTick(System.nanoTime() - tickStartedAt);
            maybeLogOperationalMetrics();
        }
    }

    /**
     * Only the tick thread calls this, so the volatile deadline has a single writer. It prints to
     * standard output at most once every 30 seconds.
     */
    private void maybeLogOperationalMetrics() {
        long now = System.nanoTime();
        if (now < nextMetricsLogNanos) {
            return;
        }
        nextMetricsLogNanos = now + METRICS_LOG_INTERVAL_NANOS;
        System.out.println(ServerOperationalMetrics.format(operationalMetrics()));
    }

    /**
     * Must run under worldStateLock. It starts from the pending disconnected players and overlays
     * fresh exports of every simulation-connected session, so a live export replaces an older
     * record for the same id. One database call saves players, world state, dropped items,
     * containers, edits and boss instances. On success the pending map and dirty flag are cleared;
     * on failure both remain for the next attempt.
     */
    private UserDatabase.AuthoritativeSaveResult persistAuthoritativeCheckpoint(
            List<AuthProtocol.BlockEdit> pendingEdits) throws SQLException {
        long checkpointStartedAt = System.nanoTime();
        try {
            if (!Thread.holdsLock(worldStateLock)) {
                throw new IllegalStateException(
                        "Authoritative checkpoints require the world-state lock");
            }
            TreeMap<Long, UserDatabase.PersistedPlayer> players = new TreeMap<>(pendingDisconnectedPlayers);
            for (ClientSession session : sessionsByUserId.values()) {
                if (session.simulationConnected) {
                    UserDatabase.PersistedPlayer player = simulation.exportPlayer(session.user.userId());
                    players.put(player.state().userId(), player);
                }
            }
            UserDatabase.AuthoritativeSaveResult saved = database.saveAuthoritativeState(
                    players.values(), simulation.exportWorldState(),
                    simulation.exportWorldDroppedItems(),
                    databaseContainers(simulation.exportContainerState()), pendingEdits,
                    simulation.exportBossInstances());
            pendingDisconnectedPlayers.clear();
            // Clear dirty state only after every player, drop, container, and edit commits.
            authoritativeStateDirty = false;
            return saved;
        } finally {
            operationalMetrics.recordCheckpoint(System.nanoTime() - checkpointStartedAt);
        }
    }

    /**
     * Converts simulation containers to database form and keeps only non-empty slots, each with
     * its index. For example, a chest holding items only in slots 0 and 7 yields two slot rows.
     * Returns an unmodifiable copy.
     */
    private static List<UserDatabase.PersistedSharedContainer> databaseContainers(
            ServerSimulation.ContainerPersistence persisted) {
        List<UserDatabase.PersistedSharedContainer> containers =
                new ArrayList<>(persisted.containers().size());
        for (ServerSimulation.PersistedContainer container : persisted.containers()) {
            List<UserDatabase.SharedContainerSlot> slots = new ArrayList<>();
            for (int slotIndex = 0; slotIndex < container.slots().size(); slotIndex++) {
                ItemStack stack = container.slots().get(slotIndex);
                if (!stack.isEmpty()) {
                    slots.add(new UserDatabase.SharedContainerSlot(
                            slotIndex, stack.item(), stack.count()));
                }
            }
            containers.add(new UserDatabase.PersistedSharedContainer(container.x(),
                    container.y(), container.z(), container.kind(), container.revision(),
                    container.burnRemainingSeconds(), container.burnTotalSeconds(),
                    container.cookProgressSeconds(), slots));
        }
        return List.copyOf(containers);
    }

    /**
     * Inverse of databaseContainers: builds full slot lists of 50 for chests and 3 for campfires
     * filled with empty stacks, then places each stored slot by index. An unknown kind, or an
     * index at or past capacity, raises SQLException, which restoreAuthoritativeWorld wraps in
     * IOException.
     */
    private static ServerSimulation.ContainerPersistence simulationContainers(
            List<UserDatabase.PersistedSharedContainer> persisted) throws SQLException {
        List<ServerSimulation.PersistedContainer> containers =
                new ArrayList<>(persisted.size());
        for (UserDatabase.PersistedSharedContainer container : persisted) {
            int capacity = switch (container.kind()) {
                case CHEST -> 50;
                case CAMPFIRE -> 3;
                default -> throw new SQLException(
                        "Unsupported persisted shared container kind " + container.kind());
            };
            List<ItemStack> slots = new ArrayList<>(capacity);
            for (int slot = 0; slot < capacity; slot++) {
                slots.add(ItemStack.empty());
            }
            for (UserDatabase.SharedContainerSlot slot : container.slots()) {
                if (slot.slotIndex() >= capacity) {
                    throw new SQLException("Persisted " + container.kind()
                            + " slot is outside container bounds");
                }
                slots.set(slot.slotIndex(), new ItemStack(slot.item(), slot.count()));
            }
            containers.add(new ServerSimulation.PersistedContainer(container.x(),
                    container.y(), container.z(), container.kind(), container.revision(),
                    container.burnRemainingSeconds(), container.burnTotalSeconds(),
                    container.cookProgressSeconds(), slots));
        }
        return new ServerSimulation.ContainerPersistence(containers);
    }

    /**
     * Drains pending edits and checkpoints them together with all state; the caller must hold
     * worldStateLock, which the checkpoint verifies. On failure the edits are queued again before
     * the exception propagates.
     */
    private UserDatabase.AuthoritativeSaveResult persistAllState() throws SQLException {
        List<AuthProtocol.BlockEdit> pendingEdits = simulation.drainWorldEdits();
        try {
            return persistAuthoritativeCheckpoint(pendingEdits);
        } catch (SQLException | RuntimeException exception) {
            simulation.requeueWorldEdits(pendingEdits);
            throw exception;
        }
    }

    /**
     * Shutdown variant that takes worldStateLock itself and logs failures, so close carries on
     * with its remaining steps.
     */
    private void persistAllStateSilently() {
        synchronized (worldStateLock) {
            try {
                persistAllState();
            } catch (SQLException | RuntimeException exception) {
                System.err.println("Unable to save authoritative state during shutdown: "
                        + Objects.requireNonNullElse(
                                exception.getMessage(), exception.getClass().getSimpleName()));
            }
        }
    }

    /**
     * Runs under worldStateLock from the handler's cleanup. Clearing simulationConnected first
     * makes this run at most once per session and keeps ticks and checkpoints from exporting the
     * player. The departing state is parked in pendingDisconnectedPlayers and saved at once by a
     * full checkpoint; if that fails, the parked record stays for the next checkpoint or a
     * reconnect.
     */
    private void disconnectPlayerFromSimulation(ClientSession session) {
        if (!session.simulationConnected) {
            return;
        }
        session.simulationConnected = false;
        try {
            UserDatabase.PersistedPlayer departing =
                    simulation.disconnectPersisted(session.user.userId());
            pendingDisconnectedPlayers.put(departing.state().userId(), departing);
            // Mark the departing player's state for the following commit.
            authoritativeStateDirty = true;
            UserDatabase.AuthoritativeSaveResult saved = persistAllState();
            broadcastPersistedWorldEdits(saved.worldEdits());
        } catch (SQLException | IllegalArgumentException exception) {
            System.err.println("Unable to save player " + session.user.userId()
                    + " on disconnect: "
                    + Objects.requireNonNullElse(
                            exception.getMessage(), exception.getClass().getSimpleName()));
        }
    }

    /**
     * Passes no pose for the newcomer, so existing players' poses are sent to the newcomer but
     * nothing goes the other way yet.
     */
    private void sendCurrentPlayersTo(ClientSession joining) throws IOException {
        for (ClientSession existing : sessionsByUserId.values()) {
            if (existing != joining && existing.ready) {
                syncPlayerPair(joining, null, existing);
            }
        }
    }

    /**
     * Offers the moving player's pose to every other ready session, adding or removing visibility
     * as playersMaySee allows.
     */
    private void syncPoseVisibility(ClientSession moving, AuthProtocol.PlayerSnapshot movingPose)
            throws IOException {
        for (ClientSession other : sessionsByUserId.values()) {
            if (other != moving && other.ready) {
                syncPlayerPair(moving, movingPose, other);
            }
        }
    }

    /**
     * Keeps visiblePlayerIds symmetric for the pair. When visibility ends, both sides get a
     * PlayerRemove with reason INSTANCE_VISIBILITY. When it begins, first receives second's latest
     * pose, and while visible, second receives firstPose if one is given. A failed send to second
     * closes second's socket, while a failed send to first propagates, in the hide case only after
     * second was told.
     */
    private void syncPlayerPair(ClientSession first, AuthProtocol.PlayerSnapshot firstPose,
            ClientSession second) throws IOException {
        long firstUserId = first.user.userId();
        long secondUserId = second.user.userId();
        boolean shouldSee = simulation.playersMaySee(firstUserId, secondUserId);
        boolean wasVisible = first.visiblePlayerIds.contains(secondUserId);
        if (!shouldSee) {
            if (!wasVisible) {
                return;
            }
            first.visiblePlayerIds.remove(secondUserId);
            second.visiblePlayerIds.remove(firstUserId);
            AuthProtocol.Frame hideSecond = AuthProtocol.playerRemove(new AuthProtocol.PlayerRemove(
                    secondUserId, "INSTANCE_VISIBILITY"));
            AuthProtocol.Frame hideFirst = AuthProtocol.playerRemove(new AuthProtocol.PlayerRemove(
                    firstUserId, "INSTANCE_VISIBILITY"));
            IOException firstFailure = null;
            try {
                first.send(hideSecond);
            } catch (IOException exception) {
                firstFailure = exception;
            }
            try {
                second.send(hideFirst);
            } catch (IOException exception) {
                closeSilently(second.socket);
            }
            if (firstFailure != null) {
                throw firstFailure;
            }
            return;
        }
        if (!wasVisible) {
            first.visiblePlayerIds.add(secondUserId);
            second.visiblePlayerIds.add(firstUserId);
            AuthProtocol.PlayerSnapshot secondPose = second.latestPose;
            if (secondPose != null) {
                first.send(AuthProtocol.playerSnapshot(secondPose));
            }
        }
        if (firstPose != null) {
            try {
                second.send(AuthProtocol.playerSnapshot(firstPose));
            } catch (IOException exception) {
                closeSilently(second.socket);
            }
        }
    }

    /**
     * Tells each player who could see the departing one to remove it with the given reason, drops
     * the departing id from their sets and empties the departing set. Ids without a current
     * session are skipped.
     */
    private void removeVisiblePlayer(ClientSession departing, long departingUserId, String reason) {
        for (Long visibleId : new ArrayList<>(departing.visiblePlayerIds)) {
            ClientSession recipient = sessionsByUserId.get(visibleId);
            if (recipient == null) {
                continue;
            }
            recipient.visiblePlayerIds.remove(departingUserId);
            try {
                recipient.send(AuthProtocol.playerRemove(
                        new AuthProtocol.PlayerRemove(departingUserId, reason)));
            } catch (IOException exception) {
                closeSilently(recipient.socket);
            }
        }
        departing.visiblePlayerIds.clear();
    }

    /**
     * Sends to ready sessions only; a session whose send fails is closed and the loop goes on to
     * the rest.
     */
    private void broadcast(AuthProtocol.Frame frame) {
        for (ClientSession session : sessionsByUserId.values()) {
            if (!session.ready) {
                continue;
            }
            try {
                session.send(frame);
            } catch (IOException exception) {
                closeSilently(session.socket);
            }
        }
    }

    private void broadcastPersistedWorldEdits(List<AuthProtocol.BlockEdit> edits) {
        if (!Thread.holdsLock(worldStateLock)) {
            throw new IllegalStateException("World-edit broadcasts require the world-state lock");
        }
        // Broadcast only edits that were committed before the checkpoint returned.
        for (AuthProtocol.BlockEdit edit : edits) {
            // Each edit is encoded inside its own supplier, so an encoding failure skips only that
            // edit.
            broadcastSilently(19,
                    () -> AuthProtocol.blockEdit(edit));
        }
    }

    /**
     * An IOException from building the frame is swallowed, but a frame of an unexpected type
     * throws IllegalStateException, which is not caught here.
     */
    private void broadcastSilently(int messageType, FrameSupplier supplier) {
        try {
            AuthProtocol.Frame frame = supplier.get();
            if (frame.messageType() != messageType) {
                throw new IllegalStateException("Unexpected broadcast frame type");
            }
            broadcast(frame);
        } catch (IOException ignored) {
            // An edit that cannot be encoded is skipped.
        }
    }

    private boolean allowLoginAttempt(InetAddress address) {
        long now = System.nanoTime();
        // computeIfAbsent creates one window per address atomically, and LoginWindow.allow is
        // synchronized, so concurrent logins from one address are all counted.
        LoginWindow window = loginWindows.computeIfAbsent(address, ignored -> new LoginWindow(now));
        return window.allow(now);
    }

    /**
     * Decodes the frame again to recover a request id for the error reply; unknown types and
     * frames that fail to decode give 0.
     */
    private static long requestIdForError(AuthProtocol.Frame frame) {
        try {
            return switch (frame.messageType()) {
                case 19 ->
                        AuthProtocol.decodeBlockEdit(frame).requestId();
                case 21 ->
                        AuthProtocol.decodeGameAction(frame).requestId();
                case 23 ->
                        AuthProtocol.decodeChatSend(frame).requestId();
                default -> 0L;
            };
        } catch (IOException | RuntimeException ignored) {
            return 0L;
        }
    }

    /**
     * Matches message substrings case-insensitively; a null message counts as unexpected, so the
     * caller logs it.
     */
    private static boolean isExpectedDisconnect(IOException exception) {
        String message = exception.getMessage();
        if (message == null) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("connection reset")
                || lower.contains("broken pipe")
                || lower.contains("socket closed");
    }

    /**
     * Writes directly to the socket stream, bypassing any session queue, and replaces a null
     * message with a generic text.
     */
    private static void sendErrorSilently(Socket socket, long requestId,
            AuthProtocol.LoginStatus status, String message) {
        try {
            AuthProtocol.writeFrame(socket.getOutputStream(),
                    AuthProtocol.error(requestId, status,
                            Objects.requireNonNullElse(message, "Invalid request.")));
        } catch (IOException ignored) {
            // The socket is already unusable.
        }
    }

    private void closeServerSocket() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // Shutdown continues after the listening socket is gone.
        }
    }

    /**
     * The field is read and cleared before closing, so a later call finds nothing left to close.
     */
    private void closeHealthEndpoint() {
        ServerHealthEndpoint endpoint = healthEndpoint;
        healthEndpoint = null;
        if (endpoint != null) {
            endpoint.close();
        }
    }

    /**
     * Reports the session count capped at maxConnections, the ready count capped by that, and
     * uptime in whole seconds clamped at 0. For example, 70 mapped sessions with maxConnections 64
     * report 64 sessions. The 12 passed here is the same value the handshake requires.
     */
    private ServerHealthEndpoint.Snapshot healthSnapshot() {
        int players = connectedPlayerCount();
        int sessions = Math.min(config.maxConnections, sessionsByUserId.size());
        return new ServerHealthEndpoint.Snapshot(
                true, 12, gameVersion(),
                Math.max(0L, TimeUnit.NANOSECONDS.toSeconds(
                        System.nanoTime() - startedAtNanos)),
                Math.min(players, sessions), sessions, config.maxConnections,
                Instant.now());
    }

    private static String gameVersion() {
        // A non-blank package implementation version is used first. Otherwise the
        // elrolia.game.version property is used, defaulting to "development".
        String implementationVersion = AuthServer.class.getPackage().getImplementationVersion();
        if (implementationVersion != null && !implementationVersion.isBlank()) {
            return implementationVersion;
        }
        return System.getProperty("elrolia.game.version", "development");
    }

    private static void closeSilently(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // The socket is already closed or unusable.
        }
    }

    /**
     * Server settings. The compact constructor requires positive limits and timeouts, a page size
     * from 1 to 5000 and non-null addresses. The shorter constructors default the page size to
     * 4096 and disable the health endpoint.
     */
    public record Config(InetSocketAddress bindAddress, int maxConnections,
            int loginTimeoutMillis, int idleTimeoutMillis, int worldEditPageSize,
            HealthConfig health) {
        public Config(InetSocketAddress bindAddress, int maxConnections,
                int loginTimeoutMillis, int idleTimeoutMillis) {
            this(bindAddress, maxConnections, loginTimeoutMillis, idleTimeoutMillis,
                    DEFAULT_WORLD_EDIT_PAGE_SIZE, HealthConfig.disabled());
        }

        public Config(InetSocketAddress bindAddress, int maxConnections,
                int loginTimeoutMillis, int idleTimeoutMillis, int worldEditPageSize) {
            this(bindAddress, maxConnections, loginTimeoutMillis, idleTimeoutMillis,
                    worldEditPageSize, HealthConfig.disabled());
        }

        public Config {
            Objects.requireNonNull(bindAddress, "bindAddress");
            Objects.requireNonNull(health, "health");
            if (maxConnections <= 0) {
                throw new IllegalArgumentException("maxConnections must be positive");
            }
            if (loginTimeoutMillis <= 0 || idleTimeoutMillis <= 0) {
                throw new IllegalArgumentException("Socket timeouts must be positive");
            }
            if (worldEditPageSize <= 0
                    || worldEditPageSize > 5_000) {
                throw new IllegalArgumentException(
                        "worldEditPageSize must be between 1 and 5000");
            }
        }
    }

    /**
     * bindAddress may be null only when the endpoint is disabled; disabled() always builds it that
     * way.
     */
    public record HealthConfig(boolean enabled, InetSocketAddress bindAddress) {
        public HealthConfig {
            if (enabled) {
                Objects.requireNonNull(bindAddress, "bindAddress");
            }
        }

        public static HealthConfig enabled(InetSocketAddress bindAddress) {
            return new HealthConfig(true, Objects.requireNonNull(bindAddress, "bindAddress"));
        }

        public static HealthConfig disabled() {
            return new HealthConfig(false, null);
        }
    }

    /**
     * Per-connection state. send and sendGameState synchronize on the session, so frames from its
     * handler, the tick thread and other players' handlers are serialized into one order. Before
     * startWriter frames are written directly; afterwards they go into the bounded queue that
     * writeLoop drains on a virtual thread.
     */
    private static final class ClientSession {
        private final Socket socket;
        private final InputStream input;
        private final OutputStream output;
        private final UserDatabase.UserProfile user;
        private final ServerOperationalMetrics metrics;
        private final ServerOutboundQueue outboundFrames =
                new ServerOutboundQueue(MAX_PENDING_OUTBOUND_FRAMES);
        private final SlidingWindowRateLimit poseRateLimit = new SlidingWindowRateLimit(
                MAX_POSE_UPDATES_PER_SECOND, TimeUnit.SECONDS.toNanos(1));
        private final SlidingWindowRateLimit gameActionRateLimit = new SlidingWindowRateLimit(
                MAX_GAME_ACTIONS_PER_SECOND, TimeUnit.SECONDS.toNanos(1));
        private final SlidingWindowRateLimit chatRateLimit = new SlidingWindowRateLimit(
                MAX_CHAT_MESSAGES_PER_TEN_SECONDS, TimeUnit.SECONDS.toNanos(10));
        /**
         * These flags are volatile because handlers, the tick thread and chat fan-out read them
         * from different threads.
         */
        private volatile boolean ready;
        private volatile boolean presenceKnown;
        private volatile boolean chatReady;
        /**
         * Set to true only in attachSession, and cleared on takeover or disconnect; ticks and
         * checkpoints act only on sessions where it is true.
         */
        private volatile boolean simulationConnected;
        private volatile AuthProtocol.PlayerSnapshot latestPose;
        /**
         * Ids of players this client has been shown, read and written only under worldStateLock.
         */
        private final Set<Long> visiblePlayerIds = new HashSet<>();
        /**
         * Last revision and tick sent by sendGameState, guarded by the session monitor and
         * starting below any real value.
         */
        private long lastSentStateRevision = -1L;
        private long lastSentServerTick = -1L;
        private volatile boolean writerStarted;
        private volatile Thread writerThread;
        /**
         * Touched only by the handler thread reading this session's frames.
         */
        private long lastChatRequestId;

        private ClientSession(Socket socket, InputStream input, OutputStream output,
                UserDatabase.UserProfile user, ServerOperationalMetrics metrics) {
            this.socket = socket;
            this.input = input;
            this.output = output;
            this.user = user;
            this.metrics = metrics;
        }

        private synchronized void send(AuthProtocol.Frame frame) throws IOException {
            send(frame, false);
        }

        /**
         * Before the writer starts, frames go straight to the output stream. Afterwards the
         * barrier flag is passed along with the frame into the queue.
         */
        private synchronized void send(AuthProtocol.Frame frame,
                boolean instanceTerrainBarrier) throws IOException {
            if (!writerStarted) {
                AuthProtocol.writeFrame(output, frame);
                return;
            }
            ServerOutboundQueue.OfferResult result =
                    outboundFrames.offer(frame, instanceTerrainBarrier);
            metrics.recordOutboundQueueDepth(result.depth());
            if (result.coalesced()) {
                // Coalescing is counted for metrics only for frame types 22 and 17.
                if (frame.messageType() == 22) {
                    metrics.recordSnapshotCoalesced();
                } else if (frame.messageType() == 17) {
                    metrics.recordPlayerPoseCoalesced();
                }
            }
            // A rejected offer counts as a full queue and throws; the tick and broadcast paths
            // answer this by closing the socket.
            if (!result.accepted()) {
                metrics.recordOutboundQueueFull();
                throw new IOException("Client outbound queue is full");
            }
        }

        /**
         * Skips stale or repeated snapshots. For example, after sending revision 5 at tick 100,
         * revision 5 at tick 100 is skipped, revision 5 at tick 101 is sent, and revision 4 is
         * skipped.
         */
        private synchronized void sendGameState(AuthProtocol.GameStateSnapshot snapshot)
                throws IOException {
            long stateRevision = snapshot.player().stateRevision();
            long serverTick = snapshot.world().serverTick();
            if (stateRevision < lastSentStateRevision
                    || (stateRevision == lastSentStateRevision
                    && serverTick <= lastSentServerTick)) {
                // Skip snapshots that are stale or already sent.
                return;
            }
            long encodeStartedAt = System.nanoTime();
            AuthProtocol.Frame frame = AuthProtocol.gameStateSnapshot(snapshot);
            metrics.recordSnapshotEncoding(System.nanoTime() - encodeStartedAt,
                    frame.wireBytes());
            // Whether the snapshot carries instance terrain is passed as the queue's barrier flag.
            send(frame, snapshot.instance().terrainIncluded());
            // The revision and tick are recorded only after a successful send, so a failed send
            // does not block a retry of the same state.
            lastSentStateRevision = stateRevision;
            lastSentServerTick = serverTick;
        }

        private int outboundFrameCount() {
            return outboundFrames.size();
        }

        /**
         * Idempotent under the session monitor, so at most one writer thread exists per session.
         */
        private synchronized void startWriter() {
            if (writerStarted) {
                return;
            }
            writerStarted = true;
            writerThread = Thread.ofVirtual()
                    .name("voxel-writer-" + user.userId())
                    .start(this::writeLoop);
        }

        /**
         * Blocks on take until a frame arrives. It exits when stopWriter clears the flag and
         * interrupts, or when the socket closes; a write error closes the socket, which also ends
         * the handler's read.
         */
        private void writeLoop() {
            try {
                while (writerStarted && !socket.isClosed()) {
                    AuthProtocol.writeFrame(output, outboundFrames.take());
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (IOException exception) {
                closeSilently(socket);
            }
        }

        /**
         * Interrupts the writer and clears the queue, so frames not yet written are dropped and
         * later sends only fill the queue.
         */
        private synchronized void stopWriter() {
            writerStarted = false;
            Thread thread = writerThread;
            writerThread = null;
            if (thread != null) {
                thread.interrupt();
            }
            outboundFrames.clear();
        }
    }

    private record SessionAttachment(AuthProtocol.GameStateSnapshot gameState,
            ClientSession replacedSession) {
    }

    /**
     * A snapshot built under the lock and sent after the tick releases it.
     */
    private record SnapshotDelivery(ClientSession session,
            AuthProtocol.GameStateSnapshot snapshot) {
    }

    /**
     * hardReset is true for a simulation pose resync, which adds a correction frame; a scope
     * change alone sends only the snapshot.
     */
    private record PoseResyncDelivery(ClientSession session,
            AuthProtocol.GameStateSnapshot snapshot,
            AuthProtocol.PlayerSnapshot pose,
            boolean hardReset) {
    }

    /**
     * Counts in fixed windows that restart on the first call after the window has elapsed. For
     * example, with 5 per 10 seconds, calls one to five pass and a sixth is refused until 10
     * seconds after the window began. Each instance is used only from its session's handler
     * thread.
     */
    private static final class SlidingWindowRateLimit {
        private final int maximum;
        private final long windowNanos;
        private long windowStarted = System.nanoTime();
        private int count;

        private SlidingWindowRateLimit(int maximum, long windowNanos) {
            this.maximum = maximum;
            this.windowNanos = windowNanos;
        }

        private boolean allow() {
            long now = System.nanoTime();
            if (now - windowStarted >= windowNanos) {
                windowStarted = now;
                count = 0;
            }
            if (count >= maximum) {
                return false;
            }
            count++;
            return true;
        }
    }

    /**
     * The same fixed-window scheme over one minute with 8 attempts, synchronized because
     * concurrent connections from one address share the instance.
     */
    private static final class LoginWindow {
        private long windowStarted;
        private int attempts;

        private LoginWindow(long now) {
            this.windowStarted = now;
        }

        private synchronized boolean allow(long now) {
            long minute = TimeUnit.MINUTES.toNanos(1);
            if (now - windowStarted >= minute) {
                windowStarted = now;
                attempts = 0;
            }
            if (attempts >= MAX_LOGIN_ATTEMPTS_PER_MINUTE) {
                return false;
            }
            attempts++;
            return true;
        }
    }

    /**
     * Lets broadcastSilently build frames whose encoding can throw a checked IOException.
     */
    @FunctionalInterface
    private interface FrameSupplier {
        AuthProtocol.Frame get() throws IOException;
    }
}
