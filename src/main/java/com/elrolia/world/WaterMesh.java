/*
 * Builds renderable water geometry from block water data. generateChunkData visits each column of
 * a chunk that reports surface water and passes every water cell to addWaterCell, which writes
 * triangles for the top surface and for any visible side and bottom faces into a growable float
 * list. World queries go through a view interface, so the same emitter serves both the live world
 * and a preview that treats a set of positions as source water without changing the world. Vertex
 * data is built without OpenGL; upload must then run on the OpenGL thread, and the resulting mesh
 * is drawn with render and released with close.
 */
package com.elrolia.world;

import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class WaterMesh implements AutoCloseable {
    /**
     * Each vertex is eight floats in this order: x, y, z, wave influence, top-face flag, flow x,
     * flow z, falling. addVertex writes them in this order and upload's attribute offsets read
     * them in this order.
     */
    private static final int FLOATS_PER_VERTEX = 8;
    /**
     * Shared result for empty data, with handles 0 and no vertices. render and close both return
     * early when the vertex count is zero, so these zero handles are never bound or deleted.
     */
    private static final WaterMesh EMPTY = new WaterMesh(0, 0, 0);

    private final int vao;
    private final int vbo;
    private final int vertexCount;

    /** Interleaved vertex data, uploaded later by {@link #upload}. */
    public record MeshData(float[] vertices, int floatCount) {
        /**
         * floatCount is always a multiple of eight because addVertex appends eight floats at once.
         * For example, one top face is 12 vertices, which is 96 floats.
         */
        public int vertexCount() { return floatCount / FLOATS_PER_VERTEX; }
    }

    /**
     * The world queries that face building needs. Throughout this file a waterBitsAt result of
     * zero or more means the cell holds water, and a negative result means it is dry. waterFlowAt
     * writes into the caller's two-element array instead of returning a value.
     */
    private interface WaterGeometryView {
        int minY();
        int waterBitsAt(int x, int y, int z);
        ElroLia.Block blockAt(int x, int y, int z);
        float waterCellHeightFraction(int x, int y, int z, int bits);
        void waterFlowAt(int x, int y, int z, float[] outFlowXZ);
    }

    private WaterMesh(int vao, int vbo, int vertexCount) {
        this.vao = vao;
        this.vbo = vbo;
        this.vertexCount = vertexCount;
    }

    /**
     * Calls upload, so it must run on the OpenGL thread.
     */
    public static WaterMesh buildChunk(ElroLia world, int chunkX, int chunkZ) {
        return upload(generateChunkData(world, chunkX, chunkZ));
    }

    /** Build interleaved vertices without touching OpenGL. Call {@link #upload} on the OpenGL thread. */
    public static MeshData generateChunkData(ElroLia world, int chunkX, int chunkZ) {
        Objects.requireNonNull(world, "world");
        // Bounds are inclusive and span CHUNK_SIZE columns per axis. For example, chunkX 2 covers
        // 2*CHUNK_SIZE through 3*CHUNK_SIZE-1, and negative chunk indices work the same way.
        int minX = chunkX * ElroLia.CHUNK_SIZE;
        int minZ = chunkZ * ElroLia.CHUNK_SIZE;
        int maxX = minX + ElroLia.CHUNK_SIZE - 1;
        int maxZ = minZ + ElroLia.CHUNK_SIZE - 1;
        // Starts empty; the first add grows the list to 64 floats.
        FloatList vertices = new FloatList(0);
        // One scratch array is reused for every cell. addWaterCell copies both values out right
        // after filling it.
        float[] flowScratch = new float[2];
        WaterGeometryView geometry = new WorldWaterGeometryView(world);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Columns without surface water are skipped without visiting their cells.
                if (world.hasSurfaceWater(x, z)) {
                    world.forEachWaterCellInColumn(x, z, (wx, wy, wz, bits) ->
                            addWaterCell(geometry, vertices, flowScratch, wx, wy, wz, bits));
                }
            }
        }
        // toArray trims the result to exactly size() floats.
        return new MeshData(vertices.toArray(), vertices.size());
    }

    /** Preview-only water cube generated from in-memory cells without mutating the world's water state. */
    public static MeshData generateSourcePreviewData(ElroLia world, int x, int y, int z) {
        return generateSourcePreviewData(world, Set.of(new ElroLia.BlockPosition(x, y, z)));
    }

    /** Preview-only source blocks generated from in-memory cells without mutating world water state. */
    public static MeshData generateSourcePreviewData(ElroLia world, Collection<ElroLia.BlockPosition> sourceCells) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(sourceCells, "sourceCells");
        // Empty input gives empty data, and upload maps empty data to the shared EMPTY mesh.
        if (sourceCells.isEmpty()) {
            return new MeshData(new float[0], 0);
        }
        // Drops positions that are equal to an earlier one while keeping first-seen order, so a
        // repeated cell is emitted only once.
        LinkedHashSet<ElroLia.BlockPosition> uniqueCells = new LinkedHashSet<>(sourceCells.size());
        for (ElroLia.BlockPosition cell : sourceCells) {
            Objects.requireNonNull(cell, "sourceCells must not contain null");
            // Only the height is range-checked: y must lie in [minY, maxYExclusive). x and z are
            // not checked.
            if (cell.y() < world.minY() || cell.y() >= world.maxYExclusive()) {
                throw new IllegalArgumentException("Water preview cell is outside the world height");
            }
            uniqueCells.add(cell);
        }
        // This is a presize, and the list grows when it is exceeded. A lone preview cell in open
        // air emits 12 top vertices, 24 side vertices and 6 bottom vertices, which is 42 vertices.
        FloatList vertices = new FloatList(uniqueCells.size() * 36 * FLOATS_PER_VERTEX);
        float[] flowScratch = new float[2];
        // The view reports every preview cell as water, so adjacent preview cells hide their
        // shared faces and average their corner heights together.
        WaterGeometryView geometry = new SourcePreviewGeometryView(world, uniqueCells);
        for (ElroLia.BlockPosition cell : uniqueCells) {
            // Passes the same bits value, 0, that the preview view reports for these cells.
            addWaterCell(geometry, vertices, flowScratch, cell.x(), cell.y(), cell.z(), 0);
        }
        return new MeshData(vertices.toArray(), vertices.size());
    }

    /** Must be called from the OpenGL thread. */
    public static WaterMesh upload(MeshData data) {
        // Returns before any OpenGL object is created, so empty meshes own no handles.
        if (data.floatCount() == 0) {
            return EMPTY;
        }
        int vao = GL30.glGenVertexArrays();
        int vbo = GL15.glGenBuffers();
        // The vertex array must be bound before the attribute pointers are set, so that it records
        // them.
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // BufferUtils gives a direct buffer that LWJGL can hand to OpenGL. flip sets the limit to
        // floatCount, so only the filled floats are uploaded.
        FloatBuffer buffer = BufferUtils.createFloatBuffer(data.floatCount());
        buffer.put(data.vertices(), 0, data.floatCount());
        buffer.flip();
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer, GL15.GL_STATIC_DRAW);

        // The stride is 32 bytes. Position uses location 0 at offset 0, wave influence location 1
        // at 12, the top-face flag location 2 at 16, flow x/z location 3 at 20, and falling
        // location 4 at 28.
        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 1, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(2, 1, GL11.GL_FLOAT, false, stride, 4L * Float.BYTES);
        GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(3, 2, GL11.GL_FLOAT, false, stride, 5L * Float.BYTES);
        GL20.glEnableVertexAttribArray(3);
        GL20.glVertexAttribPointer(4, 1, GL11.GL_FLOAT, false, stride, 7L * Float.BYTES);
        GL20.glEnableVertexAttribArray(4);
        // The array buffer can be unbound here because the vertex array already recorded it in the
        // attribute pointers. The vertex array is then unbound so later calls cannot change it.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        return new WaterMesh(vao, vbo, data.vertexCount());
    }

    public boolean hasGeometry() { return vertexCount > 0; }

    public void render() {
        if (vertexCount == 0) return;
        GL30.glBindVertexArray(vao);
        // Vertices are drawn as independent triangles; there is no index buffer.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexCount);
        GL30.glBindVertexArray(0);
    }

    @Override
    public void close() {
        if (vertexCount == 0) return;
        GL15.glDeleteBuffers(vbo);
        GL30.glDeleteVertexArrays(vao);
    }

    /**
     * Emits the top only when no water lies directly above, a side wherever the neighbour is
     * neither water nor solid, and a bottom when the cell below is open. The world parameter is
     * the view, which may be the live world or a preview.
     */
    private static void addWaterCell(WaterGeometryView world, FloatList vertices, float[] flowScratch, int x, int y, int z, int bits) {
        // When water lies above, the cell is submerged: the top face is skipped and the side quads
        // get zero wave influence along their upper edge.
        boolean waterAbove = world.waterBitsAt(x, y + 1, z) >= 0;
        float falling = ElroLia.isFallingWaterBits(bits) ? 1f : 0f;
        // waterFlowAt fills the shared scratch array with the (x, z) flow of this cell.
        world.waterFlowAt(x, y, z, flowScratch);
        float flowX = flowScratch[0];
        float flowZ = flowScratch[1];
        float cellBottomY = ElroLia.blockToWorld(y);
        // Corner heights are averaged across the cells that share each corner, so neighbouring top
        // surfaces meet at equal heights.
        float nearLeftTop = cornerWaterY(world, x, y, z, x, z);
        float nearRightTop = cornerWaterY(world, x, y, z, x + 1, z);
        float farLeftTop = cornerWaterY(world, x, y, z, x, z + 1);
        float farRightTop = cornerWaterY(world, x, y, z, x + 1, z + 1);

        if (!waterAbove) {
            addWaterTop(vertices, x, z, nearLeftTop, nearRightTop, farLeftTop, farRightTop, flowX, flowZ, falling);
        }
        // The upper edge of each side quad uses that side's two corner heights, so the side meets
        // the sloped top exactly.
        if (sideFaceVisible(world, x + 1, y, z)) {
            addSideQuad(vertices,
                    ElroLia.blockToWorld(x + 1), cellBottomY, ElroLia.blockToWorld(z + 1),
                    ElroLia.blockToWorld(x + 1), farRightTop, ElroLia.blockToWorld(z + 1),
                    ElroLia.blockToWorld(x + 1), nearRightTop, ElroLia.blockToWorld(z),
                    ElroLia.blockToWorld(x + 1), cellBottomY, ElroLia.blockToWorld(z),
                    flowX, flowZ, falling, waterAbove);
        }
        if (sideFaceVisible(world, x - 1, y, z)) {
            addSideQuad(vertices,
                    ElroLia.blockToWorld(x), cellBottomY, ElroLia.blockToWorld(z),
                    ElroLia.blockToWorld(x), nearLeftTop, ElroLia.blockToWorld(z),
                    ElroLia.blockToWorld(x), farLeftTop, ElroLia.blockToWorld(z + 1),
                    ElroLia.blockToWorld(x), cellBottomY, ElroLia.blockToWorld(z + 1),
                    flowX, flowZ, falling, waterAbove);
        }
        if (sideFaceVisible(world, x, y, z + 1)) {
            addSideQuad(vertices,
                    ElroLia.blockToWorld(x), cellBottomY, ElroLia.blockToWorld(z + 1),
                    ElroLia.blockToWorld(x), farLeftTop, ElroLia.blockToWorld(z + 1),
                    ElroLia.blockToWorld(x + 1), farRightTop, ElroLia.blockToWorld(z + 1),
                    ElroLia.blockToWorld(x + 1), cellBottomY, ElroLia.blockToWorld(z + 1),
                    flowX, flowZ, falling, waterAbove);
        }
        if (sideFaceVisible(world, x, y, z - 1)) {
            addSideQuad(vertices,
                    ElroLia.blockToWorld(x + 1), cellBottomY, ElroLia.blockToWorld(z),
                    ElroLia.blockToWorld(x + 1), nearRightTop, ElroLia.blockToWorld(z),
                    ElroLia.blockToWorld(x), nearLeftTop, ElroLia.blockToWorld(z),
                    ElroLia.blockToWorld(x), cellBottomY, ElroLia.blockToWorld(z),
                    flowX, flowZ, falling, waterAbove);
        }
        if (bottomFaceVisible(world, x, y, z)) {
            addBottomFace(vertices, x, y, z, flowX, flowZ, falling);
        }
    }

    /**
     * Hidden when the neighbour holds water, so faces between two water cells are not drawn.
     * Otherwise it is shown unless the neighbouring block is solid.
     */
    private static boolean sideFaceVisible(WaterGeometryView world, int neighborX, int y, int neighborZ) {
        if (world.waterBitsAt(neighborX, y, neighborZ) >= 0) {
            return false;
        }
        return !world.blockAt(neighborX, y, neighborZ).isSolid();
    }

    private static boolean bottomFaceVisible(WaterGeometryView world, int x, int y, int z) {
        int belowY = y - 1;
        // A bottom face below the world's lowest layer is never shown.
        if (belowY < world.minY()) {
            return false;
        }
        if (world.waterBitsAt(x, belowY, z) >= 0) {
            return false;
        }
        return !world.blockAt(x, belowY, z).isSolid();
    }

    /**
     * Averages the height fraction of the wet cells among the four at level y around grid corner
     * (gridX, gridZ). Any one of them with water directly above pins the corner to the full top,
     * y+1. For example, two wet cells at 0.5 and 1.0 with the other two dry give blockToWorld(y) +
     * 0.75 * BLOCK_SIZE.
     */
    private static float cornerWaterY(WaterGeometryView world, int cellX, int y, int cellZ, int gridX, int gridZ) {
        float heightSum = 0f;
        int waterCount = 0;
        for (int dz = -1; dz <= 0; dz++) {
            for (int dx = -1; dx <= 0; dx++) {
                int x = gridX + dx;
                int z = gridZ + dz;
                int bits = world.waterBitsAt(x, y, z);
                if (bits < 0) {
                    continue;
                }
                if (world.waterBitsAt(x, y + 1, z) >= 0) {
                    return ElroLia.blockToWorld(y + 1);
                }
                heightSum += world.waterCellHeightFraction(x, y, z, bits);
                waterCount++;
            }
        }
        // The own cell is always one of the four cells, so this branch is reached only when the
        // own cell itself reports no water.
        if (waterCount == 0) {
            int ownBits = world.waterBitsAt(cellX, y, cellZ);
            return ElroLia.blockToWorld(y) + (ownBits < 0 ? 0f : world.waterCellHeightFraction(cellX, y, cellZ, ownBits)) * ElroLia.BLOCK_SIZE;
        }
        return ElroLia.blockToWorld(y) + (heightSum / waterCount) * ElroLia.BLOCK_SIZE;
    }

    private record WorldWaterGeometryView(ElroLia world) implements WaterGeometryView {
        @Override public int minY() {
            return world.minY();
        }

        @Override public int waterBitsAt(int x, int y, int z) {
            return world.waterBitsAt(x, y, z);
        }

        @Override public ElroLia.Block blockAt(int x, int y, int z) {
            return world.blockAt(x, y, z);
        }

        @Override public float waterCellHeightFraction(int x, int y, int z, int bits) {
            return world.waterCellHeightFraction(x, y, z, bits);
        }

        @Override public void waterFlowAt(int x, int y, int z, float[] outFlowXZ) {
            world.waterFlowAt(x, y, z, outFlowXZ);
        }
    }

    /**
     * Overlays the preview positions on the world: they read as water, while blocks come from the
     * world.
     */
    private record SourcePreviewGeometryView(ElroLia world, Set<ElroLia.BlockPosition> sourceCells) implements WaterGeometryView {
        @Override public int minY() {
            return world.minY();
        }

        @Override public int waterBitsAt(int x, int y, int z) {
            // Preview positions take priority over whatever water the world holds at the same
            // position.
            if (sourceCells.contains(new ElroLia.BlockPosition(x, y, z))) {
                return 0;
            }
            return world.waterBitsAt(x, y, z);
        }

        @Override public ElroLia.Block blockAt(int x, int y, int z) {
            return world.blockAt(x, y, z);
        }

        @Override public float waterCellHeightFraction(int x, int y, int z, int bits) {
            // Falling water, or water with water above it, fills the whole block. Otherwise the
            // level sets the fraction: level 0 gives 8/9, and level 7 gives 1/9.
            if (ElroLia.isFallingWaterBits(bits) || waterBitsAt(x, y + 1, z) >= 0) {
                return 1f;
            }
            return (8 - ElroLia.waterLevelOfBits(bits)) / 9f;
        }

        @Override public void waterFlowAt(int x, int y, int z, float[] outFlowXZ) {
            // Preview water has no flow, so both components are zero.
            outFlowXZ[0] = 0f;
            outFlowXZ[1] = 0f;
        }
    }

    /**
     * Fans four triangles around a centre vertex whose height is the mean of the four corners.
     * This splits a non-planar top symmetrically instead of along one diagonal. For example,
     * corners 1, 1, 1, 0 give a centre height of 0.75.
     */
    private static void addWaterTop(FloatList vertices, int x, int z, float nearLeftY, float nearRightY, float farLeftY, float farRightY, float flowX, float flowZ, float falling) {
        float left = ElroLia.blockToWorld(x);
        float right = ElroLia.blockToWorld(x + 1);
        float near = ElroLia.blockToWorld(z);
        float far = ElroLia.blockToWorld(z + 1);
        float centerX = (left + right) * 0.5f;
        float centerZ = (near + far) * 0.5f;
        float centerY = (nearLeftY + nearRightY + farLeftY + farRightY) * 0.25f;
        addVertex(vertices, left, farLeftY, far, 1f, 1f, flowX, flowZ, falling);
        addVertex(vertices, right, farRightY, far, 1f, 1f, flowX, flowZ, falling);
        addVertex(vertices, centerX, centerY, centerZ, 1f, 1f, flowX, flowZ, falling);

        addVertex(vertices, right, farRightY, far, 1f, 1f, flowX, flowZ, falling);
        addVertex(vertices, right, nearRightY, near, 1f, 1f, flowX, flowZ, falling);
        addVertex(vertices, centerX, centerY, centerZ, 1f, 1f, flowX, flowZ, falling);

        addVertex(vertices, right, nearRightY, near, 1f, 1f, flowX, flowZ, falling);
        addVertex(vertices, left, nearLeftY, near, 1f, 1f, flowX, flowZ, falling);
        addVertex(vertices, centerX, centerY, centerZ, 1f, 1f, flowX, flowZ, falling);

        addVertex(vertices, left, nearLeftY, near, 1f, 1f, flowX, flowZ, falling);
        addVertex(vertices, left, farLeftY, far, 1f, 1f, flowX, flowZ, falling);
        addVertex(vertices, centerX, centerY, centerZ, 1f, 1f, flowX, flowZ, falling);
    }

    private static void addSideQuad(FloatList vertices, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, float flowX, float flowZ, float falling, boolean waterAbove) {
        // Only the two upper vertices, b and c, can get wave influence, and only when nothing lies
        // above the cell. The lower vertices, a and d, always get 0. The quad is drawn as
        // triangles a-b-c and a-c-d.
        float topWave = waterAbove ? 0f : 1f;
        addVertex(vertices, ax, ay, az, 0f, 0f, flowX, flowZ, falling);
        addVertex(vertices, bx, by, bz, topWave, 0f, flowX, flowZ, falling);
        addVertex(vertices, cx, cy, cz, topWave, 0f, flowX, flowZ, falling);

        addVertex(vertices, ax, ay, az, 0f, 0f, flowX, flowZ, falling);
        addVertex(vertices, cx, cy, cz, topWave, 0f, flowX, flowZ, falling);
        addVertex(vertices, dx, dy, dz, 0f, 0f, flowX, flowZ, falling);
    }

    /**
     * A flat quad at the cell floor with no wave influence and no top-face flag.
     */
    private static void addBottomFace(FloatList vertices, int x, int y, int z, float flowX, float flowZ, float falling) {
        float left = ElroLia.blockToWorld(x);
        float right = ElroLia.blockToWorld(x + 1);
        float near = ElroLia.blockToWorld(z);
        float far = ElroLia.blockToWorld(z + 1);
        float bottomY = ElroLia.blockToWorld(y);
        addVertex(vertices, left, bottomY, near, 0f, 0f, flowX, flowZ, falling);
        addVertex(vertices, right, bottomY, near, 0f, 0f, flowX, flowZ, falling);
        addVertex(vertices, right, bottomY, far, 0f, 0f, flowX, flowZ, falling);

        addVertex(vertices, left, bottomY, near, 0f, 0f, flowX, flowZ, falling);
        addVertex(vertices, right, bottomY, far, 0f, 0f, flowX, flowZ, falling);
        addVertex(vertices, left, bottomY, far, 0f, 0f, flowX, flowZ, falling);
    }

    private static void addVertex(FloatList vertices, float x, float y, float z, float waveInfluence, float topFace, float flowX, float flowZ, float falling) {
        vertices.add(x).add(y).add(z).add(waveInfluence).add(topFace).add(flowX).add(flowZ).add(falling);
    }

    /**
     * A primitive float array that grows on demand, so floats are not boxed while vertices are
     * collected.
     */
    private static final class FloatList {
        private float[] items;
        private int size;

        private FloatList(int initialCapacity) {
            this.items = new float[initialCapacity];
        }

        private FloatList add(float value) {
            if (size == items.length) {
                // Doubles the capacity, but never to less than 64, so an initial capacity of 0
                // still grows: 0 to 64 to 128.
                float[] resized = new float[Math.max(64, items.length * 2)];
                System.arraycopy(items, 0, resized, 0, items.length);
                items = resized;
            }
            items[size++] = value;
            return this;
        }

        private int size() { return size; }

        private float[] toArray() {
            float[] copy = new float[size];
            System.arraycopy(items, 0, copy, 0, size);
            return copy;
        }
    }
}
