/*
 * Builds a scrollable settings screen in which every control writes straight into the shared
 * Settings object and saves it as soon as it changes. The constructor adds a title block, then
 * uses card to build the memory, Java path, JVM argument, keep-open and folder cards and stacks
 * them in a ListPanel with add. The about card goes last, and the whole list sits in a transparent
 * scroll pane. Text fields save through onChange on every edit, while the slider saves only when a
 * drag ends. totalMemoryMb sets the slider's upper bound and falls back to a fixed figure when the
 * OS bean cannot be read.
 */
package dev.pridefen.launcher.ui;

import com.sun.management.OperatingSystemMXBean;

import dev.pridefen.launcher.Dirs;
import dev.pridefen.launcher.LauncherMain;
import dev.pridefen.launcher.Settings;
import dev.pridefen.launcher.ui.components.Backdrop;
import dev.pridefen.launcher.ui.components.ListPanel;
import dev.pridefen.launcher.ui.components.Pill;
import dev.pridefen.launcher.ui.components.RoundPanel;
import dev.pridefen.launcher.ui.components.ToggleSwitch;
import dev.pridefen.launcher.ui.components.VButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.lang.management.ManagementFactory;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Launcher and Minecraft settings as cards: memory, Java, JVM flags, launcher, folder, about. */
public final class SettingsPage extends Backdrop {

    public SettingsPage() {
        super(new BorderLayout(0, 18), false);
        setBorder(Theme.padding(28, 36, 22, 36));
        // The listeners below all capture this one Settings instance, and each sets one field and
        // calls save at once, so there is no separate apply step.
        Settings s = Settings.get();

        JPanel titles = new JPanel();
        titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        titles.add(Theme.label("Settings", Theme.TEXT, 30f, Font.BOLD));
        titles.add(Box.createVerticalStrut(4));
        titles.add(Theme.label("Tune how Minecraft runs. Changes are saved automatically.", Theme.TEXT_DIM, 13.5f, Font.PLAIN));
        add(titles, BorderLayout.NORTH);

        ListPanel list = new ListPanel();

        // --- Memory ---
        int maxGb = Math.max(2, Math.min(32, (int) (totalMemoryMb() / 1024) - 1));
        // The bound is total RAM in whole GB minus one, clamped to 2..32: 16384 MB gives 15, the
        // 8192 fallback gives 7, and a 2 GB machine still gets 2. The start value clamps the saved
        // ramMb into 1..maxGb, and integer division truncates, so 3584 MB shows as 3.
        JSlider ram = new JSlider(1, maxGb, Math.max(1, Math.min(maxGb, s.ramMb / 1024)));
        ram.setOpaque(false);
        // Major ticks fall every 4 GB when the range passes 16 GB and every 2 GB otherwise.
        ram.setMajorTickSpacing(maxGb > 16 ? 4 : 2);
        ram.setMinorTickSpacing(1);
        ram.setPaintTicks(true);
        // Snapping to the 1 GB minor ticks keeps the value in whole gigabytes.
        ram.setSnapToTicks(true);
        Pill ramValue = new Pill(ram.getValue() + " GB", "cpu", Theme.ACCENT_LIGHT);
        ram.addChangeListener(e -> {
            ramValue.setText(ram.getValue() + " GB");
            // The pill updates on every drag step, but settings are written only once the value
            // stops adjusting, so a drag saves once. The stored ramMb is always a multiple of
            // 1024.
            if (!ram.getValueIsAdjusting()) {
                s.ramMb = ram.getValue() * 1024;
                s.save();
            }
        });
        add(list, card("Memory",
                "4 GB is plenty for Pridefen. Only use more for big modpacks or shaders.", ram, ramValue));

        // --- Java ---
        JTextField java = field(s.javaPath, "Automatic (recommended)");
        // The text is trimmed before storing, so whitespace-only input is saved as an empty
        // string.
        onChange(java, () -> {
            s.javaPath = java.getText().trim();
            s.save();
        });
        VButton browse = new VButton("Browse", "folder", VButton.Style.SECONDARY);
        browse.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            // setText fires the document listener above, so a chosen file is saved the same way as
            // typed text. Cancelling the dialog leaves the field unchanged.
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                java.setText(fc.getSelectedFile().getAbsolutePath());
        });
        JPanel javaRow = new JPanel(new BorderLayout(10, 0));
        javaRow.setOpaque(false);
        javaRow.add(java, BorderLayout.CENTER);
        javaRow.add(browse, BorderLayout.EAST);
        add(list, card("Java",
                "Leave empty and the launcher downloads the right Java for each instance by itself "
                        + "(old versions need Java 8, 26.3 needs Java 25).", javaRow, null));

        // --- JVM args ---
        JTextField jvm = field(s.extraJvmArgs, "e.g. -XX:+UseZGC");
        onChange(jvm, () -> {
            // This value is stored untrimmed, unlike the Java path.
            s.extraJvmArgs = jvm.getText();
            s.save();
        });
        add(list, card("JVM arguments", "For advanced users. Wrong arguments can stop the game from starting.",
                jvm, null));

        // --- Launcher ---
        ToggleSwitch keepOpen =
                new ToggleSwitch(s.keepLauncherOpen);
        // Each flip of the switch stores the new state and saves immediately.
        keepOpen.onChange(on -> {
            s.keepLauncherOpen = on;
            s.save();
        });
        JPanel keepRow = new JPanel(new BorderLayout(12, 0));
        keepRow.setOpaque(false);
        keepRow.add(Theme.label("Keep the launcher open while playing", Theme.TEXT, 13.5f, Font.PLAIN),
                BorderLayout.CENTER);
        keepRow.add(keepOpen, BorderLayout.EAST);
        add(list, card("Launcher",
                "When off, the launcher hides while Minecraft runs and comes back when you quit.", keepRow, null));

        // --- Folder ---
        JLabel path = Theme.label(Dirs.root().toString(), Theme.TEXT_DIM, 13f, Font.PLAIN);
        VButton open = new VButton("Open", "folder", VButton.Style.SECONDARY);
        open.addActionListener(e -> {
            try {
                // Any exception here, for example when desktop actions are unsupported, is
                // ignored, so the button gives no feedback.
                Desktop.getDesktop().open(Dirs.root().toFile());
            } catch (Exception ignored) {
            }
        });
        JPanel pathRow = new JPanel(new BorderLayout(12, 0));
        pathRow.setOpaque(false);
        pathRow.add(path, BorderLayout.CENTER);
        pathRow.add(open, BorderLayout.EAST);
        // Dirs.portable() picks both the hint text and whether a Portable badge is shown; passing
        // null means no badge.
        add(list, card("Launcher folder",
                Dirs.portable()
                        ? "Portable mode: everything stays in the \"data\" folder next to PridefenLauncher.exe."
                        : "Instances (worlds, mods, settings), Java and shared game files, separate from your normal Minecraft.",
                pathRow, Dirs.portable() ? new Pill("Portable", "folder", Theme.ICE) : null));

        // --- About ---
        list.add(about());

        // The scroll pane and its viewport are non-opaque so the Backdrop paints behind the cards.
        // The unit increment of 24 makes wheel scrolling move further per notch.
        JScrollPane sp = new JScrollPane(list);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.getVerticalScrollBar().setUnitIncrement(24);
        add(sp, BorderLayout.CENTER);
    }

    /**
     * Each card added here is followed by a 12 px gap. The about card is added directly, so it has
     * no trailing gap.
     */
    private static void add(ListPanel list, JComponent card) {
        list.add(card);
        list.add(Box.createVerticalStrut(12));
    }

    /** A settings card: title + hint on top, control below. */
    private static RoundPanel card(String title, String hint, JComponent content, JComponent badge) {
        // Title and hint go in the NORTH head, with an optional badge at its east, and the control
        // fills the CENTER.
        RoundPanel card = new RoundPanel(new BorderLayout(0, 12), Theme.alpha(Theme.SURFACE, 215), 18)
                .border(Theme.alpha(Theme.ACCENT_LIGHT, 22));
        card.setBorder(Theme.padding(18, 20));

        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        JPanel titles = new JPanel();
        titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        titles.add(Theme.label(title, Theme.TEXT, 15f, Font.BOLD));
        titles.add(Box.createVerticalStrut(3));
        titles.add(Theme.label(hint, Theme.TEXT_MUTED, 12.5f, Font.PLAIN));
        head.add(titles, BorderLayout.CENTER);
        // The GridBagLayout wrapper keeps the badge at its preferred size and centred vertically,
        // rather than stretched to the head's height by BorderLayout.EAST.
        if (badge != null) {
            JPanel bw = new JPanel(new GridBagLayout());
            bw.setOpaque(false);
            bw.add(badge);
            head.add(bw, BorderLayout.EAST);
        }
        card.add(head, BorderLayout.NORTH);
        card.add(content, BorderLayout.CENTER);
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Width is unbounded but height is capped at the preferred height, so a container that
        // honours maximum sizes widens the card without stretching it vertically.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, card.getPreferredSize().height));
        return card;
    }

    /**
     * Uses the same surface, border and size capping as card, with a logo, a name and version, and
     * a Website button instead of title, hint and control.
     */
    private JComponent about() {
        RoundPanel card = new RoundPanel(new BorderLayout(16, 0), Theme.alpha(Theme.SURFACE, 215), 18)
                .border(Theme.alpha(Theme.ACCENT_LIGHT, 22));
        card.setBorder(Theme.padding(18, 20));
        JComponent logo = new JComponent() {
            {
                setPreferredSize(new Dimension(52, 52));
            }

            @Override
            protected void paintComponent(Graphics graphics) {
                // Drawing on a copy keeps the rendering hints set by Theme.hq from leaking into
                // other painting; the copy is disposed afterwards.
                Graphics2D g = (Graphics2D) graphics.create();
                Theme.hq(g);
                BufferedImage img = Theme.image("pridefen-app.png");
                // If the image cannot be loaded, nothing is drawn and the 52x52 area stays blank.
                if (img != null) g.drawImage(img, 0, 0, 52, 52, null);
                g.dispose();
            }
        };
        card.add(logo, BorderLayout.WEST);
        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        // Glue above and below the labels centres them vertically against the taller logo.
        text.add(Box.createVerticalGlue());
        text.add(Theme.label(LauncherMain.NAME + " " + LauncherMain.VERSION, Theme.TEXT, 15f, Font.BOLD));
        text.add(Box.createVerticalStrut(3));
        text.add(Theme.label("Made by Quillfern  ·  Pridefen for Minecraft 26.3  ·  any version without it",
                Theme.TEXT_MUTED, 12.5f, Font.PLAIN));
        text.add(Box.createVerticalGlue());
        card.add(text, BorderLayout.CENTER);
        VButton site = new VButton("Website", "external", VButton.Style.SECONDARY);
        site.addActionListener(e -> {
            try {
                // As with the folder button, failures to open the browser are ignored.
                Desktop.getDesktop().browse(URI.create("https://launcher-home.example"));
            } catch (Exception ignored) {
            }
        });
        JPanel sw = new JPanel(new GridBagLayout());
        sw.setOpaque(false);
        sw.add(site);
        card.add(sw, BorderLayout.EAST);
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, card.getPreferredSize().height));
        return card;
    }

    private static JTextField field(String value, String placeholder) {
        JTextField f = new JTextField(value);
        // These are look-and-feel client properties for placeholder text and rounded corners; they
        // have no effect unless the installed look-and-feel reads them.
        f.putClientProperty("JTextField.placeholderText", placeholder);
        f.putClientProperty("JComponent.roundRect", true);
        f.setFont(Theme.font(13.5f, Font.PLAIN));
        // The 200 px width is only a preference; in the BorderLayout CENTER the field stretches to
        // fill the row.
        f.setPreferredSize(new Dimension(200, 38));
        return f;
    }

    /**
     * The runnable runs on every insert, removal or attribute change. A setText that replaces
     * existing text can run it twice, once for the removal and once for the insert, so it saves
     * twice.
     */
    private static void onChange(JTextField field, Runnable r) {
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                r.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                r.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                r.run();
            }
        });
    }

    private static long totalMemoryMb() {
        try {
            OperatingSystemMXBean os =
                    (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            // getTotalMemorySize returns bytes; dividing by 1024*1024 gives whole megabytes.
            return os.getTotalMemorySize() / (1024 * 1024);
        } catch (Throwable t) {
            // Catching Throwable also covers a JVM whose bean is not the com.sun subtype, where
            // the cast fails. The 8192 MB fallback leads to a slider maximum of 7 GB.
            return 8192;
        }
    }
}
