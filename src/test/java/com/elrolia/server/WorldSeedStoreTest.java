/*
 * Checks that WorldSeedStore.loadOrCreate creates the nested data directory and seed file on first
 * use and returns the stored seed on later calls. It also checks that a file it cannot read as a
 * seed is refused.
 */
package com.elrolia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldSeedStoreTest {

    @TempDir
    Path temp;

    @Test
    void seedIsCreatedOnceAndReadBack() throws Exception {
        Path dataDirectory = temp.resolve("data/world");
        long seed = WorldSeedStore.loadOrCreate(dataDirectory);

        // The file holds the seed as decimal text; strip drops any trailing line break before
        // comparing.
        assertEquals(Long.toString(seed), Files.readString(dataDirectory.resolve(WorldSeedStore.FILE_NAME)).strip());
        assertEquals(seed, WorldSeedStore.loadOrCreate(dataDirectory));
    }

    @Test
    void malformedSeedFileIsReportedAndKept() throws Exception {
        Path seedFile = temp.resolve(WorldSeedStore.FILE_NAME);
        Files.writeString(seedFile, "not a seed\n");

        assertThrows(IOException.class, () -> WorldSeedStore.loadOrCreate(temp));
        // The failed load leaves the bad file's text exactly as written.
        assertEquals("not a seed\n", Files.readString(seedFile));
    }
}
