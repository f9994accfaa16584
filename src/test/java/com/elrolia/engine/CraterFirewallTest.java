/*
 * Tests CraterFirewall against a real world generated from seed 7. A body placed just inside the
 * wall is pushed back outside by clampOutside. Then two arrows are fired from outside toward the
 * crater centre and stepped at 60 Hz, and the magical arrow's path must cross the outer wall while
 * still in flight.
 */
package com.elrolia.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrolia.entity.Projectile;
import com.elrolia.entity.ProjectileManager;
import com.elrolia.inventory.ItemType;
import com.elrolia.world.ElroLia;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class CraterFirewallTest {
    /**
     * One 60 Hz step.
     */
    private static final float STEP = 1f / 60f;

    @Test
    void theWallHoldsThePlayerOutsideAndAMagicalArrowShotAtItCrossesIt() {
        ElroLia world = new ElroLia(7L);
        // Ten units beyond the wall's radius from the centre, along +X.
        float x = CraterFirewall.centerX() + CraterFirewall.radiusWorld() + 10f;
        float z = CraterFirewall.centerZ();
        // Twelve units toward the centre from x, which is two units inside the radius, at walking
        // eye height over the terrain.
        Vector3f player = new Vector3f(x - 12f, world.walkEyeHeightAt(x, z), z);
        assertFalse(CraterFirewall.outsideContainsBody(player.x, player.z, 0.24f, 0.001f));
        CraterFirewall.clampOutside(player, 0.24f, 0.001f);
        assertTrue(CraterFirewall.outsideContainsBody(player.x, player.z, 0.24f, 0.001f));

        // From 10 units outside, looking at the crater centre (yaw 180 looks along -X).
        Camera camera = new Camera(new Vector3f(x, world.walkEyeHeightAt(x, z), z), 180f, 0f);
        ProjectileManager projectiles = new ProjectileManager();
        projectiles.spawnArrow(camera.viewPosition(), camera.forward(), 1f, ItemType.MAGICAL_ARROW, 0.0);
        // Both arrows share position, direction and speed 1 and differ only in item type.
        projectiles.spawnArrow(camera.viewPosition(), camera.forward(), 1f, ItemType.ARROW, 0.0);
        Projectile magical = projectiles.projectiles().get(0);
        assertEquals(Projectile.Type.MAGICAL_ARROW, magical.type());
        assertEquals(Projectile.Type.ARROW, projectiles.projectiles().get(1).type(), "only the magical one drops the wall");
        boolean crossed = false;
        // Steps for up to 0.5 s, about 30 steps, and stops at the first step whose movement
        // segment, widened by 0.4, touches the outer wall while the arrow is not embedded.
        for (double now = 0.0; now < 0.5 && !crossed; now += STEP) {
            projectiles.update(world, camera, STEP, now);
            crossed = !magical.embedded() && CraterFirewall.segmentHitsOuterWall(
                    world, magical.previousPosition(), magical.position(), magical.radius() + 0.4f);
        }
        assertTrue(crossed);
    }
}
