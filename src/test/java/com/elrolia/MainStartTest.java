package com.elrolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the offline client the way a player does, in a child JVM on the inherited DISPLAY. */
class MainStartTest {

    @TempDir
    Path workDir;

    private int runClient(Path log, String... properties) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                ProcessHandle.current().info().command().orElseThrow(),
                "-Delrolia.autoStartWorld=true",
                "-Delrolia.perfLog=false"));
        command.addAll(List.of(properties));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), Main.class.getName(), "--offline"));
        Process process = new ProcessBuilder(command)
                .directory(workDir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
        try {
            assertTrue(process.waitFor(180, TimeUnit.SECONDS), "client did not close after its smoke frames");
            return process.exitValue();
        } finally {
            process.destroyForcibly();
        }
    }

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
        int exit = runClient(log, "-Delrolia.smokeFrames=3",
                "-Delrolia.captureFrame=" + frame, "-Delrolia.captureFrameAt=2");
        assertEquals(0, exit, () -> readLog(log));

        String seed = savedSeed();
        Long.parseLong(seed);
        BufferedImage image = ImageIO.read(frame.toFile());
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < image.getHeight(); y += 4) {
            for (int x = 0; x < image.getWidth(); x += 4) {
                colours.add(image.getRGB(x, y) & 0xFFFFFF);
            }
        }
        assertTrue(colours.size() > 16, "captured frame has only " + colours.size() + " colours");

        assertEquals(0, runClient(log, "-Delrolia.smokeFrames=1"), () -> readLog(log));
        assertEquals(seed, savedSeed());
    }

    private static String readLog(Path log) {
        try {
            return Files.readString(log);
        } catch (IOException exception) {
            return exception.toString();
        }
    }
}
