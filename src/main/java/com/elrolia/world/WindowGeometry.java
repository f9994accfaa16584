package com.elrolia.world;

/**
 * Shared box geometry for windows: a vertical centre pillar plus bottom and top rails running toward
 * each connected side. Connects to adjacent windows, glass and occluding blocks.
 */
public final class WindowGeometry {
    private static final float[] PANE = {0.86f, 0.93f, 0.96f};
    private static final float HALF = 0.09f;     // half width of pillar and rails, relative to scale
    private static final float RAIL = 0.16f;     // rail height, relative to scale

    private WindowGeometry() {}

    /** Placed geometry: boxes for the window at the given block, connecting to neighbours. */
    public static void forEachBox(ElroLia world, int x, int y, int z, FlowerGeometry.BoxConsumer out) {
        // Flags come in the order [+X, -X, +Z, -Z], matching emit's parameter order.
        boolean[] c = connectionFlags(world, x, y, z);
        // Scale 2f sizes the shape to one placed block.
        emit(ElroLia.blockToWorld(x), ElroLia.blockToWorld(y), ElroLia.blockToWorld(z), ElroLia.BLOCK_SIZE, c[0], c[1], c[2], c[3], out);
    }

    /**
     * Connection flags [+X, -X, +Z, -Z]; a window connects to adjacent windows, glass and occluding blocks.
     * Without any connection it runs along Z.
     */
    public static boolean[] connectionFlags(ElroLia world, int x, int y, int z) {
        boolean pX = connects(world.blockAt(x + 1, y, z));
        boolean nX = connects(world.blockAt(x - 1, y, z));
        boolean pZ = connects(world.blockAt(x, y, z + 1));
        boolean nZ = connects(world.blockAt(x, y, z - 1));
        // An isolated window still gets rails, running along Z.
        if (!pX && !nX && !pZ && !nZ) {
            pZ = true;
            nZ = true;
        }
        return new boolean[]{pX, nX, pZ, nZ};
    }

    /** Shape at the local origin, running along X. */
    public static void forEachStructureBox(FlowerGeometry.BoxConsumer out) {
        // Unlike placed windows, the structure shape always runs along X.
        emit(0f, 0f, 0f, ElroLia.BLOCK_SIZE, true, true, false, false, out);
    }

    private static boolean connects(ElroLia.Block b) {
        // A neighbour connects when it occludes, or is another window or glass.
        return b.isOccluding() || b == ElroLia.Block.WINDOW || b == ElroLia.Block.GLASS;
    }

    /**
     * Emits the centre pillar, then a bottom and a top rail from the pillar to the cell edge on each
     * connected side.
     */
    private static void emit(float x0, float y0, float z0, float s, boolean pX, boolean nX, boolean pZ, boolean nZ,
                             FlowerGeometry.BoxConsumer out) {
        float hw = HALF * s;
        float rail = RAIL * s;
        float cx = x0 + 0.5f * s, cz = z0 + 0.5f * s;
        // With s = 2f: hw = 0.18 and rail = 0.32. The pillar spans cx ± 0.18 around cx = x0 + 1,
        // bottom rails reach y0 + 0.32 and top rails start at y0 + 1.68.
        float y1 = y0 + s, yTop = y1 - rail, yBot = y0 + rail;
        out.box(cx - hw, y0, cz - hw, cx + hw, y1, cz + hw, PANE); // vertical centre pillar
        if (pX) { // +X bottom and top rails
            // Rails start at the pillar face, not its centre, so they don't overlap the pillar
            // box.
            out.box(cx + hw, y0, cz - hw, x0 + s, yBot, cz + hw, PANE);
            out.box(cx + hw, yTop, cz - hw, x0 + s, y1, cz + hw, PANE);
        }
        if (nX) { // -X bottom and top rails
            out.box(x0, y0, cz - hw, cx - hw, yBot, cz + hw, PANE);
            out.box(x0, yTop, cz - hw, cx - hw, y1, cz + hw, PANE);
        }
        if (pZ) { // +Z bottom and top rails
            out.box(cx - hw, y0, cz + hw, cx + hw, yBot, z0 + s, PANE);
            out.box(cx - hw, yTop, cz + hw, cx + hw, y1, z0 + s, PANE);
        }
        if (nZ) { // -Z bottom and top rails
            out.box(cx - hw, y0, z0, cx + hw, yBot, cz - hw, PANE);
            out.box(cx - hw, yTop, z0, cx + hw, y1, cz - hw, PANE);
        }
    }
}
