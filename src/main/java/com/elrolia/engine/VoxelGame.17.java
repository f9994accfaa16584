package com.elrolia.engine;

import com.elrolia.client.ClientSession;
import com.elrolia.client.ServerEndpoint;
import com.elrolia.entity.CraterBoss;
import com.elrolia.entity.CraterBossManager;
import com.elrolia.entity.ProjectileManager;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.ChunkManager;
import com.elrolia.world.ElroLia;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.Callbacks;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryStack;

public final class VoxelGame {
    /**
     * Frame work limits can be overridden through system properties. Defaults apply when a
     * property is absent or not a valid integer.
     */
    private static final int TERRAIN_EXPLOSION_CELLS_PER_FRAME =
            Integer.getInteger("elrolia.terrainExplosion.cellsPerFrame", 192);
    private static final int TERRAIN_EXPLOSION_CELLS_PER_SLICE =
            Integer.getInteger("elrolia.terrainExplosion.cellsPerSlice", 4);
    private static final int WATER_CELL_TICKS_PER_FRAME =
            Integer.getInteger("elrolia.waterFlow.cellTicksPerFrame", 64);
    /**
     * Names are built once, as "uRemovedMaskMin[0]" and so on, so uniform upload does no string
     * building per frame.
     */
    private static final String[] REMOVED_MASK_MIN_UNIFORMS = indexedUniformNames("uRemovedMaskMin", 96);
    private static final String[] REMOVED_MASK_MAX_UNIFORMS = indexedUniformNames("uRemovedMaskMax", 96);
    private final Matrix4f projection = new Matrix4f();

    private long window;
    private int framebufferWidth = 1280;
    private int framebufferHeight = 720;
    private int stabilityProbeMeasuredFrames;
    private Camera camera;
    private ElroLia world;
    private ChunkManager chunkManager;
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
                    : LoginScreenController.ServerAddressMode.DIRECT);
    private CompletableFuture<ClientSession> loginAttempt;
    private ClientSession clientSession;
    private AuthProtocol.GameStateSnapshot latestGameState;
    private FireflyRenderer fireflyRenderer;
    private FireflyBurstRenderer fireflyBurstRenderer;
    private SmokePuffRenderer smokePuffRenderer;
    private final Vector3f originScratch = new Vector3f();
    private final ChunkRebuildAccumulator chunkRebuilds = new ChunkRebuildAccumulator();
    private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();
    private final AuthoritativeSurvivalState authoritativeSurvival = new AuthoritativeSurvivalState();
    private final FrameWorkBudget backgroundWorkBudget = new FrameWorkBudget(
            BACKGROUND_WORK_OPERATIONS_PER_FRAME, BACKGROUND_WORK_FRAME_BUDGET_NANOS);
    /**
     * Held in a field so every slice reuses one method reference. Seeds from explosions feed the
     * same water scheduler as other flow.
     */
    private final ElroLia.WaterSeedConsumer terrainExplosionWaterSeedConsumer = this::enqueueTerrainExplosionWaterSeed;

    // --- Underwater / drowning state ---
    // Seconds spent underwater; reset when breath-hold rules stop applying.
    private float underwaterSeconds;
    // 0 = no fade, 1 = fully black. Mirrors underwaterSeconds after the safe window.
    private float drowningFadeAlpha;
    // True when the camera eye is inside water.
    private boolean cameraUnderwater;
    // True when breath-hold rules apply (camera underwater and not in fly mode).
    private boolean breathUnderwater;

    private final ArrayList<PlacedBlockRenderer.BlockPreview> placedBlockPreviews = new ArrayList<>();
    private final WaterPlacementPreviewTracker waterPlacementPreviews = new WaterPlacementPreviewTracker();
    private List<ElroLia.BlockPosition> renderedWaterPlacementPreviewCells = List.of();
    private final ArrayList<RemovedBlockMask> removedBlockMasks = new ArrayList<>();
    private final ArrayList<ElroLia.TerrainExplosionJob> terrainExplosionJobs = new ArrayList<>();

    private double stabilityProbePercentileFrameMs(int[] histogram, double percentile) {
        if (stabilityProbeMeasuredFrames <= 0) {
            return 0.0;
        }
        // Nearest-rank percentile over a histogram whose bucket index is the frame time in ms. For
        // 200 frames at 0.99, the target is ceil(198.0) = 198, so this returns the first bucket
        // where the running count reaches 198.
        int target = (int) Math.ceil(stabilityProbeMeasuredFrames * clamp((float) percentile, 0.0f, 1.0f));
        int cumulative = 0;
        for (int i = 0; i < histogram.length; i++) {
            cumulative += histogram[i];
            if (cumulative >= target) {
                return i;
            }
        }
        // Reached only when the histogram holds fewer frames than the measured count, so the top
        // bucket is reported.
        return histogram.length - 1;
    }

    private static String formatStabilityProbeMs(double frameMs) {
        return String.format(Locale.ROOT, "%.1f", frameMs);
    }

    // Updates underwater HUD state and the offline drowning timer.
    private void updateUnderwaterState(float deltaSeconds) {
        Vector3f viewPosition = camera.viewPosition(originScratch);
        cameraUnderwater = world.isUnderwater(viewPosition.x, viewPosition.y, viewPosition.z);
        if (hasAuthenticatedSession()) {
            // Server owns breath; the HUD mirrors the authoritative air state.
            breathUnderwater = authoritativeSurvival.showsAir();
            // Server air is counted in ticks at 20 per second. With 300 max and 100 left, this
            // gives (300 - 100) / 20 = 10 s spent underwater.
            underwaterSeconds = (authoritativeSurvival.maxAirTicks() - authoritativeSurvival.airTicks()) / 20f;
            drowningFadeAlpha = 0f;
            return;
        }
        breathUnderwater = cameraUnderwater && !camera.isFlyMode();
        if (!breathUnderwater) {
            underwaterSeconds = 0f;
            drowningFadeAlpha = 0f;
            return;
        }
        underwaterSeconds += deltaSeconds;
        // Offline, the fade starts after 10 s underwater and reaches full black 2.4 s later, at
        // 12.4 s, which triggers the respawn.
        float fadeSeconds = underwaterSeconds - 10.0f;
        drowningFadeAlpha = clamp(fadeSeconds / 2.4f, 0f, 1f);
        if (drowningFadeAlpha >= 1f) {
            // Drowning finished: respawn.
            respawnAfterDeath();
        }
    }

    // Air remaining as a fraction of the full meter (0 = drowning, 1 = full).
    private float airFraction() {
        if (hasAuthenticatedSession()) {
            return authoritativeSurvival.airFraction();
        }
        if (!breathUnderwater) {
            return 1f;
        }
        // The offline meter empties over the same 10 s window that precedes the fade. After 5 s
        // underwater it reads 0.5.
        return clamp(1f - (underwaterSeconds / 10.0f), 0f, 1f);
    }

    private ScreenPoint bossSpeechAnchor(CraterBoss boss) {
        if (boss == null) {
            return null;
        }
        // The speech anchor sits a fixed 24.84 world units above the boss position. It is null
        // when the boss is absent or the point does not project on screen.
        Vector3f anchor = new Vector3f(boss.position()).add(0.0f, 24.84f, 0.0f);
        return projectWorldToScreen(anchor);
    }

    private ScreenPoint projectWorldToScreen(Vector3f worldPosition) {
        Matrix4f viewProjection = new Matrix4f(projection).mul(camera.viewMatrix());
        Vector4f clip = new Vector4f(worldPosition.x, worldPosition.y, worldPosition.z, 1.0f);
        viewProjection.transform(clip);
        // A w near or below zero means the point is at or behind the eye plane. Dividing by it
        // would mirror the point onto the screen.
        if (clip.w <= 0.01f) {
            return null;
        }
        float ndcX = clip.x / clip.w;
        float ndcY = clip.y / clip.w;
        // The 1.35 margin lets anchors slightly off the viewport still be placed. Farther points
        // return null.
        if (ndcX < -1.35f || ndcX > 1.35f || ndcY < -1.35f || ndcY > 1.35f) {
            return null;
        }
        // Maps NDC to framebuffer pixels with the origin at the bottom-left. On 1280x720, NDC (0,
        // 0) becomes (640, 360).
        float screenX = (ndcX * 0.5f + 0.5f) * framebufferWidth;
        float screenY = (ndcY * 0.5f + 0.5f) * framebufferHeight;
        return new ScreenPoint(screenX, screenY);
    }

    private void updateLeafDecay() {
        // Leaf decay waits while explosion jobs remain, so it does not add rebuild work to frames
        // already capped by explosions.
        if (!terrainExplosionJobs.isEmpty()) {
            // Keep explosion impacts frame-bounded; leaf decay waits until the
            // explosion jobs have drained.
            return;
        }
        ElroLia.LeafDecayResult result = world.updateLeafDecay(GLFW.glfwGetTime());
        if (result.changed()) {
            queueChunkRebuildRegion(result.minX(), result.minZ(), result.maxX(), result.maxZ());
        }
    }

    private void applyBlockEdit(ElroLia.BlockEditResult result) {
        if (result != null && result.changed()) {
            queueChunkRebuildRegion(result.minX(), result.minZ(), result.maxX(), result.maxZ());
        }
    }

    private void startTerrainExplosion(CraterBossManager.DeathExplosion explosion) {
        if (explosion == null) {
            return;
        }
        var center = explosion.center();
        terrainExplosionJobs.add(world.beginTerrainExplosion(
                center.x,
                center.y,
                center.z,
                explosion.radiusBlocks(),
                true));
    }

    private void startTerrainExplosions(List<ProjectileManager.TerrainExplosionRequest> explosions) {
        if (explosions == null || explosions.isEmpty()) {
            return;
        }
        for (ProjectileManager.TerrainExplosionRequest explosion : explosions) {
            terrainExplosionJobs.add(world.beginTerrainExplosion(
                    explosion.worldX(),
                    explosion.worldY(),
                    explosion.worldZ(),
                    explosion.radiusBlocks(),
                    false));
        }
    }

    /**
     * Advances queued explosions round-robin in slices so no single crater monopolises a frame.
     * With the defaults of 192 cells per frame and 4 per slice, that is at most 48 slices per
     * frame. Each slice also draws on the shared background budget, and the method returns early
     * once that budget is spent.
     */
    private void updateTerrainExplosionJobs(double now) {
        if (terrainExplosionJobs.isEmpty()) {
            return;
        }
        int budget = TERRAIN_EXPLOSION_CELLS_PER_FRAME;
        // Clamped to 1..cells-per-frame so a zero or oversized property cannot stall the loop or
        // overshoot the frame cap.
        int sliceSize = Math.max(1, Math.min(TERRAIN_EXPLOSION_CELLS_PER_SLICE, TERRAIN_EXPLOSION_CELLS_PER_FRAME));
        int i = 0;
        while (!terrainExplosionJobs.isEmpty() && budget > 0) {
            int requestedSliceBudget = Math.min(sliceSize, budget);
            int sliceBudget = backgroundWorkBudget.reserveOperations(requestedSliceBudget);
            if (sliceBudget <= 0) {
                return;
            }
            ElroLia.TerrainExplosionJob job = terrainExplosionJobs.get(i);
            ElroLia.BlockEditResult result = job.step(
                    sliceBudget, now, terrainExplosionWaterSeedConsumer, sliceBudget, backgroundWorkBudget.deadlineNanos());
            applyBlockEdit(result);
            budget -= sliceBudget;
            if (job.done()) {
                // After remove(i), index i already holds the next job, so i is not advanced. It
                // wraps to 0 only when the removed job was last.
                terrainExplosionJobs.remove(i);
                if (i >= terrainExplosionJobs.size()) {
                    i = 0;
                }
            } else {
                i = (i + 1) % terrainExplosionJobs.size();
            }
        }
    }

    private void enqueueTerrainExplosionWaterSeed(int x, int y, int z, double nowSeconds) {
        waterFlowScheduler.enqueue(x, y, z, nowSeconds);
    }

    private void updateWaterFlowJobs(double now) {
        // Water ticks share the frame's background budget with explosions and rebuilds. A zero
        // grant defers all flow to a later frame.
        int cellBudget = backgroundWorkBudget.reserveOperations(WATER_CELL_TICKS_PER_FRAME);
        if (cellBudget <= 0) {
            return;
        }
        waterFlowScheduler.drain(world, chunkRebuilds, cellBudget, now);
    }

    private void queueChunkRebuildRegion(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        chunkRebuilds.addBlockRegion(minBlockX, minBlockZ, maxBlockX, maxBlockZ);
    }

    private void flushQueuedChunkRebuilds() {
        // Before the camera exists, rebuilds are prioritised around the world origin.
        float centerX = camera == null ? 0.0f : camera.position().x;
        float centerZ = camera == null ? 0.0f : camera.position().z;
        // At most 24 chunk rebuilds per frame. Work left in the accumulator waits for later
        // frames.
        int rebuildBudget = backgroundWorkBudget.reserveOperations(24);
        if (rebuildBudget <= 0) {
            return;
        }
        chunkRebuilds.flush(world, chunkManager, centerX, centerZ, rebuildBudget);
    }

    private void updatePlacedBlockPreviews() {
        double now = GLFW.glfwGetTime();
        placedBlockPreviews.removeIf(preview -> {
            // A preview is dropped as soon as the world no longer holds its block.
            if (world.blockAt(preview.x(), preview.y(), preview.z()) != preview.block()) {
                return true;
            }
            if (now < preview.expiresAtSeconds()) {
                return false;
            }
            // After expiry, a preview stays while a terrain replacement is still pending for its
            // column, so it covers the cell until new terrain arrives. Without a chunk manager,
            // expired previews are dropped.
            return chunkManager == null
                    || !chunkManager.hasPendingTerrainReplacementForBlock(preview.x(), preview.z());
        });
    }

    private void updateWaterPlacementPreviews(double now) {
        // -1 is used while no server game state has arrived.
        long lastProcessedActionId = latestGameState == null
                ? -1L
                : latestGameState.player().lastProcessedActionId();
        waterPlacementPreviews.update(
                world, lastProcessedActionId, now, this::waterMeshGenerationForBlock);
        List<ElroLia.BlockPosition> visibleCells = waterPlacementPreviews.visibleCells();
        // Skips re-sending cells to the renderer when the visible set is unchanged.
        if (visibleCells.equals(renderedWaterPlacementPreviewCells)) {
            return;
        }
        if (visibleCells.isEmpty()) {
            waterPlacementPreviewRenderer.clear();
        } else {
            waterPlacementPreviewRenderer.setSourceCells(world, visibleCells);
        }
        renderedWaterPlacementPreviewCells = visibleCells;
    }

    private long waterMeshGenerationForBlock(int blockX, int blockZ) {
        return chunkManager == null ? -1L : chunkManager.meshUploadGenerationForBlock(blockX, blockZ);
    }

    private void clearWaterPlacementPreviews() {
        waterPlacementPreviews.clear();
        // Resetting the rendered list makes the next non-empty update push its cells again. The
        // renderer may still be null before setup.
        renderedWaterPlacementPreviewCells = List.of();
        if (waterPlacementPreviewRenderer != null) {
            waterPlacementPreviewRenderer.clear();
        }
    }

    private void updateRemovedBlockMasks() {
        double now = GLFW.glfwGetTime();
        removedBlockMasks.removeIf(mask -> {
            ElroLia.Block current = world.blockAt(mask.x(), mask.y(), mask.z());
            // Water counts as still removed, as well as air.
            boolean cellStillRemoved = current == ElroLia.Block.AIR || current == ElroLia.Block.WATER;
            boolean rebuildQueued = chunkRebuilds.hasDirtyChunkForBlock(mask.x(), mask.z());
            boolean replacementPending =
                    chunkManager != null && chunkManager.hasPendingTerrainReplacementForBlock(mask.x(), mask.z());
            // Each mask has a minimum life of 0.08 s. After that, the limiter decides using
            // whether the cell is still empty and whether a rebuild or replacement is outstanding.
            return !VisualEffectLimiter.keepRemovedBlockMask(
                    now - mask.createdAtSeconds(), 0.08, cellStillRemoved, rebuildQueued, replacementPending);
        });
    }

    private void setRemovedBlockMaskUniforms() {
        // 96 matches the length of the precomputed uniform name arrays. Masks beyond 96 are not
        // sent.
        int count = Math.min(96, removedBlockMasks.size());
        shader.setInt("uRemovedMaskCount", count);
        for (int i = 0; i < count; i++) {
            RemovedBlockMask mask = removedBlockMasks.get(i);
            shader.setVector3(
                    REMOVED_MASK_MIN_UNIFORMS[i],
                    ElroLia.blockToWorld(mask.x()),
                    ElroLia.blockToWorld(mask.y()),
                    ElroLia.blockToWorld(mask.z()));
            // Max is the far corner of the unit cell, so block x spans world [x, x + 1] on each
            // axis.
            shader.setVector3(
                    REMOVED_MASK_MAX_UNIFORMS[i],
                    ElroLia.blockToWorld(mask.x() + 1),
                    ElroLia.blockToWorld(mask.y() + 1),
                    ElroLia.blockToWorld(mask.z() + 1));
        }
    }

    private static String[] indexedUniformNames(String baseName, int count) {
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = baseName + "[" + i + "]";
        }
        return names;
    }

    private void updateChunksIfNeeded() {
        chunkManager.update(world, camera.position().x, camera.position().z);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float smoothstep(float value) {
        float t = clamp(value, 0.0f, 1.0f);
        // Cubic ease on the clamped input: 0.25 gives 0.15625, and 0.5 gives 0.5.
        return t * t * (3.0f - 2.0f * t);
    }

    private void updateFramebufferSize() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer widthBuffer = stack.mallocInt(1);
            IntBuffer heightBuffer = stack.mallocInt(1);
            GLFW.glfwGetFramebufferSize(window, widthBuffer, heightBuffer);
            // Kept at least 1 so a zero-size framebuffer never yields a zero viewport or an empty
            // capture buffer.
            framebufferWidth = Math.max(1, widthBuffer.get(0));
            framebufferHeight = Math.max(1, heightBuffer.get(0));
            GL11.glViewport(0, 0, framebufferWidth, framebufferHeight);
        }
    }

    private void saveFramebuffer(String path) {
        ByteBuffer pixels = BufferUtils.createByteBuffer(framebufferWidth * framebufferHeight * 4);
        // An alignment of 1 keeps rows tightly packed, so the index math below holds for any
        // width.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glReadPixels(0, 0, framebufferWidth, framebufferHeight, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(framebufferWidth, framebufferHeight, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < framebufferHeight; y++) {
            // glReadPixels returns rows bottom-up, while BufferedImage rows run top-down.
            int flippedY = framebufferHeight - 1 - y;
            for (int x = 0; x < framebufferWidth; x++) {
                int index = (y * framebufferWidth + x) * 4;
                int r = pixels.get(index) & 0xFF;
                int g = pixels.get(index + 1) & 0xFF;
                int b = pixels.get(index + 2) & 0xFF;
                int a = pixels.get(index + 3) & 0xFF;
                // Repacks the RGBA bytes into the ARGB int layout that BufferedImage expects.
                image.setRGB(x, flippedY, (a << 24) | (r << 16) | (g << 8) | b);
            }
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("Unable to create capture directory: " + parent);
        }
        try {
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write framebuffer capture: " + file, e);
        }
    }

    private void cleanup() {
        if (loginAttempt != null) {
            // A login still in flight may finish after shutdown. Its session is closed on
            // completion instead of leaking.
            loginAttempt.whenComplete((session, failure) -> {
                if (session != null) {
                    session.close();
                }
            });
            loginAttempt = null;
        }
        if (clientSession != null) {
            clientSession.close();
            clientSession = null;
        }
        loginScreen.close();
        discardTitlePreload();
        if (chunkManager != null) {
            chunkManager.close();
        }
        if (shader != null) {
            shader.close();
        }
        if (waterShader != null) {
            waterShader.close();
        }
        if (glassShader != null) {
            glassShader.close();
        }
        glassRenderer.close();
        if (starLayer != null) {
            starLayer.close();
        }
        if (skyLayer != null) {
            skyLayer.close();
        }
        if (cloudLayer != null) {
            cloudLayer.close();
        }
        if (aerialLifeLayer != null) {
            aerialLifeLayer.close();
        }
        if (blockSelectionRenderer != null) {
            blockSelectionRenderer.close();
        }
        if (heldBlockRenderer != null) {
            heldBlockRenderer.close();
        }
        if (droppedItemRenderer != null) {
            droppedItemRenderer.close();
        }
        if (pigRenderer != null) {
            pigRenderer.close();
        }
        if (chickenRenderer != null) {
            chickenRenderer.close();
        }
        if (fireflyRenderer != null) {
            fireflyRenderer.close();
        }
        if (fireflyBurstRenderer != null) {
            fireflyBurstRenderer.close();
        }
        if (smokePuffRenderer != null) {
            smokePuffRenderer.close();
        }
        if (craterFireRenderer != null) {
            craterFireRenderer.close();
        }
        if (craterBossRenderer != null) {
            craterBossRenderer.close();
        }
        if (craterFirewallRenderer != null) {
            craterFirewallRenderer.close();
        }
        if (wizardIntroRenderer != null) {
            wizardIntroRenderer.close();
        }
        if (projectileRenderer != null) {
            projectileRenderer.close();
        }
        if (remotePlayerRenderer != null) {
            remotePlayerRenderer.close();
        }
        if (placedBlockRenderer != null) {
            placedBlockRenderer.close();
        }
        if (waterPlacementPreviewRenderer != null) {
            waterPlacementPreviewRenderer.close();
        }
        if (chestRenderer != null) {
            chestRenderer.close();
        }
        if (magicWallRenderer != null) {
            magicWallRenderer.close();
        }
        if (commandOverlay != null) {
            commandOverlay.close();
        }
        // GL-owned resources above are released while the window and its context still exist. The
        // window is destroyed only after that.
        if (window != 0L) {
            Callbacks.glfwFreeCallbacks(window);
            GLFW.glfwDestroyWindow(window);
        }
        GLFW.glfwTerminate();
        // The error callback is detached after termination and its native memory freed.
        GLFWErrorCallback previous = GLFW.glfwSetErrorCallback(null);
        if (previous != null) {
            previous.free();
        }
    }

    /**
     * Framebuffer pixel coordinates with the origin at the bottom-left, as produced by
     * projectWorldToScreen.
     */
    private record ScreenPoint(float x, float y) {
    }

    /**
     * The creation time is in GLFW seconds and is compared against glfwGetTime when masks expire.
     */
    private record RemovedBlockMask(int x, int y, int z, double createdAtSeconds) {
    }

    private record ChatLine(long messageId, String displayText, double receivedAtSeconds, boolean historical) {
    }

}
