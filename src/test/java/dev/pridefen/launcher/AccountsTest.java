/*
 * GUI tests that drive a real launcher window on a temporary data folder. The window is started
 * lazily on first use and shared by both tests, so accounts added in one test remain for the
 * other. Every check polls on the event thread through await, because the launcher updates its UI
 * asynchronously.
 */
package dev.pridefen.launcher;

import static dev.pridefen.launcher.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridefen.launcher.auth.AccountStore;
import dev.pridefen.launcher.ui.LauncherFrame;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountsTest {

    /**
     * Static so that the folder lives as long as the shared static frame.
     */
    @TempDir
    static Path dir;

    private static LauncherFrame frame;

    private static LauncherFrame frame() throws Exception {
        if (frame == null) frame = start(dir);
        return frame;
    }

    private static void addOffline(String name) throws Exception {
        Gui.addOffline(frame(), name);
    }

    @Test
    void offlineAccountsAreAddedSwitchedAndRemoved() throws Exception {
        LauncherFrame f = frame();
        Component chip = named(f, "AccountChip");

        // The space breaks the rule of 3-16 letters, digits or underscores, so this name is
        // rejected.
        addOffline("a b");
        press("Add Offline Account", "OK"); // the warning about the name
        addOffline("Steve_1");
        await(() -> hasLabel(f, "Steve_1"));
        addOffline("Alex");
        await(() -> hasLabel(f, "Alex"));
        // Only the two valid names were stored. The rejected name added nothing.
        assertEquals(2, AccountStore.get().accounts.size());
        // Confirms the store has already written its file to disk, not just updated memory.
        assertTrue(Files.readString(dir.resolve("launcher/accounts.json")).contains("Steve_1"));
        assertTrue(edt(() -> hasLabel(f, "Offline account")));

        click(chip);
        menu("Steve_1");
        // Choosing an account in the menu must change both the store's selection and the chip's
        // label.
        await(() -> "Steve_1".equals(AccountStore.get().selected().name) && hasLabel(f, "Steve_1"));

        click(chip);
        menu("Remove Steve_1");
        press("Remove Account", "Yes");
        await(() -> AccountStore.get().accounts.size() == 1);
        // Removing the selected account leaves the remaining one selected.
        assertEquals("Alex", AccountStore.get().selected().name);
        await(() -> hasLabel(f, "Alex") && !hasLabel(f, "Steve_1"));
    }

    @Test
    void skinsWardrobeAndFriendsAreLockedForAnOfflineAccount() throws Exception {
        LauncherFrame f = frame();
        // Test order is not fixed, so this test adds an account only when the other test has not
        // already left one.
        if (AccountStore.get().selected() == null) addOffline("Alex");
        await(() -> AccountStore.get().selected() != null);
        for (String page : new String[]{"Skins", "Wardrobe", "Friends"}) {
            // Pages are looked up by the lower-case form of their title.
            run(() -> f.show(page.toLowerCase()));
            await(() -> hasLabel(f, page + " needs a Microsoft account"));
        }
    }
}
