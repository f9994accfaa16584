package com.elrolia.engine;

import com.elrolia.client.ClientSession;
import com.elrolia.client.ServerEndpoint;
import com.elrolia.entity.ChickenManager;
import com.elrolia.entity.CraterBoss;
import com.elrolia.entity.CraterBossManager;
import com.elrolia.entity.FireflyManager;
import com.elrolia.entity.PigManager;
import com.elrolia.entity.Projectile;
import com.elrolia.entity.ProjectileManager;
import com.elrolia.entity.SmokePuff;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.PlayerHunger;
import com.elrolia.item.DroppedItemManager;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.ChunkManager;
import com.elrolia.world.CraterFireManager;
import com.elrolia.world.ElroLia;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import static org.lwjgl.glfw.GLFW.glfwGetTime;
import static org.lwjgl.glfw.GLFW.glfwSetWindowTitle;
import static org.lwjgl.glfw.GLFW.glfwSwapBuffers;
import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.glBlendFunc;
import static org.lwjgl.opengl.GL11.glClear;
import static org.lwjgl.opengl.GL11.glClearColor;
import static org.lwjgl.opengl.GL11.glDepthMask;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glEnable;

public final class VoxelGame {

    private final Input input = new Input();
    private final CommandConsole commandConsole = new CommandConsole();
    private final Matrix4f projection = new Matrix4f();
    /**
     * Scratch object handed to DayNightCycle.stateAt on every frame.
     */
    private final DayNightCycle.State skyStateScratch = new DayNightCycle.State();
    private final String captureFramePath = System.getProperty("elrolia.captureFrame");
    private final int captureFrameAt = Integer.getInteger("elrolia.captureFrameAt", 0);
    /**
     * The default "-1" disables the override, since it only applies when the value is at least 0.
     */
    private final float smokeBreakProgress = Float.parseFloat(System.getProperty("elrolia.smokeBreakProgress", "-1"));

    private long window;
    private int framebufferWidth = 1280;
    private int framebufferHeight = 720;
    private int renderedFrames;
    private boolean frameCaptured;
    private Camera camera;
    private ElroLia world;
    private ChunkManager chunkManager;
    private Inventory inventory = new Inventory(9);
    /**
     * Field initializers run in textual order, so `inventory` must be declared above this line.
     * The controller is bound to the instance that exists at construction.
     */
    private final InventoryScreenController inventoryScreen = new InventoryScreenController(inventory);
    private ShaderProgram shader;
    private ShaderProgram waterShader;
    private ShaderProgram glassShader;
    private final GlassRenderer glassRenderer = new GlassRenderer();
    private WaterPlacementPreviewRenderer waterPlacementPreviewRenderer;
    private StarLayer starLayer;
    private SkyLayer skyLayer;
    private CloudLayer cloudLayer;
    private AerialLifeLayer aerialLifeLayer;
    private BlockSelectionRenderer blockSelectionRenderer;
    private HeldBlockRenderer heldBlockRenderer;
    private DroppedItemRenderer droppedItemRenderer;
    private PigRenderer pigRenderer;
    private ChickenRenderer chickenRenderer;
    private CraterFireRenderer craterFireRenderer;
    private CraterBossRenderer craterBossRenderer;
    private CraterFirewallRenderer craterFirewallRenderer;
    private WizardIntroRenderer wizardIntroRenderer;
    private ProjectileRenderer projectileRenderer;
    private RemotePlayerRenderer remotePlayerRenderer;
    private PlacedBlockRenderer placedBlockRenderer;
    private ChestRenderer chestRenderer;
    private MagicWallRenderer magicWallRenderer;
    private CommandOverlay commandOverlay;
    private final LoginScreenController loginScreen = new LoginScreenController(
        new ServerEndpoint(clientHost, clientPort),
        clientTransport == ClientTransport.TLS_SRV
            ? LoginScreenController.ServerAddressMode.TLS_SRV
            : LoginScreenController.ServerAddressMode.DIRECT
    );
    private ClientSession clientSession;

    private final RemotePlayerTracker remotePlayers = new RemotePlayerTracker();
    private final ArrayList<SmokePuff> instanceTransitionSmokePuffs =
        new ArrayList<>();
    private AuthProtocol.WeatherType authoritativeWeather = AuthProtocol.WeatherType.CLEAR;
    private String networkNotice = "";
    /**
     * -1.0 means no notice has started. The render checks compare against 0.0.
     */
    private double networkNoticeStartedAt = -1.0;
    private final DroppedItemManager droppedItems = new DroppedItemManager();
    private final PigManager pigManager = new PigManager();
    private final FireflyManager fireflyManager = new FireflyManager();
    private FireflyRenderer fireflyRenderer;
    private FireflyBurstRenderer fireflyBurstRenderer;
    private SmokePuffRenderer smokePuffRenderer;
    private final ChickenManager chickenManager = new ChickenManager();
    private final CraterFireManager craterFireManager = new CraterFireManager();
    private final CraterBossManager craterBossManager = new CraterBossManager();
    private final ProjectileManager projectileManager = new ProjectileManager();
    private boolean inventoryOpen;
    private int openChestX;
    private int openChestY;
    private int openChestZ;
    /**
     * -1.0 means no chest has been opened. The same sentinel applies to the pending-open time
     * below.
     */
    private double chestOpenedAt = -1.0;
    private double pendingChestOpenStartedAt = -1.0;
    private int currentFps = 60;
    private final FrameProfiler frameProfiler = new FrameProfiler();
    private final PlayerHunger playerHunger = new PlayerHunger();
    private float drowningFadeAlpha = 0.0f;
    private boolean cameraUnderwater;
    private boolean breathUnderwater;
    private int currentHp = 20;
    private BlockSelection currentBlockSelection = BlockSelection.empty();
    private BlockSelection breakingBlockSelection = BlockSelection.empty();
    private final ArrayList<PlacedBlockRenderer.BlockPreview> placedBlockPreviews = new ArrayList<>();
    private float blockBreakProgress;
    /**
     * Every session begins on the splash screen.
     */
    private GameState gameState = GameState.SPLASH;
    private int startScreenSelection;
    private boolean loadWorldAvailable;
    /**
     * -1.0 means the reminder is inactive. The same sentinel applies to the wizard intro start
     * below.
     */
    private double bossReminderStartedAt = -1.0;
    private double wizardIntroStartedAt = -1.0;
    private boolean smokeVisibleChunkWarmupPending;

    private enum GameState {
        SPLASH,
        LOGIN,
        START_SCREEN,
        PLAYING
    }

    private record Point(float x, float y) {
    }

    private record ScreenPoint(float x, float y) {
    }

    /**
     * Draws one frame and swaps buffers. Screens other than PLAYING return early after the UI
     * pass. In play the order is opaque terrain, then water and glass with blending, then sky
     * layers and entities, then the HUD. Each later pass relies on the depth buffer left by the
     * earlier ones.
     */
    private void render() {
        long profileStart;
        double worldTimeSeconds = currentWorldTimeSeconds(glfwGetTime());
        DayNightCycle.State skyState = DayNightCycle.stateAt(worldTimeSeconds, skyStateScratch);
        Vector3f skyColor = skyState.skyColor();
        glClearColor(skyColor.x, skyColor.y, skyColor.z, 1.0f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        // A framebuffer height of 0 makes the float aspect infinite. At the default 1280x720 the
        // aspect is 1.777...
        projection.setPerspective((float) Math.toRadians(70.0), (float) framebufferWidth / framebufferHeight, 0.1f, 1000.0f);
        if (gameState != GameState.PLAYING) {
            profileStart = frameProfiler.start();
            if (gameState == GameState.SPLASH) {
                renderSplash(skyState);
            } else if (gameState == GameState.LOGIN) {
                Point cursor = cursorFramebufferPoint();
                CommandOverlay.LoginTarget hovered = CommandOverlay.loginTargetAt(cursor.x(), cursor.y(), framebufferWidth, framebufferHeight);
                commandOverlay.renderLoginScreen(loginScreen, hovered, (float) glfwGetTime(), framebufferWidth, framebufferHeight);
            } else {
                commandOverlay.renderStartScreen(loadWorldAvailable, startScreenSelection, framebufferWidth, framebufferHeight);
            }
            // Captures at most once, only after captureFrameAt frames and once smoke warm-up is
            // done. It runs before the swap, so the back buffer still holds this frame.
            if (captureFramePath != null && !frameCaptured && !smokeVisibleChunkWarmupPending && renderedFrames >= captureFrameAt) {
                saveFramebuffer(captureFramePath);
                frameCaptured = true;
            }
            frameProfiler.record(FrameProfiler.Section.RENDER_UI, profileStart);
            profileStart = frameProfiler.start();
            glfwSwapBuffers(window);
            frameProfiler.record(FrameProfiler.Section.SWAP_BUFFERS, profileStart);
            return;
        }

        profileStart = frameProfiler.start();
        // The removed-block masks are refreshed before setRemovedBlockMaskUniforms runs below.
        updateRemovedBlockMasks();
        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setVector3("uLightDirection", skyState.lightDirection());
        shader.setFloat("uAmbientLight", skyState.ambientLight());
        shader.setFloat("uDiffuseLight", skyState.diffuseLight());
        shader.setVector3("uWorldTint", skyState.worldTint());
        shader.setFloat("uTexelNoise", 1.0f);
        shader.setFloat("uRemovedMaskOwnerProbeInset", 0.08f);
        shader.setFloat("uRemovedMaskOwnerProbeEdgeEpsilon", 0.0010f);
        shader.setFloat("uRemovedMaskDetailPad", 0.024f);
        shader.setFloat("uRemovedMaskInteriorEpsilon", 0.003f);
        setRemovedBlockMaskUniforms();
        chunkManager.render();

        shader.unbind();
        updatePlacedBlockPreviews();
        frameProfiler.record(FrameProfiler.Section.RENDER_TERRAIN, profileStart);

        profileStart = frameProfiler.start();
        // Water and glass are translucent, so depth writes stay off while they draw. That keeps
        // one sheet from hiding another behind it. Both settings must be restored before the sky
        // and entity passes.
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glDepthMask(false);

        waterShader.bind();
        waterShader.setMatrix4("uProjection", projection);
        waterShader.setMatrix4("uView", camera.viewMatrix());
        waterShader.setFloat("uTime", (float) glfwGetTime());
        waterShader.setFloat("uBlockSize", 2.0f);
        waterShader.setVector3("uWaterTint", skyState.waterTint());
        waterShader.setFloat("uSkyLight", skyState.waterLight());

        chunkManager.renderWater();
        updateWaterPlacementPreviews(glfwGetTime());
        waterPlacementPreviewRenderer.render();

        waterShader.unbind();

        // Glass geometry is rebuilt every frame around the camera's x/z position.
        glassRenderer.rebuild(world, camera.position().x, camera.position().z);
        glassShader.bind();
        glassShader.setMatrix4("uProjection", projection);
        glassShader.setMatrix4("uView", camera.viewMatrix());
        glassShader.setVector3("uLightDirection", skyState.lightDirection());
        glassShader.setFloat("uAmbientLight", skyState.ambientLight());
        glassShader.setFloat("uDiffuseLight", skyState.diffuseLight());
        glassShader.setVector3("uWorldTint", skyState.worldTint());
        glassShader.setFloat("uAlpha", 0.38f);
        glassRenderer.render();
        glassShader.unbind();

        glDepthMask(true);
        glDisable(GL_BLEND);
        frameProfiler.record(FrameProfiler.Section.RENDER_WATER, profileStart);

        profileStart = frameProfiler.start();
        // Stars follow world time, not wall-clock time, so they track the day-night cycle.
        starLayer.render(camera, projection, (float) currentWorldTimeSeconds(glfwGetTime()), skyState);
        skyLayer.render(camera, projection, skyState);
        aerialLifeLayer.render(camera, projection, (float) glfwGetTime(), skyState);
        cloudLayer.render(camera, projection, (float) glfwGetTime(), skyState);
        magicWallRenderer.render(camera, projection, (float) glfwGetTime());
        // One timestamp feeds visibility, rise and drop, so the three values agree within the
        // frame.
        double firewallRenderNow = glfwGetTime();
        craterFirewallRenderer.render(
            camera,
            projection,
            world,
            (float) firewallRenderNow,
            craterFirewallVisible(firewallRenderNow),
            craterFirewallRiseProgress(firewallRenderNow),
            craterFirewallDropProgress(firewallRenderNow)
        );
        placedBlockRenderer.render(world, placedBlockPreviews, camera, projection, skyState);
        craterFireRenderer.render(craterFireManager, world, camera, projection, (float) glfwGetTime());
        pigRenderer.render(pigManager.pigs(), camera, projection, skyState, (float) glfwGetTime());
        // Remote player views are sampled on System.nanoTime seconds, not GLFW time. This value
        // must be compared with timestamps taken on that same clock.
        remotePlayerRenderer.render(remotePlayers.viewsAt(System.nanoTime() / 1_000_000_000.0), camera, projection, skyState, (float) glfwGetTime());
        fireflyRenderer.render(fireflyManager.fireflies(), camera, projection, skyState, (float) glfwGetTime());
        fireflyBurstRenderer.render(fireflyManager.bursts(), camera, projection, glfwGetTime());
        smokePuffRenderer.render(chickenManager.smokePuffs(), camera, projection, glfwGetTime());
        smokePuffRenderer.render(pigManager.smokePuffs(), camera, projection, glfwGetTime());
        // Puffs are dropped once their age fraction reaches 1. This list is not pruned anywhere
        // else in this method.
        instanceTransitionSmokePuffs.removeIf(puff -> puff.ageFraction(glfwGetTime()) >= 1.0f);
        smokePuffRenderer.render(instanceTransitionSmokePuffs, camera, projection, glfwGetTime());
        chickenRenderer.render(chickenManager.chickens(), camera, projection, skyState, (float) glfwGetTime());
        // Sampled once so the active check and the elapsed time passed to the renderer use the
        // same instant.
        double introRenderNow = glfwGetTime();
        if (isWizardIntroActive(introRenderNow)) {
            wizardIntroRenderer.render(world, camera, projection, skyState, (float) (introRenderNow - wizardIntroStartedAt));
        }
        chestRenderer.render(world, camera, projection, skyState, (float) glfwGetTime(), openChestX, openChestY, openChestZ, chestOpenedAt, inventoryScreen.hasChestOpen() || pendingChestOpenStartedAt >= 0.0);
        CraterBoss visibleBoss = craterBossManager.shouldRenderBossModel() ? craterBossManager.boss() : null;
        craterBossRenderer.render(
            visibleBoss,
            craterBossManager.activeWindTornado(),
            camera,
            projection,
            skyState,
            (float) glfwGetTime()
        );
        // Sampled once so trails and projectiles are drawn for the same instant.
        double projectileRenderNow = glfwGetTime();
        List<Projectile> projectilesForRender = projectileManager.projectilesForRender(projectileRenderNow);
        projectileRenderer.renderMagicalTrails(projectileManager.magicalTrailSegments(), camera, projection, skyState, projectileRenderNow);
        projectileRenderer.render(projectilesForRender, camera, projection, skyState, (float) projectileRenderNow);
        droppedItemRenderer.render(droppedItems.items(), camera, projection, (float) glfwGetTime(), skyState);
        // Debug override: a non-negative elrolia.smokeBreakProgress forces the break overlay
        // onto whatever is targeted. It overwrites the real breaking state every frame it applies.
        if (smokeBreakProgress >= 0.0f && !currentBlockSelection.isEmpty()) {
            breakingBlockSelection = currentBlockSelection;
            blockBreakProgress = smokeBreakProgress;
        }
        // An in-progress break takes precedence. Otherwise the plain selection outline is drawn
        // with zero progress.
        if (!breakingBlockSelection.isEmpty()) {
            blockSelectionRenderer.render(world, camera, projection, breakingBlockSelection, blockBreakProgress, (float) glfwGetTime());
        } else {
            blockSelectionRenderer.render(world, camera, projection, currentBlockSelection, 0.0f, (float) glfwGetTime());
        }
        // GLFW seconds narrowed to float lose resolution as the session runs. At 65536 s the float
        // step is 1/128 s, about 7.8 ms, so animations fed from `now` grow steppier.
        float now = (float) glfwGetTime();
        // The held item is hidden while the inventory is open or the wizard intro plays.
        if (!inventoryOpen && !isWizardIntroActive(glfwGetTime())) {
            heldBlockRenderer.render(camera, projection, heldItem(), heldBlockBreakAnimation(), heldBlockPlaceAnimation(now), heldSwordSwingAnimation(now), heldBowCharge(now), equippedBowAmmo(), heldEatSeconds(now), (float) framebufferWidth / framebufferHeight);
        }
        frameProfiler.record(FrameProfiler.Section.RENDER_WORLD, profileStart);

        profileStart = frameProfiler.start();
        if (cameraUnderwater) {
            commandOverlay.renderUnderwaterFilter((float) glfwGetTime(), framebufferWidth, framebufferHeight);
        }
        double hudNow = glfwGetTime();
        boolean burning = isBurning(hudNow);
        double sinceAte = hudNow - playerHunger.lastAteAtSeconds();
        // Linear fade from 1 to 0 over 0.45 s after eating. For example, 0.15 s after gives 1 -
        // 0.15/0.45 = 0.667. A negative or later interval gives 0.
        float hungerPulse = (sinceAte >= 0.0 && sinceAte < 0.45) ? (float) (1.0 - sinceAte / 0.45) : 0.0f;
        // Weather is appended to the biome name only when a session is authenticated. The HP
        // maximum is fixed at 20.
        commandOverlay.renderHud(camera, world.biomeAt(camera.position().x, camera.position().z).displayName() + (hasAuthenticatedSession() ? "  " + authoritativeWeather.name() : ""), DayNightCycle.timeLabelAt(worldTimeSeconds), currentFps, currentHp, 20, playerHunger.current(), playerHunger.max(), hungerPulse, framebufferWidth, framebufferHeight);
        if (frameProfiler.overlayVisible()) {
            commandOverlay.renderPerformanceOverlay(frameProfiler.overlayLines(chunkManager, world), framebufferWidth, framebufferHeight);
        }
        if (craterBossManager.shouldShowBossHealthBar()) {
            // The bar fills over 1.1 s and is clamped to [0, 1]. For example, 0.55 s after it
            // starts gives 0.5.
            float barProgress = clamp((float) ((glfwGetTime() - craterBossManager.bossHealthBarStartedAtSeconds()) / 1.1), 0.0f, 1.0f);
            CraterBoss boss = craterBossManager.boss();
            boolean bossPhaseChanging = boss != null && boss.isPhaseChanging(hudNow);
            commandOverlay.renderBossHealthBar("OBSIDIAN COLOSSUS", boss.hp(), 120, barProgress, bossPhaseChanging, framebufferWidth, framebufferHeight);
            if (bossPhaseChanging) {
                ScreenPoint speechAnchor = bossSpeechAnchor(boss);
                // NaN coordinates are passed when the boss has no screen anchor.
                commandOverlay.renderBossSpeechBubble((float) (hudNow - boss.phaseChangeStartedAtSeconds()), speechAnchor == null ? Float.NaN : speechAnchor.x(), speechAnchor == null ? Float.NaN : speechAnchor.y(), framebufferWidth, framebufferHeight);
            }
        }
        if (inventoryOpen) {
            Point cursor = cursorFramebufferPoint();
            // A chest screen wins over a campfire screen, which wins over the plain inventory.
            if (inventoryScreen.hasChestOpen()) {
                commandOverlay.renderChestScreen(inventory, inventoryScreen, cursor.x(), cursor.y(), framebufferWidth, framebufferHeight);
            } else if (inventoryScreen.hasCampfireOpen()) {
                commandOverlay.renderCampfireScreen(inventory, inventoryScreen, cursor.x(), cursor.y(), (float) hudNow, framebufferWidth, framebufferHeight);
            } else {
                commandOverlay.renderInventory(inventory, inventoryScreen.craftingGrid(), inventoryScreen.carriedStack(), cursor.x(), cursor.y(), framebufferWidth, framebufferHeight);
            }
        } else if (!isWizardIntroActive(now)) {
            commandOverlay.renderHotbar(inventory, framebufferWidth, framebufferHeight);
            // The prompt appears only while the targeted block is a campfire.
            if (!currentBlockSelection.isEmpty() && world.blockAt(currentBlockSelection.x(), currentBlockSelection.y(), currentBlockSelection.z()) == ElroLia.Block.CAMPFIRE) {
                commandOverlay.renderCampfirePrompt((float) hudNow, framebufferWidth, framebufferHeight);
            }
        }
        if (craterBossManager.shouldShowVictoryMessage(now)) {
            commandOverlay.renderVictoryMessage((float) (now - craterBossManager.victoryMessageStartedAtSeconds()), framebufferWidth, framebufferHeight);
        }
        renderWizardIntroDialogue(now);
        // The reminder stays up for 5.2 s after it starts. A negative start time means it is not
        // shown.
        if (bossReminderStartedAt >= 0.0 && now - bossReminderStartedAt <= 5.2) {
            commandOverlay.renderCartoonyCenterMessage("Yo, you forgot the boss fight...", (float) (now - bossReminderStartedAt), framebufferWidth, framebufferHeight);
        }
        // Network notices stay up for 6 s, with the same negative-means-off rule.
        if (networkNoticeStartedAt >= 0.0 && now - networkNoticeStartedAt <= 6.0) {
            commandOverlay.renderCartoonyCenterMessage(networkNotice, (float) (now - networkNoticeStartedAt), framebufferWidth, framebufferHeight);
        }
        renderCraterFirewallMessage(now);
        // The crosshair is drawn only with the mouse captured, no inventory open and no wizard
        // intro running.
        if (input.isMouseCaptured() && !inventoryOpen && !isWizardIntroActive(now)) {
            commandOverlay.renderCrosshair(!currentBlockSelection.isEmpty(), framebufferWidth, framebufferHeight);
        }
        if (breathUnderwater) {
            commandOverlay.renderAirBubbles(airFraction(), framebufferWidth, framebufferHeight);
        }
        commandOverlay.render(commandConsole, visibleChatLines(hudNow), showAdminCommandSuggestions(), framebufferWidth, framebufferHeight);
        commandOverlay.renderBurningWarning(burning ? burningPulse(hudNow) : 0.0f, framebufferWidth, framebufferHeight);
        commandOverlay.renderBurningFlash(burning ? burningPulse(hudNow) : 0.0f, framebufferWidth, framebufferHeight);
        commandOverlay.renderDamageFlash(damageFlashAlpha(hudNow), framebufferWidth, framebufferHeight);
        if (drowningFadeAlpha > 0.0f) {
            commandOverlay.renderBlackFade(drowningFadeAlpha, framebufferWidth, framebufferHeight);
        }

        // Same capture rule as the menu path. It sits after every HUD call so the saved image
        // includes the overlay.
        if (captureFramePath != null && !frameCaptured && !smokeVisibleChunkWarmupPending && renderedFrames >= captureFrameAt) {
            saveFramebuffer(captureFramePath);
            frameCaptured = true;
        }
        frameProfiler.record(FrameProfiler.Section.RENDER_UI, profileStart);

        profileStart = frameProfiler.start();
        glfwSwapBuffers(window);
        frameProfiler.record(FrameProfiler.Section.SWAP_BUFFERS, profileStart);
    }

    /**
     * The login state shows the server being signed in to. In play the title shows the movement
     * mode and the connection status.
     */
    private void updateWindowTitle() {
        if (gameState != GameState.PLAYING) {
            String suffix = gameState == GameState.LOGIN ? " - sign in to " + loginScreen.serverAddress() : "";
            glfwSetWindowTitle(window, "Voxel Slop" + suffix);
            return;
        }

        // Reports walk mode when no camera exists yet.
        String mode = camera != null && camera.isFlyMode() ? "fly" : "walk";
        // No session leaves the suffix empty. A session that has dropped shows " @ disconnected".
        String server = clientSession == null
            ? ""
            : clientSession.isConnected()
                ? " @ " + clientSession.serverAddress()
                : " @ disconnected";
        glfwSetWindowTitle(window, "Voxel Slop - " + mode + " mode" + server);
    }
}
