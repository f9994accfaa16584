/*
 * Serves one read-only health document over the JDK's built-in HTTP server. start binds the
 * server, routes every path to handle on a small bounded pool, and stores both only after startup
 * succeeds. close stops and clears them, so a later start is allowed again. Each GET to /health
 * asks the supplier for a fresh Snapshot and writes its JSON; other paths and methods get empty
 * status responses.
 */
package com.elrolia.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Minimal read-only HTTP interface for an external reverse proxy health check.
 *
 * <p>The endpoint intentionally has a fixed JSON schema, a fixed path, no request
 * body, and no route-selection logic. It exposes no account, world, or chunk
 * operation.</p>
 */
final class ServerHealthEndpoint implements AutoCloseable {
    static final String PATH = "/health";

    private static final int BACKLOG = 16;
    private static final int WORKER_THREADS = 2;
    private static final int MAX_QUEUED_REQUESTS = 64;

    private final InetSocketAddress bindAddress;
    private final Supplier<Snapshot> snapshotSupplier;
    /**
     * Non-null exactly while started; like executor, it is read and written only under the
     * instance monitor.
     */
    private HttpServer server;
    private ExecutorService executor;

    ServerHealthEndpoint(InetSocketAddress bindAddress, Supplier<Snapshot> snapshotSupplier) {
        this.bindAddress = Objects.requireNonNull(bindAddress, "bindAddress");
        this.snapshotSupplier = Objects.requireNonNull(snapshotSupplier, "snapshotSupplier");
    }

    synchronized void start() throws IOException {
        if (server != null) {
            throw new IllegalStateException("Health endpoint has already been started");
        }
        // The locals let the catch release whatever was already created. Because the fields stay
        // null on failure, start may be called again.
        HttpServer created = null;
        ExecutorService createdExecutor = null;
        try {
            created = HttpServer.create(bindAddress, BACKLOG);
            // Two fixed workers with up to 64 waiting requests. When both are busy and the queue
            // is full, CallerRunsPolicy runs the handler on the server's dispatching thread
            // instead of rejecting it.
            createdExecutor = new ThreadPoolExecutor(
                    WORKER_THREADS,
                    WORKER_THREADS,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(MAX_QUEUED_REQUESTS),
                    Thread.ofPlatform().name("voxel-health-", 0).daemon(true).factory(),
                    new ThreadPoolExecutor.CallerRunsPolicy());
            // Registered at the root so unknown paths still reach handle and get the common
            // headers with a 404.
            created.createContext("/", this::handle);
            created.setExecutor(createdExecutor);
            created.start();
            executor = createdExecutor;
            server = created;
        } catch (IOException | RuntimeException | Error exception) {
            if (created != null) {
                created.stop(0);
            }
            if (createdExecutor != null) {
                createdExecutor.shutdownNow();
            }
            throw exception;
        }
    }

    synchronized InetSocketAddress localAddress() {
        if (server == null) {
            throw new IllegalStateException("Health endpoint has not been started");
        }
        return server.getAddress();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // try-with-resources closes the exchange on every return path, including the early
        // status-only replies.
        try (exchange) {
            Headers headers = exchange.getResponseHeaders();
            headers.set("Access-Control-Allow-Origin", "*");
            headers.set("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
            headers.set("Cache-Control", "no-store, max-age=0");
            headers.set("Pragma", "no-cache");
            headers.set("X-Content-Type-Options", "nosniff");

            // Only the path component is compared, so /health?probe=1 matches while /health/ does
            // not.
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                sendWithoutBody(exchange, 404);
                return;
            }

            String method = exchange.getRequestMethod();
            if ("OPTIONS".equals(method)) {
                // OPTIONS is answered with 204 and the CORS headers set above, without calling the
                // supplier.
                sendWithoutBody(exchange, 204);
                return;
            }
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                headers.set("Allow", "GET, HEAD, OPTIONS");
                sendWithoutBody(exchange, 405);
                return;
            }

            // The snapshot is built for HEAD too, so Content-Length reports the size the matching
            // GET would send.
            byte[] body = snapshotSupplier.get().toJson().getBytes(StandardCharsets.UTF_8);
            headers.set("Content-Type", "application/json; charset=utf-8");
            headers.set("Content-Length", Integer.toString(body.length));
            if ("HEAD".equals(method)) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            // With a fixed length, exactly body.length bytes must be written; the single write of
            // the whole array meets that.
            exchange.getResponseBody().write(body);
        }
    }

    private static void sendWithoutBody(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
    }

    @Override
    public synchronized void close() {
        // The fields are cleared before stopping, so a repeated close finds nulls and does
        // nothing.
        HttpServer currentServer = server;
        ExecutorService currentExecutor = executor;
        server = null;
        executor = null;
        if (currentServer != null) {
            currentServer.stop(0);
        }
        if (currentExecutor != null) {
            currentExecutor.shutdownNow();
            try {
                // After interrupting running handlers, this waits at most two seconds. An
                // interrupt during the wait is re-asserted rather than thrown.
                currentExecutor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    record Snapshot(
            boolean online,
            int protocolVersion,
            String gameVersion,
            long uptimeSeconds,
            int players,
            int sessions,
            int maxPlayers,
            Instant timestamp) {

        /**
         * Rejects inconsistent counts; players ≤ sessions ≤ maxPlayers must hold. For example, 3
         * players, 5 sessions and 10 max passes, while 6 players with 5 sessions throws
         * IllegalArgumentException.
         */
        Snapshot {
            Objects.requireNonNull(gameVersion, "gameVersion");
            Objects.requireNonNull(timestamp, "timestamp");
            if (protocolVersion <= 0
                    || uptimeSeconds < 0
                    || players < 0
                    || sessions < 0
                    || maxPlayers <= 0
                    || players > sessions
                    || sessions > maxPlayers) {
                throw new IllegalArgumentException("Invalid health snapshot");
            }
        }

        /**
         * Keys are written in a fixed order. Only gameVersion needs escaping; numbers and booleans
         * are appended as literals, and timestamp uses Instant's ISO-8601 text.
         */
        String toJson() {
            return new StringBuilder(192)
                    .append("{\"online\":").append(online)
                    .append(",\"protocolVersion\":").append(protocolVersion)
                    .append(",\"gameVersion\":\"").append(escapeJson(gameVersion)).append('"')
                    .append(",\"uptimeSeconds\":").append(uptimeSeconds)
                    .append(",\"players\":").append(players)
                    .append(",\"sessions\":").append(sessions)
                    .append(",\"maxPlayers\":").append(maxPlayers)
                    .append(",\"timestamp\":\"").append(timestamp).append("\"}")
                    .toString();
        }

        private static String escapeJson(String value) {
            StringBuilder escaped = new StringBuilder(value.length());
            for (int index = 0; index < value.length(); index++) {
                char character = value.charAt(index);
                switch (character) {
                    case '\\' -> escaped.append("\\\\");
                    case '"' -> escaped.append("\\\"");
                    case '\b' -> escaped.append("\\b");
                    case '\f' -> escaped.append("\\f");
                    case '\n' -> escaped.append("\\n");
                    case '\r' -> escaped.append("\\r");
                    case '\t' -> escaped.append("\\t");
                    default -> {
                        if (character < 0x20) {
                            escaped.append(String.format("\\u%04x", (int) character));
                        } else {
                            escaped.append(character);
                        }
                    }
                }
            }
            return escaped.toString();
        }
    }
}
