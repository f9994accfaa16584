/*
 * Defines every inventory item, from the empty-slot AIR through placeable block items to tools,
 * ammunition, materials and food. Each constant carries a numeric id, a display name, an optional
 * placed block, an RGB icon colour, a mining power and a stack limit. Two static tables are built
 * after the constants: an ordered list of obtainable items that drives block-to-item lookups and
 * indexed browsing, and an immutable id map, used by fromId, that also accepts one legacy id.
 * Class initialization fails if two constants share an id.
 */
package com.elrolia.inventory;

import com.elrolia.world.ElroLia;

import java.util.HashMap;
import java.util.Map;

/**
 * Inventory item catalog. Collectible blocks appear as block items; AIR is the
 * empty-slot sentinel. Conversion between blocks and items happens via
 * {@link #fromBlock}/{@link #block()}.
 */
public enum ItemType {
    /**
     * AIR has id 0 and no block; isEmpty tests for it by identity, and the lookup methods below
     * return it to mean "no item".
     */
    AIR    (0,                  "Air",        null,                    0.0f, 0.0f, 0.0f),
    /**
     * Block items copy their id, name and icon colour from the matching block, so block ids must
     * never equal the fixed ids given to non-block items below, or indexItemsById aborts class
     * loading.
     */
    GRASS  (ElroLia.Block.GRASS.id(),  ElroLia.Block.GRASS.displayName(),  ElroLia.Block.GRASS,  ElroLia.Block.GRASS.iconRed(),  ElroLia.Block.GRASS.iconGreen(),  ElroLia.Block.GRASS.iconBlue()),
    DIRT   (ElroLia.Block.DIRT.id(),   ElroLia.Block.DIRT.displayName(),   ElroLia.Block.DIRT,   ElroLia.Block.DIRT.iconRed(),   ElroLia.Block.DIRT.iconGreen(),   ElroLia.Block.DIRT.iconBlue()),
    STONE  (ElroLia.Block.STONE.id(),  ElroLia.Block.STONE.displayName(),  ElroLia.Block.STONE,  ElroLia.Block.STONE.iconRed(),  ElroLia.Block.STONE.iconGreen(),  ElroLia.Block.STONE.iconBlue()),
    SAND   (ElroLia.Block.SAND.id(),   ElroLia.Block.SAND.displayName(),   ElroLia.Block.SAND,   ElroLia.Block.SAND.iconRed(),   ElroLia.Block.SAND.iconGreen(),   ElroLia.Block.SAND.iconBlue()),
    WOOD   (ElroLia.Block.WOOD.id(),   ElroLia.Block.WOOD.displayName(),   ElroLia.Block.WOOD,   ElroLia.Block.WOOD.iconRed(),   ElroLia.Block.WOOD.iconGreen(),   ElroLia.Block.WOOD.iconBlue()),
    LEAVES (ElroLia.Block.LEAVES.id(), ElroLia.Block.LEAVES.displayName(), ElroLia.Block.LEAVES, ElroLia.Block.LEAVES.iconRed(), ElroLia.Block.LEAVES.iconGreen(), ElroLia.Block.LEAVES.iconBlue()),
    WORKBENCH(ElroLia.Block.WORKBENCH.id(), ElroLia.Block.WORKBENCH.displayName(), ElroLia.Block.WORKBENCH, ElroLia.Block.WORKBENCH.iconRed(), ElroLia.Block.WORKBENCH.iconGreen(), ElroLia.Block.WORKBENCH.iconBlue()),
    OBSIDIAN(ElroLia.Block.OBSIDIAN.id(), ElroLia.Block.OBSIDIAN.displayName(), ElroLia.Block.OBSIDIAN, ElroLia.Block.OBSIDIAN.iconRed(), ElroLia.Block.OBSIDIAN.iconGreen(), ElroLia.Block.OBSIDIAN.iconBlue()),
    IRON_ORE(ElroLia.Block.IRON_ORE.id(), ElroLia.Block.IRON_ORE.displayName(), ElroLia.Block.IRON_ORE, ElroLia.Block.IRON_ORE.iconRed(), ElroLia.Block.IRON_ORE.iconGreen(), ElroLia.Block.IRON_ORE.iconBlue()),
    COAL_ORE(ElroLia.Block.COAL_ORE.id(), ElroLia.Block.COAL_ORE.displayName(), ElroLia.Block.COAL_ORE, ElroLia.Block.COAL_ORE.iconRed(), ElroLia.Block.COAL_ORE.iconGreen(), ElroLia.Block.COAL_ORE.iconBlue()),
    LADDER (ElroLia.Block.LADDER.id(), ElroLia.Block.LADDER.displayName(), ElroLia.Block.LADDER, ElroLia.Block.LADDER.iconRed(), ElroLia.Block.LADDER.iconGreen(), ElroLia.Block.LADDER.iconBlue()),
    TULIP  (ElroLia.Block.TULIP.id(),  ElroLia.Block.TULIP.displayName(),  ElroLia.Block.TULIP,  ElroLia.Block.TULIP.iconRed(),  ElroLia.Block.TULIP.iconGreen(),  ElroLia.Block.TULIP.iconBlue()),
    ROSE   (ElroLia.Block.ROSE.id(),   ElroLia.Block.ROSE.displayName(),   ElroLia.Block.ROSE,   ElroLia.Block.ROSE.iconRed(),   ElroLia.Block.ROSE.iconGreen(),   ElroLia.Block.ROSE.iconBlue()),
    SUNFLOWER(ElroLia.Block.SUNFLOWER.id(), ElroLia.Block.SUNFLOWER.displayName(), ElroLia.Block.SUNFLOWER, ElroLia.Block.SUNFLOWER.iconRed(), ElroLia.Block.SUNFLOWER.iconGreen(), ElroLia.Block.SUNFLOWER.iconBlue()),
    POPPY  (ElroLia.Block.POPPY.id(),  ElroLia.Block.POPPY.displayName(),  ElroLia.Block.POPPY,  ElroLia.Block.POPPY.iconRed(),  ElroLia.Block.POPPY.iconGreen(),  ElroLia.Block.POPPY.iconBlue()),
    DATURA (ElroLia.Block.DATURA.id(), ElroLia.Block.DATURA.displayName(), ElroLia.Block.DATURA, ElroLia.Block.DATURA.iconRed(), ElroLia.Block.DATURA.iconGreen(), ElroLia.Block.DATURA.iconBlue()),
    DAISY  (ElroLia.Block.DAISY.id(),  ElroLia.Block.DAISY.displayName(),  ElroLia.Block.DAISY,  ElroLia.Block.DAISY.iconRed(),  ElroLia.Block.DAISY.iconGreen(),  ElroLia.Block.DAISY.iconBlue()),
    CHEST  (ElroLia.Block.CHEST.id(),  ElroLia.Block.CHEST.displayName(),  ElroLia.Block.CHEST,  ElroLia.Block.CHEST.iconRed(),  ElroLia.Block.CHEST.iconGreen(),  ElroLia.Block.CHEST.iconBlue()),
    CAMPFIRE(ElroLia.Block.CAMPFIRE.id(), ElroLia.Block.CAMPFIRE.displayName(), ElroLia.Block.CAMPFIRE, ElroLia.Block.CAMPFIRE.iconRed(), ElroLia.Block.CAMPFIRE.iconGreen(), ElroLia.Block.CAMPFIRE.iconBlue()),
    PALM_WOOD(ElroLia.Block.PALM_WOOD.id(), ElroLia.Block.PALM_WOOD.displayName(), ElroLia.Block.PALM_WOOD, ElroLia.Block.PALM_WOOD.iconRed(), ElroLia.Block.PALM_WOOD.iconGreen(), ElroLia.Block.PALM_WOOD.iconBlue()),
    PALM_LEAVES(ElroLia.Block.PALM_LEAVES.id(), ElroLia.Block.PALM_LEAVES.displayName(), ElroLia.Block.PALM_LEAVES, ElroLia.Block.PALM_LEAVES.iconRed(), ElroLia.Block.PALM_LEAVES.iconGreen(), ElroLia.Block.PALM_LEAVES.iconBlue()),
    COCONUT(ElroLia.Block.COCONUT.id(), ElroLia.Block.COCONUT.displayName(), ElroLia.Block.COCONUT, ElroLia.Block.COCONUT.iconRed(), ElroLia.Block.COCONUT.iconGreen(), ElroLia.Block.COCONUT.iconBlue()),
    GLASS  (ElroLia.Block.GLASS.id(),  ElroLia.Block.GLASS.displayName(),  ElroLia.Block.GLASS,  ElroLia.Block.GLASS.iconRed(),  ElroLia.Block.GLASS.iconGreen(),  ElroLia.Block.GLASS.iconBlue()),
    WINDOW (ElroLia.Block.WINDOW.id(), ElroLia.Block.WINDOW.displayName(), ElroLia.Block.WINDOW, ElroLia.Block.WINDOW.iconRed(), ElroLia.Block.WINDOW.iconGreen(), ElroLia.Block.WINDOW.iconBlue()),
    /**
     * Non-block items pass a null block, so isBlockItem is false and block() returns
     * ElroLia.Block.AIR; fromBlock can never return them.
     */
    STICK  (100, "Stick", null, 0.55f, 0.34f, 0.16f),
    /**
     * The two trailing ints are mining power and max stack size; for example, WOOD_PICK has power
     * 3 and holds one per stack.
     */
    WOOD_PICK (103, "Wood Pick", null, 0.42f, 0.25f, 0.11f, 3, 1),
    STONE_PICK(101, "Stone Pick", null, 0.55f, 0.55f, 0.50f, 3, 1),
    WOOD_SWORD(104, "Wood Sword", null, 0.50f, 0.30f, 0.12f, 1, 1),
    STONE_SWORD(105, "Stone Sword", null, 0.62f, 0.62f, 0.58f, 1, 1),
    IRON_PICK(117, "Iron Pick", null, 0.70f, 0.74f, 0.82f, 4, 1),
    IRON_SWORD(118, "Iron Sword", null, 0.70f, 0.74f, 0.82f, 1, 1),
    BOW(107, "Bow", null, 0.52f, 0.32f, 0.14f, 1, 1),
    ARROW(108, "Arrow", null, 0.78f, 0.74f, 0.62f),
    FEATHER(109, "Feather", null, 0.92f, 0.88f, 0.74f),
    MAGICAL_ARROW(110, "Magical Arrow", null, 0.46f, 0.88f, 1.00f),
    MAGIC_DUST(111, "Magic Dust", null, 0.62f, 0.90f, 1.00f),
    COAL(112, "Raw Coal", null, 0.30f, 0.29f, 0.26f),
    RAW_IRON(113, "Raw Iron", null, 0.92f, 0.40f, 0.20f),
    RAW_MEAT(114, "Raw Meat", null, 0.93f, 0.48f, 0.50f),
    COOKED_MEAT(115, "Cooked Meat", null, 0.72f, 0.44f, 0.20f),
    IRON_INGOT(116, "Iron Ingot", null, 0.80f, 0.82f, 0.86f),
    /**
     * A BUCKET stacks to 16, but each WATER_BUCKET takes a stack of its own.
     */
    BUCKET(119, "Bucket", null, 0.62f, 0.68f, 0.76f, 1, 16),
    WATER_BUCKET(120, "Water Bucket", null, 0.20f, 0.58f, 0.88f, 1, 1);

    /**
     * Obtainable items in a fixed order, excluding AIR; fromBlock scans it front to back and
     * inventoryItemAt indexes it, so reordering changes both.
     */
    private static final ItemType[] INVENTORY_ITEMS = new ItemType[] {
        GRASS, DIRT, STONE, SAND, WOOD, LEAVES, WORKBENCH, OBSIDIAN, IRON_ORE, COAL_ORE, LADDER, TULIP, ROSE,
        SUNFLOWER, POPPY, DATURA, DAISY, CHEST, CAMPFIRE, PALM_WOOD, PALM_LEAVES, COCONUT, GLASS, WINDOW,
        STICK, WOOD_PICK, STONE_PICK, WOOD_SWORD, STONE_SWORD, IRON_PICK, IRON_SWORD, BOW,
        ARROW, FEATHER,
        MAGICAL_ARROW, MAGIC_DUST,
        COAL, RAW_IRON, RAW_MEAT, COOKED_MEAT, IRON_INGOT,
        BUCKET, WATER_BUCKET
    };
    /**
     * Declared after the constants and after INVENTORY_ITEMS, so values() is complete when the
     * index is built.
     */
    private static final Map<Integer, ItemType> ITEMS_BY_ID = indexItemsById();
    private static final int LEGACY_ROCK_ITEM_ID = 5;
    public static final int DEFAULT_MAX_STACK_SIZE = 64;

    private final int id;
    private final String displayName;
    private final ElroLia.Block block;
    private final float iconRed, iconGreen, iconBlue;
    private final int miningPower;
    private final int maxStackSize;

    /**
     * Items built with six arguments get mining power 1 and a stack limit of 64.
     */
    ItemType(int id, String displayName, ElroLia.Block block, float iconRed, float iconGreen, float iconBlue) {
        this(id, displayName, block, iconRed, iconGreen, iconBlue, 1, DEFAULT_MAX_STACK_SIZE);
    }

    ItemType(int id, String displayName, ElroLia.Block block, float iconRed, float iconGreen, float iconBlue, int miningPower) {
        this(id, displayName, block, iconRed, iconGreen, iconBlue, miningPower, DEFAULT_MAX_STACK_SIZE);
    }

    ItemType(int id, String displayName, ElroLia.Block block,
             float iconRed, float iconGreen, float iconBlue, int miningPower, int maxStackSize) {
        this.id = id;
        this.displayName = displayName;
        this.block = block;
        this.iconRed = iconRed;
        this.iconGreen = iconGreen;
        this.iconBlue = iconBlue;
        this.miningPower = miningPower;
        // A stack limit below 1 is raised to 1, so a value of 0 still allows one item per slot.
        this.maxStackSize = Math.max(1, maxStackSize);
    }

    public int id() {
        return id;
    }

    /**
     * Resolves a stored id, including AIR's 0 and the legacy id 5, which yields STONE; any other
     * unknown id throws instead of returning AIR.
     */
    public static ItemType fromId(int id) {
        ItemType item = ITEMS_BY_ID.get(id);
        if (item == null) {
            throw new IllegalArgumentException("Unknown item id " + id);
        }
        return item;
    }

    public String displayName() {
        return displayName;
    }

    public boolean isEmpty() {
        return this == AIR;
    }

    public boolean isBlockItem() {
        return block != null;
    }

    /** Block this item places, or {@link ElroLia.Block#AIR} for non-placeable items like Stick. */
    public ElroLia.Block block() {
        return block == null ? ElroLia.Block.AIR : block;
    }

    public float iconRed() {
        return iconRed;
    }

    public float iconGreen() {
        return iconGreen;
    }

    public float iconBlue() {
        return iconBlue;
    }

    public int miningPower() {
        return miningPower;
    }

    public int maxStackSize() {
        return maxStackSize;
    }

    public boolean isPickTool() {
        return this == WOOD_PICK || this == STONE_PICK || this == IRON_PICK;
    }

    public boolean isSwordTool() {
        return this == WOOD_SWORD || this == STONE_SWORD || this == IRON_SWORD;
    }

    public boolean isBow() {
        return this == BOW;
    }

    public boolean isArrow() {
        return this == ARROW || this == MAGICAL_ARROW;
    }

    public boolean isMagicalArrow() {
        return this == MAGICAL_ARROW;
    }

    public boolean isFeather() {
        return this == FEATHER;
    }

    public boolean isArmor() {
        return false;
    }

    public boolean isLadder() {
        return this == LADDER;
    }

    public boolean isFlower() {
        // Only block items can be flowers; the answer comes from the block's own isFlower flag.
        return block != null && block.isFlower();
    }

    public boolean isMagicDust() {
        return this == MAGIC_DUST;
    }

    public boolean isCoal() {
        return this == COAL;
    }

    public boolean isRawIron() {
        return this == RAW_IRON;
    }

    public boolean isRawMeat() {
        return this == RAW_MEAT;
    }

    public boolean isCookedMeat() {
        return this == COOKED_MEAT;
    }

    public boolean isIronIngot() {
        return this == IRON_INGOT;
    }

    public boolean isBucket() {
        return this == BUCKET || this == WATER_BUCKET;
    }

    public boolean isWaterBucket() {
        return this == WATER_BUCKET;
    }

    public boolean isCampfire() {
        return this == CAMPFIRE;
    }

    /**
     * Returns AIR for null blocks and for blocks whose isCollectible is false, even if an item
     * refers to them.
     */
    public static ItemType fromBlock(ElroLia.Block block) {
        if (block == null || !block.isCollectible()) {
            return AIR;
        }
        for (ItemType item : INVENTORY_ITEMS) {
            // Blocks are compared by identity, and the first matching item in INVENTORY_ITEMS
            // wins.
            if (item.block == block) {
                return item;
            }
        }
        return AIR;
    }

    /**
     * Chooses what breaking a block yields, which can differ from the block's own item: COAL_ORE
     * gives COAL, IRON_ORE gives RAW_IRON, GLASS and WINDOW give nothing (AIR), and everything
     * else falls back to fromBlock.
     */
    public static ItemType dropForBlock(ElroLia.Block block) {
        if (block == ElroLia.Block.COAL_ORE) return COAL;
        if (block == ElroLia.Block.IRON_ORE) return RAW_IRON;
        if (block == ElroLia.Block.GLASS || block == ElroLia.Block.WINDOW) return AIR;
        return fromBlock(block);
    }

    public static int inventoryItemCount() {
        return INVENTORY_ITEMS.length;
    }

    /**
     * Out-of-range indexes return AIR instead of throwing, so inventoryItemAt(-1) and
     * inventoryItemAt(inventoryItemCount()) both give an empty item.
     */
    public static ItemType inventoryItemAt(int index) {
        if (index < 0 || index >= INVENTORY_ITEMS.length) {
            return AIR;
        }
        return INVENTORY_ITEMS[index];
    }

    private static Map<Integer, ItemType> indexItemsById() {
        Map<Integer, ItemType> indexed = new HashMap<>();
        // Iterates values(), not INVENTORY_ITEMS, so AIR and every other constant get an id entry.
        for (ItemType item : values()) {
            ItemType duplicate = indexed.put(item.id, item);
            if (duplicate != null) {
                // ExceptionInInitializerError is thrown here, during class initialization, so the
                // whole enum fails to load rather than letting later lookups return the wrong
                // item.
                throw new ExceptionInInitializerError("Duplicate item id " + item.id + " for " + duplicate + " and " + item);
            }
        }
        // Old saves used a separate rock item id; it now resolves to stone.
        indexed.put(LEGACY_ROCK_ITEM_ID, STONE);
        // Map.copyOf yields an unmodifiable map, so the index cannot change after class
        // initialization.
        return Map.copyOf(indexed);
    }
}
