package com.elrolia.server;

import com.elrolia.engine.WaterFlowScheduler;
import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.inventory.PlayerHunger;
import com.elrolia.net.AuthProtocol;
import com.elrolia.server.auth.UserDatabase;
import com.elrolia.world.BossInstanceBoundary;
import com.elrolia.world.PlayableWorldBounds;
import com.elrolia.world.ElroLia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class ServerSimulation {
    private final ElroLia world;
    /**
     * TreeMap keeps entities in ascending id order, so every pass over them visits them in the
     * same order.
     */
    private final TreeMap<Long, PlayerRuntime> players = new TreeMap<>();
    private final TreeMap<Long, DropRuntime> drops = new TreeMap<>();
    private final TreeMap<Long, ProjectileRuntime> projectiles = new TreeMap<>();
    private final TreeMap<Long, MobRuntime> mobs = new TreeMap<>();
    private final Map<Cell, ChestRuntime> chests = new HashMap<>();
    private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();
    private long serverTick;
    /**
     * Ids begin at 1, so 0 is never an entity id.
     */
    private long nextEntityId = 1L;

    private static final class ChestRuntime {
        private final ItemStack[] slots;
        private long revision;

        private ChestRuntime(int slots) {
            this.slots = new ItemStack[slots];
            // Slots start as the empty stack and never as null.
            Arrays.fill(this.slots, ItemStack.empty());
        }
    }

    private static final class CampfireRuntime {
        private final CampfireCookery.Station station = new CampfireCookery.Station();
        private long revision;
    }

    private static final class PlayerRuntime {
        private final UserDatabase.UserProfile profile;
        private final Inventory inventory = new Inventory(9);
        private final InventoryScreenController screen = new InventoryScreenController(inventory);
        private final PlayerHunger hunger = new PlayerHunger();
        private int health = 20;
        private float x;
        private float y;
        private float z;
        private float yaw;
        private float pitch;
        /**
         * stateRevision begins at 1 and inventoryRevision at 0.
         */
        private long stateRevision = 1L;
        private long inventoryRevision;
        private long lastProcessedActionId;
        private long ackPoseSequence;
        private long movementEpoch;
        private boolean epochAwareMovement;
        /**
         * -1 means no instance terrain revision has been acknowledged yet.
         */
        private long ackInstanceTerrainRevision = -1L;
        private long lastPoseAcceptedTick;
        /**
         * Long.MIN_VALUE means no accepted pose has a nanosecond time yet.
         */
        private long lastPoseAcceptedNanos = Long.MIN_VALUE;
        private long poseBudgetTick;
        private float poseBudgetOriginY;
        private boolean poseMovementBudgetInitialized;
        private long poseMovementBudgetUpdatedNanos;
        private float poseMovementCredit;
        private boolean airborne;
        private boolean flyMode;
        /**
         * A value of -1 means no burn is in progress; the same sentinel is used by the burn, drown
         * and bow draw timers.
         */
        private long burningUntilTick = -1L;
        private long nextBurnDamageTick = -1L;
        /**
         * 200 is a full air meter and the upper limit the persisted survival state accepts.
         */
        private int airTicks = 200;
        private long nextDrownDamageTick = -1L;
        private long airborneStartedTick;
        private long airborneStartedNanos = Long.MIN_VALUE;
        private long airborneElapsedTicks;
        private float airborneStartedY;
        private float fallPeakY;
        private boolean airborneFallOnly;
        private long nextMeleeTick;
        private long bowDrawStartedTick = -1L;
        private BreakRuntime breaking;
        private AuthProtocol.ContainerKind openContainerKind = AuthProtocol.ContainerKind.NONE;
        private Cell openContainerCell;

        private PlayerRuntime(UserDatabase.UserProfile profile) {
            this.profile = profile;
        }
    }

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

        private AuthProtocol.DroppedItemState snapshot() {
            return new AuthProtocol.DroppedItemState(id, item.id(), count, x, y, z,
                    vx, vy, vz,
                    createdTick, pickupAllowedTick, expiresTick);
        }
    }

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

    private static final class MobRuntime {
        private final long id;
        private final AuthProtocol.EntityKind kind;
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

        private MobRuntime(long id, AuthProtocol.EntityKind kind,
                           float x, float y, float z, int maxHealth, long stateStartedTick) {
            this.id = id;
            this.kind = kind;
            this.homeX = x;
            this.homeZ = z;
            this.baseY = y;
            this.x = x;
            this.y = y;
            this.z = z;
            this.health = maxHealth;
            this.maxHealth = maxHealth;
            this.stateStartedTick = stateStartedTick;
        }

        private AuthProtocol.MobState snapshot() {
            return new AuthProtocol.MobState(id, kind, x, y, z, yaw,
                    health, maxHealth, flags, stateStartedTick);
        }
    }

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
        /**
         * Long.MAX_VALUE means no despawn is scheduled.
         */
        private long despawnAtTick = Long.MAX_VALUE;
        private int rangedAttackCount;

        private BossRuntime(float x, float y, float z, int maxHealth, long stateStartedTick) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.health = maxHealth;
            this.maxHealth = maxHealth;
            this.stateStartedTick = stateStartedTick;
            // Attacks are staggered after a fixed activation delay.
            this.activationTick = stateStartedTick + 95L;
            // With a start at tick 1000, activation is 1095, contact is 1102, the attack is 1106
            // and the knife is 1110, so contact always comes first.
            this.nextAttackTick = activationTick + 11;
            this.nextKnifeTick = activationTick + 15;
            this.nextContactTick = activationTick + 7;
        }

        private AuthProtocol.BossState snapshot() {
            return new AuthProtocol.BossState(true, x, y, z, health, maxHealth,
                    flags, stateStartedTick);
        }
    }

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
        private boolean deathExplosionQueued;
        private long terrainRevision;
        private long stateRevision;
        /**
         * -1 never equals a real cached revision, so the first request always builds the terrain
         * lists.
         */
        private long cachedTerrainRevision = -1L;
        private long cachedPersistenceTerrainRevision = -1L;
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

    private record Cell(int x, int y, int z) {
    }

    private record BreakRuntime(int x, int y, int z,
                                ElroLia.Block block,
                                ItemType heldItem,
                                long startedTick,
                                int requiredTicks,
                                boolean flyOverride) {
    }

    private record MovementSweep(boolean clear, boolean touchesFire) {
    }

    public record ActionOutcome(long requestId, boolean accepted, boolean duplicate,
                                String message, List<AuthProtocol.BlockEdit> blockEdits,
                                AuthProtocol.GameStateSnapshot snapshot) {
        public ActionOutcome {
            // Negative request ids are rejected, a null message becomes an empty string, and block
            // edits are copied into an immutable list, with null rejected.
            if (requestId < 0) throw new IllegalArgumentException("Request id must not be negative");
            message = Objects.requireNonNullElse(message, "");
            blockEdits = List.copyOf(Objects.requireNonNull(blockEdits, "blockEdits"));
        }

        public String error() { return message; }
    }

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
            // Survival timers must not be negative, and the airborne time is capped at 1200 ticks.
            if (burnDurationTicksRemaining < 0 || burnDamageTicksRemaining < 0
                    || drownDamageTicksRemaining < 0
                    || airborneElapsedTicks < 0L || airborneElapsedTicks > 1200L) {
                throw new IllegalArgumentException("Persisted survival timers are outside the supported range");
            }
            // Air must lie within the meter, 0 to 200 inclusive.
            if (airTicks < 0 || airTicks > 200) {
                throw new IllegalArgumentException("Persisted air is outside the authoritative meter");
            }
            // NaN or infinite heights are rejected so fall damage is never computed from them.
            if (!Float.isFinite(airborneStartedY) || !Float.isFinite(fallPeakY)) {
                throw new IllegalArgumentException("Persisted fall state contains a non-finite value");
            }
        }
    }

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
            // The pose must be finite and pitch lies within -90 to 90 inclusive.
            if (!finite(x, y, z, yaw, pitch)) {
                throw new IllegalArgumentException("Persisted pose contains a non-finite value");
            }
            if (pitch < -90.0f || pitch > 90.0f) {
                throw new IllegalArgumentException("Persisted pitch is outside the valid range");
            }
            // Zero health is rejected, so a dead player can't be stored; the upper limit of 20 is
            // the starting health.
            if (health <= 0 || health > 20) throw new IllegalArgumentException("Persisted health is outside 1-20");
            if (inventoryRevision < 0L) throw new IllegalArgumentException("Inventory revision must not be negative");
            Objects.requireNonNull(hunger, "hunger");
            Objects.requireNonNull(inventory, "inventory");
            Objects.requireNonNull(transientState, "transientState");
            Objects.requireNonNull(survival, "survival");
        }
    }

    public record PoseOutcome(boolean accepted, boolean duplicate, String error, PlayerPoseState pose) {
        public PoseOutcome {
            // A null error becomes an empty string, so callers never see null.
            error = Objects.requireNonNullElse(error, "");
        }
    }

    public record PlayerPoseState(long userId,
                                  long acknowledgedSequence,
                                  long movementEpoch,
                                  float x, float y, float z,
                                  float yaw, float pitch) {
        public PlayerPoseState {
            // User ids must be positive, while sequence and epoch may start at 0.
            if (userId <= 0L || acknowledgedSequence < 0L || movementEpoch < 0L
                    || !finite(x, y, z, yaw, pitch)) {
                throw new IllegalArgumentException("Authoritative player pose is invalid");
            }
        }
    }

    public record OperationalCounts(int players, int drops, int projectiles,
                                    int mobs, boolean bossPresent) {
        public OperationalCounts {
            // Counts may be zero but never negative.
            if (players < 0 || drops < 0 || projectiles < 0 || mobs < 0) {
                throw new IllegalArgumentException("Operational entity counts must not be negative");
            }
        }
    }

    private record InventoryFingerprint(Inventory.State inventory,
                                        InventoryScreenController.TransientState transientState) {
    }

    private record ChestFingerprint(List<ItemStack> slots) {
        /**
         * NONE is a single shared empty fingerprint.
         */
        private static final ChestFingerprint NONE = new ChestFingerprint(List.of());

        private ChestFingerprint {
            // The copy means later changes to the source list do not change a fingerprint taken
            // earlier; List.copyOf also rejects null slots.
            slots = List.copyOf(slots);
        }
    }

    private record CampfireFingerprint(List<ItemStack> slots) {
        private static final CampfireFingerprint NONE = new CampfireFingerprint(List.of());

        private CampfireFingerprint {
            slots = List.copyOf(slots);
        }
    }

    private enum AttackTargetType {
        PLAYER, MOB, BOSS
    }

    /**
     * Only the field matching the type is set: a player target has no mob, a mob target has no
     * player, and a boss target has neither.
     */
    private static final class AttackTarget {
        private final AttackTargetType type;
        private final PlayerRuntime player;
        private final MobRuntime mob;
        private final float distance;

        private AttackTarget(AttackTargetType type, PlayerRuntime player,
                             MobRuntime mob, float distance) {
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

    synchronized void setPlayerPoseForTest(long userId, float x, float y, float z, float yaw, float pitch) {
        PlayerRuntime player = requirePlayer(userId);
        // The pose is checked in full before any field is written, so a rejected pose leaves the
        // player unchanged.
        if (!finite(x, y, z, yaw, pitch) || !PlayableWorldBounds.containsPose(x, y, z)) {
            throw new IllegalArgumentException("Test pose is invalid");
        }
        // Reset every movement and fall baseline to the new pose at the current tick.
        player.x = x;
        player.y = y;
        player.z = z;
        player.yaw = normalizeYaw(yaw);
        player.pitch = pitch;
        // Every movement and fall baseline is moved to the new position at the current tick, so
        // earlier motion can't count against the new pose.
        player.poseBudgetTick = serverTick;
        player.poseBudgetOriginY = y;
        player.lastPoseAcceptedTick = serverTick;
        // Long.MIN_VALUE marks that no nanosecond timestamp has been recorded, matching the value
        // a new player starts with.
        player.lastPoseAcceptedNanos = Long.MIN_VALUE;
        player.poseMovementBudgetInitialized = false;
        player.poseMovementBudgetUpdatedNanos = 0L;
        player.poseMovementCredit = 0.0f;
        player.airborne = false;
        player.airborneStartedTick = serverTick;
        player.airborneStartedNanos = Long.MIN_VALUE;
        player.airborneElapsedTicks = 0L;
        player.airborneStartedY = y;
        player.fallPeakY = y;
        player.airborneFallOnly = false;
        BossInstanceRuntime instance = instanceFor(player);
        // The instance counts as active only when it is unlocked and the pose lies inside the
        // boundary in x and z; y plays no part in this test.
        boolean nextInstanceActive = instance.unlocked
                && BossInstanceBoundary.containsPoint(x, z);
        if (instance.active != nextInstanceActive) {
            setBossInstanceActive(instance, nextInstanceActive);
            // A flip of the active flag sets the acknowledged instance terrain revision back to
            // -1, the same value as a player who has acknowledged nothing yet.
            player.ackInstanceTerrainRevision = -1L;
        }
        // Each change to a player's visible state increments stateRevision.
        player.stateRevision += 1L;
    }

    synchronized void unlockBossInstanceForTest(long userId) {
        unlockBossInstance(instanceFor(requirePlayer(userId)));
    }

    synchronized void giveItemForTest(long userId, ItemType item, int count) {
        PlayerRuntime player = requirePlayer(userId);
        // A nonzero return is the count that did not fit, and any leftover fails the setup.
        int rejected = player.inventory.insertIntoPlayerSlots(item, count);
        if (rejected != 0) throw new IllegalStateException("Test inventory did not have enough capacity");
        markInventoryChanged(player);
    }

    synchronized void setAmmoForTest(long userId, ItemType ammo, int count) {
        // The null check comes first so isArrow is never called on null.
        if (ammo == null || !ammo.isArrow() || count <= 0) {
            throw new IllegalArgumentException("Test ammunition must be a non-empty arrow stack");
        }
        PlayerRuntime player = requirePlayer(userId);
        player.inventory.setAmmoSlot(new ItemStack(ammo, count));
        markInventoryChanged(player);
    }

    synchronized long spawnDropForTest(ItemType item, int count, float x, float y, float z,
                                       int ownerPickupDelayTicks) {
        long before = nextEntityId;
        spawnDrop(item, count, x, y, z, 0.0f, 0.0f, 0.0f, ownerPickupDelayTicks);
        // This is the counter's value from before the spawn call.
        return before;
    }

    synchronized void damagePlayerForTest(long userId, int amount) {
        damagePlayer(requirePlayer(userId), amount);
    }

    synchronized void setHungerForTest(long userId, int current) {
        PlayerRuntime player = requirePlayer(userId);
        // The revision is incremented after setting hunger so the change is recorded like other
        // state changes.
        player.hunger.setCurrent(current);
        player.stateRevision += 1L;
    }

    synchronized int itemCountForTest(long userId, ItemType item) {
        return requirePlayer(userId).inventory.count(item);
    }

    synchronized void setBlockForTest(int x, int y, int z, ElroLia.Block block) {
        if (!PlayableWorldBounds.containsBlockCell(x, y, z)) {
            throw new IllegalArgumentException("Test block is outside world bounds");
        }
        // Both extra block state values are set to 0 for test placement.
        world.applyAuthoritativeBlockState(x, y, z, block, 0, 0);
        Cell cell = new Cell(x, y, z);
        if (block == ElroLia.Block.CHEST) {
            // computeIfAbsent keeps an existing chest and its contents when a chest is placed
            // again on a chest cell; only a new chest gets 50 empty slots.
            chests.computeIfAbsent(cell, ignored -> new ChestRuntime(50));
        } else {
            // Any block other than a chest drops the chest state for that cell.
            removeChest(cell);
        }
        // Placing anything but a workbench clears workbench state held for the cell.
        if (block != ElroLia.Block.WORKBENCH) invalidateWorkbench(cell);
    }

    synchronized void setWaterSourceForTest(int x, int y, int z) {
        // The placement is only tried for an in-bounds cell because of short-circuiting, and a
        // false result from the world also fails the setup.
        if (!PlayableWorldBounds.containsBlockCell(x, y, z)
                || !world.applyAuthoritativeBlockState(x, y, z, ElroLia.Block.WATER, 0, 0)) {
            throw new IllegalArgumentException("Test water source could not be placed");
        }
        // The lowest connected user id, or 1 when nobody is connected; since the map is sorted
        // this is the same as its first key.
        long player = players.keySet().stream().mapToLong(Long::longValue).min().orElse(1L);
        waterFlowScheduler.enqueueIfNeeded(world, x, y, z, waterSimulationSeconds(), player);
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

    synchronized void damageBossForTest(int amount) {
        // Players are kept in a TreeMap, so findFirst picks the connected player with the lowest
        // user id.
        PlayerRuntime player = players.values().stream().findFirst()
                .orElseThrow(() -> new IllegalStateException("A connected player is required"));
        damageBoss(instanceFor(player), amount);
    }

}
