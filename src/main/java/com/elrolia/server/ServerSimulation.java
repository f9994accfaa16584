/*
 * Runs the whole game world for connected players in fixed ticks of 50 ms. Clients send poses and
 * numbered actions; each handler checks them against terrain, reach, inventory revision and
 * capacity caps, then changes state and returns a snapshot built for that player. Each
 * shared-world block edit takes the next world revision and waits in pendingWorldEdits until a
 * caller drains it; a failed batch can be put back at the front. Each player also gets a private
 * copy of the terrain, created on first use, with its own boss, water scheduler and explosion
 * jobs. scopeUserId decides whether drops, projectiles and visibility belong to that copy (the
 * user's id) or to the shared world (scope 0). Persistence methods export and restore players,
 * world clock and weather, drops, containers and boss instances, and restoreBossInstances must run
 * before the first player connects.
 */
package com.elrolia.server;

import com.elrolia.engine.WaterFlowScheduler;
import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.InventorySlotRef;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.inventory.PlayerHunger;
import com.elrolia.net.AuthProtocol;
import com.elrolia.server.auth.UserDatabase;
import com.elrolia.world.BossInstanceBoundary;
import com.elrolia.world.CraterFireManager;
import com.elrolia.world.ElroLia;
import com.elrolia.world.PlayableWorldBounds;
import com.elrolia.world.SpawnProtection;
import com.elrolia.world.StarterChestPolicy;
import com.elrolia.world.VoxelInteractionRaycaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Server-owned, headless simulation core.  All gameplay/state entry points are
 * synchronized because methods jointly mutate players, entities and terrain.
 *
 * <p>Runs player actions against the world on the server. Every handler either rejects with a message
 * and leaves state untouched, or applies the change and reports it through actionAccepted.
 */
public final class ServerSimulation {

    /**
     * Result of one pose submission. duplicate marks a sequence or movement epoch that was already
     * handled, so the client can drop the reply. pose holds the server's current pose and is null
     * only when the player is not connected. A null error is stored as the empty string, so
     * callers can read it without a null check.
     */
    public record PoseOutcome(boolean accepted, boolean duplicate, String error, PlayerPoseState pose) {
        public PoseOutcome {
            error = Objects.requireNonNullElse(error, "");
        }
    }

    /**
     * Live contents of one shared-world chest, keyed by its cell in the chests map. inventoryClick
     * and dropItem bump revision only when a before/after fingerprint shows the slots changed.
     * restoreContainerState and exportContainerState carry the revision across restarts.
     */
    private static final class ChestRuntime {
        private final ItemStack[] slots;
        private long revision;

        /**
         * Every slot starts as an empty stack rather than null, but the code that reads slots
         * still checks for null because restored slots come from outside this class.
         */
        private ChestRuntime(int slotCount) {
            slots = new ItemStack[slotCount];
            Arrays.fill(slots, ItemStack.empty());
        }
    }

    /**
     * Cooking station of a 2x2 campfire, stored under the footprint's origin cell (smallest x and
     * z). revision rises when CampfireCookery.updateStation reports progress, and also when a
     * click or drop changes the station's three slots.
     */
    private static final class CampfireRuntime {
        private final CampfireCookery.Station station = new CampfireCookery.Station();
        private long revision;
    }

    /**
     * Ambient mob in the shared world. updateMobs rebuilds its position every tick from the home
     * point, the server tick and the mob id, so x, y and z come from that formula and are not
     * simulated. Only health, flags and stateStartedTick change through damage.
     */
    private static final class MobRuntime {
        private final long id;
        private final AuthProtocol.EntityKind kind;
        // Spawn point the mob is anchored to.
        private final float homeX;
        private final float homeZ;
        /**
         * Height at spawn. Fireflies bob around it, while walking mobs are snapped to the terrain
         * height each tick and ignore it.
         */
        private final float baseY;
        private float x;
        private float y;
        private float z;
        private float yaw;
        private int health;
        private final int maxHealth;
        /**
         * Sent to clients in the snapshot but never set by the code in this class, so it stays 0.
         */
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

        /**
         * Copies the live fields into an immutable wire record, so later ticks cannot change a
         * snapshot that has already been built.
         */
        private AuthProtocol.MobState snapshot() {
            return new AuthProtocol.MobState(id, kind, x, y, z, yaw, health, maxHealth, flags, stateStartedTick);
        }
    }

    /**
     * Integer block coordinate used as the key for chests, campfires and a player's open
     * container. Record equality makes two cells with the same coordinates the same map key.
     */
    private record Cell(int x, int y, int z) {}

    /**
     * Value snapshot of a player's inventory plus screen state (carried stack and crafting grid).
     * Handlers compare one taken before an operation with one taken after it to decide whether the
     * inventory revision must rise.
     */
    private record InventoryFingerprint(Inventory.State inventory,
            InventoryScreenController.TransientState transientState) {}

    /**
     * TICK_SECONDS is 0.05, so 20 ticks make one second. Tick counts below convert to seconds by
     * dividing by 20.
     */
    public static final int TICKS_PER_SECOND = 20;
    public static final float TICK_SECONDS = 1f / TICKS_PER_SECOND;
    public static final String METEOR_CRATER_ARENA_KEY = "meteor_crater";
    /**
     * Action flag bits. validateFlags rejects any bit outside the four known ones (mask 15) and
     * any known bit the action kind does not allow.
     */
    public static final int FLAG_RIGHT_CLICK = 1;
    public static final int FLAG_SHIFT_CLICK = 2;
    public static final int FLAG_SINGLE_ITEM = 4;
    public static final int FLAG_ENABLED = 8;
    /**
     * Equals 1 | 2 | 4 | 8, the OR of the four flags above.
     */
    private static final int KNOWN_ACTION_FLAGS = 15;

    private static final int HOTBAR_SLOTS = 9;
    private static final int MAX_HEALTH = 20;
    private static final int CHEST_SLOTS = 50;
    /**
     * Cap on water cell updates drained per tick, applied separately to the shared scheduler and
     * to each instance scheduler.
     */
    private static final int SERVER_WATER_CELL_TICKS_PER_TICK = 256;
    /**
     * Largest jump a client may make past its last accepted pose sequence or action id in one
     * message. The check is on the difference, so resending an older number is reported as a
     * duplicate instead.
     */
    private static final long MAX_CLIENT_SEQUENCE_ADVANCE = 1024L;
    /**
     * Largest distance in world units from the eye to a block centre for opening containers,
     * breaking, placing and bucket raycasts. withinReach compares squares, against 144.
     */
    private static final float INTERACTION_REACH = 12.0f;
    /**
     * Largest distance along the view ray for melee. Target radii are added sideways only, not
     * along the ray.
     */
    private static final float MELEE_REACH = 6.7f;

    /**
     * Body half-width used for the crater forcefield test and for player overlap when placing
     * blocks. Collision sweeps use the smaller MOVEMENT_BODY_RADIUS.
     */
    private static final float PLAYER_BODY_RADIUS = 0.72f;
    /**
     * Horizontal pose credit is this base plus speed times elapsed time, capped at a burst of
     * POSE_MOVEMENT_BURST_SECONDS. Normal movement therefore tops out at 0.40 + 13.5 × 1.5 = 20.65
     * units, and admin flight at 0.40 + 60 × 1.5 = 90.4 units.
     */
    private static final float POSE_HORIZONTAL_BASE_ALLOWANCE = 0.40f;
    private static final float POSE_NORMAL_HORIZONTAL_SPEED = 13.5f;
    private static final float ADMIN_POSE_MAX_AXIS_SPEED = 60.0f;
    private static final float POSE_MOVEMENT_BURST_SECONDS = 1.5f;
    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    /**
     * Marks a timestamp that has not been sampled yet. Long.MIN_VALUE can never come from a real
     * reading, so the elapsed-time helpers fall back to tick counts when they see it.
     */
    private static final long UNINITIALIZED_NANOS = Long.MIN_VALUE;

    /**
     * Rise per second allowed while touching water or a ladder. It is added to a fixed 0.4
     * allowance in acceptPose.
     */
    private static final float MOVEMENT_MEDIUM_UP_SPEED = 8.0f;
    /**
     * Collision half-width for the movement sweep, body clearance and water and fire probes. It is
     * narrower than PLAYER_BODY_RADIUS.
     */
    private static final float MOVEMENT_BODY_RADIUS = 0.24f;
    private static final float MOVEMENT_HEAD_CLEARANCE = 0.18f;
    private static final float MOVEMENT_FOOT_CLEARANCE = 0.12f;
    /**
     * Pulls each box edge just inside the body, so a body that exactly touches a block face does
     * not count the next cell.
     */
    private static final float MOVEMENT_EDGE_EPSILON = 0.001f;
    private static final float MOVEMENT_SWEEP_STEP = 0.30f;
    /**
     * Largest gap between the foot height and a block top for that block to count as standing
     * support.
     */
    private static final float GROUND_CONTACT_TOLERANCE = 0.44f;
    /**
     * Jump launch speed and gravity, both in units per second. The pose checks use half the
     * gravity (15.75) as the t² term of the jump parabola.
     */
    private static final float PLAYER_JUMP_SPEED = 11.78f;
    private static final float PLAYER_GRAVITY = 31.5f;
    /**
     * Vertical slack added to every jump and fall envelope in acceptPose.
     */
    private static final float AIRBORNE_HEIGHT_TOLERANCE = 0.48f;
    private static final float AIRBORNE_DIRECTION_TOLERANCE = 0.16f;
    /**
     * Blocks of fall that fallDamage subtracts before it turns the rest into damage.
     */
    private static final float FALL_DAMAGE_SAFE_BLOCKS = 3.0f;
    /**
     * Full air meter of 200 ticks, which is 10 seconds underwater before drowning starts.
     */
    private static final int MAX_AIR_TICKS = 200;
    private static final int DROWNING_DAMAGE_INTERVAL_TICKS = 20;
    private static final int DROWNING_DAMAGE = 2;
    /**
     * Cap on counted airborne ticks (60 seconds). It matches the 60-second cap in
     * currentAirborneSecondsCap and the range PersistedSurvivalState accepts.
     */
    private static final long MAX_PERSISTED_AIRBORNE_TICKS = 1200L;
    private static final int MELEE_COOLDOWN_TICKS = 9;
    /**
     * One ignition burns for 200 ticks and hurts every 40. Without new contact with fire, that
     * gives 1 damage at ticks 40, 80, 120, 160 and 200, since isBurning still holds on the
     * deadline tick itself.
     */
    private static final int FIRE_BURN_DURATION_TICKS = 200;
    private static final int FIRE_BURN_DAMAGE_INTERVAL_TICKS = 40;
    /**
     * Value of burningUntilTick that means not burning. It is below every server tick, so
     * isBurning is false for it.
     */
    private static final long NOT_BURNING_TICK = -1L;
    /**
     * A bow must be drawn at least 3 ticks to fire and reaches full charge after 20 ticks, i.e.
     * one second.
     */
    private static final int BOW_MIN_DRAW_TICKS = 3;
    private static final int BOW_FULL_DRAW_TICKS = 20;
    private static final float ARROW_SPEED = 68.75f;
    private static final float ARROW_GRAVITY = 9.0f;
    /**
     * Flying arrows expire after 480 ticks (24 s). Once embedded, an arrow's deadline is reset to
     * 1200 ticks (60 s) after impact.
     */
    private static final int FLYING_ARROW_TTL_TICKS = 480;
    private static final int EMBEDDED_ARROW_TTL_TICKS = 1200;
    /**
     * Longest sub-step a projectile moves between collision checks. A full-speed arrow covers
     * 68.75 × 0.05 = 3.4375 units per tick, so it is checked in ceil(3.4375 / 0.44) = 8 sub-steps.
     */
    private static final float PROJECTILE_COLLISION_STEP = 0.44f;
    /**
     * Projectile caps: 256 in the shared world, 4096 over all scopes, and
     * MAX_PROJECTILES_PER_INSTANCE = min(96, 256) = 96 in each private instance.
     */
    private static final int MAX_SHARED_PROJECTILES = 256;
    private static final int MAX_GLOBAL_PROJECTILES = 4096;
    /**
     * A row bomb queues 6 explosions of radius 2.15 blocks along its flight line. The boss death
     * explosion uses radius 34.
     */
    private static final float ROW_BOMB_EXPLOSION_RADIUS_BLOCKS = 2.15f;
    private static final int ROW_BOMB_EXPLOSION_STEPS = 6;
    private static final float BOSS_DEATH_EXPLOSION_RADIUS_BLOCKS = 34.0f;
    /**
     * Shared per-tick budget of explosion cells for all jobs of one instance.
     */
    private static final int INSTANCE_EXPLOSION_CELLS_PER_TICK = 4096;
    /**
     * While explosion jobs are still running, a full terrain resend to a lagging client happens at
     * most once every 10 ticks.
     */
    private static final int INSTANCE_TERRAIN_RESEND_TICKS = 10;
    /**
     * Estimated wire size of one instance block and one water cell. waterCellBudgetFor uses them
     * to split the snapshot byte budget between terrain and water.
     */
    private static final int INSTANCE_BLOCK_WIRE_BYTES = 15;
    private static final int WATER_CELL_WIRE_BYTES = 13;
    private static final int GAME_STATE_NON_TERRAIN_RESERVE_BYTES = 409_600;
    /**
     * Caps on block overrides in an instance's terrain: 20,000 while the boss is present and
     * alive, and 20,000 + 80,000 = 100,000 after that, so the large death explosion has room.
     */
    static final int INSTANCE_LIVE_TERRAIN_OVERRIDE_LIMIT = 20_000;
    static final int INSTANCE_DEATH_TERRAIN_OVERRIDE_RESERVE = 80_000;
    private static final String INSTANCE_TERRAIN_CAP_NOTICE = "The private crater cannot hold more terrain changes right now";

    private static final float DROP_GRAVITY = 28.0f;
    /**
     * Height above a block top where a resting drop's centre sits. Ground tests also look this far
     * below the drop.
     */
    private static final float DROP_GROUND_OFFSET = 0.8f;
    /**
     * Pickup distance from a drop to the player's body point.
     */
    private static final float DROP_PICKUP_RADIUS = 1.4f;
    /**
     * Broken-block drops can be picked up after 7 ticks and thrown drops after 16. Every drop
     * expires after 6000 ticks (5 minutes).
     */
    private static final int BROKEN_DROP_PICKUP_DELAY_TICKS = 7;
    private static final int THROWN_DROP_PICKUP_DELAY_TICKS = 16;
    private static final int DROP_TTL_TICKS = 6_000;
    /**
     * Drop caps: 512 in the shared world (less the workbench reserve), 16,384 over all scopes, and
     * 512 in each private instance.
     */
    private static final int MAX_SHARED_DROPS = 512;
    private static final int MAX_GLOBAL_DROPS = 16_384;
    private static final int MAX_DROPS_PER_INSTANCE = 512;
    private static final int MAX_PROJECTILES_PER_INSTANCE = Math.min(96, MAX_SHARED_PROJECTILES);
    /**
     * Shared drop entries kept free for each open workbench, so closing it can always drop
     * crafting items that do not fit back into the inventory.
     */
    private static final int WORKBENCH_RETURN_DROP_RESERVE = 10;

    /**
     * Weather phases last 6000 ticks (clear, 5 minutes), 1800 ticks (rain, 90 s) or 1200 ticks
     * (storm, 60 s).
     */
    private static final int WEATHER_CLEAR_TICKS = 6_000;
    private static final int WEATHER_RAIN_TICKS = 1_800;
    private static final int WEATHER_STORM_TICKS = 1_200;

    /**
     * Boss flag bits. ULTIMATE is set once the boss falls to half health; AGGRO is set while it is
     * engaged with its owner.
     */
    private static final int BOSS_FLAG_ULTIMATE = 1;
    private static final int BOSS_FLAG_AGGRO = 2;
    /**
     * Delay of 95 ticks before a boss acts, counted from creation, from a restore, or from its
     * owner entering while it is not aggro.
     */
    private static final int BOSS_SPAWN_DELAY_TICKS = 95;
    /**
     * Aggro hysteresis: an idle boss engages within 360 units and, once engaged, stays engaged out
     * to 480.
     */
    private static final float BOSS_AGGRO_START_RANGE = 360f;
    private static final float BOSS_AGGRO_LEASH_RANGE = 480f;
    /**
     * Within 48 units the boss throws knife volleys instead of ranged shots. Within 15 units its
     * contact hit also applies.
     */
    private static final float BOSS_CLOSE_RANGE = 48f;
    private static final float BOSS_CONTACT_RANGE = 15f;
    private static final int BOSS_RANGED_ATTACK_TICKS = 24;
    private static final int BOSS_KNIFE_ATTACK_TICKS = 11;
    private static final int BOSS_CONTACT_ATTACK_TICKS = 11;
    /**
     * For 45 ticks after the boss enters its ultimate phase, all damage to it is ignored.
     */
    private static final int BOSS_ULTIMATE_TRANSFORM_TICKS = 45;
    /**
     * A dead boss stays 48 ticks before finalizeCompletedBossDeaths may mark it defeated.
     */
    private static final int BOSS_DEATH_LINGER_TICKS = 48;
    /**
     * The boss is hit-tested as a vertical cylinder of radius 7 and height 23 standing on its
     * anchor point.
     */
    private static final float BOSS_RADIUS = 7.0f;
    private static final float BOSS_HEIGHT = 23.0f;

    /**
     * Seed for the shared world, for every private instance terrain, and for the weather roll.
     */
    private final long seed;
    private final UserDatabase database;
    private final ElroLia world;
    /**
     * Entities are kept in TreeMaps keyed by id, so ticks, snapshots and collision scans visit
     * them in ascending id order and give the same results for the same inputs.
     */
    private final TreeMap<Long, PlayerRuntime> players = new TreeMap<>();
    private final TreeMap<Long, DropRuntime> drops = new TreeMap<>();
    private final TreeMap<Long, ProjectileRuntime> projectiles = new TreeMap<>();
    private final TreeMap<Long, MobRuntime> mobs = new TreeMap<>();
    private final TreeMap<Long, BossInstanceRuntime> bossInstances = new TreeMap<>();
    /**
     * Keyed by cell. Only shared-world chests get entries, because chests cannot be placed or
     * opened inside an active instance.
     */
    private final Map<Cell, ChestRuntime> chests = new HashMap<>();
    private final Map<Cell, CampfireRuntime> campfires = new HashMap<>();
    private final CraterFireManager craterFireManager = new CraterFireManager();
    private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();
    /**
     * Shared-world block edits in increasing revision order, waiting for drainWorldEdits.
     */
    private final ArrayList<AuthProtocol.BlockEdit> pendingWorldEdits = new ArrayList<>();
    /**
     * Users whose movement was reset by a respawn. consumePoseResync reports the flag and clears
     * it.
     */
    private final HashSet<Long> pendingPoseResyncUserIds = new HashSet<>();
    /**
     * The batch most recently returned by drainWorldEdits. requeueWorldEdits accepts only this
     * exact batch and then clears it.
     */
    private List<AuthProtocol.BlockEdit> lastDrainedWorldEdits = List.of();

    private long serverTick;
    /**
     * Revision of the last shared-world edit. nextBlockEdit raises it by one per edit, and
     * restores only ever move it forward.
     */
    private long worldRevision;
    /**
     * Next id for mobs, drops and projectiles, which all share one counter and so never collide.
     */
    private long nextEntityId = 1L;
    /**
     * Day/night clock in seconds. It advances 0.05 per tick and can be jumped by the admin day and
     * night actions.
     */
    private double worldTimeSeconds;
    // Weather (server-authoritative schedule; client replicates only).
    private AuthProtocol.WeatherType weather = AuthProtocol.WeatherType.CLEAR;
    private float weatherIntensity;
    /**
     * The first weather change comes at tick 6000, when the first clear spell ends.
     */
    private long weatherEndsAtTick = WEATHER_CLEAR_TICKS;
    /**
     * Counts snapshot builds so diagnostics can see how often snapshots are made.
     */
    private long snapshotBuildCount;

    /**
     * Builds a simulation without a user database. activateRestoredBossInstance checks for a
     * database, so players here never get the unlock arrow.
     */
    public ServerSimulation(long seed) {
        this(null, seed);
    }

    /**
     * Generates the shared world from the seed, forces and stocks the starter chest, and spawns
     * the five mobs before anyone can connect.
     */
    public ServerSimulation(UserDatabase database, long seed) {
        this.seed = seed;
        this.database = database;
        this.world = new ElroLia(seed);
        createStarterChest();
        createInitialEntities();
    }

    public synchronized AuthProtocol.GameStateSnapshot connect(UserDatabase.UserProfile profile) {
        return connect(profile, (PersistedPlayerState) null);
    }

    /**
     * Rejects profiles that may not play and users already connected, then puts the player at
     * spawn and, if saved state is given, lays it over that. Boss-instance activation runs after
     * the restore, so the restored position decides whether the player starts inside the crater.
     * The player enters the map only at the end, so an exception here leaves the user
     * unregistered.
     */
    public synchronized AuthProtocol.GameStateSnapshot connect(
            UserDatabase.UserProfile profile, PersistedPlayerState persisted) {
        Objects.requireNonNull(profile, "profile");
        if (!profile.mayPlay()) throw new IllegalArgumentException("Profile is not entitled to play");
        if (players.containsKey(profile.userId())) throw new IllegalStateException("User is already connected");
        PlayerRuntime player = new PlayerRuntime(profile);
        initializeSpawn(player);
        if (persisted != null) {
            restorePlayer(player, persisted);
            reconcileOpenContainer(player);
        }
        activateRestoredBossInstance(player);
        players.put(profile.userId(), player);
        return snapshotForPlayer(player);
    }

    /**
     * Database form of connect. It also insists that the saved state belongs to the same user id
     * before anything is restored.
     */
    public synchronized AuthProtocol.GameStateSnapshot connect(
            UserDatabase.UserProfile profile, UserDatabase.PersistedPlayer persisted) {
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(persisted, "persisted");
        if (!profile.mayPlay()) throw new IllegalArgumentException("Profile is not entitled to play");
        if (players.containsKey(profile.userId())) throw new IllegalStateException("User is already connected");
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

    /**
     * Closes any container and the inventory screen first, so carried and crafting items go back
     * into the inventory (or to the ground) before the state is captured; the inventory revision
     * rises if that moved anything. The private instance is deactivated but kept in bossInstances,
     * so the next session reuses its terrain and boss.
     */
    public synchronized PersistedPlayerState disconnect(long userId) {
        PlayerRuntime player = requirePlayer(userId);
        closeContainer(player);
        InventoryFingerprint before = fingerprint(player);
        player.screen.closeAndReturnItems();
        if (!before.equals(fingerprint(player))) markInventoryChanged(player);
        PersistedPlayerState persisted = persistenceFor(player);
        players.remove(userId);
        pendingPoseResyncUserIds.remove(userId);
        deactivateBossInstance(userId);
        return persisted;
    }

    /**
     * Captures the same state disconnect would save, without closing screens or removing the
     * player.
     */
    public synchronized PersistedPlayerState persistenceFor(long userId) {
        return persistenceFor(requirePlayer(userId));
    }

    /**
     * Database-shaped export of a connected player, including carried and crafting stacks, without
     * disconnecting.
     */
    public synchronized UserDatabase.PersistedPlayer exportPlayer(long userId) {
        return databasePlayerFor(requirePlayer(userId));
    }

    public synchronized UserDatabase.PersistedPlayer exportPersistedPlayer(long userId) {
        return exportPlayer(userId);
    }

    /**
     * Database form of disconnect, with the same order: close the container, return the screen
     * items, capture, then remove and deactivate.
     */
    public synchronized UserDatabase.PersistedPlayer disconnectPersisted(long userId) {
        PlayerRuntime player = requirePlayer(userId);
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

    /**
     * Convenience form for callers without a clock: it uses a time tied to the next tick. At tick
     * 0 that is 50,000,000 ns, and each tick adds 50 ms. Math.multiplyExact throws rather than
     * wrapping around.
     */
    public synchronized PoseOutcome acceptPose(long userId, AuthProtocol.PoseUpdate pose) {
        // Uses the time of the next tick so results don't depend on the wall clock.
        long deterministicNowNanos = Math.multiplyExact(serverTick + 1L, 50_000_000L);
        return acceptPose(userId, pose, deterministicNowNanos);
    }

    /**
     * Result of one action. requestId repeats the player's last processed action id, except for
     * the not-connected reply, which echoes the action's own id. blockEdits is copied into an
     * immutable list and holds only shared-world edits, since instance changes reach the client
     * through snapshot terrain instead.
     */
    public record ActionOutcome(long requestId, boolean accepted, boolean duplicate, String message,
                                List<AuthProtocol.BlockEdit> blockEdits, AuthProtocol.GameStateSnapshot snapshot) {
        public ActionOutcome {
            if (requestId < 0L) throw new IllegalArgumentException("Request id must not be negative");
            message = Objects.requireNonNullElse(message, "");
            blockEdits = List.copyOf(Objects.requireNonNull(blockEdits, "blockEdits"));
        }

        /**
         * Alias of message, so callers can read the rejection text through either name.
         */
        public String error() {
            return message;
        }
    }

    /**
     * Result of a movement sweep: clear is false if any sample put the body inside solid blocks,
     * and touchesFire records fire contact at any sample taken.
     */
    private record MovementSweep(boolean clear, boolean touchesFire) {}

    /**
     * Checks a client pose in stages — connection and epoch, sequence window, finite and in-bounds
     * values, forcefield, horizontal credit, collision sweep, then vertical envelopes — and writes
     * the pose only after every stage passes. Rejections after the sequence check still use up the
     * sequence and bump stateRevision. Rejections through poseRejected also advance the movement
     * epoch for epoch-aware clients, so poses they already sent become obsolete.
     */
    public synchronized PoseOutcome acceptPose(long userId, AuthProtocol.PoseUpdate pose, long monotonicNanos) {
        PlayerRuntime player = players.get(userId);
        if (player == null) return new PoseOutcome(false, false, "Player is not connected", null);
        if (pose == null) return poseRejectedWithoutEpoch(player, "Pose is required");
        // A negative epoch means the client does not track epochs. Any non-negative epoch marks
        // the player as epoch-aware until resetMovementEpochForSession.
        if (pose.movementEpoch() >= 0L) {
            player.epochAwareMovement = true;
            // Poses from an older epoch are reported as duplicates, not errors, because they were
            // sent before the client learned of the newer epoch.
            if (pose.movementEpoch() < player.movementEpoch) {
                return new PoseOutcome(false, true, "Pose belongs to an obsolete movement epoch", poseState(player));
            }
            if (pose.movementEpoch() > player.movementEpoch) {
                // An epoch ahead of the server is rejected without advancing the epoch, which
                // would otherwise move the target the client is trying to catch up to.
                return poseRejectedWithoutEpoch(player, "Pose movement epoch is ahead of the server");
            }
        }
        // Example: with acknowledged sequence 10, sequence 10 is a duplicate, 1034 is accepted and
        // 1035 is too far ahead.
        if (pose.sequence() <= player.ackPoseSequence) {
            return new PoseOutcome(false, true, "Pose sequence was already processed", poseState(player));
        }
        if (pose.sequence() - player.ackPoseSequence > MAX_CLIENT_SEQUENCE_ADVANCE) {
            return poseRejectedWithoutEpoch(player, "Pose sequence is too far ahead");
        }
        // The sequence is used up here, before any value check, so a pose rejected later cannot be
        // sent again under the same number.
        player.ackPoseSequence = pose.sequence();
        player.stateRevision++;
        if (!finite(pose.x(), pose.y(), pose.z(), pose.yawDegrees(), pose.pitchDegrees())) {
            return poseRejected(player, "Pose contains a non-finite value");
        }
        if (pose.pitchDegrees() < -90.0F || pose.pitchDegrees() > 90.0F) {
            return poseRejected(player, "Pose pitch is outside the valid range");
        }
        // A pose below the void boundary is allowed as long as the same x and z at the boundary
        // height is inside the world. Such a pose is accepted and then makes the player respawn at
        // the end.
        float minimumEyeY = PlayableWorldBounds.minimumEyeWorldY();
        boolean belowVoidBoundary = pose.y() < minimumEyeY;
        if (!PlayableWorldBounds.containsPose(pose.x(), pose.y(), pose.z())
                && (!belowVoidBoundary
                || !PlayableWorldBounds.containsPose(pose.x(), minimumEyeY, pose.z()))) {
            return poseRejected(player, "Pose is outside the playable world");
        }
        BossInstanceRuntime instance = instanceFor(player);
        // The client may not acknowledge instance terrain newer than the server has produced.
        if (pose.instanceTerrainRevision() > instance.terrainRevision) {
            return poseRejected(player, "Instance terrain acknowledgement is ahead of the server");
        }
        // Instance activity follows the pose point. While the instance is locked, the whole 0.72
        // body radius must stay outside the boundary.
        boolean nextInstanceActive = BossInstanceBoundary.containsPoint(pose.x(), pose.z());
        if (!instance.unlocked && !BossInstanceBoundary.outsideContainsBody(
                pose.x(), pose.z(), PLAYER_BODY_RADIUS, 0.001F)) {
            return poseRejected(player, "The crater forcefield has not been unlocked");
        }

        // The first pose handled in each tick records the current height as the origin for the
        // water/ladder allowance, so several poses in one tick share a single climb budget.
        if (player.poseBudgetTick != serverTick) {
            player.poseBudgetTick = serverTick;
            player.poseBudgetOriginY = player.y;
        }
        // At least one tick is assumed, so a second pose in the same tick still gets some time
        // allowance.
        long elapsedTicks = Math.max(1L, serverTick - player.lastPoseAcceptedTick);
        // Only administrators with fly mode on get the flight envelope. Fly mode without the role
        // falls back to normal checks.
        boolean authoritativeFly = player.flyMode && player.profile.roles().contains("ADMIN");
        float allowedHorizontal = authoritativeFly ? ADMIN_POSE_MAX_AXIS_SPEED : POSE_NORMAL_HORIZONTAL_SPEED;
        refillPoseMovementCredit(player, monotonicNanos, allowedHorizontal, elapsedTicks);
        float movementCost;
        // In flight the cost is the larger of horizontal and vertical travel, so climbing straight
        // up uses the same credit as moving sideways.
        if (authoritativeFly) {
            float horizontalX = pose.x() - player.x;
            float horizontalZ = pose.z() - player.z;
            float horizontal = (float) Math.sqrt(horizontalX * horizontalX + horizontalZ * horizontalZ);
            movementCost = Math.max(horizontal, Math.abs(pose.y() - player.y));
            if (movementCost > player.poseMovementCredit) {
                return poseRejected(player, "Pose exceeds the server movement envelope");
            }
        } else {
            // Normal players pay only for horizontal distance; vertical movement is checked
            // against the jump and fall envelopes further down.
            float horizontalX = pose.x() - player.x;
            float horizontalZ = pose.z() - player.z;
            movementCost = (float) Math.sqrt(horizontalX * horizontalX + horizontalZ * horizontalZ);
            if (movementCost > player.poseMovementCredit) {
                return poseRejected(player, "Pose exceeds the server horizontal movement envelope");
            }
        }

        // These defaults describe a pose that ends grounded or in water or on a ladder. Only the
        // airborne branch below replaces them.
        boolean nextAirborne = false;
        long nextAirborneStartedTick = serverTick;
        long nextAirborneStartedNanos = UNINITIALIZED_NANOS;
        long nextAirborneElapsedTicks = 0L;
        float nextAirborneStartedY = pose.y();
        float nextFallPeakY = pose.y();
        boolean nextAirborneFallOnly = false;
        int landingDamage = 0;
        // The sweep endpoint is clamped to the void boundary, so falling out of the world is not
        // rejected as passing through terrain below it.
        float collisionEndY = Math.max(minimumEyeY, pose.y());
        // Flight skips the body-clearance test but still samples for fire contact along the path.
        MovementSweep movementSweep = inspectMovementSweep(instance, player.x, player.y, player.z, pose.x(), collisionEndY, pose.z(), !authoritativeFly);
        if (!movementSweep.clear()) return poseRejected(player, "Pose crosses solid terrain");
        if (!authoritativeFly) {
            // Support and water/ladder contact are probed at both ends of the move. Endpoint
            // probes are skipped below the void boundary, where no terrain remains.
            boolean currentMediumMovement = poseTouchesWaterOrLadder(instance, player.x, player.y, player.z);
            boolean grounded = poseHasGroundSupport(instance, player.x, player.y, player.z);
            boolean endpointGrounded = !belowVoidBoundary && poseHasGroundSupport(instance, pose.x(), pose.y(), pose.z());
            boolean mediumMovement = !belowVoidBoundary
                    && poseTouchesWaterOrLadder(instance, pose.x(), pose.y(), pose.z());
            // While airborne, vertical time counts from the start of the jump (elapsed airborne
            // ticks plus one), not from the last pose.
            long verticalElapsedTicks = player.airborne ? Math.max(1L, currentAirborneElapsedTicks(player) + 1L) : elapsedTicks;
            float authorityElapsed = poseAuthorityElapsedSeconds(player, monotonicNanos, elapsedTicks);
            // A jump that was restored or reset without a clock sample gets a start time backdated
            // by its airborne ticks, so wall-clock and tick time agree from here on.
            if (player.airborne && player.airborneStartedNanos == UNINITIALIZED_NANOS) {
                player.airborneStartedNanos = backdatedNanos(monotonicNanos,
                        currentAirborneElapsedTicks(player) * TICK_SECONDS);
            }
            // While airborne the larger of tick time and wall-clock time since the jump began is
            // used, so delayed poses are not judged against a shorter fall.
            float verticalElapsed = player.airborne
                    ? Math.max(verticalElapsedTicks * TICK_SECONDS,
                            airborneAuthorityElapsedSeconds(player, monotonicNanos))
                    : authorityElapsed;
            float verticalOrigin = player.airborne ? player.airborneStartedY : player.y;
            // Lowest height allowed: origin − 15.75·t² − 0.48. After 0.5 s from height 100, the
            // pose may not go below 100 − 3.9375 − 0.48 = 95.5825.
            float lowerJumpEnvelope = verticalOrigin - 15.75F
                    * verticalElapsed * verticalElapsed - AIRBORNE_HEIGHT_TOLERANCE;
            if (pose.y() < lowerJumpEnvelope) {
                return poseRejected(player, "Pose exceeds the server jump/fall envelope");
            }
            // A player counts as falling when the jump began as a fall or the player has dropped
            // more than 0.16 below the peak. Rising again is then allowed only in water or on a
            // ladder.
            boolean descending = player.airborne
                    && (player.airborneFallOnly || player.fallPeakY - player.y > AIRBORNE_DIRECTION_TOLERANCE);
            if (descending && !currentMediumMovement && !mediumMovement && pose.y() > player.y + AIRBORNE_DIRECTION_TOLERANCE) {
                return poseRejected(player, "Pose reverses an authoritative fall");
            }
            // Water and ladder climbs may rise at most 0.4 + 8·t above this tick's budget origin.
            // One tick (0.05 s) allows 0.8.
            if (currentMediumMovement || mediumMovement) {
                float mediumAllowance = 0.4F + MOVEMENT_MEDIUM_UP_SPEED * authorityElapsed;
                if (pose.y() > player.poseBudgetOriginY + mediumAllowance) {
                    return poseRejected(player, "Pose exceeds the server water/ladder movement envelope");
                }
            } else if (!player.airborne && grounded && endpointGrounded) {
                float groundedUpAge = Math.min(authorityElapsed, 0.37396824F);
                float groundedUpEnvelope = player.y + PLAYER_JUMP_SPEED * groundedUpAge
                        - 15.75F * groundedUpAge * groundedUpAge + AIRBORNE_HEIGHT_TOLERANCE;
                if (pose.y() > groundedUpEnvelope) {
                    return poseRejected(player, "Pose exceeds the server grounded jump envelope");
                }
            } else if (!(endpointGrounded && pose.y() <= player.y + AIRBORNE_DIRECTION_TOLERANCE)) {
                float verticalEnvelope = verticalOrigin
                        + PLAYER_JUMP_SPEED * verticalElapsed
                        - 15.75F * verticalElapsed * verticalElapsed + AIRBORNE_HEIGHT_TOLERANCE;
                if (pose.y() > verticalEnvelope) {
                    return poseRejected(player, "Pose exceeds the server jump/fall envelope");
                }
            }
            // Landing damage is measured from the highest point of the jump, or from the current
            // height when the player was not airborne. A water or ladder endpoint takes no damage.
            if (endpointGrounded && !mediumMovement) {
                float peakY = player.airborne ? Math.max(player.fallPeakY, player.y) : player.y;
                landingDamage = fallDamage(peakY, pose.y());
            } else if (!mediumMovement) {
                nextAirborne = true;
                nextAirborneStartedTick = player.airborne ? player.airborneStartedTick : serverTick;
                nextAirborneStartedNanos = player.airborne ? player.airborneStartedNanos
                        : backdatedNanos(monotonicNanos, authorityElapsed);
                nextAirborneElapsedTicks = player.airborne
                        ? player.airborneElapsedTicks
                        : Math.min(MAX_PERSISTED_AIRBORNE_TICKS, Math.max(0L, elapsedTicks - 1L));
                nextAirborneStartedY = player.airborne ? player.airborneStartedY : player.y;
                nextFallPeakY = player.airborne ? Math.max(player.fallPeakY, pose.y()) : Math.max(player.y, pose.y());
                nextAirborneFallOnly = player.airborne && player.airborneFallOnly;
            }
        }
        // Everything passed: the pose and the new airborne state are written together.
        player.x = pose.x();
        player.y = pose.y();
        player.z = pose.z();
        player.yaw = normalizeYaw(pose.yawDegrees());
        player.pitch = pose.pitchDegrees();
        // Credit is spent by the movement cost and never drops below zero.
        player.poseMovementCredit = Math.max(0.0F, player.poseMovementCredit - movementCost);
        player.lastPoseAcceptedTick = serverTick;
        player.lastPoseAcceptedNanos = monotonicNanos;
        player.airborne = nextAirborne;
        player.airborneStartedTick = nextAirborneStartedTick;
        player.airborneStartedNanos = nextAirborneStartedNanos;
        player.airborneElapsedTicks = nextAirborneElapsedTicks;
        player.airborneStartedY = nextAirborneStartedY;
        player.fallPeakY = nextFallPeakY;
        player.airborneFallOnly = nextAirborneFallOnly;
        // Touching fire at any sample of the sweep sets the player alight, even if the end point
        // is clear of fire.
        if (movementSweep.touchesFire()) ignitePlayer(player);
        // Crossing the boundary closes any container and sets the terrain acknowledgement to −1,
        // which forces a full terrain transfer. Staying inside keeps the highest revision the
        // client has acknowledged.
        if (instance.active != nextInstanceActive) {
            closeContainer(player);
            setBossInstanceActive(instance, nextInstanceActive);
            player.ackInstanceTerrainRevision = -1L;
        } else if (nextInstanceActive) {
            player.ackInstanceTerrainRevision = Math.max(
                    player.ackInstanceTerrainRevision, pose.instanceTerrainRevision());
        } else {
            player.ackInstanceTerrainRevision = -1L;
        }
        // Reach is checked again after the move, so a container left behind closes.
        reconcileOpenContainer(player);
        // A block break in progress is dropped once its block is out of reach.
        if (player.breaking != null && !withinReach(player, player.breaking.x, player.breaking.y, player.breaking.z)) {
            player.breaking = null;
        }
        // At or below the void boundary the player respawns instead of taking landing damage.
        if (pose.y() <= minimumEyeY) respawn(player);
        else if (landingDamage > 0) damagePlayer(player, landingDamage);
        return new PoseOutcome(true, false, "", poseState(player));
    }

    /**
     * Dispatches a numbered client action after checks for duplicates, the id window, flags and
     * the inventory revision. From the window check on, the request id is used up even if the
     * action is then rejected. Every reply after the connection check carries a fresh snapshot for
     * the player.
     */
    public synchronized ActionOutcome handleAction(long userId, AuthProtocol.GameAction action) {
        PlayerRuntime player = players.get(userId);
        if (player == null) {
            // With no action there is no request id, so 0 is echoed.
            return new ActionOutcome(action == null ? 0L : action.requestId(), false, false,
                    "Player is not connected", List.of(), null);
        }
        if (action == null) return actionRejected(player, "Action is required");
        // Duplicates are flagged as such and still get a snapshot, so the client can resync
        // without acting twice.
        if (action.requestId() <= player.lastProcessedActionId) {
            return new ActionOutcome(action.requestId(), false, true,
                    "Action request was already processed", List.of(), snapshotForPlayer(player));
        }
        // Example: after id 50, id 1074 is accepted and 1075 is too far ahead.
        if (action.requestId() - player.lastProcessedActionId > MAX_CLIENT_SEQUENCE_ADVANCE) {
            return actionRejected(player, "Action request id is too far ahead");
        }
        // Container validity is checked again before the action, so an action against a chest that
        // has gone out of reach sees it closed.
        reconcileOpenContainer(player);
        player.lastProcessedActionId = action.requestId();
        player.stateRevision++;
        String flagError = validateFlags(action);
        if (flagError != null) return actionRejected(player, flagError);
        // Item-related actions must name the inventory revision they were built against. A click
        // sent before a pickup that bumped the revision is rejected as stale.
        if (requiresInventoryRevision(action.kind())
                && action.expectedInventoryRevision() != player.inventoryRevision) {
            return actionRejected(player, "Inventory revision is stale");
        }
        // Anything other than break, admin-time and cancel actions stops a break in progress, so
        // finishBreak has nothing left to match.
        if (interruptsBlockBreak(action.kind())) player.breaking = null;
        return switch (action.kind()) {
            case SELECT_HOTBAR -> selectHotbar(player, action);
            case INVENTORY_CLICK -> inventoryClick(player, action);
            case INVENTORY_CLOSE -> inventoryClose(player);
            case OPEN_CONTAINER -> openContainer(player, action);
            case DROP_ITEM -> dropItem(player, action);
            case START_BREAK -> startBreak(player, action);
            case CANCEL_BREAK -> cancelBreak(player);
            case FINISH_BREAK -> finishBreak(player, action);
            case PLACE_BLOCK -> placeBlock(player, action);
            case USE_BUCKET -> useBucket(player, action);
            case BOW_DRAW -> startBowDraw(player);
            case BOW_RELEASE -> releaseBow(player);
            case MELEE_ATTACK -> meleeAttack(player);
            case EAT_HELD -> eatHeld(player);
            case ADMIN_DAY -> setAdminTime(player, true);
            case ADMIN_NIGHT -> setAdminTime(player, false);
            case ADMIN_FLY -> setAdminFlyMode(player, (action.flags() & FLAG_ENABLED) != 0);
        };
    }

    /**
     * Advances one 50 ms tick in a fixed order: container checks, weather, hunger, survival,
     * burning, campfires, drops, mobs, boss AI, projectiles, explosion jobs, boss deaths, then
     * water flow in the shared world and in each instance. Projectiles run before explosion jobs,
     * so a row bomb's explosions start draining in the same tick, and death finalisation comes
     * after the jobs so it sees whether they emptied.
     */
    public synchronized void tick() {
        serverTick++;
        worldTimeSeconds += TICK_SECONDS;
        for (PlayerRuntime player : players.values()) reconcileOpenContainer(player);
        updateWeather();
        updateHunger();
        updatePlayerSurvival();
        updatePlayerBurning();
        updateCampfires();
        updateDrops();
        updateMobs();
        updateBossInstances();
        updateProjectiles();
        updateBossInstanceTerrainJobs();
        finalizeCompletedBossDeaths();
        // Water flow in the shared world becomes authoritative PLACE edits that get world
        // revisions, each attributed to the user whose change caused the flow.
        waterFlowScheduler.drain(
                world, SERVER_WATER_CELL_TICKS_PER_TICK, waterSimulationSeconds(), (x, y, z, authorUserId) -> {
                    // Every authoritative water placement must be attributable to a user.
                    if (authorUserId <= 0L) {
                        throw new IllegalStateException("Authoritative water source has no causal user");
                    }
                    nextBlockEdit(0L, authorUserId, AuthProtocol.BlockEditAction.PLACE,
                            x, y, z, ElroLia.Block.WATER, 0, 0);
                });
        // Water flow in an instance changes only that instance's terrain revision. Cells outside
        // the boundary, or past the override cap, are skipped.
        for (BossInstanceRuntime instance : bossInstances.values()) {
            instance.waterFlowScheduler.drain(instance.terrain, SERVER_WATER_CELL_TICKS_PER_TICK, waterSimulationSeconds(),
                    (x, y, z, authorUserId) -> {
                        if (!BossInstanceBoundary.containsBlockColumn(x, z)
                                || !instanceTerrainHasCapacity(instance)) return;
                        if (instance.terrain.applyAuthoritativeBlockState(
                                x, y, z, ElroLia.Block.WATER, 0, 0)) {
                            markInstanceTerrainChanged(instance);
                        }
                    });
        }
    }

    /**
     * Builds a snapshot outside of any action. Building it can also mark an instance terrain
     * transfer as sent.
     */
    public synchronized AuthProtocol.GameStateSnapshot snapshotFor(long userId) {
        return snapshotForPlayer(requirePlayer(userId));
    }

    /**
     * Discards the terrain-transfer acknowledgements of the previous session so
     * that terrain is sent afresh to the new one.
     */
    public synchronized void resetTerrainTransferForNewSession(long userId) {
        // Clearing the client acknowledgement and the instance's transfer marks makes the next
        // snapshot treat a full terrain transfer as due.
        PlayerRuntime player = requirePlayer(userId);
        player.ackInstanceTerrainRevision = -1L;
        BossInstanceRuntime instance = instanceFor(player);
        instance.lastTerrainSnapshotTick = -1L;
        instance.lastTerrainSnapshotRevision = -1L;
    }

    /**
     * Package-private counter for tests and diagnostics.
     */
    synchronized long snapshotBuildCountForDiagnostics() {
        return snapshotBuildCount;
    }

    /**
     * Counts for monitoring. The record refuses negative counts.
     */
    public record OperationalCounts(int players, int drops, int projectiles, int mobs, boolean bossPresent) {
        public OperationalCounts {
            if (players < 0 || drops < 0 || projectiles < 0 || mobs < 0) {
                throw new IllegalArgumentException("Operational entity counts must not be negative");
            }
        }
    }

    /**
     * bossPresent is true when any instance has a boss still present, whether or not that instance
     * is active.
     */
    public synchronized OperationalCounts operationalCounts() {
        return new OperationalCounts(players.size(), drops.size(), projectiles.size(), mobs.size(),
                bossInstances.values().stream().anyMatch(instance -> instance.boss != null && instance.boss.present));
    }

    /**
     * Hands out all pending edits as an immutable copy, clears the queue and remembers the copy as
     * the only batch requeueWorldEdits will take back. An empty queue returns an empty list and
     * keeps the remembered batch.
     */
    public synchronized List<AuthProtocol.BlockEdit> drainWorldEdits() {
        if (pendingWorldEdits.isEmpty()) return List.of();
        List<AuthProtocol.BlockEdit> drained = List.copyOf(pendingWorldEdits);
        pendingWorldEdits.clear();
        lastDrainedWorldEdits = drained;
        return drained;
    }

    /**
     * Puts the most recently drained batch back in front of the pending edits.
     * The batch must be a contiguous revision range that ends immediately before
     * the pending range (or, if none remains, at the current revision).
     */
    public synchronized void requeueWorldEdits(List<AuthProtocol.BlockEdit> failedBatch) {
        // An empty batch is accepted as a no-op, before the match against the remembered batch.
        Objects.requireNonNull(failedBatch, "failedBatch");
        if (failedBatch.isEmpty()) return;
        if (!failedBatch.equals(lastDrainedWorldEdits)) {
            throw new IllegalArgumentException("Requeued edits do not match the most recently drained batch");
        }
        // Each edit must be authoritative, and each revision must be exactly one above the one
        // before it.
        long previous = -1L;
        for (AuthProtocol.BlockEdit edit : failedBatch) {
            Objects.requireNonNull(edit, "failed block edit");
            if (!edit.authoritative()) {
                throw new IllegalArgumentException("Only authoritative world edits can be requeued");
            }
            if (previous >= 0L && edit.revision() != previous + 1L) {
                throw new IllegalArgumentException("Requeued world edits must be a contiguous revision range");
            }
            previous = edit.revision();
        }
        // Example: a requeued batch 5–7 needs the pending edits to start at 8, or worldRevision to
        // be exactly 7 when nothing is pending.
        long end = failedBatch.get(failedBatch.size() - 1).revision();
        if (pendingWorldEdits.isEmpty()) {
            if (end != worldRevision) {
                throw new IllegalArgumentException("Requeued range does not end at the current world revision");
            }
        } else {
            long nextRevision = pendingWorldEdits.get(0).revision();
            // Testing end against Long.MAX_VALUE keeps end + 1 from wrapping around.
            if (end == Long.MAX_VALUE || end + 1L != nextRevision) {
                throw new IllegalArgumentException("Requeued range does not immediately precede pending edits");
            }
        }
        // Rebuilds the queue with the batch in front. Clearing the remembered batch keeps the same
        // edits from being requeued twice.
        var restored = new ArrayList<AuthProtocol.BlockEdit>(failedBatch.size() + pendingWorldEdits.size());
        restored.addAll(failedBatch);
        restored.addAll(pendingWorldEdits);
        pendingWorldEdits.clear();
        pendingWorldEdits.addAll(restored);
        lastDrainedWorldEdits = List.of();
    }

    /**
     * Container set for persistence. It is copied into an immutable list and may not contain
     * nulls.
     */
    public record ContainerPersistence(List<PersistedContainer> containers) {
        public ContainerPersistence {
            containers = List.copyOf(Objects.requireNonNull(containers, "containers"));
            if (containers.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("Persisted container set contains a null entry");
            }
        }
    }

    /**
     * Immutable copy of a chest's slots for before/after comparison. NONE stands for no open
     * chest, so a missing chest compares equal to another missing one.
     */
    private record ChestFingerprint(List<ItemStack> slots) {
        private static final ChestFingerprint NONE = new ChestFingerprint(List.of());

        private ChestFingerprint {
            slots = List.copyOf(slots);
        }
    }

    /**
     * Same comparison helper for the three campfire slots.
     */
    private record CampfireFingerprint(List<ItemStack> slots) {
        private static final CampfireFingerprint NONE = new CampfireFingerprint(List.of());

        private CampfireFingerprint {
            slots = List.copyOf(slots);
        }
    }

    /**
     * Replays saved shared-world edits in revision order, skipping nulls, edits that are not
     * authoritative, cells out of bounds and unknown block names. worldRevision ends at least at
     * the highest revision replayed, counting protected-spawn edits that are skipped, so new edits
     * keep numbering after the saved ones.
     */
    public synchronized void applyPersistedWorldEdits(Collection<AuthProtocol.BlockEdit> persistedEdits) {
        if (persistedEdits == null || persistedEdits.isEmpty()) {
            return;
        }
        List<AuthProtocol.BlockEdit> ordered = persistedEdits.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingLong(AuthProtocol.BlockEdit::revision))
                .toList();
        for (AuthProtocol.BlockEdit edit : ordered) {
            if (!edit.authoritative() || !PlayableWorldBounds.containsBlockCell(edit.x(), edit.y(), edit.z())) {
                continue;
            }
            // Inside spawn only removals and the starter chest at its canonical cell are applied.
            // Other spawn edits only move the revision forward.
            boolean canonicalStarterChestPlacement =
                    edit.action() == AuthProtocol.BlockEditAction.PLACE
                            && edit.blockName().equals(ElroLia.Block.CHEST.name())
                            && StarterChestPolicy.isCanonicalCell(world, edit.x(), edit.y(), edit.z());
            if (SpawnProtection.containsColumn(edit.x(), edit.z())
                    && edit.action() != AuthProtocol.BlockEditAction.REMOVE
                    && !canonicalStarterChestPlacement) {
                worldRevision = Math.max(worldRevision, edit.revision());
                continue;
            }
            ElroLia.Block block;
            try {
                block = ElroLia.Block.fromSerializedName(edit.blockName());
            } catch (IllegalArgumentException exception) {
                continue;
            }
            // A removal becomes air whatever block it records, though the name must still parse.
            if (edit.action() == AuthProtocol.BlockEditAction.REMOVE) {
                block = ElroLia.Block.AIR;
            }
            boolean changed = world.applyAuthoritativeBlockState(
                    edit.x(), edit.y(), edit.z(), block, edit.ladderFacingX(), edit.ladderFacingZ());
            // Water flow is queued only when the cell really changed.
            if (changed) {
                waterFlowScheduler.enqueueIfNeeded(world, edit.x(), edit.y(), edit.z(),
                        waterSimulationSeconds(), edit.authorUserId());
            }
            // Chest bookkeeping follows the block: a chest cell gets an empty runtime if it has
            // none (contents come later from restoreContainerState), and any other block removes a
            // chest runtime and closes screens open on it.
            Cell cell = new Cell(edit.x(), edit.y(), edit.z());
            if (block == ElroLia.Block.CHEST) {
                chests.computeIfAbsent(cell, ignored -> new ChestRuntime(CHEST_SLOTS));
            } else {
                removeChest(cell);
            }
            // Workbench screens open on a cell that no longer holds a workbench are closed.
            if (block != ElroLia.Block.WORKBENCH) {
                invalidateWorkbench(cell);
            }
            worldRevision = Math.max(worldRevision, edit.revision());
        }
    }

    /**
     * Restores the clock, weather and entity counter, then replaces every drop with the saved
     * drops that have not yet expired. The entity counter only moves forward, past both the saved
     * value and every restored drop id, so new entities never reuse an id.
     */
    public synchronized void restoreWorldState(UserDatabase.WorldState state, Collection<UserDatabase.WorldDroppedItem> persistedDrops) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(persistedDrops, "persistedDrops");
        worldRevision = Math.max(worldRevision, state.revision());
        serverTick = state.serverTick();
        worldTimeSeconds = state.worldTimeSeconds();
        weather = AuthProtocol.WeatherType.valueOf(state.weather().name());
        weatherIntensity = state.weatherIntensity();
        weatherEndsAtTick = state.weatherEndsAtTick();
        // A saved state with tick, time and weather deadline all zero and clear weather gets the
        // normal 6000-tick clear spell. A deadline of 0 would otherwise change the weather on the
        // first tick.
        if (serverTick == 0L && worldTimeSeconds == 0.0
                && weather == AuthProtocol.WeatherType.CLEAR && weatherEndsAtTick == 0L) {
            weatherEndsAtTick = WEATHER_CLEAR_TICKS;
        }
        nextEntityId = Math.max(nextEntityId, state.nextEntityId());
        drops.clear();
        for (UserDatabase.WorldDroppedItem item : persistedDrops) {
            Objects.requireNonNull(item, "persisted drop");
            if (item.scopeUserId() > 0L
                    && !METEOR_CRATER_ARENA_KEY.equals(item.scopeArenaKey())) {
                // Private drops must belong to a known arena.
                throw new IllegalArgumentException(
                        "Unsupported persisted drop arena " + item.scopeArenaKey());
            }
            // Drops whose expiry tick has already passed are skipped rather than loaded and then
            // removed.
            if (item.expiresTick() <= serverTick) {
                continue;
            }
            // Two saved drops with the same id abort the restore, since ids key the drop map.
            if (drops.containsKey(item.entityId())) {
                throw new IllegalArgumentException("Duplicate persisted drop id " + item.entityId());
            }
            DropRuntime drop = new DropRuntime(item.entityId(), item.item(), item.count(),
                    item.x(), item.y(), item.z(), item.velocityX(), item.velocityY(), item.velocityZ(),
                    item.createdTick(), item.pickupAllowedTick(), item.expiresTick());
            drop.revision = item.revision();
            drop.ownerUserId = item.ownerUserId();
            drop.scopeUserId = item.scopeUserId();
            // A private drop saved outside its arena circle is pulled back inside before it is
            // stored.
            containPrivateDropWithinArena(drop);
            drop.settled = item.settled();
            drop.nextGroundCheckTick = item.nextGroundCheckTick();
            drops.put(drop.id, drop);
            nextEntityId = Math.max(nextEntityId, drop.id + 1L);
        }
    }

    /**
     * Weather enums are converted by name, so both enum types must keep matching constant names.
     */
    public synchronized UserDatabase.WorldState exportWorldState() {
        return new UserDatabase.WorldState(worldRevision, serverTick, worldTimeSeconds,
                UserDatabase.WorldWeather.valueOf(weather.name()), weatherIntensity,
                weatherEndsAtTick, nextEntityId);
    }

    /**
     * Shared drops are exported with a null arena key and private drops with the crater key, which
     * is what restoreWorldState accepts on the way back in.
     */
    public synchronized List<UserDatabase.WorldDroppedItem> exportWorldDroppedItems() {
        return drops.values().stream()
                .map(drop -> new UserDatabase.WorldDroppedItem(drop.id, drop.revision, drop.item,
                        drop.count, drop.x, drop.y, drop.z, drop.vx, drop.vy, drop.vz,
                        drop.createdTick, drop.pickupAllowedTick, drop.expiresTick,
                        drop.ownerUserId, drop.scopeUserId,
                        drop.scopeUserId == 0L ? null : METEOR_CRATER_ARENA_KEY,
                        drop.settled, drop.nextGroundCheckTick))
                .toList();
    }

    /**
     * Restores persisted private meteor instances.  Must be called before any player joins.
     */
    public synchronized void restoreBossInstances(Collection<UserDatabase.PersistedBossInstance> persisted) {
        // A restore throws away any instances created so far, including ones created on demand, so
        // saved state is the only source.
        Objects.requireNonNull(persisted, "persisted boss instances");
        if (!players.isEmpty()) {
            throw new IllegalStateException("Boss instances must be restored before players connect");
        }
        bossInstances.clear();
        for (UserDatabase.PersistedBossInstance saved : persisted) {
            Objects.requireNonNull(saved, "persisted boss instance");
            if (!METEOR_CRATER_ARENA_KEY.equals(saved.arenaKey())) {
                // Instances of other arenas are skipped.
                continue;
            }
            if (bossInstances.containsKey(saved.userId())) {
                throw new IllegalArgumentException("Duplicate persisted boss instance for user " + saved.userId());
            }
            // Each instance starts from terrain generated from the seed, then gets the saved block
            // overrides. Water flow is queued in a separate pass, once every saved block is in
            // place.
            BossInstanceRuntime instance = createBossInstance(saved.userId());
            for (UserDatabase.PersistedBossInstanceBlock block : saved.terrain()) {
                instance.terrain.applyAuthoritativeBlockState(block.x(), block.y(), block.z(), block.block(),
                        block.ladderNormalX(), block.ladderNormalZ());
            }
            for (UserDatabase.PersistedBossInstanceBlock block : saved.terrain()) {
                instance.waterFlowScheduler.enqueueIfNeeded(instance.terrain,
                        block.x(), block.y(), block.z(), waterSimulationSeconds(), saved.userId());
            }
            BossRuntime boss = instance.boss;
            boss.present = saved.bossPresent();
            boss.x = saved.bossX();
            boss.y = saved.bossY();
            boss.z = saved.bossZ();
            boss.yaw = saved.bossYaw();
            boss.health = saved.bossHealth();
            boss.flags = saved.bossFlags();
            boss.stateStartedTick = saved.bossStateStartedTick();
            // Boss timers start again from the current tick: activation 95 ticks ahead, then
            // contact 7, ranged 11 and knives 15 ticks after activation.
            boss.activationTick = serverTick + BOSS_SPAWN_DELAY_TICKS;
            boss.nextAttackTick = boss.activationTick + 11L;
            boss.nextKnifeTick = boss.activationTick + 15L;
            boss.nextContactTick = boss.activationTick + 7L;
            // A boss saved dead but not yet marked defeated has its death explosion queued again
            // and lingers 48 more ticks.
            if (boss.health <= 0 && boss.present && !saved.defeated()) {
                // A boss saved dead but not yet defeated resumes its death explosion.
                instance.deathExplosionQueued = true;
                instance.terrainJobs.add(instance.terrain.beginTerrainExplosion(
                        boss.x, boss.y + 6.9f, boss.z, BOSS_DEATH_EXPLOSION_RADIUS_BLOCKS, true));
                boss.despawnAtTick = serverTick + BOSS_DEATH_LINGER_TICKS;
            }
            // The saved terrain list fills the persistence cache at the saved revision, so
            // exporting before any change returns it unchanged. The network cache is invalidated
            // with −1.
            instance.unlocked = saved.unlocked();
            instance.unlockArrowGranted = saved.unlockArrowGranted();
            instance.defeated = saved.defeated();
            instance.terrainRevision = saved.terrainRevision();
            instance.cachedTerrainRevision = -1L;
            instance.cachedPersistenceTerrain = List.copyOf(saved.terrain());
            instance.cachedPersistenceTerrainRevision = saved.terrainRevision();
            bossInstances.put(saved.userId(), instance);
        }
    }

    /**
     * Exports every instance in owner-id order. Terrain comes from the persistence cache when the
     * terrain revision has not moved.
     */
    public synchronized List<UserDatabase.PersistedBossInstance> exportBossInstances() {
        ArrayList<UserDatabase.PersistedBossInstance> result = new ArrayList<>(bossInstances.size());
        for (BossInstanceRuntime instance : bossInstances.values()) {
            BossRuntime boss = instance.boss;
            List<UserDatabase.PersistedBossInstanceBlock> terrain =
                    persistenceTerrainSnapshot(instance);
            result.add(new UserDatabase.PersistedBossInstance(instance.ownerUserId, METEOR_CRATER_ARENA_KEY,
                    instance.unlocked, instance.unlockArrowGranted, instance.defeated,
                    instance.terrainRevision, boss.present, boss.x, boss.y, boss.z, boss.yaw,
                    boss.health, boss.maxHealth, boss.flags, boss.stateStartedTick, terrain));
        }
        return List.copyOf(result);
    }

    /**
     * Saves shared-world chests and complete campfires sorted by x, then y, then z, so the same
     * world gives the same list. Runtime entries whose blocks are gone are left out.
     */
    public synchronized ContainerPersistence exportContainerState() {
        List<PersistedContainer> containers = new ArrayList<>(chests.size() + campfires.size());
        for (Map.Entry<Cell, ChestRuntime> entry : chests.entrySet()) {
            Cell cell = entry.getKey();
            if (world.blockAt(cell.x, cell.y, cell.z) != ElroLia.Block.CHEST) {
                continue; // Skip chests whose block is gone.
            }
            containers.add(new PersistedContainer(cell.x, cell.y, cell.z,
                    AuthProtocol.ContainerKind.CHEST, entry.getValue().revision,
                    0.0, 0.0, 0.0, Arrays.asList(entry.getValue().slots)));
        }
        for (Map.Entry<Cell, CampfireRuntime> entry : campfires.entrySet()) {
            Cell cell = entry.getKey();
            CampfireRuntime campfire = entry.getValue();
            if (!isCompleteCampfireAt(cell)) {
                continue; // Incomplete campfires are not persisted.
            }
            containers.add(new PersistedContainer(cell.x, cell.y, cell.z,
                    AuthProtocol.ContainerKind.CAMPFIRE, campfire.revision,
                    campfire.station.burnRemainingSeconds(), campfire.station.burnTotalSeconds(),
                    campfire.station.cookProgressSeconds(), Arrays.asList(campfire.station.slots())));
        }
        containers.sort(Comparator.comparingInt(PersistedContainer::x)
                .thenComparingInt(PersistedContainer::y)
                .thenComparingInt(PersistedContainer::z));
        return new ContainerPersistence(containers);
    }

    /**
     * Rebuilds the chest and campfire maps from saved data and checks each entry against the live
     * world. Entries out of bounds, chests without a chest block and incomplete campfires throw.
     * Spawn entries other than the starter chest, and campfires overlapping spawn, are skipped.
     */
    public synchronized void restoreContainerState(ContainerPersistence persisted) {
        Objects.requireNonNull(persisted, "persisted");
        // Close chest and campfire screens before their indexes are replaced.
        for (PlayerRuntime player : players.values()) {
            if (player.openContainerKind == AuthProtocol.ContainerKind.CHEST
                    || player.openContainerKind == AuthProtocol.ContainerKind.CAMPFIRE) {
                closeContainer(player);
            }
        }

        Map<Cell, ChestRuntime> restoredChests = new HashMap<>();
        Map<Cell, CampfireRuntime> restoredCampfires = new HashMap<>();
        // The starter chest lives at (0, canonical y, 3), the same cell createStarterChest uses.
        Cell starterCell = new Cell(0, StarterChestPolicy.canonicalY(world), 3);
        ChestRuntime starterChest = chests.get(starterCell);
        if (starterChest != null
                && world.blockAt(starterCell.x, starterCell.y, starterCell.z) == ElroLia.Block.CHEST) {
            // Keep the live starter chest while its block is present.
            restoredChests.put(starterCell, starterChest);
        }

        boolean persistedStarterRestored = false;

        for (PersistedContainer container : persisted.containers()) {
            Cell cell = new Cell(container.x(), container.y(), container.z());
            if (!PlayableWorldBounds.containsBlockCell(cell.x, cell.y, cell.z)) {
                throw new IllegalArgumentException("Persisted container is outside the playable world");
            }
            if (SpawnProtection.containsColumn(cell.x, cell.z) && !cell.equals(starterCell)) {
                continue; // Only the starter chest is restored inside spawn.
            }

            if (container.kind() == AuthProtocol.ContainerKind.CHEST) {
                if (world.blockAt(cell.x, cell.y, cell.z) != ElroLia.Block.CHEST) {
                    throw new IllegalArgumentException("Persisted container has no authoritative chest block at "
                            + cell);
                }
                // PersistedContainer already guarantees exactly CHEST_SLOTS stacks, so the copy
                // cannot run past the list.
                ChestRuntime chest = new ChestRuntime(CHEST_SLOTS);
                for (int slot = 0; slot < chest.slots.length; slot++) {
                    chest.slots[slot] = container.slots().get(slot);
                }
                chest.revision = container.revision();
                if (cell.equals(starterCell)) {
                    // A persisted starter chest replaces the live one, but only once.
                    if (persistedStarterRestored) {
                        throw new IllegalArgumentException("Duplicate persisted container cell " + cell);
                    }
                    persistedStarterRestored = true;
                    restoredChests.put(cell, chest);
                    continue;
                }
                // A second chest entry for the same cell is rejected instead of overwriting the
                // first.
                if (restoredChests.put(cell, chest) != null) {
                    throw new IllegalArgumentException("Duplicate persisted container cell " + cell);
                }
            } else if (container.kind() == AuthProtocol.ContainerKind.CAMPFIRE) {
                if (SpawnProtection.intersectsFootprint(cell.x, cell.z, cell.x + 1, cell.z + 1)) {
                    continue; // Campfires overlapping spawn are dropped.
                }
                if (!isCompleteCampfireAt(cell)) {
                    throw new IllegalArgumentException("Persisted campfire has no complete authoritative footprint at "
                            + cell);
                }
                CampfireRuntime campfire = new CampfireRuntime();
                // Campfire slots go in the order fuel, input, output, the same order
                // containerState sends them.
                for (int slot = 0; slot < 3; slot++) {
                    campfire.station.slots()[slot] = container.slots().get(slot);
                }
                campfire.station.restoreProgress(container.burnRemainingSeconds(),
                        container.burnTotalSeconds(), container.cookProgressSeconds());
                campfire.revision = container.revision();
                if (restoredCampfires.put(cell, campfire) != null) {
                    throw new IllegalArgumentException("Duplicate persisted container cell " + cell);
                }
            } else {
                throw new IllegalArgumentException("Unsupported persisted container kind " + container.kind());
            }
        }

        // Build complete replacement maps first: invalid persisted input must not leave
        // a half-mutated authoritative world.
        chests.clear();
        chests.putAll(restoredChests);
        campfires.clear();
        campfires.putAll(restoredCampfires);
    }

    public synchronized long worldRevision() { return worldRevision; }
    public synchronized long serverTick() { return serverTick; }

    /**
     * Only the hotbar area is accepted. The slot number itself is handed to selectSlot unchecked
     * here.
     */
    private ActionOutcome selectHotbar(PlayerRuntime player, AuthProtocol.GameAction action) {
        if (action.area() != AuthProtocol.InventoryArea.HOTBAR) {
            return actionRejected(player, "Hotbar selection requires a hotbar slot");
        }
        player.inventory.hotbar().selectSlot(action.slot());
        player.stateRevision++;
        return actionAccepted(player);
    }

    /**
     * Checks the slot, lets the screen controller apply the click, then finds what changed by
     * comparing fingerprints of the player, the open chest and the open campfire. Each side that
     * changed gets its own revision bump, so a click moving items between chest and inventory
     * bumps both.
     */
    private ActionOutcome inventoryClick(PlayerRuntime player, AuthProtocol.GameAction action) {
        String accessError = validateInventoryAreaAccess(player, action.area(), action.slot());
        if (accessError != null) {
            return actionRejected(player, accessError);
        }
        InventoryFingerprint playerBefore = fingerprint(player);
        ChestFingerprint chestBefore = fingerprint(openChest(player));
        CampfireFingerprint campfireBefore = fingerprint(openCampfire(player));
        player.screen.click(new InventorySlotRef(toInventoryArea(action.area()), action.slot()),
                (action.flags() & FLAG_RIGHT_CLICK) != 0, (action.flags() & FLAG_SHIFT_CLICK) != 0);
        InventoryFingerprint playerAfter = fingerprint(player);
        ChestFingerprint chestAfter = fingerprint(openChest(player));
        CampfireFingerprint campfireAfter = fingerprint(openCampfire(player));
        if (!playerBefore.equals(playerAfter)) {
            markInventoryChanged(player);
        }
        if (!chestBefore.equals(chestAfter)) {
            ChestRuntime chest = openChest(player);
            if (chest != null) {
                chest.revision++;
            }
        }
        if (!campfireBefore.equals(campfireAfter)) {
            CampfireRuntime campfire = openCampfire(player);
            if (campfire != null) {
                campfire.revision++;
            }
        }
        return actionAccepted(player);
    }

    /**
     * Closing always succeeds. closeContainer returns any carried or crafting items to the
     * inventory.
     */
    private ActionOutcome inventoryClose(PlayerRuntime player) {
        closeContainer(player);
        return actionAccepted(player);
    }

    /**
     * Opens a chest, campfire or workbench in reach on the player's side of the boundary. All
     * containers are refused inside an active instance.
     */
    private ActionOutcome openContainer(PlayerRuntime player, AuthProtocol.GameAction action) {
        if (!cellMatchesPlayerScope(player, action.x(), action.z())) {
            return actionRejected(player, "Containers across an instance boundary cannot be opened");
        }
        if (!withinReach(player, action.x(), action.y(), action.z())) {
            return actionRejected(player, "Container is outside interaction reach");
        }
        if (instanceFor(player).active) {
            return actionRejected(player, "Containers are unavailable inside a private boss instance");
        }
        ElroLia.Block block = worldFor(player).blockAt(action.x(), action.y(), action.z());
        Cell cell = new Cell(action.x(), action.y(), action.z());
        boolean workbench = block == ElroLia.Block.WORKBENCH;
        // Opening a workbench needs drop room for every open workbench including this one. With
        // two other players at workbenches, opening a third needs 30 free entries, so it is
        // refused when shared drops exceed 482 or all drops exceed 16,354.
        if (workbench) {
            // Reserve drop capacity for every open workbench, including the one being opened.
            int requiredReserve = (openWorkbenchCountExcluding(player) + 1) * WORKBENCH_RETURN_DROP_RESERVE;
            if (requiredReserve > MAX_SHARED_DROPS
                    || scopedDropCount(0L) > MAX_SHARED_DROPS - requiredReserve
                    || drops.size() > MAX_GLOBAL_DROPS - requiredReserve) {
                return actionRejected(player,
                        "The server cannot safely reserve workbench return capacity");
            }
        }
        // The previous container is closed only after the capacity checks pass.
        closeContainer(player);
        if (block == ElroLia.Block.CHEST) {
            // A chest block without a runtime gets an empty one, so chests that exist only as
            // blocks can still be opened.
            ChestRuntime chest = chests.computeIfAbsent(cell, ignored -> new ChestRuntime(CHEST_SLOTS));
            player.openContainerKind = AuthProtocol.ContainerKind.CHEST;
            player.openContainerCell = cell;
            player.screen.openChest(chest.slots);
        } else if (block == ElroLia.Block.CAMPFIRE) {
            // Any cell of a campfire resolves to its footprint's origin, and the whole 2x2 must
            // still be campfire blocks.
            Cell origin = campfireOriginForCell(cell);
            if (origin == null || !isCompleteCampfireAt(origin)) {
                return actionRejected(player, "Campfire structure is incomplete");
            }
            CampfireRuntime campfire = campfires.computeIfAbsent(origin, ignored -> new CampfireRuntime());
            player.openContainerKind = AuthProtocol.ContainerKind.CAMPFIRE;
            player.openContainerCell = origin;
            // A campfire uses the personal 2x2 grid, while a workbench switches the screen to its
            // 3x3 grid.
            player.screen.usePersonalCraftingGrid();
            player.screen.openCampfire(campfire.station);
        } else if (workbench) {
            player.openContainerKind = AuthProtocol.ContainerKind.WORKBENCH;
            player.openContainerCell = cell;
            player.screen.useWorkbenchCraftingGrid();
        } else {
            return actionRejected(player, "Target block is not a supported container");
        }
        player.stateRevision++;
        return actionAccepted(player);
    }

    /**
     * A block break in progress: the target cell, the block and held item when it started, the
     * start tick and the ticks required. flyOverride marks an instant admin break.
     */
    private record BreakRuntime(int x, int y, int z, ElroLia.Block block, ItemType heldItem, long startedTick,
            int requiredTicks, boolean flyOverride) {}

    /**
     * Drop caps are checked before anything is taken, so a refused drop leaves every slot as it
     * was.
     */
    private ActionOutcome dropItem(PlayerRuntime player, AuthProtocol.GameAction action) {
        if (drops.size() >= MAX_GLOBAL_DROPS || scopedDropCount(scopeUserId(player)) >= dropLimitFor(player)) {
            return actionRejected(player, "The drop limit has been reached");
        }
        String accessError = validateInventoryAreaAccess(player, action.area(), action.slot());
        // For the NONE area (the carried stack) the slot value is not checked, since takeForDrop
        // reads the stack from the screen.
        if (accessError != null && action.area() != AuthProtocol.InventoryArea.NONE) {
            return actionRejected(player, accessError);
        }
        InventoryFingerprint before = fingerprint(player);
        ChestFingerprint chestBefore = fingerprint(openChest(player));
        CampfireFingerprint campfireBefore = fingerprint(openCampfire(player));
        // FLAG_SINGLE_ITEM takes one item; without it the whole stack goes.
        ItemStack taken = takeForDrop(player, action.area(), action.slot(), (action.flags() & FLAG_SINGLE_ITEM) != 0);
        if (taken.isEmpty()) {
            return actionRejected(player, "Selected stack is empty");
        }
        // The item is thrown from 1.24 units ahead of the eye along the view, at 16 units per
        // second plus 3.5 upward, and only the dropper's scope can see it.
        float[] forward = direction(player.yaw, player.pitch);
        float x = player.x + forward[0] * 0.62F * 2.0F;
        float y = player.y + forward[1] * 0.62F * 2.0F;
        float z = player.z + forward[2] * 0.62F * 2.0F;
        spawnDrop(taken.item(), taken.count(), x, y, z, forward[0] * 16.0F,
                forward[1] * 16.0F + 3.5F, forward[2] * 16.0F, THROWN_DROP_PICKUP_DELAY_TICKS, player.profile.userId());
        // Revisions are bumped per side, as in inventoryClick, because the dropped stack may come
        // from a chest or campfire slot.
        if (!before.equals(fingerprint(player))) {
            markInventoryChanged(player);
        }
        ChestRuntime chest = openChest(player);
        if (!chestBefore.equals(fingerprint(chest)) && chest != null) {
            chest.revision++;
        }
        CampfireRuntime campfire = openCampfire(player);
        if (!campfireBefore.equals(fingerprint(campfire)) && campfire != null) {
            campfire.revision++;
        }
        return actionAccepted(player);
    }

    /**
     * Starts timing a block break after checks on scope, spawn protection, reach and tool. The
     * start tick and required ticks are stored so finishBreak can refuse a finish that comes too
     * early.
     */
    private ActionOutcome startBreak(PlayerRuntime player, AuthProtocol.GameAction action) {
        ElroLia targetWorld = worldFor(player);
        if (!cellMatchesPlayerScope(player, action.x(), action.z())) {
            return actionRejected(player, "Blocks across an instance boundary cannot be changed");
        }
        boolean flyOverride = mayBreakInFly(player, action.x(), action.y(), action.z());
        // The canonical starter chest cell is protected even from admins in fly mode.
        if (StarterChestPolicy.isCanonicalCell(world, action.x(), action.y(), action.z())) {
            return actionRejected(player, "A magical force is preventing you from changing the spawn.");
        }
        if (SpawnProtection.containsColumn(action.x(), action.z()) && !flyOverride) {
            return actionRejected(player, "A magical force is preventing you from changing the spawn.");
        }
        if (!withinReach(player, action.x(), action.y(), action.z())) {
            return actionRejected(player, "Block is outside interaction reach");
        }
        ElroLia.Block block = targetWorld.blockAt(action.x(), action.y(), action.z());
        ItemType held = heldItem(player);
        if (!flyOverride && !canMine(held, block)) {
            return actionRejected(player, "Held item cannot mine this block");
        }
        // Air and water are rejected after the tool check, so bare air reads as unbreakable rather
        // than needing a tool.
        if (block == ElroLia.Block.AIR || block == ElroLia.Block.WATER) {
            return actionRejected(player, "Target cell has no breakable block");
        }
        // Props and admin breaks are instant. Otherwise the time is ceil(seconds × 20), at least
        // 1: an iron pick on toughness 2 takes 0.4 s = 8 ticks, and bare hands on toughness 2 take
        // 2 s = 40 ticks.
        int ticks = flyOverride || block.isBreakableProp() ? 0 : Math.max(1,
                (int) Math.ceil(breakSeconds(held, block.toughness(), 1.0) * TICKS_PER_SECOND));
        // Replaces any earlier break, so only the latest target can be finished.
        player.breaking = new BreakRuntime(action.x(), action.y(), action.z(), block, held,
                serverTick, ticks, flyOverride);
        return actionAccepted(player);
    }

    private ActionOutcome cancelBreak(PlayerRuntime player) {
        player.breaking = null;
        return actionAccepted(player);
    }

    /**
     * Finishes a break only if it matches the pending one and nothing relevant changed: same cell,
     * same side of the boundary, still in reach, enough ticks passed, same block and tool, and
     * room for the drops. The pending break is cleared first, so every rejection here needs a new
     * START_BREAK.
     */
    private ActionOutcome finishBreak(PlayerRuntime player, AuthProtocol.GameAction action) {
        BossInstanceRuntime instance = instanceFor(player);
        ElroLia targetWorld = worldFor(player);
        BreakRuntime breaking = player.breaking;
        player.breaking = null;
        if (StarterChestPolicy.isCanonicalCell(world, action.x(), action.y(), action.z())) {
            return actionRejected(player, "A magical force is preventing you from changing the spawn.");
        }
        // Spawn cells can be finished only by a pending admin break while the fly privilege is
        // still on.
        if (SpawnProtection.containsColumn(action.x(), action.z())
                && (breaking == null || !breaking.flyOverride || !mayUseFlyOverride(player))) {
            return actionRejected(player, "A magical force is preventing you from changing the spawn.");
        }
        if (breaking == null || breaking.x != action.x() || breaking.y != action.y() || breaking.z != action.z()) {
            return actionRejected(player, "No matching block break is in progress");
        }
        if (!cellMatchesPlayerScope(player, breaking.x, breaking.z)) {
            return actionRejected(player, "Block crossed an instance boundary while being mined");
        }
        if (!withinReach(player, breaking.x, breaking.y, breaking.z)) {
            return actionRejected(player, "Block moved outside interaction reach");
        }
        // Example: a break started at tick 100 needing 8 ticks may finish at tick 108 or later.
        if (serverTick - breaking.startedTick < breaking.requiredTicks) {
            return actionRejected(player, "Block break completed too quickly");
        }
        if (targetWorld.blockAt(breaking.x, breaking.y, breaking.z) != breaking.block) {
            return actionRejected(player, "Block changed while it was being mined");
        }
        if (!breaking.flyOverride
                && (heldItem(player) != breaking.heldItem || !canMine(breaking.heldItem, breaking.block))) {
            return actionRejected(player, "Mining tool changed before completion");
        }
        if (breaking.flyOverride && !mayUseFlyOverride(player)) {
            return actionRejected(player, "Administrator fly mode is no longer active");
        }
        if (instance.active && !instanceTerrainHasCapacity(instance)) {
            return actionRejected(player, INSTANCE_TERRAIN_CAP_NOTICE);
        }
        // A shared-world campfire is removed as a whole footprint by finishCampfireBreak.
        if (!instance.active && breaking.block == ElroLia.Block.CAMPFIRE) {
            return finishCampfireBreak(player, action, breaking);
        }

        Cell cell = new Cell(breaking.x, breaking.y, breaking.z);
        // Chests inside an instance have no runtime, so only shared-world chests spill their
        // contents.
        ChestRuntime chest = !instance.active && breaking.block == ElroLia.Block.CHEST ? chests.get(cell) : null;
        int requiredDrops = 0;
        // Room is needed for one drop per non-empty chest stack plus the block's own drop. A chest
        // with 12 stacks needs 13 free entries, both in total and in the player's scope.
        if (chest != null) {
            requiredDrops += Arrays.stream(chest.slots).filter(stack -> stack != null && !stack.isEmpty()).count();
        }
        ItemType blockDrop = ItemType.dropForBlock(breaking.block);
        if (!blockDrop.isEmpty()) {
            requiredDrops++;
        }
        if (drops.size() + requiredDrops > MAX_GLOBAL_DROPS
                || scopedDropCount(scopeUserId(player)) + requiredDrops > dropLimitFor(player)) {
            return actionRejected(player, "Not enough drop capacity to break this block safely");
        }
        // Admin breaks use the removal that ignores spawn protection.
        ElroLia.Block removed = breaking.flyOverride
                ? targetWorld.takeBlockWithSpawnOverride(breaking.x, breaking.y, breaking.z)
                : targetWorld.takeBlock(breaking.x, breaking.y, breaking.z);
        if (removed == ElroLia.Block.AIR) {
            return actionRejected(player, "Block could not be removed");
        }
        // Water flow is queued at the new hole, so nearby water can run into it.
        waterSchedulerFor(player).enqueueIfNeeded(targetWorld, breaking.x, breaking.y, breaking.z,
                waterSimulationSeconds(), player.profile.userId());
        if (chest != null) {
            for (ItemStack stack : chest.slots) {
                if (stack != null && !stack.isEmpty()) {
                    spawnBrokenDrop(player, stack.item(), stack.count(), breaking.x, breaking.y, breaking.z);
                }
            }
            removeChest(cell);
        }
        if (breaking.block == ElroLia.Block.WORKBENCH) {
            invalidateWorkbench(cell);
        }
        if (!blockDrop.isEmpty()) {
            spawnBrokenDrop(player, blockDrop, 1, breaking.x, breaking.y, breaking.z);
        }
        // Instance changes bump the terrain revision and reach the client as snapshot terrain, not
        // as world edits.
        if (instance.active) {
            markInstanceTerrainChanged(instance);
            return actionAccepted(player);
        }
        AuthProtocol.BlockEdit edit = nextBlockEdit(action.requestId(), player.profile.userId(),
                AuthProtocol.BlockEditAction.REMOVE, breaking.x, breaking.y, breaking.z,
                ElroLia.Block.AIR, 0, 0);
        return actionAccepted(player, List.of(edit));
    }

    /**
     * Takes down a shared-world campfire. It finds the origin, checks room for the campfire item,
     * the station contents and items held on screens at this campfire, then removes each campfire
     * cell of the footprint with its own REMOVE edit.
     */
    private ActionOutcome finishCampfireBreak(PlayerRuntime player, AuthProtocol.GameAction action,
            BreakRuntime breaking) {
        Cell brokenCell = new Cell(breaking.x, breaking.y, breaking.z);
        Cell origin = campfireOriginForCell(brokenCell);
        if (origin == null) {
            origin = brokenCell;
        }
        CampfireRuntime campfire = campfires.get(origin);
        // One drop for the campfire item plus stacks on viewers' screens. A station holding fuel
        // and input, with one viewer carrying a stack, needs 1 + 1 + 2 = 4 shared entries.
        int requiredDrops = 1 + transientDropStacksForCampfire(origin);
        if (campfire != null) {
            requiredDrops += Arrays.stream(campfire.station.slots())
                    .filter(stack -> stack != null && !stack.isEmpty()).count();
        }
        if (drops.size() + requiredDrops > MAX_GLOBAL_DROPS
                || scopedDropCount(0L) + requiredDrops > ordinaryDropLimit()) {
            return actionRejected(player, "Not enough shared drop capacity to dismantle this campfire safely");
        }

        // Without station state and without a complete 2x2 tile, only the
        // broken cell itself is removed; otherwise the whole footprint goes.
        List<Cell> footprint = campfire == null && !isCompleteCampfireAt(origin)
                ? List.of(brokenCell)
                : campfireFootprint(origin);
        // One edit per cell actually removed, so a damaged footprint produces fewer than four
        // edits.
        List<AuthProtocol.BlockEdit> edits = new ArrayList<>(footprint.size());
        for (Cell cell : footprint) {
            if (world.blockAt(cell.x, cell.y, cell.z) != ElroLia.Block.CAMPFIRE) {
                continue;
            }
            ElroLia.Block removed = breaking.flyOverride
                    ? world.takeBlockWithSpawnOverride(cell.x, cell.y, cell.z)
                    : world.takeBlock(cell.x, cell.y, cell.z);
            if (removed != ElroLia.Block.CAMPFIRE) {
                continue;
            }
            waterFlowScheduler.enqueueIfNeeded(world, cell.x, cell.y, cell.z,
                    waterSimulationSeconds(), player.profile.userId());
            edits.add(nextBlockEdit(action.requestId(), player.profile.userId(),
                    AuthProtocol.BlockEditAction.REMOVE, cell.x, cell.y, cell.z,
                    ElroLia.Block.AIR, 0, 0));
        }
        if (edits.isEmpty()) {
            return actionRejected(player, "Campfire could not be removed");
        }

        // Removing the runtime closes viewers' screens, which returns their carried and crafting
        // items; that is why those stacks were counted.
        CampfireRuntime removedCampfire = removeCampfire(origin);
        if (removedCampfire != null) {
            for (ItemStack stack : removedCampfire.station.slots()) {
                if (stack != null && !stack.isEmpty()) {
                    spawnBrokenDrop(player, stack.item(), stack.count(),
                            origin.x, origin.y, origin.z);
                }
            }
        }
        // A whole footprint gives back one campfire item, dropped at the origin.
        spawnBrokenDrop(player, ItemType.CAMPFIRE, 1, origin.x, origin.y, origin.z);
        return actionAccepted(player, edits);
    }

    /**
     * Places the selected hotbar block against one face of a support block. The support must be in
     * reach and not air or water. The target cell must be on the player's side of the boundary,
     * outside spawn, in bounds, in reach and free of players.
     */
    private ActionOutcome placeBlock(PlayerRuntime player, AuthProtocol.GameAction action) {
        BossInstanceRuntime instance = instanceFor(player);
        ElroLia targetWorld = worldFor(player);
        // The face must be a unit vector along one axis: exactly one of faceX, faceY, faceZ is ±1.
        if (Math.abs(action.faceX()) + Math.abs(action.faceY()) + Math.abs(action.faceZ()) != 1) {
            return actionRejected(player, "Block placement requires one support face");
        }
        if (!withinReach(player, action.x(), action.y(), action.z())) {
            return actionRejected(player, "Placement support is outside interaction reach");
        }
        ElroLia.Block support = targetWorld.blockAt(action.x(), action.y(), action.z());
        if (support == ElroLia.Block.AIR || support == ElroLia.Block.WATER) {
            return actionRejected(player, "Placement support is no longer present");
        }
        // The target is the support plus the face: support (4, 10, 4) with face (0, 1, 0) targets
        // (4, 11, 4).
        int targetX = action.x() + action.faceX();
        int targetY = action.y() + action.faceY();
        int targetZ = action.z() + action.faceZ();
        if (!cellMatchesPlayerScope(player, targetX, targetZ)) {
            return actionRejected(player, "Blocks across an instance boundary cannot be changed");
        }
        if (SpawnProtection.containsColumn(targetX, targetZ)) {
            return actionRejected(player, "A magical force is preventing you from changing the spawn.");
        }
        if (!PlayableWorldBounds.containsBlockCell(targetX, targetY, targetZ)
                || !withinReach(player, targetX, targetY, targetZ)) {
            return actionRejected(player, "Placement cell is outside server bounds or reach");
        }
        if (occupiedByPlayer(player, targetX, targetY, targetZ)) {
            return actionRejected(player, "A player occupies the placement cell");
        }
        int selected = player.inventory.hotbar().selectedSlot();
        ItemStack heldStack = player.inventory.stackForHotbarSlot(selected);
        ItemType held = heldStack.item();
        if (heldStack.isEmpty() || !held.isBlockItem()) {
            return actionRejected(player, "Selected hotbar slot has no placeable block");
        }
        ElroLia.Block block = held.block();
        if (instance.active
                && (block == ElroLia.Block.CHEST || block == ElroLia.Block.WORKBENCH
                        || block == ElroLia.Block.CAMPFIRE)) {
            return actionRejected(player, "Containers cannot be placed inside a private boss instance");
        }
        if (instance.active && !instanceTerrainHasCapacity(instance)) {
            return actionRejected(player, INSTANCE_TERRAIN_CAP_NOTICE);
        }
        // Campfires take a 2x2 footprint, so they go through their own placement path.
        if (block == ElroLia.Block.CAMPFIRE) {
            return placeCampfireBlock(player, action, selected, targetX, targetY, targetZ);
        }
        int ladderX = 0;
        int ladderZ = 0;
        boolean placed;
        if (block == ElroLia.Block.LADDER) {
            // A ladder faces away from the side face it was placed on and cannot go on a top or
            // bottom face.
            if (action.faceY() != 0) {
                return actionRejected(player, "Ladders require a vertical support face");
            }
            ladderX = action.faceX();
            ladderZ = action.faceZ();
            placed = targetWorld.placeLadder(targetX, targetY, targetZ, ladderX, ladderZ);
        } else {
            placed = targetWorld.placeBlock(targetX, targetY, targetZ, block);
        }
        if (!placed) {
            return actionRejected(player, "Server placement rules rejected the target cell");
        }
        waterSchedulerFor(player).enqueueIfNeeded(targetWorld, targetX, targetY, targetZ,
                waterSimulationSeconds(), player.profile.userId());
        // The item is taken after the block is placed. If that fails, the cell is set back to air
        // and water is queued again.
        if (!player.inventory.removeFromHotbarSlot(selected, 1)) {
            targetWorld.applyAuthoritativeBlockState(targetX, targetY, targetZ, ElroLia.Block.AIR, 0, 0);
            waterSchedulerFor(player).enqueueIfNeeded(targetWorld, targetX, targetY, targetZ,
                    waterSimulationSeconds(), player.profile.userId());
            return actionRejected(player, "Selected block was no longer available");
        }
        // A new chest gets an empty runtime at once, so it can be opened straight away.
        if (!instance.active && block == ElroLia.Block.CHEST) {
            chests.put(new Cell(targetX, targetY, targetZ), new ChestRuntime(CHEST_SLOTS));
        }
        markInventoryChanged(player);
        if (instance.active) {
            markInstanceTerrainChanged(instance);
            return actionAccepted(player);
        }
        AuthProtocol.BlockEdit edit = nextBlockEdit(action.requestId(), player.profile.userId(),
                AuthProtocol.BlockEditAction.PLACE, targetX, targetY, targetZ, block,
                ladderX, ladderZ);
        return actionAccepted(player, List.of(edit));
    }

    // Anchors the fixed 2x2 from the target cell by trying the four
    // possible north-west corners, so the target may become any cell of
    // the tile. If the campfire item cannot be taken after placement,
    // the placed footprint is cleared again.
    private ActionOutcome placeCampfireBlock(PlayerRuntime player, AuthProtocol.GameAction action,
            int selected, int targetX, int targetY, int targetZ) {
        // Remembers whether any candidate footprint was blocked only by spawn, which decides which
        // rejection message is sent.
        boolean wardBlockedCandidate = false;
        // Origins are tried x then z from target − 1: target (5, y, 5) tries (4,4), (4,5), (5,4),
        // (5,5), and the first one that fits wins.
        for (int originX = targetX - 1; originX <= targetX; originX++) {
            for (int originZ = targetZ - 1; originZ <= targetZ; originZ++) {
                if (SpawnProtection.intersectsFootprint(
                        originX, originZ, originX + 1, originZ + 1)) {
                    wardBlockedCandidate = true;
                    continue;
                }
                if (!campfireFootprintWithinBoundsAndReach(
                                player, originX, targetY, originZ)
                        || campfireFootprintOccupied(player, originX, targetY, originZ)
                        || !world.placeCampfire(originX, targetY, originZ)) {
                    continue;
                }
                // The item is taken only after the world accepted the footprint, and the footprint
                // is cleared again if that fails.
                if (!player.inventory.removeFromHotbarSlot(selected, 1)) {
                    clearCampfireFootprint(originX, targetY, originZ);
                    return actionRejected(player, "Selected campfire was no longer available");
                }
                Cell origin = new Cell(originX, targetY, originZ);
                campfires.put(origin, new CampfireRuntime());
                markInventoryChanged(player);
                // One PLACE edit per footprint cell, with water flow queued at each.
                List<AuthProtocol.BlockEdit> edits = new ArrayList<>(4);
                for (int x = originX; x <= originX + 1; x++) {
                    for (int z = originZ; z <= originZ + 1; z++) {
                        waterFlowScheduler.enqueueIfNeeded(world, x, targetY, z,
                                waterSimulationSeconds(), player.profile.userId());
                        edits.add(nextBlockEdit(action.requestId(), player.profile.userId(),
                                AuthProtocol.BlockEditAction.PLACE, x, targetY, z,
                                ElroLia.Block.CAMPFIRE, 0, 0));
                    }
                }
                return actionAccepted(player, edits);
            }
        }
        return wardBlockedCandidate
                ? actionRejected(player, "A magical force is preventing you from changing the spawn.")
                : actionRejected(player,
                        "Campfires require a clear, dry, supported 2x2 footprint");
    }

    /**
     * Candidate hit for a melee swing: its kind, the player or mob hit (null otherwise), and its
     * distance along the view ray, used to keep the nearest.
     */
    private static final class AttackTarget {
        private final AttackTargetType type;
        private final PlayerRuntime player;
        private final MobRuntime mob;
        private final float distance;

        private AttackTarget(
                AttackTargetType type, PlayerRuntime player, MobRuntime mob, float distance
        ) {
            this.type = type;
            this.player = player;
            this.mob = mob;
            this.distance = distance;
        }

        private static AttackTarget player(PlayerRuntime player, float distance) {
            return new AttackTarget(AttackTargetType.PLAYER, player, null, distance);
        }

        private static AttackTarget mob(MobRuntime mob, float distance) {
            return new AttackTarget(AttackTargetType.MOB, null, mob, distance);
        }

        private static AttackTarget boss(float distance) {
            return new AttackTarget(AttackTargetType.BOSS, null, null, distance);
        }
    }

    /**
     * Fills an empty bucket from a still source under the crosshair, or empties a water bucket
     * onto a face. The client's claimed cell and face must match a raycast made on the server from
     * the current pose, and a failed inventory swap undoes the world change.
     */
    private ActionOutcome useBucket(PlayerRuntime player, AuthProtocol.GameAction action) {
        BossInstanceRuntime instance = instanceFor(player);
        ElroLia targetWorld = worldFor(player);
        WaterFlowScheduler targetWaterScheduler = waterSchedulerFor(player);
        int selected = player.inventory.hotbar().selectedSlot();
        // The action must name the selected hotbar slot, so a bucket elsewhere cannot be used.
        if (action.area() != AuthProtocol.InventoryArea.HOTBAR || action.slot() != selected) {
            return actionRejected(player, "Bucket use must name the selected hotbar slot");
        }
        ItemStack heldStack = player.inventory.stackForHotbarSlot(selected);
        if (!heldStack.item().isBucket()) {
            return actionRejected(player, "The selected item is not a bucket");
        }
        if (instance.active && !instanceTerrainHasCapacity(instance)) {
            return actionRejected(player, INSTANCE_TERRAIN_CAP_NOTICE);
        }

        if (heldStack.item() == ItemType.BUCKET) {
            // Collecting water targets the water block itself, so no support face is sent.
            if (action.faceX() != 0 || action.faceY() != 0 || action.faceZ() != 0) {
                return actionRejected(player, "Water collection does not use a support face");
            }
            // This raycast stops at water, so the first hit is the water surface.
            VoxelInteractionRaycaster.Hit hit = firstInteractionHit(player, true);
            if (hit == null || hit.x() != action.x() || hit.y() != action.y() || hit.z() != action.z()
                    || targetWorld.blockAt(hit.x(), hit.y(), hit.z()) != ElroLia.Block.WATER) {
                return actionRejected(player, "The claimed water source is not under the crosshair");
            }
            if (!cellMatchesPlayerScope(player, hit.x(), hit.z())) {
                return actionRejected(player, "Water across an instance boundary cannot be collected");
            }
            if (SpawnProtection.containsColumn(hit.x(), hit.z())) {
                return actionRejected(player, "A magical force is preventing you from changing the spawn.");
            }
            if (!targetWorld.canCollectWaterSource(hit.x(), hit.y(), hit.z())) {
                return actionRejected(player, "Only a still water source can fill a bucket");
            }
            // With a stack of empty buckets, the filled one needs its own free place before any
            // water is taken.
            if (heldStack.count() > 1 && !hasPlayerStorageSpaceFor(player.inventory, ItemType.WATER_BUCKET)) {
                return actionRejected(player, "No inventory space is available for the filled bucket");
            }
            if (!targetWorld.collectWaterSource(hit.x(), hit.y(), hit.z())) {
                return actionRejected(player, "The water source changed before collection");
            }
            if (!replaceSelectedBucket(player.inventory, selected, heldStack, ItemType.WATER_BUCKET)) {
                // Put the collected source back so the world stays consistent with the inventory.
                targetWorld.placeWaterSource(hit.x(), hit.y(), hit.z());
                return actionRejected(player, "The bucket could not be filled safely");
            }
            markInventoryChanged(player);
            targetWaterScheduler.enqueueIfNeeded(
                    targetWorld, hit.x(), hit.y(), hit.z(),
                    waterSimulationSeconds(), player.profile.userId());
            if (instance.active) {
                markInstanceTerrainChanged(instance);
                return actionAccepted(player);
            }
            AuthProtocol.BlockEdit edit = nextBlockEdit(
                    action.requestId(), player.profile.userId(),
                    AuthProtocol.BlockEditAction.REMOVE, hit.x(), hit.y(), hit.z(),
                    ElroLia.Block.AIR, 0, 0);
            return actionAccepted(player, List.of(edit));
        }

        // Only empty and water buckets are handled; other bucket items are refused here.
        if (heldStack.item() != ItemType.WATER_BUCKET) {
            return actionRejected(player, "Unsupported bucket contents");
        }
        if (Math.abs(action.faceX()) + Math.abs(action.faceY()) + Math.abs(action.faceZ()) != 1) {
            return actionRejected(player, "Water placement requires one support face");
        }
        // This raycast passes through water and must hit the claimed block on the claimed face.
        VoxelInteractionRaycaster.Hit hit = firstInteractionHit(player, false);
        if (hit == null || hit.x() != action.x() || hit.y() != action.y() || hit.z() != action.z()
                || hit.normalX() != action.faceX() || hit.normalY() != action.faceY()
                || hit.normalZ() != action.faceZ()) {
            return actionRejected(player, "The claimed placement face is not under the crosshair");
        }
        // The water goes into the cell next to the hit face.
        int targetX = hit.x() + hit.normalX();
        int targetY = hit.y() + hit.normalY();
        int targetZ = hit.z() + hit.normalZ();
        if (!cellMatchesPlayerScope(player, targetX, targetZ)) {
            return actionRejected(player, "Water across an instance boundary cannot be placed");
        }
        if (SpawnProtection.containsColumn(targetX, targetZ)) {
            return actionRejected(player, "A magical force is preventing you from changing the spawn.");
        }
        if (!PlayableWorldBounds.containsBlockCell(targetX, targetY, targetZ)) {
            return actionRejected(player, "Water placement is outside server bounds");
        }
        if (!targetWorld.placeWaterSource(targetX, targetY, targetZ)) {
            return actionRejected(player, "Water can only be placed into a dry, replaceable cell");
        }
        // If the emptied bucket cannot be swapped back in, the new source is collected again and
        // the action fails.
        if (!replaceSelectedBucket(player.inventory, selected, heldStack, ItemType.BUCKET)) {
            targetWorld.collectWaterSource(targetX, targetY, targetZ);
            return actionRejected(player, "The water bucket could not be emptied safely");
        }
        if (instance.active) {
            targetWorld.applyAuthoritativeBlockState(targetX, targetY, targetZ, ElroLia.Block.WATER, 0, 0);
        }
        markInventoryChanged(player);
        targetWaterScheduler.enqueueIfNeeded(
                targetWorld, targetX, targetY, targetZ,
                waterSimulationSeconds(), player.profile.userId());
        if (instance.active) {
            markInstanceTerrainChanged(instance);
            return actionAccepted(player);
        }
        AuthProtocol.BlockEdit edit = nextBlockEdit(
                action.requestId(), player.profile.userId(),
                AuthProtocol.BlockEditAction.PLACE, targetX, targetY, targetZ,
                ElroLia.Block.WATER, 0, 0);
        return actionAccepted(player, List.of(edit));
    }

    /**
     * Swaps the selected bucket for {@code replacement}. A single bucket is replaced in place;
     * from a stack, one bucket is taken and a filled one goes into free player storage.
     */
    private boolean replaceSelectedBucket(
            Inventory inventory, int selected, ItemStack original, ItemType replacement
    ) {
        // The slot must still hold exactly the stack read earlier; otherwise nothing is swapped.
        ItemStack current = inventory.stackForHotbarSlot(selected);
        if (!current.equals(original) || current.isEmpty() || !replacement.isBucket()) {
            return false;
        }
        if (current.count() == 1) {
            inventory.setHotbarSlot(selected, new ItemStack(replacement, 1));
            return true;
        }
        // Only filling can split a stack. Emptying one of several stacked water buckets returns
        // false, so the caller reverts the placement.
        if (replacement != ItemType.WATER_BUCKET || !hasPlayerStorageSpaceFor(inventory, replacement)) {
            return false;
        }
        // Takes one bucket off the stack and inserts the filled bucket into player storage. If
        // that insert leaves anything over, the original stack is put back.
        inventory.setHotbarSlot(selected, current.remove(1));
        int leftover = inventory.insertIntoPlayerSlots(replacement, 1);
        if (leftover == 0) {
            return true;
        }
        inventory.setHotbarSlot(selected, current);
        return false;
    }

    /** True when a hotbar or main inventory slot is empty or can take one more {@code item}. */
    private boolean hasPlayerStorageSpaceFor(Inventory inventory, ItemType item) {
        // Hotbar slots are counted from the inventory; the 27 main slots are a fixed count.
        for (int slot = 0; slot < inventory.hotbarSlotCount(); slot++) {
            ItemStack stack = inventory.stackForHotbarSlot(slot);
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

    /**
     * Records the draw tick. releaseBow measures charge from it, and a new draw restarts the
     * count.
     */
    private ActionOutcome startBowDraw(PlayerRuntime player) {
        if (heldItem(player) != ItemType.BOW) {
            return actionRejected(player, "A bow must be selected before drawing");
        }
        player.bowDrawStartedTick = serverTick;
        return actionAccepted(player);
    }

    private ActionOutcome releaseBow(PlayerRuntime player) {
        long started = player.bowDrawStartedTick;
        // The draw is cleared before any check, so each draw fires at most once.
        player.bowDrawStartedTick = -1L;
        if (started < 0L || serverTick - started < BOW_MIN_DRAW_TICKS) {
            return actionRejected(player, "Bow was not drawn long enough");
        }
        if (heldItem(player) != ItemType.BOW) {
            return actionRejected(player, "A bow is no longer selected");
        }
        // The cap applies to the player's current scope: 256 in the shared world or 96 in the
        // private instance.
        long projectileScope = scopeUserId(player);
        int projectileScopeLimit = projectileScope == 0L ? MAX_SHARED_PROJECTILES : MAX_PROJECTILES_PER_INSTANCE;
        if (projectiles.size() >= MAX_GLOBAL_PROJECTILES || scopedProjectileCount(projectileScope) >= projectileScopeLimit) {
            return actionRejected(player, "The projectile limit has been reached");
        }
        ItemType ammunition = player.inventory.ammoStack().item();
        if (!ammunition.isArrow()) {
            return actionRejected(player, "No arrow is available in the ammo slot");
        }
        // The ammo is read twice: first to pick the rejection message, then taking it to confirm
        // an arrow really was removed.
        ItemType taken = player.inventory.takeOneAmmo();
        if (!taken.isArrow()) {
            return actionRejected(player, "No arrow is available in the ammo slot");
        }
        markInventoryChanged(player);
        // Full charge after one second of drawing.
        float charge = clamp((serverTick - started) / (float) BOW_FULL_DRAW_TICKS, 0.0f, 1.0f);
        float[] forward = direction(player.yaw, player.pitch);
        // At 10 ticks, charge is 0.5, speed 34.375 and damage 3 + round(1.5) = 5. At 3 ticks the
        // speed is floored to 0.18 × 68.75 = 12.375 and damage is 3. From 20 ticks on it is 68.75
        // and 6. Magical arrows always deal 6.
        float speed = ARROW_SPEED * Math.max(0.18f, charge);
        // The arrow starts 1.48 units ahead of the eye, so it does not begin inside the shooter.
        float originX = player.x + forward[0] * 0.74f * 2.0f;
        float originY = player.y + forward[1] * 0.74f * 2.0f;
        float originZ = player.z + forward[2] * 0.74f * 2.0f;
        ProjectileRuntime projectile = new ProjectileRuntime(
                allocateEntityId(),
                taken.isMagicalArrow()
                        ? AuthProtocol.ProjectileKind.MAGICAL_ARROW
                        : AuthProtocol.ProjectileKind.ARROW,
                player.profile.userId(),
                instanceFor(player).active ? player.profile.userId() : 0L,
                originX, originY, originZ,
                forward[0] * speed, forward[1] * speed, forward[2] * speed,
                serverTick, serverTick + FLYING_ARROW_TTL_TICKS,
                taken.isMagicalArrow() ? 6 : 3 + Math.round(charge * 3.0f));
        projectiles.put(projectile.id, projectile);
        return actionAccepted(player);
    }

    private ActionOutcome meleeAttack(PlayerRuntime attacker) {
        // The cooldown is set only after the held item is known to deal damage. A swing that hits
        // nothing still uses it, 9 ticks.
        if (serverTick < attacker.nextMeleeTick) {
            return actionRejected(attacker, "Melee attack is still on cooldown");
        }
        // Iron sword 4, other swords 3, empty hands, picks and block items 1, anything else 0 (no
        // melee).
        int damage = meleeDamage(heldItem(attacker));
        if (damage <= 0) {
            return actionRejected(attacker, "Selected item cannot make a melee attack");
        }
        attacker.nextMeleeTick = serverTick + MELEE_COOLDOWN_TICKS;
        AttackTarget target = firstMeleeTarget(attacker);
        if (target == null) {
            return actionAccepted(attacker);
        }
        switch (target.type) {
            case PLAYER:
                damagePlayer(target.player, damage);
                break;
            case MOB:
                damageMob(target.mob, damage);
                break;
            case BOSS:
                damageBoss(instanceFor(attacker), damage);
                break;
            default:
                break;
        }
        return actionAccepted(attacker);
    }

    /**
     * Eating is refused while flying, when hunger is full, or without cooked meat selected. Hunger
     * is restored by 4 first, then one item is removed.
     */
    private ActionOutcome eatHeld(PlayerRuntime player) {
        if (player.flyMode) {
            return actionRejected(player, "Hunger is disabled while flying");
        }
        if (player.hunger.isFull()) {
            return actionRejected(player, "Hunger is already full");
        }
        int selected = player.inventory.hotbar().selectedSlot();
        ItemStack held = player.inventory.stackForHotbarSlot(selected);
        if (held.item() != ItemType.COOKED_MEAT || held.isEmpty()) {
            return actionRejected(player, "Cooked meat must be selected");
        }
        if (!player.hunger.eat(4, worldTimeSeconds) || !player.inventory.removeFromHotbarSlot(selected, 1)) {
            return actionRejected(player, "Food could not be consumed");
        }
        markInventoryChanged(player);
        player.stateRevision += 1L;
        return actionAccepted(player);
    }

    /**
     * Jumps the world clock to one of two fixed times. The weather schedule, which runs on ticks,
     * is not touched.
     */
    private ActionOutcome setAdminTime(PlayerRuntime player, boolean day) {
        if (!player.profile.roles().contains("ADMIN")) {
            return actionRejected(player, "Administrator role is required");
        }
        worldTimeSeconds = day ? 180.0 : 766.8;
        return actionAccepted(player);
    }

    /**
     * Only a real change resets anything: the break is cancelled, air is refilled when enabling,
     * and pose authority restarts so the next pose is judged by the new envelope.
     */
    private ActionOutcome setAdminFlyMode(PlayerRuntime player, boolean enabled) {
        if (!player.profile.roles().contains("ADMIN")) {
            return actionRejected(player, "Administrator role is required");
        }
        if (player.flyMode != enabled) {
            player.flyMode = enabled;
            player.breaking = null;
            if (enabled) {
                player.airTicks = MAX_AIR_TICKS;
                player.nextDrownDamageTick = -1L;
            }
            resetPoseAuthority(player);
        }
        return actionAccepted(player);
    }

    /**
     * The hunger model returns a health change. Starvation is clamped so it never goes below 1,
     * and stateRevision rises only when hunger or health actually moved.
     */
    private void updateHunger() {
        for (PlayerRuntime player : players.values()) {
            int oldHunger = player.hunger.current();
            int oldHealth = player.health;
            int healthDelta = player.hunger.update(TICK_SECONDS, player.health, MAX_HEALTH, player.flyMode);
            if (healthDelta != 0) {
                // Starvation never takes the last point of health.
                player.health = clamp(player.health + healthDelta, 1, MAX_HEALTH);
            }
            if (oldHunger != player.hunger.current() || oldHealth != player.health) {
                player.stateRevision += 1L;
            }
        }
    }

    /**
     * Per-tick void and drowning check. Air drains one tick at a time while the head is
     * underwater, and from zero air, 2 damage lands every 20 ticks. A full meter runs out after 10
     * s, with the first damage one second later.
     */
    private void updatePlayerSurvival() {
        for (PlayerRuntime player : players.values()) {
            if (player.y <= PlayableWorldBounds.minimumEyeWorldY()) {
                respawn(player);
                continue;
            }
            // Surfacing refills air at once and cancels the damage schedule.
            if (!playerHeadUnderwater(player)) {
                if (player.airTicks != MAX_AIR_TICKS || player.nextDrownDamageTick != -1L) {
                    player.airTicks = MAX_AIR_TICKS;
                    player.nextDrownDamageTick = -1L;
                    player.stateRevision += 1L;
                }
                continue;
            }
            if (player.airTicks > 0) {
                player.airTicks--;
                if (player.airTicks == 0) {
                    player.nextDrownDamageTick = serverTick + DROWNING_DAMAGE_INTERVAL_TICKS;
                }
                player.stateRevision += 1L;
                continue;
            }
            // Zero air without a schedule, as after a restore, just schedules the first hit.
            if (player.nextDrownDamageTick < 0L) {
                player.nextDrownDamageTick = serverTick + DROWNING_DAMAGE_INTERVAL_TICKS;
                player.stateRevision += 1L;
                continue;
            }
            if (serverTick >= player.nextDrownDamageTick) {
                player.nextDrownDamageTick += DROWNING_DAMAGE_INTERVAL_TICKS;
                damagePlayer(player, DROWNING_DAMAGE);
            }
        }
    }

    /**
     * Admins flying never count as underwater, so they neither lose air nor drown.
     */
    private boolean playerHeadUnderwater(PlayerRuntime player) {
        return !mayUseFlyOverride(player) && worldFor(player).isUnderwater(player.x, player.y, player.z);
    }

    /**
     * Water on the body puts out the fire before fire contact is checked, so standing in water and
     * fire together never burns.
     */
    private void updatePlayerBurning() {
        for (PlayerRuntime player : players.values()) {
            if (playerBodyTouchesWater(player)) {
                clearBurning(player);
                continue;
            }
            if (playerTouchesFireAt(instanceFor(player), player.x, player.y, player.z)) {
                ignitePlayer(player);
            }
            if (!isBurning(player)) {
                clearBurning(player);
                continue;
            }
            // While burning, 1 damage every 40 ticks. The schedule keeps its own pace and is not
            // restarted by new contact with fire.
            if (player.nextBurnDamageTick >= 0L && serverTick >= player.nextBurnDamageTick) {
                player.nextBurnDamageTick += FIRE_BURN_DAMAGE_INTERVAL_TICKS;
                damagePlayer(player, 1);
            }
        }
    }

    /**
     * Checks crater fire around the body and campfires near the feet (3.315 below the eye), using
     * the terrain for the block column the player stands in.
     */
    private boolean playerTouchesFireAt(BossInstanceRuntime instance, float x, float eyeY, float z) {
        ElroLia playerWorld = worldForBlock(instance, ElroLia.worldToBlock(x), ElroLia.worldToBlock(z));
        return craterFireManager.isPlayerTouchingFire(playerWorld, x, eyeY, z, MOVEMENT_BODY_RADIUS)
                || playerWorld.isTouchingCampfire(x, eyeY - 3.315f, z, MOVEMENT_BODY_RADIUS);
    }

    /**
     * Burning is extended to 200 ticks from now. The first damage tick is set 40 ticks ahead only
     * when the player was not already burning, so standing in fire does not restart the damage
     * clock.
     */
    private void ignitePlayer(PlayerRuntime player) {
        boolean wasBurning = isBurning(player);
        long nextDeadline = serverTick + FIRE_BURN_DURATION_TICKS;
        boolean changed = player.burningUntilTick < nextDeadline;
        if (!wasBurning) {
            player.nextBurnDamageTick = serverTick + FIRE_BURN_DAMAGE_INTERVAL_TICKS;
            changed = true;
        }
        player.burningUntilTick = Math.max(player.burningUntilTick, nextDeadline);
        if (changed) {
            player.stateRevision += 1L;
        }
    }

    /**
     * Scans each block column under the body from the feet to just above the head, with a 0.08
     * margin, in the player's current world.
     */
    private boolean playerBodyTouchesWater(PlayerRuntime player) {
        ElroLia playerWorld = worldFor(player);
        float bodyBottomY = player.y - 3.315f;
        float bodyTopY = player.y + MOVEMENT_HEAD_CLEARANCE;
        float tolerance = 0.08f;
        int minX = ElroLia.worldToBlock(player.x - MOVEMENT_BODY_RADIUS + MOVEMENT_EDGE_EPSILON);
        int maxX = ElroLia.worldToBlock(player.x + MOVEMENT_BODY_RADIUS - MOVEMENT_EDGE_EPSILON);
        int minZ = ElroLia.worldToBlock(player.z - MOVEMENT_BODY_RADIUS + MOVEMENT_EDGE_EPSILON);
        int maxZ = ElroLia.worldToBlock(player.z + MOVEMENT_BODY_RADIUS - MOVEMENT_EDGE_EPSILON);
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                if (playerWorld.waterInColumnRange(x, z, bodyBottomY - tolerance, bodyTopY + tolerance)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Inclusive: a player is still burning on the deadline tick itself.
     */
    private boolean isBurning(PlayerRuntime player) {
        return player.burningUntilTick >= serverTick;
    }

    /**
     * stateRevision rises only when something was actually cleared, so a player who is not burning
     * costs no snapshot change.
     */
    private void clearBurning(PlayerRuntime player) {
        if (player.burningUntilTick == NOT_BURNING_TICK && player.nextBurnDamageTick == -1L) {
            return;
        }
        player.burningUntilTick = NOT_BURNING_TICK;
        player.nextBurnDamageTick = -1L;
        player.stateRevision += 1L;
    }

    /**
     * Cycles between clear and rain or storm. Nothing happens until the current phase's end tick.
     */
    private void updateWeather() {
        if (serverTick < weatherEndsAtTick) {
            return;
        }
        if (weather == AuthProtocol.WeatherType.CLEAR) {
            // One clear spell in four turns into a storm, the rest into rain.
            long mixed = mix64(seed ^ serverTick);
            // The roll mixes the seed with the tick, so the same seed repeats the same weather
            // sequence.
            weather = (mixed & 3L) == 0L ? AuthProtocol.WeatherType.STORM : AuthProtocol.WeatherType.RAIN;
            weatherIntensity = weather == AuthProtocol.WeatherType.STORM ? 1.0f : 0.72f;
            weatherEndsAtTick = serverTick + (weather == AuthProtocol.WeatherType.STORM ? WEATHER_STORM_TICKS : WEATHER_RAIN_TICKS);
        } else {
            weather = AuthProtocol.WeatherType.CLEAR;
            weatherIntensity = 0.0f;
            weatherEndsAtTick = serverTick + WEATHER_CLEAR_TICKS;
        }
    }

    /**
     * Advances every station by one tick. Only stations that report a change get a new revision.
     */
    private void updateCampfires() {
        for (CampfireRuntime campfire : campfires.values()) {
            if (CampfireCookery.updateStation(campfire.station, TICK_SECONDS)) {
                campfire.revision += 1L;
            }
        }
    }

    /**
     * For each drop: expire, move, wait out the pickup delay, then hand it to the nearest player
     * in the same scope. Leftover that does not fit stays on the ground with a smaller count.
     */
    private void updateDrops() {
        Iterator<Map.Entry<Long, DropRuntime>> iterator = drops.entrySet().iterator();
        while (iterator.hasNext()) {
            DropRuntime drop = iterator.next().getValue();
            if (serverTick >= drop.expiresTick) {
                iterator.remove();
                continue;
            }
            integrateDrop(drop);
            if (serverTick < drop.pickupAllowedTick) {
                continue;
            }
            PlayerRuntime collector = nearestCollector(drop);
            if (collector == null) {
                continue;
            }
            int leftover = collector.inventory.insertIntoPlayerSlots(drop.item, drop.count);
            // A player whose inventory took nothing is left untouched, with no revision bump.
            if (leftover == drop.count) {
                continue;
            }
            markInventoryChanged(collector);
            if (leftover <= 0) {
                iterator.remove();
                continue;
            }
            drop.count = leftover;
            drop.revision += 1L;
        }
    }

    /**
     * One tick of drop physics. The revision rises every tick, even for resting drops, because
     * position and velocity are sent to clients.
     */
    private void integrateDrop(DropRuntime drop) {
        drop.revision++;
        // Falling speed grows by 1.4 per tick, which is DROP_GRAVITY 28 × 0.05.
        drop.vy -= 1.4F;
        float nextX = drop.x + drop.vx * TICK_SECONDS;
        float nextY = drop.y + drop.vy * TICK_SECONDS;
        float nextZ = drop.z + drop.vz * TICK_SECONDS;
        int bx = ElroLia.worldToBlock(nextX);
        // Ground is tested at the drop's rest offset below its next centre.
        int by = ElroLia.worldToBlock(nextY - DROP_GROUND_OFFSET);
        int bz = ElroLia.worldToBlock(nextZ);
        // A private drop moves in its owner's instance terrain, which is created here if it does
        // not exist yet.
        ElroLia dropWorld = drop.scopeUserId == 0L
                ? world
                : bossInstances.computeIfAbsent(Long.valueOf(drop.scopeUserId), this::createBossInstance).terrain;
        // Landing puts the drop at block top + 0.8, stops its fall and keeps 58% of its sideways
        // speed. A speed of 1.0 falls below 0.04 after six contacts (0.58⁶ ≈ 0.038), when the drop
        // counts as settled.
        if (drop.vy <= 0.0F && dropWorld.blockAt(bx, by, bz).isSolid()) {
            drop.y = ElroLia.blockTopToWorld(by) + DROP_GROUND_OFFSET;
            drop.vy = 0.0F;
            drop.vx *= 0.58F;
            drop.vz *= 0.58F;
            drop.settled = Math.abs(drop.vx) < 0.04F && Math.abs(drop.vz) < 0.04F;
            // Settled drops recheck their support every 20 ticks; moving drops every tick.
            drop.nextGroundCheckTick = serverTick + (drop.settled ? 20L : 1L);
        } else {
            drop.x = nextX;
            drop.y = nextY;
            drop.z = nextZ;
            drop.settled = false;
            drop.nextGroundCheckTick = serverTick + 1L;
        }
        containPrivateDropWithinArena(drop);
    }

    /**
     * Keeps a private drop inside a circle 0.8 units within the instance boundary. A drop moving
     * outward has 1.35× its outward speed removed, leaving −0.35×, then all sideways speed is
     * scaled by 0.72. Outward 2.0 becomes 2.0 − 2.7 = −0.7, then −0.504.
     */
    private static void containPrivateDropWithinArena(DropRuntime drop) {
        if (drop.scopeUserId <= 0L) {
            return;
        }
        float centerX = BossInstanceBoundary.centerWorldX();
        float centerZ = BossInstanceBoundary.centerWorldZ();
        float dx = drop.x - centerX;
        float dz = drop.z - centerZ;
        float maximumRadius = Math.max(0.0F, BossInstanceBoundary.radiusWorld() - 0.8F);
        float distanceSquared = dx * dx + dz * dz;
        if (distanceSquared <= maximumRadius * maximumRadius) {
            return;
        }
        float distance = (float) Math.sqrt(distanceSquared);
        // At the exact centre the direction is undefined, so +x is used.
        float normalX = distance <= 0.0001F ? 1.0F : dx / distance;
        float normalZ = distance <= 0.0001F ? 0.0F : dz / distance;
        drop.x = centerX + normalX * maximumRadius;
        drop.z = centerZ + normalZ * maximumRadius;
        float outwardVelocity = drop.vx * normalX + drop.vz * normalZ;
        if (outwardVelocity > 0.0F) {
            float reflected = 1.35F * outwardVelocity;
            drop.vx -= reflected * normalX;
            drop.vz -= reflected * normalZ;
        }
        drop.vx *= 0.72F;
        drop.vz *= 0.72F;
    }

    /**
     * Chooses the closest player in the drop's scope within 1.4 units of a point 1.326 below the
     * eye. With equal distances, the player visited later in id order wins.
     */
    private PlayerRuntime nearestCollector(DropRuntime drop) {
        PlayerRuntime nearest = null;
        float nearestDistance = DROP_PICKUP_RADIUS * DROP_PICKUP_RADIUS;
        for (PlayerRuntime player : players.values()) {
            if (scopeUserId(player) != drop.scopeUserId) {
                continue;
            }
            float distance = distanceSquared(drop.x, drop.y, drop.z, player.x, player.y - 1.3260001F, player.z);
            if (distance <= nearestDistance) {
                nearest = player;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Positions come from formulas, not simulation. Fireflies bob ±0.6 around their base height
     * with a period of about 140 ticks. Walkers circle their home at radius 2.5 with a period of
     * about 785 ticks, each offset in phase by its id, face along the circle, and stand on the
     * highest solid block.
     */
    private void updateMobs() {
        for (MobRuntime mob : mobs.values()) {
            if (mob.kind == AuthProtocol.EntityKind.FIREFLY) {
                mob.y = mob.baseY + 0.6F * (float) Math.sin((serverTick + mob.id * 11L) * 0.045D);
                continue;
            }
            float phase = (serverTick + mob.id * 37L) * 0.008F;
            mob.x = mob.homeX + (float) Math.cos(phase) * 1.25F * 2.0F;
            mob.z = mob.homeZ + (float) Math.sin(phase) * 1.25F * 2.0F;
            mob.yaw = (float) Math.toDegrees(phase + Math.PI * 0.5D);
            int ground = world.highestSolidYAt(ElroLia.worldToBlock(mob.x), ElroLia.worldToBlock(mob.z));
            mob.y = ElroLia.blockTopToWorld(ground);
        }
    }

    /**
     * Bosses act only while their owner is connected and inside the active instance.
     */
    private void updateBossInstances() {
        for (BossInstanceRuntime instance : bossInstances.values()) {
            PlayerRuntime player = players.get(Long.valueOf(instance.ownerUserId));
            if (player == null || !instance.active) {
                continue;
            }
            updateBoss(instance, player);
        }
    }

    /**
     * One AI step for a boss against its owner: aggro with hysteresis, turn to face, a contact
     * hit, knife volleys at close range, otherwise ranged shots.
     */
    private void updateBoss(BossInstanceRuntime instance, PlayerRuntime target) {
        BossRuntime boss = instance.boss;
        if (boss == null || !boss.present) {
            return;
        }
        if (boss.health <= 0) {
            // A defeated boss is no longer updated while it waits to despawn.
            return;
        }
        if (serverTick < boss.activationTick) {
            return;
        }

        boolean aggro = (boss.flags & BOSS_FLAG_AGGRO) != 0;
        float targetDistance = (float) Math.sqrt(distanceSquared(boss.x, boss.y, boss.z, target.x, target.y, target.z));
        float aggroRange = aggro ? BOSS_AGGRO_LEASH_RANGE : BOSS_AGGRO_START_RANGE;
        // An idle boss 400 units away stays idle, while a boss already engaged keeps chasing out
        // to 480.
        if (targetDistance > aggroRange) {
            boss.flags &= ~BOSS_FLAG_AGGRO;
            return;
        }

        // Engaging staggers the timers: contact after 7 ticks, ranged after 11, knives after 15.
        if (!aggro) {
            boss.flags |= BOSS_FLAG_AGGRO;
            boss.stateStartedTick = serverTick;
            boss.nextAttackTick = serverTick + 11L;
            boss.nextKnifeTick = serverTick + 15L;
            boss.nextContactTick = serverTick + 7L;
        }

        // Face the current target on the horizontal plane.
        float dx = target.x - boss.x;
        float dz = target.z - boss.z;
        float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        if (horizontal > 0.001F) {
            // Yaw comes from atan2(dz, dx), the same convention direction() uses, where yaw 0
            // points along +x.
            boss.yaw = (float) Math.toDegrees(Math.atan2(dz, dx));
        }

        // Range checks use full 3D distance to the target's eye.
        float distance = (float) Math.sqrt(dx * dx + (target.y - boss.y) * (target.y - boss.y) + dz * dz);
        if (distance <= BOSS_CONTACT_RANGE && serverTick >= boss.nextContactTick) {
            // 20 damage equals MAX_HEALTH, so a full-health target dies and respawns, which
            // deactivates the instance; the step ends if that happened.
            damagePlayer(target, 20);
            if (!instance.active) {
                return;
            }
            boss.nextContactTick = serverTick + BOSS_CONTACT_ATTACK_TICKS;
        }
        // Within close range only knives are thrown; the ranged branch is skipped.
        if (distance <= BOSS_CLOSE_RANGE) {
            if (serverTick >= boss.nextKnifeTick
                    && scopedProjectileCount(instance.ownerUserId) <= MAX_PROJECTILES_PER_INSTANCE - 3
                    && projectiles.size() <= MAX_GLOBAL_PROJECTILES - 3) {
                spawnBossKnifeVolley(instance, target);
                // A volley contains three projectiles.
                boss.nextKnifeTick = serverTick + BOSS_KNIFE_ATTACK_TICKS;
            }
            return;
        }

        if (serverTick >= boss.nextAttackTick
                && projectiles.size() < MAX_GLOBAL_PROJECTILES
                && scopedProjectileCount(instance.ownerUserId) < MAX_PROJECTILES_PER_INSTANCE) {
            boss.rangedAttackCount++;
            // Every fourth ranged attack is a row bomb; the rest are rocks.
            AuthProtocol.ProjectileKind kind = boss.rangedAttackCount % 4 == 0
                    ? AuthProtocol.ProjectileKind.ROW_BOMB
                    : AuthProtocol.ProjectileKind.ROCK;
            spawnBossRangedProjectile(instance, target, kind);
            boss.nextAttackTick = serverTick + BOSS_RANGED_ATTACK_TICKS;
        }
    }

    private void spawnBossRangedProjectile(BossInstanceRuntime instance, PlayerRuntime target, AuthProtocol.ProjectileKind kind) {
        BossRuntime boss = instance.boss;
        // Launch from above the boss anchor.
        float originX = boss.x;
        // The shot starts 13.34 above the boss anchor and aims at a point 1.5249 below the
        // target's eye.
        float originY = boss.y + 13.339999F;
        float originZ = boss.z;
        float targetY = target.y - 1.5249001F;
        // Row bombs fall slower, fly faster, live 6 s and deal 10. Rocks live 8 s and deal 12.
        // Neither has an owner, so neither can hit mobs or the boss.
        float gravity = kind == AuthProtocol.ProjectileKind.ROW_BOMB ? 7.5F : 8.5F;
        float speed = kind == AuthProtocol.ProjectileKind.ROW_BOMB ? 54.0F : 45.0F;
        float minFlight = kind == AuthProtocol.ProjectileKind.ROW_BOMB ? 0.50F : 0.65F;
        float maxFlight = kind == AuthProtocol.ProjectileKind.ROW_BOMB ? 1.90F : 2.40F;
        float[] velocity = ballisticVelocity(originX, originY, originZ, target.x, targetY, target.z, speed, gravity, minFlight, maxFlight);
        ProjectileRuntime projectile = new ProjectileRuntime(
                allocateEntityId(), kind, 0L, instance.ownerUserId, originX, originY, originZ,
                velocity[0], velocity[1], velocity[2], serverTick,
                serverTick + (kind == AuthProtocol.ProjectileKind.ROW_BOMB ? 6 : 8) * TICKS_PER_SECOND,
                kind == AuthProtocol.ProjectileKind.ROW_BOMB ? 10 : 12);
        projectiles.put(Long.valueOf(projectile.id), projectile);
    }

    /**
     * Three knives start at fixed offsets 32 to 34 units above the target and all aim at the same
     * body point.
     */
    private void spawnBossKnifeVolley(BossInstanceRuntime instance, PlayerRuntime target) {
        float targetY = target.y - 1.5249001F;
        spawnBossKnife(instance, target.x, target.y + 34.0F, target.z, target.x, targetY, target.z);
        spawnBossKnife(instance, target.x + 5.2F, target.y + 32.0F, target.z - 2.8F, target.x, targetY, target.z);
        spawnBossKnife(instance, target.x - 4.8F, target.y + 33.2F, target.z + 3.2F, target.x, targetY, target.z);
    }

    /**
     * The knife flies at 38 units per second along the aim line plus 16 extra downward. SKY_KNIFE
     * has no gravity, so this velocity never changes. It lives 84 ticks and deals 8.
     */
    private void spawnBossKnife(BossInstanceRuntime instance, float originX, float originY, float originZ,
                                 float targetX, float targetY, float targetZ) {
        float dx = targetX - originX;
        float dy = targetY - originY;
        float dz = targetZ - originZ;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A knife starting on its target, or one over the projectile caps, is skipped without
        // error, so a volley can come out short.
        if (length <= 0.001F || projectiles.size() >= MAX_GLOBAL_PROJECTILES
                || scopedProjectileCount(instance.ownerUserId) >= MAX_PROJECTILES_PER_INSTANCE) {
            return;
        }
        float speed = 38.0F;
        ProjectileRuntime projectile = new ProjectileRuntime(
                allocateEntityId(), AuthProtocol.ProjectileKind.SKY_KNIFE, 0L, instance.ownerUserId,
                originX, originY, originZ,
                dx / length * speed, dy / length * speed - 16.0F, dz / length * speed,
                serverTick, serverTick + 84, 8);
        projectiles.put(Long.valueOf(projectile.id), projectile);
    }

    /**
     * Expired projectiles are removed first. An embedded arrow stays only while its support is
     * still a solid block, a ladder, a campfire or a breakable prop; flying ones move on.
     */
    private void updateProjectiles() {
        Iterator<Map.Entry<Long, ProjectileRuntime>> iterator = projectiles.entrySet().iterator();
        while (iterator.hasNext()) {
            ProjectileRuntime projectile = iterator.next().getValue();
            if (serverTick >= projectile.expiresTick) {
                iterator.remove();
                continue;
            }
            if (projectile.embedded) {
                ElroLia.Block support = worldForProjectile(projectile)
                        .blockAt(projectile.supportX, projectile.supportY, projectile.supportZ);
                if (!support.isSolid() && support != ElroLia.Block.LADDER && support != ElroLia.Block.CAMPFIRE && !support.isBreakableProp()) {
                    iterator.remove();
                }
                continue;
            }
            if (!integrateProjectile(projectile)) {
                iterator.remove();
            }
        }
    }

    /**
     * Moves a projectile one tick in sub-steps of at most 0.44 units. Each sub-step checks world
     * bounds, instance walls, living targets and blocks. Returns false once the projectile is used
     * up.
     */
    private boolean integrateProjectile(ProjectileRuntime projectile) {
        float gravity = switch (projectile.kind) {
            case ARROW, MAGICAL_ARROW -> ARROW_GRAVITY;
            case ROCK -> 8.5F;
            case ROW_BOMB -> 7.5F;
            case SKY_KNIFE -> 0.0F;
        };
        // Gravity is applied to the velocity once per tick, before the sub-steps, so the whole
        // tick follows one straight line.
        projectile.vy -= gravity * TICK_SECONDS;
        float frameDx = projectile.vx * TICK_SECONDS;
        float frameDy = projectile.vy * TICK_SECONDS;
        float frameDz = projectile.vz * TICK_SECONDS;
        float distance = (float) Math.sqrt(frameDx * frameDx + frameDy * frameDy + frameDz * frameDz);
        int steps = Math.max(1, (int) Math.ceil(distance / PROJECTILE_COLLISION_STEP));
        float stepX = frameDx / steps;
        float stepY = frameDy / steps;
        float stepZ = frameDz / steps;
        for (int step = 0; step < steps; step++) {
            float previousX = projectile.x;
            float previousY = projectile.y;
            float previousZ = projectile.z;
            projectile.x += stepX;
            projectile.y += stepY;
            projectile.z += stepZ;
            // Keep projectiles inside the same playable pose envelope used for players.
            if (!PlayableWorldBounds.containsPose(projectile.x, clamp(projectile.y, PlayableWorldBounds.minimumEyeWorldY(), PlayableWorldBounds.maximumEyeWorldY()), projectile.z)) {
                return false;
            }
            // Projectiles inside a private boss instance are consumed by its wall.
            if (projectile.scopeUserId > 0L && BossInstanceBoundary.segmentCrossesWall(worldForProjectile(projectile), previousX, previousY, previousZ,
                    projectile.x, projectile.y, projectile.z, 0.4F)) {
                return false;
            }
            // Shared-world projectiles striking the boss instance wall are consumed; a magical arrow
            // from the instance owner unlocks the instance.
            if (projectile.scopeUserId == 0L && BossInstanceBoundary.segmentCrossesWall(world, previousX, previousY, previousZ,
                    projectile.x, projectile.y, projectile.z, 0.4F)) {
                // A magical arrow from the shared world that hits its shooter's own instance wall
                // unlocks that instance, and is consumed either way.
                BossInstanceRuntime ownerInstance = bossInstances.get(projectile.ownerUserId);
                if (projectile.kind == AuthProtocol.ProjectileKind.MAGICAL_ARROW && ownerInstance != null) {
                    unlockBossInstance(ownerInstance);
                }
                return false;
            }

            if (projectileHitsLivingTarget(projectile)) {
                return false;
            }

            int bx = ElroLia.worldToBlock(projectile.x);
            int by = ElroLia.worldToBlock(projectile.y);
            int bz = ElroLia.worldToBlock(projectile.z);
            ElroLia.Block block = worldForProjectile(projectile).blockAt(bx, by, bz);
            // Air and water let the projectile pass on to its next sub-step.
            if (block == ElroLia.Block.AIR || block == ElroLia.Block.WATER) {
                continue;
            }
            // Arrows stick in the block they hit, remember it, and get a fresh 60-second lifetime.
            if (projectile.kind == AuthProtocol.ProjectileKind.ARROW || projectile.kind == AuthProtocol.ProjectileKind.MAGICAL_ARROW) {
                projectile.embedded = true;
                projectile.supportX = bx;
                projectile.supportY = by;
                projectile.supportZ = bz;
                projectile.expiresTick = serverTick + EMBEDDED_ARROW_TTL_TICKS;
                return true;
            }
            // Every other kind disappears on impact. Row bombs first queue their explosions.
            if (projectile.kind == AuthProtocol.ProjectileKind.ROW_BOMB) {
                queueRowBombTerrainExplosions(projectile);
            }
            return false;
        }
        return true;
    }

    /**
     * Queues six terrain explosions along the bomb's flight line, only while the boss is alive and
     * the instance has room. Centres start 1.3 units behind the impact and step 1.9 units forward,
     * reaching 8.2 ahead.
     */
    private void queueRowBombTerrainExplosions(ProjectileRuntime projectile) {
        BossInstanceRuntime instance = bossInstances.get(Long.valueOf(projectile.scopeUserId));
        if (instance == null || instance.boss == null || !instance.boss.present || instance.boss.health <= 0) {
            return;
        }
        if (!instanceTerrainHasCapacity(instance)) {
            return;
        }
        float length = (float) Math.sqrt(projectile.vx * projectile.vx + projectile.vy * projectile.vy + projectile.vz * projectile.vz);
        // With zero speed the direction falls back to straight down.
        float directionX = length <= 0.0001F ? 0.0F : projectile.vx / length;
        float directionY = length <= 0.0001F ? -1.0F : projectile.vy / length;
        float directionZ = length <= 0.0001F ? 0.0F : projectile.vz / length;
        // Start the row of explosions slightly behind the contact point and step along the flight direction.
        float centerX = projectile.x - directionX * 0.65F * 2.0F;
        float centerY = projectile.y - directionY * 0.65F * 2.0F;
        float centerZ = projectile.z - directionZ * 0.65F * 2.0F;
        for (int index = 0; index < ROW_BOMB_EXPLOSION_STEPS; index++) {
            instance.terrainJobs.add(instance.terrain.beginTerrainExplosion(centerX, centerY, centerZ, ROW_BOMB_EXPLOSION_RADIUS_BLOCKS, false));
            centerX += directionX * 0.95F * 2.0F;
            centerY += directionY * 0.95F * 2.0F;
            centerZ += directionZ * 0.95F * 2.0F;
        }
    }

    /**
     * Drains explosion jobs per instance from a shared budget of 4,096 cells per tick, giving each
     * job slices of up to 512 in turn. Once the instance reaches its override cap, every remaining
     * job is dropped.
     */
    private void updateBossInstanceTerrainJobs() {
        for (BossInstanceRuntime instance : bossInstances.values()) {
            if (instance.terrainJobs.isEmpty()) {
                continue;
            }
            if (!instanceTerrainHasCapacity(instance)) {
                instance.terrainJobs.clear();
                continue;
            }
            int budget = INSTANCE_EXPLOSION_CELLS_PER_TICK;
            int index = 0;
            while (!instance.terrainJobs.isEmpty() && budget > 0) {
                if (index >= instance.terrainJobs.size()) {
                    index = 0;
                }
                ElroLia.TerrainExplosionJob job = instance.terrainJobs.get(index);
                int remainingOverrides = instanceTerrainMutationLimit(instance) - instance.terrain.bossInstanceBlockOverrideCount();
                if (remainingOverrides <= 0) {
                    instance.terrainJobs.clear();
                    break;
                }
                // A slice is the smallest of 512, the budget left and the overrides left. With 300
                // overrides left, a job gets 300.
                int slice = Math.min(Math.min(512, budget), remainingOverrides);
                ElroLia.BlockEditResult result = job.step(
                        slice, waterSimulationSeconds(), (x, y, z, seconds) -> {
                            if (BossInstanceBoundary.containsBlockColumn(x, z)) {
                                instance.waterFlowScheduler.enqueue(x, y, z, seconds, instance.ownerUserId);
                            }
                        }, slice);
                if (result.changed()) {
                    markInstanceTerrainChanged(instance);
                }
                budget -= slice;
                if (!instanceTerrainHasCapacity(instance)) {
                    instance.terrainJobs.clear();
                    break;
                }
                // A finished job is removed and the index stays, so the next job moves into that
                // place; otherwise the index moves on. This rotation shares the budget fairly.
                if (job.done()) {
                    instance.terrainJobs.remove(index);
                } else {
                    index++;
                }
            }
        }
    }

    /**
     * A dead boss becomes defeated and leaves the world only after its 48-tick linger, and only
     * once all its terrain jobs are done.
     */
    private void finalizeCompletedBossDeaths() {
        for (BossInstanceRuntime instance : bossInstances.values()) {
            BossRuntime boss = instance.boss;
            if (boss == null || !boss.present || boss.health > 0 || serverTick < boss.despawnAtTick) {
                continue;
            }
            // Do not remove the dead boss until its terrain jobs have fully drained.
            if (instance.terrainJobs.isEmpty()) {
                boss.present = false;
                instance.defeated = true;
                instance.stateRevision++;
            }
        }
    }

    private boolean projectileHitsLivingTarget(ProjectileRuntime projectile) {
        // Players are hit by anyone but the projectile's owner, in the same scope, within 1.72
        // units of their body point.
        for (PlayerRuntime player : players.values()) {
            if (player.profile.userId() == projectile.ownerUserId
                    || scopeUserId(player) != projectile.scopeUserId) {
                continue;
            }
            float radius = 1.72F;
            if (distanceSquared(projectile.x, projectile.y, projectile.z, player.x,
                    player.y - 1.3260001F, player.z) <= radius * radius) {
                damagePlayer(player, projectile.damage);
                return true;
            }
        }
        // Projectiles without an owner (boss volleys) only damage players.
        if (projectile.ownerUserId == 0L) {
            return false;
        }
        // Mobs exist only in the shared world, so only shared-world projectiles can hit them.
        if (projectile.scopeUserId == 0L) {
            for (MobRuntime mob : new ArrayList<MobRuntime>(mobs.values())) {
                float radius = mob.kind == AuthProtocol.EntityKind.FIREFLY ? 0.9F : 1.6F;
                if (distanceSquared(projectile.x, projectile.y, projectile.z, mob.x, mob.y + 1.1F, mob.z) <= radius * radius) {
                    damageMob(mob, projectile.damage);
                    return true;
                }
            }
        }
        // Only the owner's plain arrows hurt the boss, within 0.55 of its cylinder. Magical arrows
        // pass through it.
        BossInstanceRuntime instance = bossInstances.get(Long.valueOf(projectile.scopeUserId));
        if (instance != null && instance.boss != null && instance.boss.present
                && instance.boss.health > 0
                && projectile.ownerUserId == instance.ownerUserId
                && projectile.kind == AuthProtocol.ProjectileKind.ARROW
                && bossContains(instance, projectile.x, projectile.y, projectile.z, 0.55F)) {
            damageBoss(instance, projectile.damage);
            return true;
        }
        return false;
    }

    /**
     * Picks the nearest target along the attacker's view ray: players in the same scope,
     * shared-world mobs when outside an instance, and the boss when the instance is active.
     */
    private AttackTarget firstMeleeTarget(PlayerRuntime attacker) {
        float[] forward = direction(attacker.yaw, attacker.pitch);
        AttackTarget best = null;

        for (PlayerRuntime player : players.values()) {
            if (player == attacker || scopeUserId(player) != scopeUserId(attacker)) {
                continue;
            }
            float score = targetRayDistance(attacker, forward, player.x, player.y - 1.3260001F,
                    player.z, 1.8F);
            if (score >= 0.0F && (best == null || score < best.distance)) {
                best = AttackTarget.player(player, score);
            }
        }

        if (scopeUserId(attacker) == 0L) {
            for (MobRuntime mob : mobs.values()) {
                float radius = mob.kind == AuthProtocol.EntityKind.FIREFLY ? 1.0F : 1.8F;
                float score = targetRayDistance(attacker, forward, mob.x, mob.y + 1.1F, mob.z, radius);
                if (score >= 0.0F && (best == null || score < best.distance)) {
                    best = AttackTarget.mob(mob, score);
                }
            }
        }

        BossInstanceRuntime instance = instanceFor(attacker);
        BossRuntime boss = instance.active ? instance.boss : null;
        if (boss != null && boss.present && boss.health > 0) {
            // The boss is aimed at the attacker's own height, clamped into the boss's height span,
            // with a generous radius of 8.3.
            float targetY = clamp(attacker.y, boss.y, boss.y + BOSS_HEIGHT);
            float score = targetRayDistance(attacker, forward, boss.x, targetY, boss.z, 8.3F);
            if (score >= 0.0F && (best == null || score < best.distance)) {
                best = AttackTarget.boss(score);
            }
        }
        return best;
    }

    // Distance along the attacker's view ray to the target, or -1 when out of reach, off-ray or blocked.
    private float targetRayDistance(PlayerRuntime attacker, float[] forward, float targetX, float targetY,
                                    float targetZ, float radius) {
        float dx = targetX - attacker.x;
        float dy = targetY - attacker.y;
        float dz = targetZ - attacker.z;
        float along = dx * forward[0] + dy * forward[1] + dz * forward[2];
        if (!(along < 0.0f) && !(along > MELEE_REACH)) {
            // Squared distance from the ray is |d|² − along². A target 3 ahead and 1 to the side
            // gives 10 − 9 = 1, inside the player radius 1.8² = 3.24.
            float perpendicularSquared = dx * dx + dy * dy + dz * dz - along * along;
            if (!(perpendicularSquared > radius * radius)
                    && lineOfSight(attacker.x, attacker.y, attacker.z, targetX, targetY, targetZ, worldFor(attacker))) {
                return along;
            }
            return -1.0f;
        }
        return -1.0f;
    }

    /**
     * Samples the line about every 0.7 units and skips both ends, so blocks at the attacker or at
     * the target do not block the view. A 6-unit line gives 9 steps, sampled at 1/9 through 8/9.
     */
    private boolean lineOfSight(float startX, float startY, float startZ, float endX, float endY, float endZ,
                                ElroLia targetWorld) {
        float dx = endX - startX;
        float dy = endY - startY;
        float dz = endZ - startZ;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        int steps = Math.max(1, (int) Math.ceil(distance / 0.7f));
        for (int step = 1; step < steps; step++) {
            float amount = (float) step / steps;
            ElroLia.Block block = targetWorld.blockAt(ElroLia.worldToBlock(startX + dx * amount),
                    ElroLia.worldToBlock(startY + dy * amount), ElroLia.worldToBlock(startZ + dz * amount));
            if (block.isSolid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Zero or negative damage is ignored. Health bottoms out at 0, and reaching it respawns the
     * player at once.
     */
    private void damagePlayer(PlayerRuntime player, int amount) {
        if (amount <= 0) {
            return;
        }
        player.health = Math.max(0, player.health - amount);
        player.stateRevision += 1L;
        if (player.health <= 0) {
            respawn(player);
        }
    }

    /**
     * Sends the player back to spawn with full health and hunger, clears burning, air, break and
     * bow state, and deactivates the private instance; the inventory is not touched. Epoch-aware
     * clients move to a new movement epoch, so poses sent before respawning are treated as
     * obsolete, and the user is flagged for a pose resync.
     */
    private void respawn(PlayerRuntime player) {
        closeContainer(player);
        setBossInstanceActive(instanceFor(player), false);
        initializeSpawn(player);
        player.health = MAX_HEALTH;
        player.hunger.reset();
        clearBurning(player);
        player.airTicks = MAX_AIR_TICKS;
        player.nextDrownDamageTick = -1L;
        player.breaking = null;
        player.bowDrawStartedTick = -1L;
        if (player.epochAwareMovement) {
            player.movementEpoch += 1L;
        }
        pendingPoseResyncUserIds.add(player.profile.userId());
        player.stateRevision += 1L;
    }

    private void damageMob(MobRuntime mob, int amount) {
        // The containsKey check keeps a mob that is already dead from dying again and dropping
        // loot twice.
        if (mob != null && amount > 0 && mobs.containsKey(mob.id)) {
            mob.health = Math.max(0, mob.health - amount);
            mob.stateStartedTick = serverTick;
            if (mob.health > 0) {
                return;
            }
            // Loot drops in the shared world with no owner: pigs give raw meat, chickens meat and
            // a feather, fireflies magic dust, each with a 7-tick pickup delay.
            mobs.remove(mob.id);
            switch (mob.kind) {
                case PIG:
                    spawnDrop(ItemType.RAW_MEAT, 1, mob.x, mob.y + 2.0f, mob.z, 0.0f, 2.2f, 0.0f, 7);
                    break;
                case CHICKEN:
                    spawnDrop(ItemType.RAW_MEAT, 1, mob.x, mob.y + 2.0f, mob.z, 0.0f, 2.2f, 0.0f, 7);
                    spawnDrop(ItemType.FEATHER, 1, mob.x, mob.y + 2.0f, mob.z, 0.4f, 2.2f, 0.0f, 7);
                    break;
                case FIREFLY:
                    spawnDrop(ItemType.MAGIC_DUST, 1, mob.x, mob.y, mob.z, 0.0f, 1.0f, 0.0f, 7);
                    break;
                default:
                    break;
            }
        }
    }

    private void damageBoss(BossInstanceRuntime instance, int amount) {
        BossRuntime boss = instance == null ? null : instance.boss;
        if (boss != null && boss.present && boss.health > 0 && amount > 0) {
            // Ignore damage shortly after the second phase begins.
            if ((boss.flags & BOSS_FLAG_ULTIMATE) != 0 && serverTick - boss.stateStartedTick < BOSS_ULTIMATE_TRANSFORM_TICKS) {
                return;
            }
            boss.health = Math.max(0, boss.health - amount);
            instance.stateRevision += 1L;
            if (boss.health <= 0) {
                // On death the boss gets its 48-tick linger, and the death explosion is queued
                // once, replacing any pending row-bomb jobs.
                boss.stateStartedTick = serverTick;
                boss.despawnAtTick = serverTick + BOSS_DEATH_LINGER_TICKS;
                if (!instance.deathExplosionQueued) {
                    instance.deathExplosionQueued = true;
                    instance.terrainJobs.clear();
                    instance.terrainJobs.add(instance.terrain.beginTerrainExplosion(boss.x, boss.y + 6.9f, boss.z,
                            BOSS_DEATH_EXPLOSION_RADIUS_BLOCKS, true));
                }
                return;
            }
            // At half health (60 of 120) the boss enters its ultimate phase, and the 45-tick
            // immunity starts counting from this tick.
            if (boss.health <= boss.maxHealth / 2 && (boss.flags & BOSS_FLAG_ULTIMATE) == 0) {
                boss.flags |= BOSS_FLAG_ULTIMATE;
                boss.stateStartedTick = serverTick;
            }
        }
    }

    /**
     * Padding grows the radius and the top and bottom of the 23-unit cylinder. Negative padding is
     * ignored for the radius only.
     */
    private boolean bossContains(BossInstanceRuntime instance, float x, float y, float z, float padding) {
        BossRuntime boss = instance == null ? null : instance.boss;
        if (boss != null && boss.present) {
            float dx = x - boss.x;
            float dz = z - boss.z;
            float radius = BOSS_RADIUS + Math.max(0.0f, padding);
            return dx * dx + dz * dz <= radius * radius && y >= boss.y - padding && y <= boss.y + BOSS_HEIGHT + padding;
        }
        return false;
    }

    /**
     * Builds one player's view: world clock and weather, their own state with inventory and
     * crafting slots, the open container, drops and projectiles in their scope, shared mobs only
     * outside an instance, the boss only when the instance is active, instance terrain when due,
     * and nearby water within the remaining byte budget. Building it may also mark a terrain
     * transfer as sent.
     */
    private AuthProtocol.GameStateSnapshot snapshotForPlayer(PlayerRuntime player) {
        snapshotBuildCount += 1L;
        AuthProtocol.WorldGameState worldState = new AuthProtocol.WorldGameState(serverTick, worldTimeSeconds, weather,
                weatherIntensity, weatherEndsAtTick);
        InventoryScreenController.TransientState transientState = player.screen.snapshotTransientState();
        List<AuthProtocol.SlotState> slots = inventorySlots(player.inventory);
        List<AuthProtocol.SlotState> craftingSlots = craftingSlots(transientState);
        // Hunger is sent with a fixed maximum of 20, the same value restoreDatabasePlayer demands
        // of saved state.
        AuthProtocol.PlayerGameState playerState = new AuthProtocol.PlayerGameState(player.stateRevision,
                player.lastProcessedActionId, player.ackPoseSequence, player.profile.userId(), player.x, player.y,
                player.z, player.yaw, player.pitch, player.health, MAX_HEALTH, player.hunger.current(), 20, player.airTicks,
                MAX_AIR_TICKS, playerHeadUnderwater(player), player.burningUntilTick, player.flyMode, player.inventoryRevision,
                player.inventory.hotbar().selectedSlot(), toWire(transientState.carriedStack()),
                transientState.craftingColumns(), transientState.craftingRows(), slots, craftingSlots,
                containerState(player));
        long scopeUserId = scopeUserId(player);
        List<AuthProtocol.DroppedItemState> dropStates = drops.values().stream()
                .filter(drop -> drop.scopeUserId == scopeUserId).map(DropRuntime::snapshot).toList();
        List<AuthProtocol.ProjectileState> projectileStates = projectiles.values().stream()
                .filter(projectile -> projectile.scopeUserId == scopeUserId)
                .map(ProjectileRuntime::snapshot).toList();
        List<AuthProtocol.MobState> mobStates = scopeUserId == 0L
                ? mobs.values().stream().map(MobRuntime::snapshot).toList() : List.of();
        BossInstanceRuntime instance = instanceFor(player);
        BossRuntime boss = instance.active ? instance.boss : null;
        AuthProtocol.BossState bossState = boss != null && boss.present ? boss.snapshot()
                : AuthProtocol.BossState.absent();
        // Instance terrain is resent when the client lags behind, throttled while explosions are still running.
        boolean terrainRevisionMissing = player.ackInstanceTerrainRevision != instance.terrainRevision;
        // A full resend happens when the client's acknowledged revision differs and either terrain
        // has settled since the last transfer, nothing was sent yet, or 10 ticks have passed.
        // During a running explosion that means at most one transfer every 10 ticks.
        boolean stableTerrainChangedSinceTransfer = instance.terrainJobs.isEmpty()
                && instance.lastTerrainSnapshotRevision != instance.terrainRevision;
        boolean terrainTransferDue = stableTerrainChangedSinceTransfer || instance.lastTerrainSnapshotTick < 0L
                || serverTick - instance.lastTerrainSnapshotTick >= INSTANCE_TERRAIN_RESEND_TICKS;
        boolean includeInstanceTerrain = instance.active && terrainRevisionMissing && terrainTransferDue;
        // Transfer marks belong to the instance, so only snapshots that actually include terrain
        // move them.
        if (includeInstanceTerrain) {
            instance.lastTerrainSnapshotTick = serverTick;
            instance.lastTerrainSnapshotRevision = instance.terrainRevision;
        }
        AuthProtocol.BossInstanceState instanceState = new AuthProtocol.BossInstanceState(instance.terrainRevision,
                instance.unlocked, instance.active, instance.defeated, includeInstanceTerrain,
                includeInstanceTerrain ? instanceTerrainSnapshot(instance) : List.of());
        AuthProtocol.WaterRegionState waterRegion = snapshotWaterRegionNear(player, waterCellBudgetFor(instanceState));
        return new AuthProtocol.GameStateSnapshot(worldState, playerState, dropStates, projectileStates, mobStates,
                bossState, instanceState, waterRegion);
    }

    // Water cells share the snapshot byte budget with any included instance terrain.
    private static int waterCellBudgetFor(AuthProtocol.BossInstanceState instance) {
        long terrainBytes = instance.terrainIncluded() ? instance.terrain().size() * (long) INSTANCE_BLOCK_WIRE_BYTES : 0L;
        // With no terrain, 1,687,552 bytes ÷ 13 gives well over 60,000 cells, so the cap of 60,000
        // applies. With 100,000 terrain blocks, 1,500,000 bytes are used and (1,687,552 −
        // 1,500,000) ÷ 13 = 14,427 water cells remain.
        long available = 1687552L - terrainBytes;
        return (int) Math.max(0L, Math.min(60000L, available / WATER_CELL_WIRE_BYTES));
    }

    /**
     * The network copy is cached by terrain revision, so repeated snapshots between changes reuse
     * one immutable list.
     */
    private List<AuthProtocol.InstanceBlockState> instanceTerrainSnapshot(BossInstanceRuntime instance) {
        if (instance.cachedTerrainRevision == instance.terrainRevision) {
            return instance.cachedTerrain;
        }
        List<ElroLia.InstanceBlockOverride> overrides = instance.terrain.snapshotBossInstanceBlockOverrides(100000);
        ArrayList<AuthProtocol.InstanceBlockState> states = new ArrayList<>(overrides.size());
        for (ElroLia.InstanceBlockOverride override : overrides) {
            states.add(new AuthProtocol.InstanceBlockState(override.x(), override.y(), override.z(),
                    override.block().id(), override.ladderNormalX(), override.ladderNormalZ()));
        }
        instance.cachedTerrain = List.copyOf(states);
        instance.cachedTerrainRevision = instance.terrainRevision;
        return instance.cachedTerrain;
    }

    /**
     * Kept apart from the network cache, so exports and snapshots each rebuild only when the
     * terrain revision moves.
     */
    private List<UserDatabase.PersistedBossInstanceBlock> persistenceTerrainSnapshot(BossInstanceRuntime instance) {
        if (instance.cachedPersistenceTerrainRevision == instance.terrainRevision) {
            return instance.cachedPersistenceTerrain;
        }
        List<ElroLia.InstanceBlockOverride> overrides = instance.terrain.snapshotBossInstanceBlockOverrides(100000);
        ArrayList<UserDatabase.PersistedBossInstanceBlock> terrain = new ArrayList<>(overrides.size());
        for (ElroLia.InstanceBlockOverride override : overrides) {
            terrain.add(new UserDatabase.PersistedBossInstanceBlock(override.x(), override.y(), override.z(),
                    override.block().id(), override.ladderNormalX(), override.ladderNormalZ()));
        }
        instance.cachedPersistenceTerrain = List.copyOf(terrain);
        instance.cachedPersistenceTerrainRevision = instance.terrainRevision;
        return instance.cachedPersistenceTerrain;
    }

    /**
     * Collects dynamic water in a square of radius 208 (417 columns a side) around the player. If
     * the full square holds too many cells, a binary search shrinks the radius. Limits outside
     * 0–60,000 throw, and so does the case where even radius 0 is too dense.
     */
    private AuthProtocol.WaterRegionState snapshotWaterRegionNear(PlayerRuntime player, int maxCells) {
        if (maxCells >= 0 && maxCells <= 60000) {
            int centerX = ElroLia.worldToBlock(player.x);
            int centerZ = ElroLia.worldToBlock(player.z);
            int radius = 208;
            boolean privateInstance = instanceFor(player).active;
            if (privateInstance) {
                // Step the center toward (0, -300) until it lies inside the instance boundary.
                while (!BossInstanceBoundary.containsBlockColumn(centerX, centerZ)) {
                    centerX += Integer.compare(0, centerX);
                    centerZ += Integer.compare(-300, centerZ);
                }
                // Inside an instance the square is shrunk so all four corners stay inside the
                // boundary.
                radius = maximumPrivateWaterRegionRadius(centerX, centerZ, radius);
            }
            ElroLia snapshotWorld = worldFor(player);
            List<ElroLia.DynamicWaterCell> cells;
            try {
                cells = snapshotWorld.snapshotDynamicWaterCells(centerX - radius, centerZ - radius, centerX + radius,
                        centerZ + radius, maxCells);
            } catch (ElroLia.DynamicWaterSnapshotTooLargeException fullRegionTooDense) {
                // Search for the largest radius whose water cells still fit the limit.
                int lowRadius = 0;
                int highRadius = radius - 1;
                int largestCompleteRadius = -1;
                List<ElroLia.DynamicWaterCell> largestCompleteCells = null;
                while (lowRadius <= highRadius) {
                    // The search covers 0 to radius − 1 and keeps the largest radius that fits.
                    // From 208 it tries 103 first, then moves up or down by halves.
                    int candidateRadius = lowRadius + highRadius >>> 1;
                    try {
                        List<ElroLia.DynamicWaterCell> candidate = snapshotWorld.snapshotDynamicWaterCells(
                                centerX - candidateRadius, centerZ - candidateRadius, centerX + candidateRadius,
                                centerZ + candidateRadius, maxCells);
                        largestCompleteRadius = candidateRadius;
                        largestCompleteCells = candidate;
                        lowRadius = candidateRadius + 1;
                    } catch (ElroLia.DynamicWaterSnapshotTooLargeException tooDense) {
                        highRadius = candidateRadius - 1;
                    }
                }
                if (largestCompleteCells == null) {
                    throw fullRegionTooDense;
                }
                radius = largestCompleteRadius;
                cells = largestCompleteCells;
            }
            int minX = centerX - radius;
            int minZ = centerZ - radius;
            int maxX = centerX + radius;
            int maxZ = centerZ + radius;
            List<AuthProtocol.WaterCellState> result = new ArrayList<>(cells.size());
            for (ElroLia.DynamicWaterCell cell : cells) {
                result.add(new AuthProtocol.WaterCellState(cell.x(), cell.y(), cell.z(), cell.bits()));
            }
            return new AuthProtocol.WaterRegionState(minX, minZ, maxX, maxZ, result);
        }
        throw new IllegalArgumentException("Water snapshot limit is invalid");
    }

    // Largest square radius around the center whose corners all stay inside the instance boundary.
    private static int maximumPrivateWaterRegionRadius(int centerX, int centerZ, int requestedRadius) {
        int low = 0;
        int high = Math.max(0, requestedRadius);
        int best = 0;
        while (low <= high) {
            // Binary search over 0 to the requested radius that keeps the largest candidate whose
            // four corner columns are inside the boundary.
            int candidate = low + high >>> 1;
            boolean contained = BossInstanceBoundary.containsBlockColumn(centerX - candidate, centerZ - candidate)
                    && BossInstanceBoundary.containsBlockColumn(centerX - candidate, centerZ + candidate)
                    && BossInstanceBoundary.containsBlockColumn(centerX + candidate, centerZ - candidate)
                    && BossInstanceBoundary.containsBlockColumn(centerX + candidate, centerZ + candidate);
            if (contained) {
                best = candidate;
                low = candidate + 1;
                continue;
            }
            high = candidate - 1;
        }
        return best;
    }

    /**
     * A chest sends all 50 slots. A campfire sends fuel, input and output with its burn and cook
     * fractions. A workbench sends only its cell, because its 3x3 grid travels with the crafting
     * slots. A chest or campfire whose runtime is gone reports none.
     */
    private AuthProtocol.ContainerState containerState(PlayerRuntime player) {
        if (player.openContainerKind == AuthProtocol.ContainerKind.CHEST) {
            ChestRuntime chest = openChest(player);
            if (chest != null && player.openContainerCell != null) {
                List<AuthProtocol.SlotState> slots = new ArrayList<>(chest.slots.length);
                for (int slot = 0; slot < chest.slots.length; slot++) {
                    slots.add(new AuthProtocol.SlotState(AuthProtocol.InventoryArea.CHEST, slot,
                            toWire(chest.slots[slot])));
                }
                return new AuthProtocol.ContainerState(AuthProtocol.ContainerKind.CHEST, player.openContainerCell.x,
                        player.openContainerCell.y, player.openContainerCell.z, chest.revision, 0.0f, 0.0f, slots);
            }
            return AuthProtocol.ContainerState.none();
        }
        if (player.openContainerKind == AuthProtocol.ContainerKind.CAMPFIRE) {
            CampfireRuntime campfire = openCampfire(player);
            if (campfire != null && player.openContainerCell != null) {
                List<AuthProtocol.SlotState> slots = List.of(
                        new AuthProtocol.SlotState(AuthProtocol.InventoryArea.COOKING_FUEL, 0,
                                toWire(campfire.station.slots()[0])),
                        new AuthProtocol.SlotState(AuthProtocol.InventoryArea.COOKING_INPUT, 0,
                                toWire(campfire.station.slots()[1])),
                        new AuthProtocol.SlotState(AuthProtocol.InventoryArea.COOKING_OUTPUT, 0,
                                toWire(campfire.station.slots()[2])));
                return new AuthProtocol.ContainerState(AuthProtocol.ContainerKind.CAMPFIRE, player.openContainerCell.x,
                        player.openContainerCell.y, player.openContainerCell.z, campfire.revision,
                        campfire.station.burnFraction(), campfire.station.cookFraction(), slots);
            }
            return AuthProtocol.ContainerState.none();
        }
        if (player.openContainerKind == AuthProtocol.ContainerKind.WORKBENCH && player.openContainerCell != null) {
            return new AuthProtocol.ContainerState(AuthProtocol.ContainerKind.WORKBENCH, player.openContainerCell.x,
                    player.openContainerCell.y, player.openContainerCell.z, 0L, 0.0f, 0.0f, List.of());
        }
        return AuthProtocol.ContainerState.none();
    }

    /**
     * Converts each slot in the inventory's own order; areas are mapped to wire areas by enum
     * name.
     */
    private List<AuthProtocol.SlotState> inventorySlots(Inventory inventory) {
        List<AuthProtocol.SlotState> states = new ArrayList<>();
        for (Inventory.SlotState slot : inventory.orderedSlots()) {
            states.add(new AuthProtocol.SlotState(toWireArea(slot.area()), slot.slot(), toWire(slot.stack())));
        }
        return List.copyOf(states);
    }

    private List<AuthProtocol.SlotState> craftingSlots(InventoryScreenController.TransientState transientState) {
        List<AuthProtocol.SlotState> states = new ArrayList<>(transientState.craftingSlots().size());
        for (int slot = 0; slot < transientState.craftingSlots().size(); slot++) {
            states.add(new AuthProtocol.SlotState(AuthProtocol.InventoryArea.CRAFTING, slot,
                    toWire(transientState.craftingSlots().get(slot))));
        }
        return List.copyOf(states);
    }

    private PersistedPlayerState persistenceFor(PlayerRuntime player) {
        return new PersistedPlayerState(player.x, player.y, player.z, player.yaw, player.pitch, player.health,
                player.hunger.snapshot(), player.inventoryRevision, player.inventory.snapshotState(),
                player.screen.snapshotTransientState(), survivalPersistenceFor(player));
    }

    /**
     * Deadlines are stored as remaining ticks, so a restore can rebuild them on top of a different
     * serverTick.
     */
    private PersistedSurvivalState survivalPersistenceFor(PlayerRuntime player) {
        return new PersistedSurvivalState(remainingInclusiveTicks(player.burningUntilTick),
                remainingTicks(player.nextBurnDamageTick), player.airTicks, remainingTicks(player.nextDrownDamageTick),
                player.airborne, currentAirborneElapsedTicks(player), player.airborneStartedY, player.fallPeakY);
    }

    /**
     * Counts the deadline tick itself. A burn ending 5 ticks from now saves 6, and restoreSurvival
     * subtracts 1 again to get back the same end tick.
     */
    private int remainingInclusiveTicks(long deadlineTick) {
        if (deadlineTick < serverTick) {
            return 0;
        }
        return Math.toIntExact(deadlineTick - serverTick + 1L);
    }

    // A negative deadline means nothing is scheduled.
    private int remainingTicks(long deadlineTick) {
        if (deadlineTick < 0L) {
            return 0;
        }
        // A deadline that has already passed saves as 0, so the event fires on the first tick
        // after restore.
        return Math.toIntExact(Math.max(0L, deadlineTick - serverTick));
    }

    synchronized long movementEpoch(long userId) {
        return requirePlayer(userId).movementEpoch;
    }

    /**
     * A new session starts again at epoch 0, and clients that send a negative epoch are treated as
     * not tracking epochs again.
     */
    synchronized void resetMovementEpochForSession(long userId) {
        PlayerRuntime player = requirePlayer(userId);
        player.movementEpoch = 0L;
        player.epochAwareMovement = false;
    }

    /** Returns whether a pose resync was pending for the user and clears it. */
    synchronized boolean consumePoseResync(long userId) {
        return pendingPoseResyncUserIds.remove(userId);
    }

    /**
     * A player inside their private instance sees and is seen by nobody else. Every player always
     * sees themselves.
     */
    public synchronized boolean playersMaySee(long viewerUserId, long subjectUserId) {
        if (viewerUserId == subjectUserId) {
            return true;
        }
        return !bossInstanceActive(viewerUserId) && !bossInstanceActive(subjectUserId);
    }

    private int scopedProjectileCount(long scopeUserId) {
        int count = 0;
        for (ProjectileRuntime projectile : projectiles.values()) {
            if (projectile.scopeUserId == scopeUserId) {
                count++;
            }
        }
        return count;
    }

    /**
     * Empty slots are left out. The carried stack and crafting grid are saved as extra CARRIED and
     * CRAFTING areas, so restoreDatabasePlayer can rebuild the screen.
     */
    private UserDatabase.PersistedPlayer databasePlayerFor(PlayerRuntime player) {
        PlayerHunger.Snapshot hunger = player.hunger.snapshot();
        InventoryScreenController.TransientState transientState = player.screen.snapshotTransientState();
        PersistedSurvivalState survival = survivalPersistenceFor(player);
        UserDatabase.PlayerState state = new UserDatabase.PlayerState(player.profile.userId(),
                player.stateRevision,
                player.lastProcessedActionId,
                player.ackPoseSequence,
                player.inventoryRevision,
                player.x,
                player.y,
                player.z,
                player.yaw,
                player.pitch,
                player.health,
                MAX_HEALTH,
                hunger.current(),
                20,
                hunger.drainAccumulator(),
                hunger.effectAccumulator(),
                hunger.lastAteAtSeconds(),
                player.inventory.hotbar().selectedSlot(),
                transientState.craftingColumns(),
                transientState.craftingRows(),
                new UserDatabase.PlayerSurvivalState(
                        survival.burnDurationTicksRemaining(),
                        survival.burnDamageTicksRemaining(),
                        survival.airTicks(),
                        survival.drownDamageTicksRemaining(),
                        survival.airborne(),
                        survival.airborneElapsedTicks(),
                        survival.airborneStartedY(),
                        survival.fallPeakY()));
        List<UserDatabase.PlayerInventorySlot> persistedSlots = new ArrayList<>();
        for (Inventory.SlotState slot : player.inventory.orderedSlots()) {
            if (slot.stack().isEmpty()) {
                continue;
            }
            persistedSlots.add(new UserDatabase.PlayerInventorySlot(
                    UserDatabase.PlayerInventoryArea.valueOf(slot.area().name()),
                    slot.slot(), slot.stack().item(), slot.stack().count()));
        }
        if (!transientState.carriedStack().isEmpty()) {
            persistedSlots.add(new UserDatabase.PlayerInventorySlot(
                    UserDatabase.PlayerInventoryArea.CARRIED,
                    0, transientState.carriedStack().item(),
                    transientState.carriedStack().count()));
        }
        for (int slot = 0; slot < transientState.craftingSlots().size(); slot++) {
            ItemStack stack = transientState.craftingSlots().get(slot);
            if (!stack.isEmpty()) {
                persistedSlots.add(new UserDatabase.PlayerInventorySlot(
                        UserDatabase.PlayerInventoryArea.CRAFTING,
                        slot, stack.item(), stack.count()));
            }
        }
        return new UserDatabase.PersistedPlayer(state, persistedSlots);
    }

    private void restoreDatabasePlayer(PlayerRuntime player,
                                       UserDatabase.PersistedPlayer persisted) {
        UserDatabase.PlayerState state = persisted.state();
        // A saved state is accepted only if its health and hunger maximums are 20, matching this
        // simulation.
        if (state.maxHealth() != MAX_HEALTH
                || state.maxHunger() != 20) {
            throw new IllegalArgumentException("Persisted player meters do not match this simulation version");
        }
        if (!PlayableWorldBounds.containsPose(state.x(), state.y(), state.z())) {
            throw new IllegalArgumentException("Persisted pose is outside the playable world");
        }
        // The crafting grid is sized from the saved columns and rows and filled with empty stacks.
        // Saved crafting slots beyond it throw.
        int craftingSize = state.craftingColumns() * state.craftingRows();
        List<ItemStack> crafting = new ArrayList<>(craftingSize);
        for (int slot = 0; slot < craftingSize; slot++) {
            crafting.add(ItemStack.empty());
        }
        ItemStack carried = ItemStack.empty();
        for (UserDatabase.PlayerInventorySlot slot : persisted.inventory()) {
            ItemStack stack = new ItemStack(slot.item(), slot.count());
            switch (slot.area()) {
                case HOTBAR -> player.inventory.setHotbarSlot(slot.slotIndex(), stack);
                case INVENTORY -> player.inventory.setInventorySlot(slot.slotIndex(), stack);
                case AMMO -> player.inventory.setAmmoSlot(stack);
                case ARMOR -> player.inventory.setArmorSlot(slot.slotIndex(), stack);
                case CARRIED -> carried = stack;
                case CRAFTING -> {
                    if (slot.slotIndex() >= craftingSize) {
                        throw new IllegalArgumentException(
                                "Persisted crafting slot is outside the active grid");
                    }
                    crafting.set(slot.slotIndex(), stack);
                }
            }
        }
        // Counters are restored exactly, so actions and poses the client sends later keep counting
        // from the saved numbers.
        player.inventory.hotbar().selectSlot(state.selectedHotbarSlot());
        player.screen.restoreTransientState(new InventoryScreenController.TransientState(
                carried, state.craftingColumns(), state.craftingRows(), crafting));
        player.x = state.x();
        player.y = state.y();
        player.z = state.z();
        player.yaw = normalizeYaw(state.yaw());
        player.pitch = state.pitch();
        player.health = state.health();
        player.hunger.restore(state.hungerSnapshot());
        player.stateRevision = state.stateRevision();
        player.lastProcessedActionId = state.lastProcessedActionId();
        player.ackPoseSequence = state.ackPoseSequence();
        player.inventoryRevision = state.inventoryRevision();
        // Pose authority is reset before survival is restored. restoreSurvival may then override
        // the airborne state it computed.
        resetPoseAuthority(player);
        UserDatabase.PlayerSurvivalState survival = state.survival();
        restoreSurvival(player, new PersistedSurvivalState(
                survival.burnDurationTicksRemaining(),
                survival.burnDamageTicksRemaining(),
                survival.airTicks(),
                survival.drownDamageTicksRemaining(),
                survival.airborne(),
                survival.airborneElapsedTicks(),
                survival.airborneStartedY(),
                survival.fallPeakY()));
    }

    /**
     * Applies a PersistedPlayerState. Unlike restoreDatabasePlayer it leaves the action and pose
     * counters at zero and raises stateRevision.
     */
    private void restorePlayer(PlayerRuntime player, PersistedPlayerState persisted) {
        // Validate before mutating so corrupt persistence cannot partially restore a player.
        if (!PlayableWorldBounds.containsPose(persisted.x, persisted.y, persisted.z)) {
            throw new IllegalArgumentException("Persisted pose is outside the playable world");
        }
        player.x = persisted.x;
        player.y = persisted.y;
        player.z = persisted.z;
        player.yaw = normalizeYaw(persisted.yaw);
        player.pitch = persisted.pitch;
        player.health = persisted.health;
        player.hunger.restore(persisted.hunger);
        player.inventory.restoreState(persisted.inventory);
        player.screen.restoreTransientState(persisted.transientState);
        player.inventoryRevision = persisted.inventoryRevision;
        player.stateRevision += 1L;
        resetPoseAuthority(player);
        restoreSurvival(player, persisted.survival);
    }

    /**
     * Rebuilds timers on top of the current tick and checks that the restored pose is one the
     * player can stand in. Unsupported or blocked poses are dropped to the landing below or moved
     * to spawn, with fall damage when the player was airborne.
     */
    private void restoreSurvival(PlayerRuntime player, PersistedSurvivalState persisted) {
        player.airTicks = persisted.airTicks;
        // Keep the exact remaining cadence across restarts without persisting scheduler-only state.
        player.nextDrownDamageTick = persisted.airTicks == 0
                ? serverTick + persisted.drownDamageTicksRemaining
                : -1L;
        // Saved with 6 ticks of burn left, the burn ends at tick + 5, and the next burn damage
        // comes when its saved count runs out.
        if (persisted.burnDurationTicksRemaining > 0) {
            player.burningUntilTick = serverTick + persisted.burnDurationTicksRemaining - 1L;
            player.nextBurnDamageTick = serverTick + persisted.burnDamageTicksRemaining;
        } else {
            player.burningUntilTick = NOT_BURNING_TICK;
            player.nextBurnDamageTick = -1L;
        }
        BossInstanceRuntime instance = instanceFor(player);
        // A pose is unsafe when it has neither support nor water or a ladder, or when the body
        // overlaps solid blocks. Admins in fly mode are exempt.
        boolean unsafeRestoredPose = !mayUseFlyOverride(player) && (
                !poseHasGroundSupport(instance, player.x, player.y, player.z)
                && !poseTouchesWaterOrLadder(instance, player.x, player.y, player.z)
                || !bodyClear(instance, player.x, player.y, player.z));
        if (unsafeRestoredPose) {
            float landingEyeY = reconnectLandingEyeY(player, instance);
            if (!Float.isFinite(landingEyeY)) {
                // No safe landing below the restored pose: move the player to spawn.
                float fallPeakY = Math.max(persisted.fallPeakY, player.y);
                initializeSpawn(player);
                applyReconnectFallDamage(player, persisted.airborne, fallPeakY);
                return;
            }
            // Drop the player onto the landing found below the restored pose.
            float fallPeakY = Math.max(persisted.fallPeakY, player.y);
            player.y = landingEyeY;
            // The normal landing probe recomputes the footing-sensitive state.
            resetPoseAuthority(player);
            applyReconnectFallDamage(player, persisted.airborne, fallPeakY);
        } else {
            player.airborne = false;
            player.airborneStartedTick = serverTick;
            player.airborneStartedNanos = UNINITIALIZED_NANOS;
            player.airborneElapsedTicks = 0L;
            player.airborneStartedY = player.y;
            player.fallPeakY = player.y;
            // Never turn unknown jump intent into retroactive free fall damage on reconnect.
            player.airborneFallOnly = false;
        }
    }

    /**
     * Fall damage on reconnect applies only if the player was saved airborne, and can kill, which
     * leads to respawn.
     */
    private void applyReconnectFallDamage(PlayerRuntime player, boolean wasAirborne, float fallPeakY) {
        if (!wasAirborne) {
            return;
        }
        int damage = fallDamage(fallPeakY, player.y);
        if (damage <= 0) {
            return;
        }
        player.health = Math.max(0, player.health - damage);
        player.stateRevision += 1L;
        if (player.health <= 0) {
            respawn(player);
        }
    }

    private float reconnectLandingEyeY(PlayerRuntime player, BossInstanceRuntime instance) {
        int blockX = ElroLia.worldToBlock(player.x);
        int blockZ = ElroLia.worldToBlock(player.z);
        // A reconnecting falling player must land on the terrain for its restored side of the
        // boss-instance boundary, not on the other copy at the same world coordinate.
        ElroLia landingWorld = worldForBlock(instance, blockX, blockZ);
        float candidate = landingWorld.walkEyeHeightAtOrBelow(player.x, player.z, player.y);
        // A landing more than 0.44 above the restored pose, out of bounds, blocked or without
        // support is refused, and NaN tells the caller to use spawn.
        if (candidate > player.y + 0.44F
                || !PlayableWorldBounds.containsPose(player.x, candidate, player.z)
                || !bodyClear(instance, player.x, candidate, player.z)
                || !poseHasGroundSupport(instance, player.x, candidate, player.z)) {
            return Float.NaN;
        }
        return candidate;
    }

    /**
     * Forces a chest block at (0, canonical y, 3) even if generation put something else there,
     * then stocks it.
     */
    private void createStarterChest() {
        int y = StarterChestPolicy.canonicalY(world);
        Cell cell = new Cell(0, y, 3);
        if (world.blockAt(cell.x, cell.y, cell.z) != ElroLia.Block.CHEST) {
            world.applyAuthoritativeBlockState(cell.x, cell.y, cell.z, ElroLia.Block.CHEST, 0, 0);
        }
        ChestRuntime chest = new ChestRuntime(CHEST_SLOTS);
        stockStarterChest(chest.slots);
        chests.put(cell, chest);
    }

    /**
     * Seven fixed stacks come first, then one of every non-flower inventory item until the 50
     * slots are full.
     */
    private void stockStarterChest(ItemStack[] slots) {
        int slot = 0;
        slots[slot++] = new ItemStack(ItemType.WOOD_PICK, 1);
        slots[slot++] = new ItemStack(ItemType.BOW, 1);
        slots[slot++] = new ItemStack(ItemType.ARROW, 64);
        slots[slot++] = new ItemStack(ItemType.WOOD, 50);
        slots[slot++] = new ItemStack(ItemType.STICK, 50);
        slots[slot++] = new ItemStack(ItemType.LADDER, 50);
        slots[slot++] = new ItemStack(ItemType.MAGICAL_ARROW, 1);
        for (int index = 0; index < ItemType.inventoryItemCount() && slot < slots.length; index++) {
            ItemType item = ItemType.inventoryItemAt(index);
            if (!item.isEmpty() && !item.isFlower()) {
                slots[slot++] = new ItemStack(item, 1);
            }
        }
    }

    /**
     * Nothing else takes an id before these run, so the mobs get ids 1 to 5: two pigs, two
     * chickens and a firefly, with health 4, 4, 3, 3 and 1.
     */
    private void createInitialEntities() {
        addMob(AuthProtocol.EntityKind.PIG, 8, 7, 4);
        addMob(AuthProtocol.EntityKind.PIG, -9, 10, 4);
        addMob(AuthProtocol.EntityKind.CHICKEN, 11, -7, 3);
        addMob(AuthProtocol.EntityKind.CHICKEN, -12, -8, 3);
        addMob(AuthProtocol.EntityKind.FIREFLY, 5, -14, 1);
    }

    private BossInstanceRuntime createBossInstance(long ownerUserId) {
        // Each player gets a private copy of the terrain, generated from the world seed, with its own boss.
        ElroLia terrain = new ElroLia(seed);
        // The boss stands on the highest solid block of column (0, −300) with 120 health, and its
        // timers count from the current tick.
        terrain.restrictWaterFlowToBossInstance();
        float bossX = ElroLia.blockCenterToWorld(0);
        float bossZ = ElroLia.blockCenterToWorld(-300);
        int bossGround = terrain.highestSolidYAt(0, -300);
        BossRuntime boss = new BossRuntime(bossX, ElroLia.blockTopToWorld(bossGround), bossZ, 120,
                serverTick);
        return new BossInstanceRuntime(ownerUserId, terrain, boss);
    }

    /**
     * Creates the instance on first use, generating its terrain, so even read-like callers can
     * create one. scopeUserId and bossInstanceActive use plain lookups instead.
     */
    private BossInstanceRuntime instanceFor(PlayerRuntime player) {
        return bossInstances.computeIfAbsent(player.profile.userId(), this::createBossInstance);
    }

    private void activateRestoredBossInstance(PlayerRuntime player) {
        BossInstanceRuntime instance = instanceFor(player);
        if (database != null && !instance.unlockArrowGranted) {
            // Grant the unlock arrow once; retried on later sessions while the inventory has no room.
            int leftover = player.inventory.insertIntoPlayerSlots(ItemType.MAGICAL_ARROW, 1);
            // The arrow counts as granted only once it fits completely.
            if (leftover == 0) {
                instance.unlockArrowGranted = true;
                instance.stateRevision++;
                markInventoryChanged(player);
            }
        }
        boolean inside = BossInstanceBoundary.containsPoint(player.x, player.z);
        if (inside && !instance.unlocked) {
            // A player inside the boundary without boss access goes back to spawn.
            initializeSpawn(player);
            inside = false;
        }
        // Called after any restore, so the final position decides whether the instance starts
        // active.
        setBossInstanceActive(instance, inside);
    }

    /**
     * Uses a plain lookup, so disconnecting never creates an instance.
     */
    private void deactivateBossInstance(long userId) {
        BossInstanceRuntime instance = bossInstances.get(userId);
        if (instance != null) {
            setBossInstanceActive(instance, false);
        }
    }

    /**
     * Changes only on a real transition, and each transition bumps the instance's stateRevision.
     */
    private void setBossInstanceActive(BossInstanceRuntime instance, boolean active) {
        if (instance.active == active) {
            return;
        }
        instance.active = active;
        instance.stateRevision++;
        if (active) {
            // Force a fresh terrain snapshot for the newly active instance.
            instance.lastTerrainSnapshotTick = -1L;
        }
        // Only an alive, idle boss is delayed. Math.max keeps a later activation tick that is
        // already set.
        if (active && instance.boss != null
                && instance.boss.health > 0 && (instance.boss.flags & BOSS_FLAG_AGGRO) == 0) {
            // Delay the boss's activation while the owner enters.
            instance.boss.activationTick = Math.max(instance.boss.activationTick, serverTick + BOSS_SPAWN_DELAY_TICKS);
        }
    }

    private void unlockBossInstance(BossInstanceRuntime instance) {
        if (instance.unlocked) {
            return;
        }
        instance.unlocked = true;
        instance.stateRevision++;
    }

    /**
     * Scope is the user's own id only while their instance is active, otherwise 0 for the shared
     * world. The plain lookup never creates an instance.
     */
    private long scopeUserId(PlayerRuntime player) {
        BossInstanceRuntime instance = bossInstances.get(player.profile.userId());
        return instance != null && instance.active ? player.profile.userId() : 0L;
    }

    private ElroLia worldFor(PlayerRuntime player) {
        BossInstanceRuntime instance = instanceFor(player);
        return instance.active ? instance.terrain : world;
    }

    /**
     * A projectile uses the instance terrain when an instance exists for its scope, otherwise the
     * shared world.
     */
    private ElroLia worldForProjectile(ProjectileRuntime projectile) {
        BossInstanceRuntime instance = bossInstances.get(projectile.scopeUserId);
        return instance == null ? world : instance.terrain;
    }

    /** Whether the block column lies on the same side of the boss-instance boundary as the player's active world. */
    private boolean cellMatchesPlayerScope(PlayerRuntime player, int blockX, int blockZ) {
        return instanceFor(player).active == BossInstanceBoundary.containsBlockColumn(blockX, blockZ);
    }

    private WaterFlowScheduler waterSchedulerFor(PlayerRuntime player) {
        BossInstanceRuntime instance = instanceFor(player);
        return instance.active ? instance.waterFlowScheduler : waterFlowScheduler;
    }

    /**
     * Each terrain change raises both revisions and drops both terrain caches, so the next
     * snapshot or export rebuilds from the live overrides.
     */
    private void markInstanceTerrainChanged(BossInstanceRuntime instance) {
        instance.terrainRevision++;
        instance.stateRevision++;
        instance.cachedTerrainRevision = -1L;
        instance.cachedPersistenceTerrainRevision = -1L;
    }

    /**
     * 20,000 overrides while the boss is alive, 100,000 once it is dead or gone.
     */
    private int instanceTerrainMutationLimit(BossInstanceRuntime instance) {
        // Lower limit while the boss is present and alive.
        BossRuntime boss = instance.boss;
        return boss != null && boss.present && boss.health > 0
                ? INSTANCE_LIVE_TERRAIN_OVERRIDE_LIMIT
                : INSTANCE_LIVE_TERRAIN_OVERRIDE_LIMIT + INSTANCE_DEATH_TERRAIN_OVERRIDE_RESERVE;
    }

    private boolean instanceTerrainHasCapacity(BossInstanceRuntime instance) {
        return instance.terrain.bossInstanceBlockOverrideCount() < instanceTerrainMutationLimit(instance);
    }

    /**
     * Plain lookup: a user without an instance reads as inactive.
     */
    public synchronized boolean bossInstanceActive(long userId) {
        BossInstanceRuntime instance = bossInstances.get(userId);
        return instance != null && instance.active;
    }

    /**
     * A mob is centred on its block and stands on the highest solid block there. Fireflies start 4
     * units higher.
     */
    private void addMob(AuthProtocol.EntityKind kind, int blockX, int blockZ, int health) {
        float x = ElroLia.blockCenterToWorld(blockX);
        float z = ElroLia.blockCenterToWorld(blockZ);
        int ground = world.highestSolidYAt(blockX, blockZ);
        float y = ElroLia.blockTopToWorld(ground);
        if (kind == AuthProtocol.EntityKind.FIREFLY) {
            y += 4.0F;
        }
        MobRuntime mob = new MobRuntime(allocateEntityId(), kind, x, y, z, health, serverTick);
        mobs.put(mob.id, mob);
    }
    /**
     * Spawn is block column (0, 0) at walking eye height, facing yaw −90 with a slight downward
     * pitch. Pose authority is reset so movement checks start from here.
     */
    private void initializeSpawn(PlayerRuntime player) {
        player.x = ElroLia.blockCenterToWorld(0);
        player.z = ElroLia.blockCenterToWorld(0);
        player.y = world.walkEyeHeightAt(player.x, player.z);
        player.yaw = -90.0F;
        player.pitch = -8.0F;
        resetPoseAuthority(player);
    }

    /** Starts the authoritative movement budget from the player's current pose. */
    private void resetPoseAuthority(PlayerRuntime player) {
        // Credit starts at zero and uninitialised, so the next pose refills it from scratch based
        // on tick time.
        player.poseBudgetTick = serverTick;
        player.poseBudgetOriginY = player.y;
        player.lastPoseAcceptedTick = serverTick;
        player.lastPoseAcceptedNanos = UNINITIALIZED_NANOS;
        player.poseMovementBudgetInitialized = false;
        player.poseMovementBudgetUpdatedNanos = 0L;
        player.poseMovementCredit = 0.0F;
        BossInstanceRuntime instance = instanceFor(player);
        // A player without support who is not in water or on a ladder starts airborne, and a fresh
        // airborne state is fall-only, so they cannot rise.
        player.airborne = !mayUseFlyOverride(player)
                && !poseHasGroundSupport(instance, player.x, player.y, player.z)
                && !poseTouchesWaterOrLadder(instance, player.x, player.y, player.z);
        player.airborneStartedTick = serverTick;
        player.airborneStartedNanos = UNINITIALIZED_NANOS; // sentinel until a real sample arrives
        player.airborneElapsedTicks = 0L;
        player.airborneStartedY = player.y;
        player.fallPeakY = player.y;
        player.airborneFallOnly = player.airborne;
    }

    /**
     * Closes any open chest or campfire and forces the screen back to an empty 2x2 personal grid.
     * Carried and grid items go back into the inventory, and anything that does not fit is
     * dropped. The revision rises for an inventory change, or just stateRevision when only the
     * screen closed.
     */
    private void closeContainer(PlayerRuntime player) {
        InventoryFingerprint before = fingerprint(player);
        boolean hadOpenContainer = player.openContainerKind != AuthProtocol.ContainerKind.NONE;
        player.screen.closeChest();
        player.screen.closeCampfire();
        player.openContainerKind = AuthProtocol.ContainerKind.NONE;
        player.openContainerCell = null;
        InventoryScreenController.TransientState transientState = player.screen.snapshotTransientState();
        // A 3x3 grid left from a workbench must be shrunk even when it holds no items.
        boolean needsPersonalGrid = transientState.craftingColumns() != 2 || transientState.craftingRows() != 2;
        boolean hasTransientItems = !transientState.carriedStack().isEmpty()
                || transientState.craftingSlots().stream().anyMatch(stack -> !stack.isEmpty());
        if (needsPersonalGrid || hasTransientItems) {
            // The grid is emptied first, then each captured stack is inserted back, so returned
            // items land in the inventory and not in the old grid.
            player.screen.restoreTransientState(emptyPersonalCraftingState());
            returnTransientStack(player, transientState.carriedStack());
            for (ItemStack stack : transientState.craftingSlots()) {
                returnTransientStack(player, stack);
            }
        }
        if (!before.equals(fingerprint(player))) {
            markInventoryChanged(player);
        } else if (hadOpenContainer || needsPersonalGrid) {
            player.stateRevision++;
        }
    }

    /**
     * Removes the runtime and closes every screen open on that cell. The loop checks only the
     * cell, so any container kind open there is closed.
     */
    private void removeChest(Cell cell) {
        ChestRuntime removed = chests.remove(cell);
        if (removed == null) {
            return;
        }
        for (PlayerRuntime player : players.values()) {
            if (cell.equals(player.openContainerCell)) {
                closeContainer(player);
            }
        }
    }

    /**
     * Returns the removed runtime so the caller can drop its contents. Viewers are closed first,
     * which returns their screen items.
     */
    private CampfireRuntime removeCampfire(Cell origin) {
        CampfireRuntime removed = campfires.remove(origin);
        if (removed == null) return null;
        for (PlayerRuntime player : players.values()) {
            if (player.openContainerKind == AuthProtocol.ContainerKind.CAMPFIRE
                    && origin.equals(player.openContainerCell)) closeContainer(player);
        }
        return removed;
    }

    /**
     * Only workbench screens at that exact cell are closed; workbenches have no runtime to remove.
     */
    private void invalidateWorkbench(Cell cell) {
        for (PlayerRuntime player : players.values()) {
            if (player.openContainerKind == AuthProtocol.ContainerKind.WORKBENCH
                    && cell.equals(player.openContainerCell)) closeContainer(player);
        }
    }

    /**
     * Closes an open container when its block is gone, its runtime is missing, the player is out
     * of reach or on the other side of the boundary. A campfire counts as in reach if any of its
     * four cells is. With nothing open, a leftover 3x3 grid is closed too.
     */
    private void reconcileOpenContainer(PlayerRuntime player) {
        if (player.openContainerKind == AuthProtocol.ContainerKind.CHEST) {
            Cell cell = player.openContainerCell;
            if (cell == null || world.blockAt(cell.x, cell.y, cell.z) != ElroLia.Block.CHEST
                    || !cellMatchesPlayerScope(player, cell.x, cell.z)
                    || !withinReach(player, cell.x, cell.y, cell.z) || !chests.containsKey(cell)) closeContainer(player);
            return;
        }
        if (player.openContainerKind == AuthProtocol.ContainerKind.CAMPFIRE) {
            Cell origin = player.openContainerCell;
            if (origin == null || !isCompleteCampfireAt(origin)
                    || !withinReachOfCampfire(player, origin) || !campfires.containsKey(origin)) closeContainer(player);
            return;
        }
        if (player.openContainerKind == AuthProtocol.ContainerKind.WORKBENCH) {
            Cell cell = player.openContainerCell;
            if (cell == null || world.blockAt(cell.x, cell.y, cell.z) != ElroLia.Block.WORKBENCH
                    || !cellMatchesPlayerScope(player, cell.x, cell.z) || !withinReach(player, cell.x, cell.y, cell.z)) {
                closeContainer(player);
            }
            return;
        }
        InventoryScreenController.TransientState transientState = player.screen.snapshotTransientState();
        if (transientState.craftingColumns() == 3 || transientState.craftingRows() == 3) closeContainer(player);
    }

    /**
     * Same tests as the workbench branch of reconcileOpenContainer, without closing anything. 3x3
     * crafting is allowed only while they hold.
     */
    private boolean hasValidOpenWorkbench(PlayerRuntime player) {
        Cell cell = player.openContainerCell;
        return player.openContainerKind == AuthProtocol.ContainerKind.WORKBENCH && cell != null
                && world.blockAt(cell.x, cell.y, cell.z) == ElroLia.Block.WORKBENCH
                && cellMatchesPlayerScope(player, cell.x, cell.z) && withinReach(player, cell.x, cell.y, cell.z);
    }

    private InventoryScreenController.TransientState emptyPersonalCraftingState() {
        int size = 4;
        ArrayList<ItemStack> slots = new ArrayList<>(size);
        for (int slot = 0; slot < size; slot++) slots.add(ItemStack.empty());
        return new InventoryScreenController.TransientState(ItemStack.empty(), 2, 2, slots);
    }

    /**
     * Leftover that does not fit becomes drops, one per full stack or part stack: 70 items with a
     * stack size of 64 need (70 + 63) / 64 = 2 drops. If that room is missing, the call throws
     * instead of losing items.
     */
    private void returnTransientStack(PlayerRuntime player, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;
        int leftover = player.inventory.insertIntoPlayerSlots(stack.item(), stack.count());
        if (leftover <= 0) return;
        int requiredDrops = (leftover + stack.item().maxStackSize() - 1) / stack.item().maxStackSize();
        if (drops.size() + requiredDrops > MAX_GLOBAL_DROPS
                || scopedDropCount(scopeUserId(player)) + requiredDrops > dropLimitFor(player)) {
            throw new IllegalStateException("Drop capacity cannot safely return crafting items");
        }
        spawnDrop(stack.item(), leftover, player.x, player.y - 1.49175f, player.z,
                0f, 1.5f, 0f, 0, player.profile.userId());
    }

    private int openWorkbenchCountExcluding(PlayerRuntime excluded) {
        int count = 0;
        for (PlayerRuntime candidate : players.values()) {
            if (candidate != excluded
                    && candidate.openContainerKind == AuthProtocol.ContainerKind.WORKBENCH) count++;
        }
        return count;
    }

    /**
     * Each open workbench holds back 10 shared entries: with three open, ordinary drops are capped
     * at 512 − 30 = 482, never below 0.
     */
    private int ordinaryDropLimit() {
        long reserved = 0L;
        for (PlayerRuntime player : players.values()) {
            if (player.openContainerKind == AuthProtocol.ContainerKind.WORKBENCH) reserved += WORKBENCH_RETURN_DROP_RESERVE;
        }
        return (int) Math.max(0L, MAX_SHARED_DROPS - Math.min(MAX_SHARED_DROPS, reserved));
    }

    private int dropLimitFor(PlayerRuntime player) {
        return scopeUserId(player) == 0L ? ordinaryDropLimit() : MAX_DROPS_PER_INSTANCE;
    }

    /**
     * Linear scan over all drops, run on each capacity check.
     */
    private int scopedDropCount(long scopeUserId) {
        int count = 0;
        for (DropRuntime drop : drops.values()) if (drop.scopeUserId == scopeUserId) count++;
        return count;
    }

    /**
     * Null when no chest is open, or when the chest runtime has been removed.
     */
    private ChestRuntime openChest(PlayerRuntime player) {
        if (player.openContainerKind != AuthProtocol.ContainerKind.CHEST
                || player.openContainerCell == null) return null;
        return chests.get(player.openContainerCell);
    }

    private CampfireRuntime openCampfire(PlayerRuntime player) {
        if (player.openContainerKind != AuthProtocol.ContainerKind.CAMPFIRE
                || player.openContainerCell == null) return null;
        return campfires.get(player.openContainerCell);
    }

    /**
     * Out-of-range slots and a missing campfire read as empty.
     */
    private static ItemStack campfireStack(CampfireRuntime campfire, int slot) {
        return campfire == null || slot < 0 || slot >= 3
                ? ItemStack.empty() : campfire.station.slots()[slot];
    }

    private static void setCampfireStack(CampfireRuntime campfire, int slot, ItemStack stack) {
        if (campfire == null || slot < 0 || slot >= 3) return;
        campfire.station.slots()[slot] = stack == null ? ItemStack.empty() : stack;
    }

    /**
     * Takes a whole stack, or one item with single, from the named slot, and writes back what
     * ItemStack.remove leaves. The NONE area takes from the carried stack through the screen.
     */
    private ItemStack takeForDrop(PlayerRuntime player, AuthProtocol.InventoryArea area,
            int slot, boolean single) {
        if (area == AuthProtocol.InventoryArea.NONE) return player.screen.takeCarriedForDrop(single);
        ItemStack stack = stackAt(player, area, slot);
        if (stack.isEmpty()) return ItemStack.empty();
        int amount = single ? 1 : stack.count();
        setStackAt(player, area, slot, stack.remove(amount));
        return new ItemStack(stack.item(), amount);
    }

    /**
     * The crafting result always reads as empty here; results are produced only through screen
     * clicks.
     */
    private ItemStack stackAt(PlayerRuntime player, AuthProtocol.InventoryArea area, int slot) {
        return switch (area) {
            case NONE -> player.screen.carriedStack();
            case CRAFTING -> player.screen.craftingGrid().stackAt(slot);
            case CRAFTING_RESULT -> ItemStack.empty();
            case INVENTORY -> player.inventory.stackForInventorySlot(slot);
            case HOTBAR -> player.inventory.stackForHotbarSlot(slot);
            case AMMO -> player.inventory.ammoStack();
            case ARMOR -> player.inventory.armorStack(slot);
            case CHEST -> {
                ChestRuntime chest = openChest(player);
                yield chest != null && slot >= 0 && slot < chest.slots.length ? chest.slots[slot] : ItemStack.empty();
            }
            case COOKING_FUEL -> campfireStack(openCampfire(player), 0);
            case COOKING_INPUT -> campfireStack(openCampfire(player), 1);
            case COOKING_OUTPUT -> campfireStack(openCampfire(player), 2);
        };
    }

    /**
     * Writes to NONE and the crafting result are ignored, as are chest and campfire writes when no
     * matching container is open.
     */
    private void setStackAt(PlayerRuntime player, AuthProtocol.InventoryArea area,
            int slot, ItemStack stack) {
        switch (area) {
            case NONE, CRAFTING_RESULT -> {}
            case CRAFTING -> player.screen.craftingGrid().setStackAt(slot, stack);
            case INVENTORY -> player.inventory.setInventorySlot(slot, stack);
            case HOTBAR -> player.inventory.setHotbarSlot(slot, stack);
            case AMMO -> player.inventory.setAmmoSlot(stack);
            case ARMOR -> player.inventory.setArmorSlot(slot, stack);
            case CHEST -> {
                ChestRuntime chest = openChest(player);
                if (chest != null && slot >= 0 && slot < chest.slots.length) chest.slots[slot] = stack;
            }
            case COOKING_FUEL -> setCampfireStack(openCampfire(player), 0, stack);
            case COOKING_INPUT -> setCampfireStack(openCampfire(player), 1, stack);
            case COOKING_OUTPUT -> setCampfireStack(openCampfire(player), 2, stack);
        }
    }

    /**
     * Returns an error message or null. A 3x3 grid can be used only with a valid open workbench,
     * so a player who walked away cannot craft with it.
     */
    private String validateInventoryAreaAccess(PlayerRuntime player,
            AuthProtocol.InventoryArea area, int slot) {
        return switch (area) {
            case NONE -> slot == -1 ? null : "Invalid empty inventory area";
            case CRAFTING -> slot >= player.screen.craftingGrid().size()
                    ? "Crafting slot is not in the active grid"
                    : player.screen.craftingGrid().columns() == 3 && !hasValidOpenWorkbench(player)
                    ? "A nearby open workbench is required for 3x3 crafting" : null;
            case CRAFTING_RESULT -> slot != 0 ? "Invalid crafting result slot"
                    : player.screen.craftingGrid().columns() == 3 && !hasValidOpenWorkbench(player)
                    ? "A nearby open workbench is required for 3x3 crafting" : null;
            case INVENTORY -> slot < 27 ? null : "Invalid inventory slot";
            case HOTBAR -> slot < HOTBAR_SLOTS ? null : "Invalid hotbar slot";
            case AMMO -> slot == 0 ? null : "Invalid ammo slot";
            case ARMOR -> slot < 4 ? null : "Invalid armor slot";
            case CHEST -> {
                ChestRuntime chest = openChest(player);
                yield chest != null && slot < chest.slots.length ? null
                        : "No matching chest slot is open";
            }
            case COOKING_FUEL, COOKING_INPUT, COOKING_OUTPUT -> {
                CampfireRuntime campfire = openCampfire(player);
                yield campfire != null && slot == 0 ? null : "No matching campfire slot is open";
            }
        };
    }

    /**
     * Areas are converted by enum name, so the wire and inventory enums must keep matching names.
     */
    private InventorySlotRef.Area toInventoryArea(AuthProtocol.InventoryArea area) {
        return InventorySlotRef.Area.valueOf(area.name());
    }

    private AuthProtocol.InventoryArea toWireArea(InventorySlotRef.Area area) {
        return AuthProtocol.InventoryArea.valueOf(area.name());
    }

    /**
     * DROP_ITEM with a right-click bit, or any action carrying bit 16, is rejected. Clicks may
     * carry only the right-click and shift-click bits.
     */
    private String validateFlags(AuthProtocol.GameAction action) {
        if ((action.flags() & ~KNOWN_ACTION_FLAGS) != 0) return "Action includes unknown flags";
        int allowed = switch (action.kind()) {
            case INVENTORY_CLICK -> FLAG_RIGHT_CLICK | FLAG_SHIFT_CLICK;
            case DROP_ITEM -> FLAG_SINGLE_ITEM;
            case ADMIN_FLY -> FLAG_ENABLED;
            default -> 0;
        };
        return (action.flags() & ~allowed) == 0 ? null : "Flags are not valid for this action";
    }

    /**
     * The switch covers every action kind, so adding a kind forces a decision here at compile
     * time.
     */
    private boolean requiresInventoryRevision(AuthProtocol.ActionKind kind) {
        return switch (kind) {
            case SELECT_HOTBAR, INVENTORY_CLICK, INVENTORY_CLOSE, DROP_ITEM,
                    PLACE_BLOCK, USE_BUCKET, BOW_DRAW, BOW_RELEASE, MELEE_ATTACK, EAT_HELD,
                    START_BREAK, FINISH_BREAK -> true;
            case OPEN_CONTAINER, CANCEL_BREAK,
                    ADMIN_DAY, ADMIN_NIGHT, ADMIN_FLY -> false;
        };
    }

    private boolean interruptsBlockBreak(AuthProtocol.ActionKind kind) {
        return switch (kind) {
            case INVENTORY_CLICK, INVENTORY_CLOSE, OPEN_CONTAINER, DROP_ITEM, SELECT_HOTBAR,
                    BOW_DRAW, BOW_RELEASE, MELEE_ATTACK, EAT_HELD,
                    PLACE_BLOCK, USE_BUCKET, ADMIN_FLY -> true;
            case START_BREAK, CANCEL_BREAK, FINISH_BREAK, ADMIN_DAY, ADMIN_NIGHT -> false;
        };
    }

    /**
     * Same yaw and pitch convention as direction(). waterBlocksRay decides whether water stops the
     * ray.
     */
    private VoxelInteractionRaycaster.Hit firstInteractionHit(PlayerRuntime player, boolean waterBlocksRay) {
        float yawRad = (float) Math.toRadians(player.yaw);
        float pitchRad = (float) Math.toRadians(player.pitch);
        float cosPitch = (float) Math.cos(pitchRad);
        float dx = (float) Math.cos(yawRad) * cosPitch;
        float dy = (float) Math.sin(pitchRad);
        float dz = (float) Math.sin(yawRad) * cosPitch;
        return VoxelInteractionRaycaster.firstHit(worldFor(player),
                player.x, player.y, player.z, dx, dy, dz, INTERACTION_REACH,
                waterBlocksRay);
    }

    /**
     * Water timing runs on tick time, so it repeats the same way no matter how fast ticks really
     * run.
     */
    private double waterSimulationSeconds() {
        return serverTick * TICK_SECONDS;
    }

    /**
     * Compares against block centres with squared distances, avoiding a square root.
     */
    private boolean withinReach(PlayerRuntime player, int x, int y, int z) {
        float cx = ElroLia.blockCenterToWorld(x);
        float cy = ElroLia.blockCenterToWorld(y);
        float cz = ElroLia.blockCenterToWorld(z);
        return distanceSquared(player.x, player.y, player.z, cx, cy, cz) <= INTERACTION_REACH * INTERACTION_REACH;
    }

    /**
     * Every cell of the 2x2 must be in bounds, in reach and on the player's side of the boundary.
     */
    private boolean campfireFootprintWithinBoundsAndReach(PlayerRuntime player, int originX,
            int y, int originZ) {
        for (int x = originX; x <= originX + 1; x++) {
            for (int z = originZ; z <= originZ + 1; z++) {
                if (!PlayableWorldBounds.containsBlockCell(x, y, z) || !withinReach(player, x, y, z)
                        || !cellMatchesPlayerScope(player, x, z)) return false;
            }
        }
        return true;
    }

    private boolean campfireFootprintOccupied(PlayerRuntime actor, int originX, int y, int originZ) {
        for (int x = originX; x <= originX + 1; x++) {
            for (int z = originZ; z <= originZ + 1; z++) {
                if (occupiedByPlayer(actor, x, y, z)) return true;
            }
        }
        return false;
    }

    private boolean withinReachOfCampfire(PlayerRuntime player, Cell origin) {
        for (Cell cell : campfireFootprint(origin)) {
            if (withinReach(player, cell.x, cell.y, cell.z)) return true;
        }
        return false;
    }

    /**
     * Tracked campfires are matched first. Otherwise the four possible origins around the cell are
     * tested for a complete 2x2 made of campfire blocks. Returns null when neither finds one.
     */
    private Cell campfireOriginForCell(Cell cell) {
        for (Cell origin : campfires.keySet()) {
            if (origin.y == cell.y && cell.x >= origin.x && cell.x <= origin.x + 1
                    && cell.z >= origin.z && cell.z <= origin.z + 1) return origin;
        }
        for (int originX = cell.x - 1; originX <= cell.x; originX++) {
            for (int originZ = cell.z - 1; originZ <= cell.z; originZ++) {
                Cell candidate = new Cell(originX, cell.y, originZ);
                if (isCompleteCampfireAt(candidate)) return candidate;
            }
        }
        return null;
    }

    /**
     * Reads the shared world only, which fits campfires existing only outside instances.
     */
    private boolean isCompleteCampfireAt(Cell origin) {
        for (Cell cell : campfireFootprint(origin)) {
            if (world.blockAt(cell.x, cell.y, cell.z) != ElroLia.Block.CAMPFIRE) return false;
        }
        return true;
    }

    /**
     * The origin is the footprint's smallest x and z corner.
     */
    private static List<Cell> campfireFootprint(Cell origin) {
        return List.of(origin, new Cell(origin.x, origin.y, origin.z + 1),
                new Cell(origin.x + 1, origin.y, origin.z),
                new Cell(origin.x + 1, origin.y, origin.z + 1));
    }

    /**
     * Clears the four cells straight to air without creating edits, then removes any runtime.
     */
    private void clearCampfireFootprint(int originX, int y, int originZ) {
        Cell origin = new Cell(originX, y, originZ);
        for (Cell cell : campfireFootprint(origin)) {
            world.applyAuthoritativeBlockState(cell.x, cell.y, cell.z, ElroLia.Block.AIR, 0, 0);
        }
        removeCampfire(origin);
    }

    /**
     * Counts non-empty carried and crafting stacks of each viewer of this campfire, since removing
     * it returns those items.
     */
    private int transientDropStacksForCampfire(Cell origin) {
        int count = 0;
        for (PlayerRuntime player : players.values()) {
            if (player.openContainerKind != AuthProtocol.ContainerKind.CAMPFIRE
                    || !origin.equals(player.openContainerCell)) continue;
            InventoryScreenController.TransientState state = player.screen.snapshotTransientState();
            if (!state.carriedStack().isEmpty()) count++;
            count += (int) state.craftingSlots().stream().filter(stack -> !stack.isEmpty()).count();
        }
        return count;
    }

    private boolean mayUseFlyOverride(PlayerRuntime player) {
        return player.flyMode && player.profile.roles().contains("ADMIN");
    }

    /**
     * Fly override never covers the starter chest cell.
     */
    private boolean mayBreakInFly(PlayerRuntime player, int x, int y, int z) {
        return !StarterChestPolicy.isCanonicalCell(world, x, y, z) && mayUseFlyOverride(player);
    }

    /**
     * Sweeps x first, then z, then vertical, so a diagonal move must clear an L-shaped path. Fire
     * contact is collected from every segment that was sampled.
     */
    private MovementSweep inspectMovementSweep(BossInstanceRuntime instance, float startX,
            float startY, float startZ, float endX, float endY, float endZ,
            boolean requireBodyClear) {
        MovementSweep xSweep = inspectMovementSegment(instance, startX, startY, startZ,
                endX, startY, startZ, requireBodyClear);
        if (!xSweep.clear()) return xSweep;
        MovementSweep zSweep = inspectMovementSegment(instance, endX, startY, startZ,
                endX, startY, endZ, requireBodyClear);
        if (!zSweep.clear()) return new MovementSweep(false, xSweep.touchesFire() || zSweep.touchesFire());
        MovementSweep vertical = inspectMovementSegment(instance, endX, startY, endZ,
                endX, endY, endZ, requireBodyClear);
        return new MovementSweep(vertical.clear(),
                xSweep.touchesFire() || zSweep.touchesFire() || vertical.touchesFire());
    }

    /**
     * Samples every 0.3 units or less, both ends included: a 1.0 move takes 4 steps and 5 samples.
     * The first blocked sample stops the sweep.
     */
    private MovementSweep inspectMovementSegment(BossInstanceRuntime instance, float startX,
            float startY, float startZ, float endX, float endY, float endZ, boolean requireBodyClear) {
        float dx = endX - startX;
        float dy = endY - startY;
        float dz = endZ - startZ;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        int steps = Math.max(1, (int) Math.ceil(length / MOVEMENT_SWEEP_STEP));
        boolean touchesFire = false;
        for (int step = 0; step <= steps; step++) {
            float t = (float) step / steps;
            float x = startX + dx * t;
            float y = startY + dy * t;
            float z = startZ + dz * t;
            if (requireBodyClear && !bodyClear(instance, x, y, z)) {
                return new MovementSweep(false, touchesFire);
            }
            touchesFire |= playerTouchesFireAt(instance, x, y, z);
        }
        return new MovementSweep(true, touchesFire);
    }

    /**
     * Adds saved airborne ticks to ticks since the jump started, capped at 1200, and gives 0 when
     * not airborne.
     */
    private long currentAirborneElapsedTicks(PlayerRuntime player) {
        if (!player.airborne) return 0L;
        long currentClockTicks = Math.max(0L, serverTick - player.airborneStartedTick);
        return Math.min(MAX_PERSISTED_AIRBORNE_TICKS,
                player.airborneElapsedTicks + currentClockTicks);
    }

    /**
     * The larger of tick time and wall-clock time since the last accepted pose, so neither clock
     * can shrink the allowance.
     */
    private static float poseAuthorityElapsedSeconds(PlayerRuntime player, long nowNanos,
            long elapsedTicks) {
        float tickSeconds = elapsedTicks * TICK_SECONDS;
        if (player.lastPoseAcceptedNanos == UNINITIALIZED_NANOS) return tickSeconds;
        return Math.max(tickSeconds, boundedAuthoritySeconds(nowNanos - player.lastPoseAcceptedNanos));
    }

    /**
     * Zero until a start time has been sampled.
     */
    private static float airborneAuthorityElapsedSeconds(PlayerRuntime player, long nowNanos) {
        if (player.airborneStartedNanos == UNINITIALIZED_NANOS) return 0f;
        return boundedAuthoritySeconds(nowNanos - player.airborneStartedNanos);
    }

    /**
      * Converts elapsed nanoseconds to seconds, clamped to zero below and to the
      * airborne cap above.
      */
    private static float boundedAuthoritySeconds(long elapsedNanos) {
        // A negative elapsed time, from out-of-order clocks, counts as 0.
        float seconds = Math.max(0L, elapsedNanos) / 1_000_000_000f;
        return Math.min(currentAirborneSecondsCap(), seconds);
    }

    private static float currentAirborneSecondsCap() {
        return 60.0f;
    }

    /**
     * Moves a timestamp back by the given seconds: 0.5 s before 1,000,000,000 ns is 500,000,000
     * ns.
     */
    private static long backdatedNanos(long nowNanos, float elapsedSeconds) {
        long elapsedNanos = (long) (Math.max(0f, elapsedSeconds) * 1_000_000_000f);
        return nowNanos - elapsedNanos;
    }

    /**
     * Pose sent back to the client. The constructor refuses invalid ids, negative counters and
     * non-finite values.
     */
    public record PlayerPoseState(
            long userId,
            long acknowledgedSequence,
            long movementEpoch,
            float x,
            float y,
            float z,
            float yaw,
            float pitch
    ) {
        public PlayerPoseState {
            if (userId <= 0L || acknowledgedSequence < 0L || movementEpoch < 0L || !finite(x, y, z, yaw, pitch)) {
                throw new IllegalArgumentException("Authoritative player pose is invalid");
            }
        }
    }


    /**
     * Eye heights are in world units and one block is 2 units, so the drop is halved. Under 4
     * blocks does no damage. A 10-unit drop is 5 blocks, giving floor(2.001) = 2. The 0.001 nudges
     * up a fall that float rounding left just under a whole block count; Math.max keeps at least 1.
     */
    private int fallDamage(float peakEyeY, float landingEyeY) {
        float fallBlocks = (peakEyeY - landingEyeY) / 2.0F;
        // At the threshold, an 8-unit drop is 4 blocks and deals floor(1.001) = 1.
        return fallBlocks < 4.0F
                ? 0
                : Math.max(1, (int) Math.floor(fallBlocks - FALL_DAMAGE_SAFE_BLOCKS + 0.001F));
    }

    // Movement credit refills over wall-clock time and is capped at a short burst.
    private static void refillPoseMovementCredit(PlayerRuntime player, long nowNanos, float allowedHorizontalSpeed, long ticksSinceInput) {
        float maxCredit = POSE_HORIZONTAL_BASE_ALLOWANCE + allowedHorizontalSpeed * POSE_MOVEMENT_BURST_SECONDS;
        long elapsedNanos;
        float elapsedSeconds;
        // The first refill after a reset grants the base plus tick time: one tick at normal speed
        // gives 0.40 + 13.5 × 0.05 = 1.075.
        if (!player.poseMovementBudgetInitialized) {
            player.poseMovementBudgetInitialized = true;
            player.poseMovementBudgetUpdatedNanos = nowNanos;
            elapsedSeconds = Math.min(POSE_MOVEMENT_BURST_SECONDS, Math.max(1L, ticksSinceInput) * TICK_SECONDS);
            player.poseMovementCredit = Math.min(maxCredit, POSE_HORIZONTAL_BASE_ALLOWANCE + allowedHorizontalSpeed * elapsedSeconds);
            return;
        }
        // A clock that goes backwards adds nothing, and the stored time only moves forward.
        elapsedNanos = Math.max(0L, nowNanos - player.poseMovementBudgetUpdatedNanos);
        player.poseMovementBudgetUpdatedNanos = Math.max(player.poseMovementBudgetUpdatedNanos, nowNanos);
        elapsedSeconds = Math.min(POSE_MOVEMENT_BURST_SECONDS, elapsedNanos / 1_000_000_000F);
        player.poseMovementCredit = Math.min(maxCredit, player.poseMovementCredit + allowedHorizontalSpeed * elapsedSeconds);
    }

    /**
     * The eye point and two opposite body corners must be in bounds. Then every block cell from
     * 0.12 above the feet (3.315 below the eye) to 0.18 above the eye, inside the body radius,
     * must be non-solid.
     */
    private boolean bodyClear(BossInstanceRuntime instance, float eyeX, float eyeY, float eyeZ) {
        if (!PlayableWorldBounds.containsPose(eyeX, eyeY, eyeZ)
                || !PlayableWorldBounds.containsPose(eyeX - MOVEMENT_BODY_RADIUS, eyeY, eyeZ - MOVEMENT_BODY_RADIUS)
                || !PlayableWorldBounds.containsPose(eyeX + MOVEMENT_BODY_RADIUS, eyeY, eyeZ + MOVEMENT_BODY_RADIUS)) return false;
        float footY = eyeY - 3.315F;
        int minX = ElroLia.worldToBlock(eyeX - MOVEMENT_BODY_RADIUS + MOVEMENT_EDGE_EPSILON);
        int maxX = ElroLia.worldToBlock(eyeX + MOVEMENT_BODY_RADIUS - MOVEMENT_EDGE_EPSILON);
        int minY = ElroLia.worldToBlock(footY + MOVEMENT_FOOT_CLEARANCE);
        int maxY = ElroLia.worldToBlock(eyeY + MOVEMENT_HEAD_CLEARANCE - MOVEMENT_EDGE_EPSILON);
        int minZ = ElroLia.worldToBlock(eyeZ - MOVEMENT_BODY_RADIUS + MOVEMENT_EDGE_EPSILON);
        int maxZ = ElroLia.worldToBlock(eyeZ + MOVEMENT_BODY_RADIUS - MOVEMENT_EDGE_EPSILON);
        for (int z = minZ; z <= maxZ; z++) for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++)
            if (worldForBlock(instance, x, z).isSolid(x, y, z)) return false;
        return true;
    }

    /**
     * Five probes — the centre and four points 0.22 out — each look at two cells down. A solid
     * block whose top is within 0.44 of the feet counts as support.
     */
    private boolean poseHasGroundSupport(BossInstanceRuntime instance, float eyeX, float eyeY, float eyeZ) {
        float footY = eyeY - 3.315F;
        float half = 0.22F;
        float[][] offsets = {{0F, 0F}, {half, 0F}, {-half, 0F}, {0F, half}, {0F, -half}};
        for (float[] offset : offsets) {
            int x = ElroLia.worldToBlock(eyeX + offset[0]);
            int startY = ElroLia.worldToBlock(footY + 0.22F);
            int z = ElroLia.worldToBlock(eyeZ + offset[1]);
            for (int y = startY; y >= startY - 1; y--)
                if (worldForBlock(instance, x, z).isSolid(x, y, z)
                        && Math.abs(footY - ElroLia.blockTopToWorld(y)) <= GROUND_CONTACT_TOLERANCE)
                    return true;
        }
        return false;
    }

    /**
     * Any water or ladder cell from the feet to the eye within the body radius counts. Unlike
     * bodyClear, no edge margin is applied.
     */
    private boolean poseTouchesWaterOrLadder(BossInstanceRuntime instance, float eyeX, float eyeY, float eyeZ) {
        float footY = eyeY - 3.315F;
        int minX = ElroLia.worldToBlock(eyeX - MOVEMENT_BODY_RADIUS);
        int maxX = ElroLia.worldToBlock(eyeX + MOVEMENT_BODY_RADIUS);
        int minY = ElroLia.worldToBlock(footY);
        int maxY = ElroLia.worldToBlock(eyeY);
        int minZ = ElroLia.worldToBlock(eyeZ - MOVEMENT_BODY_RADIUS);
        int maxZ = ElroLia.worldToBlock(eyeZ + MOVEMENT_BODY_RADIUS);
        for (int z = minZ; z <= maxZ; z++) for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++) {
                ElroLia.Block block = worldForBlock(instance, x, z).blockAt(x, y, z);
                if (block == ElroLia.Block.WATER || block == ElroLia.Block.LADDER) return true;
            }
        return false;
    }

    /**
     * Columns inside the boundary use the instance terrain once it is unlocked, so player checks
     * near the wall read the copy the player will enter.
     */
    private ElroLia worldForBlock(BossInstanceRuntime instance, int worldX, int worldZ) {
        return instance.unlocked && BossInstanceBoundary.containsBlockColumn(worldX, worldZ) ? instance.terrain : world;
    }

    /**
     * Blocks are 2 units wide. The player's box uses radius 0.72 and reaches from 3.315 below the
     * eye up to the eye. The editor is included, so nobody can place a block inside their own
     * body.
     */
    private boolean occupiedByPlayer(PlayerRuntime editor, int x, int y, int z) {
        float minX = ElroLia.blockToWorld(x), minY = ElroLia.blockToWorld(y), minZ = ElroLia.blockToWorld(z);
        float maxX = minX + 2.0F, maxY = minY + 2.0F, maxZ = minZ + 2.0F;
        for (PlayerRuntime player : players.values()) {
            if (scopeUserId(player) != scopeUserId(editor)) continue;
            float playerMinY = player.y - 3.315F;
            if (player.x + PLAYER_BODY_RADIUS > minX && player.x - PLAYER_BODY_RADIUS < maxX
                    && player.z + PLAYER_BODY_RADIUS > minZ && player.z - PLAYER_BODY_RADIUS < maxZ
                    && player.y > minY && playerMinY < maxY) return true;
        }
        return false;
    }

    /**
     * The drop starts at the block centre and moves 1.1 sideways in a direction fixed by the cell,
     * plus 2.2 upward, so repeating the same break spreads drops the same way.
     */
    private void spawnBrokenDrop(PlayerRuntime player, ItemType item, int count, int x, int y, int z) {
        float angle = hashAngle(x, y, z);
        spawnDrop(item, count, ElroLia.blockCenterToWorld(x), ElroLia.blockCenterToWorld(y),
                ElroLia.blockCenterToWorld(z), (float) Math.cos(angle) * 1.1F, 2.2F,
                (float) Math.sin(angle) * 1.1F, BROKEN_DROP_PICKUP_DELAY_TICKS, player.profile.userId());
    }

    // Deterministic angle in [0, 2*PI) derived from the block position.
    private static float hashAngle(int x, int y, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 1609587929392839161L;
        h = mix64(h);
        return (float) ((h >>> 11) * 0x1.0p-53 * Math.PI * 2.0);
    }

    /**
     * Drops without an owner always land in the shared world.
     */
    private void spawnDrop(ItemType item, int count, float x, float y, float z, float vx, float vy, float vz, int pickupDelayTicks) {
        spawnDrop(item, count, x, y, z, vx, vy, vz, pickupDelayTicks, 0L);
    }

    /**
     * Splits the count into stacks of at most maxStackSize. The scope is the owner's id only while
     * their instance is active. Callers check capacity first; the loop itself stops at the caps.
     */
    private void spawnDrop(ItemType item, int count, float x, float y, float z, float vx, float vy, float vz, int pickupDelayTicks, long requestedOwnerId) {
        if (item == null || item.isEmpty() || count <= 0) return;
        BossInstanceRuntime owner = bossInstances.get(requestedOwnerId);
        long ownerId = owner != null && owner.active ? requestedOwnerId : 0L;
        int limit = ownerId == 0L ? ordinaryDropLimit() : MAX_DROPS_PER_INSTANCE;
        for (int remaining = count; remaining > 0 && drops.size() < MAX_GLOBAL_DROPS && scopedDropCount(ownerId) < limit;) {
            int amount = Math.min(remaining, item.maxStackSize());
            long id = allocateEntityId();
            DropRuntime drop = new DropRuntime(id, item, amount, x, y, z, vx, vy, vz,
                    serverTick, serverTick + Math.max(0, pickupDelayTicks), serverTick + DROP_TTL_TICKS);
            drop.ownerUserId = requestedOwnerId;
            drop.scopeUserId = ownerId;
            containPrivateDropWithinArena(drop); drop.nextGroundCheckTick = serverTick;
            drops.put(id, drop); remaining -= amount;
        }
    }

    private PlayerRuntime nearestPlayer(float x, float y, float z, float maxDistance) {
        PlayerRuntime best = null;
        float bestDistance = maxDistance * maxDistance;
        for (PlayerRuntime player : players.values()) {
            float distance = distanceSquared(x, y, z, player.x, player.y, player.z);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = player;
            }
        }
        return best;
    }

    /**
     * Each edit raises worldRevision by one, so queued revisions are contiguous, which
     * requeueWorldEdits relies on. The edit is both queued and returned.
     */
    private AuthProtocol.BlockEdit nextBlockEdit(long requestId, long playerId,
                                                AuthProtocol.BlockEditAction action,
                                                int x, int y, int z,
                                                ElroLia.Block block, int ladderFacingX, int ladderFacingZ) {
        worldRevision++;
        AuthProtocol.BlockEdit edit = new AuthProtocol.BlockEdit(
                requestId, worldRevision, playerId, action, x, y, z, block.name(), ladderFacingX, ladderFacingZ);
        pendingWorldEdits.add(edit);
        return edit;
    }

    private void markInventoryChanged(PlayerRuntime player) {
        player.inventoryRevision++;
        player.stateRevision++;
    }

    /**
     * Accepted and rejected replies both echo the last processed action id and carry a fresh
     * snapshot.
     */
    private ActionOutcome actionAccepted(PlayerRuntime player) {
        return actionAccepted(player, List.of());
    }

    private ActionOutcome actionAccepted(PlayerRuntime player, List<AuthProtocol.BlockEdit> edits) {
        return new ActionOutcome(player.lastProcessedActionId, true, false, "",
                edits, snapshotForPlayer(player));
    }

    private ActionOutcome actionRejected(PlayerRuntime player, String error) {
        return new ActionOutcome(player.lastProcessedActionId, false, false, error,
                List.of(), snapshotForPlayer(player));
    }

    /**
     * Advancing the epoch makes the client's poses already in flight obsolete, so it restarts from
     * the returned pose.
     */
    private PoseOutcome poseRejected(PlayerRuntime player, String error) {
        if (player.epochAwareMovement) player.movementEpoch++;
        return new PoseOutcome(false, false, error, poseState(player));
    }

    /**
     * Used where the epoch must not move, such as a missing pose or an epoch ahead of the server.
     */
    private PoseOutcome poseRejectedWithoutEpoch(PlayerRuntime player, String error) {
        return new PoseOutcome(false, false, error, poseState(player));
    }

    private static PlayerPoseState poseState(PlayerRuntime player) {
        return new PlayerPoseState(player.profile.userId(), player.ackPoseSequence,
                player.movementEpoch, player.x, player.y, player.z, player.yaw, player.pitch);
    }

    private PlayerRuntime requirePlayer(long userId) {
        PlayerRuntime player = players.get(userId);
        if (player == null) {
            throw new IllegalArgumentException("Player is not connected");
        }
        return player;
    }

    /**
     * Both parts are value snapshots, so equals finds any change to slots, carried stack or grid.
     */
    private InventoryFingerprint fingerprint(PlayerRuntime player) {
        return new InventoryFingerprint(player.inventory.snapshotState(), player.screen.snapshotTransientState());
    }

    private ChestFingerprint fingerprint(ChestRuntime chest) {
        return chest == null ? ChestFingerprint.NONE
                : new ChestFingerprint(List.copyOf(Arrays.asList(chest.slots)));
    }

    private CampfireFingerprint fingerprint(CampfireRuntime campfire) {
        return campfire == null ? CampfireFingerprint.NONE
                : new CampfireFingerprint(List.copyOf(Arrays.asList(campfire.station.slots())));
    }

    /**
     * Throws rather than wrapping around into ids that are already used.
     */
    private long allocateEntityId() {
        if (nextEntityId == Long.MAX_VALUE) {
            throw new IllegalStateException("Entity id space exhausted");
        }
        return nextEntityId++;
    }

    /**
     * Null and empty stacks both go out as the empty wire stack.
     */
    private static AuthProtocol.ItemStackState toWire(ItemStack stack) {
        return stack == null || stack.isEmpty() ? AuthProtocol.ItemStackState.empty()
                : new AuthProtocol.ItemStackState(stack.item().id(), stack.count());
    }

    /**
     * Yaw 0 points along +x and yaw 90 along +z; positive pitch points up. Yaw 90, pitch 0 gives
     * (0, 0, 1).
     */
    private static float[] direction(float yawDegrees, float pitchDegrees) {
        float yaw = (float) Math.toRadians(yawDegrees);
        float pitch = (float) Math.toRadians(pitchDegrees);
        float cosPitch = (float) Math.cos(pitch);
        return new float[]{
                (float) Math.cos(yaw) * cosPitch,
                (float) Math.sin(pitch),
                (float) Math.sin(yaw) * cosPitch
        };
    }

    /**
     * Flight time is horizontal distance ÷ speed, clamped to the given range. Vertical speed then
     * cancels gravity over that time: 90 units at 45 gives t = 2, vx = dx / 2, and vy = (dy +
     * 0.5·g·4) / 2.
     */
    private static float[] ballisticVelocity(float eyeX, float eyeY, float eyeZ,
                                             float targetX, float targetY, float targetZ,
                                             float horizontalSpeed, float gravity,
                                             float minFlightSeconds, float maxFlightSeconds) {
        float dx = targetX - eyeX;
        float dy = targetY - eyeY;
        float dz = targetZ - eyeZ;
        float distance = (float) Math.sqrt(dx * dx + dz * dz);
        float flightSeconds = clamp(distance / Math.max(0.001F, horizontalSpeed),
                minFlightSeconds, maxFlightSeconds);

        return new float[]{
                dx / flightSeconds,
                (dy + 0.5F * gravity * flightSeconds * flightSeconds) / flightSeconds,
                dz / flightSeconds
        };
    }

    /**
     * Iron sword 4, other swords 3. Items that are not picks, block items or empty get 0, which
     * blocks melee. Empty hands, picks and block items deal 1.
     */
    private static int meleeDamage(ItemType held) {
        if (held == ItemType.IRON_SWORD) return 4;
        if (held != null && held.isSwordTool()) return 3;
        if (held != null && !held.isEmpty() && !held.isPickTool() && !held.isBlockItem()) return 0;
        return 1;
    }

    private static ItemType heldItem(PlayerRuntime player) {
        return player.inventory.hotbar().selectedStack().item();
    }

    /**
     * Only solid blocks, ladders, campfires and props can be mined. Hands and block items have
     * power 2, wood and stone picks 3, anything else its own mining power; the block's toughness
     * may not exceed it.
     */
    private static boolean canMine(ItemType heldItem, ElroLia.Block block) {
        if (block == null || !(block.isSolid() || block == ElroLia.Block.LADDER
                || block == ElroLia.Block.CAMPFIRE || block.isBreakableProp())) return false;
        ItemType held = heldItem == null ? ItemType.AIR : heldItem;
        int power = held == ItemType.AIR || held.isBlockItem() ? 2
                : held == ItemType.WOOD_PICK || held == ItemType.STONE_PICK ? 3 : held.miningPower();
        return power >= block.toughness();
    }

    /**
     * Scales the base time: hands on toughness 2 ×2, wood pick on 3 ×2, iron pick ×0.40 up to
     * toughness 2 and ×0.65 above, stone pick ×0.50 and wood pick ×0.65 up to toughness 1.
     */
    private static double breakSeconds(ItemType heldItem, int toughness, double baseSeconds) {
        ItemType held = heldItem == null ? ItemType.AIR : heldItem;
        double seconds = baseSeconds;
        if ((held == ItemType.AIR || held.isBlockItem()) && toughness == 2) seconds *= 2.0;
        else if (held == ItemType.WOOD_PICK && toughness == 3) seconds *= 2.0;
        else if (held == ItemType.IRON_PICK && toughness <= 2) seconds *= 0.40;
        else if (held == ItemType.IRON_PICK) seconds *= 0.65;
        else if (held == ItemType.STONE_PICK && toughness <= 1) seconds *= 0.50;
        else if (held == ItemType.WOOD_PICK && toughness <= 1) seconds *= 0.65;
        return seconds;
    }

    /**
     * Maps yaw into (−180, 180]: 270 becomes −90, −180 becomes 180, and 540 becomes 180.
     */
    private static float normalizeYaw(float yaw) {
        float yawDegrees = yaw % 360F;
        if (yawDegrees > 180F) yawDegrees -= 360F;
        else if (yawDegrees <= -180F) yawDegrees += 360F;
        return yawDegrees;
    }

    private static float distanceSquared(float ax, float ay, float az, float bx, float by, float bz) {
        float dx = ax - bx;
        float dy = ay - by;
        float dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    private static boolean finite(float... values) {
        for (float value : values) {
            if (!Float.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scrambles all 64 bits so nearby inputs give unrelated outputs; used for the weather roll and
     * drop angles.
     */
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ value >>> 31;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Saved container. Only chests and campfires are accepted. Campfire progress must be finite,
     * with burn remaining between 0 and the total and cook progress between 0 and 8 seconds.
     * Chests may not carry progress. Slot lists must hold exactly 50 or 3 non-null stacks.
     */
    public record PersistedContainer(
            int x,
            int y,
            int z,
            AuthProtocol.ContainerKind kind,
            long revision,
            double burnRemainingSeconds,
            double burnTotalSeconds,
            double cookProgressSeconds,
            List<ItemStack> slots) {

        /**
         * Short form for chests, with zero cooking progress.
         */
        public PersistedContainer(int x, int y, int z,
                                  long revision, List<ItemStack> slots) {
            this(x, y, z, AuthProtocol.ContainerKind.CHEST, revision, 0D, 0D, 0D, slots);
        }

        public PersistedContainer {
            Objects.requireNonNull(kind, "kind");
            if (kind != AuthProtocol.ContainerKind.CHEST
                    && kind != AuthProtocol.ContainerKind.CAMPFIRE) {
                throw new IllegalArgumentException("Only chests and campfires are durable containers");
            }
            if (revision < 0L) {
                throw new IllegalArgumentException("Persisted container revision must not be negative");
            }
            if (!Double.isFinite(burnRemainingSeconds)
                    || !Double.isFinite(burnTotalSeconds)
                    || !Double.isFinite(cookProgressSeconds)
                    || burnRemainingSeconds < 0D || burnTotalSeconds < 0D
                    || burnRemainingSeconds > burnTotalSeconds
                    || cookProgressSeconds < 0D
                    || cookProgressSeconds > 8.0) {
                throw new IllegalArgumentException("Persisted campfire progress is outside its valid range");
            }
            if (kind == AuthProtocol.ContainerKind.CHEST
                    && (burnRemainingSeconds != 0D || burnTotalSeconds != 0D
                    || cookProgressSeconds != 0D)) {
                throw new IllegalArgumentException("Chest persistence cannot contain cooking progress");
            }
            slots = List.copyOf(Objects.requireNonNull(slots, "slots"));
            int expected = kind == AuthProtocol.ContainerKind.CHEST
                    ? CHEST_SLOTS : 3;
            if (slots.size() != expected) {
                throw new IllegalArgumentException("Persisted " + kind + " must contain exactly "
                        + expected + " slots");
            }
            if (slots.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("Persisted container contains a null item stack");
            }
        }
    }

    /**
     * Server-side state of one connected player, written only under the simulation's lock.
     */
    private static final class PlayerRuntime {
        private final UserDatabase.UserProfile profile;
        private final Inventory inventory = new Inventory(HOTBAR_SLOTS);
        private final InventoryScreenController screen = new InventoryScreenController(inventory);
        private final PlayerHunger hunger = new PlayerHunger();
        private int health = MAX_HEALTH;
        private float x;
        private float y;
        private float z;
        private float yaw;
        private float pitch;
        /**
         * Starts at 1 and rises on any change a client should see in a snapshot.
         */
        private long stateRevision = 1L;
        private long inventoryRevision;
        private long lastProcessedActionId;
        private long ackPoseSequence;
        private long movementEpoch;
        private boolean epochAwareMovement;
        /**
         * −1 means the client holds no instance terrain, which makes a full transfer due.
         */
        private long ackInstanceTerrainRevision = -1L;
        private long lastPoseAcceptedTick;
        private long lastPoseAcceptedNanos = UNINITIALIZED_NANOS;
        /**
         * Tick of the first pose handled in the current tick, and the height at that moment;
         * together they limit water and ladder climbs per tick.
         */
        private long poseBudgetTick;
        private float poseBudgetOriginY;
        private boolean poseMovementBudgetInitialized;
        private long poseMovementBudgetUpdatedNanos;
        /**
         * Horizontal distance the player may still cover. It is refilled over time and spent by
         * accepted poses.
         */
        private float poseMovementCredit;
        private boolean airborne;
        private boolean flyMode;
        private long burningUntilTick = NOT_BURNING_TICK;
        private long nextBurnDamageTick = -1L;
        private int airTicks = MAX_AIR_TICKS;
        private long nextDrownDamageTick = -1L;
        private long airborneStartedTick;
        private long airborneStartedNanos = UNINITIALIZED_NANOS;
        private long airborneElapsedTicks;
        /**
         * Height where the current jump began, and the highest height reached since. Fall and
         * envelope checks use both.
         */
        private float airborneStartedY;
        private float fallPeakY;
        /**
         * True when the airborne state began without a jump, such as walking off an edge or a
         * reset without support, so the player may not rise.
         */
        private boolean airborneFallOnly;
        private long nextMeleeTick;
        private long bowDrawStartedTick = -1L;
        /**
         * Pending block break, or null when none is running.
         */
        private BreakRuntime breaking;
        private AuthProtocol.ContainerKind openContainerKind = AuthProtocol.ContainerKind.NONE;
        /**
         * Cell of the open container. For a campfire this is its footprint origin.
         */
        private Cell openContainerCell;

        private PlayerRuntime(UserDatabase.UserProfile profile) {
            this.profile = profile;
        }
    }

    /**
     * A dropped item stack. ownerUserId is who created it; scopeUserId is the instance it lives
     * in, or 0 for the shared world.
     */
    private static final class DropRuntime {
        private final long id;
        private final ItemType item;
        private int count;
        private float x;
        private float y;
        private float z;
        private float vx;
        private float vy;
        private float vz;
        private final long createdTick;
        private final long pickupAllowedTick;
        private final long expiresTick;
        private long revision;
        private long ownerUserId;
        private long scopeUserId;
        private boolean settled;
        private long nextGroundCheckTick;

        private DropRuntime(long id, ItemType item, int count, float x, float y, float z,
                            float vx, float vy, float vz,
                            long createdTick, long pickupAllowedTick, long expiresTick) {
            this.id = id;
            this.item = item;
            this.count = count;
            this.x = x;
            this.y = y;
            this.z = z;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.createdTick = createdTick;
            this.pickupAllowedTick = pickupAllowedTick;
            this.expiresTick = expiresTick;
        }

        /**
         * Owner and scope stay off the wire; the snapshot already filters drops by scope.
         */
        private AuthProtocol.DroppedItemState snapshot() {
            return new AuthProtocol.DroppedItemState(id, item.id(), count, x, y, z,
                    vx, vy, vz,
                    createdTick, pickupAllowedTick, expiresTick);
        }
    }

    /**
     * A flying or embedded projectile. ownerUserId is 0 for boss attacks, and scopeUserId is the
     * owner's instance or 0.
     */
    private static final class ProjectileRuntime {
        private final long id;
        private final AuthProtocol.ProjectileKind kind;
        private final long ownerUserId;
        private long scopeUserId;
        private float x;
        private float y;
        private float z;
        private float vx;
        private float vy;
        private float vz;
        /**
         * Once embedded, the projectile stops moving and stays only while the block at the support
         * cell holds it.
         */
        private boolean embedded;
        private int supportX;
        private int supportY;
        private int supportZ;
        private final long createdTick;
        private long expiresTick;
        private final int damage;

        private ProjectileRuntime(long id, AuthProtocol.ProjectileKind kind,
                                  long ownerUserId, long scopeUserId,
                                  float x, float y, float z,
                                  float vx, float vy, float vz,
                                  long createdTick, long expiresTick, int damage) {
            this.id = id;
            this.kind = kind;
            this.ownerUserId = ownerUserId;
            this.scopeUserId = scopeUserId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.createdTick = createdTick;
            this.expiresTick = expiresTick;
            this.damage = damage;
        }

        private AuthProtocol.ProjectileState snapshot() {
            return new AuthProtocol.ProjectileState(id, kind, ownerUserId,
                    x, y, z, vx, vy, vz, embedded, supportX, supportY, supportZ,
                    createdTick, expiresTick);
        }
    }

    /**
     * State of one instance's boss. despawnAtTick stays at Long.MAX_VALUE until the boss dies.
     */
    private static final class BossRuntime {
        private boolean present = true;
        private float x;
        private float y;
        private float z;
        private float yaw;
        private int health;
        private final int maxHealth;
        private int flags;
        private long stateStartedTick;
        private long activationTick;
        private long nextAttackTick;
        private long nextKnifeTick;
        private long nextContactTick;
        private long despawnAtTick = Long.MAX_VALUE;
        /**
         * Counts ranged attacks; every fourth one is a row bomb.
         */
        private int rangedAttackCount;

        private BossRuntime(float x, float y, float z, int maxHealth, long stateStartedTick) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.health = maxHealth;
            this.maxHealth = maxHealth;
            this.stateStartedTick = stateStartedTick;
            // Attacks are staggered after a fixed activation delay.
            this.activationTick = stateStartedTick + BOSS_SPAWN_DELAY_TICKS;
            this.nextAttackTick = activationTick + 11;
            this.nextKnifeTick = activationTick + 15;
            this.nextContactTick = activationTick + 7;
        }

        /**
         * The snapshot always reports the boss as present; callers send BossState.absent() when it
         * is gone.
         */
        private AuthProtocol.BossState snapshot() {
            return new AuthProtocol.BossState(true, x, y, z, health, maxHealth,
                    flags, stateStartedTick);
        }
    }

    /**
     * One player's private crater: its terrain copy, water scheduler, explosion jobs, boss, flags
     * and terrain revision, plus caches of the terrain for the network and for persistence.
     */
    private static final class BossInstanceRuntime {
        private final long ownerUserId;
        private final ElroLia terrain;
        private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();
        private final ArrayList<ElroLia.TerrainExplosionJob> terrainJobs = new ArrayList<>();
        private BossRuntime boss;
        private boolean unlocked;
        private boolean unlockArrowGranted;
        private boolean active;
        private boolean defeated;
        /**
         * Keeps the death explosion from being queued twice, including after a restore.
         */
        private boolean deathExplosionQueued;
        private long terrainRevision;
        private long stateRevision;
        private long cachedTerrainRevision = -1L;
        private long cachedPersistenceTerrainRevision = -1L;
        /**
         * Tick and terrain revision of the last snapshot that included terrain; −1 means none has
         * been sent yet.
         */
        private long lastTerrainSnapshotTick = -1L;
        private long lastTerrainSnapshotRevision = -1L;
        private List<AuthProtocol.InstanceBlockState> cachedTerrain = List.of();
        private List<UserDatabase.PersistedBossInstanceBlock> cachedPersistenceTerrain = List.of();

        private BossInstanceRuntime(long ownerUserId, ElroLia terrain, BossRuntime boss) {
            this.ownerUserId = ownerUserId;
            this.terrain = Objects.requireNonNull(terrain, "terrain");
            this.boss = Objects.requireNonNull(boss, "boss");
        }
    }

    /**
     * Survival timers saved as remaining ticks. Negative values, more than 1200 airborne ticks,
     * air outside 0–200 and non-finite heights are refused.
     */
    public record PersistedSurvivalState(
            int burnDurationTicksRemaining,
            int burnDamageTicksRemaining,
            int airTicks,
            int drownDamageTicksRemaining,
            boolean airborne,
            long airborneElapsedTicks,
            float airborneStartedY,
            float fallPeakY
    ) {
        public PersistedSurvivalState {
            if (burnDurationTicksRemaining < 0 || burnDamageTicksRemaining < 0
                    || drownDamageTicksRemaining < 0
                    || airborneElapsedTicks < 0L || airborneElapsedTicks > MAX_PERSISTED_AIRBORNE_TICKS) {
                throw new IllegalArgumentException("Persisted survival timers are outside the supported range");
            }
            if (airTicks < 0 || airTicks > MAX_AIR_TICKS) {
                throw new IllegalArgumentException("Persisted air is outside the authoritative meter");
            }
            if (!Float.isFinite(airborneStartedY) || !Float.isFinite(fallPeakY)) {
                throw new IllegalArgumentException("Persisted fall state contains a non-finite value");
            }
        }
    }

    /**
     * Saved player state. The pose must be finite with pitch within ±90, health 1–20, the
     * inventory revision not negative, and every part present.
     */
    public record PersistedPlayerState(
            float x,
            float y,
            float z,
            float yaw,
            float pitch,
            int health,
            PlayerHunger.Snapshot hunger,
            long inventoryRevision,
            Inventory.State inventory,
            InventoryScreenController.TransientState transientState,
            PersistedSurvivalState survival
    ) {
        public PersistedPlayerState {
            if (!finite(x, y, z, yaw, pitch)) {
                throw new IllegalArgumentException("Persisted pose contains a non-finite value");
            }
            if (pitch < -90.0f || pitch > 90.0f) {
                throw new IllegalArgumentException("Persisted pitch is outside the valid range");
            }
            if (health <= 0 || health > MAX_HEALTH) throw new IllegalArgumentException("Persisted health is outside 1-20");
            if (inventoryRevision < 0L) throw new IllegalArgumentException("Inventory revision must not be negative");
            Objects.requireNonNull(hunger, "hunger");
            Objects.requireNonNull(inventory, "inventory");
            Objects.requireNonNull(transientState, "transientState");
            Objects.requireNonNull(survival, "survival");
        }
    }

    private enum AttackTargetType {
        PLAYER, MOB, BOSS
    }

    /**
     * Test helper that teleports a player and resets movement authority.
     */
    synchronized void setPlayerPoseForTest(long userId, float x, float y, float z, float yaw, float pitch) {
        PlayerRuntime player = requirePlayer(userId);
        if (!finite(x, y, z, yaw, pitch) || !PlayableWorldBounds.containsPose(x, y, z)) {
            throw new IllegalArgumentException("Test pose is invalid");
        }
        // Reset every movement and fall baseline to the new pose at the current tick.
        player.x = x;
        player.y = y;
        player.z = z;
        player.yaw = normalizeYaw(yaw);
        player.pitch = pitch;
        player.poseBudgetTick = serverTick;
        player.poseBudgetOriginY = y;
        player.lastPoseAcceptedTick = serverTick;
        player.lastPoseAcceptedNanos = UNINITIALIZED_NANOS;
        player.poseMovementBudgetInitialized = false;
        player.poseMovementBudgetUpdatedNanos = 0L;
        player.poseMovementCredit = 0.0f;
        player.airborne = false;
        player.airborneStartedTick = serverTick;
        player.airborneStartedNanos = UNINITIALIZED_NANOS;
        player.airborneElapsedTicks = 0L;
        player.airborneStartedY = y;
        player.fallPeakY = y;
        player.airborneFallOnly = false;
        BossInstanceRuntime instance = instanceFor(player);
        // Unlike acceptPose, the instance becomes active here only when it is already unlocked.
        boolean nextInstanceActive = instance.unlocked
                && BossInstanceBoundary.containsPoint(x, z);
        if (instance.active != nextInstanceActive) {
            setBossInstanceActive(instance, nextInstanceActive);
            player.ackInstanceTerrainRevision = -1L;
        }
        player.stateRevision += 1L;
    }

    synchronized void unlockBossInstanceForTest(long userId) {
        unlockBossInstance(instanceFor(requirePlayer(userId)));
    }

    /**
     * Test helper that inserts items. It throws if not everything fits and bumps the inventory
     * revision.
     */
    synchronized void giveItemForTest(long userId, ItemType item, int count) {
        PlayerRuntime player = requirePlayer(userId);
        int rejected = player.inventory.insertIntoPlayerSlots(item, count);
        if (rejected != 0) throw new IllegalStateException("Test inventory did not have enough capacity");
        markInventoryChanged(player);
    }

    synchronized void setAmmoForTest(long userId, ItemType ammo, int count) {
        if (ammo == null || !ammo.isArrow() || count <= 0) {
            throw new IllegalArgumentException("Test ammunition must be a non-empty arrow stack");
        }
        PlayerRuntime player = requirePlayer(userId);
        player.inventory.setAmmoSlot(new ItemStack(ammo, count));
        markInventoryChanged(player);
    }

    /**
     * Returns the id the first stack will get, since spawnDrop takes ids from nextEntityId in
     * order.
     */
    synchronized long spawnDropForTest(ItemType item, int count, float x, float y, float z,
                                       int ownerPickupDelayTicks) {
        long before = nextEntityId;
        spawnDrop(item, count, x, y, z, 0.0f, 0.0f, 0.0f, ownerPickupDelayTicks);
        return before;
    }

    synchronized void damagePlayerForTest(long userId, int amount) {
        damagePlayer(requirePlayer(userId), amount);
    }

    synchronized void setHungerForTest(long userId, int current) {
        PlayerRuntime player = requirePlayer(userId);
        player.hunger.setCurrent(current);
        player.stateRevision += 1L;
    }

    synchronized int itemCountForTest(long userId, ItemType item) {
        return requirePlayer(userId).inventory.count(item);
    }

    /**
     * Sets a shared-world block directly and keeps chest and workbench bookkeeping in step, but
     * queues no water and creates no edit.
     */
    synchronized void setBlockForTest(int x, int y, int z, ElroLia.Block block) {
        if (!PlayableWorldBounds.containsBlockCell(x, y, z)) {
            throw new IllegalArgumentException("Test block is outside world bounds");
        }
        world.applyAuthoritativeBlockState(x, y, z, block, 0, 0);
        Cell cell = new Cell(x, y, z);
        if (block == ElroLia.Block.CHEST) {
            chests.computeIfAbsent(cell, ignored -> new ChestRuntime(CHEST_SLOTS));
        } else {
            removeChest(cell);
        }
        if (block != ElroLia.Block.WORKBENCH) invalidateWorkbench(cell);
    }

    /**
     * The water author is the lowest connected user id, or 1 with nobody connected, since water
     * flow in the shared world needs a positive author.
     */
    synchronized void setWaterSourceForTest(int x, int y, int z) {
        if (!PlayableWorldBounds.containsBlockCell(x, y, z)
                || !world.applyAuthoritativeBlockState(x, y, z, ElroLia.Block.WATER, 0, 0)) {
            throw new IllegalArgumentException("Test water source could not be placed");
        }
        long authorUserId = players.keySet().stream().mapToLong(Long::longValue).min().orElse(1L);
        waterFlowScheduler.enqueueIfNeeded(world, x, y, z, waterSimulationSeconds(), authorUserId);
    }

    synchronized ElroLia.Block blockForTest(int x, int y, int z) {
        return world.blockAt(x, y, z);
    }

    synchronized int waterBitsForTest(int x, int y, int z) {
        return world.waterBitsAt(x, y, z);
    }

    synchronized AuthProtocol.WaterRegionState waterRegionForTest(long userId, int maxCells) {
        return snapshotWaterRegionNear(requirePlayer(userId), maxCells);
    }

    synchronized boolean hasActiveBreakForTest(long userId) {
        return requirePlayer(userId).breaking != null;
    }

    /**
     * Damages the boss of the player with the lowest connected id.
     */
    synchronized void damageBossForTest(int amount) {
        PlayerRuntime player = players.values().stream().findFirst()
                .orElseThrow(() -> new IllegalStateException("A connected player is required"));
        damageBoss(instanceFor(player), amount);
    }
}
