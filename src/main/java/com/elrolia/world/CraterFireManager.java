/*
 * Decides which obsidian columns on a meteor crater floor are burning, records which were put out,
 * and tests whether a player touches a flame. Placement is recomputed on every call from the world
 * seed and column through random01, so the only stored state is the set of extinguished columns,
 * held in this object until reset clears it. fireSupportYAt is the one check behind
 * hasFireOnBlock, extinguishAt and the touch test, while the variant, phase and style methods give
 * renderers per-column values from the same hash under different salts.
 */
package com.elrolia.world;

import java.util.HashSet;
import java.util.Set;

import org.joml.Vector3f;

/** Deterministic, in-memory flames for the meteor crater's obsidian floors. */
public final class CraterFireManager {
    // About 10% of eligible crater-floor obsidian columns burn. Placement
    // depends only on the world seed and the column.
    private static final double FIRE_DENSITY = 0.10;
    /**
     * Each property hashes the same column with its own salt, so placement, variant, phase and
     * style do not share one number.
     */
    private static final int FIRE_HASH_SALT = 1401;
    private static final int VARIANT_HASH_SALT = 1403;
    private static final int PHASE_HASH_SALT = 1405;
    private static final int STYLE_HASH_SALT = 1407;
    /**
     * Feet up to this far below the burning block's top still count as touching.
     */
    private static final float FIRE_STEP_TOLERANCE = 0.24f;
    /**
     * Feet up to this far above the block top count as touching.
     */
    private static final float FIRE_TOUCH_HEIGHT = 1.12f;
    /**
     * Floor for the side reach, so a player with a small radius still reaches neighbouring
     * columns.
     */
    private static final float MIN_TOUCH_RADIUS = 0.52f;

    /**
     * Holds columnKey values; one entry puts out the whole column, whatever y is asked about
     * later.
     */
    private final Set<Long> extinguishedColumns = new HashSet<>();

    public void reset() {
        extinguishedColumns.clear();
    }

    /**
     * Returns the y of the burning obsidian block, or Integer.MIN_VALUE when the column has no
     * fire: the column must be crater interior, not extinguished, without surface water, topped by
     * obsidian below y 63 with air above, and then pass the 10% hash roll.
     */
    public int fireSupportYAt(ElroLia world, int x, int z) {
        if (!world.isMeteorCraterInterior(x, z) || extinguishedColumns.contains(columnKey(x, z))) {
            return Integer.MIN_VALUE;
        }
        // Surface water suppresses the fire in this column.
        if (world.hasSurfaceWater(x, z)) {
            return Integer.MIN_VALUE;
        }
        int y = world.heightAtIndex(x, z);
        // The height range is tested first, and the short-circuit means blockAt only runs for
        // heights inside it.
        if (y < ElroLia.WORLD_MIN_Y || y >= 63
                || world.blockAt(x, y, z) != ElroLia.Block.OBSIDIAN
                || world.blockAt(x, y + 1, z) != ElroLia.Block.AIR) {
            return Integer.MIN_VALUE;
        }
        return proceduralFireColumn(world, x, z) ? y : Integer.MIN_VALUE;
    }

    public boolean hasFireOnBlock(ElroLia world, int x, int y, int z) {
        // fireSupportYAt yields one y per column, so at most one block in a column reports fire.
        return fireSupportYAt(world, x, z) == y;
    }

    public boolean extinguishAt(ElroLia world, int x, int y, int z) {
        if (!hasFireOnBlock(world, x, y, z)) {
            return false;
        }
        // From now on every y in this column reports no fire until reset.
        extinguishedColumns.add(columnKey(x, z));
        return true;
    }

    /** Touch test from the first-person eye position. */
    public boolean isPlayerTouchingFire(ElroLia world, Vector3f playerEyePosition, float playerRadius) {
        return isPlayerTouchingFire(world, playerEyePosition.x, playerEyePosition.y, playerEyePosition.z, playerRadius);
    }

    public boolean isPlayerTouchingFire(ElroLia world, float playerEyeX, float playerEyeY,
                                        float playerEyeZ, float playerRadius) {
        // Side contact range uses the player's radius, but never less than the minimum.
        float touchRadius = Math.max(playerRadius, MIN_TOUCH_RADIUS);
        // Convert the eye position to the feet position.
        float feetY = playerEyeY - ElroLia.EYE_HEIGHT;
        // Scans each block column under the square of half-width touchRadius around the eye; a
        // radius of 0.3 is raised to 0.52, so an eye at x 10.0 checks from worldToBlock(9.48) to
        // worldToBlock(10.52).
        int minX = ElroLia.worldToBlock(playerEyeX - touchRadius);
        int maxX = ElroLia.worldToBlock(playerEyeX + touchRadius);
        int minZ = ElroLia.worldToBlock(playerEyeZ - touchRadius);
        int maxZ = ElroLia.worldToBlock(playerEyeZ + touchRadius);
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                int y = fireSupportYAt(world, x, z);
                if (y == Integer.MIN_VALUE) continue;
                float topY = ElroLia.blockTopToWorld(y);
                // Example: with the block top at 2.0, feet from 1.76 up to 3.12 count as touching.
                if (feetY >= topY - FIRE_STEP_TOLERANCE && feetY <= topY + FIRE_TOUCH_HEIGHT) {
                    return true;
                }
            }
        }
        return false;
    }

    public float flameVariant(ElroLia world, int x, int z) {
        return (float) random01(world.seed(), x, z, VARIANT_HASH_SALT);
    }

    public float flamePhase(ElroLia world, int x, int z) {
        return (float) (random01(world.seed(), x, z, PHASE_HASH_SALT) * Math.PI * 2.0);
    }

    public int flameStyle(ElroLia world, int x, int z) {
        // random01 stays below 1, so the style is 0, 1, 2 or 3.
        return (int) Math.floor(random01(world.seed(), x, z, STYLE_HASH_SALT) * 4.0);
    }

    private static boolean proceduralFireColumn(ElroLia world, int x, int z) {
        return random01(world.seed(), x, z, FIRE_HASH_SALT) < FIRE_DENSITY;
    }

    private static long columnKey(int x, int z) {
        // Masking z stops sign extension; without it z = -1 would set all high 32 bits and flip
        // every bit of x in the key.
        return (((long) x) << 32) ^ (z & 0xffffffffL);
    }

    /** SplitMix64-style mix of seed, column and salt into a value in [0, 1). */
    private static double random01(long seed, int x, int z, int salt) {
        long value = seed;
        // x, z and salt are widened to long before multiplying, and the products wrap.
        value ^= x * 0x9E3779B97F4A7C15L;
        value ^= z * -4658895280553007687L;
        value ^= salt * 0x94D049BB133111EBL;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        value ^= (value >>> 31);
        // The top 53 bits fill a double's mantissa exactly, so dividing by 2^53 gives a value in
        // [0, 1).
        return (value >>> 11) / (double) (1L << 53);
    }
}
