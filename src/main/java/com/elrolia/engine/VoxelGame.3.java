package com.elrolia.engine;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER;
import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT;
import static org.lwjgl.glfw.GLFW.glfwGetTime;
import static org.lwjgl.glfw.GLFW.glfwPollEvents;
import static org.lwjgl.glfw.GLFW.glfwSetWindowShouldClose;
import static org.lwjgl.glfw.GLFW.glfwWindowShouldClose;

import com.elrolia.client.ClientSession;
import com.elrolia.client.ServerConnection;
import com.elrolia.client.ServerEndpoint;
import com.elrolia.entity.Chicken;
import com.elrolia.entity.ChickenManager;
import com.elrolia.entity.CraterBossManager;
import com.elrolia.entity.FireflyManager;
import com.elrolia.entity.PigManager;
import com.elrolia.entity.ProjectileManager;
import com.elrolia.inventory.CampfireCookery;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.ItemType;
import com.elrolia.item.DroppedItemManager;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.ChunkManager;
import com.elrolia.world.ElroLia;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import org.joml.Vector3f;

/**
 * Client main loop and screen flow: splash, then login (or straight to the start screen when
 * offline), then playing. With an authenticated session the world, animals, boss and projectiles
 * are only presented here; without one they are simulated locally.
 */
public final class VoxelGame {
    private enum GameState { SPLASH, LOGIN, START_SCREEN, PLAYING }

    private final Input input = new Input();
    private final CommandConsole commandConsole = new CommandConsole();
    /**
     * Smoke-test hooks read from system properties. A smokeFrames of 0 turns off the automatic
     * close, and a frame of -1 turns off each kill hook.
     */
    private final int smokeFrames = Integer.getInteger("elrolia.smokeFrames", 0);
    private final int smokeKillFireflyAtFrame = Integer.getInteger("elrolia.smokeKillFireflyAtFrame", -1);
    private final int smokeKillChickenAtFrame = Integer.getInteger("elrolia.smokeKillChickenAtFrame", -1);
    private boolean smokeChickenKilled;
    /**
     * Offline mode skips the login screen and goes from the splash straight to the start screen.
     */
    private final boolean offlineClient = Boolean.getBoolean("elrolia.client.offline");
    private long window;
    private int framebufferWidth = 1280;
    private int framebufferHeight = 720;
    private int renderedFrames;

    private Camera camera;
    private ElroLia world;
    private ChunkManager chunkManager;
    private Inventory inventory = new Inventory(9);

    private AerialLifeLayer aerialLifeLayer;

    /**
     * A TLS_SRV transport makes the login screen treat the server field as an SRV-style name; any
     * other transport is a direct host and port.
     */
    private final LoginScreenController loginScreen = new LoginScreenController(
            new ServerEndpoint(clientHost, clientPort),
            clientTransport == ClientTransport.TLS_SRV
                    ? LoginScreenController.ServerAddressMode.TLS_SRV
                    : LoginScreenController.ServerAddressMode.DIRECT);
    private CompletableFuture<ClientSession> loginAttempt;
    private ClientSession clientSession;
    private final RemotePlayerTracker remotePlayers = new RemotePlayerTracker();
    /**
     * Remote players removed for instance visibility rather than for leaving the server.
     */
    private final Set<Long> instanceHiddenRemotePlayers = new HashSet<>();
    private long authoritativeWorldRevision;
    private AuthProtocol.GameStateSnapshot latestGameState;
    private double splashStartedAt = -1;
    private final DroppedItemManager droppedItems = new DroppedItemManager();
    private final PigManager pigManager = new PigManager();
    private final FireflyManager fireflyManager = new FireflyManager();
    private final ChickenManager chickenManager = new ChickenManager();
    private final CraterBossManager craterBossManager = new CraterBossManager();
    private final ProjectileManager projectileManager = new ProjectileManager();
    private double fpsWindowStartTime;
    private final FrameProfiler frameProfiler = new FrameProfiler();
    private final CampfireCookery campfireCookery = new CampfireCookery();
    private final FrameWorkBudget backgroundWorkBudget = new FrameWorkBudget(
            BACKGROUND_WORK_OPERATIONS_PER_FRAME,
            BACKGROUND_WORK_FRAME_BUDGET_NANOS);
    private BlockSelection currentBlockSelection = BlockSelection.empty();
    private final WaterPlacementPreviewTracker waterPlacementPreviews = new WaterPlacementPreviewTracker();

    private GameState gameState = GameState.SPLASH;
    private int startScreenSelection;
    private boolean loadWorldAvailable;
    private boolean wizardIntroLoginDecisionConsumed;
    private boolean smokeVisibleChunkWarmupPending;

    private boolean craterFirewallLocked = true;

    private record Point(float x, float y) {}
    /**
     * Scratch vector, reset before each use, so dust drops do not allocate a vector per drop.
     */
    private final Vector3f dustDropVelocityScratch = new Vector3f();

    private void loop() {
        double previousTime = glfwGetTime();
        fpsWindowStartTime = previousTime;

        while (!glfwWindowShouldClose(window)) {
            double now = glfwGetTime();
            // Caps the step at 50 ms so a stall does not make one huge simulation jump. A 0.3 s
            // gap between frames still advances everything by only 0.05 s.
            float deltaSeconds = Math.min((float) (now - previousTime), 0.05F);
            previousTime = now;
            updateFps(now);
            if (!smokeVisibleChunkWarmupPending) {
                breakSmokeWoodBlockIfDue();
            }

            frameProfiler.beginFrame();
            long sectionStarted = frameProfiler.start();
            glfwPollEvents();
            frameProfiler.record(FrameProfiler.Section.EVENTS, sectionStarted);
            drainNetworkEvents(now);
            sendNetworkKeepaliveIfDue(now);

            if (gameState == GameState.SPLASH) {
                handleSplash(now);
                // Mouse movement on non-playing screens is thrown away so it does not jerk the
                // camera once play starts.
                input.consumeMouseDeltaX();
                input.consumeMouseDeltaY();
            } else if (gameState == GameState.LOGIN) {
                handleLogin();
                input.consumeMouseDeltaX();
                input.consumeMouseDeltaY();
            } else if (gameState == GameState.START_SCREEN) {
                sectionStarted = frameProfiler.start();
                updateTitlePreload();
                frameProfiler.record(FrameProfiler.Section.TITLE_PRELOAD, sectionStarted);

                sectionStarted = frameProfiler.start();
                handleStartScreen();
                input.consumeMouseDeltaX();
                input.consumeMouseDeltaY();
                frameProfiler.record(FrameProfiler.Section.INPUT_MOVEMENT, sectionStarted);
            } else {
                boolean introLocked = smokeVisibleChunkWarmupPending || isWizardIntroActive(now);
                // The Enter press that advances the intro keeps this frame locked, so it cannot
                // also reach the console or gameplay.
                if (introLocked && (input.wasPressed(GLFW_KEY_ENTER) || input.wasPressed(GLFW_KEY_KP_ENTER))) {
                    advanceWizardIntro(now);
                    introLocked = true;
                }
                sectionStarted = frameProfiler.start();
                if (!introLocked) {
                    updatePendingChestOpen(now);
                }
                boolean commandInputHandled = introLocked ? false : handleCommandConsole();
                // While the intro or visible-chunk warmup runs, no selection, breaking or console
                // input happens, but chunks still stream in around the camera.
                if (introLocked) {
                    currentBlockSelection = BlockSelection.empty();
                    resetBlockBreaking();
                    updateCamera(deltaSeconds, false);
                    input.consumeMouseDeltaX();
                    input.consumeMouseDeltaY();
                    frameProfiler.record(FrameProfiler.Section.INPUT_MOVEMENT, sectionStarted);
                    sectionStarted = frameProfiler.start();
                    updateChunksIfNeeded();
                    frameProfiler.record(FrameProfiler.Section.CHUNK_UPDATE, sectionStarted);
                } else if (commandConsole.isOpen() || commandInputHandled) {
                    currentBlockSelection = BlockSelection.empty();
                    resetBlockBreaking();
                    updateCamera(deltaSeconds, false);
                    input.consumeMouseDeltaX();
                    input.consumeMouseDeltaY();
                    frameProfiler.record(FrameProfiler.Section.INPUT_MOVEMENT, sectionStarted);
                } else if (handleInventoryOverlay()) {
                    currentBlockSelection = BlockSelection.empty();
                    resetBlockBreaking();
                    updateCamera(deltaSeconds, false);
                    input.consumeMouseDeltaX();
                    input.consumeMouseDeltaY();
                    frameProfiler.record(FrameProfiler.Section.INPUT_MOVEMENT, sectionStarted);
                } else {
                    handleToggles();
                    handleHotbarInput();
                    handleItemThrowing();
                    updateCamera(deltaSeconds, true);
                    frameProfiler.record(FrameProfiler.Section.INPUT_MOVEMENT, sectionStarted);

                    sectionStarted = frameProfiler.start();
                    updateStabilityProbeGameplay(now);
                    frameProfiler.record(FrameProfiler.Section.STABILITY_PROBE, sectionStarted);

                    sectionStarted = frameProfiler.start();
                    updateBlockSelection();
                    frameProfiler.record(FrameProfiler.Section.BLOCK_SELECTION, sectionStarted);

                    sectionStarted = frameProfiler.start();
                    handleBowInput(now);
                    frameProfiler.record(FrameProfiler.Section.BOW_INPUT, sectionStarted);
                    sectionStarted = frameProfiler.start();
                    // A click used on the crater firewall is not also used as an attack or block
                    // edit. Eating takes priority over placing a block, but block editing still
                    // runs.
                    if (handleCraterFirewallInteraction(now)) {
                        resetBlockBreaking();
                    } else {
                        handleAttackInput(now);
                        if (!updateEating(now)) {
                            handleBlockPlacement();
                        }
                        handleBlockEditing();
                    }
                    frameProfiler.record(FrameProfiler.Section.BLOCK_ACTIONS, sectionStarted);
                    sectionStarted = frameProfiler.start();
                    updateChunksIfNeeded();
                    frameProfiler.record(FrameProfiler.Section.CHUNK_UPDATE, sectionStarted);
                }

                sectionStarted = frameProfiler.start();
                updateAttack(now);
                updateWizardIntro(now);
                updateUnderwaterState(deltaSeconds);
                // Everything guarded by hasAuthenticatedSession runs only when there is no server.
                // With a session the server owns these changes.
                if (!hasAuthenticatedSession()) {
                    updateFireBurning(now);
                }
                frameProfiler.record(FrameProfiler.Section.STATUS_ENTITIES, sectionStarted);

                sectionStarted = frameProfiler.start();
                if (!hasAuthenticatedSession()) {
                    droppedItems.update(world, inventory, camera, deltaSeconds, now);
                }
                frameProfiler.record(FrameProfiler.Section.DROPPED_ITEMS, sectionStarted);

                sectionStarted = frameProfiler.start();
                if (!hasAuthenticatedSession()) {
                    pigManager.update(world, camera, droppedItems, deltaSeconds, now);
                    applyBlockEdit(chickenManager.update(world, camera, droppedItems, deltaSeconds, now));
                } else {
                    pigManager.updateAuthoritativePresentation(now);
                    chickenManager.updateAuthoritativePresentation(now);
                }
                frameProfiler.record(FrameProfiler.Section.ANIMALS, sectionStarted);

                sectionStarted = frameProfiler.start();
                if (!hasAuthenticatedSession()) {
                    // While the firewall stands, the boss is held idle and its aggro is cleared
                    // every frame.
                    if (craterFirewallLocked) {
                        craterBossManager.clearAggro();
                    } else {
                        craterBossManager.update(world, camera, projectileManager, deltaSeconds, now);
                    }
                    applyBossWindPush(craterBossManager.consumeWindPush(), now);
                } else {
                    craterBossManager.updateAuthoritativePresentation(now);
                }
                updateBossReminder(now);
                frameProfiler.record(FrameProfiler.Section.BOSS_UPDATE, sectionStarted);

                sectionStarted = frameProfiler.start();
                // Smoke hooks count only frames rendered after warmup. The firefly hook needs an
                // exact frame match. The chicken hook retries every frame from its frame until a
                // chicken is found, then never fires again.
                if (!smokeVisibleChunkWarmupPending
                        && smokeKillFireflyAtFrame >= 0
                        && renderedFrames == smokeKillFireflyAtFrame) {
                    fireflyManager.killNearestForSmoke(camera, now);
                }
                if (!smokeVisibleChunkWarmupPending
                        && smokeKillChickenAtFrame >= 0
                        && renderedFrames >= smokeKillChickenAtFrame
                        && !smokeChickenKilled) {
                    Chicken killed = chickenManager.killNearestForSmoke(world, camera, now);
                    if (killed != null) {
                        smokeChickenKilled = true;
                        aimCameraAt(killed.position());
                    }
                }
                if (!hasAuthenticatedSession()) {
                    fireflyManager.update(world, camera, deltaSeconds, now, currentWorldTimeSeconds(now));
                    ProjectileManager.ProjectileUpdateResult projectileResult = projectileManager.update(
                            world, camera, deltaSeconds, now,
                            craterBossManager,
                            pigManager,
                            chickenManager,
                            fireflyManager);
                    // Each pending firefly position becomes one MAGIC_DUST drop thrown upward at
                    // 1.2. The list is cleared afterwards so the same drops are not spawned again
                    // next frame.
                    if (!fireflyManager.pendingDustDrops().isEmpty()) {
                        for (Vector3f dustDrop : fireflyManager.pendingDustDrops()) {
                            droppedItems.spawnDrop(ItemType.MAGIC_DUST, 1, dustDrop,
                                    dustDropVelocityScratch.set(0.0F, 1.2F, 0.0F), now);
                        }
                        fireflyManager.clearPendingDustDrops();
                    }
                    // Only the first magical arrow that reaches the firewall is used up to drop
                    // it.
                    if (projectileManager.removeFirstMatching(this::magicalArrowHitsCraterFirewall)) {
                        dropCraterFirewall(now);
                    }
                    if (projectileResult.playerDamage() > 0) {
                        damagePlayer(projectileResult.playerDamage());
                    }
                    applyBlockEdit(projectileResult.terrainEdit());
                    startTerrainExplosions(projectileResult.terrainExplosions());
                    startTerrainExplosion(craterBossManager.consumeDeathExplosionRequest(now));
                } else {
                    fireflyManager.updateAuthoritativePresentation(now);
                }
                frameProfiler.record(FrameProfiler.Section.PROJECTILES, sectionStarted);

                sectionStarted = frameProfiler.start();
                // The background work budget resets once per frame and is shared by explosion and
                // water jobs, so explosions running first can leave less budget for water.
                backgroundWorkBudget.beginFrame();
                if (!hasAuthenticatedSession()) {
                    updateTerrainExplosionJobs(now);
                }
                frameProfiler.record(FrameProfiler.Section.TERRAIN_MUTATIONS, sectionStarted);
                sectionStarted = frameProfiler.start();
                if (!hasAuthenticatedSession()) {
                    updateWaterFlowJobs(now);
                    campfireCookery.update(deltaSeconds);
                    updateHunger(deltaSeconds, now);
                }
                frameProfiler.record(FrameProfiler.Section.WATER_FLOW, sectionStarted);

                sectionStarted = frameProfiler.start();
                if (!hasAuthenticatedSession()) {
                    updateLeafDecay();
                }
                frameProfiler.record(FrameProfiler.Section.WORLD_DECAY, sectionStarted);

                sectionStarted = frameProfiler.start();
                aerialLifeLayer.update(camera, deltaSeconds, now);
                frameProfiler.record(FrameProfiler.Section.AERIAL_UPDATE, sectionStarted);
                sendPlayerPoseIfDue(now);
            }

            // This check runs after the state branch, so a frame that just entered PLAYING also
            // flushes queued rebuilds.
            if (gameState == GameState.PLAYING) {
                sectionStarted = frameProfiler.start();
                flushQueuedChunkRebuilds();
                finishSmokeVisibleChunkWarmupWhenReady(now);
                frameProfiler.record(FrameProfiler.Section.CHUNK_UPDATE, sectionStarted);
            }

            render();
            input.endFrame();
            frameProfiler.endFrame(chunkManager, world);
            updateStabilityProbeMetrics();

            // The frame counter only advances when smokeFrames is positive and warmup is done. So
            // the kill-hook frames count only post-warmup frames.
            if (smokeFrames > 0 && !smokeVisibleChunkWarmupPending && ++renderedFrames >= smokeFrames) {
                finishStabilityProbe();
                glfwSetWindowShouldClose(window, true);
            }
        }
    }

    private void handleStartScreen() {
        // Captures load availability once so a click and an Enter press in the same frame use the
        // same value.
        boolean loadAvailable = loadWorldAvailable;
        Point cursor = cursorFramebufferPoint();
        int hoveredOption = startOptionAt(cursor.x(), cursor.y());
        if (hoveredOption >= 0) {
            startScreenSelection = hoveredOption;
        }

        if (input.wasMousePressed(GLFW_MOUSE_BUTTON_LEFT)) {
            if (hoveredOption == 0) {
                startWorld(loadAvailable);
                // Returning here stops Enter in the same frame from starting the world a second
                // time.
                return;
            }
        }

        if (input.wasPressed(GLFW_KEY_ENTER) || input.wasPressed(GLFW_KEY_KP_ENTER)) {
            startWorld(loadAvailable);
        }
        if (input.wasPressed(GLFW_KEY_ESCAPE)) {
            glfwSetWindowShouldClose(window, true);
        }
    }

    private void handleSplash(double now) {
        // Splash time is measured from splashStartedAt, not from program start.
        SplashTimeline.Frame splash = SplashTimeline.sample(now - splashStartedAt);
        if (splash.finished() || input.wasPressed(GLFW_KEY_ENTER) || input.wasPressed(GLFW_KEY_KP_ENTER)) {
            if (offlineClient) {
                gameState = GameState.START_SCREEN;
                beginTitlePreload();
            } else {
                gameState = GameState.LOGIN;
            }
            updateWindowTitle();
            return;
        }
        if (input.wasPressed(GLFW_KEY_ESCAPE)) {
            glfwSetWindowShouldClose(window, true);
        }
    }

    private void handleLogin() {
        Point cursor = cursorFramebufferPoint();
        var hovered = CommandOverlay.loginTargetAt(cursor.x(), cursor.y(), framebufferWidth, framebufferHeight);
        if (input.wasMousePressed(GLFW_MOUSE_BUTTON_LEFT)) {
            switch (hovered) {
                case USERNAME -> loginScreen.focus(LoginScreenController.Field.USERNAME);
                case PASSWORD -> loginScreen.focus(LoginScreenController.Field.PASSWORD);
                case SERVER -> loginScreen.focus(LoginScreenController.Field.SERVER);
                case SUBMIT -> loginScreen.requestSubmission();
                default -> {}
            }
        }
        loginScreen.update(input);

        LoginScreenController.Submission submission = loginScreen.consumeSubmission();
        // The submission is closed as soon as its fields are copied out. The password array stays
        // referenced by the connect task.
        if (submission != null) {
            ServerEndpoint endpoint = submission.serverEndpoint();
            char[] password = submission.password();
            String username = submission.username();
            submission.close();
            try {
                ServerConnection connection = serverConnectionFor(endpoint);
                // Connecting runs off the render thread. Its IOException is wrapped so the failure
                // surfaces through join as a CompletionException.
                loginAttempt = CompletableFuture.supplyAsync(() -> {
                    try {
                        return ClientSession.connect(connection, username, password);
                    } catch (IOException connectFailure) {
                        throw new CompletionException(connectFailure);
                    }
                });
            } catch (RuntimeException exception) {
                // If no connection could even be created, the password is zeroed here because no
                // task will use it.
                Arrays.fill(password, '\0');
                loginScreen.authenticationFailed(loginFailureMessage(exception));
            }
        }

        if (loginAttempt != null && loginAttempt.isDone()) {
            // The attempt is cleared before join so a failed result is reported once and a new
            // submission can start.
            CompletableFuture<ClientSession> completedAttempt = loginAttempt;
            loginAttempt = null;
            try {
                clientSession = completedAttempt.join();
                // Order matters: old chat and action tracking are cleared before the server's
                // initial world and game state go in. The authoritative clock is then anchored to
                // the current time.
                clearChat();
                resetAuthoritativeActionTracking();
                installInitialWorldState(clientSession.initialWorldState());
                latestGameState = clientSession.initialGameState();
                wizardIntroLoginDecisionConsumed = false;
                rememberAuthoritativeClock(latestGameState, glfwGetTime());
                loginScreen.authenticationSucceeded();
                // A server session never offers loading a local world.
                loadWorldAvailable = false;
                gameState = GameState.START_SCREEN;
                beginTitlePreload();
                updateWindowTitle();
            } catch (CompletionException exception) {
                loginScreen.authenticationFailed(loginFailureMessage(exception.getCause()));
            }
        }

        if (input.wasPressed(GLFW_KEY_ESCAPE)) {
            glfwSetWindowShouldClose(window, true);
        }
    }

    /**
     * Builds the login error text. Nested CompletionExceptions are unwrapped first. A
     * LoginFailedException's message is shown as it is. Any other cause gets a prefix: a message
     * of "Connection refused" gives "Unable to contact server: Connection refused". A null or
     * blank message gives just "Unable to contact server".
     */
    private static String loginFailureMessage(Throwable failure) {
        Throwable cause = failure;
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof ClientSession.LoginFailedException loginFailure) {
            return loginFailure.getMessage();
        }
        String message = cause == null ? null : cause.getMessage();
        return message == null || message.isBlank()
                ? "Unable to contact server"
                : "Unable to contact server: " + message;
    }

    private void drainNetworkEvents(double now) {
        if (clientSession == null) {
            return;
        }
        // The session is captured because an event such as ConnectionClosed can replace
        // clientSession during the drain. Later events from the stale session are then ignored.
        ClientSession drainedSession = clientSession;
        drainedSession.drainEvents(event -> {
            if (clientSession != drainedSession) {
                return;
            }
            if (event instanceof ClientSession.PlayerUpdated update) {
                // Updates about this user's own id correct the local player. All other ids feed
                // remote-player interpolation.
                if (update.player().userId() == drainedSession.login().userId()) {
                    applyAuthoritativePlayerSnapshot(update.player(), now);
                } else {
                    // Arrival time converted from nanoseconds to seconds, e.g. 2_500_000_000 ns
                    // gives 2.5 s.
                    rememberRemotePlayer(update.player(), update.arrivalNanos() / 1_000_000_000.0);
                }
            } else if (event instanceof ClientSession.PlayerLeft left) {
                // The view is looked up before removal so the transition smoke can appear where
                // the player was last seen.
                RemotePlayerRenderer.PlayerView removed = findRemotePlayerView(
                        left.player().userId(),
                        System.nanoTime() / 1_000_000_000.0);
                remotePlayers.remove(left.player().userId());
                // A player hidden by instance visibility is remembered as hidden rather than
                // announced as leaving. A real leave clears that mark and shows the reason.
                if ("INSTANCE_VISIBILITY".equals(left.player().reason())) {
                    instanceHiddenRemotePlayers.add(left.player().userId());
                    addInstanceTransitionSmoke(removed, now);
                } else {
                    instanceHiddenRemotePlayers.remove(left.player().userId());
                    showNetworkNotice(left.player().reason(), now);
                }
            } else if (event instanceof ClientSession.BlockChanged changed) {
                rememberAuthoritativeEdit(changed.edit());
            } else if (event instanceof ClientSession.WorldSnapshotReceived snapshotEvent) {
                for (AuthProtocol.BlockEdit edit : snapshotEvent.snapshot().edits()) {
                    rememberAuthoritativeEdit(edit);
                }
                // Snapshots may arrive out of order, so the stored revision never moves backwards.
                authoritativeWorldRevision = Math.max(
                        authoritativeWorldRevision,
                        snapshotEvent.snapshot().revision());
            } else if (event instanceof ClientSession.GameStateUpdated state) {
                applyAuthoritativeGameState(state.snapshot(), now);
            } else if (event instanceof ClientSession.PoseCorrected corrected) {
                applyAuthoritativePoseCorrection(corrected.correction(), now);
            } else if (event instanceof ClientSession.ChatHistoryReceived history) {
                installChatHistory(history.history().messages());
            } else if (event instanceof ClientSession.ChatReceived chat) {
                rememberChatMessage(chat.message(), now, false);
            } else if (event instanceof ClientSession.ServerError error) {
                // Every server error rejects its pending water preview and game action. Only
                // errors not tied to a request (id of 0 or less) and the spawn-protection message
                // are shown to the player.
                waterPlacementPreviews.reject(error.error().requestId());
                rememberRejectedGameAction(error.error().requestId());
                if (error.error().requestId() <= 0
                        || "A magical force is preventing you from changing the spawn."
                                .equals(error.error().message())) {
                    showNetworkNotice(error.error().message(), now);
                }
            } else if (event instanceof ClientSession.ConnectionClosed closed) {
                returnToLoginAfterSessionFailure(closed.message());
            }
        });
    }

}
