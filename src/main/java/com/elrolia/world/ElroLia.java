package com.elrolia.world;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ElroLia {
    /**
     * One block spans 2.0 world units. Block coordinates are multiplied by this to get world
     * positions, as WATER_SURFACE_Y shows.
     */
    public static final float BLOCK_SIZE = 2.0f;
    public static final int CHUNK_SIZE = 16;
    public static final int WORLD_MIN_Y = -400;
    public static final int WORLD_MAX_Y = 64;
    /**
     * 64 - (-400) = 464 block rows, with y running from -400 inclusive to 64 exclusive.
     */
    public static final int WORLD_HEIGHT = WORLD_MAX_Y - WORLD_MIN_Y;
    public static final int WATER_LEVEL = 4;
    private static final int RIVER_TERRAIN_MIN_Y = -10;
    /** The canonical still-water surface is kept inset from the top of the source block cell. */
    public static final float WATER_SOURCE_HEIGHT_FRACTION = 8.0f / 9.0f;
    /**
     * Here (4 + 8/9) * 2 = about 9.78 world units, just under the top of the water-level block at
     * 10.
     */
    public static final float WATER_SURFACE_Y = (WATER_LEVEL + WATER_SOURCE_HEIGHT_FRACTION) * BLOCK_SIZE;
    public static final double WATER_TICK_SECONDS = 0.25;
    public static final float EYE_HEIGHT = 3.315f;
    public static final int METEOR_CRATER_CENTER_BLOCK_X = 0;
    public static final int METEOR_CRATER_CENTER_BLOCK_Z = -300;
    private static final double SPAWN_RIVER_CENTER_X = -300.0;
    private static final int SPAWN_MOUND_RADIUS = 18;
    private static final int SPAWN_CLEAR_RADIUS = 22;
    public static final int SPAWN_CAVE_SURFACE_SEAL_RADIUS = 96;
    public static final int SPAWN_CAVE_SURFACE_SEAL_DEPTH = 4;
    public static final int UNDERWATER_CAVE_SURFACE_SEAL_DEPTH = 4;
    private static final int SPAWN_PAD_MIN_Y = 10;
    private static final double METEOR_CRATER_RADIUS = 116.0;
    private static final double METEOR_CRATER_RIM_RADIUS = 152.0;
    private static final double METEOR_CRATER_FLAT_RADIUS = 30.0;
    private static final double METEOR_CRATER_FLAT_BLEND_RADIUS = 20.0;
    private static final int METEOR_CRATER_FLOOR_Y = -9;
    private static final double METEOR_CRATER_DEPTH = 17.0;
    private static final double METEOR_CRATER_RIM_HEIGHT = 5.5;
    private static final double METEOR_DEBRIS_FIELD_RADIUS = 212.0;
    private static final int METEOR_DEBRIS_CONNECTION_SEARCH_RADIUS = 8;
    private static final int METEOR_DEBRIS_CONNECTION_MAX_VISITED = 160;
    private static final int TREE_CELL_SIZE = 9;
    private static final int PALM_CELL_SIZE = 15;
    private static final int PALM_CANOPY_REACH = 3;
    private static final int CAVE_CELL_SIZE = 96;
    private static final int CAVE_CELL_SEARCH_RADIUS = 3;
    private static final double CAVE_SURFACE_OPENING_CHANCE = 0.085;
    private static final int WATER_MAX_LEVEL = 7;
    /**
     * The falling flag is bit 3, above the low three bits that hold levels 0 to WATER_MAX_LEVEL
     * (7). A source is level 0 with no flag, and -1 can never be a valid encoding.
     */
    private static final int WATER_FALLING_BITS = 0b1000;
    private static final int SOURCE_WATER_BITS = 0;
    private static final int NO_WATER_BITS = -1;
    private static final int WATER_SLOPE_FIND_DISTANCE = 4;
    private static final int SYNCHRONOUS_WATER_SETTLE_MAX_TICKS = 4096;
    private static final int EXPLOSION_MAX_WATER_SEEDS = 10;
    private static final int EXPLOSION_MAX_WATER_SEED_CANDIDATES = 96;
    private static final int EXPLOSION_MAX_WATER_SEED_COLUMN_CHECKS = 512;
    private static final int EXPLOSION_SOLID_FOUNDATION_BLOCKS = 18;
    private static final double PROCEDURAL_WATER_BROAD_PHASE_HALF_WIDTH = 260.0;
    private static final int IRON_ORE_MAX_Y = -50;
    private static final int IRON_VEIN_ATTEMPTS_PER_CHUNK = 5;
    private static final double IRON_VEIN_ATTEMPT_CHANCE = 0.96;
    private static final int LEGACY_WORLD_MIN_Y = -300;
    private static final int LEGACY_IRON_ORE_MIN_CENTER_Y = -294;
    private static final int DEEP_IRON_ORE_MAX_CENTER_Y = -304;
    private static final int DEEP_IRON_VEIN_ATTEMPTS_PER_CHUNK = 2;
    private static final int DEEP_IRON_SALT_OFFSET = 1_000;
    private static final int COAL_ORE_MAX_Y = 14;
    private static final int COAL_ORE_MIN_CENTER_Y = -48;
    private static final int SHALLOW_COAL_MIN_DEPTH_BELOW_SURFACE = 4;
    private static final int SHALLOW_COAL_MAX_DEPTH_BELOW_SURFACE = 13;
    private static final int SHALLOW_COAL_VEIN_ATTEMPTS_PER_CHUNK = 4;
    private static final double SHALLOW_COAL_VEIN_ATTEMPT_CHANCE = 0.82;
    private static final int COAL_VEIN_ATTEMPTS_PER_CHUNK = 6;
    private static final double COAL_VEIN_ATTEMPT_CHANCE = 0.70;
    private static final int BOSS_IRON_VEIN_RADIUS_X = 13;
    private static final int BOSS_IRON_VEIN_RADIUS_Z = 10;
    private static final int BOSS_IRON_VEIN_DEPTH = 5;
    private static final int BOSS_IRON_VEIN_OPERATIONS_PER_STEP = 128;
    private static final int LEAF_DECAY_SCAN_RADIUS = 8;
    private static final int LEAF_DECAY_SUPPORT_RADIUS = 4;
    /**
     * 4 * 2 + 2 = 10 blocks, wider than the support radius, so the anchor search covers wood on
     * either side of a supported leaf.
     */
    private static final int LEAF_WOOD_ANCHOR_SEARCH_RADIUS = LEAF_DECAY_SUPPORT_RADIUS * 2 + 2;
    private static final int LEAF_DECAY_REMOVALS_PER_TICK = 1;
    private static final int LEAF_DECAY_SCAN_CELLS_PER_TICK = 256;
    private static final double LEAF_DECAY_MIN_DELAY_SECONDS = 0.65;
    private static final double LEAF_DECAY_RANDOM_DELAY_SECONDS = 3.6;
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
     * The six face neighbours, in the order +x, -x, +y, -y, +z, -z.
     */
    private static final int[][] LEAF_SUPPORT_DIRECTIONS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };
    private static final int[][] BLOCK_FACE_DIRECTIONS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };
    /**
     * Index i pairs with WATER_FLOW_DIRECTION_Z[i] to give +x, -x, +z, -z; the two arrays must
     * stay the same length.
     */
    private static final int[] WATER_FLOW_DIRECTION_X = {1, -1, 0, 0};
    private static final int[] WATER_FLOW_DIRECTION_Z = {0, 0, 1, -1};
    /**
     * Each thread gets its own queue, visited set and slope array, so water ticks on different
     * threads never share buffers.
     */
    private static final ThreadLocal<WaterTickScratch> WATER_TICK_SCRATCH =
            ThreadLocal.withInitial(WaterTickScratch::new);
    private static final ThreadLocal<CaveSpanBounds> CAVE_SPAN_BOUNDS =
            ThreadLocal.withInitial(CaveSpanBounds::new);
    /**
     * The fallback ladder normal points along +z.
     */
    private static final LadderFacing DEFAULT_LADDER_FACING = new LadderFacing(0, 1);
    /**
     * These are zeroed placeholders for an absent feature. The feature caches are
     * ConcurrentHashMaps, which reject null values.
     */
    private static final Tree NO_TREE = new Tree(0, 0, 0);
    private static final PalmTree NO_PALM = new PalmTree(0, 0, 0);
    private static final Cave NO_CAVE = new Cave(0, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, false, false,
            CavePattern.TUNNEL, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
    private final long seed;
    private final int spawnPadTopY;

    private static int hashCapacity(int expectedSize) {
        // Sizes a hash table so the expected count fits under the default 0.75 load factor without
        // a resize. For example, 150_000 gives 200_000, and anything up to 12 gives the floor of
        // 16.
        return Math.max(16, (int) Math.ceil(expectedSize / 0.75));
    }

    /**
     * Capacity for one seed column per cell of the square footprint, clamped between
     * EXPLOSION_MAX_WATER_SEEDS and 512. For example, radius 3 gives 7 * 7 = 49, radius 0 gives
     * 10, and radius 12 gives 625, which is capped at 512.
     */
    private static int explosionWaterSeedColumnCapacity(int radius) {
        int diameter = radius * 2 + 1;
        int columns = diameter * diameter;
        return Math.min(512, Math.max(EXPLOSION_MAX_WATER_SEEDS, columns));
    }

    public record LadderFacing(int normalX, int normalZ) {
    }

    public record BlockPosition(int x, int y, int z) {
    }

    public record InstanceBlockOverride(int x, int y, int z, Block block, int ladderNormalX, int ladderNormalZ) {
        /**
         * Canonical constructor rejects a null block, any y outside WORLD_MIN_Y inclusive to
         * WORLD_MAX_Y exclusive, and any column outside BossInstanceBoundary, so every stored
         * override lies inside the arena.
         */
        public InstanceBlockOverride(int x, int y, int z, Block block, int ladderNormalX, int ladderNormalZ) {
            this.block = Objects.requireNonNull(block, "block");
            if (y < WORLD_MIN_Y || y >= WORLD_MAX_Y || !BossInstanceBoundary.containsBlockColumn(x, z)) {
                throw new IllegalArgumentException("Private instance block lies outside its arena");
            }
            int magnitude = Math.abs(ladderNormalX) + Math.abs(ladderNormalZ);
            // A ladder needs exactly one unit horizontal normal, such as (0, 1) or (-1, 0); (1, 1)
            // or (2, 0) fail. Every other block must carry (0, 0).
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

    static final class ChunkContentStamp {
        private final int chunkX;
        private final int chunkZ;
        private final long[] revisions;

        /**
         * The revisions array is kept as passed, not copied, so later writes to it change this
         * stamp.
         */
        private ChunkContentStamp(int chunkX, int chunkZ, long[] revisions) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.revisions = revisions;
        }
    }

    public record VerticalSpan(int minY, int maxY) {
    }

    @FunctionalInterface
    public interface VerticalSpanConsumer {
        void accept(int minY, int maxY);
    }

    public interface BlockPositionConsumer {
        void accept(int x, int y, int z);
    }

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

    public enum Block {
        AIR(0, "Air", false, false, false, 0, 0.00f, 0.00f, 0.00f),
        GRASS(1, "Grass", true, true, true, 1, 0.34f, 0.64f, 0.25f),
        DIRT(2, "Dirt", true, true, true, 1, 0.48f, 0.34f, 0.19f),
        STONE(3, "Stone", true, true, true, 2, 0.44f, 0.44f, 0.40f),
        SAND(4, "Sand", true, true, true, 1, 0.76f, 0.68f, 0.45f),
        WATER(6, "Water", false, false, false, 0, 0.12f, 0.55f, 0.82f),
        WOOD(7, "Wood", true, true, true, 1, 0.36f, 0.22f, 0.10f),
        LEAVES(8, "Leaves", true, false, true, 1, 0.08f, 0.32f, 0.13f),
        WORKBENCH(9, "Workbench", true, true, true, 1, 0.43f, 0.34f, 0.24f),
        OBSIDIAN(10, "Obsidian", true, true, true, 3, 0.10f, 0.09f, 0.12f),
        IRON_ORE(11, "Iron Ore", true, true, true, 2, 0.70f, 0.54f, 0.36f),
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

        public static Block byId(int id) {
            // Negative, too-large or unfilled ids read as AIR instead of throwing.
            if (id < 0 || id >= BY_ID.length || BY_ID[id] == null) {
                return AIR;
            }
            return BY_ID[id];
        }

        public static Block fromSerializedName(String name) {
            // COBBLESTONE is accepted as an alias for STONE. Any other unknown name makes valueOf
            // throw IllegalArgumentException, and a null name throws NullPointerException.
            if ("COBBLESTONE".equals(name)) {
                return STONE;
            }
            return valueOf(name);
        }

        private static Block[] buildByIdLookup() {
            int maxId = 0;
            for (Block block : values()) {
                maxId = Math.max(maxId, block.id);
            }
            // The table is sized by the largest id, so 27 slots for ids 0 to 26. A duplicate id
            // fails class initialisation instead of letting one constant shadow another.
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

    private record Tree(int x, int z, int height) {
    }

    private record PalmTree(int x, int z, int height) {
    }

    private enum CavePattern {
        TUNNEL,
        CAVERN,
        RAVINE
    }

    private record Cave(int mouthX, int mouthZ, int mouthY, float directionX, float directionZ,
                        float length, float radius, float slope, float phase, boolean large,
                        boolean surfaceOpening, CavePattern pattern, float roomAlong, float roomRadius,
                        float roomHeight, float entranceLift, float mouthWiden, float skylightAlong,
                        float skylightRadius, float skylightHeight, float branchAlong, float branchAngle,
                        float branchLength, float branchRadius, float branchSlope, float lowerRoomAlong,
                        float lowerRoomRadius, float lowerRoomHeight, float lowerRoomDrop, float pitAlong,
                        float pitRadius, float pitDepth) {
    }

    private static final class CaveSpanBounds {
        private double min;
        private double max;
        private int minY;
        private int maxY;

        /**
         * Infinite bounds let the first include call take its range unchanged.
         */
        private void reset() {
            min = Double.POSITIVE_INFINITY;
            max = Double.NEGATIVE_INFINITY;
            minY = 0;
            maxY = 0;
        }

        /**
         * Widens the bounds and never narrows them; only reset shrinks them again.
         */
        private void include(double rangeMin, double rangeMax) {
            min = Math.min(min, rangeMin);
            max = Math.max(max, rangeMax);
        }
    }

    private static final class WaterTickScratch {
        private final ArrayDeque<Long> queue = new ArrayDeque<>();
        private final HashSet<Long> visited = new HashSet<>();
        /**
         * There is one slot per horizontal flow direction, indexed the same way as
         * WATER_FLOW_DIRECTION_X and WATER_FLOW_DIRECTION_Z.
         */
        private final int[] slopeDistances = new int[WATER_FLOW_DIRECTION_X.length];
    }

    private record MeteorDebrisConnection(boolean grounded, long epoch) {
    }

    private record LeafDecay(int x, int y, int z, double decayAtSeconds) {
    }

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
         * The scan starts at the low corner of a 17 * 17 * 17 cube (radius 8), which is 4913
         * cells. At 256 cells per tick it takes about 20 ticks.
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
         * X advances fastest, then z, then y. The scan is done once y passes the top of the cube,
         * and y is never rewound.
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

    private record WalkGroundCacheEntry(long columnVersion, int groundY) {
    }

    private record InstanceTerrainOverlay(boolean active, long revision, Map<Long, Block> blocks,
                                          Map<Long, LadderFacing> ladderFacings, Set<Long> campfireCells) {
        /**
         * The inactive overlay holds immutable empty collections and revision 0.
         */
        private static InstanceTerrainOverlay inactive() {
            return new InstanceTerrainOverlay(false, 0L, Map.of(), Map.of(), Set.of());
        }
    }

    private final ConcurrentHashMap<Long, Block> blockOverrides =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_BLOCK_OVERRIDES);
    private final ConcurrentHashMap<Long, Set<Long>> blockOverrideKeysByChunk =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_OVERRIDE_CHUNKS);
    private final ConcurrentHashMap<Long, Long> chunkContentVersions =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_OVERRIDE_CHUNKS);
    private final ConcurrentHashMap<Long, LadderFacing> ladderFacings =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_LADDERS);
    /**
     * Volatile because the whole map may be swapped for another instance, not just edited in
     * place.
     */
    private volatile ConcurrentHashMap<Long, WaterCells> dynamicWaterCells =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_WATER_COLUMNS);
    private final Set<Long> campfireCells = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<Long, Tree> treeCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, PalmTree> palmTreeCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Cave> caveCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, LeafDecay> leafDecayBlocks =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_LEAF_DECAY_BLOCKS);
    /**
     * The head is always the leaf with the earliest decayAtSeconds.
     */
    private final PriorityQueue<LeafDecay> leafDecayQueue =
            new PriorityQueue<>(Comparator.comparingDouble(LeafDecay::decayAtSeconds));
    private final ArrayDeque<LeafDecayScan> leafDecayScans = new ArrayDeque<>();
    private final Set<Long> leafDecayScanRoots = new HashSet<>();
    private final ConcurrentHashMap<Long, MeteorDebrisConnection> meteorDebrisGroundConnectionCache =
            new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Long> meteorDebrisTopologyVersionsByChunk =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_CRATER_TOPOLOGY_CHUNKS);
    private final Set<Long> eatenGrassBladeColumns =
            ConcurrentHashMap.newKeySet(EXPECTED_LONG_SESSION_EATEN_GRASS_COLUMNS);
    private final ConcurrentHashMap<Long, Long> walkGroundColumnVersions =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_WALK_GROUND_COLUMNS);
    private final ConcurrentHashMap<Long, WalkGroundCacheEntry> walkGroundHeightCache =
            new ConcurrentHashMap<>(EXPECTED_LONG_SESSION_WALK_GROUND_COLUMNS);
    /**
     * The overlay is replaced as one immutable record, so a reader sees the old snapshot or the
     * new one, never a mix of both.
     */
    private volatile InstanceTerrainOverlay instanceTerrainOverlay = InstanceTerrainOverlay.inactive();
    private final HashSet<Long> hiddenSharedInstanceWaterSources = new HashSet<>();
    private volatile boolean restrictWaterFlowToBossInstance;

    public ElroLia(long seed) {
        this.seed = seed;
        // This runs after seed is assigned, so anything it reads from seed is already set.
        spawnPadTopY = computeSpawnPadTopY();
    }

    /**
     * This is a one-way switch; this method never clears the flag.
     */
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
}
