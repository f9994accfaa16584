package com.elrolia.world;

/**
 * Round boss instance wall: a vertical cylinder in world space centered on block column (0, -300).
 */
public final class BossInstanceBoundary {
    /**
     * radiusWorld and heightWorld return 410 and 336, twice these block values. Change both places
     * together.
     */
    public static final int RADIUS_BLOCKS = 205;
    public static final int HEIGHT_BLOCKS = 168;

    private BossInstanceBoundary() {}

    public static float centerWorldX() {
        return ElroLia.blockCenterToWorld(0);
    }

    public static float centerWorldZ() {
        return ElroLia.blockCenterToWorld(-300);
    }

    public static float radiusWorld() {
        return 410.0f;
    }

    public static float heightWorld() {
        return 336.0f;
    }

    public static boolean containsPoint(float worldX, float worldZ) {
        float dx = worldX - centerWorldX();
        float dz = worldZ - centerWorldZ();
        float radius = radiusWorld();
        // Strict comparison: a point exactly on the wall circle counts as outside.
        return dx * dx + dz * dz < radius * radius;
    }

    /**
     * True when the body's circle, at {@code bodyRadius} plus {@code epsilon}, fits fully inside
     * {@link #radiusWorld}.
     */
    public static boolean containsBody(float worldX, float worldZ, float bodyRadius, float epsilon) {
        float dx = worldX - centerWorldX();
        float dz = worldZ - centerWorldZ();
        // Clamped at zero, so a body wider than the radius fits only at the exact center.
        float allowedRadius = Math.max(0.0f, radiusWorld() - bodyRadius - epsilon);
        return dx * dx + dz * dz <= allowedRadius * allowedRadius;
    }

    /**
     * True when the body's circle, at {@code bodyRadius} plus {@code epsilon}, lies fully outside
     * {@link #radiusWorld}.
     */
    public static boolean outsideContainsBody(float worldX, float worldZ, float bodyRadius, float epsilon) {
        float dx = worldX - centerWorldX();
        float dz = worldZ - centerWorldZ();
        float blockedRadius = radiusWorld() + bodyRadius + epsilon;
        return dx * dx + dz * dz >= blockedRadius * blockedRadius;
    }

    /** Whether the horizontal segment crosses the wall circle, widened by {@code paddingWorld}. */
    public static boolean segmentCrosses(float startX, float startZ, float endX, float endZ, float paddingWorld) {
        float dx = endX - startX;
        float dz = endZ - startZ;
        float a = dx * dx + dz * dz;
        // A near-zero horizontal move never crosses and would make the division below unstable.
        if (a <= 1.0e-6f) {
            return false;
        }
        // Negative padding is ignored here, so the circle never shrinks.
        float radius = radiusWorld() + Math.max(0.0f, paddingWorld);
        float ox = startX - centerWorldX();
        float oz = startZ - centerWorldZ();
        // Solves |start + t*d - center|^2 = radius^2 as a*t^2 + b*t + c = 0, where t in [0, 1]
        // spans the segment.
        float b = 2.0f * (ox * dx + oz * dz);
        float c = ox * ox + oz * oz - radius * radius;
        float discriminant = b * b - 4.0f * a * c;
        if (discriminant < 0.0f) {
            return false;
        }
        float root = (float) Math.sqrt(discriminant);
        float first = (-b - root) / (2.0f * a);
        float second = (-b + root) / (2.0f * a);
        // Only a root inside [0, 1] is a crossing. A segment wholly inside the circle has first <
        // 0 and second > 1, so it gives false.
        return (first >= 0.0f && first <= 1.0f) || (second >= 0.0f && second <= 1.0f);
    }

    /**
     * Like {@link #segmentCrosses}, but only counts crossing points whose interpolated height lies
     * within the wall's vertical extent.
     */
    public static boolean segmentCrossesWall(ElroLia world, float startX, float startY, float startZ,
                                             float endX, float endY, float endZ, float paddingWorld) {
        float dx = endX - startX;
        float dz = endZ - startZ;
        float a = dx * dx + dz * dz;
        if (a <= 1.0e-6f) {
            return false;
        }
        float radius = radiusWorld() + Math.max(0.0f, paddingWorld);
        float ox = startX - centerWorldX();
        float oz = startZ - centerWorldZ();
        float b = 2.0f * (ox * dx + oz * dz);
        float c = ox * ox + oz * oz - radius * radius;
        float discriminant = b * b - 4.0f * a * c;
        if (discriminant < 0.0f) {
            return false;
        }
        float root = (float) Math.sqrt(discriminant);
        float first = (-b - root) / (2.0f * a);
        float second = (-b + root) / (2.0f * a);
        // The wall reaches from the lowest block level up to heightWorld above the center ground,
        // both widened by paddingWorld.
        float centerBaseY = ElroLia.blockTopToWorld(world.heightAtIndex(0, -300)) - 1.5f;
        float minY = ElroLia.blockToWorld(ElroLia.WORLD_MIN_Y) - paddingWorld;
        float maxY = centerBaseY + heightWorld() + paddingWorld;
        return rootTouchesHeight(startY, endY, first, minY, maxY)
                || rootTouchesHeight(startY, endY, second, minY, maxY);
    }

    /**
     * amount is the segment parameter t. Outside [0, 1], the crossing lies beyond the segment's
     * ends.
     */
    private static boolean rootTouchesHeight(float startY, float endY, float amount, float minY, float maxY) {
        if (amount < 0.0f || amount > 1.0f) {
            return false;
        }
        float y = startY + (endY - startY) * amount;
        return y >= minY && y <= maxY;
    }

    /**
     * Tests only the block's center point, not its corners.
     */
    public static boolean containsBlockColumn(int blockX, int blockZ) {
        return containsPoint(ElroLia.blockCenterToWorld(blockX), ElroLia.blockCenterToWorld(blockZ));
    }

    /** Bounding box of the wall circle in whole blocks. */
    public static int minBlockX() { return -204; }
    /**
     * These are 0 and -300 each offset by 204, the outermost column whose center lies inside the
     * circle.
     */
    public static int maxBlockX() { return 204; }
    public static int minBlockZ() { return -504; }
    public static int maxBlockZ() { return -96; }

    public static boolean intersectsBlockArea(int minX, int minZ, int maxX, int maxZ) {
        // An empty or inverted area never intersects.
        if (minX > maxX || minZ > maxZ) {
            return false;
        }
        // Closest point of the area to the center column, tested against the block radius.
        double closestX = Math.max(minX, Math.min(0, maxX));
        double closestZ = Math.max(minZ, Math.min(-300, maxZ));
        double dx = closestX - 0.0;
        double dz = closestZ - -300.0;
        // Column (204, -300): 204^2 = 41616 < 204.5^2 = 41820.25, so it is inside. At 205, 42025
        // is outside, matching maxBlockX.
        double radius = 204.5;
        return dx * dx + dz * dz < radius * radius;
    }
}
