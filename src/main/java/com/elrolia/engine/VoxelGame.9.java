package com.elrolia.engine;
import com.elrolia.entity.ChickenManager;
import com.elrolia.entity.FireflyManager;
import com.elrolia.entity.PigManager;
import com.elrolia.entity.ProjectileManager;
import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.ChestStorage;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.item.DroppedItemManager;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.CraterFireManager;
import com.elrolia.world.PlayableWorldBounds;
import com.elrolia.world.SpawnProtection;
import com.elrolia.world.StarterChestPolicy;
import com.elrolia.world.ElroLia;
import org.joml.Vector3f;

import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT;
import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_RIGHT;
import static org.lwjgl.glfw.GLFW.glfwGetTime;

public final class VoxelGame {
    /**
     * The six face neighbors: ±x, ±y, ±z.
     */
    private static final int[][] BLOCK_FACE_NEIGHBOR_OFFSETS = new int[][] {
        {1, 0, 0},
        {-1, 0, 0},
        {0, 1, 0},
        {0, -1, 0},
        {0, 0, 1},
        {0, 0, -1}
    };

    private final Input input = new Input();
    private Camera camera;
    private ElroLia world;
    private Inventory inventory = new Inventory(9);
    private final ChestStorage chestStorage = new ChestStorage();
    private final DroppedItemManager droppedItems = new DroppedItemManager();
    private final PigManager pigManager = new PigManager();
    private final FireflyManager fireflyManager = new FireflyManager();
    private final ChickenManager chickenManager = new ChickenManager();
    private final CraterFireManager craterFireManager = new CraterFireManager();
    private final ProjectileManager projectileManager = new ProjectileManager();
    /**
     * Shared scratch vectors. originScratch is filled by the reach check, the fire ray and the bow
     * shot, so a vector read from it must not be kept across another of these calls.
     */
    private final Vector3f originScratch = new Vector3f();
    private final Vector3f directionScratch = new Vector3f();
    private final Vector3f forwardScratch = new Vector3f();
    private final Vector3f rightScratch = new Vector3f();
    private final Vector3f upScratch = new Vector3f();
    private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();
    private final CampfireCookery campfireCookery = new CampfireCookery();
    private boolean cameraUnderwater;

    private BlockSelection currentBlockSelection = BlockSelection.empty();
    private BlockSelection breakingBlockSelection = BlockSelection.empty();
    /**
     * Times of -1.0 mean the action is not active.
     */
    private double blockBreakStartedAt = -1.0;
    private double swordSwingStartedAt = -1.0;
    private boolean swordSwingHitApplied;
    private double bowChargeStartedAt = -1.0;
    private double lastBowShotAt = -1.0;
    private float blockBreakProgress;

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
        double seconds = MiningRules.breakSeconds(heldItem(), maxToughnessInSelection(breakingBlockSelection), 1.0);
        // Underwater breaking takes half again as long, so 2.0 s becomes 3.0 s.
        return cameraUnderwater ? seconds * 1.5 : seconds;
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

    private final Vector3f dustDropVelocityScratch = new Vector3f();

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
        for (float distance = 0.25f; distance <= 12.0f; distance += 0.12f) {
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
        if (startedAt < 0.0 || (now - startedAt) < 0.12) {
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
        float charge = clamp((float) ((now - startedAt) / 1.0), 0.0f, 1.0f);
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
        if (!swordSwingHitApplied && elapsed >= 0.15) {
            if (hasAuthenticatedSession()) {
                sendGameAction(AuthProtocol.ActionKind.MELEE_ATTACK);
            } else if (!pigManager.hitFirstPig(camera, heldAttackDamage(), now)
                && !chickenManager.hitFirstChicken(camera, heldAttackDamage(), now)) {
                fireflyManager.hitFirstFirefly(camera, heldAttackDamage(), now);
            }
            swordSwingHitApplied = true;
        }
        // The swing ends at 0.42 s, the same window in which attackBlocksMining stops mining.
        if (elapsed >= 0.42) {
            swordSwingStartedAt = -1.0;
            swordSwingHitApplied = false;
        }
    }

    private boolean attackBlocksMining(double now) {
        return swordSwingStartedAt >= 0.0 && now - swordSwingStartedAt < 0.42;
    }
}
