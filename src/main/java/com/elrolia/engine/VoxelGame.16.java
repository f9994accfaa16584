package com.elrolia.engine;
import com.elrolia.entity.ChickenManager;
import com.elrolia.entity.PigManager;
import com.elrolia.entity.ProjectileManager;
import com.elrolia.item.DroppedItemManager;
import com.elrolia.world.ChunkManager;
import com.elrolia.world.ElroLia;

/**
 * Only the frame-stability probe appears here. It is enabled by the elrolia.stabilityProbe
 * system property, collects frame-time statistics and resource counts each frame, and fails at the
 * end of the run if any budget is exceeded.
 */
public final class VoxelGame {
    /**
     * Boolean.getBoolean is true only when the property is "true", ignoring case.
     * Integer.getInteger falls back to the default when the property is missing or not an integer.
     * Double.parseDouble throws NumberFormatException at construction if a property is set but
     * malformed.
     */
    private final boolean stabilityProbe = Boolean.getBoolean("elrolia.stabilityProbe");
    /**
     * Every budget below can be overridden with a elrolia.* system property of the same name.
     * Time budgets are in milliseconds, and count budgets are upper limits that must be strictly
     * exceeded to fail.
     */
    private final int stabilityProbeWarmupFrames = Integer.getInteger("elrolia.stabilityProbeWarmupFrames", 180);
    private final double stabilityProbeMaxFrameMs = Double.parseDouble(System.getProperty("elrolia.stabilityProbeMaxFrameMs", "80"));
    private final double stabilityProbeMaxAverageFrameMs = Double.parseDouble(System.getProperty("elrolia.stabilityProbeMaxAverageFrameMs", "22"));
    private final double stabilityProbeMaxP95FrameMs = Double.parseDouble(System.getProperty("elrolia.stabilityProbeMaxP95FrameMs", "32"));
    private final double stabilityProbeMaxP99FrameMs = Double.parseDouble(System.getProperty("elrolia.stabilityProbeMaxP99FrameMs", "45"));
    private final double stabilityProbeMaxGameWorkFrameMs = Double.parseDouble(System.getProperty("elrolia.stabilityProbeMaxGameWorkFrameMs", "30"));
    private final double stabilityProbeMaxAverageGameWorkFrameMs = Double.parseDouble(System.getProperty("elrolia.stabilityProbeMaxAverageGameWorkFrameMs", "10"));
    private final int stabilityProbeMaxPendingChunks = Integer.getInteger("elrolia.stabilityProbeMaxPendingChunks", 160);
    private final int stabilityProbeMaxDeferredRebuilds = Integer.getInteger("elrolia.stabilityProbeMaxDeferredRebuilds", 160);
    private final int stabilityProbeMaxDirtyRebuilds = Integer.getInteger("elrolia.stabilityProbeMaxDirtyRebuilds", 220);
    private final int stabilityProbeMaxBlockOverrides = Integer.getInteger("elrolia.stabilityProbeMaxBlockOverrides", 150_000);
    private final int stabilityProbeMaxBlockOverrideChunks = Integer.getInteger("elrolia.stabilityProbeMaxBlockOverrideChunks", 4_096);
    private final int stabilityProbeMaxDynamicWaterColumns = Integer.getInteger("elrolia.stabilityProbeMaxDynamicWaterColumns", 8_000);
    private final int stabilityProbeMaxPendingWaterFlowSeeds = Integer.getInteger("elrolia.stabilityProbeMaxPendingWaterFlowSeeds", 4_096);
    private final int stabilityProbeMaxDroppedItems = Integer.getInteger("elrolia.stabilityProbeMaxDroppedItems", 512);
    private final int stabilityProbeMaxProjectiles = Integer.getInteger("elrolia.stabilityProbeMaxProjectiles", 256);
    private final int stabilityProbeMaxGeneratedAnimalCells = Integer.getInteger("elrolia.stabilityProbeMaxGeneratedAnimalCells", 400);

    private int renderedFrames;
    private int stabilityProbeMeasuredFrames;
    private int stabilityProbeSlowFrames;
    private int stabilityProbeCpuSlowFrames;
    private int stabilityProbeGameWorkSlowFrames;
    private double stabilityProbeWorstFrameMs;
    private double stabilityProbeWorstCpuFrameMs;
    private double stabilityProbeWorstGameWorkFrameMs;
    private double stabilityProbeTotalFrameMs;
    private double stabilityProbeTotalCpuFrameMs;
    private double stabilityProbeTotalGameWorkFrameMs;
    /**
     * There are 201 buckets, one per millisecond from 0 to 200, with the last bucket catching
     * every longer frame.
     */
    private final int[] stabilityProbeFrameMsHistogram = new int[201];
    private final int[] stabilityProbeCpuFrameMsHistogram = new int[201];
    private final int[] stabilityProbeGameWorkFrameMsHistogram = new int[201];
    private String stabilityProbeWorstFrameSummary = "none";
    private String stabilityProbeWorstCpuFrameSummary = "none";
    private String stabilityProbeWorstGameWorkFrameSummary = "none";
    private String stabilityProbeLastSlowFrameSummary = "none";
    private String stabilityProbeLastCpuSlowFrameSummary = "none";
    private String stabilityProbeLastGameWorkSlowFrameSummary = "none";
    private String stabilityProbeFailure;

    private ElroLia world;
    private ChunkManager chunkManager;

    private final DroppedItemManager droppedItems = new DroppedItemManager();
    private final PigManager pigManager = new PigManager();
    private final ChickenManager chickenManager = new ChickenManager();
    private final ProjectileManager projectileManager = new ProjectileManager();
    private final FrameProfiler frameProfiler = new FrameProfiler();
    private final ChunkRebuildAccumulator chunkRebuilds = new ChunkRebuildAccumulator();
    private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();
    private GameState gameState = GameState.SPLASH;

    private enum GameState { SPLASH, LOGIN, START_SCREEN, PLAYING }

    /* ── Metriche di stabilità ────────────────────── */
    private void updateStabilityProbeMetrics() {
        // Measurement starts only after the warmup frame count has been rendered, and only while
        // PLAYING, so splash, login and start-screen frames never reach the histograms, totals or
        // budgets. A negative warmup value counts every PLAYING frame.
        if (!stabilityProbe || renderedFrames < stabilityProbeWarmupFrames || gameState != GameState.PLAYING) return;
        // Because of the measured-frame counter, this runs once, on the first measured frame. The
        // profiler's worst-frame history then starts from where the probe's own window starts.
        if (stabilityProbeMeasuredFrames == 0) {
            frameProfiler.restartWorstFrameHistoryFromLastFrame();
        }
        stabilityProbeMeasuredFrames++;
        double frameMs = frameProfiler.lastFrameMs();
        double cpuFrameMs = frameProfiler.lastCpuFrameMs();
        double gameWorkFrameMs = frameProfiler.lastGameWorkFrameMs();
        stabilityProbeTotalFrameMs += frameMs;
        stabilityProbeTotalCpuFrameMs += cpuFrameMs;
        stabilityProbeTotalGameWorkFrameMs += gameWorkFrameMs;
        // The >= comparison means a tie takes the later frame's summary. Because the worst value
        // starts at 0.0, the first measured frame always replaces the "none" placeholder.
        if (frameMs >= stabilityProbeWorstFrameMs) {
            stabilityProbeWorstFrameMs = frameMs;
            stabilityProbeWorstFrameSummary = frameProfiler.lastFrameSummary();
        }
        if (cpuFrameMs >= stabilityProbeWorstCpuFrameMs) {
            stabilityProbeWorstCpuFrameMs = cpuFrameMs;
            stabilityProbeWorstCpuFrameSummary = frameProfiler.lastCpuFrameSummary();
        }
        if (gameWorkFrameMs >= stabilityProbeWorstGameWorkFrameMs) {
            stabilityProbeWorstGameWorkFrameMs = gameWorkFrameMs;
            stabilityProbeWorstGameWorkFrameSummary = frameProfiler.lastGameWorkFrameSummary();
        }
        // Bucket is the frame time rounded up to whole milliseconds and clamped to 0..200. For
        // example, 16.2 ms goes to bucket 17 and 250 ms goes to bucket 200. Percentiles read from
        // these histograms are therefore whole-millisecond upper bounds, and anything at or above
        // 200 ms counts as 200.
        int frameBucket = Math.min(stabilityProbeFrameMsHistogram.length - 1, Math.max(0, (int) Math.ceil(frameMs)));
        stabilityProbeFrameMsHistogram[frameBucket]++;
        int cpuFrameBucket = Math.min(stabilityProbeCpuFrameMsHistogram.length - 1, Math.max(0, (int) Math.ceil(cpuFrameMs)));
        stabilityProbeCpuFrameMsHistogram[cpuFrameBucket]++;
        int gameWorkFrameBucket = Math.min(
            stabilityProbeGameWorkFrameMsHistogram.length - 1,
            Math.max(0, (int) Math.ceil(gameWorkFrameMs))
        );
        stabilityProbeGameWorkFrameMsHistogram[gameWorkFrameBucket]++;
        // All three timings count as slow against the same stabilityProbeMaxFrameMs. The
        // comparison is strict, so a frame of exactly 80 ms under the default is not slow.
        if (frameMs > stabilityProbeMaxFrameMs) {
            stabilityProbeSlowFrames++;
            stabilityProbeLastSlowFrameSummary = frameProfiler.lastFrameSummary();
        }
        if (cpuFrameMs > stabilityProbeMaxFrameMs) {
            stabilityProbeCpuSlowFrames++;
            stabilityProbeLastCpuSlowFrameSummary = frameProfiler.lastCpuFrameSummary();
        }
        if (gameWorkFrameMs > stabilityProbeMaxFrameMs) {
            stabilityProbeGameWorkSlowFrames++;
            stabilityProbeLastGameWorkSlowFrameSummary = frameProfiler.lastGameWorkFrameSummary();
        }

        // These budgets are checked only once a chunk manager exists. From here on, world is
        // dereferenced without a check, so world must be set whenever chunkManager is.
        if (chunkManager == null) return;
        // The else-if chain records at most one budget per frame, the first one exceeded in this
        // order. A later frame can overwrite the message with a different budget. Nothing here
        // resets the failure to null, so once any frame fails, the run fails.
        if (chunkManager.pendingChunkCount() > stabilityProbeMaxPendingChunks) {
            stabilityProbeFailure = "pending chunk tasks exceeded budget: "
                + chunkManager.pendingChunkCount() + " > " + stabilityProbeMaxPendingChunks;
        } else if (chunkManager.deferredRebuildCountForDiagnostics() > stabilityProbeMaxDeferredRebuilds) {
            stabilityProbeFailure = "deferred chunk rebuilds exceeded budget: "
                + chunkManager.deferredRebuildCountForDiagnostics() + " > " + stabilityProbeMaxDeferredRebuilds;
        } else if (chunkRebuilds.dirtyChunkCountForDiagnostics() > stabilityProbeMaxDirtyRebuilds) {
            stabilityProbeFailure = "dirty chunk rebuild queue exceeded budget: "
                + chunkRebuilds.dirtyChunkCountForDiagnostics() + " > " + stabilityProbeMaxDirtyRebuilds;
        } else if (world.blockOverrideCountForDiagnostics() > stabilityProbeMaxBlockOverrides) {
            stabilityProbeFailure = "block overrides exceeded budget: "
                + world.blockOverrideCountForDiagnostics() + " > " + stabilityProbeMaxBlockOverrides;
        } else if (world.blockOverrideChunkCountForDiagnostics() > stabilityProbeMaxBlockOverrideChunks) {
            stabilityProbeFailure = "block override chunks exceeded budget: "
                + world.blockOverrideChunkCountForDiagnostics() + " > " + stabilityProbeMaxBlockOverrideChunks;
        } else if (world.dynamicWaterColumnCountForDiagnostics() > stabilityProbeMaxDynamicWaterColumns) {
            stabilityProbeFailure = "dynamic water columns exceeded budget: "
                + world.dynamicWaterColumnCountForDiagnostics() + " > " + stabilityProbeMaxDynamicWaterColumns;
        } else if (waterFlowScheduler.pendingSeedCountForDiagnostics() > stabilityProbeMaxPendingWaterFlowSeeds) {
            stabilityProbeFailure = "pending water flow seeds exceeded budget: "
                + waterFlowScheduler.pendingSeedCountForDiagnostics() + " > " + stabilityProbeMaxPendingWaterFlowSeeds;
        } else if (droppedItems.items().size() > stabilityProbeMaxDroppedItems) {
            stabilityProbeFailure = "dropped items exceeded budget: "
                + droppedItems.items().size() + " > " + stabilityProbeMaxDroppedItems;
        } else if (projectileManager.projectiles().size() > stabilityProbeMaxProjectiles) {
            stabilityProbeFailure = "projectiles exceeded budget: "
                + projectileManager.projectiles().size() + " > " + stabilityProbeMaxProjectiles;
        } else if (pigManager.generatedCellCountForDiagnostics() > stabilityProbeMaxGeneratedAnimalCells) {
            stabilityProbeFailure = "pig generated cells exceeded budget: "
                + pigManager.generatedCellCountForDiagnostics() + " > " + stabilityProbeMaxGeneratedAnimalCells;
        } else if (chickenManager.generatedCellCountForDiagnostics() > stabilityProbeMaxGeneratedAnimalCells) {
            stabilityProbeFailure = "chicken generated cells exceeded budget: "
                + chickenManager.generatedCellCountForDiagnostics() + " > " + stabilityProbeMaxGeneratedAnimalCells;
        }
    }

    /**
     * The first failure wins. A failure already recorded during a frame takes precedence over
     * every end-of-run check, and the checks below then run in a fixed order, each guarded by a
     * null check on the failure.
     */
    private void finishStabilityProbe() {
        if (!stabilityProbe) return;
        // Slow frames are the measured frames counted above as taking longer than
        // stabilityProbeMaxFrameMs. The budget fails only when that count is strictly greater than
        // the limit.
        if (stabilityProbeFailure == null && stabilityProbeSlowFrames > stabilityProbeMaxSlowFrames) {
            stabilityProbeFailure = "slow frames exceeded budget: "
                + stabilityProbeSlowFrames + " > " + stabilityProbeMaxSlowFrames
                + " over " + stabilityProbeMeasuredFrames + " measured frames";
        }
        if (stabilityProbeFailure == null && stabilityProbeCpuSlowFrames > stabilityProbeMaxSlowFrames) {
            stabilityProbeFailure = "CPU slow frames exceeded budget: "
                + stabilityProbeCpuSlowFrames + " > " + stabilityProbeMaxSlowFrames
                + " over " + stabilityProbeMeasuredFrames + " measured frames";
        }
        // With no measured frames, for example when the run never reached PLAYING past warmup,
        // averages are 0.0 rather than NaN, so the average checks pass.
        double averageFrameMs = stabilityProbeMeasuredFrames == 0 ? 0.0 : stabilityProbeTotalFrameMs / stabilityProbeMeasuredFrames;
        double averageCpuFrameMs = stabilityProbeMeasuredFrames == 0 ? 0.0 : stabilityProbeTotalCpuFrameMs / stabilityProbeMeasuredFrames;
        double averageGameWorkFrameMs = stabilityProbeMeasuredFrames == 0 ? 0.0 : stabilityProbeTotalGameWorkFrameMs / stabilityProbeMeasuredFrames;
        double p95FrameMs = stabilityProbePercentileFrameMs(stabilityProbeFrameMsHistogram, 0.95);
        double p99FrameMs = stabilityProbePercentileFrameMs(stabilityProbeFrameMsHistogram, 0.99);
        double p95CpuFrameMs = stabilityProbePercentileFrameMs(stabilityProbeCpuFrameMsHistogram, 0.95);
        double p99CpuFrameMs = stabilityProbePercentileFrameMs(stabilityProbeCpuFrameMsHistogram, 0.99);
        double p95GameWorkFrameMs = stabilityProbePercentileFrameMs(stabilityProbeGameWorkFrameMsHistogram, 0.95);
        double p99GameWorkFrameMs = stabilityProbePercentileFrameMs(stabilityProbeGameWorkFrameMsHistogram, 0.99);
        if (stabilityProbeFailure == null && averageFrameMs > stabilityProbeMaxAverageFrameMs) {
            stabilityProbeFailure = "average frame time exceeded budget: "
                + formatStabilityProbeMs(averageFrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxAverageFrameMs);
        }
        if (stabilityProbeFailure == null && averageCpuFrameMs > stabilityProbeMaxAverageFrameMs) {
            stabilityProbeFailure = "average CPU frame time exceeded budget: "
                + formatStabilityProbeMs(averageCpuFrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxAverageFrameMs);
        }
        if (stabilityProbeFailure == null && p95FrameMs > stabilityProbeMaxP95FrameMs) {
            stabilityProbeFailure = "p95 frame time exceeded budget: "
                + formatStabilityProbeMs(p95FrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxP95FrameMs);
        }
        if (stabilityProbeFailure == null && p95CpuFrameMs > stabilityProbeMaxP95FrameMs) {
            stabilityProbeFailure = "p95 CPU frame time exceeded budget: "
                + formatStabilityProbeMs(p95CpuFrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxP95FrameMs);
        }
        if (stabilityProbeFailure == null && p99FrameMs > stabilityProbeMaxP99FrameMs) {
            stabilityProbeFailure = "p99 frame time exceeded budget: "
                + formatStabilityProbeMs(p99FrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxP99FrameMs);
        }
        if (stabilityProbeFailure == null && p99CpuFrameMs > stabilityProbeMaxP99FrameMs) {
            stabilityProbeFailure = "p99 CPU frame time exceeded budget: "
                + formatStabilityProbeMs(p99CpuFrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxP99FrameMs);
        }
        // The game-work budget is applied to the single worst measured frame, not to a count of
        // slow frames.
        if (stabilityProbeFailure == null && stabilityProbeWorstGameWorkFrameMs > stabilityProbeMaxGameWorkFrameMs) {
            stabilityProbeFailure = "game work frame time exceeded budget: "
                + formatStabilityProbeMs(stabilityProbeWorstGameWorkFrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxGameWorkFrameMs);
        }
        if (stabilityProbeFailure == null && averageGameWorkFrameMs > stabilityProbeMaxAverageGameWorkFrameMs) {
            stabilityProbeFailure = "average game work time exceeded budget: "
                + formatStabilityProbeMs(averageGameWorkFrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxAverageGameWorkFrameMs);
        }
        if (stabilityProbeFailure == null && p95GameWorkFrameMs > stabilityProbeMaxP95GameWorkFrameMs) {
            stabilityProbeFailure = "p95 game work time exceeded budget: "
                + formatStabilityProbeMs(p95GameWorkFrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxP95GameWorkFrameMs);
        }
        if (stabilityProbeFailure == null && p99GameWorkFrameMs > stabilityProbeMaxP99GameWorkFrameMs) {
            stabilityProbeFailure = "p99 game work time exceeded budget: "
                + formatStabilityProbeMs(p99GameWorkFrameMs)
                + " > " + formatStabilityProbeMs(stabilityProbeMaxP99GameWorkFrameMs);
        }
        // Every block override must have exactly one chunk-index entry, so the two counts must
        // match. This check is skipped when there is no world.
        if (stabilityProbeFailure == null
            && world != null
            && world.blockOverrideChunkIndexEntryCountForDiagnostics() != world.blockOverrideCountForDiagnostics()) {
            stabilityProbeFailure = "block override chunk index drifted: entries="
                + world.blockOverrideChunkIndexEntryCountForDiagnostics()
                + " overrides=" + world.blockOverrideCountForDiagnostics();
        }
        if (stabilityProbeFailure == null && terrainExplosionJobs.size() > stabilityProbeMaxPendingTerrainJobs) {
            stabilityProbeFailure = "terrain mutation jobs exceeded pending budget: "
                + terrainExplosionJobs.size() + " > " + stabilityProbeMaxPendingTerrainJobs;
        }
        // The end-of-run water check is stricter than the per-frame one: any pending flow seed
        // left at the end fails, not just a count over budget.
        if (stabilityProbeFailure == null && waterFlowScheduler.pendingSeedCountForDiagnostics() > 0) {
            stabilityProbeFailure = "water flow jobs did not finish: "
                + waterFlowScheduler.pendingSeedCountForDiagnostics();
        }

        // The summary is built before deciding the outcome so that it goes into the exception
        // message on failure and onto stdout on success. Locale.ROOT keeps the decimal separator a
        // period whatever the default locale is. Chunk-manager and world counts print as 0 when
        // those are absent.
        String summary = "frames=" + renderedFrames
            + " measured=" + stabilityProbeMeasuredFrames
            + " slow=" + stabilityProbeSlowFrames
            + " worstMs=" + String.format(java.util.Locale.ROOT, "%.1f", stabilityProbeWorstFrameMs)
            + " avgMs=" + formatStabilityProbeMs(averageFrameMs)
            + " p95Ms=" + formatStabilityProbeMs(p95FrameMs)
            + " p99Ms=" + formatStabilityProbeMs(p99FrameMs)
            + " cpuSlow=" + stabilityProbeCpuSlowFrames
            + " cpuWorstMs=" + String.format(java.util.Locale.ROOT, "%.1f", stabilityProbeWorstCpuFrameMs)
            + " cpuAvgMs=" + formatStabilityProbeMs(averageCpuFrameMs)
            + " cpuP95Ms=" + formatStabilityProbeMs(p95CpuFrameMs)
            + " cpuP99Ms=" + formatStabilityProbeMs(p99CpuFrameMs)
            + " gameSlow=" + stabilityProbeGameWorkSlowFrames
            + " gameWorstMs=" + String.format(java.util.Locale.ROOT, "%.1f", stabilityProbeWorstGameWorkFrameMs)
            + " gameAvgMs=" + formatStabilityProbeMs(averageGameWorkFrameMs)
            + " gameP95Ms=" + formatStabilityProbeMs(p95GameWorkFrameMs)
            + " gameP99Ms=" + formatStabilityProbeMs(p99GameWorkFrameMs)
            + " pending=" + (chunkManager == null ? 0 : chunkManager.pendingChunkCount())
            + " deferred=" + (chunkManager == null ? 0 : chunkManager.deferredRebuildCountForDiagnostics())
            + " waterRender=" + (chunkManager == null ? 0 : chunkManager.renderableWaterChunkCountForDiagnostics())
            + " dirty=" + chunkRebuilds.dirtyChunkCountForDiagnostics()
            + " edits=" + (world == null ? 0 : world.blockOverrideCountForDiagnostics())
            + " editChunks=" + (world == null ? 0 : world.blockOverrideChunkCountForDiagnostics())
            + " water=" + (world == null ? 0 : world.dynamicWaterColumnCountForDiagnostics())
            + " waterJobs=" + waterFlowScheduler.pendingSeedCountForDiagnostics()
            + " drops=" + droppedItems.items().size()
            + " projectiles=" + projectileManager.projectiles().size()
            + " pigCells=" + pigManager.generatedCellCountForDiagnostics()
            + " chickenCells=" + chickenManager.generatedCellCountForDiagnostics()
            + " terrainJobs=" + terrainExplosionJobs.size()
            + " measuredWorstTop=" + stabilityProbeWorstFrameSummary
            + " measuredLastSlowTop=" + stabilityProbeLastSlowFrameSummary
            + " cpuWorstTop=" + stabilityProbeWorstCpuFrameSummary
            + " cpuLastSlowTop=" + stabilityProbeLastCpuSlowFrameSummary
            + " gameWorstTop=" + stabilityProbeWorstGameWorkFrameSummary
            + " gameLastSlowTop=" + stabilityProbeLastGameWorkSlowFrameSummary
            + " profilerWorstTop=" + frameProfiler.worstFrameSummary()
            + " profilerCpuWorstTop=" + frameProfiler.worstCpuFrameSummary()
            + " profilerLastTop=" + frameProfiler.lastSlowFrameSummary();
        // A failure is thrown as IllegalStateException rather than returned, so the caller sees a
        // failed probe as an exception.
        if (stabilityProbeFailure != null) {
            throw new IllegalStateException("Stability probe failed: " + stabilityProbeFailure + " (" + summary + ")");
        }
        System.out.println("[perf] stability probe passed " + summary);
    }
}
