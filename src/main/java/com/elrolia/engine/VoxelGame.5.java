package com.elrolia.engine;

import com.elrolia.client.ClientSession;
import com.elrolia.entity.Projectile;
import com.elrolia.entity.ProjectileManager;
import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.ChestStorage;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.InventorySlotRef;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.ChunkManager;
import com.elrolia.world.ElroLia;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.lwjgl.glfw.GLFW;

public final class VoxelGame {
    private final CommandConsole commandConsole = new CommandConsole();
    private final String clientHost = clientHost();
    private final int clientPort = clientPort();
    /**
     * Parsed when the object is built; a non-numeric value throws NumberFormatException.
     */
    private double timeOffsetSeconds = Double.parseDouble(System.getProperty("elrolia.timeOffsetSeconds", "0"));
    private Camera camera;
    private ElroLia world;
    private ChunkManager chunkManager;
    private final InventoryScreenController inventoryScreen = new InventoryScreenController(inventory);
    private final ChestStorage chestStorage = new ChestStorage();
    private ClientSession clientSession;
    private final LocalPlayerPoseReconciler localPlayerPoses = new LocalPlayerPoseReconciler();
    private final Map<BlockCell, AuthProtocol.BlockEdit> authoritativeWorldEdits = new HashMap<>();
    private final ArrayDeque<ChatLine> chatLines = new ArrayDeque<>();
    private final Set<Long> seenChatMessageIds = new HashSet<>();
    private long authoritativeWorldRevision;
    private long authoritativeInventoryRevision;
    private long latestGameStateRevision = -1L;
    private long latestGameStateServerTick = -1L;
    private final ArrayDeque<PendingGameAction> pendingGameActions = new ArrayDeque<>();
    private long inFlightGameActionRequestId;
    private boolean gameActionAwaitingFreshSnapshot;
    private double authoritativeWorldTimeAnchor;
    private double authoritativeClockReceivedAt = -1.0;
    private double lastPoseSentAt = -1.0;
    private long lastPoseCorrectionSequence = -1L;
    private double lastNetworkKeepaliveAt = -1.0;
    private String networkNotice = "";
    private double networkNoticeStartedAt = -1.0;
    private int openChestX;
    private int openChestY;
    private int openChestZ;
    private Boolean pendingAuthoritativeFlyMode;
    private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();
    private final CampfireCookery campfireCookery = new CampfireCookery();
    private final WaterPlacementPreviewTracker waterPlacementPreviews = new WaterPlacementPreviewTracker();
    private ElroLia titlePreloadWorld;
    private ChunkManager titlePreloadChunkManager;

    /**
     * Builds exactly 41 slots in a fixed order: 9 hotbar, 27 inventory, 1 ammo, 4 armor. A slot
     * missing from the server list becomes empty.
     */
    private List<Inventory.SlotState> canonicalPlayerSlots(List<AuthProtocol.SlotState> slots) {
        List<Inventory.SlotState> result = new ArrayList<>(41);
        for (int slot = 0; slot < 9; slot++) result.add(new Inventory.SlotState(
                InventorySlotRef.Area.HOTBAR, slot, stackAt(slots, AuthProtocol.InventoryArea.HOTBAR, slot)));
        for (int slot = 0; slot < 27; slot++) result.add(new Inventory.SlotState(
                InventorySlotRef.Area.INVENTORY, slot, stackAt(slots, AuthProtocol.InventoryArea.INVENTORY, slot)));
        result.add(new Inventory.SlotState(
                InventorySlotRef.Area.AMMO, 0, stackAt(slots, AuthProtocol.InventoryArea.AMMO, 0)));
        for (int slot = 0; slot < 4; slot++) result.add(new Inventory.SlotState(
                InventorySlotRef.Area.ARMOR, slot, stackAt(slots, AuthProtocol.InventoryArea.ARMOR, slot)));
        return result;
    }

    private List<ItemStack> craftingStacks(List<AuthProtocol.SlotState> slots, int count) {
        List<ItemStack> result = new ArrayList<>(count);
        for (int slot = 0; slot < count; slot++) {
            result.add(stackAt(slots, AuthProtocol.InventoryArea.CRAFTING, slot));
        }
        return result;
    }

    /**
     * Linear scan in which the first matching entry wins. Returns an empty stack when none
     * matches.
     */
    private static ItemStack stackAt(
            List<AuthProtocol.SlotState> slots,
            AuthProtocol.InventoryArea area,
            int slot) {
        for (AuthProtocol.SlotState state : slots) {
            if (state.area() == area && state.slot() == slot) return itemStack(state.stack());
        }
        return ItemStack.empty();
    }

    private static ItemStack itemStack(AuthProtocol.ItemStackState state) {
        return state.isEmpty() ? ItemStack.empty() : new ItemStack(ItemType.fromId(state.itemId()), state.count());
    }

    private void applyAuthoritativeContainer(AuthProtocol.ContainerState container) {
        if (container.kind() == AuthProtocol.ContainerKind.CHEST) {
            // The array from contentsAt is cleared and refilled in place. Slots outside the chest
            // area or outside the array bounds are dropped. If a slot index repeats, the last one
            // wins.
            ItemStack[] contents = chestStorage.contentsAt(container.x(), container.y(), container.z());
            Arrays.fill(contents, ItemStack.empty());
            for (AuthProtocol.SlotState slot : container.slots()) {
                if (slot.area() == AuthProtocol.InventoryArea.CHEST && slot.slot() >= 0 && slot.slot() < contents.length) {
                    contents[slot.slot()] = itemStack(slot.stack());
                }
            }
            inventoryScreen.openChest(contents);
            // Only chests record their position; opening a campfire leaves these fields unchanged.
            openChestX = container.x();
            openChestY = container.y();
            openChestZ = container.z();
        } else if (container.kind() == AuthProtocol.ContainerKind.CAMPFIRE) {
            CampfireCookery.Station station = campfireCookery.stationAt(
                    container.x(), container.y(), container.z());
            Arrays.fill(station.slots(), ItemStack.empty());
            for (AuthProtocol.SlotState slot : container.slots()) {
                // Station slots: 0 fuel, 1 input, 2 output.
                int target = switch (slot.area()) {
                    case COOKING_FUEL -> 0;
                    case COOKING_INPUT -> 1;
                    case COOKING_OUTPUT -> 2;
                    default -> -1;
                };
                if (target >= 0) station.slots()[target] = itemStack(slot.stack());
            }
            station.restoreFractions(container.burnFraction(), container.cookFraction());
            inventoryScreen.openCampfire(station);
        } else if (container.kind() == AuthProtocol.ContainerKind.WORKBENCH) {
            inventoryScreen.closeChest();
            inventoryScreen.closeCampfire();
            inventoryScreen.useWorkbenchCraftingGrid();
        } else if (container.kind() == AuthProtocol.ContainerKind.NONE) {
            inventoryScreen.closeChest();
            inventoryScreen.closeCampfire();
            inventoryScreen.usePersonalCraftingGrid();
        }
    }

    private static ProjectileManager.Replica projectileReplica(
            AuthProtocol.ProjectileState projectile,
            long serverTick,
            double now
    ) {
        Projectile.Type type = switch (projectile.kind()) {
            case ARROW -> Projectile.Type.ARROW;
            case ROCK -> Projectile.Type.ROCK;
            case SKY_KNIFE -> Projectile.Type.SKY_KNIFE;
            case MAGICAL_ARROW -> Projectile.Type.MAGICAL_ARROW;
            case ROW_BOMB -> Projectile.Type.ROW_BOMB;
        };
        float radius = switch (projectile.kind()) {
            case ARROW, MAGICAL_ARROW -> 0.20f;
            case ROCK -> 1.08f;
            case SKY_KNIFE -> 0.68f;
            case ROW_BOMB -> 0.72f;
            default -> throw new IllegalStateException("Unexpected projectile kind");
        };
        int damage = switch (projectile.kind()) {
            case ARROW -> 5;
            case MAGICAL_ARROW -> 0;
            case ROCK -> 12;
            case SKY_KNIFE -> 8;
            case ROW_BOMB -> 10;
            default -> throw new IllegalStateException("Unexpected projectile kind");
        };
        double createdAt = localSecondsForServerTick(
                projectile.createdTick(),
                serverTick,
                now
        );
        double expiresAt = localSecondsForServerTick(
                projectile.expiresTick(),
                serverTick,
                now
        );
        return new ProjectileManager.Replica(
                projectile.id(),
                projectile.ownerUserId(),
                type,
                projectile.x(),
                projectile.y(),
                projectile.z(),
                projectile.vx(),
                projectile.vy(),
                projectile.vz(),
                radius,
                damage,
                createdAt,
                expiresAt,
                (float) (projectile.id() * 0.618),
                projectile.embedded(),
                createdAt,
                projectile.supportX(),
                projectile.supportY(),
                projectile.supportZ()
        );
    }

    /**
     * Server ticks run at 20 per second. For example tick 120, with the server at tick 100 and now
     * at 5.0, gives 6.0 local seconds.
     */
    private static double localSecondsForServerTick(
            long tick,
            long serverTick,
            double now
    ) {
        return now + ((double) tick - serverTick) / 20.0;
    }

    private record BlockCell(int x, int y, int z) {
    }

    private record PendingGameAction(
            AuthProtocol.ActionKind kind,
            AuthProtocol.InventoryArea area,
            int slot,
            int flags,
            int x,
            int y,
            int z,
            int faceX,
            int faceY,
            int faceZ
    ) {
    }

    private record ChatLine(long messageId, String displayText, double receivedAtSeconds, boolean historical) {
    }

    /**
     * Keeps only the newest revision per cell. An equal or older revision, including a duplicate,
     * is dropped. The edit goes to the title preload world without a playing-world rebuild, then
     * to the playing world with one.
     */
    private void rememberAuthoritativeEdit(AuthProtocol.BlockEdit edit) {
        if (!edit.authoritative()) {
            return;
        }
        BlockCell cell = new BlockCell(edit.x(), edit.y(), edit.z());
        AuthProtocol.BlockEdit existing = authoritativeWorldEdits.get(cell);
        if (existing != null && existing.revision() >= edit.revision()) {
            return;
        }
        authoritativeWorldEdits.put(cell, edit);
        authoritativeWorldRevision = Math.max(authoritativeWorldRevision, edit.revision());
        applyAuthoritativeEdit(titlePreloadWorld, edit, false);
        applyAuthoritativeEdit(world, edit, true);
    }

    /**
     * Replays every remembered edit into a world created later. The map holds one edit per cell,
     * so its iteration order cannot change the result.
     */
    private void applyRememberedAuthoritativeEdits(ElroLia targetWorld) {
        for (AuthProtocol.BlockEdit edit : authoritativeWorldEdits.values()) {
            applyAuthoritativeEdit(targetWorld, edit, false);
        }
    }

    private void applyAuthoritativeEdit(
            ElroLia targetWorld,
            AuthProtocol.BlockEdit edit,
            boolean rebuildPlayingWorld
    ) {
        if (targetWorld == null) {
            return;
        }
        ElroLia.Block block;
        try {
            // An unknown block name skips the edit and shows a notice, so the rest of the snapshot
            // still applies.
            block = ElroLia.Block.fromSerializedName(edit.blockName());
        } catch (IllegalArgumentException exception) {
            showNetworkNotice("Server sent an unknown block type", GLFW.glfwGetTime());
            return;
        }
        boolean changed = targetWorld.applyAuthoritativeBlockState(
                edit.x(),
                edit.y(),
                edit.z(),
                block,
                edit.ladderFacingX(),
                edit.ladderFacingZ()
        );
        // Water flow is simulated locally only without an authenticated session. It is queued even
        // when the block was already in the edited state.
        if (targetWorld == world && !hasAuthenticatedSession()) {
            waterFlowScheduler.enqueueIfNeeded(
                    targetWorld,
                    edit.x(),
                    edit.y(),
                    edit.z(),
                    GLFW.glfwGetTime()
            );
        }
        // From here on, work runs only for a real change. The water preview and chunk rebuild are
        // both skipped for no-op edits.
        if (!changed) {
            return;
        }
        if (rebuildPlayingWorld
                && targetWorld == world
                && block == ElroLia.Block.WATER) {
            waterPlacementPreviews.addAuthoritative(
                    edit.x(), edit.y(), edit.z(),
                    waterMeshGenerationForBlock(edit.x(), edit.z()),
                    GLFW.glfwGetTime());
        }
        if (rebuildPlayingWorld && targetWorld == world && chunkManager != null) {
            queueChunkRebuildRegion(edit.x(), edit.z(), edit.x(), edit.z());
        } else if (targetWorld == titlePreloadWorld && titlePreloadChunkManager != null) {
            titlePreloadChunkManager.rebuildBlockArea(titlePreloadWorld, edit.x(), edit.z());
        }
    }

    /**
     * Throttled to at most one pose every 0.05 s, about 20 per second. The initial -1 lets the
     * first pose go out at once. Each sent pose is recorded so later corrections can be matched by
     * sequence.
     */
    private void sendPlayerPoseIfDue(double now) {
        if (camera == null
                || clientSession == null
                || !clientSession.isConnected()
                || now - lastPoseSentAt < 0.05) {
            return;
        }
        float x = camera.position().x;
        float y = camera.position().y;
        float z = camera.position().z;
        long sequence = clientSession.sendPose(
                x,
                y,
                z,
                camera.yawDegrees(),
                camera.pitchDegrees(),
                acknowledgedInstanceTerrainRevision()
        );
        localPlayerPoses.recordSent(sequence, x, y, z);
        lastPoseSentAt = now;
    }

    /**
     * Bypasses the throttle and restarts its timer.
     */
    private void sendCurrentPoseNow() {
        if (camera == null || clientSession == null || !clientSession.isConnected()) {
            return;
        }
        float x = camera.position().x;
        float y = camera.position().y;
        float z = camera.position().z;
        long sequence = clientSession.sendPose(
                x,
                y,
                z,
                camera.yawDegrees(),
                camera.pitchDegrees(),
                acknowledgedInstanceTerrainRevision()
        );
        localPlayerPoses.recordSent(sequence, x, y, z);
        lastPoseSentAt = GLFW.glfwGetTime();
    }

    /**
     * Sends one ping every 30 s. The payload is the raw bit pattern of the send time.
     */
    private void sendNetworkKeepaliveIfDue(double now) {
        if (clientSession == null
                || !clientSession.isConnected()
                || now - lastNetworkKeepaliveAt < 30.0) {
            return;
        }
        clientSession.sendPing(Double.doubleToLongBits(now));
        lastNetworkKeepaliveAt = now;
    }

    private void sendBlockEdit(
            AuthProtocol.BlockEditAction action,
            int x,
            int y,
            int z,
            ElroLia.Block block,
            int ladderFacingX,
            int ladderFacingZ
    ) {
        if (clientSession == null || !clientSession.isConnected()) {
            return;
        }
        clientSession.sendBlockEdit(
                action,
                x,
                y,
                z,
                block.name(),
                ladderFacingX,
                ladderFacingZ
        );
    }

    private long sendGameAction(AuthProtocol.ActionKind kind) {
        return sendGameAction(
                kind,
                AuthProtocol.InventoryArea.NONE,
                -1,
                0,
                0,
                0,
                0,
                0,
                0,
                0
        );
    }

    private long sendGameAction(
            AuthProtocol.ActionKind kind,
            AuthProtocol.InventoryArea area,
            int slot,
            int flags,
            int x,
            int y,
            int z,
            int faceX,
            int faceY,
            int faceZ
    ) {
        if (clientSession == null || !clientSession.isConnected()) {
            return 0;
        }
        PendingGameAction action = new PendingGameAction(
                kind,
                area,
                slot,
                flags,
                x,
                y,
                z,
                faceX,
                faceY,
                faceZ
        );
        // Only one action is ever in flight. While one awaits acknowledgement, or a rejection is
        // waiting for a fresh snapshot, new actions are queued and 0 is returned in place of a
        // request id.
        if (inFlightGameActionRequestId != 0 || gameActionAwaitingFreshSnapshot) {
            enqueueGameAction(action);
            return 0;
        }
        return sendPendingGameAction(action);
    }

    private long sendPendingGameAction(PendingGameAction action) {
        if (clientSession == null || !clientSession.isConnected()) {
            return 0;
        }
        // Each action carries the inventory revision last applied from the server.
        long requestId = clientSession.sendGameAction(
                authoritativeInventoryRevision,
                action.kind(),
                action.area(),
                action.slot(),
                action.flags(),
                action.x(),
                action.y(),
                action.z(),
                action.faceX(),
                action.faceY(),
                action.faceZ()
        );
        // A non-positive id leaves nothing marked in flight, so the next action is sent at once
        // instead of being queued.
        if (requestId > 0) {
            inFlightGameActionRequestId = requestId;
        }
        return requestId;
    }

    /**
     * When the queue is full the new action is dropped with a notice. A hotbar select is collapsed
     * before the size check, so it still fits in a full queue whose last entry is also a hotbar
     * select.
     */
    private void enqueueGameAction(PendingGameAction action) {
        PendingGameAction previous = pendingGameActions.peekLast();
        if (action.kind() == AuthProtocol.ActionKind.SELECT_HOTBAR
                && previous != null
                && previous.kind() == AuthProtocol.ActionKind.SELECT_HOTBAR) {
            // Keep the queue ordered, but collapse rapid hotbar scrolling
            // to the latest selected slot.
            pendingGameActions.removeLast();
        }
        if (pendingGameActions.size() >= 64) {
            showNetworkNotice("Waiting for the server; input queue is full", GLFW.glfwGetTime());
            return;
        }
        pendingGameActions.addLast(action);
    }

    /**
     * Clears the in-flight id only once the server reports it processed, since a snapshot whose
     * last processed id is below it is stale for that action. A snapshot always ends the wait
     * after a rejection. At most one queued action is then sent.
     */
    private void acknowledgeGameActionSnapshot(long lastProcessedActionId) {
        if (inFlightGameActionRequestId != 0
                && lastProcessedActionId >= inFlightGameActionRequestId) {
            inFlightGameActionRequestId = 0;
        }
        if (gameActionAwaitingFreshSnapshot) {
            gameActionAwaitingFreshSnapshot = false;
        }
        flushPendingGameAction();
    }

    /**
     * Rejections for anything other than the current in-flight id are ignored, so a late rejection
     * cannot release a newer request.
     */
    private void rememberRejectedGameAction(long requestId) {
        if (requestId <= 0 || requestId != inFlightGameActionRequestId) {
            return;
        }
        inFlightGameActionRequestId = 0;
        // Hold later actions until an authoritative snapshot arrives,
        // preserving their order.
        gameActionAwaitingFreshSnapshot = true;
    }

    /**
     * Sends one queued action per call. The rest wait for the next acknowledgement, keeping their
     * original order.
     */
    private void flushPendingGameAction() {
        if (inFlightGameActionRequestId != 0 || gameActionAwaitingFreshSnapshot) {
            return;
        }
        if (pendingGameActions.isEmpty()) {
            return;
        }
        sendPendingGameAction(pendingGameActions.removeFirst());
    }

    /**
     * Sentinels go back to -1 and all queued, in-flight and awaiting state is dropped, so nothing
     * carries over to a new session.
     */
    private void resetAuthoritativeActionTracking() {
        latestGameStateRevision = -1L;
        latestGameStateServerTick = -1L;
        lastPoseCorrectionSequence = -1L;
        localPlayerPoses.clear();
        pendingGameActions.clear();
        inFlightGameActionRequestId = 0L;
        gameActionAwaitingFreshSnapshot = false;
        pendingAuthoritativeFlyMode = null;
    }

    private static AuthProtocol.InventoryArea networkInventoryArea(
            InventorySlotRef.Area area
    ) {
        return switch (area) {
            case HOTBAR -> com.elrolia.net.AuthProtocol.InventoryArea.HOTBAR;
            case INVENTORY -> com.elrolia.net.AuthProtocol.InventoryArea.INVENTORY;
            case CRAFTING -> com.elrolia.net.AuthProtocol.InventoryArea.CRAFTING;
            case CRAFTING_RESULT ->
                    com.elrolia.net.AuthProtocol.InventoryArea.CRAFTING_RESULT;
            case CHEST -> com.elrolia.net.AuthProtocol.InventoryArea.CHEST;
            case COOKING_FUEL ->
                    com.elrolia.net.AuthProtocol.InventoryArea.COOKING_FUEL;
            case COOKING_INPUT ->
                    com.elrolia.net.AuthProtocol.InventoryArea.COOKING_INPUT;
            case COOKING_OUTPUT ->
                    com.elrolia.net.AuthProtocol.InventoryArea.COOKING_OUTPUT;
            case AMMO -> com.elrolia.net.AuthProtocol.InventoryArea.AMMO;
            case ARMOR -> com.elrolia.net.AuthProtocol.InventoryArea.ARMOR;
            case NONE -> com.elrolia.net.AuthProtocol.InventoryArea.NONE;
        };
    }

    /**
     * Authoritative time is the server anchor plus the local seconds elapsed since it arrived,
     * clamped at 0. Without a session, the local clock plus the configured offset is used.
     */
    private double currentWorldTimeSeconds(double now) {
        if (hasAuthenticatedSession() && authoritativeClockReceivedAt >= 0.0) {
            return Math.max(
                    0.0,
                    authoritativeWorldTimeAnchor + now - authoritativeClockReceivedAt
            );
        }
        return now + timeOffsetSeconds;
    }

    private boolean hasAuthenticatedSession() {
        return clientSession != null && clientSession.login().successful()
                && clientSession.isConnected();
    }

    /**
     * Offline play shows every suggestion. Online play shows them only to the ADMIN role.
     */
    private boolean showAdminCommandSuggestions() {
        return !hasAuthenticatedSession()
                || clientSession.login().roles().contains("ADMIN");
    }

    private void clearChat() {
        chatLines.clear();
        seenChatMessageIds.clear();
    }

    private void installChatHistory(List<AuthProtocol.ChatMessage> messages) {
        clearChat();
        for (AuthProtocol.ChatMessage message : messages) {
            // Historical lines get -1 as receive time, so they never show when the console is
            // closed.
            rememberChatMessage(message, -1.0, true);
        }
    }

    /**
     * Deduplicates by message id. Evicting the oldest beyond 100 lines also forgets its id, so
     * that message would be accepted again if resent.
     */
    private void rememberChatMessage(
            AuthProtocol.ChatMessage message,
            double receivedAtSeconds,
            boolean historical
    ) {
        if (message == null || !seenChatMessageIds.add(message.messageId())) {
            return;
        }
        chatLines.addLast(new ChatLine(
                message.messageId(),
                message.authorUsername() + ": " + message.text(),
                receivedAtSeconds,
                historical
        ));
        while (chatLines.size() > 100) {
            ChatLine removed = chatLines.removeFirst();
            seenChatMessageIds.remove(removed.messageId());
        }
    }

    /**
     * With the console open, up to 8 of the newest lines are shown, history included. Closed, up
     * to 5 live lines are shown, each at most 10 s old.
     */
    private List<String> visibleChatLines(double now) {
        int maximum = commandConsole.isOpen() ? 8 : 5;
        ArrayDeque<String> visible = new ArrayDeque<>(maximum);
        for (ChatLine line : chatLines) {
            if (!commandConsole.isOpen()
                    && (line.historical() || line.receivedAtSeconds() < 0.0
                    || now - line.receivedAtSeconds() > 10.0)) {
                continue;
            }
            if (visible.size() == maximum) visible.removeFirst();
            visible.addLast(line.displayText());
        }
        return List.copyOf(visible);
    }

    /**
     * A null or blank message leaves the current notice and its start time untouched.
     */
    private void showNetworkNotice(String message, double now) {
        if (message == null || message.isBlank()) {
            return;
        }
        networkNotice = message;
        networkNoticeStartedAt = now;
    }

    private void showSpawnProtectionNotice() {
        showNetworkNotice(
                "A magical force is preventing you from changing the spawn.",
                GLFW.glfwGetTime()
        );
    }

    /**
     * Squared length with no square root, so compare it against a squared threshold.
     */
    private static float squaredDistance(
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz
    ) {
        float dx = ax - bx;
        float dy = ay - by;
        float dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The system property takes precedence over the environment variable, with loopback as
     * default. The value is stripped of surrounding whitespace.
     */
    private static String clientHost() {
        String configured = System.getProperty("elrolia.client.host");
        if (configured == null || configured.isBlank()) {
            configured = System.getenv("ELROLIA_SERVER_HOST");
        }
        return configured == null || configured.isBlank()
                ? "127.0.0.1"
                : configured.strip();
    }

    /**
     * The system property takes precedence over the environment variable, with 25565 as default.
     * Bad values throw while the object is built. A non-number fails with a wrapped
     * NumberFormatException, and a port outside 1-65535 throws directly.
     */
    private static int clientPort() {
        String configured = System.getProperty("elrolia.client.port");
        if (configured == null || configured.isBlank()) {
            configured = System.getenv("ELROLIA_SERVER_PORT");
        }
        if (configured == null || configured.isBlank()) return 25565;
        try {
            int parsed = Integer.parseInt(configured.strip());
            if (parsed < 1 || parsed > 65535) {
                throw new IllegalArgumentException("Client port is outside 1-65535");
            }
            return parsed;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Client port must be a number", exception);
        }
    }

}
