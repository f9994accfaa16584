package com.elrolia.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elrolia.engine.LocalPlayerPoseReconciler.Adjustment;
import com.elrolia.engine.LocalPlayerPoseReconciler.Mode;
import org.junit.jupiter.api.Test;

/** How VoxelGame moves its predicted player when the server's view of a sent pose differs. */
class LocalPlayerPoseReconcilerTest {
    private final LocalPlayerPoseReconciler poses = new LocalPlayerPoseReconciler();

    private void walk(long fromSequence, long toSequence) {
        for (long sequence = fromSequence; sequence <= toSequence; sequence++) {
            poses.recordSent(sequence, sequence, 10f, 0f);
        }
    }

    @Test
    void serverPosesShiftThePredictionOnceAndCorrectionsDropIt() {
        poses.reset(0L, 0f, 10f, 0f);
        walk(1L, 3L);
        assertEquals(Mode.NONE, poses.acceptSelfSnapshot(1L, 1f, 10f, 0f).mode(), "the server agrees");

        // The server stopped pose 2 half a block short: the camera moves back by the difference once.
        Adjustment shift = poses.acceptSelfSnapshot(2L, 1.5f, 10f, 0f);
        assertEquals(Mode.TRANSLATE, shift.mode());
        assertEquals(-0.5f, shift.x());
        assertEquals(0f, shift.y());
        assertEquals(Mode.NONE, poses.acceptSelfSnapshot(2L, 1.5f, 10f, 0f).mode(), "a repeated snapshot is stale");
        assertEquals(Mode.NONE, poses.acceptSelfSnapshot(3L, 2.5f, 10f, 0f).mode(), "later poses were shifted too");
        // A shift into blocks becomes a snap to the server's position.
        assertEquals(new Adjustment(Mode.HARD_RESET, 1.5f, 10f, 0f, 1.5f, 10f, 0f, false),
                shift.resolveTranslatedCandidate(false));

        walk(4L, 6L);
        Adjustment correction = poses.acceptCorrection(5L, 5f, 12f, 0f, false);
        assertEquals(Mode.TRANSLATE, correction.mode());
        assertEquals(2f, correction.y());
        assertEquals(Mode.NONE, poses.acceptSelfSnapshot(6L, 9f, 9f, 9f).mode(),
                "predictions after a correction are dropped");
        assertEquals(Mode.NONE, poses.acceptCorrection(4L, 0f, 0f, 0f, false).mode(), "an older correction is ignored");

        // A correction for a pose the client never sent, or a hard reset, snaps to the server's position.
        assertEquals(Mode.HARD_RESET, poses.acceptCorrection(9L, 7f, 10f, 0f, false).mode());
        assertEquals(new Adjustment(Mode.HARD_RESET, 0f, 20f, 0f, 0f, 20f, 0f, false),
                poses.acceptCorrection(9L, 0f, 20f, 0f, true));
    }
}
