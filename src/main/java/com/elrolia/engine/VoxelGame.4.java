package com.elrolia.engine;

import com.elrolia.client.ClientSession;
import com.elrolia.client.ServerEndpoint;
import com.elrolia.entity.ChickenManager;
import com.elrolia.entity.CraterBossManager;
import com.elrolia.entity.FireflyManager;
import com.elrolia.entity.PigManager;
import com.elrolia.entity.ProjectileManager;
import com.elrolia.entity.SmokePuff;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.InventoryScreenController;
import com.elrolia.inventory.ItemType;
import com.elrolia.inventory.PlayerHunger;
import com.elrolia.item.DroppedItemManager;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.ChunkManager;
import com.elrolia.world.ElroLia;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Client game loop state. Server snapshots, corrections and session loss are folded into local
 * world, player and entity state here.
 */
public final class VoxelGame {
    private enum GameState {
        SPLASH,
        LOGIN,
        START_SCREEN,
        PLAYING
    }

    private final Input input = new Input();
    private long window;
    private Camera camera;
    private boolean grounded;
    private float verticalVelocity;
    private final Vector3f walkingMoveDirection = new Vector3f();
    private boolean sprintingWithWalkingInput;
    private boolean ladderMantleActive;
    private ElroLia world;
    private ChunkManager chunkManager;
    private Inventory inventory = new Inventory(9);
    private final InventoryScreenController inventoryScreen = new InventoryScreenController(inventory);
    private AerialLifeLayer aerialLifeLayer;

    private final LoginScreenController loginScreen = new LoginScreenController(
            new ServerEndpoint(clientHost, clientPort),
            clientTransport == ClientTransport.TLS_SRV
                    ? LoginScreenController.ServerAddressMode.TLS_SRV
                    : LoginScreenController.ServerAddressMode.DIRECT);
    private ClientSession clientSession;
    private final RemotePlayerTracker remotePlayers = new RemotePlayerTracker();

    private final LocalPlayerPoseReconciler localPlayerPoses = new LocalPlayerPoseReconciler();
    private final ArrayList<SmokePuff> instanceTransitionSmokePuffs = new ArrayList<>();
    private final Set<Long> instanceHiddenRemotePlayers = new HashSet<>();
    private List<AuthProtocol.InstanceBlockState> cachedInstanceTerrain = List.of();
    /**
     * -1 marks an empty cache, so it never matches a real terrain revision.
     */
    private long cachedInstanceTerrainRevision = -1L;
    private Boolean authoritativeBossInstanceActive;
    private record BlockCell(int x, int y, int z) {}
    private final Map<BlockCell, AuthProtocol.BlockEdit> authoritativeWorldEdits = new HashMap<>();
    private long authoritativeWorldRevision;
    private long authoritativeInventoryRevision;
    private AuthProtocol.GameStateSnapshot latestGameState;
    /**
     * Starting at -1 lets the first snapshot with revision and tick 0 pass the staleness check.
     */
    private long latestGameStateRevision = -1L;
    private long latestGameStateServerTick = -1L;
    private double authoritativeWorldTimeAnchor;
    private double authoritativeClockReceivedAt = -1.0;
    private AuthProtocol.WeatherType authoritativeWeather = AuthProtocol.WeatherType.CLEAR;
    private long lastPoseCorrectionSequence = -1L;
    private final DroppedItemManager droppedItems = new DroppedItemManager();
    private final PigManager pigManager = new PigManager();
    private final FireflyManager fireflyManager = new FireflyManager();
    private final ChickenManager chickenManager = new ChickenManager();
    private final CraterBossManager craterBossManager = new CraterBossManager();
    private final ProjectileManager projectileManager = new ProjectileManager();
    private double lastSpaceTapTime = -1.0;
    private double jumpBufferedUntil = -1.0;
    private double groundedGraceUntil = -1.0;
    private boolean spacePressUsedForFlyToggle;
    private Boolean pendingAuthoritativeFlyMode;

    private final PlayerHunger playerHunger = new PlayerHunger();
    private final AuthoritativeSurvivalState authoritativeSurvival = new AuthoritativeSurvivalState();
    private int currentHp = 20;
    private double burningUntilSeconds = -1.0;
    private double nextBurnDamageAtSeconds = -1.0;

    private GameState gameState = GameState.SPLASH;
    private boolean loadWorldAvailable;
    private boolean wizardIntroLoginDecisionConsumed;

    private boolean wizardIntroRequestedForWorld;
    private boolean wizardIntroActive;
    private double wizardIntroStartedAt = -1.0;
    private boolean wizardIntroSkyEventStarted;
    private boolean smokeVisibleChunkWarmupPending;

    private boolean craterFirewallLocked = true;
    private double craterFirewallDroppedAt = -1.0;
    /**
     * Infinity means no reveal is scheduled. Locking lowers it with min.
     */
    private double craterFirewallRevealAt = Double.POSITIVE_INFINITY;

    private void returnToLoginAfterSessionFailure(String message) {

        // The field is cleared before close(), so anything that runs during close sees no active
        // session.
        ClientSession failedSession = clientSession;
        clientSession = null;

        if (failedSession != null) {
            failedSession.close();
        }

        remotePlayers.clear();
        instanceTransitionSmokePuffs.clear();
        instanceHiddenRemotePlayers.clear();
        cachedInstanceTerrain = List.of();
        cachedInstanceTerrainRevision = -1L;
        authoritativeBossInstanceActive = null;
        clearChat();
        authoritativeWorldEdits.clear();
        authoritativeWorldRevision = 0L;
        authoritativeInventoryRevision = 0L;
        latestGameState = null;
        resetAuthoritativeActionTracking();
        clearWaterPlacementPreviews();
        authoritativeClockReceivedAt = -1.0;
        authoritativeWeather = AuthProtocol.WeatherType.CLEAR;
        authoritativeSurvival.reset();
        wizardIntroLoginDecisionConsumed = false;
        wizardIntroRequestedForWorld = false;
        wizardIntroActive = false;
        wizardIntroStartedAt = -1.0;
        wizardIntroSkyEventStarted = false;
        smokeVisibleChunkWarmupPending = false;
        if (aerialLifeLayer != null) {
            aerialLifeLayer.clearOpeningEvent();
        }
        discardTitlePreload();
        loadWorldAvailable = false;

        // All session-derived state is cleared before the state switches back to LOGIN.
        gameState = GameState.LOGIN;
        loginScreen.connectionLost(message);
        input.setMouseCaptured(window, false);

        updateWindowTitle();
    }

    private void rememberRemotePlayer(AuthProtocol.PlayerSnapshot snapshot, double arrivalSeconds) {
        // The local player's own snapshots are never tracked as remote players.
        if (clientSession != null && snapshot.userId() == clientSession.login().userId()) {
            return;
        }
        boolean accepted = remotePlayers.accept(snapshot, arrivalSeconds);
        // The hidden-set entry is removed only when the tracker accepted the snapshot, so a
        // rejected snapshot leaves the player marked hidden.
        if (accepted && instanceHiddenRemotePlayers.remove(snapshot.userId())) {
            addInstanceTransitionSmoke(new RemotePlayerRenderer.PlayerView(
                    snapshot.userId(), snapshot.username(), snapshot.x(), snapshot.y(), snapshot.z(),
                    snapshot.yawDegrees(), false), GLFW.glfwGetTime());
        }
    }

    private RemotePlayerRenderer.PlayerView findRemotePlayerView(long userId, double nowSeconds) {
        // Returns null when no view with that id exists at the given time.
        for (RemotePlayerRenderer.PlayerView view : remotePlayers.viewsAt(nowSeconds)) {
            if (view.playerId() == userId) {
                return view;
            }
        }
        return null;
    }

    private void installInitialWorldState(ClientSession.InitialWorldState initialState) {
        authoritativeWorldEdits.clear();
        authoritativeWorldRevision = initialState.revision();
        for (AuthProtocol.BlockEdit edit : initialState.edits()) {
            if (!edit.authoritative()) {
                continue;
            }
            BlockCell cell = new BlockCell(edit.x(), edit.y(), edit.z());
            AuthProtocol.BlockEdit existing = authoritativeWorldEdits.get(cell);
            // Only authoritative edits are kept, and only the highest revision per cell. The world
            // revision ends as the max of the initial revision and every authoritative edit
            // revision seen.
            if (existing == null || existing.revision() < edit.revision()) {
                authoritativeWorldEdits.put(cell, edit);
            }
            authoritativeWorldRevision = Math.max(authoritativeWorldRevision, edit.revision());
        }
    }

    private void applyAuthoritativeGameState(
            AuthProtocol.GameStateSnapshot snapshot,
            double now
    ) {
        applyAuthoritativeGameState(snapshot, now, false);
    }

    private void applyAuthoritativeGameState(
            AuthProtocol.GameStateSnapshot snapshot,
            double now,
            boolean force
    ) {
        // Snapshots for any user other than the logged-in one, or that arrive with no session, are
        // ignored.
        if (snapshot == null
                || clientSession == null
                || snapshot.player().userId() != clientSession.login().userId()) {
            return;
        }
        long stateRevision = snapshot.player().stateRevision();
        long serverTick = snapshot.world().serverTick();
        // A snapshot is applied only if neither its state revision nor its server tick goes
        // backwards and at least one of them moves forward. A newer revision with an older tick is
        // still dropped. An exact repeat of the last pair is dropped too. force skips the whole
        // check.
        if (!force && (
                stateRevision < latestGameStateRevision
                        || serverTick < latestGameStateServerTick
                        || stateRevision == latestGameStateRevision
                        && serverTick == latestGameStateServerTick)) {
            return;
        }
        latestGameState = snapshot;
        latestGameStateRevision = stateRevision;
        latestGameStateServerTick = serverTick;
        rememberAuthoritativeClock(snapshot, now);

        AuthProtocol.PlayerGameState player = snapshot.player();
        authoritativeInventoryRevision = player.inventoryRevision();
        // Inventory, carried item, crafting grid and container are restored only while an
        // inventory exists.
        if (inventory != null) {
            inventory.restoreState(new Inventory.State(
                    player.selectedHotbar(), canonicalPlayerSlots(player.slots())));
            inventoryScreen.restoreTransientState(new InventoryScreenController.TransientState(
                    itemStack(player.carried()), player.craftingColumns(), player.craftingRows(),
                    craftingStacks(player.craftingSlots(), player.craftingColumns() * player.craftingRows())));
            applyAuthoritativeContainer(player.container());
        }
        int previousHp = currentHp;
        currentHp = player.health();
        playerHunger.setCurrent(player.hunger());
        authoritativeSurvival.apply(player.air(), player.maxAir(), player.headUnderwater(), player.flyMode());
        nextBurnDamageAtSeconds = -1.0;
        // Burning is kept only when the server sends a non-negative end tick that has not already
        // passed. The next burn-damage time is reset on every applied snapshot.
        if (player.burningUntilTick() >= 0L && player.burningUntilTick() >= serverTick) {
            burningUntilSeconds = localSecondsForServerTick(player.burningUntilTick(), serverTick, now);
        } else {
            clearBurning();
        }
        // Damage feedback fires only for a drop in health during play. Health restored by a
        // snapshot in other states gives no feedback.
        if (currentHp < previousHp && gameState == GameState.PLAYING) {
            triggerDamageFeedback(previousHp - currentHp);
        }
        if (camera != null) {
            applyFlyMode(player.flyMode(), false);
            // A pending fly-mode request is cleared only once the server reports the same mode.
            if (pendingAuthoritativeFlyMode != null
                    && pendingAuthoritativeFlyMode == player.flyMode()) {
                pendingAuthoritativeFlyMode = null;
            }
            // A forced snapshot snaps the camera to the server position and restarts pose
            // reconciliation from the acknowledged sequence.
            if (force) {
                camera.position().set(player.x(), player.y(), player.z());
                localPlayerPoses.reset(
                        player.ackPoseSequence(), player.x(), player.y(), player.z());
            }
            if (force && chunkManager != null) {
                updateChunksIfNeeded();
            }
        }
        applyAuthoritativeBossInstance(snapshot.instance(), player, now);
        applyAuthoritativeWaterSnapshot(snapshot);
        droppedItems.applyAuthoritativeSnapshot(snapshot.drops().stream()
                .map(drop -> new DroppedItemManager.Replica(
                        drop.id(), ItemType.fromId(drop.item()), drop.count(),
                        drop.x(), drop.y(), drop.z(), drop.vx(), drop.vy(), drop.vz(),
                        localSecondsForServerTick(drop.createdTick(), snapshot.world().serverTick(), now),
                        localSecondsForServerTick(drop.pickupAllowedTick(), snapshot.world().serverTick(), now)))
                .toList());
        projectileManager.applyAuthoritativeSnapshot(
                snapshot.player().stateRevision(), snapshot.world().serverTick(), now,
                snapshot.projectiles().stream()
                .map(projectile -> projectileReplica(
                        projectile, snapshot.world().serverTick(), now))
                .toList());
        List<PigManager.Replica> pigs = new ArrayList<>();
        List<ChickenManager.Replica> chickens = new ArrayList<>();
        List<FireflyManager.Replica> fireflies = new ArrayList<>();
        for (AuthProtocol.MobState mob : snapshot.mobs()) {
            double stateStarted = localSecondsForServerTick(mob.stateStartedTick(), snapshot.world().serverTick(), now);
            switch (mob.kind()) {
                case PIG -> pigs.add(new PigManager.Replica(
                        mob.id(), mob.x(), mob.y(), mob.z(),
                        (float) Math.toRadians(mob.yaw()), mob.health(), stateStarted));
                case CHICKEN -> chickens.add(new ChickenManager.Replica(
                        mob.id(), mob.x(), mob.y(), mob.z(),
                        (float) Math.toRadians(mob.yaw()), mob.health(), stateStarted));
                // Fireflies get a stable phase and offset derived from their id.
                case FIREFLY -> fireflies.add(new FireflyManager.Replica(
                        mob.id(), mob.x(), mob.y(), mob.z(),
                        (float) ((mob.id() * 0.731) % (Math.PI * 2.0)), (float) ((mob.id() * 1.913) % 97.0),
                        FireflyManager.State.ROAMING));
                default -> { }
            }
        }
        pigManager.applyAuthoritativeSnapshot(serverTick, now, pigs);
        chickenManager.applyAuthoritativeSnapshot(serverTick, now, chickens);
        fireflyManager.applyAuthoritativeSnapshot(serverTick, now, fireflies);
        AuthProtocol.BossState boss = snapshot.boss();
        // Bit 0 and bit 1 of the flags become the two boolean fields. An absent boss is passed as
        // null.
        craterBossManager.applyAuthoritativeSnapshot(serverTick, boss.present()
                ? new CraterBossManager.Replica(true, boss.x(), boss.y(), boss.z(), boss.health(),
                (boss.flags() & 1) != 0, (boss.flags() & 2) != 0,
                localSecondsForServerTick(boss.stateStartedTick(), snapshot.world().serverTick(), now))
                : null, now);
        // The last processed action is acknowledged only after the whole snapshot is applied.
        acknowledgeGameActionSnapshot(player.lastProcessedActionId());
    }

    private void applyAuthoritativePoseCorrection(AuthProtocol.PoseCorrection correction, double now) {
        if (correction == null) return;
        // Corrections from an older movement epoch are dropped. The same or a newer epoch passes.
        if (clientSession != null && correction.movementEpoch() < clientSession.movementEpoch()) return;

        // Hard resets bypass the sequence filter. The max keeps the recorded sequence from ever
        // moving backwards when a hard reset carries a lower sequence.
        if (!correction.hardReset() && correction.processedSequence() <= lastPoseCorrectionSequence) return;
        lastPoseCorrectionSequence = Math.max(lastPoseCorrectionSequence, correction.processedSequence());
        // The sequence is recorded before this guard, so corrections that arrive before a camera
        // or world exists still mark themselves as seen.
        if (camera == null || world == null) return;
        applyLocalPoseAdjustment(localPlayerPoses.acceptCorrection(
                correction.processedSequence(), correction.x(), correction.y(), correction.z(),
                correction.hardReset()), now);
    }

    private void applyAuthoritativePlayerSnapshot(AuthProtocol.PlayerSnapshot snapshot, double now) {
        if (snapshot == null
                || clientSession == null
                || snapshot.userId() != clientSession.login().userId()
                || snapshot.movementEpoch() != clientSession.movementEpoch()
                || camera == null
                || world == null
                || gameState != GameState.PLAYING) return;
        applyLocalPoseAdjustment(localPlayerPoses.acceptSelfSnapshot(
                snapshot.clientPoseSequence(), snapshot.x(), snapshot.y(), snapshot.z()), now);
    }

    private void applyLocalPoseAdjustment(
            LocalPlayerPoseReconciler.Adjustment adjustment, double now
    ) {
        if (adjustment == null
                || adjustment.mode() == LocalPlayerPoseReconciler.Mode.NONE
                || camera == null
                || world == null) return;
        // A translation flagged for validation is tried against the body clearance first. If it is
        // blocked, the local prediction is discarded and the reconciler picks the fallback.
        if (adjustment.mode() == LocalPlayerPoseReconciler.Mode.TRANSLATE
                && adjustment.validateCandidate()) {
            float candidateX = camera.position().x + adjustment.x();
            float candidateY = camera.position().y + adjustment.y();
            float candidateZ = camera.position().z + adjustment.z();
            boolean candidateClear = reconciliationTranslationClear(
                    candidateX, candidateY, candidateZ);
            if (!candidateClear) {
                localPlayerPoses.discardPrediction();
            }
            adjustment = adjustment.resolveTranslatedCandidate(candidateClear);
        }
        if (adjustment.mode() == LocalPlayerPoseReconciler.Mode.TRANSLATE) {
            camera.position().add(adjustment.x(), adjustment.y(), adjustment.z());
        } else {
            camera.position().set(adjustment.x(), adjustment.y(), adjustment.z());
            ladderMantleActive = false;
            clearBossWindState();
            clearFallTracking();
            verticalVelocity = 0f;
            jumpBufferedUntil = -1.0; groundedGraceUntil = -1.0; grounded = false;
            walkingMoveDirection.zero();
            sprintingWithWalkingInput = false; spacePressUsedForFlyToggle = false; lastSpaceTapTime = -1.0;
            // After a snap onto support, the player counts as grounded with a 0.12 s grace window,
            // so an immediate jump is not lost.
            if (!camera.isFlyMode() && hasCurrentGroundSupport()) {
                grounded = true; groundedGraceUntil = now + 0.12;
            }
        }
        if (chunkManager != null) updateChunksIfNeeded();
    }

    private boolean reconciliationTranslationClear(float candidateX, float candidateY, float candidateZ) {
        float startX = camera.position().x;
        float startY = camera.position().y;
        float startZ = camera.position().z;
        if (!hasAirborneBodyClearance(startX, startY, startZ)) return false;
        float dx = candidateX - startX;
        float dy = candidateY - startY;
        float dz = candidateZ - startZ;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Sample the path in half-block steps so a correction cannot tunnel through solid blocks.
        int steps = Math.max(1, (int) Math.ceil(distance / 0.5f));
        for (int step = 1; step <= steps; ++step) {
            float amount = (float) step / steps;
            if (!hasAirborneBodyClearance(
                    startX + dx * amount, startY + dy * amount, startZ + dz * amount)) {
                return false;
            }
        }
        return true;
    }

    private void applyAuthoritativeBossInstance(
            AuthProtocol.BossInstanceState instance,
            AuthProtocol.PlayerGameState player,
            double now) {
        if (instance == null) {
            return;
        }
        if (instance.terrainIncluded()) {
            cachedInstanceTerrain = instance.terrain();
            cachedInstanceTerrainRevision = instance.terrainRevision();
        }
        if (world != null) {
            ElroLia.BlockEditResult terrainEdit;
            // The overlay is installed only when the cached terrain matches the announced terrain
            // revision. An active instance whose terrain has not arrived yet leaves the world
            // unchanged.
            if (instance.active()
                    && cachedInstanceTerrainRevision == instance.terrainRevision()) {
                ArrayList<ElroLia.InstanceBlockOverride> overrides =
                        new ArrayList<>(cachedInstanceTerrain.size());
                for (AuthProtocol.InstanceBlockState block : cachedInstanceTerrain) {
                    ElroLia.Block decoded = ElroLia.Block.byId(block.blockId());
                    // Block ids that do not decode back to themselves are skipped rather than
                    // installed as whatever byId returned.
                    if (decoded.id() != block.blockId()) continue;
                    overrides.add(new ElroLia.InstanceBlockOverride(
                            block.x(), block.y(), block.z(), decoded,
                            block.ladderNormalX(), block.ladderNormalZ()));
                }
                terrainEdit = world.installInstanceTerrainOverlay(
                        instance.terrainRevision(), overrides);
            } else if (!instance.active()) {
                terrainEdit = world.clearInstanceTerrainOverlay();
            } else {
                terrainEdit = ElroLia.BlockEditResult.unchanged();
            }
            applyBlockEdit(terrainEdit);
        }

        if (hasAuthenticatedSession()) {
            if (instance.unlocked()) {
                dropCraterFirewall(now);
            } else {
                craterFirewallLocked = true;
                craterFirewallDroppedAt = -1.0;
                // Locking pulls the reveal time to now at the latest. An earlier reveal time is
                // kept.
                craterFirewallRevealAt = Math.min(craterFirewallRevealAt, now);
            }
        }

        // Smoke and the remote-player reset happen only on a change of instance state. The first
        // snapshot, while the field is still null, never triggers them.
        if (authoritativeBossInstanceActive != null
                && authoritativeBossInstanceActive != instance.active()) {
            // The local player and remote players use the same vertical offset. For remote players
            // it is taken from eye height.
            addInstanceTransitionSmoke(player.x(), player.y() - 3.315f, player.z(), player.userId(), now);
            for (RemotePlayerRenderer.PlayerView remote
                    : remotePlayers.viewsAt(System.nanoTime() / 1_000_000_000.0)) {
                addInstanceTransitionSmoke(remote, now);
            }
            // Remote players are dropped on an instance switch and come back through later
            // snapshots.
            remotePlayers.clear();
        }
        authoritativeBossInstanceActive = instance.active();
    }

    private void addInstanceTransitionSmoke(RemotePlayerRenderer.PlayerView player, double now) {
        if (player == null) {
            return;
        }
        addInstanceTransitionSmoke(player.x(), player.eyeY() - 3.315f,
                player.z(), player.playerId(), now);
    }

    private void addInstanceTransitionSmoke(
            float x, float y, float z, long identity, double now) {
        // The seed mixes the identity with the bit pattern of the timestamp, then truncates it to
        // an int. Puffs for different players in the same frame therefore differ.
        int seed = (int) (identity
                ^ Double.doubleToLongBits(now)
                ^ 0x51A9E12DL);
        instanceTransitionSmokePuffs.add(new SmokePuff(x, y + 0.9f, z, now, seed));
    }

    /**
     * -1 means no instance overlay is active.
     */
    private long acknowledgedInstanceTerrainRevision() {
        if (world != null && world.hasActiveInstanceTerrainOverlay()) {
            return world.instanceTerrainRevision();
        }
        return -1L;
    }

    private void applyAuthoritativeWaterSnapshot(AuthProtocol.GameStateSnapshot snapshot) {
        // Water is synced only for an authenticated session with a loaded world.
        if (world == null || !hasAuthenticatedSession()) {
            return;
        }
        AuthoritativeWaterSnapshotApplier.apply(
                world,
                snapshot.waterRegion(),
                snapshot.instance().active(),
                (x, z) -> queueChunkRebuildRegion(x, z, x, z));
    }

    private void rememberAuthoritativeClock(
            AuthProtocol.GameStateSnapshot snapshot, double receivedAt
    ) {
        authoritativeWorldTimeAnchor = snapshot.world().worldTimeSeconds();
        authoritativeClockReceivedAt = receivedAt;
        authoritativeWeather = snapshot.world().weather();
    }

}
