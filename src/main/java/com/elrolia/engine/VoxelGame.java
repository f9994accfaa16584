package com.elrolia.engine;

import com.elrolia.inventory.ChestStorage;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.world.ChunkManager;
import com.elrolia.world.ElroLia;
import java.util.Locale;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_1;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_2;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_3;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_4;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_5;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_6;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_7;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_8;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_9;

/**
 * Holds the game's tuning constants, the test and probe switches read from system properties, and
 * the per-session player, world and renderer state.
 */
public final class VoxelGame {

    // How the client connects to the server.
    enum ClientTransport {
        DIRECT,
        TLS_SRV
    }

    private static final String APP_TITLE = "Voxel Slop";
    private static final int INITIAL_WIDTH = 1280;
    private static final int INITIAL_HEIGHT = 720;
    private static final int RENDER_DISTANCE_CHUNKS = 12;
    /**
     * Preloading reaches 6 chunks past the render ring, which is 12 + 6 = 18 chunks with these
     * values.
     */
    private static final int PRELOAD_DISTANCE_CHUNKS = RENDER_DISTANCE_CHUNKS + 6;
    private static final int CHUNK_UPLOADS_PER_FRAME = 3;
    private static final int CHUNK_REBUILDS_SCHEDULED_PER_FRAME = 24;
    /**
     * This is 1/20 s = 0.05 s, or at most 20 pose sends per second.
     */
    private static final double PLAYER_POSE_SEND_INTERVAL_SECONDS = 1.0 / 20.0;
    private static final double NETWORK_KEEPALIVE_INTERVAL_SECONDS = 30.0;
    private static final double NETWORK_NOTICE_SECONDS = 6.0;
    private static final double CHAT_VISIBLE_SECONDS = 10.0;
    private static final int MAX_CHAT_LINES = 100;
    private static final int MAX_PENDING_GAME_ACTIONS = 64;
    private static final float SPLASH_PIG_GROUND_Y = -1.45f;
    private static final float SPLASH_ARROW_OFFSET_Y = 0.90f;
    private static final double CHEST_OPEN_UI_DELAY_SECONDS = 0.28;
    /**
     * Integer.getInteger is read once at class load and falls back to the default when the
     * property is missing or malformed. Changing the property later has no effect.
     */
    private static final int TERRAIN_EXPLOSION_CELLS_PER_FRAME = Integer.getInteger(
            "elrolia.terrainExplosion.cellsPerFrame",
            192);
    private static final int TERRAIN_EXPLOSION_CELLS_PER_SLICE = Integer.getInteger(
            "elrolia.terrainExplosion.cellsPerSlice",
            4);
    private static final int BACKGROUND_WORK_OPERATIONS_PER_FRAME = Integer.getInteger(
            "elrolia.backgroundWork.operationsPerFrame",
            256);
    /**
     * The fallback chain is elrolia.backgroundWork.frameBudgetMs, then
     * elrolia.terrainExplosion.frameBudgetMs, then 4. The result is in milliseconds and is
     * scaled to nanoseconds, so the default of 4 ms becomes 4_000_000 ns. A missing or malformed
     * property falls through to the next source.
     */
    private static final long BACKGROUND_WORK_FRAME_BUDGET_NANOS = Long.getLong(
            "elrolia.backgroundWork.frameBudgetMs",
            Long.getLong("elrolia.terrainExplosion.frameBudgetMs", 4L)) * 1_000_000L;
    private static final int WATER_CELL_TICKS_PER_FRAME = Integer.getInteger(
            "elrolia.waterFlow.cellTicksPerFrame",
            64);
    private static final int INITIAL_SYNC_CHUNK_RADIUS = 2;
    private static final int HOTBAR_SLOTS = 9;
    /**
     * These are the six face neighbours as unit offsets along +x, -x, +y, -y, +z and -z. Diagonals
     * are never included.
     */
    private static final int[][] BLOCK_FACE_NEIGHBOR_OFFSETS = {
            {1, 0, 0},
            {-1, 0, 0},
            {0, 1, 0},
            {0, -1, 0},
            {0, 0, 1},
            {0, 0, -1}
    };
    private static final int MAX_PLACED_BLOCK_PREVIEWS = 96;
    private static final int MAX_REMOVED_BLOCK_MASKS = 96;
    /**
     * The uniform names are built once at class load, using MAX_REMOVED_BLOCK_MASKS as the count.
     */
    private static final String[] REMOVED_MASK_MIN_UNIFORMS = indexedUniformNames("uRemovedMaskMin", MAX_REMOVED_BLOCK_MASKS);
    private static final String[] REMOVED_MASK_MAX_UNIFORMS = indexedUniformNames("uRemovedMaskMax", MAX_REMOVED_BLOCK_MASKS);
    /**
     * There are nine keys to match HOTBAR_SLOTS = 9. Keep the two lengths in step if either
     * changes.
     */
    private static final int[] HOTBAR_KEYS = {
            GLFW_KEY_1,
            GLFW_KEY_2,
            GLFW_KEY_3,
            GLFW_KEY_4,
            GLFW_KEY_5,
            GLFW_KEY_6,
            GLFW_KEY_7,
            GLFW_KEY_8,
            GLFW_KEY_9
    };

    private static final float MOUSE_SENSITIVITY = 0.09f;
    private static final float WALK_SPEED = 6.0f;
    private static final float SPRINT_SPEED = 11.0f;
    private static final float LADDER_CLIMB_SPEED = 4.6f;
    private static final float LADDER_SLIDE_SPEED = 1.25f;
    private static final float LADDER_SELECT_WALL_OFFSET = 0.08f;
    private static final float LADDER_SELECT_DEPTH = 0.10f;
    private static final float LADDER_SELECT_PADDING = 0.02f;
    private static final float[] LADDER_SELECT_RUNG_FRACTIONS = {0.26f, 0.50f, 0.74f};
    private static final float LADDER_BLOCKED_TOP_STOP_MARGIN = 0.24f;
    private static final float LADDER_CLING_SPEED = 0.21599999f;
    private static final float LADDER_CLIMB_INTO_WALL_EPSILON = 0.1f;
    private static final float LADDER_HORIZONTAL_SPEED = 3.0f;
    private static final float LADDER_BODY_FOOT_INSET = 0.05f;
    private static final float FLY_SPEED_MULTIPLIER = 5.0f;
    private static final float FLY_SHIFT_SPEED_MULTIPLIER = 2.0f;
    private static final double SPACE_DOUBLE_TAP_SECONDS = 0.32;
    private static final double JUMP_BUFFER_SECONDS = 0.16;
    private static final double COYOTE_JUMP_SECONDS = 0.12;
    private static final float BLOCK_DELETE_REACH = 12.0f;
    private static final float BLOCK_DELETE_RAY_STEP = 0.12f;
    private static final float BLOCK_SELECTION_EPSILON = 0.001f;
    /**
     * With the underwater multiplier below, a full break takes 1.0 × 1.5 = 1.5 s under water.
     */
    private static final double BLOCK_BREAK_SECONDS = 1.0;
    private static final double UNDERWATER_BLOCK_BREAK_MULTIPLIER = 1.5;
    private static final double HELD_PLACE_ANIMATION_SECONDS = 0.20;
    private static final double SWORD_SWING_SECONDS = 0.42;
    private static final double SWORD_HIT_TIME_SECONDS = 0.15;
    /**
     * A bow charge ranges from 0.12 s up to 1.0 s.
     */
    private static final double BOW_MAX_CHARGE_SECONDS = 1.0;
    private static final double BOW_MIN_CHARGE_SECONDS = 0.12;
    private static final float JUMP_SPEED = 11.78f;
    /**
     * A crouched jump starts at 11.78 × 0.25 ≈ 2.95 instead of 11.78.
     */
    private static final float CROUCH_JUMP_MULTIPLIER = 0.25f;
    private static final float CROUCH_SPEED_MULTIPLIER = 0.50f;
    private static final float CROUCH_VIEW_DROP = 0.64f;
    private static final float CROUCH_VIEW_SETTLE_SPEED = 12.0f;
    private static final float CROUCH_LEDGE_PEEK_RADIUS = 0.48f;
    private static final float CROUCH_EDGE_SUPPORT_TOLERANCE = 0.24f;
    private static final float JUMP_START_CLEARANCE = 0.48f;
    private static final float GRAVITY = 31.5f;
    private static final float WATER_FALL_GRAVITY_MULTIPLIER = 0.22f;
    private static final float WATER_FALL_TERMINAL_SPEED = 4.7f;
    private static final float SWIM_UP_MAX_SPEED = 4.2f;
    private static final float SWIM_UP_ACCELERATION = 20.0f;
    private static final float WATER_CURRENT_PUSH_SPEED = 1.4f;
    private static final float WALK_SAME_LEVEL_TOLERANCE = 0.09f;
    private static final float MAX_GROUNDED_DROP = 1.56f;
    private static final float GROUND_CONTACT_SNAP_UP = 0.36f;
    private static final float GROUND_CONTACT_DROP = 0.44f;
    private static final float SOFT_LANDING_DISTANCE = 0.36f;
    private static final float GROUNDED_SETTLE_SPEED = 18.0f;
    private static final float PLAYER_RADIUS = 0.24f;
    private static final float LADDER_CLING_OUTSET = 0.32f;
    private static final float FOOT_SUPPORT_RADIUS = 0.22f;
    private static final float PLAYER_LOWER_BODY_CLEARANCE = 0.92f;
    private static final float AIRBORNE_LOWER_BODY_CLEARANCE = 0.12f;
    private static final float PLAYER_HEAD_CLEARANCE = 0.18f;
    private static final float COLLISION_EDGE_EPSILON = 0.001f;
    private static final float SPRINT_GAP_SUPPORT_DISTANCE = 2.9f;
    private static final float SPRINT_GAP_SUPPORT_STEP = 0.44f;
    private static final float SPRINT_GAP_LEVEL_TOLERANCE = 0.44f;
    private static final float VERTICAL_COLLISION_STEP = 0.12f;
    private static final float UNDERWATER_AIR_SECONDS = 10.0f;
    private static final float UNDERWATER_FADE_SECONDS = 2.4f;
    private static final int MAX_HP = 20;
    private static final int COOKED_MEAT_HUNGER = 4;
    private static final double EAT_DURATION_SECONDS = 1.6;
    private static final double HUNGER_POP_SECONDS = 0.45;
    private static final float FALL_DAMAGE_SAFE_BLOCKS = 3.0f;
    private static final double PLACED_BLOCK_PREVIEW_SECONDS = 1.25;
    private static final double REMOVED_BLOCK_MASK_MIN_SECONDS = 0.08;
    private static final float REMOVED_BLOCK_MASK_OWNER_PROBE_INSET = 0.08f;
    private static final float REMOVED_BLOCK_MASK_DETAIL_PAD = 0.024f;
    private static final float REMOVED_BLOCK_MASK_INTERIOR_EPSILON = 0.003f;
    private static final float REMOVED_BLOCK_MASK_OWNER_PROBE_EDGE_EPSILON = 0.001f;
    private static final double DAMAGE_FEEDBACK_SECONDS = 0.48;
    private static final float DAMAGE_VIEW_KICK = 0.24f;
    private static final double FIRE_BURN_DURATION_SECONDS = 10.0;
    private static final double FIRE_BURN_DAMAGE_INTERVAL_SECONDS = 2.0;
    /**
     * Fall immunity (5.5 s) outlasts the launch arc (1.35 s), so the immunity still covers the
     * landing after the arc ends.
     */
    private static final double BOSS_WIND_LAUNCH_SECONDS = 1.35;
    private static final double BOSS_WIND_FALL_IMMUNITY_SECONDS = 5.5;
    private static final float BOSS_WIND_ARC_HEIGHT = 76.0f;
    private static final int BOSS_REMINDER_BLOCK_X = -550;
    private static final double BOSS_REMINDER_DURATION_SECONDS = 5.2;
    /**
     * The intro lines run one after another: 0.75–5.10 s, then 5.35–8.65 s, then 8.90–10.95 s, and
     * the intro ends at 14.4 s. Each start sits 0.25 s after the previous end. Keep that order if
     * one window moves.
     */
    private static final double WIZARD_INTRO_BLUE_LINE_START_SECONDS = 0.75;
    private static final double WIZARD_INTRO_BLUE_LINE_END_SECONDS = 5.10;
    private static final double WIZARD_INTRO_RED_LINE_START_SECONDS = 5.35;
    private static final double WIZARD_INTRO_RED_LINE_END_SECONDS = 8.65;
    private static final double WIZARD_INTRO_BLUE_REPLY_START_SECONDS = 8.90;
    private static final double WIZARD_INTRO_BLUE_REPLY_END_SECONDS = 10.95;
    private static final double WIZARD_INTRO_END_SECONDS = 14.4;
    private static final double CRATER_FIREWALL_DROP_MESSAGE_SECONDS = 2.6;
    private static final double CRATER_FIREWALL_REVEAL_DELAY_AFTER_METEOR_SECONDS = 3.0;
    private static final double CRATER_FIREWALL_RISE_SECONDS = 3.25;
    private static final float CRATER_FIREWALL_INTERACT_REACH = 18.0f;
    private static final float CRATER_FIREWALL_PROMPT_DISTANCE = 16.0f;

    private final Input input = new Input();
    private final CommandConsole commandConsole = new CommandConsole();
    private final Matrix4f projection = new Matrix4f();
    private final DayNightCycle.State skyStateScratch = new DayNightCycle.State();
    /**
     * The smoke settings read -1, "", "NaN" or false as "not set". Float.parseFloat throws
     * NumberFormatException on a malformed value, which fails construction.
     */
    private final int smokeFrames = Integer.getInteger("elrolia.smokeFrames", 0);
    private final String captureFramePath = System.getProperty("elrolia.captureFrame");
    private final int captureFrameAt = Integer.getInteger("elrolia.captureFrameAt", 0);
    private final boolean smokeWaitForVisibleChunks = Boolean.getBoolean("elrolia.smokeWaitForVisibleChunks");
    private final boolean smokeOpenInventory = Boolean.getBoolean("elrolia.smokeOpenInventory");
    /**
     * NaN means "not set". Any comparison with NaN is false, so test it with Float.isNaN rather
     * than a range check.
     */
    private final float smokeBowCharge = Float.parseFloat(System.getProperty("elrolia.smokeBowCharge", "NaN"));
    private final boolean smokeSkipIntro = Boolean.getBoolean("elrolia.smokeSkipIntro");
    private final int smokeHotbarSlot = Integer.getInteger("elrolia.smokeHotbarSlot", -1);
    private final String smokeHeldItem = System.getProperty("elrolia.smokeHeldItem", "");
    private final String smokeThrowItem = System.getProperty("elrolia.smokeThrowItem", "");
    private final String smokeShootArrow = System.getProperty("elrolia.smokeShootArrow", "");
    private final float smokeTurnDegrees = Float.parseFloat(System.getProperty("elrolia.smokeTurnDegrees", "0"));
    private final boolean smokeOpenChest = Boolean.getBoolean("elrolia.smokeOpenChest");
    private final String smokePlaceFlower = System.getProperty("elrolia.smokePlaceFlower", "");
    private final String smokePlaceBlockAhead = System.getProperty("elrolia.smokePlaceBlockAhead", "");
    private final boolean smokePlaceWaterAhead = Boolean.getBoolean("elrolia.smokePlaceWaterAhead");
    private final boolean smokePlaceCampfire = Boolean.getBoolean("elrolia.smokePlaceCampfire");
    private final boolean smokeOpenCampfire = Boolean.getBoolean("elrolia.smokeOpenCampfire");
    private final boolean smokeCampfireIron = Boolean.getBoolean("elrolia.smokeCampfireIron");
    private final int smokeHunger = Integer.getInteger("elrolia.smokeHunger", -1);
    private final int smokeEatAtFrame = Integer.getInteger("elrolia.smokeEatAtFrame", -1);
    private final int smokeBreakPlacedWoodAtFrame = Integer.getInteger("elrolia.smokeBreakPlacedWoodAtFrame", -1);
    private final float smokeBreakProgress = Float.parseFloat(System.getProperty("elrolia.smokeBreakProgress", "-1"));
    private int smokeWoodBlockX;
    /**
     * Integer.MIN_VALUE marks "no wood block recorded yet". X and Z default to 0, so Y alone
     * carries that state.
     */
    private int smokeWoodBlockY = Integer.MIN_VALUE;
    private int smokeWoodBlockZ;
    private final boolean smokeFireflyVisit = Boolean.getBoolean("elrolia.smokeFireflyVisit");
    private final int smokeKillFireflyAtFrame = Integer.getInteger("elrolia.smokeKillFireflyAtFrame", -1);
    private final int smokeKillChickenAtFrame = Integer.getInteger("elrolia.smokeKillChickenAtFrame", -1);
    private boolean smokeChickenKilled;
    private int spawnChestX;
    private int spawnChestY;
    private int spawnChestZ;
    private final boolean autoStartWorld = Boolean.getBoolean("elrolia.autoStartWorld");
    private final boolean offlineClient = Boolean.getBoolean("elrolia.client.offline");
    /**
     * Instance initializers run in declaration order. These helpers are called during construction
     * and can only rely on fields declared above them.
     */
    private final String clientHost = clientHost();
    private final int clientPort = clientPort();
    private final ClientTransport clientTransport = configuredClientTransport();
    private final String expectedTlsHost = expectedTlsHost();
    /**
     * This is not final, so the offset can change after construction. A malformed property throws
     * at construction.
     */
    private double timeOffsetSeconds = Double.parseDouble(System.getProperty("elrolia.timeOffsetSeconds", "0"));
    private final float smokeCameraYawDegrees = Float.parseFloat(System.getProperty("elrolia.smokeCameraYawDegrees", "NaN"));
    private final float smokeCameraPitchDegrees = Float.parseFloat(System.getProperty("elrolia.smokeCameraPitchDegrees", "NaN"));
    /**
     * The value is trimmed, so a value of only whitespace counts as empty.
     */
    private final String smokeSpawn = System.getProperty("elrolia.smokeSpawn", "").trim();
    private final boolean stabilityProbe = Boolean.getBoolean("elrolia.stabilityProbe");
    /**
     * Lowercasing uses Locale.ROOT so that the mode string compares the same under any default
     * locale. The default mode is "mixed".
     */
    private final String stabilityProbeMode = System.getProperty("elrolia.stabilityProbeMode", "mixed").trim().toLowerCase(Locale.ROOT);
    private final int stabilityProbeWarmupFrames = Integer.getInteger("elrolia.stabilityProbeWarmupFrames", 180);
    private final double stabilityProbeMaxFrameMs = Double.parseDouble(System.getProperty("elrolia.stabilityProbeMaxFrameMs", "80"));
    private final double stabilityProbeMaxAverageFrameMs = Double.parseDouble(System.getProperty("elrolia.stabilityProbeMaxAverageFrameMs", "22"));
    private final double stabilityProbeMaxP95FrameMs = Double.parseDouble(System.getProperty("elrolia.stabilityProbeMaxP95FrameMs", "32"));
    private final double stabilityProbeMaxP99FrameMs = Double.parseDouble(System.getProperty("elrolia.stabilityProbeMaxP99FrameMs", "45"));
    private final double stabilityProbeMaxGameWorkFrameMs = Double.parseDouble(System.getProperty("elrolia.stabilityProbeMaxGameWorkFrameMs", "30"));
    private final double stabilityProbeMaxAverageGameWorkFrameMs = Double.parseDouble(System.getProperty("elrolia.stabilityProbeMaxAverageGameWorkFrameMs", "10"));
    private final double stabilityProbeMaxP95GameWorkFrameMs = Double.parseDouble(System.getProperty("elrolia.stabilityProbeMaxP95GameWorkFrameMs", "12"));
    private final double stabilityProbeMaxP99GameWorkFrameMs = Double.parseDouble(System.getProperty("elrolia.stabilityProbeMaxP99GameWorkFrameMs", "16"));
    private final int stabilityProbeMaxSlowFrames = Integer.getInteger("elrolia.stabilityProbeMaxSlowFrames", 12);
    private final int stabilityProbeMaxPendingChunks = Integer.getInteger("elrolia.stabilityProbeMaxPendingChunks", 160);
    private final int stabilityProbeMaxDeferredRebuilds = Integer.getInteger("elrolia.stabilityProbeMaxDeferredRebuilds", 160);
    private final int stabilityProbeMaxDirtyRebuilds = Integer.getInteger("elrolia.stabilityProbeMaxDirtyRebuilds", 220);
    private final int stabilityProbeMaxBlockOverrides = Integer.getInteger("elrolia.stabilityProbeMaxBlockOverrides", 150_000);
    private final int stabilityProbeMaxBlockOverrideChunks = Integer.getInteger("elrolia.stabilityProbeMaxBlockOverrideChunks", 4096);
    private final int stabilityProbeMaxDynamicWaterColumns = Integer.getInteger("elrolia.stabilityProbeMaxDynamicWaterColumns", 8000);
    private final int stabilityProbeMaxPendingWaterFlowSeeds = Integer.getInteger("elrolia.stabilityProbeMaxPendingWaterFlowSeeds", 4096);
    private final int stabilityProbeMaxDroppedItems = Integer.getInteger("elrolia.stabilityProbeMaxDroppedItems", 512);
    private final int stabilityProbeMaxProjectiles = Integer.getInteger("elrolia.stabilityProbeMaxProjectiles", 256);
    private final int stabilityProbeMaxGeneratedAnimalCells = Integer.getInteger("elrolia.stabilityProbeMaxGeneratedAnimalCells", 400);
    /**
     * The default of 0 pending terrain jobs sets the ceiling at zero.
     */
    private final int stabilityProbeMaxPendingTerrainJobs = Integer.getInteger("elrolia.stabilityProbeMaxPendingTerrainJobs", 0);

    private long window;
    private int framebufferWidth = INITIAL_WIDTH;
    private int framebufferHeight = INITIAL_HEIGHT;
    private int renderedFrames;
    private boolean frameCaptured;
    private int stabilityProbeMeasuredFrames;
    private int stabilityProbeSlowFrames;
    private int stabilityProbeCpuSlowFrames;
    private int stabilityProbeGameWorkSlowFrames;
    private double stabilityProbeWorstFrameMs;
    private double stabilityProbeWorstCpuFrameMs;
    private double stabilityProbeWorstGameWorkFrameMs;
    private double stabilityProbeTotalFrameMs;
    private double stabilityProbeTotalCpuFrameMs;
    private double stabilityProbeTotalGameWorkFrameMs;
    /**
     * Each histogram has 201 entries, indices 0 through 200. The three arrays share that size.
     */
    private final int[] stabilityProbeFrameMsHistogram = new int[201];
    private final int[] stabilityProbeCpuFrameMsHistogram = new int[201];
    private final int[] stabilityProbeGameWorkFrameMsHistogram = new int[201];
    /**
     * Each summary reads "none" until a frame has been recorded for it.
     */
    private String stabilityProbeWorstFrameSummary = "none";
    private String stabilityProbeWorstCpuFrameSummary = "none";
    private String stabilityProbeWorstGameWorkFrameSummary = "none";
    private String stabilityProbeLastSlowFrameSummary = "none";
    private String stabilityProbeLastCpuSlowFrameSummary = "none";
    private String stabilityProbeLastGameWorkSlowFrameSummary = "none";
    /**
     * This starts as null, before any failure is recorded.
     */
    private String stabilityProbeFailure;
    private boolean stabilityProbeBossExplosionStarted;

    private Camera camera;
    private boolean grounded;
    private float verticalVelocity;
    private final Vector3f walkingMoveDirection = new Vector3f();
    private boolean sprintingWithWalkingInput;
    private boolean ladderMantleActive;
    private final Vector3f ladderMantleTarget = new Vector3f();
    private final Vector3f bossWindStartPosition = new Vector3f();
    private final Vector3f bossWindTargetPosition = new Vector3f();
    /**
     * Both times start at -1.0, before any wind launch has begun.
     */
    private double bossWindStartedAt = -1.0;
    private double bossWindEndsAt = -1.0;
    /**
     * This starts at -1.0, so no fall immunity is active at start.
     */
    private double fallDamageImmuneUntil = -1.0;
    private ElroLia world;
    private ChunkManager chunkManager;
    /**
     * This is not final, but the controller below receives this instance once at construction.
     * Assigning a new Inventory later does not update the controller.
     */
    private Inventory inventory = new Inventory(HOTBAR_SLOTS);
    private final InventoryScreenController inventoryScreen = new InventoryScreenController(inventory);
    private final ChestStorage chestStorage = new ChestStorage();

    private ShaderProgram shader;
    private ShaderProgram waterShader;
    private ShaderProgram glassShader;
    private final GlassRenderer glassRenderer = new GlassRenderer();
    private WaterPlacementPreviewRenderer waterPlacementPreviewRenderer;
    private StarLayer starLayer;
    private SkyLayer skyLayer;
    private CloudLayer cloudLayer;
    private AerialLifeLayer aerialLifeLayer;
    private BlockSelectionRenderer blockSelectionRenderer;
    private HeldBlockRenderer heldBlockRenderer;
    private DroppedItemRenderer droppedItemRenderer;
    private PigRenderer pigRenderer;
    private ChickenRenderer chickenRenderer;
    private CraterFireRenderer craterFireRenderer;
    private CraterBossRenderer craterBossRenderer;
    private CraterFirewallRenderer craterFirewallRenderer;
    private WizardIntroRenderer wizardIntroRenderer;
}
