/*
 * Checks a first launch on a folder that still holds an old single-instance install, with game
 * files in the root. start opens the window, and the test then reads the instance store and the
 * disk to confirm that those files moved into the one Pridefen instance's game directory.
 */
package dev.pridefen.launcher;

import static dev.pridefen.launcher.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridefen.launcher.instance.InstanceStore;
import dev.pridefen.launcher.ui.LauncherFrame;
import dev.pridefen.launcher.ui.components.NavItem;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherMainTest {

    @TempDir
    Path dir;

    @Test
    void firstRunOpensTheWindowWithThePridefenInstanceAndMigratesTheOldLayout() throws Exception {
        // An old single-instance install: game files straight in the root.
        Files.createDirectories(dir.resolve("saves/World"));
        Files.writeString(dir.resolve("options.txt"), "fov:90");
        Files.createDirectories(dir.resolve("launcher"));
        Files.writeString(dir.resolve("launcher/mods.json"), "{}");

        // start, imported statically from Gui, opens the launcher on dir, so every check below
        // sees the state after first-run setup.
        LauncherFrame frame = start(dir);

        // Seven navigation items are counted through edt, which reads the Swing tree on the event
        // dispatch thread.
        assertEquals(7, edt(() -> all(frame.getContentPane(), NavItem.class, n -> true).size()));
        var store = InstanceStore.get();
        assertEquals(1, store.all().size());
        assertEquals("Pridefen", store.selected().name);
        assertTrue(store.selected().pridefen);
        assertTrue(edt(() -> hasLabel(frame, "Let's get you in.")));

        // options.txt now exists only under the instance's game directory and is gone from the
        // root, so the files were moved rather than copied.
        Path game = store.selected().gameDir();
        assertEquals("fov:90", Files.readString(game.resolve("options.txt")));
        assertTrue(Files.isDirectory(game.resolve("saves/World")));
        assertFalse(Files.exists(dir.resolve("options.txt")));
        // The instance gets its own mod index, and the root launcher folder stays in place next to
        // it.
        assertTrue(Files.exists(store.selected().modIndex()));
        assertTrue(Files.isDirectory(dir.resolve("launcher")));
    }
}
