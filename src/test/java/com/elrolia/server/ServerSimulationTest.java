/*
 * Drives a ServerSimulation built from a fixed seed through handleAction. It checks which gameplay
 * actions are accepted, refused or marked as duplicates, and what each accepted one changes in the
 * returned snapshot, block edits and inventory. Both profiles connect before every test. A
 * separate ElroLia built from the same seed supplies terrain heights and block centres, so targets
 * line up with the simulation's generated ground. The helpers keep a per-user request id counter
 * and read the current inventory revision from a fresh snapshot, so routine calls pass the
 * freshness checks while explicit ids and revisions break one check at a time.
 */
package com.elrolia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrolia.inventory.ItemType;
import com.elrolia.net.AuthProtocol;
import com.elrolia.net.AuthProtocol.ActionKind;
import com.elrolia.net.AuthProtocol.BlockEditAction;
import com.elrolia.net.AuthProtocol.GameAction;
import com.elrolia.net.AuthProtocol.InventoryArea;
import com.elrolia.server.auth.UserDatabase;
import com.elrolia.world.ElroLia;
import com.elrolia.world.SpawnProtection;
import com.elrolia.world.StarterChestPolicy;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules ServerSimulation.handleAction applies to each gameplay action. */
class ServerSimulationTest {

    /**
     * WORLD and each simulation use this same seed, so heights read from WORLD match the
     * simulation's terrain until a test edits a cell in the simulation.
     */
    private static final long SEED = 12_345L;
    private static final ElroLia WORLD = new ElroLia(SEED);
    /**
     * ADMIN holds the ADMIN role as well as PLAYER, PLAYER holds only PLAYER, and both carry the
     * game access entitlement.
     */
    private static final UserDatabase.UserProfile ADMIN = new UserDatabase.UserProfile(
            1L, "admin", false, Set.of("PLAYER", "ADMIN"), Set.of(UserDatabase.GAME_ACCESS_ENTITLEMENT));
    private static final UserDatabase.UserProfile PLAYER = new UserDatabase.UserProfile(
            2L, "player", false, Set.of("PLAYER"), Set.of(UserDatabase.GAME_ACCESS_ENTITLEMENT));

    private final ServerSimulation simulation = new ServerSimulation(SEED);
    /**
     * Highest request id sent per user id; it also records ids sent explicitly through handle, so
     * a later act never reuses an id an earlier call already spent.
     */
    private final Map<Long, Long> lastRequestIds = new HashMap<>();

    @BeforeEach
    void connectPlayers() {
        simulation.connect(ADMIN);
        simulation.connect(PLAYER);
    }

    /**
     * Reads the revision from a fresh snapshot on each call, so it follows any change made by an
     * earlier accepted inventory action.
     */
    private long inventoryRevision(UserDatabase.UserProfile user) {
        return simulation.snapshotFor(user.userId()).player().inventoryRevision();
    }

    /** Sends the action with the user's next request id and current inventory revision. */
    private ServerSimulation.ActionOutcome act(UserDatabase.UserProfile user, ActionKind kind, InventoryArea area,
            int slot, int flags, int x, int y, int z, int faceY) {
        return handle(user, nextRequestId(user), inventoryRevision(user), kind, area, slot, flags, x, y, z, faceY);
    }

    /**
     * Shorthand for actions that carry only flags: no inventory area, slot 0 and a zero position.
     */
    private ServerSimulation.ActionOutcome act(UserDatabase.UserProfile user, ActionKind kind, int flags) {
        return act(user, kind, InventoryArea.NONE, 0, flags, 0, 0, 0, 0);
    }

    /**
     * Placements send faceY 1, which puts the new block on the top face, one above y, as the
     * placement test shows with stone landing at top + 1; every other kind sends faceY 0.
     */
    private ServerSimulation.ActionOutcome atBlock(UserDatabase.UserProfile user, ActionKind kind, int x, int y, int z) {
        return act(user, kind, InventoryArea.NONE, 0, 0, x, y, z, kind == ActionKind.PLACE_BLOCK ? 1 : 0);
    }

    /**
     * Takes the request id and revision explicitly, so a test can send stale, duplicate or
     * far-ahead values; the two GameAction fields on either side of faceY are always sent as zero.
     */
    private ServerSimulation.ActionOutcome handle(UserDatabase.UserProfile user, long requestId, long revision,
            ActionKind kind, InventoryArea area, int slot, int flags, int x, int y, int z, int faceY) {
        // Math::max keeps the counter from moving back when a lower id is resent: ids 1, 2, 2
        // leave 2 stored, so the next act sends 3.
        lastRequestIds.merge(user.userId(), requestId, Math::max);
        return simulation.handleAction(user.userId(),
                new GameAction(requestId, revision, kind, area, slot, flags, x, y, z, 0, faceY, 0));
    }

    private long nextRequestId(UserDatabase.UserProfile user) {
        return lastRequestIds.getOrDefault(user.userId(), 0L) + 1L;
    }

    /**
     * A refusal must be a real rejection with exactly this message, not a duplicate, which the
     * simulation answers without processing it again.
     */
    private static void assertRejected(String message, ServerSimulation.ActionOutcome outcome) {
        assertFalse(outcome.accepted(), message);
        assertFalse(outcome.duplicate(), message);
        assertEquals(message, outcome.message());
    }

    /** Puts the player on the ground of the given block column, looking down. */
    private void standOn(UserDatabase.UserProfile user, int blockX, int blockZ) {
        float x = ElroLia.blockCenterToWorld(blockX);
        float z = ElroLia.blockCenterToWorld(blockZ);
        // The eye height comes from WORLD's walk height at the block centre; the bucket test
        // relies on this pose, with pitch -60, putting the cell one column over in +x at z 0 under
        // the crosshair.
        simulation.setPlayerPoseForTest(user.userId(), x, WORLD.walkEyeHeightAt(x, z), z, 0.0f, -60.0f);
    }

    @Test
    void flagBitsOutsideTheActionsOwnAreRefusedAndStillUseUpTheRequestId() {
        long revision = inventoryRevision(PLAYER);
        // Flag 16 is outside every bit this action knows, and right click is a known bit that
        // selection does not accept; both refusals still use up ids 1 and 2.
        assertRejected("Action includes unknown flags",
                handle(PLAYER, 1L, revision, ActionKind.SELECT_HOTBAR, InventoryArea.HOTBAR, 4, 16, 0, 0, 0, 0));
        assertRejected("Flags are not valid for this action", handle(PLAYER, 2L, revision,
                ActionKind.SELECT_HOTBAR, InventoryArea.HOTBAR, 4, ServerSimulation.FLAG_RIGHT_CLICK, 0, 0, 0, 0));

        // Because the refused id 2 was used up, resending it with valid flags is only a duplicate,
        // and the selection stays at slot 0.
        ServerSimulation.ActionOutcome replay = handle(PLAYER, 2L, revision,
                ActionKind.SELECT_HOTBAR, InventoryArea.HOTBAR, 4, 0, 0, 0, 0, 0);
        assertTrue(replay.duplicate());
        assertFalse(replay.accepted());
        assertEquals(0, replay.snapshot().player().selectedHotbar());

        // The same right-click and shift bits are valid for an inventory click; act sends ids 3
        // and then 4, after the spent ones.
        assertTrue(act(PLAYER, ActionKind.INVENTORY_CLICK, InventoryArea.HOTBAR, 0,
                ServerSimulation.FLAG_RIGHT_CLICK | ServerSimulation.FLAG_SHIFT_CLICK, 0, 0, 0, 0).accepted());
        assertTrue(act(PLAYER, ActionKind.SELECT_HOTBAR, InventoryArea.HOTBAR, 4, 0, 0, 0, 0, 0).accepted());
        assertEquals(4, simulation.snapshotFor(PLAYER.userId()).player().selectedHotbar());
    }

    @Test
    void inventoryActionsMustNameTheCurrentRevisionAndAnIdNotTooFarAhead() {
        long revision = inventoryRevision(PLAYER);
        int chestY = StarterChestPolicy.canonicalY(WORLD);
        // With no id used yet, 1,025 is too far ahead. Only explicit ids 1 to 5 follow, so the
        // helper map's record of 1,025 is never read in this test.
        assertRejected("Action request id is too far ahead", handle(PLAYER, 1_025L, revision,
                ActionKind.SELECT_HOTBAR, InventoryArea.HOTBAR, 1, 0, 0, 0, 0, 0));
        // A revision one ahead of the current one is refused as stale, just as an old one is
        // further down.
        assertRejected("Inventory revision is stale", handle(PLAYER, 1L, revision + 1L,
                ActionKind.SELECT_HOTBAR, InventoryArea.HOTBAR, 1, 0, 0, 0, 0, 0));
        // Opening a container names no revision.
        assertTrue(handle(PLAYER, 2L, revision + 7L, ActionKind.OPEN_CONTAINER, InventoryArea.NONE, 0, 0,
                0, chestY, 3, 0).accepted());

        // Clicking chest slot 0 and then hotbar slot 0 moves the wood pick from the starter chest
        // into the hotbar. The first click raises the revision, so the old value is refused in
        // between and the second click must name changed.
        ServerSimulation.ActionOutcome take = handle(PLAYER, 3L, revision,
                ActionKind.INVENTORY_CLICK, InventoryArea.CHEST, 0, 0, 0, 0, 0, 0);
        assertTrue(take.accepted());
        long changed = take.snapshot().player().inventoryRevision();
        assertTrue(changed > revision);
        assertRejected("Inventory revision is stale", handle(PLAYER, 4L, revision,
                ActionKind.INVENTORY_CLICK, InventoryArea.HOTBAR, 0, 0, 0, 0, 0, 0));
        AuthProtocol.GameStateSnapshot put = handle(PLAYER, 5L, changed,
                ActionKind.INVENTORY_CLICK, InventoryArea.HOTBAR, 0, 0, 0, 0, 0, 0).snapshot();
        assertTrue(put.player().slots().stream().anyMatch(slot -> slot.area() == InventoryArea.HOTBAR
                && slot.slot() == 0 && slot.stack().itemId() == ItemType.WOOD_PICK.id()));
        assertTrue(put.player().container().slots().getFirst().stack().isEmpty());
    }

    @Test
    void spawnIsWardedExceptForAdministratorFlightAndNeverAtTheStarterChest() {
        // Column (2, 0) lies inside spawn protection; the stone given first rules out the
        // missing-block refusal, so the placement fails on the ward alone.
        int padY = WORLD.highestSolidYAt(2, 0);
        assertRejected(SpawnProtection.NOTICE, atBlock(PLAYER, ActionKind.START_BREAK, 2, padY, 0));
        simulation.giveItemForTest(PLAYER.userId(), ItemType.STONE, 1);
        assertRejected(SpawnProtection.NOTICE, atBlock(PLAYER, ActionKind.PLACE_BLOCK, 2, padY, 0));

        // With flight on, the administrator may break at spawn, here finishing right after
        // starting with no ticks between, but placing there is still refused.
        assertTrue(act(ADMIN, ActionKind.ADMIN_FLY, ServerSimulation.FLAG_ENABLED).accepted());
        assertRejected(SpawnProtection.NOTICE, atBlock(ADMIN, ActionKind.PLACE_BLOCK, 2, padY, 0));
        assertTrue(atBlock(ADMIN, ActionKind.START_BREAK, 2, padY, 0).accepted());
        ServerSimulation.ActionOutcome broken = atBlock(ADMIN, ActionKind.FINISH_BREAK, 2, padY, 0);
        assertTrue(broken.accepted());
        assertEquals(BlockEditAction.REMOVE, broken.blockEdits().getFirst().action());
        // The starter chest cell at (0, canonicalY, 3) stays protected even for a flying
        // administrator.
        assertRejected(SpawnProtection.NOTICE,
                atBlock(ADMIN, ActionKind.START_BREAK, 0, StarterChestPolicy.canonicalY(WORLD), 3));
    }

    @Test
    void timeAndFlightActionsNeedTheAdministratorRole() {
        for (ActionKind kind : new ActionKind[] {ActionKind.ADMIN_DAY, ActionKind.ADMIN_NIGHT}) {
            assertRejected("Administrator role is required", act(PLAYER, kind, 0));
        }
        assertRejected("Administrator role is required",
                act(PLAYER, ActionKind.ADMIN_FLY, ServerSimulation.FLAG_ENABLED));

        // Day and night each set a fixed world time, read back from the snapshot the action
        // returns.
        assertEquals(180.0, act(ADMIN, ActionKind.ADMIN_DAY, 0).snapshot().world().worldTimeSeconds());
        assertEquals(766.8, act(ADMIN, ActionKind.ADMIN_NIGHT, 0).snapshot().world().worldTimeSeconds());
        // FLAG_ENABLED turns flight on, and a zero flags value turns it off.
        assertTrue(act(ADMIN, ActionKind.ADMIN_FLY, ServerSimulation.FLAG_ENABLED).snapshot().player().flyMode());
        assertFalse(act(ADMIN, ActionKind.ADMIN_FLY, 0).snapshot().player().flyMode());
    }

    @Test
    void breaksOutsideSpawnNeedReachAndTheirMiningTime() {
        int x = 15;
        int top = WORLD.highestSolidYAt(x, 0);
        // Standing on column x - 1 puts x within reach; x + 10 is eleven columns away, which is
        // outside it.
        standOn(PLAYER, x - 1, 0);
        assertRejected("Block is outside interaction reach",
                atBlock(PLAYER, ActionKind.START_BREAK, x + 10, WORLD.highestSolidYAt(x + 10, 0), 0));
        assertTrue(atBlock(PLAYER, ActionKind.START_BREAK, x, top, 0).accepted());
        // Finishing right after starting is refused, yet a fresh START_BREAK is still accepted,
        // and after 60 ticks the finish goes through for this block.
        assertRejected("Block break completed too quickly", atBlock(PLAYER, ActionKind.FINISH_BREAK, x, top, 0));

        assertTrue(atBlock(PLAYER, ActionKind.START_BREAK, x, top, 0).accepted());
        for (int tick = 0; tick < 60; tick++) {
            simulation.tick();
        }
        ServerSimulation.ActionOutcome broken = atBlock(PLAYER, ActionKind.FINISH_BREAK, x, top, 0);
        assertTrue(broken.accepted(), broken.message());
        AuthProtocol.BlockEdit edit = broken.blockEdits().getFirst();
        assertEquals(BlockEditAction.REMOVE, edit.action());
        assertEquals(x, edit.x());
        assertEquals(ElroLia.Block.AIR, simulation.blockForTest(x, top, 0));
        // An accepted break turns the cell to air in the simulation and leaves one drop in the
        // snapshot.
        assertEquals(1, broken.snapshot().drops().size());
    }

    @Test
    void placementNeedsAHeldBlockAndACellNoPlayerStandsIn() {
        int x = 15;
        int top = WORLD.highestSolidYAt(x, 0);
        standOn(PLAYER, x - 1, 0);
        // Before any item is given, the selected hotbar slot holds nothing that can be placed.
        assertRejected("Selected hotbar slot has no placeable block", atBlock(PLAYER, ActionKind.PLACE_BLOCK, x, top, 0));

        simulation.giveItemForTest(PLAYER.userId(), ItemType.STONE, 2);
        // Placing on top of column x - 1 targets the cell the player stands in, so it is refused
        // even with stone held.
        assertRejected("A player occupies the placement cell",
                atBlock(PLAYER, ActionKind.PLACE_BLOCK, x - 1, WORLD.highestSolidYAt(x - 1, 0), 0));
        // Placing on the top face of (x, top, 0) puts stone at top + 1. The refused attempt spent
        // nothing, so the two stones given drop to one.
        ServerSimulation.ActionOutcome placed = atBlock(PLAYER, ActionKind.PLACE_BLOCK, x, top, 0);
        assertTrue(placed.accepted(), placed.message());
        assertEquals(BlockEditAction.PLACE, placed.blockEdits().getFirst().action());
        assertEquals(ElroLia.Block.STONE, simulation.blockForTest(x, top + 1, 0));
        assertEquals(1, simulation.itemCountForTest(PLAYER.userId(), ItemType.STONE));
    }

    @Test
    void anEmptyBucketTakesTheSourceUnderTheCrosshairAndAWaterBucketPoursOntoTheFaceLookedAt() {
        int x = 15;
        int water = WORLD.highestSolidYAt(x, 0) + 1;
        standOn(PLAYER, x - 1, 0);
        // Two sources sit side by side at z 0 and z 1 on top of column x. From the pose standOn
        // sets, only the z 0 one is under the crosshair, so claiming z 1 is refused.
        simulation.setWaterSourceForTest(x, water, 0);
        simulation.setWaterSourceForTest(x, water, 1);
        simulation.giveItemForTest(PLAYER.userId(), ItemType.BUCKET, 1);
        assertRejected("The claimed water source is not under the crosshair",
                act(PLAYER, ActionKind.USE_BUCKET, InventoryArea.HOTBAR, 0, 0, x, water, 1, 0));

        // Filling removes the source at z 0 and turns the bucket in hotbar slot 0 into a water
        // bucket.
        ServerSimulation.ActionOutcome filled =
                act(PLAYER, ActionKind.USE_BUCKET, InventoryArea.HOTBAR, 0, 0, x, water, 0, 0);
        assertTrue(filled.accepted(), filled.message());
        assertEquals(BlockEditAction.REMOVE, filled.blockEdits().getFirst().action());
        assertEquals(ElroLia.Block.AIR, simulation.blockForTest(x, water, 0));
        assertTrue(filled.snapshot().player().slots().stream()
                .anyMatch(slot -> slot.area() == InventoryArea.HOTBAR && slot.slot() == 0
                        && slot.stack().itemId() == ItemType.WATER_BUCKET.id()));

        // Pouring aims at the block below the emptied cell with faceY 1, so the water lands one up
        // at y water, and the slot holds an empty bucket again.
        ServerSimulation.ActionOutcome poured =
                act(PLAYER, ActionKind.USE_BUCKET, InventoryArea.HOTBAR, 0, 0, x, water - 1, 0, 1);
        assertTrue(poured.accepted(), poured.message());
        AuthProtocol.BlockEdit edit = poured.blockEdits().getFirst();
        assertEquals(BlockEditAction.PLACE, edit.action());
        assertEquals(water, edit.y());
        assertEquals(ElroLia.Block.WATER, simulation.blockForTest(x, water, 0));
        assertEquals(1, simulation.itemCountForTest(PLAYER.userId(), ItemType.BUCKET));
        assertEquals(0, simulation.itemCountForTest(PLAYER.userId(), ItemType.WATER_BUCKET));
    }
}
