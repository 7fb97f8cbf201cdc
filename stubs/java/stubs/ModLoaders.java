package stubs;

import static stubs.Stubs.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.game.CopyProcessor;
import stubs.game.LoaderMain;

/**
 * Stand-in for the mod loaders' services: Fabric meta v2 and Quilt meta v3 with their maven
 * repositories, Forge's promotions, maven metadata and installer jars, and NeoForge's version API
 * and installer jars. Installers and loader jars are built from the "fabric", "quilt", "forge" and
 * "neoforge" parts of data.json, each holding the loader stand-in as its main class.
 */
final class ModLoaders {

    private static final Pattern FABRIC_LIKE = Pattern.compile("/v[23]/versions/(game|loader/([^/]+)(?:/([^/]+)/profile/json)?)");
    private static final Pattern INSTALLER = Pattern.compile(".*/([^/]+)/(?:forge|neoforge)-\\1-installer\\.jar(\\.sha1)?");
    private static final Map<String, byte[]> INSTALLERS = new ConcurrentHashMap<>();

    private ModLoaders() {}

    static void register() throws IOException {
        for (String loader : new String[]{"fabric", "quilt"}) {
            JsonObject spec = data().getAsJsonObject(loader);
            String host = spec.get("meta").getAsString().replaceFirst("https://([^/]+).*", "$1");
            handle(host, (ex, path) -> fabricLike(ex, path, spec));
        }
        handle("files.minecraftforge.net", ModLoaders::forgePromotions);
        handle("maven.minecraftforge.net", (ex, path) -> installer(ex, path, "forge"));
        handle("maven.neoforged.net", (ex, path) -> installer(ex, path, "neoforge"));
        handle("maven.neoforged.net", ModLoaders::neoForgeVersions);

        StringBuilder xml = new StringBuilder("<metadata><groupId>net.minecraftforge</groupId><artifactId>forge</artifactId><versioning><versions>");
        for (String v : data().getAsJsonObject("forge").getAsJsonObject("versions").keySet()) {
            xml.append("<version>").append(v).append("</version>");
        }
        serve("https://maven.minecraftforge.net/net/minecraftforge/forge/maven-metadata.xml",
                xml.append("</versions></versioning></metadata>").toString().getBytes(StandardCharsets.UTF_8));
        library(Mojang.LIBRARIES, "net.minecraft:launchwrapper:1.12", Map.of("launchwrapper.txt", "1.12"));
    }

    private static boolean fabricLike(HttpExchange ex, String path, JsonObject spec) throws IOException {
        Matcher m = FABRIC_LIKE.matcher(path);
        if (!m.matches()) return false;
        JsonObject builds = spec.getAsJsonObject("loaders");
        if (m.group(1).equals("game")) {
            JsonArray games = new JsonArray();
            for (String mc : builds.keySet()) {
                JsonObject g = new JsonObject();
                g.addProperty("version", mc);
                g.addProperty("stable", Mojang.VERSIONS.containsKey(mc)
                        && "release".equals(Mojang.VERSIONS.get(mc).get("type").getAsString()));
                games.add(g);
            }
            json(ex, 200, games);
            return true;
        }
        String mc = java.net.URLDecoder.decode(m.group(2), StandardCharsets.UTF_8);
        if (!builds.has(mc)) return false;
        String prefix = spec.get("group").getAsString() + ":" + spec.get("artifact").getAsString() + ":";
        // Each entry holds only the loader object with its added maven coordinate, unlike Fabric
        // meta, which also gives intermediary and launcherMeta objects here.
        if (m.group(3) == null) {
            JsonArray list = new JsonArray();
            for (JsonElement b : builds.getAsJsonArray(mc)) {
                JsonObject loader = b.getAsJsonObject().deepCopy();
                loader.addProperty("maven", prefix + loader.get("version").getAsString());
                JsonObject entry = new JsonObject();
                entry.add("loader", loader);
                list.add(entry);
            }
            json(ex, 200, list);
            return true;
        }
        String version = java.net.URLDecoder.decode(m.group(3), StandardCharsets.UTF_8);
        if (!builds.get(mc).toString().contains("\"" + version + "\"")) return false;
        String maven = spec.get("maven").getAsString();
        JsonObject profile = new JsonObject();
        profile.addProperty("id", spec.get("artifact").getAsString() + "-" + version + "-" + mc);
        profile.addProperty("inheritsFrom", mc);
        profile.addProperty("type", "release");
        profile.addProperty("mainClass", LoaderMain.class.getName());
        profile.add("arguments", JsonParser.parseString("{\"game\": [], \"jvm\": []}"));
        JsonArray libs = new JsonArray();
        libs.add(library(maven, prefix + version, Map.of(
                LoaderMain.class.getName().replace('.', '/') + ".class", classBytes(LoaderMain.class))));
        libs.add(library("https://maven.fabricmc.net/", "net.fabricmc:intermediary:" + mc, Map.of("mappings.txt", mc)));
        profile.add("libraries", libs);
        json(ex, 200, profile);
        return true;
    }

    /** A maven library {name, url, sha1, size}, its jar served under the repository. */
    private static JsonObject library(String repository, String name, Map<String, ?> entries) throws IOException {
        byte[] jar = jar(entries);
        String path = mavenPath(name);
        JsonObject lib = download(repository + path, jar);
        lib.remove("url");
        lib.addProperty("name", name);
        lib.addProperty("url", repository);
        return lib;
    }

    private static boolean forgePromotions(HttpExchange ex, String path) throws IOException {
        if (!path.equals("/net/minecraftforge/forge/promotions_slim.json")) return false;
        JsonObject o = new JsonObject();
        o.addProperty("homepage", "https://files.minecraftforge.net/net/minecraftforge/forge/");
        o.add("promos", data().getAsJsonObject("forge").get("promos"));
        json(ex, 200, o);
        return true;
    }

    private static boolean neoForgeVersions(HttpExchange ex, String path) throws IOException {
        if (!path.equals("/api/maven/versions/releases/net/neoforged/neoforge")) return false;
        JsonObject o = new JsonObject();
        o.addProperty("isSnapshot", false);
        JsonArray versions = new JsonArray();
        data().getAsJsonObject("neoforge").getAsJsonObject("versions").keySet().forEach(versions::add);
        o.add("versions", versions);
        json(ex, 200, o);
        return true;
    }

    /** An installer jar (or its .sha1) for a listed Forge or NeoForge version, built once. */
    private static boolean installer(HttpExchange ex, String path, String loader) throws IOException {
        Matcher m = INSTALLER.matcher(path);
        if (!m.matches()) return false;
        String version = m.group(1);
        JsonObject versions = data().getAsJsonObject(loader).getAsJsonObject("versions");
        if (!versions.has(version)) return false;
        String mc = versions.get(version).getAsString();
        if (!Mojang.CLIENT_JARS.containsKey(mc)) return false;
        byte[] jar = INSTALLERS.computeIfAbsent(loader + version, k -> {
            try {
                return "modern".equals(Mojang.VERSIONS.get(mc).get("format").getAsString()) ? modern(loader, version, mc) : legacy(version, mc);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        if (m.group(2) != null) send(ex, 200, sha1(jar).getBytes(StandardCharsets.UTF_8), "text/plain");
        else send(ex, 200, jar, "application/java-archive");
        return true;
    }

    /** An installer with install_profile.json, version.json and one processor that patches the client. */
    private static byte[] modern(String loader, String version, String mc) throws IOException {
        boolean forge = loader.equals("forge");
        String id = forge ? mc + "-forge-" + version.substring(mc.length() + 1) : "neoforge-" + version;
        String repository = forge ? "https://maven.minecraftforge.net/" : "https://maven.neoforged.net/releases/";
        String group = forge ? "net.minecraftforge" : "net.neoforged";
        String patched = group + ":" + loader + ":" + version + ":client";
        String processor = group + ":installertools:1.0";
        byte[] client = Mojang.CLIENT_JARS.get(mc);
        boolean broken = data().getAsJsonObject(loader).has("brokenOutput")
                && data().getAsJsonObject(loader).get("brokenOutput").toString().contains("\"" + version + "\"");
        String patchedSha = broken ? "0".repeat(40) : sha1(client);

        // The profile has one client processor, which runs CopyProcessor, plus a server-only
        // entry, and data/client.lzma is plain text. Real Forge and NeoForge installers run
        // several processors over real binary patches.
        JsonObject profile = JsonParser.parseString("""
                {"spec": 1, "json": "/version.json",
                 "data": {"PATCHED": {"client": "[%s]", "server": "[%s]"},
                          "PATCHED_SHA": {"client": "'%s'", "server": "''"},
                          "BINPATCH": {"client": "/data/client.lzma", "server": "/data/server.lzma"}},
                 "processors": [
                   {"sides": ["server"], "jar": "%s", "args": ["--server-only"]},
                   {"jar": "%s", "classpath": [], "outputs": {"{PATCHED}": "{PATCHED_SHA}"},
                    "args": ["--input", "{MINECRAFT_JAR}", "--output", "{PATCHED}", "--patches", "{BINPATCH}"]}],
                 "libraries": []}
                """.formatted(patched, patched, patchedSha, processor, processor)).getAsJsonObject();
        profile.addProperty("profile", loader);
        profile.addProperty("version", id);
        profile.addProperty("minecraft", mc);

        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("inheritsFrom", mc);
        json.addProperty("type", "release");
        json.addProperty("mainClass", LoaderMain.class.getName());
        json.add("arguments", JsonParser.parseString("{\"game\": [\"--launchTarget\", \"forgeclient\"], \"jvm\": []}"));
        JsonArray libs = new JsonArray();
        String loaderJar = group + ":" + (forge ? "fmlloader" : "loader") + ":" + version;
        libs.add(Mojang.artifactLibrary(repository, loaderJar, Map.of(
                LoaderMain.class.getName().replace('.', '/') + ".class", classBytes(LoaderMain.class))));
        // A newer copy of a vanilla library, which takes the vanilla one's place on the classpath.
        libs.add(Mojang.artifactLibrary(Mojang.LIBRARIES, "com.mojang:brigadier:1.3.11",
                Map.of("library.txt", "brigadier 1.3.11")));
        JsonObject patchedArtifact = new JsonObject();
        patchedArtifact.addProperty("path", mavenPath(patched));
        patchedArtifact.addProperty("url", "");
        patchedArtifact.addProperty("sha1", patchedSha);
        patchedArtifact.addProperty("size", client.length);
        JsonObject dl = new JsonObject();
        dl.add("artifact", patchedArtifact);
        JsonObject patchedLib = new JsonObject();
        patchedLib.addProperty("name", patched);
        patchedLib.add("downloads", dl);
        libs.add(patchedLib);
        json.add("libraries", libs);

        Map<String, Object> entries = new LinkedHashMap<>();
        entries.put("install_profile.json", profile.toString());
        entries.put("version.json", json.toString());
        entries.put("data/client.lzma", "patches for " + id);
        entries.put("maven/" + mavenPath(processor), jar(Map.of(
                "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: " + CopyProcessor.class.getName() + "\n",
                CopyProcessor.class.getName().replace('.', '/') + ".class", classBytes(CopyProcessor.class))));
        return jar(entries);
    }

    /** A legacy installer: install + versionInfo, and the universal jar holding the loader. */
    private static byte[] legacy(String version, String mc) throws IOException {
        String id = mc + "-Forge" + version.substring(mc.length() + 1);
        String universal = "forge-" + version + "-universal.jar";
        JsonObject profile = JsonParser.parseString("""
                {"install": {"profileName": "Forge", "target": "%1$s", "path": "net.minecraftforge:forge:%2$s",
                             "version": "Forge %2$s", "filePath": "%3$s", "minecraft": "%4$s"},
                 "versionInfo": {"id": "%1$s", "inheritsFrom": "%4$s", "jar": "%4$s", "type": "release",
                   "mainClass": "%5$s",
                   "minecraftArguments": "%6$s --tweakClass cpw.mods.fml.common.launcher.FMLTweaker",
                   "libraries": [
                     {"name": "net.minecraftforge:forge:%2$s", "url": "http://files.minecraftforge.net/maven/"},
                     {"name": "net.minecraft:launchwrapper:1.12"},
                     {"name": "com.typesafe.akka:akka-actor_2.11:2.3.3", "clientreq": false}]}}
                """.formatted(id, version, universal, mc, LoaderMain.class.getName(), Mojang.LEGACY_ARGUMENTS)).getAsJsonObject();
        return jar(Map.of("install_profile.json", profile.toString(), universal, jar(Map.of(
                LoaderMain.class.getName().replace('.', '/') + ".class", classBytes(LoaderMain.class),
                "fml_version.properties", "fmlbuild.version=" + version))));
    }
}
