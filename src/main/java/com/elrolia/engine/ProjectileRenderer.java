/*
 * Builds a triangle list of oriented cuboids each frame for projectiles, for a single display
 * arrow, or for magical trail segments, then uploads it to one vertex buffer and draws it with the
 * basic shader under the sky's lighting. Each public render call grows the shared float buffer
 * through ensureCapacity, clears it, fills it through the add* helpers, flips it and draws.
 * setArrowBasis and rotateBasis write a forward/right/up frame into shared scratch vectors that
 * the add* helpers then read. Because of that shared state, calls must run one after another on
 * the thread that owns the OpenGL context.
 */
package com.elrolia.engine;

import com.elrolia.entity.Projectile;
import com.elrolia.entity.ProjectileManager;

import java.nio.FloatBuffer;
import java.util.List;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Draws all in-flight projectiles as shaded cuboids that point toward their travel direction.
 */
public final class ProjectileRenderer implements AutoCloseable {
    /**
     * Each vertex is nine floats, bound in the constructor as three three-component attributes at
     * float offsets 0, 3 and 6.
     */
    private static final int FLOATS_PER_VERTEX = 9;
    /**
     * Per-projectile reservation used for the initial buffer and by render's ensureCapacity; every
     * piece one projectile type emits must fit inside it, or filling a full buffer throws
     * BufferOverflowException.
     */
    private static final int VERTICES_PER_PROJECTILE = 180;
    /**
     * Multiplies every arrow and sky-knife dimension; rocks and row bombs are sized by their own
     * radius instead.
     */
    private static final float ARROW_SCALE = 2.0F;
    /**
     * RGB triples in 0..1 handed to the mesh builder as each piece's colour; the MAGICAL_ variants
     * replace the plain ones when an arrow is magical.
     */
    private static final float[] MAGICAL_ARROW_AURA = {0.10F, 0.44F, 1.00F};
    private static final float[] MAGICAL_ARROW_SHAFT = {0.25F, 0.72F, 1.00F};
    private static final float[] ARROW_SHAFT = {0.45F, 0.28F, 0.12F};
    private static final float[] MAGICAL_ARROW_HEAD = {0.72F, 0.96F, 1.00F};
    private static final float[] ARROW_HEAD = {0.62F, 0.62F, 0.58F};
    private static final float[] MAGICAL_ARROW_FLETCH = {0.72F, 0.92F, 1.00F};
    private static final float[] ARROW_FLETCH = {0.78F, 0.74F, 0.62F};
    private static final float[] ROCK_DARK = {0.20F, 0.18F, 0.16F};
    private static final float[] ROCK_LIGHT = {0.34F, 0.31F, 0.27F};
    private static final float[] ROCK_DEEP = {0.14F, 0.12F, 0.10F};
    private static final float[] ROW_BOMB_SHELL = {0.12F, 0.10F, 0.09F};
    private static final float[] ROW_BOMB_HOT = {0.95F, 0.22F, 0.06F};
    private static final float[] ROW_BOMB_EMBER = {1.00F, 0.58F, 0.10F};
    private static final float[] SKY_KNIFE_BLADE = {0.74F, 0.78F, 0.82F};
    private static final float[] SKY_KNIFE_GLOW = {0.28F, 0.78F, 1.00F};

    /**
     * OpenGL names created in the constructor and released in close.
     */
    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;
    private final CuboidMeshBuilder cuboids = new CuboidMeshBuilder();

    /**
     * Reused vectors, so drawing allocates nothing per projectile; forward, right and up hold the
     * frame last set by setArrowBasis or addTrailSegment, and centerScratch is overwritten by
     * every offset part placement.
     */
    private final Vector3f forwardScratch = new Vector3f();
    private final Vector3f rightScratch = new Vector3f();
    private final Vector3f upScratch = new Vector3f();
    private final Vector3f upSeedScratch = new Vector3f();
    private final Vector3f originalRightScratch = new Vector3f();
    private final Vector3f centerScratch = new Vector3f();
    private final Vector3f xAxisScratch = new Vector3f();
    private final Vector3f yAxisScratch = new Vector3f();
    private final Vector3f zAxisScratch = new Vector3f();
    private final Vector3f lengthScratch = new Vector3f();
    private final Vector3f baseWidthScratch = new Vector3f();
    private final Vector3f tipWidthScratch = new Vector3f();
    private final Vector3f depthScratch = new Vector3f();

    /**
     * Grows but never shrinks; the initial size covers one projectile, which is all
     * renderDisplayArrow needs.
     */
    private FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(
        VERTICES_PER_PROJECTILE * FLOATS_PER_VERTEX
    );

    /**
     * Needs a current OpenGL context; records the 36-byte interleaved layout in the vertex array
     * once so later draws only bind it and re-upload data.
     */
    public ProjectileRenderer() {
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

    /**
     * Draws every projectile whose creation time has already been reached.
     */
    public void render(
        List<Projectile> projectiles,
        Camera camera,
        Matrix4fc projection,
        DayNightCycle.State skyState,
        float timeSeconds
    ) {
        if (projectiles.isEmpty()) {
            return;
        }
        // Sized for every projectile, including ones skipped below, and before clear(), because
        // ensureCapacity may swap in a new buffer and drop anything already written.
        ensureCapacity(
            projectiles.size()
                * VERTICES_PER_PROJECTILE
                * FLOATS_PER_VERTEX
        );
        vertexBuffer.clear();
        for (Projectile projectile : projectiles) {
            // Projectiles whose createdAtSeconds lies in the future are left out; if all are left
            // out the flipped buffer is empty and drawBufferedGeometry returns without binding
            // anything.
            if (timeSeconds < projectile.createdAtSeconds()) {
                continue;
            }
            addProjectile(projectile, timeSeconds);
        }
        vertexBuffer.flip();
        drawBufferedGeometry(camera, projection, skyState, 0.42F);
    }
    public void renderDisplayArrow(
        Vector3f position,
        Vector3f direction,
        boolean magical,
        Camera camera,
        Matrix4fc projection,
        DayNightCycle.State skyState
    ) {
        ensureCapacity(VERTICES_PER_PROJECTILE * FLOATS_PER_VERTEX);
        vertexBuffer.clear();
        // The arrow is never spun, and a zero-length direction points it along +X through
        // setArrowBasis.
        setArrowBasis(direction);
        addArrow(position, rightScratch, upScratch, forwardScratch, magical);
        vertexBuffer.flip();
        drawBufferedGeometry(camera, projection, skyState, 0.42F);
    }
    /**
     * Shared draw path for render and renderDisplayArrow: expects a flipped buffer, and the sky's
     * ambient light is raised to minimumAmbientLight when lower but never reduced.
     */
    private void drawBufferedGeometry(
        Camera camera,
        Matrix4fc projection,
        DayNightCycle.State skyState,
        float minimumAmbientLight
    ) {
        if (!vertexBuffer.hasRemaining()) {
            return;
        }

        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setVector3("uLightDirection", skyState.lightDirection());
        shader.setFloat("uAmbientLight", Math.max(minimumAmbientLight, skyState.ambientLight()));
        shader.setFloat("uDiffuseLight", skyState.diffuseLight());
        shader.setVector3("uWorldTint", skyState.worldTint());

        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // glBufferData replaces the whole store on every call, and the draw count is limit / 9, so
        // 1,620 floats give 180 vertices.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBuffer, GL15.GL_DYNAMIC_DRAW);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexBuffer.limit() / FLOATS_PER_VERTEX);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        shader.unbind();
    }

    /**
     * Draws magical trail segments as thin cuboids stretched between their endpoints, whose colour and
     * thickness fade with age. Uses full ambient light and no diffuse shading so the trail stays bright.
     */
    public void renderMagicalTrails(
        List<ProjectileManager.TracerSegment> segments,
        Camera camera,
        Matrix4fc projection,
        DayNightCycle.State skyState,
        double nowSeconds
    ) {
        if (segments.isEmpty()) {
            return;
        }
        // Reserves 36 vertices per segment for its single cuboid; segments later skipped as too
        // short still count toward the size.
        ensureCapacity(segments.size() * 36 * FLOATS_PER_VERTEX);
        vertexBuffer.clear();
        for (ProjectileManager.TracerSegment segment : segments) {
            addTrailSegment(segment, nowSeconds);
        }
        vertexBuffer.flip();
        // Every segment may have been at or below the minimum length, leaving nothing to draw.
        if (!vertexBuffer.hasRemaining()) {
            return;
        }

        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setVector3("uLightDirection", skyState.lightDirection());
        shader.setFloat("uAmbientLight", 1.0F);
        shader.setFloat("uDiffuseLight", 0.0F);
        shader.setVector3("uWorldTint", skyState.worldTint());

        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBuffer, GL15.GL_DYNAMIC_DRAW);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexBuffer.limit() / FLOATS_PER_VERTEX);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        shader.unbind();
    }

    /**
     * Stretches one cuboid from a segment's start to its end. The direction is divided by its own
     * length and the frame is built with the same seed rule as setArrowBasis, but there is no +X
     * fallback: segments of length 0.0001 or less are skipped instead.
     */
    private void addTrailSegment(ProjectileManager.TracerSegment segment, double nowSeconds) {
        float dx = segment.endX() - segment.startX();
        float dy = segment.endY() - segment.startY();
        float dz = segment.endZ() - segment.startZ();
        float length = forwardScratch.set(dx, dy, dz).length();
        if (length <= 0.0001F) {
            return;
        }
        forwardScratch.mul(1.0F / length);
        if (Math.abs(forwardScratch.y) > 0.92F) {
            upSeedScratch.set(1.0F, 0.0F, 0.0F);
        } else {
            upSeedScratch.set(0.0F, 1.0F, 0.0F);
        }
        rightScratch.set(forwardScratch).cross(upSeedScratch).normalize();
        upScratch.set(rightScratch).cross(forwardScratch).normalize();

        // Younger segments are thicker and closer to the fresh colour.
        float age = segment.ageFraction(nowSeconds);
        // Worked example: age 0 gives half thickness 0.032, streak thickness 0.064 and the fresh
        // colour; age 1 gives 0.008, 0.016 and the faded colour; in between the colour is a linear
        // blend by fade.
        float fade = 1.0F - age;
        float halfThickness = 0.008F + fade * 0.024F;
        float streakThickness = halfThickness * 2.0F;
        for (int i = 0; i < 3; i++) {
            trailColorScratch[i] = MAGICAL_TRAIL_FADED[i] + (MAGICAL_TRAIL_FRESH[i] - MAGICAL_TRAIL_FADED[i]) * fade;
        }
        centerScratch.set(
            (segment.startX() + segment.endX()) * 0.5F,
            (segment.startY() + segment.endY()) * 0.5F,
            (segment.startZ() + segment.endZ()) * 0.5F
        );
        // Centered on the midpoint with a forward scale of half the length plus the streak
        // thickness, so the piece reaches past each endpoint by that thickness and neighbouring
        // segments overlap at their joins.
        addCuboid(centerScratch, rightScratch, streakThickness, upScratch, streakThickness,
            forwardScratch, length * 0.5F + streakThickness, trailColorScratch);
    }

    /**
     * Trail colours for a brand-new segment and for one at the end of its life.
     */
    private static final float[] MAGICAL_TRAIL_FRESH = {0.55F, 0.9F, 1.00F};
    private static final float[] MAGICAL_TRAIL_FADED = {0.08F, 0.26F, 0.62F};
    /**
     * Holds the blended trail colour, rewritten for each segment before addCuboid reads it.
     */
    private final float[] trailColorScratch = new float[3];

    @Override
    public void close() {
        // Needs the OpenGL context that created these names.
        shader.close();
        GL15.glDeleteBuffers(vbo);
        GL30.glDeleteVertexArrays(vao);
    }

    /**
     * Replaces the buffer only when it is too small, discarding its contents, so callers invoke it
     * before clear() and never in the middle of a fill.
     */
    private void ensureCapacity(int floatCount) {
        if (vertexBuffer.capacity() >= floatCount) {
            return;
        }
        vertexBuffer = BufferUtils.createFloatBuffer(floatCount);
    }

    /**
     * Builds the frame from velocity, then picks geometry by type; any type other than ROCK,
     * ROW_BOMB and SKY_KNIFE is drawn as an arrow, and as a magical one only for MAGICAL_ARROW.
     */
    private void addProjectile(Projectile projectile, float timeSeconds) {
        setArrowBasis(projectile.velocity());
        boolean tumbles = projectile.type() == Projectile.Type.ROCK
            || projectile.type() == Projectile.Type.ROW_BOMB;
        // Rocks and row bombs turn at 2.1 radians per second, other types at 0.8, offset by the
        // projectile's spin; only the first two apply the angle. For example, spin 0 at 1.5 s
        // gives 3.15 radians, about half a turn.
        float spinAngle = projectile.spin() + timeSeconds * (tumbles ? 2.1F : 0.8F);
        if (projectile.type() == Projectile.Type.ROCK) {
            rotateBasis(rightScratch, upScratch, spinAngle);
            addRock(projectile.position(), rightScratch, upScratch, forwardScratch, projectile.radius());
        } else if (projectile.type() == Projectile.Type.ROW_BOMB) {
            rotateBasis(rightScratch, upScratch, spinAngle);
            addRowBomb(projectile.position(), rightScratch, upScratch, forwardScratch,
                projectile.radius());
        } else if (projectile.type() == Projectile.Type.SKY_KNIFE) {
            addSkyKnife(projectile.position(), rightScratch, upScratch, forwardScratch);
        } else {
            addArrow(
                projectile.position(),
                rightScratch,
                upScratch,
                forwardScratch,
                projectile.type() == Projectile.Type.MAGICAL_ARROW
            );
        }
    }

    /**
     * Writes an orthonormal forward/right/up frame into the scratch vectors, with +X as the
     * fallback for a direction whose squared length is at most 0.0001. When |forward.y| exceeds
     * 0.92, the +X seed replaces +Y so the cross product cannot collapse: (0,1,0) gives right
     * (0,0,-1) and up (1,0,0), while (1,0,0) gives right (0,0,1) and up (0,1,0).
     */
    private void setArrowBasis(Vector3f direction) {
        forwardScratch.set(direction);
        if (forwardScratch.lengthSquared() <= 0.0001F) {
            forwardScratch.set(1.0F, 0.0F, 0.0F);
        } else {
            forwardScratch.normalize();
        }

        if (Math.abs(forwardScratch.y) > 0.92F) {
            upSeedScratch.set(1.0F, 0.0F, 0.0F);
        } else {
            upSeedScratch.set(0.0F, 1.0F, 0.0F);
        }
        rightScratch.set(forwardScratch).cross(upSeedScratch).normalize();
        upScratch.set(rightScratch).cross(forwardScratch).normalize();
    }

    /**
     * The shaft's forward scale is 0.96; the head is centered 1.24 ahead with length scale 0.32,
     * and its width scale narrows from 0.15 to 0.024. The fletching sits 0.96 behind, at the
     * shaft's tail, and the magical aura is a wider and longer cuboid around the shaft.
     */
    private void addArrow(
        Vector3f center,
        Vector3f right,
        Vector3f up,
        Vector3f forward,
        boolean magical
    ) {
        if (magical) {
            addCuboid(center, right, 0.05F * ARROW_SCALE, up, 0.05F * ARROW_SCALE, forward, 0.54F * ARROW_SCALE, MAGICAL_ARROW_AURA);
        }
        addCuboid(center, right, 0.02F * ARROW_SCALE, up, 0.02F * ARROW_SCALE, forward, 0.48F * ARROW_SCALE, magical ? MAGICAL_ARROW_SHAFT : ARROW_SHAFT);

        // center is read again after centerScratch has been overwritten, so center must never be
        // centerScratch itself.
        centerScratch.set(center).add(forward.x * (0.62F * ARROW_SCALE), forward.y * (0.62F * ARROW_SCALE), forward.z * (0.62F * ARROW_SCALE));
        addTaperedCuboid(centerScratch, forward, 0.16F * ARROW_SCALE, right, 0.075F * ARROW_SCALE, right, 0.012F * ARROW_SCALE, up, 0.06F * ARROW_SCALE, magical ? MAGICAL_ARROW_HEAD : ARROW_HEAD);

        centerScratch.set(center).sub(forward.x * (0.48F * ARROW_SCALE), forward.y * (0.48F * ARROW_SCALE), forward.z * (0.48F * ARROW_SCALE));
        addCuboid(centerScratch, right, 0.11F * ARROW_SCALE, up, 0.016F * ARROW_SCALE, forward, 0.055F * ARROW_SCALE, magical ? MAGICAL_ARROW_FLETCH : ARROW_FLETCH);
    }

    /**
     * Three overlapping cuboids sized by radius: a dark core, a lighter lump shifted toward right
     * and up, and a deeper one behind and below. Any tumbling comes from the rotated right and up
     * passed in; with radius 0.5 the core scales are 0.41, 0.35 and 0.36.
     */
    private void addRock(
        Vector3f center,
        Vector3f right,
        Vector3f up,
        Vector3f forward,
        float radius
    ) {
        addCuboid(center, right, radius * 0.82F, up, radius * 0.70F, forward, radius * 0.72F, ROCK_DARK);
        centerScratch.set(center)
            .add(right.x * radius * 0.28F, right.y * radius * 0.28F, right.z * radius * 0.28F)
            .add(up.x * radius * 0.30F, up.y * radius * 0.30F, up.z * radius * 0.30F);
        addCuboid(centerScratch, right, radius * 0.46F, up, radius * 0.34F, forward, radius * 0.55F, ROCK_LIGHT);
        centerScratch.set(center)
            .sub(forward.x * radius * 0.42F, forward.y * radius * 0.42F, forward.z * radius * 0.42F)
            .sub(up.x * radius * 0.18F, up.y * radius * 0.18F, up.z * radius * 0.18F);
        addCuboid(centerScratch, right, radius * 0.38F, up, radius * 0.32F, forward, radius * 0.32F, ROCK_DEEP);
    }

    /**
     * A shell stretched along forward (1.25 × radius), two thin hot bands at +0.34 and −0.42
     * radius, and a tapered ember centered 1.15 radius ahead; with radius 0.4 the ember sits 0.46
     * ahead with length scale 0.136.
     */
    private void addRowBomb(
        Vector3f center,
        Vector3f right,
        Vector3f up,
        Vector3f forward,
        float radius
    ) {
        addCuboid(center, right, radius * 0.46F, up, radius * 0.42F, forward, radius * 1.25F,
            ROW_BOMB_SHELL);
        centerScratch.set(center)
            .add(forward.x * radius * 0.34F, forward.y * radius * 0.34F, forward.z * radius * 0.34F);
        addCuboid(centerScratch, right, radius * 0.50F, up, radius * 0.10F, forward,
            radius * 0.18F, ROW_BOMB_HOT);
        centerScratch.set(center)
            .sub(forward.x * radius * 0.42F, forward.y * radius * 0.42F, forward.z * radius * 0.42F);
        addCuboid(centerScratch, right, radius * 0.50F, up, radius * 0.10F, forward,
            radius * 0.18F, ROW_BOMB_HOT);
        centerScratch.set(center)
            .add(forward.x * radius * 1.15F, forward.y * radius * 1.15F, forward.z * radius * 1.15F);
        addTaperedCuboid(centerScratch, forward, radius * 0.34F, right, radius * 0.24F,
            right, radius * 0.06F, up, radius * 0.16F, ROW_BOMB_EMBER);
    }

    /**
     * Tapered blade centered on the position with length scale 1.48, whose width scale narrows
     * from 0.26 to 0.03 along right, plus a glowing crosspiece centered 1.16 behind; it is never
     * spun.
     */
    private void addSkyKnife(Vector3f center, Vector3f right, Vector3f up, Vector3f forward) {
        addTaperedCuboid(center, forward, 0.74F * ARROW_SCALE, right, 0.13F * ARROW_SCALE,
            right, 0.015F * ARROW_SCALE, up, 0.045F * ARROW_SCALE, SKY_KNIFE_BLADE);
        centerScratch.set(center)
            .sub(forward.x * 0.58F * ARROW_SCALE, forward.y * 0.58F * ARROW_SCALE, forward.z * 0.58F * ARROW_SCALE);
        addCuboid(centerScratch, right, 0.23F * ARROW_SCALE, up, 0.045F * ARROW_SCALE, forward,
            0.04F * ARROW_SCALE, SKY_KNIFE_GLOW);
    }

    /**
     * Rotates right and up about forward by angle radians, then renormalizes both. The old right
     * is copied first because right is overwritten before up needs it; at π/2, right becomes the
     * old up and up becomes the negated old right.
     */
    private void rotateBasis(Vector3f right, Vector3f up, float angle) {
        originalRightScratch.set(right);
        float cosine = (float) Math.cos(angle);
        float sine = (float) Math.sin(angle);
        right.set(
            originalRightScratch.x * cosine + up.x * sine,
            originalRightScratch.y * cosine + up.y * sine,
            originalRightScratch.z * cosine + up.z * sine
        ).normalize();
        up.set(
            up.x * cosine - originalRightScratch.x * sine,
            up.y * cosine - originalRightScratch.y * sine,
            up.z * cosine - originalRightScratch.z * sine
        ).normalize();
    }

    /**
     * Scales each source direction into its own scratch axis, so the shared frame vectors stay
     * unchanged for the next part.
     */
    private void addCuboid(
        Vector3f center,
        Vector3f xSource,
        float xScale,
        Vector3f ySource,
        float yScale,
        Vector3f zSource,
        float zScale,
        float[] color
    ) {
        setScaled(xAxisScratch, xSource, xScale);
        setScaled(yAxisScratch, ySource, yScale);
        setScaled(zAxisScratch, zSource, zScale);
        cuboids.addCuboid(vertexBuffer, center, xAxisScratch, yAxisScratch, zAxisScratch, color);
    }

    /**
     * Scales the four source directions into separate scratch vectors for the builder's tapered
     * cuboid, which is centered on center, leaving the shared frame vectors untouched.
     */
    private void addTaperedCuboid(
        Vector3f center,
        Vector3f lengthSource,
        float lengthScale,
        Vector3f baseWidthSource,
        float baseWidthScale,
        Vector3f tipWidthSource,
        float tipWidthScale,
        Vector3f depthSource,
        float depthScale,
        float[] color
    ) {
        setScaled(lengthScratch, lengthSource, lengthScale);
        setScaled(baseWidthScratch, baseWidthSource, baseWidthScale);
        setScaled(tipWidthScratch, tipWidthSource, tipWidthScale);
        setScaled(depthScratch, depthSource, depthScale);
        cuboids.addCenteredTaperedCuboid(
            vertexBuffer,
            center,
            lengthScratch,
            baseWidthScratch,
            tipWidthScratch,
            depthScratch,
            color
        );
    }

    private static void setScaled(Vector3f destination, Vector3f source, float scale) {
        destination.set(source.x * scale, source.y * scale, source.z * scale);
    }
}
