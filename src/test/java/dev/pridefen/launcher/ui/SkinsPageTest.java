/*
 * Walks the skins page through one Microsoft account: an unreadable skins index, uploads that
 * succeed or fail, copying another player's skin, choosing arms, applying with an expired token,
 * resetting, and renaming and deleting through a card's menu. Results are checked on page labels,
 * in SkinLibrary's entries and in the textures the stub session server reports. Each step builds
 * on the ones before it, because the size and order of the library decide which card index the
 * later steps reach.
 */
package dev.pridefen.launcher.ui;

import static dev.pridefen.launcher.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pridefen.launcher.auth.Account;
import dev.pridefen.launcher.auth.AccountStore;
import dev.pridefen.launcher.net.Http;
import dev.pridefen.launcher.social.SkinLibrary;
import dev.pridefen.launcher.social.SkinLoader;
import dev.pridefen.launcher.ui.components.Segmented;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MojangProfiles;
import stubs.Stubs;

class SkinsPageTest {

    @TempDir
    Path dir;
    private LauncherFrame f;

    /**
     * Writes a w by h PNG filled with one colour at full alpha into the test directory, so size
     * and colour can be varied to hit each upload rule.
     */
    private Path png(String name, int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0xFF000000 | rgb);
        Path p = dir.resolve(name);
        ImageIO.write(img, "png", p.toFile());
        return p;
    }

    /**
     * Opens the chooser from the Upload skin button and approves file in it; callers then await a
     * label to see the outcome.
     */
    private void upload(Path file) throws Exception {
        click(button(f, "Upload skin"));
        JDialog d = dialog("Choose a skin");
        later(() -> {
            JFileChooser fc = find(d, JFileChooser.class, x -> true);
            fc.setSelectedFile(file.toFile());
            fc.approveSelection();
        });
    }

    private void copy(String player) throws Exception {
        click(button(f, "Copy from player"));
        answer("Copy Skin", player);
    }

    /** The textures the session server now gives for the account, decoded. */
    private static JsonObject textures(Account a) throws Exception {
        // The first property of the profile holds base64 JSON; its textures object loses the SKIN
        // entry after a reset, as the end of the test checks.
        JsonObject profile = Http.getJson("https://sessionserver.mojang.com/session/minecraft/profile/" + a.uuid).getAsJsonObject();
        String value = profile.getAsJsonArray("properties").get(0).getAsJsonObject().get("value").getAsString();
        return JsonParser.parseString(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("textures");
    }

    private Component card(int i) throws Exception {
        // Cards are found by simple class name. Index 0 is the Current card, and the rest follow
        // the library order: for example, card 2 is library entry 1.
        return edt(() -> all(f, Component.class, c -> c.getClass().getSimpleName().equals("SkinCard")).get(i));
    }

    /** What the card draws, pixel by pixel. */
    private int[] look(Component c) throws Exception {
        return await(() -> {
            if (c.getWidth() == 0) return null;
            BufferedImage img = snapshot(c);
            return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        });
    }

    @Test
    void skinsAreLoadedCollectedAppliedResetRenamedAndDeleted() throws Exception {
        Stubs.start();
        // An index that cannot be read is kept, not replaced by the next save.
        Path index = Files.createDirectories(dir.resolve("launcher/skins")).resolve("library.json");
        // The JSON array is never closed, so the index cannot be parsed.
        String broken = "[{\"id\": \"0123456789abcdef\", \"name\": \"Old\"";
        Files.writeString(index, broken);
        f = start(dir);
        MojangProfiles.own("Builder_Bob");
        addMicrosoft(f, "Builder_Bob");
        Account a = AccountStore.get().selected();
        run(() -> f.show("skins"));
        await(() -> hasLabel(f, "Current skin"));
        assertEquals(0x3366CC, SkinLoader.load(a.uuid).image().getRGB(10, 10) & 0xFFFFFF);
        int[] worn = look(card(0));
        upload(png("Green.png", 64, 64, 0x33CC66));
        await(() -> find(f, JLabel.class, l -> l.isShowing() && l.getText() != null
                && l.getText().startsWith("Could not read your saved skins: ")));
        // The failed upload must leave the broken index byte for byte as it was. The index is then
        // deleted so the next upload starts a fresh library.
        assertEquals(broken, Files.readString(index));
        Files.delete(index);

        upload(dir.resolve("Green.png"));
        await(() -> hasLabel(f, "Saved \"Green\" to your skins. Check the arms, then click Apply skin."));
        // The same picture again is the same entry, under its new name.
        Path again = Files.copy(dir.resolve("Green.png"), dir.resolve("Green again.png"));
        upload(again);
        await(() -> hasLabel(f, "Saved \"Green again\" to your skins. Check the arms, then click Apply skin."));
        assertEquals(1, SkinLibrary.all().size());
        upload(png("small.png", 32, 32, 0x33CC66));
        await(() -> hasLabel(f, "A skin must be 64x64 (or the old 64x32) pixels. This one is 32x32."));
        upload(Files.writeString(dir.resolve("notes.png"), "not an image"));
        await(() -> hasLabel(f, "That file is not a PNG image."));

        copy("bad name!");
        await(() -> hasLabel(f, "That is not a valid Minecraft name."));
        copy("Nobody_Here");
        await(() -> hasLabel(f, "There is no Minecraft player called Nobody_Here."));
        copy("Skinny_Sue");
        await(() -> hasLabel(f, "Saved the skin of Skinny_Sue. Click Apply skin to wear it."));
        assertEquals(2, SkinLibrary.all().size());
        // The copied skin is entry 0, ahead of Green, and comes in as slim.
        assertTrue(SkinLibrary.all().get(0).slim);
        Segmented arms = edt(() -> find(f, Segmented.class, Component::isShowing));
        // The arms switch writes straight to the library entry: 0 clears slim, and 1 sets it back
        // before applying.
        run(() -> arms.select(0));
        assertFalse(SkinLibrary.all().get(0).slim);
        run(() -> arms.select(1));

        // Applying refreshes an expired token first and keeps the fresh one.
        String old = expireToken(a);
        click(button(f, "Apply skin"));
        await(() -> hasLabel(f, "Done! You are now wearing Skinny_Sue. It can take a minute to show up on servers."));
        assertNotEquals(old, AccountStore.get().selected().mcAccessToken);
        JsonObject skin = textures(a).getAsJsonObject("SKIN");
        assertEquals("slim", skin.getAsJsonObject("metadata").get("model").getAsString());
        assertArrayEquals(SkinLibrary.bytes(SkinLibrary.all().get(0)),
                Http.getBytes(skin.get("url").getAsString().replace("http://", "https://")));
        // The worn skin again as Classic: the Current card shows it, not the first skin's classic render.
        run(() -> arms.select(0));
        click(button(f, "Apply skin"));
        await(() -> hasLabel(f, "Done! You are now wearing your skin. It can take a minute to show up on servers."));
        // worn holds the first card's pixels from before any change; after applying the skin as
        // Classic, the card must look different.
        assertFalse(Arrays.equals(worn, look(card(0))));

        click(button(f, "Reset"));
        press("Reset Skin", "Yes");
        await(() -> hasLabel(f, "Your skin was reset to the default."));
        assertFalse(textures(a).has("SKIN"));
        // The reset reloads the worn skin and rebuilds the cards; wait so the menu opens on a card that stays.
        await(() -> hasLabel(f, "Current skin"));

        // After the reset the library holds Skinny_Sue and then Green again, so card 2 is the
        // Green entry and card 1 is Skinny_Sue. The new name is given with spaces and must be
        // saved trimmed.
        rightClick(card(2));
        menu("Rename");
        answer("Rename Skin", "  Greenie ");
        await(() -> SkinLibrary.all().get(1).name.equals("Greenie"));
        rightClick(card(1));
        menu("Delete");
        await(() -> SkinLibrary.all().size() == 1);
        assertEquals("Greenie", SkinLibrary.all().get(0).name);
    }
}
