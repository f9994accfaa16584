/*
 * Computes a seeded block world on demand from deterministic hash noise (terrain, river, meteor
 * crater and debris, caves, ores, trees, palms, flowers) and lays sparse edits over it, held in
 * concurrent maps under packed coordinate keys. blockAt reads an active boss-instance overlay
 * inside its arena first, then shared overrides, then generation; an AIR override holding dynamic
 * water reads as WATER. Every shared override write passes through putBlockOverride, its
 * observed-block variant or removeBlockOverride. These bump chunk and walk-ground versions and,
 * unless deferred, debris-topology versions, which caches and chunk stamps compare. Water,
 * explosions and leaf decay advance in bounded steps that the caller drives.
 */
package com.elrolia.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ElroLia {
    /**
     * World units per block edge. worldToBlock divides by it and blockToWorld multiplies by it, so
     * block 3 spans world 6.0 up to 8.0.
     */
    public static final float BLOCK_SIZE = 2.0f;
    /**
     * Blocks per chunk edge. Chunk coordinates use floorDiv, so block -1 lies in chunk -1 and
     * block 16 in chunk 1. Chunks key the content versions, the override index and the debris
     * topology versions.
     */
    public static final int CHUNK_SIZE = 16;
    /**
     * Block y runs from -400 inclusive to 64 exclusive, so the highest valid layer is 63 and
     * WORLD_HEIGHT is 464. Accessors return AIR or refuse the request outside this range.
     */
    public static final int WORLD_MIN_Y = -400;
    public static final int WORLD_MAX_Y = 64;
    public static final int WORLD_HEIGHT = WORLD_MAX_Y - WORLD_MIN_Y;
    /**
     * Procedural river water fills every layer up to and including block y 4 above the carved
     * riverbed. isWaterAt and forEachWaterCellInColumn use it as the top of procedural water.
     */
    public static final int WATER_LEVEL = 4;
    /**
     * Floor for generated terrain height where the river's water weight exceeds 0.02; elsewhere
     * generatedTerrainHeightAtIndex clamps to at least 1.
     */
    private static final int RIVER_TERRAIN_MIN_Y = -10;
    /** The canonical still-water surface is kept inset from the top of the source block cell. */
    public static final float WATER_SOURCE_HEIGHT_FRACTION = 8.0f / 9.0f;
    /**
     * Evaluates to (4 + 8/9) * 2, about 9.78 world units: the top of a full source cell at
     * WATER_LEVEL. waterSurfaceYAt falls back to it when a column holds no water cell.
     */
    public static final float WATER_SURFACE_Y = (WATER_LEVEL + WATER_SOURCE_HEIGHT_FRACTION) * BLOCK_SIZE;
    public static final double WATER_TICK_SECONDS = 0.25;
    /**
     * Added to the top of the ground block by eyeHeightAt and the walk variants; 3.315 world units
     * is a little over 1.65 blocks.
     */
    public static final float EYE_HEIGHT = 3.315f;
    /**
     * The crater centre is block (0, -300). The crater sample, the debris field and the interior
     * tests all measure horizontal distance from it.
     */
    public static final int METEOR_CRATER_CENTER_BLOCK_X = 0;
    public static final int METEOR_CRATER_CENTER_BLOCK_Z = -300;
    /**
     * Centreline of the river before meander. The riverMeander offset is zero at z = 0, so the
     * river crosses there at exactly x = -300.
     */
    private static final double SPAWN_RIVER_CENTER_X = -300.0;
    /**
     * Matches the squared limit 324 that isSpawnMound tests. SPAWN_CLEAR_RADIUS 22 likewise
     * matches the 484 used by isSpawnProtected.
     */
    private static final int SPAWN_MOUND_RADIUS = 18;
    private static final int SPAWN_CLEAR_RADIUS = 22;
    /**
     * Caves are never carved in the top four layers within 96 blocks of the origin;
     * isSpawnCaveSurfaceSealed tests the square of this radius, 9216.
     */
    public static final int SPAWN_CAVE_SURFACE_SEAL_RADIUS = 96;
    public static final int SPAWN_CAVE_SURFACE_SEAL_DEPTH = 4;
    /**
     * Within the river band, the top four layers under procedural surface water are kept uncarved,
     * so caves do not open directly beneath river water.
     */
    public static final int UNDERWATER_CAVE_SURFACE_SEAL_DEPTH = 4;
    /**
     * computeSpawnPadTopY lifts the pad to at least this height, even over low ground.
     */
    private static final int SPAWN_PAD_MIN_Y = 10;
    /**
     * Crater shape: the bowl weight fades to zero at a warped distance of 116. The centre within
     * 30 blocks is pinned to floor y -9, with a 20-block blend outwards. The bowl cuts up to 17
     * blocks plus roughness, and the rim adds up to 5.5.
     */
    private static final double METEOR_CRATER_RADIUS = 116.0;
    private static final double METEOR_CRATER_RIM_RADIUS = 152.0;
    private static final double METEOR_CRATER_FLAT_RADIUS = 30.0;
    private static final double METEOR_CRATER_FLAT_BLEND_RADIUS = 20.0;
    private static final int METEOR_CRATER_FLOOR_Y = -9;
    private static final double METEOR_CRATER_DEPTH = 17.0;
    private static final double METEOR_CRATER_RIM_HEIGHT = 5.5;
    /**
     * Debris candidates exist only within 212 blocks of the crater centre, and the field strength
     * reaches zero at that distance.
     */
    private static final double METEOR_DEBRIS_FIELD_RADIUS = 212.0;
    /**
     * Limits of the debris support flood fill: at most 8 blocks from the start cell on each axis
     * and at most 160 cells inspected. After that the debris is reported as unsupported.
     */
    private static final int METEOR_DEBRIS_CONNECTION_SEARCH_RADIUS = 8;
    private static final int METEOR_DEBRIS_CONNECTION_MAX_VISITED = 160;
    /**
     * Feature grid sizes: one tree candidate per 9x9 cell and one palm candidate per 15x15 cell.
     * Palm canopies reach 3 blocks from the trunk, which stays within the neighbouring cells that
     * palmTreeBlockAt scans.
     */
    private static final int TREE_CELL_SIZE = 9;
    private static final int PALM_CELL_SIZE = 15;
    private static final int PALM_CANOPY_REACH = 3;
    /**
     * One cave candidate per 96x96 cell. Lookups scan 3 cells each way, a 7x7 block of 49 cells,
     * because a cave can reach far beyond its own cell. 8.5 percent of caves roll a surface
     * opening.
     */
    private static final int CAVE_CELL_SIZE = 96;
    private static final int CAVE_CELL_SEARCH_RADIUS = 3;
    private static final double CAVE_SURFACE_OPENING_CHANCE = 0.085;
    /**
     * Water bit encoding: 0 is a source, 1..7 a flowing level that weakens as it grows, 8 is
     * falling water, and -1 is no water. A level-7 cell spreads no further.
     */
    private static final int WATER_MAX_LEVEL = 7;
    private static final int WATER_FALLING_BITS = 0b1000;
    private static final int SOURCE_WATER_BITS = 0;
    private static final int NO_WATER_BITS = -1;
    private static final int WATER_SLOPE_FIND_DISTANCE = 4;
    /**
     * Cap on ticks for one synchronous settle of an explosion seed, so a single settle runs at
     * most 4096 tickWaterCell calls.
     */
    private static final int SYNCHRONOUS_WATER_SETTLE_MAX_TICKS = 4096;
    /**
     * The synchronous explosion keeps at most 10 water seeds and the stepped job up to 96
     * candidates. Both stop testing new columns after 512 checks.
     */
    private static final int EXPLOSION_MAX_WATER_SEEDS = 10;
    private static final int EXPLOSION_MAX_WATER_SEED_CANDIDATES = 96;
    private static final int EXPLOSION_MAX_WATER_SEED_COLUMN_CHECKS = 512;
    private static final int EXPLOSION_SOLID_FOUNDATION_BLOCKS = 18;
    /**
     * Broad-phase half width around the river centreline: the stepped explosion treats columns
     * within 260 blocks of x = -300 as possibly needing water flow.
     */
    private static final double PROCEDURAL_WATER_BROAD_PHASE_HALF_WIDTH = 260.0;
    /**
     * Iron has an upper layer up to y -50, with 5 attempts per chunk at 96 percent each. Below y
     * -300 a deep layer uses 2 attempts, centres at -394..-304, and salts shifted by 1000, so it
     * does not repeat the upper layer's rolls.
     */
    private static final int IRON_ORE_MAX_Y = -50;
    private static final int IRON_VEIN_ATTEMPTS_PER_CHUNK = 5;
    private static final double IRON_VEIN_ATTEMPT_CHANCE = 0.96;
    private static final int LEGACY_WORLD_MIN_Y = -300;
    private static final int LEGACY_IRON_ORE_MIN_CENTER_Y = -294;
    private static final int DEEP_IRON_ORE_MAX_CENTER_Y = -304;
    private static final int DEEP_IRON_VEIN_ATTEMPTS_PER_CHUNK = 2;
    private static final int DEEP_IRON_SALT_OFFSET = 1_000;
    /**
     * Coal: main pockets centre between y -48 and 14, with 6 attempts at 70 percent. Shallow
     * pockets sit 4..13 blocks below the local surface, with 4 attempts at 82 percent.
     */
    private static final int COAL_ORE_MAX_Y = 14;
    private static final int COAL_ORE_MIN_CENTER_Y = -48;
    private static final int SHALLOW_COAL_MIN_DEPTH_BELOW_SURFACE = 4;
    private static final int SHALLOW_COAL_MAX_DEPTH_BELOW_SURFACE = 13;
    private static final int SHALLOW_COAL_VEIN_ATTEMPTS_PER_CHUNK = 4;
    private static final double SHALLOW_COAL_VEIN_ATTEMPT_CHANCE = 0.82;
    private static final int COAL_VEIN_ATTEMPTS_PER_CHUNK = 6;
    private static final double COAL_VEIN_ATTEMPT_CHANCE = 0.70;
    /**
     * Boss iron vein: an ellipse 13 blocks along x and 10 along z, reaching up to 5 layers below
     * the exposed floor, processed in at most 128 operations per job step.
     */
    private static final int BOSS_IRON_VEIN_RADIUS_X = 13;
    private static final int BOSS_IRON_VEIN_RADIUS_Z = 10;
    private static final int BOSS_IRON_VEIN_DEPTH = 5;
    private static final int BOSS_IRON_VEIN_OPERATIONS_PER_STEP = 128;
    /**
     * Leaf decay scans reach 8 blocks each way (17x17x17 cells). A leaf needs wood within 4 steps
     * through leaves, and wood anchors are searched within 10 steps. Each update removes one leaf
     * and walks 256 scan cells. Each leaf waits 0.65 s, plus a distance term, plus up to 3.6 s of
     * jitter.
     */
    private static final int LEAF_DECAY_SCAN_RADIUS = 8;
    private static final int LEAF_DECAY_SUPPORT_RADIUS = 4;
    private static final int LEAF_WOOD_ANCHOR_SEARCH_RADIUS = LEAF_DECAY_SUPPORT_RADIUS * 2 + 2;
    private static final int LEAF_DECAY_REMOVALS_PER_TICK = 1;
    private static final int LEAF_DECAY_SCAN_CELLS_PER_TICK = 256;
    private static final double LEAF_DECAY_MIN_DELAY_SECONDS = 0.65;
    private static final double LEAF_DECAY_RANDOM_DELAY_SECONDS = 3.6;
    /**
     * Initial map capacities sized for a long play session, so the concurrent maps resize less
     * often as edits accumulate.
     */
    private static final int EXPECTED_LONG_SESSION_BLOCK_OVERRIDES = 150_000;
    private static final int EXPECTED_LONG_SESSION_OVERRIDE_CHUNKS = 4_096;
    private static final int EXPECTED_LONG_SESSION_LADDERS = 4_096;
    private static final int EXPECTED_LONG_SESSION_WATER_COLUMNS = 8_192;
    private static final int EXPECTED_LONG_SESSION_LEAF_DECAY_BLOCKS = 4_096;
    private static final int EXPECTED_LONG_SESSION_CRATER_TOPOLOGY_CHUNKS = 4_096;
    private static final int EXPECTED_LONG_SESSION_EATEN_GRASS_COLUMNS = 32_768;
    private static final int EXPECTED_LONG_SESSION_WALK_GROUND_COLUMNS = 16_384;
    private static final int EXPECTED_BLOCK_OVERRIDES_PER_EDITED_CHUNK = 256;
    /**
     * The six face neighbours, in the order +x, -x, +y, -y, +z, -z. Only the six face neighbours
     * count; diagonal contact gives no support.
     */
    private static final int[][] LEAF_SUPPORT_DIRECTIONS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };
    /**
     * Same six face offsets as LEAF_SUPPORT_DIRECTIONS; the debris connectivity search walks
     * these.
     */
    private static final int[][] BLOCK_FACE_DIRECTIONS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };
    /**
     * The four horizontal directions as parallel arrays: index i pairs X[i] with Z[i], giving +x,
     * -x, +z, -z. Water flow, the campfire flood fill and the cave water-face check all iterate
     * them.
     */
    private static final int[] WATER_FLOW_DIRECTION_X = {1, -1, 0, 0};
    private static final int[] WATER_FLOW_DIRECTION_Z = {0, 0, 1, -1};
    /**
     * Each thread gets its own BFS queue, visited set and four slope distances. Water ticks on
     * different threads do not share buffers, and no collections are allocated per spread.
     */
    private static final ThreadLocal<WaterTickScratch> WATER_TICK_SCRATCH =
            ThreadLocal.withInitial(WaterTickScratch::new);
    /**
     * Per-thread accumulator reused by forEachCaveMeshSpanNearColumn. Each cave's span is computed
     * into it and read out before the next cave resets it.
     */
    private static final ThreadLocal<CaveSpanBounds> CAVE_SPAN_BOUNDS =
            ThreadLocal.withInitial(CaveSpanBounds::new);
    /**
     * Facing +z, used when a ladder cell has no stored facing or is given a normal that is not a
     * single axis step.
     */
    private static final LadderFacing DEFAULT_LADDER_FACING = new LadderFacing(0, 1);
    /**
     * These are zeroed placeholders for an absent feature. The feature caches are
     * ConcurrentHashMaps, which reject null values. Results are matched by identity with ==, never
     * by equals.
     */
    private static final Tree NO_TREE = new Tree(0, 0, 0);
    private static final PalmTree NO_PALM = new PalmTree(0, 0, 0);
    private static final Cave NO_CAVE = new Cave(0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, false, false,
            CavePattern.TUNNEL, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
    /**
     * Generated terrain and features derive from this seed through random01 and flowerHash, so
     * equal seeds give identical generated worlds.
     */
    private final long seed;
    /**
     * Pad surface height, fixed at construction from the natural heights around the origin.
     */
    private final int spawnPadTopY;

    /**
     * Capacity for an expected entry count at the default 0.75 load factor, at least 16: 10
     * entries give 16, and 150 give 200.
     */
    private static int hashCapacity(int expectedSize) {
        return Math.max(16, (int) Math.ceil(expectedSize / 0.75));
    }

    /**
     * Number of columns a blast of this radius can touch, kept between 10 and 512. Radius 3 gives
     * 7x7 = 49; radius 20 gives 1681, which is capped at 512.
     */
    private static int explosionWaterSeedColumnCapacity(int radius) {
        int diameter = radius * 2 + 1;
        int columns = diameter * diameter;
        return Math.min(EXPLOSION_MAX_WATER_SEED_COLUMN_CHECKS, Math.max(EXPLOSION_MAX_WATER_SEEDS, columns));
    }

    /**
     * Outward normal of a ladder on the x/z plane; the wall supporting it lies at the ladder
     * position minus this normal.
     */
    public record LadderFacing(int normalX, int normalZ) {
    }

    public record BlockPosition(int x, int y, int z) {
    }

    /**
     * One private block of a boss-instance overlay. The constructor enforces that it lies within
     * the world's y range and inside the arena, and that only ladders carry a facing.
     */
    public record InstanceBlockOverride(int x, int y, int z, Block block, int ladderNormalX, int ladderNormalZ) {
        public InstanceBlockOverride(int x, int y, int z, Block block, int ladderNormalX, int ladderNormalZ) {
            this.block = Objects.requireNonNull(block, "block");
            // Y uses the world bounds and the arena test goes to BossInstanceBoundary, so an
            // override outside the arena fails here, before it reaches any overlay.
            if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y || !BossInstanceBoundary.containsBlockColumn(x, z)) {
                throw new IllegalArgumentException("Private instance block lies outside its arena");
            }
            // A ladder needs exactly one unit normal component, so (1, 0) or (0, -1) pass and (1,
            // 1) or (0, 0) fail. Every other block must carry (0, 0).
            int magnitude = Math.abs(ladderNormalX) + Math.abs(ladderNormalZ);
            if (block == Block.LADDER ? magnitude != 1 : magnitude != 0) {
                throw new IllegalArgumentException("Private instance ladder facing is invalid");
            }
            this.x = x;
            this.y = y;
            this.z = z;
            this.ladderNormalX = ladderNormalX;
            this.ladderNormalZ = ladderNormalZ;
        }
    }

    /** Content revisions of a chunk and its eight neighbours, in 3x3 order (dz outer, dx inner). */
    static final class ChunkContentStamp {
        private final int chunkX;
        private final int chunkZ;
        private final long[] revisions;

        private ChunkContentStamp(int chunkX, int chunkZ, long[] revisions) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.revisions = revisions;
        }
    }

    /**
     * Inclusive block y range; the cave span queries clamp both ends to -400..63.
     */
    public record VerticalSpan(int minY, int maxY) {
    }

    @FunctionalInterface
    public interface VerticalSpanConsumer {
        void accept(int minY, int maxY);
    }

    public interface BlockPositionConsumer {
        void accept(int x, int y, int z);
    }

    /**
     * Only one biome exists, and biomeAt returns PLAINS for every position.
     */
    public enum Biome {
        PLAINS("PLAINS");

        private final String displayName;

        Biome(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

    /**
     * Block kinds, each with a stable numeric id, a display name, solid, occluding and collectible
     * flags, a toughness rank and an RGB icon tint. Ids skip 5, and byId maps unknown ids to AIR.
     */
    public enum Block {
        AIR(0, "Air", false, false, false, 0, 0.00f, 0.00f, 0.00f),
        GRASS(1, "Grass", true, true, true, 1, 0.34f, 0.64f, 0.25f),
        DIRT(2, "Dirt", true, true, true, 1, 0.48f, 0.34f, 0.19f),
        STONE(3, "Stone", true, true, true, 2, 0.44f, 0.44f, 0.40f),
        SAND(4, "Sand", true, true, true, 1, 0.76f, 0.68f, 0.45f),
        /**
         * Water is not solid, so walk-ground searches, campfire support and the explosion carve
         * all pass over it.
         */
        WATER(6, "Water", false, false, false, 0, 0.12f, 0.55f, 0.82f),
        WOOD(7, "Wood", true, true, true, 1, 0.36f, 0.22f, 0.10f),
        LEAVES(8, "Leaves", true, false, true, 1, 0.08f, 0.32f, 0.13f),
        WORKBENCH(9, "Workbench", true, true, true, 1, 0.43f, 0.34f, 0.24f),
        OBSIDIAN(10, "Obsidian", true, true, true, 3, 0.10f, 0.09f, 0.12f),
        IRON_ORE(11, "Iron Ore", true, true, true, 2, 0.70f, 0.54f, 0.36f),
        /**
         * Ladders, flowers, campfires and coconuts are non-solid yet collectible;
         * isTargetableBlock and takeBlock accept them explicitly.
         */
        LADDER(12, "Ladder", false, false, true, 1, 0.58f, 0.38f, 0.18f),
        TULIP(13, "Tulip", false, false, true, 0, 0.95f, 0.45f, 0.20f),
        ROSE(14, "Rose", false, false, true, 0, 0.78f, 0.10f, 0.14f),
        SUNFLOWER(15, "Sunflower", false, false, true, 0, 0.97f, 0.78f, 0.16f),
        POPPY(16, "Poppy", false, false, true, 0, 0.88f, 0.14f, 0.10f),
        DATURA(17, "Datura", false, false, true, 0, 0.90f, 0.87f, 0.97f),
        DAISY(18, "Daisy", false, false, true, 0, 0.95f, 0.95f, 0.92f),
        CHEST(19, "Chest", true, false, true, 1, 0.55f, 0.36f, 0.16f),
        COAL_ORE(20, "Coal Ore", true, true, true, 2, 0.24f, 0.24f, 0.26f),
        CAMPFIRE(21, "Campfire", false, false, true, 1, 0.86f, 0.48f, 0.18f),
        PALM_WOOD(22, "Palm Wood", true, true, true, 2, 0.62f, 0.50f, 0.32f),
        PALM_LEAVES(23, "Palm Leaves", true, false, true, 1, 0.27f, 0.55f, 0.20f),
        COCONUT(24, "Coconut", false, false, true, 0, 0.42f, 0.27f, 0.15f),
        GLASS(25, "Glass", true, false, true, 1, 0.72f, 0.85f, 0.90f),
        WINDOW(26, "Window", true, false, true, 1, 0.74f, 0.86f, 0.92f),;

        /**
         * Built once at class initialisation from values(). A slot with no block stays null, and
         * byId reports it as AIR.
         */
        private static final Block[] BY_ID = buildByIdLookup();

        private final int id;
        private final String displayName;
        private final boolean solid;
        private final boolean occluding;
        private final boolean collectible;
        private final int toughness;
        private final float iconRed;
        private final float iconGreen;
        private final float iconBlue;

        Block(int id, String displayName, boolean solid, boolean occluding, boolean collectible, int toughness,
                float iconRed, float iconGreen, float iconBlue) {
            this.id = id;
            this.displayName = displayName;
            this.solid = solid;
            this.occluding = occluding;
            this.collectible = collectible;
            this.toughness = toughness;
            this.iconRed = iconRed;
            this.iconGreen = iconGreen;
            this.iconBlue = iconBlue;
        }

        public int id() {
            return id;
        }

        public String displayName() {
            return displayName;
        }

        public boolean isSolid() {
            return solid;
        }

        public boolean isOccluding() {
            return occluding;
        }

        public boolean isCollectible() {
            return collectible;
        }

        public boolean isFlower() {
            return this == TULIP || this == ROSE || this == SUNFLOWER || this == POPPY || this == DATURA
                    || this == DAISY;
        }

        public boolean isWood() {
            return this == WOOD || this == PALM_WOOD;
        }

        public boolean isLeaves() {
            return this == LEAVES || this == PALM_LEAVES;
        }

        /**
         * Non-solid props that can still be targeted and taken: the six flowers and the coconut.
         */
        public boolean isBreakableProp() {
            return isFlower() || this == COCONUT;
        }

        public int toughness() {
            return toughness;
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

        /**
         * Negative ids, ids above 26 and empty slots return AIR rather than throwing; id 5 returns
         * STONE.
         */
        public static Block byId(int id) {
            if (id < 0 || id >= BY_ID.length || BY_ID[id] == null) {
                return AIR;
            }
            return BY_ID[id];
        }

        /**
         * Accepts the enum constant names, with COBBLESTONE read as STONE. Any other unknown name
         * throws IllegalArgumentException from valueOf, and a null name throws
         * NullPointerException.
         */
        public static Block fromSerializedName(String name) {
            if ("COBBLESTONE".equals(name)) {
                return STONE;
            }
            return valueOf(name);
        }

        /**
         * Sizes the table by the largest id (26, so 27 slots) and fails at class load if two
         * constants share an id.
         */
        private static Block[] buildByIdLookup() {
            int maxId = 0;
            for (Block block : values()) {
                maxId = Math.max(maxId, block.id);
            }
            Block[] lookup = new Block[maxId + 1];
            for (Block block : values()) {
                if (lookup[block.id] != null) {
                    throw new IllegalStateException("Duplicate block id: " + block.id);
                }
                lookup[block.id] = block;
            }
            // Id 5 has no block of its own and reads as stone.
            lookup[5] = STONE;
            return lookup;
        }
    }

    @FunctionalInterface
    public interface BlockCellVisitor {
        void visit(int x, int y, int z);
    }

    /**
     * A tree candidate: trunk column and trunk height. The ground y is not stored; treeBlockAt
     * recomputes it from heightAtIndex at the trunk column.
     */
    private record Tree(int x, int z, int height) {
    }

    private record PalmTree(int x, int z, int height) {
    }

    /**
     * Cave shape family rolled per cell: 50 percent tunnels, 28 percent caverns, 22 percent
     * ravines.
     */
    private enum CavePattern {
        TUNNEL,
        CAVERN,
        RAVINE
    }

    /**
     * Every shape parameter of one cave, rolled once per cell from random01. Positions along the
     * cave are distances in blocks from the mouth along (directionX, directionZ). A zero radius or
     * length disables the matching room, branch, pit or skylight.
     */
    private record Cave(int mouthX, int mouthZ, int mouthY, float directionX, float directionZ,
                        float length, float radius, float slope, float phase, boolean large,
                        boolean surfaceOpening, CavePattern pattern, float roomAlong, float roomRadius,
                        float roomHeight, float entranceLift, float mouthWiden, float skylightAlong,
                        float skylightRadius, float skylightHeight, float branchAlong, float branchAngle,
                        float branchLength, float branchRadius, float branchSlope, float lowerRoomAlong,
                        float lowerRoomRadius, float lowerRoomHeight, float lowerRoomDrop, float pitAlong,
                        float pitRadius, float pitDepth) {
    }

    /**
     * Per-thread accumulator for one cave's vertical extent in one column. min and max collect raw
     * heights from every shape; minY and maxY hold the padded, clamped integer result.
     */
    private static final class CaveSpanBounds {
        private double min;
        private double max;
        private int minY;
        private int maxY;

        /**
         * Infinite bounds let the first include call take its range unchanged. If min is still
         * above max, no feature reached this column.
         */
        private void reset() {
            min = Double.POSITIVE_INFINITY;
            max = Double.NEGATIVE_INFINITY;
            minY = 0;
            maxY = 0;
        }

        private void include(double rangeMin, double rangeMax) {
            min = Math.min(min, rangeMin);
            max = Math.max(max, rangeMax);
        }
    }

    /**
     * Reusable buffers, one instance per thread. slopeDistanceToHole clears the queue and visited
     * set before use, and spreadWaterToSides writes all four slope distances before reading them.
     */
    private static final class WaterTickScratch {
        private final ArrayDeque<Long> queue = new ArrayDeque<>();
        private final HashSet<Long> visited = new HashSet<>();
        private final int[] slopeDistances = new int[WATER_FLOW_DIRECTION_X.length];
    }

    /**
     * Cached result of the debris support flood fill for one block, tagged with the local topology
     * epoch it was computed under; a different epoch makes it stale.
     */
    private record MeteorDebrisConnection(boolean grounded, long epoch) {
    }

    /**
     * A pending removal. Records compare by value, which lets updateLeafDecay remove the map entry
     * only when it is this exact schedule.
     */
    private record LeafDecay(int x, int y, int z, double decayAtSeconds) {
    }

    // Walks the 17x17x17 cube around an origin one cell per advance, x fastest, then z, then y.
    private static final class LeafDecayScan {
        private final int originX;
        private final int originY;
        private final int originZ;
        private final double nowSeconds;
        private int cursorX;
        private int cursorY;
        private int cursorZ;
        private boolean done;

        /**
         * Starts the cursor at the minimum corner of the cube; advance then moves it one cell at a
         * time.
         */
        private LeafDecayScan(int originX, int originY, int originZ, double nowSeconds) {
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
            this.nowSeconds = nowSeconds;
            cursorX = originX - LEAF_DECAY_SCAN_RADIUS;
            cursorY = originY - LEAF_DECAY_SCAN_RADIUS;
            cursorZ = originZ - LEAF_DECAY_SCAN_RADIUS;
        }

        private boolean done() {
            return done;
        }

        /**
         * After the last cell, origin + 8 on all three axes, y passes the top and done becomes
         * true. The cube holds 17^3 = 4913 cells.
         */
        private void advance() {
            cursorX++;
            if (cursorX <= originX + LEAF_DECAY_SCAN_RADIUS) {
                return;
            }
            cursorX = originX - LEAF_DECAY_SCAN_RADIUS;
            cursorZ++;
            if (cursorZ <= originZ + LEAF_DECAY_SCAN_RADIUS) {
                return;
            }
            cursorZ = originZ - LEAF_DECAY_SCAN_RADIUS;
            cursorY++;
            if (cursorY > originY + LEAF_DECAY_SCAN_RADIUS) {
                done = true;
            }
        }
    }

    // Walk-ground height found from a start height in a column; valid while the column version matches.
    private record WalkGroundCacheEntry(long columnVersion, int groundY) {
    }

    /**
     * One immutable snapshot of a boss-instance overlay: whether it is active, its revision, the
     * private blocks, and the ladder facings and campfire cells among them, all keyed by blockKey.
     */
    private record InstanceTerrainOverlay(boolean active, long revision, Map<Long, Block> blocks,
                                          Map<Long, LadderFacing> ladderFacings, Set<Long> campfireCells) {
        /**
         * The inactive state uses empty immutable collections, so readers can test active and
         * iterate without null checks.
         */
        private static InstanceTerrainOverlay inactive() {
            return new InstanceTerrainOverlay(false, 0L, Map.of(), Map.of(), Set.of());
        }
    }

    /**
     * Shared edits keyed by blockKey. An AIR value is meaningful: it hides a generated block, and
     * together with a dynamic water cell it reads as WATER.
     */
    private final ConcurrentHashMap<Long, Block> blockOverrides =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_BLOCK_OVERRIDES);
    // Override keys grouped by chunk.
    private final ConcurrentHashMap<Long, Set<Long>> blockOverrideKeysByChunk =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_OVERRIDE_CHUNKS);
    /**
     * Per-chunk counters, incremented by merge on any content change; a missing entry reads as 0.
     * Chunk stamps compare these to detect that a chunk or a neighbour changed.
     */
    private final ConcurrentHashMap<Long, Long> chunkContentVersions =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_OVERRIDE_CHUNKS);
    /**
     * Facing of each shared ladder override, keyed by blockKey; removed whenever the ladder
     * override goes away.
     */
    private final ConcurrentHashMap<Long, LadderFacing> ladderFacings =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_LADDERS);
    /**
     * Dynamic water cells, keyed by column key(x, z); each value holds that column's water cells
     * by height. Volatile because the synchronized methods replace the whole map, while readers
     * use it without the lock.
     */
    private volatile ConcurrentHashMap<Long, WaterCells> dynamicWaterCells =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_WATER_COLUMNS);
    /**
     * blockKeys of shared campfire overrides, kept in step with blockOverrides by
     * trackCampfireCell and removeBlockOverride.
     */
    private final Set<Long> campfireCells = ConcurrentHashMap.newKeySet();
    /**
     * Per-cell feature caches. An absent feature is stored as NO_TREE, NO_PALM or NO_CAVE, so each
     * cell is generated once until it is pruned.
     */
    private final ConcurrentHashMap<Long, Tree> treeCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, PalmTree> palmTreeCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Cave> caveCache = new ConcurrentHashMap<>();
    /**
     * The current decay schedule for each leaf block, keyed by blockKey. The queue may still hold
     * older, later schedules, which updateLeafDecay drops.
     */
    private final ConcurrentHashMap<Long, LeafDecay> leafDecayBlocks =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_LEAF_DECAY_BLOCKS);
    /**
     * Min-heap ordered by decay time. PriorityQueue is not thread-safe, so every access in this
     * class synchronizes on the queue itself.
     */
    private final PriorityQueue<LeafDecay> leafDecayQueue =
            new PriorityQueue<>(Comparator.comparingDouble(LeafDecay::decayAtSeconds));
    /**
     * Pending incremental scans, oldest first.
     */
    private final ArrayDeque<LeafDecayScan> leafDecayScans = new ArrayDeque<>();
    /**
     * Origin keys of pending scans, so one origin is not queued twice while its scan is pending.
     */
    private final Set<Long> leafDecayScanRoots = new HashSet<>();
    /**
     * Debris support results per blockKey, with the epoch each was computed under.
     */
    private final ConcurrentHashMap<Long, MeteorDebrisConnection> meteorDebrisGroundConnectionCache =
            new ConcurrentHashMap<>();
    /**
     * Per-chunk counters bumped when an edit near the debris field may change which debris touches
     * terrain. They are summed into the local epoch that validates cached connections.
     */
    private final ConcurrentHashMap<Long, Long> meteorDebrisTopologyVersionsByChunk =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_CRATER_TOPOLOGY_CHUNKS);
    /**
     * Columns, keyed by key(x, z), whose grass blades were eaten; no grass cell in such a column
     * shows blades.
     */
    private final Set<Long> eatenGrassBladeColumns =
            ConcurrentHashMap.newKeySet(EXPECTED_LONG_SESSION_EATEN_GRASS_COLUMNS);
    /**
     * Per-column version bumped on every override change; a cached walk-ground height is valid
     * only while its recorded version matches.
     */
    private final ConcurrentHashMap<Long, Long> walkGroundColumnVersions =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_WALK_GROUND_COLUMNS);
    /**
     * Walk-ground results keyed by blockKey(x, startY, z), so different start heights in one
     * column cache separately.
     */
    private final ConcurrentHashMap<Long, WalkGroundCacheEntry> walkGroundHeightCache =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_WALK_GROUND_COLUMNS);
    /**
     * The overlay is replaced as one immutable record, so a reader sees the old snapshot or the
     * new one, never a mix of both. Readers copy this into a local once, so a single query sees one
     * consistent overlay. Writers are the synchronized install and clear methods.
     */
    private volatile InstanceTerrainOverlay instanceTerrainOverlay = InstanceTerrainOverlay.inactive();
    /**
     * Shared water sources inside the arena that the overlay hides. It is filled on the first
     * install and by authoritative water updates inside the arena, and it is replayed and emptied
     * when the overlay is cleared.
     */
    private final HashSet<Long> hiddenSharedInstanceWaterSources = new HashSet<>();
    /**
     * Once set, water ticks, placements and flow are confined to arena columns; nothing in this
     * class clears it.
     */
    private volatile boolean restrictWaterFlowToBossInstance;

    /**
     * The seed is assigned before the pad height is computed, because the generated height that
     * computeSpawnPadTopY samples draws on random01, which reads the seed.
     */
    public ElroLia(long seed) {
        this.seed = seed;
        spawnPadTopY = computeSpawnPadTopY();
    }

    public void restrictWaterFlowToBossInstance() {
        restrictWaterFlowToBossInstance = true;
    }

    public long seed() {
        return seed;
    }

    public int sizeY() {
        return WORLD_HEIGHT;
    }

    public int minY() {
        return WORLD_MIN_Y;
    }

    public int maxYExclusive() {
        return WORLD_MAX_Y;
    }

    /** Bounding box of changed block columns; {@code changed} is false when nothing was edited. */
    public record BlockEditResult(int minX, int minZ, int maxX, int maxZ, boolean changed) {
        /**
         * The shared unchanged value; its zero bounds carry no meaning, and include replaces them.
         */
        private static final BlockEditResult UNCHANGED = new BlockEditResult(0, 0, 0, 0, false);

        public static BlockEditResult unchanged() {
            return UNCHANGED;
        }

        /**
         * Grows the box to cover the other box. An unchanged result adopts the other box as it is:
         * unchanged().include(3, 4, 5, 6) gives (3, 4, 5, 6, true).
         */
        public BlockEditResult include(int otherMinX, int otherMinZ, int otherMaxX, int otherMaxZ) {
            if (!changed) {
                return new BlockEditResult(otherMinX, otherMinZ, otherMaxX, otherMaxZ, true);
            }
            return new BlockEditResult(
                    Math.min(minX, otherMinX),
                    Math.min(minZ, otherMinZ),
                    Math.max(maxX, otherMaxX),
                    Math.max(maxZ, otherMaxZ),
                    true);
        }

        /**
         * Null and unchanged arguments leave this result as it is.
         */
        public BlockEditResult include(BlockEditResult other) {
            if (other != null && other.changed()) {
                return include(other.minX(), other.minZ(), other.maxX(), other.maxZ());
            }
            return this;
        }
    }

    /**
     * A dynamic water cell in snapshot form. The range checks let the packed store narrow y to a
     * short and bits to a byte, so bits must be 0..8.
     */
    public record DynamicWaterCell(int x, int y, int z, int bits) {
        public DynamicWaterCell {
            if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y) {
                throw new IllegalArgumentException("Dynamic water Y is outside the world");
            }
            if (bits < 0 || bits > 8) {
                throw new IllegalArgumentException("Dynamic water bits must be between 0 and 8");
            }
        }
    }

    @FunctionalInterface
    public interface DynamicWaterColumnConsumer {
        void accept(int x, int z);
    }

    /**
     * Thrown when a snapshot would exceed its cell limit. It extends IllegalStateException, so
     * callers catching that also catch this.
     */
    public static final class DynamicWaterSnapshotTooLargeException extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        private DynamicWaterSnapshotTooLargeException(String message) {
            super(message);
        }
    }

    /**
     * Value-equal coordinate, used only to detect duplicate cells in a restore.
     */
    private record DynamicWaterCoordinate(int x, int y, int z) {}

    /**
     * Floors, so negative coordinates map to the block below: world -0.5 gives block -1, and world
     * 3.99 gives block 1.
     */
    public static int worldToBlock(float worldCoordinate) {
        return (int) Math.floor(worldCoordinate / BLOCK_SIZE);
    }

    /**
     * Bottom face of a block in world units: block 3 gives 6.0.
     */
    public static float blockToWorld(int blockCoordinate) {
        return blockCoordinate * BLOCK_SIZE;
    }

    /**
     * Top face of a block: block 3 gives 8.0.
     */
    public static float blockTopToWorld(int blockY) {
        return (blockY + 1.0f) * BLOCK_SIZE;
    }

    /**
     * Centre of a block: block 3 gives 7.0.
     */
    public static float blockCenterToWorld(int blockCoordinate) {
        return (blockCoordinate + 0.5f) * BLOCK_SIZE;
    }

    /**
     * Drops cached feature, debris and walk-ground data far from a centre, measuring Chebyshev
     * distance in each cache's own grid. Evicted entries are regenerated on demand. Eaten grass
     * columns are the exception: evicting one makes its blades reappear, so its chunk version is
     * bumped.
     */
    public void pruneTransientCachesAround(int centerBlockX, int centerBlockZ, int retainRadiusBlocks) {
        // Any radius below 32 is raised to 32. With 32, trees keep ceil(32/9) + 2 = 6 cells each
        // way.
        int radius = Math.max(32, retainRadiusBlocks);

        // Tree cells are 9 blocks wide; two extra cells are retained beyond the block radius.
        int treeRadiusCells = Math.max(2, Math.ceilDiv(radius, TREE_CELL_SIZE) + 2);
        int centerTreeCellX = Math.floorDiv(centerBlockX, TREE_CELL_SIZE);
        int centerTreeCellZ = Math.floorDiv(centerBlockZ, TREE_CELL_SIZE);
        treeCache.keySet().removeIf(cellKey ->
                Math.max(Math.abs(unpackKeyX(cellKey) - centerTreeCellX),
                        Math.abs(unpackKeyZ(cellKey) - centerTreeCellZ)) > treeRadiusCells);

        // With radius 32, palms keep ceil(32/15) + 2 = 5 cells each way.
        int palmRadiusCells = Math.max(2, Math.ceilDiv(radius, PALM_CELL_SIZE) + 2);
        int centerPalmCellX = Math.floorDiv(centerBlockX, PALM_CELL_SIZE);
        int centerPalmCellZ = Math.floorDiv(centerBlockZ, PALM_CELL_SIZE);
        palmTreeCache.keySet().removeIf(cellKey ->
                Math.max(Math.abs(unpackKeyX(cellKey) - centerPalmCellX),
                        Math.abs(unpackKeyZ(cellKey) - centerPalmCellZ)) > palmRadiusCells);

        int caveRadiusCells = Math.max(4,
                Math.ceilDiv(radius, CAVE_CELL_SIZE) + CAVE_CELL_SEARCH_RADIUS + 1);
        int centerCaveCellX = Math.floorDiv(centerBlockX, CAVE_CELL_SIZE);
        int centerCaveCellZ = Math.floorDiv(centerBlockZ, CAVE_CELL_SIZE);
        caveCache.keySet().removeIf(cellKey ->
                Math.max(Math.abs(unpackKeyX(cellKey) - centerCaveCellX),
                        Math.abs(unpackKeyZ(cellKey) - centerCaveCellZ)) > caveRadiusCells);

        meteorDebrisGroundConnectionCache.keySet().removeIf(blockKey ->
                Math.max(Math.abs(unpackBlockKeyX(blockKey) - centerBlockX),
                        Math.abs(unpackBlockKeyZ(blockKey) - centerBlockZ)) > radius);

        for (long packedKey : eatenGrassBladeColumns) {
            int grassBladeX = unpackKeyX(packedKey);
            int grassBladeZ = unpackKeyZ(packedKey);
            if (Math.max(Math.abs(grassBladeX - centerBlockX),
                    Math.abs(grassBladeZ - centerBlockZ)) <= radius) {
                continue;
            }
            if (eatenGrassBladeColumns.remove(packedKey)) {
                // Evicting an eaten column changes the chunk's content, so its revision is bumped.
                bumpChunkContentVersionForBlock(grassBladeX, grassBladeZ);
            }
        }

        int debrisVersionRadius = radius + 8 + 16;
        int debrisVersionChunkRadius = Math.ceilDiv(debrisVersionRadius, CHUNK_SIZE) + 1;
        int centerChunkX = Math.floorDiv(centerBlockX, CHUNK_SIZE);
        int centerChunkZ = Math.floorDiv(centerBlockZ, CHUNK_SIZE);
        meteorDebrisTopologyVersionsByChunk.keySet().removeIf(chunkKey ->
                Math.max(Math.abs(unpackKeyX(chunkKey) - centerChunkX),
                        Math.abs(unpackKeyZ(chunkKey) - centerChunkZ)) > debrisVersionChunkRadius);

        walkGroundColumnVersions.keySet().removeIf(columnKey ->
                Math.max(Math.abs(unpackKeyX(columnKey) - centerBlockX),
                        Math.abs(unpackKeyZ(columnKey) - centerBlockZ)) > radius);
        walkGroundHeightCache.keySet().removeIf(blockKey ->
                Math.max(Math.abs(unpackBlockKeyX(blockKey) - centerBlockX),
                        Math.abs(unpackBlockKeyZ(blockKey) - centerBlockZ)) > radius);
    }

    public int treeCacheCountForDiagnostics() {
        return treeCache.size();
    }

    public int caveCacheCountForDiagnostics() {
        return caveCache.size();
    }

    public int meteorDebrisGroundConnectionCacheCountForDiagnostics() {
        return meteorDebrisGroundConnectionCache.size();
    }

    public int meteorDebrisTopologyChunkCountForDiagnostics() {
        return meteorDebrisTopologyVersionsByChunk.size();
    }

    public int walkGroundCacheCountForDiagnostics() {
        return walkGroundHeightCache.size();
    }

    public long meteorDebrisTopologyVersionSumForDiagnostics() {
        long sum = 0L;
        for (long version : meteorDebrisTopologyVersionsByChunk.values()) {
            sum += version;
        }
        return sum;
    }

    public int dynamicWaterColumnCountForDiagnostics() {
        return dynamicWaterCells.size();
    }

    public int dynamicWaterCellCountForDiagnostics() {
        int cells = 0;
        for (WaterCells column : dynamicWaterCells.values()) {
            cells += column.ys().length;
        }
        return cells;
    }

    public List<DynamicWaterCell> snapshotDynamicWaterCells(int maxCells) {
        return snapshotDynamicWaterCells(
                Integer.MIN_VALUE,
                Integer.MIN_VALUE,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                maxCells);
    }

    public synchronized List<DynamicWaterCell> snapshotDynamicWaterCells(int minX, int minZ,
                                                                         int maxX, int maxZ,
                                                                         int maxCells) {
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("Water snapshot bounds are inverted");
        }
        if (maxCells < 0) {
            throw new IllegalArgumentException("Water snapshot cell limit must not be negative");
        }
        List<DynamicWaterCell> result = new ArrayList<>(Math.min(maxCells, 1024));
        for (Map.Entry<Long, WaterCells> entry : dynamicWaterCells.entrySet()) {
            int x = unpackKeyX(entry.getKey());
            int z = unpackKeyZ(entry.getKey());
            if (x < minX || x > maxX || z < minZ || z > maxZ) {
                continue;
            }
            WaterCells column = entry.getValue();
            for (int i = 0; i < column.ys().length; i++) {
                if (result.size() == maxCells) {
                    throw new DynamicWaterSnapshotTooLargeException(
                            "Dynamic water snapshot exceeds the " + maxCells + "-cell limit");
                }
                result.add(new DynamicWaterCell(
                        x, column.ys()[i], z, Byte.toUnsignedInt(column.bits()[i])));
            }
        }
        result.sort(Comparator
                .comparingInt(DynamicWaterCell::x)
                .thenComparingInt(DynamicWaterCell::z)
                .thenComparingInt(DynamicWaterCell::y));
        return List.copyOf(result);
    }

    public synchronized BlockEditResult replaceDynamicWaterCells(
            Collection<DynamicWaterCell> cells,
            int maxCells) {
        return replaceDynamicWaterCells(cells, maxCells, null);
    }

    public synchronized BlockEditResult replaceDynamicWaterCells(
            Collection<DynamicWaterCell> cells,
            int maxCells,
            DynamicWaterColumnConsumer changedColumnConsumer) {
        return replaceDynamicWaterCellsInRegion(
                Integer.MIN_VALUE,
                Integer.MIN_VALUE,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                cells,
                maxCells,
                changedColumnConsumer);
    }

    public synchronized BlockEditResult replaceDynamicWaterCellsInRegion(
            int minX, int minZ, int maxX, int maxZ,
            Collection<DynamicWaterCell> cells,
            int maxCells) {
        return replaceDynamicWaterCellsInRegion(minX, minZ, maxX, maxZ, cells, maxCells, null);
    }

    public synchronized BlockEditResult replaceDynamicWaterCellsInRegion(
            int minX, int minZ, int maxX, int maxZ,
            Collection<DynamicWaterCell> cells,
            int maxCells,
            DynamicWaterColumnConsumer changedColumnConsumer) {
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("Water restore bounds are inverted");
        }
        Objects.requireNonNull(cells, "cells");
        if (maxCells < 0) {
            throw new IllegalArgumentException("Water restore cell limit must not be negative");
        }
        if (cells.size() > maxCells) {
            throw new IllegalArgumentException(
                    "Dynamic water snapshot exceeds the " + maxCells + "-cell limit");
        }

        Map<Long, List<DynamicWaterCell>> grouped = new HashMap<>();
        Set<DynamicWaterCoordinate> unique = new HashSet<>(hashCapacity(cells.size()));
        for (DynamicWaterCell cell : cells) {
            Objects.requireNonNull(cell, "water cell");
            if (cell.x() < minX || cell.x() > maxX || cell.z() < minZ || cell.z() > maxZ) {
                throw new IllegalArgumentException("Dynamic water cell lies outside the restore region");
            }
            if (!unique.add(new DynamicWaterCoordinate(cell.x(), cell.y(), cell.z()))) {
                throw new IllegalArgumentException("Dynamic water snapshot contains duplicate coordinate "
                        + cell.x() + "," + cell.y() + "," + cell.z());
            }
            grouped.computeIfAbsent(key(cell.x(), cell.z()), ignored -> new ArrayList<>()).add(cell);
        }

        Map<Long, WaterCells> replacement = new HashMap<>(hashCapacity(grouped.size()));
        for (Map.Entry<Long, List<DynamicWaterCell>> entry : grouped.entrySet()) {
            List<DynamicWaterCell> columnCells = entry.getValue();
            columnCells.sort(Comparator.comparingInt(DynamicWaterCell::y));
            short[] ys = new short[columnCells.size()];
            byte[] bits = new byte[columnCells.size()];
            for (int i = 0; i < columnCells.size(); i++) {
                DynamicWaterCell cell = columnCells.get(i);
                // Y and bits were range-checked by DynamicWaterCell, so the narrowing casts are safe.
                ys[i] = (short) cell.y();
                bits[i] = (byte) cell.bits();
            }
            replacement.put(entry.getKey(), new WaterCells(ys, bits));
        }

        ConcurrentHashMap<Long, WaterCells> current = dynamicWaterCells;
        Set<Long> changedColumns = new HashSet<>();
        for (long columnKey : current.keySet()) {
            int x = unpackKeyX(columnKey);
            int z = unpackKeyZ(columnKey);
            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                changedColumns.add(columnKey);
            }
        }
        changedColumns.addAll(replacement.keySet());
        changedColumns.removeIf(columnKey -> waterCellsEqual(current.get(columnKey), replacement.get(columnKey)));
        if (changedColumns.isEmpty()) {
            return BlockEditResult.unchanged();
        }

        ConcurrentHashMap<Long, WaterCells> authoritative =
                new ConcurrentHashMap<>(hashCapacity(current.size() + replacement.size()));
        for (Map.Entry<Long, WaterCells> entry : current.entrySet()) {
            int x = unpackKeyX(entry.getKey());
            int z = unpackKeyZ(entry.getKey());
            if (x < minX || x > maxX || z < minZ || z > maxZ) {
                authoritative.put(entry.getKey(), entry.getValue());
            }
        }
        authoritative.putAll(replacement);
        // The new map is published in one volatile write; readers see either the old or the new map.
        dynamicWaterCells = authoritative;

        BlockEditResult changed = BlockEditResult.unchanged();
        for (long columnKey : changedColumns) {
            int x = unpackKeyX(columnKey);
            int z = unpackKeyZ(columnKey);
            bumpChunkContentVersionForBlock(x, z);
            if (changedColumnConsumer != null) {
                changedColumnConsumer.accept(x, z);
            }
            changed = changed.include(x, z, x, z);
        }
        return changed;
    }

    /**
     * Removes every dynamic water column outside the given region and reports each removed column.
     * A new map is installed only when at least one column is removed.
     */
    public synchronized BlockEditResult pruneDynamicWaterCellsOutsideRegion(
            int minX, int minZ, int maxX, int maxZ,
            DynamicWaterColumnConsumer changedColumnConsumer) {
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("Water prune bounds are inverted");
        }
        ConcurrentHashMap<Long, WaterCells> current = dynamicWaterCells;
        Set<Long> removedColumns = new HashSet<>();
        for (long columnKey : current.keySet()) {
            int x = unpackKeyX(columnKey);
            int z = unpackKeyZ(columnKey);
            if (x < minX || x > maxX || z < minZ || z > maxZ) {
                removedColumns.add(columnKey);
            }
        }
        if (removedColumns.isEmpty()) {
            return BlockEditResult.unchanged();
        }

        ConcurrentHashMap<Long, WaterCells> retained =
                new ConcurrentHashMap<>(hashCapacity(current.size() - removedColumns.size()));
        for (Map.Entry<Long, WaterCells> entry : current.entrySet()) {
            if (!removedColumns.contains(entry.getKey())) {
                retained.put(entry.getKey(), entry.getValue());
            }
        }
        dynamicWaterCells = retained;

        BlockEditResult changed = BlockEditResult.unchanged();
        for (long columnKey : removedColumns) {
            int x = unpackKeyX(columnKey);
            int z = unpackKeyZ(columnKey);
            bumpChunkContentVersionForBlock(x, z);
            if (changedColumnConsumer != null) {
                changedColumnConsumer.accept(x, z);
            }
            changed = changed.include(x, z, x, z);
        }
        return changed;
    }

    /**
     * Removes dynamic water columns inside the given region that also lie within the boss-instance
     * boundary, and reports each removed column.
     */
    public synchronized BlockEditResult clearDynamicWaterCellsInBossInstanceRegion(
            int minX, int minZ, int maxX, int maxZ,
            DynamicWaterColumnConsumer changedColumnConsumer) {
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("Boss-instance water clear bounds are inverted");
        }
        ConcurrentHashMap<Long, WaterCells> current = dynamicWaterCells;
        Set<Long> removedColumns = new HashSet<>();
        for (long columnKey : current.keySet()) {
            int x = unpackKeyX(columnKey);
            int z = unpackKeyZ(columnKey);
            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ
                    && BossInstanceBoundary.containsBlockColumn(x, z)) {
                removedColumns.add(columnKey);
            }
        }
        if (removedColumns.isEmpty()) {
            return BlockEditResult.unchanged();
        }

        ConcurrentHashMap<Long, WaterCells> retained =
                new ConcurrentHashMap<>(hashCapacity(current.size() - removedColumns.size()));
        for (Map.Entry<Long, WaterCells> entry : current.entrySet()) {
            if (!removedColumns.contains(entry.getKey())) {
                retained.put(entry.getKey(), entry.getValue());
            }
        }
        dynamicWaterCells = retained;

        BlockEditResult changed = BlockEditResult.unchanged();
        for (long columnKey : removedColumns) {
            int x = unpackKeyX(columnKey);
            int z = unpackKeyZ(columnKey);
            bumpChunkContentVersionForBlock(x, z);
            if (changedColumnConsumer != null) {
                changedColumnConsumer.accept(x, z);
            }
            changed = changed.include(x, z, x, z);
        }
        return changed;
    }

    private static boolean waterCellsEqual(WaterCells left, WaterCells right) {
        return left == right
                || left != null && right != null
                && Arrays.equals(left.ys(), right.ys())
                && Arrays.equals(left.bits(), right.bits());
    }

    public int leafDecayPendingCountForDiagnostics() {
        return leafDecayBlocks.size();
    }

    public int leafDecayQueueCountForDiagnostics() {
        synchronized (leafDecayQueue) {
            return leafDecayQueue.size();
        }
    }

    public int leafDecayScanQueueCountForDiagnostics() {
        return leafDecayScans.size();
    }

    public int eatenGrassBladeColumnCountForDiagnostics() {
        return eatenGrassBladeColumns.size();
    }

    public int blockOverrideCountForDiagnostics() {
        return blockOverrides.size();
    }

    public int bossInstanceBlockOverrideCount() {
        int count = 0;
        for (long packedKey : blockOverrides.keySet()) {
            if (BossInstanceBoundary.containsBlockColumn(unpackBlockKeyX(packedKey), unpackBlockKeyZ(packedKey))) {
                count++;
            }
        }
        return count;
    }

    public int blockOverrideChunkCountForDiagnostics() {
        return blockOverrideKeysByChunk.size();
    }

    public int blockOverrideChunkIndexEntryCountForDiagnostics() {
        int count = 0;
        for (Set<Long> keys : blockOverrideKeysByChunk.values()) {
            count += keys.size();
        }
        return count;
    }

    /**
     * Records the content versions of a chunk and its eight neighbours, so a later check can tell
     * whether any of them changed since.
     */
    ChunkContentStamp captureChunkContentStamp(int chunkX, int chunkZ) {
        long[] revisions = new long[9];
        int index = 0;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                revisions[index++] = chunkContentVersion(chunkX + dx, chunkZ + dz);
            }
        }
        return new ChunkContentStamp(chunkX, chunkZ, revisions);
    }

    boolean isChunkContentStampCurrent(ChunkContentStamp stamp) {
        int index = 0;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (chunkContentVersion(stamp.chunkX + dx, stamp.chunkZ + dz)
                        != stamp.revisions[index++]) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean hasCavesNearArea(int minX, int minZ, int maxX, int maxZ) {
        final int cellMinX = Math.floorDiv(minX, CAVE_CELL_SIZE) - CAVE_CELL_SEARCH_RADIUS;
        final int cellMaxX = Math.floorDiv(maxX, CAVE_CELL_SIZE) + CAVE_CELL_SEARCH_RADIUS;
        final int cellMinZ = Math.floorDiv(minZ, CAVE_CELL_SIZE) - CAVE_CELL_SEARCH_RADIUS;
        final int cellMaxZ = Math.floorDiv(maxZ, CAVE_CELL_SIZE) + CAVE_CELL_SEARCH_RADIUS;
        for (int cellZ = cellMinZ; cellZ <= cellMaxZ; cellZ++) {
            for (int cellX = cellMinX; cellX <= cellMaxX; cellX++) {
                final Cave cave = caveInCell(cellX, cellZ);
                if (cave != null && caveMayIntersectArea(cave, minX, minZ, maxX, maxZ)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasBlockOverridesNearArea(int minX, int minZ, int maxX, int maxZ) {
        final InstanceTerrainOverlay instance = instanceTerrainOverlay;
        if (blockOverrideKeysByChunk.isEmpty()
                && (!instance.active || !BossInstanceBoundary.intersectsBlockArea(minX, minZ, maxX, maxZ))) {
            return false;
        }
        final int minChunkX = Math.floorDiv(minX, CHUNK_SIZE);
        final int maxChunkX = Math.floorDiv(maxX, CHUNK_SIZE);
        final int minChunkZ = Math.floorDiv(minZ, CHUNK_SIZE);
        final int maxChunkZ = Math.floorDiv(maxZ, CHUNK_SIZE);
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                final Set<Long> chunkOverrides = blockOverrideKeysByChunk.get(key(chunkX, chunkZ));
                if (chunkOverrides == null) {
                    continue;
                }
                for (long packedKey : chunkOverrides) {
                    final int x = unpackBlockKeyX(packedKey);
                    final int z = unpackBlockKeyZ(packedKey);
                    if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
                        continue;
                    }
                    if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                        return true;
                    }
                }
            }
        }
        if (!instance.active) {
            return false;
        }
        for (long packedKey : instance.blocks.keySet()) {
            final int x = unpackBlockKeyX(packedKey);
            final int z = unpackBlockKeyZ(packedKey);
            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                return true;
            }
        }
        return false;
    }

    public List<BlockPosition> blockOverridePositionsNearArea(int minX, int minZ, int maxX, int maxZ) {
        final ArrayList<BlockPosition> positions = new ArrayList<>();
        forEachBlockOverrideNearArea(minX, minZ, maxX, maxZ,
                (x, y, z) -> positions.add(new BlockPosition(x, y, z)));
        return positions;
    }

    public void forEachBlockOverrideNearArea(
            int minX,
            int minZ,
            int maxX,
            int maxZ,
            BlockPositionConsumer consumer) {
        if (consumer == null) {
            return;
        }
        final InstanceTerrainOverlay instance = instanceTerrainOverlay;
        final int minChunkX = Math.floorDiv(minX, CHUNK_SIZE);
        final int maxChunkX = Math.floorDiv(maxX, CHUNK_SIZE);
        final int minChunkZ = Math.floorDiv(minZ, CHUNK_SIZE);
        final int maxChunkZ = Math.floorDiv(maxZ, CHUNK_SIZE);
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                final Set<Long> chunkOverrides = blockOverrideKeysByChunk.get(key(chunkX, chunkZ));
                if (chunkOverrides == null) {
                    continue;
                }
                for (long packedKey : chunkOverrides) {
                    final int x = unpackBlockKeyX(packedKey);
                    final int z = unpackBlockKeyZ(packedKey);
                    if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
                        continue;
                    }
                    if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                        consumer.accept(x, unpackBlockKeyY(packedKey), z);
                    }
                }
            }
        }
        if (!instance.active) {
            return;
        }
        for (long packedKey : instance.blocks.keySet()) {
            final int x = unpackBlockKeyX(packedKey);
            final int z = unpackBlockKeyZ(packedKey);
            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                consumer.accept(x, unpackBlockKeyY(packedKey), z);
            }
        }
    }

    public List<VerticalSpan> caveMeshSpansNearColumn(int x, int z) {
        final ArrayList<VerticalSpan> spans = new ArrayList<>(4);
        forEachCaveMeshSpanNearColumn(x, z, (minY, maxY) -> spans.add(new VerticalSpan(minY, maxY)));
        return spans;
    }

    public void forEachCaveMeshSpanNearColumn(int x, int z, VerticalSpanConsumer consumer) {
        if (consumer == null) {
            return;
        }
        final int cellX = Math.floorDiv(x, CAVE_CELL_SIZE);
        final int cellZ = Math.floorDiv(z, CAVE_CELL_SIZE);
        final CaveSpanBounds bounds = CAVE_SPAN_BOUNDS.get();
        for (int cz = cellZ - CAVE_CELL_SEARCH_RADIUS; cz <= cellZ + CAVE_CELL_SEARCH_RADIUS; cz++) {
            for (int cx = cellX - CAVE_CELL_SEARCH_RADIUS; cx <= cellX + CAVE_CELL_SEARCH_RADIUS; cx++) {
                final Cave cave = caveInCell(cx, cz);
                if (cave == null || !caveVerticalSpanAtColumn(cave, x, z, bounds)) {
                    continue;
                }
                consumer.accept(bounds.minY, bounds.maxY);
            }
        }
    }

    public boolean isSolid(int x, int y, int z) {
        return blockAt(x, y, z).isSolid();
    }

    public boolean isTargetableBlock(int x, int y, int z) {
        final Block block = blockAt(x, y, z);
        return block.isSolid()
                || block == Block.LADDER
                || block == Block.CAMPFIRE
                || block.isBreakableProp();
    }

    public boolean isLadderAt(int x, int y, int z) {
        return blockAt(x, y, z) == Block.LADDER;
    }

    public LadderFacing ladderFacingAt(int x, int y, int z) {
        if (blockAt(x, y, z) != Block.LADDER) {
            return DEFAULT_LADDER_FACING;
        }
        final InstanceTerrainOverlay instance = instanceTerrainOverlay;
        if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
            return instance.ladderFacings.getOrDefault(blockKey(x, y, z), DEFAULT_LADDER_FACING);
        }
        return ladderFacings.getOrDefault(blockKey(x, y, z), DEFAULT_LADDER_FACING);
    }

    public int highestSolidYAt(int x, int z) {
        for (int y = 63; y >= WORLD_MIN_Y; y--) {
            if (blockAt(x, y, z).isSolid()) {
                return y;
            }
        }
        return WORLD_MIN_Y;
    }

    public int highestRenderableYAt(int x, int z) {
        for (int y = 63; y >= WORLD_MIN_Y; y--) {
            final Block block = blockAt(x, y, z);
            if (block != Block.AIR && block != Block.WATER) {
                return y;
            }
        }
        return WORLD_MIN_Y;
    }

    public boolean removeBlock(int x, int y, int z) {
        return takeBlock(x, y, z) != Block.AIR;
    }

    public Block takeBlock(int x, int y, int z) {
        return takeBlock(x, y, z, false);
    }

    /**
     * Removes a block even inside the spawn-protected area.
     */
    public Block takeBlockWithSpawnOverride(int x, int y, int z) {
        return takeBlock(x, y, z, true);
    }

    private Block takeBlock(int x, int y, int z, boolean spawnOverride) {
        if (!spawnOverride && SpawnProtection.containsCell(x, y, z)) {
            return Block.AIR;
        }
        final long packedKey = blockKey(x, y, z);
        final Block override = blockOverrides.get(packedKey);
        final Block current = blockAt(x, y, z);
        if (!current.isSolid()
                && current != Block.LADDER
                && current != Block.CAMPFIRE
                && !current.isBreakableProp()) {
            return Block.AIR;
        }
        final Block generated = generatedBlockAt(x, y, z);
        if (override == current && !generated.isSolid()
                && generated != Block.LADDER
                && generated != Block.CAMPFIRE
                && !generated.isBreakableProp()) {
            removeBlockOverride(packedKey, x, y, z);
        } else {
            putBlockOverride(x, y, z, Block.AIR);
            if (ladderFacings.remove(packedKey) != null) {
                bumpChunkContentVersionForBlock(x, z);
            }
        }
        return current;
    }

    public boolean hasVisibleGrassBlades(int x, int y, int z) {
        if (eatenGrassBladeColumns.contains(key(x, z))) {
            return false;
        }
        if (blockAt(x, y, z) == Block.GRASS && blockAt(x, y + 1, z) == Block.AIR) {
            final int hash = grassBladeHash(x, y, z);
            return grassBladeRandom01(hash, 13) < 0.75f;
        }
        return false;
    }

    public BlockEditResult eatGrassBladesAt(int x, int y, int z) {
        if (!hasVisibleGrassBlades(x, y, z)) {
            return BlockEditResult.unchanged();
        }
        if (!eatenGrassBladeColumns.add(key(x, z))) {
            return BlockEditResult.unchanged();
        }
        bumpChunkContentVersionForBlock(x, z);
        return new BlockEditResult(x, z, x, z, true);
    }

    public boolean placeBlock(int x, int y, int z, Block block) {
        if (SpawnProtection.containsCell(x, y, z)) {
            return false;
        }
        if (block == null || block == Block.AIR || block == Block.WATER
                || block == Block.LADDER || (!block.isSolid() && !block.isFlower())) {
            return false;
        }
        final Block current = blockAt(x, y, z);
        if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y || (current != Block.AIR && current != Block.WATER)) {
            return false;
        }
        if (block.isFlower()
                && (current == Block.WATER || blockAt(x, y - 1, z) != Block.GRASS)) {
            return false;
        }

        putBlockOverride(x, y, z, block);
        removeDynamicWaterCell(x, y, z);
        return true;
    }

    public boolean placeLadder(int x, int y, int z, int normalX, int normalZ) {
        if (SpawnProtection.containsCell(x, y, z)) {
            return false;
        }
        normalX = Integer.signum(normalX);
        normalZ = Integer.signum(normalZ);
        if (Math.abs(normalX) + Math.abs(normalZ) != 1) {
            return false;
        }
        if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y) {
            return false;
        }
        final Block current = blockAt(x, y, z);
        if (current != Block.AIR && current != Block.WATER) {
            return false;
        }
        // The supporting wall lies opposite the ladder's normal and must be solid.
        if (!blockAt(x - normalX, y, z - normalZ).isSolid()) {
            return false;
        }
        final long key = blockKey(x, y, z);
        putBlockOverride(x, y, z, Block.LADDER);
        removeDynamicWaterCell(x, y, z);
        ladderFacings.put(key, new LadderFacing(normalX, normalZ));
        bumpChunkContentVersionForBlock(x, z);
        return true;
    }

    public boolean applyAuthoritativeBlockState(
            int x,
            int y,
            int z,
            Block block,
            int ladderNormalX,
            int ladderNormalZ) {
        if (block == null || y < WORLD_MIN_Y || y >= WORLD_MAX_Y) {
            return false;
        }
        final InstanceTerrainOverlay instance = instanceTerrainOverlay;
        if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
            applyHiddenSharedBlockState(x, y, z, block, ladderNormalX, ladderNormalZ);
            return false;
        }
        final long packedKey = blockKey(x, y, z);
        final Block previous = blockAt(x, y, z);
        final int previousWaterBits = previous == Block.WATER ? waterBitsAt(x, y, z) : NO_WATER_BITS;
        final LadderFacing previousFacing = ladderFacings.get(packedKey);

        if (block == Block.WATER) {
            // Water is stored as an air override plus a dynamic water source cell.
            putBlockOverride(x, y, z, Block.AIR);
            removeDynamicWaterCell(x, y, z);
            setDynamicWaterCell(x, y, z, SOURCE_WATER_BITS);
        } else {
            putBlockOverride(x, y, z, block);
            removeDynamicWaterCell(x, y, z);
        }
        if (block == Block.LADDER) {
            int normalX = Integer.signum(ladderNormalX);
            int normalZ = Integer.signum(ladderNormalZ);
            if (Math.abs(normalX) + Math.abs(normalZ) != 1) {
                normalX = DEFAULT_LADDER_FACING.normalX();
                normalZ = DEFAULT_LADDER_FACING.normalZ();
            }
            final LadderFacing nextFacing = new LadderFacing(normalX, normalZ);
            ladderFacings.put(packedKey, nextFacing);
            // A same-block orientation change still needs a chunk remesh.
            if (previous == block && !nextFacing.equals(previousFacing)) {
                bumpChunkContentVersionForBlock(x, z);
            }
        } else if (ladderFacings.remove(packedKey) != null
                && previous == block) {
            // A stale facing was dropped without the block itself changing.
            bumpChunkContentVersionForBlock(x, z);
        }
        return previous != block
                || (block == Block.WATER && previousWaterBits != SOURCE_WATER_BITS)
                || (block == Block.LADDER
                && !Objects.equals(previousFacing, ladderFacings.get(packedKey)));
    }

    public synchronized BlockEditResult installInstanceTerrainOverlay(
            long revision,
            Collection<InstanceBlockOverride> overrides) {
        if (revision < 0L) {
            throw new IllegalArgumentException("Instance terrain revision must not be negative");
        }
        Objects.requireNonNull(overrides, "overrides");
        final HashMap<Long, Block> blocks = new HashMap<>(hashCapacity(overrides.size()));
        final HashMap<Long, LadderFacing> privateLadders = new HashMap<>();
        final HashSet<Long> privateCampfires = new HashSet<>();
        for (InstanceBlockOverride override : overrides) {
            Objects.requireNonNull(override, "override");
            final long packedKey = blockKey(override.x, override.y, override.z);
            if (blocks.put(packedKey, override.block) != null) {
                throw new IllegalArgumentException("Private instance contains duplicate block coordinates");
            }
            if (override.block == Block.LADDER) {
                privateLadders.put(
                        packedKey,
                        new LadderFacing(override.ladderNormalX, override.ladderNormalZ));
            } else if (override.block == Block.CAMPFIRE) {
                privateCampfires.add(packedKey);
            }
        }
        final InstanceTerrainOverlay next = new InstanceTerrainOverlay(
                true,
                revision,
                Map.copyOf(blocks),
                Map.copyOf(privateLadders),
                Set.copyOf(privateCampfires));
        final InstanceTerrainOverlay previous = instanceTerrainOverlay;
        if (next.equals(previous)) {
            return BlockEditResult.unchanged();
        }
        instanceTerrainOverlay = next;
        if (!previous.active) {
            // Clear the arena's dynamic water, remembering shared sources so they
            // can be restored when the overlay is cleared.
            clearInstanceArenaDynamicWater(true);
            invalidateInstanceArenaCaches();
            return instanceArenaRebuildResult();
        }
        return invalidateChangedInstanceTerrain(previous, next);
    }

    public synchronized BlockEditResult clearInstanceTerrainOverlay() {
        if (!instanceTerrainOverlay.active) {
            return BlockEditResult.unchanged();
        }
        // Discard water that spread inside the arena while the overlay was active.
        clearInstanceArenaDynamicWater(false);
        instanceTerrainOverlay = InstanceTerrainOverlay.inactive();
        // Restore the shared water sources that were hidden by the overlay.
        restoreHiddenSharedInstanceWaterSources();
        invalidateInstanceArenaCaches();
        return instanceArenaRebuildResult();
    }

    public boolean hasActiveInstanceTerrainOverlay() {
        return instanceTerrainOverlay.active;
    }

    public long instanceTerrainRevision() {
        return instanceTerrainOverlay.revision;
    }

    public List<InstanceBlockOverride> snapshotBossInstanceBlockOverrides(int maxOverrides) {
        if (maxOverrides < 0) {
            throw new IllegalArgumentException("Maximum instance override count must not be negative");
        }
        final ArrayList<InstanceBlockOverride> snapshot = new ArrayList<>();
        for (Map.Entry<Long, Block> entry : blockOverrides.entrySet()) {
            final long packedKey = entry.getKey();
            final int x = unpackBlockKeyX(packedKey);
            final int z = unpackBlockKeyZ(packedKey);
            if (!BossInstanceBoundary.containsBlockColumn(x, z)) {
                continue;
            }
            if (snapshot.size() >= maxOverrides) {
                throw new IllegalStateException("Private instance terrain exceeds the snapshot limit");
            }
            final int y = unpackBlockKeyY(packedKey);
            Block block = entry.getValue();
            if (block == Block.AIR && dynamicWaterBitsAt(x, y, z) == SOURCE_WATER_BITS) {
                // An air override holding a water source cell is exported as water.
                block = Block.WATER;
            }
            final LadderFacing facing = block == Block.LADDER
                    ? ladderFacings.getOrDefault(packedKey, DEFAULT_LADDER_FACING)
                    : new LadderFacing(0, 0);
            snapshot.add(new InstanceBlockOverride(x, y, z, block, facing.normalX, facing.normalZ));
        }
        snapshot.sort(Comparator
                .comparingInt(InstanceBlockOverride::x)
                .thenComparingInt(InstanceBlockOverride::z)
                .thenComparingInt(InstanceBlockOverride::y));
        return List.copyOf(snapshot);
    }

    public record WaterFlowResult(int minX, int minZ, int maxX, int maxZ, boolean changed) {
        private static final WaterFlowResult UNCHANGED = new WaterFlowResult(0, 0, 0, 0, false);

        private static WaterFlowResult unchanged() {
            return UNCHANGED;
        }
    }

    private void invalidateInstanceArenaCaches() {
        walkGroundHeightCache.clear();
        int startChunkX = Math.floorDiv(BossInstanceBoundary.minBlockX(), CHUNK_SIZE);
        int endChunkX = Math.floorDiv(BossInstanceBoundary.maxBlockX(), CHUNK_SIZE);
        int startChunkZ = Math.floorDiv(BossInstanceBoundary.minBlockZ(), CHUNK_SIZE);
        int endChunkZ = Math.floorDiv(BossInstanceBoundary.maxBlockZ(), CHUNK_SIZE);
        for (int chunkZ = startChunkZ; chunkZ <= endChunkZ; chunkZ++) {
            for (int chunkX = startChunkX; chunkX <= endChunkX; chunkX++) {
                bumpChunkContentVersion(chunkX, chunkZ);
            }
        }
    }

    private BlockEditResult invalidateChangedInstanceTerrain(
            InstanceTerrainOverlay previous,
            InstanceTerrainOverlay next) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        HashSet<Long> changedChunks = new HashSet<>();
        for (long packedKey : next.blocks.keySet()) {
            if (sameInstanceCell(previous, next, packedKey)) {
                continue;
            }
            int x = unpackBlockKeyX(packedKey);
            int z = unpackBlockKeyZ(packedKey);
            minX = Math.min(minX, x);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxZ = Math.max(maxZ, z);
            changedChunks.add(key(Math.floorDiv(x, CHUNK_SIZE), Math.floorDiv(z, CHUNK_SIZE)));
        }
        // Cells that existed only in the previous overlay were removed.
        for (long packedKey : previous.blocks.keySet()) {
            if (next.blocks.containsKey(packedKey)) {
                continue;
            }
            int x = unpackBlockKeyX(packedKey);
            int z = unpackBlockKeyZ(packedKey);
            minX = Math.min(minX, x);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxZ = Math.max(maxZ, z);
            changedChunks.add(key(Math.floorDiv(x, CHUNK_SIZE), Math.floorDiv(z, CHUNK_SIZE)));
        }
        if (changedChunks.isEmpty()) {
            return BlockEditResult.unchanged();
        }

        walkGroundHeightCache.clear();
        for (long chunkKey : changedChunks) {
            bumpChunkContentVersion(unpackKeyX(chunkKey), unpackKeyZ(chunkKey));
        }
        return new BlockEditResult(minX, minZ, maxX, maxZ, true);
    }

    private static boolean sameInstanceCell(
            InstanceTerrainOverlay left,
            InstanceTerrainOverlay right,
            long packedKey) {
        return Objects.equals(left.blocks.get(packedKey), right.blocks.get(packedKey))
                && Objects.equals(left.ladderFacings.get(packedKey), right.ladderFacings.get(packedKey));
    }

    private void clearInstanceArenaDynamicWater(boolean rememberSharedSources) {
        ConcurrentHashMap<Long, WaterCells> current = dynamicWaterCells;
        if (rememberSharedSources) {
            hiddenSharedInstanceWaterSources.clear();
        }
        if (current.isEmpty()) {
            return;
        }
        ConcurrentHashMap<Long, WaterCells> retained = new ConcurrentHashMap<>(hashCapacity(current.size()));
        for (Map.Entry<Long, WaterCells> entry : current.entrySet()) {
            int x = unpackKeyX(entry.getKey());
            int z = unpackKeyZ(entry.getKey());
            if (BossInstanceBoundary.containsBlockColumn(x, z)) {
                if (rememberSharedSources) {
                    WaterCells column = entry.getValue();
                    for (int index = 0; index < column.ys().length; index++) {
                        if (Byte.toUnsignedInt(column.bits()[index]) == SOURCE_WATER_BITS) {
                            hiddenSharedInstanceWaterSources.add(blockKey(x, column.ys()[index], z));
                        }
                    }
                }
            } else {
                retained.put(entry.getKey(), entry.getValue());
            }
        }
        dynamicWaterCells = retained;
    }

    private void applyHiddenSharedBlockState(
            int x,
            int y,
            int z,
            Block block,
            int ladderNormalX,
            int ladderNormalZ) {
        long packedKey = blockKey(x, y, z);
        if (block == Block.WATER) {
            putBlockOverride(x, y, z, Block.AIR);
            hiddenSharedInstanceWaterSources.add(packedKey);
        } else {
            putBlockOverride(x, y, z, block);
            hiddenSharedInstanceWaterSources.remove(packedKey);
        }

        if (block == Block.LADDER) {
            int normalX = Integer.signum(ladderNormalX);
            int normalZ = Integer.signum(ladderNormalZ);
            if (Math.abs(normalX) + Math.abs(normalZ) != 1) {
                normalX = DEFAULT_LADDER_FACING.normalX();
                normalZ = DEFAULT_LADDER_FACING.normalZ();
            }
            ladderFacings.put(packedKey, new LadderFacing(normalX, normalZ));
        } else {
            ladderFacings.remove(packedKey);
        }
    }

    private void restoreHiddenSharedInstanceWaterSources() {
        for (long packedKey : hiddenSharedInstanceWaterSources) {
            int x = unpackBlockKeyX(packedKey);
            int y = unpackBlockKeyY(packedKey);
            int z = unpackBlockKeyZ(packedKey);
            putBlockOverrideReplacingObserved(x, y, z, Block.WATER, Block.AIR);
            setDynamicWaterCell(x, y, z, SOURCE_WATER_BITS);
        }
        hiddenSharedInstanceWaterSources.clear();
    }

    private static BlockEditResult instanceArenaRebuildResult() {
        return new BlockEditResult(
                BossInstanceBoundary.minBlockX(),
                BossInstanceBoundary.minBlockZ(),
                BossInstanceBoundary.maxBlockX(),
                BossInstanceBoundary.maxBlockZ(),
                true);
    }

    public boolean canPlaceCampfireAt(int minX, int y, int minZ) {
        if (y - 1 < WORLD_MIN_Y || y >= WORLD_MAX_Y
                || SpawnProtection.intersectsFootprint(minX, minZ, minX + 1, minZ + 1)) {
            return false;
        }
        for (int x = minX; x <= minX + 1; x++) {
            for (int z = minZ; z <= minZ + 1; z++) {
                if (blockAt(x, y, z) != Block.AIR
                        || !blockAt(x, y - 1, z).isSolid()
                        || hasSurfaceWater(x, z)) {
                    return false;
                }
            }
        }
        // Keep a one-block gap to any other campfire.
        for (int x = minX - 1; x <= minX + 2; x++) {
            for (int z = minZ - 1; z <= minZ + 2; z++) {
                if (blockAt(x, y, z) == Block.CAMPFIRE) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean placeCampfire(int minX, int y, int minZ) {
        if (!canPlaceCampfireAt(minX, y, minZ)) {
            return false;
        }
        for (int x = minX; x <= minX + 1; x++) {
            for (int z = minZ; z <= minZ + 1; z++) {
                putBlockOverride(x, y, z, Block.CAMPFIRE);
            }
        }
        return true;
    }

    /**
     * The start cell is never tested itself; only its four horizontal neighbours at the same y are
     * walked. A cell that still reads as CAMPFIRE after takeBlock is neither reported nor queued,
     * so the loop always ends.
     */
    public List<BlockPosition> takeConnectedCampfireCells(int x, int y, int z) {
        ArrayList<BlockPosition> removed = new ArrayList<>(3);
        ArrayDeque<BlockPosition> frontier = new ArrayDeque<>(4);
        frontier.add(new BlockPosition(x, y, z));
        while (!frontier.isEmpty()) {
            BlockPosition cell = frontier.removeFirst();
            for (int i = 0; i < WATER_FLOW_DIRECTION_X.length; i++) {
                int cellX = cell.x() + WATER_FLOW_DIRECTION_X[i];
                int cellZ = cell.z() + WATER_FLOW_DIRECTION_Z[i];
                if (blockAt(cellX, y, cellZ) != Block.CAMPFIRE) {
                    continue;
                }
                takeBlock(cellX, y, cellZ);
                if (blockAt(cellX, y, cellZ) == Block.CAMPFIRE) {
                    continue;
                }
                BlockPosition next = new BlockPosition(cellX, y, cellZ);
                removed.add(next);
                frontier.add(next);
            }
        }
        return removed;
    }

    public boolean isTouchingCampfire(float worldX, float feetWorldY, float worldZ, float radius) {
        InstanceTerrainOverlay instance = instanceTerrainOverlay;
        if (campfireCells.isEmpty() && instance.campfireCells.isEmpty()) {
            return false;
        }
        int y = worldToBlock(feetWorldY + 0.1f);
        int minX = worldToBlock(worldX - radius);
        int maxX = worldToBlock(worldX + radius);
        int minZ = worldToBlock(worldZ - radius);
        int maxZ = worldToBlock(worldZ + radius);
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                if (blockAt(x, y, z) == Block.CAMPFIRE
                        && feetWorldY <= blockToWorld(y) + 1.2f) {
                    return true;
                }
            }
        }
        return false;
    }

    public void forEachCampfireCell(BlockCellVisitor visitor) {
        InstanceTerrainOverlay instance = instanceTerrainOverlay;
        for (long packedKey : campfireCells) {
            int x = unpackBlockKeyX(packedKey);
            int z = unpackBlockKeyZ(packedKey);
            if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
                continue;
            }
            visitor.visit(x, unpackBlockKeyY(packedKey), z);
        }
        if (!instance.active) {
            return;
        }
        for (long packedKey : instance.campfireCells) {
            visitor.visit(unpackBlockKeyX(packedKey), unpackBlockKeyY(packedKey), unpackBlockKeyZ(packedKey));
        }
    }

    public int campfireCellCountForDiagnostics() {
        InstanceTerrainOverlay instance = instanceTerrainOverlay;
        if (!instance.active) {
            return campfireCells.size();
        }
        int visibleShared = 0;
        for (long packedKey : campfireCells) {
            if (!BossInstanceBoundary.containsBlockColumn(unpackBlockKeyX(packedKey), unpackBlockKeyZ(packedKey))) {
                visibleShared++;
            }
        }
        return visibleShared + instance.campfireCells.size();
    }

    public List<BlockPosition> takeUnsupportedLaddersAround(int x, int y, int z) {
        ArrayList<BlockPosition> removed = new ArrayList<>(4);
        int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] direction : directions) {
            int ladderX = x + direction[0];
            int ladderZ = z + direction[1];
            if (blockAt(ladderX, y, ladderZ) != Block.LADDER) {
                continue;
            }
            LadderFacing facing = ladderFacingAt(ladderX, y, ladderZ);
            // Only ladders mounted on the changed block can lose their support.
            if (ladderX - facing.normalX() != x
                    || ladderZ - facing.normalZ() != z
                    || hasLadderSupport(ladderX, y, ladderZ, facing)) {
                continue;
            }
            long blockKey = blockKey(ladderX, y, ladderZ);
            putBlockOverride(ladderX, y, ladderZ, Block.AIR);
            if (ladderFacings.remove(blockKey) != null) {
                bumpChunkContentVersionForBlock(ladderX, ladderZ);
            }
            removed.add(new BlockPosition(ladderX, y, ladderZ));
        }
        return removed;
    }

    private boolean hasLadderSupport(int x, int y, int z, LadderFacing facing) {
        return blockAt(x - facing.normalX(), y, z - facing.normalZ()).isSolid();
    }

    public BlockEditResult explodeTerrain(float worldX, float worldY, float worldZ, float radiusBlocks, double nowSeconds) {
        if (radiusBlocks <= 0.0f) {
            return BlockEditResult.unchanged();
        }
        int centerX = worldToBlock(worldX);
        int centerY = worldToBlock(worldY);
        int centerZ = worldToBlock(worldZ);
        int radius = (int) Math.ceil(radiusBlocks);
        float radiusSq = radiusBlocks * radiusBlocks;
        float innerRadius = Math.max(0.0f, radiusBlocks - 1.75f);
        float innerRadiusSq = innerRadius * innerRadius;
        boolean changed = false;
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        List<int[]> waterSeeds = new ArrayList<>(EXPLOSION_MAX_WATER_SEEDS);
        Set<Long> waterSeedColumns = new HashSet<>(hashCapacity(EXPLOSION_MAX_WATER_SEEDS));
        Set<Long> waterSeedCheckedColumns = new HashSet<>(
                hashCapacity(explosionWaterSeedColumnCapacity(radius)));

        int minCarveY = -382;
        for (int y = centerY - radius; y <= centerY + radius; y++) {
            if (y < minCarveY || y >= WORLD_MAX_Y) {
                continue;
            }
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                int dz = z - centerZ;
                for (int x = centerX - radius; x <= centerX + radius; x++) {
                    int dx = x - centerX;
                    int dy = y - centerY;
                    float distanceSq = dx * dx + dy * dy + dz * dz;
                    if (distanceSq > radiusSq || !insideRoughExplosionEdge(x, y, z, distanceSq, innerRadiusSq, radiusSq)) {
                        continue;
                    }
                    if (SpawnProtection.containsCell(x, y, z)) {
                        continue;
                    }
                    Block current = blockAtForTerrainMutation(x, y, z);
                    if (!current.isSolid()) {
                        continue;
                    }
                    putBlockOverrideReplacingObserved(x, y, z, current, Block.AIR, false);
                    if (current.isWood()) {
                        queueLeafDecayAround(x, y, z, nowSeconds);
                    }
                    // Remember at most one low cell per column from which water may flow in.
                    if (waterSeeds.size() < EXPLOSION_MAX_WATER_SEEDS
                            && y <= WATER_LEVEL
                            && waterSeedCheckedColumns.size() < EXPLOSION_MAX_WATER_SEED_COLUMN_CHECKS) {
                        long waterKey = key(x, z);
                        if (waterSeedCheckedColumns.add(waterKey)
                                && canWaterFlowFromBlockRemoval(x, y, z)
                                && waterSeedColumns.add(waterKey)) {
                            waterSeeds.add(new int[] {x, y, z});
                        }
                    }
                    changed = true;
                    minX = Math.min(minX, x);
                    minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x);
                    maxZ = Math.max(maxZ, z);
                }
            }
        }
        if (!changed) {
            return BlockEditResult.unchanged();
        }
        BlockEditResult result = new BlockEditResult(minX, minZ, maxX, maxZ, true);
        if (bumpMeteorDebrisTopologyRegion(minX, minZ, maxX, maxZ)) {
            result = result.include(meteorDebrisTopologyRebuildResult(minX, minZ, maxX, maxZ));
        }
        for (int[] seed : waterSeeds) {
            WaterFlowResult flowResult = settleWaterFromBlockChange(
                    seed[0],
                    seed[1],
                    seed[2],
                    SYNCHRONOUS_WATER_SETTLE_MAX_TICKS);
            if (flowResult.changed()) {
                result = result.include(flowResult.minX(), flowResult.minZ(), flowResult.maxX(), flowResult.maxZ());
            }
        }
        return result;
    }

    public BlockEditResult createBossCraterIronVein(float worldX, float worldY, float worldZ, float radiusBlocks) {
        int centerX = worldToBlock(worldX);
        int centerY = worldToBlock(worldY);
        int centerZ = worldToBlock(worldZ);
        int blastRadius = (int) Math.ceil(radiusBlocks);
        int bottomSearchMinY = Math.max(-382, centerY - blastRadius - 2);
        int bottomSearchMaxY = Math.min(62, centerY + 4);
        boolean changed = false;
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        // Elliptical patch, 13 blocks along x and 10 along z, with a noisy rim.
        for (int z = centerZ - BOSS_IRON_VEIN_RADIUS_Z; z <= centerZ + BOSS_IRON_VEIN_RADIUS_Z; z++) {
            for (int x = centerX - BOSS_IRON_VEIN_RADIUS_X; x <= centerX + BOSS_IRON_VEIN_RADIUS_X; x++) {
                if (SpawnProtection.containsColumn(x, z)) {
                    continue;
                }
                double dx = (x - centerX) / 13.0;
                double dz = (z - centerZ) / 10.0;
                double radial = dx * dx + dz * dz;
                if (radial > 1.0) {
                    continue;
                }
                double lumpyEdge = 0.72 + normalizedNoise(x * 0.21, z * 0.21, 719) * 0.24 + random01(x, z, 721) * 0.18;
                if (radial > lumpyEdge) {
                    continue;
                }

                int floorY = exposedExplosionFloorYAt(x, z, bottomSearchMinY, bottomSearchMaxY);
                if (floorY == Integer.MIN_VALUE) {
                    continue;
                }
                int columnDepth = 1 + (int) Math.floor(random01(x, z, 723) * BOSS_IRON_VEIN_DEPTH);
                for (int y = floorY; y >= floorY - columnDepth && y >= WORLD_MIN_Y; y--) {
                    double verticalRoll = random01(x, z, y + 727);
                    if (y < floorY && verticalRoll > 0.68) {
                        continue;
                    }
                    Block current = blockAt(x, y, z);
                    if (!current.isSolid() || current == Block.WATER) {
                        continue;
                    }
                    putBlockOverrideReplacingObserved(x, y, z, current, Block.IRON_ORE, false);
                    changed = true;
                    minX = Math.min(minX, x);
                    minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x);
                    maxZ = Math.max(maxZ, z);
                }
            }
        }
        if (!changed) {
            return BlockEditResult.unchanged();
        }
        BlockEditResult result = new BlockEditResult(minX, minZ, maxX, maxZ, true);
        if (bumpMeteorDebrisTopologyRegion(minX, minZ, maxX, maxZ)) {
            result = result.include(meteorDebrisTopologyRebuildResult(minX, minZ, maxX, maxZ));
        }
        return result;
    }

    public TerrainExplosionJob beginTerrainExplosion(
            float worldX,
            float worldY,
            float worldZ,
            float radiusBlocks,
            boolean createBossIronVein) {
        return new TerrainExplosionJob(worldX, worldY, worldZ, radiusBlocks, createBossIronVein);
    }

    private int exposedExplosionFloorYAt(int x, int z, int minY, int maxY) {
        for (int y = minY; y <= maxY; y++) {
            if (blockAt(x, y, z).isSolid() && !blockAt(x, y + 1, z).isSolid()) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    // Cells in the outer shell survive at random, more often the closer they are to the rim.
    private boolean insideRoughExplosionEdge(int x, int y, int z, float distanceSq, float innerRadiusSq, float radiusSq) {
        if (distanceSq <= innerRadiusSq) {
            return true;
        }
        float edgeProgress = (distanceSq - innerRadiusSq) / Math.max(0.001f, radiusSq - innerRadiusSq);
        return random01(x, z, y + 929) > edgeProgress * 0.45;
    }

    @FunctionalInterface
    public interface WaterSeedConsumer {
        void accept(int x, int y, int z, double nowSeconds);
    }

    @FunctionalInterface
    public interface WaterTickFollowUps {
        void schedule(int x, int y, int z);
    }

    @FunctionalInterface
    public interface WaterSourceCreated {
        void created(int x, int y, int z);
    }

    @FunctionalInterface
    public interface WaterCellVisitor {
        void visit(int x, int y, int z, int bits);
    }

    public void scheduleLeafDecayAround(int originX, int originY, int originZ, double nowSeconds) {
        for (int y = originY - LEAF_DECAY_SCAN_RADIUS; y <= originY + LEAF_DECAY_SCAN_RADIUS; y++) {
            if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y) {
                continue;
            }
            for (int z = originZ - LEAF_DECAY_SCAN_RADIUS; z <= originZ + LEAF_DECAY_SCAN_RADIUS; z++) {
                for (int x = originX - LEAF_DECAY_SCAN_RADIUS; x <= originX + LEAF_DECAY_SCAN_RADIUS; x++) {
                    Block block = blockAt(x, y, z);
                    if (block.isLeaves()) {
                        double distance = Math.sqrt(square(x - originX) + square(y - originY) + square(z - originZ));
                        scheduleLeafDecayBlock(x, y, z, distance, nowSeconds);
                    }
                }
            }
        }
    }

    public void queueLeafDecayAround(int originX, int originY, int originZ, double nowSeconds) {
        long rootKey = blockKey(originX, originY, originZ);
        if (!leafDecayScanRoots.add(rootKey)) {
            return;
        }
        leafDecayScans.addLast(new LeafDecayScan(originX, originY, originZ, nowSeconds));
    }

    private void scheduleLeafDecayNeighbors(int originX, int originY, int originZ, double nowSeconds) {
        for (int[] direction : LEAF_SUPPORT_DIRECTIONS) {
            int x = originX + direction[0];
            int y = originY + direction[1];
            int z = originZ + direction[2];
            if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y) {
                continue;
            }
            Block block = blockAt(x, y, z);
            if (block.isLeaves()) {
                scheduleLeafDecayBlock(x, y, z, 1.0, nowSeconds);
            }
        }
    }

    // Keeps the earliest decay time per block; only a sooner time is queued again.
    private void scheduleLeafDecayBlock(int x, int y, int z, double distance, double nowSeconds) {
        long key = blockKey(x, y, z);
        double decayAt = nowSeconds
                + LEAF_DECAY_MIN_DELAY_SECONDS
                + distance * 0.16
                + random01(x, z, y + 907) * LEAF_DECAY_RANDOM_DELAY_SECONDS;
        LeafDecay next = new LeafDecay(x, y, z, decayAt);
        leafDecayBlocks.compute(key, (ignored, current) -> {
            if (current != null && current.decayAtSeconds() <= decayAt) {
                return current;
            }
            synchronized (leafDecayQueue) {
                leafDecayQueue.add(next);
            }
            return next;
        });
    }

    public final class TerrainExplosionJob {
        private final float worldX;
        private final float worldY;
        private final float worldZ;
        private final float radiusBlocks;
        private final boolean createBossIronVein;
        private final int centerX;
        private final int centerY;
        private final int centerZ;
        private final int radius;
        private final float radiusSq;
        private final float innerRadiusSq;
        private final int minY;
        private final int maxY;
        private final int minZ;
        private final int maxZ;
        private final int minX;
        private final int maxX;
        private final int ironBottomSearchMinY;
        private final int ironBottomSearchMaxY;
        private final List<int[]> waterSeeds;
        private final Set<Long> waterSeedColumns;
        private final Set<Long> waterSeedCheckedColumns;
        private int cursorY;
        private int cursorZ;
        private int cursorX;
        private int ironCursorZ;
        private int ironCursorX;
        private int ironScanY;
        private int ironOreFloorY = Integer.MIN_VALUE;
        private int ironOreY = Integer.MIN_VALUE;
        private int ironOreBottomY = Integer.MIN_VALUE;
        private int pendingTopologyMinX = Integer.MAX_VALUE;
        private int pendingTopologyMinZ = Integer.MAX_VALUE;
        private int pendingTopologyMaxX = Integer.MIN_VALUE;
        private int pendingTopologyMaxZ = Integer.MIN_VALUE;
        private boolean ironColumnCandidatePrepared;
        private boolean ironColumnCandidate;
        private int waterSeedIndex;
        private boolean carvingDone;
        private boolean ironVeinDone;
        private boolean pendingMeteorDebrisTopologyBump;
        private boolean done;
        private BlockEditResult finalTopologyRebuild = BlockEditResult.unchanged();

        private TerrainExplosionJob(float worldX, float worldY, float worldZ, float radiusBlocks, boolean createBossIronVein) {
            this.worldX = worldX;
            this.worldY = worldY;
            this.worldZ = worldZ;
            this.radiusBlocks = radiusBlocks;
            this.createBossIronVein = createBossIronVein;
            this.centerX = worldToBlock(worldX);
            this.centerY = worldToBlock(worldY);
            this.centerZ = worldToBlock(worldZ);
            this.radius = Math.max(0, (int) Math.ceil(radiusBlocks));
            this.radiusSq = radiusBlocks * radiusBlocks;
            float innerRadius = Math.max(0.0F, radiusBlocks - 1.75F);
            this.innerRadiusSq = innerRadius * innerRadius;
            this.minY = Math.max(-382, centerY - radius);
            this.maxY = Math.min(63, centerY + radius);
            this.minZ = centerZ - radius;
            this.maxZ = centerZ + radius;
            this.minX = centerX - radius;
            this.maxX = centerX + radius;
            this.ironBottomSearchMinY = Math.max(-382, centerY - radius - 2);
            this.ironBottomSearchMaxY = Math.min(62, centerY + 4);
            this.cursorY = minY;
            this.cursorZ = minZ;
            this.cursorX = minX;
            this.ironCursorZ = centerZ - BOSS_IRON_VEIN_RADIUS_Z;
            this.ironCursorX = centerX - BOSS_IRON_VEIN_RADIUS_X;
            this.ironScanY = ironBottomSearchMinY;
            this.waterSeeds = new ArrayList<>(EXPLOSION_MAX_WATER_SEED_CANDIDATES);
            this.waterSeedColumns = new HashSet<>(hashCapacity(EXPLOSION_MAX_WATER_SEED_CANDIDATES));
            this.waterSeedCheckedColumns = new HashSet<>(hashCapacity(explosionWaterSeedColumnCapacity(radius)));
            this.carvingDone = radiusBlocks <= 0.0F || minY > maxY;
        }

        public boolean done() {
            return done;
        }

        public int drainWaterSeeds(WaterSeedConsumer consumer, int maxSeeds, double nowSeconds) {
            if (consumer == null || maxSeeds <= 0 || waterSeedIndex >= waterSeeds.size()) {
                return 0;
            }
            int drained = 0;
            while (drained < maxSeeds && waterSeedIndex < waterSeeds.size()) {
                int[] seed = waterSeeds.get(waterSeedIndex++);
                consumer.accept(seed[0], seed[1], seed[2], nowSeconds);
                drained++;
            }
            return drained;
        }

        public int pendingWaterSeedCount() {
            return Math.max(0, waterSeeds.size() - waterSeedIndex);
        }

        public BlockEditResult step(int maxCells, double nowSeconds) {
            return step(maxCells, nowSeconds, null, 0);
        }

        public BlockEditResult step(
                int maxCells,
                double nowSeconds,
                WaterSeedConsumer waterSeedConsumer,
                int maxWaterSeeds) {
            return step(maxCells, nowSeconds, waterSeedConsumer, maxWaterSeeds, 0L);
        }

        public BlockEditResult step(
                int maxCells,
                double nowSeconds,
                WaterSeedConsumer waterSeedConsumer,
                int maxWaterSeeds,
                long deadlineNanos) {
            if (done || maxCells <= 0) {
                return BlockEditResult.unchanged();
            }
            BlockEditResult result = BlockEditResult.unchanged();
            if (!carvingDone) {
                result = carveStep(maxCells, nowSeconds, deadlineNanos);
                return result;
            }
            BlockEditResult finishingResult = finishStep(maxCells, nowSeconds, waterSeedConsumer, maxWaterSeeds, deadlineNanos);
            return result.include(finishingResult);
        }

        private BlockEditResult carveStep(int maxCells, double nowSeconds, long deadlineNanos) {
            if (carvingDone) {
                return BlockEditResult.unchanged();
            }
            boolean changed = false;
            int changedMinX = Integer.MAX_VALUE;
            int changedMinZ = Integer.MAX_VALUE;
            int changedMaxX = Integer.MIN_VALUE;
            int changedMaxZ = Integer.MIN_VALUE;
            int processed = 0;
            while (processed < maxCells && !carvingDone && !deadlineReachedAfterProgress(processed, deadlineNanos)) {
                processed++;
                int dx = cursorX - centerX;
                int dy = cursorY - centerY;
                int dz = cursorZ - centerZ;
                float distanceSq = dx * dx + dy * dy + dz * dz;
                if (distanceSq <= radiusSq
                        && insideRoughExplosionEdge(cursorX, cursorY, cursorZ, distanceSq, innerRadiusSq, radiusSq)
                        && !SpawnProtection.containsCell(cursorX, cursorY, cursorZ)) {
                    Block current = blockAtForTerrainMutation(cursorX, cursorY, cursorZ);
                    if (current.isSolid()) {
                        putBlockOverrideReplacingObserved(cursorX, cursorY, cursorZ, current, Block.AIR, false);
                        if (current.isWood()) {
                            queueLeafDecayAround(cursorX, cursorY, cursorZ, nowSeconds);
                        }
                        // At most one water seed per column, and only near or below sea level.
                        if (waterSeeds.size() < EXPLOSION_MAX_WATER_SEED_CANDIDATES
                                && cursorY <= WATER_LEVEL
                                && waterSeedCheckedColumns.size() < EXPLOSION_MAX_WATER_SEED_COLUMN_CHECKS) {
                            long waterKey = key(cursorX, cursorZ);
                            if (waterSeedCheckedColumns.add(waterKey)
                                    && couldNeedWaterFlowAfterTerrainRemoval(cursorX, cursorZ)
                                    && waterSeedColumns.add(waterKey)) {
                                waterSeeds.add(new int[]{cursorX, cursorY, cursorZ});
                            }
                        }
                        changed = true;
                        changedMinX = Math.min(changedMinX, cursorX);
                        changedMinZ = Math.min(changedMinZ, cursorZ);
                        changedMaxX = Math.max(changedMaxX, cursorX);
                        changedMaxZ = Math.max(changedMaxZ, cursorZ);
                    }
                }
                advanceCursor();
            }
            if (!changed) {
                return BlockEditResult.unchanged();
            }
            queueMeteorDebrisTopologyBump(changedMinX, changedMinZ, changedMaxX, changedMaxZ);
            return new BlockEditResult(changedMinX, changedMinZ, changedMaxX, changedMaxZ, true);
        }

        private BlockEditResult finishStep(
                int maxCells,
                double nowSeconds,
                WaterSeedConsumer waterSeedConsumer,
                int maxWaterSeeds,
                long deadlineNanos) {
            if (waterSeedIndex < waterSeeds.size()) {
                if (waterSeedConsumer != null) {
                    drainWaterSeeds(waterSeedConsumer, Math.max(1, Math.min(maxCells, maxWaterSeeds)), nowSeconds);
                    return BlockEditResult.unchanged();
                }
                int[] seed = waterSeeds.get(waterSeedIndex++);
                WaterFlowResult flowResult = settleWaterFromBlockChange(seed[0], seed[1], seed[2], SYNCHRONOUS_WATER_SETTLE_MAX_TICKS);
                return flowResult.changed()
                        ? new BlockEditResult(flowResult.minX(), flowResult.minZ(), flowResult.maxX(), flowResult.maxZ(), true)
                        : BlockEditResult.unchanged();
            }
            if (createBossIronVein && !ironVeinDone) {
                BlockEditResult result = createBossCraterIronVeinStep(Math.min(maxCells, BOSS_IRON_VEIN_OPERATIONS_PER_STEP), deadlineNanos);
                if (ironVeinDone) {
                    finishJob();
                    return result.include(finalTopologyRebuild);
                }
                return result;
            }
            finishJob();
            return finalTopologyRebuild;
        }

        private BlockEditResult createBossCraterIronVeinStep(int maxOperations, long deadlineNanos) {
            if (ironVeinDone || maxOperations <= 0) {
                return BlockEditResult.unchanged();
            }
            boolean changed = false;
            int changedMinX = Integer.MAX_VALUE;
            int changedMinZ = Integer.MAX_VALUE;
            int changedMaxX = Integer.MIN_VALUE;
            int changedMaxZ = Integer.MIN_VALUE;
            int processed = 0;
            while (processed < maxOperations
                    && !ironVeinDone
                    && !deadlineReachedAfterProgress(processed, deadlineNanos)) {
                int x = ironCursorX;
                int z = ironCursorZ;
                if (SpawnProtection.containsColumn(x, z) || !prepareIronColumnCandidate(x, z)) {
                    advanceIronCursor();
                    processed++;
                    continue;
                }

                // First find the column's exposed floor, then fill ore downwards from it.
                if (ironOreFloorY == Integer.MIN_VALUE) {
                    if (ironScanY > ironBottomSearchMaxY) {
                        advanceIronCursor();
                        processed++;
                        continue;
                    }
                    Block current = blockAt(x, ironScanY, z);
                    Block above = blockAt(x, ironScanY + 1, z);
                    if (current.isSolid() && !above.isSolid()) {
                        int columnDepth = 1 + (int) Math.floor(random01(x, z, 723) * BOSS_IRON_VEIN_DEPTH);
                        ironOreFloorY = ironScanY;
                        ironOreY = ironScanY;
                        ironOreBottomY = Math.max(WORLD_MIN_Y, ironScanY - columnDepth);
                    } else {
                        ironScanY++;
                    }
                    processed++;
                    continue;
                }

                if (ironOreY < ironOreBottomY) {
                    advanceIronCursor();
                    processed++;
                    continue;
                }

                double verticalRoll = random01(x, z, ironOreY + 727);
                if (ironOreY >= ironOreFloorY || verticalRoll <= 0.68) {
                    Block current = blockAt(x, ironOreY, z);
                    if (current.isSolid() && current != Block.WATER) {
                        putBlockOverrideReplacingObserved(x, ironOreY, z, current, Block.IRON_ORE, false);
                        changed = true;
                        changedMinX = Math.min(changedMinX, x);
                        changedMinZ = Math.min(changedMinZ, z);
                        changedMaxX = Math.max(changedMaxX, x);
                        changedMaxZ = Math.max(changedMaxZ, z);
                    }
                }
                ironOreY--;
                processed++;
            }
            if (!changed) {
                return BlockEditResult.unchanged();
            }
            queueMeteorDebrisTopologyBump(changedMinX, changedMinZ, changedMaxX, changedMaxZ);
            return new BlockEditResult(changedMinX, changedMinZ, changedMaxX, changedMaxZ, true);
        }

        private void queueMeteorDebrisTopologyBump(int minX, int minZ, int maxX, int maxZ) {
            if (minX > maxX || minZ > maxZ) {
                return;
            }
            pendingMeteorDebrisTopologyBump = true;
            pendingTopologyMinX = Math.min(pendingTopologyMinX, minX);
            pendingTopologyMinZ = Math.min(pendingTopologyMinZ, minZ);
            pendingTopologyMaxX = Math.max(pendingTopologyMaxX, maxX);
            pendingTopologyMaxZ = Math.max(pendingTopologyMaxZ, maxZ);
        }

        private void finishJob() {
            if (pendingMeteorDebrisTopologyBump) {
                if (bumpMeteorDebrisTopologyRegion(
                        pendingTopologyMinX, pendingTopologyMinZ, pendingTopologyMaxX, pendingTopologyMaxZ)) {
                    finalTopologyRebuild = meteorDebrisTopologyRebuildResult(
                            pendingTopologyMinX, pendingTopologyMinZ, pendingTopologyMaxX, pendingTopologyMaxZ);
                }
                pendingMeteorDebrisTopologyBump = false;
            }
            done = true;
        }

        private void advanceIronCursor() {
            ironCursorX++;
            ironScanY = ironBottomSearchMinY;
            ironOreFloorY = Integer.MIN_VALUE;
            ironOreY = Integer.MIN_VALUE;
            ironOreBottomY = Integer.MIN_VALUE;
            ironColumnCandidatePrepared = false;
            ironColumnCandidate = false;
            if (ironCursorX <= centerX + BOSS_IRON_VEIN_RADIUS_X) {
                return;
            }
            ironCursorX = centerX - BOSS_IRON_VEIN_RADIUS_X;
            ironCursorZ++;
            if (ironCursorZ > centerZ + BOSS_IRON_VEIN_RADIUS_Z) {
                ironVeinDone = true;
            }
        }

        // A column belongs to the vein inside a 13x10 ellipse whose edge is roughened by noise.
        private boolean prepareIronColumnCandidate(int x, int z) {
            if (ironColumnCandidatePrepared) {
                return ironColumnCandidate;
            }
            double dx = (x - centerX) / 13.0;
            double dz = (z - centerZ) / 10.0;
            double radial = dx * dx + dz * dz;
            double lumpyEdge = 0.72 + normalizedNoise(x * 0.21, z * 0.21, 719) * 0.24 + random01(x, z, 721) * 0.18;
            ironColumnCandidate = radial <= 1.0 && radial <= lumpyEdge;
            ironColumnCandidatePrepared = true;
            return ironColumnCandidate;
        }

        private void advanceCursor() {
            cursorX++;
            if (cursorX <= maxX) {
                return;
            }
            cursorX = minX;
            cursorZ++;
            if (cursorZ <= maxZ) {
                return;
            }
            cursorZ = minZ;
            cursorY++;
            if (cursorY > maxY) {
                carvingDone = true;
            }
        }

        private boolean deadlineReachedAfterProgress(int processed, long deadlineNanos) {
            return deadlineNanos > 0L && processed > 0 && System.nanoTime() >= deadlineNanos;
        }
    }

    public LeafDecayResult updateLeafDecay(double nowSeconds) {
        processQueuedLeafDecayScans();
        boolean changed = false;
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int removed = 0; removed < LEAF_DECAY_REMOVALS_PER_TICK; ) {
            final LeafDecay leaf;
            synchronized (leafDecayQueue) {
                leaf = leafDecayQueue.peek();
                if (leaf == null || leaf.decayAtSeconds() > nowSeconds) break;
                leafDecayQueue.remove();
            }
            if (leaf.decayAtSeconds() > nowSeconds) continue;
            if (!leafDecayBlocks.remove(blockKey(leaf.x(), leaf.y(), leaf.z()), leaf)) continue;
            if (!blockAt(leaf.x(), leaf.y(), leaf.z()).isLeaves()) continue;
            if (hasConnectedWoodSupport(leaf.x(), leaf.y(), leaf.z())) continue;
            putBlockOverride(leaf.x(), leaf.y(), leaf.z(), Block.AIR);
            scheduleLeafDecayNeighbors(leaf.x(), leaf.y(), leaf.z(), nowSeconds);
            changed = true;
            minX = Math.min(minX, leaf.x());
            minZ = Math.min(minZ, leaf.z());
            maxX = Math.max(maxX, leaf.x());
            maxZ = Math.max(maxZ, leaf.z());
            removed++;
        }
        return changed ? new LeafDecayResult(minX, minZ, maxX, maxZ, true) : LeafDecayResult.unchanged();
    }

    private void processQueuedLeafDecayScans() {
        int processed = 0;
        while (processed < LEAF_DECAY_SCAN_CELLS_PER_TICK && !leafDecayScans.isEmpty()) {
            LeafDecayScan scan = leafDecayScans.peekFirst();
            while (processed < LEAF_DECAY_SCAN_CELLS_PER_TICK && !scan.done()) {
                if (scan.cursorY >= WORLD_MIN_Y && scan.cursorY < WORLD_MAX_Y && blockAt(scan.cursorX, scan.cursorY, scan.cursorZ).isLeaves()) {
                    double distance = Math.sqrt(
                            square(scan.cursorX - scan.originX)
                                    + square(scan.cursorY - scan.originY)
                                    + square(scan.cursorZ - scan.originZ)
                    );
                    scheduleLeafDecayBlock(scan.cursorX, scan.cursorY, scan.cursorZ, distance, scan.nowSeconds);
                }
                scan.advance();
                processed++;
            }
            if (!scan.done()) {
                break;
            }
            leafDecayScans.removeFirst();
            leafDecayScanRoots.remove(blockKey(scan.originX, scan.originY, scan.originZ));
        }
    }

    public WaterFlowResult tickWaterCell(int x, int y, int z, WaterTickFollowUps followUps) {
        return tickWaterCell(x, y, z, followUps, null);
    }

    // Water bits: -1 means no water, 0 is a source, the value 8 (bit 3) marks falling water, the low three bits hold the flow level.
    public WaterFlowResult tickWaterCell(int x, int y, int z, WaterTickFollowUps followUps, WaterSourceCreated sourceCreated) {
        if (restrictWaterFlowToBossInstance && !BossInstanceBoundary.containsBlockColumn(x, z)) {
            return WaterFlowResult.unchanged();
        }
        int bits = waterBitsAt(x, y, z);
        if (bits == NO_WATER_BITS) {
            return WaterFlowResult.unchanged();
        }
        boolean changed = false;
        int minX = x;
        int maxX = x;
        int minZ = z;
        int maxZ = z;
        if (bits != SOURCE_WATER_BITS && dynamicWaterBitsAt(x, y, z) != NO_WATER_BITS) {
            int recomputed = computeFlowingWaterBits(x, y, z);
            if (recomputed != bits) {
                scheduleWaterTicksAround(x, y, z, followUps);
                if (recomputed == NO_WATER_BITS) {
                    removeDynamicWaterCell(x, y, z);
                    return new WaterFlowResult(x, z, x, z, true);
                }
                setDynamicWaterCell(x, y, z, recomputed);
                if (recomputed == SOURCE_WATER_BITS && sourceCreated != null) {
                    sourceCreated.created(x, y, z);
                }
                followUps.schedule(x, y, z);
                bits = recomputed;
                changed = true;
            }
        }

        int belowY = y - 1;
        int belowBits = belowY >= WORLD_MIN_Y ? waterBitsAt(x, belowY, z) : NO_WATER_BITS;
        boolean belowAcceptsStream = belowY >= WORLD_MIN_Y
                && (belowBits == NO_WATER_BITS ? canWaterFlowInto(x, belowY, z) : belowBits != SOURCE_WATER_BITS && belowBits != WATER_FALLING_BITS);
        if (belowAcceptsStream) {
            setDynamicWaterCell(x, belowY, z, WATER_FALLING_BITS);
            followUps.schedule(x, belowY, z);
            return new WaterFlowResult(minX, minZ, maxX, maxZ, true);
        }

        if (bits == SOURCE_WATER_BITS || belowBits == NO_WATER_BITS) {
            int spreadLevel = (bits & WATER_FALLING_BITS) != 0 ? 1 : waterLevelOf(bits) + 1;
            if (spreadLevel <= WATER_MAX_LEVEL && spreadWaterToSides(x, y, z, spreadLevel, followUps)) {
                changed = true;
                minX = x - 1;
                maxX = x + 1;
                minZ = z - 1;
                maxZ = z + 1;
            }
        }
        return changed ? new WaterFlowResult(minX, minZ, maxX, maxZ, true) : WaterFlowResult.unchanged();
    }

    private int computeFlowingWaterBits(int x, int y, int z) {
        int bestNeighborLevel = Integer.MAX_VALUE;
        int adjacentSources = 0;
        for (int i = 0; i < WATER_FLOW_DIRECTION_X.length; i++) {
            int neighborBits = waterBitsAt(x + WATER_FLOW_DIRECTION_X[i], y, z + WATER_FLOW_DIRECTION_Z[i]);
            if (neighborBits == NO_WATER_BITS) continue;
            if (neighborBits == SOURCE_WATER_BITS) {
                adjacentSources++;
            }
            int effectiveLevel = (neighborBits & WATER_FALLING_BITS) != 0 ? 0 : waterLevelOf(neighborBits);
            bestNeighborLevel = Math.min(bestNeighborLevel, effectiveLevel);
        }
        // Two adjacent sources over a source or a solid floor form a new source.
        if (adjacentSources >= 2) {
            int belowBits = y - 1 >= WORLD_MIN_Y ? waterBitsAt(x, y - 1, z) : NO_WATER_BITS;
            if (belowBits == SOURCE_WATER_BITS || blockAt(x, y - 1, z).isSolid()) {
                return SOURCE_WATER_BITS;
            }
        }
        if (y + 1 < WORLD_MAX_Y && waterBitsAt(x, y + 1, z) != NO_WATER_BITS) {
            return WATER_FALLING_BITS;
        }
        if (bestNeighborLevel >= WATER_MAX_LEVEL) {
            return NO_WATER_BITS;
        }
        return bestNeighborLevel + 1;
    }

    private boolean spreadWaterToSides(int x, int y, int z, int spreadLevel, WaterTickFollowUps followUps) {
        WaterTickScratch scratch = WATER_TICK_SCRATCH.get();
        int[] slopeDistances = scratch.slopeDistances;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < WATER_FLOW_DIRECTION_X.length; i++) {
            int sideX = x + WATER_FLOW_DIRECTION_X[i];
            int sideZ = z + WATER_FLOW_DIRECTION_Z[i];
            if (!canReceiveSideSpread(sideX, y, sideZ, spreadLevel)) {
                slopeDistances[i] = -1;
                continue;
            }
            int distance = isWaterHoleBelow(sideX, y, sideZ)
                    ? 0
                    : slopeDistanceToHole(scratch, sideX, y, sideZ, x, z);
            slopeDistances[i] = distance;
            bestDistance = Math.min(bestDistance, distance);
        }

        boolean changed = false;
        for (int i = 0; i < WATER_FLOW_DIRECTION_X.length; i++) {
            if (slopeDistances[i] < 0 || slopeDistances[i] != bestDistance) continue;
            int sideX = x + WATER_FLOW_DIRECTION_X[i];
            int sideZ = z + WATER_FLOW_DIRECTION_Z[i];
            setDynamicWaterCell(sideX, y, sideZ, spreadLevel);
            followUps.schedule(sideX, y, sideZ);
            changed = true;
        }
        return changed;
    }

    private boolean canReceiveSideSpread(int x, int y, int z, int spreadLevel) {
        int existing = waterBitsAt(x, y, z);
        if (existing != NO_WATER_BITS) {
            return existing != SOURCE_WATER_BITS
                    && (existing & WATER_FALLING_BITS) == 0
                    && waterLevelOf(existing) > spreadLevel;
        }
        return canWaterFlowInto(x, y, z);
    }

    private boolean isWaterHoleBelow(int x, int y, int z) {
        int belowY = y - 1;
        if (belowY < WORLD_MIN_Y) return false;
        return waterBitsAt(x, belowY, z) != NO_WATER_BITS || canWaterFlowInto(x, belowY, z);
    }

    private int slopeDistanceToHole(WaterTickScratch scratch, int startX, int y, int startZ, int originX, int originZ) {
        ArrayDeque<Long> queue = scratch.queue;
        HashSet<Long> visited = scratch.visited;
        queue.clear();
        visited.clear();
        visited.add(key(originX, originZ));
        long startKey = key(startX, startZ);
        visited.add(startKey);
        queue.addLast(startKey);
        for (int depth = 1; !queue.isEmpty() && depth < 4; depth++) {
            int cellsAtDepth = queue.size();
            for (int cell = 0; cell < cellsAtDepth; cell++) {
                long cellKey = queue.removeFirst();
                int cellX = unpackKeyX(cellKey);
                int cellZ = unpackKeyZ(cellKey);
                for (int i = 0; i < WATER_FLOW_DIRECTION_X.length; i++) {
                    int nextX = cellX + WATER_FLOW_DIRECTION_X[i];
                    int nextZ = cellZ + WATER_FLOW_DIRECTION_Z[i];
                    long nextKey = key(nextX, nextZ);
                    if (!visited.add(nextKey) || !canWaterPassThroughAt(nextX, y, nextZ)) continue;
                    if (isWaterHoleBelow(nextX, y, nextZ)) {
                        return depth;
                    }
                    queue.addLast(nextKey);
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    private boolean canWaterPassThroughAt(int x, int y, int z) {
        int bits = waterBitsAt(x, y, z);
        if (bits != NO_WATER_BITS) {
            return bits != SOURCE_WATER_BITS;
        }
        return canWaterFlowInto(x, y, z);
    }

    private boolean canWaterFlowInto(int x, int y, int z) {
        if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y
                || (restrictWaterFlowToBossInstance && !BossInstanceBoundary.containsBlockColumn(x, z))
                || SpawnProtection.containsCell(x, y, z)) {
            return false;
        }
        Block block = blockAt(x, y, z);
        return block == Block.AIR || block.isFlower();
    }

    public boolean canCollectWaterSource(int x, int y, int z) {
        return y >= WORLD_MIN_Y && y < WORLD_MAX_Y && !SpawnProtection.containsCell(x, y, z) && waterBitsAt(x, y, z) == SOURCE_WATER_BITS;
    }

    public synchronized boolean collectWaterSource(int x, int y, int z) {
        if (!canCollectWaterSource(x, y, z)) {
            return false;
        }
        removeDynamicWaterCell(x, y, z);
        if (blockAt(x, y, z) == Block.WATER) {
            putBlockOverride(x, y, z, Block.AIR);
        }
        return true;
    }

    public synchronized boolean placeWaterSource(int x, int y, int z) {
        if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y
                || (restrictWaterFlowToBossInstance && !BossInstanceBoundary.containsBlockColumn(x, z))
                || SpawnProtection.containsCell(x, y, z)) {
            return false;
        }
        Block current = blockAt(x, y, z);
        if (current != Block.AIR && !current.isFlower()) {
            return false;
        }
        setDynamicWaterCell(x, y, z, SOURCE_WATER_BITS);
        return true;
    }

    private static int waterLevelOf(int bits) {
        return bits & 7;
    }

    private synchronized void setDynamicWaterCell(int x, int y, int z, int bits) {
        if (restrictWaterFlowToBossInstance && !BossInstanceBoundary.containsBlockColumn(x, z)) {
            return;
        }
        if (blockAt(x, y, z).isFlower()) {
            putBlockOverride(x, y, z, Block.AIR);
        }
        long columnKey = key(x, z);
        WaterCells column = dynamicWaterCells.get(columnKey);
        WaterCells next = column == null ? WaterCells.single(y, bits) : column.with(y, bits);
        if (next != column) {
            dynamicWaterCells.put(columnKey, next);
            bumpChunkContentVersionForBlock(x, z);
        }
    }

    private synchronized void removeDynamicWaterCell(int x, int y, int z) {
        long columnKey = key(x, z);
        WaterCells column = dynamicWaterCells.get(columnKey);
        if (column == null) return;
        WaterCells next = column.without(y);
        if (next == column) return;
        if (next == null) {
            dynamicWaterCells.remove(columnKey);
        } else {
            dynamicWaterCells.put(columnKey, next);
        }
        bumpChunkContentVersionForBlock(x, z);
    }

    private void scheduleWaterTicksAround(int x, int y, int z, WaterTickFollowUps followUps) {
        forEachWaterCellNeighboring(x, y, z, (cellX, cellY, cellZ, bits) -> followUps.schedule(cellX, cellY, cellZ));
    }

    public void forEachWaterCellNeighboring(int x, int y, int z, WaterCellVisitor visitor) {
        visitWaterCellIfPresent(x, y, z, visitor);
        visitWaterCellIfPresent(x + 1, y, z, visitor);
        visitWaterCellIfPresent(x - 1, y, z, visitor);
        visitWaterCellIfPresent(x, y, z + 1, visitor);
        visitWaterCellIfPresent(x, y, z - 1, visitor);
        visitWaterCellIfPresent(x, y + 1, z, visitor);
        visitWaterCellIfPresent(x, y - 1, z, visitor);
    }

    private void visitWaterCellIfPresent(int x, int y, int z, WaterCellVisitor visitor) {
        int bits = waterBitsAt(x, y, z);
        if (bits != NO_WATER_BITS) {
            visitor.visit(x, y, z, bits);
        }
    }

    public WaterFlowResult settleWaterFromBlockChange(int x, int y, int z, int maxTicks) {
        ArrayDeque<Long> pending = new ArrayDeque<>();
        forEachWaterCellNeighboring(x, y, z, (cellX, cellY, cellZ, bits) -> pending.addLast(blockKey(cellX, cellY, cellZ)));
        if (pending.isEmpty()) {
            return WaterFlowResult.unchanged();
        }

        boolean changed = false;
        int minX = x;
        int maxX = x;
        int minZ = z;
        int maxZ = z;
        int ticks = 0;
        WaterTickFollowUps enqueue = (cellX, cellY, cellZ) -> pending.addLast(blockKey(cellX, cellY, cellZ));
        while (!pending.isEmpty() && ticks++ < maxTicks) {
            long cellKey = pending.removeFirst();
            WaterFlowResult result = tickWaterCell(
                    unpackBlockKeyX(cellKey),
                    unpackBlockKeyY(cellKey),
                    unpackBlockKeyZ(cellKey),
                    enqueue
            );
            if (result.changed()) {
                changed = true;
                minX = Math.min(minX, result.minX());
                maxX = Math.max(maxX, result.maxX());
                minZ = Math.min(minZ, result.minZ());
                maxZ = Math.max(maxZ, result.maxZ());
            }
        }
        return changed ? new WaterFlowResult(minX, minZ, maxX, maxZ, true) : WaterFlowResult.unchanged();
    }

    public boolean canWaterFlowFromBlockRemoval(int x, int y, int z) {
        if (y > 5 && !hasDynamicSurfaceWaterAtOrAdjacent(x, z)) {
            return false;
        }
        return waterBitsAt(x, y, z) != NO_WATER_BITS
                || waterBitsAt(x + 1, y, z) != NO_WATER_BITS
                || waterBitsAt(x - 1, y, z) != NO_WATER_BITS
                || waterBitsAt(x, y, z + 1) != NO_WATER_BITS
                || waterBitsAt(x, y, z - 1) != NO_WATER_BITS
                || waterBitsAt(x, y + 1, z) != NO_WATER_BITS
                || waterBitsAt(x, y - 1, z) != NO_WATER_BITS;
    }

    private boolean couldNeedWaterFlowAfterTerrainRemoval(int x, int z) {
        if (hasDynamicSurfaceWaterAtOrAdjacent(x, z)) {
            return true;
        }
        return Math.abs(x - SPAWN_RIVER_CENTER_X) <= PROCEDURAL_WATER_BROAD_PHASE_HALF_WIDTH;
    }

    private boolean hasDynamicSurfaceWaterAtOrAdjacent(int x, int z) {
        if (dynamicWaterCells.containsKey(key(x, z))) {
            return true;
        }
        for (int i = 0; i < WATER_FLOW_DIRECTION_X.length; i++) {
            if (dynamicWaterCells.containsKey(key(x + WATER_FLOW_DIRECTION_X[i], z + WATER_FLOW_DIRECTION_Z[i]))) {
                return true;
            }
        }
        return false;
    }

    public Block blockAt(int x, int y, int z) {
        if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y) return Block.AIR;
        InstanceTerrainOverlay instance = instanceTerrainOverlay;
        if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
            Block privateOverride = instance.blocks.get(blockKey(x, y, z));
            if (privateOverride == Block.AIR && dynamicWaterBitsAt(x, y, z) != NO_WATER_BITS) {
                return Block.WATER;
            }
            return privateOverride != null ? privateOverride : generatedBlockAt(x, y, z, true);
        }
        Block override = blockOverrides.get(blockKey(x, y, z));
        if (override != null) {
            if (override == Block.AIR && dynamicWaterBitsAt(x, y, z) != NO_WATER_BITS) {
                return Block.WATER;
            }
            return override;
        }
        return generatedBlockAt(x, y, z, true);
    }

    public record LeafDecayResult(int minX, int minZ, int maxX, int maxZ, boolean changed) {
        private static final LeafDecayResult UNCHANGED = new LeafDecayResult(0, 0, 0, 0, false);

        private static LeafDecayResult unchanged() {
            return UNCHANGED;
        }
    }

    private Block blockAtForTerrainMutation(int x, int y, int z) {
        if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y) {
            return Block.AIR;
        }
        final InstanceTerrainOverlay instance = instanceTerrainOverlay;
        if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
            final Block privateOverride = instance.blocks.get(blockKey(x, y, z));
            if (privateOverride == Block.AIR && dynamicWaterBitsAt(x, y, z) != NO_WATER_BITS) {
                return Block.WATER;
            }
            return privateOverride != null ? privateOverride : generatedBlockAtForTerrainMutation(x, y, z);
        }
        final Block override = blockOverrides.get(blockKey(x, y, z));
        if (override != null) {
            if (override == Block.AIR && dynamicWaterBitsAt(x, y, z) != NO_WATER_BITS) {
                return Block.WATER;
            }
            return override;
        }
        return generatedBlockAtForTerrainMutation(x, y, z);
    }

    private Block generatedBlockAt(int x, int y, int z) {
        return generatedBlockAt(x, y, z, true);
    }

    private Block generatedBlockAtForTerrainMutation(int x, int y, int z) {
        if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y) {
            return Block.AIR;
        }
        final int terrainHeight = heightAtIndex(x, z);
        final MeteorCraterSample crater = meteorCraterSample(x, z);
        if (y <= terrainHeight) {
            if (isMeteorDestroyedBlock(x, y, z, terrainHeight, crater)) {
                return Block.AIR;
            }
            return Block.STONE;
        }
        final Block meteorDebrisBlock = meteorDebrisCandidateBlockAt(x, y, z, terrainHeight, crater);
        if (meteorDebrisBlock != Block.AIR) {
            return meteorDebrisBlock;
        }
        if (isWaterAt(x, y, z)) {
            return Block.WATER;
        }
        final Block treeBlock = treeBlockAt(x, y, z);
        if (treeBlock != Block.AIR) {
            return treeBlock;
        }
        final Block palmBlock = palmTreeBlockAt(x, y, z);
        if (palmBlock != Block.AIR) {
            return palmBlock;
        }
        return Block.AIR;
    }

    private Block generatedBlockAt(int x, int y, int z, boolean resolveMeteorDebrisConnectivity) {
        if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y) {
            return Block.AIR;
        }
        final int terrainHeight = heightAtIndex(x, z);
        final RiverSample river = riverSample(x, z);
        final MeteorCraterSample crater = meteorCraterSample(x, z);
        final boolean riverBank = river.water() > 0.01 || river.bank() > 0.08 || river.carve() > 0.18;
        if (y <= terrainHeight) {
            if (isMeteorDestroyedBlock(x, y, z, terrainHeight, crater)) {
                return Block.AIR;
            }
            if (!crater.affected() && !isSpawnProtected(x, z) && isCaveAir(x, y, z, terrainHeight)) {
                return Block.AIR;
            }
            if (y == terrainHeight) {
                if (isSpawnPad(x, z)) {
                    return Block.STONE;
                }
                if (crater.material() > 0.04) {
                    return Block.OBSIDIAN;
                }
                return riverBank ? Block.SAND : Block.GRASS;
            }
            if (y >= terrainHeight - 3) {
                if (crater.material() > 0.12) {
                    return Block.OBSIDIAN;
                }
                return riverBank ? Block.SAND : Block.DIRT;
            }
            if (isIronOreAt(x, y, z, terrainHeight)) {
                return Block.IRON_ORE;
            }
            if (isCoalOreAt(x, y, z, terrainHeight)) {
                return Block.COAL_ORE;
            }
            return Block.STONE;
        }
        final Block meteorDebrisBlock = resolveMeteorDebrisConnectivity
                ? meteorDebrisBlockAt(x, y, z, terrainHeight, crater)
                : meteorDebrisCandidateBlockAt(x, y, z, terrainHeight, crater);
        if (meteorDebrisBlock != Block.AIR) {
            return meteorDebrisBlock;
        }
        if (isWaterAt(x, y, z)) {
            return Block.WATER;
        }
        final Block treeBlock = treeBlockAt(x, y, z);
        if (treeBlock != Block.AIR) {
            return treeBlock;
        }
        final Block palmBlock = palmTreeBlockAt(x, y, z);
        if (palmBlock != Block.AIR) {
            return palmBlock;
        }
        // Scattered flower patches just above the surface block.
        if (y == terrainHeight + 1) {
            final Block flower = generatedFlowerAt(x, z, terrainHeight, crater, riverBank);
            if (flower != Block.AIR) {
                return flower;
            }
        }
        return Block.AIR;
    }

    // Flower types generated in patches on grass.
    private static final Block[] FLOWER_TYPES =
            {Block.TULIP, Block.ROSE, Block.SUNFLOWER, Block.POPPY, Block.DATURA, Block.DAISY};
    private static final int FLOWER_PATCH_CELL_SIZE = 8;
    private static final float FLOWER_PATCH_CHANCE = 0.26f;
    private static final float FLOWER_COLUMN_CHANCE = 0.085f;
    // Chance that a column picks its own flower type instead of the patch's type.
    private static final float FLOWER_MIXED_TYPE_CHANCE = 0.18f;

    private Block generatedFlowerAt(final int x, final int z, final int terrainHeight,
                                    final MeteorCraterSample crater, final boolean riverBank) {
        if (riverBank || crater.affected() || isSpawnPad(x, z)) {
            return Block.AIR;
        }
        final int patchHash = flowerHash(Math.floorDiv(x, FLOWER_PATCH_CELL_SIZE),
                Math.floorDiv(z, FLOWER_PATCH_CELL_SIZE));
        if (grassBladeRandom01(patchHash, 21) >= FLOWER_PATCH_CHANCE) {
            return Block.AIR;
        }
        final int columnHash = flowerHash(x, z);
        if (grassBladeRandom01(columnHash, 22) >= FLOWER_COLUMN_CHANCE) {
            return Block.AIR;
        }
        // Flowers grow only on grass.
        if (generatedBlockAt(x, terrainHeight, z, false) != Block.GRASS) {
            return Block.AIR;
        }
        // The per-column roll decides whether the type comes from the column or the patch.
        final int typeHash = grassBladeRandom01(columnHash, 23) < FLOWER_MIXED_TYPE_CHANCE
                ? columnHash : patchHash;
        final int typeIndex = (int) (grassBladeRandom01(typeHash, 24) * FLOWER_TYPES.length);
        return FLOWER_TYPES[Math.min(typeIndex, FLOWER_TYPES.length - 1)];
    }

    private int flowerHash(final int x, final int z) {
        final int seedMix = (int) (seed ^ (seed >>> 32)) * -1640531527;
        return mixGrassBladeHash(seedMix ^ x * 73428767 ^ z * 438289);
    }

    // Surface water is either dynamic (dynamicWaterCells) or procedural river water.
    public boolean hasSurfaceWater(int x, int z) {
        if (dynamicWaterCells.containsKey(key(x, z))) {
            return true;
        }
        return hasProceduralSurfaceWater(x, z);
    }

    public static boolean isFallingWaterBits(final int bits) {
        return bits >= 0 && (bits & WATER_FALLING_BITS) != 0;
    }

    public static boolean isSourceWaterBits(final int bits) {
        return bits == SOURCE_WATER_BITS;
    }

    public static int waterLevelOfBits(final int bits) {
        return waterLevelOf(bits);
    }

    public int waterBitsAt(final int x, final int y, final int z) {
        if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y || blockAt(x, y, z) != Block.WATER) {
            return NO_WATER_BITS;
        }
        final InstanceTerrainOverlay instance = instanceTerrainOverlay;
        if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
            final int privateBits = dynamicWaterBitsAt(x, y, z);
            return privateBits != NO_WATER_BITS ? privateBits : SOURCE_WATER_BITS;
        }

        final int dynamicBits = dynamicWaterBitsAt(x, y, z);
        if (dynamicBits != NO_WATER_BITS) {
            return dynamicBits;
        }
        // Water without dynamic bits is reported as source water.
        return SOURCE_WATER_BITS;
    }

    private int dynamicWaterBitsAt(final int x, final int y, final int z) {
        final WaterCells column = dynamicWaterCells.get(key(x, z));
        return column == null ? NO_WATER_BITS : column.bitsAt(y);
    }

    public float waterCellHeightFraction(final int x, final int y, final int z, final int bits) {
        if ((bits & WATER_FALLING_BITS) != 0) return 1.0f;
        // If the cell directly above this one is also water, this cell fills
        // the full grid cell.
        if (y + 1 < WORLD_MAX_Y && waterBitsAt(x, y + 1, z) != NO_WATER_BITS) return 1.0f;
        final int level = waterLevelOf(bits);
        return (8 - level) / 9.0f;
    }

    public float waterCellTopYAt(final int x, final int y, final int z) {
        final int bits = waterBitsAt(x, y, z);
        if (bits == NO_WATER_BITS) return blockToWorld(y);
        return blockToWorld(y) + waterCellHeightFraction(x, y, z, bits) * BLOCK_SIZE;
    }

    public float waterSurfaceYAt(final int x, final int z) {
        final int topY = topWaterCellYAt(x, z);
        if (topY == Integer.MIN_VALUE) return WATER_SURFACE_Y;
        return waterCellTopYAt(x, topY, z);
    }

    private int topWaterCellYAt(int x, int z) {
        final WaterCells column = dynamicWaterCells.get(key(x, z));
        final int dynamicTop = column == null ? Integer.MIN_VALUE : column.maxY();
        if (dynamicTop == Integer.MIN_VALUE && !hasProceduralSurfaceWater(x, z)) {
            return Integer.MIN_VALUE;
        }
        for (int y = Math.max(dynamicTop, WATER_LEVEL); y >= WORLD_MIN_Y; y--) {
            if (waterBitsAt(x, y, z) != NO_WATER_BITS) return y;
        }
        return Integer.MIN_VALUE;
    }

    public boolean waterInColumnRange(int x, int z, float minWorldY, float maxWorldY) {
        if (!hasSurfaceWater(x, z)) return false;
        final WaterCells column = dynamicWaterCells.get(key(x, z));
        final int columnTop = column == null ? WATER_LEVEL : Math.max(WATER_LEVEL, column.maxY());
        final int minWorldBlockY = Math.max(WORLD_MIN_Y, worldToBlock(minWorldY));
        final int maxWorldBlockY = Math.min(columnTop, worldToBlock(maxWorldY));
        for (int y = maxWorldBlockY; y >= minWorldBlockY; y--) {
            final int bits = waterBitsAt(x, y, z);
            if (bits == NO_WATER_BITS) continue;
            if (blockToWorld(y) + waterCellHeightFraction(x, y, z, bits) * BLOCK_SIZE >= minWorldY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Horizontal surface flow direction of the water cell at the given block.
     *
     * @param outFlowXZ two-element array receiving the normalized (flowX, flowZ);
     *                  zeros when there is no water, the cell is falling water
     *                  or no horizontal flow exists
     * @return true when a horizontal surface flow exists at this cell
     */
    public boolean waterFlowAt(final int x, final int y, final int z, final float[] outFlowXZ) {
        outFlowXZ[0] = 0.0f;
        outFlowXZ[1] = 0.0f;
        final int myBits = waterBitsAt(x, y, z);
        // No water here, or a falling water cell: no horizontal flow.
        if (myBits == NO_WATER_BITS || (myBits & WATER_FALLING_BITS) != 0) {
            return false;
        }
        final int myLevel = waterLevelOfBits(myBits);
        float flowX = 0.0f;
        float flowZ = 0.0f;
        for (int i = 0; i < WATER_FLOW_DIRECTION_X.length; i++) {
            final int nx = x + WATER_FLOW_DIRECTION_X[i];
            final int nz = z + WATER_FLOW_DIRECTION_Z[i];
            final int neighbourBits = waterBitsAt(nx, y, nz);
            if (neighbourBits != NO_WATER_BITS) {
                final int nLevel = (neighbourBits & WATER_FALLING_BITS) != 0 ? 0 : waterLevelOfBits(neighbourBits);
                // Flow points toward neighbours with a higher level index.
                final int delta = nLevel - myLevel;
                flowX += WATER_FLOW_DIRECTION_X[i] * delta;
                flowZ += WATER_FLOW_DIRECTION_Z[i] * delta;
            } else if (canWaterFlowInto(nx, y, nz) && isWaterHoleBelow(nx, y, nz)) {
                // An open neighbour with a hole below pulls the flow toward it.
                final int drop = 8 - myLevel;
                flowX += WATER_FLOW_DIRECTION_X[i] * drop;
                flowZ += WATER_FLOW_DIRECTION_Z[i] * drop;
            }
        }
        final float lengthSquared = flowX * flowX + flowZ * flowZ;
        if (lengthSquared < 0.0001f) {
            return false;
        }
        final float inverseLength = (float) (1.0 / Math.sqrt(lengthSquared));
        outFlowXZ[0] = flowX * inverseLength;
        outFlowXZ[1] = flowZ * inverseLength;
        return true;
    }

    public void forEachWaterCellInColumn(int x, int z, WaterCellVisitor visitor) {
        final WaterCells column = dynamicWaterCells.get(key(x, z));
        if (hasProceduralSurfaceWater(x, z)) {
            final int proceduralBottom = heightAtIndex(x, z) + 1;
            for (int y = WATER_LEVEL; y >= proceduralBottom; y--) {
                if ((column == null || column.bitsAt(y) == NO_WATER_BITS)
                        && blockAt(x, y, z) == Block.WATER) {
                    visitor.visit(x, y, z, SOURCE_WATER_BITS);
                }
            }
        }
        if (column == null) {
            return;
        }
        final short[] ys = column.ys();
        final byte[] bits = column.bits();
        for (int i = ys.length - 1; i >= 0; i--) {
            final int y = ys[i];
            if (blockAt(x, y, z) == Block.WATER) {
                visitor.visit(x, y, z, bits[i]);
            }
        }
    }

    private boolean hasProceduralSurfaceWater(final int x, final int z) {
        if (meteorCraterSample(x, z).affected()) {
            return false;
        }
        final int terrainHeight = heightAtIndex(x, z);
        if (terrainHeight >= WATER_LEVEL) {
            return false;
        }
        final RiverSample river = riverSample(x, z);
        if (river.water() > 0.02) {
            return true;
        }
        if (terrainHeight <= 3 && river.carve() > 0.24) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    final RiverSample neighbor = riverSample(x + dx, z + dz);
                    if (neighbor.water() > 0.045
                            || (neighbor.carve() > 0.42 && heightAtIndex(x + dx, z + dz) < WATER_LEVEL)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isWaterAt(int x, int y, int z) {
        if (dynamicWaterBitsAt(x, y, z) != NO_WATER_BITS) {
            return true;
        }
        return hasProceduralSurfaceWater(x, z) && y <= WATER_LEVEL;
    }

    public boolean isUnderwater(float worldX, float worldY, float worldZ) {
        final int x = worldToBlock(worldX);
        final int y = worldToBlock(worldY);
        final int z = worldToBlock(worldZ);
        final int bits = waterBitsAt(x, y, z);
        if (bits == NO_WATER_BITS) return false;
        return worldY < blockToWorld(y) + waterCellHeightFraction(x, y, z, bits) * BLOCK_SIZE;
    }

    public int heightAtIndex(int x, int z) {
        int terrainHeight = generatedTerrainHeightAtIndex(x, z);
        terrainHeight = meteorCraterHeightAt(x, z, terrainHeight);
        if (isSpawnMound(x, z)) {
            return spawnMoundHeightAt(x, z, terrainHeight);
        }
        return terrainHeight;
    }

    private int meteorCraterHeightAt(int x, int z, int naturalHeight) {
        final MeteorCraterSample crater = meteorCraterSample(x, z);
        if (!crater.affected()) return naturalHeight;
        // Roughness is blended in over a radial ramp, so the crater centre
        // stays flat.
        final double distance = distanceToMeteorCenter(x, z);
        final double flatBlend = smoothstep((distance - METEOR_CRATER_FLAT_RADIUS) / METEOR_CRATER_FLAT_BLEND_RADIUS);
        final double roughness = noise(x * 0.060, z * 0.060, 641) * 0.85 * flatBlend;
        double height = naturalHeight - crater.bowl() * (METEOR_CRATER_DEPTH + roughness);
        height += crater.rim() * METEOR_CRATER_RIM_HEIGHT;
        // Towards the centre the height blends to a fixed floor level.
        height = lerp(METEOR_CRATER_FLOOR_Y, height, flatBlend);
        return clamp((int) Math.round(height), -396, 54);
    }

    private int generatedTerrainHeightAtIndex(int x, int z) {
        final RiverSample river = riverSample(x, z);
        double height = plainHeight(x, z);
        final double riverBed = 0.5499999999999998 - river.water() * 10.8 + noise(x * 0.031, z * 0.031, 71) * 0.32;
        height = lerp(height, riverBed, river.carve());
        height += river.bank() * (0.25 + normalizedNoise(x * 0.012, z * 0.012, 78) * 0.45);
        final int minimumHeight = river.water() > 0.02 ? RIVER_TERRAIN_MIN_Y : 1;
        return clamp((int) Math.round(height), minimumHeight, 54);
    }

    public float eyeHeightAt(float worldX, float worldZ) {
        return surfaceYAt(worldX, worldZ) + EYE_HEIGHT;
    }

    public float walkEyeHeightAt(float worldX, float worldZ) {
        final int x = worldToBlock(worldX);
        final int z = worldToBlock(worldZ);
        return blockTopToWorld(walkGroundHeightAtIndex(x, z)) + EYE_HEIGHT;
    }

    public float walkEyeHeightAtOrBelow(float worldX, float worldZ, float maxEyeY) {
        return columnWalkEyeHeightAtOrBelow(worldX, worldZ, maxEyeY);
    }

    public float columnWalkEyeHeightAtOrBelow(float worldX, float worldZ, float maxEyeY) {
        final int x = worldToBlock(worldX);
        final int z = worldToBlock(worldZ);
        return blockTopToWorld(walkGroundHeightAtIndexAtOrBelow(x, z, (maxEyeY - EYE_HEIGHT) / BLOCK_SIZE))
                + EYE_HEIGHT;
    }

    public float surfaceYAt(float worldX, float worldZ) {
        final int x = worldToBlock(worldX);
        final int z = worldToBlock(worldZ);
        return blockTopToWorld(heightAtIndex(x, z));
    }

    public Biome biomeAt(float worldX, float worldZ) {
        return Biome.PLAINS;
    }

    private boolean hasConnectedWoodSupport(int leafX, int leafY, int leafZ) {
        final ArrayDeque<LeafSearchNode> queue = new ArrayDeque<>();
        final HashSet<Long> visited = new HashSet<>();
        queue.add(new LeafSearchNode(leafX, leafY, leafZ, 0));
        visited.add(blockKey(leafX, leafY, leafZ));

        while (!queue.isEmpty()) {
            final LeafSearchNode node = queue.removeFirst();
            for (int[] direction : LEAF_SUPPORT_DIRECTIONS) {
                final int x = node.x() + direction[0];
                final int y = node.y() + direction[1];
                final int z = node.z() + direction[2];
                if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y || !withinLeafSupportRadius(leafX, leafY, leafZ, x, y, z)) {
                    continue;
                }
                final Block block = blockAt(x, y, z);
                if (block.isWood() && isAnchoredWood(x, y, z)) {
                    return true;
                }
                if (block.isLeaves() && node.distance() < LEAF_DECAY_SUPPORT_RADIUS) {
                    final long key = blockKey(x, y, z);
                    if (visited.add(key)) {
                        queue.addLast(new LeafSearchNode(x, y, z, node.distance() + 1));
                    }
                }
            }
        }
        return false;
    }

    private boolean isAnchoredWood(int woodX, int woodY, int woodZ) {
        // Trunk support searches a larger envelope than leaf support.
        final ArrayDeque<LeafSearchNode> queue = new ArrayDeque<>();
        final HashSet<Long> visited = new HashSet<>();
        queue.add(new LeafSearchNode(woodX, woodY, woodZ, 0));
        visited.add(blockKey(woodX, woodY, woodZ));

        while (!queue.isEmpty()) {
            final LeafSearchNode node = queue.removeFirst();
            final Block below = blockAt(node.x(), node.y() - 1, node.z());
            if (below.isSolid() && !below.isWood() && !below.isLeaves()) {
                return true;
            }
            if (node.distance() >= LEAF_WOOD_ANCHOR_SEARCH_RADIUS) continue;

            for (int[] direction : LEAF_SUPPORT_DIRECTIONS) {
                final int x = node.x() + direction[0];
                final int y = node.y() + direction[1];
                final int z = node.z() + direction[2];
                if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y || !withinWoodAnchorRadius(woodX, woodY, woodZ, x, y, z)) {
                    continue;
                }
                if (blockAt(x, y, z).isWood()) {
                    final long key = blockKey(x, y, z);
                    if (visited.add(key)) {
                        queue.addLast(new LeafSearchNode(x, y, z, node.distance() + 1));
                    }
                }
            }
        }
        return false;
    }

    private static boolean withinLeafSupportRadius(int leafX, int leafY, int leafZ, int x, int y, int z) {
        return Math.max(Math.max(Math.abs(x - leafX), Math.abs(y - leafY)), Math.abs(z - leafZ)) <= LEAF_DECAY_SUPPORT_RADIUS;
    }

    private static boolean withinWoodAnchorRadius(int woodX, int woodY, int woodZ, int x, int y, int z) {
        return Math.max(Math.max(Math.abs(x - woodX), Math.abs(y - woodY)), Math.abs(z - woodZ)) <= LEAF_WOOD_ANCHOR_SEARCH_RADIUS;
    }

    private record LeafSearchNode(int x, int y, int z, int distance) {
    }

    private record RiverSample(double water, double carve, double bank) {
    }

    private record MeteorCraterSample(double bowl, double rim, double material) {
        private static final MeteorCraterSample NONE = new MeteorCraterSample(0.0, 0.0, 0.0);

        private boolean affected() {
            return bowl > 0.001 || rim > 0.001 || material > 0.04;
        }
    }

    private Block treeBlockAt(int x, int y, int z) {
        int cellX = Math.floorDiv(x, TREE_CELL_SIZE);
        int cellZ = Math.floorDiv(z, TREE_CELL_SIZE);
        for (int cx = cellX - 1; cx <= cellX + 1; cx++) {
            for (int cz = cellZ - 1; cz <= cellZ + 1; cz++) {
                Tree tree = treeInCell(cx, cz);
                if (tree == null) {
                    continue;
                }

                int groundY = heightAtIndex(tree.x(), tree.z());
                int trunkTop = groundY + tree.height();
                if (x == tree.x() && z == tree.z() && y > groundY && y <= trunkTop) {
                    return Block.WOOD;
                }

                int dx = Math.abs(x - tree.x());
                int dz = Math.abs(z - tree.z());
                int leafDy = y - trunkTop;
                if (leafDy < -1 || leafDy > 2) {
                    continue;
                }

                int radius = leafDy == 2 ? 1 : tree.height() >= 6 && leafDy <= 0 ? 3 : 2;
                boolean corner = dx == radius && dz == radius;
                if (dx <= radius && dz <= radius && dx + dz + Math.max(0, leafDy) <= radius + 1) {
                    if (!corner || random01(x, z, y + 701) > 0.35) {
                        return Block.LEAVES;
                    }
                }
            }
        }
        return Block.AIR;
    }

    private Tree treeInCell(int cellX, int cellZ) {
        long key = key(cellX, cellZ);
        Tree cached = treeCache.computeIfAbsent(key, ignored -> {
            Tree tree = generateTreeInCell(cellX, cellZ);
            return tree == null ? NO_TREE : tree;
        });
        return cached == NO_TREE ? null : cached;
    }

    private Tree generateTreeInCell(int cellX, int cellZ) {
        // Trees form small patches: only a portion of grid cells get a tree,
        // with the chance rising where a slow grove field favours woodland.
        // A meadow field scales that chance so some stretches stay nearly
        // treeless while others fill in.
        int cellCenterX = cellX * TREE_CELL_SIZE + 4;
        int cellCenterZ = cellZ * TREE_CELL_SIZE + 4;
        double grove = normalizedFbm(cellCenterX * 0.0055, cellCenterZ * 0.0055, 401, 4);
        double meadowBreak = normalizedNoise(cellCenterX * 0.017, cellCenterZ * 0.017, 405);
        double chance = 0.03 + smoothstep((grove - 0.36) / 0.42) * 0.50;
        chance *= 0.75 + meadowBreak * 0.5;
        if (random01(cellX, cellZ, 407) > chance) {
            return null;
        }

        int treeX = cellX * TREE_CELL_SIZE + 1 + (int) Math.floor(random01(cellX, cellZ, 409) * 7);
        int treeZ = cellZ * TREE_CELL_SIZE + 1 + (int) Math.floor(random01(cellX, cellZ, 419) * 7);
        if (isSpawnProtected(treeX, treeZ)) {
            return null;
        }
        RiverSample river = riverSample(treeX, treeZ);
        if (river.water() > 0.020 || river.carve() > 0.160 || meteorCraterSample(treeX, treeZ).affected()) {
            return null;
        }

        int groundY = heightAtIndex(treeX, treeZ);
        if (groundY < 4 || blockAt(treeX, groundY, treeZ) != Block.GRASS
            || nearCaveMouth(treeX, treeZ) || nearCaveOpening(treeX, treeZ)
            || treeOverlapsCaveOpening(treeX, treeZ)) {
            return null;
        }
        int height = 4 + (int) Math.floor(random01(cellX, cellZ, 431) * 4);
        return new Tree(treeX, treeZ, height);
    }

    // ---- Palm trees ----------------------------------------------------
    // Palms grow rarely along river banks: one vertical trunk topped by
    // frond arms and a few coconuts.
    private static final int[][] PALM_FROND_OFFSETS = {
        {0, 1, 0}, {0, 2, 0}, {1, 1, 0}, {-1, 1, 0}, {0, 1, 1}, {0, 1, -1},
        {1, 1, 1}, {-1, 1, 1}, {1, 1, -1}, {-1, 1, -1},
        {2, 0, 0}, {-2, 0, 0}, {0, 0, 2}, {0, 0, -2},
        {2, 0, 2}, {-2, 0, 2}, {2, 0, -2}, {-2, 0, -2},
        {3, -1, 0}, {-3, -1, 0}, {0, -1, 3}, {0, -1, -3}
    };
    private static final int[][] PALM_COCONUT_OFFSETS = {
        {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}
    };

    private Block palmTreeBlockAt(int x, int y, int z) {
        int cellX = Math.floorDiv(x, PALM_CELL_SIZE);
        int cellZ = Math.floorDiv(z, PALM_CELL_SIZE);
        for (int cx = cellX - 1; cx <= cellX + 1; cx++) {
            for (int cz = cellZ - 1; cz <= cellZ + 1; cz++) {
                PalmTree palm = palmTreeInCell(cx, cz);
                if (palm == null) {
                    continue;
                }

                int groundY = heightAtIndex(palm.x(), palm.z());
                int trunkTop = groundY + palm.height();
                if (x == palm.x() && z == palm.z() && y > groundY && y <= trunkTop) {
                    return Block.PALM_WOOD;
                }

                int dx = x - palm.x();
                int dz = z - palm.z();
                int dy = y - trunkTop;
                if (dy < -2 || dy > 2 || Math.abs(dx) > PALM_CANOPY_REACH || Math.abs(dz) > PALM_CANOPY_REACH) {
                    continue;
                }
                for (int[] o : PALM_FROND_OFFSETS) {
                    if (dx == o[0] && dy == o[1] && dz == o[2]) {
                        return Block.PALM_LEAVES;
                    }
                }
                for (int[] o : PALM_COCONUT_OFFSETS) {
                    if (dx == o[0] && dy == o[1] && dz == o[2]) {
                        return Block.COCONUT;
                    }
                }
            }
        }
        return Block.AIR;
    }

    private PalmTree palmTreeInCell(int cellX, int cellZ) {
        long key = key(cellX, cellZ);
        PalmTree cached = palmTreeCache.computeIfAbsent(key, ignored -> {
            PalmTree palm = generatePalmTreeInCell(cellX, cellZ);
            return palm == null ? NO_PALM : palm;
        });
        return cached == NO_PALM ? null : cached;
    }

    private PalmTree generatePalmTreeInCell(int cellX, int cellZ) {
        int palmX = cellX * PALM_CELL_SIZE + 2 + (int) Math.floor(random01(cellX, cellZ, 601) * 11);
        int palmZ = cellZ * PALM_CELL_SIZE + 2 + (int) Math.floor(random01(cellX, cellZ, 607) * 11);

        RiverSample bankRiver = riverSample(palmX, palmZ);
        boolean nearRiver = bankRiver.bank() > 0.16
            || (bankRiver.carve() > 0.10 && bankRiver.water() < 0.02);
        if (!nearRiver || random01(cellX, cellZ, 613) > 0.03) {
            return null;
        }
        if (isSpawnProtected(palmX, palmZ)) {
            return null;
        }
        RiverSample river = riverSample(palmX, palmZ);
        if (river.water() > 0.020 || meteorCraterSample(palmX, palmZ).affected()) {
            return null;
        }

        int groundY = heightAtIndex(palmX, palmZ);
        Block ground = blockAt(palmX, groundY, palmZ);
        if (groundY < 4 || (ground != Block.SAND && ground != Block.GRASS)
            || nearCaveMouth(palmX, palmZ) || nearCaveOpening(palmX, palmZ)
            || treeOverlapsCaveOpening(palmX, palmZ)) {
            return null;
        }
        int height = 11 + (int) Math.floor(random01(cellX, cellZ, 619) * 6);
        return new PalmTree(palmX, palmZ, height);
    }

    // A trunk on a cliff lip or at a cave mouth would float over open air.
    private boolean treeOverlapsCaveOpening(int treeX, int treeZ) {
        for (int dz = -3; dz <= 3; dz++) {
            for (int dx = -3; dx <= 3; dx++) {
                if (dx * dx + dz * dz > 10) {
                    continue;
                }
                int x = treeX + dx;
                int z = treeZ + dz;
                int groundY = heightAtIndex(x, z);
                if (!blockAt(x, groundY, z).isSolid()) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- Spawn pad -----------------------------------------------------
    // The pad sits a few blocks above the highest natural terrain around
    // spawn, with a mound sloping down to the surrounding ground.
    private int computeSpawnPadTopY() {
        int maxNaturalHeight = 0;
        int sampleRadius = 20;
        for (int z = -sampleRadius; z <= sampleRadius; z++) {
            for (int x = -sampleRadius; x <= sampleRadius; x++) {
                if (x * x + z * z <= sampleRadius * sampleRadius) {
                    maxNaturalHeight = Math.max(maxNaturalHeight, generatedTerrainHeightAtIndex(x, z));
                }
            }
        }
        return clamp(Math.max(SPAWN_PAD_MIN_Y, maxNaturalHeight + 3), 1, 54);
    }

    private int spawnMoundHeightAt(int x, int z, int naturalHeight) {
        double distance = Math.sqrt((double) x * x + (double) z * z);
        if (distance <= 7.0) {
            return spawnPadTopY;
        }
        double slopeWidth = Math.max(1.0, 11.0);
        double moundBlend = smoothstep(1.0 - (distance - 7.0) / slopeWidth);
        int moundHeight = (int) Math.round(lerp(naturalHeight, spawnPadTopY, moundBlend));
        return Math.max(naturalHeight, moundHeight);
    }

    private static boolean isSpawnPad(int x, int z) {
        return (long) x * x + (long) z * z <= 49L;
    }

    private static boolean isSpawnMound(int x, int z) {
        return (long) x * x + (long) z * z <= 324L;
    }

    private static boolean isSpawnProtected(int x, int z) {
        return (long) x * x + (long) z * z <= 484L;
    }

    private static boolean isSpawnCaveSurfaceSealed(int x, int z) {
        return (long) x * x + (long) z * z <= 9216L;
    }

    // Keeps trees clear of surface cave mouths and skylights, so a tree does
    // not root on the lip with its crown growing out over the opening.
    private boolean nearCaveMouth(int x, int z) {
        int cellX = Math.floorDiv(x, CAVE_CELL_SIZE);
        int cellZ = Math.floorDiv(z, CAVE_CELL_SIZE);
        for (int cz = cellZ - CAVE_CELL_SEARCH_RADIUS; cz <= cellZ + CAVE_CELL_SEARCH_RADIUS; cz++) {
            for (int cx = cellX - CAVE_CELL_SEARCH_RADIUS; cx <= cellX + CAVE_CELL_SEARCH_RADIUS; cx++) {
                Cave cave = caveInCell(cx, cz);
                if (cave == null) {
                    continue;
                }
                if (cave.surfaceOpening()) {
                    int dx = x - cave.mouthX();
                    int dz = z - cave.mouthZ();
                    float mouthClearRadius = Math.max(14.0f,
                        cave.radius() * (cave.large() ? 4.9f : 3.8f));
                    if (dx * dx + dz * dz < mouthClearRadius * mouthClearRadius) {
                        return true;
                    }
                }
                if (cave.surfaceOpening() && cave.skylightRadius() > 0.0f) {
                    float skylightX = cave.mouthX() + cave.directionX() * cave.skylightAlong();
                    float skylightZ = cave.mouthZ() + cave.directionZ() * cave.skylightAlong();
                    float skylightDx = x - skylightX;
                    float skylightDz = z - skylightZ;
                    float skylightClearRadius = cave.skylightRadius() * 2.4f + 5.0f;
                    if (skylightDx * skylightDx + skylightDz * skylightDz
                        < skylightClearRadius * skylightClearRadius) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Keeps flora away from the entrance lane and skylight of surface
    // caves, not just the mouth, so a trunk does not reach down into the cave.
    private boolean nearCaveOpening(int x, int z) {
        int cellX = Math.floorDiv(x, CAVE_CELL_SIZE);
        int cellZ = Math.floorDiv(z, CAVE_CELL_SIZE);
        for (int cz = cellZ - CAVE_CELL_SEARCH_RADIUS; cz <= cellZ + CAVE_CELL_SEARCH_RADIUS; cz++) {
            for (int cx = cellX - CAVE_CELL_SEARCH_RADIUS; cx <= cellX + CAVE_CELL_SEARCH_RADIUS; cx++) {
                Cave cave = caveInCell(cx, cz);
                if (cave == null) {
                    continue;
                }
                double dx = x + 0.5 - cave.mouthX();
                double dz = z + 0.5 - cave.mouthZ();
                double along = dx * cave.directionX() + dz * cave.directionZ();
                double perpendicular = Math.abs(dx * cave.directionZ() - dz * cave.directionX());
                double entranceRadius = cave.radius()
                    * (cave.large() ? 1.75 : 1.38)
                    + cave.mouthWiden();
                if (cave.surfaceOpening() && along > -entranceRadius
                    && along < entranceRadius * 1.9
                    && perpendicular < entranceRadius * 1.08) {
                    return true;
                }
                if (cave.surfaceOpening() && cave.skylightRadius() > 0.0f) {
                    double skylightAlong = Math.abs(along - cave.skylightAlong());
                    if (skylightAlong < cave.skylightRadius() * 1.25
                        && perpendicular < cave.skylightRadius()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---- Cave carving ---------------------------------------------------
    // Returns true when the solid ground at (x, y, z) is carved into a cave.
    private boolean isCaveAir(int x, int y, int z, int terrainHeight) {
        if (y <= -399 || y > terrainHeight || meteorCraterSample(x, z).affected()
            || caveSurfaceSealBlocksCarving(x, y, z, terrainHeight)) {
            return false;
        }

        int cellX = Math.floorDiv(x, CAVE_CELL_SIZE);
        int cellZ = Math.floorDiv(z, CAVE_CELL_SIZE);
        // Caves can reach well beyond their own cell, so neighbouring cells
        // are scanned too.
        for (int cz = cellZ - CAVE_CELL_SEARCH_RADIUS; cz <= cellZ + CAVE_CELL_SEARCH_RADIUS; cz++) {
            for (int cx = cellX - CAVE_CELL_SEARCH_RADIUS; cx <= cellX + CAVE_CELL_SEARCH_RADIUS; cx++) {
                Cave cave = caveInCell(cx, cz);
                if (cave == null || !caveMayIntersectArea(cave, x, z, x, z)) {
                    continue;
                }
                if (caveCarves(cave, x, y, z)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean caveSurfaceSealBlocksCarving(int x, int y, int z, int terrainHeight) {
        int depthBelowSurface = terrainHeight - y;
        if (depthBelowSurface < 0) {
            return false;
        }

        // Around spawn the top few blocks above caves stay solid.
        if (isSpawnCaveSurfaceSealed(x, z) && depthBelowSurface < SPAWN_CAVE_SURFACE_SEAL_DEPTH) {
            return true;
        }

        // Only a band around x = -300 also seals caves below procedural
        // surface water and beside its water faces.
        if (Math.abs(x - SPAWN_RIVER_CENTER_X) > 261.0) {
            return false;
        }
        if (depthBelowSurface < UNDERWATER_CAVE_SURFACE_SEAL_DEPTH && hasProceduralSurfaceWater(x, z)) {
            return true;
        }
        return caveCellTouchesProceduralWaterFace(x, y, z);
    }

    private boolean caveCellTouchesProceduralWaterFace(int x, int y, int z) {
        if (y <= -10 || y > WATER_LEVEL) {
            return false;
        }

        for (int i = 0; i < WATER_FLOW_DIRECTION_X.length; i++) {
            int waterX = x + WATER_FLOW_DIRECTION_X[i];
            int waterZ = z + WATER_FLOW_DIRECTION_Z[i];
            if (y <= heightAtIndex(waterX, waterZ)) {
                continue;
            }
            if (hasProceduralSurfaceWater(waterX, waterZ)) {
                return true;
            }
        }
        return false;
    }

    // ---- Ore pockets ----------------------------------------------------
    // Iron ore forms rare underground pockets: chunk-rolled ellipsoids with
    // noisy edges. Below y = -300 a sparser deep layer uses its own salts.
    private boolean isIronOreAt(int x, int y, int z, int terrainHeight) {
        if (y > IRON_ORE_MAX_Y || y > terrainHeight - 4 || y <= -398) {
            return false;
        }

        boolean deepLayer = y < LEGACY_WORLD_MIN_Y;
        int attempts = deepLayer ? DEEP_IRON_VEIN_ATTEMPTS_PER_CHUNK : IRON_VEIN_ATTEMPTS_PER_CHUNK;
        int minCenterY = deepLayer ? -394 : LEGACY_IRON_ORE_MIN_CENTER_Y;
        int maxCenterY = deepLayer ? DEEP_IRON_ORE_MAX_CENTER_Y : -50;
        int saltOffset = deepLayer ? DEEP_IRON_SALT_OFFSET : 0;

        int chunkX = Math.floorDiv(x, CHUNK_SIZE);
        int chunkZ = Math.floorDiv(z, CHUNK_SIZE);
        for (int cz = chunkZ - 1; cz <= chunkZ + 1; cz++) {
            for (int cx = chunkX - 1; cx <= chunkX + 1; cx++) {
                for (int attempt = 0; attempt < attempts; attempt++) {
                    if (random01(cx, cz, 733 + saltOffset + attempt * 17) > IRON_VEIN_ATTEMPT_CHANCE) {
                        continue;
                    }

                    int centerX = cx * CHUNK_SIZE + (int) Math.floor(random01(cx, cz, 735 + saltOffset + attempt * 17) * CHUNK_SIZE);
                    int centerZ = cz * CHUNK_SIZE + (int) Math.floor(random01(cx, cz, 737 + saltOffset + attempt * 17) * CHUNK_SIZE);
                    int centerRangeY = Math.max(1, maxCenterY - minCenterY + 1);
                    int centerY = minCenterY + (int) Math.floor(random01(cx, cz, 739 + saltOffset + attempt * 17) * centerRangeY);
                    double radiusX = 1.45 + random01(cx, cz, 741 + saltOffset + attempt * 17) * 1.55;
                    double radiusY = 0.95 + random01(cx, cz, 743 + saltOffset + attempt * 17) * 1.10;
                    double radiusZ = 1.45 + random01(cx, cz, 745 + saltOffset + attempt * 17) * 1.55;
                    double dx = (x - centerX) / radiusX;
                    double dy = (y - centerY) / radiusY;
                    double dz = (z - centerZ) / radiusZ;
                    double distance = dx * dx + dy * dy + dz * dz;
                    if (distance > 1.0) {
                        continue;
                    }

                    // Noise keeps the pocket edges soft and uneven.
                    double pocket = 0.72
                        + normalizedNoise(x * 0.37 + attempt * 2.7, z * 0.37 + y * 0.19, 747 + saltOffset) * 0.20
                        + random01(x + y * 31, z - attempt * 13, 749 + saltOffset) * 0.18;
                    if (distance <= pocket) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Coal is far more common than iron. Besides the shallow coal check, it
    // forms blobs, flat lenses and tilted streaks between y = -48 and y = 14.
    private boolean isCoalOreAt(int x, int y, int z, int terrainHeight) {
        if (y > terrainHeight - 4 || y <= -398) {
            return false;
        }
        if (isShallowCoalOreAt(x, y, z, terrainHeight)) {
            return true;
        }
        if (y > 16) {
            return false;
        }

        int chunkX = Math.floorDiv(x, CHUNK_SIZE);
        int chunkZ = Math.floorDiv(z, CHUNK_SIZE);
        for (int cz = chunkZ - 1; cz <= chunkZ + 1; cz++) {
            for (int cx = chunkX - 1; cx <= chunkX + 1; cx++) {
                for (int attempt = 0; attempt < COAL_VEIN_ATTEMPTS_PER_CHUNK; attempt++) {
                    if (random01(cx, cz, 951 + attempt * 23) > COAL_VEIN_ATTEMPT_CHANCE) {
                        continue;
                    }

                    int centerX = cx * CHUNK_SIZE + (int) Math.floor(random01(cx, cz, 953 + attempt * 23) * CHUNK_SIZE);
                    int centerZ = cz * CHUNK_SIZE + (int) Math.floor(random01(cx, cz, 955 + attempt * 23) * CHUNK_SIZE);
                    int centerRangeY = Math.max(1, 63);
                    int centerY = COAL_ORE_MIN_CENTER_Y
                        + (int) Math.floor(random01(cx, cz, 957 + attempt * 23) * centerRangeY);

                    double shapeRoll = random01(cx, cz, 959 + attempt * 23);
                    final double distance;
                    if (shapeRoll < 0.40) {
                        double radiusX = 1.15 + random01(cx, cz, 961 + attempt * 23) * 0.55;
                        double radiusY = 1.00 + random01(cx, cz, 963 + attempt * 23) * 0.45;
                        double radiusZ = 1.15 + random01(cx, cz, 965 + attempt * 23) * 0.55;
                        double dx = (x - centerX) / radiusX;
                        double dy = (y - centerY) / radiusY;
                        double dz = (z - centerZ) / radiusZ;
                        distance = dx * dx + dy * dy + dz * dz;
                    } else if (shapeRoll < 0.75) {
                        double radiusX = 1.75 + random01(cx, cz, 961 + attempt * 23) * 0.65;
                        double radiusY = 0.70 + random01(cx, cz, 963 + attempt * 23) * 0.22;
                        double radiusZ = 1.75 + random01(cx, cz, 965 + attempt * 23) * 0.65;
                        double dx = (x - centerX) / radiusX;
                        double dy = (y - centerY) / radiusY;
                        double dz = (z - centerZ) / radiusZ;
                        distance = dx * dx + dy * dy + dz * dz;
                    } else {
                        double angle = random01(cx, cz, 967 + attempt * 23) * Math.PI;
                        double cos = Math.cos(angle);
                        double sin = Math.sin(angle);
                        double along = (x - centerX) * cos + (z - centerZ) * sin;
                        double across = -(x - centerX) * sin + (z - centerZ) * cos;
                        double tilted = y - centerY - along * 0.45;
                        double du = along / (2.35 + random01(cx, cz, 961 + attempt * 23) * 0.85);
                        double dv = across / 0.95;
                        double dy = tilted / 0.85;
                        distance = du * du + dv * dv + dy * dy;
                    }
                    if (distance > 1.0) {
                        continue;
                    }

                    double pocket = 0.80
                        + normalizedNoise(x * 0.41 + attempt * 3.1, z * 0.41 + y * 0.23, 969) * 0.12
                        + random01(x + y * 29, z - attempt * 11, 971) * 0.08;
                    if (distance <= pocket) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isShallowCoalOreAt(int x, int y, int z, int terrainHeight) {
        if (y < terrainHeight - SHALLOW_COAL_MAX_DEPTH_BELOW_SURFACE - 2) {
            return false;
        }
        int chunkX = Math.floorDiv(x, CHUNK_SIZE);
        int chunkZ = Math.floorDiv(z, CHUNK_SIZE);
        int depthRange = 10;
        // Check ore pockets seeded in the surrounding 3x3 chunks.
        for (int cz = chunkZ - 1; cz <= chunkZ + 1; cz++) {
            for (int cx = chunkX - 1; cx <= chunkX + 1; cx++) {
                for (int attempt = 0; attempt < SHALLOW_COAL_VEIN_ATTEMPTS_PER_CHUNK; attempt++) {
                    if (random01(cx, cz, 1009 + attempt * 29) > SHALLOW_COAL_VEIN_ATTEMPT_CHANCE) {
                        continue;
                    }
                    int centerX = cx * CHUNK_SIZE + (int) Math.floor(random01(cx, cz, 1011 + attempt * 29) * CHUNK_SIZE);
                    int centerZ = cz * CHUNK_SIZE + (int) Math.floor(random01(cx, cz, 1013 + attempt * 29) * CHUNK_SIZE);
                    int centerTerrain = heightAtIndex(centerX, centerZ);
                    int depth = SHALLOW_COAL_MIN_DEPTH_BELOW_SURFACE + (int) Math.floor(random01(cx, cz, 1015 + attempt * 29) * depthRange);
                    int centerY = centerTerrain - depth;
                    double shapeRoll = random01(cx, cz, 1017 + attempt * 29);
                    double distance;
                    if (shapeRoll < 0.72) {
                        double radiusX = 2.1 + random01(cx, cz, 1019 + attempt * 29) * 1.1;
                        double radiusY = 0.70 + random01(cx, cz, 1021 + attempt * 29) * 0.28;
                        double radiusZ = 2.1 + random01(cx, cz, 1023 + attempt * 29) * 1.1;
                        double dx = (x - centerX) / radiusX;
                        double dy = (y - centerY) / radiusY;
                        double dz = (z - centerZ) / radiusZ;
                        distance = dx * dx + dy * dy + dz * dz;
                    } else {
                        double radiusX = 1.45 + random01(cx, cz, 1019 + attempt * 29) * 0.9;
                        double radiusY = 1.05 + random01(cx, cz, 1021 + attempt * 29) * 0.45;
                        double radiusZ = 1.45 + random01(cx, cz, 1023 + attempt * 29) * 0.9;
                        double dx = (x - centerX) / radiusX;
                        double dy = (y - centerY) / radiusY;
                        double dz = (z - centerZ) / radiusZ;
                        distance = dx * dx + dy * dy + dz * dz;
                    }
                    if (distance > 1.0) {
                        continue;
                    }
                    double pocket = 0.82
                            + normalizedNoise(x * 0.39 + attempt * 3.7, z * 0.39 + y * 0.21, 1025) * 0.10
                            + random01(x + y * 17, z - attempt * 19, 1027) * 0.08;
                    if (distance <= pocket) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private Cave caveInCell(int cellX, int cellZ) {
        // NO_CAVE is cached as a sentinel for empty cells.
        Cave cave = caveCache.computeIfAbsent(key(cellX, cellZ), ignored -> generateCaveInCell(cellX, cellZ));
        return cave == NO_CAVE ? null : cave;
    }

    private CavePattern cavePatternFor(int cellX, int cellZ) {
        double roll = random01(cellX, cellZ, 814);
        if (roll < 0.5) {
            return CavePattern.TUNNEL;
        }
        if (roll < 0.78) {
            return CavePattern.CAVERN;
        }
        return CavePattern.RAVINE;
    }

    private Cave generateCaveInCell(int cellX, int cellZ) {
        if (random01(cellX, cellZ, 811) > 0.94) {
            return NO_CAVE;
        }
        int mouthX = cellX * CAVE_CELL_SIZE + 22 + (int) Math.floor(random01(cellX, cellZ, 821) * 52.0);
        int mouthZ = cellZ * CAVE_CELL_SIZE + 22 + (int) Math.floor(random01(cellX, cellZ, 823) * 52.0);
        RiverSample river = riverSample(mouthX, mouthZ);
        int surfaceY = heightAtIndex(mouthX, mouthZ);
        boolean surfaceOpening = random01(cellX, cellZ, 812) < CAVE_SURFACE_OPENING_CHANCE;
        if (isSpawnProtected(mouthX, mouthZ) || meteorCraterSample(mouthX, mouthZ).affected()) {
            return NO_CAVE;
        }
        if (surfaceOpening && (isSpawnCaveSurfaceSealed(mouthX, mouthZ) || hasProceduralSurfaceWater(mouthX, mouthZ)
                || surfaceY < 5 || river.water() > 0.01 || river.carve() > 0.13)) {
            surfaceOpening = false;
        }
        int mouthY = surfaceY;
        if (!surfaceOpening) {
            int undergroundDrop = 16 + (int) Math.floor(random01(cellX, cellZ, 813) * 42.0);
            mouthY = clamp(surfaceY - undergroundDrop, -388, Math.max(-388, surfaceY - 7));
        }
        CavePattern pattern = cavePatternFor(cellX, cellZ);
        boolean large = pattern != CavePattern.TUNNEL || random01(cellX, cellZ, 817) > 0.38;
        double angle = random01(cellX, cellZ, 827) * Math.PI * 2.0;
        float directionX = (float) Math.cos(angle);
        float directionZ = (float) Math.sin(angle);
        float lengthRoll = (float) random01(cellX, cellZ, 829);
        float radiusRoll = (float) random01(cellX, cellZ, 831);
        float length;
        float radius;
        switch (pattern) {
            case CAVERN -> {
                length = large ? 138.0f + lengthRoll * 122.0f : 92.0f + lengthRoll * 88.0f;
                radius = large ? 8.6f + radiusRoll * 7.8f : 5.2f + radiusRoll * 3.8f;
            }
            case RAVINE -> {
                length = 176.0f + lengthRoll * 112.0f;
                radius = 5.4f + radiusRoll * 5.4f;
            }
            default -> {
                length = large ? 132.0f + lengthRoll * 104.0f : 74.0f + lengthRoll * 78.0f;
                radius = large ? 6.8f + radiusRoll * 6.2f : 3.4f + radiusRoll * 2.7f;
            }
        }
        float slopeRoll = (float) random01(cellX, cellZ, 833);
        float slope = large ? 0.10f + slopeRoll * 0.30f : 0.06f + slopeRoll * 0.19f;
        if (pattern == CavePattern.CAVERN) {
            slope *= 0.88f;
        } else if (pattern == CavePattern.RAVINE) {
            slope *= 1.22f;
        }
        if (!surfaceOpening) {
            slope *= 1.38f;
        }
        if (random01(cellX, cellZ, 834) > 0.88) {
            slope *= -0.45f;
        }
        float phase = (float) random01(cellX, cellZ, 839) * 32.0f;
        boolean hasRoom = pattern == CavePattern.CAVERN || large || random01(cellX, cellZ, 840) > 0.54;
        float roomAlong = hasRoom ? length * (0.32f + (float) random01(cellX, cellZ, 841) * 0.42f) : 0.0f;
        float roomRadius = hasRoom ? radius * (1.55f + (float) random01(cellX, cellZ, 843)
                * (pattern == CavePattern.CAVERN ? 1.85f : large ? 1.35f : 0.84f)) : 0.0f;
        float roomHeight = hasRoom ? 4.8f + (float) random01(cellX, cellZ, 845)
                * (pattern == CavePattern.CAVERN ? 11.5f : large ? 9.0f : 4.8f) : 0.0f;
        float entranceLift = surfaceOpening ? (large ? 1.5f : 0.7f) + (float) random01(cellX, cellZ, 851)
                * (large ? 3.1f : 1.7f) : 0.0f;
        float mouthWiden = surfaceOpening ? (float) random01(cellX, cellZ, 852) * (large ? 6.2f : 3.0f) : 0.0f;
        boolean skylight = surfaceOpening && (pattern == CavePattern.RAVINE || large || random01(cellX, cellZ, 854) > 0.66);
        float skylightAlong = skylight ? length * (0.18f + (float) random01(cellX, cellZ, 855) * 0.62f) : 0.0f;
        float skylightRadius = skylight ? radius * (0.76f + (float) random01(cellX, cellZ, 856)
                * (pattern == CavePattern.RAVINE ? 1.05f : large ? 0.84f : 0.54f)) : 0.0f;
        float skylightHeight = skylight ? 9.0f + (float) random01(cellX, cellZ, 858) * (large ? 15.0f : 8.0f) : 0.0f;
        boolean hasBranch = random01(cellX, cellZ, 865)
                < (pattern == CavePattern.RAVINE ? 0.70 : large ? 0.98 : 0.82);
        float branchAlong = hasBranch ? length * (0.22f + (float) random01(cellX, cellZ, 866) * 0.58f) : 0.0f;
        float branchAngle = hasBranch
                ? (random01(cellX, cellZ, 867) < 0.5 ? -1.0f : 1.0f)
                        * (0.68f + (float) random01(cellX, cellZ, 868) * 0.72f)
                : 0.0f;
        float branchLength = hasBranch
                ? large ? 48.0f + (float) random01(cellX, cellZ, 869) * 76.0f
                        : 28.0f + (float) random01(cellX, cellZ, 869) * 54.0f
                : 0.0f;
        float branchRadius = hasBranch ? radius * (0.42f + (float) random01(cellX, cellZ, 870) * 0.24f) : 0.0f;
        float branchSlope = hasBranch ? slope * (0.68f + (float) random01(cellX, cellZ, 871) * 0.56f) + 0.016f : 0.0f;
        boolean hasLowerRoom = pattern == CavePattern.CAVERN || large || random01(cellX, cellZ, 872) > 0.40;
        float lowerRoomAlong = hasLowerRoom ? length * (0.56f + (float) random01(cellX, cellZ, 873) * 0.30f) : 0.0f;
        float lowerRoomRadius = hasLowerRoom
                ? radius * (1.35f + (float) random01(cellX, cellZ, 874)
                * (pattern == CavePattern.CAVERN ? 1.70f : 1.20f)) : 0.0f;
        float lowerRoomHeight = hasLowerRoom
                ? 5.0f + (float) random01(cellX, cellZ, 875)
                * (pattern == CavePattern.CAVERN ? 11.0f : large ? 8.5f : 5.0f) : 0.0f;
        float lowerRoomDrop = hasLowerRoom
                ? 13.0f + (float) random01(cellX, cellZ, 876)
                * (pattern == CavePattern.CAVERN ? 34.0f : large ? 28.0f : 18.0f) : 0.0f;
        boolean hasPit = random01(cellX, cellZ, 877)
                < (pattern == CavePattern.RAVINE ? 0.92 : large ? 0.90 : 0.66);
        float pitAlong = hasPit ? length * (0.36f + (float) random01(cellX, cellZ, 878) * 0.48f) : 0.0f;
        float pitRadius = hasPit
                ? large ? 3.3f + (float) random01(cellX, cellZ, 879) * 4.6f
                        : 2.1f + (float) random01(cellX, cellZ, 879) * 2.4f
                : 0.0f;
        float pitDepth = hasPit
                ? large ? 28.0f + (float) random01(cellX, cellZ, 880) * 48.0f
                        : 14.0f + (float) random01(cellX, cellZ, 880) * 26.0f
                : 0.0f;
        return new Cave(mouthX, mouthZ, mouthY, directionX, directionZ, length, radius, slope, phase, large,
                surfaceOpening, pattern, roomAlong, roomRadius, roomHeight, entranceLift, mouthWiden,
                skylightAlong, skylightRadius, skylightHeight, branchAlong, branchAngle, branchLength,
                branchRadius, branchSlope, lowerRoomAlong, lowerRoomRadius, lowerRoomHeight, lowerRoomDrop,
                pitAlong, pitRadius, pitDepth);
    }

    private boolean caveMayIntersectArea(Cave cave, int minX, int minZ, int maxX, int maxZ) {
        double endX = cave.mouthX() + cave.directionX() * cave.length();
        double endZ = cave.mouthZ() + cave.directionZ() * cave.length();
        double branchStartX = cave.mouthX() + cave.directionX() * cave.branchAlong();
        double branchStartZ = cave.mouthZ() + cave.directionZ() * cave.branchAlong();
        double branchDirectionX = cave.directionX() * Math.cos(cave.branchAngle()) - cave.directionZ() * Math.sin(cave.branchAngle());
        double branchDirectionZ = cave.directionX() * Math.sin(cave.branchAngle()) + cave.directionZ() * Math.cos(cave.branchAngle());
        double branchEndX = branchStartX + branchDirectionX * cave.branchLength();
        double branchEndZ = branchStartZ + branchDirectionZ * cave.branchLength();
        double margin = cave.radius() + 9.0;
        if (cave.roomRadius() > 0.0f) {
            margin += cave.roomRadius() + 6.0;
        }
        if (cave.lowerRoomRadius() > 0.0f) {
            margin += cave.lowerRoomRadius() + 6.0;
        }
        if (cave.branchLength() > 0.0f) {
            margin += cave.branchRadius() + 8.0;
        }
        if (cave.skylightRadius() > 0.0f) {
            margin += cave.skylightRadius() + 4.0;
        }
        double caveMinX = Math.min(Math.min(cave.mouthX(), endX), Math.min(branchStartX, branchEndX)) - margin;
        double caveMaxX = Math.max(Math.max(cave.mouthX(), endX), Math.max(branchStartX, branchEndX)) + margin;
        double caveMinZ = Math.min(Math.min(cave.mouthZ(), endZ), Math.min(branchStartZ, branchEndZ)) - margin;
        double caveMaxZ = Math.max(Math.max(cave.mouthZ(), endZ), Math.max(branchStartZ, branchEndZ)) + margin;
        return caveMaxX >= minX && caveMinX <= maxX && caveMaxZ >= minZ && caveMinZ <= maxZ;
    }

    private boolean caveVerticalSpanAtColumn(Cave cave, int x, int z, CaveSpanBounds bounds) {
        bounds.reset();
        double dx = x + 0.5 - cave.mouthX();
        double dz = z + 0.5 - cave.mouthZ();
        double along = dx * cave.directionX() + dz * cave.directionZ();
        double bend = caveBendAt(cave, x, z, along);
        double perpendicular = Math.abs(dx * cave.directionZ() - dz * cave.directionX() + bend);
        double backCut = cave.large() ? 9.0 : 6.0;
        double forwardReach = cave.length() + Math.max(0.0, cave.branchLength() * 0.75);
        if (along >= -backCut && along <= forwardReach) {
            double entrance = cave.surfaceOpening() ? 1.0 - smoothstep(along / 11.0) : 0.0;
            double roughness = 1.16;
            double entranceScale = cave.large() ? 0.74 : 0.42;
            double squeeze = 1.12;
            double horizontalRadius = cave.radius() * (1.08 + entrance * entranceScale) * roughness * squeeze + 2.5;
            if (perpendicular <= horizontalRadius) {
                double verticalRadius = 1.85 + cave.radius() * (cave.large() ? 0.48 : 0.34)
                        + entrance * (cave.large() ? 1.45 : 0.78);
                includeCaveCenterRange(bounds, caveTunnelCenterY(cave, along, entrance), verticalRadius);
            }
        }
        if (cave.surfaceOpening()) {
            double mouthDistance = Math.sqrt(dx * dx + dz * dz);
            double mouthRadius = cave.radius() * (cave.large() ? 1.75 : 1.34) + cave.mouthWiden() + 2.5;
            if (mouthDistance <= mouthRadius) {
                double mouthCenterY = cave.mouthY() - 0.2 + cave.entranceLift() * 0.42;
                double mouthVerticalRadius = 3.2 + cave.radius() * (cave.large() ? 0.82 : 0.56) + cave.entranceLift() * 0.7;
                includeCaveCenterRange(bounds, mouthCenterY, mouthVerticalRadius);
            }
        }
        if (cave.pattern() == CavePattern.RAVINE && along >= -10.0 && along <= cave.length() + 10.0) {
            double width = cave.radius() * 0.98 + 3.0;
            if (perpendicular <= width) {
                double entrance = cave.surfaceOpening() ? 1.0 - smoothstep(along / 20.0) : 0.0;
                double centerY = caveTunnelCenterY(cave, along, entrance) - (cave.surfaceOpening() ? 2.0 : 5.5);
                double taper = smoothstep((along + 10.0) / 32.0) * smoothstep((cave.length() + 10.0 - along) / 34.0);
                double height = cave.radius() * (1.9 + taper * 1.55) * 1.18;
                includeCaveCenterRange(bounds, centerY, height);
            }
        }
        includeRoomColumnSpan(bounds, cave, along, perpendicular, x, z, cave.roomAlong(), cave.roomRadius(),
                cave.roomHeight(), 0.0f, 857);
        includeRoomColumnSpan(bounds, cave, along, perpendicular, x, z, cave.lowerRoomAlong(), cave.lowerRoomRadius(),
                cave.lowerRoomHeight(), cave.lowerRoomDrop(), 867);
        includeCavernClusterColumnSpans(bounds, cave, along, perpendicular, x, z);
        includeBranchColumnSpan(bounds, cave, x, z);
        includePitColumnSpan(bounds, cave, along, perpendicular);
        includeSkylightColumnSpan(bounds, cave, along, perpendicular);
        if (!Double.isFinite(bounds.min) || !Double.isFinite(bounds.max)) {
            return false;
        }
        bounds.minY = clamp((int) Math.floor(bounds.min) - 3, WORLD_MIN_Y, 63);
        bounds.maxY = clamp((int) Math.ceil(bounds.max) + 3, WORLD_MIN_Y, 63);
        return true;
    }

    private void includeRoomColumnSpan(CaveSpanBounds bounds, Cave cave, double along, double perpendicular,
                                       int x, int z, float roomAlong, float roomRadius, float roomHeight,
                                       float roomDrop, int salt) {
        if (roomRadius <= 0.0f || roomHeight <= 0.0f) {
            return;
        }
        double roomAlongDelta = along - roomAlong;
        double sideRadius = roomRadius * (0.76 + normalizedNoise(x * 0.041, z * 0.041 + roomAlong, salt + 3) * 0.18) + 2.5;
        double normalized = roomAlongDelta * roomAlongDelta / Math.max(0.001, (roomRadius + 2.5) * (roomRadius + 2.5))
                + perpendicular * perpendicular / Math.max(0.001, sideRadius * sideRadius);
        if (normalized > 1.18) {
            return;
        }
        double roomCenterY = caveTunnelCenterY(cave, roomAlong, 0.0) - 0.85 - roomDrop;
        includeCaveCenterRange(bounds, roomCenterY, roomHeight);
    }

    private void includeCavernClusterColumnSpans(CaveSpanBounds bounds, Cave cave, double along, double perpendicular,
                                                 int x, int z) {
        if (cave.pattern() != CavePattern.CAVERN) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            double centerAlong = cave.length() * (0.22 + i * 0.22
                    + (random01(cave.mouthX() + i * 17, cave.mouthZ(), 887) - 0.5) * 0.12);
            double deltaAlong = along - centerAlong;
            double radius = cave.radius() * (1.45 + random01(cave.mouthX() + i, cave.mouthZ() - i, 891) * 0.95);
            double sideRadius = radius * (0.84 + normalizedNoise(x * 0.035, z * 0.035 + i, 893) * 0.26) + 2.5;
            double normalized = deltaAlong * deltaAlong / Math.max(0.001, (radius + 2.5) * (radius + 2.5))
                    + perpendicular * perpendicular / Math.max(0.001, sideRadius * sideRadius);
            if (normalized > 1.18) {
                continue;
            }
            double drop = 2.0 + i * 3.8 + random01(cave.mouthX(), cave.mouthZ() + i * 19, 889) * 8.0;
            double height = radius * (0.66 + random01(cave.mouthX() - i, cave.mouthZ() + i, 895) * 0.48);
            includeCaveCenterRange(bounds, caveTunnelCenterY(cave, centerAlong, 0.0) - drop, height);
        }
    }

    // Widens the bounds by the vertical span of the side branch where it crosses column (x, z).
    private void includeBranchColumnSpan(CaveSpanBounds bounds, Cave c, int x, int z) {
        if (c.branchLength() <= 0.0F || c.branchRadius() <= 0.0F) {
            return;
        }
        double cos = Math.cos(c.branchAngle());
        double sin = Math.sin(c.branchAngle());
        double bdx = c.directionX() * cos - c.directionZ() * sin;
        double bdz = c.directionX() * sin + c.directionZ() * cos;
        double ox = c.mouthX() + c.directionX() * c.branchAlong();
        double oz = c.mouthZ() + c.directionZ() * c.branchAlong();
        double px = x + 0.5 - ox;
        double pz = z + 0.5 - oz;
        double along = px * bdx + pz * bdz;
        if (along < -3.5 || along > c.branchLength()) {
            return;
        }

        double perp = px * bdz - pz * bdx;
        double bend = Math.sin(along * 0.18 + c.phase() * 1.31) * (c.large() ? 2.65 : 1.35)
                + Math.sin(along * 0.053 + c.phase() * 0.61) * (c.large() ? 1.9 : 0.85)
                + noise((x - c.phase() * 3.0) * 0.069, (z + c.phase() * 5.0) * 0.069, 851) * (c.large() ? 1.45 : 0.9);
        perp = Math.abs(perp + bend);
        double radius = c.branchRadius() * 1.18 + 2.4;
        if (perp > radius) {
            return;
        }

        double verticalRadius = 1.45 + c.branchRadius() * 0.58;
        double centerY = caveTunnelCenterY(c, c.branchAlong(), 0.0)
                - along * c.branchSlope()
                + Math.sin(along * 0.16 + c.phase()) * 0.45;
        includeCaveCenterRange(bounds, centerY, verticalRadius);
    }

    private void includePitColumnSpan(CaveSpanBounds bounds, Cave c, double along, double perp) {
        if (c.pitRadius() <= 0.0F || c.pitDepth() <= 0.0F) {
            return;
        }

        double pitAlong = along - c.pitAlong();
        double shaftRadius = c.pitRadius() * 1.12 + 2.0;
        double shaft = pitAlong * pitAlong / Math.max(0.001, shaftRadius * shaftRadius * 1.25)
                + perp * perp / Math.max(0.001, shaftRadius * shaftRadius);
        double bulbRadius = c.pitRadius() * 1.85 + 2.0;
        double bulb = pitAlong * pitAlong / Math.max(0.001, bulbRadius * bulbRadius * 1.25)
                + perp * perp / Math.max(0.001, bulbRadius * bulbRadius);
        if (shaft > 1.12 && bulb > 1.12) {
            return;
        }

        double caveY = caveTunnelCenterY(c, c.pitAlong(), 0.0);
        double top = caveY + 1.4;
        double bottom = caveY - c.pitDepth();
        if (shaft <= 1.12) {
            bounds.min = Math.min(bounds.min, bottom);
            bounds.max = Math.max(bounds.max, top);
        }
        if (bulb <= 1.12) {
            includeCaveCenterRange(bounds, bottom, c.pitRadius() * 1.6);
        }
    }

    private void includeSkylightColumnSpan(CaveSpanBounds bounds, Cave c, double along, double perp) {
        if (c.skylightRadius() <= 0.0F) {
            return;
        }

        double skyAlong = along - c.skylightAlong();
        double radiusX = c.skylightRadius() * 1.18 + 2.0;
        double radiusZ = c.skylightRadius() * 0.98 + 2.0;
        double dome = skyAlong * skyAlong / Math.max(0.001, radiusX * radiusX)
                + perp * perp / Math.max(0.001, radiusZ * radiusZ);
        if (dome > 1.12) {
            return;
        }

        double caveY = c.mouthY() - 1.15
                - c.skylightAlong() * c.slope()
                + Math.sin(c.skylightAlong() * 0.21 + c.phase()) * 0.55;
        double skyTop = Math.min(c.mouthY() + c.entranceLift() + 1.8, caveY + c.skylightHeight());
        includeCaveCenterRange(bounds, (caveY + skyTop) * 0.5, Math.max(2.0, (skyTop - caveY) * 0.5 + 1.2));
    }

    private static void includeCaveCenterRange(CaveSpanBounds bounds, double caveY, double radius) {
        bounds.min = Math.min(bounds.min, caveY - radius);
        bounds.max = Math.max(bounds.max, caveY + radius);
    }
    private double caveBendAt(Cave cave, int x, int z, double along) {
        return Math.sin(along * 0.13 + cave.phase()) * (cave.large() ? 4.1 : 2.25)
                + Math.sin(along * 0.047 + cave.phase() * 1.7) * (cave.large() ? 3.4 : 1.45)
                + Math.sin(along * 0.021 + cave.phase() * 2.3) * (cave.large() ? 2.8 : 1.1)
                + noise((x + cave.phase() * 13.0) * 0.047, (z - cave.phase() * 7.0) * 0.047, 847) * (cave.large() ? 3.0 : 1.7);
    }

    private boolean caveCarves(Cave cave, int x, int y, int z) {
        double px = x + 0.5 - cave.mouthX();
        double pz = z + 0.5 - cave.mouthZ();
        double along = px * cave.directionX() + pz * cave.directionZ();
        double backCut = cave.large() ? 9.0 : 6.0;
        double forwardReach = cave.length() + Math.max(0.0, cave.branchLength() * 0.75);
        if (along < -backCut || along > forwardReach) {
            return false;
        }

        double perp = px * cave.directionZ() - pz * cave.directionX() + caveBendAt(cave, x, z, along);
        perp = Math.abs(perp);

        double endTaper = smoothstep((cave.length() - along) / 16.0);
        double entrance = cave.surfaceOpening() ? 1.0 - smoothstep(along / 11.0) : 0.0;
        double radiusNoise = 0.88 + normalizedNoise(x * 0.12, z * 0.12 + y * 0.071, 853) * 0.26;
        double mouthBoost = cave.large() ? 0.74 : 0.42;
        double yawWave = 0.9 + normalizedNoise(along * 0.026 + cave.phase(), y * 0.049, 849) * 0.22;
        double horizontal = cave.radius() * (0.70 + endTaper * 0.38 + entrance * mouthBoost) * radiusNoise * yawWave;
        double vertical = 1.85 + cave.radius() * (cave.large() ? 0.48 : 0.34) + entrance * (cave.large() ? 1.45 : 0.78);
        double caveY = caveTunnelCenterY(cave, along, entrance);
        double dy = y + 0.5 - caveY;

        double normalized = perp * perp / Math.max(0.001, horizontal * horizontal)
                + dy * dy / Math.max(0.001, vertical * vertical);
        if (normalized < 1.0) {
            return true;
        }

        if (cave.surfaceOpening()) {
            double mouthDistance = Math.sqrt(px * px + pz * pz);
            double mouthRadius = cave.radius() * (cave.large() ? 1.75 : 1.34) + cave.mouthWiden();
            double mouthCenterY = cave.mouthY() - 0.2 + cave.entranceLift() * 0.42;
            double mouthDy = y + 0.5 - mouthCenterY;
            double mouthVertical = 3.2 + cave.radius() * (cave.large() ? 0.82 : 0.56) + cave.entranceLift() * 0.7;
            double mouthJag = 0.92 + normalizedNoise(x * 0.17, z * 0.17 + y * 0.061, 859) * 0.26;
            double mouthNormalized = mouthDistance * mouthDistance / Math.max(0.001, mouthRadius * mouthRadius)
                    + mouthDy * mouthDy / Math.max(0.001, mouthVertical * mouthVertical);
            if (mouthNormalized < mouthJag) {
                return true;
            }
        }

        return ravineCarves(cave, along, perp, y, x, z)
                || cavernClusterCarves(cave, along, perp, y, x, z)
                || branchCarves(cave, x, y, z)
                || roomCarves(cave, along, perp, y, x, z, cave.roomAlong(), cave.roomRadius(), cave.roomHeight(), 0.0F, 857)
                || roomCarves(cave, along, perp, y, x, z, cave.lowerRoomAlong(), cave.lowerRoomRadius(), cave.lowerRoomHeight(), cave.lowerRoomDrop(), 867)
                || pitCarves(cave, along, perp, y, x, z)
                || skylightCarves(cave, along, perp, y, x, z);
    }

    private double caveTunnelCenterY(Cave cave, double along, double entrance) {
        return cave.mouthY() - 0.65
                - along * cave.slope()
                + Math.sin(along * 0.21 + cave.phase()) * 0.55
                + Math.sin(along * 0.061 + cave.phase() * 0.73) * (cave.large() ? 1.25 : 0.62)
                + entrance * cave.entranceLift();
    }

    private boolean ravineCarves(Cave cave, double along, double perp, int y, int x, int z) {
        if (cave.pattern() != CavePattern.RAVINE || along < -10.0 || along > cave.length() + 10.0) {
            return false;
        }
        double entrance = cave.surfaceOpening() ? 1.0 - smoothstep(along / 20.0) : 0.0;
        double caveY = caveTunnelCenterY(cave, along, entrance) - (cave.surfaceOpening() ? 2.0 : 5.5);
        double segment = smoothstep((along + 10.0) / 32.0) * smoothstep((cave.length() + 10.0 - along) / 34.0);
        double width = cave.radius() * (0.34 + segment * 0.48) * (0.86 + normalizedNoise(along * 0.019 + cave.phase(), y * 0.037, 881) * 0.34);
        double depth = cave.radius() * (1.9 + segment * 1.55) * (0.92 + normalizedNoise(x * 0.049 + y * 0.025, z * 0.049, 883) * 0.24);
        double dy = y + 0.5 - caveY;
        double jag = 0.84 + normalizedNoise(x * 0.078 + y * 0.031, z * 0.078, 885) * 0.34;
        double normalized = perp * perp / Math.max(0.001, width * width) + dy * dy / Math.max(0.001, depth * depth);
        return normalized < jag;
    }

    private boolean cavernClusterCarves(Cave cave, double along, double perp, int y, int x, int z) {
        if (cave.pattern() != CavePattern.CAVERN) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            double centerAlong = cave.length() * (0.22 + i * 0.22 + (random01(cave.mouthX() + i * 17, cave.mouthZ(), 887) - 0.5) * 0.12);
            double da = along - centerAlong;
            double drop = 2.0 + i * 3.8 + random01(cave.mouthX(), cave.mouthZ() + i * 19, 889) * 8.0;
            double centerY = caveTunnelCenterY(cave, centerAlong, 0.0) - drop;
            double dy = y + 0.5 - centerY;
            double radius = cave.radius() * (1.45 + random01(cave.mouthX() + i, cave.mouthZ() - i, 891) * 0.95);
            double sideRadius = radius * (0.84 + normalizedNoise(x * 0.035, z * 0.035 + i, 893) * 0.26);
            double vertical = radius * (0.66 + random01(cave.mouthX() - i, cave.mouthZ() + i, 895) * 0.48);
            double jag = 0.78 + normalizedNoise(x * 0.055 + y * 0.027, z * 0.055, 897 + i) * 0.42;
            double normalized = da * da / Math.max(0.001, radius * radius)
                    + perp * perp / Math.max(0.001, sideRadius * sideRadius)
                    + dy * dy / Math.max(0.001, vertical * vertical);
            if (normalized < jag) {
                return true;
            }
        }
        return false;
    }

    private boolean branchCarves(Cave cave, int x, int y, int z) {
        if (cave.branchLength() <= 0.0F || cave.branchRadius() <= 0.0F) {
            return false;
        }
        double cos = Math.cos(cave.branchAngle());
        double sin = Math.sin(cave.branchAngle());
        double bdx = cave.directionX() * cos - cave.directionZ() * sin;
        double bdz = cave.directionX() * sin + cave.directionZ() * cos;
        double ox = cave.mouthX() + cave.directionX() * cave.branchAlong();
        double oz = cave.mouthZ() + cave.directionZ() * cave.branchAlong();
        double px = x + 0.5 - ox;
        double pz = z + 0.5 - oz;
        double along = px * bdx + pz * bdz;
        if (along < -3.5 || along > cave.branchLength()) {
            return false;
        }
        double perp = px * bdz - pz * bdx;
        double bend = Math.sin(along * 0.18 + cave.phase() * 1.31) * (cave.large() ? 2.65 : 1.35)
                + Math.sin(along * 0.053 + cave.phase() * 0.61) * (cave.large() ? 1.9 : 0.85)
                + noise((x - cave.phase() * 3.0) * 0.069, (z + cave.phase() * 5.0) * 0.069, 851) * (cave.large() ? 1.45 : 0.9);
        perp = Math.abs(perp + bend);
        double endTaper = smoothstep((cave.branchLength() - along) / 11.0);
        double radius = cave.branchRadius() * (0.66 + endTaper * 0.34) * (0.90 + normalizedNoise(x * 0.11 + y * 0.021, z * 0.11, 869) * 0.20);
        double vertical = 1.45 + cave.branchRadius() * 0.58;
        double caveY = caveTunnelCenterY(cave, cave.branchAlong(), 0.0)
                - along * cave.branchSlope()
                + Math.sin(along * 0.16 + cave.phase()) * 0.45;
        double dy = y + 0.5 - caveY;
        double normalized = perp * perp / Math.max(0.001, radius * radius) + dy * dy / Math.max(0.001, vertical * vertical);
        return normalized < 1.0;
    }

    private boolean roomCarves(Cave cave, double along, double perp, int y, int x, int z,
                               float roomAt, float radius, float height, float drop, int salt) {
        if (radius <= 0.0F || height <= 0.0F) {
            return false;
        }
        double da = along - roomAt;
        double caveY = caveTunnelCenterY(cave, roomAt, 0.0) - 0.85 - drop;
        double dy = y + 0.5 - caveY;
        double jag = 0.82 + normalizedNoise(x * 0.064 + y * 0.031, z * 0.064, salt) * 0.36;
        double side = radius * (0.76 + normalizedNoise(x * 0.041, z * 0.041 + roomAt, salt + 3) * 0.18);
        double normalized = da * da / Math.max(0.001, radius * radius)
                + perp * perp / Math.max(0.001, side * side)
                + dy * dy / Math.max(0.001, height * height);
        return normalized < jag;
    }

    private boolean pitCarves(Cave cave, double along, double perp, int y, int x, int z) {
        if (cave.pitRadius() <= 0.0F || cave.pitDepth() <= 0.0F) {
            return false;
        }
        double da = along - cave.pitAlong();
        double caveY = caveTunnelCenterY(cave, cave.pitAlong(), 0.0);
        double top = caveY + 1.4;
        double bottom = caveY - cave.pitDepth();
        double dy = y + 0.5;
        double radius = cave.pitRadius() * (0.84 + normalizedNoise(x * 0.10 + y * 0.033, z * 0.10, 871) * 0.24);
        double shaft = da * da / Math.max(0.001, radius * radius * 1.25) + perp * perp / Math.max(0.001, radius * radius);
        if (dy <= top && dy >= bottom && shaft < 1.0) {
            return true;
        }

        // Rounded chamber at the bottom of the shaft.
        double bulbDy = (dy - bottom);
        double bulb = da * da / Math.max(0.001, (cave.pitRadius() * 1.85) * (cave.pitRadius() * 1.85) * 1.25)
                + perp * perp / Math.max(0.001, (cave.pitRadius() * 1.85) * (cave.pitRadius() * 1.85))
                + bulbDy * bulbDy / Math.max(0.001, (cave.pitRadius() * cave.pitRadius() * 1.6));
        return bulb < 1.0;
    }

    private boolean skylightCarves(Cave cave, double along, double perp, int y, int x, int z) {
        if (cave.skylightRadius() <= 0.0F) {
            return false;
        }
        double da = along - cave.skylightAlong();
        double caveY = cave.mouthY() - 1.15
                - cave.skylightAlong() * cave.slope()
                + Math.sin(cave.skylightAlong() * 0.21 + cave.phase()) * 0.55;
        double top = Math.min(cave.mouthY() + cave.entranceLift() + 1.8, caveY + cave.skylightHeight());
        double centerY = (caveY + top) * 0.5;
        double halfHeight = Math.max(2.0, (top - caveY) * 0.5 + 1.2);
        double dy = y + 0.5 - centerY;
        double jag = 0.82 + normalizedNoise(x * 0.091 + y * 0.033, z * 0.091, 861) * 0.34;
        double radiusX = cave.skylightRadius() * (1.0 + normalizedNoise(x * 0.073, z * 0.073, 863) * 0.18);
        double radiusZ = cave.skylightRadius() * 0.82;
        double normalized = da * da / Math.max(0.001, radiusX * radiusX)
                + perp * perp / Math.max(0.001, radiusZ * radiusZ)
                + dy * dy / Math.max(0.001, halfHeight * halfHeight);
        return normalized < jag;
    }

    private float smoothSurfaceYAt(float worldX, float worldZ) {
        float gridX = worldX / BLOCK_SIZE - 0.5f;
        float gridZ = worldZ / BLOCK_SIZE - 0.5f;
        int x0 = (int) Math.floor(gridX);
        int z0 = (int) Math.floor(gridZ);
        float tx = smoothstep(gridX - x0);
        float tz = smoothstep(gridZ - z0);

        float h00 = blockTopToWorld(walkGroundHeightAtIndex(x0, z0));
        float h10 = blockTopToWorld(walkGroundHeightAtIndex(x0 + 1, z0));
        float h01 = blockTopToWorld(walkGroundHeightAtIndex(x0, z0 + 1));
        float h11 = blockTopToWorld(walkGroundHeightAtIndex(x0 + 1, z0 + 1));
        float minHeight = Math.min(Math.min(h00, h10), Math.min(h01, h11));
        float maxHeight = Math.max(Math.max(h00, h10), Math.max(h01, h11));

        // Steep steps and cave mouths snap to the nearest column instead of blending.
        if (maxHeight - minHeight > 4.4f || nearCaveOpening(x0, z0)) {
            if (tx < 0.5f) {
                return tz < 0.5f ? h00 : h01;
            }
            return tz < 0.5f ? h10 : h11;
        }

        float hx0 = lerp(h00, h10, tx);
        float hx1 = lerp(h01, h11, tx);
        return lerp(hx0, hx1, tz);
    }

    private float smoothSurfaceYAt(float worldX, float worldZ, float maxGroundY) {
        // Grid samples are spaced 2 world units apart.
        float gx = worldX / BLOCK_SIZE - 0.5F;
        float gz = worldZ / BLOCK_SIZE - 0.5F;
        int x0 = (int) Math.floor(gx);
        int z0 = (int) Math.floor(gz);
        float tx = smoothstep(gx - x0);
        float tz = smoothstep(gz - z0);

        float maxBlockGroundY = maxGroundY / BLOCK_SIZE;
        float h00 = blockTopToWorld(walkGroundHeightAtIndexAtOrBelow(x0, z0, maxBlockGroundY));
        float h10 = blockTopToWorld(walkGroundHeightAtIndexAtOrBelow(x0 + 1, z0, maxBlockGroundY));
        float h01 = blockTopToWorld(walkGroundHeightAtIndexAtOrBelow(x0, z0 + 1, maxBlockGroundY));
        float h11 = blockTopToWorld(walkGroundHeightAtIndexAtOrBelow(x0 + 1, z0 + 1, maxBlockGroundY));
        float minHeight = Math.min(Math.min(h00, h10), Math.min(h01, h11));
        float maxHeight = Math.max(Math.max(h00, h10), Math.max(h01, h11));
        if (maxHeight - minHeight > 4.4F || nearCaveOpening(x0, z0)) {
            // Terrain/cave boundaries are cliffs: take the nearest sample instead of
            // blending a bridge over the drop.
            if (tx < 0.5F) {
                return tz < 0.5F ? h00 : h01;
            }
            return tz < 0.5F ? h10 : h11;
        }

        float hx0 = lerp(h00, h10, tx);
        float hx1 = lerp(h01, h11, tx);
        return lerp(hx0, hx1, tz);
    }

    public int walkGroundBlockYAtOrBelow(int x, int z, int maxBlockY) {
        return walkGroundHeightAtIndexAtOrBelow(x, z, maxBlockY);
    }

    private int walkGroundHeightAtIndex(int x, int z) {
        return cachedWalkGroundHeightAtOrBelow(x, z, 63, heightAtIndex(x, z));
    }

    private int walkGroundHeightAtIndexAtOrBelow(int x, int z, float maxGroundY) {
        int startY = Math.min(63, (int) Math.floor(maxGroundY));
        if (startY < WORLD_MIN_Y) {
            return WORLD_MIN_Y;
        }
        return cachedWalkGroundHeightAtOrBelow(x, z, startY, WORLD_MIN_Y);
    }

    private int cachedWalkGroundHeightAtOrBelow(int x, int z, int startY, int fallbackY) {
        long cacheKey = blockKey(x, startY, z);
        long columnVersion = walkGroundColumnVersion(x, z);
        WalkGroundCacheEntry cached = walkGroundHeightCache.get(cacheKey);
        if (cached != null && cached.columnVersion() == columnVersion) {
            return cached.groundY();
        }

        for (int y = startY; y >= WORLD_MIN_Y; y--) {
            if (blockAt(x, y, z).isSolid() && isWalkableSpaceAbove(x, y, z)) {
                walkGroundHeightCache.put(cacheKey, new WalkGroundCacheEntry(columnVersion, y));
                return y;
            }
        }

        walkGroundHeightCache.put(cacheKey, new WalkGroundCacheEntry(columnVersion, fallbackY));
        return fallbackY;
    }

    private boolean isWalkableSpaceAbove(int x, int y, int z) {
        return !blockAt(x, y + 1, z).isSolid();
    }

    private double plainHeight(int x, int z) {
        double warpScale = 132.0;
        double warpX = domainWarpX(x, z, 11, warpScale);
        double warpZ = domainWarpZ(x, z, 17, warpScale);
        double sx = x + warpX;
        double sz = z + warpZ;

        // Layered meadow hills instead of a perfectly flat table.
        double broadRoll = fbm(sx * 0.0028, sz * 0.0028, 23, 4) * 3.1;
        double meadowRoll = fbm((x - warpZ * 0.38) * 0.0085, (z + warpX * 0.38) * 0.0085, 31, 3) * 1.35;
        double knollNoise = normalizedFbm((x + warpX * 0.22) * 0.016, (z + warpZ * 0.22) * 0.016, 43, 3);
        double swaleNoise = normalizedFbm((x - warpX * 0.16) * 0.011, (z - warpZ * 0.16) * 0.011, 47, 3);
        double knolls = smoothstep((knollNoise - 0.56) / 0.28) * 1.7;
        double swales = smoothstep((0.38 - swaleNoise) / 0.25) * 1.15;
        double hillMask = smoothstep((normalizedFbm(sx * 0.00145, sz * 0.00145, 53, 4) - 0.62) / 0.16);
        double hillShape = normalizedFbm((x - warpZ * 0.28) * 0.0042, (z + warpX * 0.28) * 0.0042, 59, 4);
        double rareHills = hillMask * (3.0 + hillShape * 9.5);
        double fineBreakup = noise((x + warpX * 0.18) * 0.036, (z + warpZ * 0.18) * 0.036, 37) * 0.28;

        return 6.7 + broadRoll + meadowRoll + knolls + rareHills - swales + fineBreakup;
    }

    private RiverSample riverSample(int x, int z) {
        double centerX = SPAWN_RIVER_CENTER_X + riverMeander(z);
        // Distance from the meandering river centerline.
        double distance = Math.abs(x - centerX);
        double widthNoise = normalizedFbm(z * 0.0038 + 9.7, x * 0.0007, 173, 3);
        double width = 120.0 + widthNoise * 48.0;
        double strength = 0.92 + normalizedNoise(z * 0.0025, 0.071, 179) * 0.12;

        return riverFromDistance(distance, width, strength);
    }

    private double riverMeander(int z) {
        double spawnAnchor = smoothstep(Math.abs(z) / 220.0);
        double phaseA = random01(0, 0, 181) * 7000.0;
        double phaseB = random01(0, 0, 191) * 7000.0;
        double broad = Math.sin((z + phaseA) * 0.0048) * 22.0;
        double local = Math.sin((z + phaseB) * 0.0115) * 9.0;
        double wander = noise(z * 0.0055, 0.37, 197) * 13.0;
        return (broad + local + wander) * spawnAnchor;
    }

    private static RiverSample riverFromDistance(double distance, double width, double strength) {
        double waterHalfWidth = width * 0.82;
        double bedHalfWidth = width * 1.10;
        double bankCenter = width * 1.38;

        double water = (1.0 - smoothstep((distance - waterHalfWidth) / Math.max(0.001, width * 0.28))) * strength;
        double carve = (1.0 - smoothstep((distance - bedHalfWidth) / Math.max(0.001, width * 0.52))) * strength;
        double bank = Math.max(0.0, 1.0 - Math.abs(distance - bankCenter) / Math.max(0.001, width * 0.42)) * strength;

        return new RiverSample(
                clamp(water, 0.0, 1.0),
                clamp(carve, 0.0, 1.0),
                clamp(bank, 0.0, 1.0)
        );
    }

    private double domainWarpX(int x, int z, int salt, double scale) {
        return fbm(x * 0.0022, z * 0.0022, salt, 3) * scale;
    }

    private double domainWarpZ(int x, int z, int salt, double scale) {
        return fbm((x + 6000.0) * 0.0022, (z - 4000.0) * 0.0022, salt, 3) * scale;
    }

    private double fbm(double x, double z, int salt, int octaves) {
        double total = 0.0;
        double amp = 0.5;
        double freq = 1.0;
        double norm = 0.0;
        for (int i = 0; i < octaves; i++) {
            total += noise(x * freq, z * freq, salt + i * 31) * amp;
            norm += amp;
            amp *= 0.5;
            freq *= 2.03;
        }
        return total / Math.max(0.001, norm);
    }

    private double normalizedFbm(double x, double z, int salt, int octaves) {
        return clamp(fbm(x, z, salt, octaves) * 0.5 + 0.5, 0.0, 1.0);
    }

    private double normalizedNoise(double x, double z, int salt) {
        return noise(x, z, salt) * 0.5 + 0.5;
    }

    private double noise(double x, double z, int salt) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double tx = smoothstep(x - x0);
        double tz = smoothstep(z - z0);

        double h00 = randomSigned(x0, z0, salt);
        double h10 = randomSigned(x0 + 1, z0, salt);
        double h01 = randomSigned(x0, z0 + 1, salt);
        double h11 = randomSigned(x0 + 1, z0 + 1, salt);

        double hx0 = lerp(h00, h10, tx);
        double hx1 = lerp(h01, h11, tx);
        return lerp(hx0, hx1, tz);
    }

    private double randomSigned(int x, int z, int salt) {
        return random01(x, z, salt) * 2.0 - 1.0;
    }

    private double random01(int x, int z, int salt) {
        long value = seed;
        value ^= x * 0x9E3779B97F4A7C15L;
        value ^= z * 0xBF58476D1CE4E5B9L;
        value ^= salt * 0x94D049BB133111EBL;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        value ^= (value >>> 31);

        return (value >>> 11) / (double) (1L << 53);
    }

    private double seedOffset(int salt) {
        return (random01(0, 0, salt) - 0.5) * 2000.0;
    }

    private MeteorCraterSample meteorCraterSample(int x, int z) {
        double dx = x - METEOR_CRATER_CENTER_BLOCK_X;
        double dz = z - METEOR_CRATER_CENTER_BLOCK_Z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance > 160.0) {
            return MeteorCraterSample.NONE;
        }

        double edgeWarp = noise(x * 0.035, z * 0.035, 637) * 4.5 + noise(x * 0.092, z * 0.092, 639) * 1.8;
        double warpedDistance = Math.max(0.0, distance + edgeWarp);

        double bowl = 1.0 - smoothstep(warpedDistance / METEOR_CRATER_RADIUS);
        double rimCenter = 118.0;
        double rimDistance = Math.abs(warpedDistance - rimCenter);
        double rim = Math.max(0.0, 1.0 - smoothstep(rimDistance / 13.5));
        rim *= smoothstep((warpedDistance - 81.19999999999999) / 16.0);

        double outerFalloff = 1.0 - smoothstep((warpedDistance - 95.11999999999999) / Math.max(1.0, 56.88000000000001));
        double redFleck = normalizedNoise(x * 0.14, z * 0.14, 643) * 0.24;
        double material = clamp(Math.max(bowl, rim * 0.95) + outerFalloff * 0.45 + redFleck - 0.10, 0.0, 1.0);
        return new MeteorCraterSample(bowl, rim, material);
    }

    private boolean isMeteorDestroyedBlock(int x, int y, int z, int terrainHeight, MeteorCraterSample crater) {
        if (!crater.affected() || y > terrainHeight || y < terrainHeight - 3) {
            return false;
        }

        int cellSize = 5;
        int cellX = Math.floorDiv(x, cellSize);
        int cellZ = Math.floorDiv(z, cellSize);
        double damageChance = 0.08 + crater.bowl() * 0.24 + crater.rim() * 0.12 + crater.material() * 0.06;
        if (random01(cellX, cellZ, 651) > damageChance) {
            return false;
        }

        double craterCenterBias = 1.0 - smoothstep((distanceToMeteorCenter(x, z) - 10.0) / 38.0);
        int pocketCenterX = cellX * cellSize + (int) Math.floor(random01(cellX, cellZ, 653) * cellSize);
        int pocketCenterZ = cellZ * cellSize + (int) Math.floor(random01(cellX, cellZ, 655) * cellSize);
        double radius = 1.05 + random01(cellX, cellZ, 657) * 2.15 + craterCenterBias * 0.70;
        int depth = 1 + (int) Math.floor(random01(cellX, cellZ, 659) * 3.0 + craterCenterBias);

        double dx = x - pocketCenterX;
        double dz = z - pocketCenterZ;
        return dx * dx + dz * dz <= radius * radius && y >= terrainHeight - depth;
    }

    private Block meteorDebrisBlockAt(int x, int y, int z, int terrainHeight, MeteorCraterSample crater) {
        Block candidate = meteorDebrisCandidateBlockAt(x, y, z, terrainHeight, crater);
        if (candidate == Block.AIR) {
            return Block.AIR;
        }
        long key = blockKey(x, y, z);
        long epoch = meteorDebrisLocalTopologyEpoch(x, z);
        MeteorDebrisConnection connection = meteorDebrisGroundConnectionCache.get(key);
        if (connection == null || connection.epoch() != epoch) {
            connection = new MeteorDebrisConnection(meteorDebrisConnectsToTerrain(x, y, z), epoch);
            meteorDebrisGroundConnectionCache.put(key, connection);
        }
        return connection.grounded() ? candidate : Block.AIR;
    }

    private Block meteorDebrisCandidateBlockAt(int x, int y, int z, int terrainHeight, MeteorCraterSample crater) {
        if (y <= terrainHeight || y > terrainHeight + 3 || hasProceduralSurfaceWater(x, z)) {
            return Block.AIR;
        }

        double distance = distanceToMeteorCenter(x, z);
        if (distance > METEOR_DEBRIS_FIELD_RADIUS) {
            return Block.AIR;
        }

        double field = 1.0 - smoothstep((distance - 32.480000000000004) / Math.max(1.0, 179.51999999999998));
        if (field <= 0.0) {
            return Block.AIR;
        }

        int cellSize = 6;
        int cellX = Math.floorDiv(x, cellSize);
        int cellZ = Math.floorDiv(z, cellSize);
        double chance = 0.05 + field * 0.28 + crater.material() * 0.10;
        if (random01(cellX, cellZ, 671) > chance) {
            return Block.AIR;
        }

        int centerX = cellX * cellSize + (int) Math.floor(random01(cellX, cellZ, 673) * cellSize);
        int centerZ = cellZ * cellSize + (int) Math.floor(random01(cellX, cellZ, 675) * cellSize);
        double radius = 0.90 + random01(cellX, cellZ, 677) * (1.25 + field * 1.10);
        double dx = x - centerX;
        double dz = z - centerZ;
        if (dx * dx + dz * dz > radius * radius) {
            return Block.AIR;
        }

        int height = 1 + (int) Math.floor(random01(cellX, cellZ, 679) * (1.3 + field * 1.6));
        if (y > terrainHeight + height) {
            return Block.AIR;
        }

        double obsidianChance = 0.46 + crater.material() * 0.30 + field * 0.12;
        return random01(x, z, y + 681) < obsidianChance ? Block.OBSIDIAN : Block.STONE;
    }

    private boolean meteorDebrisConnectsToTerrain(int startX, int startY, int startZ) {
        // Bounded flood fill through neighboring debris candidates, looking for one that
        // touches solid terrain.
        ArrayDeque<Long> pending = new ArrayDeque<>();
        HashSet<Long> visited = new HashSet<>();
        long startKey = blockKey(startX, startY, startZ);
        pending.add(startKey);
        visited.add(startKey);
        int inspected = 0;
        while (!pending.isEmpty() && inspected < METEOR_DEBRIS_CONNECTION_MAX_VISITED) {
            inspected++;
            long key = pending.removeFirst();
            int x = unpackBlockKeyX(key);
            int y = unpackBlockKeyY(key);
            int z = unpackBlockKeyZ(key);
            if (meteorDebrisTouchesTerrain(x, y, z)) {
                return true;
            }
            for (int[] direction : BLOCK_FACE_DIRECTIONS) {
                int nx = x + direction[0];
                int ny = y + direction[1];
                int nz = z + direction[2];
                if (ny < WORLD_MIN_Y || ny >= WORLD_MAX_Y
                        || Math.abs(nx - startX) > METEOR_DEBRIS_CONNECTION_SEARCH_RADIUS || Math.abs(ny - startY) > METEOR_DEBRIS_CONNECTION_SEARCH_RADIUS
                        || Math.abs(nz - startZ) > METEOR_DEBRIS_CONNECTION_SEARCH_RADIUS) {
                    continue;
                }
                long neighborKey = blockKey(nx, ny, nz);
                if (visited.contains(neighborKey)) {
                    continue;
                }
                int neighborTerrainHeight = heightAtIndex(nx, nz);
                MeteorCraterSample neighborCrater = meteorCraterSample(nx, nz);
                if (meteorDebrisCandidateBlockAt(nx, ny, nz, neighborTerrainHeight, neighborCrater) == Block.AIR) {
                    continue;
                }
                visited.add(neighborKey);
                pending.add(neighborKey);
            }
        }
        return false;
    }

    private boolean meteorDebrisTouchesTerrain(int x, int y, int z) {
        for (int[] direction : BLOCK_FACE_DIRECTIONS) {
            int nx = x + direction[0];
            int ny = y + direction[1];
            int nz = z + direction[2];
            if (isSolidTerrainSupportBlock(nx, ny, nz)) {
                return true;
            }
        }
        return false;
    }

    private boolean isSolidTerrainSupportBlock(int x, int y, int z) {
        if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y) {
            return false;
        }
        InstanceTerrainOverlay instance = instanceTerrainOverlay;
        Block override;
        Block privateOverride;
        if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
            // Inside an active instance, its private overrides are the surface.
            privateOverride = instance.blocks.get(blockKey(x, y, z));
            if (privateOverride != null) {
                return privateOverride.isSolid();
            }
        } else {
            override = blockOverrides.get(blockKey(x, y, z));
            if (override != null) {
                return override.isSolid();
            }
        }

        int terrainHeight = heightAtIndex(x, z);
        if (y > terrainHeight) {
            return false;
        }
        MeteorCraterSample crater = meteorCraterSample(x, z);
        if (isMeteorDestroyedBlock(x, y, z, terrainHeight, crater)) {
            return false;
        }
        if (!crater.affected() && !isSpawnProtected(x, z) && isCaveAir(x, y, z, terrainHeight)) {
            return false;
        }
        return true;
    }

    private void putBlockOverride(int x, int y, int z, Block block) {
        long key = blockKey(x, y, z);
        if (blockOverrides.get(key) == block) {
            return;
        }
        if (block == generatedBlockAt(x, y, z)) {
            removeBlockOverride(key, x, y, z);
            return;
        }
        blockOverrides.put(key, block);
        trackCampfireCell(key, block);
        blockOverrideKeysByChunk.computeIfAbsent(chunkKeyForBlock(x, z), ignored -> ConcurrentHashMap.newKeySet(EXPECTED_BLOCK_OVERRIDES_PER_EDITED_CHUNK)).add(key);
        bumpWalkGroundColumnVersion(x, z);
        bumpMeteorDebrisTopologyVersionNear(x, y, z);
        bumpChunkContentVersionForBlock(x, z);
    }

    private void trackCampfireCell(long key, Block block) {
        if (block == Block.CAMPFIRE) {
            campfireCells.add(key);
        } else {
            campfireCells.remove(key);
        }
    }

    private void putBlockOverrideReplacingObserved(int x, int y, int z, Block observedBlock, Block block) {
        putBlockOverrideReplacingObserved(x, y, z, observedBlock, block, true);
    }

    private void putBlockOverrideReplacingObserved(
            int x, int y, int z, Block observedBlock, Block block, boolean bumpMeteorDebrisTopology) {
        if (observedBlock == block) {
            return;
        }
        long key = blockKey(x, y, z);
        if (blockOverrides.containsKey(key)) {
            // An override already exists here: use the full operation, which also drops an
            // override that matches the generated block.
            putBlockOverride(x, y, z, block);
            return;
        }
        blockOverrides.put(key, block);
        trackCampfireCell(key, block);
        blockOverrideKeysByChunk.computeIfAbsent(chunkKeyForBlock(x, z), ignored -> ConcurrentHashMap.newKeySet(EXPECTED_BLOCK_OVERRIDES_PER_EDITED_CHUNK)).add(key);
        bumpWalkGroundColumnVersion(x, z);
        if (bumpMeteorDebrisTopology) {
            bumpMeteorDebrisTopologyVersionNear(x, y, z);
        }
        bumpChunkContentVersionForBlock(x, z);
    }

    private record WaterCells(short[] ys, byte[] bits) {
        private static WaterCells single(int y, int cellBits) {
            return new WaterCells(new short[]{(short) y}, new byte[]{(byte) cellBits});
        }

        private int bitsAt(int y) {
            int index = indexOf(y);
            return index < 0 ? NO_WATER_BITS : bits[index];
        }

        private int maxY() {
            return ys[ys.length - 1];
        }

        private int indexOf(int y) {
            int low = 0;
            int high = ys.length - 1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                if (ys[mid] < y) {
                    low = mid + 1;
                } else if (ys[mid] > y) {
                    high = mid - 1;
                } else {
                    return mid;
                }
            }
            return -(low + 1);
        }

        private WaterCells with(int y, int cellBits) {
            int index = indexOf(y);
            if (index >= 0) {
                if (bits[index] == (byte) cellBits) {
                    return this;
                }
                byte[] nextBits = bits.clone();
                nextBits[index] = (byte) cellBits;
                return new WaterCells(ys, nextBits);
            }

            int insertAt = -(index + 1);
            short[] nextYs = new short[ys.length + 1];
            byte[] nextBits = new byte[bits.length + 1];
            System.arraycopy(ys, 0, nextYs, 0, insertAt);
            System.arraycopy(bits, 0, nextBits, 0, insertAt);
            nextYs[insertAt] = (short) y;
            nextBits[insertAt] = (byte) cellBits;
            System.arraycopy(ys, insertAt, nextYs, insertAt + 1, ys.length - insertAt);
            System.arraycopy(bits, insertAt, nextBits, insertAt + 1, bits.length - insertAt);
            return new WaterCells(nextYs, nextBits);
        }

        private WaterCells without(int y) {
            int index = indexOf(y);
            if (index < 0) {
                return this;
            }
            if (ys.length == 1) {
                return null;
            }

            short[] nextYs = new short[ys.length - 1];
            byte[] nextBits = new byte[bits.length - 1];
            System.arraycopy(ys, 0, nextYs, 0, index);
            System.arraycopy(bits, 0, nextBits, 0, index);
            System.arraycopy(ys, index + 1, nextYs, index, ys.length - index - 1);
            System.arraycopy(bits, index + 1, nextBits, index, bits.length - index - 1);
            return new WaterCells(nextYs, nextBits);
        }
    }

    private void removeBlockOverride(long packedKey, int x, int y, int z) {
        Block previous = blockOverrides.remove(packedKey);
        if (previous == null) {
            return;
        }
        campfireCells.remove(packedKey);
        long chunkKey = chunkKeyForBlock(x, z);
        Set<Long> chunkOverrides = blockOverrideKeysByChunk.get(chunkKey);
        if (chunkOverrides != null) {
            chunkOverrides.remove(packedKey);
            if (chunkOverrides.isEmpty()) {
                blockOverrideKeysByChunk.remove(chunkKey, chunkOverrides);
            }
        }
        ladderFacings.remove(packedKey);
        bumpWalkGroundColumnVersion(x, z);
        bumpMeteorDebrisTopologyVersionNear(x, y, z);
        bumpChunkContentVersionForBlock(x, z);
    }

    private long chunkContentVersion(int chunkX, int chunkZ) {
        return chunkContentVersions.getOrDefault(key(chunkX, chunkZ), 0L);
    }

    private void bumpChunkContentVersionForBlock(int x, int z) {
        bumpChunkContentVersion(Math.floorDiv(x, CHUNK_SIZE), Math.floorDiv(z, CHUNK_SIZE));
    }

    private void bumpChunkContentVersion(int chunkX, int chunkZ) {
        chunkContentVersions.merge(key(chunkX, chunkZ), 1L, Long::sum);
    }

    private long walkGroundColumnVersion(int x, int z) {
        return walkGroundColumnVersions.getOrDefault(key(x, z), 0L);
    }

    private void bumpWalkGroundColumnVersion(int x, int z) {
        walkGroundColumnVersions.merge(key(x, z), 1L, Long::sum);
    }

    private void bumpMeteorDebrisTopologyVersionNear(int x, int y, int z) {
        if (nearMeteorDebrisField(x, z) && canAffectMeteorDebrisConnectivity(x, y, z)) {
            meteorDebrisTopologyVersionsByChunk.merge(chunkKeyForBlock(x, z), 1L, Long::sum);
        }
    }

    private boolean bumpMeteorDebrisTopologyRegion(int minX, int minZ, int maxX, int maxZ) {
        if (minX > maxX || minZ > maxZ) {
            return false;
        }
        boolean changed = false;
        int minChunkX = Math.floorDiv(minX, CHUNK_SIZE);
        int maxChunkX = Math.floorDiv(maxX, CHUNK_SIZE);
        int minChunkZ = Math.floorDiv(minZ, CHUNK_SIZE);
        int maxChunkZ = Math.floorDiv(maxZ, CHUNK_SIZE);
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            int sampleZ = chunkZ * CHUNK_SIZE + 8;
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                int sampleX = chunkX * CHUNK_SIZE + 8;
                if (!nearMeteorDebrisField(sampleX, sampleZ)) {
                    continue;
                }
                meteorDebrisTopologyVersionsByChunk.merge(key(chunkX, chunkZ), 1L, Long::sum);
                bumpChunkContentVersion(chunkX, chunkZ);
                changed = true;
            }
        }
        return changed;
    }

    private static BlockEditResult meteorDebrisTopologyRebuildResult(int minX, int minZ, int maxX, int maxZ) {
        int supportReach = METEOR_DEBRIS_CONNECTION_SEARCH_RADIUS;
        return new BlockEditResult(
                minX - supportReach,
                minZ - supportReach,
                maxX + supportReach,
                maxZ + supportReach,
                true);
    }

    private boolean canAffectMeteorDebrisConnectivity(int x, int y, int z) {
        int terrainHeight = heightAtIndex(x, z);
        return y >= terrainHeight - 2 && y <= terrainHeight + 4;
    }

    private long meteorDebrisLocalTopologyEpoch(int x, int z) {
        int minChunkX = Math.floorDiv(x - METEOR_DEBRIS_CONNECTION_SEARCH_RADIUS, CHUNK_SIZE);
        int maxChunkX = Math.floorDiv(x + METEOR_DEBRIS_CONNECTION_SEARCH_RADIUS, CHUNK_SIZE);
        int minChunkZ = Math.floorDiv(z - METEOR_DEBRIS_CONNECTION_SEARCH_RADIUS, CHUNK_SIZE);
        int maxChunkZ = Math.floorDiv(z + METEOR_DEBRIS_CONNECTION_SEARCH_RADIUS, CHUNK_SIZE);
        long epoch = 0L;
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                epoch += meteorDebrisTopologyVersionsByChunk.getOrDefault(key(chunkX, chunkZ), 0L);
            }
        }
        return epoch;
    }

    // The meteor crater is centred at (0, -300).
    private double distanceToMeteorCenter(int x, int z) {
        double dx = x - METEOR_CRATER_CENTER_BLOCK_X;
        double dz = z - METEOR_CRATER_CENTER_BLOCK_Z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    public boolean isMeteorCraterInterior(int x, int z) {
        MeteorCraterSample crater = meteorCraterSample(x, z);
        return crater.bowl() > 0.12 && distanceToMeteorCenter(x, z) <= 114.0;
    }

    public boolean mayContainMeteorCraterInterior(int minX, int minZ, int maxX, int maxZ) {
        double closestX = clamp(METEOR_CRATER_CENTER_BLOCK_X, minX, maxX);
        double closestZ = clamp(METEOR_CRATER_CENTER_BLOCK_Z, minZ, maxZ);
        double dx = closestX - METEOR_CRATER_CENTER_BLOCK_X;
        double dz = closestZ - METEOR_CRATER_CENTER_BLOCK_Z;
        double radius = 114.0;
        return dx * dx + dz * dz <= radius * radius;
    }

    private static long key(int x, int z) {
        return (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static int unpackKeyX(long packedKey) {
        return (int) (packedKey >> 32);
    }

    private static int unpackKeyZ(long packedKey) {
        return (int) packedKey;
    }

    // 26 bits of x, 26 bits of z and 12 bits of y offset by 400.
    private static long blockKey(int x, int y, int z) {
        long packedX = x & 0x03FF_FFFFL;
        long packedZ = z & 0x03FF_FFFFL;
        long packedY = (y + 400) & 0xFFFL;
        return (packedX << 38) | (packedZ << 12) | packedY;
    }

    private static long chunkKeyForBlock(int x, int z) {
        return key(Math.floorDiv(x, CHUNK_SIZE), Math.floorDiv(z, CHUNK_SIZE));
    }

    private static int unpackBlockKeyX(long packedKey) {
        return unpackSigned26(packedKey >>> 38);
    }

    private static int unpackBlockKeyZ(long packedKey) {
        return unpackSigned26(packedKey >>> 12);
    }

    private static int unpackBlockKeyY(long packedKey) {
        return (int) (packedKey & 0xFFFL) - 400;
    }

    private static int unpackSigned26(long packed) {
        int value = (int) (packed & 0x03FF_FFFFL);
        if ((value & 0x0200_0000) != 0) {
            value |= 0xFC00_0000;
        }
        return value;
    }

    private static int grassBladeHash(int x, int y, int z) {
        int hash = x * 73_428_767 ^ y * 912_931 ^ z * 438_289;
        return mixGrassBladeHash(hash);
    }

    private static int mixGrassBladeHash(int hash) {
        hash ^= hash >>> 16;
        hash *= 0x7feb352d;
        hash ^= hash >>> 15;
        return hash;
    }

    private static float grassBladeRandom01(int hash, int salt) {
        int mixed = mixGrassBladeHash(hash ^ salt * 461_845_907);
        return (mixed >>> 1) / (float) Integer.MAX_VALUE;
    }

    private static boolean nearMeteorDebrisField(int x, int z) {
        double dx = x - METEOR_CRATER_CENTER_BLOCK_X;
        double dz = z - METEOR_CRATER_CENTER_BLOCK_Z;
        double radius = 222.0;
        return dx * dx + dz * dz <= radius * radius;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static float smoothstep(float value) {
        float t = Math.max(0.0f, Math.min(1.0f, value));
        return t * t * (3.0f - 2.0f * t);
    }

    private static double smoothstep(double value) {
        double t = Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0 - 2.0 * t);
    }

    private static int square(int value) {
        return value * value;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
