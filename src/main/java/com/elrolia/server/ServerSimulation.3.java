package com.elrolia.server;

import com.elrolia.engine.WaterFlowScheduler;
import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.InventorySlotRef;
import com.elrolia.inventory.ItemStack;
import com.elrolia.net.AuthProtocol;
import com.elrolia.server.auth.UserDatabase;
import com.elrolia.world.PlayableWorldBounds;
import com.elrolia.world.SpawnProtection;
import com.elrolia.world.StarterChestPolicy;
import com.elrolia.world.ElroLia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class ServerSimulation {
    private final ElroLia world;
    /**
     * TreeMaps keyed by id, so exports list players, drops and boss instances in ascending id
     * order.
     */
    private final TreeMap<Long, PlayerRuntime> players = new TreeMap<>();
    private final TreeMap<Long, DropRuntime> drops = new TreeMap<>();
    private final TreeMap<Long, BossInstanceRuntime> bossInstances = new TreeMap<>();
    private final Map<Cell, ChestRuntime> chests = new HashMap<>();
    private final Map<Cell, CampfireRuntime> campfires = new HashMap<>();
    private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();
    private long serverTick;
    private long worldRevision;
    private long nextEntityId = 1L;
    private double worldTimeSeconds;
    private AuthProtocol.WeatherType weather = AuthProtocol.WeatherType.CLEAR;
    private float weatherIntensity;
    /**
     * The first weather change is due at tick 6000.
     */
    private long weatherEndsAtTick = 6000L;

    public record ContainerPersistence(List<PersistedContainer> containers) {
        public ContainerPersistence {
            containers = List.copyOf(Objects.requireNonNull(containers, "containers"));
            if (containers.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("Persisted container set contains a null entry");
            }
        }
    }

    /**
     * Authoritative outcome of one simulated action.
     */
    public record ActionOutcome(long requestId, boolean accepted, boolean duplicate, String message,
                                 List<AuthProtocol.BlockEdit> blockEdits,
                                 AuthProtocol.GameStateSnapshot snapshot) {
        public ActionOutcome {
            if (requestId < 0L) {
                throw new IllegalArgumentException("Request id must not be negative");
            }
            // A null message becomes an empty string, and the block edit list is copied.
            message = message == null ? "" : message;
            blockEdits = List.copyOf(Objects.requireNonNull(blockEdits, "blockEdits"));
        }

        /** Alias for {@link #message()}. */
        public String error() { return message; }
    }

    private static final class ChestRuntime {
        private final ItemStack[] slots;
        private long revision;
        private ChestRuntime(int slotCount) {
            this.slots = new ItemStack[slotCount];
            Arrays.fill(slots, ItemStack.empty());
        }
    }

    private static final class CampfireRuntime {
        private final CampfireCookery.Station station = new CampfireCookery.Station();
        private long revision;
    }

    private record Cell(int x, int y, int z) {}

    private record InventoryFingerprint(Inventory.State inventory, InventoryScreenController.TransientState transientState) {
    }

    /**
     * List.copyOf detaches the snapshot from the slot list it was built from. NONE stands for no
     * open container, so two NONE snapshots compare equal.
     */
    private record ChestFingerprint(List<ItemStack> slots) {
        private static final ChestFingerprint NONE = new ChestFingerprint(List.of());

        private ChestFingerprint {
            slots = List.copyOf(slots);
        }
    }

    private record CampfireFingerprint(List<ItemStack> slots) {
        private static final CampfireFingerprint NONE = new CampfireFingerprint(List.of());

        private CampfireFingerprint {
            slots = List.copyOf(slots);
        }
    }

    public synchronized void applyPersistedWorldEdits(Collection<AuthProtocol.BlockEdit> persistedEdits) {
        if (persistedEdits == null || persistedEdits.isEmpty()) {
            return;
        }
        // Nulls are dropped and edits replay in ascending revision order. Stream sorting is
        // stable, so edits with equal revisions keep their input order.
        List<AuthProtocol.BlockEdit> ordered = persistedEdits.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingLong(AuthProtocol.BlockEdit::revision))
                .toList();
        for (AuthProtocol.BlockEdit edit : ordered) {
            // Non-authoritative or out-of-bounds edits are skipped without touching worldRevision.
            // Edits whose block name does not parse are skipped the same way.
            if (!edit.authoritative() || !PlayableWorldBounds.containsBlockCell(edit.x(), edit.y(), edit.z())) {
                continue;
            }
            boolean canonicalStarterChestPlacement =
                    edit.action() == AuthProtocol.BlockEditAction.PLACE
                            && edit.blockName().equals(ElroLia.Block.CHEST.name())
                            && StarterChestPolicy.isCanonicalCell(world, edit.x(), edit.y(), edit.z());
            // Inside spawn only removals and the canonical starter chest placement are applied. A
            // skipped edit still advances worldRevision, so the revision counter stays at or above
            // every persisted edit even when the edit is dropped.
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
            // A removal always writes AIR, but its blockName must still parse, or the edit is
            // skipped above.
            if (edit.action() == AuthProtocol.BlockEditAction.REMOVE) {
                block = ElroLia.Block.AIR;
            }
            boolean changed = world.applyAuthoritativeBlockState(
                    edit.x(), edit.y(), edit.z(), block, edit.ladderFacingX(), edit.ladderFacingZ());
            if (changed) {
                waterFlowScheduler.enqueueIfNeeded(world, edit.x(), edit.y(), edit.z(),
                        waterSimulationSeconds(), edit.authorUserId());
            }
            // The runtime maps follow the block just written. A chest cell keeps its existing
            // runtime or gets an empty 50-slot one. Any other block drops the chest runtime and
            // invalidates a workbench at that cell.
            Cell cell = new Cell(edit.x(), edit.y(), edit.z());
            if (block == ElroLia.Block.CHEST) {
                chests.computeIfAbsent(cell, ignored -> new ChestRuntime(50));
            } else {
                removeChest(cell);
            }
            if (block != ElroLia.Block.WORKBENCH) {
                invalidateWorkbench(cell);
            }
            worldRevision = Math.max(worldRevision, edit.revision());
        }
    }

    public synchronized void restoreWorldState(UserDatabase.WorldState state, Collection<UserDatabase.WorldDroppedItem> persistedDrops) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(persistedDrops, "persistedDrops");
        worldRevision = Math.max(worldRevision, state.revision());
        serverTick = state.serverTick();
        worldTimeSeconds = state.worldTimeSeconds();
        weather = AuthProtocol.WeatherType.valueOf(state.weather().name());
        weatherIntensity = state.weatherIntensity();
        weatherEndsAtTick = state.weatherEndsAtTick();
        // An all-zero saved state gets the same 6000-tick weather end as a fresh simulation.
        if (serverTick == 0L && worldTimeSeconds == 0.0
                && weather == AuthProtocol.WeatherType.CLEAR && weatherEndsAtTick == 0L) {
            weatherEndsAtTick = 6000L;
        }
        // nextEntityId never moves backwards, and it is raised past every restored drop id below.
        nextEntityId = Math.max(nextEntityId, state.nextEntityId());
        drops.clear();
        for (UserDatabase.WorldDroppedItem item : persistedDrops) {
            Objects.requireNonNull(item, "persisted drop");
            // Any drop with a positive scopeUserId must name the meteor_crater arena. Export
            // writes that key for every nonzero scopeUserId.
            if (item.scopeUserId() > 0L
                    && !"meteor_crater".equals(item.scopeArenaKey())) {
                // Private drops must belong to a known arena.
                throw new IllegalArgumentException(
                        "Unsupported persisted drop arena " + item.scopeArenaKey());
            }
            // Drops expiring at or before the restored tick are discarded before the duplicate
            // check, so an expired duplicate does not fail the restore.
            if (item.expiresTick() <= serverTick) {
                continue;
            }
            if (drops.containsKey(item.entityId())) {
                throw new IllegalArgumentException("Duplicate persisted drop id " + item.entityId());
            }
            DropRuntime drop = new DropRuntime(item.entityId(), item.item(), item.count(),
                    item.x(), item.y(), item.z(), item.velocityX(), item.velocityY(), item.velocityZ(),
                    item.createdTick(), item.pickupAllowedTick(), item.expiresTick());
            drop.revision = item.revision();
            drop.ownerUserId = item.ownerUserId();
            drop.scopeUserId = item.scopeUserId();
            // This runs after owner and scope are assigned.
            containPrivateDropWithinArena(drop);
            drop.settled = item.settled();
            drop.nextGroundCheckTick = item.nextGroundCheckTick();
            drops.put(drop.id, drop);
            nextEntityId = Math.max(nextEntityId, drop.id + 1L);
        }
    }

    public synchronized UserDatabase.WorldState exportWorldState() {
        return new UserDatabase.WorldState(worldRevision, serverTick, worldTimeSeconds,
                UserDatabase.WorldWeather.valueOf(weather.name()), weatherIntensity,
                weatherEndsAtTick, nextEntityId);
    }

    public synchronized List<UserDatabase.WorldDroppedItem> exportWorldDroppedItems() {
        return drops.values().stream()
                .map(drop -> new UserDatabase.WorldDroppedItem(drop.id, drop.revision, drop.item,
                        drop.count, drop.x, drop.y, drop.z, drop.vx, drop.vy, drop.vz,
                        drop.createdTick, drop.pickupAllowedTick, drop.expiresTick,
                        drop.ownerUserId, drop.scopeUserId,
                        drop.scopeUserId == 0L ? null : "meteor_crater",
                        drop.settled, drop.nextGroundCheckTick))
                .toList();
    }

    /**
     * Restores persisted private meteor instances.  Must be called before any player joins.
     */
    public synchronized void restoreBossInstances(Collection<UserDatabase.PersistedBossInstance> persisted) {
        Objects.requireNonNull(persisted, "persisted boss instances");
        // Restoring replaces every boss instance. Instances are keyed by owner user id, so each
        // user may have at most one.
        if (!players.isEmpty()) {
            throw new IllegalStateException("Boss instances must be restored before players connect");
        }
        bossInstances.clear();
        for (UserDatabase.PersistedBossInstance saved : persisted) {
            Objects.requireNonNull(saved, "persisted boss instance");
            if (!"meteor_crater".equals(saved.arenaKey())) {
                // Instances of other arenas are skipped.
                continue;
            }
            if (bossInstances.containsKey(saved.userId())) {
                throw new IllegalArgumentException("Duplicate persisted boss instance for user " + saved.userId());
            }
            BossInstanceRuntime instance = createBossInstance(saved.userId());
            for (UserDatabase.PersistedBossInstanceBlock block : saved.terrain()) {
                instance.terrain.applyAuthoritativeBlockState(block.x(), block.y(), block.z(), block.block(),
                        block.ladderNormalX(), block.ladderNormalZ());
            }
            // Water is enqueued only after every saved block is in place, so each check sees the
            // fully restored terrain around it.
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
            // Boss timers restart from the serverTick current at this call, not from saved values.
            // With serverTick 1000, activation is at 1095, contact at 1102, attack at 1106 and
            // knife at 1110.
            boss.activationTick = serverTick + 95L;
            boss.nextAttackTick = boss.activationTick + 11L;
            boss.nextKnifeTick = boss.activationTick + 15L;
            boss.nextContactTick = boss.activationTick + 7L;
            if (boss.health <= 0 && boss.present && !saved.defeated()) {
                // A boss saved dead but not yet defeated resumes its death explosion.
                instance.deathExplosionQueued = true;
                // The explosion is centred 6.9 above the boss at radius 34, and the boss despawns
                // 48 ticks after restore.
                instance.terrainJobs.add(instance.terrain.beginTerrainExplosion(
                        boss.x, boss.y + 6.9f, boss.z, 34f, true));
                boss.despawnAtTick = serverTick + 48L;
            }
            instance.unlocked = saved.unlocked();
            instance.unlockArrowGranted = saved.unlockArrowGranted();
            instance.defeated = saved.defeated();
            instance.terrainRevision = saved.terrainRevision();
            // -1 marks the cached terrain view as stale. The persistence cache is seeded with the
            // saved terrain and its revision.
            instance.cachedTerrainRevision = -1L;
            instance.cachedPersistenceTerrain = List.copyOf(saved.terrain());
            instance.cachedPersistenceTerrainRevision = saved.terrainRevision();
            bossInstances.put(saved.userId(), instance);
        }
    }

    public synchronized List<UserDatabase.PersistedBossInstance> exportBossInstances() {
        ArrayList<UserDatabase.PersistedBossInstance> result = new ArrayList<>(bossInstances.size());
        for (BossInstanceRuntime instance : bossInstances.values()) {
            BossRuntime boss = instance.boss;
            List<UserDatabase.PersistedBossInstanceBlock> terrain =
                    persistenceTerrainSnapshot(instance);
            result.add(new UserDatabase.PersistedBossInstance(instance.ownerUserId, "meteor_crater",
                    instance.unlocked, instance.unlockArrowGranted, instance.defeated,
                    instance.terrainRevision, boss.present, boss.x, boss.y, boss.z, boss.yaw,
                    boss.health, boss.maxHealth, boss.flags, boss.stateStartedTick, terrain));
        }
        // The caller receives an unmodifiable list.
        return List.copyOf(result);
    }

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
        // The maps are HashMaps, so sorting by x, y, z gives a repeatable export order.
        containers.sort(Comparator.comparingInt(PersistedContainer::x)
                .thenComparingInt(PersistedContainer::y)
                .thenComparingInt(PersistedContainer::z));
        return new ContainerPersistence(containers);
    }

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
        // The starter chest always sits at x 0, z 3, at the canonical height for this world.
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
            // Every persisted container inside spawn is ignored except the one at the starter
            // cell.
            if (SpawnProtection.containsColumn(cell.x, cell.z) && !cell.equals(starterCell)) {
                continue; // Only the starter chest is restored inside spawn.
            }

            if (container.kind() == AuthProtocol.ContainerKind.CHEST) {
                if (world.blockAt(cell.x, cell.y, cell.z) != ElroLia.Block.CHEST) {
                    throw new IllegalArgumentException("Persisted container has no authoritative chest block at "
                            + cell);
                }
                ChestRuntime chest = new ChestRuntime(50);
                // Exactly 50 slots are read. A shorter slot list makes List.get throw, and extra
                // entries are ignored.
                for (int slot = 0; slot < chest.slots.length; slot++) {
                    chest.slots[slot] = container.slots().get(slot);
                }
                chest.revision = container.revision();
                // restoredChests may already hold the live starter chest, so a plain
                // put-returns-non-null test would wrongly reject the first persisted starter
                // chest. A flag allows exactly one persisted replacement and rejects a second.
                if (cell.equals(starterCell)) {
                    // A persisted starter chest replaces the live one, but only once.
                    if (persistedStarterRestored) {
                        throw new IllegalArgumentException("Duplicate persisted container cell " + cell);
                    }
                    persistedStarterRestored = true;
                    restoredChests.put(cell, chest);
                    continue;
                }
                if (restoredChests.put(cell, chest) != null) {
                    throw new IllegalArgumentException("Duplicate persisted container cell " + cell);
                }
            } else if (container.kind() == AuthProtocol.ContainerKind.CAMPFIRE) {
                // The campfire footprint spans x..x+1 and z..z+1 from its origin, so a campfire
                // whose origin lies outside spawn is still dropped if any part of it overlaps.
                if (SpawnProtection.intersectsFootprint(cell.x, cell.z, cell.x + 1, cell.z + 1)) {
                    continue; // Campfires overlapping spawn are dropped.
                }
                if (!isCompleteCampfireAt(cell)) {
                    throw new IllegalArgumentException("Persisted campfire has no complete authoritative footprint at "
                            + cell);
                }
                CampfireRuntime campfire = new CampfireRuntime();
                // Only the first 3 persisted slots are copied into the station.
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

    private ActionOutcome selectHotbar(PlayerRuntime player, AuthProtocol.GameAction action) {
        if (action.area() != AuthProtocol.InventoryArea.HOTBAR) {
            return actionRejected(player, "Hotbar selection requires a hotbar slot");
        }
        player.inventory.hotbar().selectSlot(action.slot());
        // stateRevision advances even when the selected slot does not change.
        player.stateRevision++;
        return actionAccepted(player);
    }

    private ActionOutcome inventoryClick(PlayerRuntime player, AuthProtocol.GameAction action) {
        String accessError = validateInventoryAreaAccess(player, action.area(), action.slot());
        if (accessError != null) {
            return actionRejected(player, accessError);
        }
        // Snapshots taken before and after the click decide which revisions move. A click that
        // changes nothing is still accepted but bumps no revision.
        InventoryFingerprint playerBefore = fingerprint(player);
        ChestFingerprint chestBefore = fingerprint(openChest(player));
        CampfireFingerprint campfireBefore = fingerprint(openCampfire(player));
        // Flag bits 1 and 2 are passed to click as two separate booleans.
        player.screen.click(new InventorySlotRef(toInventoryArea(action.area()), action.slot()),
                (action.flags() & 1) != 0, (action.flags() & 2) != 0);
        InventoryFingerprint playerAfter = fingerprint(player);
        ChestFingerprint chestAfter = fingerprint(openChest(player));
        CampfireFingerprint campfireAfter = fingerprint(openCampfire(player));
        if (!playerBefore.equals(playerAfter)) {
            markInventoryChanged(player);
        }
        if (!chestBefore.equals(chestAfter)) {
            // The open chest is looked up again after the click rather than reusing a reference
            // from before it.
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

    private ActionOutcome inventoryClose(PlayerRuntime player) {
        closeContainer(player);
        return actionAccepted(player);
    }

    private ActionOutcome openContainer(PlayerRuntime player, AuthProtocol.GameAction action) {
        // Checks run in this order: instance scope, then reach, then private instance. A rejection
        // here leaves any open container untouched.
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
        if (workbench) {
            // Reserve drop capacity for every open workbench, including the one being opened.
            int requiredReserve = (openWorkbenchCountExcluding(player) + 1) * 10;
            if (requiredReserve > 512
                    || scopedDropCount(0L) > 512 - requiredReserve
                    || drops.size() > 16384 - requiredReserve) {
                return actionRejected(player,
                        "The server cannot safely reserve workbench return capacity");
            }
        }
        closeContainer(player);
        if (block == ElroLia.Block.CHEST) {
            // A chest with no persisted or earlier runtime gets an empty 50-slot one when first
            // opened.
            ChestRuntime chest = chests.computeIfAbsent(cell, ignored -> new ChestRuntime(50));
            player.openContainerKind = AuthProtocol.ContainerKind.CHEST;
            player.openContainerCell = cell;
            player.screen.openChest(chest.slots);
        } else if (block == ElroLia.Block.CAMPFIRE) {
            // Campfires are keyed by their origin cell, so opening any cell of the footprint
            // reaches the same station.
            Cell origin = campfireOriginForCell(cell);
            if (origin == null || !isCompleteCampfireAt(origin)) {
                return actionRejected(player, "Campfire structure is incomplete");
            }
            CampfireRuntime campfire = campfires.computeIfAbsent(origin, ignored -> new CampfireRuntime());
            player.openContainerKind = AuthProtocol.ContainerKind.CAMPFIRE;
            player.openContainerCell = origin;
            // A campfire uses the personal crafting grid and a workbench uses the workbench grid.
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
}
