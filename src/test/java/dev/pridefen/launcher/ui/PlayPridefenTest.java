/*
 * Checks that playing the instance selected at start-up puts the Pridefen mod and Fabric API into
 * its mods folder, as both plays show. Copies of either mod that were already there get a
 * .disabled suffix, and a newer Fabric API replaces the older jar on the next play. A downloaded
 * Pridefen jar with another mod id is refused, and the installed one is kept. The test ends on the
 * mods page, where both built-in mods are listed first, have no switch, and cannot be removed or
 * disabled through ModManager.
 */
package dev.pridefen.launcher.ui;

import static dev.pridefen.launcher.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;
import dev.pridefen.launcher.mods.ModManager;
import dev.pridefen.launcher.ui.components.ToggleSwitch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ModrinthStub;
import stubs.Stubs;

class PlayPridefenTest {

    @TempDir
    Path dir;

    @Test
    void thePridefenInstanceGetsPridefenAndFabricApiBeforeEachStart() throws Exception {
        Stubs.start();
        LauncherFrame f = start(dir);
        addOffline(f, "Steve");
        // No instance is created here: the test uses the one selected by a fresh start, which the
        // asserts below show runs 26.3 with Fabric.
        Instance inst = InstanceStore.get().selected();
        Path mods = inst.modsDir();
        Files.createDirectories(mods);
        Files.write(mods.resolve("fabric-api-copy.jar"), ModrinthStub.modJar("fabric-api", "0.1", List.of("fabric")));
        Files.write(mods.resolve("pridefen-old.jar"), ModrinthStub.modJar("pridefen", "0.9", List.of("fabric")));

        // The hold is on only for the first play; the asserts show that play installing 0.109.0
        // and the next one 0.110.0.
        ModrinthStub.hold("FAPI263b", true);
        String out = play(f, inst);
        ModrinthStub.hold("FAPI263b", false);
        assertTrue(out.contains("[loader] mods: fabric-api, pridefen"), out);
        assertTrue(out.contains("[game] version: fabric-loader-0.16.14-26.3"), out);
        assertTrue(Files.isRegularFile(mods.resolve("fabric-api-0.109.0+26.3.jar")));
        assertTrue(Files.isRegularFile(mods.resolve("fabric-api-copy.jar.disabled")));
        assertTrue(Files.isRegularFile(mods.resolve("pridefen-old.jar.disabled")));

        // The next start updates Fabric API, and keeps the installed Pridefen when the download
        // is not the Pridefen mod.
        byte[] good = Files.readAllBytes(mods.resolve("pridefen.jar"));
        // Serving a jar with a different mod id at the Pridefen download URL makes the update fail
        // its mod check.
        Stubs.serve("https://downloads.example/download/pridefen.jar",
                ModrinthStub.modJar("something-else", "1.0", List.of("fabric")));
        out = play(f, inst);
        assertTrue(out.contains("Could not update Pridefen (the downloaded file is not the Pridefen mod)"), out);
        assertArrayEquals(good, Files.readAllBytes(mods.resolve("pridefen.jar")));
        assertTrue(Files.isRegularFile(mods.resolve("fabric-api-0.110.0+26.3.jar")));
        assertFalse(Files.exists(mods.resolve("fabric-api-0.109.0+26.3.jar")));
        assertTrue(out.contains("[loader] mods: fabric-api, pridefen"), out);

        // Both are built in: listed, but with no switch, and the manager refuses to touch them.
        run(() -> f.show("mods"));
        List<ModManager.InstalledMod> listed = ModManager.list(inst);
        assertEquals(List.of("Pridefen", "Fabric API"), listed.stream().limit(2).map(ModManager.InstalledMod::title).toList());
        await(() -> hasLabel(f, "Pridefen") && hasLabel(f, "Fabric API"));
        // Only the two disabled copies have a switch.
        assertEquals(2, edt(() -> all(f, ToggleSwitch.class, t -> t.isShowing()).size()));
        assertThrows(IOException.class, () -> ModManager.remove(inst, listed.get(0)));
        assertThrows(IOException.class, () -> ModManager.setEnabled(listed.get(1), false));
    }
}
