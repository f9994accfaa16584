package com.elrolia.world;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ElroLia {
    @FunctionalInterface
    public interface WaterTickFollowUps {
        void schedule(int x, int y, int z);
    }

    @FunctionalInterface
    public interface WaterSourceCreated {
        void created(int x, int y, int z);
    }

    @FunctionalInterface
    public interface WaterCellVisitor {
        void visit(int x, int y, int z, int bits);
    }

    /**
     * Parallel arrays for the four horizontal neighbours (+x, -x, +z, -z); index i selects the
     * same direction in both.
     */
    private static final int[] WATER_FLOW_DIRECTION_X = new int[]{1, -1, 0, 0};
    private static final int[] WATER_FLOW_DIRECTION_Z = new int[]{0, 0, 1, -1};
    private static final ThreadLocal<WaterTickScratch> WATER_TICK_SCRATCH = ThreadLocal.withInitial(WaterTickScratch::new);

    private final ConcurrentHashMap<Long, Block> blockOverrides = new ConcurrentHashMap<>(150_000);
    /**
     * Keyed by column key(x, z); each value holds that column's water cells by height.
     */
    private volatile ConcurrentHashMap<Long, WaterCells> dynamicWaterCells = new ConcurrentHashMap<>(8192);
    private final ConcurrentHashMap<Long, LeafDecay> leafDecayBlocks = new ConcurrentHashMap<>(4096);
    private final PriorityQueue<LeafDecay> leafDecayQueue = new PriorityQueue<>(Comparator.comparingDouble(LeafDecay::decayAtSeconds));
    private final ArrayDeque<LeafDecayScan> leafDecayScans = new ArrayDeque<>();
    private final Set<Long> leafDecayScanRoots = new HashSet<>();
    private volatile InstanceTerrainOverlay instanceTerrainOverlay = InstanceTerrainOverlay.inactive();
    private volatile boolean restrictWaterFlowToBossInstance;

    /**
     * Per-thread buffers reused on every spread, so this code is not reentrant on one thread.
     */
    private static final class WaterTickScratch {
        private final ArrayDeque<Long> queue = new ArrayDeque<>();
        private final HashSet<Long> visited = new HashSet<>();
        private final int[] slopeDistances = new int[WATER_FLOW_DIRECTION_X.length];
    }

    private record LeafDecay(int x, int y, int z, double decayAtSeconds) {
    }

    private static final class LeafDecayScan {
        private final int originX;
        private final int originY;
        private final int originZ;
        private final double nowSeconds;
        private int cursorX;
        private int cursorY;
        private int cursorZ;
        private boolean done;

        private LeafDecayScan(int originX, int originY, int originZ, double nowSeconds) {
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
            this.nowSeconds = nowSeconds;
            this.cursorX = originX - 8;
            this.cursorY = originY - 8;
            this.cursorZ = originZ - 8;
        }

        private boolean done() {
            return done;
        }

        /**
         * Walks a 17 x 17 x 17 cube centred on the origin, x fastest, then z, then y, 4913 cells
         * in all.
         */
        private void advance() {
            cursorX++;
            if (cursorX <= originX + 8) return;
            cursorX = originX - 8;
            cursorZ++;
            if (cursorZ <= originZ + 8) return;
            cursorZ = originZ - 8;
            cursorY++;
            if (cursorY > originY + 8) {
                done = true;
            }
        }
    }

    public LeafDecayResult updateLeafDecay(double nowSeconds) {
        processQueuedLeafDecayScans();
        boolean changed = false;
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        // At most one leaf turns to air per call, but skipped stale or still-supported entries
        // don't count, so one call may drain many of them until a real decay happens or the head
        // isn't due yet.
        for (int removed = 0; removed < 1; ) {
            final LeafDecay leaf;
            // Only peek and remove hold the queue lock; the block checks and writes run outside
            // it.
            synchronized (leafDecayQueue) {
                leaf = leafDecayQueue.peek();
                if (leaf == null || leaf.decayAtSeconds() > nowSeconds) break;
                leafDecayQueue.remove();
            }
            if (leaf.decayAtSeconds() > nowSeconds) continue;
            // The two-argument remove succeeds only while the map still holds an equal record
            // (same cell and time), so queue entries superseded by a later schedule are dropped
            // here.
            if (!leafDecayBlocks.remove(blockKey(leaf.x(), leaf.y(), leaf.z()), leaf)) continue;
            if (!blockAt(leaf.x(), leaf.y(), leaf.z()).isLeaves()) continue;
            if (hasConnectedWoodSupport(leaf.x(), leaf.y(), leaf.z())) continue;
            putBlockOverride(leaf.x(), leaf.y(), leaf.z(), Block.AIR);
            scheduleLeafDecayNeighbors(leaf.x(), leaf.y(), leaf.z(), nowSeconds);
            changed = true;
            minX = Math.min(minX, leaf.x());
            minZ = Math.min(minZ, leaf.z());
            maxX = Math.max(maxX, leaf.x());
            maxZ = Math.max(maxZ, leaf.z());
            removed++;
        }
        return changed ? new LeafDecayResult(minX, minZ, maxX, maxZ, true) : LeafDecayResult.unchanged();
    }

    private void processQueuedLeafDecayScans() {
        int processed = 0;
        // At most 256 cells are examined per call, shared across scans in FIFO order; an
        // unfinished scan stays at the head for the next call.
        while (processed < 256 && !leafDecayScans.isEmpty()) {
            LeafDecayScan scan = leafDecayScans.peekFirst();
            while (processed < 256 && !scan.done()) {
                // Cells outside the world's height range [-400, 64) are skipped but still count
                // toward the budget.
                if (scan.cursorY >= -400 && scan.cursorY < 64 && blockAt(scan.cursorX, scan.cursorY, scan.cursorZ).isLeaves()) {
                    double distance = Math.sqrt(
                            square(scan.cursorX - scan.originX)
                                    + square(scan.cursorY - scan.originY)
                                    + square(scan.cursorZ - scan.originZ)
                    );
                    scheduleLeafDecayBlock(scan.cursorX, scan.cursorY, scan.cursorZ, distance, scan.nowSeconds);
                }
                scan.advance();
                processed++;
            }
            if (!scan.done()) {
                break;
            }
            // Removing the root lets the same origin be queued again.
            leafDecayScans.removeFirst();
            leafDecayScanRoots.remove(blockKey(scan.originX, scan.originY, scan.originZ));
        }
    }

    public WaterFlowResult tickWaterCell(int x, int y, int z, WaterTickFollowUps followUps) {
        return tickWaterCell(x, y, z, followUps, null);
    }

    // Water bits: -1 means no water, 0 is a source, bit 8 marks falling water, the low three bits hold the flow level.
    public WaterFlowResult tickWaterCell(int x, int y, int z, WaterTickFollowUps followUps, WaterSourceCreated sourceCreated) {
        // While restricted, water outside the boss instance columns is frozen.
        if (restrictWaterFlowToBossInstance && !BossInstanceBoundary.containsBlockColumn(x, z)) {
            return WaterFlowResult.unchanged();
        }
        int bits = waterBitsAt(x, y, z);
        if (bits == -1) {
            return WaterFlowResult.unchanged();
        }
        boolean changed = false;
        int minX = x;
        int maxX = x;
        int minZ = z;
        int maxZ = z;
        // Only dynamic non-source cells are recomputed; sources and static water keep their bits.
        if (bits != 0 && dynamicWaterBitsAt(x, y, z) != -1) {
            int recomputed = computeFlowingWaterBits(x, y, z);
            if (recomputed != bits) {
                scheduleWaterTicksAround(x, y, z, followUps);
                if (recomputed == -1) {
                    removeDynamicWaterCell(x, y, z);
                    return new WaterFlowResult(x, z, x, z, true);
                }
                setDynamicWaterCell(x, y, z, recomputed);
                if (recomputed == 0 && sourceCreated != null) {
                    sourceCreated.created(x, y, z);
                }
                followUps.schedule(x, y, z);
                bits = recomputed;
                changed = true;
            }
        }

        int belowY = y - 1;
        // Below the world floor there is never water.
        int belowBits = belowY >= -400 ? waterBitsAt(x, belowY, z) : -1;
        // Water may fall into open air or into flowing water, but never onto a source (0) or a
        // plain falling cell (8). When it falls, the cell does not also spread sideways.
        boolean belowAcceptsStream = belowY >= -400
                && (belowBits == -1 ? canWaterFlowInto(x, belowY, z) : belowBits != 0 && belowBits != 8);
        if (belowAcceptsStream) {
            setDynamicWaterCell(x, belowY, z, 8);
            followUps.schedule(x, belowY, z);
            return new WaterFlowResult(minX, minZ, maxX, maxZ, true);
        }

        // Sideways spread happens only from a source or above a floor that is neither water nor
        // open to falling.
        if (bits == 0 || belowBits == -1) {
            // Falling water restarts at level 1; flowing water weakens by one per step, e.g. level
            // 3 spreads as 4, and level 7 would give 8 and stops.
            int spreadLevel = (bits & 8) != 0 ? 1 : waterLevelOf(bits) + 1;
            if (spreadLevel <= 7 && spreadWaterToSides(x, y, z, spreadLevel, followUps)) {
                changed = true;
                minX = x - 1;
                maxX = x + 1;
                minZ = z - 1;
                maxZ = z + 1;
            }
        }
        return changed ? new WaterFlowResult(minX, minZ, maxX, maxZ, true) : WaterFlowResult.unchanged();
    }

    private int computeFlowingWaterBits(int x, int y, int z) {
        int bestNeighborLevel = Integer.MAX_VALUE;
        int adjacentSources = 0;
        for (int i = 0; i < WATER_FLOW_DIRECTION_X.length; i++) {
            int neighborBits = waterBitsAt(x + WATER_FLOW_DIRECTION_X[i], y, z + WATER_FLOW_DIRECTION_Z[i]);
            if (neighborBits == -1) continue;
            if (neighborBits == 0) {
                adjacentSources++;
            }
            // Falling neighbours feed like level 0, as sources do. No water neighbour leaves
            // MAX_VALUE, which drops the cell below.
            int effectiveLevel = (neighborBits & 8) != 0 ? 0 : waterLevelOf(neighborBits);
            bestNeighborLevel = Math.min(bestNeighborLevel, effectiveLevel);
        }
        // Two adjacent sources over a source or a solid floor form a new source.
        if (adjacentSources >= 2) {
            int belowBits = y - 1 >= -400 ? waterBitsAt(x, y - 1, z) : -1;
            // Below the floor blockAt reports AIR, so no source forms there.
            if (belowBits == 0 || blockAt(x, y - 1, z).isSolid()) {
                return 0;
            }
        }
        if (y + 1 < 64 && waterBitsAt(x, y + 1, z) != -1) {
            return 8;
        }
        if (bestNeighborLevel >= 7) {
            return -1;
        }
        // One weaker than the best neighbour, e.g. a level 2 neighbour gives level 3.
        return bestNeighborLevel + 1;
    }

    private boolean spreadWaterToSides(int x, int y, int z, int spreadLevel, WaterTickFollowUps followUps) {
        // The scratch array is shared per thread, so followUps.schedule must only enqueue; ticking
        // water synchronously from it on this thread would overwrite slopeDistances while the
        // second loop still reads it.
        WaterTickScratch scratch = WATER_TICK_SCRATCH.get();
        int[] slopeDistances = scratch.slopeDistances;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < WATER_FLOW_DIRECTION_X.length; i++) {
            int sideX = x + WATER_FLOW_DIRECTION_X[i];
            int sideZ = z + WATER_FLOW_DIRECTION_Z[i];
            if (!canReceiveSideSpread(sideX, y, sideZ, spreadLevel)) {
                slopeDistances[i] = -1;
                continue;
            }
            int distance = isWaterHoleBelow(sideX, y, sideZ)
                    ? 0
                    : slopeDistanceToHole(scratch, sideX, y, sideZ, x, z);
            slopeDistances[i] = distance;
            bestDistance = Math.min(bestDistance, distance);
        }

        boolean changed = false;
        // Every side tied for the shortest distance gets water. If no hole is within reach, all
        // eligible sides hold MAX_VALUE and all of them receive water; sides marked -1 are never
        // filled.
        for (int i = 0; i < WATER_FLOW_DIRECTION_X.length; i++) {
            if (slopeDistances[i] < 0 || slopeDistances[i] != bestDistance) continue;
            int sideX = x + WATER_FLOW_DIRECTION_X[i];
            int sideZ = z + WATER_FLOW_DIRECTION_Z[i];
            setDynamicWaterCell(sideX, y, sideZ, spreadLevel);
            followUps.schedule(sideX, y, sideZ);
            changed = true;
        }
        return changed;
    }

    private boolean canReceiveSideSpread(int x, int y, int z, int spreadLevel) {
        int existing = waterBitsAt(x, y, z);
        if (existing != -1) {
            // Existing water is overwritten only when it is flowing and strictly weaker than the
            // incoming level.
            return existing != 0
                    && (existing & 8) == 0
                    && waterLevelOf(existing) > spreadLevel;
        }
        return canWaterFlowInto(x, y, z);
    }

    private boolean isWaterHoleBelow(int x, int y, int z) {
        int belowY = y - 1;
        if (belowY < -400) return false;
        // Any water below counts as a hole, sources included.
        return waterBitsAt(x, belowY, z) != -1 || canWaterFlowInto(x, belowY, z);
    }

    private int slopeDistanceToHole(WaterTickScratch scratch, int startX, int y, int startZ, int originX, int originZ) {
        ArrayDeque<Long> queue = scratch.queue;
        HashSet<Long> visited = scratch.visited;
        queue.clear();
        visited.clear();
        visited.add(key(originX, originZ));
        long startKey = key(startX, startZ);
        visited.add(startKey);
        queue.addLast(startKey);
        // Breadth-first search on the xz plane at this height, at most 3 steps out from the start
        // cell. The origin is pre-marked visited so the search never paths back through the
        // spreading cell.
        for (int depth = 1; !queue.isEmpty() && depth < 4; depth++) {
            int cellsAtDepth = queue.size();
            for (int cell = 0; cell < cellsAtDepth; cell++) {
                long cellKey = queue.removeFirst();
                int cellX = unpackKeyX(cellKey);
                int cellZ = unpackKeyZ(cellKey);
                for (int i = 0; i < WATER_FLOW_DIRECTION_X.length; i++) {
                    int nextX = cellX + WATER_FLOW_DIRECTION_X[i];
                    int nextZ = cellZ + WATER_FLOW_DIRECTION_Z[i];
                    long nextKey = key(nextX, nextZ);
                    if (!visited.add(nextKey) || !canWaterPassThroughAt(nextX, y, nextZ)) continue;
                    if (isWaterHoleBelow(nextX, y, nextZ)) {
                        return depth;
                    }
                    queue.addLast(nextKey);
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    private boolean canWaterPassThroughAt(int x, int y, int z) {
        int bits = waterBitsAt(x, y, z);
        if (bits != -1) {
            // Sources block the hole search; flowing and falling water let it pass.
            return bits != 0;
        }
        return canWaterFlowInto(x, y, z);
    }

    /**
     * Only air or flowers inside the height range, outside spawn protection and, when restricted,
     * inside the boss instance columns.
     */
    private boolean canWaterFlowInto(int x, int y, int z) {
        if (y < -400 || y >= 64
                || (restrictWaterFlowToBossInstance && !BossInstanceBoundary.containsBlockColumn(x, z))
                || SpawnProtection.containsCell(x, y, z)) {
            return false;
        }
        Block block = blockAt(x, y, z);
        return block == Block.AIR || block.isFlower();
    }

    public boolean canCollectWaterSource(int x, int y, int z) {
        return y >= -400 && y < 64 && !SpawnProtection.containsCell(x, y, z) && waterBitsAt(x, y, z) == 0;
    }

    public synchronized boolean collectWaterSource(int x, int y, int z) {
        if (!canCollectWaterSource(x, y, z)) {
            return false;
        }
        // The dynamic cell must go first: while it exists, an AIR override reads back as WATER, so
        // the check below would wrongly match and write another AIR override.
        removeDynamicWaterCell(x, y, z);
        if (blockAt(x, y, z) == Block.WATER) {
            putBlockOverride(x, y, z, Block.AIR);
        }
        return true;
    }

    public synchronized boolean placeWaterSource(int x, int y, int z) {
        if (y < -400 || y >= 64
                || (restrictWaterFlowToBossInstance && !BossInstanceBoundary.containsBlockColumn(x, z))
                || SpawnProtection.containsCell(x, y, z)) {
            return false;
        }
        Block current = blockAt(x, y, z);
        if (current != Block.AIR && !current.isFlower()) {
            return false;
        }
        setDynamicWaterCell(x, y, z, 0);
        return true;
    }

    private static int waterLevelOf(int bits) {
        return bits & 7;
    }

    private synchronized void setDynamicWaterCell(int x, int y, int z, int bits) {
        if (restrictWaterFlowToBossInstance && !BossInstanceBoundary.containsBlockColumn(x, z)) {
            return;
        }
        // Replacing the flower with an AIR override lets blockAt report the cell as WATER.
        if (blockAt(x, y, z).isFlower()) {
            putBlockOverride(x, y, z, Block.AIR);
        }
        long columnKey = key(x, z);
        WaterCells column = dynamicWaterCells.get(columnKey);
        WaterCells next = column == null ? WaterCells.single(y, bits) : column.with(y, bits);
        // A result that is the same instance counts as no change and skips the version bump.
        if (next != column) {
            dynamicWaterCells.put(columnKey, next);
            bumpChunkContentVersionForBlock(x, z);
        }
    }

    private synchronized void removeDynamicWaterCell(int x, int y, int z) {
        long columnKey = key(x, z);
        WaterCells column = dynamicWaterCells.get(columnKey);
        if (column == null) return;
        WaterCells next = column.without(y);
        if (next == column) return;
        // A null result means the column is empty; its key is dropped so column lookups by key
        // stay accurate.
        if (next == null) {
            dynamicWaterCells.remove(columnKey);
        } else {
            dynamicWaterCells.put(columnKey, next);
        }
        bumpChunkContentVersionForBlock(x, z);
    }

    private void scheduleWaterTicksAround(int x, int y, int z, WaterTickFollowUps followUps) {
        forEachWaterCellNeighboring(x, y, z, (cellX, cellY, cellZ, bits) -> followUps.schedule(cellX, cellY, cellZ));
    }

    public void forEachWaterCellNeighboring(int x, int y, int z, WaterCellVisitor visitor) {
        visitWaterCellIfPresent(x, y, z, visitor);
        visitWaterCellIfPresent(x + 1, y, z, visitor);
        visitWaterCellIfPresent(x - 1, y, z, visitor);
        visitWaterCellIfPresent(x, y, z + 1, visitor);
        visitWaterCellIfPresent(x, y, z - 1, visitor);
        visitWaterCellIfPresent(x, y + 1, z, visitor);
        visitWaterCellIfPresent(x, y - 1, z, visitor);
    }

    private void visitWaterCellIfPresent(int x, int y, int z, WaterCellVisitor visitor) {
        int bits = waterBitsAt(x, y, z);
        if (bits != -1) {
            visitor.visit(x, y, z, bits);
        }
    }

    public WaterFlowResult settleWaterFromBlockChange(int x, int y, int z, int maxTicks) {
        ArrayDeque<Long> pending = new ArrayDeque<>();
        forEachWaterCellNeighboring(x, y, z, (cellX, cellY, cellZ, bits) -> pending.addLast(blockKey(cellX, cellY, cellZ)));
        if (pending.isEmpty()) {
            return WaterFlowResult.unchanged();
        }

        boolean changed = false;
        int minX = x;
        int maxX = x;
        int minZ = z;
        int maxZ = z;
        int ticks = 0;
        WaterTickFollowUps enqueue = (cellX, cellY, cellZ) -> pending.addLast(blockKey(cellX, cellY, cellZ));
        // Cells may be queued more than once and each visit counts toward maxTicks; anything left
        // when the budget runs out is dropped.
        while (!pending.isEmpty() && ticks++ < maxTicks) {
            long cellKey = pending.removeFirst();
            WaterFlowResult result = tickWaterCell(
                    unpackBlockKeyX(cellKey),
                    unpackBlockKeyY(cellKey),
                    unpackBlockKeyZ(cellKey),
                    enqueue
            );
            if (result.changed()) {
                changed = true;
                minX = Math.min(minX, result.minX());
                maxX = Math.max(maxX, result.maxX());
                minZ = Math.min(minZ, result.minZ());
                maxZ = Math.max(maxZ, result.maxZ());
            }
        }
        return changed ? new WaterFlowResult(minX, minZ, maxX, maxZ, true) : WaterFlowResult.unchanged();
    }

    public boolean canWaterFlowFromBlockRemoval(int x, int y, int z) {
        // Above y = 5, a removal only counts if dynamic water exists in this column or a side
        // column, at any height.
        if (y > 5 && !hasDynamicSurfaceWaterAtOrAdjacent(x, z)) {
            return false;
        }
        return waterBitsAt(x, y, z) != -1
                || waterBitsAt(x + 1, y, z) != -1
                || waterBitsAt(x - 1, y, z) != -1
                || waterBitsAt(x, y, z + 1) != -1
                || waterBitsAt(x, y, z - 1) != -1
                || waterBitsAt(x, y + 1, z) != -1
                || waterBitsAt(x, y - 1, z) != -1;
    }

    private boolean couldNeedWaterFlowAfterTerrainRemoval(int x, int z) {
        if (hasDynamicSurfaceWaterAtOrAdjacent(x, z)) {
            return true;
        }
        return Math.abs(x - (-300.0)) <= 260.0;
    }

    private boolean hasDynamicSurfaceWaterAtOrAdjacent(int x, int z) {
        if (dynamicWaterCells.containsKey(key(x, z))) {
            return true;
        }
        for (int i = 0; i < WATER_FLOW_DIRECTION_X.length; i++) {
            if (dynamicWaterCells.containsKey(key(x + WATER_FLOW_DIRECTION_X[i], z + WATER_FLOW_DIRECTION_Z[i]))) {
                return true;
            }
        }
        return false;
    }

    public Block blockAt(int x, int y, int z) {
        if (y < -400 || y >= 64) return Block.AIR;
        // The volatile overlay is read once so both checks use the same snapshot. Inside the
        // instance, its own overrides replace the global ones.
        InstanceTerrainOverlay instance = instanceTerrainOverlay;
        if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
            Block privateOverride = instance.blocks.get(blockKey(x, y, z));
            // Dynamic water shows as WATER only where an AIR override exists.
            if (privateOverride == Block.AIR && dynamicWaterBitsAt(x, y, z) != -1) {
                return Block.WATER;
            }
            return privateOverride != null ? privateOverride : generatedBlockAt(x, y, z, true);
        }
        Block override = blockOverrides.get(blockKey(x, y, z));
        if (override != null) {
            if (override == Block.AIR && dynamicWaterBitsAt(x, y, z) != -1) {
                return Block.WATER;
            }
            return override;
        }
        return generatedBlockAt(x, y, z, true);
    }
    private record InstanceTerrainOverlay(
            boolean active,
            long revision,
            Map<Long, Block> blocks,
            Map<Long, LadderFacing> ladderFacings,
            Set<Long> campfireCells
    ) {
        private static InstanceTerrainOverlay inactive() {
            return new InstanceTerrainOverlay(false, 0L, Map.of(), Map.of(), Set.of());
        }
    }

    public record WaterFlowResult(int minX, int minZ, int maxX, int maxZ, boolean changed) {
        /**
         * Its bounds are all zero; check changed() before using them.
         */
        private static final WaterFlowResult UNCHANGED = new WaterFlowResult(0, 0, 0, 0, false);

        private static WaterFlowResult unchanged() {
            return UNCHANGED;
        }
    }

    public record LeafDecayResult(int minX, int minZ, int maxX, int maxZ, boolean changed) {
        private static final LeafDecayResult UNCHANGED = new LeafDecayResult(0, 0, 0, 0, false);

        private static LeafDecayResult unchanged() {
            return UNCHANGED;
        }
    }
}
