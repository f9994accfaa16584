/*
 * Turns command-line options and JVM properties into Options and opens the user database in the
 * data directory. It then either runs one account command and exits, or starts AuthServer and
 * blocks until it terminates. Account commands read a password twice and zero-fill every password
 * array after use. The server is closed both by a shutdown hook and by the finally block around
 * awaitTermination, and the hook is removed afterwards unless the JVM is already shutting down.
 */
package com.elrolia.server;

import com.elrolia.server.auth.UserDatabase;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Command-line entry point for the headless ElroLia authentication and
 * multiplayer gateway. It owns only process lifecycle concerns: configuration,
 * account administration, and graceful shutdown. All protocol behavior remains
 * inside {@link AuthServer}.
 */
public final class ServerMain {
    public static final String DEFAULT_BIND = "127.0.0.1";
    public static final int DEFAULT_PORT = 25_565;
    public static final Path DEFAULT_DATA_DIRECTORY = Path.of("server-data");
    public static final String DATABASE_FILE_NAME = "elrolia.db";

    private ServerMain() {
    }

    /**
     * Any exception from parsing, opening the database or starting the server, including bad
     * options and password mismatches, is printed with its stack trace and ends the process with
     * status 1.
     */
    public static void main(String[] args) {
        try {
            int exitCode = run(args);
            if (exitCode != 0) {
                System.exit(exitCode);
            }
        } catch (Exception exception) {
            System.err.println("Server failed to start: " + exception.getMessage());
            exception.printStackTrace(System.err);
            System.exit(1);
        }
    }

    static int run(String[] args) throws IOException, SQLException, InterruptedException {
        // Options are parsed and validated first, so a bad option fails before the database is
        // touched.
        Options options = Options.parse(args);
        // --help overrides every other accepted option; unknown options have already been rejected
        // during parsing.
        if (options.help) {
            printUsage();
            return 0;
        }

        Path dataDirectory = options.dataDirectory.toAbsolutePath().normalize();
        Path databasePath = dataDirectory.resolve(DATABASE_FILE_NAME);
        // Account commands run inside this try, so the database is closed after them. They also
        // return before the world seed is loaded or any socket is bound.
        try (UserDatabase database = UserDatabase.open(databasePath)) {
            if (options.createUser != null) {
                createUser(database, options.createUser);
                return 0;
            }
            if (options.changePassword != null) {
                changePassword(database, options.changePassword);
                return 0;
            }

            long worldSeed = WorldSeedStore.loadOrCreate(dataDirectory);
            InetSocketAddress bindAddress = new InetSocketAddress(options.bind, options.port);
            // The health endpoint is either bound to the parsed health address or disabled. The
            // AuthServer defaults fill in the remaining limits.
            AuthServer.HealthConfig health = options.healthEnabled
                    ? AuthServer.HealthConfig.enabled(
                    new InetSocketAddress(options.healthBind, options.healthPort))
                    : AuthServer.HealthConfig.disabled();
            AuthServer.Config serverConfig = new AuthServer.Config(
                    bindAddress, AuthServer.DEFAULT_MAX_CONNECTIONS, AuthServer.DEFAULT_LOGIN_TIMEOUT_MILLIS,
                    AuthServer.DEFAULT_IDLE_TIMEOUT_MILLIS, AuthServer.DEFAULT_WORLD_EDIT_PAGE_SIZE, health);
            try (AuthServer server = new AuthServer(serverConfig, database, worldSeed)) {
                // The hook closes the server if the JVM begins shutting down while run is blocked
                // in awaitTermination.
                Thread shutdownHook = new Thread(server::close, "voxel-server-shutdown");
                Runtime.getRuntime().addShutdownHook(shutdownHook);
                try {
                    server.start();
                    InetSocketAddress local = server.localAddress();
                    System.out.printf("ElroLia server listening on %s:%d%n",
                            local.getAddress().getHostAddress(), local.getPort());
                    if (options.healthEnabled) {
                        InetSocketAddress healthLocal = server.healthLocalAddress();
                        System.out.printf("Health endpoint: http://%s:%d/health%n",
                                displayHost(healthLocal), healthLocal.getPort());
                    }
                    System.out.println("Data directory: " + dataDirectory);
                    System.out.println("World seed: " + worldSeed);
                    // The reminder is printed only when exactly one account is registered.
                    if (database.registeredUserCount() == 1L) {
                        System.out.println(
                                "Bootstrap login is admin/admin. Change it with --change-password=admin before exposing this server.");
                    }
                    server.awaitTermination();
                } finally {
                    // Closing here also covers failures in start and in the address printing,
                    // before try-with-resources closes the server once more.
                    server.close();
                    try {
                        // removeShutdownHook throws IllegalStateException once JVM shutdown has
                        // begun; in that case the running hook is already closing the server.
                        Runtime.getRuntime().removeShutdownHook(shutdownHook);
                    } catch (IllegalStateException alreadyShuttingDown) {
                        // The hook is running; closing the server is already authoritative.
                    }
                }
            }
        }
        return 0;
    }

    private static void createUser(UserDatabase database, String username)
            throws IOException, SQLException {
        // This method owns the password array and zero-fills it in finally, whether registration
        // and grants succeed or throw.
        char[] password = readConfirmedPassword("Password for " + username + ": ");
        try {
            UserDatabase.UserProfile user = database.registerUser(username, password);
            // A new account is playable only with both the PLAYER role and the GAME_ACCESS
            // entitlement granted here.
            database.grantRole(user.userId(), "PLAYER");
            database.grantEntitlement(user.userId(), "GAME_ACCESS", "SERVER_CLI", null, null);
            System.out.println("Created playable user " + user.username() + " (id " + user.userId() + ").");
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    private static void changePassword(UserDatabase database, String username)
            throws IOException, SQLException {
        char[] password = readConfirmedPassword("New password for " + username + ": ");
        try {
            database.changePassword(username, password);
            System.out.println("Changed password for " + username + ".");
        } finally {
            Arrays.fill(password, '\0');
        }
    }

    /**
     * Returns a fresh copy of the confirmed password after zero-filling both read buffers, so the
     * caller owns the copy and must clear it.
     */
    private static char[] readConfirmedPassword(String firstPrompt) throws IOException {
        Console console = System.console();
        final char[] first;
        final char[] second;
        // Console.readPassword suppresses echo. Without a console, input falls back to plain lines
        // from standard input, visible as typed.
        if (console != null) {
            first = console.readPassword("%s", firstPrompt);
            second = console.readPassword("Confirm password: ");
        } else {
            System.out.println("Warning: this terminal cannot hide password input.");
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            System.out.print(firstPrompt);
            System.out.flush();
            String firstLine = input.readLine();
            System.out.print("Confirm password: ");
            System.out.flush();
            String secondLine = input.readLine();
            // readLine yields null at end of input, for example when standard input closes before
            // both prompts are answered.
            if (firstLine == null || secondLine == null) {
                throw new IOException("Password input ended unexpectedly");
            }
            first = firstLine.toCharArray();
            second = secondLine.toCharArray();
        }
        // Console.readPassword returns null at end of input, which is reported here as
        // cancellation.
        if (first == null || second == null) {
            throw new IOException("Password input was cancelled");
        }
        try {
            if (!Arrays.equals(first, second)) {
                // A mismatch is an IllegalArgumentException, so main reports it like any start
                // failure and exits with status 1.
                throw new IllegalArgumentException("Passwords do not match");
            }
            return first.clone();
        } finally {
            Arrays.fill(first, '\0');
            Arrays.fill(second, '\0');
        }
    }

    private static void printUsage() {
        System.out.println("""
                ElroLia headless server

                Options:
                  --bind=<address>          Bind address (default 127.0.0.1)
                  --port=<port>             TCP port (default 25565)
                  --health-bind=<address>   Health HTTP bind (default: server bind)
                  --health-port=<port>      Health HTTP port (default: server port + 1)
                  --no-health               Disable the read-only health endpoint
                  --data-dir=<path>         Persistent data directory (default server-data)
                  --create-user=<username>  Create a playable user, then exit
                  --change-password=<user>  Change a password, then exit
                  --help                    Show this help

                Equivalent JVM properties:
                  elrolia.server.bind
                  elrolia.server.port
                  elrolia.server.healthBind
                  elrolia.server.healthPort
                  elrolia.server.healthEnabled
                  elrolia.server.dataDir
                """);
    }

    private static String displayHost(InetSocketAddress address) {
        String host = address.getAddress() == null
                ? address.getHostString()
                : address.getAddress().getHostAddress();
        return host.contains(":") ? "[" + host + "]" : host;
    }

    private record Options(
            String bind,
            int port,
            String healthBind,
            int healthPort,
            boolean healthEnabled,
            Path dataDirectory,
            String createUser,
            String changePassword,
            boolean help) {
        /**
         * Each setting comes from the command-line option first, then the matching elrolia.server
         * property, then the default. health-bind defaults to the bind address already resolved.
         */
        private static Options parse(String[] args) {
            Map<String, String> values = parseArguments(args);
            boolean help = values.containsKey("help");
            rejectUnknown(values);
            String bind = values.getOrDefault("bind",
                    System.getProperty("elrolia.server.bind", DEFAULT_BIND));
            int port = parsePort(values.getOrDefault("port",
                    System.getProperty("elrolia.server.port", Integer.toString(DEFAULT_PORT))));
            // The property is parsed strictly even when --no-health is given, so an invalid value
            // fails either way.
            boolean healthEnabled = parseBoolean(
                    "elrolia.server.healthEnabled",
                    System.getProperty("elrolia.server.healthEnabled", "true"));
            if (values.containsKey("no-health")) {
                healthEnabled = false;
            }
            String healthBind = values.getOrDefault("health-bind",
                    System.getProperty("elrolia.server.healthBind", bind));
            String configuredHealthPort = values.get("health-port");
            if (configuredHealthPort == null) {
                configuredHealthPort = System.getProperty("elrolia.server.healthPort");
            }
            int healthPort;
            if (configuredHealthPort != null) {
                healthPort = parsePort(configuredHealthPort);
            } else {
                // Without an explicit health port, the server port plus one is used: 25565 gives
                // 25566. Port 65535 would give 65536, so it is rejected unless health is disabled.
                if (port == 65_535 && healthEnabled) {
                    throw new IllegalArgumentException(
                            "Server port 65535 requires an explicit --health-port or --no-health");
                }
                healthPort = port + 1;
            }
            Path dataDirectory = Path.of(values.getOrDefault("data-dir",
                    System.getProperty("elrolia.server.dataDir", DEFAULT_DATA_DIRECTORY.toString())));
            // Empty or blank names count as absent, so --create-user= with no name starts the
            // server normally.
            String createUser = blankToNull(values.get("create-user"));
            String changePassword = blankToNull(values.get("change-password"));
            if (createUser != null && changePassword != null) {
                throw new IllegalArgumentException("--create-user and --change-password cannot be used together");
            }
            return new Options(bind, port, healthBind, healthPort, healthEnabled,
                    dataDirectory, createUser, changePassword, help);
        }

        /**
         * Accepts both --key=value and --key value, and only help and no-health may appear without
         * a value. An argument starting with -- is never taken as a value, so --port --bind=x
         * fails with a missing value.
         */
        private static Map<String, String> parseArguments(String[] args) {
            Map<String, String> values = new HashMap<>();
            for (int index = 0; index < args.length; index++) {
                String argument = args[index];
                if (!argument.startsWith("--")) {
                    throw new IllegalArgumentException("Unexpected argument " + argument);
                }
                String option = argument.substring(2);
                String key;
                String value;
                int equals = option.indexOf('=');
                if (equals >= 0) {
                    key = option.substring(0, equals);
                    value = option.substring(equals + 1);
                } else {
                    key = option;
                    if ("help".equals(key) || "no-health".equals(key)) {
                        value = "true";
                    } else {
                        if (index + 1 >= args.length || args[index + 1].startsWith("--")) {
                            throw new IllegalArgumentException("Missing value for --" + key);
                        }
                        value = args[++index];
                    }
                }
                // putIfAbsent detects a repeat without overwriting, so --port=1 --port 2 is
                // rejected instead of keeping either value.
                if (values.putIfAbsent(key, value) != null) {
                    throw new IllegalArgumentException("Duplicate option --" + key);
                }
            }
            return values;
        }

        private static void rejectUnknown(Map<String, String> values) {
            for (String key : values.keySet()) {
                if (!SetHolder.ALLOWED_OPTIONS.contains(key)) {
                    throw new IllegalArgumentException("Unknown option --" + key);
                }
            }
        }

        /**
         * Accepts 0 through 65535. Non-numeric text is rethrown as IllegalArgumentException with
         * the parse error as its cause.
         */
        private static int parsePort(String value) {
            try {
                int port = Integer.parseInt(value);
                if (port < 0 || port > 65_535) {
                    throw new IllegalArgumentException("Port must be between 0 and 65535");
                }
                return port;
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("Invalid port " + value, exception);
            }
        }

        private static String blankToNull(String value) {
            return value == null || value.isBlank() ? null : value;
        }

        /**
         * Case-insensitive; anything else, including empty text, is an error that names the
         * property.
         */
        private static boolean parseBoolean(String name, String value) {
            if ("true".equalsIgnoreCase(value)) {
                return true;
            }
            if ("false".equalsIgnoreCase(value)) {
                return false;
            }
            throw new IllegalArgumentException(name + " must be true or false");
        }
    }

    /**
     * Holds the option names that rejectUnknown accepts.
     */
    private static final class SetHolder {
        private static final Set<String> ALLOWED_OPTIONS = Set.of(
                "bind", "port", "health-bind", "health-port", "no-health",
                "data-dir", "create-user", "change-password", "help");
    }
}
