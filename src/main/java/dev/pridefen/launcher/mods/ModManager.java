package dev.pridefen.launcher.mods;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import dev.pridefen.launcher.LauncherMain;
import dev.pridefen.launcher.game.Progress;
import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.net.Http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Manages an instance's contents: which mods are installed, installing and updating
 * them from Modrinth, adding local jars and enabling/disabling without deleting files.
 */
public final class ModManager {

    private ModManager() {}

    /** File name the Pridefen jar is stored under in mods/. */
    public static final String PRIDEFEN_FILE = "pridefen.jar";

    private static final String DISABLED = ".disabled";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Serialises every read-modify-write of a mods folder and its index. */
    private static final Object LOCK = new Object();

    public enum Source { PRIDEFEN, FABRIC_API, MODRINTH, LOCAL }

    /** What we know about one installed, managed file. */
    public static final class Entry {
        public String projectId;   // Modrinth project
        public String title;
        public String versionId;   // Modrinth version
        public String versionNumber;
        public String fileName;
        public String iconUrl;
        public boolean dependency; // pulled in by another mod rather than chosen
    }

    public record InstalledMod(Path file, String fileName, String title, String version,
                               Source source, boolean enabled, String iconUrl) {
        /** Required by Pridefen on "With Pridefen" instances, so it can't be removed or disabled. */
        public boolean builtIn() {
            return source == Source.PRIDEFEN || source == Source.FABRIC_API;
        }
    }

    /**
     * Returns an empty, ordered map when the index is missing, unreadable or holds JSON null, so
     * callers never see null.
     */
    private static Map<String, Entry> readIndex(Instance inst) {
        try {
            if (Files.exists(inst.modIndex())) {
                Map<String, Entry> m = GSON.fromJson(Files.readString(inst.modIndex()),
                        new TypeToken<LinkedHashMap<String, Entry>>() {}.getType());
                if (m != null) return m;
            }
        } catch (Exception ignored) {}
        return new LinkedHashMap<>();
    }

    /**
     * Overwrites the whole index with the caller's map; callers must read, modify and write under
     * LOCK or concurrent changes are lost.
     */
    private static void writeIndex(Instance inst, Map<String, Entry> index) throws IOException {
        Files.writeString(inst.modIndex(), GSON.toJson(index));
    }

    /** All jars in mods/, with the ones Pridefen manages labelled and named properly. */
    public static List<InstalledMod> list(Instance inst) {
        if (inst == null || !Files.isDirectory(inst.modsDir())) return List.of();
        synchronized (LOCK) {
        Map<String, Entry> index = readIndex(inst);
        Map<String, Entry> byFile = new LinkedHashMap<>();
        for (Entry e : index.values()) byFile.put(e.fileName, e);

        List<InstalledMod> out = new ArrayList<>();
        try (Stream<Path> files = Files.list(inst.modsDir())) {
            // Sorted by path so entries with equal source and title keep a stable order.
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                String name = f.getFileName().toString();
                // A file counts as installed only as "x.jar" (enabled) or "x.jar.disabled"
                // (disabled); anything else in mods/ is skipped.
                boolean enabled = name.endsWith(".jar");
                if (!enabled && !name.endsWith(".jar" + DISABLED)) continue;
                String base = enabled ? name : name.substring(0, name.length() - DISABLED.length());

                // The Pridefen jar is matched by file name alone and only on "With Pridefen"
                // instances; elsewhere a file with that name is listed like any other jar.
                if (inst.pridefen && base.equals(PRIDEFEN_FILE)) {
                    out.add(new InstalledMod(f, base, "Pridefen", "Always up to date",
                            Source.PRIDEFEN, enabled, null));
                    continue;
                }

                // The index is looked up by base file name, so a disabled file still finds its
                // entry. If two entries share a file name, the last one read wins.
                Entry e = byFile.get(base);
                if (e != null) {
                    // Fabric API is managed by the launcher on Pridefen instances, but it
                    // still shows its real version.
                    Source src = inst.pridefen && Modrinth.FABRIC_API_ID.equals(e.projectId)
                            ? Source.FABRIC_API
                            : Source.MODRINTH;
                    out.add(new InstalledMod(f, base, e.title, e.versionNumber, src, enabled, e.iconUrl));
                } else {
                    // Files the index doesn't know are shown as local mods, titled with the file
                    // name minus ".jar".
                    out.add(new InstalledMod(f, base, base.replaceAll("\\.jar$", ""), "",
                            Source.LOCAL, enabled, null));
                }
            }
        } catch (IOException ignored) {}

        // Built-in first (Pridefen, then Fabric API), then Modrinth, then local, following the enum
        // order; titles are compared case-insensitively.
        out.sort(Comparator.comparing((InstalledMod m) -> m.source().ordinal())
                .thenComparing(m -> m.title().toLowerCase(Locale.ROOT)));
        return out;
        }
    }

    /** Project ids installed in this instance. */
    public static Set<String> installedProjectIds(Instance inst) {
        if (inst == null) return Set.of();
        synchronized (LOCK) {
            return new HashSet<>(readIndex(inst).keySet());
        }
    }

    /**
     * Run before each launch: install or update the Pridefen mod, make sure Fabric API is
     * present and current, and retire jars that duplicate something the launcher manages.
     */
    public static void prepareForLaunch(Instance inst, Progress progress) throws IOException {
        synchronized (LOCK) {
        // Order matters: Fabric API's index entry must be current before disableDuplicates
        // compares file names against it.
        Files.createDirectories(inst.modsDir());
        updatePridefen(inst, progress);
        ensureFabricApi(inst, progress);
        disableDuplicates(inst, progress);
        }
    }

    /**
     * Download the latest Pridefen jar, keeping the installed one if the download fails.
     */
    private static void updatePridefen(Instance inst, Progress progress) throws IOException {
        progress.status("Updating Pridefen...", -1);
        Path target = inst.modsDir().resolve(PRIDEFEN_FILE);
        Path disabled = inst.modsDir().resolve(PRIDEFEN_FILE + DISABLED);
        // A disabled copy is dropped; Pridefen always runs enabled.
        Files.deleteIfExists(disabled);

        // Downloading to a side file keeps the installed jar intact until the new one has been
        // checked.
        Path temp = inst.modsDir().resolve(PRIDEFEN_FILE + ".download");
        try {
            Http.download(LauncherMain.PRIDEFEN_JAR_URL, temp, null);

            // Only accept a jar that declares the Pridefen mod id.
            String id = modId(temp);
            // A jar without fabric.mod.json or with another id is rejected here, which falls back
            // to the installed copy when there is one.
            if (!"pridefen".equals(id)) {
                throw new IOException("the downloaded file is not the Pridefen mod");
            }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            progress.log("Pridefen is up to date.");
        } catch (IOException e) {
            if (Files.isRegularFile(target)) {
                progress.log("Could not update Pridefen (" + e.getMessage()
                        + "), starting with the installed version.");
                return;
            }
            throw new IOException("Could not download Pridefen: " + e.getMessage(), e);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private static void ensureFabricApi(Instance inst, Progress progress) throws IOException {
        progress.status("Checking Fabric API...", -1);
        Map<String, Entry> index = readIndex(inst);
        Entry current = index.get(Modrinth.FABRIC_API_ID);
        // Either an enabled or a disabled file counts as present; a disabled copy is re-enabled
        // below.
        boolean present = current != null
                && (Files.isRegularFile(inst.modsDir().resolve(current.fileName))
                    || Files.isRegularFile(inst.modsDir().resolve(current.fileName + DISABLED)));

        // An installed copy is kept if the check or the download fails.
        try {
            Modrinth.Version latest =
                    Modrinth.latest(Modrinth.FABRIC_API_ID, inst.gameVersion(), inst.loaderId());
            if (latest == null) {
                if (!present) {
                    throw new IOException("Fabric API is not available for Minecraft "
                            + inst.gameVersion() + " yet.");
                }
                return; // nothing better exists; keep what we have
            }
            // Same version as the index records: only make sure the file is enabled, with no
            // download.
            if (present && latest.id().equals(current.versionId)) {
                enableFile(inst, current.fileName);
                return;
            }
            installVersion(inst, latest, "Fabric API", null, false, index, progress);
            // Written only after a successful install, so a failed download leaves the previous
            // entry in place.
            writeIndex(inst, index);
        } catch (IOException e) {
            // Failure is fatal only when there is no installed copy to fall back on.
            if (!present) {
                throw new IOException("Could not install Fabric API: " + e.getMessage(), e);
            }
            progress.log("Could not check Fabric API (" + e.getMessage()
                    + "), using the installed version.");
            // current is non-null here because present implies it.
            enableFile(inst, current.fileName);
        }
    }

    /** Disable a second copy of anything the launcher manages, kept reversible like the rest. */
    private static void disableDuplicates(Instance inst, Progress progress) throws IOException {
        Map<String, Entry> index = readIndex(inst);
        Entry api = index.get(Modrinth.FABRIC_API_ID);
        // Maps each managed mod id to the only file name allowed to carry it. Without an indexed
        // Fabric API the allowed name is empty, so every jar declaring "fabric-api" is disabled.
        Map<String, String> managed = Map.of(
                "pridefen", PRIDEFEN_FILE,
                "fabric-api", api != null ? api.fileName : "");

        try (Stream<Path> files = Files.list(inst.modsDir())) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = f.getFileName().toString();
                // Only enabled jars are examined; already disabled copies are left alone.
                if (!name.endsWith(".jar")) continue;
                String id = modId(f);
                if (id == null || !managed.containsKey(id) || managed.get(id).equals(name)) continue;
                // REPLACE_EXISTING overwrites an older disabled copy with the same name.
                Files.move(f, f.resolveSibling(name + DISABLED), StandardCopyOption.REPLACE_EXISTING);
                progress.log("Disabled " + name + " because the launcher already manages " + id + ".");
            }
        }
    }

    /** Install a project and the required dependencies Modrinth declares. */
    public static List<String> install(Instance inst, String projectId, String title,
                                       String iconUrl, Progress progress) throws IOException {
        // Checked before taking the lock, so a vanilla or missing instance fails without touching
        // files.
        requireModdable(inst);
        synchronized (LOCK) {
        Files.createDirectories(inst.modsDir());
        Map<String, Entry> index = readIndex(inst);
        List<String> installed = new ArrayList<>();

        // Worklist of the chosen mod plus everything it depends on.
        Deque<String[]> queue = new ArrayDeque<>(); // projectId, title, dependency flag, iconUrl
        Set<String> seen = new HashSet<>();
        // The chosen mod is queued with dependency "false"; everything queued later is a
        // dependency with unknown title and icon.
        queue.add(new String[]{projectId, title, "false", iconUrl});

        while (!queue.isEmpty()) {
            String[] job = queue.poll();
            String id = job[0];
            // Each project is handled at most once per call, even when several mods require it.
            if (!seen.add(id)) continue; // also guards against dependency cycles

            boolean dependency = Boolean.parseBoolean(job[2]);
            // A dependency already in the index is never reinstalled or updated here; only the
            // chosen mod is always refreshed.
            if (dependency && index.containsKey(id)) continue; // already present, nothing to do

            progress.status("Looking up " + (job[1] == null ? id : job[1]) + "...", -1);
            Modrinth.Version v = Modrinth.latest(id, inst.gameVersion(), inst.loaderId());
            if (v == null) {
                // A missing version is an error for the chosen mod but only a warning for a
                // dependency, so the rest still install.
                if (!dependency) {
                    throw new IOException((job[1] == null ? id : job[1])
                            + " has no " + Instance.label(inst.loaderId()) + " version for Minecraft "
                            + inst.gameVersion() + ".");
                }
                progress.log("Warning: required dependency " + id
                        + " has no version for " + inst.gameVersion() + ".");
                continue;
            }

            String name = job[1];
            String icon = job[3];
            if (name == null) {
                Modrinth.Project project = Modrinth.project(id);
                name = project.title();
                icon = project.iconUrl();
            }

            installVersion(inst, v, name, icon, dependency, index, progress);
            // Saved after each install so a later failure doesn't lose the entries already
            // downloaded.
            writeIndex(inst, index); // persisted as we go
            installed.add(name);

            for (String dep : v.requiredProjects()) {
                // On Pridefen instances the launcher manages Fabric API itself.
                if (inst.pridefen && Modrinth.FABRIC_API_ID.equals(dep)) continue;
                queue.add(new String[]{dep, null, "true", null});
            }
        }
        return installed;
        }
    }

    /** Update every managed mod that has a newer compatible version. Returns how many. */
    public static int updateAll(Instance inst, Progress progress) throws IOException {
        requireModdable(inst);
        synchronized (LOCK) {
        Map<String, Entry> index = readIndex(inst);
        int updated = 0;
        int checked = 0;

        // Iterates a copy because installVersion puts new entries into the index during the loop.
        for (Entry e : new ArrayList<>(index.values())) {
            // Fraction of entries checked so far; Math.max avoids dividing by zero on an empty
            // index.
            progress.status("Checking " + e.title + "...", checked++ / (double) Math.max(1, index.size()));
            Modrinth.Version v =
                    Modrinth.latest(e.projectId, inst.gameVersion(), inst.loaderId());
            if (v == null || v.id().equals(e.versionId)) continue;

            // Recorded before installVersion deletes the old files, so a disabled mod stays
            // disabled after its update.
            boolean wasDisabled = Files.exists(inst.modsDir().resolve(e.fileName + DISABLED));
            installVersion(inst, v, e.title, e.iconUrl, e.dependency, index, progress);
            if (wasDisabled) setEnabled(inst.modsDir().resolve(v.fileName()), false);
            writeIndex(inst, index); // persisted as we go
            updated++;
        }
        return updated;
        }
    }

    /** Download one version, then drop the previous version of the same project. */
    private static void installVersion(Instance inst, Modrinth.Version v, String title, String iconUrl,
                                       boolean dependency, Map<String, Entry> index,
                                       Progress progress) throws IOException {
        progress.status("Downloading " + title + " " + v.versionNumber() + "...", -1);
        // normalize() folds away ".." segments so the startsWith check compares the real target.
        Path target = inst.modsDir().resolve(v.fileName()).normalize();
        // The file name comes from the API; it must not point outside the mods folder.
        if (!target.startsWith(inst.modsDir().normalize())) {
            throw new IOException("Invalid file name: " + v.fileName());
        }
        // Downloaded before the old file is removed, so a failed download leaves the previous
        // version in place.
        Http.download(v.fileUrl(), target, v.sha1());

        Entry old = index.get(v.projectId());
        // When the file name is unchanged, the download has already replaced it in place and
        // nothing is deleted.
        if (old != null && !old.fileName.equals(v.fileName())) {
            Files.deleteIfExists(inst.modsDir().resolve(old.fileName));
            Files.deleteIfExists(inst.modsDir().resolve(old.fileName + DISABLED));
        }

        Entry e = new Entry();
        e.projectId = v.projectId();
        e.title = title;
        e.versionId = v.id();
        e.versionNumber = v.versionNumber();
        e.fileName = v.fileName();
        // A null icon keeps the one recorded for the previous version.
        e.iconUrl = iconUrl != null ? iconUrl : (old != null ? old.iconUrl : null);
        // Something the user asked for stays a user choice even if another mod also needs it.
        e.dependency = dependency && (old == null || old.dependency);
        index.put(v.projectId(), e);
        progress.log("Installed " + title + " " + v.versionNumber());
    }

    public static void remove(Instance inst, InstalledMod mod) throws IOException {
        // Checked before taking the lock, so built-in mods fail without touching files.
        if (mod.builtIn()) {
            throw new IOException(mod.title() + " is required by Pridefen and can't be removed.");
        }
        synchronized (LOCK) {
        Files.deleteIfExists(mod.file());
        Map<String, Entry> index = readIndex(inst);
        // Matched by base file name, so the entry goes whether the file was enabled or disabled.
        if (index.values().removeIf(e -> e.fileName.equals(mod.fileName()))) {
            writeIndex(inst, index);
        }
        }
    }

    /** Turn a mod on or off without losing the file, so updates can keep it off too. */
    public static void setEnabled(InstalledMod mod, boolean enabled) throws IOException {
        // Built-in mods may be enabled but never disabled.
        if (mod.builtIn() && !enabled) {
            throw new IOException(mod.title() + " is required by Pridefen and can't be disabled.");
        }
        synchronized (LOCK) {
            setEnabled(mod.file(), enabled);
        }
    }

    /** The rename itself, used from paths that already hold {@link #LOCK}. */
    private static void setEnabled(Path file, boolean enabled) throws IOException {
        String name = file.getFileName().toString();
        // A file already in the requested state matches neither branch and is left unchanged.
        if (enabled && name.endsWith(DISABLED)) {
            Files.move(file, file.resolveSibling(name.substring(0, name.length() - DISABLED.length())),
                    StandardCopyOption.REPLACE_EXISTING);
        } else if (!enabled && name.endsWith(".jar")) {
            Files.move(file, file.resolveSibling(name + DISABLED),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Re-enable a known launcher-managed file, as during automatic Fabric API updates. */
    private static void enableFile(Instance inst, String fileName) throws IOException {
        Path disabled = inst.modsDir().resolve(fileName + DISABLED);
        if (Files.exists(disabled)) setEnabled(disabled, true);
    }

    /** Copy a local .jar in, but only if it is for this instance's loader. */
    public static void addLocal(Instance inst, Path jar) throws IOException {
        requireModdable(inst);
        String name = jar.getFileName().toString();
        // The extension check ignores case.
        if (!name.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            throw new IOException(name + " is not a .jar file.");
        }

        checkLoader(inst, jar, name);

        // Pridefen itself is never added by hand.
        String id = modId(jar);
        // Rejected by file name or by declared id, so a renamed Pridefen jar is refused too.
        if (name.equalsIgnoreCase(PRIDEFEN_FILE) || "pridefen".equals(id)) {
            throw new IOException(inst.pridefen
                    ? "Pridefen is managed by the launcher."
                    : "Pridefen only works in a \"With Pridefen\" instance.");
        }

        synchronized (LOCK) {
            Files.createDirectories(inst.modsDir());
            // REPLACE_EXISTING overwrites any enabled jar of the same name, including one from
            // Modrinth. The extension is written in lower case, the case the mods list reads.
            Files.copy(jar, inst.modsDir().resolve(name.substring(0, name.length() - 4) + ".jar"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void requireModdable(Instance inst) throws IOException {
        if (inst == null) throw new IOException("Please create an instance first.");
        if (!inst.moddable()) {
            throw new IOException(inst.name + " is a vanilla instance and can't use mods.");
        }
    }

    /**
     * Is this jar a mod for this instance's loader?
     */
    private static void checkLoader(Instance inst, Path jar, String name) throws IOException {
        boolean fabric = false, quilt = false, neoforge = false, forge = false;
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            fabric = zip.getEntry("fabric.mod.json") != null;
            quilt = zip.getEntry("quilt.mod.json") != null;
            neoforge = zip.getEntry("META-INF/neoforge.mods.toml") != null;
            forge = zip.getEntry("META-INF/mods.toml") != null
                    || zip.getEntry("mcmod.info") != null;
        } catch (IOException e) {
            // Any read failure, including a file that isn't a zip, is reported as an invalid jar.
            throw new IOException(name + " is not a valid .jar file.");
        }

        String label = Instance.label(inst.loaderId());
        boolean ok = switch (inst.loaderId()) {
            case "fabric" -> fabric;
            // Quilt loads Fabric mods too.
            case "quilt" -> quilt || fabric;
            case "neoforge" -> neoforge || forge;
            // Jars without any known metadata file are let through for Forge.
            case "forge" -> forge || (!fabric && !quilt && !neoforge);
            // Unknown loader ids accept nothing.
            default -> false;
        };
        if (!ok) throw new IOException(name + " is not a " + label + " mod.");
    }

    /** The id declared in the jar's fabric.mod.json, or null. */
    static String modId(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null) return null;
            try (InputStream in = zip.getInputStream(entry)) {
                JsonObject json = JsonParser.parseString(
                        new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                // A file without an "id" field gives null.
                return json.has("id") ? json.get("id").getAsString() : null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
