/*
 * Draws a fixed set of camera-facing star quads on a sphere around the viewer, rebuilt into one
 * vertex buffer each frame. The star list is generated once from a fixed-seed generator, so every
 * instance yields the same sky. render derives a night visibility from the day/night state and
 * returns early when stars would not show; otherwise it places each star SKY_DISTANCE along its
 * direction from the camera position, writes two triangles of position plus brightness per star,
 * then uploads and draws them with blending on and depth writes off. The constructor issues GL
 * calls, and close releases the shader, buffer and vertex array.
 */
package com.elrolia.engine;

import java.nio.FloatBuffer;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

/**
 * Procedurally twinkling star billboards for the night sky, faded in by the
 * day/night state.
 */
public final class StarLayer implements AutoCloseable {
    private static final int STAR_COUNT = 190;
    private static final int VERTICES_PER_STAR = 6;
    /**
     * Three position floats plus one brightness float, matching the two attribute pointers.
     */
    private static final int FLOATS_PER_VERTEX = 4;
    private static final float SKY_DISTANCE = 285.0F;
    private static final Vector3f STAR_COLOR = new Vector3f(0.86F, 0.92F, 1.0F);

    /**
     * Field initialisers run before the constructor body, so stars.length is ready for sizing the
     * buffer.
     */
    private final Star[] stars = createStars();
    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;
    private final FloatBuffer vertexBuffer;
    /**
     * Scratch vectors filled by the camera each frame so render allocates no vectors.
     */
    private final Vector3f rightScratch = new Vector3f();
    private final Vector3f forwardScratch = new Vector3f();
    private final Vector3f upScratch = new Vector3f();
    private final Vector3f viewScratch = new Vector3f();

    public StarLayer() {
        vao = glGenVertexArrays();
        vbo = glGenBuffers();
        shader = ShaderProgram.createStars();
        // Room for 190 * 6 * 4 = 4560 floats, enough for every star each frame.
        vertexBuffer = BufferUtils.createFloatBuffer(stars.length * VERTICES_PER_STAR * FLOATS_PER_VERTEX);
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // Stride is 16 bytes: attribute 0 reads xyz at offset 0 and attribute 1 reads brightness
        // at offset 12.
        glVertexAttribPointer(0, 3, GL_FLOAT, false, FLOATS_PER_VERTEX * Float.BYTES, 0L);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(1, 1, GL_FLOAT, false, FLOATS_PER_VERTEX * Float.BYTES, 3L * Float.BYTES);
        glEnableVertexAttribArray(1);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindVertexArray(0);
    }

    public void render(Camera camera, Matrix4fc projection, float timeSeconds, DayNightCycle.State skyState) {
        // Example: nightlight 0.8 and daylight 0.2 give 1.0 - 0.07 = 0.93; daylight alone gives a
        // negative value clamped to 0.
        float visibility = clamp(skyState.nightlight() * 1.25F - skyState.daylight() * 0.35F, 0.0F, 1.0F);
        if (visibility <= 0.015F) {
            return;
        }

        Vector3f right = camera.right(rightScratch);
        Vector3f forward = camera.forward(forwardScratch);
        // Up is right × forward, normalized, so each quad lies in the camera's view plane.
        Vector3f up = upScratch.set(right).cross(forward).normalize();
        Vector3f view = camera.viewPosition(viewScratch);
        vertexBuffer.clear();
        for (Star star : stars) {
            // Twinkle swings between 0.68 and 1.0 at each star's own speed and phase.
            float twinkle = 0.84F + (float) Math.sin(timeSeconds * star.twinkleSpeed + star.phase) * 0.16F;
            float brightness = star.brightness * twinkle;
            // Centering on the view position keeps stars at a constant distance however the camera
            // moves.
            addStar(view.x + star.direction.x * SKY_DISTANCE,
                view.y + star.direction.y * SKY_DISTANCE,
                view.z + star.direction.z * SKY_DISTANCE,
                right, up, star.size, brightness);
        }
        // Flip sets the limit to the written data so glBufferData uploads exactly that range.
        vertexBuffer.flip();

        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        // Star quads write no depth; depth writes and blending are set back afterwards.
        glDepthMask(false);
        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setFloat("uNightVisibility", visibility);
        shader.setVector3("uStarColor", STAR_COLOR);
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // The whole buffer is re-uploaded every frame because positions follow the camera.
        glBufferData(GL_ARRAY_BUFFER, vertexBuffer, GL_DYNAMIC_DRAW);
        glDrawArrays(GL_TRIANGLES, 0, stars.length * VERTICES_PER_STAR);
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

    private void addStar(float centerX, float centerY, float centerZ, Vector3f right, Vector3f up,
                         float size, float brightness) {
        // Half extents along the camera's right and up axes, scaled by star size.
        float halfRightX = right.x * size * 0.5F;
        float halfRightY = right.y * size * 0.5F;
        float halfRightZ = right.z * size * 0.5F;
        float halfUpX = up.x * size * 0.5F;
        float halfUpY = up.y * size * 0.5F;
        float halfUpZ = up.z * size * 0.5F;

        float bottomLeftX = centerX - halfRightX - halfUpX;
        float bottomLeftY = centerY - halfRightY - halfUpY;
        float bottomLeftZ = centerZ - halfRightZ - halfUpZ;
        float bottomRightX = centerX + halfRightX - halfUpX;
        float bottomRightY = centerY + halfRightY - halfUpY;
        float bottomRightZ = centerZ + halfRightZ - halfUpZ;
        float topRightX = centerX + halfRightX + halfUpX;
        float topRightY = centerY + halfRightY + halfUpY;
        float topRightZ = centerZ + halfRightZ + halfUpZ;
        float topLeftX = centerX - halfRightX + halfUpX;
        float topLeftY = centerY - halfRightY + halfUpY;
        float topLeftZ = centerZ - halfRightZ + halfUpZ;

        // Two triangles share the bottom-left to top-right diagonal to form the quad.
        addVertex(bottomLeftX, bottomLeftY, bottomLeftZ, brightness);
        addVertex(bottomRightX, bottomRightY, bottomRightZ, brightness);
        addVertex(topRightX, topRightY, topRightZ, brightness);
        addVertex(bottomLeftX, bottomLeftY, bottomLeftZ, brightness);
        addVertex(topRightX, topRightY, topRightZ, brightness);
        addVertex(topLeftX, topLeftY, topLeftZ, brightness);
    }

    private void addVertex(float x, float y, float z, float brightness) {
        vertexBuffer.put(x);
        vertexBuffer.put(y);
        vertexBuffer.put(z);
        vertexBuffer.put(brightness);
    }

    private static Star[] createStars() {
        Star[] generated = new Star[STAR_COUNT];
        // Fixed seed makes the star layout identical on every run.
        long state = 5573589319906701683L;
        for (int i = 0; i < generated.length; i++) {
            state = nextRandom(state);
            // The y component lies between 0.16 and 0.94, so no star sits at or below y = 0.
            float y = 0.16F + randomUnit(state) * 0.78F;
            state = nextRandom(state);
            float angle = randomUnit(state) * (float) Math.PI * 2.0F;
            // Radius puts x and z on the circle that makes the direction unit length; normalize
            // absorbs rounding.
            float radius = (float) Math.sqrt(Math.max(0.0F, 1.0F - y * y));
            Vector3f direction = new Vector3f(
                (float) Math.cos(angle) * radius,
                y,
                (float) Math.sin(angle) * radius
            ).normalize();
            state = nextRandom(state);
            // Sizes range 0.70 to 1.95, brightness 0.34 to 0.96 and twinkle speed 0.38 to 1.00.
            float size = 0.70F + randomUnit(state) * 1.25F;
            state = nextRandom(state);
            float brightness = 0.34F + randomUnit(state) * 0.62F;
            state = nextRandom(state);
            float phase = randomUnit(state) * (float) Math.PI * 2.0F;
            state = nextRandom(state);
            float twinkleSpeed = 0.38F + randomUnit(state) * 0.62F;
            generated[i] = new Star(direction, size, brightness, phase, twinkleSpeed);
        }
        return generated;
    }

    private static long nextRandom(long state) {
        // Linear congruential step; long multiplication wraps on overflow.
        return state * 6364136223846793005L + 1442695040888963407L;
    }

    private static float randomUnit(long state) {
        // Takes the 24 bits above bit 39 and divides by 2^24, giving a value in [0, 1).
        return ((state >>> 40) & 0xFFFFFFL) / 16_777_216.0F;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private record Star(Vector3f direction, float size, float brightness, float phase, float twinkleSpeed) {}
}
