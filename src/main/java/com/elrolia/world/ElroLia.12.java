package com.elrolia.world;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ElroLia {
    private static final int[] WATER_FLOW_DIRECTION_X = {1, -1, 0, 0};

    private final ConcurrentHashMap<Long, Block> blockOverrides = new ConcurrentHashMap<>(150_000);
    private final ConcurrentHashMap<Long, Set<Long>> blockOverrideKeysByChunk = new ConcurrentHashMap<>(4096);
    private final ConcurrentHashMap<Long, Long> chunkContentVersions = new ConcurrentHashMap<>(4096);
    private final ConcurrentHashMap<Long, LadderFacing> ladderFacings = new ConcurrentHashMap<>(4096);
    private final Set<Long> campfireCells = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<Long, Long> meteorDebrisTopologyVersionsByChunk = new ConcurrentHashMap<>(4096);
    private final ConcurrentHashMap<Long, Long> walkGroundColumnVersions = new ConcurrentHashMap<>(16384);

    private record RiverSample(double water, double carve, double bank) {}

    private record MeteorCraterSample(double bowl, double rim, double material) {
        private static final MeteorCraterSample NONE = new MeteorCraterSample(0.0, 0.0, 0.0);

        private boolean affected() {
            // The material threshold is higher than the bowl and rim ones, so faint material alone
            // does not count.
            return bowl > 0.001 || rim > 0.001 || material > 0.04;
        }
    }

    private record MeteorDebrisConnection(boolean grounded, long epoch) {
    }

    private record WalkGroundCacheEntry(long columnVersion, int groundY) {
    }

    private record InstanceTerrainOverlay(
            boolean active,
            long revision,
            Map<Long, Block> blocks,
            Map<Long, LadderFacing> ladderFacings,
            Set<Long> campfireCells) {
        private static InstanceTerrainOverlay inactive() {
            // An inactive overlay carries immutable empty collections, never null.
            return new InstanceTerrainOverlay(false, 0L, Map.of(), Map.of(), Set.of());
        }
    }

    public record LadderFacing(int normalX, int normalZ) {
    }

    public record BlockEditResult(int minX, int minZ, int maxX, int maxZ, boolean changed) {
        private static final BlockEditResult UNCHANGED = new BlockEditResult(0, 0, 0, 0, false);

        public static BlockEditResult unchanged() {
            return UNCHANGED;
        }

        public BlockEditResult include(int otherMinX, int otherMinZ, int otherMaxX, int otherMaxZ) {
            // An unchanged result holds no bounds, so the first include adopts the other rectangle
            // as it is.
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
            // A null or unchanged argument leaves this result as it is.
            if (other == null || !other.changed()) {
                return this;
            }
            return include(other.minX(), other.minZ(), other.maxX(), other.maxZ());
        }
    }

    public record DynamicWaterCell(int x, int y, int z, int bits) {
        public DynamicWaterCell {
            // The y range -400..63 sits inside the range blockKey can pack. bits is limited to
            // 0..8.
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

    private record DynamicWaterCoordinate(int x, int y, int z) {
    }

    public record WaterFlowResult(int minX, int minZ, int maxX, int maxZ, boolean changed) {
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

    private record LeafSearchNode(int x, int y, int z, int distance) {
    }

    /**
     * ys is kept sorted ascending and has the same length as bits. Instances are never changed in
     * place: every edit builds new arrays.
     */
    private record WaterCells(short[] ys, byte[] bits) {
        private static WaterCells single(int y, int cellBits) {
            return new WaterCells(new short[]{(short) y}, new byte[]{(byte) cellBits});
        }

        private int bitsAt(int y) {
            int index = indexOf(y);
            // -1 means no cell at this y. Stored bits are 0..8, so -1 cannot be mistaken for a
            // real cell.
            return index < 0 ? -1 : bits[index];
        }

        /**
         * This needs at least one cell. without() returns null instead of an empty instance, so a
         * non-null WaterCells is never empty.
         */
        private int maxY() {
            return ys[ys.length - 1];
        }

        private int indexOf(int y) {
            int low = 0;
            int high = ys.length - 1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                if (ys[mid] < y) {
                    low = mid + 1;
                } else if (ys[mid] > y) {
                    high = mid - 1;
                } else {
                    return mid;
                }
            }
            // A miss returns -(insertion point + 1), always negative, so with() can recover where
            // the new y belongs.
            return -(low + 1);
        }

        private WaterCells with(int y, int cellBits) {
            int index = indexOf(y);
            if (index >= 0) {
                if (bits[index] == (byte) cellBits) {
                    // Returning the same instance lets callers detect "no change" by reference.
                    return this;
                }
                byte[] nextBits = bits.clone();
                nextBits[index] = (byte) cellBits;
                // Only bits changes here, so the ys array is shared with the old instance.
                return new WaterCells(ys, nextBits);
            }

            int insertAt = -(index + 1);
            short[] nextYs = new short[ys.length + 1];
            byte[] nextBits = new byte[bits.length + 1];
            System.arraycopy(ys, 0, nextYs, 0, insertAt);
            System.arraycopy(bits, 0, nextBits, 0, insertAt);
            nextYs[insertAt] = (short) y;
            nextBits[insertAt] = (byte) cellBits;
            System.arraycopy(ys, insertAt, nextYs, insertAt + 1, ys.length - insertAt);
            System.arraycopy(bits, insertAt, nextBits, insertAt + 1, bits.length - insertAt);
            return new WaterCells(nextYs, nextBits);
        }

        private WaterCells without(int y) {
            int index = indexOf(y);
            if (index < 0) {
                return this;
            }
            if (ys.length == 1) {
                // Removing the last cell yields null, and callers must treat that as an empty
                // column.
                return null;
            }

            short[] nextYs = new short[ys.length - 1];
            byte[] nextBits = new byte[bits.length - 1];
            System.arraycopy(ys, 0, nextYs, 0, index);
            System.arraycopy(bits, 0, nextBits, 0, index);
            System.arraycopy(ys, index + 1, nextYs, index, ys.length - index - 1);
            System.arraycopy(bits, index + 1, nextBits, index, bits.length - index - 1);
            return new WaterCells(nextYs, nextBits);
        }
    }

    private static final class CaveSpanBounds {
        private double min;
        private double max;
        private int minY;
        private int maxY;

        private void reset() {
            // The infinities make the first include() set both min and max.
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

    private static final class WaterTickScratch {
        private final ArrayDeque<Long> queue = new ArrayDeque<>();
        private final HashSet<Long> visited = new HashSet<>();
        /**
         * There is one slot for each water flow direction.
         */
        private final int[] slopeDistances = new int[WATER_FLOW_DIRECTION_X.length];
    }

    private record LeafDecay(int x, int y, int z, double decayAtSeconds) {
    }

    // Walks the 17x17x17 cube around the origin, x fastest, then z, then y.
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

        /**
         * done becomes true only after the last cell (+8, +8, +8) has been returned, giving 17 ×
         * 17 × 17 = 4913 cells.
         */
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
            if (cursorY > originY + 8) {
                done = true;
            }
        }
    }

    private void removeBlockOverride(long packedKey, int x, int y, int z) {
        Block previous = blockOverrides.remove(packedKey);
        // A missing override returns early, so no version counter is bumped for a no-op.
        if (previous == null) {
            return;
        }
        campfireCells.remove(packedKey);
        long chunkKey = chunkKeyForBlock(x, z);
        Set<Long> chunkOverrides = blockOverrideKeysByChunk.get(chunkKey);
        if (chunkOverrides != null) {
            chunkOverrides.remove(packedKey);
            if (chunkOverrides.isEmpty()) {
                // The two-argument remove only drops the entry if it still maps to this same set.
                blockOverrideKeysByChunk.remove(chunkKey, chunkOverrides);
            }
        }
        ladderFacings.remove(packedKey);
        // Version bumps come after all maps are cleared, so a reader that sees a new version also
        // sees the removal.
        bumpWalkGroundColumnVersion(x, z);
        bumpMeteorDebrisTopologyVersionNear(x, y, z);
        bumpChunkContentVersionForBlock(x, z);
    }

    private long chunkContentVersion(int chunkX, int chunkZ) {
        return chunkContentVersions.getOrDefault(key(chunkX, chunkZ), 0L);
    }

    private void bumpChunkContentVersionForBlock(int x, int z) {
        bumpChunkContentVersion(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
    }

    private void bumpChunkContentVersion(int chunkX, int chunkZ) {
        // merge counts up from 1 for a chunk seen for the first time. A missing entry reads as 0,
        // so versions only grow.
        chunkContentVersions.merge(key(chunkX, chunkZ), 1L, Long::sum);
    }

    private long walkGroundColumnVersion(int x, int z) {
        return walkGroundColumnVersions.getOrDefault(key(x, z), 0L);
    }

    private void bumpWalkGroundColumnVersion(int x, int z) {
        walkGroundColumnVersions.merge(key(x, z), 1L, Long::sum);
    }

    private void bumpMeteorDebrisTopologyVersionNear(int x, int y, int z) {
        if (nearMeteorDebrisField(x, z) && canAffectMeteorDebrisConnectivity(x, y, z)) {
            meteorDebrisTopologyVersionsByChunk.merge(chunkKeyForBlock(x, z), 1L, Long::sum);
        }
    }

    private boolean bumpMeteorDebrisTopologyRegion(int minX, int minZ, int maxX, int maxZ) {
        // An inverted rectangle is empty and bumps nothing.
        if (minX > maxX || minZ > maxZ) {
            return false;
        }
        boolean changed = false;
        int minChunkX = Math.floorDiv(minX, 16);
        int maxChunkX = Math.floorDiv(maxX, 16);
        int minChunkZ = Math.floorDiv(minZ, 16);
        int maxChunkZ = Math.floorDiv(maxZ, 16);
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            // Each chunk is tested at its centre block (offset 8), so a chunk whose centre is
            // outside the 222 radius is skipped even if its corner is inside.
            int sampleZ = chunkZ * 16 + 8;
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                int sampleX = chunkX * 16 + 8;
                if (!nearMeteorDebrisField(sampleX, sampleZ)) {
                    continue;
                }
                meteorDebrisTopologyVersionsByChunk.merge(key(chunkX, chunkZ), 1L, Long::sum);
                // The content version is bumped as well, so anything keyed on chunk content is
                // invalidated along with the debris topology.
                bumpChunkContentVersion(chunkX, chunkZ);
                changed = true;
            }
        }
        return changed;
    }

    private static BlockEditResult meteorDebrisTopologyRebuildResult(int minX, int minZ, int maxX, int maxZ) {
        // A reach of 8 matches the ±8 window summed in meteorDebrisLocalTopologyEpoch.
        int supportReach = 8;
        return new BlockEditResult(
                minX - supportReach,
                minZ - supportReach,
                maxX + supportReach,
                maxZ + supportReach,
                true);
    }

    private boolean canAffectMeteorDebrisConnectivity(int x, int y, int z) {
        int terrainHeight = heightAtIndex(x, z);
        // Only edits from 2 below to 4 above the terrain surface count as changing debris
        // connectivity.
        return y >= terrainHeight - 2 && y <= terrainHeight + 4;
    }

    private long meteorDebrisLocalTopologyEpoch(int x, int z) {
        // x - 8 and x + 8 are 16 apart, so each axis always spans exactly two chunks. Example: x =
        // 0 covers chunks -1..0, and x = 8 covers 0..1.
        int minChunkX = Math.floorDiv(x - 8, 16);
        int maxChunkX = Math.floorDiv(x + 8, 16);
        int minChunkZ = Math.floorDiv(z - 8, 16);
        int maxChunkZ = Math.floorDiv(z + 8, 16);
        long epoch = 0L;
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                // Per-chunk versions only increase, so the sum changes whenever any of the four
                // chunks is bumped.
                epoch += meteorDebrisTopologyVersionsByChunk.getOrDefault(key(chunkX, chunkZ), 0L);
            }
        }
        return epoch;
    }

    // The meteor crater is centred at (0, -300).
    private double distanceToMeteorCenter(int x, int z) {
        double dx = x - 0;
        double dz = z - (-300);
        return Math.sqrt(dx * dx + dz * dz);
    }

    public boolean isMeteorCraterInterior(int x, int z) {
        MeteorCraterSample crater = meteorCraterSample(x, z);
        return crater.bowl() > 0.12 && distanceToMeteorCenter(x, z) <= 114.0;
    }

    public boolean mayContainMeteorCraterInterior(int minX, int minZ, int maxX, int maxZ) {
        // The crater centre is clamped into the rectangle to find its nearest point. The radius is
        // the same 114 used by isMeteorCraterInterior, so a false result rules out any interior
        // column.
        double closestX = clamp(0, minX, maxX);
        double closestZ = clamp(-300, minZ, maxZ);
        double dx = closestX - 0.0;
        double dz = closestZ - (-300.0);
        double radius = 114.0;
        return dx * dx + dz * dz <= radius * radius;
    }

    private static long key(int x, int z) {
        // z is masked to 32 bits so a negative z cannot spread its sign into the x half. Example:
        // key(-1, -1) is all ones, and unpackKeyX and unpackKeyZ both return -1.
        return (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static int unpackKeyX(long packedKey) {
        // The arithmetic shift restores a negative x, because key keeps the low half free of sign
        // bits.
        return (int) (packedKey >> 32);
    }

    private static int unpackKeyZ(long packedKey) {
        return (int) packedKey;
    }

    // 26 bits of x, 26 bits of z and 12 bits of y offset by 400.
    private static long blockKey(int x, int y, int z) {
        // x and z keep only their low 26 bits, so columns 2^26 apart share a key. y + 400 must fit
        // in 12 bits, so y must lie in -400..3695. Example: blockKey(-1, 0, 0) stores x as
        // 0x03FFFFFF and y as 400.
        long packedX = x & 0x03FF_FFFFL;
        long packedZ = z & 0x03FF_FFFFL;
        long packedY = (y + 400) & 0xFFFL;
        return (packedX << 38) | (packedZ << 12) | packedY;
    }

    private static long chunkKeyForBlock(int x, int z) {
        return key(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
    }

    private static int unpackBlockKeyX(long packedKey) {
        return unpackSigned26(packedKey >>> 38);
    }

    private static int unpackBlockKeyZ(long packedKey) {
        return unpackSigned26(packedKey >>> 12);
    }

    private static int unpackBlockKeyY(long packedKey) {
        return (int) (packedKey & 0xFFFL) - 400;
    }

    private static int unpackSigned26(long packed) {
        int value = (int) (packed & 0x03FF_FFFFL);
        // Bit 25 is the sign of the packed field, so it is copied into the top six bits. Example:
        // 0x03FFFFFF unpacks to -1.
        if ((value & 0x0200_0000) != 0) {
            value |= 0xFC00_0000;
        }
        return value;
    }

    private static int grassBladeHash(int x, int y, int z) {
        int hash = x * 73_428_767 ^ y * 912_931 ^ z * 438_289;
        return mixGrassBladeHash(hash);
    }

    private static int mixGrassBladeHash(int hash) {
        hash ^= hash >>> 16;
        // int multiplication wraps in Java, which this mixing relies on.
        hash *= 0x7feb352d;
        hash ^= hash >>> 15;
        return hash;
    }

    private static float grassBladeRandom01(int hash, int salt) {
        int mixed = mixGrassBladeHash(hash ^ salt * 461_845_907);
        // The unsigned shift gives 0..2^31-1, so the result lies in 0..1 inclusive.
        return (mixed >>> 1) / (float) Integer.MAX_VALUE;
    }

    private static boolean nearMeteorDebrisField(int x, int z) {
        double dx = x - 0;
        double dz = z - (-300);
        double radius = 222.0;
        return dx * dx + dz * dz <= radius * radius;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static float smoothstep(float value) {
        float t = Math.max(0.0f, Math.min(1.0f, value));
        return t * t * (3.0f - 2.0f * t);
    }

    private static double smoothstep(double value) {
        double t = Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0 - 2.0 * t);
    }

    private static int square(int value) {
        return value * value;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private record Tree(int x, int z, int height) {
    }

    private record PalmTree(int x, int z, int height) {
    }

    private enum CavePattern {
        TUNNEL,
        CAVERN,
        RAVINE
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
}
