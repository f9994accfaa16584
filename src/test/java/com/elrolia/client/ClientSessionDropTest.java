package com.elrolia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.elrolia.inventory.ItemType;
import com.elrolia.net.AuthProtocol;
import com.elrolia.net.AuthProtocol.ActionKind;
import com.elrolia.net.AuthProtocol.InventoryArea;
import com.elrolia.server.AuthServer;
import com.elrolia.server.ServerMain;
import com.elrolia.server.auth.UserDatabase;
import com.elrolia.world.ElroLia;
import com.elrolia.world.StarterChestPolicy;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drops sent the way VoxelGame sends them (Q and throwing the carried stack), answered by a real server. */
class ClientSessionDropTest {

    private static final long SEED = 12_345L;
    /** VoxelGame asks for a single item with bit 2, both for Q and for a right click outside the panel. */
    private static final int SINGLE_ITEM = 4;

    @TempDir
    Path temp;

    private final List<ClientSession.Event> events = new ArrayList<>();
    private AuthProtocol.GameStateSnapshot state;

    @Test
    void singleItemFlagDropsOneAndNoFlagThrowsTheWholeCarriedStack() throws Exception {
        int chestY = StarterChestPolicy.canonicalY(new ElroLia(SEED));
        try (UserDatabase database = UserDatabase.open(temp.resolve(ServerMain.DATABASE_FILE_NAME));
             AuthServer server = new AuthServer(new InetSocketAddress("127.0.0.1", 0), database, SEED)) {
            server.start();
            try (ClientSession session = ClientSession.connect(
                    "127.0.0.1", server.localAddress().getPort(), "admin", "admin".toCharArray())) {
                state = session.initialGameState();
                // The starter chest keeps 64 arrows in its third slot; a shift click moves them to the hotbar.
                accept(session, act(session, ActionKind.OPEN_CONTAINER, InventoryArea.NONE, -1, 0, 0, chestY, 3));
                accept(session, act(session, ActionKind.INVENTORY_CLICK, InventoryArea.CHEST, 2, 2, 0, 0, 0));
                int slot = state.player().slots().stream().filter(s -> s.area() == InventoryArea.HOTBAR
                        && s.stack().itemId() == ItemType.ARROW.id()).findFirst().orElseThrow().slot();

                // Q: one item of the selected hotbar stack.
                accept(session, act(session, ActionKind.DROP_ITEM, InventoryArea.HOTBAR, slot, SINGLE_ITEM, 0, 0, 0));
                assertEquals(63, state.player().slots().stream().filter(s -> s.area() == InventoryArea.HOTBAR
                        && s.slot() == slot).findFirst().orElseThrow().stack().count());
                assertEquals(List.of(1), dropCounts());

                // Right click outside the panel throws one carried item, a left click the rest.
                accept(session, act(session, ActionKind.INVENTORY_CLICK, InventoryArea.HOTBAR, slot, 0, 0, 0, 0));
                accept(session, act(session, ActionKind.DROP_ITEM, InventoryArea.NONE, -1, SINGLE_ITEM, 0, 0, 0));
                assertEquals(62, state.player().carried().count());
                accept(session, act(session, ActionKind.DROP_ITEM, InventoryArea.NONE, -1, 0, 0, 0, 0));
                assertTrue(state.player().carried().isEmpty());
                assertEquals(List.of(1, 1, 62), dropCounts());
            }
        }
    }

    private List<Integer> dropCounts() {
        return state.drops().stream().filter(drop -> drop.item() == ItemType.ARROW.id())
                .map(AuthProtocol.DroppedItemState::count).sorted().toList();
    }

    private long act(ClientSession session, ActionKind kind, InventoryArea area, int slot, int flags,
            int x, int y, int z) {
        return session.sendGameAction(state.player().inventoryRevision(), kind, area, slot, flags, x, y, z, 0, 0, 0);
    }

    /** Waits until the server has processed the action and fails if it refused it. */
    private void accept(ClientSession session, long requestId) throws InterruptedException {
        until(session, "action " + requestId, () -> state.player().lastProcessedActionId() >= requestId);
        List<ClientSession.Event> refusals = events.stream().filter(event ->
                event instanceof ClientSession.ServerError error && error.error().requestId() == requestId).toList();
        assertTrue(refusals.isEmpty(), () -> "action " + requestId + " refused: " + refusals);
    }

    private void until(ClientSession session, String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 8_000_000_000L;
        while (true) {
            session.drainEvents(event -> {
                events.add(event);
                if (event instanceof ClientSession.GameStateUpdated updated) {
                    state = updated.snapshot();
                }
            });
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(10L);
        }
    }
}
