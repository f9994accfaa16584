package com.elrolia.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrolia.server.auth.UserDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerMainTest {

    @TempDir
    Path temp;

    private final PrintStream originalOut = System.out;
    private final InputStream originalIn = System.in;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void captureOutput() {
        System.setOut(new PrintStream(out, true, UTF_8));
    }

    @AfterEach
    void restoreStreams() {
        System.setOut(originalOut);
        System.setIn(originalIn);
    }

    /** Runs an account command on the temporary data directory with the given lines as stdin (no console). */
    private int runWithInput(String input, String... options) throws Exception {
        System.setIn(new ByteArrayInputStream(input.getBytes(UTF_8)));
        String[] args = new String[options.length + 1];
        args[0] = "--data-dir=" + temp;
        System.arraycopy(options, 0, args, 1, options.length);
        return ServerMain.run(args);
    }

    private UserDatabase openDatabase() throws Exception {
        return UserDatabase.open(temp.resolve(ServerMain.DATABASE_FILE_NAME));
    }

    @Test
    void helpListsEveryOptionWithoutTouchingTheDataDirectory() throws Exception {
        Path dataDirectory = temp.resolve("unused");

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
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                    () -> ServerMain.run(bad.args()), String.join(" ", bad.args()));
            assertEquals(bad.expectedMessage(), refused.getMessage());
        }
    }

    @Test
    void createUserMakesAPlayableAccountFromStdin() throws Exception {
        assertEquals(0, runWithInput("secret123\nsecret123\n", "--create-user=alice"));

        assertTrue(out.toString(UTF_8).contains("Created playable user alice"));
        try (UserDatabase database = openDatabase()) {
            UserDatabase.AuthenticationResult login = database.authenticate("alice", "secret123".toCharArray());
            assertTrue(login.authenticated());
            assertTrue(login.user().mayPlay());
            assertEquals(Set.of("PLAYER"), login.user().roles());
        }
        // Account commands return before the world seed or any listener is created.
        assertFalse(Files.exists(temp.resolve(WorldSeedStore.FILE_NAME)));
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
        assertEquals("Password input ended unexpectedly",
                assertThrows(IOException.class,
                        () -> runWithInput("secret123\n", "--create-user=bob")).getMessage());

        try (UserDatabase database = openDatabase()) {
            assertEquals(1L, database.registeredUserCount(), "only the bootstrap admin exists");
        }
    }

    @Test
    void changePasswordReplacesTheBootstrapPasswordAndRefusesUnknownUsers() throws Exception {
        assertEquals(0, runWithInput("newsecret1\nnewsecret1\n", "--change-password=admin"));
        assertEquals("Unknown user nobody", assertThrows(IllegalArgumentException.class,
                () -> runWithInput("newsecret1\nnewsecret1\n", "--change-password=nobody")).getMessage());

        try (UserDatabase database = openDatabase()) {
            assertFalse(database.authenticate("admin", "admin".toCharArray()).authenticated());
            UserDatabase.AuthenticationResult login = database.authenticate("admin", "newsecret1".toCharArray());
            assertTrue(login.authenticated());
            assertFalse(login.user().passwordChangeRequired());
        }
    }
}
