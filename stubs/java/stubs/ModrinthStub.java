/*
 * The project list is fixed at start-up: the data.json projects plus numbered filler projects,
 * each filler with one release version. Every version file is a jar that is built and served
 * before any request. The API answers only search, project and project-version paths.
 */
package stubs;

import static stubs.Stubs.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Modrinth's API (search with facets and paging, projects, project versions) and its
 * CDN, and for the maker's download server (pridefen.jar). Projects come from the "modrinth" part
 * of data.json; every version's file is a jar built here with the metadata its loaders read.
 */
public final class ModrinthStub {

    private static final Pattern VERSIONS = Pattern.compile("/v2/project/([^/]+)/version");
    private static final Pattern PROJECT = Pattern.compile("/v2/project/([^/]+)");
    private static final List<JsonObject> PROJECTS = new ArrayList<>();
    /** Versions a test has held back: they are not listed until released. */
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private ModrinthStub() {}

    static void register() throws IOException {
        JsonObject spec = data().getAsJsonObject("modrinth");
        for (JsonElement p : spec.getAsJsonArray("projects")) PROJECTS.add(p.getAsJsonObject());
        JsonObject fillers = spec.getAsJsonObject("fillers");
        for (int i = 1; i <= fillers.get("count").getAsInt(); i++) {
            String n = String.format("%02d", i);
            JsonObject version = new JsonObject();
            version.addProperty("id", "EX-" + n);
            version.addProperty("number", "1.0." + i);
            version.add("game_versions", fillers.get("game_versions"));
            version.add("loaders", fillers.get("loaders"));
            version.addProperty("type", "release");
            JsonArray versions = new JsonArray();
            versions.add(version);
            JsonObject p = new JsonObject();
            p.addProperty("id", "Example" + n);
            p.addProperty("slug", "example-mod-" + n);
            p.addProperty("modid", "example" + n);
            p.addProperty("title", fillers.get("title").getAsString() + " " + n);
            p.addProperty("author", "examples");
            p.addProperty("downloads", 1000 * i);
            p.addProperty("description", "Example mod number " + n + ".");
            p.add("versions", versions);
            PROJECTS.add(p);
        }
        for (JsonObject p : PROJECTS) {
            for (JsonElement v : p.getAsJsonArray("versions")) {
                JsonObject version = v.getAsJsonObject();
                version.add("file", file(p, version));
            }
        }
        handle("api.modrinth.com", ModrinthStub::api);

        JsonObject pridefen = data().getAsJsonObject("pridefen");
        serve(pridefen.get("url").getAsString(), modJar(pridefen.get("modid").getAsString(),
                pridefen.get("version").getAsString(), List.of("fabric")));
    }

    /** Holds a version back (it is not listed) or releases it; for a test's own call. */
    public static void hold(String versionId, boolean held) {
        if (held) HELD.add(versionId);
        else HELD.remove(versionId);
    }

    /** A mod jar with the metadata file of each loader it is for. */
    public static byte[] modJar(String modId, String version, List<String> loaders) throws IOException {
        Map<String, Object> entries = new LinkedHashMap<>();
        if (loaders.contains("fabric")) {
            entries.put("fabric.mod.json", "{\"schemaVersion\": 1, \"id\": \"" + modId + "\", \"version\": \"" + version + "\"}");
        }
        if (loaders.contains("quilt")) {
            entries.put("quilt.mod.json", "{\"schema_version\": 1, \"quilt_loader\": {\"id\": \"" + modId
                    + "\", \"version\": \"" + version + "\"}}");
        }
        String toml = "modLoader=\"javafml\"\nloaderVersion=\"[1,)\"\n[[mods]]\nmodId=\"" + modId + "\"\nversion=\"" + version + "\"\n";
        if (loaders.contains("forge")) entries.put("META-INF/mods.toml", toml);
        if (loaders.contains("neoforge")) entries.put("META-INF/neoforge.mods.toml", toml);
        return jar(entries);
    }

    private static JsonObject file(JsonObject project, JsonObject version) throws IOException {
        List<String> loaders = new ArrayList<>();
        version.getAsJsonArray("loaders").forEach(l -> loaders.add(l.getAsString()));
        String number = version.get("number").getAsString();
        String fileName = project.get("slug").getAsString() + "-" + number + ".jar";
        byte[] jar = modJar(project.get("modid").getAsString(), number, loaders);
        String url = "https://cdn.modrinth.com/data/" + project.get("id").getAsString() + "/versions/"
                + version.get("id").getAsString() + "/" + fileName;
        serve(url, jar);
        JsonObject f = new JsonObject();
        JsonObject hashes = new JsonObject();
        hashes.addProperty("sha1", sha1(jar));
        f.add("hashes", hashes);
        f.addProperty("url", url);
        f.addProperty("filename", fileName);
        // Each version has exactly one file, and that file is always marked primary.
        f.addProperty("primary", true);
        f.addProperty("size", jar.length);
        return f;
    }

    private static boolean api(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/v2/search")) {
            json(ex, 200, search(q));
            return true;
        }
        Matcher m = VERSIONS.matcher(path);
        if (m.matches()) {
            JsonObject p = project(m.group(1));
            if (p == null) return false;
            json(ex, 200, versions(p, list(q.get("loaders")), list(q.get("game_versions"))));
            return true;
        }
        m = PROJECT.matcher(path);
        if (m.matches()) {
            JsonObject p = project(m.group(1));
            if (p == null) return false;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "slug", "title", "description"}) o.add(k, p.get(k));
            // project_type is always mod here, and the reply holds only these fields and the
            // loaders, far fewer than Modrinth's project object.
            o.addProperty("project_type", "mod");
            o.add("loaders", loaders(p));
            json(ex, 200, o);
            return true;
        }
        return false;
    }

    private static JsonObject project(String idOrSlug) {
        for (JsonObject p : PROJECTS) {
            if (p.get("id").getAsString().equals(idOrSlug) || p.get("slug").getAsString().equals(idOrSlug)) return p;
        }
        return null;
    }

    /** Every loader and game version of the project's versions: its search categories. */
    private static JsonArray loaders(JsonObject p) {
        JsonArray out = new JsonArray();
        for (JsonElement v : p.getAsJsonArray("versions"))
            for (JsonElement l : v.getAsJsonObject().getAsJsonArray("loaders")) if (!out.contains(l)) out.add(l);
        return out;
    }

    private static JsonArray gameVersions(JsonObject p) {
        JsonArray out = new JsonArray();
        for (JsonElement v : p.getAsJsonArray("versions"))
            for (JsonElement g : v.getAsJsonObject().getAsJsonArray("game_versions")) if (!out.contains(g)) out.add(g);
        return out;
    }

    /** Facets: all groups must match, any facet within a group. */
    private static JsonObject search(Map<String, String> q) {
        String text = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        JsonArray facets = q.containsKey("facets") ? JsonParser.parseString(q.get("facets")).getAsJsonArray() : new JsonArray();
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject p : PROJECTS) {
            String hay = (p.get("title").getAsString() + " " + p.get("description").getAsString() + " "
                    + p.get("slug").getAsString()).toLowerCase(Locale.ROOT);
            if (!text.isEmpty() && !hay.contains(text)) continue;
            boolean all = true;
            for (JsonElement group : facets) {
                boolean any = false;
                for (JsonElement f : group.getAsJsonArray()) any |= facet(p, f.getAsString());
                all &= any;
            }
            if (all) hits.add(p);
        }
        Comparator<JsonObject> byDownloads = Comparator.comparingLong(p -> -p.get("downloads").getAsLong());
        // Only relevance ranks differently, by title match and then downloads. Any other index,
        // such as newest or follows on Modrinth, sorts by downloads here.
        if ("relevance".equals(q.get("index"))) {
            hits.sort(Comparator.comparing((JsonObject p) -> !p.get("title").getAsString().toLowerCase(Locale.ROOT).contains(text))
                    .thenComparing(byDownloads));
        } else {
            hits.sort(byDownloads);
        }
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        // No upper bound is put on limit here, while Modrinth caps it at 100.
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        JsonArray page = new JsonArray();
        for (JsonObject p : hits.subList(Math.min(offset, hits.size()), Math.min(offset + limit, hits.size()))) {
            JsonObject h = new JsonObject();
            h.add("project_id", p.get("id"));
            for (String k : new String[]{"slug", "title", "description", "author", "downloads"}) h.add(k, p.get(k));
            h.addProperty("project_type", "mod");
            h.add("categories", loaders(p));
            h.add("versions", gameVersions(p));
            page.add(h);
        }
        JsonObject o = new JsonObject();
        o.add("hits", page);
        o.addProperty("offset", offset);
        o.addProperty("limit", limit);
        o.addProperty("total_hits", hits.size());
        return o;
    }

    private static boolean facet(JsonObject p, String facet) {
        int colon = facet.indexOf(':');
        String key = facet.substring(0, colon), value = facet.substring(colon + 1);
        return switch (key) {
            // Only the project_type, categories and versions keys are understood, and project_type
            // matches just mod; any other key matches nothing. Categories here are only the
            // loaders, not Modrinth's other category tags.
            case "project_type" -> value.equals("mod");
            case "categories" -> loaders(p).toString().contains("\"" + value + "\"");
            case "versions" -> gameVersions(p).toString().contains("\"" + value + "\"");
            default -> false;
        };
    }

    /** The project's versions for any of the loaders and game versions, newest first. */
    private static JsonArray versions(JsonObject p, List<String> loaders, List<String> games) {
        JsonArray out = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("versions")) {
            JsonObject v = e.getAsJsonObject();
            if (HELD.contains(v.get("id").getAsString())) continue;
            if (!loaders.isEmpty() && loaders.stream().noneMatch(l -> v.getAsJsonArray("loaders").toString().contains("\"" + l + "\""))) continue;
            if (!games.isEmpty() && games.stream().noneMatch(g -> v.getAsJsonArray("game_versions").toString().contains("\"" + g + "\""))) continue;
            JsonObject o = new JsonObject();
            o.add("id", v.get("id"));
            o.add("project_id", p.get("id"));
            o.add("version_number", v.get("number"));
            o.add("version_type", v.get("type"));
            o.add("game_versions", v.get("game_versions"));
            o.add("loaders", v.get("loaders"));
            JsonArray files = new JsonArray();
            files.add(v.get("file"));
            o.add("files", files);
            o.add("dependencies", v.has("dependencies") ? v.get("dependencies") : new JsonArray());
            out.add(o);
        }
        return out;
    }

    private static List<String> list(String json) {
        List<String> out = new ArrayList<>();
        if (json != null) JsonParser.parseString(json).getAsJsonArray().forEach(e -> out.add(e.getAsString()));
        return out;
    }
}
