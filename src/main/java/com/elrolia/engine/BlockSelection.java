/*
 * Holds an immutable selection of either no block or one block, together with the normal of the
 * selected face. Empty selections share a single instance. A present selection is created through
 * a factory that keeps only the sign of each normal component.
 */
package com.elrolia.engine;

import java.util.List;

/** Immutable selection of at most one block, with the normal of the selected face. */
public final class BlockSelection {
    /**
     * The empty instance reports zero for all coordinates and normal components, so only isEmpty
     * tells it apart from a selection at the origin.
     */
    private static final BlockSelection EMPTY = new BlockSelection(false, 0, 0, 0, 0, 0, 0);

    private final boolean present;
    private final int x;
    private final int y;
    private final int z;
    private final int normalX;
    private final int normalY;
    private final int normalZ;

    private BlockSelection(boolean present, int x, int y, int z, int normalX, int normalY, int normalZ) {
        this.present = present;
        this.x = x;
        this.y = y;
        this.z = z;
        // Only the sign of each component is kept, so every stored component is -1, 0 or 1, e.g.
        // (0, 5, -3) becomes (0, 1, -1).
        this.normalX = Integer.signum(normalX);
        this.normalY = Integer.signum(normalY);
        this.normalZ = Integer.signum(normalZ);
    }

    public static BlockSelection empty() {
        return EMPTY;
    }

    /**
     * Any normal is accepted, including (0, 0, 0).
     */
    public static BlockSelection single(int x, int y, int z, int normalX, int normalY, int normalZ) {
        return new BlockSelection(true, x, y, z, normalX, normalY, normalZ);
    }

    public boolean isEmpty() {
        return !present;
    }

    public int blockCount() {
        return present ? 1 : 0;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    public int normalX() {
        return normalX;
    }

    public int normalY() {
        return normalY;
    }

    public int normalZ() {
        return normalZ;
    }

    /**
     * Returns a new one-element list built from the stored coordinates on each call, or an empty
     * list when nothing is selected.
     */
    public List<Block> blocks() {
        return present ? List.of(new Block(x, y, z)) : List.of();
    }

    public record Block(int x, int y, int z) {
    }
}
