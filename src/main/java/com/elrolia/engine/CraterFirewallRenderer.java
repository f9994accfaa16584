/*
 * Each frame, render rebuilds a translucent fire shell around the crater on the CPU and draws it
 * in a single call. It fills a direct float buffer with triangles of seven floats per vertex
 * (position, then RGBA) by running the builders in a fixed order: underground curtain, dome shell,
 * arcane bands, flame tongues, rim glow. The builders share five scratch vectors and three fields
 * that render sets before any geometry is built: the eased rise and collapse values that shape the
 * dome height, and the alpha multiplier applied to every vertex. The filled buffer is uploaded
 * with glBufferData and drawn with blending on and depth writes off.
 */
package com.elrolia.engine;

import com.elrolia.world.ElroLia;

import java.nio.FloatBuffer;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Procedurally animated firewall effect around the crater. */
public final class CraterFirewallRenderer implements AutoCloseable {
    private static final int FLOATS_PER_VERTEX = 7;
    /**
     * Caps the CPU buffer. A full frame as built here writes 46,560 vertices (22,848 curtain,
     * 4,032 underground bands, 14,784 dome, 3,360 arcane bands, 864 flames, 672 rim), so the cap
     * leaves headroom.
     */
    private static final int MAX_VERTICES = 84_000;
    private static final int DOME_SEGMENTS = 112;
    private static final int DOME_RINGS = 22;
    private static final int UNDERGROUND_RINGS = 34;
    private static final int FLAME_TONGUES = 72;
    /**
     * Added to the crater radius and VISIBILITY_MARGIN to give the horizontal distance beyond
     * which nothing is drawn.
     */
    private static final float VIEW_FAR_WORLD = 1000f;
    private static final float VISIBILITY_MARGIN = 32f;
    private static final float TWO_PI = (float) (Math.PI * 2.0);
    private static final Vector3f WHITE_TINT = new Vector3f(1f, 1f, 1f);

    private final int vao;
    private final int vbo;
    private final ShaderProgram shader;
    private final FloatBuffer vertexBuffer;

    private final Vector3f scratchA = new Vector3f();
    private final Vector3f scratchB = new Vector3f();
    private final Vector3f scratchC = new Vector3f();
    private final Vector3f scratchD = new Vector3f();
    private final Vector3f scratchE = new Vector3f();

    /**
     * Starts at 1 but render overwrites it with the eased value before any geometry is built;
     * domePoint reads it for the dome height.
     */
    private float riseProgress = 1f;
    private float collapseProgress;
    /**
     * Product of eased rise and (1 - eased collapse); addVertex multiplies it into every vertex
     * alpha.
     */
    private float alphaMultiplier = 1f;

    public CraterFirewallRenderer() {
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        shader = ShaderProgram.createVertexColorAlpha();
        vertexBuffer = BufferUtils.createFloatBuffer(MAX_VERTICES * FLOATS_PER_VERTEX);

        // Vertex layout: attribute 0 is position (3 floats at byte offset 0) and attribute 1 is
        // RGBA (4 floats at byte offset 12), with a 28-byte stride matching FLOATS_PER_VERTEX.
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

    public void render(Camera camera,
                       Matrix4fc projection,
                       ElroLia world,
                       float timeSeconds,
                       boolean active,
                       float riseProgress,
                       float collapseProgress) {
        if (!active) {
            return;
        }
        // Inputs are clamped to 0..1 and eased before use; for example, 0.25 becomes 0.15625 and
        // 0.5 stays 0.5.
        this.riseProgress = smoothstep(riseProgress);
        this.collapseProgress = smoothstep(collapseProgress);
        // Example: rise 1 and collapse 0.5 give 0.5, so every vertex draws at half its built
        // alpha. At 0.01 or below, the frame is skipped.
        alphaMultiplier = this.riseProgress * (1f - this.collapseProgress);
        if (alphaMultiplier <= 0.01f) {
            return;
        }
        // Only camera X and Z are tested; camera height is ignored.
        if (!shouldRenderForCameraPosition(camera.position().x, camera.position().z)) {
            return;
        }

        float baseY = CraterFirewall.baseY(world);
        // clear sets the position to zero so the builders write from the start. flip then sets the
        // limit to the number of floats written, and that limit gives the vertex count for the
        // draw call.
        vertexBuffer.clear();
        addUndergroundCurtain(baseY, timeSeconds);
        addDomeShell(baseY, timeSeconds);
        addArcaneBands(baseY, timeSeconds);
        addFlameTongues(baseY, timeSeconds);
        addRimGlow(baseY, timeSeconds);
        vertexBuffer.flip();
        if (!vertexBuffer.hasRemaining()) {
            return;
        }

        // Blending with depth writes off lets the translucent layers show through each other while
        // opaque geometry still hides them. Afterward, blend is left disabled and depth writes are
        // left on, whatever their earlier state.
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDepthMask(false);
        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        shader.setVector3("uWorldTint", WHITE_TINT);
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // The whole buffer is re-specified every frame because the geometry moves with time.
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
        // Releases the shader, buffer and vertex array; this has to run on the GL context that
        // created them.
        shader.close();
        GL15.glDeleteBuffers(vbo);
        GL30.glDeleteVertexArrays(vao);
    }

    /**
     * Compares the squared horizontal distance from the crater center against (radius + 1000 + 32)
     * squared, which avoids a square root. With radius 100, a camera 1,132 units away still
     * renders and one 1,133 units away does not.
     */
    static boolean shouldRenderForCameraPosition(float worldX, float worldZ) {
        float dx = worldX - CraterFirewall.centerX();
        float dz = worldZ - CraterFirewall.centerZ();
        float visibleDistance = CraterFirewall.radiusWorld() + VIEW_FAR_WORLD + VISIBILITY_MARGIN;
        return dx * dx + dz * dz <= visibleDistance * visibleDistance;
    }

    private void addUndergroundCurtain(float baseY, float timeSeconds) {
        // The curtain runs from the world floor up to the dome base; nothing is built when the
        // floor is not below the base.
        float floorY = ElroLia.blockToWorld(ElroLia.WORLD_MIN_Y);
        if (floorY >= baseY) {
            return;
        }
        for (int ring = 0; ring < UNDERGROUND_RINGS; ring++) {
            // Rings split the height evenly: ring 0 starts at floorY and the last ring ends
            // exactly at baseY.
            float y0 = floorY + (baseY - floorY) * ring / UNDERGROUND_RINGS;
            float y1 = floorY + (baseY - floorY) * (ring + 1) / UNDERGROUND_RINGS;
            // depthT rises from 0 at the floor ring to 33/34 at the top ring, and curtainPoint
            // uses it to scale the shimmer.
            float depthT = (float) ring / UNDERGROUND_RINGS;
            for (int segment = 0; segment < DOME_SEGMENTS; segment++) {
                float a0 = TWO_PI * segment / DOME_SEGMENTS;
                float a1 = TWO_PI * (segment + 1) / DOME_SEGMENTS;
                float wave = positiveWave(timeSeconds * 2.0f + segment * 0.29f - ring * 0.18f);
                float glow = positiveWave(timeSeconds * 0.85f + a0 * 5.0f + depthT * 9.0f);
                // Before the global multiplier, alpha stays between 0.045 and 0.103.
                float alpha = 0.045f + wave * 0.040f + glow * 0.018f;
                float red = 0.44f + glow * 0.32f;
                float green = 0.035f + wave * 0.055f;
                float blue = 0.82f + glow * 0.18f;
                curtainPoint(scratchA, a0, y0, timeSeconds, depthT);
                curtainPoint(scratchB, a1, y0, timeSeconds, depthT);
                curtainPoint(scratchC, a1, y1, timeSeconds, depthT);
                curtainPoint(scratchD, a0, y1, timeSeconds, depthT);
                addQuad(scratchA, scratchB, scratchC, scratchD, red, green, blue, alpha);
            }
        }
        // Bands are built after the curtain so they blend over it.
        addUndergroundBands(floorY, baseY, timeSeconds);
    }

    private void addUndergroundBands(float floorY, float baseY, float timeSeconds) {
        float[] bandDepths = {0.08f, 0.18f, 0.31f, 0.47f, 0.66f, 0.84f};
        for (int band = 0; band < bandDepths.length; band++) {
            float t = bandDepths[band];
            // Each band sits at a fixed fraction of the floor-to-base height.
            float centerY = floorY + (baseY - floorY) * t;
            // Half heights grow from 6 for band 0 to 9.5 for band 5.
            float halfHeight = (3.0f + band * 0.35f) * 2.0f;
            float pulse = 0.60f + positiveWave(timeSeconds * 1.9f + band * 1.3f) * 0.40f;
            for (int segment = 0; segment < DOME_SEGMENTS; segment++) {
                float a0 = TWO_PI * segment / DOME_SEGMENTS;
                float a1 = TWO_PI * (segment + 1) / DOME_SEGMENTS;
                // ripple moves the a0 edge up and the a1 edge down by the same amount. This shears
                // each quad while keeping its height at twice halfHeight.
                float ripple = (float) Math.sin(timeSeconds * (0.65f + band * 0.08f) + segment * 0.22f) * 2.0f;
                curtainPoint(scratchA, a0, centerY - halfHeight + ripple, timeSeconds, t);
                curtainPoint(scratchB, a1, centerY - halfHeight - ripple, timeSeconds, t);
                curtainPoint(scratchC, a1, centerY + halfHeight - ripple, timeSeconds, t);
                curtainPoint(scratchD, a0, centerY + halfHeight + ripple, timeSeconds, t);
                addQuad(scratchA, scratchB, scratchC, scratchD,
                        0.92f, 0.26f + pulse * 0.22f, 1.0f, 0.16f * pulse);
            }
        }
    }

    private void addDomeShell(float baseY, float timeSeconds) {
        for (int ring = 0; ring < DOME_RINGS; ring++) {
            // t0 and t1 are fractions of the dome's quarter arc, where 0 is the base ring and 1 is
            // the apex.
            float t0 = (float) ring / DOME_RINGS;
            float t1 = (float) (ring + 1) / DOME_RINGS;
            for (int segment = 0; segment < DOME_SEGMENTS; segment++) {
                float a0 = TWO_PI * segment / DOME_SEGMENTS;
                float a1 = TWO_PI * (segment + 1) / DOME_SEGMENTS;
                float pulse = positiveWave(timeSeconds * 2.4f + segment * 0.31f + ring * 0.47f);
                // Fades toward the top, from 1 at the base ring down to about 0.38 at the last
                // ring (t0 = 21/22).
                float lowStrength = 1.0f - t0 * 0.65f;
                float alpha = (0.075f + pulse * 0.055f) * lowStrength;
                float red = 0.48f + pulse * 0.28f + (1.0f - t0) * 0.16f;
                float green = 0.05f + pulse * 0.08f;
                float blue = 0.86f + pulse * 0.14f;
                domePoint(scratchA, a0, t0, baseY, timeSeconds);
                domePoint(scratchB, a1, t0, baseY, timeSeconds);
                domePoint(scratchC, a1, t1, baseY, timeSeconds);
                domePoint(scratchD, a0, t1, baseY, timeSeconds);
                addQuad(scratchA, scratchB, scratchC, scratchD, red, green, blue, alpha);
            }
        }
    }

    private void addArcaneBands(float baseY, float timeSeconds) {
        float[] bands = {0.10f, 0.24f, 0.40f, 0.58f, 0.76f};
        for (int band = 0; band < bands.length; band++) {
            float t = bands[band];
            // Thickness and ripple are arc fractions, not world units. Band 0 spans t from 0.09 to
            // 0.11 before ripple, and ripple moves its edges by up to 0.008.
            float thickness = 0.010f + band * 0.0015f;
            float pulse = 0.55f + positiveWave(timeSeconds * 2.0f + band * 1.7f) * 0.45f;
            float waveSpeed = timeSeconds * (0.55f + band * 0.13f);
            for (int segment = 0; segment < DOME_SEGMENTS; segment++) {
                float a0 = TWO_PI * segment / DOME_SEGMENTS;
                float a1 = TWO_PI * (segment + 1) / DOME_SEGMENTS;
                float ripple = (float) Math.sin(waveSpeed + segment * 0.34f + band * 1.1f) * 0.008f;
                domePoint(scratchA, a0, t - thickness + ripple, baseY, timeSeconds);
                domePoint(scratchB, a1, t - thickness - ripple, baseY, timeSeconds);
                domePoint(scratchC, a1, t + thickness - ripple, baseY, timeSeconds);
                domePoint(scratchD, a0, t + thickness + ripple, baseY, timeSeconds);
                addQuad(scratchA, scratchB, scratchC, scratchD,
                        0.94f, 0.33f + pulse * 0.22f, 1.0f, 0.24f * pulse);
            }
        }
    }

    private void addFlameTongues(float baseY, float timeSeconds) {
        for (int flame = 0; flame < FLAME_TONGUES; flame++) {
            float angle = TWO_PI * flame / FLAME_TONGUES;
            // seed is fixed per flame, so width never changes over time, while height, sway and
            // alpha animate.
            float seed = flame * 12.9898f;
            // Height is an arc fraction between 0.16 and 0.50.
            float height = 0.16f + positiveWave(seed * 0.83f + timeSeconds * 1.9f) * 0.34f;
            // Width and sway are angle offsets in radians that are passed to domePoint as the
            // angle.
            float width = 0.009f + positiveWave(seed * 1.31f) * 0.010f;
            float sway = (float) Math.sin(timeSeconds * 2.8f + seed) * 0.025f;
            float baseT = 0.0f;
            float midT = height * 0.55f;
            float tipT = height;
            float alpha = 0.26f + positiveWave(timeSeconds * 3.1f + seed) * 0.24f;

            domePoint(scratchA, angle - width, baseT, baseY, timeSeconds);
            domePoint(scratchB, angle + width, baseT, baseY, timeSeconds);
            domePoint(scratchC, angle - width * 0.55f + sway, midT, baseY, timeSeconds);
            domePoint(scratchD, angle + width * 0.55f + sway, midT, baseY, timeSeconds);
            domePoint(scratchE, angle + sway * 1.7f, tipT, baseY, timeSeconds);
            // Outer flame: a quad from base to mid height, ordered A, B, D, C so its corners run
            // base-left, base-right, mid-right, mid-left, followed by a tip triangle up to E.
            addQuad(scratchA, scratchB, scratchD, scratchC, 0.80f, 0.08f, 1.0f, alpha * 0.72f);
            addTriangle(scratchC, scratchD, scratchE, 1.0f, 0.22f, 0.96f, alpha);

            // Inner core: 0.26 of the width, raised 0.15 above the base and reaching 0.72 of the
            // tip height. It is built after the outer flame so it blends on top. It reuses
            // scratchC, which is safe only because the tip triangle has already been written.
            domePoint(scratchA, angle - width * 0.26f, baseT, baseY + 0.15f, timeSeconds);
            domePoint(scratchB, angle + width * 0.26f, baseT, baseY + 0.15f, timeSeconds);
            domePoint(scratchC, angle + sway, tipT * 0.72f, baseY, timeSeconds);
            addTriangle(scratchA, scratchB, scratchC, 0.96f, 0.74f, 1.0f, alpha * 0.65f);
        }
    }

    private void addRimGlow(float baseY, float timeSeconds) {
        // One pulse, between 0.75 and 1, is shared by every segment.
        float pulse = 0.75f + positiveWave(timeSeconds * 3.2f) * 0.25f;
        for (int segment = 0; segment < DOME_SEGMENTS; segment++) {
            float a0 = TWO_PI * segment / DOME_SEGMENTS;
            float a1 = TWO_PI * (segment + 1) / DOME_SEGMENTS;
            float innerY = baseY - 0.28f;
            float outerY = baseY;
            // The strip runs from full radius at 0.28 below the base up to t = 0.026, which lies
            // slightly inward and above baseY on the dome arc.
            domePoint(scratchA, a0, 0.000f, innerY, timeSeconds);
            domePoint(scratchB, a1, 0.000f, innerY, timeSeconds);
            domePoint(scratchC, a1, 0.026f, outerY, timeSeconds);
            domePoint(scratchD, a0, 0.026f, outerY, timeSeconds);
            addQuad(scratchA, scratchB, scratchC, scratchD,
                    1.0f, 0.30f, 1.0f, 0.36f * pulse);
        }
    }

    private void domePoint(Vector3f target, float angle, float t, float baseY, float timeSeconds) {
        // The clamp keeps edges computed as t plus or minus an offset on the dome; theta maps t to
        // 0 through 90 degrees.
        float clampedT = Math.max(0f, Math.min(1f, t));
        float theta = clampedT * (float) (Math.PI * 0.5);
        float radius = CraterFirewall.radiusWorld() * (float) Math.cos(theta);
        // Height factor examples: rise 1 with collapse 1 leaves 0.28 of full height, and collapse
        // 0.5 leaves 0.64.
        float y = baseY + CraterFirewall.heightWorld()
                * (float) Math.sin(theta)
                * riseProgress
                * (1.0f - collapseProgress * 0.72f);
        // Shimmer amplitude shrinks from 1.5 at the base to 0.4 at the apex. Because it is added
        // to the radius, apex points do not sit exactly on the axis.
        float shimmer = (float) Math.sin(timeSeconds * 1.3f + angle * 4.0f + clampedT * 12.0f)
                * (0.4f + 1.1f * (1.0f - clampedT));
        radius += shimmer;
        target.set(
                CraterFirewall.centerX() + (float) Math.cos(angle) * radius,
                y,
                CraterFirewall.centerZ() + (float) Math.sin(angle) * radius
        );
    }

    private void curtainPoint(Vector3f target, float angle, float y, float timeSeconds, float depthT) {
        // Amplitude is 1.0 at depthT 0 and falls toward 0.45 as depthT nears 1. Without the
        // shimmer, points would sit exactly on the crater radius.
        float shimmer = (float) Math.sin(timeSeconds * 1.15f + angle * 5.0f + depthT * 13.0f)
                * (0.45f + 0.55f * (1.0f - depthT));
        float radius = CraterFirewall.radiusWorld() + shimmer;
        target.set(
                CraterFirewall.centerX() + (float) Math.cos(angle) * radius,
                y,
                CraterFirewall.centerZ() + (float) Math.sin(angle) * radius
        );
    }

    private void addQuad(Vector3f p1, Vector3f p2, Vector3f p3, Vector3f p4,
                         float red, float green, float blue, float alpha) {
        // A quad needs 42 free floats. If fewer remain, the whole quad is dropped, so the buffer
        // never holds a partial triangle.
        if (vertexBuffer.remaining() < 6 * FLOATS_PER_VERTEX) {
            return;
        }
        // Emits two triangles, p1-p2-p3 and p1-p3-p4, so callers must pass the corners in order
        // around the quad.
        addVertex(p1, red, green, blue, alpha);
        addVertex(p2, red, green, blue, alpha);
        addVertex(p3, red, green, blue, alpha);
        addVertex(p1, red, green, blue, alpha);
        addVertex(p3, red, green, blue, alpha);
        addVertex(p4, red, green, blue, alpha);
    }

    private void addTriangle(Vector3f p1, Vector3f p2, Vector3f p3,
                             float red, float green, float blue, float alpha) {
        if (vertexBuffer.remaining() < 3 * FLOATS_PER_VERTEX) {
            return;
        }
        addVertex(p1, red, green, blue, alpha);
        addVertex(p2, red, green, blue, alpha);
        addVertex(p3, red, green, blue, alpha);
    }

    private void addVertex(Vector3f position, float red, float green, float blue, float alpha) {
        vertexBuffer.put(position.x).put(position.y).put(position.z);
        // The global fade is applied on the CPU per vertex; RGB is left unchanged.
        vertexBuffer.put(red).put(green).put(blue).put(alpha * alphaMultiplier);
    }

    private static float positiveWave(float value) {
        // Maps sine from -1..1 to 0..1.
        return (float) Math.sin(value) * 0.5f + 0.5f;
    }

    private static float smoothstep(float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        // Eases the clamped input with 3x² - 2x³.
        return clamped * clamped * (3f - 2f * clamped);
    }
}
