/*
 * Starts the game as a child process from a small Swing window, saves the game's output to a log,
 * and shows the launch status until the game ends. main parses the options and hands off to
 * openLauncher on the event dispatch thread. openLauncher builds LauncherWindow, opens LauncherLog
 * with window.appendLog as its line sink, and wires the window's close box and button to
 * LauncherController. The controller runs launchAndWait on a worker pool, copies the game's two
 * output streams into the log, and moves a shared LauncherState whose snapshots the window
 * renders. closeWrapper is the one guarded path that closes the log, stops the workers and exits
 * the JVM.
 */
package com.elrolia.launcher;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;

/**
 * Swing window that starts the game process, shows its status and keeps its output.
 */
public final class WindowsClientLauncher {
    private WindowsClientLauncher() {
        // Utility class
    }

    /**
     * Options are parsed before any window exists, so a bad command line is reported through
     * showEarlyFailure and nothing else starts. Without a display, a sanitized line goes to stderr
     * instead of a window.
     */
    public static void main(String[] arguments) {
        LauncherOptions options;
        try {
            options = LauncherOptions.parse(arguments);
        } catch (RuntimeException exception) {
            showEarlyFailure(exception);
            return;
        }

        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(LauncherLogSanitizer.sanitize(
                "Voxel Slop needs a graphical Windows desktop to start."));
            return;
        }

        // Swing components must be built on the event dispatch thread; main returns at once, and
        // the Swing threads keep the JVM alive.
        SwingUtilities.invokeLater(() -> openLauncher(options));
    }

    /**
     * Runs on the event dispatch thread. The window is made visible before the log is opened so
     * that a log failure can still be shown in it. Because window::appendLog is the log's sink,
     * every logged line also appears in the details pane.
     */
    private static void openLauncher(LauncherOptions options) {
        useNativeLookAndFeel();
        LauncherWindow window = new LauncherWindow(options.logFile());
        window.setVisible(true);

        final LauncherLog log;
        try {
            log = LauncherLog.open(options.logFile(), window::appendLog);
        } catch (IOException logFailure) {
            window.present(LauncherState.Snapshot.failed(
                "Voxel Slop could not create its log.",
                "Check that your Windows account can write to "
                    + options.logFile().getParent() + "."));
            window.appendLog(LauncherLogSanitizer.sanitize(
                logFailure.getClass().getSimpleName() + ": "
                    + Objects.toString(logFailure.getMessage(), "")));
            // No controller exists on this path, so both the close box and the button dispose the
            // window and exit with status 2, which sets a log-creation failure apart from the
            // normal exit code 0.
            window.setWindowCloseAction(() -> {
                window.dispose();
                System.exit(2);
            });
            window.setPrimaryAction(() -> {
                window.dispose();
                System.exit(2);
            });
            window.restoreAndFocus();
            return;
        }

        // System::exit becomes the controller's exitAction, so the last step of closeWrapper ends
        // the JVM with the given code.
        LauncherController controller = new LauncherController(
            options, window, log, System::exit);
        // Both actions are wired before start, so a click after the first snapshot reaches the
        // controller and not the window's no-op defaults.
        window.setWindowCloseAction(controller::handleWindowClose);
        window.setPrimaryAction(controller::handlePrimaryAction);
        controller.start();
    }

    /**
     * A failure to load the platform look and feel leaves Swing's default in place.
     */
    private static void useNativeLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ReflectiveOperationException | UnsupportedLookAndFeelException ignored) {
            // The default Swing look and feel is still a usable fallback.
        }
    }

    /**
     * Builds the error text from the sanitized exception message, or a fixed fallback when the
     * message is null. Without a display it is printed to stderr; otherwise a modal error dialog
     * is queued on the event dispatch thread.
     */
    private static void showEarlyFailure(RuntimeException exception) {
        String message = "Voxel Slop could not prepare its launcher.\n\n"
            + LauncherLogSanitizer.sanitize(
                Objects.toString(exception.getMessage(), "Unknown launcher error"))
            + "\n\nPlease reinstall the latest Voxel Slop client.";
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(message);
            return;
        }
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
            null, message, "Voxel Slop", JOptionPane.ERROR_MESSAGE));
    }

    /**
     * Owns the game process from start to exit. Its handlers run on the event dispatch thread,
     * while launch, output copying and timed tasks run on the worker pool, so the process
     * reference is volatile and the closed flag is atomic.
     */
    private static final class LauncherController {
        /**
         * A game still alive 1200 ms after start is marked RUNNING. A game that exits sooner goes
         * straight to exit handling.
         */
        private static final Duration RUNNING_CONFIRMATION_DELAY = Duration.ofMillis(1_200L);
        /**
         * Time the stop path waits after a normal destroy before it forces termination.
         */
        private static final Duration GRACEFUL_STOP_WAIT = Duration.ofSeconds(4L);
        /**
         * How long a SUCCEEDED or STOPPED status stays on screen before the launcher closes
         * itself.
         */
        private static final Duration SUCCESS_DISPLAY_TIME = Duration.ofMillis(900L);

        private final LauncherOptions options;
        private final LauncherWindow window;
        private final LauncherLog log;
        private final IntConsumer exitAction;
        private final LauncherState state = new LauncherState();
        /**
         * The launch task and the two output copiers each hold a thread for as long as the game
         * runs. That leaves one of the four threads for the running check, stop requests and the
         * delayed close.
         */
        private final ScheduledExecutorService workers =
            Executors.newScheduledThreadPool(4, new LauncherThreadFactory());
        /**
         * Set once by closeWrapper. Launch and read errors that arrive after that are no longer
         * reported.
         */
        private final AtomicBoolean closed = new AtomicBoolean();
        /**
         * Destroys a live game if the JVM shuts down without going through closeWrapper.
         * closeWrapper deregisters it.
         */
        private final Thread shutdownHook;
        /**
         * Null before the process starts and after it exits. The launch thread writes it; the stop
         * path, the running check and the shutdown hook read it.
         */
        private volatile Process gameProcess;

        /**
         * The shutdown hook is registered here, so from construction on, JVM shutdown tries to end
         * a live game.
         */
        LauncherController(LauncherOptions options, LauncherWindow window,
                           LauncherLog log, IntConsumer exitAction) {
            this.options = Objects.requireNonNull(options, "options");
            this.window = Objects.requireNonNull(window, "window");
            this.log = Objects.requireNonNull(log, "log");
            this.exitAction = Objects.requireNonNull(exitAction, "exitAction");
            this.shutdownHook = new Thread(
                this::terminateForWrapperShutdown, "voxel-slop-launcher-shutdown");
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }

        /**
         * Presents the initial snapshot and logs the log path. The launch then runs on a worker,
         * because it blocks in waitFor for the game's whole lifetime and must not hold the event
         * dispatch thread.
         */
        void start() {
            window.present(state.snapshot());
            log.write("launcher", "Voxel Slop launcher started.");
            log.write("launcher", "Game output is being saved to " + log.path());
            workers.execute(this::launchAndWait);
        }

        /**
         * LauncherState decides whether the close box only minimizes, in which case the game keeps
         * running, or closes the launcher with code 0.
         */
        void handleWindowClose() {
            if (state.shouldMinimizeOnWindowClose()) {
                window.minimize();
            } else {
                closeWrapper(0);
            }
        }

        /**
         * When the snapshot cannot stop, present has labelled the button Close, so a click closes
         * the launcher. The exception is STOPPING, where the click is ignored. Otherwise the
         * player must confirm first. requestStop returns the STOPPING snapshot, which is shown at
         * once, and termination runs on a worker because it can wait up to 4 s. The exit is then
         * reported through launchAndWait's waitFor.
         */
        void handlePrimaryAction() {
            LauncherState.Snapshot current = state.snapshot();
            if (!current.canStop()) {
                if (current.stage() != LauncherState.Stage.STOPPING) {
                    closeWrapper(0);
                }
                return;
            }
            if (!window.confirmStopGame()) {
                return;
            }
            LauncherState.Snapshot stopping = state.requestStop();
            window.present(stopping);
            log.write("launcher", "The player asked the launcher to stop the game.");
            workers.execute(this::terminateGameProcess);
        }

        /**
         * Runs on a worker from launch to exit. It checks the runtime and the install folder,
         * starts the process, starts both output copiers, and schedules the running check. It then
         * waits for exit, drains the output and reports the result. Any failure destroys whatever
         * process was started. The failure is shown only while the launcher is open. For example,
         * closeWrapper's shutdownNow interrupts waitFor, but closed is already true, so no failure
         * appears.
         */
        private void launchAndWait() {
            Process process = null;
            try {
                List<String> command = LauncherCommand.build(options.commandRequest());
                // The first command element is the Java executable. Checking it here gives a
                // readable message instead of the error ProcessBuilder.start would raise.
                Path executable = Path.of(command.getFirst());
                if (!Files.isRegularFile(executable)) {
                    throw new IOException("The bundled Java runtime is missing: " + executable);
                }
                if (!Files.isDirectory(options.appHome())) {
                    throw new IOException(
                        "The Voxel Slop installation folder is missing: " + options.appHome());
                }

                // The install folder is the working directory. Standard error stays separate, so
                // its lines are tagged game/error in the log.
                ProcessBuilder processBuilder = new ProcessBuilder(command)
                    .directory(options.appHome().toFile())
                    .redirectErrorStream(false);
                // The child inherits this environment minus whatever LauncherCommand removes, and
                // JAVA_HOME is set to the request's javaHome.
                LauncherCommand.removeSensitiveEnvironment(processBuilder.environment());
                processBuilder.environment().put(
                    "JAVA_HOME", options.commandRequest().javaHome().toString());

                process = processBuilder.start();
                // Published before anything else happens, so a stop request or the shutdown hook
                // can reach the process from this point on.
                gameProcess = process;
                // Closing the game's standard input means a read from it ends at end-of-stream
                // instead of blocking on a pipe that nothing writes.
                process.getOutputStream().close();
                log.write("launcher", "Game process started.");

                // process is assigned inside the try, so the lambdas need this effectively final
                // copy.
                Process launchedProcess = process;
                Future<?> standardOutput = workers.submit(
                    () -> copyOutput(launchedProcess.getInputStream(), "game"));
                Future<?> standardError = workers.submit(
                    () -> copyOutput(launchedProcess.getErrorStream(), "game/error"));
                workers.schedule(() -> markRunningIfAlive(launchedProcess),
                    RUNNING_CONFIRMATION_DELAY.toMillis(), TimeUnit.MILLISECONDS);

                // A stop requested before gameProcess was set found null in terminateGameProcess
                // and did nothing. This check ends the game for such a request.
                if (state.isStopRequested()) {
                    terminateGameProcess();
                }

                // After exit, each output stream gets up to 2 s to drain, so the last game lines
                // are logged before the exit is reported.
                int exitCode = process.waitFor();
                awaitOutput(standardOutput);
                awaitOutput(standardError);
                // Cleared before the exit is handled, so the stop path and the shutdown hook no
                // longer see a process.
                gameProcess = null;
                handleProcessExit(exitCode);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag that waitFor cleared when it threw.
                Thread.currentThread().interrupt();
                terminateFailedLaunch(process);
                gameProcess = null;
                if (!closed.get()) {
                    showLaunchFailure(exception);
                }
            } catch (Exception exception) {
                terminateFailedLaunch(process);
                gameProcess = null;
                if (!closed.get()) {
                    showLaunchFailure(exception);
                }
            }
        }

        /**
         * The identity check applies the delayed update only to the process it was scheduled for
         * and only while that process is current. It is skipped if the game has already exited
         * (gameProcess is null) or a stop was requested. The snapshot is taken on the worker and
         * shown on the event dispatch thread.
         */
        private void markRunningIfAlive(Process expectedProcess) {
            if (gameProcess == expectedProcess && expectedProcess.isAlive()
                && !state.isStopRequested()) {
                LauncherState.Snapshot running = state.markRunning();
                SwingUtilities.invokeLater(() -> window.present(running));
            }
        }

        /**
         * LauncherState turns the exit code into the final snapshot. FAILED brings the window
         * forward with a beep. SUCCEEDED or STOPPED closes the launcher with code 0 after 900 ms.
         * Any other stage leaves the window open.
         */
        private void handleProcessExit(int exitCode) {
            LauncherState.Snapshot completed = state.processExited(exitCode);
            log.write("launcher", "Game process exited with code " + exitCode + ".");
            SwingUtilities.invokeLater(() -> {
                window.present(completed);
                if (completed.stage() == LauncherState.Stage.FAILED) {
                    window.restoreAndFocus();
                }
            });
            if (completed.stage() == LauncherState.Stage.SUCCEEDED
                || completed.stage() == LauncherState.Stage.STOPPED) {
                workers.schedule(() -> closeWrapper(0),
                    SUCCESS_DISPLAY_TIME.toMillis(), TimeUnit.MILLISECONDS);
            }
        }

        /**
         * Logs the throwable with its trace and moves the state to failed. The window is restored
         * and focused so the player sees the error, and it stays open until the player closes it.
         */
        private void showLaunchFailure(Throwable throwable) {
            log.write("launcher/error", throwable);
            LauncherState.Snapshot failed = state.launchFailed();
            SwingUtilities.invokeLater(() -> {
                window.present(failed);
                window.restoreAndFocus();
            });
        }

        /**
         * Logs each UTF-8 line until end-of-stream, which comes when the game closes the stream or
         * exits. Errors after closeWrapper are not logged, because closeWrapper has already closed
         * the log.
         */
        private void copyOutput(InputStream inputStream, String source) {
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.write(source, line);
                }
            } catch (IOException exception) {
                if (!closed.get()) {
                    log.write(source, exception);
                }
            }
        }

        /**
         * Waits at most 2 s for a copier. On timeout the copier is cancelled with an interrupt and
         * a note is logged. If the copier itself threw, its cause is logged. An interrupt
         * propagates to launchAndWait's handler.
         */
        private void awaitOutput(Future<?> outputTask) throws InterruptedException {
            try {
                outputTask.get(2L, TimeUnit.SECONDS);
            } catch (TimeoutException exception) {
                outputTask.cancel(true);
                log.write("launcher", "A game output stream took too long to close.");
            } catch (ExecutionException exception) {
                log.write("launcher/error", exception.getCause());
            }
        }

        /**
         * Reads the volatile field once, so a concurrent clear cannot change the process between
         * the check and use. A graceful destroy gets 4 s before the process is forced. An
         * interrupt during the wait forces it at once.
         */
        private void terminateGameProcess() {
            Process process = gameProcess;
            if (process == null || !process.isAlive()) {
                return;
            }
            process.destroy();
            try {
                if (!process.waitFor(GRACEFUL_STOP_WAIT.toMillis(), TimeUnit.MILLISECONDS)) {
                    log.write("launcher", "Game did not close in time; completing shutdown.");
                    process.destroyForcibly();
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                process.destroyForcibly();
            }
        }

        /**
         * Takes the local process, because a failure can occur before gameProcess is set or after
         * it is cleared. The grace period is only 1 s.
         */
        private void terminateFailedLaunch(Process process) {
            if (process == null || !process.isAlive()) {
                return;
            }
            process.destroy();
            try {
                if (!process.waitFor(1L, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                process.destroyForcibly();
            }
        }

        /**
         * Runs inside the JVM shutdown hook. The 1 s grace keeps shutdown short before the process
         * is forced.
         */
        private void terminateForWrapperShutdown() {
            Process process = gameProcess;
            if (process == null || !process.isAlive()) {
                return;
            }
            process.destroy();
            try {
                if (!process.waitFor(1L, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                process.destroyForcibly();
            }
        }

        /**
         * compareAndSet makes this one-shot, so the delayed close after exit and a player click
         * cannot both run it. The log is closed before the hook is removed and the workers are
         * stopped. removeShutdownHook throws IllegalStateException once shutdown has begun, which
         * is ignored. shutdownNow interrupts any running worker. The window is disposed on the
         * event dispatch thread, and exitAction runs last.
         */
        private void closeWrapper(int exitCode) {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            log.write("launcher", "Launcher closed.");
            log.close();
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException ignored) {
                // The JVM is already shutting down.
            }
            workers.shutdownNow();
            SwingUtilities.invokeLater(window::dispose);
            exitAction.accept(exitCode);
        }
    }

    /**
     * The launcher frame has a header, a status panel, a hidden details log and a button row.
     * present, appendLog and restoreAndFocus can be called from any thread, because each re-posts
     * itself to the event dispatch thread.
     */
    private static final class LauncherWindow extends JFrame {
        private static final Color BACKGROUND = new Color(0x171816);
        private static final Color PANEL = new Color(0x22241F);
        private static final Color BORDER = new Color(0x464A3E);
        private static final Color TEXT = new Color(0xF2EBDD);
        private static final Color MUTED_TEXT = new Color(0xB8B2A8);
        private static final Color GREEN = new Color(0x72B543);
        private static final Color AMBER = new Color(0xD6A044);
        private static final Color RED = new Color(0xD05A4E);
        /**
         * Cap on the details pane text. For example, a document length of 240,050 removes the
         * oldest 50 characters.
         */
        private static final int MAX_VISIBLE_LOG_CHARACTERS = 240_000;

        private final Path logFile;
        private final StatusDot statusDot = new StatusDot();
        private final JLabel headline = new JLabel();
        private final JLabel message = new JLabel();
        private final JProgressBar progress = new JProgressBar();
        private final JTextArea detailsText = new JTextArea();
        private final JPanel detailsPanel = new JPanel(new BorderLayout(0, 8));
        private final JButton detailsButton = new JButton("Show details");
        private final JButton primaryButton = new JButton("Stop game");

        /**
         * No-op placeholders until openLauncher supplies real actions.
         */
        private Runnable windowCloseAction = () -> {};
        private Runnable primaryAction = () -> {};
        private boolean detailsVisible;

        /**
         * DO_NOTHING_ON_CLOSE makes the close box only run windowCloseAction, so the controller
         * can minimize instead of closing. setLocationRelativeTo(null) after pack centers the
         * window on screen.
         */
        LauncherWindow(Path logFile) {
            super("Voxel Slop");
            this.logFile = logFile;
            setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            setMinimumSize(new Dimension(560, 258));
            setPreferredSize(new Dimension(600, 280));
            setLocationByPlatform(true);
            setContentPane(buildContent());
            configureIcon();
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent event) {
                    windowCloseAction.run();
                }
            });
            pack();
            setLocationRelativeTo(null);
        }

        void setWindowCloseAction(Runnable action) {
            this.windowCloseAction = Objects.requireNonNull(action, "action");
        }

        void setPrimaryAction(Runnable action) {
            this.primaryAction = Objects.requireNonNull(action, "action");
        }

        /**
         * Rebuilds the status area from one snapshot. The message is HTML-escaped, so characters
         * such as < in state text show literally. FAILED adds a small line with the log path. The
         * progress bar shows only while busy. The button shows Stop game when stopping is
         * possible, a disabled Stopping… during STOPPING, and Close otherwise.
         */
        void present(LauncherState.Snapshot snapshot) {
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(() -> present(snapshot));
                return;
            }
            headline.setText(snapshot.headline());
            String statusMessage = escapeHtml(snapshot.message());
            if (snapshot.stage() == LauncherState.Stage.FAILED) {
                statusMessage += "<br><span style='font-size:9px'>Technical log: "
                    + escapeHtml(logFile.toString()) + "</span>";
            }
            message.setText("<html>" + statusMessage + "</html>");

            progress.setIndeterminate(snapshot.busy());
            progress.setVisible(snapshot.busy());
            statusDot.setColor(statusColor(snapshot.stage()));

            if (snapshot.canStop()) {
                primaryButton.setText("Stop game");
                primaryButton.setEnabled(true);
            } else if (snapshot.stage() == LauncherState.Stage.STOPPING) {
                primaryButton.setText("Stopping…");
                primaryButton.setEnabled(false);
            } else {
                primaryButton.setText("Close");
                primaryButton.setEnabled(true);
            }
        }

        /**
         * Appends one line plus the platform line separator, then trims from the front to keep at
         * most 240,000 characters. If the removal fails, the text is replaced by a trim notice.
         */
        void appendLog(String line) {
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(() -> appendLog(line));
                return;
            }
            detailsText.append(line);
            detailsText.append(System.lineSeparator());
            int excess = detailsText.getDocument().getLength() - MAX_VISIBLE_LOG_CHARACTERS;
            if (excess > 0) {
                try {
                    detailsText.getDocument().remove(0, excess);
                } catch (BadLocationException exception) {
                    detailsText.setText("[Older launcher output was trimmed.]"
                        + System.lineSeparator());
                }
            }
            // Moving the caret to the end keeps the pane scrolled to the newest line.
            detailsText.setCaretPosition(detailsText.getDocument().getLength());
        }

        /**
         * Modal. Only an explicit Yes returns true; No or closing the dialog returns false.
         */
        boolean confirmStopGame() {
            return JOptionPane.showConfirmDialog(this,
                "Stop Voxel Slop now?\nUnsaved client-side settings may be lost.",
                "Stop Voxel Slop", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
        }

        void minimize() {
            setState(Frame.ICONIFIED);
        }

        /**
         * Shows the window, restores it from the taskbar, raises it, requests focus and beeps to
         * get the player's attention.
         */
        void restoreAndFocus() {
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(this::restoreAndFocus);
                return;
            }
            setVisible(true);
            setState(Frame.NORMAL);
            toFront();
            requestFocus();
            Toolkit.getDefaultToolkit().beep();
        }

        /**
         * Header at the top, status and details in the center, buttons at the bottom, on the dark
         * background with fixed margins.
         */
        private JPanel buildContent() {
            JPanel root = new JPanel(new BorderLayout(0, 14));
            root.setBackground(BACKGROUND);
            root.setBorder(new EmptyBorder(18, 20, 16, 20));

            root.add(buildHeader(), BorderLayout.NORTH);
            root.add(buildCenter(), BorderLayout.CENTER);
            root.add(buildButtons(), BorderLayout.SOUTH);
            return root;
        }

        /**
         * The icon is scaled to 54 px inside a 58 px label. The title and subtitle are centered
         * vertically between two glues.
         */
        private JPanel buildHeader() {
            JPanel header = new JPanel(new BorderLayout(14, 0));
            header.setOpaque(false);

            Image iconImage = loadIconImage();
            Image displayImage = iconImage.getScaledInstance(54, 54, Image.SCALE_AREA_AVERAGING);
            JLabel icon = new JLabel(new ImageIcon(displayImage));
            icon.setPreferredSize(new Dimension(58, 58));
            header.add(icon, BorderLayout.WEST);

            JPanel labels = new JPanel();
            labels.setOpaque(false);
            labels.setLayout(new BoxLayout(labels, BoxLayout.Y_AXIS));
            JLabel title = new JLabel("Voxel Slop");
            title.setForeground(TEXT);
            title.setFont(title.getFont().deriveFont(Font.BOLD, 24f));
            JLabel publisher = new JLabel("Published by publisher.example");
            publisher.setForeground(MUTED_TEXT);
            publisher.setFont(publisher.getFont().deriveFont(12f));
            labels.add(Box.createVerticalGlue());
            labels.add(title);
            labels.add(Box.createVerticalStrut(3));
            labels.add(publisher);
            labels.add(Box.createVerticalGlue());
            header.add(labels, BorderLayout.CENTER);
            return header;
        }

        /**
         * Lays out the shared field components so that present and appendLog can update them
         * later. The details panel starts hidden and is shown only by toggleDetails.
         */
        private JPanel buildCenter() {
            JPanel container = new JPanel(new BorderLayout(0, 10));
            container.setOpaque(false);

            JPanel statusPanel = new JPanel(new BorderLayout(12, 0));
            statusPanel.setBackground(PANEL);
            statusPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER),
                new EmptyBorder(13, 14, 13, 14)));
            statusPanel.add(statusDot, BorderLayout.WEST);

            JPanel statusLabels = new JPanel();
            statusLabels.setOpaque(false);
            statusLabels.setLayout(new BoxLayout(statusLabels, BoxLayout.Y_AXIS));
            headline.setForeground(TEXT);
            headline.setFont(headline.getFont().deriveFont(Font.BOLD, 15f));
            message.setForeground(MUTED_TEXT);
            message.setFont(message.getFont().deriveFont(12f));
            statusLabels.add(headline);
            statusLabels.add(Box.createVerticalStrut(4));
            statusLabels.add(message);
            statusPanel.add(statusLabels, BorderLayout.CENTER);

            progress.setIndeterminate(true);
            progress.setBorderPainted(false);
            progress.setPreferredSize(new Dimension(86, 6));
            statusPanel.add(progress, BorderLayout.SOUTH);

            container.add(statusPanel, BorderLayout.NORTH);

            detailsPanel.setOpaque(false);
            detailsText.setEditable(false);
            detailsText.setLineWrap(false);
            detailsText.setBackground(new Color(0x10110F));
            detailsText.setForeground(new Color(0xD6D8D0));
            detailsText.setCaretColor(TEXT);
            detailsText.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
            detailsText.setBorder(new EmptyBorder(8, 8, 8, 8));
            JScrollPane scroll = new JScrollPane(detailsText);
            scroll.setBorder(BorderFactory.createLineBorder(BORDER));
            scroll.setPreferredSize(new Dimension(540, 190));
            detailsPanel.add(scroll, BorderLayout.CENTER);
            // The path is escaped because it goes inside HTML. The tooltip carries the raw path.
            JLabel logPath = new JLabel("<html>Latest log: "
                + escapeHtml(logFile.toString()) + "</html>");
            logPath.setForeground(MUTED_TEXT);
            logPath.setFont(logPath.getFont().deriveFont(10f));
            logPath.setToolTipText(logFile.toString());
            detailsPanel.add(logPath, BorderLayout.SOUTH);
            detailsPanel.setVisible(false);
            container.add(detailsPanel, BorderLayout.CENTER);
            return container;
        }

        /**
         * The primary button's listener reads the primaryAction field on every click, so
         * setPrimaryAction takes effect without registering the listener again.
         */
        private JPanel buildButtons() {
            JPanel buttons = new JPanel(new BorderLayout(10, 0));
            buttons.setOpaque(false);

            JPanel leftButtons = new JPanel();
            leftButtons.setOpaque(false);
            leftButtons.setLayout(new BoxLayout(leftButtons, BoxLayout.X_AXIS));
            styleSecondaryButton(detailsButton);
            detailsButton.addActionListener(event -> toggleDetails());
            JButton openLogButton = new JButton("Open log folder");
            styleSecondaryButton(openLogButton);
            openLogButton.addActionListener(event -> openLogFolder());
            leftButtons.add(detailsButton);
            leftButtons.add(Box.createHorizontalStrut(8));
            leftButtons.add(openLogButton);
            buttons.add(leftButtons, BorderLayout.WEST);

            primaryButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            primaryButton.addActionListener(event -> primaryAction.run());
            buttons.add(primaryButton, BorderLayout.EAST);
            return buttons;
        }

        /**
         * Flips the details pane, relabels its button and resizes the frame: 680 x 500 with
         * details, 600 x 280 without.
         */
        private void toggleDetails() {
            detailsVisible = !detailsVisible;
            detailsPanel.setVisible(detailsVisible);
            detailsButton.setText(detailsVisible ? "Hide details" : "Show details");
            setPreferredSize(detailsVisible ? new Dimension(680, 500) : new Dimension(600, 280));
            pack();
        }

        /**
         * Creates the log folder if missing and asks the desktop to open it. If there is no parent
         * folder, or opening is unsupported or fails, the code reaches the throw or catch and
         * shows the log path in a dialog instead.
         */
        private void openLogFolder() {
            try {
                Path directory = logFile.getParent();
                if (directory != null) {
                    Files.createDirectories(directory);
                    if (Desktop.isDesktopSupported()
                        && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                        Desktop.getDesktop().open(directory.toFile());
                        return;
                    }
                }
                throw new IOException("Windows could not open the log folder.");
            } catch (IOException | UnsupportedOperationException exception) {
                JOptionPane.showMessageDialog(this,
                    "The log is saved at:\n" + logFile,
                    "Voxel Slop log", JOptionPane.INFORMATION_MESSAGE);
            }
        }

        /**
         * Supplies the full image plus 32 and 16 px copies, so the platform can pick a size for
         * the title bar and taskbar.
         */
        private void configureIcon() {
            Image image = loadIconImage();
            setIconImages(List.of(
                image,
                image.getScaledInstance(32, 32, Image.SCALE_AREA_AVERAGING),
                image.getScaledInstance(16, 16, Image.SCALE_AREA_AVERAGING)));
        }

        /**
         * ImageIcon loads the image before returning and reports non-positive sizes when it cannot
         * decode the resource. In that case, or when the resource is absent, the drawn fallback is
         * used.
         */
        private static Image loadIconImage() {
            URL resource = WindowsClientLauncher.class.getResource("/launcher/voxel-slop-icon.png");
            if (resource != null) {
                ImageIcon icon = new ImageIcon(resource);
                if (icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
                    return icon.getImage();
                }
            }
            return createFallbackIcon();
        }

        /**
         * Draws a 64 x 64 icon of nested squares with a two-letter mark. The graphics context is
         * always disposed.
         */
        private static BufferedImage createFallbackIcon() {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            try {
                graphics.setColor(new Color(0x20221E));
                graphics.fillRect(0, 0, 64, 64);
                graphics.setColor(new Color(0x608C3A));
                graphics.fillRect(6, 6, 52, 52);
                graphics.setColor(new Color(0x85B957));
                graphics.fillRect(12, 12, 40, 40);
                graphics.setColor(new Color(0xF4EADC));
                graphics.setFont(new Font("SansSerif", Font.BOLD, 24));
                graphics.drawString("VS", 14, 41);
            } finally {
                graphics.dispose();
            }
            return image;
        }

        /**
         * Secondary buttons use a hand cursor and do not take keyboard focus.
         */
        private static void styleSecondaryButton(JButton button) {
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            button.setFocusable(false);
        }

        /**
         * The switch expression must cover every Stage, so adding a stage without a color fails to
         * compile.
         */
        private static Color statusColor(LauncherState.Stage stage) {
            return switch (stage) {
                case STARTING, STOPPING -> AMBER;
                case RUNNING, SUCCEEDED -> GREEN;
                case STOPPED -> MUTED_TEXT;
                case FAILED -> RED;
            };
        }

        /**
         * & is replaced first, so the entities made by the later replacements are not escaped
         * again. For example, "<" becomes "&lt;", not "&amp;lt;".
         */
        private static String escapeHtml(String value) {
            return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
        }
    }

    /**
     * A fixed 26 px indicator that present recolors to match the launcher stage.
     */
    private static final class StatusDot extends JComponent {
        private Color color = LauncherWindow.AMBER;

        StatusDot() {
            setPreferredSize(new Dimension(26, 26));
            setMinimumSize(new Dimension(26, 26));
        }

        /**
         * Rejects null and repaints immediately with the new color.
         */
        void setColor(Color color) {
            this.color = Objects.requireNonNull(color, "color");
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            // Paints on a copy of the graphics context, so the hint and stroke changes do not
            // reach other painting. It draws a translucent 24 px halo (alpha 55 of 255), a solid
            // 14 px core and a brighter outline.
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            try {
                graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
                graphics2D.setColor(new Color(color.getRed(), color.getGreen(),
                    color.getBlue(), 55));
                graphics2D.fillOval(1, 1, 24, 24);
                graphics2D.setColor(color);
                graphics2D.fillOval(6, 6, 14, 14);
                graphics2D.setStroke(new BasicStroke(1.5f));
                graphics2D.setColor(color.brighter());
                graphics2D.drawOval(6, 6, 14, 14);
            } finally {
                graphics2D.dispose();
            }
        }
    }

    /**
     * Synchronized so that concurrent thread creation still yields unique numbered names. The
     * threads are daemons, so they never keep the JVM alive on their own.
     */
    private static final class LauncherThreadFactory implements ThreadFactory {
        private int nextId;

        @Override
        public synchronized Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "voxel-slop-launcher-worker-" + ++nextId);
            thread.setDaemon(true);
            return thread;
        }
    }
}
