/*
 * Holds at most one pending water update per cell in a map, mirrored by a priority queue ordered
 * by due time and then insertion sequence. Block changes enter through enqueue as block-changed
 * entries due one water tick later. drain pops due entries up to a budget: a block-changed entry
 * schedules immediate cell ticks for neighbouring water cells, and a cell tick runs through the
 * world, which may schedule follow-ups one tick later and report new sources. Merging leaves the
 * old queue entry in place, and drain discards any queue entry that is no longer the map's current
 * one. Each entry carries an author id through to reported sources.
 */
package com.elrolia.engine;

import com.elrolia.world.ElroLia;

import java.util.HashMap;
import java.util.PriorityQueue;

/** Deterministic, throttled water movement ticks scheduled from block changes. */
public final class WaterFlowScheduler {
    /**
     * Caps distinct pending cells; overridable through a system property, and merges into already
     * pending cells ignore it.
     */
    private static final int MAX_PENDING_WATER_TICKS =
        Integer.getInteger("elrolia.waterFlow.maxPendingTicks", 8192);
    private static final int KIND_BLOCK_CHANGED = 0;
    /**
     * When two kinds merge for one cell, block-changed wins.
     */
    private static final int KIND_CELL_TICK = 1;

    @FunctionalInterface
    public interface SourceCreated {
        void created(int x, int y, int z, long authorUserId);
    }

    /**
     * The map holds the current entry per cell; the queue can also hold superseded ones.
     */
    private final HashMap<Long, Entry> entriesByCell = new HashMap<>();
    private final PriorityQueue<Entry> queue = new PriorityQueue<>(Entry::compareByDue);
    /**
     * Breaks due-time ties by insertion order, so drain order is deterministic.
     */
    private long nextSequence;

    public void clear() {
        entriesByCell.clear();
        queue.clear();
    }

    public void enqueueIfNeeded(ElroLia world, int x, int y, int z, double nowSeconds) {
        enqueueIfNeeded(world, x, y, z, nowSeconds, 0L);
    }

    public void enqueueIfNeeded(ElroLia world, int x, int y, int z,
                                double nowSeconds, long authorUserId) {
        // Only cells the world reports as able to flow after a block removal are scheduled.
        if (world == null || !world.canWaterFlowFromBlockRemoval(x, y, z)) {
            return;
        }
        enqueue(x, y, z, nowSeconds, authorUserId);
    }

    public void enqueue(int x, int y, int z, double nowSeconds) {
        enqueue(x, y, z, nowSeconds, 0L);
    }

    public void enqueue(int x, int y, int z, double nowSeconds, long authorUserId) {
        add(x, y, z, nowSeconds + ElroLia.WATER_TICK_SECONDS, KIND_BLOCK_CHANGED, authorUserId);
    }

    public int drain(ElroLia world, int maxCellTicks, double nowSeconds) {
        return drain(world, null, maxCellTicks, nowSeconds, null);
    }

    public int drain(ElroLia world, int maxCellTicks, double nowSeconds,
                     SourceCreated sourceCreated) {
        return drain(world, null, maxCellTicks, nowSeconds, sourceCreated);
    }

    int drain(ElroLia world,
              ChunkRebuildAccumulator rebuilds,
              int maxCellTicks,
              double nowSeconds) {
        return drain(world, rebuilds, maxCellTicks, nowSeconds, null);
    }

    private int drain(ElroLia world,
                      ChunkRebuildAccumulator rebuilds,
                      int maxCellTicks,
                      double nowSeconds,
                      SourceCreated sourceCreated) {
        // A zero or negative budget processes nothing.
        if (world == null || maxCellTicks <= 0 || queue.isEmpty()) {
            return 0;
        }
        int processed = 0;
        while (processed < maxCellTicks && !queue.isEmpty()) {
            Entry head = queue.peek();
            // The queue is ordered by due time, so the first entry not yet due ends the pass.
            if (head.dueSeconds > nowSeconds) {
                break;
            }
            queue.remove();
            // Skip queue entries superseded by a later merge for the same cell.
            if (entriesByCell.get(head.cellKey) != head) {
                // Skipped stale entries do not count against the budget.
                continue;
            }
            // Removed before processing so the world's callbacks can schedule this same cell again
            // as a fresh entry.
            entriesByCell.remove(head.cellKey);
            if (head.kind == KIND_BLOCK_CHANGED) {
                // Neighbour ticks are due now, so they can run in this same drain if budget
                // remains.
                world.forEachWaterCellNeighboring(
                    head.x, head.y, head.z,
                    (x, y, z, bits) -> add(x, y, z, nowSeconds, KIND_CELL_TICK,
                        head.authorUserId)
                );
            } else {
                // Follow-ups are due one tick later, so flow advances one step per tick.
                ElroLia.WaterTickFollowUps followUps =
                    (x, y, z) -> add(x, y, z, nowSeconds + ElroLia.WATER_TICK_SECONDS, KIND_CELL_TICK,
                        head.authorUserId);
                ElroLia.WaterSourceCreated reportSource = sourceCreated == null
                    ? null
                    : (x, y, z) -> sourceCreated.created(x, y, z, head.authorUserId);
                ElroLia.WaterFlowResult result = world.tickWaterCell(head.x, head.y, head.z, followUps,
                    reportSource);
                // Only the package-private overload supplies a rebuild accumulator; the public
                // overloads pass null.
                if (result.changed() && rebuilds != null) {
                    rebuilds.addBlockRegion(result.minX(), result.minZ(), result.maxX(), result.maxZ());
                }
            }
            // Counts executed entries only; a budget of 5 runs at most 5.
            processed++;
        }
        return processed;
    }

    public int pendingSeedCountForDiagnostics() {
        return entriesByCell.size();
    }

    /** Package-private diagnostics access to the pending-entry cap. */
    int maxPendingSeedsForDiagnostics() {
        return MAX_PENDING_WATER_TICKS;
    }

    /** Diagnostics probe: whether any pending entry lies in the given column. */
    boolean pendingIncludesColumnForDiagnostics(int x, int z) {
        // Linear scan over every pending entry.
        for (Entry entry : entriesByCell.values()) {
            if (entry.x == x && entry.z == z) {
                return true;
            }
        }
        return false;
    }

    private void add(int x, int y, int z, double dueSeconds, int kind, long authorUserId) {
        long cellKey = cellKey(x, y, z);
        Entry existing = entriesByCell.get(cellKey);
        if (existing != null) {
            // A block-changed entry is never downgraded to a cell tick by a later merge.
            int mergedKind = existing.kind == KIND_BLOCK_CHANGED || kind == KIND_BLOCK_CHANGED
                ? KIND_BLOCK_CHANGED
                : KIND_CELL_TICK;
            double mergedDue = Math.min(existing.dueSeconds, dueSeconds);
            // Nothing changes unless the kind upgrades, the due time moves earlier or a positive
            // author fills a missing one. Example: a cell tick due at 3.0 with author 0 meeting
            // one due at 3.5 with author 7 becomes a new entry due at 3.0 with author 7.
            if (mergedKind == existing.kind
                && mergedDue >= existing.dueSeconds
                && (existing.authorUserId > 0L || authorUserId <= 0L)) {
                return;
            }
            // The first positive author is kept.
            long mergedAuthorUserId = existing.authorUserId > 0L ? existing.authorUserId : authorUserId;
            Entry merged = new Entry(cellKey, x, y, z, mergedDue, nextSequence++, mergedKind, mergedAuthorUserId);
            entriesByCell.put(cellKey, merged);
            queue.add(merged);
            return;
        }
        // The cap only refuses new cells; the update is dropped without notice.
        if (entriesByCell.size() >= MAX_PENDING_WATER_TICKS) {
            return;
        }
        Entry entry = new Entry(cellKey, x, y, z, dueSeconds, nextSequence++, kind, authorUserId);
        entriesByCell.put(cellKey, entry);
        queue.add(entry);
    }

    private static long cellKey(int x, int y, int z) {
        // x and z keep their low 26 bits and y + 400 keeps 12 bits, packed as x in bits 38-63, z
        // in bits 12-37 and y in bits 0-11. Distinct keys need y between -400 and 3695; x or z
        // values that differ by a multiple of 2^26 share a key.
        long packedX = x & 0x3FF_FFFFL;
        long packedZ = z & 0x3FF_FFFFL;
        // Offset y so negative heights fit the 12-bit field.
        long packedY = (y + 400) & 0xFFFL;
        return (packedX << 38) | (packedZ << 12) | packedY;
    }

    private record Entry(long cellKey,
                         int x,
                         int y,
                         int z,
                         double dueSeconds,
                         long sequence,
                         int kind,
                         long authorUserId) {
        /**
         * Earlier due time first; equal times fall back to the insertion sequence.
         */
        private static int compareByDue(Entry a, Entry b) {
            int byTime = Double.compare(a.dueSeconds, b.dueSeconds);
            if (byTime != 0) {
                return byTime;
            }
            return Long.compare(a.sequence, b.sequence);
        }
    }
}
