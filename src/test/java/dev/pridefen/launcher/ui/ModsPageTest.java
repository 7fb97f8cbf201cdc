/*
 * Exercises the Mods page end to end on a Fabric 26.3 instance. It covers paging the Modrinth tab,
 * searching, installing with a required mod, a mod with no matching version, updating a disabled
 * mod, adding local files of mixed kinds, and removing one. Stubs.start runs first, and
 * ModrinthStub.hold keeps one version back so Quick Zoom installs old and Update All has work to
 * do. The helpers row, search and install find a card by title, run a search and press Install,
 * and all of them go through the frame f set at the start of the test.
 */
package dev.pridefen.launcher.ui;

import static dev.pridefen.launcher.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;
import dev.pridefen.launcher.ui.components.RoundPanel;
import dev.pridefen.launcher.ui.components.Segmented;
import dev.pridefen.launcher.ui.components.ToggleSwitch;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ModrinthStub;
import stubs.Stubs;

class ModsPageTest {

    @TempDir
    Path dir;
    private LauncherFrame f;

    /** The card of the mod with this title. */
    private Container row(String title) throws Exception {
        return await(() -> {
            JLabel l = find(f, JLabel.class, x -> x.isShowing() && title.equals(x.getText()));
            // The card is the nearest RoundPanel around the title label.
            return l == null ? null : (Container) SwingUtilities.getAncestorOfClass(RoundPanel.class, l);
        });
    }

    private void search(String text) throws Exception {
        // The only showing text field is the search box. Waiting for the searching label to go
        // away keeps the next step from reading old results.
        run(() -> find(f, JTextField.class, t -> t.isShowing()).setText(text));
        click(button(f, "Search"));
        await(() -> !hasLabel(f, "Searching Modrinth..."));
    }

    private void install(String title) throws Exception {
        AbstractButton install = edt(() -> find(row(title), AbstractButton.class, b -> "Install".equals(b.getText())));
        // Install can open a modal message, as Late Port does, so the click is queued with later
        // rather than waited on.
        later(install::doClick);
    }

    @Test
    void browseInstallUpdateAddEnableAndRemoveMods() throws Exception {
        Stubs.start();
        f = start(dir);
        // The instance is created on the event thread, then selected and shown together in one
        // run.
        Instance inst = edt(() -> InstanceStore.get().create("Fab", false, "26.3", Instance.FABRIC));
        run(() -> {
            f.selectInstance(inst);
            f.show("mods");
        });
        Segmented tabs = edt(() -> find(f, Segmented.class, Segmented::isShowing));
        // Tab 1 is the Modrinth list. The first page shows 40 mods, Load more raises it to 50, and
        // after that the button is gone.
        run(() -> tabs.select(1));
        await(() -> hasLabel(f, "Showing 40 mods from Modrinth."));
        assertFalse(hasLabel(f, "Forge Tweaks"));
        click(button(f, "Load more"));
        await(() -> hasLabel(f, "Showing 50 mods from Modrinth."));
        assertNull(edt(() -> button(f, "Load more")));

        search("map");
        await(() -> hasLabel(f, "Showing 1 mods from Modrinth."));
        // Mini Map brings its required Core Lib with it, but not the unrelated Quick Zoom.
        install("Mini Map");
        await(() -> hasLabel(f, "Installed Mini Map + required: Core Lib"));
        assertTrue(Files.isRegularFile(inst.modsDir().resolve("core-lib-1.4.2.jar")));
        assertFalse(Files.exists(inst.modsDir().resolve("quick-zoom-2.0.0.jar")));

        search("late");
        install("Late Port");
        press("Mods", "OK");
        // The message is also left on the page after OK closes the dialog.
        assertTrue(hasLabel(f, "Late Port has no Fabric version for Minecraft 26.3."));

        // While QZ-2 is held, Quick Zoom installs as 1.0.0. Releasing it afterwards lets Update
        // All find 2.0.0.
        ModrinthStub.hold("QZ-2", true);
        search("zoom");
        install("Quick Zoom");
        await(() -> hasLabel(f, "Installed Quick Zoom."));
        ModrinthStub.hold("QZ-2", false);
        run(() -> tabs.select(0));
        await(() -> hasLabel(f, "1.0.0  \u00b7  quick-zoom-1.0.0.jar"));
        // The switch disables the mod by adding .disabled to its file name, and the update keeps
        // it disabled under the new version's name.
        click(edt(() -> find(row("Quick Zoom"), ToggleSwitch.class, t -> true)));
        await(() -> Files.exists(inst.modsDir().resolve("quick-zoom-1.0.0.jar.disabled")));
        click(button(f, "Update All"));
        await(() -> hasLabel(f, "Updated 1 mod(s)."));
        assertTrue(Files.isRegularFile(inst.modsDir().resolve("quick-zoom-2.0.0.jar.disabled")));
        assertFalse(Files.exists(inst.modsDir().resolve("quick-zoom-1.0.0.jar.disabled")));
        assertTrue(edt(() -> hasLabel(f, "Disabled")));

        // One valid Fabric mod, one Forge-only jar, a text file, and a jar whose mod id is
        // pridefen, which this instance refuses because it is not a With Pridefen instance.
        Path fabric = Files.write(dir.resolve("local-fabric.jar"), ModrinthStub.modJar("localmod", "1", List.of("fabric")));
        Path forge = Files.write(dir.resolve("forge-only.jar"), ModrinthStub.modJar("forgeonly", "1", List.of("forge")));
        Path text = Files.writeString(dir.resolve("notes.txt"), "hello");
        Path pridefen = Files.write(dir.resolve("renamed.jar"), ModrinthStub.modJar("pridefen", "1", List.of("fabric")));
        click(button(f, "Add Mod File"));
        JDialog open = dialog("Open");
        // The file chooser inside the Open dialog is driven on the event thread, and all four
        // files are approved at once.
        later(() -> {
            JFileChooser fc = find(open, JFileChooser.class, x -> true);
            fc.setSelectedFiles(new File[]{fabric.toFile(), forge.toFile(), text.toFile(), pridefen.toFile()});
            fc.approveSelection();
        });
        // Every rejection arrives together in one Mods dialog, whose label texts are joined to
        // read it.
        JDialog errors = dialog("Mods");
        String message = edt(() -> all(errors, JLabel.class, l -> true).stream().map(JLabel::getText)
                .filter(t -> t != null).reduce("", String::concat));
        assertTrue(message.contains("forge-only.jar is not a Fabric mod."), message);
        assertTrue(message.contains("notes.txt is not a .jar file."), message);
        assertTrue(message.contains("Pridefen only works in a \"With Pridefen\" instance."), message);
        press("Mods", "OK");
        // Only the valid file counts as added.
        await(() -> hasLabel(f, "Added 1 mod file(s)."));
        assertTrue(Files.isRegularFile(inst.modsDir().resolve("local-fabric.jar")));

        AbstractButton trash = edt(() -> find(row("local-fabric"), AbstractButton.class, b -> "Remove".equals(b.getToolTipText())));
        // Removing asks for confirmation before the file is deleted.
        later(trash::doClick);
        press("Remove Mod", "Yes");
        await(() -> !Files.exists(inst.modsDir().resolve("local-fabric.jar")));
        // Toggling Quick Zoom again strips .disabled from its 2.0.0 file.
        click(edt(() -> find(row("Quick Zoom"), ToggleSwitch.class, t -> true)));
        await(() -> Files.isRegularFile(inst.modsDir().resolve("quick-zoom-2.0.0.jar")));
        // Core Lib, Mini Map and Quick Zoom are what remain.
        assertEquals(3, dev.pridefen.launcher.mods.ModManager.list(inst).size());
    }
}
