package com.elrolia.launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsClientLauncherTest {

    @TempDir
    Path appHome;

    /** Runs the launcher's main in a headless JVM and returns its standard error. */
    private String runHeadless(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true",
                "-cp",
                Path.of(WindowsClientLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                        .toString(),
                WindowsClientLauncher.class.getName(),
                "--app-home",
                appHome.toString()));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String error = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            return error;
        } finally {
            process.destroyForcibly();
        }
    }

    @Test
    void headlessRunAndCredentialArgumentsAreRefusedBeforeAnyLogOrGame() throws Exception {
        String headless = runHeadless("--", "--offline");
        assertTrue(headless.contains("needs a graphical Windows desktop"), headless);

        String credentials = runHeadless("--", "--offline", "--password=hunter2");
        assertTrue(credentials.contains("Credentials must be entered inside Voxel Slop"), credentials);
        assertFalse(credentials.contains("hunter2"), credentials);

        assertFalse(Files.exists(appHome.resolve("logs")));
    }
}
