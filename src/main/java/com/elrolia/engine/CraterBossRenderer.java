/*
 * Builds a new triangle mesh every frame for the boss and, when present, its wind tornado, then
 * uploads it and draws it in one call. render rewinds the shared vertex buffer and the scratch
 * pool. The add methods then turn each body part, shield, ring or ray into cuboids placed along a
 * camera-facing right/up/forward basis, and hand each cuboid to the CuboidMeshBuilder together
 * with the vertex buffer. Every temporary vector and color comes from the RenderScratch pool, so
 * the add methods create no vectors or color arrays of their own, but the pool must be reset
 * before any geometry is added. The constructor and close need a current OpenGL context, and
 * render must not run after close.
 */
package com.elrolia.engine;

import com.elrolia.entity.CraterBoss;
import com.elrolia.entity.CraterBossManager;

import java.nio.FloatBuffer;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Draws the Crater boss and its wind tornado as lit cuboid meshes.
 */
public final class CraterBossRenderer implements AutoCloseable {
    /**
     * Each vertex holds three 3-float attributes, matching the three pointers the constructor sets
     * at byte offsets 0, 12 and 24.
     */
    private static final int FLOATS_PER_VERTEX = 9;
    /**
     * Caps the vertices one frame can hold; the buffer below is sized from it as 22000 × 9 =
     * 198000 floats.
     */
    private static final int MAX_VERTEX_COUNT = 22000;

    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;
    /**
     * Reused every frame: render clears it, the add methods append to it, and flip marks the
     * written range for upload.
     */
    private final FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(MAX_VERTEX_COUNT * FLOATS_PER_VERTEX);
    private final CuboidMeshBuilder cuboids = new CuboidMeshBuilder();
    /**
     * Supplies every temporary vector and color in a frame; values taken from it stay valid only
     * until the next reset.
     */
    private final RenderScratch scratch = new RenderScratch();

    public CraterBossRenderer() {
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        shader = ShaderProgram.createBasic();

        // The VAO records the attribute layout together with this VBO, so render only has to
        // rebind the VAO and refill the buffer.
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);

        // The stride is 9 × 4 = 36 bytes, so attribute 1 starts 12 bytes and attribute 2 starts 24
        // bytes into each vertex.
        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(0);

        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, stride, 12L);
        GL20.glEnableVertexAttribArray(1);

        GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, stride, 24L);
        GL20.glEnableVertexAttribArray(2);

        // Unbinding leaves none of this renderer's objects bound for GL code that runs after
        // construction.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
    }

    public void render(
            CraterBoss boss,
            CraterBossManager.WindTornado windTornado,
            Camera camera,
            Matrix4fc projection,
            DayNightCycle.State skyState,
            float timeSeconds) {
        // With neither model to draw, the frame ends before it touches the buffer or any GL state.
        if (boss == null && windTornado == null) {
            return;
        }

        // clear and reset must both run before any add call, because the buffer position and the
        // scratch indices carry over from the previous frame.
        vertexBuffer.clear();
        scratch.reset();
        if (boss != null) {
            addBoss(boss, camera, timeSeconds);
        }
        if (windTornado != null) {
            // The boss is passed along so the gust trail can link the tornado back to a living
            // boss; a null boss only skips the trail.
            addWindTornado(windTornado, boss, camera, timeSeconds);
        }
        // flip sets the limit to the number of floats written and rewinds the position, so the
        // upload sends exactly this frame's vertices.
        vertexBuffer.flip();
        // An empty mesh skips binding the shader and drawing.
        if (!vertexBuffer.hasRemaining()) {
            return;
        }

        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setVector3("uLightDirection", skyState.lightDirection());
        // Ambient light is floored at 0.36, so the boss stays visible even when the sky state
        // reports a darker value.
        shader.setFloat("uAmbientLight", Math.max(0.36f, skyState.ambientLight()));
        shader.setFloat("uDiffuseLight", skyState.diffuseLight());
        shader.setVector3("uWorldTint", skyState.worldTint());

        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // glBufferData replaces the VBO storage with this frame's data on each call, sized by the
        // limit that flip set.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBuffer, GL15.GL_DYNAMIC_DRAW);
        // The vertex count is the float count divided by 9; for example, 3240 floats give 360
        // vertices, or 120 triangles.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexBuffer.limit() / FLOATS_PER_VERTEX);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        shader.unbind();
    }

    /**
     * Frees the shader, the buffer and the vertex array; the instance cannot draw afterward.
     */
    @Override
    public void close() {
        shader.close();
        GL15.glDeleteBuffers(vbo);
        GL30.glDeleteVertexArrays(vao);
    }

    /**
     * Turns the boss horizontally toward the camera and builds it from legs, pelvis, torso, head,
     * horns and arms, or draws only the death explosion once death progress is positive.
     */
    private void addBoss(CraterBoss boss, Camera camera, float timeSeconds) {
        Vector3f toPlayer = scratch.vector(camera.position()).sub(boss.position());
        // Dropping y keeps the facing horizontal, so the boss turns toward the camera without
        // tilting up or down.
        toPlayer.y = 0.0f;
        // When the camera is within 0.01 units horizontally, normalizing would divide by almost
        // zero, so the facing falls back to +z.
        if (toPlayer.lengthSquared() <= 0.0001f) {
            toPlayer.set(0.0f, 0.0f, 1.0f);
        } else {
            toPlayer.normalize();
        }
        // forward is the same scratch vector as toPlayer, not a copy.
        Vector3f forward = toPlayer;
        // (z, 0, -x) is forward turned a quarter turn about y; with forward (0, 0, 1), right
        // becomes (1, 0, 0).
        Vector3f right = scratch.vector(forward.z, 0.0f, -forward.x).normalize();
        Vector3f up = scratch.vector(0.0f, 1.0f, 0.0f);
        // base is only read; each offset below starts from a scratch copy of it.
        Vector3f base = boss.position();

        float death = boss.deathProgress(timeSeconds);
        // A dying boss is drawn only as the explosion, centered 7.5 units above its base, and none
        // of the body parts below are added.
        if (death > 0.0f) {
            addNuclearDeathExplosion(scratch.vector(base).add(scratch.vector(up).mul(7.5f)), right, up, forward, death);
            return;
        }

        float ultimate = boss.ultimateProgress(timeSeconds);
        // pulse swings between 0 and 1 and raises the glow color's green channel by up to 0.16.
        float pulse = (float) Math.sin(timeSeconds * 2.8f) * 0.5f + 0.5f;
        float flash = boss.hitFlash(timeSeconds);
        float slump = 0.0f;
        // Each palette color blends from its normal shade to its ultimate shade by ultimate, which
        // mix clamps to 0..1, and then gets the hit flash.
        float[] stone = bossColor(mix(scratch.color(0.58f, 0.32f, 0.86f), scratch.color(0.78f, 0.20f, 0.96f), ultimate), flash, death);
        float[] dark = bossColor(mix(scratch.color(0.25f, 0.10f, 0.42f), scratch.color(0.36f, 0.06f, 0.52f), ultimate), flash, death);
        float[] obsidian = bossColor(mix(scratch.color(0.68f, 0.24f, 0.98f), scratch.color(0.92f, 0.12f, 1.0f), ultimate), flash, death);
        // The glow passes death scaled by 0.35, so death darkens it less than the other colors.
        float[] glow = bossColor(mix(scratch.color(0.28f, 0.78f + pulse * 0.16f, 1.0f), scratch.color(1.0f, 0.12f, 0.24f), ultimate), flash, death * 0.35f);

        // The two legs sit 2.7 units to either side of the base along right.
        addLeg(scratch.vector(base).add(scratch.vector(right).mul(2.7f)), right, up, forward, stone, slump);
        addLeg(scratch.vector(base).sub(scratch.vector(right).mul(2.7f)), right, up, forward, stone, slump);

        Vector3f pelvis = scratch.vector(base).add(scratch.vector(up).mul(5.2f - slump));
        addCuboid(pelvis, scratch.vector(right).mul(4.6f), scratch.vector(up).mul(1.3f), scratch.vector(forward).mul(2.9f), stone);

        Vector3f torso = scratch.vector(base).add(scratch.vector(up).mul(10.4f - slump));
        addCuboid(torso, scratch.vector(right).mul(5.3f), scratch.vector(up).mul(4.2f), scratch.vector(forward).mul(3.3f), stone);
        // A thin glowing plate sits in front of the torso, 3.42 units forward of its center.
        addCuboid(scratch.vector(torso).add(scratch.vector(forward).mul(3.42f)), scratch.vector(right).mul(1.3f), scratch.vector(up).mul(1.5f), scratch.vector(forward).mul(0.28f), glow);

        // The head is pushed 0.7 units forward so it overhangs the torso slightly.
        Vector3f head = scratch.vector(base).add(scratch.vector(up).mul(16.2f - slump)).add(scratch.vector(forward).mul(0.7f));
        addCuboid(head, scratch.vector(right).mul(3.5f), scratch.vector(up).mul(2.2f), scratch.vector(forward).mul(2.5f), obsidian);
        // Two eyes sit on the head's front face, 1.0 unit to either side of center.
        addCuboid(scratch.vector(head).add(scratch.vector(forward).mul(2.54f)).add(scratch.vector(right).mul(1.0f)), scratch.vector(right).mul(0.42f), scratch.vector(up).mul(0.38f), scratch.vector(forward).mul(0.18f), glow);
        addCuboid(scratch.vector(head).add(scratch.vector(forward).mul(2.54f)).sub(scratch.vector(right).mul(1.0f)), scratch.vector(right).mul(0.42f), scratch.vector(up).mul(0.38f), scratch.vector(forward).mul(0.18f), glow);
        // The horns mirror each other through the side argument: 1 for the right horn and -1 for
        // the left.
        addHorn(scratch.vector(head).add(scratch.vector(right).mul(2.3f)).add(scratch.vector(up).mul(1.75f)), right, up, forward, 1.0f, dark);
        addHorn(scratch.vector(head).sub(scratch.vector(right).mul(2.3f)).add(scratch.vector(up).mul(1.75f)), right, up, forward, -1.0f, dark);

        // swing stays within ±0.18; the arms get opposite signs, so they sway against each other.
        float swing = (float) Math.sin(timeSeconds * 2.1f) * 0.18f;
        addArm(scratch.vector(torso).add(scratch.vector(right).mul(6.0f)), right, up, forward, 1.0f, swing, stone);
        addArm(scratch.vector(torso).sub(scratch.vector(right).mul(6.0f)), right, up, forward, -1.0f, -swing, stone);
        // The ultimate form and the shields are added only while ultimate progress is positive.
        if (ultimate > 0.0f) {
            addUltimateForm(torso, head, right, up, forward, ultimate, timeSeconds);
            addOrbitingShields(boss, right, up, forward, timeSeconds);
        }
    }

    /**
     * Draws two rings of shield plates around the boss: 8 inner plates at the rock orbit radius
     * and 12 outer plates at 0.72 scale, each facing out from the boss.
     */
    private void addOrbitingShields(CraterBoss boss, Vector3f right, Vector3f up, Vector3f forward, float timeSeconds) {
        float radius = boss.orbitRockRadius(timeSeconds);
        // A radius of 0.02 or less ends the method before either ring, so the outer ring is not
        // drawn either.
        if (radius <= 0.02f) {
            return;
        }

        // phase eases the ultimate progress through smoothstep and, as it grows, shifts the core
        // and edge colors toward a brighter green.
        float phase = smoothstep(boss.ultimateProgress(timeSeconds));
        float spin = timeSeconds * 2.6f;
        float[] shieldCore = scratch.color(0.08f, 0.62f + 0.22f * phase, 1.0f);
        float[] shieldEdge = scratch.color(0.02f, 0.22f + 0.18f * phase, 0.92f);
        float[] shieldGlow = scratch.color(0.60f, 0.96f, 1.0f);
        float[] shieldWhite = scratch.color(0.86f, 1.0f, 1.0f);
        for (int i = 0; i < 8; i++) {
            // Each plate center is requested with a fresh scratch vector as the destination
            // argument, and the returned vector is used as the center.
            Vector3f center = boss.orbitRockPosition(i, timeSeconds, scratch.vector());
            // wobble changes each plate's size by up to ±9%; the i × 1.7 phase offset keeps the
            // plates from pulsing together.
            float wobble = (float) Math.sin(timeSeconds * 3.1f + i * 1.7f) * 0.09f + 1.0f;
            float localRadius = radius * wobble;
            Vector3f radial = orbitRadial(boss, center, forward);
            // The tangent is the radial direction turned a quarter turn about y, so the wide side
            // of the plate runs along the orbit.
            Vector3f tangent = scratch.vector(radial.z, 0.0f, -radial.x).normalize();
            addShieldPlate(center, tangent, up, radial, localRadius, 1.0f, shieldCore, shieldEdge, shieldGlow, shieldWhite);
        }

        float outerRadius = boss.outerOrbitShieldRadius(timeSeconds);
        for (int i = 0; i < 12; i++) {
            Vector3f center = boss.outerOrbitShieldPosition(i, timeSeconds, scratch.vector());
            // Outer plates wobble faster and further, by ±12%, with a phase step of 0.91 per
            // plate.
            float wobble = (float) Math.sin(timeSeconds * 4.0f + i * 0.91f) * 0.12f + 1.0f;
            float localRadius = outerRadius * wobble;
            Vector3f radial = orbitRadial(boss, center, forward);
            Vector3f tangent = scratch.vector(radial.z, 0.0f, -radial.x).normalize();
            addShieldPlate(center, tangent, up, radial, localRadius, 0.72f, shieldCore, shieldEdge, shieldGlow, shieldWhite);
        }
    }

    /**
     * Builds one plate from eight cuboids: a core slab, top and bottom rims, left and right rims,
     * a glow strip, and a two-bar white cross stacked outward along radial.
     */
    private void addShieldPlate(Vector3f center, Vector3f tangent, Vector3f up, Vector3f radial,
                                float radius, float scale, float[] core, float[] edge, float[] glow, float[] white) {
        // Width and height scale with both radius and scale, but thickness uses only radius, so
        // the smaller outer plates keep the same depth for a given radius.
        float width = radius * 0.82f * scale;
        float height = radius * 1.18f * scale;
        float thickness = radius * 0.11f;
        addCuboid(center, scratch.vector(tangent).mul(width), scratch.vector(up).mul(height), scratch.vector(radial).mul(thickness), core);
        // The rims sit at 0.98 of the height from center and are 1.15 times as thick as the core,
        // so they stand out from it.
        addCuboid(scratch.vector(center).add(scratch.vector(up).mul(height * 0.98f)), scratch.vector(tangent).mul(width * 0.74f), scratch.vector(up).mul(radius * 0.10f * scale), scratch.vector(radial).mul(thickness * 1.15f), edge);
        addCuboid(scratch.vector(center).sub(scratch.vector(up).mul(height * 0.98f)), scratch.vector(tangent).mul(width * 0.74f), scratch.vector(up).mul(radius * 0.10f * scale), scratch.vector(radial).mul(thickness * 1.15f), edge);
        addCuboid(scratch.vector(center).add(scratch.vector(tangent).mul(width * 1.02f)), scratch.vector(tangent).mul(radius * 0.09f * scale), scratch.vector(up).mul(height * 0.72f), scratch.vector(radial).mul(thickness * 1.15f), edge);
        addCuboid(scratch.vector(center).sub(scratch.vector(tangent).mul(width * 1.02f)), scratch.vector(tangent).mul(radius * 0.09f * scale), scratch.vector(up).mul(height * 0.72f), scratch.vector(radial).mul(thickness * 1.15f), edge);
        // Offsets of 1.35 and 1.55 times the thickness along radial stack the glow strip and the
        // cross in front of the core face.
        addCuboid(scratch.vector(center).add(scratch.vector(radial).mul(thickness * 1.35f)), scratch.vector(tangent).mul(width * 0.18f), scratch.vector(up).mul(height * 0.64f), scratch.vector(radial).mul(thickness * 0.22f), glow);
        addCuboid(scratch.vector(center).add(scratch.vector(radial).mul(thickness * 1.55f)), scratch.vector(tangent).mul(width * 0.62f), scratch.vector(up).mul(radius * 0.055f * scale), scratch.vector(radial).mul(thickness * 0.16f), white);
        addCuboid(scratch.vector(center).add(scratch.vector(radial).mul(thickness * 1.55f)), scratch.vector(tangent).mul(radius * 0.052f * scale), scratch.vector(up).mul(height * 0.52f), scratch.vector(radial).mul(thickness * 0.16f), white);
    }

    /**
     * Returns the horizontal unit direction from the boss to an orbit center, ignoring height.
     */
    private Vector3f orbitRadial(CraterBoss boss, Vector3f center, Vector3f fallback) {
        Vector3f radial = scratch.vector(center.x - boss.position().x, 0.0f, center.z - boss.position().z);
        // A center within 0.01 units horizontally of the boss gives no usable direction, so a
        // normalized copy of fallback is returned instead.
        if (radial.lengthSquared() <= 0.0001f) {
            return scratch.vector(fallback).normalize();
        }
        return radial.normalize();
    }

    /**
     * Adds the ultimate-phase extras: two crimson bands behind the torso, two black tapered wings,
     * and three spikes above the head.
     */
    private void addUltimateForm(Vector3f torso, Vector3f head, Vector3f right, Vector3f up, Vector3f forward, float progress, float timeSeconds) {
        float pulse = (float) Math.sin(timeSeconds * 5.2f) * 0.5f + 0.5f;
        // Every size below is scaled by p, so the parts shrink toward zero as progress nears 0 and
        // are half grown at smoothstep(0.5) = 0.5.
        float p = smoothstep(progress);
        float[] black = scratch.color(0.025f, 0.018f, 0.04f);
        float[] crimson = scratch.color(0.95f, 0.03f + pulse * 0.12f, 0.16f);
        float[] ember = scratch.color(1.0f, 0.28f + pulse * 0.25f, 0.05f);

        addCuboid(scratch.vector(torso).sub(scratch.vector(forward).mul(3.75f)), scratch.vector(right).mul(4.9f * p), scratch.vector(up).mul(0.18f), scratch.vector(forward).mul(0.16f), crimson);
        addCuboid(scratch.vector(torso).add(scratch.vector(up).mul(2.6f)).sub(scratch.vector(forward).mul(3.8f)), scratch.vector(right).mul(4.3f * p), scratch.vector(up).mul(0.14f), scratch.vector(forward).mul(0.14f), crimson);

        // The wing length points outward along right, up and slightly back; the left wing negates
        // only the right part, so the two wings mirror each other.
        addTaperedCuboid(scratch.vector(torso).add(scratch.vector(right).mul(5.6f)).sub(scratch.vector(forward).mul(3.0f)),
                scratch.vector(right).mul(6.6f * p).add(scratch.vector(up).mul(2.2f * p)).sub(scratch.vector(forward).mul(0.7f * p)),
                scratch.vector(up).mul(1.9f * p), scratch.vector(up).mul(0.18f * p), scratch.vector(forward).mul(0.55f * p), black);
        addTaperedCuboid(scratch.vector(torso).sub(scratch.vector(right).mul(5.6f)).sub(scratch.vector(forward).mul(3.0f)),
                scratch.vector(right).mul(-6.6f * p).add(scratch.vector(up).mul(2.2f * p)).sub(scratch.vector(forward).mul(0.7f * p)),
                scratch.vector(up).mul(1.9f * p), scratch.vector(up).mul(0.18f * p), scratch.vector(forward).mul(0.55f * p), black);

        // The central ember spike sits 3.1 units above the head, and the two crimson side spikes
        // sit 2.5 units above it and 1.35 units to either side.
        addCuboid(scratch.vector(head).add(scratch.vector(up).mul(3.1f)), scratch.vector(right).mul(0.55f * p), scratch.vector(up).mul(2.2f * p), scratch.vector(forward).mul(0.42f * p), ember);
        addCuboid(scratch.vector(head).add(scratch.vector(up).mul(2.5f)).add(scratch.vector(right).mul(1.35f)), scratch.vector(right).mul(0.38f * p), scratch.vector(up).mul(1.65f * p), scratch.vector(forward).mul(0.34f * p), crimson);
        addCuboid(scratch.vector(head).add(scratch.vector(up).mul(2.5f)).sub(scratch.vector(right).mul(1.35f)), scratch.vector(right).mul(0.38f * p), scratch.vector(up).mul(1.65f * p), scratch.vector(forward).mul(0.34f * p), crimson);
    }

    /**
     * Builds a camera-facing tornado from a core column and 10 rings of 3 spinning band strands
     * that fade out near the end of its life, then adds the gust trail from a living boss.
     */
    private void addWindTornado(CraterBossManager.WindTornado tornado, CraterBoss boss, Camera camera, float timeSeconds) {
        Vector3f base = tornado.position();
        Vector3f up = scratch.vector(0.0f, 1.0f, 0.0f);
        Vector3f toCamera = scratch.vector(camera.position()).sub(base);
        toCamera.y = 0.0f;
        // Without a horizontal offset to the camera, +x is used as the facing so that right and
        // forward stay defined.
        if (toCamera.lengthSquared() <= 0.0001f) {
            toCamera.set(1.0f, 0.0f, 0.0f);
        } else {
            toCamera.normalize();
        }
        Vector3f right = scratch.vector(toCamera.z, 0.0f, -toCamera.x).normalize();
        Vector3f forward = scratch.vector(toCamera);
        // Lifetime is floored at 0.001 seconds, so a tornado whose expiry equals its spawn time
        // does not cause a division by zero.
        double lifetime = Math.max(0.001, tornado.expiresAtSeconds() - tornado.spawnedAtSeconds());
        float age = Math.max(0.0f, timeSeconds - (float) tornado.spawnedAtSeconds());
        // life runs from 0 at spawn to 1 at expiry and stays clamped at 1 after that.
        float life = clamp((float) (age / lifetime), 0.0f, 1.0f);
        // fade stays at 1 until 72% of the lifetime, then eases to 0; at life 0.86 the ramp input
        // is 0.14 / 0.28 = 0.5, which gives fade 0.5.
        float fade = 1.0f - smoothstep(Math.max(0.0f, life - 0.72f) / 0.28f);
        float spin = timeSeconds * 8.2f;
        // All tornado dimensions are doubled by scale.
        float scale = 2.0f;
        // fade scales the wind colors toward black; it does not make them transparent.
        float[] windA = scratch.color(0.64f * fade, 0.92f * fade, 1.0f * fade);
        float[] windB = scratch.color(0.32f * fade, 0.64f * fade, 0.90f * fade);
        float[] windCore = scratch.color(0.88f * fade, 0.98f * fade, 1.0f * fade);

        addCuboid(scratch.vector(base).add(scratch.vector(up).mul(7.2f * scale)), scratch.vector(right).mul(0.42f * scale), scratch.vector(up).mul(7.2f * scale), scratch.vector(forward).mul(0.42f * scale), windCore);
        for (int ring = 0; ring < 10; ring++) {
            // t spans 0 to 1 across the ten rings: ring 0 sits at height 2 with radius 2.5, and
            // ring 9 sits at height 32.4 with radius 9.6, widening along a smoothstep curve.
            float t = ring / 9.0f;
            float y = (1f + t * 15.2f) * scale;
            float radius = lerp(1.25f, 4.8f, smoothstep(t)) * scale;
            float thickness = lerp(0.32f, 0.56f, t) * scale;
            float bandLength = lerp(1.8f, 3.2f, t) * scale;
            for (int strand = 0; strand < 3; strand++) {
                // Strands are a third of a turn apart, each ring is offset by 0.82 radians, and
                // spin turns the whole funnel at 8.2 radians per second.
                float angle = spin + ring * 0.82f + strand * (float) Math.PI * 2.0f / 3.0f;
                Vector3f radial = radialDirection(right, forward, angle);
                Vector3f tangent = radialDirection(right, forward, angle + (float) Math.PI * 0.5f);
                Vector3f center = scratch.vector(base).add(scratch.vector(up).mul(y)).add(scratch.vector(radial).mul(radius));
                // Alternating the two colors by ring plus strand gives a checkered stripe pattern.
                addCuboid(center, scratch.vector(tangent).mul(bandLength), scratch.vector(up).mul(thickness), scratch.vector(radial).mul(thickness), (ring + strand) % 2 == 0 ? windA : windB);
            }
        }

        if (boss != null && boss.isAlive()) {
            addWindGustTrail(boss, tornado, right, up, forward, timeSeconds, fade);
        }
    }

    /**
     * Lays a wavy chain of cuboids along the line from a point 11.04 units above the boss to a
     * point 14 units above the tornado.
     */
    private void addWindGustTrail(CraterBoss boss, CraterBossManager.WindTornado tornado, Vector3f right, Vector3f up, Vector3f forward, float timeSeconds, float fade) {
        Vector3f source = scratch.vector(boss.position()).add(0.0f, 11.04f, 0.0f);
        Vector3f target = scratch.vector(tornado.position()).add(0.0f, 14.0f, 0.0f);
        Vector3f axis = scratch.vector(target).sub(source);
        float distance = axis.length();
        // Endpoints that coincide give no direction, so no trail is drawn.
        if (distance <= 0.001f) {
            return;
        }
        axis.normalize();
        // side is perpendicular to both the trail and vertical; writing the cross product into a
        // scratch destination leaves axis unchanged.
        Vector3f side = scratch.vector(axis).cross(up, scratch.vector());
        // A vertical trail makes the cross product zero, so the tornado's right vector is used as
        // side.
        if (side.lengthSquared() <= 0.0001f) {
            side.set(right);
        } else {
            side.normalize();
        }
        // lift completes the frame and is perpendicular to both side and the trail.
        Vector3f lift = scratch.vector(side).cross(axis).normalize();
        float[] gust = scratch.color(0.42f * fade, 0.82f * fade, 1.0f * fade);
        float[] gustBright = scratch.color(0.78f * fade, 0.96f * fade, 1.0f * fade);
        // One segment per 11 units, clamped to 3..10: a 55-unit trail gets 5 segments, a 20-unit
        // trail 3, and a 200-unit trail 10.
        int segments = Math.min(10, Math.max(3, (int) (distance / 11.0f)));
        for (int i = 0; i < segments; i++) {
            // (i + 0.5) / segments puts each segment in the middle of its slice, so no segment
            // sits exactly on an endpoint.
            float t = (i + 0.5f) / segments;
            float wave = (float) Math.sin(timeSeconds * 9.0f + i * 1.7f);
            // Each segment sways sideways by up to 2.8 units, with a phase offset of 1.7 radians
            // between neighbours.
            Vector3f center = scratch.vector(source).add(scratch.vector(axis).mul(distance * t)).add(scratch.vector(side).mul(wave * 1.4f * 2.0f));
            addCuboid(center, scratch.vector(axis).mul(3.4f), scratch.vector(lift).mul(0.44f), scratch.vector(side).mul(0.56f), i % 2 == 0 ? gustBright : gust);
        }
    }

    /**
     * Adds an orange core block and five rays along ±right, ±forward and up, sized by death
     * progress and drawn only while death is below 0.42.
     */
    private void addDeathBurst(Vector3f center, Vector3f right, Vector3f up, Vector3f forward, float death) {
        // burst falls from 1 at death 0 to 0 at death 0.42; at death 0.21 it is 0.5, which gives a
        // ray thickness of 0.24 + 0.26 = 0.5.
        float burst = Math.max(0.0f, 1.0f - death / 0.42f);
        if (burst <= 0.0f) {
            return;
        }
        float length = 2.6f + death * 24.0f;
        float thickness = 0.24f + burst * 0.52f;
        float[] core = scratch.color(1.0f, 0.50f, 0.06f);
        float[] red = scratch.color(0.82f, 0.05f, 0.02f);
        addCuboid(center, scratch.vector(right).mul(2.1f + death * 7.0f), scratch.vector(up).mul(1.5f + death * 5.0f), scratch.vector(forward).mul(2.1f + death * 7.0f), core);
        addExplosionRay(center, right, up, forward, length, thickness, red);
        addExplosionRay(center, scratch.vector(right).negate(), up, forward, length * 0.9f, thickness, red);
        addExplosionRay(center, forward, right, up, length * 1.08f, thickness, core);
        addExplosionRay(center, scratch.vector(forward).negate(), right, up, length * 0.82f, thickness, red);
        addExplosionRay(center, up, right, forward, length * 0.75f, thickness * 0.85f, core);
    }

    /**
     * Places one cuboid offset from center by length along direction and stretched by the same
     * length along direction, with thickness across width and depth.
     */
    private void addExplosionRay(Vector3f center, Vector3f direction, Vector3f width, Vector3f depth, float length, float thickness, float[] color) {
        addCuboid(
                scratch.vector(center).add(scratch.vector(direction).mul(length)),
                scratch.vector(width).mul(thickness),
                scratch.vector(depth).mul(thickness),
                scratch.vector(direction).mul(length),
                color
        );
    }

    /**
     * Stages the boss death as an implosion, then a blast with a core, shock rings, a rising
     * column with a cap ring, and 16 radial rays, all timed by death progress.
     */
    private void addNuclearDeathExplosion(Vector3f center, Vector3f right, Vector3f up, Vector3f forward, float death) {
        // implosion reaches 1 at death 0.26; blast starts at 0.18 and reaches 1 at 0.88, so the
        // two phases overlap between 0.18 and 0.26.
        float implosion = clamp(death / 0.26f, 0.0f, 1.0f);
        float blast = smoothstep(clamp((death - 0.18f) / 0.70f, 0.0f, 1.0f));
        // afterglow shrinks from 1 to 0 as death approaches 1, which thins the shock ring and the
        // rays.
        float afterglow = Math.max(0.0f, 1.0f - death);
        float[] voidBlack = scratch.color(0.015f, 0.01f, 0.02f);
        float[] deepRed = scratch.color(0.42f, 0.0f, 0.025f);
        float[] hotCore = scratch.color(1.0f, 0.66f, 0.08f);
        float[] whiteHot = scratch.color(1.0f, 0.92f, 0.62f);
        float[] ember = scratch.color(0.95f, 0.16f, 0.03f);

        if (implosion < 1.0f) {
            // The collapsing rings close in from radius 144 toward 22; at implosion 0.5 the radius
            // is 2 × (72 - 30.5) = 83.
            float collapseRadius = 2.0f * (72.0f - implosion * 61.0f);
            addRing(center, right, up, forward, collapseRadius, 3.6f, 2.8f, 24, voidBlack);
            addRing(scratch.vector(center).add(scratch.vector(up).mul(8.0f)), right, up, forward, collapseRadius * 0.62f, 2.6f, 2.0f, 18, deepRed);
        }

        float coreScale = 2.0f * (4.0f + blast * 18.0f);
        // The core stays black until blast reaches 0.18 and then turns white-hot; at blast 0.5 its
        // scale is 2 × (4 + 9) = 26.
        addCuboid(center, scratch.vector(right).mul(coreScale), scratch.vector(up).mul(coreScale * 1.20f), scratch.vector(forward).mul(coreScale), blast < 0.18f ? voidBlack : whiteHot);

        // The shock ring grows from radius 68 at blast 0 to radius 424 at blast 1.
        float shockRadius = 2.0f * (34.0f + blast * 178.0f);
        float shockThickness = 2.0f * (2.8f + afterglow * 5.6f);
        addRing(scratch.vector(center).sub(scratch.vector(up).mul(8.0f)), right, up, forward, shockRadius, shockThickness, 2.5f, 40, hotCore);
        addRing(scratch.vector(center).sub(scratch.vector(up).mul(5.5f)), right, up, forward, shockRadius * 0.78f, shockThickness * 0.68f, 1.8f, 32, ember);

        float columnHeight = 2.0f * (24.0f + blast * 86.0f);
        addCuboid(scratch.vector(center).add(scratch.vector(up).mul(columnHeight * 0.45f)), scratch.vector(right).mul(2.0f * (4.0f + blast * 8.5f)), scratch.vector(up).mul(columnHeight * 0.52f), scratch.vector(forward).mul(2.0f * (4.0f + blast * 8.5f)), hotCore);
        // The cap ring sits at the column's full height, above the column cuboid, whose center is
        // at 0.45 of that height.
        addRing(scratch.vector(center).add(scratch.vector(up).mul(columnHeight)), right, up, forward, 2.0f * (18.0f + blast * 55.0f), 2.0f * (4.0f + blast * 7.0f), 8.0f, 28, ember);

        for (int i = 0; i < 16; i++) {
            float angle = (float) (i * Math.PI * 2.0 / 16.0);
            Vector3f direction = radialDirection(right, forward, angle);
            Vector3f tangent = radialDirection(right, forward, angle + (float) Math.PI * 0.5f);
            // i % 4 adds 0, 15, 30 or 45 to the blast growth, so neighbouring rays differ in
            // length.
            float rayLength = 2.0f * (24.0f + blast * (130.0f + (i % 4) * 15.0f));
            addExplosionRay(scratch.vector(center).sub(scratch.vector(up).mul(4.0f)), direction, tangent, up, rayLength, 2.0f * (0.55f + afterglow * 0.55f), i % 2 == 0 ? whiteHot : ember);
        }
    }

    /**
     * Approximates a ring with segments cuboids spaced evenly around center in the right/forward
     * plane, each facing outward.
     */
    private void addRing(Vector3f center, Vector3f right, Vector3f up, Vector3f forward, float radius, float thickness, float height, int segments, float[] color) {
        for (int i = 0; i < segments; i++) {
            float angle = (float) (i * Math.PI * 2.0 / segments);
            Vector3f direction = radialDirection(right, forward, angle);
            Vector3f tangent = radialDirection(right, forward, angle + (float) Math.PI * 0.5f);
            // The tangent length is 9% of the radius but never below 0.8: radius 20 gives 1.8, and
            // radius 5 is raised to 0.8.
            addCuboid(scratch.vector(center).add(scratch.vector(direction).mul(radius)), scratch.vector(tangent).mul(Math.max(0.8f, radius * 0.09f)), scratch.vector(up).mul(height), scratch.vector(direction).mul(thickness), color);
        }
    }

    /**
     * Computes cos·right + sin·forward and normalizes it: angle 0 gives right, and π/2 gives
     * forward.
     */
    private Vector3f radialDirection(Vector3f right, Vector3f forward, float angle) {
        return scratch.vector(right).mul((float) Math.cos(angle)).add(scratch.vector(forward).mul((float) Math.sin(angle))).normalize();
    }

    /**
     * A leg is an upright block 2.4 units above the foot point plus a flat foot block pushed 0.8
     * units forward near the ground.
     */
    private void addLeg(Vector3f base, Vector3f right, Vector3f up, Vector3f forward, float[] color, float slump) {
        // slump lowers the leg block by 0.28 for each unit of slump.
        addCuboid(scratch.vector(base).add(scratch.vector(up).mul(2.4f - slump * 0.28f)), scratch.vector(right).mul(1.25f), scratch.vector(up).mul(2.6f), scratch.vector(forward).mul(1.25f), color);
        addCuboid(scratch.vector(base).add(scratch.vector(forward).mul(0.8f)).add(scratch.vector(up).mul(0.24f)), scratch.vector(right).mul(1.55f), scratch.vector(up).mul(0.45f), scratch.vector(forward).mul(2.0f), color);
    }

    /**
     * An arm hangs from the shoulder along a downward axis tilted forward by 0.24 plus swing, with
     * the forearm block further down that axis.
     */
    private void addArm(Vector3f shoulder, Vector3f right, Vector3f up, Vector3f forward, float side, float swing, float[] color) {
        // With swing within ±0.18, the forward tilt factor ranges from 0.06 to 0.42 before
        // normalizing.
        Vector3f armDown = scratch.vector(up).negate().add(scratch.vector(forward).mul(0.24f + swing)).normalize();
        // side flips right for the left arm, which mirrors the block's side axis.
        Vector3f armSide = scratch.vector(right).mul(side).normalize();
        addCuboid(scratch.vector(shoulder).add(scratch.vector(armDown).mul(2.7f)), scratch.vector(armSide).mul(1.2f), scratch.vector(armDown).mul(3.4f), scratch.vector(forward).mul(1.2f), color);
        addCuboid(scratch.vector(shoulder).add(scratch.vector(armDown).mul(6.2f)).add(scratch.vector(forward).mul(0.8f)), scratch.vector(armSide).mul(1.55f), scratch.vector(armDown).mul(1.25f), scratch.vector(forward).mul(1.55f), color);
    }

    private void addHorn(Vector3f center, Vector3f right, Vector3f up, Vector3f forward, float side, float[] color) {
        // The horn axis leans outward by 0.52 on its side and back by 0.16, and the taper narrows
        // its width from 0.58 to 0.10.
        Vector3f axis = scratch.vector(up).add(scratch.vector(right).mul(side * 0.52f)).sub(scratch.vector(forward).mul(0.16f)).normalize();
        addTaperedCuboid(center, scratch.vector(axis).mul(2.3f), scratch.vector(right).mul(0.58f), scratch.vector(right).mul(0.10f), scratch.vector(forward).mul(0.48f), color);
    }

    /**
     * Applies the hit flash by pulling red toward 1 by up to 72% and green and blue toward 0.2 by
     * up to 34%, then darkens the result by up to 46% with death.
     */
    private float[] bossColor(float[] base, float flash, float death) {
        float darken = 1.0f - death * 0.46f;
        // For red 0.58 at flash 1 and death 0: 0.58 + 0.42 × 0.72 = 0.8824.
        return scratch.color(
                (base[0] + (1.0f - base[0]) * flash * 0.72f) * darken,
                (base[1] + (0.20f - base[1]) * flash * 0.34f) * darken,
                (base[2] + (0.20f - base[2]) * flash * 0.34f) * darken
        );
    }

    /**
     * Blends two colors linearly into a new scratch color; t is clamped, so values outside 0..1
     * return a or b.
     */
    private float[] mix(float[] a, float[] b, float t) {
        float amount = clamp(t, 0.0f, 1.0f);
        return scratch.color(
                a[0] + (b[0] - a[0]) * amount,
                a[1] + (b[1] - a[1]) * amount,
                a[2] + (b[2] - a[2]) * amount
        );
    }

    /**
     * Unclamped linear interpolation; the tornado passes t only within 0..1.
     */
    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Eases a value clamped to 0..1 with 3t² - 2t³; 0.25 maps to 0.15625, and 0.5 maps to 0.5.
     */
    private static float smoothstep(float value) {
        float t = clamp(value, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Appends one cuboid to the frame's vertex buffer through the shared mesh builder.
     */
    private void addCuboid(Vector3f center, Vector3f x, Vector3f y, Vector3f z, float[] color) {
        cuboids.addCuboid(vertexBuffer, center, x, y, z, color);
    }

    /**
     * The tapered variant takes separate base and tip widths.
     */
    private void addTaperedCuboid(Vector3f center, Vector3f length, Vector3f baseWidth, Vector3f tipWidth, Vector3f depth, float[] color) {
        cuboids.addForwardTaperedCuboid(vertexBuffer, center, length, baseWidth, tipWidth, depth, color);
    }

    /** Per-frame pool of reusable vectors and colors, rewound at the start of each render. */
    private static final class RenderScratch {
        /**
         * These capacities bound one frame; a render that needs more than 4096 vectors or 128
         * colors throws IllegalStateException.
         */
        private static final int VECTOR_CAPACITY = 4096;
        private static final int COLOR_CAPACITY = 128;

        private final Vector3f[] vectors = new Vector3f[VECTOR_CAPACITY];
        private final float[][] colors = new float[COLOR_CAPACITY][3];
        private int vectorIndex;
        private int colorIndex;

        private RenderScratch() {
            // All vectors are created once, up front, and reused across frames.
            for (int i = 0; i < vectors.length; i++) {
                vectors[i] = new Vector3f();
            }
        }

        /**
         * Rewinds the indices without clearing the slots; old values are overwritten as the slots
         * are handed out again.
         */
        private void reset() {
            vectorIndex = 0;
            colorIndex = 0;
        }

        private Vector3f vector() {
            if (vectorIndex >= vectors.length) {
                throw new IllegalStateException("crater boss renderer vector scratch exhausted");
            }
            // zero() clears the slot's value from the previous frame; each call returns a
            // different slot, which is why chained calls such as vector(base).add(...) work on
            // copies.
            return vectors[vectorIndex++].zero();
        }

        private Vector3f vector(Vector3f source) {
            return vector().set(source);
        }

        private Vector3f vector(float x, float y, float z) {
            return vector().set(x, y, z);
        }

        /**
         * Each call hands out a separate array, so a color returned earlier is not overwritten
         * until the next reset.
         */
        private float[] color(float r, float g, float b) {
            if (colorIndex >= colors.length) {
                throw new IllegalStateException("crater boss renderer color scratch exhausted");
            }
            float[] color = colors[colorIndex++];
            color[0] = r;
            color[1] = g;
            color[2] = b;
            return color;
        }
    }

}
