/*
 * Fetches the vanilla version manifest into immutable McVersion records and keeps the latest
 * result in a static cache. minecraft fetches on first use, while refreshMinecraft refetches and
 * replaces the cache every time; both synchronize on the class. find does a linear lookup in a
 * list the caller already holds.
 */
package dev.pridefen.launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pridefen.launcher.net.Http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The Mojang (vanilla) version list. */
public final class VersionList {

    /**
     * When built by refreshMinecraft, type defaults to "release", releaseTime to "" and sha1 to
     * null when the manifest omits them.
     */
    public record McVersion(String id, String type, String releaseTime, String url, String sha1) {
        public boolean release() {
            return "release".equals(type);
        }

        public boolean snapshot() {
            return "snapshot".equals(type);
        }

        public boolean old() {
            // Covers every type prefixed "old_"; records from refreshMinecraft never have a null
            // type because str supplies the default.
            return type.startsWith("old_");
        }
    }

    static final String MOJANG_MANIFEST =
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";

    private static List<McVersion> minecraft;

    private VersionList() {}

    /** Full Minecraft version list in manifest order (cached after the first fetch). */
    public static synchronized List<McVersion> minecraft() throws IOException {
        // If the fetch throws, the cache stays null and the next call retries.
        if (minecraft == null) refreshMinecraft();
        return minecraft;
    }

    public static synchronized List<McVersion> refreshMinecraft() throws IOException {
        JsonObject manifest = Http.getJson(MOJANG_MANIFEST).getAsJsonObject();
        List<McVersion> list = new ArrayList<>();
        for (JsonElement e : manifest.getAsJsonArray("versions")) {
            JsonObject v = e.getAsJsonObject();
            // id and url are required: a missing key makes get return null and getAsString throw.
            list.add(new McVersion(
                    v.get("id").getAsString(),
                    str(v, "type", "release"),
                    str(v, "releaseTime", ""),
                    v.get("url").getAsString(),
                    str(v, "sha1", null)));
        }
        // Assigned only after every entry parsed, so a failure keeps the previous cache.
        minecraft = List.copyOf(list);
        return minecraft;
    }

    /** Find a version by id in an already-fetched list. */
    public static McVersion find(List<McVersion> list, String id) {
        for (McVersion v : list) {
            // First match in list order; null when no id matches.
            if (v.id().equals(id)) return v;
        }
        return null;
    }

    private static String str(JsonObject o, String key, String def) {
        // A missing key and an explicit JSON null both yield the default.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }
}
