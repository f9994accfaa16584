/*
 * Keeps one motion history per remote user, keyed by user id, and turns server player snapshots
 * into render views. accept filters each snapshot by server sequence and movement epoch, then
 * passes it to that user's transform tracker as a single-entity snapshot. viewsAt asks every
 * tracker for a pose at the given time and builds views in ascending user-id order, which the
 * TreeMap provides.
 */
package com.elrolia.engine;

import com.elrolia.entity.AuthoritativeEntityTransformTracker;
import com.elrolia.net.AuthProtocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class RemotePlayerTracker {
    private static final float TELEPORT_DISTANCE       = 24.0f;
    private static final float MAX_EXTRAPOLATION_SPEED = 84.0f;

    private final Map<Long, Track> tracks = new TreeMap<>();

    public boolean accept(AuthProtocol.PlayerSnapshot snapshot, double arrivalSeconds) {
        Objects.requireNonNull(snapshot, "snapshot");
        if (!Double.isFinite(arrivalSeconds)) {
            throw new IllegalArgumentException("Remote-player arrival time must be finite");
        }
        // The track is created before any check, so a rejected first snapshot still leaves an
        // entry that size counts.
        Track track = tracks.computeIfAbsent(snapshot.userId(), ignored -> new Track());

        // Sequences must strictly increase: with the last accepted sequence 7, a repeat of 7 or a
        // 5 is dropped.
        if (snapshot.serverSequence() <= track.lastServerSequence) return false;
        // A new movement epoch discards buffered history, unless the snapshot is older than it.
        if (track.lastMovementEpoch >= 0 && snapshot.movementEpoch() != track.lastMovementEpoch) {
            if (snapshot.serverTick() < track.transforms.latestSnapshotTick()) return false;
            track.transforms.clear();
        }

        boolean accepted = track.transforms.submitCompleteSnapshot(snapshot.serverTick(),
            arrivalSeconds,
            List.of(new AuthoritativeEntityTransformTracker.Transform(
                snapshot.userId(), snapshot.x(), snapshot.y(), snapshot.z(), snapshot.yawDegrees())));
        // Sequence, epoch and name advance only after the tracker accepts, so a refused snapshot
        // leaves the filters unchanged.
        if (!accepted) return false;
        track.lastServerSequence = snapshot.serverSequence();
        track.lastMovementEpoch = snapshot.movementEpoch();
        track.username = snapshot.username();
        return true;
    }

    public void remove(long userId) {
        tracks.remove(userId);
    }

    public void clear() {
        tracks.clear();
    }

    public int size() {
        return tracks.size();
    }

    public Collection<RemotePlayerRenderer.PlayerView> viewsAt(double nowSeconds) {
        if (!Double.isFinite(nowSeconds)) {
            throw new IllegalArgumentException("Presentation time must be finite");
        }
        if (tracks.isEmpty()) return List.of();
        List<RemotePlayerRenderer.PlayerView> views = new ArrayList<>(tracks.size());
        for (var entry : tracks.entrySet()) {
            // Users whose tracker yields no pose at this time are skipped rather than drawn.
            var pose = entry.getValue().transforms.poseAt(entry.getKey(), nowSeconds);
            if (pose.isEmpty()) continue;
            var transform = pose.orElseThrow();
            views.add(new RemotePlayerRenderer.PlayerView(transform.id(), entry.getValue().username, transform.x(),
                transform.y(), transform.z(), transform.yawDegrees(), transform.moving()));
        }
        // The returned list is unmodifiable.
        return List.copyOf(views);
    }
    private static final class Track {
        private final AuthoritativeEntityTransformTracker transforms =
            new AuthoritativeEntityTransformTracker(TELEPORT_DISTANCE, MAX_EXTRAPOLATION_SPEED);
        /**
         * -1 marks that nothing has been accepted, so any non-negative sequence passes and the
         * epoch check is skipped.
         */
        private long lastServerSequence = -1L;
        private long lastMovementEpoch = -1L;
        private String username = "";
    }
}
