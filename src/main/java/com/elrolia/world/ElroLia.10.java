package com.elrolia.world;

public final class ElroLia {
    private static final class CaveSpanBounds {
        private double min;
        private double max;
        private int minY;
        private int maxY;

        private void reset() {
            // Infinities let the first include set both ends. If min is still above max, no
            // feature reached this column.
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

    // Widens the bounds by the vertical span of the side branch where it crosses column (x, z).
    private void includeBranchColumnSpan(CaveSpanBounds bounds, Cave c, int x, int z) {
        if (c.branchLength() <= 0.0F || c.branchRadius() <= 0.0F) {
            return;
        }
        double cos = Math.cos(c.branchAngle());
        double sin = Math.sin(c.branchAngle());
        // This rotates the cave direction by branchAngle. It must match branchCarves term for
        // term, or the bounds stop covering the branch that is actually carved.
        double bdx = c.directionX() * cos - c.directionZ() * sin;
        double bdz = c.directionX() * sin + c.directionZ() * cos;
        double ox = c.mouthX() + c.directionX() * c.branchAlong();
        double oz = c.mouthZ() + c.directionZ() * c.branchAlong();
        double px = x + 0.5 - ox;
        double pz = z + 0.5 - oz;
        double along = px * bdx + pz * bdz;
        if (along < -3.5 || along > c.branchLength()) {
            return;
        }

        double perp = px * bdz - pz * bdx;
        double bend = Math.sin(along * 0.18 + c.phase() * 1.31) * (c.large() ? 2.65 : 1.35)
                + Math.sin(along * 0.053 + c.phase() * 0.61) * (c.large() ? 1.9 : 0.85)
                + noise((x - c.phase() * 3.0) * 0.069, (z + c.phase() * 5.0) * 0.069, 851) * (c.large() ? 1.45 : 0.9);
        perp = Math.abs(perp + bend);
        // Much wider than branchCarves. With taper and noise at 1, its radius peaks at
        // branchRadius * 1.10, before the bend. Here branchRadius 3 gives 5.94 against 3.3, so
        // every carved column stays inside the bounds.
        double radius = c.branchRadius() * 1.18 + 2.4;
        if (perp > radius) {
            return;
        }

        double verticalRadius = 1.45 + c.branchRadius() * 0.58;
        // Same centre height as branchCarves. Paired with the same vertical radius, the span is
        // exactly centre ± 1.45 + 0.58 * branchRadius.
        double centerY = caveTunnelCenterY(c, c.branchAlong(), 0.0)
                - along * c.branchSlope()
                + Math.sin(along * 0.16 + c.phase()) * 0.45;
        includeCaveCenterRange(bounds, centerY, verticalRadius);
    }

    private void includePitColumnSpan(CaveSpanBounds bounds, Cave c, double along, double perp) {
        if (c.pitRadius() <= 0.0F || c.pitDepth() <= 0.0F) {
            return;
        }

        double pitAlong = along - c.pitAlong();
        double shaftRadius = c.pitRadius() * 1.12 + 2.0;
        // Radii grown by 2 and a 1.12 cut-off leave slack over pitCarves. That method tests below
        // 1.0 with a shaft radius of at most pitRadius * 1.08.
        double shaft = pitAlong * pitAlong / Math.max(0.001, shaftRadius * shaftRadius * 1.25)
                + perp * perp / Math.max(0.001, shaftRadius * shaftRadius);
        double bulbRadius = c.pitRadius() * 1.85 + 2.0;
        double bulb = pitAlong * pitAlong / Math.max(0.001, bulbRadius * bulbRadius * 1.25)
                + perp * perp / Math.max(0.001, bulbRadius * bulbRadius);
        if (shaft > 1.12 && bulb > 1.12) {
            return;
        }

        double caveY = caveTunnelCenterY(c, c.pitAlong(), 0.0);
        double top = caveY + 1.4;
        double bottom = caveY - c.pitDepth();
        if (shaft <= 1.12) {
            // Any column inside the shaft can be carved anywhere from bottom to top, the same
            // range pitCarves checks.
            bounds.min = Math.min(bounds.min, bottom);
            bounds.max = Math.max(bounds.max, top);
        }
        if (bulb <= 1.12) {
            // In pitCarves the bulb's vertical semi-axis is sqrt(1.6) * pitRadius, about 1.26 *
            // pitRadius. Using 1.6 * pitRadius covers it.
            includeCaveCenterRange(bounds, bottom, c.pitRadius() * 1.6);
        }
    }

    private void includeSkylightColumnSpan(CaveSpanBounds bounds, Cave c, double along, double perp) {
        if (c.skylightRadius() <= 0.0F) {
            return;
        }

        double skyAlong = along - c.skylightAlong();
        // Margins over skylightCarves, whose radii are about skylightRadius * 1.18 along the cave
        // and skylightRadius * 0.82 across it.
        double radiusX = c.skylightRadius() * 1.18 + 2.0;
        double radiusZ = c.skylightRadius() * 0.98 + 2.0;
        double dome = skyAlong * skyAlong / Math.max(0.001, radiusX * radiusX)
                + perp * perp / Math.max(0.001, radiusZ * radiusZ);
        if (dome > 1.12) {
            return;
        }

        // Must stay identical to the caveY in skylightCarves, or the dome would fall outside the
        // bounds.
        double caveY = c.mouthY() - 1.15
                - c.skylightAlong() * c.slope()
                + Math.sin(c.skylightAlong() * 0.21 + c.phase()) * 0.55;
        double skyTop = Math.min(c.mouthY() + c.entranceLift() + 1.8, caveY + c.skylightHeight());
        includeCaveCenterRange(bounds, (caveY + skyTop) * 0.5, Math.max(2.0, (skyTop - caveY) * 0.5 + 1.2));
    }

    private static void includeCaveCenterRange(CaveSpanBounds bounds, double caveY, double radius) {
        bounds.min = Math.min(bounds.min, caveY - radius);
        bounds.max = Math.max(bounds.max, caveY + radius);
    }

    private enum CavePattern {
        TUNNEL,
        CAVERN,
        RAVINE
    }

    private record Cave(int mouthX, int mouthZ, int mouthY, float directionX, float directionZ, float length, float radius, float slope,
                        float phase, boolean large, boolean surfaceOpening, CavePattern pattern,
                        float roomAlong, float roomRadius, float roomHeight, float entranceLift, float mouthWiden,
                        float skylightAlong, float skylightRadius, float skylightHeight,
                        float branchAlong, float branchAngle, float branchLength, float branchRadius, float branchSlope,
                        float lowerRoomAlong, float lowerRoomRadius, float lowerRoomHeight, float lowerRoomDrop,
                        float pitAlong, float pitRadius, float pitDepth) {
    }
    private double caveBendAt(Cave cave, int x, int z, double along) {
        return Math.sin(along * 0.13 + cave.phase()) * (cave.large() ? 4.1 : 2.25)
                + Math.sin(along * 0.047 + cave.phase() * 1.7) * (cave.large() ? 3.4 : 1.45)
                + Math.sin(along * 0.021 + cave.phase() * 2.3) * (cave.large() ? 2.8 : 1.1)
                + noise((x + cave.phase() * 13.0) * 0.047, (z - cave.phase() * 7.0) * 0.047, 847) * (cave.large() ? 3.0 : 1.7);
    }

    private boolean caveCarves(Cave cave, int x, int y, int z) {
        double px = x + 0.5 - cave.mouthX();
        double pz = z + 0.5 - cave.mouthZ();
        double along = px * cave.directionX() + pz * cave.directionZ();
        double backCut = cave.large() ? 9.0 : 6.0;
        // This rejects columns early, before any noise is sampled. The forward reach is stretched
        // by three quarters of the branch length past the tunnel end.
        double forwardReach = cave.length() + Math.max(0.0, cave.branchLength() * 0.75);
        if (along < -backCut || along > forwardReach) {
            return false;
        }

        // The signed sideways offset is shifted by the meander, then made absolute, so the tunnel
        // is symmetric about its bent centre line.
        double perp = px * cave.directionZ() - pz * cave.directionX() + caveBendAt(cave, x, z, along);
        perp = Math.abs(perp);

        // Reaches 1 from 16 blocks before the tunnel end. The horizontal factor shrinks from 0.70
        // + 0.38 = 1.08 down to 0.70 at the end.
        double endTaper = smoothstep((cave.length() - along) / 16.0);
        double entrance = cave.surfaceOpening() ? 1.0 - smoothstep(along / 11.0) : 0.0;
        double radiusNoise = 0.88 + normalizedNoise(x * 0.12, z * 0.12 + y * 0.071, 853) * 0.26;
        double mouthBoost = cave.large() ? 0.74 : 0.42;
        double yawWave = 0.9 + normalizedNoise(along * 0.026 + cave.phase(), y * 0.049, 849) * 0.22;
        double horizontal = cave.radius() * (0.70 + endTaper * 0.38 + entrance * mouthBoost) * radiusNoise * yawWave;
        double vertical = 1.85 + cave.radius() * (cave.large() ? 0.48 : 0.34) + entrance * (cave.large() ? 1.45 : 0.78);
        double caveY = caveTunnelCenterY(cave, along, entrance);
        double dy = y + 0.5 - caveY;

        // Ellipse test, inside below 1. The 0.001 floor keeps a zero radius from dividing by zero.
        double normalized = perp * perp / Math.max(0.001, horizontal * horizontal)
                + dy * dy / Math.max(0.001, vertical * vertical);
        if (normalized < 1.0) {
            return true;
        }

        // The mouth is an ellipsoid around the mouth point that ignores direction. It opens the
        // entrance even behind the tunnel axis.
        if (cave.surfaceOpening()) {
            double mouthDistance = Math.sqrt(px * px + pz * pz);
            double mouthRadius = cave.radius() * (cave.large() ? 1.75 : 1.34) + cave.mouthWiden();
            double mouthCenterY = cave.mouthY() - 0.2 + cave.entranceLift() * 0.42;
            double mouthDy = y + 0.5 - mouthCenterY;
            double mouthVertical = 3.2 + cave.radius() * (cave.large() ? 0.82 : 0.56) + cave.entranceLift() * 0.7;
            double mouthJag = 0.92 + normalizedNoise(x * 0.17, z * 0.17 + y * 0.061, 859) * 0.26;
            double mouthNormalized = mouthDistance * mouthDistance / Math.max(0.001, mouthRadius * mouthRadius)
                    + mouthDy * mouthDy / Math.max(0.001, mouthVertical * mouthVertical);
            if (mouthNormalized < mouthJag) {
                return true;
            }
        }

        // The first shape that carves wins, and the shapes after it are not evaluated. Each one
        // returns false on its own when its pattern or size does not apply.
        return ravineCarves(cave, along, perp, y, x, z)
                || cavernClusterCarves(cave, along, perp, y, x, z)
                || branchCarves(cave, x, y, z)
                || roomCarves(cave, along, perp, y, x, z, cave.roomAlong(), cave.roomRadius(), cave.roomHeight(), 0.0F, 857)
                || roomCarves(cave, along, perp, y, x, z, cave.lowerRoomAlong(), cave.lowerRoomRadius(), cave.lowerRoomHeight(), cave.lowerRoomDrop(), 867)
                || pitCarves(cave, along, perp, y, x, z)
                || skylightCarves(cave, along, perp, y, x, z);
    }

    /**
     * Descends by slope per block along the axis. Example: mouthY 60, slope 0.2, along 10 gives 60
     * - 0.65 - 2 = 57.35 before the wobbles and the entrance lift.
     */
    private double caveTunnelCenterY(Cave cave, double along, double entrance) {
        return cave.mouthY() - 0.65
                - along * cave.slope()
                + Math.sin(along * 0.21 + cave.phase()) * 0.55
                + Math.sin(along * 0.061 + cave.phase() * 0.73) * (cave.large() ? 1.25 : 0.62)
                + entrance * cave.entranceLift();
    }

    private boolean ravineCarves(Cave cave, double along, double perp, int y, int x, int z) {
        if (cave.pattern() != CavePattern.RAVINE || along < -10.0 || along > cave.length() + 10.0) {
            return false;
        }
        double entrance = cave.surfaceOpening() ? 1.0 - smoothstep(along / 20.0) : 0.0;
        // Ravines sit below the tunnel centre, by 2 blocks with a surface opening and by 5.5
        // without one.
        double caveY = caveTunnelCenterY(cave, along, entrance) - (cave.surfaceOpening() ? 2.0 : 5.5);
        // Ramps up over 32 blocks from 10 behind the mouth and down over the last 34. Both ends
        // therefore taper to the 0.34 width factor.
        double segment = smoothstep((along + 10.0) / 32.0) * smoothstep((cave.length() + 10.0 - along) / 34.0);
        double width = cave.radius() * (0.34 + segment * 0.48) * (0.86 + normalizedNoise(along * 0.019 + cave.phase(), y * 0.037, 881) * 0.34);
        double depth = cave.radius() * (1.9 + segment * 1.55) * (0.92 + normalizedNoise(x * 0.049 + y * 0.025, z * 0.049, 883) * 0.24);
        double dy = y + 0.5 - caveY;
        double jag = 0.84 + normalizedNoise(x * 0.078 + y * 0.031, z * 0.078, 885) * 0.34;
        double normalized = perp * perp / Math.max(0.001, width * width) + dy * dy / Math.max(0.001, depth * depth);
        return normalized < jag;
    }

    private boolean cavernClusterCarves(Cave cave, double along, double perp, int y, int x, int z) {
        if (cave.pattern() != CavePattern.CAVERN) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            // Three chambers near 22%, 44% and 66% of the length, each shifted by up to ±6% of the
            // length.
            double centerAlong = cave.length() * (0.22 + i * 0.22 + (random01(cave.mouthX() + i * 17, cave.mouthZ(), 887) - 0.5) * 0.12);
            double da = along - centerAlong;
            // The drop deepens with each chamber: a base of 2, 5.8 and 9.6 blocks, plus up to 8
            // more.
            double drop = 2.0 + i * 3.8 + random01(cave.mouthX(), cave.mouthZ() + i * 19, 889) * 8.0;
            double centerY = caveTunnelCenterY(cave, centerAlong, 0.0) - drop;
            double dy = y + 0.5 - centerY;
            double radius = cave.radius() * (1.45 + random01(cave.mouthX() + i, cave.mouthZ() - i, 891) * 0.95);
            double sideRadius = radius * (0.84 + normalizedNoise(x * 0.035, z * 0.035 + i, 893) * 0.26);
            double vertical = radius * (0.66 + random01(cave.mouthX() - i, cave.mouthZ() + i, 895) * 0.48);
            double jag = 0.78 + normalizedNoise(x * 0.055 + y * 0.027, z * 0.055, 897 + i) * 0.42;
            double normalized = da * da / Math.max(0.001, radius * radius)
                    + perp * perp / Math.max(0.001, sideRadius * sideRadius)
                    + dy * dy / Math.max(0.001, vertical * vertical);
            if (normalized < jag) {
                return true;
            }
        }
        return false;
    }

    private boolean branchCarves(Cave cave, int x, int y, int z) {
        if (cave.branchLength() <= 0.0F || cave.branchRadius() <= 0.0F) {
            return false;
        }
        double cos = Math.cos(cave.branchAngle());
        double sin = Math.sin(cave.branchAngle());
        double bdx = cave.directionX() * cos - cave.directionZ() * sin;
        double bdz = cave.directionX() * sin + cave.directionZ() * cos;
        double ox = cave.mouthX() + cave.directionX() * cave.branchAlong();
        double oz = cave.mouthZ() + cave.directionZ() * cave.branchAlong();
        double px = x + 0.5 - ox;
        double pz = z + 0.5 - oz;
        double along = px * bdx + pz * bdz;
        if (along < -3.5 || along > cave.branchLength()) {
            return false;
        }
        double perp = px * bdz - pz * bdx;
        double bend = Math.sin(along * 0.18 + cave.phase() * 1.31) * (cave.large() ? 2.65 : 1.35)
                + Math.sin(along * 0.053 + cave.phase() * 0.61) * (cave.large() ? 1.9 : 0.85)
                + noise((x - cave.phase() * 3.0) * 0.069, (z + cave.phase() * 5.0) * 0.069, 851) * (cave.large() ? 1.45 : 0.9);
        perp = Math.abs(perp + bend);
        double endTaper = smoothstep((cave.branchLength() - along) / 11.0);
        double radius = cave.branchRadius() * (0.66 + endTaper * 0.34) * (0.90 + normalizedNoise(x * 0.11 + y * 0.021, z * 0.11, 869) * 0.20);
        double vertical = 1.45 + cave.branchRadius() * 0.58;
        double caveY = caveTunnelCenterY(cave, cave.branchAlong(), 0.0)
                - along * cave.branchSlope()
                + Math.sin(along * 0.16 + cave.phase()) * 0.45;
        double dy = y + 0.5 - caveY;
        double normalized = perp * perp / Math.max(0.001, radius * radius) + dy * dy / Math.max(0.001, vertical * vertical);
        return normalized < 1.0;
    }

    private boolean roomCarves(Cave cave, double along, double perp, int y, int x, int z,
                               float roomAt, float radius, float height, float drop, int salt) {
        if (radius <= 0.0F || height <= 0.0F) {
            return false;
        }
        double da = along - roomAt;
        // The room centre is 0.85 below the tunnel centre plus drop. The upper room passes drop 0.
        double caveY = caveTunnelCenterY(cave, roomAt, 0.0) - 0.85 - drop;
        double dy = y + 0.5 - caveY;
        double jag = 0.82 + normalizedNoise(x * 0.064 + y * 0.031, z * 0.064, salt) * 0.36;
        double side = radius * (0.76 + normalizedNoise(x * 0.041, z * 0.041 + roomAt, salt + 3) * 0.18);
        double normalized = da * da / Math.max(0.001, radius * radius)
                + perp * perp / Math.max(0.001, side * side)
                + dy * dy / Math.max(0.001, height * height);
        return normalized < jag;
    }

    private boolean pitCarves(Cave cave, double along, double perp, int y, int x, int z) {
        if (cave.pitRadius() <= 0.0F || cave.pitDepth() <= 0.0F) {
            return false;
        }
        double da = along - cave.pitAlong();
        double caveY = caveTunnelCenterY(cave, cave.pitAlong(), 0.0);
        double top = caveY + 1.4;
        double bottom = caveY - cave.pitDepth();
        // Unlike the other shapes, dy here is a world height, because top and bottom are world
        // heights too.
        double dy = y + 0.5;
        double radius = cave.pitRadius() * (0.84 + normalizedNoise(x * 0.10 + y * 0.033, z * 0.10, 871) * 0.24);
        double shaft = da * da / Math.max(0.001, radius * radius * 1.25) + perp * perp / Math.max(0.001, radius * radius);
        if (dy <= top && dy >= bottom && shaft < 1.0) {
            return true;
        }

        // Rounded chamber at the bottom of the shaft.
        double bulbDy = (dy - bottom);
        // The bulb is centred on the shaft bottom. Its vertical semi-axis is sqrt(1.6) *
        // pitRadius, and it is 1.85x wider than pitRadius across.
        double bulb = da * da / Math.max(0.001, (cave.pitRadius() * 1.85) * (cave.pitRadius() * 1.85) * 1.25)
                + perp * perp / Math.max(0.001, (cave.pitRadius() * 1.85) * (cave.pitRadius() * 1.85))
                + bulbDy * bulbDy / Math.max(0.001, (cave.pitRadius() * cave.pitRadius() * 1.6));
        return bulb < 1.0;
    }

    private boolean skylightCarves(Cave cave, double along, double perp, int y, int x, int z) {
        if (cave.skylightRadius() <= 0.0F) {
            return false;
        }
        double da = along - cave.skylightAlong();
        double caveY = cave.mouthY() - 1.15
                - cave.skylightAlong() * cave.slope()
                + Math.sin(cave.skylightAlong() * 0.21 + cave.phase()) * 0.55;
        // The top is capped at 1.8 above the lifted mouth height, whatever skylightHeight is.
        double top = Math.min(cave.mouthY() + cave.entranceLift() + 1.8, caveY + cave.skylightHeight());
        double centerY = (caveY + top) * 0.5;
        // The half height never drops below 2, even when top is at or below caveY.
        double halfHeight = Math.max(2.0, (top - caveY) * 0.5 + 1.2);
        double dy = y + 0.5 - centerY;
        double jag = 0.82 + normalizedNoise(x * 0.091 + y * 0.033, z * 0.091, 861) * 0.34;
        double radiusX = cave.skylightRadius() * (1.0 + normalizedNoise(x * 0.073, z * 0.073, 863) * 0.18);
        double radiusZ = cave.skylightRadius() * 0.82;
        double normalized = da * da / Math.max(0.001, radiusX * radiusX)
                + perp * perp / Math.max(0.001, radiusZ * radiusZ)
                + dy * dy / Math.max(0.001, halfHeight * halfHeight);
        return normalized < jag;
    }

    private float smoothSurfaceYAt(float worldX, float worldZ) {
        // Samples lie on a 2-unit grid, with the 0.5 offset centring them. worldX 5 gives gridX
        // 2.0, so x0 is 2 and the raw weight is 0. worldX 6 gives gridX 2.5.
        float gridX = worldX / 2.0F - 0.5f;
        float gridZ = worldZ / 2.0F - 0.5f;
        int x0 = (int) Math.floor(gridX);
        int z0 = (int) Math.floor(gridZ);
        float tx = smoothstep(gridX - x0);
        float tz = smoothstep(gridZ - z0);

        float h00 = blockTopToWorld(walkGroundHeightAtIndex(x0, z0));
        float h10 = blockTopToWorld(walkGroundHeightAtIndex(x0 + 1, z0));
        float h01 = blockTopToWorld(walkGroundHeightAtIndex(x0, z0 + 1));
        float h11 = blockTopToWorld(walkGroundHeightAtIndex(x0 + 1, z0 + 1));
        float minHeight = Math.min(Math.min(h00, h10), Math.min(h01, h11));
        float maxHeight = Math.max(Math.max(h00, h10), Math.max(h01, h11));

        // Steep steps and cave mouths snap to the nearest column instead of blending.
        if (maxHeight - minHeight > 4.4f || nearCaveOpening(x0, z0)) {
            // Picks the nearest of the four corners, with weight 0.5 as the split.
            if (tx < 0.5f) {
                return tz < 0.5f ? h00 : h01;
            }
            return tz < 0.5f ? h10 : h11;
        }

        // Bilinear blend using smoothstep weights, so the height has no kink at sample boundaries.
        float hx0 = lerp(h00, h10, tx);
        float hx1 = lerp(h01, h11, tx);
        return lerp(hx0, hx1, tz);
    }

}
