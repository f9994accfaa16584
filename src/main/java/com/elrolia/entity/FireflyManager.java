/*
 * Simulates up to fourteen night-time fireflies around the camera, or mirrors fireflies from
 * server snapshots. In local play, update checks the daylight level, spawns fireflies onto a ring
 * around the player, sends one roaming firefly to a flower on a timer or on request, and then
 * advances each firefly through its state. A firefly roams, relocates when it is too far from the
 * player, and on a flower visit descends, licks, ascends and roams again. Server snapshots go
 * through the transform tracker, which keys replicas by positive id; locally spawned fireflies
 * have id 0. Melee, smoke and projectile kills all share one kill path that records dust drops, a
 * burst and a respawn cooldown.
 */
package com.elrolia.entity;

import com.elrolia.engine.Camera;
import com.elrolia.engine.DayNightCycle;
import com.elrolia.world.ElroLia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.joml.Vector3f;

/**
 * Night-only fireflies that wander the air and occasionally settle on a flower
 * to lick it. Runs a local simulation, or mirrors server snapshots when those
 * are applied.
 */
public final class FireflyManager implements ProjectileTarget {
    /**
     * ROAMING can become RELOCATING and then return to ROAMING. A flower visit runs DESCENDING,
     * LICKING, ASCENDING and then ROAMING again.
     */
    public enum State { ROAMING, RELOCATING, DESCENDING, LICKING, ASCENDING }

    /** Seconds of pure lick before a firefly lifts off. */
    public static final float LICK_SECONDS = 1.25f * 15f;

    /**
     * spawnMissingFireflies refills the list up to this cap in a single call.
     */
    private static final int MAX_FIREFLIES = 14;
    // Daylight at or below this counts as night.
    private static final float NIGHT_DAYLIGHT_THRESHOLD = 0.02f;
    /**
     * Horizontal distance from the camera, in world units, used both for spawning and for
     * relocation targets.
     */
    private static final float SPAWN_RING_MIN = 24f;
    private static final float SPAWN_RING_MAX = 100f;
    // Past this distance a roaming firefly flies back to the ring around the player.
    private static final float RECYCLE_DISTANCE = 180f;
    /**
     * Height above the top of the ground block at the firefly's column, rolled anew for each
     * target.
     */
    private static final float ROAM_ALTITUDE_MIN = 24f;
    private static final float ROAM_ALTITUDE_MAX = 40f;
    private static final float ROAM_SPEED = 7.5f;
    private static final float RELOCATE_SPEED = 26f;
    private static final float DESCEND_SPEED = 9f;
    private static final float ASCEND_SPEED = 8f;
    private static final float JITTER_STRENGTH = 2.6f;
    /**
     * Added to the projectile's radius in hitByProjectile.
     */
    private static final float HIT_RADIUS = 0.45f;
    /**
     * Farthest distance along the view ray that a melee swing counts. The near limit of 0.4 is
     * written inline in nearestMeleeTarget.
     */
    private static final float MELEE_REACH = 6.8f;
    private static final float MELEE_HIT_RADIUS = 0.85f;
    /**
     * A burst reaches ageFraction 1 after this many seconds, and is then pruned by update or
     * updateAuthoritativePresentation.
     */
    private static final double BURST_SECONDS = 0.45;
    private static final double WANDER_RETARGET_MIN_SECONDS = 1.6;
    private static final double WANDER_RETARGET_MAX_SECONDS = 3.4;
    private static final double VISIT_INTERVAL_MIN_SECONDS = 12.8;
    private static final double VISIT_INTERVAL_MAX_SECONDS = 27.2;
    private static final double RESPAWN_COOLDOWN_SECONDS = 3.5;
    /**
     * A visit samples 120 random columns in a 73 by 73 block square (36 blocks each way plus the
     * centre).
     */
    private static final int FLOWER_SEARCH_SAMPLES = 120;
    private static final int FLOWER_SEARCH_RADIUS_BLOCKS = 36;
    /**
     * Passed to the transform tracker when it is constructed.
     */
    private static final float AUTHORITATIVE_TELEPORT_DISTANCE = 16f;
    private static final float AUTHORITATIVE_MAX_EXTRAPOLATION_SPEED = 40f;

    /** One roaming or lit bug. */
    public static final class Firefly {
        /**
         * Zero for locally spawned fireflies and positive for server replicas;
         * updateAuthoritativePresentation relies on this to prune only replicas.
         */
        private final long id;
        private final Vector3f position = new Vector3f();
        private final Vector3f wanderTarget = new Vector3f();
        private final float blinkPhase;
        private final float jitterSeed;
        private State state = State.ROAMING;
        /**
         * Time of the next wander hop. Setting it to the current time forces a new hop on the next
         * roaming update.
         */
        private double retargetAt;
        /**
         * Set when descent arrives; licking ends once the clock passes it.
         */
        private double lickUntil;
        /**
         * World point above the flower that DESCENDING flies to and LICKING wobbles around.
         */
        private float lickAnchorX;
        private float lickAnchorY;
        private float lickAnchorZ;
        // Relocation target: offset from the camera and altitude above ground.
        private float relocateOffsetX;
        private float relocateOffsetZ;
        private float relocateAltitude;

        private Firefly(long id, float blinkPhase, float jitterSeed) {
            this.id = id;
            this.blinkPhase = blinkPhase;
            this.jitterSeed = jitterSeed;
        }

        /**
         * Local fireflies use id 0, so the authoritative pruning never removes them.
         */
        private Firefly(float blinkPhase, float jitterSeed) {
            this(0L, blinkPhase, jitterSeed);
        }

        public long id() { return id; }

        /** Live world position of this firefly. */
        public Vector3f position() { return position; }

        /** Per-firefly phase offset so emissive blinks never move in unison. */
        public float blinkPhase() { return blinkPhase; }

        public State state() { return state; }

        public boolean isLicking() { return state == State.LICKING; }
    }


    /**
     * Server view of one firefly. A replica with a null state becomes ROAMING, and a replica whose
     * id is zero or negative is ignored.
     */
    public record Replica(long id, float x, float y, float z,
                          float blinkPhase, float jitterSeed, State state) {
    }

    /** Short-lived pop effect emitted when a firefly is killed. */
    public record Burst(float x, float y, float z, double createdAtSeconds, int seed) {
        /** 0..1 age of the burst at @p nowSeconds, clamped to that range. */
        public float ageFraction(double nowSeconds) {
            // Example: a burst created at 10.0 and read at 10.225 gives 0.225 / 0.45 = 0.5.
            double age = (nowSeconds - createdAtSeconds) / BURST_SECONDS;
            return (float) Math.min(1.0, Math.max(0.0, age));
        }
    }

    /**
     * Holds both local and replicated fireflies; the read-only views below reflect every change to
     * these lists.
     */
    private final ArrayList<Firefly> fireflies = new ArrayList<>(MAX_FIREFLIES);
    private final List<Firefly> firefliesView = Collections.unmodifiableList(fireflies);
    /**
     * Copies of kill positions that accumulate until clearPendingDustDrops is called.
     */
    private final ArrayList<Vector3f> pendingDustDrops = new ArrayList<>();
    private final List<Vector3f> pendingDustDropsView = Collections.unmodifiableList(pendingDustDrops);
    private final ArrayList<Burst> bursts = new ArrayList<>();
    private final List<Burst> burstsView = Collections.unmodifiableList(bursts);
    /**
     * Scratch vectors reused by every call, so their contents hold only until the next call.
     */
    private final Vector3f targetOriginScratch = new Vector3f();
    private final Vector3f targetDirectionScratch = new Vector3f();
    /**
     * Filled in by DayNightCycle.stateAt on each update.
     */
    private final DayNightCycle.State skyScratch = new DayNightCycle.State();
    private final Vector3f moveScratch = new Vector3f();
    private final Vector3f directionScratch = new Vector3f();
    /**
     * Holds server transforms and yields interpolated poses for each presentation time.
     */
    private final AuthoritativeEntityTransformTracker authoritativeTransforms =
            new AuthoritativeEntityTransformTracker(AUTHORITATIVE_TELEPORT_DISTANCE,
                    AUTHORITATIVE_MAX_EXTRAPOLATION_SPEED);

    /**
     * reset replaces this generator with a seeded one.
     */
    private Random random = new Random();
    /**
     * A negative value means no visit is scheduled yet; the first night update rolls one.
     */
    private double nextVisitAt = -1.0;
    // Earliest time missing fireflies may respawn after a kill.
    private double nextSpawnAt = -1.0;
    /**
     * Block coordinates of the flower; a later queueForcedVisit call overwrites an unserved
     * request.
     */
    private int forcedVisitX;
    private int forcedVisitY;
    private int forcedVisitZ;
    private boolean forcedVisitPending;

    public List<Firefly> fireflies() { return firefliesView; }
    /**
     * Replicas only, keyed by server id; each entry is also present in fireflies.
     */
    private final Map<Long, Firefly> authoritativeFireflies = new HashMap<>();

    /**
     * Applies a complete server snapshot. Nothing changes when the transform
     * tracker rejects the snapshot; a null list clears all fireflies.
     */
    public void applyAuthoritativeSnapshot(long serverTick, double arrivalSeconds,
                                           List<Replica> replicas) {
        if (replicas == null) {
            fireflies.clear();
            authoritativeFireflies.clear();
            authoritativeTransforms.clear();
            return;
        }
        // Each replica becomes a transform with yaw 0. Both loops use the same filter, so the
        // tracker and the map see the same ids.
        List<AuthoritativeEntityTransformTracker.Transform> transforms =
                new ArrayList<>(replicas.size());
        for (Replica replica : replicas) {
            if (replica == null || replica.id() <= 0L) continue;
            transforms.add(new AuthoritativeEntityTransformTracker.Transform(
                    replica.id(), replica.x(), replica.y(), replica.z(), 0f));
        }
        // A rejected snapshot returns before any firefly is created or changed.
        if (!authoritativeTransforms.submitCompleteSnapshot(
                serverTick, arrivalSeconds, transforms)) return;
        for (Replica replica : replicas) {
            if (replica == null || replica.id() <= 0L) continue;
            // A firefly is created only for an unseen id, placed at the replica position and
            // appended to the list. Existing fireflies keep their blink phase and jitter seed and
            // only take the new state, because their position comes from the tracker.
            Firefly firefly = authoritativeFireflies.computeIfAbsent(replica.id(),
                    ignored -> {
                        Firefly created = new Firefly(replica.id(),
                                replica.blinkPhase(), replica.jitterSeed());
                        created.position.set(replica.x(), replica.y(), replica.z());
                        fireflies.add(created);
                        return created;
                    });
            firefly.state = replica.state() == null ? State.ROAMING : replica.state();
        }
        // Refreshes positions at arrival time so new replicas move onto tracker poses at once.
        updateAuthoritativePresentation(arrivalSeconds);
    }

    /**
     * Moves each replica to its tracker pose at nowSeconds and drops replicas whose ids the
     * tracker no longer reports. Local fireflies with id 0 survive, and expired bursts are pruned
     * here as well.
     */
    public void updateAuthoritativePresentation(double nowSeconds) {
        Set<Long> visibleIds = new HashSet<>();
        for (AuthoritativeEntityTransformTracker.Pose pose :
                authoritativeTransforms.visiblePosesAt(nowSeconds)) {
            Firefly firefly = authoritativeFireflies.get(pose.id());
            if (firefly == null) continue;
            visibleIds.add(pose.id());
            firefly.position.set(pose.x(), pose.y(), pose.z());
        }
        authoritativeFireflies.keySet().removeIf(id -> !visibleIds.contains(id));
        fireflies.removeIf(firefly -> firefly.id > 0L && !visibleIds.contains(firefly.id));
        bursts.removeIf(burst -> burst.ageFraction(nowSeconds) >= 1f);
    }

    public List<Burst> bursts() { return burstsView; }

    /**
     * Clears every list and the tracker, and reseeds the generator from seed XOR a constant, so
     * the same seed repeats the same spawns. The forced-visit coordinates stay, but the pending
     * flag drops.
     */
    public void reset(long seed) {
        fireflies.clear();
        authoritativeFireflies.clear();
        authoritativeTransforms.clear();
        pendingDustDrops.clear();
        bursts.clear();
        random = new Random(seed ^ 0x5deece66dL);
        nextVisitAt = -1.0;
        nextSpawnAt = -1.0;
        forcedVisitPending = false;
    }

    /**
     * Positions of fireflies killed since the last call to
     * {@link #clearPendingDustDrops()}.
     */
    public List<Vector3f> pendingDustDrops() { return pendingDustDropsView; }

    public void clearPendingDustDrops() { pendingDustDrops.clear(); }

    /**
     * Whether a firefly lies within melee reach close to the view ray.
     */
    public boolean hasFireflyTarget(Camera camera) {
        // Uses the same selection as hitFirstFirefly, so a true result means a swing would kill.
        return nearestMeleeTarget(camera) != null;
    }

    /** Kills the firefly closest to the camera position, if any. */
    public boolean killNearestForSmoke(Camera camera, double nowSeconds) {
        // Ignores view direction and reach: the firefly nearest to camera.position() dies, and an
        // empty list returns false.
        Firefly best = null;
        float bestDistanceSquared = Float.MAX_VALUE;
        for (Firefly firefly : fireflies) {
            float distanceSquared =
                    firefly.position.distanceSquared(camera.position());
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                best = firefly;
            }
        }
        if (best == null) return false;
        kill(best, nowSeconds);
        return true;
    }

    /**
     * Applies one melee swing: with positive damage the nearest firefly along
     * the view ray dies.
     */
    public boolean hitFirstFirefly(Camera camera, int damage, double nowSeconds) {
        // A damage of zero or less returns false before any targeting. Any positive amount kills
        // outright.
        if (damage <= 0) return false;
        Firefly best = nearestMeleeTarget(camera);
        if (best == null) return false;
        kill(best, nowSeconds);
        return true;
    }

    /**
     * Projects each offset onto the forward vector to get the distance along the ray. The squared
     * distance from the ray then follows by Pythagoras, which holds when forward is unit length.
     * Example with forward (0,0,1) and offset (0.5,0,3): along is 3, and the radial squared is
     * 9.25 - 9 = 0.25, which is within 0.85² = 0.7225, so the firefly is a hit. The closest
     * qualifying firefly along the ray wins.
     */
    private Firefly nearestMeleeTarget(Camera camera) {
        Vector3f origin = camera.viewPosition(targetOriginScratch);
        Vector3f direction = camera.forward(targetDirectionScratch);
        Firefly best = null;
        float bestAlong = Float.MAX_VALUE;
        float squaredRadius = MELEE_HIT_RADIUS * MELEE_HIT_RADIUS;
        for (Firefly firefly : fireflies) {
            float dx = firefly.position.x - origin.x;
            float dy = firefly.position.y - origin.y;
            float dz = firefly.position.z - origin.z;
            float along = dx * direction.x + dy * direction.y + dz * direction.z;
            if (along < 0.4f || along > MELEE_REACH) continue;
            float radialSquared =
                    (dx * dx + dy * dy + dz * dz) - (along * along);
            if (radialSquared <= squaredRadius && along < bestAlong) {
                bestAlong = along;
                best = firefly;
            }
        }
        return best;
    }

    /**
     * Copies the position into a new vector because the firefly object leaves the list. The burst
     * seed is drawn from the same generator, and the respawn cooldown restarts on every kill.
     */
    private void kill(Firefly firefly, double nowSeconds) {
        fireflies.remove(firefly);
        pendingDustDrops.add(new Vector3f(firefly.position));
        bursts.add(new Burst(
                firefly.position.x, firefly.position.y, firefly.position.z,
                nowSeconds, random.nextInt()));
        nextSpawnAt = nowSeconds + RESPAWN_COOLDOWN_SECONDS;
    }

    /**
     * Queues a flower visit. A later update sends the first roaming firefly
     * to descend onto the given block.
     */
    public void queueForcedVisit(int blockX, int blockY, int blockZ) {
        // These are the flower block itself; beginDescent uses them directly, with no surface
        // search.
        forcedVisitX = blockX;
        forcedVisitY = blockY;
        forcedVisitZ = blockZ;
        forcedVisitPending = true;
    }

    /**
     * Advances every firefly by {@code deltaSeconds}.
     */
    public void update(ElroLia world, Camera camera, float deltaSeconds,
                       double nowSeconds, double worldTimeSeconds) {
        // Runs before the night check, so bursts also expire during the day.
        bursts.removeIf(burst -> burst.ageFraction(nowSeconds) >= 1f);

        boolean night = DayNightCycle.stateAt(worldTimeSeconds, skyScratch).daylight()
                <= NIGHT_DAYLIGHT_THRESHOLD;
        if (!night) {
            // Daylight removes all fireflies.
            fireflies.clear();
            nextVisitAt = -1.0;
            nextSpawnAt = -1.0;
            return;
        }

        // Spawning is blocked only by the cooldown, so after every firefly is killed the list can
        // stay empty until the cooldown passes.
        spawnMissingFireflies(world, camera, nowSeconds);
        if (fireflies.isEmpty()) return;

        // The request stays pending across updates until some firefly is ROAMING.
        if (forcedVisitPending) {
            Firefly volunteer = firstRoaming();
            if (volunteer != null) {
                beginDescent(volunteer, forcedVisitX, forcedVisitY,
                        forcedVisitZ, nowSeconds);
                forcedVisitPending = false;
            }
        }

        if (nextVisitAt < 0.0) {
            nextVisitAt = nowSeconds
                    + randomBetween(VISIT_INTERVAL_MIN_SECONDS, VISIT_INTERVAL_MAX_SECONDS);
        }
        // The next visit is rescheduled even when no firefly is roaming or no flower is found, so
        // a failed attempt waits a full 12.8 to 27.2 seconds.
        if (nowSeconds >= nextVisitAt) {
            nextVisitAt = nowSeconds
                    + randomBetween(VISIT_INTERVAL_MIN_SECONDS, VISIT_INTERVAL_MAX_SECONDS);
            Firefly volunteer = firstRoaming();
            if (volunteer != null) startFlowerVisit(world, volunteer, nowSeconds);
        }

        // The state handlers never add to or remove from the list, so iterating it here is
        // allowed.
        for (Firefly firefly : fireflies) {
            switch (firefly.state) {
                case ROAMING -> updateRoaming(world, camera, firefly, deltaSeconds, nowSeconds);
                case RELOCATING -> updateRelocating(world, camera, firefly, deltaSeconds, nowSeconds);
                case DESCENDING -> updateDescending(firefly, deltaSeconds, nowSeconds);
                case LICKING -> updateLicking(firefly, nowSeconds);
                case ASCENDING -> updateAscending(firefly, deltaSeconds, nowSeconds);
            }
        }
    }

    /**
     * Once the cooldown has passed (a negative value means no wait), the list is refilled to the
     * cap. Blink phase is about 0 to 2π and the jitter seed is 0 to 97. Setting the wander target
     * to the position, with retargetAt at now, makes the first roaming update roll a hop.
     */
    private void spawnMissingFireflies(ElroLia world, Camera camera, double nowSeconds) {
        if (fireflies.size() >= MAX_FIREFLIES || nowSeconds < nextSpawnAt) return;
        while (fireflies.size() < MAX_FIREFLIES) {
            Firefly firefly = new Firefly(
                    random.nextFloat() * 6.2832f,
                    random.nextFloat() * 97f);
            placeAroundPlayer(world, camera, firefly);
            firefly.wanderTarget.set(firefly.position);
            firefly.retargetAt = nowSeconds;
            fireflies.add(firefly);
        }
    }

    private void placeAroundPlayer(ElroLia world, Camera camera, Firefly firefly) {
        double angle = random.nextDouble() * Math.PI * 2.0;
        float distance = (float) randomBetween(SPAWN_RING_MIN, SPAWN_RING_MAX);
        float x = camera.position().x + (float) Math.cos(angle) * distance;
        float z = camera.position().z + (float) Math.sin(angle) * distance;
        firefly.position.set(x, roamAltitudeAt(world, x, z), z);
    }

    /**
     * Takes the ground height of the block column under the point and adds a random 24 to 40.
     */
    private float roamAltitudeAt(ElroLia world, float worldX, float worldZ) {
        int ground = world.heightAtIndex(
                ElroLia.worldToBlock(worldX), ElroLia.worldToBlock(worldZ));
        return ElroLia.blockTopToWorld(ground)
                + (float) randomBetween(ROAM_ALTITUDE_MIN, ROAM_ALTITUDE_MAX);
    }

    private void updateRoaming(ElroLia world, Camera camera, Firefly firefly,
                               float deltaSeconds, double nowSeconds) {
        // Compares the full 3D squared distance against 180² = 32400.
        float recycleSquared = RECYCLE_DISTANCE * RECYCLE_DISTANCE;
        if (firefly.position.distanceSquared(camera.position()) > recycleSquared) {
            // Too far from the player: fly back to a random point on the spawn
            // ring, kept relative to the camera while travelling.
            double angle = random.nextDouble() * Math.PI * 2.0;
            float ringDistance = (float) randomBetween(SPAWN_RING_MIN, SPAWN_RING_MAX);
            // Stored relative to the camera; updateRelocating rebuilds the target from the current
            // camera on each update, so the target follows the player.
            firefly.relocateOffsetX = (float) Math.cos(angle) * ringDistance;
            firefly.relocateOffsetZ = (float) Math.sin(angle) * ringDistance;
            firefly.relocateAltitude = (float) randomBetween(
                    ROAM_ALTITUDE_MIN, ROAM_ALTITUDE_MAX);
            firefly.state = State.RELOCATING;
            return;
        }

        if (nowSeconds >= firefly.retargetAt) {
            firefly.retargetAt = nowSeconds
                    + randomBetween(WANDER_RETARGET_MIN_SECONDS, WANDER_RETARGET_MAX_SECONDS);
            // Short hops around the current spot keep drift gentle; relocation
            // jumps are reserved for when the player leaves the area.
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Hops 5 to 16 units horizontally, with altitude re-rolled against the ground at the
            // target column.
            float hop = (float) randomBetween(5.0, 16.0);
            float targetX = firefly.position.x + (float) Math.cos(angle) * hop;
            float targetZ = firefly.position.z + (float) Math.sin(angle) * hop;
            firefly.wanderTarget.set(targetX, roamAltitudeAt(world, targetX, targetZ), targetZ);
        }

        moveTowards(firefly, firefly.wanderTarget, ROAM_SPEED, deltaSeconds);

        // Rolled curves on top of the straight move keep a single firefly from
        // visibly beelining between targets.
        float t = (float) nowSeconds + firefly.jitterSeed;
        // The jitter is scaled by deltaSeconds, so at most 2.6 units per second are added on x and
        // z and 1.82 on y.
        firefly.position.add(
                (float) Math.sin(t * 3.1f) * JITTER_STRENGTH * deltaSeconds,
                (float) Math.sin(t * 2.3f + 1.7f) * JITTER_STRENGTH * 0.7f * deltaSeconds,
                (float) Math.cos(t * 2.7f + 0.6f) * JITTER_STRENGTH * deltaSeconds);
    }

    private void updateRelocating(ElroLia world, Camera camera, Firefly firefly,
                                  float deltaSeconds, double nowSeconds) {
        // The target and its ground height are recomputed on each update because the camera moves.
        float targetX = camera.position().x + firefly.relocateOffsetX;
        float targetZ = camera.position().z + firefly.relocateOffsetZ;
        int ground = world.heightAtIndex(
                ElroLia.worldToBlock(targetX), ElroLia.worldToBlock(targetZ));
        moveScratch.set(targetX,
                ElroLia.blockTopToWorld(ground) + firefly.relocateAltitude, targetZ);
        // On arrival the firefly roams from where it stands and rolls a hop immediately.
        if (moveTowards(firefly, moveScratch, RELOCATE_SPEED, deltaSeconds)) {
            firefly.state = State.ROAMING;
            firefly.wanderTarget.set(firefly.position);
            firefly.retargetAt = nowSeconds;
        }
    }

    /**
     * Samples random columns around the firefly and checks the block one above the surface for a
     * flower. If no sample hits, the firefly stays ROAMING and samples may repeat.
     */
    private void startFlowerVisit(ElroLia world, Firefly firefly, double nowSeconds) {
        int centerX = ElroLia.worldToBlock(firefly.position.x);
        int centerZ = ElroLia.worldToBlock(firefly.position.z);
        for (int attempt = 0; attempt < FLOWER_SEARCH_SAMPLES; attempt++) {
            int x = centerX + random.nextInt(FLOWER_SEARCH_RADIUS_BLOCKS * 2 + 1)
                    - FLOWER_SEARCH_RADIUS_BLOCKS;
            int z = centerZ + random.nextInt(FLOWER_SEARCH_RADIUS_BLOCKS * 2 + 1)
                    - FLOWER_SEARCH_RADIUS_BLOCKS;
            int surface = world.heightAtIndex(x, z);
            if (world.blockAt(x, surface + 1, z).isFlower()) {
                beginDescent(firefly, x, surface + 1, z, nowSeconds);
                return;
            }
        }
    }

    /**
     * The anchor is the centre of the block in x and z, and 1.6 above the block's base in y.
     */
    private void beginDescent(Firefly firefly, int flowerX, int flowerY, int flowerZ,
                              double nowSeconds) {
        firefly.state = State.DESCENDING;
        firefly.lickAnchorX = ElroLia.blockCenterToWorld(flowerX);
        // Hover just above the flower cell so the bug reads as perched on the
        // bloom rather than inside its mesh.
        firefly.lickAnchorY = ElroLia.blockToWorld(flowerY) + 1.6f;
        firefly.lickAnchorZ = ElroLia.blockCenterToWorld(flowerZ);
        firefly.retargetAt = nowSeconds;
    }

    private void updateDescending(Firefly firefly, float deltaSeconds, double nowSeconds) {
        moveScratch.set(firefly.lickAnchorX, firefly.lickAnchorY, firefly.lickAnchorZ);
        if (moveTowards(firefly, moveScratch, DESCEND_SPEED, deltaSeconds)) {
            firefly.state = State.LICKING;
            firefly.lickUntil = nowSeconds + LICK_SECONDS;
        }
    }

    /**
     * The position is rewritten from the anchor each update, so the wobble stays within 0.12
     * horizontally and 0.10 vertically.
     */
    private void updateLicking(Firefly firefly, double nowSeconds) {
        // A small idle wobble so the perched bug reads as alive rather than a
        // frozen particle.
        float t = (float) nowSeconds + firefly.jitterSeed;
        firefly.position.set(
                firefly.lickAnchorX + (float) Math.sin(t * 1.9f) * 0.12f,
                firefly.lickAnchorY + (float) Math.sin(t * 2.8f) * 0.10f,
                firefly.lickAnchorZ + (float) Math.cos(t * 1.6f) * 0.12f);

        // After LICK_SECONDS (18.75) the firefly aims at a point up to 5 units away on each
        // horizontal axis and 24 to 40 above its current height, not above the ground.
        if (nowSeconds >= firefly.lickUntil) {
            firefly.state = State.ASCENDING;
            firefly.wanderTarget.set(
                    firefly.position.x + (random.nextFloat() - 0.5f) * 10f,
                    firefly.position.y + (float) randomBetween(ROAM_ALTITUDE_MIN, ROAM_ALTITUDE_MAX),
                    firefly.position.z + (random.nextFloat() - 0.5f) * 10f);
        }
    }

    /**
     * On arrival, retargetAt set to now makes the next roaming update roll a wander hop.
     */
    private void updateAscending(Firefly firefly, float deltaSeconds, double nowSeconds) {
        if (moveTowards(firefly, firefly.wanderTarget, ASCEND_SPEED, deltaSeconds)) {
            firefly.state = State.ROAMING;
            firefly.retargetAt = nowSeconds;
        }
    }

    /**
     * Moves a distance of speed times deltaSeconds toward the target and returns true on arrival,
     * which callers use to change state. It snaps to the target within one step or at a near-zero
     * distance, which also avoids dividing by about zero. Example: at distance 10, speed 7.5 and
     * delta 0.1 give a step of 0.75, and fma adds 0.075 of the offset.
     */
    private boolean moveTowards(Firefly firefly, Vector3f target, float speed, float deltaSeconds) {
        directionScratch.set(target).sub(firefly.position);
        float distance = directionScratch.length();
        float step = speed * deltaSeconds;
        if (distance <= step || distance <= 1.0e-4f) {
            firefly.position.set(target);
            return true;
        }
        firefly.position.fma(step / distance, directionScratch);
        return false;
    }

    /**
     * Returns the earliest firefly in list order that is roaming, or null.
     */
    private Firefly firstRoaming() {
        for (Firefly firefly : fireflies) {
            if (firefly.state == State.ROAMING) return firefly;
        }
        return null;
    }

    /**
     * Uniform in [min, max), because nextDouble never returns 1.
     */
    private double randomBetween(double min, double max) {
        return min + random.nextDouble() * (max - min);
    }

    /**
     * Kills the first firefly in list order that overlaps the projectile, which need not be the
     * nearest. Example: radius 0.2 gives a reach of 0.65. It returns right after kill, so removing
     * from the list inside the loop does no harm.
     */
    @Override
    public boolean hitByProjectile(Vector3f point, Vector3f velocity, float radius,
                                   int damage, double nowSeconds) {
        // Sphere overlap test: projectile radius plus HIT_RADIUS.
        float reach = radius + HIT_RADIUS;
        float reachSquared = reach * reach;
        for (int i = 0; i < fireflies.size(); i++) {
            Firefly firefly = fireflies.get(i);
            if (firefly.position.distanceSquared(point) <= reachSquared) {
                kill(firefly, nowSeconds);
                return true;
            }
        }
        return false;
    }
}
