/*
 * Decides whether a held item can break a block and how long breaking takes. canMine first
 * requires a solid block, a ladder, a campfire or a breakable prop, then compares miningPowerFor
 * with the block's toughness. breakSeconds scales a base time by the first matching tool rule.
 * Both methods treat a null item as AIR.
 */
package com.elrolia.engine;

import com.elrolia.inventory.ItemType;
import com.elrolia.world.ElroLia;

/**
 * Decides which blocks a held item can mine and scales break time by tool and block toughness.
 */
final class MiningRules {

  static final double WOOD_PICK_SOFT_BLOCK_BREAK_MULTIPLIER = 0.65;
  static final double STONE_PICK_SOFT_BLOCK_BREAK_MULTIPLIER = 0.50;
  static final double IRON_PICK_SOFT_BLOCK_BREAK_MULTIPLIER = 0.40;
  static final double IRON_PICK_HARD_BLOCK_BREAK_MULTIPLIER = 0.65;
  /**
   * Doubles the time for a tool working at the top of what it can mine.
   */
  static final double SLOW_TIER_BREAK_MULTIPLIER = 2.0;

  private MiningRules() {
  }

  static boolean canMine(ItemType heldItem, ElroLia.Block block) {
    if (!(block.isSolid()
        || block == ElroLia.Block.LADDER
        || block == ElroLia.Block.CAMPFIRE
        || block.isBreakableProp())) {
      return false;
    }
    return miningPowerFor(heldItem) >= block.toughness();
  }

  static double breakSeconds(ItemType heldItem, int blockToughness, double baseSeconds) {
    ItemType item = heldItem == null ? ItemType.AIR : heldItem;
    double seconds = baseSeconds;
    // The first matching rule wins.
    if (usesBareHandMining(item) && blockToughness == 2) {
      seconds *= SLOW_TIER_BREAK_MULTIPLIER;
    } else if (item == ItemType.WOOD_PICK && blockToughness == 3) {
      seconds *= SLOW_TIER_BREAK_MULTIPLIER;
    } else if (item == ItemType.IRON_PICK && blockToughness <= 2) {
      seconds *= IRON_PICK_SOFT_BLOCK_BREAK_MULTIPLIER;
    } else if (item == ItemType.IRON_PICK) {
      seconds *= IRON_PICK_HARD_BLOCK_BREAK_MULTIPLIER;
    } else if (item == ItemType.STONE_PICK && blockToughness <= 1) {
      seconds *= STONE_PICK_SOFT_BLOCK_BREAK_MULTIPLIER;
    } else if (item == ItemType.WOOD_PICK && blockToughness <= 1) {
      seconds *= WOOD_PICK_SOFT_BLOCK_BREAK_MULTIPLIER;
    }
    return seconds;
  }

  private static int miningPowerFor(ItemType heldItem) {
    ItemType item = heldItem == null ? ItemType.AIR : heldItem;
    if (usesBareHandMining(item)) {
      // Empty hands and held blocks mine with power 2.
      return 2;
    }
    if (item == ItemType.WOOD_PICK || item == ItemType.STONE_PICK) {
      // Wood and stone picks both mine with power 3.
      return 3;
    }
    // Every other item uses its own mining power.
    return item.miningPower();
  }

  private static boolean usesBareHandMining(ItemType item) {
    return item == ItemType.AIR || item.isBlockItem();
  }
}
