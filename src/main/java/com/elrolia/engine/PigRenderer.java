/*
 * Builds pig geometry on the CPU into one reusable float buffer, uploads it to a single VBO and
 * draws it with a basic shader. Both render and renderDisplayPig clear the buffer, append cuboids
 * through addPig, flip it, and pass it to drawBufferedGeometry for upload and drawing. The scratch
 * vectors and color arrays are fields that every call overwrites, so two calls must not run at the
 * same time. The constructor creates GL objects, which close frees; both need a current GL
 * context.
 */
package com.elrolia.engine;

import com.elrolia.entity.Pig;

import java.nio.FloatBuffer;
import java.util.Collection;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;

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

/**
 * Draws the animated pig mob as simple block cuboids, rebuilt every frame and lit with the
 * world's day/night lighting.
 */
public final class PigRenderer implements AutoCloseable {
    /**
     * Each vertex is three 3-float attributes at float offsets 0, 3 and 6, matching the attribute
     * pointers set up in the constructor.
     */
    private static final int FLOATS_PER_VERTEX = 9;
    /**
     * Reserves 432 vertices for each pig's nine cuboids (body, head, snout, two eyes, four legs).
     * That is 48 per cuboid, so the space only suffices while the builder writes at most that
     * many.
     */
    private static final int VERTICES_PER_PIG = 216 * 2;
    /**
     * Scales the offsets between parts. The extents passed to addCuboid and the legs' 0.36
     * vertical lift are not multiplied by it.
     */
    private static final float SCALE = 2.0F;

    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;
    /**
     * Not final because ensureCapacity swaps in a larger buffer when a batch outgrows this one.
     */
    private FloatBuffer vertexBuffer;
    /**
     * Vectors reused on every call so that drawing a frame allocates no vectors.
     */
    private final CuboidMeshBuilder cuboids = new CuboidMeshBuilder();
    private final Vector3f forwardScratch = new Vector3f();
    private final Vector3f rightScratch = new Vector3f();
    private final Vector3f upScratch = new Vector3f();
    private final Vector3f baseScratch = new Vector3f();
    private final Vector3f bodyCenterScratch = new Vector3f();
    private final Vector3f headCenterScratch = new Vector3f();
    private final Vector3f centerScratch = new Vector3f();
    private final Vector3f xAxisScratch = new Vector3f();
    private final Vector3f yAxisScratch = new Vector3f();
    private final Vector3f zAxisScratch = new Vector3f();
    /**
     * Recomputed for each pig by setPigColor, so hit-flash tinting applies per pig.
     */
    private final float[] bodyColor = new float[3];
    private final float[] lightColor = new float[3];
    private final float[] darkColor = new float[3];

    /**
     * Starts with room for one pig. Stride is 36 bytes with attributes at byte offsets 0, 12 and
     * 24. Unbinding the VBO and VAO afterwards keeps later GL calls from changing this VAO.
     */
    public PigRenderer() {
        this.vertexBuffer = BufferUtils.createFloatBuffer(VERTICES_PER_PIG * FLOATS_PER_VERTEX);
        vao = glGenVertexArrays();
        vbo = glGenBuffers();
        shader = ShaderProgram.createBasic();

        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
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

    public void render(Collection<Pig> pigs, Camera camera, Matrix4fc projection, DayNightCycle.State skyState,
                       float timeSeconds) {
        // Returns before any GL call, so an empty collection costs nothing.
        if (pigs.isEmpty()) {
            return;
        }
        // Sized for every pig, dead ones included. For example, three pigs need 3 × 432 × 9 =
        // 11664 floats.
        ensureCapacity(pigs.size() * VERTICES_PER_PIG * FLOATS_PER_VERTEX);
        vertexBuffer.clear();
        for (Pig pig : pigs) {
            addPig(pig, timeSeconds);
        }
        // Sets the limit to the floats actually written. If every pig was dead, nothing remains
        // and drawBufferedGeometry skips the draw.
        vertexBuffer.flip();
        drawBufferedGeometry(camera, projection, skyState);
    }

    /**
     * Draws one pig from explicit pose values with no death check. Flash is clamped to [0, 1], so
     * 1.4 becomes 1.0; the render path passes hitFlash unclamped.
     */
    public void renderDisplayPig(Vector3f position, float yawRadians, long animationId, float hitFlash, Camera camera,
                                 Matrix4fc projection, DayNightCycle.State skyState, float animationTimeSeconds) {
        ensureCapacity(VERTICES_PER_PIG * FLOATS_PER_VERTEX);
        vertexBuffer.clear();
        addPig(position, yawRadians, animationId, clamp01(hitFlash), animationTimeSeconds);
        vertexBuffer.flip();
        drawBufferedGeometry(camera, projection, skyState);
    }

    private void drawBufferedGeometry(Camera camera, Matrix4fc projection, DayNightCycle.State skyState) {
        if (!vertexBuffer.hasRemaining()) {
            return;
        }
        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setVector3("uLightDirection", skyState.lightDirection());
        // Pigs always get at least 0.48 ambient light, even when the sky's ambient value is lower.
        shader.setFloat("uAmbientLight", Math.max(0.48F, skyState.ambientLight()));
        shader.setFloat("uDiffuseLight", skyState.diffuseLight());
        shader.setVector3("uWorldTint", skyState.worldTint());

        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // Replaces the whole buffer store on every draw with exactly the floats between position
        // and limit.
        glBufferData(GL_ARRAY_BUFFER, vertexBuffer, GL_DYNAMIC_DRAW);
        // Vertex count is floats divided by nine; a pig writing its full 3888 floats yields 432
        // vertices.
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

    /**
     * Only grows and never shrinks. The old contents are dropped, which works because both callers
     * clear the buffer right after.
     */
    private void ensureCapacity(int floats) {
        if (vertexBuffer.capacity() >= floats) {
            return;
        }
        vertexBuffer = BufferUtils.createFloatBuffer(floats);
    }

    private void addPig(Pig pig, float timeSeconds) {
        // Dead pigs add no vertices, although render already reserved space for them.
        if (pig.isDead()) {
            return;
        }
        addPig(pig.position(), pig.yawRadians(), pig.id(), pig.hitFlash(timeSeconds), timeSeconds);
    }

    private void addPig(Vector3f position, float yaw, long animationId, float flash, float timeSeconds) {
        // Yaw 0 gives forward (0, 0, 1) and right (1, 0, 0). Yaw π/2 gives forward (1, 0, 0) and
        // right (0, 0, -1).
        float sinYaw = (float) Math.sin(yaw);
        float cosYaw = (float) Math.cos(yaw);
        forwardScratch.set(sinYaw, 0.0F, cosYaw);
        rightScratch.set(cosYaw, 0.0F, -sinYaw);
        upScratch.set(0.0F, 1.0F, 0.0F);

        // Fixed at 0, so setPigColor's darken factor is always 1 here.
        float death = 0.0F;
        Vector3f base = baseScratch.set(position);

        setPigColor(bodyColor, 0.93F, 0.48F, 0.62F, flash, death);
        setPigColor(lightColor, 1.0F, 0.62F, 0.73F, flash, death);
        setPigColor(darkColor, 0.68F, 0.25F, 0.34F, flash, death);

        // Amplitude 0.07 at 7.2 radians per second. The id-based phase of 0.7 per id keeps pigs
        // from stepping in sync.
        float legBob = (float) Math.sin(timeSeconds * 7.2F + animationId * 0.7F) * 0.035F * SCALE;

        // Body center sits 0.86 above the pig's position (0.43 × SCALE).
        Vector3f bodyCenter = bodyCenterScratch.set(base).add(upScratch.x * 0.43F * SCALE, upScratch.y * 0.43F * SCALE, upScratch.z * 0.43F * SCALE);
        addCuboid(bodyCenter, rightScratch, 0.68F, upScratch, 0.48F, forwardScratch, 0.94F, bodyColor);

        // Head center is 1.10 ahead of and 0.14 above the body center. The snout and eyes below
        // are offset from the head center.
        Vector3f head = headCenterScratch.set(bodyCenter)
                .add(forwardScratch.x * 0.55F * SCALE, forwardScratch.y * 0.55F * SCALE, forwardScratch.z * 0.55F * SCALE)
                .add(upScratch.x * 0.07F * SCALE, upScratch.y * 0.07F * SCALE, upScratch.z * 0.07F * SCALE);
        addCuboid(head, rightScratch, 0.46F, upScratch, 0.42F, forwardScratch, 0.44F, lightColor);

        Vector3f snout = centerScratch.set(head)
                .add(forwardScratch.x * 0.23F * SCALE, forwardScratch.y * 0.23F * SCALE, forwardScratch.z * 0.23F * SCALE)
                .sub(upScratch.x * 0.035F * SCALE, upScratch.y * 0.035F * SCALE, upScratch.z * 0.035F * SCALE);
        addCuboid(snout, rightScratch, 0.28F, upScratch, 0.15F, forwardScratch, 0.16F, bodyColor);

        Vector3f leftEye = centerScratch.set(head)
                .add(rightScratch.x * 0.14F * SCALE, rightScratch.y * 0.14F * SCALE, rightScratch.z * 0.14F * SCALE)
                .add(upScratch.x * 0.20F * SCALE, upScratch.y * 0.20F * SCALE, upScratch.z * 0.20F * SCALE);
        addCuboid(leftEye, rightScratch, 0.07F, upScratch, 0.17F, forwardScratch, 0.09F, darkColor);
        Vector3f rightEye = centerScratch.set(head)
                .sub(rightScratch.x * 0.14F * SCALE, rightScratch.y * 0.14F * SCALE, rightScratch.z * 0.14F * SCALE)
                .add(upScratch.x * 0.20F * SCALE, upScratch.y * 0.20F * SCALE, upScratch.z * 0.20F * SCALE);
        addCuboid(rightEye, rightScratch, 0.07F, upScratch, 0.17F, forwardScratch, 0.09F, darkColor);

        // Front-left and back-right share +legBob while the other diagonal uses −legBob, so
        // diagonal pairs rise together.
        addLeg(base, rightScratch, upScratch, forwardScratch, 0.22F, 0.28F, legBob, darkColor);
        addLeg(base, rightScratch, upScratch, forwardScratch, -0.22F, 0.28F, -legBob, darkColor);
        addLeg(base, rightScratch, upScratch, forwardScratch, 0.22F, -0.30F, -legBob, darkColor);
        addLeg(base, rightScratch, upScratch, forwardScratch, -0.22F, -0.30F, legBob, darkColor);
    }

    /**
     * The center is side × SCALE along right, fore × SCALE along forward, and 0.36 + bob up. For
     * example, side 0.22 and fore 0.28 place the leg 0.44 right and 0.56 forward.
     */
    private void addLeg(Vector3f base, Vector3f right, Vector3f up, Vector3f forward, float side, float fore,
                        float bob, float[] color) {
        Vector3f center = centerScratch.set(base)
                .add(right.x * side * SCALE, right.y * side * SCALE, right.z * side * SCALE)
                .add(forward.x * fore * SCALE, forward.y * fore * SCALE, forward.z * fore * SCALE)
                .add(up.x * (0.36F + bob), up.y * (0.36F + bob), up.z * (0.36F + bob));
        addCuboid(center, right, 0.12F, up, 0.36F, forward, 0.12F, color);
    }

    /**
     * Flash 0 keeps the base color. Flash 1 moves red 70% of the way to 1 and scales green and
     * blue by 0.38; body pink then becomes about (0.979, 0.182, 0.236). Death 1 would scale all
     * three channels by 0.54.
     */
    private static void setPigColor(float[] color, float baseRed, float baseGreen, float baseBlue, float flash,
                                    float death) {
        float red = baseRed + (1.0F - baseRed) * flash * 0.70F;
        float green = baseGreen * (1.0F - flash * 0.62F);
        float blue = baseBlue * (1.0F - flash * 0.62F);
        float darken = 1.0F - death * 0.46F;
        color[0] = red * darken;
        color[1] = green * darken;
        color[2] = blue * darken;
    }

    /**
     * Turns unit directions into scaled half-axes in shared scratch vectors before the builder
     * writes the cuboid into vertexBuffer.
     */
    private void addCuboid(Vector3f center, Vector3f xSource, float xScale, Vector3f ySource, float yScale,
                           Vector3f zSource, float zScale, float[] color) {
        setScaled(xAxisScratch, xSource, xScale);
        setScaled(yAxisScratch, ySource, yScale);
        setScaled(zAxisScratch, zSource, zScale);
        cuboids.addCuboid(vertexBuffer, center, xAxisScratch, yAxisScratch, zAxisScratch, color);
    }

    private static void setScaled(Vector3f destination, Vector3f source, float scale) {
        destination.set(source.x * scale, source.y * scale, source.z * scale);
    }

    private static void normalizeOr(Vector3f vector, float fallbackX, float fallbackY, float fallbackZ) {
        // Squared length at or below 0.0001 (length about 0.01 or less) takes the fallback instead
        // of dividing by a near-zero length.
        if (vector.lengthSquared() <= 0.0001F) {
            vector.set(fallbackX, fallbackY, fallbackZ);
        } else {
            vector.normalize();
        }
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

}
