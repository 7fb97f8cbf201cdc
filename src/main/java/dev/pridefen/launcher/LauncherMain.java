/*
 * Sets up the Swing look and feel and then starts the launcher. Window decoration flags and fonts
 * come first, then a colour map is handed to FlatLaf as extra defaults, then FlatDarkLaf is set
 * up, then geometry keys are put straight into UIManager. Only after that are the data directories
 * and the instance store initialised, and the main window is built on the event dispatch thread.
 */
package dev.pridefen.launcher;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.fonts.inter.FlatInterFont;

import dev.pridefen.launcher.instance.InstanceStore;
import dev.pridefen.launcher.ui.LauncherFrame;

import java.awt.Color;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class LauncherMain {

    public static final String NAME = "Pridefen Launcher";
    public static final String VERSION = "1.1";
    /** The Minecraft version this launcher targets. */
    public static final String MC_VERSION = "26.3";
    /** URL the launcher downloads the Pridefen client mod jar from. */
    public static final String PRIDEFEN_JAR_URL = "https://downloads.example/download/pridefen.jar";

    private LauncherMain() {}

    public static void main(String[] args) {
        // System-integrated dark title bar (must be set before any frame is created).
        System.setProperty("flatlaf.useWindowDecorations", "true");
        System.setProperty("flatlaf.menuBarEmbedded", "false");
        // Default decoration is a static switch read when frames and dialogs are created, so it
        // only affects windows made after this point.
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);

        // Registers the bundled Inter fonts with the runtime so the family names set just below
        // can be found.
        FlatInterFont.install();
        FlatLaf.setPreferredFontFamily("Inter");
        FlatLaf.setPreferredLightFontFamily("Inter Light");
        FlatLaf.setPreferredSemiboldFontFamily("Inter SemiBold");

        // Deep violet-black palette keyed to the brand colours.
        Map<String, String> theme = new HashMap<>();
        theme.put("@accentColor", "#8B5CF6");
        theme.put("@background", "#09091A");
        theme.put("@foreground", "#F1EFFF");
        theme.put("@selectionBackground", "#6D3FE0");
        theme.put("Component.borderColor", "#2A2650");
        theme.put("Component.focusedBorderColor", "#8B5CF6");
        // The eight-digit form adds an alpha byte after RGB, so the focus ring is the accent
        // colour drawn about one third opaque (0x55 is 85 of 255).
        theme.put("Component.focusColor", "#8B5CF655");
        theme.put("TextField.background", "#13122A");
        theme.put("PasswordField.background", "#13122A");
        theme.put("TextField.placeholderForeground", "#6E6A94");
        theme.put("PopupMenu.background", "#13122A");
        theme.put("PopupMenu.borderColor", "#2A2650");
        theme.put("MenuItem.selectionBackground", "#221F44");
        theme.put("MenuItem.selectionForeground", "#F1EFFF");
        theme.put("OptionPane.background", "#13122A");
        theme.put("Panel.background", "#09091A");
        theme.put("ToolTip.background", "#1A1836");
        theme.put("ToolTip.foreground", "#F1EFFF");
        theme.put("ScrollBar.thumb", "#2A2650");
        theme.put("ScrollBar.hoverThumbColor", "#3A3470");
        // Alpha 00 makes the scroll bar track fully transparent, so only the thumb shows.
        theme.put("ScrollBar.track", "#00000000");
        theme.put("Slider.trackColor", "#2A2650");
        theme.put("Slider.thumbColor", "#C4B5FD");
        theme.put("Slider.trackValueColor", "#8B5CF6");
        // Integrated dark title bar
        theme.put("TitlePane.background", "#0C0B1F");
        theme.put("TitlePane.inactiveBackground", "#0C0B1F");
        theme.put("TitlePane.foreground", "#A5A1C8");
        theme.put("TitlePane.unifiedBackground", "false");
        // Extra defaults are picked up when a FlatLaf theme loads, so this map has to be
        // registered before the setup call below to take effect.
        FlatLaf.setGlobalExtraDefaults(theme);

        FlatDarkLaf.setup();

        // Global rounded "glass" geometry
        UIManager.put("Component.arc", 12);
        UIManager.put("Button.arc", 12);
        UIManager.put("TextComponent.arc", 12);
        UIManager.put("PopupMenu.borderCornerRadius", 12);
        UIManager.put("Popup.borderCornerRadius", 12);
        UIManager.put("MenuItem.selectionArc", 8);
        UIManager.put("MenuItem.selectionInsets", new Insets(0, 4, 0, 4));
        UIManager.put("ScrollBar.width", 8);
        // An arc far larger than the 8-pixel bar width rounds the thumb ends completely.
        UIManager.put("ScrollBar.thumbArc", 999);
        UIManager.put("ScrollBar.thumbInsets", new Insets(2, 2, 2, 2));
        UIManager.put("ScrollBar.showButtons", false);
        UIManager.put("TitlePane.buttonHoverBackground", new Color(0x221F44));

        // Every Dirs getter resolves against a root that is null until this call, so it has to
        // come before anything else touches a path; it also creates the root and launcher folders.
        Dirs.init();
        InstanceStore.init();

        // The frame is created on the event dispatch thread, and main returns right after queuing
        // it.
        SwingUtilities.invokeLater(() -> new LauncherFrame().setVisible(true));
    }
}
