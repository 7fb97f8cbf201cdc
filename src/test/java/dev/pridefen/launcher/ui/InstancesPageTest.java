/*
 * Walks an instance through the Instances page. A second instance is created from the add card,
 * the first is selected, then renamed after a blank name is refused, then deleted. Each step acts
 * through Gui helpers that click, pick menu items and answer dialogs, and then checks both
 * InstanceStore and the files under the temp folder.
 */
package dev.pridefen.launcher.ui;

import static dev.pridefen.launcher.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;

import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstancesPageTest {

    @TempDir
    Path dir;

    /** The "More" button on the card that shows this instance name. */
    private static AbstractButton more(LauncherFrame f, String name) throws Exception {
        return await(() -> {
            // The label's grandparent must be a class named Card, which tells card titles apart
            // from other labels with the same text. await retries until that card is showing.
            JLabel l = find(f, JLabel.class, x -> x.isShowing() && name.equals(x.getText())
                    && x.getParent().getParent().getClass().getSimpleName().equals("Card"));
            if (l == null) return null;
            Container card = l.getParent().getParent();
            return find(card, AbstractButton.class, b -> "More".equals(b.getToolTipText()));
        });
    }

    @Test
    void aPridefenInstanceIsCreatedSelectedRenamedAndDeleted() throws Exception {
        LauncherFrame f = start(dir);
        run(() -> f.show("instances"));
        click(named(f, "AddCard"));
        dialog("New Instance");
        press("New Instance", "Create Instance");

        // The new instance becomes selected and gets the id pridefen-2 because the folder pridefen
        // already exists.
        Instance created = await(() -> InstanceStore.get().all().size() == 2 ? InstanceStore.get().selected() : null);
        assertEquals("pridefen-2", created.id());
        assertTrue(created.pridefen);
        assertEquals("26.3", created.gameVersion());
        await(() -> hasLabel(f, "2 instances  \u00b7  click to select, double-click to play"));

        click(more(f, "Pridefen"));
        menu("Select");
        await(() -> InstanceStore.get().selected().id().equals("pridefen"));

        click(more(f, "Pridefen"));
        menu("Rename");
        // A blank name brings up a prompt, which OK dismisses before the rename is tried again.
        answer("Rename Instance", "   ");
        press("Rename Instance", "OK"); // "Please enter a name."
        click(more(f, "Pridefen"));
        menu("Rename");
        answer("Rename Instance", "PvP");
        // Waiting for a card titled PvP confirms the rename reached the page before the file is
        // read.
        more(f, "PvP");
        assertTrue(Files.readString(dir.resolve("instances/pridefen/instance.json")).contains("\"PvP\""));

        click(more(f, "PvP"));
        menu("Delete");
        // Once the selected instance is deleted, the one left becomes selected and the deleted
        // folder is gone.
        press("Delete Instance", "Yes");
        await(() -> InstanceStore.get().all().size() == 1);
        assertFalse(Files.exists(dir.resolve("instances/pridefen")));
        assertEquals("pridefen-2", InstanceStore.get().selected().id());
        await(() -> hasLabel(f, "1 instance  \u00b7  click to select, double-click to play"));
    }
}
