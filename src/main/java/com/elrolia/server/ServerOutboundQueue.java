package com.elrolia.server;

import com.elrolia.net.AuthProtocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Bounded per-session output queue with latest-state coalescing.
 *
 * <p>A queued game-state snapshot may be replaced by a newer one, and a queued
 * player snapshot by a newer one for the same user. All other frames are never
 * discarded by this queue; when it is full, a non-coalescing offer is refused.
 */
final class ServerOutboundQueue {
    private final int capacity;
    private final List<PendingFrame> frames;

    /**
     * Capacity limits only plain appends. A coalescing offer still succeeds when the queue is
     * full, because it removes at least one frame before adding one.
     */
    ServerOutboundQueue(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("Outbound capacity must be positive");
        }
        this.capacity = capacity;
        this.frames = new ArrayList<>(capacity);
    }

    synchronized OfferResult offer(AuthProtocol.Frame frame) {
        return offer(frame, false);
    }

    /**
     * A {@code barrier} snapshot replaces every queued game-state snapshot back
     * to the most recent world-state barrier frame. A non-barrier snapshot never
     * replaces a queued barrier snapshot, so a barrier stays in FIFO order.
     */
    synchronized OfferResult offer(AuthProtocol.Frame frame, boolean barrier) {
        Objects.requireNonNull(frame, "frame");
        // 22: game-state snapshot
        if (barrier && frame.messageType() != 22) {
            throw new IllegalArgumentException("Only game-state snapshots may carry an instance-terrain barrier");
        }
        PendingFrame offered = new PendingFrame(frame, barrier);
        if (frame.messageType() == 22) {
            if (barrier) {
                boolean coalescedOlderSnapshot = false;
                // Scans from newest to oldest, dropping every queued game-state snapshot, barrier
                // or not, up to the most recent world-state barrier frame; frames of other types
                // stay in place.
                for (int index = frames.size() - 1; index >= 0; index--) {
                    PendingFrame pending = frames.get(index);
                    if (isWorldStateBarrier(pending.frame)) {
                        break;
                    }
                    if (pending.frame.messageType() == 22) {
                        frames.remove(index);
                        coalescedOlderSnapshot = true;
                    }
                }
                // If nothing was dropped, control falls through to the plain path, which also
                // finds no snapshot and appends subject to capacity.
                if (coalescedOlderSnapshot) {
                    frames.add(offered);
                    notifyAll();
                    return new OfferResult(true, true, frames.size());
                }
            }
            // Only the newest queued snapshot is considered. It is removed and the new frame is
            // appended at the tail, so the replacement moves behind any frames queued after the
            // old one.
            for (int index = frames.size() - 1; index >= 0; index--) {
                PendingFrame pending = frames.get(index);
                if (pending.frame.messageType() == 22) {
                    // A queued barrier snapshot is never displaced by a plain one; the plain one
                    // is appended after it instead.
                    if (pending.barrier && !barrier) {
                        break;
                    }
                    frames.remove(index);
                    frames.add(offered);
                    notifyAll();
                    return new OfferResult(true, true, frames.size());
                }
                // Snapshots queued before a world-state barrier frame are never replaced, so they
                // stay ordered ahead of it.
                if (isWorldStateBarrier(pending.frame)) {
                    break;
                }
            }
        } else if (frame.messageType() == 17) {
            // 17: player snapshot, coalesced per user
            long userId = playerSnapshotUserId(frame);
            // A payload too short for a user id yields Long.MIN_VALUE, which skips coalescing and
            // appends normally.
            for (int index = frames.size() - 1; userId != Long.MIN_VALUE && index >= 0; index--) {
                PendingFrame pending = frames.get(index);
                // A lifecycle barrier frame ends the search, so a player snapshot is never moved
                // across it.
                if (isPlayerLifecycleBarrier(pending.frame)) {
                    break;
                }
                if (pending.frame.messageType() == 17
                    && playerSnapshotUserId(pending.frame) == userId) {
                    frames.remove(index);
                    frames.add(offered);
                    notifyAll();
                    return new OfferResult(true, true, frames.size());
                }
            }
        }
        // A refused offer leaves the queue unchanged and reports its current depth.
        if (frames.size() >= capacity) {
            return new OfferResult(false, false, frames.size());
        }
        frames.add(offered);
        notifyAll();
        return new OfferResult(true, false, frames.size());
    }

    synchronized AuthProtocol.Frame take() throws InterruptedException {
        // Waiting in a loop guards against spurious wakeups and against another taker emptying the
        // queue first.
        while (frames.isEmpty()) {
            wait();
        }
        return frames.remove(0).frame;
    }

    synchronized int size() {
        return frames.size();
    }

    synchronized void clear() {
        frames.clear();
    }

    private static boolean isWorldStateBarrier(AuthProtocol.Frame frame) {
        return frame.messageType() == 19
            || frame.messageType() == 20
            || frame.messageType() == 5;
    }

    private static boolean isPlayerLifecycleBarrier(AuthProtocol.Frame frame) {
        return frame.messageType() == 18
            || frame.messageType() == 26
            || frame.messageType() == 5;
    }

    /** Reads the user id stored in the second long of the payload, or {@code Long.MIN_VALUE} if too short. */
    private static long playerSnapshotUserId(AuthProtocol.Frame frame) {
        byte[] payload = frame.payload();
        if (payload.length < Long.BYTES * 2) {
            return Long.MIN_VALUE;
        }
        // ByteBuffer reads the id big-endian by default.
        return ByteBuffer.wrap(payload, Long.BYTES, Long.BYTES).getLong();
    }

    record OfferResult(boolean accepted, boolean coalesced, int depth) {
    }

    private record PendingFrame(AuthProtocol.Frame frame, boolean barrier) {
    }
}
