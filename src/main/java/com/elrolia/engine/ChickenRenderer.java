/*
 * Builds every live chicken as a set of oriented boxes in a reusable float buffer, then sends the
 * whole batch to one GPU buffer and draws it with one triangle draw call. render clears the buffer
 * and calls addChicken for each chicken. addChicken sets up the yaw frame, the hit-flash colours
 * and the animation offsets, then calls addCuboid directly and through addWing and addLeg. Those
 * calls share the scratch vectors and colour arrays, which are overwritten for each chicken. The
 * constructor, render and close all issue OpenGL calls, so they need a current GL context.
 */
package com.elrolia.engine;

import com.elrolia.entity.Chicken;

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
 * Builds each chicken from oriented cuboids and draws all of them in one batch.
 */
public final class ChickenRenderer implements AutoCloseable {
    /**
     * Each vertex is three 3-float attributes packed back to back, which matches the 0, 12 and 24
     * byte offsets set in the constructor.
     */
    private static final int FLOATS_PER_VERTEX = 9;
    /**
     * This per-chicken vertex reserve only sizes the buffer before it is filled; the draw count
     * comes from what was actually written.
     */
    private static final int VERTICES_PER_CHICKEN = 540;
    private static final float SCALE = 2.0F;

    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;
    /**
     * Holds 4860 floats, which is 540 vertices times 9 floats, so one chicken fits before
     * ensureCapacity has to grow it.
     */
    private FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(4860);
    private final CuboidMeshBuilder cuboids = new CuboidMeshBuilder();

    /**
     * These scratch vectors are overwritten by every addChicken call; centerScratch is reused by
     * the beak, comb, wings and legs in turn, so its value does not last past the next part.
     */
    private final Vector3f forwardScratch = new Vector3f();
    private final Vector3f rightScratch = new Vector3f();
    private final Vector3f upScratch = new Vector3f();
    private final Vector3f baseScratch = new Vector3f();
    private final Vector3f bodyCenterScratch = new Vector3f();
    private final Vector3f headCenterScratch = new Vector3f();
    private final Vector3f centerScratch = new Vector3f();
    private final Vector3f wingRightScratch = new Vector3f();
    private final Vector3f wingDownScratch = new Vector3f();
    private final Vector3f xAxisScratch = new Vector3f();
    private final Vector3f yAxisScratch = new Vector3f();
    private final Vector3f zAxisScratch = new Vector3f();
    /**
     * The per-part colours are recomputed for each chicken from its hit flash and passed to the
     * cuboid builder by reference.
     */
    private final float[] bodyColor = new float[3];
    private final float[] lightColor = new float[3];
    private final float[] wingColor = new float[3];
    private final float[] combColor = new float[3];
    private final float[] beakColor = new float[3];
    private final float[] legColor = new float[3];

    public ChickenRenderer() {
        vao = glGenVertexArrays();
        vbo = glGenBuffers();
        shader = ShaderProgram.createBasic();

        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // The stride is 9 floats times 4 bytes, which is 36 bytes between the starts of
        // consecutive vertices.
        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        glVertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0L);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(1, 3, GL_FLOAT, false, stride, 12L);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(2, 3, GL_FLOAT, false, stride, 24L);
        glEnableVertexAttribArray(2);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindVertexArray(0);
    }

    /**
     * Returns early, without touching GL state, when there are no chickens or when every chicken
     * was skipped as dead.
     */
    public void render(
        Collection<Chicken> chickens,
        Camera camera,
        Matrix4fc projection,
        DayNightCycle.State skyState,
        float timeSeconds
    ) {
        if (chickens.isEmpty()) {
            return;
        }
        // Reserves space for the worst case; dead chickens only leave part of it unused.
        ensureCapacity(chickens.size() * VERTICES_PER_CHICKEN * FLOATS_PER_VERTEX);
        vertexBuffer.clear();
        for (Chicken chicken : chickens) {
            addChicken(chicken, timeSeconds);
        }
        // flip sets the limit to the number of floats written, so the hasRemaining check and the
        // vertex count both reflect only the chickens that were actually added.
        vertexBuffer.flip();
        if (!vertexBuffer.hasRemaining()) {
            return;
        }

        // The shader must be bound before the uniforms are set, because the set calls act on the
        // bound program.
        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setVector3("uLightDirection", skyState.lightDirection());
        // Ambient light is clamped to at least 0.5, so chickens stay visible at night even when
        // the sky state reports darker ambient light.
        shader.setFloat("uAmbientLight", Math.max(0.50F, skyState.ambientLight()));
        shader.setFloat("uDiffuseLight", skyState.diffuseLight());
        shader.setVector3("uWorldTint", skyState.worldTint());

        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // The whole buffer is specified again every frame from the flipped range, so its size
        // follows the number of live chickens.
        glBufferData(GL_ARRAY_BUFFER, vertexBuffer, GL_DYNAMIC_DRAW);
        // For example, 2 live chickens at 540 vertices each give a limit of 9720 floats, and 9720
        // / 9 = 1080 vertices drawn.
        glDrawArrays(GL_TRIANGLES, 0, vertexBuffer.limit() / FLOATS_PER_VERTEX);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindVertexArray(0);
        shader.unbind();
    }

    /**
     * Frees the shader, the vertex buffer and the vertex array; none of them can be used after
     * this call.
     */
    @Override
    public void close() {
        shader.close();
        glDeleteBuffers(vbo);
        glDeleteVertexArrays(vao);
    }

    /**
     * Only grows, never shrinks; the old contents are dropped, which is fine because render clears
     * the buffer straight after.
     */
    private void ensureCapacity(int floats) {
        if (vertexBuffer.capacity() >= floats) {
            return;
        }
        vertexBuffer = BufferUtils.createFloatBuffer(floats);
    }

    private void addChicken(Chicken chicken, float timeSeconds) {
        // Dead chickens add no vertices at all, rather than being drawn darkened.
        if (chicken.isDead()) return;
        float yaw = chicken.yawRadians();
        float sinYaw = (float) Math.sin(yaw);
        float cosYaw = (float) Math.cos(yaw);
        // Forward and right are unit vectors at right angles in the ground plane: yaw 0 gives
        // forward (0,0,1) and right (1,0,0), and yaw π/2 gives forward (1,0,0) and right (0,0,-1).
        forwardScratch.set(sinYaw, 0.0F, cosYaw);
        rightScratch.set(cosYaw, 0.0F, -sinYaw);
        upScratch.set(0.0F, 1.0F, 0.0F);
        baseScratch.set(chicken.position());

        // The death argument is always 0 here, so the darkness factor in setChickenColor stays 1
        // and only the hit flash changes the colours.
        float flash = chicken.hitFlash(timeSeconds);
        setChickenColor(bodyColor, 0.93F, 0.90F, 0.74F, flash, 0.0F);
        setChickenColor(lightColor, 1.00F, 0.98F, 0.88F, flash, 0.0F);
        setChickenColor(wingColor, 0.78F, 0.74F, 0.60F, flash, 0.0F);
        setChickenColor(combColor, 0.82F, 0.16F, 0.10F, flash, 0.0F);
        setChickenColor(beakColor, 0.95F, 0.55F, 0.12F, flash, 0.0F);
        setChickenColor(legColor, 0.88F, 0.55F, 0.16F, flash, 0.0F);

        // Walk bob swings between -0.07 and 0.07 (0.035 × SCALE); adding id × 0.41 to the phase
        // keeps chickens from bobbing in step.
        float stride = (float) Math.sin(timeSeconds * 8.6F + chicken.id() * 0.41F) * 0.035F * SCALE;
        float flap = chicken.flapAmount(timeSeconds);
        float wingAngle = (float) Math.sin(timeSeconds * 18.0F + chicken.id() * 0.30F) * flap;

        // The body rises with either sign of the stride, to at most 0.68 + 0.07 × 0.22 ≈ 0.695
        // above the base.
        float bodyHeight = 0.68F + Math.abs(stride) * 0.22F;
        bodyCenterScratch.set(baseScratch)
            .add(upScratch.x * bodyHeight, upScratch.y * bodyHeight, upScratch.z * bodyHeight);
        addCuboid(bodyCenterScratch, rightScratch, 0.46F, upScratch, 0.46F, forwardScratch, 0.62F, bodyColor);
        // Part offsets are multiplied by SCALE, but the half-extents passed to addCuboid are not,
        // so the head centre sits 0.54 forward and 0.56 up from the body centre.
        headCenterScratch.set(bodyCenterScratch)
            .add(forwardScratch.x * 0.27F * SCALE, forwardScratch.y * 0.27F * SCALE, forwardScratch.z * 0.27F * SCALE)
            .add(upScratch.x * 0.28F * SCALE, upScratch.y * 0.28F * SCALE, upScratch.z * 0.28F * SCALE);
        addCuboid(headCenterScratch, rightScratch, 0.30F, upScratch, 0.32F, forwardScratch, 0.30F, lightColor);

        // The beak sits 0.32 in front of the head centre and 0.04 below it.
        centerScratch.set(headCenterScratch).add(forwardScratch.x * 0.16F * SCALE, forwardScratch.y * 0.16F * SCALE, forwardScratch.z * 0.16F * SCALE)
            .sub(upScratch.x * 0.02F * SCALE, upScratch.y * 0.02F * SCALE, upScratch.z * 0.02F * SCALE);
        addCuboid(centerScratch, rightScratch, 0.14F, upScratch, 0.08F, forwardScratch, 0.17F, beakColor);
        // The comb sits 0.34 above the head centre.
        centerScratch.set(headCenterScratch).add(upScratch.x * 0.17F * SCALE, upScratch.y * 0.17F * SCALE, upScratch.z * 0.17F * SCALE);
        addCuboid(centerScratch, rightScratch, 0.14F, upScratch, 0.10F, forwardScratch, 0.09F, combColor);

        // Each side is mirrored by its sign and by a negated angle; addWing only uses the absolute
        // angle, so both wings spread outward by the same amount.
        addWing(bodyCenterScratch, rightScratch, upScratch, forwardScratch, 1.0F, wingAngle, wingColor);
        addWing(bodyCenterScratch, rightScratch, upScratch, forwardScratch, -1.0F, -wingAngle, wingColor);
        // The legs get opposite strides, so one lifts while the other lowers.
        addLeg(baseScratch, rightScratch, upScratch, forwardScratch, 0.075F, stride, legColor);
        addLeg(baseScratch, rightScratch, upScratch, forwardScratch, -0.075F, -stride, legColor);
    }

    /**
     * The wing's own right axis is the body's right axis times side, so with side -1 the left wing
     * is the mirror image of the right one.
     */
    private void addWing(Vector3f bodyCenter, Vector3f right, Vector3f up, Vector3f forward, float side, float angle, float[] color) {
        wingRightScratch.set(right.x * side, right.y * side, right.z * side);
        // The wing hangs straight down at angle 0; at |angle| = 1 it points along -up + 0.55 ×
        // right, normalized, which tilts its tip outward.
        wingDownScratch.set(-up.x, -up.y, -up.z)
            .add(wingRightScratch.x * Math.abs(angle) * 0.55F, wingRightScratch.y * Math.abs(angle) * 0.55F, wingRightScratch.z * Math.abs(angle) * 0.55F);
        // If the tilted direction shrinks below a squared length of 1e-4, it falls back to plain
        // down instead of normalizing a near-zero vector.
        normalizeOr(wingDownScratch, -up.x, -up.y, -up.z);
        // The wing centre sits 0.5 out to its side and 0.04 below the body centre.
        centerScratch.set(bodyCenter)
            .add(wingRightScratch.x * 0.25F * SCALE, wingRightScratch.y * 0.25F * SCALE, wingRightScratch.z * 0.25F * SCALE)
            .sub(up.x * 0.02F * SCALE, up.y * 0.02F * SCALE, up.z * 0.02F * SCALE);
        addCuboid(centerScratch, wingRightScratch, 0.10F, wingDownScratch, 0.40F, forward, 0.44F, color);
    }

    private void addLeg(Vector3f base, Vector3f right, Vector3f up, Vector3f forward, float side, float stride, float[] color) {
        // Each leg is 0.15 to its side and 0.06 behind the base, and its centre height 0.28 +
        // stride moves the whole box up or down.
        centerScratch.set(base).add(right.x * side * SCALE, right.y * side * SCALE, right.z * side * SCALE)
            .sub(forward.x * 0.03F * SCALE, forward.y * 0.03F * SCALE, forward.z * 0.03F * SCALE)
            .add(up.x * (0.28F + stride), up.y * (0.28F + stride), up.z * (0.28F + stride));
        addCuboid(centerScratch, right, 0.06F, up, 0.28F, forward, 0.06F, color);
    }

    /**
     * Red is pushed 72% of the way to 1 at full flash while green and blue are halved; for example
     * body red 0.93 becomes 0.93 + 0.07 × 0.72 ≈ 0.980 and green 0.90 becomes 0.45.
     */
    private static void setChickenColor(float[] destination, float red, float green, float blue, float hitFlash, float death) {
        float resultRed = red + (1.0F - red) * hitFlash * 0.72F;
        float resultGreen = green * (1.0F - hitFlash * 0.50F);
        float resultBlue = blue * (1.0F - hitFlash * 0.50F);
        float darkness = 1.0F - death * 0.42F;
        destination[0] = resultRed * darkness;
        destination[1] = resultGreen * darkness;
        destination[2] = resultBlue * darkness;
    }

    /**
     * Builds the box from three half-axis vectors, each axis scaled by its half-size, and appends
     * its vertices at the buffer's current position.
     */
    private void addCuboid(Vector3f center, Vector3f right, float halfX, Vector3f up, float halfY, Vector3f forward, float halfZ, float[] color) {
        setScaled(xAxisScratch, right, halfX);
        setScaled(yAxisScratch, up, halfY);
        setScaled(zAxisScratch, forward, halfZ);
        cuboids.addCuboid(vertexBuffer, center, xAxisScratch, yAxisScratch, zAxisScratch, color);
    }

    private static void setScaled(Vector3f destination, Vector3f axis, float scale) {
        destination.set(axis.x * scale, axis.y * scale, axis.z * scale);
    }

    /**
     * Replaces the vector with the fallback when its squared length is at most 1e-4; otherwise it
     * scales the vector to unit length.
     */
    private static void normalizeOr(Vector3f vector, float x, float y, float z) {
        if (vector.lengthSquared() <= 1.0e-4F) {
            vector.set(x, y, z);
        } else {
            vector.normalize();
        }
    }
}
