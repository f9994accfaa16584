/*
 * Collects timings and counts from tick, snapshot-encoding, checkpoint, pose and outbound-queue
 * code through the record methods, and snapshot freezes them into an immutable Snapshot that
 * format renders as one log line. Each latency series keeps only its latest 1024 readings in a
 * RollingNanos ring, which is summarized by sorting a copy and taking nearest-rank percentiles.
 * Counters are LongAdder totals and queue depth is an AtomicInteger high-water mark, so only
 * recorders sharing one latency ring ever contend for a lock.
 */
package com.elrolia.server;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

/**
 * Bounded production instrumentation for the authoritative tick and network
 * boundaries. Latencies are kept in fixed-size rolling windows; counters are
 * plain totals without per-player, per-entity, per-session or per-instance labels.
 */
public final class ServerOperationalMetrics {
    /**
     * Memory stays fixed at this many longs per ring whatever the tick rate, and percentiles
     * describe only these latest readings.
     */
    private static final int LATENCY_WINDOW = 1024;

    private final RollingNanos tickNanos = new RollingNanos(LATENCY_WINDOW);
    private final RollingNanos snapshotEncodeNanos = new RollingNanos(LATENCY_WINDOW);
    private final RollingNanos checkpointNanos = new RollingNanos(LATENCY_WINDOW);
    private final RollingNanos poseLockWaitNanos = new RollingNanos(LATENCY_WINDOW);
    /**
     * Running totals since construction that are never reset, so per-interval rates need the
     * difference between two snapshots.
     */
    private final LongAdder snapshotFramesEncoded = new LongAdder();
    private final LongAdder snapshotWireBytes = new LongAdder();
    private final LongAdder snapshotFramesCoalesced = new LongAdder();
    private final LongAdder playerPoseFramesCoalesced = new LongAdder();
    private final LongAdder poseCorrections = new LongAdder();
    private final LongAdder staleEpochPoses = new LongAdder();
    private final LongAdder outboundQueueFull = new LongAdder();
    /**
     * Never lowered, so this is a lifetime peak rather than a per-interval one.
     */
    private final AtomicInteger maximumOutboundQueueDepth = new AtomicInteger();

    void recordTick(long elapsedNanos) {
        tickNanos.add(elapsedNanos);
    }

    void recordSnapshotEncoding(long elapsedNanos, int wireBytes) {
        snapshotEncodeNanos.add(elapsedNanos);
        snapshotFramesEncoded.increment();
        // A negative size is clamped to zero so it cannot shrink the byte total.
        snapshotWireBytes.add(Math.max(0, wireBytes));
    }

    void recordCheckpoint(long elapsedNanos) {
        checkpointNanos.add(elapsedNanos);
    }

    void recordSnapshotCoalesced() {
        snapshotFramesCoalesced.increment();
    }

    void recordPlayerPoseCoalesced() {
        playerPoseFramesCoalesced.increment();
    }

    void recordPoseCorrection() {
        poseCorrections.increment();
    }

    void recordStaleEpochPose() {
        staleEpochPoses.increment();
    }

    void recordPoseLockWait(long elapsedNanos) {
        poseLockWaitNanos.add(elapsedNanos);
    }

    void recordOutboundQueueFull() {
        outboundQueueFull.increment();
    }

    void recordOutboundQueueDepth(int depth) {
        if (depth < 0) {
            return;
        }
        // accumulateAndGet retries atomically, so concurrent reports of 40 and 55 leave 55
        // whatever the interleaving.
        maximumOutboundQueueDepth.accumulateAndGet(depth, Math::max);
    }

    public Snapshot snapshot(
        int authenticatedSessions,
        int readyPlayers,
        int currentOutboundFrames,
        ServerSimulation.OperationalCounts entities
    ) {
        // Each counter and ring is read separately, so under concurrent recording one Snapshot's
        // fields may come from slightly different moments; caller figures pass through, with only
        // the current frame count clamped at zero.
        return new Snapshot(
            authenticatedSessions,
            readyPlayers,
            Math.max(0, currentOutboundFrames),
            maximumOutboundQueueDepth.get(),
            snapshotFramesEncoded.sum(),
            snapshotWireBytes.sum(),
            snapshotFramesCoalesced.sum(),
            playerPoseFramesCoalesced.sum(),
            poseCorrections.sum(),
            staleEpochPoses.sum(),
            outboundQueueFull.sum(),
            tickNanos.snapshot(),
            snapshotEncodeNanos.snapshot(),
            checkpointNanos.snapshot(),
            poseLockWaitNanos.snapshot(),
            entities
        );
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the JVM default; wire bytes become
     * MiB, e.g. 3,145,728 bytes prints snapshot_mib=3.000, and entities prints as
     * drops/projectiles/mobs.
     */
    public static String format(Snapshot metrics) {
        return String.format(
            Locale.ROOT,
            "SERVER_METRICS players=%d sessions=%d entities=%d/%d/%d boss=%s "
                + "tick_ms[p50=%.3f p95=%.3f p99=%.3f max=%.3f] "
                + "snapshot_encode_ms[p50=%.3f p95=%.3f p99=%.3f max=%.3f] "
                + "snapshot_frames=%d snapshot_mib=%.3f coalesced=%d "
                + "pose[coalesced=%d corrections=%d stale_epoch=%d lock_wait_p95_ms=%.3f "
                + "lock_wait_max_ms=%.3f] outbound[current=%d max=%d full=%d] "
                + "checkpoint_ms[p50=%.3f p95=%.3f p99=%.3f max=%.3f]",
            metrics.readyPlayers,
            metrics.authenticatedSessions,
            metrics.entities.drops(),
            metrics.entities.projectiles(),
            metrics.entities.mobs(),
            metrics.entities.bossPresent(),
            metrics.tickLatency.p50Millis,
            metrics.tickLatency.p95Millis,
            metrics.tickLatency.p99Millis,
            metrics.tickLatency.maxMillis,
            metrics.snapshotEncodeLatency.p50Millis,
            metrics.snapshotEncodeLatency.p95Millis,
            metrics.snapshotEncodeLatency.p99Millis,
            metrics.snapshotEncodeLatency.maxMillis,
            metrics.snapshotFramesEncoded,
            metrics.snapshotWireBytes / (1024.0d * 1024.0d),
            metrics.snapshotFramesCoalesced,
            metrics.playerPoseFramesCoalesced,
            metrics.poseCorrections,
            metrics.staleEpochPoses,
            metrics.poseLockWaitLatency.p95Millis,
            metrics.poseLockWaitLatency.maxMillis,
            metrics.currentOutboundFrames,
            metrics.maximumOutboundQueueDepth,
            metrics.outboundQueueFull,
            metrics.checkpointLatency.p50Millis,
            metrics.checkpointLatency.p95Millis,
            metrics.checkpointLatency.p99Millis,
            metrics.checkpointLatency.maxMillis
        );
    }

    public record Snapshot(
        int authenticatedSessions,
        int readyPlayers,
        int currentOutboundFrames,
        int maximumOutboundQueueDepth,
        long snapshotFramesEncoded,
        long snapshotWireBytes,
        long snapshotFramesCoalesced,
        long playerPoseFramesCoalesced,
        long poseCorrections,
        long staleEpochPoses,
        long outboundQueueFull,
        LatencySnapshot tickLatency,
        LatencySnapshot snapshotEncodeLatency,
        LatencySnapshot checkpointLatency,
        LatencySnapshot poseLockWaitLatency,
        ServerSimulation.OperationalCounts entities
    ) {
    }

    public record LatencySnapshot(
        int samples,
        double p50Millis,
        double p95Millis,
        double p99Millis,
        double maxMillis
    ) {
        /**
         * Returned when a ring holds no readings; samples of zero tells this apart from genuinely
         * zero latency.
         */
        private static LatencySnapshot empty() {
            return new LatencySnapshot(0, 0.0d, 0.0d, 0.0d, 0.0d);
        }
    }

    /**
     * Both methods synchronize on the instance, so snapshot never observes a half-applied add.
     */
    private static final class RollingNanos {
        private final long[] samples;
        private int writeIndex;
        private int size;

        private RollingNanos(int capacity) {
            this.samples = new long[capacity];
        }

        private synchronized void add(long nanos) {
            // Negative durations are stored as zero; the write slot wraps modulo capacity,
            // overwriting the oldest reading once full, while size saturates at capacity.
            samples[writeIndex] = Math.max(0L, nanos);
            writeIndex = (writeIndex + 1) % samples.length;
            size = Math.min(samples.length, size + 1);
        }

        private synchronized LatencySnapshot snapshot() {
            if (size == 0) {
                return LatencySnapshot.empty();
            }
            // Before the first wrap the readings fill slots 0 to size-1, and once full size equals
            // the array length, so this prefix is exactly the live window; slot order is
            // irrelevant because the copy is sorted.
            long[] ordered = Arrays.copyOf(samples, size);
            Arrays.sort(ordered);
            return new LatencySnapshot(
                ordered.length,
                millis(percentile(ordered, 0.50d)),
                millis(percentile(ordered, 0.95d)),
                millis(percentile(ordered, 0.99d)),
                millis(ordered[ordered.length - 1])
            );
        }

        private static long percentile(long[] ordered, double percentile) {
            // Nearest rank: index = ceil(p × n) − 1, clamped into range. With n = 4, p50 gives
            // ceil(2.0) − 1 = 1 and p95 gives ceil(3.8) − 1 = 3, the maximum; with n = 1 every
            // percentile is element 0.
            int index = Math.max(0, Math.min(
                ordered.length - 1,
                (int) Math.ceil(percentile * ordered.length) - 1
            ));
            return ordered[index];
        }

        private static double millis(long nanos) {
            // Floating division keeps sub-millisecond precision, e.g. 1,500,000 ns becomes 1.5.
            return nanos / 1_000_000.0d;
        }
    }
}
