/*
 * Keeps players in a name-keyed map, each created on first mention with a uuid derived from the
 * name, and answers the profile, skin, session and name-lookup paths from that map. Access tokens
 * map to names through issue. Session joins are recorded so that joined can confirm them later.
 * register loads the listed players and their solid-colour skin and cape PNGs before it installs
 * the handlers.
 */
package stubs;

import static stubs.Stubs.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for Mojang's profile services: the Minecraft profile (404 unless the player owns the
 * game), skin upload and reset, the session server's profiles and joins, name to uuid lookup and
 * the texture host. Players come from the "players" part of data.json and from sign-ins; game
 * ownership is a purchase check that only a test's own call to {@link #own} sets.
 */
public final class MojangProfiles {

    /** One player: a name, a uuid without dashes, and what they wear. */
    static final class Player {
        final String name, uuid;
        volatile boolean owns;
        volatile String skinUrl, capeUrl;
        volatile boolean slim;

        Player(String name) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        }

        /** Known to Mojang's public services: a listed player, or one that owns the game. */
        boolean known() {
            return owns || LISTED.contains(name);
        }
    }

    private static final Map<String, Player> PLAYERS = new ConcurrentHashMap<>();
    private static final Set<String> LISTED = ConcurrentHashMap.newKeySet();
    /** Minecraft access tokens and the player each was issued to. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** "uuid serverId" of every session join seen. */
    private static final Set<String> JOINS = ConcurrentHashMap.newKeySet();

    private MojangProfiles() {}

    static void register() throws IOException {
        for (JsonElement e : data().getAsJsonArray("players")) {
            JsonObject o = e.getAsJsonObject();
            Player p = player(o.get("name").getAsString());
            LISTED.add(p.name);
            if (o.has("skin")) {
                JsonObject skin = o.getAsJsonObject("skin");
                p.skinUrl = texture(png(64, 64, skin.get("color").getAsString()));
                p.slim = skin.get("slim").getAsBoolean();
            }
            if (o.has("cape")) p.capeUrl = texture(png(64, 32, o.getAsJsonObject("cape").get("color").getAsString()));
        }
        handle("api.minecraftservices.com", MojangProfiles::services);
        handle("sessionserver.mojang.com", MojangProfiles::session);
        handle("api.mojang.com", (ex, path) -> {
            if (!path.startsWith("/users/profiles/minecraft/")) return false;
            // The name must match exactly, case included, whereas Mojang's name lookup ignores
            // case.
            Player p = PLAYERS.get(path.substring("/users/profiles/minecraft/".length()));
            if (p == null || !p.known()) return false;
            json(ex, 200, profile(p, false));
            return true;
        });
    }

    /** Marks the player as owning the game: a purchase, set only by a test's own call. */
    public static void own(String name) {
        player(name).owns = true;
    }

    /** Whether the session server saw this player join with this server id. */
    public static boolean joined(String name, String serverId) {
        Player p = PLAYERS.get(name);
        return p != null && JOINS.contains(p.uuid + " " + serverId);
    }

    static Player player(String name) {
        return PLAYERS.computeIfAbsent(name, Player::new);
    }

    /** A new Minecraft access token for the player. */
    static String issue(String name) {
        String token = Microsoft.token();
        TOKENS.put(token, name);
        return token;
    }

    private static Player byUuid(String uuid) {
        for (Player p : PLAYERS.values()) if (p.uuid.equals(uuid.replace("-", ""))) return p;
        return null;
    }

    private static boolean services(HttpExchange ex, String path) throws IOException {
        if (!path.startsWith("/minecraft/profile")) return false;
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String name = auth.startsWith("Bearer ") ? TOKENS.get(auth.substring(7)) : null;
        if (name == null) {
            json(ex, 401, error("UNAUTHORIZED", "The access token is not valid."));
            return true;
        }
        Player p = player(name);
        if (!p.owns) {
            json(ex, 404, error("NOT_FOUND", "The server has not found anything matching the request URI"));
            return true;
        }
        String method = ex.getRequestMethod();
        if (path.equals("/minecraft/profile/skins") && method.equals("POST")) {
            Map<String, byte[]> parts = multipart(ex);
            byte[] file = parts.get("file");
            BufferedImage img = file == null ? null : ImageIO.read(new java.io.ByteArrayInputStream(file));
            if (img == null || img.getWidth() != 64 || (img.getHeight() != 64 && img.getHeight() != 32)) {
                json(ex, 400, error("IllegalArgumentException", "Could not validate image data."));
                return true;
            }
            p.skinUrl = texture(file);
            p.slim = "slim".equals(new String(parts.getOrDefault("variant", new byte[0]), StandardCharsets.UTF_8));
        } else if (path.equals("/minecraft/profile/skins/active") && method.equals("DELETE")) {
            p.skinUrl = null;
            p.slim = false;
        } else if (!path.equals("/minecraft/profile") || !method.equals("GET")) {
            return false;
        }
        // The answer carries only id and name, whereas Mojang's profile endpoint also lists the
        // player's skins and capes.
        json(ex, 200, profile(p, false));
        return true;
    }

    private static boolean session(HttpExchange ex, String path) throws IOException {
        if (path.equals("/session/minecraft/join") && ex.getRequestMethod().equals("POST")) {
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String name = TOKENS.get(body.get("accessToken").getAsString());
            Player p = name == null ? null : player(name);
            if (p == null || !p.owns || !p.uuid.equals(body.get("selectedProfile").getAsString().replace("-", ""))) {
                json(ex, 403, error("ForbiddenOperationException", "Invalid token."));
                return true;
            }
            JOINS.add(p.uuid + " " + body.get("serverId").getAsString());
            send(ex, 204, new byte[0], "text/plain");
            return true;
        }
        if (!path.startsWith("/session/minecraft/profile/")) return false;
        Player p = byUuid(path.substring("/session/minecraft/profile/".length()));
        if (p == null || !p.known()) return false;
        json(ex, 200, profile(p, true));
        return true;
    }

    /** The player's profile: with the textures property for the session server. */
    private static JsonObject profile(Player p, boolean textures) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.uuid);
        o.addProperty("name", p.name);
        if (!textures) return o;
        JsonObject t = new JsonObject();
        if (p.skinUrl != null) {
            JsonObject skin = new JsonObject();
            skin.addProperty("url", p.skinUrl);
            if (p.slim) skin.add("metadata", JsonParser.parseString("{\"model\": \"slim\"}"));
            t.add("SKIN", skin);
        }
        if (p.capeUrl != null) {
            JsonObject cape = new JsonObject();
            cape.addProperty("url", p.capeUrl);
            t.add("CAPE", cape);
        }
        JsonObject value = new JsonObject();
        value.addProperty("timestamp", System.currentTimeMillis());
        value.addProperty("profileId", p.uuid);
        value.addProperty("profileName", p.name);
        value.add("textures", t);
        JsonObject prop = new JsonObject();
        prop.addProperty("name", "textures");
        prop.addProperty("value", Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8)));
        JsonArray props = new JsonArray();
        props.add(prop);
        o.add("properties", props);
        return o;
    }

    /** Serves a texture under its hash; returns the url the profile gives. */
    private static String texture(byte[] png) {
        String hash = sha1(png);
        serve("https://textures.minecraft.net/texture/" + hash, png);
        return "http://textures.minecraft.net/texture/" + hash;
    }

    private static byte[] png(int w, int h, String color) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static JsonObject error(String error, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("errorMessage", message);
        return o;
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = new ConcurrentHashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) return parts;
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + type.substring(b + 9))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headerEnd < 0 || name < 0 || name > headerEnd) continue;
            String field = part.substring(name + 6, part.indexOf('"', name + 6));
            String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            parts.put(field, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
