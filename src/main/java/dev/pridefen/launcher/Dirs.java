package dev.pridefen.launcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves (and creates) the on-disk directory layout.
 *
 * <p>Default root is the OS-conventional <code>.pridefen</code> folder (%APPDATA% on Windows,
 * ~/Library/Application Support on macOS, ~/.pridefen elsewhere). Override with the
 * {@code -Dpridefen.launcher.dir=<path>} system property.
 */
public final class Dirs {

    /**
     * Null until init() runs; every path accessor below dereferences it, so calling one earlier
     * throws NullPointerException.
     */
    private static Path root;

    private Dirs() {}

    /** Call once at startup before any other path is used. */
    public static void init() {
        // Resolution order is: the system property, then the portable flag file, then the OS
        // default. The first one that applies wins.
        root = defaultRoot();
        try {
            Files.createDirectories(root);
            // The launcher subfolder is created eagerly because settings.json and accounts.json
            // are written straight into it without creating parents.
            Files.createDirectories(launcher());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create " + root, e);
        }
    }

    private static Path defaultRoot() {
        String override = System.getProperty("pridefen.launcher.dir");
        // A blank property counts as unset, so an empty or whitespace-only override falls through
        // to the next rule.
        if (override != null && !override.isBlank()) return Paths.get(override);

        // Portable build: a "portable.txt" flag file next to the launcher keeps all data in ./data.
        Path portable = portableRoot();
        if (portable != null) return portable;

        String os = System.getProperty("os.name", "").toLowerCase();
        String home = System.getProperty("user.home");
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            // Falls back to user.home when APPDATA is missing, giving <home>/.pridefen on Windows.
            return Paths.get(appData != null ? appData : home, ".pridefen");
        } else if (os.contains("mac")) {
            return Paths.get(home, "Library", "Application Support", "pridefen");
        }
        return Paths.get(home, ".pridefen");
    }

    /** Returns the portable data directory (<app-folder>/data) if the portable flag file exists. */
    private static Path portableRoot() {
        String exe = System.getProperty("jpackage.app-path");
        // This property is only set by a jpackage-built launcher, so running from a plain jar
        // never selects portable mode.
        if (exe == null || exe.isBlank()) return null;
        Path dir = Paths.get(exe).toAbsolutePath().getParent();
        if (dir != null && Files.isRegularFile(dir.resolve("portable.txt"))) {
            return dir.resolve("data");
        }
        return null;
    }

    /** True when running as the portable build (all data next to the launcher). */
    public static boolean portable() {
        // A blank override counts as unset, as in defaultRoot.
        String override = System.getProperty("pridefen.launcher.dir");
        return portableRoot() != null && (override == null || override.isBlank());
    }

    public static Path root() {return root;}

    public static Path instances() {return root.resolve("instances");}

    public static Path libraries() {return root.resolve("libraries");}

    public static Path assets() {return root.resolve("assets");}

    public static Path versions() {return root.resolve("versions");}

    public static Path runtime() {return root.resolve("runtime");}

    public static Path launcher() {return root.resolve("launcher");}
}
