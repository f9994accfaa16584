/*
 * A bounded, synchronized FIFO of session events that merges superseded events instead of growing.
 * A newer state update replaces the newest pending one. A state carrying instance terrain clears
 * every pending state update. A player update replaces that user's pending update unless a pose
 * correction or that user's leave is queued after it. When the queue is full, the oldest droppable
 * event is evicted, and offer returns false if none exists.
 */
package com.elrolia.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class ClientInboundEventQueue {
    private final int capacity;
    private final List<ClientSession.Event> events;

    ClientInboundEventQueue(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("Inbound capacity must be positive");
        }
        this.capacity = capacity;
        this.events = new ArrayList<>(capacity);
    }

    synchronized boolean offer(ClientSession.Event event) {
        Objects.requireNonNull(event, "event");
        // Takes this path only if at least one pending state was removed. Otherwise
        // replacementIndex finds no pending state and the normal capacity check applies.
        if (event instanceof ClientSession.GameStateUpdated state
                && includesInstanceTerrain(state)
                && discardSupersededGameStates()) {
            events.add(event);
            return true;
        }
        // Replacing removes the old entry and appends the new one, so the event moves to the tail
        // behind anything offered in between. Size is unchanged, so no capacity check is needed.
        int replacement = replacementIndex(event);
        if (replacement >= 0) {
            events.remove(replacement);
            events.add(event);
            return true;
        }
        if (events.size() >= capacity) {
            int disposable = firstCumulativeEvent();
            if (disposable < 0) {
                return false;
            }
            events.remove(disposable);
        }
        events.add(event);
        return true;
    }

    synchronized ClientSession.Event poll() {
        return events.isEmpty() ? null : events.remove(0);
    }

    synchronized int size() { return events.size(); }

    private int replacementIndex(ClientSession.Event offered) {
        if (offered instanceof ClientSession.GameStateUpdated) {
            // Only the newest pending state counts. A state without terrain never overwrites
            // pending terrain: with [terrain state] pending, a plain state gets -1 and is appended
            // after it.
            for (int index = events.size() - 1; index >= 0; index--) {
                if (!(events.get(index) instanceof ClientSession.GameStateUpdated pending)) {
                    continue;
                }
                return !includesInstanceTerrain(pending)
                        || includesInstanceTerrain((ClientSession.GameStateUpdated) offered)
                        ? index : -1;
            }
            return -1;
        }
        if (offered instanceof ClientSession.PlayerUpdated player) {
            long userId = player.player().userId();
            for (int index = events.size() - 1; index >= 0; index--) {
                ClientSession.Event pending = events.get(index);
                // && binds tighter than ||, so any PoseCorrected stops the search, while
                // PlayerLeft stops it only for the same user. The update then stays ordered after
                // that event.
                if (pending instanceof ClientSession.PoseCorrected
                        || pending instanceof ClientSession.PlayerLeft left
                        && left.player().userId() == userId) {
                    return -1;
                }
                if (pending instanceof ClientSession.PlayerUpdated existing
                        && existing.player().userId() == userId) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Only state updates without terrain, and player updates, may be evicted. Terrain states and
     * every other kind are never dropped.
     */
    private int firstCumulativeEvent() {
        for (int index = 0; index < events.size(); index++) {
            ClientSession.Event event = events.get(index);
            if (event instanceof ClientSession.GameStateUpdated state
                    && !includesInstanceTerrain(state)
                    || event instanceof ClientSession.PlayerUpdated) {
                return index;
            }
        }
        return -1;
    }

    private static boolean includesInstanceTerrain(ClientSession.GameStateUpdated event) {
        return event.snapshot().instance().terrainIncluded();
    }

    private boolean discardSupersededGameStates() {
        int before = events.size();
        // Removes all pending state updates and reports whether any were there.
        events.removeIf(event -> event instanceof ClientSession.GameStateUpdated);
        return events.size() != before;
    }
}
