/*
 * Builds a translucent force-wall mesh on the CPU every frame for the east, north and south world
 * boundaries, then draws it in one blended draw call. render clears the shared vertexBuffer, and
 * each wall close enough to the camera is added by addWallIfVisible. That method appends two base
 * layers, ribbons, bands and runes through addSegment, addWallQuad, addWallVertex and addVertex,
 * which map wall-local (u, y) pairs into world positions. The constructor and close need a current
 * GL context. The buffer, VAO and VBO are reused across frames.
 */
package com.elrolia.engine;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.glBlendFunc;
import static org.lwjgl.opengl.GL11.glDepthMask;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glDrawArrays;
import static org.lwjgl.opengl.GL11.glEnable;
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

import java.nio.FloatBuffer;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;

/**
 * Draws a subtle semi-transparent force wall at the east, north and south world boundaries.
 *
 * <p>The wall is generated procedurally each frame from world coordinates and wall-local
 * coordinates rather than from a texture.
 */
public final class MagicWallRenderer implements AutoCloseable {
  // Each vertex is three position floats followed by straight RGBA color floats.
  private static final int FLOATS_PER_VERTEX = 7;
  /**
   * Caps one frame at 4096 vertices, which is 28672 floats. addWallQuad drops any quad that does
   * not fit whole, so at most 682 quads (4092 vertices) are drawn, and anything past that is
   * silently skipped.
   */
  private static final int MAX_VERTICES = 4096;
  /**
   * The drawn section is 576 units long along the wall and centred on the camera. Vertically it
   * spans from 86 below to 148 above the camera, 234 units in all.
   */
  private static final float SECTION_HALF_LENGTH = 288f;
  private static final float SECTION_BELOW_CAMERA = 86f;
  private static final float SECTION_ABOVE_CAMERA = 148f;
  /**
   * Each wall is pushed off its plane toward the camera's side, by 0.0175 for the half offset and
   * 0.035 for the full offset, so the stacked layers do not lie in exactly the same plane.
   */
  private static final float SURFACE_OFFSET = 0.035f;
  private static final Vector3f WHITE_TINT = new Vector3f(1f, 1f, 1f);

  private enum WallAxis { X, Z }

  /**
   * axis is the world axis the plane is fixed on, and coordinate is its fixed value. offsetSign
   * points toward the camera's side of the wall. phase (0, 1.9 or 3.8) shifts each wall's
   * animation so the three walls do not pulse together.
   */
  private record WallPlane(WallAxis axis, float coordinate, float offsetSign, float phase) {
    private static WallPlane east(float cameraX) {
      float wallX = WorldBoundary.eastWallWorldX();
      float offsetSign = cameraX <= wallX ? -1f : 1f;
      return new WallPlane(WallAxis.X, wallX, offsetSign, 0f);
    }

    private static WallPlane north(float cameraZ) {
      float wallZ = WorldBoundary.northWallWorldZ();
      float offsetSign = cameraZ >= wallZ ? 1f : -1f;
      return new WallPlane(WallAxis.Z, wallZ, offsetSign, 1.9f);
    }

    private static WallPlane south(float cameraZ) {
      float wallZ = WorldBoundary.southWallWorldZ();
      float offsetSign = cameraZ <= wallZ ? -1f : 1f;
      return new WallPlane(WallAxis.Z, wallZ, offsetSign, 3.8f);
    }

    private WallPlane atHalfOffset() {
      return new WallPlane(axis, coordinate + offsetSign * SURFACE_OFFSET * 0.5f, offsetSign, phase);
    }

    private WallPlane atOffset() {
      return new WallPlane(axis, coordinate + offsetSign * SURFACE_OFFSET, offsetSign, phase);
    }
  }

  private final int vao;
  private final int vbo;
  private final ShaderProgram shader;
  private final FloatBuffer vertexBuffer;

  /**
   * Sets the VAO layout to match FLOATS_PER_VERTEX. Location 0 reads 3 position floats at byte 0
   * and location 1 reads 4 color floats at byte 12, with a stride of 28 bytes.
   */
  public MagicWallRenderer() {
    vao = glGenVertexArrays();
    vbo = glGenBuffers();
    shader = ShaderProgram.createVertexColorAlpha();
    vertexBuffer = BufferUtils.createFloatBuffer(MAX_VERTICES * FLOATS_PER_VERTEX);

    glBindVertexArray(vao);
    glBindBuffer(GL_ARRAY_BUFFER, vbo);
    int stride = FLOATS_PER_VERTEX * Float.BYTES;
    glVertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0L);
    glEnableVertexAttribArray(0);
    glVertexAttribPointer(1, 4, GL_FLOAT, false, stride, 3L * Float.BYTES);
    glEnableVertexAttribArray(1);
    glBindBuffer(GL_ARRAY_BUFFER, 0);
    glBindVertexArray(0);
  }

  /**
   * A wall contributes geometry only while the camera's distance to it along the wall's normal
   * axis is within the reveal distance. If nothing was written, flip leaves a limit of 0 and the
   * method returns before touching any GL state.
   */
  public void render(Camera camera, Matrix4fc projection, float timeSeconds) {
    vertexBuffer.clear();
    float revealDistance = WorldBoundary.revealDistanceWorld();
    addWallIfVisible(
        WallPlane.east(camera.position().x),
        Math.abs(WorldBoundary.eastWallWorldX() - camera.position().x),
        revealDistance,
        camera,
        timeSeconds
    );
    addWallIfVisible(
        WallPlane.north(camera.position().z),
        Math.abs(camera.position().z - WorldBoundary.northWallWorldZ()),
        revealDistance,
        camera,
        timeSeconds
    );
    addWallIfVisible(
        WallPlane.south(camera.position().z),
        Math.abs(WorldBoundary.southWallWorldZ() - camera.position().z),
        revealDistance,
        camera,
        timeSeconds
    );
    vertexBuffer.flip();
    if (!vertexBuffer.hasRemaining()) {
      return;
    }

    glEnable(GL_BLEND);
    glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    // Depth writes are off so the overlapping translucent layers do not hide one another. They are
    // turned back on after the draw.
    glDepthMask(false);
    shader.bind();
    shader.setMatrix4("uProjection", projection);
    shader.setMatrix4("uView", camera.viewMatrix());
    shader.setVector3("uWorldTint", WHITE_TINT);
    glBindVertexArray(vao);
    glBindBuffer(GL_ARRAY_BUFFER, vbo);
    // The whole buffer is uploaded again every frame, and the vertex count is the written float
    // count divided by 7.
    glBufferData(GL_ARRAY_BUFFER, vertexBuffer, GL_DYNAMIC_DRAW);
    glDrawArrays(GL_TRIANGLES, 0, vertexBuffer.limit() / FLOATS_PER_VERTEX);
    glBindBuffer(GL_ARRAY_BUFFER, 0);
    glBindVertexArray(0);
    shader.unbind();
    glDepthMask(true);
    glDisable(GL_BLEND);
  }

  @Override
  public void close() {
    shader.close();
    glDeleteBuffers(vbo);
    glDeleteVertexArrays(vao);
  }

  private void addWallIfVisible(
      WallPlane wall, float distanceToWall, float revealDistance, Camera camera, float timeSeconds) {
    if (distanceToWall > revealDistance) {
      return;
    }
    // proximity is 1 at the wall and 0 at the reveal distance. For example, at half the distance
    // smoothstep(0.5) gives 0.5, so alpha = 0.08 + 0.5 × 0.34 = 0.25; at the wall alpha is 0.42.
    float proximity = 1f - distanceToWall / revealDistance;
    float alpha = 0.08f + smoothstep(proximity) * 0.34f;
    float yMin = camera.position().y - SECTION_BELOW_CAMERA;
    float yMax = camera.position().y + SECTION_ABOVE_CAMERA;
    // X-facing walls are parameterized by Z; Z-facing walls are parameterized by X.
    float centerU = wall.axis() == WallAxis.X ? camera.position().z : camera.position().x;
    float minU = centerU - SECTION_HALF_LENGTH;
    float maxU = centerU + SECTION_HALF_LENGTH;
    // North and south sections are cut off at the east wall's X so they do not run past the east
    // boundary.
    if (wall.axis() == WallAxis.Z) {
      maxU = Math.min(maxU, WorldBoundary.eastWallWorldX());
    }
    // shimmer oscillates between 0.56 and 1.0.
    float shimmer = 0.78f + (float) Math.sin(timeSeconds * 2.1f + wall.phase()) * 0.22f;

    // Two base sheets: a cyan one at the half offset and a violet one, scaled by shimmer, at the
    // full offset.
    addWallQuad(wall.atHalfOffset(), minU, yMin, maxU, yMin, maxU, yMax, minU, yMax,
        0.10f, 0.85f, 1.00f, alpha * 0.34f);
    addWallQuad(wall.atOffset(), minU, yMin, maxU, yMin, maxU, yMax, minU, yMax,
        0.42f, 0.20f, 1.00f, alpha * 0.10f * shimmer);
    addRibbons(wall, minU, maxU, yMin, yMax, alpha, timeSeconds);
    addRunes(wall, minU, maxU, yMin, yMax, alpha, timeSeconds);
  }

  /**
   * Vertical ribbons sit on world multiples of 16, so they stay fixed in place as the camera
   * moves. For example, with minU = -37 the loop starts at -48, skips it, and draws the first
   * ribbon at -32. Each ribbon's half-width varies between 0.20 and 0.36.
   */
  private void addRibbons(
      WallPlane wall, float minU, float maxU, float yMin, float yMax, float alpha, float timeSeconds) {
    float spacing = 16f;
    float first = (float) Math.floor(minU / spacing) * spacing;
    for (float u = first; u <= maxU; u += spacing) {
      if (u < minU) {
        continue;
      }
      float phase = timeSeconds * 1.8f + u * 0.071f + wall.phase();
      float ribbonAlpha = alpha * (0.16f + (float) Math.sin(phase) * 0.055f);
      float width = 0.20f + smoothstep((float) Math.sin(phase * 0.63f) * 0.5f + 0.5f) * 0.16f;
      addWallQuad(wall.atOffset(), u - width, yMin, u + width, yMin, u + width, yMax, u - width, yMax,
          0.72f, 0.96f, 1.00f, ribbonAlpha);
    }
    // Horizontal bands sit every 14 units in y. Each band tilts by ±0.32 at its ends as its wave
    // swings, and its alpha rises only while the wave is positive.
    float bandSpacing = 14f;
    float firstBand = (float) Math.floor(yMin / bandSpacing) * bandSpacing;
    for (float y = firstBand; y <= yMax; y += bandSpacing) {
      if (y < yMin) {
        continue;
      }
      float phase = timeSeconds * 2.4f + y * 0.110f + wall.phase();
      float wave = (float) Math.sin(phase);
      float bandAlpha = alpha * (0.10f + Math.max(0f, wave) * 0.08f);
      addSegment(wall.atOffset(), minU, y + wave * 0.32f, maxU, y - wave * 0.32f,
          0.09f, 0.38f, 0.86f, 1.00f, bandAlpha);
    }
  }

  /**
   * Draws a diamond every 38 units from four segments. The height of each column depends only on
   * u, so each rune keeps its place. With the standard 234-unit span, it falls between yMin + 18
   * and yMin + 216. The diamond's size ranges from 1.8 to 3.2.
   */
  private void addRunes(
      WallPlane wall, float minU, float maxU, float yMin, float yMax, float alpha, float timeSeconds) {
    float spacing = 38f;
    float first = (float) Math.floor(minU / spacing) * spacing;
    for (float u = first; u <= maxU; u += spacing) {
      if (u < minU) {
        continue;
      }
      float y = yMin + 18f + positiveWave(u * 0.039f + wall.phase()) * Math.max(8f, (yMax - yMin) - 36f);
      float pulse = 0.55f + positiveWave(timeSeconds * 2.0f + u * 0.050f) * 0.45f;
      float runeAlpha = alpha * 0.23f * pulse;
      float size = 1.80f + positiveWave(u * 0.17f) * 1.40f;
      addSegment(wall.atOffset(), u - size, y, u, y + size, 0.10f, 0.95f, 0.76f, 1.00f, runeAlpha);
      addSegment(wall.atOffset(), u, y + size, u + size, y, 0.10f, 0.95f, 0.76f, 1.00f, runeAlpha);
      addSegment(wall.atOffset(), u + size, y, u, y - size, 0.10f, 0.95f, 0.76f, 1.00f, runeAlpha);
      addSegment(wall.atOffset(), u, y - size, u - size, y, 0.10f, 0.95f, 0.76f, 1.00f, runeAlpha);
    }
  }

  /**
   * Turns a line into a quad by offsetting both ends along the unit perpendicular (-dy, du). For
   * example, (0,0)→(2,0) with thickness 0.1 gives edges at y = 0.05 and y = -0.05. Near-zero
   * lengths are skipped so the division stays defined.
   */
  private void addSegment(
      WallPlane wall, float u1, float y1, float u2, float y2, float thickness, float red, float green, float blue, float alpha) {
    float du = u2 - u1;
    float dy = y2 - y1;
    float length = (float) Math.sqrt(du * du + dy * dy);
    if (length <= 0.0001f) {
      return;
    }
    float half = thickness * 0.5f;
    float offsetU = -dy / length * half;
    float offsetY = du / length * half;
    addWallQuad(wall, u1 + offsetU, y1 + offsetY, u2 + offsetU, y2 + offsetY,
        u2 - offsetU, y2 - offsetY, u1 - offsetU, y1 - offsetY, red, green, blue, alpha);
  }

  /**
   * The quad becomes triangles 1-2-3 and 1-3-4. The 42-float check keeps the quad all or nothing,
   * so no partial triangle is left behind.
   */
  private void addWallQuad(
      WallPlane wall, float u1, float y1, float u2, float y2, float u3, float y3, float u4, float y4,
      float red, float green, float blue, float alpha) {
    if (vertexBuffer.remaining() < FLOATS_PER_VERTEX * 6) {
      return;
    }
    addWallVertex(wall, u1, y1, red, green, blue, alpha);
    addWallVertex(wall, u2, y2, red, green, blue, alpha);
    addWallVertex(wall, u3, y3, red, green, blue, alpha);
    addWallVertex(wall, u1, y1, red, green, blue, alpha);
    addWallVertex(wall, u3, y3, red, green, blue, alpha);
    addWallVertex(wall, u4, y4, red, green, blue, alpha);
  }

  private void addWallVertex(
      WallPlane wall, float u, float y, float red, float green, float blue, float alpha) {
    // On X-fixed walls, u becomes world Z; on Z-fixed walls, u becomes world X.
    if (wall.axis() == WallAxis.X) {
      addVertex(wall.coordinate(), y, u, red, green, blue, alpha);
    } else {
      addVertex(u, y, wall.coordinate(), red, green, blue, alpha);
    }
  }

  private void addVertex(float x, float y, float z, float red, float green, float blue, float alpha) {
    vertexBuffer.put(x).put(y).put(z).put(red).put(green).put(blue).put(alpha);
  }

  /**
   * Clamps to [0,1] and applies 3t² − 2t³; for example, 0.25 gives 0.15625 and 0.5 gives 0.5.
   */
  private static float smoothstep(float value) {
    float clamped = Math.max(0f, Math.min(1f, value));
    return clamped * clamped * (3f - 2f * clamped);
  }

  /**
   * Maps sine from [-1,1] into [0,1].
   */
  private static float positiveWave(float value) {
    return (float) Math.sin(value) * 0.5f + 0.5f;
  }
}
