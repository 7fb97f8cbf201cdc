/*
 * Singleton holding the launcher's social state for one account at a time. setAccount clears all
 * per-account state and, for an online account, opens a RelayConnection. Its state and message
 * callbacks are reposted to the Swing event thread, dropped if they come from a connection that is
 * no longer current, and sorted by message type into lists that get replaced as a whole. User
 * actions build small JSON messages and send them only while ONLINE; otherwise they record an
 * error that shows for ten seconds. Outfit edits are applied locally, cached per account in a JSON
 * file, and pushed after a debounce timer. Every change ends in changed(), which runs the
 * registered listeners.
 */
package dev.pridefen.launcher.social;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pridefen.launcher.Dirs;
import dev.pridefen.launcher.auth.Account;
import dev.pridefen.launcher.auth.AccountStore;
import dev.pridefen.launcher.auth.MicrosoftAuth;
import dev.pridefen.launcher.net.Http;
import dev.pridefen.shared.cosmetic.Outfit;
import dev.pridefen.shared.cosmetic.Slot;
import dev.pridefen.shared.net.RelayAddress;
import dev.pridefen.shared.net.RelayConnection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Everything social the launcher does, all over one relay connection:
 * real-time friends presence, direct messages, cosmetic sync and moderation.
 *
 * Offline accounts don't get a connection — they have no Mojang identity to
 * authenticate it with.
 *
 * Relay callbacks hop to the Swing thread before touching any state or
 * notifying {@link #listeners}.
 */
public final class LauncherSocial {

    /** The relay address baked into the launcher. */
    public static final String RELAY_ADDRESS = "relay.example:3719";

    /** Mojang session join, used to prove ownership of the account to the relay. */
    private static final String JOIN_URL = "https://sessionserver.mojang.com/session/minecraft/join";

    /**
     * Pretty printing only affects the layout of the cosmetics cache file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Per-conversation cap; adding a 201st line drops the oldest one.
     */
    private static final int MAX_CHAT_LINES = 200;

    public enum Status {
        /** No account at all. */
        NO_ACCOUNT,
        /** Offline accounts have no Mojang identity, so no relay access. */
        OFFLINE_ACCOUNT,
        /**
         * Set when a connection starts, and on relay CONNECTING events unless already ONLINE.
         */
        CONNECTING,
        ONLINE,
        /**
         * Set on the relay's OFFLINE event, with the relay's detail text kept in statusDetail.
         */
        DISCONNECTED
    }

    /** A friend as the launcher sees them. {@code world} is only set while hosting. */
    public record Friend(String uuid, String name, boolean online,
                         String status, String world, Outfit outfit) {
        /**
         * Offline wins over hosting, and hosting wins over status. Any unknown or empty status
         * reads as the main menu. friend() fills status with "" instead of null, which keeps the
         * switch from throwing.
         */
        public String statusText() {
            if (!online) return "Offline";
            if (world != null) return "Hosting " + world;
            return switch (status) {
                case "singleplayer" -> "Playing Singleplayer";
                case "multiplayer" -> "Playing Multiplayer";
                case "launcher" -> "In the Pridefen Launcher";
                default -> "In the Main Menu";
            };
        }
    }

    /** One line of a direct-message thread (both sides of the conversation). */
    public record ChatLine(boolean mine, String text, long time) {}

    /** One entry of the player's block list. */
    public record Blocked(String uuid, String name) {}

    /**
     * Built eagerly, so the debounce Timer exists before any account is set.
     */
    private static final LauncherSocial INSTANCE = new LauncherSocial();

    public static LauncherSocial get() {
        return INSTANCE;
    }

    /**
     * A copy-on-write list lets listeners be added while changed() is iterating.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    // Debounces outfit pushes, so only the last change in a burst is sent.
    private final Timer outfitTimer = new Timer(400, e -> pushOutfit());

    private Account account;
    private RelayConnection connection;
    private Status status = Status.NO_ACCOUNT;
    private String statusDetail = "";

    private String lastError = "";
    private long lastErrorAt;

    /**
     * These collections are replaced as a whole, never changed in place, so the accessors can hand
     * them out directly.
     */
    private List<Friend> friends = List.of();
    private List<Friend> incoming = List.of();
    private List<Friend> outgoing = List.of();
    private List<Blocked> blocked = List.of();
    private Set<String> mutedChats = Set.of();
    /**
     * Epoch millis when the mute ends; 0 means not muted.
     */
    private long mutedUntil;

    /**
     * Keyed by the other player's uuid and holds both sides of the thread.
     */
    private final Map<String, List<ChatLine>> conversations = new HashMap<>();
    private final Map<String, Integer> unread = new HashMap<>();
    /**
     * Uuid of the thread on screen; its incoming messages are not counted as unread.
     */
    private String openChat;

    private Outfit outfit = Outfit.EMPTY;
    /**
     * True while a local outfit edit has not yet been sent to the relay; it is also stored in the
     * cache so it survives a restart.
     */
    private boolean outfitPending;

    private LauncherSocial() {
        // One-shot timer: each restart() in wear pushes the send 400 ms past the latest edit.
        outfitTimer.setRepeats(false);
    }

    /** Connects (or disconnects) for the account that went live. */
    public void setAccount(Account a) {
        // The key combines type and uuid, so the same uuid under another account type counts as a
        // different account.
        String newKey = a == null ? "" : a.type + ":" + a.uuid;
        String oldKey = account == null ? "" : account.type + ":" + account.uuid;
        // Same account with a live connection is a no-op; same account after stop() (connection
        // null) reconnects.
        if (newKey.equals(oldKey) && connection != null) return;

        // Clearing connection first makes late events from the old connection fail the source
        // check in the callbacks.
        stop();
        account = a;
        friends = incoming = outgoing = List.of();
        blocked = List.of();
        mutedChats = Set.of();
        mutedUntil = 0;
        conversations.clear();
        unread.clear();
        openChat = null;
        outfit = Outfit.EMPTY;
        outfitPending = false;

        if (a == null) {
            status = Status.NO_ACCOUNT;
        } else if (!a.isOnline()) {
            status = Status.OFFLINE_ACCOUNT;
        } else {
            // Needs account set already, since the cache is keyed by account.uuid; a pending edit
            // from the last session is loaded here and sent on welcome.
            loadCachedOutfit();
            status = Status.CONNECTING;
            // Each callback names the connection it came from, so a replaced one's late events fail
            // the source check.
            RelayConnection[] source = new RelayConnection[1];
            connection = source[0] = new RelayConnection(
                    RelayAddress.parse(RELAY_ADDRESS), new LauncherIdentity(a), new RelayConnection.Listener() {
                @Override
                public void onState(RelayConnection.State state, String detail) {
                    LauncherSocial.this.onState(source[0], state, detail);
                }

                @Override
                public void onMessage(JsonObject m) {
                    LauncherSocial.this.onMessage(source[0], m);
                }
            }, RelayConnection.CLIENT_LAUNCHER);
            // Started only after connection is assigned, so its first events match the source
            // check.
            connection.start();
        }
        statusDetail = "";
        changed();
    }

    /**
     * Only closes and forgets the connection; status and the cached lists stay as they are until
     * setAccount resets them.
     */
    public void stop() {
        if (connection != null) {
            connection.stop();
            connection = null;
        }
    }

    // ---------------------------------------------------------------------
    // Relay callbacks (off the Swing thread) -> state, then the Swing thread.
    // ---------------------------------------------------------------------

    private void onState(RelayConnection source, RelayConnection.State state, String detail) {
        SwingUtilities.invokeLater(() -> {
            // Drops events from a replaced or stopped connection.
            if (source != connection || connection == null) return;
            switch (state) {
                case CONNECTING -> {
                    // A CONNECTING event that arrives while ONLINE leaves the shown status at
                    // ONLINE.
                    if (status != Status.ONLINE) status = Status.CONNECTING;
                }
                case ONLINE -> {
                    status = Status.ONLINE;
                    statusDetail = "";
                }
                case OFFLINE -> {
                    status = Status.DISCONNECTED;
                    statusDetail = detail;
                }
                // Other relay states change nothing, but listeners are still notified.
                default -> {}
            }
            changed();
        });
    }

    private void onMessage(RelayConnection source, JsonObject m) {
        SwingUtilities.invokeLater(() -> {
            if (source != connection || connection == null) return;
            // A malformed message is logged and skipped. Fields set before the failure stay set,
            // and changed() still runs.
            try {
                handle(m);
            } catch (RuntimeException e) {
                System.err.println("[Pridefen] bad relay message: " + e);
            }
            changed();
        });
    }

    private void handle(JsonObject m) {
        // A missing or non-primitive "t" becomes "" and falls to the default case.
        switch (str(m, "t")) {
            case "welcome" -> {
                mutedUntil = m.has("mutedUntil") ? m.get("mutedUntil").getAsLong() : 0;
                // Never stomp an edit the player made before the handshake finished.
                Outfit server = Outfit.fromJson(m.get("outfit"));
                // A local edit made before the handshake is sent instead of adopting the server's
                // outfit.
                if (outfitPending) pushOutfit();
                else {
                    outfit = server;
                    saveCachedOutfit();
                }
            }
            case "outfit" -> {
                // Server outfit updates are ignored while a local edit is still waiting to be
                // sent.
                if (!outfitPending) {
                    outfit = Outfit.fromJson(m.get("outfit"));
                    saveCachedOutfit();
                }
            }
            case "friends" -> {
                // Each list is read and sorted on its own; a missing key gives an empty list.
                friends = readFriends(m, "friends");
                incoming = readFriends(m, "incoming");
                outgoing = readFriends(m, "outgoing");
            }
            case "presence" -> onPresence(m);
            case "blocked" -> {
                List<Blocked> next = new ArrayList<>();
                if (m.has("players"))
                    for (JsonElement e : m.getAsJsonArray("players")) {
                        JsonObject o = e.getAsJsonObject();
                        next.add(new Blocked(str(o, "uuid"), str(o, "name")));
                    }
                // The block list is ordered by name, ignoring case.
                next.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
                blocked = next;
            }
            case "chat_mutes" -> {
                Set<String> next = new HashSet<>();
                for (JsonElement e : m.getAsJsonArray("players")) next.add(e.getAsString());
                // The whole set is replaced, so uuids missing from the message become unmuted.
                mutedChats = next;
            }
            case "muted" -> mutedUntil = m.has("until") ? m.get("until").getAsLong() : 0;
            case "dm" -> {
                String from = str(m, "from");
                // The timestamp is the local time of receipt, not the time the sender wrote it.
                addLine(from, new ChatLine(false, str(m, "text"), System.currentTimeMillis()));
                // merge starts a new count at 1 and adds 1 each time after that; messages in the
                // open thread are not counted.
                if (!from.equals(openChat)) unread.merge(from, 1, Integer::sum);
            }
            // Own messages appear only when the relay acknowledges them; sendMessage adds nothing
            // locally.
            case "dm_ack" ->
                    addLine(str(m, "to"), new ChatLine(true, str(m, "text"), System.currentTimeMillis()));
            case "error" -> {
                lastError = str(m, "message");
                lastErrorAt = System.currentTimeMillis();
                // A "muted" error code with an "until" value also moves the mute expiry.
                if ("muted".equals(str(m, "code")) && m.has("until")) mutedUntil = m.get("until").getAsLong();
            }
            default -> {}
        }
    }

    private void onPresence(JsonObject m) {
        Friend updated = friend(m);
        List<Friend> next = new ArrayList<>(friends);
        // Replaces the friend with the same uuid; presence for a uuid not in the list is ignored.
        next.replaceAll(f -> f.uuid().equals(updated.uuid()) ? updated : f);
        // Re-sorted because a change in online state moves the friend between groups.
        sort(next);
        friends = next;
    }

    private static List<Friend> readFriends(JsonObject m, String key) {
        List<Friend> out = new ArrayList<>();
        if (m.has(key)) for (JsonElement e : m.getAsJsonArray(key)) out.add(friend(e.getAsJsonObject()));
        sort(out);
        return out;
    }

    private static void sort(List<Friend> list) {
        // Online friends come first, then ordering is by name ignoring case: online "zed" sorts
        // before offline "Amy".
        list.sort((a, b) -> a.online() != b.online()
                ? (a.online() ? -1 : 1)
                : a.name().compareToIgnoreCase(b.name()));
    }

    private static Friend friend(JsonObject o) {
        // A missing "online" means offline, and a missing "world" becomes null, so statusText
        // falls back to status.
        return new Friend(str(o, "uuid"), str(o, "name"), o.has("online") && o.get("online").getAsBoolean(),
                str(o, "status"), o.has("world") ? str(o, "world") : null, Outfit.fromJson(o.get("outfit")));
    }

    private void addLine(String uuid, ChatLine line) {
        // Empty text, including a missing "text" field, is never stored.
        if (line.text().isEmpty()) return;
        List<ChatLine> lines = conversations.computeIfAbsent(uuid, u -> new ArrayList<>());
        lines.add(line);
        // One removal is enough because the list grows by only one line per call.
        if (lines.size() > MAX_CHAT_LINES) lines.remove(0);
    }

    // ---------------------------------------------------------------------
    // Actions
    // ---------------------------------------------------------------------

    public void addFriend(String name) {
        // Names are trimmed; uuid arguments in these actions are sent as given.
        send(of("friend_add", "name", name.trim()));
    }

    public void acceptFriend(String uuid) {
        send(of("friend_accept", "uuid", uuid));
    }

    public void declineFriend(String uuid) {
        send(of("friend_decline", "uuid", uuid));
    }

    public void removeFriend(String uuid) {
        send(of("friend_remove", "uuid", uuid));
    }

    public void block(String name, String uuid) {
        JsonObject m = of("block", "name", name.trim());
        if (uuid != null && !uuid.isEmpty()) m.addProperty("uuid", uuid);
        send(m);
        // Blocking the player whose thread is open also closes that thread, so their next messages
        // count as unread.
        if (uuid != null && uuid.equals(openChat)) openChat = null;
    }

    public void unblock(String uuid) {
        send(of("unblock", "uuid", uuid));
    }

    public void setChatMuted(String uuid, boolean mute) {
        // The local set changes at once, even if send below only records a "not connected" error.
        Set<String> next = new HashSet<>(mutedChats);
        if (mute) next.add(uuid);
        else next.remove(uuid);
        mutedChats = next;
        send(of(mute ? "mute_chat" : "unmute_chat", "uuid", uuid));
        changed();
    }

    public boolean isChatMuted(String uuid) {
        return mutedChats.contains(uuid);
    }

    public boolean isMuted() {
        return mutedUntil > System.currentTimeMillis();
    }

    public String mutedTimeLeft() {
        // Rounds up to whole minutes with a minimum of 1. For example, 61 min 30 s left gives
        // (3,690,000 + 59,999) / 60,000 = 62, shown as "1h 2m".
        long minutes = Math.max(1, (mutedUntil - System.currentTimeMillis() + 59_999) / 60_000);
        return minutes >= 60 ? (minutes / 60) + "h " + (minutes % 60) + "m" : minutes + "m";
    }

    public void sendMessage(String uuid, String text) {
        String clean = text.trim();
        // Text that is blank after trimming is not sent.
        if (!clean.isEmpty()) send(of("dm", "to", uuid, "text", clean));
    }

    public void setOpenChat(String uuid) {
        openChat = uuid;
        // Listeners are notified only when unread messages were cleared; just switching threads
        // does not notify.
        if (uuid != null && unread.remove(uuid) != null) changed();
    }

    // --- cosmetics -----------------------------------------------------

    /** Equips/unequips a slot on the local copy; syncs on the next quiet moment. */
    public void wear(Slot slot, String id) {
        // Edits are refused only for locked states; while CONNECTING or DISCONNECTED they are kept
        // as pending.
        if (status == Status.OFFLINE_ACCOUNT || status == Status.NO_ACCOUNT) return;
        Outfit next = outfit.with(slot, id);
        // An unchanged outfit skips the cache write and the timer.
        if (next.equals(outfit)) return;
        outfit = next;
        outfitPending = true;
        // Saved with pending set to true, so a restart before the push still sends the edit on the
        // next welcome.
        saveCachedOutfit();
        outfitTimer.restart();
        changed();
    }

    private void pushOutfit() {
        // Off-line or not yet ONLINE, the edit stays pending; the welcome handler sends it later.
        if (!outfitPending || status != Status.ONLINE || connection == null) return;
        JsonObject m = of("set_outfit");
        m.add("outfit", outfit.toJson());
        connection.send(m);
        // Pending is cleared right after the send, and the cache is rewritten to match.
        outfitPending = false;
        saveCachedOutfit();
        changed();
    }

    private void send(JsonObject m) {
        // Nothing is queued: the message is dropped and only the error text is kept.
        if (connection == null || status != Status.ONLINE) {
            lastError = "Not connected to Pridefen right now.";
            lastErrorAt = System.currentTimeMillis();
            changed();
            return;
        }
        connection.send(m);
    }

    // ---------------------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------------------

    public Status status() {
        return status;
    }

    public String statusDetail() {
        return statusDetail;
    }

    public Account account() {
        return account;
    }

    public List<Friend> friends() {
        return friends;
    }

    public List<Friend> incoming() {
        return incoming;
    }

    public List<Friend> outgoing() {
        return outgoing;
    }

    public List<Blocked> blocked() {
        return blocked;
    }

    public Outfit outfit() {
        return outfit;
    }

    public boolean outfitPending() {
        return outfitPending;
    }

    public boolean locked() {
        return status == Status.NO_ACCOUNT || status == Status.OFFLINE_ACCOUNT;
    }

    public String recentError() {
        // An error recorded 12 seconds ago returns "", and one from 3 seconds ago returns its
        // text.
        return System.currentTimeMillis() - lastErrorAt < 10_000 ? lastError : "";
    }

    public List<ChatLine> conversation(String uuid) {
        // Returns the stored list itself, or a shared empty list for an unknown uuid.
        return conversations.getOrDefault(uuid, List.of());
    }

    public int unread(String uuid) {
        return unread.getOrDefault(uuid, 0);
    }

    /**
     * Muted chats still keep their own unread counts but are left out of this total.
     */
    public int unreadTotal() {
        int total = 0;
        for (Map.Entry<String, Integer> e : unread.entrySet())
            if (!isChatMuted(e.getKey())) total += e.getValue();
        return total;
    }

    public Friend friendByUuid(String uuid) {
        // Searches only accepted friends, not incoming or outgoing requests.
        for (Friend f : friends) if (f.uuid().equals(uuid)) return f;
        return null;
    }

    public void addListener(Runnable r) {
        listeners.add(r);
    }

    private void changed() {
        // Listeners run on whichever thread called changed().
        for (Runnable r : listeners) r.run();
    }

    // ---------------------------------------------------------------------
    // Cosmetic cache — survives restarts, per account.
    // ---------------------------------------------------------------------

    private static Path cacheFile() {
        // One file holds every account's outfit, keyed by uuid.
        return Dirs.launcher().resolve("cosmetics.json");
    }

    private JsonObject readCache() {
        try {
            if (Files.exists(cacheFile())) {
                JsonElement e = JsonParser.parseString(Files.readString(cacheFile()));
                if (e.isJsonObject()) return e.getAsJsonObject();
            }
        } catch (IOException | RuntimeException ignored) {}
        // A missing, unreadable or non-object file all count as an empty cache.
        return new JsonObject();
    }

    private void loadCachedOutfit() {
        JsonObject all = readCache();
        // Looked up by uuid alone, without the account type.
        JsonElement mine = account == null ? null : all.get(account.uuid);
        if (mine != null && mine.isJsonObject()) {
            JsonObject o = mine.getAsJsonObject();
            outfit = Outfit.fromJson(o.get("outfit"));
            // A missing "pending" flag means no edit is waiting.
            outfitPending = o.has("pending") && o.get("pending").getAsBoolean();
        } else {
            outfit = Outfit.EMPTY;
            outfitPending = false;
        }
    }

    private void saveCachedOutfit() {
        if (account == null) return;
        // Reads the file again before writing, so other accounts' entries are kept.
        JsonObject all = readCache();
        JsonObject mine = new JsonObject();
        mine.add("outfit", outfit.toJson());
        mine.addProperty("pending", outfitPending);
        all.add(account.uuid, mine);
        try {
            // The whole file is rewritten; a failed write is only logged, and the in-memory outfit
            // stays as it is.
            Files.writeString(cacheFile(), GSON.toJson(all));
        } catch (IOException e) {
            System.err.println("Could not save cosmetics: " + e);
        }
    }

    private static JsonObject of(String type, String... fields) {
        JsonObject o = new JsonObject();
        o.addProperty("t", type);
        // Arguments alternate key and value: of("dm", "to", u, "text", t) gives
        // {"t":"dm","to":u,"text":t}.
        for (int i = 0; i < fields.length; i += 2) o.addProperty(fields[i], fields[i + 1]);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Missing, JSON null, arrays and objects all read as "".
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /** Mojang identity: refresh the Minecraft token if needed, then prove the account. */
    private static final class LauncherIdentity implements RelayConnection.Identity {

        /**
         * Not final, because a token refresh replaces the account held here.
         */
        private Account account;

        LauncherIdentity(Account account) {
            this.account = account;
        }

        @Override
        public String name() {
            return account.name;
        }

        @Override
        public void joinServer(String serverId) throws Exception {
            // An expired Minecraft token is refreshed and saved to the account store before
            // joining.
            if (!account.tokenValid()) {
                Account fresh = MicrosoftAuth.refresh(account);
                AccountStore.get().update(fresh);
                account = fresh;
            }
            JsonObject body = new JsonObject();
            body.addProperty("accessToken", account.mcAccessToken);
            body.addProperty("selectedProfile", account.uuid);
            body.addProperty("serverId", serverId);
            Http.Response r = Http.postJson(JOIN_URL, body, Map.of());
            // A non-OK response throws, so the relay's identity check fails with the HTTP status
            // in the message.
            if (!r.ok()) throw new IOException("Mojang session join failed: HTTP " + r.status());
        }
    }
}
