package com.elrolia.world;
import java.util.concurrent.ConcurrentHashMap;

public final class ElroLia {
    private static final int[] WATER_FLOW_DIRECTION_X = {1, -1, 0, 0};
    private static final int[] WATER_FLOW_DIRECTION_Z = {0, 0, 1, -1};
    /**
     * ConcurrentHashMap cannot hold null values, so an empty cell is cached as this sentinel;
     * otherwise a cell without a tree would be generated again on every lookup. Results are
     * matched by identity with ==, never by equals.
     */
    private static final Tree NO_TREE = new Tree(0, 0, 0);
    private static final PalmTree NO_PALM = new PalmTree(0, 0, 0);

    private final ConcurrentHashMap<Long, Tree> treeCache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, PalmTree> palmTreeCache = new ConcurrentHashMap<>();
    private final int spawnPadTopY;

    private record RiverSample(double water, double carve, double bank) {
    }

    private record Tree(int x, int z, int height) {
    }

    private record PalmTree(int x, int z, int height) {
    }

    private record Cave(int mouthX, int mouthZ, int mouthY, float directionX, float directionZ, float length,
            float radius, float slope, float phase, boolean large, boolean surfaceOpening, CavePattern pattern,
            float roomAlong, float roomRadius, float roomHeight, float entranceLift, float mouthWiden,
            float skylightAlong, float skylightRadius, float skylightHeight, float branchAlong, float branchAngle,
            float branchLength, float branchRadius, float branchSlope, float lowerRoomAlong, float lowerRoomRadius,
            float lowerRoomHeight, float lowerRoomDrop, float pitAlong, float pitRadius, float pitDepth) {
    }

    private Block treeBlockAt(int x, int y, int z) {
        // Trees sit 1 to 7 blocks into a 9-wide cell (for random01 in [0, 1)) and leaves reach at
        // most 3 blocks out. Scanning the 3x3 block of cells around the query therefore covers
        // every tree that can touch it.
        int cellX = Math.floorDiv(x, 9);
        int cellZ = Math.floorDiv(z, 9);
        for (int cx = cellX - 1; cx <= cellX + 1; cx++) {
            for (int cz = cellZ - 1; cz <= cellZ + 1; cz++) {
                Tree tree = treeInCell(cx, cz);
                if (tree == null) {
                    continue;
                }

                int groundY = heightAtIndex(tree.x(), tree.z());
                int trunkTop = groundY + tree.height();
                // The trunk test runs before the leaf test, so leaf layers that overlap the trunk
                // column stay wood.
                if (x == tree.x() && z == tree.z() && y > groundY && y <= trunkTop) {
                    return Block.WOOD;
                }

                int dx = Math.abs(x - tree.x());
                int dz = Math.abs(z - tree.z());
                int leafDy = y - trunkTop;
                if (leafDy < -1 || leafDy > 2) {
                    continue;
                }

                // The crown is 1 wide on the top layer. Trees of height 6 or more get radius 3 on
                // the two layers up to the trunk top; all other layers use radius 2.
                int radius = leafDy == 2 ? 1 : tree.height() >= 6 && leafDy <= 0 ? 3 : 2;
                boolean corner = dx == radius && dz == radius;
                // Trims the square into a diamond that narrows going up. At radius 2 on the
                // trunk-top layer, dx + dz may reach 3; one layer higher it may reach 2. On the
                // top layer (radius 1, leafDy 2) only the block straight above the trunk passes.
                if (dx <= radius && dz <= radius && dx + dz + Math.max(0, leafDy) <= radius + 1) {
                    if (!corner || random01(x, z, y + 701) > 0.35) {
                        return Block.LEAVES;
                    }
                }
            }
        }
        return Block.AIR;
    }

    private Tree treeInCell(int cellX, int cellZ) {
        long key = key(cellX, cellZ);
        Tree cached = treeCache.computeIfAbsent(key, ignored -> {
            Tree tree = generateTreeInCell(cellX, cellZ);
            return tree == null ? NO_TREE : tree;
        });
        // The identity check turns the sentinel back into null, so callers only ever see null or a
        // real tree.
        return cached == NO_TREE ? null : cached;
    }

    private Tree generateTreeInCell(int cellX, int cellZ) {
        // Trees form small patches: only a portion of grid cells get a tree,
        // with the chance rising where a slow grove field favours woodland.
        // A meadow field scales that chance so some stretches stay nearly
        // treeless while others fill in.
        int cellCenterX = cellX * 9 + 4;
        int cellCenterZ = cellZ * 9 + 4;
        double grove = normalizedFbm(cellCenterX * 0.0055, cellCenterZ * 0.0055, 401, 4);
        double meadowBreak = normalizedNoise(cellCenterX * 0.017, cellCenterZ * 0.017, 405);
        // Grove values up to 0.36 give the 3% floor, and the chance rises smoothly to 53% at 0.78.
        // A meadow value from 0 to 1 then scales the result by 0.75 to 1.25.
        double chance = 0.03 + smoothstep((grove - 0.36) / 0.42) * 0.50;
        chance *= 0.75 + meadowBreak * 0.5;
        if (random01(cellX, cellZ, 407) > chance) {
            return null;
        }

        // Each roll uses its own salt (407, 409, 419, 431), so position, presence and height vary
        // independently for the same cell.
        int treeX = cellX * 9 + 1 + (int) Math.floor(random01(cellX, cellZ, 409) * 7);
        int treeZ = cellZ * 9 + 1 + (int) Math.floor(random01(cellX, cellZ, 419) * 7);
        if (isSpawnProtected(treeX, treeZ)) {
            return null;
        }
        RiverSample river = riverSample(treeX, treeZ);
        if (river.water() > 0.020 || river.carve() > 0.160 || meteorCraterSample(treeX, treeZ).affected()) {
            return null;
        }

        int groundY = heightAtIndex(treeX, treeZ);
        if (groundY < 4 || blockAt(treeX, groundY, treeZ) != Block.GRASS
            || nearCaveMouth(treeX, treeZ) || nearCaveOpening(treeX, treeZ)
            || treeOverlapsCaveOpening(treeX, treeZ)) {
            return null;
        }
        // Heights run from 4 to 7; only 6 and 7 get the wider canopy in treeBlockAt.
        int height = 4 + (int) Math.floor(random01(cellX, cellZ, 431) * 4);
        return new Tree(treeX, treeZ, height);
    }

    // ---- Palm trees ----------------------------------------------------
    // Palms grow rarely along river banks: one vertical trunk topped by
    // frond arms and a few coconuts.
    private static final int[][] PALM_FROND_OFFSETS = {
        {0, 1, 0}, {0, 2, 0}, {1, 1, 0}, {-1, 1, 0}, {0, 1, 1}, {0, 1, -1},
        {1, 1, 1}, {-1, 1, 1}, {1, 1, -1}, {-1, 1, -1},
        {2, 0, 0}, {-2, 0, 0}, {0, 0, 2}, {0, 0, -2},
        {2, 0, 2}, {-2, 0, 2}, {2, 0, -2}, {-2, 0, -2},
        {3, -1, 0}, {-3, -1, 0}, {0, -1, 3}, {0, -1, -3}
    };
    private static final int[][] PALM_COCONUT_OFFSETS = {
        {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}
    };

    private Block palmTreeBlockAt(int x, int y, int z) {
        // Palms sit 2 to 12 blocks into a 15-wide cell and fronds reach 3 blocks out, so the 3x3
        // cell scan covers every palm that can touch the block.
        int cellX = Math.floorDiv(x, 15);
        int cellZ = Math.floorDiv(z, 15);
        for (int cx = cellX - 1; cx <= cellX + 1; cx++) {
            for (int cz = cellZ - 1; cz <= cellZ + 1; cz++) {
                PalmTree palm = palmTreeInCell(cx, cz);
                if (palm == null) {
                    continue;
                }

                int groundY = heightAtIndex(palm.x(), palm.z());
                int trunkTop = groundY + palm.height();
                if (x == palm.x() && z == palm.z() && y > groundY && y <= trunkTop) {
                    return Block.PALM_WOOD;
                }

                int dx = x - palm.x();
                int dz = z - palm.z();
                int dy = y - trunkTop;
                // This box matches the widest frond and coconut offsets (dy -1 to 2, horizontal
                // reach 3), so blocks outside it skip the table scans.
                if (dy < -2 || dy > 2 || Math.abs(dx) > 3 || Math.abs(dz) > 3) {
                    continue;
                }
                // Offsets are relative to the trunk top. The trunk is tested before this and
                // fronds before coconuts; the two tables share no offset.
                for (int[] o : PALM_FROND_OFFSETS) {
                    if (dx == o[0] && dy == o[1] && dz == o[2]) {
                        return Block.PALM_LEAVES;
                    }
                }
                for (int[] o : PALM_COCONUT_OFFSETS) {
                    if (dx == o[0] && dy == o[1] && dz == o[2]) {
                        return Block.COCONUT;
                    }
                }
            }
        }
        return Block.AIR;
    }

    private PalmTree palmTreeInCell(int cellX, int cellZ) {
        long key = key(cellX, cellZ);
        PalmTree cached = palmTreeCache.computeIfAbsent(key, ignored -> {
            PalmTree palm = generatePalmTreeInCell(cellX, cellZ);
            return palm == null ? NO_PALM : palm;
        });
        // The identity check turns the sentinel back into null, so callers only ever see null or a
        // real palm.
        return cached == NO_PALM ? null : cached;
    }

    private PalmTree generatePalmTreeInCell(int cellX, int cellZ) {
        int palmX = cellX * 15 + 2 + (int) Math.floor(random01(cellX, cellZ, 601) * 11);
        int palmZ = cellZ * 15 + 2 + (int) Math.floor(random01(cellX, cellZ, 607) * 11);

        RiverSample bankRiver = riverSample(palmX, palmZ);
        boolean nearRiver = bankRiver.bank() > 0.16
            || (bankRiver.carve() > 0.10 && bankRiver.water() < 0.02);
        // Only about 3% of cells that pass the bank test keep a palm.
        if (!nearRiver || random01(cellX, cellZ, 613) > 0.03) {
            return null;
        }
        if (isSpawnProtected(palmX, palmZ)) {
            return null;
        }
        RiverSample river = riverSample(palmX, palmZ);
        if (river.water() > 0.020 || meteorCraterSample(palmX, palmZ).affected()) {
            return null;
        }

        int groundY = heightAtIndex(palmX, palmZ);
        Block ground = blockAt(palmX, groundY, palmZ);
        if (groundY < 4 || (ground != Block.SAND && ground != Block.GRASS)
            || nearCaveMouth(palmX, palmZ) || nearCaveOpening(palmX, palmZ)
            || treeOverlapsCaveOpening(palmX, palmZ)) {
            return null;
        }
        // Palms are 11 to 16 blocks tall.
        int height = 11 + (int) Math.floor(random01(cellX, cellZ, 619) * 6);
        return new PalmTree(palmX, palmZ, height);
    }

    // A trunk on a cliff lip or at a cave mouth would float over open air.
    private boolean treeOverlapsCaveOpening(int treeX, int treeZ) {
        for (int dz = -3; dz <= 3; dz++) {
            for (int dx = -3; dx <= 3; dx++) {
                // The sample disc has a radius of about 3.16. It includes offsets such as (3, 1)
                // but not (3, 2), since 9 + 4 = 13 > 10.
                if (dx * dx + dz * dz > 10) {
                    continue;
                }
                int x = treeX + dx;
                int z = treeZ + dz;
                int groundY = heightAtIndex(x, z);
                // A non-solid block at the column's surface height means the ground there is open,
                // for example cave air, so the trunk site is rejected.
                if (!blockAt(x, groundY, z).isSolid()) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- Spawn pad -----------------------------------------------------
    // The pad sits a few blocks above the highest natural terrain around
    // spawn, with a mound sloping down to the surrounding ground.
    private int computeSpawnPadTopY() {
        // Starting at 0 means terrain below 0 never pulls the pad lower.
        int maxNaturalHeight = 0;
        int sampleRadius = 20;
        for (int z = -sampleRadius; z <= sampleRadius; z++) {
            for (int x = -sampleRadius; x <= sampleRadius; x++) {
                if (x * x + z * z <= sampleRadius * sampleRadius) {
                    maxNaturalHeight = Math.max(maxNaturalHeight, generatedTerrainHeightAtIndex(x, z));
                }
            }
        }
        // The pad sits 3 above the highest sample within radius 20, at least 10 and at most 54. A
        // peak of 30 gives 33; a peak of 60 is held at 54.
        return clamp(Math.max(10, maxNaturalHeight + 3), 1, 54);
    }

    private int spawnMoundHeightAt(int x, int z, int naturalHeight) {
        double distance = Math.sqrt((double) x * x + (double) z * z);
        // The flat top has radius 7, matching isSpawnPad (7 squared is 49).
        if (distance <= 7.0) {
            return spawnPadTopY;
        }
        double slopeWidth = Math.max(1.0, 11.0);
        // The blend falls from 1 at distance 7 to 0 at distance 18, which is the radius
        // isSpawnMound tests (18 squared is 324). At distance 12.5 the argument is 0.5.
        double moundBlend = smoothstep(1.0 - (distance - 7.0) / slopeWidth);
        int moundHeight = (int) Math.round(lerp(naturalHeight, spawnPadTopY, moundBlend));
        // The mound only raises ground and never cuts into terrain that is already higher.
        return Math.max(naturalHeight, moundHeight);
    }

    private static boolean isSpawnPad(int x, int z) {
        // The long math keeps x * x from overflowing int for coordinates beyond about 46340.
        return (long) x * x + (long) z * z <= 49L;
    }

    private static boolean isSpawnMound(int x, int z) {
        return (long) x * x + (long) z * z <= 324L;
    }

    private static boolean isSpawnProtected(int x, int z) {
        // The radius is 22; the cave seal below uses radius 96.
        return (long) x * x + (long) z * z <= 484L;
    }

    private static boolean isSpawnCaveSurfaceSealed(int x, int z) {
        return (long) x * x + (long) z * z <= 9216L;
    }

    // Keeps trees clear of surface cave mouths and skylights, so a tree does
    // not root on the lip with its crown growing out over the opening.
    private boolean nearCaveMouth(int x, int z) {
        int cellX = Math.floorDiv(x, 96);
        int cellZ = Math.floorDiv(z, 96);
        // Caves from up to three 96-block cells away can reach this column, so a 7x7 block of
        // cells is checked.
        for (int cz = cellZ - 3; cz <= cellZ + 3; cz++) {
            for (int cx = cellX - 3; cx <= cellX + 3; cx++) {
                Cave cave = caveInCell(cx, cz);
                if (cave == null) {
                    continue;
                }
                if (cave.surfaceOpening()) {
                    int dx = x - cave.mouthX();
                    int dz = z - cave.mouthZ();
                    // The clear radius is never below 14. A large cave of radius 5 clears 24.5
                    // blocks.
                    float mouthClearRadius = Math.max(14.0f,
                        cave.radius() * (cave.large() ? 4.9f : 3.8f));
                    if (dx * dx + dz * dz < mouthClearRadius * mouthClearRadius) {
                        return true;
                    }
                }
                if (cave.surfaceOpening() && cave.skylightRadius() > 0.0f) {
                    float skylightX = cave.mouthX() + cave.directionX() * cave.skylightAlong();
                    float skylightZ = cave.mouthZ() + cave.directionZ() * cave.skylightAlong();
                    float skylightDx = x - skylightX;
                    float skylightDz = z - skylightZ;
                    float skylightClearRadius = cave.skylightRadius() * 2.4f + 5.0f;
                    if (skylightDx * skylightDx + skylightDz * skylightDz
                        < skylightClearRadius * skylightClearRadius) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Keeps flora away from the entrance lane and skylight of surface
    // caves, not just the mouth, so a trunk does not reach down into the cave.
    private boolean nearCaveOpening(int x, int z) {
        int cellX = Math.floorDiv(x, 96);
        int cellZ = Math.floorDiv(z, 96);
        for (int cz = cellZ - 3; cz <= cellZ + 3; cz++) {
            for (int cx = cellX - 3; cx <= cellX + 3; cx++) {
                Cave cave = caveInCell(cx, cz);
                if (cave == null) {
                    continue;
                }
                // Distances are measured from the block centre. along runs down the cave
                // direction, and perpendicular is the sideways offset from that line.
                double dx = x + 0.5 - cave.mouthX();
                double dz = z + 0.5 - cave.mouthZ();
                double along = dx * cave.directionX() + dz * cave.directionZ();
                double perpendicular = Math.abs(dx * cave.directionZ() - dz * cave.directionX());
                double entranceRadius = cave.radius()
                    * (cave.large() ? 1.75 : 1.38)
                    + cave.mouthWiden();
                // The entrance lane starts one entrance radius behind the mouth, runs 1.9 radii
                // forward and is 1.08 radii wide on each side.
                if (cave.surfaceOpening() && along > -entranceRadius
                    && along < entranceRadius * 1.9
                    && perpendicular < entranceRadius * 1.08) {
                    return true;
                }
                if (cave.surfaceOpening() && cave.skylightRadius() > 0.0f) {
                    double skylightAlong = Math.abs(along - cave.skylightAlong());
                    if (skylightAlong < cave.skylightRadius() * 1.25
                        && perpendicular < cave.skylightRadius()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---- Cave carving ---------------------------------------------------
    // Returns true when the solid ground at (x, y, z) is carved into a cave.
    private boolean isCaveAir(int x, int y, int z, int terrainHeight) {
        // Nothing is carved at or below y = -399 or above the ground, and crater columns are never
        // carved.
        if (y <= -399 || y > terrainHeight || meteorCraterSample(x, z).affected()
            || caveSurfaceSealBlocksCarving(x, y, z, terrainHeight)) {
            return false;
        }

        int cellX = Math.floorDiv(x, 96);
        int cellZ = Math.floorDiv(z, 96);
        // Caves can reach well beyond their own cell, so neighbouring cells
        // are scanned too.
        for (int cz = cellZ - 3; cz <= cellZ + 3; cz++) {
            for (int cx = cellX - 3; cx <= cellX + 3; cx++) {
                Cave cave = caveInCell(cx, cz);
                // The overlap test skips caves that cannot reach this column before the full carve
                // test.
                if (cave == null || !caveMayIntersectArea(cave, x, z, x, z)) {
                    continue;
                }
                if (caveCarves(cave, x, y, z)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean caveSurfaceSealBlocksCarving(int x, int y, int z, int terrainHeight) {
        int depthBelowSurface = terrainHeight - y;
        if (depthBelowSurface < 0) {
            return false;
        }

        // Around spawn the top few blocks above caves stay solid.
        if (isSpawnCaveSurfaceSealed(x, z) && depthBelowSurface < 4) {
            return true;
        }

        // Only a band around x = -300 also seals caves below procedural
        // surface water and beside its water faces.
        if (Math.abs(x - -300.0) > 261.0) {
            return false;
        }
        if (depthBelowSurface < 4 && hasProceduralSurfaceWater(x, z)) {
            return true;
        }
        return caveCellTouchesProceduralWaterFace(x, y, z);
    }

    private boolean caveCellTouchesProceduralWaterFace(int x, int y, int z) {
        // The water-face seal applies only from y = -9 to 4.
        if (y <= -10 || y > 4) {
            return false;
        }

        for (int i = 0; i < WATER_FLOW_DIRECTION_X.length; i++) {
            int waterX = x + WATER_FLOW_DIRECTION_X[i];
            int waterZ = z + WATER_FLOW_DIRECTION_Z[i];
            // A neighbour counts only when this block is above that neighbour's ground, that is,
            // level with its open water.
            if (y <= heightAtIndex(waterX, waterZ)) {
                continue;
            }
            if (hasProceduralSurfaceWater(waterX, waterZ)) {
                return true;
            }
        }
        return false;
    }

    // ---- Ore pockets ----------------------------------------------------
    // Iron ore forms rare underground pockets: chunk-rolled ellipsoids with
    // noisy edges. Below y = -300 a sparser deep layer uses its own salts.
    private boolean isIronOreAt(int x, int y, int z, int terrainHeight) {
        // Pockets appear only from y = -397 to -50 and at least 4 blocks below the surface.
        if (y > -50 || y > terrainHeight - 4 || y <= -398) {
            return false;
        }

        boolean deepLayer = y < -300;
        int attempts = deepLayer ? 2 : 5;
        int minCenterY = deepLayer ? -394 : -294;
        int maxCenterY = deepLayer ? -304 : -50;
        int saltOffset = deepLayer ? 1000 : 0;

        int chunkX = Math.floorDiv(x, 16);
        int chunkZ = Math.floorDiv(z, 16);
        for (int cz = chunkZ - 1; cz <= chunkZ + 1; cz++) {
            // Centres lie inside their 16-wide chunk and horizontal radii stay under 3.0, so only
            // the adjacent chunks can reach the block.
            for (int cx = chunkX - 1; cx <= chunkX + 1; cx++) {
                for (int attempt = 0; attempt < attempts; attempt++) {
                    // An attempt is dropped only when its roll exceeds 0.96. Salts step by 17 per
                    // attempt, so the 733–745 range of one attempt never meets the next.
                    if (random01(cx, cz, 733 + saltOffset + attempt * 17) > 0.96) {
                        continue;
                    }

                    int centerX = cx * 16 + (int) Math.floor(random01(cx, cz, 735 + saltOffset + attempt * 17) * 16);
                    int centerZ = cz * 16 + (int) Math.floor(random01(cx, cz, 737 + saltOffset + attempt * 17) * 16);
                    // Shallow centres take 245 values, from -294 to -50; deep centres take 91,
                    // from -394 to -304.
                    int centerRangeY = Math.max(1, maxCenterY - minCenterY + 1);
                    int centerY = minCenterY + (int) Math.floor(random01(cx, cz, 739 + saltOffset + attempt * 17) * centerRangeY);
                    double radiusX = 1.45 + random01(cx, cz, 741 + saltOffset + attempt * 17) * 1.55;
                    double radiusY = 0.95 + random01(cx, cz, 743 + saltOffset + attempt * 17) * 1.10;
                    double radiusZ = 1.45 + random01(cx, cz, 745 + saltOffset + attempt * 17) * 1.55;
                    double dx = (x - centerX) / radiusX;
                    double dy = (y - centerY) / radiusY;
                    double dz = (z - centerZ) / radiusZ;
                    double distance = dx * dx + dy * dy + dz * dz;
                    if (distance > 1.0) {
                        continue;
                    }

                    // Noise keeps the pocket edges soft and uneven.
                    double pocket = 0.72
                        + normalizedNoise(x * 0.37 + attempt * 2.7, z * 0.37 + y * 0.19, 747 + saltOffset) * 0.20
                        + random01(x + y * 31, z - attempt * 13, 749 + saltOffset) * 0.18;
                    if (distance <= pocket) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Coal is far more common than iron. Besides the shallow coal check, it
    // forms blobs, flat lenses and tilted streaks between y = -48 and y = 14.
    private boolean isCoalOreAt(int x, int y, int z, int terrainHeight) {
        if (y > terrainHeight - 4 || y <= -398) {
            return false;
        }
        // The shallow check runs before the y > 16 cut-off, so it is not limited to that range.
        if (isShallowCoalOreAt(x, y, z, terrainHeight)) {
            return true;
        }
        // The tallest shape is a streak centred at 14. It reaches about 14 + 3.2 * 0.45 + 0.85 ≈
        // 16.3, so nothing above 16 can match.
        if (y > 16) {
            return false;
        }

        int chunkX = Math.floorDiv(x, 16);
        int chunkZ = Math.floorDiv(z, 16);
        for (int cz = chunkZ - 1; cz <= chunkZ + 1; cz++) {
            for (int cx = chunkX - 1; cx <= chunkX + 1; cx++) {
                for (int attempt = 0; attempt < 6; attempt++) {
                    if (random01(cx, cz, 951 + attempt * 23) > 0.70) {
                        continue;
                    }

                    int centerX = cx * 16 + (int) Math.floor(random01(cx, cz, 953 + attempt * 23) * 16);
                    int centerZ = cz * 16 + (int) Math.floor(random01(cx, cz, 955 + attempt * 23) * 16);
                    int centerRangeY = Math.max(1, 63);
                    int centerY = -48
                        + (int) Math.floor(random01(cx, cz, 957 + attempt * 23) * centerRangeY);

                    double shapeRoll = random01(cx, cz, 959 + attempt * 23);
                    final double distance;
                    // About 40% of attempts are round blobs, 35% flat lenses and 25% tilted
                    // streaks.
                    if (shapeRoll < 0.40) {
                        double radiusX = 1.15 + random01(cx, cz, 961 + attempt * 23) * 0.55;
                        double radiusY = 1.00 + random01(cx, cz, 963 + attempt * 23) * 0.45;
                        double radiusZ = 1.15 + random01(cx, cz, 965 + attempt * 23) * 0.55;
                        double dx = (x - centerX) / radiusX;
                        double dy = (y - centerY) / radiusY;
                        double dz = (z - centerZ) / radiusZ;
                        distance = dx * dx + dy * dy + dz * dz;
                    } else if (shapeRoll < 0.75) {
                        double radiusX = 1.75 + random01(cx, cz, 961 + attempt * 23) * 0.65;
                        double radiusY = 0.70 + random01(cx, cz, 963 + attempt * 23) * 0.22;
                        double radiusZ = 1.75 + random01(cx, cz, 965 + attempt * 23) * 0.65;
                        double dx = (x - centerX) / radiusX;
                        double dy = (y - centerY) / radiusY;
                        double dz = (z - centerZ) / radiusZ;
                        distance = dx * dx + dy * dy + dz * dz;
                    } else {
                        double angle = random01(cx, cz, 967 + attempt * 23) * Math.PI;
                        double cos = Math.cos(angle);
                        double sin = Math.sin(angle);
                        double along = (x - centerX) * cos + (z - centerZ) * sin;
                        double across = -(x - centerX) * sin + (z - centerZ) * cos;
                        // The streak follows a plane that rises 0.45 per block along its axis,
                        // with half-thicknesses of 0.95 across and 0.85 vertically.
                        double tilted = y - centerY - along * 0.45;
                        double du = along / (2.35 + random01(cx, cz, 961 + attempt * 23) * 0.85);
                        double dv = across / 0.95;
                        double dy = tilted / 0.85;
                        distance = du * du + dv * dv + dy * dy;
                    }
                    if (distance > 1.0) {
                        continue;
                    }

                    double pocket = 0.80
                        + normalizedNoise(x * 0.41 + attempt * 3.1, z * 0.41 + y * 0.23, 969) * 0.12
                        + random01(x + y * 29, z - attempt * 11, 971) * 0.08;
                    if (distance <= pocket) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
