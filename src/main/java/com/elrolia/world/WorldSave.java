/*
 * Keeps a single default world as a properties file under saves/default, relative to the working
 * directory, holding a name, a seed and a last-played time in milliseconds. Creating a world draws
 * a fresh nonzero seed that differs from any seed already saved, then writes the file. Loading
 * rewrites the file with an updated lastPlayed and returns the seed, while readDefaultWorldSeed
 * only reads it. I/O failures propagate as IOException, and loading or reading a missing or
 * malformed seed throws NumberFormatException.
 */
package com.elrolia.world;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

public final class WorldSave {
    private static final Path DEFAULT_WORLD_DIR = Path.of("saves", "default");
    private static final Path WORLD_PROPERTIES = DEFAULT_WORLD_DIR.resolve("world.properties");

    private WorldSave() {}

    public static boolean defaultWorldExists() {
        return Files.isRegularFile(WORLD_PROPERTIES);
    }

    public static long createNewDefaultWorld() throws IOException {
        long seed = newDefaultWorldSeed();
        saveDefaultWorld(seed);
        return seed;
    }

    public static long newDefaultWorldSeed() throws IOException {
        // Long.MIN_VALUE stands in when no world exists or the file exists without a numeric
        // seed.
        long excluded = Long.MIN_VALUE;
        if (defaultWorldExists()) {
            try {
                // A missing seed key also reaches the catch, because Long.parseLong(null) throws
                // NumberFormatException. An unreadable file propagates IOException instead.
                excluded = readDefaultWorldSeed();
            } catch (NumberFormatException e) {
                // A seed that is not a number excludes nothing.
            }
        }
        return randomWorldSeed(excluded);
    }

    public static void saveDefaultWorld(long seed) throws IOException {
        // Creating the directories first lets the first save succeed when nothing exists yet; the
        // output stream then replaces any existing file.
        Files.createDirectories(DEFAULT_WORLD_DIR);
        Properties properties = new Properties();
        properties.setProperty("name", "Default World");
        properties.setProperty("seed", Long.toString(seed));
        properties.setProperty("lastPlayed", Long.toString(System.currentTimeMillis()));
        try (OutputStream output = Files.newOutputStream(WORLD_PROPERTIES)) {
            properties.store(output, "ElroLia default world");
        }
    }

    private static long randomWorldSeed(long excludedSeed) {
        long seed;
        do {
            // Clock values are mixed into the random draw. The loop rejects 0 and the excluded
            // seed, so Long.MIN_VALUE is never returned, even when no world exists.
            seed = ThreadLocalRandom.current().nextLong()
                ^ System.nanoTime()
                ^ System.currentTimeMillis();
        } while (seed == 0L || seed == excludedSeed);
        return seed;
    }

    public static long loadDefaultWorld() throws IOException {
        Properties properties = loadDefaultWorldProperties();
        // The whole property set is written back, so extra keys survive. lastPlayed is stored
        // before the seed is parsed, so a bad seed still updates the file before the method
        // throws.
        properties.setProperty("lastPlayed", Long.toString(System.currentTimeMillis()));
        try (OutputStream output = Files.newOutputStream(WORLD_PROPERTIES)) {
            properties.store(output, "ElroLia default world");
        }
        return Long.parseLong(properties.getProperty("seed"));
    }

    public static long readDefaultWorldSeed() throws IOException {
        return Long.parseLong(loadDefaultWorldProperties().getProperty("seed"));
    }

    private static Properties loadDefaultWorldProperties() throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(WORLD_PROPERTIES)) {
            properties.load(input);
        }
        return properties;
    }
}
