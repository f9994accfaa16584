package com.elrolia.server;
import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.net.AuthProtocol;
import com.elrolia.server.auth.UserDatabase;
import com.elrolia.world.BossInstanceBoundary;
import com.elrolia.world.ElroLia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

public final class ServerSimulation {
    /**
     * Sorted maps keep snapshot lists in ascending id order.
     */
    private final TreeMap<Long, DropRuntime> drops = new TreeMap<>();
    private final TreeMap<Long, ProjectileRuntime> projectiles = new TreeMap<>();
    private final TreeMap<Long, MobRuntime> mobs = new TreeMap<>();
    /**
     * A set queues a user only once, however often they respawn before the resync is sent.
     */
    private final HashSet<Long> pendingPoseResyncUserIds = new HashSet<>();
    private long serverTick;
    private double worldTimeSeconds;
    private AuthProtocol.WeatherType weather = AuthProtocol.WeatherType.CLEAR;
    private float weatherIntensity;
    private long weatherEndsAtTick = 6_000L;
    private long snapshotBuildCount;

    private static final class ChestRuntime {
        private final ItemStack[] slots;
        private long revision;

        private ChestRuntime(int slotCount) {
            this.slots = new ItemStack[slotCount];
            // Slots start as empty stacks, never null.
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

        private MobRuntime(long id, AuthProtocol.EntityKind kind, float x, float y, float z,
                           int maxHealth, long stateStartedTick) {
            this.id = id;
            this.kind = kind;
            // The home position and base height are fixed at spawn, while x, y and z move.
            homeX = x;
            homeZ = z;
            baseY = y;
            this.x = x;
            this.y = y;
            this.z = z;
            this.health = maxHealth;
            this.maxHealth = maxHealth;
            this.stateStartedTick = stateStartedTick;
        }

        private AuthProtocol.MobState snapshot() {
            return new AuthProtocol.MobState(id, kind, x, y, z, yaw, health, maxHealth,
                    flags, stateStartedTick);
        }
    }

    // Distance along the attacker's view ray to the target, or -1 when out of reach, off-ray or blocked.
    private float targetRayDistance(PlayerRuntime attacker, float[] forward, float targetX, float targetY,
                                    float targetZ, float radius) {
        float dx = targetX - attacker.x;
        float dy = targetY - attacker.y;
        float dz = targetZ - attacker.z;
        float along = dx * forward[0] + dy * forward[1] + dz * forward[2];
        // Targets behind the attacker or more than 6.7 units along the ray are rejected.
        if (!(along < 0.0f) && !(along > 6.7f)) {
            // This is Pythagoras and assumes forward has unit length. For example, d = (3, 0, 4)
            // with forward (1, 0, 0) gives along 3 and a perpendicular squared of 25 - 9 = 16.
            float perpendicularSquared = dx * dx + dy * dy + dz * dz - along * along;
            if (!(perpendicularSquared > radius * radius)
                    && lineOfSight(attacker.x, attacker.y, attacker.z, targetX, targetY, targetZ, worldFor(attacker))) {
                return along;
            }
            return -1.0f;
        }
        return -1.0f;
    }

    private boolean lineOfSight(float startX, float startY, float startZ, float endX, float endY, float endZ,
                                ElroLia targetWorld) {
        float dx = endX - startX;
        float dy = endY - startY;
        float dz = endZ - startZ;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Samples are spaced at most 0.7 units apart and skip both endpoints, so solid blocks at
        // the start or the target never block. A distance of 3.5 gives 5 steps, sampled at 0.2,
        // 0.4, 0.6 and 0.8 of the way. At 0.7 or less, nothing is sampled and the result is always
        // true.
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

    private void damagePlayer(PlayerRuntime player, int amount) {
        if (amount <= 0) {
            return;
        }
        // Health is clamped at 0, and reaching 0 respawns the player in the same call.
        player.health = Math.max(0, player.health - amount);
        player.stateRevision += 1L;
        if (player.health <= 0) {
            respawn(player);
        }
    }

    private void respawn(PlayerRuntime player) {
        // The container is closed and the boss instance is deactivated before initializeSpawn
        // runs, so the instance is looked up from the player's state before respawn.
        closeContainer(player);
        setBossInstanceActive(instanceFor(player), false);
        initializeSpawn(player);
        // Health 20 and 200 air ticks match the maximums sent in each snapshot.
        player.health = 20;
        player.hunger.reset();
        clearBurning(player);
        player.airTicks = 200;
        player.nextDrownDamageTick = -1L;
        player.breaking = null;
        player.bowDrawStartedTick = -1L;
        // Only clients that track the movement epoch get it bumped. The pose resync is queued for
        // every player.
        if (player.epochAwareMovement) {
            player.movementEpoch += 1L;
        }
        pendingPoseResyncUserIds.add(player.profile.userId());
        player.stateRevision += 1L;
    }

    private void damageMob(MobRuntime mob, int amount) {
        // The containsKey guard stops a mob that was already removed from dying again and spawning
        // its drops twice.
        if (mob != null && amount > 0 && mobs.containsKey(mob.id)) {
            mob.health = Math.max(0, mob.health - amount);
            // Every hit restarts the mob's state timer, even one that is not fatal.
            mob.stateStartedTick = serverTick;
            if (mob.health > 0) {
                return;
            }
            mobs.remove(mob.id);
            switch (mob.kind) {
                case PIG:
                    spawnDrop(ItemType.RAW_MEAT, 1, mob.x, mob.y + 2.0f, mob.z, 0.0f, 2.2f, 0.0f, 7);
                    break;
                case CHICKEN:
                    spawnDrop(ItemType.RAW_MEAT, 1, mob.x, mob.y + 2.0f, mob.z, 0.0f, 2.2f, 0.0f, 7);
                    // The sideways velocity of 0.4 separates the feather from the meat spawned at
                    // the same point.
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
            if ((boss.flags & 1) != 0 && serverTick - boss.stateStartedTick < 45L) {
                return;
            }
            boss.health = Math.max(0, boss.health - amount);
            instance.stateRevision += 1L;
            // The death check comes before the phase check, so a killing blow never starts the
            // second phase.
            if (boss.health <= 0) {
                boss.stateStartedTick = serverTick;
                boss.despawnAtTick = serverTick + 48L;
                if (!instance.deathExplosionQueued) {
                    instance.deathExplosionQueued = true;
                    // Any pending terrain jobs are dropped so that the death explosion is the only
                    // one. The flag keeps it from being queued twice.
                    instance.terrainJobs.clear();
                    instance.terrainJobs.add(instance.terrain.beginTerrainExplosion(boss.x, boss.y + 6.9f, boss.z,
                            34.0f, true));
                }
                return;
            }
            // Integer division rounds down. For example, maxHealth 101 switches phase at health 50
            // or lower.
            if (boss.health <= boss.maxHealth / 2 && (boss.flags & 1) == 0) {
                boss.flags |= 1;
                boss.stateStartedTick = serverTick;
            }
        }
    }

    private boolean bossContains(BossInstanceRuntime instance, float x, float y, float z, float padding) {
        BossRuntime boss = instance == null ? null : instance.boss;
        if (boss != null && boss.present) {
            float dx = x - boss.x;
            float dz = z - boss.z;
            // The hit volume is a vertical cylinder. A negative padding cannot shrink the radius
            // below 7, but it still narrows the vertical range. For example, padding 1 gives
            // radius 8 and y from boss.y - 1 to boss.y + 24.
            float radius = 7.0f + Math.max(0.0f, padding);
            return dx * dx + dz * dz <= radius * radius && y >= boss.y - padding && y <= boss.y + 23.0f + padding;
        }
        return false;
    }

    private AuthProtocol.GameStateSnapshot snapshotForPlayer(PlayerRuntime player) {
        snapshotBuildCount += 1L;
        AuthProtocol.WorldGameState worldState = new AuthProtocol.WorldGameState(serverTick, worldTimeSeconds, weather,
                weatherIntensity, weatherEndsAtTick);
        InventoryScreenController.TransientState transientState = player.screen.snapshotTransientState();
        List<AuthProtocol.SlotState> slots = inventorySlots(player.inventory);
        List<AuthProtocol.SlotState> craftingSlots = craftingSlots(transientState);
        AuthProtocol.PlayerGameState playerState = new AuthProtocol.PlayerGameState(player.stateRevision,
                player.lastProcessedActionId, player.ackPoseSequence, player.profile.userId(), player.x, player.y,
                player.z, player.yaw, player.pitch, player.health, 20, player.hunger.current(), 20, player.airTicks,
                200, playerHeadUnderwater(player), player.burningUntilTick, player.flyMode, player.inventoryRevision,
                player.inventory.hotbar().selectedSlot(), toWire(transientState.carriedStack()),
                transientState.craftingColumns(), transientState.craftingRows(), slots, craftingSlots,
                containerState(player));
        long scopeUserId = scopeUserId(player);
        List<AuthProtocol.DroppedItemState> dropStates = drops.values().stream()
                .filter(drop -> drop.scopeUserId == scopeUserId).map(DropRuntime::snapshot).toList();
        List<AuthProtocol.ProjectileState> projectileStates = projectiles.values().stream()
                .filter(projectile -> projectile.scopeUserId == scopeUserId)
                .map(ProjectileRuntime::snapshot).toList();
        // Mobs are only sent to players whose scope is 0. Drops and projectiles are sent only when
        // their scope matches the player's.
        List<AuthProtocol.MobState> mobStates = scopeUserId == 0L
                ? mobs.values().stream().map(MobRuntime::snapshot).toList() : List.of();
        BossInstanceRuntime instance = instanceFor(player);
        BossRuntime boss = instance.active ? instance.boss : null;
        AuthProtocol.BossState bossState = boss != null && boss.present ? boss.snapshot()
                : AuthProtocol.BossState.absent();
        // Instance terrain is resent when the client lags behind, throttled while explosions are still running.
        boolean terrainRevisionMissing = player.ackInstanceTerrainRevision != instance.terrainRevision;
        boolean stableTerrainChangedSinceTransfer = instance.terrainJobs.isEmpty()
                && instance.lastTerrainSnapshotRevision != instance.terrainRevision;
        boolean terrainTransferDue = stableTerrainChangedSinceTransfer || instance.lastTerrainSnapshotTick < 0L
                || serverTick - instance.lastTerrainSnapshotTick >= 10L;
        boolean includeInstanceTerrain = instance.active && terrainRevisionMissing && terrainTransferDue;
        if (includeInstanceTerrain) {
            instance.lastTerrainSnapshotTick = serverTick;
            instance.lastTerrainSnapshotRevision = instance.terrainRevision;
        }
        AuthProtocol.BossInstanceState instanceState = new AuthProtocol.BossInstanceState(instance.terrainRevision,
                instance.unlocked, instance.active, instance.defeated, includeInstanceTerrain,
                includeInstanceTerrain ? instanceTerrainSnapshot(instance) : List.of());
        // The water budget is computed after the instance state, so that any terrain included in
        // this snapshot shrinks it.
        AuthProtocol.WaterRegionState waterRegion = snapshotWaterRegionNear(player, waterCellBudgetFor(instanceState));
        return new AuthProtocol.GameStateSnapshot(worldState, playerState, dropStates, projectileStates, mobStates,
                bossState, instanceState, waterRegion);
    }

    // Water cells share the snapshot byte budget with any included instance terrain.
    private static int waterCellBudgetFor(AuthProtocol.BossInstanceState instance) {
        // Each included terrain block is counted as 15 bytes and each water cell as 13, out of
        // 1687552 bytes in all, capped at 60000 cells. With no terrain, 1687552 / 13 = 129811, so
        // the cap gives 60000. With 100000 blocks, 1500000 bytes are used and 187552 / 13 = 14427
        // cells remain. Terrain over the budget leaves 0 cells.
        long terrainBytes = instance.terrainIncluded() ? instance.terrain().size() * 15L : 0L;
        long available = 1687552L - terrainBytes;
        return (int) Math.max(0L, Math.min(60000L, available / 13L));
    }

    private List<AuthProtocol.InstanceBlockState> instanceTerrainSnapshot(BossInstanceRuntime instance) {
        // The cache is keyed by terrain revision and holds an immutable list, so players on the
        // same revision share one copy. At most 100000 overrides are taken.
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

    private List<UserDatabase.PersistedBossInstanceBlock> persistenceTerrainSnapshot(BossInstanceRuntime instance) {
        // This cache is kept separate from the network cache because it holds a different record
        // type. It is invalidated by the same revision.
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

    private AuthProtocol.WaterRegionState snapshotWaterRegionNear(PlayerRuntime player, int maxCells) {
        // The accepted range matches the 60000 cap in waterCellBudgetFor. Anything outside it
        // throws.
        if (maxCells >= 0 && maxCells <= 60000) {
            int centerX = ElroLia.worldToBlock(player.x);
            int centerZ = ElroLia.worldToBlock(player.z);
            // Outside an instance, the region is 417 by 417 columns centered on the player.
            int radius = 208;
            boolean privateInstance = instanceFor(player).active;
            if (privateInstance) {
                // Step the center toward (0, -300) until it lies inside the instance boundary.
                while (!BossInstanceBoundary.containsBlockColumn(centerX, centerZ)) {
                    centerX += Integer.compare(0, centerX);
                    centerZ += Integer.compare(-300, centerZ);
                }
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
                    // Addition binds tighter than the shift, so this is (low + high) >>> 1. The
                    // unsigned shift keeps the midpoint non-negative even if the sum overflows.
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
            // A chest or campfire that has no runtime or no cell is reported as no container.
            return AuthProtocol.ContainerState.none();
        }
        if (player.openContainerKind == AuthProtocol.ContainerKind.CAMPFIRE) {
            CampfireRuntime campfire = openCampfire(player);
            if (campfire != null && player.openContainerCell != null) {
                // Station slots are indexed 0 for fuel, 1 for input and 2 for output, and each is
                // sent as slot 0 of its own area.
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
            // A workbench has no stored slots, so it always reports revision 0 and an empty list.
            return new AuthProtocol.ContainerState(AuthProtocol.ContainerKind.WORKBENCH, player.openContainerCell.x,
                    player.openContainerCell.y, player.openContainerCell.z, 0L, 0.0f, 0.0f, List.of());
        }
        return AuthProtocol.ContainerState.none();
    }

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

    private PersistedSurvivalState survivalPersistenceFor(PlayerRuntime player) {
        return new PersistedSurvivalState(remainingInclusiveTicks(player.burningUntilTick),
                remainingTicks(player.nextBurnDamageTick), player.airTicks, remainingTicks(player.nextDrownDamageTick),
                player.airborne, currentAirborneElapsedTicks(player), player.airborneStartedY, player.fallPeakY);
    }

    private int remainingInclusiveTicks(long deadlineTick) {
        // The deadline tick itself still counts. At tick 100, a deadline of 105 gives 6, and a
        // deadline of 100 gives 1. Math.toIntExact throws if the result exceeds the int range.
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
        // A deadline already passed gives 0. At tick 100, a deadline of 105 gives 5.
        return Math.toIntExact(Math.max(0L, deadlineTick - serverTick));
    }
}
