/*
 * Keeps each chest's 50-slot array under packed block coordinates. contentsAt creates and fills a
 * chest on first lookup. The returned array is the stored one, so writes to it change the chest.
 */
package com.elrolia.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Contents of placed chests, keyed by block position. */
public final class ChestStorage {
    public static final int CHEST_SLOTS = 50;
    private final Map<Long, ItemStack[]> contentsByPosition = new HashMap<>();

    public ItemStack[] contentsAt(int x, int y, int z) {
        return contentsByPosition.computeIfAbsent(key(x, y, z), ignored -> {
            ItemStack[] slots = new ItemStack[CHEST_SLOTS];
            Arrays.fill(slots, ItemStack.empty());
            return slots;
        });
    }

    public ItemStack[] removeAt(int x, int y, int z) {
        return contentsByPosition.remove(key(x, y, z));
    }

    public void clear() { contentsByPosition.clear(); }

    private static long key(int x, int y, int z) {
        // The packing is the same as in the campfire key: 24 bits each for x and z, and y offset
        // by 32768.
        return ((long) (x & 0x00FF_FFFF) << 40)
            | ((long) (z & 0x00FF_FFFF) << 16)
            | (y + 32768L & 0xFFFFL);
    }
}
