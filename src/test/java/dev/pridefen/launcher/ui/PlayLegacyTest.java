/*
 * Plays two old vanilla versions and checks how the launcher prepares each one. For 1.7.10 it
 * checks that the natives are unpacked without their META-INF folder, the assets are copied into a
 * virtual folder named after the version, the user type is legacy and Java 8 is fetched from the
 * Temurin stub. For b1.7.3 it checks that the sounds go under the instance's own resources folder,
 * which is also passed as the assets root.
 */
package dev.pridefen.launcher.ui;

import static dev.pridefen.launcher.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridefen.launcher.game.OsInfo;
import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Stubs;

class PlayLegacyTest {

    @TempDir
    Path dir;

    @Test
    void legacyVersionsRunWithNativesLegacyArgumentsOldAssetsAndAdoptiumJava() throws Exception {
        Stubs.start();
        LauncherFrame f = start(dir);
        addOffline(f, "Alex");
        Instance legacy = edt(() -> InstanceStore.get().create("Old", false, "1.7.10", Instance.VANILLA));

        String out = play(f, legacy);
        assertTrue(out.contains("[game] player: Alex"), out);
        assertTrue(out.contains("[game] assets root: " + dir.resolve("assets/virtual/1.7.10").toAbsolutePath()), out);
        assertTrue(out.contains("[game] user type: legacy"), out);
        assertTrue(Files.isRegularFile(dir.resolve("versions/1.7.10/natives/liblwjgl.so")));
        assertFalse(Files.exists(dir.resolve("versions/1.7.10/natives/META-INF")));
        assertTrue(Files.isRegularFile(dir.resolve("assets/virtual/1.7.10/sounds/random/click.ogg")));
        // Mojang lists no jre-legacy here, so Java 8 came from Adoptium.
        assertTrue(out.contains("/runtime/" + OsInfo.runtimeKey() + "/temurin-8/"), out);

        // The beta instance is created after the 1.7.10 play, so both runs share one launcher
        // directory and one frame.
        Instance beta = edt(() -> InstanceStore.get().create("Beta", false, "b1.7.3", Instance.VANILLA));
        out = play(f, beta);
        assertTrue(out.contains("[game] player: Alex"), out);
        assertTrue(Files.isRegularFile(beta.gameDir().resolve("resources/sound/step/grass1.ogg")));
        assertTrue(out.contains("[game] assets root: " + beta.gameDir().resolve("resources").toAbsolutePath()), out);
    }
}
