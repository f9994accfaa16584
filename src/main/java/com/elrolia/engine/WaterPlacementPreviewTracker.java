/*
 * Keeps up to 16 pending water placement previews plus a parallel list of their cells for
 * rendering. Speculative previews carry a positive request id and authoritative ones use 0; adding
 * at the same cell, or with the same request id, replaces the old entry, and the oldest entries
 * drop past the cap. update removes previews whose source is missing once their request is
 * processed or has waited 5 seconds, and removes previews whose source exists once the column
 * reports a newer mesh generation and a minimum time has passed.
 */
package com.elrolia.engine;

import com.elrolia.world.ElroLia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks client-side water placement previews until the world holds the
 * placed source and the chunk mesh has caught up, or the request settles
 * without a source appearing.
 */
final class WaterPlacementPreviewTracker {
    static final int MAX_PREVIEWS = 16;
    /**
     * A confirmed preview stays at least 0.05 s before a newer mesh can remove it.
     */
    static final double MIN_VISIBLE_SECONDS = 0.05D;
    static final double RESPONSE_TIMEOUT_SECONDS = 5.0D;

    @FunctionalInterface
    interface MeshGenerationLookup {
        long generationFor(int x, int z);
    }

    private final ArrayList<Preview> previews = new ArrayList<>(MAX_PREVIEWS);
    /**
     * Rebuilt after every change so it always matches previews.
     */
    private final ArrayList<ElroLia.BlockPosition> visibleCells = new ArrayList<>(MAX_PREVIEWS);

    void addSpeculative(int x, int y, int z, long requestId, long meshGeneration, double nowSeconds) {
        // Non-positive ids are ignored, since 0 marks authoritative previews.
        if (requestId <= 0L) {
            return;
        }
        addOrReplace(new Preview(x, y, z, requestId, meshGeneration, nowSeconds));
    }

    void addAuthoritative(int x, int y, int z, long meshGeneration, double nowSeconds) {
        addOrReplace(new Preview(x, y, z, 0L, meshGeneration, nowSeconds));
    }

    void reject(long requestId) {
        if (requestId <= 0L) {
            return;
        }
        previews.removeIf(preview -> preview.requestId() == requestId);
        refreshVisibleCells();
    }

    void update(ElroLia world, long lastProcessedActionId, double nowSeconds, MeshGenerationLookup meshGenerations) {
        Iterator<Preview> iterator = previews.iterator();
        while (iterator.hasNext()) {
            Preview preview = iterator.next();
            boolean authoritativeSource = world != null
                && ElroLia.isSourceWaterBits(world.waterBitsAt(preview.x(), preview.y(), preview.z()));
            if (!authoritativeSource) {
                // Without a source in the world, keep the preview only while its request is still outstanding.
                boolean requestFinished = preview.requestId() == 0L
                    || lastProcessedActionId >= 0L && lastProcessedActionId >= preview.requestId();
                boolean timedOut = nowSeconds - preview.createdAtSeconds() >= RESPONSE_TIMEOUT_SECONDS;
                if (requestFinished || timedOut) {
                    iterator.remove();
                }
                continue;
            }
            // The source exists; drop the preview once a newer chunk mesh can show it.
            boolean minimumVisibleElapsed = nowSeconds - preview.createdAtSeconds() >= MIN_VISIBLE_SECONDS;
            // With no lookup, confirmed previews are kept.
            if (minimumVisibleElapsed && meshGenerations != null
                && meshGenerations.generationFor(preview.x(), preview.z()) > preview.meshGeneration()) {
                iterator.remove();
            }
        }
        refreshVisibleCells();
    }

    List<ElroLia.BlockPosition> visibleCells() {
        // Returns an unmodifiable copy that later updates do not change.
        return List.copyOf(visibleCells);
    }

    int size() {
        return previews.size();
    }

    void clear() {
        previews.clear();
        visibleCells.clear();
    }

    private void addOrReplace(Preview preview) {
        // Matching entries are removed first so the new preview is appended as the newest.
        previews.removeIf(existing -> existing.x() == preview.x() && existing.y() == preview.y()
            && existing.z() == preview.z()
            || preview.requestId() > 0L && existing.requestId() == preview.requestId());
        previews.add(preview);
        while (previews.size() > MAX_PREVIEWS) {
            // Drops the oldest previews until the cap holds.
            previews.removeFirst();
        }
        refreshVisibleCells();
    }

    private void refreshVisibleCells() {
        visibleCells.clear();
        for (Preview preview : previews) {
            visibleCells.add(new ElroLia.BlockPosition(preview.x(), preview.y(), preview.z()));
        }
    }

    private record Preview(
        int x,
        int y,
        int z,
        long requestId,
        long meshGeneration,
        double createdAtSeconds
    ) {}
}
