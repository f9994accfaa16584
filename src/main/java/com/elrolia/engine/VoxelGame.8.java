package com.elrolia.engine;
import com.elrolia.entity.Projectile;
import com.elrolia.inventory.ItemType;
import com.elrolia.world.PlayableWorldBounds;
import com.elrolia.world.VoxelInteractionRaycaster;
import com.elrolia.world.ElroLia;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public final class VoxelGame {

    private final Input input = new Input();
    private final int smokeFrames = Integer.getInteger("elrolia.smokeFrames", 0);
    /**
     * NaN, the default, means no fixed smoke yaw.
     */
    private final float smokeCameraYawDegrees = Float.parseFloat(System.getProperty("elrolia.smokeCameraYawDegrees",
            "NaN"));
    private ElroLia world;
    private Camera camera;
    private final Vector3f walkingMoveDirection = new Vector3f();
    private boolean sprintingWithWalkingInput;
    private boolean spacePressUsedForFlyToggle;
    private final Vector3f movementScratch = new Vector3f();
    private final Vector3f originScratch = new Vector3f();
    private final Vector3f directionScratch = new Vector3f();
    private final Vector3f forwardScratch = new Vector3f();
    private final Vector3f rightScratch = new Vector3f();
    private final RayBoxHit blockSelectionHitScratch = new RayBoxHit();
    // Results of the last successful clipRayAxis call.
    private float rayClipMinScratch;
    private float rayClipMaxScratch;
    private int rayClipNormalXScratch;
    private int rayClipNormalYScratch;
    private int rayClipNormalZScratch;
    private boolean rayClipUpdatedNormalScratch;
    private BlockSelection currentBlockSelection = BlockSelection.empty();
    /**
     * -1.0 in these timestamps means unset.
     */
    private boolean craterFirewallLocked = true;
    private double craterFirewallMessageStartedAt = -1.0;
    private double craterFirewallDroppedAt = -1.0;

    private void updateCamera(float deltaSeconds, boolean allowInput) {
        if (allowInput && input.isMouseCaptured()) {
            float sensitivity = 0.09f;
            float yawDelta = (float) input.consumeMouseDeltaX() * sensitivity;
            float pitchDelta = (float) -input.consumeMouseDeltaY() * sensitivity;
            // With a smoke run and a fixed yaw the camera does not turn. Mouse deltas are still
            // consumed, so they do not pile up.
            if (smokeFrames <= 0 || Float.isNaN(smokeCameraYawDegrees)) {
                camera.rotate(yawDelta, pitchDelta);
            }
        }

        // A wind launch takes over movement for the frame. Boundary, crouch offset and the
        // fly-toggle flag still get updated, as on every exit path.
        if (updateBossWindLaunch(deltaSeconds, GLFW.glfwGetTime())) {
            enforceWorldBoundary();
            updateCrouchViewOffset(deltaSeconds, allowInput);
            // spacePressUsedForFlyToggle is cleared on every exit, so it lasts at most one frame.
            spacePressUsedForFlyToggle = false;
            return;
        }

        float speed;
        if (camera.isFlyMode()) {
            // Fly speed is 30, doubled to 60 with shift. Walking uses 3 crouched, 11 sprinting and
            // 6 otherwise.
            speed = 30.0f;
            if (allowInput && input.isDown(GLFW.GLFW_KEY_LEFT_SHIFT)) {
                speed *= 2.0f;
            }
        } else {
            if (allowInput && isCrouching()) {
                speed = 3.0f;
            } else if (allowInput && input.isDown(GLFW.GLFW_KEY_LEFT_SHIFT)) {
                speed = 11.0f;
            } else {
                speed = 6.0f;
            }
        }
        Vector3f movement = movementScratch.zero();
        Vector3f forward = camera.flatForward(forwardScratch);
        Vector3f right = camera.right(rightScratch);
        // Dropping y keeps strafing horizontal when the camera rolls or pitches. It must be
        // re-normalized afterwards.
        right.y = 0.0f;
        right.normalize();

        if (allowInput && input.isDown(GLFW.GLFW_KEY_W)) movement.add(forward);
        if (allowInput && input.isDown(GLFW.GLFW_KEY_S)) movement.sub(forward);
        if (allowInput && input.isDown(GLFW.GLFW_KEY_D)) movement.add(right);
        if (allowInput && input.isDown(GLFW.GLFW_KEY_A)) movement.sub(right);

        if (camera.isFlyMode()) {
            sprintingWithWalkingInput = false;
            if (movement.lengthSquared() > 0.0f) {
                // Normalized first so diagonal input is not faster. W plus D has length about 1.41
                // before normalizing.
                camera.position().add(movement.normalize().mul(speed * deltaSeconds));
            }

            float vertical = 0.0f;
            if (allowInput && input.isDown(GLFW.GLFW_KEY_SPACE)) vertical += 1.0f;
            if (allowInput && input.isDown(GLFW.GLFW_KEY_LEFT_CONTROL)) vertical -= 1.0f;
            camera.position().y += vertical * speed * deltaSeconds;
        } else {
            boolean hasWalkingInput = movement.lengthSquared() > 0.0f;
            if (hasWalkingInput) {
                walkingMoveDirection.set(movement).normalize();
                sprintingWithWalkingInput = input.isDown(GLFW.GLFW_KEY_LEFT_SHIFT);
            } else {
                walkingMoveDirection.zero();
                sprintingWithWalkingInput = false;
            }

            double now = GLFW.glfwGetTime();
            // Direction and sprint flag are already recorded for this frame before a mantle can
            // return early.
            if (advanceLadderMantle(deltaSeconds, now)) {
                enforceWorldBoundary();
                updateCrouchViewOffset(deltaSeconds, allowInput);
                spacePressUsedForFlyToggle = false;
                return;
            }

            if (hasWalkingInput) {
                movement.normalize().mul(speed * deltaSeconds);
                if (activeClimbableLadder() != null) {
                    // Ladder movement is capped at 3.0 units per second. At 60 fps, delta 0.0167
                    // gives a 0.05 cap, which halves the normal walking step of 0.1.
                    float maxLadderStep = 3.0f * deltaSeconds;
                    if (movement.lengthSquared() > maxLadderStep * maxLadderStep) {
                        movement.normalize().mul(maxLadderStep);
                    }
                }
                applyWalkingMovement(movement);
            }
            applyWaterCurrentPush(deltaSeconds);
            // Ladder movement replaces the normal height update for any frame in which it returns
            // true.
            if (!updateLadderMovement(deltaSeconds, now, allowInput)) {
                updateWalkingHeight(deltaSeconds, allowInput);
            }
        }
        enforceWorldBoundary();
        // The eye-height clamp applies only with an authenticated session and runs after the
        // boundary push. The early-return paths above skip it.
        if (hasAuthenticatedSession()) {
            camera.position().y = clamp(camera.position().y, PlayableWorldBounds.minimumEyeWorldY(),
                    PlayableWorldBounds.maximumEyeWorldY());
        }
        updateCrouchViewOffset(deltaSeconds, allowInput);
        spacePressUsedForFlyToggle = false;
    }

    private void updateBlockSelection() {
        // Without a captured mouse nothing is selected.
        if (!input.isMouseCaptured()) {
            currentBlockSelection = BlockSelection.empty();
            return;
        }
        currentBlockSelection = findBlockSelection();
    }

    private BlockSelection findBlockSelection() {
        ItemType held = heldItem();
        if (held.isBucket()) {
            // Bucket aiming uses a separate raycaster that starts at camera.position(), not
            // viewPosition(). Only the empty BUCKET lets water stop the ray.
            return findBucketBlockSelection(held == ItemType.BUCKET);
        }

        Vector3f origin = camera.viewPosition(originScratch);
        Vector3f direction = camera.forward(directionScratch);
        // A near-zero forward vector gives no selection instead of normalizing garbage.
        if (direction.lengthSquared() <= 1.0e-6f) return BlockSelection.empty();
        direction.normalize();

        int blockX = ElroLia.worldToBlock(origin.x);
        int blockY = ElroLia.worldToBlock(origin.y);
        int blockZ = ElroLia.worldToBlock(origin.z);
        int stepX = rayStep(direction.x);
        int stepY = rayStep(direction.y);
        int stepZ = rayStep(direction.z);

        float tMaxX = firstVoxelBoundaryDistance(origin.x, direction.x, blockX, stepX);
        float tMaxY = firstVoxelBoundaryDistance(origin.y, direction.y, blockY, stepY);
        float tMaxZ = firstVoxelBoundaryDistance(origin.z, direction.z, blockZ, stepZ);
        // Each cell crossing costs 2.0 / |component| of ray distance, so this assumes blocks two
        // world units wide, matching the 2.0 scale used for the shapes below. For example,
        // direction.x = 0.5 gives tDeltaX = 4.0. Change both together if the block size changes.
        float tDeltaX = stepX == 0 ? Float.POSITIVE_INFINITY : 2.0f / Math.abs(direction.x);
        float tDeltaY = stepY == 0 ? Float.POSITIVE_INFINITY : 2.0f / Math.abs(direction.y);
        float tDeltaZ = stepZ == 0 ? Float.POSITIVE_INFINITY : 2.0f / Math.abs(direction.z);

        float traveled = 0.0f;
        // Reach is bounded twice: by 12.001 units of travel and by 512 steps, the latter in case
        // rounding stalls progress.
        for (int step = 0; step < 512 && traveled <= 12.001f; step++) {
            float nextBoundary = Math.min(tMaxX, Math.min(tMaxY, tMaxZ));

            RayBoxHit hit = blockSelectionHit(origin, direction, blockX, blockY, blockZ, blockSelectionHitScratch);
            // A hit counts only if it lies before the ray leaves the current cell (with 0.001
            // slack). This way a nearer cell always wins over a shape found further along.
            if (hit != null && hit.distance() <= 12.001f && hit.distance() <= nextBoundary + 0.001f) {
                return buildBlockSelection(blockX, blockY, blockZ, hit.normalX(), hit.normalY(), hit.normalZ());
            }
            // nextBoundary is infinite only when all three steps are zero, so the ray cannot leave
            // this cell.
            if (!Float.isFinite(nextBoundary)) break;

            boolean advanced = false;
            // Every axis whose boundary ties the nearest one within 0.001 advances in the same
            // step. A ray through an edge or corner therefore moves diagonally instead of visiting
            // a neighbour it only grazes.
            if (stepX != 0 && tMaxX <= nextBoundary + 0.001f) {
                blockX += stepX;
                tMaxX += tDeltaX;
                advanced = true;
            }
            if (stepY != 0 && tMaxY <= nextBoundary + 0.001f) {
                blockY += stepY;
                tMaxY += tDeltaY;
                advanced = true;
            }
            if (stepZ != 0 && tMaxZ <= nextBoundary + 0.001f) {
                blockZ += stepZ;
                tMaxZ += tDeltaZ;
                advanced = true;
            }
            if (!advanced) break;

            traveled = Math.max(0.0f, nextBoundary);
        }
        return BlockSelection.empty();
    }

    private BlockSelection findBucketBlockSelection(boolean waterBlocksRay) {
        Vector3f origin = camera.position();
        Vector3f direction = camera.forward(directionScratch);
        VoxelInteractionRaycaster.Hit hit = VoxelInteractionRaycaster.firstHit(
                world,
                origin.x,
                origin.y,
                origin.z,
                direction.x,
                direction.y,
                direction.z,
                12.0f,
                waterBlocksRay);
        if (hit == null) return BlockSelection.empty();
        return buildBlockSelection(hit.x(), hit.y(), hit.z(), hit.normalX(), hit.normalY(), hit.normalZ());
    }

    private float firstVoxelBoundaryDistance(float origin, float direction, int block, int step) {
        if (step == 0) return Float.POSITIVE_INFINITY;
        float boundary = ElroLia.blockToWorld(step > 0 ? block + 1 : block);
        // Clamped at 0 so rounding cannot give a negative distance when the origin lies on a
        // boundary.
        return Math.max(0.0f, (boundary - origin) / direction);
    }

    private int rayStep(float axisDirection) {
        if (axisDirection > 0.0f) return 1;
        if (axisDirection < 0.0f) return -1;
        return 0;
    }

    private RayBoxHit blockSelectionHit(Vector3f origin, Vector3f direction, int x, int y, int z, RayBoxHit destination) {
        ElroLia.Block block = world.blockAt(x, y, z);
        if (block == ElroLia.Block.LADDER) {
            return ladderSelectionHit(origin, direction, x, y, z, destination);
        }
        if (block.isFlower()) {
            float scale = 2.0f;
            return rayBoxHit(origin, direction,
                    ElroLia.blockToWorld(x) + 0.16f * scale,
                    ElroLia.blockToWorld(y),
                    ElroLia.blockToWorld(z) + 0.16f * scale,
                    ElroLia.blockToWorld(x + 1) - 0.16f * scale,
                    ElroLia.blockToWorld(y) + 0.74f * scale,
                    ElroLia.blockToWorld(z + 1) - 0.16f * scale,
                    12.0f,
                    destination) ? destination : null;
        }
        if (block == ElroLia.Block.COCONUT) {
            float scale = 2.0f;
            return rayBoxHit(origin, direction,
                    ElroLia.blockToWorld(x) + 0.14f * scale,
                    ElroLia.blockToWorld(y) + 0.14f * scale,
                    ElroLia.blockToWorld(z) + 0.14f * scale,
                    ElroLia.blockToWorld(x + 1) - 0.14f * scale,
                    ElroLia.blockToWorld(y + 1) - 0.14f * scale,
                    ElroLia.blockToWorld(z + 1) - 0.14f * scale,
                    12.0f,
                    destination) ? destination : null;
        }
        if (block == ElroLia.Block.CAMPFIRE) {
            float scale = 2.0f;
            return rayBoxHit(origin, direction,
                    ElroLia.blockToWorld(x),
                    ElroLia.blockToWorld(y),
                    ElroLia.blockToWorld(z),
                    ElroLia.blockToWorld(x + 1),
                    ElroLia.blockToWorld(y) + 0.26f * scale,
                    ElroLia.blockToWorld(z + 1),
                    12.0f,
                    destination) ? destination : null;
        }
        if (!block.isSolid()) return null;

        return rayBoxHit(origin, direction,
                ElroLia.blockToWorld(x),
                ElroLia.blockToWorld(y),
                ElroLia.blockToWorld(z),
                ElroLia.blockToWorld(x + 1),
                ElroLia.blockToWorld(y + 1),
                ElroLia.blockToWorld(z + 1),
                12.0f,
                destination) ? destination : null;
    }

    /**
     * Multiplied by scale, the rungs sit at 0.52, 1.0 and 1.48 above the block's bottom.
     */
    private static final float[] LADDER_SELECT_RUNG_FRACTIONS = {0.26f, 0.50f, 0.74f};

    private RayBoxHit ladderSelectionHit(Vector3f origin, Vector3f direction, int x, int y, int z, RayBoxHit destination) {
        ElroLia.LadderFacing facing = world.ladderFacingAt(x, y, z);
        int facingX = facing.normalX();
        int facingZ = facing.normalZ();
        // Any facing that is not exactly one horizontal unit axis falls back to +Z.
        if (Math.abs(facingX) + Math.abs(facingZ) != 1) {
            facingX = 0;
            facingZ = 1;
        }

        float minX = ElroLia.blockToWorld(x);
        float maxX = ElroLia.blockToWorld(x + 1);
        float minY = ElroLia.blockToWorld(y);
        float maxY = ElroLia.blockToWorld(y + 1);
        float minZ = ElroLia.blockToWorld(z);
        float maxZ = ElroLia.blockToWorld(z + 1);
        float scale = 2.0f;
        float selectionPadding = 0.020f;
        float railMinY = minY + 0.08f * scale;
        float railMaxY = maxY - 0.08f * scale;
        float railHalf = 0.032f * scale + selectionPadding;
        float rungHalf = 0.026f * scale + selectionPadding;
        boolean found = false;

        // The selectable plate is 0.10 thick and sits 0.08 in from the side the ladder faces. For
        // facingX = 1 in a block starting at x = 0, it spans 0.08 to 0.18, padded to 0.06 to 0.20.
        if (facingX != 0) {
            float plateMin = facingX > 0
                    ? minX + 0.08f
                    : maxX - 0.08f - 0.10f;
            float plateMax = plateMin + 0.10f;
            found = considerLadderPartHit(origin, direction,
                    plateMin - selectionPadding, railMinY - selectionPadding, minZ + 0.23f * scale - railHalf,
                    plateMax + selectionPadding, railMaxY + selectionPadding, minZ + 0.23f * scale + railHalf,
                    facingX, facingZ, destination, found);
            found = considerLadderPartHit(origin, direction,
                    plateMin - selectionPadding, railMinY - selectionPadding, minZ + 0.77f * scale - railHalf,
                    plateMax + selectionPadding, railMaxY + selectionPadding, minZ + 0.77f * scale + railHalf,
                    facingX, facingZ, destination, found);
            for (float rungFraction : LADDER_SELECT_RUNG_FRACTIONS) {
                float rungY = minY + rungFraction * scale;
                found = considerLadderPartHit(origin, direction,
                        plateMin - selectionPadding, rungY - rungHalf, minZ + 0.24f * scale - selectionPadding,
                        plateMax + selectionPadding, rungY + rungHalf, minZ + 0.76f * scale + selectionPadding,
                        facingX, facingZ, destination, found);
            }
            return found ? destination : null;
        }

        float plateMin = facingZ > 0
                ? minZ + 0.08f
                : maxZ - 0.08f - 0.10f;
        float plateMax = plateMin + 0.10f;
        found = considerLadderPartHit(origin, direction,
                minX + 0.23f * scale - railHalf, railMinY - selectionPadding, plateMin - selectionPadding,
                minX + 0.23f * scale + railHalf, railMaxY + selectionPadding, plateMax + selectionPadding,
                facingX, facingZ, destination, found);
        found = considerLadderPartHit(origin, direction,
                minX + 0.77f * scale - railHalf, railMinY - selectionPadding, plateMin - selectionPadding,
                minX + 0.77f * scale + railHalf, railMaxY + selectionPadding, plateMax + selectionPadding,
                facingX, facingZ, destination, found);
        for (float rungFraction : LADDER_SELECT_RUNG_FRACTIONS) {
            float rungY = minY + rungFraction * scale;
            found = considerLadderPartHit(origin, direction,
                    minX + 0.24f * scale - selectionPadding, rungY - rungHalf, plateMin - selectionPadding,
                    minX + 0.76f * scale + selectionPadding, rungY + rungHalf, plateMax + selectionPadding,
                    facingX, facingZ, destination, found);
        }
        return found ? destination : null;
    }

    private final RayBoxHit ladderCandidateHitScratch = new RayBoxHit();

    private boolean considerLadderPartHit(Vector3f origin, Vector3f direction,
                                          float minX, float minY, float minZ,
                                          float maxX, float maxY, float maxZ,
                                          int normalX, int normalZ,
                                          RayBoxHit best, boolean found) {
        // Candidates go into a separate scratch object, so a farther part never overwrites the
        // best hit already held in `best`.
        if (!rayBoxHit(origin, direction, minX, minY, minZ, maxX, maxY, maxZ, 12.0f, ladderCandidateHitScratch)) {
            return found;
        }
        if (!found || ladderCandidateHitScratch.distance() < best.distance()) {
            // A ladder part reports the ladder's facing as its normal, with y = 0, rather than the
            // face the ray actually struck. Hitting a rail's side or top still yields the facing
            // direction.
            best.set(ladderCandidateHitScratch.distance(), normalX, 0, normalZ);
            return true;
        }
        return found;
    }

    // Water is selectable only while holding an empty bucket.
    private BlockSelection buildBlockSelection(int x, int y, int z, int normalX, int normalY, int normalZ) {
        boolean targetable = world.isTargetableBlock(x, y, z)
                || (heldItem() == ItemType.BUCKET && world.blockAt(x, y, z) == ElroLia.Block.WATER);
        if (!targetable) {
            return BlockSelection.empty();
        }

        return BlockSelection.single(x, y, z, normalX, normalY, normalZ);
    }

    /**
     * A mutable holder reused across calls. The returned reference is the scratch instance itself,
     * so its values change on the next raycast.
     */
    private static final class RayBoxHit {
        private float distance;
        private int normalX;
        private int normalY;
        private int normalZ;

        private void set(float newDistance, int newNormalX, int newNormalY, int newNormalZ) {
            distance = newDistance;
            normalX = newNormalX;
            normalY = newNormalY;
            normalZ = newNormalZ;
        }

        private float distance() { return distance; }
        private int normalX() { return normalX; }
        private int normalY() { return normalY; }
        private int normalZ() { return normalZ; }
    }

    private boolean rayBoxHit(Vector3f origin, Vector3f direction,
                              float minX, float minY, float minZ,
                              float maxX, float maxY, float maxZ, float maxDistance,
                              RayBoxHit destination) {
        float tMin = 0.0f;
        float tMax = maxDistance;
        int normalX = 0;
        int normalY = 0;
        int normalZ = 0;

        if (!clipRayAxis(origin.x, direction.x, minX, maxX, tMin, tMax, -1, 0, 0)) return false;
        // The rayClip fields hold results only from the call just made and are overwritten by the
        // next one, so copy them out before clipping again.
        tMin = rayClipMinScratch;
        tMax = rayClipMaxScratch;
        if (rayClipUpdatedNormalScratch) {
            normalX = rayClipNormalXScratch;
            normalY = rayClipNormalYScratch;
            normalZ = rayClipNormalZScratch;
        }

        if (!clipRayAxis(origin.y, direction.y, minY, maxY, tMin, tMax, 0, -1, 0)) return false;
        tMin = rayClipMinScratch;
        tMax = rayClipMaxScratch;
        if (rayClipUpdatedNormalScratch) {
            normalX = rayClipNormalXScratch;
            normalY = rayClipNormalYScratch;
            normalZ = rayClipNormalZScratch;
        }

        if (!clipRayAxis(origin.z, direction.z, minZ, maxZ, tMin, tMax, 0, 0, -1)) return false;
        tMin = rayClipMinScratch;
        tMax = rayClipMaxScratch;
        if (rayClipUpdatedNormalScratch) {
            normalX = rayClipNormalXScratch;
            normalY = rayClipNormalYScratch;
            normalZ = rayClipNormalZScratch;
        }

        // tMax < 0 means the whole box lies behind the origin.
        if (tMax < 0.0f || tMin > maxDistance) return false;
        // No axis moved tMin past 0 only when the origin is already inside the box. That case
        // reports distance 0 with an upward normal.
        if (normalX == 0 && normalY == 0 && normalZ == 0) {
            destination.set(Math.max(0.0f, tMin), 0, 1, 0);
        } else {
            destination.set(Math.max(0.0f, tMin), normalX, normalY, normalZ);
        }
        return true;
    }

    private boolean clipRayAxis(float origin, float direction, float min, float max,
                                float currentMin, float currentMax,
                                int minNormalX, int minNormalY, int minNormalZ) {
        final float epsilon = 1.0e-5f;
        // For a near-parallel ray, the interval stays unchanged if the origin is inside the slab
        // and is a miss if it is outside. This avoids a huge or infinite 1/direction.
        if (Math.abs(direction) < epsilon) {
            if (origin < min || origin > max) return false;
            rayClipMinScratch = currentMin;
            rayClipMaxScratch = currentMax;
            rayClipNormalXScratch = 0;
            rayClipNormalYScratch = 0;
            rayClipNormalZScratch = 0;
            rayClipUpdatedNormalScratch = false;
            return true;
        }

        float inverse = 1.0f / direction;
        float tNear = (min - origin) * inverse;
        float tFar = (max - origin) * inverse;
        int nearNormalX = minNormalX;
        int nearNormalY = minNormalY;
        int nearNormalZ = minNormalZ;
        // Each axis is passed the normal of its min face. When the ray runs toward negative values
        // it enters through the max face, so the normal flips to +1.
        if (tNear > tFar) {
            float swap = tNear;
            tNear = tFar;
            tFar = swap;
            nearNormalX = -nearNormalX;
            nearNormalY = -nearNormalY;
            nearNormalZ = -nearNormalZ;
        }

        float nextMin = currentMin;
        float nextMax = currentMax;
        boolean updatedNormal = false;
        // The comparison is strict, so on a tie the earlier axis keeps the normal (x, then y, then
        // z).
        if (tNear > nextMin) {
            nextMin = tNear;
            updatedNormal = true;
        }
        nextMax = Math.min(nextMax, tFar);
        if (nextMin > nextMax) return false;

        rayClipMinScratch = nextMin;
        rayClipMaxScratch = nextMax;
        rayClipNormalXScratch = updatedNormal ? nearNormalX : 0;
        rayClipNormalYScratch = updatedNormal ? nearNormalY : 0;
        rayClipNormalZScratch = updatedNormal ? nearNormalZ : 0;
        rayClipUpdatedNormalScratch = updatedNormal;
        return true;
    }

    private boolean handleCraterFirewallInteraction(double now) {
        // Needs the firewall locked and started, a captured mouse, and the left button held. The
        // player must be within 16 units and aim within 18.
        if (!craterFirewallLocked || !craterFirewallHasStarted(now) || !input.isMouseCaptured() || !input.isMouseDown(GLFW.GLFW_MOUSE_BUTTON_LEFT)) {
            return false;
        }
        return CraterFirewall.nearOuterWall(camera.position(), 16.0f)
                && CraterFirewall.rayHitsOuterWall(camera.viewPosition(originScratch), camera.forward(directionScratch), 18.0f);
    }

    private boolean magicalArrowHitsCraterFirewall(Projectile projectile) {
        return craterFirewallLocked
                && craterFirewallHasStarted(GLFW.glfwGetTime())
                && projectile.type() == Projectile.Type.MAGICAL_ARROW
                && !projectile.embedded()
                && CraterFirewall.segmentHitsOuterWall(world, projectile.previousPosition(), projectile.position(), projectile.radius() + 0.4f);
    }

    private void dropCraterFirewall(double now) {
        // Only the first drop records its time. Later calls do nothing.
        if (!craterFirewallLocked) return;
        craterFirewallLocked = false;
        craterFirewallDroppedAt = now;
        // The message timer goes back to -1.0, its starting value.
        craterFirewallMessageStartedAt = -1.0;
    }

}
