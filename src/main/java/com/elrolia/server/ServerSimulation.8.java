package com.elrolia.server;

import com.elrolia.engine.WaterFlowScheduler;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.inventory.PlayerHunger;
import com.elrolia.net.AuthProtocol;
import com.elrolia.server.auth.UserDatabase;
import com.elrolia.world.BossInstanceBoundary;
import com.elrolia.world.PlayableWorldBounds;
import com.elrolia.world.StarterChestPolicy;
import com.elrolia.world.ElroLia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ServerSimulation {
    private final long seed;
    private final UserDatabase database;
    private final ElroLia world;
    /**
     * TreeMaps keyed by id give iteration in ascending id order on every tick.
     */
    private final TreeMap<Long, PlayerRuntime> players = new TreeMap<>();
    private final TreeMap<Long, ProjectileRuntime> projectiles = new TreeMap<>();
    private final TreeMap<Long, MobRuntime> mobs = new TreeMap<>();
    private final TreeMap<Long, BossInstanceRuntime> bossInstances = new TreeMap<>();
    private final Map<Cell, ChestRuntime> chests = new HashMap<>();
    private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();
    private final HashSet<Long> pendingPoseResyncUserIds = new HashSet<>();
    private long serverTick;

    synchronized long movementEpoch(long userId) {
        return requirePlayer(userId).movementEpoch;
    }

    synchronized void resetMovementEpochForSession(long userId) {
        PlayerRuntime player = requirePlayer(userId);
        player.movementEpoch = 0L;
        player.epochAwareMovement = false;
    }

    /** Returns whether a pose resync was pending for the user and clears it. */
    synchronized boolean consumePoseResync(long userId) {
        // HashSet.remove returns true only if the id was pending, so each resync is reported once.
        return pendingPoseResyncUserIds.remove(userId);
    }

    /**
     * A player always sees themselves. Two distinct players see each other only when neither is in
     * an active boss instance.
     */
    public synchronized boolean playersMaySee(long viewerUserId, long subjectUserId) {
        if (viewerUserId == subjectUserId) {
            return true;
        }
        return !bossInstanceActive(viewerUserId) && !bossInstanceActive(subjectUserId);
    }

    /**
     * Counts projectiles in one scope; scope 0 is the shared world.
     */
    private int scopedProjectileCount(long scopeUserId) {
        int count = 0;
        for (ProjectileRuntime projectile : projectiles.values()) {
            if (projectile.scopeUserId == scopeUserId) {
                count++;
            }
        }
        return count;
    }

    private static final class ChestRuntime {
        private final ItemStack[] slots;
        private long revision;

        /**
         * Every slot starts as an empty stack, never null.
         */
        private ChestRuntime(int slotCount) {
            this.slots = new ItemStack[slotCount];
            Arrays.fill(slots, ItemStack.empty());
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

        private MobRuntime(long id, AuthProtocol.EntityKind kind, float x, float y, float z, int maxHealth,
                          long stateStartedTick) {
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
            return new AuthProtocol.MobState(id, kind, x, y, z, yaw, health, maxHealth, flags, stateStartedTick);
        }
    }

    private record Cell(int x, int y, int z) {
    }

    private record InventoryFingerprint(Inventory.State inventory,
                                        InventoryScreenController.TransientState transientState) {
    }

    /**
     * Only non-empty stacks are written. The carried stack is stored as CARRIED slot 0, and
     * crafting slots keep their grid index. Max health and max hunger are always written as 20,
     * matching the check on restore.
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
                20,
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
            // The enums are matched by name; an area with no same-named persisted constant makes
            // valueOf throw IllegalArgumentException.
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
        // Meter caps are fixed at 20 on both save and restore; any other stored cap is rejected.
        if (state.maxHealth() != 20
                || state.maxHunger() != 20) {
            throw new IllegalArgumentException("Persisted player meters do not match this simulation version");
        }
        if (!PlayableWorldBounds.containsPose(state.x(), state.y(), state.z())) {
            throw new IllegalArgumentException("Persisted pose is outside the playable world");
        }
        // The grid size comes from the stored columns and rows. A crafting slot at or beyond
        // columns * rows throws instead of growing the list.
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
        // Inventory slots are filled first; hotbar selection and transient screen state follow.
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
        // Pose authority reads player.y and the footing, so it must run after the pose is assigned
        // and before restoreSurvival, which may override the airborne fields.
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
        // This path bumps the revision; the database path instead takes the stored stateRevision
        // as is.
        player.stateRevision += 1L;
        resetPoseAuthority(player);
        restoreSurvival(player, persisted.survival);
    }

    private void restoreSurvival(PlayerRuntime player, PersistedSurvivalState persisted) {
        player.airTicks = persisted.airTicks;
        // Keep the exact remaining cadence across restarts without persisting scheduler-only state.
        player.nextDrownDamageTick = persisted.airTicks == 0
                ? serverTick + persisted.drownDamageTicksRemaining
                : -1L;
        if (persisted.burnDurationTicksRemaining > 0) {
            // The burn end is inclusive, hence the -1. At tick 1000 with 3 ticks remaining the
            // player burns on ticks 1000, 1001 and 1002, so burningUntilTick is 1002.
            player.burningUntilTick = serverTick + persisted.burnDurationTicksRemaining - 1L;
            player.nextBurnDamageTick = serverTick + persisted.burnDamageTicksRemaining;
        } else {
            player.burningUntilTick = -1L;
            player.nextBurnDamageTick = -1L;
        }
        BossInstanceRuntime instance = instanceFor(player);
        // && binds tighter than ||, so the pose is unsafe when it is unsupported and not in water
        // or on a ladder, or when the body overlaps blocks. A fly override skips both checks.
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
            // fallPeakY was captured above, before y moves to the landing, so the drop to the
            // landing still counts toward damage.
            player.y = landingEyeY;
            // The normal landing probe recomputes the footing-sensitive state.
            resetPoseAuthority(player);
            applyReconnectFallDamage(player, persisted.airborne, fallPeakY);
        } else {
            player.airborne = false;
            player.airborneStartedTick = serverTick;
            player.airborneStartedNanos = Long.MIN_VALUE;
            player.airborneElapsedTicks = 0L;
            player.airborneStartedY = player.y;
            player.fallPeakY = player.y;
            // Never turn unknown jump intent into retroactive free fall damage on reconnect.
            player.airborneFallOnly = false;
        }
    }

    /**
     * Damage applies only if the player was airborne when saved. Health is clamped at 0, and
     * reaching 0 triggers a respawn.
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
        // A landing more than 0.44 above the restored eye height is rejected, so the probe can
        // only lift the player by a small step. NaN is the "no landing" signal the caller tests
        // with Float.isFinite.
        if (candidate > player.y + 0.44F
                || !PlayableWorldBounds.containsPose(player.x, candidate, player.z)
                || !bodyClear(instance, player.x, candidate, player.z)
                || !poseHasGroundSupport(instance, player.x, candidate, player.z)) {
            return Float.NaN;
        }
        return candidate;
    }

    private void createStarterChest() {
        int y = StarterChestPolicy.canonicalY(world);
        Cell cell = new Cell(0, y, 3);
        // The block is placed only if missing, but the chest runtime is always replaced with a
        // freshly stocked one.
        if (world.blockAt(cell.x, cell.y, cell.z) != ElroLia.Block.CHEST) {
            world.applyAuthoritativeBlockState(cell.x, cell.y, cell.z, ElroLia.Block.CHEST, 0, 0);
        }
        // 50 slots: seven fixed stacks, then one of each non-empty, non-flower inventory item
        // until the chest is full. Any slots still left keep the empty stacks set by the
        // constructor.
        ChestRuntime chest = new ChestRuntime(50);
        stockStarterChest(chest.slots);
        chests.put(cell, chest);
    }

    private void stockStarterChest(ItemStack[] slots) {
        int slot = 0;
        slots[slot++] = new ItemStack(ItemType.WOOD_PICK, 1);
        slots[slot++] = new ItemStack(ItemType.BOW, 1);
        slots[slot++] = new ItemStack(ItemType.ARROW, 64);
        slots[slot++] = new ItemStack(ItemType.WOOD, 50);
        slots[slot++] = new ItemStack(ItemType.STICK, 50);
        slots[slot++] = new ItemStack(ItemType.LADDER, 50);
        slots[slot++] = new ItemStack(ItemType.MAGICAL_ARROW, 1);
        // The slot bound stops filling once all 50 slots are used, even if more item types remain.
        for (int index = 0; index < ItemType.inventoryItemCount() && slot < slots.length; index++) {
            ItemType item = ItemType.inventoryItemAt(index);
            if (!item.isEmpty() && !item.isFlower()) {
                slots[slot++] = new ItemStack(item, 1);
            }
        }
    }

    private void createInitialEntities() {
        addMob(AuthProtocol.EntityKind.PIG, 8, 7, 4);
        addMob(AuthProtocol.EntityKind.PIG, -9, 10, 4);
        addMob(AuthProtocol.EntityKind.CHICKEN, 11, -7, 3);
        addMob(AuthProtocol.EntityKind.CHICKEN, -12, -8, 3);
        addMob(AuthProtocol.EntityKind.FIREFLY, 5, -14, 1);
    }

    /**
     * The boss stands at block column (0, -300), on its highest solid block, with 120 health.
     */
    private BossInstanceRuntime createBossInstance(long ownerUserId) {
        // Each player gets a private copy of the terrain, generated from the world seed, with its own boss.
        ElroLia terrain = new ElroLia(seed);
        terrain.restrictWaterFlowToBossInstance();
        float bossX = ElroLia.blockCenterToWorld(0);
        float bossZ = ElroLia.blockCenterToWorld(-300);
        int bossGround = terrain.highestSolidYAt(0, -300);
        BossRuntime boss = new BossRuntime(bossX, ElroLia.blockTopToWorld(bossGround), bossZ, 120,
                serverTick);
        return new BossInstanceRuntime(ownerUserId, terrain, boss);
    }

    private BossInstanceRuntime instanceFor(PlayerRuntime player) {
        // computeIfAbsent creates and stores an instance on first lookup. Read-only checks such as
        // scopeUserId, bossInstanceActive and worldForProjectile use get so they never create one.
        return bossInstances.computeIfAbsent(player.profile.userId(), this::createBossInstance);
    }

    private void activateRestoredBossInstance(PlayerRuntime player) {
        BossInstanceRuntime instance = instanceFor(player);
        // Without a database the arrow is never granted. leftover is the count that did not fit;
        // the grant is recorded only when the full arrow was inserted.
        if (database != null && !instance.unlockArrowGranted) {
            // Grant the unlock arrow once; retried on later sessions while the inventory has no room.
            int leftover = player.inventory.insertIntoPlayerSlots(ItemType.MAGICAL_ARROW, 1);
            if (leftover == 0) {
                instance.unlockArrowGranted = true;
                instance.stateRevision++;
                markInventoryChanged(player);
            }
        }
        boolean inside = BossInstanceBoundary.containsPoint(player.x, player.z);
        // The instance becomes active only when the player stays inside the boundary and the
        // instance is unlocked.
        if (inside && !instance.unlocked) {
            // A player inside the boundary without boss access goes back to spawn.
            initializeSpawn(player);
            inside = false;
        }
        setBossInstanceActive(instance, inside);
    }

    private void deactivateBossInstance(long userId) {
        BossInstanceRuntime instance = bossInstances.get(userId);
        if (instance != null) {
            setBossInstanceActive(instance, false);
        }
    }

    private void setBossInstanceActive(BossInstanceRuntime instance, boolean active) {
        // Repeating the same state changes nothing, so revisions are not bumped needlessly.
        if (instance.active == active) {
            return;
        }
        instance.active = active;
        instance.stateRevision++;
        if (active) {
            // Force a fresh terrain snapshot for the newly active instance.
            instance.lastTerrainSnapshotTick = -1L;
        }
        // Only a live boss without that flag bit is delayed. Math.max keeps an activation already
        // scheduled later than 95 ticks from now.
        if (active && instance.boss != null
                && instance.boss.health > 0 && (instance.boss.flags & 2) == 0) {
            // Delay the boss's activation while the owner enters.
            instance.boss.activationTick = Math.max(instance.boss.activationTick, serverTick + 95L);
        }
    }

    private void unlockBossInstance(BossInstanceRuntime instance) {
        if (instance.unlocked) {
            return;
        }
        instance.unlocked = true;
        instance.stateRevision++;
    }

    private long scopeUserId(PlayerRuntime player) {
        BossInstanceRuntime instance = bossInstances.get(player.profile.userId());
        // Scope 0 means the shared world. Only an active instance scopes the player to their own
        // user id.
        return instance != null && instance.active ? player.profile.userId() : 0L;
    }

    private ElroLia worldFor(PlayerRuntime player) {
        BossInstanceRuntime instance = instanceFor(player);
        return instance.active ? instance.terrain : world;
    }

    private ElroLia worldForProjectile(ProjectileRuntime projectile) {
        BossInstanceRuntime instance = bossInstances.get(projectile.scopeUserId);
        // A projectile whose scope has an instance uses that instance's terrain even while it is
        // inactive; otherwise it uses the shared world.
        return instance == null ? world : instance.terrain;
    }

    /** Whether the block column lies on the same side of the boss-instance boundary as the player's active world. */
    private boolean cellMatchesPlayerScope(PlayerRuntime player, int blockX, int blockZ) {
        // An active instance matches columns inside the boundary; the shared world matches columns
        // outside it.
        return instanceFor(player).active == BossInstanceBoundary.containsBlockColumn(blockX, blockZ);
    }

    private WaterFlowScheduler waterSchedulerFor(PlayerRuntime player) {
        BossInstanceRuntime instance = instanceFor(player);
        return instance.active ? instance.waterFlowScheduler : waterFlowScheduler;
    }

    private void markInstanceTerrainChanged(BossInstanceRuntime instance) {
        instance.terrainRevision++;
        instance.stateRevision++;
        // -1 invalidates both cached terrain revisions so client and persistence snapshots are
        // rebuilt.
        instance.cachedTerrainRevision = -1L;
        instance.cachedPersistenceTerrainRevision = -1L;
    }

    private int instanceTerrainMutationLimit(BossInstanceRuntime instance) {
        // Lower limit while the boss is present and alive.
        BossRuntime boss = instance.boss;
        // 20,000 block overrides while a live boss is present, 100,000 otherwise.
        return boss != null && boss.present && boss.health > 0
                ? 20_000
                : 100_000;
    }

    private boolean instanceTerrainHasCapacity(BossInstanceRuntime instance) {
        return instance.terrain.bossInstanceBlockOverrideCount() < instanceTerrainMutationLimit(instance);
    }

    public synchronized boolean bossInstanceActive(long userId) {
        BossInstanceRuntime instance = bossInstances.get(userId);
        return instance != null && instance.active;
    }

    private void addMob(AuthProtocol.EntityKind kind, int blockX, int blockZ, int health) {
        float x = ElroLia.blockCenterToWorld(blockX);
        float z = ElroLia.blockCenterToWorld(blockZ);
        int ground = world.highestSolidYAt(blockX, blockZ);
        float y = ElroLia.blockTopToWorld(ground);
        if (kind == AuthProtocol.EntityKind.FIREFLY) {
            // Fireflies spawn 4 units above the ground top; other mobs stand on it.
            y += 4.0F;
        }
        MobRuntime mob = new MobRuntime(allocateEntityId(), kind, x, y, z, health, serverTick);
        mobs.put(mob.id, mob);
    }
    /**
     * Spawn is block column (0, 0) in the shared world at walking eye height, facing yaw -90 with
     * pitch -8.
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
        player.poseBudgetTick = serverTick;
        player.poseBudgetOriginY = player.y;
        player.lastPoseAcceptedTick = serverTick;
        player.lastPoseAcceptedNanos = Long.MIN_VALUE;
        player.poseMovementBudgetInitialized = false;
        player.poseMovementBudgetUpdatedNanos = 0L;
        player.poseMovementCredit = 0.0F;
        BossInstanceRuntime instance = instanceFor(player);
        // A player with no footing, water or ladder starts airborne; a fly override never does.
        player.airborne = !mayUseFlyOverride(player)
                && !poseHasGroundSupport(instance, player.x, player.y, player.z)
                && !poseTouchesWaterOrLadder(instance, player.x, player.y, player.z);
        player.airborneStartedTick = serverTick;
        // MIN_VALUE marks that no nanosecond sample has arrived yet.
        player.airborneStartedNanos = Long.MIN_VALUE; // sentinel until a real sample arrives
        player.airborneElapsedTicks = 0L;
        player.airborneStartedY = player.y;
        player.fallPeakY = player.y;
        // A player who starts airborne from a reset is counted as falling only.
        player.airborneFallOnly = player.airborne;
    }

    private void closeContainer(PlayerRuntime player) {
        // The fingerprint taken before closing decides whether the inventory changed or only the
        // screen state did.
        InventoryFingerprint before = fingerprint(player);
        boolean hadOpenContainer = player.openContainerKind != AuthProtocol.ContainerKind.NONE;
        player.screen.closeChest();
        player.screen.closeCampfire();
        player.openContainerKind = AuthProtocol.ContainerKind.NONE;
        player.openContainerCell = null;
        InventoryScreenController.TransientState transientState = player.screen.snapshotTransientState();
        // Any grid other than the personal 2x2 is swapped back to it.
        boolean needsPersonalGrid = transientState.craftingColumns() != 2 || transientState.craftingRows() != 2;
        boolean hasTransientItems = !transientState.carriedStack().isEmpty()
                || transientState.craftingSlots().stream().anyMatch(stack -> !stack.isEmpty());
        if (needsPersonalGrid || hasTransientItems) {
            // The grid is emptied first; the stacks still held by the earlier snapshot are
            // returned afterwards.
            player.screen.restoreTransientState(emptyPersonalCraftingState());
            returnTransientStack(player, transientState.carriedStack());
            for (ItemStack stack : transientState.craftingSlots()) {
                returnTransientStack(player, stack);
            }
        }
        // Item changes mark the inventory; a closed container or a resized grid with no item
        // change only bumps the state revision.
        if (!before.equals(fingerprint(player))) {
            markInventoryChanged(player);
        } else if (hadOpenContainer || needsPersonalGrid) {
            player.stateRevision++;
        }
    }

    private void removeChest(Cell cell) {
        ChestRuntime removed = chests.remove(cell);
        if (removed == null) {
            return;
        }
        // Anyone with this chest open has it closed, returning carried and crafting items.
        for (PlayerRuntime player : players.values()) {
            if (cell.equals(player.openContainerCell)) {
                closeContainer(player);
            }
        }
    }

}
