/*
 * Drives the New Instance dialog and the play path for mod-loader instances against the stub
 * servers. It checks which game versions each loader choice lists, creates a Fabric instance and
 * plays it, plays it again with the Fabric metadata host down, and finally plays a Quilt instance.
 * The second play depends on the first one having recorded the loader version on the instance, so
 * the steps must run in this order.
 */
package dev.pridefen.launcher.ui;

import static dev.pridefen.launcher.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;
import dev.pridefen.launcher.ui.components.Segmented;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Stubs;

class PlayFabricTest {

    @TempDir
    Path dir;

    @Test
    void newInstanceListsLoaderVersionsAndFabricAndQuiltPlayWithTheirSavedProfileAsFallback() throws Exception {
        Stubs.start();
        LauncherFrame f = start(dir);
        addOffline(f, "Steve");

        // Quilt's metadata host is taken down before the dialog opens, so the Quilt choice shows
        // its fallback message; it is brought back up before any play.
        Stubs.down("meta.quiltmc.org", true);
        later(f::newInstance);
        JDialog d = dialog("New Instance");
        run(() -> find(d, Segmented.class, s -> true).select(1));
        await(() -> versions(d).size() == 3);
        Segmented loader = edt(() -> all(d, Segmented.class, s -> true).get(1));
        run(() -> loader.select(3));
        await(() -> versions(d).equals(List.of("1.21.1", "1.7.10")));
        run(() -> loader.select(1));
        await(() -> versions(d).equals(List.of("26.3", "1.21.1")));
        run(() -> loader.select(2));
        await(() -> hasLabel(d, "Could not load Quilt's version list. Support is checked when you press play."));
        run(() -> loader.select(1));
        press("New Instance", "Create Instance");
        Stubs.down("meta.quiltmc.org", false);
        Instance fabric = await(() -> InstanceStore.get().all().size() == 2 ? InstanceStore.get().selected() : null);
        assertEquals("1.21.1 Fabric", fabric.name);

        Files.createDirectories(fabric.modsDir());
        // A class file renamed to .jar is put in the mods folder; the empty mods line asserted
        // below shows the loader counted it as no mod.
        Files.copy(Path.of("target/test-classes/stubs/game/LoaderMain.class"), fabric.modsDir().resolve("not-a-mod.jar"));
        String out = play(f, fabric);
        assertTrue(out.contains("[loader] mods: \n") || out.contains("[loader] mods: " + System.lineSeparator()), out);
        assertTrue(out.contains("[game] player: Steve"), out);
        assertTrue(Files.isRegularFile(dir.resolve("versions/fabric-loader-0.16.14-1.21.1/fabric-loader-0.16.14-1.21.1.json")));
        assertEquals("0.16.14", fabric.loaderVersion);

        // With Fabric's metadata down, the launch has to fall back to the loader version that the
        // first play saved on the instance.
        Stubs.down("meta.fabricmc.net", true);
        out = play(f, fabric);
        Stubs.down("meta.fabricmc.net", false);
        assertTrue(out.contains("using the saved loader 0.16.14"), out);
        assertTrue(out.contains("[game] player: Steve"), out);

        Instance quilt = edt(() -> InstanceStore.get().create("Q", false, "1.21.1", Instance.QUILT));
        out = play(f, quilt);
        assertTrue(out.contains("[loader] mods:"), out);
        assertTrue(out.contains("[game] version: quilt-loader-0.27.1-1.21.1"), out);
    }
}
