/*
 * Holds user preferences as one lazily loaded shared instance. It is read from settings.json in
 * the launcher folder on the first get and written back whole by save, so Dirs.init must have run
 * first because the path comes from Dirs.
 */
package dev.pridefen.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * User settings (memory, java path, ...), persisted as JSON.
 */
public final class Settings {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Settings instance;

    public int ramMb = 4096;
    public String javaPath = "";
    public String extraJvmArgs = "";
    public boolean keepLauncherOpen = false;
    public String lastFabricLoader = "";
    /** Last selected instance id. */
    public String selectedInstance = "";

    private static Path file() {
        return Dirs.launcher().resolve("settings.json");
    }

    public static synchronized Settings get() {
        if (instance == null) {
            try {
                // A missing, unreadable or malformed file is swallowed here. Fields absent from
                // the JSON keep their initial values because Gson fills a default-constructed
                // object.
                if (Files.exists(file())) instance = GSON.fromJson(Files.readString(file()), Settings.class);
            } catch (Exception ignored) {}
            if (instance == null) instance = new Settings();
        }
        return instance;
    }

    public synchronized void save() {
        try {
            Files.writeString(file(), GSON.toJson(this));
        } catch (IOException e) {
            System.err.println("Could not save settings: " + e);
        }
    }
}
