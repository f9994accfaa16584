package com.elrolia.world;
import java.util.concurrent.ConcurrentHashMap;

public final class ElroLia {
    private final ConcurrentHashMap<Long, Cave> caveCache = new ConcurrentHashMap<>();

    private record RiverSample(double water, double carve, double bank) {
    }

    /**
     * Mutable scratch bounds for one column query. min and max widen as features are included, and
     * minY and maxY hold meaningful values only after caveVerticalSpanAtColumn returns true.
     */
    private static final class CaveSpanBounds {
        private double min;
        private double max;
        private int minY;
        private int maxY;

        private void reset() {
            // Starting at +infinity and -infinity lets the first include take its range as is, and
            // leaves both infinite when nothing was included.
            min = Double.POSITIVE_INFINITY;
            max = Double.NEGATIVE_INFINITY;
            minY = 0;
            maxY = 0;
        }

        private void include(double rangeMin, double rangeMax) {
            min = Math.min(min, rangeMin);
            max = Math.max(max, rangeMax);
        }
    }

    private enum CavePattern {
        TUNNEL,
        CAVERN,
        RAVINE
    }

    private record Cave(int mouthX, int mouthZ, int mouthY, float directionX, float directionZ, float length,
                        float radius, float slope, float phase, boolean large, boolean surfaceOpening,
                        CavePattern pattern, float roomAlong, float roomRadius, float roomHeight,
                        float entranceLift, float mouthWiden, float skylightAlong, float skylightRadius,
                        float skylightHeight, float branchAlong, float branchAngle, float branchLength,
                        float branchRadius, float branchSlope, float lowerRoomAlong, float lowerRoomRadius,
                        float lowerRoomHeight, float lowerRoomDrop, float pitAlong, float pitRadius, float pitDepth) {
    }

    private boolean isShallowCoalOreAt(int x, int y, int z, int terrainHeight) {
        // The 13 matches the deepest pocket (depth 4 + 9), and the 2 covers the vertical radius,
        // which is at most 1.5. This uses the column's own height, not the height at the pocket
        // center.
        if (y < terrainHeight - 13 - 2) {
            return false;
        }
        int chunkX = Math.floorDiv(x, 16);
        int chunkZ = Math.floorDiv(z, 16);
        int depthRange = 10;
        // Check ore pockets seeded in the surrounding 3x3 chunks.
        for (int cz = chunkZ - 1; cz <= chunkZ + 1; cz++) {
            for (int cx = chunkX - 1; cx <= chunkX + 1; cx++) {
                for (int attempt = 0; attempt < 4; attempt++) {
                    // An attempt produces a pocket only when this roll is at most 0.82. Each
                    // attempt uses its own block of salts, 29 apart.
                    if (random01(cx, cz, 1009 + attempt * 29) > 0.82) {
                        continue;
                    }
                    int centerX = cx * 16 + (int) Math.floor(random01(cx, cz, 1011 + attempt * 29) * 16.0);
                    int centerZ = cz * 16 + (int) Math.floor(random01(cx, cz, 1013 + attempt * 29) * 16.0);
                    int centerTerrain = heightAtIndex(centerX, centerZ);
                    int depth = 4 + (int) Math.floor(random01(cx, cz, 1015 + attempt * 29) * depthRange);
                    int centerY = centerTerrain - depth;
                    double shapeRoll = random01(cx, cz, 1017 + attempt * 29);
                    double distance;
                    // Below 0.72 the pocket is a flat, wide ellipsoid. Otherwise it is a smaller,
                    // rounder one.
                    if (shapeRoll < 0.72) {
                        double radiusX = 2.1 + random01(cx, cz, 1019 + attempt * 29) * 1.1;
                        double radiusY = 0.70 + random01(cx, cz, 1021 + attempt * 29) * 0.28;
                        double radiusZ = 2.1 + random01(cx, cz, 1023 + attempt * 29) * 1.1;
                        double dx = (x - centerX) / radiusX;
                        double dy = (y - centerY) / radiusY;
                        double dz = (z - centerZ) / radiusZ;
                        distance = dx * dx + dy * dy + dz * dz;
                    } else {
                        double radiusX = 1.45 + random01(cx, cz, 1019 + attempt * 29) * 0.9;
                        double radiusY = 1.05 + random01(cx, cz, 1021 + attempt * 29) * 0.45;
                        double radiusZ = 1.45 + random01(cx, cz, 1023 + attempt * 29) * 0.9;
                        double dx = (x - centerX) / radiusX;
                        double dy = (y - centerY) / radiusY;
                        double dz = (z - centerZ) / radiusZ;
                        distance = dx * dx + dy * dy + dz * dz;
                    }
                    if (distance > 1.0) {
                        continue;
                    }
                    // The ellipsoid test above already caps distance at 1.0. This threshold,
                    // starting near 0.82, roughens the edge per block.
                    double pocket = 0.82
                            + normalizedNoise(x * 0.39 + attempt * 3.7, z * 0.39 + y * 0.21, 1025) * 0.10
                            + random01(x + y * 17, z - attempt * 19, 1027) * 0.08;
                    if (distance <= pocket) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * computeIfAbsent stores nothing when the function returns null, so returning null for empty
     * cells would regenerate them on every call. Each cell's cave must depend only on its
     * coordinates, because it is computed once and then reused.
     */
    private Cave caveInCell(int cellX, int cellZ) {
        // NO_CAVE is cached as a sentinel for empty cells.
        Cave cave = caveCache.computeIfAbsent(key(cellX, cellZ), ignored -> generateCaveInCell(cellX, cellZ));
        return cave == NO_CAVE ? null : cave;
    }

    private CavePattern cavePatternFor(int cellX, int cellZ) {
        double roll = random01(cellX, cellZ, 814);
        if (roll < 0.5) {
            return CavePattern.TUNNEL;
        }
        if (roll < 0.78) {
            return CavePattern.CAVERN;
        }
        return CavePattern.RAVINE;
    }

    private Cave generateCaveInCell(int cellX, int cellZ) {
        // A cell gets a cave unless this roll exceeds 0.94.
        if (random01(cellX, cellZ, 811) > 0.94) {
            return NO_CAVE;
        }
        // Places the mouth 22 to 73 blocks into the 96-block cell, keeping it at least 22 blocks
        // from the cell edges.
        int mouthX = cellX * 96 + 22 + (int) Math.floor(random01(cellX, cellZ, 821) * 52.0);
        int mouthZ = cellZ * 96 + 22 + (int) Math.floor(random01(cellX, cellZ, 823) * 52.0);
        RiverSample river = riverSample(mouthX, mouthZ);
        int surfaceY = heightAtIndex(mouthX, mouthZ);
        boolean surfaceOpening = random01(cellX, cellZ, 812) < 0.085;
        // Spawn protection and crater areas drop the cave entirely. The surface conditions below
        // only turn the opening into a sealed cave.
        if (isSpawnProtected(mouthX, mouthZ) || meteorCraterSample(mouthX, mouthZ).affected()) {
            return NO_CAVE;
        }
        if (surfaceOpening && (isSpawnCaveSurfaceSealed(mouthX, mouthZ) || hasProceduralSurfaceWater(mouthX, mouthZ)
                || surfaceY < 5 || river.water() > 0.01 || river.carve() > 0.13)) {
            surfaceOpening = false;
        }
        int mouthY = surfaceY;
        if (!surfaceOpening) {
            int undergroundDrop = 16 + (int) Math.floor(random01(cellX, cellZ, 813) * 42.0);
            // The drop is 16 to 57 blocks. The Math.max keeps the clamp range non-empty when the
            // surface itself lies below -388, in which case the mouth is pinned at -388.
            mouthY = clamp(surfaceY - undergroundDrop, -388, Math.max(-388, surfaceY - 7));
        }
        CavePattern pattern = cavePatternFor(cellX, cellZ);
        // Caverns and ravines are always large. Tunnels are large when the roll exceeds 0.38.
        boolean large = pattern != CavePattern.TUNNEL || random01(cellX, cellZ, 817) > 0.38;
        double angle = random01(cellX, cellZ, 827) * Math.PI * 2.0;
        float directionX = (float) Math.cos(angle);
        float directionZ = (float) Math.sin(angle);
        float lengthRoll = (float) random01(cellX, cellZ, 829);
        float radiusRoll = (float) random01(cellX, cellZ, 831);
        float length;
        float radius;
        switch (pattern) {
            case CAVERN -> {
                length = large ? 138.0f + lengthRoll * 122.0f : 92.0f + lengthRoll * 88.0f;
                radius = large ? 8.6f + radiusRoll * 7.8f : 5.2f + radiusRoll * 3.8f;
            }
            case RAVINE -> {
                length = 176.0f + lengthRoll * 112.0f;
                radius = 5.4f + radiusRoll * 5.4f;
            }
            default -> {
                length = large ? 132.0f + lengthRoll * 104.0f : 74.0f + lengthRoll * 78.0f;
                radius = large ? 6.8f + radiusRoll * 6.2f : 3.4f + radiusRoll * 2.7f;
            }
        }
        float slopeRoll = (float) random01(cellX, cellZ, 833);
        // Example: large, roll 0.5 gives 0.25. A ravine makes that 0.305, and a sealed mouth makes
        // it about 0.421.
        float slope = large ? 0.10f + slopeRoll * 0.30f : 0.06f + slopeRoll * 0.19f;
        if (pattern == CavePattern.CAVERN) {
            slope *= 0.88f;
        } else if (pattern == CavePattern.RAVINE) {
            slope *= 1.22f;
        }
        if (!surfaceOpening) {
            slope *= 1.38f;
        }
        // About 12% of caves reverse their slope and flatten it to 45%.
        if (random01(cellX, cellZ, 834) > 0.88) {
            slope *= -0.45f;
        }
        float phase = (float) random01(cellX, cellZ, 839) * 32.0f;
        // Features that are absent are encoded as 0.0f. Callers test radius or height against
        // zero, so absent features must keep these fields at zero.
        boolean hasRoom = pattern == CavePattern.CAVERN || large || random01(cellX, cellZ, 840) > 0.54;
        float roomAlong = hasRoom ? length * (0.32f + (float) random01(cellX, cellZ, 841) * 0.42f) : 0.0f;
        float roomRadius = hasRoom ? radius * (1.55f + (float) random01(cellX, cellZ, 843)
                * (pattern == CavePattern.CAVERN ? 1.85f : large ? 1.35f : 0.84f)) : 0.0f;
        float roomHeight = hasRoom ? 4.8f + (float) random01(cellX, cellZ, 845)
                * (pattern == CavePattern.CAVERN ? 11.5f : large ? 9.0f : 4.8f) : 0.0f;
        float entranceLift = surfaceOpening ? (large ? 1.5f : 0.7f) + (float) random01(cellX, cellZ, 851)
                * (large ? 3.1f : 1.7f) : 0.0f;
        float mouthWiden = surfaceOpening ? (float) random01(cellX, cellZ, 852) * (large ? 6.2f : 3.0f) : 0.0f;
        boolean skylight = surfaceOpening && (pattern == CavePattern.RAVINE || large || random01(cellX, cellZ, 854) > 0.66);
        float skylightAlong = skylight ? length * (0.18f + (float) random01(cellX, cellZ, 855) * 0.62f) : 0.0f;
        float skylightRadius = skylight ? radius * (0.76f + (float) random01(cellX, cellZ, 856)
                * (pattern == CavePattern.RAVINE ? 1.05f : large ? 0.84f : 0.54f)) : 0.0f;
        float skylightHeight = skylight ? 9.0f + (float) random01(cellX, cellZ, 858) * (large ? 15.0f : 8.0f) : 0.0f;
        boolean hasBranch = random01(cellX, cellZ, 865)
                < (pattern == CavePattern.RAVINE ? 0.70 : large ? 0.98 : 0.82);
        float branchAlong = hasBranch ? length * (0.22f + (float) random01(cellX, cellZ, 866) * 0.58f) : 0.0f;
        // A random sign times 0.68 to 1.40 radians, turning the branch to either side of the main
        // axis.
        float branchAngle = hasBranch
                ? (random01(cellX, cellZ, 867) < 0.5 ? -1.0f : 1.0f)
                        * (0.68f + (float) random01(cellX, cellZ, 868) * 0.72f)
                : 0.0f;
        float branchLength = hasBranch
                ? large ? 48.0f + (float) random01(cellX, cellZ, 869) * 76.0f
                        : 28.0f + (float) random01(cellX, cellZ, 869) * 54.0f
                : 0.0f;
        float branchRadius = hasBranch ? radius * (0.42f + (float) random01(cellX, cellZ, 870) * 0.24f) : 0.0f;
        // The 0.016 is added after scaling, so the branch slope is never exactly the scaled main
        // slope.
        float branchSlope = hasBranch ? slope * (0.68f + (float) random01(cellX, cellZ, 871) * 0.56f) + 0.016f : 0.0f;
        boolean hasLowerRoom = pattern == CavePattern.CAVERN || large || random01(cellX, cellZ, 872) > 0.40;
        float lowerRoomAlong = hasLowerRoom ? length * (0.56f + (float) random01(cellX, cellZ, 873) * 0.30f) : 0.0f;
        float lowerRoomRadius = hasLowerRoom
                ? radius * (1.35f + (float) random01(cellX, cellZ, 874)
                * (pattern == CavePattern.CAVERN ? 1.70f : 1.20f)) : 0.0f;
        float lowerRoomHeight = hasLowerRoom
                ? 5.0f + (float) random01(cellX, cellZ, 875)
                * (pattern == CavePattern.CAVERN ? 11.0f : large ? 8.5f : 5.0f) : 0.0f;
        float lowerRoomDrop = hasLowerRoom
                ? 13.0f + (float) random01(cellX, cellZ, 876)
                * (pattern == CavePattern.CAVERN ? 34.0f : large ? 28.0f : 18.0f) : 0.0f;
        boolean hasPit = random01(cellX, cellZ, 877)
                < (pattern == CavePattern.RAVINE ? 0.92 : large ? 0.90 : 0.66);
        float pitAlong = hasPit ? length * (0.36f + (float) random01(cellX, cellZ, 878) * 0.48f) : 0.0f;
        float pitRadius = hasPit
                ? large ? 3.3f + (float) random01(cellX, cellZ, 879) * 4.6f
                        : 2.1f + (float) random01(cellX, cellZ, 879) * 2.4f
                : 0.0f;
        float pitDepth = hasPit
                ? large ? 28.0f + (float) random01(cellX, cellZ, 880) * 48.0f
                        : 14.0f + (float) random01(cellX, cellZ, 880) * 26.0f
                : 0.0f;
        return new Cave(mouthX, mouthZ, mouthY, directionX, directionZ, length, radius, slope, phase, large,
                surfaceOpening, pattern, roomAlong, roomRadius, roomHeight, entranceLift, mouthWiden,
                skylightAlong, skylightRadius, skylightHeight, branchAlong, branchAngle, branchLength,
                branchRadius, branchSlope, lowerRoomAlong, lowerRoomRadius, lowerRoomHeight, lowerRoomDrop,
                pitAlong, pitRadius, pitDepth);
    }

    /**
     * A conservative horizontal box test. Each present feature widens the margin, so a false
     * result means the cave cannot touch the area.
     */
    private boolean caveMayIntersectArea(Cave cave, int minX, int minZ, int maxX, int maxZ) {
        double endX = cave.mouthX() + cave.directionX() * cave.length();
        double endZ = cave.mouthZ() + cave.directionZ() * cave.length();
        // With no branch, branchAlong and branchLength are 0, so both branch points collapse onto
        // the mouth and do not widen the box.
        double branchStartX = cave.mouthX() + cave.directionX() * cave.branchAlong();
        double branchStartZ = cave.mouthZ() + cave.directionZ() * cave.branchAlong();
        // Rotates the unit direction by branchAngle. The result stays unit length.
        double branchDirectionX = cave.directionX() * Math.cos(cave.branchAngle()) - cave.directionZ() * Math.sin(cave.branchAngle());
        double branchDirectionZ = cave.directionX() * Math.sin(cave.branchAngle()) + cave.directionZ() * Math.cos(cave.branchAngle());
        double branchEndX = branchStartX + branchDirectionX * cave.branchLength();
        double branchEndZ = branchStartZ + branchDirectionZ * cave.branchLength();
        double margin = cave.radius() + 9.0;
        if (cave.roomRadius() > 0.0f) {
            margin += cave.roomRadius() + 6.0;
        }
        if (cave.lowerRoomRadius() > 0.0f) {
            margin += cave.lowerRoomRadius() + 6.0;
        }
        if (cave.branchLength() > 0.0f) {
            margin += cave.branchRadius() + 8.0;
        }
        if (cave.skylightRadius() > 0.0f) {
            margin += cave.skylightRadius() + 4.0;
        }
        double caveMinX = Math.min(Math.min(cave.mouthX(), endX), Math.min(branchStartX, branchEndX)) - margin;
        double caveMaxX = Math.max(Math.max(cave.mouthX(), endX), Math.max(branchStartX, branchEndX)) + margin;
        double caveMinZ = Math.min(Math.min(cave.mouthZ(), endZ), Math.min(branchStartZ, branchEndZ)) - margin;
        double caveMaxZ = Math.max(Math.max(cave.mouthZ(), endZ), Math.max(branchStartZ, branchEndZ)) + margin;
        return caveMaxX >= minX && caveMinX <= maxX && caveMaxZ >= minZ && caveMinZ <= maxZ;
    }

    /**
     * Resets the caller's bounds, then unions the vertical ranges of every feature that covers
     * column (x, z). Returns false when none does.
     */
    private boolean caveVerticalSpanAtColumn(Cave cave, int x, int z, CaveSpanBounds bounds) {
        bounds.reset();
        double dx = x + 0.5 - cave.mouthX();
        double dz = z + 0.5 - cave.mouthZ();
        // Coordinates are taken at the block center, along the cave axis and across it. The bend
        // offset shifts the across value before the absolute value is taken.
        double along = dx * cave.directionX() + dz * cave.directionZ();
        double bend = caveBendAt(cave, x, z, along);
        double perpendicular = Math.abs(dx * cave.directionZ() - dz * cave.directionX() + bend);
        double backCut = cave.large() ? 9.0 : 6.0;
        // The tunnel test extends past the cave end by three quarters of the branch length.
        double forwardReach = cave.length() + Math.max(0.0, cave.branchLength() * 0.75);
        if (along >= -backCut && along <= forwardReach) {
            // Sealed caves get no entrance widening. Open ones widen most at the mouth and fade
            // with along / 11.
            double entrance = cave.surfaceOpening() ? 1.0 - smoothstep(along / 11.0) : 0.0;
            double roughness = 1.16;
            double entranceScale = cave.large() ? 0.74 : 0.42;
            double squeeze = 1.12;
            // Example: radius 5 away from the entrance gives 5 * 1.08 * 1.16 * 1.12 + 2.5, about
            // 9.52.
            double horizontalRadius = cave.radius() * (1.08 + entrance * entranceScale) * roughness * squeeze + 2.5;
            if (perpendicular <= horizontalRadius) {
                double verticalRadius = 1.85 + cave.radius() * (cave.large() ? 0.48 : 0.34)
                        + entrance * (cave.large() ? 1.45 : 0.78);
                includeCaveCenterRange(bounds, caveTunnelCenterY(cave, along, entrance), verticalRadius);
            }
        }
        if (cave.surfaceOpening()) {
            double mouthDistance = Math.sqrt(dx * dx + dz * dz);
            double mouthRadius = cave.radius() * (cave.large() ? 1.75 : 1.34) + cave.mouthWiden() + 2.5;
            if (mouthDistance <= mouthRadius) {
                double mouthCenterY = cave.mouthY() - 0.2 + cave.entranceLift() * 0.42;
                double mouthVerticalRadius = 3.2 + cave.radius() * (cave.large() ? 0.82 : 0.56) + cave.entranceLift() * 0.7;
                includeCaveCenterRange(bounds, mouthCenterY, mouthVerticalRadius);
            }
        }
        // Ravines extend 10 blocks past both ends of the axis and sit lower than the tunnel, 2
        // blocks lower when open and 5.5 when sealed.
        if (cave.pattern() == CavePattern.RAVINE && along >= -10.0 && along <= cave.length() + 10.0) {
            double width = cave.radius() * 0.98 + 3.0;
            if (perpendicular <= width) {
                double entrance = cave.surfaceOpening() ? 1.0 - smoothstep(along / 20.0) : 0.0;
                double centerY = caveTunnelCenterY(cave, along, entrance) - (cave.surfaceOpening() ? 2.0 : 5.5);
                double taper = smoothstep((along + 10.0) / 32.0) * smoothstep((cave.length() + 10.0 - along) / 34.0);
                double height = cave.radius() * (1.9 + taper * 1.55) * 1.18;
                includeCaveCenterRange(bounds, centerY, height);
            }
        }
        // Both rooms share this routine. The upper room has no drop, while the lower room sits
        // lowerRoomDrop below the tunnel.
        includeRoomColumnSpan(bounds, cave, along, perpendicular, x, z, cave.roomAlong(), cave.roomRadius(),
                cave.roomHeight(), 0.0f, 857);
        includeRoomColumnSpan(bounds, cave, along, perpendicular, x, z, cave.lowerRoomAlong(), cave.lowerRoomRadius(),
                cave.lowerRoomHeight(), cave.lowerRoomDrop(), 867);
        includeCavernClusterColumnSpans(bounds, cave, along, perpendicular, x, z);
        includeBranchColumnSpan(bounds, cave, x, z);
        includePitColumnSpan(bounds, cave, along, perpendicular);
        includeSkylightColumnSpan(bounds, cave, along, perpendicular);
        // Still infinite means no feature covered this column, so there is no span to carve.
        if (!Double.isFinite(bounds.min) || !Double.isFinite(bounds.max)) {
            return false;
        }
        // Pads the span by 3 blocks each way, then clamps to [-400, 63]. For example, min 10.4 and
        // max 21.2 become minY 7 and maxY 25.
        bounds.minY = clamp((int) Math.floor(bounds.min) - 3, -400, 63);
        bounds.maxY = clamp((int) Math.ceil(bounds.max) + 3, -400, 63);
        return true;
    }

    private void includeRoomColumnSpan(CaveSpanBounds bounds, Cave cave, double along, double perpendicular,
                                       int x, int z, float roomAlong, float roomRadius, float roomHeight,
                                       float roomDrop, int salt) {
        // A zero radius or height marks a room the cave does not have.
        if (roomRadius <= 0.0f || roomHeight <= 0.0f) {
            return;
        }
        double roomAlongDelta = along - roomAlong;
        double sideRadius = roomRadius * (0.76 + normalizedNoise(x * 0.041, z * 0.041 + roomAlong, salt + 3) * 0.18) + 2.5;
        // An elliptical footprint, stretched by 2.5 along the axis, with a noisy side radius. The
        // 1.18 limit lets columns just outside the unit ellipse still count.
        double normalized = roomAlongDelta * roomAlongDelta / Math.max(0.001, (roomRadius + 2.5) * (roomRadius + 2.5))
                + perpendicular * perpendicular / Math.max(0.001, sideRadius * sideRadius);
        if (normalized > 1.18) {
            return;
        }
        // Centered 0.85 below the tunnel center at the room's position on the axis, not at this
        // column's position.
        double roomCenterY = caveTunnelCenterY(cave, roomAlong, 0.0) - 0.85 - roomDrop;
        includeCaveCenterRange(bounds, roomCenterY, roomHeight);
    }

    private void includeCavernClusterColumnSpans(CaveSpanBounds bounds, Cave cave, double along, double perpendicular,
                                                 int x, int z) {
        if (cave.pattern() != CavePattern.CAVERN) {
            return;
        }
        // Three chambers at roughly 22%, 44% and 66% of the length, each jittered by up to ±6% of
        // the length.
        for (int i = 0; i < 3; i++) {
            double centerAlong = cave.length() * (0.22 + i * 0.22
                    + (random01(cave.mouthX() + i * 17, cave.mouthZ(), 887) - 0.5) * 0.12);
            double deltaAlong = along - centerAlong;
            double radius = cave.radius() * (1.45 + random01(cave.mouthX() + i, cave.mouthZ() - i, 891) * 0.95);
            double sideRadius = radius * (0.84 + normalizedNoise(x * 0.035, z * 0.035 + i, 893) * 0.26) + 2.5;
            double normalized = deltaAlong * deltaAlong / Math.max(0.001, (radius + 2.5) * (radius + 2.5))
                    + perpendicular * perpendicular / Math.max(0.001, sideRadius * sideRadius);
            if (normalized > 1.18) {
                continue;
            }
            // For i = 0 the drop is 2 to 10 blocks, and each later chamber starts 3.8 blocks
            // deeper.
            double drop = 2.0 + i * 3.8 + random01(cave.mouthX(), cave.mouthZ() + i * 19, 889) * 8.0;
            double height = radius * (0.66 + random01(cave.mouthX() - i, cave.mouthZ() + i, 895) * 0.48);
            includeCaveCenterRange(bounds, caveTunnelCenterY(cave, centerAlong, 0.0) - drop, height);
        }
    }
}
