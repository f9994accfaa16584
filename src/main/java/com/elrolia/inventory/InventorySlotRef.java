/*
 * Identifies a clicked slot as an area plus an index within it; single-slot areas such as AMMO
 * ignore the index.
 */
package com.elrolia.inventory;

public record InventorySlotRef(Area area, int slot) {
    public enum Area {
        NONE,
        INVENTORY,
        HOTBAR,
        AMMO,
        ARMOR,
        CHEST,
        COOKING_FUEL,
        COOKING_INPUT,
        COOKING_OUTPUT,
        CRAFTING,
        CRAFTING_RESULT
    }

    /**
     * NONE with index -1 marks a click that hit no slot.
     */
    public static InventorySlotRef none() {
        return new InventorySlotRef(Area.NONE, -1);
    }
}
