/*
 * Checks that ModManager.addLocal accepts a jar only when the loaders it declares suit the
 * instance's loader. jar writes a mod archive from ModrinthStub.modJar into the static temp
 * folder, and one instance of each loader is created up front and tested in turn.
 */
package dev.pridefen.launcher.mods;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridefen.launcher.Gui;
import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ModrinthStub;

class ModManagerTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void dirs() {
        Gui.dirs(dir);
    }

    private static Path jar(String name, String... loaders) throws IOException {
        return Files.write(dir.resolve(name), ModrinthStub.modJar(name.replace(".jar", ""), "1", List.of(loaders)));
    }

    @Test
    void localJarsMustSuitTheInstancesLoader() throws Exception {
        Instance quilt = InstanceStore.get().create("Q", false, "1.21.1", Instance.QUILT);
        Instance neo = InstanceStore.get().create("N", false, "1.21.1", Instance.NEOFORGE);
        Instance forge = InstanceStore.get().create("F", false, "1.21.1", Instance.FORGE);
        Instance fabric = InstanceStore.get().create("Fa", false, "1.21.1", Instance.FABRIC);
        Instance vanilla = InstanceStore.get().create("V", false, "1.21.1", Instance.VANILLA);

        // Quilt takes a Fabric mod and NeoForge takes a Forge mod, and Forge accepts a jar that
        // names no loader.
        ModManager.addLocal(quilt, jar("fabricmod.jar", "fabric"));
        ModManager.addLocal(neo, jar("forgemod.jar", "forge"));
        ModManager.addLocal(forge, jar("plain.jar"));
        // The reverse directions fail, and so does a file that is not a zip archive.
        assertThrows(IOException.class, () -> ModManager.addLocal(fabric, jar("quiltonly.jar", "quilt")));
        assertThrows(IOException.class, () -> ModManager.addLocal(forge, jar("neoonly.jar", "neoforge")));
        assertThrows(IOException.class, () -> ModManager.addLocal(fabric, Files.writeString(dir.resolve("broken.jar"), "no zip")));
        // Vanilla refuses any mod, and the message names the instance.
        IOException e = assertThrows(IOException.class, () -> ModManager.addLocal(vanilla, jar("fabricmod.jar", "fabric")));
        assertEquals("V is a vanilla instance and can't use mods.", e.getMessage());
        // Only the accepted jar is listed for the quilt instance, and a jar added this way is
        // marked LOCAL.
        assertEquals(List.of("fabricmod.jar"), ModManager.list(quilt).stream().map(ModManager.InstalledMod::fileName).toList());
        assertEquals(ModManager.Source.LOCAL, ModManager.list(neo).get(0).source());
    }
}
