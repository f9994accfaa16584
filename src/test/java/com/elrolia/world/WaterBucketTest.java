package com.elrolia.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrolia.world.ElroLia.Block;
import org.junit.jupiter.api.Test;

/** The world side of an empty bucket and a water bucket, through the calls VoxelGame makes offline. */
class WaterBucketTest {
    @Test
    void anEmptyBucketTakesOnlyStillSourcesAndAWaterBucketPoursOneIntoAir() {
        ElroLia world = new ElroLia(7L);
        // Seed 7 has sea at x = z = -200, up to the water level.
        int seaX = -200;
        int seaZ = -200;
        int seaY = ElroLia.WATER_LEVEL;
        assertTrue(world.canCollectWaterSource(seaX, seaY, seaZ));
        assertTrue(world.collectWaterSource(seaX, seaY, seaZ));
        assertEquals(Block.AIR, world.blockAt(seaX, seaY, seaZ));
        assertFalse(world.collectWaterSource(seaX, seaY, seaZ), "an emptied cell fills no second bucket");
        assertTrue(world.placeWaterSource(seaX, seaY, seaZ));
        assertTrue(ElroLia.isSourceWaterBits(world.waterBitsAt(seaX, seaY, seaZ)));

        // Water running off a poured source cannot be taken.
        int x = 40;
        int y = 50;
        int z = 40;
        assertTrue(world.placeBlock(x, y - 1, z, Block.STONE));
        assertTrue(world.placeWaterSource(x, y, z));
        world.tickWaterCell(x, y, z, (fx, fy, fz) -> { });
        assertEquals(1, world.waterBitsAt(x + 1, y, z));
        assertFalse(world.canCollectWaterSource(x + 1, y, z));
        assertFalse(world.collectWaterSource(x + 1, y, z));
        assertEquals(1, world.waterBitsAt(x + 1, y, z));

        // A water bucket pours into neither a block, the sky above the height limit nor the spawn.
        assertFalse(world.placeWaterSource(x, y - 1, z));
        assertFalse(world.placeWaterSource(x, 64, z));
        int spawnAir = world.highestSolidYAt(2, 0) + 1;
        assertEquals(Block.AIR, world.blockAt(2, spawnAir, 0));
        assertFalse(world.placeWaterSource(2, spawnAir, 0));
    }
}
