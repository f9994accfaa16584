/*
 * Walks a ray through the block grid one cell at a time and returns the first cell the world
 * reports as targetable, or the first water cell if that is requested. At each step it moves to
 * whichever cell boundary is nearest along the normalised direction. Before moving, it probes the
 * neighbour cells being entered, including diagonal ones when boundaries are crossed at the same
 * distance. The result carries the cell, the face normal the ray entered through, and the distance
 * in world units.
 */
package com.elrolia.world;

import java.util.Objects;

/**
 * Pure, integer voxel traversal that makes every candidate cell explicit before
 * gameplay consumes it.
 */
public final class VoxelInteractionRaycaster {
    /**
     * The normal is the unit vector of the face the ray came in through, pointing back toward the
     * origin. distance is measured along the normalised ray.
     */
    public record Hit(int x, int y, int z,
                      int normalX, int normalY, int normalZ,
                      float distance) {}

    // Upper bound on the number of cells visited by one ray.
    private static final int MAX_CHECKED_CELLS = 512;
    /**
     * Two boundary distances within EPSILON of each other count as a simultaneous crossing. The
     * same tolerance lets a crossing slightly beyond maximumDistance still be taken.
     */
    private static final float EPSILON = 1.0e-3f;

    private VoxelInteractionRaycaster() {}

    /**
     * Walks the cells along the ray and returns the first targetable cell, or a
     * water cell when {@code targetWater} is set; null if nothing is hit within
     * {@code maximumDistance} or the input is not finite.
     */
    public static Hit firstHit(ElroLia world,
                               float originX, float originY, float originZ,
                               float directionX, float directionY, float directionZ,
                               float maximumDistance,
                               boolean targetWater) {
        Objects.requireNonNull(world, "world");
        if (!Float.isFinite(originX) || !Float.isFinite(originY) || !Float.isFinite(originZ)
            || !Float.isFinite(directionX) || !Float.isFinite(directionY) || !Float.isFinite(directionZ)
            || !Float.isFinite(maximumDistance) || maximumDistance < 0.0f) {
            return null;
        }

        float lengthSquared = directionX * directionX + directionY * directionY + directionZ * directionZ;
        // A zero or near-zero direction has no usable heading, so no hit is returned.
        if (lengthSquared <= 1.0e-6f) return null;
        float inverseLength = 1.0f / (float) Math.sqrt(lengthSquared);
        directionX *= inverseLength;
        directionY *= inverseLength;
        directionZ *= inverseLength;

        int x = ElroLia.worldToBlock(originX);
        int y = ElroLia.worldToBlock(originY);
        int z = ElroLia.worldToBlock(originZ);
        int stepX = rayStep(directionX);
        int stepY = rayStep(directionY);
        int stepZ = rayStep(directionZ);

        // tMax is the ray distance to the first boundary on each axis, and tDelta is the distance
        // between successive boundaries. An axis with no motion gets infinity and so is never
        // chosen as the nearest.
        float tMaxX = firstBoundaryDistance(originX, directionX, x, stepX);
        float tMaxY = firstBoundaryDistance(originY, directionY, y, stepY);
        float tMaxZ = firstBoundaryDistance(originZ, directionZ, z, stepZ);
        float tDeltaX = stepX == 0 ? Float.POSITIVE_INFINITY
            : ElroLia.BLOCK_SIZE / Math.abs(directionX);
        float tDeltaY = stepY == 0 ? Float.POSITIVE_INFINITY
            : ElroLia.BLOCK_SIZE / Math.abs(directionY);
        float tDeltaZ = stepZ == 0 ? Float.POSITIVE_INFINITY
            : ElroLia.BLOCK_SIZE / Math.abs(directionZ);

        // If the starting cell itself is the hit, the reported normal is +Y, since the ray did not
        // enter through any face.
        int normalX = 0;
        int normalY = 1;
        int normalZ = 0;
        float traversalDistance = 0.0f;

        // The loop stops after 512 cells even if maximumDistance has not been reached.
        for (int checked = 0; checked < MAX_CHECKED_CELLS
            && traversalDistance <= maximumDistance + EPSILON; checked++) {
            ElroLia.Block material = world.blockAt(x, y, z);
            boolean directlyTargetable = world.isTargetableBlock(x, y, z);
            // Only in the first cell, a targetable block that is not solid is skipped so a ray
            // starting inside it can leave. The same material further along the ray is still hit.
            boolean passableOccupiableProp = checked == 0
                && directlyTargetable
                && !material.isSolid();
            // A non-solid targetable prop in the starting cell is skipped so the
            // ray can leave it; water stops the ray only when requested.
            if ((directlyTargetable && !passableOccupiableProp)
                || (targetWater && material == ElroLia.Block.WATER)) {
                return new Hit(x, y, z, normalX, normalY, normalZ, traversalDistance);
            }

            float nextDistance = Math.min(tMaxX, Math.min(tMaxY, tMaxZ));
            if (!Float.isFinite(nextDistance)
                || nextDistance > maximumDistance + EPSILON) {
                break;
            }

            // More than one true flag means the ray passes through an edge or corner exactly,
            // within EPSILON.
            boolean moveX = stepX != 0 && tMaxX <= nextDistance + EPSILON;
            boolean moveY = stepY != 0 && tMaxY <= nextDistance + EPSILON;
            boolean moveZ = stepZ != 0 && tMaxZ <= nextDistance + EPSILON;
            Hit boundaryHit;
            // The face neighbours are probed in X, Y, Z order before the ray moves, so on a tie
            // the X neighbour wins, then Y, then Z.
            if (moveX && (boundaryHit = hitAt(world, x + stepX, y, z,
                -stepX, 0, 0, nextDistance, targetWater)) != null) {
                return boundaryHit;
            }
            if (moveY && (boundaryHit = hitAt(world, x, y + stepY, z,
                0, -stepY, 0, nextDistance, targetWater)) != null) {
                return boundaryHit;
            }
            if (moveZ && (boundaryHit = hitAt(world, x, y, z + stepZ,
                0, 0, -stepZ, nextDistance, targetWater)) != null) {
                return boundaryHit;
            }

            // Exact simultaneous crossings include diagonal neighbours inside a
            // corner tie. Test edge cells before the full corner.
            if (moveX && moveY && (boundaryHit = hitAt(world, x + stepX, y + stepY, z,
                -stepX, 0, 0, nextDistance, targetWater)) != null) {
                return boundaryHit;
            }
            if (moveX && moveZ && (boundaryHit = hitAt(world, x + stepX, y, z + stepZ,
                -stepX, 0, 0, nextDistance, targetWater)) != null) {
                return boundaryHit;
            }
            if (moveY && moveZ && (boundaryHit = hitAt(world, x, y + stepY, z + stepZ,
                0, -stepY, 0, nextDistance, targetWater)) != null) {
                return boundaryHit;
            }
            if (moveX && moveY && moveZ && (boundaryHit = hitAt(world, x + stepX,
                y + stepY, z + stepZ,
                -stepX, 0, 0, nextDistance, targetWater)) != null) {
                return boundaryHit;
            }

            // All tied axes step together, so the ray can jump diagonally. The normal is set only
            // by the first axis that moved, in X, Y, Z order.
            boolean advanced = false;
            if (moveX) {
                x += stepX;
                tMaxX += tDeltaX;
                normalX = -stepX;
                normalY = 0;
                normalZ = 0;
                advanced = true;
            }
            if (moveY) {
                y += stepY;
                tMaxY += tDeltaY;
                if (!moveX) {
                    normalX = 0;
                    normalY = -stepY;
                    normalZ = 0;
                }
                advanced = true;
            }
            if (moveZ) {
                z += stepZ;
                tMaxZ += tDeltaZ;
                if (!moveX && !moveY) {
                    normalX = 0;
                    normalY = 0;
                    normalZ = -stepZ;
                }
                advanced = true;
            }
            if (!advanced) break;
            // This becomes the distance at which the ray entered the new cell, and it is what a
            // hit found in that cell reports.
            traversalDistance = Math.max(0.0f, nextDistance);
        }
        return null;
    }

    /**
     * Applies the same test as the main loop, but without the first-cell exemption for non-solid
     * props.
     */
    private static Hit hitAt(ElroLia world,
                             int x,
                             int y,
                             int z,
                             int normalX,
                             int normalY,
                             int normalZ,
                             float distance,
                             boolean targetWater) {
        ElroLia.Block material = world.blockAt(x, y, z);
        if (!world.isTargetableBlock(x, y, z)
            && (!targetWater || material != ElroLia.Block.WATER)) {
            return null;
        }
        return new Hit(x, y, z, normalX, normalY, normalZ, distance);
    }

    private static int rayStep(float direction) {
        return direction > 0 ? 1 : direction < 0 ? -1 : 0;
    }

    /**
     * Consider an origin a quarter of a block s into its cell, moving in + with a direction
     * component of 0.5. The boundary is the cell's upper edge, so the result is 0.75s / 0.5 =
     * 1.5s. The result is never negative.
     */
    private static float firstBoundaryDistance(float origin, float direction, int cell, int step) {
        if (step == 0) return Float.POSITIVE_INFINITY;
        float boundary = ElroLia.blockToWorld(step > 0 ? cell + 1 : cell);
        return Math.max(0.0f, (boundary - origin) / direction);
    }
}
