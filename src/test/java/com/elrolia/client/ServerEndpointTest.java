/*
 * Checks ServerEndpoint parsing of host and port text, including bracketed IPv6, and its rejection
 * of malformed input with IllegalArgumentException.
 */
package com.elrolia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ServerEndpointTest {

    @Test
    void parsesBracketedIpv6AndDisplaysItBackInBrackets() {
        ServerEndpoint withPort = ServerEndpoint.parse("[::1]:2000");
        assertEquals(new ServerEndpoint("::1", 2000), withPort);
        assertEquals("[::1]:2000", withPort.displayAddress());
        // The two-argument form uses its port when the text has none.
        assertEquals(new ServerEndpoint("fe80::1", 30000), ServerEndpoint.parse("[fe80::1]", 30000));
    }

    @Test
    void refusesMalformedAddresses() {
        // Covers null, blank, unbracketed IPv6, empty or non-IPv6 brackets, missing colon, empty,
        // non-numeric or zero port, and a space in the host.
        for (String text : new String[] {
                null, "  ", "::1", "[]", "[host]:1", "[::1]2000", "host]:1",
                "host:", "host:abc", "host:0", "bad host"}) {
            assertThrows(IllegalArgumentException.class, () -> ServerEndpoint.parse(text), String.valueOf(text));
        }
        assertThrows(IllegalArgumentException.class, () -> ServerEndpoint.parse("host", 0));
    }
}
