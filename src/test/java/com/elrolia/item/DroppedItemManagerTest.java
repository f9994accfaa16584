/*
 * Drives DroppedItemManager.update against a world seeded with 7, a nine-slot inventory and a
 * camera whose collection point sits on an open-sky block centre, stepping time in 0.02 s frames.
 * The tests cover drops from broken blocks with a pickup delay, thrown items that fly past the
 * thrower's reach, ground checks under many drops, partial pickup into a full inventory, expiry at
 * 300 s, and the 512-drop cap. JUnit gives each test fresh instance fields, so every test starts
 * with an empty inventory and no drops.
 */
package com.elrolia.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrolia.engine.Camera;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.world.ElroLia;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class DroppedItemManagerTest {
    // Open sky well outside spawn protection.
    private static final int X = 40;
    private static final int Y = 50;
    private static final int Z = 40;
    /**
     * CENTER is the world-space centre of block (X, Y, Z), where spawned drops appear and where
     * the camera collects.
     */
    private static final Vector3f CENTER = new Vector3f(
            ElroLia.blockCenterToWorld(X), ElroLia.blockCenterToWorld(Y), ElroLia.blockCenterToWorld(Z));

    private final ElroLia world = new ElroLia(7L);
    private final Inventory inventory = new Inventory(9);
    private final DroppedItemManager drops = new DroppedItemManager();
    /** The player collects at a point 1.3923 below the eye, so this camera collects at CENTER. */
    private final Camera camera = new Camera(new Vector3f(CENTER).add(0f, 1.3923f, 0f), 0f, 0f);

    /**
     * Frame length and absolute time are passed separately; callers advance now by the same 0.02 s
     * they pass as the frame length.
     */
    private void update(double now) {
        drops.update(world, inventory, camera, 0.02f, now);
    }

    @Test
    void aBrokenOreDropsItsRawMaterialWhichIsCollectedAfterAShortDelay() {
        drops.spawnFromBrokenBlock(ElroLia.Block.IRON_ORE, X, Y, Z, 10.0);
        // 0.1 s after the break the ore's drop is still present, which shows a pickup delay; by
        // 0.4 s it has been collected.
        update(10.1);
        assertEquals(1, drops.items().size(), "not collectible straight away");
        update(10.4);
        assertTrue(drops.items().isEmpty());
        assertEquals(1, inventory.count(ItemType.RAW_IRON));

        drops.spawnFromBrokenBlock(ElroLia.Block.GLASS, X, Y, Z, 11.0);
        assertTrue(drops.items().isEmpty(), "glass breaks without a drop");
    }

    @Test
    void aThrownItemFliesClearOfThePlayerAndTheMagnetCollectsItWhereItLands() {
        drops.throwFromPlayer(new ItemStack(ItemType.FEATHER, 2), camera.viewPosition(),
                new Vector3f(1f, 0f, 0f), 0.0);
        double now = 0.0;
        for (; now < 5.0; now += 0.02) {
            update(now);
        }
        assertEquals(0, inventory.count(ItemType.FEATHER), "the thrower does not catch it again");
        Vector3f landed = new Vector3f(drops.items().get(0).position());
        assertTrue(landed.x - CENTER.x > 6f, "thrown forward out of magnet reach");
        assertTrue(landed.y < CENTER.y - 10f, "it fell to the ground");

        // Placing the collection point 4 units from the landed item brings it within reach, and it
        // is pulled in during the next second.
        camera.position().set(landed.x + 4f, landed.y + 1.3923f, landed.z);
        for (double end = now + 1.0; now < end; now += 0.02) {
            update(now);
        }
        assertEquals(2, inventory.count(ItemType.FEATHER));
        assertTrue(drops.items().isEmpty());
    }

    @Test
    void dropsBeyondTheFrameBudgetOfGroundChecksStillLandOnTheGround() {
        // The camera moves 100 units away so nothing is collected and all 20 drops remain for the
        // check.
        camera.position().set(CENTER.x + 100f, CENTER.y, CENTER.z);
        float ground = ElroLia.blockTopToWorld(world.highestSolidYAt(X, Z));
        // Sixteen drops start in the air at CENTER and four start one unit above the ground, 20 in
        // all. This exceeds the per-frame budget of ground checks, yet every drop must still
        // settle within one unit of the surface.
        for (int i = 0; i < 16; i++) {
            drops.spawnDrop(ItemType.STICK, 1, CENTER, new Vector3f(), 0.0);
        }
        for (int i = 0; i < 4; i++) {
            drops.spawnDrop(ItemType.STICK, 1, new Vector3f(CENTER.x, ground + 1f, CENTER.z), new Vector3f(), 0.0);
        }
        for (double now = 0.0; now < 5.0; now += 0.02) {
            update(now);
        }
        assertTrue(drops.items().stream().allMatch(item -> Math.abs(item.position().y - ground) < 1f));
    }

    @Test
    void aFullInventoryTakesWhatFitsAndLeavesTheRestOnTheGround() {
        for (int slot = 0; slot < 9; slot++) {
            inventory.setHotbarSlot(slot, new ItemStack(ItemType.WOOD_PICK, 1));
        }
        for (int slot = 0; slot < Inventory.MAIN_SLOTS; slot++) {
            inventory.setInventorySlot(slot, new ItemStack(ItemType.WOOD_PICK, 1));
        }
        // Slot 0 holds 60 dirt, which leaves room for exactly 4 under the 64 cap; every other slot
        // holds a pick, so 6 of the 10 stay on the ground.
        inventory.setInventorySlot(0, new ItemStack(ItemType.DIRT, 60));
        drops.spawnDrop(ItemType.DIRT, 10, CENTER, new Vector3f(), 0.0);
        update(1.0);
        assertEquals(new ItemStack(ItemType.DIRT, 6), drops.items().get(0).stack());
        assertEquals(64, inventory.count(ItemType.DIRT));
    }

    @Test
    void dropsExpireAfterFiveMinutesEvenWithinReach() {
        drops.spawnDrop(ItemType.STICK, 3, CENTER, new Vector3f(), 0.0);
        // At 300 s the drop expires instead of being picked up, even though it lies at the
        // collection point.
        update(300.0);
        assertTrue(drops.items().isEmpty());
        assertEquals(0, inventory.count(ItemType.STICK));
    }

    @Test
    void theOldestDropMakesRoomBeyondTheCap() {
        // Drop i is stamped 512 - i, so the 513th spawn carries time 0, the oldest stamp. The cap
        // keeps 512 drops and discards the one with the smallest creation time, even though it was
        // added last.
        for (int i = 0; i <= 512; i++) {
            drops.spawnDrop(ItemType.STICK, 1, CENTER, new Vector3f(), 512 - i);
        }
        assertEquals(512, drops.items().size());
        assertTrue(drops.items().stream().allMatch(item -> item.createdAtSeconds() > 0.0));
    }
}
