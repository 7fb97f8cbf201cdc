/*
 * Tokens here never lapse: the expires_in and NotAfter values sent are not checked on later calls,
 * whereas the real Microsoft and Xbox services refuse expired tokens.
 */
package stubs;

import static stubs.Stubs.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Microsoft sign-in (a plain stand-in): the device-code flow, token and refresh
 * grants, the Xbox device token, SISU authorization and the Minecraft launcher login, as
 * MinecraftAuth 5.0.0 speaks them. Signing in is stood in for by the verification page the device
 * code names: it takes the user code and a player name and approves that code for that player.
 * Whether a player owns the game is kept in {@link MojangProfiles}, which only a test's own call
 * can set.
 */
public final class Microsoft {

    static final String VERIFICATION = "https://login.live.com/oauth20_remoteconnect.srf";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A pending or approved device code. */
    private static final class Code {
        final String device = token(), user = token().substring(0, 8).toUpperCase();
        final long expires = System.currentTimeMillis() + 900_000;
        volatile String player;
    }

    private static final Map<String, Code> BY_DEVICE = new ConcurrentHashMap<>();
    private static final Map<String, Code> BY_USER = new ConcurrentHashMap<>();
    /** Microsoft access and refresh tokens, Xbox tokens and user hashes: each names its player. */
    private static final Map<String, String> MSA = new ConcurrentHashMap<>();
    private static final Map<String, String> REFRESH = new ConcurrentHashMap<>();
    private static final Map<String, String> XSTS = new ConcurrentHashMap<>();

    private Microsoft() {}

    static void register() {
        handle("login.live.com", Microsoft::live);
        handle("device.auth.xboxlive.com", (ex, path) -> {
            if (!path.equals("/device/authenticate") || !ex.getRequestMethod().equals("POST")) return false;
            JsonObject o = xboxToken(token());
            JsonObject claims = new JsonObject();
            JsonObject xdi = new JsonObject();
            xdi.addProperty("did", token().substring(0, 16));
            claims.add("xdi", xdi);
            o.add("DisplayClaims", claims);
            json(ex, 200, o);
            return true;
        });
        handle("sisu.xboxlive.com", Microsoft::sisu);
        handle("api.minecraftservices.com", Microsoft::launcherLogin);
    }

    static String token() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static boolean live(HttpExchange ex, String path) throws IOException {
        Map<String, String> form = form(ex);
        switch (path) {
            case "/oauth20_connect.srf" -> {
                // Any client_id is accepted as long as one is sent, while the real endpoint
                // refuses a client it does not know.
                if (!"device_code".equals(form.get("response_type")) || form.get("client_id") == null) return error(ex, "invalid_request");
                Code c = new Code();
                BY_DEVICE.put(c.device, c);
                BY_USER.put(c.user, c);
                JsonObject o = new JsonObject();
                o.addProperty("device_code", c.device);
                o.addProperty("user_code", c.user);
                o.addProperty("verification_uri", VERIFICATION);
                o.addProperty("expires_in", 900);
                o.addProperty("interval", 1);
                json(ex, 200, o);
            }
            case "/oauth20_token.srf" -> {
                String player;
                if ("device_code".equals(form.get("grant_type"))) {
                    Code c = BY_DEVICE.get(String.valueOf(form.get("device_code")));
                    if (c == null || c.expires < System.currentTimeMillis()) return error(ex, "expired_token");
                    if (c.player == null) return error(ex, "authorization_pending");
                    BY_DEVICE.remove(c.device);
                    player = c.player;
                } else if ("refresh_token".equals(form.get("grant_type"))) {
                    player = REFRESH.get(String.valueOf(form.get("refresh_token")));
                    if (player == null) return error(ex, "invalid_grant");
                } else {
                    return error(ex, "unsupported_grant_type");
                }
                String access = token(), refresh = token();
                MSA.put(access, player);
                REFRESH.put(refresh, player);
                JsonObject o = new JsonObject();
                o.addProperty("token_type", "bearer");
                o.addProperty("expires_in", 3600);
                o.addProperty("scope", form.getOrDefault("scope", ""));
                o.addProperty("access_token", access);
                o.addProperty("refresh_token", refresh);
                json(ex, 200, o);
            }
            case "/oauth20_remoteconnect.srf" -> verificationPage(ex, form);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The sign-in page: enter the code and the player to sign in as. */
    private static void verificationPage(HttpExchange ex, Map<String, String> form) throws IOException {
        String message = "Enter the code the launcher shows and the player to sign in as.";
        if (ex.getRequestMethod().equals("POST")) {
            Code c = BY_USER.get(form.getOrDefault("code", "").trim().toUpperCase());
            String name = form.getOrDefault("name", "").trim();
            if (c == null || c.expires < System.currentTimeMillis()) {
                message = "That code is not valid.";
            } else if (!name.matches("[A-Za-z0-9_]{3,16}")) {
                message = "That is not a valid player name.";
            } else {
                MojangProfiles.player(name);
                c.player = name;
                BY_USER.remove(c.user);
                message = "Signed in as " + name + ". You can go back to the launcher.";
            }
        }
        String otc = query(ex.getRequestURI().getRawQuery()).getOrDefault("otc", "");
        String html = "<!doctype html><html><body><h1>Sign in</h1><p>" + message + "</p>"
                + "<form method=\"post\"><input name=\"code\" value=\"" + otc.replaceAll("[^A-Za-z0-9]", "")
                + "\" placeholder=\"Code\"> <input name=\"name\" placeholder=\"Player name\"> "
                + "<button>Sign in</button></form></body></html>";
        send(ex, 200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** SISU: the Microsoft token's player gets a user, a title and an XSTS token. */
    private static boolean sisu(HttpExchange ex, String path) throws IOException {
        if (!path.equals("/authorize")) return false;
        JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String player = MSA.get(body.get("AccessToken").getAsString().replaceFirst("^t=", ""));
        // Only the presence of DeviceToken is checked and no request signature is read, while the
        // real SISU endpoint verifies the signed request.
        if (player == null || !body.has("DeviceToken")) {
            ex.getResponseHeaders().set("X-Err", "2148916233");
            send(ex, 401, new byte[0], "application/json");
            return true;
        }
        String uhs = userHash(player);
        String xsts = token();
        XSTS.put(xsts, player);
        JsonObject o = new JsonObject();
        o.add("UserToken", withUserHash(xboxToken(token()), uhs));
        JsonObject title = xboxToken(token());
        JsonObject claims = new JsonObject();
        JsonObject xti = new JsonObject();
        xti.addProperty("tid", body.get("AppId").getAsString());
        claims.add("xti", xti);
        title.add("DisplayClaims", claims);
        o.add("TitleToken", title);
        o.add("AuthorizationToken", withUserHash(xboxToken(xsts), uhs));
        json(ex, 200, o);
        return true;
    }

    /** launcher/login: the XSTS token's player gets a Minecraft access token. */
    private static boolean launcherLogin(HttpExchange ex, String path) throws IOException {
        if (!path.equals("/launcher/login")) return false;
        JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String xtoken = body.get("xtoken").getAsString();
        int semi = xtoken.indexOf(';');
        String player = semi < 0 ? null : XSTS.get(xtoken.substring(semi + 1));
        if (player == null || !xtoken.startsWith("XBL3.0 x=" + userHash(player) + ";")) {
            JsonObject err = new JsonObject();
            err.addProperty("error", "UNAUTHORIZED");
            err.addProperty("errorMessage", "Invalid app registration or token");
            json(ex, 401, err);
            return true;
        }
        JsonObject o = new JsonObject();
        o.addProperty("username", MojangProfiles.player(player).uuid);
        o.addProperty("access_token", MojangProfiles.issue(player));
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 86400);
        json(ex, 200, o);
        return true;
    }

    private static String userHash(String player) {
        return sha1(player.getBytes(StandardCharsets.UTF_8)).substring(0, 19);
    }

    private static JsonObject xboxToken(String token) {
        JsonObject o = new JsonObject();
        o.addProperty("IssueInstant", Instant.now().toString());
        o.addProperty("NotAfter", Instant.now().plusSeconds(86400).toString());
        o.addProperty("Token", token);
        return o;
    }

    private static JsonObject withUserHash(JsonObject token, String uhs) {
        JsonObject claims = new JsonObject();
        JsonArray xui = new JsonArray();
        JsonObject u = new JsonObject();
        u.addProperty("uhs", uhs);
        xui.add(u);
        claims.add("xui", xui);
        token.add("DisplayClaims", claims);
        return token;
    }

    private static boolean error(HttpExchange ex, String error) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", error.replace('_', ' '));
        json(ex, 400, o);
        return true;
    }

    /** The url-encoded form of a POST body. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) return new HashMap<>();
        return query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }
}
