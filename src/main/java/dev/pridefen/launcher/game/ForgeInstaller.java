/*
 * Installs a mod loader from its installer jar into the shared versions and libraries folders and
 * returns the version JSON for an instance. ensure picks a loader version when the instance has
 * none, reuses an earlier install through a marker file that names the written version id, and
 * otherwise calls install. install caches the installer jar, reads install_profile.json and
 * branches on whether it has a versionInfo block. The legacy path extracts the loader jar and
 * fetches libraries from a list of mirrors. The modern path unpacks bundled maven files, downloads
 * the declared libraries, then runs each client processor as a child Java process, with
 * placeholders filled from one shared data map.
 */
package dev.pridefen.launcher.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pridefen.launcher.Dirs;
import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;
import dev.pridefen.launcher.net.Downloader;
import dev.pridefen.launcher.net.Http;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Drives loader installer jars. An installer jar carries an install_profile.json describing
 * the game: either the finished version (legacy installers, with a "versionInfo" block), or a
 * processor pipeline that has to run once to produce the patched client.
 */
final class ForgeInstaller {
    private ForgeInstaller() {}

    /**
     * Installer jars, ".installed" markers and processor temp folders all sit in this hidden
     * folder under the versions directory, so ensure and install resolve the same paths.
     */
    private static Path loadersDir() {
        return Dirs.versions().resolve(".loaders");
    }

    /** The instance's merged version json, installing the loader first if needed. */
    static JsonObject ensure(Instance inst, String mc, Path clientJar, Path javaPath, Progress progress)
            throws IOException {
        String loader = inst.loaderId();
        String label = Instance.label(loader);

        // An empty loaderVersion means newest; the resolved version is saved into the instance, so
        // later calls find it set and skip this lookup.
        if (inst.loaderVersion.isEmpty()) {
            progress.status("Looking up " + label + " for Minecraft " + mc + "...", -1);
            String latest = Loaders.latest(loader, mc);
            if (latest == null) throw new IOException(label + " doesn't support Minecraft " + mc + ".");
            inst.loaderVersion = latest;
            InstanceStore.get().save(inst);
        }
        String version = inst.loaderVersion;

        // The marker name joins loader id and version, e.g. loader "forge" with version "47.2.0"
        // gives "forge-47.2.0.installed"; its content is the id of the version JSON that install
        // wrote.
        Path marker = loadersDir().resolve(loader + "-" + version + ".installed");
        // Reuse needs the marker, the JSON it names, and the library files that have no download
        // url; if any of these is missing, control falls through to a full install.
        if (Files.isRegularFile(marker)) {
            String id = Files.readString(marker).trim();
            Path json = Dirs.versions().resolve(id).resolve(id + ".json");
            if (Files.isRegularFile(json)) {
                JsonObject v = readJson(json);
                if (localFilesPresent(v)) return v;
                progress.log(label + " files are missing, installing it again.");
            }
        }

        // The version JSON is written before the marker, so a failure between the two leaves no
        // marker and the next call installs again.
        JsonObject v = install(loader, label, version, mc, clientJar, javaPath, progress);
        String id = v.get("id").getAsString();
        Path json = Dirs.versions().resolve(id).resolve(id + ".json");
        Files.createDirectories(json.getParent());
        Files.writeString(json, v.toString());
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, id);
        progress.log("Installed " + label + " " + version + ".");
        return v;
    }

    private static JsonObject install(String loader, String label, String version, String mc,
                                      Path clientJar, Path javaPath, Progress progress) throws IOException {
        Files.createDirectories(loadersDir());
        // A cached installer jar is reused as is on later installs and is not checked again.
        Path installer = loadersDir().resolve(loader + "-" + version + "-installer.jar");
        if (!Files.isRegularFile(installer)) {
            String url = Loaders.installerUrl(loader, version);
            String sha1 = null;
            // The ".sha1" side file is optional: a fetch error or a reply that is not exactly 40
            // hex digits leaves sha1 null, and the download is made with no checksum passed.
            try {
                String s = Http.getString(url + ".sha1").trim();
                if (s.matches("[0-9a-fA-F]{40}")) sha1 = s;
            } catch (IOException ignored) {}
            progress.status("Downloading " + label + " " + version + "...", -1);
            try {
                Http.download(url, installer, sha1);
            } catch (IOException e) {
                throw new IOException("Could not download " + label + " " + version + ": " + e.getMessage(), e);
            }
        }

        // The zip stays open for the whole legacy or modern run, because the modern path extracts
        // data files from it while processors are prepared.
        try (ZipFile zip = new ZipFile(installer.toFile())) {
            JsonObject profile = JsonParser.parseString(read(zip, "install_profile.json")).getAsJsonObject();
            if (profile.has("versionInfo")) return legacy(zip, profile, label, progress);
            return modern(zip, profile, installer, label, mc, clientJar, javaPath, progress);
        }
    }

    /** Legacy installers: a fixed catalogue to fetch and no processors. */
    private static JsonObject legacy(ZipFile zip, JsonObject profile, String label, Progress progress)
            throws IOException {
        JsonObject install = profile.getAsJsonObject("install");
        JsonObject versionInfo = profile.getAsJsonObject("versionInfo");

        // The loader's own jar is copied from the installer entry at install.filePath to the maven
        // path given by install.path, overwriting any earlier copy.
        Path forgeJar = Dirs.libraries().resolve(GameInstaller.mavenPath(install.get("path").getAsString()));
        extract(zip, install.get("filePath").getAsString(), forgeJar);

        List<JsonElement> libs = new ArrayList<>();
        versionInfo.getAsJsonArray("libraries").forEach(libs::add);
        // i counts every entry, skipped ones included, so the fraction tracks list position; the
        // 3rd of 40 entries reports 0.075.
        int i = 0;
        for (JsonElement e : libs) {
            JsonObject lib = e.getAsJsonObject();
            i++;
            // Entries with natives are skipped, and so are those with clientreq false; an entry
            // without clientreq is treated as needed.
            if (lib.has("natives")) continue;
            if (lib.has("clientreq") && !lib.get("clientreq").getAsBoolean()) continue;
            String name = lib.get("name").getAsString();
            String path = GameInstaller.mavenPath(name);
            Path target = Dirs.libraries().resolve(path);
            // A non-empty file already on disk is kept without any checksum.
            if (Files.isRegularFile(target) && Files.size(target) > 0) continue;

            progress.status("Downloading " + label + " libraries...", (double) i / libs.size());
            // The LinkedHashSet keeps try order and drops repeats: the library's own url first,
            // then the fixed mirrors, so a url equal to a mirror is tried only once.
            Set<String> bases = new LinkedHashSet<>();
            if (lib.has("url")) bases.add(GameInstaller.fixMavenUrl(lib.get("url").getAsString()));
            bases.add("https://libraries.minecraft.net/");
            bases.add("https://maven.minecraftforge.net/");
            bases.add("https://repo1.maven.org/maven2/");
            IOException last = null;
            for (String base : bases) {
                // The first success resets last and stops the loop; the error is thrown only when
                // every base failed, and it carries the last failure.
                try { Http.download(base + path, target, null); last = null; break; }
                catch (IOException ex) { last = ex; }
            }
            if (last != null) throw new IOException("Could not download " + name + " for " + label + ": "
                    + last.getMessage(), last);
        }
        // The legacy versionInfo block is returned unchanged as the version JSON.
        return versionInfo;
    }

    /** Modern installers: run the bundled processors to patch the client. */
    private static JsonObject modern(ZipFile zip, JsonObject profile, Path installer, String label,
                                     String mc, Path clientJar, Path javaPath, Progress progress)
            throws IOException {
        progress.status("Unpacking " + label + "...", -1);
        // The library root is made absolute and normalized so that the startsWith checks below
        // compare like with like.
        Path libs = Dirs.libraries().toAbsolutePath().normalize();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            // Only entries under "maven/" are copied, with that prefix removed; a name such as
            // "maven/../x" normalizes outside the root and is skipped.
            if (e.isDirectory() || !e.getName().startsWith("maven/")) continue;
            Path target = libs.resolve(e.getName().substring("maven/".length())).normalize();
            if (!target.startsWith(libs)) continue;
            // ZipEntry.getSize gives -1 when the size is unknown, which never equals a file size,
            // so such entries are always recopied.
            if (Files.isRegularFile(target) && Files.size(target) == e.getSize()) continue;
            Files.createDirectories(target.getParent());
            try (InputStream in = zip.getInputStream(e)) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }

        // The default name has a leading slash, which read strips before the lookup.
        String jsonEntry = profile.has("json") ? profile.get("json").getAsString() : "/version.json";
        JsonObject version = JsonParser.parseString(read(zip, jsonEntry)).getAsJsonObject();

        List<Downloader.Task> tasks = new ArrayList<>();
        Set<Path> seen = new HashSet<>();
        // Both the profile's and the version's library lists are queued, and seen removes a target
        // that appears in both, so each file is downloaded once.
        for (JsonObject source : new JsonObject[]{profile, version}) {
            if (!source.has("libraries")) continue;
            for (JsonElement e : source.getAsJsonArray("libraries")) {
                JsonObject lib = e.getAsJsonObject();
                JsonObject a = lib.has("downloads") ? lib.getAsJsonObject("downloads").getAsJsonObject("artifact") : null;
                if (a == null) continue;
                String url = a.has("url") ? a.get("url").getAsString() : "";
                String path = a.has("path") ? a.get("path").getAsString()
                        : GameInstaller.mavenPath(lib.get("name").getAsString());
                Path target = libs.resolve(path).normalize();
                // Artifacts with an empty url are not downloaded here; they are the files
                // localFilesPresent later looks for on disk.
                if (!target.startsWith(libs) || url.isEmpty() || !seen.add(target)) continue;
                // A missing size is passed as 0 and a missing sha1 as null.
                tasks.add(new Downloader.Task(url, target, a.has("sha1") ? a.get("sha1").getAsString() : null,
                        a.has("size") ? a.get("size").getAsLong() : 0, true));
            }
        }
        Downloader.run(tasks, "Downloading " + label + " libraries", progress);

        List<JsonObject> processors = new ArrayList<>();
        if (profile.has("processors")) {
            for (JsonElement e : profile.getAsJsonArray("processors")) {
                JsonObject proc = e.getAsJsonObject();
                // A processor without a sides list always runs; one whose sides list lacks
                // "client" is skipped.
                if (proc.has("sides") && !contains(proc.getAsJsonArray("sides"), "client")) continue;
                processors.add(proc);
            }
        }
        // With no client processors, the version is returned before any temp folder is created.
        if (processors.isEmpty()) return version;

        // The temp folder holds extracted data files for this run and is removed in the finally
        // block, even when a step fails.
        Path temp = Files.createTempDirectory(loadersDir(), "installer-");
        try {
            Map<String, String> data = new HashMap<>();
            if (profile.has("data")) {
                for (Map.Entry<String, JsonElement> e : profile.getAsJsonObject("data").entrySet()) {
                    JsonObject sides = e.getValue().getAsJsonObject();
                    // Keys without a client value are left out of data, so a processor that refers
                    // to one fails in replaceTokens with an unknown-value error.
                    if (!sides.has("client")) continue;
                    String value = sides.get("client").getAsString();
                    // A "[descriptor]" value becomes an absolute library path and a "'text'" value
                    // becomes the text without quotes; any other value names a zip entry that is
                    // extracted into the temp folder.
                    if (value.startsWith("[") && value.endsWith("]")) {
                        data.put(e.getKey(), artifact(value.substring(1, value.length() - 1)));
                    } else if (value.startsWith("'") && value.endsWith("'")) {
                        data.put(e.getKey(), value.substring(1, value.length() - 1));
                    } else {
                        Path target = temp.resolve(value.replaceFirst("^/+", "")).normalize();
                        // With leading slashes stripped, the normalized target must stay inside
                        // temp, so an entry name like "../x" is rejected.
                        if (!target.startsWith(temp)) throw new IOException("Invalid installer data path: " + value);
                        extract(zip, value, target);
                        data.put(e.getKey(), target.toAbsolutePath().toString());
                    }
                }
            }
            // These fixed keys are put after the profile data, so they replace any profile entry
            // with the same name.
            data.put("SIDE", "client");
            data.put("MINECRAFT_JAR", clientJar.toAbsolutePath().toString());
            // The profile's own minecraft field wins over the version passed in.
            data.put("MINECRAFT_VERSION", profile.has("minecraft") ? profile.get("minecraft").getAsString() : mc);
            data.put("ROOT", Dirs.root().toAbsolutePath().toString());
            data.put("INSTALLER", installer.toAbsolutePath().toString());
            data.put("LIBRARY_DIR", libs.toString());

            // Processors run one at a time in profile order; the first failing step throws and the
            // rest do not run.
            for (int i = 0; i < processors.size(); i++) {
                progress.status("Installing " + label + " (step " + (i + 1) + " of " + processors.size()
                        + "), this can take a few minutes...", (double) i / processors.size());
                runProcessor(processors.get(i), data, javaPath, label, progress);
            }
        } finally {
            deleteTree(temp);
        }
        return version;
    }

    private static void runProcessor(JsonObject proc, Map<String, String> data, Path javaPath,
                                     String label, Progress progress) throws IOException {
        // Output keys are argument patterns resolved through arg, and values are token patterns
        // giving the expected SHA-1; the step is skipped only when every output exists with a
        // matching hash.
        Map<String, String> outputs = new HashMap<>();
        if (proc.has("outputs")) {
            boolean missing = false;
            for (Map.Entry<String, JsonElement> e : proc.getAsJsonObject("outputs").entrySet()) {
                String file = arg(e.getKey(), data);
                String sha1 = replaceTokens(data, e.getValue().getAsString());
                outputs.put(file, sha1);
                Path f = Path.of(file);
                if (!Files.isRegularFile(f) || !sha1.equalsIgnoreCase(Http.sha1(f))) missing = true;
            }
            if (!missing) return;
        }

        String jarName = proc.get("jar").getAsString();
        // The processor jar is found in the library tree from its descriptor, and its entry point
        // comes from the manifest's Main-Class.
        Path jar = Path.of(artifact(jarName));
        String mainClass;
        try (JarFile jf = new JarFile(jar.toFile())) {
            mainClass = jf.getManifest() == null ? null
                    : jf.getManifest().getMainAttributes().getValue("Main-Class");
        }
        if (mainClass == null) throw new IOException(label + " installer step " + jarName + " has no main class.");

        // The processor jar comes first, then each classpath descriptor, joined by the platform
        // separator (";" on Windows, ":" elsewhere).
        StringBuilder cp = new StringBuilder(jar.toString());
        if (proc.has("classpath")) {
            for (JsonElement e : proc.getAsJsonArray("classpath"))
                cp.append(File.pathSeparator).append(artifact(e.getAsString()));
        }

        List<String> cmd = new ArrayList<>();
        cmd.add(console(javaPath).toString());
        cmd.add("-cp");
        cmd.add(cp.toString());
        cmd.add(mainClass);
        for (JsonElement e : proc.getAsJsonArray("args")) cmd.add(arg(e.getAsString(), data));

        progress.log("[" + label + " installer] " + jarName);
        // Output is merged into one stream, and it is read to the end before waitFor, so the child
        // cannot stall on a full pipe while the launcher waits.
        Process process = new ProcessBuilder(cmd)
                .directory(Dirs.root().toFile())
                .redirectErrorStream(true)
                .start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) progress.log("  " + line);
        }
        int code;
        try {
            code = process.waitFor();
        } catch (InterruptedException e) {
            // On interrupt the child is killed and the interrupt flag is set again before the
            // failure is reported.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
        if (code != 0) throw new IOException("Installing " + label + " failed at step " + jarName
                + " (exit code " + code + "). Open the console for details.");

        // After a clean exit, every declared output is hashed again; a missing file or a wrong
        // hash fails the install.
        for (Map.Entry<String, String> e : outputs.entrySet()) {
            Path f = Path.of(e.getKey());
            if (!Files.isRegularFile(f) || !e.getValue().equalsIgnoreCase(Http.sha1(f)))
                throw new IOException("Installing " + label + " produced a broken file: " + f.getFileName());
        }
    }

    /** Cheap check: are the libraries that have no download url already on disk? */
    private static boolean localFilesPresent(JsonObject version) {
        // A version with no libraries list counts as complete.
        if (!version.has("libraries")) return true;
        for (JsonElement e : version.getAsJsonArray("libraries")) {
            JsonObject lib = e.getAsJsonObject();
            String path;
            // Artifacts with a non-empty url are skipped; others use their path, or the path built
            // from the name when path is absent.
            if (lib.has("downloads") && lib.getAsJsonObject("downloads").has("artifact")) {
                JsonObject a = lib.getAsJsonObject("downloads").getAsJsonObject("artifact");
                if (a.has("url") && !a.get("url").getAsString().isEmpty()) continue;
                path = a.has("path") ? a.get("path").getAsString()
                        : GameInstaller.mavenPath(lib.get("name").getAsString());
            } else if (lib.has("name") && lib.get("name").getAsString().startsWith("net.minecraftforge:forge:")) {
                path = GameInstaller.mavenPath(lib.get("name").getAsString());
            } else {
                continue;
            }
            // The first missing file returns false, which makes ensure install again.
            if (!Files.isRegularFile(Dirs.libraries().resolve(path))) return false;
        }
        return true;
    }

    private static String arg(String value, Map<String, String> data) throws IOException {
        // A value fully wrapped in brackets is resolved as an artifact path with no token
        // substitution; anything else goes through replaceTokens.
        if (value.startsWith("[") && value.endsWith("]"))
            return artifact(value.substring(1, value.length() - 1));
        return replaceTokens(data, value);
    }

    private static String artifact(String descriptor) {
        return Dirs.libraries().resolve(GameInstaller.mavenPath(descriptor)).toAbsolutePath().toString();
    }

    /** {TOKEN} substitution, with backslash escapes and 'quoted' literals. */
    static String replaceTokens(Map<String, String> tokens, String value) throws IOException {
        // Scans left to right: with tokens {SIDE=client}, "--side {SIDE}" gives "--side client",
        // "'{X}'" gives "{X}" and "a\{b" gives "a{b".
        StringBuilder buf = new StringBuilder();
        for (int x = 0; x < value.length(); x++) {
            char c = value.charAt(x);
            // A backslash copies the next character literally, and a trailing backslash is an
            // error.
            if (c == '\\') {
                if (x == value.length() - 1) throw new IOException("Illegal pattern (bad escape): " + value);
                buf.append(value.charAt(++x));
            } else if (c == '{' || c == '\'') {
                StringBuilder key = new StringBuilder();
                boolean closed = false;
                for (int y = x + 1; y < value.length(); y++) {
                    char d = value.charAt(y);
                    if (d == '\\') {
                        if (y == value.length() - 1) throw new IOException("Illegal pattern (bad escape): " + value);
                        key.append(value.charAt(++y));
                    } else if ((c == '{' && d == '}') || (c == '\'' && d == '\'')) {
                        // x moves to the closing character, so the loop's increment resumes just
                        // past it.
                        x = y;
                        closed = true;
                        break;
                    } else {
                        key.append(d);
                    }
                }
                if (!closed) throw new IOException("Illegal pattern (unclosed " + c + "): " + value);
                // Quoted text is appended without lookup, so braces inside quotes stay literal.
                if (c == '\'') {
                    buf.append(key);
                } else {
                    String v = tokens.get(key.toString());
                    // An unknown key stops the install instead of leaving the placeholder in the
                    // argument.
                    if (v == null) throw new IOException("Unknown installer value {" + key + "}");
                    buf.append(v);
                }
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    private static boolean contains(JsonArray array, String value) {
        // Each element is compared by its string value.
        for (JsonElement e : array) if (value.equals(e.getAsString())) return true;
        return false;
    }

    private static String read(ZipFile zip, String name) throws IOException {
        // Leading slashes are stripped, so "/version.json" and "version.json" find the same entry.
        ZipEntry e = zip.getEntry(name.replaceFirst("^/+", ""));
        if (e == null) throw new IOException("The installer has no " + name);
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void extract(ZipFile zip, String name, Path target) throws IOException {
        ZipEntry e = zip.getEntry(name.replaceFirst("^/+", ""));
        if (e == null) throw new IOException("The installer has no " + name);
        // Parent folders are created first, and an existing target is overwritten.
        Files.createDirectories(target.getParent());
        try (InputStream in = zip.getInputStream(e)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The java.exe beside javaw.exe when there is one, otherwise the given executable. */
    private static Path console(Path javaPath) {
        Path dir = javaPath.getParent();
        // The file name is compared case-insensitively, and the dir null check covers a bare name
        // with no parent; if no java.exe sits beside it, the given path is used unchanged.
        if (dir != null && javaPath.getFileName().toString().equalsIgnoreCase("javaw.exe")) {
            Path c = dir.resolve("java.exe");
            if (Files.isRegularFile(c)) return c;
        }
        return javaPath;
    }

    private static JsonObject readJson(Path file) throws IOException {
        // Throws when the file's top-level JSON value is not an object.
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private static void deleteTree(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each folder is already
            // empty when it is deleted; any failure is ignored and can leave files behind in the
            // loaders folder.
            walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {}
    }
}
