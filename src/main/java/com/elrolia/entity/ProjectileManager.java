/*
 * Keeps the list of combat projectiles that the renderer and hit logic read, and fills it in one
 * of two modes. In local mode, the spawn methods add arrows, rocks, row bombs and sky knives, and
 * update() steps each one: gravity, collision in sub-steps, target and player hits, and row-bomb
 * explosion requests. The first accepted applyAuthoritativeSnapshot() switches on mirror mode, and
 * only clear() switches it off. In mirror mode update() no longer simulates, and
 * projectilesForRender() rebuilds the list from per-id tracks that interpolate or extrapolate the
 * server samples. Scratch vectors, the explosion list and the result object are reused across
 * calls, so their contents change with the next call.
 */
package com.elrolia.entity;

import com.elrolia.engine.Camera;
import com.elrolia.inventory.ItemType;
import com.elrolia.world.ElroLia;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.joml.Vector3f;

/**
 * Owns moving combat projectiles, collision, lifetime and terrain-edit requests.
 */
public final class ProjectileManager {
    /**
     * Full-charge arrow speed. spawnArrow scales it by a power of 0.35 to 1.0, so charge 0
     * launches at about 24.06 and charge 1 at 68.75.
     */
    private static final float ARROW_SPEED = 68.75f;
    private static final float ARROW_GRAVITY = 9.0f;
    private static final double ARROW_TTL_SECONDS = 24.0;
    /**
     * Package-private lifetime that moveWithCollision passes to embedInBlock when an arrow sticks
     * in a block.
     */
    static final double EMBEDDED_ARROW_TTL_SECONDS = 60.0;

    private static final float ROCK_SPEED = 45.0f;
    private static final float ROCK_GRAVITY = 8.5f;
    private static final float ROW_BOMB_SPEED = 54.0f;
    private static final float ROW_BOMB_GRAVITY = 7.5f;
    private static final float ROW_BOMB_EXPLOSION_RADIUS_BLOCKS = 2.15f;
    /**
     * Count of explosion requests queued per row-bomb impact, also used as the initial capacity of
     * the explosion scratch list.
     */
    private static final int ROW_BOMB_EXPLOSION_STEPS = 6;
    private static final float SKY_KNIFE_SPEED = 38.0f;
    /**
     * Longest sub-step of a collision sweep: a move of length 1.0 is split into ceil(1.0 / 0.44) =
     * 3 steps of about 0.333 each.
     */
    private static final float COLLISION_STEP = 0.44f;
    /**
     * Added to the projectile radius for the player hit test, so a rock (radius 1.08) hits within
     * 2.80 of the point 0.80 below the camera.
     */
    private static final float PLAYER_HIT_RADIUS = 1.72f;
    /**
     * Once this many are live, addProjectile drops the oldest entry at index 0 before appending.
     */
    private static final int MAX_PROJECTILES = 256;

    /**
     * Trail segments this old are pruned in update and projectilesForRender; it is also the span
     * that ageFraction maps to 0..1.
     */
    private static final double MAGICAL_TRAIL_SECONDS = 0.35;
    /**
     * No trail segment is recorded while the arrow's previous position is within this distance of
     * its spawn point.
     */
    private static final float MAGICAL_TRAIL_MUZZLE_DISTANCE = 3.0f;
    private static final int MAX_MAGICAL_TRAIL_SEGMENTS = 240;

    // Authoritative presentation runs on the 20 Hz server tick; extrapolation
    // past the newest authoritative sample is bounded to a few ticks.
    private static final double AUTHORITATIVE_TICKS_PER_SECOND = 20.0;
    /**
     * 0.05 seconds per tick; converts tick spans into seconds for extrapolation and Hermite
     * tangents.
     */
    private static final float AUTHORITATIVE_TICK_SECONDS = (float) (1.0 / AUTHORITATIVE_TICKS_PER_SECOND);
    /**
     * Caps both the presentation clock (newest tick + 4) and the extrapolation span in
     * AuthoritativeTrack.present.
     */
    private static final double AUTHORITATIVE_MAX_EXTRAPOLATION_TICKS = 4.0;

    private final ArrayList<Projectile> projectiles = new ArrayList<>();
    /**
     * Read-only view of the live list, so callers see later changes; in mirror mode each rebuild
     * replaces its contents.
     */
    private final List<Projectile> projectilesView = Collections.unmodifiableList(projectiles);
    private final ArrayList<TracerSegment> magicalTrail = new ArrayList<>();
    private final List<TracerSegment> magicalTrailView = Collections.unmodifiableList(magicalTrail);
    /**
     * Reusable vectors; each call overwrites them, so their values only hold within the method
     * that set them.
     */
    private final Vector3f playerScratch = new Vector3f();
    private final Vector3f movementScratch = new Vector3f();
    private final Vector3f collisionStepScratch = new Vector3f();
    private final Vector3f rowBombDirectionScratch = new Vector3f();
    private final Vector3f rowBombCenterScratch = new Vector3f();
    /**
     * Cleared at the start of every update, so an explosion list returned earlier through
     * terrainExplosionView empties or changes on the next update.
     */
    private final ArrayList<TerrainExplosionRequest> terrainExplosionScratch = new ArrayList<>(ROW_BOMB_EXPLOSION_STEPS);
    private final List<TerrainExplosionRequest> terrainExplosionView = Collections.unmodifiableList(terrainExplosionScratch);
    /**
     * One result object that every update call mutates and returns.
     */
    private final ProjectileUpdateResult updateResult = new ProjectileUpdateResult();
    /**
     * Insertion order fixes the order of the rebuilt list; replacing a track under an existing id
     * keeps that id's position.
     */
    private final Map<Long, AuthoritativeTrack> authoritativeTracks = new LinkedHashMap<>();
    /**
     * Ids seen in the snapshot being applied; rejects duplicates and finds tracks that went
     * missing.
     */
    private final Set<Long> authoritativeIdsScratch = new HashSet<>();
    private final Vector3f authoritativePositionScratch = new Vector3f();
    private final Vector3f authoritativeVelocityScratch = new Vector3f();
    /**
     * Cell of the solid block found by the last findCollidingBlock hit; moveWithCollision reads it
     * at once to embed an arrow.
     */
    private int collisionBlockX;
    private int collisionBlockY;
    private int collisionBlockZ;
    /**
     * Damage from player hits and applyImmediatePlayerDamage, drained into the next update result.
     */
    private int pendingPlayerDamage;
    /**
     * Set by the first accepted snapshot; cleared only by clear().
     */
    private boolean authoritativeMirrorActive;
    /**
     * -1 means no snapshot has been applied yet, so the first valid snapshot always passes the
     * ordering check.
     */
    private long latestAuthoritativeStateRevision = -1L;
    private long latestAuthoritativeServerTick = -1L;
    /**
     * Fractional server tick being shown; advanced by local time and capped near the newest tick.
     */
    private double authoritativePresentationServerTick;
    /**
     * Local time of the last clock advance, used to measure elapsed seconds.
     */
    private double authoritativePresentationUpdatedAtSeconds;

    public List<Projectile> projectiles() {
        return projectilesView;
    }

    /**
     * Applies one server-published projectile membership set. Snapshots that are
     * not newer than the latest applied revision and tick are ignored. Projectiles
     * missing from the set are retired at the snapshot's server tick.
     */
    public void applyAuthoritativeSnapshot(long stateRevision, long serverTick,
                                            double receivedAtSeconds, List<Replica> replicas) {
        // Negative revisions or ticks are rejected here as well, although the message only
        // mentions time.
        if (stateRevision < 0L || serverTick < 0L || !Double.isFinite(receivedAtSeconds)) {
            throw new IllegalArgumentException(
                    "authoritative projectile snapshot time must be finite");
        }
        // Example with latest (rev 5, tick 100): (6, 100) and (5, 101) are applied; (5, 100) and
        // (4, 120) are dropped.
        if (stateRevision < latestAuthoritativeStateRevision
                || serverTick < latestAuthoritativeServerTick
                || stateRevision == latestAuthoritativeStateRevision
                && serverTick == latestAuthoritativeServerTick) {
            return;
        }
        // A null list counts as an empty snapshot, so every known track is marked removed at this
        // tick.
        List<Replica> safeReplicas = replicas == null ? Collections.emptyList() : replicas;
        // The first snapshot pins the clock to its tick. Later ones advance it by elapsed time
        // against the previous newest tick, since latestAuthoritativeServerTick is updated only
        // below.
        if (!authoritativeMirrorActive) {
            authoritativePresentationServerTick = serverTick;
            authoritativePresentationUpdatedAtSeconds = receivedAtSeconds;
        } else {
            advanceAuthoritativePresentationClock(receivedAtSeconds);
            // With no tracks and no incoming replicas nothing is interpolated, so the clock
            // resyncs to this tick instead of staying behind it.
            if (authoritativeTracks.isEmpty() && safeReplicas.isEmpty()) {
                authoritativePresentationServerTick = serverTick;
                authoritativePresentationUpdatedAtSeconds = receivedAtSeconds;
            }
        }
        authoritativeMirrorActive = true;
        latestAuthoritativeStateRevision =
                Math.max(latestAuthoritativeStateRevision, stateRevision);
        latestAuthoritativeServerTick = Math.max(latestAuthoritativeServerTick, serverTick);
        // Invalid replicas are skipped, and for a repeated id only the first occurrence in the
        // list is used.
        authoritativeIdsScratch.clear();
        for (Replica replica : safeReplicas) {
            if (!validAuthoritativeReplica(replica)
                    || !authoritativeIdsScratch.add(replica.id())) {
                continue;
            }
            AuthoritativeTrack track = authoritativeTracks.get(replica.id());
            // A known id whose identity no longer matches starts a fresh track
            // instead of continuing the old history.
            if (track == null || !track.matches(replica)) {
                // A new track starts with one sample at this tick; until the clock reaches that
                // tick, visibleAt keeps it hidden.
                track = new AuthoritativeTrack(replica, serverTick);
                authoritativeTracks.put(replica.id(), track);
            } else {
                // The scratch vectors receive the flight pose that accept presents when a replica
                // turns embedded.
                track.accept(replica, serverTick,
                        authoritativePositionScratch, authoritativeVelocityScratch);
            }
        }
        // Tracks absent from this snapshot get a removal tick; a later accept for the same id
        // cancels it.
        for (Map.Entry<Long, AuthoritativeTrack> entry : authoritativeTracks.entrySet()) {
            if (!authoritativeIdsScratch.contains(entry.getKey())) {
                entry.getValue().markRemoved(serverTick);
            }
        }
        // Rebuilds at the presentation tick rather than serverTick, so samples ahead of the clock
        // stay unseen until it catches up.
        rebuildAuthoritativeProjectiles(authoritativePresentationServerTick);
    }

    /**
     * Rebuilds authoritative projectiles for the given render time. The
     * presentation clock advances with elapsed time, bounded to a short
     * extrapolation horizon past the newest server tick.
     */
    public List<Projectile> projectilesForRender(double nowSeconds) {
        // Outside mirror mode, or with a non-finite time, the local list is returned untouched and
        // no trail is pruned.
        if (!authoritativeMirrorActive || !Double.isFinite(nowSeconds)) {
            return projectilesView;
        }
        magicalTrail.removeIf(segment ->
                nowSeconds - segment.createdAtSeconds() >= MAGICAL_TRAIL_SECONDS);
        // The clock advances to nowSeconds but not past the newest tick plus 4.
        double renderServerTick = advanceAuthoritativePresentationClock(nowSeconds);
        rebuildAuthoritativeProjectiles(renderServerTick);
        return projectilesView;
    }

    public List<TracerSegment> magicalTrailSegments() {
        return magicalTrailView;
    }

    /**
     * Resets every mode flag and counter, returning the manager to local simulation and accepting
     * any snapshot again.
     */
    public void clear() {
        projectiles.clear();
        magicalTrail.clear();
        authoritativeTracks.clear();
        authoritativeIdsScratch.clear();
        authoritativeMirrorActive = false;
        latestAuthoritativeStateRevision = -1L;
        latestAuthoritativeServerTick = -1L;
        authoritativePresentationServerTick = 0.0;
        authoritativePresentationUpdatedAtSeconds = 0.0;
        pendingPlayerDamage = 0;
    }

    public void spawnArrow(Vector3f origin, Vector3f direction,
                           float charge, ItemType arrowItem, double nowSeconds) {
        // A zero-length aim falls back to the +X axis.
        Vector3f shotDirection = normalizeOr(direction, new Vector3f(1.0f, 0.0f, 0.0f));
        // Charge is clamped to 0..1; a charge of 0.5 gives power 0.675 and speed about 46.4.
        float power = 0.35f + clamp(charge, 0.0f, 1.0f) * 0.65f;
        Vector3f velocity = new Vector3f(shotDirection).mul(ARROW_SPEED * power);
        Projectile.Type type = arrowItem == ItemType.MAGICAL_ARROW
                ? Projectile.Type.MAGICAL_ARROW : Projectile.Type.ARROW;
        // Radius 0.20 and a 24-second life; magical arrows deal 0 damage and plain arrows 5. The
        // spin value is derived from spawn time.
        addProjectile(new Projectile(type, new Vector3f(origin), velocity,
                0.20f, type == Projectile.Type.MAGICAL_ARROW ? 0 : 5,
                nowSeconds, ARROW_TTL_SECONDS, (float) (nowSeconds * 3.7)));
    }

    /**
     * Removes the first projectile matching the predicate.
     */
    public boolean removeFirstMatching(Predicate<Projectile> predicate) {
        // A null predicate removes nothing. In mirror mode a removed entry returns on the next
        // rebuild if its track is still visible.
        if (predicate == null) {
            return false;
        }
        Iterator<Projectile> iterator = projectiles.iterator();
        while (iterator.hasNext()) {
            Projectile projectile = iterator.next();
            if (predicate.test(projectile)) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    public void spawnRock(Vector3f origin, Vector3f target, double nowSeconds) {
        // Flight time is clamped to 0.65..2.4 s; rocks have radius 1.08, damage 12 and an 8-second
        // life.
        Vector3f velocity = ballisticVelocity(origin, target, ROCK_SPEED, ROCK_GRAVITY, 0.65f, 2.4f);
        addProjectile(new Projectile(Projectile.Type.ROCK, new Vector3f(origin), velocity,
                1.08f, 12, nowSeconds, 8.0, (float) (nowSeconds * 1.9)));
    }

    public void spawnRowBomb(Vector3f origin, Vector3f target, double nowSeconds) {
        // Same arc solution as rocks with flight time clamped to 0.50..1.9 s; radius 0.72, damage
        // 10, 6-second life.
        Vector3f velocity = ballisticVelocity(origin, target, ROW_BOMB_SPEED, ROW_BOMB_GRAVITY, 0.50f, 1.9f);
        addProjectile(new Projectile(Projectile.Type.ROW_BOMB, new Vector3f(origin), velocity,
                0.72f, 10, nowSeconds, 6.0, (float) (nowSeconds * 2.8)));
    }

    public void spawnSkyKnife(Vector3f origin, Vector3f target, double nowSeconds) {
        // A target at the origin falls straight down. Sky knives get no gravity in applyGravity or
        // authoritativeGravity, so their velocity stays fixed.
        Vector3f direction = new Vector3f(target).sub(origin);
        if (direction.lengthSquared() <= 0.0001f) {
            direction.set(0.0f, -1.0f, 0.0f);
        } else {
            direction.normalize();
        }
        Vector3f velocity = direction.mul(SKY_KNIFE_SPEED);
        // A single downward boost: a target straight below gives (0, -38 - 16, 0) = (0, -54, 0).
        velocity.y -= 16.0f;
        addProjectile(new Projectile(Projectile.Type.SKY_KNIFE, new Vector3f(origin), velocity,
                0.68f, 8, nowSeconds, 4.2, (float) (nowSeconds * 5.1)));
    }

    private void addProjectile(Projectile projectile) {
        // Evicts the oldest projectile, shifting the rest down by one.
        if (projectiles.size() >= MAX_PROJECTILES) {
            projectiles.remove(0);
        }
        projectiles.add(projectile);
    }

    public ProjectileUpdateResult update(ElroLia world, Camera camera,
                                         float deltaSeconds, double nowSeconds) {
        return update(world, camera, deltaSeconds, nowSeconds, null, null, null, null);
    }

    public ProjectileUpdateResult update(ElroLia world, Camera camera,
                                         float deltaSeconds, double nowSeconds,
                                         ProjectileTarget targetA,
                                         ProjectileTarget targetB,
                                         ProjectileTarget targetC,
                                         ProjectileTarget targetD) {
        // Emptying the explosion scratch here also empties the list handed out by the previous
        // call.
        terrainExplosionScratch.clear();
        // Expiry is checked against nowSeconds, so this pruning works in both modes.
        magicalTrail.removeIf(segment ->
                nowSeconds - segment.createdAtSeconds() >= MAGICAL_TRAIL_SECONDS);
        // While the mirror is active, projectiles are server-driven and not simulated locally.
        if (projectiles.isEmpty() || authoritativeMirrorActive) {
            return updateResult.set(consumePendingPlayerDamage(),
                    ElroLia.BlockEditResult.unchanged(), Collections.emptyList());
        }
        ElroLia.BlockEditResult terrainEdit = ElroLia.BlockEditResult.unchanged();
        // The player point sits 0.80 below the camera's view position and is shared by every hit
        // test below.
        Vector3f player = camera.viewPosition(playerScratch).sub(0.0f, 0.80f, 0.0f);

        Iterator<Projectile> iterator = projectiles.iterator();
        while (iterator.hasNext()) {
            Projectile projectile = iterator.next();
            // Expiry is checked first, so an expired embedded arrow is dropped without checking
            // its support.
            if (projectile.expired(nowSeconds)) {
                iterator.remove();
                continue;
            }
            // A projectile with a future creation time waits untouched.
            if (nowSeconds < projectile.createdAtSeconds()) {
                continue;
            }
            // An embedded arrow stays until its life ends or its supporting block is no longer
            // solid.
            if (projectile.embedded()) {
                if (!projectile.hasSupportingBlock(world)) {
                    iterator.remove();
                }
                continue;
            }

            // Stored before gravity and movement so the trail segment spans this frame's full
            // move.
            projectile.rememberPreviousPosition();
            applyGravity(projectile, deltaSeconds);
            Vector3f movement = movementScratch.set(projectile.velocity()).mul(deltaSeconds);
            // Gravity changes velocity before the move, so this frame's step already includes this
            // frame's gravity.
            boolean survivedMove = moveWithCollision(projectile, movement, world, nowSeconds);
            // Recorded even when the move hit a block; an arrow has then been stepped back one
            // sub-step, so the segment ends short of the block.
            if (projectile.type() == Projectile.Type.MAGICAL_ARROW) {
                recordMagicalTrail(projectile, nowSeconds);
            }
            // After a collision, an embedded arrow is kept, a row bomb queues its explosions, and
            // every other type is removed; terrainEdit stays unchanged.
            if (!survivedMove) {
                if (projectile.embedded()) {
                    continue;
                }
                if (projectile.type() == Projectile.Type.ROW_BOMB) {
                    queueRowBombTerrainExplosions(projectile, terrainExplosionScratch);
                }
                iterator.remove();
                continue;
            }

            // Plain arrows only test targets and never hurt the player. Evaluation stops at the
            // first target that reports a hit, so later targets are never asked.
            if (projectile.type() == Projectile.Type.ARROW) {
                // Arrows are consumed once any target reports a hit.
                if (hitProjectileTarget(projectile, nowSeconds, targetA, targetB, targetC)
                        || hitsTarget(projectile, nowSeconds, targetD)) {
                    iterator.remove();
                }
                continue;
            }

            if (projectile.type() == Projectile.Type.MAGICAL_ARROW) {
                // Magical arrows never hit the player.
                continue;
            }

            // Rocks, row bombs and sky knives reach here; a hit adds their damage to the pending
            // total and removes them.
            if (projectile.position().distanceSquared(player)
                    <= square(projectile.radius() + PLAYER_HIT_RADIUS)) {
                pendingPlayerDamage += projectile.damage();
                iterator.remove();
            }
        }
        return updateResult.set(consumePendingPlayerDamage(), terrainEdit,
                terrainExplosionScratch.isEmpty() ? Collections.emptyList() : terrainExplosionView);
    }

    /**
     * Targets are asked in order A, B, C, stopping at the first hit.
     */
    private static boolean hitProjectileTarget(Projectile projectile, double nowSeconds,
                                               ProjectileTarget targetA,
                                               ProjectileTarget targetB,
                                               ProjectileTarget targetC) {
        return hitsTarget(projectile, nowSeconds, targetA)
                || hitsTarget(projectile, nowSeconds, targetB)
                || hitsTarget(projectile, nowSeconds, targetC);
    }

    private static boolean hitsTarget(Projectile projectile, double nowSeconds,
                                      ProjectileTarget target) {
        // A null target never hits; otherwise the target alone decides from position, velocity,
        // radius and damage.
        return target != null && target.hitByProjectile(projectile.position(),
                projectile.velocity(), projectile.radius(), projectile.damage(), nowSeconds);
    }

    /**
     * Zero or negative damage is ignored; positive damage shows up in the next update result.
     */
    public void applyImmediatePlayerDamage(int damage) {
        if (damage > 0) {
            pendingPlayerDamage += damage;
        }
    }

    private int consumePendingPlayerDamage() {
        int damage = pendingPlayerDamage;
        pendingPlayerDamage = 0;
        return damage;
    }

    /**
     * Sky knives match no branch and keep a constant velocity.
     */
    private static void applyGravity(Projectile projectile, float deltaSeconds) {
        if (projectile.type() == Projectile.Type.ARROW
                || projectile.type() == Projectile.Type.MAGICAL_ARROW) {
            projectile.velocity().y -= ARROW_GRAVITY * deltaSeconds;
        } else if (projectile.type() == Projectile.Type.ROCK) {
            projectile.velocity().y -= ROCK_GRAVITY * deltaSeconds;
        } else if (projectile.type() == Projectile.Type.ROW_BOMB) {
            projectile.velocity().y -= ROW_BOMB_GRAVITY * deltaSeconds;
        }
    }

    /**
     * Explosion centers start 1.3 behind the impact along the flight direction and then advance by
     * 1.9, giving offsets -1.3, 0.6, 2.5, 4.4, 6.3 and 8.2, each with radius 2.15.
     */
    private void queueRowBombTerrainExplosions(Projectile projectile,
                                               List<TerrainExplosionRequest> terrainExplosions) {
        Vector3f direction = rowBombDirectionScratch.set(projectile.velocity());
        if (direction.lengthSquared() <= 0.0001f) {
            direction.set(0.0f, -1.0f, 0.0f);
        } else {
            direction.normalize();
        }
        Vector3f center = rowBombCenterScratch.set(projectile.position())
                .fma(-1.3f, direction);
        for (int i = 0; i < ROW_BOMB_EXPLOSION_STEPS; i++) {
            terrainExplosions.add(new TerrainExplosionRequest(center.x, center.y, center.z,
                    ROW_BOMB_EXPLOSION_RADIUS_BLOCKS));
            center.fma(1.9f, direction);
        }
    }

    /**
     * Stops at the first sub-step touching a solid block. Arrows move back to the last free
     * position and embed; other types stay where they collided.
     */
    private boolean moveWithCollision(Projectile projectile, Vector3f movement,
                                      ElroLia world, double nowSeconds) {
        float distance = movement.length();
        // A zero move still takes one zero-length step, so the current position is still tested.
        int steps = Math.max(1, (int) Math.ceil(distance / COLLISION_STEP));
        Vector3f step = collisionStepScratch.set(movement).div(steps);
        for (int i = 0; i < steps; i++) {
            projectile.position().add(step);
            if (findCollidingBlock(world, projectile.position(), projectile.radius())) {
                if (isArrow(projectile)) {
                    projectile.position().sub(step);
                    projectile.embedInBlock(collisionBlockX, collisionBlockY, collisionBlockZ,
                            nowSeconds, EMBEDDED_ARROW_TTL_SECONDS);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Tests every block cell overlapped by an axis-aligned cube of half-size radius, in z, y, x
     * order, and records the first solid one.
     */
    private boolean findCollidingBlock(ElroLia world, Vector3f position, float radius) {
        int minX = ElroLia.worldToBlock(position.x - radius);
        int maxX = ElroLia.worldToBlock(position.x + radius);
        int minY = ElroLia.worldToBlock(position.y - radius);
        int maxY = ElroLia.worldToBlock(position.y + radius);
        int minZ = ElroLia.worldToBlock(position.z - radius);
        int maxZ = ElroLia.worldToBlock(position.z + radius);
        for (int z = minZ; z <= maxZ; z++) {
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    ElroLia.Block block = world.blockAt(x, y, z);
                    if (block.isSolid()) {
                        collisionBlockX = x;
                        collisionBlockY = y;
                        collisionBlockZ = z;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isArrow(Projectile projectile) {
        return projectile.type() == Projectile.Type.ARROW
                || projectile.type() == Projectile.Type.MAGICAL_ARROW;
    }

    /**
     * Works on a copy of value; the fallback is returned normalized.
     */
    private static Vector3f normalizeOr(Vector3f value, Vector3f fallback) {
        Vector3f result = new Vector3f(value);
        if (result.lengthSquared() <= 0.0001f) {
            return fallback.normalize();
        }
        return result.normalize();
    }

    /**
     * Flight time is horizontal distance divided by speed, clamped. Vertical speed solves dy =
     * vy*t - g*t^2/2. Example for a rock 30 away on level ground: t = 0.667, horizontal speed 45,
     * vy = (0.5 * 8.5 * 0.444) / 0.667, about 2.83.
     */
    private static Vector3f ballisticVelocity(Vector3f origin, Vector3f target,
                                              float horizontalSpeed, float gravity,
                                              float minTime, float maxTime) {
        Vector3f delta = new Vector3f(target).sub(origin);
        float horizontalDistance = (float) Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // A target straight above or below launches straight up at no less than 4.
        if (horizontalDistance <= 0.001f) {
            return new Vector3f(0.0f, Math.max(4.0f, delta.y), 0.0f);
        }
        float time = clamp(horizontalDistance / Math.max(0.001f, horizontalSpeed), minTime, maxTime);
        return new Vector3f(
                delta.x / time,
                (delta.y + 0.5f * gravity * time * time) / time,
                delta.z / time);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float square(float value) {
        return value * value;
    }

    /**
     * A replica needs a positive id, a non-negative owner, a type, finite floats and times, a
     * positive radius and non-negative damage.
     */
    private static boolean validAuthoritativeReplica(Replica replica) {
        return replica != null
                && replica.id() > 0L
                && replica.ownerUserId() >= 0L
                && replica.type() != null
                && Float.isFinite(replica.x())
                && Float.isFinite(replica.y())
                && Float.isFinite(replica.z())
                && Float.isFinite(replica.velocityX())
                && Float.isFinite(replica.velocityY())
                && Float.isFinite(replica.velocityZ())
                && Float.isFinite(replica.radius())
                && replica.radius() > 0.0f
                && replica.damage() >= 0
                && Double.isFinite(replica.createdAtSeconds())
                && Double.isFinite(replica.expiresAtSeconds())
                && Float.isFinite(replica.spin());
    }

    /**
     * Must agree with applyGravity so extrapolated arcs bend like local ones; sky knives use 0.
     */
    private static float authoritativeGravity(Projectile.Type type) {
        return switch (type) {
            case ARROW, MAGICAL_ARROW -> ARROW_GRAVITY;
            case ROCK -> ROCK_GRAVITY;
            case ROW_BOMB -> ROW_BOMB_GRAVITY;
            case SKY_KNIFE -> 0.0f;
        };
    }

    /**
     * Advances the presentation server tick by elapsed seconds, never going more
     * than a few ticks past the newest authoritative server tick.
     */
    private double advanceAuthoritativePresentationClock(double nowSeconds) {
        // Negative elapsed time counts as zero. Example: tick 100 set at 10.0 s; at 10.1 s it
        // becomes 102. With newest tick 101, 10.5 s would give 110 but is capped at 105.
        double elapsedSeconds = Math.max(0.0,
                nowSeconds - authoritativePresentationUpdatedAtSeconds);
        double advancedTick = authoritativePresentationServerTick
                + elapsedSeconds * AUTHORITATIVE_TICKS_PER_SECOND;
        // With no server tick yet recorded, nothing caps the advance.
        double confirmedHorizon = latestAuthoritativeServerTick < 0L
                ? advancedTick
                : latestAuthoritativeServerTick + AUTHORITATIVE_MAX_EXTRAPOLATION_TICKS;
        authoritativePresentationServerTick =
                Math.min(advancedTick, confirmedHorizon);
        // The stored time never moves backwards, so an older nowSeconds cannot rewind the clock.
        authoritativePresentationUpdatedAtSeconds =
                Math.max(authoritativePresentationUpdatedAtSeconds, nowSeconds);
        return authoritativePresentationServerTick;
    }

    /**
     * The list then holds only the visible tracks' projectiles. Each track reuses its Projectile
     * object, so an id keeps the same instance across rebuilds.
     */
    private void rebuildAuthoritativeProjectiles(double renderServerTick) {
        projectiles.clear();
        Iterator<Map.Entry<Long, AuthoritativeTrack>> iterator =
                authoritativeTracks.entrySet().iterator();
        while (iterator.hasNext()) {
            AuthoritativeTrack track = iterator.next().getValue();
            // Once the clock reaches the removal tick the track is deleted for good; a later
            // snapshot with that id starts a fresh track.
            if (track.retiredAt(renderServerTick)) {
                iterator.remove();
                continue;
            }
            if (!track.visibleAt(renderServerTick)) {
                continue;
            }
            track.present(renderServerTick,
                    authoritativePositionScratch, authoritativeVelocityScratch);
            // present() has just written the pose into this projectile.
            projectiles.add(track.projectile());
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Each segment runs from the pre-move to the post-move position of one update.
     */
    private void recordMagicalTrail(Projectile projectile, double nowSeconds) {
        Vector3f from = projectile.previousPosition();
        Vector3f to = projectile.position();
        if (from.distanceSquared(projectile.spawnPosition())
                < square(MAGICAL_TRAIL_MUZZLE_DISTANCE)) {
            return;
        }
        // Moves below 0.001 in length add no segment.
        if (from.distanceSquared(to) <= 1.0e-6f) {
            return;
        }
        magicalTrail.add(new TracerSegment(from.x, from.y, from.z,
                to.x, to.y, to.z, nowSeconds));
        // Beyond 240 segments, the oldest are dropped first.
        while (magicalTrail.size() > MAX_MAGICAL_TRAIL_SEGMENTS) {
            magicalTrail.remove(0);
        }
    }

    /** Trail segment for one movement step of a magical arrow. */
    public record TracerSegment(float startX, float startY, float startZ,
                                float endX, float endY, float endZ, double createdAtSeconds) {
        /**
         * Age scaled by the trail lifetime and clamped: a segment created at 10.0 s has fraction
         * 0.5 at 10.175 s and 1.0 from 10.35 s.
         */
        public float ageFraction(double nowSeconds) {
            double age = (nowSeconds - createdAtSeconds) / MAGICAL_TRAIL_SECONDS;
            return (float) Math.min(1.0, Math.max(0.0, age));
        }
    }

    /**
     * Explosion center in world coordinates with a radius in blocks, queued by row-bomb impacts.
     */
    public record TerrainExplosionRequest(float worldX, float worldY, float worldZ,
                                          float radiusBlocks) {}

    /**
     * One server-published projectile state, carrying its id, owner and type.
     */
    public record Replica(long id, long ownerUserId, Projectile.Type type,
                          float x, float y, float z,
                          float velocityX, float velocityY, float velocityZ,
                          float radius, int damage,
                          double createdAtSeconds, double expiresAtSeconds,
                          float spin,
                          boolean embedded, double embeddedAtSeconds,
                          int supportingBlockX, int supportingBlockY,
                          int supportingBlockZ) {}

    /**
     * Buffers authoritative samples and presents a cubic Hermite interpolation
     * between them, extrapolating a few ticks past the newest sample. Removal
     * takes effect at its server tick.
     */
    private static final class AuthoritativeTrack {
        /**
         * A single Projectile per track, updated in place by present and installMetadata.
         */
        private final Projectile projectile;
        /**
         * Samples kept in ascending server-tick order, with the oldest at the front.
         */
        private final Deque<AuthoritativeSample> samples = new ArrayDeque<>();
        /**
         * Last velocity longer than 0.01, used as the presented velocity once the projectile is
         * embedded.
         */
        private final Vector3f embeddedOrientation = new Vector3f(1.0f, 0.0f, 0.0f);
        /**
         * -1 means no pending removal.
         */
        private long removalServerTick = -1L;

        private AuthoritativeTrack(Replica replica, long serverTick) {
            // Life is the replica's expiry minus creation, but at least 0.05 seconds.
            double ttl = Math.max(
                    0.05,
                    replica.expiresAtSeconds() - replica.createdAtSeconds());
            projectile = new Projectile(replica.id(), replica.ownerUserId(), replica.type(),
                    new Vector3f(replica.x(), replica.y(), replica.z()),
                    new Vector3f(replica.velocityX(), replica.velocityY(), replica.velocityZ()),
                    replica.radius(), replica.damage(),
                    replica.createdAtSeconds(), ttl, replica.spin());
            AuthoritativeSample sample = sample(replica, serverTick);
            samples.addLast(sample);
            rememberOrientation(sample.velocity());
            installMetadata(replica);
        }

        private Projectile projectile() {
            return projectile;
        }

        /**
         * Only identity fields are compared; position, velocity and embed state may change freely.
         * Radius must match exactly.
         */
        private boolean matches(Replica replica) {
            return projectile.ownerUserId() == replica.ownerUserId()
                    && projectile.type() == replica.type()
                    && Float.compare(projectile.radius(), replica.radius()) == 0
                    && projectile.damage() == replica.damage();
        }

        /**
         * Hidden before its first sample's tick and from its removal tick onward.
         */
        private boolean visibleAt(double renderServerTick) {
            AuthoritativeSample first = samples.peekFirst();
            return first != null && renderServerTick >= first.serverTick()
                    && (removalServerTick < 0L || renderServerTick < removalServerTick);
        }

        private boolean retiredAt(double renderServerTick) {
            return removalServerTick >= 0L && renderServerTick >= removalServerTick;
        }

        /**
         * Repeated reports keep the earliest removal tick.
         */
        private void markRemoved(long serverTick) {
            if (removalServerTick < 0L) {
                removalServerTick = serverTick;
            } else {
                // Keep the earliest reported removal tick.
                removalServerTick = Math.min(removalServerTick, serverTick);
            }
        }

        private void accept(Replica replica, long serverTick,
                            Vector3f impactPosition, Vector3f impactVelocity) {
            AuthoritativeSample latest = samples.peekLast();
            // Samples older than the newest one are ignored; a sample for the
            // same tick replaces the newest one.
            if (latest == null || serverTick < latest.serverTick()) {
                return;
            }
            // Being listed again cancels any pending removal.
            removalServerTick = -1L;
            // The old samples are presented at the impact tick, and that velocity is kept as the
            // orientation. This also prunes history and overwrites the caller's scratch vectors.
            if (!latest.embedded() && replica.embedded()) {
                // Present the flight up to the impact tick so the embedded
                // arrow keeps its flight orientation.
                present(serverTick, impactPosition, impactVelocity);
                rememberOrientation(impactVelocity);
            }
            AuthoritativeSample next = sample(replica, serverTick);
            if (serverTick == latest.serverTick()) {
                samples.removeLast();
            }
            samples.addLast(next);
            // An embedded replica with near-zero velocity leaves the impact orientation in place;
            // a non-zero one replaces it.
            rememberOrientation(next.velocity());
            installMetadata(replica);
        }

        private void installMetadata(Replica replica) {
            projectile.applyAuthoritativeMetadata(replica.expiresAtSeconds(),
                    replica.embedded(), replica.embeddedAtSeconds(),
                    replica.supportingBlockX(), replica.supportingBlockY(),
                    replica.supportingBlockZ());
        }

        /**
         * Picks one of three cases: an embedded sample holds still, a pair of samples is
         * interpolated, or the latest sample is extrapolated. The result goes into the outputs and
         * the projectile.
         */
        private void present(double renderServerTick,
                             Vector3f presentedPosition,
                             Vector3f presentedVelocity) {
            // Pruning first leaves at most one sample at or before the render tick ahead of the
            // rest.
            pruneHistory(renderServerTick);
            AuthoritativeSample from = samples.peekFirst();
            if (from == null) {
                return;
            }
            AuthoritativeSample to = null;
            // Finds the last sample at or before the render tick and the first one after it.
            for (AuthoritativeSample candidate : samples) {
                if (candidate.serverTick() <= renderServerTick) {
                    from = candidate;
                } else {
                    to = candidate;
                    break;
                }
            }
            if (from.embedded()) {
                presentedPosition.set(from.position());
                presentedVelocity.set(embeddedOrientation);
            } else if (to != null && renderServerTick > from.serverTick()) {
                interpolate(from, to, renderServerTick, presentedPosition, presentedVelocity);
            } else {
                // Clamped to 0..4 ticks, so a render tick before the sample freezes at it and the
                // overshoot stays bounded.
                double elapsedTicks = clamp(renderServerTick - from.serverTick(), 0.0,
                        AUTHORITATIVE_MAX_EXTRAPOLATION_TICKS);
                float elapsedSeconds =
                        (float) (elapsedTicks * AUTHORITATIVE_TICK_SECONDS);
                float gravity = authoritativeGravity(projectile.type());
                presentedPosition.set(from.position())
                        .fma(elapsedSeconds, from.velocity());
                // The drop of g*t*(t + dt)/2 equals the sum of per-tick steps that apply gravity
                // before moving. Example: an arrow after 2 ticks (t = 0.1) drops 0.5 * 9 * 0.1 *
                // 0.15 = 0.0675.
                presentedPosition.y -= 0.5f * gravity * elapsedSeconds
                        * (elapsedSeconds + AUTHORITATIVE_TICK_SECONDS);
                presentedVelocity.set(from.velocity())
                        .add(0.0f, -gravity * elapsedSeconds, 0.0f);
            }
            projectile.applyAuthoritativePresentation(presentedPosition, presentedVelocity);
        }

        /**
         * Drops front samples while the second one is not after the render tick, always keeping at
         * least one.
         */
        private void pruneHistory(double renderServerTick) {
            while (samples.size() > 1) {
                Iterator<AuthoritativeSample> iterator = samples.iterator();
                iterator.next();
                AuthoritativeSample second = iterator.next();
                if (second.serverTick() > renderServerTick) {
                    return;
                }
                samples.removeFirst();
            }
        }

        /**
         * Cubic Hermite curve between two samples, with tangents equal to velocity times the span
         * in seconds. Only called when from's tick < render tick < to's tick, so the span is
         * positive.
         */
        private static void interpolate(AuthoritativeSample from, AuthoritativeSample to,
                                        double renderServerTick,
                                        Vector3f presentedPosition,
                                        Vector3f presentedVelocity) {
            double tickSpan = to.serverTick() - from.serverTick();
            // At progress 0.5 the weights are h00 = 0.5, h10 = 0.125, h01 = 0.5, h11 = -0.125.
            float progress = (float) clamp((renderServerTick - from.serverTick()) / tickSpan, 0.0, 1.0);
            float u2 = progress * progress;
            float u3 = u2 * progress;
            float h00 = 2.0f * u3 - 3.0f * u2 + 1.0f;
            float h10 = u3 - 2.0f * u2 + progress;
            float h01 = -2.0f * u3 + 3.0f * u2;
            float h11 = u3 - u2;
            float durationSeconds = (float) (tickSpan * AUTHORITATIVE_TICK_SECONDS);
            presentedPosition.set(
                    h00 * from.position().x + h10 * durationSeconds * from.velocity().x
                            + h01 * to.position().x + h11 * durationSeconds * to.velocity().x,
                    h00 * from.position().y + h10 * durationSeconds * from.velocity().y
                            + h01 * to.position().y + h11 * durationSeconds * to.velocity().y,
                    h00 * from.position().z + h10 * durationSeconds * from.velocity().z
                            + h01 * to.position().z + h11 * durationSeconds * to.velocity().z);
            // Derivatives of the weights with respect to progress. Dividing the position terms by
            // the duration gives units per second; the tangent terms already carry the duration,
            // so it cancels.
            float dh00 = 6.0f * u2 - 6.0f * progress;
            float dh10 = 3.0f * u2 - 4.0f * progress + 1.0f;
            float dh01 = -6.0f * u2 + 6.0f * progress;
            float dh11 = 3.0f * u2 - 2.0f * progress;
            presentedVelocity.set(
                    (dh00 * from.position().x + dh01 * to.position().x) / durationSeconds
                            + dh10 * from.velocity().x + dh11 * to.velocity().x,
                    (dh00 * from.position().y + dh01 * to.position().y) / durationSeconds
                            + dh10 * from.velocity().y + dh11 * to.velocity().y,
                    (dh00 * from.position().z + dh01 * to.position().z) / durationSeconds
                            + dh10 * from.velocity().z + dh11 * to.velocity().z);
        }

        /**
         * Copies the replica's values into new vectors, so later presentation cannot change stored
         * samples.
         */
        private static AuthoritativeSample sample(Replica replica, long serverTick) {
            return new AuthoritativeSample(serverTick,
                    new Vector3f(replica.x(), replica.y(), replica.z()),
                    new Vector3f(replica.velocityX(), replica.velocityY(), replica.velocityZ()),
                    replica.embedded());
        }

        /**
         * Velocities with squared length 0.0001 or less keep the previous orientation.
         */
        private void rememberOrientation(Vector3f velocity) {
            if (velocity.lengthSquared() > 0.0001f) {
                embeddedOrientation.set(velocity);
            }
        }
    }

    private record AuthoritativeSample(long serverTick, Vector3f position,
                                       Vector3f velocity, boolean embedded) {}

    /**
     * Per-update output: damage dealt to the player, a terrain edit and explosion requests. Only
     * the manager can change it.
     */
    public static final class ProjectileUpdateResult {
        private int playerDamage;
        private ElroLia.BlockEditResult terrainEdit =
                ElroLia.BlockEditResult.unchanged();
        /**
         * Starts as an empty list until the first update sets it.
         */
        private List<TerrainExplosionRequest> terrainExplosions = Collections.emptyList();

        private ProjectileUpdateResult set(int playerDamage,
                                           ElroLia.BlockEditResult terrainEdit,
                                           List<TerrainExplosionRequest> terrainExplosions) {
            this.playerDamage = playerDamage;
            this.terrainEdit = terrainEdit;
            this.terrainExplosions = terrainExplosions;
            return this;
        }

        public int playerDamage() {
            return playerDamage;
        }

        public ElroLia.BlockEditResult terrainEdit() {
            return terrainEdit;
        }

        public List<TerrainExplosionRequest> terrainExplosions() {
            return terrainExplosions;
        }
    }
}
