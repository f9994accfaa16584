/*
 * Checks MiningRules on two questions: whether a held item may break a block (canMine), and how
 * many seconds the break takes (breakSeconds). breakSeconds works from the held item, the block's
 * toughness and a multiplier. The cases cover empty hands, given as null or AIR, the three pick
 * tiers, a held block item, weak items such as a stick or a sword, and blocks that are not solid.
 */
package com.elrolia.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrolia.inventory.ItemType;
import com.elrolia.world.ElroLia.Block;
import org.junit.jupiter.api.Test;

class MiningRulesTest {
    /**
     * Passes the block's toughness with a multiplier of 1.0, so each expected value is the rule's
     * raw time in seconds.
     */
    private static double seconds(ItemType held, Block block) {
        return MiningRules.breakSeconds(held, block.toughness(), 1.0);
    }

    @Test
    void bareHandsMineDirtAndStoneButNotObsidian() {
        // Both null and ItemType.AIR count as an empty hand; by hand, dirt takes 1.0 s and stone
        // 2.0 s.
        assertTrue(MiningRules.canMine(null, Block.DIRT));
        assertEquals(1.0, seconds(null, Block.DIRT));
        assertTrue(MiningRules.canMine(ItemType.AIR, Block.STONE));
        assertEquals(2.0, seconds(ItemType.AIR, Block.STONE), "stone is slow by hand");
        assertFalse(MiningRules.canMine(ItemType.AIR, Block.OBSIDIAN));
    }

    @Test
    void everyPickMinesObsidianAndBreakTimesFollowTheTierTable() {
        for (ItemType pick : new ItemType[] {ItemType.WOOD_PICK, ItemType.STONE_PICK, ItemType.IRON_PICK}) {
            assertTrue(MiningRules.canMine(pick, Block.OBSIDIAN), pick.name());
        }
        // Rows: wood, stone, iron pick; columns: toughness 1 (dirt), 2 (stone), 3 (obsidian).
        double[][] expected = {{0.65, 1.0, 2.0}, {0.50, 1.0, 1.0}, {0.40, 0.40, 0.65}};
        ItemType[] picks = {ItemType.WOOD_PICK, ItemType.STONE_PICK, ItemType.IRON_PICK};
        Block[] blocks = {Block.DIRT, Block.STONE, Block.OBSIDIAN};
        for (int p = 0; p < picks.length; p++) {
            for (int b = 0; b < blocks.length; b++) {
                // The 1e-9 tolerance absorbs floating-point error in the computed times. For
                // example, the stone pick takes 1.0 s on both stone and obsidian, while the iron
                // pick takes 0.40 s on both dirt and stone.
                assertEquals(expected[p][b], seconds(picks[p], blocks[b]), 1e-9, picks[p] + " on " + blocks[b]);
            }
        }
    }

    @Test
    void heldBlocksMineLikeHandsWhileOtherItemsUseTheirOwnPower() {
        // A placeable block item in hand acts as a bare hand, so iron ore takes 2.0 s, the same as
        // stone by hand.
        assertTrue(MiningRules.canMine(ItemType.DIRT, Block.IRON_ORE));
        assertEquals(2.0, seconds(ItemType.DIRT, Block.IRON_ORE));
        // A stick or a sword has power 1: soft blocks only, at base speed.
        assertFalse(MiningRules.canMine(ItemType.STICK, Block.STONE));
        assertTrue(MiningRules.canMine(ItemType.WOOD_SWORD, Block.DIRT));
        assertEquals(1.0, seconds(ItemType.WOOD_SWORD, Block.DIRT));
    }

    @Test
    void onlySolidBlocksLaddersCampfiresAndPropsCanBeMined() {
        // Air and water refuse even the strongest pick; the loop below passes null as the held
        // item, so these blocks can be mined by hand.
        assertFalse(MiningRules.canMine(ItemType.IRON_PICK, Block.AIR));
        assertFalse(MiningRules.canMine(ItemType.IRON_PICK, Block.WATER));
        for (Block block : new Block[] {Block.LADDER, Block.CAMPFIRE, Block.TULIP, Block.COCONUT}) {
            assertTrue(MiningRules.canMine(null, block), block.name());
        }
    }
}
