/*
 * Runs the client as a child JVM with --offline and checks it only from outside: its exit code,
 * the world properties file it saves, a PNG frame it captures, its merged log file, and AWT Robot
 * screen captures. startClient builds the command line from the running JVM's executable and class
 * path and starts it in the per-test temp directory, and runClient waits for it to exit. The
 * console test instead keeps the client running and counts per-frame log lines as its clock,
 * typing keys with the Robot and polling the screen or log until the expected effect appears or a
 * deadline fails the test.
 */
package com.elrolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the offline client the way a player does, in a child JVM on the inherited DISPLAY. */
class MainStartTest {

    /**
     * Every probe rectangle below lies inside this 1280 x 720 area, so count never reads outside
     * the captured image.
     */
    private static final Rectangle WINDOW = new Rectangle(0, 0, 1280, 720);

    /**
     * A fresh directory per test; it is the child's working directory, so saves/default is created
     * here.
     */
    @TempDir
    Path workDir;

    /**
     * Appends the caller's -D options after the two defaults but before -cp and the main class,
     * because JVM options after the class name would reach main as program arguments.
     */
    private Process startClient(Path log, String... properties) throws IOException {
        // The same java executable that runs the tests; orElseThrow fails the test if the process
        // info cannot report it.
        List<String> command = new ArrayList<>(List.of(
                ProcessHandle.current().info().command().orElseThrow(),
                "-Delrolia.autoStartWorld=true",
                "-Delrolia.perfLog=false"));
        command.addAll(List.of(properties));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), Main.class.getName(), "--offline"));
        // Stdout and stderr go to one file, and redirecting to a file truncates it, so a second
        // run on the same log path replaces the first run's output.
        return new ProcessBuilder(command)
                .directory(workDir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
    }

    /**
     * Gives the client up to 180 s to exit; the finally kills a hung child even when the assertion
     * throws.
     */
    private int runClient(Path log, String... properties) throws Exception {
        Process process = startClient(log, properties);
        try {
            assertTrue(process.waitFor(180, TimeUnit.SECONDS), "client did not close after its smoke frames");
            return process.exitValue();
        } finally {
            process.destroyForcibly();
        }
    }

    /**
     * Reads saves/default/world.properties under workDir; a missing file throws, and a missing
     * seed key returns null.
     */
    private String savedSeed() throws IOException {
        Properties world = new Properties();
        try (InputStream input = Files.newInputStream(workDir.resolve("saves/default/world.properties"))) {
            world.load(input);
        }
        return world.getProperty("seed");
    }

    @Test
    void offlineStartRendersTheWorldSavesTheSeedAndReloadsIt() throws Exception {
        Path frame = workDir.resolve("frame.png");
        Path log = workDir.resolve("client.log");
        // Three frames, with frame 2 written as a PNG.
        int exit = runClient(log, "-Delrolia.smokeFrames=3",
                "-Delrolia.captureFrame=" + frame, "-Delrolia.captureFrameAt=2");
        // The supplier reads the log only when the assertion fails, so the failure message carries
        // the client's output.
        assertEquals(0, exit, () -> readLog(log));

        String seed = savedSeed();
        // Parsed only to assert the seed is a number; a NumberFormatException fails the test.
        Long.parseLong(seed);
        BufferedImage image = ImageIO.read(frame.toFile());
        Set<Integer> colours = new HashSet<>();
        // Samples every fourth pixel in each direction and masks off alpha, so only distinct RGB
        // values are counted.
        for (int y = 0; y < image.getHeight(); y += 4) {
            for (int x = 0; x < image.getWidth(); x += 4) {
                colours.add(image.getRGB(x, y) & 0xFFFFFF);
            }
        }
        // A blank or single-colour frame gives a handful of colours; more than 16 means something
        // was drawn.
        assertTrue(colours.size() > 16, "captured frame has only " + colours.size() + " colours");

        // Runs again in the same workDir, so this run loads the save written by the first and must
        // keep its seed.
        assertEquals(0, runClient(log, "-Delrolia.smokeFrames=1"), () -> readLog(log));
        assertEquals(seed, savedSeed());
    }

    @Test
    void stabilityProbeReportsWhetherTheRunStayedWithinItsBudgets() throws Exception {
        Path log = workDir.resolve("probe.log");
        // With 2 warm-up frames out of 8, the probe measures 6, the number both log lines below
        // expect.
        List<String> probe = new ArrayList<>(List.of("-Delrolia.stabilityProbe=true", "-Delrolia.smokeFrames=8",
                "-Delrolia.stabilityProbeWarmupFrames=2", "-Delrolia.stabilityProbeMaxPendingChunks=100000",
                "-Delrolia.stabilityProbeMaxPendingTerrainJobs=100"));
        // Software GL is far slower than the default frame time budgets.
        for (String budget : List.of("AverageFrameMs", "P95FrameMs", "P99FrameMs", "GameWorkFrameMs",
                "AverageGameWorkFrameMs", "P95GameWorkFrameMs", "P99GameWorkFrameMs")) {
            // A budget of 1e9 ms cannot be exceeded by any frame.
            probe.add("-Delrolia.stabilityProbeMax" + budget + "=1e9");
        }
        assertEquals(0, runClient(log, probe.toArray(String[]::new)), () -> readLog(log));
        assertTrue(readLog(log).contains("[perf] stability probe passed frames=8 measured=6 "), () -> readLog(log));

        // Adds to the same list, so the loose budgets stay; a 0 ms frame limit makes each of the 6
        // measured frames slow, and 6 > 0 turns the exit code to 1.
        probe.addAll(List.of("-Delrolia.stabilityProbeMaxFrameMs=0", "-Delrolia.stabilityProbeMaxSlowFrames=0"));
        assertEquals(1, runClient(log, probe.toArray(String[]::new)), () -> readLog(log));
        String failure = "Stability probe failed: slow frames exceeded budget: 6 > 0 over 6 measured frames";
        assertTrue(readLog(log).contains(failure), () -> readLog(log));
    }

    @Test
    void consoleCommandsTypedInTheRunningGameTakeEffect() throws Exception {
        Path log = workDir.resolve("console.log");
        // A fixed seed of 7 is written before start so the world is always the same.
        Files.createDirectories(workDir.resolve("saves/default"));
        Files.writeString(workDir.resolve("saves/default/world.properties"), "seed=7\n");
        // Every frame writes a "[perf] slow frame" line, which the test uses as its frame clock.
        Process client = startClient(log, "-Delrolia.smokeSkipIntro=true", "-Delrolia.perfLog=true",
                "-Delrolia.perf.slowFrameMs=0", "-Delrolia.perf.reportCooldownMs=0", "-Delrolia.perf.reportWarmupMs=0");
        try {
            // Waits for three rendered frames before touching the screen.
            awaitFrames(log, 3);
            Robot robot = new Robot();
            // Without a window manager the window sits at 0,0 and keyboard focus follows the pointer.
            robot.mouseMove(640, 360);
            BufferedImage start = robot.createScreenCapture(WINDOW);
            // Baseline: no flying text, no notice and a day sky; the sky strip has 600 x 22 =
            // 13200 pixels, so above 6600 means more than half of it is bright.
            assertTrue(flyingModeText(start) < 20);
            assertTrue(noticeText(start) < 200);
            assertTrue(brightSky(start) > 6600);

            // Each command is followed by a wait for its effect, so the next T press lands on a
            // frame with the console closed again.
            command(robot, log, "/fly");
            awaitScreen(robot, log, "FLYING MODE", screen -> flyingModeText(screen) > 150);
            command(robot, log, "/night");
            awaitScreen(robot, log, "a night sky", screen -> brightSky(screen) < 600);
            command(robot, log, "/day");
            awaitScreen(robot, log, "a day sky", screen -> brightSky(screen) > 6600);
            // "Player chat requires a server connection" pops up across the middle of the screen.
            command(robot, log, "hello");
            awaitScreen(robot, log, "the chat notice", screen -> noticeText(screen) > 3000);

            command(robot, log, "/perf");
            awaitLog(log, "Performance overlay enabled");
            command(robot, log, "/perf");
            awaitLog(log, "Performance overlay disabled");
            command(robot, log, "/nope");
            awaitLog(log, "Unknown command: /nope");
            // "hello" has no slash, so it goes to chat and must not be treated as an unknown
            // command.
            assertFalse(readLog(log).contains("Unknown command: hello"));
        } finally {
            // waitFor after the kill makes sure the child is gone before the temp directory is
            // deleted.
            client.destroyForcibly().waitFor();
        }
    }

    /** Pale green pixels of "FLYING MODE", which takes the place of the hunger row in the status panel. */
    private static int flyingModeText(BufferedImage screen) {
        // The test requires more than 150 of this area's 196 x 46 = 9016 pixels to match.
        return count(screen, new Rectangle(28, 110, 196, 46), (r, g, b) -> g > 200 && g - r > 30 && g - b > 20);
    }

    /** Orange pixels of the large notice text. */
    private static int noticeText(BufferedImage screen) {
        return count(screen, new Rectangle(0, 170, 1280, 160), (r, g, b) -> r > 220 && g > 80 && g < 190 && b < 120);
    }

    /** Bright pixels in a 600 x 22 strip of sky between the two HUD panels. */
    private static int brightSky(BufferedImage screen) {
        return count(screen, new Rectangle(240, 2, 600, 22), (r, g, b) -> r + g + b > 300);
    }

    /**
     * A predicate over the three channels as plain ints.
     */
    private interface RgbTest {
        boolean test(int r, int g, int b);
    }

    /**
     * Counts pixels from area.x, area.y up to but not including the far edges; the area must lie
     * inside the image or getRGB throws.
     */
    private static int count(BufferedImage image, Rectangle area, RgbTest test) {
        int matches = 0;
        for (int y = area.y; y < area.y + area.height; y++) {
            for (int x = area.x; x < area.x + area.width; x++) {
                int rgb = image.getRGB(x, y);
                // Shift binds tighter than the mask, so 0x33AA55 gives r = 51, g = 170, b = 85.
                if (test.test(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF)) {
                    matches++;
                }
            }
        }
        return matches;
    }

    /** Opens the console with T, waits until a frame has opened it, then types the line and Enter. */
    private static void command(Robot robot, Path log, String line) throws Exception {
        press(robot, KeyEvent.VK_T);
        // Two new frames let the console open first, so the typed keys reach it.
        awaitFrames(log, 2);
        for (char c : line.toCharArray()) {
            // No Shift is pressed, so a line may only use characters that a single unshifted key
            // produces, as every line here does.
            press(robot, KeyEvent.getExtendedKeyCodeForChar(c));
        }
        press(robot, KeyEvent.VK_ENTER);
    }

    private static void press(Robot robot, int keyCode) {
        robot.keyPress(keyCode);
        robot.keyRelease(keyCode);
        // A 20 ms pause after each key release.
        robot.delay(20);
    }

    private static int frames(Path log) {
        // The -1 limit keeps trailing empty pieces, so pieces minus one is the number of markers;
        // "x[perf] slow frame" splits into 2 pieces, giving 1, where the default limit would drop
        // the empty tail and give 0.
        return readLog(log).split("\\[perf\\] slow frame", -1).length - 1;
    }

    private static void awaitFrames(Path log, int count) throws InterruptedException {
        // The target is relative to the current count, so this waits for count new frames.
        int target = frames(log) + count;
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (frames(log) < target) {
            // Fails after 60 s without new frames; the message leaves out the per-frame lines.
            assertTrue(System.nanoTime() < deadline, () -> "client stopped rendering:\n" + clientOutput(log));
            Thread.sleep(50);
        }
    }

    private static void awaitLog(Path log, String line) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!readLog(log).contains(line)) {
            assertTrue(System.nanoTime() < deadline, () -> "no \"" + line + "\" in\n" + clientOutput(log));
            Thread.sleep(50);
        }
    }

    /** Waits up to 30 frames for a captured screen that passes the check. */
    private static void awaitScreen(Robot robot, Path log, String effect, Predicate<BufferedImage> check)
            throws InterruptedException {
        // Allows 30 more frames; the screen is captured and checked once per frame until the check
        // passes.
        int last = frames(log) + 30;
        while (!check.test(robot.createScreenCapture(WINDOW))) {
            assertTrue(frames(log) < last, "the screen never showed " + effect);
            awaitFrames(log, 1);
        }
    }

    /** The client's output without the per-frame lines. */
    private static String clientOutput(Path log) {
        // Filters out the per-frame lines, which would otherwise swamp a failure message.
        return readLog(log).lines().filter(line -> !line.startsWith("[perf] slow frame"))
                .collect(Collectors.joining("\n"));
    }

    /**
     * Returns the exception text instead of throwing, so polling works before the child has
     * created the file: frames then counts 0 and contains finds nothing.
     */
    private static String readLog(Path log) {
        try {
            return Files.readString(log);
        } catch (IOException exception) {
            return exception.toString();
        }
    }
}
