package com.elrolia.engine;

import com.elrolia.client.ClientSession;
import com.elrolia.client.ServerConnection;
import com.elrolia.client.ServerEndpoint;
import com.elrolia.entity.ChickenManager;
import com.elrolia.entity.CraterBossManager;
import com.elrolia.entity.FireflyManager;
import com.elrolia.entity.PigManager;
import com.elrolia.entity.ProjectileManager;
import com.elrolia.entity.SmokePuff;
import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.ChestStorage;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.inventory.PlayerHunger;
import com.elrolia.item.DroppedItemManager;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.ChunkManager;
import com.elrolia.world.CraterFireManager;
import com.elrolia.world.StarterChestPolicy;
import com.elrolia.world.ElroLia;
import com.elrolia.world.WorldSave;
import java.io.IOException;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Locale;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;

public final class VoxelGame {

    private final Input input = new Input();
    private final int smokeFrames = Integer.getInteger("elrolia.smokeFrames", 0);
    private final boolean smokeWaitForVisibleChunks = Boolean.getBoolean("elrolia.smokeWaitForVisibleChunks");
    private final boolean smokeOpenInventory = Boolean.getBoolean("elrolia.smokeOpenInventory");
    private final boolean smokeSkipIntro = Boolean.getBoolean("elrolia.smokeSkipIntro");
    private final int smokeHotbarSlot = Integer.getInteger("elrolia.smokeHotbarSlot", -1);
    private final String smokeHeldItem = System.getProperty("elrolia.smokeHeldItem", "");
    private final String smokeThrowItem = System.getProperty("elrolia.smokeThrowItem", "");
    private final String smokeShootArrow = System.getProperty("elrolia.smokeShootArrow", "");
    private final float smokeTurnDegrees = Float.parseFloat(System.getProperty("elrolia.smokeTurnDegrees", "0"));
    private final boolean smokeOpenChest = Boolean.getBoolean("elrolia.smokeOpenChest");
    private final String smokePlaceFlower = System.getProperty("elrolia.smokePlaceFlower", "");
    private final String smokePlaceBlockAhead = System.getProperty("elrolia.smokePlaceBlockAhead", "");
    private final boolean smokePlaceWaterAhead = Boolean.getBoolean("elrolia.smokePlaceWaterAhead");
    private final boolean smokePlaceCampfire = Boolean.getBoolean("elrolia.smokePlaceCampfire");
    private final boolean smokeOpenCampfire = Boolean.getBoolean("elrolia.smokeOpenCampfire");
    private final int smokeHunger = Integer.getInteger("elrolia.smokeHunger", -1);
    private final int smokeBreakPlacedWoodAtFrame = Integer.getInteger("elrolia.smokeBreakPlacedWoodAtFrame", -1);
    private int spawnChestX;
    private int spawnChestY;
    private int spawnChestZ;
    private final boolean autoStartWorld = Boolean.getBoolean("elrolia.autoStartWorld");
    private final ClientTransport clientTransport = configuredClientTransport();
    private final String expectedTlsHost = expectedTlsHost();
    private final boolean stabilityProbe = Boolean.getBoolean("elrolia.stabilityProbe");
    private long window;
    private int framebufferWidth = 1280;
    private int framebufferHeight = 720;
    private Camera camera;
    private ElroLia world;
    private ChunkManager chunkManager;
    private Inventory inventory = new Inventory(9);
    private final InventoryScreenController inventoryScreen = new InventoryScreenController(inventory);
    private final ChestStorage chestStorage = new ChestStorage();
    private AerialLifeLayer aerialLifeLayer;
    private ClientSession clientSession;
    private final ArrayList<SmokePuff> instanceTransitionSmokePuffs = new ArrayList<>();
    private Boolean authoritativeBossInstanceActive;
    private AuthProtocol.GameStateSnapshot latestGameState;
    private final DroppedItemManager droppedItems = new DroppedItemManager();
    private final PigManager pigManager = new PigManager();
    private final FireflyManager fireflyManager = new FireflyManager();
    private final ChickenManager chickenManager = new ChickenManager();
    private final CraterFireManager craterFireManager = new CraterFireManager();
    private final CraterBossManager craterBossManager = new CraterBossManager();
    private final ProjectileManager projectileManager = new ProjectileManager();
    private boolean inventoryOpen;
    private final Vector3f originScratch = new Vector3f();
    private final Vector3f directionScratch = new Vector3f();
    private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();
    private final CampfireCookery campfireCookery = new CampfireCookery();
    private final PlayerHunger playerHunger = new PlayerHunger();
    private BlockSelection currentBlockSelection = BlockSelection.empty();
    private final ArrayList<PlacedBlockRenderer.BlockPreview> placedBlockPreviews = new ArrayList<>();
    private final ArrayList<RemovedBlockMask> removedBlockMasks = new ArrayList<>();
    private final ArrayList<ElroLia.TerrainExplosionJob> terrainExplosionJobs = new ArrayList<>();
    private GameState gameState = GameState.SPLASH;
    private boolean loadWorldAvailable;
    private ElroLia titlePreloadWorld;
    private ChunkManager titlePreloadChunkManager;
    private long titlePreloadSeed;
    private boolean bossReminderShown;
    private double bossReminderStartedAt = -1.0;
    private boolean wizardIntroLoginDecisionConsumed;
    private boolean wizardIntroRequestedForWorld;

    private record Point(float x, float y) {
    }

    private record Rect(float x, float y, float width, float height) {
        /**
         * Edges are inclusive, so a click exactly on the border counts as inside.
         */
        private boolean contains(float pointX, float pointY) {
            return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height;
        }
    }

    /**
     * TLS_SRV discovers the server through the endpoint's host name. When the expected TLS host is
     * set, it is passed on as well.
     */
    private ServerConnection serverConnectionFor(ServerEndpoint endpoint) {
        return switch (clientTransport) {
            case DIRECT -> ServerConnection.direct(endpoint);
            case TLS_SRV -> expectedTlsHost == null
                    ? ServerConnection.discoveredTls(endpoint.host())
                    : ServerConnection.discoveredTls(endpoint.host(), expectedTlsHost);
        };
    }

    /**
     * The value is trimmed and compared case-insensitively, and blank means direct. Any other
     * value throws while VoxelGame fields initialise, so the game stops before opening a window.
     */
    static ClientTransport configuredClientTransport() {
        String configured = System.getProperty("elrolia.client.transport", "direct");
        String normalized = configured == null ? "direct" : configured.strip().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "", "direct" -> ClientTransport.DIRECT;
            case "tls-srv" -> ClientTransport.TLS_SRV;
            default -> throw new IllegalArgumentException("Unsupported client transport "
                    + configured + ". Expected direct or tls-srv");
        };
    }

    /**
     * A blank property counts as unset and yields null.
     */
    private static String expectedTlsHost() {
        String configured = System.getProperty("elrolia.client.expectedTlsHost");
        return configured == null || configured.isBlank() ? null : configured.strip();
    }

    enum ClientTransport {
        DIRECT,
        TLS_SRV
    }

    /**
     * Returns 0 when the point is on the start button and -1 otherwise.
     */
    private int startOptionAt(float x, float y) {
        if (startButtonBounds(0).contains(x, y)) {
            return 0;
        }
        return -1;
    }

    /**
     * The start button sits 43% of the height up from the bottom edge. It is at most 420 wide and
     * keeps 48 pixels of margin on each side. At 1280x720 this gives x 430, y 309.6, size 420x70.
     */
    private Rect startButtonBounds(int option) {
        float centerX = framebufferWidth * 0.5f;
        float buttonWidth = Math.min(420.0f, framebufferWidth - 96.0f);
        float buttonHeight = 70.0f;
        float buttonLeft = centerX - buttonWidth * 0.5f;
        float y = framebufferHeight * 0.43f;
        return new Rect(buttonLeft, y, buttonWidth, buttonHeight);
    }

    /**
     * Converts the GLFW cursor position from window coordinates to framebuffer pixels and flips y
     * so that 0 is the bottom edge, which is the space the button rectangles use. For example, a
     * 640x360 window with a 1280x720 framebuffer maps cursor (100, 60) to (200, 600).
     */
    private Point cursorFramebufferPoint() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            DoubleBuffer xBuffer = stack.mallocDouble(1);
            DoubleBuffer yBuffer = stack.mallocDouble(1);
            IntBuffer widthBuffer = stack.mallocInt(1);
            IntBuffer heightBuffer = stack.mallocInt(1);
            GLFW.glfwGetCursorPos(window, xBuffer, yBuffer);
            GLFW.glfwGetWindowSize(window, widthBuffer, heightBuffer);
            // Clamped to 1 so that a zero-sized window, such as a minimized one, cannot cause a
            // division by zero below.
            int windowWidth = Math.max(1, widthBuffer.get(0));
            int windowHeight = Math.max(1, heightBuffer.get(0));
            float x = (float) (xBuffer.get(0) * framebufferWidth / windowWidth);
            float y = (float) ((windowHeight - yBuffer.get(0)) * framebufferHeight / windowHeight);
            return new Point(x, y);
        }
    }

    /**
     * The order here matters. The seed and world are chosen first. Local state is then reset, and
     * any server game state is applied over those defaults. Only after that are chunks loaded
     * around the reset camera. Smoke-test hooks run last because they need the finished world and
     * camera.
     */
    private void startWorld(boolean loadExisting) {
        try {
            ElroLia preparedWorld = null;
            ChunkManager preparedChunkManager = null;
            boolean multiplayer = hasAuthenticatedSession();
            // The server's intro request is honoured once per login. After the first multiplayer
            // start sets the consumed flag, later starts in the same session ignore it.
            boolean serverRequestsIntro = multiplayer && !wizardIntroLoginDecisionConsumed
                    && clientSession.login().playWizardIntro();
            wizardIntroRequestedForWorld = shouldStartWizardIntroForWorld(multiplayer, serverRequestsIntro);
            if (multiplayer) {
                wizardIntroLoginDecisionConsumed = true;
            }
            long seed;
            if (multiplayer) {
                seed = clientSession.login().worldSeed();
                // A preloaded world is reused only if it was built from the same seed the server
                // sent. Otherwise it is discarded, which also closes its chunk manager.
                if (titlePreloadWorld != null && titlePreloadChunkManager != null && titlePreloadSeed == seed) {
                    preparedWorld = titlePreloadWorld;
                    preparedChunkManager = titlePreloadChunkManager;
                    // Ownership of the preloaded world and chunk manager passes to the game, so
                    // the preload fields are cleared without closing anything.
                    clearTitlePreloadWithoutClosing();
                } else {
                    discardTitlePreload();
                }
            } else if (canUseTitlePreload(loadExisting)) {
                if (loadExisting) {
                    seed = WorldSave.loadDefaultWorld();
                    if (seed == titlePreloadSeed) {
                        preparedWorld = titlePreloadWorld;
                        preparedChunkManager = titlePreloadChunkManager;
                        clearTitlePreloadWithoutClosing();
                    } else {
                        discardTitlePreload();
                    }
                } else {
                    // A new-world preload already picked its seed without saving it. The seed is
                    // written as the default world only now, when the player actually starts.
                    seed = titlePreloadSeed;
                    WorldSave.saveDefaultWorld(seed);
                    preparedWorld = titlePreloadWorld;
                    preparedChunkManager = titlePreloadChunkManager;
                    clearTitlePreloadWithoutClosing();
                }
            } else {
                discardTitlePreload();
                // This path runs without a matching preload, so the world is loaded or created
                // from disk directly.
                seed = loadExisting ? WorldSave.loadDefaultWorld() : WorldSave.createNewDefaultWorld();
            }
            loadWorldAvailable = !multiplayer;
            waterFlowScheduler.clear();
            world = preparedWorld != null ? preparedWorld : new ElroLia(seed);
            if (multiplayer) {
                applyRememberedAuthoritativeEdits(world);
            }
            double now = GLFW.glfwGetTime();
            wizardIntroActive = false;
            wizardIntroStartedAt = -1.0;
            wizardIntroSkyEventStarted = false;
            smokeVisibleChunkWarmupPending = false;
            aerialLifeLayer.prepareForWorld(now,
                    wizardIntroRequestedForWorld && !smokeSkipIntro && !stabilityProbe);
            // A fresh inventory replaces the old one. The screen controller was built with the
            // previous instance, so it must be given the new one immediately after.
            inventory = new Inventory(9);
            if (smokeHotbarSlot >= 0) {
                inventory.hotbar().selectSlot(smokeHotbarSlot);
            }
            if (!smokeHeldItem.isEmpty()) {
                inventory.setHotbarSlot(inventory.hotbar().selectedSlot(), new ItemStack(ItemType.valueOf(smokeHeldItem), 16));
            }
            inventoryScreen.setInventory(inventory);
            inventoryOpen = false;
            clearOpenChestState();
            droppedItems.clear();
            projectileManager.clear();
            craterFireManager.reset();
            craterBossManager.reset(now);
            craterFirewallLocked = true;
            craterFirewallMessageStartedAt = -1.0;
            craterFirewallDroppedAt = -1.0;
            craterFirewallRevealAt = Double.POSITIVE_INFINITY;
            authoritativeBossInstanceActive = null;
            instanceTransitionSmokePuffs.clear();
            bossReminderShown = false;
            bossReminderStartedAt = -1.0;
            resetStabilityProbeMetrics();
            // The stability probe opens the crater firewall at once instead of waiting for the
            // normal unlock sequence.
            if (stabilityProbe) {
                craterFirewallLocked = false;
                craterFirewallDroppedAt = now;
                craterFirewallRevealAt = now;
            }
            pigManager.reset(world.seed());
            fireflyManager.reset(world.seed());
            chickenManager.reset(world.seed());
            placedBlockPreviews.clear();
            clearWaterPlacementPreviews();
            removedBlockMasks.clear();
            terrainExplosionJobs.clear();
            resetPlayerCamera();
            // Uses a zero time step, so mobs settle against the reset camera without any simulated
            // time passing.
            pigManager.update(world, camera, droppedItems, 0.0f, now);
            chickenManager.update(world, camera, droppedItems, 0.0f, now);
            // Applied after the local resets so that server state overrides the fresh defaults
            // rather than being wiped by them.
            if (multiplayer && latestGameState != null) {
                applyAuthoritativeGameState(latestGameState, now, true);
            }
            // Skips closing when the current manager is the one about to be adopted.
            if (chunkManager != null && chunkManager != preparedChunkManager) {
                chunkManager.close();
            }
            chunkManager = preparedChunkManager != null ? preparedChunkManager : new ChunkManager(12, 18, 3);
            // Terrain under the camera is loaded synchronously when the manager is new, or when
            // the preload has not yet reached the spawn column. This keeps the player from
            // starting over empty space.
            if (preparedChunkManager == null
                    || !chunkManager.hasLoadedChunkAt(camera.position().x, camera.position().z)) {
                chunkManager.loadImmediate(world, camera.position().x, camera.position().z, 2);
            }
            updateChunksIfNeeded();
            currentBlockSelection = BlockSelection.empty();
            resetBlockBreaking();
            chestStorage.clear();
            campfireCookery.clear();
            // In multiplayer no chest is placed locally, but the location is still recorded so the
            // smoke chest hook has coordinates. Single-player placement overwrites y with the
            // reconciled value.
            rememberStarterChestLocation();
            if (!multiplayer && placeSpawnChest()) {
                stockSpawnChest();
            }
            if (!smokePlaceFlower.isEmpty()) {
                placeSmokeFlower(ElroLia.Block.valueOf(smokePlaceFlower));
            }
            if (smokePlaceCampfire) {
                placeSmokeCampfire();
            }
            if (smokeOpenCampfire) {
                openSmokeCampfireScreen();
            }
            if (smokeBreakPlacedWoodAtFrame >= 0) {
                placeSmokeWoodBlock();
            }
            if (!smokePlaceBlockAhead.isEmpty()) {
                placeSmokeBlockAhead(ElroLia.Block.valueOf(smokePlaceBlockAhead));
            }
            if (smokePlaceWaterAhead) {
                placeSmokeWaterAhead();
            }
            if (smokeHunger >= 0) {
                playerHunger.setCurrent(smokeHunger);
            }
            if (smokeTurnDegrees != 0.0f) {
                camera.rotate(smokeTurnDegrees, 0.0f);
            }
            double worldReadyAt = GLFW.glfwGetTime();
            // A visible-chunk warm-up replaces the intro. The skip flags below then cancel any
            // intro that did start.
            if (smokeWaitForVisibleChunks && smokeFrames > 0 && autoStartWorld) {
                smokeVisibleChunkWarmupPending = true;
                wizardIntroActive = false;
                wizardIntroStartedAt = -1.0;
            } else if (wizardIntroRequestedForWorld) {
                beginWizardIntro(worldReadyAt);
            }
            if (smokeSkipIntro || stabilityProbe) {
                wizardIntroRequestedForWorld = false;
                wizardIntroActive = false;
                wizardIntroStartedAt = -1.0;
            }
            gameState = GameState.PLAYING;
            input.setMouseCaptured(window, true);
            if (smokeOpenInventory) {
                openInventory();
            }
            if (smokeOpenChest) {
                openChestAt(spawnChestX, spawnChestY, spawnChestZ);
                openInventory(CraftingMode.PERSONAL);
            }
            if (!smokeThrowItem.isEmpty()) {
                droppedItems.throwFromPlayer(
                        new ItemStack(ItemType.valueOf(smokeThrowItem), 1),
                        camera.viewPosition(originScratch),
                        camera.forward(directionScratch),
                        GLFW.glfwGetTime()
                );
            }
            if (!smokeShootArrow.isEmpty()) {
                // Fires from 9 units to the right and 2.5 units above the eye, angled back toward
                // the left. The arrow therefore crosses the view instead of leaving along the line
                // of sight.
                Vector3f shotOrigin = camera.viewPosition(originScratch)
                        .fma(9.0f, camera.right(new Vector3f()))
                        .add(0.0f, 2.5f, 0.0f);
                Vector3f shotDirection = camera.forward(directionScratch)
                        .fma(-0.35f, camera.right(new Vector3f()))
                        .add(0.0f, 0.06f, 0.0f)
                        .normalize();
                projectileManager.spawnArrow(
                        shotOrigin,
                        shotDirection,
                        1.0f,
                        ItemType.valueOf(smokeShootArrow),
                        GLFW.glfwGetTime()
                );
            }
            updateWindowTitle();
        } catch (IOException exception) {
            // Any save-file failure becomes unchecked, with the message saying whether loading or
            // creating failed.
            throw new IllegalStateException("Unable to " + (loadExisting ? "load" : "create") + " world", exception);
        }
    }

    /**
     * Runs at most once until the preload is cleared. The started flag is set before any seed I/O.
     */
    private void beginTitlePreload() {
        if (titlePreloadStarted) {
            return;
        }
        try {
            titlePreloadStarted = true;
            boolean multiplayer = hasAuthenticatedSession();
            titlePreloadLoadExisting = !multiplayer && loadWorldAvailable;
            // A multiplayer preload follows the server seed. Single player either reads the saved
            // seed or proposes a new one without saving it.
            titlePreloadSeed = multiplayer
                    ? clientSession.login().worldSeed()
                    : titlePreloadLoadExisting ? WorldSave.readDefaultWorldSeed() : WorldSave.newDefaultWorldSeed();
            titlePreloadWorld = new ElroLia(titlePreloadSeed);
            if (multiplayer) {
                applyRememberedAuthoritativeEdits(titlePreloadWorld);
            }
            titlePreloadSpawnPosition = spawnPositionFor(titlePreloadWorld);
            titlePreloadChunkManager = new ChunkManager(12, 18, 3);
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to prepare title screen world preload", exception);
        }
    }

    /**
     * Called while on the title screen. It streams chunks around the spawn point so that starting
     * a world can reuse them.
     */
    private void updateTitlePreload() {
        if (!titlePreloadStarted) {
            beginTitlePreload();
        }
        if (titlePreloadWorld == null || titlePreloadChunkManager == null || titlePreloadSpawnPosition == null) {
            return;
        }
        titlePreloadChunkManager.update(titlePreloadWorld, titlePreloadSpawnPosition.x, titlePreloadSpawnPosition.z);
    }

    /**
     * A preload made for "load existing" cannot serve "new world", or the reverse, because the
     * seeds are chosen differently.
     */
    private boolean canUseTitlePreload(boolean loadExisting) {
        return titlePreloadWorld != null
                && titlePreloadChunkManager != null
                && titlePreloadLoadExisting == loadExisting;
    }

    private void discardTitlePreload() {
        if (titlePreloadChunkManager != null) {
            titlePreloadChunkManager.close();
        }
        clearTitlePreloadWithoutClosing();
    }

    /**
     * Use this only when the chunk manager has been handed over, or when there is none. Otherwise
     * its resources are never closed.
     */
    private void clearTitlePreloadWithoutClosing() {
        titlePreloadWorld = null;
        titlePreloadChunkManager = null;
        titlePreloadSpawnPosition = null;
        titlePreloadSeed = 0;
        titlePreloadStarted = false;
        titlePreloadLoadExisting = false;
    }

    private void rememberStarterChestLocation() {
        spawnChestX = 0;
        spawnChestY = StarterChestPolicy.canonicalY(world);
        spawnChestZ = 3;
    }

    /**
     * Returns true only if a chest is actually present afterwards, and the caller stocks it only
     * in that case. The chunk column at (0, 3) is rebuilt only when reconciling changed blocks.
     */
    private boolean placeSpawnChest() {
        SpawnChestPlacement.Result placement = SpawnChestPlacement.reconcile(world, true);
        if (placement.worldChanged()) {
            queueChunkRebuildRegion(0, 3, 0, 3);
        }
        spawnChestX = 0;
        spawnChestY = placement.chestY();
        spawnChestZ = 3;
        return placement.chestPresent();
    }

    /**
     * Yaw is measured from +x toward +z, and pitch comes from the horizontal distance. A target
     * one unit away along +z at eye height gives yaw 90 and pitch 0.
     */
    private void aimCameraAt(Vector3f target) {
        Vector3f eye = camera.viewPosition(originScratch);
        float dx = target.x - eye.x;
        float dy = target.y - eye.y;
        float dz = target.z - eye.z;
        float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        camera.setRotation(
                (float) Math.toDegrees(Math.atan2(dz, dx)),
                (float) Math.toDegrees(Math.atan2(dy, horizontal))
        );
    }

    private void placeSmokeFlower(ElroLia.Block flower) {
        // The look direction is flattened onto the ground plane. When looking straight up or down
        // it falls back to +z so the normalize step never divides by zero.
        Vector3f forward = camera.forward(directionScratch);
        forward.y = 0.0f;
        if (forward.lengthSquared() <= 0.0001f) {
            forward.set(0.0f, 0.0f, 1.0f);
        }
        forward.normalize();
        // The target point is 6 world units ahead of the camera position (3.0f times 2.0f).
        int flowerX = ElroLia.worldToBlock(
                camera.position().x + forward.x * 3.0f * 2.0f
        );
        int flowerZ = ElroLia.worldToBlock(
                camera.position().z + forward.z * 3.0f * 2.0f
        );
        int groundY = world.highestSolidYAt(flowerX, flowerZ);
        // Grass goes above the highest solid block, and the flower goes on that grass.
        world.placeBlock(flowerX, groundY + 1, flowerZ, ElroLia.Block.GRASS);
        world.placeBlock(flowerX, groundY + 2, flowerZ, flower);
        queueChunkRebuildRegion(flowerX, flowerZ, flowerX, flowerZ);
        if (smokeFireflyVisit) {
            fireflyManager.queueForcedVisit(flowerX, groundY + 2, flowerZ);
        }
    }

    private void placeSmokeWoodBlock() {
        Vector3f forward = camera.forward(directionScratch);
        forward.y = 0.0f;
        if (forward.lengthSquared() <= 0.0001f) {
            forward.set(0.0f, 0.0f, 1.0f);
        }
        forward.normalize();
        // The target point is 8 world units ahead, so it is clear of the flower spot.
        int x = ElroLia.worldToBlock(
                camera.position().x + forward.x * 4.0f * 2.0f
        );
        int z = ElroLia.worldToBlock(
                camera.position().z + forward.z * 4.0f * 2.0f
        );
        int y = world.highestSolidYAt(x, z) + 1;
        // Coordinates are remembered only when placement succeeds, so the later scheduled break
        // targets a block that exists.
        if (world.placeBlock(x, y, z, ElroLia.Block.WOOD)) {
            addPlacedBlockPreview(x, y, z, ElroLia.Block.WOOD, GLFW.glfwGetTime());
            queueChunkRebuildRegion(x, z, x, z);
            smokeWoodBlockX = x;
            smokeWoodBlockY = y;
            smokeWoodBlockZ = z;
        }
    }

}
