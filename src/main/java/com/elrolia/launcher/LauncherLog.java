/*
 * Writes timestamped launcher and game lines to a UTF-8 log file, which is truncated on open, and
 * forwards each formatted line to a display consumer. open creates any missing parent folders and
 * the writer. write sanitizes source and text through LauncherLogSanitizer, formats them as
 * "timestamp [source] text" and flushes after each line. After close, write drops lines entirely,
 * sending them to neither the file nor the display.
 */
package com.elrolia.launcher;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.function.Consumer;

final class LauncherLog implements AutoCloseable {

    /**
     * Millisecond timestamps in the system default zone. The zone is required because an Instant
     * cannot be formatted with date and time fields without one.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter
            .ofPattern("uuuu-MM-dd HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault());

    private final Path path;
    private final BufferedWriter writer;
    private final Consumer<String> displaySink;
    private boolean closed;

    private LauncherLog(Path path, BufferedWriter writer, Consumer<String> displaySink) {
        this.path = path;
        this.writer = writer;
        this.displaySink = displaySink;
    }

    static LauncherLog open(Path path, Consumer<String> displaySink) throws IOException {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(displaySink, "displaySink");
        Path normalizedPath = path.toAbsolutePath().normalize();
        Path parent = normalizedPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        BufferedWriter writer = Files.newBufferedWriter(
                normalizedPath,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
        return new LauncherLog(normalizedPath, writer, displaySink);
    }

    Path path() {
        return path;
    }

    void write(String source, String text) {
        String safeSource = LauncherLogSanitizer.sanitize(Objects.requireNonNullElse(source, "launcher"));
        String safeText = LauncherLogSanitizer.sanitize(Objects.requireNonNullElse(text, ""));
        String formatted = TIMESTAMP_FORMAT.format(Instant.now())
                + " [" + safeSource + "] "
                + safeText;
        // The lock keeps lines from different threads whole and in order in the file, and makes
        // the closed check plus the write atomic with close. The display sink is called outside
        // the lock.
        synchronized (this) {
            if (closed) {
                return;
            }
            try {
                writer.write(formatted);
                writer.newLine();
                writer.flush();
            } catch (IOException ignored) {
                // A failed file write is ignored; the line still goes to the display sink.
            }
        }
        displaySink.accept(formatted);
    }

    void write(String source, Throwable throwable) {
        Objects.requireNonNull(throwable, "throwable");
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        // Each stack-trace line becomes its own entry with its own timestamp. \R splits on any
        // line break, and empty lines are skipped.
        for (String line : trace.toString().split("\\R", -1)) {
            if (!line.isEmpty()) {
                write(source, line);
            }
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // The flag is set before the writer is closed, so later writes return early even if
        // closing fails. A second close does nothing.
        closed = true;
        try {
            writer.close();
        } catch (IOException ignored) {
        }
    }
}
