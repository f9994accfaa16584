package com.elrolia.engine;

import com.elrolia.client.ClientSession;
import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.ChestStorage;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.InventorySlotRef;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.item.DroppedItemManager;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.ElroLia;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Handles the game's keyboard and mouse input and the smoke-test setup. With an authenticated
 * session, inventory and admin actions go to the server as game actions; without one they are
 * applied locally.
 */
public final class VoxelGame {
    /** Key codes for hotbar slots 1-9. */
    private static final int[] HOTBAR_KEYS = {
        GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_4,
        GLFW.GLFW_KEY_5, GLFW.GLFW_KEY_6, GLFW.GLFW_KEY_7, GLFW.GLFW_KEY_8,
        GLFW.GLFW_KEY_9
    };
    private final Input input = new Input();
    private final CommandConsole commandConsole = new CommandConsole();
    private final boolean smokeCampfireIron = Boolean.getBoolean("elrolia.smokeCampfireIron");
    /**
     * The default of -1 never matches a frame count that stays non-negative, so the smoke wood
     * break stays off unless the property is set.
     */
    private final int smokeBreakPlacedWoodAtFrame = Integer.getInteger("elrolia.smokeBreakPlacedWoodAtFrame", -1);
    private int smokeWoodBlockX;
    /**
     * Integer.MIN_VALUE means no smoke wood block has been recorded, and breakSmokeWoodBlockIfDue
     * does nothing until it is.
     */
    private int smokeWoodBlockY = Integer.MIN_VALUE;
    private int smokeWoodBlockZ;
    private int spawnChestX;
    private int spawnChestY;
    private int spawnChestZ;
    /**
     * A malformed property value makes parseDouble throw while the game is being constructed.
     */
    private double timeOffsetSeconds = Double.parseDouble(System.getProperty("elrolia.timeOffsetSeconds", "0"));
    private long window;
    private int framebufferWidth = 1280;
    private int framebufferHeight = 720;
    private int renderedFrames;
    private Camera camera;
    private ElroLia world;
    /**
     * inventoryScreen is bound to this instance at construction, so replacing this field would
     * leave the screen on the old inventory.
     */
    private Inventory inventory = new Inventory(9);
    private final InventoryScreenController inventoryScreen = new InventoryScreenController(inventory);
    private final ChestStorage chestStorage = new ChestStorage();
    private ClientSession clientSession;
    private final DroppedItemManager droppedItems = new DroppedItemManager();
    private boolean mouseCapturedBeforeCommand;
    private boolean inventoryOpen;
    private boolean mouseCapturedBeforeInventory;
    /**
     * -1.0 means there is no pending first space tap.
     */
    private double lastSpaceTapTime = -1.0;
    private double jumpBufferedUntil = -1.0;
    private boolean spacePressUsedForFlyToggle;
    private boolean flyCommandEnabled;
    private final FrameProfiler frameProfiler = new FrameProfiler();
    /**
     * Scratch vectors are reused by camera.forward and viewPosition, so a returned vector is only
     * valid until the next call that fills the same scratch.
     */
    private final Vector3f originScratch = new Vector3f();
    private final Vector3f directionScratch = new Vector3f();
    private final CampfireCookery campfireCookery = new CampfireCookery();
    private BlockSelection currentBlockSelection = BlockSelection.empty();
    private final WaterPlacementPreviewTracker waterPlacementPreviews = new WaterPlacementPreviewTracker();

    /**
     * Smoke-test helper: places a row of three two-block-high columns a few blocks ahead of the camera.
     */
    private void placeSmokeBlockAhead(ElroLia.Block block) {
        Vector3f direction = camera.forward(directionScratch);
        direction.y = 0.0F;
        // Looking straight up or down leaves a near-zero horizontal vector, so it falls back to +Z
        // instead of normalizing zero into NaN.
        if (direction.lengthSquared() <= 0.0001F) {
            direction.set(0.0F, 0.0F, 1.0F);
        }
        direction.normalize();
        // This is the horizontal forward vector turned 90 degrees; the columns are spaced 2 world
        // units apart along it.
        float rightX = -direction.z;
        float rightZ = direction.x;
        // The centre is 3 * 2 = 6 world units ahead; facing +X from x = 10 gives centerX = 16.
        float centerX = camera.position().x + direction.x * 3.0F * 2.0F;
        float centerZ = camera.position().z + direction.z * 3.0F * 2.0F;
        for (int offset = -1; offset <= 1; offset++) {
            int blockX = ElroLia.worldToBlock(centerX + rightX * offset * 2.0F);
            int blockZ = ElroLia.worldToBlock(centerZ + rightZ * offset * 2.0F);
            int groundY = world.highestSolidYAt(blockX, blockZ);
            // Heights 1 and 2 above the top solid block give a two-high column.
            for (int y = 1; y <= 2; y++) {
                if (world.placeBlock(blockX, groundY + y, blockZ, block)) {
                    // The chunk mesh is rebuilt only for placements that succeeded.
                    queueChunkRebuildRegion(blockX, blockZ, blockX, blockZ);
                }
            }
        }
    }

    private void placeSmokeWaterAhead() {
        Vector3f direction = camera.forward(directionScratch);
        direction.y = 0.0F;
        if (direction.lengthSquared() <= 0.0001F) {
            direction.set(0.0F, 0.0F, 1.0F);
        }
        direction.normalize();
        int blockX = ElroLia.worldToBlock(
                camera.position().x + direction.x * 3.0F * 2.0F);
        int blockZ = ElroLia.worldToBlock(
                camera.position().z + direction.z * 3.0F * 2.0F);
        int blockY = world.highestSolidYAt(blockX, blockZ) + 1;
        // Water preview is added only when the target cell is air.
        if (world.blockAt(blockX, blockY, blockZ) == ElroLia.Block.AIR) {
            waterPlacementPreviews.addSpeculative(
                    blockX, blockY, blockZ, Long.MAX_VALUE,
                    waterMeshGenerationForBlock(blockX, blockZ), GLFW.glfwGetTime());
        }
    }

    private void breakSmokeWoodBlockIfDue() {
        if (smokeWoodBlockY == Integer.MIN_VALUE) {
            return;
        }
        // Exact equality means the break runs on a single frame only.
        if (renderedFrames == smokeBreakPlacedWoodAtFrame) {
            deleteSelectedBlocks(
                    BlockSelection.single(smokeWoodBlockX, smokeWoodBlockY, smokeWoodBlockZ, 0, 1, 0));
        }
    }

    private void openSmokeCampfireScreen() {
        int[] origin = null;
        int originY = 0;
        // This searches a 25 x 25 column square around the camera, checking only the cell above
        // the top solid block. The first hit in x-then-z order wins, and both loops stop.
        for (int x = ElroLia.worldToBlock(camera.position().x) - 12;
             x <= ElroLia.worldToBlock(camera.position().x) + 12; x++) {
            for (int z = ElroLia.worldToBlock(camera.position().z) - 12;
                 z <= ElroLia.worldToBlock(camera.position().z) + 12; z++) {
                int y = world.highestSolidYAt(x, z) + 1;
                if (world.blockAt(x, y, z) == ElroLia.Block.CAMPFIRE) {
                    // The station is looked up by the campfire origin rather than the block that
                    // was hit; Y stays at the height found.
                    origin = new int[]{campfireOriginX(x, y, z), campfireOriginZ(x, y, z)};
                    originY = y;
                    break;
                }
            }
            if (origin != null) {
                break;
            }
        }
        if (origin == null) {
            return;
        }
        CampfireCookery.Station station = campfireCookery.stationAt(origin[0], originY, origin[1]);
        // Slots 0 to 2 are overwritten, whatever they held before.
        station.slots()[0] = new ItemStack(ItemType.COAL, 3);
        if (smokeCampfireIron) {
            station.slots()[1] = new ItemStack(ItemType.RAW_IRON, 5);
            station.slots()[2] = new ItemStack(ItemType.IRON_INGOT, 2);
        } else {
            station.slots()[1] = new ItemStack(ItemType.RAW_MEAT, 5);
            station.slots()[2] = new ItemStack(ItemType.COOKED_MEAT, 2);
        }
        openCampfireInventoryAt(origin[0], originY, origin[1]);
    }

    private void placeSmokeCampfire() {
        Vector3f direction = camera.forward(directionScratch);
        direction.y = 0.0F;
        if (direction.lengthSquared() <= 0.0001F) {
            direction.set(0.0F, 0.0F, 1.0F);
        }
        direction.normalize();
        // The centre is 5 * 2 = 10 world units ahead. A 5 x 5 block area around it is tried until
        // one placement succeeds.
        int centerX = ElroLia.worldToBlock(
                camera.position().x + direction.x * 5.0F * 2.0F);
        int centerZ = ElroLia.worldToBlock(
                camera.position().z + direction.z * 5.0F * 2.0F);
        for (int x = centerX - 2; x <= centerX + 2; x++) {
            for (int z = centerZ - 2; z <= centerZ + 2; z++) {
                int y = world.highestSolidYAt(x, z) + 1;
                if (world.placeCampfire(x, y, z)) {
                    // The rebuild spans x..x+1 and z..z+1. The camera is then moved to the x+1
                    // block edge, two rows past z, at walking eye height.
                    queueChunkRebuildRegion(x, z, x + 1, z + 1);
                    camera.position().set(
                            ElroLia.blockToWorld(x + 1),
                            world.walkEyeHeightAt(
                                    ElroLia.blockToWorld(x + 1),
                                    ElroLia.blockCenterToWorld(z + 2)),
                            ElroLia.blockCenterToWorld(z + 2));
                    return;
                }
            }
        }
    }

    private void stockSpawnChest() {
        ItemStack[] chest = chestStorage.contentsAt(spawnChestX, spawnChestY, spawnChestZ);
        int slot = 0;
        // The chest must have at least seven slots for these fixed stacks.
        chest[slot++] = new ItemStack(ItemType.WOOD_PICK, 1);
        chest[slot++] = new ItemStack(ItemType.BOW, 1);
        chest[slot++] = new ItemStack(ItemType.ARROW, 64);
        chest[slot++] = new ItemStack(ItemType.WOOD, 50);
        chest[slot++] = new ItemStack(ItemType.STICK, 50);
        chest[slot++] = new ItemStack(ItemType.LADDER, 50);
        chest[slot++] = new ItemStack(ItemType.MAGICAL_ARROW, 1);
        // The remaining slots get one of each non-flower item until the chest is full, so types
        // already stocked above can appear again.
        for (int itemIndex = 0; itemIndex < ItemType.inventoryItemCount() && slot < chest.length; itemIndex++) {
            ItemType type = ItemType.inventoryItemAt(itemIndex);
            if (!type.isFlower()) {
                chest[slot++] = new ItemStack(type, 1);
            }
        }
    }

    private boolean handleCommandConsole() {
        if (commandConsole.isOpen()) {
            String command = commandConsole.update(input);
            // Mouse capture is restored only on the frame the console closed itself.
            if (!commandConsole.isOpen()) {
                input.setMouseCaptured(window, mouseCapturedBeforeCommand);
            }
            // Null or empty input is ignored. Text starting with "/" runs locally, and anything
            // else is chat, which needs an authenticated session.
            if (command != null && !command.isEmpty()) {
                if (command.startsWith("/")) {
                    executeCommand(command);
                } else if (hasAuthenticatedSession()) {
                    try {
                        clientSession.sendChat(command);
                    } catch (IllegalArgumentException exception) {
                        showNetworkNotice(exception.getMessage(), GLFW.glfwGetTime());
                    }
                } else {
                    showNetworkNotice("Player chat requires a server connection", GLFW.glfwGetTime());
                }
            }
            // While the console is open, every frame reports the input as consumed.
            return true;
        }

        // T does not open the console over the inventory.
        if (inventoryOpen) {
            return false;
        }
        if (input.wasPressed(GLFW.GLFW_KEY_T)) {
            mouseCapturedBeforeCommand = input.isMouseCaptured();
            input.setMouseCaptured(window, false);
            GLFW.glfwFocusWindow(window);
            // Pending typed characters are discarded so the T press is not typed into the console.
            input.consumeTypedCharacters();
            commandConsole.open();
            return true;
        }
        return false;
    }

    private boolean handleInventoryOverlay() {
        if (inventoryOpen) {
            // While the inventory is open, Escape or E closes it, and every other input is
            // swallowed.
            if (input.wasPressed(GLFW.GLFW_KEY_ESCAPE) || input.wasPressed(GLFW.GLFW_KEY_E)) {
                closeInventory();
                return true;
            }
            if (input.wasMousePressed(GLFW.GLFW_MOUSE_BUTTON_LEFT)) {
                handleInventoryClick(cursorFramebufferPoint(), false);
            } else if (input.wasMousePressed(GLFW.GLFW_MOUSE_BUTTON_RIGHT)) {
                handleInventoryClick(cursorFramebufferPoint(), true);
            }
            return true;
        }

        if (input.wasPressed(GLFW.GLFW_KEY_E)) {
            openInventory();
            return true;
        }
        return false;
    }

    private void openInventory() {
        openInventory(CraftingMode.PERSONAL);
    }

    private void openWorkbenchInventory() {
        openInventory(CraftingMode.WORKBENCH);
    }

    private void openInventory(CraftingMode mode) {
        if (mode == CraftingMode.WORKBENCH) {
            inventoryScreen.useWorkbenchCraftingGrid();
        } else {
            inventoryScreen.usePersonalCraftingGrid();
        }
        inventoryOpen = true;
        // The capture state is saved before release so closeInventory can restore it.
        mouseCapturedBeforeInventory = input.isMouseCaptured();
        input.setMouseCaptured(window, false);
        input.consumeTypedCharacters();
        GLFW.glfwFocusWindow(window);
        // The block selection and any mining in progress are cleared so neither continues behind
        // the overlay.
        currentBlockSelection = BlockSelection.empty();
        resetBlockBreaking();
    }

    private void closeInventory() {
        // Online, the server handles the close. Offline, carried and crafting items are returned
        // and chest and campfire views are closed locally.
        if (hasAuthenticatedSession()) {
            sendGameAction(AuthProtocol.ActionKind.INVENTORY_CLOSE);
        } else {
            inventoryScreen.closeAndReturnItems();
            inventoryScreen.closeChest();
            inventoryScreen.closeCampfire();
        }
        clearOpenChestState();
        inventoryOpen = false;
        input.setMouseCaptured(window, mouseCapturedBeforeInventory);
        input.consumeTypedCharacters();
        currentBlockSelection = BlockSelection.empty();
        resetBlockBreaking();
    }

    private void handleInventoryClick(Point cursor, boolean rightClick) {
        InventorySlotRef hit;
        if (inventoryScreen.hasChestOpen()) {
            hit = CommandOverlay.chestHitAt(cursor.x(), cursor.y(), framebufferWidth, framebufferHeight);
        } else if (inventoryScreen.hasCampfireOpen()) {
            hit = CommandOverlay.campfireHitAt(cursor.x(), cursor.y(), framebufferWidth, framebufferHeight);
        } else {
            hit = CommandOverlay.inventoryHitAt(
                    cursor.x(), cursor.y(), framebufferWidth, framebufferHeight, inventoryScreen.craftingGrid()
            );
        }
        // Only a miss outside the panel throws the carried stack; a miss inside the panel still
        // goes to the click handler.
        if (hit.area() == InventorySlotRef.Area.NONE && clickIsOutsideInventoryPanel(cursor)) {
            throwCarriedStack(rightClick);
            return;
        }
        boolean shiftClick = input.isDown(GLFW.GLFW_KEY_LEFT_SHIFT) || input.isDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
        if (hasAuthenticatedSession()) {
            // Bit 0 is right click and bit 1 is shift, so shift plus right click sends 3.
            int flags = (rightClick ? 1 : 0) | (shiftClick ? 2 : 0);
            sendGameAction(AuthProtocol.ActionKind.INVENTORY_CLICK, networkInventoryArea(hit.area()),
                    hit.slot(), flags, 0, 0, 0, 0, 0, 0);
        } else {
            inventoryScreen.click(hit, rightClick, shiftClick);
        }
    }

    private boolean clickIsOutsideInventoryPanel(Point cursor) {
        if (inventoryScreen.hasChestOpen()) {
            return !CommandOverlay.chestPanelContains(cursor.x(), cursor.y(), framebufferWidth, framebufferHeight);
        }
        if (inventoryScreen.hasCampfireOpen()) {
            return !CommandOverlay.campfirePanelContains(cursor.x(), cursor.y(), framebufferWidth, framebufferHeight);
        }
        return !CommandOverlay.inventoryPanelContains(
                cursor.x(), cursor.y(), framebufferWidth, framebufferHeight, inventoryScreen.craftingGrid()
        );
    }

    private void throwCarriedStack(boolean rightClick) {
        if (hasAuthenticatedSession()) {
            sendGameAction(AuthProtocol.ActionKind.DROP_ITEM, AuthProtocol.InventoryArea.NONE,
                    -1, rightClick ? 1 : 0, 0, 0, 0, 0, 0, 0);
            return;
        }
        ItemStack thrown = inventoryScreen.takeCarriedForDrop(rightClick);
        if (thrown.isEmpty()) {
            return;
        }
        droppedItems.throwFromPlayer(
                thrown, camera.viewPosition(originScratch), camera.forward(directionScratch), GLFW.glfwGetTime()
        );
    }

    private void executeCommand(String command) {
        String normalizedCommand = command.trim();
        if ("/fly".equalsIgnoreCase(normalizedCommand)) {
            // Only online players need the ADMIN role; offline, /fly always toggles.
            if (hasAuthenticatedSession() && !clientSession.login().roles().contains("ADMIN")) {
                showNetworkNotice("Fly mode is restricted to server administrators", GLFW.glfwGetTime());
            } else {
                setFlyCommandEnabled(!flyCommandEnabled);
            }
        } else if ("/day".equalsIgnoreCase(normalizedCommand)) {
            if (hasAuthenticatedSession()) {
                sendGameAction(AuthProtocol.ActionKind.ADMIN_DAY);
            } else {
                // Offline, only the local time offset changes; online, the server is asked
                // instead.
                timeOffsetSeconds = DayNightCycle.timeOffsetForNineAm(GLFW.glfwGetTime());
            }
        } else if ("/night".equalsIgnoreCase(normalizedCommand)) {
            if (hasAuthenticatedSession()) {
                sendGameAction(AuthProtocol.ActionKind.ADMIN_NIGHT);
            } else {
                timeOffsetSeconds = DayNightCycle.timeOffsetForMoonrise(GLFW.glfwGetTime());
            }
        } else if ("/perf".equalsIgnoreCase(normalizedCommand)) {
            boolean visible = frameProfiler.toggleOverlayVisible();
            System.out.println("Performance overlay " + (visible ? "enabled" : "disabled"));
        } else {
            // The untrimmed command is echoed.
            System.out.println("Unknown command: " + command);
        }
    }

    private void handleToggles() {
        if (input.wasPressed(GLFW.GLFW_KEY_ESCAPE)) {
            input.setMouseCaptured(window, !input.isMouseCaptured());
        }
        handleHotbarInput();

        // F toggles flight only after /fly has enabled it.
        if (input.wasPressed(GLFW.GLFW_KEY_F) && flyCommandEnabled) {
            requestFlyMode(!camera.isFlyMode());
        }
        if (input.wasPressed(GLFW.GLFW_KEY_SPACE)) {
            double now = GLFW.glfwGetTime();
            boolean flyToggledWithSpace = false;
            // A second space tap within 0.32 s toggles fly mode; otherwise a jump is buffered briefly.
            if (lastSpaceTapTime >= 0.0 && now - lastSpaceTapTime <= 0.32) {
                if (flyCommandEnabled) {
                    requestFlyMode(!camera.isFlyMode());
                    spacePressUsedForFlyToggle = true;
                    flyToggledWithSpace = true;
                }
                // Clearing the tap means a third quick tap starts a new pair instead of toggling
                // again. It is cleared even when flight is not enabled.
                lastSpaceTapTime = -1.0;
            } else {
                lastSpaceTapTime = now;
            }

            // A tap at 10.00 s buffers a jump until 10.16 s; no jump is buffered while flying or
            // when the tap toggled flight.
            if (!flyToggledWithSpace && !camera.isFlyMode()) {
                jumpBufferedUntil = now + 0.16;
            }
        }
    }

    private void handleItemThrowing() {
        // Q is ignored when the mouse is free, on a right-click frame or while the left button is
        // held.
        if (!input.isMouseCaptured() || input.wasMousePressed(GLFW.GLFW_MOUSE_BUTTON_RIGHT) || input.isMouseDown(GLFW.GLFW_MOUSE_BUTTON_LEFT)) {
            return;
        }
        if (!input.wasPressed(GLFW.GLFW_KEY_Q)) {
            return;
        }

        int selectedSlot = inventory.hotbar().selectedSlot();
        // The stack is read before removal so its item type is still known for the dropped copy.
        ItemStack selectedStack = inventory.stackForHotbarSlot(selectedSlot);
        if (selectedStack.isEmpty()) {
            return;
        }
        if (hasAuthenticatedSession()) {
            sendGameAction(AuthProtocol.ActionKind.DROP_ITEM, AuthProtocol.InventoryArea.HOTBAR,
                    selectedSlot, 1, 0, 0, 0, 0, 0, 0);
            return;
        }

        // A drop spawns only if one item was actually removed.
        if (inventory.removeFromHotbarSlot(selectedSlot, 1)) {
            droppedItems.throwFromPlayer(
                    new ItemStack(selectedStack.item(), 1),
                    camera.viewPosition(originScratch),
                    camera.forward(directionScratch),
                    GLFW.glfwGetTime()
            );
        }
    }

    private void handleHotbarInput() {
        for (int i = 0; i < HOTBAR_KEYS.length; i++) {
            // A number key wins, and the early return leaves scroll unread on that frame.
            if (input.wasPressed(HOTBAR_KEYS[i])) {
                inventory.hotbar().selectSlot(i);
                if (hasAuthenticatedSession()) {
                    sendGameAction(AuthProtocol.ActionKind.SELECT_HOTBAR, AuthProtocol.InventoryArea.HOTBAR,
                            i, 0, 0, 0, 0, 0, 0, 0);
                }
                return;
            }
        }

        double scrollY = input.consumeScrollY();
        if (Math.abs(scrollY) < 0.01) {
            return;
        }
        // Scroll of 0.4 gives 1 step and 2.6 gives 3; anything under 0.01 was ignored above.
        // Positive scroll moves forward.
        int steps = Math.max(1, (int) Math.round(Math.abs(scrollY)));
        inventory.hotbar().selectRelative(scrollY > 0.0 ? steps : -steps);
        if (hasAuthenticatedSession()) {
            // The resulting slot is sent, not the scroll delta.
            sendGameAction(AuthProtocol.ActionKind.SELECT_HOTBAR, AuthProtocol.InventoryArea.HOTBAR,
                    inventory.hotbar().selectedSlot(), 0, 0, 0, 0, 0, 0, 0);
        }
    }

    private void updateCamera(float deltaSeconds) {
        updateCamera(deltaSeconds, true);
    }

    private record Point(float x, float y) {}

    private enum CraftingMode {
        PERSONAL,
        WORKBENCH
    }

}
