/*
 * Checks how LauncherOptions.parse turns launcher arguments and a Properties snapshot into an app
 * home, a log file and a command request, and how LauncherCommand.build expands that request into
 * the child JVM's command line. The faked class path starts with lib/game.jar under ROOT, and the
 * expected app home is ROOT. The working directory points elsewhere, which shows that the relative
 * class-path entry and the relative log path resolve under the app home rather than user.dir.
 */
package com.elrolia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class LauncherCommandTest {

    private static final Path ROOT = Path.of("/opt/vw").toAbsolutePath().normalize();
    private static final Path JAVA_HOME = Path.of("/jdk").toAbsolutePath().normalize();

    /**
     * os.name is set per test so build can pick the platform's java executable; user.name is set
     * here but appears nowhere in the expected command.
     */
    private static Properties properties(String osName) {
        Properties properties = new Properties();
        properties.setProperty("java.class.path",
                ROOT.resolve("lib/game.jar") + File.pathSeparator + "lib/extra.jar");
        properties.setProperty("java.home", JAVA_HOME.toString());
        properties.setProperty("user.dir", Path.of("/work/elsewhere").toAbsolutePath().toString());
        properties.setProperty("os.name", osName);
        properties.setProperty("elrolia.client.port", "25566");
        properties.setProperty("elrolia.client.host", "play.example.com");
        properties.setProperty("user.name", "someone");
        properties.setProperty("elrolia.launcher.logFile", "custom/run.log");
        return properties;
    }

    @Test
    void buildsChildCommandFromLauncherArgumentsAndProperties() {
        // Arguments after "--" pass through to the game untouched, so "--app-home x" there does
        // not change the app home.
        LauncherOptions options = LauncherOptions.parse(
                new String[] {"--fullscreen", "--", "--app-home", "x"}, properties("Linux"));

        assertEquals(ROOT, options.appHome());
        assertEquals(ROOT.resolve("custom/run.log"), options.logFile());
        // The expected order is the java binary, fixed JVM flags, the two client -D properties,
        // the class path with relative entries resolved under ROOT, the game main class, and then
        // the game arguments.
        assertEquals(List.of(
                JAVA_HOME.resolve("bin/java").toString(),
                "--enable-native-access=ALL-UNNAMED",
                "-Dfile.encoding=UTF-8",
                "-Dsun.stdout.encoding=UTF-8",
                "-Dsun.stderr.encoding=UTF-8",
                "-Djoml.nounsafe=true",
                "-Delrolia.client.host=play.example.com",
                "-Delrolia.client.port=25566",
                "-cp",
                ROOT.resolve("lib/game.jar") + File.pathSeparator + ROOT.resolve("lib/extra.jar"),
                LauncherCommand.GAME_MAIN_CLASS,
                "--fullscreen",
                "--app-home",
                "x"), LauncherCommand.build(options.commandRequest()));
    }

    @Test
    void appHomeArgumentWinsAndWindowsUsesJavaw() {
        // An explicit --app-home=value overrides the home derived from the class path, and a
        // Windows os.name selects bin/javaw.exe.
        LauncherOptions options = LauncherOptions.parse(new String[] {"--app-home=/games/vw"}, properties("Windows 11"));
        Path appHome = Path.of("/games/vw").toAbsolutePath().normalize();
        assertEquals(appHome, options.appHome());
        List<String> command = LauncherCommand.build(options.commandRequest());
        assertEquals(JAVA_HOME.resolve("bin").resolve("javaw.exe").toString(), command.get(0));
        // The second class-path entry is relative, so it resolves under the overriding app home
        // rather than ROOT.
        assertEquals(appHome.resolve("lib/extra.jar").toString(),
                command.get(command.indexOf("-cp") + 1).split(File.pathSeparator)[1]);
    }

    @Test
    void refusesCredentialArgumentsRepeatedOrEmptyAppHomeAndControlCharactersInProperties() {
        Properties properties = properties("Linux");
        // Credential-style game arguments are refused even after "--".
        assertThrows(IllegalArgumentException.class,
                () -> LauncherOptions.parse(new String[] {"--", "--accessToken=abc"}, properties));
        assertThrows(IllegalArgumentException.class,
                () -> LauncherOptions.parse(new String[] {"--app-home", "/a", "--app-home=/b"}, properties));
        // --app-home with no following value is treated as empty and refused.
        assertThrows(IllegalArgumentException.class,
                () -> LauncherOptions.parse(new String[] {"--app-home"}, properties));

        // parse accepts a host that contains a newline, and the control character is refused only
        // when build formats the command.
        properties.setProperty("elrolia.client.host", "evil\n-Dother=1");
        LauncherOptions options = LauncherOptions.parse(new String[0], properties);
        assertThrows(IllegalArgumentException.class, () -> LauncherCommand.build(options.commandRequest()));
    }
}
