/*
 * Decides what a crafting grid produces and takes the ingredients when that result is crafted.
 * Both match and consume run the same lookup, matchRecipe, which checks the grid and then tries
 * each recipe in a fixed order, returning the first hit as a result stack plus the slots it uses.
 * consume runs the lookup again rather than trusting an earlier match, so it only takes items when
 * the grid still makes the requested item. Slots are read row-major, with index = row * columns +
 * col.
 */
package com.elrolia.inventory;

import java.util.Arrays;

public final class CraftingRecipes {
    private CraftingRecipes() {
    }

    /**
     * Returns an empty stack when the grid is invalid or no recipe fits.
     */
    public static ItemStack match(ItemStack[] slots, int columns, int rows) {
        RecipeMatch match = matchRecipe(slots, columns, rows);
        return match == null ? ItemStack.empty() : match.result();
    }

    /**
     * Fails with no change if the grid no longer yields the given item type.
     */
    public static boolean consume(ItemStack[] slots, int columns, int rows, ItemType result) {
        RecipeMatch match = matchRecipe(slots, columns, rows);
        if (match == null || match.result().item() != result) {
            return false;
        }
        // Matching checks item types and not counts, so each used slot loses exactly one item
        // however large its stack; a slot of five wood keeps four.
        for (int slot : match.consumedSlots()) {
            slots[slot] = slots[slot].remove(1);
        }
        return true;
    }

    /**
     * The first recipe that fits wins, in this order: picks, swords, bucket, ladder, workbench,
     * campfire, window, magical arrow, stick. Each shaped recipe also needs every slot outside its
     * pattern to be empty, so a fuller grid falls through to later checks instead of partly
     * matching.
     */
    private static RecipeMatch matchRecipe(ItemStack[] slots, int columns, int rows) {
        if (!validGrid(slots, columns, rows)) {
            return null;
        }

        RecipeMatch pick = matchPickRecipe(slots, columns, rows, ItemType.WOOD, ItemType.WOOD_PICK);
        if (pick != null) {
            return pick;
        }
        pick = matchPickRecipe(slots, columns, rows, ItemType.STONE, ItemType.STONE_PICK);
        if (pick != null) {
            return pick;
        }
        pick = matchPickRecipe(slots, columns, rows, ItemType.IRON_INGOT, ItemType.IRON_PICK);
        if (pick != null) {
            return pick;
        }

        RecipeMatch sword = matchSwordRecipe(slots, columns, rows, ItemType.WOOD, ItemType.WOOD_SWORD);
        if (sword != null) {
            return sword;
        }
        sword = matchSwordRecipe(slots, columns, rows, ItemType.STONE, ItemType.STONE_SWORD);
        if (sword != null) {
            return sword;
        }
        sword = matchSwordRecipe(slots, columns, rows, ItemType.IRON_INGOT, ItemType.IRON_SWORD);
        if (sword != null) {
            return sword;
        }

        RecipeMatch bucket = matchBucketRecipe(slots, columns, rows);
        if (bucket != null) {
            return bucket;
        }

        RecipeMatch ladder = matchLadderRecipe(slots, columns, rows);
        if (ladder != null) {
            return ladder;
        }

        RecipeMatch workbench = matchWorkbenchRecipe(slots, columns, rows);
        if (workbench != null) {
            return workbench;
        }

        RecipeMatch campfire = matchCampfireRecipe(slots, columns, rows);
        if (campfire != null) {
            return campfire;
        }

        RecipeMatch window = matchWindowRecipe(slots, columns, rows);
        if (window != null) {
            return window;
        }

        RecipeMatch magicalArrow = matchMagicalArrowRecipe(slots);
        if (magicalArrow != null) {
            return magicalArrow;
        }

        return matchStickRecipe(slots, columns, rows);
    }

    // Shapeless: exactly one arrow and one magic dust anywhere in the grid.
    private static RecipeMatch matchMagicalArrowRecipe(ItemStack[] slots) {
        // Each stays -1 until the first item of that type is found; the check after the loop needs
        // both to be set.
        int arrowSlot = -1;
        int dustSlot = -1;
        for (int slot = 0; slot < slots.length; slot++) {
            ItemType item = itemAt(slots, slot);
            if (item == ItemType.AIR) {
                continue;
            }
            // A second arrow or dust falls to the else branch, as does any other item, so the grid
            // must hold exactly these two items.
            if (item == ItemType.ARROW && arrowSlot < 0) {
                arrowSlot = slot;
            } else if (item == ItemType.MAGIC_DUST && dustSlot < 0) {
                dustSlot = slot;
            } else {
                return null;
            }
        }
        if (arrowSlot < 0 || dustSlot < 0) {
            return null;
        }
        return new RecipeMatch(new ItemStack(ItemType.MAGICAL_ARROW, 1), new int[] {arrowSlot, dustSlot});
    }

    /**
     * Read as a three-wide grid, slot 4 is the centre, which must hold wood while the eight slots
     * around it hold stone.
     */
    private static RecipeMatch matchCampfireRecipe(ItemStack[] slots, int columns, int rows) {
        if (columns != CraftingGrid.WORKBENCH_COLUMNS || rows != CraftingGrid.WORKBENCH_ROWS) {
            return null;
        }
        int[] filledSlots = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8};
        if (!onlySlotsFilled(slots, filledSlots)) {
            return null;
        }
        for (int slot : filledSlots) {
            ItemType required = slot == 4 ? ItemType.WOOD : ItemType.STONE;
            if (itemAt(slots, slot) != required) {
                return null;
            }
        }
        return new RecipeMatch(new ItemStack(ItemType.CAMPFIRE, 1), filledSlots);
    }

    private static RecipeMatch matchWindowRecipe(ItemStack[] slots, int columns, int rows) {
        if (columns != CraftingGrid.WORKBENCH_COLUMNS || rows != CraftingGrid.WORKBENCH_ROWS) {
            return null;
        }
        // Every slot except the centre, slot 4, must hold glass; all eight are used and nine
        // windows are made.
        int[] filledSlots = new int[] {0, 1, 2, 3, 5, 6, 7, 8};
        if (!onlySlotsFilled(slots, filledSlots)) {
            return null;
        }
        for (int slot : filledSlots) {
            if (itemAt(slots, slot) != ItemType.GLASS) {
                return null;
            }
        }
        return new RecipeMatch(new ItemStack(ItemType.WINDOW, 9), filledSlots);
    }

    private static RecipeMatch matchPickRecipe(ItemStack[] slots, int columns, int rows, ItemType headItem, ItemType result) {
        if (columns != CraftingGrid.WORKBENCH_COLUMNS || rows != CraftingGrid.WORKBENCH_ROWS) {
            return null;
        }
        // Read as a three-wide grid, this is the full top row as the head plus a handle at slots 4
        // and 7 down the middle column.
        int[] filledSlots = new int[] {0, 1, 2, 4, 7};
        if (!onlySlotsFilled(slots, filledSlots)) {
            return null;
        }
        if (itemAt(slots, 0) != headItem || itemAt(slots, 1) != headItem || itemAt(slots, 2) != headItem
                || itemAt(slots, 4) != ItemType.STICK || itemAt(slots, 7) != ItemType.STICK) {
            return null;
        }
        return new RecipeMatch(new ItemStack(result, 1), filledSlots);
    }

    private static RecipeMatch matchSwordRecipe(ItemStack[] slots, int columns, int rows, ItemType bladeItem, ItemType result) {
        if (columns != CraftingGrid.WORKBENCH_COLUMNS || rows != CraftingGrid.WORKBENCH_ROWS) {
            return null;
        }
        // The middle column: two blade items at slots 1 and 4 over a stick at slot 7.
        int[] filledSlots = new int[] {1, 4, 7};
        if (!onlySlotsFilled(slots, filledSlots)) {
            return null;
        }
        if (itemAt(slots, 1) != bladeItem || itemAt(slots, 4) != bladeItem || itemAt(slots, 7) != ItemType.STICK) {
            return null;
        }
        return new RecipeMatch(new ItemStack(result, 1), filledSlots);
    }

    private static RecipeMatch matchBucketRecipe(ItemStack[] slots, int columns, int rows) {
        if (columns != CraftingGrid.WORKBENCH_COLUMNS || rows != CraftingGrid.WORKBENCH_ROWS) {
            return null;
        }
        // Tries each pair of neighbouring rows, so the shape may sit at the top or bottom; in a
        // 3x3 grid, topRow 1 gives slots 3, 5 and 7.
        for (int topRow = 0; topRow <= rows - 2; topRow++) {
            int topLeft = index(0, topRow, columns);
            int topRight = index(2, topRow, columns);
            int point = index(1, topRow + 1, columns);
            int[] filledSlots = new int[] {topLeft, topRight, point};
            if (!onlySlotsFilled(slots, filledSlots)) {
                continue;
            }
            if (itemAt(slots, topLeft) == ItemType.IRON_INGOT
                    && itemAt(slots, topRight) == ItemType.IRON_INGOT
                    && itemAt(slots, point) == ItemType.IRON_INGOT) {
                return new RecipeMatch(new ItemStack(ItemType.BUCKET, 1), filledSlots);
            }
        }
        return null;
    }

    private static RecipeMatch matchLadderRecipe(ItemStack[] slots, int columns, int rows) {
        if (columns != CraftingGrid.WORKBENCH_COLUMNS || rows != CraftingGrid.WORKBENCH_ROWS) {
            return null;
        }
        // Read as a three-wide grid, this fills the two side columns and the middle row and leaves
        // slots 1 and 7 empty.
        int[] filledSlots = new int[] {0, 2, 3, 4, 5, 6, 8};
        if (!onlySlotsFilled(slots, filledSlots)) {
            return null;
        }
        for (int slot : filledSlots) {
            if (itemAt(slots, slot) != ItemType.STICK) {
                return null;
            }
        }
        return new RecipeMatch(new ItemStack(ItemType.LADDER, 3), filledSlots);
    }

    private static RecipeMatch matchWorkbenchRecipe(ItemStack[] slots, int columns, int rows) {
        // Unlike most shaped recipes this one takes any valid size, so it can also be made in the
        // 2x2 personal grid.
        if (columns < 2 || rows < 2) {
            return null;
        }
        // Tries every 2x2 window; in a 3x3 grid there are four, and row 1, col 1 gives slots 4, 5,
        // 7 and 8.
        for (int row = 0; row <= rows - 2; row++) {
            for (int col = 0; col <= columns - 2; col++) {
                int topLeft = index(col, row, columns);
                int topRight = index(col + 1, row, columns);
                int bottomLeft = index(col, row + 1, columns);
                int bottomRight = index(col + 1, row + 1, columns);
                int[] filledSlots = new int[] {topLeft, topRight, bottomLeft, bottomRight};
                if (!onlySlotsFilled(slots, filledSlots)) {
                    continue;
                }
                if (itemAt(slots, topLeft) == ItemType.WOOD && itemAt(slots, topRight) == ItemType.WOOD
                        && itemAt(slots, bottomLeft) == ItemType.WOOD && itemAt(slots, bottomRight) == ItemType.WOOD) {
                    return new RecipeMatch(new ItemStack(ItemType.WORKBENCH, 1), filledSlots);
                }
            }
        }
        return null;
    }

    private static RecipeMatch matchStickRecipe(ItemStack[] slots, int columns, int rows) {
        // Any grid with two or more rows and any column count is accepted; all such grids already
        // passed validGrid.
        if (rows < 2) {
            return null;
        }
        // Two wood stacked in one column anywhere; in a 2x2 grid, wood in slots 1 and 3 matches at
        // col 1 and yields ten sticks.
        for (int row = 0; row <= rows - 2; row++) {
            for (int col = 0; col < columns; col++) {
                int top = index(col, row, columns);
                int bottom = index(col, row + 1, columns);
                int[] filledSlots = new int[] {top, bottom};
                if (!onlySlotsFilled(slots, filledSlots)) {
                    continue;
                }
                if (itemAt(slots, top) == ItemType.WOOD && itemAt(slots, bottom) == ItemType.WOOD) {
                    return new RecipeMatch(new ItemStack(ItemType.STICK, 10), filledSlots);
                }
            }
        }
        return null;
    }

    // True when exactly the given slots hold items and every other slot is empty.
    private static boolean onlySlotsFilled(ItemStack[] slots, int[] filledSlots) {
        // Each slot is checked against the whole list, so a slot listed twice behaves the same as
        // one listed once.
        for (int slot = 0; slot < slots.length; slot++) {
            boolean shouldBeFilled = false;
            for (int filledSlot : filledSlots) {
                if (slot == filledSlot) {
                    shouldBeFilled = true;
                    break;
                }
            }
            if (shouldBeFilled) {
                if (slots[slot].isEmpty()) {
                    return false;
                }
            } else if (!slots[slot].isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static ItemType itemAt(ItemStack[] slots, int slot) {
        // Empty stacks read as AIR, so recipe checks compare types and never need a separate
        // emptiness test.
        return slots[slot].isEmpty() ? ItemType.AIR : slots[slot].item();
    }

    private static int index(int col, int row, int columns) {
        return row * columns + col;
    }

    private static boolean validGrid(ItemStack[] slots, int columns, int rows) {
        // Rejects a null array, null entries and any length that disagrees with columns * rows;
        // only 2 or 3 columns and rows pass, so later index math stays in bounds.
        return slots != null
                && slots.length == columns * rows
                && (columns == 2 || columns == 3)
                && (rows == 2 || rows == 3)
                && Arrays.stream(slots).noneMatch(item -> item == null);
    }

    /**
     * consumedSlots lists the grid indices that lose one item each when the result is crafted.
     */
    private record RecipeMatch(ItemStack result, int[] consumedSlots) {
    }

    /**
     * Same as match, using the personal grid's size constants.
     */
    public static ItemStack match2x2(ItemStack[] slots) {
        return match(slots, CraftingGrid.PERSONAL_COLUMNS, CraftingGrid.PERSONAL_ROWS);
    }

    public static boolean consume2x2(ItemStack[] slots, ItemType result) {
        return consume(slots, CraftingGrid.PERSONAL_COLUMNS, CraftingGrid.PERSONAL_ROWS, result);
    }
}
