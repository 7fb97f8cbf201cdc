package dev.pridefen.launcher.ui;

import static dev.pridefen.launcher.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridefen.launcher.auth.AccountStore;
import dev.pridefen.launcher.social.LauncherSocial;
import dev.pridefen.launcher.social.OtherPlayer;
import dev.pridefen.launcher.ui.components.RoundPanel;
import dev.pridefen.shared.net.RelayConnection;

import java.awt.Container;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MojangProfiles;
import stubs.Stubs;

class FriendsPageTest {

    @TempDir
    Path dir;
    private LauncherFrame f;

    /** A button of the list row that shows this player. */
    private AbstractButton rowButton(String player, String tooltipOrText) throws Exception {
        return await(() -> {
            JLabel l = find(f, JLabel.class, x -> x.isShowing() && player.equals(x.getText())
                    && SwingUtilities.getAncestorOfClass(RoundPanel.class, x) != null);
            if (l == null) return null;
            Container row = (Container) SwingUtilities.getAncestorOfClass(RoundPanel.class, l);
            return find(row, AbstractButton.class, b -> tooltipOrText.equals(b.getToolTipText())
                    || tooltipOrText.equals(b.getText()));
        });
    }

    private void typeName(String name) throws Exception {
        // The add-friend field is found by its placeholder text.
        run(() -> find(f, JTextField.class, t -> "Minecraft name".equals(t.getClientProperty("JTextField.placeholderText")))
                .setText(name));
    }

    @Test
    void friendsRequestsBlocksMessagesAndPresenceGoThroughTheRelay() throws Exception {
        Stubs.start();
        f = start(dir);
        run(() -> f.show("friends"));
        MojangProfiles.own("Ann_L");
        addMicrosoft(f, "Ann_L");
        await(() -> hasLabel(f, "Online as Ann_L"));
        String ann = AccountStore.get().selected().uuid;

        // Eve owns the game but never joins the session server, so the relay refuses her with this
        // message.
        OtherPlayer refused = new OtherPlayer("Eve_X", false);
        await(() -> refused.state == RelayConnection.State.OFFLINE && !refused.detail.isEmpty());
        assertEquals("Could not verify your Minecraft account. Log in again.", refused.detail);
        refused.disconnect();

        OtherPlayer ben = new OtherPlayer("Ben_O", true);
        await(() -> ben.state == RelayConnection.State.ONLINE);
        // A name that has never been on the relay cannot be added.
        typeName("Nobody_X");
        click(button(f, "Add"));
        await(() -> hasLabel(f, "No player called Nobody_X has played with Pridefen."));

        typeName("Ben_O");
        click(button(f, "Add"));
        await(() -> hasLabel(f, "SENT REQUESTS"));
        // Ben must see the request before he accepts it. The friend then shows as online in the
        // main menu.
        ben.await("friends", m -> m.getAsJsonArray("incoming").size() == 1);
        ben.send("friend_accept", "uuid", ann);
        await(() -> hasLabel(f, "ONLINE  \u00b7  1") && hasLabel(f, "In the Main Menu"));

        // A message reaches the friend, and both sides see it.
        click(edt(() -> find(f, JLabel.class, l -> l.isShowing() && "Ben_O".equals(l.getText()))));
        await(() -> hasLabel(f, "Say hi to Ben_O! Messages are not stored, only delivered live."));
        run(() -> find(f, JTextField.class, t -> t.isShowing() && t.isEnabled()
                && "Message Ben_O...".equals(t.getClientProperty("JTextField.placeholderText"))).setText("hello ben"));
        click(edt(() -> find(f, AbstractButton.class, b -> "Send".equals(b.getToolTipText()))));
        ben.await("dm", m -> m.get("text").getAsString().equals("hello ben") && m.get("from").getAsString().equals(ann));
        await(() -> find(f, JTextArea.class, t -> t.isShowing() && "hello ben".equals(t.getText())) != null);
        String benUuid = ben.account.uuid;
        ben.send("dm", "to", ann, "text", "hi ann");
        await(() -> find(f, JTextArea.class, t -> t.isShowing() && "hi ann".equals(t.getText())) != null);
        // With the chat open, incoming messages are read at once.
        assertEquals(0, LauncherSocial.get().unreadTotal());

        // Away from the friends page, both messages count as unread; coming back clears them.
        run(() -> f.show("home"));
        ben.send("dm", "to", ann, "text", "one");
        ben.send("dm", "to", ann, "text", "two");
        await(() -> LauncherSocial.get().unreadTotal() == 2);
        run(() -> f.show("friends"));
        await(() -> LauncherSocial.get().unreadTotal() == 0);
        // A muted chat still counts its own unread messages but adds nothing to the total.
        click(edt(() -> find(f, AbstractButton.class, b -> b.isShowing() && b.getToolTipText() != null
                && b.getToolTipText().startsWith("Mute notifications"))));
        await(() -> LauncherSocial.get().isChatMuted(benUuid));
        run(() -> f.show("home"));
        ben.send("dm", "to", ann, "text", "three");
        await(() -> LauncherSocial.get().unread(benUuid) == 1);
        assertEquals(0, LauncherSocial.get().unreadTotal());
        run(() -> f.show("friends"));

        // Presence follows the friend's connection.
        ben.disconnect();
        await(() -> hasLabel(f, "OFFLINE  \u00b7  1"));
        ben.connect();
        await(() -> hasLabel(f, "ONLINE  \u00b7  1"));

        // The click is queued with later, so the modal Remove Friend dialog it opens can be
        // answered by press.
        later(rowButton("Ben_O", "Remove friend")::doClick);
        press("Remove Friend", "Yes");
        await(() -> LauncherSocial.get().friends().isEmpty());
        // Ben's chat was open when he left the list; once friends again, his messages count as unread.
        ben.send("friend_add", "name", "Ann_L");
        click(rowButton("Ben_O", "Accept"));
        await(() -> hasLabel(f, "ONLINE  \u00b7  1"));
        ben.send("dm", "to", ann, "text", "back again");
        await(() -> LauncherSocial.get().unread(benUuid) == 1);
        later(rowButton("Ben_O", "Remove friend")::doClick);
        press("Remove Friend", "Yes");
        await(() -> LauncherSocial.get().friends().isEmpty());
        // A fresh request after removal shows under REQUESTS, and declining it empties incoming.
        ben.send("friend_add", "name", "Ann_L");
        await(() -> hasLabel(f, "REQUESTS  \u00b7  1"));
        click(rowButton("Ben_O", "Decline"));
        await(() -> LauncherSocial.get().incoming().isEmpty());
        typeName("Ben_O");
        click(button(f, "Add"));
        await(() -> hasLabel(f, "SENT REQUESTS"));
        // Cancelling a sent request also clears it on Ben's side, leaving him with no request and
        // no friend.
        click(rowButton("Ben_O", "Cancel request"));
        await(() -> LauncherSocial.get().outgoing().isEmpty());
        ben.await("friends", m -> m.getAsJsonArray("incoming").isEmpty() && m.getAsJsonArray("friends").isEmpty());

        typeName("Ben_O");
        // Blocking works from the name field, without Ben being a friend.
        click(edt(() -> find(f, AbstractButton.class, b -> "Block this player".equals(b.getToolTipText()))));
        press("Block Player", "Yes");
        await(() -> hasLabel(f, "BLOCKED  \u00b7  1"));
        assertEquals(benUuid, LauncherSocial.get().blocked().get(0).uuid());
        click(rowButton("Ben_O", "Unblock"));
        await(() -> LauncherSocial.get().blocked().isEmpty());
        // Ben's relay client is stopped before the test ends.
        ben.disconnect();
    }
}
