/*
 * Keeps a square of chunk meshes around a moving center chunk, building missing or edited chunks
 * on a small worker pool and attaching the finished results on the calling thread. Each frame,
 * update recomputes the desired square when the center changes, schedules deferred rebuilds and
 * missing chunks, uploads finished builds within a count and time budget, then schedules again to
 * refill freed slots. Worker threads only run ChunkBuildResult.generate; every map, set and list
 * here is a plain collection touched only inside these methods, so calls are expected from one
 * thread. Edits bump a per-chunk rebuild version, and results built against an older version or an
 * outdated world stamp are thrown away and rebuilt. close must come last, since it shuts the
 * executor down.
 */
package com.elrolia.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Owns the worker pool and every uploaded mesh; close releases both.
 */
public final class ChunkManager implements AutoCloseable {
    /**
     * Two milliseconds of upload work per frame, checked only after the first upload, so a frame
     * with ready chunks always attempts at least one.
     */
    private static final long UPLOAD_TIME_BUDGET_NANOS = 2_000_000L;
    /**
     * Cap on the size of the pending map, read from a system property with a default of 160; once
     * it is reached, only makeRoomForReplacement can free a slot, by evicting a farther queued
     * task.
     */
    private static final int MAX_PENDING_CHUNK_TASKS = Integer.getInteger("elrolia.chunk.maxPending", 160);
    /**
     * Per-frame cap on new tasks, counted in lastFrameScheduledChunks and shared by
     * scheduleMissingDesiredChunks, scheduleDeferredRebuilds and ensureCenterChunkAvailable;
     * rebuilds requested directly through scheduleRebuildChunk are not counted here.
     */
    private static final int MAX_NEW_CHUNK_TASKS_PER_FRAME = Integer.getInteger("elrolia.chunk.maxSchedulePerFrame", 24);

    private final int renderDistanceChunks;
    /**
     * Never smaller than the render distance, because the constructor takes the larger of the two.
     */
    private final int preloadDistanceChunks;
    /**
     * At least one upload per frame, even when the constructor is given zero or a negative value.
     */
    private final int uploadsPerFrame;
    private final ThreadPoolExecutor executor;
    /**
     * Tie-breaker for tasks of equal priority, so that among them the earlier one runs first.
     */
    private final AtomicLong taskSequence = new AtomicLong();
    /**
     * Uploaded meshes keyed by the packed chunk key from key().
     */
    private final Map<Long, ChunkMeshes> meshes;
    /**
     * At most one task per chunk key; finished tasks stay here until uploadReadyChunks or
     * ensureCenterChunkAvailable takes them out.
     */
    private final Map<Long, PendingChunk> pending;
    /**
     * Per-chunk rebuild counter, incremented on each rebuild request and removed once a result
     * with the same version is uploaded or the chunk leaves range; isCurrentReplacement compares
     * against it.
     */
    private final Map<Long, Long> rebuildVersions;
    /**
     * Every key within preloadDistanceChunks of the center, rebuilt only while desiredChunksDirty
     * is set; rebuild scheduling may also add keys to it.
     */
    private final Set<Long> desiredChunks;
    /**
     * Reused buffer for the next desired set, so that recomputing the set does not allocate a new
     * one each time.
     */
    private final Set<Long> desiredChunkScratch;
    /**
     * Rebuild keys that could not get a pending slot yet; scheduleDeferredRebuilds retries them,
     * nearest first.
     */
    private final Set<Long> deferredRebuilds;
    /**
     * Cached subset of meshes within render distance, rebuilt lazily when renderableMeshesDirty is
     * set.
     */
    private final List<ChunkMeshes> renderableMeshes;
    private final List<ChunkMeshes> renderableWaterMeshes;
    /**
     * Reused each frame to collect finished tasks before sorting them by distance.
     */
    private final List<PendingChunk> readyUploads;
    /**
     * Parallel arrays filled by selectDeferredRebuilds; they only grow, and only the first
     * selectedCount entries are meaningful after a call.
     */
    private long[] selectedDeferredRebuilds = new long[0];
    private int[] selectedDeferredPriorities = new int[0];
    /**
     * Sentinel start value, so the first update always sees a center change and builds the desired
     * set.
     */
    private int centerChunkX = Integer.MIN_VALUE;
    private int centerChunkZ = Integer.MIN_VALUE;
    private boolean desiredChunksDirty = true;
    private boolean renderableMeshesDirty = true;
    /**
     * Incremented before each use, so the first mesh gets generation 1 and -1 can stand for no
     * mesh in meshUploadGenerationForBlock.
     */
    private long meshUploadGeneration;
    private long lastFrameUploadNanos;
    private long lastUploadedChunkBuildNanos;
    private int lastFrameUploadedChunks;
    private int lastFrameDiscardedStaleChunks;
    private int lastFrameScheduledChunks;
    private int lastFrameScheduledRebuildChunks;

    /**
     * All collections are presized from the preload square; with a preload distance of 8 the
     * square is 17 by 17, or 289 chunks, the deferred estimate is max(32, min(289, 320)) = 289,
     * and hashCapacity(289) is 386.
     */
    public ChunkManager(int renderDistanceChunks, int preloadDistanceChunks, int uploadsPerFrame) {
        this.renderDistanceChunks = renderDistanceChunks;
        this.preloadDistanceChunks = Math.max(renderDistanceChunks, preloadDistanceChunks);
        this.uploadsPerFrame = Math.max(1, uploadsPerFrame);
        int expectedLoadedChunks = expectedLoadedChunkCount(this.preloadDistanceChunks);
        int expectedDeferredRebuilds = Math.max(32, Math.min(expectedLoadedChunks, MAX_PENDING_CHUNK_TASKS * 2));
        this.meshes = new HashMap<>(hashCapacity(expectedLoadedChunks));
        this.pending = new HashMap<>(hashCapacity(MAX_PENDING_CHUNK_TASKS));
        this.rebuildVersions = new HashMap<>(hashCapacity(expectedDeferredRebuilds));
        this.desiredChunks = new HashSet<>(hashCapacity(expectedLoadedChunks));
        this.desiredChunkScratch = new HashSet<>(hashCapacity(expectedLoadedChunks));
        this.deferredRebuilds = new HashSet<>(hashCapacity(expectedDeferredRebuilds));
        this.renderableMeshes = new ArrayList<>(expectedLoadedChunks);
        this.renderableWaterMeshes = new ArrayList<>(expectedLoadedChunks);
        this.readyUploads = new ArrayList<>(Math.max(16, this.uploadsPerFrame * 4));

        int workers = generationWorkerCount();
        // Tasks go in through execute rather than submit, so the queue holds the
        // PrioritizedChunkTask itself; that lets the priority queue order tasks by compareTo and
        // lets executor.remove find a task later. With an unbounded queue and equal core and
        // maximum sizes, extra tasks wait in the queue.
        this.executor = new ThreadPoolExecutor(
                workers,
                workers,
                20L,
                TimeUnit.SECONDS,
                new PriorityBlockingQueue<>(),
                chunkThreadFactory()
        );
        // Idle workers, core ones included, exit after twenty seconds and are recreated when new
        // tasks arrive.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Side length is twice the distance plus the center chunk, so distance 2 gives 5 by 5, or 25
     * chunks.
     */
    private static int expectedLoadedChunkCount(int preloadDistanceChunks) {
        int diameter = preloadDistanceChunks * 2 + 1;
        return diameter * diameter;
    }

    /**
     * Divides by the default load factor of 0.75 so the expected entries fit without a resize,
     * with 16 as the floor.
     */
    private static int hashCapacity(int expectedSize) {
        return Math.max(16, (int) Math.ceil(expectedSize / 0.75));
    }

    /**
     * Builds chunks synchronously on the calling thread in rings around the position, skipping
     * chunks that already have a mesh. It only marks the desired set dirty, so the next update
     * prunes and refreshes it; a pending fresh task for one of these chunks is later dropped in
     * uploadReadyChunks because a mesh already exists.
     */
    public void loadImmediate(ElroLia world, float worldX, float worldZ, int radiusChunks) {
        centerChunkX = chunkAt(worldX);
        centerChunkZ = chunkAt(worldZ);
        desiredChunksDirty = true;

        for (int radius = 0; radius <= radiusChunks; radius++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    // Keeps only cells on the square ring at this Chebyshev distance, so each cell
                    // is visited once, nearest rings first; radius 1 yields the 8 cells around the
                    // center.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    int chunkX = centerChunkX + dx;
                    int chunkZ = centerChunkZ + dz;
                    long key = key(chunkX, chunkZ);
                    meshes.computeIfAbsent(
                            key,
                            ignored -> ChunkMeshes.buildImmediate(world, chunkX, chunkZ, nextMeshUploadGeneration())
                    );
                    renderableMeshesDirty = true;
                }
            }
        }
    }

    /**
     * The first scheduling pass runs before uploads and the second after them, so slots freed by
     * uploaded or dropped tasks are refilled in the same frame; both passes share the per-frame
     * cap because the counters are reset only here.
     */
    public void update(ElroLia world, float worldX, float worldZ) {
        lastFrameScheduledChunks = 0;
        lastFrameScheduledRebuildChunks = 0;
        int nextCenterX = chunkAt(worldX);
        int nextCenterZ = chunkAt(worldZ);
        if (nextCenterX != centerChunkX || nextCenterZ != centerChunkZ) {
            centerChunkX = nextCenterX;
            centerChunkZ = nextCenterZ;
            desiredChunksDirty = true;
            renderableMeshesDirty = true;
        }

        if (desiredChunksDirty) {
            // Passing true lets a finished center chunk be uploaded, or its build scheduled, right
            // away when the desired set is recomputed.
            refreshDesiredChunks(world, true);
            desiredChunksDirty = false;
        }
        scheduleDeferredRebuilds(world);
        scheduleMissingDesiredChunks(world);
        uploadReadyChunks(world);
        scheduleDeferredRebuilds(world);
        scheduleMissingDesiredChunks(world);
    }

    /**
     * Same scheduling steps as update but with no uploads and without the center-chunk shortcut,
     * so only task scheduling is exercised.
     */
    public void updateSchedulingForDiagnostics(ElroLia world, float worldX, float worldZ) {
        lastFrameScheduledChunks = 0;
        lastFrameScheduledRebuildChunks = 0;
        int nextCenterX = chunkAt(worldX);
        int nextCenterZ = chunkAt(worldZ);
        if (nextCenterX != centerChunkX || nextCenterZ != centerChunkZ) {
            centerChunkX = nextCenterX;
            centerChunkZ = nextCenterZ;
            desiredChunksDirty = true;
            renderableMeshesDirty = true;
        }

        if (desiredChunksDirty) {
            refreshDesiredChunks(world, false);
            desiredChunksDirty = false;
        }
        scheduleDeferredRebuilds(world);
        scheduleMissingDesiredChunks(world);
    }

    public void render() {
        // The list is rebuilt first if meshes or the center changed since the last render.
        refreshRenderableMeshesIfDirty();
        for (ChunkMeshes mesh : renderableMeshes) {
            mesh.renderTerrain();
        }
    }

    public void renderWater() {
        refreshRenderableMeshesIfDirty();
        for (ChunkMeshes mesh : renderableWaterMeshes) {
            mesh.renderWater();
        }
    }

    /**
     * Treats one block as a one-block region; the one-block margin added below still reaches
     * neighbouring chunks.
     */
    public void rebuildBlockArea(ElroLia world, int blockX, int blockZ) {
        rebuildBlockRegionAsync(world, blockX, blockZ, blockX, blockZ);
    }

    public void rebuildBlockRegion(ElroLia world, int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        rebuildBlockRegionAsync(world, minBlockX, minBlockZ, maxBlockX, maxBlockZ);
    }

    /**
     * Widens the region by one block on each side, so an edit on a chunk border also rebuilds the
     * neighbour; an edit at block 0 covers blocks -1 to 1, which spans chunk -1 and chunk 0.
     */
    public void rebuildBlockRegionAsync(ElroLia world, int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        int minChunkX = chunkAtBlock(minBlockX - 1);
        int maxChunkX = chunkAtBlock(maxBlockX + 1);
        int minChunkZ = chunkAtBlock(minBlockZ - 1);
        int maxChunkZ = chunkAtBlock(maxBlockZ + 1);
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                scheduleRebuildChunk(world, chunkX, chunkZ);
            }
        }
    }

    public void rebuildChunkAsync(ElroLia world, int chunkX, int chunkZ) {
        scheduleRebuildChunk(world, chunkX, chunkZ);
    }

    /**
     * Returns true when a replacement build is pending for the block's chunk, or, with nothing
     * pending, when a rebuild version is still recorded for a chunk in range, as happens while the
     * rebuild sits in deferredRebuilds.
     */
    public boolean hasPendingTerrainReplacementForBlock(int blockX, int blockZ) {
        int chunkX = chunkAtBlock(blockX);
        int chunkZ = chunkAtBlock(blockZ);
        long key = key(chunkX, chunkZ);
        PendingChunk pendingChunk = pending.get(key);
        if (pendingChunk == null) {
            // A recorded version with nothing pending means the rebuild is waiting in
            // deferredRebuilds.
            return rebuildVersions.containsKey(key) && withinPreloadDistance(chunkX, chunkZ);
        }
        return pendingChunk != null && pendingChunk.replaceExisting();
    }

    /**
     * Returns -1 when the chunk has no mesh; otherwise the generation grows with each upload, so a
     * change in the value shows the mesh was replaced.
     */
    public long meshUploadGenerationForBlock(int blockX, int blockZ) {
        ChunkMeshes mesh = meshes.get(key(chunkAtBlock(blockX), chunkAtBlock(blockZ)));
        return mesh == null ? -1L : mesh.uploadGeneration();
    }

    public int pendingChunkCount() {
        return pending.size();
    }

    public int loadedChunkCountForDiagnostics() {
        return meshes.size();
    }

    public boolean hasLoadedChunkAt(float worldX, float worldZ) {
        return meshes.containsKey(key(chunkAt(worldX), chunkAt(worldZ)));
    }

    public int desiredChunkCountForDiagnostics() {
        return desiredChunks.size();
    }

    public int maxDesiredChunkCountForDiagnostics() {
        int diameter = preloadDistanceChunks * 2 + 1;
        return diameter * diameter;
    }

    public int renderableChunkCountForDiagnostics() {
        refreshRenderableMeshesIfDirty();
        return renderableMeshes.size();
    }

    public int maxRenderableChunkCountForDiagnostics() {
        int diameter = renderDistanceChunks * 2 + 1;
        return diameter * diameter;
    }

    public int renderableWaterChunkCountForDiagnostics() {
        refreshRenderableMeshesIfDirty();
        return renderableWaterMeshes.size();
    }

    public int maxPendingChunkTasksForDiagnostics() {
        return MAX_PENDING_CHUNK_TASKS;
    }

    /**
     * Leaves two processors free and clamps the result between 1 and 4; 8 processors give 4
     * workers, and 2 processors give 1.
     */
    public static int generationWorkerCount() {
        return Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 2));
    }

    /**
     * Runs the full build on the calling thread and returns timings, vertex counts and a
     * fingerprint without uploading anything.
     */
    public static ChunkGenerationMetrics generateChunkForDiagnostics(ElroLia world, int chunkX, int chunkZ) {
        ChunkBuildResult result = ChunkBuildResult.generate(world, chunkX, chunkZ);
        return new ChunkGenerationMetrics(
                result.buildNanos(),
                result.terrainBuildNanos(),
                result.waterBuildNanos(),
                result.terrain().vertexCount(),
                result.water().vertexCount(),
                meshContentFingerprint(result.terrain(), result.water())
        );
    }

    public record ChunkGenerationMetrics(
            long buildNanos,
            long terrainBuildNanos,
            long waterBuildNanos,
            int terrainVertexCount,
            int waterVertexCount,
            long contentFingerprint
    ) {
    }

    // FNV-1a style hash over the float count and the first, middle and last vertex values.
    private static long meshContentFingerprint(WorldMesh.MeshData terrain, WaterMesh.MeshData water) {
        // Terrain is hashed before water, so the result depends on that order; because only three
        // floats per mesh are sampled, different meshes can share a fingerprint.
        long fingerprint = 0xcbf29ce484222325L;
        fingerprint = fingerprintMeshData(fingerprint, terrain.vertices(), terrain.floatCount());
        return fingerprintMeshData(fingerprint, water.vertices(), water.floatCount());
    }

    private static long fingerprintMeshData(long fingerprint, float[] vertices, int floatCount) {
        final long prime = 0x100000001b3L;
        // The float count is folded in before anything else, so empty meshes of either kind still
        // change the hash.
        fingerprint = (fingerprint ^ floatCount) * prime;
        // Empty data returns before any array access.
        if (floatCount == 0) {
            return fingerprint;
        }
        // Index of the sampled middle float; a count of 9 samples indices 0, 4 and 8.
        int middle = floatCount / 2;
        fingerprint = (fingerprint ^ Float.floatToRawIntBits(vertices[0])) * prime;
        fingerprint = (fingerprint ^ Float.floatToRawIntBits(vertices[middle])) * prime;
        fingerprint = (fingerprint ^ Float.floatToRawIntBits(vertices[floatCount - 1])) * prime;
        return fingerprint;
    }

    /**
     * This counter and the rebuild counter below are reset at the start of each update or
     * diagnostic scheduling pass.
     */
    public int lastFrameScheduledChunksForDiagnostics() {
        return lastFrameScheduledChunks;
    }

    public int maxNewChunkTasksPerFrameForDiagnostics() {
        return MAX_NEW_CHUNK_TASKS_PER_FRAME;
    }

    public int deferredRebuildCountForDiagnostics() {
        return deferredRebuilds.size();
    }

    public int lastFrameScheduledRebuildChunksForDiagnostics() {
        return lastFrameScheduledRebuildChunks;
    }

    /**
     * Time spent in uploadChunk during the last uploadReadyChunks call, failed or discarded
     * attempts included.
     */
    public long lastFrameUploadNanos() {
        return lastFrameUploadNanos;
    }

    public long lastUploadedChunkBuildNanos() {
        return lastUploadedChunkBuildNanos;
    }

    public int lastFrameUploadedChunks() {
        return lastFrameUploadedChunks;
    }

    public int lastFrameDiscardedStaleChunks() {
        return lastFrameDiscardedStaleChunks;
    }

    /**
     * Water shares the terrain rebuild path, because every chunk build produces both meshes
     * together.
     */
    public void rebuildWaterRegion(ElroLia world, int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        rebuildBlockRegionAsync(world, minBlockX, minBlockZ, maxBlockX, maxBlockZ);
    }

    /**
     * Pending tasks are cancelled without interruption, then shutdownNow drains the queue and
     * interrupts running workers; meshes are closed only after that. Once the executor is shut
     * down, later scheduling calls are rejected by the executor.
     */
    @Override
    public void close() {
        for (PendingChunk chunk : pending.values()) {
            chunk.task().cancel(false);
        }
        pending.clear();
        rebuildVersions.clear();
        deferredRebuilds.clear();
        executor.shutdownNow();
        for (ChunkMeshes mesh : meshes.values()) {
            mesh.close();
        }
        meshes.clear();
        renderableMeshes.clear();
        renderableWaterMeshes.clear();
        desiredChunks.clear();
    }

    /**
     * Builds the next desired square ring by ring, reprioritizing any pending task it passes. It
     * then drops meshes, pending tasks, rebuild versions and deferred rebuilds outside the square,
     * purges cancelled tasks from the queue, copies the square into desiredChunks and prunes the
     * world's transient caches around the center.
     */
    private void refreshDesiredChunks(ElroLia world, boolean ensureCenter) {
        desiredChunkScratch.clear();
        Set<Long> nextDesired = desiredChunkScratch;
        for (int radius = 0; radius <= preloadDistanceChunks; radius++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    int chunkX = centerChunkX + dx;
                    int chunkZ = centerChunkZ + dz;
                    long key = key(chunkX, chunkZ);
                    nextDesired.add(key);
                    PendingChunk pendingChunk = pending.get(key);
                    if (pendingChunk != null) {
                        // Priorities are relative to the center, so a task queued before the
                        // center moved may now rank wrongly.
                        reprioritizePendingChunk(world, pendingChunk);
                    }
                }
            }
        }

        // Meshes outside the new square are closed here, before their entries are removed.
        meshes.entrySet().removeIf(entry -> {
            if (nextDesired.contains(entry.getKey())) {
                return false;
            }
            entry.getValue().close();
            renderableMeshesDirty = true;
            rebuildVersions.remove(entry.getKey());
            return true;
        });

        pending.entrySet().removeIf(entry -> {
            if (nextDesired.contains(entry.getKey())) {
                return false;
            }
            // A task is both cancelled and taken out of the queue; a task that is already running
            // finishes, but its result no longer has a pending entry to be uploaded from.
            entry.getValue().task().cancel(false);
            executor.remove(entry.getValue().task());
            rebuildVersions.remove(entry.getKey());
            return true;
        });
        // Drops versions and deferred keys outside range that had no mesh or pending entry to be
        // removed with.
        rebuildVersions.keySet().removeIf(liveKey -> !nextDesired.contains(liveKey));
        deferredRebuilds.removeIf(liveKey -> !nextDesired.contains(liveKey));
        // Clears any cancelled tasks that executor.remove missed, so they do not hold queue slots.
        executor.purge();
        desiredChunks.clear();
        desiredChunks.addAll(nextDesired);
        // The point passed is 8 blocks into the center chunk on each axis, and the radius reaches
        // 4 chunks beyond the preload distance.
        world.pruneTransientCachesAround(centerChunkX * ElroLia.CHUNK_SIZE + 8, centerChunkZ * ElroLia.CHUNK_SIZE + 8, (preloadDistanceChunks + 4) * ElroLia.CHUNK_SIZE);
        if (ensureCenter) {
            ensureCenterChunkAvailable(world);
        }
    }

    /**
     * Walks rings outward so the nearest missing chunks are queued first, stopping at the pending
     * cap or the per-frame cap. On the second call in an update, the frame total from the first
     * call may already end it.
     */
    private void scheduleMissingDesiredChunks(ElroLia world) {
        if (pending.size() >= MAX_PENDING_CHUNK_TASKS || desiredChunks.isEmpty() || lastFrameScheduledChunks >= MAX_NEW_CHUNK_TASKS_PER_FRAME) {
            return;
        }

        int scheduled = 0;
        for (int radius = 0; radius <= preloadDistanceChunks; radius++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    if (pending.size() >= MAX_PENDING_CHUNK_TASKS
                            || scheduled >= MAX_NEW_CHUNK_TASKS_PER_FRAME
                            || lastFrameScheduledChunks >= MAX_NEW_CHUNK_TASKS_PER_FRAME) {
                        return;
                    }
                    int chunkX = centerChunkX + dx;
                    int chunkZ = centerChunkZ + dz;
                    long key = key(chunkX, chunkZ);
                    // Chunks that already have a mesh or a task are skipped, so a chunk is never
                    // built twice at once by this path.
                    if (desiredChunks.contains(key)
                            && !meshes.containsKey(key)
                            && !pending.containsKey(key)) {
                        scheduleChunk(world, chunkX, chunkZ);
                        scheduled++;
                        lastFrameScheduledChunks++;
                    }
                }
            }
        }
    }

    /**
     * Queues a fresh load, with replaceExisting false and version 0; callers check the pending and
     * per-frame caps before calling.
     */
    private void scheduleChunk(ElroLia world, int chunkX, int chunkZ) {
        long key = key(chunkX, chunkZ);
        int priority = chunkPriority(chunkX, chunkZ);
        PrioritizedChunkTask task = new PrioritizedChunkTask(
                priority,
                taskSequence.getAndIncrement(),
                () -> ChunkBuildResult.generate(world, chunkX, chunkZ)
        );
        pending.put(key, new PendingChunk(chunkX, chunkZ, task, false, 0L));
        executor.execute(task);
    }

    /**
     * Only tasks still in the queue are moved. A done task, an unchanged priority, or a failed
     * executor.remove, which means a worker already took the task, leaves the old task in place.
     */
    private void reprioritizePendingChunk(ElroLia world, PendingChunk pendingChunk) {
        if (pendingChunk.task().isDone()) {
            return;
        }
        int priority = chunkPriority(pendingChunk.chunkX(), pendingChunk.chunkZ());
        if (pendingChunk.task().priority() == priority) {
            return;
        }
        if (!executor.remove(pendingChunk.task())) {
            return;
        }
        // Cancelled only after removal succeeded, so a task a worker has started is never
        // cancelled here.
        pendingChunk.task().cancel(false);
        long key = key(pendingChunk.chunkX(), pendingChunk.chunkZ());
        // The new task carries the old replaceExisting flag and rebuild version, so version checks
        // still apply after reprioritizing.
        PrioritizedChunkTask task = new PrioritizedChunkTask(
                priority,
                taskSequence.getAndIncrement(),
                () -> ChunkBuildResult.generate(world, pendingChunk.chunkX(), pendingChunk.chunkZ())
        );
        pending.put(key, new PendingChunk(
                pendingChunk.chunkX(),
                pendingChunk.chunkZ(),
                task,
                pendingChunk.replaceExisting(),
                pendingChunk.rebuildVersion()
        ));
        executor.execute(task);
    }

    /**
     * Bumps the chunk's rebuild version (the first request gives 1, the next 2) and then replaces
     * whatever is pending. A replacement that is already running is left to finish; its result
     * then carries the older version, so uploadReadyChunks discards it and reschedules at the
     * newer one. If no slot can be freed, the key waits in deferredRebuilds.
     */
    private void scheduleRebuildChunk(ElroLia world, int chunkX, int chunkZ) {
        if (!withinPreloadDistance(chunkX, chunkZ)) {
            return;
        }

        long key = key(chunkX, chunkZ);
        long version = rebuildVersions.merge(key, 1L, Long::sum);
        desiredChunks.add(key);
        deferredRebuilds.remove(key);
        PendingChunk pendingChunk = pending.get(key);
        if (pendingChunk != null) {
            if (pendingChunk.replaceExisting()) {
                // A done task or one still removable from the queue can be dropped; a running one
                // cannot, so the method returns and relies on the version check above.
                if (pendingChunk.task().isDone() || executor.remove(pendingChunk.task())) {
                    pending.remove(key);
                    pendingChunk.task().cancel(false);
                } else {
                    return;
                }
            } else {
                // A pending fresh load would not reflect the edit, so it is dropped in favour of a
                // replacement build.
                pending.remove(key);
                pendingChunk.task().cancel(false);
                executor.remove(pendingChunk.task());
            }
        }
        if (!makeRoomForReplacement(chunkPriority(chunkX, chunkZ))) {
            deferredRebuilds.add(key);
            return;
        }
        scheduleRebuildChunkAtVersion(world, chunkX, chunkZ, version);
    }

    /**
     * Returns whether a task was queued; on a capacity failure the key is left in
     * deferredRebuilds. It does not check the per-frame cap itself.
     */
    private boolean scheduleRebuildChunkAtVersion(ElroLia world, int chunkX, int chunkZ, long version) {
        if (!withinPreloadDistance(chunkX, chunkZ)) {
            return false;
        }
        long key = key(chunkX, chunkZ);
        int priority = chunkPriority(chunkX, chunkZ);
        if (!makeRoomForReplacement(priority)) {
            deferredRebuilds.add(key);
            return false;
        }
        PrioritizedChunkTask task = new PrioritizedChunkTask(
                priority,
                taskSequence.getAndIncrement(),
                () -> ChunkBuildResult.generate(world, chunkX, chunkZ)
        );
        // Marked as a replacement with the requested version, so uploadChunk may swap out an
        // existing mesh and isCurrentReplacement can reject it once a newer version is recorded.
        pending.put(key, new PendingChunk(chunkX, chunkZ, task, true, version));
        desiredChunks.add(key);
        deferredRebuilds.remove(key);
        executor.execute(task);
        lastFrameScheduledRebuildChunks++;
        return true;
    }

    // Evicts the farthest not-yet-finished task that ranks below the replacement, if the queue is full.
    private boolean makeRoomForReplacement(int replacementPriority) {
        // Below the cap no eviction is needed.
        if (pending.size() < MAX_PENDING_CHUNK_TASKS) {
            return true;
        }

        PendingChunk worst = null;
        for (PendingChunk candidate : pending.values()) {
            // Done tasks are kept because their results only wait for upload; tasks ranked at or
            // nearer than the replacement are kept as well.
            if (candidate.task().isDone() || candidate.task().priority() <= replacementPriority) {
                continue;
            }
            if (worst == null || candidate.task().priority() > worst.task().priority()) {
                worst = candidate;
            }
        }
        if (worst == null) {
            return false;
        }

        // An evicted fresh load is rebuilt later by scheduleMissingDesiredChunks because the chunk
        // is still desired and missing; an evicted replacement keeps its version and goes back to
        // deferredRebuilds.
        long key = key(worst.chunkX(), worst.chunkZ());
        pending.remove(key);
        worst.task().cancel(false);
        executor.remove(worst.task());
        if (worst.replaceExisting()) {
            deferredRebuilds.add(key);
        }
        return true;
    }

    /**
     * The remaining per-frame budget limits how many deferred rebuilds are considered, nearest
     * first. Each successful schedule counts toward the frame cap, and stale keys are dropped on
     * the way.
     */
    private void scheduleDeferredRebuilds(ElroLia world) {
        if (deferredRebuilds.isEmpty()
                || pending.size() >= MAX_PENDING_CHUNK_TASKS
                || lastFrameScheduledChunks >= MAX_NEW_CHUNK_TASKS_PER_FRAME) {
            return;
        }

        int budget = MAX_NEW_CHUNK_TASKS_PER_FRAME - lastFrameScheduledChunks;
        int selectedCount = selectDeferredRebuilds(budget);
        for (int i = 0; i < selectedCount; i++) {
            long key = selectedDeferredRebuilds[i];
            if (pending.size() >= MAX_PENDING_CHUNK_TASKS
                    || lastFrameScheduledChunks >= MAX_NEW_CHUNK_TASKS_PER_FRAME) {
                return;
            }
            int chunkX = chunkX(key);
            int chunkZ = chunkZ(key);
            // The chunk has left range, so both its deferred entry and its version are dropped.
            if (!withinPreloadDistance(chunkX, chunkZ)) {
                deferredRebuilds.remove(key);
                rebuildVersions.remove(key);
                continue;
            }
            // A pending task already covers this chunk; if it is a stale replacement, the version
            // check at upload reschedules it.
            if (pending.containsKey(key)) {
                deferredRebuilds.remove(key);
                continue;
            }
            Long version = rebuildVersions.get(key);
            // No recorded version means the rebuild has already been uploaded or pruned.
            if (version == null) {
                deferredRebuilds.remove(key);
                continue;
            }
            // On failure, scheduleRebuildChunkAtVersion puts the key back in deferredRebuilds for
            // a later frame.
            if (scheduleRebuildChunkAtVersion(world, chunkX, chunkZ, version)) {
                lastFrameScheduledChunks++;
            }
        }
    }

    /**
     * Runs the same selection as scheduling does, overwriting the shared selection arrays.
     */
    public boolean deferredRebuildSelectionIncludesForDiagnostics(int chunkX, int chunkZ, int maxChunks) {
        long expectedKey = key(chunkX, chunkZ);
        int selectedCount = selectDeferredRebuilds(maxChunks);
        for (int i = 0; i < selectedCount; i++) {
            if (selectedDeferredRebuilds[i] == expectedKey) {
                return true;
            }
        }
        return false;
    }

    // Picks up to maxChunks of the best-ranked deferred rebuilds into the selection arrays, sorted best first.
    private int selectDeferredRebuilds(int maxChunks) {
        // Selection is ranked by priority then key, so the result does not depend on HashSet
        // iteration order.
        if (deferredRebuilds.isEmpty() || maxChunks <= 0) {
            return 0;
        }

        ensureDeferredSelectionCapacity(maxChunks);
        // When every candidate fits, all of them are taken and then sorted.
        if (deferredRebuilds.size() <= maxChunks) {
            int selectedCount = 0;
            for (long key : deferredRebuilds) {
                selectedDeferredRebuilds[selectedCount] = key;
                selectedDeferredPriorities[selectedCount] = chunkPriority(chunkX(key), chunkZ(key));
                selectedCount++;
            }
            sortSelectedDeferredRebuilds(selectedCount);
            return selectedCount;
        }

        // Otherwise keeps a bounded selection and tracks the index of its worst entry; a better
        // candidate overwrites that entry and the worst is found again by a linear scan.
        int selectedCount = 0;
        int worstIndex = -1;
        for (long key : deferredRebuilds) {
            int priority = chunkPriority(chunkX(key), chunkZ(key));
            if (selectedCount < maxChunks) {
                selectedDeferredRebuilds[selectedCount] = key;
                selectedDeferredPriorities[selectedCount] = priority;
                if (worstIndex < 0 || isWorseDeferredCandidate(
                        priority,
                        key,
                        selectedDeferredPriorities[worstIndex],
                        selectedDeferredRebuilds[worstIndex]
                )) {
                    worstIndex = selectedCount;
                }
                selectedCount++;
            } else if (worstIndex >= 0 && isBetterDeferredCandidate(
                    priority,
                    key,
                    selectedDeferredPriorities[worstIndex],
                    selectedDeferredRebuilds[worstIndex]
            )) {
                selectedDeferredRebuilds[worstIndex] = key;
                selectedDeferredPriorities[worstIndex] = priority;
                worstIndex = worstDeferredSelectionIndex(selectedCount);
            }
        }

        sortSelectedDeferredRebuilds(selectedCount);
        return selectedCount;
    }

    /**
     * Insertion sort, best first, using the same ordering as the selection; the selection is at
     * most one frame's budget in size.
     */
    private void sortSelectedDeferredRebuilds(int selectedCount) {
        for (int i = 1; i < selectedCount; i++) {
            long key = selectedDeferredRebuilds[i];
            int priority = selectedDeferredPriorities[i];
            int j = i - 1;
            while (j >= 0 && isBetterDeferredCandidate(priority, key, selectedDeferredPriorities[j], selectedDeferredRebuilds[j])) {
                selectedDeferredRebuilds[j + 1] = selectedDeferredRebuilds[j];
                selectedDeferredPriorities[j + 1] = selectedDeferredPriorities[j];
                j--;
            }
            selectedDeferredRebuilds[j + 1] = key;
            selectedDeferredPriorities[j + 1] = priority;
        }
    }

    private int worstDeferredSelectionIndex(int selectedCount) {
        int worstIndex = 0;
        for (int i = 1; i < selectedCount; i++) {
            if (isWorseDeferredCandidate(
                    selectedDeferredPriorities[i],
                    selectedDeferredRebuilds[i],
                    selectedDeferredPriorities[worstIndex],
                    selectedDeferredRebuilds[worstIndex]
            )) {
                worstIndex = i;
            }
        }
        return worstIndex;
    }

    /**
     * Arrays only grow, and their old contents are overwritten on every selection.
     */
    private void ensureDeferredSelectionCapacity(int maxChunks) {
        if (selectedDeferredRebuilds.length >= maxChunks) {
            return;
        }
        selectedDeferredRebuilds = new long[maxChunks];
        selectedDeferredPriorities = new int[maxChunks];
    }

    /**
     * A lower priority number ranks better; equal priorities fall back to the signed packed key,
     * so a lower chunk X ranks first.
     */
    private static boolean isBetterDeferredCandidate(int priority, long key, int otherPriority, long otherKey) {
        return priority < otherPriority || priority == otherPriority && key < otherKey;
    }

    private static boolean isWorseDeferredCandidate(int priority, long key, int otherPriority, long otherKey) {
        return priority > otherPriority || priority == otherPriority && key > otherKey;
    }

    /**
     * Makes sure the chunk under the player appears quickly: a finished, current build for the
     * center is uploaded during the refresh itself, and a missing center chunk is scheduled,
     * evicting a farther task if the queue is full. The time this upload adds to
     * lastFrameUploadNanos is cleared when uploadReadyChunks starts later in the same update.
     */
    private void ensureCenterChunkAvailable(ElroLia world) {
        long centerKey = key(centerChunkX, centerChunkZ);
        if (meshes.containsKey(centerKey)) {
            return;
        }

        PendingChunk pendingChunk = pending.get(centerKey);
        if (pendingChunk != null) {
            // An unfinished or stale pending build is left where it is; uploadReadyChunks will
            // handle it.
            if (pendingChunk.task().isDone() && isCurrentReplacement(centerKey, pendingChunk)) {
                pending.remove(centerKey);
                if (uploadChunk(world, pendingChunk)) {
                    if (pendingChunk.replaceExisting()) {
                        rebuildVersions.remove(centerKey, pendingChunk.rebuildVersion());
                    }
                    return;
                }
            }
            return;
        }

        // Obeys the per-frame cap, and makes room only by evicting tasks farther out than the
        // center.
        if (lastFrameScheduledChunks < MAX_NEW_CHUNK_TASKS_PER_FRAME
                && makeRoomForReplacement(chunkPriority(centerChunkX, centerChunkZ))) {
            scheduleChunk(world, centerChunkX, centerChunkZ);
            lastFrameScheduledChunks++;
        }
    }

    /**
     * Collects finished tasks, sorts them nearest first by squared distance and uploads until
     * either uploadsPerFrame or the time budget is used. Each task is taken out of pending before
     * any checks, so a result that is skipped is simply dropped.
     */
    private void uploadReadyChunks(ElroLia world) {
        lastFrameUploadNanos = 0L;
        lastUploadedChunkBuildNanos = 0L;
        lastFrameUploadedChunks = 0;
        lastFrameDiscardedStaleChunks = 0;
        readyUploads.clear();
        for (var entry : pending.entrySet()) {
            PendingChunk chunk = entry.getValue();
            if (chunk.task().isDone()) {
                readyUploads.add(chunk);
            }
        }
        readyUploads.sort(Comparator.comparingInt(chunk -> distanceSquared(chunk.chunkX(), chunk.chunkZ())));

        int uploaded = 0;
        long uploadFrameStartedAt = System.nanoTime();
        for (PendingChunk pendingChunk : readyUploads) {
            if (uploaded >= uploadsPerFrame) {
                break;
            }
            // The time budget is only checked after the first upload, so a slow first upload
            // cannot stall all progress.
            if (uploaded > 0 && System.nanoTime() - uploadFrameStartedAt >= UPLOAD_TIME_BUDGET_NANOS) {
                break;
            }
            long key = key(pendingChunk.chunkX(), pendingChunk.chunkZ());
            pending.remove(key);
            // Results for chunks no longer desired, and fresh loads for chunks that already gained
            // a mesh (for example through loadImmediate), are dropped without counting.
            if (!desiredChunks.contains(key) || (meshes.containsKey(key) && !pendingChunk.replaceExisting())) {
                continue;
            }
            if (!isCurrentReplacement(key, pendingChunk)) {
                lastFrameDiscardedStaleChunks++;
                // Falls back to the task's own version when none is recorded, and reschedules at
                // the latest version so the edit is not lost.
                long currentVersion = rebuildVersions.getOrDefault(key, pendingChunk.rebuildVersion());
                scheduleRebuildChunkAtVersion(world, pendingChunk.chunkX(), pendingChunk.chunkZ(), currentVersion);
                continue;
            }
            if (uploadChunk(world, pendingChunk)) {
                uploaded++;
                lastFrameUploadedChunks++;
                if (pendingChunk.replaceExisting()) {
                    // The two-argument remove only clears the entry while it still equals this
                    // task's version, so a newer rebuild request keeps its entry.
                    rebuildVersions.remove(key, pendingChunk.rebuildVersion());
                }
            }
        }
    }

    /**
     * Callers only pass tasks that are already done, so get returns at once. The result is
     * rejected and rebuilt if the world changed since its content stamp was captured; otherwise it
     * replaces the previous mesh, which is closed. Upload time accumulates in finally even when
     * the attempt fails.
     */
    private boolean uploadChunk(ElroLia world, PendingChunk pendingChunk) {
        long uploadStartedAt = System.nanoTime();
        try {
            ChunkBuildResult result = pendingChunk.task().get();
            if (!world.isChunkContentStampCurrent(result.contentStamp())) {
                lastFrameDiscardedStaleChunks++;
                // Rebuilding bumps the version and queues a replacement; returning false keeps the
                // caller from counting this as an upload.
                scheduleRebuildChunk(world, result.chunkX(), result.chunkZ());
                return false;
            }
            ChunkMeshes newMesh = ChunkMeshes.upload(result, nextMeshUploadGeneration());
            // put returns the mesh being replaced, which is closed so its resources are released.
            ChunkMeshes oldMesh = meshes.put(key(pendingChunk.chunkX(), pendingChunk.chunkZ()), newMesh);
            if (oldMesh != null) {
                oldMesh.close();
            }
            renderableMeshesDirty = true;
            lastUploadedChunkBuildNanos = result.buildNanos();
            return true;
        } catch (CancellationException ignored) {
            return false;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException exception) {
            // A failed generation is rethrown on the calling thread with the worker's cause
            // attached.
            throw new IllegalStateException("Chunk generation failed", exception.getCause());
        } finally {
            lastFrameUploadNanos += System.nanoTime() - uploadStartedAt;
        }
    }

    /**
     * Fresh loads always count as current. A replacement is current when its version equals the
     * recorded one or none is recorded; a task built at version 1 after two more requests, which
     * recorded 3, is stale.
     */
    private boolean isCurrentReplacement(long key, PendingChunk pendingChunk) {
        return !pendingChunk.replaceExisting()
                || pendingChunk.rebuildVersion() == rebuildVersions.getOrDefault(key, pendingChunk.rebuildVersion());
    }

    private long nextMeshUploadGeneration() {
        return ++meshUploadGeneration;
    }

    /**
     * Uses the square (Chebyshev) distance, so the rendered square can be smaller than the loaded
     * preload square.
     */
    private boolean withinRenderDistance(ChunkMeshes mesh) {
        return Math.max(Math.abs(mesh.chunkX() - centerChunkX), Math.abs(mesh.chunkZ() - centerChunkZ)) <= renderDistanceChunks;
    }

    /**
     * Rebuilds both render lists from meshes; the water list holds only renderable chunks that
     * have water geometry.
     */
    private void refreshRenderableMeshesIfDirty() {
        if (!renderableMeshesDirty) {
            return;
        }
        renderableMeshes.clear();
        renderableWaterMeshes.clear();
        for (ChunkMeshes mesh : meshes.values()) {
            if (withinRenderDistance(mesh)) {
                renderableMeshes.add(mesh);
                if (mesh.hasWaterGeometry()) {
                    renderableWaterMeshes.add(mesh);
                }
            }
        }
        renderableMeshesDirty = false;
    }

    /**
     * Euclidean squared distance, used only to order uploads.
     */
    private int distanceSquared(int chunkX, int chunkZ) {
        int dx = chunkX - centerChunkX;
        int dz = chunkZ - centerChunkZ;
        return dx * dx + dz * dz;
    }

    // Lower is sooner: ordered by square ring around the center, then by squared distance within the ring.
    private int chunkPriority(int chunkX, int chunkZ) {
        // With dx 3 and dz 1 the ring is 3 and the priority is 30000 + 9 + 1 = 30010; for rings up
        // to 70, 2 times the ring squared stays under 10000, so a nearer ring always ranks first.
        int dx = Math.abs(chunkX - centerChunkX);
        int dz = Math.abs(chunkZ - centerChunkZ);
        int ring = Math.max(dx, dz);
        return ring * 10_000 + dx * dx + dz * dz;
    }

    /**
     * Square range test matching the shape of the desired set.
     */
    private boolean withinPreloadDistance(int chunkX, int chunkZ) {
        return Math.max(Math.abs(chunkX - centerChunkX), Math.abs(chunkZ - centerChunkZ)) <= preloadDistanceChunks;
    }

    /**
     * floorDiv rounds toward negative infinity, so block -1 maps to chunk -1 rather than chunk 0.
     */
    private static int chunkAt(float worldCoordinate) {
        return Math.floorDiv(ElroLia.worldToBlock(worldCoordinate), ElroLia.CHUNK_SIZE);
    }

    private static int chunkAtBlock(int blockCoordinate) {
        return Math.floorDiv(blockCoordinate, ElroLia.CHUNK_SIZE);
    }

    // Packs chunk X into the high 32 bits and chunk Z into the low 32 bits.
    private static long key(int chunkX, int chunkZ) {
        // Masking Z keeps a negative Z from sign-extending into the X half; key(1, -1) is
        // 0x00000001FFFFFFFF, and the XOR acts as OR because the shifted X has zero low bits.
        return (((long) chunkX) << 32) ^ (chunkZ & 0xffff_ffffL);
    }

    private static int chunkX(long key) {
        // The arithmetic shift restores a negative X from the high half.
        return (int) (key >> 32);
    }

    private static int chunkZ(long key) {
        // The narrowing cast keeps the low 32 bits, restoring Z with its sign.
        return (int) key;
    }

    /**
     * Worker threads are daemons, so they do not keep the JVM alive, and are numbered in creation
     * order.
     */
    private static ThreadFactory chunkThreadFactory() {
        AtomicInteger threadNumber = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, "ElroLia chunk worker " + threadNumber.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * One pending build: replaceExisting marks a rebuild that may swap out an existing mesh, and
     * rebuildVersion is the version it was queued for, 0 for fresh loads.
     */
    private record PendingChunk(
            int chunkX,
            int chunkZ,
            PrioritizedChunkTask task,
            boolean replaceExisting,
            long rebuildVersion
    ) {
    }

    /**
     * Lets the priority queue order tasks while keeping the FutureTask result for upload; a lower
     * priority runs first, then the lower sequence.
     */
    private static final class PrioritizedChunkTask extends FutureTask<ChunkBuildResult> implements Comparable<PrioritizedChunkTask> {
        private final int priority;
        private final long sequence;

        private PrioritizedChunkTask(int priority, long sequence, Callable<ChunkBuildResult> callable) {
            super(callable);
            this.priority = priority;
            this.sequence = sequence;
        }

        private int priority() {
            return priority;
        }

        @Override
        public int compareTo(PrioritizedChunkTask other) {
            int priorityCompare = Integer.compare(priority, other.priority);
            if (priorityCompare != 0) {
                return priorityCompare;
            }
            return Long.compare(sequence, other.sequence);
        }
    }

    private record ChunkBuildResult(
            int chunkX,
            int chunkZ,
            ElroLia.ChunkContentStamp contentStamp,
            WorldMesh.MeshData terrain,
            WaterMesh.MeshData water,
            long buildNanos,
            long terrainBuildNanos,
            long waterBuildNanos
    ) {
        /**
         * The content stamp is captured before building, so a world edit during the build makes
         * the stamp outdated and uploadChunk rejects the result. The reported timings cover the
         * terrain and water builds, not the stamp capture.
         */
        private static ChunkBuildResult generate(ElroLia world, int chunkX, int chunkZ) {
            ElroLia.ChunkContentStamp contentStamp = world.captureChunkContentStamp(chunkX, chunkZ);
            long startedAt = System.nanoTime();
            WorldMesh.MeshData terrain = WorldMesh.generateChunkData(world, chunkX, chunkZ);
            long terrainFinishedAt = System.nanoTime();
            WaterMesh.MeshData water = WaterMesh.generateChunkData(world, chunkX, chunkZ);
            long finishedAt = System.nanoTime();
            return new ChunkBuildResult(
                    chunkX,
                    chunkZ,
                    contentStamp,
                    terrain,
                    water,
                    finishedAt - startedAt,
                    terrainFinishedAt - startedAt,
                    finishedAt - terrainFinishedAt
            );
        }
    }

    private record ChunkMeshes(int chunkX, int chunkZ, long uploadGeneration, WorldMesh terrain, WaterMesh water) implements AutoCloseable {
        /**
         * Builds both meshes directly on the calling thread, used by loadImmediate.
         */
        private static ChunkMeshes buildImmediate(ElroLia world, int chunkX, int chunkZ, long uploadGeneration) {
            return new ChunkMeshes(
                    chunkX,
                    chunkZ,
                    uploadGeneration,
                    WorldMesh.buildChunk(world, chunkX, chunkZ),
                    WaterMesh.buildChunk(world, chunkX, chunkZ)
            );
        }

        /**
         * Turns the worker's mesh data into meshes on the calling thread, stamped with the given
         * upload generation.
         */
        private static ChunkMeshes upload(ChunkBuildResult result, long uploadGeneration) {
            return new ChunkMeshes(
                    result.chunkX(),
                    result.chunkZ(),
                    uploadGeneration,
                    WorldMesh.upload(result.terrain()),
                    WaterMesh.upload(result.water())
            );
        }

        private void renderTerrain() {
            terrain.render();
        }

        private void renderWater() {
            water.render();
        }

        private boolean hasWaterGeometry() {
            return water.hasGeometry();
        }

        @Override
        public void close() {
            terrain.close();
            water.close();
        }
    }
}
