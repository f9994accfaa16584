/*
 * Checks the pig, chicken and firefly managers against a shared seed-7 world, a DroppedItemManager
 * and a Camera. Each test resets a manager from the world seed and steps it to let the mobs spawn
 * and move. It then aims the camera at one mob, hits it and checks its death and drops. The
 * firefly update also takes a world time, which decides between night and day.
 */
package com.elrolia.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrolia.engine.Camera;
import com.elrolia.inventory.ItemStack;
import com.elrolia.inventory.ItemType;
import com.elrolia.item.DroppedItemManager;
import com.elrolia.world.ElroLia;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class MobMeleeTest {
    /**
     * At 0.05 s per update, one second of game time is 20 updates.
     */
    private static final float STEP = 0.05f;
    /** World time 720 s is midnight, when fireflies are out. */
    private static final double MIDNIGHT = 720.0;

    private final ElroLia world = new ElroLia(7L);
    private final DroppedItemManager drops = new DroppedItemManager();
    /**
     * The camera starts at (81, walking eye height, 81), and the tests expect mobs to spawn around
     * it.
     */
    private final Camera camera = new Camera(new Vector3f(81f, world.walkEyeHeightAt(81f, 81f), 81f), 0f, 0f);

    /** Stands the camera 3 units west of the point, looking east at it (yaw 0 looks along +X). */
    private void faceFrom(Vector3f point) {
        // The eye keeps the target's height and pitch is 0, so the view ray runs level into the
        // target.
        camera.position().set(point.x - 3f, point.y, point.z);
        camera.setRotation(0f, 0f);
    }

    private ItemStack dropOf(ItemType type) {
        // Returns the first dropped stack of that type, or an empty stack, so count() reads 0 when
        // nothing has dropped.
        return drops.items().stream().map(item -> item.stack()).filter(stack -> stack.item() == type)
                .findFirst().orElse(ItemStack.empty());
    }

    @Test
    void pigsWanderAndTwoSwordHitsKillOneWhichDropsRawMeat() {
        PigManager pigs = new PigManager();
        pigs.reset(world.seed());
        double now = 0.0;
        for (; now < 1.0; now += STEP) {
            pigs.update(world, camera, drops, STEP, now);
        }
        Map<Long, Vector3f> start = new HashMap<>();
        // Each start position is copied into a new vector, so the snapshot does not depend on what
        // position() returns.
        pigs.pigs().forEach(pig -> start.put(pig.id(), new Vector3f(pig.position())));
        assertFalse(start.isEmpty(), "pigs spawn around the player");
        for (double end = now + 6.0; now < end; now += STEP) {
            pigs.update(world, camera, drops, STEP, now);
        }
        // Only pigs present at both times are compared by id; one pig moving more than 1 unit is
        // enough.
        assertTrue(pigs.pigs().stream().anyMatch(pig -> start.containsKey(pig.id())
                && pig.position().distance(start.get(pig.id())) > 1f), "pigs wander");

        Pig pig = pigs.pigs().iterator().next();
        // The aim point is 0.96 above the pig's position, at its body.
        faceFrom(new Vector3f(pig.position()).add(0f, 0.96f, 0f));
        assertTrue(pigs.hasPigTarget(camera));
        // A hit of 3 against 4 HP leaves the pig alive; a second hit 0.4 s later kills it.
        assertTrue(pigs.hitFirstPig(camera, 3, now));
        assertFalse(pig.isDead(), "a pig has 4 HP");
        assertTrue(pigs.hitFirstPig(camera, 3, now + 0.4));
        assertTrue(pig.isDead());
        // The meat is expected on the next update after death; by now+1.0 the corpse is removed,
        // and there is still exactly one dropped item.
        pigs.update(world, camera, drops, STEP, now + 0.45);
        assertTrue(dropOf(ItemType.RAW_MEAT).count() >= 1);
        pigs.update(world, camera, drops, STEP, now + 1.0);
        assertFalse(pigs.pigs().contains(pig), "the corpse is gone after its death animation");
        assertEquals(1, drops.items().size(), "the meat drops once");
    }

    @Test
    void chickensWanderAndOneSwordHitKillsOneWhichDropsAFeather() {
        ChickenManager chickens = new ChickenManager();
        chickens.reset(world.seed());
        double now = 0.0;
        for (; now < 1.0; now += STEP) {
            chickens.update(world, camera, drops, STEP, now);
        }
        Map<Long, Vector3f> start = new HashMap<>();
        chickens.chickens().forEach(chicken -> start.put(chicken.id(), new Vector3f(chicken.position())));
        assertFalse(start.isEmpty(), "chickens spawn around the player");
        for (double end = now + 6.0; now < end; now += STEP) {
            chickens.update(world, camera, drops, STEP, now);
        }
        assertTrue(chickens.chickens().stream().anyMatch(chicken -> start.containsKey(chicken.id())
                && chicken.position().distance(start.get(chicken.id())) > 1f), "chickens wander");

        Chicken chicken = chickens.chickens().iterator().next();
        faceFrom(new Vector3f(chicken.position()).add(0f, 0.84f, 0f));
        assertTrue(chickens.hasChickenTarget(camera));
        assertTrue(chickens.hitFirstChicken(camera, 3, now));
        // A hit of 3 kills a chicken with 3 HP in one blow.
        assertTrue(chicken.isDead(), "a chicken has 3 HP");
        chickens.update(world, camera, drops, STEP, now + 0.05);
        chickens.update(world, camera, drops, STEP, now + 0.1);
        // After two updates the drops hold exactly one stack of one feather.
        assertEquals(new ItemStack(ItemType.FEATHER, 1), dropOf(ItemType.FEATHER));
        assertEquals(1, drops.items().size(), "the feather drops once");
    }

    @Test
    void firefliesRoamAtNightAndAHitLeavesMagicDust() {
        FireflyManager fireflies = new FireflyManager();
        fireflies.reset(world.seed());
        // The first update at game time 0 and world time midnight spawns fireflies; the test
        // follows the one at index 0.
        fireflies.update(world, camera, STEP, 0.0, MIDNIGHT);
        FireflyManager.Firefly firefly = fireflies.fireflies().get(0);
        Vector3f start = new Vector3f(firefly.position());
        for (double now = STEP; now < 2.0; now += STEP) {
            // World time advances with game time, so it stays night for these two seconds.
            fireflies.update(world, camera, STEP, now, MIDNIGHT + now);
        }
        assertTrue(firefly.position().distance(start) > 4f, "fireflies roam, not just jitter");

        Vector3f spot = new Vector3f(firefly.position());
        faceFrom(spot);
        assertTrue(fireflies.hasFireflyTarget(camera));
        // A hit of 1 removes the firefly and records its position as a pending dust drop, which
        // equals the spot the camera was aimed at.
        assertTrue(fireflies.hitFirstFirefly(camera, 1, 2.0));
        assertFalse(fireflies.fireflies().contains(firefly));
        assertEquals(List.of(spot), fireflies.pendingDustDrops());

        // At world time 0 a single update clears every firefly.
        fireflies.update(world, camera, STEP, 2.0, 0.0);
        assertTrue(fireflies.fireflies().isEmpty(), "daylight sends them away");
    }
}
