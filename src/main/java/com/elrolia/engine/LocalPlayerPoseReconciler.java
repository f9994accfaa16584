/*
 * Tracks client-predicted poses by sequence number and turns server replies into adjustments for
 * the local player. recordSent appends each newer pose to a bounded queue, and snapshots and
 * corrections look up the pose sent with the same sequence to diff it against the server position.
 * A snapshot translates by that difference and shifts the poses still held after it. A correction
 * translates once and drops every pending pose, or asks for a hard reset when the pose is gone.
 * Three watermarks, for highest resolved, highest sent and discarded-through, reject replies that
 * are negative, already resolved or for dropped predictions.
 */
package com.elrolia.engine;

import java.util.ArrayDeque;

/**
 * Keeps unacknowledged predicted poses coherent when the server invalidates an older prefix.
 * Monotonic sequence numbers make delayed corrections idempotent.
 */
final class LocalPlayerPoseReconciler {
  /**
   * Beyond this many poses the oldest are evicted, so a later reply for them finds nothing: a
   * snapshot then yields no adjustment and a correction a hard reset.
   */
  private static final int MAX_SENT_POSES = 512;
  /**
   * Per-axis difference at or below which a reply counts as matching the prediction.
   */
  private static final float POSITION_EPSILON = 0.0001F;

  private final ArrayDeque<SentPose> sentPoses = new ArrayDeque<>();
  /**
   * All watermarks start at -1, so sequence 0 is the first that can be sent or accepted.
   */
  private long highestResolvedSequence = -1L;
  private long highestSentSequence = -1L;
  private long discardedThroughSequence = -1L;

  void clear() {
    sentPoses.clear();
    highestResolvedSequence = -1L;
    highestSentSequence = -1L;
    discardedThroughSequence = -1L;
  }

  /** Starts a fresh prediction run at a durable authoritative state. */
  void reset(long acknowledgedSequence, float x, float y, float z) {
    // All three watermarks move to the acknowledged sequence: after reset(10), recording 10 is
    // ignored, a snapshot for 10 is stale, and 11 is accepted.
    clear();
    highestResolvedSequence = acknowledgedSequence;
    highestSentSequence = acknowledgedSequence;
    discardedThroughSequence = acknowledgedSequence;
  }

  void recordSent(long sequence, float x, float y, float z) {
    // Duplicate or out-of-order sends are dropped, which keeps the queue ascending as findSent and
    // pruneBefore require.
    if (sequence <= highestSentSequence) return;
    highestSentSequence = sequence;
    sentPoses.addLast(new SentPose(sequence, x, y, z));
    while (sentPoses.size() > MAX_SENT_POSES) sentPoses.removeFirst();
  }

  /** Routine replay state is deliberately ignored. */
  Adjustment acceptRoutineState(long sequence, float x, float y, float z) {
    return Adjustment.none();
  }

  Adjustment acceptSelfSnapshot(long sequence, float x, float y, float z) {
    if (stale(sequence)) return Adjustment.none();
    SentPose sent = findSent(sequence);
    // Marked resolved even when the pose is no longer held, so any reply at or below this sequence
    // is stale from now on.
    highestResolvedSequence = sequence;
    // Keeps the pose at the sequence itself: with poses 5, 6, 7 and a snapshot for 6 that was sent
    // at x 1.0 with authority 1.5, poses 6 and 7 remain and both shift by +0.5.
    pruneBefore(sequence);
    if (sent == null) return Adjustment.none();
    return translateFrom(sequence, sent, x, y, z, true);
  }

  Adjustment acceptCorrection(
      long sequence, float x, float y, float z, boolean hardReset) {
    if (hardReset) {
      // Unlike stale, a hard reset ignores the discarded watermark and accepts a sequence equal to
      // the highest resolved one.
      if (sequence < 0L || sequence < highestResolvedSequence) return Adjustment.none();
      return hardReset(sequence, x, y, z);
    }
    if (stale(sequence)) return Adjustment.none();

    SentPose sent = findSent(sequence);
    // Without the sent pose there is no base to diff against, so the authoritative position is
    // applied outright.
    if (sent == null) return hardReset(sequence, x, y, z);

    highestResolvedSequence = sequence;
    float deltaX = x - sent.x;
    float deltaY = y - sent.y;
    float deltaZ = z - sent.z;
    // A correction invalidates every pending prediction, so replies for any sequence sent so far
    // become stale.
    discardedThroughSequence = Math.max(discardedThroughSequence, highestSentSequence);
    sentPoses.clear();
    // Even when the delta is negligible the pending poses have already been dropped above.
    if (nearZero(deltaX) && nearZero(deltaY) && nearZero(deltaZ)) return Adjustment.none();
    return Adjustment.translate(deltaX, deltaY, deltaZ, x, y, z, true);
  }

  /** Drops every pending prediction sent so far. */
  void discardPrediction() {
    discardedThroughSequence = Math.max(discardedThroughSequence, highestSentSequence);
    sentPoses.clear();
  }

  private Adjustment translateFrom(
      long sequence, SentPose sent, float authorityX, float authorityY, float authorityZ,
      boolean validateCandidate) {
    float deltaX = authorityX - sent.x;
    float deltaY = authorityY - sent.y;
    float deltaZ = authorityZ - sent.z;
    // A matching snapshot changes nothing, not even the held poses.
    if (nearZero(deltaX) && nearZero(deltaY) && nearZero(deltaZ)) return Adjustment.none();
    rebaseFrom(sequence, deltaX, deltaY, deltaZ);
    return Adjustment.translate(
        deltaX, deltaY, deltaZ, authorityX, authorityY, authorityZ, validateCandidate);
  }

  private Adjustment hardReset(long sequence, float x, float y, float z) {
    highestResolvedSequence = Math.max(highestResolvedSequence, sequence);
    // Every pose sent so far counts as discarded, even though the reset sequence may be lower.
    discardedThroughSequence = Math.max(discardedThroughSequence, highestSentSequence);
    sentPoses.clear();
    return Adjustment.hardReset(x, y, z);
  }

  private boolean stale(long sequence) {
    return sequence < 0L || sequence <= highestResolvedSequence
        || sequence <= discardedThroughSequence;
  }

  private SentPose findSent(long sequence) {
    for (SentPose pose : sentPoses) {
      if (pose.sequence == sequence) return pose;
      // The ascending order lets the search stop at the first larger sequence.
      if (pose.sequence > sequence) return null;
    }
    return null;
  }

  private void pruneBefore(long sequence) {
    while (!sentPoses.isEmpty() && sentPoses.getFirst().sequence < sequence) sentPoses.removeFirst();
  }

  private void rebaseFrom(long sequence, float deltaX, float deltaY, float deltaZ) {
    for (SentPose pose : sentPoses) {
      // Only poses at or after the resolved sequence move; after pruneBefore every held pose
      // qualifies.
      if (pose.sequence < sequence) continue;
      pose.x += deltaX;
      pose.y += deltaY;
      pose.z += deltaZ;
    }
  }

  private static boolean nearZero(float value) {
    return Math.abs(value) <= POSITION_EPSILON;
  }

  private static final class SentPose {
    private final long sequence;
    private float x;
    private float y;
    private float z;

    private SentPose(long sequence, float x, float y, float z) {
      this.sequence = sequence;
      this.x = x;
      this.y = y;
      this.z = z;
    }
  }

  enum Mode {
    NONE,
    TRANSLATE,
    HARD_RESET
  }

  record Adjustment(
      Mode mode, float x, float y, float z, float authorityX, float authorityY, float authorityZ,
      boolean validateCandidate) {
    static Adjustment none() {
      return new Adjustment(Mode.NONE, 0f, 0f, 0f, 0f, 0f, 0f, false);
    }

    static Adjustment translate(
        float deltaX, float deltaY, float deltaZ, float authorityX, float authorityY,
        float authorityZ, boolean validateCandidate) {
      return new Adjustment(
          Mode.TRANSLATE, deltaX, deltaY, deltaZ, authorityX, authorityY, authorityZ,
          validateCandidate);
    }

    static Adjustment hardReset(float x, float y, float z) {
      // The position fills both the delta and the authority slots, and validation is off, so
      // resolveTranslatedCandidate returns it unchanged.
      return new Adjustment(Mode.HARD_RESET, x, y, z, x, y, z, false);
    }

    /** A translation that needs validation becomes a hard reset when the candidate is not clear. */
    Adjustment resolveTranslatedCandidate(boolean clear) {
      // The caller reports whether the translated candidate is clear; NONE, HARD_RESET and
      // unvalidated translations pass through as they are.
      if (mode == Mode.TRANSLATE && validateCandidate && !clear) {
        return hardReset(authorityX, authorityY, authorityZ);
      }
      return this;
    }
  }
}
