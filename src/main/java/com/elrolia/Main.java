/*
 * Turns client command-line options into system properties and then starts the game, so the game
 * reads host, port, transport and offline mode from those properties. main returns without
 * launching when configureClient returns false, which happens only for --help. Options are applied
 * left to right, so a later --server or --public-server overwrites host and transport set by an
 * earlier one. --public-server does not set a port, so a port set by an earlier --server stays in
 * place.
 */
package com.elrolia;

import com.elrolia.client.ServerEndpoint;
import com.elrolia.engine.VoxelGame;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        if (!configureClient(args)) {
            return;
        }
        new VoxelGame().run();
    }

    /**
     * Returns false at the first --help and ignores any later arguments. A missing value or
     * unknown option throws IllegalArgumentException, and by then any earlier options have already
     * set their properties.
     */
    static boolean configureClient(String[] args) {
        for (int index = 0; index < args.length; index++) {
            String argument = args[index];
            if ("--help".equals(argument)) {
                System.out.println("""
                        ElroLia client

                        Options:
                          --server HOST[:PORT]  Direct plaintext server (local/LAN development)
                          --public-server HOST  Public server via DNS SRV and verified TLS
                          --offline             Use the local single-player save
                          --help                Show this help
                        """);
                return false;
            }
            if ("--server".equals(argument)) {
                // Steps past the flag so that args[index] is its value; for ["--server",
                // "HOST:PORT"] the loop then resumes after the value.
                index++;
                if (index >= args.length) {
                    throw new IllegalArgumentException("--server requires HOST or HOST:PORT");
                }
                setServerEndpoint(args[index]);
            } else if (argument.startsWith("--server=")) {
                setServerEndpoint(argument.substring("--server=".length()));
            } else if ("--public-server".equals(argument)) {
                index++;
                if (index >= args.length) {
                    throw new IllegalArgumentException("--public-server requires a DNS hostname");
                }
                setPublicServer(args[index]);
            } else if (argument.startsWith("--public-server=")) {
                setPublicServer(argument.substring("--public-server=".length()));
            } else if ("--offline".equals(argument)) {
                System.setProperty("elrolia.client.offline", "true");
            } else {
                throw new IllegalArgumentException("Unknown client option " + argument
                        + ". Supported options: --server HOST[:PORT], --public-server HOST, "
                        + "--offline, --help");
            }
        }
        return true;
    }

    /**
     * Host and port come from ServerEndpoint.parse, and transport "direct" marks a plaintext
     * connection.
     */
    private static void setServerEndpoint(String endpoint) {
        ServerEndpoint parsed = ServerEndpoint.parse(endpoint);
        System.setProperty("elrolia.client.host", parsed.host());
        System.setProperty("elrolia.client.port", Integer.toString(parsed.port()));
        System.setProperty("elrolia.client.transport", "direct");
    }

    private static void setPublicServer(String hostname) {
        // A null name becomes empty, and surrounding whitespace is stripped before validation.
        String value = hostname == null ? "" : hostname.strip();
        // Rejects colons and brackets, so neither HOST:PORT nor a bracketed address literal gets
        // through.
        if (value.indexOf(':') >= 0 || value.indexOf('[') >= 0 || value.indexOf(']') >= 0) {
            throw new IllegalArgumentException("--public-server requires a DNS hostname without a port");
        }
        // Only the parsed host is used here; any port parse() produces is not stored.
        ServerEndpoint parsed = ServerEndpoint.parse(value);
        System.setProperty("elrolia.client.host", parsed.host());
        System.setProperty("elrolia.client.transport", "tls-srv");
    }
}
