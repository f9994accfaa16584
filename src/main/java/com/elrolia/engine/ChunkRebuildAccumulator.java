/*
 * Collects chunks touched by block edits into a set, so a chunk edited many times is rebuilt once,
 * and hands a limited number of them to a scheduler on each call. When all pending chunks fit in
 * the limit they are all drained in set order. Otherwise it keeps a bounded list of the chunks
 * nearest to a given world position, sorts only that list, and removes and schedules those chunks
 * nearest first. The key, distance and order helpers encode a chunk pair as one long and rank
 * candidates by squared chunk distance, with the key breaking ties.
 */
package com.elrolia.engine;

import com.elrolia.world.ChunkManager;
import com.elrolia.world.ElroLia;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Deduplicates edited chunks and services the nearest slice per frame without fully
 * sorting large player edits.
 */
final class ChunkRebuildAccumulator {
    private static final int EXPECTED_FRAME_DIRTY_CHUNKS = 256;

    /**
     * Keys are chunk coordinates packed by key(); because this is a set, repeated edits to one
     * chunk collapse into a single entry.
     */
    private final Set<Long> dirtyChunks = new HashSet<>(EXPECTED_FRAME_DIRTY_CHUNKS);
    /**
     * Reused selection buffers that only grow; entries at or beyond the current selected count are
     * left over from earlier calls.
     */
    private long[] nearestKeys = new long[0];
    private int[] nearestDistances = new int[0];

    /**
     * Empty or inverted ranges are ignored; chunk indexes use floor division, so block -1 maps to
     * chunk -1 rather than 0.
     */
    void addBlockRegion(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) return;
        // Widen by one block so neighbouring chunks sharing the edited border are rebuilt too.
        int minChunkX = chunkAtBlock(minBlockX - 1);
        int maxChunkX = chunkAtBlock(maxBlockX + 1);
        int minChunkZ = chunkAtBlock(minBlockZ - 1);
        int maxChunkZ = chunkAtBlock(maxBlockZ + 1);
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                dirtyChunks.add(key(chunkX, chunkZ));
            }
        }
    }

    /**
     * Returns 0 and leaves the pending set untouched when the world or chunk manager is null, so
     * those chunks are scheduled on a later call.
     */
    int flush(ElroLia world, ChunkManager chunkManager, float centerWorldX, float centerWorldZ, int maxChunks) {
        if (dirtyChunks.isEmpty() || world == null || chunkManager == null) return 0;
        return drain(centerWorldX, centerWorldZ, maxChunks,
            (chunkX, chunkZ) -> chunkManager.rebuildChunkAsync(world, chunkX, chunkZ));
    }

    /**
     * Removes and counts chunks exactly as flush would, but with no scheduler, so nothing is
     * rebuilt.
     */
    int drainForDiagnostics(float centerWorldX, float centerWorldZ, int maxChunks) {
        return drain(centerWorldX, centerWorldZ, maxChunks, null);
    }

    private int drain(float centerWorldX, float centerWorldZ, int maxChunks, ChunkScheduler scheduler) {
        if (dirtyChunks.isEmpty() || maxChunks <= 0) return 0;
        // If everything fits there is no distance ordering at all; the whole set is drained in
        // hash iteration order.
        if (dirtyChunks.size() <= maxChunks) {
            int scheduled = 0;
            for (Iterator<Long> iterator = dirtyChunks.iterator(); iterator.hasNext(); ) {
                long key = iterator.next();
                iterator.remove();
                if (scheduler != null) scheduler.schedule(chunkX(key), chunkZ(key));
                scheduled++;
            }
            return scheduled;
        }

        // Only the chosen chunks are sorted, which costs far less than sorting the whole set when
        // an edit leaves many chunks dirty.
        int selectedCount = selectNearestDirtyChunks(centerWorldX, centerWorldZ, maxChunks);
        sortSelectedNearestChunks(selectedCount);
        int scheduled = 0;
        for (int i = 0; i < selectedCount; i++) {
            long key = nearestKeys[i];
            dirtyChunks.remove(key);
            if (scheduler != null) scheduler.schedule(chunkX(key), chunkZ(key));
            scheduled++;
        }
        return scheduled;
    }

    int dirtyChunkCountForDiagnostics() { return dirtyChunks.size(); }

    boolean hasDirtyChunkForBlock(int blockX, int blockZ) {
        return dirtyChunks.contains(key(chunkAtBlock(blockX), chunkAtBlock(blockZ)));
    }

    boolean hasDirtyChunkForDiagnostics(int chunkX, int chunkZ) {
        return dirtyChunks.contains(key(chunkX, chunkZ));
    }

    /**
     * Because this is only reached when the set is larger than maxChunks, the fill phase always
     * fills all maxChunks slots, and afterwards a chunk replaces the current farthest entry only
     * if it ranks better.
     */
    private int selectNearestDirtyChunks(float centerWorldX, float centerWorldZ, int maxChunks) {
        ensureNearestCapacity(maxChunks);
        int centerChunkX = chunkAtBlock(ElroLia.worldToBlock(centerWorldX));
        int centerChunkZ = chunkAtBlock(ElroLia.worldToBlock(centerWorldZ));
        int selectedCount = 0;
        int farthestIndex = -1;
        for (long key : dirtyChunks) {
            int distanceSquared = distanceSquared(key, centerChunkX, centerChunkZ);
            if (selectedCount < maxChunks) {
                nearestKeys[selectedCount] = key;
                nearestDistances[selectedCount] = distanceSquared;
                if (farthestIndex < 0
                        || isWorseCandidate(distanceSquared, key, nearestDistances[farthestIndex], nearestKeys[farthestIndex])) {
                    farthestIndex = selectedCount;
                }
                selectedCount++;
            } else if (farthestIndex >= 0
                    && isBetterCandidate(distanceSquared, key, nearestDistances[farthestIndex], nearestKeys[farthestIndex])) {
                // After a replacement the farthest entry is found again by a linear scan of the
                // selected slots.
                nearestKeys[farthestIndex] = key;
                nearestDistances[farthestIndex] = distanceSquared;
                farthestIndex = farthestSelectedIndex(selectedCount);
            }
        }
        return selectedCount;
    }

    /**
     * An insertion sort that puts the nearest chunk first; chunks at equal distance are ordered by
     * smaller key.
     */
    private void sortSelectedNearestChunks(int selectedCount) {
        for (int i = 1; i < selectedCount; i++) {
            long key = nearestKeys[i];
            int distance = nearestDistances[i];
            int j = i - 1;
            while (j >= 0 && isBetterCandidate(distance, key, nearestDistances[j], nearestKeys[j])) {
                nearestKeys[j + 1] = nearestKeys[j];
                nearestDistances[j + 1] = nearestDistances[j];
                j--;
            }
            nearestKeys[j + 1] = key;
            nearestDistances[j + 1] = distance;
        }
    }

    private int farthestSelectedIndex(int selectedCount) {
        int farthestIndex = 0;
        for (int i = 1; i < selectedCount; i++) {
            if (isWorseCandidate(nearestDistances[i], nearestKeys[i], nearestDistances[farthestIndex], nearestKeys[farthestIndex])) {
                farthestIndex = i;
            }
        }
        return farthestIndex;
    }

    private void ensureNearestCapacity(int maxChunks) {
        if (nearestKeys.length >= maxChunks) return;
        nearestKeys = new long[maxChunks];
        nearestDistances = new int[maxChunks];
    }

    /**
     * Distance and key together give a strict total order, so selection and scheduling order do
     * not depend on set iteration; for example, two candidates at distance 4 with keys 5 and 9
     * rank key 5 first.
     */
    private static boolean isBetterCandidate(int distance, long key, int otherDistance, long otherKey) {
        return distance < otherDistance || (distance == otherDistance && key < otherKey);
    }

    private static boolean isWorseCandidate(int distance, long key, int otherDistance, long otherKey) {
        return distance > otherDistance || (distance == otherDistance && key > otherKey);
    }

    private static int chunkAtBlock(int blockCoordinate) {
        return Math.floorDiv(blockCoordinate, ElroLia.CHUNK_SIZE);
    }

    /**
     * chunkX goes in the high 32 bits and chunkZ, masked, in the low 32; for example (1, -1)
     * becomes 0x00000001FFFFFFFF.
     */
    private static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ ((long) chunkZ & 0xFFFFFFFFL);
    }

    /**
     * An arithmetic shift restores the sign of chunkX, and the int cast in chunkZ keeps the low 32
     * bits, so negative coordinates round-trip.
     */
    private static int chunkX(long key) {
        return (int) (key >> 32);
    }

    private static int chunkZ(long key) {
        return (int) key;
    }

    /**
     * Measured in whole chunks from the chunk holding the centre position, not in world units.
     */
    private static int distanceSquared(long key, int centerChunkX, int centerChunkZ) {
        int dx = chunkX(key) - centerChunkX;
        int dz = chunkZ(key) - centerChunkZ;
        return dx * dx + dz * dz;
    }

    private interface ChunkScheduler {
        void schedule(int chunkX, int chunkZ);
    }
}
