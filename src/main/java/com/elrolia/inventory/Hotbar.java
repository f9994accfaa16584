/*
 * Holds a fixed row of item stacks and the index of the selected slot, which starts at 0. Reads
 * and writes with an out-of-range slot are ignored or answered with an empty stack instead of
 * throwing. mergeItem and fillEmptySlots each return the amount that did not fit, so feeding what
 * mergeItem leaves into fillEmptySlots tops up partial stacks before using empty slots.
 */
package com.elrolia.inventory;

import java.util.Arrays;

public final class Hotbar {
    private final ItemStack[] slots;
    private int selectedSlot;

    public Hotbar(int slotCount) {
        if (slotCount <= 0) {
            throw new IllegalArgumentException("slotCount must be positive");
        }
        this.slots = new ItemStack[slotCount];
        // Every slot starts empty, so no slot is ever null; setStackAt keeps this by storing an
        // empty stack for null.
        Arrays.fill(slots, ItemStack.empty());
    }

    public int size() {
        return slots.length;
    }

    public int selectedSlot() {
        return selectedSlot;
    }

    public void selectSlot(int slot) {
        if (slot < 0 || slot >= slots.length) {
            return;
        }
        selectedSlot = slot;
    }

    public void selectRelative(int offset) {
        if (offset == 0) {
            return;
        }
        // floorMod wraps both ways: with 9 slots, slot 0 plus offset -1 gives 8, and slot 8 plus 1
        // gives 0.
        selectedSlot = Math.floorMod(selectedSlot + offset, slots.length);
    }

    public ItemType itemAt(int slot) {
        return stackAt(slot).item();
    }

    public ItemStack stackAt(int slot) {
        if (slot < 0 || slot >= slots.length) {
            return ItemStack.empty();
        }
        return slots[slot];
    }

    public void setStackAt(int slot, ItemStack stack) {
        if (slot < 0 || slot >= slots.length) {
            return;
        }
        slots[slot] = stack == null ? ItemStack.empty() : stack;
    }

    public ItemStack selectedStack() {
        return stackAt(selectedSlot);
    }

    // Tops up existing stacks of the item; returns the amount that did not fit.
    int mergeItem(ItemType item, int amount) {
        // A negative amount is reported as 0 left over rather than passed back.
        if (item == null || item.isEmpty() || amount <= 0) {
            return Math.max(0, amount);
        }
        int remaining = amount;
        for (int i = 0; i < slots.length && remaining > 0; i++) {
            ItemStack stack = slots[i];
            if (stack.item() != item || stack.isFull()) {
                continue;
            }
            // Adds only up to the stack's room: with a max stack size of 64, a stack of 60 and 10
            // to add, 4 go in and 6 remain for later slots.
            int added = Math.min(remaining, item.maxStackSize() - stack.count());
            slots[i] = stack.add(added);
            remaining -= added;
        }
        return remaining;
    }

    // Places the item into empty slots; returns the amount that did not fit.
    int fillEmptySlots(ItemType item, int amount) {
        if (item == null || item.isEmpty() || amount <= 0) {
            return Math.max(0, amount);
        }
        int remaining = amount;
        for (int i = 0; i < slots.length && remaining > 0; i++) {
            if (!slots[i].isEmpty()) {
                continue;
            }
            // A large amount spreads across several empty slots, each filled to the max stack size
            // until the amount runs out.
            int placed = Math.min(remaining, item.maxStackSize());
            slots[i] = new ItemStack(item, placed);
            remaining -= placed;
        }
        return remaining;
    }
}
