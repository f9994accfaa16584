/*
 * Builds two block-style wizards, a blue one left of the camera and a red one right of it, as
 * cuboids written into one CPU-side float buffer each frame, then uploads and draws them in a
 * single call. render clears the buffer and has addWizard place each figure using basePosition and
 * wizardForward. addCuboid, addFace and addVertex then append interleaved position, normal and
 * pre-shaded colour floats. Elapsed time drives bobbing, arm sway and crystal pulse, and after
 * fixed timestamps each wizard turns and climbs away along a smoothed arc. The constructor, render
 * and close issue OpenGL calls, so each needs a current GL context.
 */
package com.elrolia.engine;

import com.elrolia.world.ElroLia;

import java.nio.FloatBuffer;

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

public final class WizardIntroRenderer implements AutoCloseable {
    /**
     * Three position, three normal and three pre-shaded colour floats, matching the three
     * attribute pointers set up in the constructor.
     */
    private static final int FLOATS_PER_VERTEX = 9;
    /**
     * Each cuboid emits 36 vertices and each wizard has ten cuboids, so a frame uses 720 of these;
     * addVertex drops anything past the limit.
     */
    private static final int MAX_VERTEX_COUNT = 6000;
    /**
     * Multiplies sideways offsets, bob and sway amplitudes and the crystal size; most vertical
     * offsets and cuboid extents are not scaled.
     */
    private static final float SCALE = 2.0f;
    private static final float START_HEIGHT_BLOCKS = 2.0f;
    /**
     * Fly-away windows measured on elapsedSeconds; red leaves first, and each wizard's climb is
     * smoothed over its own window (red 2.2 s, blue 2.8 s).
     */
    private static final float RED_FLY_AWAY_START_SECONDS = 10.95f;
    private static final float RED_FLY_AWAY_END_SECONDS = 13.15f;
    private static final float BLUE_FLY_AWAY_START_SECONDS = 11.60f;
    private static final float BLUE_FLY_AWAY_END_SECONDS = 14.40f;

    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;
    /**
     * Reused every frame: render clears, refills and flips it before upload, so its contents are
     * only meaningful during a render call.
     */
    private final FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(MAX_VERTEX_COUNT * FLOATS_PER_VERTEX);

    public WizardIntroRenderer() {
        vao = glGenVertexArrays();
        vbo = glGenBuffers();
        shader = ShaderProgram.createBasic();

        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);

        // 36-byte stride; byte offsets 0, 12 and 24 select position, normal and colour for
        // attributes 0, 1 and 2.
        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        glVertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0L);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(1, 3, GL_FLOAT, false, stride, 3L * Float.BYTES);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(2, 3, GL_FLOAT, false, stride, 6L * Float.BYTES);
        glEnableVertexAttribArray(2);

        // Unbinding leaves the attribute setup recorded in the VAO, which render binds again
        // before drawing.
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindVertexArray(0);
    }

    public void render(ElroLia world, Camera camera, Matrix4fc projection, DayNightCycle.State skyState, float elapsedSeconds) {
        vertexBuffer.clear();
        // Side -1 puts the blue wizard left of the camera and +1 the red one right; side also
        // mirrors the staff, arm, flight direction and bob phase.
        addWizard(world, camera, elapsedSeconds, -1f, true);
        addWizard(world, camera, elapsedSeconds, 1f, false);
        vertexBuffer.flip();
        // Skips all shader and GL work when nothing was written, so no zero-vertex upload or draw
        // happens.
        if (!vertexBuffer.hasRemaining()) {
            return;
        }

        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setVector3("uLightDirection", skyState.lightDirection());
        // Ambient light is floored at 0.46 so the figures stay visible under a darker sky state.
        shader.setFloat("uAmbientLight", Math.max(0.46f, skyState.ambientLight()));
        shader.setFloat("uDiffuseLight", skyState.diffuseLight());
        shader.setVector3("uWorldTint", skyState.worldTint());

        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // Uploads only the flipped range, reallocating the buffer store every frame with the
        // dynamic usage hint.
        glBufferData(GL_ARRAY_BUFFER, vertexBuffer, GL_DYNAMIC_DRAW);

        // Vertex count is floats written divided by nine; e.g. 6480 floats give 720 vertices.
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
     * Lays out one wizard from ten cuboids around base, using forward, a derived right and world
     * up, so every part turns together when wizardForward changes.
     */
    private void addWizard(ElroLia world, Camera camera, float elapsedSeconds, float side, boolean blue) {
        Vector3f base = basePosition(world, camera, elapsedSeconds, side, blue);
        // Blue stands 1.1 units higher than red.
        if (blue) {
            base.y += 1.1f;
        }

        Vector3f forward = wizardForward(elapsedSeconds, side, blue);
        // Horizontal vector perpendicular to forward: for forward (0,0,1) it is (1,0,0).
        Vector3f right = new Vector3f(forward.z, 0f, -forward.x).normalize();
        Vector3f up = new Vector3f(0f, 1f, 0f);

        // Bob swings up to ±0.1 units; adding side offsets the two wizards' phases by two radians
        // so they do not bob in step.
        float bob = (float) Math.sin(elapsedSeconds * 3.2f + side) * 0.05f * SCALE;
        // RGB colours in 0..1, scaled later by the per-face shade in addCuboid.
        float[] robe = blue ? new float[]{0.12f, 0.32f, 0.92f} : new float[]{0.86f, 0.12f, 0.10f};
        float[] robeDark = blue ? new float[]{0.04f, 0.12f, 0.48f} : new float[]{0.38f, 0.03f, 0.03f};
        float[] robeLight = blue ? new float[]{0.38f, 0.62f, 1.0f} : new float[]{1.0f, 0.42f, 0.32f};
        float[] skin = {0.86f, 0.70f, 0.52f};
        float[] beard = blue ? new float[]{0.76f, 0.88f, 1.0f} : new float[]{0.92f, 0.82f, 0.62f};
        float[] staff = {0.30f, 0.18f, 0.08f};
        float[] crystal = blue ? new float[]{0.44f, 0.92f, 1.0f} : new float[]{1.0f, 0.48f, 0.16f};

        // Robe centre sits 1.64 above base plus bob; the second cuboid is a thin lighter panel
        // centred 0.52 forward, straddling the robe's 0.48 front face.
        Vector3f robeCenter = new Vector3f(base).add(new Vector3f(up).mul(1.64f + bob));
        addCuboid(robeCenter, new Vector3f(right).mul(0.72f), new Vector3f(up).mul(1.4f), new Vector3f(forward).mul(0.48f), robe);
        addCuboid(new Vector3f(robeCenter).sub(new Vector3f(up).mul(0.60f)).add(new Vector3f(forward).mul(0.52f)),
                new Vector3f(right).mul(0.62f), new Vector3f(up).mul(0.44f), new Vector3f(forward).mul(0.07f), robeLight);

        // Head sits 3.28 above base and bobs with the robe; the beard is pushed 0.44 forward, just
        // past the head's 0.42 half-depth, and 0.20 down.
        Vector3f head = new Vector3f(base).add(new Vector3f(up).mul(3.28f + bob)).add(new Vector3f(forward).mul(0.04f));
        addCuboid(head, new Vector3f(right).mul(0.48f), new Vector3f(up).mul(0.48f), new Vector3f(forward).mul(0.42f), skin);
        addCuboid(new Vector3f(head).add(new Vector3f(forward).mul(0.44f)).sub(new Vector3f(up).mul(0.20f)),
                new Vector3f(right).mul(0.36f), new Vector3f(up).mul(0.36f), new Vector3f(forward).mul(0.07f), beard);

        // Hat is three stacked cuboids: a wide dark brim, a robe-coloured crown and a small light
        // tip set back 0.12.
        Vector3f hatBase = new Vector3f(head).add(new Vector3f(up).mul(0.60f));
        addCuboid(hatBase, new Vector3f(right).mul(0.68f), new Vector3f(up).mul(0.16f), new Vector3f(forward).mul(0.60f), robeDark);
        addCuboid(new Vector3f(hatBase).add(new Vector3f(up).mul(0.52f)), new Vector3f(right).mul(0.44f),
                new Vector3f(up).mul(0.56f), new Vector3f(forward).mul(0.40f), robe);
        addCuboid(new Vector3f(hatBase).add(new Vector3f(up).mul(1.20f)).sub(new Vector3f(forward).mul(0.12f)),
                new Vector3f(right).mul(0.24f), new Vector3f(up).mul(0.36f), new Vector3f(forward).mul(0.22f), robeLight);

        // The arm gets -side so it hangs on the opposite side from the staff.
        addArm(base, right, up, forward, -side, robeDark, elapsedSeconds);
        addStaff(base, right, up, forward, side, staff, crystal, elapsedSeconds);
    }

    /**
     * Returns (0,0,1) until flyStart, then blends toward the flight heading over 0.70 s with
     * smoothstep; 0.35 s after flyStart the weight is 0.5. The heading's 9.5 to -27 ratio matches
     * the 19 to -54 horizontal offset in basePosition, so the wizard faces along its path.
     */
    private Vector3f wizardForward(float elapsedSeconds, float side, boolean blue) {
        float flyStart = blue ? BLUE_FLY_AWAY_START_SECONDS : RED_FLY_AWAY_START_SECONDS;
        Vector3f watchingPlayer = new Vector3f(0f, 0f, 1f);
        if (elapsedSeconds <= flyStart) {
            return watchingPlayer;
        }

        Vector3f flyingAway = new Vector3f(side * 9.5f, 0f, -27f).normalize();
        float turn = smoothstep((elapsedSeconds - flyStart) / 0.70f);
        // A blend of two unit vectors is shorter than one between the endpoints, hence the
        // renormalise.
        return watchingPlayer.lerp(flyingAway, turn).normalize();
    }

    /**
     * Rest position is 8.4 units to the side and 17.6 toward -z from the camera, so it follows the
     * camera. After flyStart, t runs 0 to 1 through smoothstep and adds side*19*t in x, -54*t in z
     * and 42*t up plus a sin(pi*t) arc peaking at 4.4 mid-flight; at t=1 the offset is (±19, 42,
     * -54).
     */
    private Vector3f basePosition(ElroLia world, Camera camera, float elapsedSeconds, float side, boolean blue) {
        float x = camera.position().x + side * 4.2f * SCALE;
        float z = camera.position().z - 17.6f;
        // Ground height is sampled at the resting x and z, so terrain under the flight path never
        // alters the climb.
        float y = standingBaseY(world, x, z);

        float flyStart = blue ? BLUE_FLY_AWAY_START_SECONDS : RED_FLY_AWAY_START_SECONDS;
        float flyEnd = blue ? BLUE_FLY_AWAY_END_SECONDS : RED_FLY_AWAY_END_SECONDS;
        if (elapsedSeconds > flyStart) {
            float t = smoothstep((elapsedSeconds - flyStart) / (flyEnd - flyStart));
            x += side * 9.5f * SCALE * t;
            z -= 54.0f * t;
            y += 42.0f * t + (float) Math.sin(t * Math.PI) * 2.2f * SCALE;
        }
        return new Vector3f(x, y, z);
    }

    /**
     * Depends only on the world and coordinates: the walk eye height at (x,z) minus EYE_HEIGHT
     * plus 4.0, so it rises one-for-one with that height.
     */
    static float standingBaseY(ElroLia world, float x, float z) {
        return world.walkEyeHeightAt(x, z) - ElroLia.EYE_HEIGHT + 4.0f;
    }

    /**
     * One cuboid hanging 0.64 below a shoulder 2.50 above base and 0.88 units toward side; its
     * sideways sway reaches ±0.14, phased by side.
     */
    private void addArm(Vector3f base, Vector3f right, Vector3f up, Vector3f forward, float side, float[] color, float elapsedSeconds) {
        float wave = (float) Math.sin(elapsedSeconds * 3.5f + side * 0.8f) * 0.07f * SCALE;
        Vector3f shoulder = new Vector3f(base).add(new Vector3f(up).mul(2.50f)).add(new Vector3f(right).mul(side * 0.44f * SCALE)).add(new Vector3f(forward).mul(0.06f));
        addCuboid(new Vector3f(shoulder).sub(new Vector3f(up).mul(0.64f)).add(new Vector3f(right).mul(side * wave)),
                new Vector3f(right).mul(0.20f), new Vector3f(up).mul(0.76f), new Vector3f(forward).mul(0.22f), color);
    }

    /**
     * pulse runs 0..1, so the crystal half-size ranges 0.22 to 0.27; the crystal sits 1.92 above
     * the staff centre, just past the staff's 1.80 half-height, 1.24 units toward side.
     */
    private void addStaff(Vector3f base, Vector3f right, Vector3f up, Vector3f forward, float side, float[] staffColor, float[] crystalColor, float elapsedSeconds) {
        float pulse = (float) Math.sin(elapsedSeconds * 6.0f) * 0.5f + 0.5f;
        Vector3f staffCenter = new Vector3f(base).add(new Vector3f(right).mul(side * 0.62f * SCALE)).add(new Vector3f(up).mul(1.96f)).add(new Vector3f(forward).mul(0.32f));
        addCuboid(staffCenter, new Vector3f(right).mul(0.07f), new Vector3f(up).mul(1.80f), new Vector3f(forward).mul(0.07f), staffColor);
        float crystalSize = (0.11f + pulse * 0.025f) * SCALE;
        addCuboid(new Vector3f(staffCenter).add(new Vector3f(up).mul(1.92f)), new Vector3f(right).mul(crystalSize),
                new Vector3f(up).mul(crystalSize), new Vector3f(forward).mul(crystalSize), crystalColor);
    }

    /**
     * x, y and z are half-extent vectors, so corners lie at center plus or minus each; right*0.72
     * gives a 1.44-wide box. Each face takes its axis as normal and a fixed shade baked into the
     * colour, top brightest at 1.08 and bottom darkest at 0.55.
     */
    private void addCuboid(Vector3f center, Vector3f x, Vector3f y, Vector3f z, float[] color) {
        Vector3f p000 = corner(center, x, y, z, -1f, -1f, -1f);
        Vector3f p001 = corner(center, x, y, z, -1f, -1f, 1f);
        Vector3f p010 = corner(center, x, y, z, -1f, 1f, -1f);
        Vector3f p011 = corner(center, x, y, z, -1f, 1f, 1f);
        Vector3f p100 = corner(center, x, y, z, 1f, -1f, -1f);
        Vector3f p101 = corner(center, x, y, z, 1f, -1f, 1f);
        Vector3f p110 = corner(center, x, y, z, 1f, 1f, -1f);
        Vector3f p111 = corner(center, x, y, z, 1f, 1f, 1f);

        addFace(p100, p110, p111, p101, x, color, 0.88f);
        addFace(p000, p001, p011, p010, new Vector3f(x).negate(), color, 0.70f);
        addFace(p010, p011, p111, p110, y, color, 1.08f);
        addFace(p001, p000, p100, p101, new Vector3f(y).negate(), color, 0.55f);
        addFace(p101, p111, p011, p001, z, color, 0.95f);
        addFace(p000, p010, p110, p100, new Vector3f(z).negate(), color, 0.78f);
    }

    /**
     * sx, sy and sz are ±1 signs choosing which corner to return.
     */
    private static Vector3f corner(Vector3f center, Vector3f x, Vector3f y, Vector3f z, float sx, float sy, float sz) {
        return new Vector3f(center)
                .add(new Vector3f(x).mul(sx))
                .add(new Vector3f(y).mul(sy))
                .add(new Vector3f(z).mul(sz));
    }

    /**
     * Splits quad a,b,c,d into triangles a,b,c and a,c,d, six vertices sharing one normal; the
     * corner order from addCuboid sets each triangle's winding.
     */
    private void addFace(Vector3f a, Vector3f b, Vector3f c, Vector3f d, Vector3f normal, float[] color, float shade) {
        Vector3f n = new Vector3f(normal).normalize();
        addVertex(a, n, color, shade);
        addVertex(b, n, color, shade);
        addVertex(c, n, color, shade);
        addVertex(a, n, color, shade);
        addVertex(c, n, color, shade);
        addVertex(d, n, color, shade);
    }

    private void addVertex(Vector3f position, Vector3f normal, float[] color, float shade) {
        // A full buffer drops the vertex without error; at 720 vertices per frame this limit is
        // far from reached.
        if (vertexBuffer.remaining() < FLOATS_PER_VERTEX) {
            return;
        }
        vertexBuffer.put(position.x).put(position.y).put(position.z);
        vertexBuffer.put(normal.x).put(normal.y).put(normal.z);
        // Shades above 1 can push channels past 1.0, e.g. a light robe channel of 1.0 becomes 1.08
        // on top faces.
        vertexBuffer.put(color[0] * shade).put(color[1] * shade).put(color[2] * shade);
    }

    /**
     * Clamps to 0..1, then applies 3t²-2t³; e.g. 0.25 gives 0.15625, 0.5 gives 0.5 and any input
     * at or above 1 gives 1.
     */
    private static float smoothstep(float value) {
        float t = Math.max(0f, Math.min(1f, value));
        return t * t * (3f - 2f * t);
    }
}
