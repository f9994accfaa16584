/*
 * Draws each firefly as two axis-aligned cuboids, a small dark body and a larger glow shell whose
 * size and color pulse with a per-firefly blink phase. render rebuilds one interleaved vertex
 * buffer for all fireflies each frame through addFirefly and addCuboid, which pass the geometry to
 * a CuboidMeshBuilder. It then uploads the buffer and draws it as triangles. Lighting takes its
 * direction and world tint from the sky state, with ambient forced to 1 and diffuse to 0. GL
 * objects live from the constructor until close.
 */
package com.elrolia.engine;

import com.elrolia.entity.FireflyManager;

import java.nio.FloatBuffer;
import java.util.List;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class FireflyRenderer implements AutoCloseable {
    /**
     * Three 3-float attributes per vertex, at float offsets 0, 3 and 6 as set up in the
     * constructor.
     */
    private static final int FLOATS_PER_VERTEX = 9;
    // Two cuboids (body and glow shell) of 6 faces * 6 vertices each.
    private static final int VERTICES_PER_FIREFLY = 72;
    private static final float[] BODY_COLOR = {0.22f, 0.19f, 0.12f};

    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;
    /**
     * Capacity is computed from VERTICES_PER_FIREFLY, so that count must match what addFirefly
     * writes; it starts with room for 16 fireflies.
     */
    private FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(16 * VERTICES_PER_FIREFLY * FLOATS_PER_VERTEX);

    private final CuboidMeshBuilder cuboids = new CuboidMeshBuilder();
    /**
     * Fixed world axes make every cuboid axis-aligned. These axes, the scratch vectors and the
     * glow array are reused on every call, so addFirefly and addCuboid allocate nothing
     * themselves.
     */
    private final Vector3f rightAxis = new Vector3f(1.0f, 0.0f, 0.0f);
    private final Vector3f upAxis = new Vector3f(0.0f, 1.0f, 0.0f);
    private final Vector3f depthAxis = new Vector3f(0.0f, 0.0f, 1.0f);
    private final Vector3f xAxisScratch = new Vector3f();
    private final Vector3f yAxisScratch = new Vector3f();
    private final Vector3f zAxisScratch = new Vector3f();
    private final float[] glowColorScratch = new float[3];

    public FireflyRenderer() {
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        shader = ShaderProgram.createBasic();

        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, stride, 6L * Float.BYTES);
        GL20.glEnableVertexAttribArray(2);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
    }

    public void render(
            List<FireflyManager.Firefly> fireflies,
            Camera camera,
            Matrix4fc projection,
            DayNightCycle.State skyState,
            float timeSeconds) {
        if (fireflies.isEmpty()) {
            return;
        }

        // Sized for every firefly up front: for example, 10 fireflies need 10 * 72 * 9 = 6480
        // floats.
        ensureCapacity(fireflies.size() * VERTICES_PER_FIREFLY * FLOATS_PER_VERTEX);
        vertexBuffer.clear();
        for (FireflyManager.Firefly firefly : fireflies) {
            addFirefly(firefly, timeSeconds);
        }
        vertexBuffer.flip();
        if (!vertexBuffer.hasRemaining()) {
            return;
        }

        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setVector3("uLightDirection", skyState.lightDirection());
        // Flat, fully lit bodies so they read as self-luminous against a dark night sky.
        shader.setFloat("uAmbientLight", 1.0f);
        shader.setFloat("uDiffuseLight", 0.0f);
        // The sky's current tint is still passed, so firefly colors follow the cycle even though
        // lighting is flat.
        shader.setVector3("uWorldTint", skyState.worldTint());
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBuffer, GL15.GL_DYNAMIC_DRAW);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexBuffer.limit() / FLOATS_PER_VERTEX);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        shader.unbind();
    }

    @Override
    public void close() {
        shader.close();
        GL15.glDeleteBuffers(vbo);
        GL30.glDeleteVertexArrays(vao);
    }

    private void ensureCapacity(int floats) {
        if (vertexBuffer.capacity() >= floats) {
            return;
        }
        vertexBuffer = BufferUtils.createFloatBuffer(floats);
    }

    private void addFirefly(FireflyManager.Firefly firefly, float timeSeconds) {
        // Blink oscillates in [0, 1] at 2.4 rad/s, offset by each firefly's phase. Squaring it
        // pulls middle values down, and brightness lands in [0.18, 1]: blink 0.5 gives 0.18 + 0.82
        // * 0.25 = 0.385.
        float blink = (float) Math.sin(timeSeconds * 2.4f + firefly.blinkPhase()) * 0.5f + 0.5f;
        float brightness = 0.18f + 0.82f * blink * blink;

        // The body's half-extent of 0.10 is below the shell's smallest half-extent (0.20 * 0.85 =
        // 0.17), so the body always lies inside the glow shell.
        addCuboid(firefly.position(), 0.10f, 0.10f, 0.10f, BODY_COLOR);
        // At full brightness the glow is (0.90, 1.00, 0.38); at the 0.18 floor it is about (0.45,
        // 0.55, 0.13).
        glowColorScratch[0] = 0.35f + 0.55f * brightness;
        glowColorScratch[1] = 0.45f + 0.55f * brightness;
        glowColorScratch[2] = 0.08f + 0.30f * brightness;
        // The shell's half-size grows from 0.20 to 0.34 with brightness and is squashed to 85%
        // vertically.
        float glowHalf = 0.20f + 0.14f * brightness;
        addCuboid(firefly.position(), glowHalf, glowHalf * 0.85f, glowHalf, glowColorScratch);
    }

    private void addCuboid(Vector3f center, float halfX, float halfY, float halfZ, float[] color) {
        // Scales the unit axes into half-extent vectors; the builder gets these shared scratch
        // vectors, which the next call overwrites.
        xAxisScratch.set(rightAxis).mul(halfX);
        yAxisScratch.set(upAxis).mul(halfY);
        zAxisScratch.set(depthAxis).mul(halfZ);
        cuboids.addCuboid(vertexBuffer, center, xAxisScratch, yAxisScratch, zAxisScratch, color);
    }

}
