/*
 * Models a player's item storage as a Hotbar object plus fixed arrays for a 27-slot main grid and
 * 4 armor slots, and a single ammo slot. The add and insert methods fill the hotbar before the
 * main grid, first topping up partial stacks of the same type and then using empty slots, and
 * return the amount that did not fit. Removal first checks the total with count, then takes from
 * the hotbar, the main grid and the ammo slot in that order. orderedSlots and snapshotState emit
 * slots in one fixed order, and restoreState reads exactly that order back.
 */
package com.elrolia.inventory;

import com.elrolia.world.ElroLia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The player's complete inventory (hotbar, main grid, ammo slot and armor slots). */
public final class Inventory {
    /**
     * Size of the main grid. It also fixes the slot count that restoreState expects and the
     * capacity that orderedSlots reserves.
     */
    public static final int MAIN_SLOTS = 27;
    public static final int ARMOR_SLOTS = 4;

    /**
     * One slot of a snapshot. The constructor accepts only the four player areas and a
     * non-negative index, so any other area is rejected at construction.
     */
    public record SlotState(InventorySlotRef.Area area, int slot, ItemStack stack) {
        public SlotState {
            Objects.requireNonNull(area, "area");
            Objects.requireNonNull(stack, "stack");
            if (slot < 0) throw new IllegalArgumentException("slot must be non-negative");
            if (area != InventorySlotRef.Area.HOTBAR && area != InventorySlotRef.Area.INVENTORY
                    && area != InventorySlotRef.Area.AMMO && area != InventorySlotRef.Area.ARMOR) {
                throw new IllegalArgumentException("Area is not a player inventory area: " + area);
            }
        }
    }

    /**
     * The slot list is copied into an unmodifiable list, so later changes to the caller's list
     * cannot alter a snapshot.
     */
    public record State(int selectedHotbarSlot, List<SlotState> slots) {
        public State {
            Objects.requireNonNull(slots, "slots");
            slots = List.copyOf(slots);
        }
    }

    /**
     * Empty slots hold ItemStack.empty() rather than null; the constructor fills both arrays with
     * it before any other method can read them.
     */
    private final ItemStack[] mainSlots = new ItemStack[MAIN_SLOTS];
    private final ItemStack[] armorSlots = new ItemStack[ARMOR_SLOTS];
    private ItemStack ammoSlot = ItemStack.empty();
    private final Hotbar hotbar;

    public Inventory(int hotbarSlots) {
        this.hotbar = new Hotbar(hotbarSlots);
        Arrays.fill(mainSlots, ItemStack.empty());
        Arrays.fill(armorSlots, ItemStack.empty());
    }

    public Hotbar hotbar() {
        return hotbar;
    }

    public int addBlock(ElroLia.Block type) {
        return addBlock(type, 1);
    }

    public int addBlock(ElroLia.Block type, int amount) {
        return addItem(ItemType.fromBlock(type), amount);
    }

    public int addItem(ItemType type) {
        return addItem(type, 1);
    }

    public int addItem(ItemType type, int amount) {
        // A null or empty type, or a non-positive amount, inserts nothing. It reports max(0,
        // amount) as leftover, so an amount of -3 returns 0 and 5 returns 5.
        if (type == null || type.isEmpty() || amount <= 0) return Math.max(0, amount);
        return insertIntoPlayerSlots(type, amount);
    }

    public int count(ElroLia.Block type) {
        return count(ItemType.fromBlock(type));
    }

    /**
     * Sums the main grid, the hotbar and the ammo slot but not the armor slots. removeItem relies
     * on this same set of slots. Types are compared by identity.
     */
    public int count(ItemType type) {
        if (type == null || type.isEmpty()) return 0;
        int total = 0;
        for (ItemStack stack : mainSlots) {
            if (stack.item() == type) total = safeAdd(total, stack.count());
        }
        for (int i = 0; i < hotbar.size(); i++) {
            ItemStack stack = hotbar.stackAt(i);
            if (stack.item() == type) total = safeAdd(total, stack.count());
        }
        if (ammoSlot.item() == type) total = safeAdd(total, ammoSlot.count());
        return total;
    }

    public boolean removeBlock(ElroLia.Block type) {
        return removeBlock(type, 1);
    }

    public boolean removeBlock(ElroLia.Block type, int amount) {
        return removeItem(ItemType.fromBlock(type), amount);
    }

    public boolean removeItem(ItemType type, int amount) {
        if (type == null || type.isEmpty() || amount <= 0) return false;
        // The total is checked before anything changes, so a request that cannot be met in full
        // leaves every slot untouched and returns false.
        if (count(type) < amount) return false;

        int remaining = amount;
        // The hotbar is drained first, then the main grid, then the ammo slot. For example, 10
        // requested with 4 in a hotbar slot and 20 in a main slot takes 4, then 6.
        for (int slot = 0; slot < hotbar.size() && remaining > 0; slot++) {
            ItemStack stack = hotbar.stackAt(slot);
            if (stack.item() != type) continue;
            int removed = Math.min(remaining, stack.count());
            hotbar.setStackAt(slot, stack.remove(removed));
            remaining -= removed;
        }
        for (int i = 0; i < mainSlots.length && remaining > 0; i++) {
            ItemStack stack = mainSlots[i];
            if (stack.item() != type) continue;
            int removed = Math.min(remaining, stack.count());
            mainSlots[i] = stack.remove(removed);
            remaining -= removed;
        }
        if (ammoSlot.item() == type && remaining > 0) {
            int removed = Math.min(remaining, ammoSlot.count());
            ammoSlot = ammoSlot.remove(removed);
            remaining -= removed;
        }
        return true;
    }

    /** Consume one arrow from the ammo slot, never from normal inventory storage. */
    public ItemType takeOneAmmo() {
        // Only an arrow stack in the ammo slot is used. Otherwise AIR is returned and nothing
        // changes.
        if (!ammoSlot.item().isArrow()) return ItemType.AIR;
        ItemType type = ammoSlot.item();
        ammoSlot = ammoSlot.remove(1);
        return type;
    }

    public boolean removeFromHotbarSlot(int slot, int amount) {
        if (amount <= 0) return false;
        ItemStack stack = hotbar.stackAt(slot);
        // The whole amount must be present in that one slot. Asking for 5 from a stack of 3
        // removes nothing and returns false.
        if (stack.count() < amount) return false;
        hotbar.setStackAt(slot, stack.remove(amount));
        return true;
    }

    /** Stack in the given hotbar slot. */
    public ItemStack stackForHotbarSlot(int slot) {
        return hotbar.stackAt(slot);
    }

    /**
     * Bypasses the hotbar: partial main-grid stacks are topped up before empty main slots are
     * used, and the leftover is returned.
     */
    public int insertIntoMainSlots(ItemType type, int amount) {
        if (type == null || type.isEmpty() || amount <= 0) return Math.max(0, amount);

        int remaining = mergeMainItem(type, amount);
        return fillEmptyMainSlots(type, remaining);
    }

    /**
     * Uses four passes in order: merge into the hotbar, fill empty hotbar slots, merge into the
     * main grid, fill empty main slots. Each pass gets only what the previous one left.
     */
    public int insertIntoPlayerSlots(ItemType type, int amount) {
        if (type == null || type.isEmpty() || amount <= 0) return Math.max(0, amount);
        int remaining = hotbar.mergeItem(type, amount);
        remaining = hotbar.fillEmptySlots(type, remaining);
        remaining = mergeMainItem(type, remaining);
        return fillEmptyMainSlots(type, remaining);
    }

    public int insertIntoHotbar(ItemType type, int amount) {
        if (type == null || type.isEmpty() || amount <= 0) return Math.max(0, amount);
        int remaining = hotbar.mergeItem(type, amount);
        return hotbar.fillEmptySlots(type, remaining);
    }

    public int hotbarSlotCount() {
        return hotbar.size();
    }

    /** Canonical fixed-order view: hotbar, main grid, ammo, armor. */
    public List<SlotState> orderedSlots() {
        // The capacity is hotbar size + 27 main + 1 ammo + 4 armor, the same total that
        // restoreState requires.
        List<SlotState> slots = new ArrayList<>(hotbar.size() + MAIN_SLOTS + 1 + ARMOR_SLOTS);
        for (int slot = 0; slot < hotbar.size(); slot++) {
            slots.add(new SlotState(InventorySlotRef.Area.HOTBAR, slot, hotbar.stackAt(slot)));
        }
        for (int slot = 0; slot < mainSlots.length; slot++) {
            slots.add(new SlotState(InventorySlotRef.Area.INVENTORY, slot, mainSlots[slot]));
        }
        slots.add(new SlotState(InventorySlotRef.Area.AMMO, 0, ammoSlot));
        for (int slot = 0; slot < armorSlots.length; slot++) {
            slots.add(new SlotState(InventorySlotRef.Area.ARMOR, slot, armorSlots[slot]));
        }
        return List.copyOf(slots);
    }

    /** Pure value snapshot of all slots. Empty slots are represented explicitly. */
    public State snapshotState() {
        // Pairs the selected hotbar index with orderedSlots(), giving the exact shape restoreState
        // accepts.
        return new State(hotbar.selectedSlot(), orderedSlots());
    }

    /**
     * Replace all managed slots atomically; the whole snapshot is validated before any slot changes.
     */
    public void restoreState(State state) {
        Objects.requireNonNull(state, "state");
        // Both the selected index and the slot count are checked before any stack is read, so a
        // malformed snapshot throws and the inventory stays unchanged.
        if (state.selectedHotbarSlot() < 0 || state.selectedHotbarSlot() >= hotbar.size()) {
            throw new IllegalArgumentException("Selected hotbar slot is outside this inventory");
        }
        List<SlotState> supplied = state.slots();
        // With a 9-slot hotbar this is 9 + 27 + 1 + 4 = 41.
        int expectedCount = hotbar.size() + MAIN_SLOTS + 1 + ARMOR_SLOTS;
        if (supplied.size() != expectedCount) {
            throw new IllegalArgumentException("Inventory snapshot contains " + supplied.size()
                    + " slots; expected " + expectedCount);
        }

        ItemStack[] restoredHotbar = new ItemStack[hotbar.size()];
        ItemStack[] restoredMain = new ItemStack[MAIN_SLOTS];
        ItemStack[] restoredArmor = new ItemStack[ARMOR_SLOTS];
        ItemStack restoredAmmo = ItemStack.empty();

        // The cursor walks the supplied list in canonical order. requireSlot throws if an entry's
        // area or index does not match its position, so reordered snapshots are rejected.
        int cursor = 0;
        for (int slot = 0; slot < restoredHotbar.length; slot++) {
            restoredHotbar[slot] = requireSlot(supplied.get(cursor++), InventorySlotRef.Area.HOTBAR, slot);
        }
        for (int slot = 0; slot < restoredMain.length; slot++) {
            restoredMain[slot] = requireSlot(supplied.get(cursor++), InventorySlotRef.Area.INVENTORY, slot);
        }
        restoredAmmo = requireSlot(supplied.get(cursor++), InventorySlotRef.Area.AMMO, 0);
        // The ammo and armor rules that setAmmoSlot and setArmorSlot enforce by silently clearing
        // are enforced here by throwing, because nothing may be written until the whole snapshot
        // is valid.
        if (!restoredAmmo.isEmpty() && !restoredAmmo.item().isArrow()) {
            throw new IllegalArgumentException("Ammo slot contains a non-arrow item");
        }
        for (int slot = 0; slot < restoredArmor.length; slot++) {
            restoredArmor[slot] = requireSlot(supplied.get(cursor++), InventorySlotRef.Area.ARMOR, slot);
            if (!restoredArmor[slot].isEmpty() && !restoredArmor[slot].item().isArmor()) {
                throw new IllegalArgumentException("Armor slot contains a non-armor item");
            }
        }

        // Writes happen only after every validation has passed; this ordering is what makes the
        // restore all-or-nothing.
        for (int slot = 0; slot < restoredHotbar.length; slot++) {
            hotbar.setStackAt(slot, restoredHotbar[slot]);
        }
        System.arraycopy(restoredMain, 0, mainSlots, 0, restoredMain.length);
        ammoSlot = restoredAmmo;
        System.arraycopy(restoredArmor, 0, armorSlots, 0, restoredArmor.length);
        hotbar.selectSlot(state.selectedHotbarSlot());
    }

    public ItemStack ammoStack() { return ammoSlot; }

    public ItemStack stackForInventorySlot(int slot) {
        if (slot < 0 || slot >= mainSlots.length) return ItemStack.empty();
        return mainSlots[slot];
    }

    public void setInventorySlot(int slot, ItemStack stack) {
        if (slot < 0 || slot >= mainSlots.length) return;
        // Out-of-range indices are ignored, and null is stored as an empty stack.
        mainSlots[slot] = stack == null ? ItemStack.empty() : stack;
    }

    public void setHotbarSlot(int slot, ItemStack stack) {
        hotbar.setStackAt(slot, stack);
    }

    public void setAmmoSlot(ItemStack stack) {
        // A non-arrow stack clears the ammo slot instead of being stored there.
        if (stack == null || stack.isEmpty()) ammoSlot = ItemStack.empty();
        else ammoSlot = stack.item().isArrow() ? stack : ItemStack.empty();
    }

    public ItemStack armorStack(int slot) {
        if (slot < 0 || slot >= armorSlots.length) return ItemStack.empty();
        return armorSlots[slot];
    }

    public void setArmorSlot(int slot, ItemStack stack) {
        if (slot < 0 || slot >= armorSlots.length) return;
        // A non-armor stack clears the armor slot instead of being stored there.
        if (stack == null || stack.isEmpty()) armorSlots[slot] = ItemStack.empty();
        else armorSlots[slot] = stack.item().isArmor() ? stack : ItemStack.empty();
    }

    /** Aggregated player-owned inventory across managed slots. */
    public Map<ItemType, Integer> snapshot() {
        // Unlike count, this tally includes armor. Counts of the same type from several slots are
        // merged with safeAdd.
        EnumMap<ItemType, Integer> counts = new EnumMap<>(ItemType.class);
        if (!ammoSlot.isEmpty()) counts.merge(ammoSlot.item(), ammoSlot.count(), Inventory::safeAdd);
        for (ItemStack stack : armorSlots) {
            if (!stack.isEmpty()) counts.merge(stack.item(), stack.count(), Inventory::safeAdd);
        }
        for (ItemStack stack : mainSlots) {
            if (!stack.isEmpty()) counts.merge(stack.item(), stack.count(), Inventory::safeAdd);
        }
        for (int i = 0; i < hotbar.size(); i++) {
            ItemStack stack = hotbar.stackAt(i);
            if (!stack.isEmpty()) counts.merge(stack.item(), stack.count(), Inventory::safeAdd);
        }
        // Returns an unmodifiable copy that later inventory changes do not affect.
        return Map.copyOf(counts);
    }

    private int mergeMainItem(ItemType type, int amount) {
        if (amount <= 0) return 0;
        int remaining = amount;
        for (int i = 0; i < mainSlots.length && remaining > 0; i++) {
            ItemStack stack = mainSlots[i];
            if (stack.item() != type || stack.isFull()) continue;
            // Adds only up to the free room in the stack. If maxStackSize is 64 and a slot holds
            // 50, at most 14 go there.
            int added = Math.min(remaining, type.maxStackSize() - stack.count());
            mainSlots[i] = stack.add(added);
            remaining -= added;
        }
        return remaining;
    }

    private int fillEmptyMainSlots(ItemType type, int amount) {
        if (amount <= 0) return 0;
        int remaining = amount;
        for (int i = 0; i < mainSlots.length && remaining > 0; i++) {
            if (!mainSlots[i].isEmpty()) continue;
            // Each empty slot takes at most one full stack. If maxStackSize is 64, an amount of
            // 100 becomes stacks of 64 and 36.
            int placed = Math.min(remaining, type.maxStackSize());
            mainSlots[i] = new ItemStack(type, placed);
            remaining -= placed;
        }
        return remaining;
    }

    private static int safeAdd(int current, int amount) {
        // Adds in long arithmetic and clamps at Integer.MAX_VALUE, so 2,000,000,000 + 500,000,000
        // gives Integer.MAX_VALUE instead of wrapping negative.
        long total = (long) current + amount;
        return total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    private static ItemStack requireSlot(SlotState supplied, InventorySlotRef.Area expectedArea, int expectedSlot) {
        Objects.requireNonNull(supplied, "inventory slot");
        // Each supplied entry must carry the area and index its list position implies. Any
        // mismatch throws and names the entry that was expected.
        if (supplied.area() != expectedArea || supplied.slot() != expectedSlot) {
            throw new IllegalArgumentException("Inventory slots are not in canonical order; expected "
                    + expectedArea + "[" + expectedSlot + "]");
        }
        return supplied.stack();
    }
}
