/*
 * Draws every smoke puff in a single draw call. Each render refills one float buffer with seven
 * cubes per puff, where each cube is 36 vertices of position plus RGBA, then uploads the buffer
 * and draws it with alpha blending. Each cube's placement, grey level and size come from a
 * deterministic hash of the puff's seed, the cube index and a salt, so a puff keeps the same shape
 * every frame. The puff's age fraction drives how far it spreads, how high it rises, how large its
 * cubes are and how much it fades. The buffer grows when needed and never shrinks.
 */
package com.elrolia.engine;

import com.elrolia.entity.SmokePuff;

import java.nio.FloatBuffer;
import java.util.List;

import org.joml.Matrix4fc;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Draws grey smoke puffs as clusters of shaded cubes.
 */
public final class SmokePuffRenderer implements AutoCloseable {

    /**
     * Three position floats, then grey written three times as red, green and blue, then alpha.
     */
    private static final int FLOATS_PER_VERTEX = 7;
    private static final int BALLS_PER_PUFF = 7;
    /**
     * Six faces times two triangles times three vertices.
     */
    private static final int VERTICES_PER_BALL = 6 * 6;

    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;
    // Initial room for eight puffs; grown on demand.
    private FloatBuffer vertexBuffer =
            BufferUtils.createFloatBuffer(8 * BALLS_PER_PUFF * VERTICES_PER_BALL * FLOATS_PER_VERTEX);

    public SmokePuffRenderer() {
        this.vao = GL30.glGenVertexArrays();
        this.vbo = GL15.glGenBuffers();
        this.shader = ShaderProgram.createVertexColorAlpha();

        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
        GL20.glEnableVertexAttribArray(1);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
    }

    /**
     * An empty list returns before any OpenGL state changes. Otherwise, two puffs fill 3528 floats
     * and produce a draw of 504 vertices.
     */
    public void render(List<SmokePuff> puffs, Camera camera, Matrix4fc projection, double nowSeconds) {
        if (puffs.isEmpty()) {
            return;
        }

        ensureCapacity(puffs.size() * BALLS_PER_PUFF * VERTICES_PER_BALL * FLOATS_PER_VERTEX);
        vertexBuffer.clear();
        for (SmokePuff puff : puffs) {
            addPuff(puff, nowSeconds);
        }
        vertexBuffer.flip();
        if (!vertexBuffer.hasRemaining()) {
            return;
        }

        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        // A neutral (1, 1, 1) tint is passed, so the vertex greys reach the shader unchanged by
        // this uniform.
        shader.setVector3("uWorldTint", 1.0F, 1.0F, 1.0F);

        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBuffer, GL15.GL_DYNAMIC_DRAW);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexBuffer.limit() / FLOATS_PER_VERTEX);

        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        shader.unbind();
        GL11.glDisable(GL11.GL_BLEND);
    }

    @Override
    public void close() {
        shader.close();
        GL15.glDeleteBuffers(vbo);
        GL30.glDeleteVertexArrays(vao);
    }

    /**
     * Allocates a new buffer of exactly the requested size; discarding the old contents is fine
     * because render clears the buffer before filling it.
     */
    private void ensureCapacity(int floats) {
        if (vertexBuffer.capacity() >= floats) {
            return;
        }
        vertexBuffer = BufferUtils.createFloatBuffer(floats);
    }

    private void addPuff(SmokePuff puff, double nowSeconds) {
        // grow eases out as 1 − (1 − p)². At p = 0.5 this gives spread 0.88, rise 0.35, alpha
        // 0.2125 and half-size 0.38; at p = 0 it gives spread 0.28, alpha 0.85 and half-size 0.26.
        float progress = puff.ageFraction(nowSeconds);
        float grow = 1.0F - (1.0F - progress) * (1.0F - progress);
        float spread = (0.14F + grow * 0.40F) * 2.0F;
        float rise = progress * 0.35F * 2.0F;
        float alpha = (1.0F - progress) * (1.0F - progress) * 0.85F;
        float half = (0.13F + 0.12F * progress) * 2.0F;
        for (int ball = 0; ball < BALLS_PER_PUFF; ball++) {
            // Azimuth covers a full turn. Elevation spans roughly −0.67 to 1.24 radians, so it
            // leans upward, and the 0.6 factor on y flattens the cluster vertically.
            float azimuth = hash01(puff.seed(), ball, 1) * 6.2832F;
            float elevation = (hash01(puff.seed(), ball, 2) - 0.35F) * 1.9F;
            float x = puff.x() + (float) (Math.cos(azimuth) * Math.cos(elevation)) * spread;
            float y = puff.y() + (float) Math.sin(elevation) * spread * 0.6F + rise;
            float z = puff.z() + (float) (Math.sin(azimuth) * Math.cos(elevation)) * spread;
            // Grey falls between 0.68 and 0.92, and each cube's size factor falls between 0.72 and
            // 1.27 of the shared half-size.
            float gray = 0.68F + hash01(puff.seed(), ball, 3) * 0.24F;
            float ballHalf = half * (0.72F + hash01(puff.seed(), ball, 4) * 0.55F);
            addBall(x, y, z, ballHalf, gray, alpha);
        }
    }

    private void addBall(
            float x,
            float y,
            float z,
            float half,
            float gray,
            float alpha
    ) {
        float x0 = x - half;
        float x1 = x + half;
        float y0 = y - half;
        float y1 = y + half;
        float z0 = z - half;
        float z1 = z + half;
        // Gives simple fixed shading: the top face is 10% brighter (capped at 1), the bottom face
        // is 22% darker, and the four sides use the base grey.
        float top = Math.min(1.0F, gray * 1.10F);
        float bottom = gray * 0.78F;

        // Faces are written in the order +x, −x, +y, −y, +z, −z.
        addQuad(x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, gray, alpha);
        addQuad(x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, gray, alpha);
        addQuad(x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, top, alpha);
        addQuad(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, bottom, alpha);
        addQuad(x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, gray, alpha);
        addQuad(x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, gray, alpha);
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
            float gray,
            float alpha
    ) {
        // Splits the face into triangles a‑b‑c and a‑c‑d, so callers must list the corners in
        // order around the face.
        addVertex(ax, ay, az, gray, alpha);
        addVertex(bx, by, bz, gray, alpha);
        addVertex(cx, cy, cz, gray, alpha);
        addVertex(ax, ay, az, gray, alpha);
        addVertex(cx, cy, cz, gray, alpha);
        addVertex(dx, dy, dz, gray, alpha);
    }

    private void addVertex(float x, float y, float z, float gray, float alpha) {
        vertexBuffer.put(x).put(y).put(z).put(gray).put(gray).put(gray).put(alpha);
    }

    /**
     * Mixes the three inputs with multiplications and xor-shifts, then drops the sign bit. The
     * result therefore lies between 0 and 1 inclusive, and each salt gives a separate value for
     * the same seed and cube.
     */
    private static float hash01(int seed, int ball, int salt) {
        int hash = seed ^ (ball * -1640531527) ^ (salt * -2048144789);
        hash ^= hash >>> 16;
        hash *= 0x7feb352d;
        hash ^= hash >>> 15;
        return (hash >>> 1) / (float) Integer.MAX_VALUE;
    }
}
