/*
 * Acts as a second relay client. It signs in through MicrosoftAuth's device flow, opens its own
 * RelayConnection, and records each state change and message it receives. The same object is
 * passed as the connection's listener and its identity, so the relay reads name and joinServer
 * from it and calls back into onState and onMessage. messages is a CopyOnWriteArrayList and state
 * and detail are volatile so the test can read what the callbacks write.
 */
package dev.pridefen.launcher.social;

import com.google.gson.JsonObject;

import dev.pridefen.launcher.Gui;
import dev.pridefen.launcher.auth.Account;
import dev.pridefen.launcher.auth.MicrosoftAuth;
import dev.pridefen.launcher.net.Http;
import dev.pridefen.shared.net.RelayAddress;
import dev.pridefen.shared.net.RelayConnection;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import stubs.MojangProfiles;

/** A second player, in game: signed in through the stand-ins and on the relay with its own client. */
public final class OtherPlayer implements RelayConnection.Listener, RelayConnection.Identity {

    public final Account account;
    public final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    public volatile RelayConnection.State state = RelayConnection.State.OFFLINE;
    public volatile String detail = "";
    /**
     * Decides whether joinServer contacts the session server.
     */
    private final boolean join;
    /**
     * Replaced on each connect; disconnect and send act on whichever connection is current.
     */
    private RelayConnection connection;

    /** A player who owns the game and, when {@code join} is false, never proves it to the session server. */
    public OtherPlayer(String name, boolean join) throws Exception {
        // Ownership is registered before sign-in, and approve completes the code for this name
        // before finishDeviceLogin returns the account.
        MojangProfiles.own(name);
        MicrosoftAuth.DeviceCode dc = MicrosoftAuth.startDeviceLogin();
        Gui.approve(dc.userCode(), name);
        this.account = MicrosoftAuth.finishDeviceLogin(dc);
        this.join = join;
        connect();
    }

    public void connect() {
        // Each call builds a fresh connection to the launcher's relay address.
        connection = new RelayConnection(RelayAddress.parse(LauncherSocial.RELAY_ADDRESS), this, this);
        connection.start();
    }

    public void disconnect() {
        connection.stop();
    }

    public void send(String type, String... fields) {
        JsonObject o = new JsonObject();
        o.addProperty("t", type);
        // fields alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < fields.length; i += 2) o.addProperty(fields[i], fields[i + 1]);
        connection.send(o);
    }

    /** Waits for a message of this type that passes the test. */
    public JsonObject await(String type, Predicate<JsonObject> test) throws Exception {
        // The whole recorded list is searched each time, so a message that arrived before the call
        // is found too.
        return Gui.await(() -> messages.stream()
                .filter(m -> type.equals(m.get("t").getAsString()) && test.test(m)).findFirst().orElse(null));
    }

    @Override
    public String name() {
        return account.name;
    }

    @Override
    public void joinServer(String serverId) throws IOException {
        // With join false the session server never hears from this player.
        if (!join) return;
        JsonObject body = new JsonObject();
        body.addProperty("accessToken", account.mcAccessToken);
        body.addProperty("selectedProfile", account.uuid);
        body.addProperty("serverId", serverId);
        // Sends the access token, uuid and server id, and a failed post propagates as IOException.
        Http.postJson("https://sessionserver.mojang.com/session/minecraft/join", body, Map.of());
    }

    @Override
    public void onState(RelayConnection.State state, String detail) {
        this.state = state;
        this.detail = detail;
    }

    @Override
    public void onMessage(JsonObject message) {
        messages.add(message);
    }
}
