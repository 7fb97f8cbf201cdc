package dev.pridefen.launcher.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pridefen.launcher.auth.Account;
import dev.pridefen.launcher.auth.AccountStore;
import dev.pridefen.launcher.auth.MicrosoftAuth;
import dev.pridefen.launcher.net.Http;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The write side of skins, against Mojang's official API:
 *
 * <ul>
 *   <li>{@code POST /minecraft/profile/skins} uploads a skin (classic or slim model);</li>
 *   <li>{@code DELETE /minecraft/profile/skins/active} resets to the default skin.</li>
 * </ul>
 *
 * <p>Both require the account's <em>Minecraft</em> access token.
 */
public final class SkinService {

    private static final String PROFILE = "https://api.minecraftservices.com/minecraft/profile";
    private static final String SKINS = PROFILE + "/skins";
    private static final String NAME_LOOKUP = "https://api.mojang.com/users/profiles/minecraft/";
    private static final String SESSION_PROFILE =
            "https://sessionserver.mojang.com/session/minecraft/profile/";

    private SkinService() {}

    /**
     * Uploads a skin PNG, after checking its size and format.
     *
     * @param png  a 64x64 PNG (64x32 for the legacy format)
     * @param slim {@code true} for the "slim" model (Alex), {@code false} for Steve
     */
    public static void upload(Account account, byte[] png, boolean slim) throws IOException {
        validate(png);
        Http.Response r = withToken(account, token -> Http.postMultipart(
                SKINS, Map.of("variant", slim ? "slim" : "classic"),
                "file", "skin.png", "image/png", png, auth(token)));
        check(r, "upload the skin");

        // Show the new skin right away, keeping the current cape.
        SkinLoader.put(account.uuid,
                new SkinLoader.Skin(read(png), slim, SkinLoader.load(account.uuid).mojangCape()));
    }

    /** Removes the uploaded skin: the account falls back to its default Steve/Alex. */
    public static void reset(Account account) throws IOException {
        Http.Response r = withToken(account, token -> Http.delete(
                SKINS + "/active", auth(token)));
        check(r, "reset the skin");
        // The next load re-fetches, since the default skin's look is not known locally.
        SkinLoader.forget(account.uuid);
    }

    /** What another player is wearing, fetched from the live session server. */
    public record SkinImage(BufferedImage image, byte[] png, boolean slim) {}

    /** Fetches the skin another player currently wears, looked up by name. */
    public static SkinImage ofPlayer(String name) throws IOException {
        // Checked before any request so that the name cannot inject path characters into the
        // lookup URL.
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            throw new IOException("That is not a valid Minecraft name.");
        }
        String uuid = uuidOf(name);
        if (uuid == null) throw new IOException("There is no Minecraft player called " + name + ".");

        JsonObject profile = Http.getJson(SESSION_PROFILE + uuid.replace("-", "")).getAsJsonObject();
        for (JsonElement e : profile.getAsJsonArray("properties")) {
            JsonObject p = e.getAsJsonObject();
            if (!"textures".equals(p.get("name").getAsString())) continue;
            String json = new String(Base64.getDecoder().decode(p.get("value").getAsString()),
                    StandardCharsets.UTF_8);
            JsonObject textures = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures");
            if (textures != null && textures.has("SKIN")) {
                JsonObject skin = textures.getAsJsonObject("SKIN");
                boolean slim = skin.has("metadata")
                        && "slim".equals(skin.getAsJsonObject("metadata").get("model").getAsString());
                byte[] png = Http.getBytes(skin.get("url").getAsString().replace("http://", "https://"));
                return new SkinImage(read(png), png, slim);
            }
            // Only the first "textures" property is examined; without a SKIN entry the player is
            // reported as using the default.
            break;
        }
        throw new IOException(name + " uses the default skin.");
    }

    /** The Mojang UUID behind a name, or {@code null} when it does not exist. */
    public static String uuidOf(String name) {
        try {
            Http.Response r = Http.get(NAME_LOOKUP + Http.enc(name), Map.of());
            // An unknown name gives a non-OK status or an empty body, both reported as null.
            if (!r.ok() || r.body().isBlank()) return null;
            String id = r.json().get("id").getAsString();
            // Turns the 32-digit undashed id into the 8-4-4-4-12 dashed form; an id that does not
            // match is returned unchanged.
            return id.replaceFirst(
                    "(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})",
                    "$1-$2-$3-$4-$5");
        } catch (IOException | RuntimeException e) {
            // Network and parse errors are indistinguishable from a missing player for callers.
            return null;
        }
    }

    // ---- validation --------------------------------------------------------------

    /** Mojang accepts 64x64, or the legacy 64x32, and nothing else. */
    public static BufferedImage validate(byte[] png) throws IOException {
        // The limit is 1 MiB, that is 1,048,576 bytes, checked before decoding so oversized files
        // are never parsed.
        if (png.length > 1024 * 1024) {
            throw new IOException("That file is too big for a skin.");
        }
        BufferedImage img = read(png);
        boolean ok = img.getWidth() == 64 && (img.getHeight() == 64 || img.getHeight() == 32);
        if (!ok) {
            throw new IOException("A skin must be 64x64 (or the old 64x32) pixels. "
                    + "This one is " + img.getWidth() + "x" + img.getHeight() + ".");
        }
        return img;
    }

    public static BufferedImage read(byte[] png) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        if (img == null) throw new IOException("That file is not a PNG image.");
        // Every returned image is TYPE_INT_ARGB, so callers can rely on direct ARGB pixel access
        // whatever the PNG's own type.
        if (img.getType() != BufferedImage.TYPE_INT_ARGB) {
            BufferedImage argb = new BufferedImage(
                    img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
            // The Graphics object is not disposed here.
            argb.getGraphics().drawImage(img, 0, 0, null);
            img = argb;
        }
        return img;
    }

    // ---- plumbing ----------------------------------------------------------------

    private interface Call {
        Http.Response run(String mcToken) throws IOException;
    }

    /** Runs the call with a fresh Minecraft token, retrying once if the token is rejected. */
    private static Http.Response withToken(Account account, Call call) throws IOException {
        // Starts from the stored account so tokens refreshed elsewhere are used instead of a stale
        // copy.
        Account a = MicrosoftAuth.fresh(current(account));
        Http.Response r = call.run(a.mcAccessToken);
        if (r.status() == 401) {
            // Token rejected: mark it expired to force a refresh, then retry once.
            a.mcExpiresAt = 0;
            a = MicrosoftAuth.fresh(a);
            // Retried only once; a second 401 is returned and check reports it as an expired
            // login.
            r = call.run(a.mcAccessToken);
        }
        return r;
    }

    /** The account as it currently exists in the store, with whatever fresh tokens it gained. */
    private static Account current(Account account) {
        for (Account a : AccountStore.get().accounts) {
            // Matched on both type and UUID, since the same UUID may appear under different
            // account types.
            if (a.type == account.type && a.uuid.equals(account.uuid)) return a;
        }
        // Falls back to the given account when it is no longer in the store.
        return account;
    }

    private static Map<String, String> auth(String token) {
        return Map.of("Authorization", "Bearer " + token);
    }

    private static void check(Http.Response r, String what) throws IOException {
        if (r.ok()) return;
        String detail = "";
        try {
            JsonObject o = r.json();
            // errorMessage takes precedence over error when both are present.
            if (o.has("errorMessage")) detail = o.get("errorMessage").getAsString();
            else if (o.has("error")) detail = o.get("error").getAsString();
        } catch (RuntimeException ignored) {
            // not JSON: keep going with what we have
        }
        String message = switch (r.status()) {
            // The 401 and 429 messages replace the server detail entirely.
            case 401 -> "Your Microsoft login expired. Remove the account and log in again.";
            case 429 -> "Mojang says you changed your skin too often. Wait a minute and try again.";
            default -> "Could not " + what + " (HTTP " + r.status() + ")"
                    + (detail.isEmpty() ? "." : ": " + detail);
        };
        throw new IOException(message);
    }
}
