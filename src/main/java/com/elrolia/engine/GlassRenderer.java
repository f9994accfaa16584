/*
 * Rebuilds one vertex buffer of translucent geometry around the camera and draws it as triangles.
 * rebuild walks block overrides in a square region centred on the camera's block. It turns each
 * glass block into an inset cube and each window block into one or two thin slabs chosen from its
 * neighbour connections, then uploads the whole array. Every box becomes six quads, and each quad
 * becomes six vertices carrying position, face normal and a fixed tint. The vertex array and
 * buffer are created on the first non-empty upload and reused after that; render draws what the
 * last rebuild uploaded, and close deletes them.
 */
package com.elrolia.engine;

import com.elrolia.world.ElroLia;
import com.elrolia.world.WindowGeometry;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Builds and draws the translucent glass and window-glass boxes. */
public final class GlassRenderer implements AutoCloseable {
  /**
   * Three position, three normal and three tint floats per vertex; the byte offsets 0, 12 and 24
   * in upload depend on this order.
   */
  private static final int FLOATS_PER_VERTEX = 9;
  private static final float[] TINT = {0.70F, 0.85F, 0.95F};

  /**
   * Half-width, in blocks, of the square region around the camera's block that rebuild scans.
   */
  private static final int REGION_RADIUS_BLOCKS = 176;

  /**
   * Fraction of a block trimmed from each face of a glass cube, so the cube spans 1 - 2 * 0.06 =
   * 0.88 of a block on each axis.
   */
  private static final float GLASS_INSET = 0.06F;
  /**
   * A pane slab is twice this, 0.08 of a block, thick.
   */
  private static final float PANE_HALF = 0.04F;

  private int vao;
  private int vbo;
  private int vertexCount;
  /**
   * Staging array that grows by doubling; length counts the floats in use, not the capacity, and
   * 4096 floats hold 455 whole vertices.
   */
  private float[] data = new float[4096];
  private int length;

  public void rebuild(ElroLia world, float cameraX, float cameraZ) {
    // Rewinding length makes the rebuild overwrite the previous floats instead of appending to
    // them, while the array keeps its grown capacity.
    length = 0;
    int camX = ElroLia.worldToBlock(cameraX);
    int camZ = ElroLia.worldToBlock(cameraZ);
    world.forEachBlockOverrideNearArea(
        camX - REGION_RADIUS_BLOCKS,
        camZ - REGION_RADIUS_BLOCKS,
        camX + REGION_RADIUS_BLOCKS,
        camZ + REGION_RADIUS_BLOCKS,
        (x, y, z) -> {
          // Only GLASS and WINDOW blocks emit geometry; every other override is skipped.
          var block = world.blockAt(x, y, z);
          if (block == ElroLia.Block.GLASS) emitGlassCube(x, y, z);
          else if (block == ElroLia.Block.WINDOW) emitWindowPanes(world, x, y, z);
        });
    // An empty rebuild still sets vertexCount to zero here, so render stops drawing the old buffer
    // even though it is not freed.
    upload();
  }

  private void emitGlassCube(int bx, int by, int bz) {
    float blockSize = ElroLia.BLOCK_SIZE;
    float inset = GLASS_INSET * blockSize;
    float x0 = ElroLia.blockToWorld(bx) + inset;
    float y0 = ElroLia.blockToWorld(by) + inset;
    float z0 = ElroLia.blockToWorld(bz) + inset;
    float x1 = ElroLia.blockToWorld(bx + 1) - inset;
    float y1 = ElroLia.blockToWorld(by + 1) - inset;
    float z1 = ElroLia.blockToWorld(bz + 1) - inset;
    addBox(x0, y0, z0, x1, y1, z1);
  }

  private void emitWindowPanes(ElroLia world, int bx, int by, int bz) {
    float blockSize = ElroLia.BLOCK_SIZE;
    float paneHalfWidth = PANE_HALF * blockSize;
    float x0 = ElroLia.blockToWorld(bx);
    float y0 = ElroLia.blockToWorld(by);
    float z0 = ElroLia.blockToWorld(bz);
    float x1 = x0 + blockSize;
    float y1 = y0 + blockSize;
    float z1 = z0 + blockSize;
    float cx = x0 + 0.5F * blockSize;
    float cz = z0 + 0.5F * blockSize;

    // The code reads the four flags in the order +X, -X, +Z, -Z.
    boolean[] connections = WindowGeometry.connectionFlags(world, bx, by, bz);
    boolean px = connections[0], nx = connections[1], pz = connections[2], nz = connections[3];

    // A pane connected on only one side is a short stub from the centre toward that neighbour.
    if (pz || nz) {
      // With only pz set, the slab runs from the centre to the +Z face; with both set, it spans
      // the whole block.
      float zLo = nz ? z0 : cz;
      float zHi = pz ? z1 : cz;
      addBox(cx - paneHalfWidth, y0, zLo, cx + paneHalfWidth, y1, zHi);
    }
    // A block connected on both axes gets two crossing slabs, and a block with no connections
    // emits nothing.
    if (px || nx) {
      float xLo = nx ? x0 : cx;
      float xHi = px ? x1 : cx;
      addBox(xLo, y0, cz - paneHalfWidth, xHi, y1, cz + paneHalfWidth);
    }
  }

  private void addBox(float x0, float y0, float z0, float x1, float y1, float z1) {
    addQuad(x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0);  // +X
    addQuad(x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, -1, 0, 0); // -X
    addQuad(x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0);  // +Y
    addQuad(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0); // -Y
    addQuad(x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, 0, 0, 1);  // +Z
    addQuad(x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1); // -Z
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
      float nz) {
    // Splits the quad a, b, c, d into triangles abc and acd, so every quad costs six vertices and
    // 54 floats.
    addVertex(ax, ay, az, nx, ny, nz);
    addVertex(bx, by, bz, nx, ny, nz);
    addVertex(cx, cy, cz, nx, ny, nz);
    addVertex(ax, ay, az, nx, ny, nz);
    addVertex(cx, cy, cz, nx, ny, nz);
    addVertex(dx, dy, dz, nx, ny, nz);
  }

  private void addVertex(float x, float y, float z, float nx, float ny, float nz) {
    // The check makes sure nine more floats fit before any is written; because 4096 is not a
    // multiple of nine, comparing against length + 9 is needed.
    if (length + FLOATS_PER_VERTEX > data.length) {
      float[] grown = new float[data.length * 2];
      System.arraycopy(data, 0, grown, 0, length);
      data = grown;
    }
    data[length++] = x;
    data[length++] = y;
    data[length++] = z;
    data[length++] = nx;
    data[length++] = ny;
    data[length++] = nz;
    data[length++] = TINT[0];
    data[length++] = TINT[1];
    data[length++] = TINT[2];
  }

  private void upload() {
    vertexCount = length / FLOATS_PER_VERTEX;
    // Skips all GL work when nothing was emitted, which also avoids creating handles for an empty
    // region.
    if (vertexCount == 0) return;
    // Zero marks handles that have not been created; the vertex array and the buffer are always
    // created and deleted together.
    if (vao == 0) {
      vao = GL30.glGenVertexArrays();
      vbo = GL15.glGenBuffers();
    }
    GL30.glBindVertexArray(vao);
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
    // LWJGL needs a direct buffer here; flip sets the limit to length so only the used floats are
    // sent.
    FloatBuffer buffer = BufferUtils.createFloatBuffer(length);
    buffer.put(data, 0, length);
    buffer.flip();
    // Each rebuild replaces the whole buffer store, hence the dynamic usage hint.
    GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer, GL15.GL_DYNAMIC_DRAW);
    int stride = FLOATS_PER_VERTEX * Float.BYTES;
    // Position, normal and tint are bound to attribute locations 0, 1 and 2, each three floats at
    // the shared 36-byte stride.
    GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
    GL20.glEnableVertexAttribArray(0);
    GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, stride, 12L);
    GL20.glEnableVertexAttribArray(1);
    GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, stride, 24L);
    GL20.glEnableVertexAttribArray(2);
    // The vertex array keeps the attribute pointers after the array buffer is unbound.
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    GL30.glBindVertexArray(0);
  }

  /** Draws the translucent panes. */
  public void render() {
    if (vertexCount == 0) return;
    GL30.glBindVertexArray(vao);
    GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexCount);
    GL30.glBindVertexArray(0);
  }

  @Override
  public void close() {
    // Resetting the handles to zero makes a second close do nothing and lets a later upload create
    // fresh handles.
    if (vao != 0) {
      GL15.glDeleteBuffers(vbo);
      GL30.glDeleteVertexArrays(vao);
      vao = 0;
      vbo = 0;
    }
    vertexCount = 0;
  }
}
