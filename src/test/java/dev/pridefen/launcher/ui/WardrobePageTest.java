/*
 * Dresses a Microsoft account in the wardrobe and checks three things: the preview reaches higher
 * when a hat is worn, each worn item reaches the relay stub's stored outfit, and the outfit comes
 * back from the relay after the local cosmetics.json is deleted. It then takes the relay down,
 * wears another hat, and checks that the change stays local until the relay returns.
 */
package dev.pridefen.launcher.ui;

import static dev.pridefen.launcher.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import dev.pridefen.launcher.auth.Account;
import dev.pridefen.launcher.auth.AccountStore;
import dev.pridefen.launcher.social.LauncherSocial;
import dev.pridefen.launcher.ui.components.PlayerView;
import dev.pridefen.launcher.ui.components.Segmented;
import dev.pridefen.shared.cosmetic.Slot;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MojangProfiles;
import stubs.Relay;
import stubs.Stubs;

class WardrobePageTest {

    @TempDir
    Path dir;
    private LauncherFrame f;

    /** The highest row of the preview that the model or what it wears covers; -1 before it shows. */
    private int topOfModel() throws Exception {
        // Scans rows from the top and returns the first one with any pixel whose alpha is above
        // zero, so a hat that reaches higher gives a smaller number.
        return edt(() -> {
            BufferedImage img = snapshot(find(f, PlayerView.class, Component::isShowing));
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++) if ((img.getRGB(x, y) >>> 24) > 0) return y;
            return -1;
        });
    }

    private void wear(Slot slot, String name) throws Exception {
        // The slot tabs are picked by Slot's ordinal, and the item is then found by its tool tip
        // text once it is showing.
        run(() -> find(f, Segmented.class, Segmented::isShowing).select(slot.ordinal()));
        click(await(() -> find(f, Component.class, c -> c.isShowing() && name.equals(
                c instanceof javax.swing.JComponent j ? j.getToolTipText() : null))));
    }

    private static String worn(String player, Slot slot) {
        JsonObject o = Relay.outfit(player);
        // Null while the relay holds no outfit for the player.
        return o == null ? null : o.get(slot.id()).getAsString();
    }

    @Test
    void itemsAreWornOnThePreviewSyncedThroughTheRelayAndKeptWhileOffline() throws Exception {
        Stubs.start();
        f = start(dir);
        MojangProfiles.own("Wes_W");
        addMicrosoft(f, "Wes_W");
        Account wes = AccountStore.get().selected();
        run(() -> f.show("wardrobe"));
        await(() -> hasLabel(f, "Synced with Wes_W"));

        run(() -> find(f, Segmented.class, Segmented::isShowing).select(Slot.HAT.ordinal()));
        int bare = await(() -> topOfModel() >= 0 ? topOfModel() : null);
        wear(Slot.HAT, "Top Hat");
        // The hat must raise the top edge by more than 5 pixels over the bare model.
        await(() -> topOfModel() >= 0 && topOfModel() < bare - 5);
        wear(Slot.FACE, "Round Glasses");
        wear(Slot.BACK, "Angel Wings");
        wear(Slot.CAPE, "Violet Cape");
        await(() -> "violet".equals(worn("Wes_W", Slot.CAPE)));
        assertEquals("top_hat", worn("Wes_W", Slot.HAT));
        assertEquals("round_glasses", worn("Wes_W", Slot.FACE));
        assertEquals("angel_wings", worn("Wes_W", Slot.BACK));

        // The next welcome brings the outfit back, even without the local copy.
        run(() -> {
            // Selecting another account and then Wes again, with cosmetics.json deleted in
            // between, means the outfit read afterwards does not come from that file.
            AccountStore.get().put(Account.offline("Someone"));
            f.accountsChanged();
        });
        Files.delete(dir.resolve("launcher/cosmetics.json"));
        run(() -> {
            AccountStore.get().select(wes);
            f.accountsChanged();
        });
        await(() -> hasLabel(f, "Synced with Wes_W"));
        assertEquals("top_hat", LauncherSocial.get().outfit().get(Slot.HAT));

        // A change while the relay is away waits, and goes out at the next welcome.
        Relay.down(true);
        await(() -> LauncherSocial.get().status() == LauncherSocial.Status.DISCONNECTED);
        wear(Slot.HAT, "Halo");
        await(() -> hasLabel(f, "Offline - saves when connected"));
        assertEquals("top_hat", worn("Wes_W", Slot.HAT));
        Relay.down(false);
        await(() -> "halo".equals(worn("Wes_W", Slot.HAT)));
        await(() -> hasLabel(f, "Synced with Wes_W"));
    }
}
