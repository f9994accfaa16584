/*
 * Runs WindowsClientLauncher.main in separate JVM processes against a temporary app home. The
 * first test checks that a headless JVM and credential arguments are refused on standard error
 * before any logs folder exists. The second builds a lib folder holding a manifest-only jar whose
 * Class-Path lists the test class path. It then launches from an unrelated working directory with
 * a wildcard lib class path and checks that the game's help output and its exit code reach
 * logs/latest.log as timestamped lines.
 */
package com.elrolia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsClientLauncherTest {

    @TempDir
    Path appHome;

    /** Runs the launcher's main in a headless JVM and returns its standard error. */
    private String runHeadless(String... arguments) throws Exception {
        // The launcher runs from the test's own code location with --app-home already in place;
        // both callers then pass "--" first, so their remaining arguments go to the game.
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
        // Standard output is discarded so only standard error is captured.
        Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // Reading standard error to end of stream blocks until the child closes it; waitFor
            // then confirms the exit within 30 s.
            String error = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            return error;
        } finally {
            // If a read or assertion fails, destroyForcibly kills the child so no JVM outlives the
            // test; a process that has already exited is left alone.
            process.destroyForcibly();
        }
    }

    @Test
    void headlessRunAndCredentialArgumentsAreRefusedBeforeAnyLogOrGame() throws Exception {
        // Running with -Djava.awt.headless=true makes the launcher refuse to start.
        String headless = runHeadless("--", "--offline");
        assertTrue(headless.contains("needs a graphical Windows desktop"), headless);

        String credentials = runHeadless("--", "--offline", "--password=hunter2");
        assertTrue(credentials.contains("Credentials must be entered inside Voxel Slop"), credentials);
        // The refusal message must not echo the password value.
        assertFalse(credentials.contains("hunter2"), credentials);

        // Both refusals happen before the log is opened, so no logs folder appears under the app
        // home.
        assertFalse(Files.exists(appHome.resolve("logs")));
    }

    /** The README's way: absolute {@code <appHome>/lib/*} from another folder; the game's --help needs no window. */
    @Test
    void startsTheGameFromAnAbsoluteLibClasspathAndKeepsItsOutputInTheLog(@TempDir Path checkout) throws Exception {
        Path lib = Files.createDirectories(appHome.resolve("lib"));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH,
                Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                        .map(entry -> Path.of(entry).toUri().toString())
                        .collect(Collectors.joining(" ")));
        // The jar holds no classes and only carries the manifest.
        new JarOutputStream(Files.newOutputStream(lib.resolve("elrolia.jar")), manifest).close();

        Path output = checkout.resolve("launcher.out");
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", lib.resolve("*").toString(),
                WindowsClientLauncher.class.getName(), "--", "--help")
                .directory(checkout.toFile())
                .redirectErrorStream(true)
                .redirectOutput(output.toFile())
                .start();
        Path log = appHome.resolve("logs/latest.log");
        try {
            // The failure message reads the output file and the log only when the assertion fails.
            assertTrue(process.waitFor(30, TimeUnit.SECONDS), () -> read(output) + read(log));
        } finally {
            process.destroyForcibly();
        }
        assertEquals(0, process.exitValue(), () -> read(output) + read(log));

        String text = read(log);
        List<String> lines = text.lines().toList();
        // Every log line, from the launcher or from the game, must carry a timestamp and a
        // lowercase bracketed source tag.
        assertTrue(lines.stream().allMatch(line -> line.matches("\\d{4}-\\d\\d-\\d\\d [\\d:.]{12} \\[[a-z/]+] .*")), text);
        // The game's help banner and option line arrive tagged [game], and the launcher's own exit
        // report follows them.
        for (String entry : List.of("[game] ElroLia client",
                "[game]   --offline             Use the local single-player save",
                "[launcher] Game process exited with code 0.")) {
            assertTrue(lines.stream().anyMatch(line -> line.endsWith(" " + entry)), text);
        }
    }

    /**
     * Returns the exception text instead of throwing, so a missing file still yields a readable
     * failure message.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException exception) {
            return exception.toString();
        }
    }
}
