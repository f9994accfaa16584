package com.elrolia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherLogTest {

    @TempDir
    Path temp;

    @Test
    void writesOneSanitizedTimestampedLinePerEntry() throws Exception {
        Path file = temp.resolve("logs/nested/latest.log");
        List<String> shown = new ArrayList<>();
        try (LauncherLog log = LauncherLog.open(file, shown::add)) {
            log.write("game/out", "hello\n2024-01-01 00:00:00.000 [launcher] forged"
                    + "\r\t\0\u001b[2J\u007f\u0085\u2028\u2029 Grüße \\n 世界 \uD83D\uDE00");
            log.write(null, (String) null);
        }
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        assertEquals(shown, lines);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[game/out] .*"), lines.get(0));
        assertTrue(lines.get(0).endsWith(" [game/out] hello\\n2024-01-01 00:00:00.000 [launcher] forged"
                + "\\r\\t\\u0000\\u001b[2J\\u007f\\u0085\\u2028\\u2029 Grüße \\n 世界 \uD83D\uDE00"), lines.get(0));
        assertTrue(lines.get(1).endsWith(" [launcher] "), lines.get(1));
    }

    @Test
    void throwableBecomesOneLinePerTraceLineAndNothingIsWrittenAfterClose() throws Exception {
        Path file = temp.resolve("latest.log");
        Files.writeString(file, "old run\n");
        List<String> shown = new ArrayList<>();
        LauncherLog log = LauncherLog.open(file, shown::add);
        log.write("launcher/error", new IllegalStateException("boom"));
        log.close();
        log.write("launcher", "after close");

        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        assertEquals(shown, lines);
        assertTrue(lines.size() > 1);
        assertTrue(lines.get(0).endsWith("[launcher/error] java.lang.IllegalStateException: boom"));
        assertTrue(lines.stream().allMatch(line -> line.contains(" [launcher/error] ")));
    }
}
