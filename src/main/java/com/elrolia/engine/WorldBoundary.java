/*
 * Holds the east, north and south walls in block coordinates and keeps circular bodies inside them
 * in world units; nothing bounds the west.
 */
package com.elrolia.engine;

import com.elrolia.world.ElroLia;

final class WorldBoundary {
    static final int EAST_WALL_BLOCK_X = 1000;
    static final int NORTH_WALL_BLOCK_Z = -2000;
    static final int SOUTH_WALL_BLOCK_Z = 2000;
    static final float REVEAL_DISTANCE_BLOCKS = 10.0f;

    private WorldBoundary() {
    }

    static float eastWallWorldX() {
        return ElroLia.blockToWorld(EAST_WALL_BLOCK_X);
    }

    static float northWallWorldZ() {
        return ElroLia.blockToWorld(NORTH_WALL_BLOCK_Z);
    }

    static float southWallWorldZ() {
        return ElroLia.blockToWorld(SOUTH_WALL_BLOCK_Z);
    }

    static float revealDistanceWorld() {
        return 20.0f;
    }

    /**
     * True only when the circle, shrunk by epsilon, lies strictly inside all three walls.
     */
    static boolean containsBody(float worldX, float worldZ, float radius, float epsilon) {
        return worldX + radius - epsilon < eastWallWorldX()
                && worldZ - radius + epsilon > northWallWorldZ()
                && worldZ + radius - epsilon < southWallWorldZ();
    }

    /**
     * Caps x at the east wall only; the clamped value east−r−e passes containsBody whenever
     * epsilon is positive.
     */
    static float clampedX(float worldX, float radius, float epsilon) {
        return Math.min(worldX, eastWallWorldX() - radius - epsilon);
    }

    /**
     * Pins z between north and south walls inset by radius plus epsilon.
     */
    static float clampedZ(float worldZ, float radius, float epsilon) {
        return Math.max(northWallWorldZ() + radius + epsilon, Math.min(southWallWorldZ() - radius - epsilon, worldZ));
    }
}
