package dev.pridefen.launcher.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pridefen.launcher.net.Http;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Downloads a player's Minecraft skin and cape from the Mojang Session Server.
 *
 * <p>Results are cached by UUID. When a skin cannot be fetched, a plain classic-model
 * placeholder is returned instead.
 */
public final class SkinLoader {

    private static final String PROFILE_URL = "https://sessionserver.mojang.com/session/minecraft/profile/";

    /** The two textures the player model needs, already decoded. */
    public record Skin(BufferedImage image, boolean slim, BufferedImage mojangCape) {}

    private static final Map<String, Skin> CACHE = new ConcurrentHashMap<>();
    /**
     * Lets callers detect cache changes by comparing a stored number instead of the skins
     * themselves.
     */
    private static final AtomicInteger REVISION = new AtomicInteger();

    private SkinLoader() {}

    /** Injects a skin the launcher already holds. */
    public static void put(String uuid, Skin skin) {
        CACHE.put(uuid, skin);
        REVISION.incrementAndGet();
    }

    /** Drops a cached skin so it gets re-fetched (used after changing a skin). */
    public static void forget(String uuid) {
        CACHE.remove(uuid);
        REVISION.incrementAndGet();
    }

    /** Increases whenever a skin is put into or dropped from the cache. */
    public static int revision() {
        return REVISION.get();
    }

    /** Returns the cached skin, fetching it on first use; a placeholder if the fetch fails. */
    public static Skin load(String uuid) {
        // Two threads missing at once may both fetch; the later put simply overwrites with an
        // equal result.
        Skin cached = CACHE.get(uuid);
        if (cached != null) return cached;
        try {
            Skin s = fetch(uuid);
            CACHE.put(uuid, s);
            return s;
        } catch (IOException | RuntimeException e) {
            // Offline / rate-limited: show the placeholder without caching it.
            return new Skin(placeholder(), false, null);
        }
    }

    private static Skin fetch(String uuid) throws IOException {
        // The session server takes the UUID without dashes, so both dashed and undashed input end
        // up in the same form.
        JsonObject profile = Http.getJson(PROFILE_URL + uuid.replace("-", "")).getAsJsonObject();
        JsonObject textures = null;

        // If several "textures" properties appear, the last one wins; a missing "properties" array
        // throws and load returns the placeholder.
        for (JsonElement e : profile.getAsJsonArray("properties")) {
            JsonObject p = e.getAsJsonObject();
            if (!"textures".equals(p.get("name").getAsString())) continue;
            String json = new String(Base64.getDecoder().decode(p.get("value").getAsString()),
                    StandardCharsets.UTF_8);
            textures = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures");
        }

        // This result is cached by load, unlike the placeholder for a failed fetch.
        if (textures == null || !textures.has("SKIN")) {
            // No uploaded skin: the account uses the default one.
            return new Skin(placeholder(), false, null);
        }

        JsonObject skin = textures.getAsJsonObject("SKIN");
        // A missing "metadata" object means the classic model; only the exact value "slim" selects
        // slim.
        boolean slim = skin.has("metadata")
                && "slim".equals(skin.getAsJsonObject("metadata").get("model").getAsString());
        BufferedImage image = image(skin.get("url").getAsString());

        // Only an IOException from the cape is swallowed; a malformed CAPE entry still fails the
        // whole fetch.
        BufferedImage cape = null;
        if (textures.has("CAPE")) {
            try {
                cape = image(textures.getAsJsonObject("CAPE").get("url").getAsString());
            } catch (IOException ignored) {
                // A bad cape texture shouldn't hide an otherwise good skin.
            }
        }
        return new Skin(image, slim, cape);
    }

    private static BufferedImage image(String url) throws IOException {
        // Texture URLs may be given over plain http, so they are upgraded before download.
        byte[] bytes = Http.getBytes(url.replace("http://", "https://"));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new IOException("not an image: " + url);
        return img;
    }

    /** A plain Steve-shaped skin drawn in code: no image asset to ship or miss. */
    private static BufferedImage placeholder() {
        // Drawn fresh on each call, so callers never share or mutate one placeholder image.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        var skin = new Color(0xC8946E);
        var shirt = new Color(0x6D3FE0);
        var pants = new Color(0x2A2650);

        g.setColor(skin);
        // Head fill covers the 32x16 head area of the 64x64 layout; the hair and face details are
        // drawn over it.
        g.fillRect(0, 0, 32, 16);      // head top + face region (approximate, good enough)
        g.setColor(new Color(0x3B2A1E));
        g.fillRect(8, 0, 8, 8);         // hair band
        g.fillRect(0, 8, 32, 2);        // hair brow
        g.setColor(Color.WHITE);
        g.fillRect(9, 12, 2, 1);        // eyes
        g.fillRect(13, 12, 2, 1);
        g.setColor(shirt);
        g.fillRect(16, 16, 24, 16);     // torso
        g.fillRect(40, 16, 16, 16);     // right arm
        g.fillRect(32, 48, 16, 16);     // left arm
        g.setColor(skin);
        g.fillRect(40, 26, 16, 6);      // hands
        g.fillRect(32, 58, 16, 6);
        g.setColor(pants);
        g.fillRect(0, 16, 16, 16);      // right leg
        g.fillRect(16, 48, 16, 16);     // left leg
        g.dispose();
        return img;
    }
}
