/*
 * Tests whether a block column, a cell or an axis-aligned rectangle of columns lies within a
 * closed disc of radius 9 around column (0, 0). Height is ignored. All arithmetic is done in long,
 * so squaring extreme int coordinates cannot overflow.
 */
package com.elrolia.world;

/** Immutable circular spawn footprint around the origin. */
public final class SpawnProtection {
    public static final int RADIUS_BLOCKS = 9;

    public static final int PAD_RADIUS_BLOCKS = 7;
    public static final String NOTICE = "A magical force is preventing you from changing the spawn.";
    private static final long RADIUS_SQUARED = (long) RADIUS_BLOCKS * RADIUS_BLOCKS;

    private SpawnProtection() {}

    public static boolean containsColumn(int x, int z) {
        long dx = x;
        long dz = z;
        // The square bounds check short-circuits before squaring, and a column such as (9, 0)
        // counts as inside because the circle test uses <=.
        return dx >= -RADIUS_BLOCKS && dx <= RADIUS_BLOCKS
            && dz >= -RADIUS_BLOCKS && dz <= RADIUS_BLOCKS
            && dx * dx + dz * dz <= RADIUS_SQUARED;
    }

    /** Every cell in a spawn column is protected, whatever its height. */
    public static boolean containsCell(int x, int y, int z) {
        return containsColumn(x, z);
    }

    /** Closed-footprint test, including a touched circle edge. */
    public static boolean intersectsFootprint(int minX, int minZ, int maxX, int maxZ) {
        int xLow = Math.min(minX, maxX);
        int xHigh = Math.max(minX, maxX);
        int zLow = Math.min(minZ, maxZ);
        int zHigh = Math.max(minZ, maxZ);
        // This takes the rectangle's closest coordinate to 0 on each axis: the low edge when the
        // range is entirely positive, otherwise min(0, high). For example, x in [-20, -12] gives
        // -12, and x in [-5, 5] gives 0.
        long closestX = 0L < xLow ? xLow : Math.min(0, xHigh);
        long closestZ = 0L < zLow ? zLow : Math.min(0, zHigh);
        return closestX >= -RADIUS_BLOCKS && closestX <= RADIUS_BLOCKS
            && closestZ >= -RADIUS_BLOCKS && closestZ <= RADIUS_BLOCKS
            && closestX * closestX + closestZ * closestZ <= RADIUS_SQUARED;
    }
}
