/*
 * Builds a workbench from axis-aligned colored boxes: a full oak block, a work-surface slab on top
 * with a dark 3x3 crafting grid, a panel beside each side face, and four corner posts. forEachBox
 * places it at a block position, optionally grown by expand, and shifts every color by a small
 * per-position tint. forEachItemBox builds the same shape at the origin with no tint. Both feed
 * emit, which sends boxes to the consumer in a fixed order.
 */
package com.elrolia.world;

/**
 * Deterministic box geometry for the workbench: a solid body with a work
 * surface, a raised crafting grid, side panels and corner posts.
 */
public final class WorkbenchGeometry {
    private WorkbenchGeometry() {}

    public static void forEachBox(int x, int y, int z, float expand, FlowerGeometry.BoxConsumer out) {
        final float s = ElroLia.BLOCK_SIZE;
        final float x0 = ElroLia.blockToWorld(x) - expand;
        final float x1 = ElroLia.blockToWorld(x + 1) + expand;
        final float y0 = ElroLia.blockToWorld(y) - expand;
        final float y1 = ElroLia.blockToWorld(y + 1) + expand;
        final float z0 = ElroLia.blockToWorld(z) - expand;
        final float z1 = ElroLia.blockToWorld(z + 1) + expand;
        // The coordinate hash, masked to 0..7, becomes a tint of -0.045..+0.06. Block (1, 0, 0)
        // gives 37 & 7 = 5, so v = (5 - 3) * 0.015 = 0.03; the mask also keeps negative
        // coordinates in range.
        final float v = (((x * 37 + z * 17 + y * 11) & 7) - 3) * 0.015f;
        emit(x0, y0, z0, x1, y1, z1, s, v, out);
    }

    public static void forEachItemBox(FlowerGeometry.BoxConsumer out) {
        final float s = ElroLia.BLOCK_SIZE;
        emit(0f, 0f, 0f, s, s, s, s, 0f, out);
    }

    private static void emit(float x0, float y0, float z0, float x1, float y1, float z1,
                             float s, float v, FlowerGeometry.BoxConsumer out) {
        // Colors are rebuilt on each call because they depend on v, and the dark grid color moves
        // only 40% as far as the others.
        final float[] oak = { 0.370f + v, 0.220f + v, 0.100f + v };
        final float[] side = { 0.500f + v, 0.310f + v, 0.150f + v };
        final float[] top = { 0.640f + v, 0.480f + v, 0.260f + v };
        final float[] dark = { 0.180f + v * 0.4f, 0.110f + v * 0.4f, 0.055f + v * 0.4f };
        final float[] metal = { 0.280f + v, 0.160f + v, 0.075f + v };
        out.box(x0, y0, z0, x1, y1, z1, oak);

        // Work surface, a raised crafting grid on top of it, and side panels.
        final float t = 0.006f * s;
        final float groove = 0.022f * s;
        final float inset = 0.130f * s;
        final float lane = s / 3.0f;
        // Grid bars sit directly on the work surface, whose top is at y1 + t + 0.018 * s.
        final float gridY0 = y1 + t + 0.018f * s;
        final float gridY1 = gridY0 + groove;
        out.box(x0 + 0.060f * s, y1 + t, z0 + 0.060f * s, x1 - 0.060f * s, y1 + t + 0.018f * s, z1 - 0.060f * s, top);
        // Two bars at one and two thirds of the depth and two at the same fractions of the width
        // cross to split the surface into nine cells. Each bar stops inset short of the edges.
        out.box(x0 + inset, gridY0, z0 + lane - groove, x1 - inset, gridY1, z0 + lane + groove, dark);
        out.box(x0 + inset, gridY0, z0 + lane * 2f - groove, x1 - inset, gridY1, z0 + lane * 2f + groove, dark);
        out.box(x0 + lane - groove, gridY0, z0 + inset, x0 + lane + groove, gridY1, z1 - inset, dark);
        out.box(x0 + lane * 2f - groove, gridY0, z0 + inset, x0 + lane * 2f + groove, gridY1, z1 - inset, dark);

        final float panelT = 0.018f * s;
        final float panelPad = 0.120f * s;
        final float py0 = y0 + 0.180f * s;
        final float py1 = y0 + 0.760f * s;
        // Each panel stands t off its face and spans 18% to 76% of the height, padded in from both
        // ends.
        out.box(x0 + panelPad, py0, z1 + t, x1 - panelPad, py1, z1 + t + panelT, side);
        out.box(x0 + panelPad, py0, z0 - t - panelT, x1 - panelPad, py1, z0 - t, side);
        out.box(x1 + t, py0, z0 + panelPad, x1 + t + panelT, py1, z1 - panelPad, side);
        out.box(x0 - t - panelT, py0, z0 + panelPad, x0 - t, py1, z1 - panelPad, side);

        // Four corner posts.
        final float post = 0.120f * s;
        final float edge = 0.080f * s;
        // Posts stand t proud of both corner faces, start t above the base and stop edge below the top.
        out.box(x0 - t, y0 + t, z0 - t, x0 - t + post, y1 - edge, z0 - t + post, metal);
        out.box(x1 + t - post, y0 + t, z0 - t, x1 + t, y1 - edge, z0 - t + post, metal);
        out.box(x0 - t, y0 + t, z1 + t - post, x0 - t + post, y1 - edge, z1 + t, metal);
        out.box(x1 + t - post, y0 + t, z1 + t - post, x1 + t, y1 - edge, z1 + t, metal);
    }
}
