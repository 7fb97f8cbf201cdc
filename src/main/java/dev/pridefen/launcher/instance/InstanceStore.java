package dev.pridefen.launcher.instance;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.pridefen.launcher.Dirs;
import dev.pridefen.launcher.LauncherMain;
import dev.pridefen.launcher.Settings;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The set of instances, persisted as one folder each under {@link Dirs#instances()}.
 *
 * Also owns the one-shot migration from the old single-instance install: the
 * game files, worlds and mods sitting directly in .pridefen move into a first
 * instance called Pridefen.
 */
public final class InstanceStore {

    /**
     * Single shared Gson; pretty printing keeps instance.json readable when edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "instance.json";

    /** Folders directly under .pridefen that belong to the launcher, not the game. */
    private static final Set<String> SHARED = Set.of(
            "instances", "libraries", "assets", "versions", "runtime", "launcher");

    // Windows reserves these names as devices, so they cannot be used as folder names.
    private static final Set<String> WINDOWS_RESERVED = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

    /**
     * Lazily built by get(); all access goes through the synchronized get().
     */
    private static InstanceStore store;

    private final List<Instance> instances = new ArrayList<>();

    private InstanceStore() {}

    public static synchronized InstanceStore get() {
        if (store == null) {
            store = new InstanceStore();
            store.load();
        }
        return store;
    }

    /**
     * Prepare the store. On first run this creates the Pridefen instance and
     * migrates the old flat layout into it.
     */
    public static synchronized void init() {
        // Checked before createDirectories, otherwise the folder would always exist and first-run
        // migration would never happen.
        boolean firstRun = !Files.isDirectory(Dirs.instances());
        try {
            Files.createDirectories(Dirs.instances());
        } catch (IOException e) {
            System.err.println("Could not create " + Dirs.instances() + ": " + e);
            return;
        }

        InstanceStore s = get();
        // Both conditions are needed: an existing but empty instances folder is not treated as a
        // first run.
        if (firstRun && s.instances.isEmpty()) {
            // Brand new player, or an old install that still uses the old flat
            // layout - either way their game files sit directly in .pridefen.
            try {
                Instance v = s.create("Pridefen", true, LauncherMain.MC_VERSION, Instance.FABRIC);
                // Runs after create() made gameDir, so moved files have a destination folder.
                migrateOldLayout(v);
                // Saved again because migration may have set loaderVersion after create() first
                // wrote the file.
                s.save(v);
                s.select(v);
            } catch (IOException e) {
                System.err.println("Could not create the Pridefen instance: " + e);
            }
        }
    }

    /**
     * Move whatever is sitting directly in {@code .pridefen} into the given
     * instance, skipping launcher folders and anything already present there.
     */
    private static void migrateOldLayout(Instance target) {
        Path root = Dirs.root();
        try (Stream<Path> files = Files.list(root)) {
            for (Path p : files.toList()) {
                String name = p.getFileName().toString();
                // Compared in lower case so "Libraries" on a case-insensitive disk is still
                // skipped; the instances folder itself must never move into an instance.
                if (SHARED.contains(name.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                Path dest = target.gameDir().resolve(name);
                // Existing files in the instance win; the old copy stays in .pridefen untouched.
                if (Files.exists(dest)) {
                    continue;
                }
                try {
                    // A failed move only logs and continues, so one locked file does not stop the
                    // rest of the migration.
                    Files.move(p, dest);
                } catch (IOException e) {
                    System.err.println("Could not move " + p + " into the Pridefen instance: " + e);
                }
            }
        } catch (IOException e) {
            System.err.println("Could not read " + root + ": " + e);
        }

        // mods.json was the mod manager's index when it lived in launcher/.
        Path oldIndex = Dirs.launcher().resolve("mods.json");
        try {
            // Never overwrites an index the instance already has.
            if (Files.isRegularFile(oldIndex) && !Files.exists(target.modIndex())) {
                Files.move(oldIndex, target.modIndex());
            }
        } catch (IOException e) {
            System.err.println("Could not move mods.json: " + e);
        }

        // Carry the last used loader build over.
        String loader = Settings.get().lastFabricLoader;
        if (loader != null && !loader.isEmpty()) {
            target.loaderVersion = loader;
        }
    }

    // ---------------------------------------------------------------- persistence

    private void load() {
        instances.clear();
        if (!Files.isDirectory(Dirs.instances())) {
            return;
        }
        try (Stream<Path> dirs = Files.list(Dirs.instances())) {
            for (Path dir : dirs.toList()) {
                Path file = dir.resolve(FILE);
                if (!Files.isRegularFile(file)) {
                    continue;
                }
                try {
                    // Gson returns null for an empty file, handled below; malformed JSON throws
                    // and is caught as a broken instance.
                    Instance i = GSON.fromJson(Files.readString(file), Instance.class);
                    if (i == null) {
                        continue;
                    }
                    // The folder name is the id, so renaming the folder on disk changes the id and
                    // can drop the selection.
                    i.id = dir.getFileName().toString();
                    i.dir = dir;
                    if (i.name == null || i.name.isBlank()) {
                        i.name = i.id;
                    }
                    // Unknown loader strings are reset rather than rejected, so the instance still
                    // loads.
                    if (i.loader == null || !Instance.LOADERS.contains(i.loader)) {
                        i.loader = i.pridefen ? Instance.FABRIC : Instance.VANILLA;
                    }
                    if (i.loaderVersion == null) {
                        i.loaderVersion = "";
                    }
                    if (i.mcVersion == null) {
                        i.mcVersion = "";
                    }
                    // Skipped only in memory; the folder stays and taken() still treats its name
                    // as used.
                    if (!i.pridefen && i.mcVersion.isBlank()) {
                        // Nothing meaningful to show for it; leave it on disk.
                        continue;
                    }
                    instances.add(i);
                } catch (Exception e) {
                    System.err.println("Skipping broken instance " + dir + ": " + e);
                }
            }
        } catch (IOException e) {
            System.err.println("Could not read instances: " + e);
        }
        sort();
    }

    public synchronized void save(Instance i) {
        try {
            Files.createDirectories(i.dir);
            Files.writeString(i.dir.resolve(FILE), GSON.toJson(i));
        } catch (IOException e) {
            System.err.println("Could not save instance " + i.id + ": " + e);
        }
    }

    private void sort() {
        // Case-insensitive by name, then id, so two instances with the same name still order the
        // same way each time.
        instances.sort(Comparator.comparing((Instance i) -> i.name.toLowerCase(Locale.ROOT))
                .thenComparing(i -> i.id));
    }

    // ------------------------------------------------------------------- queries

    public synchronized List<Instance> all() {
        // Callers get an immutable snapshot and cannot change the list behind the lock.
        return List.copyOf(instances);
    }

    public synchronized boolean isEmpty() {
        return instances.isEmpty();
    }

    public synchronized Instance selected() {
        String id = Settings.get().selectedInstance;
        for (Instance i : instances) {
            if (i.id.equals(id)) {
                return i;
            }
        }
        // A missing or stale selection falls back to the first instance in sort order, or null
        // when there are none.
        return instances.isEmpty() ? null : instances.get(0);
    }

    public synchronized void select(Instance i) {
        Settings s = Settings.get();
        // Null clears the selection with an empty id rather than storing null.
        s.selectedInstance = i == null ? "" : i.id;
        s.save();
    }

    // ------------------------------------------------------------------- mutation

    /**
     * Create an empty instance with its own folder.
     */
    public synchronized Instance create(String name, boolean pridefen, String mcVersion, String loader)
            throws IOException {
        String clean = name == null ? "" : name.trim();
        if (clean.isEmpty()) {
            throw new IOException("Please enter a name.");
        }
        Instance i = new Instance();
        i.name = clean;
        i.pridefen = pridefen;
        i.mcVersion = pridefen ? LauncherMain.MC_VERSION : mcVersion;
        i.loader = pridefen ? Instance.FABRIC : loader;
        i.created = System.currentTimeMillis();
        // Must run before instances.add, otherwise taken() would not see the collision it needs to
        // avoid.
        i.id = uniqueId(clean);
        i.dir = Dirs.instances().resolve(i.id);
        // Creating gameDir also creates dir, so save() only writes the file.
        Files.createDirectories(i.gameDir());
        save(i);
        instances.add(i);
        sort();
        return i;
    }

    public synchronized void rename(Instance i, String name) throws IOException {
        String clean = name == null ? "" : name.trim();
        if (clean.isEmpty()) {
            throw new IOException("Please enter a name.");
        }
        i.name = clean;
        save(i);
        sort();
    }

    public synchronized void markPlayed(Instance i) {
        i.lastPlayed = System.currentTimeMillis();
        save(i);
    }

    /** Whether this platform lets us move files to the OS trash. */
    public static boolean canTrash() {
        try {
            return Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Remove an instance and every file it owns, preferring the OS trash over a
     * hard delete.
     */
    public synchronized void delete(Instance i) throws IOException {
        // Normalised so a path with ".." inside cannot pass the startsWith check while pointing
        // elsewhere.
        Path dir = i.dir.toAbsolutePath().normalize();
        // Belt and braces: never touch anything outside .pridefen/instances.
        if (!dir.startsWith(Dirs.instances().toAbsolutePath().normalize())
                || dir.equals(Dirs.instances().toAbsolutePath().normalize())) {
            throw new IOException("Refusing to delete " + dir);
        }

        if (Files.exists(dir)) {
            if (canTrash()) {
                // moveToTrash reports failure by returning false instead of throwing.
                if (!Desktop.getDesktop().moveToTrash(dir.toFile())) {
                    throw new IOException("Could not move " + dir + " to the Recycle Bin. "
                            + "Is the game still running?");
                }
            } else {
                deleteTree(dir);
            }
        }

        // Read before removal so the fallback can pick another instance.
        boolean wasSelected = i.id.equals(Settings.get().selectedInstance);
        // Only reached when the files are gone or were never there; a failed delete throws first
        // and the instance stays listed.
        instances.remove(i);
        if (wasSelected) {
            select(instances.isEmpty() ? null : instances.get(0));
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        // Files before their parents; anything we cannot delete is most likely
        // held open by a game that is still running.
        List<Path> failed = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, for example dir/a/b before dir/a,
            // so each folder is empty when deleted.
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    // Keeps going after a failure so as much as possible is removed before
                    // reporting.
                    failed.add(p);
                }
            }
        }
        if (!failed.isEmpty()) {
            throw new IOException("Could not delete " + failed.get(0) + ". Is the game still running?");
        }
    }

    // ---------------------------------------------------------------------- ids

    private String uniqueId(String name) {
        String base = slug(name);
        String id = base;
        int n = 2;
        // Example: with "pack" and "pack-2" taken, a new "Pack" gets id "pack-3".
        while (taken(id)) {
            id = base + "-" + n++;
        }
        return id;
    }

    private boolean taken(String id) {
        for (Instance i : instances) {
            // Ignores case so two ids never clash on a case-insensitive file system.
            if (i.id.equalsIgnoreCase(id)) {
                return true;
            }
        }
        // Folders skipped by load() still block their name.
        return Files.exists(Dirs.instances().resolve(id));
    }

    /** Lower case, punctuation stripped, safe to use as a folder name on every OS. */
    static String slug(String name) {
        // Résumé decomposes into base letters plus combining marks; dropping the
        // marks keeps the letters instead of turning them into dashes.
        String s = Normalizer.normalize(name, Normalizer.Form.NFKD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._-]+", "-")
                .replaceAll("^[-.]+|[-.]+$", "");
        // The cut can leave a trailing dash or dot, so those are trimmed again; the result may
        // then be empty.
        if (s.length() > 40) {
            s = s.substring(0, 40).replaceAll("[-.]+$", "");
        }
        // Names made only of punctuation or non-Latin letters slug to nothing and fall back here.
        if (s.isEmpty()) {
            s = "instance";
        }
        // "con", "con.txt"... Windows treats the first label as a device name.
        if (WINDOWS_RESERVED.contains(s.split("\\.")[0])) {
            // Example: "Con" becomes "instance-con", and "aux.txt" becomes "instance-aux.txt".
            s = "instance-" + s;
        }
        return s;
    }
}
