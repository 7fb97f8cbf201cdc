package dev.pridefen.launcher.instance;

import dev.pridefen.launcher.LauncherMain;

import java.nio.file.Path;
import java.util.List;

/**
 * One game installation. Each instance is a folder of its own
 * (instance.json + a minecraft/ inside it) so two modpacks can never mix files,
 * and the whole thing can be backed up, shared or deleted as one unit.
 */
public final class Instance {

    public static final String VANILLA  = "vanilla";
    public static final String FABRIC   = "fabric";
    public static final String QUILT    = "quilt";
    public static final String FORGE    = "forge";
    public static final String NEOFORGE = "neoforge";

    /** Loader choices valid for a non-Pridefen install. */
    public static final List<String> LOADERS =
            List.of(VANILLA, FABRIC, QUILT, FORGE, NEOFORGE);

    // gson friendly fields
    public String  name = "";
    /**
     * When true, mcVersion and loader are overridden by gameVersion() and loaderId().
     */
    public boolean pridefen;
    public String  mcVersion = "";
    public String  loader    = VANILLA;
    public String  loaderVersion = "";
    public long    created;
    public long    lastPlayed;

    // set by InstanceStore, never serialized
    transient String id;
    transient Path   dir;

    public String id()      { return id; }
    public Path   dir()     { return dir; }
    public Path   gameDir() { return dir.resolve("minecraft"); }
    public Path   modsDir() { return gameDir().resolve("mods"); }
    public Path   modIndex(){ return dir.resolve("mods.json"); }

    /**
     * A Pridefen instance always reports 26.3 whatever mcVersion holds, so the stored value is
     * ignored for it.
     */
    public String gameVersion() { return pridefen ? LauncherMain.MC_VERSION : mcVersion; }
    /**
     * Pridefen installs always run Fabric; the stored loader only counts for non-Pridefen instances.
     */
    public String loaderId()    { return pridefen ? FABRIC : loader; }

    /** True when the instance can run mods at all (vanilla cannot). */
    public boolean moddable() { return !VANILLA.equals(loaderId()); }

    /**
     * Quilt is grouped with Fabric here, so callers treating fabricLike instances alike handle
     * both loaders.
     */
    public boolean fabricLike() { return FABRIC.equals(loaderId()) || QUILT.equals(loaderId()); }

    public boolean forgeLike() { return FORGE.equals(loaderId()) || NEOFORGE.equals(loaderId()); }

    /**
     * Any unknown or null-free unrecognised loader string falls back to "Vanilla"; a null loader
     * throws from the switch.
     */
    public static String label(String loader) {
        return switch (loader) {
            case FABRIC   -> "Fabric";
            case QUILT    -> "Quilt";
            case FORGE    -> "Forge";
            case NEOFORGE -> "NeoForge";
            default       -> "Vanilla";
        };
    }

    /**
     * Uses the stored loader, not loaderId(), so a Pridefen instance never reaches label().
     */
    public String typeLabel() {
        return pridefen ? "Pridefen" : label(loader);
    }

    /** "Minecraft 1.21.4  ·  Fabric" style blurb for lists and headers. */
    public String describe() {
        return "Minecraft " + gameVersion() + "  ·  " + typeLabel();
    }
}
