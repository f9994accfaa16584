/*
 * Integration tests that start an AuthServer on a loopback port 0 with a UserDatabase in a JUnit
 * temporary directory, then drive it through ClientSession or a bare socket. They cover logins and
 * refusals, rate limiting behind a PROXY v2 header, breaking, picking up and placing a block, item
 * drops, chat, the HTTP health endpoint, the metrics line and persistence across a restart. Each
 * test gets a fresh database and server from startServer, and stopServer closes every session
 * opened through login before the server and database. The nested Player drains one session's
 * events and keeps its newest snapshot, and each step after an action polls that state instead of
 * sleeping a fixed time.
 */
package com.elrolia.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.elrolia.client.ClientSession;
import com.elrolia.inventory.ItemType;
import com.elrolia.net.AuthProtocol;
import com.elrolia.net.AuthProtocol.ActionKind;
import com.elrolia.net.AuthProtocol.BlockEditAction;
import com.elrolia.net.AuthProtocol.InventoryArea;
import com.elrolia.net.AuthProtocol.LoginStatus;
import com.elrolia.server.auth.UserDatabase;
import com.elrolia.world.ElroLia;
import com.elrolia.world.StarterChestPolicy;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A real server on a loopback ephemeral port with a temporary database, driven by the client's own session. */
class AuthServerTest {

    /**
     * The server is built with this same seed, so WORLD gives the same terrain locally and the
     * tests can compute block heights and spawn height without asking the server.
     */
    private static final long SEED = 12_345L;
    private static final ElroLia WORLD = new ElroLia(SEED);
    /**
     * Height of the starter chest at x 0, z 3, as the first test asserts; every OPEN_CONTAINER in
     * these tests targets that cell.
     */
    private static final int CHEST_Y = StarterChestPolicy.canonicalY(WORLD);

    @TempDir
    Path temp;

    /**
     * Not final: the restart test closes and reopens both, and stopServer must close whichever
     * instances are current at the end.
     */
    private UserDatabase database;
    private AuthServer server;
    /**
     * Filled only by login, and only after connect succeeds, so a refused login leaves nothing
     * here to close.
     */
    private final List<ClientSession> sessions = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        // The file name comes from ServerMain, so createPlayableUser, which runs ServerMain on the
        // same directory, writes to this same database file.
        database = UserDatabase.open(temp.resolve(ServerMain.DATABASE_FILE_NAME));
        server = newServer();
    }

    @AfterEach
    void stopServer() throws Exception {
        // Sessions close first, then the server, then the database the server uses.
        sessions.forEach(ClientSession::close);
        server.close();
        database.close();
    }

    private AuthServer newServer() throws IOException {
        // The game listener and the health endpoint both bind to port 0 on loopback, so free ports
        // are chosen and the tests read the real ones back from localAddress and
        // healthLocalAddress. Passing the shared database lets a test register users directly and
        // see them at login.
        AuthServer started = new AuthServer(new AuthServer.Config(
                new InetSocketAddress("127.0.0.1", 0), 8, 5_000, 30_000, 4_096,
                AuthServer.HealthConfig.enabled(new InetSocketAddress("127.0.0.1", 0))), database, SEED);
        // Started before it is returned, since every caller connects to it right away.
        started.start();
        return started;
    }

    private Player login(String username, String password) throws IOException {
        // connect performs the login, so a refused login throws ClientSession.LoginFailedException
        // here, before the session is added to sessions.
        ClientSession session = ClientSession.connect("127.0.0.1", server.localAddress().getPort(),
                username, password.toCharArray());
        sessions.add(session);
        return new Player(session);
    }

    /** Creates a playable account the way an operator does, through ServerMain with the password on stdin. */
    private void createPlayableUser(String username, String password) throws Exception {
        // Both streams are saved so the finally block restores them even when run throws or
        // returns non-zero.
        InputStream originalIn = System.in;
        PrintStream originalOut = System.out;
        try {
            // The password twice, one per line, answers the entry and confirmation reads;
            // ServerMainTest shows that a single line fails with 'Password input ended
            // unexpectedly'.
            System.setIn(new ByteArrayInputStream((password + "\n" + password + "\n").getBytes(UTF_8)));
            // Discards whatever the command prints so it does not reach the test log.
            System.setOut(new PrintStream(new ByteArrayOutputStream(), true, UTF_8));
            // Exit code 0 means the account was created with game access, which the first test
            // checks through alice's login.
            assertEquals(0, ServerMain.run(new String[] {"--data-dir=" + temp, "--create-user=" + username}));
        } finally {
            System.setIn(originalIn);
            System.setOut(originalOut);
        }
    }

    /** Writes the optional prefix (a PROXY v2 header) and a raw login request, and returns the first answer. */
    private AuthProtocol.Frame rawLogin(byte[] prefix, String username, String password) throws IOException {
        // A bare socket instead of ClientSession lets the test control every byte, including a
        // prefix sent before the login frame.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.localAddress().getPort())) {
            socket.setSoTimeout(5_000);
            // Buffered so the prefix and the request go out together; nothing here flushes, so the
            // request reaches the server only through a flush inside writeLoginRequest.
            OutputStream output = new BufferedOutputStream(socket.getOutputStream());
            output.write(prefix);
            AuthProtocol.writeLoginRequest(output, 1L, username, password.toCharArray());
            // Only the first answer frame is read, then the try closes the socket, so each call is
            // its own connection and its own attempt for the rate limiter.
            return AuthProtocol.readFrame(socket.getInputStream());
        }
    }

    /**
     * Builds 28 bytes: the 12-byte signature, a version-and-command byte and a family byte (the
     * roles ProxyProtocolV2Test's header helper names them), a 2-byte length of 12, then 4-byte
     * source and destination IPv4 addresses and two 2-byte ports, 4 + 4 + 2 + 2 = 12. An IPv6
     * sourceAddress would give 16 bytes and overflow the buffer.
     */
    private static byte[] proxyHeader(String sourceAddress) throws IOException {
        byte[] signature = {'\r', '\n', '\r', '\n', 0x00, '\r', '\n', 'Q', 'U', 'I', 'T', '\n'};
        return ByteBuffer.allocate(28).put(signature).put((byte) 0x21).put((byte) 0x11).putShort((short) 12)
                .put(InetAddress.getByName(sourceAddress).getAddress())
                .put(InetAddress.getLoopbackAddress().getAddress())
                .putShort((short) 40_000).putShort((short) 25_565).array();
    }

    @Test
    void bootstrapAdminAndCreatedUserLogInToTheServerWorld() throws Exception {
        // Created through ServerMain while this server runs on the same database file.
        createPlayableUser("alice", "secret123");

        // The bootstrap administrator exists in every fresh database with the password admin and,
        // as asserted below, is told to change it.
        Player admin = login("admin", "admin");
        AuthProtocol.LoginResponse response = admin.session.login();
        assertTrue(response.successful());
        assertEquals(SEED, response.worldSeed());
        assertTrue(response.roles().contains("ADMIN"));
        assertTrue(response.passwordChangeRequired());
        // The starter chest arrives as an edit in the initial world state at 0, CHEST_Y, 3.
        assertTrue(admin.session.initialWorldState().edits().stream().anyMatch(edit ->
                edit.x() == 0 && edit.y() == CHEST_Y && edit.z() == 3 && edit.blockName().equals("CHEST")));
        // The player spawns at x 1, z 1 with its eye at WORLD's walking eye height there, which
        // matches only because server and test build terrain from the same seed.
        assertEquals(WORLD.walkEyeHeightAt(1.0f, 1.0f), admin.state.player().y());
        // Waits for a snapshot newer than the one received at login, so the simulation is known to
        // tick for this session.
        admin.until("a ticking snapshot", () -> admin.state.world().serverTick()
                > admin.session.initialGameState().world().serverTick());

        // A user made through ServerMain gets only the PLAYER role plus the game-access
        // entitlement, unlike visitor in the next test.
        AuthProtocol.LoginResponse alice = login("alice", "secret123").session.login();
        assertEquals("alice", alice.username());
        assertEquals(Set.of("PLAYER"), alice.roles());
        assertTrue(alice.entitlements().contains(UserDatabase.GAME_ACCESS_ENTITLEMENT));
    }

    @Test
    void refusedLoginsCarryTheServerMessage() throws Exception {
        // login throws inside assertThrows, so the failed session is never tracked and needs no
        // closing.
        ClientSession.LoginFailedException wrongPassword = assertThrows(ClientSession.LoginFailedException.class,
                () -> login("admin", "wrong-password"));
        assertEquals(LoginStatus.INVALID_CREDENTIALS, wrongPassword.status());
        assertEquals("Invalid username or password.", wrongPassword.getMessage());

        // Registered straight into the database without the game-access entitlement, so the
        // password is right but the server refuses with its own message.
        database.registerUser("visitor", "secret123".toCharArray());
        ClientSession.LoginFailedException noAccess = assertThrows(ClientSession.LoginFailedException.class,
                () -> login("visitor", "secret123"));
        assertEquals("This account does not have game access.", noAccess.getMessage());

        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.localAddress().getPort())) {
            socket.setSoTimeout(5_000);
            // Twelve hand-made bytes, three big-endian ints, that the server does not take as a
            // current login; it answers with an error frame that decodeError reads and that
            // carries UNSUPPORTED_VERSION.
            socket.getOutputStream().write(ByteBuffer.allocate(12).putInt(11).putInt(1).putInt(0).array());
            AuthProtocol.ProtocolError error = AuthProtocol.decodeError(AuthProtocol.readFrame(socket.getInputStream()));
            assertEquals(LoginStatus.UNSUPPORTED_VERSION, error.status());
        }
    }

    @Test
    void loginRateLimitFollowsTheProxiedSourceAddress() throws Exception {
        byte[] proxied = proxyHeader("198.51.100.9");
        // Eight wrong passwords are each answered INVALID_CREDENTIALS; the ninth attempt is
        // RATE_LIMITED even with the right password.
        for (int attempt = 1; attempt <= 8; attempt++) {
            assertEquals(LoginStatus.INVALID_CREDENTIALS,
                    AuthProtocol.decodeLoginResponse(rawLogin(proxied, "admin", "wrong")).status());
        }
        assertEquals(LoginStatus.RATE_LIMITED,
                AuthProtocol.decodeLoginResponse(rawLogin(proxied, "admin", "admin")).status());

        // The limit follows the source address: a direct loopback connection and a proxied one
        // from another address still log in.
        assertTrue(AuthProtocol.decodeLoginResponse(rawLogin(new byte[0], "admin", "admin")).successful());
        assertTrue(AuthProtocol.decodeLoginResponse(
                rawLogin(proxyHeader("203.0.113.7"), "admin", "admin")).successful());
    }

    @Test
    void brokenBlockIsPickedUpAndPlacedBackThroughSnapshots() throws Exception {
        Player admin = login("admin", "admin");
        // Fly mode is enabled and asserted before any move, since the moves below hold the player
        // 5 units above the surface.
        admin.accept(admin.act(ActionKind.ADMIN_FLY, InventoryArea.NONE, 0, ServerSimulation.FLAG_ENABLED, 0, 0, 0));
        assertTrue(admin.state.player().flyMode());
        int x = 15;
        // Top solid block of column x 15, z 0; its name is kept to check that the placed block has
        // the same type.
        int top = WORLD.highestSolidYAt(x, 0);
        ElroLia.Block block = WORLD.blockAt(x, top, 0);
        admin.moveTo(ElroLia.blockCenterToWorld(x), ElroLia.blockTopToWorld(top) + 5.0f, 1.0f);

        // START_BREAK then FINISH_BREAK on the same cell; accept makes each wait until processed
        // without an error.
        admin.accept(admin.act(ActionKind.START_BREAK, InventoryArea.NONE, 0, 0, x, top, 0));
        admin.accept(admin.act(ActionKind.FINISH_BREAK, InventoryArea.NONE, 0, 0, x, top, 0));
        admin.until("the removal broadcast", () -> admin.edited(BlockEditAction.REMOVE, x, top));
        // The drop counts as landed once its vertical speed is 0 and the server tick has reached
        // its pickupAllowedTick.
        admin.until("the drop to land", () -> admin.state.drops().stream().anyMatch(drop -> drop.vy() == 0.0f
                && admin.state.world().serverTick() >= drop.pickupAllowedTick()));
        // getFirst takes the drop from the broken block, the only drop in this test's world.
        AuthProtocol.DroppedItemState drop = admin.state.drops().getFirst();
        admin.moveTo(drop.x(), drop.y() + 1.326f, drop.z());
        // The pickup shows as the drop list emptying and the item appearing in some hotbar slot.
        admin.until("the pickup", () -> admin.state.drops().isEmpty() && admin.hotbarSlotOf(drop.item()) >= 0);

        // Selects the slot that now holds the item, so the placement below uses it.
        admin.accept(admin.act(ActionKind.SELECT_HOTBAR, InventoryArea.HOTBAR, admin.hotbarSlotOf(drop.item()), 0, 0, 0, 0));
        admin.moveTo(ElroLia.blockCenterToWorld(x), ElroLia.blockTopToWorld(top) + 5.0f, 1.0f);
        // Sent directly instead of through act, since act always sends 0 for the last three values
        // and this needs 0, 1, 0. It targets x, top - 1, 0 and the placement is expected in x,
        // top, the cell the break emptied.
        admin.accept(admin.session.sendGameAction(admin.state.player().inventoryRevision(),
                ActionKind.PLACE_BLOCK, InventoryArea.NONE, 0, 0, x, top - 1, 0, 0, 1, 0));
        admin.until("the placement broadcast", () -> admin.edited(BlockEditAction.PLACE, x, top));
        // The single picked-up item was used up, so no hotbar slot holds it any more.
        assertEquals(-1, admin.hotbarSlotOf(drop.item()));
        assertTrue(admin.events.stream().anyMatch(event -> event instanceof ClientSession.BlockChanged changed
                && changed.edit().action() == BlockEditAction.PLACE && changed.edit().blockName().equals(block.name())));
    }

    /** DROP_ITEM with flag 4 drops one item from a slot or from the carried stack; no flag throws the whole carried stack. */
    @Test
    void singleItemDropFlagDropsOneAndNoFlagThrowsTheCarriedStack() throws Exception {
        Player admin = login("admin", "admin");
        // The starter chest keeps 64 arrows in its third slot; a shift click moves them to the hotbar.
        admin.accept(admin.act(ActionKind.OPEN_CONTAINER, InventoryArea.NONE, -1, 0, 0, CHEST_Y, 3));
        // The shift click is CHEST slot 2 with flags 2; the arrows' hotbar slot is looked up
        // rather than assumed.
        admin.accept(admin.act(ActionKind.INVENTORY_CLICK, InventoryArea.CHEST, 2, 2, 0, 0, 0));
        int slot = admin.hotbarSlotOf(ItemType.ARROW.id());

        admin.accept(admin.act(ActionKind.DROP_ITEM, InventoryArea.HOTBAR, slot, 4, 0, 0, 0));
        // 64 - 1 = 63 left in the slot.
        assertEquals(63, admin.stackIn(InventoryArea.HOTBAR, slot).count());
        // A plain click picks the 63 up as the carried stack.
        admin.accept(admin.act(ActionKind.INVENTORY_CLICK, InventoryArea.HOTBAR, slot, 0, 0, 0, 0));
        // Area NONE with slot -1 targets the carried stack: 63 - 1 = 62.
        admin.accept(admin.act(ActionKind.DROP_ITEM, InventoryArea.NONE, -1, 4, 0, 0, 0));
        assertEquals(62, admin.state.player().carried().count());
        // Without flag 4 the whole 62 are thrown, so the arrow drops sorted by count are 1, 1 and
        // 62.
        admin.accept(admin.act(ActionKind.DROP_ITEM, InventoryArea.NONE, -1, 0, 0, 0, 0));
        assertTrue(admin.state.player().carried().isEmpty());
        assertEquals(List.of(1, 1, 62), admin.state.drops().stream().filter(drop -> drop.item() == ItemType.ARROW.id())
                .map(AuthProtocol.DroppedItemState::count).sorted().toList());
    }

    @Test
    void chatIsBroadcastToEveryPlayerAndReplayedAtLogin() throws Exception {
        createPlayableUser("alice", "secret123");
        Player admin = login("admin", "admin");
        Player alice = login("alice", "secret123");
        // Alice first waits for the admin's pose and her history, so the message below cannot
        // arrive before she has joined.
        alice.until("the admin's pose and the (empty) chat history", () -> alice.events.stream().anyMatch(event ->
                event instanceof ClientSession.PlayerUpdated updated && updated.player().username().equals("admin"))
                && alice.events.stream().anyMatch(event -> event instanceof ClientSession.ChatHistoryReceived));

        admin.session.sendChat("hello alice");
        // The sender receives its own message too, so both players wait for it.
        for (Player player : List.of(admin, alice)) {
            player.until("the chat message", () -> player.events.stream().anyMatch(event ->
                    event instanceof ClientSession.ChatReceived chat && chat.message().text().equals("hello alice")
                            && chat.message().authorUsername().equals("admin")));
        }

        // The new session for the same account gets a history whose last message is the one sent
        // before.
        alice.session.close();
        Player again = login("alice", "secret123");
        again.until("the chat history", () -> again.events.stream().anyMatch(event ->
                event instanceof ClientSession.ChatHistoryReceived history
                        && history.history().messages().getLast().text().equals("hello alice")));
    }

    @Test
    void healthEndpointAnswersGetHeadAndOptionsOnly() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        InetSocketAddress health = server.healthLocalAddress();
        URI uri = URI.create("http://127.0.0.1:" + health.getPort() + "/health");
        // This login makes the player count 1 in the JSON asserted below.
        Player admin = login("admin", "admin");
        // The chat history follows the moment the session counts as a player.
        admin.until("the chat history", () -> admin.events.stream()
                .anyMatch(event -> event instanceof ClientSession.ChatHistoryReceived));

        // GET answers 200 with JSON reporting online, protocol version 12 and the one logged-in
        // player.
        HttpResponse<String> get = http.send(HttpRequest.newBuilder(uri).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, get.statusCode());
        assertEquals("application/json; charset=utf-8", get.headers().firstValue("Content-Type").orElseThrow());
        assertTrue(get.body().contains("\"online\":true"), get.body());
        assertTrue(get.body().contains("\"protocolVersion\":12"), get.body());
        assertTrue(get.body().contains("\"players\":1"), get.body());

        // HEAD answers the same status with an empty body.
        HttpResponse<String> head = http.send(HttpRequest.newBuilder(uri)
                .method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, head.statusCode());
        assertEquals("", head.body());
        // OPTIONS answers 204; a POST gets 405 and any other path, here /status, 404.
        assertEquals(204, http.send(HttpRequest.newBuilder(uri).method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        assertEquals(405, http.send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString("x"))
                .build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        assertEquals(404, http.send(HttpRequest.newBuilder(uri.resolve("/status")).GET().build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    @Test
    void metricsLineIsPrintedByTheSimulationTickOncePerInterval() throws Exception {
        // Waits until the session counts as a player, so the metrics line reports players=1.
        Player admin = login("admin", "admin");
        admin.until("the chat history", () -> admin.events.stream()
                .anyMatch(event -> event instanceof ClientSession.ChatHistoryReceived));
        PrintStream originalOut = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is replaced only after login, so the buffer holds nothing but what the tick
        // prints.
        System.setOut(new PrintStream(printed, true, UTF_8));
        try {
            // The tick prints the line 30 s after start; bring that moment forward instead of waiting.
            Field due = AuthServer.class.getDeclaredField("nextMetricsLogNanos");
            due.setAccessible(true);
            due.setLong(server, System.nanoTime());
            admin.until("the metrics line", () -> printed.toString(UTF_8).contains("SERVER_METRICS"));
            // The extra 250 ms lets more ticks run, so a second print within the interval would
            // show up as a second line.
            Thread.sleep(250L);
        } finally {
            System.setOut(originalOut);
        }
        List<String> lines = printed.toString(UTF_8).lines().toList();
        // Exactly one line, with player, session and entity counts, then tick-time percentiles.
        assertEquals(1, lines.size(), lines::toString);
        assertTrue(lines.getFirst().startsWith("SERVER_METRICS players=1 sessions=1 entities="), lines::toString);
        assertTrue(lines.getFirst().contains(" tick_ms[p50="), lines::toString);
    }

    @Test
    void worldEditsInventoryContainersAndChatSurviveARestart() throws Exception {
        Player admin = login("admin", "admin");
        // Fly mode is on before the pad break, as the comment below explains.
        admin.accept(admin.act(ActionKind.ADMIN_FLY, InventoryArea.NONE, 0, ServerSimulation.FLAG_ENABLED, 0, 0, 0));
        // Administrator flight may change the spawn pad (but never the starter chest).
        int padY = WORLD.highestSolidYAt(2, 0);
        // Breaks the spawn-pad block at 2, padY, 0, then takes chest slot 0 into hotbar slot 8;
        // after the restart slot 8 holds WOOD_PICK and chest slot 0 is empty.
        admin.accept(admin.act(ActionKind.START_BREAK, InventoryArea.NONE, 0, 0, 2, padY, 0));
        admin.accept(admin.act(ActionKind.FINISH_BREAK, InventoryArea.NONE, 0, 0, 2, padY, 0));
        admin.accept(admin.act(ActionKind.OPEN_CONTAINER, InventoryArea.NONE, 0, 0, 0, CHEST_Y, 3));
        admin.accept(admin.act(ActionKind.INVENTORY_CLICK, InventoryArea.CHEST, 0, 0, 0, 0, 0));
        admin.accept(admin.act(ActionKind.INVENTORY_CLICK, InventoryArea.HOTBAR, 8, 0, 0, 0, 0));
        admin.session.sendChat("before the restart");
        // Waiting for both broadcasts means the edit and the chat were handled before the server
        // closes.
        admin.until("the edit broadcast and the chat", () -> admin.edited(BlockEditAction.REMOVE, 2, padY)
                && admin.events.stream().anyMatch(event -> event instanceof ClientSession.ChatReceived));

        // Closed while the client is still connected; the test then waits for the client to see
        // ConnectionClosed.
        server.close();
        admin.until("the disconnect", () -> admin.events.stream()
                .anyMatch(event -> event instanceof ClientSession.ConnectionClosed));
        // The database is reopened from the same file, so what is checked below must have been
        // stored in that file.
        database.close();
        database = UserDatabase.open(temp.resolve(ServerMain.DATABASE_FILE_NAME));
        server = newServer();

        Player restored = login("admin", "admin");
        assertTrue(restored.session.initialWorldState().edits().stream().anyMatch(edit ->
                edit.action() == BlockEditAction.REMOVE && edit.x() == 2 && edit.y() == padY && edit.z() == 0));
        assertEquals(ItemType.WOOD_PICK.id(), restored.stackIn(InventoryArea.HOTBAR, 8).itemId());
        restored.accept(restored.act(ActionKind.OPEN_CONTAINER, InventoryArea.NONE, 0, 0, 0, CHEST_Y, 3));
        // Requires the OPEN_CONTAINER above to have been processed, since container() comes from
        // the newest snapshot.
        assertTrue(restored.state.player().container().slots().getFirst().stack().isEmpty());
        restored.until("the chat history", () -> restored.events.stream().anyMatch(event ->
                event instanceof ClientSession.ChatHistoryReceived history
                        && history.history().messages().getLast().text().equals("before the restart")));
    }

    /** One logged-in client: drains its session's events and keeps the newest game state. */
    static final class Player {
        /**
         * session and events are read directly by tests; state starts as the login snapshot and is
         * replaced by each GameStateUpdated drained in until.
         */
        final ClientSession session;
        final List<ClientSession.Event> events = new ArrayList<>();
        private AuthProtocol.GameStateSnapshot state;

        Player(ClientSession session) {
            this.session = session;
            this.state = session.initialGameState();
        }

        /**
         * Polls every 10 ms for up to 8 s (8_000_000_000 ns): each round drains pending events,
         * updating state, then checks the condition. The failure message lists the collected
         * events minus PlayerUpdated and GameStateUpdated, which would crowd out the rest.
         */
        void until(String what, BooleanSupplier condition) throws InterruptedException {
            long deadline = System.nanoTime() + 8_000_000_000L;
            while (true) {
                // Draining comes before the check, so even a first-round success sees the newest
                // state.
                session.drainEvents(event -> {
                    events.add(event);
                    if (event instanceof ClientSession.GameStateUpdated updated) {
                        state = updated.snapshot();
                    }
                });
                if (condition.getAsBoolean()) {
                    return;
                }
                // fail throws, which ends the loop.
                if (System.nanoTime() > deadline) {
                    fail("Timed out waiting for " + what + "; events: " + events.stream()
                            .filter(event -> !(event instanceof ClientSession.PlayerUpdated)
                                    && !(event instanceof ClientSession.GameStateUpdated)).toList());
                }
                Thread.sleep(10L);
            }
        }

        /**
         * Passes the inventory revision of the newest drained snapshot and 0 for the last three
         * values; returns the request id that accept waits on.
         */
        long act(ActionKind kind, InventoryArea area, int slot, int flags, int x, int y, int z) {
            return session.sendGameAction(state.player().inventoryRevision(), kind, area, slot, flags, x, y, z, 0, 0, 0);
        }

        /** Waits until the server processed the action and fails if it answered with an error. */
        void accept(long requestId) throws InterruptedException {
            // An action counts as processed once a snapshot's lastProcessedActionId reaches its
            // id, which needs ids that grow with each send.
            until("action " + requestId, () -> state.player().lastProcessedActionId() >= requestId);
            // Only error events already drained are checked for this request id.
            assertFalse(events.stream().anyMatch(event -> event instanceof ClientSession.ServerError error
                    && error.error().requestId() == requestId), () -> "action " + requestId + " refused: " + events);
        }

        /** Sends the pose again until the server has taken it; flight credit refills over real time. */
        void moveTo(float x, float y, float z) throws InterruptedException {
            // One 8 s deadline covers every attempt of this move.
            long deadline = System.nanoTime() + 8_000_000_000L;
            // Each axis must be within 0.01 of the target before the move counts as taken.
            while (Math.abs(state.player().x() - x) > 0.01f || Math.abs(state.player().y() - y) > 0.01f
                    || Math.abs(state.player().z() - z) > 0.01f) {
                if (System.nanoTime() > deadline) {
                    fail("Server never accepted the pose " + x + ", " + y + ", " + z);
                }
                // Each send gets a new sequence; an acknowledged pose may still differ from the
                // one sent, so the loop compares the position again.
                long sequence = session.sendPose(x, y, z, 0.0f, -89.0f);
                until("pose " + sequence, () -> state.player().ackPoseSequence() >= sequence);
                // The pause plus an always-true until drains one more round, since the
                // acknowledging snapshot may not yet show the new position.
                Thread.sleep(100L);
                until("a newer snapshot", () -> true);
            }
        }

        /**
         * Looks only at z 0, the only z any edit in these tests uses.
         */
        boolean edited(BlockEditAction action, int x, int y) {
            return events.stream().anyMatch(event -> event instanceof ClientSession.BlockChanged changed
                    && changed.edit().action() == action && changed.edit().x() == x && changed.edit().y() == y
                    && changed.edit().z() == 0);
        }

        AuthProtocol.ItemStackState stackIn(InventoryArea area, int slot) {
            // orElseThrow fails the caller if the snapshot has no entry for that area and slot.
            return state.player().slots().stream().filter(s -> s.area() == area && s.slot() == slot)
                    .findFirst().orElseThrow().stack();
        }

        int hotbarSlotOf(int itemId) {
            // Empty stacks are excluded whatever their itemId; with no match the result is -1,
            // which the placement test asserts once the item is used up.
            return state.player().slots().stream()
                    .filter(s -> s.area() == InventoryArea.HOTBAR && s.stack().itemId() == itemId && !s.stack().isEmpty())
                    .mapToInt(AuthProtocol.SlotState::slot).findFirst().orElse(-1);
        }
    }
}
