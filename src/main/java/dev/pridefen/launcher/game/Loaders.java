/*
 * Answers which Minecraft versions each mod loader supports and which loader build to install, by
 * fetching remote metadata and caching it in static fields for the life of the JVM.
 * supportedVersions and latest dispatch on the loader name: Fabric and Quilt query a meta service
 * chosen by meta, Forge reads a promotions object plus a maven listing, and NeoForge derives
 * Minecraft ids from its own version numbers. The lazy fetchers and supportedVersions synchronize
 * on the class, so concurrent callers share one download. No method here clears the caches.
 * Ordering of dotted versions goes through numericKey and compareNumbers.
 */
package dev.pridefen.launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pridefen.launcher.net.Http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mod-loader metadata: which Minecraft versions and loader versions exist, and where their
 * installers live.
 *
 * <ul>
 *   <li><b>Fabric / Quilt</b> — machine-readable meta API.</li>
 *   <li><b>Forge / NeoForge</b> — promotions and maven version listings; each version ships an
 *       installer jar (see {@link #installerUrl}).</li>
 * </ul>
 */
public final class Loaders {

    static final String FABRIC_META = "https://meta.fabricmc.net/v2";
    static final String QUILT_META = "https://meta.quiltmc.org/v3";
    private static final String FORGE_MAVEN = "https://maven.minecraftforge.net/net/minecraftforge/forge/";
    private static final String FORGE_PROMOS =
            "https://files.minecraftforge.net/net/minecraftforge/forge/promotions_slim.json";
    private static final String NEOFORGE_MAVEN = "https://maven.neoforged.net/releases/net/neoforged/neoforge/";
    private static final String NEOFORGE_VERSIONS =
            "https://maven.neoforged.net/api/maven/versions/releases/net/neoforged/neoforge";

    /**
     * Pulls each version element's text out of maven-metadata XML without an XML parser; the
     * capture stops at the next '<'.
     */
    private static final Pattern MAVEN_VERSION = Pattern.compile("<version>([^<]+)</version>");

    /**
     * Cache per loader name, holding unmodifiable sets; empty sets for unknown loaders are stored
     * too, so those are not recomputed.
     */
    private static final Map<String, Set<String>> SUPPORTED = new HashMap<>();
    /**
     * A null field means not fetched yet; a failed fetch leaves it null, so the next call retries.
     */
    private static JsonObject forgePromos;
    private static List<String> forgeVersions;
    private static List<String> neoForgeVersions;

    private Loaders() {}

    /**
     * Every name other than "quilt", including unknown ones, gets the Fabric base.
     */
    static String meta(String loader) {
        return "quilt".equals(loader) ? QUILT_META : FABRIC_META;
    }

    /** Minecraft ids a loader supports (cached per loader). Empty set for an unknown loader such as {@code vanilla}. */
    public static synchronized Set<String> supportedVersions(String loader) throws IOException {
        Set<String> cached = SUPPORTED.get(loader);
        if (cached != null) return cached;

        Set<String> set = new HashSet<>();
        // A null loader misses the cache and then makes this String switch throw
        // NullPointerException.
        switch (loader) {
            case "fabric", "quilt" -> {
                // An IOException from the fetch propagates before anything is cached.
                for (JsonElement e : Http.getJson(meta(loader) + "/versions/game").getAsJsonArray()) {
                    set.add(e.getAsJsonObject().get("version").getAsString());
                }
            }
            case "forge" -> {
                for (String key : forgePromos().getAsJsonObject("promos").keySet()) {
                    // Promo keys look like "<mc>-recommended" or "<mc>-latest"; cutting at the
                    // last hyphen gives e.g. "1.20.1-recommended" -> "1.20.1", and the set merges
                    // the two keys of one version.
                    String mc = key.substring(0, key.lastIndexOf('-'));
                    // Drops 1.0 to 1.5 and any id whose first two parts do not parse.
                    if (!olderThan16(mc)) set.add(mc);
                }
            }
            case "neoforge" -> {
                for (String v : neoForgeVersions()) {
                    // Ids that fit neither NeoForge numbering scheme map to null and are skipped.
                    String mc = neoForgeMinecraft(v);
                    if (mc != null) set.add(mc);
                }
            }
            default -> { }
        }
        // An immutable snapshot, so callers cannot alter the cached set.
        Set<String> result = Set.copyOf(set);
        SUPPORTED.put(loader, result);
        return result;
    }

    /**
     * Latest loader version for a Minecraft version: the first stable pick for Fabric/Quilt,
     * the "recommended"/"latest" promotion for Forge, the newest stable build for NeoForge.
     * {@code null} when the loader does not exist for that Minecraft version.
     */
    public static String latest(String loader, String mc) throws IOException {
        // Unknown loaders return null without any network call.
        return switch (loader) {
            case "fabric", "quilt" -> latestFabricLike(loader, mc);
            case "forge" -> latestForge(mc);
            case "neoforge" -> latestNeoForge(mc);
            default -> null;
        };
    }

    private static String latestFabricLike(String loader, String mc) throws IOException {
        List<String> stable = new ArrayList<>();
        List<String> all = new ArrayList<>();
        String url = meta(loader) + "/versions/loader/" + Http.enc(mc);
        Http.Response res = Http.get(url, Map.of());
        // 404 and 400 mean the meta service does not know that Minecraft version, reported as
        // null; other non-OK statuses throw.
        if (res.status() == 404 || res.status() == 400) return null;
        if (!res.ok()) throw new IOException("HTTP " + res.status() + " for " + url);
        for (JsonElement e : JsonParser.parseString(res.body()).getAsJsonArray()) {
            JsonObject l = e.getAsJsonObject().getAsJsonObject("loader");
            String version = l.get("version").getAsString();
            // An explicit stable flag wins: the first true entry returns at once, relying on the
            // service's ordering; without the flag, a version lacking a hyphen is counted as
            // stable.
            if (l.has("stable")) {
                if (l.get("stable").getAsBoolean()) return version; // first stable = default
                all.add(version);
            } else {
                all.add(version);
                if (!version.contains("-")) stable.add(version);
            }
        }
        // Falls back to every version when none is stable; null only when the list is empty.
        List<String> pick = stable.isEmpty() ? all : stable;
        if (pick.isEmpty()) return null;
        // Numeric order puts "0.15.10" after "0.15.9" (keys [0,15,10] vs [0,15,9] differ at index
        // 2), which plain string order would reverse; the last element is the highest.
        pick.sort(Comparator.comparing(Loaders::numericKey, Loaders::compareNumbers));
        return pick.get(pick.size() - 1);
    }

    private static String latestForge(String mc) throws IOException {
        JsonObject promos = forgePromos().getAsJsonObject("promos");
        String shortVersion = null;
        // A recommended promotion is preferred over latest.
        if (promos.has(mc + "-recommended")) {
            shortVersion = promos.get(mc + "-recommended").getAsString();
        } else if (promos.has(mc + "-latest")) {
            shortVersion = promos.get(mc + "-latest").getAsString();
        }
        if (shortVersion == null) return null;

        // promos give the short form; resolve it to the full maven id ("<mc>-<short>", possibly with a suffix).
        String exact = mc + "-" + shortVersion;
        // The first listing entry equal to exact or extending it with a hyphen wins, e.g. exact
        // "1.7.10-10.13.4.1614" matches "1.7.10-10.13.4.1614-1.7.10".
        for (String v : forgeVersions()) {
            if (v.equals(exact) || v.startsWith(exact + "-")) return v;
        }
        // With no listing match, the unresolved form is returned rather than null.
        return exact;
    }

    private static String latestNeoForge(String mc) throws IOException {
        List<String> matching = new ArrayList<>();
        for (String v : neoForgeVersions()) {
            // mc.equals(null) is false, so versions without a derivable Minecraft id never match.
            if (mc.equals(neoForgeMinecraft(v))) matching.add(v);
        }
        if (matching.isEmpty()) return null;
        matching.sort(Comparator.comparing(Loaders::numericKey, Loaders::compareNumbers));
        // Prefer the newest stable build; fall back to the newest prerelease when only betas exist.
        for (int i = matching.size() - 1; i >= 0; i--) {
            // A hyphen marks a prerelease, e.g. "20.4.80-beta".
            if (!matching.get(i).contains("-")) return matching.get(i);
        }
        return matching.get(matching.size() - 1);
    }

    /** Maven installer-jar URL for a Forge or NeoForge version id. */
    public static String installerUrl(String loader, String version) {
        // Any loader other than "neoforge" gets a Forge URL; the version appears both as directory
        // and inside the jar name.
        return "neoforge".equals(loader)
                ? NEOFORGE_MAVEN + version + "/neoforge-" + version + "-installer.jar"
                : FORGE_MAVEN + version + "/forge-" + version + "-installer.jar";
    }

    /* ---------------- Forge / NeoForge data ---------------- */

    private static synchronized JsonObject forgePromos() throws IOException {
        if (forgePromos == null) forgePromos = Http.getJson(FORGE_PROMOS).getAsJsonObject();
        return forgePromos;
    }

    private static synchronized List<String> forgeVersions() throws IOException {
        if (forgeVersions == null) {
            List<String> list = new ArrayList<>();
            // Versions are kept in the order they appear in the metadata file.
            Matcher m = MAVEN_VERSION.matcher(Http.getString(FORGE_MAVEN + "maven-metadata.xml"));
            while (m.find()) list.add(m.group(1));
            // Assigned only after the whole listing is parsed, so a failure midway leaves the
            // field null.
            forgeVersions = List.copyOf(list);
        }
        return forgeVersions;
    }

    private static synchronized List<String> neoForgeVersions() throws IOException {
        if (neoForgeVersions == null) {
            List<String> list = new ArrayList<>();
            // Expects a JSON object whose "versions" array holds plain strings.
            for (JsonElement e : Http.getJson(NEOFORGE_VERSIONS).getAsJsonObject().getAsJsonArray("versions")) {
                list.add(e.getAsString());
            }
            neoForgeVersions = List.copyOf(list);
        }
        return neoForgeVersions;
    }

    /** NeoForge encodes the Minecraft version in its own id: {@code 20.4.80} -> {@code 1.20.4}. */
    static String neoForgeMinecraft(String version) {
        // Suffixes after '-' or '+' are stripped first, e.g. "21.0.10-beta" -> "21.0.10".
        String base = version.split("[-+]")[0];
        String[] p = base.split("\\.");
        try {
            // Only the first part is parsed; a non-numeric one falls to the catch and yields null.
            int major = Integer.parseInt(p[0]);
            if (major >= 26 && p.length >= 4) {
                // Newer scheme: the first three numbers of a 4-part version, a zero patch dropped,
                // e.g. 26.1.2.3 -> 26.1.2, 26.2.0.0 -> 26.2.
                return p[0] + "." + p[1] + ("0".equals(p[2]) ? "" : "." + p[2]);
            }
            // Older scheme, e.g. 20.4.80 -> 1.20.4 and 21.0.5 -> 1.21; majors below 20, or a wrong
            // part count for either scheme, give null.
            if (major >= 20 && major < 26 && p.length == 3) {
                return "1." + p[0] + ("0".equals(p[1]) ? "" : "." + p[1]);
            }
        } catch (NumberFormatException ignored) { }
        return null;
    }

    /**
     * True for 1.0 to 1.5 (e.g. "1.5.2" has minor 5 < 6) and for ids whose first two parts do not
     * parse; single-part ids give false.
     */
    private static boolean olderThan16(String mc) {
        String[] p = mc.split("\\.");
        try {
            return p.length >= 2 && Integer.parseInt(p[0]) == 1 && Integer.parseInt(p[1]) < 6;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Suffixes are dropped and non-numeric parts become 0, so "1.0-beta" and "1.0" get equal keys.
     */
    private static int[] numericKey(String version) {
        String[] p = version.split("[-+]")[0].split("\\.");
        int[] out = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            try {
                out[i] = Integer.parseInt(p[i]);
            } catch (NumberFormatException e) {
                out[i] = 0;
            }
        }
        return out;
    }

    /**
     * Missing trailing parts count as zero, so [1,20] and [1,20,0] tie on values and the longer
     * array then sorts higher.
     */
    private static int compareNumbers(int[] a, int[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return Integer.compare(a.length, b.length);
    }
}
