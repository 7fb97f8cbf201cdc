/*
 * Accepts loopback connections on a background thread and gives each client its own daemon thread.
 * The protocol is newline-separated JSON objects: a hello carrying the protocol number, then a
 * nonce challenge checked against MojangProfiles.joined, then a welcome and the player's lists
 * before handle processes each later message. Users stay in USERS by uuid for the life of the
 * process. ONLINE holds at most one session per uuid, and a new login replaces the old one. Each
 * change to friends, requests, blocks or mutes is pushed to the affected players who are online.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pridefen.shared.cosmetic.Outfit;
import dev.pridefen.shared.net.RelayConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Pridefen relay (a plain stand-in) on 127.0.0.1:3719: line-delimited JSON as
 * the client speaks it. A login is accepted only when the session stand-in saw that player join
 * with the server id both nonces give. Friends, requests, blocks, chat mutes, outfits and direct
 * messages live in memory.
 */
public final class Relay {

    static final int PORT = 3719;
    private static final int PROTOCOL = 2;

    /** A player who has connected once. */
    private static final class User {
        final String uuid, name;
        JsonObject outfit = Outfit.EMPTY.toJson();
        final Set<String> friends = ConcurrentHashMap.newKeySet(), incoming = ConcurrentHashMap.newKeySet(),
                outgoing = ConcurrentHashMap.newKeySet(), chatMutes = ConcurrentHashMap.newKeySet();
        final Map<String, String> blocked = new ConcurrentHashMap<>();

        User(String uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }

    /** One logged-in connection. */
    private static final class Session {
        final Socket socket;
        final BufferedWriter out;
        final String status;

        Session(Socket socket, String client) throws IOException {
            this.socket = socket;
            this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            this.status = RelayConnection.CLIENT_LAUNCHER.equals(client) ? "launcher" : "";
        }

        synchronized void send(JsonObject m) {
            try {
                out.write(m.toString());
                out.write('\n');
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static final Map<String, User> USERS = new ConcurrentHashMap<>();
    private static final Map<String, Session> ONLINE = new ConcurrentHashMap<>();
    private static volatile ServerSocket server;

    private Relay() {}

    static synchronized void start() throws IOException {
        if (server != null) return;
        ServerSocket s = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        server = s;
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    Thread h = new Thread(() -> serve(c), "stubs-relay-client");
                    h.setDaemon(true);
                    h.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "stubs-relay");
        t.setDaemon(true);
        t.start();
    }

    /** Takes the relay down (every connection dropped, none accepted) or up again; for a test's own call. */
    public static synchronized void down(boolean down) throws IOException {
        if (down) {
            if (server != null) server.close();
            server = null;
            ONLINE.values().forEach(Session::close);
        } else {
            start();
        }
    }

    /** The outfit the relay holds for a player, or null when they never connected. */
    public static JsonObject outfit(String name) {
        User u = byName(name);
        return u == null ? null : u.outfit;
    }

    private static User byName(String name) {
        for (User u : USERS.values()) if (u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    private static void serve(Socket socket) {
        User user = null;
        Session session = null;
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Session raw = new Session(socket, "");
            JsonObject hello = read(in);
            if (!"hello".equals(str(hello, "t")) || !hello.has("v") || hello.get("v").getAsInt() != PROTOCOL) {
                raw.send(error("outdated", "This version of Pridefen is out of date. Please update it."));
                return;
            }
            String name = str(hello, "name");
            String nonce = Microsoft.token();
            raw.send(message("challenge", "nonce", nonce));
            JsonObject auth = read(in);
            if (!MojangProfiles.joined(name, RelayConnection.serverId(nonce, str(auth, "clientNonce")))) {
                raw.send(error("auth", "Could not verify your Minecraft account. Log in again."));
                return;
            }
            String uuid = MojangProfiles.player(name).uuid;
            user = USERS.computeIfAbsent(uuid, u -> new User(u, name));
            session = new Session(socket, str(hello, "client"));
            Session old = ONLINE.put(uuid, session);
            if (old != null) {
                old.send(error("replaced", "You connected from somewhere else."));
                old.close();
            }
            JsonObject welcome = message("welcome", "uuid", uuid, "name", user.name);
            welcome.add("outfit", user.outfit);
            welcome.addProperty("mutedUntil", 0);
            session.send(welcome);
            sendLists(user);
            sendBlocked(user);
            sendMutes(user);
            presence(user);
            for (String line; (line = in.readLine()) != null; ) handle(user, session, JsonParser.parseString(line).getAsJsonObject());
        } catch (IOException | RuntimeException e) {
            // connection over
        } finally {
            if (user != null && ONLINE.remove(user.uuid, session)) presence(user);
        }
    }

    private static void handle(User me, Session s, JsonObject m) {
        String uuid = str(m, "uuid").replace("-", "");
        User other = USERS.get(uuid);
        switch (str(m, "t")) {
            case "ping" -> s.send(message("pong"));
            case "set_outfit" -> {
                me.outfit = Outfit.fromJson(m.get("outfit")).toJson();
                JsonObject echo = message("outfit");
                echo.add("outfit", me.outfit);
                s.send(echo);
                presence(me);
            }
            case "friend_add" -> {
                User target = byName(str(m, "name"));
                if (target == null) {
                    s.send(error("unknown", "No player called " + str(m, "name") + " has played with Pridefen."));
                } else if (target == me || me.friends.contains(target.uuid)
                        || me.blocked.containsKey(target.uuid) || target.blocked.containsKey(me.uuid)) {
                    s.send(error("friend", "You can't add " + target.name + "."));
                } else if (me.incoming.contains(target.uuid)) {
                    befriend(me, target);
                } else {
                    me.outgoing.add(target.uuid);
                    target.incoming.add(me.uuid);
                    sendLists(me);
                    sendLists(target);
                }
            }
            case "friend_accept" -> {
                if (other != null && me.incoming.contains(uuid)) befriend(me, other);
            }
            case "friend_decline" -> {
                if (other == null) return;
                unlink(me, other);
                sendLists(me);
                sendLists(other);
            }
            case "friend_remove" -> {
                if (other == null) return;
                me.friends.remove(uuid);
                other.friends.remove(me.uuid);
                sendLists(me);
                sendLists(other);
            }
            case "block" -> {
                User target = other != null ? other : byName(str(m, "name"));
                String id = target != null ? target.uuid : uuid;
                if (id.isEmpty()) {
                    s.send(error("unknown", "No player called " + str(m, "name") + "."));
                    return;
                }
                me.blocked.put(id, target != null ? target.name : str(m, "name"));
                if (target != null) {
                    unlink(me, target);
                    me.friends.remove(target.uuid);
                    target.friends.remove(me.uuid);
                    sendLists(target);
                }
                sendLists(me);
                sendBlocked(me);
            }
            case "unblock" -> {
                me.blocked.remove(uuid);
                sendBlocked(me);
            }
            case "mute_chat", "unmute_chat" -> {
                if (str(m, "t").equals("mute_chat")) me.chatMutes.add(uuid);
                else me.chatMutes.remove(uuid);
                sendMutes(me);
            }
            case "dm" -> {
                String to = str(m, "to").replace("-", "");
                Session target = ONLINE.get(to);
                if (!me.friends.contains(to)) {
                    s.send(error("dm", "You can only message friends."));
                } else if (target == null) {
                    s.send(error("dm", USERS.get(to).name + " is not online."));
                } else {
                    JsonObject dm = message("dm", "from", me.uuid, "name", me.name, "text", str(m, "text"));
                    target.send(dm);
                    s.send(message("dm_ack", "to", to, "text", str(m, "text")));
                }
            }
            default -> s.send(error("unknown", "Unknown message."));
        }
    }

    private static void befriend(User a, User b) {
        unlink(a, b);
        a.friends.add(b.uuid);
        b.friends.add(a.uuid);
        sendLists(a);
        sendLists(b);
    }

    /** Drops every request between the two, both ways. */
    private static void unlink(User a, User b) {
        a.incoming.remove(b.uuid);
        a.outgoing.remove(b.uuid);
        b.incoming.remove(a.uuid);
        b.outgoing.remove(a.uuid);
    }

    private static void sendLists(User u) {
        Session s = ONLINE.get(u.uuid);
        if (s == null) return;
        JsonObject m = message("friends");
        m.add("friends", friends(u.friends));
        m.add("incoming", friends(u.incoming));
        m.add("outgoing", friends(u.outgoing));
        s.send(m);
    }

    private static void sendBlocked(User u) {
        Session s = ONLINE.get(u.uuid);
        if (s == null) return;
        JsonArray players = new JsonArray();
        u.blocked.forEach((id, name) -> {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", id);
            o.addProperty("name", name);
            players.add(o);
        });
        JsonObject m = message("blocked");
        m.add("players", players);
        s.send(m);
    }

    private static void sendMutes(User u) {
        Session s = ONLINE.get(u.uuid);
        if (s == null) return;
        JsonArray players = new JsonArray();
        u.chatMutes.forEach(players::add);
        JsonObject m = message("chat_mutes");
        m.add("players", players);
        s.send(m);
    }

    /** The player as a friend entry: name, online state, status and outfit. */
    private static JsonObject friend(User u) {
        Session s = ONLINE.get(u.uuid);
        JsonObject o = new JsonObject();
        o.addProperty("uuid", u.uuid);
        o.addProperty("name", u.name);
        o.addProperty("online", s != null);
        o.addProperty("status", s == null ? "" : s.status);
        o.add("outfit", u.outfit);
        return o;
    }

    private static JsonArray friends(Set<String> uuids) {
        JsonArray out = new JsonArray();
        for (String id : uuids) {
            User u = USERS.get(id);
            if (u != null) out.add(friend(u));
        }
        return out;
    }

    /** Tells the player's online friends how they are now. */
    private static void presence(User u) {
        JsonObject m = friend(u);
        m.addProperty("t", "presence");
        List<String> friends = new ArrayList<>(u.friends);
        for (String id : friends) {
            Session s = ONLINE.get(id);
            if (s != null) s.send(m);
        }
    }

    private static JsonObject read(BufferedReader in) throws IOException {
        String line = in.readLine();
        if (line == null) throw new IOException("closed");
        JsonElement e = JsonParser.parseString(line);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject message(String type, String... fields) {
        JsonObject o = new JsonObject();
        o.addProperty("t", type);
        for (int i = 0; i + 1 < fields.length; i += 2) o.addProperty(fields[i], fields[i + 1]);
        return o;
    }

    private static JsonObject error(String code, String text) {
        return message("error", "code", code, "message", text);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }
}
