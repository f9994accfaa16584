/*
 * Builds the triangle mesh for one square chunk of the block world and hands it to OpenGL.
 * generateChunkData walks every column of the chunk. In each column it meshes a band around the
 * surface, the bottom layer, cave spans taken from the column and its four neighbours, and padded
 * spans around block overrides; a per-column marker makes sure each Y level is meshed at most
 * once. Block and cave-span lookups may go through per-chunk caches chosen by SamplingMode. Every
 * emitted vertex is 9 floats (position, normal, color) in a growable FloatList. upload copies them
 * into a VAO/VBO pair, render draws them and close deletes them.
 */
package com.elrolia.world;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class WorldMesh implements AutoCloseable {
    /**
     * Vertex layout is position xyz, normal xyz, color rgb, which matches attributes 0, 1 and 2 in
     * upload.
     */
    private static final int FLOATS_PER_VERTEX = 9;

    /**
     * These blade sizes are fractions of a block and are multiplied by BLOCK_SIZE. A blade's
     * height is 0.18 plus up to 0.10, scaled again by each blade's heightScale.
     */
    private static final float GRASS_BLADE_SURFACE_OFFSET = 0.018F;
    private static final float GRASS_BLADE_MIN_HEIGHT = 0.18F;
    private static final float GRASS_BLADE_HEIGHT_VARIATION = 0.10F;
    private static final float GRASS_BLADE_HALF_WIDTH = 0.045F;
    /**
     * An override at y marks y-2..y+2 for meshing, clamped to the world's Y range.
     */
    private static final int EDIT_SPAN_VERTICAL_PADDING = 2;
    /**
     * The override's own column plus its four axis neighbours, because changing a block can expose
     * faces in the columns beside it.
     */
    private static final int[][] EDIT_COLUMN_DIRECTIONS = {
            { 0, 0 }, { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }
    };
    /**
     * Rung centres as fractions of block height, measured up from the block's bottom.
     */
    private static final float[] LADDER_RUNG_FRACTIONS = { 0.26F, 0.50F, 0.74F };
    /**
     * One scratch per thread lets builds on different threads run without sharing maps. Within a
     * thread it is reused and reset in a finally block after every build.
     */
    private static final ThreadLocal<EditSpanScratch> EDIT_SPAN_SCRATCH = ThreadLocal.withInitial(EditSpanScratch::new);

    /**
     * GL object handles owned by this mesh, freed by close.
     */
    private final int vao;
    private final int vbo;
    /**
     * Number of vertices passed to glDrawArrays. It is floatCount / 9 from the MeshData.
     */
    private final int vertexCount;

    /**
     * The vertices array may be longer than floatCount; upload reads only the first floatCount
     * entries.
     */
    public record MeshData(float[] vertices, int floatCount) {
        public int vertexCount() {
            return floatCount / FLOATS_PER_VERTEX;
        }
    }

    private WorldMesh(int vao, int vbo, int vertexCount) {
        this.vao = vao;
        this.vbo = vbo;
        this.vertexCount = vertexCount;
    }

    /**
     * Generates and uploads in one step, so it must run on a thread with a current OpenGL context.
     */
    public static WorldMesh buildChunk(ElroLia world, int chunkX, int chunkZ) {
        return upload(generateChunkData(world, chunkX, chunkZ));
    }

    public static MeshData generateChunkData(ElroLia world, int chunkX, int chunkZ) {
        return generateChunkData(world, chunkX, chunkZ, SamplingMode.PRODUCTION);
    }

    /**
     * Lets package code build with any mix of the block and cave caches turned off, while public
     * callers always get PRODUCTION.
     */
    static MeshData generateChunkDataForDiagnostics(ElroLia world, int chunkX, int chunkZ, SamplingMode samplingMode) {
        return generateChunkData(world, chunkX, chunkZ, samplingMode);
    }

    private static MeshData generateChunkData(ElroLia world, int chunkX, int chunkZ, SamplingMode samplingMode) {
        // Chunk bounds are inclusive. With a size of 16, chunkX = -1 gives x from -16 to -1.
        int minX = chunkX * ElroLia.CHUNK_SIZE;
        int minZ = chunkZ * ElroLia.CHUNK_SIZE;
        int maxX = minX + ElroLia.CHUNK_SIZE - 1;
        int maxZ = minZ + ElroLia.CHUNK_SIZE - 1;
        FloatList vertices = new FloatList(estimatedInitialCapacity());
        ColorScratch colors = new ColorScratch();
        // Both caches cover a one-block border around the chunk because face tests read x±1, z±1
        // and cave spans are read from neighbour columns.
        BlockLookup blocks = samplingMode.memoizeBlocks()
                ? new BlockMemoizer(world, minX - 1, minZ - 1, maxX + 1, maxZ + 1)
                : world::blockAt;
        CaveSpanLookup caveSpans = samplingMode.cacheCaveSpans()
                ? new CaveSpanCache(world, minX - 1, minZ - 1, maxX + 1, maxZ + 1)
                : world::forEachCaveMeshSpanNearColumn;
        // Override spans are collected and merged once for the whole chunk before any column is
        // meshed.
        EditSpanScratch editSpansByColumn = editSpansByColumn(world, minX, minZ, maxX, maxZ);
        // Each column gets a fresh marker so a Y level is meshed at most once per column.
        int[] scannedY = new int[world.sizeY()];
        // Starts at 1 because scannedY starts as all zeros, and a marker of 0 would make every
        // level look already scanned.
        int scanMarker = 1;
        CaveRangeAdder caveRanges = new CaveRangeAdder(world, vertices, scannedY, colors, blocks, caveSpans);

        try {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    int marker = scanMarker++;
                    VerticalRange surfaceRange = surfaceRangeForColumn(world, blocks, x, z);
                    // Surface band first; the later passes skip any Y this band already marked.
                    addColumnRange(world, blocks, vertices, x, z, surfaceRange.minY(), surfaceRange.maxY(), scannedY, marker, colors);
                    // The lowest world layer is meshed in every column even when it lies far below
                    // the surface band.
                    addColumnRange(world, blocks, vertices, x, z, world.minY(), world.minY(), scannedY, marker, colors);
                    // Cave spans are clipped to stay below surfaceMinY, so they only add levels
                    // under the surface band.
                    addCaveRangesForColumn(x, z, surfaceRange.minY(), marker, caveRanges);
                    // get returns null for columns with no override nearby; addEditRangesForColumn
                    // treats that as no spans.
                    addEditRangesForColumn(world, blocks, vertices, x, z, editSpansByColumn.get(columnKey(x, z)), scannedY, marker, colors);
                }
            }

            // toArray returns a trimmed copy, so the result holds no reference to the growable
            // list.
            return new MeshData(vertices.toArray(), vertices.size());
        } finally {
            // Returns the scratch's span lists to its free pool even if meshing throws, so the
            // thread-local never keeps a previous world or stale spans.
            editSpansByColumn.reset();
        }
    }

    /**
     * Totals the spans left after merging, summed over every column that received at least one
     * override span.
     */
    public static int mergedEditSpanCountForDiagnostics(ElroLia world, int chunkX, int chunkZ) {
        int minX = chunkX * ElroLia.CHUNK_SIZE;
        int minZ = chunkZ * ElroLia.CHUNK_SIZE;
        int maxX = minX + ElroLia.CHUNK_SIZE - 1;
        int maxZ = minZ + ElroLia.CHUNK_SIZE - 1;
        EditSpanScratch editSpansByColumn = editSpansByColumn(world, minX, minZ, maxX, maxZ);
        try {
            int count = 0;
            for (int i = 0; i < editSpansByColumn.usedCount(); i++) {
                count += editSpansByColumn.usedSpanList(i).size();
            }
            return count;
        } finally {
            editSpansByColumn.reset();
        }
    }

    /**
     * The override query area is one block wider than the chunk, so overrides just outside still
     * mark the chunk's edge columns; accept drops targets outside the chunk itself.
     */
    private static EditSpanScratch editSpansByColumn(ElroLia world, int minX, int minZ, int maxX, int maxZ) {
        EditSpanScratch scratch = EDIT_SPAN_SCRATCH.get();
        scratch.begin(world, minX, minZ, maxX, maxZ);
        world.forEachBlockOverrideNearArea(minX - 1, minZ - 1, maxX + 1, maxZ + 1, scratch);
        scratch.mergeSpans();
        return scratch;
    }

    /**
     * The band runs from 4 below the lowest of five height samples up to the highest solid block.
     * Example: top block 70 and lowest neighbour height 65 give 61..70. If the top block sits
     * below that lower bound, the band shrinks to the single level maxY.
     */
    private static VerticalRange surfaceRangeForColumn(ElroLia world, BlockLookup blocks, int x, int z) {
        int maxY = highestRenderableYAt(world, blocks, x, z);
        int minY = Math.max(world.minY(), lowestNeighborSurfaceY(world, x, z) - 4);
        maxY = Math.min(world.maxYExclusive() - 1, maxY);
        if (minY > maxY) {
            minY = maxY;
        }
        return new VerticalRange(minY, maxY);
    }

    /**
     * Scans from the top down. A column of only air and water returns world.minY(), so the caller
     * still gets a valid range.
     */
    private static int highestRenderableYAt(ElroLia world, BlockLookup blocks, int x, int z) {
        for (int y = world.maxYExclusive() - 1; y >= world.minY(); y--) {
            ElroLia.Block block = blocks.blockAt(x, y, z);
            if (block != ElroLia.Block.AIR && block != ElroLia.Block.WATER) {
                return y;
            }
        }
        return world.minY();
    }

    /**
     * Meshes each level in minY..maxY not yet marked for this column. A level is marked before its
     * block is read, so air levels are not looked up again by later passes.
     */
    private static void addColumnRange(
            ElroLia world,
            BlockLookup blocks,
            FloatList vertices,
            int x,
            int z,
            int minY,
            int maxY,
            int[] scannedY,
            int marker,
            ColorScratch colors
    ) {
        // Empty when a cave span lies wholly at or above the surface band after clipping.
        if (minY > maxY) {
            return;
        }

        for (int y = minY; y <= maxY; y++) {
            int yIndex = y - world.minY();
            if (scannedY[yIndex] == marker) {
                continue;
            }
            scannedY[yIndex] = marker;
            ElroLia.Block block = blocks.blockAt(x, y, z);
            if (block == ElroLia.Block.AIR || block == ElroLia.Block.WATER) {
                continue;
            }
            addVisibleFaces(world, blocks, vertices, x, y, z, block, colors);
        }
    }

    /**
     * Spans come from this column and its four neighbours. Every span is meshed into column (x,
     * z), so caves beside a column still reveal that column's blocks.
     */
    private static void addCaveRangesForColumn(int x, int z, int surfaceMinY, int marker, CaveRangeAdder caveRanges) {
        addCaveRangesFromColumn(x, z, x, z, surfaceMinY, marker, caveRanges);
        addCaveRangesFromColumn(x, z, x + 1, z, surfaceMinY, marker, caveRanges);
        addCaveRangesFromColumn(x, z, x - 1, z, surfaceMinY, marker, caveRanges);
        addCaveRangesFromColumn(x, z, x, z + 1, surfaceMinY, marker, caveRanges);
        addCaveRangesFromColumn(x, z, x, z - 1, surfaceMinY, marker, caveRanges);
    }

    private static void addCaveRangesFromColumn(
            int meshX,
            int meshZ,
            int caveX,
            int caveZ,
            int surfaceMinY,
            int marker,
            CaveRangeAdder caveRanges
    ) {
        // CaveRangeAdder is one shared object, so prepare must set the target column before
        // forEachSpan calls it back.
        caveRanges.prepare(meshX, meshZ, surfaceMinY, marker);
        caveRanges.caveSpans.forEachSpan(caveX, caveZ, caveRanges);
    }

    private static void addEditRangesForColumn(
            ElroLia world,
            BlockLookup blocks,
            FloatList vertices,
            int x,
            int z,
            SpanList editSpans,
            int[] scannedY,
            int marker,
            ColorScratch colors
    ) {
        if (editSpans == null || editSpans.isEmpty()) {
            return;
        }

        for (int i = 0; i < editSpans.size(); i++) {
            addColumnRange(world, blocks, vertices, x, z, editSpans.minY(i), editSpans.maxY(i), scannedY, marker, colors);
        }
    }

    /**
     * Returns the smallest heightAtIndex value among the column and its four axis neighbours.
     */
    private static int lowestNeighborSurfaceY(ElroLia world, int x, int z) {
        int minY = world.heightAtIndex(x, z);
        minY = Math.min(minY, world.heightAtIndex(x + 1, z));
        minY = Math.min(minY, world.heightAtIndex(x - 1, z));
        minY = Math.min(minY, world.heightAtIndex(x, z + 1));
        minY = Math.min(minY, world.heightAtIndex(x, z - 1));
        return minY;
    }

    /**
     * Needs a current GL context. The data is copied into a direct buffer whose limit is set to
     * floatCount by flip, then uploaded as static draw data.
     */
    public static WorldMesh upload(MeshData data) {
        int vao = GL30.glGenVertexArrays();
        int vbo = GL15.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        FloatBuffer buffer = BufferUtils.createFloatBuffer(data.floatCount());
        buffer.put(data.vertices(), 0, data.floatCount());
        buffer.flip();
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer, GL15.GL_STATIC_DRAW);

        // The stride is 9 × 4 = 36 bytes; normals start at byte 12 and colors at byte 24.
        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, stride, 6L * Float.BYTES);
        GL20.glEnableVertexAttribArray(2);

        // The array-buffer binding can be cleared while the VAO is still bound because the
        // attribute pointers already captured the VBO.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        return new WorldMesh(vao, vbo, data.vertexCount());
    }

    /**
     * Reserves room for six vertices per column, times four, with a floor of 24576 floats. With a
     * size of 16 that is 256 × 54 × 4 = 55296.
     */
    private static int estimatedInitialCapacity() {
        int columns = ElroLia.CHUNK_SIZE * ElroLia.CHUNK_SIZE;
        long topFaces = (long) columns * 6L * FLOATS_PER_VERTEX;
        return (int) Math.max(24576L, topFaces * 4L);
    }

    /**
     * Puts x in the high 32 bits and z in the low 32. The mask stops a negative z from
     * sign-extending into x's bits; for example x = 1, z = -1 gives 0x00000001FFFFFFFF.
     */
    private static long columnKey(int x, int z) {
        return ((long) x << 32) ^ ((long) z & 0xffffffffL);
    }

    /**
     * Chooses, per build, whether blocks go through BlockMemoizer and whether cave spans go
     * through CaveSpanCache; PRODUCTION uses both.
     */
    enum SamplingMode {
        DIRECT(false, false),
        BLOCK_MEMOIZER(true, false),
        CAVE_SPAN_CACHE(false, true),
        PRODUCTION(true, true);

        private final boolean memoizeBlocks;
        private final boolean cacheCaveSpans;

        SamplingMode(boolean memoizeBlocks, boolean cacheCaveSpans) {
            this.memoizeBlocks = memoizeBlocks;
            this.cacheCaveSpans = cacheCaveSpans;
        }

        private boolean memoizeBlocks() {
            return memoizeBlocks;
        }

        private boolean cacheCaveSpans() {
            return cacheCaveSpans;
        }
    }

    /**
     * Draws the stored vertices as a triangle list and unbinds the VAO afterwards.
     */
    public void render() {
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexCount);
        GL30.glBindVertexArray(0);
    }

    /**
     * Deletes both GL objects; render must not be called after this.
     */
    @Override
    public void close() {
        GL15.glDeleteBuffers(vbo);
        GL30.glDeleteVertexArrays(vao);
    }

    @FunctionalInterface
    private interface BlockLookup {
        ElroLia.Block blockAt(int x, int y, int z);
    }

    @FunctionalInterface
    private interface CaveSpanLookup {
        void forEachSpan(int x, int z, ElroLia.VerticalSpanConsumer consumer);
    }

    /**
     * Caches block lookups for a box of columns in one flat byte array, filled lazily. Each column
     * takes height bytes, one per Y. Lookups outside the box go straight to the world.
     */
    private static final class BlockMemoizer implements BlockLookup {
        private final ElroLia world;
        private final int minX;
        private final int minZ;
        private final int maxX;
        private final int maxZ;
        private final int minY;
        private final int maxYExclusive;
        private final int depth;
        private final int height;
        // Holds block id + 1, so 0 marks an entry that has not been looked up yet.
        private final byte[] encodedBlockIds;

        private BlockMemoizer(ElroLia world, int minX, int minZ, int maxX, int maxZ) {
            this.world = world;
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxZ = maxZ;
            this.minY = world.minY();
            this.maxYExclusive = world.maxYExclusive();
            this.depth = maxZ - minZ + 1;
            this.height = world.sizeY();
            int width = maxX - minX + 1;
            this.encodedBlockIds = new byte[width * depth * height];
        }

        @Override
        public ElroLia.Block blockAt(int x, int y, int z) {
            if (x < minX || x > maxX || z < minZ || z > maxZ || y < minY || y >= maxYExclusive) {
                return world.blockAt(x, y, z);
            }

            // Example: with depth 18, x - minX = 2 and z - minZ = 3 give column 39, so the entry
            // is at 39 × height + (y - minY).
            int columnIndex = (x - minX) * depth + (z - minZ);
            int index = columnIndex * height + (y - minY);
            int encodedBlockId = Byte.toUnsignedInt(encodedBlockIds[index]);
            if (encodedBlockId != 0) {
                return ElroLia.Block.byId(encodedBlockId - 1);
            }

            ElroLia.Block block = world.blockAt(x, y, z);
            int blockId = block.id();
            // Ids up to 254 fit as id + 1 in an unsigned byte. Id 255 would wrap to 0, so such
            // blocks are looked up again on each call.
            if (blockId < 0xff) {
                encodedBlockIds[index] = (byte) (blockId + 1);
            }
            return block;
        }
    }

    /**
     * Stores each column's cave spans the first time they are asked for. It collects them by
     * passing itself to the world as the consumer, then replays them to the real consumer from
     * then on.
     */
    private static final class CaveSpanCache implements CaveSpanLookup, ElroLia.VerticalSpanConsumer {
        private final ElroLia world;
        private final int minX;
        private final int minZ;
        private final int maxX;
        private final int maxZ;
        private final int depth;
        private final SpanList[] spansByColumn;
        private SpanList collectingSpans;

        private CaveSpanCache(ElroLia world, int minX, int minZ, int maxX, int maxZ) {
            this.world = world;
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxZ = maxZ;
            this.depth = maxZ - minZ + 1;
            int width = maxX - minX + 1;
            this.spansByColumn = new SpanList[width * depth];
        }

        @Override
        public void forEachSpan(int x, int z, ElroLia.VerticalSpanConsumer consumer) {
            if (x < minX || x > maxX || z < minZ || z > maxZ) {
                world.forEachCaveMeshSpanNearColumn(x, z, consumer);
                return;
            }

            int index = (x - minX) * depth + (z - minZ);
            SpanList spans = spansByColumn[index];
            if (spans == null) {
                spans = new SpanList();
                collectingSpans = spans;
                try {
                    // accept writes into collectingSpans, which is non-null only during this call.
                    world.forEachCaveMeshSpanNearColumn(x, z, this);
                } finally {
                    collectingSpans = null;
                }
                // Stored only after collection finishes; if the world call throws, the column
                // stays uncached.
                spansByColumn[index] = spans;
            }

            for (int i = 0; i < spans.size(); i++) {
                consumer.accept(spans.minY(i), spans.maxY(i));
            }
        }

        @Override
        public void accept(int minY, int maxY) {
            collectingSpans.add(minY, maxY);
        }
    }

    /**
     * Receives block override positions and turns them into padded Y spans keyed by column.
     * SpanList objects move between the used list and the free pool so later builds on the same
     * thread reuse them.
     */
    private static final class EditSpanScratch implements ElroLia.BlockPositionConsumer {
        private final HashMap<Long, SpanList> spansByColumn = new HashMap<>();
        private final ArrayList<SpanList> usedSpanLists = new ArrayList<>();
        private final ArrayList<SpanList> freeSpanLists = new ArrayList<>();
        private ElroLia world;
        private int minX;
        private int minZ;
        private int maxX;
        private int maxZ;

        private void begin(ElroLia world, int minX, int minZ, int maxX, int maxZ) {
            reset();
            this.world = world;
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxZ = maxZ;
        }

        @Override
        public void accept(int overrideX, int overrideY, int overrideZ) {
            // For one override, adds the same padded span to every direction's column that falls
            // inside the chunk bounds.
            for (int[] direction : EDIT_COLUMN_DIRECTIONS) {
                int x = overrideX + direction[0];
                int z = overrideZ + direction[1];
                if (x < minX || x > maxX || z < minZ || z > maxZ) {
                    continue;
                }

                int spanMinY = Math.max(world.minY(), overrideY - EDIT_SPAN_VERTICAL_PADDING);
                int spanMaxY = Math.min(world.maxYExclusive() - 1, overrideY + EDIT_SPAN_VERTICAL_PADDING);
                // False only when the override's Y is outside the world's range, so clamping
                // leaves nothing.
                if (spanMinY <= spanMaxY) {
                    spanList(columnKey(x, z)).add(spanMinY, spanMaxY);
                }
            }
        }

        /**
         * Must run after all overrides are in, so that each column's spans are sorted and
         * non-overlapping before meshing reads them.
         */
        private void mergeSpans() {
            for (SpanList spanList : usedSpanLists) {
                spanList.sortAndMerge();
            }
        }

        private SpanList get(long columnKey) {
            return spansByColumn.get(columnKey);
        }

        private int usedCount() {
            return usedSpanLists.size();
        }

        private SpanList usedSpanList(int index) {
            return usedSpanLists.get(index);
        }

        /**
         * Returns the column's existing list, or else takes one from the end of the free pool
         * (cheap to remove) or allocates one.
         */
        private SpanList spanList(long columnKey) {
            SpanList spanList = spansByColumn.get(columnKey);
            if (spanList != null) {
                return spanList;
            }

            int freeIndex = freeSpanLists.size() - 1;
            if (freeIndex >= 0) {
                spanList = freeSpanLists.remove(freeIndex);
            } else {
                spanList = new SpanList();
            }
            spansByColumn.put(columnKey, spanList);
            usedSpanLists.add(spanList);
            return spanList;
        }

        /**
         * Clears the used lists and returns them to the pool, then empties the map and drops the
         * world reference.
         */
        private void reset() {
            for (SpanList spanList : usedSpanLists) {
                spanList.clear();
                freeSpanLists.add(spanList);
            }
            usedSpanLists.clear();
            spansByColumn.clear();
            world = null;
        }
    }

    /**
     * Each span is packed into one long with minY in the high half, so sorting the packed values
     * orders spans by minY.
     */
    private static final class SpanList {
        private long[] spans = new long[8];
        private int size;

        private void add(int minY, int maxY) {
            if (size == spans.length) {
                // Doubles the capacity when full; the starting length of 8 keeps this from
                // stalling at zero.
                spans = Arrays.copyOf(spans, spans.length * 2);
            }
            spans[size++] = packSpan(minY, maxY);
        }

        private void sortAndMerge() {
            if (size <= 1) {
                return;
            }

            Arrays.sort(spans, 0, size);
            int write = 0;
            int currentMinY = minY(0);
            int currentMaxY = maxY(0);
            for (int read = 1; read < size; read++) {
                int nextMinY = minY(read);
                int nextMaxY = maxY(read);
                // Merges spans that overlap or touch. [10,14] and [15,18] become [10,18], while
                // [10,14] and [16,18] stay apart.
                if (nextMinY <= currentMaxY + 1) {
                    currentMaxY = Math.max(currentMaxY, nextMaxY);
                } else {
                    spans[write++] = packSpan(currentMinY, currentMaxY);
                    currentMinY = nextMinY;
                    currentMaxY = nextMaxY;
                }
            }
            spans[write++] = packSpan(currentMinY, currentMaxY);
            size = write;
        }

        private boolean isEmpty() {
            return size == 0;
        }

        private int size() {
            return size;
        }

        private int minY(int index) {
            // The arithmetic shift brings back the signed minY; the int cast in maxY keeps the low
            // 32 bits.
            return (int) (spans[index] >> 32);
        }

        private int maxY(int index) {
            return (int) spans[index];
        }

        /**
         * Keeps the backing array so a pooled list can be refilled without allocating.
         */
        private void clear() {
            size = 0;
        }

        private static long packSpan(int minY, int maxY) {
            return ((long) minY << 32) ^ ((long) maxY & 0xffffffffL);
        }
    }

    /**
     * Receives cave spans and clips each one to the world floor and to below the surface band. It
     * then meshes the span into the column set by prepare, sharing that column's marker array.
     */
    private static final class CaveRangeAdder implements ElroLia.VerticalSpanConsumer {
        private final ElroLia world;
        private final FloatList vertices;
        private final int[] scannedY;
        private final ColorScratch colors;
        private final BlockLookup blocks;
        private final CaveSpanLookup caveSpans;
        private int meshX;
        private int meshZ;
        private int surfaceMinY;
        private int marker;

        private CaveRangeAdder(
                ElroLia world,
                FloatList vertices,
                int[] scannedY,
                ColorScratch colors,
                BlockLookup blocks,
                CaveSpanLookup caveSpans
        ) {
            this.world = world;
            this.vertices = vertices;
            this.scannedY = scannedY;
            this.colors = colors;
            this.blocks = blocks;
            this.caveSpans = caveSpans;
        }

        private void prepare(int meshX, int meshZ, int surfaceMinY, int marker) {
            this.meshX = meshX;
            this.meshZ = meshZ;
            this.surfaceMinY = surfaceMinY;
            this.marker = marker;
        }

        @Override
        public void accept(int minY, int maxY) {
            int caveMinY = Math.max(world.minY(), minY);
            // Ends one level under the surface band. For example, surfaceMinY 60 and span 40..70
            // give 40..59; a span starting at 60 or above becomes empty.
            int caveMaxY = Math.min(surfaceMinY - 1, maxY);
            addColumnRange(world, blocks, vertices, meshX, meshZ, caveMinY, caveMaxY, scannedY, marker, colors);
        }
    }

    /**
     * Color buffers reused for every block in a build, so writing a new block's colors replaces
     * the previous block's.
     */
    private static final class ColorScratch {
        private final float[] top = new float[3];
        private final float[] side = new float[3];
        private final float[] bottom = new float[3];
    }

    private record VerticalRange(int minY, int maxY) {
    }

    /**
     * Blocks with special shapes emit boxes from geometry helpers and return early. CHEST emits
     * nothing here. Other blocks become a cube with only visible faces emitted.
     */
    private static void addVisibleFaces(
            ElroLia world,
            BlockLookup blocks,
            FloatList vertices,
            int x,
            int y,
            int z,
            ElroLia.Block block,
            ColorScratch colors
    ) {
        if (block == ElroLia.Block.LADDER) {
            addLadder(world, vertices, x, y, z, colors);
            return;
        }
        if (block == ElroLia.Block.WORKBENCH) {
            addWorkbench(vertices, x, y, z);
            return;
        }
        if (block == ElroLia.Block.CHEST) {
            return;
        }
        if (block == ElroLia.Block.CAMPFIRE) {
            CampfireGeometry.forEachBox(world, x, y, z,
                    (x0, y0, z0, x1, y1, z1, color) -> addBox(vertices, x0, y0, z0, x1, y1, z1, color));
            return;
        }
        if (block.isFlower()) {
            FlowerGeometry.forEachBox(block, x, y, z,
                    (x0, y0, z0, x1, y1, z1, color) -> addBox(vertices, x0, y0, z0, x1, y1, z1, color));
            return;
        }
        if (block == ElroLia.Block.COCONUT) {
            CoconutGeometry.forEachBox(x, y, z,
                    (x0, y0, z0, x1, y1, z1, color) -> addBox(vertices, x0, y0, z0, x1, y1, z1, color));
            return;
        }
        if (block == ElroLia.Block.GLASS) {
            GlassGeometry.forEachBox(x, y, z,
                    (x0, y0, z0, x1, y1, z1, color) -> addBox(vertices, x0, y0, z0, x1, y1, z1, color));
            return;
        }
        if (block == ElroLia.Block.WINDOW) {
            WindowGeometry.forEachBox(world, x, y, z,
                    (x0, y0, z0, x1, y1, z1, color) -> addBox(vertices, x0, y0, z0, x1, y1, z1, color));
            return;
        }

        // Cube corners in world units, taken from this block's and the next block's edges on each
        // axis.
        float x0 = ElroLia.blockToWorld(x);
        float x1 = ElroLia.blockToWorld(x + 1);
        float y0 = ElroLia.blockToWorld(y);
        float y1 = ElroLia.blockToWorld(y + 1);
        float z0 = ElroLia.blockToWorld(z);
        float z1 = ElroLia.blockToWorld(z + 1);

        float[] topColor = colors.top;
        float[] sideColor = colors.side;
        float[] bottomColor = colors.bottom;
        colorFor(block, x, y, z, true, topColor);
        colorFor(block, x, y, z, false, sideColor);
        // Bottom faces use the side color darkened to 72%.
        scaleColor(sideColor, 0.72F, bottomColor);

        // Neighbours are read through the chosen lookup, so with memoizing they come from the
        // cache; one block beyond the chunk still falls inside its border.
        if (faceVisible(block, blocks.blockAt(x + 1, y, z))) {
            addQuad(vertices, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0, sideColor);
            addOreNuggets(vertices, block, x, y, z, OreDetail.FACE_POS_X);
        }
        if (faceVisible(block, blocks.blockAt(x - 1, y, z))) {
            addQuad(vertices, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0, sideColor);
            addOreNuggets(vertices, block, x, y, z, OreDetail.FACE_NEG_X);
        }
        if (faceVisible(block, blocks.blockAt(x, y + 1, z))) {
            addQuad(vertices, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0, topColor);
            addOreNuggets(vertices, block, x, y, z, OreDetail.FACE_POS_Y);
        }
        if (faceVisible(block, blocks.blockAt(x, y - 1, z))) {
            addQuad(vertices, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0, bottomColor);
            addOreNuggets(vertices, block, x, y, z, OreDetail.FACE_NEG_Y);
        }
        if (faceVisible(block, blocks.blockAt(x, y, z + 1))) {
            addQuad(vertices, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1, sideColor);
            addOreNuggets(vertices, block, x, y, z, OreDetail.FACE_POS_Z);
        }
        if (faceVisible(block, blocks.blockAt(x, y, z - 1))) {
            addQuad(vertices, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1, sideColor);
            addOreNuggets(vertices, block, x, y, z, OreDetail.FACE_NEG_Z);
        }

        // Blades sit on top of the block whether or not its top face was emitted; only the world
        // check decides.
        if (block == ElroLia.Block.GRASS && world.hasVisibleGrassBlades(x, y, z)) {
            addGrassBlades(vertices, x, y, z);
        }
    }

    /**
     * Adds ore nuggets and wood detail boxes for one visible face, each only if the block has
     * them.
     */
    private static void addOreNuggets(FloatList vertices, ElroLia.Block block, int x, int y, int z, int face) {
        if (OreDetail.hasNuggets(block)) {
            OreDetail.forEachNugget(block, x, y, z, face,
                    (x0, y0, z0, x1, y1, z1, color) -> addBox(vertices, x0, y0, z0, x1, y1, z1, color));
        }
        if (WoodDetail.hasDetail(block)) {
            WoodDetail.forEachDetail(x, y, z, face,
                    (x0, y0, z0, x1, y1, z1, color) -> addBox(vertices, x0, y0, z0, x1, y1, z1, color));
        }
    }

    private static void addWorkbench(FloatList vertices, int x, int y, int z) {
        WorkbenchGeometry.forEachBox(x, y, z, 0.0F,
                (x0, y0, z0, x1, y1, z1, color) -> addBox(vertices, x0, y0, z0, x1, y1, z1, color));
    }

    /**
     * Body inset 0.06 from each side, a lid from 0.62 to 0.88 that overhangs the body slightly, a
     * band around the seam and a latch on the +z side. variation is the hash & 7 minus 3, giving
     * -3..4 × 0.012. For example, x=1, y=0, z=0 gives 37 & 7 = 5, so 0.024.
     */
    private static void addChest(FloatList vertices, int x, int y, int z) {
        float scale = ElroLia.BLOCK_SIZE;
        float x0 = ElroLia.blockToWorld(x);
        float x1 = ElroLia.blockToWorld(x + 1);
        float y0 = ElroLia.blockToWorld(y);
        float z0 = ElroLia.blockToWorld(z);
        float z1 = ElroLia.blockToWorld(z + 1);

        float variation = (((x * 37) + (z * 17) + (y * 11)) & 7) - 3;
        variation *= 0.012F;
        float[] body = { 0.52F + variation, 0.34F + variation, 0.15F + variation };
        float[] lid = { 0.60F + variation, 0.41F + variation, 0.19F + variation };
        float[] band = { 0.30F + variation, 0.19F + variation, 0.08F + variation };
        float[] latch = { 0.82F, 0.70F, 0.30F };

        float inset = 0.06F * scale;
        float lidBottom = y0 + 0.62F * scale;
        float lidTop = y0 + 0.88F * scale;
        addBox(vertices, x0 + inset, y0, z0 + inset, x1 - inset, lidBottom, z1 - inset, body);
        addBox(vertices, x0 + inset - 0.012F * scale, lidBottom, z0 + inset - 0.012F * scale,
                x1 - inset + 0.012F * scale, lidTop, z1 - inset + 0.012F * scale, lid);
        float bandHalf = 0.035F * scale;
        addBox(vertices, x0 + inset - 0.018F * scale, lidBottom - bandHalf, z0 + inset - 0.018F * scale,
                x1 - inset + 0.018F * scale, lidBottom + bandHalf, z1 - inset + 0.018F * scale, band);
        float latchHalf = 0.055F * scale;
        float latchCenterX = (x0 + x1) * 0.5F;
        addBox(vertices, latchCenterX - latchHalf, lidBottom - 0.10F * scale, z1 - inset,
                latchCenterX + latchHalf, lidBottom + 0.10F * scale, z1 - inset + 0.03F * scale, latch);
    }

    /**
     * Water shows a face only next to air. Leaves show faces next to air or water, so leaves
     * beside leaves hide each other. Any other block shows a face wherever the neighbour does not
     * occlude.
     */
    private static boolean faceVisible(ElroLia.Block block, ElroLia.Block neighbor) {
        if (block == ElroLia.Block.WATER) {
            return neighbor == ElroLia.Block.AIR;
        }
        if (block == ElroLia.Block.LEAVES) {
            return neighbor == ElroLia.Block.AIR || neighbor == ElroLia.Block.WATER;
        }
        return !neighbor.isOccluding();
    }

    /**
     * The ladder is a thin slab set 0.04 in from one side of the block. It has two rails at 0.23
     * and 0.77 across and three rungs spanning 0.24..0.76.
     */
    private static void addLadder(ElroLia world, FloatList vertices, int x, int y, int z, ColorScratch colors) {
        ElroLia.LadderFacing facing = world.ladderFacingAt(x, y, z);
        int normalX = facing.normalX();
        int normalZ = facing.normalZ();
        // Any facing that is not exactly one unit along one axis, such as (0,0) or a diagonal,
        // falls back to +Z.
        if (Math.abs(normalX) + Math.abs(normalZ) != 1) {
            normalX = 0;
            normalZ = 1;
        }

        float scale = ElroLia.BLOCK_SIZE;
        float x0 = ElroLia.blockToWorld(x);
        float x1 = ElroLia.blockToWorld(x + 1);
        float y0 = ElroLia.blockToWorld(y);
        float y1 = ElroLia.blockToWorld(y + 1);
        float z0 = ElroLia.blockToWorld(z);
        float z1 = ElroLia.blockToWorld(z + 1);
        float wallOffset = 0.04F * scale;
        float depth = 0.05F * scale;
        float railHalf = 0.032F * scale;
        float rungHalf = 0.026F * scale;
        float lowerY = y0 + 0.08F * scale;
        float upperY = y1 - 0.08F * scale;
        // Both colors overwrite the shared scratch buffers for this block.
        float[] railColor = colors.top;
        float[] rungColor = colors.side;
        colorFor(ElroLia.Block.LADDER, x, y, z, false, railColor);
        colorFor(ElroLia.Block.LADDER, x + 2, y, z + 1, true, rungColor);

        if (normalX != 0) {
            // A positive normal puts the slab against the low side of the block; a negative normal
            // puts it against the high side.
            float ladderMinX = normalX > 0 ? x0 + wallOffset : x1 - wallOffset - depth;
            float ladderMaxX = ladderMinX + depth;
            addBox(vertices, ladderMinX, lowerY, z0 + 0.23F * scale - railHalf,
                    ladderMaxX, upperY, z0 + 0.23F * scale + railHalf, railColor);
            addBox(vertices, ladderMinX, lowerY, z0 + 0.77F * scale - railHalf,
                    ladderMaxX, upperY, z0 + 0.77F * scale + railHalf, railColor);
            for (float rung : LADDER_RUNG_FRACTIONS) {
                float centerY = y0 + rung * scale;
                addBox(vertices, ladderMinX, centerY - rungHalf, z0 + 0.24F * scale,
                        ladderMaxX, centerY + rungHalf, z0 + 0.76F * scale, rungColor);
            }
        } else {
            float ladderMinZ = normalZ > 0 ? z0 + wallOffset : z1 - wallOffset - depth;
            float ladderMaxZ = ladderMinZ + depth;
            addBox(vertices, x0 + 0.23F * scale - railHalf, lowerY, ladderMinZ,
                    x0 + 0.23F * scale + railHalf, upperY, ladderMaxZ, railColor);
            addBox(vertices, x0 + 0.77F * scale - railHalf, lowerY, ladderMinZ,
                    x0 + 0.77F * scale + railHalf, upperY, ladderMaxZ, railColor);
            for (float rung : LADDER_RUNG_FRACTIONS) {
                float centerY = y0 + rung * scale;
                addBox(vertices, x0 + 0.24F * scale, centerY - rungHalf, ladderMinZ,
                        x0 + 0.76F * scale, centerY + rungHalf, ladderMaxZ, rungColor);
            }
        }
    }

    /**
     * Emits all six faces with no neighbour culling. The top is the color brightened by 8% and
     * capped at 1, and the bottom is 70%; for example, a side value of 0.95 gives top 1.0 and
     * bottom 0.665.
     */
    private static void addBox(
            FloatList vertices,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float[] color
    ) {
        float sideR = color[0];
        float sideG = color[1];
        float sideB = color[2];
        float topR = Math.min(1.0F, sideR * 1.08F);
        float topG = Math.min(1.0F, sideG * 1.08F);
        float topB = Math.min(1.0F, sideB * 1.08F);
        float bottomR = sideR * 0.70F;
        float bottomG = sideG * 0.70F;
        float bottomB = sideB * 0.70F;

        addQuad(vertices, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0, sideR, sideG, sideB);
        addQuad(vertices, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0, sideR, sideG, sideB);
        addQuad(vertices, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0, topR, topG, topB);
        addQuad(vertices, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0, bottomR, bottomG, bottomB);
        addQuad(vertices, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1, sideR, sideG, sideB);
        addQuad(vertices, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1, sideR, sideG, sideB);
    }

    private static void colorFor(ElroLia.Block block, int x, int y, int z, boolean top, float[] destination) {
        BlockColors.colorFor(block, x, y, z, top, destination);
    }

    private static void setColor(float[] destination, float r, float g, float b) {
        destination[0] = r;
        destination[1] = g;
        destination[2] = b;
    }

    private static void scaleColor(float[] color, float factor, float[] destination) {
        destination[0] = color[0] * factor;
        destination[1] = color[1] * factor;
        destination[2] = color[2] * factor;
    }

    /**
     * Blocks whose salt-13 value is 0.75 or higher get no blades. floorMod keeps the variant in
     * 0..4 for negative hashes. Each blade passes its own salt, so no two blades on one block
     * share a hash.
     */
    private static void addGrassBlades(FloatList vertices, int x, int y, int z) {
        int hash = hashBlock(x, y, z);
        if (random01(hash, 13) >= 0.75F) {
            return;
        }

        float scale = ElroLia.BLOCK_SIZE;
        float baseY = ElroLia.blockToWorld(y + 1) + GRASS_BLADE_SURFACE_OFFSET * scale;
        // Picks a fixed layout of two or three blades, each with its own position, scale, angle
        // and tint offset.
        int variant = Math.floorMod(hash, 5);
        switch (variant) {
            case 0 -> {
                addGrassBlade(vertices, x, z, baseY, hash, 0, 0.34F, 0.40F, 0.96F, 0.90F, -0.22F, 0.0F);
                addGrassBlade(vertices, x, z, baseY, hash, 1, 0.55F, 0.47F, 0.72F, 0.72F, 0.95F, 0.035F);
            }
            case 1 -> {
                addGrassBlade(vertices, x, z, baseY, hash, 2, 0.47F, 0.35F, 1.18F, 1.05F, 0.35F, 0.025F);
                addGrassBlade(vertices, x, z, baseY, hash, 3, 0.45F, 0.37F, 0.82F, 0.78F, 1.80F, -0.01F);
                addGrassBlade(vertices, x, z, baseY, hash, 4, 0.60F, 0.52F, 0.58F, 0.62F, -0.85F, 0.045F);
            }
            case 2 -> {
                addGrassBlade(vertices, x, z, baseY, hash, 5, 0.29F, 0.58F, 1.08F, 0.82F, 0.65F, 0.020F);
                addGrassBlade(vertices, x, z, baseY, hash, 6, 0.67F, 0.33F, 0.64F, 0.66F, -0.55F, 0.050F);
            }
            case 3 -> {
                addGrassBlade(vertices, x, z, baseY, hash, 7, 0.33F, 0.33F, 0.72F, 0.70F, 0.10F, 0.0F);
                addGrassBlade(vertices, x, z, baseY, hash, 8, 0.57F, 0.30F, 0.92F, 0.86F, 1.25F, 0.030F);
                addGrassBlade(vertices, x, z, baseY, hash, 9, 0.43F, 0.62F, 0.62F, 0.58F, -1.35F, 0.055F);
            }
            default -> {
                addGrassBlade(vertices, x, z, baseY, hash, 10, 0.51F, 0.50F, 0.66F, 0.74F, 0.40F, 0.015F);
                addGrassBlade(vertices, x, z, baseY, hash, 11, 0.37F, 0.55F, 0.52F, 0.52F, 1.65F, 0.045F);
                addGrassBlade(vertices, x, z, baseY, hash, 12, 0.63F, 0.42F, 0.48F, 0.50F, -1.10F, -0.005F);
            }
        }
    }

    /**
     * Emits one upward-facing triangle. Its base edge is centred on the jittered base point and
     * turned by the jittered angle, and its tip is raised by the height and leaned sideways by a
     * small offset.
     */
    private static void addGrassBlade(
            FloatList vertices,
            int blockX,
            int blockZ,
            float baseY,
            int blockHash,
            int salt,
            float baseFracX,
            float baseFracZ,
            float heightScale,
            float widthScale,
            float angle,
            float tintOffset
    ) {
        // Int multiplication wraps, which is fine because only the mixed bits are used.
        int bladeHash = mixHash(blockHash + salt * 0x6D2B79F5);
        float blockScale = ElroLia.BLOCK_SIZE;
        float jitterX = (random01(bladeHash, 1) - 0.5F) * 0.12F;
        float jitterZ = (random01(bladeHash, 2) - 0.5F) * 0.12F;
        // clamp01 keeps each base point between 12% and 88% across the block, even with jitter of
        // up to ±0.06.
        float baseX = ElroLia.blockToWorld(blockX) + clamp01(baseFracX + jitterX) * blockScale;
        float baseZ = ElroLia.blockToWorld(blockZ) + clamp01(baseFracZ + jitterZ) * blockScale;
        float height = (GRASS_BLADE_MIN_HEIGHT + random01(bladeHash, 3) * GRASS_BLADE_HEIGHT_VARIATION)
                * heightScale * blockScale;
        float halfWidth = GRASS_BLADE_HALF_WIDTH * widthScale * blockScale;
        float angleWithJitter = angle + (random01(bladeHash, 4) - 0.5F) * 0.65F;
        float axisX = (float) Math.cos(angleWithJitter);
        float axisZ = (float) Math.sin(angleWithJitter);
        float leanAmount = (0.018F + random01(bladeHash, 5) * 0.030F) * blockScale;
        float leanAngle = angleWithJitter + (random01(bladeHash, 6) - 0.5F) * 1.80F;
        float leanX = (float) Math.cos(leanAngle) * leanAmount;
        float leanZ = (float) Math.sin(leanAngle) * leanAmount;
        // bladeHash & 7 minus 3 gives -3..4, so the tint shifts by -0.036..0.048 plus tintOffset.
        // Blue moves by only 60% of that.
        float variation = ((bladeHash & 7) - 3) * 0.012F + tintOffset;
        float colorR = 0.24F + variation;
        float colorG = 0.70F + variation;
        float colorB = 0.24F + variation * 0.6F;

        float leftX = baseX - axisX * halfWidth;
        float leftZ = baseZ - axisZ * halfWidth;
        float rightX = baseX + axisX * halfWidth;
        float rightZ = baseZ + axisZ * halfWidth;
        float tipX = baseX + leanX;
        float tipZ = baseZ + leanZ;
        float tipY = baseY + height;

        addVertex(vertices, leftX, baseY, leftZ, 0, 1, 0, colorR, colorG, colorB);
        addVertex(vertices, rightX, baseY, rightZ, 0, 1, 0, colorR, colorG, colorB);
        addVertex(vertices, tipX, tipY, tipZ, 0, 1, 0, colorR, colorG, colorB);
    }

    private static int hashBlock(int x, int y, int z) {
        return BlockColors.hashBlock(x, y, z);
    }

    private static int mixHash(int hash) {
        return BlockColors.mixHash(hash);
    }

    /**
     * mixed >>> 1 lies in 0..Integer.MAX_VALUE, so the result is between 0 and 1 inclusive.
     */
    private static float random01(int hash, int salt) {
        int mixed = mixHash(hash ^ (salt * 0x1B873593));
        return (mixed >>> 1) / (float) Integer.MAX_VALUE;
    }

    /**
     * Clamps to [0.12, 0.88], not to [0, 1].
     */
    private static float clamp01(float value) {
        return Math.max(0.12F, Math.min(0.88F, value));
    }

    private static void addQuad(
            FloatList vertices,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            float nx,
            float ny,
            float nz,
            float[] color
    ) {
        addQuad(vertices, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, nx, ny, nz,
                color[0], color[1], color[2]);
    }

    /**
     * Splits quad a-b-c-d into triangles a-b-c and a-c-d, which is six vertices sharing one normal
     * and color. The winding follows the corner order the caller gives.
     */
    private static void addQuad(
            FloatList vertices,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            float nx,
            float ny,
            float nz,
            float r,
            float g,
            float b
    ) {
        addVertex(vertices, ax, ay, az, nx, ny, nz, r, g, b);
        addVertex(vertices, bx, by, bz, nx, ny, nz, r, g, b);
        addVertex(vertices, cx, cy, cz, nx, ny, nz, r, g, b);
        addVertex(vertices, ax, ay, az, nx, ny, nz, r, g, b);
        addVertex(vertices, cx, cy, cz, nx, ny, nz, r, g, b);
        addVertex(vertices, dx, dy, dz, nx, ny, nz, r, g, b);
    }

    private static void addVertex(
            FloatList vertices,
            float x,
            float y,
            float z,
            float nx,
            float ny,
            float nz,
            float[] color
    ) {
        addVertex(vertices, x, y, z, nx, ny, nz, color[0], color[1], color[2]);
    }

    /**
     * The push order must match the attribute offsets set in upload: position, then normal, then
     * color.
     */
    private static void addVertex(
            FloatList vertices,
            float x,
            float y,
            float z,
            float nx,
            float ny,
            float nz,
            float r,
            float g,
            float b
    ) {
        vertices.add(x);
        vertices.add(y);
        vertices.add(z);
        vertices.add(nx);
        vertices.add(ny);
        vertices.add(nz);
        vertices.add(r);
        vertices.add(g);
        vertices.add(b);
    }

    /**
     * Growable float array. Its starting capacity must be above zero, because growth doubles the
     * current length.
     */
    private static final class FloatList {
        private float[] items;
        private int size;

        private FloatList(int initialCapacity) {
            this.items = new float[initialCapacity];
        }

        private void add(float value) {
            if (size == items.length) {
                float[] resized = new float[items.length * 2];
                System.arraycopy(items, 0, resized, 0, items.length);
                items = resized;
            }
            items[size++] = value;
        }

        private int size() {
            return size;
        }

        /**
         * Copies only the filled part, so the array length equals size.
         */
        private float[] toArray() {
            float[] copy = new float[size];
            System.arraycopy(items, 0, copy, 0, size);
            return copy;
        }
    }
}
