/*
 * Turns each remote player's position, yaw, id and movement flag into six upright cuboids (torso,
 * head, two arms and two legs), gathers them in one float buffer and draws them in a single call
 * with the basic shader. render grows and clears the buffer. addPlayer then sets the shared
 * forward/right frame and the shirt colour that the addCuboid helpers read, so players are built
 * strictly one after another. Every GL call needs the current OpenGL context.
 */
package com.elrolia.engine;

import com.elrolia.world.ElroLia;

import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.Objects;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Draws remote players as oriented blocky avatars lit by the day/night cycle.
 */
public final class RemotePlayerRenderer implements AutoCloseable {
    private static final int FLOATS_PER_VERTEX = 9;
    private static final int CUBOIDS_PER_PLAYER = 6;
    /**
     * Sized as 36 vertices for each of the six cuboids addPlayer emits; adding a body part means
     * raising it.
     */
    private static final int VERTICES_PER_PLAYER = 216;
    private static final float SCALE = 2.0F;
    private static final float[] SKIN = {0.82F, 0.58F, 0.42F};
    private static final float[] TROUSERS = {0.16F, 0.24F, 0.38F};

    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;
    private final CuboidMeshBuilder cuboids = new CuboidMeshBuilder();
    private final Vector3f center = new Vector3f();
    private final Vector3f right = new Vector3f();
    /**
     * Fixed world up; yaw only turns forward and right around it, which keeps every part upright,
     * so nothing may modify this vector.
     */
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f forward = new Vector3f();
    private final Vector3f xAxis = new Vector3f();
    private final Vector3f yAxis = new Vector3f();
    private final Vector3f zAxis = new Vector3f();
    /**
     * Per-player shirt colour, rewritten in addPlayer before any cuboid uses it.
     */
    private final float[] shirt = new float[3];
    private FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(
        VERTICES_PER_PLAYER * FLOATS_PER_VERTEX
    );

    public RemotePlayerRenderer() {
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
        Collection<PlayerView> players,
        Camera camera,
        Matrix4fc projection,
        DayNightCycle.State skyState,
        float timeSeconds
    ) {
        // A null collection throws NullPointerException naming players, and an empty one draws
        // nothing.
        Objects.requireNonNull(players, "players");
        if (players.isEmpty()) {
            return;
        }
        ensureCapacity(players.size() * VERTICES_PER_PLAYER * FLOATS_PER_VERTEX);
        vertexBuffer.clear();
        for (PlayerView player : players) {
            addPlayer(player, timeSeconds);
        }
        vertexBuffer.flip();
        if (!vertexBuffer.hasRemaining()) {
            return;
        }
        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setVector3("uLightDirection", skyState.lightDirection());
        // The 0.48 floor keeps avatars visible when the sky's ambient light is lower.
        shader.setFloat("uAmbientLight", Math.max(0.48F, skyState.ambientLight()));
        shader.setFloat("uDiffuseLight", skyState.diffuseLight());
        shader.setVector3("uWorldTint", skyState.worldTint());
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBuffer, GL15.GL_DYNAMIC_DRAW);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexBuffer.limit() / FLOATS_PER_VERTEX);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        shader.unbind();
    }

    private void addPlayer(PlayerView player, float timeSeconds) {
        // Yaw 0 faces +X and yaw 90 faces +Z; right is forward × up, so at yaw 0 right is +Z.
        float radians = (float) Math.toRadians(player.yawDegrees());
        forward.set((float) Math.cos(radians), 0.0F, (float) Math.sin(radians));
        right.set(forward).cross(up).normalize();
        int hash = Long.hashCode(player.playerId());
        // Each channel takes one byte of the id's hash and maps 0..255 onto 0.24..0.72, e.g. a
        // byte of 128 gives about 0.48, so a given id always gets the same shirt.
        shirt[0] = 0.24F + ((hash >>> 16) & 255) / 255.0F * 0.48F;
        shirt[1] = 0.24F + ((hash >>> 8) & 255) / 255.0F * 0.48F;
        shirt[2] = 0.24F + (hash & 255) / 255.0F * 0.48F;
        float footY = player.eyeY() - ElroLia.EYE_HEIGHT;
        // While moving, limbs bob vertically by up to 0.12 units with a period of about 0.79 s,
        // and the id term offsets the phase between players. The signs below move each arm against
        // the leg on the same side.
        float swing = player.moving()
            ? (float) Math.sin(timeSeconds * 8.0F + player.playerId() * 0.37F) * 0.06F * SCALE
            : 0.0F;
        // Heights are model units times SCALE above the feet: the torso is centered at 2.46 with
        // half height 0.76, and the head at 3.44.
        addCuboid(player.x(), footY + 1.23F * SCALE, player.z(), 0.27F, 0.38F, 0.16F, shirt);
        addCuboid(player.x(), footY + 1.72F * SCALE, player.z(), 0.23F, 0.24F, 0.23F, SKIN);
        addCuboidOffset(player, footY + 1.23F * SCALE + swing, 0.38F, 0.10F, 0.36F, 0.10F, SKIN);
        addCuboidOffset(player, footY + 1.23F * SCALE - swing, -0.38F, 0.10F, 0.36F, 0.10F, SKIN);
        addCuboidOffset(player, footY + 0.45F * SCALE - swing, 0.14F, 0.08F, 0.45F, 0.11F, TROUSERS);
        addCuboidOffset(player, footY + 0.45F * SCALE + swing, -0.14F, 0.08F, 0.45F, 0.11F, TROUSERS);
    }

    private void addCuboidOffset(
        PlayerView player,
        float y,
        float rightOffset,
        float forwardOffset,
        float halfHeight,
        float halfWidth,
        float[] color
    ) {
        // Only the x and z parts of right and forward are used because both are horizontal; an
        // arm's right offset of 0.38 places it 0.76 units to the side.
        center.set(player.x(), y, player.z())
            .add(right.x * rightOffset * SCALE, 0.0F, right.z * rightOffset * SCALE)
            .add(forward.x * forwardOffset * SCALE, 0.0F, forward.z * forwardOffset * SCALE);
        addCuboid(center.x, center.y, center.z, halfWidth, halfHeight, halfWidth, color);
    }

    private void addCuboid(
        float x,
        float y,
        float z,
        float halfRight,
        float halfUp,
        float halfForward,
        float[] color
    ) {
        center.set(x, y, z);
        // Half sizes are in model units and are scaled by SCALE like the offsets, so a half width
        // of 0.23 gives a half-extent axis of 0.46.
        xAxis.set(right).mul(halfRight * SCALE);
        yAxis.set(up).mul(halfUp * SCALE);
        zAxis.set(forward).mul(halfForward * SCALE);
        cuboids.addCuboid(vertexBuffer, center, xAxis, yAxis, zAxis, color);
    }

    /**
     * Grows only, and render calls it before clear() so a replacement buffer starts empty.
     */
    private void ensureCapacity(int floats) {
        if (vertexBuffer.capacity() < floats) {
            vertexBuffer = BufferUtils.createFloatBuffer(floats);
        }
    }

    @Override
    public void close() {
        shader.close();
        GL15.glDeleteBuffers(vbo);
        GL30.glDeleteVertexArrays(vao);
    }

    public record PlayerView(
        long playerId,
        String username,
        float x,
        float eyeY,
        float z,
        float yawDegrees,
        boolean moving
    ) {
        public PlayerView {
            // A null username becomes an empty string.
            username = Objects.requireNonNullElse(username, "");
        }
    }
}
