/*
 * Writes cuboids into a caller-supplied buffer as 36 unindexed vertices each (six faces of two
 * triangles). Each vertex is nine floats: position, unit face normal, and color scaled by a fixed
 * per-face shade. The three builders differ only in where they place the eight corners; face
 * order, normals and shading all go through addFace. Corners live in scratch vectors that every
 * call overwrites, so one builder must not be used by concurrent callers. The caller must leave
 * 324 free floats per cuboid, because a put past the limit throws BufferOverflowException.
 */
package com.elrolia.engine;

import java.nio.FloatBuffer;

import org.joml.Vector3f;

/** Builds compact lit cuboid meshes in a caller-owned float buffer. */
final class CuboidMeshBuilder {
    private final Vector3f p000 = new Vector3f();
    private final Vector3f p100 = new Vector3f();
    private final Vector3f p010 = new Vector3f();
    private final Vector3f p110 = new Vector3f();
    private final Vector3f p001 = new Vector3f();
    private final Vector3f p101 = new Vector3f();
    private final Vector3f p011 = new Vector3f();
    private final Vector3f p111 = new Vector3f();
    private final Vector3f normalScratch = new Vector3f();

    /**
     * x, y and z are half-extent axis vectors, and each corner is center plus or minus each axis;
     * with x = (0.5, 0, 0), the box is 1 unit wide. The axes may be rotated.
     */
    void addCuboid(
            FloatBuffer buffer,
            Vector3f center,
            Vector3f x,
            Vector3f y,
            Vector3f z,
            float[] color) {
        setCorner(p000, center, x, y, z, -1f, -1f, -1f);
        setCorner(p100, center, x, y, z, 1f, -1f, -1f);
        setCorner(p010, center, x, y, z, -1f, 1f, -1f);
        setCorner(p110, center, x, y, z, 1f, 1f, -1f);
        setCorner(p001, center, x, y, z, -1f, -1f, 1f);
        setCorner(p101, center, x, y, z, 1f, -1f, 1f);
        setCorner(p011, center, x, y, z, -1f, 1f, 1f);
        setCorner(p111, center, x, y, z, 1f, 1f, 1f);

        // Fixed shades stand in for lighting: the +y top is brightest at 1.08 and the -y bottom
        // darkest at 0.58.
        addFace(buffer, p100, p110, p111, p101, x, false, color, 0.86f);
        addFace(buffer, p001, p011, p010, p000, x, true, color, 0.70f);
        addFace(buffer, p010, p011, p111, p110, y, false, color, 1.08f);
        addFace(buffer, p001, p000, p100, p101, y, true, color, 0.58f);
        addFace(buffer, p101, p111, p011, p001, z, false, color, 0.96f);
        addFace(buffer, p000, p010, p110, p100, z, true, color, 0.74f);
    }

    /**
     * Spans from center - length, where the cross-section is baseWidth by depth, to center +
     * length, where it is tipWidth by depth; with length (0, 1, 0), it runs from y -1 to 1.
     */
    void addCenteredTaperedCuboid(
            FloatBuffer buffer,
            Vector3f center,
            Vector3f length,
            Vector3f baseWidth,
            Vector3f tipWidth,
            Vector3f depth,
            float[] color) {
        p000.set(center).sub(length).sub(baseWidth).sub(depth);
        p100.set(center).sub(length).add(baseWidth).sub(depth);
        p010.set(center).add(length).sub(tipWidth).sub(depth);
        p110.set(center).add(length).add(tipWidth).sub(depth);
        p001.set(center).sub(length).sub(baseWidth).add(depth);
        p101.set(center).sub(length).add(baseWidth).add(depth);
        p011.set(center).add(length).sub(tipWidth).add(depth);
        p111.set(center).add(length).add(tipWidth).add(depth);

        // Both side normals use the baseWidth direction, even when the faces slant toward a
        // different tip width.
        addFace(buffer, p100, p110, p111, p101, baseWidth, false, color, 0.92f);
        addFace(buffer, p001, p011, p010, p000, baseWidth, true, color, 0.70f);
        addFace(buffer, p010, p011, p111, p110, length, false, color, 1.08f);
        addFace(buffer, p001, p000, p100, p101, length, true, color, 0.58f);
        addFace(buffer, p101, p111, p011, p001, depth, false, color, 0.96f);
        addFace(buffer, p000, p010, p110, p100, depth, true, color, 0.74f);
    }

    /**
     * Same as the centered variant, except the base end sits at center, so length (0, 1, 0) spans
     * y 0 to 1, half the extent.
     */
    void addForwardTaperedCuboid(
            FloatBuffer buffer,
            Vector3f center,
            Vector3f length,
            Vector3f baseWidth,
            Vector3f tipWidth,
            Vector3f depth,
            float[] color) {
        p000.set(center).sub(baseWidth).sub(depth);
        p100.set(center).add(baseWidth).sub(depth);
        p010.set(center).add(length).sub(tipWidth).sub(depth);
        p110.set(center).add(length).add(tipWidth).sub(depth);
        p001.set(center).sub(baseWidth).add(depth);
        p101.set(center).add(baseWidth).add(depth);
        p011.set(center).add(length).sub(tipWidth).add(depth);
        p111.set(center).add(length).add(tipWidth).add(depth);

        addFace(buffer, p100, p110, p111, p101, baseWidth, false, color, 0.92f);
        addFace(buffer, p001, p011, p010, p000, baseWidth, true, color, 0.70f);
        addFace(buffer, p010, p011, p111, p110, length, false, color, 1.08f);
        addFace(buffer, p001, p000, p100, p101, length, true, color, 0.58f);
        addFace(buffer, p101, p111, p011, p001, depth, false, color, 0.96f);
        addFace(buffer, p000, p010, p110, p100, depth, true, color, 0.74f);
    }

    private static void setCorner(
            Vector3f destination,
            Vector3f center,
            Vector3f x,
            Vector3f y,
            Vector3f z,
            float sx,
            float sy,
            float sz) {
        destination.set(
                center.x + x.x * sx + y.x * sy + z.x * sz,
                center.y + x.y * sx + y.y * sy + z.y * sz,
                center.z + x.z * sx + y.z * sy + z.z * sz);
    }

    private void addFace(
            FloatBuffer buffer,
            Vector3f a,
            Vector3f b,
            Vector3f c,
            Vector3f d,
            Vector3f normal,
            boolean invertNormal,
            float[] color,
            float shade) {
        // The second face of each pair reuses the axis negated. Normalizing only above a squared
        // length of 1e-6 leaves a zero axis as a zero normal instead of dividing by a near-zero
        // length.
        normalScratch.set(normal);
        if (invertNormal) {
            normalScratch.negate();
        }
        if (normalScratch.lengthSquared() > 0.000001f) {
            normalScratch.normalize();
        }

        // Splits the face into triangles a-b-c and a-c-d, so corners must run around the face.
        addVertex(buffer, a, normalScratch, color, shade);
        addVertex(buffer, b, normalScratch, color, shade);
        addVertex(buffer, c, normalScratch, color, shade);
        addVertex(buffer, a, normalScratch, color, shade);
        addVertex(buffer, c, normalScratch, color, shade);
        addVertex(buffer, d, normalScratch, color, shade);
    }

    private static void addVertex(
            FloatBuffer buffer,
            Vector3f position,
            Vector3f normal,
            float[] color,
            float shade) {
        buffer.put(position.x).put(position.y).put(position.z);
        buffer.put(normal.x).put(normal.y).put(normal.z);
        // Only the first three color entries are read. A shade above 1 can push a channel past 1,
        // e.g. 0.95 × 1.08 = 1.026.
        buffer.put(color[0] * shade).put(color[1] * shade).put(color[2] * shade);
    }
}
