/*
 * Pure helper rules that cap how many block preview and mask effects remain and decide how long a
 * removed-block mask stays.
 */
package com.elrolia.engine;

import java.util.ArrayList;

/**
 * Small pure policies that keep client-visual effects bounded.
 */
final class VisualEffectLimiter {
    static final int MAX_PLACED_BLOCK_PREVIEWS = 96;
    static final int MAX_REMOVED_BLOCK_MASKS = 96;

    private VisualEffectLimiter() {
    }

    /**
     * Drops from the front, so the earliest-added items go first; 100 items with a cap of 96 loses
     * the first 4.
     */
    static <T> void trimOldest(ArrayList<T> items, int maxItems) {
        if (items.size() <= maxItems) {
            return;
        }
        items.subList(0, items.size() - maxItems).clear();
    }

    static boolean keepRemovedBlockMask(double ageSeconds,
                                        double minimumSeconds,
                                        boolean cellStillRemoved,
                                        boolean rebuildQueued,
                                        boolean replacementPending) {
        // A queued rebuild or pending replacement keeps the mask regardless of its age.
        if (rebuildQueued || replacementPending) {
            return true;
        }
        return cellStillRemoved && ageSeconds < minimumSeconds;
    }
}
