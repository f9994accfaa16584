/*
 * Mediates the player's item screen. Clicks arrive as an area-and-slot reference and are routed to
 * the inventory, an open chest's slot array, an open campfire station or the crafting grid. Items
 * move between those slots and a single stack carried by the cursor. Chest and campfire storage is
 * held by reference while open, so edits write straight into the caller's arrays. Shift-clicks go
 * through quickMove before normal click handling, closeAndReturnItems pushes the carried stack and
 * grid contents back into the inventory, and TransientState captures and restores the carried
 * stack and grid.
 */
package com.elrolia.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class InventoryScreenController {
    private Inventory inventory;
    private final CraftingGrid craftingGrid = new CraftingGrid();
    /**
     * Stack held by the cursor; it is set to ItemStack.empty() rather than null when nothing is
     * carried, because the click handlers call isEmpty on it without checking for null.
     */
    private ItemStack carriedStack = ItemStack.empty();
    /**
     * Null when no chest is open; otherwise the caller's own array, so every write here changes
     * the chest contents directly.
     */
    private ItemStack[] chestSlots;
    /**
     * Null when no campfire is open; its slots array is written in place.
     */
    private CampfireCookery.Station campfireStation;

    public InventoryScreenController(Inventory inventory) {
        setInventory(inventory);
    }

    /**
     * Swapping inventories discards the grid contents and the carried stack without returning them
     * to the previous inventory. It also closes any chest or campfire and resets the grid to the
     * personal size.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = Objects.requireNonNull(inventory, "inventory");
        craftingGrid.resize(CraftingGrid.PERSONAL_COLUMNS, CraftingGrid.PERSONAL_ROWS);
        craftingGrid.clear();
        carriedStack = ItemStack.empty();
        chestSlots = null;
        campfireStation = null;
    }

    public CraftingGrid craftingGrid() {
        return craftingGrid;
    }

    public ItemStack carriedStack() {
        return carriedStack;
    }

    /**
     * Copies the grid slot by slot in index order together with its current dimensions, so
     * restoreTransientState can rebuild the same layout.
     */
    public TransientState snapshotTransientState() {
        List<ItemStack> craftingSlots = new ArrayList<>(craftingGrid.size());
        for (int slot = 0; slot < craftingGrid.size(); slot++) {
            craftingSlots.add(craftingGrid.stackAt(slot));
        }
        return new TransientState(
                carriedStack,
                craftingGrid.columns(),
                craftingGrid.rows(),
                craftingSlots);
    }

    /**
     * Anything currently in the grid or carried is overwritten, not returned. The record
     * guarantees the slot count equals columns times rows, which matches the grid size just set.
     */
    public void restoreTransientState(TransientState state) {
        Objects.requireNonNull(state, "state");
        craftingGrid.resize(state.craftingColumns(), state.craftingRows());
        craftingGrid.clear();
        for (int slot = 0; slot < state.craftingSlots().size(); slot++) {
            craftingGrid.setStackAt(slot, state.craftingSlots().get(slot));
        }
        carriedStack = state.carriedStack();
    }

    /**
     * With singleItem, one item is split off: carrying 5 returns a stack of 1 and leaves 4 on the
     * cursor. Otherwise the whole stack is handed over and the cursor is emptied.
     */
    public ItemStack takeCarriedForDrop(boolean singleItem) {
        if (carriedStack.isEmpty()) {
            return ItemStack.empty();
        }
        if (singleItem) {
            ItemStack one = new ItemStack(carriedStack.item(), 1);
            carriedStack = carriedStack.remove(1);
            return one;
        }
        ItemStack all = carriedStack;
        carriedStack = ItemStack.empty();
        return all;
    }

    /**
     * Goes through resizeCraftingGrid, so the size changes only if the current grid contents all
     * fit back into the inventory.
     */
    public void usePersonalCraftingGrid() {
        resizeCraftingGrid(CraftingGrid.PERSONAL_COLUMNS, CraftingGrid.PERSONAL_ROWS);
    }

    /**
     * Keeps the array reference, not a copy; clicks and quick-moves mutate it.
     */
    public void openChest(ItemStack[] slots) {
        chestSlots = slots;
    }

    public void closeChest() {
        chestSlots = null;
    }

    public void openCampfire(CampfireCookery.Station station) {
        campfireStation = station;
    }

    public void closeCampfire() {
        campfireStation = null;
    }

    public boolean hasCampfireOpen() {
        return campfireStation != null;
    }

    public CampfireCookery.Station campfireStation() {
        return campfireStation;
    }

    /**
     * A closed station or an out-of-range index yields an empty stack, so callers can read slots
     * without checking first.
     */
    public ItemStack campfireStack(int slot) {
        if (campfireStation == null || slot < 0 || slot >= CampfireCookery.SLOT_COUNT) {
            return ItemStack.empty();
        }
        return campfireStation.slots()[slot];
    }

    public boolean hasChestOpen() {
        return chestSlots != null;
    }

    /**
     * Same fallback as campfireStack: no open chest or a bad index reads as an empty stack.
     */
    public ItemStack chestStack(int slot) {
        if (chestSlots == null || slot < 0 || slot >= chestSlots.length) {
            return ItemStack.empty();
        }
        return chestSlots[slot];
    }

    public void useWorkbenchCraftingGrid() {
        resizeCraftingGrid(CraftingGrid.WORKBENCH_COLUMNS, CraftingGrid.WORKBENCH_ROWS);
    }

    /**
     * The carried stack goes back first, then each grid slot. Whatever the inventory cannot take
     * stays on the cursor or in its grid slot.
     */
    public void closeAndReturnItems() {
        returnCarriedStackToInventory();
        returnCraftingGridToInventory();
    }

    public void click(InventorySlotRef slotRef, boolean rightClick) {
        click(slotRef, rightClick, false);
    }

    public void click(InventorySlotRef slotRef, boolean rightClick, boolean shiftClick) {
        if (slotRef == null) {
            return;
        }
        // A shift-click that quickMove handles ends here. For areas quickMove rejects (armor,
        // crafting, result), it falls through and behaves as an ordinary click.
        if (shiftClick && quickMove(slotRef.area(), slotRef.slot())) {
            return;
        }
        switch (slotRef.area()) {
            case INVENTORY, HOTBAR, AMMO, ARMOR, CHEST,
                    COOKING_FUEL, COOKING_INPUT, COOKING_OUTPUT, CRAFTING ->
                    clickStackSlot(slotRef.area(), slotRef.slot(), rightClick);
            // The result slot is never placed into; clicking it crafts instead.
            case CRAFTING_RESULT -> clickCraftingResult();
            // NONE means the click hit no slot and is ignored.
            case NONE -> {
            }
        }
    }

    /** Moves the clicked stack directly to another inventory zone on shift-click. */
    private boolean quickMove(InventorySlotRef.Area area, int slot) {
        // Only these seven areas support quick-moving; returning false tells click to fall back to
        // normal handling.
        if (area != InventorySlotRef.Area.HOTBAR
                && area != InventorySlotRef.Area.INVENTORY
                && area != InventorySlotRef.Area.AMMO
                && area != InventorySlotRef.Area.CHEST
                && area != InventorySlotRef.Area.COOKING_FUEL
                && area != InventorySlotRef.Area.COOKING_INPUT
                && area != InventorySlotRef.Area.COOKING_OUTPUT) {
            return false;
        }
        ItemStack stack = stackAt(area, slot);
        // An empty source still counts as handled, so the shift-click does not turn into a
        // pick-up.
        if (stack.isEmpty()) {
            return true;
        }
        boolean cookingArea = area == InventorySlotRef.Area.COOKING_FUEL
                || area == InventorySlotRef.Area.COOKING_INPUT
                || area == InventorySlotRef.Area.COOKING_OUTPUT;
        int leftover;
        // Destination order: ammo and campfire slots empty into player slots. An arrow from player
        // slots fills an empty ammo slot whole. Chest slots go to the player. Otherwise the item
        // goes to an open chest, then an open campfire, then the opposite half of the player
        // inventory (hotbar to main, main to hotbar).
        if (area == InventorySlotRef.Area.AMMO || cookingArea) {
            leftover = inventory.insertIntoPlayerSlots(stack.item(), stack.count());
        } else if (area != InventorySlotRef.Area.CHEST && stack.item().isArrow()
                && inventory.ammoStack().isEmpty()) {
            // The whole stack moves only because the ammo slot is empty, so no merge is needed.
            inventory.setAmmoSlot(stack);
            leftover = 0;
        } else if (area == InventorySlotRef.Area.CHEST) {
            leftover = inventory.insertIntoPlayerSlots(stack.item(), stack.count());
        } else if (hasChestOpen()) {
            leftover = insertIntoChest(stack.item(), stack.count());
        } else if (hasCampfireOpen()) {
            leftover = insertIntoCampfire(stack);
            // The stack falls back to the other inventory half only when the campfire took
            // nothing, because the item is neither food nor fuel or its slot is blocked. After a
            // partial campfire transfer, the rest stays in the source slot.
            if (leftover == stack.count() && area == InventorySlotRef.Area.HOTBAR) {
                leftover = inventory.insertIntoMainSlots(stack.item(), leftover);
            } else if (leftover == stack.count()) {
                leftover = inventory.insertIntoHotbar(stack.item(), leftover);
            }
        } else if (area == InventorySlotRef.Area.HOTBAR) {
            leftover = inventory.insertIntoMainSlots(stack.item(), stack.count());
        } else {
            leftover = inventory.insertIntoHotbar(stack.item(), stack.count());
        }
        // Writes back the remainder: 40 arrows with 30 accepted leaves 10 in the source slot.
        setStackAt(area, slot, leftover <= 0 ? ItemStack.empty() : new ItemStack(stack.item(), leftover));
        return true;
    }

    /** Quick-moves cookable food into slot 1 and true fuels into slot 0; leftovers stay in their source slot. */
    private int insertIntoCampfire(ItemStack stack) {
        if (campfireStation == null) {
            return stack.count();
        }
        int targetSlot;
        // Cookability is checked first, so an item that is both cookable and fuel goes to the
        // input slot.
        if (CampfireCookery.cookedResult(stack.item()) != ItemType.AIR) {
            targetSlot = CampfireCookery.INPUT_SLOT;
        } else if (CampfireCookery.isFuel(stack.item())) {
            targetSlot = CampfireCookery.FUEL_SLOT;
        } else {
            return stack.count();
        }
        ItemStack existing = campfireStation.slots()[targetSlot];
        if (existing.isEmpty()) {
            // An empty target takes the whole stack regardless of its count.
            campfireStation.slots()[targetSlot] = stack;
            return 0;
        }
        if (existing.item() != stack.item() || existing.isFull()) {
            return stack.count();
        }
        // Tops up to the item's maximum: 50 existing with a max of 64 and 20 offered moves 14 and
        // reports 6 left.
        int moved = Math.min(stack.item().maxStackSize() - existing.count(), stack.count());
        campfireStation.slots()[targetSlot] = existing.add(moved);
        return stack.count() - moved;
    }

    /**
     * Works in two passes: first it tops up partial stacks of the same item in slot order, then it
     * fills empty slots, and it returns what did not fit. For example, 100 of a 64-max item with
     * one slot at 60 and two empty slots puts 4, then 64, then 32, and returns 0.
     */
    private int insertIntoChest(ItemType item, int amount) {
        if (chestSlots == null || item == null || item.isEmpty() || amount <= 0) {
            return amount;
        }
        int remaining = amount;
        for (int i = 0; i < chestSlots.length && remaining > 0; i++) {
            ItemStack stack = chestSlots[i];
            if (stack.item() == item && !stack.isFull()) {
                int added = Math.min(remaining, item.maxStackSize() - stack.count());
                chestSlots[i] = stack.add(added);
                remaining -= added;
            }
        }
        for (int i = 0; i < chestSlots.length && remaining > 0; i++) {
            if (chestSlots[i].isEmpty()) {
                int placed = Math.min(remaining, item.maxStackSize());
                chestSlots[i] = new ItemStack(item, placed);
                remaining -= placed;
            }
        }
        return remaining;
    }

    private void clickStackSlot(InventorySlotRef.Area area, int slot, boolean rightClick) {
        // Clicking a hotbar slot also selects it, even when no item moves.
        if (area == InventorySlotRef.Area.HOTBAR) {
            inventory.hotbar().selectSlot(slot);
        }
        if (rightClick) {
            rightClickStackSlot(area, slot);
        } else {
            leftClickStackSlot(area, slot);
        }
    }

    /**
     * A left-click picks up the whole stack, drops the whole carried stack into an empty slot,
     * merges into a matching non-full stack, or swaps different items; canPlaceInSlot gates every
     * placement but not pick-ups.
     */
    private void leftClickStackSlot(InventorySlotRef.Area area, int slot) {
        ItemStack slotStack = stackAt(area, slot);
        if (carriedStack.isEmpty()) {
            if (!slotStack.isEmpty()) {
                carriedStack = slotStack;
                setStackAt(area, slot, ItemStack.empty());
            }
            return;
        }

        if (slotStack.isEmpty()) {
            if (canPlaceInSlot(area, carriedStack)) {
                setStackAt(area, slot, carriedStack);
                carriedStack = ItemStack.empty();
            }
            return;
        }

        if (slotStack.item() == carriedStack.item() && !slotStack.isFull()) {
            if (!canPlaceInSlot(area, carriedStack)) {
                return;
            }
            // Slot at 60 of 64 while carrying 10 moves 4, and 6 stay on the cursor.
            int moved = Math.min(slotStack.item().maxStackSize() - slotStack.count(), carriedStack.count());
            setStackAt(area, slot, slotStack.add(moved));
            carriedStack = carriedStack.remove(moved);
            return;
        }

        // Swap; also reached when the slot holds the same item but is full, which exchanges the
        // two stacks.
        if (canPlaceInSlot(area, carriedStack)) {
            setStackAt(area, slot, carriedStack);
            carriedStack = slotStack;
        }
    }

    /**
     * A right-click picks up half, or places a single item from the carried stack.
     */
    private void rightClickStackSlot(InventorySlotRef.Area area, int slot) {
        ItemStack slotStack = stackAt(area, slot);
        if (carriedStack.isEmpty()) {
            if (!slotStack.isEmpty()) {
                // Rounds up, so 7 items picks up 4 and leaves 3; a single item is taken whole.
                int pickedUp = (slotStack.count() + 1) / 2;
                carriedStack = new ItemStack(slotStack.item(), pickedUp);
                setStackAt(area, slot, slotStack.remove(pickedUp));
            }
            return;
        }

        if (slotStack.isEmpty()) {
            if (canPlaceInSlot(area, carriedStack)) {
                setStackAt(area, slot, new ItemStack(carriedStack.item(), 1));
                carriedStack = carriedStack.remove(1);
            }
            return;
        }

        // Adds one item to a matching non-full stack. A differing item is left alone, unlike a
        // left-click, which swaps.
        if (slotStack.item() == carriedStack.item() && !slotStack.isFull()) {
            if (!canPlaceInSlot(area, carriedStack)) {
                return;
            }
            setStackAt(area, slot, slotStack.add(1));
            carriedStack = carriedStack.remove(1);
        }
    }

    /**
     * Checks that the cursor can hold the result before consumeFor spends ingredients, so a click
     * that cannot be carried consumes nothing.
     */
    private void clickCraftingResult() {
        ItemStack result = craftingGrid.result();
        if (result.isEmpty() || !canCarryResult(result)) {
            return;
        }
        if (!craftingGrid.consumeFor(result.item())) {
            return;
        }
        // Merges into a matching carried stack; canCarryResult has already kept the sum within the
        // maximum.
        carriedStack = carriedStack.isEmpty() ? result : carriedStack.add(result.count());
    }

    private boolean canCarryResult(ItemStack result) {
        if (carriedStack.isEmpty()) {
            return true;
        }
        if (carriedStack.item() != result.item()) {
            return false;
        }
        // Carrying 60 of a 64-max item allows a result of 4 but not 5.
        return carriedStack.count() + result.count() <= carriedStack.item().maxStackSize();
    }

    /**
     * CRAFTING_RESULT reads as empty here because the result comes from craftingGrid.result(), not
     * from a stored slot.
     */
    private ItemStack stackAt(InventorySlotRef.Area area, int slot) {
        return switch (area) {
            case INVENTORY -> inventory.stackForInventorySlot(slot);
            case HOTBAR -> inventory.stackForHotbarSlot(slot);
            case AMMO -> inventory.ammoStack();
            case ARMOR -> inventory.armorStack(slot);
            case CHEST -> chestStack(slot);
            case COOKING_FUEL -> campfireStack(CampfireCookery.FUEL_SLOT);
            case COOKING_INPUT -> campfireStack(CampfireCookery.INPUT_SLOT);
            case COOKING_OUTPUT -> campfireStack(CampfireCookery.OUTPUT_SLOT);
            case CRAFTING -> craftingGrid.stackAt(slot);
            case CRAFTING_RESULT, NONE -> ItemStack.empty();
        };
    }

    /**
     * Writes to a closed chest or campfire, to the result slot or to NONE are ignored; null stacks
     * become empty for chest and campfire slots.
     */
    private void setStackAt(InventorySlotRef.Area area, int slot, ItemStack stack) {
        switch (area) {
            case INVENTORY -> inventory.setInventorySlot(slot, stack);
            case HOTBAR -> inventory.setHotbarSlot(slot, stack);
            case AMMO -> inventory.setAmmoSlot(stack);
            case ARMOR -> inventory.setArmorSlot(slot, stack);
            case CHEST -> {
                if (chestSlots != null && slot >= 0 && slot < chestSlots.length) {
                    chestSlots[slot] = stack == null ? ItemStack.empty() : stack;
                }
            }
            case COOKING_FUEL -> setCampfireStack(CampfireCookery.FUEL_SLOT, stack);
            case COOKING_INPUT -> setCampfireStack(CampfireCookery.INPUT_SLOT, stack);
            case COOKING_OUTPUT -> setCampfireStack(CampfireCookery.OUTPUT_SLOT, stack);
            case CRAFTING -> craftingGrid.setStackAt(slot, stack);
            case CRAFTING_RESULT, NONE -> {
            }
        }
    }

    /**
     * Empty stacks can go anywhere. The cooking output accepts nothing, so its contents can only
     * be taken out.
     */
    private boolean canPlaceInSlot(InventorySlotRef.Area area, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return true;
        }
        return switch (area) {
            case ARMOR -> stack.item().isArmor();
            case AMMO -> stack.item().isArrow();
            case COOKING_FUEL -> CampfireCookery.isFuel(stack.item());
            case COOKING_OUTPUT -> false;
            default -> true;
        };
    }

    private void setCampfireStack(int slot, ItemStack stack) {
        if (campfireStation == null || slot < 0 || slot >= CampfireCookery.SLOT_COUNT) {
            return;
        }
        campfireStation.slots()[slot] = stack == null ? ItemStack.empty() : stack;
    }

    /**
     * Whatever the inventory rejects stays on the cursor as a reduced stack.
     */
    private void returnCarriedStackToInventory() {
        if (carriedStack.isEmpty()) {
            return;
        }
        int leftover = inventory.addItem(carriedStack.item(), carriedStack.count());
        carriedStack = leftover <= 0 ? ItemStack.empty() : new ItemStack(carriedStack.item(), leftover);
    }

    /**
     * Takes each stack out, offers it to the inventory and puts any remainder back in the same
     * slot; returns false if any slot kept items.
     */
    private boolean returnCraftingGridToInventory() {
        boolean allReturned = true;
        for (int slot = 0; slot < craftingGrid.size(); slot++) {
            ItemStack stack = craftingGrid.takeStackAt(slot);
            if (stack.isEmpty()) {
                continue;
            }
            int leftover = inventory.addItem(stack.item(), stack.count());
            if (leftover > 0) {
                craftingGrid.setStackAt(slot, new ItemStack(stack.item(), leftover));
                allReturned = false;
            }
        }
        return allReturned;
    }

    /**
     * A matching size is a no-op. Otherwise the grid is resized only after every ingredient went
     * back to the inventory, and if some did not fit, the old size stays.
     */
    private void resizeCraftingGrid(int columns, int rows) {
        if (craftingGrid.columns() == columns && craftingGrid.rows() == rows) {
            return;
        }
        if (!returnCraftingGridToInventory()) {
            return;
        }
        craftingGrid.resize(columns, rows);
    }

    /** Snapshot of the carried stack and the 2x2 or 3x3 crafting grid contents. */
    public record TransientState(
            ItemStack carriedStack,
            int craftingColumns,
            int craftingRows,
            List<ItemStack> craftingSlots) {
        /**
         * Only the personal and workbench shapes are accepted, and the slot list must have exactly
         * columns times rows entries. The list is replaced by an unmodifiable copy, so later
         * changes to the caller's list do not reach the snapshot.
         */
        public TransientState {
            Objects.requireNonNull(carriedStack, "carriedStack");
            Objects.requireNonNull(craftingSlots, "craftingSlots");
            boolean personal = craftingColumns == CraftingGrid.PERSONAL_COLUMNS
                    && craftingRows == CraftingGrid.PERSONAL_ROWS;
            boolean workbench = craftingColumns == CraftingGrid.WORKBENCH_COLUMNS
                    && craftingRows == CraftingGrid.WORKBENCH_ROWS;
            if (!personal && !workbench) {
                throw new IllegalArgumentException(
                        "Unsupported crafting grid size: " + craftingColumns + "x" + craftingRows);
            }
            if (craftingSlots.size() != craftingColumns * craftingRows) {
                throw new IllegalArgumentException("Crafting snapshot slot count does not match its dimensions");
            }
            craftingSlots = List.copyOf(craftingSlots);
            if (craftingSlots.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("Crafting snapshot contains a null stack");
            }
        }
    }
}
