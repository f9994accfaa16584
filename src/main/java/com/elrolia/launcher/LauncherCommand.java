/*
 * Builds the command line that starts the game in a child Java process, and screens what goes into
 * it. build checks the game arguments first. It then appends the child java executable, fixed JVM
 * flags, a sorted subset of system properties, an absolute classpath, the main class and the game
 * arguments, and returns an unmodifiable list. Request holds these inputs as immutable copies.
 * removeSensitiveEnvironment is a separate step that strips credential-like and JVM-option
 * variables from a mutable environment map.
 */
package com.elrolia.launcher;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

final class LauncherCommand {

    static final String GAME_MAIN_CLASS = "com.elrolia.Main";

    /**
     * Only these keys become -D flags in the child command; every other property of the parent JVM
     * is left out.
     */
    private static final Set<String> FORWARDED_SYSTEM_PROPERTIES = Set.of(
            "elrolia.client.host",
            "elrolia.client.port",
            "elrolia.client.transport",
            "elrolia.client.expectedTlsHost");

    /**
     * Lowercase substrings, each matched anywhere inside a lowercased game argument; one match
     * rejects the whole launch.
     */
    private static final List<String> SENSITIVE_ARGUMENT_MARKERS = List.of(
            "password",
            "passwd",
            "pwd",
            "credential",
            "secret",
            "token",
            "authorization",
            "cookie",
            "api-key",
            "api_key",
            "apikey");

    private LauncherCommand() {
    }

    static List<String> build(Request request) {
        Objects.requireNonNull(request, "request");
        // Checked here as well as during option parsing, so a Request built by any caller still
        // refuses credential-like arguments before any part of the command is built.
        rejectSensitiveArguments(request.gameArguments());

        List<String> command = new ArrayList<>();

        command.add(childJavaExecutable(request.javaHome(), request.osName()).toString());
        command.add("--enable-native-access=ALL-UNNAMED");
        command.add("-Dfile.encoding=UTF-8");
        command.add("-Dsun.stdout.encoding=UTF-8");
        command.add("-Dsun.stderr.encoding=UTF-8");
        command.add("-Djoml.nounsafe=true");
        // Sorting by key keeps the flag order stable whatever the map's iteration order, so the
        // host key always comes before the port key.
        request.systemProperties().entrySet().stream()
                .filter(entry -> FORWARDED_SYSTEM_PROPERTIES.contains(entry.getKey()))
                .filter(entry -> entry.getValue() != null)
                .sorted(Comparator.comparing(Map.Entry::getKey))
                .forEach(entry -> command.add(systemPropertyArgument(entry.getKey(), entry.getValue())));
        command.add("-cp");
        command.add(normalizeClasspath(request.classpath(), request.appHome()));
        command.add(GAME_MAIN_CLASS);
        // Game arguments go after the main class, so the child JVM passes them to the game instead
        // of reading them as its own options.
        command.addAll(request.gameArguments());
        return List.copyOf(command);
    }

    static Path childJavaExecutable(Path javaHome, String osName) {
        Objects.requireNonNull(javaHome, "javaHome");
        String normalizedOsName = Objects.requireNonNullElse(osName, "").toLowerCase(java.util.Locale.ROOT);
        // This is a substring match on the lowercased name, so "Windows 11" picks javaw.exe, while
        // "Linux" or a null name (treated as empty) picks java.
        String executableName = normalizedOsName.contains("windows") ? "javaw.exe" : "java";
        return javaHome.toAbsolutePath().normalize().resolve("bin").resolve(executableName);
    }

    static String normalizeClasspath(String classpath, Path appHome) {
        Objects.requireNonNull(appHome, "appHome");
        if (classpath == null || classpath.isBlank()) {
            throw new IllegalArgumentException("The launcher classpath is empty.");
        }

        String separator = File.pathSeparator;
        // Pattern.quote is needed because split takes a regex. The -1 limit keeps trailing empty
        // entries, which the blank check below then drops like any other empty slot.
        String[] entries = classpath.split(Pattern.quote(separator), -1);
        List<String> normalizedEntries = new ArrayList<>(entries.length);
        Path normalizedAppHome = appHome.toAbsolutePath().normalize();
        for (String entry : entries) {
            if (entry.isBlank()) {
                continue;
            }
            Path entryPath = Path.of(entry);
            if (!entryPath.isAbsolute()) {
                // Relative entries are anchored at the app home, not the working directory. For
                // example, with separator ':' and app home /app, "lib/a.jar::/opt/b.jar" becomes
                // "/app/lib/a.jar:/opt/b.jar".
                entryPath = normalizedAppHome.resolve(entryPath);
            }
            normalizedEntries.add(entryPath.normalize().toString());
        }
        // A classpath made only of separators or blanks passes the first check but fails here with
        // the same message.
        if (normalizedEntries.isEmpty()) {
            throw new IllegalArgumentException("The launcher classpath is empty.");
        }
        return String.join(separator, normalizedEntries);
    }

    static void rejectSensitiveArguments(List<String> arguments) {
        Objects.requireNonNull(arguments, "arguments");
        for (String argument : arguments) {
            String normalized = Objects.requireNonNull(argument, "game argument")
                    .toLowerCase(java.util.Locale.ROOT);
            for (String marker : SENSITIVE_ARGUMENT_MARKERS) {
                if (normalized.contains(marker)) {
                    throw new IllegalArgumentException(
                            "Credentials must be entered inside Voxel Slop, not passed to its launcher.");
                }
            }
        }
    }

    static void removeSensitiveEnvironment(Map<String, String> environment) {
        Objects.requireNonNull(environment, "environment");
        List<String> namesToRemove = new ArrayList<>();
        // Names are collected first and removed after the loop, because removing entries from a
        // HashMap while iterating its key set throws ConcurrentModificationException.
        for (String name : environment.keySet()) {
            String normalized = name.toLowerCase(java.util.Locale.ROOT);
            // The three JVM option variables are matched by exact name, because the JVM reads them
            // at startup and would add their options to the child. The other names are matched by
            // substring on the lowercased name.
            if (normalized.equals("java_tool_options")
                    || normalized.equals("_java_options")
                    || normalized.equals("jdk_java_options")
                    || normalized.contains("password")
                    || normalized.contains("passwd")
                    || normalized.contains("credential")
                    || normalized.contains("secret")
                    || normalized.contains("token")
                    || normalized.contains("authorization")
                    || normalized.contains("cookie")
                    || normalized.contains("api_key")
                    || normalized.contains("apikey")) {
                namesToRemove.add(name);
            }
        }
        namesToRemove.forEach(environment::remove);
    }

    private static String systemPropertyArgument(String name, String value) {
        // NUL, carriage return and line feed are refused so that a value stays inside its single
        // -D argument. For example, name x and value 1 yield "-Dx=1".
        if (value.indexOf('\0') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("Invalid control character in launcher property " + name);
        }
        return "-D" + name + "=" + value;
    }

    record Request(
            Path javaHome,
            Path appHome,
            String classpath,
            Map<String, String> systemProperties,
            List<String> gameArguments,
            String osName) {

        /**
         * The property map and argument list become unmodifiable copies, and copying also rejects
         * null keys, values or elements. A null osName becomes the empty string.
         */
        Request {
            javaHome = Objects.requireNonNull(javaHome, "javaHome");
            appHome = Objects.requireNonNull(appHome, "appHome");
            classpath = Objects.requireNonNull(classpath, "classpath");
            systemProperties = Map.copyOf(Objects.requireNonNull(systemProperties, "systemProperties"));
            gameArguments = List.copyOf(Objects.requireNonNull(gameArguments, "gameArguments"));
            osName = Objects.requireNonNullElse(osName, "");
        }
    }
}
