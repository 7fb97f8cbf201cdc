/*
 * Installs a game version for one instance and returns everything needed to launch it. `install`
 * drives the whole flow. It reads the vanilla version json, decides whether to run under x64
 * emulation, downloads the client jar, then resolves a fabric-like or forge-like loader profile.
 * Next it queues loader libraries before vanilla ones and downloads them in one batch, fetches
 * assets (reusing a local vanilla install first), and lays out legacy asset trees. Finally it
 * extracts natives and assembles the classpath and argument arrays. All downloads land in folders
 * resolved through `Dirs`, and the fabric-like path may update and save the instance's loader
 * version.
 */
package dev.pridefen.launcher.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.pridefen.launcher.Dirs;
import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;
import dev.pridefen.launcher.net.Downloader;
import dev.pridefen.launcher.net.Http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs a game version end to end: client jar, libraries, assets, natives, JVM
 * and game arguments.
 */
public final class GameInstaller {

    /**
     * Each asset object is fetched from this base plus "<first two hash characters>/<hash>", the
     * same relative path used under assets/objects.
     */
    private static final String ASSETS_URL = "https://resources.download.minecraft.net/";

    /**
     * The launch description returned by `install`. `jvmArgs` and `gameArgs` still contain ${...}
     * placeholders to be filled at launch. `classpath` lists loader libraries, then vanilla
     * libraries, then the game jar. `gameAssets` is either the shared assets dir or a legacy
     * layout.
     */
    public record Installed(
            String versionId,
            String mainClass,
            List<Path> classpath,
            JsonArray jvmArgs,
            JsonArray gameArgs,
            String assetIndex,
            Path gameAssets,
            Path nativesDir,
            String javaComponent,     // mojang runtime component when known
            int javaMajor,
            String versionType,
            boolean x64Emulation) {}

    private GameInstaller() {}

    /**
     * Order matters: the client jar must exist before the forge-like step receives its path, and
     * the library batch must finish before natives are extracted or the log config is read.
     */
    public static Installed install(Instance inst, Progress progress) throws IOException {
        String mc = inst.gameVersion();
        String loaderLabel = Instance.label(inst.loaderId());

        // 1. Version metadata.
        progress.status("Checking Minecraft " + mc + "...", -1);
        JsonObject vanilla = vanillaJson(mc, progress);

        // 1b. No ARM support in a vanilla version? Run it with x64 Java under
        //     emulation.
        boolean x64 = OsInfo.canEmulateX64() && !hasArmNatives(vanilla);
        boolean arm64 = OsInfo.ARM64 && !x64;
        if (x64) {
            progress.log("Minecraft " + mc + " has no ARM support, running it with x64 Java (emulation).");
        }

        // 2. Java requirement.
        JsonObject javaVersion = vanilla.has("javaVersion") ? vanilla.getAsJsonObject("javaVersion") : null;
        // A version json without a javaVersion block falls back to component "jre-legacy" and
        // major version 8.
        String javaComponent = javaVersion != null && javaVersion.has("component")
                ? javaVersion.get("component").getAsString() : "jre-legacy";
        int javaMajor = javaVersion != null && javaVersion.has("majorVersion")
                ? javaVersion.get("majorVersion").getAsInt() : 8;

        // 3. Client jar, shared by id.
        JsonObject client = vanilla.getAsJsonObject("downloads").getAsJsonObject("client");
        // Stored under the vanilla id, so every instance on the same game version shares one jar.
        // Forge-like instances get their own named copy later.
        Path clientJar = Dirs.versions().resolve(mc).resolve(mc + ".jar");
        Downloader.run(List.of(new Downloader.Task(client.get("url").getAsString(), clientJar,
                str(client, "sha1"), num(client, "size"), true)), "Downloading Minecraft " + mc, progress);

        // 4. Mod loader, when requested.
        JsonObject loader = null;
        if (inst.fabricLike()) {
            progress.status("Checking " + loaderLabel + " Loader...", -1);
            loader = fabricLikeJson(inst, mc, progress);
        } else if (inst.forgeLike()) {
            progress.status("Checking " + loaderLabel + "...", -1);
            // The forge-like step gets a Java runtime resolved with the same component, major
            // version and x64 flag that the launch itself will use.
            Path javaRuntime = JavaRuntimes.ensure(javaComponent, javaMajor, x64, progress);
            loader = ForgeInstaller.ensure(inst, mc, clientJar, javaRuntime, progress);
        }

        // Loader profiles bring their own version id.
        String versionId = loader != null ? loader.get("id").getAsString() : mc;

        // 5. Libraries: loader first so its classes win over vanilla's.
        List<Downloader.Task> tasks = new ArrayList<>();
        // Insertion order is classpath order. With `putIfAbsent` on `libraryKey`, a vanilla
        // library sharing group, artifact and classifier with a loader library is left off the
        // classpath. Example: loader asm 9.6 and vanilla asm 9.3 leave only the 9.6 path, although
        // both are still queued for download.
        Map<String, Path> classpath = new LinkedHashMap<>();
        List<Path> nativeJars = new ArrayList<>();

        if (loader != null && loader.has("libraries")) {
            for (JsonElement e : loader.getAsJsonArray("libraries")) {
                addLibrary(e.getAsJsonObject(), arm64, tasks, classpath, nativeJars);
            }
        }
        for (JsonElement e : vanilla.getAsJsonArray("libraries")) {
            addLibrary(e.getAsJsonObject(), arm64, tasks, classpath, nativeJars);
        }

        // 6. Logging configuration. The loader's copy wins when it declares one.
        Downloader.Task logTask = null;
        String logArgument = null;
        // `hasClientLogging(null)` is false, so without a loader the vanilla logging block is
        // used.
        JsonObject logOwner = hasClientLogging(loader) ? loader : vanilla;
        JsonObject logging = hasClientLogging(logOwner) ? logOwner.getAsJsonObject("logging") : null;
        if (logging != null && logging.has("client")) {
            JsonObject lc = logging.getAsJsonObject("client");
            JsonObject file = lc.getAsJsonObject("file");
            // The url, id and argument must all be present. Otherwise no log config is downloaded
            // and no logging JVM argument is added.
            if (file != null && file.has("url") && file.has("id") && lc.has("argument")) {
                Path target = Dirs.assets().resolve("log_configs").resolve(file.get("id").getAsString());
                logTask = new Downloader.Task(file.get("url").getAsString(), target,
                        str(file, "sha1"), num(file, "size"), true);
                tasks.add(logTask);
                logArgument = lc.get("argument").getAsString();
            }
        }

        // One batch covers library artifacts, native jars and the log config. Everything the steps
        // below read from disk comes from here.
        Downloader.run(tasks, "Downloading Minecraft libraries", progress);

        // 7. Assets.
        JsonObject assetIndex = vanilla.getAsJsonObject("assetIndex");
        String indexId = assetIndex.get("id").getAsString();
        Path indexFile = Dirs.assets().resolve("indexes").resolve(indexId + ".json");
        Downloader.Task indexTask = new Downloader.Task(assetIndex.get("url").getAsString(),
                indexFile, str(assetIndex, "sha1"), num(assetIndex, "size"), true);
        // The index is fetched directly rather than through a batch because it is parsed on the
        // very next line.
        if (Downloader.needed(indexTask)) {
            progress.status("Downloading asset index...", -1);
            Http.download(indexTask.url(), indexFile, indexTask.sha1());
        }
        JsonObject index = JsonParser.parseString(Files.readString(indexFile)).getAsJsonObject();
        JsonObject objects = index.getAsJsonObject("objects");

        List<Downloader.Task> assetTasks = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : objects.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            String hash = o.get("hash").getAsString();
            // Example: a hash starting with "3f" yields "3f/<hash>". It serves both as the url
            // suffix and as the path under objects/.
            String sub = hash.substring(0, 2) + "/" + hash;
            assetTasks.add(new Downloader.Task(ASSETS_URL + sub,
                    Dirs.assets().resolve("objects").resolve(sub), hash, o.get("size").getAsLong(), false));
        }
        // Runs before the asset batch, so files linked or copied from a local install are already
        // in place when it starts.
        reuseVanillaAssets(assetTasks, progress);
        Downloader.run(assetTasks, "Downloading assets", progress);

        // Virtual and map_to_resources indexes address assets by file name rather
        // than through objects/, so lay that tree out as well.
        Path gameAssets = legacyAssets(index, indexId, inst, progress);

        // 8. Natives.
        Path nativesDir = Dirs.versions().resolve(versionId).resolve("natives");
        // The natives directory is wiped and rebuilt on every install, so stale files from an
        // earlier library set don't survive.
        extractNatives(nativeJars, nativesDir);

        // 9. Classpath: libraries, then the game jar. For Forge the jar carries
        //    the version id.
        List<Path> cp = new ArrayList<>(classpath.values());
        cp.add(inst.forgeLike() ? copyClientJar(clientJar, versionId) : clientJar);

        // 10. Arguments.
        JsonArray jvm = new JsonArray();
        JsonArray game = new JsonArray();
        String legacyGameArgs = null;
        // Two formats exist. Newer jsons have an "arguments" object with jvm and game arrays.
        // Older ones carry a single "minecraftArguments" string with game arguments only, which is
        // why `legacyJvmArgs` supplies the JVM side.
        if (vanilla.has("arguments")) {
            appendArgs(vanilla, "jvm", jvm);
            appendArgs(vanilla, "game", game);
        } else {
            legacyJvmArgs(jvm); // profiles without "arguments" declare only game arguments
            if (vanilla.has("minecraftArguments")) {
                legacyGameArgs = vanilla.get("minecraftArguments").getAsString();
            }
        }
        if (loader != null) {
            // A loader's "minecraftArguments" replaces vanilla's string outright rather than
            // adding to it. The resulting game order is: vanilla arguments.game, then the split
            // legacy string, then the loader's arguments.game.
            if (loader.has("minecraftArguments")) {
                legacyGameArgs = loader.get("minecraftArguments").getAsString();
            }
            appendArgs(loader, "jvm", jvm);
        }
        if (legacyGameArgs != null) {
            // Splits on runs of whitespace. Trimming first avoids an empty leading token. Example:
            // " --username ${auth_player_name}  --version ${version_name}" yields four elements.
            for (String arg : legacyGameArgs.trim().split("\\s+")) {
                if (!arg.isEmpty()) game.add(arg);
            }
        }
        if (loader != null) appendArgs(loader, "game", game);

        // Point the game at a log config whose console output uses the pattern layout.
        String logConfig = logTask != null ? consoleFriendlyLogConfig(logTask.target()) : null;
        if (logConfig != null) {
            // The json's argument contains a ${path} placeholder, which is replaced with the
            // absolute path of the chosen config file.
            jvm.add(new JsonPrimitive(logArgument.replace("${path}", logConfig)));
        }

        // Disable log4j message lookups.
        jvm.add(new JsonPrimitive("-Dlog4j2.formatMsgNoLookups=true"));

        // The loader's main class wins whenever its profile declares one.
        String mainClass = loader != null && loader.has("mainClass")
                ? loader.get("mainClass").getAsString()
                : vanilla.get("mainClass").getAsString();

        return new Installed(versionId, mainClass, cp, jvm, game, indexId, gameAssets, nativesDir, javaComponent,
                javaMajor, vanilla.has("type") ? vanilla.get("type").getAsString() : "release", x64);
    }

    /** Downloads one library entry and records its classpath/native contribution. */
    private static void addLibrary(JsonObject lib, boolean arm64, List<Downloader.Task> tasks,
                                   Map<String, Path> classpath, List<Path> nativeJars) throws IOException {
        // Rules are evaluated with an empty feature map. A "clientreq" of false also drops the
        // library entirely.
        if (!Rules.allowed(lib.getAsJsonArray("rules"), Map.of(), arm64)) return;
        if (lib.has("clientreq") && !lib.get("clientreq").getAsBoolean()) return;

        String name = lib.get("name").getAsString();
        JsonObject downloads = lib.has("downloads") ? lib.getAsJsonObject("downloads") : null;

        // Values in the version json are untrusted input: keep every resolved path
        // inside the libraries directory.
        Path libs = Dirs.libraries().toAbsolutePath().normalize();

        // There are three shapes. A downloads.artifact block gives an explicit file. A library
        // with neither downloads nor natives is resolved as a maven coordinate. Natives come from
        // downloads.classifiers. A library matching none of these contributes nothing.
        if (downloads != null && downloads.has("artifact")) {
            JsonObject a = downloads.getAsJsonObject("artifact");
            String path = a.has("path") ? a.get("path").getAsString() : mavenPath(name);
            Path target = libs.resolve(path).normalize();
            // A `return`, not a skip: an artifact path resolving outside the libraries directory
            // abandons the whole entry, its natives included.
            if (!target.startsWith(libs)) return;
            String url = str(a, "url");
            if (url == null || url.isEmpty()) {
                // Without a url the file must already be present.
                if (!Files.isRegularFile(target)) {
                    throw new IOException("Missing file " + path + ". Please try again.");
                }
            } else {
                tasks.add(new Downloader.Task(url, target, str(a, "sha1"), num(a, "size"), true));
            }
            // Runs after the task is queued, so a duplicate library is still downloaded even when
            // an earlier listing already holds its classpath key.
            classpath.putIfAbsent(libraryKey(name), target);
        } else if (downloads == null && !lib.has("natives")) {
            // Older library descriptors omit downloads and point at a maven repo.
            String path = mavenPath(name);
            Path target = libs.resolve(path).normalize();
            if (!target.startsWith(libs)) return;
            // `fixMavenUrl` guarantees a trailing slash, so the plain concatenation with the maven
            // path below forms a valid url.
            String base = lib.has("url") ? fixMavenUrl(lib.get("url").getAsString())
                    : "https://libraries.minecraft.net/";
            tasks.add(new Downloader.Task(base + path, target, str(lib, "sha1"), num(lib, "size"), true));
            classpath.putIfAbsent(libraryKey(name), target);
        }

        // Natives need both a natives map and downloads.classifiers. A natives library without
        // downloads is skipped entirely by both branches.
        if (lib.has("natives") && downloads != null && downloads.has("classifiers")) {
            JsonObject natives = lib.getAsJsonObject("natives");
            if (natives.has(OsInfo.mojangName())) {
                // Example: "natives-windows-${arch}" becomes "natives-windows-64" on anything but
                // 32-bit x86.
                String classifier = natives.get(OsInfo.mojangName()).getAsString()
                        .replace("${arch}", OsInfo.X86_32 ? "32" : "64");
                // Gson returns null for a missing member here, so a classifier absent from the
                // classifiers block is skipped silently.
                JsonObject c = downloads.getAsJsonObject("classifiers").getAsJsonObject(classifier);
                if (c != null) {
                    Path target = libs.resolve(c.get("path").getAsString()).normalize();
                    if (!target.startsWith(libs)) return;
                    tasks.add(new Downloader.Task(c.get("url").getAsString(), target,
                            str(c, "sha1"), num(c, "size"), true));
                    // Native jars are never put on the classpath. They are only unpacked into the
                    // natives directory by `extractNatives`.
                    nativeJars.add(target);
                }
            }
        }
    }

    private static boolean hasClientLogging(JsonObject version) {
        // Requires "logging" to be a JSON object with a "client" member. A null version, as with
        // no loader, yields false.
        return version != null && version.has("logging") && version.get("logging").isJsonObject()
                && version.getAsJsonObject("logging").has("client");
    }

    /** Rewrites old Forge maven and http urls to https, with a trailing slash. */
    static String fixMavenUrl(String url) {
        String u = url
                .replace("http://files.minecraftforge.net/maven", "https://maven.minecraftforge.net")
                .replace("https://files.minecraftforge.net/maven", "https://maven.minecraftforge.net")
                .replace("http://", "https://");
        return u.endsWith("/") ? u : u + "/";
    }

    /**
     * Gives the client jar a copy named after the version id, hard-linked to the
     * shared jar where possible.
     */
    private static Path copyClientJar(Path clientJar, String versionId) throws IOException {
        Path target = Dirs.versions().resolve(versionId).resolve(versionId + ".jar");
        // An existing copy is reused when its size matches the shared jar. Contents are not
        // compared.
        if (Files.isRegularFile(target) && Files.size(target) == Files.size(clientJar)) return target;
        Files.createDirectories(target.getParent());
        // Deleted first because `createLink` fails when the target already exists.
        Files.deleteIfExists(target);
        try {
            // A hard link avoids a second copy on disk. File systems that refuse links fall back
            // to a full copy.
            Files.createLink(target, clientJar);
        } catch (IOException | UnsupportedOperationException linkFailed) {
            Files.copy(clientJar, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    /** Whether any library name carries this OS's arm64 natives classifier. */
    private static boolean hasArmNatives(JsonObject vanilla) {
        // Matches by substring of the library coordinate, so any library whose name includes this
        // classifier counts.
        String needle = switch (OsInfo.OS) {
            case WINDOWS -> "natives-windows-arm64";
            case MAC -> "natives-macos-arm64";
            case LINUX -> "natives-linux-arm64";
        };
        for (JsonElement e : vanilla.getAsJsonArray("libraries")) {
            JsonObject lib = e.getAsJsonObject();
            if (lib.has("name") && lib.get("name").getAsString().contains(needle)) return true;
        }
        return false;
    }

    /** JVM arguments that profiles without an arguments block omit. */
    private static void legacyJvmArgs(JsonArray jvm) {
        if (OsInfo.OS == OsInfo.Os.WINDOWS) {
            jvm.add("-XX:HeapDumpPath=MojangTricksIntelDriversForPerformance_javaw.exe_minecraft.exe.heapdump");
        }
        if (OsInfo.OS == OsInfo.Os.MAC) jvm.add("-XstartOnFirstThread");
        // `${natives_directory}`, `${launcher_name}`, `${launcher_version}` and `${classpath}`
        // remain placeholders, to be filled in when the launch command is built.
        jvm.add("-Djava.library.path=${natives_directory}");
        jvm.add("-Dminecraft.launcher.brand=${launcher_name}");
        jvm.add("-Dminecraft.launcher.version=${launcher_version}");
        jvm.add("-cp");
        jvm.add("${classpath}");
    }

    /**
     * Matches a self-closing XMLLayout or LegacyXMLLayout element, with optional whitespace before
     * "/>".
     */
    private static final Pattern XML_CONSOLE_LAYOUT =
            Pattern.compile("<(?:Legacy)?XMLLayout\\s*/>");
    /**
     * Matches a self-closing PatternLayout whose only attribute is a double-quoted pattern.
     */
    private static final Pattern PATTERN_LAYOUT =
            Pattern.compile("<PatternLayout\\s+pattern=\"[^\"]*\"\\s*/>");

    /**
     * Returns a path to a log config whose XML layouts are replaced by the config's
     * pattern layout, or the original path when that cannot be derived. The
     * configured file itself is left untouched.
     */
    private static String consoleFriendlyLogConfig(Path original) {
        try {
            String xml = Files.readString(original);
            Matcher pattern = PATTERN_LAYOUT.matcher(xml);
            // Both layouts must be present. Without a pattern layout to copy or an XML layout to
            // replace, the original file path is returned.
            if (!pattern.find() || !XML_CONSOLE_LAYOUT.matcher(xml).find()) return original.toAbsolutePath().toString();
            // Every XML layout is replaced by the first pattern layout found. `quoteReplacement`
            // keeps "$" and "\" in the pattern from being read as group references.
            String fixed = XML_CONSOLE_LAYOUT.matcher(xml)
                    .replaceAll(Matcher.quoteReplacement(pattern.group()));
            // Written next to the original as "<name>.pridefen.xml", so the downloaded config,
            // which carries a hash, is left unchanged.
            Path out = original.resolveSibling(original.getFileName() + ".pridefen.xml");
            // Rewritten only when missing or different, so repeated installs leave an unchanged
            // file alone.
            if (!Files.isRegularFile(out) || !Files.readString(out).equals(fixed)) Files.writeString(out, fixed);
            return out.toAbsolutePath().toString();
        } catch (IOException e) {
            return original.toAbsolutePath().toString();
        }
    }

    /** Lays out assets by their logical path for indexes that don't address the objects store. */
    private static Path legacyAssets(JsonObject index, String indexId, Instance inst, Progress progress)
            throws IOException {
        boolean virtual = index.has("virtual") && index.get("virtual").getAsBoolean();
        boolean resources = index.has("map_to_resources") && index.get("map_to_resources").getAsBoolean();
        // With neither flag set, the game reads the hashed objects store directly from the shared
        // assets directory.
        if (!virtual && !resources) return Dirs.assets();

        // When both flags are set, map_to_resources wins. Assets then go into the instance's own
        // resources folder; otherwise into assets/virtual/<indexId>.
        Path dir = resources ? inst.gameDir().resolve("resources")
                : Dirs.assets().resolve("virtual").resolve(indexId);
        progress.status("Preparing legacy assets...", -1);
        for (Map.Entry<String, JsonElement> e : index.getAsJsonObject("objects").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            String hash = o.get("hash").getAsString();
            Path src = Dirs.assets().resolve("objects").resolve(hash.substring(0, 2)).resolve(hash);
            Path dst = dir.resolve(e.getKey()).normalize();
            // Keys that resolve outside the target tree, and objects that aren't on disk, are
            // skipped rather than failing the install.
            if (!dst.startsWith(dir) || !Files.isRegularFile(src)) continue;
            // An existing file is kept when its size matches the index entry. Otherwise it is
            // replaced by a link, or a copy when linking fails.
            if (!Files.isRegularFile(dst) || Files.size(dst) != o.get("size").getAsLong()) {
                Files.createDirectories(dst.getParent());
                Files.deleteIfExists(dst);
                try {
                    Files.createLink(dst, src);
                } catch (IOException | UnsupportedOperationException linkFailed) {
                    Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return dir;
    }

    /** Links or copies assets from a vanilla install when present instead of downloading them. */
    private static void reuseVanillaAssets(List<Downloader.Task> tasks, Progress progress) {
        Path vanilla = vanillaMinecraftDir().resolve("assets").resolve("objects");
        if (!Files.isDirectory(vanilla)) return;
        int reused = 0;
        for (Downloader.Task t : tasks) {
            // Only tasks the downloader still considers needed are candidates, so files already in
            // the store are left alone.
            if (!Downloader.needed(t)) continue;
            String hash = t.sha1();
            Path src = vanilla.resolve(hash.substring(0, 2)).resolve(hash);
            try {
                // A candidate must exist under the same hash-based path in the local install and
                // have the size listed in the index.
                if (Files.isRegularFile(src) && Files.size(src) == t.size()) {
                    Files.createDirectories(t.target().getParent());
                    Files.deleteIfExists(t.target());
                    try {
                        Files.createLink(t.target(), src);
                    } catch (IOException | UnsupportedOperationException linkFailed) {
                        Files.copy(src, t.target(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    reused++;
                }
            } catch (IOException ignored) {
                // Reuse is best-effort; a failed copy just falls back to downloading.
            }
        }
        if (reused > 0) {
            progress.log("Reused " + reused + " assets from your Minecraft installation.");
        }
    }

    private static Path vanillaMinecraftDir() {
        String home = System.getProperty("user.home");
        return switch (OsInfo.OS) {
            // On Windows the folder sits under APPDATA, falling back to the home directory when
            // that variable is unset.
            case WINDOWS -> Path.of(System.getenv("APPDATA") != null ? System.getenv("APPDATA") : home, ".minecraft");
            case MAC -> Path.of(home, "Library", "Application Support", "minecraft");
            case LINUX -> Path.of(home, ".minecraft");
        };
    }

    /**
     * Vanilla version json from Mojang's version list, via the cached copy.
     * A version that is already installed keeps launching from that copy even
     * when Mojang is unreachable.
     */
    private static JsonObject vanillaJson(String mc, Progress progress) throws IOException {
        Path file = Dirs.versions().resolve(mc).resolve(mc + ".json");
        try {
            // The version list is refreshed on every install. An id missing from it throws inside
            // the try, so the cached-file fallback below applies to that case too.
            VersionList.McVersion v = VersionList.find(VersionList.refreshMinecraft(), mc);
            if (v == null) throw new IOException("Minecraft " + mc + " was not found in Mojang's version list.");
            // A size of 0 is passed because the version list entry supplies only a url and sha1.
            Downloader.Task t = new Downloader.Task(v.url(), file, v.sha1(), 0, true);
            if (Downloader.needed(t)) Http.download(t.url(), file, t.sha1());
            return readJson(file);
        } catch (IOException e) {
            // Any IOException falls back to the cached json when one exists. Otherwise the
            // original error propagates.
            if (Files.isRegularFile(file)) {
                progress.log("Could not reach Mojang (" + e.getMessage() + "), using the saved version file.");
                return readJson(file);
            }
            throw e;
        }
    }

    /**
     * Fabric-like loader profile for the latest loader version, cached under versions/<id>/.
     * Falls back to the saved profile of the instance's loader version when offline.
     */
    private static JsonObject fabricLikeJson(Instance inst, String mc, Progress progress) throws IOException {
        String loaderId = inst.loaderId();
        String label = Instance.label(loaderId);
        String prefix = loaderId + "-loader-";
        try {
            // Always asks for the newest loader for this game version, not the instance's recorded
            // one. The instance is updated and saved whenever the two differ.
            String loader = Loaders.latest(loaderId, mc);
            if (loader == null) throw new IOException(label + " doesn't support Minecraft " + mc + ".");
            String json = Http.getString(Loaders.meta(loaderId) + "/versions/loader/" + Http.enc(mc)
                    + "/" + Http.enc(loader) + "/profile/json");
            JsonObject profile = JsonParser.parseString(json).getAsJsonObject();
            String id = profile.get("id").getAsString();
            Path file = Dirs.versions().resolve(id).resolve(id + ".json");
            Files.createDirectories(file.getParent());
            // The profile is cached under its own id, which is the file the offline fallback below
            // looks for.
            Files.writeString(file, json);
            if (!loader.equals(inst.loaderVersion)) {
                inst.loaderVersion = loader;
                InstanceStore.get().save(inst);
            }
            return profile;
        } catch (IOException e) {
            // The fallback path assumes profile ids take the form
            // "<loaderId>-loader-<version>-<mc>". Example: loader "L", version "1.0", game
            // "1.20.1" gives "L-loader-1.0-1.20.1". An empty recorded version means there is no
            // fallback.
            if (!inst.loaderVersion.isEmpty()) {
                String id = prefix + inst.loaderVersion + "-" + mc;
                Path file = Dirs.versions().resolve(id).resolve(id + ".json");
                if (Files.isRegularFile(file)) {
                    progress.log("Could not reach " + label + " (" + e.getMessage()
                            + "), using the saved loader " + inst.loaderVersion + ".");
                    return readJson(file);
                }
            }
            throw e;
        }
    }

    private static JsonObject readJson(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private static void appendArgs(JsonObject version, String kind, JsonArray out) {
        if (!version.has("arguments")) return;
        JsonObject args = version.getAsJsonObject("arguments");
        // Elements are copied unchanged, including any conditional entries, so rule evaluation is
        // left to whoever builds the final command line.
        if (args.has(kind)) out.addAll(args.getAsJsonArray(kind));
    }

    private static void extractNatives(List<Path> jars, Path dir) throws IOException {
        // Reverse path order deletes children before their parent directories. Failed deletions
        // are ignored.
        if (Files.isDirectory(dir)) {
            try (var walk = Files.walk(dir)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(dir);
        for (Path jar : jars) {
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Directory entries and anything under META-INF are skipped, so only the
                    // native library files are unpacked.
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF")) continue;
                    Path out = dir.resolve(entry.getName()).normalize();
                    // Entries whose names resolve outside the natives directory are skipped.
                    if (!out.startsWith(dir)) continue;
                    Files.createDirectories(out.getParent());
                    // A file name appearing in several jars is overwritten, so the last jar in the
                    // list wins.
                    copy(zip, out);
                }
            }
        }
    }

    private static void copy(InputStream in, Path out) throws IOException {
        // Reads the current zip entry until the stream reports its end, then leaves the zip stream
        // open for the next entry.
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
    }

    /** group:artifact:version[:classifier][@ext] -> maven repository path. */
    static String mavenPath(String name) {
        // The name needs at least three colon-separated parts. Example: "a.b:c:1.0:natives@zip"
        // becomes "a/b/c/1.0/c-1.0-natives.zip"; without "@" the extension is jar.
        String ext = "jar";
        int at = name.indexOf('@');
        if (at >= 0) {
            ext = name.substring(at + 1);
            name = name.substring(0, at);
        }
        String[] parts = name.split(":");
        String group = parts[0].replace('.', '/');
        String artifact = parts[1];
        String version = parts[2];
        String classifier = parts.length > 3 ? "-" + parts[3] : "";
        return group + "/" + artifact + "/" + version + "/" + artifact + "-" + version + classifier + "." + ext;
    }

    /**
     * Identity used to decide whether a classpath entry already exists: group,
     * artifact and classifier, without version or extension, so the first listing
     * of a library wins.
     */
    private static String libraryKey(String name) {
        // Example: "a.b:c:1.0:natives@zip" gives "a.b:c:natives", so two versions of the same
        // artifact share one key.
        String[] parts = name.split("@")[0].split(":");
        return parts[0] + ":" + parts[1] + (parts.length > 3 ? ":" + parts[3] : "");
    }

    private static String str(JsonObject o, String key) {
        // Returns null for an absent member or an explicit JSON null, which is how the download
        // tasks receive "no checksum".
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long num(JsonObject o, String key) {
        // Returns 0 for an absent or null member, the same value used when a task has no known
        // size.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
    }
}
