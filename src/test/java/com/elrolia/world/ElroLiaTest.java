/*
 * Checks the ElroLia world model. Generated terrain repeats for a seed, and placed and removed
 * blocks read back, including over generated ground. Spawn protection refuses plain edits, water
 * ticks fall, spread and dry up, and leaf decay removes only leaves cut off from wood. The water
 * and leaf helpers call the world's tick and decay methods directly, so each test controls how
 * many updates run and at what time.
 */
package com.elrolia.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrolia.world.ElroLia.Block;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ElroLiaTest {
    // Well outside spawn protection; y 50+ is open sky, so the tests build their own structures there.
    private static final int X = 40;
    private static final int Z = 40;
    private static final int Y = 50;

    /**
     * Samples a 17 by 17 grid of columns 12 apart from -96 to 96, at every second y from -30 to
     * 40. That gives 36 heights and 10,404 blocks in a fixed order, so list equality compares the
     * same cells.
     */
    private static List<Block> sampleTerrain(ElroLia world) {
        List<Block> blocks = new ArrayList<>();
        for (int x = -96; x <= 96; x += 12) {
            for (int z = -96; z <= 96; z += 12) {
                for (int y = -30; y <= 40; y += 2) {
                    blocks.add(world.blockAt(x, y, z));
                }
            }
        }
        return blocks;
    }

    @Test
    void terrainIsDeterministicPerSeed() {
        // Two worlds from seed 12345 agree on every sampled block, while the other seed differs in
        // at least one.
        List<Block> first = sampleTerrain(new ElroLia(12345L));
        assertEquals(first, sampleTerrain(new ElroLia(12345L)));
        assertNotEquals(first, sampleTerrain(new ElroLia(987654321L)));
    }

    @Test
    void placedAndRemovedBlocksReadBack() {
        ElroLia world = new ElroLia(7L);
        assertEquals(Block.AIR, world.blockAt(X, Y, Z));
        // placeBlock succeeds on an empty cell and returns false on a taken one. takeBlock returns
        // the block it removed, and removeBlock reports false once the cell is air.
        assertTrue(world.placeBlock(X, Y, Z, Block.STONE));
        assertEquals(Block.STONE, world.blockAt(X, Y, Z));
        assertTrue(world.isSolid(X, Y, Z));
        assertFalse(world.placeBlock(X, Y, Z, Block.DIRT), "an occupied cell is not replaced");
        assertEquals(Block.STONE, world.takeBlock(X, Y, Z));
        assertEquals(Block.AIR, world.blockAt(X, Y, Z));
        assertFalse(world.removeBlock(X, Y, Z), "nothing left to remove");

        // Removing generated terrain masks it with an override.
        int groundY = world.highestSolidYAt(X, Z);
        Block ground = world.blockAt(X, groundY, Z);
        assertTrue(ground.isSolid());
        assertEquals(ground, world.takeBlock(X, groundY, Z));
        assertEquals(Block.AIR, world.blockAt(X, groundY, Z));

        // Spawn protection refuses edits unless the override is used.
        int spawnGround = world.highestSolidYAt(0, 3);
        Block spawnBlock = world.blockAt(0, spawnGround, 3);
        // Column (0, 3) lies inside spawn protection, so both plain edits return false and leave
        // the block in place; the override call returns the block it took.
        assertFalse(world.removeBlock(0, spawnGround, 3));
        assertFalse(world.placeBlock(0, spawnGround + 1, 3, Block.STONE));
        assertEquals(spawnBlock, world.takeBlockWithSpawnOverride(0, spawnGround, 3));
        assertEquals(Block.AIR, world.blockAt(0, spawnGround, 3));
    }

    /** Ticks the given cell and then its follow-ups, breadth first, for at most maxTicks ticks. */
    private static void runWater(ElroLia world, int x, int y, int z, int maxTicks) {
        // Processes cells first in, first out, and the callback queues each cell the tick reports
        // for follow-up. maxTicks counts ticked cells, so 1 ticks only the starting cell.
        ArrayDeque<int[]> pending = new ArrayDeque<>();
        pending.add(new int[]{x, y, z});
        for (int i = 0; i < maxTicks && !pending.isEmpty(); i++) {
            int[] cell = pending.removeFirst();
            world.tickWaterCell(cell[0], cell[1], cell[2], (fx, fy, fz) -> pending.add(new int[]{fx, fy, fz}));
        }
    }

    @Test
    void waterSourceFallsIntoAirAndFlowingWaterDriesUpWithoutIt() {
        ElroLia world = new ElroLia(7L);
        // A dry cell reads as -1 from waterBitsAt, and a cell already holding water takes no
        // second source.
        assertTrue(world.placeWaterSource(X, Y, Z));
        assertTrue(ElroLia.isSourceWaterBits(world.waterBitsAt(X, Y, Z)));
        assertFalse(world.placeWaterSource(X, Y, Z), "a wet cell takes no second source");
        // With open air below, one tick sends falling water down to Y - 1 and none sideways to X +
        // 1.
        runWater(world, X, Y, Z, 1);
        assertTrue(ElroLia.isFallingWaterBits(world.waterBitsAt(X, Y - 1, Z)));
        assertEquals(-1, world.waterBitsAt(X + 1, Y, Z), "falling water does not also spread sideways");

        // On a solid floor the source spreads sideways; removing it lets the flowing cells dry up on later ticks.
        int fx = X + 10;
        // The stone floor under fx keeps the source from falling, so its single tick spreads water
        // to fx - 1 with bits 1.
        assertTrue(world.placeBlock(fx, Y - 1, Z, Block.STONE));
        assertTrue(world.placeWaterSource(fx, Y, Z));
        runWater(world, fx, Y, Z, 1);
        assertEquals(1, world.waterBitsAt(fx - 1, Y, Z));
        // Once the source is collected, ticking fx - 1 and its follow-ups, up to 20 cells, dries
        // that cell back to -1.
        assertTrue(world.collectWaterSource(fx, Y, Z));
        runWater(world, fx - 1, Y, Z, 20);
        assertEquals(-1, world.waterBitsAt(fx - 1, Y, Z));
    }

    /**
     * Calls updateLeafDecay 200 times at one fixed time, so anything that changes between calls
     * comes from repeated updates, not from time advancing.
     */
    private static void runLeafDecay(ElroLia world, double now) {
        for (int i = 0; i < 200; i++) {
            world.updateLeafDecay(now);
        }
    }

    @Test
    void leavesCutOffFromWoodDecayWhileSupportedLeavesStay() {
        ElroLia world = new ElroLia(7L);
        // Two trunks on floating stone: each is stone, wood, wood, and a leaf on top plus one beside it.
        int[] trunkXs = {X, X + 12};
        for (int tx : trunkXs) {
            assertTrue(world.placeBlock(tx, Y, Z, Block.STONE));
            assertTrue(world.placeBlock(tx, Y + 1, Z, Block.WOOD));
            assertTrue(world.placeBlock(tx, Y + 2, Z, Block.WOOD));
            assertTrue(world.placeBlock(tx, Y + 3, Z, Block.LEAVES));
            assertTrue(world.placeBlock(tx + 1, Y + 3, Z, Block.LEAVES));
        }
        // Cutting the first trunk's wood leaves its canopy without support.
        assertEquals(Block.WOOD, world.takeBlock(X, Y + 1, Z));
        assertEquals(Block.WOOD, world.takeBlock(X, Y + 2, Z));
        // Both trunks are queued at time 0.0; the second still has its wood, so being queued does
        // not by itself remove supported leaves.
        world.queueLeafDecayAround(X, Y + 2, Z, 0.0);
        world.queueLeafDecayAround(X + 12, Y + 2, Z, 0.0);

        // At 0.5 the first canopy is still there, so the decay delay is longer than 0.5. At 100.0
        // both of its leaves are gone while the supported pair stays.
        runLeafDecay(world, 0.5);
        assertEquals(Block.LEAVES, world.blockAt(X, Y + 3, Z), "decay waits for its delay");

        runLeafDecay(world, 100.0);
        assertEquals(Block.AIR, world.blockAt(X, Y + 3, Z));
        assertEquals(Block.AIR, world.blockAt(X + 1, Y + 3, Z));
        assertEquals(Block.LEAVES, world.blockAt(X + 12, Y + 3, Z));
        assertEquals(Block.LEAVES, world.blockAt(X + 13, Y + 3, Z));
    }
}
