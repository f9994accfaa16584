/*
 * Returns the world seed stored as decimal text in a file under the data directory, generating and
 * saving a random one only when that file is absent, so restarts reuse the same seed.
 */
package com.elrolia.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Objects;

/** Creates once and thereafter loads the deployment's 64-bit world seed. */
public final class WorldSeedStore {
    public static final String FILE_NAME = "world.seed";

    private WorldSeedStore() {
    }

    public static long loadOrCreate(Path dataDirectory) throws IOException {
        Objects.requireNonNull(dataDirectory, "dataDirectory");
        Path absoluteDirectory = dataDirectory.toAbsolutePath().normalize();
        // Creating the directory first keeps the write below from failing on a missing path.
        Files.createDirectories(absoluteDirectory);
        Path seedPath = absoluteDirectory.resolve(FILE_NAME);
        if (Files.exists(seedPath)) {
            return read(seedPath);
        }
        long seed = new SecureRandom().nextLong();
        try {
            // CREATE_NEW fails rather than overwrite if the file appeared after the exists check;
            // the catch then adopts the stored value.
            Files.writeString(
                seedPath,
                Long.toString(seed) + System.lineSeparator(),
                StandardCharsets.US_ASCII,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE
            );
            return seed;
        } catch (FileAlreadyExistsException concurrentCreatorWon) {
            return read(seedPath);
        }
    }

    private static long read(Path seedPath) throws IOException {
        // strip drops the line separator written above; unparsable text becomes an IOException
        // naming the file.
        String value = Files.readString(seedPath, StandardCharsets.US_ASCII).strip();
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            throw new IOException("Invalid persisted world seed in " + seedPath, exception);
        }
    }
}
