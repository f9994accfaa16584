/*
 * Reconciles the starter chest in the column fixed by StarterChestPolicy, at the height that
 * policy computes for the world. When asked, it places the chest if that spot holds a flower, air
 * or water. It then clears any unbroken run of chests directly above, and reports what it did in a
 * Result. Every write goes through applyAuthoritativeBlockState, and its boolean return decides
 * what gets reported.
 */
package com.elrolia.engine;

import com.elrolia.world.StarterChestPolicy;
import com.elrolia.world.ElroLia;
import com.elrolia.world.ElroLia.Block;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the starter chest in its canonical column and removes duplicate
 * chests stacked directly above it.
 */
final class SpawnChestPlacement {

    private SpawnChestPlacement() {
    }

    static Result reconcile(ElroLia world, boolean createIfMissing) {
        int x = StarterChestPolicy.BLOCK_X;
        int z = StarterChestPolicy.BLOCK_Z;
        int chestY = StarterChestPolicy.canonicalY(world);
        Block canonicalBlock = world.blockAt(x, chestY, z);
        boolean placed = false;

        // A flower is cleared first so the air check below allows the placement; any other
        // non-chest block is left as it is, and chestPresent then reports false.
        if (canonicalBlock != Block.CHEST && createIfMissing) {
            if (canonicalBlock.isFlower()) {
                world.applyAuthoritativeBlockState(x, chestY, z, Block.AIR, 0, 0);
                canonicalBlock = Block.AIR;
            }
            if (canonicalBlock == Block.AIR || canonicalBlock == Block.WATER) {
                placed = world.applyAuthoritativeBlockState(x, chestY, z, Block.CHEST, 0, 0);
            }
        }

        List<Integer> removedDuplicateYs = new ArrayList<>();
        // Stops at the first non-chest block or at WORLD_MAX_Y, so chests separated by a gap are
        // kept; only writes that return true are recorded.
        for (int y = chestY + 1; y < ElroLia.WORLD_MAX_Y && world.blockAt(x, y, z) == Block.CHEST; y++) {
            if (world.applyAuthoritativeBlockState(x, y, z, Block.AIR, 0, 0)) {
                removedDuplicateYs.add(y);
            }
        }
        return new Result(chestY, world.blockAt(x, chestY, z) == Block.CHEST, placed, removedDuplicateYs);
    }

    /**
     * The coordinates are used only for validation; the chest always goes to the policy's column.
     */
    static Result reconcile(ElroLia world, int x, int z, boolean createIfMissing) {
        if (!StarterChestPolicy.isCanonicalColumn(x, z)) {
            throw new IllegalArgumentException("Starter chest must use the canonical world column");
        }
        return reconcile(world, createIfMissing);
    }

    record Result(
            int chestY,
            boolean chestPresent,
            boolean placed,
            List<Integer> removedDuplicateYs
    ) {
        Result {
            // List.copyOf gives the result its own unmodifiable list, so the caller's list can
            // change afterward without affecting it.
            removedDuplicateYs = List.copyOf(removedDuplicateYs);
        }

        boolean worldChanged() {
            return placed || !removedDuplicateYs.isEmpty();
        }
    }
}
