/*
 * Plays three kinds of Forge-style instances against the stub servers and checks the installer
 * output, the resulting game version and the files left behind. The Forge instance is played
 * twice, and the second run must print no installer output once the .installed marker under
 * versions/.loaders exists. A last instance is pinned to a loader build whose patched client fails
 * its checksum. The test checks that this run names the bad file and writes no marker for that
 * build.
 */
package dev.pridefen.launcher.ui;

import static dev.pridefen.launcher.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Stubs;

class PlayForgeTest {

    @TempDir
    Path dir;

    @Test
    void forgeLegacyForgeAndNeoForgeInstallThenPlay() throws Exception {
        Stubs.start();
        LauncherFrame f = start(dir);
        addOffline(f, "Steve");

        Instance forge = edt(() -> InstanceStore.get().create("Forge", false, "1.21.1", Instance.FORGE));
        String out = play(f, forge);
        assertTrue(out.contains("[Forge installer] net.minecraftforge:installertools:1.0"), out);
        assertTrue(out.contains("patched forge-1.21.1-52.0.10-client.jar"), out);
        assertTrue(out.contains("[loader] mods:"), out);
        assertTrue(out.contains("[game] version: 1.21.1-forge-52.0.10"), out);
        // Forge's brigadier replaces vanilla's: 3 Forge and 2 other vanilla libraries, and the game.
        assertTrue(out.contains("[game] classpath entries: 6"), out);
        assertTrue(Files.isRegularFile(dir.resolve("versions/.loaders/forge-1.21.1-52.0.10.installed")));
        out = play(f, forge);
        assertFalse(out.contains("[Forge installer]"), out);
        assertTrue(out.contains("[game] player: Steve"), out);

        Instance legacy = edt(() -> InstanceStore.get().create("Old Forge", false, "1.7.10", Instance.FORGE));
        out = play(f, legacy);
        assertTrue(out.contains("[loader] mods:"), out);
        assertTrue(out.contains("[game] version: 1.7.10-Forge10.13.4.1614-1.7.10"), out);
        assertTrue(Files.isRegularFile(dir.resolve(
                "libraries/net/minecraftforge/forge/1.7.10-10.13.4.1614-1.7.10/forge-1.7.10-10.13.4.1614-1.7.10.jar")));

        Instance neo = edt(() -> InstanceStore.get().create("Neo", false, "1.21.1", Instance.NEOFORGE));
        out = play(f, neo);
        assertTrue(out.contains("[NeoForge installer]"), out);
        assertTrue(out.contains("[game] version: neoforge-21.1.77"), out);

        // A build whose patched client does not match its declared checksum is refused.
        Instance broken = edt(() -> {
            Instance i = InstanceStore.get().create("Broken", false, "1.21.1", Instance.FORGE);
            i.loaderVersion = "1.21.1-52.0.16";
            return i;
        });
        out = play(f, broken);
        assertTrue(out.contains("produced a broken file: forge-1.21.1-52.0.16-client.jar"), out);
        // With no marker written, nothing records the broken build as installed.
        assertFalse(Files.exists(dir.resolve("versions/.loaders/forge-1.21.1-52.0.16.installed")));
    }
}
