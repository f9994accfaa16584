/*
 * Walks LauncherState through its stages: STARTING, RUNNING and STOPPING, then a final SUCCEEDED,
 * FAILED or STOPPED. Each transition returns a Snapshot of the resulting stage. In the cases
 * shown, a final stage is left unchanged by later calls, and a stop request decides the outcome
 * over any later exit code or launch failure.
 */
package com.elrolia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LauncherStateTest {

    @Test
    void normalLaunchRunsAndSucceeds() {
        LauncherState state = new LauncherState();
        assertEquals(LauncherState.Stage.STARTING, state.snapshot().stage());
        assertEquals(LauncherState.Stage.RUNNING, state.markRunning().stage());
        // A window close minimizes only while the game process may still be alive; after the exit
        // it no longer does.
        assertTrue(state.shouldMinimizeOnWindowClose());
        assertEquals(LauncherState.Stage.SUCCEEDED, state.processExited(0).stage());
        assertFalse(state.shouldMinimizeOnWindowClose());
        // markRunning after the process has exited leaves SUCCEEDED in place.
        assertEquals(LauncherState.Stage.SUCCEEDED, state.markRunning().stage());
    }

    @Test
    void stopRequestOutranksLaterRunningExitCodeAndFailure() {
        LauncherState state = new LauncherState();
        LauncherState.Snapshot stopping = state.requestStop();
        assertEquals(LauncherState.Stage.STOPPING, stopping.stage());
        // canStop is false while STOPPING, so a second stop cannot be issued.
        assertFalse(stopping.canStop());
        // markRunning during STOPPING keeps the stage, and a window close still minimizes.
        assertEquals(LauncherState.Stage.STOPPING, state.markRunning().stage());
        assertTrue(state.shouldMinimizeOnWindowClose());
        // Exit code 3 follows a stop request, so the result is STOPPED rather than FAILED.
        assertEquals(LauncherState.Stage.STOPPED, state.processExited(3).stage());
        assertEquals(LauncherState.Stage.STOPPED, state.launchFailed().stage());
        assertTrue(state.isStopRequested());
    }

    @Test
    void failuresWithoutStopRequest() {
        LauncherState failedLaunch = new LauncherState();
        assertEquals(LauncherState.Stage.FAILED, failedLaunch.launchFailed().stage());
        // A stop requested after a failed launch leaves FAILED and is not recorded.
        assertEquals(LauncherState.Stage.FAILED, failedLaunch.requestStop().stage());
        assertFalse(failedLaunch.isStopRequested());

        LauncherState crashed = new LauncherState();
        crashed.markRunning();
        LauncherState.Snapshot exited = crashed.processExited(7);
        assertEquals(LauncherState.Stage.FAILED, exited.stage());
        // A nonzero exit with no stop request is FAILED, and the message includes the exit code.
        assertTrue(exited.message().contains("error 7"));
    }

    /** As the controller reads it: canStop shows "Stop game" or "Close", a window close minimizes while the game may live. */
    @Test
    void stopGameWhileRunningAndCloseAfterAnyExit() {
        LauncherState state = new LauncherState();
        // canStop is already true in STARTING, before the process is marked running.
        assertTrue(state.snapshot().canStop());
        assertTrue(state.shouldMinimizeOnWindowClose());
        assertTrue(state.markRunning().canStop());
        assertEquals(LauncherState.Stage.STOPPING, state.requestStop().stage());
        // Exiting with 143 after a stop yields canStop false, which shows Close instead of Stop
        // game.
        assertFalse(state.processExited(143).canStop());
        assertFalse(state.shouldMinimizeOnWindowClose());

        // Even a clean exit straight from STARTING ends the ability to stop.
        assertFalse(new LauncherState().processExited(0).canStop());
        LauncherState failed = new LauncherState();
        assertFalse(failed.launchFailed().canStop());
        assertFalse(failed.shouldMinimizeOnWindowClose());
    }
}
