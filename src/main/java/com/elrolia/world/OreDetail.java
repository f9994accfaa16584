/*
 * Generates small coloured boxes that stand out from one face of an iron or coal ore cell. Their
 * count, placement, size and colour all come from a hash of the cell, the face and the block id,
 * so the same input always produces the same nuggets. Callers check hasNuggets first, then call
 * forEachNugget once per face, using the face index constants. Each box is sent to the shared box
 * consumer.
 */
package com.elrolia.world;

/**
 * Deterministic surface-nugget layout for iron and coal ore — presentation only.
 */
public final class OreDetail {
    /** Face indices: +X,-X,+Y,-Y,+Z,-Z. */
    public static final int FACE_POS_X = 0, FACE_NEG_X = 1, FACE_POS_Y = 2,
        FACE_NEG_Y = 3, FACE_POS_Z = 4, FACE_NEG_Z = 5;

    // Iron: vibrant beige with a reddish-brown accent.
    private static final float[] IRON_BEIGE = {0.82f, 0.58f, 0.38f};
    private static final float[] IRON_RUST = {0.62f, 0.38f, 0.24f};
    // Coal: deep near-black with a barely-lifted charcoal sheen.
    private static final float[] COAL_DARK = {0.13f, 0.125f, 0.12f};
    private static final float[] COAL_SHEEN = {0.26f, 0.25f, 0.23f};
    /**
     * These margins are the fraction of the face, at each edge, that nugget centres are kept out
     * of; coal's margin is smaller than iron's.
     */
    private static final float NUGGET_MARGIN = 0.14f;
    private static final float IRON_NUGGET_MARGIN = 0.18f;

    private OreDetail() {}

    /**
     * forEachNugget treats any block that is not coal as iron, so this check is what keeps other
     * blocks from receiving iron nuggets.
     */
    public static boolean hasNuggets(ElroLia.Block block) {
        return block == ElroLia.Block.IRON_ORE || block == ElroLia.Block.COAL_ORE;
    }

    /** Emit the deterministic nugget boxes for one face, world space. */
    public static void forEachNugget(ElroLia.Block block, int bx, int by, int bz, int face,
                                     FlowerGeometry.BoxConsumer out) {
        final float s = ElroLia.BLOCK_SIZE;
        float ox = ElroLia.blockToWorld(bx);
        float oy = ElroLia.blockToWorld(by);
        float oz = ElroLia.blockToWorld(bz);

        boolean coal = block == ElroLia.Block.COAL_ORE;
        // Nuggets sink slightly into the face and stand a little proud of it;
        // coal sinks less deeply than iron.
        float pop = s * 0.003f;
        // Each box spans from sink inside the face to pop outside it, so it crosses the face plane
        // rather than floating above it.
        float sink = s * (coal ? 0.002f : 0.004f);
        float margin = coal ? NUGGET_MARGIN : IRON_NUGGET_MARGIN; // coal patches may reach nearer the rim
        // The face index and the block id are part of the seed, so the six faces of one cell get
        // unrelated layouts, and iron and coal differ even at the same cell.
        int seed = mix(bx * 73428767 ^ by * 912931 ^ bz * 438289 ^ face * 0x9e3779b9
            ^ block.id() * 0x27d4eb2f);

        // Bit 0 of the seed gives 3 or 4 nuggets.
        int count = 3 + (seed & 1); // 3..4 nuggets, same on every meshing
        for (int i = 0; i < count; i++) {
            // The first nugget stands 0.003 block proud, the second 0.0045, and so on, so where
            // boxes overlap their outer faces lie in different planes.
            float nuggetPop = pop + i * s * 0.0015f; // each nugget stands slightly further out than the last
            // Each nugget gets its own hash from the seed and its index. Its four bytes then drive
            // u, v, size and colour independently.
            int h = mix(seed ^ ((i + 1) * 0x85ebca6b));
            // u and v are in-face fractions. With the iron margin of 0.18, a byte of 0 gives 0.18
            // and 255 gives 0.82. Adding the largest iron half-size of 0.105 keeps the box between
            // 0.075 and 0.925 of the face.
            float u = margin + ((h & 0xff) / 255f) * (1f - 2f * margin);
            float v = margin + (((h >>> 8) & 0xff) / 255f) * (1f - 2f * margin);
            // size is a half-extent: the box runs from centre - size to centre + size, so its full
            // width is twice the value in the comments.
            float size = coal
                ? (0.105f + ((h >>> 16) & 0xff) / 255f * 0.045f) * s   // 0.105–0.15 block
                : (0.07f + ((h >>> 16) & 0xff) / 255f * 0.035f) * s;   // 0.07–0.105 block
            // The accent colour is chosen when the low 3 bits of the top byte are zero for coal,
            // which is 1 pattern in 8. For iron it is when the low 2 bits are zero, which is 1 in
            // 4.
            boolean warm = coal ? ((h >>> 24) & 7) == 0 : ((h >>> 24) & 3) == 0;
            float[] color = coal ? (warm ? COAL_SHEEN : COAL_DARK)
                : (warm ? IRON_RUST : IRON_BEIGE);

            float a = u * s;
            float b = v * s;
            float x0, y0, z0, x1, y1, z1;
            // a and b map onto the two in-plane axes of the face: z and y for X faces, x and z for
            // Y faces, and x and y for Z faces. Negative faces mirror the sink and pop about the
            // cell's lower plane.
            switch (face) {
                case FACE_POS_X -> {
                    x0 = ox + s - sink; x1 = ox + s + nuggetPop;
                    y0 = oy + b - size; y1 = oy + b + size;
                    z0 = oz + a - size; z1 = oz + a + size;
                }
                case FACE_NEG_X -> {
                    x0 = ox - nuggetPop; x1 = ox + sink;
                    y0 = oy + b - size; y1 = oy + b + size;
                    z0 = oz + a - size; z1 = oz + a + size;
                }
                case FACE_POS_Y -> {
                    y0 = oy + s - sink; y1 = oy + s + nuggetPop;
                    x0 = ox + a - size; x1 = ox + a + size;
                    z0 = oz + b - size; z1 = oz + b + size;
                }
                case FACE_NEG_Y -> {
                    y0 = oy - nuggetPop; y1 = oy + sink;
                    x0 = ox + a - size; x1 = ox + a + size;
                    z0 = oz + b - size; z1 = oz + b + size;
                }
                case FACE_POS_Z -> {
                    z0 = oz + s - sink; z1 = oz + s + nuggetPop;
                    x0 = ox + a - size; x1 = ox + a + size;
                    y0 = oy + b - size; y1 = oy + b + size;
                }
                // Any face value other than 0 to 4, including one out of range, is placed on the
                // -Z face.
                default -> {
                    z0 = oz - nuggetPop; z1 = oz + sink;
                    x0 = ox + a - size; x1 = ox + a + size;
                    y0 = oy + b - size; y1 = oy + b + size;
                }
            }
            out.box(x0, y0, z0, x1, y1, z1, color);
        }
    }

    /**
     * An xor-shift and multiply step that spreads each input bit across the whole word, so every
     * byte field read above varies with all of the seed inputs.
     */
    private static int mix(int h) {
        h ^= h >>> 16;
        h *= 0x7feb352d;
        h ^= h >>> 15;
        return h;
    }
}
