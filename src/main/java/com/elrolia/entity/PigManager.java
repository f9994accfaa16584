/*
 * Runs the game's pigs in one of two ways that share the id-keyed pig map. Locally, update() rolls
 * spawns for 48-block cells around the player, then wanders, drops, despawns and removes pigs each
 * frame. When snapshots arrive, applyAuthoritativeSnapshot() and updateAuthoritativePresentation()
 * create pigs from server replicas, move them to tracker poses and drop any pig without a visible
 * pose. Both paths take melee hits through a camera ray and projectile hits through a sphere test,
 * and both leave a smoke puff when a pig dies.
 */
package com.elrolia.entity;

import com.elrolia.engine.Camera;
import com.elrolia.inventory.ItemType;
import com.elrolia.item.DroppedItemManager;
import com.elrolia.world.ElroLia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.joml.Vector3f;

public final class PigManager implements ProjectileTarget {
    /**
     * Cells are square on X and Z; each cell is rolled for spawns once, then stays in
     * generatedCells until pruned.
     */
    private static final int CELL_SIZE_BLOCKS = 48;
    private static final int ACTIVE_RADIUS_BLOCKS = 170;
    /**
     * updatePigs doubles this, so living pigs are removed beyond 420 units of full 3D distance
     * from the camera.
     */
    private static final int DESPAWN_RADIUS_BLOCKS = 210;
    private static final int MAX_PIGS = 56;
    /**
     * Measured as Chebyshev distance in cells from the player's cell; cells farther out are
     * forgotten and can be rolled again.
     */
    private static final int GENERATED_CELL_RETAIN_RADIUS = 9;
    /**
     * Caps rolled cells per frame, while the next constant caps cursor positions examined,
     * including positions that fall outside the active box.
     */
    private static final int MAX_SPAWN_CELLS_PER_FRAME = 3;
    private static final int MAX_SPAWN_CELL_CANDIDATES_PER_FRAME = 12;
    /**
     * Chance that a rolled cell spawns any pig.
     */
    private static final double CELL_SPAWN_CHANCE = 0.38;
    /**
     * Distance along the view ray within which a melee hit can land.
     */
    private static final float PIG_REACH = 7.5f;
    /**
     * Radius around a point 0.96 above the pig's position, used by both hit tests.
     */
    private static final float PIG_HIT_RADIUS = 1.1f;
    private static final float PIG_GROUND_CLEARANCE = 0.06f;
    /**
     * Largest height change a walking pig may take, and the headroom used when searching for
     * ground.
     */
    private static final float MAX_STEP_DELTA = 1.10f;
    /**
     * Units per second a pig may drop toward the ground while settling.
     */
    private static final float FALL_SPEED = 22.0f;
    private static final float WANDER_SPEED_MIN = 0.70f;
    private static final float WANDER_SPEED_MAX = 1.64f;
    /**
     * Per-second damping on a dead pig's velocity.
     */
    private static final float DEAD_FRICTION = 4.5f;

    /**
     * Both values go only to the transform tracker's constructor.
     */
    private static final float AUTHORITATIVE_TELEPORT_DISTANCE = 16.0f;
    private static final float AUTHORITATIVE_MAX_EXTRAPOLATION_SPEED = 24.0f;

    /**
     * Holds locally spawned pigs and replica pigs in the same map, keyed by their ids.
     */
    private final Map<Long, Pig> pigsById = new HashMap<>(112);
    /**
     * A read-only live view, so callers see additions and removals without copying.
     */
    private final Collection<Pig> pigsView = Collections.unmodifiableCollection(pigsById.values());
    /**
     * Packed keys of cells that have already been rolled, so a cell spawns at most once while it
     * stays retained.
     */
    private final Set<Long> generatedCells = new HashSet<>(648);
    /**
     * Drives wandering, loot, and smoke seeds; reset() reseeds it from the world seed.
     */
    private final Random random = new Random(0L);
    /**
     * Reseeded per cell, so a cell's spawn outcome depends only on the world seed and the cell,
     * not on the order cells are visited.
     */
    private final Random cellRandom = new Random(0L);
    private long worldSeed;
    private long nextPigId = 1L;
    /**
     * The MIN_VALUE sentinel makes the first spawn pass reset the cursor.
     */
    private int spawnCursorPlayerCellX = Integer.MIN_VALUE;
    private int spawnCursorPlayerCellZ = Integer.MIN_VALUE;
    /**
     * Ring is the Chebyshev distance from the player's cell; index is the position along that
     * ring's perimeter.
     */
    private int spawnCursorRing;
    private int spawnCursorIndex;
    private int lastFrameSpawnCellCandidates;
    /**
     * Scratch vectors reused by hit tests and targeting, so these calls allocate nothing.
     */
    private final Vector3f knockbackScratch = new Vector3f();
    private final Vector3f targetOriginScratch = new Vector3f();
    private final Vector3f targetDirectionScratch = new Vector3f();
    private final ArrayList<SmokePuff> smokePuffs = new ArrayList<>();
    private final List<SmokePuff> smokePuffsView = Collections.unmodifiableList(smokePuffs);
    private final AuthoritativeEntityTransformTracker authoritativeTransforms = new AuthoritativeEntityTransformTracker(
            AUTHORITATIVE_TELEPORT_DISTANCE,
            AUTHORITATIVE_MAX_EXTRAPOLATION_SPEED
    );

    public List<SmokePuff> smokePuffs() {
        return smokePuffsView;
    }

    public Collection<Pig> pigs() {
        return pigsView;
    }

    /**
     * A null collection clears every pig and all tracker state. Otherwise, pigs change only if the
     * tracker accepts the snapshot.
     */
    public void applyAuthoritativeSnapshot(long serverTick, double arrivalSeconds, Collection<Replica> replicas) {
        if (replicas == null) {
            pigsById.clear();
            authoritativeTransforms.clear();
            return;
        }
        List<AuthoritativeEntityTransformTracker.Transform> transforms = new ArrayList<>(replicas.size());
        for (Replica replica : replicas) {
            if (replica != null && replica.id() > 0L) {
                // Replicas with a null entry or a non-positive id are skipped, and yaw is handed
                // to the tracker in degrees.
                transforms.add(new AuthoritativeEntityTransformTracker.Transform(
                        replica.id(),
                        replica.x(),
                        replica.y(),
                        replica.z(),
                        (float) Math.toDegrees(replica.yawRadians())
                ));
            }
        }
        // On rejection nothing else changes: no pigs are added and no metadata is applied.
        if (!authoritativeTransforms.submitCompleteSnapshot(serverTick, arrivalSeconds, transforms)) {
            return;
        }
        for (Replica replica : replicas) {
            if (replica == null || replica.id() <= 0L) {
                continue;
            }
            // New replica pigs pass 0 where spawned pigs pass their cell key, and positive
            // infinity where spawned pigs pass a start time. Existing pigs keep their object and
            // only get metadata.
            Pig pig = pigsById.computeIfAbsent(replica.id(), ignored -> new Pig(
                    replica.id(),
                    0L,
                    new Vector3f(replica.x(), replica.y(), replica.z()),
                    replica.yawRadians(),
                    Double.POSITIVE_INFINITY
            ));
            pig.applyAuthoritativeMetadata(replica.health(), replica.stateStartedAtSeconds());
        }
        // Poses are applied at once at the arrival time, so new replicas get a pose in the same
        // call.
        updateAuthoritativePresentation(arrivalSeconds);
    }

    /**
     * Builds the set of ids that both have a visible pose and exist in the map, then applies those
     * poses.
     */
    public void updateAuthoritativePresentation(double nowSeconds) {
        Set<Long> visibleIds = new HashSet<>();
        for (AuthoritativeEntityTransformTracker.Pose pose : authoritativeTransforms.visiblePosesAt(nowSeconds)) {
            Pig pig = pigsById.get(pose.id());
            if (pig == null) {
                continue;
            }
            visibleIds.add(pose.id());
            pig.applyAuthoritativePresentation(pose);
        }
        // Drops every pig, locally spawned ones included, whose id is not in that set.
        pigsById.keySet().removeIf(id -> !visibleIds.contains(id));
        // Puffs whose age fraction has reached 1 expire here as well as in update().
        smokePuffs.removeIf(puff -> puff.ageFraction(nowSeconds) >= 1.0f);
    }

    /**
     * Adds a smoke puff 0.9 above the feet only when this hit leaves the pig dead; the puff gets
     * its own random int.
     */
    private void damagePig(Pig pig, int damage, Vector3f knockback, double nowSeconds) {
        pig.damage(damage, knockback, nowSeconds);
        if (pig.isDead()) {
            smokePuffs.add(new SmokePuff(pig.position().x, pig.position().y + 0.9f, pig.position().z, nowSeconds, random.nextInt()));
        }
    }

    /**
     * Reseeding random from the world seed makes wandering and loot rolls repeat for the same seed
     * and call sequence.
     */
    public void reset(long worldSeed) {
        this.worldSeed = worldSeed;
        nextPigId = 1L;
        pigsById.clear();
        authoritativeTransforms.clear();
        generatedCells.clear();
        smokePuffs.clear();
        spawnCursorPlayerCellX = Integer.MIN_VALUE;
        spawnCursorPlayerCellZ = Integer.MIN_VALUE;
        spawnCursorRing = 0;
        spawnCursorIndex = 0;
        lastFrameSpawnCellCandidates = 0;
        random.setSeed(worldSeed ^ 0x5d4b17c20f4291a3L);
    }

    /**
     * Spawning runs before updatePigs, so new pigs are settled and moved in the same frame.
     */
    public void update(ElroLia world, Camera camera, DroppedItemManager droppedItems, float deltaSeconds, double nowSeconds) {
        smokePuffs.removeIf(puff -> puff.ageFraction(nowSeconds) >= 1.0f);
        spawnNearPlayer(world, camera, nowSeconds);
        updatePigs(world, camera, droppedItems, deltaSeconds, nowSeconds);
    }

    public int generatedCellCountForDiagnostics() {
        return generatedCells.size();
    }

    public int lastFrameSpawnCellCandidateCountForDiagnostics() {
        return lastFrameSpawnCellCandidates;
    }

    public int maxSpawnCellCandidatesPerFrameForDiagnostics() {
        return MAX_SPAWN_CELL_CANDIDATES_PER_FRAME;
    }

    /**
     * Uses the same ray test as hitFirstPig, so a true result means a melee hit would land.
     */
    public boolean hasPigTarget(Camera camera) {
        return nearestTarget(camera) != null;
    }

    /**
     * Returns false without effect for non-positive damage or when no living pig is on the ray.
     */
    public boolean hitFirstPig(Camera camera, int damage, double nowSeconds) {
        if (damage <= 0) {
            return false;
        }
        Pig best = nearestTarget(camera);
        if (best == null) {
            return false;
        }

        // Knockback is horizontal. Looking straight down gives forward (0,-1,0), which zeroes
        // after dropping y, so the pig's own facing (sin yaw, cos yaw) is used instead.
        Vector3f knockback = camera.forward(knockbackScratch);
        knockback.y = 0.0f;
        if (knockback.lengthSquared() <= 0.0001f) {
            knockback.set((float) Math.sin(best.yawRadians()), 0.0f, (float) Math.cos(best.yawRadians()));
        } else {
            knockback.normalize();
        }
        knockback.mul(2.9f);
        // The lift is set after scaling, so it is always 0.72 whatever the horizontal push.
        knockback.y = 0.72f;
        damagePig(best, damage, knockback, nowSeconds);
        return true;
    }

    /**
     * Picks the living pig whose center is closest to the point inside the combined radius.
     */
    @Override
    public boolean hitByProjectile(Vector3f point, Vector3f velocity, float radius, int damage, double nowSeconds) {
        if (damage <= 0) {
            return false;
        }
        Pig best = null;
        float bestDistanceSquared = Float.MAX_VALUE;
        // For example, a 0.25 projectile gives 1.35, compared squared against 1.8225.
        float hitRadius = PIG_HIT_RADIUS + radius;
        float hitRadiusSquared = hitRadius * hitRadius;
        for (Pig pig : pigsById.values()) {
            if (pig.isDead()) {
                continue;
            }
            float dx = pig.position().x - point.x;
            float dy = (pig.position().y + 0.96f) - point.y;
            float dz = pig.position().z - point.z;
            float distanceSquared = dx * dx + dy * dy + dz * dz;
            if (distanceSquared <= hitRadiusSquared && distanceSquared < bestDistanceSquared) {
                best = pig;
                bestDistanceSquared = distanceSquared;
            }
        }
        if (best == null) {
            return false;
        }

        // Unlike melee, knockback follows the full normalized velocity, vertical part included,
        // before y is overwritten with 0.84.
        Vector3f knockback = knockbackScratch.set(velocity);
        if (knockback.lengthSquared() <= 0.0001f) {
            knockback.set((float) Math.sin(best.yawRadians()), 0.0f, (float) Math.cos(best.yawRadians()));
        } else {
            knockback.normalize();
        }
        knockback.mul(3.5f);
        knockback.y = 0.84f;
        damagePig(best, damage, knockback, nowSeconds);
        return true;
    }

    /**
     * Projects each pig center onto the forward ray. Perpendicular distance is right only when
     * forward has unit length.
     */
    private Pig nearestTarget(Camera camera) {
        Vector3f origin = camera.viewPosition(targetOriginScratch);
        Vector3f direction = camera.forward(targetDirectionScratch);
        Pig best = null;
        float bestAlong = Float.MAX_VALUE;
        for (Pig pig : pigsById.values()) {
            if (pig.isDead()) {
                continue;
            }
            float dx = pig.position().x - origin.x;
            float dy = (pig.position().y + 0.96f) - origin.y;
            float dz = pig.position().z - origin.z;
            float along = dx * direction.x + dy * direction.y + dz * direction.z;
            // Pigs closer than 0.70 along the ray, behind the camera, or beyond reach are skipped.
            if (along < 0.70f || along > PIG_REACH) {
                continue;
            }
            // Squared distance from the ray. For example, a pig 3 along and 1 off-axis gives 10 -
            // 9 = 1, within 1.21.
            float distanceSquared = dx * dx + dy * dy + dz * dz - along * along;
            // The winner is the pig nearest along the ray, not the one nearest the ray axis.
            if (distanceSquared <= PIG_HIT_RADIUS * PIG_HIT_RADIUS && along < bestAlong) {
                bestAlong = along;
                best = pig;
            }
        }
        return best;
    }

    /**
     * Pruning runs before the population check, so cells are forgotten even while the pig cap
     * blocks spawning.
     */
    private void spawnNearPlayer(ElroLia world, Camera camera, double nowSeconds) {
        int playerBlockX = ElroLia.worldToBlock(camera.position().x);
        int playerBlockZ = ElroLia.worldToBlock(camera.position().z);
        int playerCellX = Math.floorDiv(playerBlockX, CELL_SIZE_BLOCKS);
        int playerCellZ = Math.floorDiv(playerBlockZ, CELL_SIZE_BLOCKS);
        pruneGeneratedCells(playerCellX, playerCellZ);
        if (pigsById.size() >= MAX_PIGS) {
            return;
        }
        // Bounding box of cells touched by the active radius. For example, player block 100 gives
        // cells -2..5 around player cell 2, so the X reach is 4 rings.
        int minCellX = Math.floorDiv(playerBlockX - ACTIVE_RADIUS_BLOCKS, CELL_SIZE_BLOCKS);
        int maxCellX = Math.floorDiv(playerBlockX + ACTIVE_RADIUS_BLOCKS, CELL_SIZE_BLOCKS);
        int minCellZ = Math.floorDiv(playerBlockZ - ACTIVE_RADIUS_BLOCKS, CELL_SIZE_BLOCKS);
        int maxCellZ = Math.floorDiv(playerBlockZ + ACTIVE_RADIUS_BLOCKS, CELL_SIZE_BLOCKS);
        int maxRing = Math.max(
                Math.max(Math.abs(minCellX - playerCellX), Math.abs(maxCellX - playerCellX)),
                Math.max(Math.abs(minCellZ - playerCellZ), Math.abs(maxCellZ - playerCellZ))
        );
        // The cursor survives across frames, so successive frames continue the spiral instead of
        // restarting it.
        resetSpawnCursorIfNeeded(playerCellX, playerCellZ, maxRing);

        // While the cap blocks spawning this stays at the previous frame's value.
        lastFrameSpawnCellCandidates = 0;
        int generatedThisFrame = 0;
        int candidatesChecked = 0;
        while (pigsById.size() < MAX_PIGS
                && generatedThisFrame < MAX_SPAWN_CELLS_PER_FRAME
                && candidatesChecked < MAX_SPAWN_CELL_CANDIDATES_PER_FRAME) {
            int dx = spawnCursorDx(spawnCursorRing, spawnCursorIndex);
            int dz = spawnCursorDz(spawnCursorRing, spawnCursorIndex);
            // The cursor advances before the checks, so skipped or already-rolled cells are never
            // revisited within a sweep.
            advanceSpawnCursor(maxRing);
            candidatesChecked++;
            lastFrameSpawnCellCandidates = candidatesChecked;

            int cellX = playerCellX + dx;
            int cellZ = playerCellZ + dz;
            // Cells inside maxRing but outside the box cost a candidate without being rolled.
            if (cellX < minCellX || cellX > maxCellX || cellZ < minCellZ || cellZ > maxCellZ) {
                continue;
            }
            long cellKey = cellKey(cellX, cellZ);
            if (generatedCells.contains(cellKey)) {
                continue;
            }
            // A cell is marked before rolling, so it counts toward the per-frame limit even when
            // it spawns nothing.
            generatedCells.add(cellKey);
            generatedThisFrame++;
            maybeSpawnCell(world, cellX, cellZ, cellKey, nowSeconds);
        }
    }

    /**
     * Restarts the spiral at ring 0 when the player changes cell or the box shrinks below the
     * current ring.
     */
    private void resetSpawnCursorIfNeeded(int playerCellX, int playerCellZ, int maxRing) {
        if (spawnCursorPlayerCellX == playerCellX
                && spawnCursorPlayerCellZ == playerCellZ
                && spawnCursorRing <= maxRing) {
            return;
        }
        spawnCursorPlayerCellX = playerCellX;
        spawnCursorPlayerCellZ = playerCellZ;
        spawnCursorRing = 0;
        spawnCursorIndex = 0;
    }

    /**
     * Walks the ring's perimeter, then steps outward, and wraps to ring 0 after maxRing so the
     * sweep repeats.
     */
    private void advanceSpawnCursor(int maxRing) {
        int candidateCount = spawnCursorCandidateCount(spawnCursorRing);
        spawnCursorIndex++;
        if (spawnCursorIndex < candidateCount) {
            return;
        }
        spawnCursorIndex = 0;
        spawnCursorRing++;
        if (spawnCursorRing > maxRing) {
            spawnCursorRing = 0;
        }
    }

    /**
     * Ring r has 8r cells on its square perimeter, and ring 0 is the player's own cell.
     */
    private static int spawnCursorCandidateCount(int ring) {
        return ring == 0 ? 1 : ring * 8;
    }

    /**
     * Together with spawnCursorDz, walks ring r in 4 edges of 2r cells. Ring 1 gives
     * (-1,-1),(0,-1),(1,-1),(1,0),(1,1),(0,1),(-1,1),(-1,0).
     */
    private static int spawnCursorDx(int ring, int index) {
        if (ring == 0) {
            return 0;
        }
        int side = ring * 2;
        if (index < side) {
            return -ring + index;
        }
        if (index < side * 2) {
            return ring;
        }
        if (index < side * 3) {
            return ring - (index - side * 2);
        }
        return -ring;
    }

    private static int spawnCursorDz(int ring, int index) {
        if (ring == 0) {
            return 0;
        }
        int side = ring * 2;
        if (index < side) {
            return -ring;
        }
        if (index < side * 2) {
            return -ring + (index - side);
        }
        if (index < side * 3) {
            return ring;
        }
        return ring - (index - side * 3);
    }

    /**
     * Only the cell record is dropped here; pigs spawned from a cell are not removed.
     */
    private void pruneGeneratedCells(int playerCellX, int playerCellZ) {
        generatedCells.removeIf(cell ->
                Math.max(Math.abs(cellX(cell) - playerCellX), Math.abs(cellZ(cell) - playerCellZ)) > GENERATED_CELL_RETAIN_RADIUS
        );
    }

    private void maybeSpawnCell(ElroLia world, int cellX, int cellZ, long cellKey, double nowSeconds) {
        // The seed mixes the world seed with the cell key, so each revisit of a cell after pruning
        // replays the same rolls.
        cellRandom.setSeed(mix(worldSeed ^ cellKey ^ 0x6a123948fedcba21L));
        if (cellRandom.nextDouble() > CELL_SPAWN_CHANCE) {
            return;
        }

        // 18% of spawning cells try for two pigs, and each attempt still stops at the pig cap.
        int count = cellRandom.nextDouble() < 0.18 ? 2 : 1;
        for (int i = 0; i < count && pigsById.size() < MAX_PIGS; i++) {
            // The offset is 5..42, keeping spawns 5 blocks in from the cell edges. For cell 2 that
            // is blocks 101..138.
            int blockX = cellX * CELL_SIZE_BLOCKS + 5 + cellRandom.nextInt(CELL_SIZE_BLOCKS - 10);
            int blockZ = cellZ * CELL_SIZE_BLOCKS + 5 + cellRandom.nextInt(CELL_SIZE_BLOCKS - 10);
            // A failed site skips the yaw and start-time draws, which shifts later draws but keeps
            // them deterministic.
            if (!validSpawn(world, blockX, blockZ)) {
                continue;
            }
            float worldX = ElroLia.blockCenterToWorld(blockX);
            float worldZ = ElroLia.blockCenterToWorld(blockZ);
            float groundY = ElroLia.blockTopToWorld(world.heightAtIndex(blockX, blockZ)) + PIG_GROUND_CLEARANCE;
            float yaw = cellRandom.nextFloat() * 3.14159265f * 2.0f;
            // The last argument staggers pigs by up to 2.5 seconds before their first wander roll.
            Pig pig = new Pig(nextPigId++, cellKey, new Vector3f(worldX, groundY, worldZ), yaw, nowSeconds + cellRandom.nextDouble() * 2.5);
            // New pigs stand still until their first wander roll.
            pig.setWalkSpeed(0.0f);
            pigsById.put(pig.id(), pig);
        }
    }

    /**
     * Requires plains, no surface water, a grass top block and two air blocks above it.
     */
    private boolean validSpawn(ElroLia world, int blockX, int blockZ) {
        if (world.biomeAt(ElroLia.blockCenterToWorld(blockX), ElroLia.blockCenterToWorld(blockZ)) != ElroLia.Biome.PLAINS) {
            return false;
        }
        if (world.hasSurfaceWater(blockX, blockZ)) {
            return false;
        }
        int groundY = world.heightAtIndex(blockX, blockZ);
        ElroLia.Block ground = world.blockAt(blockX, groundY, blockZ);
        return ground == ElroLia.Block.GRASS
                && world.blockAt(blockX, groundY + 1, blockZ) == ElroLia.Block.AIR
                && world.blockAt(blockX, groundY + 2, blockZ) == ElroLia.Block.AIR;
    }

    /**
     * Iterator removal is needed because pigs leave the map while its values are being walked.
     */
    private void updatePigs(ElroLia world, Camera camera, DroppedItemManager droppedItems, float deltaSeconds, double nowSeconds) {
        float despawnDistance = DESPAWN_RADIUS_BLOCKS * 2.0f;
        float despawnDistanceSquared = despawnDistance * despawnDistance;
        Vector3f player = camera.position();
        Iterator<Pig> iterator = pigsById.values().iterator();
        while (iterator.hasNext()) {
            Pig pig = iterator.next();
            // Dead pigs stay, sliding and dropping meat, until their death animation ends, and are
            // never removed by distance.
            if (pig.deathAnimationFinished(nowSeconds)) {
                iterator.remove();
                continue;
            }
            if (!pig.isDead() && pig.position().distanceSquared(player) > despawnDistanceSquared) {
                iterator.remove();
                continue;
            }

            if (pig.isDead()) {
                updateDeadPig(world, pig, droppedItems, deltaSeconds, nowSeconds);
            } else {
                updateLivingPig(world, pig, deltaSeconds, nowSeconds);
            }
        }
    }

    private void updateLivingPig(ElroLia world, Pig pig, float deltaSeconds, double nowSeconds) {
        // A step of 0 only lifts the pig onto higher ground; each path below then falls one step.
        settlePigOnGround(world, pig, 0.0f);
        // Each roll picks a new heading; 26% of rolls stand still, otherwise the speed is in
        // [0.70, 1.64), and the next roll comes 1.2 to 4.6 seconds later.
        if (nowSeconds >= pig.nextWanderAtSeconds()) {
            pig.setYawRadians(random.nextFloat() * 3.14159265f * 2.0f);
            pig.setWalkSpeed(random.nextDouble() < 0.26 ? 0.0f : WANDER_SPEED_MIN + random.nextFloat() * (WANDER_SPEED_MAX - WANDER_SPEED_MIN));
            pig.setNextWanderAtSeconds(nowSeconds + 1.2 + random.nextDouble() * 3.4);
        }

        if (pig.walkSpeed() <= 0.001f) {
            settlePigOnGround(world, pig, FALL_SPEED * deltaSeconds);
            return;
        }

        Vector3f position = pig.position();
        float directionX = (float) Math.sin(pig.yawRadians());
        float directionZ = (float) Math.cos(pig.yawRadians());
        float targetX = position.x + directionX * pig.walkSpeed() * deltaSeconds;
        float targetZ = position.z + directionZ * pig.walkSpeed() * deltaSeconds;
        int targetBlockX = ElroLia.worldToBlock(targetX);
        int targetBlockZ = ElroLia.worldToBlock(targetZ);
        // Only the target block is tested. On failure the pig turns by 0.55 to 1.45 radians either
        // way, keeps its speed and re-rolls within 0.3 to 1.1 seconds.
        if (!validMoveTarget(world, targetBlockX, targetBlockZ, position.y)) {
            pig.setYawRadians(pig.yawRadians() + (0.55f + random.nextFloat() * 0.9f) * (random.nextBoolean() ? 1.0f : -1.0f));
            pig.setNextWanderAtSeconds(nowSeconds + 0.30 + random.nextDouble() * 0.80);
            settlePigOnGround(world, pig, FALL_SPEED * deltaSeconds);
            return;
        }
        position.x = targetX;
        position.z = targetZ;
        settlePigOnGround(world, pig, FALL_SPEED * deltaSeconds);
    }

    /**
     * currentGroundY is the pig's own height, clearance included, which the ground found here is
     * compared against.
     */
    private boolean validMoveTarget(ElroLia world, int blockX, int blockZ, float currentGroundY) {
        if (world.hasSurfaceWater(blockX, blockZ)) {
            return false;
        }
        // The ground search starts no higher than one step above the pig, so a high ledge or
        // overhang is not climbed.
        int groundY = world.walkGroundBlockYAtOrBelow(blockX, blockZ, ElroLia.worldToBlock(currentGroundY + MAX_STEP_DELTA));
        float groundWorldY = ElroLia.blockTopToWorld(groundY) + PIG_GROUND_CLEARANCE;
        if (Math.abs(groundWorldY - currentGroundY) > MAX_STEP_DELTA) {
            return false;
        }
        // Needs one air block above the ground block for the pig to stand there.
        return world.blockAt(blockX, groundY + 1, blockZ) == ElroLia.Block.AIR;
    }

    /**
     * Meat drops once, 1 or 2 pieces launched upward with ±0.6 sideways jitter. With a null drop
     * manager it is not marked, so it can drop on a later frame.
     */
    private void updateDeadPig(ElroLia world, Pig pig, DroppedItemManager droppedItems, float deltaSeconds, double nowSeconds) {
        if (!pig.meatDropped() && droppedItems != null) {
            int count = 1 + (random.nextBoolean() ? 1 : 0);
            droppedItems.spawnDrop(
                    ItemType.RAW_MEAT,
                    count,
                    new Vector3f(pig.position()).add(0.0f, 0.80f, 0.0f),
                    new Vector3f((random.nextFloat() - 0.5f) * 1.2f, 2.0f, (random.nextFloat() - 0.5f) * 1.2f),
                    nowSeconds
            );
            pig.markMeatDropped();
        }
        // Velocity only moves the pig; falling comes from settling, and no gravity is added to
        // velocity.
        pig.position().fma(deltaSeconds, pig.velocity());
        settlePigOnGround(world, pig, FALL_SPEED * deltaSeconds);
        // For example, dt = 1/60 keeps 92.5% of velocity per frame, and dt ≥ 0.222 s stops the pig
        // at once.
        float damping = Math.max(0.0f, 1.0f - DEAD_FRICTION * deltaSeconds);
        pig.velocity().x *= damping;
        pig.velocity().z *= damping;
        pig.velocity().y *= damping;
    }

    private void settlePigOnGround(ElroLia world, Pig pig) {
        settlePigOnGround(world, pig, Float.POSITIVE_INFINITY);
    }

    /**
     * A pig within 0.02 of the ground, or below it, snaps to the ground; a higher pig drops by at
     * most fallStep. At 22 units/s and 60 fps that is about 0.37 per frame.
     */
    private void settlePigOnGround(ElroLia world, Pig pig, float fallStep) {
        int blockX = ElroLia.worldToBlock(pig.position().x);
        int blockZ = ElroLia.worldToBlock(pig.position().z);
        // Ground is searched only up to one step above the pig, so a pig is never lifted onto
        // terrain more than a step higher.
        int maxBlockY = ElroLia.worldToBlock(pig.position().y + MAX_STEP_DELTA);
        int ground = world.walkGroundBlockYAtOrBelow(blockX, blockZ, maxBlockY);
        float groundY = ElroLia.blockTopToWorld(ground) + PIG_GROUND_CLEARANCE;
        if (pig.position().y > groundY + 0.02f) {
            pig.position().y = Math.max(groundY, pig.position().y - fallStep);
        } else {
            pig.position().y = groundY;
        }
    }

    private static long cellKey(int cellX, int cellZ) {
        // X fills the high 32 bits; masking Z stops its sign extension from overwriting them. For
        // example, (-1, 2) packs to 0xFFFFFFFF00000002.
        return ((long) cellX << 32) ^ (cellZ & 0xffffffffL);
    }

    /**
     * The arithmetic shift restores X's sign, and the int cast in cellZ keeps the low half as
     * signed Z.
     */
    private static int cellX(long cellKey) {
        return (int) (cellKey >> 32);
    }

    private static int cellZ(long cellKey) {
        return (int) cellKey;
    }

    /**
     * Spreads every input bit across the result, so neighbouring cell keys seed java.util.Random
     * very differently.
     */
    private static long mix(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= value >>> 33;
        return value;
    }

    /**
     * One server pig state: position, yaw in radians, and the health and state start time passed
     * to the pig's metadata.
     */
    public record Replica(
            long id,
            float x,
            float y,
            float z,
            float yawRadians,
            int health,
            double stateStartedAtSeconds
    ) {}

}
