/*
 * Tests arrows end to end. The Inventory ammo slot supplies each arrow, and spawnArrow launches it
 * from the camera's view position along its forward direction. Repeated ProjectileManager.update
 * calls then move it against the world and the boss, pig, chicken and firefly managers. The first
 * shot flies level into a pig. The second flies down into the ground and stays there until its
 * supporting block is taken.
 */
package com.elrolia.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrolia.engine.Camera;
import com.elrolia.inventory.Inventory;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.item.DroppedItemManager;
import com.elrolia.world.ElroLia;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class ProjectileManagerTest {
    private static final float STEP = 1f / 60f;

    private final ElroLia world = new ElroLia(7L);
    private final Camera camera = new Camera(new Vector3f(81f, world.walkEyeHeightAt(81f, 81f), 81f), 0f, 0f);
    private final Inventory inventory = new Inventory(9);
    private final ProjectileManager projectiles = new ProjectileManager();
    private final CraterBossManager boss = new CraterBossManager();
    private final PigManager pigs = new PigManager();
    private final ChickenManager chickens = new ChickenManager();
    private final FireflyManager fireflies = new FireflyManager();

    /** Takes the ammo and shoots a fully drawn bow along the view, as a released right click does. */
    private void shoot(double now) {
        // takeOneAmmo removes one arrow from the ammo slot and supplies its item type; a draw of
        // 1f is a full draw.
        projectiles.spawnArrow(camera.viewPosition(), camera.forward(), 1f, inventory.takeOneAmmo(), now);
    }

    /**
     * Steps the manager by 1/60 s until the given seconds have passed, and returns the time
     * reached so the next call carries on from it.
     */
    private double fly(double now, double seconds) {
        for (double end = now + seconds; now < end; now += STEP) {
            projectiles.update(world, camera, STEP, now, boss, pigs, chickens, fireflies);
        }
        return now;
    }

    @Test
    void arrowsFromTheAmmoSlotKillAPigAndStickInTheGround() {
        boss.reset(0.0);
        pigs.reset(world.seed());
        for (int frame = 0; frame < 10; frame++) {
            // Ten updates with a zero step at time 0 let the pigs spawn without advancing game
            // time.
            pigs.update(world, camera, new DroppedItemManager(), 0f, 0.0);
        }
        Pig pig = pigs.pigs().iterator().next();
        // The eye is placed 12 units west of the pig and 0.96 up; the camera's yaw of 0 looks
        // along +X at it.
        camera.position().set(pig.position()).add(-12f, 0.96f, 0f);
        inventory.setAmmoSlot(new ItemStack(ItemType.ARROW, 2));

        // Starting with 2 arrows, each shot uses one: the first leaves 1 and the second leaves the
        // slot empty.
        shoot(1.0);
        assertEquals(new ItemStack(ItemType.ARROW, 1), inventory.ammoStack());
        double now = fly(1.0, 0.5);
        assertTrue(pig.isDead(), "an arrow deals 5 to a pig with 4 HP");
        assertTrue(projectiles.projectiles().isEmpty(), "the arrow is used up by the hit");

        // Pitch -60 sends the second arrow steeply into the ground near the player.
        camera.setRotation(0f, -60f);
        shoot(now);
        assertTrue(inventory.ammoStack().isEmpty());
        now = fly(now, 0.5);
        Projectile arrow = projectiles.projectiles().get(0);
        assertTrue(arrow.embedded(), "it sticks in the ground it hit");
        // Taking the block recorded as the arrow's support removes the arrow on the very next
        // step.
        world.takeBlock(arrow.supportingBlockX(), arrow.supportingBlockY(), arrow.supportingBlockZ());
        fly(now, STEP);
        assertFalse(projectiles.projectiles().contains(arrow), "it falls out with its block");
    }
}
