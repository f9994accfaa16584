package com.elrolia.engine;

import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.ChestStorage;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.PlayableWorldBounds;
import com.elrolia.world.SpawnProtection;
import com.elrolia.world.ElroLia;
import java.util.ArrayDeque;
import java.util.ArrayList;
import org.lwjgl.glfw.GLFW;

public final class VoxelGame {
    private static final int MAX_PLACED_BLOCK_PREVIEWS = 96;
    private static final int MAX_REMOVED_BLOCK_MASKS = 96;

    private final Input input = new Input();
    private ElroLia world;
    private Inventory inventory = new Inventory(9);
    private final InventoryScreenController inventoryScreen = new InventoryScreenController(inventory);
    private final ChestStorage chestStorage = new ChestStorage();
    private final ArrayDeque<PendingGameAction> pendingGameActions = new ArrayDeque<>();
    private long inFlightGameActionRequestId;
    private boolean gameActionAwaitingFreshSnapshot;
    private boolean inventoryOpen;
    private int openChestX;
    private int openChestY;
    private int openChestZ;
    /**
     * Negative while no chest is open.
     */
    private double chestOpenedAt = -1.0;
    private int pendingChestOpenX;
    private int pendingChestOpenY;
    private int pendingChestOpenZ;
    /**
     * Negative while no chest open is pending.
     */
    private double pendingChestOpenStartedAt = -1.0;
    private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();
    private final CampfireCookery campfireCookery = new CampfireCookery();
    private BlockSelection currentBlockSelection = BlockSelection.empty();
    private final ArrayList<PlacedBlockRenderer.BlockPreview> placedBlockPreviews = new ArrayList<>();
    private final WaterPlacementPreviewTracker waterPlacementPreviews = new WaterPlacementPreviewTracker();
    private final ArrayList<RemovedBlockMask> removedBlockMasks = new ArrayList<>();
    private double lastBlockPlacedAt = -1.0;

    private enum CraftingMode {
        PERSONAL,
        WORKBENCH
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
        if (now - pendingChestOpenStartedAt < 0.28) {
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
        placedBlockPreviews.add(PlacedBlockRenderer.BlockPreview.full(x, y, z, block, now + 1.25));
        VisualEffectLimiter.trimOldest(placedBlockPreviews, MAX_PLACED_BLOCK_PREVIEWS);
    }

    private void addBrokenBlockFacePreview(int x, int y, int z, ElroLia.Block block, int normalX, int normalY, int normalZ, double now) {
        // Face previews are keyed by cell and normal, so several faces of one cell can be shown
        // together.
        placedBlockPreviews.removeIf(preview -> preview.x() == x && preview.y() == y && preview.z() == z
                && preview.normalX() == normalX && preview.normalY() == normalY && preview.normalZ() == normalZ);
        placedBlockPreviews.add(PlacedBlockRenderer.BlockPreview.face(x, y, z, block, now + 1.25, normalX, normalY, normalZ));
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

    private record RemovedBlockMask(int x, int y, int z, double createdAtSeconds) {
    }

}
