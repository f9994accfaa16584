package com.elrolia.server;

import com.elrolia.engine.WaterFlowScheduler;
import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.ItemStack;
import com.elrolia.net.AuthProtocol;
import com.elrolia.server.auth.UserDatabase;
import com.elrolia.world.CraterFireManager;
import com.elrolia.world.ElroLia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class ServerSimulation {

    public record PoseOutcome(boolean accepted, boolean duplicate, String error, PlayerPoseState pose) {
        public PoseOutcome {
            // A null error becomes the empty string, so callers can read error() without a null
            // check.
            error = Objects.requireNonNullElse(error, "");
        }
    }

    private static final class ChestRuntime {
        private final ItemStack[] slots;
        private long revision;

        private ChestRuntime(int slotCount) {
            slots = new ItemStack[slotCount];
            // Every slot starts as ItemStack.empty() rather than null, so slot reads never see
            // null.
            Arrays.fill(slots, ItemStack.empty());
        }
    }

    private static final class CampfireRuntime {
        private final CampfireCookery.Station station = new CampfireCookery.Station();
        private long revision;
    }

    private static final class MobRuntime {
        private final long id;
        private final AuthProtocol.EntityKind kind;
        // Spawn point the mob is anchored to.
        private final float homeX;
        private final float homeZ;
        private final float baseY;
        private float x;
        private float y;
        private float z;
        private float yaw;
        private int health;
        private final int maxHealth;
        private int flags;
        private long stateStartedTick;

        private MobRuntime(long id, AuthProtocol.EntityKind kind, float x, float y, float z, int maxHealth,
                long stateStartedTick) {
            this.id = id;
            this.kind = kind;
            homeX = x;
            homeZ = z;
            baseY = y;
            this.x = x;
            this.y = y;
            this.z = z;
            health = maxHealth;
            this.maxHealth = maxHealth;
            this.stateStartedTick = stateStartedTick;
        }

        private AuthProtocol.MobState snapshot() {
            return new AuthProtocol.MobState(id, kind, x, y, z, yaw, health, maxHealth, flags, stateStartedTick);
        }
    }

    private record Cell(int x, int y, int z) {}

    /**
     * Equality on both component states lets a before/after comparison tell whether any inventory
     * or screen state changed.
     */
    private record InventoryFingerprint(Inventory.State inventory,
            InventoryScreenController.TransientState transientState) {}

    public static final int TICKS_PER_SECOND = 20;
    /**
     * 1 / 20 = 0.05 seconds per tick.
     */
    public static final float TICK_SECONDS = 1f / TICKS_PER_SECOND;
    public static final String METEOR_CRATER_ARENA_KEY = "meteor_crater";
    public static final int FLAG_RIGHT_CLICK = 1;
    public static final int FLAG_SHIFT_CLICK = 2;
    public static final int FLAG_SINGLE_ITEM = 4;
    public static final int FLAG_ENABLED = 8;
    /**
     * The union of the four action flags (1 | 2 | 4 | 8 = 15).
     */
    private static final int KNOWN_ACTION_FLAGS = 15;

    private static final int HOTBAR_SLOTS = 9;
    private static final int MAX_HEALTH = 20;
    private static final int CHEST_SLOTS = 50;
    private static final int SERVER_WATER_CELL_TICKS_PER_TICK = 256;
    private static final long MAX_CLIENT_SEQUENCE_ADVANCE = 1024L;
    private static final float INTERACTION_REACH = 12.0f;
    private static final float MELEE_REACH = 6.7f;

    private static final float PLAYER_BODY_RADIUS = 0.72f;
    private static final float POSE_HORIZONTAL_BASE_ALLOWANCE = 0.40f;
    private static final float POSE_NORMAL_HORIZONTAL_SPEED = 13.5f;
    private static final float ADMIN_POSE_MAX_AXIS_SPEED = 60.0f;
    private static final float POSE_MOVEMENT_BURST_SECONDS = 1.5f;
    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    private static final long UNINITIALIZED_NANOS = Long.MIN_VALUE;

    private static final float MOVEMENT_MEDIUM_UP_SPEED = 8.0f;
    private static final float MOVEMENT_BODY_RADIUS = 0.24f;
    private static final float MOVEMENT_HEAD_CLEARANCE = 0.18f;
    private static final float MOVEMENT_FOOT_CLEARANCE = 0.12f;
    private static final float MOVEMENT_EDGE_EPSILON = 0.001f;
    private static final float MOVEMENT_SWEEP_STEP = 0.30f;
    private static final float GROUND_CONTACT_TOLERANCE = 0.44f;
    private static final float PLAYER_JUMP_SPEED = 11.78f;
    private static final float PLAYER_GRAVITY = 31.5f;
    private static final float AIRBORNE_HEIGHT_TOLERANCE = 0.48f;
    private static final float AIRBORNE_DIRECTION_TOLERANCE = 0.16f;
    private static final float FALL_DAMAGE_SAFE_BLOCKS = 3.0f;
    private static final int MAX_AIR_TICKS = 200;
    private static final int DROWNING_DAMAGE_INTERVAL_TICKS = 20;
    private static final int DROWNING_DAMAGE = 2;
    private static final long MAX_PERSISTED_AIRBORNE_TICKS = 1200L;
    private static final int MELEE_COOLDOWN_TICKS = 9;
    private static final int FIRE_BURN_DURATION_TICKS = 200;
    private static final int FIRE_BURN_DAMAGE_INTERVAL_TICKS = 40;
    private static final long NOT_BURNING_TICK = -1L;
    private static final int BOW_MIN_DRAW_TICKS = 3;
    private static final int BOW_FULL_DRAW_TICKS = 20;
    private static final float ARROW_SPEED = 68.75f;
    private static final float ARROW_GRAVITY = 9.0f;
    private static final int FLYING_ARROW_TTL_TICKS = 480;
    private static final int EMBEDDED_ARROW_TTL_TICKS = 1200;
    private static final float PROJECTILE_COLLISION_STEP = 0.44f;
    private static final int MAX_SHARED_PROJECTILES = 256;
    private static final int MAX_GLOBAL_PROJECTILES = 4096;
    private static final float ROW_BOMB_EXPLOSION_RADIUS_BLOCKS = 2.15f;
    private static final int ROW_BOMB_EXPLOSION_STEPS = 6;
    private static final float BOSS_DEATH_EXPLOSION_RADIUS_BLOCKS = 34.0f;
    private static final int INSTANCE_EXPLOSION_CELLS_PER_TICK = 4096;
    private static final int INSTANCE_TERRAIN_RESEND_TICKS = 10;
    private static final int INSTANCE_BLOCK_WIRE_BYTES = 15;
    private static final int WATER_CELL_WIRE_BYTES = 13;
    private static final int GAME_STATE_NON_TERRAIN_RESERVE_BYTES = 409_600;
    static final int INSTANCE_LIVE_TERRAIN_OVERRIDE_LIMIT = 20_000;
    static final int INSTANCE_DEATH_TERRAIN_OVERRIDE_RESERVE = 80_000;
    private static final String INSTANCE_TERRAIN_CAP_NOTICE = "The private crater cannot hold more terrain changes right now";

    private static final float DROP_GRAVITY = 28.0f;
    private static final float DROP_GROUND_OFFSET = 0.8f;
    private static final float DROP_PICKUP_RADIUS = 1.4f;
    private static final int BROKEN_DROP_PICKUP_DELAY_TICKS = 7;
    private static final int THROWN_DROP_PICKUP_DELAY_TICKS = 16;
    private static final int DROP_TTL_TICKS = 6_000;
    private static final int MAX_SHARED_DROPS = 512;
    private static final int MAX_GLOBAL_DROPS = 16_384;
    private static final int MAX_DROPS_PER_INSTANCE = 512;
    /**
     * Evaluates to 96.
     */
    private static final int MAX_PROJECTILES_PER_INSTANCE = Math.min(96, 256);
    private static final int WORKBENCH_RETURN_DROP_RESERVE = 10;

    private static final int WEATHER_CLEAR_TICKS = 6_000;
    private static final int WEATHER_RAIN_TICKS = 1_800;
    private static final int WEATHER_STORM_TICKS = 1_200;

    private static final int BOSS_FLAG_ULTIMATE = 1;
    private static final int BOSS_FLAG_AGGRO = 2;
    private static final int BOSS_SPAWN_DELAY_TICKS = 95;
    private static final float BOSS_AGGRO_START_RANGE = 360f;
    private static final float BOSS_AGGRO_LEASH_RANGE = 480f;
    private static final float BOSS_CLOSE_RANGE = 48f;
    private static final float BOSS_CONTACT_RANGE = 15f;
    private static final int BOSS_RANGED_ATTACK_TICKS = 24;
    private static final int BOSS_KNIFE_ATTACK_TICKS = 11;
    private static final int BOSS_CONTACT_ATTACK_TICKS = 11;
    private static final int BOSS_ULTIMATE_TRANSFORM_TICKS = 45;
    private static final int BOSS_DEATH_LINGER_TICKS = 48;
    private static final float BOSS_RADIUS = 7.0f;
    private static final float BOSS_HEIGHT = 23.0f;

    private final long seed;
    private final UserDatabase database;
    private final ElroLia world;
    /**
     * TreeMap keeps ascending id order, so per-tick iteration over players and entities follows
     * the same order every run.
     */
    private final TreeMap<Long, PlayerRuntime> players = new TreeMap<>();
    private final TreeMap<Long, DropRuntime> drops = new TreeMap<>();
    private final TreeMap<Long, ProjectileRuntime> projectiles = new TreeMap<>();
    private final TreeMap<Long, MobRuntime> mobs = new TreeMap<>();
    private final TreeMap<Long, BossInstanceRuntime> bossInstances = new TreeMap<>();
    /**
     * Cell is a record, so two lookups with the same coordinates hit the same chest.
     */
    private final Map<Cell, ChestRuntime> chests = new HashMap<>();
    private final Map<Cell, CampfireRuntime> campfires = new HashMap<>();
    private final CraterFireManager craterFireManager = new CraterFireManager();
    private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();
    private final ArrayList<AuthProtocol.BlockEdit> pendingWorldEdits = new ArrayList<>();
    private final HashSet<Long> pendingPoseResyncUserIds = new HashSet<>();
    private List<AuthProtocol.BlockEdit> lastDrainedWorldEdits = List.of();

    private long serverTick;
    private long worldRevision;
    private long nextEntityId = 1L;
    private double worldTimeSeconds;
    private AuthProtocol.WeatherType weather = AuthProtocol.WeatherType.CLEAR;
    private float weatherIntensity;
    /**
     * The first weather change falls at tick 6,000, which is 300 seconds at 20 ticks per second.
     */
    private long weatherEndsAtTick = WEATHER_CLEAR_TICKS;
    private long snapshotBuildCount;

    public ServerSimulation(long seed) {
        // Runs with a null database.
        this(null, seed);
    }

    public ServerSimulation(UserDatabase database, long seed) {
        this.seed = seed;
        this.database = database;
        this.world = new ElroLia(seed);
        // The starter chest is created before the initial entities, and both exist before any
        // player can connect.
        createStarterChest();
        createInitialEntities();
    }

    public synchronized AuthProtocol.GameStateSnapshot connect(UserDatabase.UserProfile profile) {
        // The cast picks the PersistedPlayerState overload; an untyped null would match two
        // overloads and not compile.
        return connect(profile, (PersistedPlayerState) null);
    }

    public synchronized AuthProtocol.GameStateSnapshot connect(
            UserDatabase.UserProfile profile, PersistedPlayerState persisted) {
        Objects.requireNonNull(profile, "profile");
        if (!profile.mayPlay()) throw new IllegalArgumentException("Profile is not entitled to play");
        // A second connect for the same user throws instead of replacing the live runtime.
        if (players.containsKey(profile.userId())) throw new IllegalStateException("User is already connected");
        PlayerRuntime player = new PlayerRuntime(profile);
        // Spawn is set first so a restored state can override it; with no persisted state the
        // player keeps the fresh spawn.
        initializeSpawn(player);
        if (persisted != null) {
            restorePlayer(player, persisted);
            // The open container is reconciled only after a restore, since a fresh player has
            // nothing to reconcile.
            reconcileOpenContainer(player);
        }
        activateRestoredBossInstance(player);
        // The player is registered only after every step above succeeds, so an exception leaves no
        // half-built entry in players.
        players.put(profile.userId(), player);
        return snapshotForPlayer(player);
    }

    public synchronized AuthProtocol.GameStateSnapshot connect(
            UserDatabase.UserProfile profile, UserDatabase.PersistedPlayer persisted) {
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(persisted, "persisted");
        if (!profile.mayPlay()) throw new IllegalArgumentException("Profile is not entitled to play");
        if (players.containsKey(profile.userId())) throw new IllegalStateException("User is already connected");
        // Rejects a persisted record whose user id differs from the connecting profile.
        if (persisted.state().userId() != profile.userId()) {
            throw new IllegalArgumentException("Persisted player belongs to another user");
        }
        PlayerRuntime player = new PlayerRuntime(profile);
        initializeSpawn(player);
        restoreDatabasePlayer(player, persisted);
        reconcileOpenContainer(player);
        activateRestoredBossInstance(player);
        players.put(profile.userId(), player);
        return snapshotForPlayer(player);
    }

    public synchronized PersistedPlayerState disconnect(long userId) {
        PlayerRuntime player = requirePlayer(userId);
        closeContainer(player);
        // The fingerprint is taken after closeContainer, so this comparison only catches items
        // that closing the screen moves back into the inventory.
        InventoryFingerprint before = fingerprint(player);
        player.screen.closeAndReturnItems();
        // The inventory is marked changed only when closing the screen actually altered it.
        if (!before.equals(fingerprint(player))) markInventoryChanged(player);
        // The snapshot is built while the player is still registered and before the boss instance
        // is deactivated.
        PersistedPlayerState persisted = persistenceFor(player);
        players.remove(userId);
        // Clears any queued pose resync so it does not outlive the session.
        pendingPoseResyncUserIds.remove(userId);
        deactivateBossInstance(userId);
        return persisted;
    }

    public synchronized PersistedPlayerState persistenceFor(long userId) {
        return persistenceFor(requirePlayer(userId));
    }

    public synchronized UserDatabase.PersistedPlayer exportPlayer(long userId) {
        return databasePlayerFor(requirePlayer(userId));
    }

    public synchronized UserDatabase.PersistedPlayer exportPersistedPlayer(long userId) {
        // Same result as exportPlayer.
        return exportPlayer(userId);
    }

    public synchronized UserDatabase.PersistedPlayer disconnectPersisted(long userId) {
        PlayerRuntime player = requirePlayer(userId);
        // Uses the same close-and-return order as disconnect, but builds a database record instead
        // of a PersistedPlayerState.
        closeContainer(player);
        InventoryFingerprint before = fingerprint(player);
        player.screen.closeAndReturnItems();
        if (!before.equals(fingerprint(player))) markInventoryChanged(player);
        UserDatabase.PersistedPlayer persisted = databasePlayerFor(player);
        players.remove(userId);
        pendingPoseResyncUserIds.remove(userId);
        deactivateBossInstance(userId);
        return persisted;
    }

    public synchronized PoseOutcome acceptPose(long userId, AuthProtocol.PoseUpdate pose) {
        // Uses the time of the next tick so results don't depend on the wall clock.
        long deterministicNowNanos = Math.multiplyExact(serverTick + 1L, 50_000_000L);
        return acceptPose(userId, pose, deterministicNowNanos);
    }
}
