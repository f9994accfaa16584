/*
 * Draws short-lived lightning-like bursts as colored line segments, rebuilding all vertices on the
 * CPU every frame. render sizes one reusable buffer for the burst count, and addBurst turns each
 * burst into seven jittered three-segment bolts whose reach and opacity follow the burst's age.
 * The buffer is then uploaded and drawn with blending and a wider line width, both reset
 * afterward. Bolt shapes come from hash01 on the burst's seed, so a burst keeps its shape across
 * frames while only radius and alpha change. GL objects are created in the constructor and freed
 * in close, so both need a current GL context.
 */
package com.elrolia.engine;

import com.elrolia.entity.FireflyManager;

import java.nio.FloatBuffer;
import java.util.List;

import org.joml.Matrix4fc;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class FireflyBurstRenderer implements AutoCloseable {
    /**
     * Three position floats, then four RGBA floats, matching the two attribute pointers set in the
     * constructor.
     */
    private static final int FLOATS_PER_VERTEX = 7;
    private static final int BOLTS_PER_BURST = 7;
    private static final int SEGMENTS_PER_BOLT = 3;
    private static final float MAX_RADIUS = 1.7f;

    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;
    /**
     * Starts with room for 8 bursts: 8 * 7 * 3 * 2 * 7 = 2352 floats. Each segment takes two
     * vertices because GL_LINES shares no endpoints.
     */
    private FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(
            8 * BOLTS_PER_BURST * SEGMENTS_PER_BOLT * 2 * FLOATS_PER_VERTEX);

    public FireflyBurstRenderer() {
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        shader = ShaderProgram.createVertexColorAlpha();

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

    public void render(List<FireflyManager.Burst> bursts, Camera camera, Matrix4fc projection, double nowSeconds) {
        if (bursts.isEmpty()) {
            return;
        }
        // Must run before clear because it may swap in a new buffer; one burst needs 7 * 3 * 2 * 7
        // = 294 floats.
        ensureCapacity(bursts.size() * BOLTS_PER_BURST * SEGMENTS_PER_BOLT * 2 * FLOATS_PER_VERTEX);
        vertexBuffer.clear();
        for (FireflyManager.Burst burst : bursts) {
            addBurst(burst, nowSeconds);
        }
        vertexBuffer.flip();
        if (!vertexBuffer.hasRemaining()) {
            return;
        }

        // Bolts are thin transient lines, alpha-blended over the scene.
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glLineWidth(2.6f);
        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        // White tint leaves the bolt colors as they are.
        shader.setVector3("uWorldTint", 1.0f, 1.0f, 1.0f);
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // Re-specifies the GPU buffer each frame from the range that flip set, using DYNAMIC_DRAW.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBuffer, GL15.GL_DYNAMIC_DRAW);
        GL11.glDrawArrays(GL11.GL_LINES, 0, vertexBuffer.limit() / FLOATS_PER_VERTEX);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        shader.unbind();
        GL11.glLineWidth(1.0f);
        GL11.glDisable(GL11.GL_BLEND);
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
        // Old contents are dropped, not copied, because render clears and refills the buffer right
        // after; the buffer only grows.
        vertexBuffer = BufferUtils.createFloatBuffer(floats);
    }

    private void addBurst(FireflyManager.Burst burst, double nowSeconds) {
        float age = burst.ageFraction(nowSeconds);
        // Ease the bolts outward fast, then fade as they linger.
        float radius = MAX_RADIUS * (1.0f - (1.0f - age) * (1.0f - age));
        // Example at age 0.5: radius 1.7 * (1 - 0.25) = 1.275 and alpha 0.25 * 0.95 ≈ 0.24. At age
        // 0 the bolts have zero length at alpha 0.95.
        float alpha = (1.0f - age) * (1.0f - age) * 0.95f;
        for (int bolt = 0; bolt < BOLTS_PER_BURST; bolt++) {
            float azimuth = hash01(burst.seed(), bolt, 1) * 6.2832f;
            // Elevation spreads about 1.3 radians above and below the horizon.
            float elevation = (hash01(burst.seed(), bolt, 2) - 0.5f) * 2.6f;
            // Turns the two angles into a unit direction with y up, so elevation tilts a bolt up
            // or down from the x-z plane.
            float dirX = (float) (Math.cos(azimuth) * Math.cos(elevation));
            float dirY = (float) Math.sin(elevation);
            float dirZ = (float) (Math.sin(azimuth) * Math.cos(elevation));

            // Each bolt is a chain that starts at the burst center, and every segment begins where
            // the previous one ended.
            float previousX = burst.x();
            float previousY = burst.y();
            float previousZ = burst.z();
            for (int segment = 1; segment <= SEGMENTS_PER_BOLT; segment++) {
                float along = radius * segment / SEGMENTS_PER_BOLT;
                // Jitter kinks each bolt so it doesn't read like a straight ray.
                float jitter = radius * 0.20f;
                // Salts 3 to 11 (3 * segment + 0..2 over segments 1..3) never collide with the
                // angle salts 1 and 2. Each offset lies within ±10% of the radius.
                float nextX = burst.x() + dirX * along + (hash01(burst.seed(), bolt, 3 * segment) - 0.5f) * jitter;
                float nextY = burst.y() + dirY * along + (hash01(burst.seed(), bolt, 3 * segment + 1) - 0.5f) * jitter;
                float nextZ = burst.z() + dirZ * along + (hash01(burst.seed(), bolt, 3 * segment + 2) - 0.5f) * jitter;
                float tipFraction = (float) segment / SEGMENTS_PER_BOLT;
                // Core near the firefly is hot white-cyan; the tips trend blue and fade out.
                float red = 0.95f - 0.55f * tipFraction;
                float green = 0.98f - 0.18f * tipFraction;
                float blue = 1.0f;
                // At the tip (fraction 1), red is 0.40, green is 0.80 and alpha drops to 65% of
                // the burst alpha.
                float segmentAlpha = alpha * (1.0f - tipFraction * 0.35f);
                addVertex(previousX, previousY, previousZ, red, green, blue, segmentAlpha);
                addVertex(nextX, nextY, nextZ, red, green, blue, segmentAlpha);
                previousX = nextX;
                previousY = nextY;
                previousZ = nextZ;
            }
        }
    }

    private void addVertex(float x, float y, float z, float r, float g, float b, float a) {
        vertexBuffer.put(x).put(y).put(z).put(r).put(g).put(b).put(a);
    }

    // Deterministic scrambled hash in [0,1] so a burst's bolts never shimmer frame to frame.
    private static float hash01(int seed, int bolt, int salt) {
        // The final unsigned shift leaves 31 bits, so dividing by 2^31 gives a value in [0, 1).
        int value = seed ^ (bolt * 0x9E3779B9) ^ (salt * 0x85EBCA6B);
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        return (value >>> 1) / 2147483648.0f;
    }
}
