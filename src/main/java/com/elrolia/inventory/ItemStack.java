/*
 * Immutable item-and-count pair whose operations return new stacks. The constructor normalises
 * counts so air always has zero, and no stack exceeds its item's maximum.
 */
package com.elrolia.inventory;

import com.elrolia.world.ElroLia;

public record ItemStack(ItemType item, int count) {
    public static final int MAX_STACK_SIZE = 64;

    /**
     * Negative counts throw rather than clamp, while oversized counts are cut to the item's
     * maximum, so 100 of a 64-max item becomes 64.
     */
    public ItemStack {
        if (item == null) throw new IllegalArgumentException("item is required");
        if (count < 0) throw new IllegalArgumentException("count must be non-negative");
        if (item == ItemType.AIR && count != 0) {
            count = 0;
        }
        if (count > item.maxStackSize()) {
            count = item.maxStackSize();
        }
    }

    public static ItemStack empty() {
        return new ItemStack(ItemType.AIR, 0);
    }

    /**
     * A non-air stack with count zero is also empty, so callers should test isEmpty rather than
     * compare against empty().
     */
    public boolean isEmpty() {
        return item == ItemType.AIR || count == 0;
    }

    public boolean isFull() {
        return !isEmpty() && count >= item.maxStackSize();
    }

    public boolean canMergeWith(ItemStack other) {
        return other != null
                && !isEmpty()
                && !other.isEmpty()
                && item == other.item;
    }

    public ElroLia.Block block() {
        return item.block();
    }

    /**
     * Non-positive counts collapse to the empty stack.
     */
    public ItemStack withCount(int newCount) {
        if (newCount <= 0) {
            return empty();
        }
        return new ItemStack(item, newCount);
    }

    /**
     * Adding to an empty stack returns it unchanged rather than creating items. safeAdd caps the
     * sum at Integer.MAX_VALUE before the constructor clamps it to the item maximum.
     */
    public ItemStack add(int amount) {
        if (amount <= 0 || isEmpty()) {
            return this;
        }
        return new ItemStack(item, safeAdd(count, amount));
    }

    /**
     * Removing as many items as the stack holds, or more, returns the empty stack.
     */
    public ItemStack remove(int amount) {
        if (amount <= 0) {
            return this;
        }
        int remaining = Math.max(0, count - amount);
        return remaining == 0 ? empty() : new ItemStack(item, remaining);
    }

    private static int safeAdd(int current, int amount) {
        long total = (long) current + amount;
        return total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }
}
