/*
 * Times each frame and the named sections inside it, keeps the worst frames, counts
 * garbage-collector activity, and rolls per-frame figures into two-second windows for a console
 * log and an on-screen overlay. A caller calls beginFrame, wraps each section in a start() and
 * record() pair, then calls endFrame with the chunk manager and world. Section times build up in
 * currentSectionNanos during the frame. endFrame copies them into lastSectionNanos, which every
 * summary and overlay line then reads until the next endFrame. The getters report only frames that
 * have already ended.
 */
package com.elrolia.engine;

import com.elrolia.world.ChunkManager;
import com.elrolia.world.ElroLia;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class FrameProfiler {
    private static final long NANOS_PER_MILLISECOND = 1_000_000L;
    /**
     * Each threshold is read in milliseconds from a system property and turned into nanoseconds;
     * with the default of 45, a frame of 45,000,000 ns or longer counts as slow.
     */
    private static final long SLOW_FRAME_NANOS = Long.getLong("elrolia.perf.slowFrameMs", 45L) * NANOS_PER_MILLISECOND;
    /**
     * Sets the least gap between two printed slow-frame lines; slow frames that come inside the
     * gap are still counted, just not printed.
     */
    private static final long REPORT_COOLDOWN_NANOS = Long.getLong("elrolia.perf.reportCooldownMs", 2000L) * NANOS_PER_MILLISECOND;
    /**
     * Slow frames that end within this long after the first beginFrame are neither counted nor
     * logged.
     */
    private static final long REPORT_WARMUP_NANOS = Long.getLong("elrolia.perf.reportWarmupMs", 2000L) * NANOS_PER_MILLISECOND;
    /**
     * Sets the fixed length of the averaging window, unlike the three thresholds above, which can
     * be changed by property.
     */
    private static final long SUMMARY_WINDOW_NANOS = 2_000L * NANOS_PER_MILLISECOND;

    /**
     * Each constant's ordinal indexes the section arrays and its label is the text shown in
     * summaries; both arrays are sized from values(), so adding a constant grows them to match.
     */
    public enum Section {
        EVENTS("events"),
        TITLE_PRELOAD("title preload"),
        INPUT_MOVEMENT("input/move"),
        STABILITY_PROBE("stability probe"),
        BLOCK_SELECTION("selection"),
        BOW_INPUT("bow input"),
        BLOCK_ACTIONS("block actions"),
        CHUNK_UPDATE("chunk update"),
        STATUS_ENTITIES("status"),
        DROPPED_ITEMS("drops"),
        ANIMALS("animals"),
        BOSS_UPDATE("boss"),
        PROJECTILES("projectiles"),
        TERRAIN_MUTATIONS("terrain mutations"),
        WATER_FLOW("water flow"),
        WORLD_DECAY("world decay"),
        AERIAL_UPDATE("aerial update"),
        RENDER_TERRAIN("render terrain"),
        RENDER_WATER("render water"),
        RENDER_WORLD("render world"),
        RENDER_UI("render ui"),
        SWAP_BUFFERS("swap");

        private final String label;

        Section(String label) {
            this.label = label;
        }
    }

    /**
     * Holds the time gathered for each section during the frame in progress; beginFrame clears it
     * and record adds to it.
     */
    private final long[] currentSectionNanos = new long[Section.values().length];
    /**
     * Holds a snapshot of the last ended frame; it is kept separate so that summaries read between
     * frames don't see half-built numbers.
     */
    private final long[] lastSectionNanos = new long[Section.values().length];
    private final List<GarbageCollectorMXBean> garbageCollectors = ManagementFactory.getGarbageCollectorMXBeans();
    /**
     * Slow-frame logging and GC tracking are on unless their property is set to something other
     * than "true", while the overlay is off unless its property is "true".
     */
    private final boolean logSlowFrames = Boolean.parseBoolean(System.getProperty("elrolia.perfLog", "true"));
    private final boolean trackGc = Boolean.parseBoolean(System.getProperty("elrolia.perfTrackGc", "true"));
    private boolean overlayVisible = Boolean.getBoolean("elrolia.perfOverlay");

    /**
     * Zero means no frame has begun yet; the first beginFrame sets it, and the warmup check
     * measures from it.
     */
    private long profilerStartedAtNanos;
    private long frameStartedAtNanos;
    private long frameStartedGcCollections;
    private long frameStartedGcMillis;
    private long lastFrameNanos;
    private long lastCpuFrameNanos;
    private long lastGameWorkFrameNanos;
    private long lastFrameGcCollections;
    private long lastFrameGcMillis;
    private long worstFrameNanos;
    private long worstCpuFrameNanos;
    private long worstFrameGcMillis;
    private long lastReportAtNanos;
    /**
     * The summary* fields build up the open window, while averageFrameMs, peakFrameMs,
     * slowFramesInWindow and the window* fields keep the last closed window's results for display.
     */
    private long summaryWindowStartedAtNanos;
    private long summaryFrameTotalNanos;
    private long summaryFrameMaxNanos;
    private long summaryGcCollections;
    private long summaryGcMillis;
    private long windowGcCollections;
    private long windowGcMillis;
    private int summaryFrameCount;
    private int summarySlowFrameCount;
    private double averageFrameMs;
    private double peakFrameMs;
    private int slowFramesInWindow;
    /**
     * These stay "none" until a frame fills them in.
     */
    private String lastSlowFrameSummary = "none";
    private String worstFrameSummary = "none";
    private String worstCpuFrameSummary = "none";

    /**
     * Returns the timestamp that a caller later passes to record for the same section.
     */
    public long start() {
        return System.nanoTime();
    }

    public void beginFrame() {
        frameStartedAtNanos = System.nanoTime();
        if (profilerStartedAtNanos == 0L) {
            profilerStartedAtNanos = frameStartedAtNanos;
        }
        // The first window starts with the first frame instead of at the clock's origin.
        if (summaryWindowStartedAtNanos == 0L) {
            summaryWindowStartedAtNanos = frameStartedAtNanos;
        }
        // Takes the GC totals at frame start so that endFrame can subtract them and get this
        // frame's share.
        if (trackGc) {
            frameStartedGcCollections = totalGcCollections();
            frameStartedGcMillis = totalGcMillis();
        }
        Arrays.fill(currentSectionNanos, 0L);
    }

    public void record(Section section, long startedAtNanos) {
        // Adds rather than assigns, so a section recorded several times in one frame is summed; a
        // negative span, from a start taken later than now, adds zero.
        currentSectionNanos[section.ordinal()] += Math.max(0L, System.nanoTime() - startedAtNanos);
    }

    public void endFrame(ChunkManager chunkManager, ElroLia world) {
        long now = System.nanoTime();
        // Runs first because gcSlowFrameSuffix, used just below, reads the per-frame GC deltas it
        // sets.
        updateGcFrameDeltas();
        lastFrameNanos = Math.max(0L, now - frameStartedAtNanos);
        // Leaves out swap time. Example: a 20 ms frame that spends 12 ms in swap has an 8 ms CPU
        // frame.
        lastCpuFrameNanos = Math.max(0L, lastFrameNanos - currentSectionNanos[Section.SWAP_BUFFERS.ordinal()]);
        // Leaves out both event and swap time, using the same clamping as the CPU figure.
        lastGameWorkFrameNanos = gameWorkFrameNanos(currentSectionNanos, lastFrameNanos);
        // Compared before the maximums are updated; using >= means a tie refreshes the stored
        // summary, and since the worst starts at zero the first frame always becomes the worst.
        boolean newWorstFrame = lastFrameNanos >= worstFrameNanos;
        boolean newWorstCpuFrame = lastCpuFrameNanos >= worstCpuFrameNanos;
        worstFrameNanos = Math.max(worstFrameNanos, lastFrameNanos);
        worstCpuFrameNanos = Math.max(worstCpuFrameNanos, lastCpuFrameNanos);
        worstFrameGcMillis = Math.max(worstFrameGcMillis, lastFrameGcMillis);
        // The copy must come before the summaries below, which read lastSectionNanos.
        System.arraycopy(currentSectionNanos, 0, lastSectionNanos, 0, currentSectionNanos.length);
        if (newWorstFrame) {
            worstFrameSummary = topSectionsSummary(lastSectionNanos, lastFrameNanos, 3) + gcSlowFrameSuffix();
        }
        if (newWorstCpuFrame) {
            worstCpuFrameSummary = topSectionsSummaryWithoutSwap(lastSectionNanos, lastCpuFrameNanos, 3) + gcSlowFrameSuffix();
        }

        summaryFrameTotalNanos += lastFrameNanos;
        summaryFrameMaxNanos = Math.max(summaryFrameMaxNanos, lastFrameNanos);
        summaryGcCollections += lastFrameGcCollections;
        summaryGcMillis += lastFrameGcMillis;
        summaryFrameCount++;
        // The slow-frame count and lastSlowFrameSummary stay as they are during warmup, so loading
        // hitches don't show as slow frames.
        boolean reportingWarmedUp = now - profilerStartedAtNanos >= REPORT_WARMUP_NANOS;
        if (lastFrameNanos >= SLOW_FRAME_NANOS && reportingWarmedUp) {
            summarySlowFrameCount++;
            lastSlowFrameSummary = topSectionsSummary(lastSectionNanos, lastFrameNanos, 3) + gcSlowFrameSuffix();
            if (logSlowFrames && now - lastReportAtNanos >= REPORT_COOLDOWN_NANOS) {
                lastReportAtNanos = now;
                System.out.println(
                    "[perf] slow frame "
                        + formatMs(lastFrameNanos)
                        + "ms top="
                        + lastSlowFrameSummary
                        + gcSummary()
                        + chunkSummary(chunkManager)
                        + stateSummary(world)
                );
            }
        }

        // A window closes at the first endFrame at or after two seconds, so real windows run a bit
        // longer. Example: 120 frames totalling 2,040,000,000 ns give an integer average of
        // 17,000,000 ns, or 17.0 ms. The window's slow-frame count only holds warmed-up slow
        // frames.
        if (now - summaryWindowStartedAtNanos >= SUMMARY_WINDOW_NANOS) {
            averageFrameMs = summaryFrameCount == 0 ? 0.0 : nanosToMs(summaryFrameTotalNanos / summaryFrameCount);
            peakFrameMs = nanosToMs(summaryFrameMaxNanos);
            slowFramesInWindow = summarySlowFrameCount;
            windowGcCollections = summaryGcCollections;
            windowGcMillis = summaryGcMillis;
            summaryWindowStartedAtNanos = now;
            summaryFrameTotalNanos = 0L;
            summaryFrameMaxNanos = 0L;
            summaryGcCollections = 0L;
            summaryGcMillis = 0L;
            summaryFrameCount = 0;
            summarySlowFrameCount = 0;
        }
    }

    public boolean toggleOverlayVisible() {
        overlayVisible = !overlayVisible;
        return overlayVisible;
    }

    public boolean overlayVisible() {
        return overlayVisible;
    }

    public double lastFrameMs() {
        return nanosToMs(lastFrameNanos);
    }

    public double lastCpuFrameMs() {
        return nanosToMs(lastCpuFrameNanos);
    }

    public double lastGameWorkFrameMs() {
        return nanosToMs(lastGameWorkFrameNanos);
    }

    public double worstFrameMs() {
        return nanosToMs(worstFrameNanos);
    }

    public double worstCpuFrameMs() {
        return nanosToMs(worstCpuFrameNanos);
    }

    public String lastSlowFrameSummary() {
        return lastSlowFrameSummary;
    }

    /**
     * Built on demand from the last frame, unlike the stored worst and slow summaries, which keep
     * the frame that set them.
     */
    public String lastFrameSummary() {
        return topSectionsSummary(lastSectionNanos, lastFrameNanos, 3) + gcSlowFrameSuffix();
    }

    public String lastCpuFrameSummary() {
        return topSectionsSummaryWithoutSwap(lastSectionNanos, lastCpuFrameNanos, 3) + gcSlowFrameSuffix();
    }

    public String lastGameWorkFrameSummary() {
        return topSectionsSummaryWithoutEventsAndSwap(lastSectionNanos, lastGameWorkFrameNanos, 3) + gcSlowFrameSuffix();
    }

    /**
     * Lets the worst-frame figures start again from the latest frame and clears the slow-frame
     * summary; window statistics are left alone.
     */
    public void restartWorstFrameHistoryFromLastFrame() {
        worstFrameNanos = lastFrameNanos;
        worstCpuFrameNanos = lastCpuFrameNanos;
        worstFrameGcMillis = lastFrameGcMillis;
        worstFrameSummary = lastFrameSummary();
        worstCpuFrameSummary = lastCpuFrameSummary();
        lastSlowFrameSummary = "none";
    }

    public String worstFrameSummary() {
        return worstFrameSummary;
    }

    public String worstCpuFrameSummary() {
        return worstCpuFrameSummary;
    }

    /**
     * Returns six lines; AVG, PEAK and SLOW come from the last closed window and stay zero until
     * one has closed.
     */
    public String[] overlayLines(ChunkManager chunkManager, ElroLia world) {
        return new String[]{
            "PERF " + formatMs(lastFrameNanos) + "ms  AVG " + formatMs(averageFrameMs) + "ms  PEAK " + formatMs(peakFrameMs) + "ms",
            "TOP " + topSectionsSummary(lastSectionNanos, lastFrameNanos, 3),
            "SLOW " + slowFramesInWindow + "  WORST " + formatMs(worstFrameNanos) + "ms  WORSTTOP " + worstFrameSummary,
            gcSummaryLine(),
            chunkSummaryLine(chunkManager),
            stateSummaryLine(world)
        };
    }

    private void updateGcFrameDeltas() {
        if (!trackGc) {
            lastFrameGcCollections = 0L;
            lastFrameGcMillis = 0L;
            return;
        }
        // Clamped at zero so that totals which drop, such as from a collector that has stopped
        // reporting, can't give negative deltas.
        lastFrameGcCollections = Math.max(0L, totalGcCollections() - frameStartedGcCollections);
        lastFrameGcMillis = Math.max(0L, totalGcMillis() - frameStartedGcMillis);
    }

    private long totalGcCollections() {
        long total = 0L;
        for (GarbageCollectorMXBean garbageCollector : garbageCollectors) {
            // A collector that can't report returns -1; only positive values are added, so such
            // collectors add nothing to the total.
            long count = garbageCollector.getCollectionCount();
            if (count > 0L) {
                total += count;
            }
        }
        return total;
    }

    private long totalGcMillis() {
        long total = 0L;
        for (GarbageCollectorMXBean garbageCollector : garbageCollectors) {
            long millis = garbageCollector.getCollectionTime();
            if (millis > 0L) {
                total += millis;
            }
        }
        return total;
    }

    /**
     * Adds text only when at least one collection happened during the frame.
     */
    private String gcSlowFrameSuffix() {
        if (!trackGc || lastFrameGcCollections <= 0L) {
            return "";
        }
        return ", gc " + lastFrameGcMillis + "ms/" + lastFrameGcCollections;
    }

    private String gcSummary() {
        if (!trackGc) {
            return "";
        }
        return " gc[last=" + lastFrameGcMillis + "ms/" + lastFrameGcCollections
            + ", worst=" + worstFrameGcMillis + "ms"
            + ", window=" + windowGcMillis + "ms/" + windowGcCollections + "]";
    }

    private String gcSummaryLine() {
        if (!trackGc) {
            return "GC disabled";
        }
        return "GC last " + lastFrameGcMillis + "ms/" + lastFrameGcCollections
            + " window " + windowGcMillis + "ms/" + windowGcCollections
            + " worst " + worstFrameGcMillis + "ms";
    }

    /**
     * An index of -1 matches no section, so nothing is excluded.
     */
    private static String topSectionsSummary(long[] sectionNanos, long frameNanos, int limit) {
        return topSectionsSummary(sectionNanos, frameNanos, limit, -1);
    }

    private static String topSectionsSummaryWithoutSwap(long[] sectionNanos, long frameNanos, int limit) {
        return topSectionsSummary(sectionNanos, frameNanos, limit, Section.SWAP_BUFFERS.ordinal());
    }

    private static String topSectionsSummaryWithoutEventsAndSwap(long[] sectionNanos, long frameNanos, int limit) {
        return topSectionsSummary(sectionNanos, frameNanos, limit, Section.EVENTS.ordinal(), Section.SWAP_BUFFERS.ordinal());
    }

    private static String topSectionsSummary(long[] sectionNanos, long frameNanos, int limit, int excludedSection) {
        return topSectionsSummary(sectionNanos, frameNanos, limit, excludedSection, -1);
    }

    /**
     * Picks up to limit entries in falling order of time, with the untracked remainder taking part
     * as one extra entry. Example: for a 20 ms frame with render world 9, render ui 3 and swap 2,
     * the untracked time is 6, and the result is "render world 9.0ms, untracked 6.0ms, render ui
     * 3.0ms".
     */
    private static String topSectionsSummary(long[] sectionNanos, long frameNanos, int limit, int excludedSectionA, int excludedSectionB) {
        StringBuilder builder = new StringBuilder();
        // Marks sections already written, so that each section appears at most once.
        boolean[] used = new boolean[sectionNanos.length];
        long accountedNanos = 0L;
        for (int i = 0; i < sectionNanos.length; i++) {
            if (i != excludedSectionA && i != excludedSectionB) {
                accountedNanos += Math.max(0L, sectionNanos[i]);
            }
        }
        // Frame time not covered by any recorded section competes with the sections as its own entry.
        long untrackedNanos = Math.max(0L, frameNanos - accountedNanos);
        boolean untrackedUsed = false;
        int written = 0;
        while (written < limit) {
            int bestIndex = -1;
            // Starts from the untracked time while it is unused, so a section must strictly exceed
            // it to win, and a tie goes to untracked.
            long bestNanos = untrackedUsed ? 0L : untrackedNanos;
            for (int i = 0; i < sectionNanos.length; i++) {
                if (i == excludedSectionA || i == excludedSectionB || used[i]) {
                    continue;
                }
                if (sectionNanos[i] > bestNanos) {
                    bestNanos = sectionNanos[i];
                    bestIndex = i;
                }
            }
            // Reached when no remaining section beats the baseline: untracked is written if it is
            // still positive, and otherwise nothing positive is left, so the loop ends early.
            if (bestIndex < 0 || bestNanos <= 0L) {
                if (!untrackedUsed && untrackedNanos > 0L) {
                    untrackedUsed = true;
                    if (!builder.isEmpty()) {
                        builder.append(", ");
                    }
                    builder.append("untracked ").append(formatMs(untrackedNanos)).append("ms");
                    written++;
                    continue;
                }
                break;
            }
            if (!untrackedUsed && untrackedNanos == bestNanos) {
                untrackedUsed = true;
                if (!builder.isEmpty()) {
                    builder.append(", ");
                }
                builder.append("untracked ").append(formatMs(bestNanos)).append("ms");
                written++;
                continue;
            }

            used[bestIndex] = true;
            if (!builder.isEmpty()) {
                builder.append(", ");
            }
            builder.append(Section.values()[bestIndex].label).append(' ').append(formatMs(bestNanos)).append("ms");
            written++;
        }
        // Returns "none" when every section and the remainder were zero.
        return builder.isEmpty() ? "none" : builder.toString();
    }

    /**
     * Clamps each section at zero and the result at zero, so bad readings can't make the figure
     * negative.
     */
    private static long gameWorkFrameNanos(long[] sectionNanos, long frameNanos) {
        return Math.max(0L, frameNanos - Math.max(0L, sectionNanos[Section.EVENTS.ordinal()]) - Math.max(0L, sectionNanos[Section.SWAP_BUFFERS.ordinal()]));
    }

    /**
     * A null manager gives no text; otherwise each part begins with a space so that it can be
     * appended to the log line.
     */
    private static String chunkSummary(ChunkManager chunkManager) {
        if (chunkManager == null) {
            return "";
        }
        return " chunks[pending=" + chunkManager.pendingChunkCount()
            + ", deferred=" + chunkManager.deferredRebuildCountForDiagnostics()
            + ", render=" + chunkManager.renderableChunkCountForDiagnostics()
            + ", waterRender=" + chunkManager.renderableWaterChunkCountForDiagnostics()
            + ", sched=" + chunkManager.lastFrameScheduledChunksForDiagnostics()
            + ", rebuild=" + chunkManager.lastFrameScheduledRebuildChunksForDiagnostics()
            + ", up=" + chunkManager.lastFrameUploadedChunks()
            + ", stale=" + chunkManager.lastFrameDiscardedStaleChunks()
            + ", upload=" + formatMs(chunkManager.lastFrameUploadNanos()) + "ms"
            + ", build=" + formatMs(chunkManager.lastUploadedChunkBuildNanos()) + "ms]";
    }

    /**
     * Gives the same chunk figures as chunkSummary, laid out as a single overlay line.
     */
    private static String chunkSummaryLine(ChunkManager chunkManager) {
        if (chunkManager == null) {
            return "CHUNKS none";
        }
        return "CHUNKS pending " + chunkManager.pendingChunkCount()
            + " deferred " + chunkManager.deferredRebuildCountForDiagnostics()
            + " render " + chunkManager.renderableChunkCountForDiagnostics()
            + " waterRender " + chunkManager.renderableWaterChunkCountForDiagnostics()
            + " scheduled " + chunkManager.lastFrameScheduledChunksForDiagnostics()
            + " rebuild " + chunkManager.lastFrameScheduledRebuildChunksForDiagnostics()
            + " uploaded " + chunkManager.lastFrameUploadedChunks()
            + " stale " + chunkManager.lastFrameDiscardedStaleChunks()
            + " upload " + formatMs(chunkManager.lastFrameUploadNanos()) + "ms"
            + " build " + formatMs(chunkManager.lastUploadedChunkBuildNanos()) + "ms";
    }

    /**
     * Gives world counters for the log line, returning an empty string when no world is given.
     */
    private static String stateSummary(ElroLia world) {
        if (world == null) {
            return "";
        }
        return " state[edits=" + world.blockOverrideCountForDiagnostics()
            + ", editChunks=" + world.blockOverrideChunkCountForDiagnostics()
            + ", water=" + world.dynamicWaterColumnCountForDiagnostics()
            + ", leaf=" + world.leafDecayPendingCountForDiagnostics()
            + ", trees=" + world.treeCacheCountForDiagnostics()
            + ", caves=" + world.caveCacheCountForDiagnostics()
            + ", grass=" + world.eatenGrassBladeColumnCountForDiagnostics()
            + ", debris=" + world.meteorDebrisGroundConnectionCacheCountForDiagnostics() + "]";
    }

    /**
     * Gives the world figures laid out as an overlay line, showing "STATE none" when no world is
     * given.
     */
    private static String stateSummaryLine(ElroLia world) {
        if (world == null) {
            return "STATE none";
        }
        return "STATE edits " + world.blockOverrideCountForDiagnostics()
            + " editChunks " + world.blockOverrideChunkCountForDiagnostics()
            + " water " + world.dynamicWaterColumnCountForDiagnostics()
            + " leaf " + world.leafDecayPendingCountForDiagnostics()
            + " trees " + world.treeCacheCountForDiagnostics()
            + " caves " + world.caveCacheCountForDiagnostics()
            + " grass " + world.eatenGrassBladeColumnCountForDiagnostics()
            + " debris " + world.meteorDebrisGroundConnectionCacheCountForDiagnostics();
    }

    private static String formatMs(long nanos) {
        return formatMs(nanosToMs(nanos));
    }

    private static String formatMs(double ms) {
        // Uses Locale.ROOT so that the decimal separator is always a dot, whatever the default
        // locale; one decimal place, so 16,666,667 ns prints as 16.7.
        return String.format(Locale.ROOT, "%.1f", ms);
    }

    private static double nanosToMs(long nanos) {
        // Divides as a double to keep the fraction of a millisecond.
        return nanos / (double) NANOS_PER_MILLISECOND;
    }
}
