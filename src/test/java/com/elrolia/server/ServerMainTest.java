/*
 * Tests the ServerMain command line: help output, argument errors, the create-user and
 * change-password commands fed from a replaced System.in, and a full run in a child JVM that is
 * stopped and started again on the same data directory. Each test's System.out goes to a buffer
 * installed before it, and both streams are restored after it. The child's output is read up to
 * the 'World seed:' line; the Started record pulls ports, paths and the seed from that text with
 * regular expressions and logs in through AuthServerTest.Player.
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
import com.elrolia.net.AuthProtocol.ActionKind;
import com.elrolia.net.AuthProtocol.BlockEditAction;
import com.elrolia.net.AuthProtocol.InventoryArea;
import com.elrolia.server.auth.UserDatabase;
import com.elrolia.world.ElroLia;
import com.elrolia.world.StarterChestPolicy;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerMainTest {

    @TempDir
    Path temp;

    /**
     * Captured when the instance is built, before captureOutput replaces System.out; JUnit builds
     * a new instance per test, so each restore uses the streams present when that test began.
     */
    private final PrintStream originalOut = System.out;
    private final InputStream originalIn = System.in;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void captureOutput() {
        // Auto-flush so every println is in the buffer before a test reads it.
        System.setOut(new PrintStream(out, true, UTF_8));
    }

    @AfterEach
    void restoreStreams() {
        System.setOut(originalOut);
        System.setIn(originalIn);
    }

    /** Runs an account command on the temporary data directory with the given lines as stdin (no console). */
    private int runWithInput(String input, String... options) throws Exception {
        // The given text is all the account command can read; an early end of input is what the
        // missing-input case checks.
        System.setIn(new ByteArrayInputStream(input.getBytes(UTF_8)));
        String[] args = new String[options.length + 1];
        // --data-dir goes first so every command works on the temporary directory; the caller's
        // options follow it.
        args[0] = "--data-dir=" + temp;
        System.arraycopy(options, 0, args, 1, options.length);
        return ServerMain.run(args);
    }

    private UserDatabase openDatabase() throws Exception {
        // Same file name ServerMain uses, so the test reads what the command wrote.
        return UserDatabase.open(temp.resolve(ServerMain.DATABASE_FILE_NAME));
    }

    /** Starts the server program in a child JVM, as an operator does, and reads its output up to the seed line. */
    private static Started start(Path dataDirectory) throws IOException {
        // Uses this JVM's java executable and class path; port 0 for both listeners lets the
        // system choose, and the printed lines tell the real ports. Errors are merged into the
        // output so a startup failure appears in the fail message.
        Process process = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"), ServerMain.class.getName(),
                "--data-dir=" + dataDirectory, "--port=0", "--health-port=0").redirectErrorStream(true).start();
        // Kills the child after 30 s unless the seed line comes first; killing it ends the stream,
        // so readLine returns null and the loop stops instead of hanging.
        CompletableFuture<Void> watchdog = CompletableFuture.runAsync(process::destroyForcibly,
                CompletableFuture.delayedExecutor(30, TimeUnit.SECONDS));
        BufferedReader output = process.inputReader(UTF_8);
        StringBuilder printed = new StringBuilder();
        for (String line = output.readLine(); line != null; line = output.readLine()) {
            printed.append(line).append('\n');
            // Reading stops here, so the listening, data directory and health lines that find
            // looks for must be printed before the seed.
            if (line.startsWith("World seed: ")) {
                // Cancelling the watchdog leaves the child running; each test stops it in a
                // finally block.
                watchdog.cancel(false);
                return new Started(process, printed.toString());
            }
        }
        process.destroyForcibly();
        // fail always throws; returning its result only satisfies the Started return type.
        return fail("Server ended before printing its seed:\n" + printed);
    }

    private record Started(Process process, String printed) {
        /**
         * Returns group 1 of the first match; every pattern used here has exactly one capture
         * group.
         */
        String find(String regex) {
            Matcher matcher = Pattern.compile(regex).matcher(printed);
            assertTrue(matcher.find(), () -> regex + " not in\n" + printed);
            return matcher.group(1);
        }

        AuthServerTest.Player login() throws IOException {
            return new AuthServerTest.Player(ClientSession.connect("127.0.0.1",
                    Integer.parseInt(find("listening on 127\\.0\\.0\\.1:(\\d+)\n")), "admin", "admin".toCharArray()));
        }
    }

    @Test
    void helpListsEveryOptionWithoutTouchingTheDataDirectory() throws Exception {
        Path dataDirectory = temp.resolve("unused");

        // Exits 0 and, as checked below, never creates the named data directory.
        assertEquals(0, ServerMain.run(new String[] {"--help", "--data-dir", dataDirectory.toString()}));

        for (String option : List.of("--bind", "--port", "--health-bind", "--health-port", "--no-health",
                "--data-dir", "--create-user", "--change-password", "--help")) {
            assertTrue(out.toString(UTF_8).contains(option), option);
        }
        assertFalse(Files.exists(dataDirectory));
    }

    @Test
    void badOptionsAreRefusedWithAMessage() {
        record Case(String expectedMessage, String... args) {
        }
        for (Case bad : List.of(
                new Case("Unknown option --bogus", "--bogus=1"),
                new Case("Unknown option --bogus", "--help", "--bogus=1"),
                new Case("Duplicate option --port", "--port=1", "--port", "2"),
                new Case("Missing value for --port", "--port", "--bind=127.0.0.1"),
                new Case("Invalid port abc", "--port=abc"),
                new Case("Port must be between 0 and 65535", "--health-port=70000"),
                new Case("Unexpected argument stray", "stray"),
                new Case("Server port 65535 requires an explicit --health-port or --no-health", "--port=65535"),
                new Case("--create-user and --change-password cannot be used together",
                        "--create-user=alice", "--change-password=admin"))) {
            // The joined arguments name the failing case in the assertion message.
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                    () -> ServerMain.run(bad.args()), String.join(" ", bad.args()));
            assertEquals(bad.expectedMessage(), refused.getMessage());
        }
    }

    @Test
    void createUserRefusesBadNameShortPasswordMismatchAndMissingInput() throws Exception {
        assertEquals("Username may contain letters, numbers, underscores, periods, and hyphens",
                assertThrows(IllegalArgumentException.class,
                        () -> runWithInput("secret123\nsecret123\n", "--create-user=b d!")).getMessage());
        assertEquals("Password must contain at least 8 characters",
                assertThrows(IllegalArgumentException.class,
                        () -> runWithInput("short\nshort\n", "--create-user=bob")).getMessage());
        assertEquals("Passwords do not match",
                assertThrows(IllegalArgumentException.class,
                        () -> runWithInput("secret123\nsecret124\n", "--create-user=bob")).getMessage());
        // Only one line: the confirmation read finds end of input, which is an IOException rather
        // than an IllegalArgumentException.
        assertEquals("Password input ended unexpectedly",
                assertThrows(IOException.class,
                        () -> runWithInput("secret123\n", "--create-user=bob")).getMessage());

        try (UserDatabase database = openDatabase()) {
            // Only the bootstrap admin exists, so none of the refused attempts left an account
            // behind.
            assertEquals(1L, database.registeredUserCount(), "only the bootstrap admin exists");
        }
    }

    @Test
    void changePasswordReplacesTheBootstrapPasswordAndRefusesUnknownUsers() throws Exception {
        // Runs on a fresh directory, so the target is the bootstrap admin with its password admin.
        assertEquals(0, runWithInput("newsecret1\nnewsecret1\n", "--change-password=admin"));
        assertEquals("Unknown user nobody", assertThrows(IllegalArgumentException.class,
                () -> runWithInput("newsecret1\nnewsecret1\n", "--change-password=nobody")).getMessage());

        try (UserDatabase database = openDatabase()) {
            // The old password fails, the new one works, and the change-required flag is cleared.
            assertFalse(database.authenticate("admin", "admin".toCharArray()).authenticated());
            UserDatabase.AuthenticationResult login = database.authenticate("admin", "newsecret1".toCharArray());
            assertTrue(login.authenticated());
            assertFalse(login.user().passwordChangeRequired());
        }
    }

    @Test
    void runPrintsWhereItListensAndRestoresSeedAndStateSavedByTheShutdownHook() throws Exception {
        Path data = temp.resolve("data");
        Started first = start(data);
        // The seed pattern allows a minus sign because any long can be printed.
        long seed = Long.parseLong(first.find("World seed: (-?\\d+)\n"));
        ElroLia world = new ElroLia(seed);
        // The pad height is computed from the printed seed, so it matches the child's terrain.
        int padY = world.highestSolidYAt(2, 0);
        try {
            assertEquals(data.toString(), first.find("Data directory: (.+)\n"));
            URI health = URI.create(first.find("Health endpoint: (http://127\\.0\\.0\\.1:\\d+/health)\n"));
            assertEquals(200, HttpClient.newHttpClient().send(HttpRequest.newBuilder(health).GET().build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode());
            AuthServerTest.Player admin = first.login();
            assertEquals(seed, admin.session.login().worldSeed());
            admin.accept(admin.act(ActionKind.ADMIN_FLY, InventoryArea.NONE, 0, ServerSimulation.FLAG_ENABLED, 0, 0, 0));
            admin.accept(admin.act(ActionKind.START_BREAK, InventoryArea.NONE, 0, 0, 2, padY, 0));
            admin.accept(admin.act(ActionKind.FINISH_BREAK, InventoryArea.NONE, 0, 0, 2, padY, 0));
            // This wait marks the point at which the break was saved; the chest moves below happen
            // after it.
            admin.until("the edit broadcast after its checkpoint", () -> admin.edited(BlockEditAction.REMOVE, 2, padY));
            // Moved after that checkpoint, so only the shutdown path saves the starter chest's pick in slot 8.
            admin.accept(admin.act(ActionKind.OPEN_CONTAINER, InventoryArea.NONE, 0, 0, 0,
                    StarterChestPolicy.canonicalY(world), 3));
            admin.accept(admin.act(ActionKind.INVENTORY_CLICK, InventoryArea.CHEST, 0, 0, 0, 0, 0));
            admin.accept(admin.act(ActionKind.INVENTORY_CLICK, InventoryArea.HOTBAR, 8, 0, 0, 0, 0));

            first.process().destroy(); // SIGTERM runs the JVM shutdown hooks, as Ctrl+C does
            // true only if the child exited within 30 s, so its shutdown hooks finished.
            assertTrue(first.process().waitFor(30, TimeUnit.SECONDS));
            admin.until("the disconnect", () -> admin.events.stream()
                    .anyMatch(event -> event instanceof ClientSession.ConnectionClosed));
        } finally {
            // Runs even after a failed assertion, so the first child cannot outlive the test.
            first.process().destroyForcibly();
        }

        Started second = start(data);
        try {
            // The second run reuses the seed saved in the data directory rather than choosing a
            // new one.
            assertEquals(seed, Long.parseLong(second.find("World seed: (-?\\d+)\n")));
            AuthServerTest.Player restored = second.login();
            assertTrue(restored.session.initialWorldState().edits().stream().anyMatch(edit ->
                    edit.action() == BlockEditAction.REMOVE && edit.x() == 2 && edit.y() == padY && edit.z() == 0));
            // Slot 8 holds the pick, which only the shutdown path could have saved.
            assertEquals(ItemType.WOOD_PICK.id(), restored.stackIn(InventoryArea.HOTBAR, 8).itemId());
            // The simulation has the edit too: the removed block cannot be broken again.
            restored.accept(restored.act(ActionKind.ADMIN_FLY, InventoryArea.NONE, 0, ServerSimulation.FLAG_ENABLED, 0, 0, 0));
            // Not passed to accept, since an error is expected; the refusal shows the restarted
            // simulation sees the block already removed, not only the initial world state.
            long again = restored.act(ActionKind.START_BREAK, InventoryArea.NONE, 0, 0, 2, padY, 0);
            restored.until("the refused break", () -> restored.events.stream().anyMatch(event ->
                    event instanceof ClientSession.ServerError error && error.error().requestId() == again
                            && error.error().message().equals("Target cell has no breakable block")));
            // Closed before the child is killed, so the client is not left on a dead connection.
            restored.session.close();
        } finally {
            second.process().destroyForcibly();
        }
    }
}
