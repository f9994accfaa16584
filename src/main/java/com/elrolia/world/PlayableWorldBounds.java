package com.elrolia.world;

/**
 * Playable-volume bounds.
 *
 * <p>Block cells: X in [-1_000_000, 1_000), Z in (-2_000, 2_000), and Y in [-400, 64).
 * Pose bounds use the same X and Z limits scaled to world units, plus an eye-height range.
 */
public final class PlayableWorldBounds {
    public static final int MIN_BLOCK_X = -1_000_000;
    /** First X cell outside the playable volume; x = 999 is the final reachable column. */
    public static final int EAST_WALL_BLOCK_X = 1_000;
    public static final int NORTH_WALL_BLOCK_Z = -2_000;
    public static final int SOUTH_WALL_BLOCK_Z = 2_000;

    private static final float VOID_RESET_MARGIN_BLOCKS = 4.0f;

    private PlayableWorldBounds() {}

    public static boolean containsBlockCell(int x, int y, int z) {
        // X is half-open, Z excludes both walls, and Y covers cells -400..63.
        return x >= MIN_BLOCK_X && x < EAST_WALL_BLOCK_X
            && z > NORTH_WALL_BLOCK_Z && z < SOUTH_WALL_BLOCK_Z
            && y >= ElroLia.WORLD_MIN_Y && y < ElroLia.WORLD_MAX_Y;
    }

    public static boolean containsPose(float worldX, float eyeY, float worldZ) {
        float blockSize = ElroLia.BLOCK_SIZE;
        // The cell limits scale by 2 world units per block. For example, the east wall is at world
        // x 2000, so x = 1999.9 is still inside.
        return worldX >= MIN_BLOCK_X * blockSize
            && worldX < EAST_WALL_BLOCK_X * blockSize
            && worldZ > NORTH_WALL_BLOCK_Z * blockSize
            && worldZ < SOUTH_WALL_BLOCK_Z * blockSize
            && eyeY >= minimumEyeWorldY()
            && eyeY <= maximumEyeWorldY();
    }

    /**
     * The lower eye limit is 3.315 world units above the bottom of cell -400, minus 8 world units
     * (4 blocks). That is 4.685 world units below that cell's base.
     */
    public static float minimumEyeWorldY() {
        float groundY = ElroLia.blockToWorld(ElroLia.WORLD_MIN_Y);
        // eye offset above the lowest cell, minus the void-reset margin in world units
        return groundY + ElroLia.EYE_HEIGHT - VOID_RESET_MARGIN_BLOCKS * ElroLia.BLOCK_SIZE;
    }

    public static float maximumEyeWorldY() {
        return 134.0f;
    }
}
