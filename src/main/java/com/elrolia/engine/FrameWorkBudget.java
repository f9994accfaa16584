/*
 * Limits how much deferred work one frame may do, by both an operation count and a wall-clock
 * deadline. beginFrame refills the count and sets the deadline, and each reserveOperations call
 * takes what it can from the count. Before the first beginFrame, or once the deadline has passed,
 * it grants nothing.
 */
package com.elrolia.engine;

final class FrameWorkBudget {
    private final int maxOperationsPerFrame;
    private final long maxFrameNanos;
    private int remainingOperations;
    private long deadlineNanos;
    private boolean active;

    FrameWorkBudget(int maxOperationsPerFrame, long maxFrameNanos) {
        // At least one operation is allowed per frame, and a negative time budget becomes zero,
        // which means no deadline.
        this.maxOperationsPerFrame = Math.max(1, maxOperationsPerFrame);
        this.maxFrameNanos = Math.max(0L, maxFrameNanos);
    }

    void beginFrame() {
        beginFrame(System.nanoTime());
    }

    void beginFrame(long startedAtNanos) {
        remainingOperations = maxOperationsPerFrame;
        // A zero time budget means the frame has no deadline.
        deadlineNanos = maxFrameNanos == 0L ? Long.MAX_VALUE : saturatingAdd(startedAtNanos, maxFrameNanos);
        active = true;
    }

    int reserveOperations(int requestedOperations) {
        return reserveOperations(requestedOperations, System.nanoTime());
    }

    int reserveOperations(int requestedOperations, long nowNanos) {
        if (!active || requestedOperations <= 0 || remainingOperations <= 0 || nowNanos >= deadlineNanos) {
            return 0;
        }

        // Grants can be partial: a request for 10 with 4 left gets 4 and leaves 0.
        int granted = Math.min(requestedOperations, remainingOperations);
        remainingOperations -= granted;
        return granted;
    }

    long deadlineNanos() {
        return active ? deadlineNanos : 0L;
    }

    int remainingOperationsForDiagnostics() {
        return remainingOperations;
    }

    private static long saturatingAdd(long left, long right) {
        long result = left + right;
        // Overflow occurred if the result's sign differs from both operands' signs.
        if (((left ^ result) & (right ^ result)) < 0L) {
            return Long.MAX_VALUE;
        }
        return result;
    }
}
