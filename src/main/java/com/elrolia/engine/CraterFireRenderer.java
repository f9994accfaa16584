/*
 * Builds one batch of translucent flame triangles each frame and draws it with a single call.
 * render clears the shared vertex buffer, fills it from campfire pits near the camera and, where
 * the world reports the area may hold crater interior, from every column whose fire support height
 * is defined, then flips it and uploads it. Each fire goes through addFireAt, which derives its
 * timing and size from time and per-column values, then writes an ember quad and three flame
 * planes. Every geometry helper ends in addVertex, so the buffer's write position is the only
 * state carried between them.
 */
package com.elrolia.engine;

import com.elrolia.world.CraterFireManager;
import com.elrolia.world.ElroLia;

import java.nio.FloatBuffer;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class CraterFireRenderer implements AutoCloseable {
    /**
     * Three position floats then four RGBA floats per vertex, giving a 28-byte stride.
     */
    private static final int FLOATS_PER_VERTEX = 7;
    /**
     * Space reserved per fire before writing: a fire actually writes 33 vertices (6 for the ember
     * quad plus 3 planes of 9), so the check leaves headroom.
     */
    private static final int VERTICES_PER_FIRE = 60;
    /**
     * Caps one frame at 3,000 reserved fires, i.e. 180,000 vertices or 1,260,000 floats in the
     * direct buffer allocated once in the constructor.
     */
    private static final int MAX_VERTICES = 3_000 * VERTICES_PER_FIRE;
    /**
     * Half-side of the square searched around the camera, so the crater scan covers 125 by 125
     * columns (15,625 lookups).
     */
    private static final int RENDER_RADIUS_BLOCKS = 62;
    /**
     * Horizontal plane directions: A and B are perpendicular, since their dot product is zero.
     */
    private static final float DIAGONAL_A_X = 0.71703196f;
    private static final float DIAGONAL_A_Z = 0.69703996f;
    private static final float DIAGONAL_B_X = -0.69703996f;
    private static final float DIAGONAL_B_Z = 0.71703196f;
    /**
     * Passed as uWorldTint so the per-vertex colours reach the shader unmodified by any world
     * tint.
     */
    private static final Vector3f WHITE_TINT = new Vector3f(1.0f, 1.0f, 1.0f);

    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;
    private final FloatBuffer vertexBuffer;

    /**
     * Needs a current GL context. The VAO records attribute 0 as position (offset 0) and attribute
     * 1 as colour (offset 12 bytes), so unbinding the array buffer afterwards does not lose the
     * layout.
     */
    public CraterFireRenderer() {
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        shader = ShaderProgram.createVertexColorAlpha();
        vertexBuffer = BufferUtils.createFloatBuffer(MAX_VERTICES * FLOATS_PER_VERTEX);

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

    public void render(CraterFireManager fireManager, ElroLia world, Camera camera, Matrix4fc projection, float timeSeconds) {
        vertexBuffer.clear();
        int centerX = ElroLia.worldToBlock(camera.position().x);
        int centerZ = ElroLia.worldToBlock(camera.position().z);
        int minX = centerX - RENDER_RADIUS_BLOCKS;
        int maxX = centerX + RENDER_RADIUS_BLOCKS;
        int minZ = centerZ - RENDER_RADIUS_BLOCKS;
        int maxZ = centerZ + RENDER_RADIUS_BLOCKS;

        // A pit origin is a campfire cell with no campfire to its -x or -z side; only it spawns a
        // fire, so a multi-cell pit gets one flame placed at blockToWorld(x + 1, z + 1) rather
        // than one per cell, lifted 0.22 above the cell's y.
        world.forEachCampfireCell((x, y, z) -> {
            boolean inRange = x >= minX && x <= maxX && z >= minZ && z <= maxZ;
            boolean pitOrigin = world.blockAt(x - 1, y, z) != ElroLia.Block.CAMPFIRE && world.blockAt(x, y, z - 1) != ElroLia.Block.CAMPFIRE;
            if (inRange && pitOrigin) {
                addFireAt(
                    fireManager,
                    world,
                    x,
                    z,
                    ElroLia.blockToWorld(x + 1),
                    ElroLia.blockToWorld(z + 1),
                    ElroLia.blockToWorld(y) + 0.22f,
                    1.0f,
                    timeSeconds
                );
            }
        });
        // The per-column scan is skipped entirely when the world says no crater interior can
        // overlap the box; fireSupportYAt signals a column without fire by returning
        // Integer.MIN_VALUE.
        if (shouldScanFireArea(world, minX, minZ, maxX, maxZ)) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    int y = fireManager.fireSupportYAt(world, x, z);
                    if (y != Integer.MIN_VALUE) {
                        addFire(fireManager, world, x, y, z, timeSeconds);
                    }
                }
            }
        }

        // Flip turns the written length into the limit; an empty batch returns before any GL state
        // is touched.
        vertexBuffer.flip();
        if (!vertexBuffer.hasRemaining()) {
            return;
        }

        // Blending with depth writes off lets overlapping flames show through each other without
        // one hiding the next in the depth buffer; both states are restored after the draw.
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDepthMask(false);
        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setVector3("uWorldTint", WHITE_TINT);
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // The whole batch is re-uploaded every frame, and the vertex count is the float count
        // divided by seven.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBuffer, GL15.GL_DYNAMIC_DRAW);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexBuffer.limit() / FLOATS_PER_VERTEX);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        shader.unbind();
        GL11.glDepthMask(true);
        GL11.glDisable(GL11.GL_BLEND);
    }

    @Override
    public void close() {
        shader.close();
        GL15.glDeleteBuffers(vbo);
        GL30.glDeleteVertexArrays(vao);
    }

    static boolean shouldScanFireArea(ElroLia world, int minX, int minZ, int maxX, int maxZ) {
        return world.mayContainMeteorCraterInterior(minX, minZ, maxX, maxZ);
    }

    /**
     * Crater fires sit at the middle of their column, 0.028 above the supporting block's top.
     */
    private void addFire(CraterFireManager fireManager, ElroLia world, int x, int y, int z, float timeSeconds) {
        addFireAt(
            fireManager,
            world,
            x,
            z,
            ElroLia.blockCenterToWorld(x),
            ElroLia.blockCenterToWorld(z),
            ElroLia.blockTopToWorld(y) + 0.028f,
            1.0f,
            timeSeconds
        );
    }

    /**
     * When fewer than 420 floats remain the fire is dropped silently, so later fires in a crowded
     * frame vanish instead of overflowing. Speed example: style 2 with variant 0.5 gives 7.2 + 2.7
     * + 0.55 = 10.45 radians per second. positiveWave keeps pulses in 0..1, so lean swings by
     * ±0.03 block for style 0, growing by 0.006 per style step.
     */
    private void addFireAt(CraterFireManager fireManager, ElroLia world, int x, int z, float centerX, float centerZ, float baseY, float sizeScale, float timeSeconds) {
        if (vertexBuffer.remaining() < VERTICES_PER_FIRE * FLOATS_PER_VERTEX) {
            return;
        }
        float blockSize = ElroLia.BLOCK_SIZE;
        float variant = fireManager.flameVariant(world, x, z);
        float phase = fireManager.flamePhase(world, x, z);
        int style = fireManager.flameStyle(world, x, z);
        float speed = 7.2f + style * 1.35f + variant * 1.1f;
        float pulse = positiveWave(timeSeconds * speed + phase);
        float secondaryPulse = positiveWave(timeSeconds * (speed * 1.45f + 1.1f) + phase * 1.37f);
        float emberPulse = positiveWave(timeSeconds * (5.2f + style * 0.9f) + phase * 0.62f);
        float leanX = (positiveWave(phase + timeSeconds * (2.8f + style * 0.45f)) - 0.5f) * (0.060f + style * 0.012f) * blockSize * sizeScale;
        float leanZ = (positiveWave(phase * 0.7f + timeSeconds * (2.5f + style * 0.38f)) - 0.5f) * (0.060f + style * 0.012f) * blockSize * sizeScale;
        float height = (0.340f + variant * 0.140f + pulse * 0.130f + style * 0.018f) * blockSize * sizeScale;
        // Width is used as a half-width by the ember and the flame planes, so a plane spans twice
        // this value.
        float width = (0.330f + variant * 0.120f + secondaryPulse * 0.060f) * blockSize * sizeScale;

        addEmber(
            centerX,
            baseY,
            centerZ,
            width * (0.96f + style * 0.06f),
            1.0f,
            0.200f + emberPulse * 0.070f,
            0.015f,
            0.240f + emberPulse * 0.160f
        );

        // Styles 0 to 2 pick their own shape; any other value, including a negative one, gets the
        // wide flicker shape.
        switch (style) {
            case 0 -> addLowCrossFire(centerX, baseY, centerZ, leanX, leanZ, width, height);
            case 1 -> addLopsidedFire(centerX, baseY, centerZ, leanX, leanZ, width, height, blockSize, pulse);
            case 2 -> addSplitTongueFire(centerX, baseY, centerZ, leanX, leanZ, width, height, blockSize, secondaryPulse);
            default -> addWideFlickerFire(centerX, baseY, centerZ, leanX, leanZ, width, height, blockSize, pulse);
        }
    }

    /**
     * Two perpendicular planes along the X and Z axes, plus a narrower, brighter core raised by 8%
     * of the height and leaning about a third as much.
     */
    private void addLowCrossFire(float baseX, float baseY, float baseZ, float leanX, float leanZ, float width, float height) {
        addFlamePlane(baseX, baseY, baseZ, 1.0f, 0.0f, leanX, leanZ, width * 1.00f, height, 1.0f, 0.240f, 0.030f, 0.520f);
        addFlamePlane(baseX, baseY, baseZ, 0.0f, 1.0f, leanX, leanZ, width * 0.92f, height * 0.88f, 1.0f, 0.160f, 0.020f, 0.460f);
        addFlamePlane(baseX, baseY + height * 0.08f, baseZ, 1.0f, 0.0f, leanX * 0.36f, leanZ * 0.36f, width * 0.48f, height * 0.68f, 1.0f, 0.720f, 0.160f, 0.640f);
    }

    private void addLopsidedFire(float baseX, float baseY, float baseZ, float leanX, float leanZ, float width, float height, float blockSize, float pulse) {
        // The outer diagonal plane slides along X by up to ±0.05 block with the pulse and leans an
        // extra 0.035 block toward +Z.
        float shiftX = (pulse - 0.5f) * 0.100f * blockSize;
        addFlamePlane(baseX + shiftX, baseY, baseZ, DIAGONAL_A_X, DIAGONAL_A_Z, leanX, leanZ + 0.035f * blockSize, width * 1.12f, height * 0.92f, 1.0f, 0.220f, 0.020f, 0.500f);
        addFlamePlane(baseX, baseY, baseZ, 1.0f, 0.0f, leanX * 0.72f, leanZ * 0.72f, width * 0.74f, height * 1.10f, 1.0f, 0.340f, 0.050f, 0.440f);
        addFlamePlane(baseX, baseY + height * 0.05f, baseZ, 0.0f, 1.0f, leanX * 0.28f, leanZ * 0.28f, width * 0.38f, height * 0.64f, 1.0f, 0.800f, 0.220f, 0.620f);
    }

    private void addSplitTongueFire(float baseX, float baseY, float baseZ, float leanX, float leanZ, float width, float height, float blockSize, float pulse) {
        // Two Z-facing tongues offset to either side and leaning apart, their heights moving in
        // opposite directions with the pulse, plus a short bright diagonal core.
        addFlamePlane(baseX - 0.140f * blockSize, baseY, baseZ, 0.0f, 1.0f, leanX - 0.030f * blockSize, leanZ, width * 0.58f, height * (0.82f + pulse * 0.16f), 1.0f, 0.200f, 0.020f, 0.460f);
        addFlamePlane(baseX + 0.130f * blockSize, baseY, baseZ, 0.0f, 1.0f, leanX + 0.040f * blockSize, leanZ, width * 0.54f, height * (1.00f - pulse * 0.10f), 1.0f, 0.280f, 0.040f, 0.500f);
        addFlamePlane(baseX, baseY, baseZ, DIAGONAL_B_X, DIAGONAL_B_Z, leanX * 0.34f, leanZ * 0.34f, width * 0.46f, height * 0.62f, 1.0f, 0.880f, 0.340f, 0.600f);
    }

    private void addWideFlickerFire(float baseX, float baseY, float baseZ, float leanX, float leanZ, float width, float height, float blockSize, float pulse) {
        // The two wide planes start 0.012 block higher than the base, while the offset diagonal
        // tongue keeps the original base and grows with the pulse.
        float lowBaseY = baseY + 0.012f * blockSize;
        addFlamePlane(baseX, lowBaseY, baseZ, 1.0f, 0.0f, leanX * 0.45f, leanZ * 0.45f, width * 1.20f, height * 0.72f, 1.0f, 0.180f, 0.020f, 0.440f);
        addFlamePlane(baseX, lowBaseY, baseZ, 0.0f, 1.0f, leanX * 0.38f, leanZ * 0.38f, width * 1.08f, height * 0.68f, 1.0f, 0.150f, 0.020f, 0.400f);
        addFlamePlane(baseX + 0.050192237f * blockSize, baseY, baseZ + 0.048792798f * blockSize, DIAGONAL_B_X, DIAGONAL_B_Z, leanX * 0.62f, leanZ * 0.62f, width * 0.42f, height * (0.76f + pulse * 0.18f), 1.0f, 0.720f, 0.180f, 0.580f);
    }

    /**
     * A flat horizontal square of side twice halfWidth at the flame base, written as two
     * triangles.
     */
    private void addEmber(float centerX, float centerY, float centerZ, float halfWidth, float red, float green, float blue, float alpha) {
        addQuad(
            centerX - halfWidth, centerY, centerZ - halfWidth,
            centerX + halfWidth, centerY, centerZ - halfWidth,
            centerX + halfWidth, centerY, centerZ + halfWidth,
            centerX - halfWidth, centerY, centerZ + halfWidth,
            red,
            green,
            blue,
            alpha
        );
    }

    /**
     * Shapes a five-point flame outline in the vertical plane spanned by the horizontal direction
     * (rightX, rightZ): full width at the base, narrowed to 68% at 42% of the height and shifted
     * by 35% of the lean, then meeting at a tip displaced by the full lean. Three flat-coloured
     * triangles fill it: a dimmer, more transparent base, a middle at the given colour, and a
     * brighter tip whose green and blue are capped at 1.
     */
    private void addFlamePlane(float baseX, float baseY, float baseZ, float rightX, float rightZ, float leanX, float leanZ, float halfWidth, float height, float red, float green, float blue, float alpha) {
        float bottomLeftX = baseX - rightX * halfWidth;
        float bottomLeftY = baseY;
        float bottomLeftZ = baseZ - rightZ * halfWidth;
        float bottomRightX = baseX + rightX * halfWidth;
        float bottomRightY = baseY;
        float bottomRightZ = baseZ + rightZ * halfWidth;
        float midOffset = halfWidth * 0.68f;
        float midLeanX = leanX * 0.35f;
        float midLeanZ = leanZ * 0.35f;
        float midY = baseY + height * 0.42f;
        float midLeftX = baseX - rightX * midOffset + midLeanX;
        float midLeftZ = baseZ - rightZ * midOffset + midLeanZ;
        float midRightX = baseX + rightX * midOffset + midLeanX;
        float midRightZ = baseZ + rightZ * midOffset + midLeanZ;
        float topX = baseX + leanX;
        float topY = baseY + height;
        float topZ = baseZ + leanZ;

        addTriangle(bottomLeftX, bottomLeftY, bottomLeftZ, bottomRightX, bottomRightY, bottomRightZ, midRightX, midY, midRightZ, red, green * 0.82f, blue * 0.60f, alpha * 0.72f);
        addTriangle(bottomLeftX, bottomLeftY, bottomLeftZ, midRightX, midY, midRightZ, midLeftX, midY, midLeftZ, red, green, blue, alpha);
        addTriangle(midLeftX, midY, midLeftZ, midRightX, midY, midRightZ, topX, topY, topZ, red, Math.min(1.0f, green * 1.12f), Math.min(1.0f, blue * 1.18f), alpha * 0.82f);
    }

    /**
     * Splits a quad into the triangles a-b-c and a-c-d, so the corners must be given in order
     * around the edge.
     */
    private void addQuad(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, float red, float green, float blue, float alpha) {
        addTriangle(ax, ay, az, bx, by, bz, cx, cy, cz, red, green, blue, alpha);
        addTriangle(ax, ay, az, cx, cy, cz, dx, dy, dz, red, green, blue, alpha);
    }

    private void addTriangle(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float red, float green, float blue, float alpha) {
        addVertex(ax, ay, az, red, green, blue, alpha);
        addVertex(bx, by, bz, red, green, blue, alpha);
        addVertex(cx, cy, cz, red, green, blue, alpha);
    }

    /**
     * Relies on addFireAt's space check; called past capacity, put would throw
     * BufferOverflowException.
     */
    private void addVertex(float x, float y, float z, float red, float green, float blue, float alpha) {
        vertexBuffer.put(x);
        vertexBuffer.put(y);
        vertexBuffer.put(z);
        vertexBuffer.put(red);
        vertexBuffer.put(green);
        vertexBuffer.put(blue);
        vertexBuffer.put(alpha);
    }

    /**
     * Maps sine into 0..1 so pulses scale sizes without going negative.
     */
    private static float positiveWave(float value) {
        return (float) Math.sin(value) * 0.5f + 0.5f;
    }
}
