package com.elrolia.engine;
import com.elrolia.world.CraterFireManager;
import com.elrolia.world.ElroLia;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public final class VoxelGame {
    private final Input input = new Input();
    private final CommandConsole commandConsole = new CommandConsole();
    private Camera camera;
    private boolean grounded;
    private float verticalVelocity;
    private final Vector3f walkingMoveDirection = new Vector3f();
    private boolean sprintingWithWalkingInput;
    private double fallDamageImmuneUntil = -1.0;
    private ElroLia world;
    private final CraterFireManager craterFireManager = new CraterFireManager();
    private boolean inventoryOpen;
    private double jumpBufferedUntil = -1.0;
    private double groundedGraceUntil = -1.0;
    private boolean spacePressUsedForFlyToggle;
    private final Vector3f waterPushScratch = new Vector3f();
    private final float[] waterFlowScratch = new float[2];
    private final Vector3f forwardScratch = new Vector3f();
    private final Vector3f rightScratch = new Vector3f();
    private float fallStartEyeY = Float.NaN;
    private double burningUntilSeconds = -1.0;
    private double nextBurnDamageAtSeconds = -1.0;
    private boolean wizardIntroActive;
    private double wizardIntroStartedAt = -1.0;
    private boolean wizardIntroSkyEventStarted;

    // Ladder block the player touches, with the horizontal normal of the face it is mounted on.
    private record LadderContact(int x, int y, int z, int normalX, int normalZ) {
    }

    /**
     * Scans every block the body box overlaps, from just above the feet to the top of the head,
     * and returns the closest ladder, or null when none is touched. Vertical distance is weighted
     * by 0.01, so a ladder level with the body beats one further above or below. For example, dx
     * 0.5, dz 0, dy 2 scores 0.25 + 0.04 = 0.29.
     */
    private LadderContact activeClimbableLadder() {
        Vector3f position = camera.position();
        // The eye sits 3.315 above the feet, and the head top is 0.18 above the eye.
        float footY = position.y - 3.315F;
        // The 0.001 inset keeps a body edge lying exactly on a block boundary from counting the
        // neighbouring column.
        int minX = ElroLia.worldToBlock(position.x - 0.24F + 0.001F);
        int maxX = ElroLia.worldToBlock(position.x + 0.24F - 0.001F);
        int minZ = ElroLia.worldToBlock(position.z - 0.24F + 0.001F);
        int maxZ = ElroLia.worldToBlock(position.z + 0.24F - 0.001F);
        // Starting 0.05 above the feet means a ladder block the player only stands on top of is
        // not treated as touched.
        int minY = ElroLia.worldToBlock(footY + 0.05F);
        int maxY = ElroLia.worldToBlock(position.y + 0.18F - 0.001F);
        LadderContact best = null;
        float bestScore = Float.MAX_VALUE;
        float half = 1.0F;

        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (world.isLadderAt(x, y, z)) {
                        float dx = ElroLia.blockToWorld(x) + half - position.x;
                        float dz = ElroLia.blockToWorld(z) + half - position.z;
                        float dy = ElroLia.blockToWorld(y) - footY;
                        float score = dx * dx + dz * dz + dy * dy * 0.01F;
                        if (score < bestScore) {
                            ElroLia.LadderFacing facing = world.ladderFacingAt(x, y, z);
                            bestScore = score;
                            best = new LadderContact(x, y, z, facing.normalX(), facing.normalZ());
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * The face normal points away from the wall, so the negated dot product is positive when the
     * held keys head toward it. The 0.1 threshold ignores input almost parallel to the wall.
     * Diagonal input is not normalised and can reach about 1.41.
     */
    private boolean isPushingIntoLadder(LadderContact contact) {
        Vector3f forward = camera.flatForward(forwardScratch);
        Vector3f right = camera.right(rightScratch);
        // Right is flattened and renormalised so camera pitch cannot shrink the strafe component.
        right.y = 0.0F;
        if (right.lengthSquared() > 0.0001F) {
            right.normalize();
        }

        float dirX = 0.0F;
        float dirZ = 0.0F;
        if (input.isDown(GLFW.GLFW_KEY_W)) {
            dirX += forward.x;
            dirZ += forward.z;
        }
        if (input.isDown(GLFW.GLFW_KEY_S)) {
            dirX -= forward.x;
            dirZ -= forward.z;
        }
        if (input.isDown(GLFW.GLFW_KEY_D)) {
            dirX += right.x;
            dirZ += right.z;
        }
        if (input.isDown(GLFW.GLFW_KEY_A)) {
            dirX -= right.x;
            dirZ -= right.z;
        }

        float intoWall = -(dirX * contact.normalX() + dirZ * contact.normalZ());
        return intoWall > 0.1F;
    }

    /**
     * The target centre is 0.32 out from the wall face the ladder hangs on, which is the body
     * half-width of 0.24 plus a 0.08 gap.
     */
    private float ladderClingTargetX(LadderContact contact) {
        float faceX = contact.normalX() > 0 ? ElroLia.blockToWorld(contact.x())
                : ElroLia.blockToWorld(contact.x() + 1);
        return faceX + contact.normalX() * 0.32F;
    }

    private float ladderClingTargetZ(LadderContact contact) {
        float faceZ = contact.normalZ() > 0 ? ElroLia.blockToWorld(contact.z())
                : ElroLia.blockToWorld(contact.z() + 1);
        return faceZ + contact.normalZ() * 0.32F;
    }

    /**
     * Only the axis along the face normal is pulled toward the wall, and the other axis stays
     * under player control. If the pulled position lacks clearance, neither axis moves this frame.
     */
    private void applyLadderHorizontalCling(LadderContact contact, float deltaSeconds) {
        float targetX = camera.position().x;
        float targetZ = camera.position().z;
        if (contact.normalX() != 0) {
            targetX = ladderClingTargetX(contact);
        } else {
            targetZ = ladderClingTargetZ(contact);
        }

        // The pull rate is 0.216 units per second. The max keeps a negative delta from reversing
        // direction.
        float maxStep = Math.max(0.0F, 0.21599999F * deltaSeconds);
        float nextX = approach(camera.position().x, targetX, maxStep);
        float nextZ = approach(camera.position().z, targetZ, maxStep);
        if (hasLadderVerticalMoveClearance(nextX, camera.position().y, nextZ, contact)) {
            camera.position().x = nextX;
            camera.position().z = nextZ;
        }
    }

    /**
     * Moves toward the target by at most maxStep and never overshoots. For example, 1.0 toward 1.5
     * with step 0.2 gives 1.2.
     */
    private float approach(float current, float target, float maxStep) {
        float delta = target - current;
        if (Math.abs(delta) <= maxStep) {
            return target;
        }
        return current + Math.signum(delta) * maxStep;
    }

    /**
     * Moves in sub-steps of at most 0.12 so thin obstacles are not skipped. On a blocked step it
     * returns false and keeps the progress already made.
     */
    private boolean tryMoveVerticallyOnLadder(float deltaY, LadderContact contact) {
        float remaining = deltaY;
        while (Math.abs(remaining) > 0.0001F) {
            float step = Math.min(0.12F, Math.abs(remaining));
            step = remaining < 0.0F ? -step : step;

            // At the top rung, stop climbing once the feet reach the block above the ladder.
            if (step > 0.0F && !world.isLadderAt(contact.x(), contact.y() + 1, contact.z())) {
                // This is the eye height with the feet 0.24 below the top of the highest ladder
                // block, and climbing never goes past it.
                float maxEyeY = ElroLia.blockToWorld(contact.y() + 1) + 3.315F - 0.24F;
                if (camera.position().y >= maxEyeY) {
                    return false;
                }
                step = Math.min(step, maxEyeY - camera.position().y);
            }

            float targetY = camera.position().y + step;
            if (!hasLadderVerticalMoveClearance(camera.position().x, targetY, camera.position().z, contact)) {
                return false;
            }
            camera.position().y = targetY;
            remaining -= step;
        }
        return true;
    }

    /**
     * Only blocks from 0.92 above the feet to the head top are tested, so the lowest part of the
     * body may overlap a ledge lip. Wall blocks directly behind the active ladder are ignored.
     */
    private boolean hasLadderVerticalMoveClearance(float worldX, float eyeY, float worldZ, LadderContact contact) {
        if (!WorldBoundary.containsBody(worldX, worldZ, 0.24F, 0.001F)) {
            return false;
        }
        float footY = eyeY - 3.315F;
        int minX = ElroLia.worldToBlock(worldX - 0.24F + 0.001F);
        int maxX = ElroLia.worldToBlock(worldX + 0.24F - 0.001F);
        int minY = ElroLia.worldToBlock(footY + 0.92F);
        int maxY = ElroLia.worldToBlock(eyeY + 0.18F - 0.001F);
        int minZ = ElroLia.worldToBlock(worldZ - 0.24F + 0.001F);
        int maxZ = ElroLia.worldToBlock(worldZ + 0.24F - 0.001F);
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    if (isSupportBlockBehindActiveLadder(x, y, z, contact)) {
                        continue;
                    }
                    if (world.isSolid(x, y, z)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A block counts as wall support only when the ladder in the contact column at that height
     * faces the same way. The support block and its two neighbours along the wall are included.
     */
    private boolean isSupportBlockBehindActiveLadder(int x, int y, int z, LadderContact contact) {
        if (!world.isLadderAt(contact.x(), y, contact.z())) {
            return false;
        }
        ElroLia.LadderFacing facing = world.ladderFacingAt(contact.x(), y, contact.z());
        if (facing.normalX() != contact.normalX() || facing.normalZ() != contact.normalZ()) {
            return false;
        }

        if (contact.normalX() != 0) {
            int supportX = contact.x() - contact.normalX();
            return x == supportX && Math.abs(z - contact.z()) <= 1;
        }
        int supportZ = contact.z() - contact.normalZ();
        return z == supportZ && Math.abs(x - contact.x()) <= 1;
    }

    /**
     * Snaps onto ground within 0.09 and opens a 0.12 s grace window for buffered jumps. It returns
     * false and changes nothing otherwise.
     */
    private boolean settleToCurrentGroundIfSupported(double now) {
        float currentY = camera.position().y;
        float groundY = groundContactEyeY(camera.position().x, camera.position().z, currentY);
        if (Float.isNaN(groundY)) {
            return false;
        }
        if (Math.abs(groundY - currentY) > 0.09F) {
            return false;
        }
        if (!hasVerticalMoveClearance(camera.position().x, groundY, camera.position().z)) {
            return false;
        }

        camera.position().y = groundY;
        grounded = true;
        verticalVelocity = 0.0F;
        groundedGraceUntil = now + 0.12;
        clearFallTracking();
        return true;
    }

    /**
     * This is the same test as settleToCurrentGroundIfSupported without changing state, so the
     * thresholds must stay in step.
     */
    private boolean hasCurrentGroundSupport() {
        float currentY = camera.position().y;
        float groundY = groundContactEyeY(camera.position().x, camera.position().z, currentY);
        return !Float.isNaN(groundY)
                && Math.abs(groundY - currentY) <= 0.09F
                && hasVerticalMoveClearance(camera.position().x, groundY, camera.position().z);
    }

    private void settleLadderLedgeLandingHeight() {
        Vector3f position = camera.position();
        float settledEyeY = walkEyeHeightForBody(position.x, position.z, position.y, 0.09F);
        if (Math.abs(settledEyeY - position.y) <= 0.09F
                && hasVerticalMoveClearance(position.x, settledEyeY, position.z)) {
            position.y = settledEyeY;
        }
    }

    /**
     * Rising always uses full gravity of 31.5. Only a body falling in water gets 6.93 with sinking
     * capped at 4.7 per second.
     */
    private void applyVerticalGravity(float deltaSeconds) {
        if (verticalVelocity > 0.0F || !isBodyInWater()) {
            verticalVelocity -= 31.5F * deltaSeconds;
            return;
        }

        // Sinking in water: weaker gravity with a capped sink speed.
        verticalVelocity -= 6.93F * deltaSeconds;
        verticalVelocity = Math.max(verticalVelocity, -4.7F);
    }

    /**
     * Returns true only when it handled vertical motion this frame. A Space press consumed by the
     * fly toggle never swims. Velocity climbs by 20 per second up to 4.2.
     */
    private boolean updateSwimming(float deltaSeconds, boolean allowInput) {
        if (!allowInput
                || camera.isFlyMode()
                || spacePressUsedForFlyToggle
                || !input.isDown(GLFW.GLFW_KEY_SPACE)
                || !isBodyInWater()) {
            return false;
        }

        grounded = false;
        jumpBufferedUntil = -1.0;
        clearFallTracking();
        verticalVelocity = Math.min(4.2F, verticalVelocity + 20.0F * deltaSeconds);
        if (verticalVelocity >= 0.0F) {
            if (!tryMoveVertically(verticalVelocity * deltaSeconds)) {
                verticalVelocity = 0.0F;
            }
        } else {
            // If the body is still sinking and lands, it becomes grounded.
            if (tryFallVertically(verticalVelocity * deltaSeconds)) {
                verticalVelocity = 0.0F;
                grounded = true;
            }
        }
        return true;
    }

    /**
     * This is skipped while flying or on a ladder. Flow is sampled 0.1 above the feet so the block
     * underfoot is not read. A flow of (fx, fz) moves the player fx * 1.4 and fz * 1.4 per second,
     * through walking movement so collisions still apply.
     */
    private void applyWaterCurrentPush(float deltaSeconds) {
        if (camera.isFlyMode() || activeClimbableLadder() != null) {
            return;
        }
        float feetY = camera.position().y - 3.315F + 0.1F;
        int x = ElroLia.worldToBlock(camera.position().x);
        int y = ElroLia.worldToBlock(feetY);
        int z = ElroLia.worldToBlock(camera.position().z);
        if (!world.waterFlowAt(x, y, z, waterFlowScratch)) {
            return;
        }

        waterPushScratch.set(waterFlowScratch[0], 0.0F, waterFlowScratch[1])
                .mul(1.4F * deltaSeconds);
        applyWalkingMovement(waterPushScratch);
    }

    /**
     * There are three bands. A gap of 0.015 or less snaps. A gap of 0.36 or less eases at 18 per
     * second, so at 1/60 s it closes 30% of the gap. Anything larger snaps.
     */
    private void settleGroundedHeight(float groundY, float deltaSeconds) {
        float deltaY = groundY - camera.position().y;
        if (Math.abs(deltaY) <= 0.015F) {
            camera.position().y = groundY;
            return;
        }

        if (Math.abs(deltaY) <= 0.36F) {
            float settle = Math.min(1.0F, deltaSeconds * 18.0F);
            camera.position().y += deltaY * settle;
            return;
        }

        camera.position().y = groundY;
    }

    /**
     * Samples ground along the move direction every 0.44, giving six samples from 0.44 to 2.64.
     * The first level support found lets a sprint carry over the gap.
     */
    private boolean canSprintCarryOverSmallGap(float currentEyeY) {
        if (!sprintingWithWalkingInput || walkingMoveDirection.lengthSquared() <= 0.0001F) {
            return false;
        }
        if (!hasVerticalMoveClearance(camera.position().x, currentEyeY, camera.position().z)) {
            return false;
        }

        for (float distance = 0.44F; distance <= 2.9F; distance += 0.44F) {
            float sampleX = camera.position().x + walkingMoveDirection.x * distance;
            float sampleZ = camera.position().z + walkingMoveDirection.z * distance;
            if (hasLevelGroundSupport(sampleX, sampleZ, currentEyeY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Support counts when the ground is within 0.44 of the current eye height and the body fits at
     * the current height.
     */
    private boolean hasLevelGroundSupport(float worldX, float worldZ, float currentEyeY) {
        float supportEyeY = walkEyeHeightForBody(worldX, worldZ, currentEyeY, 0.44F);
        if (Math.abs(supportEyeY - currentEyeY) > 0.44F) {
            return false;
        }
        return hasBodyClearance(worldX, currentEyeY, worldZ);
    }

    /**
     * While input is blocked, the buffer is kept but still expires. A jump starts while grounded
     * or inside the 0.12 s grace window. A crouching jump gets a quarter of the velocity, 11.78
     * becoming 2.945.
     */
    private boolean tryStartBufferedJump(double now, boolean allowInput) {
        if (!allowInput) {
            if (jumpBufferedUntil >= 0.0 && now > jumpBufferedUntil) {
                jumpBufferedUntil = -1.0;
            }
            return false;
        }
        if (spacePressUsedForFlyToggle || camera.isFlyMode()) {
            jumpBufferedUntil = -1.0;
            return false;
        }
        if (jumpBufferedUntil < 0.0) {
            return false;
        }
        if (now > jumpBufferedUntil) {
            jumpBufferedUntil = -1.0;
            return false;
        }
        // Snapping first lets a player hovering just above the ground still jump.
        if (!grounded && verticalVelocity <= 0.0F) {
            snapToGroundContact(now);
        }
        if (!grounded && now > groundedGraceUntil) {
            return false;
        }
        if (!hasJumpStartHeadroom()) {
            jumpBufferedUntil = -1.0;
            if (!grounded) {
                snapToGroundContact(now);
            }
            return false;
        }

        grounded = false;
        verticalVelocity = 11.78F * (isCrouching() ? 0.25F : 1.0F);
        // Fall height is measured from the takeoff point and then raised to the apex by
        // updateFallTracking.
        startFallTracking();
        jumpBufferedUntil = -1.0;
        groundedGraceUntil = -1.0;
        return true;
    }

    private boolean hasJumpStartHeadroom() {
        return hasVerticalMoveClearance(camera.position().x, camera.position().y + 0.48F, camera.position().z);
    }

    /**
     * Moving down more than 0.015 uses the airborne clearance test, and otherwise the standing
     * one.
     */
    private boolean hasGroundSettleClearance(float groundY) {
        if (groundY < camera.position().y - 0.015F) {
            return hasAirborneBodyClearance(camera.position().x, groundY, camera.position().z);
        }
        return hasVerticalMoveClearance(camera.position().x, groundY, camera.position().z);
    }

    private void settleAfterHeadHit(double now) {
        verticalVelocity = 0.0F;
        if (snapToGroundContact(now)) {
            jumpBufferedUntil = -1.0;
        }
    }

    /**
     * Accepts contact up to 0.36 above or 0.44 below. Unlike settleToCurrentGroundIfSupported, it
     * leaves fall tracking intact so a landing can still deal damage.
     */
    private boolean snapToGroundContact(double now) {
        float contactEyeY = groundContactEyeY(camera.position().x, camera.position().z, camera.position().y);
        if (Float.isNaN(contactEyeY)) {
            return false;
        }

        float deltaY = contactEyeY - camera.position().y;
        if (deltaY > 0.36F || deltaY < -0.44F) {
            return false;
        }
        if (!hasAirborneBodyClearance(camera.position().x, contactEyeY, camera.position().z)) {
            return false;
        }

        camera.position().y = contactEyeY;
        grounded = true;
        verticalVelocity = 0.0F;
        groundedGraceUntil = now + 0.12;
        return true;
    }

    // Highest walkable eye height near the body centre and its four edge points.
    private float groundContactEyeY(float worldX, float worldZ, float eyeY) {
        // The search starts 0.36 above the eye so step-up contacts are found.
        float maxEyeY = eyeY + 0.36F;
        float bestEyeY = Float.NaN;
        bestEyeY = nearbyGroundContact(bestEyeY, world.columnWalkEyeHeightAtOrBelow(worldX, worldZ, maxEyeY), eyeY);
        bestEyeY = nearbyGroundContact(bestEyeY, world.columnWalkEyeHeightAtOrBelow(worldX + 0.24F, worldZ, maxEyeY), eyeY);
        bestEyeY = nearbyGroundContact(bestEyeY, world.columnWalkEyeHeightAtOrBelow(worldX - 0.24F, worldZ, maxEyeY), eyeY);
        bestEyeY = nearbyGroundContact(bestEyeY, world.columnWalkEyeHeightAtOrBelow(worldX, worldZ + 0.24F, maxEyeY), eyeY);
        bestEyeY = nearbyGroundContact(bestEyeY, world.columnWalkEyeHeightAtOrBelow(worldX, worldZ - 0.24F, maxEyeY), eyeY);
        return bestEyeY;
    }

    private float nearbyGroundContact(float currentBest, float candidateEyeY, float currentEyeY) {
        float deltaY = candidateEyeY - currentEyeY;
        if (deltaY > 0.36F || deltaY < -0.44F) {
            return currentBest;
        }
        if (Float.isNaN(currentBest)) {
            return candidateEyeY;
        }
        return Math.max(currentBest, candidateEyeY);
    }

    /**
     * Always moves downward whatever the sign of deltaY, in steps of at most 0.12. It returns true
     * only on landing. It returns false when blocked without ground or when the whole distance was
     * fallen freely.
     */
    private boolean tryFallVertically(float deltaY) {
        float remaining = deltaY;
        while (Math.abs(remaining) > 0.0001F) {
            float step = -Math.min(0.12F, Math.abs(remaining));
            float currentY = camera.position().y;
            float targetY = currentY + step;
            float groundY = walkEyeHeightForBody(camera.position().x, camera.position().z, currentY);

            if (currentY >= groundY && targetY <= groundY) {
                if (hasAirborneBodyClearance(camera.position().x, groundY, camera.position().z)) {
                    settleLandingHeight(groundY);
                    return true;
                }
                return false;
            }

            if (!hasAirborneBodyClearance(camera.position().x, targetY, camera.position().z)) {
                // When blocked, ground within 0.09 of this step's span is still accepted as a
                // landing.
                float fallbackGroundY = walkEyeHeightForBody(camera.position().x, camera.position().z, currentY);
                if (fallbackGroundY <= currentY + 0.09F
                        && fallbackGroundY >= targetY - 0.09F
                        && hasAirborneBodyClearance(camera.position().x, fallbackGroundY, camera.position().z)) {
                    settleLandingHeight(fallbackGroundY);
                    return true;
                }
                return false;
            }

            camera.position().y = targetY;
            remaining -= step;
        }
        return false;
    }

    private void settleLandingHeight(float groundY) {
        camera.position().y = groundY;
    }

    private void startFallTracking() {
        if (camera.isFlyMode()) {
            clearFallTracking();
            return;
        }
        fallStartEyeY = camera.position().y;
    }

    /**
     * This keeps the highest eye height since tracking began, so a fall counts from the apex.
     */
    private void updateFallTracking() {
        if (camera.isFlyMode()) {
            clearFallTracking();
            return;
        }
        if (Float.isNaN(fallStartEyeY)) {
            fallStartEyeY = camera.position().y;
            return;
        }
        fallStartEyeY = Math.max(fallStartEyeY, camera.position().y);
    }

    private void clearFallTracking() {
        fallStartEyeY = Float.NaN;
    }

    /**
     * Tracking is cleared before the checks, so each landing is judged once. The eye drop divided
     * by 2 gives blocks. A drop of 8 gives 4 blocks and 1 damage, and a drop of 10 gives 5 blocks
     * and 2 damage. Below 4 blocks, or landing in water, there is no damage.
     */
    private void applyFallDamageIfNeeded() {
        if (hasAuthenticatedSession() || camera.isFlyMode() || Float.isNaN(fallStartEyeY)) {
            clearFallTracking();
            return;
        }
        if (GLFW.glfwGetTime() <= fallDamageImmuneUntil) {
            clearFallTracking();
            return;
        }

        float fallBlocks = (fallStartEyeY - camera.position().y) / 2.0F;
        clearFallTracking();
        if (fallBlocks < 4.0F) {
            return;
        }
        if (isLandingInWater()) {
            return;
        }

        int damage = Math.max(1, (int) Math.floor(fallBlocks - 3.0F + 0.001F));
        damagePlayer(damage);
    }

    /**
     * Checks a band 0.16 either side of the feet.
     */
    private boolean isLandingInWater() {
        float feetY = camera.position().y - 3.315F;
        float tolerance = 0.16F;
        return bodyColumnsTouchWater(feetY - tolerance, feetY + tolerance);
    }

    private boolean isBodyInWater() {
        float bodyBottomY = camera.position().y - 3.315F;
        float bodyTopY = camera.position().y + 0.18F;
        float tolerance = 0.08F;
        return bodyColumnsTouchWater(bodyBottomY - tolerance, bodyTopY + tolerance);
    }

    /**
     * Checks every column the body footprint overlaps, which is one to four columns.
     */
    private boolean bodyColumnsTouchWater(float minWorldY, float maxWorldY) {
        int minX = ElroLia.worldToBlock(camera.position().x - 0.24F + 0.001F);
        int maxX = ElroLia.worldToBlock(camera.position().x + 0.24F - 0.001F);
        int minZ = ElroLia.worldToBlock(camera.position().z - 0.24F + 0.001F);
        int maxZ = ElroLia.worldToBlock(camera.position().z + 0.24F - 0.001F);
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                if (world.waterInColumnRange(x, z, minWorldY, maxWorldY)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Water puts out burning before contact is checked, so standing in water next to fire never
     * ignites. Contact keeps burning alive until 10 s after the last touch. Damage of 1 lands
     * every 2 s, so one touch deals about 5 damage.
     */
    private void updateFireBurning(double now) {
        if (isBodyInWater()) {
            clearBurning();
            return;
        }

        if (craterFireManager.isPlayerTouchingFire(world, camera.position(), 0.24F)
                || world.isTouchingCampfire(camera.position().x,
                camera.position().y - 3.315F,
                camera.position().z,
                0.24F)) {
            // The damage timer is only reset on fresh ignition, so repeated contact does not
            // postpone damage.
            if (burningUntilSeconds < now) {
                nextBurnDamageAtSeconds = now + 2.0;
            }
            burningUntilSeconds = Math.max(burningUntilSeconds, now + 10.0);
        }

        if (burningUntilSeconds < now) {
            clearBurning();
            return;
        }

        if (nextBurnDamageAtSeconds >= 0.0 && now >= nextBurnDamageAtSeconds) {
            damagePlayer(1);
            if (burningUntilSeconds < 0.0) {
                return;
            }
            // Adding to the previous deadline, rather than to now, keeps a fixed 2 s cadence.
            nextBurnDamageAtSeconds += 2.0;
        }
    }

    private void clearBurning() {
        burningUntilSeconds = -1.0;
        nextBurnDamageAtSeconds = -1.0;
    }

    /**
     * Closes the console and inventory so the intro starts without an overlay, and resets the
     * sky-event flag for this run.
     */
    private void beginWizardIntro(double now) {
        wizardIntroActive = true;
        wizardIntroStartedAt = now;
        wizardIntroSkyEventStarted = false;
        commandConsole.close();
        inventoryOpen = false;
    }

}
