package com.elrolia.world;

/** Deterministic geometry for the coconut.
 *
 * <p>The shell is built from stacked slabs approximating a sphere, with a
 * three-dot face: two upper dots and a single lower dot.
 */
public final class CoconutGeometry {
    private static final float[] HUSK = {0.44f, 0.29f, 0.15f};
    private static final float[] EYE = {0.15f, 0.09f, 0.04f};
    /**
     * Each row is {bottom, top, half-width} in units of r. Widths follow a circle: the outer slabs
     * are narrow and the middle ones nearly r.
     */
    private static final float[][] SPHERE_SLABS = {
            {-1.00f, -0.75f, 0.46f}, {-0.75f, -0.50f, 0.72f},
            {-0.50f, -0.25f, 0.90f}, {-0.25f, 0.00f, 0.99f},
            {0.00f, 0.25f, 0.99f}, {0.25f, 0.50f, 0.90f},
            {0.50f, 0.75f, 0.72f}, {0.75f, 1.00f, 0.46f}
    };

    private CoconutGeometry() {}

    public static void forEachBox(int x, int y, int z, FlowerGeometry.BoxConsumer out) {
        emit(ElroLia.blockToWorld(x), ElroLia.blockToWorld(y),
                ElroLia.blockToWorld(z), ElroLia.BLOCK_SIZE, out);
    }

    /** Structure mesh at the local origin. */
    public static void forEachStructureBox(FlowerGeometry.BoxConsumer out) {
        emit(0.0f, 0.0f, 0.0f, ElroLia.BLOCK_SIZE, out);
    }

    private static void emit(float x0, float y0, float z0, float scale, FlowerGeometry.BoxConsumer out) {
        float cx = x0 + 0.5f * scale;
        float cy = y0 + 0.5f * scale;
        float cz = z0 + 0.5f * scale;
        // The sphere is centered in the block; with scale 2 its radius is 0.48 world units.
        float r = 0.24f * scale;
        for (float[] slab : SPHERE_SLABS) {
            float w = r * slab[2];
            out.box(cx - w, cy + slab[0] * r, cz - w, cx + w, cy + slab[1] * r, cz + w, HUSK);
        }

        float e = 0.052f * scale;
        // Eyes run from inside the shell (0.72r) to 0.02*scale past the +z surface, so they stand
        // out on that face only.
        float zInner = cz + r * 0.72f;
        float zOuter = cz + r + 0.020f * scale;
        // Two dots above a single lower dot, all the same size.
        eye(out, cx - 0.082f * scale, cy + 0.055f * scale, e, zInner, zOuter);
        eye(out, cx + 0.082f * scale, cy + 0.055f * scale, e, zInner, zOuter);
        eye(out, cx, cy - 0.082f * scale, e, zInner, zOuter);
    }

    private static void eye(FlowerGeometry.BoxConsumer out, float ex, float ey, float e,
                            float z0, float z1) {
        out.box(ex - e, ey - e, z0, ex + e, ey + e, z1, EYE);
    }
}
