/*
 * Checks WaterFlowScheduler against a world built from seed 7. Changed cells are queued with a
 * time stamp, and drain(world, budget, now) runs only those entries whose quarter-second delay has
 * passed, returning how many it ran. Water is read back through waterBitsAt, which gives -1 where
 * no water has arrived yet and 1 for the first sideways step. The tests cover the timing,
 * duplicate suppression, the per-drain budget, and changes that queue nothing.
 */
package com.elrolia.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrolia.world.ElroLia;
import com.elrolia.world.ElroLia.Block;
import org.junit.jupiter.api.Test;

class WaterFlowSchedulerTest {
    // Open sky well outside spawn protection.
    private static final int X = 40;
    private static final int Y = 50;
    private static final int Z = 40;

    private final ElroLia world = new ElroLia(7L);
    private final WaterFlowScheduler scheduler = new WaterFlowScheduler();

    /**
     * The stone floor under the source makes the water spread sideways first instead of falling.
     */
    private void pourOnAFloor(int x) {
        assertTrue(world.placeBlock(x, Y - 1, Z, Block.STONE));
        assertTrue(world.placeWaterSource(x, Y, Z));
    }

    @Test
    void pouredWaterSpreadsAQuarterSecondAfterTheChangeAndThenStepByStep() {
        pourOnAFloor(X);
        scheduler.enqueueIfNeeded(world, X, Y, Z, 10.0);
        // At 10.2 only 0.2 s has passed since 10.0, so nothing runs; at 10.25 exactly 0.25 s has,
        // and both due entries run.
        assertEquals(0, scheduler.drain(world, 64, 10.2));
        assertEquals(-1, world.waterBitsAt(X + 1, Y, Z));

        // The change and the source's own tick run in the same drain.
        assertEquals(2, scheduler.drain(world, 64, 10.25));
        assertEquals(1, world.waterBitsAt(X + 1, Y, Z));
        assertEquals(1, world.waterBitsAt(X, Y, Z - 1));
        assertEquals(0, scheduler.drain(world, 64, 10.3), "follow-ups wait another quarter second");

        // The follow-ups queued at 10.25 fall due by 10.5. The cell below X+1 holds falling water
        // because the floor is a single block wide.
        assertTrue(scheduler.drain(world, 64, 10.5) >= 4);
        assertTrue(ElroLia.isFallingWaterBits(world.waterBitsAt(X + 1, Y - 1, Z)), "water runs off the edge");
    }

    @Test
    void eachCellIsQueuedOnceAndDrainsStayWithinTheirBudget() {
        pourOnAFloor(X);
        pourOnAFloor(X + 10);
        // Queuing the same cell again at 0.1 is ignored, so the two pours make two seeds, not
        // three.
        scheduler.enqueue(X, Y, Z, 0.0);
        scheduler.enqueue(X, Y, Z, 0.1);
        scheduler.enqueue(X + 10, Y, Z, 0.0);
        assertEquals(2, scheduler.pendingSeedCountForDiagnostics());
        // A budget of 1 runs only the first pour; the one at X+10 waits for the next drain.
        assertEquals(1, scheduler.drain(world, 1, 1.0));
        assertEquals(-1, world.waterBitsAt(X + 11, Y, Z), "the second pour waits for the next budget");
        scheduler.drain(world, 64, 1.0);
        assertEquals(1, world.waterBitsAt(X + 11, Y, Z));
    }

    @Test
    void changesFarFromWaterQueueNothing() {
        assertTrue(world.placeBlock(X, Y, Z, Block.STONE));
        // A stone placed with no water nearby leaves the queue empty.
        scheduler.enqueueIfNeeded(world, X, Y, Z, 0.0);
        assertEquals(0, scheduler.pendingSeedCountForDiagnostics());
    }
}
