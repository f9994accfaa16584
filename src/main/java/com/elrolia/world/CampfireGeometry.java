/*
 * Emits the boxes of a campfire that spans a 2x2 block footprint, each tile drawing its own
 * quarter. The world-aware forEachBox looks at the +x and +z neighbours to learn which way the
 * rest of the campfire lies. The coordinate-based forEachBox lays out ash, stones, logs, charcoal
 * and embers in block-fraction units, and box mirrors them so each tile's inner corner meets the
 * others in the middle. forEachStructureBox runs the same path for a standalone model at the
 * origin.
 */
package com.elrolia.world;

/** Geometry descriptor for the 2x2-footprint campfire structure. */
public final class CampfireGeometry {
    private static final float[] STONE = {0.52f, 0.52f, 0.49f};
    private static final float[] STONE_DARK = {0.40f, 0.40f, 0.38f};
    private static final float[] ASH = {0.17f, 0.14f, 0.12f};
    private static final float[] LOG = {0.32f, 0.20f, 0.10f};
    private static final float[] CHAR = {0.10f, 0.08f, 0.07f};
    private static final float[] EMBER = {1.00f, 0.55f, 0.16f};

    private CampfireGeometry() {}

    public static void forEachBox(ElroLia world, int x, int y, int z, FlowerGeometry.BoxConsumer out) {
        // A campfire at x+1 means the inner side faces +x; otherwise the partner tile is taken to
        // be at x-1 and this tile is mirrored.
        int innerDx = world.blockAt(x + 1, y, z) == ElroLia.Block.CAMPFIRE ? 1 : -1;
        int innerDz = world.blockAt(x, y, z + 1) == ElroLia.Block.CAMPFIRE ? 1 : -1;
        forEachBox(x, y, z, innerDx, innerDz, out);
    }

    public static void forEachBox(int x, int y, int z, int innerDx, int innerDz,
                                  FlowerGeometry.BoxConsumer out) {
        float scale = ElroLia.BLOCK_SIZE;
        float x0 = ElroLia.blockToWorld(x);
        float y0 = ElroLia.blockToWorld(y);
        float z0 = ElroLia.blockToWorld(z);
        // The six numbers are min and max corners in block fractions from 0 to 1, ordered x, y, z;
        // only x and z get mirrored, never y.
        box(out, x0, y0, z0, scale, innerDx, innerDz, 0.06f, 0.000f, 0.06f, 0.99f, 0.045f, 0.99f, ASH);
        box(out, x0, y0, z0, scale, innerDx, innerDz, 0.00f, 0.000f, 0.00f, 0.20f, 0.160f, 0.92f, STONE);
        box(out, x0, y0, z0, scale, innerDx, innerDz, 0.20f, 0.000f, 0.00f, 0.92f, 0.160f, 0.20f, STONE);
        box(out, x0, y0, z0, scale, innerDx, innerDz, 0.02f, 0.000f, 0.02f, 0.28f, 0.230f, 0.28f, STONE_DARK);
        box(out, x0, y0, z0, scale, innerDx, innerDz, 0.44f, 0.000f, 0.01f, 0.70f, 0.200f, 0.19f, STONE_DARK);
        box(out, x0, y0, z0, scale, innerDx, innerDz, 0.01f, 0.000f, 0.44f, 0.19f, 0.200f, 0.70f, STONE_DARK);
        box(out, x0, y0, z0, scale, innerDx, innerDz, 0.26f, 0.045f, 0.60f, 0.92f, 0.185f, 0.78f, LOG);
        box(out, x0, y0, z0, scale, innerDx, innerDz, 0.60f, 0.045f, 0.26f, 0.78f, 0.185f, 0.92f, LOG);
        box(out, x0, y0, z0, scale, innerDx, innerDz, 0.82f, 0.040f, 0.58f, 0.99f, 0.195f, 0.80f, CHAR);
        box(out, x0, y0, z0, scale, innerDx, innerDz, 0.58f, 0.040f, 0.82f, 0.80f, 0.195f, 0.99f, CHAR);
        // The ember patch sits at the 0.76 to 1.00 corner, which after mirroring lands at the
        // center of the footprint, so the four tiles' embers join into one patch.
        box(out, x0, y0, z0, scale, innerDx, innerDz, 0.76f, 0.000f, 0.76f, 1.00f, 0.100f, 1.00f, EMBER);
    }

    public static void forEachStructureBox(FlowerGeometry.BoxConsumer out) {
        // All four tiles of the 2x2 footprint, each mirrored toward the structure's center.
        forEachBox(0, 0, 0,  1, 1, out);
        forEachBox(1, 0, 0, -1, 1, out);
        forEachBox(0, 0, 1,  1, -1, out);
        forEachBox(1, 0, 1, -1, -1, out);
    }

    private static void box(FlowerGeometry.BoxConsumer out, float x0, float y0, float z0,
                            float scale, int innerDx, int innerDz, float u0, float v0, float w0,
                            float u1, float v1, float w1, float[] color) {
        // With innerDx -1 the fractions flip across the block: u0 0.76 and u1 1.00 become 0.00 to
        // 0.24 of the block, facing the neighbour at x-1.
        float minX = innerDx > 0 ? x0 + u0 * scale : x0 + (1.0f - u1) * scale;
        float maxX = innerDx > 0 ? x0 + u1 * scale : x0 + (1.0f - u0) * scale;
        float minZ = innerDz > 0 ? z0 + w0 * scale : z0 + (1.0f - w1) * scale;
        float maxZ = innerDz > 0 ? z0 + w1 * scale : z0 + (1.0f - w0) * scale;
        // The shared static color arrays go straight to the consumer, so a consumer that wrote
        // into one would change every later box of that color.
        out.box(minX, y0 + v0 * scale, minZ, maxX, y0 + v1 * scale, maxZ, color);
    }
}
