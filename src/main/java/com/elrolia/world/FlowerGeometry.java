/*
 * Builds the boxes that draw one flower standing in a block cell and feeds each one to a
 * caller-supplied consumer, along with the colour tables it uses. The stem, head and centre
 * positions are all derived from the cell coordinates, so the same cell always yields the same
 * boxes. A hash of the coordinates shifts the flower off the cell centre in X and Z. The flower
 * type then picks the head shape and its petal and centre colours. Other geometry builders reuse
 * the consumer interface declared here.
 */
package com.elrolia.world;

/**
 * Presentation-only: builds flower rendering boxes in world space.
 * All variation is deterministic from the cell.
 */
public final class FlowerGeometry {
    /**
     * Receives one axis-aligned box as its minimum corner, its maximum corner and an RGB colour
     * array; the glass frame and ore nugget builders call it the same way.
     */
    @FunctionalInterface
    public interface BoxConsumer {
        void box(float x0, float y0, float z0, float x1, float y1, float z1, float[] color);
    }

    /**
     * The same array instance is handed to the consumer for every stem, so a consumer that writes
     * into it recolours all later stems.
     */
    public static final float[] STEM_COLOR = {0.24f, 0.46f, 0.16f};
    public static final float[] LEAF_COLOR = {0.30f, 0.54f, 0.20f};

    private FlowerGeometry() {}

    // Distinct colours per variety.
    private static final float[] TULIP_PETAL = {0.95f, 0.45f, 0.20f};
    private static final float[] TULIP_CENTER = {0.99f, 0.62f, 0.34f};
    private static final float[] ROSE_PETAL = {0.78f, 0.10f, 0.14f};
    private static final float[] ROSE_CENTER = {0.52f, 0.05f, 0.09f};
    private static final float[] SUNFLOWER_PETAL = {0.97f, 0.78f, 0.16f};
    private static final float[] SUNFLOWER_CENTER = {0.34f, 0.21f, 0.08f};
    private static final float[] POPPY_PETAL = {0.88f, 0.14f, 0.10f};
    private static final float[] POPPY_CENTER = {0.16f, 0.10f, 0.10f};
    private static final float[] DATURA_PETAL = {0.90f, 0.87f, 0.97f};
    private static final float[] DATURA_CENTER = {0.72f, 0.62f, 0.88f};
    private static final float[] DAISY_PETAL = {0.95f, 0.95f, 0.92f};
    private static final float[] DAISY_CENTER = {0.94f, 0.82f, 0.26f};

    /**
     * Any block not listed, including non-flower blocks, falls through to the daisy colours.
     */
    public static float[] petalColor(ElroLia.Block flower) {
        return switch (flower) {
            case TULIP -> TULIP_PETAL;
            case ROSE -> ROSE_PETAL;
            case SUNFLOWER -> SUNFLOWER_PETAL;
            case POPPY -> POPPY_PETAL;
            case DATURA -> DATURA_PETAL;
            default -> DAISY_PETAL;
        };
    }

    /**
     * Uses the same mapping and the same daisy fallback as petalColor, so both colours always come
     * from one variety.
     */
    public static float[] centerColor(ElroLia.Block flower) {
        return switch (flower) {
            case TULIP -> TULIP_CENTER;
            case ROSE -> ROSE_CENTER;
            case SUNFLOWER -> SUNFLOWER_CENTER;
            case POPPY -> POPPY_CENTER;
            case DATURA -> DATURA_CENTER;
            default -> DAISY_CENTER;
        };
    }

    /**
     * Emits the stem first, then the head boxes, which sit on the stem top. Every variety yields
     * three boxes in total, except the sunflower, which adds a leaf for four.
     */
    public static void forEachBox(ElroLia.Block flower, int x, int y, int z, BoxConsumer out) {
        final float h = ElroLia.BLOCK_SIZE;
        // Deterministic sub-block offset (anti-grid, still cell-stable).
        int hash = x * 73428767 ^ z * 438289 ^ y * 912931;
        // Folds the high bits into the low bits so that the two 4-bit fields read below depend on
        // all three coordinates.
        hash ^= hash >>> 16;
        // A nibble of 0 gives (0 - 0.5) * 0.26 = -0.13 block and 15 gives +0.13 block. The widest
        // head, the sunflower's 0.17 half-width disk, therefore reaches at most 0.30 block from
        // the cell centre and stays inside the cell.
        float ox = (((hash >>> 3) & 0xf) / 15f - 0.5f) * h * 0.26f;
        float oz = (((hash >>> 8) & 0xf) / 15f - 0.5f) * h * 0.26f;

        float cx = ElroLia.blockToWorld(x) + h * 0.5f + ox;
        float cz = ElroLia.blockToWorld(z) + h * 0.5f + oz;
        // There is no vertical offset, so every flower starts at the cell's base height.
        float y0 = ElroLia.blockToWorld(y);

        float sw = h * 0.03f; // stem half width
        // Sunflower stems reach 0.62 block, while all other stems reach 0.40 block.
        float stemTop = y0 + h * (flower == ElroLia.Block.SUNFLOWER ? 0.62f : 0.40f);
        // The stem is 0.06 block square in cross-section and runs from the cell base up to
        // stemTop.
        out.box(cx - sw, y0, cz - sw, cx + sw, stemTop, cz + sw, STEM_COLOR);

        float[] petal = petalColor(flower);
        float[] center = centerColor(flower);

        switch (flower) {
            case TULIP -> {
                float w = h * 0.105f;
                float top = stemTop + h * 0.19f;
                // The petal box is 0.21 block wide and 0.19 tall. The centre cap on top of it is
                // 0.11 wide and 0.04 tall, ending at stemTop + 0.23.
                out.box(cx - w, stemTop, cz - w, cx + w, top, cz + w, petal);
                float cw = h * 0.055f;
                out.box(cx - cw, top, cz - cw, cx + cw, stemTop + h * 0.23f, cz + cw, center);
            }
            case ROSE -> {
                float w = h * 0.11f;
                float top = stemTop + h * 0.15f;
                out.box(cx - w, stemTop, cz - w, cx + w, top, cz + w, petal);
                float cw = h * 0.05f;
                out.box(cx - cw, top, cz - cw, cx + cw, stemTop + h * 0.18f, cz + cw, center);
            }
            case SUNFLOWER -> {
                // single leaf
                float leafY = y0 + h * 0.30f;
                float lw = h * 0.09f;
                // The leaf always juts out on the +X side, starting from the stem's face and
                // reaching 0.16 block beyond it. It is 0.18 deep in Z and 0.04 tall, spanning 0.30
                // to 0.34 block of height.
                out.box(cx + sw, leafY, cz - lw, cx + sw + h * 0.16f, y0 + h * 0.34f, cz + lw,
                    LEAF_COLOR);
                // large disk
                float r = h * 0.17f;
                float diskY = stemTop;
                // The disk is 0.34 block square and 0.055 thick. The 0.19-wide centre sits
                // directly on top of it and rises to 0.095 above stemTop.
                out.box(cx - r, diskY, cz - r, cx + r, diskY + h * 0.055f, cz + r, petal);
                float mr = h * 0.095f;
                out.box(cx - mr, diskY + h * 0.055f, cz - mr, cx + mr, diskY + h * 0.095f, cz + mr,
                    center);
            }
            case POPPY -> {
                // flat petal layer with a dark centre on top
                float r = h * 0.125f;
                float top = stemTop + h * 0.085f;
                out.box(cx - r, stemTop, cz - r, cx + r, top, cz + r, petal);
                float cw = h * 0.045f;
                out.box(cx - cw, top, cz - cw, cx + cw, stemTop + h * 0.12f, cz + cw, center);
            }
            case DATURA -> {
                float r = h * 0.05f;
                float top = stemTop + h * 0.10f;
                // The order is reversed for this variety: a narrow centre-coloured neck comes
                // first, and the wide petal bell sits above it from stemTop + 0.10 to stemTop +
                // 0.19.
                out.box(cx - r, stemTop, cz - r, cx + r, top, cz + r, center);
                float bw = h * 0.12f;
                float bell = stemTop + h * 0.19f;
                out.box(cx - bw, top, cz - bw, cx + bw, bell, cz + bw, petal);
            }
            default -> {
                // daisy
                float r = h * 0.13f;
                // This branch also draws every block that is not one of the five named varieties.
                float top = stemTop + h * 0.05f;
                out.box(cx - r, stemTop, cz - r, cx + r, top, cz + r, petal);
                float cw = h * 0.055f;
                out.box(cx - cw, top, cz - cw, cx + cw, stemTop + h * 0.1f, cz + cw, center);
            }
        }
    }
}
