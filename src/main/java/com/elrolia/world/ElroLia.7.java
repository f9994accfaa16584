package com.elrolia.world;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ElroLia {
    /**
     * Only the six face neighbours count; diagonal contact gives no support.
     */
    private static final int[][] LEAF_SUPPORT_DIRECTIONS = {
            {1, 0, 0},
            {-1, 0, 0},
            {0, 1, 0},
            {0, -1, 0},
            {0, 0, 1},
            {0, 0, -1}
    };
    // Horizontal neighbour offsets (x, z) used for water flow.
    private static final int[] WATER_FLOW_DIRECTION_X = {1, -1, 0, 0};
    private static final int[] WATER_FLOW_DIRECTION_Z = {0, 0, 1, -1};

    public enum Biome {
        PLAINS("PLAINS");

        private final String displayName;

        Biome(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

    private final long seed;
    private final ConcurrentHashMap<Long, Block> blockOverrides = new ConcurrentHashMap<>(150_000);
    // Dynamic water cells, stored as (y, bits) per x/z column.
    private volatile ConcurrentHashMap<Long, WaterCells> dynamicWaterCells = new ConcurrentHashMap<>(8_192);

    @FunctionalInterface
    public interface WaterCellVisitor {
        void visit(int x, int y, int z, int bits);
    }

    private volatile InstanceTerrainOverlay instanceTerrainOverlay = InstanceTerrainOverlay.inactive();

    private Block blockAtForTerrainMutation(int x, int y, int z) {
        if (y < -400 || y >= 64) {
            return Block.AIR;
        }
        final InstanceTerrainOverlay instance = instanceTerrainOverlay;
        if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
            final Block privateOverride = instance.blocks.get(blockKey(x, y, z));
            // An AIR override that holds dynamic water reads as WATER, so water flowing into a
            // removed block shows up.
            if (privateOverride == Block.AIR && dynamicWaterBitsAt(x, y, z) != -1) {
                return Block.WATER;
            }
            return privateOverride != null ? privateOverride : generatedBlockAtForTerrainMutation(x, y, z);
        }
        final Block override = blockOverrides.get(blockKey(x, y, z));
        if (override != null) {
            if (override == Block.AIR && dynamicWaterBitsAt(x, y, z) != -1) {
                return Block.WATER;
            }
            return override;
        }
        return generatedBlockAtForTerrainMutation(x, y, z);
    }

    private Block generatedBlockAt(int x, int y, int z) {
        return generatedBlockAt(x, y, z, true);
    }

    /**
     * Unlike generatedBlockAt, this has no caves, ores, surface materials or flowers. Everything
     * up to the terrain height is STONE or crater air.
     */
    private Block generatedBlockAtForTerrainMutation(int x, int y, int z) {
        if (y < -400 || y >= 64) {
            return Block.AIR;
        }
        final int terrainHeight = heightAtIndex(x, z);
        final MeteorCraterSample crater = meteorCraterSample(x, z);
        if (y <= terrainHeight) {
            if (isMeteorDestroyedBlock(x, y, z, terrainHeight, crater)) {
                return Block.AIR;
            }
            return Block.STONE;
        }
        final Block meteorDebrisBlock = meteorDebrisCandidateBlockAt(x, y, z, terrainHeight, crater);
        if (meteorDebrisBlock != Block.AIR) {
            return meteorDebrisBlock;
        }
        if (isWaterAt(x, y, z)) {
            return Block.WATER;
        }
        final Block treeBlock = treeBlockAt(x, y, z);
        if (treeBlock != Block.AIR) {
            return treeBlock;
        }
        final Block palmBlock = palmTreeBlockAt(x, y, z);
        if (palmBlock != Block.AIR) {
            return palmBlock;
        }
        return Block.AIR;
    }

    private Block generatedBlockAt(int x, int y, int z, boolean resolveMeteorDebrisConnectivity) {
        if (y < -400 || y >= 64) {
            return Block.AIR;
        }
        final int terrainHeight = heightAtIndex(x, z);
        final RiverSample river = riverSample(x, z);
        final MeteorCraterSample crater = meteorCraterSample(x, z);
        final boolean riverBank = river.water() > 0.01 || river.bank() > 0.08 || river.carve() > 0.18;
        if (y <= terrainHeight) {
            if (isMeteorDestroyedBlock(x, y, z, terrainHeight, crater)) {
                return Block.AIR;
            }
            // Caves are never carved under craters or in the spawn area.
            if (!crater.affected() && !isSpawnProtected(x, z) && isCaveAir(x, y, z, terrainHeight)) {
                return Block.AIR;
            }
            if (y == terrainHeight) {
                if (isSpawnPad(x, z)) {
                    return Block.STONE;
                }
                // This matches the 0.04 material threshold in MeteorCraterSample.affected, so
                // obsidian surfaces only occur in affected columns.
                if (crater.material() > 0.04) {
                    return Block.OBSIDIAN;
                }
                return riverBank ? Block.SAND : Block.GRASS;
            }
            // This covers the three blocks under the surface, from terrainHeight - 3 to
            // terrainHeight - 1.
            if (y >= terrainHeight - 3) {
                if (crater.material() > 0.12) {
                    return Block.OBSIDIAN;
                }
                return riverBank ? Block.SAND : Block.DIRT;
            }
            if (isIronOreAt(x, y, z, terrainHeight)) {
                return Block.IRON_ORE;
            }
            if (isCoalOreAt(x, y, z, terrainHeight)) {
                return Block.COAL_ORE;
            }
            return Block.STONE;
        }
        // Checks run in priority order: meteor debris, then water, then trees, then palms, then
        // flowers. The first non-AIR result wins.
        final Block meteorDebrisBlock = resolveMeteorDebrisConnectivity
                ? meteorDebrisBlockAt(x, y, z, terrainHeight, crater)
                : meteorDebrisCandidateBlockAt(x, y, z, terrainHeight, crater);
        if (meteorDebrisBlock != Block.AIR) {
            return meteorDebrisBlock;
        }
        if (isWaterAt(x, y, z)) {
            return Block.WATER;
        }
        final Block treeBlock = treeBlockAt(x, y, z);
        if (treeBlock != Block.AIR) {
            return treeBlock;
        }
        final Block palmBlock = palmTreeBlockAt(x, y, z);
        if (palmBlock != Block.AIR) {
            return palmBlock;
        }
        // Scattered flower patches just above the surface block.
        if (y == terrainHeight + 1) {
            final Block flower = generatedFlowerAt(x, z, terrainHeight, crater, riverBank);
            if (flower != Block.AIR) {
                return flower;
            }
        }
        return Block.AIR;
    }

    // Flower types generated in patches on grass.
    private static final Block[] FLOWER_TYPES =
            {Block.TULIP, Block.ROSE, Block.SUNFLOWER, Block.POPPY, Block.DATURA, Block.DAISY};
    private static final int FLOWER_PATCH_CELL_SIZE = 8;
    private static final float FLOWER_PATCH_CHANCE = 0.26f;
    private static final float FLOWER_COLUMN_CHANCE = 0.085f;
    // Chance that a column picks its own flower type instead of the patch's type.
    private static final float FLOWER_MIXED_TYPE_CHANCE = 0.18f;

    private Block generatedFlowerAt(final int x, final int z, final int terrainHeight,
                                    final MeteorCraterSample crater, final boolean riverBank) {
        if (riverBank || crater.affected() || isSpawnPad(x, z)) {
            return Block.AIR;
        }
        // floorDiv keeps negative coordinates in the right 8-block cell: x = -1 falls in cell -1,
        // not cell 0.
        final int patchHash = flowerHash(Math.floorDiv(x, FLOWER_PATCH_CELL_SIZE),
                Math.floorDiv(z, FLOWER_PATCH_CELL_SIZE));
        // A patch roll and then a column roll must both pass, so about 0.26 * 0.085, or roughly
        // 2.2%, of eligible columns get a flower.
        if (grassBladeRandom01(patchHash, 21) >= FLOWER_PATCH_CHANCE) {
            return Block.AIR;
        }
        final int columnHash = flowerHash(x, z);
        if (grassBladeRandom01(columnHash, 22) >= FLOWER_COLUMN_CHANCE) {
            return Block.AIR;
        }
        // Flowers grow only on grass.
        if (generatedBlockAt(x, terrainHeight, z, false) != Block.GRASS) {
            return Block.AIR;
        }
        // The per-column roll decides whether the type comes from the column or the patch.
        final int typeHash = grassBladeRandom01(columnHash, 23) < FLOWER_MIXED_TYPE_CHANCE
                ? columnHash : patchHash;
        // Salts 21 to 24 keep the four rolls on one hash independent. With a roll of 0.5, the
        // index is 0.5 * 6 = 3, which is POPPY.
        final int typeIndex = (int) (grassBladeRandom01(typeHash, 24) * FLOWER_TYPES.length);
        // The min keeps a roll of exactly 1.0 inside the array.
        return FLOWER_TYPES[Math.min(typeIndex, FLOWER_TYPES.length - 1)];
    }

    private int flowerHash(final int x, final int z) {
        // The cast binds before the multiply, so the 64-bit seed is folded to 32 bits first and
        // the product wraps as an int.
        final int seedMix = (int) (seed ^ (seed >>> 32)) * -1640531527;
        // Multiplication binds tighter than XOR, so each coordinate is scaled before it is mixed
        // in.
        return mixGrassBladeHash(seedMix ^ x * 73428767 ^ z * 438289);
    }

    // Surface water is either dynamic (dynamicWaterCells) or procedural river water.
    public boolean hasSurfaceWater(int x, int z) {
        if (dynamicWaterCells.containsKey(key(x, z))) {
            return true;
        }
        return hasProceduralSurfaceWater(x, z);
    }

    public static boolean isFallingWaterBits(final int bits) {
        // Bit value 8 marks falling water; the bits >= 0 test keeps the -1 "no water" result from
        // counting as falling.
        return bits >= 0 && (bits & 8) != 0;
    }

    public static boolean isSourceWaterBits(final int bits) {
        return bits == 0;
    }

    public static int waterLevelOfBits(final int bits) {
        return waterLevelOf(bits);
    }

    public int waterBitsAt(final int x, final int y, final int z) {
        if (y < -400 || y >= 64 || blockAt(x, y, z) != Block.WATER) {
            return -1;
        }
        final InstanceTerrainOverlay instance = instanceTerrainOverlay;
        if (instance.active && BossInstanceBoundary.containsBlockColumn(x, z)) {
            final int privateBits = dynamicWaterBitsAt(x, y, z);
            return privateBits != -1 ? privateBits : 0;
        }

        final int dynamicBits = dynamicWaterBitsAt(x, y, z);
        if (dynamicBits != -1) {
            return dynamicBits;
        }
        // Water without dynamic bits is reported as source water.
        return 0;
    }

    private int dynamicWaterBitsAt(final int x, final int y, final int z) {
        final WaterCells column = dynamicWaterCells.get(key(x, z));
        return column == null ? -1 : column.bitsAt(y);
    }

    public float waterCellHeightFraction(final int x, final int y, final int z, final int bits) {
        // Falling water and water with water directly above always fill the whole cell.
        if ((bits & 8) != 0) return 1.0f;
        // If the cell directly above this one is also water, this cell fills
        // the full grid cell.
        if (y + 1 < 64 && waterBitsAt(x, y + 1, z) != -1) return 1.0f;
        final int level = waterLevelOf(bits);
        // Level 0 gives 8/9, about 0.889 of a cell, and level 7 gives 1/9. A cell is 2 world units
        // tall, hence the * 2.0f used by callers.
        return (8 - level) / 9.0f;
    }

    public float waterCellTopYAt(final int x, final int y, final int z) {
        final int bits = waterBitsAt(x, y, z);
        if (bits == -1) return blockToWorld(y);
        return blockToWorld(y) + waterCellHeightFraction(x, y, z, bits) * 2.0f;
    }

    public float waterSurfaceYAt(final int x, final int z) {
        final int topY = topWaterCellYAt(x, z);
        // This fixed height is returned when the column has no water cell at all.
        if (topY == Integer.MIN_VALUE) return 9.777778f;
        return waterCellTopYAt(x, topY, z);
    }

    private int topWaterCellYAt(int x, int z) {
        final WaterCells column = dynamicWaterCells.get(key(x, z));
        final int dynamicTop = column == null ? Integer.MIN_VALUE : column.maxY();
        if (dynamicTop == Integer.MIN_VALUE && !hasProceduralSurfaceWater(x, z)) {
            return Integer.MIN_VALUE;
        }
        // Procedural water never lies above y = 4, so the scan starts at the higher of that and
        // the top dynamic cell.
        for (int y = Math.max(dynamicTop, 4); y >= -400; y--) {
            if (waterBitsAt(x, y, z) != -1) return y;
        }
        return Integer.MIN_VALUE;
    }

    public boolean waterInColumnRange(int x, int z, float minWorldY, float maxWorldY) {
        if (!hasSurfaceWater(x, z)) return false;
        final WaterCells column = dynamicWaterCells.get(key(x, z));
        final int columnTop = column == null ? 4 : Math.max(4, column.maxY());
        final int minWorldBlockY = Math.max(-400, worldToBlock(minWorldY));
        final int maxWorldBlockY = Math.min(columnTop, worldToBlock(maxWorldY));
        for (int y = maxWorldBlockY; y >= minWorldBlockY; y--) {
            final int bits = waterBitsAt(x, y, z);
            if (bits == -1) continue;
            // A cell counts when its water top reaches minWorldY, not merely when the block index
            // is in range.
            if (blockToWorld(y) + waterCellHeightFraction(x, y, z, bits) * 2.0f >= minWorldY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Horizontal surface flow direction of the water cell at the given block.
     *
     * @param outFlowXZ two-element array receiving the normalized (flowX, flowZ);
     *                  zeros when there is no water, the cell is falling water
     *                  or no horizontal flow exists
     * @return true when a horizontal surface flow exists at this cell
     */
    public boolean waterFlowAt(final int x, final int y, final int z, final float[] outFlowXZ) {
        // The output array is zeroed first, so every false return leaves zeros. It must hold at
        // least two elements.
        outFlowXZ[0] = 0.0f;
        outFlowXZ[1] = 0.0f;
        final int myBits = waterBitsAt(x, y, z);
        // No water here, or a falling water cell: no horizontal flow.
        if (myBits == -1 || (myBits & 8) != 0) {
            return false;
        }
        final int myLevel = waterLevelOfBits(myBits);
        float flowX = 0.0f;
        float flowZ = 0.0f;
        for (int i = 0; i < WATER_FLOW_DIRECTION_X.length; i++) {
            final int nx = x + WATER_FLOW_DIRECTION_X[i];
            final int nz = z + WATER_FLOW_DIRECTION_Z[i];
            final int neighbourBits = waterBitsAt(nx, y, nz);
            if (neighbourBits != -1) {
                // A falling neighbour counts as level 0, the same as a full source cell.
                final int nLevel = (neighbourBits & 8) != 0 ? 0 : waterLevelOfBits(neighbourBits);
                // Flow points toward neighbours with a higher level index.
                final int delta = nLevel - myLevel;
                flowX += WATER_FLOW_DIRECTION_X[i] * delta;
                flowZ += WATER_FLOW_DIRECTION_Z[i] * delta;
            } else if (canWaterFlowInto(nx, y, nz) && isWaterHoleBelow(nx, y, nz)) {
                // An open neighbour with a hole below pulls the flow toward it.
                final int drop = 8 - myLevel;
                flowX += WATER_FLOW_DIRECTION_X[i] * drop;
                flowZ += WATER_FLOW_DIRECTION_Z[i] * drop;
            }
        }
        final float lengthSquared = flowX * flowX + flowZ * flowZ;
        // Flows that cancel out or stay tiny report no flow and avoid normalising a near-zero
        // vector.
        if (lengthSquared < 0.0001f) {
            return false;
        }
        final float inverseLength = (float) (1.0 / Math.sqrt(lengthSquared));
        outFlowXZ[0] = flowX * inverseLength;
        outFlowXZ[1] = flowZ * inverseLength;
        return true;
    }

    public void forEachWaterCellInColumn(int x, int z, WaterCellVisitor visitor) {
        final WaterCells column = dynamicWaterCells.get(key(x, z));
        if (hasProceduralSurfaceWater(x, z)) {
            final int proceduralBottom = heightAtIndex(x, z) + 1;
            for (int y = 4; y >= proceduralBottom; y--) {
                // Cells that have a dynamic entry are skipped here so they are visited only once,
                // with their real bits. The blockAt check drops cells a block override has
                // replaced.
                if ((column == null || column.bitsAt(y) == -1)
                        && blockAt(x, y, z) == Block.WATER) {
                    visitor.visit(x, y, z, 0);
                }
            }
        }
        if (column == null) {
            return;
        }
        final short[] ys = column.ys();
        final byte[] bits = column.bits();
        // Dynamic cells are visited in reverse index order, after all procedural cells.
        for (int i = ys.length - 1; i >= 0; i--) {
            final int y = ys[i];
            if (blockAt(x, y, z) == Block.WATER) {
                visitor.visit(x, y, z, bits[i]);
            }
        }
    }

    private boolean hasProceduralSurfaceWater(final int x, final int z) {
        if (meteorCraterSample(x, z).affected()) {
            return false;
        }
        final int terrainHeight = heightAtIndex(x, z);
        // Procedural water only exists in columns whose terrain lies below the water line at y =
        // 4.
        if (terrainHeight >= 4) {
            return false;
        }
        final RiverSample river = riverSample(x, z);
        if (river.water() > 0.02) {
            return true;
        }
        // A deeply carved low column next to strong river water fills as well, so river edges do
        // not leave dry pits.
        if (terrainHeight <= 3 && river.carve() > 0.24) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    final RiverSample neighbor = riverSample(x + dx, z + dz);
                    if (neighbor.water() > 0.045
                            || (neighbor.carve() > 0.42 && heightAtIndex(x + dx, z + dz) < 4)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isWaterAt(int x, int y, int z) {
        if (dynamicWaterBitsAt(x, y, z) != -1) {
            return true;
        }
        // The y <= 4 limit matches the procedural water line used by the column scans.
        return hasProceduralSurfaceWater(x, z) && y <= 4;
    }

    public boolean isUnderwater(float worldX, float worldY, float worldZ) {
        final int x = worldToBlock(worldX);
        final int y = worldToBlock(worldY);
        final int z = worldToBlock(worldZ);
        final int bits = waterBitsAt(x, y, z);
        if (bits == -1) return false;
        return worldY < blockToWorld(y) + waterCellHeightFraction(x, y, z, bits) * 2.0f;
    }

    public int heightAtIndex(int x, int z) {
        int terrainHeight = generatedTerrainHeightAtIndex(x, z);
        // The crater reshapes the generated height first. The spawn mound is applied last and
        // overrides both.
        terrainHeight = meteorCraterHeightAt(x, z, terrainHeight);
        if (isSpawnMound(x, z)) {
            return spawnMoundHeightAt(x, z, terrainHeight);
        }
        return terrainHeight;
    }

    private int meteorCraterHeightAt(int x, int z, int naturalHeight) {
        final MeteorCraterSample crater = meteorCraterSample(x, z);
        if (!crater.affected()) return naturalHeight;
        // Roughness is blended in over a radial ramp, so the crater centre
        // stays flat.
        final double distance = distanceToMeteorCenter(x, z);
        // The blend runs from 0 at distance 30 to 1 at distance 50, so at distance 40 the input is
        // 0.5.
        final double flatBlend = smoothstep((distance - 30.0) / 20.0);
        final double roughness = noise(x * 0.060, z * 0.060, 641) * 0.85 * flatBlend;
        double height = naturalHeight - crater.bowl() * (17.0 + roughness);
        height += crater.rim() * 5.5;
        // Towards the centre the height blends to a fixed floor level.
        height = lerp(-9.0, height, flatBlend);
        return clamp((int) Math.round(height), -396, 54);
    }

    private int generatedTerrainHeightAtIndex(int x, int z) {
        final RiverSample river = riverSample(x, z);
        double height = plainHeight(x, z);
        final double riverBed = 0.5499999999999998 - river.water() * 10.8 + noise(x * 0.031, z * 0.031, 71) * 0.32;
        height = lerp(height, riverBed, river.carve());
        height += river.bank() * (0.25 + normalizedNoise(x * 0.012, z * 0.012, 78) * 0.45);
        // Dry land never drops below height 1. Only columns carrying river water may reach down to
        // -10.
        final int minimumHeight = river.water() > 0.02 ? -10 : 1;
        return clamp((int) Math.round(height), minimumHeight, 54);
    }

    public float eyeHeightAt(float worldX, float worldZ) {
        return surfaceYAt(worldX, worldZ) + 3.315f;
    }

    public float walkEyeHeightAt(float worldX, float worldZ) {
        final int x = worldToBlock(worldX);
        final int z = worldToBlock(worldZ);
        return blockTopToWorld(walkGroundHeightAtIndex(x, z)) + 3.315f;
    }

    public float walkEyeHeightAtOrBelow(float worldX, float worldZ, float maxEyeY) {
        return columnWalkEyeHeightAtOrBelow(worldX, worldZ, maxEyeY);
    }

    public float columnWalkEyeHeightAtOrBelow(float worldX, float worldZ, float maxEyeY) {
        final int x = worldToBlock(worldX);
        final int z = worldToBlock(worldZ);
        // Subtracting the eye offset and halving turns the eye limit into block units: a maxEyeY
        // of 23.315 gives 10.0.
        return blockTopToWorld(walkGroundHeightAtIndexAtOrBelow(x, z, (maxEyeY - 3.315f) / 2.0f))
                + 3.315f;
    }

    public float surfaceYAt(float worldX, float worldZ) {
        final int x = worldToBlock(worldX);
        final int z = worldToBlock(worldZ);
        return blockTopToWorld(heightAtIndex(x, z));
    }

    public Biome biomeAt(float worldX, float worldZ) {
        return Biome.PLAINS;
    }

    /**
     * Breadth-first search through face-connected leaves, at most 4 steps away and inside a
     * 4-block Chebyshev box. It succeeds on the first wood block that is itself anchored.
     */
    private boolean hasConnectedWoodSupport(int leafX, int leafY, int leafZ) {
        final ArrayDeque<LeafSearchNode> queue = new ArrayDeque<>();
        final HashSet<Long> visited = new HashSet<>();
        queue.add(new LeafSearchNode(leafX, leafY, leafZ, 0));
        visited.add(blockKey(leafX, leafY, leafZ));

        while (!queue.isEmpty()) {
            final LeafSearchNode node = queue.removeFirst();
            for (int[] direction : LEAF_SUPPORT_DIRECTIONS) {
                final int x = node.x() + direction[0];
                final int y = node.y() + direction[1];
                final int z = node.z() + direction[2];
                if (y < -400 || y >= 64 || !withinLeafSupportRadius(leafX, leafY, leafZ, x, y, z)) {
                    continue;
                }
                final Block block = blockAt(x, y, z);
                if (block.isWood() && isAnchoredWood(x, y, z)) {
                    return true;
                }
                if (block.isLeaves() && node.distance() < 4) {
                    final long key = blockKey(x, y, z);
                    // The visited set stops leaves from being queued twice in dense canopies.
                    if (visited.add(key)) {
                        queue.addLast(new LeafSearchNode(x, y, z, node.distance() + 1));
                    }
                }
            }
        }
        return false;
    }

    /**
     * Wood counts as anchored when some wood reachable within 10 steps, inside a 10-block box,
     * rests on a solid block that is neither wood nor leaves. The start block is tested first.
     */
    private boolean isAnchoredWood(int woodX, int woodY, int woodZ) {
        // Trunk support searches a larger envelope than leaf support.
        final ArrayDeque<LeafSearchNode> queue = new ArrayDeque<>();
        final HashSet<Long> visited = new HashSet<>();
        queue.add(new LeafSearchNode(woodX, woodY, woodZ, 0));
        visited.add(blockKey(woodX, woodY, woodZ));

        while (!queue.isEmpty()) {
            final LeafSearchNode node = queue.removeFirst();
            final Block below = blockAt(node.x(), node.y() - 1, node.z());
            if (below.isSolid() && !below.isWood() && !below.isLeaves()) {
                return true;
            }
            // Nodes at the step limit are still checked for ground below but are not expanded
            // further.
            if (node.distance() >= 10) continue;

            for (int[] direction : LEAF_SUPPORT_DIRECTIONS) {
                final int x = node.x() + direction[0];
                final int y = node.y() + direction[1];
                final int z = node.z() + direction[2];
                if (y < -400 || y >= 64 || !withinWoodAnchorRadius(woodX, woodY, woodZ, x, y, z)) {
                    continue;
                }
                if (blockAt(x, y, z).isWood()) {
                    final long key = blockKey(x, y, z);
                    if (visited.add(key)) {
                        queue.addLast(new LeafSearchNode(x, y, z, node.distance() + 1));
                    }
                }
            }
        }
        return false;
    }

    private static boolean withinLeafSupportRadius(int leafX, int leafY, int leafZ, int x, int y, int z) {
        return Math.max(Math.max(Math.abs(x - leafX), Math.abs(y - leafY)), Math.abs(z - leafZ)) <= 4;
    }

    private static boolean withinWoodAnchorRadius(int woodX, int woodY, int woodZ, int x, int y, int z) {
        return Math.max(Math.max(Math.abs(x - woodX), Math.abs(y - woodY)), Math.abs(z - woodZ)) <= 10;
    }

    private record LeafSearchNode(int x, int y, int z, int distance) {
    }

    private record RiverSample(double water, double carve, double bank) {
    }

    private record MeteorCraterSample(double bowl, double rim, double material) {
        private static final MeteorCraterSample NONE = new MeteorCraterSample(0.0, 0.0, 0.0);

        /**
         * These thresholds decide whether crater rules replace caves, procedural water and flowers
         * in a column.
         */
        private boolean affected() {
            return bowl > 0.001 || rim > 0.001 || material > 0.04;
        }
    }

    private record InstanceTerrainOverlay(
            boolean active,
            long revision,
            Map<Long, Block> blocks,
            Map<Long, LadderFacing> ladderFacings,
            Set<Long> campfireCells
    ) {
        private static InstanceTerrainOverlay inactive() {
            // Empty immutable collections, so lookups on an inactive overlay always miss.
            return new InstanceTerrainOverlay(false, 0L, Map.of(), Map.of(), Set.of());
        }
    }
}
