/*
 * Checks CraftingGrid and CraftingRecipes. A 2x2 or 3x3 grid of stacks is matched against shaped
 * and shapeless recipes, and result() returns the output stack. consumeFor takes one item from
 * each ingredient slot, but only while the grid still matches the result asked for. The static
 * match and consume methods work on raw arrays and return nothing for malformed input.
 */
package com.elrolia.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CraftingRecipesTest {
    /** Fills a grid row-major from a pattern: W wood, S stone, I iron ingot, s stick, G glass, A arrow, D magic dust. */
    private static CraftingGrid grid(String pattern) {
        CraftingGrid grid = new CraftingGrid();
        // A nine-character pattern builds a 3x3 grid and any other length builds a 2x2; slots are
        // filled row by row.
        int side = pattern.length() == 9 ? 3 : 2;
        grid.resize(side, side);
        for (int slot = 0; slot < pattern.length(); slot++) {
            ItemType item = switch (pattern.charAt(slot)) {
                case 'W' -> ItemType.WOOD;
                case 'S' -> ItemType.STONE;
                case 'I' -> ItemType.IRON_INGOT;
                case 's' -> ItemType.STICK;
                case 'G' -> ItemType.GLASS;
                case 'A' -> ItemType.ARROW;
                case 'D' -> ItemType.MAGIC_DUST;
                // Any other character, such as '.', leaves the slot empty.
                default -> ItemType.AIR;
            };
            // Each ingredient slot gets 2 items, so one craft leaves 1 in each slot and a second
            // craft is still possible.
            grid.setStackAt(slot, item == ItemType.AIR ? ItemStack.empty() : new ItemStack(item, 2));
        }
        return grid;
    }

    private static void assertCrafts(String pattern, ItemType item, int count) {
        assertEquals(new ItemStack(item, count), grid(pattern).result(), pattern);
    }

    @Test
    void personalGridCraftsWorkbenchAndSticksAndConsumesOneOfEachIngredient() {
        assertCrafts("WWWW", ItemType.WORKBENCH, 1);
        // ".W.W" puts wood in slots 1 and 3, the right-hand column, which yields 10 sticks.
        CraftingGrid sticks = grid(".W.W");
        assertEquals(new ItemStack(ItemType.STICK, 10), sticks.result());
        assertTrue(sticks.consumeFor(ItemType.STICK));
        assertEquals(new ItemStack(ItemType.WOOD, 1), sticks.stackAt(1));
        assertEquals(new ItemStack(ItemType.WOOD, 1), sticks.stackAt(3));
        assertTrue(sticks.stackAt(0).isEmpty());
    }

    @Test
    void workbenchGridRecipes() {
        assertCrafts("WWW.s..s.", ItemType.WOOD_PICK, 1);
        assertCrafts("SSS.s..s.", ItemType.STONE_PICK, 1);
        assertCrafts("III.s..s.", ItemType.IRON_PICK, 1);
        assertCrafts(".W..W..s.", ItemType.WOOD_SWORD, 1);
        assertCrafts(".S..S..s.", ItemType.STONE_SWORD, 1);
        assertCrafts(".I..I..s.", ItemType.IRON_SWORD, 1);
        // The bucket shape matches both in the top two rows and one row lower.
        assertCrafts("I.I.I....", ItemType.BUCKET, 1);
        assertCrafts("...I.I.I.", ItemType.BUCKET, 1);
        assertCrafts("s.sssss.s", ItemType.LADDER, 3);
        assertCrafts("SSSSWSSSS", ItemType.CAMPFIRE, 1);
        assertCrafts("GGGG.GGGG", ItemType.WINDOW, 9);
        // The 2x2 recipes also match anywhere inside the 3x3 grid.
        assertCrafts("....WW.WW", ItemType.WORKBENCH, 1);
        // ".....W..W" puts wood in slots 5 and 8, the lower right column.
        assertCrafts(".....W..W", ItemType.STICK, 10);
    }

    @Test
    void strayMixedOrMisplacedIngredientsMatchNothing() {
        // Each of these grids fails for the single reason given in its message.
        assertTrue(grid("WWW.s..sW").result().isEmpty(), "extra item outside the pattern");
        assertTrue(grid("WSW.s..s.").result().isEmpty(), "mixed pick head");
        assertTrue(grid("WW..").result().isEmpty(), "wood side by side is no stick recipe");
        assertTrue(grid("I.I.I.I..").result().isEmpty(), "broken bucket shape");
        assertTrue(grid("SSSS.SSSS").result().isEmpty(), "campfire needs wood in the centre");
    }

    @Test
    void magicalArrowIsShapelessInEitherGridButTakesExactlyOneOfEach() {
        // One dust and one arrow make a magical arrow in any position and in either grid size; two
        // arrows with a dust, or an arrow alone, make nothing.
        assertCrafts("D..A", ItemType.MAGICAL_ARROW, 1);
        assertCrafts("A.......D", ItemType.MAGICAL_ARROW, 1);
        assertTrue(grid("ADA.").result().isEmpty());
        assertTrue(grid("A...").result().isEmpty());
    }

    @Test
    void consumeRematchesTheGridAndRefusesAnotherResult() {
        CraftingGrid grid = grid("WWWW");
        // Asking for sticks from a workbench layout is refused, and every slot keeps its 2 wood.
        assertFalse(grid.consumeFor(ItemType.STICK));
        assertEquals(new ItemStack(ItemType.WOOD, 2), grid.stackAt(0), "a refused craft leaves the grid");
        // With 2 wood per slot, two workbench crafts succeed; the third finds the grid empty.
        assertTrue(grid.consumeFor(ItemType.WORKBENCH));
        assertTrue(grid.consumeFor(ItemType.WORKBENCH));
        assertTrue(grid.result().isEmpty());
        assertFalse(grid.consumeFor(ItemType.WORKBENCH), "nothing left to craft from");
    }

    @Test
    void invalidGridsMatchNothing() {
        ItemStack wood = new ItemStack(ItemType.WOOD, 1);
        // Four stacks for a 3x3 grid, a null slot, a null array, and three stacks for a 2x2
        // consume are all rejected without a result.
        assertTrue(CraftingRecipes.match(new ItemStack[] {wood, wood, wood, wood}, 3, 3).isEmpty());
        assertTrue(CraftingRecipes.match(new ItemStack[] {wood, wood, wood, null}, 2, 2).isEmpty());
        assertTrue(CraftingRecipes.match(null, 2, 2).isEmpty());
        assertFalse(CraftingRecipes.consume(new ItemStack[] {wood, wood, wood}, 2, 2, ItemType.WORKBENCH));
    }
}
