package com.elrolia.server;

import com.elrolia.engine.WaterFlowScheduler;
import com.elrolia.net.AuthProtocol;
import com.elrolia.world.BossInstanceBoundary;
import com.elrolia.world.PlayableWorldBounds;
import com.elrolia.world.ElroLia;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Server-owned, headless simulation core.  All gameplay/state entry points are
 * synchronized because methods jointly mutate players, entities and terrain.
 */
public final class ServerSimulation {
    private final ElroLia world;
    private final TreeMap<Long, PlayerRuntime> players = new TreeMap<>();
    private final TreeMap<Long, DropRuntime> drops = new TreeMap<>();
    private final TreeMap<Long, ProjectileRuntime> projectiles = new TreeMap<>();
    private final TreeMap<Long, MobRuntime> mobs = new TreeMap<>();
    private final TreeMap<Long, BossInstanceRuntime> bossInstances = new TreeMap<>();
    private final WaterFlowScheduler waterFlowScheduler = new WaterFlowScheduler();
    private final ArrayList<AuthProtocol.BlockEdit> pendingWorldEdits = new ArrayList<>();
    private List<AuthProtocol.BlockEdit> lastDrainedWorldEdits = List.of();
    private long serverTick;
    private long worldRevision;
    private double worldTimeSeconds;
    private long snapshotBuildCount;

    public record PoseOutcome(boolean accepted, boolean duplicate, String error, PlayerPoseState pose) {
        public PoseOutcome {
            // error is never null, and an accepted pose carries "".
            error = Objects.requireNonNullElse(error, "");
        }
    }

    public record ActionOutcome(long requestId, boolean accepted, boolean duplicate, String message,
                                List<AuthProtocol.BlockEdit> blockEdits, AuthProtocol.GameStateSnapshot snapshot) {
        public ActionOutcome {
            if (requestId < 0L) throw new IllegalArgumentException("Request id must not be negative");
            message = Objects.requireNonNullElse(message, "");
            // The edit list is copied, so later changes to the caller's list do not affect the
            // outcome.
            blockEdits = List.copyOf(Objects.requireNonNull(blockEdits, "blockEdits"));
        }

        /**
         * Same text as message(), for callers that read it as an error.
         */
        public String error() {
            return message;
        }
    }

    /**
     * clear is false when the path crosses solid terrain. touchesFire ignites the player once the
     * pose is applied.
     */
    private record MovementSweep(boolean clear, boolean touchesFire) {}

    public synchronized PoseOutcome acceptPose(long userId, AuthProtocol.PoseUpdate pose, long monotonicNanos) {
        PlayerRuntime player = players.get(userId);
        if (player == null) return new PoseOutcome(false, false, "Player is not connected", null);
        if (pose == null) return poseRejectedWithoutEpoch(player, "Pose is required");
        // A negative epoch means the client does not use epochs. Any non-negative epoch switches
        // the player to epoch-aware movement for good.
        if (pose.movementEpoch() >= 0L) {
            player.epochAwareMovement = true;
            if (pose.movementEpoch() < player.movementEpoch) {
                return new PoseOutcome(false, true, "Pose belongs to an obsolete movement epoch", poseState(player));
            }
            if (pose.movementEpoch() > player.movementEpoch) {
                return poseRejectedWithoutEpoch(player, "Pose movement epoch is ahead of the server");
            }
        }
        if (pose.sequence() <= player.ackPoseSequence) {
            return new PoseOutcome(false, true, "Pose sequence was already processed", poseState(player));
        }
        if (pose.sequence() - player.ackPoseSequence > 1024L) {
            return poseRejectedWithoutEpoch(player, "Pose sequence is too far ahead");
        }
        // The sequence is acknowledged and the state revision bumped before the content is
        // validated. A rejected pose therefore still uses up its sequence number, and resending it
        // is reported as a duplicate.
        player.ackPoseSequence = pose.sequence();
        player.stateRevision++;
        if (!finite(pose.x(), pose.y(), pose.z(), pose.yawDegrees(), pose.pitchDegrees())) {
            return poseRejected(player, "Pose contains a non-finite value");
        }
        if (pose.pitchDegrees() < -90.0F || pose.pitchDegrees() > 90.0F) {
            return poseRejected(player, "Pose pitch is outside the valid range");
        }
        float minimumEyeY = PlayableWorldBounds.minimumEyeWorldY();
        // A pose below the void boundary is accepted as long as its column is inside the world at
        // the minimum eye height. It then triggers a respawn instead of a rejection.
        boolean belowVoidBoundary = pose.y() < minimumEyeY;
        if (!PlayableWorldBounds.containsPose(pose.x(), pose.y(), pose.z())
                && (!belowVoidBoundary
                || !PlayableWorldBounds.containsPose(pose.x(), minimumEyeY, pose.z()))) {
            return poseRejected(player, "Pose is outside the playable world");
        }
        BossInstanceRuntime instance = instanceFor(player);
        if (pose.instanceTerrainRevision() > instance.terrainRevision) {
            return poseRejected(player, "Instance terrain acknowledgement is ahead of the server");
        }
        boolean nextInstanceActive = BossInstanceBoundary.containsPoint(pose.x(), pose.z());
        // While the instance is locked, a body of radius 0.72 (margin 0.001) must stay completely
        // outside the crater boundary.
        if (!instance.unlocked && !BossInstanceBoundary.outsideContainsBody(
                pose.x(), pose.z(), 0.72F, 0.001F)) {
            return poseRejected(player, "The crater forcefield has not been unlocked");
        }

        // The origin for the water/ladder allowance is captured once per server tick. Several
        // poses sent in the same tick share it, so their climbs cannot add up past one allowance.
        if (player.poseBudgetTick != serverTick) {
            player.poseBudgetTick = serverTick;
            player.poseBudgetOriginY = player.y;
        }
        // At least one tick, so several poses within one server tick still get a non-zero refill.
        long elapsedTicks = Math.max(1L, serverTick - player.lastPoseAcceptedTick);
        boolean authoritativeFly = player.flyMode && player.profile.roles().contains("ADMIN");
        float allowedHorizontal = authoritativeFly ? 60.0F : 13.5F;
        refillPoseMovementCredit(player, monotonicNanos, allowedHorizontal, elapsedTicks);
        float movementCost;
        if (authoritativeFly) {
            float horizontalX = pose.x() - player.x;
            float horizontalZ = pose.z() - player.z;
            float horizontal = (float) Math.sqrt(horizontalX * horizontalX + horizontalZ * horizontalZ);
            // In fly mode the cost is the larger of the horizontal and vertical distances, so
            // vertical flight also uses up credit.
            movementCost = Math.max(horizontal, Math.abs(pose.y() - player.y));
            if (movementCost > player.poseMovementCredit) {
                return poseRejected(player, "Pose exceeds the server movement envelope");
            }
        } else {
            float horizontalX = pose.x() - player.x;
            float horizontalZ = pose.z() - player.z;
            movementCost = (float) Math.sqrt(horizontalX * horizontalX + horizontalZ * horizontalZ);
            if (movementCost > player.poseMovementCredit) {
                return poseRejected(player, "Pose exceeds the server horizontal movement envelope");
            }
        }

        boolean nextAirborne = false;
        long nextAirborneStartedTick = serverTick;
        long nextAirborneStartedNanos = Long.MIN_VALUE;
        long nextAirborneElapsedTicks = 0L;
        float nextAirborneStartedY = pose.y();
        float nextFallPeakY = pose.y();
        boolean nextAirborneFallOnly = false;
        int landingDamage = 0;
        // The sweep's end is clamped to the void boundary, so a fall through the void is checked
        // for collisions only down to that height.
        float collisionEndY = Math.max(minimumEyeY, pose.y());
        MovementSweep movementSweep = inspectMovementSweep(instance, player.x, player.y, player.z, pose.x(), collisionEndY, pose.z(), !authoritativeFly);
        if (!movementSweep.clear()) return poseRejected(player, "Pose crosses solid terrain");
        if (!authoritativeFly) {
            boolean currentMediumMovement = poseTouchesWaterOrLadder(instance, player.x, player.y, player.z);
            boolean grounded = poseHasGroundSupport(instance, player.x, player.y, player.z);
            boolean endpointGrounded = !belowVoidBoundary && poseHasGroundSupport(instance, pose.x(), pose.y(), pose.z());
            boolean mediumMovement = !belowVoidBoundary
                    && poseTouchesWaterOrLadder(instance, pose.x(), pose.y(), pose.z());
            long verticalElapsedTicks = player.airborne ? Math.max(1L, currentAirborneElapsedTicks(player) + 1L) : elapsedTicks;
            float authorityElapsed = poseAuthorityElapsedSeconds(player, monotonicNanos, elapsedTicks);
            // Long.MIN_VALUE marks an unknown airborne start time. It is backdated from the
            // recorded airborne ticks at 0.05 s per tick before it is used below.
            if (player.airborne && player.airborneStartedNanos == Long.MIN_VALUE) {
                player.airborneStartedNanos = backdatedNanos(monotonicNanos,
                        currentAirborneElapsedTicks(player) * 0.05F);
            }
            // Takes the larger of the tick-based and the wall-clock airborne time, so the envelope
            // is never tighter than either clock allows.
            float verticalElapsed = player.airborne
                    ? Math.max(verticalElapsedTicks * 0.05F,
                            airborneAuthorityElapsedSeconds(player, monotonicNanos))
                    : authorityElapsed;
            float verticalOrigin = player.airborne ? player.airborneStartedY : player.y;
            // Lowest y reachable after falling from verticalOrigin. For example, origin 64 after 1
            // s gives 64 - 15.75 - 0.48 = 47.77.
            float lowerJumpEnvelope = verticalOrigin - 15.75F
                    * verticalElapsed * verticalElapsed - 0.48F;
            if (pose.y() < lowerJumpEnvelope) {
                return poseRejected(player, "Pose exceeds the server jump/fall envelope");
            }
            // Counts as falling if the jump was fall-only from the start or the player is already
            // more than 0.16 below its peak. A fall may not turn upward except through water or a
            // ladder.
            boolean descending = player.airborne
                    && (player.airborneFallOnly || player.fallPeakY - player.y > 0.16F);
            if (descending && !currentMediumMovement && !mediumMovement && pose.y() > player.y + 0.16F) {
                return poseRejected(player, "Pose reverses an authoritative fall");
            }
            if (currentMediumMovement || mediumMovement) {
                float mediumAllowance = 0.4F + 8.0F * authorityElapsed;
                if (pose.y() > player.poseBudgetOriginY + mediumAllowance) {
                    return poseRejected(player, "Pose exceeds the server water/ladder movement envelope");
                }
            } else if (!player.airborne && grounded && endpointGrounded) {
                // 0.37396824 is 11.78 / (2 * 15.75), the apex time of the jump parabola, so a
                // grounded hop can never rise above its peak: 11.78² / 63 + 0.48, about 2.68 above
                // the current y.
                float groundedUpAge = Math.min(authorityElapsed, 0.37396824F);
                float groundedUpEnvelope = player.y + 11.78F * groundedUpAge
                        - 15.75F * groundedUpAge * groundedUpAge + 0.48F;
                if (pose.y() > groundedUpEnvelope) {
                    return poseRejected(player, "Pose exceeds the server grounded jump envelope");
                }
            } else if (!(endpointGrounded && pose.y() <= player.y + 0.16F)) {
                // Upward bound for an airborne or ungrounded move. For example, at 0.2 s it is
                // origin + 2.356 - 0.63 + 0.48 = origin + 2.206.
                float verticalEnvelope = verticalOrigin
                        + 11.78F * verticalElapsed
                        - 15.75F * verticalElapsed * verticalElapsed + 0.48F;
                if (pose.y() > verticalEnvelope) {
                    return poseRejected(player, "Pose exceeds the server jump/fall envelope");
                }
            }
            if (endpointGrounded && !mediumMovement) {
                float peakY = player.airborne ? Math.max(player.fallPeakY, player.y) : player.y;
                landingDamage = fallDamage(peakY, pose.y());
            } else if (!mediumMovement) {
                nextAirborne = true;
                nextAirborneStartedTick = player.airborne ? player.airborneStartedTick : serverTick;
                nextAirborneStartedNanos = player.airborne ? player.airborneStartedNanos
                        : backdatedNanos(monotonicNanos, authorityElapsed);
                nextAirborneElapsedTicks = player.airborne
                        ? player.airborneElapsedTicks
                        : Math.min(1200L, Math.max(0L, elapsedTicks - 1L));
                nextAirborneStartedY = player.airborne ? player.airborneStartedY : player.y;
                nextFallPeakY = player.airborne ? Math.max(player.fallPeakY, pose.y()) : Math.max(player.y, pose.y());
                nextAirborneFallOnly = player.airborne && player.airborneFallOnly;
            }
        }
        // Player state changes only here, after every check has passed, so a rejected pose leaves
        // the position untouched.
        player.x = pose.x();
        player.y = pose.y();
        player.z = pose.z();
        player.yaw = normalizeYaw(pose.yawDegrees());
        player.pitch = pose.pitchDegrees();
        player.poseMovementCredit = Math.max(0.0F, player.poseMovementCredit - movementCost);
        player.lastPoseAcceptedTick = serverTick;
        player.lastPoseAcceptedNanos = monotonicNanos;
        player.airborne = nextAirborne;
        player.airborneStartedTick = nextAirborneStartedTick;
        player.airborneStartedNanos = nextAirborneStartedNanos;
        player.airborneElapsedTicks = nextAirborneElapsedTicks;
        player.airborneStartedY = nextAirborneStartedY;
        player.fallPeakY = nextFallPeakY;
        player.airborneFallOnly = nextAirborneFallOnly;
        if (movementSweep.touchesFire()) ignitePlayer(player);
        // Entering or leaving the instance closes any open container. The -1 acknowledgement
        // forces instance terrain to be sent afresh.
        if (instance.active != nextInstanceActive) {
            closeContainer(player);
            setBossInstanceActive(instance, nextInstanceActive);
            player.ackInstanceTerrainRevision = -1L;
        } else if (nextInstanceActive) {
            player.ackInstanceTerrainRevision = Math.max(
                    player.ackInstanceTerrainRevision, pose.instanceTerrainRevision());
        } else {
            player.ackInstanceTerrainRevision = -1L;
        }
        reconcileOpenContainer(player);
        if (player.breaking != null && !withinReach(player, player.breaking.x, player.breaking.y, player.breaking.z)) {
            player.breaking = null;
        }
        // Reaching the void boundary respawns the player, and any landing damage from the same
        // pose is skipped.
        if (pose.y() <= minimumEyeY) respawn(player);
        else if (landingDamage > 0) damagePlayer(player, landingDamage);
        return new PoseOutcome(true, false, "", poseState(player));
    }

    public synchronized ActionOutcome handleAction(long userId, AuthProtocol.GameAction action) {
        PlayerRuntime player = players.get(userId);
        if (player == null) {
            // A null action has no id, so 0 is reported, since ActionOutcome rejects negative ids.
            return new ActionOutcome(action == null ? 0L : action.requestId(), false, false,
                    "Player is not connected", List.of(), null);
        }
        if (action == null) return actionRejected(player, "Action is required");
        if (action.requestId() <= player.lastProcessedActionId) {
            return new ActionOutcome(action.requestId(), false, true,
                    "Action request was already processed", List.of(), snapshotForPlayer(player));
        }
        if (action.requestId() - player.lastProcessedActionId > 1024L) {
            return actionRejected(player, "Action request id is too far ahead");
        }
        // The container is reconciled and the request id consumed before flags and inventory
        // revision are checked, so a rejected action cannot be replayed under the same id.
        reconcileOpenContainer(player);
        player.lastProcessedActionId = action.requestId();
        player.stateRevision++;
        String flagError = validateFlags(action);
        if (flagError != null) return actionRejected(player, flagError);
        // Inventory-changing actions must name the inventory revision the client last saw. A stale
        // one rejects the action instead of applying it to a changed inventory.
        if (requiresInventoryRevision(action.kind())
                && action.expectedInventoryRevision() != player.inventoryRevision) {
            return actionRejected(player, "Inventory revision is stale");
        }
        if (interruptsBlockBreak(action.kind())) player.breaking = null;
        return switch (action.kind()) {
            case SELECT_HOTBAR -> selectHotbar(player, action);
            case INVENTORY_CLICK -> inventoryClick(player, action);
            case INVENTORY_CLOSE -> inventoryClose(player);
            case OPEN_CONTAINER -> openContainer(player, action);
            case DROP_ITEM -> dropItem(player, action);
            case START_BREAK -> startBreak(player, action);
            case CANCEL_BREAK -> cancelBreak(player);
            case FINISH_BREAK -> finishBreak(player, action);
            case PLACE_BLOCK -> placeBlock(player, action);
            case USE_BUCKET -> useBucket(player, action);
            case BOW_DRAW -> startBowDraw(player);
            case BOW_RELEASE -> releaseBow(player);
            case MELEE_ATTACK -> meleeAttack(player);
            case EAT_HELD -> eatHeld(player);
            case ADMIN_DAY -> setAdminTime(player, true);
            case ADMIN_NIGHT -> setAdminTime(player, false);
            // Flag bit 8 selects fly on, its absence fly off.
            case ADMIN_FLY -> setAdminFlyMode(player, (action.flags() & 8) != 0);
        };
    }

    public synchronized void tick() {
        serverTick++;
        // Each tick advances world time by 0.05 s.
        worldTimeSeconds += 0.05F;
        for (PlayerRuntime player : players.values()) reconcileOpenContainer(player);
        updateWeather();
        updateHunger();
        updatePlayerSurvival();
        updatePlayerBurning();
        updateCampfires();
        updateDrops();
        updateMobs();
        updateBossInstances();
        updateProjectiles();
        updateBossInstanceTerrainJobs();
        finalizeCompletedBossDeaths();
        // At most 256 water updates are drained per tick in the main world and in each instance.
        waterFlowScheduler.drain(
                world, 256, waterSimulationSeconds(), (x, y, z, authorUserId) -> {
                    // Every authoritative water placement must be attributable to a user.
                    if (authorUserId <= 0L) {
                        throw new IllegalStateException("Authoritative water source has no causal user");
                    }
                    nextBlockEdit(0L, authorUserId, AuthProtocol.BlockEditAction.PLACE,
                            x, y, z, ElroLia.Block.WATER, 0, 0);
                });
        for (BossInstanceRuntime instance : bossInstances.values()) {
            instance.waterFlowScheduler.drain(instance.terrain, 256, waterSimulationSeconds(),
                    (x, y, z, authorUserId) -> {
                        // Instance water outside the crater columns, or beyond the instance's
                        // terrain capacity, is silently dropped.
                        if (!BossInstanceBoundary.containsBlockColumn(x, z)
                                || !instanceTerrainHasCapacity(instance)) return;
                        if (instance.terrain.applyAuthoritativeBlockState(
                                x, y, z, ElroLia.Block.WATER, 0, 0)) {
                            markInstanceTerrainChanged(instance);
                        }
                    });
        }
    }

    public synchronized AuthProtocol.GameStateSnapshot snapshotFor(long userId) {
        return snapshotForPlayer(requirePlayer(userId));
    }

    /**
     * Discards the terrain-transfer acknowledgements of the previous session so
     * that terrain is sent afresh to the new one.
     */
    public synchronized void resetTerrainTransferForNewSession(long userId) {
        PlayerRuntime player = requirePlayer(userId);
        player.ackInstanceTerrainRevision = -1L;
        BossInstanceRuntime instance = instanceFor(player);
        // -1 means no terrain snapshot has been sent, so the next snapshot contains full instance
        // terrain.
        instance.lastTerrainSnapshotTick = -1L;
        instance.lastTerrainSnapshotRevision = -1L;
    }

    synchronized long snapshotBuildCountForDiagnostics() {
        return snapshotBuildCount;
    }

    public record OperationalCounts(int players, int drops, int projectiles, int mobs, boolean bossPresent) {
        public OperationalCounts {
            if (players < 0 || drops < 0 || projectiles < 0 || mobs < 0) {
                throw new IllegalArgumentException("Operational entity counts must not be negative");
            }
        }
    }

    public synchronized OperationalCounts operationalCounts() {
        return new OperationalCounts(players.size(), drops.size(), projectiles.size(), mobs.size(),
                bossInstances.values().stream().anyMatch(instance -> instance.boss != null && instance.boss.present));
    }

    public synchronized List<AuthProtocol.BlockEdit> drainWorldEdits() {
        // An empty drain leaves lastDrainedWorldEdits as it was, so the previous batch can still
        // be requeued.
        if (pendingWorldEdits.isEmpty()) return List.of();
        List<AuthProtocol.BlockEdit> drained = List.copyOf(pendingWorldEdits);
        pendingWorldEdits.clear();
        lastDrainedWorldEdits = drained;
        return drained;
    }

    /**
     * Puts the most recently drained batch back in front of the pending edits.
     * The batch must be a contiguous revision range that ends immediately before
     * the pending range (or, if none remains, at the current revision).
     */
    public synchronized void requeueWorldEdits(List<AuthProtocol.BlockEdit> failedBatch) {
        Objects.requireNonNull(failedBatch, "failedBatch");
        if (failedBatch.isEmpty()) return;
        // Only the exact batch most recently drained may come back. Anything else would break
        // revision ordering.
        if (!failedBatch.equals(lastDrainedWorldEdits)) {
            throw new IllegalArgumentException("Requeued edits do not match the most recently drained batch");
        }
        long previous = -1L;
        for (AuthProtocol.BlockEdit edit : failedBatch) {
            Objects.requireNonNull(edit, "failed block edit");
            if (!edit.authoritative()) {
                throw new IllegalArgumentException("Only authoritative world edits can be requeued");
            }
            if (previous >= 0L && edit.revision() != previous + 1L) {
                throw new IllegalArgumentException("Requeued world edits must be a contiguous revision range");
            }
            previous = edit.revision();
        }
        long end = failedBatch.get(failedBatch.size() - 1).revision();
        if (pendingWorldEdits.isEmpty()) {
            if (end != worldRevision) {
                throw new IllegalArgumentException("Requeued range does not end at the current world revision");
            }
        } else {
            long nextRevision = pendingWorldEdits.get(0).revision();
            // Guards end + 1 against overflow before comparing it with the first pending revision.
            if (end == Long.MAX_VALUE || end + 1L != nextRevision) {
                throw new IllegalArgumentException("Requeued range does not immediately precede pending edits");
            }
        }
        var restored = new ArrayList<AuthProtocol.BlockEdit>(failedBatch.size() + pendingWorldEdits.size());
        restored.addAll(failedBatch);
        restored.addAll(pendingWorldEdits);
        pendingWorldEdits.clear();
        pendingWorldEdits.addAll(restored);
        // Cleared so the same batch cannot be requeued twice.
        lastDrainedWorldEdits = List.of();
    }
}
