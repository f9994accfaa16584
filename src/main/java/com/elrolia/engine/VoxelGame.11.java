package com.elrolia.engine;
import com.elrolia.entity.CraterBossManager;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.PlayableWorldBounds;
import com.elrolia.world.ElroLia;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public final class VoxelGame {
    private final Input input = new Input();
    private Camera camera;
    private boolean grounded;
    private float verticalVelocity;
    private boolean ladderMantleActive;
    private final Vector3f ladderMantleTarget = new Vector3f();
    private final Vector3f bossWindStartPosition = new Vector3f();
    private final Vector3f bossWindTargetPosition = new Vector3f();
    private double bossWindStartedAt = -1.0;
    private double bossWindEndsAt = -1.0;
    private double fallDamageImmuneUntil = -1.0;
    private ElroLia world;
    private double jumpBufferedUntil = -1.0;
    private double groundedGraceUntil = -1.0;
    private float crouchViewOffset;
    private double damageFeedbackStartedAt = -1.0;
    private float damageFeedbackIntensity;
    private BlockSelection breakingBlockSelection = BlockSelection.empty();
    private double blockBreakStartedAt = -1.0;
    private float blockBreakProgress;
    private boolean craterFirewallLocked = true;
    private double craterFirewallDroppedAt = -1.0;
    private double craterFirewallRevealAt = Double.POSITIVE_INFINITY;

    private record LadderContact(int x, int y, int z, int normalX, int normalZ) {
    }

    /**
     * Player box for placement tests: half-width 0.24, feet 3.315 below the eye but raised 0.05,
     * head 0.18 above the eye. Strict comparisons mean a block that only touches a face does not
     * count.
     */
    private boolean blockIntersectsPlayer(int x, int y, int z) {
        float playerMinX = camera.position().x - 0.24F;
        float playerMaxX = camera.position().x + 0.24F;
        float playerMinZ = camera.position().z - 0.24F;
        float playerMaxZ = camera.position().z + 0.24F;
        float playerMinY = camera.position().y - 3.315F + 0.05F;
        float playerMaxY = camera.position().y + 0.18F;
        float blockMinX = ElroLia.blockToWorld(x);
        float blockMaxX = ElroLia.blockToWorld(x + 1);
        float blockMinY = ElroLia.blockToWorld(y);
        float blockMaxY = ElroLia.blockToWorld(y + 1);
        float blockMinZ = ElroLia.blockToWorld(z);
        float blockMaxZ = ElroLia.blockToWorld(z + 1);
        boolean overlapX = blockMinX < playerMaxX && blockMaxX > playerMinX;
        boolean overlapY = blockMinY < playerMaxY && blockMaxY > playerMinY;
        boolean overlapZ = blockMinZ < playerMaxZ && blockMaxZ > playerMinZ;
        return overlapX && overlapY && overlapZ;
    }

    private void resetBlockBreaking() {
        // Decide this before clearing, because clearing empties the selection and resets the start
        // time that this test reads.
        boolean cancelServerBreak = hasAuthenticatedSession()
                && !breakingBlockSelection.isEmpty()
                && blockBreakStartedAt >= 0.0;
        clearBlockBreakingState();
        if (cancelServerBreak) {
            sendGameAction(AuthProtocol.ActionKind.CANCEL_BREAK);
        }
    }

    private void clearBlockBreakingState() {
        breakingBlockSelection = BlockSelection.empty();
        blockBreakStartedAt = -1.0;
        blockBreakProgress = 0.0F;
    }

    private void applyWalkingMovement(Vector3f movement) {
        // X and Z are tried separately, so a move blocked on one axis still slides along the
        // other.
        tryMoveWalking(movement.x, 0.0F);
        tryMoveWalking(0.0F, movement.z);
    }

    private void applyBossWindPush(CraterBossManager.WindPush windPush, double now) {
        if (windPush == null || camera == null || camera.isFlyMode()) {
            return;
        }
        bossWindStartPosition.set(camera.position());
        bossWindTargetPosition.set(windPush.targetPosition());
        bossWindStartedAt = now;
        bossWindEndsAt = now + 1.35;
        // Immunity runs to launch end plus 5.5 s. Math.max keeps any longer immunity already
        // granted.
        fallDamageImmuneUntil = Math.max(
                fallDamageImmuneUntil,
                now + 1.35 + 5.5
        );
        grounded = false;
        verticalVelocity = 0.0F;
        jumpBufferedUntil = -1.0;
        groundedGraceUntil = -1.0;
        clearFallTracking();
    }

    /**
     * Returns true while the launch drives the position. Once the end time passes it finishes the
     * launch once and returns false.
     */
    private boolean updateBossWindLaunch(float deltaSeconds, double now) {
        if (bossWindStartedAt < 0.0 || now >= bossWindEndsAt) {
            if (bossWindStartedAt >= 0.0) {
                finishBossWindLaunch(now);
            }
            return false;
        }

        // The 0.001 floor only guards the division. The duration is the same 1.35 s used in
        // applyBossWindPush.
        float progress = smoothstep((float) ((now - bossWindStartedAt) / Math.max(0.001, 1.35)));
        // Parabolic lift on top of the straight-line interpolation, peaking halfway through the launch.
        float arc = (float) Math.sin(progress * Math.PI) * 76.0F;
        camera.position().x = lerp(bossWindStartPosition.x, bossWindTargetPosition.x, progress);
        camera.position().z = lerp(bossWindStartPosition.z, bossWindTargetPosition.z, progress);
        // The arc is zero at both ends, so the launch starts and lands exactly on the stored
        // positions. At progress 0.5 it adds 76 units.
        camera.position().y = lerp(bossWindStartPosition.y, bossWindTargetPosition.y, progress) + arc;
        grounded = false;
        verticalVelocity = 0.0F;
        fallDamageImmuneUntil = Math.max(
                fallDamageImmuneUntil,
                now + 5.5
        );
        clearFallTracking();
        return true;
    }

    private void finishBossWindLaunch(double now) {
        bossWindStartedAt = -1.0;
        bossWindEndsAt = -1.0;
        camera.position().set(bossWindTargetPosition);
        // The target height is discarded: the player is snapped to the walk eye height at the
        // landing column.
        camera.position().y = world.walkEyeHeightAt(camera.position().x, camera.position().z);
        grounded = true;
        verticalVelocity = 0.0F;
        groundedGraceUntil = now + 0.12;
        clearFallTracking();
    }

    private void clearBossWindState() {
        bossWindStartedAt = -1.0;
        bossWindEndsAt = -1.0;
        fallDamageImmuneUntil = -1.0;
    }

    private void tryMoveWalking(float deltaX, float deltaZ) {
        // Skips near-zero moves, so an idle axis does no collision work.
        if (Math.abs(deltaX) <= 0.0001F && Math.abs(deltaZ) <= 0.0001F) {
            return;
        }

        float targetX = camera.position().x + deltaX;
        float targetZ = camera.position().z + deltaZ;
        // A grounded crouching player cannot step onto a spot without support, which keeps them
        // from walking off ledges.
        if (isCrouching() && grounded && !hasCrouchMoveSupport(targetX, targetZ)) {
            return;
        }
        float targetEyeY = walkableMoveEyeY(targetX, targetZ);
        if (Float.isNaN(targetEyeY)) {
            return;
        }

        camera.position().x = targetX;
        camera.position().z = targetZ;
        // Only step-ups are applied here. Lowering to the ground is left to updateWalkingHeight.
        if (grounded && targetEyeY > camera.position().y) {
            camera.position().y = targetEyeY;
            verticalVelocity = 0.0F;
        }
    }

    /**
     * Returns NaN when the move is blocked. Airborne moves keep the current height and check only
     * above the 0.12 lower band. Grounded moves may rise at most 0.09.
     */
    private float walkableMoveEyeY(float targetX, float targetZ) {
        if (!grounded) {
            return hasAirborneBodyClearance(targetX, camera.position().y, targetZ) ? camera.position().y : Float.NaN;
        }

        float currentEyeY = camera.position().y;
        float targetEyeY = walkEyeHeightForBody(targetX, targetZ, currentEyeY, 0.09F);
        // Clearance is tested at the higher of the two eye heights, so a step up cannot push the
        // head into a ceiling.
        if (targetEyeY > currentEyeY + 0.09F || !hasBodyClearance(targetX, Math.max(currentEyeY, targetEyeY), targetZ)) {
            return Float.NaN;
        }
        if (targetEyeY < currentEyeY && !hasAirborneBodyClearance(targetX, targetEyeY, targetZ)) {
            return Float.NaN;
        }
        return targetEyeY;
    }

    private float walkEyeHeightForBody(float worldX, float worldZ, float referenceEyeY) {
        return walkEyeHeightForBody(worldX, worldZ, referenceEyeY, 0.09F);
    }

    /**
     * The centre sample is always the baseline. Each of the four side samples 0.22 away counts
     * only within the window. Example: reference 10, step 0.09 accepts 8.44 to 10.09.
     */
    private float walkEyeHeightForBody(float worldX, float worldZ, float referenceEyeY, float maxStepUp) {
        float maxSupportEyeY = referenceEyeY + maxStepUp;
        if (isCrouching()) {
            return crouchSupportedEyeY(worldX, worldZ, referenceEyeY, maxSupportEyeY);
        }
        float center = world.walkEyeHeightAtOrBelow(worldX, worldZ, maxSupportEyeY);
        float east = world.walkEyeHeightAtOrBelow(worldX + 0.22F, worldZ, maxSupportEyeY);
        float west = world.walkEyeHeightAtOrBelow(worldX - 0.22F, worldZ, maxSupportEyeY);
        float south = world.walkEyeHeightAtOrBelow(worldX, worldZ + 0.22F, maxSupportEyeY);
        float north = world.walkEyeHeightAtOrBelow(worldX, worldZ - 0.22F, maxSupportEyeY);

        float support = center;
        float[] samples = {east, west, south, north};
        for (float sample : samples) {
            if (sample <= referenceEyeY + maxStepUp && sample >= referenceEyeY - 1.56F) {
                support = Math.max(support, sample);
            }
        }
        return support;
    }

    /**
     * Nine samples at 0.48, twice the body radius, let a crouching player stay supported while
     * hanging over an edge. If none qualify, it falls back to the plain centre query.
     */
    private float crouchSupportedEyeY(float worldX, float worldZ, float referenceEyeY, float maxSupportEyeY) {
        float best = Float.NaN;
        float radius = 0.48F;
        float[][] samples = {
                {0.0F, 0.0F},
                {radius, 0.0F},
                {-radius, 0.0F},
                {0.0F, radius},
                {0.0F, -radius},
                {radius, radius},
                {radius, -radius},
                {-radius, radius},
                {-radius, -radius}
        };
        for (float[] sample : samples) {
            float support = world.walkEyeHeightAtOrBelow(worldX + sample[0], worldZ + sample[1], maxSupportEyeY);
            if (support > maxSupportEyeY || support < referenceEyeY - 1.56F) {
                continue;
            }
            best = Float.isNaN(best) ? support : Math.max(best, support);
        }
        return Float.isNaN(best)
                ? world.walkEyeHeightAtOrBelow(worldX, worldZ, maxSupportEyeY)
                : best;
    }

    private boolean isCrouching() {
        return !camera.isFlyMode() && input.isDown(GLFW.GLFW_KEY_LEFT_CONTROL);
    }

    private void updateCrouchViewOffset(float deltaSeconds, boolean allowInput) {
        float targetOffset = allowInput && isCrouching()
                ? -0.64F
                : 0.0F;
        float currentOffset = crouchViewOffset;
        // Exponential approach at 12 per second, capped at 1 so a long frame cannot overshoot. At
        // 1/60 s the blend is 0.2.
        float blend = Math.min(1.0F, deltaSeconds * 12.0F);
        float nextOffset = currentOffset + (targetOffset - currentOffset) * blend;
        // Snaps to the target so the offset does not creep toward it forever.
        if (Math.abs(nextOffset - targetOffset) < 0.004F) {
            nextOffset = targetOffset;
        }
        crouchViewOffset = nextOffset;
        camera.setViewYOffset(crouchViewOffset + damageViewKickOffset(GLFW.glfwGetTime()));
    }

    /**
     * The kick lasts 0.48 s and clears its own state when done. At progress 0.5 it is -0.12 times
     * the intensity.
     */
    private float damageViewKickOffset(double now) {
        if (damageFeedbackStartedAt < 0.0) {
            return 0.0F;
        }

        float progress = (float) ((now - damageFeedbackStartedAt) / 0.48);
        if (progress >= 1.0F) {
            damageFeedbackStartedAt = -1.0;
            damageFeedbackIntensity = 0.0F;
            return 0.0F;
        }

        float impact = (float) Math.sin(progress * Math.PI);
        float fade = 1.0F - progress;
        return -0.24F * damageFeedbackIntensity * impact * fade;
    }

    private boolean hasCrouchMoveSupport(float targetX, float targetZ) {
        float currentEyeY = camera.position().y;
        float supportEyeY = walkEyeHeightForBody(targetX, targetZ, currentEyeY, 0.24F);
        // Crouch moves allow a support change of up to 0.24 either way. Clearance is checked at
        // the current eye height.
        if (Math.abs(supportEyeY - currentEyeY) > 0.24F) {
            return false;
        }
        return hasBodyClearance(targetX, currentEyeY, targetZ);
    }

    private boolean hasBodyClearance(float worldX, float eyeY, float worldZ) {
        return hasBodyClearance(worldX, eyeY, worldZ, 0.24F);
    }

    private boolean hasVerticalMoveClearance(float worldX, float eyeY, float worldZ) {
        return hasBodyClearance(worldX, eyeY, worldZ);
    }

    private boolean hasBodyClearance(float worldX, float eyeY, float worldZ, float radius) {
        return hasBodyClearance(worldX, eyeY, worldZ, radius, 0.92F);
    }

    private boolean hasAirborneBodyClearance(float worldX, float eyeY, float worldZ) {
        return hasBodyClearance(worldX, eyeY, worldZ, 0.24F, 0.12F);
    }

    private boolean hasBodyClearance(float worldX, float eyeY, float worldZ, float radius, float lowerBodyClearance) {
        // Boundary and firewall limits are checked before the block scan. The 0.001 inset lets a
        // body flush with a limit still fit.
        if (!WorldBoundary.containsBody(worldX, worldZ, radius, 0.001F)) {
            return false;
        }
        if (craterFirewallActive() && !CraterFirewall.outsideContainsBody(worldX, worldZ, radius, 0.001F)) {
            return false;
        }
        float footY = eyeY - 3.315F;
        // The 0.001 insets keep a body touching a block face from scanning into that block.
        int minX = ElroLia.worldToBlock(worldX - radius + 0.001F);
        int maxX = ElroLia.worldToBlock(worldX + radius - 0.001F);
        // The scan starts lowerBodyClearance above the feet, so blocks in that low band are not
        // tested here.
        int minY = ElroLia.worldToBlock(footY + lowerBodyClearance);
        int maxY = ElroLia.worldToBlock(eyeY + 0.18F - 0.001F);
        int minZ = ElroLia.worldToBlock(worldZ - radius + 0.001F);
        int maxZ = ElroLia.worldToBlock(worldZ + radius - 0.001F);

        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    if (world.isSolid(x, y, z)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void enforceWorldBoundary() {
        if (camera == null) {
            return;
        }
        camera.position().x = WorldBoundary.clampedX(camera.position().x, 0.24F, 0.001F);
        camera.position().z = WorldBoundary.clampedZ(camera.position().z, 0.24F, 0.001F);
        if (craterFirewallActive()) {
            CraterFirewall.clampOutside(camera.position(), 0.24F, 0.001F);
        }
    }

    private boolean craterFirewallActive() {
        // A revealAt of positive infinity means the firewall is not scheduled and never blocks.
        return craterFirewallLocked && craterFirewallHasStarted(GLFW.glfwGetTime());
    }

    private boolean craterFirewallVisible(double now) {
        // After the drop, the wall stays visible for the 2.6 s fade that
        // craterFirewallDropProgress measures.
        return (craterFirewallLocked && craterFirewallHasStarted(now))
                || (craterFirewallDroppedAt >= 0.0 && now - craterFirewallDroppedAt <= 2.6);
    }

    private boolean craterFirewallHasStarted(double now) {
        return craterFirewallRevealAt < Double.POSITIVE_INFINITY && now >= craterFirewallRevealAt;
    }

    private float craterFirewallRiseProgress(double now) {
        if (craterFirewallRevealAt == Double.POSITIVE_INFINITY || now < craterFirewallRevealAt) {
            return 0.0F;
        }
        // The rise animation takes 3.25 s and is clamped to 0..1.
        return clamp((float) ((now - craterFirewallRevealAt) / 3.25), 0.0F, 1.0F);
    }

    private float craterFirewallDropProgress(double now) {
        if (craterFirewallLocked || craterFirewallDroppedAt < 0.0) {
            return 0.0F;
        }
        return clamp((float) ((now - craterFirewallDroppedAt) / 2.6), 0.0F, 1.0F);
    }

    private void updateWalkingHeight(float deltaSeconds, boolean allowInput) {
        double now = GLFW.glfwGetTime();
        // Swimming replaces all ground and gravity handling for this frame.
        if (updateSwimming(deltaSeconds, allowInput)) {
            return;
        }
        float groundY = walkEyeHeightForBody(
                camera.position().x,
                camera.position().z,
                camera.position().y
        );

        if (grounded) {
            // Ground rose beyond a step or dropped away too far: leave the grounded state.
            if (groundY > camera.position().y + 0.09F) {
                grounded = false;
                verticalVelocity = 0.0F;
                startFallTracking();
            } else if (groundY < camera.position().y - 1.56F) {
                // A sprint over a small gap keeps the grounded state and refreshes the grace
                // window instead of falling.
                if (canSprintCarryOverSmallGap(camera.position().y)) {
                    verticalVelocity = 0.0F;
                    groundedGraceUntil = now + 0.12;
                } else {
                    grounded = false;
                    verticalVelocity = 0.0F;
                    startFallTracking();
                }
            } else {
                if (hasGroundSettleClearance(groundY)) {
                    settleGroundedHeight(groundY, deltaSeconds);
                    verticalVelocity = 0.0F;
                    groundedGraceUntil = now + 0.12;
                    clearFallTracking();
                } else {
                    verticalVelocity = 0.0F;
                    groundedGraceUntil = now + 0.12;
                    clearFallTracking();
                }
            }
        }

        // Called before and after the airborne step, so a jump buffered while falling fires on the
        // frame of landing.
        tryStartBufferedJump(now, allowInput);

        if (!grounded) {
            updateFallTracking();
            applyVerticalGravity(deltaSeconds);
            if (verticalVelocity > 0.0F) {
                boolean movedFully = tryMoveVertically(verticalVelocity * deltaSeconds);
                if (!movedFully) {
                    settleAfterHeadHit(now);
                }
            } else if (tryFallVertically(verticalVelocity * deltaSeconds)) {
                applyFallDamageIfNeeded();
                verticalVelocity = 0.0F;
                grounded = true;
                groundedGraceUntil = now + 0.12;
            }
            // Only unauthenticated sessions respawn locally from the void.
            if (shouldRespawnLocallyFromVoid(camera.position().y, hasAuthenticatedSession())) {
                respawnAfterDeath();
                return;
            }
        }

        if (grounded) {
            tryStartBufferedJump(now, allowInput);
        }
    }

    static boolean shouldRespawnFromVoid(float eyeY) {
        return eyeY < PlayableWorldBounds.minimumEyeWorldY();
    }

    static boolean shouldRespawnLocallyFromVoid(float eyeY, boolean authenticated) {
        // True only below the playable minimum eye height and without an authenticated session.
        return !authenticated && shouldRespawnFromVoid(eyeY);
    }

    private boolean updateLadderMovement(float deltaSeconds, double now) {
        return updateLadderMovement(deltaSeconds, now, true);
    }

    /**
     * Returns true while on a ladder, replacing normal gravity. Space or pushing in climbs at 4.6,
     * crouch holds still, otherwise the player slides at 1.25.
     */
    private boolean updateLadderMovement(float deltaSeconds, double now, boolean allowInput) {
        LadderContact contact = activeClimbableLadder();
        if (contact == null) {
            return false;
        }

        grounded = false;
        verticalVelocity = 0.0F;
        jumpBufferedUntil = -1.0;
        groundedGraceUntil = now + 0.12;
        clearFallTracking();

        float climbVelocity;
        if (allowInput && input.isDown(GLFW.GLFW_KEY_SPACE)) {
            climbVelocity = 4.6F;
        } else if (allowInput && isCrouching()) {
            climbVelocity = 0.0F;
        } else if (allowInput && isPushingIntoLadder(contact)) {
            climbVelocity = 4.6F;
        } else {
            climbVelocity = -1.25F;
        }
        if (climbVelocity > 0.0F) {
            // At the top of the ladder, climbing turns into a mantle instead of further vertical
            // movement.
            if (startLadderMantle(contact)) {
                return true;
            }
            tryMoveVerticallyOnLadder(climbVelocity * deltaSeconds, contact);
            applyLadderHorizontalCling(contact, deltaSeconds);
        } else {
            // Cling is applied before the slide, so the fall test runs at the clung position.
            applyLadderHorizontalCling(contact, deltaSeconds);
            if (climbVelocity < 0.0F && tryFallVertically(climbVelocity * deltaSeconds)) {
                grounded = true;
                verticalVelocity = 0.0F;
                groundedGraceUntil = now + 0.12;
                clearFallTracking();
            }
        }
        return true;
    }

    /**
     * True if a mantle is running or was just started. It needs no ladder above, a solid block
     * behind the ladder and a stand height at most 1.2 above the eye.
     */
    private boolean startLadderMantle(LadderContact contact) {
        if (ladderMantleActive) {
            return true;
        }
        if (world.isLadderAt(contact.x(), contact.y() + 1, contact.z())) {
            return false;
        }

        // The normal points away from the block the ladder is on, so subtracting it gives that
        // block.
        int standX = contact.x() - contact.normalX();
        int standZ = contact.z() - contact.normalZ();
        if (!world.isSolid(standX, contact.y(), standZ)) {
            return false;
        }

        float standEyeY = ElroLia.blockTopToWorld(contact.y()) + 3.315F;
        if (standEyeY - camera.position().y > 1.2F) {
            return false;
        }

        float targetX = camera.position().x;
        float targetZ = camera.position().z;
        float onTopInset = 0.28F;
        if (contact.normalX() != 0) {
            float boundaryX = contact.normalX() > 0
                    ? ElroLia.blockToWorld(contact.x())
                    : ElroLia.blockToWorld(contact.x() + 1);
            // The target sits 0.28 past the ladder block's face, on top of the stand block.
            targetX = boundaryX - contact.normalX() * onTopInset;
        } else {
            float boundaryZ = contact.normalZ() > 0
                    ? ElroLia.blockToWorld(contact.z())
                    : ElroLia.blockToWorld(contact.z() + 1);
            targetZ = boundaryZ - contact.normalZ() * onTopInset;
        }

        if (!hasVerticalMoveClearance(targetX, standEyeY, targetZ)) {
            return false;
        }

        ladderMantleActive = true;
        ladderMantleTarget.set(targetX, standEyeY, targetZ);
        return true;
    }

    private boolean advanceLadderMantle(float deltaSeconds, double now) {
        if (!ladderMantleActive) {
            return false;
        }

        grounded = false;
        verticalVelocity = 0.0F;
        jumpBufferedUntil = -1.0;
        clearFallTracking();

        // Each axis moves up to 4.6 units per second toward the target, so diagonal progress can
        // be faster.
        float step = Math.max(0.0F, 4.6F * deltaSeconds);
        Vector3f position = camera.position();
        position.x = approach(position.x, ladderMantleTarget.x, step);
        position.y = approach(position.y, ladderMantleTarget.y, step);
        position.z = approach(position.z, ladderMantleTarget.z, step);

        // Within 0.01 (0.0001 squared), snap to the target and land grounded.
        if (position.distanceSquared(ladderMantleTarget) <= 0.0001F) {
            position.set(ladderMantleTarget);
            ladderMantleActive = false;
            grounded = true;
            groundedGraceUntil = now + 0.12;
        }
        return true;
    }

}
