package com.elrolia.engine;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_1;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_2;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_3;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_4;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_5;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_6;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_7;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_8;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_9;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER;
import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT;
import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT;
import static org.lwjgl.glfw.GLFW.glfwGetTime;
import static org.lwjgl.glfw.GLFW.glfwPollEvents;
import static org.lwjgl.glfw.GLFW.glfwSetWindowShouldClose;
import static org.lwjgl.glfw.GLFW.glfwSetWindowTitle;
import static org.lwjgl.glfw.GLFW.glfwSwapBuffers;
import static org.lwjgl.glfw.GLFW.glfwWindowShouldClose;
import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.glBlendFunc;
import static org.lwjgl.opengl.GL11.glClear;
import static org.lwjgl.opengl.GL11.glClearColor;
import static org.lwjgl.opengl.GL11.glDepthMask;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glEnable;

import com.elrolia.client.ClientSession;
import com.elrolia.client.ServerConnection;
import com.elrolia.client.ServerEndpoint;
import com.elrolia.entity.Chicken;
import com.elrolia.entity.ChickenManager;
import com.elrolia.entity.CraterBoss;
import com.elrolia.entity.CraterBossManager;
import com.elrolia.entity.FireflyManager;
import com.elrolia.entity.PigManager;
import com.elrolia.entity.Projectile;
import com.elrolia.entity.ProjectileManager;
import com.elrolia.entity.SmokePuff;
import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.ChestStorage;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.InventorySlotRef;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.inventory.PlayerHunger;
import com.elrolia.item.DroppedItemManager;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.ChunkManager;
import com.elrolia.world.CraterFireManager;
import com.elrolia.world.ElroLia;
import com.elrolia.world.PlayableWorldBounds;
import com.elrolia.world.SpawnProtection;
import com.elrolia.world.StarterChestPolicy;
import com.elrolia.world.VoxelInteractionRaycaster;
import com.elrolia.world.WorldSave;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import javax.imageio.ImageIO;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.Callbacks;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryStack;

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
    /**
     * Matches the 1280x720 size passed to glfwCreateWindow until the first framebuffer size is
     * read.
     */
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

    private record RemovedBlockMask(int x, int y, int z, double createdAtSeconds) {
    }

    private record ChatLine(long messageId, String displayText, double receivedAtSeconds, boolean historical) {
    }
    private ProjectileRenderer projectileRenderer;
    private RemotePlayerRenderer remotePlayerRenderer;
    private PlacedBlockRenderer placedBlockRenderer;
    private ChestRenderer chestRenderer;
    private MagicWallRenderer magicWallRenderer;
    private CommandOverlay commandOverlay;
    /**
     * Built while fields are being initialised, so clientHost, clientPort and clientTransport must
     * stay declared above it. Field initialisers run in source order, and a later declaration
     * would still be null or 0 here.
     */
    private final LoginScreenController loginScreen = new LoginScreenController(
            new ServerEndpoint(clientHost, clientPort),
            clientTransport == ClientTransport.TLS_SRV
                    ? LoginScreenController.ServerAddressMode.TLS_SRV
                    : LoginScreenController.ServerAddressMode.DIRECT);
    private CompletableFuture<ClientSession> loginAttempt;
    private ClientSession clientSession;
    private final RemotePlayerTracker remotePlayers = new RemotePlayerTracker();
    private final LocalPlayerPoseReconciler localPlayerPoses =
            new LocalPlayerPoseReconciler();
    private final ArrayList<SmokePuff> instanceTransitionSmokePuffs = new ArrayList<>();
    private final Set<Long> instanceHiddenRemotePlayers = new HashSet<>();
    private List<AuthProtocol.InstanceBlockState> cachedInstanceTerrain = List.of();
    /**
     * Starts at -1, below any non-negative revision.
     */
    private long cachedInstanceTerrainRevision = -1L;
    /**
     * Boxed so it can be null before any value has been assigned.
     */
    private Boolean authoritativeBossInstanceActive;
    private final Map<BlockCell, AuthProtocol.BlockEdit> authoritativeWorldEdits =
            new HashMap<>();
    private final ArrayDeque<ChatLine> chatLines = new ArrayDeque<>();
    private final Set<Long> seenChatMessageIds = new HashSet<>();
    private long authoritativeWorldRevision;
    private long authoritativeInventoryRevision;
    private AuthProtocol.GameStateSnapshot latestGameState;
    private long latestGameStateRevision = -1L;
    private long latestGameStateServerTick = -1L;
    private final ArrayDeque<PendingGameAction> pendingGameActions = new ArrayDeque<>();
    private long inFlightGameActionRequestId;
    private boolean gameActionAwaitingFreshSnapshot;
    private double authoritativeWorldTimeAnchor;
    private double authoritativeClockReceivedAt = -1.0;
    private AuthProtocol.WeatherType authoritativeWeather = AuthProtocol.WeatherType.CLEAR;
    /**
     * -1.0 lies before any GLFW timestamp, because glfwGetTime counts up from 0 at initialisation.
     * The other -1.0 time fields use the same convention.
     */
    private double lastPoseSentAt = -1.0;
    private long lastPoseCorrectionSequence = -1L;
    private double lastNetworkKeepaliveAt = -1.0;
    private String networkNotice = "";
    private double networkNoticeStartedAt = -1.0;
    private double splashStartedAt = -1.0;
    private final Camera splashCamera = new Camera(new Vector3f(-9.0f, 2.8f, 0.0f), 0.0f, 0.0f);
    private final Vector3f splashPigPosition = new Vector3f();
    private final Vector3f splashArrowPosition = new Vector3f();
    private final Vector3f splashArrowDirection = new Vector3f(0.0f, 0.0f, 1.0f);
    private final DroppedItemManager droppedItems = new DroppedItemManager();
    private final PigManager pigManager = new PigManager();
    private final FireflyManager fireflyManager = new FireflyManager();
    private FireflyRenderer fireflyRenderer;
    private FireflyBurstRenderer fireflyBurstRenderer;
    private SmokePuffRenderer smokePuffRenderer;
    private final ChickenManager chickenManager = new ChickenManager();
    private final CraterFireManager craterFireManager = new CraterFireManager();
    private final CraterBossManager craterBossManager = new CraterBossManager();
    private final ProjectileManager projectileManager = new ProjectileManager();
    private boolean glReady;
    private boolean mouseCapturedBeforeCommand;
    private boolean inventoryOpen;
    private boolean mouseCapturedBeforeInventory;
    private int openChestX;
    private int openChestY;
    private int openChestZ;
    private double chestOpenedAt = -1.0;
    private int pendingChestOpenX;
    private int pendingChestOpenY;
    private int pendingChestOpenZ;
    private double pendingChestOpenStartedAt = -1.0;
    private double lastSpaceTapTime = -1.0;
    private double jumpBufferedUntil = -1.0;
    private double groundedGraceUntil = -1.0;
    private boolean spacePressUsedForFlyToggle;
    private boolean flyCommandEnabled;
    /**
     * Boxed so it can be null when no fly mode is pending.
     */
    private Boolean pendingAuthoritativeFlyMode;
    private double fpsWindowStartTime;
    private int fpsFrameCount;
    /**
     * The initial value shown until the first frame-rate window completes.
     */
    private int currentFps = 60;
    private final FrameProfiler frameProfiler = new FrameProfiler();
    private final Vector3f movementScratch = new Vector3f();
    private final Vector3f waterPushScratch = new Vector3f();
    private final float[] waterFlowScratch = new float[2];
    private final Vector3f originScratch = new Vector3f();
    private final Vector3f directionScratch = new Vector3f();
    private final Vector3f forwardScratch = new Vector3f();
    private final Vector3f rightScratch = new Vector3f();
    private final Vector3f upScratch = new Vector3f();
    /**
     * Two separate scratch hits, so a ladder test does not overwrite the block-selection result.
     */
    private final RayBoxHit blockSelectionHitScratch = new RayBoxHit();
    private final RayBoxHit ladderCandidateHitScratch = new RayBoxHit();
    private float rayClipMinScratch;
    private float rayClipMaxScratch;
    private int rayClipNormalXScratch;
    private int rayClipNormalYScratch;
    private int rayClipNormalZScratch;
    private boolean rayClipUpdatedNormalScratch;
    private final ChunkRebuildAccumulator chunkRebuilds = new ChunkRebuildAccumulator();
    private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();
    private final CampfireCookery campfireCookery = new CampfireCookery();
    private final PlayerHunger playerHunger = new PlayerHunger();
    private final AuthoritativeSurvivalState authoritativeSurvival = new AuthoritativeSurvivalState();
    private final FrameWorkBudget backgroundWorkBudget = new FrameWorkBudget(
            BACKGROUND_WORK_OPERATIONS_PER_FRAME,
            BACKGROUND_WORK_FRAME_BUDGET_NANOS);
    /**
     * Bound once and kept in a field, so every use passes the same consumer instance.
     */
    private final ElroLia.WaterSeedConsumer terrainExplosionWaterSeedConsumer =
            this::enqueueTerrainExplosionWaterSeed;
    private float underwaterSeconds;
    private float drowningFadeAlpha;
    private boolean cameraUnderwater;
    private boolean breathUnderwater;
    private int currentHp = MAX_HP;
    /**
     * NaN makes every ordered comparison false until a real height is stored.
     */
    private float fallStartEyeY = Float.NaN;
    private float crouchViewOffset;
    private double damageFeedbackStartedAt = -1.0;
    private float damageFeedbackIntensity;
    private double burningUntilSeconds = -1.0;
    private double nextBurnDamageAtSeconds = -1.0;
    private BlockSelection currentBlockSelection = BlockSelection.empty();
    private BlockSelection breakingBlockSelection = BlockSelection.empty();
    private final ArrayList<PlacedBlockRenderer.BlockPreview> placedBlockPreviews =
            new ArrayList<>();
    private final WaterPlacementPreviewTracker waterPlacementPreviews =
            new WaterPlacementPreviewTracker();
    private List<ElroLia.BlockPosition> renderedWaterPlacementPreviewCells = List.of();
    private final ArrayList<RemovedBlockMask> removedBlockMasks = new ArrayList<>();
    private final ArrayList<ElroLia.TerrainExplosionJob> terrainExplosionJobs =
            new ArrayList<>();
    private double blockBreakStartedAt = -1.0;
    private double lastBlockPlacedAt = -1.0;
    private double swordSwingStartedAt = -1.0;
    private boolean swordSwingHitApplied;
    private double eatingSince = -1.0;
    private int eatBitesConsumed;
    private double bowChargeStartedAt = -1.0;
    private double lastBowShotAt = -1.0;
    private float blockBreakProgress;
    private GameState gameState = GameState.SPLASH;
    private int startScreenSelection;
    private boolean loadWorldAvailable;
    private ElroLia titlePreloadWorld;
    private ChunkManager titlePreloadChunkManager;
    private Vector3f titlePreloadSpawnPosition;
    private long titlePreloadSeed;
    private boolean titlePreloadStarted;
    private boolean titlePreloadLoadExisting;
    private boolean bossReminderShown;
    private double bossReminderStartedAt = -1.0;
    private boolean wizardIntroLoginDecisionConsumed;
    private boolean wizardIntroRequestedForWorld;
    private boolean wizardIntroActive;
    private double wizardIntroStartedAt = -1.0;
    private boolean wizardIntroSkyEventStarted;
    private boolean smokeVisibleChunkWarmupPending;
    private boolean craterFirewallLocked = true;
    private double craterFirewallMessageStartedAt = -1.0;
    private double craterFirewallDroppedAt = -1.0;
    /**
     * Positive infinity keeps any finite time below it until a reveal time is assigned.
     */
    private double craterFirewallRevealAt = Double.POSITIVE_INFINITY;

    private enum GameState {
        SPLASH,
        LOGIN,
        START_SCREEN,
        PLAYING
    }

    private enum CraftingMode {
        PERSONAL,
        WORKBENCH
    }
    private record Point(float x, float y) {
    }

    private record Rect(float x, float y, float width, float height) {
        /**
         * Edges are inclusive. A zero-size rectangle still contains its own corner point.
         */
        private boolean contains(float currentX, float currentY) {
            return currentX >= x
                    && currentX <= x + width
                    && currentY >= y
                    && currentY <= y + height;
        }}

    private record Spawn(Vector3f position, float yawDegrees) {
    }

    private record StabilityProbeTarget(
            float worldX,
            float worldY,
            float worldZ,
            float yawDegrees,
            float pitchDegrees) {
    }

    private record LadderContact(int x, int y, int z, int normalX, int normalZ) {
    }

    private record BlockCell(int x, int y, int z) {
    }

    private record PendingGameAction(
            AuthProtocol.ActionKind kind,
            AuthProtocol.InventoryArea area,
            int slot,
            int flags,
            int x,
            int y,
            int z,
            int faceX,
            int faceY,
            int faceZ) {
    }

    /**
     * A mutable, reusable hit holder: set overwrites all four values at once.
     */
    private static final class RayBoxHit {
        private float distance;
        private int normalX;
        private int normalY;
        private int normalZ;

        private void set(float distance, int normalX, int normalY, int normalZ) {
            this.distance = distance;
            this.normalX = normalX;
            this.normalY = normalY;
            this.normalZ = normalZ;
        }

        private float distance() {
            return distance;
        }

        private int normalX() {
            return normalX;
        }

        private int normalY() {
            return normalY;
        }

        private int normalZ() {
            return normalZ;
        }}
    /**
     * cleanup runs even when init or loop throws. It must therefore cope with a window, shaders
     * and renderers that were never created.
     */
    public void run() {
        try {
            init();
            loop();
        } finally {
            cleanup();
        }
    }
    private void init() {
        // Installed before glfwInit so that errors raised during initialisation are printed too.
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("Unable to initialize GLFW");
        }
        GLFW.glfwDefaultWindowHints();
        // The window stays hidden until the context is set up; it is shown just before GL
        // capabilities are loaded.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_TRUE);
        // Requests a 3.3 core, forward-compatible context. macOS only grants core contexts of 3.2
        // and above when forward compatibility is requested.
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        // Asks for 4x multisampling, which is switched on below with GL_MULTISAMPLE.
        GLFW.glfwWindowHint(GLFW.GLFW_SAMPLES, 4);

        window = GLFW.glfwCreateWindow(INITIAL_WIDTH, INITIAL_HEIGHT, APP_TITLE, 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("Unable to create the GLFW window");
        }
        setWindowIcon();
        // Sizes are clamped to at least 1 because a minimised window can report 0. The viewport is
        // only set once GL capabilities exist and this window's context is current. A call before
        // that would have no usable context.
        GLFW.glfwSetFramebufferSizeCallback(window, (handle, newWidth, newHeight) -> {
            framebufferWidth = Math.max(1, newWidth);
            framebufferHeight = Math.max(1, newHeight);
            if (glReady && GLFW.glfwGetCurrentContext() == handle) {
                GL11.glViewport(0, 0, framebufferWidth, framebufferHeight);
            }
        });
        input.attach(window);

        // The context must be current before createCapabilities. glReady is set only after both,
        // so the resize callback cannot issue GL calls too early.
        GLFW.glfwMakeContextCurrent(window);
        // A swap interval of 1 waits for vertical sync on each buffer swap.
        GLFW.glfwSwapInterval(1);
        GLFW.glfwShowWindow(window);
        GL.createCapabilities();
        glReady = true;
        // A resize that arrived while glReady was false changed only the stored sizes. The size is
        // read again here now that GL calls are allowed.
        updateFramebufferSize();

        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL13.GL_MULTISAMPLE);
        GL11.glClearColor(0.53f, 0.73f, 0.92f, 1.0f);

        // Shaders and renderers are created only after the context and its capabilities exist.
        shader = ShaderProgram.createBasic();
        waterShader = ShaderProgram.createWater();
        glassShader = ShaderProgram.createGlass();
        starLayer = new StarLayer();
        skyLayer = new SkyLayer();
        cloudLayer = new CloudLayer();
        aerialLifeLayer = new AerialLifeLayer();
        blockSelectionRenderer = new BlockSelectionRenderer();
        heldBlockRenderer = new HeldBlockRenderer();
        droppedItemRenderer = new DroppedItemRenderer();
        pigRenderer = new PigRenderer();
        chickenRenderer = new ChickenRenderer();
        fireflyRenderer = new FireflyRenderer();
        fireflyBurstRenderer = new FireflyBurstRenderer();
        smokePuffRenderer = new SmokePuffRenderer();
        craterFireRenderer = new CraterFireRenderer();
        craterBossRenderer = new CraterBossRenderer();
        craterFirewallRenderer = new CraterFirewallRenderer();
        wizardIntroRenderer = new WizardIntroRenderer();
        projectileRenderer = new ProjectileRenderer();
        remotePlayerRenderer = new RemotePlayerRenderer();
        placedBlockRenderer = new PlacedBlockRenderer();
        waterPlacementPreviewRenderer = new WaterPlacementPreviewRenderer();
        chestRenderer = new ChestRenderer();
        magicWallRenderer = new MagicWallRenderer();
        commandOverlay = new CommandOverlay();
        // Evaluated before startWorld, which receives it as the load-existing flag.
        loadWorldAvailable = WorldSave.defaultWorldExists();
        splashStartedAt = GLFW.glfwGetTime();
        if (autoStartWorld) {
            startWorld(loadWorldAvailable);
        } else {
            // When the world is not auto-started, the cursor is released so the splash and menus
            // can be used with the mouse.
            input.setMouseCaptured(window, false);
        }
        updateWindowTitle();
    }
    /**
     * Scratch vector, reset before each use, so dust drops do not allocate a vector per drop.
     */
    private final Vector3f dustDropVelocityScratch = new Vector3f();

    private void loop() {
        double previousTime = glfwGetTime();
        fpsWindowStartTime = previousTime;

        while (!glfwWindowShouldClose(window)) {
            double now = glfwGetTime();
            // Caps the step at 50 ms so a stall does not make one huge simulation jump. A 0.3 s
            // gap between frames still advances everything by only 0.05 s.
            float deltaSeconds = Math.min((float) (now - previousTime), 0.05F);
            previousTime = now;
            updateFps(now);
            if (!smokeVisibleChunkWarmupPending) {
                breakSmokeWoodBlockIfDue();
            }

            frameProfiler.beginFrame();
            long sectionStarted = frameProfiler.start();
            glfwPollEvents();
            frameProfiler.record(FrameProfiler.Section.EVENTS, sectionStarted);
            drainNetworkEvents(now);
            sendNetworkKeepaliveIfDue(now);

            if (gameState == GameState.SPLASH) {
                handleSplash(now);
                // Mouse movement on non-playing screens is thrown away so it does not jerk the
                // camera once play starts.
                input.consumeMouseDeltaX();
                input.consumeMouseDeltaY();
            } else if (gameState == GameState.LOGIN) {
                handleLogin();
                input.consumeMouseDeltaX();
                input.consumeMouseDeltaY();
            } else if (gameState == GameState.START_SCREEN) {
                sectionStarted = frameProfiler.start();
                updateTitlePreload();
                frameProfiler.record(FrameProfiler.Section.TITLE_PRELOAD, sectionStarted);

                sectionStarted = frameProfiler.start();
                handleStartScreen();
                input.consumeMouseDeltaX();
                input.consumeMouseDeltaY();
                frameProfiler.record(FrameProfiler.Section.INPUT_MOVEMENT, sectionStarted);
            } else {
                boolean introLocked = smokeVisibleChunkWarmupPending || isWizardIntroActive(now);
                // The Enter press that advances the intro keeps this frame locked, so it cannot
                // also reach the console or gameplay.
                if (introLocked && (input.wasPressed(GLFW_KEY_ENTER) || input.wasPressed(GLFW_KEY_KP_ENTER))) {
                    advanceWizardIntro(now);
                    introLocked = true;
                }
                sectionStarted = frameProfiler.start();
                if (!introLocked) {
                    updatePendingChestOpen(now);
                }
                boolean commandInputHandled = introLocked ? false : handleCommandConsole();
                // While the intro or visible-chunk warmup runs, no selection, breaking or console
                // input happens, but chunks still stream in around the camera.
                if (introLocked) {
                    currentBlockSelection = BlockSelection.empty();
                    resetBlockBreaking();
                    updateCamera(deltaSeconds, false);
                    input.consumeMouseDeltaX();
                    input.consumeMouseDeltaY();
                    frameProfiler.record(FrameProfiler.Section.INPUT_MOVEMENT, sectionStarted);
                    sectionStarted = frameProfiler.start();
                    updateChunksIfNeeded();
                    frameProfiler.record(FrameProfiler.Section.CHUNK_UPDATE, sectionStarted);
                } else if (commandConsole.isOpen() || commandInputHandled) {
                    currentBlockSelection = BlockSelection.empty();
                    resetBlockBreaking();
                    updateCamera(deltaSeconds, false);
                    input.consumeMouseDeltaX();
                    input.consumeMouseDeltaY();
                    frameProfiler.record(FrameProfiler.Section.INPUT_MOVEMENT, sectionStarted);
                } else if (handleInventoryOverlay()) {
                    currentBlockSelection = BlockSelection.empty();
                    resetBlockBreaking();
                    updateCamera(deltaSeconds, false);
                    input.consumeMouseDeltaX();
                    input.consumeMouseDeltaY();
                    frameProfiler.record(FrameProfiler.Section.INPUT_MOVEMENT, sectionStarted);
                } else {
                    handleToggles();
                    handleHotbarInput();
                    handleItemThrowing();
                    updateCamera(deltaSeconds, true);
                    frameProfiler.record(FrameProfiler.Section.INPUT_MOVEMENT, sectionStarted);

                    sectionStarted = frameProfiler.start();
                    updateStabilityProbeGameplay(now);
                    frameProfiler.record(FrameProfiler.Section.STABILITY_PROBE, sectionStarted);

                    sectionStarted = frameProfiler.start();
                    updateBlockSelection();
                    frameProfiler.record(FrameProfiler.Section.BLOCK_SELECTION, sectionStarted);

                    sectionStarted = frameProfiler.start();
                    handleBowInput(now);
                    frameProfiler.record(FrameProfiler.Section.BOW_INPUT, sectionStarted);
                    sectionStarted = frameProfiler.start();
                    // A click used on the crater firewall is not also used as an attack or block
                    // edit. Eating takes priority over placing a block, but block editing still
                    // runs.
                    if (handleCraterFirewallInteraction(now)) {
                        resetBlockBreaking();
                    } else {
                        handleAttackInput(now);
                        if (!updateEating(now)) {
                            handleBlockPlacement();
                        }
                        handleBlockEditing();
                    }
                    frameProfiler.record(FrameProfiler.Section.BLOCK_ACTIONS, sectionStarted);
                    sectionStarted = frameProfiler.start();
                    updateChunksIfNeeded();
                    frameProfiler.record(FrameProfiler.Section.CHUNK_UPDATE, sectionStarted);
                }

                sectionStarted = frameProfiler.start();
                updateAttack(now);
                updateWizardIntro(now);
                updateUnderwaterState(deltaSeconds);
                // Everything guarded by hasAuthenticatedSession runs only when there is no server.
                // With a session the server owns these changes.
                if (!hasAuthenticatedSession()) {
                    updateFireBurning(now);
                }
                frameProfiler.record(FrameProfiler.Section.STATUS_ENTITIES, sectionStarted);

                sectionStarted = frameProfiler.start();
                if (!hasAuthenticatedSession()) {
                    droppedItems.update(world, inventory, camera, deltaSeconds, now);
                }
                frameProfiler.record(FrameProfiler.Section.DROPPED_ITEMS, sectionStarted);

                sectionStarted = frameProfiler.start();
                if (!hasAuthenticatedSession()) {
                    pigManager.update(world, camera, droppedItems, deltaSeconds, now);
                    applyBlockEdit(chickenManager.update(world, camera, droppedItems, deltaSeconds, now));
                } else {
                    pigManager.updateAuthoritativePresentation(now);
                    chickenManager.updateAuthoritativePresentation(now);
                }
                frameProfiler.record(FrameProfiler.Section.ANIMALS, sectionStarted);

                sectionStarted = frameProfiler.start();
                if (!hasAuthenticatedSession()) {
                    // While the firewall stands, the boss is held idle and its aggro is cleared
                    // every frame.
                    if (craterFirewallLocked) {
                        craterBossManager.clearAggro();
                    } else {
                        craterBossManager.update(world, camera, projectileManager, deltaSeconds, now);
                    }
                    applyBossWindPush(craterBossManager.consumeWindPush(), now);
                } else {
                    craterBossManager.updateAuthoritativePresentation(now);
                }
                updateBossReminder(now);
                frameProfiler.record(FrameProfiler.Section.BOSS_UPDATE, sectionStarted);

                sectionStarted = frameProfiler.start();
                // Smoke hooks count only frames rendered after warmup. The firefly hook needs an
                // exact frame match. The chicken hook retries every frame from its frame until a
                // chicken is found, then never fires again.
                if (!smokeVisibleChunkWarmupPending
                        && smokeKillFireflyAtFrame >= 0
                        && renderedFrames == smokeKillFireflyAtFrame) {
                    fireflyManager.killNearestForSmoke(camera, now);
                }
                if (!smokeVisibleChunkWarmupPending
                        && smokeKillChickenAtFrame >= 0
                        && renderedFrames >= smokeKillChickenAtFrame
                        && !smokeChickenKilled) {
                    Chicken killed = chickenManager.killNearestForSmoke(world, camera, now);
                    if (killed != null) {
                        smokeChickenKilled = true;
                        aimCameraAt(killed.position());
                    }
                }
                if (!hasAuthenticatedSession()) {
                    fireflyManager.update(world, camera, deltaSeconds, now, currentWorldTimeSeconds(now));
                    ProjectileManager.ProjectileUpdateResult projectileResult = projectileManager.update(
                            world, camera, deltaSeconds, now,
                            craterBossManager,
                            pigManager,
                            chickenManager,
                            fireflyManager);
                    // Each pending firefly position becomes one MAGIC_DUST drop thrown upward at
                    // 1.2. The list is cleared afterwards so the same drops are not spawned again
                    // next frame.
                    if (!fireflyManager.pendingDustDrops().isEmpty()) {
                        for (Vector3f dustDrop : fireflyManager.pendingDustDrops()) {
                            droppedItems.spawnDrop(ItemType.MAGIC_DUST, 1, dustDrop,
                                    dustDropVelocityScratch.set(0.0F, 1.2F, 0.0F), now);
                        }
                        fireflyManager.clearPendingDustDrops();
                    }
                    // Only the first magical arrow that reaches the firewall is used up to drop
                    // it.
                    if (projectileManager.removeFirstMatching(this::magicalArrowHitsCraterFirewall)) {
                        dropCraterFirewall(now);
                    }
                    if (projectileResult.playerDamage() > 0) {
                        damagePlayer(projectileResult.playerDamage());
                    }
                    applyBlockEdit(projectileResult.terrainEdit());
                    startTerrainExplosions(projectileResult.terrainExplosions());
                    startTerrainExplosion(craterBossManager.consumeDeathExplosionRequest(now));
                } else {
                    fireflyManager.updateAuthoritativePresentation(now);
                }
                frameProfiler.record(FrameProfiler.Section.PROJECTILES, sectionStarted);

                sectionStarted = frameProfiler.start();
                // The background work budget resets once per frame and is shared by explosion and
                // water jobs, so explosions running first can leave less budget for water.
                backgroundWorkBudget.beginFrame();
                if (!hasAuthenticatedSession()) {
                    updateTerrainExplosionJobs(now);
                }
                frameProfiler.record(FrameProfiler.Section.TERRAIN_MUTATIONS, sectionStarted);
                sectionStarted = frameProfiler.start();
                if (!hasAuthenticatedSession()) {
                    updateWaterFlowJobs(now);
                    campfireCookery.update(deltaSeconds);
                    updateHunger(deltaSeconds, now);
                }
                frameProfiler.record(FrameProfiler.Section.WATER_FLOW, sectionStarted);

                sectionStarted = frameProfiler.start();
                if (!hasAuthenticatedSession()) {
                    updateLeafDecay();
                }
                frameProfiler.record(FrameProfiler.Section.WORLD_DECAY, sectionStarted);

                sectionStarted = frameProfiler.start();
                aerialLifeLayer.update(camera, deltaSeconds, now);
                frameProfiler.record(FrameProfiler.Section.AERIAL_UPDATE, sectionStarted);
                sendPlayerPoseIfDue(now);
            }

            // This check runs after the state branch, so a frame that just entered PLAYING also
            // flushes queued rebuilds.
            if (gameState == GameState.PLAYING) {
                sectionStarted = frameProfiler.start();
                flushQueuedChunkRebuilds();
                finishSmokeVisibleChunkWarmupWhenReady(now);
                frameProfiler.record(FrameProfiler.Section.CHUNK_UPDATE, sectionStarted);
            }

            render();
            input.endFrame();
            frameProfiler.endFrame(chunkManager, world);
            updateStabilityProbeMetrics();

            // The frame counter only advances when smokeFrames is positive and warmup is done. So
            // the kill-hook frames count only post-warmup frames.
            if (smokeFrames > 0 && !smokeVisibleChunkWarmupPending && ++renderedFrames >= smokeFrames) {
                finishStabilityProbe();
                glfwSetWindowShouldClose(window, true);
            }
        }
    }

    private void handleStartScreen() {
        // Captures load availability once so a click and an Enter press in the same frame use the
        // same value.
        boolean loadAvailable = loadWorldAvailable;
        Point cursor = cursorFramebufferPoint();
        int hoveredOption = startOptionAt(cursor.x(), cursor.y());
        if (hoveredOption >= 0) {
            startScreenSelection = hoveredOption;
        }

        if (input.wasMousePressed(GLFW_MOUSE_BUTTON_LEFT)) {
            if (hoveredOption == 0) {
                startWorld(loadAvailable);
                // Returning here stops Enter in the same frame from starting the world a second
                // time.
                return;
            }
        }

        if (input.wasPressed(GLFW_KEY_ENTER) || input.wasPressed(GLFW_KEY_KP_ENTER)) {
            startWorld(loadAvailable);
        }
        if (input.wasPressed(GLFW_KEY_ESCAPE)) {
            glfwSetWindowShouldClose(window, true);
        }
    }

    private void handleSplash(double now) {
        // Splash time is measured from splashStartedAt, not from program start.
        SplashTimeline.Frame splash = SplashTimeline.sample(now - splashStartedAt);
        if (splash.finished() || input.wasPressed(GLFW_KEY_ENTER) || input.wasPressed(GLFW_KEY_KP_ENTER)) {
            if (offlineClient) {
                gameState = GameState.START_SCREEN;
                beginTitlePreload();
            } else {
                gameState = GameState.LOGIN;
            }
            updateWindowTitle();
            return;
        }
        if (input.wasPressed(GLFW_KEY_ESCAPE)) {
            glfwSetWindowShouldClose(window, true);
        }
    }

    private void handleLogin() {
        Point cursor = cursorFramebufferPoint();
        var hovered = CommandOverlay.loginTargetAt(cursor.x(), cursor.y(), framebufferWidth, framebufferHeight);
        if (input.wasMousePressed(GLFW_MOUSE_BUTTON_LEFT)) {
            switch (hovered) {
                case USERNAME -> loginScreen.focus(LoginScreenController.Field.USERNAME);
                case PASSWORD -> loginScreen.focus(LoginScreenController.Field.PASSWORD);
                case SERVER -> loginScreen.focus(LoginScreenController.Field.SERVER);
                case SUBMIT -> loginScreen.requestSubmission();
                default -> {}
            }
        }
        loginScreen.update(input);

        LoginScreenController.Submission submission = loginScreen.consumeSubmission();
        // The submission is closed as soon as its fields are copied out. The password array stays
        // referenced by the connect task.
        if (submission != null) {
            ServerEndpoint endpoint = submission.serverEndpoint();
            char[] password = submission.password();
            String username = submission.username();
            submission.close();
            try {
                ServerConnection connection = serverConnectionFor(endpoint);
                // Connecting runs off the render thread. Its IOException is wrapped so the failure
                // surfaces through join as a CompletionException.
                loginAttempt = CompletableFuture.supplyAsync(() -> {
                    try {
                        return ClientSession.connect(connection, username, password);
                    } catch (IOException connectFailure) {
                        throw new CompletionException(connectFailure);
                    }
                });
            } catch (RuntimeException exception) {
                // If no connection could even be created, the password is zeroed here because no
                // task will use it.
                Arrays.fill(password, '\0');
                loginScreen.authenticationFailed(loginFailureMessage(exception));
            }
        }

        if (loginAttempt != null && loginAttempt.isDone()) {
            // The attempt is cleared before join so a failed result is reported once and a new
            // submission can start.
            CompletableFuture<ClientSession> completedAttempt = loginAttempt;
            loginAttempt = null;
            try {
                clientSession = completedAttempt.join();
                // Order matters: old chat and action tracking are cleared before the server's
                // initial world and game state go in. The authoritative clock is then anchored to
                // the current time.
                clearChat();
                resetAuthoritativeActionTracking();
                installInitialWorldState(clientSession.initialWorldState());
                latestGameState = clientSession.initialGameState();
                wizardIntroLoginDecisionConsumed = false;
                rememberAuthoritativeClock(latestGameState, glfwGetTime());
                loginScreen.authenticationSucceeded();
                // A server session never offers loading a local world.
                loadWorldAvailable = false;
                gameState = GameState.START_SCREEN;
                beginTitlePreload();
                updateWindowTitle();
            } catch (CompletionException exception) {
                loginScreen.authenticationFailed(loginFailureMessage(exception.getCause()));
            }
        }

        if (input.wasPressed(GLFW_KEY_ESCAPE)) {
            glfwSetWindowShouldClose(window, true);
        }
    }

    /**
     * Builds the login error text. Nested CompletionExceptions are unwrapped first. A
     * LoginFailedException's message is shown as it is. Any other cause gets a prefix: a message
     * of "Connection refused" gives "Unable to contact server: Connection refused". A null or
     * blank message gives just "Unable to contact server".
     */
    private static String loginFailureMessage(Throwable failure) {
        Throwable cause = failure;
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof ClientSession.LoginFailedException loginFailure) {
            return loginFailure.getMessage();
        }
        String message = cause == null ? null : cause.getMessage();
        return message == null || message.isBlank()
                ? "Unable to contact server"
                : "Unable to contact server: " + message;
    }

    private void drainNetworkEvents(double now) {
        if (clientSession == null) {
            return;
        }
        // The session is captured because an event such as ConnectionClosed can replace
        // clientSession during the drain. Later events from the stale session are then ignored.
        ClientSession drainedSession = clientSession;
        drainedSession.drainEvents(event -> {
            if (clientSession != drainedSession) {
                return;
            }
            if (event instanceof ClientSession.PlayerUpdated update) {
                // Updates about this user's own id correct the local player. All other ids feed
                // remote-player interpolation.
                if (update.player().userId() == drainedSession.login().userId()) {
                    applyAuthoritativePlayerSnapshot(update.player(), now);
                } else {
                    // Arrival time converted from nanoseconds to seconds, e.g. 2_500_000_000 ns
                    // gives 2.5 s.
                    rememberRemotePlayer(update.player(), update.arrivalNanos() / 1_000_000_000.0);
                }
            } else if (event instanceof ClientSession.PlayerLeft left) {
                // The view is looked up before removal so the transition smoke can appear where
                // the player was last seen.
                RemotePlayerRenderer.PlayerView removed = findRemotePlayerView(
                        left.player().userId(),
                        System.nanoTime() / 1_000_000_000.0);
                remotePlayers.remove(left.player().userId());
                // A player hidden by instance visibility is remembered as hidden rather than
                // announced as leaving. A real leave clears that mark and shows the reason.
                if ("INSTANCE_VISIBILITY".equals(left.player().reason())) {
                    instanceHiddenRemotePlayers.add(left.player().userId());
                    addInstanceTransitionSmoke(removed, now);
                } else {
                    instanceHiddenRemotePlayers.remove(left.player().userId());
                    showNetworkNotice(left.player().reason(), now);
                }
            } else if (event instanceof ClientSession.BlockChanged changed) {
                rememberAuthoritativeEdit(changed.edit());
            } else if (event instanceof ClientSession.WorldSnapshotReceived snapshotEvent) {
                for (AuthProtocol.BlockEdit edit : snapshotEvent.snapshot().edits()) {
                    rememberAuthoritativeEdit(edit);
                }
                // Snapshots may arrive out of order, so the stored revision never moves backwards.
                authoritativeWorldRevision = Math.max(
                        authoritativeWorldRevision,
                        snapshotEvent.snapshot().revision());
            } else if (event instanceof ClientSession.GameStateUpdated state) {
                applyAuthoritativeGameState(state.snapshot(), now);
            } else if (event instanceof ClientSession.PoseCorrected corrected) {
                applyAuthoritativePoseCorrection(corrected.correction(), now);
            } else if (event instanceof ClientSession.ChatHistoryReceived history) {
                installChatHistory(history.history().messages());
            } else if (event instanceof ClientSession.ChatReceived chat) {
                rememberChatMessage(chat.message(), now, false);
            } else if (event instanceof ClientSession.ServerError error) {
                // Every server error rejects its pending water preview and game action. Only
                // errors not tied to a request (id of 0 or less) and the spawn-protection message
                // are shown to the player.
                waterPlacementPreviews.reject(error.error().requestId());
                rememberRejectedGameAction(error.error().requestId());
                if (error.error().requestId() <= 0
                        || "A magical force is preventing you from changing the spawn."
                                .equals(error.error().message())) {
                    showNetworkNotice(error.error().message(), now);
                }
            } else if (event instanceof ClientSession.ConnectionClosed closed) {
                returnToLoginAfterSessionFailure(closed.message());
            }
        });
    }

    private void returnToLoginAfterSessionFailure(String message) {

        // The field is cleared before close(), so anything that runs during close sees no active
        // session.
        ClientSession failedSession = clientSession;
        clientSession = null;

        if (failedSession != null) {
            failedSession.close();
        }

        remotePlayers.clear();
        instanceTransitionSmokePuffs.clear();
        instanceHiddenRemotePlayers.clear();
        cachedInstanceTerrain = List.of();
        cachedInstanceTerrainRevision = -1L;
        authoritativeBossInstanceActive = null;
        clearChat();
        authoritativeWorldEdits.clear();
        authoritativeWorldRevision = 0L;
        authoritativeInventoryRevision = 0L;
        latestGameState = null;
        resetAuthoritativeActionTracking();
        clearWaterPlacementPreviews();
        authoritativeClockReceivedAt = -1.0;
        authoritativeWeather = AuthProtocol.WeatherType.CLEAR;
        authoritativeSurvival.reset();
        wizardIntroLoginDecisionConsumed = false;
        wizardIntroRequestedForWorld = false;
        wizardIntroActive = false;
        wizardIntroStartedAt = -1.0;
        wizardIntroSkyEventStarted = false;
        smokeVisibleChunkWarmupPending = false;
        if (aerialLifeLayer != null) {
            aerialLifeLayer.clearOpeningEvent();
        }
        discardTitlePreload();
        loadWorldAvailable = false;

        // All session-derived state is cleared before the state switches back to LOGIN.
        gameState = GameState.LOGIN;
        loginScreen.connectionLost(message);
        input.setMouseCaptured(window, false);

        updateWindowTitle();
    }

    private void rememberRemotePlayer(AuthProtocol.PlayerSnapshot snapshot, double arrivalSeconds) {
        // The local player's own snapshots are never tracked as remote players.
        if (clientSession != null && snapshot.userId() == clientSession.login().userId()) {
            return;
        }
        boolean accepted = remotePlayers.accept(snapshot, arrivalSeconds);
        // The hidden-set entry is removed only when the tracker accepted the snapshot, so a
        // rejected snapshot leaves the player marked hidden.
        if (accepted && instanceHiddenRemotePlayers.remove(snapshot.userId())) {
            addInstanceTransitionSmoke(new RemotePlayerRenderer.PlayerView(
                    snapshot.userId(), snapshot.username(), snapshot.x(), snapshot.y(), snapshot.z(),
                    snapshot.yawDegrees(), false), GLFW.glfwGetTime());
        }
    }

    private RemotePlayerRenderer.PlayerView findRemotePlayerView(long userId, double nowSeconds) {
        // Returns null when no view with that id exists at the given time.
        for (RemotePlayerRenderer.PlayerView view : remotePlayers.viewsAt(nowSeconds)) {
            if (view.playerId() == userId) {
                return view;
            }
        }
        return null;
    }

    private void installInitialWorldState(ClientSession.InitialWorldState initialState) {
        authoritativeWorldEdits.clear();
        authoritativeWorldRevision = initialState.revision();
        for (AuthProtocol.BlockEdit edit : initialState.edits()) {
            if (!edit.authoritative()) {
                continue;
            }
            BlockCell cell = new BlockCell(edit.x(), edit.y(), edit.z());
            AuthProtocol.BlockEdit existing = authoritativeWorldEdits.get(cell);
            // Only authoritative edits are kept, and only the highest revision per cell. The world
            // revision ends as the max of the initial revision and every authoritative edit
            // revision seen.
            if (existing == null || existing.revision() < edit.revision()) {
                authoritativeWorldEdits.put(cell, edit);
            }
            authoritativeWorldRevision = Math.max(authoritativeWorldRevision, edit.revision());
        }
    }

    private void applyAuthoritativeGameState(
            AuthProtocol.GameStateSnapshot snapshot,
            double now
    ) {
        applyAuthoritativeGameState(snapshot, now, false);
    }

    private void applyAuthoritativeGameState(
            AuthProtocol.GameStateSnapshot snapshot,
            double now,
            boolean force
    ) {
        // Snapshots for any user other than the logged-in one, or that arrive with no session, are
        // ignored.
        if (snapshot == null
                || clientSession == null
                || snapshot.player().userId() != clientSession.login().userId()) {
            return;
        }
        long stateRevision = snapshot.player().stateRevision();
        long serverTick = snapshot.world().serverTick();
        // A snapshot is applied only if neither its state revision nor its server tick goes
        // backwards and at least one of them moves forward. A newer revision with an older tick is
        // still dropped. An exact repeat of the last pair is dropped too. force skips the whole
        // check.
        if (!force && (
                stateRevision < latestGameStateRevision
                        || serverTick < latestGameStateServerTick
                        || stateRevision == latestGameStateRevision
                        && serverTick == latestGameStateServerTick)) {
            return;
        }
        latestGameState = snapshot;
        latestGameStateRevision = stateRevision;
        latestGameStateServerTick = serverTick;
        rememberAuthoritativeClock(snapshot, now);

        AuthProtocol.PlayerGameState player = snapshot.player();
        authoritativeInventoryRevision = player.inventoryRevision();
        // Inventory, carried item, crafting grid and container are restored only while an
        // inventory exists.
        if (inventory != null) {
            inventory.restoreState(new Inventory.State(
                    player.selectedHotbar(), canonicalPlayerSlots(player.slots())));
            inventoryScreen.restoreTransientState(new InventoryScreenController.TransientState(
                    itemStack(player.carried()), player.craftingColumns(), player.craftingRows(),
                    craftingStacks(player.craftingSlots(), player.craftingColumns() * player.craftingRows())));
            applyAuthoritativeContainer(player.container());
        }
        int previousHp = currentHp;
        currentHp = player.health();
        playerHunger.setCurrent(player.hunger());
        authoritativeSurvival.apply(player.air(), player.maxAir(), player.headUnderwater(), player.flyMode());
        nextBurnDamageAtSeconds = -1.0;
        // Burning is kept only when the server sends a non-negative end tick that has not already
        // passed. The next burn-damage time is reset on every applied snapshot.
        if (player.burningUntilTick() >= 0L && player.burningUntilTick() >= serverTick) {
            burningUntilSeconds = localSecondsForServerTick(player.burningUntilTick(), serverTick, now);
        } else {
            clearBurning();
        }
        // Damage feedback fires only for a drop in health during play. Health restored by a
        // snapshot in other states gives no feedback.
        if (currentHp < previousHp && gameState == GameState.PLAYING) {
            triggerDamageFeedback(previousHp - currentHp);
        }
        if (camera != null) {
            applyFlyMode(player.flyMode(), false);
            // A pending fly-mode request is cleared only once the server reports the same mode.
            if (pendingAuthoritativeFlyMode != null
                    && pendingAuthoritativeFlyMode == player.flyMode()) {
                pendingAuthoritativeFlyMode = null;
            }
            // A forced snapshot snaps the camera to the server position and restarts pose
            // reconciliation from the acknowledged sequence.
            if (force) {
                camera.position().set(player.x(), player.y(), player.z());
                localPlayerPoses.reset(
                        player.ackPoseSequence(), player.x(), player.y(), player.z());
            }
            if (force && chunkManager != null) {
                updateChunksIfNeeded();
            }
        }
        applyAuthoritativeBossInstance(snapshot.instance(), player, now);
        applyAuthoritativeWaterSnapshot(snapshot);
        droppedItems.applyAuthoritativeSnapshot(snapshot.drops().stream()
                .map(drop -> new DroppedItemManager.Replica(
                        drop.id(), ItemType.fromId(drop.item()), drop.count(),
                        drop.x(), drop.y(), drop.z(), drop.vx(), drop.vy(), drop.vz(),
                        localSecondsForServerTick(drop.createdTick(), snapshot.world().serverTick(), now),
                        localSecondsForServerTick(drop.pickupAllowedTick(), snapshot.world().serverTick(), now)))
                .toList());
        projectileManager.applyAuthoritativeSnapshot(
                snapshot.player().stateRevision(), snapshot.world().serverTick(), now,
                snapshot.projectiles().stream()
                .map(projectile -> projectileReplica(
                        projectile, snapshot.world().serverTick(), now))
                .toList());
        List<PigManager.Replica> pigs = new ArrayList<>();
        List<ChickenManager.Replica> chickens = new ArrayList<>();
        List<FireflyManager.Replica> fireflies = new ArrayList<>();
        for (AuthProtocol.MobState mob : snapshot.mobs()) {
            double stateStarted = localSecondsForServerTick(mob.stateStartedTick(), snapshot.world().serverTick(), now);
            switch (mob.kind()) {
                case PIG -> pigs.add(new PigManager.Replica(
                        mob.id(), mob.x(), mob.y(), mob.z(),
                        (float) Math.toRadians(mob.yaw()), mob.health(), stateStarted));
                case CHICKEN -> chickens.add(new ChickenManager.Replica(
                        mob.id(), mob.x(), mob.y(), mob.z(),
                        (float) Math.toRadians(mob.yaw()), mob.health(), stateStarted));
                // Fireflies get a stable phase and offset derived from their id.
                case FIREFLY -> fireflies.add(new FireflyManager.Replica(
                        mob.id(), mob.x(), mob.y(), mob.z(),
                        (float) ((mob.id() * 0.731) % (Math.PI * 2.0)), (float) ((mob.id() * 1.913) % 97.0),
                        FireflyManager.State.ROAMING));
                default -> { }
            }
        }
        pigManager.applyAuthoritativeSnapshot(serverTick, now, pigs);
        chickenManager.applyAuthoritativeSnapshot(serverTick, now, chickens);
        fireflyManager.applyAuthoritativeSnapshot(serverTick, now, fireflies);
        AuthProtocol.BossState boss = snapshot.boss();
        // Bit 0 and bit 1 of the flags become the two boolean fields. An absent boss is passed as
        // null.
        craterBossManager.applyAuthoritativeSnapshot(serverTick, boss.present()
                ? new CraterBossManager.Replica(true, boss.x(), boss.y(), boss.z(), boss.health(),
                (boss.flags() & 1) != 0, (boss.flags() & 2) != 0,
                localSecondsForServerTick(boss.stateStartedTick(), snapshot.world().serverTick(), now))
                : null, now);
        // The last processed action is acknowledged only after the whole snapshot is applied.
        acknowledgeGameActionSnapshot(player.lastProcessedActionId());
    }

    private void applyAuthoritativePoseCorrection(AuthProtocol.PoseCorrection correction, double now) {
        if (correction == null) return;
        // Corrections from an older movement epoch are dropped. The same or a newer epoch passes.
        if (clientSession != null && correction.movementEpoch() < clientSession.movementEpoch()) return;

        // Hard resets bypass the sequence filter. The max keeps the recorded sequence from ever
        // moving backwards when a hard reset carries a lower sequence.
        if (!correction.hardReset() && correction.processedSequence() <= lastPoseCorrectionSequence) return;
        lastPoseCorrectionSequence = Math.max(lastPoseCorrectionSequence, correction.processedSequence());
        // The sequence is recorded before this guard, so corrections that arrive before a camera
        // or world exists still mark themselves as seen.
        if (camera == null || world == null) return;
        applyLocalPoseAdjustment(localPlayerPoses.acceptCorrection(
                correction.processedSequence(), correction.x(), correction.y(), correction.z(),
                correction.hardReset()), now);
    }

    private void applyAuthoritativePlayerSnapshot(AuthProtocol.PlayerSnapshot snapshot, double now) {
        if (snapshot == null
                || clientSession == null
                || snapshot.userId() != clientSession.login().userId()
                || snapshot.movementEpoch() != clientSession.movementEpoch()
                || camera == null
                || world == null
                || gameState != GameState.PLAYING) return;
        applyLocalPoseAdjustment(localPlayerPoses.acceptSelfSnapshot(
                snapshot.clientPoseSequence(), snapshot.x(), snapshot.y(), snapshot.z()), now);
    }

    private void applyLocalPoseAdjustment(
            LocalPlayerPoseReconciler.Adjustment adjustment, double now
    ) {
        if (adjustment == null
                || adjustment.mode() == LocalPlayerPoseReconciler.Mode.NONE
                || camera == null
                || world == null) return;
        // A translation flagged for validation is tried against the body clearance first. If it is
        // blocked, the local prediction is discarded and the reconciler picks the fallback.
        if (adjustment.mode() == LocalPlayerPoseReconciler.Mode.TRANSLATE
                && adjustment.validateCandidate()) {
            float candidateX = camera.position().x + adjustment.x();
            float candidateY = camera.position().y + adjustment.y();
            float candidateZ = camera.position().z + adjustment.z();
            boolean candidateClear = reconciliationTranslationClear(
                    candidateX, candidateY, candidateZ);
            if (!candidateClear) {
                localPlayerPoses.discardPrediction();
            }
            adjustment = adjustment.resolveTranslatedCandidate(candidateClear);
        }
        if (adjustment.mode() == LocalPlayerPoseReconciler.Mode.TRANSLATE) {
            camera.position().add(adjustment.x(), adjustment.y(), adjustment.z());
        } else {
            camera.position().set(adjustment.x(), adjustment.y(), adjustment.z());
            ladderMantleActive = false;
            clearBossWindState();
            clearFallTracking();
            verticalVelocity = 0f;
            jumpBufferedUntil = -1.0; groundedGraceUntil = -1.0; grounded = false;
            walkingMoveDirection.zero();
            sprintingWithWalkingInput = false; spacePressUsedForFlyToggle = false; lastSpaceTapTime = -1.0;
            // After a snap onto support, the player counts as grounded with a 0.12 s grace window,
            // so an immediate jump is not lost.
            if (!camera.isFlyMode() && hasCurrentGroundSupport()) {
                grounded = true; groundedGraceUntil = now + COYOTE_JUMP_SECONDS;
            }
        }
        if (chunkManager != null) updateChunksIfNeeded();
    }

    private boolean reconciliationTranslationClear(float candidateX, float candidateY, float candidateZ) {
        float startX = camera.position().x;
        float startY = camera.position().y;
        float startZ = camera.position().z;
        if (!hasAirborneBodyClearance(startX, startY, startZ)) return false;
        float dx = candidateX - startX;
        float dy = candidateY - startY;
        float dz = candidateZ - startZ;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Sample the path in half-block steps so a correction cannot tunnel through solid blocks.
        int steps = Math.max(1, (int) Math.ceil(distance / 0.5f));
        for (int step = 1; step <= steps; ++step) {
            float amount = (float) step / steps;
            if (!hasAirborneBodyClearance(
                    startX + dx * amount, startY + dy * amount, startZ + dz * amount)) {
                return false;
            }
        }
        return true;
    }

    private void applyAuthoritativeBossInstance(
            AuthProtocol.BossInstanceState instance,
            AuthProtocol.PlayerGameState player,
            double now) {
        if (instance == null) {
            return;
        }
        if (instance.terrainIncluded()) {
            cachedInstanceTerrain = instance.terrain();
            cachedInstanceTerrainRevision = instance.terrainRevision();
        }
        if (world != null) {
            ElroLia.BlockEditResult terrainEdit;
            // The overlay is installed only when the cached terrain matches the announced terrain
            // revision. An active instance whose terrain has not arrived yet leaves the world
            // unchanged.
            if (instance.active()
                    && cachedInstanceTerrainRevision == instance.terrainRevision()) {
                ArrayList<ElroLia.InstanceBlockOverride> overrides =
                        new ArrayList<>(cachedInstanceTerrain.size());
                for (AuthProtocol.InstanceBlockState block : cachedInstanceTerrain) {
                    ElroLia.Block decoded = ElroLia.Block.byId(block.blockId());
                    // Block ids that do not decode back to themselves are skipped rather than
                    // installed as whatever byId returned.
                    if (decoded.id() != block.blockId()) continue;
                    overrides.add(new ElroLia.InstanceBlockOverride(
                            block.x(), block.y(), block.z(), decoded,
                            block.ladderNormalX(), block.ladderNormalZ()));
                }
                terrainEdit = world.installInstanceTerrainOverlay(
                        instance.terrainRevision(), overrides);
            } else if (!instance.active()) {
                terrainEdit = world.clearInstanceTerrainOverlay();
            } else {
                terrainEdit = ElroLia.BlockEditResult.unchanged();
            }
            applyBlockEdit(terrainEdit);
        }

        if (hasAuthenticatedSession()) {
            if (instance.unlocked()) {
                dropCraterFirewall(now);
            } else {
                craterFirewallLocked = true;
                craterFirewallDroppedAt = -1.0;
                // Locking pulls the reveal time to now at the latest. An earlier reveal time is
                // kept.
                craterFirewallRevealAt = Math.min(craterFirewallRevealAt, now);
            }
        }

        // Smoke and the remote-player reset happen only on a change of instance state. The first
        // snapshot, while the field is still null, never triggers them.
        if (authoritativeBossInstanceActive != null
                && authoritativeBossInstanceActive != instance.active()) {
            // The local player and remote players use the same vertical offset. For remote players
            // it is taken from eye height.
            addInstanceTransitionSmoke(player.x(), player.y() - ElroLia.EYE_HEIGHT, player.z(), player.userId(), now);
            for (RemotePlayerRenderer.PlayerView remote
                    : remotePlayers.viewsAt(System.nanoTime() / 1_000_000_000.0)) {
                addInstanceTransitionSmoke(remote, now);
            }
            // Remote players are dropped on an instance switch and come back through later
            // snapshots.
            remotePlayers.clear();
        }
        authoritativeBossInstanceActive = instance.active();
    }

    private void addInstanceTransitionSmoke(RemotePlayerRenderer.PlayerView player, double now) {
        if (player == null) {
            return;
        }
        addInstanceTransitionSmoke(player.x(), player.eyeY() - ElroLia.EYE_HEIGHT,
                player.z(), player.playerId(), now);
    }

    private void addInstanceTransitionSmoke(
            float x, float y, float z, long identity, double now) {
        // The seed mixes the identity with the bit pattern of the timestamp, then truncates it to
        // an int. Puffs for different players in the same frame therefore differ.
        int seed = (int) (identity
                ^ Double.doubleToLongBits(now)
                ^ 0x51A9E12DL);
        instanceTransitionSmokePuffs.add(new SmokePuff(x, y + 0.9f, z, now, seed));
    }

    /**
     * -1 means no instance overlay is active.
     */
    private long acknowledgedInstanceTerrainRevision() {
        if (world != null && world.hasActiveInstanceTerrainOverlay()) {
            return world.instanceTerrainRevision();
        }
        return -1L;
    }

    private void applyAuthoritativeWaterSnapshot(AuthProtocol.GameStateSnapshot snapshot) {
        // Water is synced only for an authenticated session with a loaded world.
        if (world == null || !hasAuthenticatedSession()) {
            return;
        }
        AuthoritativeWaterSnapshotApplier.apply(
                world,
                snapshot.waterRegion(),
                snapshot.instance().active(),
                (x, z) -> queueChunkRebuildRegion(x, z, x, z));
    }

    private void rememberAuthoritativeClock(
            AuthProtocol.GameStateSnapshot snapshot, double receivedAt
    ) {
        authoritativeWorldTimeAnchor = snapshot.world().worldTimeSeconds();
        authoritativeClockReceivedAt = receivedAt;
        authoritativeWeather = snapshot.world().weather();
    }

    /**
     * Builds exactly 41 slots in a fixed order: 9 hotbar, 27 inventory, 1 ammo, 4 armor. A slot
     * missing from the server list becomes empty.
     */
    private List<Inventory.SlotState> canonicalPlayerSlots(List<AuthProtocol.SlotState> slots) {
        List<Inventory.SlotState> result = new ArrayList<>(41);
        for (int slot = 0; slot < HOTBAR_SLOTS; slot++) result.add(new Inventory.SlotState(
                InventorySlotRef.Area.HOTBAR, slot, stackAt(slots, AuthProtocol.InventoryArea.HOTBAR, slot)));
        for (int slot = 0; slot < 27; slot++) result.add(new Inventory.SlotState(
                InventorySlotRef.Area.INVENTORY, slot, stackAt(slots, AuthProtocol.InventoryArea.INVENTORY, slot)));
        result.add(new Inventory.SlotState(
                InventorySlotRef.Area.AMMO, 0, stackAt(slots, AuthProtocol.InventoryArea.AMMO, 0)));
        for (int slot = 0; slot < 4; slot++) result.add(new Inventory.SlotState(
                InventorySlotRef.Area.ARMOR, slot, stackAt(slots, AuthProtocol.InventoryArea.ARMOR, slot)));
        return result;
    }

    private List<ItemStack> craftingStacks(List<AuthProtocol.SlotState> slots, int count) {
        List<ItemStack> result = new ArrayList<>(count);
        for (int slot = 0; slot < count; slot++) {
            result.add(stackAt(slots, AuthProtocol.InventoryArea.CRAFTING, slot));
        }
        return result;
    }

    /**
     * Linear scan in which the first matching entry wins. Returns an empty stack when none
     * matches.
     */
    private static ItemStack stackAt(
            List<AuthProtocol.SlotState> slots,
            AuthProtocol.InventoryArea area,
            int slot) {
        for (AuthProtocol.SlotState state : slots) {
            if (state.area() == area && state.slot() == slot) return itemStack(state.stack());
        }
        return ItemStack.empty();
    }

    private static ItemStack itemStack(AuthProtocol.ItemStackState state) {
        return state.isEmpty() ? ItemStack.empty() : new ItemStack(ItemType.fromId(state.itemId()), state.count());
    }

    private void applyAuthoritativeContainer(AuthProtocol.ContainerState container) {
        if (container.kind() == AuthProtocol.ContainerKind.CHEST) {
            // The array from contentsAt is cleared and refilled in place. Slots outside the chest
            // area or outside the array bounds are dropped. If a slot index repeats, the last one
            // wins.
            ItemStack[] contents = chestStorage.contentsAt(container.x(), container.y(), container.z());
            Arrays.fill(contents, ItemStack.empty());
            for (AuthProtocol.SlotState slot : container.slots()) {
                if (slot.area() == AuthProtocol.InventoryArea.CHEST && slot.slot() >= 0 && slot.slot() < contents.length) {
                    contents[slot.slot()] = itemStack(slot.stack());
                }
            }
            inventoryScreen.openChest(contents);
            // Only chests record their position; opening a campfire leaves these fields unchanged.
            openChestX = container.x();
            openChestY = container.y();
            openChestZ = container.z();
        } else if (container.kind() == AuthProtocol.ContainerKind.CAMPFIRE) {
            CampfireCookery.Station station = campfireCookery.stationAt(
                    container.x(), container.y(), container.z());
            Arrays.fill(station.slots(), ItemStack.empty());
            for (AuthProtocol.SlotState slot : container.slots()) {
                // Station slots: 0 fuel, 1 input, 2 output.
                int target = switch (slot.area()) {
                    case COOKING_FUEL -> 0;
                    case COOKING_INPUT -> 1;
                    case COOKING_OUTPUT -> 2;
                    default -> -1;
                };
                if (target >= 0) station.slots()[target] = itemStack(slot.stack());
            }
            station.restoreFractions(container.burnFraction(), container.cookFraction());
            inventoryScreen.openCampfire(station);
        } else if (container.kind() == AuthProtocol.ContainerKind.WORKBENCH) {
            inventoryScreen.closeChest();
            inventoryScreen.closeCampfire();
            inventoryScreen.useWorkbenchCraftingGrid();
        } else if (container.kind() == AuthProtocol.ContainerKind.NONE) {
            inventoryScreen.closeChest();
            inventoryScreen.closeCampfire();
            inventoryScreen.usePersonalCraftingGrid();
        }
    }

    private static ProjectileManager.Replica projectileReplica(
            AuthProtocol.ProjectileState projectile,
            long serverTick,
            double now
    ) {
        Projectile.Type type = switch (projectile.kind()) {
            case ARROW -> Projectile.Type.ARROW;
            case ROCK -> Projectile.Type.ROCK;
            case SKY_KNIFE -> Projectile.Type.SKY_KNIFE;
            case MAGICAL_ARROW -> Projectile.Type.MAGICAL_ARROW;
            case ROW_BOMB -> Projectile.Type.ROW_BOMB;
        };
        float radius = switch (projectile.kind()) {
            case ARROW, MAGICAL_ARROW -> 0.20f;
            case ROCK -> 1.08f;
            case SKY_KNIFE -> 0.68f;
            case ROW_BOMB -> 0.72f;
            default -> throw new IllegalStateException("Unexpected projectile kind");
        };
        int damage = switch (projectile.kind()) {
            case ARROW -> 5;
            case MAGICAL_ARROW -> 0;
            case ROCK -> 12;
            case SKY_KNIFE -> 8;
            case ROW_BOMB -> 10;
            default -> throw new IllegalStateException("Unexpected projectile kind");
        };
        double createdAt = localSecondsForServerTick(
                projectile.createdTick(),
                serverTick,
                now
        );
        double expiresAt = localSecondsForServerTick(
                projectile.expiresTick(),
                serverTick,
                now
        );
        return new ProjectileManager.Replica(
                projectile.id(),
                projectile.ownerUserId(),
                type,
                projectile.x(),
                projectile.y(),
                projectile.z(),
                projectile.vx(),
                projectile.vy(),
                projectile.vz(),
                radius,
                damage,
                createdAt,
                expiresAt,
                (float) (projectile.id() * 0.618),
                projectile.embedded(),
                createdAt,
                projectile.supportX(),
                projectile.supportY(),
                projectile.supportZ()
        );
    }

    /**
     * Server ticks run at 20 per second. For example tick 120, with the server at tick 100 and now
     * at 5.0, gives 6.0 local seconds.
     */
    private static double localSecondsForServerTick(
            long tick,
            long serverTick,
            double now
    ) {
        return now + ((double) tick - serverTick) / 20.0;
    }

    /**
     * Keeps only the newest revision per cell. An equal or older revision, including a duplicate,
     * is dropped. The edit goes to the title preload world without a playing-world rebuild, then
     * to the playing world with one.
     */
    private void rememberAuthoritativeEdit(AuthProtocol.BlockEdit edit) {
        if (!edit.authoritative()) {
            return;
        }
        BlockCell cell = new BlockCell(edit.x(), edit.y(), edit.z());
        AuthProtocol.BlockEdit existing = authoritativeWorldEdits.get(cell);
        if (existing != null && existing.revision() >= edit.revision()) {
            return;
        }
        authoritativeWorldEdits.put(cell, edit);
        authoritativeWorldRevision = Math.max(authoritativeWorldRevision, edit.revision());
        applyAuthoritativeEdit(titlePreloadWorld, edit, false);
        applyAuthoritativeEdit(world, edit, true);
    }

    /**
     * Replays every remembered edit into a world created later. The map holds one edit per cell,
     * so its iteration order cannot change the result.
     */
    private void applyRememberedAuthoritativeEdits(ElroLia targetWorld) {
        for (AuthProtocol.BlockEdit edit : authoritativeWorldEdits.values()) {
            applyAuthoritativeEdit(targetWorld, edit, false);
        }
    }

    private void applyAuthoritativeEdit(
            ElroLia targetWorld,
            AuthProtocol.BlockEdit edit,
            boolean rebuildPlayingWorld
    ) {
        if (targetWorld == null) {
            return;
        }
        ElroLia.Block block;
        try {
            // An unknown block name skips the edit and shows a notice, so the rest of the snapshot
            // still applies.
            block = ElroLia.Block.fromSerializedName(edit.blockName());
        } catch (IllegalArgumentException exception) {
            showNetworkNotice("Server sent an unknown block type", GLFW.glfwGetTime());
            return;
        }
        boolean changed = targetWorld.applyAuthoritativeBlockState(
                edit.x(),
                edit.y(),
                edit.z(),
                block,
                edit.ladderFacingX(),
                edit.ladderFacingZ()
        );
        // Water flow is simulated locally only without an authenticated session. It is queued even
        // when the block was already in the edited state.
        if (targetWorld == world && !hasAuthenticatedSession()) {
            waterFlowScheduler.enqueueIfNeeded(
                    targetWorld,
                    edit.x(),
                    edit.y(),
                    edit.z(),
                    GLFW.glfwGetTime()
            );
        }
        // From here on, work runs only for a real change. The water preview and chunk rebuild are
        // both skipped for no-op edits.
        if (!changed) {
            return;
        }
        if (rebuildPlayingWorld
                && targetWorld == world
                && block == ElroLia.Block.WATER) {
            waterPlacementPreviews.addAuthoritative(
                    edit.x(), edit.y(), edit.z(),
                    waterMeshGenerationForBlock(edit.x(), edit.z()),
                    GLFW.glfwGetTime());
        }
        if (rebuildPlayingWorld && targetWorld == world && chunkManager != null) {
            queueChunkRebuildRegion(edit.x(), edit.z(), edit.x(), edit.z());
        } else if (targetWorld == titlePreloadWorld && titlePreloadChunkManager != null) {
            titlePreloadChunkManager.rebuildBlockArea(titlePreloadWorld, edit.x(), edit.z());
        }
    }

    /**
     * Throttled to at most one pose every 0.05 s, about 20 per second. The initial -1 lets the
     * first pose go out at once. Each sent pose is recorded so later corrections can be matched by
     * sequence.
     */
    private void sendPlayerPoseIfDue(double now) {
        if (camera == null
                || clientSession == null
                || !clientSession.isConnected()
                || now - lastPoseSentAt < PLAYER_POSE_SEND_INTERVAL_SECONDS) {
            return;
        }
        float x = camera.position().x;
        float y = camera.position().y;
        float z = camera.position().z;
        long sequence = clientSession.sendPose(
                x,
                y,
                z,
                camera.yawDegrees(),
                camera.pitchDegrees(),
                acknowledgedInstanceTerrainRevision()
        );
        localPlayerPoses.recordSent(sequence, x, y, z);
        lastPoseSentAt = now;
    }

    /**
     * Bypasses the throttle and restarts its timer.
     */
    private void sendCurrentPoseNow() {
        if (camera == null || clientSession == null || !clientSession.isConnected()) {
            return;
        }
        float x = camera.position().x;
        float y = camera.position().y;
        float z = camera.position().z;
        long sequence = clientSession.sendPose(
                x,
                y,
                z,
                camera.yawDegrees(),
                camera.pitchDegrees(),
                acknowledgedInstanceTerrainRevision()
        );
        localPlayerPoses.recordSent(sequence, x, y, z);
        lastPoseSentAt = GLFW.glfwGetTime();
    }

    /**
     * Sends one ping every 30 s. The payload is the raw bit pattern of the send time.
     */
    private void sendNetworkKeepaliveIfDue(double now) {
        if (clientSession == null
                || !clientSession.isConnected()
                || now - lastNetworkKeepaliveAt < NETWORK_KEEPALIVE_INTERVAL_SECONDS) {
            return;
        }
        clientSession.sendPing(Double.doubleToLongBits(now));
        lastNetworkKeepaliveAt = now;
    }

    private void sendBlockEdit(
            AuthProtocol.BlockEditAction action,
            int x,
            int y,
            int z,
            ElroLia.Block block,
            int ladderFacingX,
            int ladderFacingZ
    ) {
        if (clientSession == null || !clientSession.isConnected()) {
            return;
        }
        clientSession.sendBlockEdit(
                action,
                x,
                y,
                z,
                block.name(),
                ladderFacingX,
                ladderFacingZ
        );
    }

    private long sendGameAction(AuthProtocol.ActionKind kind) {
        return sendGameAction(
                kind,
                AuthProtocol.InventoryArea.NONE,
                -1,
                0,
                0,
                0,
                0,
                0,
                0,
                0
        );
    }

    private long sendGameAction(
            AuthProtocol.ActionKind kind,
            AuthProtocol.InventoryArea area,
            int slot,
            int flags,
            int x,
            int y,
            int z,
            int faceX,
            int faceY,
            int faceZ
    ) {
        if (clientSession == null || !clientSession.isConnected()) {
            return 0;
        }
        PendingGameAction action = new PendingGameAction(
                kind,
                area,
                slot,
                flags,
                x,
                y,
                z,
                faceX,
                faceY,
                faceZ
        );
        // Only one action is ever in flight. While one awaits acknowledgement, or a rejection is
        // waiting for a fresh snapshot, new actions are queued and 0 is returned in place of a
        // request id.
        if (inFlightGameActionRequestId != 0 || gameActionAwaitingFreshSnapshot) {
            enqueueGameAction(action);
            return 0;
        }
        return sendPendingGameAction(action);
    }

    private long sendPendingGameAction(PendingGameAction action) {
        if (clientSession == null || !clientSession.isConnected()) {
            return 0;
        }
        // Each action carries the inventory revision last applied from the server.
        long requestId = clientSession.sendGameAction(
                authoritativeInventoryRevision,
                action.kind(),
                action.area(),
                action.slot(),
                action.flags(),
                action.x(),
                action.y(),
                action.z(),
                action.faceX(),
                action.faceY(),
                action.faceZ()
        );
        // A non-positive id leaves nothing marked in flight, so the next action is sent at once
        // instead of being queued.
        if (requestId > 0) {
            inFlightGameActionRequestId = requestId;
        }
        return requestId;
    }

    /**
     * When the queue is full the new action is dropped with a notice. A hotbar select is collapsed
     * before the size check, so it still fits in a full queue whose last entry is also a hotbar
     * select.
     */
    private void enqueueGameAction(PendingGameAction action) {
        PendingGameAction previous = pendingGameActions.peekLast();
        if (action.kind() == AuthProtocol.ActionKind.SELECT_HOTBAR
                && previous != null
                && previous.kind() == AuthProtocol.ActionKind.SELECT_HOTBAR) {
            // Keep the queue ordered, but collapse rapid hotbar scrolling
            // to the latest selected slot.
            pendingGameActions.removeLast();
        }
        if (pendingGameActions.size() >= MAX_PENDING_GAME_ACTIONS) {
            showNetworkNotice("Waiting for the server; input queue is full", GLFW.glfwGetTime());
            return;
        }
        pendingGameActions.addLast(action);
    }

    /**
     * Clears the in-flight id only once the server reports it processed, since a snapshot whose
     * last processed id is below it is stale for that action. A snapshot always ends the wait
     * after a rejection. At most one queued action is then sent.
     */
    private void acknowledgeGameActionSnapshot(long lastProcessedActionId) {
        if (inFlightGameActionRequestId != 0
                && lastProcessedActionId >= inFlightGameActionRequestId) {
            inFlightGameActionRequestId = 0;
        }
        if (gameActionAwaitingFreshSnapshot) {
            gameActionAwaitingFreshSnapshot = false;
        }
        flushPendingGameAction();
    }

    /**
     * Rejections for anything other than the current in-flight id are ignored, so a late rejection
     * cannot release a newer request.
     */
    private void rememberRejectedGameAction(long requestId) {
        if (requestId <= 0 || requestId != inFlightGameActionRequestId) {
            return;
        }
        inFlightGameActionRequestId = 0;
        // Hold later actions until an authoritative snapshot arrives,
        // preserving their order.
        gameActionAwaitingFreshSnapshot = true;
    }

    /**
     * Sends one queued action per call. The rest wait for the next acknowledgement, keeping their
     * original order.
     */
    private void flushPendingGameAction() {
        if (inFlightGameActionRequestId != 0 || gameActionAwaitingFreshSnapshot) {
            return;
        }
        if (pendingGameActions.isEmpty()) {
            return;
        }
        sendPendingGameAction(pendingGameActions.removeFirst());
    }

    /**
     * Sentinels go back to -1 and all queued, in-flight and awaiting state is dropped, so nothing
     * carries over to a new session.
     */
    private void resetAuthoritativeActionTracking() {
        latestGameStateRevision = -1L;
        latestGameStateServerTick = -1L;
        lastPoseCorrectionSequence = -1L;
        localPlayerPoses.clear();
        pendingGameActions.clear();
        inFlightGameActionRequestId = 0L;
        gameActionAwaitingFreshSnapshot = false;
        pendingAuthoritativeFlyMode = null;
    }

    private static AuthProtocol.InventoryArea networkInventoryArea(
            InventorySlotRef.Area area
    ) {
        return switch (area) {
            case HOTBAR -> com.elrolia.net.AuthProtocol.InventoryArea.HOTBAR;
            case INVENTORY -> com.elrolia.net.AuthProtocol.InventoryArea.INVENTORY;
            case CRAFTING -> com.elrolia.net.AuthProtocol.InventoryArea.CRAFTING;
            case CRAFTING_RESULT ->
                    com.elrolia.net.AuthProtocol.InventoryArea.CRAFTING_RESULT;
            case CHEST -> com.elrolia.net.AuthProtocol.InventoryArea.CHEST;
            case COOKING_FUEL ->
                    com.elrolia.net.AuthProtocol.InventoryArea.COOKING_FUEL;
            case COOKING_INPUT ->
                    com.elrolia.net.AuthProtocol.InventoryArea.COOKING_INPUT;
            case COOKING_OUTPUT ->
                    com.elrolia.net.AuthProtocol.InventoryArea.COOKING_OUTPUT;
            case AMMO -> com.elrolia.net.AuthProtocol.InventoryArea.AMMO;
            case ARMOR -> com.elrolia.net.AuthProtocol.InventoryArea.ARMOR;
            case NONE -> com.elrolia.net.AuthProtocol.InventoryArea.NONE;
        };
    }

    /**
     * Authoritative time is the server anchor plus the local seconds elapsed since it arrived,
     * clamped at 0. Without a session, the local clock plus the configured offset is used.
     */
    private double currentWorldTimeSeconds(double now) {
        if (hasAuthenticatedSession() && authoritativeClockReceivedAt >= 0.0) {
            return Math.max(
                    0.0,
                    authoritativeWorldTimeAnchor + now - authoritativeClockReceivedAt
            );
        }
        return now + timeOffsetSeconds;
    }

    private boolean hasAuthenticatedSession() {
        return clientSession != null && clientSession.login().successful()
                && clientSession.isConnected();
    }

    /**
     * Offline play shows every suggestion. Online play shows them only to the ADMIN role.
     */
    private boolean showAdminCommandSuggestions() {
        return !hasAuthenticatedSession()
                || clientSession.login().roles().contains("ADMIN");
    }

    private void clearChat() {
        chatLines.clear();
        seenChatMessageIds.clear();
    }

    private void installChatHistory(List<AuthProtocol.ChatMessage> messages) {
        clearChat();
        for (AuthProtocol.ChatMessage message : messages) {
            // Historical lines get -1 as receive time, so they never show when the console is
            // closed.
            rememberChatMessage(message, -1.0, true);
        }
    }

    /**
     * Deduplicates by message id. Evicting the oldest beyond 100 lines also forgets its id, so
     * that message would be accepted again if resent.
     */
    private void rememberChatMessage(
            AuthProtocol.ChatMessage message,
            double receivedAtSeconds,
            boolean historical
    ) {
        if (message == null || !seenChatMessageIds.add(message.messageId())) {
            return;
        }
        chatLines.addLast(new ChatLine(
                message.messageId(),
                message.authorUsername() + ": " + message.text(),
                receivedAtSeconds,
                historical
        ));
        while (chatLines.size() > MAX_CHAT_LINES) {
            ChatLine removed = chatLines.removeFirst();
            seenChatMessageIds.remove(removed.messageId());
        }
    }

    /**
     * With the console open, up to 8 of the newest lines are shown, history included. Closed, up
     * to 5 live lines are shown, each at most 10 s old.
     */
    private List<String> visibleChatLines(double now) {
        int maximum = commandConsole.isOpen() ? 8 : 5;
        ArrayDeque<String> visible = new ArrayDeque<>(maximum);
        for (ChatLine line : chatLines) {
            if (!commandConsole.isOpen()
                    && (line.historical() || line.receivedAtSeconds() < 0.0
                    || now - line.receivedAtSeconds() > CHAT_VISIBLE_SECONDS)) {
                continue;
            }
            if (visible.size() == maximum) visible.removeFirst();
            visible.addLast(line.displayText());
        }
        return List.copyOf(visible);
    }

    /**
     * A null or blank message leaves the current notice and its start time untouched.
     */
    private void showNetworkNotice(String message, double now) {
        if (message == null || message.isBlank()) {
            return;
        }
        networkNotice = message;
        networkNoticeStartedAt = now;
    }

    private void showSpawnProtectionNotice() {
        showNetworkNotice(
                "A magical force is preventing you from changing the spawn.",
                GLFW.glfwGetTime()
        );
    }

    /**
     * Squared length with no square root, so compare it against a squared threshold.
     */
    private static float squaredDistance(
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz
    ) {
        float dx = ax - bx;
        float dy = ay - by;
        float dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The system property takes precedence over the environment variable, with loopback as
     * default. The value is stripped of surrounding whitespace.
     */
    private static String clientHost() {
        String configured = System.getProperty("elrolia.client.host");
        if (configured == null || configured.isBlank()) {
            configured = System.getenv("ELROLIA_SERVER_HOST");
        }
        return configured == null || configured.isBlank()
                ? "127.0.0.1"
                : configured.strip();
    }

    /**
     * The system property takes precedence over the environment variable, with 25565 as default.
     * Bad values throw while the object is built. A non-number fails with a wrapped
     * NumberFormatException, and a port outside 1-65535 throws directly.
     */
    private static int clientPort() {
        String configured = System.getProperty("elrolia.client.port");
        if (configured == null || configured.isBlank()) {
            configured = System.getenv("ELROLIA_SERVER_PORT");
        }
        if (configured == null || configured.isBlank()) return 25565;
        try {
            int parsed = Integer.parseInt(configured.strip());
            if (parsed < 1 || parsed > 65535) {
                throw new IllegalArgumentException("Client port is outside 1-65535");
            }
            return parsed;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Client port must be a number", exception);
        }
    }

    /**
     * TLS_SRV discovers the server through the endpoint's host name. When the expected TLS host is
     * set, it is passed on as well.
     */
    private ServerConnection serverConnectionFor(ServerEndpoint endpoint) {
        return switch (clientTransport) {
            case DIRECT -> ServerConnection.direct(endpoint);
            case TLS_SRV -> expectedTlsHost == null
                    ? ServerConnection.discoveredTls(endpoint.host())
                    : ServerConnection.discoveredTls(endpoint.host(), expectedTlsHost);
        };
    }

    /**
     * The value is trimmed and compared case-insensitively, and blank means direct. Any other
     * value throws while VoxelGame fields initialise, so the game stops before opening a window.
     */
    static ClientTransport configuredClientTransport() {
        String configured = System.getProperty("elrolia.client.transport", "direct");
        String normalized = configured == null ? "direct" : configured.strip().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "", "direct" -> ClientTransport.DIRECT;
            case "tls-srv" -> ClientTransport.TLS_SRV;
            default -> throw new IllegalArgumentException("Unsupported client transport "
                    + configured + ". Expected direct or tls-srv");
        };
    }

    /**
     * A blank property counts as unset and yields null.
     */
    private static String expectedTlsHost() {
        String configured = System.getProperty("elrolia.client.expectedTlsHost");
        return configured == null || configured.isBlank() ? null : configured.strip();
    }

    /**
     * Returns 0 when the point is on the start button and -1 otherwise.
     */
    private int startOptionAt(float x, float y) {
        if (startButtonBounds(0).contains(x, y)) {
            return 0;
        }
        return -1;
    }

    /**
     * The start button sits 43% of the height up from the bottom edge. It is at most 420 wide and
     * keeps 48 pixels of margin on each side. At 1280x720 this gives x 430, y 309.6, size 420x70.
     */
    private Rect startButtonBounds(int option) {
        float centerX = framebufferWidth * 0.5f;
        float buttonWidth = Math.min(420.0f, framebufferWidth - 96.0f);
        float buttonHeight = 70.0f;
        float buttonLeft = centerX - buttonWidth * 0.5f;
        float y = framebufferHeight * 0.43f;
        return new Rect(buttonLeft, y, buttonWidth, buttonHeight);
    }

    /**
     * Converts the GLFW cursor position from window coordinates to framebuffer pixels and flips y
     * so that 0 is the bottom edge, which is the space the button rectangles use. For example, a
     * 640x360 window with a 1280x720 framebuffer maps cursor (100, 60) to (200, 600).
     */
    private Point cursorFramebufferPoint() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            DoubleBuffer xBuffer = stack.mallocDouble(1);
            DoubleBuffer yBuffer = stack.mallocDouble(1);
            IntBuffer widthBuffer = stack.mallocInt(1);
            IntBuffer heightBuffer = stack.mallocInt(1);
            GLFW.glfwGetCursorPos(window, xBuffer, yBuffer);
            GLFW.glfwGetWindowSize(window, widthBuffer, heightBuffer);
            // Clamped to 1 so that a zero-sized window, such as a minimized one, cannot cause a
            // division by zero below.
            int windowWidth = Math.max(1, widthBuffer.get(0));
            int windowHeight = Math.max(1, heightBuffer.get(0));
            float x = (float) (xBuffer.get(0) * framebufferWidth / windowWidth);
            float y = (float) ((windowHeight - yBuffer.get(0)) * framebufferHeight / windowHeight);
            return new Point(x, y);
        }
    }

    /**
     * The order here matters. The seed and world are chosen first. Local state is then reset, and
     * any server game state is applied over those defaults. Only after that are chunks loaded
     * around the reset camera. Smoke-test hooks run last because they need the finished world and
     * camera.
     */
    private void startWorld(boolean loadExisting) {
        try {
            ElroLia preparedWorld = null;
            ChunkManager preparedChunkManager = null;
            boolean multiplayer = hasAuthenticatedSession();
            // The server's intro request is honoured once per login. After the first multiplayer
            // start sets the consumed flag, later starts in the same session ignore it.
            boolean serverRequestsIntro = multiplayer && !wizardIntroLoginDecisionConsumed
                    && clientSession.login().playWizardIntro();
            wizardIntroRequestedForWorld = shouldStartWizardIntroForWorld(multiplayer, serverRequestsIntro);
            if (multiplayer) {
                wizardIntroLoginDecisionConsumed = true;
            }
            long seed;
            if (multiplayer) {
                seed = clientSession.login().worldSeed();
                // A preloaded world is reused only if it was built from the same seed the server
                // sent. Otherwise it is discarded, which also closes its chunk manager.
                if (titlePreloadWorld != null && titlePreloadChunkManager != null && titlePreloadSeed == seed) {
                    preparedWorld = titlePreloadWorld;
                    preparedChunkManager = titlePreloadChunkManager;
                    // Ownership of the preloaded world and chunk manager passes to the game, so
                    // the preload fields are cleared without closing anything.
                    clearTitlePreloadWithoutClosing();
                } else {
                    discardTitlePreload();
                }
            } else if (canUseTitlePreload(loadExisting)) {
                if (loadExisting) {
                    seed = WorldSave.loadDefaultWorld();
                    if (seed == titlePreloadSeed) {
                        preparedWorld = titlePreloadWorld;
                        preparedChunkManager = titlePreloadChunkManager;
                        clearTitlePreloadWithoutClosing();
                    } else {
                        discardTitlePreload();
                    }
                } else {
                    // A new-world preload already picked its seed without saving it. The seed is
                    // written as the default world only now, when the player actually starts.
                    seed = titlePreloadSeed;
                    WorldSave.saveDefaultWorld(seed);
                    preparedWorld = titlePreloadWorld;
                    preparedChunkManager = titlePreloadChunkManager;
                    clearTitlePreloadWithoutClosing();
                }
            } else {
                discardTitlePreload();
                // This path runs without a matching preload, so the world is loaded or created
                // from disk directly.
                seed = loadExisting ? WorldSave.loadDefaultWorld() : WorldSave.createNewDefaultWorld();
            }
            loadWorldAvailable = !multiplayer;
            waterFlowScheduler.clear();
            world = preparedWorld != null ? preparedWorld : new ElroLia(seed);
            if (multiplayer) {
                applyRememberedAuthoritativeEdits(world);
            }
            double now = GLFW.glfwGetTime();
            wizardIntroActive = false;
            wizardIntroStartedAt = -1.0;
            wizardIntroSkyEventStarted = false;
            smokeVisibleChunkWarmupPending = false;
            aerialLifeLayer.prepareForWorld(now,
                    wizardIntroRequestedForWorld && !smokeSkipIntro && !stabilityProbe);
            // A fresh inventory replaces the old one. The screen controller was built with the
            // previous instance, so it must be given the new one immediately after.
            inventory = new Inventory(HOTBAR_SLOTS);
            if (smokeHotbarSlot >= 0) {
                inventory.hotbar().selectSlot(smokeHotbarSlot);
            }
            if (!smokeHeldItem.isEmpty()) {
                inventory.setHotbarSlot(inventory.hotbar().selectedSlot(), new ItemStack(ItemType.valueOf(smokeHeldItem), 16));
            }
            inventoryScreen.setInventory(inventory);
            inventoryOpen = false;
            clearOpenChestState();
            droppedItems.clear();
            projectileManager.clear();
            craterFireManager.reset();
            craterBossManager.reset(now);
            craterFirewallLocked = true;
            craterFirewallMessageStartedAt = -1.0;
            craterFirewallDroppedAt = -1.0;
            craterFirewallRevealAt = Double.POSITIVE_INFINITY;
            authoritativeBossInstanceActive = null;
            instanceTransitionSmokePuffs.clear();
            bossReminderShown = false;
            bossReminderStartedAt = -1.0;
            resetStabilityProbeMetrics();
            // The stability probe opens the crater firewall at once instead of waiting for the
            // normal unlock sequence.
            if (stabilityProbe) {
                craterFirewallLocked = false;
                craterFirewallDroppedAt = now;
                craterFirewallRevealAt = now;
            }
            pigManager.reset(world.seed());
            fireflyManager.reset(world.seed());
            chickenManager.reset(world.seed());
            placedBlockPreviews.clear();
            clearWaterPlacementPreviews();
            removedBlockMasks.clear();
            terrainExplosionJobs.clear();
            resetPlayerCamera();
            // Uses a zero time step, so mobs settle against the reset camera without any simulated
            // time passing.
            pigManager.update(world, camera, droppedItems, 0.0f, now);
            chickenManager.update(world, camera, droppedItems, 0.0f, now);
            // Applied after the local resets so that server state overrides the fresh defaults
            // rather than being wiped by them.
            if (multiplayer && latestGameState != null) {
                applyAuthoritativeGameState(latestGameState, now, true);
            }
            // Skips closing when the current manager is the one about to be adopted.
            if (chunkManager != null && chunkManager != preparedChunkManager) {
                chunkManager.close();
            }
            chunkManager = preparedChunkManager != null ? preparedChunkManager : new ChunkManager(RENDER_DISTANCE_CHUNKS, PRELOAD_DISTANCE_CHUNKS, CHUNK_UPLOADS_PER_FRAME);
            // Terrain under the camera is loaded synchronously when the manager is new, or when
            // the preload has not yet reached the spawn column. This keeps the player from
            // starting over empty space.
            if (preparedChunkManager == null
                    || !chunkManager.hasLoadedChunkAt(camera.position().x, camera.position().z)) {
                chunkManager.loadImmediate(world, camera.position().x, camera.position().z, INITIAL_SYNC_CHUNK_RADIUS);
            }
            updateChunksIfNeeded();
            currentBlockSelection = BlockSelection.empty();
            resetBlockBreaking();
            chestStorage.clear();
            campfireCookery.clear();
            // In multiplayer no chest is placed locally, but the location is still recorded so the
            // smoke chest hook has coordinates. Single-player placement overwrites y with the
            // reconciled value.
            rememberStarterChestLocation();
            if (!multiplayer && placeSpawnChest()) {
                stockSpawnChest();
            }
            if (!smokePlaceFlower.isEmpty()) {
                placeSmokeFlower(ElroLia.Block.valueOf(smokePlaceFlower));
            }
            if (smokePlaceCampfire) {
                placeSmokeCampfire();
            }
            if (smokeOpenCampfire) {
                openSmokeCampfireScreen();
            }
            if (smokeBreakPlacedWoodAtFrame >= 0) {
                placeSmokeWoodBlock();
            }
            if (!smokePlaceBlockAhead.isEmpty()) {
                placeSmokeBlockAhead(ElroLia.Block.valueOf(smokePlaceBlockAhead));
            }
            if (smokePlaceWaterAhead) {
                placeSmokeWaterAhead();
            }
            if (smokeHunger >= 0) {
                playerHunger.setCurrent(smokeHunger);
            }
            if (smokeTurnDegrees != 0.0f) {
                camera.rotate(smokeTurnDegrees, 0.0f);
            }
            double worldReadyAt = GLFW.glfwGetTime();
            // A visible-chunk warm-up replaces the intro. The skip flags below then cancel any
            // intro that did start.
            if (smokeWaitForVisibleChunks && smokeFrames > 0 && autoStartWorld) {
                smokeVisibleChunkWarmupPending = true;
                wizardIntroActive = false;
                wizardIntroStartedAt = -1.0;
            } else if (wizardIntroRequestedForWorld) {
                beginWizardIntro(worldReadyAt);
            }
            if (smokeSkipIntro || stabilityProbe) {
                wizardIntroRequestedForWorld = false;
                wizardIntroActive = false;
                wizardIntroStartedAt = -1.0;
            }
            gameState = GameState.PLAYING;
            input.setMouseCaptured(window, true);
            if (smokeOpenInventory) {
                openInventory();
            }
            if (smokeOpenChest) {
                openChestAt(spawnChestX, spawnChestY, spawnChestZ);
                openInventory(CraftingMode.PERSONAL);
            }
            if (!smokeThrowItem.isEmpty()) {
                droppedItems.throwFromPlayer(
                        new ItemStack(ItemType.valueOf(smokeThrowItem), 1),
                        camera.viewPosition(originScratch),
                        camera.forward(directionScratch),
                        GLFW.glfwGetTime()
                );
            }
            if (!smokeShootArrow.isEmpty()) {
                // Fires from 9 units to the right and 2.5 units above the eye, angled back toward
                // the left. The arrow therefore crosses the view instead of leaving along the line
                // of sight.
                Vector3f shotOrigin = camera.viewPosition(originScratch)
                        .fma(9.0f, camera.right(new Vector3f()))
                        .add(0.0f, 2.5f, 0.0f);
                Vector3f shotDirection = camera.forward(directionScratch)
                        .fma(-0.35f, camera.right(new Vector3f()))
                        .add(0.0f, 0.06f, 0.0f)
                        .normalize();
                projectileManager.spawnArrow(
                        shotOrigin,
                        shotDirection,
                        1.0f,
                        ItemType.valueOf(smokeShootArrow),
                        GLFW.glfwGetTime()
                );
            }
            updateWindowTitle();
        } catch (IOException exception) {
            // Any save-file failure becomes unchecked, with the message saying whether loading or
            // creating failed.
            throw new IllegalStateException("Unable to " + (loadExisting ? "load" : "create") + " world", exception);
        }
    }

    /**
     * Runs at most once until the preload is cleared. The started flag is set before any seed I/O.
     */
    private void beginTitlePreload() {
        if (titlePreloadStarted) {
            return;
        }
        try {
            titlePreloadStarted = true;
            boolean multiplayer = hasAuthenticatedSession();
            titlePreloadLoadExisting = !multiplayer && loadWorldAvailable;
            // A multiplayer preload follows the server seed. Single player either reads the saved
            // seed or proposes a new one without saving it.
            titlePreloadSeed = multiplayer
                    ? clientSession.login().worldSeed()
                    : titlePreloadLoadExisting ? WorldSave.readDefaultWorldSeed() : WorldSave.newDefaultWorldSeed();
            titlePreloadWorld = new ElroLia(titlePreloadSeed);
            if (multiplayer) {
                applyRememberedAuthoritativeEdits(titlePreloadWorld);
            }
            titlePreloadSpawnPosition = spawnPositionFor(titlePreloadWorld);
            titlePreloadChunkManager = new ChunkManager(RENDER_DISTANCE_CHUNKS, PRELOAD_DISTANCE_CHUNKS, CHUNK_UPLOADS_PER_FRAME);
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to prepare title screen world preload", exception);
        }
    }

    /**
     * Called while on the title screen. It streams chunks around the spawn point so that starting
     * a world can reuse them.
     */
    private void updateTitlePreload() {
        if (!titlePreloadStarted) {
            beginTitlePreload();
        }
        if (titlePreloadWorld == null || titlePreloadChunkManager == null || titlePreloadSpawnPosition == null) {
            return;
        }
        titlePreloadChunkManager.update(titlePreloadWorld, titlePreloadSpawnPosition.x, titlePreloadSpawnPosition.z);
    }

    /**
     * A preload made for "load existing" cannot serve "new world", or the reverse, because the
     * seeds are chosen differently.
     */
    private boolean canUseTitlePreload(boolean loadExisting) {
        return titlePreloadWorld != null
                && titlePreloadChunkManager != null
                && titlePreloadLoadExisting == loadExisting;
    }

    private void discardTitlePreload() {
        if (titlePreloadChunkManager != null) {
            titlePreloadChunkManager.close();
        }
        clearTitlePreloadWithoutClosing();
    }

    /**
     * Use this only when the chunk manager has been handed over, or when there is none. Otherwise
     * its resources are never closed.
     */
    private void clearTitlePreloadWithoutClosing() {
        titlePreloadWorld = null;
        titlePreloadChunkManager = null;
        titlePreloadSpawnPosition = null;
        titlePreloadSeed = 0;
        titlePreloadStarted = false;
        titlePreloadLoadExisting = false;
    }

    private void rememberStarterChestLocation() {
        spawnChestX = 0;
        spawnChestY = StarterChestPolicy.canonicalY(world);
        spawnChestZ = 3;
    }

    /**
     * Returns true only if a chest is actually present afterwards, and the caller stocks it only
     * in that case. The chunk column at (0, 3) is rebuilt only when reconciling changed blocks.
     */
    private boolean placeSpawnChest() {
        SpawnChestPlacement.Result placement = SpawnChestPlacement.reconcile(world, true);
        if (placement.worldChanged()) {
            queueChunkRebuildRegion(0, 3, 0, 3);
        }
        spawnChestX = 0;
        spawnChestY = placement.chestY();
        spawnChestZ = 3;
        return placement.chestPresent();
    }

    /**
     * Yaw is measured from +x toward +z, and pitch comes from the horizontal distance. A target
     * one unit away along +z at eye height gives yaw 90 and pitch 0.
     */
    private void aimCameraAt(Vector3f target) {
        Vector3f eye = camera.viewPosition(originScratch);
        float dx = target.x - eye.x;
        float dy = target.y - eye.y;
        float dz = target.z - eye.z;
        float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        camera.setRotation(
                (float) Math.toDegrees(Math.atan2(dz, dx)),
                (float) Math.toDegrees(Math.atan2(dy, horizontal))
        );
    }

    private void placeSmokeFlower(ElroLia.Block flower) {
        // The look direction is flattened onto the ground plane. When looking straight up or down
        // it falls back to +z so the normalize step never divides by zero.
        Vector3f forward = camera.forward(directionScratch);
        forward.y = 0.0f;
        if (forward.lengthSquared() <= 0.0001f) {
            forward.set(0.0f, 0.0f, 1.0f);
        }
        forward.normalize();
        // The target point is 6 world units ahead of the camera position (3.0f times 2.0f).
        int flowerX = ElroLia.worldToBlock(
                camera.position().x + forward.x * 3.0f * 2.0f
        );
        int flowerZ = ElroLia.worldToBlock(
                camera.position().z + forward.z * 3.0f * 2.0f
        );
        int groundY = world.highestSolidYAt(flowerX, flowerZ);
        // Grass goes above the highest solid block, and the flower goes on that grass.
        world.placeBlock(flowerX, groundY + 1, flowerZ, ElroLia.Block.GRASS);
        world.placeBlock(flowerX, groundY + 2, flowerZ, flower);
        queueChunkRebuildRegion(flowerX, flowerZ, flowerX, flowerZ);
        if (smokeFireflyVisit) {
            fireflyManager.queueForcedVisit(flowerX, groundY + 2, flowerZ);
        }
    }

    private void placeSmokeWoodBlock() {
        Vector3f forward = camera.forward(directionScratch);
        forward.y = 0.0f;
        if (forward.lengthSquared() <= 0.0001f) {
            forward.set(0.0f, 0.0f, 1.0f);
        }
        forward.normalize();
        // The target point is 8 world units ahead, so it is clear of the flower spot.
        int x = ElroLia.worldToBlock(
                camera.position().x + forward.x * 4.0f * 2.0f
        );
        int z = ElroLia.worldToBlock(
                camera.position().z + forward.z * 4.0f * 2.0f
        );
        int y = world.highestSolidYAt(x, z) + 1;
        // Coordinates are remembered only when placement succeeds, so the later scheduled break
        // targets a block that exists.
        if (world.placeBlock(x, y, z, ElroLia.Block.WOOD)) {
            addPlacedBlockPreview(x, y, z, ElroLia.Block.WOOD, GLFW.glfwGetTime());
            queueChunkRebuildRegion(x, z, x, z);
            smokeWoodBlockX = x;
            smokeWoodBlockY = y;
            smokeWoodBlockZ = z;
        }
    }

    /**
     * Smoke-test helper: places a row of three two-block-high columns a few blocks ahead of the camera.
     */
    private void placeSmokeBlockAhead(ElroLia.Block block) {
        Vector3f direction = camera.forward(directionScratch);
        direction.y = 0.0F;
        // Looking straight up or down leaves a near-zero horizontal vector, so it falls back to +Z
        // instead of normalizing zero into NaN.
        if (direction.lengthSquared() <= 0.0001F) {
            direction.set(0.0F, 0.0F, 1.0F);
        }
        direction.normalize();
        // This is the horizontal forward vector turned 90 degrees; the columns are spaced 2 world
        // units apart along it.
        float rightX = -direction.z;
        float rightZ = direction.x;
        // The centre is 3 * 2 = 6 world units ahead; facing +X from x = 10 gives centerX = 16.
        float centerX = camera.position().x + direction.x * 3.0F * 2.0F;
        float centerZ = camera.position().z + direction.z * 3.0F * 2.0F;
        for (int offset = -1; offset <= 1; offset++) {
            int blockX = ElroLia.worldToBlock(centerX + rightX * offset * 2.0F);
            int blockZ = ElroLia.worldToBlock(centerZ + rightZ * offset * 2.0F);
            int groundY = world.highestSolidYAt(blockX, blockZ);
            // Heights 1 and 2 above the top solid block give a two-high column.
            for (int y = 1; y <= 2; y++) {
                if (world.placeBlock(blockX, groundY + y, blockZ, block)) {
                    // The chunk mesh is rebuilt only for placements that succeeded.
                    queueChunkRebuildRegion(blockX, blockZ, blockX, blockZ);
                }
            }
        }
    }

    private void placeSmokeWaterAhead() {
        Vector3f direction = camera.forward(directionScratch);
        direction.y = 0.0F;
        if (direction.lengthSquared() <= 0.0001F) {
            direction.set(0.0F, 0.0F, 1.0F);
        }
        direction.normalize();
        int blockX = ElroLia.worldToBlock(
                camera.position().x + direction.x * 3.0F * 2.0F);
        int blockZ = ElroLia.worldToBlock(
                camera.position().z + direction.z * 3.0F * 2.0F);
        int blockY = world.highestSolidYAt(blockX, blockZ) + 1;
        // Water preview is added only when the target cell is air.
        if (world.blockAt(blockX, blockY, blockZ) == ElroLia.Block.AIR) {
            waterPlacementPreviews.addSpeculative(
                    blockX, blockY, blockZ, Long.MAX_VALUE,
                    waterMeshGenerationForBlock(blockX, blockZ), GLFW.glfwGetTime());
        }
    }

    private void breakSmokeWoodBlockIfDue() {
        if (smokeWoodBlockY == Integer.MIN_VALUE) {
            return;
        }
        // Exact equality means the break runs on a single frame only.
        if (renderedFrames == smokeBreakPlacedWoodAtFrame) {
            deleteSelectedBlocks(
                    BlockSelection.single(smokeWoodBlockX, smokeWoodBlockY, smokeWoodBlockZ, 0, 1, 0));
        }
    }

    private void openSmokeCampfireScreen() {
        int[] origin = null;
        int originY = 0;
        // This searches a 25 x 25 column square around the camera, checking only the cell above
        // the top solid block. The first hit in x-then-z order wins, and both loops stop.
        for (int x = ElroLia.worldToBlock(camera.position().x) - 12;
             x <= ElroLia.worldToBlock(camera.position().x) + 12; x++) {
            for (int z = ElroLia.worldToBlock(camera.position().z) - 12;
                 z <= ElroLia.worldToBlock(camera.position().z) + 12; z++) {
                int y = world.highestSolidYAt(x, z) + 1;
                if (world.blockAt(x, y, z) == ElroLia.Block.CAMPFIRE) {
                    // The station is looked up by the campfire origin rather than the block that
                    // was hit; Y stays at the height found.
                    origin = new int[]{campfireOriginX(x, y, z), campfireOriginZ(x, y, z)};
                    originY = y;
                    break;
                }
            }
            if (origin != null) {
                break;
            }
        }
        if (origin == null) {
            return;
        }
        CampfireCookery.Station station = campfireCookery.stationAt(origin[0], originY, origin[1]);
        // Slots 0 to 2 are overwritten, whatever they held before.
        station.slots()[0] = new ItemStack(ItemType.COAL, 3);
        if (smokeCampfireIron) {
            station.slots()[1] = new ItemStack(ItemType.RAW_IRON, 5);
            station.slots()[2] = new ItemStack(ItemType.IRON_INGOT, 2);
        } else {
            station.slots()[1] = new ItemStack(ItemType.RAW_MEAT, 5);
            station.slots()[2] = new ItemStack(ItemType.COOKED_MEAT, 2);
        }
        openCampfireInventoryAt(origin[0], originY, origin[1]);
    }

    private void placeSmokeCampfire() {
        Vector3f direction = camera.forward(directionScratch);
        direction.y = 0.0F;
        if (direction.lengthSquared() <= 0.0001F) {
            direction.set(0.0F, 0.0F, 1.0F);
        }
        direction.normalize();
        // The centre is 5 * 2 = 10 world units ahead. A 5 x 5 block area around it is tried until
        // one placement succeeds.
        int centerX = ElroLia.worldToBlock(
                camera.position().x + direction.x * 5.0F * 2.0F);
        int centerZ = ElroLia.worldToBlock(
                camera.position().z + direction.z * 5.0F * 2.0F);
        for (int x = centerX - 2; x <= centerX + 2; x++) {
            for (int z = centerZ - 2; z <= centerZ + 2; z++) {
                int y = world.highestSolidYAt(x, z) + 1;
                if (world.placeCampfire(x, y, z)) {
                    // The rebuild spans x..x+1 and z..z+1. The camera is then moved to the x+1
                    // block edge, two rows past z, at walking eye height.
                    queueChunkRebuildRegion(x, z, x + 1, z + 1);
                    camera.position().set(
                            ElroLia.blockToWorld(x + 1),
                            world.walkEyeHeightAt(
                                    ElroLia.blockToWorld(x + 1),
                                    ElroLia.blockCenterToWorld(z + 2)),
                            ElroLia.blockCenterToWorld(z + 2));
                    return;
                }
            }
        }
    }

    private void stockSpawnChest() {
        ItemStack[] chest = chestStorage.contentsAt(spawnChestX, spawnChestY, spawnChestZ);
        int slot = 0;
        // The chest must have at least seven slots for these fixed stacks.
        chest[slot++] = new ItemStack(ItemType.WOOD_PICK, 1);
        chest[slot++] = new ItemStack(ItemType.BOW, 1);
        chest[slot++] = new ItemStack(ItemType.ARROW, 64);
        chest[slot++] = new ItemStack(ItemType.WOOD, 50);
        chest[slot++] = new ItemStack(ItemType.STICK, 50);
        chest[slot++] = new ItemStack(ItemType.LADDER, 50);
        chest[slot++] = new ItemStack(ItemType.MAGICAL_ARROW, 1);
        // The remaining slots get one of each non-flower item until the chest is full, so types
        // already stocked above can appear again.
        for (int itemIndex = 0; itemIndex < ItemType.inventoryItemCount() && slot < chest.length; itemIndex++) {
            ItemType type = ItemType.inventoryItemAt(itemIndex);
            if (!type.isFlower()) {
                chest[slot++] = new ItemStack(type, 1);
            }
        }
    }

    private boolean handleCommandConsole() {
        if (commandConsole.isOpen()) {
            String command = commandConsole.update(input);
            // Mouse capture is restored only on the frame the console closed itself.
            if (!commandConsole.isOpen()) {
                input.setMouseCaptured(window, mouseCapturedBeforeCommand);
            }
            // Null or empty input is ignored. Text starting with "/" runs locally, and anything
            // else is chat, which needs an authenticated session.
            if (command != null && !command.isEmpty()) {
                if (command.startsWith("/")) {
                    executeCommand(command);
                } else if (hasAuthenticatedSession()) {
                    try {
                        clientSession.sendChat(command);
                    } catch (IllegalArgumentException exception) {
                        showNetworkNotice(exception.getMessage(), GLFW.glfwGetTime());
                    }
                } else {
                    showNetworkNotice("Player chat requires a server connection", GLFW.glfwGetTime());
                }
            }
            // While the console is open, every frame reports the input as consumed.
            return true;
        }

        // T does not open the console over the inventory.
        if (inventoryOpen) {
            return false;
        }
        if (input.wasPressed(GLFW.GLFW_KEY_T)) {
            mouseCapturedBeforeCommand = input.isMouseCaptured();
            input.setMouseCaptured(window, false);
            GLFW.glfwFocusWindow(window);
            // Pending typed characters are discarded so the T press is not typed into the console.
            input.consumeTypedCharacters();
            commandConsole.open();
            return true;
        }
        return false;
    }

    private boolean handleInventoryOverlay() {
        if (inventoryOpen) {
            // While the inventory is open, Escape or E closes it, and every other input is
            // swallowed.
            if (input.wasPressed(GLFW.GLFW_KEY_ESCAPE) || input.wasPressed(GLFW.GLFW_KEY_E)) {
                closeInventory();
                return true;
            }
            if (input.wasMousePressed(GLFW.GLFW_MOUSE_BUTTON_LEFT)) {
                handleInventoryClick(cursorFramebufferPoint(), false);
            } else if (input.wasMousePressed(GLFW.GLFW_MOUSE_BUTTON_RIGHT)) {
                handleInventoryClick(cursorFramebufferPoint(), true);
            }
            return true;
        }

        if (input.wasPressed(GLFW.GLFW_KEY_E)) {
            openInventory();
            return true;
        }
        return false;
    }

    private void openInventory() {
        openInventory(CraftingMode.PERSONAL);
    }

    private void openWorkbenchInventory() {
        openInventory(CraftingMode.WORKBENCH);
    }

    private void openInventory(CraftingMode mode) {
        if (mode == CraftingMode.WORKBENCH) {
            inventoryScreen.useWorkbenchCraftingGrid();
        } else {
            inventoryScreen.usePersonalCraftingGrid();
        }
        inventoryOpen = true;
        // The capture state is saved before release so closeInventory can restore it.
        mouseCapturedBeforeInventory = input.isMouseCaptured();
        input.setMouseCaptured(window, false);
        input.consumeTypedCharacters();
        GLFW.glfwFocusWindow(window);
        // The block selection and any mining in progress are cleared so neither continues behind
        // the overlay.
        currentBlockSelection = BlockSelection.empty();
        resetBlockBreaking();
    }

    private void closeInventory() {
        // Online, the server handles the close. Offline, carried and crafting items are returned
        // and chest and campfire views are closed locally.
        if (hasAuthenticatedSession()) {
            sendGameAction(AuthProtocol.ActionKind.INVENTORY_CLOSE);
        } else {
            inventoryScreen.closeAndReturnItems();
            inventoryScreen.closeChest();
            inventoryScreen.closeCampfire();
        }
        clearOpenChestState();
        inventoryOpen = false;
        input.setMouseCaptured(window, mouseCapturedBeforeInventory);
        input.consumeTypedCharacters();
        currentBlockSelection = BlockSelection.empty();
        resetBlockBreaking();
    }

    private void handleInventoryClick(Point cursor, boolean rightClick) {
        InventorySlotRef hit;
        if (inventoryScreen.hasChestOpen()) {
            hit = CommandOverlay.chestHitAt(cursor.x(), cursor.y(), framebufferWidth, framebufferHeight);
        } else if (inventoryScreen.hasCampfireOpen()) {
            hit = CommandOverlay.campfireHitAt(cursor.x(), cursor.y(), framebufferWidth, framebufferHeight);
        } else {
            hit = CommandOverlay.inventoryHitAt(
                    cursor.x(), cursor.y(), framebufferWidth, framebufferHeight, inventoryScreen.craftingGrid()
            );
        }
        // Only a miss outside the panel throws the carried stack; a miss inside the panel still
        // goes to the click handler.
        if (hit.area() == InventorySlotRef.Area.NONE && clickIsOutsideInventoryPanel(cursor)) {
            throwCarriedStack(rightClick);
            return;
        }
        boolean shiftClick = input.isDown(GLFW.GLFW_KEY_LEFT_SHIFT) || input.isDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
        if (hasAuthenticatedSession()) {
            // Bit 0 is right click and bit 1 is shift, so shift plus right click sends 3.
            int flags = (rightClick ? 1 : 0) | (shiftClick ? 2 : 0);
            sendGameAction(AuthProtocol.ActionKind.INVENTORY_CLICK, networkInventoryArea(hit.area()),
                    hit.slot(), flags, 0, 0, 0, 0, 0, 0);
        } else {
            inventoryScreen.click(hit, rightClick, shiftClick);
        }
    }

    private boolean clickIsOutsideInventoryPanel(Point cursor) {
        if (inventoryScreen.hasChestOpen()) {
            return !CommandOverlay.chestPanelContains(cursor.x(), cursor.y(), framebufferWidth, framebufferHeight);
        }
        if (inventoryScreen.hasCampfireOpen()) {
            return !CommandOverlay.campfirePanelContains(cursor.x(), cursor.y(), framebufferWidth, framebufferHeight);
        }
        return !CommandOverlay.inventoryPanelContains(
                cursor.x(), cursor.y(), framebufferWidth, framebufferHeight, inventoryScreen.craftingGrid()
        );
    }

    private void throwCarriedStack(boolean rightClick) {
        if (hasAuthenticatedSession()) {
            // Bit 2 asks for a single item.
            sendGameAction(AuthProtocol.ActionKind.DROP_ITEM, AuthProtocol.InventoryArea.NONE,
                    -1, rightClick ? 4 : 0, 0, 0, 0, 0, 0, 0);
            return;
        }
        ItemStack thrown = inventoryScreen.takeCarriedForDrop(rightClick);
        if (thrown.isEmpty()) {
            return;
        }
        droppedItems.throwFromPlayer(
                thrown, camera.viewPosition(originScratch), camera.forward(directionScratch), GLFW.glfwGetTime()
        );
    }

    private void executeCommand(String command) {
        String normalizedCommand = command.trim();
        if ("/fly".equalsIgnoreCase(normalizedCommand)) {
            // Only online players need the ADMIN role; offline, /fly always toggles.
            if (hasAuthenticatedSession() && !clientSession.login().roles().contains("ADMIN")) {
                showNetworkNotice("Fly mode is restricted to server administrators", GLFW.glfwGetTime());
            } else {
                setFlyCommandEnabled(!flyCommandEnabled);
            }
        } else if ("/day".equalsIgnoreCase(normalizedCommand)) {
            if (hasAuthenticatedSession()) {
                sendGameAction(AuthProtocol.ActionKind.ADMIN_DAY);
            } else {
                // Offline, only the local time offset changes; online, the server is asked
                // instead.
                timeOffsetSeconds = DayNightCycle.timeOffsetForNineAm(GLFW.glfwGetTime());
            }
        } else if ("/night".equalsIgnoreCase(normalizedCommand)) {
            if (hasAuthenticatedSession()) {
                sendGameAction(AuthProtocol.ActionKind.ADMIN_NIGHT);
            } else {
                timeOffsetSeconds = DayNightCycle.timeOffsetForMoonrise(GLFW.glfwGetTime());
            }
        } else if ("/perf".equalsIgnoreCase(normalizedCommand)) {
            boolean visible = frameProfiler.toggleOverlayVisible();
            System.out.println("Performance overlay " + (visible ? "enabled" : "disabled"));
        } else {
            // The untrimmed command is echoed.
            System.out.println("Unknown command: " + command);
        }
    }

    private void handleToggles() {
        if (input.wasPressed(GLFW.GLFW_KEY_ESCAPE)) {
            input.setMouseCaptured(window, !input.isMouseCaptured());
        }

        // F toggles flight only after /fly has enabled it.
        if (input.wasPressed(GLFW.GLFW_KEY_F) && flyCommandEnabled) {
            requestFlyMode(!camera.isFlyMode());
        }
        if (input.wasPressed(GLFW.GLFW_KEY_SPACE)) {
            double now = GLFW.glfwGetTime();
            boolean flyToggledWithSpace = false;
            // A second space tap within 0.32 s toggles fly mode; otherwise a jump is buffered briefly.
            if (lastSpaceTapTime >= 0.0 && now - lastSpaceTapTime <= SPACE_DOUBLE_TAP_SECONDS) {
                if (flyCommandEnabled) {
                    requestFlyMode(!camera.isFlyMode());
                    spacePressUsedForFlyToggle = true;
                    flyToggledWithSpace = true;
                }
                // Clearing the tap means a third quick tap starts a new pair instead of toggling
                // again. It is cleared even when flight is not enabled.
                lastSpaceTapTime = -1.0;
            } else {
                lastSpaceTapTime = now;
            }

            // A tap at 10.00 s buffers a jump until 10.16 s; no jump is buffered while flying or
            // when the tap toggled flight.
            if (!flyToggledWithSpace && !camera.isFlyMode()) {
                jumpBufferedUntil = now + JUMP_BUFFER_SECONDS;
            }
        }
    }

    private void handleItemThrowing() {
        // Q is ignored when the mouse is free, on a right-click frame or while the left button is
        // held.
        if (!input.isMouseCaptured() || input.wasMousePressed(GLFW.GLFW_MOUSE_BUTTON_RIGHT) || input.isMouseDown(GLFW.GLFW_MOUSE_BUTTON_LEFT)) {
            return;
        }
        if (!input.wasPressed(GLFW.GLFW_KEY_Q)) {
            return;
        }

        int selectedSlot = inventory.hotbar().selectedSlot();
        // The stack is read before removal so its item type is still known for the dropped copy.
        ItemStack selectedStack = inventory.stackForHotbarSlot(selectedSlot);
        if (selectedStack.isEmpty()) {
            return;
        }
        if (hasAuthenticatedSession()) {
            // Bit 2 asks for a single item.
            sendGameAction(AuthProtocol.ActionKind.DROP_ITEM, AuthProtocol.InventoryArea.HOTBAR,
                    selectedSlot, 4, 0, 0, 0, 0, 0, 0);
            return;
        }

        // A drop spawns only if one item was actually removed.
        if (inventory.removeFromHotbarSlot(selectedSlot, 1)) {
            droppedItems.throwFromPlayer(
                    new ItemStack(selectedStack.item(), 1),
                    camera.viewPosition(originScratch),
                    camera.forward(directionScratch),
                    GLFW.glfwGetTime()
            );
        }
    }

    private void handleHotbarInput() {
        for (int i = 0; i < HOTBAR_KEYS.length; i++) {
            // A number key wins, and the early return leaves scroll unread on that frame.
            if (input.wasPressed(HOTBAR_KEYS[i])) {
                inventory.hotbar().selectSlot(i);
                if (hasAuthenticatedSession()) {
                    sendGameAction(AuthProtocol.ActionKind.SELECT_HOTBAR, AuthProtocol.InventoryArea.HOTBAR,
                            i, 0, 0, 0, 0, 0, 0, 0);
                }
                return;
            }
        }

        double scrollY = input.consumeScrollY();
        if (Math.abs(scrollY) < 0.01) {
            return;
        }
        // Scroll of 0.4 gives 1 step and 2.6 gives 3; anything under 0.01 was ignored above.
        // Positive scroll moves forward.
        int steps = Math.max(1, (int) Math.round(Math.abs(scrollY)));
        inventory.hotbar().selectRelative(scrollY > 0.0 ? steps : -steps);
        if (hasAuthenticatedSession()) {
            // The resulting slot is sent, not the scroll delta.
            sendGameAction(AuthProtocol.ActionKind.SELECT_HOTBAR, AuthProtocol.InventoryArea.HOTBAR,
                    inventory.hotbar().selectedSlot(), 0, 0, 0, 0, 0, 0, 0);
        }
    }

    private void updateCamera(float deltaSeconds) {
        updateCamera(deltaSeconds, true);
    }

    private void updateCamera(float deltaSeconds, boolean allowInput) {
        if (allowInput && input.isMouseCaptured()) {
            float sensitivity = MOUSE_SENSITIVITY;
            float yawDelta = (float) input.consumeMouseDeltaX() * sensitivity;
            float pitchDelta = (float) -input.consumeMouseDeltaY() * sensitivity;
            // With a smoke run and a fixed yaw the camera does not turn. Mouse deltas are still
            // consumed, so they do not pile up.
            if (smokeFrames <= 0 || Float.isNaN(smokeCameraYawDegrees)) {
                camera.rotate(yawDelta, pitchDelta);
            }
        }

        // A wind launch takes over movement for the frame. Boundary, crouch offset and the
        // fly-toggle flag still get updated, as on every exit path.
        if (updateBossWindLaunch(deltaSeconds, GLFW.glfwGetTime())) {
            enforceWorldBoundary();
            updateCrouchViewOffset(deltaSeconds, allowInput);
            // spacePressUsedForFlyToggle is cleared on every exit, so it lasts at most one frame.
            spacePressUsedForFlyToggle = false;
            return;
        }

        float speed;
        if (camera.isFlyMode()) {
            // Fly speed is 30, doubled to 60 with shift. Walking uses 3 crouched, 11 sprinting and
            // 6 otherwise.
            speed = WALK_SPEED * FLY_SPEED_MULTIPLIER;
            if (allowInput && input.isDown(GLFW.GLFW_KEY_LEFT_SHIFT)) {
                speed *= FLY_SHIFT_SPEED_MULTIPLIER;
            }
        } else {
            if (allowInput && isCrouching()) {
                speed = WALK_SPEED * CROUCH_SPEED_MULTIPLIER;
            } else if (allowInput && input.isDown(GLFW.GLFW_KEY_LEFT_SHIFT)) {
                speed = SPRINT_SPEED;
            } else {
                speed = WALK_SPEED;
            }
        }
        Vector3f movement = movementScratch.zero();
        Vector3f forward = camera.flatForward(forwardScratch);
        Vector3f right = camera.right(rightScratch);
        // Dropping y keeps strafing horizontal when the camera rolls or pitches. It must be
        // re-normalized afterwards.
        right.y = 0.0f;
        right.normalize();

        if (allowInput && input.isDown(GLFW.GLFW_KEY_W)) movement.add(forward);
        if (allowInput && input.isDown(GLFW.GLFW_KEY_S)) movement.sub(forward);
        if (allowInput && input.isDown(GLFW.GLFW_KEY_D)) movement.add(right);
        if (allowInput && input.isDown(GLFW.GLFW_KEY_A)) movement.sub(right);

        if (camera.isFlyMode()) {
            sprintingWithWalkingInput = false;
            if (movement.lengthSquared() > 0.0f) {
                // Normalized first so diagonal input is not faster. W plus D has length about 1.41
                // before normalizing.
                camera.position().add(movement.normalize().mul(speed * deltaSeconds));
            }

            float vertical = 0.0f;
            if (allowInput && input.isDown(GLFW.GLFW_KEY_SPACE)) vertical += 1.0f;
            if (allowInput && input.isDown(GLFW.GLFW_KEY_LEFT_CONTROL)) vertical -= 1.0f;
            camera.position().y += vertical * speed * deltaSeconds;
        } else {
            boolean hasWalkingInput = movement.lengthSquared() > 0.0f;
            if (hasWalkingInput) {
                walkingMoveDirection.set(movement).normalize();
                sprintingWithWalkingInput = input.isDown(GLFW.GLFW_KEY_LEFT_SHIFT);
            } else {
                walkingMoveDirection.zero();
                sprintingWithWalkingInput = false;
            }

            double now = GLFW.glfwGetTime();
            // Direction and sprint flag are already recorded for this frame before a mantle can
            // return early.
            if (advanceLadderMantle(deltaSeconds, now)) {
                enforceWorldBoundary();
                updateCrouchViewOffset(deltaSeconds, allowInput);
                spacePressUsedForFlyToggle = false;
                return;
            }

            if (hasWalkingInput) {
                movement.normalize().mul(speed * deltaSeconds);
                if (activeClimbableLadder() != null) {
                    // Ladder movement is capped at 3.0 units per second. At 60 fps, delta 0.0167
                    // gives a 0.05 cap, which halves the normal walking step of 0.1.
                    float maxLadderStep = LADDER_HORIZONTAL_SPEED * deltaSeconds;
                    if (movement.lengthSquared() > maxLadderStep * maxLadderStep) {
                        movement.normalize().mul(maxLadderStep);
                    }
                }
                applyWalkingMovement(movement);
            }
            applyWaterCurrentPush(deltaSeconds);
            // Ladder movement replaces the normal height update for any frame in which it returns
            // true.
            if (!updateLadderMovement(deltaSeconds, now, allowInput)) {
                updateWalkingHeight(deltaSeconds, allowInput);
            }
        }
        enforceWorldBoundary();
        // The eye-height clamp applies only with an authenticated session and runs after the
        // boundary push. The early-return paths above skip it.
        if (hasAuthenticatedSession()) {
            camera.position().y = clamp(camera.position().y, PlayableWorldBounds.minimumEyeWorldY(),
                    PlayableWorldBounds.maximumEyeWorldY());
        }
        updateCrouchViewOffset(deltaSeconds, allowInput);
        spacePressUsedForFlyToggle = false;
    }

    private void updateBlockSelection() {
        // Without a captured mouse nothing is selected.
        if (!input.isMouseCaptured()) {
            currentBlockSelection = BlockSelection.empty();
            return;
        }
        currentBlockSelection = findBlockSelection();
    }

    private BlockSelection findBlockSelection() {
        ItemType held = heldItem();
        if (held.isBucket()) {
            // Bucket aiming uses a separate raycaster that starts at camera.position(), not
            // viewPosition(). Only the empty BUCKET lets water stop the ray.
            return findBucketBlockSelection(held == ItemType.BUCKET);
        }

        Vector3f origin = camera.viewPosition(originScratch);
        Vector3f direction = camera.forward(directionScratch);
        // A near-zero forward vector gives no selection instead of normalizing garbage.
        if (direction.lengthSquared() <= 1.0e-6f) return BlockSelection.empty();
        direction.normalize();

        int blockX = ElroLia.worldToBlock(origin.x);
        int blockY = ElroLia.worldToBlock(origin.y);
        int blockZ = ElroLia.worldToBlock(origin.z);
        int stepX = rayStep(direction.x);
        int stepY = rayStep(direction.y);
        int stepZ = rayStep(direction.z);

        float tMaxX = firstVoxelBoundaryDistance(origin.x, direction.x, blockX, stepX);
        float tMaxY = firstVoxelBoundaryDistance(origin.y, direction.y, blockY, stepY);
        float tMaxZ = firstVoxelBoundaryDistance(origin.z, direction.z, blockZ, stepZ);
        // Each cell crossing costs 2.0 / |component| of ray distance, so this assumes blocks two
        // world units wide, matching the 2.0 scale used for the shapes below. For example,
        // direction.x = 0.5 gives tDeltaX = 4.0. Change both together if the block size changes.
        float tDeltaX = stepX == 0 ? Float.POSITIVE_INFINITY : ElroLia.BLOCK_SIZE / Math.abs(direction.x);
        float tDeltaY = stepY == 0 ? Float.POSITIVE_INFINITY : ElroLia.BLOCK_SIZE / Math.abs(direction.y);
        float tDeltaZ = stepZ == 0 ? Float.POSITIVE_INFINITY : ElroLia.BLOCK_SIZE / Math.abs(direction.z);

        float traveled = 0.0f;
        // Reach is bounded twice: by 12.001 units of travel and by 512 steps, the latter in case
        // rounding stalls progress.
        for (int step = 0; step < 512 && traveled <= 12.001f; step++) {
            float nextBoundary = Math.min(tMaxX, Math.min(tMaxY, tMaxZ));

            RayBoxHit hit = blockSelectionHit(origin, direction, blockX, blockY, blockZ, blockSelectionHitScratch);
            // A hit counts only if it lies before the ray leaves the current cell (with 0.001
            // slack). This way a nearer cell always wins over a shape found further along.
            if (hit != null && hit.distance() <= 12.001f && hit.distance() <= nextBoundary + BLOCK_SELECTION_EPSILON) {
                return buildBlockSelection(blockX, blockY, blockZ, hit.normalX(), hit.normalY(), hit.normalZ());
            }
            // nextBoundary is infinite only when all three steps are zero, so the ray cannot leave
            // this cell.
            if (!Float.isFinite(nextBoundary)) break;

            boolean advanced = false;
            // Every axis whose boundary ties the nearest one within 0.001 advances in the same
            // step. A ray through an edge or corner therefore moves diagonally instead of visiting
            // a neighbour it only grazes.
            if (stepX != 0 && tMaxX <= nextBoundary + BLOCK_SELECTION_EPSILON) {
                blockX += stepX;
                tMaxX += tDeltaX;
                advanced = true;
            }
            if (stepY != 0 && tMaxY <= nextBoundary + BLOCK_SELECTION_EPSILON) {
                blockY += stepY;
                tMaxY += tDeltaY;
                advanced = true;
            }
            if (stepZ != 0 && tMaxZ <= nextBoundary + BLOCK_SELECTION_EPSILON) {
                blockZ += stepZ;
                tMaxZ += tDeltaZ;
                advanced = true;
            }
            if (!advanced) break;

            traveled = Math.max(0.0f, nextBoundary);
        }
        return BlockSelection.empty();
    }

    private BlockSelection findBucketBlockSelection(boolean waterBlocksRay) {
        Vector3f origin = camera.position();
        Vector3f direction = camera.forward(directionScratch);
        VoxelInteractionRaycaster.Hit hit = VoxelInteractionRaycaster.firstHit(
                world,
                origin.x,
                origin.y,
                origin.z,
                direction.x,
                direction.y,
                direction.z,
                BLOCK_DELETE_REACH,
                waterBlocksRay);
        if (hit == null) return BlockSelection.empty();
        return buildBlockSelection(hit.x(), hit.y(), hit.z(), hit.normalX(), hit.normalY(), hit.normalZ());
    }

    private float firstVoxelBoundaryDistance(float origin, float direction, int block, int step) {
        if (step == 0) return Float.POSITIVE_INFINITY;
        float boundary = ElroLia.blockToWorld(step > 0 ? block + 1 : block);
        // Clamped at 0 so rounding cannot give a negative distance when the origin lies on a
        // boundary.
        return Math.max(0.0f, (boundary - origin) / direction);
    }

    private int rayStep(float axisDirection) {
        if (axisDirection > 0.0f) return 1;
        if (axisDirection < 0.0f) return -1;
        return 0;
    }

    private RayBoxHit blockSelectionHit(Vector3f origin, Vector3f direction, int x, int y, int z, RayBoxHit destination) {
        ElroLia.Block block = world.blockAt(x, y, z);
        if (block == ElroLia.Block.LADDER) {
            return ladderSelectionHit(origin, direction, x, y, z, destination);
        }
        if (block.isFlower()) {
            float scale = ElroLia.BLOCK_SIZE;
            return rayBoxHit(origin, direction,
                    ElroLia.blockToWorld(x) + 0.16f * scale,
                    ElroLia.blockToWorld(y),
                    ElroLia.blockToWorld(z) + 0.16f * scale,
                    ElroLia.blockToWorld(x + 1) - 0.16f * scale,
                    ElroLia.blockToWorld(y) + 0.74f * scale,
                    ElroLia.blockToWorld(z + 1) - 0.16f * scale,
                    BLOCK_DELETE_REACH,
                    destination) ? destination : null;
        }
        if (block == ElroLia.Block.COCONUT) {
            float scale = ElroLia.BLOCK_SIZE;
            return rayBoxHit(origin, direction,
                    ElroLia.blockToWorld(x) + 0.14f * scale,
                    ElroLia.blockToWorld(y) + 0.14f * scale,
                    ElroLia.blockToWorld(z) + 0.14f * scale,
                    ElroLia.blockToWorld(x + 1) - 0.14f * scale,
                    ElroLia.blockToWorld(y + 1) - 0.14f * scale,
                    ElroLia.blockToWorld(z + 1) - 0.14f * scale,
                    BLOCK_DELETE_REACH,
                    destination) ? destination : null;
        }
        if (block == ElroLia.Block.CAMPFIRE) {
            float scale = ElroLia.BLOCK_SIZE;
            return rayBoxHit(origin, direction,
                    ElroLia.blockToWorld(x),
                    ElroLia.blockToWorld(y),
                    ElroLia.blockToWorld(z),
                    ElroLia.blockToWorld(x + 1),
                    ElroLia.blockToWorld(y) + 0.26f * scale,
                    ElroLia.blockToWorld(z + 1),
                    BLOCK_DELETE_REACH,
                    destination) ? destination : null;
        }
        if (!block.isSolid()) return null;

        return rayBoxHit(origin, direction,
                ElroLia.blockToWorld(x),
                ElroLia.blockToWorld(y),
                ElroLia.blockToWorld(z),
                ElroLia.blockToWorld(x + 1),
                ElroLia.blockToWorld(y + 1),
                ElroLia.blockToWorld(z + 1),
                BLOCK_DELETE_REACH,
                destination) ? destination : null;
    }

    private RayBoxHit ladderSelectionHit(Vector3f origin, Vector3f direction, int x, int y, int z, RayBoxHit destination) {
        ElroLia.LadderFacing facing = world.ladderFacingAt(x, y, z);
        int facingX = facing.normalX();
        int facingZ = facing.normalZ();
        // Any facing that is not exactly one horizontal unit axis falls back to +Z.
        if (Math.abs(facingX) + Math.abs(facingZ) != 1) {
            facingX = 0;
            facingZ = 1;
        }

        float minX = ElroLia.blockToWorld(x);
        float maxX = ElroLia.blockToWorld(x + 1);
        float minY = ElroLia.blockToWorld(y);
        float maxY = ElroLia.blockToWorld(y + 1);
        float minZ = ElroLia.blockToWorld(z);
        float maxZ = ElroLia.blockToWorld(z + 1);
        float scale = ElroLia.BLOCK_SIZE;
        float selectionPadding = LADDER_SELECT_PADDING;
        float railMinY = minY + 0.08f * scale;
        float railMaxY = maxY - 0.08f * scale;
        float railHalf = 0.032f * scale + selectionPadding;
        float rungHalf = 0.026f * scale + selectionPadding;
        boolean found = false;

        // The selectable plate is 0.10 thick and sits 0.08 in from the side the ladder faces. For
        // facingX = 1 in a block starting at x = 0, it spans 0.08 to 0.18, padded to 0.06 to 0.20.
        if (facingX != 0) {
            float plateMin = facingX > 0
                    ? minX + LADDER_SELECT_WALL_OFFSET
                    : maxX - LADDER_SELECT_WALL_OFFSET - LADDER_SELECT_DEPTH;
            float plateMax = plateMin + LADDER_SELECT_DEPTH;
            found = considerLadderPartHit(origin, direction,
                    plateMin - selectionPadding, railMinY - selectionPadding, minZ + 0.23f * scale - railHalf,
                    plateMax + selectionPadding, railMaxY + selectionPadding, minZ + 0.23f * scale + railHalf,
                    facingX, facingZ, destination, found);
            found = considerLadderPartHit(origin, direction,
                    plateMin - selectionPadding, railMinY - selectionPadding, minZ + 0.77f * scale - railHalf,
                    plateMax + selectionPadding, railMaxY + selectionPadding, minZ + 0.77f * scale + railHalf,
                    facingX, facingZ, destination, found);
            for (float rungFraction : LADDER_SELECT_RUNG_FRACTIONS) {
                float rungY = minY + rungFraction * scale;
                found = considerLadderPartHit(origin, direction,
                        plateMin - selectionPadding, rungY - rungHalf, minZ + 0.24f * scale - selectionPadding,
                        plateMax + selectionPadding, rungY + rungHalf, minZ + 0.76f * scale + selectionPadding,
                        facingX, facingZ, destination, found);
            }
            return found ? destination : null;
        }

        float plateMin = facingZ > 0
                ? minZ + LADDER_SELECT_WALL_OFFSET
                : maxZ - LADDER_SELECT_WALL_OFFSET - LADDER_SELECT_DEPTH;
        float plateMax = plateMin + LADDER_SELECT_DEPTH;
        found = considerLadderPartHit(origin, direction,
                minX + 0.23f * scale - railHalf, railMinY - selectionPadding, plateMin - selectionPadding,
                minX + 0.23f * scale + railHalf, railMaxY + selectionPadding, plateMax + selectionPadding,
                facingX, facingZ, destination, found);
        found = considerLadderPartHit(origin, direction,
                minX + 0.77f * scale - railHalf, railMinY - selectionPadding, plateMin - selectionPadding,
                minX + 0.77f * scale + railHalf, railMaxY + selectionPadding, plateMax + selectionPadding,
                facingX, facingZ, destination, found);
        for (float rungFraction : LADDER_SELECT_RUNG_FRACTIONS) {
            float rungY = minY + rungFraction * scale;
            found = considerLadderPartHit(origin, direction,
                    minX + 0.24f * scale - selectionPadding, rungY - rungHalf, plateMin - selectionPadding,
                    minX + 0.76f * scale + selectionPadding, rungY + rungHalf, plateMax + selectionPadding,
                    facingX, facingZ, destination, found);
        }
        return found ? destination : null;
    }

    private boolean considerLadderPartHit(Vector3f origin, Vector3f direction,
                                          float minX, float minY, float minZ,
                                          float maxX, float maxY, float maxZ,
                                          int normalX, int normalZ,
                                          RayBoxHit best, boolean found) {
        // Candidates go into a separate scratch object, so a farther part never overwrites the
        // best hit already held in `best`.
        if (!rayBoxHit(origin, direction, minX, minY, minZ, maxX, maxY, maxZ, BLOCK_DELETE_REACH, ladderCandidateHitScratch)) {
            return found;
        }
        if (!found || ladderCandidateHitScratch.distance() < best.distance()) {
            // A ladder part reports the ladder's facing as its normal, with y = 0, rather than the
            // face the ray actually struck. Hitting a rail's side or top still yields the facing
            // direction.
            best.set(ladderCandidateHitScratch.distance(), normalX, 0, normalZ);
            return true;
        }
        return found;
    }

    // Water is selectable only while holding an empty bucket.
    private BlockSelection buildBlockSelection(int x, int y, int z, int normalX, int normalY, int normalZ) {
        boolean targetable = world.isTargetableBlock(x, y, z)
                || (heldItem() == ItemType.BUCKET && world.blockAt(x, y, z) == ElroLia.Block.WATER);
        if (!targetable) {
            return BlockSelection.empty();
        }

        return BlockSelection.single(x, y, z, normalX, normalY, normalZ);
    }

    private boolean rayBoxHit(Vector3f origin, Vector3f direction,
                              float minX, float minY, float minZ,
                              float maxX, float maxY, float maxZ, float maxDistance,
                              RayBoxHit destination) {
        float tMin = 0.0f;
        float tMax = maxDistance;
        int normalX = 0;
        int normalY = 0;
        int normalZ = 0;

        if (!clipRayAxis(origin.x, direction.x, minX, maxX, tMin, tMax, -1, 0, 0)) return false;
        // The rayClip fields hold results only from the call just made and are overwritten by the
        // next one, so copy them out before clipping again.
        tMin = rayClipMinScratch;
        tMax = rayClipMaxScratch;
        if (rayClipUpdatedNormalScratch) {
            normalX = rayClipNormalXScratch;
            normalY = rayClipNormalYScratch;
            normalZ = rayClipNormalZScratch;
        }

        if (!clipRayAxis(origin.y, direction.y, minY, maxY, tMin, tMax, 0, -1, 0)) return false;
        tMin = rayClipMinScratch;
        tMax = rayClipMaxScratch;
        if (rayClipUpdatedNormalScratch) {
            normalX = rayClipNormalXScratch;
            normalY = rayClipNormalYScratch;
            normalZ = rayClipNormalZScratch;
        }

        if (!clipRayAxis(origin.z, direction.z, minZ, maxZ, tMin, tMax, 0, 0, -1)) return false;
        tMin = rayClipMinScratch;
        tMax = rayClipMaxScratch;
        if (rayClipUpdatedNormalScratch) {
            normalX = rayClipNormalXScratch;
            normalY = rayClipNormalYScratch;
            normalZ = rayClipNormalZScratch;
        }

        // tMax < 0 means the whole box lies behind the origin.
        if (tMax < 0.0f || tMin > maxDistance) return false;
        // No axis moved tMin past 0 only when the origin is already inside the box. That case
        // reports distance 0 with an upward normal.
        if (normalX == 0 && normalY == 0 && normalZ == 0) {
            destination.set(Math.max(0.0f, tMin), 0, 1, 0);
        } else {
            destination.set(Math.max(0.0f, tMin), normalX, normalY, normalZ);
        }
        return true;
    }

    private boolean clipRayAxis(float origin, float direction, float min, float max,
                                float currentMin, float currentMax,
                                int minNormalX, int minNormalY, int minNormalZ) {
        final float epsilon = 1.0e-5f;
        // For a near-parallel ray, the interval stays unchanged if the origin is inside the slab
        // and is a miss if it is outside. This avoids a huge or infinite 1/direction.
        if (Math.abs(direction) < epsilon) {
            if (origin < min || origin > max) return false;
            rayClipMinScratch = currentMin;
            rayClipMaxScratch = currentMax;
            rayClipNormalXScratch = 0;
            rayClipNormalYScratch = 0;
            rayClipNormalZScratch = 0;
            rayClipUpdatedNormalScratch = false;
            return true;
        }

        float inverse = 1.0f / direction;
        float tNear = (min - origin) * inverse;
        float tFar = (max - origin) * inverse;
        int nearNormalX = minNormalX;
        int nearNormalY = minNormalY;
        int nearNormalZ = minNormalZ;
        // Each axis is passed the normal of its min face. When the ray runs toward negative values
        // it enters through the max face, so the normal flips to +1.
        if (tNear > tFar) {
            float swap = tNear;
            tNear = tFar;
            tFar = swap;
            nearNormalX = -nearNormalX;
            nearNormalY = -nearNormalY;
            nearNormalZ = -nearNormalZ;
        }

        float nextMin = currentMin;
        float nextMax = currentMax;
        boolean updatedNormal = false;
        // The comparison is strict, so on a tie the earlier axis keeps the normal (x, then y, then
        // z).
        if (tNear > nextMin) {
            nextMin = tNear;
            updatedNormal = true;
        }
        nextMax = Math.min(nextMax, tFar);
        if (nextMin > nextMax) return false;

        rayClipMinScratch = nextMin;
        rayClipMaxScratch = nextMax;
        rayClipNormalXScratch = updatedNormal ? nearNormalX : 0;
        rayClipNormalYScratch = updatedNormal ? nearNormalY : 0;
        rayClipNormalZScratch = updatedNormal ? nearNormalZ : 0;
        rayClipUpdatedNormalScratch = updatedNormal;
        return true;
    }

    private boolean handleCraterFirewallInteraction(double now) {
        // Needs the firewall locked and started, a captured mouse, and the left button held. The
        // player must be within 16 units and aim within 18.
        if (!craterFirewallLocked || !craterFirewallHasStarted(now) || !input.isMouseCaptured() || !input.isMouseDown(GLFW.GLFW_MOUSE_BUTTON_LEFT)) {
            return false;
        }
        return CraterFirewall.nearOuterWall(camera.position(), 16.0f)
                && CraterFirewall.rayHitsOuterWall(camera.viewPosition(originScratch), camera.forward(directionScratch), CRATER_FIREWALL_INTERACT_REACH);
    }

    private boolean magicalArrowHitsCraterFirewall(Projectile projectile) {
        return craterFirewallLocked
                && craterFirewallHasStarted(GLFW.glfwGetTime())
                && projectile.type() == Projectile.Type.MAGICAL_ARROW
                && !projectile.embedded()
                && CraterFirewall.segmentHitsOuterWall(world, projectile.previousPosition(), projectile.position(), projectile.radius() + 0.4f);
    }

    private void dropCraterFirewall(double now) {
        // Only the first drop records its time. Later calls do nothing.
        if (!craterFirewallLocked) return;
        craterFirewallLocked = false;
        craterFirewallDroppedAt = now;
        // The message timer goes back to -1.0, its starting value.
        craterFirewallMessageStartedAt = -1.0;
    }

    private void handleBlockEditing() {
        // Releasing the button or freeing the mouse drops any progress.
        if (!input.isMouseCaptured() || !input.isMouseDown(GLFW_MOUSE_BUTTON_LEFT)) {
            resetBlockBreaking();
            return;
        }

        // Signed in, this only checks for crater fire and cancels mining without putting it out
        // locally. Offline, a fresh press puts out the fire instead of starting a break.
        if (interceptSelectedCraterFire(!hasAuthenticatedSession())) {
            resetBlockBreaking();
            return;
        }
        if (attackBlocksMining(glfwGetTime())) {
            resetBlockBreaking();
            return;
        }
        // Checked every frame before timing, so a protected cell never accumulates progress.
        if (spawnBreakBlocked(currentBlockSelection)) {
            showSpawnProtectionNotice();
            resetBlockBreaking();
            return;
        }

        double now = glfwGetTime();
        // Fly mode breaks instantly on a fresh press and never builds timed progress.
        if (camera.isFlyMode()) {
            if (input.wasMousePressed(GLFW_MOUSE_BUTTON_LEFT)
                && !currentBlockSelection.isEmpty()
                && canFlyBreakSelection(currentBlockSelection)) {
                deleteSelectedBlocks(currentBlockSelection);
                currentBlockSelection = BlockSelection.empty();
            }
            resetBlockBreaking();
            return;
        }

        if (breakingBlockSelection.isEmpty()) {
            if (currentBlockSelection.isEmpty()) {
                resetBlockBreaking();
                return;
            }
            if (!canMineSelection(currentBlockSelection)) {
                resetBlockBreaking();
                return;
            }
            // Breakable props go at once, without a timed break.
            if (selectionIsFlower(currentBlockSelection)) {
                deleteSelectedBlocks(currentBlockSelection);
                currentBlockSelection = BlockSelection.empty();
                resetBlockBreaking();
                return;
            }
            startBlockBreaking(currentBlockSelection, now);
            return;
        }

        if (!currentBlockSelection.isEmpty()) {
            if (!selectedBlocksMatch(breakingBlockSelection, currentBlockSelection)) {
                if (!canMineSelection(currentBlockSelection)) {
                    resetBlockBreaking();
                    return;
                }
                if (selectionIsFlower(currentBlockSelection)) {
                    deleteSelectedBlocks(currentBlockSelection);
                    currentBlockSelection = BlockSelection.empty();
                    resetBlockBreaking();
                    return;
                }
                startBlockBreaking(currentBlockSelection, now);
                return;
            }
            // Same cell, but the newer selection is kept so its face normal stays current.
            breakingBlockSelection = currentBlockSelection;
        }

        if (!canContinueBreaking(breakingBlockSelection)) {
            resetBlockBreaking();
            return;
        }

        // Progress is elapsed time over break time, clamped to 0..1. Example: 1.5 s into a 3.0 s
        // break gives 0.5.
        blockBreakProgress = clamp((float) ((now - blockBreakStartedAt) / currentBlockBreakSeconds()), 0.0f, 1.0f);
        if (blockBreakProgress < 1.0f) {
            return;
        }

        deleteSelectedBlocks(breakingBlockSelection);
        currentBlockSelection = BlockSelection.empty();
        resetBlockBreaking();
    }

    private boolean canContinueBreaking(BlockSelection selection) {
        if (selection.isEmpty()) {
            return false;
        }

        Vector3f eye = camera.viewPosition(originScratch);
        // Reach is 14.5 units to the block center, compared squared (210.25).
        float maxDistance = 14.5f;
        float maxDistanceSquared = maxDistance * maxDistance;
        int blockX = selection.x();
        int blockY = selection.y();
        int blockZ = selection.z();
        // The block under a held selection may have changed, or be one the held item can no longer
        // mine.
        if (!world.isTargetableBlock(blockX, blockY, blockZ)) {
            return false;
        }
        if (!canMineBlock(world.blockAt(blockX, blockY, blockZ))) {
            return false;
        }

        float centerX = ElroLia.blockCenterToWorld(blockX);
        float centerY = ElroLia.blockCenterToWorld(blockY);
        float centerZ = ElroLia.blockCenterToWorld(blockZ);

        float dx = centerX - eye.x;
        float dy = centerY - eye.y;
        float dz = centerZ - eye.z;
        return dx * dx + dy * dy + dz * dz <= maxDistanceSquared;
    }

    private boolean canMineSelection(BlockSelection selection) {
        if (selection.isEmpty()) {
            return false;
        }
        return canMineBlock(world.blockAt(selection.x(), selection.y(), selection.z()));
    }

    private boolean canFlyBreakSelection(BlockSelection selection) {
        if (selection.isEmpty()) {
            return false;
        }
        // The starter chest cell is never breakable, even in fly mode.
        if (StarterChestPolicy.isCanonicalCell(world, selection.x(), selection.y(), selection.z())) {
            return false;
        }
        ElroLia.Block block = world.blockAt(selection.x(), selection.y(), selection.z());
        return block.isSolid()
            || block == ElroLia.Block.LADDER
            || block.isBreakableProp();
    }

    private boolean spawnBreakBlocked(BlockSelection selection) {
        if (selection.isEmpty()) {
            return false;
        }
        if (StarterChestPolicy.isCanonicalCell(world, selection.x(), selection.y(), selection.z())) {
            return true;
        }
        // Spawn protection is lifted in fly mode; the starter chest rule above is not.
        return SpawnProtection.containsCell(selection.x(), selection.y(), selection.z())
            && !camera.isFlyMode();
    }

    private boolean canMineBlock(ElroLia.Block block) {
        return MiningRules.canMine(heldItem(), block);
    }

    private boolean selectionIsFlower(BlockSelection selection) {
        return !selection.isEmpty()
            && world.blockAt(selection.x(), selection.y(), selection.z()).isBreakableProp();
    }

    private void startBlockBreaking(BlockSelection selection, double now) {
        if (spawnBreakBlocked(selection)) {
            showSpawnProtectionNotice();
            resetBlockBreaking();
            return;
        }
        breakingBlockSelection = selection;
        blockBreakStartedAt = now;
        blockBreakProgress = 0.0f;
        // START_BREAK is sent only when signed in. Offline, progress is kept locally.
        if (hasAuthenticatedSession() && !selection.isEmpty()) {
            sendGameAction(AuthProtocol.ActionKind.START_BREAK,
                AuthProtocol.InventoryArea.NONE,
                -1,
                0,
                selection.x(),
                selection.y(),
                selection.z(),
                selection.normalX(),
                selection.normalY(),
                selection.normalZ());
        }
    }

    /**
     * Compares block count and cell only, not the face normal. Two empty selections match.
     */
    private boolean selectedBlocksMatch(BlockSelection first, BlockSelection second) {
        if (first.blockCount() != second.blockCount()) {
            return false;
        }
        if (first.isEmpty()) {
            return true;
        }
        return first.x() == second.x()
            && first.y() == second.y()
            && first.z() == second.z();
    }

    private double currentBlockBreakSeconds() {
        // Only the one cell at the selection's coordinates is read. An empty selection gives
        // toughness 0.
        double seconds = MiningRules.breakSeconds(heldItem(), maxToughnessInSelection(breakingBlockSelection), BLOCK_BREAK_SECONDS);
        // Underwater breaking takes half again as long, so 2.0 s becomes 3.0 s.
        return cameraUnderwater ? seconds * UNDERWATER_BLOCK_BREAK_MULTIPLIER : seconds;
    }

    private int maxToughnessInSelection(BlockSelection selection) {
        if (selection.isEmpty()) {
            return 0;
        }
        return world.blockAt(selection.x(), selection.y(), selection.z()).toughness();
    }

    private void deleteSelectedBlocks(BlockSelection selection) {
        // Sentinels; the first removed cell replaces them through min/max.
        int blockMinX = Integer.MAX_VALUE;
        int blockMinZ = Integer.MAX_VALUE;
        int blockMaxX = Integer.MIN_VALUE;
        int blockMaxZ = Integer.MIN_VALUE;
        boolean changed = false;
        double now = glfwGetTime();

        if (!selection.isEmpty()) {
            int blockX = selection.x();
            int blockY = selection.y();
            int blockZ = selection.z();
            if (!PlayableWorldBounds.containsBlockCell(blockX, blockY, blockZ)) {
                return;
            }
            if (spawnBreakBlocked(selection)) {
                showSpawnProtectionNotice();
                resetBlockBreaking();
                return;
            }
            // Signed in, the world is not changed here. START_BREAK goes first when no matching
            // timed break was started (instant flower or fly-mode breaks), so FINISH_BREAK always
            // follows a START_BREAK for the same cell.
            if (hasAuthenticatedSession()) {
                if (breakingBlockSelection.isEmpty() || !selectedBlocksMatch(breakingBlockSelection, selection)) {
                    sendGameAction(AuthProtocol.ActionKind.START_BREAK,
                        AuthProtocol.InventoryArea.NONE,
                        -1,
                        0,
                        blockX,
                        blockY,
                        blockZ,
                        selection.normalX(),
                        selection.normalY(),
                        selection.normalZ());
                }
                sendGameAction(AuthProtocol.ActionKind.FINISH_BREAK,
                    AuthProtocol.InventoryArea.NONE,
                    -1,
                    0,
                    blockX,
                    blockY,
                    blockZ,
                    selection.normalX(),
                    selection.normalY(),
                    selection.normalZ());
                clearBlockBreakingState();
                return;
            }
            // Fly mode removes through the spawn-protection override.
            ElroLia.Block removed = camera.isFlyMode()
                ? world.takeBlockWithSpawnOverride(blockX, blockY, blockZ)
                : world.takeBlock(blockX, blockY, blockZ);
            // AIR means nothing was there. No edit, drop, mask or rebuild follows.
            if (removed != ElroLia.Block.AIR) {
                sendBlockEdit(AuthProtocol.BlockEditAction.REMOVE, blockX, blockY, blockZ, ElroLia.Block.AIR, 0, 0);
                addRemovedBlockMask(blockX, blockY, blockZ, now);
                addBrokenBlockNeighborPatches(blockX, blockY, blockZ, now);
                droppedItems.spawnFromBrokenBlock(removed, blockX, blockY, blockZ, now);
                if (removed.isWood()) {
                    world.queueLeafDecayAround(blockX, blockY, blockZ, now);
                }
                changed = true;
                blockMinX = Math.min(blockMinX, blockX);
                blockMinZ = Math.min(blockMinZ, blockZ);
                blockMaxX = Math.max(blockMaxX, blockX);
                blockMaxZ = Math.max(blockMaxZ, blockZ);
                if (removed == ElroLia.Block.CHEST) {
                    spillChestContents(blockX, blockY, blockZ, now);
                }
                if (removed == ElroLia.Block.CAMPFIRE) {
                    // The station is keyed by the smallest x and z among the connected campfire
                    // cells, so the origin starts at the broken cell and only moves down.
                    int campfireOriginX = blockX;
                    int campfireOriginZ = blockZ;
                    for (ElroLia.BlockPosition cell : world.takeConnectedCampfireCells(blockX, blockY, blockZ)) {
                        sendBlockEdit(AuthProtocol.BlockEditAction.REMOVE, cell.x(), cell.y(), cell.z(), ElroLia.Block.AIR, 0, 0);
                        addRemovedBlockMask(cell.x(), cell.y(), cell.z(), now);
                        campfireOriginX = Math.min(campfireOriginX, cell.x());
                        campfireOriginZ = Math.min(campfireOriginZ, cell.z());
                        blockMinX = Math.min(blockMinX, cell.x());
                        blockMinZ = Math.min(blockMinZ, cell.z());
                        blockMaxX = Math.max(blockMaxX, cell.x());
                        blockMaxZ = Math.max(blockMaxZ, cell.z());
                    }
                    spillCampfireContents(campfireOriginX, blockY, campfireOriginZ, now);
                }
                // A flower resting on the broken block goes with it. The take result is checked so
                // no drop spawns if it was already gone.
                ElroLia.Block above = world.blockAt(blockX, blockY + 1, blockZ);
                if (above.isFlower() && world.takeBlock(blockX, blockY + 1, blockZ) != ElroLia.Block.AIR) {
                    sendBlockEdit(AuthProtocol.BlockEditAction.REMOVE, blockX, blockY + 1, blockZ, ElroLia.Block.AIR, 0, 0);
                    addRemovedBlockMask(blockX, blockY + 1, blockZ, now);
                    droppedItems.spawnFromBrokenBlock(above, blockX, blockY + 1, blockZ, now);
                }
            }
            // This runs even when nothing was taken at the cell, so ladders already left
            // unsupported are still cleared. In that case only the ladders set changed.
            for (ElroLia.BlockPosition ladder : world.takeUnsupportedLaddersAround(blockX, blockY, blockZ)) {
                sendBlockEdit(AuthProtocol.BlockEditAction.REMOVE, ladder.x(), ladder.y(), ladder.z(), ElroLia.Block.AIR, 0, 0);
                addRemovedBlockMask(ladder.x(), ladder.y(), ladder.z(), now);
                droppedItems.spawnFromBrokenBlock(ElroLia.Block.LADDER, ladder.x(), ladder.y(), ladder.z(), now);
                changed = true;
                blockMinX = Math.min(blockMinX, ladder.x());
                blockMinZ = Math.min(blockMinZ, ladder.z());
                blockMaxX = Math.max(blockMaxX, ladder.x());
                blockMaxZ = Math.max(blockMaxZ, ladder.z());
            }
            // Queued whether or not a block was removed. The emptied cell may let neighboring
            // water flow in.
            waterFlowScheduler.enqueueIfNeeded(world, blockX, blockY, blockZ, now);
        }

        // Rebuild covers only the x/z box of removed cells. It is skipped when nothing changed;
        // the sentinel bounds would be inverted then.
        if (!changed) {
            return;
        }

        queueChunkRebuildRegion(
            blockMinX,
            blockMinZ,
            blockMaxX,
            blockMaxZ);
    }

    private void spillCampfireContents(int originX, int y, int originZ, double now) {
        CampfireCookery.Station station = campfireCookery.removeAt(originX, y, originZ);
        if (station == null) {
            return;
        }
        // Uses the grid line one block past the origin corner, not a block center.
        Vector3f spillPosition = new Vector3f(
            ElroLia.blockToWorld(originX + 1),
            ElroLia.blockCenterToWorld(y),
            ElroLia.blockToWorld(originZ + 1));
        for (ItemStack stack : station.slots()) {
            if (!stack.isEmpty()) {
                droppedItems.spawnDrop(stack.item(), stack.count(), spillPosition,
                    spillVelocityScratch.set(0.0f, 2.5f, 0.0f), now);
            }
        }
    }

    private void spillChestContents(int x, int y, int z, double now) {
        ItemStack[] contents = chestStorage.removeAt(x, y, z);
        // Null means no storage was kept for this cell.
        if (contents == null) {
            return;
        }
        Vector3f spillPosition = new Vector3f(
            ElroLia.blockCenterToWorld(x),
            ElroLia.blockCenterToWorld(y),
            ElroLia.blockCenterToWorld(z));
        for (ItemStack stack : contents) {
            if (!stack.isEmpty()) {
                // The shared scratch is set again for each stack before use.
                droppedItems.spawnDrop(stack.item(), stack.count(), spillPosition,
                    spillVelocityScratch.set(0.0f, 2.5f, 0.0f), now);
            }
        }
    }

    private final Vector3f spillVelocityScratch = new Vector3f();

    private void addBrokenBlockNeighborPatches(int x, int y, int z, double now) {
        for (int[] offset : BLOCK_FACE_NEIGHBOR_OFFSETS) {
            int neighborX = x + offset[0];
            int neighborY = y + offset[1];
            int neighborZ = z + offset[2];
            ElroLia.Block neighbor = world.blockAt(neighborX, neighborY, neighborZ);
            // Non-solid neighbors and chests get no face preview. The negated offset is the
            // neighbor face that now looks into the emptied cell.
            if (!neighbor.isSolid() || neighbor == ElroLia.Block.CHEST) {
                continue;
            }
            addBrokenBlockFacePreview(neighborX, neighborY, neighborZ, neighbor,
                -offset[0], -offset[1], -offset[2], now);
        }
    }

    private boolean interceptSelectedCraterFire(boolean extinguish) {
        // Extinguishing needs a fresh press. Plain detection runs every frame the button is held.
        if (extinguish && !input.wasMousePressed(GLFW_MOUSE_BUTTON_LEFT)) {
            return false;
        }
        if (currentBlockSelection.isEmpty()) {
            return interceptCraterFireAlongViewRay(extinguish);
        }
        if (interceptCraterFireAt(world, currentBlockSelection.x(), currentBlockSelection.y(),
            currentBlockSelection.z(), extinguish)) {
            return true;
        }
        return interceptCraterFireAlongViewRay(extinguish);
    }

    private boolean interceptCraterFireAlongViewRay(boolean extinguish) {
        Vector3f origin = camera.viewPosition(originScratch);
        Vector3f direction = camera.forward(directionScratch);
        int checkedX = Integer.MIN_VALUE;
        int checkedY = Integer.MIN_VALUE;
        int checkedZ = Integer.MIN_VALUE;
        // March from 0.25 to 12 units in 0.12 steps. Each cell is tested once per run of samples,
        // along with the two cells below it, so fire on a block under the ray still counts.
        for (float distance = 0.25f; distance <= BLOCK_DELETE_REACH; distance += BLOCK_DELETE_RAY_STEP) {
            float sampleX = origin.x + direction.x * distance;
            float sampleY = origin.y + direction.y * distance;
            float sampleZ = origin.z + direction.z * distance;
            int blockX = ElroLia.worldToBlock(sampleX);
            int blockY = ElroLia.worldToBlock(sampleY);
            int blockZ = ElroLia.worldToBlock(sampleZ);
            if (blockX == checkedX && blockY == checkedY && blockZ == checkedZ) {
                continue;
            }
            checkedX = blockX;
            checkedY = blockY;
            checkedZ = blockZ;
            if (interceptCraterFireAt(world, blockX, blockY, blockZ, extinguish)
                || interceptCraterFireAt(world, blockX, blockY - 1, blockZ, extinguish)
                || interceptCraterFireAt(world, blockX, blockY - 2, blockZ, extinguish)) {
                return true;
            }
        }
        return false;
    }

    private boolean interceptCraterFireAt(ElroLia fireWorld, int blockX, int blockY, int blockZ, boolean extinguish) {
        return extinguish
            ? craterFireManager.extinguishAt(fireWorld, blockX, blockY, blockZ)
            : craterFireManager.hasFireOnBlock(fireWorld, blockX, blockY, blockZ);
    }

    private void handleAttackInput(double now) {
        int damage = heldAttackDamage();
        if (!input.isMouseCaptured() || !input.wasMousePressed(GLFW_MOUSE_BUTTON_LEFT) || damage <= 0) {
            return;
        }
        // Offline and without a sword, a swing starts only if a pig, chicken or firefly is
        // targeted, so left-click on blocks keeps mining.
        if (!heldItem().isSwordTool()
            && !hasAuthenticatedSession()
            && !pigManager.hasPigTarget(camera)
            && !chickenManager.hasChickenTarget(camera)
            && !fireflyManager.hasFireflyTarget(camera)) {
            return;
        }
        // At least 0.189 s between swing starts.
        if (swordSwingStartedAt >= 0.0 && now - swordSwingStartedAt < 0.189) {
            return;
        }
        swordSwingStartedAt = now;
        swordSwingHitApplied = false;
        resetBlockBreaking();
    }

    private void handleBowInput(double now) {
        if (!input.isMouseCaptured() || heldItem() != ItemType.BOW) {
            bowChargeStartedAt = -1.0;
            return;
        }

        if (input.wasMousePressed(GLFW_MOUSE_BUTTON_RIGHT)) {
            bowChargeStartedAt = now;
            if (hasAuthenticatedSession()) {
                sendGameAction(AuthProtocol.ActionKind.BOW_DRAW);
            }
            resetBlockBreaking();
        }
        // Also starts charging when the button is already held with no charge, such as after
        // switching to the bow. The fresh-press branch above has set the time, so it never sends
        // BOW_DRAW twice.
        if (input.isMouseDown(GLFW_MOUSE_BUTTON_RIGHT) && bowChargeStartedAt < 0.0) {
            bowChargeStartedAt = now;
            if (hasAuthenticatedSession()) {
                sendGameAction(AuthProtocol.ActionKind.BOW_DRAW);
            }
            resetBlockBreaking();
        }
        if (!input.wasMouseReleased(GLFW_MOUSE_BUTTON_RIGHT)) {
            return;
        }

        double startedAt = bowChargeStartedAt;
        // Charge is cleared before the checks, so every release uses it up, even a discarded one.
        bowChargeStartedAt = -1.0;
        // Releases under 0.12 s after the draw fire nothing.
        if (startedAt < 0.0 || (now - startedAt) < BOW_MIN_CHARGE_SECONDS) {
            return;
        }
        // Signed in, only BOW_RELEASE is sent. No ammo is taken and no arrow is spawned locally.
        if (hasAuthenticatedSession()) {
            sendGameAction(AuthProtocol.ActionKind.BOW_RELEASE);
            lastBowShotAt = now;
            resetBlockBreaking();
            return;
        }
        ItemType arrowItem = inventory.takeOneAmmo();
        // No arrow is fired when the item returned is not an arrow.
        if (!arrowItem.isArrow()) {
            return;
        }
        // Charge ramps linearly over 1.0 s. Example: 0.5 s gives 0.5, and anything from 1.0 s up
        // gives 1.0.
        float charge = clamp((float) ((now - startedAt) / BOW_MAX_CHARGE_SECONDS), 0.0f, 1.0f);
        Vector3f forward = camera.forward(forwardScratch);
        Vector3f right = camera.right(rightScratch);
        // Up is right × forward. The arrow starts 1.48 ahead of the eye, 0.20 to the right and
        // 0.16 below.
        Vector3f up = upScratch.set(right).cross(forward).normalize();
        Vector3f origin = camera.viewPosition(originScratch)
            .fma(1.48f, forward)
            .fma(0.20f, right)
            .fma(-0.16f, up);
        projectileManager.spawnArrow(origin, forward, charge, arrowItem, now);
        lastBowShotAt = now;
        resetBlockBreaking();
    }

    private void updateAttack(double now) {
        if (swordSwingStartedAt < 0.0) {
            return;
        }
        double elapsed = now - swordSwingStartedAt;
        // The hit lands once, 0.15 s into the swing. Offline it goes to the first pig, else the
        // first chicken, else the first firefly.
        if (!swordSwingHitApplied && elapsed >= SWORD_HIT_TIME_SECONDS) {
            if (hasAuthenticatedSession()) {
                sendGameAction(AuthProtocol.ActionKind.MELEE_ATTACK);
            } else if (!pigManager.hitFirstPig(camera, heldAttackDamage(), now)
                && !chickenManager.hitFirstChicken(camera, heldAttackDamage(), now)) {
                fireflyManager.hitFirstFirefly(camera, heldAttackDamage(), now);
            }
            swordSwingHitApplied = true;
        }
        // The swing ends at 0.42 s, the same window in which attackBlocksMining stops mining.
        if (elapsed >= SWORD_SWING_SECONDS) {
            swordSwingStartedAt = -1.0;
            swordSwingHitApplied = false;
        }
    }

    private boolean attackBlocksMining(double now) {
        return swordSwingStartedAt >= 0.0 && now - swordSwingStartedAt < SWORD_SWING_SECONDS;
    }

    private int heldAttackDamage() {
        ItemType held = heldItem();
        // Checked before the general sword test so the iron sword gets the higher damage. Items
        // matching none of these tests deal 0.
        if (held == ItemType.IRON_SWORD) {
            return 4;
        }
        if (held.isSwordTool()) {
            return 3;
        }
        if (held.isEmpty() || held.isPickTool() || held.isBlockItem()) {
            return 1;
        }
        return 0;
    }

    private void handleBlockPlacement() {
        if (!input.isMouseCaptured() || !input.wasMousePressed(GLFW.GLFW_MOUSE_BUTTON_RIGHT) || currentBlockSelection.isEmpty()) {
            return;
        }
        if (input.isMouseDown(GLFW.GLFW_MOUSE_BUTTON_LEFT) || heldItem() == ItemType.BOW) {
            return;
        }
        // Containers are checked before held items, so right-clicking a workbench, chest or
        // campfire opens it instead of placing against it.
        if (tryOpenWorkbenchFromSelection()) {
            return;
        }
        if (tryOpenChestFromSelection()) {
            return;
        }
        if (tryOpenCampfireFromSelection()) {
            return;
        }

        int selectedHotbarSlot = inventory.hotbar().selectedSlot();
        ItemStack selectedStack = inventory.stackForHotbarSlot(selectedHotbarSlot);
        if (!selectedStack.isEmpty() && selectedStack.item().isBucket()) {
            useSelectedBucket(selectedHotbarSlot, selectedStack);
            return;
        }
        if (selectedStack.isEmpty() || !selectedStack.item().isBlockItem()) {
            return;
        }

        ElroLia.Block selectedBlock = selectedStack.block();
        int targetX = currentBlockSelection.x() + currentBlockSelection.normalX();
        int targetY = currentBlockSelection.y() + currentBlockSelection.normalY();
        int targetZ = currentBlockSelection.z() + currentBlockSelection.normalZ();
        // A zero normal would make the target the selected cell itself, so nothing is placed.
        if ((currentBlockSelection.normalX() == 0 && currentBlockSelection.normalY() == 0 && currentBlockSelection.normalZ() == 0)
                || selectedStack.count() < 1) {
            return;
        }
        if (SpawnProtection.containsCell(targetX, targetY, targetZ)) {
            showSpawnProtectionNotice();
            return;
        }
        if (selectedBlock == ElroLia.Block.CAMPFIRE) {
            tryPlaceCampfire(targetX, targetY, targetZ);
            return;
        }
        if (!canPlaceAt(targetX, targetY, targetZ, selectedBlock)) {
            return;
        }

        // The server gets the selected cell and its normal, not the computed target, and the world
        // is not changed locally.
        if (hasAuthenticatedSession()) {
            sendGameAction(AuthProtocol.ActionKind.PLACE_BLOCK, AuthProtocol.InventoryArea.HOTBAR, selectedHotbarSlot, 0,
                    currentBlockSelection.x(), currentBlockSelection.y(), currentBlockSelection.z(),
                    currentBlockSelection.normalX(), currentBlockSelection.normalY(), currentBlockSelection.normalZ());
            currentBlockSelection = BlockSelection.empty();
            resetBlockBreaking();
            return;
        }

        double now = GLFW.glfwGetTime();
        // Ladders take their facing from the horizontal normal, and only ladder edits carry it.
        boolean placedBlock = selectedBlock == ElroLia.Block.LADDER
                ? world.placeLadder(targetX, targetY, targetZ, currentBlockSelection.normalX(), currentBlockSelection.normalZ())
                : world.placeBlock(targetX, targetY, targetZ, selectedBlock);
        if (!placedBlock) {
            return;
        }
        sendBlockEdit(AuthProtocol.BlockEditAction.PLACE, targetX, targetY, targetZ, selectedBlock,
                selectedBlock == ElroLia.Block.LADDER ? currentBlockSelection.normalX() : 0,
                selectedBlock == ElroLia.Block.LADDER ? currentBlockSelection.normalZ() : 0);
        addPlacedBlockPreview(targetX, targetY, targetZ, selectedBlock, now);
        inventory.removeFromHotbarSlot(selectedHotbarSlot, 1);
        this.lastBlockPlacedAt = now;
        // A placement can go into a water cell (see canPlaceAt), so water flow around it may need
        // updating.
        waterFlowScheduler.enqueueIfNeeded(world, targetX, targetY, targetZ, now);
        queueChunkRebuildRegion(targetX, targetZ, targetX, targetZ);
        currentBlockSelection = BlockSelection.empty();
        resetBlockBreaking();
    }

    private void useSelectedBucket(int selectedHotbarSlot, ItemStack selectedStack) {
        boolean collecting = selectedStack.item() == ItemType.BUCKET;
        int targetX = collecting ? currentBlockSelection.x() : currentBlockSelection.x() + currentBlockSelection.normalX();
        int targetY = collecting ? currentBlockSelection.y() : currentBlockSelection.y() + currentBlockSelection.normalY();
        int targetZ = collecting ? currentBlockSelection.z() : currentBlockSelection.z() + currentBlockSelection.normalZ();
        // Protection is only reported when the use would change something: collecting needs water
        // at the selected cell, and placing needs a unit face normal. Otherwise the use stays
        // silent.
        boolean attemptingProtectedChange = collecting
                ? world.blockAt(targetX, targetY, targetZ) == ElroLia.Block.WATER
                : Math.abs(currentBlockSelection.normalX()) + Math.abs(currentBlockSelection.normalY()) + Math.abs(currentBlockSelection.normalZ()) == 1;
        if (attemptingProtectedChange && SpawnProtection.containsCell(targetX, targetY, targetZ)) {
            showSpawnProtectionNotice();
            return;
        }

        if (hasAuthenticatedSession()) {
            // With a server session, a bucket is only used when no action is in flight, queued or
            // waiting for a fresh snapshot. The speculative preview below relies on the world
            // matching the server's.
            if (inFlightGameActionRequestId != 0L || gameActionAwaitingFreshSnapshot || !pendingGameActions.isEmpty()) {
                showNetworkNotice("Waiting for the server before using the bucket", GLFW.glfwGetTime());
                return;
            }
            // The pose goes out before the bucket action so the server has it first.
            sendCurrentPoseNow();
            // A placement is previewed only on an axis-aligned face, inside the playable bounds,
            // into air. A request id of zero or less gets no preview.
            boolean canPreviewPlacement = !collecting
                    && Math.abs(currentBlockSelection.normalX()) + Math.abs(currentBlockSelection.normalY()) + Math.abs(currentBlockSelection.normalZ()) == 1
                    && PlayableWorldBounds.containsBlockCell(targetX, targetY, targetZ)
                    && world.blockAt(targetX, targetY, targetZ) == ElroLia.Block.AIR;
            long requestId = sendGameAction(AuthProtocol.ActionKind.USE_BUCKET, AuthProtocol.InventoryArea.HOTBAR, selectedHotbarSlot, 0,
                    currentBlockSelection.x(), currentBlockSelection.y(), currentBlockSelection.z(),
                    collecting ? 0 : currentBlockSelection.normalX(), collecting ? 0 : currentBlockSelection.normalY(),
                    collecting ? 0 : currentBlockSelection.normalZ());
            if (canPreviewPlacement && requestId > 0L) {
                waterPlacementPreviews.addSpeculative(targetX, targetY, targetZ, requestId,
                        waterMeshGenerationForBlock(targetX, targetZ), GLFW.glfwGetTime());
            }
            currentBlockSelection = BlockSelection.empty();
            resetBlockBreaking();
            return;
        }

        double now = GLFW.glfwGetTime();
        int changedX;
        int changedY;
        int changedZ;
        ElroLia.Block editBlock;
        AuthProtocol.BlockEditAction editAction;
        if (selectedStack.item() == ItemType.BUCKET) {
            changedX = currentBlockSelection.x();
            changedY = currentBlockSelection.y();
            changedZ = currentBlockSelection.z();
            if (!world.canCollectWaterSource(changedX, changedY, changedZ)
                    || (selectedStack.count() > 1 && !hasPlayerStorageSpaceFor(ItemType.WATER_BUCKET))) {
                return;
            }
            // The world is changed before the inventory. If the bucket swap then fails, the water
            // source is placed back so no water is lost or duplicated.
            if (!world.collectWaterSource(changedX, changedY, changedZ)) {
                return;
            }
            if (!replaceSelectedBucket(selectedHotbarSlot, selectedStack, ItemType.WATER_BUCKET)) {
                world.placeWaterSource(changedX, changedY, changedZ);
                return;
            }
            editBlock = ElroLia.Block.AIR;
            editAction = AuthProtocol.BlockEditAction.REMOVE;
        } else if (selectedStack.item() == ItemType.WATER_BUCKET) {
            if (Math.abs(currentBlockSelection.normalX()) + Math.abs(currentBlockSelection.normalY()) + Math.abs(currentBlockSelection.normalZ()) != 1) {
                return;
            }
            changedX = currentBlockSelection.x() + currentBlockSelection.normalX();
            changedY = currentBlockSelection.y() + currentBlockSelection.normalY();
            changedZ = currentBlockSelection.z() + currentBlockSelection.normalZ();
            if (!PlayableWorldBounds.containsBlockCell(changedX, changedY, changedZ)
                    || !world.placeWaterSource(changedX, changedY, changedZ)) {
                return;
            }
            // Mirrors the collect path: if the filled bucket cannot become empty, the placed
            // source is collected again.
            if (!replaceSelectedBucket(selectedHotbarSlot, selectedStack, ItemType.BUCKET)) {
                world.collectWaterSource(changedX, changedY, changedZ);
                return;
            }
            editBlock = ElroLia.Block.WATER;
            editAction = AuthProtocol.BlockEditAction.PLACE;
            // Without a server session the placement is already real, so the preview is recorded
            // as authoritative.
            waterPlacementPreviews.addAuthoritative(changedX, changedY, changedZ,
                    waterMeshGenerationForBlock(changedX, changedZ), now);
        } else {
            return;
        }
        // Collected water is reported as removing the cell, to air.
        sendBlockEdit(editAction, changedX, changedY, changedZ, editBlock, 0, 0);
        waterFlowScheduler.enqueueIfNeeded(world, changedX, changedY, changedZ, now);
        queueChunkRebuildRegion(changedX, changedZ, changedX, changedZ);
        currentBlockSelection = BlockSelection.empty();
        resetBlockBreaking();
    }

    /**
     * Returns false whenever the slot no longer holds exactly the original stack, so the caller
     * can undo its world change. A single bucket is swapped in place. A larger stack only turns
     * into a filled bucket: one bucket is taken off the stack and the filled one is inserted into
     * player slots. If the insert leaves anything over, the original stack is put back.
     */
    private boolean replaceSelectedBucket(int selectedHotbarSlot, ItemStack original, ItemType replacement) {
        ItemStack current = inventory.stackForHotbarSlot(selectedHotbarSlot);
        if (!current.equals(original) || current.isEmpty() || !replacement.isBucket()) {
            return false;
        }
        if (current.count() == 1) {
            inventory.setHotbarSlot(selectedHotbarSlot, new ItemStack(replacement, 1));
            return true;
        }
        if (replacement != ItemType.WATER_BUCKET || !hasPlayerStorageSpaceFor(replacement)) {
            return false;
        }
        inventory.setHotbarSlot(selectedHotbarSlot, current.remove(1));
        if (inventory.insertIntoPlayerSlots(replacement, 1) == 0) {
            return true;
        }
        inventory.setHotbarSlot(selectedHotbarSlot, current);
        return false;
    }

    private boolean hasPlayerStorageSpaceFor(ItemType item) {
        for (int slot = 0; slot < inventory.hotbarSlotCount(); slot++) {
            ItemStack stack = inventory.stackForHotbarSlot(slot);
            // A slot has space when it is empty or holds the same item below its max stack size.
            // The hotbar is checked first, then 27 inventory slots.
            if (stack.isEmpty() || stack.item() == item && stack.count() < item.maxStackSize()) {
                return true;
            }
        }
        for (int slot = 0; slot < 27; slot++) {
            ItemStack stack = inventory.stackForInventorySlot(slot);
            if (stack.isEmpty() || stack.item() == item && stack.count() < item.maxStackSize()) {
                return true;
            }
        }
        return false;
    }

    private void tryPlaceCampfire(int targetX, int targetY, int targetZ) {
        if (SpawnProtection.containsCell(targetX, targetY, targetZ)) {
            showSpawnProtectionNotice();
            return;
        }
        // With a server session the selection and normal are sent as they are, and the footprint
        // choice and world change are left to the server.
        if (hasAuthenticatedSession()) {
            sendGameAction(AuthProtocol.ActionKind.PLACE_BLOCK, AuthProtocol.InventoryArea.HOTBAR,
                    inventory.hotbar().selectedSlot(), 0,
                    currentBlockSelection.x(), currentBlockSelection.y(), currentBlockSelection.z(),
                    currentBlockSelection.normalX(), currentBlockSelection.normalY(), currentBlockSelection.normalZ());
            currentBlockSelection = BlockSelection.empty();
            resetBlockBreaking();
            return;
        }
        double now = GLFW.glfwGetTime();
        boolean wardBlockedCandidate = false;
        // A campfire fills a 2x2 footprint on one layer. Every origin whose footprint covers the
        // target is tried, and the first that passes wins. For target (10, 5, 20) the origins are
        // (9, 19), (9, 20), (10, 19) and (10, 20).
        for (int originX = targetX - 1; originX <= targetX; originX++) {
            for (int originZ = targetZ - 1; originZ <= targetZ; originZ++) {
                if (SpawnProtection.intersectsFootprint(originX, originZ, originX + 1, originZ + 1)) {
                    wardBlockedCandidate = true;
                    continue;
                }
                if (!PlayableWorldBounds.containsBlockCell(originX, targetY, originZ)
                        || !PlayableWorldBounds.containsBlockCell(originX + 1, targetY, originZ)
                        || !PlayableWorldBounds.containsBlockCell(originX, targetY, originZ + 1)
                        || !PlayableWorldBounds.containsBlockCell(originX + 1, targetY, originZ + 1)) {
                    continue;
                }
                if (!world.placeCampfire(originX, targetY, originZ)) {
                    continue;
                }
                // Each of the four footprint cells is sent as its own edit and previewed, but only
                // one item is consumed.
                for (int x = originX; x <= originX + 1; x++) {
                    for (int z = originZ; z <= originZ + 1; z++) {
                        sendBlockEdit(AuthProtocol.BlockEditAction.PLACE, x, targetY, z, ElroLia.Block.CAMPFIRE, 0, 0);
                        addPlacedBlockPreview(x, targetY, z, ElroLia.Block.CAMPFIRE, now);
                    }
                }
                inventory.removeFromHotbarSlot(inventory.hotbar().selectedSlot(), 1);
                this.lastBlockPlacedAt = now;
                queueChunkRebuildRegion(originX, originZ, originX + 1, originZ + 1);
                currentBlockSelection = BlockSelection.empty();
                resetBlockBreaking();
                return;
            }
        }
        // The notice appears only when nothing was placed and at least one candidate was rejected
        // by spawn protection, not when every candidate failed the bounds check or placement.
        if (wardBlockedCandidate) {
            showSpawnProtectionNotice();
        }
    }

    private boolean tryOpenWorkbenchFromSelection() {
        if (currentBlockSelection.isEmpty()) {
            return false;
        }
        if (world.blockAt(currentBlockSelection.x(), currentBlockSelection.y(), currentBlockSelection.z()) != ElroLia.Block.WORKBENCH) {
            return false;
        }
        if (hasAuthenticatedSession()) {
            sendGameAction(AuthProtocol.ActionKind.OPEN_CONTAINER, AuthProtocol.InventoryArea.NONE, -1, 0,
                    currentBlockSelection.x(), currentBlockSelection.y(), currentBlockSelection.z(), 0, 0, 0);
        }
        // The workbench screen opens locally whether or not a server request was sent.
        openWorkbenchInventory();
        return true;
    }

    private boolean tryOpenCampfireFromSelection() {
        if (currentBlockSelection.isEmpty()) {
            return false;
        }
        int x = currentBlockSelection.x();
        int y = currentBlockSelection.y();
        int z = currentBlockSelection.z();
        if (world.blockAt(x, y, z) != ElroLia.Block.CAMPFIRE) {
            return false;
        }
        if (hasAuthenticatedSession()) {
            sendGameAction(AuthProtocol.ActionKind.OPEN_CONTAINER, AuthProtocol.InventoryArea.NONE, -1, 0,
                    x, y, z, 0, 0, 0);
        }
        openCampfireInventoryAt(campfireOriginX(x, y, z), y, campfireOriginZ(x, y, z));
        return true;
    }

    /**
     * The origin is the low-x, low-z corner of the 2x2 footprint: a campfire one step lower on an
     * axis means the clicked cell is the high side.
     */
    private int campfireOriginX(int x, int y, int z) {
        return world.blockAt(x - 1, y, z) == ElroLia.Block.CAMPFIRE ? x - 1 : x;
    }

    private int campfireOriginZ(int x, int y, int z) {
        return world.blockAt(x, y, z - 1) == ElroLia.Block.CAMPFIRE ? z - 1 : z;
    }

    private void openCampfireInventoryAt(int originX, int y, int originZ) {
        inventoryScreen.usePersonalCraftingGrid();
        inventoryScreen.openCampfire(campfireCookery.stationAt(originX, y, originZ));
        openInventory(CraftingMode.PERSONAL);
    }

    private boolean tryOpenChestFromSelection() {
        if (currentBlockSelection.isEmpty()) {
            return false;
        }
        int x = currentBlockSelection.x();
        int y = currentBlockSelection.y();
        int z = currentBlockSelection.z();
        if (world.blockAt(x, y, z) != ElroLia.Block.CHEST) {
            return false;
        }
        beginChestOpen(x, y, z, GLFW.glfwGetTime());
        return true;
    }

    private void openChestAt(int x, int y, int z) {
        openChestInventoryAt(x, y, z, GLFW.glfwGetTime());
    }

    private void openChestInventoryAt(int x, int y, int z, double openedAt) {
        inventoryScreen.usePersonalCraftingGrid();
        inventoryScreen.openChest(chestStorage.contentsAt(x, y, z));
        openChestX = x;
        openChestY = y;
        openChestZ = z;
        chestOpenedAt = openedAt;
    }

    /**
     * The open-chest coordinates are set at once, but the screen opens later in
     * updatePendingChestOpen.
     */
    private void beginChestOpen(int x, int y, int z, double now) {
        if (hasAuthenticatedSession()) {
            sendGameAction(AuthProtocol.ActionKind.OPEN_CONTAINER, AuthProtocol.InventoryArea.NONE, -1, 0,
                    x, y, z, 0, 0, 0);
        }
        openChestX = x;
        openChestY = y;
        openChestZ = z;
        chestOpenedAt = now;
        pendingChestOpenX = x;
        pendingChestOpenY = y;
        pendingChestOpenZ = z;
        pendingChestOpenStartedAt = now;
        currentBlockSelection = BlockSelection.empty();
        resetBlockBreaking();
    }

    private void updatePendingChestOpen(double now) {
        // A negative start time means no open is pending. Nothing happens while another inventory
        // screen is already open.
        if (pendingChestOpenStartedAt < 0.0 || inventoryOpen) {
            return;
        }
        // If the chest is gone before the delay ends, both the open and the pending state are
        // dropped.
        if (world.blockAt(pendingChestOpenX, pendingChestOpenY, pendingChestOpenZ) != ElroLia.Block.CHEST) {
            clearOpenChestState();
            clearPendingChestOpen();
            return;
        }
        // The chest inventory only opens after a short delay from the start of the open.
        if (now - pendingChestOpenStartedAt < CHEST_OPEN_UI_DELAY_SECONDS) {
            return;
        }
        // The start time of the open, not the current time, is recorded as the open time.
        openChestInventoryAt(pendingChestOpenX, pendingChestOpenY, pendingChestOpenZ, pendingChestOpenStartedAt);
        clearPendingChestOpen();
        openInventory(CraftingMode.PERSONAL);
    }

    /**
     * Clearing the open chest always clears any pending open too.
     */
    private void clearOpenChestState() {
        openChestX = 0;
        openChestY = 0;
        openChestZ = 0;
        chestOpenedAt = -1.0;
        clearPendingChestOpen();
    }

    private void clearPendingChestOpen() {
        pendingChestOpenX = 0;
        pendingChestOpenY = 0;
        pendingChestOpenZ = 0;
        pendingChestOpenStartedAt = -1.0;
    }

    private void addPlacedBlockPreview(int x, int y, int z, ElroLia.Block block, double now) {
        // Chests get no placement preview.
        if (block == ElroLia.Block.CHEST) {
            return;
        }
        // At most one full preview per cell: a newer one replaces the older. It expires 1.25
        // seconds after creation, and the list is trimmed to the oldest-first cap of 96.
        placedBlockPreviews.removeIf(preview -> preview.x() == x && preview.y() == y && preview.z() == z);
        placedBlockPreviews.add(PlacedBlockRenderer.BlockPreview.full(x, y, z, block, now + PLACED_BLOCK_PREVIEW_SECONDS));
        VisualEffectLimiter.trimOldest(placedBlockPreviews, MAX_PLACED_BLOCK_PREVIEWS);
    }

    private void addBrokenBlockFacePreview(int x, int y, int z, ElroLia.Block block, int normalX, int normalY, int normalZ, double now) {
        // Face previews are keyed by cell and normal, so several faces of one cell can be shown
        // together.
        placedBlockPreviews.removeIf(preview -> preview.x() == x && preview.y() == y && preview.z() == z
                && preview.normalX() == normalX && preview.normalY() == normalY && preview.normalZ() == normalZ);
        placedBlockPreviews.add(PlacedBlockRenderer.BlockPreview.face(x, y, z, block, now + PLACED_BLOCK_PREVIEW_SECONDS, normalX, normalY, normalZ));
        VisualEffectLimiter.trimOldest(placedBlockPreviews, MAX_PLACED_BLOCK_PREVIEWS);
    }

    private void addRemovedBlockMask(int x, int y, int z, double now) {
        // One mask per cell, with the newest kept, capped at 96.
        removedBlockMasks.removeIf(mask -> mask.x() == x && mask.y() == y && mask.z() == z);
        removedBlockMasks.add(new RemovedBlockMask(x, y, z, now));
        VisualEffectLimiter.trimOldest(removedBlockMasks, MAX_REMOVED_BLOCK_MASKS);
    }

    private boolean canPlaceAt(int x, int y, int z, ElroLia.Block block) {
        if (!PlayableWorldBounds.containsBlockCell(x, y, z)) {
            return false;
        }
        ElroLia.Block target = world.blockAt(x, y, z);
        // Ladders may be placed where they overlap the player. Any block may replace water as well
        // as air.
        return (block == ElroLia.Block.LADDER || !blockIntersectsPlayer(x, y, z))
                && (target == ElroLia.Block.AIR || target == ElroLia.Block.WATER);
    }

    /**
     * Player box for placement tests: half-width 0.24, feet 3.315 below the eye but raised 0.05,
     * head 0.18 above the eye. Strict comparisons mean a block that only touches a face does not
     * count.
     */
    private boolean blockIntersectsPlayer(int x, int y, int z) {
        float playerMinX = camera.position().x - PLAYER_RADIUS;
        float playerMaxX = camera.position().x + PLAYER_RADIUS;
        float playerMinZ = camera.position().z - PLAYER_RADIUS;
        float playerMaxZ = camera.position().z + PLAYER_RADIUS;
        float playerMinY = camera.position().y - ElroLia.EYE_HEIGHT + 0.05F;
        float playerMaxY = camera.position().y + PLAYER_HEAD_CLEARANCE;
        float blockMinX = ElroLia.blockToWorld(x);
        float blockMaxX = ElroLia.blockToWorld(x + 1);
        float blockMinY = ElroLia.blockToWorld(y);
        float blockMaxY = ElroLia.blockToWorld(y + 1);
        float blockMinZ = ElroLia.blockToWorld(z);
        float blockMaxZ = ElroLia.blockToWorld(z + 1);
        boolean overlapX = blockMinX < playerMaxX && blockMaxX > playerMinX;
        boolean overlapY = blockMinY < playerMaxY && blockMaxY > playerMinY;
        boolean overlapZ = blockMinZ < playerMaxZ && blockMaxZ > playerMinZ;
        return overlapX && overlapY && overlapZ;
    }

    private void resetBlockBreaking() {
        // Decide this before clearing, because clearing empties the selection and resets the start
        // time that this test reads.
        boolean cancelServerBreak = hasAuthenticatedSession()
                && !breakingBlockSelection.isEmpty()
                && blockBreakStartedAt >= 0.0;
        clearBlockBreakingState();
        if (cancelServerBreak) {
            sendGameAction(AuthProtocol.ActionKind.CANCEL_BREAK);
        }
    }

    private void clearBlockBreakingState() {
        breakingBlockSelection = BlockSelection.empty();
        blockBreakStartedAt = -1.0;
        blockBreakProgress = 0.0F;
    }

    private void applyWalkingMovement(Vector3f movement) {
        // X and Z are tried separately, so a move blocked on one axis still slides along the
        // other.
        tryMoveWalking(movement.x, 0.0F);
        tryMoveWalking(0.0F, movement.z);
    }

    private void applyBossWindPush(CraterBossManager.WindPush windPush, double now) {
        if (windPush == null || camera == null || camera.isFlyMode()) {
            return;
        }
        bossWindStartPosition.set(camera.position());
        bossWindTargetPosition.set(windPush.targetPosition());
        bossWindStartedAt = now;
        bossWindEndsAt = now + BOSS_WIND_LAUNCH_SECONDS;
        // Immunity runs to launch end plus 5.5 s. Math.max keeps any longer immunity already
        // granted.
        fallDamageImmuneUntil = Math.max(
                fallDamageImmuneUntil,
                now + BOSS_WIND_LAUNCH_SECONDS + BOSS_WIND_FALL_IMMUNITY_SECONDS
        );
        grounded = false;
        verticalVelocity = 0.0F;
        jumpBufferedUntil = -1.0;
        groundedGraceUntil = -1.0;
        clearFallTracking();
    }

    /**
     * Returns true while the launch drives the position. Once the end time passes it finishes the
     * launch once and returns false.
     */
    private boolean updateBossWindLaunch(float deltaSeconds, double now) {
        if (bossWindStartedAt < 0.0 || now >= bossWindEndsAt) {
            if (bossWindStartedAt >= 0.0) {
                finishBossWindLaunch(now);
            }
            return false;
        }

        // The 0.001 floor only guards the division. The duration is the same 1.35 s used in
        // applyBossWindPush.
        float progress = smoothstep((float) ((now - bossWindStartedAt) / Math.max(0.001, BOSS_WIND_LAUNCH_SECONDS)));
        // Half-sine lift on top of the straight-line interpolation, peaking halfway through the launch.
        float arc = (float) Math.sin(progress * Math.PI) * BOSS_WIND_ARC_HEIGHT;
        camera.position().x = lerp(bossWindStartPosition.x, bossWindTargetPosition.x, progress);
        camera.position().z = lerp(bossWindStartPosition.z, bossWindTargetPosition.z, progress);
        // The arc is zero at both ends, so the launch starts and lands exactly on the stored
        // positions. At progress 0.5 it adds 76 units.
        camera.position().y = lerp(bossWindStartPosition.y, bossWindTargetPosition.y, progress) + arc;
        grounded = false;
        verticalVelocity = 0.0F;
        fallDamageImmuneUntil = Math.max(
                fallDamageImmuneUntil,
                now + BOSS_WIND_FALL_IMMUNITY_SECONDS
        );
        clearFallTracking();
        return true;
    }

    private void finishBossWindLaunch(double now) {
        bossWindStartedAt = -1.0;
        bossWindEndsAt = -1.0;
        camera.position().set(bossWindTargetPosition);
        // The target height is discarded: the player is snapped to the walk eye height at the
        // landing column.
        camera.position().y = world.walkEyeHeightAt(camera.position().x, camera.position().z);
        grounded = true;
        verticalVelocity = 0.0F;
        groundedGraceUntil = now + COYOTE_JUMP_SECONDS;
        clearFallTracking();
    }

    private void clearBossWindState() {
        bossWindStartedAt = -1.0;
        bossWindEndsAt = -1.0;
        fallDamageImmuneUntil = -1.0;
    }

    private void tryMoveWalking(float deltaX, float deltaZ) {
        // Skips near-zero moves, so an idle axis does no collision work.
        if (Math.abs(deltaX) <= 0.0001F && Math.abs(deltaZ) <= 0.0001F) {
            return;
        }

        float targetX = camera.position().x + deltaX;
        float targetZ = camera.position().z + deltaZ;
        // A grounded crouching player cannot step onto a spot without support, which keeps them
        // from walking off ledges.
        if (isCrouching() && grounded && !hasCrouchMoveSupport(targetX, targetZ)) {
            return;
        }
        float targetEyeY = walkableMoveEyeY(targetX, targetZ);
        if (Float.isNaN(targetEyeY)) {
            return;
        }

        camera.position().x = targetX;
        camera.position().z = targetZ;
        // Only step-ups are applied here. Lowering to the ground is left to updateWalkingHeight.
        if (grounded && targetEyeY > camera.position().y) {
            camera.position().y = targetEyeY;
            verticalVelocity = 0.0F;
        }
    }

    /**
     * Returns NaN when the move is blocked. Airborne moves keep the current height and check only
     * above the 0.12 lower band. Grounded moves may rise at most 0.09.
     */
    private float walkableMoveEyeY(float targetX, float targetZ) {
        if (!grounded) {
            return hasAirborneBodyClearance(targetX, camera.position().y, targetZ) ? camera.position().y : Float.NaN;
        }

        float currentEyeY = camera.position().y;
        float targetEyeY = walkEyeHeightForBody(targetX, targetZ, currentEyeY, WALK_SAME_LEVEL_TOLERANCE);
        // Clearance is tested at the higher of the two eye heights, so a step up cannot push the
        // head into a ceiling.
        if (targetEyeY > currentEyeY + WALK_SAME_LEVEL_TOLERANCE || !hasBodyClearance(targetX, Math.max(currentEyeY, targetEyeY), targetZ)) {
            return Float.NaN;
        }
        if (targetEyeY < currentEyeY && !hasAirborneBodyClearance(targetX, targetEyeY, targetZ)) {
            return Float.NaN;
        }
        return targetEyeY;
    }

    private float walkEyeHeightForBody(float worldX, float worldZ, float referenceEyeY) {
        return walkEyeHeightForBody(worldX, worldZ, referenceEyeY, WALK_SAME_LEVEL_TOLERANCE);
    }

    /**
     * The centre sample is always the baseline. Each of the four side samples 0.22 away counts
     * only within the window. Example: reference 10, step 0.09 accepts 8.44 to 10.09.
     */
    private float walkEyeHeightForBody(float worldX, float worldZ, float referenceEyeY, float maxStepUp) {
        float maxSupportEyeY = referenceEyeY + maxStepUp;
        if (isCrouching()) {
            return crouchSupportedEyeY(worldX, worldZ, referenceEyeY, maxSupportEyeY);
        }
        float center = world.walkEyeHeightAtOrBelow(worldX, worldZ, maxSupportEyeY);
        float east = world.walkEyeHeightAtOrBelow(worldX + FOOT_SUPPORT_RADIUS, worldZ, maxSupportEyeY);
        float west = world.walkEyeHeightAtOrBelow(worldX - FOOT_SUPPORT_RADIUS, worldZ, maxSupportEyeY);
        float south = world.walkEyeHeightAtOrBelow(worldX, worldZ + FOOT_SUPPORT_RADIUS, maxSupportEyeY);
        float north = world.walkEyeHeightAtOrBelow(worldX, worldZ - FOOT_SUPPORT_RADIUS, maxSupportEyeY);

        float support = center;
        float[] samples = {east, west, south, north};
        for (float sample : samples) {
            if (sample <= referenceEyeY + maxStepUp && sample >= referenceEyeY - MAX_GROUNDED_DROP) {
                support = Math.max(support, sample);
            }
        }
        return support;
    }

    /**
     * Nine samples at 0.48, twice the body radius, let a crouching player stay supported while
     * hanging over an edge. If none qualify, it falls back to the plain centre query.
     */
    private float crouchSupportedEyeY(float worldX, float worldZ, float referenceEyeY, float maxSupportEyeY) {
        float best = Float.NaN;
        float radius = CROUCH_LEDGE_PEEK_RADIUS;
        float[][] samples = {
                {0.0F, 0.0F},
                {radius, 0.0F},
                {-radius, 0.0F},
                {0.0F, radius},
                {0.0F, -radius},
                {radius, radius},
                {radius, -radius},
                {-radius, radius},
                {-radius, -radius}
        };
        for (float[] sample : samples) {
            float support = world.walkEyeHeightAtOrBelow(worldX + sample[0], worldZ + sample[1], maxSupportEyeY);
            if (support > maxSupportEyeY || support < referenceEyeY - MAX_GROUNDED_DROP) {
                continue;
            }
            best = Float.isNaN(best) ? support : Math.max(best, support);
        }
        return Float.isNaN(best)
                ? world.walkEyeHeightAtOrBelow(worldX, worldZ, maxSupportEyeY)
                : best;
    }

    private boolean isCrouching() {
        return !camera.isFlyMode() && input.isDown(GLFW.GLFW_KEY_LEFT_CONTROL);
    }

    private void updateCrouchViewOffset(float deltaSeconds, boolean allowInput) {
        float targetOffset = allowInput && isCrouching()
                ? -CROUCH_VIEW_DROP
                : 0.0F;
        float currentOffset = crouchViewOffset;
        // Exponential approach at 12 per second, capped at 1 so a long frame cannot overshoot. At
        // 1/60 s the blend is 0.2.
        float blend = Math.min(1.0F, deltaSeconds * CROUCH_VIEW_SETTLE_SPEED);
        float nextOffset = currentOffset + (targetOffset - currentOffset) * blend;
        // Snaps to the target so the offset does not creep toward it forever.
        if (Math.abs(nextOffset - targetOffset) < 0.004F) {
            nextOffset = targetOffset;
        }
        crouchViewOffset = nextOffset;
        camera.setViewYOffset(crouchViewOffset + damageViewKickOffset(GLFW.glfwGetTime()));
    }

    /**
     * The kick lasts 0.48 s and clears its own state when done. At progress 0.5 it is -0.12 times
     * the intensity.
     */
    private float damageViewKickOffset(double now) {
        if (damageFeedbackStartedAt < 0.0) {
            return 0.0F;
        }

        float progress = (float) ((now - damageFeedbackStartedAt) / DAMAGE_FEEDBACK_SECONDS);
        if (progress >= 1.0F) {
            damageFeedbackStartedAt = -1.0;
            damageFeedbackIntensity = 0.0F;
            return 0.0F;
        }

        float impact = (float) Math.sin(progress * Math.PI);
        float fade = 1.0F - progress;
        return -DAMAGE_VIEW_KICK * damageFeedbackIntensity * impact * fade;
    }

    private boolean hasCrouchMoveSupport(float targetX, float targetZ) {
        float currentEyeY = camera.position().y;
        float supportEyeY = walkEyeHeightForBody(targetX, targetZ, currentEyeY, CROUCH_EDGE_SUPPORT_TOLERANCE);
        // Crouch moves allow a support change of up to 0.24 either way. Clearance is checked at
        // the current eye height.
        if (Math.abs(supportEyeY - currentEyeY) > CROUCH_EDGE_SUPPORT_TOLERANCE) {
            return false;
        }
        return hasBodyClearance(targetX, currentEyeY, targetZ);
    }

    private boolean hasBodyClearance(float worldX, float eyeY, float worldZ) {
        return hasBodyClearance(worldX, eyeY, worldZ, PLAYER_RADIUS);
    }

    private boolean hasVerticalMoveClearance(float worldX, float eyeY, float worldZ) {
        return hasBodyClearance(worldX, eyeY, worldZ);
    }

    private boolean hasBodyClearance(float worldX, float eyeY, float worldZ, float radius) {
        return hasBodyClearance(worldX, eyeY, worldZ, radius, PLAYER_LOWER_BODY_CLEARANCE);
    }

    private boolean hasAirborneBodyClearance(float worldX, float eyeY, float worldZ) {
        return hasBodyClearance(worldX, eyeY, worldZ, PLAYER_RADIUS, AIRBORNE_LOWER_BODY_CLEARANCE);
    }

    private boolean hasBodyClearance(float worldX, float eyeY, float worldZ, float radius, float lowerBodyClearance) {
        // Boundary and firewall limits are checked before the block scan. The 0.001 inset lets a
        // body flush with a limit still fit.
        if (!WorldBoundary.containsBody(worldX, worldZ, radius, COLLISION_EDGE_EPSILON)) {
            return false;
        }
        if (craterFirewallActive() && !CraterFirewall.outsideContainsBody(worldX, worldZ, radius, COLLISION_EDGE_EPSILON)) {
            return false;
        }
        float footY = eyeY - ElroLia.EYE_HEIGHT;
        // The 0.001 insets keep a body touching a block face from scanning into that block.
        int minX = ElroLia.worldToBlock(worldX - radius + COLLISION_EDGE_EPSILON);
        int maxX = ElroLia.worldToBlock(worldX + radius - COLLISION_EDGE_EPSILON);
        // The scan starts lowerBodyClearance above the feet, so blocks in that low band are not
        // tested here.
        int minY = ElroLia.worldToBlock(footY + lowerBodyClearance);
        int maxY = ElroLia.worldToBlock(eyeY + PLAYER_HEAD_CLEARANCE - COLLISION_EDGE_EPSILON);
        int minZ = ElroLia.worldToBlock(worldZ - radius + COLLISION_EDGE_EPSILON);
        int maxZ = ElroLia.worldToBlock(worldZ + radius - COLLISION_EDGE_EPSILON);

        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    if (world.isSolid(x, y, z)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void enforceWorldBoundary() {
        if (camera == null) {
            return;
        }
        camera.position().x = WorldBoundary.clampedX(camera.position().x, PLAYER_RADIUS, COLLISION_EDGE_EPSILON);
        camera.position().z = WorldBoundary.clampedZ(camera.position().z, PLAYER_RADIUS, COLLISION_EDGE_EPSILON);
        if (craterFirewallActive()) {
            CraterFirewall.clampOutside(camera.position(), PLAYER_RADIUS, COLLISION_EDGE_EPSILON);
        }
    }

    private boolean craterFirewallActive() {
        // A revealAt of positive infinity means the firewall is not scheduled and never blocks.
        return craterFirewallLocked && craterFirewallHasStarted(GLFW.glfwGetTime());
    }

    private boolean craterFirewallVisible(double now) {
        // After the drop, the wall stays visible for the 2.6 s fade that
        // craterFirewallDropProgress measures.
        return (craterFirewallLocked && craterFirewallHasStarted(now))
                || (craterFirewallDroppedAt >= 0.0 && now - craterFirewallDroppedAt <= 2.6);
    }

    private boolean craterFirewallHasStarted(double now) {
        return craterFirewallRevealAt < Double.POSITIVE_INFINITY && now >= craterFirewallRevealAt;
    }

    private float craterFirewallRiseProgress(double now) {
        if (craterFirewallRevealAt == Double.POSITIVE_INFINITY || now < craterFirewallRevealAt) {
            return 0.0F;
        }
        // The rise animation takes 3.25 s and is clamped to 0..1.
        return clamp((float) ((now - craterFirewallRevealAt) / CRATER_FIREWALL_RISE_SECONDS), 0.0F, 1.0F);
    }

    private float craterFirewallDropProgress(double now) {
        if (craterFirewallLocked || craterFirewallDroppedAt < 0.0) {
            return 0.0F;
        }
        return clamp((float) ((now - craterFirewallDroppedAt) / 2.6), 0.0F, 1.0F);
    }

    private void updateWalkingHeight(float deltaSeconds, boolean allowInput) {
        double now = GLFW.glfwGetTime();
        // Swimming replaces all ground and gravity handling for this frame.
        if (updateSwimming(deltaSeconds, allowInput)) {
            return;
        }
        float groundY = walkEyeHeightForBody(
                camera.position().x,
                camera.position().z,
                camera.position().y
        );

        if (grounded) {
            // Ground rose beyond a step or dropped away too far: leave the grounded state.
            if (groundY > camera.position().y + WALK_SAME_LEVEL_TOLERANCE) {
                grounded = false;
                verticalVelocity = 0.0F;
                startFallTracking();
            } else if (groundY < camera.position().y - MAX_GROUNDED_DROP) {
                // A sprint over a small gap keeps the grounded state and refreshes the grace
                // window instead of falling.
                if (canSprintCarryOverSmallGap(camera.position().y)) {
                    verticalVelocity = 0.0F;
                    groundedGraceUntil = now + COYOTE_JUMP_SECONDS;
                } else {
                    grounded = false;
                    verticalVelocity = 0.0F;
                    startFallTracking();
                }
            } else {
                if (hasGroundSettleClearance(groundY)) {
                    settleGroundedHeight(groundY, deltaSeconds);
                    verticalVelocity = 0.0F;
                    groundedGraceUntil = now + COYOTE_JUMP_SECONDS;
                    clearFallTracking();
                } else {
                    verticalVelocity = 0.0F;
                    groundedGraceUntil = now + COYOTE_JUMP_SECONDS;
                    clearFallTracking();
                }
            }
        }

        // Called before and after the airborne step, so a jump buffered while falling fires on the
        // frame of landing.
        tryStartBufferedJump(now, allowInput);

        if (!grounded) {
            updateFallTracking();
            applyVerticalGravity(deltaSeconds);
            if (verticalVelocity > 0.0F) {
                boolean movedFully = tryMoveVertically(verticalVelocity * deltaSeconds);
                if (!movedFully) {
                    settleAfterHeadHit(now);
                }
            } else if (tryFallVertically(verticalVelocity * deltaSeconds)) {
                applyFallDamageIfNeeded();
                verticalVelocity = 0.0F;
                grounded = true;
                groundedGraceUntil = now + COYOTE_JUMP_SECONDS;
            }
            // Only unauthenticated sessions respawn locally from the void.
            if (shouldRespawnLocallyFromVoid(camera.position().y, hasAuthenticatedSession())) {
                respawnAfterDeath();
                return;
            }
        }

        if (grounded) {
            tryStartBufferedJump(now, allowInput);
        }
    }

    static boolean shouldRespawnFromVoid(float eyeY) {
        return eyeY < PlayableWorldBounds.minimumEyeWorldY();
    }

    static boolean shouldRespawnLocallyFromVoid(float eyeY, boolean authenticated) {
        // True only below the playable minimum eye height and without an authenticated session.
        return !authenticated && shouldRespawnFromVoid(eyeY);
    }

    private boolean updateLadderMovement(float deltaSeconds, double now) {
        return updateLadderMovement(deltaSeconds, now, true);
    }

    /**
     * Returns true while on a ladder, replacing normal gravity. Space or pushing in climbs at 4.6,
     * crouch holds still, otherwise the player slides at 1.25.
     */
    private boolean updateLadderMovement(float deltaSeconds, double now, boolean allowInput) {
        LadderContact contact = activeClimbableLadder();
        if (contact == null) {
            return false;
        }

        grounded = false;
        verticalVelocity = 0.0F;
        jumpBufferedUntil = -1.0;
        groundedGraceUntil = now + COYOTE_JUMP_SECONDS;
        clearFallTracking();

        float climbVelocity;
        if (allowInput && input.isDown(GLFW.GLFW_KEY_SPACE)) {
            climbVelocity = LADDER_CLIMB_SPEED;
        } else if (allowInput && isCrouching()) {
            climbVelocity = 0.0F;
        } else if (allowInput && isPushingIntoLadder(contact)) {
            climbVelocity = LADDER_CLIMB_SPEED;
        } else {
            climbVelocity = -LADDER_SLIDE_SPEED;
        }
        if (climbVelocity > 0.0F) {
            // At the top of the ladder, climbing turns into a mantle instead of further vertical
            // movement.
            if (startLadderMantle(contact)) {
                return true;
            }
            tryMoveVerticallyOnLadder(climbVelocity * deltaSeconds, contact);
            applyLadderHorizontalCling(contact, deltaSeconds);
        } else {
            // Cling is applied before the slide, so the fall test runs at the clung position.
            applyLadderHorizontalCling(contact, deltaSeconds);
            if (climbVelocity < 0.0F && tryFallVertically(climbVelocity * deltaSeconds)) {
                grounded = true;
                verticalVelocity = 0.0F;
                groundedGraceUntil = now + COYOTE_JUMP_SECONDS;
                clearFallTracking();
            }
        }
        return true;
    }

    /**
     * True if a mantle is running or was just started. It needs no ladder above, a solid block
     * behind the ladder and a stand height at most 1.2 above the eye.
     */
    private boolean startLadderMantle(LadderContact contact) {
        if (ladderMantleActive) {
            return true;
        }
        if (world.isLadderAt(contact.x(), contact.y() + 1, contact.z())) {
            return false;
        }

        // The normal points away from the block the ladder is on, so subtracting it gives that
        // block.
        int standX = contact.x() - contact.normalX();
        int standZ = contact.z() - contact.normalZ();
        if (!world.isSolid(standX, contact.y(), standZ)) {
            return false;
        }

        float standEyeY = ElroLia.blockTopToWorld(contact.y()) + ElroLia.EYE_HEIGHT;
        if (standEyeY - camera.position().y > 1.2F) {
            return false;
        }

        float targetX = camera.position().x;
        float targetZ = camera.position().z;
        float onTopInset = 0.28F;
        if (contact.normalX() != 0) {
            float boundaryX = contact.normalX() > 0
                    ? ElroLia.blockToWorld(contact.x())
                    : ElroLia.blockToWorld(contact.x() + 1);
            // The target sits 0.28 past the ladder block's face, on top of the stand block.
            targetX = boundaryX - contact.normalX() * onTopInset;
        } else {
            float boundaryZ = contact.normalZ() > 0
                    ? ElroLia.blockToWorld(contact.z())
                    : ElroLia.blockToWorld(contact.z() + 1);
            targetZ = boundaryZ - contact.normalZ() * onTopInset;
        }

        if (!hasVerticalMoveClearance(targetX, standEyeY, targetZ)) {
            return false;
        }

        ladderMantleActive = true;
        ladderMantleTarget.set(targetX, standEyeY, targetZ);
        return true;
    }

    private boolean advanceLadderMantle(float deltaSeconds, double now) {
        if (!ladderMantleActive) {
            return false;
        }

        grounded = false;
        verticalVelocity = 0.0F;
        jumpBufferedUntil = -1.0;
        clearFallTracking();

        // Each axis moves up to 4.6 units per second toward the target, so diagonal progress can
        // be faster.
        float step = Math.max(0.0F, 4.6F * deltaSeconds);
        Vector3f position = camera.position();
        position.x = approach(position.x, ladderMantleTarget.x, step);
        position.y = approach(position.y, ladderMantleTarget.y, step);
        position.z = approach(position.z, ladderMantleTarget.z, step);

        // Within 0.01 (0.0001 squared), snap to the target and land grounded.
        if (position.distanceSquared(ladderMantleTarget) <= 0.0001F) {
            position.set(ladderMantleTarget);
            ladderMantleActive = false;
            grounded = true;
            groundedGraceUntil = now + COYOTE_JUMP_SECONDS;
        }
        return true;
    }

    /**
     * Scans every block the body box overlaps, from just above the feet to the top of the head,
     * and returns the closest ladder, or null when none is touched. Vertical distance is weighted
     * by 0.01, so a ladder level with the body beats one further above or below. For example, dx
     * 0.5, dz 0, dy 2 scores 0.25 + 0.04 = 0.29.
     */
    private LadderContact activeClimbableLadder() {
        Vector3f position = camera.position();
        // The eye sits 3.315 above the feet, and the head top is 0.18 above the eye.
        float footY = position.y - ElroLia.EYE_HEIGHT;
        // The 0.001 inset keeps a body edge lying exactly on a block boundary from counting the
        // neighbouring column.
        int minX = ElroLia.worldToBlock(position.x - PLAYER_RADIUS + COLLISION_EDGE_EPSILON);
        int maxX = ElroLia.worldToBlock(position.x + PLAYER_RADIUS - COLLISION_EDGE_EPSILON);
        int minZ = ElroLia.worldToBlock(position.z - PLAYER_RADIUS + COLLISION_EDGE_EPSILON);
        int maxZ = ElroLia.worldToBlock(position.z + PLAYER_RADIUS - COLLISION_EDGE_EPSILON);
        // Starting 0.05 above the feet means a ladder block the player only stands on top of is
        // not treated as touched.
        int minY = ElroLia.worldToBlock(footY + LADDER_BODY_FOOT_INSET);
        int maxY = ElroLia.worldToBlock(position.y + PLAYER_HEAD_CLEARANCE - COLLISION_EDGE_EPSILON);
        LadderContact best = null;
        float bestScore = Float.MAX_VALUE;
        float half = 1.0F;

        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (world.isLadderAt(x, y, z)) {
                        float dx = ElroLia.blockToWorld(x) + half - position.x;
                        float dz = ElroLia.blockToWorld(z) + half - position.z;
                        float dy = ElroLia.blockToWorld(y) - footY;
                        float score = dx * dx + dz * dz + dy * dy * 0.01F;
                        if (score < bestScore) {
                            ElroLia.LadderFacing facing = world.ladderFacingAt(x, y, z);
                            bestScore = score;
                            best = new LadderContact(x, y, z, facing.normalX(), facing.normalZ());
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * The face normal points away from the wall, so the negated dot product is positive when the
     * held keys head toward it. The 0.1 threshold ignores input almost parallel to the wall.
     * Diagonal input is not normalised and can reach about 1.41.
     */
    private boolean isPushingIntoLadder(LadderContact contact) {
        Vector3f forward = camera.flatForward(forwardScratch);
        Vector3f right = camera.right(rightScratch);
        // Right is flattened and renormalised so camera pitch cannot shrink the strafe component.
        right.y = 0.0F;
        if (right.lengthSquared() > 0.0001F) {
            right.normalize();
        }

        float dirX = 0.0F;
        float dirZ = 0.0F;
        if (input.isDown(GLFW.GLFW_KEY_W)) {
            dirX += forward.x;
            dirZ += forward.z;
        }
        if (input.isDown(GLFW.GLFW_KEY_S)) {
            dirX -= forward.x;
            dirZ -= forward.z;
        }
        if (input.isDown(GLFW.GLFW_KEY_D)) {
            dirX += right.x;
            dirZ += right.z;
        }
        if (input.isDown(GLFW.GLFW_KEY_A)) {
            dirX -= right.x;
            dirZ -= right.z;
        }

        float intoWall = -(dirX * contact.normalX() + dirZ * contact.normalZ());
        return intoWall > LADDER_CLIMB_INTO_WALL_EPSILON;
    }

    /**
     * The target centre is 0.32 out from the wall face the ladder hangs on, which is the body
     * half-width of 0.24 plus a 0.08 gap.
     */
    private float ladderClingTargetX(LadderContact contact) {
        float faceX = contact.normalX() > 0 ? ElroLia.blockToWorld(contact.x())
                : ElroLia.blockToWorld(contact.x() + 1);
        return faceX + contact.normalX() * LADDER_CLING_OUTSET;
    }

    private float ladderClingTargetZ(LadderContact contact) {
        float faceZ = contact.normalZ() > 0 ? ElroLia.blockToWorld(contact.z())
                : ElroLia.blockToWorld(contact.z() + 1);
        return faceZ + contact.normalZ() * LADDER_CLING_OUTSET;
    }

    /**
     * Only the axis along the face normal is pulled toward the wall, and the other axis stays
     * under player control. If the pulled position lacks clearance, neither axis moves this frame.
     */
    private void applyLadderHorizontalCling(LadderContact contact, float deltaSeconds) {
        float targetX = camera.position().x;
        float targetZ = camera.position().z;
        if (contact.normalX() != 0) {
            targetX = ladderClingTargetX(contact);
        } else {
            targetZ = ladderClingTargetZ(contact);
        }

        // The pull rate is 0.216 units per second. The max keeps a negative delta from reversing
        // direction.
        float maxStep = Math.max(0.0F, LADDER_CLING_SPEED * deltaSeconds);
        float nextX = approach(camera.position().x, targetX, maxStep);
        float nextZ = approach(camera.position().z, targetZ, maxStep);
        if (hasLadderVerticalMoveClearance(nextX, camera.position().y, nextZ, contact)) {
            camera.position().x = nextX;
            camera.position().z = nextZ;
        }
    }

    /**
     * Moves toward the target by at most maxStep and never overshoots. For example, 1.0 toward 1.5
     * with step 0.2 gives 1.2.
     */
    private float approach(float current, float target, float maxStep) {
        float delta = target - current;
        if (Math.abs(delta) <= maxStep) {
            return target;
        }
        return current + Math.signum(delta) * maxStep;
    }

    /**
     * Moves in sub-steps of at most 0.12 so thin obstacles are not skipped. On a blocked step it
     * returns false and keeps the progress already made.
     */
    private boolean tryMoveVerticallyOnLadder(float deltaY, LadderContact contact) {
        float remaining = deltaY;
        while (Math.abs(remaining) > 0.0001F) {
            float step = Math.min(VERTICAL_COLLISION_STEP, Math.abs(remaining));
            step = remaining < 0.0F ? -step : step;

            // At the top rung, stop climbing once the feet reach the block above the ladder.
            if (step > 0.0F && !world.isLadderAt(contact.x(), contact.y() + 1, contact.z())) {
                // This is the eye height with the feet 0.24 below the top of the highest ladder
                // block, and climbing never goes past it.
                float maxEyeY = ElroLia.blockToWorld(contact.y() + 1) + ElroLia.EYE_HEIGHT - LADDER_BLOCKED_TOP_STOP_MARGIN;
                if (camera.position().y >= maxEyeY) {
                    return false;
                }
                step = Math.min(step, maxEyeY - camera.position().y);
            }

            float targetY = camera.position().y + step;
            if (!hasLadderVerticalMoveClearance(camera.position().x, targetY, camera.position().z, contact)) {
                return false;
            }
            camera.position().y = targetY;
            remaining -= step;
        }
        return true;
    }

    /**
     * Only blocks from 0.92 above the feet to the head top are tested, so the lowest part of the
     * body may overlap a ledge lip. Wall blocks directly behind the active ladder are ignored.
     */
    private boolean hasLadderVerticalMoveClearance(float worldX, float eyeY, float worldZ, LadderContact contact) {
        if (!WorldBoundary.containsBody(worldX, worldZ, PLAYER_RADIUS, COLLISION_EDGE_EPSILON)) {
            return false;
        }
        float footY = eyeY - ElroLia.EYE_HEIGHT;
        int minX = ElroLia.worldToBlock(worldX - PLAYER_RADIUS + COLLISION_EDGE_EPSILON);
        int maxX = ElroLia.worldToBlock(worldX + PLAYER_RADIUS - COLLISION_EDGE_EPSILON);
        int minY = ElroLia.worldToBlock(footY + PLAYER_LOWER_BODY_CLEARANCE);
        int maxY = ElroLia.worldToBlock(eyeY + PLAYER_HEAD_CLEARANCE - COLLISION_EDGE_EPSILON);
        int minZ = ElroLia.worldToBlock(worldZ - PLAYER_RADIUS + COLLISION_EDGE_EPSILON);
        int maxZ = ElroLia.worldToBlock(worldZ + PLAYER_RADIUS - COLLISION_EDGE_EPSILON);
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    if (isSupportBlockBehindActiveLadder(x, y, z, contact)) {
                        continue;
                    }
                    if (world.isSolid(x, y, z)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A block counts as wall support only when the ladder in the contact column at that height
     * faces the same way. The support block and its two neighbours along the wall are included.
     */
    private boolean isSupportBlockBehindActiveLadder(int x, int y, int z, LadderContact contact) {
        if (!world.isLadderAt(contact.x(), y, contact.z())) {
            return false;
        }
        ElroLia.LadderFacing facing = world.ladderFacingAt(contact.x(), y, contact.z());
        if (facing.normalX() != contact.normalX() || facing.normalZ() != contact.normalZ()) {
            return false;
        }

        if (contact.normalX() != 0) {
            int supportX = contact.x() - contact.normalX();
            return x == supportX && Math.abs(z - contact.z()) <= 1;
        }
        int supportZ = contact.z() - contact.normalZ();
        return z == supportZ && Math.abs(x - contact.x()) <= 1;
    }

    /**
     * Snaps onto ground within 0.09 and opens a 0.12 s grace window for buffered jumps. It returns
     * false and changes nothing otherwise.
     */
    private boolean settleToCurrentGroundIfSupported(double now) {
        float currentY = camera.position().y;
        float groundY = groundContactEyeY(camera.position().x, camera.position().z, currentY);
        if (Float.isNaN(groundY)) {
            return false;
        }
        if (Math.abs(groundY - currentY) > 0.09F) {
            return false;
        }
        if (!hasVerticalMoveClearance(camera.position().x, groundY, camera.position().z)) {
            return false;
        }

        camera.position().y = groundY;
        grounded = true;
        verticalVelocity = 0.0F;
        groundedGraceUntil = now + COYOTE_JUMP_SECONDS;
        clearFallTracking();
        return true;
    }

    /**
     * This is the same test as settleToCurrentGroundIfSupported without changing state, so the
     * thresholds must stay in step.
     */
    private boolean hasCurrentGroundSupport() {
        float currentY = camera.position().y;
        float groundY = groundContactEyeY(camera.position().x, camera.position().z, currentY);
        return !Float.isNaN(groundY)
                && Math.abs(groundY - currentY) <= 0.09F
                && hasVerticalMoveClearance(camera.position().x, groundY, camera.position().z);
    }

    private void settleLadderLedgeLandingHeight() {
        Vector3f position = camera.position();
        float settledEyeY = walkEyeHeightForBody(position.x, position.z, position.y, 0.09F);
        if (Math.abs(settledEyeY - position.y) <= 0.09F
                && hasVerticalMoveClearance(position.x, settledEyeY, position.z)) {
            position.y = settledEyeY;
        }
    }

    /**
     * Rising always uses full gravity of 31.5. Only a body falling in water gets 6.93 with sinking
     * capped at 4.7 per second.
     */
    private void applyVerticalGravity(float deltaSeconds) {
        if (verticalVelocity > 0.0F || !isBodyInWater()) {
            verticalVelocity -= GRAVITY * deltaSeconds;
            return;
        }

        // Sinking in water: weaker gravity with a capped sink speed.
        verticalVelocity -= GRAVITY * WATER_FALL_GRAVITY_MULTIPLIER * deltaSeconds;
        verticalVelocity = Math.max(verticalVelocity, -WATER_FALL_TERMINAL_SPEED);
    }

    /**
     * Returns true only when it handled vertical motion this frame. A Space press consumed by the
     * fly toggle never swims. Velocity climbs by 20 per second up to 4.2.
     */
    private boolean updateSwimming(float deltaSeconds, boolean allowInput) {
        if (!allowInput
                || camera.isFlyMode()
                || spacePressUsedForFlyToggle
                || !input.isDown(GLFW.GLFW_KEY_SPACE)
                || !isBodyInWater()) {
            return false;
        }

        grounded = false;
        jumpBufferedUntil = -1.0;
        clearFallTracking();
        verticalVelocity = Math.min(SWIM_UP_MAX_SPEED, verticalVelocity + SWIM_UP_ACCELERATION * deltaSeconds);
        if (verticalVelocity >= 0.0F) {
            if (!tryMoveVertically(verticalVelocity * deltaSeconds)) {
                verticalVelocity = 0.0F;
            }
        } else {
            // If the body is still sinking and lands, it becomes grounded.
            if (tryFallVertically(verticalVelocity * deltaSeconds)) {
                verticalVelocity = 0.0F;
                grounded = true;
            }
        }
        return true;
    }

    /**
     * This is skipped while flying or on a ladder. Flow is sampled 0.1 above the feet so the block
     * underfoot is not read. A flow of (fx, fz) moves the player fx * 1.4 and fz * 1.4 per second,
     * through walking movement so collisions still apply.
     */
    private void applyWaterCurrentPush(float deltaSeconds) {
        if (camera.isFlyMode() || activeClimbableLadder() != null) {
            return;
        }
        float feetY = camera.position().y - ElroLia.EYE_HEIGHT + 0.1F;
        int x = ElroLia.worldToBlock(camera.position().x);
        int y = ElroLia.worldToBlock(feetY);
        int z = ElroLia.worldToBlock(camera.position().z);
        if (!world.waterFlowAt(x, y, z, waterFlowScratch)) {
            return;
        }

        waterPushScratch.set(waterFlowScratch[0], 0.0F, waterFlowScratch[1])
                .mul(WATER_CURRENT_PUSH_SPEED * deltaSeconds);
        applyWalkingMovement(waterPushScratch);
    }

    /**
     * There are three bands. A gap of 0.015 or less snaps. A gap of 0.36 or less eases at 18 per
     * second, so at 1/60 s it closes 30% of the gap. Anything larger snaps.
     */
    private void settleGroundedHeight(float groundY, float deltaSeconds) {
        float deltaY = groundY - camera.position().y;
        if (Math.abs(deltaY) <= 0.015F) {
            camera.position().y = groundY;
            return;
        }

        if (Math.abs(deltaY) <= 0.36F) {
            float settle = Math.min(1.0F, deltaSeconds * GROUNDED_SETTLE_SPEED);
            camera.position().y += deltaY * settle;
            return;
        }

        camera.position().y = groundY;
    }

    /**
     * Samples ground along the move direction every 0.44, giving six samples from 0.44 to 2.64.
     * The first level support found lets a sprint carry over the gap.
     */
    private boolean canSprintCarryOverSmallGap(float currentEyeY) {
        if (!sprintingWithWalkingInput || walkingMoveDirection.lengthSquared() <= 0.0001F) {
            return false;
        }
        if (!hasVerticalMoveClearance(camera.position().x, currentEyeY, camera.position().z)) {
            return false;
        }

        for (float distance = SPRINT_GAP_SUPPORT_STEP; distance <= SPRINT_GAP_SUPPORT_DISTANCE; distance += SPRINT_GAP_SUPPORT_STEP) {
            float sampleX = camera.position().x + walkingMoveDirection.x * distance;
            float sampleZ = camera.position().z + walkingMoveDirection.z * distance;
            if (hasLevelGroundSupport(sampleX, sampleZ, currentEyeY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Support counts when the ground is within 0.44 of the current eye height and the body fits at
     * the current height.
     */
    private boolean hasLevelGroundSupport(float worldX, float worldZ, float currentEyeY) {
        float supportEyeY = walkEyeHeightForBody(worldX, worldZ, currentEyeY, SPRINT_GAP_LEVEL_TOLERANCE);
        if (Math.abs(supportEyeY - currentEyeY) > SPRINT_GAP_LEVEL_TOLERANCE) {
            return false;
        }
        return hasBodyClearance(worldX, currentEyeY, worldZ);
    }

    /**
     * While input is blocked, the buffer is kept but still expires. A jump starts while grounded
     * or inside the 0.12 s grace window. A crouching jump gets a quarter of the velocity, 11.78
     * becoming 2.945.
     */
    private boolean tryStartBufferedJump(double now, boolean allowInput) {
        if (!allowInput) {
            if (jumpBufferedUntil >= 0.0 && now > jumpBufferedUntil) {
                jumpBufferedUntil = -1.0;
            }
            return false;
        }
        if (spacePressUsedForFlyToggle || camera.isFlyMode()) {
            jumpBufferedUntil = -1.0;
            return false;
        }
        if (jumpBufferedUntil < 0.0) {
            return false;
        }
        if (now > jumpBufferedUntil) {
            jumpBufferedUntil = -1.0;
            return false;
        }
        // Snapping first lets a player hovering just above the ground still jump.
        if (!grounded && verticalVelocity <= 0.0F) {
            snapToGroundContact(now);
        }
        if (!grounded && now > groundedGraceUntil) {
            return false;
        }
        if (!hasJumpStartHeadroom()) {
            jumpBufferedUntil = -1.0;
            if (!grounded) {
                snapToGroundContact(now);
            }
            return false;
        }

        grounded = false;
        verticalVelocity = JUMP_SPEED * (isCrouching() ? CROUCH_JUMP_MULTIPLIER : 1.0F);
        // Fall height is measured from the takeoff point and then raised to the apex by
        // updateFallTracking.
        startFallTracking();
        jumpBufferedUntil = -1.0;
        groundedGraceUntil = -1.0;
        return true;
    }

    private boolean hasJumpStartHeadroom() {
        return hasVerticalMoveClearance(camera.position().x, camera.position().y + JUMP_START_CLEARANCE, camera.position().z);
    }

    /**
     * Moving down more than 0.015 uses the airborne clearance test, and otherwise the standing
     * one.
     */
    private boolean hasGroundSettleClearance(float groundY) {
        if (groundY < camera.position().y - 0.015F) {
            return hasAirborneBodyClearance(camera.position().x, groundY, camera.position().z);
        }
        return hasVerticalMoveClearance(camera.position().x, groundY, camera.position().z);
    }

    private void settleAfterHeadHit(double now) {
        verticalVelocity = 0.0F;
        if (snapToGroundContact(now)) {
            jumpBufferedUntil = -1.0;
        }
    }

    /**
     * Accepts contact up to 0.36 above or 0.44 below. Unlike settleToCurrentGroundIfSupported, it
     * leaves fall tracking intact so a landing can still deal damage.
     */
    private boolean snapToGroundContact(double now) {
        float contactEyeY = groundContactEyeY(camera.position().x, camera.position().z, camera.position().y);
        if (Float.isNaN(contactEyeY)) {
            return false;
        }

        float deltaY = contactEyeY - camera.position().y;
        if (deltaY > GROUND_CONTACT_SNAP_UP || deltaY < -GROUND_CONTACT_DROP) {
            return false;
        }
        if (!hasAirborneBodyClearance(camera.position().x, contactEyeY, camera.position().z)) {
            return false;
        }

        camera.position().y = contactEyeY;
        grounded = true;
        verticalVelocity = 0.0F;
        groundedGraceUntil = now + COYOTE_JUMP_SECONDS;
        return true;
    }

    // Highest walkable eye height near the body centre and its four edge points.
    private float groundContactEyeY(float worldX, float worldZ, float eyeY) {
        // The search starts 0.36 above the eye so step-up contacts are found.
        float maxEyeY = eyeY + GROUND_CONTACT_SNAP_UP;
        float bestEyeY = Float.NaN;
        bestEyeY = nearbyGroundContact(bestEyeY, world.columnWalkEyeHeightAtOrBelow(worldX, worldZ, maxEyeY), eyeY);
        bestEyeY = nearbyGroundContact(bestEyeY, world.columnWalkEyeHeightAtOrBelow(worldX + PLAYER_RADIUS, worldZ, maxEyeY), eyeY);
        bestEyeY = nearbyGroundContact(bestEyeY, world.columnWalkEyeHeightAtOrBelow(worldX - PLAYER_RADIUS, worldZ, maxEyeY), eyeY);
        bestEyeY = nearbyGroundContact(bestEyeY, world.columnWalkEyeHeightAtOrBelow(worldX, worldZ + PLAYER_RADIUS, maxEyeY), eyeY);
        bestEyeY = nearbyGroundContact(bestEyeY, world.columnWalkEyeHeightAtOrBelow(worldX, worldZ - PLAYER_RADIUS, maxEyeY), eyeY);
        return bestEyeY;
    }

    private float nearbyGroundContact(float currentBest, float candidateEyeY, float currentEyeY) {
        float deltaY = candidateEyeY - currentEyeY;
        if (deltaY > GROUND_CONTACT_SNAP_UP || deltaY < -GROUND_CONTACT_DROP) {
            return currentBest;
        }
        if (Float.isNaN(currentBest)) {
            return candidateEyeY;
        }
        return Math.max(currentBest, candidateEyeY);
    }

    /**
     * Always moves downward whatever the sign of deltaY, in steps of at most 0.12. It returns true
     * only on landing. It returns false when blocked without ground or when the whole distance was
     * fallen freely.
     */
    private boolean tryFallVertically(float deltaY) {
        float remaining = deltaY;
        while (Math.abs(remaining) > 0.0001F) {
            float step = -Math.min(VERTICAL_COLLISION_STEP, Math.abs(remaining));
            float currentY = camera.position().y;
            float targetY = currentY + step;
            float groundY = walkEyeHeightForBody(camera.position().x, camera.position().z, currentY);

            if (currentY >= groundY && targetY <= groundY) {
                if (hasAirborneBodyClearance(camera.position().x, groundY, camera.position().z)) {
                    settleLandingHeight(groundY);
                    return true;
                }
                return false;
            }

            if (!hasAirborneBodyClearance(camera.position().x, targetY, camera.position().z)) {
                // When blocked, ground within 0.09 of this step's span is still accepted as a
                // landing.
                float fallbackGroundY = walkEyeHeightForBody(camera.position().x, camera.position().z, currentY);
                if (fallbackGroundY <= currentY + 0.09F
                        && fallbackGroundY >= targetY - 0.09F
                        && hasAirborneBodyClearance(camera.position().x, fallbackGroundY, camera.position().z)) {
                    settleLandingHeight(fallbackGroundY);
                    return true;
                }
                return false;
            }

            camera.position().y = targetY;
            remaining -= step;
        }
        return false;
    }

    private void settleLandingHeight(float groundY) {
        camera.position().y = groundY;
    }

    private void startFallTracking() {
        if (camera.isFlyMode()) {
            clearFallTracking();
            return;
        }
        fallStartEyeY = camera.position().y;
    }

    /**
     * This keeps the highest eye height since tracking began, so a fall counts from the apex.
     */
    private void updateFallTracking() {
        if (camera.isFlyMode()) {
            clearFallTracking();
            return;
        }
        if (Float.isNaN(fallStartEyeY)) {
            fallStartEyeY = camera.position().y;
            return;
        }
        fallStartEyeY = Math.max(fallStartEyeY, camera.position().y);
    }

    private void clearFallTracking() {
        fallStartEyeY = Float.NaN;
    }

    /**
     * Tracking is cleared before the checks, so each landing is judged once. The eye drop divided
     * by 2 gives blocks. A drop of 8 gives 4 blocks and 1 damage, and a drop of 10 gives 5 blocks
     * and 2 damage. Below 4 blocks, or landing in water, there is no damage.
     */
    private void applyFallDamageIfNeeded() {
        if (hasAuthenticatedSession() || camera.isFlyMode() || Float.isNaN(fallStartEyeY)) {
            clearFallTracking();
            return;
        }
        if (GLFW.glfwGetTime() <= fallDamageImmuneUntil) {
            clearFallTracking();
            return;
        }

        float fallBlocks = (fallStartEyeY - camera.position().y) / ElroLia.BLOCK_SIZE;
        clearFallTracking();
        if (fallBlocks < 4.0F) {
            return;
        }
        if (isLandingInWater()) {
            return;
        }

        int damage = Math.max(1, (int) Math.floor(fallBlocks - FALL_DAMAGE_SAFE_BLOCKS + 0.001F));
        damagePlayer(damage);
    }

    /**
     * Checks a band 0.16 either side of the feet.
     */
    private boolean isLandingInWater() {
        float feetY = camera.position().y - ElroLia.EYE_HEIGHT;
        float tolerance = 0.16F;
        return bodyColumnsTouchWater(feetY - tolerance, feetY + tolerance);
    }

    private boolean isBodyInWater() {
        float bodyBottomY = camera.position().y - ElroLia.EYE_HEIGHT;
        float bodyTopY = camera.position().y + PLAYER_HEAD_CLEARANCE;
        float tolerance = 0.08F;
        return bodyColumnsTouchWater(bodyBottomY - tolerance, bodyTopY + tolerance);
    }

    /**
     * Checks every column the body footprint overlaps, which is one to four columns.
     */
    private boolean bodyColumnsTouchWater(float minWorldY, float maxWorldY) {
        int minX = ElroLia.worldToBlock(camera.position().x - PLAYER_RADIUS + COLLISION_EDGE_EPSILON);
        int maxX = ElroLia.worldToBlock(camera.position().x + PLAYER_RADIUS - COLLISION_EDGE_EPSILON);
        int minZ = ElroLia.worldToBlock(camera.position().z - PLAYER_RADIUS + COLLISION_EDGE_EPSILON);
        int maxZ = ElroLia.worldToBlock(camera.position().z + PLAYER_RADIUS - COLLISION_EDGE_EPSILON);
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                if (world.waterInColumnRange(x, z, minWorldY, maxWorldY)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Water puts out burning before contact is checked, so standing in water next to fire never
     * ignites. Contact keeps burning alive until 10 s after the last touch. Damage of 1 lands
     * every 2 s, so one touch deals about 5 damage.
     */
    private void updateFireBurning(double now) {
        if (isBodyInWater()) {
            clearBurning();
            return;
        }

        if (craterFireManager.isPlayerTouchingFire(world, camera.position(), PLAYER_RADIUS)
                || world.isTouchingCampfire(camera.position().x,
                camera.position().y - ElroLia.EYE_HEIGHT,
                camera.position().z,
                PLAYER_RADIUS)) {
            // The damage timer is only reset on fresh ignition, so repeated contact does not
            // postpone damage.
            if (burningUntilSeconds < now) {
                nextBurnDamageAtSeconds = now + FIRE_BURN_DAMAGE_INTERVAL_SECONDS;
            }
            burningUntilSeconds = Math.max(burningUntilSeconds, now + FIRE_BURN_DURATION_SECONDS);
        }

        if (burningUntilSeconds < now) {
            clearBurning();
            return;
        }

        if (nextBurnDamageAtSeconds >= 0.0 && now >= nextBurnDamageAtSeconds) {
            damagePlayer(1);
            if (burningUntilSeconds < 0.0) {
                return;
            }
            // Adding to the previous deadline, rather than to now, keeps a fixed 2 s cadence.
            nextBurnDamageAtSeconds += FIRE_BURN_DAMAGE_INTERVAL_SECONDS;
        }
    }

    private void clearBurning() {
        burningUntilSeconds = -1.0;
        nextBurnDamageAtSeconds = -1.0;
    }

    /**
     * Closes the console and inventory so the intro starts without an overlay, and resets the
     * sky-event flag for this run.
     */
    private void beginWizardIntro(double now) {
        wizardIntroActive = true;
        wizardIntroStartedAt = now;
        wizardIntroSkyEventStarted = false;
        commandConsole.close();
        inventoryOpen = false;
    }
    private static final double WIZARD_INTRO_SPAWN_DELAY_SECONDS = 0.75;
    private static final double WIZARD_INTRO_RED_LINE_DELAY_SECONDS = 5.35;
    private static final double WIZARD_INTRO_BLUE_REPLY_DELAY_SECONDS = 8.9;
    private static final double WIZARD_INTRO_DELETE_HOLD_DELAY_SECONDS = 10.95;
    private static final double WIZARD_INTRO_FADE_OUT_DELAY_SECONDS = 14.4;

    private void finishSmokeVisibleChunkWarmupWhenReady(double now) {
        if (!smokeVisibleChunkWarmupPending || chunkManager == null) {
            return;
        }
        int ready = chunkManager.renderableChunkCountForDiagnostics();
        int target = chunkManager.maxRenderableChunkCountForDiagnostics();
        // This check runs every frame and returns until the ready count reaches the target.
        if (ready < target) {
            return;
        }
        // The frame counter is reset here, so frame-based smoke triggers such as smokeEatAtFrame
        // count from the moment every visible chunk is renderable.
        smokeVisibleChunkWarmupPending = false;
        renderedFrames = 0;
        System.out.println("[smoke] visible chunks ready: " + ready + "/" + target + "; starting frame clock");
        // The intro waits for the chunk warmup and is suppressed by both the skip-intro property
        // and the stability probe.
        if (wizardIntroRequestedForWorld && !smokeSkipIntro && !stabilityProbe) {
            beginWizardIntro(now);
        }
    }

    /**
     * The intro stops counting as active at 14.4 s elapsed, even before updateWizardIntro clears
     * the flag.
     */
    private boolean isWizardIntroActive(double now) {
        return wizardIntroActive
            && wizardIntroStartedAt >= 0.0
            && now - wizardIntroStartedAt < WIZARD_INTRO_FADE_OUT_DELAY_SECONDS;
    }

    private void updateWizardIntro(double now) {
        if (!wizardIntroActive || wizardIntroStartedAt < 0.0) {
            return;
        }
        double elapsed = now - wizardIntroStartedAt;
        if (elapsed < WIZARD_INTRO_FADE_OUT_DELAY_SECONDS) {
            return;
        }
        wizardIntroActive = false;
        wizardIntroRequestedForWorld = false;
        // This flag keeps the spawn event and the reveal schedule from running a second time.
        if (!wizardIntroSkyEventStarted) {
            aerialLifeLayer.startSpawnEvent(camera, now);
            // Schedules the crater firewall reveal roughly eight seconds after the sky spawn event
            // starts. Until then the reveal time stays at positive infinity.
            craterFirewallRevealAt = now + AerialLifeLayer.METEOR_SCENE_SECONDS + CRATER_FIREWALL_REVEAL_DELAY_AFTER_METEOR_SECONDS;
            wizardIntroSkyEventStarted = true;
        }
    }

    /**
     * Single-player always plays the intro. Multiplayer plays it only when the server requests it.
     */
    static boolean shouldStartWizardIntroForWorld(boolean multiplayer, boolean serverRequestsIntro) {
        return !multiplayer || serverRequestsIntro;
    }

    // Skips the intro forward to the start of its next stage.
    private void advanceWizardIntro(double now) {
        if (!wizardIntroActive || wizardIntroStartedAt < 0.0) {
            return;
        }
        double elapsed = now - wizardIntroStartedAt;
        double nextElapsed;
        if (elapsed < WIZARD_INTRO_SPAWN_DELAY_SECONDS) {
            nextElapsed = WIZARD_INTRO_SPAWN_DELAY_SECONDS;
        } else if (elapsed < WIZARD_INTRO_RED_LINE_DELAY_SECONDS) {
            nextElapsed = WIZARD_INTRO_RED_LINE_DELAY_SECONDS;
        } else if (elapsed < WIZARD_INTRO_BLUE_REPLY_DELAY_SECONDS) {
            nextElapsed = WIZARD_INTRO_BLUE_REPLY_DELAY_SECONDS;
        } else if (elapsed < WIZARD_INTRO_DELETE_HOLD_DELAY_SECONDS) {
            nextElapsed = WIZARD_INTRO_DELETE_HOLD_DELAY_SECONDS;
        } else {
            nextElapsed = WIZARD_INTRO_FADE_OUT_DELAY_SECONDS;
        }
        // Rewinds the start time so the elapsed time lands exactly on the next stage boundary. For
        // example, a skip at 6.0 s elapsed moves the start so elapsed reads 8.9 s.
        wizardIntroStartedAt = now - nextElapsed;
        // Called right away so that a skip from the last stage, which jumps to 14.4 s, ends the
        // intro and starts the sky event in the same frame.
        updateWizardIntro(now);
    }

    // Shows the boss reminder once, when the player first travels far enough west.
    private void updateBossReminder(double now) {
        if (bossReminderShown || craterBossManager.isDefeated()) {
            return;
        }
        // The reminder triggers once the camera's block x reaches -550 or below.
        if (ElroLia.worldToBlock(camera.position().x) > BOSS_REMINDER_BLOCK_X) {
            return;
        }
        bossReminderShown = true;
        bossReminderStartedAt = now;
    }

    private void renderWizardIntroDialogue(double now) {
        if (!isWizardIntroActive(now)) {
            return;
        }
        double elapsed = now - wizardIntroStartedAt;
        // The dialogue windows are 0.75–5.1 s, 5.35–8.65 s and 8.9–10.95 s. No line shows in the
        // gaps. The float argument is the number of seconds since the current line appeared.
        if (elapsed >= WIZARD_INTRO_SPAWN_DELAY_SECONDS && elapsed <= WIZARD_INTRO_BLUE_LINE_END_SECONDS) {
            commandOverlay.renderWizardIntroDialogue(
                "BLUE WIZARD",
                "Oh wow that spell actually worked.",
                "Should we delete it?",
                true,
                (float) (elapsed - WIZARD_INTRO_SPAWN_DELAY_SECONDS),
                framebufferWidth,
                framebufferHeight);
        } else if (elapsed >= WIZARD_INTRO_RED_LINE_DELAY_SECONDS && elapsed <= WIZARD_INTRO_RED_LINE_END_SECONDS) {
            commandOverlay.renderWizardIntroDialogue(
                "RED WIZARD",
                "Lmao, let's spawn in some monsters",
                "",
                false,
                (float) (elapsed - WIZARD_INTRO_RED_LINE_DELAY_SECONDS),
                framebufferWidth,
                framebufferHeight);
        } else if (elapsed >= WIZARD_INTRO_BLUE_REPLY_DELAY_SECONDS && elapsed <= WIZARD_INTRO_DELETE_HOLD_DELAY_SECONDS) {
            commandOverlay.renderWizardIntroDialogue(
                "BLUE WIZARD",
                "Lmao, okay",
                "",
                true,
                (float) (elapsed - WIZARD_INTRO_BLUE_REPLY_DELAY_SECONDS),
                framebufferWidth,
                framebufferHeight);
        }
    }

    private void renderCraterFirewallMessage(double now) {
        String message = null;
        if (craterFirewallLocked
                && camera != null
                && !inventoryOpen
                && !commandConsole.isOpen()
                && !isWizardIntroActive(now)
                && craterFirewallHasStarted(now)
                && CraterFirewall.nearOuterWall(camera.position(), CRATER_FIREWALL_PROMPT_DISTANCE)) {
            message = "A magical force is preventing you from entering";
        } else if (craterFirewallDroppedAt >= 0.0 && now - craterFirewallDroppedAt <= CRATER_FIREWALL_DROP_MESSAGE_SECONDS) {
            message = "THE FIREWALL FALLS";
        }
        if (message == null) {
            craterFirewallMessageStartedAt = -1.0;
            return;
        }
        // The timer starts on the first frame a message shows and is cleared when none shows, so
        // each reappearance animates from zero. Switching straight from one message to the other
        // keeps the same start time.
        if (craterFirewallMessageStartedAt < 0.0) {
            craterFirewallMessageStartedAt = now;
        }
        commandOverlay.renderCartoonyCenterMessage(
            message,
            (float) (now - craterFirewallMessageStartedAt),
            framebufferWidth,
            framebufferHeight);
    }

    private void updateHunger(double deltaSeconds, double now) {
        // A positive delta heals, capped at 20. A negative delta is routed through damagePlayer.
        int hungerHpDelta = playerHunger.update(deltaSeconds, currentHp, MAX_HP, camera.isFlyMode());
        if (hungerHpDelta > 0) {
            currentHp = Math.min(MAX_HP, currentHp + hungerHpDelta);
        } else if (hungerHpDelta < 0) {
            damagePlayer(-hungerHpDelta);
        }
    }

    private boolean updateEating(double now) {
        if (camera.isFlyMode()) {
            eatingSince = -1.0;
            eatBitesConsumed = 0;
            return false;
        }
        // Since && binds tighter than ||, either the smoke frame trigger or the mouse condition
        // counts as holding. The mouse condition is a captured mouse with right held and left not
        // held.
        boolean inputHeld = smokeEatAtFrame >= 0 && renderedFrames >= smokeEatAtFrame
            || input.isMouseCaptured() && input.isMouseDown(GLFW.GLFW_MOUSE_BUTTON_RIGHT) && !input.isMouseDown(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        if (!inputHeld || !heldItem().isCookedMeat() || playerHunger.isFull() || aimingAtEatBlocker()) {
            eatingSince = -1.0;
            eatBitesConsumed = 0;
            return false;
        }
        // The first held frame only starts the timer. For example, holding for 3.3 s makes 2 bites
        // due.
        if (eatingSince < 0.0) {
            eatingSince = now;
            eatBitesConsumed = 0;
            return true;
        }
        // One bite every 1.6 seconds of holding.
        int bitesDue = (int) ((now - eatingSince) / EAT_DURATION_SECONDS);
        // This loop catches up on several bites after a long frame. It stops at the first failed
        // bite and retries that bite next frame.
        while (eatBitesConsumed < bitesDue && tryEatHeldCookedMeat(now)) {
            eatBitesConsumed++;
        }
        return true;
    }

    private boolean aimingAtEatBlocker() {
        if (currentBlockSelection.isEmpty()) {
            return false;
        }
        ElroLia.Block target = world.blockAt(
            currentBlockSelection.x(),
            currentBlockSelection.y(),
            currentBlockSelection.z()
        );
        return target == ElroLia.Block.CHEST
            || target == ElroLia.Block.CAMPFIRE
            || target == ElroLia.Block.WORKBENCH;
    }

    private boolean tryEatHeldCookedMeat(double now) {
        if (camera.isFlyMode() || !heldItem().isCookedMeat() || playerHunger.isFull()) {
            return false;
        }
        // With a session, the request goes to the server and counts as a bite locally. The
        // inventory and hunger are left unchanged here.
        if (hasAuthenticatedSession()) {
            sendGameAction(AuthProtocol.ActionKind.EAT_HELD);
            return true;
        }
        int slot = inventory.hotbar().selectedSlot();
        if (!inventory.removeFromHotbarSlot(slot, 1)) {
            return false;
        }
        playerHunger.eat(COOKED_MEAT_HUNGER, now);
        return true;
    }

    private void damagePlayer(int amount) {
        if (amount <= 0) {
            return;
        }
        // With an authenticated session, damage is left to the server.
        if (hasAuthenticatedSession()) {
            return;
        }
        // HP never drops below 0. Feedback is triggered after the respawn, so the flash still
        // plays on death.
        currentHp = Math.max(0, currentHp - amount);
        if (currentHp == 0) {
            respawnAfterDeath();
        }
        triggerDamageFeedback(amount);
    }

    private void respawnAfterDeath() {
        double now = GLFW.glfwGetTime();
        craterBossManager.reset(now);
        projectileManager.clear();
        currentBlockSelection = BlockSelection.empty();
        resetBlockBreaking();
        resetPlayerCamera();
        updateChunksIfNeeded();
        updateWindowTitle();
    }

    private void triggerDamageFeedback(int amount) {
        damageFeedbackStartedAt = GLFW.glfwGetTime();
        // The amount is divided by 6 and clamped to 0.55–1.0. Damage of 1 to 3 gives 0.55, 4 gives
        // about 0.67, and 6 or more gives 1.0.
        damageFeedbackIntensity = clamp(amount / 6.0f, 0.55f, 1.0f);
    }

    private float damageFlashAlpha(double now) {
        if (damageFeedbackStartedAt < 0.0) {
            return 0.0f;
        }
        // The flash lasts 0.48 s and fades quadratically. At 0.24 s it is a quarter of the
        // starting intensity.
        float progress = (float) ((now - damageFeedbackStartedAt) / DAMAGE_FEEDBACK_SECONDS);
        if (progress >= 1.0f) {
            return 0.0f;
        }
        float fade = 1.0f - progress;
        return damageFeedbackIntensity * fade * fade;
    }

    private boolean isBurning(double now) {
        // The end instant still counts as burning. The initial -1 reads as not burning for any
        // non-negative time.
        return burningUntilSeconds >= now;
    }

    private float burningPulse(double now) {
        if (!isBurning(now)) {
            return 0.0f;
        }
        float primary = (float) Math.sin(now * 15.0) * 0.5f + 0.5f;
        float secondary = (float) Math.sin(now * 27.0 + 1.4) * 0.5f + 0.5f;
        // The two sines run at different rates. The weighted sum spans 0.25–1.0 before the clamp.
        return clamp(0.25f + primary * 0.55f + secondary * 0.20f, 0.0f, 1.0f);
    }

    private boolean tryMoveVertically(float deltaY) {
        float remaining = deltaY;
        while (Math.abs(remaining) > 0.0001f) {
            // Movement happens in steps of at most 0.12 so clearance is checked along the path. On
            // a blocked step the camera stays at the last clear position and the method returns
            // false.
            float step = Math.min(VERTICAL_COLLISION_STEP, Math.abs(remaining));
            if (remaining < 0.0f) {
                step = -step;
            }
            float targetY = camera.position().y + step;
            if (!hasAirborneBodyClearance(camera.position().x, targetY, camera.position().z)) {
                return false;
            }
            camera.position().y = targetY;
            remaining -= step;
        }
        return true;
    }

    private void renderSplash(DayNightCycle.State skyState) {
        SplashTimeline.Frame frame = SplashTimeline.sample(GLFW.glfwGetTime() - splashStartedAt);
        commandOverlay.renderSplashBackdrop(frame, framebufferWidth, framebufferHeight);

        splashPigPosition.set(0.0f, SPLASH_PIG_GROUND_Y + frame.pigLift() * 4.0f, frame.pigHorizontal() * 4.8f);
        pigRenderer.renderDisplayPig(
            splashPigPosition,
            0.0f,
            1L,
            frame.pigHitFlash(),
            splashCamera,
            projection,
            skyState,
            frame.pigStrideTime()
        );

        if (frame.arrowVisible()) {
            splashArrowPosition.set(0.0f, SPLASH_PIG_GROUND_Y + SPLASH_ARROW_OFFSET_Y + frame.arrowHeight(), frame.arrowHorizontal() * 4.8f);
            projectileRenderer.renderDisplayArrow(
                splashArrowPosition,
                splashArrowDirection,
                false,
                splashCamera,
                projection,
                skyState
            );
        }

        commandOverlay.renderSplashForeground(frame, framebufferWidth, framebufferHeight);
        // The black overlay draws only when the scene alpha is below 0.999.
        if (frame.sceneAlpha() < 0.999f) {
            commandOverlay.renderBlackFade(1.0f - frame.sceneAlpha(), framebufferWidth, framebufferHeight);
        }
    }

    private record ScreenPoint(float x, float y) {
    }

    /**
     * Draws one frame and swaps buffers. Screens other than PLAYING return early after the UI
     * pass. In play the order is opaque terrain, then water and glass with blending, then sky
     * layers and entities, then the HUD. Each later pass relies on the depth buffer left by the
     * earlier ones.
     */
    private void render() {
        long profileStart;
        double worldTimeSeconds = currentWorldTimeSeconds(glfwGetTime());
        DayNightCycle.State skyState = DayNightCycle.stateAt(worldTimeSeconds, skyStateScratch);
        Vector3f skyColor = skyState.skyColor();
        glClearColor(skyColor.x, skyColor.y, skyColor.z, 1.0f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        // A framebuffer height of 0 makes the float aspect infinite. At the default 1280x720 the
        // aspect is 1.777...
        projection.setPerspective((float) Math.toRadians(70.0), (float) framebufferWidth / framebufferHeight, 0.1f, 1000.0f);
        if (gameState != GameState.PLAYING) {
            profileStart = frameProfiler.start();
            if (gameState == GameState.SPLASH) {
                renderSplash(skyState);
            } else if (gameState == GameState.LOGIN) {
                Point cursor = cursorFramebufferPoint();
                CommandOverlay.LoginTarget hovered = CommandOverlay.loginTargetAt(cursor.x(), cursor.y(), framebufferWidth, framebufferHeight);
                commandOverlay.renderLoginScreen(loginScreen, hovered, (float) glfwGetTime(), framebufferWidth, framebufferHeight);
            } else {
                commandOverlay.renderStartScreen(loadWorldAvailable, startScreenSelection, framebufferWidth, framebufferHeight);
            }
            // Captures at most once, only after captureFrameAt frames and once smoke warm-up is
            // done. It runs before the swap, so the back buffer still holds this frame.
            if (captureFramePath != null && !frameCaptured && !smokeVisibleChunkWarmupPending && renderedFrames >= captureFrameAt) {
                saveFramebuffer(captureFramePath);
                frameCaptured = true;
            }
            frameProfiler.record(FrameProfiler.Section.RENDER_UI, profileStart);
            profileStart = frameProfiler.start();
            glfwSwapBuffers(window);
            frameProfiler.record(FrameProfiler.Section.SWAP_BUFFERS, profileStart);
            return;
        }

        profileStart = frameProfiler.start();
        // The removed-block masks are refreshed before setRemovedBlockMaskUniforms runs below.
        updateRemovedBlockMasks();
        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setVector3("uLightDirection", skyState.lightDirection());
        shader.setFloat("uAmbientLight", skyState.ambientLight());
        shader.setFloat("uDiffuseLight", skyState.diffuseLight());
        shader.setVector3("uWorldTint", skyState.worldTint());
        shader.setFloat("uTexelNoise", 1.0f);
        shader.setFloat("uRemovedMaskOwnerProbeInset", REMOVED_BLOCK_MASK_OWNER_PROBE_INSET);
        shader.setFloat("uRemovedMaskOwnerProbeEdgeEpsilon", REMOVED_BLOCK_MASK_OWNER_PROBE_EDGE_EPSILON);
        shader.setFloat("uRemovedMaskDetailPad", REMOVED_BLOCK_MASK_DETAIL_PAD);
        shader.setFloat("uRemovedMaskInteriorEpsilon", REMOVED_BLOCK_MASK_INTERIOR_EPSILON);
        setRemovedBlockMaskUniforms();
        chunkManager.render();

        shader.unbind();
        updatePlacedBlockPreviews();
        frameProfiler.record(FrameProfiler.Section.RENDER_TERRAIN, profileStart);

        profileStart = frameProfiler.start();
        // Water and glass are translucent, so depth writes stay off while they draw. That keeps
        // one sheet from hiding another behind it. Both settings must be restored before the sky
        // and entity passes.
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glDepthMask(false);

        waterShader.bind();
        waterShader.setMatrix4("uProjection", projection);
        waterShader.setMatrix4("uView", camera.viewMatrix());
        waterShader.setFloat("uTime", (float) glfwGetTime());
        waterShader.setFloat("uBlockSize", ElroLia.BLOCK_SIZE);
        waterShader.setVector3("uWaterTint", skyState.waterTint());
        waterShader.setFloat("uSkyLight", skyState.waterLight());

        chunkManager.renderWater();
        updateWaterPlacementPreviews(glfwGetTime());
        waterPlacementPreviewRenderer.render();

        waterShader.unbind();

        // Glass geometry is rebuilt every frame around the camera's x/z position.
        glassRenderer.rebuild(world, camera.position().x, camera.position().z);
        glassShader.bind();
        glassShader.setMatrix4("uProjection", projection);
        glassShader.setMatrix4("uView", camera.viewMatrix());
        glassShader.setVector3("uLightDirection", skyState.lightDirection());
        glassShader.setFloat("uAmbientLight", skyState.ambientLight());
        glassShader.setFloat("uDiffuseLight", skyState.diffuseLight());
        glassShader.setVector3("uWorldTint", skyState.worldTint());
        glassShader.setFloat("uAlpha", 0.38f);
        glassRenderer.render();
        glassShader.unbind();

        glDepthMask(true);
        glDisable(GL_BLEND);
        frameProfiler.record(FrameProfiler.Section.RENDER_WATER, profileStart);

        profileStart = frameProfiler.start();
        // Stars follow world time, not wall-clock time, so they track the day-night cycle.
        starLayer.render(camera, projection, (float) currentWorldTimeSeconds(glfwGetTime()), skyState);
        skyLayer.render(camera, projection, skyState);
        aerialLifeLayer.render(camera, projection, (float) glfwGetTime(), skyState);
        cloudLayer.render(camera, projection, (float) glfwGetTime(), skyState);
        magicWallRenderer.render(camera, projection, (float) glfwGetTime());
        // One timestamp feeds visibility, rise and drop, so the three values agree within the
        // frame.
        double firewallRenderNow = glfwGetTime();
        craterFirewallRenderer.render(
            camera,
            projection,
            world,
            (float) firewallRenderNow,
            craterFirewallVisible(firewallRenderNow),
            craterFirewallRiseProgress(firewallRenderNow),
            craterFirewallDropProgress(firewallRenderNow)
        );
        placedBlockRenderer.render(world, placedBlockPreviews, camera, projection, skyState);
        craterFireRenderer.render(craterFireManager, world, camera, projection, (float) glfwGetTime());
        pigRenderer.render(pigManager.pigs(), camera, projection, skyState, (float) glfwGetTime());
        // Remote player views are sampled on System.nanoTime seconds, not GLFW time. This value
        // must be compared with timestamps taken on that same clock.
        remotePlayerRenderer.render(remotePlayers.viewsAt(System.nanoTime() / 1_000_000_000.0), camera, projection, skyState, (float) glfwGetTime());
        fireflyRenderer.render(fireflyManager.fireflies(), camera, projection, skyState, (float) glfwGetTime());
        fireflyBurstRenderer.render(fireflyManager.bursts(), camera, projection, glfwGetTime());
        smokePuffRenderer.render(chickenManager.smokePuffs(), camera, projection, glfwGetTime());
        smokePuffRenderer.render(pigManager.smokePuffs(), camera, projection, glfwGetTime());
        // Puffs are dropped once their age fraction reaches 1. This list is not pruned anywhere
        // else in this method.
        instanceTransitionSmokePuffs.removeIf(puff -> puff.ageFraction(glfwGetTime()) >= 1.0f);
        smokePuffRenderer.render(instanceTransitionSmokePuffs, camera, projection, glfwGetTime());
        chickenRenderer.render(chickenManager.chickens(), camera, projection, skyState, (float) glfwGetTime());
        // Sampled once so the active check and the elapsed time passed to the renderer use the
        // same instant.
        double introRenderNow = glfwGetTime();
        if (isWizardIntroActive(introRenderNow)) {
            wizardIntroRenderer.render(world, camera, projection, skyState, (float) (introRenderNow - wizardIntroStartedAt));
        }
        chestRenderer.render(world, camera, projection, skyState, (float) glfwGetTime(), openChestX, openChestY, openChestZ, chestOpenedAt, inventoryScreen.hasChestOpen() || pendingChestOpenStartedAt >= 0.0);
        CraterBoss visibleBoss = craterBossManager.shouldRenderBossModel() ? craterBossManager.boss() : null;
        craterBossRenderer.render(
            visibleBoss,
            craterBossManager.activeWindTornado(),
            camera,
            projection,
            skyState,
            (float) glfwGetTime()
        );
        // Sampled once so trails and projectiles are drawn for the same instant.
        double projectileRenderNow = glfwGetTime();
        List<Projectile> projectilesForRender = projectileManager.projectilesForRender(projectileRenderNow);
        projectileRenderer.renderMagicalTrails(projectileManager.magicalTrailSegments(), camera, projection, skyState, projectileRenderNow);
        projectileRenderer.render(projectilesForRender, camera, projection, skyState, (float) projectileRenderNow);
        droppedItemRenderer.render(droppedItems.items(), camera, projection, (float) glfwGetTime(), skyState);
        // Debug override: a non-negative elrolia.smokeBreakProgress forces the break overlay
        // onto whatever is targeted. It overwrites the real breaking state every frame it applies.
        if (smokeBreakProgress >= 0.0f && !currentBlockSelection.isEmpty()) {
            breakingBlockSelection = currentBlockSelection;
            blockBreakProgress = smokeBreakProgress;
        }
        // An in-progress break takes precedence. Otherwise the plain selection outline is drawn
        // with zero progress.
        if (!breakingBlockSelection.isEmpty()) {
            blockSelectionRenderer.render(world, camera, projection, breakingBlockSelection, blockBreakProgress, (float) glfwGetTime());
        } else {
            blockSelectionRenderer.render(world, camera, projection, currentBlockSelection, 0.0f, (float) glfwGetTime());
        }
        // GLFW seconds narrowed to float lose resolution as the session runs. At 65536 s the float
        // step is 1/128 s, about 7.8 ms, so animations fed from `now` grow steppier.
        float now = (float) glfwGetTime();
        // The held item is hidden while the inventory is open or the wizard intro plays.
        if (!inventoryOpen && !isWizardIntroActive(glfwGetTime())) {
            heldBlockRenderer.render(camera, projection, heldItem(), heldBlockBreakAnimation(), heldBlockPlaceAnimation(now), heldSwordSwingAnimation(now), heldBowCharge(now), equippedBowAmmo(), heldEatSeconds(now), (float) framebufferWidth / framebufferHeight);
        }
        frameProfiler.record(FrameProfiler.Section.RENDER_WORLD, profileStart);

        profileStart = frameProfiler.start();
        if (cameraUnderwater) {
            commandOverlay.renderUnderwaterFilter((float) glfwGetTime(), framebufferWidth, framebufferHeight);
        }
        double hudNow = glfwGetTime();
        boolean burning = isBurning(hudNow);
        double sinceAte = hudNow - playerHunger.lastAteAtSeconds();
        // Linear fade from 1 to 0 over 0.45 s after eating. For example, 0.15 s after gives 1 -
        // 0.15/0.45 = 0.667. A negative or later interval gives 0.
        float hungerPulse = (sinceAte >= 0.0 && sinceAte < HUNGER_POP_SECONDS) ? (float) (1.0 - sinceAte / HUNGER_POP_SECONDS) : 0.0f;
        // Weather is appended to the biome name only when a session is authenticated. The HP
        // maximum is fixed at 20.
        commandOverlay.renderHud(camera, world.biomeAt(camera.position().x, camera.position().z).displayName() + (hasAuthenticatedSession() ? "  " + authoritativeWeather.name() : ""), DayNightCycle.timeLabelAt(worldTimeSeconds), currentFps, currentHp, MAX_HP, playerHunger.current(), playerHunger.max(), hungerPulse, framebufferWidth, framebufferHeight);
        if (frameProfiler.overlayVisible()) {
            commandOverlay.renderPerformanceOverlay(frameProfiler.overlayLines(chunkManager, world), framebufferWidth, framebufferHeight);
        }
        if (craterBossManager.shouldShowBossHealthBar()) {
            // The bar fills over 1.1 s and is clamped to [0, 1]. For example, 0.55 s after it
            // starts gives 0.5.
            float barProgress = clamp((float) ((glfwGetTime() - craterBossManager.bossHealthBarStartedAtSeconds()) / 1.1), 0.0f, 1.0f);
            CraterBoss boss = craterBossManager.boss();
            boolean bossPhaseChanging = boss != null && boss.isPhaseChanging(hudNow);
            commandOverlay.renderBossHealthBar("OBSIDIAN COLOSSUS", boss.hp(), 120, barProgress, bossPhaseChanging, framebufferWidth, framebufferHeight);
            if (bossPhaseChanging) {
                ScreenPoint speechAnchor = bossSpeechAnchor(boss);
                // NaN coordinates are passed when the boss has no screen anchor.
                commandOverlay.renderBossSpeechBubble((float) (hudNow - boss.phaseChangeStartedAtSeconds()), speechAnchor == null ? Float.NaN : speechAnchor.x(), speechAnchor == null ? Float.NaN : speechAnchor.y(), framebufferWidth, framebufferHeight);
            }
        }
        if (inventoryOpen) {
            Point cursor = cursorFramebufferPoint();
            // A chest screen wins over a campfire screen, which wins over the plain inventory.
            if (inventoryScreen.hasChestOpen()) {
                commandOverlay.renderChestScreen(inventory, inventoryScreen, cursor.x(), cursor.y(), framebufferWidth, framebufferHeight);
            } else if (inventoryScreen.hasCampfireOpen()) {
                commandOverlay.renderCampfireScreen(inventory, inventoryScreen, cursor.x(), cursor.y(), (float) hudNow, framebufferWidth, framebufferHeight);
            } else {
                commandOverlay.renderInventory(inventory, inventoryScreen.craftingGrid(), inventoryScreen.carriedStack(), cursor.x(), cursor.y(), framebufferWidth, framebufferHeight);
            }
        } else if (!isWizardIntroActive(now)) {
            commandOverlay.renderHotbar(inventory, framebufferWidth, framebufferHeight);
            // The prompt appears only while the targeted block is a campfire.
            if (!currentBlockSelection.isEmpty() && world.blockAt(currentBlockSelection.x(), currentBlockSelection.y(), currentBlockSelection.z()) == ElroLia.Block.CAMPFIRE) {
                commandOverlay.renderCampfirePrompt((float) hudNow, framebufferWidth, framebufferHeight);
            }
        }
        if (craterBossManager.shouldShowVictoryMessage(now)) {
            commandOverlay.renderVictoryMessage((float) (now - craterBossManager.victoryMessageStartedAtSeconds()), framebufferWidth, framebufferHeight);
        }
        renderWizardIntroDialogue(now);
        // The reminder stays up for 5.2 s after it starts. A negative start time means it is not
        // shown.
        if (bossReminderStartedAt >= 0.0 && now - bossReminderStartedAt <= BOSS_REMINDER_DURATION_SECONDS) {
            commandOverlay.renderCartoonyCenterMessage("Yo, you forgot the boss fight...", (float) (now - bossReminderStartedAt), framebufferWidth, framebufferHeight);
        }
        // Network notices stay up for 6 s, with the same negative-means-off rule.
        if (networkNoticeStartedAt >= 0.0 && now - networkNoticeStartedAt <= NETWORK_NOTICE_SECONDS) {
            commandOverlay.renderCartoonyCenterMessage(networkNotice, (float) (now - networkNoticeStartedAt), framebufferWidth, framebufferHeight);
        }
        renderCraterFirewallMessage(now);
        // The crosshair is drawn only with the mouse captured, no inventory open and no wizard
        // intro running.
        if (input.isMouseCaptured() && !inventoryOpen && !isWizardIntroActive(now)) {
            commandOverlay.renderCrosshair(!currentBlockSelection.isEmpty(), framebufferWidth, framebufferHeight);
        }
        if (breathUnderwater) {
            commandOverlay.renderAirBubbles(airFraction(), framebufferWidth, framebufferHeight);
        }
        commandOverlay.render(commandConsole, visibleChatLines(hudNow), showAdminCommandSuggestions(), framebufferWidth, framebufferHeight);
        commandOverlay.renderBurningWarning(burning ? burningPulse(hudNow) : 0.0f, framebufferWidth, framebufferHeight);
        commandOverlay.renderBurningFlash(burning ? burningPulse(hudNow) : 0.0f, framebufferWidth, framebufferHeight);
        commandOverlay.renderDamageFlash(damageFlashAlpha(hudNow), framebufferWidth, framebufferHeight);
        if (drowningFadeAlpha > 0.0f) {
            commandOverlay.renderBlackFade(drowningFadeAlpha, framebufferWidth, framebufferHeight);
        }

        // Same capture rule as the menu path. It sits after every HUD call so the saved image
        // includes the overlay.
        if (captureFramePath != null && !frameCaptured && !smokeVisibleChunkWarmupPending && renderedFrames >= captureFrameAt) {
            saveFramebuffer(captureFramePath);
            frameCaptured = true;
        }
        frameProfiler.record(FrameProfiler.Section.RENDER_UI, profileStart);

        profileStart = frameProfiler.start();
        glfwSwapBuffers(window);
        frameProfiler.record(FrameProfiler.Section.SWAP_BUFFERS, profileStart);
    }

    /**
     * The login state shows the server being signed in to. In play the title shows the movement
     * mode and the connection status.
     */
    private void updateWindowTitle() {
        if (gameState != GameState.PLAYING) {
            String suffix = gameState == GameState.LOGIN ? " - sign in to " + loginScreen.serverAddress() : "";
            glfwSetWindowTitle(window, APP_TITLE + suffix);
            return;
        }

        // Reports walk mode when no camera exists yet.
        String mode = camera != null && camera.isFlyMode() ? "fly" : "walk";
        // No session leaves the suffix empty. A session that has dropped shows " @ disconnected".
        String server = clientSession == null
            ? ""
            : clientSession.isConnected()
                ? " @ " + clientSession.serverAddress()
                : " @ disconnected";
        glfwSetWindowTitle(window, "Voxel Slop - " + mode + " mode" + server);
    }

    private void setWindowIcon() {
        try (InputStream iconStream = VoxelGame.class.getResourceAsStream("/launcher/voxel-slop-icon.png")) {
            // The icon is optional: a missing, undecodable or unreadable resource only logs a
            // message.
            if (iconStream == null) {
                System.err.println("Voxel Slop window icon is missing; continuing without it.");
                return;
            }
            BufferedImage icon = ImageIO.read(iconStream);
            if (icon == null) {
                System.err.println("Voxel Slop window icon could not be decoded; continuing without it.");
                return;
            }
            // GLFW expects RGBA bytes, BufferedImage yields packed ARGB.
            ByteBuffer pixels = BufferUtils.createByteBuffer(icon.getWidth() * icon.getHeight() * 4);
            for (int y = 0; y < icon.getHeight(); y++) {
                for (int x = 0; x < icon.getWidth(); x++) {
                    int argb = icon.getRGB(x, y);
                    pixels.put((byte) (argb >> 16 & 0xff));
                    pixels.put((byte) (argb >> 8 & 0xff));
                    pixels.put((byte) (argb & 0xff));
                    pixels.put((byte) (argb >> 24 & 0xff));
                }
            }
            // flip sets the limit to the bytes written and rewinds; without it, GLFW would see no
            // remaining pixels.
            pixels.flip();
            // GLFW copies the pixels during the call, so the image struct can be freed right
            // after.
            try (GLFWImage.Buffer images = GLFWImage.calloc(1)) {
                images.width(icon.getWidth());
                images.height(icon.getHeight());
                images.pixels(pixels);
                GLFW.glfwSetWindowIcon(window, images);
            }
        } catch (IOException exception) {
            System.err.println("Voxel Slop window icon could not be loaded; continuing without it: "
                    + exception.getMessage());
        }
    }

    private ItemType heldItem() {
        ItemStack stack = inventory.stackForHotbarSlot(inventory.hotbar().selectedSlot());
        return stack.isEmpty() ? ItemType.AIR : stack.item();
    }

    private ItemType equippedBowAmmo() {
        ItemStack stack = inventory.ammoStack();
        // Anything other than an arrow in the ammo slot counts as no ammo.
        return stack.item().isArrow() ? stack.item() : ItemType.AIR;
    }

    private float heldBlockBreakAnimation() {
        // Shown only while the left button is held on a selected block.
        return breakingBlockSelection.isEmpty() || !input.isMouseDown(GLFW_MOUSE_BUTTON_LEFT)
                ? 0.0F
                : blockBreakProgress;
    }

    private float heldBlockPlaceAnimation(float now) {
        if (lastBlockPlacedAt < 0.0) {
            return 0.0F;
        }
        // Fades from 1 to 0 over 0.20 s after a placement; 0.05 s in, it gives 0.75.
        return 1.0F - clamp((float) ((now - lastBlockPlacedAt) / HELD_PLACE_ANIMATION_SECONDS), 0.0F, 1.0F);
    }

    private float heldSwordSwingAnimation(float now) {
        if (swordSwingStartedAt < 0.0) {
            return 0.0F;
        }
        // Rises from 0 to 1 over 0.42 s, then stays at 1; 0.21 s in, it gives 0.5.
        return clamp((float) ((now - swordSwingStartedAt) / SWORD_SWING_SECONDS), 0.0F, 1.0F);
    }

    private float heldEatSeconds(float now) {
        // -1 means not eating.
        return eatingSince < 0.0 ? -1.0F : (float) (now - eatingSince);
    }

    private float heldBowCharge(float now) {
        if (heldItem() != ItemType.BOW) {
            return 0.0F;
        }
        // The smoke value wins over the mouse state, but only while the bow is held.
        if (!Float.isNaN(smokeBowCharge)) {
            return clamp(smokeBowCharge, 0.0F, 1.0F);
        }
        if (bowChargeStartedAt < 0.0 || !input.isMouseDown(GLFW_MOUSE_BUTTON_RIGHT)) {
            return 0.0F;
        }
        // Charge is full after holding the right button for 1 s.
        return clamp((float) ((now - bowChargeStartedAt) / BOW_MAX_CHARGE_SECONDS), 0.0F, 1.0F);
    }

    private void requestFlyMode(boolean enabled) {
        // With an authenticated session, fly mode is only requested here and no local state
        // changes. A repeat request for the mode already pending is not sent again.
        if (hasAuthenticatedSession()) {
            if (pendingAuthoritativeFlyMode != null && pendingAuthoritativeFlyMode == enabled) {
                return;
            }
            pendingAuthoritativeFlyMode = enabled;
            sendGameAction(AuthProtocol.ActionKind.ADMIN_FLY,
                    AuthProtocol.InventoryArea.NONE,
                    -1,
                    enabled ? 8 : 0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0);
            return;
        }
        // Without a session the change applies at once, snapping to the ground when flying turns
        // off.
        applyFlyMode(enabled, true);
    }

    private void applyFlyMode(boolean enabled, boolean snapToGroundWhenDisabling) {
        // If already in the requested mode, nothing is reset and the title is left alone.
        if (camera.isFlyMode() == enabled) {
            return;
        }
        camera.setFlyMode(enabled);
        ladderMantleActive = false;
        clearFallTracking();
        clearBossWindState();
        if (enabled) {
            crouchViewOffset = 0.0F;
            camera.setViewYOffset(0.0F);
            grounded = false;
            verticalVelocity = 0.0F;
            jumpBufferedUntil = -1.0;
            groundedGraceUntil = -1.0;
            underwaterSeconds = 0.0F;
            drowningFadeAlpha = 0.0F;
        } else if (snapToGroundWhenDisabling) {
            // Landing puts the eye at walk height and gives 0.12 s of grounded grace.
            camera.position().y = world.walkEyeHeightAt(camera.position().x, camera.position().z);
            grounded = true;
            verticalVelocity = 0.0F;
            jumpBufferedUntil = -1.0;
            groundedGraceUntil = GLFW.glfwGetTime() + COYOTE_JUMP_SECONDS;
        } else {
            grounded = false;
            verticalVelocity = 0.0F;
            jumpBufferedUntil = -1.0;
            groundedGraceUntil = -1.0;
        }
        updateWindowTitle();
    }

    private void setFlyCommandEnabled(boolean enabled) {
        flyCommandEnabled = enabled;
        // The flag is set even when the mode change is only requested from the server.
        requestFlyMode(enabled);
        // Turning off clears the double-tap state, so an earlier tap cannot pair with the next
        // one.
        if (!enabled) {
            lastSpaceTapTime = -1.0;
            spacePressUsedForFlyToggle = false;
        }
    }

    private void resetPlayerCamera() {
        Spawn spawn = findSpawn();
        // findSpawn supplies only the yaw here. spawnPositionFor builds its own spawn and sets y.
        // The smoke yaw and pitch overrides apply only when smokeFrames > 0.
        Vector3f start = spawnPositionFor(world);
        float yawDegrees = smokeFrames > 0 && !Float.isNaN(smokeCameraYawDegrees)
                ? smokeCameraYawDegrees
                : spawn.yawDegrees();
        float pitchDegrees = smokeFrames > 0 && !Float.isNaN(smokeCameraPitchDegrees)
                ? smokeCameraPitchDegrees
                : -8.0F;
        camera = new Camera(start, yawDegrees, pitchDegrees);
        crouchViewOffset = 0.0F;
        camera.setViewYOffset(0.0F);
        grounded = true;
        verticalVelocity = 0.0F;
        ladderMantleActive = false;
        jumpBufferedUntil = -1.0;
        groundedGraceUntil = GLFW.glfwGetTime() + COYOTE_JUMP_SECONDS;
        underwaterSeconds = 0.0F;
        drowningFadeAlpha = 0.0F;
        cameraUnderwater = false;
        breathUnderwater = false;
        authoritativeSurvival.reset();
        currentHp = MAX_HP;
        playerHunger.reset();
        eatingSince = -1.0;
        eatBitesConsumed = 0;
        damageFeedbackStartedAt = -1.0;
        damageFeedbackIntensity = 0.0F;
        clearBurning();
        clearBossWindState();
        clearFallTracking();
        // This is cleared directly rather than through setFlyCommandEnabled, so a reset sends no
        // fly request.
        flyCommandEnabled = false;
    }

    /**
     * The spawn is always the center of block (0, 0) facing yaw -90; y is left at 0 for
     * spawnPositionFor to fill.
     */
    private Spawn findSpawn() {
        return new Spawn(
                new Vector3f(ElroLia.blockCenterToWorld(0), 0.0F, ElroLia.blockCenterToWorld(0)),
                -90.0F);
    }

    private Vector3f spawnPositionFor(ElroLia targetWorld) {
        Spawn spawn = findSpawn();
        Vector3f start = spawn.position();
        // smokeSpawn is "x,z" in block coordinates and is read only in smoke runs. A malformed
        // value throws NumberFormatException, or ArrayIndexOutOfBoundsException when there is only
        // one part.
        if (smokeFrames > 0 && !smokeSpawn.isEmpty()) {
            String[] parts = smokeSpawn.split(",");
            start.x = ElroLia.blockCenterToWorld(Integer.parseInt(parts[0].trim()));
            start.z = ElroLia.blockCenterToWorld(Integer.parseInt(parts[1].trim()));
        }
        start.y = targetWorld.walkEyeHeightAt(start.x, start.z);
        return start;
    }

    private void updateFps(double now) {
        fpsFrameCount++;
        double elapsed = now - fpsWindowStartTime;
        if (elapsed >= 0.5) {
            // FPS is recomputed once at least 0.5 s has passed. For example, 31 frames over 0.52 s
            // gives 59.6, which rounds to 60. The result is never below 1.
            currentFps = Math.max(1, (int) Math.round(fpsFrameCount / elapsed));
            fpsFrameCount = 0;
            fpsWindowStartTime = now;
        }
    }

    private void updateStabilityProbeGameplay(double now) {
        // The probe acts only while playing, with a camera and a world present.
        if (!stabilityProbe || gameState != GameState.PLAYING || camera == null || world == null) {
            return;
        }

        // Probe positions are overwritten every frame, so fly mode is forced on and the fall state
        // is cleared below.
        if (!camera.isFlyMode()) {
            setFlyCommandEnabled(true);
        }

        StabilityProbeTarget target = stabilityProbeTarget(renderedFrames);
        camera.position().set(target.worldX(), target.worldY(), target.worldZ());
        camera.setRotation(target.yawDegrees(), target.pitchDegrees());
        camera.setViewYOffset(0.0F);
        crouchViewOffset = 0.0F;
        grounded = false;
        verticalVelocity = 0.0F;
        ladderMantleActive = false;
        clearFallTracking();

        // One block is broken every 18 frames. In a smoke run, breaking stops 360 frames before
        // the end: with smokeFrames = 1000, no break happens from frame 640 on.
        if (renderedFrames % 18 == 0 && (smokeFrames <= 0 || renderedFrames < smokeFrames - 360)) {
            breakStabilityProbeBlockNear(ElroLia.worldToBlock(target.worldX()), ElroLia.worldToBlock(target.worldZ()), now);
        }

        // An arrow fires every 31 frames. 31 and 18 share no factor, so an arrow and a block break
        // land on the same frame only once every 558 frames.
        if (renderedFrames % 31 == 0) {
            projectileManager.spawnArrow(camera.viewPosition(originScratch), camera.forward(directionScratch), 1.0F, ItemType.ARROW, now);
        }

        // Row bombs fire at frames 120, 360, 600 and so on. They stop 720 frames before a smoke
        // run ends; when smokeFrames <= 0, neither cutoff applies.
        if (renderedFrames % 240 == 120 && (smokeFrames <= 0 || renderedFrames < smokeFrames - 720)) {
            spawnStabilityProbeRowBombNear(ElroLia.worldToBlock(target.worldX()), ElroLia.worldToBlock(target.worldZ()), now);
        }

        // The crater explosion fires once, after the warmup frames. resetStabilityProbeMetrics
        // clears the flag, so a reset arms it again.
        if (!stabilityProbeBossExplosionStarted && renderedFrames >= stabilityProbeWarmupFrames) {
            stabilityProbeBossExplosionStarted = true;
            int craterX = ElroLia.METEOR_CRATER_CENTER_BLOCK_X;
            int craterZ = ElroLia.METEOR_CRATER_CENTER_BLOCK_Z;
            float craterGroundY = ElroLia.blockTopToWorld(world.heightAtIndex(craterX, craterZ));
            terrainExplosionJobs.add(world.beginTerrainExplosion(
                    ElroLia.blockCenterToWorld(craterX),
                    craterGroundY + 7.82F,
                    ElroLia.blockCenterToWorld(craterZ),
                    34.0F,
                    true));
        }
    }

    private StabilityProbeTarget stabilityProbeTarget(int frame) {
        if ("water".equals(stabilityProbeMode)) {
            return stabilityProbeWaterTarget(frame);
        }
        // Each 900-frame cycle has three legs. Frames 0-305 sweep x from 0 to 900 while z swings
        // ±120. Frames 306-593 sweep z from -650 to 650 near x = -300. Frames 594-899 circle
        // radius 170 around block (0, -300), where the crater explosion is placed.
        int cycleFrame = Math.floorMod(frame, 900);
        float t = cycleFrame / 900.0F;
        int blockX;
        int blockZ;
        float yawDegrees;

        if (t < 0.34F) {
            float p = t / 0.34F;
            blockX = Math.round(lerp(0.0F, 900.0F, p));
            blockZ = Math.round((float) Math.sin(p * Math.PI * 5.0) * 120.0F);
            yawDegrees = 0.0F;
        } else if (t < 0.66F) {
            float p = (t - 0.34F) / 0.32F;
            blockX = -300 + Math.round((float) Math.sin(p * Math.PI * 8.0) * 34.0F);
            blockZ = Math.round(lerp(-650.0F, 650.0F, p));
            yawDegrees = 90.0F;
        } else {
            float p = (t - 0.66F) / 0.34F;
            float angle = p * (float) Math.PI * 2.0F;
            blockX = Math.round((float) Math.cos(angle) * 170.0F);
            blockZ = -300 + Math.round((float) Math.sin(angle) * 170.0F);
            // Yaw is the circle angle plus a quarter turn, so at the start of this leg (angle 0)
            // it is 90 degrees.
            yawDegrees = (float) Math.toDegrees(angle + Math.PI * 0.5);
        }

        float worldX = ElroLia.blockCenterToWorld(blockX);
        float worldZ = ElroLia.blockCenterToWorld(blockZ);
        // The camera flies 36 above the walk eye height, pitched 18 degrees down.
        float worldY = world.walkEyeHeightAt(worldX, worldZ) + 36.0F;
        return new StabilityProbeTarget(worldX, worldY, worldZ, yawDegrees, -18.0F);
    }

    private StabilityProbeTarget stabilityProbeWaterTarget(int frame) {
        // Water mode sweeps z from -900 to 900 over a 1200-frame cycle. Meanwhile x weaves ±42
        // around -300 through four sine periods, and yaw swings between 72 and 108 degrees with
        // it.
        int cycleFrame = Math.floorMod(frame, 1200);
        float t = cycleFrame / 1200.0F;
        float wave = (float) Math.sin(t * Math.PI * 8.0);
        int blockX = -300 + Math.round(wave * 42.0F);
        int blockZ = Math.round(lerp(-900.0F, 900.0F, t));
        float worldX = ElroLia.blockCenterToWorld(blockX);
        float worldZ = ElroLia.blockCenterToWorld(blockZ);
        // Where the column has surface water, the height follows the water surface; otherwise it
        // uses the walk eye height. The camera then sits 28 above that.
        float waterAwareY = world.hasSurfaceWater(blockX, blockZ) ? world.waterSurfaceYAt(blockX, blockZ) : world.walkEyeHeightAt(worldX, worldZ);
        float yawDegrees = 90.0F + wave * 18.0F;
        return new StabilityProbeTarget(worldX, waterAwareY + 28.0F, worldZ, yawDegrees, -22.0F);
    }

    private void spawnStabilityProbeRowBombNear(int centerX, int centerZ, double now) {
        for (int attempt = 0; attempt < 12; attempt++) {
            // Candidate columns lie within ±12 blocks of the center, and the frame count shifts
            // the pattern between calls. Only the first column with a solid top out of 12 tries
            // gets a bomb; if none is solid, nothing spawns.
            int x = centerX + ((attempt * 5 + renderedFrames / 2) % 25) - 12;
            int z = centerZ + ((attempt * 7 + renderedFrames / 5) % 25) - 12;
            int y = world.highestSolidYAt(x, z);
            ElroLia.Block targetBlock = world.blockAt(x, y, z);
            if (targetBlock.isSolid()) {
                // The bomb starts 12 blocks toward -x and 8 blocks above the top of the target, so
                // it comes in at a slant.
                Vector3f origin = new Vector3f(
                        ElroLia.blockCenterToWorld(x - 12),
                        ElroLia.blockTopToWorld(y + 8),
                        ElroLia.blockCenterToWorld(z));
                Vector3f impactTarget = new Vector3f(
                        ElroLia.blockCenterToWorld(x),
                        ElroLia.blockCenterToWorld(y),
                        ElroLia.blockCenterToWorld(z));
                projectileManager.spawnRowBomb(origin, impactTarget, now);
                return;
            }
        }
    }

    private void breakStabilityProbeBlockNear(int centerX, int centerZ, double now) {
        for (int attempt = 0; attempt < 18; attempt++) {
            // Tries up to 18 columns within ±10 blocks. Non-solid tops and obsidian are skipped,
            // and a take that returns AIR moves on to the next try. At most one block breaks per
            // call.
            int x = centerX + ((attempt * 7 + renderedFrames) % 21) - 10;
            int z = centerZ + ((attempt * 11 + renderedFrames / 3) % 21) - 10;
            int y = world.heightAtIndex(x, z);
            ElroLia.Block block = world.blockAt(x, y, z);
            if (!block.isSolid() || block == ElroLia.Block.OBSIDIAN) {
                continue;
            }
            ElroLia.Block removed = world.takeBlock(x, y, z);
            if (removed != ElroLia.Block.AIR) {
                addRemovedBlockMask(x, y, z, now);
                addBrokenBlockNeighborPatches(x, y, z, now);
                droppedItems.spawnFromBrokenBlock(removed, x, y, z, now);
                // Leaf decay is queued only when the removed block is wood.
                if (removed.isWood()) {
                    world.queueLeafDecayAround(x, y, z, now);
                }
                queueChunkRebuildRegion(x, z, x, z);
                waterFlowScheduler.enqueueIfNeeded(world, x, y, z, now);
                return;
            }
        }
    }

    /**
     * Besides the counters, this clears the failure and arms the crater explosion again.
     */
    private void resetStabilityProbeMetrics() {
        stabilityProbeMeasuredFrames = 0;
        stabilityProbeSlowFrames = 0;
        stabilityProbeCpuSlowFrames = 0;
        stabilityProbeGameWorkSlowFrames = 0;
        stabilityProbeWorstFrameMs = 0.0;
        stabilityProbeWorstCpuFrameMs = 0.0;
        stabilityProbeWorstGameWorkFrameMs = 0.0;
        stabilityProbeTotalFrameMs = 0.0;
        stabilityProbeTotalCpuFrameMs = 0.0;
        stabilityProbeTotalGameWorkFrameMs = 0.0;
        Arrays.fill(stabilityProbeFrameMsHistogram, 0);
        Arrays.fill(stabilityProbeCpuFrameMsHistogram, 0);
        Arrays.fill(stabilityProbeGameWorkFrameMsHistogram, 0);
        stabilityProbeWorstFrameSummary = "none";
        stabilityProbeWorstCpuFrameSummary = "none";
        stabilityProbeWorstGameWorkFrameSummary = "none";
        stabilityProbeLastSlowFrameSummary = "none";
        stabilityProbeLastCpuSlowFrameSummary = "none";
        stabilityProbeLastGameWorkSlowFrameSummary = "none";
        stabilityProbeFailure = null;
        stabilityProbeBossExplosionStarted = false;
    }

    /* ── Metriche di stabilità ────────────────────── */
    private void updateStabilityProbeMetrics() {
        // Measurement starts only after the warmup frame count has been rendered, and only while
        // PLAYING, so splash, login and start-screen frames never reach the histograms, totals or
        // budgets. A negative warmup value counts every PLAYING frame.
        if (!stabilityProbe || renderedFrames < stabilityProbeWarmupFrames || gameState != GameState.PLAYING) return;
        // Because of the measured-frame counter, this runs once, on the first measured frame. The
        // profiler's worst-frame history then starts from where the probe's own window starts.
        if (stabilityProbeMeasuredFrames == 0) {
            frameProfiler.restartWorstFrameHistoryFromLastFrame();
        }
        stabilityProbeMeasuredFrames++;
        double frameMs = frameProfiler.lastFrameMs();
        double cpuFrameMs = frameProfiler.lastCpuFrameMs();
        double gameWorkFrameMs = frameProfiler.lastGameWorkFrameMs();
        stabilityProbeTotalFrameMs += frameMs;
        stabilityProbeTotalCpuFrameMs += cpuFrameMs;
        stabilityProbeTotalGameWorkFrameMs += gameWorkFrameMs;
        // The >= comparison means a tie takes the later frame's summary. Because the worst value
        // starts at 0.0, the first measured frame always replaces the "none" placeholder.
        if (frameMs >= stabilityProbeWorstFrameMs) {
            stabilityProbeWorstFrameMs = frameMs;
            stabilityProbeWorstFrameSummary = frameProfiler.lastFrameSummary();
        }
        if (cpuFrameMs >= stabilityProbeWorstCpuFrameMs) {
            stabilityProbeWorstCpuFrameMs = cpuFrameMs;
            stabilityProbeWorstCpuFrameSummary = frameProfiler.lastCpuFrameSummary();
        }
        if (gameWorkFrameMs >= stabilityProbeWorstGameWorkFrameMs) {
            stabilityProbeWorstGameWorkFrameMs = gameWorkFrameMs;
            stabilityProbeWorstGameWorkFrameSummary = frameProfiler.lastGameWorkFrameSummary();
        }
        // Bucket is the frame time rounded up to whole milliseconds and clamped to 0..200. For
        // example, 16.2 ms goes to bucket 17 and 250 ms goes to bucket 200. Percentiles read from
        // these histograms are therefore whole-millisecond upper bounds, and anything at or above
        // 200 ms counts as 200.
        int frameBucket = Math.min(stabilityProbeFrameMsHistogram.length - 1, Math.max(0, (int) Math.ceil(frameMs)));
        stabilityProbeFrameMsHistogram[frameBucket]++;
        int cpuFrameBucket = Math.min(stabilityProbeCpuFrameMsHistogram.length - 1, Math.max(0, (int) Math.ceil(cpuFrameMs)));
        stabilityProbeCpuFrameMsHistogram[cpuFrameBucket]++;
        int gameWorkFrameBucket = Math.min(
            stabilityProbeGameWorkFrameMsHistogram.length - 1,
            Math.max(0, (int) Math.ceil(gameWorkFrameMs))
        );
        stabilityProbeGameWorkFrameMsHistogram[gameWorkFrameBucket]++;
        // All three timings count as slow against the same stabilityProbeMaxFrameMs. The
        // comparison is strict, so a frame of exactly 80 ms under the default is not slow.
        if (frameMs > stabilityProbeMaxFrameMs) {
            stabilityProbeSlowFrames++;
            stabilityProbeLastSlowFrameSummary = frameProfiler.lastFrameSummary();
        }
        if (cpuFrameMs > stabilityProbeMaxFrameMs) {
            stabilityProbeCpuSlowFrames++;
            stabilityProbeLastCpuSlowFrameSummary = frameProfiler.lastCpuFrameSummary();
        }
        if (gameWorkFrameMs > stabilityProbeMaxFrameMs) {
            stabilityProbeGameWorkSlowFrames++;
            stabilityProbeLastGameWorkSlowFrameSummary = frameProfiler.lastGameWorkFrameSummary();
        }

        // These budgets are checked only once a chunk manager exists. From here on, world is
        // dereferenced without a check, so world must be set whenever chunkManager is.
        if (chunkManager == null) return;
        // The else-if chain records at most one budget per frame, the first one exceeded in this
        // order. A later frame can overwrite the message with a different budget. Nothing here
        // resets the failure to null, so once any frame fails, the run fails.
        if (chunkManager.pendingChunkCount() > stabilityProbeMaxPendingChunks) {
            stabilityProbeFailure = "pending chunk tasks exceeded budget: "
                + chunkManager.pendingChunkCount() + " > " + stabilityProbeMaxPendingChunks;
        } else if (chunkManager.deferredRebuildCountForDiagnostics() > stabilityProbeMaxDeferredRebuilds) {
            stabilityProbeFailure = "deferred chunk rebuilds exceeded budget: "
                + chunkManager.deferredRebuildCountForDiagnostics() + " > " + stabilityProbeMaxDeferredRebuilds;
        } else if (chunkRebuilds.dirtyChunkCountForDiagnostics() > stabilityProbeMaxDirtyRebuilds) {
            stabilityProbeFailure = "dirty chunk rebuild queue exceeded budget: "
                + chunkRebuilds.dirtyChunkCountForDiagnostics() + " > " + stabilityProbeMaxDirtyRebuilds;
        } else if (world.blockOverrideCountForDiagnostics() > stabilityProbeMaxBlockOverrides) {
            stabilityProbeFailure = "block overrides exceeded budget: "
                + world.blockOverrideCountForDiagnostics() + " > " + stabilityProbeMaxBlockOverrides;
        } else if (world.blockOverrideChunkCountForDiagnostics() > stabilityProbeMaxBlockOverrideChunks) {
            stabilityProbeFailure = "block override chunks exceeded budget: "
                + world.blockOverrideChunkCountForDiagnostics() + " > " + stabilityProbeMaxBlockOverrideChunks;
        } else if (world.dynamicWaterColumnCountForDiagnostics() > stabilityProbeMaxDynamicWaterColumns) {
            stabilityProbeFailure = "dynamic water columns exceeded budget: "
                + world.dynamicWaterColumnCountForDiagnostics() + " > " + stabilityProbeMaxDynamicWaterColumns;
        } else if (waterFlowScheduler.pendingSeedCountForDiagnostics() > stabilityProbeMaxPendingWaterFlowSeeds) {
            stabilityProbeFailure = "pending water flow seeds exceeded budget: "
                + waterFlowScheduler.pendingSeedCountForDiagnostics() + " > " + stabilityProbeMaxPendingWaterFlowSeeds;
        } else if (droppedItems.items().size() > stabilityProbeMaxDroppedItems) {
            stabilityProbeFailure = "dropped items exceeded budget: "
                + droppedItems.items().size() + " > " + stabilityProbeMaxDroppedItems;
        } else if (projectileManager.projectiles().size() > stabilityProbeMaxProjectiles) {
            stabilityProbeFailure = "projectiles exceeded budget: "
                + projectileManager.projectiles().size() + " > " + stabilityProbeMaxProjectiles;
        } else if (pigManager.generatedCellCountForDiagnostics() > stabilityProbeMaxGeneratedAnimalCells) {
            stabilityProbeFailure = "pig generated cells exceeded budget: "
                + pigManager.generatedCellCountForDiagnostics() + " > " + stabilityProbeMaxGeneratedAnimalCells;
        } else if (chickenManager.generatedCellCountForDiagnostics() > stabilityProbeMaxGeneratedAnimalCells) {
            stabilityProbeFailure = "chicken generated cells exceeded budget: "
                + chickenManager.generatedCellCountForDiagnostics() + " > " + stabilityProbeMaxGeneratedAnimalCells;
        }
    }

    /**
     * The first failure wins. A failure already recorded during a frame takes precedence over
     * every end-of-run check, and the checks below then run in a fixed order, each guarded by a
     * null check on the failure.
     */
    private void finishStabilityProbe() {
        if (!stabilityProbe) return;
        // Slow frames are the measured frames counted above as taking longer than
        // stabilityProbeMaxFrameMs. The budget fails only when that count is strictly greater than
        // the limit.
        if (stabilityProbeFailure == null && stabilityProbeSlowFrames > stabilityProbeMaxSlowFrames) {
            stabilityProbeFailure = "slow frames exceeded budget: "
                + stabilityProbeSlowFrames + " > " + stabilityProbeMaxSlowFrames
                + " over " + stabilityProbeMeasuredFrames + " measured frames";
        }
        if (stabilityProbeFailure == null && stabilityProbeCpuSlowFrames > stabilityProbeMaxSlowFrames) {
            stabilityProbeFailure = "CPU slow frames exceeded budget: "
                + stabilityProbeCpuSlowFrames + " > " + stabilityProbeMaxSlowFrames
                + " over " + stabilityProbeMeasuredFrames + " measured frames";
        }
        // With no measured frames, for example when the run never reached PLAYING past warmup,
        // averages are 0.0 rather than NaN, so the average checks pass.
        double averageFrameMs = stabilityProbeMeasuredFrames == 0 ? 0.0 : stabilityProbeTotalFrameMs / stabilityProbeMeasuredFrames;
        double averageCpuFrameMs = stabilityProbeMeasuredFrames == 0 ? 0.0 : stabilityProbeTotalCpuFrameMs / stabilityProbeMeasuredFrames;
        double averageGameWorkFrameMs = stabilityProbeMeasuredFrames == 0 ? 0.0 : stabilityProbeTotalGameWorkFrameMs / stabilityProbeMeasuredFrames;
        double p95FrameMs = stabilityProbePercentileFrameMs(stabilityProbeFrameMsHistogram, 0.95);
        double p99FrameMs = stabilityProbePercentileFrameMs(stabilityProbeFrameMsHistogram, 0.99);
        double p95CpuFrameMs = stabilityProbePercentileFrameMs(stabilityProbeCpuFrameMsHistogram, 0.95);
        double p99CpuFrameMs = stabilityProbePercentileFrameMs(stabilityProbeCpuFrameMsHistogram, 0.99);
        double p95GameWorkFrameMs = stabilityProbePercentileFrameMs(stabilityProbeGameWorkFrameMsHistogram, 0.95);
        double p99GameWorkFrameMs = stabilityProbePercentileFrameMs(stabilityProbeGameWorkFrameMsHistogram, 0.99);
        if (stabilityProbeFailure == null && averageFrameMs > stabilityProbeMaxAverageFrameMs) {
            stabilityProbeFailure = "average frame time exceeded budget: "
                + formatStabilityProbeMs(averageFrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxAverageFrameMs);
        }
        if (stabilityProbeFailure == null && averageCpuFrameMs > stabilityProbeMaxAverageFrameMs) {
            stabilityProbeFailure = "average CPU frame time exceeded budget: "
                + formatStabilityProbeMs(averageCpuFrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxAverageFrameMs);
        }
        if (stabilityProbeFailure == null && p95FrameMs > stabilityProbeMaxP95FrameMs) {
            stabilityProbeFailure = "p95 frame time exceeded budget: "
                + formatStabilityProbeMs(p95FrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxP95FrameMs);
        }
        if (stabilityProbeFailure == null && p95CpuFrameMs > stabilityProbeMaxP95FrameMs) {
            stabilityProbeFailure = "p95 CPU frame time exceeded budget: "
                + formatStabilityProbeMs(p95CpuFrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxP95FrameMs);
        }
        if (stabilityProbeFailure == null && p99FrameMs > stabilityProbeMaxP99FrameMs) {
            stabilityProbeFailure = "p99 frame time exceeded budget: "
                + formatStabilityProbeMs(p99FrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxP99FrameMs);
        }
        if (stabilityProbeFailure == null && p99CpuFrameMs > stabilityProbeMaxP99FrameMs) {
            stabilityProbeFailure = "p99 CPU frame time exceeded budget: "
                + formatStabilityProbeMs(p99CpuFrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxP99FrameMs);
        }
        // The game-work budget is applied to the single worst measured frame, not to a count of
        // slow frames.
        if (stabilityProbeFailure == null && stabilityProbeWorstGameWorkFrameMs > stabilityProbeMaxGameWorkFrameMs) {
            stabilityProbeFailure = "game work frame time exceeded budget: "
                + formatStabilityProbeMs(stabilityProbeWorstGameWorkFrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxGameWorkFrameMs);
        }
        if (stabilityProbeFailure == null && averageGameWorkFrameMs > stabilityProbeMaxAverageGameWorkFrameMs) {
            stabilityProbeFailure = "average game work time exceeded budget: "
                + formatStabilityProbeMs(averageGameWorkFrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxAverageGameWorkFrameMs);
        }
        if (stabilityProbeFailure == null && p95GameWorkFrameMs > stabilityProbeMaxP95GameWorkFrameMs) {
            stabilityProbeFailure = "p95 game work time exceeded budget: "
                + formatStabilityProbeMs(p95GameWorkFrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxP95GameWorkFrameMs);
        }
        if (stabilityProbeFailure == null && p99GameWorkFrameMs > stabilityProbeMaxP99GameWorkFrameMs) {
            stabilityProbeFailure = "p99 game work time exceeded budget: "
                + formatStabilityProbeMs(p99GameWorkFrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxP99GameWorkFrameMs);
        }
        // Every block override must have exactly one chunk-index entry, so the two counts must
        // match. This check is skipped when there is no world.
        if (stabilityProbeFailure == null
            && world != null
            && world.blockOverrideChunkIndexEntryCountForDiagnostics() != world.blockOverrideCountForDiagnostics()) {
            stabilityProbeFailure = "block override chunk index drifted: entries="
                + world.blockOverrideChunkIndexEntryCountForDiagnostics()
                + " overrides=" + world.blockOverrideCountForDiagnostics();
        }
        if (stabilityProbeFailure == null && terrainExplosionJobs.size() > stabilityProbeMaxPendingTerrainJobs) {
            stabilityProbeFailure = "terrain mutation jobs exceeded pending budget: "
                + terrainExplosionJobs.size() + " > " + stabilityProbeMaxPendingTerrainJobs;
        }
        // The end-of-run water check is stricter than the per-frame one: any pending flow seed
        // left at the end fails, not just a count over budget.
        if (stabilityProbeFailure == null && waterFlowScheduler.pendingSeedCountForDiagnostics() > 0) {
            stabilityProbeFailure = "water flow jobs did not finish: "
                + waterFlowScheduler.pendingSeedCountForDiagnostics();
        }

        // The summary is built before deciding the outcome so that it goes into the exception
        // message on failure and onto stdout on success. Locale.ROOT keeps the decimal separator a
        // period whatever the default locale is. Chunk-manager and world counts print as 0 when
        // those are absent.
        String summary = "frames=" + renderedFrames
            + " measured=" + stabilityProbeMeasuredFrames
            + " slow=" + stabilityProbeSlowFrames
            + " worstMs=" + String.format(java.util.Locale.ROOT, "%.1f", stabilityProbeWorstFrameMs)
            + " avgMs=" + formatStabilityProbeMs(averageFrameMs)
            + " p95Ms=" + formatStabilityProbeMs(p95FrameMs)
            + " p99Ms=" + formatStabilityProbeMs(p99FrameMs)
            + " cpuSlow=" + stabilityProbeCpuSlowFrames
            + " cpuWorstMs=" + String.format(java.util.Locale.ROOT, "%.1f", stabilityProbeWorstCpuFrameMs)
            + " cpuAvgMs=" + formatStabilityProbeMs(averageCpuFrameMs)
            + " cpuP95Ms=" + formatStabilityProbeMs(p95CpuFrameMs)
            + " cpuP99Ms=" + formatStabilityProbeMs(p99CpuFrameMs)
            + " gameSlow=" + stabilityProbeGameWorkSlowFrames
            + " gameWorstMs=" + String.format(java.util.Locale.ROOT, "%.1f", stabilityProbeWorstGameWorkFrameMs)
            + " gameAvgMs=" + formatStabilityProbeMs(averageGameWorkFrameMs)
            + " gameP95Ms=" + formatStabilityProbeMs(p95GameWorkFrameMs)
            + " gameP99Ms=" + formatStabilityProbeMs(p99GameWorkFrameMs)
            + " pending=" + (chunkManager == null ? 0 : chunkManager.pendingChunkCount())
            + " deferred=" + (chunkManager == null ? 0 : chunkManager.deferredRebuildCountForDiagnostics())
            + " waterRender=" + (chunkManager == null ? 0 : chunkManager.renderableWaterChunkCountForDiagnostics())
            + " dirty=" + chunkRebuilds.dirtyChunkCountForDiagnostics()
            + " edits=" + (world == null ? 0 : world.blockOverrideCountForDiagnostics())
            + " editChunks=" + (world == null ? 0 : world.blockOverrideChunkCountForDiagnostics())
            + " water=" + (world == null ? 0 : world.dynamicWaterColumnCountForDiagnostics())
            + " waterJobs=" + waterFlowScheduler.pendingSeedCountForDiagnostics()
            + " drops=" + droppedItems.items().size()
            + " projectiles=" + projectileManager.projectiles().size()
            + " pigCells=" + pigManager.generatedCellCountForDiagnostics()
            + " chickenCells=" + chickenManager.generatedCellCountForDiagnostics()
            + " terrainJobs=" + terrainExplosionJobs.size()
            + " measuredWorstTop=" + stabilityProbeWorstFrameSummary
            + " measuredLastSlowTop=" + stabilityProbeLastSlowFrameSummary
            + " cpuWorstTop=" + stabilityProbeWorstCpuFrameSummary
            + " cpuLastSlowTop=" + stabilityProbeLastCpuSlowFrameSummary
            + " gameWorstTop=" + stabilityProbeWorstGameWorkFrameSummary
            + " gameLastSlowTop=" + stabilityProbeLastGameWorkSlowFrameSummary
            + " profilerWorstTop=" + frameProfiler.worstFrameSummary()
            + " profilerCpuWorstTop=" + frameProfiler.worstCpuFrameSummary()
            + " profilerLastTop=" + frameProfiler.lastSlowFrameSummary();
        // A failure is thrown as IllegalStateException rather than returned, so the caller sees a
        // failed probe as an exception.
        if (stabilityProbeFailure != null) {
            throw new IllegalStateException("Stability probe failed: " + stabilityProbeFailure + " (" + summary + ")");
        }
        System.out.println("[perf] stability probe passed " + summary);
    }

    private double stabilityProbePercentileFrameMs(int[] histogram, double percentile) {
        if (stabilityProbeMeasuredFrames <= 0) {
            return 0.0;
        }
        // Nearest-rank percentile over a histogram whose bucket index is the frame time in ms. For
        // 200 frames at 0.99, the target is ceil(198.0) = 198, so this returns the first bucket
        // where the running count reaches 198.
        int target = (int) Math.ceil(stabilityProbeMeasuredFrames * clamp((float) percentile, 0.0f, 1.0f));
        int cumulative = 0;
        for (int i = 0; i < histogram.length; i++) {
            cumulative += histogram[i];
            if (cumulative >= target) {
                return i;
            }
        }
        // Reached only when the histogram holds fewer frames than the measured count, so the top
        // bucket is reported.
        return histogram.length - 1;
    }

    private static String formatStabilityProbeMs(double frameMs) {
        return String.format(Locale.ROOT, "%.1f", frameMs);
    }

    // Updates underwater HUD state and the offline drowning timer.
    private void updateUnderwaterState(float deltaSeconds) {
        Vector3f viewPosition = camera.viewPosition(originScratch);
        cameraUnderwater = world.isUnderwater(viewPosition.x, viewPosition.y, viewPosition.z);
        if (hasAuthenticatedSession()) {
            // Server owns breath; the HUD mirrors the authoritative air state.
            breathUnderwater = authoritativeSurvival.showsAir();
            // Server air is counted in ticks at 20 per second. With 300 max and 100 left, this
            // gives (300 - 100) / 20 = 10 s spent underwater.
            underwaterSeconds = (authoritativeSurvival.maxAirTicks() - authoritativeSurvival.airTicks()) / 20f;
            drowningFadeAlpha = 0f;
            return;
        }
        breathUnderwater = cameraUnderwater && !camera.isFlyMode();
        if (!breathUnderwater) {
            underwaterSeconds = 0f;
            drowningFadeAlpha = 0f;
            return;
        }
        underwaterSeconds += deltaSeconds;
        // Offline, the fade starts after 10 s underwater and reaches full black 2.4 s later, at
        // 12.4 s, which triggers the respawn.
        float fadeSeconds = underwaterSeconds - UNDERWATER_AIR_SECONDS;
        drowningFadeAlpha = clamp(fadeSeconds / UNDERWATER_FADE_SECONDS, 0f, 1f);
        if (drowningFadeAlpha >= 1f) {
            // Drowning finished: respawn.
            respawnAfterDeath();
        }
    }

    // Air remaining as a fraction of the full meter (0 = drowning, 1 = full).
    private float airFraction() {
        if (hasAuthenticatedSession()) {
            return authoritativeSurvival.airFraction();
        }
        if (!breathUnderwater) {
            return 1f;
        }
        // The offline meter empties over the same 10 s window that precedes the fade. After 5 s
        // underwater it reads 0.5.
        return clamp(1f - (underwaterSeconds / UNDERWATER_AIR_SECONDS), 0f, 1f);
    }

    private ScreenPoint bossSpeechAnchor(CraterBoss boss) {
        if (boss == null) {
            return null;
        }
        // The speech anchor sits a fixed 24.84 world units above the boss position. It is null
        // when the boss is absent or the point does not project on screen.
        Vector3f anchor = new Vector3f(boss.position()).add(0.0f, 24.84f, 0.0f);
        return projectWorldToScreen(anchor);
    }

    private ScreenPoint projectWorldToScreen(Vector3f worldPosition) {
        Matrix4f viewProjection = new Matrix4f(projection).mul(camera.viewMatrix());
        Vector4f clip = new Vector4f(worldPosition.x, worldPosition.y, worldPosition.z, 1.0f);
        viewProjection.transform(clip);
        // A w near or below zero means the point is at or behind the eye plane. Dividing by it
        // would mirror the point onto the screen.
        if (clip.w <= 0.01f) {
            return null;
        }
        float ndcX = clip.x / clip.w;
        float ndcY = clip.y / clip.w;
        // The 1.35 margin lets anchors slightly off the viewport still be placed. Farther points
        // return null.
        if (ndcX < -1.35f || ndcX > 1.35f || ndcY < -1.35f || ndcY > 1.35f) {
            return null;
        }
        // Maps NDC to framebuffer pixels with the origin at the bottom-left. On 1280x720, NDC (0,
        // 0) becomes (640, 360).
        float screenX = (ndcX * 0.5f + 0.5f) * framebufferWidth;
        float screenY = (ndcY * 0.5f + 0.5f) * framebufferHeight;
        return new ScreenPoint(screenX, screenY);
    }

    private void updateLeafDecay() {
        // Leaf decay waits while explosion jobs remain, so it does not add rebuild work to frames
        // already capped by explosions.
        if (!terrainExplosionJobs.isEmpty()) {
            // Keep explosion impacts frame-bounded; leaf decay waits until the
            // explosion jobs have drained.
            return;
        }
        ElroLia.LeafDecayResult result = world.updateLeafDecay(GLFW.glfwGetTime());
        if (result.changed()) {
            queueChunkRebuildRegion(result.minX(), result.minZ(), result.maxX(), result.maxZ());
        }
    }

    private void applyBlockEdit(ElroLia.BlockEditResult result) {
        if (result != null && result.changed()) {
            queueChunkRebuildRegion(result.minX(), result.minZ(), result.maxX(), result.maxZ());
        }
    }

    private void startTerrainExplosion(CraterBossManager.DeathExplosion explosion) {
        if (explosion == null) {
            return;
        }
        var center = explosion.center();
        terrainExplosionJobs.add(world.beginTerrainExplosion(
                center.x,
                center.y,
                center.z,
                explosion.radiusBlocks(),
                true));
    }

    private void startTerrainExplosions(List<ProjectileManager.TerrainExplosionRequest> explosions) {
        if (explosions == null || explosions.isEmpty()) {
            return;
        }
        for (ProjectileManager.TerrainExplosionRequest explosion : explosions) {
            terrainExplosionJobs.add(world.beginTerrainExplosion(
                    explosion.worldX(),
                    explosion.worldY(),
                    explosion.worldZ(),
                    explosion.radiusBlocks(),
                    false));
        }
    }

    /**
     * Advances queued explosions round-robin in slices so no single crater monopolises a frame.
     * With the defaults of 192 cells per frame and 4 per slice, that is at most 48 slices per
     * frame. Each slice also draws on the shared background budget, and the method returns early
     * once that budget is spent.
     */
    private void updateTerrainExplosionJobs(double now) {
        if (terrainExplosionJobs.isEmpty()) {
            return;
        }
        int budget = TERRAIN_EXPLOSION_CELLS_PER_FRAME;
        // Clamped to 1..cells-per-frame so a zero or oversized property cannot stall the loop or
        // overshoot the frame cap.
        int sliceSize = Math.max(1, Math.min(TERRAIN_EXPLOSION_CELLS_PER_SLICE, TERRAIN_EXPLOSION_CELLS_PER_FRAME));
        int i = 0;
        while (!terrainExplosionJobs.isEmpty() && budget > 0) {
            int requestedSliceBudget = Math.min(sliceSize, budget);
            int sliceBudget = backgroundWorkBudget.reserveOperations(requestedSliceBudget);
            if (sliceBudget <= 0) {
                return;
            }
            ElroLia.TerrainExplosionJob job = terrainExplosionJobs.get(i);
            ElroLia.BlockEditResult result = job.step(
                    sliceBudget, now, terrainExplosionWaterSeedConsumer, sliceBudget, backgroundWorkBudget.deadlineNanos());
            applyBlockEdit(result);
            budget -= sliceBudget;
            if (job.done()) {
                // After remove(i), index i already holds the next job, so i is not advanced. It
                // wraps to 0 only when the removed job was last.
                terrainExplosionJobs.remove(i);
                if (i >= terrainExplosionJobs.size()) {
                    i = 0;
                }
            } else {
                i = (i + 1) % terrainExplosionJobs.size();
            }
        }
    }

    private void enqueueTerrainExplosionWaterSeed(int x, int y, int z, double nowSeconds) {
        waterFlowScheduler.enqueue(x, y, z, nowSeconds);
    }

    private void updateWaterFlowJobs(double now) {
        // Water ticks share the frame's background budget with explosions and rebuilds. A zero
        // grant defers all flow to a later frame.
        int cellBudget = backgroundWorkBudget.reserveOperations(WATER_CELL_TICKS_PER_FRAME);
        if (cellBudget <= 0) {
            return;
        }
        waterFlowScheduler.drain(world, chunkRebuilds, cellBudget, now);
    }

    private void queueChunkRebuildRegion(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        chunkRebuilds.addBlockRegion(minBlockX, minBlockZ, maxBlockX, maxBlockZ);
    }

    private void flushQueuedChunkRebuilds() {
        // Before the camera exists, rebuilds are prioritised around the world origin.
        float centerX = camera == null ? 0.0f : camera.position().x;
        float centerZ = camera == null ? 0.0f : camera.position().z;
        // At most 24 chunk rebuilds per frame. Work left in the accumulator waits for later
        // frames.
        int rebuildBudget = backgroundWorkBudget.reserveOperations(CHUNK_REBUILDS_SCHEDULED_PER_FRAME);
        if (rebuildBudget <= 0) {
            return;
        }
        chunkRebuilds.flush(world, chunkManager, centerX, centerZ, rebuildBudget);
    }

    private void updatePlacedBlockPreviews() {
        double now = GLFW.glfwGetTime();
        placedBlockPreviews.removeIf(preview -> {
            // A preview is dropped as soon as the world no longer holds its block.
            if (world.blockAt(preview.x(), preview.y(), preview.z()) != preview.block()) {
                return true;
            }
            if (now < preview.expiresAtSeconds()) {
                return false;
            }
            // After expiry, a preview stays while a terrain replacement is still pending for its
            // column, so it covers the cell until new terrain arrives. Without a chunk manager,
            // expired previews are dropped.
            return chunkManager == null
                    || !chunkManager.hasPendingTerrainReplacementForBlock(preview.x(), preview.z());
        });
    }

    private void updateWaterPlacementPreviews(double now) {
        // -1 is used while no server game state has arrived.
        long lastProcessedActionId = latestGameState == null
                ? -1L
                : latestGameState.player().lastProcessedActionId();
        waterPlacementPreviews.update(
                world, lastProcessedActionId, now, this::waterMeshGenerationForBlock);
        List<ElroLia.BlockPosition> visibleCells = waterPlacementPreviews.visibleCells();
        // Skips re-sending cells to the renderer when the visible set is unchanged.
        if (visibleCells.equals(renderedWaterPlacementPreviewCells)) {
            return;
        }
        if (visibleCells.isEmpty()) {
            waterPlacementPreviewRenderer.clear();
        } else {
            waterPlacementPreviewRenderer.setSourceCells(world, visibleCells);
        }
        renderedWaterPlacementPreviewCells = visibleCells;
    }

    private long waterMeshGenerationForBlock(int blockX, int blockZ) {
        return chunkManager == null ? -1L : chunkManager.meshUploadGenerationForBlock(blockX, blockZ);
    }

    private void clearWaterPlacementPreviews() {
        waterPlacementPreviews.clear();
        // Resetting the rendered list makes the next non-empty update push its cells again. The
        // renderer may still be null before setup.
        renderedWaterPlacementPreviewCells = List.of();
        if (waterPlacementPreviewRenderer != null) {
            waterPlacementPreviewRenderer.clear();
        }
    }

    private void updateRemovedBlockMasks() {
        double now = GLFW.glfwGetTime();
        removedBlockMasks.removeIf(mask -> {
            ElroLia.Block current = world.blockAt(mask.x(), mask.y(), mask.z());
            // Water counts as still removed, as well as air.
            boolean cellStillRemoved = current == ElroLia.Block.AIR || current == ElroLia.Block.WATER;
            boolean rebuildQueued = chunkRebuilds.hasDirtyChunkForBlock(mask.x(), mask.z());
            boolean replacementPending =
                    chunkManager != null && chunkManager.hasPendingTerrainReplacementForBlock(mask.x(), mask.z());
            // Each mask has a minimum life of 0.08 s. After that, the limiter decides using
            // whether the cell is still empty and whether a rebuild or replacement is outstanding.
            return !VisualEffectLimiter.keepRemovedBlockMask(
                    now - mask.createdAtSeconds(), REMOVED_BLOCK_MASK_MIN_SECONDS, cellStillRemoved, rebuildQueued, replacementPending);
        });
    }

    private void setRemovedBlockMaskUniforms() {
        // 96 matches the length of the precomputed uniform name arrays. Masks beyond 96 are not
        // sent.
        int count = Math.min(MAX_REMOVED_BLOCK_MASKS, removedBlockMasks.size());
        shader.setInt("uRemovedMaskCount", count);
        for (int i = 0; i < count; i++) {
            RemovedBlockMask mask = removedBlockMasks.get(i);
            shader.setVector3(
                    REMOVED_MASK_MIN_UNIFORMS[i],
                    ElroLia.blockToWorld(mask.x()),
                    ElroLia.blockToWorld(mask.y()),
                    ElroLia.blockToWorld(mask.z()));
            // Max is the far corner of the block's cell, so block x spans world [blockToWorld(x),
            // blockToWorld(x + 1)], two units, on each axis.
            shader.setVector3(
                    REMOVED_MASK_MAX_UNIFORMS[i],
                    ElroLia.blockToWorld(mask.x() + 1),
                    ElroLia.blockToWorld(mask.y() + 1),
                    ElroLia.blockToWorld(mask.z() + 1));
        }
    }

    private static String[] indexedUniformNames(String baseName, int count) {
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = baseName + "[" + i + "]";
        }
        return names;
    }

    private void updateChunksIfNeeded() {
        chunkManager.update(world, camera.position().x, camera.position().z);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float smoothstep(float value) {
        float t = clamp(value, 0.0f, 1.0f);
        // Cubic ease on the clamped input: 0.25 gives 0.15625, and 0.5 gives 0.5.
        return t * t * (3.0f - 2.0f * t);
    }

    private void updateFramebufferSize() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer widthBuffer = stack.mallocInt(1);
            IntBuffer heightBuffer = stack.mallocInt(1);
            GLFW.glfwGetFramebufferSize(window, widthBuffer, heightBuffer);
            // Kept at least 1 so a zero-size framebuffer never yields a zero viewport or an empty
            // capture buffer.
            framebufferWidth = Math.max(1, widthBuffer.get(0));
            framebufferHeight = Math.max(1, heightBuffer.get(0));
            GL11.glViewport(0, 0, framebufferWidth, framebufferHeight);
        }
    }

    private void saveFramebuffer(String path) {
        ByteBuffer pixels = BufferUtils.createByteBuffer(framebufferWidth * framebufferHeight * 4);
        // An alignment of 1 keeps rows tightly packed, so the index math below holds for any
        // width.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glReadPixels(0, 0, framebufferWidth, framebufferHeight, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(framebufferWidth, framebufferHeight, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < framebufferHeight; y++) {
            // glReadPixels returns rows bottom-up, while BufferedImage rows run top-down.
            int flippedY = framebufferHeight - 1 - y;
            for (int x = 0; x < framebufferWidth; x++) {
                int index = (y * framebufferWidth + x) * 4;
                int r = pixels.get(index) & 0xFF;
                int g = pixels.get(index + 1) & 0xFF;
                int b = pixels.get(index + 2) & 0xFF;
                int a = pixels.get(index + 3) & 0xFF;
                // Repacks the RGBA bytes into the ARGB int layout that BufferedImage expects.
                image.setRGB(x, flippedY, (a << 24) | (r << 16) | (g << 8) | b);
            }
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("Unable to create capture directory: " + parent);
        }
        try {
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write framebuffer capture: " + file, e);
        }
    }

    private void cleanup() {
        if (loginAttempt != null) {
            // A login still in flight may finish after shutdown. Its session is closed on
            // completion instead of leaking.
            loginAttempt.whenComplete((session, failure) -> {
                if (session != null) {
                    session.close();
                }
            });
            loginAttempt = null;
        }
        if (clientSession != null) {
            clientSession.close();
            clientSession = null;
        }
        loginScreen.close();
        discardTitlePreload();
        if (chunkManager != null) {
            chunkManager.close();
        }
        if (shader != null) {
            shader.close();
        }
        if (waterShader != null) {
            waterShader.close();
        }
        if (glassShader != null) {
            glassShader.close();
        }
        glassRenderer.close();
        if (starLayer != null) {
            starLayer.close();
        }
        if (skyLayer != null) {
            skyLayer.close();
        }
        if (cloudLayer != null) {
            cloudLayer.close();
        }
        if (aerialLifeLayer != null) {
            aerialLifeLayer.close();
        }
        if (blockSelectionRenderer != null) {
            blockSelectionRenderer.close();
        }
        if (heldBlockRenderer != null) {
            heldBlockRenderer.close();
        }
        if (droppedItemRenderer != null) {
            droppedItemRenderer.close();
        }
        if (pigRenderer != null) {
            pigRenderer.close();
        }
        if (chickenRenderer != null) {
            chickenRenderer.close();
        }
        if (fireflyRenderer != null) {
            fireflyRenderer.close();
        }
        if (fireflyBurstRenderer != null) {
            fireflyBurstRenderer.close();
        }
        if (smokePuffRenderer != null) {
            smokePuffRenderer.close();
        }
        if (craterFireRenderer != null) {
            craterFireRenderer.close();
        }
        if (craterBossRenderer != null) {
            craterBossRenderer.close();
        }
        if (craterFirewallRenderer != null) {
            craterFirewallRenderer.close();
        }
        if (wizardIntroRenderer != null) {
            wizardIntroRenderer.close();
        }
        if (projectileRenderer != null) {
            projectileRenderer.close();
        }
        if (remotePlayerRenderer != null) {
            remotePlayerRenderer.close();
        }
        if (placedBlockRenderer != null) {
            placedBlockRenderer.close();
        }
        if (waterPlacementPreviewRenderer != null) {
            waterPlacementPreviewRenderer.close();
        }
        if (chestRenderer != null) {
            chestRenderer.close();
        }
        if (magicWallRenderer != null) {
            magicWallRenderer.close();
        }
        if (commandOverlay != null) {
            commandOverlay.close();
        }
        // GL-owned resources above are released while the window and its context still exist. The
        // window is destroyed only after that.
        if (window != 0L) {
            Callbacks.glfwFreeCallbacks(window);
            GLFW.glfwDestroyWindow(window);
        }
        GLFW.glfwTerminate();
        // The error callback is detached after termination and its native memory freed.
        GLFWErrorCallback previous = GLFW.glfwSetErrorCallback(null);
        if (previous != null) {
            previous.free();
        }
    }}
