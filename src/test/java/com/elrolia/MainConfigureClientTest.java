/*
 * Tests that Main.configureClient turns client command-line arguments into JVM system properties.
 * It returns true to go on, returns false after printing help, and throws IllegalArgumentException
 * with a message on bad input. The properties are JVM-wide and persist across calls, so each
 * test's results are wiped afterwards.
 */
package com.elrolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MainConfigureClientTest {

    /**
     * Every property these tests expect configureClient to set; clearing them keeps one test's
     * values from leaking into the next.
     */
    private static final String[] PROPERTIES = {
        "elrolia.client.offline", "elrolia.client.host", "elrolia.client.port", "elrolia.client.transport"};

    @AfterEach
    void clearProperties() {
        for (String name : PROPERTIES) {
            System.clearProperty(name);
        }
    }

    @Test
    void helpPrintsTheOptionsAndStopsBeforeLaterArguments() {
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output so the help text can be checked; the finally block restores the
        // real stream even if the call throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // The option after --help would throw if parsed, so this passing shows parsing stops
            // at --help.
            assertFalse(Main.configureClient(new String[] {"--offline", "--help", "--no-such-option"}));
        } finally {
            System.setOut(original);
        }
        String help = printed.toString(StandardCharsets.UTF_8);
        for (String option : new String[] {"--server HOST[:PORT]", "--public-server HOST", "--offline", "--help"}) {
            assertTrue(help.contains(option), help);
        }
        // --offline came before --help, so it was still applied.
        assertEquals("true", System.getProperty("elrolia.client.offline"));
    }

    @Test
    void eachOptionSetsItsPropertiesAndTheLastTransportWins() {
        assertTrue(Main.configureClient(new String[] {"--offline"}));
        assertEquals("true", System.getProperty("elrolia.client.offline"));

        // HOST:PORT is split at the colon, and --server selects the direct transport.
        assertTrue(Main.configureClient(new String[] {"--server", "127.0.0.1:2000"}));
        assertEquals("127.0.0.1", System.getProperty("elrolia.client.host"));
        assertEquals("2000", System.getProperty("elrolia.client.port"));
        assertEquals("direct", System.getProperty("elrolia.client.transport"));

        // With no port given, the port property becomes 25565.
        assertTrue(Main.configureClient(new String[] {"--server=lan.example"}));
        assertEquals("lan.example", System.getProperty("elrolia.client.host"));
        assertEquals("25565", System.getProperty("elrolia.client.port"));

        // Earlier calls left host, port and transport set, so they are cleared before checking an
        // override.
        clearProperties();
        // The later --public-server replaces host and transport but leaves port 7 from --server in
        // place.
        assertTrue(Main.configureClient(new String[] {"--server", "a.example:7", "--public-server=play.example.com"}));
        assertEquals("play.example.com", System.getProperty("elrolia.client.host"));
        assertEquals("tls-srv", System.getProperty("elrolia.client.transport"));
        assertEquals("7", System.getProperty("elrolia.client.port"));

        clearProperties();
        assertTrue(Main.configureClient(new String[] {"--public-server", "play.example.com"}));
        // --public-server alone sets no port.
        assertNull(System.getProperty("elrolia.client.port"));
    }

    @Test
    void unknownOptionsMissingValuesAndBadAddressesFailWithAMessage() {
        // Each case pairs by index with a message that only needs to appear within the thrown
        // message; port 0 falls outside 1-65535.
        String[][] cases = {
            {"--bogus"}, {"--server"}, {"--public-server"}, {"--public-server", "host:1"},
            {"--public-server=[::1]"}, {"--server", "host:0"}};
        String[] messages = {
            "Unknown client option --bogus", "--server requires HOST or HOST:PORT",
            "--public-server requires a DNS hostname", "without a port", "without a port", "1-65535"};
        for (int i = 0; i < cases.length; i++) {
            String[] arguments = cases[i];
            IllegalArgumentException failure = assertThrows(IllegalArgumentException.class,
                    () -> Main.configureClient(arguments), String.join(" ", arguments));
            assertTrue(failure.getMessage().contains(messages[i]), failure.getMessage());
        }
    }
}
