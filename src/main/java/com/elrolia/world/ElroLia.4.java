package com.elrolia.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ElroLia {
    private static final int[] WATER_FLOW_DIRECTION_X = {1, -1, 0, 0};
    private static final int[] WATER_FLOW_DIRECTION_Z = {0, 0, 1, -1};
    private static final LadderFacing DEFAULT_LADDER_FACING = new LadderFacing(0, 1);

    public record LadderFacing(int normalX, int normalZ) {}

    public record BlockPosition(int x, int y, int z) {}

    @FunctionalInterface
    public interface BlockCellVisitor {
        void visit(int x, int y, int z);
    }

    private final long seed;
    private final ConcurrentHashMap<Long, LadderFacing> ladderFacings = new ConcurrentHashMap<>(4096);
    private volatile ConcurrentHashMap<Long, WaterCells> dynamicWaterCells = new ConcurrentHashMap<>(8192);
    private final Set<Long> campfireCells = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<Long, WalkGroundCacheEntry> walkGroundHeightCache = new ConcurrentHashMap<>(16384);
    private volatile InstanceTerrainOverlay instanceTerrainOverlay = InstanceTerrainOverlay.inactive();
    private final HashSet<Long> hiddenSharedInstanceWaterSources = new HashSet<>();

    private record InstanceTerrainOverlay(
            boolean active,
            long revision,
            Map<Long, Block> blocks,
            Map<Long, LadderFacing> ladderFacings,
            Set<Long> campfireCells) {
        private static InstanceTerrainOverlay inactive() {
            return new InstanceTerrainOverlay(false, 0L, Map.of(), Map.of(), Set.of());
        }
    }

    public record BlockEditResult(int minX, int minZ, int maxX, int maxZ, boolean changed) {
        private static final BlockEditResult UNCHANGED = new BlockEditResult(0, 0, 0, 0, false);

        public static BlockEditResult unchanged() {
            return UNCHANGED;
        }

        /**
         * An unchanged result carries placeholder zero bounds, so the first include takes the
         * other box outright instead of merging with (0, 0, 0, 0).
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

    /**
     * Bumps every chunk that overlaps the arena; floorDiv rounds negative block bounds down to the
     * correct chunk.
     */
    private void invalidateInstanceArenaCaches() {
        walkGroundHeightCache.clear();
        int startChunkX = Math.floorDiv(BossInstanceBoundary.minBlockX(), 16);
        int endChunkX = Math.floorDiv(BossInstanceBoundary.maxBlockX(), 16);
        int startChunkZ = Math.floorDiv(BossInstanceBoundary.minBlockZ(), 16);
        int endChunkZ = Math.floorDiv(BossInstanceBoundary.maxBlockZ(), 16);
        for (int chunkZ = startChunkZ; chunkZ <= endChunkZ; chunkZ++) {
            for (int chunkX = startChunkX; chunkX <= endChunkX; chunkX++) {
                bumpChunkContentVersion(chunkX, chunkZ);
            }
        }
    }

    /**
     * Two passes: the first finds cells that are new or changed in the next overlay, the second
     * finds cells that only the previous overlay had. The result is their x/z bounding box, and
     * each touched chunk is bumped once.
     */
    private BlockEditResult invalidateChangedInstanceTerrain(
            InstanceTerrainOverlay previous,
            InstanceTerrainOverlay next) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        HashSet<Long> changedChunks = new HashSet<>();
        for (long packedKey : next.blocks.keySet()) {
            if (sameInstanceCell(previous, next, packedKey)) {
                continue;
            }
            int x = unpackBlockKeyX(packedKey);
            int z = unpackBlockKeyZ(packedKey);
            minX = Math.min(minX, x);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxZ = Math.max(maxZ, z);
            // floorDiv keeps negative cells in the right chunk. For example x = -1 maps to chunk
            // -1, not 0.
            changedChunks.add(key(Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
        }
        // Cells that existed only in the previous overlay were removed.
        for (long packedKey : previous.blocks.keySet()) {
            if (next.blocks.containsKey(packedKey)) {
                continue;
            }
            int x = unpackBlockKeyX(packedKey);
            int z = unpackBlockKeyZ(packedKey);
            minX = Math.min(minX, x);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxZ = Math.max(maxZ, z);
            changedChunks.add(key(Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
        }
        if (changedChunks.isEmpty()) {
            return BlockEditResult.unchanged();
        }

        // The whole walk-ground cache is cleared, not just the changed columns.
        walkGroundHeightCache.clear();
        for (long chunkKey : changedChunks) {
            bumpChunkContentVersion(unpackKeyX(chunkKey), unpackKeyZ(chunkKey));
        }
        return new BlockEditResult(minX, minZ, maxX, maxZ, true);
    }

    /**
     * Two cells count as the same only when both the block and the ladder facing match.
     */
    private static boolean sameInstanceCell(
            InstanceTerrainOverlay left,
            InstanceTerrainOverlay right,
            long packedKey) {
        return Objects.equals(left.blocks.get(packedKey), right.blocks.get(packedKey))
                && Objects.equals(left.ladderFacings.get(packedKey), right.ladderFacings.get(packedKey));
    }

    /**
     * Builds a fresh map and swaps the volatile field instead of removing entries in place, so
     * readers holding the old map never see it half-cleared. Columns inside the boss arena are
     * dropped; all others are kept.
     */
    private void clearInstanceArenaDynamicWater(boolean rememberSharedSources) {
        ConcurrentHashMap<Long, WaterCells> current = dynamicWaterCells;
        // The remembered set is rebuilt from scratch on each remembering pass.
        if (rememberSharedSources) {
            hiddenSharedInstanceWaterSources.clear();
        }
        if (current.isEmpty()) {
            return;
        }
        ConcurrentHashMap<Long, WaterCells> retained = new ConcurrentHashMap<>(hashCapacity(current.size()));
        for (Map.Entry<Long, WaterCells> entry : current.entrySet()) {
            int x = unpackKeyX(entry.getKey());
            int z = unpackKeyZ(entry.getKey());
            if (BossInstanceBoundary.containsBlockColumn(x, z)) {
                if (rememberSharedSources) {
                    WaterCells column = entry.getValue();
                    for (int index = 0; index < column.ys().length; index++) {
                        // A water cell whose bits are 0 is recorded as a shared source, so it can
                        // be restored later.
                        if (Byte.toUnsignedInt(column.bits()[index]) == 0) {
                            hiddenSharedInstanceWaterSources.add(blockKey(x, column.ys()[index], z));
                        }
                    }
                }
            } else {
                retained.put(entry.getKey(), entry.getValue());
            }
        }
        dynamicWaterCells = retained;
    }

    /**
     * Water is stored as AIR and remembered instead of being placed. Any other block replaces the
     * cell and clears a remembered source there.
     */
    private void applyHiddenSharedBlockState(
            int x,
            int y,
            int z,
            Block block,
            int ladderNormalX,
            int ladderNormalZ) {
        long packedKey = blockKey(x, y, z);
        if (block == Block.WATER) {
            putBlockOverride(x, y, z, Block.AIR);
            hiddenSharedInstanceWaterSources.add(packedKey);
        } else {
            putBlockOverride(x, y, z, block);
            hiddenSharedInstanceWaterSources.remove(packedKey);
        }

        if (block == Block.LADDER) {
            // A ladder normal must be a unit step along exactly one axis. For example (3, -2)
            // becomes (1, -1), whose sum is 2, so it falls back to the default (0, 1).
            int normalX = Integer.signum(ladderNormalX);
            int normalZ = Integer.signum(ladderNormalZ);
            if (Math.abs(normalX) + Math.abs(normalZ) != 1) {
                normalX = DEFAULT_LADDER_FACING.normalX();
                normalZ = DEFAULT_LADDER_FACING.normalZ();
            }
            ladderFacings.put(packedKey, new LadderFacing(normalX, normalZ));
        } else {
            ladderFacings.remove(packedKey);
        }
    }

    /**
     * Each remembered source goes back to WATER in place of AIR with a dynamic cell of 0. The set
     * is emptied afterwards so later calls do not restore twice.
     */
    private void restoreHiddenSharedInstanceWaterSources() {
        for (long packedKey : hiddenSharedInstanceWaterSources) {
            int x = unpackBlockKeyX(packedKey);
            int y = unpackBlockKeyY(packedKey);
            int z = unpackBlockKeyZ(packedKey);
            putBlockOverrideReplacingObserved(x, y, z, Block.WATER, Block.AIR);
            setDynamicWaterCell(x, y, z, 0);
        }
        hiddenSharedInstanceWaterSources.clear();
    }

    /**
     * Reports the whole arena rectangle as changed.
     */
    private static BlockEditResult instanceArenaRebuildResult() {
        return new BlockEditResult(
                BossInstanceBoundary.minBlockX(),
                BossInstanceBoundary.minBlockZ(),
                BossInstanceBoundary.maxBlockX(),
                BossInstanceBoundary.maxBlockZ(),
                true);
    }

    /**
     * The campfire covers a 2x2 footprint at minX..minX+1, minZ..minZ+1. The floor at y - 1 must
     * not be below -400, and y must be below 64.
     */
    public boolean canPlaceCampfireAt(int minX, int y, int minZ) {
        if (y - 1 < -400 || y >= 64
                || SpawnProtection.intersectsFootprint(minX, minZ, minX + 1, minZ + 1)) {
            return false;
        }
        for (int x = minX; x <= minX + 1; x++) {
            for (int z = minZ; z <= minZ + 1; z++) {
                if (blockAt(x, y, z) != Block.AIR
                        || !blockAt(x, y - 1, z).isSolid()
                        || hasSurfaceWater(x, z)) {
                    return false;
                }
            }
        }
        // Keep a one-block gap to any other campfire.
        for (int x = minX - 1; x <= minX + 2; x++) {
            for (int z = minZ - 1; z <= minZ + 2; z++) {
                if (blockAt(x, y, z) == Block.CAMPFIRE) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean placeCampfire(int minX, int y, int minZ) {
        if (!canPlaceCampfireAt(minX, y, minZ)) {
            return false;
        }
        for (int x = minX; x <= minX + 1; x++) {
            for (int z = minZ; z <= minZ + 1; z++) {
                putBlockOverride(x, y, z, Block.CAMPFIRE);
            }
        }
        return true;
    }

    /**
     * The start cell is never tested itself; only its four horizontal neighbours at the same y are
     * walked. The loop ends only if takeBlock stops the cell from reading as CAMPFIRE, because a
     * taken cell is queued again.
     */
    public List<BlockPosition> takeConnectedCampfireCells(int x, int y, int z) {
        ArrayList<BlockPosition> removed = new ArrayList<>(3);
        ArrayDeque<BlockPosition> frontier = new ArrayDeque<>(4);
        frontier.add(new BlockPosition(x, y, z));
        while (!frontier.isEmpty()) {
            BlockPosition cell = frontier.removeFirst();
            for (int i = 0; i < WATER_FLOW_DIRECTION_X.length; i++) {
                int cellX = cell.x() + WATER_FLOW_DIRECTION_X[i];
                int cellZ = cell.z() + WATER_FLOW_DIRECTION_Z[i];
                if (blockAt(cellX, y, cellZ) != Block.CAMPFIRE) {
                    continue;
                }
                takeBlock(cellX, y, cellZ);
                BlockPosition next = new BlockPosition(cellX, y, cellZ);
                removed.add(next);
                frontier.add(next);
            }
        }
        return removed;
    }

    public boolean isTouchingCampfire(float worldX, float feetWorldY, float worldZ, float radius) {
        InstanceTerrainOverlay instance = instanceTerrainOverlay;
        // Early out when neither the shared cells nor the overlay cells hold any campfire.
        if (campfireCells.isEmpty() && instance.campfireCells.isEmpty()) {
            return false;
        }
        // Samples the block 0.1 above the feet. A campfire counts only while the feet are at most
        // 1.2 above that block's base.
        int y = worldToBlock(feetWorldY + 0.1f);
        int minX = worldToBlock(worldX - radius);
        int maxX = worldToBlock(worldX + radius);
        int minZ = worldToBlock(worldZ - radius);
        int maxZ = worldToBlock(worldZ + radius);
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                if (blockAt(x, y, z) == Block.CAMPFIRE
                        && feetWorldY <= blockToWorld(y) + 1.2f) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * While an instance is active, shared campfires inside the arena columns are hidden and the
     * overlay's cells are reported instead.
     */
    public void forEachCampfireCell(BlockCellVisitor visitor) {
        InstanceTerrainOverlay instance = instanceTerrainOverlay;
        for (long packedKey : campfireCells) {
            int x = unpackBlockKeyX(packedKey);
            int z = unpackBlockKeyZ(packedKey);
            if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
                continue;
            }
            visitor.visit(x, unpackBlockKeyY(packedKey), z);
        }
        if (!instance.active) {
            return;
        }
        for (long packedKey : instance.campfireCells) {
            visitor.visit(unpackBlockKeyX(packedKey), unpackBlockKeyY(packedKey), unpackBlockKeyZ(packedKey));
        }
    }

    /**
     * Counts the same cells that forEachCampfireCell visits.
     */
    public int campfireCellCountForDiagnostics() {
        InstanceTerrainOverlay instance = instanceTerrainOverlay;
        if (!instance.active) {
            return campfireCells.size();
        }
        int visibleShared = 0;
        for (long packedKey : campfireCells) {
            if (!BossInstanceBoundary.containsBlockColumn(unpackBlockKeyX(packedKey), unpackBlockKeyZ(packedKey))) {
                visibleShared++;
            }
        }
        return visibleShared + instance.campfireCells.size();
    }

    public List<BlockPosition> takeUnsupportedLaddersAround(int x, int y, int z) {
        ArrayList<BlockPosition> removed = new ArrayList<>(4);
        int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] direction : directions) {
            int ladderX = x + direction[0];
            int ladderZ = z + direction[1];
            if (blockAt(ladderX, y, ladderZ) != Block.LADDER) {
                continue;
            }
            // A ladder hangs on the block at its position minus its normal, so only neighbours
            // whose support is (x, z) are checked.
            LadderFacing facing = ladderFacingAt(ladderX, y, ladderZ);
            // Only ladders mounted on the changed block can lose their support.
            if (ladderX - facing.normalX() != x
                    || ladderZ - facing.normalZ() != z
                    || hasLadderSupport(ladderX, y, ladderZ, facing)) {
                continue;
            }
            long blockKey = blockKey(ladderX, y, ladderZ);
            putBlockOverride(ladderX, y, ladderZ, Block.AIR);
            if (ladderFacings.remove(blockKey) != null) {
                // Bump the chunk version only when a facing entry was actually removed.
                bumpChunkContentVersionForBlock(ladderX, ladderZ);
            }
            removed.add(new BlockPosition(ladderX, y, ladderZ));
        }
        return removed;
    }

    private boolean hasLadderSupport(int x, int y, int z, LadderFacing facing) {
        return blockAt(x - facing.normalX(), y, z - facing.normalZ()).isSolid();
    }

    public BlockEditResult explodeTerrain(float worldX, float worldY, float worldZ, float radiusBlocks, double nowSeconds) {
        if (radiusBlocks <= 0.0f) {
            return BlockEditResult.unchanged();
        }
        int centerX = worldToBlock(worldX);
        int centerY = worldToBlock(worldY);
        int centerZ = worldToBlock(worldZ);
        // With radiusBlocks = 3: radius 3, radiusSq 9, innerRadius 1.25, innerRadiusSq 1.5625.
        // Cells at squared distance 1.5625 or less are always carved.
        int radius = (int) Math.ceil(radiusBlocks);
        float radiusSq = radiusBlocks * radiusBlocks;
        float innerRadius = Math.max(0.0f, radiusBlocks - 1.75f);
        float innerRadiusSq = innerRadius * innerRadius;
        boolean changed = false;
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        List<int[]> waterSeeds = new ArrayList<>(10);
        Set<Long> waterSeedColumns = new HashSet<>(hashCapacity(10));
        Set<Long> waterSeedCheckedColumns = new HashSet<>(
                hashCapacity(explosionWaterSeedColumnCapacity(radius)));

        // Carving is limited to y from -382 through 63.
        int minCarveY = -382;
        for (int y = centerY - radius; y <= centerY + radius; y++) {
            if (y < minCarveY || y >= 64) {
                continue;
            }
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                int dz = z - centerZ;
                for (int x = centerX - radius; x <= centerX + radius; x++) {
                    int dx = x - centerX;
                    int dy = y - centerY;
                    // dx, dy and dz are ints, so the squared distance is exact before it is
                    // widened to float.
                    float distanceSq = dx * dx + dy * dy + dz * dz;
                    if (distanceSq > radiusSq || !insideRoughExplosionEdge(x, y, z, distanceSq, innerRadiusSq, radiusSq)) {
                        continue;
                    }
                    if (SpawnProtection.containsCell(x, y, z)) {
                        continue;
                    }
                    Block current = blockAtForTerrainMutation(x, y, z);
                    if (!current.isSolid()) {
                        continue;
                    }
                    putBlockOverrideReplacingObserved(x, y, z, current, Block.AIR, false);
                    if (current.isWood()) {
                        queueLeafDecayAround(x, y, z, nowSeconds);
                    }
                    // Remember at most one low cell per column from which water may flow in.
                    if (waterSeeds.size() < 10
                            && y <= 4
                            && waterSeedCheckedColumns.size() < 512) {
                        long waterKey = key(x, z);
                        if (waterSeedCheckedColumns.add(waterKey)
                                && canWaterFlowFromBlockRemoval(x, y, z)
                                && waterSeedColumns.add(waterKey)) {
                            waterSeeds.add(new int[] {x, y, z});
                        }
                    }
                    changed = true;
                    minX = Math.min(minX, x);
                    minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x);
                    maxZ = Math.max(maxZ, z);
                }
            }
        }
        if (!changed) {
            return BlockEditResult.unchanged();
        }
        BlockEditResult result = new BlockEditResult(minX, minZ, maxX, maxZ, true);
        // The topology rebuild area is merged before water flow so that both widen one result.
        if (bumpMeteorDebrisTopologyRegion(minX, minZ, maxX, maxZ)) {
            result = result.include(meteorDebrisTopologyRebuildResult(minX, minZ, maxX, maxZ));
        }
        // Each seed gets its own flow budget of 4096.
        for (int[] seed : waterSeeds) {
            WaterFlowResult flowResult = settleWaterFromBlockChange(
                    seed[0],
                    seed[1],
                    seed[2],
                    4096);
            if (flowResult.changed()) {
                result = result.include(flowResult.minX(), flowResult.minZ(), flowResult.maxX(), flowResult.maxZ());
            }
        }
        return result;
    }

    public BlockEditResult createBossCraterIronVein(float worldX, float worldY, float worldZ, float radiusBlocks) {
        int centerX = worldToBlock(worldX);
        int centerY = worldToBlock(worldY);
        int centerZ = worldToBlock(worldZ);
        int blastRadius = (int) Math.ceil(radiusBlocks);
        // The floor search is clamped to -382..62, so the cell above a floor is at most y 63.
        int bottomSearchMinY = Math.max(-382, centerY - blastRadius - 2);
        int bottomSearchMaxY = Math.min(62, centerY + 4);
        boolean changed = false;
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        // Elliptical patch, 13 blocks along x and 10 along z, with a noisy rim.
        for (int z = centerZ - 10; z <= centerZ + 10; z++) {
            for (int x = centerX - 13; x <= centerX + 13; x++) {
                if (SpawnProtection.containsColumn(x, z)) {
                    continue;
                }
                double dx = (x - centerX) / 13.0;
                double dz = (z - centerZ) / 10.0;
                double radial = dx * dx + dz * dz;
                if (radial > 1.0) {
                    continue;
                }
                // With both random terms at zero the edge sits at 0.72. Cells are then kept only
                // within about 0.85 of each semi-axis.
                double lumpyEdge = 0.72 + normalizedNoise(x * 0.21, z * 0.21, 719) * 0.24 + random01(x, z, 721) * 0.18;
                if (radial > lumpyEdge) {
                    continue;
                }

                int floorY = exposedExplosionFloorYAt(x, z, bottomSearchMinY, bottomSearchMaxY);
                if (floorY == Integer.MIN_VALUE) {
                    continue;
                }
                // Gives depths 1 through 5 when random01 lies in [0, 1).
                int columnDepth = 1 + (int) Math.floor(random01(x, z, 723) * 5.0);
                for (int y = floorY; y >= floorY - columnDepth && y >= -400; y--) {
                    double verticalRoll = random01(x, z, y + 727);
                    // The floor cell is always converted; each cell below it is skipped when its
                    // roll is above 0.68.
                    if (y < floorY && verticalRoll > 0.68) {
                        continue;
                    }
                    Block current = blockAt(x, y, z);
                    // Water is skipped even if isSolid reports it as solid.
                    if (!current.isSolid() || current == Block.WATER) {
                        continue;
                    }
                    putBlockOverrideReplacingObserved(x, y, z, current, Block.IRON_ORE, false);
                    changed = true;
                    minX = Math.min(minX, x);
                    minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x);
                    maxZ = Math.max(maxZ, z);
                }
            }
        }
        if (!changed) {
            return BlockEditResult.unchanged();
        }
        BlockEditResult result = new BlockEditResult(minX, minZ, maxX, maxZ, true);
        if (bumpMeteorDebrisTopologyRegion(minX, minZ, maxX, maxZ)) {
            result = result.include(meteorDebrisTopologyRebuildResult(minX, minZ, maxX, maxZ));
        }
        return result;
    }

    public TerrainExplosionJob beginTerrainExplosion(
            float worldX,
            float worldY,
            float worldZ,
            float radiusBlocks,
            boolean createBossIronVein) {
        return new TerrainExplosionJob(worldX, worldY, worldZ, radiusBlocks, createBossIronVein);
    }

    /**
     * Scans upward and returns the lowest solid cell in range with a non-solid cell above it, not
     * the topmost one. Returns Integer.MIN_VALUE when none is found.
     */
    private int exposedExplosionFloorYAt(int x, int z, int minY, int maxY) {
        for (int y = minY; y <= maxY; y++) {
            if (blockAt(x, y, z).isSolid() && !blockAt(x, y + 1, z).isSolid()) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    // Cells in the outer shell survive at random, more often the closer they are to the rim.
    private boolean insideRoughExplosionEdge(int x, int y, int z, float distanceSq, float innerRadiusSq, float radiusSq) {
        if (distanceSq <= innerRadiusSq) {
            return true;
        }
        // The 0.001 floor avoids dividing by zero when the shell has no width.
        float edgeProgress = (distanceSq - innerRadiusSq) / Math.max(0.001f, radiusSq - innerRadiusSq);
        return random01(x, z, y + 929) > edgeProgress * 0.45;
    }

}
