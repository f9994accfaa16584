package com.elrolia.world;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ElroLia {

    private final ConcurrentHashMap<Long, Block> blockOverrides = new ConcurrentHashMap<>(150_000);
    // Override keys grouped by chunk.
    private final ConcurrentHashMap<Long, Set<Long>> blockOverrideKeysByChunk =
            new ConcurrentHashMap<>(4_096);
    private final Set<Long> campfireCells = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<Long, WalkGroundCacheEntry> walkGroundHeightCache =
            new ConcurrentHashMap<>(16_384);
    private final ConcurrentHashMap<Long, MeteorDebrisConnection> meteorDebrisGroundConnectionCache =
            new ConcurrentHashMap<>();
    private volatile InstanceTerrainOverlay instanceTerrainOverlay = InstanceTerrainOverlay.inactive();
    private final long seed;

    private float smoothSurfaceYAt(float worldX, float worldZ, float maxGroundY) {
        // Grid samples are spaced 2 world units apart.
        float gx = worldX / 2.0F - 0.5F;
        float gz = worldZ / 2.0F - 0.5F;
        int x0 = (int) Math.floor(gx);
        int z0 = (int) Math.floor(gz);
        float tx = smoothstep(gx - x0);
        float tz = smoothstep(gz - z0);

        // maxGroundY is in world units and the ground lookups are in block units, hence the
        // halving.
        float maxBlockGroundY = maxGroundY / 2.0F;
        float h00 = blockTopToWorld(walkGroundHeightAtIndexAtOrBelow(x0, z0, maxBlockGroundY));
        float h10 = blockTopToWorld(walkGroundHeightAtIndexAtOrBelow(x0 + 1, z0, maxBlockGroundY));
        float h01 = blockTopToWorld(walkGroundHeightAtIndexAtOrBelow(x0, z0 + 1, maxBlockGroundY));
        float h11 = blockTopToWorld(walkGroundHeightAtIndexAtOrBelow(x0 + 1, z0 + 1, maxBlockGroundY));
        float minHeight = Math.min(Math.min(h00, h10), Math.min(h01, h11));
        float maxHeight = Math.max(Math.max(h00, h10), Math.max(h01, h11));
        // 4.4 is in world units, about two blocks of height difference across the four samples.
        if (maxHeight - minHeight > 4.4F || nearCaveOpening(x0, z0)) {
            // Terrain/cave boundaries are cliffs: take the nearest sample instead of
            // blending a bridge over the drop.
            if (tx < 0.5F) {
                return tz < 0.5F ? h00 : h01;
            }
            return tz < 0.5F ? h10 : h11;
        }

        float hx0 = lerp(h00, h10, tx);
        float hx1 = lerp(h01, h11, tx);
        return lerp(hx0, hx1, tz);
    }

    public int walkGroundBlockYAtOrBelow(int x, int z, int maxBlockY) {
        return walkGroundHeightAtIndexAtOrBelow(x, z, maxBlockY);
    }

    private int walkGroundHeightAtIndex(int x, int z) {
        // Starts at 63 because the world has no blocks at y >= 64.
        return cachedWalkGroundHeightAtOrBelow(x, z, 63, heightAtIndex(x, z));
    }

    private int walkGroundHeightAtIndexAtOrBelow(int x, int z, float maxGroundY) {
        int startY = Math.min(63, (int) Math.floor(maxGroundY));
        // Starts below the world floor skip the scan and return the floor itself.
        if (startY < -400) {
            return -400;
        }
        return cachedWalkGroundHeightAtOrBelow(x, z, startY, -400);
    }

    /**
     * The key includes startY, so each start height is cached separately. An entry stays valid
     * until a block override in this column bumps its version. Fallback results are cached too.
     */
    private int cachedWalkGroundHeightAtOrBelow(int x, int z, int startY, int fallbackY) {
        long cacheKey = blockKey(x, startY, z);
        long columnVersion = walkGroundColumnVersion(x, z);
        WalkGroundCacheEntry cached = walkGroundHeightCache.get(cacheKey);
        if (cached != null && cached.columnVersion() == columnVersion) {
            return cached.groundY();
        }

        // Scans downward and returns the first solid block with non-solid space above, so a
        // ceiling above startY is never seen.
        for (int y = startY; y >= -400; y--) {
            if (blockAt(x, y, z).isSolid() && isWalkableSpaceAbove(x, y, z)) {
                walkGroundHeightCache.put(cacheKey, new WalkGroundCacheEntry(columnVersion, y));
                return y;
            }
        }

        walkGroundHeightCache.put(cacheKey, new WalkGroundCacheEntry(columnVersion, fallbackY));
        return fallbackY;
    }

    private boolean isWalkableSpaceAbove(int x, int y, int z) {
        return !blockAt(x, y + 1, z).isSolid();
    }

    private double plainHeight(int x, int z) {
        double warpScale = 132.0;
        double warpX = domainWarpX(x, z, 11, warpScale);
        double warpZ = domainWarpZ(x, z, 17, warpScale);
        double sx = x + warpX;
        double sz = z + warpZ;

        // Layered meadow hills instead of a perfectly flat table.
        double broadRoll = fbm(sx * 0.0028, sz * 0.0028, 23, 4) * 3.1;
        double meadowRoll = fbm((x - warpZ * 0.38) * 0.0085, (z + warpX * 0.38) * 0.0085, 31, 3) * 1.35;
        double knollNoise = normalizedFbm((x + warpX * 0.22) * 0.016, (z + warpZ * 0.22) * 0.016, 43, 3);
        double swaleNoise = normalizedFbm((x - warpX * 0.16) * 0.011, (z - warpZ * 0.16) * 0.011, 47, 3);
        double knolls = smoothstep((knollNoise - 0.56) / 0.28) * 1.7;
        double swales = smoothstep((0.38 - swaleNoise) / 0.25) * 1.15;
        double hillMask = smoothstep((normalizedFbm(sx * 0.00145, sz * 0.00145, 53, 4) - 0.62) / 0.16);
        double hillShape = normalizedFbm((x - warpZ * 0.28) * 0.0042, (z + warpX * 0.28) * 0.0042, 59, 4);
        double rareHills = hillMask * (3.0 + hillShape * 9.5);
        // Sums to roughly 0 to 31 above the 6.7 base: the roll terms are signed, swales only
        // subtract, and rareHills adds 3.0 to 12.5 scaled by hillMask.
        double fineBreakup = noise((x + warpX * 0.18) * 0.036, (z + warpZ * 0.18) * 0.036, 37) * 0.28;

        return 6.7 + broadRoll + meadowRoll + knolls + rareHills - swales + fineBreakup;
    }

    private RiverSample riverSample(int x, int z) {
        double centerX = -300.0 + riverMeander(z);
        // Distance from the meandering river centerline.
        double distance = Math.abs(x - centerX);
        double widthNoise = normalizedFbm(z * 0.0038 + 9.7, x * 0.0007, 173, 3);
        // Width ranges from 120 to 168. Strength can reach about 1.04, so the samples below can
        // exceed 1 before clamping.
        double width = 120.0 + widthNoise * 48.0;
        double strength = 0.92 + normalizedNoise(z * 0.0025, 0.071, 179) * 0.12;

        return riverFromDistance(distance, width, strength);
    }

    private double riverMeander(int z) {
        // At z = 0 this factor is zero, so the centerline is pinned at x = -300 there. The meander
        // grows as |z| increases.
        double spawnAnchor = smoothstep(Math.abs(z) / 220.0);
        // The phases depend only on the seed, so the river's shape is fixed for each world.
        double phaseA = random01(0, 0, 181) * 7000.0;
        double phaseB = random01(0, 0, 191) * 7000.0;
        double broad = Math.sin((z + phaseA) * 0.0048) * 22.0;
        double local = Math.sin((z + phaseB) * 0.0115) * 9.0;
        double wander = noise(z * 0.0055, 0.37, 197) * 13.0;
        return (broad + local + wander) * spawnAnchor;
    }

    /**
     * For width 120: water begins to fade at distance 98.4 over 33.6, the carved bed begins to
     * fade at 132 over 62.4, and the bank ridge peaks at 165.6 and falls to zero 50.4 either side.
     * The max(0.001) guards stop a zero width from dividing by zero.
     */
    private static RiverSample riverFromDistance(double distance, double width, double strength) {
        double waterHalfWidth = width * 0.82;
        double bedHalfWidth = width * 1.10;
        double bankCenter = width * 1.38;

        double water = (1.0 - smoothstep((distance - waterHalfWidth) / Math.max(0.001, width * 0.28))) * strength;
        double carve = (1.0 - smoothstep((distance - bedHalfWidth) / Math.max(0.001, width * 0.52))) * strength;
        double bank = Math.max(0.0, 1.0 - Math.abs(distance - bankCenter) / Math.max(0.001, width * 0.42)) * strength;

        return new RiverSample(
                clamp(water, 0.0, 1.0),
                clamp(carve, 0.0, 1.0),
                clamp(bank, 0.0, 1.0)
        );
    }

    private double domainWarpX(int x, int z, int salt, double scale) {
        return fbm(x * 0.0022, z * 0.0022, salt, 3) * scale;
    }

    private double domainWarpZ(int x, int z, int salt, double scale) {
        return fbm((x + 6000.0) * 0.0022, (z - 4000.0) * 0.0022, salt, 3) * scale;
    }

    /**
     * Each octave halves the amplitude, and the sum is divided by the total amplitude, so the
     * result stays in the same [-1, 1] range as noise(). For 3 octaves the divisor is 0.5 + 0.25 +
     * 0.125 = 0.875. Zero octaves returns 0.
     */
    private double fbm(double x, double z, int salt, int octaves) {
        double total = 0.0;
        double amp = 0.5;
        double freq = 1.0;
        double norm = 0.0;
        for (int i = 0; i < octaves; i++) {
            total += noise(x * freq, z * freq, salt + i * 31) * amp;
            norm += amp;
            amp *= 0.5;
            freq *= 2.03;
        }
        return total / Math.max(0.001, norm);
    }

    private double normalizedFbm(double x, double z, int salt, int octaves) {
        return clamp(fbm(x, z, salt, octaves) * 0.5 + 0.5, 0.0, 1.0);
    }

    private double normalizedNoise(double x, double z, int salt) {
        return noise(x, z, salt) * 0.5 + 0.5;
    }

    private double noise(double x, double z, int salt) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double tx = smoothstep(x - x0);
        double tz = smoothstep(z - z0);

        double h00 = randomSigned(x0, z0, salt);
        double h10 = randomSigned(x0 + 1, z0, salt);
        double h01 = randomSigned(x0, z0 + 1, salt);
        double h11 = randomSigned(x0 + 1, z0 + 1, salt);

        double hx0 = lerp(h00, h10, tx);
        double hx1 = lerp(h01, h11, tx);
        return lerp(hx0, hx1, tz);
    }

    private double randomSigned(int x, int z, int salt) {
        return random01(x, z, salt) * 2.0 - 1.0;
    }

    /**
     * Same seed, x, z and salt always give the same value, so terrain is reproducible. The shifts
     * and multiplies mix the inputs so neighboring cells get unrelated values.
     */
    private double random01(int x, int z, int salt) {
        long value = seed;
        value ^= x * 0x9E3779B97F4A7C15L;
        value ^= z * 0xBF58476D1CE4E5B9L;
        value ^= salt * 0x94D049BB133111EBL;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        value ^= (value >>> 31);

        // The top 53 bits fill a double's mantissa, so the result lies in [0, 1) and never reaches
        // 1.0.
        return (value >>> 11) / (double) (1L << 53);
    }

    private double seedOffset(int salt) {
        return (random01(0, 0, salt) - 0.5) * 2000.0;
    }

    private MeteorCraterSample meteorCraterSample(int x, int z) {
        double dx = x - 0;
        double dz = z - -300;
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Beyond 160 no crater term can matter, so the noise lookups are skipped.
        if (distance > 160.0) {
            return MeteorCraterSample.NONE;
        }

        double edgeWarp = noise(x * 0.035, z * 0.035, 637) * 4.5 + noise(x * 0.092, z * 0.092, 639) * 1.8;
        double warpedDistance = Math.max(0.0, distance + edgeWarp);

        double bowl = 1.0 - smoothstep(warpedDistance / 116.0);
        double rimCenter = 118.0;
        double rimDistance = Math.abs(warpedDistance - rimCenter);
        double rim = Math.max(0.0, 1.0 - smoothstep(rimDistance / 13.5));
        // This suppresses the rim inside the bowl, so it only rises near the crater edge.
        rim *= smoothstep((warpedDistance - 81.19999999999999) / 16.0);

        double outerFalloff = 1.0 - smoothstep((warpedDistance - 95.11999999999999) / Math.max(1.0, 56.88000000000001));
        double redFleck = normalizedNoise(x * 0.14, z * 0.14, 643) * 0.24;
        double material = clamp(Math.max(bowl, rim * 0.95) + outerFalloff * 0.45 + redFleck - 0.10, 0.0, 1.0);
        return new MeteorCraterSample(bowl, rim, material);
    }

    private boolean isMeteorDestroyedBlock(int x, int y, int z, int terrainHeight, MeteorCraterSample crater) {
        // Only the top four blocks of a column, from terrainHeight - 3 up to terrainHeight, can be
        // blasted out.
        if (!crater.affected() || y > terrainHeight || y < terrainHeight - 3) {
            return false;
        }

        // Each 5x5 cell holds at most one pocket. Its center lies inside the cell, its radius is
        // 1.05 to about 3.9, and its depth is 1 to 4.
        int cellSize = 5;
        int cellX = Math.floorDiv(x, cellSize);
        int cellZ = Math.floorDiv(z, cellSize);
        double damageChance = 0.08 + crater.bowl() * 0.24 + crater.rim() * 0.12 + crater.material() * 0.06;
        if (random01(cellX, cellZ, 651) > damageChance) {
            return false;
        }

        double craterCenterBias = 1.0 - smoothstep((distanceToMeteorCenter(x, z) - 10.0) / 38.0);
        int pocketCenterX = cellX * cellSize + (int) Math.floor(random01(cellX, cellZ, 653) * cellSize);
        int pocketCenterZ = cellZ * cellSize + (int) Math.floor(random01(cellX, cellZ, 655) * cellSize);
        double radius = 1.05 + random01(cellX, cellZ, 657) * 2.15 + craterCenterBias * 0.70;
        int depth = 1 + (int) Math.floor(random01(cellX, cellZ, 659) * 3.0 + craterCenterBias);

        double dx = x - pocketCenterX;
        double dz = z - pocketCenterZ;
        return dx * dx + dz * dz <= radius * radius && y >= terrainHeight - depth;
    }

    /**
     * Debris is shown only if it links to solid terrain. The result is cached per block and
     * recomputed when nearby overrides change the epoch.
     */
    private Block meteorDebrisBlockAt(int x, int y, int z, int terrainHeight, MeteorCraterSample crater) {
        Block candidate = meteorDebrisCandidateBlockAt(x, y, z, terrainHeight, crater);
        if (candidate == Block.AIR) {
            return Block.AIR;
        }
        long key = blockKey(x, y, z);
        long epoch = meteorDebrisLocalTopologyEpoch(x, z);
        MeteorDebrisConnection connection = meteorDebrisGroundConnectionCache.get(key);
        if (connection == null || connection.epoch() != epoch) {
            connection = new MeteorDebrisConnection(meteorDebrisConnectsToTerrain(x, y, z), epoch);
            meteorDebrisGroundConnectionCache.put(key, connection);
        }
        return connection.grounded() ? candidate : Block.AIR;
    }

    private Block meteorDebrisCandidateBlockAt(int x, int y, int z, int terrainHeight, MeteorCraterSample crater) {
        // Debris sits 1 to 3 blocks above the ground and never on surface water.
        if (y <= terrainHeight || y > terrainHeight + 3 || hasProceduralSurfaceWater(x, z)) {
            return Block.AIR;
        }

        double distance = distanceToMeteorCenter(x, z);
        if (distance > 212.0) {
            return Block.AIR;
        }

        double field = 1.0 - smoothstep((distance - 32.480000000000004) / Math.max(1.0, 179.51999999999998));
        if (field <= 0.0) {
            return Block.AIR;
        }

        int cellSize = 6;
        int cellX = Math.floorDiv(x, cellSize);
        int cellZ = Math.floorDiv(z, cellSize);
        double chance = 0.05 + field * 0.28 + crater.material() * 0.10;
        if (random01(cellX, cellZ, 671) > chance) {
            return Block.AIR;
        }

        int centerX = cellX * cellSize + (int) Math.floor(random01(cellX, cellZ, 673) * cellSize);
        int centerZ = cellZ * cellSize + (int) Math.floor(random01(cellX, cellZ, 675) * cellSize);
        double radius = 0.90 + random01(cellX, cellZ, 677) * (1.25 + field * 1.10);
        double dx = x - centerX;
        double dz = z - centerZ;
        if (dx * dx + dz * dz > radius * radius) {
            return Block.AIR;
        }

        // The height is at most 1 + floor(0.999 * 2.9) = 3, matching the terrainHeight + 3 cap
        // above.
        int height = 1 + (int) Math.floor(random01(cellX, cellZ, 679) * (1.3 + field * 1.6));
        if (y > terrainHeight + height) {
            return Block.AIR;
        }

        double obsidianChance = 0.46 + crater.material() * 0.30 + field * 0.12;
        // The choice is salted by y, so each block in a stack picks stone or obsidian on its own.
        return random01(x, z, y + 681) < obsidianChance ? Block.OBSIDIAN : Block.STONE;
    }

    private boolean meteorDebrisConnectsToTerrain(int startX, int startY, int startZ) {
        // Bounded flood fill through neighboring debris candidates, looking for one that
        // touches solid terrain.
        ArrayDeque<Long> pending = new ArrayDeque<>();
        HashSet<Long> visited = new HashSet<>();
        long startKey = blockKey(startX, startY, startZ);
        pending.add(startKey);
        visited.add(startKey);
        int inspected = 0;
        // The search stops after 160 inspections. Debris that hits the limit, or stays inside the
        // ±8 cube around the start, is treated as floating.
        while (!pending.isEmpty() && inspected < 160) {
            inspected++;
            long key = pending.removeFirst();
            int x = unpackBlockKeyX(key);
            int y = unpackBlockKeyY(key);
            int z = unpackBlockKeyZ(key);
            if (meteorDebrisTouchesTerrain(x, y, z)) {
                return true;
            }
            for (int[] direction : BLOCK_FACE_DIRECTIONS) {
                int nx = x + direction[0];
                int ny = y + direction[1];
                int nz = z + direction[2];
                if (ny < -400 || ny >= 64
                        || Math.abs(nx - startX) > 8 || Math.abs(ny - startY) > 8
                        || Math.abs(nz - startZ) > 8) {
                    continue;
                }
                long neighborKey = blockKey(nx, ny, nz);
                if (visited.contains(neighborKey)) {
                    continue;
                }
                int neighborTerrainHeight = heightAtIndex(nx, nz);
                MeteorCraterSample neighborCrater = meteorCraterSample(nx, nz);
                if (meteorDebrisCandidateBlockAt(nx, ny, nz, neighborTerrainHeight, neighborCrater) == Block.AIR) {
                    continue;
                }
                // Marking a block visited when it is queued keeps it from being queued twice
                // through different faces.
                visited.add(neighborKey);
                pending.add(neighborKey);
            }
        }
        return false;
    }

    private boolean meteorDebrisTouchesTerrain(int x, int y, int z) {
        for (int[] direction : BLOCK_FACE_DIRECTIONS) {
            int nx = x + direction[0];
            int ny = y + direction[1];
            int nz = z + direction[2];
            if (isSolidTerrainSupportBlock(nx, ny, nz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Debris never counts as support here, so two touching debris blocks are grounded only through
     * the flood fill.
     */
    private boolean isSolidTerrainSupportBlock(int x, int y, int z) {
        if (y < -400 || y >= 64) {
            return false;
        }
        // The overlay is read once, so the active flag and the block map come from the same
        // overlay snapshot.
        InstanceTerrainOverlay instance = instanceTerrainOverlay;
        Block override;
        Block privateOverride;
        // Inside an active instance, world overrides are ignored for this column.
        if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
            // Inside an active instance, its private overrides are the surface.
            privateOverride = instance.blocks.get(blockKey(x, y, z));
            if (privateOverride != null) {
                return privateOverride.isSolid();
            }
        } else {
            override = blockOverrides.get(blockKey(x, y, z));
            if (override != null) {
                return override.isSolid();
            }
        }

        int terrainHeight = heightAtIndex(x, z);
        if (y > terrainHeight) {
            return false;
        }
        MeteorCraterSample crater = meteorCraterSample(x, z);
        if (isMeteorDestroyedBlock(x, y, z, terrainHeight, crater)) {
            return false;
        }
        // Caves are not carved under the crater or in spawn-protected columns.
        if (!crater.affected() && !isSpawnProtected(x, z) && isCaveAir(x, y, z, terrainHeight)) {
            return false;
        }
        return true;
    }

    private void putBlockOverride(int x, int y, int z, Block block) {
        long key = blockKey(x, y, z);
        // Returning early here avoids bumping versions, which would invalidate walk and debris
        // caches for nothing.
        if (blockOverrides.get(key) == block) {
            return;
        }
        // The override map holds only differences from generated terrain. Setting a block back to
        // its generated value deletes the override.
        if (block == generatedBlockAt(x, y, z)) {
            removeBlockOverride(key, x, y, z);
            return;
        }
        blockOverrides.put(key, block);
        trackCampfireCell(key, block);
        blockOverrideKeysByChunk.computeIfAbsent(chunkKeyForBlock(x, z), ignored -> ConcurrentHashMap.newKeySet(256)).add(key);
        // The versions are bumped after the map and its indexes are updated, so a cache rebuilt
        // after a bump sees the new block.
        bumpWalkGroundColumnVersion(x, z);
        bumpMeteorDebrisTopologyVersionNear(x, y, z);
        bumpChunkContentVersionForBlock(x, z);
    }

    /**
     * This keeps campfireCells equal to the set of override keys that hold a campfire.
     */
    private void trackCampfireCell(long key, Block block) {
        if (block == Block.CAMPFIRE) {
            campfireCells.add(key);
        } else {
            campfireCells.remove(key);
        }
    }

    private void putBlockOverrideReplacingObserved(int x, int y, int z, Block observedBlock, Block block) {
        putBlockOverrideReplacingObserved(x, y, z, observedBlock, block, true);
    }

    private void putBlockOverrideReplacingObserved(
            int x, int y, int z, Block observedBlock, Block block, boolean bumpMeteorDebrisTopology) {
        // observedBlock is the caller's read of the current block. Without an existing override,
        // the new one is stored without comparing it to the generated block.
        if (observedBlock == block) {
            return;
        }
        long key = blockKey(x, y, z);
        if (blockOverrides.containsKey(key)) {
            // An override already exists here: use the full operation, which also drops an
            // override that matches the generated block.
            putBlockOverride(x, y, z, block);
            return;
        }
        blockOverrides.put(key, block);
        trackCampfireCell(key, block);
        blockOverrideKeysByChunk.computeIfAbsent(chunkKeyForBlock(x, z), ignored -> ConcurrentHashMap.newKeySet(256)).add(key);
        bumpWalkGroundColumnVersion(x, z);
        // When this is false, cached debris grounding near the block stays valid.
        if (bumpMeteorDebrisTopology) {
            bumpMeteorDebrisTopologyVersionNear(x, y, z);
        }
        bumpChunkContentVersionForBlock(x, z);
    }

    private static final int[][] BLOCK_FACE_DIRECTIONS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private record RiverSample(double water, double carve, double bank) {
    }

    private record MeteorCraterSample(double bowl, double rim, double material) {
        private static final MeteorCraterSample NONE = new MeteorCraterSample(0.0, 0.0, 0.0);

        private boolean affected() {
            return bowl > 0.001 || rim > 0.001 || material > 0.04;
        }
    }

    private record MeteorDebrisConnection(boolean grounded, long epoch) {
    }

    // Walk-ground height found from a start height in a column; valid while the column version matches.
    private record WalkGroundCacheEntry(long columnVersion, int groundY) {
    }

    private record InstanceTerrainOverlay(
            boolean active,
            long revision,
            Map<Long, Block> blocks,
            Map<Long, LadderFacing> ladderFacings,
            Set<Long> campfireCells) {
        /**
         * An inactive overlay carries empty immutable maps, so readers need no null checks.
         */
        private static InstanceTerrainOverlay inactive() {
            return new InstanceTerrainOverlay(false, 0L, Map.of(), Map.of(), Set.of());
        }
    }
}
