package com.elrolia.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * Presents authoritative entities in a consistently delayed continuous timeline.
 *
 * <h2>Server-time reconstruction</h2>
 * <p>The server's {@code tick} is used to estimate when the current packet left the
 * server. Local packet-arrival time measures how long that packet spent in transit.
 * The tracker therefore estimates:
 *
 * <pre>{@code offset = packetArrivalSecond - serverTick / ticksPerSecond }</pre>
 *
 * and maintains the current conservative lower bound of that estimate. This cannot
 * exactly separate fixed network delay from clock offset, but it deliberately
 * chooses the lowest assumed one-way delay. A delayed outlier therefore cannot
 * make entities lag further behind. When a better packet appears, the applied
 * offset moves towards the new estimate gradually instead of jumping.
 *
 * <p>Presentation time never moves backwards, catches up at most 25% faster than
 * real time, and never runs further past the latest snapshot than the extrapolation
 * limit. An interpolation delay of {@value #STANDARD_INTERPOLATION_DELAY_TICKS}
 * ticks and up to two ticks of capped extrapolation therefore turn late or missing
 * snapshots into continuous motion instead of visible repeated pops.</p>
 */
public final class AuthoritativeEntityTransformTracker {
    /** Standard presentation delay, in server ticks. */
    public static final double STANDARD_INTERPOLATION_DELAY_TICKS = 3.0;

    /** Upper bound for velocity extrapolation, in server ticks. */
    public static final double STANDARD_MAX_EXTRAPOLATION_TICKS = 2.0;

    /**
     * Shared by two rules: the applied clock offset may fall by at most 0.25 s per elapsed second,
     * and presentation may run at most 1.25 times real time. For example, 0.1 s at 20 ticks per
     * second advances presentation by at most 2.5 ticks.
     */
    private static final double MAX_CLOCK_CATCH_UP_RATE = 0.25;
    /**
     * A packet that arrives earlier than the latest accepted arrival by no more than this is still
     * treated as in order. Larger regressions are rejected.
     */
    private static final double ARRIVAL_EPSILON_SECONDS = 1e-7;
    /**
     * A speed below 0.001 world units per second, the square root of this value, counts as not
     * moving.
     */
    private static final double MOVEMENT_EPSILON_SQUARED = 1e-6;
    /**
     * Bounds memory per entity, and the oldest samples are dropped first. At 20 ticks per second
     * this holds 12.8 s of history.
     */
    private static final int MAX_BUFFERED_SAMPLES_PER_ENTITY = 256;

    private final double ticksPerSecond;
    private final double interpolationDelayTicks;
    private final double maxExtrapolationTicks;
    private final float teleportDistanceSquared;
    private final float maxExtrapolationSpeed;
    /**
     * Keyed in id order, so visiblePosesAt returns poses sorted by id.
     */
    private final Map<Long, Track> tracks = new TreeMap<>();

    private long latestSnapshotTick = Long.MIN_VALUE;
    private double latestSnapshotArrivalSeconds = Double.NEGATIVE_INFINITY;
    private double clockOffsetSeconds;
    private double desiredClockOffsetSeconds;
    private double clockUpdatedAtSeconds;
    private double presentationTick;
    private double presentationUpdatedAtSeconds;
    private boolean clockInitialized;

    /**
     * Creates a tracker with 20 ticks per second and the standard delay and
     * extrapolation limits.
     *
     * @param teleportDistance distance, in world units, beyond which a timeline is
     *                         replaced instead of interpolated
     * @param maxExtrapolationSpeed maximum speed, in world units per second, used
     *                              when extrapolating past the latest snapshot
     */
    public AuthoritativeEntityTransformTracker(float teleportDistance, float maxExtrapolationSpeed) {
        this(20.0, STANDARD_INTERPOLATION_DELAY_TICKS, STANDARD_MAX_EXTRAPOLATION_TICKS,
                teleportDistance, maxExtrapolationSpeed);
    }

    /**
     * Creates a tracker with explicit clock and interpolation settings.
     *
     * @param ticksPerSecond server tick rate; must be positive and finite
     * @param interpolationDelayTicks presentation delay; must be non-negative and finite
     * @param maxExtrapolationTicks strict cap for velocity extrapolation; finite,
     *                              non-negative, and no greater than two ticks
     * @param teleportDistance positive discontinuity distance, in world units
     * @param maxExtrapolationSpeed positive speed cap, in world units per second
     */
    public AuthoritativeEntityTransformTracker(double ticksPerSecond,
                                               double interpolationDelayTicks,
                                               double maxExtrapolationTicks,
                                               float teleportDistance,
                                               float maxExtrapolationSpeed) {
        if (!Double.isFinite(ticksPerSecond) || ticksPerSecond <= 0.0
                || !Double.isFinite(interpolationDelayTicks) || interpolationDelayTicks < 0.0
                || !Double.isFinite(maxExtrapolationTicks)
                || maxExtrapolationTicks < 0.0
                || maxExtrapolationTicks > STANDARD_MAX_EXTRAPOLATION_TICKS
                || !Float.isFinite(teleportDistance) || teleportDistance <= 0.0f
                || !Float.isFinite(maxExtrapolationSpeed) || maxExtrapolationSpeed <= 0.0f) {
            throw new IllegalArgumentException(
                    "Entity interpolation settings must be finite and positive; extrapolation may not exceed two ticks");
        }
        this.ticksPerSecond = ticksPerSecond;
        this.interpolationDelayTicks = interpolationDelayTicks;
        this.maxExtrapolationTicks = maxExtrapolationTicks;
        this.teleportDistanceSquared = teleportDistance * teleportDistance;
        this.maxExtrapolationSpeed = maxExtrapolationSpeed;
    }

    /**
     * Accepts a complete authoritative roster for one server tick.
     *
     * <p>Entities absent from this roster receive a server-stamped despawn boundary;
     * they disappear only after the presentation clock reaches that boundary. Older
     * packets are ignored. An empty roster marks every tracked entity as despawned.</p>
     *
     * @param serverTick monotonic authoritative server tick; non-negative
     * @param packetArrivalSeconds local monotonic receive time, in seconds
     * @param transforms complete non-null, finite entity roster with distinct ids
     * @return {@code true} unless this snapshot was discarded as older
     */
    public boolean submitCompleteSnapshot(long serverTick,
                                          double packetArrivalSeconds,
                                          Collection<Transform> transforms) {
        Objects.requireNonNull(transforms, "transforms");
        if (serverTick < 0L || !Double.isFinite(packetArrivalSeconds)) {
            throw new IllegalArgumentException("Authoritative snapshot time must be finite and non-negative");
        }
        // An equal tick is accepted so that a corrected roster can replace the previous one. A
        // lower tick, or an arrival clearly earlier than the latest, is discarded before any state
        // changes.
        if (latestSnapshotTick != Long.MIN_VALUE
                && (serverTick < latestSnapshotTick
                || packetArrivalSeconds + ARRIVAL_EPSILON_SECONDS < latestSnapshotArrivalSeconds)) {
            return false;
        }

        // Nulls and duplicate ids are all validated here, before the clock or any track is
        // touched. A rejected roster therefore leaves the tracker unchanged.
        Map<Long, Transform> sorted = new TreeMap<>();
        for (Transform transform : transforms) {
            Objects.requireNonNull(transform, "Complete snapshots cannot contain null transforms");
            if (sorted.putIfAbsent(transform.id(), transform) != null) {
                throw new IllegalArgumentException(
                        "Complete snapshot contains duplicate entity id " + transform.id());
            }
        }

        if (!clockInitialized) {
            initializeClock(serverTick, packetArrivalSeconds);
        } else {
            // Both clocks are advanced to this arrival using the previous target offset and the
            // previous latest tick. The new packet only influences time after its own arrival.
            advanceClockOffset(packetArrivalSeconds);
            advancePresentationClock(packetArrivalSeconds);
            // Runs last, so a lower offset from this packet is approached gradually from now on
            // instead of being applied in the past.
            rememberBetterClockOffset(serverTick, packetArrivalSeconds);
        }

        latestSnapshotTick = Math.max(latestSnapshotTick, serverTick);
        latestSnapshotArrivalSeconds = Math.max(
                latestSnapshotArrivalSeconds, packetArrivalSeconds);
        Set<Long> present = new HashSet<>(sorted.size());
        for (Transform transform : sorted.values()) {
            present.add(transform.id());
            Track track = tracks.computeIfAbsent(transform.id(), ignored -> new Track());
            track.accept(serverTick, transform, teleportDistanceSquared);
        }
        // Tracks missing from the roster get a boundary at this tick. Only the first boundary is
        // kept until the entity is seen again.
        for (Map.Entry<Long, Track> entry : tracks.entrySet()) {
            if (!present.contains(entry.getKey())) {
                entry.getValue().markRemoved(serverTick);
            }
        }
        // Removing expired tracks before pruning means no work is spent on timelines that are
        // already gone.
        removePresentedDespawns();
        prunePresentedHistory();
        return true;
    }

    /**
     * Samples one entity at the current delayed presentation time.
     *
     * @param entityId stable positive entity id
     * @param nowSeconds local monotonic time, in seconds
     * @return delayed pose, or empty when the entity is unknown or has despawned
     */
    public Optional<Pose> poseAt(long entityId, double nowSeconds) {
        double targetTick = advanceTo(nowSeconds);
        Track track = tracks.get(entityId);
        if (track == null || track.removedAtOrBefore(targetTick)) {
            if (track != null) {
                tracks.remove(entityId);
            }
            return Optional.empty();
        }
        Pose pose = resolve(track, targetTick, nowSeconds);
        // Pruning after resolving keeps the interval that was just sampled.
        track.pruneBefore(targetTick);
        return Optional.of(pose);
    }

    /**
     * Samples all currently visible tracked entities on one presentation timeline.
     *
     * @param nowSeconds local monotonic time, in seconds
     * @return one immutable, id-ordered pose for each entity still present
     */
    public List<Pose> visiblePosesAt(double nowSeconds) {
        double targetTick = advanceTo(nowSeconds);
        if (tracks.isEmpty()) {
            return List.of();
        }

        List<Pose> visible = new ArrayList<>(tracks.size());
        List<Long> expired = new ArrayList<>();
        for (Map.Entry<Long, Track> entry : tracks.entrySet()) {
            Track track = entry.getValue();
            if (track.removedAtOrBefore(targetTick)) {
                expired.add(entry.getKey());
            } else {
                visible.add(resolve(track, targetTick, nowSeconds));
                track.pruneBefore(targetTick);
            }
        }
        for (long id : expired) {
            tracks.remove(id);
        }
        return List.copyOf(visible);
    }

    /** Current delayed server tick, in fractional ticks; negative infinity before snapshots. */
    public double presentationServerTickAt(double nowSeconds) {
        return advanceTo(nowSeconds);
    }

    /** Greatest accepted authoritative server tick, or {@link Long#MIN_VALUE} before any snapshot. */
    public long latestSnapshotTick() {
        return latestSnapshotTick;
    }

    /** Number of currently retained entity timelines. */
    public int trackedEntityCount() {
        return tracks.size();
    }

    /** Removes all entity and clock state. */
    public void clear() {
        tracks.clear();
        latestSnapshotTick = Long.MIN_VALUE;
        latestSnapshotArrivalSeconds = Double.NEGATIVE_INFINITY;
        clockOffsetSeconds = 0.0;
        desiredClockOffsetSeconds = 0.0;
        clockUpdatedAtSeconds = 0.0;
        presentationTick = 0.0;
        presentationUpdatedAtSeconds = 0.0;
        clockInitialized = false;
    }

    private void initializeClock(long serverTick, double arrivalSeconds) {
        // For example, tick 100 arriving at 10.0 s with 20 ticks per second gives an offset of 5.0
        // s. Presentation then starts at tick 97 with the standard delay.
        clockOffsetSeconds = arrivalSeconds - serverTick / ticksPerSecond;
        desiredClockOffsetSeconds = clockOffsetSeconds;
        clockUpdatedAtSeconds = arrivalSeconds;
        presentationTick = serverTick - interpolationDelayTicks;
        presentationUpdatedAtSeconds = arrivalSeconds;
        clockInitialized = true;
    }

    private void rememberBetterClockOffset(long serverTick, double arrivalSeconds) {
        double candidate = arrivalSeconds - serverTick / ticksPerSecond;
        // Only lower candidates are adopted. The target offset never rises, so a delayed packet
        // cannot push presentation further back.
        desiredClockOffsetSeconds = Math.min(desiredClockOffsetSeconds, candidate);
    }

    private double advanceTo(double nowSeconds) {
        if (!Double.isFinite(nowSeconds)) {
            throw new IllegalArgumentException("Presentation time must be finite");
        }
        if (!clockInitialized) {
            return Double.NEGATIVE_INFINITY;
        }
        advanceClockOffset(nowSeconds);
        advancePresentationClock(nowSeconds);
        removePresentedDespawns();
        return presentationTick;
    }

    private void advanceClockOffset(double nowSeconds) {
        // A time at or before the last update is ignored, so an out-of-order caller cannot rewind
        // the slew.
        if (nowSeconds <= clockUpdatedAtSeconds) {
            return;
        }
        double elapsed = nowSeconds - clockUpdatedAtSeconds;
        if (desiredClockOffsetSeconds < clockOffsetSeconds) {
            // The offset slews towards the target without overshooting it. For example, offset
            // 5.0, target 4.8 and 0.4 s elapsed give 4.9.
            clockOffsetSeconds = Math.max(desiredClockOffsetSeconds,
                    clockOffsetSeconds - elapsed * MAX_CLOCK_CATCH_UP_RATE);
        }
        clockUpdatedAtSeconds = nowSeconds;
    }

    private void advancePresentationClock(double nowSeconds) {
        if (nowSeconds <= presentationUpdatedAtSeconds) {
            return;
        }
        double elapsed = nowSeconds - presentationUpdatedAtSeconds;
        double estimatedServerTick = (nowSeconds - clockOffsetSeconds) * ticksPerSecond;
        double desiredPresentationTick = estimatedServerTick - interpolationDelayTicks;
        double authoritativeHorizon = latestSnapshotTick == Long.MIN_VALUE
                ? desiredPresentationTick
                : latestSnapshotTick + maxExtrapolationTicks;
        double maximumContinuousTick = presentationTick
                + elapsed * ticksPerSecond * (1.0 + MAX_CLOCK_CATCH_UP_RATE);
        // Presentation uses the lowest of three values: the delayed estimate, the extrapolation
        // horizon past the latest snapshot, and the 1.25x catch-up limit.
        double candidate = Math.min(Math.min(desiredPresentationTick, authoritativeHorizon),
                maximumContinuousTick);
        // Presentation never decreases. When every cap lies behind the current tick, presentation
        // holds still instead of moving back.
        presentationTick = Math.max(presentationTick, candidate);
        presentationUpdatedAtSeconds = nowSeconds;
    }

    private void removePresentedDespawns() {
        if (!clockInitialized || tracks.isEmpty()) {
            return;
        }
        tracks.entrySet().removeIf(entry -> entry.getValue().removedAtOrBefore(presentationTick));
    }

    private void prunePresentedHistory() {
        if (!clockInitialized) {
            return;
        }
        for (Track track : tracks.values()) {
            track.pruneBefore(presentationTick);
        }
    }

    private Pose resolve(Track track, double targetTick, double nowSeconds) {
        Sample first = track.samples.peekFirst();
        Sample last = track.samples.peekLast();
        if (first == null) {
            throw new IllegalStateException("An authoritative entity track has no samples");
        }
        // With a single sample, or a target before it, the first transform is held and reported as
        // not moving.
        if (first == last || targetTick <= first.serverTick()) {
            return stationary(first.transform());
        }

        Sample previous = first;
        for (Sample next : track.samples) {
            if (next == first) {
                continue;
            }
            // Samples are in strictly ascending tick order, because equal ticks replace the last
            // sample. This keeps span positive.
            if (targetTick <= next.serverTick()) {
                double span = next.serverTick() - previous.serverTick();
                float t = clamp01((float) ((targetTick - previous.serverTick()) / span));
                Velocity velocity = velocityBetween(previous, next);
                return new Pose(next.transform().id(),
                        lerp(previous.transform().x(), next.transform().x(), t),
                        lerp(previous.transform().y(), next.transform().y(), t),
                        lerp(previous.transform().z(), next.transform().z(), t),
                        interpolateYaw(previous.transform().yawDegrees(), next.transform().yawDegrees(), t),
                        velocity.x(), velocity.y(), velocity.z(),
                        velocity.speedSquared() > MOVEMENT_EPSILON_SQUARED,
                        false);
            }
            previous = next;
        }

        // Past the last sample, motion continues with the velocity of the last two samples. Both
        // the speed and the horizon are capped.
        Sample beforeLast = sampleBeforeLast(track.samples);
        if (beforeLast == null || beforeLast.serverTick() == last.serverTick()) {
            return stationary(last.transform());
        }

        Velocity velocity = capped(velocityBetween(beforeLast, last));
        double horizonTicks = Math.min(maxExtrapolationTicks,
                Math.max(0.0, targetTick - last.serverTick()));
        float horizonSeconds = (float) (horizonTicks / ticksPerSecond);
        // Snapshots count as fresh for the delay plus the horizon after the latest arrival: (3 +
        // 2) / 20 = 0.25 s by default. After that the pose stays extrapolated but is not reported
        // as moving.
        boolean fresh = nowSeconds - latestSnapshotArrivalSeconds <= (interpolationDelayTicks
                + maxExtrapolationTicks) / ticksPerSecond;
        return new Pose(last.transform().id(),
                last.transform().x() + velocity.x() * horizonSeconds,
                last.transform().y() + velocity.y() * horizonSeconds,
                last.transform().z() + velocity.z() * horizonSeconds,
                last.transform().yawDegrees(),
                velocity.x(), velocity.y(), velocity.z(),
                fresh && velocity.speedSquared() > MOVEMENT_EPSILON_SQUARED,
                horizonTicks > 0.0);
    }

    private Velocity velocityBetween(Sample from, Sample to) {
        // Callers pass samples with distinct ticks, so seconds is never zero.
        double seconds = (to.serverTick() - from.serverTick()) / ticksPerSecond;
        return new Velocity(
                (float) ((to.transform().x() - from.transform().x()) / seconds),
                (float) ((to.transform().y() - from.transform().y()) / seconds),
                (float) ((to.transform().z() - from.transform().z()) / seconds));
    }

    private Velocity capped(Velocity velocity) {
        double speedSquared = velocity.speedSquared();
        double capSquared = maxExtrapolationSpeed * maxExtrapolationSpeed;
        if (speedSquared <= capSquared) {
            return velocity;
        }
        // Keeps the direction and scales the speed to the cap. For example, a speed of 10 with a
        // cap of 5 scales each component by 0.5.
        float scale = (float) (maxExtrapolationSpeed / Math.sqrt(speedSquared));
        return new Velocity(velocity.x() * scale,
                velocity.y() * scale,
                velocity.z() * scale);
    }

    private static Pose stationary(Transform transform) {
        return new Pose(transform.id(), transform.x(), transform.y(), transform.z(),
                transform.yawDegrees(), 0.0f, 0.0f, 0.0f, false, false);
    }

    /**
     * ArrayDeque has no index access, so the second-to-last sample is found by walking from the
     * front.
     */
    private static Sample sampleBeforeLast(ArrayDeque<Sample> samples) {
        Sample previous = null;
        Sample last = samples.peekLast();
        for (Sample sample : samples) {
            if (sample == last) {
                return previous;
            }
            previous = sample;
        }
        return previous;
    }

    private static float interpolateYaw(float fromDegrees, float toDegrees, float alpha) {
        // Java's % keeps the dividend's sign, so both wrap directions are handled. For example,
        // 350 to 10 gives -340, which becomes +20, and the halfway point is 0.
        float delta = (toDegrees - fromDegrees) % 360.0f;
        if (delta > 180.0f) {
            delta -= 360.0f;
        } else if (delta < -180.0f) {
            delta += 360.0f;
        }
        return normalizeYaw(fromDegrees + delta * alpha);
    }

    private static float normalizeYaw(float degrees) {
        float normalized = degrees % 360.0f;
        // For example, -30 becomes 330, keeping yaw in [0, 360).
        return normalized < 0.0f ? normalized + 360.0f : normalized;
    }

    private static float lerp(float from, float to, float alpha) {
        return from + (to - from) * alpha;
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * One authoritative entity transform. Yaw is normalised to [0, 360) on
     * construction; no ground or grid adjustment is applied.
     */
    public record Transform(long id, float x, float y, float z, float yawDegrees) {
        public Transform {
            if (id <= 0L) {
                throw new IllegalArgumentException("Authoritative entity ids must be positive");
            }
            if (!Float.isFinite(x) || !Float.isFinite(y)
                    || !Float.isFinite(z) || !Float.isFinite(yawDegrees)) {
                throw new IllegalArgumentException("Authoritative transforms must be finite");
            }
            // Normalising in the compact constructor means every stored Transform already has yaw
            // in [0, 360).
            yawDegrees = normalizeYaw(yawDegrees);
        }
    }

    /**
     * Presentation output for one entity.
     *
     * @param moving whether the entity is moving; extrapolated poses count as moving
     *               only while snapshots are fresh
     * @param extrapolated whether the pose lies past the latest sample, in the capped
     *                     extrapolation horizon
     */
    public record Pose(long id,
                       float x,
                       float y,
                       float z,
                       float yawDegrees,
                       float velocityX,
                       float velocityY,
                       float velocityZ,
                       boolean moving,
                       boolean extrapolated) {
    }

    private record Sample(long serverTick, Transform transform) {
    }

    private record Velocity(float x, float y, float z) {
        private double speedSquared() {
            return (double) x * x + (double) y * y + (double) z * z;
        }
    }

    private static final class Track {
        private final ArrayDeque<Sample> samples = new ArrayDeque<>();
        private long removedAtTick = Long.MAX_VALUE;

        private void accept(long serverTick,
                            Transform transform,
                            float teleportDistanceSquared) {
            // An entity that despawned at an earlier tick and reappears starts a fresh timeline,
            // so it does not glide from its old position. A corrected roster for the same tick
            // keeps the history.
            if (removedAtTick < serverTick) {
                samples.clear();
            }
            removedAtTick = Long.MAX_VALUE;

            Sample previous = samples.peekLast();
            // A jump beyond the teleport distance discards the history. The entity is then held at
            // the new position until a second sample arrives.
            if (previous != null && distanceSquared(previous.transform(), transform)
                    > teleportDistanceSquared) {
                samples.clear();
                previous = null;
            } else if (previous != null && previous.serverTick() == serverTick) {
                // A corrected roster for the same authoritative tick replaces it.
                samples.removeLast();
            }

            samples.addLast(new Sample(serverTick, transform));
            while (samples.size() > MAX_BUFFERED_SAMPLES_PER_ENTITY) {
                samples.removeFirst();
            }
        }

        private void markRemoved(long serverTick) {
            // The earliest despawn boundary wins when the entity stays absent for several rosters.
            removedAtTick = Math.min(removedAtTick, serverTick);
        }

        private boolean removedAtOrBefore(double targetTick) {
            // Long.MAX_VALUE marks a track that has no despawn boundary.
            return removedAtTick != Long.MAX_VALUE && targetTick >= removedAtTick;
        }

        private void pruneBefore(double targetTick) {
            // At least two samples are always kept, so extrapolation still has a velocity. The
            // first sample is dropped only when the second is at or before the target, so the
            // interval containing the target survives.
            while (samples.size() > 2) {
                Sample second = secondSample(samples);
                if (second == null || second.serverTick() > targetTick) {
                    return;
                }
                samples.removeFirst();
            }
        }

        private static Sample secondSample(ArrayDeque<Sample> samples) {
            boolean first = true;
            for (Sample sample : samples) {
                if (first) {
                    first = false;
                } else {
                    return sample;
                }
            }
            return null;
        }

        private static float distanceSquared(Transform first, Transform second) {
            float dx = first.x() - second.x();
            float dy = first.y() - second.y();
            float dz = first.z() - second.z();
            return dx * dx + dy * dy + dz * dz;
        }
    }
}
