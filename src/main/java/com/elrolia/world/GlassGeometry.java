package com.elrolia.world;

/**
 * Builds glass frame rendering boxes.
 */
public final class GlassGeometry {
    /**
     * This colour is shared by every frame slab and passed to the consumer as is.
     */
    private static final float[] FRAME = {0.80f, 0.89f, 0.93f};
    /**
     * This is a fraction of blockSize, so t is 0.22 world units for a 2-unit block.
     */
    private static final float THICKNESS = 0.11f;

    private GlassGeometry() {}

    /** Frame boxes for one block cell, world space. */
    public static void forEachBox(int bx, int by, int bz, FlowerGeometry.BoxConsumer out) {
        emit(ElroLia.blockToWorld(bx), ElroLia.blockToWorld(by),
            ElroLia.blockToWorld(bz), ElroLia.BLOCK_SIZE, out);
    }

    /** Same frame, placed at the origin. */
    public static void forEachStructureBox(FlowerGeometry.BoxConsumer out) {
        // This is the same 12 slabs with the cell's min corner at (0,0,0).
        emit(0f, 0f, 0f, ElroLia.BLOCK_SIZE, out);
    }

    /**
     * Lower-case x1/y1/z1 are offset by t so far-side slabs sit flush inside the far faces.
     * xFar/yFar/zFar are the far faces themselves. Every slab runs the full edge length, so slabs
     * overlap at the 8 corners.
     */
    private static void emit(float ox, float oy, float oz, float blockSize,
                             FlowerGeometry.BoxConsumer out) {
        float t = THICKNESS * blockSize;
        float x0 = ox, x1 = ox + blockSize - t;
        float y0 = oy, y1 = oy + blockSize - t;
        float z0 = oz, z1 = oz + blockSize - t;
        float xFar = ox + blockSize, yFar = oy + blockSize, zFar = oz + blockSize;

        // 12 edges of the frame box, each as one slab.
        out.box(x0, y0, z0, xFar, y0 + t, z0 + t, FRAME);
        // The other three slabs along X.
        out.box(x0, y1, z0, xFar, y1 + t, z0 + t, FRAME);
        out.box(x0, y0, z1, xFar, y0 + t, z1 + t, FRAME);
        out.box(x0, y1, z1, xFar, y1 + t, z1 + t, FRAME);

        // These four slabs run along Y.
        out.box(x0, y0, z0, x0 + t, yFar, z0 + t, FRAME);
        out.box(x1, y0, z0, x1 + t, yFar, z0 + t, FRAME);
        out.box(x0, y0, z1, x0 + t, yFar, z1 + t, FRAME);
        out.box(x1, y0, z1, x1 + t, yFar, z1 + t, FRAME);

        // These four slabs run along Z.
        out.box(x0, y0, z0, x0 + t, y0 + t, zFar, FRAME);
        out.box(x1, y0, z0, x1 + t, y0 + t, zFar, FRAME);
        out.box(x0, y1, z0, x0 + t, y1 + t, zFar, FRAME);
        out.box(x1, y1, z0, x1 + t, y1 + t, zFar, FRAME);
    }
}
