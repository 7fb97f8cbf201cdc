/*
 * Creates a vanilla 1.21.1 instance through the New Instance dialog, checking how the release,
 * snapshot and beta filters and the search field narrow the version list. It then plays the
 * instance three times against the stub servers. The plays share Settings and the frame, so each
 * sees the changes made before it: RAM and extra JVM arguments, then keepLauncherOpen, then a Java
 * path that points at a failing script. The stubs are started once in @BeforeAll and the temporary
 * directory is static, so both are shared across the class.
 */
package dev.pridefen.launcher.ui;

import static dev.pridefen.launcher.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridefen.launcher.Settings;
import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;
import dev.pridefen.launcher.ui.components.Segmented;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Stubs;

class PlayVanillaTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void stubs() throws Exception {
        Stubs.start();
    }

    private static void toggle(JDialog d, String box) throws Exception {
        // Clicks the filter check box whose text is exactly box, which flips it on each call.
        run(() -> find(d, JCheckBox.class, b -> b.getText().equals(box)).doClick());
    }

    @Test
    void aVanillaReleaseIsCreatedFromTheVersionListAndPlayed() throws Exception {
        LauncherFrame f = start(dir);
        addOffline(f, "Steve");
        later(f::newInstance);
        JDialog d = dialog("New Instance");
        run(() -> find(d, Segmented.class, s -> true).select(1));
        await(() -> versions(d).size() == 3);
        assertEquals(List.of("26.3", "1.21.1", "1.7.10"), versions(d));
        toggle(d, "Snapshots");
        assertEquals(List.of("26.3", "26w41a", "1.21.1", "1.7.10"), versions(d));
        // With releases off and beta and alpha on, the list holds just the snapshot and b1.7.3;
        // releases are switched back on before the search.
        toggle(d, "Releases");
        toggle(d, "Beta & Alpha");
        assertEquals(List.of("26w41a", "b1.7.3"), versions(d));
        toggle(d, "Releases");
        run(() -> find(d, JTextField.class, t -> "Search versions...".equals(
                t.getClientProperty("JTextField.placeholderText"))).setText("1.21"));
        assertEquals(List.of("1.21.1"), versions(d));
        press("New Instance", "Create Instance");
        Instance inst = await(() -> InstanceStore.get().selected().mcVersion.equals("1.21.1")
                ? InstanceStore.get().selected() : null);
        assertEquals("1.21.1", inst.name);
        assertEquals(Instance.VANILLA, inst.loader);

        // Counts how often the frame is hidden. The first play hides it once, and with
        // keepLauncherOpen the second play must not hide it again.
        AtomicInteger hidden = new AtomicInteger();
        run(() -> f.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                hidden.incrementAndGet();
            }
        }));
        Settings.get().ramMb = 2048;
        Settings.get().extraJvmArgs = "-Dpridefen.check=yes";
        String out = play(f, inst);
        assertTrue(out.contains("[game] player: Steve"), out);
        assertTrue(out.contains("[game] version: 1.21.1"), out);
        assertTrue(out.contains("[game] game directory: " + inst.gameDir().toAbsolutePath()), out);
        assertTrue(out.contains("[game] asset index: 17"), out);
        assertTrue(out.contains("[game] user type: legacy"), out);
        assertTrue(out.contains("-Xmx2048M") && out.contains("-Dpridefen.check=yes"), out);
        assertTrue(out.contains("client-1.12.xml.pridefen.xml"), out);
        assertTrue(Files.readString(dir.resolve("launcher/logs/game.log")).contains("[game] player: Steve"));
        assertTrue(hasLabel(f, "See you soon!"));
        assertEquals(1, hidden.get());

        // A second start finds everything in place, and the launcher stays open when asked to.
        // A game.log that cannot be written leaves the game's output in the console.
        Settings.get().keepLauncherOpen = true;
        Path jar = dir.resolve("versions/1.21.1/1.21.1.jar");
        // Setting the jar's time to 0 and reading it back after the play shows that the second
        // play left the existing jar untouched.
        Files.setLastModifiedTime(jar, FileTime.fromMillis(0));
        Files.delete(dir.resolve("launcher/logs/game.log"));
        // A directory in place of game.log makes the log unwritable, so the launcher reports it
        // could not write it while the game output still reaches the returned text.
        Files.createDirectory(dir.resolve("launcher/logs/game.log"));
        out = play(f, inst);
        assertTrue(out.contains("Could not write") && out.contains("[game] player: Steve"), out);
        Files.delete(dir.resolve("launcher/logs/game.log"));
        assertEquals(0, Files.getLastModifiedTime(jar).toMillis());
        assertEquals(1, hidden.get());

        // A Java that fails shows the crash and opens the console.
        Path java = Files.writeString(dir.resolve("broken-java"), "#!/bin/sh\necho broken java\nexit 3\n");
        java.toFile().setExecutable(true);
        Settings.get().javaPath = java.toString();
        assertTrue(play(f, inst).contains("broken java"));
        assertTrue(hasLabel(f, "Minecraft crashed (exit code 3)"));
        assertTrue(edt(() -> hasLabel(f, "Hide Console") || button(f, "Hide Console") != null));
    }
}
