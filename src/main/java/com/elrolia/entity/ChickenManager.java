/*
 * Keeps the set of chickens around the player and drives their life cycle. Local play spawns them
 * deterministically per grid cell near the camera, then moves them each frame by wandering and
 * walking to grass to eat it. Hits from the view ray, projectiles and a scripted kill damage the
 * chosen chicken, and a death leaves a smoke puff and one feather drop. When server snapshots
 * arrive, they replace the map's contents with tracked poses instead. Call update() once per
 * frame: it ages puffs, runs spawning, then simulates, and it shares the id map, the
 * generated-cell set and the spawn cursor with the other paths.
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

/**
 * Implements ProjectileTarget so projectile code can resolve hits through hitByProjectile.
 */
public final class ChickenManager implements ProjectileTarget {
    /**
     * Edge length of a spawn cell in blocks. Cells come from floorDiv of block coordinates, so
     * block -1 falls in cell -1, not cell 0.
     */
    private static final int CELL_SIZE_BLOCKS = 44;
    private static final int ACTIVE_RADIUS_BLOCKS = 170;
    /**
     * Living chickens farther than this (scaled in updateChickens) are dropped. The value is 210
     * blocks.
     */
    private static final int DESPAWN_RADIUS_BLOCKS = ACTIVE_RADIUS_BLOCKS + 40;
    /**
     * Cap on the map size, checked before spawning, inside the cell loop and inside each cell's
     * per-chicken loop.
     */
    private static final int MAX_CHICKENS = 64;
    private static final int GRASS_SEARCH_RADIUS_BLOCKS = 10;
    /**
     * Cells within this Chebyshev cell distance of the player stay marked as generated. It is
     * larger than the spawn ring reach (4 with these constants), so walking a few cells away and
     * back does not re-roll cells.
     */
    private static final int GENERATED_CELL_RETAIN_RADIUS = 9;
    private static final int MAX_SPAWN_CELLS_PER_FRAME = 3;
    /**
     * Upper bound on cursor steps per frame, counting skipped cells. It ensures the spawn loop
     * stops even when every nearby cell is already generated.
     */
    private static final int MAX_SPAWN_CELL_CANDIDATES_PER_FRAME = 12;
    /**
     * Frame-wide budget of grass searches, shared by all chickens and refilled in updateChickens.
     */
    private static final int MAX_GRASS_SEARCHES_PER_FRAME = 2;
    private static final int GRASS_TARGET_SEARCH_SAMPLES = 36;
    private static final double CELL_SPAWN_CHANCE = 0.46;
    private static final float CHICKEN_REACH = 7.5f;
    private static final float CHICKEN_HIT_RADIUS = 0.68f;
    private static final float CHICKEN_GROUND_CLEARANCE = 0.06f;
    /**
     * Largest vertical change a chicken may step. It also caps how high the ground search starts
     * above the chicken.
     */
    private static final float MAX_STEP_DELTA = 1.1f;
    private static final float FALL_SPEED = 22.0f;
    private static final float WANDER_SPEED_MIN = 0.56f;
    private static final float WANDER_SPEED_MAX = 1.44f;
    private static final float GRASS_TARGET_SPEED = 1.64f;
    private static final float EAT_DISTANCE = 1.16f;
    private static final float DEAD_FRICTION = 4.8f;
    private static final float AUTHORITATIVE_TELEPORT_DISTANCE = 16.0f;
    private static final float AUTHORITATIVE_MAX_EXTRAPOLATION_SPEED = 24.0f;

    /**
     * Holds local chickens (ids from nextChickenId) and server replicas (server ids) in the same
     * map. It is the single source for iteration, hits and the public view.
     */
    private final Map<Long, Chicken> chickensById = new HashMap<>(128);
    private final Collection<Chicken> chickensView = Collections.unmodifiableCollection(chickensById.values());
    /**
     * Keys of cells whose spawn roll has already happened, whether or not a chicken appeared
     * there.
     */
    private final Set<Long> generatedCells = new HashSet<>(648);
    /**
     * Drives AI rolls, knockback fallbacks and smoke puff seeds. reset reseeds it per world.
     */
    private final Random random = new Random(0);
    /**
     * Reseeded for every cell, so a cell's spawn outcome depends only on the world seed and the
     * cell key, not on frame history.
     */
    private final Random cellRandom = new Random(0);
    private long worldSeed;
    private long nextChickenId = 1L;
    /**
     * Remaining grass searches this frame, decremented by living chickens in iteration order.
     */
    private int grassSearchesRemainingThisFrame;
    private int lastFrameGrassSearches;
    /**
     * Spawn cursor state persists across frames so the capped walk resumes where it stopped. The
     * MIN_VALUE sentinel forces a restart on the first call.
     */
    private int spawnCursorPlayerCellX = Integer.MIN_VALUE;
    private int spawnCursorPlayerCellZ = Integer.MIN_VALUE;
    private int spawnCursorRing;
    private int spawnCursorIndex;
    private int lastFrameSpawnCellCandidates;

    /**
     * Scratch vectors reused per call to avoid allocation. Their contents are only meaningful
     * within the method currently using them.
     */
    private final Vector3f knockbackScratch = new Vector3f();
    private final Vector3f targetOriginScratch = new Vector3f();
    private final Vector3f targetDirectionScratch = new Vector3f();
    /**
     * Gains an entry when a hit kills a chicken, and loses it once ageFraction reaches 1.
     */
    private final ArrayList<SmokePuff> smokePuffs = new ArrayList<>();
    private final List<SmokePuff> smokePuffsView = Collections.unmodifiableList(smokePuffs);
    private final AuthoritativeEntityTransformTracker authoritativeTransforms =
            new AuthoritativeEntityTransformTracker(AUTHORITATIVE_TELEPORT_DISTANCE, AUTHORITATIVE_MAX_EXTRAPOLATION_SPEED);

    public List<SmokePuff> smokePuffs() {
        return smokePuffsView;
    }

    public Collection<Chicken> chickens() { return chickensView; }

    /**
     * A null collection clears everything. Otherwise the valid replicas go to the tracker first,
     * and the map is touched only if the tracker accepts the snapshot. Chickens are then created
     * or updated, and presentation is run at the arrival time.
     */
    public void applyAuthoritativeSnapshot(long serverTick, double arrivalSeconds, Collection<Replica> replicas) {
        if (replicas == null) {
            chickensById.clear();
            authoritativeTransforms.clear();
            return;
        }
        List<AuthoritativeEntityTransformTracker.Transform> transforms = new ArrayList<>(replicas.size());
        for (Replica replica : replicas) {
            // Null entries and non-positive ids are skipped here and in the second pass, so both
            // passes see the same replicas.
            if (replica != null && replica.id() > 0L) {
                // The tracker receives yaw in degrees while Chicken keeps radians.
                transforms.add(new AuthoritativeEntityTransformTracker.Transform(
                        replica.id(), replica.x(), replica.y(), replica.z(), (float) Math.toDegrees(replica.yawRadians())));
            }
        }
        // A rejected snapshot leaves the chicken map exactly as it was.
        if (!authoritativeTransforms.submitCompleteSnapshot(serverTick, arrivalSeconds, transforms)) return;
        for (Replica replica : replicas) {
            if (replica != null && replica.id() > 0L) {
                // Existing chickens keep their object and only get new metadata. New ones start at
                // the replica position with cell key 0.
                Chicken chicken = chickensById.computeIfAbsent(replica.id(), ignored -> new Chicken(
                        replica.id(), 0L, new Vector3f(replica.x(), replica.y(), replica.z()),
                        replica.yawRadians(), Double.POSITIVE_INFINITY));
                chicken.applyAuthoritativeMetadata(replica.health(), replica.stateStartedAtSeconds());
            }
        }
        updateAuthoritativePresentation(arrivalSeconds);
    }

    /**
     * Applies each visible tracker pose to its chicken in the map. Any chicken without a visible
     * pose this call is removed, including locally spawned ones. Smoke puffs are aged out here as
     * well.
     */
    public void updateAuthoritativePresentation(double nowSeconds) {
        Set<Long> visibleIds = new HashSet<>();
        for (AuthoritativeEntityTransformTracker.Pose pose : authoritativeTransforms.visiblePosesAt(nowSeconds)) {
            Chicken chicken = chickensById.get(pose.id());
            if (chicken == null) continue;
            visibleIds.add(pose.id());
            chicken.applyAuthoritativePresentation(pose);
        }
        chickensById.keySet().removeIf(id -> !visibleIds.contains(id));
        smokePuffs.removeIf(puff -> puff.ageFraction(nowSeconds) >= 1.0f);
    }

    /**
     * Callers only pass living chickens, so a puff appears exactly on the hit that kills. It is
     * placed 0.7 above the feet with a random seed.
     */
    private void damageChicken(Chicken chicken, int damage, Vector3f knockback, double nowSeconds) {
        chicken.damage(damage, knockback, nowSeconds);
        if (chicken.isDead()) {
            smokePuffs.add(new SmokePuff(chicken.position().x, chicken.position().y + 0.7f,
                    chicken.position().z, nowSeconds, random.nextInt()));
        }
    }

    /**
     * Clears every per-world structure and restarts local ids at 1. random is reseeded from the
     * world seed so AI rolls repeat for the same world. cellRandom needs no reset because every
     * cell reseeds it.
     */
    public void reset(long worldSeed) {
        this.worldSeed = worldSeed;
        nextChickenId = 1L;
        chickensById.clear();
        authoritativeTransforms.clear();
        generatedCells.clear();
        smokePuffs.clear();
        spawnCursorPlayerCellX = Integer.MIN_VALUE;
        spawnCursorPlayerCellZ = Integer.MIN_VALUE;
        spawnCursorRing = 0;
        spawnCursorIndex = 0;
        lastFrameSpawnCellCandidates = 0;
        random.setSeed(worldSeed ^ 0x21ce711b9a624d1fL);
    }

    /**
     * The order matters: expired puffs go first, spawning runs before simulation so new chickens
     * settle this frame, and the combined grass-eating block edits are returned to the caller.
     */
    public ElroLia.BlockEditResult update(
            ElroLia world,
            Camera camera,
            DroppedItemManager droppedItems,
            float deltaSeconds,
            double nowSeconds) {
        smokePuffs.removeIf(puff -> puff.ageFraction(nowSeconds) >= 1.0f);
        spawnNearPlayer(world, camera, nowSeconds);
        return updateChickens(world, camera, droppedItems, deltaSeconds, nowSeconds);
    }

    /**
     * Diagnostic getters expose the generated-cell count and the last frame's grass-search and
     * spawn-candidate counts next to their per-frame limits.
     */
    public int generatedCellCountForDiagnostics() {
        return generatedCells.size();
    }

    public int lastFrameGrassSearchCountForDiagnostics() {
        return lastFrameGrassSearches;
    }

    public int maxGrassSearchesPerFrameForDiagnostics() {
        return MAX_GRASS_SEARCHES_PER_FRAME;
    }

    public int lastFrameSpawnCellCandidateCountForDiagnostics() {
        return lastFrameSpawnCellCandidates;
    }

    public int maxSpawnCellCandidatesPerFrameForDiagnostics() {
        return MAX_SPAWN_CELL_CANDIDATES_PER_FRAME;
    }

    /**
     * Uses the same ray test as hitFirstChicken, so true here means a swing at the same moment
     * would land.
     */
    public boolean hasChickenTarget(Camera camera) {
        return nearestTarget(camera) != null;
    }

    /**
     * Picks the nearest living chicken by straight-line distance, with no reach limit. It moves
     * that chicken 8 units ahead of the camera on the flattened view direction, onto the highest
     * solid block there, and deals 99 damage with a purely upward push. For a camera at the origin
     * facing +X, the chicken lands at x 8, z 0.
     */
    public Chicken killNearestForSmoke(ElroLia world, Camera camera, double nowSeconds) {
        Chicken best = null;
        float bestDistanceSquared = Float.MAX_VALUE;
        for (Chicken chicken : chickens()) {
            if (chicken.isDead()) {
                continue;
            }
            float distanceSquared = chicken.position().distanceSquared(camera.position());
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                best = chicken;
            }
        }
        if (best != null) {
            Vector3f forward = knockbackScratch.set(camera.forward(knockbackScratch));
            forward.y = 0.0f;
            // Looking straight up or down flattens forward to nearly zero, so it falls back to +Z
            // before normalizing.
            if (forward.lengthSquared() <= 0.0001f) {
                forward.set(0.0f, 0.0f, 1.0f);
            }
            forward.normalize();
            float x = camera.position().x + forward.x * 4.0f * 2.0f;
            float z = camera.position().z + forward.z * 4.0f * 2.0f;
            int ground = world.highestSolidYAt(ElroLia.worldToBlock(x), ElroLia.worldToBlock(z));
            best.position().set(x, ElroLia.blockTopToWorld(ground), z);
            damageChicken(best, 99, knockbackScratch.set(0.0f, 0.7f, 0.0f), nowSeconds);
        }
        return best;
    }

    /**
     * Returns false for non-positive damage or when no chicken passes the view-ray test. Otherwise
     * it pushes the target horizontally along the view (2.4) with a fixed 0.84 lift.
     */
    public boolean hitFirstChicken(Camera camera, int damage, double nowSeconds) {
        if (damage <= 0) {
            return false;
        }
        Chicken best = nearestTarget(camera);
        if (best == null) {
            return false;
        }
        Vector3f knockback = camera.forward(knockbackScratch);
        knockback.y = 0.0f;
        if (knockback.lengthSquared() <= 0.0001f) {
            // With a vertical view, the push follows the chicken's own yaw, using the same sin/cos
            // convention as moveChicken.
            knockback.set((float) Math.sin(best.yawRadians()), 0.0f, (float) Math.cos(best.yawRadians()));
        } else {
            knockback.normalize();
        }
        knockback.mul(2.4f);
        knockback.y = 0.84f;
        damageChicken(best, damage, knockback, nowSeconds);
        return true;
    }

    @Override
    public boolean hitByProjectile(Vector3f point, Vector3f velocity, float radius, int damage, double nowSeconds) {
        if (damage <= 0) {
            return false;
        }
        Chicken best = null;
        float bestDistanceSquared = Float.MAX_VALUE;
        float hitRadius = CHICKEN_HIT_RADIUS + radius;
        float hitRadiusSquared = hitRadius * hitRadius;
        for (Chicken chicken : chickensById.values()) {
            if (chicken.isDead()) {
                continue;
            }
            float dx = chicken.position().x - point.x;
            float dy = chicken.position().y + 0.80f - point.y;
            float dz = chicken.position().z - point.z;
            float distanceSquared = dx * dx + dy * dy + dz * dz;
            if (distanceSquared <= hitRadiusSquared && distanceSquared < bestDistanceSquared) {
                best = chicken;
                bestDistanceSquared = distanceSquared;
            }
        }
        if (best == null) {
            return false;
        }
        Vector3f knockback = knockbackScratch.set(velocity);
        if (knockback.lengthSquared() <= 0.0001f) {
            knockback.set((float) Math.sin(best.yawRadians()), 0.0f, (float) Math.cos(best.yawRadians()));
        } else {
            knockback.normalize();
        }
        knockback.mul(3.1f);
        knockback.y = 0.92f;
        damageChicken(best, damage, knockback, nowSeconds);
        return true;
    }

    /**
     * Projects each living chicken's aim point onto the forward direction, which yields a distance
     * only if forward is unit length. The projection must lie between 0.70 and CHICKEN_REACH.
     * Among chickens within CHICKEN_HIT_RADIUS of the ray, the one first along it wins, not the
     * one closest to its center.
     */
    private Chicken nearestTarget(Camera camera) {
        Vector3f origin = camera.viewPosition(targetOriginScratch);
        Vector3f direction = camera.forward(targetDirectionScratch);
        Chicken best = null;
        float bestAlong = Float.MAX_VALUE;
        for (Chicken chicken : chickensById.values()) {
            if (chicken.isDead()) {
                continue;
            }
            float dx = chicken.position().x - origin.x;
            float dy = chicken.position().y + 0.84f - origin.y;
            float dz = chicken.position().z - origin.z;
            float along = dx * direction.x + dy * direction.y + dz * direction.z;
            if (along < 0.70f || along > CHICKEN_REACH) {
                continue;
            }
            // Squared perpendicular distance from the view ray.
            float distanceSquared = dx * dx + dy * dy + dz * dz - along * along;
            if (distanceSquared <= CHICKEN_HIT_RADIUS * CHICKEN_HIT_RADIUS && along < bestAlong) {
                bestAlong = along;
                best = chicken;
            }
        }
        return best;
    }

    /**
     * Converts the camera to a player cell and prunes old cells, even at the cap, so the set stays
     * bounded. It then advances the ring cursor until three cells have been rolled, twelve
     * candidates checked, or the cap reached.
     */
    private void spawnNearPlayer(ElroLia world, Camera camera, double nowSeconds) {
        int playerBlockX = ElroLia.worldToBlock(camera.position().x);
        int playerBlockZ = ElroLia.worldToBlock(camera.position().z);
        int playerCellX = Math.floorDiv(playerBlockX, CELL_SIZE_BLOCKS);
        int playerCellZ = Math.floorDiv(playerBlockZ, CELL_SIZE_BLOCKS);
        pruneGeneratedCells(playerCellX, playerCellZ);
        if (chickensById.size() >= MAX_CHICKENS) {
            return;
        }

        int minCellX = Math.floorDiv(playerBlockX - ACTIVE_RADIUS_BLOCKS, CELL_SIZE_BLOCKS);
        int maxCellX = Math.floorDiv(playerBlockX + ACTIVE_RADIUS_BLOCKS, CELL_SIZE_BLOCKS);
        int minCellZ = Math.floorDiv(playerBlockZ - ACTIVE_RADIUS_BLOCKS, CELL_SIZE_BLOCKS);
        int maxCellZ = Math.floorDiv(playerBlockZ + ACTIVE_RADIUS_BLOCKS, CELL_SIZE_BLOCKS);
        // Widest cell offset inside the active box. A player at block 0 is in cell 0, with the box
        // spanning floorDiv(-170,44) = -4 to floorDiv(170,44) = 3, so maxRing is 4.
        int maxRing = Math.max(
                Math.max(Math.abs(minCellX - playerCellX), Math.abs(maxCellX - playerCellX)),
                Math.max(Math.abs(minCellZ - playerCellZ), Math.abs(maxCellZ - playerCellZ)));
        resetSpawnCursorIfNeeded(playerCellX, playerCellZ, maxRing);

        lastFrameSpawnCellCandidates = 0;
        int generatedThisFrame = 0;
        int candidatesChecked = 0;
        while (chickensById.size() < MAX_CHICKENS
                && generatedThisFrame < MAX_SPAWN_CELLS_PER_FRAME
                && candidatesChecked < MAX_SPAWN_CELL_CANDIDATES_PER_FRAME) {
            int dx = spawnCursorDx(spawnCursorRing, spawnCursorIndex);
            int dz = spawnCursorDz(spawnCursorRing, spawnCursorIndex);
            // The cursor advances before any checks, so out-of-box and already generated cells
            // still use up candidate budget.
            advanceSpawnCursor(maxRing);
            candidatesChecked++;
            // Updated inside the loop so the diagnostic matches the real count however the loop
            // exits.
            lastFrameSpawnCellCandidates = candidatesChecked;
            int cellX = playerCellX + dx;
            int cellZ = playerCellZ + dz;
            // The box can be lopsided (-4..3 above), so parts of the outer ring fall outside it
            // and are skipped.
            if (cellX < minCellX || cellX > maxCellX || cellZ < minCellZ || cellZ > maxCellZ) {
                continue;
            }
            long cellKey = cellKey(cellX, cellZ);
            if (generatedCells.contains(cellKey)) {
                continue;
            }
            // The cell is marked before rolling, so a failed roll is not retried until pruning
            // forgets the cell. It counts toward the per-frame limit even if nothing spawns.
            generatedCells.add(cellKey);
            generatedThisFrame++;
            maybeSpawnCell(world, cellX, cellZ, cellKey, nowSeconds);
        }
    }

    /**
     * The walk restarts at the center whenever the player enters another cell or the stored ring
     * exceeds the current maxRing.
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
     * Moves to the next perimeter cell. After the last cell of ring maxRing it wraps to ring 0, so
     * the sweep repeats indefinitely and each pass is cut short by the per-frame limits.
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
     * Ring 0 is the player's own cell. Ring r has 8r cells on its square perimeter, for example 8
     * for ring 1 and 32 for ring 4.
     */
    private static int spawnCursorCandidateCount(int ring) {
        return ring == 0 ? 1 : ring * 8;
    }

    // Walks the perimeter of a square ring around the player's cell, one side at a time.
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

    /**
     * Paired with spawnCursorDx, ring 1 indices 0 to 7 give (-1,-1), (0,-1), (1,-1), (1,0), (1,1),
     * (0,1), (-1,1), (-1,0): each perimeter cell exactly once, the bottom side first and then
     * counterclockwise.
     */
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
     * Drops cells beyond the retain radius in Chebyshev distance. Afterwards at most 19 by 19 =
     * 361 keys remain.
     */
    private void pruneGeneratedCells(int playerCellX, int playerCellZ) {
        generatedCells.removeIf(cell -> Math.max(
                Math.abs(cellX(cell) - playerCellX),
                Math.abs(cellZ(cell) - playerCellZ)) > GENERATED_CELL_RETAIN_RADIUS);
    }

    /**
     * A 46% roll decides whether the cell spawns anything. If it does, between one and three
     * positions are drawn, and each one that fails validSpawn is skipped without a retry. Every
     * draw comes from the per-cell seed, so revisiting a pruned cell reproduces the same attempts.
     */
    private void maybeSpawnCell(ElroLia world, int cellX, int cellZ, long cellKey, double nowSeconds) {
        cellRandom.setSeed(mix(worldSeed ^ cellKey ^ 0x357ad0bfa04d19d3L));
        if (cellRandom.nextDouble() > CELL_SPAWN_CHANCE) {
            return;
        }
        // The base of 1 plus independent 34% and 10% extras gives a count of 1, 2 or 3.
        int count = 1 + (cellRandom.nextDouble() < 0.34 ? 1 : 0)
                + (cellRandom.nextDouble() < 0.10 ? 1 : 0);
        for (int i = 0; i < count && chickensById.size() < MAX_CHICKENS; i++) {
            // nextInt(34) yields 0 to 33, so offsets 5 to 38 keep spawns at least 5 blocks inside
            // every cell edge.
            int blockX = cellX * CELL_SIZE_BLOCKS + 5 + cellRandom.nextInt(CELL_SIZE_BLOCKS - 10);
            int blockZ = cellZ * CELL_SIZE_BLOCKS + 5 + cellRandom.nextInt(CELL_SIZE_BLOCKS - 10);
            if (!validSpawn(world, blockX, blockZ)) {
                continue;
            }
            float worldX = ElroLia.blockCenterToWorld(blockX);
            float worldZ = ElroLia.blockCenterToWorld(blockZ);
            float groundY = ElroLia.blockTopToWorld(world.heightAtIndex(blockX, blockZ)) + CHICKEN_GROUND_CLEARANCE;
            float yaw = cellRandom.nextFloat() * (float) Math.PI * 2.0f;
            Chicken chicken = new Chicken(nextChickenId++, cellKey,
                    new Vector3f(worldX, groundY, worldZ), yaw, nowSeconds + cellRandom.nextDouble() * 2.0);
            // New chickens stand still until their first wander roll picks a speed.
            chicken.setWalkSpeed(0.0f);
            chickensById.put(chicken.id(), chicken);
        }
    }

    /**
     * A spawn needs plains biome, no surface water, grass as the top block and two air blocks
     * above it.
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
     * Refills the grass-search budget and walks the map with an explicit iterator so removal
     * during iteration is allowed. Dead chickens stay until their death animation finishes, even
     * when far away. Living chickens beyond 210 * 2 = 420 units (squared 176400) are removed.
     */
    private ElroLia.BlockEditResult updateChickens(
            ElroLia world,
            Camera camera,
            DroppedItemManager droppedItems,
            float deltaSeconds,
            double nowSeconds) {
        ElroLia.BlockEditResult edit = ElroLia.BlockEditResult.unchanged();
        grassSearchesRemainingThisFrame = MAX_GRASS_SEARCHES_PER_FRAME;
        lastFrameGrassSearches = 0;
        float despawnDistance = DESPAWN_RADIUS_BLOCKS * 2.0f;
        float despawnDistanceSquared = despawnDistance * despawnDistance;
        Vector3f player = camera.position();

        Iterator<Chicken> iterator = chickensById.values().iterator();
        while (iterator.hasNext()) {
            Chicken chicken = iterator.next();
            if (chicken.deathAnimationFinished(nowSeconds)) {
                iterator.remove();
                continue;
            }
            if (!chicken.isDead() && chicken.position().distanceSquared(player) > despawnDistanceSquared) {
                iterator.remove();
                continue;
            }
            if (chicken.isDead()) {
                updateDeadChicken(world, chicken, droppedItems, deltaSeconds, nowSeconds);
                continue;
            }
            // include merges each chicken's block edit into the result for the frame.
            edit = edit.include(updateLivingChicken(world, chicken, deltaSeconds, nowSeconds));
        }
        return edit;
    }

    /**
     * Settles the chicken first. A due grass search spends shared budget and succeeds 52% of the
     * time, and the next search comes 2.0 to 6.2 s later. With no budget left, it retries 0.18 to
     * 0.46 s later. A grass target overrides wandering. Otherwise a due wander picks a new yaw,
     * stands still 34% of the time or walks at 0.56 to 1.44, waits 0.9 to 3.5 s, and flaps 38% of
     * the time.
     */
    private ElroLia.BlockEditResult updateLivingChicken(
            ElroLia world,
            Chicken chicken,
            float deltaSeconds,
            double nowSeconds) {
        settleChickenOnGround(world, chicken, FALL_SPEED * deltaSeconds);
        if (nowSeconds >= chicken.nextGrassSearchAtSeconds() && !chicken.hasGrassTarget()) {
            if (grassSearchesRemainingThisFrame > 0) {
                grassSearchesRemainingThisFrame--;
                lastFrameGrassSearches++;
                if (random.nextDouble() < 0.52) {
                    findGrassTarget(world, chicken);
                }
                chicken.setNextGrassSearchAtSeconds(nowSeconds + 2.0 + random.nextDouble() * 4.2);
            } else {
                chicken.setNextGrassSearchAtSeconds(nowSeconds + 0.18 + random.nextDouble() * 0.28);
            }
        }

        if (chicken.hasGrassTarget()) {
            return updateGrassTargetMovement(world, chicken, deltaSeconds, nowSeconds);
        }

        if (nowSeconds >= chicken.nextWanderAtSeconds()) {
            chicken.setYawRadians(random.nextFloat() * (float) Math.PI * 2.0f);
            chicken.setWalkSpeed(random.nextDouble() < 0.34 ? 0.0f : WANDER_SPEED_MIN + random.nextFloat() * (WANDER_SPEED_MAX - WANDER_SPEED_MIN));
            chicken.setNextWanderAtSeconds(nowSeconds + 0.9 + random.nextDouble() * 2.6);
            if (random.nextDouble() < 0.38) {
                chicken.flap(nowSeconds);
            }
        }
        moveChicken(world, chicken, deltaSeconds, nowSeconds, chicken.walkSpeed());
        return ElroLia.BlockEditResult.unchanged();
    }

    /**
     * Drops the target once its blades are gone. Within EAT_DISTANCE horizontally, the chicken
     * stops, flaps, pauses 0.6 to 1.8 s and returns the world's eat edit. Otherwise it faces the
     * block center and walks at GRASS_TARGET_SPEED.
     */
    private ElroLia.BlockEditResult updateGrassTargetMovement(
            ElroLia world,
            Chicken chicken,
            float deltaSeconds,
            double nowSeconds) {
        if (!world.hasVisibleGrassBlades(chicken.targetGrassX(), chicken.targetGrassY(), chicken.targetGrassZ())) {
            chicken.clearGrassTarget();
            return ElroLia.BlockEditResult.unchanged();
        }
        float targetX = ElroLia.blockCenterToWorld(chicken.targetGrassX());
        float targetZ = ElroLia.blockCenterToWorld(chicken.targetGrassZ());
        float dx = targetX - chicken.position().x;
        float dz = targetZ - chicken.position().z;
        float distance = (float) Math.sqrt(dx * dx + dz * dz);
        if (distance <= EAT_DISTANCE) {
            chicken.clearGrassTarget();
            chicken.flap(nowSeconds);
            chicken.setWalkSpeed(0.0f);
            chicken.setNextWanderAtSeconds(nowSeconds + 0.6 + random.nextDouble() * 1.2);
            return world.eatGrassBladesAt(chicken.targetGrassX(), chicken.targetGrassY(), chicken.targetGrassZ());
        }
        // atan2(dx, dz) matches the sin/cos heading in moveChicken, where yaw 0 points along +Z.
        chicken.setYawRadians((float) Math.atan2(dx, dz));
        chicken.setWalkSpeed(GRASS_TARGET_SPEED);
        moveChicken(world, chicken, deltaSeconds, nowSeconds, GRASS_TARGET_SPEED);
        return ElroLia.BlockEditResult.unchanged();
    }

    /**
     * Takes 36 random samples in a 21 by 21 block square, which may repeat. Each candidate needs
     * visible blades and a reachable step from the current height. The score is squared distance
     * times a random 0.84 to 1.16 factor, so nearer patches usually win but not always: squared 10
     * can score 8.4 and beat squared 9 at 10.44. If no sample qualifies, no target is set.
     */
    private void findGrassTarget(ElroLia world, Chicken chicken) {
        int originX = ElroLia.worldToBlock(chicken.position().x);
        int originZ = ElroLia.worldToBlock(chicken.position().z);
        int bestX = 0;
        int bestY = 0;
        int bestZ = 0;
        float bestScore = Float.MAX_VALUE;

        for (int sample = 0; sample < GRASS_TARGET_SEARCH_SAMPLES; sample++) {
            // nextInt(21) - 10 gives offsets from -10 to 10.
            int x = originX + random.nextInt(GRASS_SEARCH_RADIUS_BLOCKS * 2 + 1) - GRASS_SEARCH_RADIUS_BLOCKS;
            int z = originZ + random.nextInt(GRASS_SEARCH_RADIUS_BLOCKS * 2 + 1) - GRASS_SEARCH_RADIUS_BLOCKS;
            int y = world.heightAtIndex(x, z);
            if (!world.hasVisibleGrassBlades(x, y, z) || !validMoveTarget(world, x, z, chicken.position().y)) {
                continue;
            }
            float dx = ElroLia.blockCenterToWorld(x) - chicken.position().x;
            float dz = ElroLia.blockCenterToWorld(z) - chicken.position().z;
            float distanceSquared = dx * dx + dz * dz;
            float score = distanceSquared * (0.84f + random.nextFloat() * 0.32f);
            if (score < bestScore) {
                bestScore = score;
                bestX = x;
                bestY = y;
                bestZ = z;
            }
        }
        if (bestScore < Float.MAX_VALUE) {
            chicken.setGrassTarget(bestX, bestY, bestZ);
        }
    }

    /**
     * Steps along the yaw by speed times deltaSeconds and checks only the destination block. If
     * that block is invalid, the chicken drops any grass target, turns 0.7 to 1.8 radians either
     * way, and brings its next wander forward to 0.25 to 0.95 s.
     */
    private void moveChicken(
            ElroLia world,
            Chicken chicken,
            float deltaSeconds,
            double nowSeconds,
            float speed) {
        // Too slow to move, so the chicken only settles vertically.
        if (speed <= 0.001f) {
            settleChickenOnGround(world, chicken, FALL_SPEED * deltaSeconds);
            return;
        }

        Vector3f position = chicken.position();
        float directionX = (float) Math.sin(chicken.yawRadians());
        float directionZ = (float) Math.cos(chicken.yawRadians());
        float targetX = position.x + directionX * speed * deltaSeconds;
        float targetZ = position.z + directionZ * speed * deltaSeconds;
        int targetBlockX = ElroLia.worldToBlock(targetX);
        int targetBlockZ = ElroLia.worldToBlock(targetZ);
        if (!validMoveTarget(world, targetBlockX, targetBlockZ, position.y)) {
            chicken.clearGrassTarget();
            chicken.setYawRadians(chicken.yawRadians() + (0.7f + random.nextFloat() * 1.1f) * (random.nextBoolean() ? 1.0f : -1.0f));
            chicken.setNextWanderAtSeconds(nowSeconds + 0.25 + random.nextDouble() * 0.7);
            return;
        }
        position.x = targetX;
        position.z = targetZ;
        settleChickenOnGround(world, chicken, FALL_SPEED * deltaSeconds);
    }

    /**
     * Searches for ground starting at most MAX_STEP_DELTA above the current height, rejects a rise
     * or drop beyond it, and requires grass with one air block above. Both heights include the
     * ground clearance, so it cancels out in the comparison.
     */
    private boolean validMoveTarget(ElroLia world, int blockX, int blockZ, float currentGroundY) {
        if (world.hasSurfaceWater(blockX, blockZ)) {
            return false;
        }
        int groundY = world.walkGroundBlockYAtOrBelow(blockX, blockZ, ElroLia.worldToBlock(currentGroundY + MAX_STEP_DELTA));
        float groundWorldY = ElroLia.blockTopToWorld(groundY) + CHICKEN_GROUND_CLEARANCE;
        if (Math.abs(groundWorldY - currentGroundY) > MAX_STEP_DELTA) {
            return false;
        }
        return world.blockAt(blockX, groundY, blockZ) == ElroLia.Block.GRASS
                && world.blockAt(blockX, groundY + 1, blockZ) == ElroLia.Block.AIR;
    }

    /**
     * Spawns one feather exactly once, guarded by the chicken's flag: 0.7 above the body, up at
     * 2.0, with up to 0.6 horizontal scatter. It then integrates velocity, settles, and damps all
     * three components. At 1/60 s the factor is 1 - 4.8/60 = 0.92 per frame, and from about 0.21 s
     * per frame the velocity stops at once.
     */
    private void updateDeadChicken(
            ElroLia world,
            Chicken chicken,
            DroppedItemManager droppedItems,
            float deltaSeconds,
            double nowSeconds) {
        if (!chicken.featherDropped()) {
            droppedItems.spawnDrop(ItemType.FEATHER, 1,
                    new Vector3f(chicken.position()).add(0.0f, 0.7f, 0.0f),
                    new Vector3f((random.nextFloat() - 0.5f) * 1.2f, 2.0f,
                            (random.nextFloat() - 0.5f) * 1.2f),
                    nowSeconds);
            chicken.markFeatherDropped();
        }
        chicken.position().fma(deltaSeconds, chicken.velocity());
        settleChickenOnGround(world, chicken, FALL_SPEED * deltaSeconds);
        float damping = Math.max(0.0f, 1.0f - DEAD_FRICTION * deltaSeconds);
        chicken.velocity().x *= damping;
        chicken.velocity().z *= damping;
        chicken.velocity().y *= damping;
    }

    /**
     * An infinite fall step makes the chicken snap to the ground in a single call.
     */
    private void settleChickenOnGround(ElroLia world, Chicken chicken) {
        settleChickenOnGround(world, chicken, Float.POSITIVE_INFINITY);
    }

    /**
     * Ground is searched at or below the chicken plus one step, so it can rise onto a block up to
     * 1.1 higher. When more than 0.02 above ground, it falls by fallStep but never below ground.
     * At 22 units/s and 1/60 s that is about 0.37 per frame.
     */
    private void settleChickenOnGround(ElroLia world, Chicken chicken, float fallStep) {
        int blockX = ElroLia.worldToBlock(chicken.position().x);
        int blockZ = ElroLia.worldToBlock(chicken.position().z);
        int maxBlockY = ElroLia.worldToBlock(chicken.position().y + MAX_STEP_DELTA);
        int ground = world.walkGroundBlockYAtOrBelow(blockX, blockZ, maxBlockY);
        float groundY = ElroLia.blockTopToWorld(ground) + CHICKEN_GROUND_CLEARANCE;
        if (chicken.position().y > groundY + 0.02f) {
            chicken.position().y = Math.max(groundY, chicken.position().y - fallStep);
        } else {
            chicken.position().y = groundY;
        }
    }

    // Packs cell X into the high 32 bits and cell Z into the low 32 bits.
    private static long cellKey(int cellX, int cellZ) {
        // Masking Z stops a negative Z from sign-extending into the X half. For example, cell
        // (1,-1) gives 0x00000001FFFFFFFF.
        return ((long) cellX << 32) ^ (cellZ & 0xffffffffL);
    }

    private static int cellX(long cellKey) {
        // The arithmetic shift restores a negative X from the high half.
        return (int) (cellKey >> 32);
    }

    private static int cellZ(long cellKey) {
        // The narrowing cast keeps the low 32 bits, which restores a negative Z.
        return (int) cellKey;
    }

    // 64-bit avalanche mix used to derive per-cell random seeds.
    private static long mix(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= value >>> 33;
        return value;
    }

    /**
     * One server chicken state per snapshot entry. Yaw is in radians, health and
     * stateStartedAtSeconds go to applyAuthoritativeMetadata, and only ids above 0 are used.
     */
    public record Replica(
            long id,
            float x,
            float y,
            float z,
            float yawRadians,
            int health,
            double stateStartedAtSeconds) {
    }
}
