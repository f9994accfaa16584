/*
 * Exercises Inventory through its public API, with a fresh nine-slot inventory in each test.
 * Adding fills existing stacks of the same type first, then empty hotbar slots, then the main
 * grid, and returns the count that did not fit. Removal takes the whole amount or nothing, and it
 * draws from the hotbar first. The ammo slot refuses a stick but takes a magical arrow, and
 * takeOneAmmo reads only that slot.
 */
package com.elrolia.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrolia.world.ElroLia;
import org.junit.jupiter.api.Test;

class InventoryTest {
    @Test
    void collectedItemsTopUpStacksThenFillHotbarBeforeTheMainGrid() {
        Inventory inventory = new Inventory(9);
        // With a stack cap of 64, 100 dirt splits into 64 in hotbar slot 0 and 36 in slot 1, so 0
        // is returned.
        assertEquals(0, inventory.addBlock(ElroLia.Block.DIRT, 100));
        assertEquals(new ItemStack(ItemType.DIRT, 64), inventory.stackForHotbarSlot(0));
        assertEquals(new ItemStack(ItemType.DIRT, 36), inventory.stackForHotbarSlot(1));
        // The ten extra dirt top up the partial stack in slot 1 (36 + 10 = 46) instead of opening
        // a new slot.
        inventory.addItem(ItemType.DIRT, 10);
        assertEquals(new ItemStack(ItemType.DIRT, 46), inventory.stackForHotbarSlot(1));
        // Tools stack to one: 7 free hotbar slots and 27 main slots take 34, the rest is handed back.
        assertEquals(6, inventory.addItem(ItemType.WOOD_PICK, 40));
        // A pick in main slot 26 shows the grid spans indices 0 to 26, the 27 main slots counted
        // above.
        assertEquals(new ItemStack(ItemType.WOOD_PICK, 1), inventory.stackForInventorySlot(26));
        assertEquals(34, inventory.count(ItemType.WOOD_PICK));
        assertEquals(5, inventory.addItem(ItemType.STONE, 5), "a full inventory takes nothing");
    }

    @Test
    void removalIsAllOrNothingAndDrainsTheHotbarFirst() {
        Inventory inventory = new Inventory(9);
        inventory.setHotbarSlot(4, new ItemStack(ItemType.STONE, 5));
        inventory.setInventorySlot(0, new ItemStack(ItemType.STONE, 5));
        // Asking for 11 when only 10 are present fails, and the next check shows nothing was
        // taken.
        assertFalse(inventory.removeItem(ItemType.STONE, 11));
        assertEquals(10, inventory.count(ItemType.STONE));
        // The seven stone come first from hotbar slot 4 (5), then 2 from main slot 0, which leaves
        // 3.
        assertTrue(inventory.removeBlock(ElroLia.Block.STONE, 7));
        assertTrue(inventory.stackForHotbarSlot(4).isEmpty());
        assertEquals(new ItemStack(ItemType.STONE, 3), inventory.stackForInventorySlot(0));
    }

    @Test
    void ammoSlotHoldsOnlyArrowsAndFeedsTheBow() {
        Inventory inventory = new Inventory(9);
        inventory.setAmmoSlot(new ItemStack(ItemType.STICK, 3));
        assertTrue(inventory.ammoStack().isEmpty());
        inventory.setHotbarSlot(0, new ItemStack(ItemType.ARROW, 9));
        // The hotbar holds arrows but the ammo slot is empty, so the result is AIR.
        assertEquals(ItemType.AIR, inventory.takeOneAmmo(), "hotbar arrows are not ammo");
        inventory.setAmmoSlot(new ItemStack(ItemType.MAGICAL_ARROW, 1));
        assertEquals(ItemType.MAGICAL_ARROW, inventory.takeOneAmmo());
        assertTrue(inventory.ammoStack().isEmpty());
        assertEquals(9, inventory.count(ItemType.ARROW));
    }

    @Test
    void eatingOrDroppingFromAHotbarSlotNeedsEnoughItems() {
        Inventory inventory = new Inventory(9);
        inventory.setHotbarSlot(2, new ItemStack(ItemType.COOKED_MEAT, 1));
        // The slot must hold at least the requested amount; the third call fails because the
        // single meal is already gone.
        assertFalse(inventory.removeFromHotbarSlot(2, 2));
        assertTrue(inventory.removeFromHotbarSlot(2, 1));
        assertFalse(inventory.removeFromHotbarSlot(2, 1));
    }
}
