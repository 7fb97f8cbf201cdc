/*
 * Drives the Microsoft device-code login through the window. An account that owns the game is
 * added, and a second sign-in whose account lacks the game is refused without adding anything. A
 * launch then renews an expired token. Helpers from Gui such as loginCode, approve, press and play
 * act on the window and its dialogs.
 */
package dev.pridefen.launcher.auth;

import static dev.pridefen.launcher.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;
import dev.pridefen.launcher.ui.LauncherFrame;

import java.nio.file.Path;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MojangProfiles;
import stubs.Stubs;

class MicrosoftLoginTest {

    @TempDir
    Path dir;

    @Test
    void aMicrosoftAccountIsAddedOnlyWhenItOwnsTheGameAndItsTokenIsRefreshedAtLaunch() throws Exception {
        Stubs.start();
        LauncherFrame f = start(dir);
        // own is called before addMicrosoft so that the sign-in for this name finds the game
        // owned.
        MojangProfiles.own("Steve_MS");
        addMicrosoft(f, "Steve_MS");
        Account a = AccountStore.get().selected();
        assertTrue(a.isOnline() && a.tokenValid());
        assertEquals(32, a.uuid.length());
        await(() -> hasLabel(f, "Microsoft account"));

        String code = loginCode(f);
        JDialog d = dialog("Microsoft Login");
        // Once the code and its instructions are shown, the dialog gives them the room they need.
        await(() -> d.getContentPane().getHeight() >= d.getContentPane().getPreferredSize().height);
        // No_Game was never passed to own, so approval of the code succeeds but the dialog then
        // reports that the account has no game.
        assertTrue(approve(code, "No_Game").contains("Signed in as No_Game"));
        await(() -> hasLabel(d, "<html><center>This Microsoft account does not own Minecraft Java Edition.</center></html>"));
        // Cancelling after the refusal, and again on a fresh code, must leave only the first
        // account in the store.
        press("Microsoft Login", "Cancel");
        loginCode(f);
        press("Microsoft Login", "Cancel");
        await(() -> !d.isShowing());
        assertEquals(1, AccountStore.get().accounts.size());

        // expireToken returns the old token, so it can be compared with the token play leaves
        // behind.
        String old = expireToken(AccountStore.get().selected());
        Instance inst = edt(() -> InstanceStore.get().create("V", false, "1.21.1", Instance.VANILLA));
        String out = play(f, inst);
        assertTrue(out.contains("[game] player: Steve_MS") && out.contains("[game] user type: msa"), out);
        Account fresh = AccountStore.get().selected();
        assertNotEquals(old, fresh.mcAccessToken);
        assertTrue(fresh.tokenValid());
    }
}
