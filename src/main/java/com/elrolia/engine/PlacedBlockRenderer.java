/*
 * Draws short-lived overlays for placed or broken blocks. Each call to render rebuilds one
 * reusable CPU float buffer of interleaved triangle vertices from a list of BlockPreview records.
 * It uploads that buffer to a single VBO and issues one draw with the basic shader, lit from the
 * day/night state. Full previews emit the cube faces that neighbors leave exposed, or hand special
 * blocks to geometry helpers that call back into addBox. Face-only previews emit the one face
 * picked by their normal. The constructor needs a current GL context, and close releases the GL
 * objects it created.
 */
package com.elrolia.engine;

import com.elrolia.world.BlockColors;
import com.elrolia.world.CampfireGeometry;
import com.elrolia.world.CoconutGeometry;
import com.elrolia.world.FlowerGeometry;
import com.elrolia.world.GlassGeometry;
import com.elrolia.world.OreDetail;
import com.elrolia.world.ElroLia;
import com.elrolia.world.WindowGeometry;
import com.elrolia.world.WoodDetail;
import com.elrolia.world.WorkbenchGeometry;

import java.nio.FloatBuffer;
import java.util.List;

import org.joml.Matrix4fc;
import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_LEQUAL;
import static org.lwjgl.opengl.GL11.GL_LESS;
import static org.lwjgl.opengl.GL11.GL_POLYGON_OFFSET_FILL;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.glDepthFunc;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glDrawArrays;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glPolygonOffset;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_DYNAMIC_DRAW;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL15.glBufferData;
import static org.lwjgl.opengl.GL15.glDeleteBuffers;
import static org.lwjgl.opengl.GL15.glGenBuffers;
import static org.lwjgl.opengl.GL20.glEnableVertexAttribArray;
import static org.lwjgl.opengl.GL20.glVertexAttribPointer;
import static org.lwjgl.opengl.GL30.glBindVertexArray;
import static org.lwjgl.opengl.GL30.glDeleteVertexArrays;
import static org.lwjgl.opengl.GL30.glGenVertexArrays;

public final class PlacedBlockRenderer implements AutoCloseable {
    /**
     * Position xyz, normal xyz and color rgb, matching the three attribute pointers at float
     * offsets 0, 3 and 6 set up in the constructor.
     */
    private static final int FLOATS_PER_VERTEX = 9;
    /**
     * Only a sizing hint; addVertex grows the buffer whenever real geometry exceeds it.
     */
    private static final int ESTIMATED_VERTICES_PER_BLOCK = 560;
    /**
     * Added outward in world coordinates after blockToWorld, so a full preview sits just outside
     * the block's own surfaces.
     */
    private static final float FULL_BLOCK_PREVIEW_EXPAND = 0.005f;
    /**
     * Zero keeps a broken-face quad exactly on the block surface, relying on GL_LEQUAL and the
     * polygon offset to win the depth test.
     */
    private static final float BROKEN_FACE_PREVIEW_EXPAND = 0.000f;

    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;
    /**
     * Kept across frames and replaced only when too small, so its capacity never shrinks.
     */
    private FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(ESTIMATED_VERTICES_PER_BLOCK * FLOATS_PER_VERTEX);

    public PlacedBlockRenderer() {
        vao = glGenVertexArrays();
        vbo = glGenBuffers();
        shader = ShaderProgram.createBasic();

        // The VBO must be bound while the attribute pointers are recorded, because the VAO stores
        // that binding with each pointer.
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        glVertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(1, 3, GL_FLOAT, false, stride, 3L * Float.BYTES);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(2, 3, GL_FLOAT, false, stride, 6L * Float.BYTES);
        glEnableVertexAttribArray(2);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindVertexArray(0);
    }

    /**
     * Rebuilds the whole vertex stream on every call; nothing from the previous frame's geometry
     * is kept.
     */
    public void render(
            ElroLia world,
            List<BlockPreview> previews,
            Camera camera,
            Matrix4fc projection,
            DayNightCycle.State skyState
    ) {
        if (previews.isEmpty()) {
            return;
        }

        // Presizes before writing, e.g. 3 previews give 3 * 560 * 9 = 15120 floats; a larger
        // existing buffer is reused as is.
        ensureCapacity(previews.size() * ESTIMATED_VERTICES_PER_BLOCK * FLOATS_PER_VERTEX);
        // Resets position to 0 and limit to capacity, discarding last frame's vertices.
        vertexBuffer.clear();

        for (BlockPreview preview : previews) {
            // A preview is dropped when the world no longer holds the recorded block at its
            // position.
            if (world.blockAt(preview.x(), preview.y(), preview.z()) != preview.block()) {
                continue;
            }
            if (preview.isFaceOnly()) {
                addSingleFace(preview.x(), preview.y(), preview.z(), preview.block(), preview.normalX(), preview.normalY(), preview.normalZ());
            } else {
                addVisibleFaces(world, preview.x(), preview.y(), preview.z(), preview.block());
            }
        }
        // After flip, limit equals the number of floats written, so glBufferData uploads only
        // those and limit / 9 is the vertex count.
        vertexBuffer.flip();
        // Empty when every preview was skipped, or when each full cube had all six neighbors
        // occluding.
        if (!vertexBuffer.hasRemaining()) {
            return;
        }

        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setVector3("uLightDirection", skyState.lightDirection());
        shader.setFloat("uAmbientLight", skyState.ambientLight());
        shader.setFloat("uDiffuseLight", skyState.diffuseLight());
        shader.setVector3("uWorldTint", skyState.worldTint());
        shader.setFloat("uTexelNoise", 1.0f);

        // GL_LEQUAL plus a negative polygon offset pulls the overlay's depth toward the camera, so
        // it wins against surfaces at the same depth.
        glDepthFunc(GL_LEQUAL);
        glEnable(GL_POLYGON_OFFSET_FILL);
        glPolygonOffset(-1.0f, -1.0f);
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // Reallocates the VBO storage each frame to exactly the written size, hinted as dynamic.
        glBufferData(GL_ARRAY_BUFFER, vertexBuffer, GL_DYNAMIC_DRAW);
        glDrawArrays(GL_TRIANGLES, 0, vertexBuffer.limit() / FLOATS_PER_VERTEX);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindVertexArray(0);
        // Restores the offset and GL_LESS depth state so later passes see the depth test as it is
        // set here.
        glDisable(GL_POLYGON_OFFSET_FILL);
        glDepthFunc(GL_LESS);

        shader.unbind();
    }

    @Override
    public void close() {
        // The renderer must not be used after this, since the shader and both GL names are
        // deleted.
        shader.close();
        glDeleteBuffers(vbo);
        glDeleteVertexArrays(vao);
    }

    /**
     * Replaces the buffer without copying its contents, so it is only called before any vertices
     * are written for the frame.
     */
    private void ensureCapacity(int floats) {
        if (vertexBuffer.capacity() >= floats) {
            return;
        }
        vertexBuffer = BufferUtils.createFloatBuffer(floats);
    }

    /**
     * Grows during writing while keeping what is already written. Example: capacity 5040, position
     * 5040 and a request for 9 floats give required 5049. The new capacity is then max(5049,
     * 10080) = 10080, and the 5040 written floats are copied with position left at 5040.
     */
    private void ensureRemainingCapacity(int floats) {
        int required = vertexBuffer.position() + floats;
        if (vertexBuffer.capacity() >= required) {
            return;
        }

        int newCapacity = Math.max(required, vertexBuffer.capacity() * 2);
        FloatBuffer resized = BufferUtils.createFloatBuffer(newCapacity);
        vertexBuffer.flip();
        resized.put(vertexBuffer);
        vertexBuffer = resized;
    }

    /**
     * The special blocks return early with their own box geometry. Every other block becomes a
     * culled cube, whose face index 0..5 means +x, -x, +y, -y, +z, -z when passed to
     * addOreNuggets.
     */
    private void addVisibleFaces(ElroLia world, int x, int y, int z, ElroLia.Block block) {
        if (block == ElroLia.Block.LADDER) {
            addLadder(world, x, y, z);
            return;
        }
        if (block == ElroLia.Block.WORKBENCH) {
            addWorkbench(x, y, z);
            return;
        }
        if (block == ElroLia.Block.CAMPFIRE) {
            CampfireGeometry.forEachBox(world, x, y, z, this::addBox);
            return;
        }
        if (block.isFlower()) {
            FlowerGeometry.forEachBox(block, x, y, z, this::addBox);
            return;
        }
        if (block == ElroLia.Block.COCONUT) {
            CoconutGeometry.forEachBox(x, y, z, this::addBox);
            return;
        }
        if (block == ElroLia.Block.GLASS) {
            GlassGeometry.forEachBox(x, y, z, this::addBox);
            return;
        }
        if (block == ElroLia.Block.WINDOW) {
            WindowGeometry.forEachBox(world, x, y, z, this::addBox);
            return;
        }

        // Bounds run from the block's minimum corner to the next block's corner on each axis,
        // widened by the expansion.
        float x0 = ElroLia.blockToWorld(x) - FULL_BLOCK_PREVIEW_EXPAND;
        float x1 = ElroLia.blockToWorld(x + 1) + FULL_BLOCK_PREVIEW_EXPAND;
        float y0 = ElroLia.blockToWorld(y) - FULL_BLOCK_PREVIEW_EXPAND;
        float y1 = ElroLia.blockToWorld(y + 1) + FULL_BLOCK_PREVIEW_EXPAND;
        float z0 = ElroLia.blockToWorld(z) - FULL_BLOCK_PREVIEW_EXPAND;
        float z1 = ElroLia.blockToWorld(z + 1) + FULL_BLOCK_PREVIEW_EXPAND;

        float[] topColor = colorFor(block, x, y, z, true);
        float[] sideColor = colorFor(block, x, y, z, false);
        // Bottom faces use 72% of the side color, e.g. a 0.5 channel becomes 0.36.
        float[] bottomColor = darken(sideColor, 0.72f);

        // Each face checks the neighbor across it, so a block fully enclosed by occluding blocks
        // emits nothing.
        if (faceVisible(block, world.blockAt(x + 1, y, z))) {
            addQuad(x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0, sideColor);
            addOreNuggets(block, x, y, z, 0);
        }
        if (faceVisible(block, world.blockAt(x - 1, y, z))) {
            addQuad(x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0, sideColor);
            addOreNuggets(block, x, y, z, 1);
        }
        if (faceVisible(block, world.blockAt(x, y + 1, z))) {
            addQuad(x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0, topColor);
            addOreNuggets(block, x, y, z, 2);
        }
        if (faceVisible(block, world.blockAt(x, y - 1, z))) {
            addQuad(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0, bottomColor);
            addOreNuggets(block, x, y, z, 3);
        }
        if (faceVisible(block, world.blockAt(x, y, z + 1))) {
            addQuad(x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1, sideColor);
            addOreNuggets(block, x, y, z, 4);
        }
        if (faceVisible(block, world.blockAt(x, y, z - 1))) {
            addQuad(x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1, sideColor);
            addOreNuggets(block, x, y, z, 5);
        }
    }

    /**
     * The first nonzero component in x, y, z order picks the face, so a normal like (1, 1, 0)
     * draws only the +x face. Neighbors are not checked, and special blocks still draw a plain
     * cube face here.
     */
    private void addSingleFace(int x, int y, int z, ElroLia.Block block, int normalX, int normalY, int normalZ) {
        float x0 = ElroLia.blockToWorld(x) - BROKEN_FACE_PREVIEW_EXPAND;
        float x1 = ElroLia.blockToWorld(x + 1) + BROKEN_FACE_PREVIEW_EXPAND;
        float y0 = ElroLia.blockToWorld(y) - BROKEN_FACE_PREVIEW_EXPAND;
        float y1 = ElroLia.blockToWorld(y + 1) + BROKEN_FACE_PREVIEW_EXPAND;
        float z0 = ElroLia.blockToWorld(z) - BROKEN_FACE_PREVIEW_EXPAND;
        float z1 = ElroLia.blockToWorld(z + 1) + BROKEN_FACE_PREVIEW_EXPAND;
        float[] topColor = colorFor(block, x, y, z, true);
        float[] sideColor = colorFor(block, x, y, z, false);
        float[] bottomColor = darken(sideColor, 0.72f);

        // Uses the same corner order and face index as the matching face in addVisibleFaces.
        if (normalX > 0) {
            addQuad(x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0, sideColor);
            addOreNuggets(block, x, y, z, 0);
        } else if (normalX < 0) {
            addQuad(x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0, sideColor);
            addOreNuggets(block, x, y, z, 1);
        } else if (normalY > 0) {
            addQuad(x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0, topColor);
            addOreNuggets(block, x, y, z, 2);
        } else if (normalY < 0) {
            addQuad(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0, bottomColor);
            addOreNuggets(block, x, y, z, 3);
        } else if (normalZ > 0) {
            addQuad(x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1, sideColor);
            addOreNuggets(block, x, y, z, 4);
        } else if (normalZ < 0) {
            addQuad(x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1, sideColor);
            addOreNuggets(block, x, y, z, 5);
        }
    }

    /**
     * Ore and wood checks are independent, so a block matching both gets both kinds of detail for
     * the same face index.
     */
    private void addOreNuggets(ElroLia.Block block, int x, int y, int z, int face) {
        if (OreDetail.hasNuggets(block)) {
            OreDetail.forEachNugget(block, x, y, z, face, this::addBox);
        }
        if (WoodDetail.hasDetail(block)) {
            WoodDetail.forEachDetail(x, y, z, face, this::addBox);
        }
    }

    private void addWorkbench(int x, int y, int z) {
        // Unlike the other special blocks, the workbench receives the full-block expansion and
        // applies it itself.
        WorkbenchGeometry.forEachBox(x, y, z, FULL_BLOCK_PREVIEW_EXPAND, this::addBox);
    }

    /**
     * Leaves show a face only against air or water, so leaves next to leaves stay hidden. Other
     * blocks show a face unless the neighbor occludes.
     */
    private static boolean faceVisible(ElroLia.Block block, ElroLia.Block neighbor) {
        if (block == ElroLia.Block.LEAVES) {
            return neighbor == ElroLia.Block.AIR || neighbor == ElroLia.Block.WATER;
        }
        return !neighbor.isOccluding();
    }

    private void addLadder(ElroLia world, int x, int y, int z) {
        ElroLia.LadderFacing facing = world.ladderFacingAt(x, y, z);
        int normalX = facing.normalX();
        int normalZ = facing.normalZ();
        // Any facing that is not a unit step along x or z, e.g. (0, 0) or (1, 1), falls back to
        // +z.
        if (Math.abs(normalX) + Math.abs(normalZ) != 1) {
            normalX = 0;
            normalZ = 1;
        }

        // Every fractional offset below is multiplied by this, e.g. rails centered 0.230 * 2 =
        // 0.46 and 0.770 * 2 = 1.54 units past the minimum corner.
        float scale = 2.0f;
        float x0 = ElroLia.blockToWorld(x);
        float x1 = ElroLia.blockToWorld(x + 1);
        float y0 = ElroLia.blockToWorld(y);
        float y1 = ElroLia.blockToWorld(y + 1);
        float z0 = ElroLia.blockToWorld(z);
        float z1 = ElroLia.blockToWorld(z + 1);
        float wallOffset = 0.040f * scale;
        float depth = 0.050f * scale;
        float railHalf = 0.032f * scale;
        float rungHalf = 0.026f * scale;
        float lowerY = y0 + 0.080f * scale;
        float upperY = y1 - 0.080f * scale;
        float[] railColor = colorFor(ElroLia.Block.LADDER, x, y, z, false);
        // Rungs sample the ladder color at a shifted position with the top flag, so their shade
        // can differ from the rails'.
        float[] rungColor = colorFor(ElroLia.Block.LADDER, x + 2, y, z + 1, true);

        if (normalX != 0) {
            // A positive normal places the ladder near the minimum side, a negative one against
            // the maximum side. With wallOffset 0.08 and depth 0.1, normalX > 0 spans x0 + 0.08 to
            // x0 + 0.18.
            float ladderMinX = normalX > 0 ? x0 + wallOffset : x1 - wallOffset - depth;
            float ladderMaxX = ladderMinX + depth;
            addBox(ladderMinX, lowerY, z0 + 0.230f * scale - railHalf, ladderMaxX, upperY, z0 + 0.230f * scale + railHalf, railColor);
            addBox(ladderMinX, lowerY, z0 + 0.770f * scale - railHalf, ladderMaxX, upperY, z0 + 0.770f * scale + railHalf, railColor);
            // Three rungs centered 0.52, 1.0 and 1.48 units above y0, each 2 * rungHalf = 0.104
            // tall.
            for (float rung : new float[]{0.260f, 0.500f, 0.740f}) {
                float centerY = y0 + rung * scale;
                addBox(ladderMinX, centerY - rungHalf, z0 + 0.240f * scale, ladderMaxX, centerY + rungHalf, z0 + 0.760f * scale, rungColor);
            }
        } else {
            float ladderMinZ = normalZ > 0 ? z0 + wallOffset : z1 - wallOffset - depth;
            float ladderMaxZ = ladderMinZ + depth;
            addBox(x0 + 0.230f * scale - railHalf, lowerY, ladderMinZ, x0 + 0.230f * scale + railHalf, upperY, ladderMaxZ, railColor);
            addBox(x0 + 0.770f * scale - railHalf, lowerY, ladderMinZ, x0 + 0.770f * scale + railHalf, upperY, ladderMaxZ, railColor);
            for (float rung : new float[]{0.260f, 0.500f, 0.740f}) {
                float centerY = y0 + rung * scale;
                addBox(x0 + 0.240f * scale, centerY - rungHalf, ladderMinZ, x0 + 0.760f * scale, centerY + rungHalf, ladderMaxZ, rungColor);
            }
        }
    }

    /**
     * Allocates a fresh array per call, so callers may keep or alter the result without affecting
     * each other.
     */
    private static float[] colorFor(ElroLia.Block block, int x, int y, int z, boolean top) {
        float[] color = new float[3];
        BlockColors.colorFor(block, x, y, z, top, color);
        return color;
    }

    private static float[] darken(float[] color, float factor) {
        return new float[]{color[0] * factor, color[1] * factor, color[2] * factor};
    }

    /**
     * Each channel is clamped at 1.0, e.g. 0.95 * 1.08 = 1.026 becomes 1.0; darken needs no clamp
     * because its factors are below 1.
     */
    private static float[] lighten(float[] color, float factor) {
        return new float[]{
                Math.min(1.0f, color[0] * factor),
                Math.min(1.0f, color[1] * factor),
                Math.min(1.0f, color[2] * factor)
        };
    }

    /**
     * Emits all six faces with no culling: 36 vertices, or 324 floats. Tops are lightened by 1.08
     * and bottoms darkened to 0.70 of the given color.
     */
    private void addBox(float x0, float y0, float z0, float x1, float y1, float z1, float[] color) {
        float[] topColor = lighten(color, 1.08f);
        float[] sideColor = color;
        float[] bottomColor = darken(color, 0.70f);
        addQuad(x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0, sideColor);
        addQuad(x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0, sideColor);
        addQuad(x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0, topColor);
        addQuad(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0, bottomColor);
        addQuad(x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1, sideColor);
        addQuad(x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1, sideColor);
    }

    /**
     * Splits the quad into triangles a-b-c and a-c-d sharing the a-c diagonal, so the winding
     * comes from the caller's corner order.
     */
    private void addQuad(
            float ax, float ay, float az,
            float bx, float by, float bz,
            float cx, float cy, float cz,
            float dx, float dy, float dz,
            float nx, float ny, float nz,
            float[] color
    ) {
        addVertex(ax, ay, az, nx, ny, nz, color);
        addVertex(bx, by, bz, nx, ny, nz, color);
        addVertex(cx, cy, cz, nx, ny, nz, color);

        addVertex(ax, ay, az, nx, ny, nz, color);
        addVertex(cx, cy, cz, nx, ny, nz, color);
        addVertex(dx, dy, dz, nx, ny, nz, color);
    }

    private void addVertex(float x, float y, float z, float nx, float ny, float nz, float[] color) {
        // Checking per vertex lets the buffer grow in the middle of a quad without losing the
        // triangles already written.
        ensureRemainingCapacity(FLOATS_PER_VERTEX);
        vertexBuffer.put(x).put(y).put(z);
        vertexBuffer.put(nx).put(ny).put(nz);
        vertexBuffer.put(color[0]).put(color[1]).put(color[2]);
    }

    /**
     * All-zero normal components mark a full-block preview; any nonzero component makes it
     * face-only.
     */
    public record BlockPreview(
            int x,
            int y,
            int z,
            ElroLia.Block block,
            double expiresAtSeconds,
            int normalX,
            int normalY,
            int normalZ
    ) {
        public static BlockPreview full(int x, int y, int z, ElroLia.Block block, double expiresAtSeconds) {
            return new BlockPreview(x, y, z, block, expiresAtSeconds, 0, 0, 0);
        }

        /**
         * Passing a zero normal here yields a record that isFaceOnly treats as a full block.
         */
        public static BlockPreview face(int x, int y, int z, ElroLia.Block block, double expiresAtSeconds, int normalX, int normalY, int normalZ) {
            return new BlockPreview(x, y, z, block, expiresAtSeconds, normalX, normalY, normalZ);
        }

        public boolean isFaceOnly() {
            return normalX != 0 || normalY != 0 || normalZ != 0;
        }
    }
}
