/*
 * Finds or installs a Java executable for a game version and returns its path. ensure returns the
 * Settings java path if one is set, and otherwise tries mojang and then adoptium. A null result or
 * an IOException from mojang leads to adoptium. Both installers cache runtimes under the runtime
 * directory, keyed by platform, and write a marker file only after their download or unpack step
 * succeeds, so that later calls can reuse the cache. javaIn checks the fixed official layouts,
 * findJava searches an unpacked archive tree, and unzip and deleteTree serve the archive path.
 */
package dev.pridefen.launcher.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.pridefen.launcher.Dirs;
import dev.pridefen.launcher.Settings;
import dev.pridefen.launcher.net.Downloader;
import dev.pridefen.launcher.net.Http;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Provides a Java runtime per the instance's requirement: Mojang's official
 * per-platform runtime first, falling back to Adoptium.
 * <p>
 * Runtimes are cached under {@code runtime/}; a non-empty
 * {@link dev.pridefen.launcher.Settings#javaPath} overrides all of this.
 */
public final class JavaRuntimes {

    /**
     * Index of official runtimes keyed first by platform and then by component name. Each
     * component maps to a list of entries that carry a version name and a manifest URL.
     */
    private static final String MOJANG_RUNTIMES =
            "https://launchermeta.mojang.com/v1/products/java-runtime/"
                    + "2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";

    /**
     * Marker file inside each runtime directory: for official runtimes it holds the installed
     * version name, and for Adoptium ones "temurin-<major>".
     */
    private static final String MARKER = ".pridefen-runtime";

    private JavaRuntimes() {}

    /**
     * @param component Mojang runtime component (e.g. {@code java-runtime-gamma})
     * @param major     Java major version needed (8, 17 …) — Adoptium fallback
     * @param x64       whether the x64 runtime is wanted (x64 emulation)
     */
    public static Path ensure(String component, int major, boolean x64, Progress progress) throws IOException {
        // A custom path is returned as is once it exists as a regular file; its Java version is
        // not checked against major.
        String custom = Settings.get().javaPath.trim();
        if (!custom.isEmpty()) {
            Path p = Paths.get(custom);
            if (!Files.isRegularFile(p)) {
                throw new IOException("The Java path in Settings does not exist: " + custom);
            }
            return p;
        }

        // Try Mojang first, then Adoptium.
        try {
            Path java = mojang(component, x64, progress);
            // Null means the index lists no such component for this platform. Like an IOException,
            // it falls through to Adoptium, but it is logged differently.
            if (java != null) return java;
            progress.log("Mojang has no " + component + " for " + OsInfo.runtimeKey(x64)
                    + ", using Adoptium instead.");
        } catch (IOException e) {
            progress.log("Mojang Java download failed (" + e.getMessage() + "), trying Adoptium.");
        }
        return adoptium(major, x64, progress);
    }

    // ---------------------------------------------------------------- Mojang

    /** @return the java executable, or {@code null} if Mojang has no such component for this platform */
    private static Path mojang(String component, boolean x64, Progress progress) throws IOException {
        // Cache layout is runtime/<platform key>/<component>; the marker sits directly in that
        // directory.
        Path dir = Dirs.runtime().resolve(OsInfo.runtimeKey(x64)).resolve(component);
        Path marker = dir.resolve(MARKER);
        Path existing = javaIn(dir);

        JsonObject all;
        try {
            progress.status("Checking Java...", -1);
            all = Http.getJson(MOJANG_RUNTIMES).getAsJsonObject();
        } catch (IOException e) {
            // Offline but the runtime is already unpacked — use it.
            if (Files.isRegularFile(marker) && existing != null) return existing;
            // Without both a marker and an executable, the index failure propagates, and ensure
            // then tries Adoptium.
            throw e;
        }

        JsonObject platform = all.getAsJsonObject(OsInfo.runtimeKey(x64));
        if (platform == null || !platform.has(component)) return null;
        JsonArray entries = platform.getAsJsonArray(component);
        if (entries.isEmpty()) return null;

        // Only the first listed entry is used, and its version name is what the marker records.
        JsonObject entry = entries.get(0).getAsJsonObject();
        String versionName = entry.getAsJsonObject("version").get("name").getAsString();

        // Already installed at the right version?
        if (Files.isRegularFile(marker) && Files.readString(marker).trim().equals(versionName)
                && existing != null) {
            return existing;
        }

        // The manifest lists every runtime file by relative path, each with a type of directory,
        // file or link.
        String manifestUrl = entry.getAsJsonObject("manifest").get("url").getAsString();
        JsonObject files = Http.getJson(manifestUrl).getAsJsonObject().getAsJsonObject("files");

        List<Downloader.Task> tasks = new ArrayList<>();
        List<Path> executables = new ArrayList<>();
        for (var e : files.entrySet()) {
            Path target = dir.resolve(e.getKey()).normalize();
            // Paths that normalize to somewhere outside dir are skipped, so an entry such as
            // "../x" never writes outside the runtime directory.
            if (!target.startsWith(dir)) continue;
            JsonObject f = e.getValue().getAsJsonObject();
            String type = f.get("type").getAsString();
            switch (type) {
                case "directory" -> Files.createDirectories(target);
                case "file" -> {
                    JsonObject raw = f.getAsJsonObject("downloads").getAsJsonObject("raw");
                    tasks.add(new Downloader.Task(raw.get("url").getAsString(), target,
                            raw.get("sha1").getAsString(), raw.get("size").getAsLong(), true));
                    if (f.has("executable") && f.get("executable").getAsBoolean()) {
                        executables.add(target);
                    }
                }
                case "link" -> {
                    // Symlinks are created best effort; skipped on Windows.
                    if (OsInfo.OS != OsInfo.Os.WINDOWS) {
                        try {
                            Files.createDirectories(target.getParent());
                            // The old link is removed first because createSymbolicLink fails when
                            // the target path already exists; a relative link target resolves
                            // against the link's own directory.
                            Files.deleteIfExists(target);
                            Files.createSymbolicLink(target, Paths.get(f.get("target").getAsString()));
                        } catch (IOException | UnsupportedOperationException ignored) {}
                    }
                }
                default -> {}
            }
        }
        Downloader.run(tasks, "Downloading Java " + versionName, progress);
        // Executable bits can only be set after the downloads finish, since the files do not exist
        // before then; the results of setExecutable are not checked.
        for (Path exe : executables) exe.toFile().setExecutable(true);
        // The marker is updated only after Downloader.run returns, so a failed download leaves the
        // old marker or none, and the next call downloads again.
        Files.writeString(marker, versionName);

        Path java = javaIn(dir);
        if (java == null) throw new IOException("Java was downloaded but no java executable was found in " + dir);
        return java;
    }

    // --------------------------------------------------------------- Adoptium

    private static Path adoptium(int major, boolean x64, Progress progress) throws IOException {
        Path dir = Dirs.runtime().resolve(OsInfo.runtimeKey(x64)).resolve("temurin-" + major);
        Path existingJava = findJava(dir);
        // Reuse needs both an executable and a marker. The marker's content is not compared,
        // because the directory name already fixes the major version.
        if (existingJava != null && Files.isRegularFile(dir.resolve(MARKER))) return existingJava;

        String base = "https://api.adoptium.net/v3/binary/latest/" + major + "/ga/"
                + OsInfo.adoptiumOs() + "/" + OsInfo.adoptiumArch(x64) + "/";
        String ext = OsInfo.OS == OsInfo.Os.WINDOWS ? ".zip" : ".tar.gz";
        Path archive = Dirs.runtime().resolve(OsInfo.runtimeKey(x64) + "-temurin-" + major + ext);

        progress.status("Downloading Java " + major + " (Adoptium)...", -1);
        IOException last = null;
        // The JRE image is tried first and the JDK image only if that fails. last is reset on
        // success, so the method throws only when both fail, carrying the JDK error.
        for (String image : new String[] {"jre", "jdk"}) {
            try {
                Http.download(base + image + "/hotspot/normal/eclipse", archive, null);
                last = null;
                break;
            } catch (IOException e) {
                last = e;
            }
        }
        if (last != null) throw new IOException("Could not download Java " + major + ": " + last.getMessage(), last);

        // Unpack into a clean directory.
        progress.status("Unpacking Java " + major + "...", -1);
        // Old contents are removed so that files from an earlier build cannot mix with the newly
        // unpacked one.
        deleteTree(dir);
        Files.createDirectories(dir);
        if (ext.equals(".zip")) {
            unzip(archive, dir);
        } else {
            // Non-Windows archives are unpacked by the system tar, with its output going to the
            // launcher's console; a non-zero exit status counts as failure.
            Process tar = new ProcessBuilder("tar", "-xzf", archive.toString(), "-C", dir.toString())
                    .inheritIO().start();
            try {
                if (tar.waitFor() != 0) throw new IOException("tar failed while unpacking Java");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted", e);
            }
        }
        // The archive is deleted only after a successful unpack; on failure it stays in the
        // runtime directory.
        Files.deleteIfExists(archive);

        Path java = findJava(dir);
        if (java == null) throw new IOException("No java executable found after unpacking Java " + major);
        java.toFile().setExecutable(true);
        // The marker is written last, so a directory left without a usable java executable is
        // never reused by the cache check above.
        Files.writeString(dir.resolve(MARKER), "temurin-" + major);
        return java;
    }

    // ---------------------------------------------------------------- helpers

    /** The java executable directly in a runtime dir (Mojang layout), or null. */
    private static Path javaIn(Path dir) {
        // The runtime is either flat or under jre.bundle/Contents/Home.
        Path[] candidates = new Path[] {
                dir.resolve(OsInfo.javaExecutable()),
                dir.resolve("jre.bundle/Contents/Home").resolve(OsInfo.javaExecutable()),
        };
        // The flat layout is checked before the jre.bundle/Contents/Home layout used by macOS
        // bundles; the first regular file found wins.
        for (Path c : candidates) if (Files.isRegularFile(c)) return c;
        return null;
    }

    /** Search an unpacked runtime tree (up to five levels deep) for a java executable in a bin directory. */
    private static Path findJava(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return null;
        // Only the final name is compared, because archives nest the runtime under a top directory
        // whose name varies with the build.
        String exe = Paths.get(OsInfo.javaExecutable()).getFileName().toString();
        // A depth of five reaches dir/jdk-17/Contents/Home/bin/java, for example; the first match
        // in walk order wins.
        try (Stream<Path> walk = Files.walk(dir, 5)) {
            return walk.filter(p -> p.getFileName().toString().equals(exe))
                    .filter(p -> p.getParent() != null && p.getParent().getFileName().toString().equals("bin"))
                    .findFirst()
                    .orElse(null);
        }
    }

    private static void unzip(Path zipFile, Path dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zipFile))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                Path out = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves dir are skipped rather than extracted.
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Parent directories are created because zip files need not list directory
                    // entries before the files inside them; existing files are overwritten.
                    Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted; failed deletions are ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
