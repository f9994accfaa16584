/*
 * Runs a complete boss fight at 60 frames a second. The boss manager is reset at time 0, and the
 * boss appears at 4.75 s. Arrows from ProjectileManager then bring its hp to 0, the single death
 * explosion request is consumed, the victory message is shown after a delay, and the boss does not
 * return. On each frame the boss manager updates before the projectile manager, and the projectile
 * pass is given the boss manager so that arrows can hit it.
 */
package com.elrolia.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrolia.engine.Camera;
import com.elrolia.inventory.ItemType;
import com.elrolia.world.ElroLia;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class CraterBossTest {
    private static final float STEP = 1f / 60f;

    private final ElroLia world = new ElroLia(7L);
    private final ProjectileManager projectiles = new ProjectileManager();
    private final CraterBossManager bosses = new CraterBossManager();

    @Test
    void theBossAppearsAtTheCraterLosesHealthToArrowsAndItsDeathSchedulesTheVictory() {
        // 60 units east of the crater centre (block 0, -300), inside the boss's reach.
        float x = ElroLia.blockCenterToWorld(0) + 60f;
        float z = ElroLia.blockCenterToWorld(-300);
        // The player's eye is placed at walking height on that spot, with yaw 180.
        Camera camera = new Camera(new Vector3f(x, world.walkEyeHeightAt(x, z), z), 180f, 0f);
        bosses.reset(0.0);
        double now = 0.0;
        // The loop stops short of 4.7, so every update here must leave the boss absent.
        for (; now < 4.7; now += STEP) {
            bosses.update(world, camera, projectiles, STEP, now);
        }
        assertNull(bosses.boss(), "the boss comes 4.75 s after the meteor");
        now = 4.75;
        bosses.update(world, camera, projectiles, STEP, now);
        assertTrue(bosses.shouldShowBossHealthBar(), "and fights at once");

        CraterBossManager.DeathExplosion explosion = null;
        // The 6000-frame cap (100 s at 1/60 s) ends a fight that never finishes; the loop stops on
        // the frame that yields the explosion request.
        for (int frame = 0; explosion == null && frame < 6000; frame++, now += STEP) {
            bosses.update(world, camera, projectiles, STEP, now);
            // Every 15th frame, about four arrows a second, an arrow starts 12 units west of the
            // boss and 0.5 up, flying along +X toward it at full draw.
            if (frame % 15 == 0) {
                Vector3f body = bosses.boss().position();
                projectiles.spawnArrow(new Vector3f(body).add(-12f, 0.5f, 0f), new Vector3f(1f, 0f, 0f),
                        1f, ItemType.ARROW, now);
            }
            // Passing null for the pig, chicken and firefly managers leaves the boss as the only
            // target.
            projectiles.update(world, camera, STEP, now, bosses, null, null, null);
            explosion = bosses.consumeDeathExplosionRequest(now);
        }
        assertNotNull(explosion, "enough arrows kill it");
        assertEquals(0, bosses.boss().hp());
        assertTrue(bosses.isDefeated());
        // At the moment of death the message is still hidden; three seconds later it shows.
        assertFalse(bosses.shouldShowVictoryMessage(now));
        assertTrue(bosses.shouldShowVictoryMessage(now + 3.0));
        assertNull(bosses.consumeDeathExplosionRequest(now), "it explodes once");

        // Ten more seconds of updates give the boss time to respawn if the manager allowed it.
        for (double end = now + 10.0; now < end; now += STEP) {
            bosses.update(world, camera, projectiles, STEP, now);
        }
        assertNull(bosses.boss(), "a slain boss does not come back");
    }
}
