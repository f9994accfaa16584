/*
 * Turns the launcher's command-line arguments and JVM system properties into the app home, the log
 * file location and the request used to build the game command. parse reads java.class.path,
 * user.dir, java.home and os.name, separates launcher options from game arguments, then resolves
 * paths. The app home comes from --app-home, then the app-home property, then a lib folder on the
 * classpath, and finally the working directory. The log file defaults to logs/latest.log under the
 * app home.
 */
package com.elrolia.launcher;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;

final class LauncherOptions {

    private static final String APP_HOME_PROPERTY = "elrolia.launcher.appHome";
    private static final String LOG_FILE_PROPERTY = "elrolia.launcher.logFile";

    private final Path appHome;
    private final Path logFile;
    private final LauncherCommand.Request commandRequest;

    private LauncherOptions(Path appHome, Path logFile, LauncherCommand.Request commandRequest) {
        this.appHome = appHome;
        this.logFile = logFile;
        this.commandRequest = commandRequest;
    }

    static LauncherOptions parse(String[] arguments) {
        return parse(arguments, System.getProperties());
    }

    static LauncherOptions parse(String[] arguments, Properties properties) {
        Objects.requireNonNull(arguments, "arguments");
        Objects.requireNonNull(properties, "properties");

        String classpath = requireProperty(properties, "java.class.path");
        // A missing user.dir falls back to ".", which is made absolute against the process's
        // current directory.
        Path workingDirectory = Path.of(properties.getProperty("user.dir", ".")).toAbsolutePath().normalize();
        ParsedArguments parsedArguments = parseArguments(arguments);

        String configuredAppHome = parsedArguments.appHome();
        if (configuredAppHome == null || configuredAppHome.isBlank()) {
            configuredAppHome = properties.getProperty(APP_HOME_PROPERTY);
        }
        Path appHome = configuredAppHome == null || configuredAppHome.isBlank()
                ? inferAppHome(classpath, workingDirectory)
                : resolveAgainst(workingDirectory, configuredAppHome);

        String configuredLogFile = properties.getProperty(LOG_FILE_PROPERTY);
        // A relative log file property is resolved against the app home, not the working
        // directory. For example, "run.log" with app home /opt/game gives /opt/game/run.log.
        Path logFile = configuredLogFile == null || configuredLogFile.isBlank()
                ? appHome.resolve("logs").resolve("latest.log")
                : resolveAgainst(appHome, configuredLogFile);

        // Every string-valued property is copied, including defaults; non-string entries are
        // skipped. LauncherCommand.build later keeps only the forwarded client keys.
        Map<String, String> propertyMap = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            propertyMap.put(name, properties.getProperty(name));
        }

        LauncherCommand.Request commandRequest = new LauncherCommand.Request(
                Path.of(requireProperty(properties, "java.home")),
                appHome,
                classpath,
                propertyMap,
                parsedArguments.gameArguments(),
                properties.getProperty("os.name", ""));
        return new LauncherOptions(appHome, logFile.toAbsolutePath().normalize(), commandRequest);
    }

    Path appHome() {
        return appHome;
    }

    Path logFile() {
        return logFile;
    }

    LauncherCommand.Request commandRequest() {
        return commandRequest;
    }

    private static ParsedArguments parseArguments(String[] arguments) {
        String appHome = null;
        List<String> gameArguments = new ArrayList<>();
        boolean gameOnly = false;

        // A bare "--" ends launcher option parsing: it is not forwarded, and everything after it,
        // even --app-home, goes to the game. For example, [--app-home, /opt/g, -v, --,
        // --app-home=x] gives app home /opt/g and game arguments [-v, --app-home=x].
        for (int index = 0; index < arguments.length; index++) {
            String argument = Objects.requireNonNull(arguments[index], "argument");
            if (gameOnly) {
                gameArguments.add(argument);
                continue;
            }
            if ("--".equals(argument)) {
                gameOnly = true;
                continue;
            }
            if ("--app-home".equals(argument)) {
                // The spaced form and the "=" form both count toward the single allowed
                // --app-home.
                if (appHome != null) {
                    throw new IllegalArgumentException("--app-home may only be supplied once.");
                }
                index++;
                if (index >= arguments.length || arguments[index].isBlank()) {
                    throw new IllegalArgumentException("--app-home requires an installation folder.");
                }
                appHome = arguments[index];
                continue;
            }
            if (argument.startsWith("--app-home=")) {
                if (appHome != null) {
                    throw new IllegalArgumentException("--app-home may only be supplied once.");
                }
                appHome = argument.substring("--app-home=".length());
                if (appHome.isBlank()) {
                    throw new IllegalArgumentException("--app-home requires an installation folder.");
                }
                continue;
            }
            gameArguments.add(argument);
        }
        // Rejected here, before the app home or log file are resolved.
        LauncherCommand.rejectSensitiveArguments(gameArguments);
        return new ParsedArguments(appHome, List.copyOf(gameArguments));
    }

    /**
     * Returns the folder above the first classpath entry whose parent directory is named lib, in
     * any letter case; for example, /opt/game/lib/client.jar gives /opt/game. Relative entries are
     * resolved from the working directory, and when nothing matches, the working directory itself
     * is returned.
     */
    private static Path inferAppHome(String classpath, Path fallback) {
        String[] entries = classpath.split(Pattern.quote(File.pathSeparator), -1);
        for (String entry : entries) {
            if (entry.isBlank()) {
                continue;
            }
            Path entryPath = Path.of(entry);
            if (!entryPath.isAbsolute()) {
                entryPath = fallback.resolve(entryPath);
            }
            Path parent = entryPath.normalize().getParent();
            if (parent != null
                    && parent.getFileName() != null
                    && "lib".equalsIgnoreCase(parent.getFileName().toString())
                    && parent.getParent() != null) {
                return parent.getParent().toAbsolutePath().normalize();
            }
        }
        return fallback;
    }

    private static Path resolveAgainst(Path base, String value) {
        // Absolute values are kept as given, apart from normalization.
        Path path = Path.of(value);
        if (!path.isAbsolute()) {
            path = base.resolve(path);
        }
        return path.toAbsolutePath().normalize();
    }

    private static String requireProperty(Properties properties, String name) {
        String value = properties.getProperty(name);
        // A blank value counts as missing, so an empty java.home, for example, fails here with
        // that property's name in the message.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Required launcher property is missing: " + name);
        }
        return value;
    }

    private record ParsedArguments(String appHome, List<String> gameArguments) {
    }
}
