/*
 * Emits thin colored boxes that add bark relief to the faces of a wood voxel, passing each box to
 * a consumer the caller supplies. forEachDetail sends the two vertical-axis faces to end-grain
 * plates and every other face to bark ridges plus an optional knot. Both paths seed a hash from
 * the block coordinates and the face, so repeated calls for the same face give identical boxes.
 * Each box starts slightly inside the voxel surface and extends outward by a small protrusion.
 */
package com.elrolia.world;

/**
 * Adds small volumetric bark relief to the faces of placed wood voxels.
 *
 * <p>Side faces get vertical ridges that stand slightly proud of the exterior,
 * plus an occasional raised knot, and the top and bottom faces (2 and 3)
 * receive concentric tree-ring plates. Geometry is derived from block
 * coordinates and face index only, so it is deterministic and needs no
 * serialized per-block data.</p>
 */
public final class WoodDetail {
    /**
     * Colors are RGB triples in the 0..1 range, and the same array instances are handed to the
     * consumer on every call.
     */
    private static final float[] BARK_DARK = { 0.225f, 0.130f, 0.050f };
    private static final float[] BARK_LIGHT = { 0.470f, 0.310f, 0.155f };
    private static final float[] KNOT = { 0.200f, 0.115f, 0.045f };
    private static final float[] GRAIN_LIGHT = { 0.600f, 0.435f, 0.235f };
    private static final float[] GRAIN_RING = { 0.440f, 0.290f, 0.130f };
    private static final float[] GRAIN_CORE = { 0.330f, 0.200f, 0.085f };

    private WoodDetail() {}

    /**
     * forEachDetail does not check the block type itself, so this is the only place WOOD is
     * singled out.
     */
    public static boolean hasDetail(ElroLia.Block block) {
        return block == ElroLia.Block.WOOD;
    }

    public static void forEachDetail(int x, int y, int z, int face, FlowerGeometry.BoxConsumer out) {
        if (face == OreDetail.FACE_POS_Y || face == OreDetail.FACE_NEG_Y) {
            forEachEndGrainPlate(x, y, z, face, out);
            return;
        }
        forEachBarkRidge(x, y, z, face, out);
    }

    private static void forEachEndGrainPlate(int x, int y, int z, int face, FlowerGeometry.BoxConsumer out) {
        final float voxelSize = ElroLia.BLOCK_SIZE;
        final float wx = ElroLia.blockToWorld(x);
        final float wy = ElroLia.blockToWorld(y);
        final float wz = ElroLia.blockToWorld(z);
        // The hash input includes the face index and a constant that differs from the one the
        // ridge hash uses, so ring offsets vary independently of the bark on the same block.
        final int random = mix(x * 73_428_767 ^ y * 912_931 ^ z * 438_289 ^ face * 0x9E37_79B9 ^ 0x517C_C1B7);
        // Bits 4-7 and 8-11 each give a nibble from 0 to 15, mapped to -0.045..+0.045 of a voxel;
        // for example, nibble 3 gives (3 - 7.5) * 0.006 = -0.027.
        final float driftU = (((random >>> 4) & 0xF) - 7.5f) * 0.006f;
        final float driftW = (((random >>> 8) & 0xF) - 7.5f) * 0.006f;

        // Concentric plates alternate in brightness while slight offsets keep
        // exactly coplanar faces stable without exposing internal walls.
        addEndPlate(out, wx, wy, wz, voxelSize, face, 0.080f, 0f, 0f, 0.0020f, GRAIN_LIGHT);
        // Each smaller plate protrudes further than the larger one under it, so the stack reads as
        // rings. The outer plate stays centered, and the inner plates take half or all of the
        // drift, which pushes the core off-center.
        addEndPlate(out, wx, wy, wz, voxelSize, face, 0.210f, driftU * 0.5f, driftW * 0.5f, 0.0035f, GRAIN_RING);
        addEndPlate(out, wx, wy, wz, voxelSize, face, 0.330f, driftU, driftW, 0.0050f, GRAIN_LIGHT);
        addEndPlate(out, wx, wy, wz, voxelSize, face, 0.425f, driftU, driftW, 0.0065f, GRAIN_CORE);
    }

    private static void addEndPlate(FlowerGeometry.BoxConsumer out, float wx, float wy, float wz,
                                    float voxelSize, int face, float inset, float driftU, float driftW,
                                    float protrusion, float[] color) {
        // Drift is added to both edges, so it moves a plate without resizing it: the width is
        // always (1 - 2 * inset) voxels, and inset 0.425 leaves a 0.15-voxel core.
        final float u0 = (inset + driftU) * voxelSize;
        final float u1 = (1f - inset + driftU) * voxelSize;
        final float w0 = (inset + driftW) * voxelSize;
        final float w1 = (1f - inset + driftW) * voxelSize;
        // Starting the plate just inside the face makes it overlap the voxel, so no gap opens
        // between plate and block.
        final float surfaceInset = 0.002f * voxelSize;
        // Any face other than FACE_POS_Y is built downward from the block's bottom.
        if (face == OreDetail.FACE_POS_Y) {
            out.box(wx + u0, wy + voxelSize - surfaceInset, wz + w0,
                    wx + u1, wy + voxelSize + protrusion * voxelSize, wz + w1, color);
        } else {
            out.box(wx + u0, wy - protrusion * voxelSize, wz + w0,
                    wx + u1, wy + surfaceInset, wz + w1, color);
        }
    }

    private static void forEachBarkRidge(int x, int y, int z, int face, FlowerGeometry.BoxConsumer out) {
        final float voxelSize = ElroLia.BLOCK_SIZE;
        final float wx = ElroLia.blockToWorld(x);
        final float wy = ElroLia.blockToWorld(y);
        final float wz = ElroLia.blockToWorld(z);
        final int baseHash = mix(x * 73_428_767 ^ y * 912_931 ^ z * 438_289
                ^ face * 0x9E37_79B9 ^ 0x2545_F491);
        // There are three or four ridges per face, chosen by the lowest bit of the hash.
        final int ridges = 3 + (baseHash & 1);
        for (int ridge = 0; ridge < ridges; ridge++) {
            final int hash = mix(baseHash ^ ((ridge + 1) * 0x85EB_CA6B));
            // Ridges start from evenly spaced slot centers. Jitter stays within ±0.275 of a slot
            // width, so neighbouring ridges can overlap but their centers never swap order.
            final float slot = (ridge + 0.5f) / ridges;
            final float jitter = ((hash & 0xFF) / 255f - 0.5f) * (0.55f / ridges);
            final float across = slot + jitter;
            final float width = 0.045f + ((hash >>> 8) & 0xFF) / 255f * 0.030f;
            // Clamping keeps each ridge on the face. With three ridges, ridge 0 jittered to 0.077
            // with half-width 0.075 gives a0 = clamp(0.002) = 0.02 and a1 = 0.152 voxels.
            final float a0 = clamp(across - width, 0.020f, 0.960f) * voxelSize;
            final float a1 = clamp(across + width, 0.040f, 0.980f) * voxelSize;
            // Protrusion grows with ridge index, from 0.0025 to 0.007 voxels, so where ridges
            // overlap the later one stands out instead of sharing a coplanar face.
            final float protrusion = (0.0025f + ridge * 0.0015f) * voxelSize;
            final float[] color = ((hash >>> 16) & 1) == 0 ? BARK_DARK : BARK_LIGHT;
            addSideStrip(out, wx, wy, wz, voxelSize, face, a0, a1,
                    0.020f * voxelSize, 0.980f * voxelSize, protrusion, color);
        }

        // A knot is added only when bits 20 and 21 of the hash are both zero.
        if (((baseHash >>> 20) & 3) == 0) {
            final int hash = mix(baseHash ^ 0x27D4_EB2F);
            final float across = 0.22f + (hash & 0xFF) / 255f * 0.56f;
            final float vertical = 0.22f + ((hash >>> 8) & 0xFF) / 255f * 0.56f;
            final float radius = 0.065f;
            // The knot center stays within 0.22..0.78, so its 0.065 radius never crosses a face
            // edge. Its 0.0095 protrusion exceeds every ridge's, which keeps it on top.
            addSideStrip(out, wx, wy, wz, voxelSize, face,
                    (across - radius) * voxelSize, (across + radius) * voxelSize,
                    (vertical - radius) * voxelSize, (vertical + radius) * voxelSize,
                    0.0095f * voxelSize, KNOT);
        }
    }

    /**
     * Unlike addEndPlate, the across, v and protrusion values arrive already in world units. The
     * default branch treats every remaining face as negative Z.
     */
    private static void addSideStrip(FlowerGeometry.BoxConsumer out, float wx, float wy, float wz,
                                     float voxelSize, int face, float across0, float across1,
                                     float v0, float v1, float protrusion, float[] color) {
        final float surfaceInset = 0.002f * voxelSize;
        switch (face) {
            case OreDetail.FACE_POS_X -> out.box(wx + voxelSize - surfaceInset, wy + v0, wz + across0,
                    wx + voxelSize + protrusion, wy + v1, wz + across1, color);
            case OreDetail.FACE_NEG_X -> out.box(wx - protrusion, wy + v0, wz + across0,
                    wx + surfaceInset, wy + v1, wz + across1, color);
            case OreDetail.FACE_POS_Z -> out.box(wx + across0, wy + v0, wz + voxelSize - surfaceInset,
                    wx + across1, wy + v1, wz + voxelSize + protrusion, color);
            default -> out.box(wx + across0, wy + v0, wz - protrusion,
                    wx + across1, wy + v1, wz + surfaceInset, color);
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Xor-shifts and a multiply scramble the bits so that neighbouring coordinates give unrelated
     * hashes. The result can be negative, so callers read it through masks and unsigned shifts.
     */
    private static int mix(int hash) {
        hash ^= hash >>> 16;
        hash *= 0x7FEB_352D;
        hash ^= hash >>> 15;
        return hash;
    }
}
