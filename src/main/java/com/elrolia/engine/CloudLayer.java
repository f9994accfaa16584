package com.elrolia.engine;

import com.elrolia.world.ElroLia;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

/**
 * Flat textured cloud quads at a fixed altitude above the highest block, drifting with the wind
 * and wrapped around the camera, tinted and faded by the day/night state.
 */
public final class CloudLayer implements AutoCloseable {
    private static final int CLOUD_COUNT = 48;
    /**
     * Each cloud is two triangles, and each vertex holds xyz, uv and opacity, so the buffer holds
     * 48 * 6 * 6 = 1728 floats.
     */
    private static final int VERTICES_PER_CLOUD = 6;
    private static final int FLOATS_PER_VERTEX = 6;
    private static final int TEXTURE_SIZE = 128;
    /**
     * Twelve blocks above the top of the world, so no terrain or placed block reaches into the
     * clouds.
     */
    private static final float CLOUD_ALTITUDE = (ElroLia.WORLD_MAX_Y + 12) * ElroLia.BLOCK_SIZE;
    /**
     * Clouds live in a square tile of this side centred on the camera. A cloud drifting out of one
     * side comes back on the other, so the sky never empties however far the player travels.
     */
    private static final float FIELD_SIZE = 720.0F;
    /**
     * Opacity falls to zero between these horizontal distances, so wrapping at 360 units never
     * pops a visible cloud in or out.
     */
    private static final float FADE_START = 220.0F;
    private static final float FADE_END = 350.0F;
    private static final float WIND_X = 2.6F;
    private static final float WIND_Z = 0.9F;

    /**
     * Built with a fixed seed, so the cloud field is identical on every run.
     */
    private final Cloud[] clouds = createClouds();
    private final int vao;
    private final int vbo;
    private final int texture;
    private final ShaderProgram shader;
    private final FloatBuffer vertexBuffer;
    private final Vector3f viewScratch = new Vector3f();

    public CloudLayer() {
        vao = glGenVertexArrays();
        vbo = glGenBuffers();
        texture = createCloudTexture();
        shader = ShaderProgram.createClouds();
        vertexBuffer = BufferUtils.createFloatBuffer(clouds.length * VERTICES_PER_CLOUD * FLOATS_PER_VERTEX);
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // Stride is 24 bytes: position at offset 0, texture coordinates at 12 and opacity at 20.
        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        glVertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0L);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(1, 2, GL_FLOAT, false, stride, 3L * Float.BYTES);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(2, 1, GL_FLOAT, false, stride, 5L * Float.BYTES);
        glEnableVertexAttribArray(2);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindVertexArray(0);
    }

    public void render(Camera camera, Matrix4fc projection, float timeSeconds, DayNightCycle.State skyState) {
        Vector3f view = camera.viewPosition(viewScratch);
        float driftX = timeSeconds * WIND_X;
        float driftZ = timeSeconds * WIND_Z;
        vertexBuffer.clear();
        int vertexCount = 0;
        for (Cloud cloud : clouds) {
            // The offset from the camera is wrapped into [-360, 360), which keeps every cloud in
            // the tile around the player while it drifts.
            float dx = wrap(cloud.x + driftX - view.x);
            float dz = wrap(cloud.z + driftZ - view.z);
            float distance = (float) Math.sqrt(dx * dx + dz * dz);
            float opacity = cloud.opacity * (1.0F - smoothstep(FADE_START, FADE_END, distance));
            if (opacity <= 0.0F) {
                continue;
            }
            addCloud(view.x + dx, CLOUD_ALTITUDE + cloud.heightOffset, view.z + dz,
                cloud.width, cloud.depth, cloud.flipped, opacity);
            vertexCount += VERTICES_PER_CLOUD;
        }
        vertexBuffer.flip();
        if (vertexCount == 0) {
            return;
        }

        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        // Blended quads must not write depth. Afterwards the depth mask is set on and blending
        // off, whatever the state was before.
        glDepthMask(false);
        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setInt("uCloudTexture", 0);
        shader.setVector3("uCloudTint", skyState.cloudTint());
        shader.setFloat("uCloudVisibility", skyState.cloudVisibility());
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, texture);
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // Re-uploaded every frame because the clouds drift and follow the camera.
        glBufferData(GL_ARRAY_BUFFER, vertexBuffer, GL_DYNAMIC_DRAW);
        glDrawArrays(GL_TRIANGLES, 0, vertexCount);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindVertexArray(0);
        glBindTexture(GL_TEXTURE_2D, 0);
        shader.unbind();
        glDepthMask(true);
        glDisable(GL_BLEND);
    }

    @Override
    public void close() {
        shader.close();
        glDeleteTextures(texture);
        glDeleteBuffers(vbo);
        glDeleteVertexArrays(vao);
    }

    /**
     * A horizontal quad centred on the given point. Flipped clouds swap u and v, so the one
     * texture shows in two orientations.
     */
    private void addCloud(float centerX, float centerY, float centerZ, float width, float depth,
                          boolean flipped, float opacity) {
        float minX = centerX - width * 0.5F;
        float maxX = centerX + width * 0.5F;
        float minZ = centerZ - depth * 0.5F;
        float maxZ = centerZ + depth * 0.5F;
        // Two triangles sharing the (minX, minZ) to (maxX, maxZ) diagonal.
        addVertex(minX, centerY, minZ, 0.0F, 0.0F, flipped, opacity);
        addVertex(maxX, centerY, minZ, 1.0F, 0.0F, flipped, opacity);
        addVertex(maxX, centerY, maxZ, 1.0F, 1.0F, flipped, opacity);
        addVertex(minX, centerY, minZ, 0.0F, 0.0F, flipped, opacity);
        addVertex(maxX, centerY, maxZ, 1.0F, 1.0F, flipped, opacity);
        addVertex(minX, centerY, maxZ, 0.0F, 1.0F, flipped, opacity);
    }

    private void addVertex(float x, float y, float z, float u, float v, boolean flipped, float opacity) {
        vertexBuffer.put(x).put(y).put(z);
        vertexBuffer.put(flipped ? v : u).put(flipped ? u : v);
        vertexBuffer.put(opacity);
    }

    /**
     * Only alpha matters to the shader; colour comes from uCloudTint. The alpha is a cluster of
     * soft puffs whose summed density is thresholded into a lumpy outline, fading to zero well
     * inside the texture edge so clamped sampling never shows a seam.
     */
    private static int createCloudTexture() {
        int puffCount = 9;
        float[] puffX = new float[puffCount];
        float[] puffY = new float[puffCount];
        float[] puffRadius = new float[puffCount];
        long state = 3141592653589793238L;
        for (int i = 0; i < puffCount; i++) {
            state = nextRandom(state);
            puffX[i] = -0.45F + randomUnit(state) * 0.90F;
            state = nextRandom(state);
            puffY[i] = -0.30F + randomUnit(state) * 0.60F;
            state = nextRandom(state);
            puffRadius[i] = 0.22F + randomUnit(state) * 0.20F;
        }

        ByteBuffer pixels = BufferUtils.createByteBuffer(TEXTURE_SIZE * TEXTURE_SIZE * 4);
        for (int y = 0; y < TEXTURE_SIZE; y++) {
            float py = y / (float) (TEXTURE_SIZE - 1) * 2.0F - 1.0F;
            for (int x = 0; x < TEXTURE_SIZE; x++) {
                float px = x / (float) (TEXTURE_SIZE - 1) * 2.0F - 1.0F;
                float density = 0.0F;
                for (int i = 0; i < puffCount; i++) {
                    float dx = px - puffX[i];
                    float dy = py - puffY[i];
                    float dist = (float) Math.sqrt(dx * dx + dy * dy) / puffRadius[i];
                    density += 1.0F - smoothstep(0.0F, 1.0F, dist);
                }
                // The rim fade keeps the corners and edges empty even where puffs overlap them.
                float rim = 1.0F - smoothstep(0.80F, 0.98F, Math.max(Math.abs(px), Math.abs(py)));
                float alpha = smoothstep(0.25F, 0.95F, density) * rim;
                pixels.put((byte) 255).put((byte) 255).put((byte) 255);
                pixels.put((byte) Math.round(alpha * 230.0F));
            }
        }
        pixels.flip();

        int created = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, created);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, TEXTURE_SIZE, TEXTURE_SIZE, 0,
            GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        glBindTexture(GL_TEXTURE_2D, 0);
        return created;
    }

    private static Cloud[] createClouds() {
        Cloud[] generated = new Cloud[CLOUD_COUNT];
        long state = 7046029254386353131L;
        for (int i = 0; i < generated.length; i++) {
            state = nextRandom(state);
            float x = randomUnit(state) * FIELD_SIZE;
            state = nextRandom(state);
            float z = randomUnit(state) * FIELD_SIZE;
            state = nextRandom(state);
            float width = 46.0F + randomUnit(state) * 64.0F;
            state = nextRandom(state);
            // Depth is 55% to 90% of width, so clouds stretch along the wind.
            float depth = width * (0.55F + randomUnit(state) * 0.35F);
            state = nextRandom(state);
            float heightOffset = randomUnit(state) * 10.0F;
            state = nextRandom(state);
            float opacity = 0.55F + randomUnit(state) * 0.40F;
            state = nextRandom(state);
            boolean flipped = randomUnit(state) < 0.5F;
            generated[i] = new Cloud(x, z, width, depth, heightOffset, opacity, flipped);
        }
        return generated;
    }

    /**
     * Wraps an offset into [-FIELD_SIZE / 2, FIELD_SIZE / 2). Example: 400 becomes -320.
     */
    private static float wrap(float offset) {
        return offset - FIELD_SIZE * (float) Math.floor(offset / FIELD_SIZE + 0.5F);
    }

    private static long nextRandom(long state) {
        // 64-bit linear congruential step; overflow wraps modulo 2^64 by long arithmetic.
        return state * 6364136223846793005L + 1442695040888963407L;
    }

    private static float randomUnit(long state) {
        // 24 high bits give [0, 1) exactly in a float mantissa.
        return ((state >>> 40) & 0xFFFFFFL) / 16_777_216.0F;
    }

    /**
     * Returns 0 at or below edge0 and 1 at or above edge1, with a smooth cubic in between.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = Math.max(0.0F, Math.min(1.0F, (value - edge0) / (edge1 - edge0)));
        return t * t * (3.0F - 2.0F * t);
    }

    private record Cloud(float x, float z, float width, float depth, float heightOffset, float opacity,
                         boolean flipped) {}
}
