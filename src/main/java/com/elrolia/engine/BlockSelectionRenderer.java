/*
 * Draws the highlight for the block the player is aiming at: a box or face outline drawn as
 * coloured lines, plus dark translucent crack patches that spread across the block as break
 * progress rises. Each render call clears two float buffers and picks per-block geometry helpers
 * that append into them. It then flips the buffers, streams each into one shared vertex buffer and
 * draws the cracks as triangles before the outline as lines. Blending is turned on and depth
 * writes off for the draw, then reset afterwards. The constructor and close need a current OpenGL
 * context, since both make or delete GL objects directly.
 */
package com.elrolia.engine;

import com.elrolia.world.ElroLia;
import com.elrolia.world.WindowGeometry;

import java.nio.FloatBuffer;

import org.joml.Matrix4fc;
import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_DEPTH_TEST;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_LINES;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.glBlendFunc;
import static org.lwjgl.opengl.GL11.glDepthMask;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glDrawArrays;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glLineWidth;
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

/**
 * Owns one vertex array, one vertex buffer and a line-colour shader, all released by close. Its
 * two CPU-side buffers are reused on every frame, so a single instance must not be drawn from two
 * threads at once.
 */
public final class BlockSelectionRenderer implements AutoCloseable {
    private static final int FLOATS_PER_VERTEX = 3;
    /**
     * Sixty lines is exactly what a ladder outline needs: two rails plus three rungs, each a
     * 12-edge box.
     */
    private static final int OUTLINE_LINES_PER_BLOCK = 60;
    private static final int VERTICES_PER_EDGE = 2;
    /**
     * Each crack patch takes five floats: a stage number followed by u0, v0, u1, v1 corners in the
     * face's 0..1 space.
     */
    private static final int BREAK_PATCH_FLOATS = 5;
    private static final int BREAK_PATCH_VERTICES = 6;
    private static final int BREAK_TEXTURE_STAGES = 7;
    /**
     * Fourteen patches, two for each stage 0 to 6, so a higher stage reveals its own pair on top
     * of all the earlier ones.
     */
    private static final float[] BREAK_PATCHES = {
            0.0f, 0.49f, 0.08f, 0.54f, 0.42f,
            0.0f, 0.46f, 0.38f, 0.58f, 0.46f,
            1.0f, 0.54f, 0.40f, 0.61f, 0.84f,
            1.0f, 0.26f, 0.68f, 0.54f, 0.75f,
            2.0f, 0.15f, 0.15f, 0.52f, 0.22f,
            2.0f, 0.32f, 0.18f, 0.39f, 0.55f,
            3.0f, 0.60f, 0.18f, 0.88f, 0.25f,
            3.0f, 0.67f, 0.24f, 0.73f, 0.58f,
            4.0f, 0.14f, 0.80f, 0.49f, 0.87f,
            4.0f, 0.22f, 0.44f, 0.29f, 0.80f,
            5.0f, 0.72f, 0.56f, 0.90f, 0.64f,
            5.0f, 0.77f, 0.60f, 0.83f, 0.91f,
            6.0f, 0.08f, 0.50f, 0.23f, 0.59f,
            6.0f, 0.37f, 0.76f, 0.66f, 0.84f
    };
    /**
     * Only sizes the two float buffers; a render call fills at most one block's geometry.
     */
    private static final int MAX_SELECTED_BLOCKS = 4;
    /**
     * Base gap pushed outward from the block so lines do not z-fight with its faces.
     */
    private static final float OUTLINE_PADDING = 0.015f;
    /**
     * Used both as the pulse amplitude added to the outline padding and as the lift of campfire
     * cracks above the slab top.
     */
    private static final float BREAK_TEXTURE_SURFACE_OFFSET = 0.004f;
    /**
     * The campfire outline and crack plane use only this fraction of the block height, measured up
     * from its bottom.
     */
    private static final float CAMPFIRE_SLAB_HEIGHT = 0.26f;
    /**
     * Heights of the three ladder rungs as fractions of block size; each adds a 12-edge box to the
     * outline.
     */
    private static final float[] LADDER_RUNG_FRACTIONS = {0.26f, 0.50f, 0.74f};
    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;
    /**
     * Line endpoints, three floats per vertex, two vertices per line; put throws
     * BufferOverflowException if a block needs more than the capacity set in the constructor.
     */
    private final FloatBuffer vertexBuffer;
    /**
     * Crack triangles, six vertices per patch; drawn from the same vertex buffer as the outline,
     * one after the other.
     */
    private final FloatBuffer breakTextureBuffer;

    public BlockSelectionRenderer() {
        vao = glGenVertexArrays();
        vbo = glGenBuffers();
        shader = ShaderProgram.createLineColor();
        // 4 × 60 × 2 × 3 gives 1440 floats, room for 240 lines.
        vertexBuffer = BufferUtils.createFloatBuffer(MAX_SELECTED_BLOCKS * OUTLINE_LINES_PER_BLOCK * VERTICES_PER_EDGE * FLOATS_PER_VERTEX);
        // 70 patch floats / 5 gives 14 patches, and 4 × 14 × 6 × 3 gives 1008 floats; one full
        // face of cracks uses 252 of them.
        breakTextureBuffer = BufferUtils.createFloatBuffer(MAX_SELECTED_BLOCKS * (BREAK_PATCHES.length / BREAK_PATCH_FLOATS) * BREAK_PATCH_VERTICES * FLOATS_PER_VERTEX);

        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // Attribute 0 is a tightly packed vec3 position; this layout serves both the line and the
        // triangle data uploaded later.
        glVertexAttribPointer(0, FLOATS_PER_VERTEX, GL_FLOAT, false, FLOATS_PER_VERTEX * Float.BYTES, 0L);
        glEnableVertexAttribArray(0);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindVertexArray(0);
    }

    /**
     * Main highlight: warm yellow outline at alpha 0.58, with cracks drawn for the given break
     * progress.
     */
    public void render(ElroLia world, Camera camera, Matrix4fc projection, BlockSelection selection, float breakProgress, float time) {
        render(world, camera, projection, selection, breakProgress, time, 1.0f, 0.92f, 0.24f, true);
    }

    /**
     * Preview highlight: teal outline at alpha 0.78, break progress forced to zero and no cracks.
     */
    public void renderPreview(ElroLia world, Camera camera, Matrix4fc projection, BlockSelection selection, float time) {
        render(world, camera, projection, selection, 0.0f, time, 0.42f, 0.96f, 0.72f, false);
    }

    /**
     * Fills the buffers for the selected block, then draws them; returns early and touches no GL
     * state when there is nothing to draw.
     */
    private void render(
            ElroLia world,
            Camera camera,
            Matrix4fc projection,
            BlockSelection selection,
            float breakProgress,
            float time,
            float red,
            float green,
            float blue,
            boolean showBreakTexture
    ) {
        // Nothing is selected, so nothing is drawn.
        if (selection.isEmpty()) {
            return;
        }

        // Clamping keeps the crack stage in 0..6 and the crack alpha in 0.34..0.64.
        float clampedProgress = clamp(breakProgress, 0.0f, 1.0f);
        // Oscillates between 0 and 1; it drives both the padding and the line width.
        float pulse = (float) Math.sin(time * 18.0f) * 0.5f + 0.5f;
        // Outline padding breathes slightly with the pulse
        float padding = (OUTLINE_PADDING + pulse * BREAK_TEXTURE_SURFACE_OFFSET) * 2.0f;
        // Resetting position and limit drops the previous frame's geometry before new lines are
        // appended.
        vertexBuffer.clear();
        breakTextureBuffer.clear();
        int x = selection.x();
        int y = selection.y();
        int z = selection.z();
        // Air and flowers get no highlight at all.
        ElroLia.Block block = world.blockAt(x, y, z);
        if (block == ElroLia.Block.AIR) {
            return;
        }
        if (block.isFlower()) {
            return;
        }
        // A chest gets no outline in either mode; it shows nothing in preview and only face cracks
        // otherwise.
        boolean drawGenericOutline = block != ElroLia.Block.CHEST;
        // When drawGenericOutline is false, the chest falls into the final else branch with the
        // break texture only.
        if (block == ElroLia.Block.CHEST && !showBreakTexture) {
            return;
        }

        // Each block shape pairs its own outline helper with a crack helper suited to its shape.
        if (block == ElroLia.Block.LADDER) {
            if (drawGenericOutline) {
                addLadderOutline(world, x, y, z, padding);
            }
            if (showBreakTexture) {
                addLadderBreakMarks(world, x, y, z, padding, clampedProgress);
            }
        } else if (block == ElroLia.Block.CAMPFIRE) {
            if (drawGenericOutline) {
                addCampfireOutline(x, y, z, padding);
            }
            if (showBreakTexture) {
                addCampfireBreakMarks(x, y, z, clampedProgress);
            }
        } else if (block == ElroLia.Block.COCONUT) {
            if (drawGenericOutline) {
                // The coconut box is inset by this amount on every side before padding is added
                // back.
                float w = 2.0f * 0.14f;
                addBoxOutline(ElroLia.blockToWorld(x) + w, ElroLia.blockToWorld(y) + w,
                        ElroLia.blockToWorld(z) + w, ElroLia.blockToWorld(x + 1) - w,
                        ElroLia.blockToWorld(y + 1) - w, ElroLia.blockToWorld(z + 1) - w, padding);
            }
        } else if (block == ElroLia.Block.GLASS) {
            if (drawGenericOutline) {
                addBoxOutline(ElroLia.blockToWorld(x), ElroLia.blockToWorld(y), ElroLia.blockToWorld(z),
                        ElroLia.blockToWorld(x + 1), ElroLia.blockToWorld(y + 1), ElroLia.blockToWorld(z + 1), padding);
            }
            if (showBreakTexture) {
                addBreakTexture(x, y, z, selection.normalX(), selection.normalY(), selection.normalZ(), padding, clampedProgress);
            }
        } else if (block == ElroLia.Block.WINDOW) {
            if (drawGenericOutline) {
                addWindowOutline(world, x, y, z, padding);
            }
            if (showBreakTexture) {
                addWindowBreakTexture(x, y, z, selection.normalX(), selection.normalY(), selection.normalZ(), padding, clampedProgress);
            }
        } else {
            // The default case outlines only the hit face, picked from the selection normal,
            // rather than the whole cube.
            if (drawGenericOutline) {
                addFaceOutline(x, y, z, selection.normalX(), selection.normalY(), selection.normalZ(), padding);
            }
            if (showBreakTexture) {
                addBreakTexture(x, y, z, selection.normalX(), selection.normalY(), selection.normalZ(), padding, clampedProgress);
            }
        }
        // Flip sets each limit to the number of floats written, so hasRemaining and limit reflect
        // this frame's content.
        vertexBuffer.flip();
        breakTextureBuffer.flip();
        // For example, a chest at zero progress writes nothing, so no GL calls are made.
        if (!vertexBuffer.hasRemaining() && !breakTextureBuffer.hasRemaining()) {
            return;
        }

        // Blending gives the translucent colours, and the depth test lets terrain hide the
        // overlay. Turning depth writes off stops the overlay from blocking what is drawn after
        // it.
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glEnable(GL_DEPTH_TEST);
        glDepthMask(false);

        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());

        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // Cracks go first, so the outline lines draw over them.
        if (breakTextureBuffer.hasRemaining()) {
            glEnable(GL_DEPTH_TEST);
            // Near-black crack colour whose alpha rises with progress: at 0.5 it is 0.34 + 0.15 =
            // 0.49.
            shader.setVector4("uColor", 0.015f, 0.012f, 0.010f, 0.34f + clampedProgress * 0.30f);
            glBufferData(GL_ARRAY_BUFFER, breakTextureBuffer, GL_DYNAMIC_DRAW);
            glDrawArrays(GL_TRIANGLES, 0, breakTextureBuffer.limit() / FLOATS_PER_VERTEX);
        }

        // Width pulses between 1.45 and 1.67.
        glLineWidth(1.45f + pulse * 0.22f);
        // Set before the emptiness check so the crack colour is always replaced; the preview's
        // opaquer alpha makes up for having no cracks.
        shader.setVector4("uColor", red, green, blue, showBreakTexture ? 0.58f : 0.78f);
        if (vertexBuffer.hasRemaining()) {
            glBufferData(GL_ARRAY_BUFFER, vertexBuffer, GL_DYNAMIC_DRAW);
            glDrawArrays(GL_LINES, 0, vertexBuffer.limit() / FLOATS_PER_VERTEX);
        }
        // Unbinds objects and puts back the line width, depth writes and blending the caller is
        // assumed to expect.
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindVertexArray(0);
        shader.unbind();
        glLineWidth(1.0f);
        glDepthMask(true);
        glDisable(GL_BLEND);
        glEnable(GL_DEPTH_TEST);
    }

    /**
     * Must run on the GL context thread; the instance cannot be rendered afterwards.
     */
    @Override
    public void close() {
        shader.close();
        glDeleteBuffers(vbo);
        glDeleteVertexArrays(vao);
    }

    /**
     * Walks the face square's four edges, (0,0)→(1,0)→(1,1)→(0,1)→back, in the face's u,v space.
     */
    private void addFaceOutline(int x, int y, int z, int normalX, int normalY, int normalZ, float padding) {
        FacePlane face = outlineFacePlane(x, y, z, normalX, normalY, normalZ, padding);
        addFaceLine(face, 0.0f, 0.0f, 1.0f, 0.0f);
        addFaceLine(face, 1.0f, 0.0f, 1.0f, 1.0f);
        addFaceLine(face, 1.0f, 1.0f, 0.0f, 1.0f);
        addFaceLine(face, 0.0f, 1.0f, 0.0f, 0.0f);
    }

    /**
     * At progress 0.05 or below no cracks appear, so a click that barely starts breaking leaves
     * the face clean.
     */
    private void addBreakTexture(int x, int y, int z, int normalX, int normalY, int normalZ, float padding, float progress) {
        if (progress <= 0.05f) {
            return;
        }
        FacePlane face = crackFacePlane(x, y, z, normalX, normalY, normalZ, padding);
        addFacePatches(face, progress);
    }

    /**
     * Side hits put the cracks on the thin pane through the block centre; top and bottom hits use
     * the normal cube faces.
     */
    private void addWindowBreakTexture(int x, int y, int z, int normalX, int normalY, int normalZ, float padding, float progress) {
        if (progress <= 0.05f) {
            return;
        }
        FacePlane face;
        // Any horizontal normal component counts as a side hit.
        if (normalX != 0 || normalZ != 0) {
            face = windowCrackFacePlane(x, y, z, normalX, normalZ);
        } else {
            face = crackFacePlane(x, y, z, normalX, normalY, normalZ, padding);
        }
        addFacePatches(face, progress);
    }

    /**
     * Builds a full-block vertical plane through the block centre, facing along X or Z.
     */
    private FacePlane windowCrackFacePlane(int x, int y, int z, int normalX, int normalZ) {
        float offset = 0.008f;
        float size = ElroLia.BLOCK_SIZE;
        float minX = ElroLia.blockToWorld(x);
        float minY = ElroLia.blockToWorld(y);
        float minZ = ElroLia.blockToWorld(z);
        float centerX = minX + size * 0.5f;
        float centerZ = minZ + size * 0.5f;

        if (normalX != 0) {
            // The ±0.008 shift toward the viewer's side keeps the cracks from z-fighting with the
            // pane.
            float faceX = centerX + (normalX > 0 ? offset : -offset);
            return new FacePlane(faceX, minY, minZ, 0.0f, 0.0f, size, 0.0f, size, 0.0f);
        }
        float faceZ = centerZ + (normalZ > 0 ? offset : -offset);
        return new FacePlane(minX, minY, faceZ, size, 0.0f, 0.0f, 0.0f, size, 0.0f);
    }

    // Reveals more crack patches as the break progresses through its stages
    private void addFacePatches(FacePlane face, float progress) {
        // The stage is truncated and capped at 6: progress 0.5 gives (int) 3.5 = 3, revealing
        // stages 0–3 (8 patches, 48 vertices); progress 1.0 gives 7, capped to 6, revealing all
        // 14.
        int stage = Math.min(BREAK_TEXTURE_STAGES - 1, Math.max(0, (int) (progress * BREAK_TEXTURE_STAGES)));
        for (int i = 0; i < BREAK_PATCHES.length; i += BREAK_PATCH_FLOATS) {
            // The stage number is stored as a float and cast back to an int for the comparison.
            if ((int) BREAK_PATCHES[i] <= stage) {
                addFacePatch(face, BREAK_PATCHES[i + 1], BREAK_PATCHES[i + 2], BREAK_PATCHES[i + 3], BREAK_PATCHES[i + 4]);
            }
        }
    }

    /**
     * Box from the block floor up to the slab height, with the full block footprint in X and Z.
     */
    private void addCampfireOutline(int x, int y, int z, float padding) {
        float size = ElroLia.BLOCK_SIZE;
        addBoxOutline(ElroLia.blockToWorld(x), ElroLia.blockToWorld(y), ElroLia.blockToWorld(z),
                ElroLia.blockToWorld(x + 1), ElroLia.blockToWorld(y) + size * CAMPFIRE_SLAB_HEIGHT,
                ElroLia.blockToWorld(z + 1), padding);
    }

    /**
     * Cracks are drawn only on the slab's top surface, whatever face was hit.
     */
    private void addCampfireBreakMarks(int x, int y, int z, float progress) {
        if (progress <= 0.05f) {
            return;
        }
        float size = ElroLia.BLOCK_SIZE;
        float offset = size * BREAK_TEXTURE_SURFACE_OFFSET;
        // Lifted by size × 0.004 above the slab top so the triangles sit just over it; u runs
        // along X and v along Z.
        float topY = ElroLia.blockToWorld(y) + size * CAMPFIRE_SLAB_HEIGHT + offset;
        FacePlane face = new FacePlane(ElroLia.blockToWorld(x), topY, ElroLia.blockToWorld(z), size, 0.0f, 0.0f, 0.0f, 0.0f, size);
        addFacePatches(face, progress);
    }

    /**
     * Outlines each rail and rung as its own thin box, mounted against the side opposite the
     * facing normal.
     */
    private void addLadderOutline(ElroLia world, int x, int y, int z, float padding) {
        ElroLia.LadderFacing facing = world.ladderFacingAt(x, y, z);
        int normalX = facing.normalX();
        int normalZ = facing.normalZ();
        // A facing that is not a single unit step along X or Z falls back to a ladder facing +Z.
        if (Math.abs(normalX) + Math.abs(normalZ) != 1) {
            normalX = 0;
            normalZ = 1;
        }

        float size = ElroLia.BLOCK_SIZE;
        float minX = ElroLia.blockToWorld(x);
        float maxX = ElroLia.blockToWorld(x + 1);
        float minY = ElroLia.blockToWorld(y);
        float maxY = ElroLia.blockToWorld(y + 1);
        float minZ = ElroLia.blockToWorld(z);
        float maxZ = ElroLia.blockToWorld(z + 1);

        // All sizes are fractions of the block size: the frame sits 0.04 in from the wall, 0.05
        // deep, and the rails run from 0.08 above the bottom to 0.08 below the top.
        float frameOffset = size * 0.04f;
        float frameDepth = size * 0.05f;
        float rail = size * 0.032f;
        float rung = size * 0.026f;
        float bottomY = minY + size * 0.08f;
        float topY = maxY - size * 0.08f;
        if (normalX != 0) {
            // With normal +X the frame hugs the min-X side; with −X it hugs the max-X side. Either
            // way its depth grows toward +X from framePlaneX.
            float framePlaneX = normalX > 0 ? minX + frameOffset : maxX - frameOffset - frameDepth;
            float frameMinX = framePlaneX;
            float frameMaxX = framePlaneX + frameDepth;
            addBoxOutline(frameMinX, bottomY, minZ + size * 0.23f - rail, frameMaxX, topY, minZ + size * 0.23f + rail, padding);
            addBoxOutline(frameMinX, bottomY, minZ + size * 0.77f - rail, frameMaxX, topY, minZ + size * 0.77f + rail, padding);
            for (float fraction : LADDER_RUNG_FRACTIONS) {
                float rungY = minY + size * fraction;
                addBoxOutline(frameMinX, rungY - rung, minZ + size * 0.24f, frameMaxX, rungY + rung, minZ + size * 0.76f, padding);
            }
            return;
        }

        float framePlaneZ = normalZ > 0 ? minZ + frameOffset : maxZ - frameOffset - frameDepth;
        float frameMinZ = framePlaneZ;
        float frameMaxZ = framePlaneZ + frameDepth;
        addBoxOutline(minX + size * 0.23f - rail, bottomY, frameMinZ, minX + size * 0.23f + rail, topY, frameMaxZ, padding);
        addBoxOutline(minX + size * 0.77f - rail, bottomY, frameMinZ, minX + size * 0.77f + rail, topY, frameMaxZ, padding);
        for (float fraction : LADDER_RUNG_FRACTIONS) {
            float rungY = minY + size * fraction;
            addBoxOutline(minX + size * 0.24f, rungY - rung, frameMinZ, minX + size * 0.76f, rungY + rung, frameMaxZ, padding);
        }
    }

    /**
     * Builds a full-block crack plane parallel to the ladder frame rather than on the hit face.
     */
    private void addLadderBreakMarks(ElroLia world, int x, int y, int z, float padding, float progress) {
        if (progress <= 0.05f) {
            return;
        }
        ElroLia.LadderFacing facing = world.ladderFacingAt(x, y, z);
        int normalX = facing.normalX();
        int normalZ = facing.normalZ();
        // An odd facing uses the generic cube-face cracks, chosen by crackFacePlane's order of
        // checks; both normals zero picks the top face.
        if (Math.abs(normalX) + Math.abs(normalZ) != 1) {
            addBreakTexture(x, y, z, normalX, 0, normalZ, padding, progress);
            return;
        }
        // Cracks sit just in front of the ladder frame, which is inset from the side opposite the normal.
        float size = ElroLia.BLOCK_SIZE;
        // Frame inset (0.04) plus frame depth (0.05), in block-size units, plus 0.008 puts the
        // plane just past the frame's front surface.
        float front = size * 0.04f + size * 0.05f + 0.008f;
        if (normalX != 0) {
            float faceX = normalX > 0 ? ElroLia.blockToWorld(x) + front : ElroLia.blockToWorld(x + 1) - front;
            addFacePatches(new FacePlane(faceX, ElroLia.blockToWorld(y), ElroLia.blockToWorld(z), 0.0f, 0.0f, size, 0.0f, size, 0.0f), progress);
            return;
        }
        float faceZ = normalZ > 0 ? ElroLia.blockToWorld(z) + front : ElroLia.blockToWorld(z + 1) - front;
        addFacePatches(new FacePlane(ElroLia.blockToWorld(x), ElroLia.blockToWorld(y), faceZ, size, 0.0f, 0.0f, 0.0f, size, 0.0f), progress);
    }

    /**
     * Outlines the pane as one box: it is narrow around the centre, and each connected side
     * stretches it to that block edge.
     */
    private void addWindowOutline(ElroLia world, int x, int y, int z, float padding) {
        float paneThickness = 2.0f * 0.10f;
        float minX = ElroLia.blockToWorld(x);
        float minY = ElroLia.blockToWorld(y);
        float minZ = ElroLia.blockToWorld(z);
        float maxX = ElroLia.blockToWorld(x + 1);
        float maxY = ElroLia.blockToWorld(y + 1);
        float maxZ = ElroLia.blockToWorld(z + 1);
        float centerX = (minX + maxX) * 0.5f;
        float centerZ = (minZ + maxZ) * 0.5f;
        // The flag order as used here is 0 = +X, 1 = −X, 2 = +Z, 3 = −Z.
        boolean[] sides = WindowGeometry.connectionFlags(world, x, y, z);
        // An unconnected side stops 0.2 from the centre; for example, connected only on +X, X
        // spans centreX − 0.2 to maxX.
        float outlineMinX = sides[1] ? minX : centerX - paneThickness;
        float outlineMaxX = sides[0] ? maxX : centerX + paneThickness;
        float outlineMinZ = sides[3] ? minZ : centerZ - paneThickness;
        float outlineMaxZ = sides[2] ? maxZ : centerZ + paneThickness;
        addBoxOutline(outlineMinX, minY, outlineMinZ, outlineMaxX, maxY, outlineMaxZ, padding);
    }

    /**
     * Pushes all six bounds outward by padding, then adds 12 edges as 24 vertices (72 floats).
     */
    private void addBoxOutline(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float padding) {
        minX -= padding;
        minY -= padding;
        minZ -= padding;
        maxX += padding;
        maxY += padding;
        maxZ += padding;

        // Bottom ring of four edges at minY.
        addLine(minX, minY, minZ, maxX, minY, minZ);
        addLine(maxX, minY, minZ, maxX, minY, maxZ);
        addLine(maxX, minY, maxZ, minX, minY, maxZ);
        addLine(minX, minY, maxZ, minX, minY, minZ);

        // Top ring at maxY.
        addLine(minX, maxY, minZ, maxX, maxY, minZ);
        addLine(maxX, maxY, minZ, maxX, maxY, maxZ);
        addLine(maxX, maxY, maxZ, minX, maxY, maxZ);
        addLine(minX, maxY, maxZ, minX, maxY, minZ);

        // Four vertical edges joining the rings.
        addLine(minX, minY, minZ, minX, maxY, minZ);
        addLine(maxX, minY, minZ, maxX, maxY, minZ);
        addLine(maxX, minY, maxZ, maxX, maxY, maxZ);
        addLine(minX, minY, maxZ, minX, maxY, maxZ);
    }

    /**
     * Picks one face from the normal, in the order +X, −X, −Y, +Z, −Z. Anything else, including +Y
     * or a zero normal, gives the top face.
     */
    private FacePlane outlineFacePlane(int x, int y, int z, int normalX, int normalY, int normalZ, float padding) {
        float minX = ElroLia.blockToWorld(x);
        float minY = ElroLia.blockToWorld(y);
        float minZ = ElroLia.blockToWorld(z);
        float maxX = ElroLia.blockToWorld(x + 1);
        float maxY = ElroLia.blockToWorld(y + 1);
        float maxZ = ElroLia.blockToWorld(z + 1);
        // The u and v vectors get this length, with the origin pushed out by padding on every
        // axis. Padding is added on both ends, so the square overhangs the face by padding on each
        // side.
        float scale = 2.0f + padding * 2.0f;

        if (normalX > 0) {
            return new FacePlane(maxX + padding, minY - padding, minZ - padding, 0.0f, 0.0f, scale, 0.0f, scale, 0.0f);
        }
        if (normalX < 0) {
            return new FacePlane(minX - padding, minY - padding, minZ - padding, 0.0f, 0.0f, scale, 0.0f, scale, 0.0f);
        }
        // The bottom face spans X and Z; its origin is lowered by padding below minY.
        if (normalY < 0) {
            return new FacePlane(minX - padding, minY - padding, minZ - padding, scale, 0.0f, 0.0f, 0.0f, 0.0f, scale);
        }
        if (normalZ > 0) {
            return new FacePlane(minX - padding, minY - padding, maxZ + padding, scale, 0.0f, 0.0f, 0.0f, scale, 0.0f);
        }
        if (normalZ < 0) {
            return new FacePlane(minX - padding, minY - padding, minZ - padding, scale, 0.0f, 0.0f, 0.0f, scale, 0.0f);
        }
        // The top face is the fallback; its plane is raised by padding above maxY.
        return new FacePlane(minX - padding, maxY + padding, minZ - padding, scale, 0.0f, 0.0f, 0.0f, 0.0f, scale);
    }

    /**
     * Same face choice and order as outlineFacePlane, but not enlarged. The plane is moved off the
     * face by a fixed 0.008 so the triangles clear the surface.
     */
    private FacePlane crackFacePlane(int x, int y, int z, int normalX, int normalY, int normalZ, float padding) {
        float offset = 0.008f;
        float minX = ElroLia.blockToWorld(x);
        float minY = ElroLia.blockToWorld(y);
        float minZ = ElroLia.blockToWorld(z);
        float maxX = ElroLia.blockToWorld(x + 1);
        float maxY = ElroLia.blockToWorld(y + 1);
        float maxZ = ElroLia.blockToWorld(z + 1);
        float size = ElroLia.BLOCK_SIZE;

        if (normalX > 0) {
            return new FacePlane(maxX + offset, minY, minZ, 0.0f, 0.0f, size, 0.0f, size, 0.0f);
        }
        if (normalX < 0) {
            return new FacePlane(minX - offset, minY, minZ, 0.0f, 0.0f, size, 0.0f, size, 0.0f);
        }
        if (normalY < 0) {
            return new FacePlane(minX, minY - offset, minZ, size, 0.0f, 0.0f, 0.0f, 0.0f, size);
        }
        if (normalZ > 0) {
            return new FacePlane(minX, minY, maxZ + offset, size, 0.0f, 0.0f, 0.0f, size, 0.0f);
        }
        if (normalZ < 0) {
            return new FacePlane(minX, minY, minZ - offset, size, 0.0f, 0.0f, 0.0f, size, 0.0f);
        }
        return new FacePlane(minX, maxY + offset, minZ, size, 0.0f, 0.0f, 0.0f, 0.0f, size);
    }

    /**
     * Maps the two face-space points (ua,va) and (ub,vb) through origin + u·s + v·t and adds the
     * result as one line.
     */
    private void addFaceLine(FacePlane face, float ua, float va, float ub, float vb) {
        addLine(
                face.ox() + face.ux() * ua + face.vx() * va,
                face.oy() + face.uy() * ua + face.vy() * va,
                face.oz() + face.uz() * ua + face.vz() * va,
                face.ox() + face.ux() * ub + face.vx() * vb,
                face.oy() + face.uy() * ub + face.vy() * vb,
                face.oz() + face.uz() * ub + face.vz() * vb
        );
    }

    /**
     * Two triangles, (u0,v0)(u1,v0)(u1,v1) and (u0,v0)(u1,v1)(u0,v1), cover the rectangle; they
     * are unindexed, so six vertices each.
     */
    private void addFacePatch(FacePlane face, float u0, float v0, float u1, float v1) {
        addBreakTextureVertex(face, u0, v0);
        addBreakTextureVertex(face, u1, v0);
        addBreakTextureVertex(face, u1, v1);
        addBreakTextureVertex(face, u0, v0);
        addBreakTextureVertex(face, u1, v1);
        addBreakTextureVertex(face, u0, v1);
    }

    /**
     * Same origin + u·s + v·t mapping as addFaceLine, written straight into the crack buffer.
     */
    private void addBreakTextureVertex(FacePlane face, float u, float v) {
        breakTextureBuffer.put(face.ox() + face.ux() * u + face.vx() * v);
        breakTextureBuffer.put(face.oy() + face.uy() * u + face.vy() * v);
        breakTextureBuffer.put(face.oz() + face.uz() * u + face.vz() * v);
    }

    /**
     * An origin corner plus two edge vectors spanning a face. Every face-space coordinate from 0
     * to 1 maps inside the plane.
     */
    private record FacePlane(
            float ox,
            float oy,
            float oz,
            float ux,
            float uy,
            float uz,
            float vx,
            float vy,
            float vz
    ) {
    }

    /**
     * Every line is two vertices in sequence, matching GL_LINES pairing in the draw call.
     */
    private void addLine(float ax, float ay, float az, float bx, float by, float bz) {
        vertexBuffer.put(ax).put(ay).put(az);
        vertexBuffer.put(bx).put(by).put(bz);
    }

    /**
     * Returns min for values below the range and max for values above it.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
