/*
 * Computes an RGB color for one block face and writes it into a caller-supplied array. colorFor
 * hashes the block's integer position through hashBlock and mixHash, turns the low three bits into
 * a small brightness offset, then picks a base color by block type and by whether the face is the
 * top. The same position always yields the same offset, so neighbouring blocks of one type differ
 * slightly while any single block keeps its color across calls. destination must hold at least
 * three elements, and only indices 0 to 2 are written.
 */
package com.elrolia.world;

/** Deterministic block color system with noise and per-face variation. */
public final class BlockColors {
    private BlockColors() {}

    public static void colorFor(ElroLia.Block block, int x, int y, int z, boolean top, float[] destination) {
        int hash = hashBlock(x, y, z);
        // hash & 7 gives 0 to 7, so the offset runs from -0.03 to +0.04 in steps of 0.01; for
        // example 5 gives (5 - 3) * 0.010 = 0.02. The same offset goes on all three channels,
        // shifting brightness rather than hue, and for the listed blocks every channel stays
        // between about 0.04 and 0.82.
        float variation = ((hash & 7) - 3) * 0.010f;
        
        switch (block) {
            case GRASS -> {
                if (top) {
                    setColor(destination, 0.30f + variation, 0.62f + variation, 0.26f + variation);
                } else {
                    setColor(destination, 0.50f + variation, 0.38f + variation, 0.22f + variation);
                }
            }
            case DIRT -> setColor(destination, 0.50f + variation, 0.38f + variation, 0.23f + variation);
            case STONE -> setColor(destination, 0.38f + variation, 0.38f + variation, 0.35f + variation);
            case SAND -> setColor(destination, 0.76f + variation, 0.68f + variation, 0.45f + variation);
            case WATER -> {
                if (top) {
                    // Water keeps red fixed, so only green and blue vary.
                    setColor(destination, 0.16f, 0.48f + variation, 0.78f + variation);
                } else {
                    setColor(destination, 0.12f, 0.36f + variation, 0.64f + variation);
                }
            }
            case WOOD -> setColor(destination, 0.38f + variation, 0.24f + variation, 0.11f + variation);
            case LEAVES -> setColor(destination, 0.18f + variation, 0.47f + variation, 0.18f + variation);
            case PALM_WOOD -> {
                if (top) {
                    setColor(destination, 0.66f + variation, 0.55f + variation, 0.37f + variation);
                } else {
                    setColor(destination, 0.60f + variation, 0.48f + variation, 0.30f + variation);
                }
            }
            case PALM_LEAVES -> setColor(destination, 0.24f + variation, 0.55f + variation, 0.19f + variation);
            case WORKBENCH -> {
                if (top) {
                    setColor(destination, 0.64f + variation, 0.48f + variation, 0.26f + variation);
                } else {
                    setColor(destination, 0.42f + variation, 0.29f + variation, 0.16f + variation);
                }
            }
            case OBSIDIAN -> {
                if (top) {
                    // Obsidian scales the offset down per channel: a hash giving +0.04 adds only
                    // 0.04 * 0.45 = 0.018 to red on the top face, keeping the dark surface even.
                    setColor(destination,
                            0.120f + variation * 0.45f,
                            0.110f + variation * 0.35f,
                            0.150f + variation * 0.55f);
                } else {
                    setColor(destination,
                            0.055f + variation * 0.30f,
                            0.050f + variation * 0.25f,
                            0.075f + variation * 0.40f);
                }
            }
            case IRON_ORE -> {
                if (top) {
                    setColor(destination, 0.46f + variation, 0.45f + variation, 0.42f + variation);
                } else {
                    setColor(destination, 0.40f + variation, 0.39f + variation, 0.36f + variation);
                }
            }
            case COAL_ORE -> {
                if (top) {
                    setColor(destination, 0.44f + variation, 0.44f + variation, 0.43f + variation);
                } else {
                    setColor(destination, 0.38f + variation, 0.38f + variation, 0.37f + variation);
                }
            }
            case LADDER -> {
                if (top) {
                    setColor(destination, 0.68f + variation, 0.46f + variation, 0.22f + variation);
                } else {
                    setColor(destination, 0.50f + variation, 0.31f + variation, 0.13f + variation);
                }
            }
            // Air gets plain white with no offset.
            case AIR -> setColor(destination, 1.0f, 1.0f, 1.0f);
            // Any other block uses its icon color, with no offset and the same on every face.
            default -> setColor(destination, block.iconRed(), block.iconGreen(), block.iconBlue());
        }
    }

    /** Deterministic pseudo-random value per integer cell (x, y, z). */
    public static int hashBlock(int x, int y, int z) {
        // int products wrap on overflow, which Java defines, so every coordinate, however large,
        // gives a hash; each axis has its own multiplier.
        int hash = (x * 73_428_767) ^ (y * 912_931) ^ (z * 438_289);
        return mixHash(hash);
    }

    /** Integer bit mixing used to scramble cell hashes. */
    public static int mixHash(int hash) {
        hash ^= (hash >>> 16);
        hash *= 0x7feb352d;
        // Folds bits 15 and up down into the low bits; colorFor reads only the low three, which
        // after the multiply alone would depend on just six input bits.
        hash ^= (hash >>> 15);
        return hash;
    }

    /**
     * No clamping or bounds check; an array shorter than three throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void setColor(float[] destination, float red, float green, float blue) {
        destination[0] = red;
        destination[1] = green;
        destination[2] = blue;
    }
}
