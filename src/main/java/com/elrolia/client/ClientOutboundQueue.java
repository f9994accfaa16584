/*
 * A bounded FIFO of outgoing frames, filled by offer and drained by a consumer that blocks in
 * take. Frames of message type 16 are coalesced when the last queued frame is also type 16, even
 * when the queue is full, because the size does not grow. Any other frame offered to a full queue
 * is rejected, and OfferResult reports acceptance, coalescing and the depth afterwards.
 */
package com.elrolia.client;

import com.elrolia.net.AuthProtocol;

import java.util.ArrayDeque;
import java.util.Objects;

final class ClientOutboundQueue {
    private final int capacity;
    private final ArrayDeque<AuthProtocol.Frame> frames;

    ClientOutboundQueue(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("Outbound capacity must be positive");
        }
        this.capacity = capacity;
        this.frames = new ArrayDeque<>(capacity);
    }

    synchronized OfferResult offer(AuthProtocol.Frame frame) {
        Objects.requireNonNull(frame, "frame");
        // Consecutive pose updates (message type 16) are coalesced into the newest one.
        if (frame.messageType() == 16
                && !frames.isEmpty()
                && frames.getLast().messageType() == 16) {
            frames.removeLast();
            frames.addLast(frame);
            notifyAll();
            return new OfferResult(true, true, frames.size());
        }
        // Frames are rejected rather than evicted, and the caller decides what to do from
        // accepted=false.
        if (frames.size() >= capacity) {
            return new OfferResult(false, false, frames.size());
        }
        frames.addLast(frame);
        notifyAll();
        return new OfferResult(true, false, frames.size());
    }

    synchronized AuthProtocol.Frame take() throws InterruptedException {
        // The loop re-checks after each wakeup. notifyAll in offer releases the waiter, and
        // interruption surfaces as InterruptedException.
        while (frames.isEmpty()) {
            wait();
        }
        return frames.removeFirst();
    }

    synchronized int size() { return frames.size(); }

    /**
     * Returns how many type-16 frames were removed; other frames keep their order.
     */
    synchronized int discardPoseUpdates() {
        int before = frames.size();
        frames.removeIf(frame -> frame.messageType() == 16);
        return before - frames.size();
    }

    synchronized void clear() { frames.clear(); }

    record OfferResult(boolean accepted, boolean coalesced, int depth) {}
}
