package com.elrolia.world;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Block world made of generated terrain plus sparse shared overrides keyed by packed block
 * coordinates. An optional private overlay replaces the shared state inside the boss arena columns
 * while it is active.
 */
public final class ElroLia {
    public record VerticalSpan(int minY, int maxY) {
    }

    @FunctionalInterface
    public interface VerticalSpanConsumer {
        void accept(int minY, int maxY);
    }

    public interface BlockPositionConsumer {
        void accept(int x, int y, int z);
    }

    public record LadderFacing(int normalX, int normalZ) {
    }

    public record BlockPosition(int x, int y, int z) {
    }

    public record InstanceBlockOverride(int x, int y, int z, Block block, int ladderNormalX, int ladderNormalZ) {
        public InstanceBlockOverride {
            Objects.requireNonNull(block, "block");
            // Valid y is -400 to 63 inclusive, and the column must lie inside the arena, so a
            // snapshot entry outside either bound fails here.
            if (y < -400 || y >= 64 || !BossInstanceBoundary.containsBlockColumn(x, z)) {
                throw new IllegalArgumentException("Private instance block lies outside its arena");
            }
            int horizontal = Math.abs(ladderNormalX) + Math.abs(ladderNormalZ);
            // A ladder needs exactly one unit horizontal normal, such as (1,0) or (0,-1), and
            // every other block must carry (0,0). Values are not clamped here, so (2,0) is
            // rejected.
            if (block == Block.LADDER ? horizontal != 1 : horizontal != 0) {
                throw new IllegalArgumentException("Private instance ladder facing is invalid");
            }
        }
    }

    /**
     * Per-thread scratch bounds, so a column query allocates nothing per cave.
     */
    private static final ThreadLocal<CaveSpanBounds> CAVE_SPAN_BOUNDS = ThreadLocal.withInitial(CaveSpanBounds::new);
    private static final LadderFacing DEFAULT_LADDER_FACING = new LadderFacing(0, 1);
    private final ConcurrentHashMap<Long, Block> blockOverrides = new ConcurrentHashMap<>(150000);
    private final ConcurrentHashMap<Long, Set<Long>> blockOverrideKeysByChunk = new ConcurrentHashMap<>(4096);
    private final ConcurrentHashMap<Long, LadderFacing> ladderFacings = new ConcurrentHashMap<>(4096);
    private final Set<Long> eatenGrassBladeColumns = ConcurrentHashMap.newKeySet(32768);
    /**
     * Readers copy this into a local once, so a single query sees one consistent overlay. Writers
     * are the synchronized install and clear methods.
     */
    private volatile InstanceTerrainOverlay instanceTerrainOverlay = InstanceTerrainOverlay.inactive();

    /**
     * Built from immutable copies, so record equality compares contents and an identical reinstall
     * is detected as no change.
     */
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

        public BlockEditResult include(int otherMinX, int otherMinZ, int otherMaxX, int otherMaxZ) {
            // The bounds of an unchanged result are ignored. UNCHANGED.include(5,5,7,7) gives
            // (5,5,7,7,true), not (0,0,7,7,true).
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
            if (other != null && other.changed()) {
                return include(other.minX(), other.minZ(), other.maxX(), other.maxZ());
            }
            return this;
        }
    }

    private static final class CaveSpanBounds {
        private double min;
        private double max;
        private int minY;
        private int maxY;

        private void reset() {
            // Starting at +inf and -inf lets the first include set both ends.
            min = Double.POSITIVE_INFINITY;
            max = Double.NEGATIVE_INFINITY;
            minY = 0;
            maxY = 0;
        }

        private void include(double rangeMin, double rangeMax) {
            min = Math.min(min, rangeMin);
            max = Math.max(max, rangeMax);
        }
    }

    private record Cave(
            int mouthX,
            int mouthZ,
            int mouthY,
            float directionX,
            float directionZ,
            float length,
            float radius,
            float slope,
            float phase,
            boolean large,
            boolean surfaceOpening,
            CavePattern pattern,
            float roomAlong,
            float roomRadius,
            float roomHeight,
            float entranceLift,
            float mouthWiden,
            float skylightAlong,
            float skylightRadius,
            float skylightHeight,
            float branchAlong,
            float branchAngle,
            float branchLength,
            float branchRadius,
            float branchSlope,
            float lowerRoomAlong,
            float lowerRoomRadius,
            float lowerRoomHeight,
            float lowerRoomDrop,
            float pitAlong,
            float pitRadius,
            float pitDepth) {
    }

    public boolean hasCavesNearArea(int minX, int minZ, int maxX, int maxZ) {
        // Caves are looked up in 96-block cells, 3 cells beyond the area on each side. For
        // minX=100 the scan starts at cell 1-3=-2, and caves rooted farther away are not checked.
        final int cellMinX = Math.floorDiv(minX, 96) - 3;
        final int cellMaxX = Math.floorDiv(maxX, 96) + 3;
        final int cellMinZ = Math.floorDiv(minZ, 96) - 3;
        final int cellMaxZ = Math.floorDiv(maxZ, 96) + 3;
        for (int cellZ = cellMinZ; cellZ <= cellMaxZ; cellZ++) {
            for (int cellX = cellMinX; cellX <= cellMaxX; cellX++) {
                final Cave cave = caveInCell(cellX, cellZ);
                if (cave != null && caveMayIntersectArea(cave, minX, minZ, maxX, maxZ)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasBlockOverridesNearArea(int minX, int minZ, int maxX, int maxZ) {
        final InstanceTerrainOverlay instance = instanceTerrainOverlay;
        // Fast exit when there are no shared overrides and no active overlay touches the area.
        if (blockOverrideKeysByChunk.isEmpty()
                && (!instance.active || !BossInstanceBoundary.intersectsBlockArea(minX, minZ, maxX, maxZ))) {
            return false;
        }
        final int minChunkX = Math.floorDiv(minX, 16);
        final int maxChunkX = Math.floorDiv(maxX, 16);
        final int minChunkZ = Math.floorDiv(minZ, 16);
        final int maxChunkZ = Math.floorDiv(maxZ, 16);
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                final Set<Long> chunkOverrides = blockOverrideKeysByChunk.get(key(chunkX, chunkZ));
                if (chunkOverrides == null) {
                    continue;
                }
                for (long packedKey : chunkOverrides) {
                    final int x = unpackBlockKeyX(packedKey);
                    final int z = unpackBlockKeyZ(packedKey);
                    // Inside an active arena the overlay hides shared overrides, so the overlay's
                    // own blocks are reported below instead.
                    if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
                        continue;
                    }
                    if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                        return true;
                    }
                }
            }
        }
        if (!instance.active) {
            return false;
        }
        // The overlay is scanned in full rather than by chunk.
        for (long packedKey : instance.blocks.keySet()) {
            final int x = unpackBlockKeyX(packedKey);
            final int z = unpackBlockKeyZ(packedKey);
            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                return true;
            }
        }
        return false;
    }

    public List<BlockPosition> blockOverridePositionsNearArea(int minX, int minZ, int maxX, int maxZ) {
        final ArrayList<BlockPosition> positions = new ArrayList<>();
        forEachBlockOverrideNearArea(minX, minZ, maxX, maxZ,
                (x, y, z) -> positions.add(new BlockPosition(x, y, z)));
        return positions;
    }

    public void forEachBlockOverrideNearArea(
            int minX,
            int minZ,
            int maxX,
            int maxZ,
            BlockPositionConsumer consumer) {
        if (consumer == null) {
            return;
        }
        final InstanceTerrainOverlay instance = instanceTerrainOverlay;
        final int minChunkX = Math.floorDiv(minX, 16);
        final int maxChunkX = Math.floorDiv(maxX, 16);
        final int minChunkZ = Math.floorDiv(minZ, 16);
        final int maxChunkZ = Math.floorDiv(maxZ, 16);
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                final Set<Long> chunkOverrides = blockOverrideKeysByChunk.get(key(chunkX, chunkZ));
                if (chunkOverrides == null) {
                    continue;
                }
                for (long packedKey : chunkOverrides) {
                    final int x = unpackBlockKeyX(packedKey);
                    final int z = unpackBlockKeyZ(packedKey);
                    // Same hiding rule as hasBlockOverridesNearArea, so both methods agree on what
                    // is visible.
                    if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
                        continue;
                    }
                    if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                        consumer.accept(x, unpackBlockKeyY(packedKey), z);
                    }
                }
            }
        }
        if (!instance.active) {
            return;
        }
        for (long packedKey : instance.blocks.keySet()) {
            final int x = unpackBlockKeyX(packedKey);
            final int z = unpackBlockKeyZ(packedKey);
            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                consumer.accept(x, unpackBlockKeyY(packedKey), z);
            }
        }
    }

    public List<VerticalSpan> caveMeshSpansNearColumn(int x, int z) {
        final ArrayList<VerticalSpan> spans = new ArrayList<>(4);
        forEachCaveMeshSpanNearColumn(x, z, (minY, maxY) -> spans.add(new VerticalSpan(minY, maxY)));
        return spans;
    }

    public void forEachCaveMeshSpanNearColumn(int x, int z, VerticalSpanConsumer consumer) {
        if (consumer == null) {
            return;
        }
        // Checks the same 7x7 cell neighbourhood as hasCavesNearArea. It gives one span per cave
        // that reaches the column, unsorted and possibly overlapping.
        final int cellX = Math.floorDiv(x, 96);
        final int cellZ = Math.floorDiv(z, 96);
        final CaveSpanBounds bounds = CAVE_SPAN_BOUNDS.get();
        for (int cz = cellZ - 3; cz <= cellZ + 3; cz++) {
            for (int cx = cellX - 3; cx <= cellX + 3; cx++) {
                final Cave cave = caveInCell(cx, cz);
                if (cave == null || !caveVerticalSpanAtColumn(cave, x, z, bounds)) {
                    continue;
                }
                consumer.accept(bounds.minY, bounds.maxY);
            }
        }
    }

    public boolean isSolid(int x, int y, int z) {
        return blockAt(x, y, z).isSolid();
    }

    public boolean isTargetableBlock(int x, int y, int z) {
        final Block block = blockAt(x, y, z);
        return block.isSolid()
                || block == Block.LADDER
                || block == Block.CAMPFIRE
                || block.isBreakableProp();
    }

    public boolean isLadderAt(int x, int y, int z) {
        return blockAt(x, y, z) == Block.LADDER;
    }

    public LadderFacing ladderFacingAt(int x, int y, int z) {
        // A missing ladder gives (0,1), never null.
        if (blockAt(x, y, z) != Block.LADDER) {
            return DEFAULT_LADDER_FACING;
        }
        final InstanceTerrainOverlay instance = instanceTerrainOverlay;
        if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
            return instance.ladderFacings.getOrDefault(blockKey(x, y, z), DEFAULT_LADDER_FACING);
        }
        return ladderFacings.getOrDefault(blockKey(x, y, z), DEFAULT_LADDER_FACING);
    }

    public int highestSolidYAt(int x, int z) {
        // Returns -400 both for a solid block at -400 and for a column with nothing solid.
        for (int y = 63; y >= -400; y--) {
            if (blockAt(x, y, z).isSolid()) {
                return y;
            }
        }
        return -400;
    }

    public int highestRenderableYAt(int x, int z) {
        for (int y = 63; y >= -400; y--) {
            final Block block = blockAt(x, y, z);
            if (block != Block.AIR && block != Block.WATER) {
                return y;
            }
        }
        return -400;
    }

    public boolean removeBlock(int x, int y, int z) {
        return takeBlock(x, y, z) != Block.AIR;
    }

    public Block takeBlock(int x, int y, int z) {
        return takeBlock(x, y, z, false);
    }

    /**
     * Removes a block even inside the spawn-protected area.
     */
    public Block takeBlockWithSpawnOverride(int x, int y, int z) {
        return takeBlock(x, y, z, true);
    }

    private Block takeBlock(int x, int y, int z, boolean spawnOverride) {
        // A protected cell reports AIR, so removeBlock returns false exactly as for an empty cell.
        if (!spawnOverride && SpawnProtection.containsCell(x, y, z)) {
            return Block.AIR;
        }
        final long packedKey = blockKey(x, y, z);
        final Block override = blockOverrides.get(packedKey);
        final Block current = blockAt(x, y, z);
        // Only the blocks isTargetableBlock accepts can be taken.
        if (!current.isSolid()
                && current != Block.LADDER
                && current != Block.CAMPFIRE
                && !current.isBreakableProp()) {
            return Block.AIR;
        }
        final Block generated = generatedBlockAt(x, y, z);
        // If the block exists only through an override over non-targetable generated terrain,
        // dropping the override restores that terrain. Otherwise an AIR override must mask the
        // generated block, and any stored ladder facing is discarded with a remesh.
        if (override == current && !generated.isSolid()
                && generated != Block.LADDER
                && generated != Block.CAMPFIRE
                && !generated.isBreakableProp()) {
            removeBlockOverride(packedKey, x, y, z);
        } else {
            putBlockOverride(x, y, z, Block.AIR);
            if (ladderFacings.remove(packedKey) != null) {
                bumpChunkContentVersionForBlock(x, z);
            }
        }
        return current;
    }

    public boolean hasVisibleGrassBlades(int x, int y, int z) {
        // Eaten state is kept per column, so eating at one y hides blades at every y in that
        // column.
        if (eatenGrassBladeColumns.contains(key(x, z))) {
            return false;
        }
        if (blockAt(x, y, z) == Block.GRASS && blockAt(x, y + 1, z) == Block.AIR) {
            final int hash = grassBladeHash(x, y, z);
            // Deterministic per position, so about 75% of grass tops show blades, and always the
            // same ones.
            return grassBladeRandom01(hash, 13) < 0.75f;
        }
        return false;
    }

    public BlockEditResult eatGrassBladesAt(int x, int y, int z) {
        if (!hasVisibleGrassBlades(x, y, z)) {
            return BlockEditResult.unchanged();
        }
        // If two callers race, only the one whose add succeeds reports a change and bumps the
        // chunk.
        if (!eatenGrassBladeColumns.add(key(x, z))) {
            return BlockEditResult.unchanged();
        }
        bumpChunkContentVersionForBlock(x, z);
        return new BlockEditResult(x, z, x, z, true);
    }

    public boolean placeBlock(int x, int y, int z, Block block) {
        if (SpawnProtection.containsCell(x, y, z)) {
            return false;
        }
        // Ladders must go through placeLadder so that a facing is stored. Non-solid blocks are
        // accepted only when they are flowers.
        if (block == null || block == Block.AIR || block == Block.WATER
                || block == Block.LADDER || (!block.isSolid() && !block.isFlower())) {
            return false;
        }
        final Block current = blockAt(x, y, z);
        // Only air or water cells in the valid height range can be replaced.
        if (y < -400 || y >= 64 || (current != Block.AIR && current != Block.WATER)) {
            return false;
        }
        // Flowers need grass directly below and cannot be placed into water.
        if (block.isFlower()
                && (current == Block.WATER || blockAt(x, y - 1, z) != Block.GRASS)) {
            return false;
        }

        putBlockOverride(x, y, z, block);
        removeDynamicWaterCell(x, y, z);
        return true;
    }

    public boolean placeLadder(int x, int y, int z, int normalX, int normalZ) {
        if (SpawnProtection.containsCell(x, y, z)) {
            return false;
        }
        // Normals are clamped to -1..1, so (5,0) becomes (1,0), and diagonals such as (1,1) are
        // then rejected.
        normalX = Integer.signum(normalX);
        normalZ = Integer.signum(normalZ);
        if (Math.abs(normalX) + Math.abs(normalZ) != 1) {
            return false;
        }
        if (y < -400 || y >= 64) {
            return false;
        }
        final Block current = blockAt(x, y, z);
        if (current != Block.AIR && current != Block.WATER) {
            return false;
        }
        // The supporting wall lies opposite the ladder's normal and must be solid.
        if (!blockAt(x - normalX, y, z - normalZ).isSolid()) {
            return false;
        }
        final long key = blockKey(x, y, z);
        putBlockOverride(x, y, z, Block.LADDER);
        removeDynamicWaterCell(x, y, z);
        ladderFacings.put(key, new LadderFacing(normalX, normalZ));
        bumpChunkContentVersionForBlock(x, z);
        return true;
    }

    public boolean applyAuthoritativeBlockState(
            int x,
            int y,
            int z,
            Block block,
            int ladderNormalX,
            int ladderNormalZ) {
        // Unlike placeBlock, this skips spawn protection and placement rules. Only null blocks and
        // the height range are refused.
        if (block == null || y < -400 || y >= 64) {
            return false;
        }
        final InstanceTerrainOverlay instance = instanceTerrainOverlay;
        // Shared state under an active overlay is stored hidden and is not visible, so no change
        // is reported.
        if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
            applyHiddenSharedBlockState(x, y, z, block, ladderNormalX, ladderNormalZ);
            return false;
        }
        final long packedKey = blockKey(x, y, z);
        final Block previous = blockAt(x, y, z);
        // -1 marks "was not water". A water source has bits 0, so reapplying water over flowing
        // water still counts as a change.
        final int previousWaterBits = previous == Block.WATER ? waterBitsAt(x, y, z) : -1;
        final LadderFacing previousFacing = ladderFacings.get(packedKey);

        if (block == Block.WATER) {
            // Water is stored as an air override plus a dynamic water source cell.
            putBlockOverride(x, y, z, Block.AIR);
            removeDynamicWaterCell(x, y, z);
            setDynamicWaterCell(x, y, z, 0);
        } else {
            putBlockOverride(x, y, z, block);
            removeDynamicWaterCell(x, y, z);
        }
        if (block == Block.LADDER) {
            // An invalid facing falls back to (0,1) instead of rejecting the state.
            int normalX = Integer.signum(ladderNormalX);
            int normalZ = Integer.signum(ladderNormalZ);
            if (Math.abs(normalX) + Math.abs(normalZ) != 1) {
                normalX = DEFAULT_LADDER_FACING.normalX();
                normalZ = DEFAULT_LADDER_FACING.normalZ();
            }
            final LadderFacing nextFacing = new LadderFacing(normalX, normalZ);
            ladderFacings.put(packedKey, nextFacing);
            // A same-block orientation change still needs a chunk remesh.
            if (previous == block && !nextFacing.equals(previousFacing)) {
                bumpChunkContentVersionForBlock(x, z);
            }
        } else if (ladderFacings.remove(packedKey) != null
                && previous == block) {
            // A stale facing was dropped without the block itself changing.
            bumpChunkContentVersionForBlock(x, z);
        }
        // True when the block type changed, when water became a source, or when a ladder's facing
        // changed.
        return previous != block
                || (block == Block.WATER && previousWaterBits != 0)
                || (block == Block.LADDER
                && !Objects.equals(previousFacing, ladderFacings.get(packedKey)));
    }

    public synchronized BlockEditResult installInstanceTerrainOverlay(
            long revision,
            Collection<InstanceBlockOverride> overrides) {
        // Revision 0 is also what the inactive overlay reports, so only negative values are
        // refused.
        if (revision < 0L) {
            throw new IllegalArgumentException("Instance terrain revision must not be negative");
        }
        Objects.requireNonNull(overrides, "overrides");
        final HashMap<Long, Block> blocks = new HashMap<>(hashCapacity(overrides.size()));
        final HashMap<Long, LadderFacing> privateLadders = new HashMap<>();
        final HashSet<Long> privateCampfires = new HashSet<>();
        for (InstanceBlockOverride override : overrides) {
            Objects.requireNonNull(override, "override");
            final long packedKey = blockKey(override.x, override.y, override.z);
            // Any repeated coordinate rejects the whole install before the live overlay is
            // touched.
            if (blocks.put(packedKey, override.block) != null) {
                throw new IllegalArgumentException("Private instance contains duplicate block coordinates");
            }
            if (override.block == Block.LADDER) {
                // Facings need no clamping, because the record constructor has already validated
                // them.
                privateLadders.put(
                        packedKey,
                        new LadderFacing(override.ladderNormalX, override.ladderNormalZ));
            } else if (override.block == Block.CAMPFIRE) {
                privateCampfires.add(packedKey);
            }
        }
        final InstanceTerrainOverlay next = new InstanceTerrainOverlay(
                true,
                revision,
                Map.copyOf(blocks),
                Map.copyOf(privateLadders),
                Set.copyOf(privateCampfires));
        final InstanceTerrainOverlay previous = instanceTerrainOverlay;
        // Equality includes the revision, so the same blocks under a new revision still count as a
        // change.
        if (next.equals(previous)) {
            return BlockEditResult.unchanged();
        }
        instanceTerrainOverlay = next;
        // A first install rebuilds the whole arena. Replacing an active overlay invalidates only
        // what differs between the two.
        if (!previous.active) {
            // Clear the arena's dynamic water, remembering shared sources so they
            // can be restored when the overlay is cleared.
            clearInstanceArenaDynamicWater(true);
            invalidateInstanceArenaCaches();
            return instanceArenaRebuildResult();
        }
        return invalidateChangedInstanceTerrain(previous, next);
    }

    public synchronized BlockEditResult clearInstanceTerrainOverlay() {
        // Clearing an inactive overlay does nothing and returns unchanged.
        if (!instanceTerrainOverlay.active) {
            return BlockEditResult.unchanged();
        }
        // Discard water that spread inside the arena while the overlay was active.
        clearInstanceArenaDynamicWater(false);
        instanceTerrainOverlay = InstanceTerrainOverlay.inactive();
        // Restore the shared water sources that were hidden by the overlay.
        restoreHiddenSharedInstanceWaterSources();
        invalidateInstanceArenaCaches();
        return instanceArenaRebuildResult();
    }

    public boolean hasActiveInstanceTerrainOverlay() {
        return instanceTerrainOverlay.active;
    }

    public long instanceTerrainRevision() {
        return instanceTerrainOverlay.revision;
    }

    /**
     * Exports the shared overrides inside the arena columns, not the private overlay. The result
     * is sorted by x, z, then y, so it has a stable order, and it is immutable.
     */
    public List<InstanceBlockOverride> snapshotBossInstanceBlockOverrides(int maxOverrides) {
        if (maxOverrides < 0) {
            throw new IllegalArgumentException("Maximum instance override count must not be negative");
        }
        final ArrayList<InstanceBlockOverride> snapshot = new ArrayList<>();
        for (Map.Entry<Long, Block> entry : blockOverrides.entrySet()) {
            final long packedKey = entry.getKey();
            final int x = unpackBlockKeyX(packedKey);
            final int z = unpackBlockKeyZ(packedKey);
            if (!BossInstanceBoundary.containsBlockColumn(x, z)) {
                continue;
            }
            // Throws as soon as more than maxOverrides entries qualify. With a limit of 0, any
            // arena override throws.
            if (snapshot.size() >= maxOverrides) {
                throw new IllegalStateException("Private instance terrain exceeds the snapshot limit");
            }
            final int y = unpackBlockKeyY(packedKey);
            Block block = entry.getValue();
            if (block == Block.AIR && dynamicWaterBitsAt(x, y, z) == 0) {
                // An air override holding a water source cell is exported as water.
                block = Block.WATER;
            }
            // Non-ladders export (0,0) because the InstanceBlockOverride constructor requires it.
            final LadderFacing facing = block == Block.LADDER
                    ? ladderFacings.getOrDefault(packedKey, DEFAULT_LADDER_FACING)
                    : new LadderFacing(0, 0);
            snapshot.add(new InstanceBlockOverride(x, y, z, block, facing.normalX, facing.normalZ));
        }
        snapshot.sort(Comparator
                .comparingInt(InstanceBlockOverride::x)
                .thenComparingInt(InstanceBlockOverride::z)
                .thenComparingInt(InstanceBlockOverride::y));
        return List.copyOf(snapshot);
    }
}
