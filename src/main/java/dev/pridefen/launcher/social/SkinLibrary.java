package dev.pridefen.launcher.social;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.pridefen.launcher.Dirs;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The player's saved skins, as a simple local gallery under the launcher
 * directory.
 *
 * Files are content-addressed (named after a SHA-1 prefix), so the gallery
 * never stores the same skin twice.
 */
public final class SkinLibrary {

    /** One saved skin. */
    public static final class Entry {
        /**
         * First 16 hex chars of the SHA-1 of the PNG bytes.
         */
        public String id;       // content hash: file name + dedupe key
        public String name;     // display name
        public boolean slim;    // which texture model it was saved with
        public long added;      // epoch millis

        public Path file() {
            return dir().resolve(id + ".png");
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Decoded images by id; remove() evicts the entry for a deleted skin.
     */
    private static final Map<String, BufferedImage> IMAGES = new ConcurrentHashMap<>();

    /** Cached listing; new skins are added at the front. */
    private static List<Entry> entries;
    /** Why the index could not be read, or null; while set it is read again and never written. */
    private static String unreadable;

    private SkinLibrary() {}

    private static Path dir() {
        return Dirs.launcher().resolve("skins");
    }

    private static Path index() {
        return dir().resolve("library.json");
    }

    /** All saved skins whose file still exists, in index order. */
    public static synchronized List<Entry> all() {
        // Loaded once (again while unreadable); entries whose PNG is gone are dropped here, and the
        // next save drops them from the index too.
        if (entries == null || unreadable != null) {
            entries = new ArrayList<>();
            unreadable = null;
            try {
                if (Files.exists(index())) {
                    List<Entry> loaded = GSON.fromJson(Files.readString(index()),
                            new TypeToken<List<Entry>>() {}.getType());
                    if (loaded != null)
                        for (Entry e : loaded)
                            if (e != null && e.id != null && Files.exists(e.file()))
                                entries.add(e);
                }
            } catch (IOException | RuntimeException e) {
                unreadable = "Could not read your saved skins: " + e.getMessage();
            }
        }
        // Returns a copy so callers cannot change the cached list.
        return new ArrayList<>(entries);
    }

    /** Saves a skin (re-saving the same bytes just refreshes its name/model). */
    public static synchronized Entry add(byte[] png, String name, boolean slim) throws IOException {
        SkinService.validate(png);   // refuse files a skin could never be built from
        all();                       // load the index first, or its write would drop existing entries
        String id = hash(png);
        for (Entry e : entries) {
            // Same bytes give the same id, so a re-save only updates the metadata and the file is
            // not rewritten.
            if (e.id.equals(id)) {
                e.name = name;
                e.slim = slim;
                save();
                return e;
            }
        }
        Files.createDirectories(dir());
        Entry e = new Entry();
        e.id = id;
        e.name = name;
        e.slim = slim;
        e.added = System.currentTimeMillis();
        Files.write(e.file(), png);
        // Newest first, matching the order shown in the index.
        entries.add(0, e);
        save();
        return e;
    }

    public static synchronized void remove(Entry entry) {
        all();
        // The entry is matched by id, so a different instance with the same id is removed too.
        entries.removeIf(e -> e.id.equals(entry.id));
        IMAGES.remove(entry.id);
        try {
            Files.deleteIfExists(entry.file());
        } catch (IOException ignored) {}
        try {
            save();
        } catch (IOException e) {
            System.err.println("Could not save the skin library: " + e);
        }
    }

    public static synchronized void update(Entry entry) {
        // Entries are mutable, so a caller edits the fields and this writes the whole list.
        try {
            save();
        } catch (IOException e) {
            System.err.println("Could not save the skin library: " + e);
        }
    }

    public static byte[] bytes(Entry e) throws IOException {
        return Files.readAllBytes(e.file());
    }

    /** The decoded image of a saved skin, or null if it can't be read. */
    public static BufferedImage image(Entry e) {
        // A null result is not stored, so unreadable files are retried on each call.
        return IMAGES.computeIfAbsent(e.id, id -> {
            try {
                return SkinService.read(bytes(e));
            } catch (IOException ex) {
                return null;
            }
        });
    }

    private static void save() throws IOException {
        // Writing now would replace an index that could not be read, and every skin it lists.
        if (unreadable != null) throw new IOException(unreadable);
        Files.createDirectories(dir());
        Files.writeString(index(), GSON.toJson(entries));
    }

    private static String hash(byte[] data) {
        try {
            // Keeps the first 16 hex digits (64 bits) of the digest as the id.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data))
                    .substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
