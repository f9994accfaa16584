/*
 * Checks across several seeds, a negative one included, that the starter chest's canonical cell in
 * column x 0, z 3 is an open cell resting on solid ground.
 */
package com.elrolia.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StarterChestPolicyTest {
    @Test
    void theStarterChestCellSitsOnTheGroundOfItsColumnInEveryWorld() {
        for (long seed : new long[] {1L, 7L, 12345L, -987654321L}) {
            ElroLia world = new ElroLia(seed);
            int y = StarterChestPolicy.canonicalY(world);
            assertTrue(world.blockAt(0, y - 1, 3).isSolid(), "seed " + seed);
            assertFalse(world.blockAt(0, y, 3).isSolid(), "seed " + seed);
            assertTrue(StarterChestPolicy.isCanonicalCell(world, 0, y, 3));
            assertFalse(StarterChestPolicy.isCanonicalCell(world, 0, y + 1, 3));
            // Swapping x and z must fail, so the match depends on the exact column, not on its
            // distance from spawn.
            assertFalse(StarterChestPolicy.isCanonicalCell(world, 3, y, 0));
        }
    }
}
