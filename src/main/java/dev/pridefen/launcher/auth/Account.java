package dev.pridefen.launcher.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One account of the launcher, persisted by {@link AccountStore}. Microsoft accounts carry a
 * Minecraft token and the serialized auth chain it is refreshed from; offline accounts only a name.
 */
public final class Account {

    public enum Type {MICROSOFT, OFFLINE}

    /**
     * A token this close to its expiry counts as expired, so it cannot run out mid-request.
     */
    private static final long EXPIRY_MARGIN_MS = 60_000;

    // gson friendly fields
    public Type   type;
    public String name;
    /** Without dashes, as MicrosoftAuth stores it. */
    public String uuid;
    public String mcAccessToken;
    public long   mcExpiresAt;
    public String xuid;
    /** The serialized MinecraftAuth chain that refresh() rebuilds the token from. */
    public String authJson;

    /**
     * Any other type, including a null one, counts as not online.
     */
    public boolean isOnline() {return type == Type.MICROSOFT;}

    /** Whether the Minecraft token can still be used. */
    public boolean tokenValid() {
        return mcAccessToken != null && !mcAccessToken.isEmpty()
                && System.currentTimeMillis() < mcExpiresAt - EXPIRY_MARGIN_MS;
    }

    /** 3-16 letters, numbers or _. */
    public static boolean validOfflineName(String name) {
        // matches() has to cover the whole string, so "a b" is refused for its space and "ab" for
        // being shorter than 3. A null name is rejected before the regex runs.
        return name != null && name.matches("[A-Za-z0-9_]{3,16}");
    }

    /** An offline account, with the name-derived uuid the game itself gives offline players. */
    public static Account offline(String name) {
        Account a = new Account();
        a.type = Type.OFFLINE;
        a.name = name;
        // nameUUIDFromBytes builds an MD5-based (version 3) UUID, so the same name always gets the
        // same uuid. The dashes are stripped to match the stored form.
        a.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        return a;
    }
}
