/*
 * Static queries and corrections for the vertical cylindrical wall around the boss area, whose
 * centre, radius and height come from BossInstanceBoundary. The ray and segment tests solve the
 * circle intersection in the horizontal plane only, and the segment test then checks that the
 * crossing lies between the world floor and the wall top given by baseY. The clamp methods move a
 * position radially in X and Z, leaving Y alone, so a body stays on the required side of the wall.
 */
package com.elrolia.engine;

import com.elrolia.world.BossInstanceBoundary;
import com.elrolia.world.ElroLia;

import org.joml.Vector3f;

final class CraterFirewall {
    static final float RADIUS_BLOCKS = 205.0f;
    static final float HEIGHT_BLOCKS = 168.0f;

    private CraterFirewall() {
    }

    static float centerX() {
        return BossInstanceBoundary.centerWorldX();
    }

    static float centerZ() {
        return BossInstanceBoundary.centerWorldZ();
    }

    static float radiusWorld() {
        return BossInstanceBoundary.radiusWorld();
    }

    static float heightWorld() {
        return BossInstanceBoundary.heightWorld();
    }

    static boolean containsBody(float worldX, float worldZ, float bodyRadius, float epsilon) {
        return BossInstanceBoundary.containsBody(worldX, worldZ, bodyRadius, epsilon);
    }

    static boolean outsideContainsBody(float worldX, float worldZ, float bodyRadius, float epsilon) {
        return BossInstanceBoundary.outsideContainsBody(worldX, worldZ, bodyRadius, epsilon);
    }

    /**
     * True only for points outside the circle within distanceWorld of it; points inside give a
     * negative gap. Example: radius 100, a point at distance 103 and distanceWorld 5 give a gap of
     * 3, so true.
     */
    static boolean nearOuterWall(Vector3f position, float distanceWorld) {
        float dx = position.x - centerX();
        float dz = position.z - centerZ();
        float distance = (float) Math.sqrt(dx * dx + dz * dz);
        float fromWall = distance - radiusWorld();
        return fromWall >= 0.0f && fromWall <= distanceWorld;
    }

    /**
     * Solves |o + t·d|² = r² in XZ. A direction with no horizontal part can never meet the wall,
     * and an origin inside (c < 0) returns false, so only rays starting outside count. The near
     * root is compared with maxDistance as the ray parameter t, which equals distance only when
     * direction has unit length.
     */
    static boolean rayHitsOuterWall(Vector3f origin, Vector3f direction, float maxDistance) {
        float dx = direction.x;
        float dz = direction.z;
        float a = dx * dx + dz * dz;
        if (a <= 0.000001f) {
            return false;
        }
        float ox = origin.x - centerX();
        float oz = origin.z - centerZ();
        float c = ox * ox + oz * oz - radiusWorld() * radiusWorld();
        if (c < 0.0f) {
            return false;
        }
        float b = 2.0f * (ox * dx + oz * dz);
        float discriminant = b * b - 4.0f * a * c;
        if (discriminant < 0.0f) {
            return false;
        }
        float hitDistance = (-b - (float) Math.sqrt(discriminant)) / (2.0f * a);
        return hitDistance >= 0.0f && hitDistance <= maxDistance;
    }

    /**
     * The segment is parametrised by t in 0..1 and the radius is widened by any positive padding.
     * Both roots are tested, so crossing inward or outward counts, while a segment staying on one
     * side yields roots outside 0..1.
     */
    static boolean segmentHitsOuterWall(ElroLia world, Vector3f start, Vector3f end, float paddingWorld) {
        float dx = end.x - start.x;
        float dz = end.z - start.z;
        float a = dx * dx + dz * dz;
        if (a <= 0.000001f) {
            return false;
        }
        float radius = radiusWorld() + Math.max(0.0f, paddingWorld);
        float ox = start.x - centerX();
        float oz = start.z - centerZ();
        float b = 2.0f * (ox * dx + oz * dz);
        float c = ox * ox + oz * oz - radius * radius;
        float discriminant = b * b - 4.0f * a * c;
        if (discriminant < 0.0f) {
            return false;
        }
        float sqrt = (float) Math.sqrt(discriminant);
        float first = (-b - sqrt) / (2.0f * a);
        float second = (-b + sqrt) / (2.0f * a);
        return segmentRootTouchesWall(world, start, end, first, paddingWorld)
            || segmentRootTouchesWall(world, start, end, second, paddingWorld);
    }

    /**
     * The wall's foot is 1.5 below the top of the terrain at the crater centre block.
     */
    static float baseY(ElroLia world) {
        int centerY = world.heightAtIndex(ElroLia.METEOR_CRATER_CENTER_BLOCK_X, ElroLia.METEOR_CRATER_CENTER_BLOCK_Z);
        return ElroLia.blockTopToWorld(centerY) - 1.5f;
    }

    /**
     * Accepts a crossing only if its interpolated height lies between the world's lowest block and
     * the wall top, each widened by the padding.
     */
    private static boolean segmentRootTouchesWall(ElroLia world, Vector3f start, Vector3f end, float t, float paddingWorld) {
        if (t < 0.0f || t > 1.0f) {
            return false;
        }
        float y = start.y + (end.y - start.y) * t;
        float minY = ElroLia.blockToWorld(ElroLia.WORLD_MIN_Y) - paddingWorld;
        float maxY = baseY(world) + heightWorld() + paddingWorld;
        return y >= minY && y <= maxY;
    }

    /**
     * Allowed radius is the wall radius minus body radius and epsilon, floored at 0. Example:
     * radius 100, body 0.5, epsilon 0.01 move (120, 0) to (99.49, 0). The near-centre branch only
     * runs when the allowed radius is about zero.
     */
    static void clampInside(Vector3f position, float bodyRadius, float epsilon) {
        float dx = position.x - centerX();
        float dz = position.z - centerZ();
        float distanceSquared = dx * dx + dz * dz;
        float allowedRadius = Math.max(0.0f, radiusWorld() - bodyRadius - epsilon);
        float allowedSquared = allowedRadius * allowedRadius;
        if (distanceSquared <= allowedSquared) {
            return;
        }
        if (distanceSquared <= 0.000001f) {
            position.x = centerX() + allowedRadius;
            position.z = centerZ();
            return;
        }
        float scale = allowedRadius / (float) Math.sqrt(distanceSquared);
        position.x = centerX() + dx * scale;
        position.z = centerZ() + dz * scale;
    }

    /**
     * Pushes a point inside out to radius plus body plus epsilon; a point at the centre has no
     * direction, so it is sent along +Z. Example: radius 100, body 0.5, epsilon 0.01 scale (30,
     * 40) by 2.0102 to (60.306, 80.408).
     */
    static void clampOutside(Vector3f position, float bodyRadius, float epsilon) {
        float dx = position.x - centerX();
        float dz = position.z - centerZ();
        float distanceSquared = dx * dx + dz * dz;
        float blockedRadius = radiusWorld() + bodyRadius + epsilon;
        float blockedSquared = blockedRadius * blockedRadius;
        if (distanceSquared >= blockedSquared) {
            return;
        }
        if (distanceSquared <= 0.000001f) {
            position.x = centerX();
            position.z = centerZ() + blockedRadius;
            return;
        }
        float scale = blockedRadius / (float) Math.sqrt(distanceSquared);
        position.x = centerX() + dx * scale;
        position.z = centerZ() + dz * scale;
    }
}
