/*
 * Queries the Modrinth API by building URLs, fetching JSON through Http and mapping the responses
 * into the Hit, Version and Project records. search and latest both widen the instance's loader
 * through loaders, so a Quilt instance also matches Fabric projects. latest chooses one version
 * and one file and gathers the ids of required dependency projects, which ModManager.install feeds
 * back into its worklist. Optional string fields go through str, so a missing or JSON-null value
 * becomes an empty string, not null.
 */
package dev.pridefen.launcher.mods;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pridefen.launcher.net.Http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Minimal client for the Modrinth API. */
public final class Modrinth {

    private static final String API = "https://api.modrinth.com/v2";
    /** Modrinth project id of Fabric API. */
    public static final String FABRIC_API_ID = "P7dR8mSH";

    private Modrinth() {}

    public record Hit(String projectId, String slug, String title, String description,
                      String author, long downloads, String iconUrl) {}
    /**
     * sha1 is null when the chosen file lists no sha1 hash, size is 0 when absent, and
     * requiredProjects holds project ids only.
     */
    public record Version(String id, String projectId, String versionNumber, String fileUrl,
                          String fileName, String sha1, long size, List<String> requiredProjects) {}
    public record Project(String title, String iconUrl) {}

    /**
     * @param loader fabric / forge / neoforge / quilt — facet on both the loader AND the
     * game version, so only mods this instance can install are returned.
     */
    public static List<Hit> search(String query, int offset, String mcVersion, String loader)
            throws IOException {
        // Loader categories share one inner facet array, so they are ORed; separate inner arrays
        // are ANDed. For quilt and game version 1.20.1 this gives
        // [["project_type:mod"],["categories:quilt","categories:fabric"],["versions:1.20.1"]].
        StringBuilder categories = new StringBuilder();
        for (String loaderName : loaders(loader)) {
            if (categories.length() > 0) categories.append(',');
            categories.append("\"categories:").append(loaderName).append('"');
        }
        String facets = "[[\"project_type:mod\"],[" + categories + "],[\"versions:" + mcVersion + "\"]]";
        // Pages of 40 hits are selected by offset; an empty or blank query sorts by downloads,
        // otherwise by relevance.
        String url = API + "/search?limit=40&offset=" + offset
                + "&index=" + (query.isBlank() ? "downloads" : "relevance")
                + "&query=" + Http.enc(query)
                + "&facets=" + Http.enc(facets);
        JsonObject o = Http.getJson(url).getAsJsonObject();
        List<Hit> hits = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("hits")) {
            JsonObject h = e.getAsJsonObject();
            // project_id is read without str, so a hit missing it fails with an exception instead
            // of getting an empty id.
            hits.add(new Hit(
                    h.get("project_id").getAsString(),
                    str(h, "slug"), str(h, "title"), str(h, "description"),
                    str(h, "author"),
                    h.has("downloads") ? h.get("downloads").getAsLong() : 0,
                    str(h, "icon_url")));
        }
        return hits;
    }

    /**
     * The version to install for this instance: the first release listed for the loader
     * and game version, falling back to the first version of any type if none is a release.
     */
    public static Version latest(String projectId, String mcVersion, String loader) throws IOException {
        StringBuilder loaderList = new StringBuilder("[");
        for (String loaderName : loaders(loader)) {
            // The builder already holds "[", so a length above 1 means an earlier loader was
            // written, e.g. ["quilt","fabric"].
            if (loaderList.length() > 1) loaderList.append(',');
            loaderList.append('"').append(loaderName).append('"');
        }
        loaderList.append(']');
        String url = API + "/project/" + Http.enc(projectId) + "/version"
                + "?loaders=" + Http.enc(loaderList.toString())
                + "&game_versions=" + Http.enc("[\"" + mcVersion + "\"]");
        JsonArray versions = Http.getJson(url).getAsJsonArray();
        // Null means no version matches this loader and game version; callers treat it as nothing
        // available.
        if (versions.isEmpty()) return null;

        JsonObject pick = null;
        // Versions are taken in the order the API returns them; the first release wins and the
        // first entry is the fallback.
        for (JsonElement e : versions) {
            JsonObject v = e.getAsJsonObject();
            if ("release".equals(str(v, "version_type"))) { pick = v; break; }
        }
        if (pick == null) pick = versions.get(0).getAsJsonObject();

        JsonArray files = pick.getAsJsonArray("files");
        // A chosen version with no files also yields null.
        if (files.isEmpty()) return null;
        JsonObject file = files.get(0).getAsJsonObject();
        // The file flagged primary is preferred, otherwise the first file is used.
        for (JsonElement e : files) {
            if (e.getAsJsonObject().has("primary") && e.getAsJsonObject().get("primary").getAsBoolean()) {
                file = e.getAsJsonObject();
                break;
            }
        }

        List<String> required = new ArrayList<>();
        if (pick.has("dependencies")) {
            for (JsonElement e : pick.getAsJsonArray("dependencies")) {
                JsonObject d = e.getAsJsonObject();
                // Only required dependencies that name a project are kept; ones given without a
                // project id are skipped.
                if ("required".equals(str(d, "dependency_type"))
                        && d.has("project_id") && !d.get("project_id").isJsonNull()) {
                    required.add(d.get("project_id").getAsString());
                }
            }
        }

        // A null sha1 is passed on by installVersion to Http.download as the expected hash.
        JsonObject hashes = file.getAsJsonObject("hashes");
        return new Version(
                pick.get("id").getAsString(),
                pick.get("project_id").getAsString(),
                str(pick, "version_number"),
                file.get("url").getAsString(),
                file.get("filename").getAsString(),
                hashes != null && hashes.has("sha1") ? hashes.get("sha1").getAsString() : null,
                file.has("size") ? file.get("size").getAsLong() : 0,
                required);
    }

    private static List<String> loaders(String loader) {
        // Quilt instances also accept Fabric builds, matching checkLoader's rule for local jars.
        return "quilt".equals(loader) ? List.of("quilt", "fabric") : List.of(loader);
    }

    public static Project project(String projectId) throws IOException {
        JsonObject o = Http.getJson(API + "/project/" + Http.enc(projectId)).getAsJsonObject();
        return new Project(str(o, "title"), str(o, "icon_url"));
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
