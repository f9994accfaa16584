package com.elrolia.world;

import java.util.Objects;

/** Pure canonical placement policy for the starter chest. */
public final class StarterChestPolicy {
    public static final int BLOCK_X = 0;
    public static final int BLOCK_Z = 3;

    private StarterChestPolicy() {}

    /** One above the world height at the canonical column. */
    public static int canonicalY(ElroLia world) {
        Objects.requireNonNull(world, "world");
        // The chest goes in the cell above the reported height at the canonical column
        // (BLOCK_X, BLOCK_Z).
        return world.heightAtIndex(BLOCK_X, BLOCK_Z) + 1;
    }

    public static boolean isCanonicalColumn(int x, int z) {
        return x == BLOCK_X && z == BLOCK_Z;
    }

    public static boolean isCanonicalCell(ElroLia world, int x, int y, int z) {
        // The column is checked first, so the world height is read only for the canonical column.
        return isCanonicalColumn(x, z) && y == canonicalY(world);
    }
}
