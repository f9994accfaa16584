/*
 * Runs a single crater boss encounter in two ways: locally, where `update` spawns the boss and
 * drives its attacks, and from server snapshots, where `applyAuthoritativeSnapshot` feeds a
 * transform tracker and `updateAuthoritativePresentation` poses or clears the boss. In the local
 * path, `reset` sets the spawn time. `update` then spawns the boss at a fixed crater column once
 * the player comes within start range, and each frame runs contact damage, sky knives or ranged
 * throws, the ultimate wind tornado and the aggro leash. All timers are absolute seconds on the
 * same clock as the `nowSeconds` arguments. Wind pushes and the death explosion are handed out
 * once each through the `consume*` methods. Projectiles reach the boss through `hitByProjectile`,
 * where orbiting shields are tested before the body.
 */
package com.elrolia.entity;

import com.elrolia.engine.Camera;
import com.elrolia.world.ElroLia;

import java.util.List;
import java.util.Optional;

import org.joml.Vector3f;

public final class CraterBossManager implements ProjectileTarget {
    /**
     * Key for the single transform submitted to the tracker and later queried from it; both uses
     * must match for a pose to be found.
     */
    private static final long AUTHORITATIVE_BOSS_ID = 1L;
    /**
     * Added to the world start time in `reset`; a world started at 10.0 gives an earliest spawn of
     * 14.75.
     */
    private static final double SPAWN_AFTER_METEOR_SECONDS = 4.75;
    /**
     * Larger than the start range, so aggro begun within 360 only drops once the player is beyond
     * 480.
     */
    private static final float AGGRO_LEASH_RANGE = 480.0f;
    private static final float AGGRO_START_RANGE = 360.0f;
    /**
     * Within this distance, `update` fires sky knives and skips rock throws entirely.
     */
    private static final float CLOSE_RANGE = 48.0f;
    private static final float CONTACT_RANGE = 15.0f;
    private static final double ROCK_THROW_SECONDS = 1.2;
    private static final double SKY_KNIFE_SECONDS = 0.55;
    private static final double CONTACT_DAMAGE_SECONDS = 0.55;
    /**
     * Interval between tornado throws once the ultimate form's wind attack is scheduled.
     */
    private static final double WIND_THROW_SECONDS = 7.25;
    private static final double WIND_TORNADO_LIFETIME_SECONDS = 5.2;
    private static final float WIND_TORNADO_SPEED = 30.0f;
    private static final float WIND_TORNADO_HIT_RADIUS = 5.2f;
    private static final float WIND_TORNADO_HEIGHT = 36.0f;
    /**
     * The push target is placed at twice this radius from the crater center, i.e. 292 blocks out.
     */
    private static final float WIND_TARGET_RADIUS_BLOCKS = 146.0f;
    private static final float DEATH_EXPLOSION_RADIUS_BLOCKS = 34.0f;
    private static final double VICTORY_MESSAGE_DELAY_SECONDS = 3.0;
    private static final float AUTHORITATIVE_TELEPORT_DISTANCE = 40.0f;
    private static final float AUTHORITATIVE_MAX_EXTRAPOLATION_SPEED = 20.0f;

    /**
     * Null before spawning, after the death animation finishes locally, and whenever the tracker
     * has no pose.
     */
    private CraterBoss boss;
    private double spawnAtSeconds;
    private double nextRockAtSeconds;
    private double nextKnifeAtSeconds;
    private double nextContactDamageAtSeconds;
    private double nextWindThrowAtSeconds;
    /**
     * Doubles as the health bar start time; -1 means no throw has happened yet and the bar stays
     * hidden.
     */
    private double firstRockThrownAtSeconds;
    /**
     * Counts ranged throws since `reset`; used to pick a row bomb on every fourth throw.
     */
    private int rangedThrowCount;
    /**
     * Makes the first wind throw get scheduled once per reset, 1.15 s after the ultimate form is
     * first seen.
     */
    private boolean ultimateWindScheduled;
    /**
     * Set by `consumeDeathExplosionRequest` so the explosion is handed out only once.
     */
    private boolean deathExplosionConsumed;
    private double victoryMessageStartedAtSeconds;
    private WindTornado activeWindTornado;
    /**
     * One-shot result taken and cleared by `consumeWindPush`.
     */
    private WindPush pendingWindPush;
    /**
     * Set when the local death animation finishes; `update` then does nothing until `reset`, and a
     * present server replica clears it.
     */
    private boolean spent;
    private boolean aggroActive;
    /**
     * Scratch vectors reused across calls to avoid allocating every frame; a vector returned from
     * one is overwritten by its next use.
     */
    private final Vector3f playerViewScratch = new Vector3f();
    private final Vector3f bossSpawnScratch = new Vector3f();
    private final Vector3f throwOriginScratch = new Vector3f();
    private final Vector3f throwTargetScratch = new Vector3f();
    private final Vector3f shieldPositionScratch = new Vector3f();
    private final Vector3f knifeTargetScratch = new Vector3f();
    private final Vector3f knifeOriginScratch = new Vector3f();
    private final Vector3f windDirectionScratch = new Vector3f();
    private final Vector3f windStartScratch = new Vector3f();
    private final Vector3f tornadoMovementScratch = new Vector3f();
    private final Vector3f windPushDirectionScratch = new Vector3f();
    private final AuthoritativeEntityTransformTracker authoritativeTransforms = new AuthoritativeEntityTransformTracker(
        AUTHORITATIVE_TELEPORT_DISTANCE,
        AUTHORITATIVE_MAX_EXTRAPOLATION_SPEED
    );

    /**
     * Worked example: a world start of 100 gives spawn 104.75, first rock 105.55 and first knife
     * 105.75. Wind throws stay at infinity until the ultimate form schedules them, and clearing
     * the tracker drops any previously tracked boss pose.
     */
    public void reset(double worldStartedAtSeconds) {
        boss = null;
        spawnAtSeconds = worldStartedAtSeconds + SPAWN_AFTER_METEOR_SECONDS;
        nextRockAtSeconds = spawnAtSeconds + 0.80;
        nextKnifeAtSeconds = spawnAtSeconds + 1.00;
        nextContactDamageAtSeconds = spawnAtSeconds;
        nextWindThrowAtSeconds = Double.POSITIVE_INFINITY;
        firstRockThrownAtSeconds = -1.0;
        rangedThrowCount = 0;
        ultimateWindScheduled = false;
        deathExplosionConsumed = false;
        victoryMessageStartedAtSeconds = -1.0;
        activeWindTornado = null;
        pendingWindPush = null;
        spent = false;
        aggroActive = false;
        authoritativeTransforms.clear();
    }

    public CraterBoss boss() {
        return boss;
    }

    /** Applies the server-owned Crater Boss lifecycle and snapshot position. */
    public void applyAuthoritativeSnapshot(long serverTick, Replica replica, double nowSeconds) {
        // Builds at most one transform; an absent replica submits an empty complete snapshot.
        List<AuthoritativeEntityTransformTracker.Transform> transforms = replica == null || !replica.present()
            ? List.of()
            : List.of(new AuthoritativeEntityTransformTracker.Transform(
                AUTHORITATIVE_BOSS_ID,
                replica.x(), replica.y(), replica.z(),
                0.0f
            ));
        // If the tracker does not accept this snapshot, no boss state here is changed.
        if (!authoritativeTransforms.submitCompleteSnapshot(serverTick, nowSeconds, transforms)) {
            return;
        }
        // With no replica, only presentation runs, and it clears the boss when the tracker no
        // longer yields a pose.
        if (replica == null || !replica.present()) {
            updateAuthoritativePresentation(nowSeconds);
            return;
        }
        // The boss object is created once at the replica position; later movement arrives through
        // the tracked pose in `updateAuthoritativePresentation`.
        if (boss == null) {
            boss = new CraterBoss(new Vector3f(replica.x(), replica.y(), replica.z()));
        }
        boss.applyAuthoritativeState(replica.health(), replica.ultimate(), replica.stateStartedAtSeconds(), nowSeconds);
        aggroActive = replica.aggro();
        // The health bar start time reuses the server state start while aggro is on; otherwise -1
        // hides the bar.
        firstRockThrownAtSeconds = aggroActive ? replica.stateStartedAtSeconds() : -1.0;
        // Clears the local spent flag so a boss the server reports as present is not blocked by
        // local death handling.
        spent = false;
        updateAuthoritativePresentation(nowSeconds);
    }

    /** Applies the tracked server-authored Crater Boss pose, or clears the boss when no pose is available. */
    public void updateAuthoritativePresentation(double nowSeconds) {
        // An empty pose wipes all encounter state except timers and `spent`, so the health bar and
        // wind attack vanish together.
        Optional<AuthoritativeEntityTransformTracker.Pose> pose = authoritativeTransforms.poseAt(AUTHORITATIVE_BOSS_ID, nowSeconds);
        if (pose.isEmpty()) {
            boss = null;
            aggroActive = false;
            firstRockThrownAtSeconds = -1.0;
            activeWindTornado = null;
            pendingWindPush = null;
            return;
        }
        // A pose is only applied to an existing boss; a pose with no boss object changes nothing.
        if (boss != null) {
            AuthoritativeEntityTransformTracker.Pose transform = pose.orElseThrow();
            boss.applyAuthoritativePresentation(transform.x(), transform.y(), transform.z(), nowSeconds);
        }
    }

    public boolean hasLivingBoss() {
        return boss != null && boss.isAlive();
    }

    public boolean shouldShowBossHealthBar() {
        // All three conditions must hold: a living boss, active aggro and a recorded first throw
        // time.
        return hasLivingBoss() && aggroActive && firstRockThrownAtSeconds >= 0.0;
    }

    public boolean shouldRenderBossModel() {
        // A dead boss keeps rendering for its death animation regardless of aggro; a living one
        // renders only while its health bar shows.
        return boss != null && (!boss.isAlive() || shouldShowBossHealthBar());
    }

    public boolean isDefeated() {
        // Any one of the three end markers counts as defeated, including a victory time scheduled
        // but not yet reached.
        return spent || deathExplosionConsumed || victoryMessageStartedAtSeconds >= 0.0;
    }

    public double bossHealthBarStartedAtSeconds() {
        return firstRockThrownAtSeconds;
    }

    /**
     * Timers are left as they are; re-aggro in `update` pushes them at least 0.55, 0.75 and 0.35 s
     * past that moment.
     */
    public void clearAggro() {
        aggroActive = false;
        activeWindTornado = null;
        pendingWindPush = null;
    }

    public boolean shouldShowVictoryMessage(double nowSeconds) {
        // True from 3 s after the death explosion was consumed onward; false while the time is
        // still -1.
        return victoryMessageStartedAtSeconds >= 0.0 && nowSeconds >= victoryMessageStartedAtSeconds;
    }

    public double victoryMessageStartedAtSeconds() {
        return victoryMessageStartedAtSeconds;
    }

    public void update(ElroLia world, Camera camera, ProjectileManager projectiles, float deltaSeconds, double nowSeconds) {
        // A finished encounter keeps the boss absent until `reset` is called.
        if (spent) {
            activeWindTornado = null;
            return;
        }
        if (boss == null) {
            // Spawning needs both the scheduled time and the player within start range of the
            // fixed spawn point, not of a live boss.
            if (nowSeconds < spawnAtSeconds || !playerCloseEnoughToTriggerBoss(world, camera)) {
                return;
            }
            spawn(world);
            aggroActive = true;
            // A fresh spawn starts aggro and the health bar at once, with timers relative to now;
            // spawning at 20.0 gives contact 20.35, rock 20.55 and knife 20.75.
            firstRockThrownAtSeconds = nowSeconds;
            nextRockAtSeconds = nowSeconds + 0.55;
            nextKnifeAtSeconds = nowSeconds + 0.75;
            nextContactDamageAtSeconds = nowSeconds + 0.35;
        }

        boss.update(nowSeconds);
        // While dead, attacks are cleared but the boss object is kept until its death animation
        // ends, so rendering and `consumeDeathExplosionRequest` still see it.
        if (!boss.isAlive()) {
            aggroActive = false;
            activeWindTornado = null;
            pendingWindPush = null;
            if (boss.deathAnimationFinished(nowSeconds)) {
                spent = true;
                boss = null;
            }
            return;
        }

        // Distance is measured from the view position, which the knife volley also targets.
        Vector3f player = camera.viewPosition(playerViewScratch);
        float distance = boss.position().distance(player);
        if (!aggroActive) {
            if (distance > AGGRO_START_RANGE) {
                return;
            }
            aggroActive = true;
            // Using the max keeps any later pending cooldown; at now 49, a rock due at 50 stays at
            // 50, while one due at 40 becomes 49.55.
            nextRockAtSeconds = Math.max(nowSeconds + 0.55, nextRockAtSeconds);
            nextKnifeAtSeconds = Math.max(nowSeconds + 0.75, nextKnifeAtSeconds);
            nextContactDamageAtSeconds = Math.max(nowSeconds + 0.35, nextContactDamageAtSeconds);
        }
        // Because start range is below leash range, this only drops aggro that was already active
        // before this frame.
        if (distance > AGGRO_LEASH_RANGE) {
            clearAggro();
            return;
        }
        // The wind attack advances at any distance inside the leash, before the range branches
        // below can return.
        updateUltimateWindAttack(world, camera, deltaSeconds, nowSeconds);
        // Contact damage of 20 every 0.55 s applies whether the player is in the close or the
        // ranged band.
        if (distance <= CONTACT_RANGE && nowSeconds >= nextContactDamageAtSeconds) {
            projectiles.applyImmediatePlayerDamage(20);
            nextContactDamageAtSeconds = nowSeconds + CONTACT_DAMAGE_SECONDS;
        }

        // The early return leaves `nextRockAtSeconds` untouched, so an overdue rock fires
        // immediately once the player steps back out past 48.
        if (distance <= CLOSE_RANGE) {
            if (nowSeconds >= nextKnifeAtSeconds) {
                spawnKnifeVolley(projectiles, camera, nowSeconds);
                nextKnifeAtSeconds = nowSeconds + SKY_KNIFE_SECONDS;
            }
            return;
        }

        if (nowSeconds >= nextRockAtSeconds) {
            // Rocks leave from a point raised above the boss position.
            Vector3f origin = throwOriginScratch.set(boss.position()).add(0.0f, 13.339999f, 0.0f);
            Vector3f target = predictedPlayerTarget(camera, throwTargetScratch);
            // The counter is incremented before the test, so throws 1 to 3 are rocks, 4 is a row
            // bomb, then 5 to 7 are rocks and 8 is a bomb.
            rangedThrowCount++;
            // Every fourth ranged throw is a row bomb instead of a rock.
            if (rangedThrowCount % 4 == 0) {
                projectiles.spawnRowBomb(origin, target, nowSeconds);
            } else {
                projectiles.spawnRock(origin, target, nowSeconds);
            }
            // Records the health bar start only if no earlier time exists.
            if (firstRockThrownAtSeconds < 0.0) {
                firstRockThrownAtSeconds = nowSeconds;
            }
            nextRockAtSeconds = nowSeconds + ROCK_THROW_SECONDS;
        }
    }

    /**
     * Returns the pending push at most once; later calls return null until the tornado hits again.
     */
    public WindPush consumeWindPush() {
        WindPush push = pendingWindPush;
        pendingWindPush = null;
        return push;
    }

    public WindTornado activeWindTornado() {
        return activeWindTornado;
    }

    public DeathExplosion consumeDeathExplosionRequest(double nowSeconds) {
        // Yields a result only for a present, dead boss not yet consumed, so it must be called
        // before the death animation finishes and `update` nulls the boss.
        if (boss == null || boss.isAlive() || deathExplosionConsumed) {
            return null;
        }
        deathExplosionConsumed = true;
        victoryMessageStartedAtSeconds = nowSeconds + VICTORY_MESSAGE_DELAY_SECONDS;
        // The explosion is centered 6.9 above the boss position with a 34-block radius, and the
        // victory message is scheduled 3 s later.
        Vector3f center = new Vector3f(boss.position()).add(0.0f, 6.9f, 0.0f);
        return new DeathExplosion(center, DEATH_EXPLOSION_RADIUS_BLOCKS);
    }

    public boolean damageBoss(Vector3f point, int damage, double nowSeconds) {
        // Point hits test the body with a 1.3 margin.
        if (boss == null || !boss.isAlive() || !boss.contains(point, 1.3f)) {
            return false;
        }
        // During a phase change the hit is reported as landed but deals no damage.
        if (boss.isPhaseChanging(nowSeconds)) {
            return true;
        }
        return boss.damage(damage, nowSeconds);
    }

    @Override
    public boolean hitByProjectile(Vector3f point, Vector3f velocity, float radius, int damage, double nowSeconds) {
        if (boss == null || !boss.isAlive()) {
            return false;
        }
        // Shields are tested before the body, so a projectile touching a shield rock is absorbed
        // without damaging the boss.
        if (orbitShieldBlocksProjectile(point, radius, nowSeconds)) {
            return true;
        }
        // The body is tested with the projectile radius plus a 1.1 margin.
        if (!boss.contains(point, radius + 1.1f)) {
            return false;
        }
        if (boss.isPhaseChanging(nowSeconds)) {
            return true;
        }
        return boss.damage(damage, nowSeconds);
    }

    /**
     * Compares squared distances to avoid square roots; a shield of 2 and a projectile of 0.5 give
     * an inner hit radius of 3.6, tested against 12.96. Returns false early only when both rings
     * have a zero or negative radius.
     */
    private boolean orbitShieldBlocksProjectile(Vector3f point, float projectileRadius, double nowSeconds) {
        float shieldRadius = boss.orbitRockRadius(nowSeconds);
        float outerShieldRadius = boss.outerOrbitShieldRadius(nowSeconds);
        if (shieldRadius <= 0.0f && outerShieldRadius <= 0.0f) {
            return false;
        }
        float hitRadius = shieldRadius + projectileRadius + 1.1f;
        float hitRadiusSquared = hitRadius * hitRadius;
        for (int i = 0; i < CraterBoss.ORBIT_ROCK_COUNT; i++) {
            if (boss.orbitRockPosition(i, nowSeconds, shieldPositionScratch).distanceSquared(point) <= hitRadiusSquared) {
                return true;
            }
        }
        // The outer ring uses a smaller 0.84 margin than the inner rocks.
        float outerHitRadius = outerShieldRadius + projectileRadius + 0.84f;
        float outerHitRadiusSquared = outerHitRadius * outerHitRadius;
        for (int i = 0; i < CraterBoss.OUTER_ORBIT_SHIELD_COUNT; i++) {
            if (boss.outerOrbitShieldPosition(i, nowSeconds, shieldPositionScratch).distanceSquared(point) <= outerHitRadiusSquared) {
                return true;
            }
        }
        return false;
    }

    private void spawn(ElroLia world) {
        boss = new CraterBoss(bossSpawnPosition(world));
    }

    private boolean playerCloseEnoughToTriggerBoss(ElroLia world, Camera camera) {
        return bossSpawnPosition(world, bossSpawnScratch).distance(camera.viewPosition(playerViewScratch)) <= AGGRO_START_RANGE;
    }

    private Vector3f bossSpawnPosition(ElroLia world) {
        return bossSpawnPosition(world, new Vector3f());
    }

    /**
     * A fixed crater column at block (0, -300), placed 0.08 above the surface top so the boss
     * rests just over the ground.
     */
    private Vector3f bossSpawnPosition(ElroLia world, Vector3f destination) {
        int x = 0;
        int z = -300;
        float y = ElroLia.blockTopToWorld(world.heightAtIndex(x, z)) + 0.08f;
        return destination.set(
            ElroLia.blockCenterToWorld(x),
            y,
            ElroLia.blockCenterToWorld(z)
        );
    }

    /**
     * Three knives start 32 to 34 above the player's eye, spread sideways, all aimed at the
     * current eye position and staggered by 0.05 s.
     */
    private void spawnKnifeVolley(ProjectileManager projectiles, Camera camera, double nowSeconds) {
        Vector3f center = camera.viewPosition(knifeTargetScratch);
        projectiles.spawnSkyKnife(knifeOriginScratch.set(center).add(0.0f, 34.0f, 0.0f), center, nowSeconds);
        projectiles.spawnSkyKnife(knifeOriginScratch.set(center).add(5.2f, 32.0f, -2.8f), center, nowSeconds + 0.05);
        projectiles.spawnSkyKnife(knifeOriginScratch.set(center).add(-4.8f, 33.2f, 3.2f), center, nowSeconds + 0.10);
    }

    private Vector3f predictedPlayerTarget(Camera camera, Vector3f destination) {
        // Aims 1.5249 below the camera position using only the current position.
        return destination.set(camera.position()).sub(0.0f, 1.5249001f, 0.0f);
    }

    private void updateUltimateWindAttack(ElroLia world, Camera camera, float deltaSeconds, double nowSeconds) {
        // Leaving the ultimate form removes the tornado but keeps `ultimateWindScheduled`, so the
        // 1.15 s first-throw delay happens only once per reset.
        if (!boss.isUltimateForm()) {
            activeWindTornado = null;
            return;
        }
        if (!ultimateWindScheduled) {
            nextWindThrowAtSeconds = nowSeconds + 1.15;
            ultimateWindScheduled = true;
        }

        updateActiveWindTornado(world, camera, deltaSeconds, nowSeconds);
        // A throw needs ultimate progress of at least 0.78 and the timer due; the active tornado
        // keeps moving whether or not this passes.
        if (boss.ultimateProgress(nowSeconds) < 0.78f || nowSeconds < nextWindThrowAtSeconds) {
            return;
        }
        // Only one tornado exists at a time, but the timer still advances; if the ultimate form is
        // first seen at 30 and progress has reached 0.78 by 31.15, the first throw is at 31.15 and
        // the next due time is 38.4 even if no tornado was spawned then.
        if (activeWindTornado == null) {
            activeWindTornado = spawnWindTornado(world, camera, nowSeconds);
        }
        nextWindThrowAtSeconds = nowSeconds + WIND_THROW_SECONDS;
    }

    /**
     * Direction is the horizontal line from boss to player, with +Z as the fallback when the
     * player stands directly above.
     */
    private WindTornado spawnWindTornado(ElroLia world, Camera camera, double nowSeconds) {
        Vector3f player = camera.position();
        Vector3f direction = windDirectionScratch.set(player).sub(boss.position());
        direction.y = 0.0f;
        if (direction.lengthSquared() <= 0.0001f) {
            direction.set(0.0f, 0.0f, 1.0f);
        } else {
            direction.normalize();
        }

        // The tornado starts 10.6 ahead of the boss, snapped to the ground, and its position is
        // copied because the scratch vector is reused.
        Vector3f start = windStartScratch.set(boss.position()).fma(10.6f, direction);
        start.y = groundBaseY(world, start.x, start.z);
        return new WindTornado(new Vector3f(start), nowSeconds, nowSeconds + WIND_TORNADO_LIFETIME_SECONDS);
    }

    private void updateActiveWindTornado(ElroLia world, Camera camera, float deltaSeconds, double nowSeconds) {
        if (activeWindTornado == null) {
            return;
        }
        // A tornado ends after 5.2 s or once it has hit.
        if (nowSeconds >= activeWindTornado.expiresAtSeconds() || activeWindTornado.hitPlayer()) {
            activeWindTornado = null;
            return;
        }

        Vector3f target = camera.position();
        Vector3f toPlayer = tornadoMovementScratch.set(target.x - activeWindTornado.position().x, 0.0f, target.z - activeWindTornado.position().z);
        if (toPlayer.lengthSquared() > 0.0001f) {
            float distance = toPlayer.length();
            // Moves at most 30 × dt horizontally and never overshoots the player; at dt 0.016 the
            // step is 0.48, and a negative dt is clamped to no movement.
            float step = Math.min(distance, WIND_TORNADO_SPEED * Math.max(0.0f, deltaSeconds));
            toPlayer.normalize().mul(step);
            activeWindTornado.position().add(toPlayer);
        }
        // Re-snapped to the ground each frame so the tornado follows the terrain.
        activeWindTornado.position().y = groundBaseY(world, activeWindTornado.position().x, activeWindTornado.position().z);
        if (tornadoHitsPlayer(camera)) {
            activeWindTornado.markHit();
            // A hit queues the push and removes the tornado within the same frame.
            pendingWindPush = windPushToCraterTop(world, camera);
            activeWindTornado = null;
        }
    }

    /**
     * A vertical cylinder test: the horizontal radius 5.2 is checked first with squared values,
     * then the player span from y - 3.315 to y + 0.70 must overlap the tornado span from its base
     * to 36 above it.
     */
    private boolean tornadoHitsPlayer(Camera camera) {
        Vector3f player = camera.position();
        float dx = player.x - activeWindTornado.position().x;
        float dz = player.z - activeWindTornado.position().z;
        if (dx * dx + dz * dz > WIND_TORNADO_HIT_RADIUS * WIND_TORNADO_HIT_RADIUS) {
            return false;
        }
        float playerFootY = player.y - 3.315f;
        float playerHeadY = player.y + 0.70f;
        float tornadoBottom = activeWindTornado.position().y;
        float tornadoTop = tornadoBottom + WIND_TORNADO_HEIGHT;
        return playerHeadY >= tornadoBottom && playerFootY <= tornadoTop;
    }

    private float groundBaseY(ElroLia world, float worldX, float worldZ) {
        int x = ElroLia.worldToBlock(worldX);
        int z = ElroLia.worldToBlock(worldZ);
        // Ground top at the block column plus 0.06.
        return ElroLia.blockTopToWorld(world.heightAtIndex(x, z)) + 0.06f;
    }

    /**
     * Throws the player outward along the horizontal line from the crater center; a player due +X
     * of the center lands at centerX + 292 on the same Z, at walking eye height plus 0.4.
     */
    private WindPush windPushToCraterTop(ElroLia world, Camera camera) {
        float centerX = ElroLia.blockCenterToWorld(0);
        float centerZ = ElroLia.blockCenterToWorld(-300);
        Vector3f player = camera.position();
        Vector3f direction = windPushDirectionScratch.set(player.x - centerX, 0.0f, player.z - centerZ);
        if (direction.lengthSquared() <= 0.0001f) {
            direction.set(0.0f, 0.0f, 1.0f);
        } else {
            direction.normalize();
        }

        float targetX = centerX + direction.x * WIND_TARGET_RADIUS_BLOCKS * 2.0f;
        float targetZ = centerZ + direction.z * WIND_TARGET_RADIUS_BLOCKS * 2.0f;
        float targetY = world.walkEyeHeightAt(targetX, targetZ) + 0.40f;
        return new WindPush(new Vector3f(targetX, targetY, targetZ));
    }

    public record WindPush(Vector3f targetPosition) {
    }

    public record DeathExplosion(Vector3f center, float radiusBlocks) {
    }

    /** Authoritative Crater Boss state carried by a complete snapshot. */
    public record Replica(
        boolean present, float x, float y, float z, int health, boolean ultimate,
        boolean aggro, double stateStartedAtSeconds
    ) { }

    /**
     * `position` is a live vector that the manager moves in place each frame, and `hitPlayer` can
     * only be set from inside the manager through `markHit`.
     */
    public static final class WindTornado {
        /**
         * Returned by reference, so readers see the tornado's current position rather than a copy.
         */
        private final Vector3f position;
        private final double spawnedAtSeconds;
        private final double expiresAtSeconds;
        private boolean hitPlayer;

        private WindTornado(Vector3f position, double spawnedAtSeconds, double expiresAtSeconds) {
            this.position = position;
            this.spawnedAtSeconds = spawnedAtSeconds;
            this.expiresAtSeconds = expiresAtSeconds;
        }

        public Vector3f position() {
            return position;
        }

        public double spawnedAtSeconds() {
            return spawnedAtSeconds;
        }

        public double expiresAtSeconds() {
            return expiresAtSeconds;
        }

        public boolean hitPlayer() {
            return hitPlayer;
        }

        private void markHit() {
            hitPlayer = true;
        }
    }
}
