package com.elrolia.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ElroLia {

    /** Content revisions of a chunk and its eight neighbours, in 3x3 order (dz outer, dx inner). */
    static final class ChunkContentStamp {
        private final int chunkX;
        private final int chunkZ;
        private final long[] revisions;

        private ChunkContentStamp(int chunkX, int chunkZ, long[] revisions) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.revisions = revisions;
        }
    }

    private final ConcurrentHashMap<Long, Block> blockOverrides = new ConcurrentHashMap<>(150000);
    private final ConcurrentHashMap<Long, Set<Long>> blockOverrideKeysByChunk = new ConcurrentHashMap<>(4096);
    /**
     * Volatile because the synchronized methods replace the whole map, while readers use it
     * without the lock.
     */
    private volatile ConcurrentHashMap<Long, WaterCells> dynamicWaterCells = new ConcurrentHashMap<>(8192);
    private final ConcurrentHashMap<Long, Tree> treeCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, PalmTree> palmTreeCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Cave> caveCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, LeafDecay> leafDecayBlocks = new ConcurrentHashMap<>(4096);
    private final PriorityQueue<LeafDecay> leafDecayQueue =
            new PriorityQueue<>(Comparator.comparingDouble(LeafDecay::decayAtSeconds));
    private final ArrayDeque<LeafDecayScan> leafDecayScans = new ArrayDeque<>();
    private final ConcurrentHashMap<Long, MeteorDebrisConnection> meteorDebrisGroundConnectionCache =
            new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Long> meteorDebrisTopologyVersionsByChunk = new ConcurrentHashMap<>(4096);
    private final Set<Long> eatenGrassBladeColumns = ConcurrentHashMap.newKeySet(32768);
    private final ConcurrentHashMap<Long, Long> walkGroundColumnVersions = new ConcurrentHashMap<>(16384);
    private final ConcurrentHashMap<Long, WalkGroundCacheEntry> walkGroundHeightCache = new ConcurrentHashMap<>(16384);

    /** Bounding box of changed block columns; {@code changed} is false when nothing was edited. */
    public record BlockEditResult(int minX, int minZ, int maxX, int maxZ, boolean changed) {
        private static final BlockEditResult UNCHANGED = new BlockEditResult(0, 0, 0, 0, false);

        public static BlockEditResult unchanged() {
            return UNCHANGED;
        }

        /**
         * When this result is unchanged, its zero placeholder bounds are discarded, not merged, so
         * (0,0) never widens the box.
         */
        public BlockEditResult include(int otherMinX, int otherMinZ, int otherMaxX, int otherMaxZ) {
            if (!changed) {
                return new BlockEditResult(otherMinX, otherMinZ, otherMaxX, otherMaxZ, true);
            }
            return new BlockEditResult(
                    Math.min(minX, otherMinX),
                    Math.min(minZ, otherMinZ),
                    Math.max(maxX, otherMaxX),
                    Math.max(maxZ, otherMaxZ),
                    true);
        }

        public BlockEditResult include(BlockEditResult other) {
            // A null or unchanged argument returns this instance untouched.
            if (other != null && other.changed()) {
                return include(other.minX(), other.minZ(), other.maxX(), other.maxZ());
            }
            return this;
        }
    }

    public record DynamicWaterCell(int x, int y, int z, int bits) {
        public DynamicWaterCell {
            // Y must lie in [-400, 64) and bits in 0..8. Those ranges are what let the restore
            // code narrow them to short and byte.
            if (y < -400 || y >= 64) {
                throw new IllegalArgumentException("Dynamic water Y is outside the world");
            }
            if (bits < 0 || bits > 8) {
                throw new IllegalArgumentException("Dynamic water bits must be between 0 and 8");
            }
        }
    }

    @FunctionalInterface
    public interface DynamicWaterColumnConsumer {
        void accept(int x, int z);
    }

    public static final class DynamicWaterSnapshotTooLargeException extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        private DynamicWaterSnapshotTooLargeException(String message) {
            super(message);
        }
    }

    private record DynamicWaterCoordinate(int x, int y, int z) {}

    /**
     * Each block is two world units wide. Flooring rounds negatives down, so 3.9 gives 1 and -0.1
     * gives -1, not 0.
     */
    public static int worldToBlock(float worldCoordinate) {
        return (int) Math.floor(worldCoordinate / 2.0f);
    }

    public static float blockToWorld(int blockCoordinate) {
        return blockCoordinate * 2.0f;
    }

    /**
     * The top face of a block, one block above its base, so blockY 0 gives 2.0.
     */
    public static float blockTopToWorld(int blockY) {
        return (blockY + 1.0f) * 2.0f;
    }

    /**
     * For example, block 3 has its centre at 7.0.
     */
    public static float blockCenterToWorld(int blockCoordinate) {
        return (blockCoordinate + 0.5f) * 2.0f;
    }

    public void pruneTransientCachesAround(int centerBlockX, int centerBlockZ, int retainRadiusBlocks) {
        // The radius never drops below 32 blocks, however small the request.
        int radius = Math.max(32, retainRadiusBlocks);

        // Tree cells are 9 blocks wide; two extra cells are retained beyond the block radius.
        int treeRadiusCells = Math.max(2, Math.ceilDiv(radius, 9) + 2);
        int centerTreeCellX = Math.floorDiv(centerBlockX, 9);
        int centerTreeCellZ = Math.floorDiv(centerBlockZ, 9);
        // Distances are Chebyshev distances (the larger axis difference), so each retained area is
        // a square around the centre.
        treeCache.keySet().removeIf(cellKey ->
                Math.max(Math.abs(unpackKeyX(cellKey) - centerTreeCellX),
                        Math.abs(unpackKeyZ(cellKey) - centerTreeCellZ)) > treeRadiusCells);

        // Palm cells are 15 blocks wide. A radius of 64 keeps ceilDiv(64, 15) + 2 = 7 cells each
        // way.
        int palmRadiusCells = Math.max(2, Math.ceilDiv(radius, 15) + 2);
        int centerPalmCellX = Math.floorDiv(centerBlockX, 15);
        int centerPalmCellZ = Math.floorDiv(centerBlockZ, 15);
        palmTreeCache.keySet().removeIf(cellKey ->
                Math.max(Math.abs(unpackKeyX(cellKey) - centerPalmCellX),
                        Math.abs(unpackKeyZ(cellKey) - centerPalmCellZ)) > palmRadiusCells);

        // Cave cells are 96 blocks wide. A radius of 64 keeps max(4, 1 + 3 + 1) = 5 cells each
        // way.
        int caveRadiusCells = Math.max(4,
                Math.ceilDiv(radius, 96) + 3 + 1);
        int centerCaveCellX = Math.floorDiv(centerBlockX, 96);
        int centerCaveCellZ = Math.floorDiv(centerBlockZ, 96);
        caveCache.keySet().removeIf(cellKey ->
                Math.max(Math.abs(unpackKeyX(cellKey) - centerCaveCellX),
                        Math.abs(unpackKeyZ(cellKey) - centerCaveCellZ)) > caveRadiusCells);

        // These keys are unpacked with the block-key helpers, not the column-key ones used for the
        // caches above.
        meteorDebrisGroundConnectionCache.keySet().removeIf(blockKey ->
                Math.max(Math.abs(unpackBlockKeyX(blockKey) - centerBlockX),
                        Math.abs(unpackBlockKeyZ(blockKey) - centerBlockZ)) > radius);

        // The concurrent set may be iterated while entries are removed. Only a successful remove
        // bumps a revision, so racing pruners bump each column once.
        for (long packedKey : eatenGrassBladeColumns) {
            int grassBladeX = unpackKeyX(packedKey);
            int grassBladeZ = unpackKeyZ(packedKey);
            if (Math.max(Math.abs(grassBladeX - centerBlockX),
                    Math.abs(grassBladeZ - centerBlockZ)) <= radius) {
                continue;
            }
            if (eatenGrassBladeColumns.remove(packedKey)) {
                // Evicting an eaten column changes the chunk's content, so its revision is bumped.
                bumpChunkContentVersionForBlock(grassBladeX, grassBladeZ);
            }
        }

        // Chunks are 16 blocks wide. A radius of 64 gives 88 blocks, so ceilDiv(88, 16) + 1 = 7
        // chunks are kept each way.
        int debrisVersionRadius = radius + 8 + 16;
        int debrisVersionChunkRadius = Math.ceilDiv(debrisVersionRadius, 16) + 1;
        int centerChunkX = Math.floorDiv(centerBlockX, 16);
        int centerChunkZ = Math.floorDiv(centerBlockZ, 16);
        meteorDebrisTopologyVersionsByChunk.keySet().removeIf(chunkKey ->
                Math.max(Math.abs(unpackKeyX(chunkKey) - centerChunkX),
                        Math.abs(unpackKeyZ(chunkKey) - centerChunkZ)) > debrisVersionChunkRadius);

        walkGroundColumnVersions.keySet().removeIf(columnKey ->
                Math.max(Math.abs(unpackKeyX(columnKey) - centerBlockX),
                        Math.abs(unpackKeyZ(columnKey) - centerBlockZ)) > radius);
        // Keyed by block key, unlike walkGroundColumnVersions just above, so it uses the block
        // unpackers.
        walkGroundHeightCache.keySet().removeIf(blockKey ->
                Math.max(Math.abs(unpackBlockKeyX(blockKey) - centerBlockX),
                        Math.abs(unpackBlockKeyZ(blockKey) - centerBlockZ)) > radius);
    }

    public int treeCacheCountForDiagnostics() {
        return treeCache.size();
    }

    public int caveCacheCountForDiagnostics() {
        return caveCache.size();
    }

    public int meteorDebrisGroundConnectionCacheCountForDiagnostics() {
        return meteorDebrisGroundConnectionCache.size();
    }

    public int meteorDebrisTopologyChunkCountForDiagnostics() {
        return meteorDebrisTopologyVersionsByChunk.size();
    }

    public int walkGroundCacheCountForDiagnostics() {
        return walkGroundHeightCache.size();
    }

    public long meteorDebrisTopologyVersionSumForDiagnostics() {
        long sum = 0L;
        for (long version : meteorDebrisTopologyVersionsByChunk.values()) {
            sum += version;
        }
        return sum;
    }

    public int dynamicWaterColumnCountForDiagnostics() {
        return dynamicWaterCells.size();
    }

    public int dynamicWaterCellCountForDiagnostics() {
        // Counts individual cells across all columns, whereas the method above counts columns.
        int cells = 0;
        for (WaterCells column : dynamicWaterCells.values()) {
            cells += column.ys().length;
        }
        return cells;
    }

    /**
     * Covers every column. It still throws if the water exceeds maxCells.
     */
    public List<DynamicWaterCell> snapshotDynamicWaterCells(int maxCells) {
        return snapshotDynamicWaterCells(
                Integer.MIN_VALUE,
                Integer.MIN_VALUE,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                maxCells);
    }

    /**
     * Runs under the same lock as the replace and prune methods, so it never interleaves with a
     * map swap. Cells are sorted by x, then z, then y, so two snapshots of the same water compare
     * equal as lists.
     */
    public synchronized List<DynamicWaterCell> snapshotDynamicWaterCells(int minX, int minZ,
                                                                         int maxX, int maxZ,
                                                                         int maxCells) {
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("Water snapshot bounds are inverted");
        }
        if (maxCells < 0) {
            throw new IllegalArgumentException("Water snapshot cell limit must not be negative");
        }
        // The initial capacity is capped at 1024, so a large limit does not preallocate a huge
        // list.
        List<DynamicWaterCell> result = new ArrayList<>(Math.min(maxCells, 1024));
        for (Map.Entry<Long, WaterCells> entry : dynamicWaterCells.entrySet()) {
            int x = unpackKeyX(entry.getKey());
            int z = unpackKeyZ(entry.getKey());
            if (x < minX || x > maxX || z < minZ || z > maxZ) {
                continue;
            }
            WaterCells column = entry.getValue();
            for (int i = 0; i < column.ys().length; i++) {
                // Exactly maxCells cells are allowed; the next cell throws instead of truncating.
                // With maxCells 0, any water in range throws.
                if (result.size() == maxCells) {
                    throw new DynamicWaterSnapshotTooLargeException(
                            "Dynamic water snapshot exceeds the " + maxCells + "-cell limit");
                }
                result.add(new DynamicWaterCell(
                        x, column.ys()[i], z, Byte.toUnsignedInt(column.bits()[i])));
            }
        }
        result.sort(Comparator
                .comparingInt(DynamicWaterCell::x)
                .thenComparingInt(DynamicWaterCell::z)
                .thenComparingInt(DynamicWaterCell::y));
        return List.copyOf(result);
    }

    public synchronized BlockEditResult replaceDynamicWaterCells(
            Collection<DynamicWaterCell> cells,
            int maxCells) {
        return replaceDynamicWaterCells(cells, maxCells, null);
    }

    public synchronized BlockEditResult replaceDynamicWaterCells(
            Collection<DynamicWaterCell> cells,
            int maxCells,
            DynamicWaterColumnConsumer changedColumnConsumer) {
        return replaceDynamicWaterCellsInRegion(
                Integer.MIN_VALUE,
                Integer.MIN_VALUE,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                cells,
                maxCells,
                changedColumnConsumer);
    }

    public synchronized BlockEditResult replaceDynamicWaterCellsInRegion(
            int minX, int minZ, int maxX, int maxZ,
            Collection<DynamicWaterCell> cells,
            int maxCells) {
        return replaceDynamicWaterCellsInRegion(minX, minZ, maxX, maxZ, cells, maxCells, null);
    }

    /**
     * Every check runs before the live map is touched. A null cell, a cell outside the region or a
     * duplicate coordinate therefore fails the whole call and leaves the water unchanged.
     */
    public synchronized BlockEditResult replaceDynamicWaterCellsInRegion(
            int minX, int minZ, int maxX, int maxZ,
            Collection<DynamicWaterCell> cells,
            int maxCells,
            DynamicWaterColumnConsumer changedColumnConsumer) {
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("Water restore bounds are inverted");
        }
        Objects.requireNonNull(cells, "cells");
        if (maxCells < 0) {
            throw new IllegalArgumentException("Water restore cell limit must not be negative");
        }
        // Checked up front on the collection size, before any cell is read.
        if (cells.size() > maxCells) {
            throw new IllegalArgumentException(
                    "Dynamic water snapshot exceeds the " + maxCells + "-cell limit");
        }

        Map<Long, List<DynamicWaterCell>> grouped = new HashMap<>();
        // Sized so that adding every cell does not trigger a rehash.
        Set<DynamicWaterCoordinate> unique = new HashSet<>(hashCapacity(cells.size()));
        for (DynamicWaterCell cell : cells) {
            Objects.requireNonNull(cell, "water cell");
            if (cell.x() < minX || cell.x() > maxX || cell.z() < minZ || cell.z() > maxZ) {
                throw new IllegalArgumentException("Dynamic water cell lies outside the restore region");
            }
            // Duplicates are detected on (x, y, z), so two cells differing only in bits still
            // count as a duplicate.
            if (!unique.add(new DynamicWaterCoordinate(cell.x(), cell.y(), cell.z()))) {
                throw new IllegalArgumentException("Dynamic water snapshot contains duplicate coordinate "
                        + cell.x() + "," + cell.y() + "," + cell.z());
            }
            // Cells are grouped per (x, z) column, the same key the live map uses.
            grouped.computeIfAbsent(key(cell.x(), cell.z()), ignored -> new ArrayList<>()).add(cell);
        }

        Map<Long, WaterCells> replacement = new HashMap<>(hashCapacity(grouped.size()));
        for (Map.Entry<Long, List<DynamicWaterCell>> entry : grouped.entrySet()) {
            List<DynamicWaterCell> columnCells = entry.getValue();
            // Cells are sorted by y, so the ys and bits arrays come out the same for any input
            // order.
            columnCells.sort(Comparator.comparingInt(DynamicWaterCell::y));
            short[] ys = new short[columnCells.size()];
            byte[] bits = new byte[columnCells.size()];
            for (int i = 0; i < columnCells.size(); i++) {
                DynamicWaterCell cell = columnCells.get(i);
                // Y and bits were range-checked by DynamicWaterCell, so the narrowing casts are safe.
                ys[i] = (short) cell.y();
                bits[i] = (byte) cell.bits();
            }
            replacement.put(entry.getKey(), new WaterCells(ys, bits));
        }

        // The volatile field is read once, so the change detection and the copy below both work
        // from one map.
        ConcurrentHashMap<Long, WaterCells> current = dynamicWaterCells;
        Set<Long> changedColumns = new HashSet<>();
        for (long columnKey : current.keySet()) {
            int x = unpackKeyX(columnKey);
            int z = unpackKeyZ(columnKey);
            // Every existing column in the region is a candidate, because a column missing from
            // the replacement is removed.
            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                changedColumns.add(columnKey);
            }
        }
        changedColumns.addAll(replacement.keySet());
        // Unchanged columns are dropped here. An in-region column absent from the replacement
        // compares against null and stays in the set as a removal.
        changedColumns.removeIf(columnKey -> waterCellsEqual(current.get(columnKey), replacement.get(columnKey)));
        if (changedColumns.isEmpty()) {
            return BlockEditResult.unchanged();
        }

        // A fresh map is built instead of editing the live one, so readers holding the old map
        // never see a half-applied restore.
        ConcurrentHashMap<Long, WaterCells> authoritative =
                new ConcurrentHashMap<>(hashCapacity(current.size() + replacement.size()));
        for (Map.Entry<Long, WaterCells> entry : current.entrySet()) {
            int x = unpackKeyX(entry.getKey());
            int z = unpackKeyZ(entry.getKey());
            // Columns outside the region carry over with their existing WaterCells objects.
            if (x < minX || x > maxX || z < minZ || z > maxZ) {
                authoritative.put(entry.getKey(), entry.getValue());
            }
        }
        authoritative.putAll(replacement);
        // The new map is published in one volatile write; readers see either the old or the new map.
        dynamicWaterCells = authoritative;

        BlockEditResult changed = BlockEditResult.unchanged();
        // Revisions are bumped and the consumer is called only after the new map is installed,
        // once per column whose contents differ. The result box spans only those columns.
        for (long columnKey : changedColumns) {
            int x = unpackKeyX(columnKey);
            int z = unpackKeyZ(columnKey);
            bumpChunkContentVersionForBlock(x, z);
            if (changedColumnConsumer != null) {
                changedColumnConsumer.accept(x, z);
            }
            changed = changed.include(x, z, x, z);
        }
        return changed;
    }

    /**
     * Removes every dynamic water column outside the given region and reports each removed column.
     * A new map is installed only when at least one column is removed.
     */
    public synchronized BlockEditResult pruneDynamicWaterCellsOutsideRegion(
            int minX, int minZ, int maxX, int maxZ,
            DynamicWaterColumnConsumer changedColumnConsumer) {
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("Water prune bounds are inverted");
        }
        ConcurrentHashMap<Long, WaterCells> current = dynamicWaterCells;
        Set<Long> removedColumns = new HashSet<>();
        for (long columnKey : current.keySet()) {
            int x = unpackKeyX(columnKey);
            int z = unpackKeyZ(columnKey);
            // Builds the removal set first so that, when nothing lies outside the region, the live
            // map is kept as is.
            if (x < minX || x > maxX || z < minZ || z > maxZ) {
                removedColumns.add(columnKey);
            }
        }
        if (removedColumns.isEmpty()) {
            return BlockEditResult.unchanged();
        }

        ConcurrentHashMap<Long, WaterCells> retained =
                new ConcurrentHashMap<>(hashCapacity(current.size() - removedColumns.size()));
        for (Map.Entry<Long, WaterCells> entry : current.entrySet()) {
            if (!removedColumns.contains(entry.getKey())) {
                retained.put(entry.getKey(), entry.getValue());
            }
        }
        // Replaced in one volatile write, like the restore path.
        dynamicWaterCells = retained;

        BlockEditResult changed = BlockEditResult.unchanged();
        for (long columnKey : removedColumns) {
            int x = unpackKeyX(columnKey);
            int z = unpackKeyZ(columnKey);
            bumpChunkContentVersionForBlock(x, z);
            if (changedColumnConsumer != null) {
                changedColumnConsumer.accept(x, z);
            }
            changed = changed.include(x, z, x, z);
        }
        return changed;
    }

    /**
     * Removes dynamic water columns inside the given region that also lie within the boss-instance
     * boundary, and reports each removed column.
     */
    public synchronized BlockEditResult clearDynamicWaterCellsInBossInstanceRegion(
            int minX, int minZ, int maxX, int maxZ,
            DynamicWaterColumnConsumer changedColumnConsumer) {
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("Boss-instance water clear bounds are inverted");
        }
        ConcurrentHashMap<Long, WaterCells> current = dynamicWaterCells;
        Set<Long> removedColumns = new HashSet<>();
        for (long columnKey : current.keySet()) {
            int x = unpackKeyX(columnKey);
            int z = unpackKeyZ(columnKey);
            // A column in the region but outside BossInstanceBoundary is kept.
            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ
                    && BossInstanceBoundary.containsBlockColumn(x, z)) {
                removedColumns.add(columnKey);
            }
        }
        if (removedColumns.isEmpty()) {
            return BlockEditResult.unchanged();
        }

        ConcurrentHashMap<Long, WaterCells> retained =
                new ConcurrentHashMap<>(hashCapacity(current.size() - removedColumns.size()));
        for (Map.Entry<Long, WaterCells> entry : current.entrySet()) {
            if (!removedColumns.contains(entry.getKey())) {
                retained.put(entry.getKey(), entry.getValue());
            }
        }
        dynamicWaterCells = retained;

        BlockEditResult changed = BlockEditResult.unchanged();
        for (long columnKey : removedColumns) {
            int x = unpackKeyX(columnKey);
            int z = unpackKeyZ(columnKey);
            bumpChunkContentVersionForBlock(x, z);
            if (changedColumnConsumer != null) {
                changedColumnConsumer.accept(x, z);
            }
            changed = changed.include(x, z, x, z);
        }
        return changed;
    }

    /**
     * Returns true when both are null or both are the same object. When exactly one is null, it
     * returns false.
     */
    private static boolean waterCellsEqual(WaterCells left, WaterCells right) {
        return left == right
                || left != null && right != null
                && Arrays.equals(left.ys(), right.ys())
                && Arrays.equals(left.bits(), right.bits());
    }

    public int leafDecayPendingCountForDiagnostics() {
        return leafDecayBlocks.size();
    }

    public int leafDecayQueueCountForDiagnostics() {
        // PriorityQueue is not thread-safe, so even the size read takes the queue's monitor.
        synchronized (leafDecayQueue) {
            return leafDecayQueue.size();
        }
    }

    public int leafDecayScanQueueCountForDiagnostics() {
        return leafDecayScans.size();
    }

    public int eatenGrassBladeColumnCountForDiagnostics() {
        return eatenGrassBladeColumns.size();
    }

    public int blockOverrideCountForDiagnostics() {
        return blockOverrides.size();
    }

    public int bossInstanceBlockOverrideCount() {
        return blockOverrides.size();
    }

    public int blockOverrideChunkCountForDiagnostics() {
        return blockOverrideKeysByChunk.size();
    }

    public int blockOverrideChunkIndexEntryCountForDiagnostics() {
        int count = 0;
        for (Set<Long> keys : blockOverrideKeysByChunk.values()) {
            count += keys.size();
        }
        return count;
    }

    /**
     * Records the content versions of a chunk and its eight neighbours, so a later check can tell
     * whether any of them changed since.
     */
    ChunkContentStamp captureChunkContentStamp(int chunkX, int chunkZ) {
        long[] revisions = new long[9];
        int index = 0;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                // Index order is (dz + 1) * 3 + (dx + 1), so the centre chunk sits at index 4.
                revisions[index++] = chunkContentVersion(chunkX + dx, chunkZ + dz);
            }
        }
        return new ChunkContentStamp(chunkX, chunkZ, revisions);
    }

    /**
     * It must walk neighbours in the same order as captureChunkContentStamp. A revision change in
     * any of the nine chunks makes the stamp stale.
     */
    boolean isChunkContentStampCurrent(ChunkContentStamp stamp) {
        int index = 0;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (chunkContentVersion(stamp.chunkX + dx, stamp.chunkZ + dz)
                        != stamp.revisions[index++]) {
                    return false;
                }
            }
        }
        return true;
    }
}
