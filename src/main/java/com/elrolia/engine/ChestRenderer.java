/*
 * Rebuilds, on every render call, a triangle mesh of the chest blocks within 96 blocks of the
 * camera on X and Z, uploads it to one dynamic buffer and draws it in a single call. render stores
 * the world and the opened chest's coordinates and start time in fields, then walks the world's
 * nearby block overrides; each callback filters to chests and appends boxes through addBox or
 * addRotatedBoxAroundHinge, which emit each quad as two triangles into a growable FloatBuffer.
 * Only the chest at the open coordinates animates its lid, eased with smoothstep over the time
 * since opening.
 */
package com.elrolia.engine;

import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.glDrawArrays;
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

import com.elrolia.world.ElroLia;

import java.nio.FloatBuffer;

import org.joml.Matrix4fc;
import org.lwjgl.BufferUtils;

public final class ChestRenderer implements AutoCloseable {
  /**
   * Position, normal and color, three floats each, matching attributes 0, 1 and 2; a quad emits 6
   * vertices or 54 floats, a box 324.
   */
  private static final int FLOATS_PER_VERTEX = 9;
  private static final int RENDER_RADIUS_BLOCKS = 96;
  private static final int ESTIMATED_FLOATS_PER_CHEST = 6_480;
  private static final float OPEN_SECONDS = 0.34f;
  private static final float MAX_LID_ANGLE_RADIANS = (float) Math.toRadians(72.0);

  private final int vao;
  private final int vbo;
  private final ShaderProgram shader;
  /**
   * Starts sized for eight chests of the estimate; ensureRemainingCapacity replaces it with a
   * larger buffer when full, and the grown size is kept across frames.
   */
  private FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(ESTIMATED_FLOATS_PER_CHEST * 8);
  /**
   * Set only while render walks the world, because addChestIfPresent reads it from the callback;
   * render clears it afterwards.
   */
  private ElroLia world;
  private int openX;
  private int openY;
  private int openZ;
  /**
   * Negative means no chest is opening, and openProgress then returns 0 for every chest.
   */
  private double openStartedAtSeconds;
  private float renderTimeSeconds;

  public ChestRenderer() {
    vao = glGenVertexArrays();
    vbo = glGenBuffers();
    shader = ShaderProgram.createBasic();

    // The attribute pointers are recorded into the VAO with the VBO bound here, so drawing needs
    // only the VAO bound; the VBO is bound again in render only to refill it.
    glBindVertexArray(vao);
    glBindBuffer(GL_ARRAY_BUFFER, vbo);

    // Stride 36 bytes; offsets 0, 12 and 24 bytes select position, normal and color.
    int stride = FLOATS_PER_VERTEX * Float.BYTES;
    glVertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0L);
    glEnableVertexAttribArray(0);
    glVertexAttribPointer(1, 3, GL_FLOAT, false, stride, 3L * Float.BYTES);
    glEnableVertexAttribArray(1);
    glVertexAttribPointer(2, 3, GL_FLOAT, false, stride, 6L * Float.BYTES);
    glEnableVertexAttribArray(2);

    glBindBuffer(GL_ARRAY_BUFFER, 0);
    glBindVertexArray(0);
  }

  public void render(
      ElroLia world,
      Camera camera,
      Matrix4fc projection,
      DayNightCycle.State skyState,
      float timeSeconds,
      int openX,
      int openY,
      int openZ,
      double openStartedAtSeconds,
      boolean hasOpenChest) {
    this.world = world;
    this.openX = openX;
    this.openY = openY;
    this.openZ = openZ;
    // The -1 sentinel replaces the start time when no chest is open, so leftover openX/openY/openZ
    // values animate nothing.
    this.openStartedAtSeconds = hasOpenChest ? openStartedAtSeconds : -1.0;
    this.renderTimeSeconds = timeSeconds;

    // Only X and Z of the position set the area, so the eye's vertical offset has no effect.
    int centerX = ElroLia.worldToBlock(camera.position().x);
    int centerZ = ElroLia.worldToBlock(camera.position().z);

    // clear resets position to 0 and limit to capacity, dropping last frame's vertices before the
    // callbacks append new ones.
    vertexBuffer.clear();
    world.forEachBlockOverrideNearArea(
        centerX - RENDER_RADIUS_BLOCKS,
        centerZ - RENDER_RADIUS_BLOCKS,
        centerX + RENDER_RADIUS_BLOCKS,
        centerZ + RENDER_RADIUS_BLOCKS,
        this::addChestIfPresent);
    // flip sets the limit to the floats written, which is what glBufferData uploads and what the
    // vertex count is derived from.
    vertexBuffer.flip();
    this.world = null;

    // With no chest in range nothing is bound, uploaded or drawn.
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
    shader.setFloat("uTexelNoise", 1f);
    shader.setInt("uRemovedMaskCount", 0);

    glBindVertexArray(vao);
    glBindBuffer(GL_ARRAY_BUFFER, vbo);
    // The whole buffer is re-specified each frame because the mesh, including the moving lid, is
    // rebuilt every call.
    glBufferData(GL_ARRAY_BUFFER, vertexBuffer, GL_DYNAMIC_DRAW);
    // Vertex count is floats divided by nine, e.g. 2916 floats give 324 vertices.
    glDrawArrays(GL_TRIANGLES, 0, vertexBuffer.limit() / FLOATS_PER_VERTEX);
    glBindBuffer(GL_ARRAY_BUFFER, 0);
    glBindVertexArray(0);
    shader.unbind();
  }

  @Override
  public void close() {
    shader.close();
    glDeleteBuffers(vbo);
    glDeleteVertexArrays(vao);
  }

  private void addChestIfPresent(int x, int y, int z) {
    // The callback can report positions holding other blocks; only chests produce geometry.
    if (world.blockAt(x, y, z) != ElroLia.Block.CHEST) {
      return;
    }

    addChest(x, y, z, openProgress(x, y, z));
  }

  private float openProgress(int x, int y, int z) {
    // Only the chest whose coordinates match the opened position animates; all others stay shut.
    if (openStartedAtSeconds < 0.0 || x != openX || y != openY || z != openZ) {
      return 0f;
    }

    // Elapsed time over 0.34 seconds, clamped so a start in the future stays closed and a
    // long-open chest stays fully open, then eased by smoothstep. Example: 0.085 s gives raw 0.25
    // and progress 0.0625 * 2.5 = 0.15625; 0.17 s gives 0.5.
    float raw = (float) ((renderTimeSeconds - openStartedAtSeconds) / OPEN_SECONDS);
    raw = Math.max(0f, Math.min(1f, raw));
    return raw * raw * (3f - 2f * raw);
  }

  private void addChest(int x, int y, int z, float openProgress) {
    // Every offset below is a fraction times this scale; ChestOrientation receives the same value
    // so its hinge and latch line up with these boxes.
    float scale = 2f;
    float x0 = ElroLia.blockToWorld(x);
    float x1 = ElroLia.blockToWorld(x + 1);
    float y0 = ElroLia.blockToWorld(y);
    float z0 = ElroLia.blockToWorld(z);
    float z1 = ElroLia.blockToWorld(z + 1);
    // The masked sum is 0..7 even for negative coordinates, so variation runs from -0.036 to
    // 0.048. Example x 1, y 0, z 0: 37 & 7 = 5, minus 3 is 2, variation 0.024.
    float variation = (((x * 37 + z * 17 + y * 11) & 7) - 3) * 0.012f;

    float[] body = {0.52f + variation, 0.34f + variation, 0.15f + variation};
    float[] lid = {0.60f + variation, 0.41f + variation, 0.19f + variation};
    float[] band = {0.30f + variation, 0.19f + variation, 0.08f + variation};
    // The latch takes no variation, so every latch has the same color.
    float[] latch = {0.82f, 0.70f, 0.30f};
    float[] interior = {0.08f + variation * 0.25f, 0.045f + variation * 0.15f, 0.022f + variation * 0.1f};

    float inset = 0.06f * scale;
    // The lid starts where the body ends, 0.62 * scale = 1.24 above the base, and is 0.26 * scale
    // = 0.52 tall.
    float lidBottom = y0 + 0.62f * scale;
    float lidTop = y0 + 0.88f * scale;

    addBox(x0 + inset, y0, z0 + inset, x1 - inset, lidBottom, z1 - inset, body);
    float interiorInset = 0.10f * scale;
    float rim = 0.026f * scale;
    // Thin dark panel just above the body's top and inside the rim, visible once the lid swings
    // up.
    addBox(
        x0 + interiorInset,
        lidBottom + 0.008f * scale,
        z0 + interiorInset,
        x1 - interiorInset,
        lidBottom + 0.030f * scale,
        z1 - interiorInset,
        interior);

    // Four rim strips frame the interior panel: front and back span the full width, left and right
    // fill the gap between them along Z.
    addBox(x0 + inset, lidBottom, z0 + inset, x1 - inset, lidBottom + rim, z0 + interiorInset, band);
    addBox(
        x0 + inset,
        lidBottom,
        z1 - interiorInset,
        x1 - inset,
        lidBottom + rim,
        z1 - inset,
        band);
    addBox(
        x0 + inset,
        lidBottom,
        z0 + interiorInset,
        x0 + interiorInset,
        lidBottom + rim,
        z1 - interiorInset,
        band);
    addBox(
        x1 - interiorInset,
        lidBottom,
        z0 + interiorInset,
        x1 - inset,
        lidBottom + rim,
        z1 - interiorInset,
        band);

    // The lid overhangs the body by lidExpand on every side; its back edge lz1 equals
    // ChestOrientation's hingeZ and pivotY is lidBottom, so it turns about its own rear bottom
    // edge.
    float lidExpand = 0.012f * scale;
    float lx0 = x0 + inset - lidExpand;
    float lx1 = x1 - inset + lidExpand;
    float lz0 = z0 + inset - lidExpand;
    float lz1 = z1 - inset + lidExpand;
    ChestOrientation.Geometry orientation =
        ChestOrientation.geometry(z0, z1, scale, openProgress, MAX_LID_ANGLE_RADIANS);
    float angle = orientation.lidAngleRadians();

    addRotatedBoxAroundHinge(
        lx0, lidBottom, lz0, lx1, lidTop, lz1, lidBottom, orientation.hingeZ(), angle, lid);

    float bandHalf = 0.035f * scale;
    // Band straddling the lid seam, rotated with the lid so it travels with it.
    addRotatedBoxAroundHinge(
        x0 + inset - 0.018f * scale,
        lidBottom - bandHalf,
        z0 + inset - 0.018f * scale,
        x1 - inset + 0.018f * scale,
        lidBottom + bandHalf,
        z1 - inset + 0.018f * scale,
        lidBottom,
        orientation.hingeZ(),
        angle,
        band);

    float latchHalf = 0.055f * scale;
    float latchCenterX = (x0 + x1) * 0.5f;
    // The latch reaches 0.10 * scale above and below the seam in front of the body and rotates
    // with the lid, lifting away as the chest opens.
    addRotatedBoxAroundHinge(
        latchCenterX - latchHalf,
        lidBottom - 0.10f * scale,
        orientation.latchMinimumZ(),
        latchCenterX + latchHalf,
        lidBottom + 0.10f * scale,
        orientation.latchMaximumZ(),
        lidBottom,
        orientation.hingeZ(),
        angle,
        latch);
  }

  private void addRotatedBoxAroundHinge(
      float x0,
      float y0,
      float z0,
      float x1,
      float y1,
      float z1,
      float pivotY,
      float pivotZ,
      float angle,
      float[] color) {
    // At angle 0 the rotated geometry equals the axis-aligned box, so the cheaper path is used.
    if (Math.abs(angle) <= 0.0001f) {
      addBox(x0, y0, z0, x1, y1, z1, color);
      return;
    }

    // Each corner is rotated about the line parallel to X through (pivotY, pivotZ); faces keep the
    // same corner order as addBox.
    float sin = (float) Math.sin(angle);
    float cos = (float) Math.cos(angle);
    float[] p000 = rotated(x0, y0, z0, pivotY, pivotZ, sin, cos);
    float[] p100 = rotated(x1, y0, z0, pivotY, pivotZ, sin, cos);
    float[] p110 = rotated(x1, y1, z0, pivotY, pivotZ, sin, cos);
    float[] p010 = rotated(x0, y1, z0, pivotY, pivotZ, sin, cos);
    float[] p001 = rotated(x0, y0, z1, pivotY, pivotZ, sin, cos);
    float[] p101 = rotated(x1, y0, z1, pivotY, pivotZ, sin, cos);
    float[] p111 = rotated(x1, y1, z1, pivotY, pivotZ, sin, cos);
    float[] p011 = rotated(x0, y1, z1, pivotY, pivotZ, sin, cos);

    addQuad(p100, p110, p111, p101, 1f, 0f, 0f, color);
    addQuad(p000, p001, p011, p010, -1f, 0f, 0f, color);
    // Normals rotate too: top (0, 1, 0) becomes (0, cos, sin) and front (0, 0, -1) becomes (0,
    // sin, -cos); a rotation about X leaves the X faces' normals unchanged.
    addQuad(
        p010,
        p011,
        p111,
        p110,
        0f,
        cos,
        sin,
        lighten(color, 1.08f));
    addQuad(
        p000,
        p100,
        p101,
        p001,
        0f,
        -cos,
        -sin,
        darken(color, 0.70f));
    addQuad(p001, p101, p111, p011, 0f, -sin, cos, color);
    addQuad(p000, p010, p110, p100, 0f, sin, -cos, color);
  }

  private float[] rotated(float x, float y, float z, float pivotY, float pivotZ, float sin, float cos) {
    float dy = y - pivotY;
    float dz = z - pivotZ;
    // With a positive angle, points in front of the hinge rise. Example: dy 0, dz -1, angle 90
    // degrees gives y = pivotY + 1, z = pivotZ.
    return new float[] {x, pivotY + dy * cos - dz * sin, pivotZ + dy * sin + dz * cos};
  }

  private void addBox(float x0, float y0, float z0, float x1, float y1, float z1, float[] color) {
    // Top faces are lightened 8 percent, capped at 1, and bottom faces darkened to 70 percent;
    // side faces keep the base color.
    float[] top = lighten(color, 1.08f);
    float[] bottom = darken(color, 0.70f);

    addQuad(x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1f, 0f, 0f, color);
    addQuad(x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1f, 0f, 0f, color);
    addQuad(x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0f, 1f, 0f, top);
    addQuad(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0f, -1f, 0f, bottom);
    addQuad(x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0f, 0f, 1f, color);
    addQuad(x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0f, 0f, -1f, color);
  }

  private float[] lighten(float[] color, float factor) {
    return new float[] {
      Math.min(1f, color[0] * factor), Math.min(1f, color[1] * factor), Math.min(1f, color[2] * factor)
    };
  }

  private float[] darken(float[] color, float factor) {
    return new float[] {color[0] * factor, color[1] * factor, color[2] * factor};
  }

  private void addQuad(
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
      float[] color) {
    // Each quad becomes triangles a-b-c and a-c-d, so the four corners must be given in order
    // around the face.
    addVertex(ax, ay, az, nx, ny, nz, color);
    addVertex(bx, by, bz, nx, ny, nz, color);
    addVertex(cx, cy, cz, nx, ny, nz, color);

    addVertex(ax, ay, az, nx, ny, nz, color);
    addVertex(cx, cy, cz, nx, ny, nz, color);
    addVertex(dx, dy, dz, nx, ny, nz, color);
  }

  private void addQuad(
      float[] a, float[] b, float[] c, float[] d, float nx, float ny, float nz, float[] color) {
    addVertex(a, nx, ny, nz, color);
    addVertex(b, nx, ny, nz, color);
    addVertex(c, nx, ny, nz, color);

    addVertex(a, nx, ny, nz, color);
    addVertex(c, nx, ny, nz, color);
    addVertex(d, nx, ny, nz, color);
  }

  private void addVertex(float[] position, float nx, float ny, float nz, float[] color) {
    addVertex(position[0], position[1], position[2], nx, ny, nz, color);
  }

  private void addVertex(
      float x,
      float y,
      float z,
      float nx,
      float ny,
      float nz,
      float[] color) {
    // Checked before every vertex so a put never runs past the buffer's end.
    ensureRemainingCapacity(FLOATS_PER_VERTEX);
    vertexBuffer.put(x).put(y).put(z);
    vertexBuffer.put(nx).put(ny).put(nz);
    vertexBuffer.put(color[0]).put(color[1]).put(color[2]);
  }

  private void ensureRemainingCapacity(int floats) {
    // Capacity rather than limit is compared; after clear() in render, and in a newly grown
    // buffer, the two are equal.
    int required = vertexBuffer.position() + floats;
    if (vertexBuffer.capacity() >= required) {
      return;
    }

    // Grows to at least double, e.g. 51,840 floats become 103,680.
    int newCapacity = Math.max(required, vertexBuffer.capacity() * 2);
    FloatBuffer resized = BufferUtils.createFloatBuffer(newCapacity);
    // flip then put copies the floats written so far, leaving the new buffer's position where
    // writing stopped.
    vertexBuffer.flip();
    resized.put(vertexBuffer);
    vertexBuffer = resized;
  }
}
