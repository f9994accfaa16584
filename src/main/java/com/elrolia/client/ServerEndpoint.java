/*
 * Immutable host and port pair with parsing from user-entered text. The compact constructor strips
 * the host and rejects blank hosts, whitespace, control or bracket characters, and ports outside
 * 1-65535, so instances built directly and by parse meet the same rules. parse accepts host,
 * host:port, [ipv6] and [ipv6]:port, and displayAddress re-adds the brackets so its output parses
 * back to the same endpoint.
 */
package com.elrolia.client;

import java.util.Objects;

public record ServerEndpoint(String host, int port) {
    public static final int DEFAULT_PORT = 25565;

    public ServerEndpoint {
        host = Objects.requireNonNull(host, "host").strip();
        validateHost(host);
        validatePort(port);
    }

    public static ServerEndpoint parse(String text) {
        return parse(text, DEFAULT_PORT);
    }

    public static ServerEndpoint parse(String text, int defaultPort) {
        validatePort(defaultPort);
        String value = text == null ? "" : text.strip();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Server address cannot be blank");
        }
        if (value.startsWith("[")) {
            int closingBracket = value.indexOf(']');
            // A closing bracket index below 2 covers both a missing ']' (-1) and empty brackets
            // '[]' (1).
            if (closingBracket < 2) {
                throw new IllegalArgumentException("Invalid bracketed IPv6 server address");
            }
            String ipv6Host = value.substring(1, closingBracket);
            if (ipv6Host.indexOf(':') < 0) {
                throw new IllegalArgumentException("Brackets are only used around IPv6 addresses");
            }
            if (closingBracket == value.length() - 1) {
                return new ServerEndpoint(ipv6Host, defaultPort);
            }
            // Anything after ']' must start with ':'; '[::1]:' then fails in parsePort as blank.
            if (value.charAt(closingBracket + 1) != ':') {
                throw new IllegalArgumentException("Expected :PORT after IPv6 server address");
            }
            return new ServerEndpoint(ipv6Host, parsePort(value.substring(closingBracket + 2)));
        }
        if (value.indexOf('[') >= 0 || value.indexOf(']') >= 0) {
            throw new IllegalArgumentException("Invalid brackets in server address");
        }

        int firstColon = value.indexOf(':');
        if (firstColon < 0) {
            return new ServerEndpoint(value, defaultPort);
        }
        // More than one colon without brackets, e.g. '::1' or 'a:1:2', is rejected rather than
        // guessing which colon splits off the port.
        if (firstColon != value.lastIndexOf(':')) {
            throw new IllegalArgumentException("IPv6 addresses must use brackets, for example [::1]:25565");
        }
        return new ServerEndpoint(value.substring(0, firstColon), parsePort(value.substring(firstColon + 1)));
    }

    /**
     * A host containing a colon is IPv6 and gets brackets, e.g. ('::1', 80) gives '[::1]:80',
     * which parse reads back as the same endpoint.
     */
    public String displayAddress() {
        return host.indexOf(':') >= 0
            ? "[" + host + "]:" + port
            : host + ":" + port;
    }

    /**
     * A non-numeric port such as '80]' becomes an IllegalArgumentException that keeps the
     * NumberFormatException as its cause.
     */
    private static int parsePort(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Server port cannot be blank");
        }
        try {
            int parsed = Integer.parseInt(text);
            validatePort(parsed);
            return parsed;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Server port must be a number", exception);
        }
    }

    private static void validateHost(String host) {
        if (host.isBlank()) {
            throw new IllegalArgumentException("Server host cannot be blank");
        }
        // Walks by code point, so a surrogate pair is tested as one character.
        for (int offset = 0; offset < host.length();) {
            int codePoint = host.codePointAt(offset);
            offset += Character.charCount(codePoint);
            if (Character.isWhitespace(codePoint) || Character.isISOControl(codePoint)) {
                throw new IllegalArgumentException("Server host cannot contain whitespace");
            }
            if (codePoint == '[' || codePoint == ']') {
                throw new IllegalArgumentException("Server host cannot contain brackets");
            }
        }
    }

    private static void validatePort(int port) {
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Server port is outside 1-65535");
        }
    }
}
