/*
 * Checks that each control on the settings page writes settings.json as soon as it changes, by
 * reading the file back after every action. The Java path is trimmed before it is saved, and the
 * toggle's save is awaited rather than read straight away.
 */
package dev.pridefen.launcher.ui;

import static dev.pridefen.launcher.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pridefen.launcher.ui.components.ToggleSwitch;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsPageTest {

    @TempDir
    Path dir;

    /**
     * Parses settings.json afresh on each call, so every assert sees what is on disk at that
     * moment.
     */
    private JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("launcher/settings.json"))).getAsJsonObject();
    }

    private static JTextField field(LauncherFrame f, String placeholder) {
        return find(f, JTextField.class, t -> placeholder.equals(t.getClientProperty("JTextField.placeholderText")));
    }

    @Test
    void everyControlSavesAtOnce() throws Exception {
        LauncherFrame f = start(dir);
        run(() -> f.show("settings"));

        // The slider value is a step, not megabytes: position 2 is saved as 2048.
        run(() -> find(f, JSlider.class, s -> true).setValue(2));
        assertEquals(2048, saved().get("ramMb").getAsInt());

        run(() -> field(f, "Automatic (recommended)").setText("  /opt/java/bin/java "));
        assertEquals("/opt/java/bin/java", saved().get("javaPath").getAsString());

        run(() -> field(f, "e.g. -XX:+UseZGC").setText("-Dfoo=1 -XX:+UseZGC"));
        assertEquals("-Dfoo=1 -XX:+UseZGC", saved().get("extraJvmArgs").getAsString());

        click(find(f, ToggleSwitch.class, t -> true));
        await(() -> saved().get("keepLauncherOpen").getAsBoolean());
    }
}
