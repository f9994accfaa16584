/*
 * Tracks the launcher's lifecycle as an immutable Snapshot of stage, display text and button
 * flags, shared between threads through synchronized methods on the instance. The state begins as
 * STARTING; markRunning moves it to RUNNING and requestStop moves it to STOPPING. launchFailed or
 * processExited then set a final stage. Once a stop has been requested, either ending is reported
 * as STOPPED rather than as success or failure.
 */
package com.elrolia.launcher;

final class LauncherState {

    enum Stage {
        STARTING,
        RUNNING,
        STOPPING,
        SUCCEEDED,
        STOPPED,
        FAILED
    }

    /**
     * busy is true for the two in-between stages, STARTING and STOPPING. canStop is true only
     * while STARTING or RUNNING, the same stages requestStop accepts.
     */
    record Snapshot(
            Stage stage,
            String headline,
            String message,
            boolean busy,
            boolean canStop) {

        static Snapshot starting() {
            return new Snapshot(
                    Stage.STARTING,
                    "Starting Voxel Slop…",
                    "Waking up the world and connecting to the server.",
                    true,
                    true);
        }

        static Snapshot running() {
            return new Snapshot(
                    Stage.RUNNING,
                    "Voxel Slop is running",
                    "This helper is safely keeping the game log. You can minimize it.",
                    false,
                    true);
        }

        static Snapshot stopping() {
            return new Snapshot(
                    Stage.STOPPING,
                    "Closing Voxel Slop…",
                    "Waiting for the game process to stop.",
                    true,
                    false);
        }

        static Snapshot succeeded() {
            return new Snapshot(
                    Stage.SUCCEEDED,
                    "Thanks for playing!",
                    "Voxel Slop closed normally.",
                    false,
                    false);
        }

        static Snapshot stopped() {
            return new Snapshot(
                    Stage.STOPPED,
                    "Voxel Slop stopped",
                    "The game was closed from its launcher.",
                    false,
                    false);
        }

        static Snapshot failed(String headline, String message) {
            return new Snapshot(Stage.FAILED, headline, message, false, false);
        }
    }

    private Snapshot snapshot = Snapshot.starting();
    private boolean stopRequested;

    synchronized Snapshot snapshot() {
        return snapshot;
    }

    synchronized Snapshot markRunning() {
        // Only from STARTING, so a late running signal cannot undo a stop in progress or a final
        // stage.
        if (snapshot.stage() == Stage.STARTING) {
            snapshot = Snapshot.running();
        }
        return snapshot;
    }

    synchronized Snapshot requestStop() {
        // In any other stage the call changes nothing and returns the current snapshot, so
        // repeated calls are harmless.
        if (snapshot.stage() == Stage.STARTING || snapshot.stage() == Stage.RUNNING) {
            stopRequested = true;
            snapshot = Snapshot.stopping();
        }
        return snapshot;
    }

    synchronized Snapshot launchFailed() {
        // This applies from any stage; if a stop was requested, a launch failure is shown as a
        // normal stop.
        snapshot = stopRequested
                ? Snapshot.stopped()
                : Snapshot.failed(
                        "Voxel Slop could not start.",
                        "Open details for the technical log, or reinstall the latest client and try again.");
        return snapshot;
    }

    /**
     * Checked in this order: a requested stop wins over any exit code, then 0 means success. Any
     * other code, for example 1, gives a failure reading "The game returned error 1."
     */
    synchronized Snapshot processExited(int exitCode) {
        if (stopRequested) {
            snapshot = Snapshot.stopped();
        } else if (exitCode == 0) {
            snapshot = Snapshot.succeeded();
        } else {
            snapshot = Snapshot.failed(
                    "Voxel Slop closed unexpectedly.",
                    "The game returned error "
                            + exitCode
                            + ". Open details below for help diagnosing it.");
        }
        return snapshot;
    }

    synchronized boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * True for exactly the three non-final stages, while the game is starting, running or
     * stopping.
     */
    synchronized boolean shouldMinimizeOnWindowClose() {
        return snapshot.stage() == Stage.STARTING
                || snapshot.stage() == Stage.RUNNING
                || snapshot.stage() == Stage.STOPPING;
    }
}
