/*
 * Crafting slots for either a 2×2 personal grid or a 3×3 workbench, stored row-major in one array.
 * Recipe matching and ingredient use go to CraftingRecipes along with the current width and
 * height.
 */
package com.elrolia.inventory;

import java.util.Arrays;

public final class CraftingGrid {
    public static final int PERSONAL_COLUMNS = 2;
    public static final int PERSONAL_ROWS = 2;
    public static final int WORKBENCH_COLUMNS = 3;
    public static final int WORKBENCH_ROWS = 3;

    private int columns = PERSONAL_COLUMNS;
    private int rows = PERSONAL_ROWS;
    /**
     * Sized from the field defaults and filled with empty stacks by the constructor's clear().
     */
    private ItemStack[] slots = new ItemStack[columns * rows];

    public CraftingGrid() { clear(); }

    public int columns() { return columns; }
    public int rows() { return rows; }
    public int size() { return slots.length; }
    public boolean isWorkbenchSized() { return columns == WORKBENCH_COLUMNS && rows == WORKBENCH_ROWS; }

    public void resize(int columns, int rows) {
        if ((columns != PERSONAL_COLUMNS || rows != PERSONAL_ROWS)
            && (columns != WORKBENCH_COLUMNS || rows != WORKBENCH_ROWS)) {
            throw new IllegalArgumentException("Unsupported crafting grid size: " + columns + "x" + rows);
        }
        // Asking for the current size keeps the contents, while switching size replaces the array
        // and empties every slot.
        if (this.columns == columns && this.rows == rows) return;
        this.columns = columns;
        this.rows = rows;
        slots = new ItemStack[columns * rows];
        clear();
    }

    public ItemStack stackAt(int slot) {
        // Out-of-range slots read as empty, and writes to them are ignored.
        if (slot < 0 || slot >= slots.length) return ItemStack.empty();
        return slots[slot];
    }

    public ItemType itemAt(int slot) {
        return stackAt(slot).item();
    }

    public void setStackAt(int slot, ItemStack stack) {
        if (slot < 0 || slot >= slots.length) return;
        // A null stack is stored as an empty stack, so no slot ever holds null.
        slots[slot] = stack == null ? ItemStack.empty() : stack;
    }

    public ItemStack takeStackAt(int slot) {
        ItemStack stack = stackAt(slot);
        setStackAt(slot, ItemStack.empty());
        return stack;
    }

    public ItemStack result() {
        return CraftingRecipes.match(slots, columns, rows);
    }

    public boolean consumeFor(ItemType result) {
        return CraftingRecipes.consume(slots, columns, rows, result);
    }

    public void clear() {
        Arrays.fill(slots, ItemStack.empty());
    }
}
