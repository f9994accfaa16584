/*
 * Animates and draws short-lived sky objects around the camera: a dragon crossing at a fixed z
 * offset from the player, a meteor falling toward a fixed crater point, and up to four birds
 * spawned on a randomized timer. startSpawnEvent or prepareForWorld sets the state, update drops
 * finished objects and spawns birds, and render rebuilds one CPU-side vertex buffer each frame
 * from positions computed only from elapsed time. Every shape becomes coloured triangles with a
 * position and an RGBA colour per vertex, uploaded with GL_STREAM_DRAW and drawn in one call with
 * alpha blending on and depth writes off.
 */
package com.elrolia.engine;

import com.elrolia.world.ElroLia;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;

public final class AerialLifeLayer implements AutoCloseable {
    /**
     * Seven floats per vertex: x, y, z and then r, g, b, a, matching the two attribute pointers
     * set up in the constructor.
     */
    private static final int FLOATS_PER_VERTEX = 7;
    /**
     * Per-frame vertex cap enforced by addVertex. A full scene is about 651 vertices: 576 for the
     * dragon, 51 for the meteor and 6 per bird for four birds.
     */
    private static final int MAX_VERTICES = 2_600;
    private static final int MAX_BIRDS = 4;
    /**
     * The dragon may only despawn once its x has reached this block's centre.
     */
    private static final int RIVER_CENTER_BLOCK_X = -300;
    private static final int DRAGON_START_BLOCK_X = 260;
    private static final int DRAGON_END_BLOCK_X = -640;
    /**
     * Unlike the x constants, this is an offset added to the player's z, converted with
     * blockToWorld rather than blockCenterToWorld.
     */
    private static final int DRAGON_PATH_BLOCK_Z = -160;
    private static final float DRAGON_ALTITUDE = 116.0f;
    private static final float DRAGON_FLIGHT_SECONDS = 54.0f;
    private static final double DRAGON_DESPAWN_GRACE_SECONDS = 3.0;
    /**
     * Half-angle used to estimate where the right edge of the view meets the dragon's path, plus a
     * world-unit margin so the dragon appears from off-screen.
     */
    private static final float DRAGON_OFFSCREEN_HALF_ANGLE_DEGREES = 54.0f;
    private static final float DRAGON_OFFSCREEN_MARGIN = 78.0f;
    private static final float METEOR_FLIGHT_SECONDS = 4.2f;
    private static final float METEOR_START_DISTANCE = 240.0f;
    private static final float METEOR_START_ALTITUDE = 178.0f;
    private static final float METEOR_IMPACT_ALTITUDE = 28.0f;
    private static final double METEOR_DESPAWN_GRACE_SECONDS = 0.8;
    /**
     * 4.2 + 0.8 = 5.0 seconds, the same span after which MeteorEvent.shouldDespawn returns true.
     */
    public static final double METEOR_SCENE_SECONDS = METEOR_FLIGHT_SECONDS + METEOR_DESPAWN_GRACE_SECONDS;
    /**
     * The first bird comes 5 to 14 seconds after scheduling, and later birds come 18 to 52 seconds
     * apart.
     */
    private static final double FIRST_BIRD_DELAY_MIN_SECONDS = 5.0;
    private static final double FIRST_BIRD_DELAY_RANDOM_SECONDS = 9.0;
    private static final double BIRD_DELAY_MIN_SECONDS = 18.0;
    private static final double BIRD_DELAY_RANDOM_SECONDS = 34.0;

    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;
    private final FloatBuffer vertexBuffer;
    /**
     * A fixed seed makes bird timing and placement repeat exactly for the same sequence of calls.
     */
    private final Random random = new Random(2411807399L);
    private final List<Bird> birds = new ArrayList<>();
    private DragonEvent dragon;
    private MeteorEvent meteor;
    /**
     * Infinity means no bird is scheduled, because nowSeconds >= infinity is never true.
     */
    private double nextBirdSpawnAt = Double.POSITIVE_INFINITY;

    /**
     * Needs a current GL context. Attribute 0 is the position at byte offset 0 and attribute 1 is
     * the colour at byte offset 12, with a 28-byte stride. Unbinding at the end keeps later buffer
     * binds elsewhere from altering this VAO.
     */
    public AerialLifeLayer() {
        vao = glGenVertexArrays();
        vbo = glGenBuffers();
        shader = ShaderProgram.createVertexColorAlpha();
        vertexBuffer = BufferUtils.createFloatBuffer(MAX_VERTICES * FLOATS_PER_VERTEX);

        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        glVertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0L);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(1, 4, GL_FLOAT, false, stride, 3L * Float.BYTES);
        glEnableVertexAttribArray(1);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindVertexArray(0);
    }

    /**
     * Starts the opening scene from the camera's current position and replaces any running dragon,
     * meteor or birds. Positions are measured from nowSeconds, so render's timeSeconds must come
     * from the same clock.
     */
    public void startSpawnEvent(Camera camera, double nowSeconds) {
        Vector3f playerPosition = camera.position();
        float pathZ = playerPosition.z + ElroLia.blockToWorld(DRAGON_PATH_BLOCK_Z);
        dragon = new DragonEvent(
                nowSeconds,
                pathZ,
                dragonStartXOutsideView(camera, pathZ),
                ElroLia.blockCenterToWorld(DRAGON_END_BLOCK_X)
        );
        meteor = new MeteorEvent(nowSeconds, playerPosition.x, playerPosition.z);
        birds.clear();
        nextBirdSpawnAt = nowSeconds + FIRST_BIRD_DELAY_MIN_SECONDS + random.nextDouble() * FIRST_BIRD_DELAY_RANDOM_SECONDS;
    }

    /**
     * Removes only the dragon and meteor, and leaves birds and the bird schedule alone.
     */
    public void clearOpeningEvent() {
        dragon = null;
        meteor = null;
    }

    /**
     * While an opening event is pending, no bird is scheduled; startSpawnEvent schedules the first
     * one when the event begins.
     */
    public void prepareForWorld(double nowSeconds, boolean openingEventPending) {
        clearOpeningEvent();
        birds.clear();
        nextBirdSpawnAt = openingEventPending
                ? Double.POSITIVE_INFINITY
                : nowSeconds + FIRST_BIRD_DELAY_MIN_SECONDS + random.nextDouble() * FIRST_BIRD_DELAY_RANDOM_SECONDS;
    }

    /**
     * Intersects the camera's forward ray with the plane z = pathZ and puts the dragon beyond the
     * view's right edge at that depth, never closer than the fixed start x. Example: pathZ - eye.z
     * = -100 with forward (0,0,-1) gives depth 100 and a half width of about 137.6 (tan 54°), so
     * the start is max(startX, eye.x + 137.6 + 78).
     */
    private float dragonStartXOutsideView(Camera camera, float pathZ) {
        float startX = ElroLia.blockCenterToWorld(DRAGON_START_BLOCK_X);
        Vector3f eye = camera.viewPosition();
        Vector3f forward = camera.forward();
        // A view nearly parallel to the path plane would give a huge or infinite depth, so the
        // fixed start is used instead.
        if (Math.abs(forward.z) <= 0.05f) {
            return startX;
        }

        float depth = (pathZ - eye.z) / forward.z;
        // A non-positive depth means the path lies behind the camera, so the fixed start is used.
        if (depth <= 0.0f || !Float.isFinite(depth)) {
            return startX;
        }

        Vector3f right = camera.right();
        float halfWidthAtPath = (float) Math.tan(Math.toRadians(DRAGON_OFFSCREEN_HALF_ANGLE_DEGREES)) * depth;
        float rightEdgeX = eye.x + forward.x * depth + right.x * halfWidthAtPath;
        // If right points toward -x, the right edge is not on the dragon's +x start side, so the
        // fixed start is used.
        if (right.x <= 0.0f || !Float.isFinite(rightEdgeX)) {
            return startX;
        }
        return Math.max(startX, rightEdgeX + DRAGON_OFFSCREEN_MARGIN);
    }

    /**
     * Despawns events, drops expired birds, then handles a bird spawn that has come due.
     */
    public void update(Camera camera, float deltaSeconds, double nowSeconds) {
        if (dragon != null && dragon.shouldDespawn(camera, nowSeconds)) {
            dragon = null;
        }
        if (meteor != null && meteor.shouldDespawn(nowSeconds)) {
            meteor = null;
        }

        Iterator<Bird> iterator = birds.iterator();
        while (iterator.hasNext()) {
            Bird bird = iterator.next();
            if (nowSeconds >= bird.expiresAtSeconds()) {
                iterator.remove();
            }
        }

        // When four birds are already alive, this due spawn is skipped but the next one is still
        // scheduled, so the timer never stalls.
        if (nowSeconds >= nextBirdSpawnAt) {
            if (birds.size() < MAX_BIRDS) {
                birds.add(createBird(camera, nowSeconds));
            }
            nextBirdSpawnAt = nowSeconds + BIRD_DELAY_MIN_SECONDS + random.nextDouble() * BIRD_DELAY_RANDOM_SECONDS;
        }
    }

    /**
     * Rebuilds the whole buffer every call. An empty frame returns before any GL state is changed.
     */
    public void render(Camera camera, Matrix4fc projection, float timeSeconds, DayNightCycle.State skyState) {
        vertexBuffer.clear();

        if (dragon != null) {
            // The dragon's animation phase is its own elapsed time, so its wing beat and body
            // undulation always start from the same pose.
            addDragon(dragon.position(timeSeconds), timeSeconds - (float) dragon.startedAtSeconds());
        }
        if (meteor != null) {
            addMeteor(meteor, camera, timeSeconds);
        }

        // Birds are drawn as flat V shapes spanned along the camera's right vector and world up,
        // so their wings face the viewer. A zero-length right vector falls back to +x.
        Vector3f birdRight = camera.right();
        if (birdRight.lengthSquared() == 0.0f) {
            birdRight.set(1.0f, 0.0f, 0.0f);
        } else {
            birdRight.normalize();
        }
        Vector3f birdUp = new Vector3f(0.0f, 1.0f, 0.0f);
        for (Bird bird : birds) {
            addBird(bird.positionAt(timeSeconds), birdRight, birdUp, timeSeconds, bird);
        }

        // After flip, limit is the number of floats written, so limit / 7 is the vertex count
        // drawn.
        vertexBuffer.flip();
        if (!vertexBuffer.hasRemaining()) {
            return;
        }

        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        // Depth writes are off so that overlapping translucent shapes here do not hide one
        // another.
        glDepthMask(false);
        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setVector3("uWorldTint", skyState.cloudTint());
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glBufferData(GL_ARRAY_BUFFER, vertexBuffer, GL_STREAM_DRAW);
        glDrawArrays(GL_TRIANGLES, 0, vertexBuffer.limit() / FLOATS_PER_VERTEX);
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

    /**
     * Places the bird 120 to 220 units ahead and 90 to 170 units to one side at an absolute height
     * of 43 to 67. Its velocity points back across the view, so it crosses the screen. Example:
     * side = +1 starts the bird to the right and gives it 5 to 9.5 units/s toward the left, plus
     * 0.8 to 2.4 units/s of forward drift.
     */
    private Bird createBird(Camera camera, double nowSeconds) {
        Vector3f forward = camera.flatForward();
        Vector3f right = camera.right();
        // The right vector is flattened so the bird's sideways offset and motion stay horizontal.
        right.y = 0.0f;
        if (right.lengthSquared() == 0.0f) {
            right.set(1.0f, 0.0f, 0.0f);
        } else {
            right.normalize();
        }

        float side = random.nextBoolean() ? -1.0f : 1.0f;
        float distanceAhead = 120.0f + random.nextFloat() * 100.0f;
        float sideOffset = side * (90.0f + random.nextFloat() * 80.0f);
        float altitude = 43.0f + random.nextFloat() * 24.0f;
        Vector3f start = camera.viewPosition()
                .add(new Vector3f(forward).mul(distanceAhead))
                .add(new Vector3f(right).mul(sideOffset));
        // Height is set absolutely and does not follow the camera's height.
        start.y = altitude;

        Vector3f velocity = new Vector3f(right).mul(-side * (5.0f + random.nextFloat() * 4.5f));
        velocity.add(new Vector3f(forward).mul(0.8f + random.nextFloat() * 1.6f));

        float size = 1.1f + random.nextFloat() * 0.8f;
        double lifespan = 24.0 + random.nextDouble() * 16.0;
        float phase = random.nextFloat() * 100.0f;
        return new Bird(start, velocity, nowSeconds, nowSeconds + lifespan, size, phase);
    }

    /**
     * The head sits at the lowest x and the dragon flies toward -x, so the head leads. Each of the
     * 14 body boxes gets phase-shifted sine offsets in z and y, which make a wave travel down the
     * body.
     */
    private void addDragon(Vector3f center, float elapsedSeconds) {
        float[] gold = {0.94f, 0.61f, 0.12f, 0.95f};
        float[] brightGold = {1.0f, 0.82f, 0.22f, 0.95f};
        float[] darkGold = {0.52f, 0.27f, 0.06f, 0.95f};

        float bodyLength = 104.0f;
        int segments = 14;
        for (int i = 0; i < segments; i++) {
            float t = i / (float) (segments - 1);
            // Thickness peaks at t = 0.34. Example: at segment 0, taper = 1 - 0.34 * 1.05 = 0.643,
            // so the width is 3.2 + 0.643 * 4.8 ≈ 6.29. Minimum widths and heights keep the tail
            // segments from vanishing.
            float taper = 1.0f - Math.abs(t - 0.34f) * 1.05f;
            float width = Math.max(2.0f, (3.2f + taper * 4.8f) * (1.0f - t * 0.34f));
            float height = Math.max(1.8f, (2.5f + taper * 3.2f) * (1.0f - t * 0.26f));
            float depth = Math.max(2.0f, width * 0.76f);
            float x = center.x - bodyLength * 0.44f + t * bodyLength;
            float z = center.z + (float) Math.sin(elapsedSeconds * 1.9f + t * 8.2f) * 7.0f;
            float y = center.y + (float) Math.sin(elapsedSeconds * 2.4f + t * 7.4f) * 2.8f - t * 2.2f;
            float[] color = i % 2 == 0 ? gold : brightGold;
            addBoxCentered(x, y, z, width, height, depth, color);

            // Back spikes go only on even segments 2 to 10, which adds five triangles.
            if (i % 2 == 0 && i > 0 && i < segments - 2) {
                addTriangle(
                        x - width * 0.22f, y + height * 0.52f, z,
                        x + width * 0.22f, y + height * 0.52f, z,
                        x, y + height * 1.28f, z + 0.8f,
                        brightGold
                );
            }
        }

        float headX = center.x - bodyLength * 0.50f;
        float headZ = center.z + (float) Math.sin(elapsedSeconds * 1.9f - 0.7f) * 7.0f;
        float headY = center.y + (float) Math.sin(elapsedSeconds * 2.4f - 0.6f) * 2.5f;
        addBoxCentered(headX, headY, headZ, 12.0f, 7.5f, 7.8f, brightGold);
        addTriangle(headX - 9.0f, headY, headZ, headX - 16.0f, headY + 3.5f, headZ + 1.5f, headX - 10.0f, headY - 3.2f, headZ - 1.5f, brightGold);
        addTriangle(headX - 2.0f, headY + 3.4f, headZ - 3.2f, headX - 8.0f, headY + 10.0f, headZ - 4.6f, headX + 2.5f, headY + 4.2f, headZ - 1.4f, darkGold);
        addTriangle(headX - 2.0f, headY + 3.4f, headZ + 3.2f, headX - 8.0f, headY + 10.0f, headZ + 4.6f, headX + 2.5f, headY + 4.2f, headZ + 1.4f, darkGold);

        // wingBeat swings between 0.67 and 1.03 and scales the wing tips' height.
        float wingBeat = 0.85f + (float) Math.sin(elapsedSeconds * 2.8f) * 0.18f;
        float wingX = center.x - bodyLength * 0.10f;
        float wingY = center.y + 2.0f;
        float wingZ = center.z + (float) Math.sin(elapsedSeconds * 1.9f + 2.8f) * 6.0f;
        addTriangle(wingX - 10.0f, wingY + 1.0f, wingZ - 2.6f, wingX + 10.0f, wingY + 1.0f, wingZ - 2.4f, wingX + 18.0f, wingY + 34.0f * wingBeat, wingZ - 34.0f, brightGold);
        addTriangle(wingX - 10.0f, wingY + 0.6f, wingZ + 2.6f, wingX + 10.0f, wingY + 0.6f, wingZ + 2.4f, wingX + 18.0f, wingY + 34.0f * wingBeat, wingZ + 34.0f, brightGold);
        addTriangle(wingX - 5.0f, wingY - 1.2f, wingZ - 2.0f, wingX + 12.0f, wingY - 2.0f, wingZ - 2.4f, wingX + 3.0f, wingY - 14.0f, wingZ - 16.0f, darkGold);
        addTriangle(wingX - 5.0f, wingY - 1.2f, wingZ + 2.0f, wingX + 12.0f, wingY - 2.0f, wingZ + 2.4f, wingX + 3.0f, wingY - 14.0f, wingZ + 16.0f, darkGold);
    }

    /**
     * Builds the trail from the tail position 0.38 s back to the head. The ribbons are widened
     * along a vector perpendicular to both the flight direction and the camera forward, so they
     * face the viewer.
     */
    private void addMeteor(MeteorEvent meteorEvent, Camera camera, float timeSeconds) {
        Vector3f head = meteorEvent.position(timeSeconds);
        Vector3f tail = meteorEvent.tailPosition(timeSeconds);
        Vector3f direction = new Vector3f(head).sub(tail);
        // At the first instant, and again from 0.38 s after the meteor lands, tail and head
        // coincide and nothing is drawn, impact flare included.
        if (direction.lengthSquared() <= 0.001f) {
            return;
        }
        direction.normalize();

        Vector3f side = new Vector3f(direction).cross(camera.forward());
        if (side.lengthSquared() <= 0.001f) {
            side.set(1.0f, 0.0f, 0.0f);
        } else {
            side.normalize();
        }

        float progress = meteorEvent.progress(timeSeconds);
        float[] fire = {1.0f, 0.36f, 0.08f, 0.95f};
        float[] hot = {1.0f, 0.86f, 0.18f, 0.95f};
        float[] smoke = {0.62f, 0.14f, 0.10f, 0.32f};

        addRibbon(tail, head, side, 9.0f, smoke);
        addRibbon(new Vector3f(tail).lerp(head, 0.35f), head, side, 4.2f, fire);
        addBoxCentered(head.x, head.y, head.z, 5.6f, 5.6f, 5.6f, hot);

        // The flare grows over the last 14% of the flight. Example: at progress 0.93, impact =
        // 0.5, so the radius is 20 and alpha is about 0.377.
        if (progress > 0.86f) {
            float impact = (progress - 0.86f) / 0.14f;
            Vector3f impactCenter = meteorEvent.impactPosition();
            float radius = 6.0f + impact * 28.0f;
            float[] flare = {1.0f, 0.18f, 0.05f, 0.52f * (1.0f - impact * 0.55f)};
            addTriangle(
                    impactCenter.x - radius, impactCenter.y, impactCenter.z,
                    impactCenter.x + radius, impactCenter.y, impactCenter.z,
                    impactCenter.x, impactCenter.y + radius * 0.55f, impactCenter.z,
                    flare
            );
        }
    }

    /**
     * A tapered quad: full width at the tail, 0.32 of that width at the head, split into two
     * triangles.
     */
    private void addRibbon(Vector3f tail, Vector3f head, Vector3f side, float width, float[] color) {
        Vector3f offset = new Vector3f(side).mul(width);
        Vector3f a = new Vector3f(tail).sub(offset);
        Vector3f b = new Vector3f(tail).add(offset);
        Vector3f c = new Vector3f(head).add(new Vector3f(offset).mul(0.32f));
        Vector3f d = new Vector3f(head).sub(new Vector3f(offset).mul(0.32f));
        addTriangle(a, b, c, color);
        addTriangle(a, c, d, color);
    }

    /**
     * Six faces of two triangles each, so 36 vertices per box.
     */
    private void addBoxCentered(float centerX, float centerY, float centerZ, float width, float height, float depth, float[] color) {
        float x0 = centerX - width * 0.5f;
        float x1 = centerX + width * 0.5f;
        float y0 = centerY - height * 0.5f;
        float y1 = centerY + height * 0.5f;
        float z0 = centerZ - depth * 0.5f;
        float z1 = centerZ + depth * 0.5f;

        addQuad(x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, color);
        addQuad(x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, color);
        addQuad(x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, color);
        addQuad(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, color);
        addQuad(x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, color);
        addQuad(x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, color);
    }

    private void addQuad(
            float ax, float ay, float az,
            float bx, float by, float bz,
            float cx, float cy, float cz,
            float dx, float dy, float dz,
            float[] color
    ) {
        addTriangle(ax, ay, az, bx, by, bz, cx, cy, cz, color);
        addTriangle(ax, ay, az, cx, cy, cz, dx, dy, dz, color);
    }

    /**
     * The two wing triangles share the belly point. Wing tips rise by size times flap, which
     * ranges from 0.42 to 1.02. The phase keeps birds from flapping in sync.
     */
    private void addBird(Vector3f center, Vector3f right, Vector3f up, float timeSeconds, Bird bird) {
        float flap = 0.72f + (float) Math.sin(timeSeconds * 8.0f + bird.phase()) * 0.30f;
        float size = bird.size();
        float[] color = {0.08f, 0.10f, 0.10f, 0.72f};
        Vector3f body = new Vector3f(center);
        Vector3f leftBase = new Vector3f(body).sub(new Vector3f(right).mul(size * 0.12f));
        Vector3f rightBase = new Vector3f(body).add(new Vector3f(right).mul(size * 0.12f));
        Vector3f leftTip = new Vector3f(body).sub(new Vector3f(right).mul(size * 1.15f)).add(new Vector3f(up).mul(size * flap));
        Vector3f rightTip = new Vector3f(body).add(new Vector3f(right).mul(size * 1.15f)).add(new Vector3f(up).mul(size * flap));
        Vector3f belly = new Vector3f(body).sub(new Vector3f(up).mul(size * 0.14f));

        addTriangle(leftBase, belly, leftTip, color);
        addTriangle(rightBase, rightTip, belly, color);
    }

    private void addQuadXY(float minX, float minY, float maxX, float maxY, float z, float[] color) {
        addTriangle(minX, minY, z, maxX, minY, z, maxX, maxY, z, color);
        addTriangle(minX, minY, z, maxX, maxY, z, minX, maxY, z, color);
    }

    private void addTriangle(Vector3f a, Vector3f b, Vector3f c, float[] color) {
        addTriangle(a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, color);
    }

    private void addTriangle(
            float ax, float ay, float az,
            float bx, float by, float bz,
            float cx, float cy, float cz,
            float[] color
    ) {
        addVertex(ax, ay, az, color);
        addVertex(bx, by, bz, color);
        addVertex(cx, cy, cz, color);
    }

    private void addVertex(float x, float y, float z, float[] color) {
        // Once the buffer is full, further vertices are silently dropped. The buffer is not
        // divisible into whole triangles, and GL_TRIANGLES ignores a trailing partial triangle.
        if (vertexBuffer.remaining() < FLOATS_PER_VERTEX) {
            return;
        }
        vertexBuffer.put(x).put(y).put(z);
        vertexBuffer.put(color[0]).put(color[1]).put(color[2]).put(color[3]);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Flies linearly from startX to endX over 54 seconds and then stays at endX, bobbing ±5 units
     * at 0.38 rad/s.
     */
    private record DragonEvent(double startedAtSeconds, float pathZ, float startX, float endX) {
        private Vector3f position(double nowSeconds) {
            float progress = clamp((float) ((nowSeconds - startedAtSeconds) / DRAGON_FLIGHT_SECONDS), 0.0f, 1.0f);
            float x = startX + (endX - startX) * progress;
            float y = DRAGON_ALTITUDE + (float) Math.sin((nowSeconds - startedAtSeconds) * 0.38) * 5.0f;
            return new Vector3f(x, y, pathZ);
        }

        /**
         * Never despawns before reaching the river x. After that, it despawns once 57 seconds
         * (flight plus grace) have passed, or sooner when its direction from the camera is more
         * than about 87° from forward (dot < 0.05). A dragon almost at the camera stays.
         */
        private boolean shouldDespawn(Camera camera, double nowSeconds) {
            Vector3f position = position(nowSeconds);
            boolean crossedRiver = position.x <= ElroLia.blockCenterToWorld(RIVER_CENTER_BLOCK_X);
            if (!crossedRiver) {
                return false;
            }
            if (nowSeconds - startedAtSeconds >= DRAGON_FLIGHT_SECONDS + DRAGON_DESPAWN_GRACE_SECONDS) {
                return true;
            }

            Vector3f toDragon = position.sub(camera.viewPosition());
            if (toDragon.lengthSquared() <= 0.001f) {
                return false;
            }
            toDragon.normalize();
            return toDragon.dot(camera.forward()) < 0.05f;
        }
    }

    /**
     * The meteor starts 18 units +x and 240 units +z from the spawn point at height 178, and ends
     * at the crater's world point at height 28.
     */
    private record MeteorEvent(double startedAtSeconds, float spawnX, float spawnZ) {
        private float progress(double nowSeconds) {
            return clamp((float) ((nowSeconds - startedAtSeconds) / METEOR_FLIGHT_SECONDS), 0.0f, 1.0f);
        }

        /**
         * Horizontal motion uses progress^0.72, so it moves fast early. The height uses progress²
         * for an accelerating drop plus a sine arc peaking at 26 units. Example: at progress 0.5,
         * eased ≈ 0.607 and y = 178 - 150 * 0.25 + 26 = 151.5.
         */
        private Vector3f position(double nowSeconds) {
            float progress = progress(nowSeconds);
            float eased = (float) Math.pow(progress, 0.72f);
            Vector3f start = new Vector3f(spawnX + 18.0f, METEOR_START_ALTITUDE, spawnZ + METEOR_START_DISTANCE);
            Vector3f end = impactPosition();
            float x = start.x + (end.x - start.x) * eased;
            float z = start.z + (end.z - start.z) * eased;
            float arc = (float) Math.sin(progress * Math.PI) * 26.0f;
            float y = start.y + (end.y - start.y) * (progress * progress) + arc;
            return new Vector3f(x, y, z);
        }

        private Vector3f tailPosition(double nowSeconds) {
            // Clamped to the start time so the tail never trails before launch.
            double tailTime = Math.max(startedAtSeconds, nowSeconds - 0.38);
            return position(tailTime);
        }

        private Vector3f impactPosition() {
            return new Vector3f(
                    ElroLia.blockCenterToWorld(ElroLia.METEOR_CRATER_CENTER_BLOCK_X),
                    METEOR_IMPACT_ALTITUDE,
                    ElroLia.blockCenterToWorld(ElroLia.METEOR_CRATER_CENTER_BLOCK_Z)
            );
        }

        private boolean shouldDespawn(double nowSeconds) {
            return nowSeconds - startedAtSeconds >= METEOR_FLIGHT_SECONDS + METEOR_DESPAWN_GRACE_SECONDS;
        }
    }

    private record Bird(Vector3f start, Vector3f velocity, double startedAtSeconds, double expiresAtSeconds, float size, float phase) {
        /**
         * Straight-line drift from start plus a ±1.1 vertical bob at 0.9 rad/s, offset by phase.
         */
        private Vector3f positionAt(double nowSeconds) {
            float age = (float) (nowSeconds - startedAtSeconds);
            Vector3f position = new Vector3f(start).fma(age, velocity);
            position.y += (float) Math.sin(age * 0.9f + phase) * 1.1f;
            return position;
        }
    }
}
