package com.elrolia.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ElroLia {
    private static final int[][] LEAF_SUPPORT_DIRECTIONS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };
    private final long seed;
    /**
     * Keyed by blockKey. The value is the earliest decay scheduled for that block.
     */
    private final ConcurrentHashMap<Long, LeafDecay> leafDecayBlocks = new ConcurrentHashMap<>(4096);
    private final PriorityQueue<LeafDecay> leafDecayQueue =
            new PriorityQueue<>(Comparator.comparingDouble(LeafDecay::decayAtSeconds));
    private final ArrayDeque<LeafDecayScan> leafDecayScans = new ArrayDeque<>();
    /**
     * Roots whose scan was queued. Used to reject repeat requests for the same cell.
     */
    private final Set<Long> leafDecayScanRoots = new HashSet<>();
    public record BlockEditResult(int minX, int minZ, int maxX, int maxZ, boolean changed) {
        private static final BlockEditResult UNCHANGED = new BlockEditResult(0, 0, 0, 0, false);

        public static BlockEditResult unchanged() {
            return UNCHANGED;
        }

        public BlockEditResult include(int otherMinX, int otherMinZ, int otherMaxX, int otherMaxZ) {
            // An unchanged result has no meaningful box, so the other box is taken as is rather
            // than merged with zeros.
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
            // Null or unchanged input leaves this result as it is.
            if (other == null || !other.changed()) {
                return this;
            }
            return include(other.minX(), other.minZ(), other.maxX(), other.maxZ());
        }
    }

    public record WaterFlowResult(int minX, int minZ, int maxX, int maxZ, boolean changed) {
        private static final WaterFlowResult UNCHANGED = new WaterFlowResult(0, 0, 0, 0, false);

        private static WaterFlowResult unchanged() {
            return UNCHANGED;
        }
    }

    private record LeafDecay(int x, int y, int z, double decayAtSeconds) {
    }

    // Walks the 17x17x17 cube around an origin one cell per advance, x fastest, then z, then y.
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
            cursorX = originX - 8;
            cursorY = originY - 8;
            cursorZ = originZ - 8;
        }

        private boolean done() {
            return done;
        }

        private void advance() {
            cursorX++;
            if (cursorX <= originX + 8) {
                return;
            }
            cursorX = originX - 8;
            cursorZ++;
            if (cursorZ <= originZ + 8) {
                return;
            }
            cursorZ = originZ - 8;
            cursorY++;
            // The scan is done after 17 * 17 * 17 = 4913 cells.
            if (cursorY > originY + 8) {
                done = true;
            }
        }
    }

    @FunctionalInterface
    public interface WaterSeedConsumer {
        void accept(int x, int y, int z, double nowSeconds);
    }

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
        void visit(int x, int y, int z, int kind);
    }

    public void scheduleLeafDecayAround(int originX, int originY, int originZ, double nowSeconds) {
        for (int y = originY - 8; y <= originY + 8; y++) {
            // Layers outside y -400..63 are skipped.
            if (y < -400 || y >= 64) {
                continue;
            }
            for (int z = originZ - 8; z <= originZ + 8; z++) {
                for (int x = originX - 8; x <= originX + 8; x++) {
                    Block block = blockAt(x, y, z);
                    if (block.isLeaves()) {
                        // Straight-line distance. For example, an offset of (3, 4, 0) gives 5.0.
                        double distance = Math.sqrt(square(x - originX) + square(y - originY) + square(z - originZ));
                        scheduleLeafDecayBlock(x, y, z, distance, nowSeconds);
                    }
                }
            }
        }
    }

    public void queueLeafDecayAround(int originX, int originY, int originZ, double nowSeconds) {
        long rootKey = blockKey(originX, originY, originZ);
        // Only the first request for a root cell queues a scan. Later requests for the same cell
        // return without queuing anything.
        if (!leafDecayScanRoots.add(rootKey)) {
            return;
        }
        leafDecayScans.addLast(new LeafDecayScan(originX, originY, originZ, nowSeconds));
    }

    private void scheduleLeafDecayNeighbors(int originX, int originY, int originZ, double nowSeconds) {
        for (int[] direction : LEAF_SUPPORT_DIRECTIONS) {
            int x = originX + direction[0];
            int y = originY + direction[1];
            int z = originZ + direction[2];
            if (y < -400 || y >= 64) {
                continue;
            }
            Block block = blockAt(x, y, z);
            if (block.isLeaves()) {
                // Direct neighbours always use distance 1.0.
                scheduleLeafDecayBlock(x, y, z, 1.0, nowSeconds);
            }
        }
    }

    // Keeps the earliest decay time per block; only a sooner time is queued again.
    private void scheduleLeafDecayBlock(int x, int y, int z, double distance, double nowSeconds) {
        long key = blockKey(x, y, z);
        // For example, a leaf 2 blocks from the origin with a random01 of 0.5 decays at now + 0.65
        // + 0.32 + 1.8 = now + 2.77 seconds.
        double decayAt = nowSeconds
                + 0.65
                + distance * 0.16
                + random01(x, z, y + 907) * 3.6;
        LeafDecay next = new LeafDecay(x, y, z, decayAt);
        // The older queue entry for this block is not removed, so the queue can hold several
        // entries for one block while the map keeps only the earliest. The queue is only ever
        // touched under its own lock, here inside the map's compute.
        leafDecayBlocks.compute(key, (ignored, current) -> {
            if (current != null && current.decayAtSeconds() <= decayAt) {
                return current;
            }
            synchronized (leafDecayQueue) {
                leafDecayQueue.add(next);
            }
            return next;
        });
    }

    public final class TerrainExplosionJob {
        private final float worldX;
        private final float worldY;
        private final float worldZ;
        private final float radiusBlocks;
        private final boolean createBossIronVein;
        private final int centerX;
        private final int centerY;
        private final int centerZ;
        private final int radius;
        private final float radiusSq;
        private final float innerRadiusSq;
        private final int minY;
        private final int maxY;
        private final int minZ;
        private final int maxZ;
        private final int minX;
        private final int maxX;
        private final int ironBottomSearchMinY;
        private final int ironBottomSearchMaxY;
        private final List<int[]> waterSeeds;
        private final Set<Long> waterSeedColumns;
        private final Set<Long> waterSeedCheckedColumns;
        private int cursorY;
        private int cursorZ;
        private int cursorX;
        private int ironCursorZ;
        private int ironCursorX;
        private int ironScanY;
        private int ironOreFloorY = Integer.MIN_VALUE;
        private int ironOreY = Integer.MIN_VALUE;
        private int ironOreBottomY = Integer.MIN_VALUE;
        private int pendingTopologyMinX = Integer.MAX_VALUE;
        private int pendingTopologyMinZ = Integer.MAX_VALUE;
        private int pendingTopologyMaxX = Integer.MIN_VALUE;
        private int pendingTopologyMaxZ = Integer.MIN_VALUE;
        private boolean ironColumnCandidatePrepared;
        private boolean ironColumnCandidate;
        private int waterSeedIndex;
        private boolean carvingDone;
        private boolean ironVeinDone;
        private boolean pendingMeteorDebrisTopologyBump;
        private boolean done;
        private BlockEditResult finalTopologyRebuild = BlockEditResult.unchanged();

        private TerrainExplosionJob(float worldX, float worldY, float worldZ, float radiusBlocks, boolean createBossIronVein) {
            this.worldX = worldX;
            this.worldY = worldY;
            this.worldZ = worldZ;
            this.radiusBlocks = radiusBlocks;
            this.createBossIronVein = createBossIronVein;
            this.centerX = worldToBlock(worldX);
            this.centerY = worldToBlock(worldY);
            this.centerZ = worldToBlock(worldZ);
            // For example, radiusBlocks 3.2 gives radius 4 for the scan box but radiusSq 10.24 for
            // the distance test.
            this.radius = Math.max(0, (int) Math.ceil(radiusBlocks));
            this.radiusSq = radiusBlocks * radiusBlocks;
            // Cells deeper than 1.75 blocks inside the radius form the inner zone. For
            // radiusBlocks 3.2, that is an inner radius of 1.45. It is never negative.
            float innerRadius = Math.max(0.0F, radiusBlocks - 1.75F);
            this.innerRadiusSq = innerRadius * innerRadius;
            // The carve box is clamped to y -382..63, even when the center is outside that range.
            this.minY = Math.max(-382, centerY - radius);
            this.maxY = Math.min(63, centerY + radius);
            this.minZ = centerZ - radius;
            this.maxZ = centerZ + radius;
            this.minX = centerX - radius;
            this.maxX = centerX + radius;
            // The iron floor search runs from 2 below the carve box up to 4 above the center,
            // capped at y 62.
            this.ironBottomSearchMinY = Math.max(-382, centerY - radius - 2);
            this.ironBottomSearchMaxY = Math.min(62, centerY + 4);
            this.cursorY = minY;
            this.cursorZ = minZ;
            this.cursorX = minX;
            this.ironCursorZ = centerZ - 10;
            this.ironCursorX = centerX - 13;
            this.ironScanY = ironBottomSearchMinY;
            this.waterSeeds = new ArrayList<>(96);
            this.waterSeedColumns = new HashSet<>(hashCapacity(96));
            this.waterSeedCheckedColumns = new HashSet<>(hashCapacity(explosionWaterSeedColumnCapacity(radius)));
            // A non-positive radius, or a y range emptied by clamping, skips carving entirely.
            this.carvingDone = radiusBlocks <= 0.0F || minY > maxY;
        }

        public boolean done() {
            return done;
        }

        public int drainWaterSeeds(WaterSeedConsumer consumer, int maxSeeds, double nowSeconds) {
            // Returns 0 without calling the consumer when there is nothing to do.
            if (consumer == null || maxSeeds <= 0 || waterSeedIndex >= waterSeeds.size()) {
                return 0;
            }
            int drained = 0;
            while (drained < maxSeeds && waterSeedIndex < waterSeeds.size()) {
                int[] seed = waterSeeds.get(waterSeedIndex++);
                consumer.accept(seed[0], seed[1], seed[2], nowSeconds);
                drained++;
            }
            return drained;
        }

        public int pendingWaterSeedCount() {
            // Never negative, even if the index passes the list size.
            return Math.max(0, waterSeeds.size() - waterSeedIndex);
        }

        public BlockEditResult step(int maxCells, double nowSeconds) {
            return step(maxCells, nowSeconds, null, 0);
        }

        public BlockEditResult step(
                int maxCells,
                double nowSeconds,
                WaterSeedConsumer waterSeedConsumer,
                int maxWaterSeeds) {
            return step(maxCells, nowSeconds, waterSeedConsumer, maxWaterSeeds, 0L);
        }

        public BlockEditResult step(
                int maxCells,
                double nowSeconds,
                WaterSeedConsumer waterSeedConsumer,
                int maxWaterSeeds,
                long deadlineNanos) {
            // A maxCells of 0 or less does no work, including finishing work.
            if (done || maxCells <= 0) {
                return BlockEditResult.unchanged();
            }
            BlockEditResult result = BlockEditResult.unchanged();
            // A call that carves never does finishing work, even if it finishes carving. Water
            // seeds, the iron vein and the final topology rebuild start on a later call.
            if (!carvingDone) {
                result = carveStep(maxCells, nowSeconds, deadlineNanos);
                return result;
            }
            BlockEditResult finishingResult = finishStep(maxCells, nowSeconds, waterSeedConsumer, maxWaterSeeds, deadlineNanos);
            return result.include(finishingResult);
        }

        private BlockEditResult carveStep(int maxCells, double nowSeconds, long deadlineNanos) {
            if (carvingDone) {
                return BlockEditResult.unchanged();
            }
            boolean changed = false;
            int changedMinX = Integer.MAX_VALUE;
            int changedMinZ = Integer.MAX_VALUE;
            int changedMaxX = Integer.MIN_VALUE;
            int changedMaxZ = Integer.MIN_VALUE;
            int processed = 0;
            // At least one cell is processed per call before the deadline is checked, so a past
            // deadline still makes progress.
            while (processed < maxCells && !carvingDone && !deadlineReachedAfterProgress(processed, deadlineNanos)) {
                processed++;
                int dx = cursorX - centerX;
                int dy = cursorY - centerY;
                int dz = cursorZ - centerZ;
                float distanceSq = dx * dx + dy * dy + dz * dz;
                if (distanceSq <= radiusSq
                        && insideRoughExplosionEdge(cursorX, cursorY, cursorZ, distanceSq, innerRadiusSq, radiusSq)
                        && !SpawnProtection.containsCell(cursorX, cursorY, cursorZ)) {
                    Block current = blockAtForTerrainMutation(cursorX, cursorY, cursorZ);
                    if (current.isSolid()) {
                        // Breaking wood queues a leaf decay scan around that cell, at most one per
                        // cell.
                        putBlockOverrideReplacingObserved(cursorX, cursorY, cursorZ, current, Block.AIR, false);
                        if (current.isWood()) {
                            queueLeafDecayAround(cursorX, cursorY, cursorZ, nowSeconds);
                        }
                        // At most one water seed per column, and only near or below sea level.
                        if (waterSeeds.size() < 96
                                && cursorY <= 4
                                && waterSeedCheckedColumns.size() < 512) {
                            long waterKey = key(cursorX, cursorZ);
                            // The column is marked as checked before the flow test, so a column
                            // that fails once is never tested again. Each column yields at most
                            // one seed.
                            if (waterSeedCheckedColumns.add(waterKey)
                                    && couldNeedWaterFlowAfterTerrainRemoval(cursorX, cursorZ)
                                    && waterSeedColumns.add(waterKey)) {
                                waterSeeds.add(new int[]{cursorX, cursorY, cursorZ});
                            }
                        }
                        changed = true;
                        changedMinX = Math.min(changedMinX, cursorX);
                        changedMinZ = Math.min(changedMinZ, cursorZ);
                        changedMaxX = Math.max(changedMaxX, cursorX);
                        changedMaxZ = Math.max(changedMaxZ, cursorZ);
                    }
                }
                advanceCursor();
            }
            if (!changed) {
                return BlockEditResult.unchanged();
            }
            // Changed bounds build up across calls and are applied once in finishJob.
            queueMeteorDebrisTopologyBump(changedMinX, changedMinZ, changedMaxX, changedMaxZ);
            return new BlockEditResult(changedMinX, changedMinZ, changedMaxX, changedMaxZ, true);
        }

        private BlockEditResult finishStep(
                int maxCells,
                double nowSeconds,
                WaterSeedConsumer waterSeedConsumer,
                int maxWaterSeeds,
                long deadlineNanos) {
            // Finishing runs in a fixed order: all water seeds, then the iron vein, then the job's
            // final topology bump.
            if (waterSeedIndex < waterSeeds.size()) {
                if (waterSeedConsumer != null) {
                    // At least one seed is handed over per call, even when maxWaterSeeds is 0 or
                    // less.
                    drainWaterSeeds(waterSeedConsumer, Math.max(1, Math.min(maxCells, maxWaterSeeds)), nowSeconds);
                    return BlockEditResult.unchanged();
                }
                // With no consumer, one seed per call is settled here, with a budget of 4096.
                int[] seed = waterSeeds.get(waterSeedIndex++);
                WaterFlowResult flowResult = settleWaterFromBlockChange(seed[0], seed[1], seed[2], 4096);
                return flowResult.changed()
                        ? new BlockEditResult(flowResult.minX(), flowResult.minZ(), flowResult.maxX(), flowResult.maxZ(), true)
                        : BlockEditResult.unchanged();
            }
            if (createBossIronVein && !ironVeinDone) {
                BlockEditResult result = createBossCraterIronVeinStep(Math.min(maxCells, 128), deadlineNanos);
                // On the call that completes the vein, the final topology rebuild is merged into
                // that call's result.
                if (ironVeinDone) {
                    finishJob();
                    return result.include(finalTopologyRebuild);
                }
                return result;
            }
            finishJob();
            return finalTopologyRebuild;
        }

        private BlockEditResult createBossCraterIronVeinStep(int maxOperations, long deadlineNanos) {
            if (ironVeinDone || maxOperations <= 0) {
                return BlockEditResult.unchanged();
            }
            boolean changed = false;
            int changedMinX = Integer.MAX_VALUE;
            int changedMinZ = Integer.MAX_VALUE;
            int changedMaxX = Integer.MIN_VALUE;
            int changedMaxZ = Integer.MIN_VALUE;
            int processed = 0;
            while (processed < maxOperations
                    && !ironVeinDone
                    && !deadlineReachedAfterProgress(processed, deadlineNanos)) {
                int x = ironCursorX;
                int z = ironCursorZ;
                if (SpawnProtection.containsColumn(x, z) || !prepareIronColumnCandidate(x, z)) {
                    advanceIronCursor();
                    processed++;
                    continue;
                }

                // First find the column's exposed floor, then fill ore downwards from it.
                if (ironOreFloorY == Integer.MIN_VALUE) {
                    // A column with no solid-under-non-solid cell up to ironBottomSearchMaxY gets
                    // no ore.
                    if (ironScanY > ironBottomSearchMaxY) {
                        advanceIronCursor();
                        processed++;
                        continue;
                    }
                    Block current = blockAt(x, ironScanY, z);
                    Block above = blockAt(x, ironScanY + 1, z);
                    if (current.isSolid() && !above.isSolid()) {
                        // If random01 is in [0, 1), the depth is 1 to 5. For example, a roll of
                        // 0.5 gives depth 3, so a floor at y 10 fills down to a bottom of y 7.
                        int columnDepth = 1 + (int) Math.floor(random01(x, z, 723) * 5.0);
                        ironOreFloorY = ironScanY;
                        ironOreY = ironScanY;
                        ironOreBottomY = Math.max(-400, ironScanY - columnDepth);
                    } else {
                        ironScanY++;
                    }
                    processed++;
                    continue;
                }

                if (ironOreY < ironOreBottomY) {
                    advanceIronCursor();
                    processed++;
                    continue;
                }

                double verticalRoll = random01(x, z, ironOreY + 727);
                // The floor cell is always attempted. Each cell below it is kept only when its
                // deterministic roll is <= 0.68, so the vein can have gaps.
                if (ironOreY >= ironOreFloorY || verticalRoll <= 0.68) {
                    Block current = blockAt(x, ironOreY, z);
                    // Non-solid cells and water are never turned into ore.
                    if (current.isSolid() && current != Block.WATER) {
                        putBlockOverrideReplacingObserved(x, ironOreY, z, current, Block.IRON_ORE, false);
                        changed = true;
                        changedMinX = Math.min(changedMinX, x);
                        changedMinZ = Math.min(changedMinZ, z);
                        changedMaxX = Math.max(changedMaxX, x);
                        changedMaxZ = Math.max(changedMaxZ, z);
                    }
                }
                ironOreY--;
                processed++;
            }
            if (!changed) {
                return BlockEditResult.unchanged();
            }
            queueMeteorDebrisTopologyBump(changedMinX, changedMinZ, changedMaxX, changedMaxZ);
            return new BlockEditResult(changedMinX, changedMinZ, changedMaxX, changedMaxZ, true);
        }

        private void queueMeteorDebrisTopologyBump(int minX, int minZ, int maxX, int maxZ) {
            // Ignores an empty box, such as one still holding its MAX_VALUE/MIN_VALUE starting
            // bounds.
            if (minX > maxX || minZ > maxZ) {
                return;
            }
            pendingMeteorDebrisTopologyBump = true;
            pendingTopologyMinX = Math.min(pendingTopologyMinX, minX);
            pendingTopologyMinZ = Math.min(pendingTopologyMinZ, minZ);
            pendingTopologyMaxX = Math.max(pendingTopologyMaxX, maxX);
            pendingTopologyMaxZ = Math.max(pendingTopologyMaxZ, maxZ);
        }

        private void finishJob() {
            if (pendingMeteorDebrisTopologyBump) {
                // finalTopologyRebuild stays unchanged unless the bump reports success.
                if (bumpMeteorDebrisTopologyRegion(
                        pendingTopologyMinX, pendingTopologyMinZ, pendingTopologyMaxX, pendingTopologyMaxZ)) {
                    finalTopologyRebuild = meteorDebrisTopologyRebuildResult(
                            pendingTopologyMinX, pendingTopologyMinZ, pendingTopologyMaxX, pendingTopologyMaxZ);
                }
                pendingMeteorDebrisTopologyBump = false;
            }
            done = true;
        }

        /**
         * All per-column state is reset, so the next column starts its floor search from
         * ironBottomSearchMinY again.
         */
        private void advanceIronCursor() {
            ironCursorX++;
            ironScanY = ironBottomSearchMinY;
            ironOreFloorY = Integer.MIN_VALUE;
            ironOreY = Integer.MIN_VALUE;
            ironOreBottomY = Integer.MIN_VALUE;
            ironColumnCandidatePrepared = false;
            ironColumnCandidate = false;
            // The vein covers 27 columns in x (center ±13) by 21 in z (center ±10).
            if (ironCursorX <= centerX + 13) {
                return;
            }
            ironCursorX = centerX - 13;
            ironCursorZ++;
            if (ironCursorZ > centerZ + 10) {
                ironVeinDone = true;
            }
        }

        // A column belongs to the vein inside a 13x10 ellipse whose edge is roughened by noise.
        private boolean prepareIronColumnCandidate(int x, int z) {
            // The result is cached per column until advanceIronCursor clears it, so the noise is
            // computed once per column across calls.
            if (ironColumnCandidatePrepared) {
                return ironColumnCandidate;
            }
            double dx = (x - centerX) / 13.0;
            double dz = (z - centerZ) / 10.0;
            double radial = dx * dx + dz * dz;
            // For example, noise 0 and a random01 of 0.5 give an edge of 0.81. The column is then
            // inside only if radial <= 0.81.
            double lumpyEdge = 0.72 + normalizedNoise(x * 0.21, z * 0.21, 719) * 0.24 + random01(x, z, 721) * 0.18;
            ironColumnCandidate = radial <= 1.0 && radial <= lumpyEdge;
            ironColumnCandidatePrepared = true;
            return ironColumnCandidate;
        }

        private void advanceCursor() {
            cursorX++;
            if (cursorX <= maxX) {
                return;
            }
            cursorX = minX;
            cursorZ++;
            if (cursorZ <= maxZ) {
                return;
            }
            cursorZ = minZ;
            cursorY++;
            if (cursorY > maxY) {
                carvingDone = true;
            }
        }

        private boolean deadlineReachedAfterProgress(int processed, long deadlineNanos) {
            // A deadline of 0 or less disables the time limit.
            return deadlineNanos > 0L && processed > 0 && System.nanoTime() >= deadlineNanos;
        }
    }
}
