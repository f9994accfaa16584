/*
 * Drives InventoryScreenController over a nine-slot Inventory. The controller holds a carried
 * stack on the cursor and moves items between that stack and slots named by InventorySlotRef
 * areas: hotbar, main inventory, ammo, crafting grid and result, chest, and campfire slots. The
 * tests cover left-click pickup, swap and merge up to 64, right-click splitting and single
 * placement, and shift-click routing. They also cover crafting onto the cursor, returning items
 * when the grid changes or the screen closes, and the limits on what each slot accepts.
 */
package com.elrolia.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrolia.inventory.InventorySlotRef.Area;
import org.junit.jupiter.api.Test;

class InventoryScreenControllerTest {
    private final Inventory inventory = new Inventory(9);
    private final InventoryScreenController screen = new InventoryScreenController(inventory);

    private void left(Area area, int slot) {
        // The second argument false marks a left click and true a right click.
        screen.click(new InventorySlotRef(area, slot), false);
    }

    private void right(Area area, int slot) {
        screen.click(new InventorySlotRef(area, slot), true);
    }

    private void shift(Area area, int slot) {
        // The three-argument form with true as the third argument is a shift-click.
        screen.click(new InventorySlotRef(area, slot), false, true);
    }

    private static ItemStack stack(ItemType item, int count) {
        return new ItemStack(item, count);
    }

    @Test
    void leftClicksPickUpSwapAndPlaceWholeStacks() {
        inventory.setHotbarSlot(0, stack(ItemType.DIRT, 10));
        inventory.setInventorySlot(0, stack(ItemType.STONE, 5));
        // Dirt goes onto the cursor; clicking the stone swaps it for the dirt, and clicking the
        // now empty hotbar slot puts the stone down.
        left(Area.HOTBAR, 0);
        left(Area.INVENTORY, 0);
        assertEquals(stack(ItemType.DIRT, 10), inventory.stackForInventorySlot(0));
        assertEquals(stack(ItemType.STONE, 5), screen.carriedStack());
        left(Area.HOTBAR, 0);
        assertEquals(stack(ItemType.STONE, 5), inventory.stackForHotbarSlot(0));
        assertTrue(screen.carriedStack().isEmpty());
    }

    @Test
    void leftClickOnTheSameItemMergesUpToTheStackLimit() {
        inventory.setHotbarSlot(3, stack(ItemType.DIRT, 10));
        inventory.setInventorySlot(5, stack(ItemType.DIRT, 60));
        left(Area.HOTBAR, 3);
        assertEquals(3, inventory.hotbar().selectedSlot(), "clicking a hotbar slot selects it");
        // 10 carried dirt added to 60 fills the slot to 64 and leaves 6 on the cursor.
        left(Area.INVENTORY, 5);
        assertEquals(stack(ItemType.DIRT, 64), inventory.stackForInventorySlot(5));
        assertEquals(stack(ItemType.DIRT, 6), screen.carriedStack());
    }

    @Test
    void rightClicksSplitStacksAndPlaceOneItemAtATime() {
        inventory.setHotbarSlot(0, stack(ItemType.WOOD, 5));
        inventory.setInventorySlot(2, stack(ItemType.STONE, 1));
        // A right click on 5 wood picks up the larger half, 3, and leaves 2.
        right(Area.HOTBAR, 0);
        assertEquals(stack(ItemType.WOOD, 3), screen.carriedStack());
        assertEquals(stack(ItemType.WOOD, 2), inventory.stackForHotbarSlot(0));
        // Right clicks on an empty slot place one item each, so two clicks place 2 and 1 stays
        // carried.
        right(Area.INVENTORY, 1);
        right(Area.INVENTORY, 1);
        assertEquals(stack(ItemType.WOOD, 2), inventory.stackForInventorySlot(1));
        // A right click on a different item changes neither the slot nor the cursor.
        right(Area.INVENTORY, 2);
        assertEquals(stack(ItemType.WOOD, 1), screen.carriedStack(), "right click never swaps");
        assertEquals(stack(ItemType.STONE, 1), inventory.stackForInventorySlot(2));
    }

    @Test
    void shiftClicksMoveStacksBetweenHotbarMainGridAndAmmo() {
        inventory.setHotbarSlot(0, stack(ItemType.DIRT, 10));
        inventory.setInventorySlot(0, stack(ItemType.DIRT, 60));
        // Shifting dirt out of the hotbar tops up inventory slot 0 to 64 and spills 6 into slot 1;
        // shifting slot 1 sends it back to hotbar slot 0.
        shift(Area.HOTBAR, 0);
        assertEquals(stack(ItemType.DIRT, 64), inventory.stackForInventorySlot(0));
        assertEquals(stack(ItemType.DIRT, 6), inventory.stackForInventorySlot(1));
        assertTrue(inventory.stackForHotbarSlot(0).isEmpty());
        shift(Area.INVENTORY, 1);
        assertEquals(stack(ItemType.DIRT, 6), inventory.stackForHotbarSlot(0));

        inventory.setInventorySlot(4, stack(ItemType.ARROW, 20));
        // Shifted arrows go to the ammo slot; shifted out of ammo, they land in hotbar slot 1
        // because slot 0 holds dirt.
        shift(Area.INVENTORY, 4);
        assertEquals(stack(ItemType.ARROW, 20), inventory.ammoStack());
        shift(Area.AMMO, 0);
        assertEquals(stack(ItemType.ARROW, 20), inventory.stackForHotbarSlot(1));
        assertTrue(inventory.ammoStack().isEmpty());
        // Dirt carried onto the ammo slot is refused and stays on the cursor.
        left(Area.HOTBAR, 0);
        left(Area.AMMO, 0);
        assertTrue(inventory.ammoStack().isEmpty(), "only arrows go in the ammo slot");
        assertEquals(stack(ItemType.DIRT, 6), screen.carriedStack());
    }

    @Test
    void personalGridCraftsAWorkbenchOntoTheCursor() {
        inventory.setHotbarSlot(0, stack(ItemType.WOOD, 4));
        // After the 4 wood are picked up, one right click on each of the four 2x2 crafting slots
        // puts one wood in each.
        left(Area.HOTBAR, 0);
        for (int slot = 0; slot < 4; slot++) {
            right(Area.CRAFTING, slot);
        }
        assertEquals(stack(ItemType.WORKBENCH, 1), screen.craftingGrid().result());
        // Taking the result onto an empty cursor uses the one wood in each slot, which empties the
        // grid.
        left(Area.CRAFTING_RESULT, 0);
        assertEquals(stack(ItemType.WORKBENCH, 1), screen.carriedStack());
        assertTrue(screen.craftingGrid().result().isEmpty());
        assertTrue(screen.craftingGrid().stackAt(0).isEmpty());
    }

    @Test
    void aResultThatTheCursorCannotHoldLeavesTheGridUntouched() {
        for (int slot = 0; slot < 4; slot++) {
            screen.craftingGrid().setStackAt(slot, stack(ItemType.WOOD, 1));
        }
        inventory.setHotbarSlot(0, stack(ItemType.STONE, 1));
        left(Area.HOTBAR, 0);
        // The cursor already holds stone, so the workbench cannot join it, and the grid and its
        // result stay as they were.
        left(Area.CRAFTING_RESULT, 0);
        assertEquals(stack(ItemType.STONE, 1), screen.carriedStack());
        assertEquals(stack(ItemType.WORKBENCH, 1), screen.craftingGrid().result());
    }

    @Test
    void switchingToTheWorkbenchGridAndClosingReturnItemsToTheInventory() {
        screen.craftingGrid().setStackAt(0, stack(ItemType.WOOD, 2));
        // Switching to the 3x3 workbench grid returns the personal grid's wood to hotbar slot 0.
        screen.useWorkbenchCraftingGrid();
        assertEquals(9, screen.craftingGrid().size());
        assertEquals(stack(ItemType.WOOD, 2), inventory.stackForHotbarSlot(0));

        // Stone in slots 0, 1 and 2 with sticks in 4 and 7 forms the stone pick shape.
        int[] pickSlots = {0, 1, 2, 4, 7};
        ItemType[] pick = {ItemType.STONE, ItemType.STONE, ItemType.STONE, ItemType.STICK, ItemType.STICK};
        for (int i = 0; i < pickSlots.length; i++) {
            screen.craftingGrid().setStackAt(pickSlots[i], stack(pick[i], 1));
        }
        left(Area.CRAFTING_RESULT, 0);
        assertEquals(stack(ItemType.STONE_PICK, 1), screen.carriedStack());
        screen.craftingGrid().setStackAt(8, stack(ItemType.FEATHER, 3));
        // Closing returns both the carried pick and the feathers, which match no recipe, to the
        // inventory.
        screen.closeAndReturnItems();
        assertTrue(screen.carriedStack().isEmpty());
        assertEquals(1, inventory.count(ItemType.STONE_PICK));
        assertEquals(3, inventory.count(ItemType.FEATHER));
        assertTrue(screen.craftingGrid().stackAt(8).isEmpty());
    }

    @Test
    void chestItemsMoveBothWaysByClickAndShiftClick() {
        // The screen works on the chest's own array, so the chest assertions read the same array
        // the clicks change.
        ItemStack[] chest = new ChestStorage().contentsAt(0, 20, 3);
        chest[0] = stack(ItemType.BOW, 1);
        chest[1] = stack(ItemType.WOOD, 60);
        screen.openChest(chest);
        left(Area.CHEST, 0);
        left(Area.HOTBAR, 4);
        assertEquals(stack(ItemType.BOW, 1), inventory.stackForHotbarSlot(4));
        assertTrue(chest[0].isEmpty());

        inventory.setInventorySlot(0, stack(ItemType.WOOD, 10));
        // The shifted 10 wood fill the chest's 60-wood stack to 64, and the other 6 go to chest
        // slot 0, which the first click emptied.
        shift(Area.INVENTORY, 0);
        assertEquals(stack(ItemType.WOOD, 64), chest[1]);
        assertEquals(stack(ItemType.WOOD, 6), chest[0], "the rest goes to the first empty chest slot");
        shift(Area.CHEST, 1);
        // Shifting chest slot 1 moves all 64 wood into the inventory, which held no wood before.
        assertEquals(64, inventory.count(ItemType.WOOD));
        assertTrue(chest[1].isEmpty());
    }

    @Test
    void campfireSlotsAcceptOnlyFuelAndCookablesAndNeverTakeIntoTheOutput() {
        CampfireCookery.Station station = new CampfireCookery.Station();
        station.slots()[CampfireCookery.OUTPUT_SLOT] = stack(ItemType.COOKED_MEAT, 2);
        screen.openCampfire(station);
        inventory.setHotbarSlot(0, stack(ItemType.RAW_MEAT, 3));
        inventory.setHotbarSlot(1, stack(ItemType.COAL, 5));

        left(Area.HOTBAR, 0);
        // Raw meat is refused by the fuel slot, and clicking the output with meat on the cursor
        // changes nothing; the input slot then takes all 3.
        left(Area.COOKING_FUEL, 0);
        assertTrue(station.slots()[CampfireCookery.FUEL_SLOT].isEmpty(), "raw meat is no fuel");
        left(Area.COOKING_OUTPUT, 0);
        assertEquals(stack(ItemType.COOKED_MEAT, 2), station.slots()[CampfireCookery.OUTPUT_SLOT]);
        left(Area.COOKING_INPUT, 0);
        assertEquals(stack(ItemType.RAW_MEAT, 3), station.slots()[CampfireCookery.INPUT_SLOT]);

        // Shifted coal goes to the fuel slot, and shifting the output moves both cooked meat into
        // the inventory.
        shift(Area.HOTBAR, 1);
        assertEquals(stack(ItemType.COAL, 5), station.slots()[CampfireCookery.FUEL_SLOT]);
        shift(Area.COOKING_OUTPUT, 0);
        assertEquals(2, inventory.count(ItemType.COOKED_MEAT));
        assertTrue(station.slots()[CampfireCookery.OUTPUT_SLOT].isEmpty());
    }
}
