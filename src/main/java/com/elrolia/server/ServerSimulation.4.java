package com.elrolia.server;

import com.elrolia.engine.WaterFlowScheduler;
import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.PlayableWorldBounds;
import com.elrolia.world.SpawnProtection;
import com.elrolia.world.StarterChestPolicy;
import com.elrolia.world.ElroLia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Runs player actions against the world on the server. Every handler either rejects with a message
 * and leaves state untouched, or applies the change and reports it through actionAccepted.
 */
public final class ServerSimulation {
    private final ElroLia world;
    private final TreeMap<Long, DropRuntime> drops = new TreeMap<>();
    private final Map<Cell, ChestRuntime> chests = new HashMap<>();
    private final Map<Cell, CampfireRuntime> campfires = new HashMap<>();
    private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();

    /**
     * Outcome of one action. A negative request id throws, a null message becomes "", and
     * blockEdits is copied to an immutable list.
     */
    public record ActionOutcome(long requestId, boolean accepted, boolean duplicate, String message,
            List<AuthProtocol.BlockEdit> blockEdits, AuthProtocol.GameStateSnapshot snapshot) {
        public ActionOutcome {
            if (requestId < 0L) {
                throw new IllegalArgumentException("Request id must not be negative");
            }
            message = Objects.requireNonNullElse(message, "");
            blockEdits = List.copyOf(Objects.requireNonNull(blockEdits, "blockEdits"));
        }

        /**
         * Same text as message, under the name used for rejections.
         */
        public String error() {
            return message;
        }
    }

    /**
     * Slots start as empty stacks, never null. The revision is bumped whenever the contents
     * change.
     */
    private static final class ChestRuntime {
        private final ItemStack[] slots;
        private long revision;

        private ChestRuntime(int slotCount) {
            slots = new ItemStack[slotCount];
            Arrays.fill(slots, ItemStack.empty());
        }
    }

    private static final class CampfireRuntime {
        private final CampfireCookery.Station station = new CampfireCookery.Station();
        private long revision;
    }

    private record Cell(int x, int y, int z) {}

    private record BreakRuntime(int x, int y, int z, ElroLia.Block block, ItemType heldItem, long startedTick,
            int requiredTicks, boolean flyOverride) {}

    private record InventoryFingerprint(Inventory.State inventory,
            InventoryScreenController.TransientState transientState) {}

    /**
     * Immutable copy of the slot list, so a fingerprint taken before an action is not changed by
     * the action itself. NONE is the fingerprint with no slots.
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

    private long serverTick;

    /**
     * Takes a stack from the given area and throws it in front of the player. Revisions are bumped
     * only for the containers whose contents actually changed.
     */
    private ActionOutcome dropItem(PlayerRuntime player, AuthProtocol.GameAction action) {
        // Two caps apply: 16384 drops server-wide, and a per-scope limit from dropLimitFor.
        if (drops.size() >= 16384 || scopedDropCount(scopeUserId(player)) >= dropLimitFor(player)) {
            return actionRejected(player, "The drop limit has been reached");
        }
        String accessError = validateInventoryAreaAccess(player, action.area(), action.slot());
        // An access error is ignored when the area is NONE.
        if (accessError != null && action.area() != AuthProtocol.InventoryArea.NONE) {
            return actionRejected(player, accessError);
        }
        // Snapshots are taken before takeForDrop, so any change it makes can be detected
        // afterwards by comparing.
        InventoryFingerprint before = fingerprint(player);
        ChestFingerprint chestBefore = fingerprint(openChest(player));
        CampfireFingerprint campfireBefore = fingerprint(openCampfire(player));
        ItemStack taken = takeForDrop(player, action.area(), action.slot(), (action.flags() & 4) != 0);
        if (taken.isEmpty()) {
            return actionRejected(player, "Selected stack is empty");
        }
        float[] forward = direction(player.yaw, player.pitch);
        // The drop starts 0.62 * 2 = 1.24 units along the view direction, so a unit forward vector
        // of (1, 0, 0) puts it 1.24 units ahead on x.
        float x = player.x + forward[0] * 0.62F * 2.0F;
        float y = player.y + forward[1] * 0.62F * 2.0F;
        float z = player.z + forward[2] * 0.62F * 2.0F;
        // Launch speed is 16 times the view direction plus 3.5 upward; for a level forward vector
        // of (0, 0, 1) the velocity is (0, 3.5, 16).
        spawnDrop(taken.item(), taken.count(), x, y, z, forward[0] * 16.0F,
                forward[1] * 16.0F + 3.5F, forward[2] * 16.0F, 16, player.profile.userId());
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
     * Records a break in progress. finishBreak checks it again before the block is removed.
     */
    private ActionOutcome startBreak(PlayerRuntime player, AuthProtocol.GameAction action) {
        ElroLia targetWorld = worldFor(player);
        if (!cellMatchesPlayerScope(player, action.x(), action.z())) {
            return actionRejected(player, "Blocks across an instance boundary cannot be changed");
        }
        // Fly override is worked out before the spawn checks, because it lets a break inside the
        // spawn columns go ahead.
        boolean flyOverride = mayBreakInFly(player, action.x(), action.y(), action.z());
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
        if (block == ElroLia.Block.AIR || block == ElroLia.Block.WATER) {
            return actionRejected(player, "Target cell has no breakable block");
        }
        // Seconds are converted at 20 ticks per second, rounded up, with a minimum of 1. For
        // example, 0.52 s becomes ceil(10.4) = 11 ticks. Fly override and breakable props need 0
        // ticks.
        int ticks = flyOverride || block.isBreakableProp() ? 0 : Math.max(1,
                (int) Math.ceil(breakSeconds(held, block.toughness(), 1.0) * 20.0));
        player.breaking = new BreakRuntime(action.x(), action.y(), action.z(), block, held,
                serverTick, ticks, flyOverride);
        return actionAccepted(player);
    }

    private ActionOutcome cancelBreak(PlayerRuntime player) {
        player.breaking = null;
        return actionAccepted(player);
    }

    /**
     * Completes the break begun by startBreak. Every condition is checked again, because the
     * world, the player and the held item may have changed in between.
     */
    private ActionOutcome finishBreak(PlayerRuntime player, AuthProtocol.GameAction action) {
        BossInstanceRuntime instance = instanceFor(player);
        ElroLia targetWorld = worldFor(player);
        BreakRuntime breaking = player.breaking;
        // The pending break is cleared before any check, so every rejection below also ends it.
        // The client has to start over.
        player.breaking = null;
        if (StarterChestPolicy.isCanonicalCell(world, action.x(), action.y(), action.z())) {
            return actionRejected(player, "A magical force is preventing you from changing the spawn.");
        }
        // Inside the spawn columns a break passes only if it began under fly override and that
        // override still applies now.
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
        // Counts ticks since the break started. With requiredTicks of 0, finishing in the same
        // tick is allowed.
        if (serverTick - breaking.startedTick < breaking.requiredTicks) {
            return actionRejected(player, "Block break completed too quickly");
        }
        if (targetWorld.blockAt(breaking.x, breaking.y, breaking.z) != breaking.block) {
            return actionRejected(player, "Block changed while it was being mined");
        }
        // Under fly override the held item is not checked.
        if (!breaking.flyOverride
                && (heldItem(player) != breaking.heldItem || !canMine(breaking.heldItem, breaking.block))) {
            return actionRejected(player, "Mining tool changed before completion");
        }
        if (breaking.flyOverride && !mayUseFlyOverride(player)) {
            return actionRejected(player, "Administrator fly mode is no longer active");
        }
        if (instance.active && !instanceTerrainHasCapacity(instance)) {
            return actionRejected(player, "The private crater cannot hold more terrain changes right now");
        }
        // Campfires are dismantled as a whole tile, but only outside a boss instance.
        if (!instance.active && breaking.block == ElroLia.Block.CAMPFIRE) {
            return finishCampfireBreak(player, action, breaking);
        }

        Cell cell = new Cell(breaking.x, breaking.y, breaking.z);
        // Chest contents are tracked only outside instances, so a chest broken inside one spills
        // nothing.
        ChestRuntime chest = !instance.active && breaking.block == ElroLia.Block.CHEST ? chests.get(cell) : null;
        int requiredDrops = 0;
        if (chest != null) {
            requiredDrops += Arrays.stream(chest.slots).filter(stack -> stack != null && !stack.isEmpty()).count();
        }
        ItemType blockDrop = ItemType.dropForBlock(breaking.block);
        if (!blockDrop.isEmpty()) {
            requiredDrops++;
        }
        // Capacity for every chest stack plus the block drop is checked before the block is taken.
        // Once removal starts, nothing can fail halfway and lose items.
        if (drops.size() + requiredDrops > 16384
                || scopedDropCount(scopeUserId(player)) + requiredDrops > dropLimitFor(player)) {
            return actionRejected(player, "Not enough drop capacity to break this block safely");
        }
        ElroLia.Block removed = breaking.flyOverride
                ? targetWorld.takeBlockWithSpawnOverride(breaking.x, breaking.y, breaking.z)
                : targetWorld.takeBlock(breaking.x, breaking.y, breaking.z);
        if (removed == ElroLia.Block.AIR) {
            return actionRejected(player, "Block could not be removed");
        }
        // Opening a cell may let neighbouring water flow into it.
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
        // Inside an instance the terrain is marked changed instead of returning block edits.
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
     * Removes a campfire tile and spills its station contents plus one campfire item, all at the
     * tile origin. Campfires exist only in the main world, so world is used directly.
     */
    private ActionOutcome finishCampfireBreak(PlayerRuntime player, AuthProtocol.GameAction action,
            BreakRuntime breaking) {
        Cell brokenCell = new Cell(breaking.x, breaking.y, breaking.z);
        Cell origin = campfireOriginForCell(brokenCell);
        if (origin == null) {
            origin = brokenCell;
        }
        CampfireRuntime campfire = campfires.get(origin);
        // One drop for the campfire item itself, plus transient stacks, plus every non-empty
        // station slot.
        int requiredDrops = 1 + transientDropStacksForCampfire(origin);
        if (campfire != null) {
            requiredDrops += Arrays.stream(campfire.station.slots())
                    .filter(stack -> stack != null && !stack.isEmpty()).count();
        }
        // Capacity is checked against ordinaryDropLimit before any cell is removed.
        if (drops.size() + requiredDrops > ordinaryDropLimit()) {
            return actionRejected(player, "Not enough shared drop capacity to dismantle this campfire safely");
        }

        // Without station state and without a complete 2x2 tile, only the
        // broken cell itself is removed; otherwise the whole footprint goes.
        List<Cell> footprint = campfire == null && !isCompleteCampfireAt(origin)
                ? List.of(brokenCell)
                : campfireFootprint(origin);
        List<AuthProtocol.BlockEdit> edits = new ArrayList<>(footprint.size());
        for (Cell cell : footprint) {
            // Cells that are no longer campfire are skipped, so a partly broken tile removes only
            // what is left.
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
        // Nothing was removed, so no runtime state is dropped and nothing is spilled.
        if (edits.isEmpty()) {
            return actionRejected(player, "Campfire could not be removed");
        }

        CampfireRuntime removedCampfire = removeCampfire(origin);
        if (removedCampfire != null) {
            for (ItemStack stack : removedCampfire.station.slots()) {
                if (stack != null && !stack.isEmpty()) {
                    spawnBrokenDrop(player, stack.item(), stack.count(),
                            origin.x, origin.y, origin.z);
                }
            }
        }
        spawnBrokenDrop(player, ItemType.CAMPFIRE, 1, origin.x, origin.y, origin.z);
        return actionAccepted(player, edits);
    }

    /**
     * Places the held block against a support face. The target cell is the support cell plus the
     * face vector.
     */
    private ActionOutcome placeBlock(PlayerRuntime player, AuthProtocol.GameAction action) {
        BossInstanceRuntime instance = instanceFor(player);
        ElroLia targetWorld = worldFor(player);
        // With integer components the sum equals 1 only when exactly one axis is ±1, so diagonal
        // faces and zero faces are rejected.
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
            return actionRejected(player, "The private crater cannot hold more terrain changes right now");
        }
        if (block == ElroLia.Block.CAMPFIRE) {
            return placeCampfireBlock(player, action, selected, targetX, targetY, targetZ);
        }
        int ladderX = 0;
        int ladderZ = 0;
        boolean placed;
        // A ladder faces along the horizontal support face; faceX and faceZ become its orientation
        // and go out with the edit.
        if (block == ElroLia.Block.LADDER) {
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
        // The block is already in the world. If the item cannot be taken, the cell is set back to
        // air and water is re-queued, so nothing is placed for free.
        if (!player.inventory.removeFromHotbarSlot(selected, 1)) {
            targetWorld.applyAuthoritativeBlockState(targetX, targetY, targetZ, ElroLia.Block.AIR, 0, 0);
            waterSchedulerFor(player).enqueueIfNeeded(targetWorld, targetX, targetY, targetZ,
                    waterSimulationSeconds(), player.profile.userId());
            return actionRejected(player, "Selected block was no longer available");
        }
        // The chest runtime is created only after the item was taken, so a rejected placement
        // leaves no orphan 50-slot chest.
        if (!instance.active && block == ElroLia.Block.CHEST) {
            chests.put(new Cell(targetX, targetY, targetZ), new ChestRuntime(50));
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
        // The ward message is used only when no corner fitted and at least one candidate touched
        // spawn protection. Otherwise the generic footprint message is used.
        boolean wardBlockedCandidate = false;
        // Candidates are tried from (targetX - 1, targetZ - 1) onward, and the first one that
        // places wins.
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
                // placeCampfire already wrote all four cells, so the whole footprint is cleared on
                // failure.
                if (!player.inventory.removeFromHotbarSlot(selected, 1)) {
                    clearCampfireFootprint(originX, targetY, originZ);
                    return actionRejected(player, "Selected campfire was no longer available");
                }
                Cell origin = new Cell(originX, targetY, originZ);
                campfires.put(origin, new CampfireRuntime());
                markInventoryChanged(player);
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

}
