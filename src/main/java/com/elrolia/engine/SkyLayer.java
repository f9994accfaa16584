/*
 * Builds three GPU resources once (a generated sun texture, a moon texture, and one vertex array
 * with its buffer) and then draws the sun and moon as flat textured cards that face the camera.
 * Each render call turns on alpha blending and turns off depth writes. It then handles each
 * visible body in turn: renderBody rebuilds a six-vertex quad in the single shared float buffer,
 * uploads it and draws it. A red glow card reuses the sun texture at a larger size and is drawn
 * just before the moon, and the moon's tint shifts toward red by the same glow amount. The
 * constructor, render and close all make OpenGL calls, so they need a current context.
 */
package com.elrolia.engine;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.imageio.ImageIO;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Draws the sun and moon as textured camera-facing cards.
 */
public final class SkyLayer implements AutoCloseable {

    /**
     * Resolved relative to the classpath root by getResourceAsStream; readMoonImage and its log
     * messages both use it.
     */
    static final String MOON_TEXTURE_RESOURCE = "/textures/moon.jpg";

    /**
     * Side length in pixels of every generated texture; the three generators write this many
     * squared RGBA pixels and uploadTexture declares the same size to OpenGL.
     */
    private static final int TEXTURE_SIZE = 256;
    /**
     * Three position floats followed by two texture coordinates, giving a 20-byte stride that the
     * constructor's attribute pointers depend on.
     */
    private static final int FLOATS_PER_VERTEX = 5;
    /**
     * Two triangles with no index buffer, so two corners of each quad are written twice.
     */
    private static final int VERTICES_PER_BODY = 6;

    /**
     * Distance from the eye at which each card is centred; a 48-unit sun here spans about
     * 2·atan(24/290) ≈ 9.5 degrees of view.
     */
    private static final float SKY_DISTANCE = 290.0F;
    private static final float SUN_SIZE = 48.0F;
    private static final float MOON_SIZE = 54.0F;
    /**
     * Over twice the moon's size, so the reddish halo extends well past the moon disc drawn on top
     * of it.
     */
    private static final float MOON_RED_GLOW_SIZE = 116.0F;
    private static final Vector3f SUN_TINT = new Vector3f(1.0F, 0.92F, 0.58F);
    private static final Vector3f MOON_TINT = new Vector3f(0.82F, 0.88F, 1.0F);
    private static final Vector3f MOON_RED_TINT = new Vector3f(1.0F, 0.16F, 0.10F);
    private static final Vector3f MOON_RED_GLOW_TINT = new Vector3f(1.0F, 0.05F, 0.02F);

    private final int vao;
    private final int vbo;
    private final int sunTexture;
    private final int moonTexture;
    private final ShaderProgram shader;
    private final FloatBuffer vertexBuffer;
    /**
     * Reused by every renderBody call so that drawing allocates no vectors; their contents are
     * only meaningful within a single call.
     */
    private final Vector3f forwardScratch = new Vector3f();
    private final Vector3f rightScratch = new Vector3f();
    private final Vector3f upScratch = new Vector3f();
    private final Vector3f viewScratch = new Vector3f();
    private final Vector3f centerScratch = new Vector3f();
    /**
     * Destination for mix; it holds the blended moon tint only until the next render.
     */
    private final Vector3f moonTintScratch = new Vector3f();

    public SkyLayer() {
        this.vao = GL30.glGenVertexArrays();
        this.vbo = GL15.glGenBuffers();
        this.sunTexture = createSunTexture();
        this.moonTexture = createMoonTexture();
        this.shader = ShaderProgram.createSkyBodies();
        // Room for exactly one body (30 floats); renderBody refills it for each card.
        this.vertexBuffer = BufferUtils.createFloatBuffer(VERTICES_PER_BODY * FLOATS_PER_VERTEX);

        // Attribute 0 is the position at byte offset 0 and attribute 1 is the texture coordinate
        // at byte offset 12; the vertex array records both pointers together with the buffer bound
        // at this time.
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        int stride = FLOATS_PER_VERTEX * Float.BYTES;
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
        GL20.glEnableVertexAttribArray(1);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
    }

    public void render(Camera camera, Matrix4fc projection, DayNightCycle.State state) {
        // Blending lets the soft texture edges fade into the sky, and disabling depth writes keeps
        // these far cards from hiding geometry drawn later.
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDepthMask(false);

        shader.bind();
        shader.setMatrix4("uProjection", projection);
        shader.setMatrix4("uView", camera.viewMatrix());
        // The sampler reads unit 0, which is made active on the next line; renderBody binds each
        // body's texture to that unit.
        shader.setInt("uTexture", 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL30.glBindVertexArray(vao);
        // Must stay bound while the bodies are drawn, because renderBody uploads with glBufferData
        // on GL_ARRAY_BUFFER and does not bind anything itself.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);

        // Bodies at or below 0.02 opacity are skipped entirely, so there is no draw call for a
        // card that would be almost invisible.
        if (state.sunOpacity() > 0.02F) {
            renderBody(camera, state.sunDirection(), SUN_SIZE, sunTexture, SUN_TINT, state.sunOpacity());
        }
        if (state.moonOpacity() > 0.02F) {
            float redGlow = state.moonRedGlow();
            if (redGlow > 0.02F) {
                // Drawn before the moon disc so the disc blends over it; for example, moonOpacity
                // 1 and redGlow 0.5 give a halo opacity of 0.31.
                renderBody(camera, state.moonDirection(), MOON_RED_GLOW_SIZE, sunTexture, MOON_RED_GLOW_TINT,
                    state.moonOpacity() * redGlow * 0.62F);
            }
            // mix clamps redGlow to 0..1; at 0.5 the tint is (0.91, 0.52, 0.55), halfway between
            // the pale blue and the red tints.
            renderBody(camera, state.moonDirection(), MOON_SIZE, moonTexture,
                    mix(MOON_TINT, MOON_RED_TINT, redGlow, moonTintScratch), state.moonOpacity());
        }

        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        shader.unbind();

        // Puts the depth mask and blending back to on and off respectively, whatever they were
        // before render was called.
        GL11.glDepthMask(true);
        GL11.glDisable(GL11.GL_BLEND);
    }

    @Override
    public void close() {
        // Deletes everything the constructor created, and must run while the same context is
        // current.
        shader.close();
        GL11.glDeleteTextures(sunTexture);
        GL11.glDeleteTextures(moonTexture);
        GL15.glDeleteBuffers(vbo);
        GL30.glDeleteVertexArrays(vao);
    }

    /**
     * Builds a camera-aligned basis where up is right × forward, normalized. The centre is placed
     * at the eye position plus the normalized direction times SKY_DISTANCE, so the card follows
     * the camera and keeps a constant angular size and bearing, as if it were infinitely far away.
     * The direction vector is copied into scratch first and is not modified. Uniforms and the
     * texture are set per body because each body uses different ones.
     */
    private void renderBody(Camera camera,
                            Vector3f direction,
                            float size,
                            int texture,
                            Vector3f tint,
                            float opacity) {
        Vector3f forward = camera.forward(forwardScratch);
        Vector3f right = camera.right(rightScratch);
        Vector3f up = upScratch.set(right).cross(forward).normalize();
        Vector3f view = camera.viewPosition(viewScratch);
        Vector3f center = centerScratch.set(direction).normalize()
                .mul(SKY_DISTANCE)
                .add(view);

        // clear then flip leave the limit at 30 floats, so glBufferData uploads exactly one quad.
        vertexBuffer.clear();
        addBody(center, right, up, size);
        vertexBuffer.flip();

        shader.setVector3("uTint", tint);
        shader.setFloat("uOpacity", opacity);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // Replaces the buffer's whole contents every draw, which is why the bodies must be drawn
        // one at a time.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBuffer, GL15.GL_DYNAMIC_DRAW);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, VERTICES_PER_BODY);
    }

    /**
     * Offsets the centre by half the size along right and up; texture coordinate (0,0) goes at the
     * bottom-left corner and (1,1) at the top-right. The triangles are bottom-left, bottom-right,
     * top-right and then bottom-left, top-right, top-left.
     */
    private void addBody(Vector3f center, Vector3f right, Vector3f up, float size) {
        float rightX = right.x * size * 0.5F;
        float rightY = right.y * size * 0.5F;
        float rightZ = right.z * size * 0.5F;
        float upX = up.x * size * 0.5F;
        float upY = up.y * size * 0.5F;
        float upZ = up.z * size * 0.5F;

        float bottomLeftX = center.x - rightX - upX;
        float bottomLeftY = center.y - rightY - upY;
        float bottomLeftZ = center.z - rightZ - upZ;
        float bottomRightX = center.x + rightX - upX;
        float bottomRightY = center.y + rightY - upY;
        float bottomRightZ = center.z + rightZ - upZ;
        float topRightX = center.x + rightX + upX;
        float topRightY = center.y + rightY + upY;
        float topRightZ = center.z + rightZ + upZ;
        float topLeftX = center.x - rightX + upX;
        float topLeftY = center.y - rightY + upY;
        float topLeftZ = center.z - rightZ + upZ;

        addVertex(bottomLeftX, bottomLeftY, bottomLeftZ, 0.0F, 0.0F);
        addVertex(bottomRightX, bottomRightY, bottomRightZ, 1.0F, 0.0F);
        addVertex(topRightX, topRightY, topRightZ, 1.0F, 1.0F);
        addVertex(bottomLeftX, bottomLeftY, bottomLeftZ, 0.0F, 0.0F);
        addVertex(topRightX, topRightY, topRightZ, 1.0F, 1.0F);
        addVertex(topLeftX, topLeftY, topLeftZ, 0.0F, 1.0F);
    }

    private void addVertex(float x, float y, float z, float u, float v) {
        vertexBuffer.put(x).put(y).put(z).put(u).put(v);
    }

    /**
     * Each pixel is mapped into a −1..1 square and its distance from the centre is measured. Alpha
     * fades from 1 to 0 between distances 0.74 and 1.0, and glow fades between 0.18 and 0.86,
     * moving green from 255 to 210 and blue from 175 to 90. For example, the centre pixel is (255,
     * 255, 175, 235) and every corner is fully transparent. Alpha never exceeds 235, so even the
     * core is slightly see-through.
     */
    private static int createSunTexture() {
        ByteBuffer pixels = BufferUtils.createByteBuffer(TEXTURE_SIZE * TEXTURE_SIZE * 4);
        for (int y = 0; y < TEXTURE_SIZE; y++) {
            float v = y / (float) (TEXTURE_SIZE - 1);
            for (int x = 0; x < TEXTURE_SIZE; x++) {
                float u = x / (float) (TEXTURE_SIZE - 1);
                float dx = u * 2.0F - 1.0F;
                float dy = v * 2.0F - 1.0F;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                float alpha = 1.0F - smoothstep(0.74F, 1.0F, dist);
                float glow = 1.0F - smoothstep(0.18F, 0.86F, dist);
                putColor(pixels,
                        255,
                        Math.round(210.0F + glow * 45.0F),
                        Math.round(90.0F + glow * 85.0F),
                        Math.round(alpha * 235.0F));
            }
        }
        pixels.flip();
        return uploadTexture(pixels);
    }

    /**
     * Falls back to a plain generated disc when the image cannot be loaded; otherwise the image is
     * resampled onto the fixed texture grid.
     */
    private static int createMoonTexture() {
        BufferedImage source = readMoonImage();
        if (source == null) {
            return createFallbackMoonTexture();
        }

        ByteBuffer pixels = BufferUtils.createByteBuffer(TEXTURE_SIZE * TEXTURE_SIZE * 4);
        for (int y = 0; y < TEXTURE_SIZE; y++) {
            float v = y / (float) (TEXTURE_SIZE - 1);
            for (int x = 0; x < TEXTURE_SIZE; x++) {
                float u = x / (float) (TEXTURE_SIZE - 1);
                float dx = u * 2.0F - 1.0F;
                float dy = v * 2.0F - 1.0F;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                // A narrower edge fade than the sun's: fully opaque up to distance 0.88,
                // transparent at 1.0.
                float alpha = 1.0F - smoothstep(0.88F, 1.0F, dist);

                // Nearest-pixel sampling that rescales a source of any size, with clamping that
                // keeps indices in bounds. v is inverted because image row 0 is the top, while
                // texture row 0 is drawn at v = 0, the bottom of the card.
                int sourceX = Math.min(source.getWidth() - 1,
                        Math.max(0, Math.round(u * (source.getWidth() - 1))));
                int sourceY = Math.min(source.getHeight() - 1,
                        Math.max(0, Math.round((1.0F - v) * (source.getHeight() - 1))));
                int rgb = source.getRGB(sourceX, sourceY);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                // Only the colour bits of getRGB are read, so any transparency in the source is
                // ignored and the disc mask alone decides alpha.
                float brightness = (r + g + b) / 765.0F;
                float ink = clamp(1.0F - brightness, 0.0F, 1.0F);
                // Runs from 0.92 at the centre down to 0.78 at the rim, so the disc is brighter in
                // the middle.
                float base = 0.78F + (1.0F - dist) * 0.14F;
                // Dark source pixels darken the face: black gives face 0.05 and white gives 1. For
                // example, a white pixel at the centre (base 0.92) becomes (207, 213, 225).
                float face = 1.0F - ink * 0.95F;
                putColor(pixels,
                        Math.round(225.0F * base * face),
                        Math.round(232.0F * base * face),
                        Math.round(245.0F * base * face),
                        Math.round(alpha * 255.0F));
            }
        }
        pixels.flip();
        return uploadTexture(pixels);
    }

    private static int createFallbackMoonTexture() {
        ByteBuffer pixels = BufferUtils.createByteBuffer(TEXTURE_SIZE * TEXTURE_SIZE * 4);
        for (int y = 0; y < TEXTURE_SIZE; y++) {
            float v = y / (float) (TEXTURE_SIZE - 1);
            for (int x = 0; x < TEXTURE_SIZE; x++) {
                float u = x / (float) (TEXTURE_SIZE - 1);
                float dx = u * 2.0F - 1.0F;
                float dy = v * 2.0F - 1.0F;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                float alpha = 1.0F - smoothstep(0.88F, 1.0F, dist);
                // Same disc mask as the image-based moon, with a smooth bluish shade from 0.92 at
                // the centre to 0.80 at the rim and no surface detail.
                float shade = 0.80F + (1.0F - dist) * 0.12F;
                putColor(pixels,
                        Math.round(220.0F * shade),
                        Math.round(228.0F * shade),
                        Math.round(245.0F * shade),
                        Math.round(alpha * 255.0F));
            }
        }
        pixels.flip();
        return uploadTexture(pixels);
    }

    /**
     * Returns null in three cases (resource absent, undecodable data, or an IOException) and
     * prints a message to standard error for each. ImageIO.read returns null when no installed
     * reader recognizes the format. try-with-resources closes the stream on every path. This
     * method makes no OpenGL calls.
     */
    static BufferedImage readMoonImage() {
        try (InputStream input = SkyLayer.class.getResourceAsStream(MOON_TEXTURE_RESOURCE)) {
            if (input == null) {
                System.err.println("Moon texture resource " + MOON_TEXTURE_RESOURCE + " is missing; using generated fallback moon texture.");
                return null;
            }
            BufferedImage image = ImageIO.read(input);
            if (image == null) {
                System.err.println("Moon texture resource " + MOON_TEXTURE_RESOURCE + " could not be decoded; using generated fallback moon texture.");
            }
            return image;
        } catch (IOException ex) {
            System.err.println("Unable to read moon texture resource " + MOON_TEXTURE_RESOURCE + "; using generated fallback moon texture.");
            return null;
        }
    }

    private static int uploadTexture(ByteBuffer pixels) {
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // A linear min filter is required here because no mipmaps are uploaded; the default mipmap
        // minification filter would leave the texture incomplete.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // Clamping stops linear filtering at a card's edge from pulling in texels from the
        // opposite edge.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // Reads from the buffer's position, which is why every generator flips the buffer before
        // calling this.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, TEXTURE_SIZE, TEXTURE_SIZE, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return texture;
    }

    /**
     * Clamping happens before the byte cast, because a value such as 256 would otherwise wrap to
     * 0. Values from 128 to 255 become negative Java bytes, but they keep the unsigned bit pattern
     * that GL_UNSIGNED_BYTE expects. Channels are written in RGBA order to match the upload
     * format.
     */
    private static void putColor(ByteBuffer pixels, int red, int green, int blue, int alpha) {
        pixels.put((byte) clamp(red, 0, 255));
        pixels.put((byte) clamp(green, 0, 255));
        pixels.put((byte) clamp(blue, 0, 255));
        pixels.put((byte) clamp(alpha, 0, 255));
    }

    /**
     * Linear interpolation with a clamped amount, so the result always lies between a and b; it is
     * written into destination and returned.
     */
    private static Vector3f mix(Vector3f a, Vector3f b, float amount, Vector3f destination) {
        float t = clamp(amount, 0.0F, 1.0F);
        return destination.set(
                a.x + (b.x - a.x) * t,
                a.y + (b.y - a.y) * t,
                a.z + (b.z - a.z) * t);
    }

    /**
     * Hermite curve 3t² − 2t³ over the clamped ramp; for example, edges 0.74 and 1.0 with value
     * 0.87 give t = 0.5 and a result of 0.5.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
