/*
 * Builds, when register runs, every file a launcher fetches for game versions and serves it
 * through the shared helpers. Asset objects and indexes are built first, because each version JSON
 * embeds its index reference. Each version then gets a client jar, library jars and a log config,
 * and the version manifest lists all the versions. The runtime feed and a handler for Adoptium
 * binary paths come last. Most files are served at URLs that contain their SHA-1. CLIENT_JARS and
 * VERSIONS fill as the versions are built, for other code to read.
 */
package stubs;

import static stubs.Stubs.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pridefen.launcher.game.OsInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import stubs.game.GameMain;

/**
 * Stand-in for Mojang's version data and files (version manifest, version JSONs, client jars,
 * libraries, asset indexes and objects, log configs), for Mojang's Java runtimes and for
 * Adoptium's binary API. Everything is built at start from the "mojang" part of data.json.
 */
final class Mojang {

    static final String MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    static final String RUNTIMES = "https://launchermeta.mojang.com/v1/products/java-runtime/"
            + "2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";
    private static final Pattern ADOPTIUM =
            Pattern.compile("/v3/binary/latest/(\\d+)/ga/([a-z]+)/([a-z0-9]+)/(jre|jdk)/hotspot/normal/eclipse");
    private static final Map<String, byte[]> ARCHIVES = new ConcurrentHashMap<>();
    /** Each version's client jar, which the loader installers patch. */
    static final Map<String, byte[]> CLIENT_JARS = new ConcurrentHashMap<>();
    /** Each version's entry in data.json (type; format: modern, legacy or beta). */
    static final Map<String, JsonObject> VERSIONS = new ConcurrentHashMap<>();
    /** The game arguments of the legacy format. */
    static final String LEGACY_ARGUMENTS = "--username ${auth_player_name} "
            + "--version ${version_name} --gameDir ${game_directory} --assetsDir ${game_assets} "
            + "--assetIndex ${assets_index_name} --uuid ${auth_uuid} --accessToken ${auth_access_token} "
            + "--userProperties ${user_properties} --userType ${user_type}";
    static final String LIBRARIES = "https://libraries.minecraft.net/";

    private Mojang() {}

    static void register() throws Exception {
        JsonObject mojang = data().getAsJsonObject("mojang");
        JsonObject indexes = new JsonObject();
        for (Map.Entry<String, JsonElement> e : mojang.getAsJsonObject("assetIndexes").entrySet()) {
            indexes.add(e.getKey(), assetIndex(e.getKey(), e.getValue().getAsJsonObject()));
        }

        JsonArray list = new JsonArray();
        JsonObject latest = new JsonObject();
        for (JsonElement e : mojang.getAsJsonArray("versions")) {
            JsonObject v = e.getAsJsonObject();
            String id = v.get("id").getAsString();
            String type = v.get("type").getAsString();
            byte[] json = version(v, indexes.getAsJsonObject(v.get("assets").getAsString()),
                    mojang.getAsJsonObject("libraries")).toString().getBytes(StandardCharsets.UTF_8);
            JsonObject entry = download("https://piston-meta.mojang.com/v1/packages/" + sha1(json) + "/" + id + ".json", json);
            entry.remove("size");
            entry.addProperty("id", id);
            entry.addProperty("type", type);
            entry.addProperty("time", v.get("released").getAsString());
            entry.addProperty("releaseTime", v.get("released").getAsString());
            list.add(entry);
            if (!latest.has(type)) latest.addProperty(type, id);
        }
        JsonObject manifest = new JsonObject();
        manifest.add("latest", latest);
        manifest.add("versions", list);
        serve(MANIFEST, manifest.toString().getBytes(StandardCharsets.UTF_8));

        runtimes(mojang.getAsJsonArray("runtimes"));
        handle("api.adoptium.net", Mojang::adoptium);
    }

    /** The index's objects, each file made from its name, served under its hash. */
    private static JsonObject assetIndex(String id, JsonObject spec) {
        JsonObject objects = new JsonObject();
        for (JsonElement name : spec.getAsJsonArray("objects")) {
            byte[] bytes = ("asset " + name.getAsString() + " of index " + id).getBytes(StandardCharsets.UTF_8);
            String hash = sha1(bytes);
            serve("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, bytes);
            JsonObject o = new JsonObject();
            o.addProperty("hash", hash);
            o.addProperty("size", bytes.length);
            objects.add(name.getAsString(), o);
        }
        JsonObject index = new JsonObject();
        for (String flag : new String[]{"virtual", "map_to_resources"}) if (spec.has(flag)) index.add(flag, spec.get(flag));
        index.add("objects", objects);
        byte[] bytes = index.toString().getBytes(StandardCharsets.UTF_8);
        JsonObject ref = download("https://piston-meta.mojang.com/v1/packages/" + sha1(bytes) + "/" + id + ".json", bytes);
        ref.addProperty("id", id);
        ref.addProperty("totalSize", bytes.length);
        return ref;
    }

    private static JsonObject version(JsonObject v, JsonObject assetIndex, JsonObject libraries) throws IOException {
        String id = v.get("id").getAsString();
        String format = v.get("format").getAsString();
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("type", v.get("type").getAsString());
        json.addProperty("mainClass", GameMain.class.getName());
        json.add("javaVersion", v.get("java"));
        json.add("assetIndex", assetIndex);
        json.addProperty("assets", assetIndex.get("id").getAsString());
        json.addProperty("releaseTime", v.get("released").getAsString());

        Map<String, Object> client = new LinkedHashMap<>();
        // The client jar holds only the GameMain class and a version.json, and mainClass names
        // GameMain, whereas a Mojang client jar contains the game itself.
        client.put(GameMain.class.getName().replace('.', '/') + ".class", classBytes(GameMain.class));
        client.put("version.json", "{\"id\":\"" + id + "\"}");
        byte[] jar = jar(client);
        CLIENT_JARS.put(id, jar);
        VERSIONS.put(id, v);
        JsonObject downloads = new JsonObject();
        downloads.add("client", download("https://piston-data.mojang.com/v1/objects/" + sha1(jar) + "/client.jar", jar));
        json.add("downloads", downloads);

        JsonArray libs = new JsonArray();
        for (JsonElement l : libraries.getAsJsonArray(format.equals("modern") ? "modern" : "legacy")) {
            libs.add(library(l.getAsJsonObject()));
        }
        json.add("libraries", libs);
        json.add("logging", logging(format.equals("modern") ? "client-1.12.xml" : "client-1.7.xml"));

        switch (format) {
            case "modern" -> json.add("arguments", JsonParser.parseString("""
                    {"game": ["--username", "${auth_player_name}", "--version", "${version_name}",
                      "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}",
                      "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                      "--accessToken", "${auth_access_token}", "--clientId", "${clientid}",
                      "--xuid", "${auth_xuid}", "--userType", "${user_type}", "--versionType", "${version_type}",
                      {"rules": [{"action": "allow", "features": {"is_demo_user": true}}], "value": "--demo"},
                      {"rules": [{"action": "allow", "features": {"has_custom_resolution": true}}],
                       "value": ["--width", "${resolution_width}", "--height", "${resolution_height}"]}],
                     "jvm": [{"rules": [{"action": "allow", "os": {"name": "osx"}}], "value": ["-XstartOnFirstThread"]},
                      {"rules": [{"action": "allow", "os": {"name": "windows"}}],
                       "value": "-XX:HeapDumpPath=MojangTricksIntelDriversForPerformance_javaw.exe_minecraft.exe.heapdump"},
                      "-Djava.library.path=${natives_directory}", "-Dminecraft.launcher.brand=${launcher_name}",
                      "-Dminecraft.launcher.version=${launcher_version}", "-cp", "${classpath}"]}
                    """));
            case "legacy" -> json.addProperty("minecraftArguments", LEGACY_ARGUMENTS);
            default -> json.addProperty("minecraftArguments",
                    "${auth_player_name} ${auth_session} --gameDir ${game_directory} --assetsDir ${game_assets}");
        }
        return json;
    }

    /** A library entry as Mojang lists it, with its jar (and natives jars) served. */
    private static JsonObject library(JsonObject spec) throws IOException {
        String name = spec.get("name").getAsString();
        JsonObject lib = artifactLibrary(LIBRARIES, name, Map.of("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n",
                "library.txt", name));
        JsonObject downloads = lib.getAsJsonObject("downloads");
        if (spec.has("natives")) {
            JsonObject natives = new JsonObject();
            JsonObject classifiers = new JsonObject();
            for (Map.Entry<String, JsonElement> os : spec.getAsJsonObject("natives").entrySet()) {
                String classifier = "natives-" + os.getKey();
                natives.addProperty(os.getKey(), classifier);
                classifiers.add(classifier, libraryFile(LIBRARIES, name + ":" + classifier, Map.of(
                        "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n",
                        os.getValue().getAsString(), "native library of " + name)));
            }
            lib.add("natives", natives);
            downloads.add("classifiers", classifiers);
        }
        if (spec.has("os")) {
            lib.add("rules", JsonParser.parseString(
                    "[{\"action\": \"allow\", \"os\": {\"name\": \"" + spec.get("os").getAsString() + "\"}}]"));
        }
        return lib;
    }

    /** A library in the form version JSONs list it: name and downloads.artifact, its jar served. */
    static JsonObject artifactLibrary(String repository, String name, Map<String, ?> entries) throws IOException {
        JsonObject downloads = new JsonObject();
        downloads.add("artifact", libraryFile(repository, name, entries));
        JsonObject lib = new JsonObject();
        lib.addProperty("name", name);
        lib.add("downloads", downloads);
        return lib;
    }

    private static JsonObject libraryFile(String repository, String name, Map<String, ?> entries) throws IOException {
        String path = mavenPath(name);
        JsonObject artifact = download(repository + path, jar(entries));
        artifact.addProperty("path", path);
        return artifact;
    }

    /** The client log config: an XML layout on the console, a pattern layout for the file. */
    private static JsonObject logging(String id) {
        byte[] xml = ("""
                <?xml version="1.0" encoding="UTF-8"?>
                <Configuration status="WARN">
                    <Appenders>
                        <Console name="SysOut" target="SYSTEM_OUT">
                            <XMLLayout />
                        </Console>
                        <RollingRandomAccessFile name="File" fileName="logs/latest.log" filePattern="logs/%d{yyyy-MM-dd}-%i.log.gz">
                            <PatternLayout pattern="[%d{HH:mm:ss}] [%t/%level]: %msg%n" />
                        </RollingRandomAccessFile>
                    </Appenders>
                    <!-- """ + id + " -->\n</Configuration>\n").getBytes(StandardCharsets.UTF_8);
        JsonObject file = download("https://piston-data.mojang.com/v1/objects/" + sha1(xml) + "/" + id, xml);
        file.addProperty("id", id);
        JsonObject client = new JsonObject();
        client.addProperty("argument", "-Dlog4j.configurationFile=${path}");
        client.add("file", file);
        client.addProperty("type", "log4j2-xml");
        JsonObject logging = new JsonObject();
        logging.add("client", client);
        return logging;
    }

    /** all.json with the listed components, each a runtime jlinked from the JDK running this. */
    private static void runtimes(JsonArray components) throws Exception {
        Path image = runtimeImage();
        JsonObject files = new JsonObject();
        try (Stream<Path> walk = Files.walk(image)) {
            for (Path p : walk.sorted().toList()) {
                if (p.equals(image)) continue;
                String rel = image.relativize(p).toString().replace('\\', '/');
                JsonObject f = new JsonObject();
                if (Files.isSymbolicLink(p)) {
                    f.addProperty("type", "link");
                    f.addProperty("target", Files.readSymbolicLink(p).toString());
                } else if (Files.isDirectory(p)) {
                    f.addProperty("type", "directory");
                } else {
                    byte[] bytes = Files.readAllBytes(p);
                    f.addProperty("type", "file");
                    f.addProperty("executable", Files.isExecutable(p));
                    JsonObject dl = new JsonObject();
                    dl.add("raw", download("https://piston-data.mojang.com/v1/objects/" + sha1(bytes) + "/"
                            + p.getFileName(), bytes));
                    f.add("downloads", dl);
                }
                files.add(rel, f);
            }
        }
        JsonObject m = new JsonObject();
        m.add("files", files);
        byte[] manifest = m.toString().getBytes(StandardCharsets.UTF_8);
        JsonObject ref = download("https://piston-meta.mojang.com/v1/packages/" + sha1(manifest) + "/manifest.json", manifest);

        JsonObject platform = new JsonObject();
        // Every listed component gets the same jlinked java.base image, the same file manifest and
        // the running JDK's version, under the current platform's key only; Mojang's feed lists
        // different runtimes per component and per platform.
        for (JsonElement c : components) {
            JsonObject entry = new JsonObject();
            entry.add("manifest", ref);
            JsonObject version = new JsonObject();
            version.addProperty("name", System.getProperty("java.version"));
            version.addProperty("released", "2025-04-15T00:00:00+00:00");
            entry.add("version", version);
            JsonArray entries = new JsonArray();
            entries.add(entry);
            platform.add(c.getAsString(), entries);
        }
        JsonObject all = new JsonObject();
        all.add(OsInfo.runtimeKey(), platform);
        serve(RUNTIMES, all.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A java.base runtime made once with jlink and kept in the cache. */
    private static Path runtimeImage() throws Exception {
        Path image = CACHE.resolve("runtime");
        if (Files.isRegularFile(image.resolve("release"))) return image;
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "jlink").toString(),
                "--add-modules", "java.base", "--strip-debug", "--no-header-files", "--no-man-pages",
                "--output", image.toString()).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("jlink failed");
        return image;
    }

    /** Adoptium's latest-binary API: a .tar.gz of the same runtime under one top folder. */
    private static boolean adoptium(com.sun.net.httpserver.HttpExchange ex, String path) throws IOException {
        Matcher m = ADOPTIUM.matcher(path);
        // The architecture in group 3 is ignored, so any architecture gets the same archive, and
        // the archive is sent in the response body; Adoptium's binary endpoint chooses by
        // architecture and answers with a redirect to the file.
        if (!m.matches() || !m.group(2).equals(OsInfo.adoptiumOs())) return false;
        String top = "jdk-" + m.group(1) + "-" + m.group(4);
        byte[] archive = ARCHIVES.computeIfAbsent(top, t -> {
            try {
                Path out = CACHE.resolve(t + ".tar.gz");
                Process p = new ProcessBuilder("tar", "-czf", out.toAbsolutePath().toString(),
                        "--transform", "s,^runtime," + t + ",", "runtime").directory(CACHE.toFile()).start();
                if (p.waitFor() != 0) throw new IOException("tar failed");
                return Files.readAllBytes(out);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        send(ex, 200, archive, "application/gzip");
        return true;
    }
}
