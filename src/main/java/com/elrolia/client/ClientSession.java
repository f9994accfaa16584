/*
 * Logs in over a freshly opened connection, reads the paged world-edit history and the first game
 * state while the handshake read timeout applies, then hands the socket to two daemon threads. The
 * send methods encode frames into a bounded outbound queue, and the writer thread takes them and
 * writes them in order. The reader thread decodes server frames, answers pings and measures pongs
 * itself, and offers everything else as events into a bounded inbound queue. Callers pull those
 * events with drainEvents, which also raises the movement epoch that stamps later pose updates. A
 * shared closed flag ends both loops, and at most one ConnectionClosed event is queued however the
 * session ends.
 */
package com.elrolia.client;

import com.elrolia.net.AuthProtocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Owns one authenticated server session: a writer thread drains a bounded outbound frame queue,
 * a reader thread publishes inbound events into a bounded queue, and callers drain those events
 * in the order they were received.
 *
 * <p>Sending never blocks the caller. Overflowing either queue ends the session and reports a
 * connection-closed event instead of dropping data silently.</p>
 */
public final class ClientSession implements AutoCloseable {

    /**
     * Both timeouts are handed to ServerConnection.open; connect later resets the socket read
     * timeout to 0 so the long-running reader thread is not bounded by the handshake limit.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 5_000;
    private static final int HANDSHAKE_READ_TIMEOUT_MILLIS = 20_000;
    /**
     * Reaching either bound is fatal: an outbound overflow closes the session inside send, and an
     * inbound overflow makes readLoop fail with an IOException.
     */
    private static final int MAX_PENDING_OUTBOUND_FRAMES = 128;
    private static final int MAX_PENDING_INBOUND_EVENTS = 1_024;

    private final String serverAddress;
    private final Socket socket;
    private final InputStream input;
    private final OutputStream output;
    private final AuthProtocol.LoginResponse login;
    private final InitialWorldState initialWorldState;
    private final AuthProtocol.GameStateSnapshot initialGameState;
    private final ClientInboundEventQueue events =
            new ClientInboundEventQueue(MAX_PENDING_INBOUND_EVENTS);
    /**
     * Request ids for block edits and game actions. The constructor seeds this counter to at least
     * 2, so it never reuses id 1, which the login request uses. Chat ids count separately from 1.
     */
    private final AtomicLong nextRequestId = new AtomicLong(2L);
    private final AtomicLong nextChatRequestId = new AtomicLong(1L);
    private final AtomicLong nextPoseSequence = new AtomicLong(1L);
    private final AtomicLong movementEpoch = new AtomicLong();
    /**
     * Long.MIN_VALUE marks that no ping is awaiting its pong; sendPing stores the nonce, and
     * rememberRoundTrip resets it once a matching pong has been measured.
     */
    private final AtomicLong pendingPingNonce = new AtomicLong(Long.MIN_VALUE);
    private final AtomicLong pendingPingSentAtNanos = new AtomicLong();
    /**
     * closed stops both loops and turns send into a no-op. connectionClosedEventQueued lets only
     * the first of the competing shutdown paths queue a ConnectionClosed event.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean connectionClosedEventQueued = new AtomicBoolean();
    private final ClientOutboundQueue outboundFrames =
            new ClientOutboundQueue(MAX_PENDING_OUTBOUND_FRAMES);
    private final Thread writerThread;
    private final Thread readerThread;
    /**
     * Written only by the reader thread and read by callers, hence volatile; -1 means no round
     * trip has been measured yet.
     */
    private volatile double smoothedRoundTripMillis = -1.0d;
    private volatile double roundTripJitterMillis;

    private ClientSession(
            String serverAddress,
            Socket socket,
            InputStream input,
            OutputStream output,
            AuthProtocol.LoginResponse login,
            InitialWorldState initialWorldState,
            AuthProtocol.GameStateSnapshot initialGameState
    ) {
        this.serverAddress = Objects.requireNonNull(serverAddress, "serverAddress");
        this.socket = socket;
        this.input = input;
        this.output = output;
        this.login = login;
        this.initialWorldState = initialWorldState;
        this.initialGameState = Objects.requireNonNull(initialGameState, "initialGameState");
        // Numbering continues after the server's last processed action: lastProcessedActionId 41
        // gives 42, while 0 or -1 fall back to the floor of 2. addExact throws ArithmeticException
        // on overflow, which connect catches before it closes the socket.
        this.nextRequestId.set(Math.max(
                2L,
                Math.addExact(initialGameState.player().lastProcessedActionId(), 1L)));
        // Pose sequences follow the same rule: ackPoseSequence 10 gives 11, and any result below 1
        // becomes 1.
        this.nextPoseSequence.set(Math.max(
                1L,
                Math.addExact(initialGameState.player().ackPoseSequence(), 1L)));
        // These are daemon threads, so an open session never keeps the JVM alive. Both are started
        // last, after every field they read has been assigned.
        this.writerThread = Thread.ofPlatform()
                .name("elrolia-client-writer")
                .daemon(true)
                .unstarted(this::writeLoop);
        this.readerThread = Thread.ofPlatform()
                .name("elrolia-client-reader")
                .daemon(true)
                .unstarted(this::readLoop);
        this.writerThread.start();
        this.readerThread.start();
    }

    /**
     * Rejects null arguments, a blank host and a port outside 1-65535 before building a direct
     * connection. The password is zeroed only by the overload this delegates to, so an argument
     * rejected here leaves the array untouched.
     */
    public static ClientSession connect(
            String host,
            int port,
            String username,
            char[] password
    ) throws IOException {
        Objects.requireNonNull(host, "host");
        Objects.requireNonNull(username, "username");
        Objects.requireNonNull(password, "password");
        if (host.isBlank()) {
            throw new IllegalArgumentException("Server host cannot be blank");
        }
        if (port < 1 || port > 65_535) {
            throw new IllegalArgumentException("Server port is outside 1-65535");
        }
        return connect(ServerConnection.direct(host, port), username, password);
    }

    public static ClientSession connect(
            ServerConnection connection,
            String username,
            char[] password
    ) throws IOException {
        // The caller's password array is zeroed in the finally block on success as well as on
        // failure, so callers cannot reuse it after this call.
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(username, "username");
        Objects.requireNonNull(password, "password");
        // The socket is declared outside the try body so the catch block can close a socket that
        // opened but then failed during login or the handshake.
        Socket socket = null;
        try {
            ServerConnection.OpenedConnection opened = connection.open(
                    CONNECT_TIMEOUT_MILLIS, HANDSHAKE_READ_TIMEOUT_MILLIS);
            socket = opened.socket();
            InputStream input = new BufferedInputStream(socket.getInputStream());
            OutputStream output = new BufferedOutputStream(socket.getOutputStream());
            // The login always uses request id 1, and the response must echo that id.
            long requestId = 1L;

            AuthProtocol.writeLoginRequest(output, requestId, username, password);
            AuthProtocol.Frame responseFrame = AuthProtocol.readFrame(input);
            // Message type 6: error
            if (responseFrame.messageType() == 6) {
                AuthProtocol.ProtocolError error = AuthProtocol.decodeError(responseFrame);
                throw new LoginFailedException(error.status(), error.message());
            }
            AuthProtocol.LoginResponse response
                    = AuthProtocol.decodeLoginResponse(responseFrame);
            if (response.requestId() != requestId) {
                throw new AuthProtocol.ProtocolException(
                        "Login response request id does not match");
            }
            if (!response.successful()) {
                throw new LoginFailedException(response.status(), response.message());
            }

            // The server can still reject the session at this point with an error frame;
            // readInitialState converts that into a LoginFailedException as well.
            InitialHandshake initial = readInitialState(input);
            // Clearing the handshake read timeout lets the reader thread's blocking reads wait for
            // the next frame however long the server stays idle.
            socket.setSoTimeout(0);
            return new ClientSession(
                    connection.requestedHost(), socket, input, output, response, initial.world(), initial.game());
        } catch (IOException | RuntimeException exception) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException closeFailure) {
                    exception.addSuppressed(closeFailure);
                }
            }
            throw exception;
        } finally {
            // Scrub the caller-owned password on failed and successful paths alike; this is
            // best-effort in the JVM.
            Arrays.fill(password, '\0');
        }
    }

    public AuthProtocol.LoginResponse login() {
        return login;
    }

    /** The ordered block-edit history received before the session became interactive. */
    public InitialWorldState initialWorldState() {
        return initialWorldState;
    }

    /** The authoritative game state received with the initial handshake. */
    public AuthProtocol.GameStateSnapshot initialGameState() {
        return initialGameState;
    }

    /** Returns the host that was requested when the connection was opened. */
    public String serverAddress() {
        return serverAddress;
    }

    /**
     * Returns false once closed is set, even if the socket object still reports a connection, and
     * also after either thread has closed the socket.
     */
    public boolean isConnected() {
        return !closed.get() && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Returns the highest movement epoch activated by a drained pose correction. Pose updates
     * are stamped with this epoch.
     */
    public long movementEpoch() {
        return movementEpoch.get();
    }

    /**
     * Returns the exponentially smoothed keepalive round trip in milliseconds, or a negative
     * value before the first sample.
     */
    public double smoothedRoundTripMillis() {
        return smoothedRoundTripMillis;
    }

    /** Returns the smoothed variation of keepalive round trips in milliseconds. */
    public double roundTripJitterMillis() {
        return roundTripJitterMillis;
    }

    /** Consumes every pending inbound event in the order received on the session socket. */
    public void drainEvents(Consumer<Event> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        // Polling continues until the queue reports empty, so events that the reader thread adds
        // during this call are delivered in the same call.
        Event event = events.poll();
        while (event != null) {
            // The epoch is raised on the caller's thread before the consumer sees the correction.
            // Any pose the consumer sends in response therefore already carries the new epoch, and
            // older queued poses have been discarded.
            if (event instanceof PoseCorrected corrected) {
                activateMovementEpoch(corrected.correction().movementEpoch());
            }
            consumer.accept(event);
            event = events.poll();
        }
    }

    public long sendPose(
            float x,
            float y,
            float z,
            float yawDegrees,
            float pitchDegrees
    ) {
        // Callers without a terrain revision to attest send -1 as an unknown revision.
        return sendPose(x, y, z, yawDegrees, pitchDegrees, -1L);
    }

    /**
     * Sends a sequenced position update stamped with the current movement epoch and the server
     * terrain revision the sender simulated against.
     */
    public long sendPose(
            float x,
            float y,
            float z,
            float yawDegrees,
            float pitchDegrees,
            long instanceTerrainRevision
    ) {
        // The sequence is consumed and returned even when send silently drops the frame because
        // the session is closed.
        long sequence = nextPoseSequence.getAndIncrement();
        try {
            send(AuthProtocol.poseUpdate(new AuthProtocol.PoseUpdate(
                    sequence,
                    movementEpoch.get(),
                    x,
                    y,
                    z,
                    yawDegrees,
                    pitchDegrees,
                    instanceTerrainRevision)));
        } catch (IOException exception) {
            // The encoder's IOException is not rethrown to the caller; it becomes a
            // ConnectionClosed event and the socket is closed.
            failEncoding("Unable to encode player pose", exception);
        }
        return sequence;
    }

    public long sendBlockEdit(
            AuthProtocol.BlockEditAction action,
            int x,
            int y,
            int z,
            String blockName,
            int ladderFacingX,
            int ladderFacingZ
    ) {
        // Block edits share this counter with sendGameAction, so ids across both kinds increase
        // together within the session.
        long requestId = nextRequestId.getAndIncrement();
        try {
            send(AuthProtocol.blockEdit(new AuthProtocol.BlockEdit(
                    requestId,
                    0L,
                    0L,
                    Objects.requireNonNull(action, "action"),
                    x,
                    y,
                    z,
                    Objects.requireNonNull(blockName, "blockName"),
                    ladderFacingX,
                    ladderFacingZ)));
        } catch (IOException exception) {
            failEncoding("Unable to encode block edit", exception);
        }
        return requestId;
    }

    public long sendGameAction(
            long expectedInventoryRevision,
            AuthProtocol.ActionKind kind,
            AuthProtocol.InventoryArea area,
            int slot,
            int flags,
            int x,
            int y,
            int z,
            int faceX,
            int faceY,
            int faceZ
    ) {
        long requestId = nextRequestId.getAndIncrement();
        try {
            send(AuthProtocol.gameAction(new AuthProtocol.GameAction(
                    requestId,
                    expectedInventoryRevision,
                    Objects.requireNonNull(kind, "kind"),
                    Objects.requireNonNull(area, "area"),
                    slot,
                    flags,
                    x,
                    y,
                    z,
                    faceX,
                    faceY,
                    faceZ)));
        } catch (IOException exception) {
            failEncoding("Unable to encode game action", exception);
        }
        return requestId;
    }

    public void sendPing(long nonce) {
        // The send time is stored before the nonce, so when rememberRoundTrip observes this nonce
        // it also reads this ping's timestamp. A newer ping replaces both values, and a pong for
        // the older ping is then ignored.
        pendingPingSentAtNanos.set(System.nanoTime());
        pendingPingNonce.set(nonce);
        try {
            send(AuthProtocol.ping(nonce));
        } catch (IOException exception) {
            failEncoding("Unable to encode keepalive", exception);
        }
    }

    public long sendChat(String message) {
        // Chat ids use their own counter, which starts at 1 and is independent of the action
        // request ids.
        long requestId = nextChatRequestId.getAndIncrement();
        try {
            send(AuthProtocol.chatSend(new AuthProtocol.ChatSend(
                    requestId, Objects.requireNonNull(message, "message"))));
        } catch (IOException exception) {
            failEncoding("Unable to encode chat message", exception);
        }
        return requestId;
    }

    private static InitialHandshake readInitialState(InputStream input) throws IOException {
        List<AuthProtocol.WorldEditSnapshot> pages = new ArrayList<>();
        List<AuthProtocol.BlockEdit> edits = new ArrayList<>();
        // This -1 is only a placeholder: the loop always reads at least page 0, and page 0 sets
        // the real revision.
        long revision = -1L;
        while (true) {
            AuthProtocol.Frame frame = AuthProtocol.readFrame(input);
            // Message type 6: error
            if (frame.messageType() == 6) {
                AuthProtocol.ProtocolError error = AuthProtocol.decodeError(frame);
                throw new LoginFailedException(error.status(), error.message());
            }
            // Message type 20: world edit snapshot page
            if (frame.messageType() != 20) {
                throw new AuthProtocol.ProtocolException(
                        "Expected initial world edit page but received message type "
                                + frame.messageType());
            }
            AuthProtocol.WorldEditSnapshot page = AuthProtocol.decodeWorldEditSnapshot(frame);
            // Pages must arrive as 0, 1, 2 and so on, with no gaps or repeats, because the
            // expected index is the count of pages already accepted.
            int expectedPageIndex = pages.size();
            if (page.pageIndex() != expectedPageIndex) {
                throw new AuthProtocol.ProtocolException(
                        "Initial world edit page index " + page.pageIndex()
                                + " does not match expected index " + expectedPageIndex);
            }
            // Page 0 fixes the revision that every later page must repeat. Pages at revisions 9,
            // 9, 9 are accepted, while 9 followed by 10 fails.
            if (expectedPageIndex == 0) {
                revision = page.revision();
            } else if (page.revision() != revision) {
                throw new AuthProtocol.ProtocolException(
                        "Initial world edit pages have inconsistent revisions");
            }
            // Only the final page may be empty.
            if (!page.finalPage() && page.edits().isEmpty()) {
                throw new AuthProtocol.ProtocolException(
                        "A non-final initial world edit page cannot be empty");
            }
            pages.add(page);
            // Edits are concatenated in page order, and InitialWorldState checks this
            // concatenation again.
            edits.addAll(page.edits());
            if (page.finalPage()) {
                break;
            }
        }
        // Exactly one game state frame must follow the final page; an error frame or any other
        // type aborts the login.
        AuthProtocol.Frame gameFrame = AuthProtocol.readFrame(input);
        if (gameFrame.messageType() == 6) {
            AuthProtocol.ProtocolError error = AuthProtocol.decodeError(gameFrame);
            throw new LoginFailedException(error.status(), error.message());
        }
        // Message type 22: game state snapshot
        if (gameFrame.messageType() != 22) {
            throw new AuthProtocol.ProtocolException(
                    "Expected initial game state but received message type " + gameFrame.messageType());
        }
        // For example, page 0 with 3 edits and page 1 final and empty, both at revision 9, yield
        // revision 9, 3 edits and 2 pages.
        return new InitialHandshake(
                new InitialWorldState(revision, edits, pages), AuthProtocol.decodeGameStateSnapshot(gameFrame));
    }

    /**
     * Runs on the reader thread until closed is set, the server sends a disconnect, or a read or
     * decode fails. Pings are answered and pongs are measured here without becoming events. Every
     * other listed type is decoded into its event record and queued in arrival order.
     */
    private void readLoop() {
        try {
            while (!closed.get()) {
                // This read blocks with no timeout, so during a local close it is closeSocket
                // closing the socket that wakes it.
                AuthProtocol.Frame frame = AuthProtocol.readFrame(input);
                switch (frame.messageType()) {
                    // ping
                    case 3 -> send(AuthProtocol.pong(
                            AuthProtocol.decodePingOrPong(frame)));
                    // pong
                    case 4 -> rememberRoundTrip(
                            AuthProtocol.decodePingOrPong(frame), System.nanoTime());
                    // The arrival time is captured on the reader thread at decode time, not when
                    // drainEvents later delivers the event.
                    case 17 -> offerInbound(new PlayerUpdated(
                            AuthProtocol.decodePlayerSnapshot(frame), System.nanoTime()));
                    case 18 -> offerInbound(new PlayerLeft(
                            AuthProtocol.decodePlayerRemove(frame)));
                    case 19 -> offerInbound(new BlockChanged(
                            AuthProtocol.decodeBlockEdit(frame)));
                    case 20 -> offerInbound(new WorldSnapshotReceived(
                            AuthProtocol.decodeWorldEditSnapshot(frame)));
                    case 22 -> offerInbound(new GameStateUpdated(
                            AuthProtocol.decodeGameStateSnapshot(frame)));
                    case 25 -> offerInbound(new ChatHistoryReceived(
                            AuthProtocol.decodeChatHistory(frame)));
                    case 24 -> offerInbound(new ChatReceived(
                            AuthProtocol.decodeChatMessage(frame)));
                    case 6 -> offerInbound(new ServerError(
                            AuthProtocol.decodeError(frame)));
                    case 26 -> offerInbound(new PoseCorrected(
                            AuthProtocol.decodePoseCorrection(frame)));
                    // server-initiated disconnect
                    case 5 -> {
                        queueConnectionClosed("Server closed the session", null);
                        return;
                    }
                    // An unlisted type is treated as a protocol failure and ends the session
                    // through the catch blocks below.
                    default -> throw new AuthProtocol.ProtocolException(
                            "Unexpected server message type " + frame.messageType());
                }
            }
        } catch (EOFException exception) {
            // If closed is already set, the exception comes from a local close, and no event is
            // reported for it.
            if (!closed.get()) {
                queueConnectionClosed("Server disconnected", exception);
            }
        } catch (IOException | RuntimeException exception) {
            if (!closed.get()) {
                queueConnectionClosed("Connection lost: " + safeMessage(exception), exception);
            }
        } finally {
            // Every exit, including the return after a server disconnect, closes the socket and
            // interrupts the writer.
            closeSocket();
        }
    }

    private void send(AuthProtocol.Frame frame) {
        // Frames sent after close are dropped silently instead of being queued.
        if (closed.get()) {
            return;
        }
        ClientOutboundQueue.OfferResult result = outboundFrames.offer(frame);
        // A full queue is fatal: the session reports the reason and closes, and this frame is lost
        // along with everything else that was queued.
        if (!result.accepted()) {
            IOException exception = new IOException(
                    "Client outbound queue reached " + MAX_PENDING_OUTBOUND_FRAMES + " frames");
            queueConnectionClosed("Unable to keep up with the server connection", exception);
            closeSocket();
        }
    }

    private void offerInbound(Event event) throws IOException {
        // This exception is thrown on the reader thread and lands in readLoop's IOException
        // handler, which queues ConnectionClosed. queueConnectionClosed then empties the full
        // queue to make room for that event.
        if (!events.offer(event)) {
            throw new IOException("Client inbound event queue reached "
                    + MAX_PENDING_INBOUND_EVENTS + " ordered events");
        }
    }

    private void activateMovementEpoch(long authoritativeEpoch) {
        // Keeps the highest epoch seen. With a current epoch of 5, a correction of 7 sets 7 and
        // returns 5, while a correction of 3 leaves 5 and also returns 5.
        long previous = movementEpoch.getAndAccumulate(
                authoritativeEpoch, Math::max);
        if (authoritativeEpoch > previous) {
            // Pose updates still queued predate the new movement epoch.
            outboundFrames.discardPoseUpdates();
        }
    }

    private void rememberRoundTrip(long nonce, long receivedAtNanos) {
        if (pendingPingNonce.get() != nonce) {
            return; // Duplicate and stale pongs are ignored.
        }
        long sentAtNanos = pendingPingSentAtNanos.get();
        // This claims the pending ping. A failed claim means a newer ping replaced it after the
        // check above, so the sample is dropped.
        if (!pendingPingNonce.compareAndSet(nonce, Long.MIN_VALUE)) {
            return;
        }
        // Negative intervals are clamped to 0, and nanoseconds are converted to milliseconds, so
        // 48,000,000 ns becomes 48.0 ms.
        double sampleMillis = Math.max(0L, receivedAtNanos - sentAtNanos) / 1_000_000.0d;
        double previous = smoothedRoundTripMillis;
        // The first sample seeds the average directly, with zero jitter.
        if (previous < 0.0d) {
            smoothedRoundTripMillis = sampleMillis;
            roundTripJitterMillis = 0.0d;
            return;
        }
        // Jitter takes a quarter of the new deviation, and the average moves an eighth of the way
        // toward the sample. With a previous average of 100 and a sample of 60, jitter becomes
        // three quarters of its old value plus 10, and the average becomes 0.875 * 100 + 0.125 *
        // 60 = 95.
        roundTripJitterMillis = roundTripJitterMillis * 0.75d + Math.abs(sampleMillis - previous) * 0.25d;
        smoothedRoundTripMillis = previous * 0.875d + sampleMillis * 0.125d;
    }

    private void writeLoop() {
        try {
            while (!closed.get()) {
                // take blocks until a frame is queued, and frames are written in queue order.
                // closeSocket's interrupt ends the wait.
                AuthProtocol.writeFrame(output, outboundFrames.take());
            }
        } catch (InterruptedException interrupted) {
            // Interruption only comes from closeSocket, which has already
            // marked the session closed. No event is queued here.
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException exception) {
            if (!closed.get()) {
                queueConnectionClosed("Unable to send to server: " + safeMessage(exception), exception);
            }
            closeSocket();
        }
    }

    private void queueConnectionClosed(String message, Throwable cause) {
        // Only the first caller gets past the flag. If the queue is full, it is emptied so the
        // terminal event can fit, and consumers then see ConnectionClosed without the events that
        // were pending.
        if (connectionClosedEventQueued.compareAndSet(false, true)
                && !events.offer(new ConnectionClosed(message, cause))) {
            // A full ordered backlog must not prevent the final disconnect from being observed.
            // Retaining prior events is unsafe once the session is no longer usable.
            while (events.poll() != null) {
                // Discard stale events so the one terminal event can be accepted.
            }
            events.offer(new ConnectionClosed(message, cause));
        }
    }

    private void failEncoding(String message, IOException exception) {
        queueConnectionClosed(message + ": " + safeMessage(exception), exception);
        closeSocket();
    }

    @Override
    public void close() {
        // Only the first call proceeds. Because a local close sets closed first, neither loop
        // reports a ConnectionClosed event for the exceptions that the close causes.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        closeSocket();
    }

    private void closeSocket() {
        // closed is set first so both loops and their catch blocks see the session as closed
        // before the socket close and the interrupt wake them.
        closed.set(true);
        // Queued frames are dropped rather than flushed, and the interrupt wakes the writer thread
        // from take.
        outboundFrames.clear();
        writerThread.interrupt();
        try {
            socket.close();
        } catch (IOException ignored) {
            // Nothing to recover from when closing.
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so event
     * text is never empty.
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank()
                ? throwable.getClass().getSimpleName()
                : message;
    }

    /**
     * Lists every event that drainEvents can deliver. Because the interface is sealed, a switch
     * over it can be exhaustive.
     */
    public sealed interface Event permits PlayerUpdated, PlayerLeft, BlockChanged,
            WorldSnapshotReceived, GameStateUpdated, ChatHistoryReceived, ChatReceived,
            ServerError, PoseCorrected, ConnectionClosed {
    }

    /**
     * arrivalNanos is a System.nanoTime reading, so it can only be compared with other nanoTime
     * readings taken in this JVM.
     */
    public record PlayerUpdated(AuthProtocol.PlayerSnapshot player, long arrivalNanos) implements Event {

        public PlayerUpdated {
            Objects.requireNonNull(player, "player");
        }
    }

    /**
     * When drainEvents delivers this event, it first raises the session's movement epoch to the
     * correction's epoch if that epoch is higher.
     */
    public record PoseCorrected(AuthProtocol.PoseCorrection correction) implements Event {

        public PoseCorrected {
            Objects.requireNonNull(correction, "correction");
        }
    }

    public record PlayerLeft(AuthProtocol.PlayerRemove player) implements Event {

        public PlayerLeft {
            Objects.requireNonNull(player, "player");
        }
    }

    public record BlockChanged(AuthProtocol.BlockEdit edit) implements Event {

        public BlockChanged {
            Objects.requireNonNull(edit, "edit");
        }
    }

    public record WorldSnapshotReceived(AuthProtocol.WorldEditSnapshot snapshot) implements Event {

        public WorldSnapshotReceived {
            Objects.requireNonNull(snapshot, "snapshot");
        }
    }

    public record GameStateUpdated(AuthProtocol.GameStateSnapshot snapshot) implements Event {

        public GameStateUpdated {
            Objects.requireNonNull(snapshot, "snapshot");
        }
    }

    public record ChatHistoryReceived(AuthProtocol.ChatHistory history) implements Event {

        public ChatHistoryReceived {
            Objects.requireNonNull(history, "history");
        }
    }

    public record ChatReceived(AuthProtocol.ChatMessage message) implements Event {

        public ChatReceived {
            Objects.requireNonNull(message, "message");
        }
    }

    /**
     * Contains the ordered edits at {@link #revision()}, plus the pages they arrived in. The edit
     * list must equal the concatenation of the pages' edits.
     */
    public record InitialWorldState(
            long revision,
            List<AuthProtocol.BlockEdit> edits,
            List<AuthProtocol.WorldEditSnapshot> pages
    ) {

        /**
         * List.copyOf also rejects null elements. The checks then require pages numbered 0 to n-1
         * under a single non-negative revision, exactly the last page marked final, and the pages'
         * edits concatenated in order to equal edits.
         */
        public InitialWorldState {
            Objects.requireNonNull(edits, "edits");
            Objects.requireNonNull(pages, "pages");
            if (revision < 0L) {
                throw new IllegalArgumentException("Initial world revision must not be negative");
            }
            edits = List.copyOf(edits);
            pages = List.copyOf(pages);
            if (pages.isEmpty()) {
                throw new IllegalArgumentException("Initial world state must contain a final page");
            }
            List<AuthProtocol.BlockEdit> flattened = new ArrayList<>(edits.size());
            for (int index = 0; index < pages.size(); index++) {
                AuthProtocol.WorldEditSnapshot page
                        = Objects.requireNonNull(pages.get(index), "pages[" + index + "]");
                if (page.revision() != revision || page.pageIndex() != index) {
                    throw new IllegalArgumentException(
                            "Initial world pages must have one revision and consecutive indexes");
                }
                // A single page must itself be final. Two pages must be marked non-final and then
                // final.
                if (page.finalPage() != (index == pages.size() - 1)) {
                    throw new IllegalArgumentException(
                            "Only the last initial world page may be final");
                }
                flattened.addAll(page.edits());
            }
            if (!flattened.equals(edits)) {
                throw new IllegalArgumentException(
                        "Initial world edits must match the ordered page contents");
            }
        }
    }

    private record InitialHandshake(
            InitialWorldState world,
            AuthProtocol.GameStateSnapshot game
    ) {

        private InitialHandshake {
            Objects.requireNonNull(world, "world");
            Objects.requireNonNull(game, "game");
        }
    }

    public record ServerError(AuthProtocol.ProtocolError error) implements Event {

        public ServerError {
            Objects.requireNonNull(error, "error");
        }
    }

    /**
     * A null message becomes the default text. The cause may be null, as it is for a
     * server-initiated disconnect.
     */
    public record ConnectionClosed(String message, Throwable cause) implements Event {

        public ConnectionClosed {
            message = Objects.requireNonNullElse(message, "Connection closed");
        }
    }

    /**
     * Thrown from connect when the server rejects the login or sends an error frame during the
     * handshake. It extends IOException, so it travels the same path as connection failures.
     */
    public static final class LoginFailedException extends IOException {

        private final AuthProtocol.LoginStatus status;

        public LoginFailedException(AuthProtocol.LoginStatus status, String message) {
            // A null or blank server message is replaced with a generic text, while the status is
            // required.
            super(message == null || message.isBlank() ? "Login failed" : message);
            this.status = Objects.requireNonNull(status, "status");
        }

        public AuthProtocol.LoginStatus status() {
            return status;
        }
    }
}
