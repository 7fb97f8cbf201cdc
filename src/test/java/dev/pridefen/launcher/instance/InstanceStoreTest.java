/*
 * Loads instances from a folder holding one unparsable, one versionless and one older
 * instance.json, then checks how folder names are made. Only the older entry loads. It takes its
 * folder's name as its name and has its unknown loader mapped to Fabric.
 */
package dev.pridefen.launcher.instance;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridefen.launcher.Gui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstanceStoreTest {

    @TempDir
    Path dir;

    @Test
    void foldersAreSafeUniqueAndBrokenOnesAreSkipped() throws Exception {
        Gui.dirs(dir);
        Files.createDirectories(dir.resolve("instances/broken"));
        Files.writeString(dir.resolve("instances/broken/instance.json"), "{not json");
        Files.createDirectories(dir.resolve("instances/noversion"));
        Files.writeString(dir.resolve("instances/noversion/instance.json"), "{\"name\": \"x\", \"mcVersion\": \"\"}");
        Files.createDirectories(dir.resolve("instances/old"));
        Files.writeString(dir.resolve("instances/old/instance.json"), "{\"pridefen\": true, \"loader\": \"rift\"}");
        InstanceStore store = InstanceStore.get();
        assertEquals(1, store.all().size());
        assertEquals("old", store.all().get(0).name);
        assertEquals(Instance.FABRIC, store.all().get(0).loader);

        // slug lowercases, strips accents and turns runs of other characters into single trimmed
        // hyphens. It prefixes reserved device names such as CON, falls back to instance when
        // nothing is left, and cuts the result at 40 characters.
        assertEquals("my-world", InstanceStore.slug("  My World!! "));
        assertEquals("cafe", InstanceStore.slug("Café"));
        assertEquals("instance-con", InstanceStore.slug("CON"));
        assertEquals("instance", InstanceStore.slug("!!!"));
        assertEquals(40, InstanceStore.slug("a".repeat(60)).length());
        // Old slugs to the taken folder old, so -2 is added. A blank name throws instead.
        assertEquals("old-2", store.create("Old", false, "1.21.1", Instance.VANILLA).id());
        assertThrows(IOException.class, () -> store.create("   ", false, "1.21.1", Instance.VANILLA));
    }
}
