/*
 * A modal Swing dialog that collects a name and an instance type and, for the second type, a
 * loader and a Minecraft version, then asks InstanceStore to create the instance. The constructor
 * builds a header, a body that switches between two cards, and a footer, then calls typeChanged
 * and loadVersions. The version list and each loader's supported-version set are fetched on daemon
 * threads and handed back to the event thread with invokeLater, where refilter rebuilds the list
 * model from the filters and the cached sets. The name suggestion and the Create button's enabled
 * state are recomputed on every change of type, loader, selection or name; nameEdited and
 * settingName keep the dialog's own name writes from counting as user edits.
 */
package dev.pridefen.launcher.ui;

import dev.pridefen.launcher.LauncherMain;
import dev.pridefen.launcher.game.Loaders;
import dev.pridefen.launcher.game.VersionList;
import dev.pridefen.launcher.game.VersionList.McVersion;
import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;
import dev.pridefen.launcher.ui.components.Pill;
import dev.pridefen.launcher.ui.components.RoundPanel;
import dev.pridefen.launcher.ui.components.Segmented;
import dev.pridefen.launcher.ui.components.VButton;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Creates an instance: a name, a type, and for version runs a loader picker plus a list of downloadable Minecraft
 * versions.
 */
public final class NewInstanceDialog extends JDialog {

    /**
     * Every document change calls edited(), which decides whether the user now owns the name.
     */
    private final JTextField name = new JTextField();
    private final Segmented type = new Segmented(new String[]{"With Pridefen", "Without Pridefen"});
    /**
     * Only the segment index is used: selectedLoader looks it up in Instance.LOADERS, so these
     * labels must stay in the same order as that list.
     */
    private final Segmented loader = new Segmented(110, new String[]{"Vanilla", "Fabric", "Quilt", "Forge", "NeoForge"});

    private final CardLayout cards = new CardLayout();
    /**
     * Holds the two cards under the keys "pridefen" and "custom", which typeChanged passes to
     * cards.show.
     */
    private final JPanel body = new JPanel(cards);

    private final JTextField filter = new JTextField();
    private final JCheckBox releases = check("Releases", true);
    private final JCheckBox snapshots = check("Snapshots", false);
    private final JCheckBox old = check("Beta & Alpha", false);
    /**
     * Cleared and refilled by every refilter call; the JList only ever shows what this model
     * holds.
     */
    private final DefaultListModel<McVersion> model = new DefaultListModel<>();
    private final JList<McVersion> list = new JList<>(model);
    /**
     * Shared by the load-failure message in loadVersions and the loading, warning, empty and count
     * messages in refilter.
     */
    private final JLabel listStatus = Theme.label("Loading Minecraft versions...", Theme.TEXT_DIM, 12.5f, Font.PLAIN);
    private final VButton retry = new VButton("Retry", "refresh", VButton.Style.GHOST);
    private final VButton create = new VButton("Create Instance", "plus", VButton.Style.PRIMARY);

    /**
     * Null until the first successful fetch; refilter returns early while it is null, so the list
     * stays empty.
     */
    private List<McVersion> versions;
    /**
     * Cache from loader id to the version ids it supports. Entries are never removed, so each
     * loader is fetched successfully at most once per dialog.
     */
    private final Map<String, Set<String>> supported = new HashMap<>();
    /**
     * Loader ids with a fetch in flight, so repeated loader clicks do not start duplicate threads.
     */
    private final Set<String> loading = new HashSet<>();
    /**
     * Loader ids whose last fetch threw; refilter shows a warning for these, and the next
     * loadSupported call clears the mark and tries again.
     */
    private final Set<String> failed = new HashSet<>();
    /**
     * True only while the name holds non-blank text the user typed; clearing the field hands the
     * name back to suggestName.
     */
    private boolean nameEdited;
    /**
     * Raised while suggestName writes the field, so the resulting document events do not set
     * nameEdited.
     */
    private boolean settingName;

    /**
     * Stays null unless create() succeeds, which is how show signals a cancelled dialog.
     */
    private Instance result;

    private NewInstanceDialog(JFrame owner) {
        // The dialog is modal, so setVisible in show blocks until it is disposed.
        super(owner, "New Instance", true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getRootPane().putClientProperty("JRootPane.titleBarBackground", Theme.SURFACE);
        // Escape closes without touching result, so show returns null.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        JPanel root = new JPanel(new BorderLayout(0, 18));
        root.setBackground(Theme.SURFACE);
        root.setBorder(Theme.padding(22, 26));

        // Header: title, then the fields that are always shown.
        JPanel head = new JPanel();
        head.setOpaque(false);
        head.setLayout(new BoxLayout(head, BoxLayout.Y_AXIS));

        JLabel title = Theme.label("New Instance", Theme.TEXT, 20f, Font.BOLD);
        title.setIcon(Theme.icon("layers", 20, Theme.ACCENT_LIGHT));
        title.setIconTextGap(10);
        head.add(left(title));
        head.add(Box.createVerticalStrut(4));
        head.add(left(Theme.label("Every instance has its own worlds, mods and settings.", Theme.TEXT_DIM, 13f, Font.PLAIN)));

        head.add(Box.createVerticalStrut(18));
        head.add(left(caption("NAME")));
        head.add(Box.createVerticalStrut(6));
        name.putClientProperty("JComponent.roundRect", true);
        name.putClientProperty("JTextField.placeholderText", "My instance");
        name.setFont(Theme.font(13.5f, Font.PLAIN));
        name.setPreferredSize(new Dimension(200, 38));
        name.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        name.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { edited(); }
            public void removeUpdate(DocumentEvent e) { edited(); }
            public void changedUpdate(DocumentEvent e) { edited(); }
        });
        head.add(left(name));

        head.add(Box.createVerticalStrut(16));
        head.add(left(caption("TYPE")));
        head.add(Box.createVerticalStrut(6));
        head.add(left(type));
        root.add(head, BorderLayout.NORTH);

        // The body switches between the Pridefen card and the version browser.
        body.setOpaque(false);
        // These key strings must match the ones typeChanged uses, or cards.show would switch to
        // nothing.
        body.add(pridefenCard(), "pridefen");
        body.add(customCard(), "custom");
        root.add(body, BorderLayout.CENTER);

        // Footer.
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        VButton cancel = new VButton("Cancel", null, VButton.Style.SECONDARY);
        cancel.addActionListener(e -> dispose());
        create.addActionListener(e -> create());
        buttons.add(cancel);
        buttons.add(create);
        root.add(buttons, BorderLayout.SOUTH);

        // Enter anywhere in the dialog fires the Create button, which runs create().
        getRootPane().setDefaultButton(create);
        type.onSelect(i -> typeChanged());
        // A loader change starts its fetch (a no-op for vanilla or a cached or in-flight loader),
        // rebuilds the list at once, unfiltered until the set arrives, then refreshes the
        // suggested name.
        loader.onSelect(i -> { loadSupported(selectedLoader()); refilter(); suggestName(); });

        setContentPane(root);
        setSize(660, 700);
        setMinimumSize(new Dimension(620, 620));
        setLocationRelativeTo(owner);
        // Applies the starting type selection to the card, the name and the Create state before
        // the dialog is shown.
        typeChanged();
        // Runs last because its callbacks write to the list and status components created above.
        loadVersions();
    }

    /** Shows the dialog. The instance is returned only when the user actually created one. */
    public static Instance show(JFrame owner) {
        NewInstanceDialog d = new NewInstanceDialog(owner);
        d.setVisible(true);
        // Read only after setVisible returns, that is, after the modal dialog has closed.
        return d.result;
    }

    // ---- "With Pridefen": nothing is chosen, so nothing is asked ----

    private JComponent pridefenCard() {
        RoundPanel card = new RoundPanel(new BorderLayout(16, 0), Theme.alpha(Theme.ACCENT, 22), 18)
                .border(Theme.alpha(Theme.ACCENT_LIGHT, 60));
        card.setBorder(Theme.padding(18, 20));

        // The Pridefen logo.
        JComponent logo = new JComponent() {
            { setPreferredSize(new Dimension(56, 56)); }
            @Override protected void paintComponent(Graphics graphics) {
                var g = (Graphics2D) graphics.create();
                Theme.hq(g);
                BufferedImage img = Theme.image("pridefen-app.png");
                // If the image cannot be loaded the 56 by 56 area is simply left blank.
                if (img != null) g.drawImage(img, 0, 0, 56, 56, null);
                g.dispose();
            }
        };
        JPanel logoWrap = new JPanel(new BorderLayout());
        logoWrap.setOpaque(false);
        // Placing the logo at NORTH keeps it at its preferred size at the top instead of
        // stretching to the card's height.
        logoWrap.add(logo, BorderLayout.NORTH);
        card.add(logoWrap, BorderLayout.WEST);

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.add(left(Theme.label("Pridefen Client", Theme.TEXT, 16f, Font.BOLD)));
        text.add(Box.createVerticalStrut(8));

        JPanel pills = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pills.setOpaque(false);
        pills.add(new Pill("Minecraft 26.3", "cube", Theme.ICE));
        pills.add(Box.createHorizontalStrut(6));
        pills.add(new Pill("Fabric", "mods", Theme.ACCENT_LIGHT));
        text.add(left(pills));

        text.add(Box.createVerticalStrut(12));
        // The fixed body width in the HTML makes the label wrap its text rather than widen the
        // card.
        text.add(left(Theme.label("<html><body style='width:360px'>Pridefen is only available for Minecraft 26.3, so the version is fixed. Fabric, Fabric API and Pridefen are installed and updated automatically every time you press play.</body></html>",
                Theme.TEXT_DIM, 13f, Font.PLAIN)));
        card.add(text, BorderLayout.CENTER);

        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        // Wrapping at NORTH keeps the card at its natural height instead of filling the whole body
        // area.
        wrap.add(card, BorderLayout.NORTH);
        return wrap;
    }

    // ---- "Without Pridefen": pick a loader, then a real Minecraft version ----

    private JComponent customCard() {
        JPanel col = new JPanel(new BorderLayout(0, 10));
        col.setOpaque(false);

        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(left(caption("MOD LOADER")));
        top.add(Box.createVerticalStrut(6));
        top.add(left(loader));

        top.add(Box.createVerticalStrut(16));
        top.add(left(caption("MINECRAFT VERSION")));
        top.add(Box.createVerticalStrut(6));

        // Search plus the three release-type toggles.
        JPanel filters = new JPanel(new BorderLayout(10, 0));
        filters.setOpaque(false);
        filter.putClientProperty("JTextField.placeholderText", "Search versions...");
        filter.putClientProperty("JTextField.leadingIcon", Theme.icon("search", 15, Theme.TEXT_DIM));
        filter.putClientProperty("JTextField.showClearButton", true);
        filter.putClientProperty("JComponent.roundRect", true);
        filter.setFont(Theme.font(13f, Font.PLAIN));
        filter.setPreferredSize(new Dimension(160, 34));
        // Every keystroke in the search box reruns refilter.
        filter.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { refilter(); }
            public void removeUpdate(DocumentEvent e) { refilter(); }
            public void changedUpdate(DocumentEvent e) { refilter(); }
        });
        JPanel boxes = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        boxes.setOpaque(false);
        // Each toggle reruns refilter; a version passes when any checked toggle matches its kind.
        for (JCheckBox b : new JCheckBox[]{releases, snapshots, old}) {
            b.addActionListener(e -> refilter());
            boxes.add(b);
        }
        filters.add(filter, BorderLayout.CENTER);
        filters.add(boxes, BorderLayout.EAST);
        // Caps the height so the vertical BoxLayout does not stretch the search row.
        filters.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        top.add(left(filters));
        col.add(top, BorderLayout.NORTH);

        // The version list fills the remaining space.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new VersionRenderer());
        list.setBackground(Theme.BG);
        list.setFixedCellHeight(38);
        // Reacts only to the final event of a selection change, so dragging through rows does not
        // rewrite the name on every step.
        list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) { suggestName(); updateCreate(); }
        });
        JScrollPane sp = new JScrollPane(list);
        sp.setBorder(BorderFactory.createLineBorder(Theme.BORDER));
        sp.getViewport().setBackground(Theme.BG);
        // A unit increment of 19 scrolls half of a 38-pixel row per wheel step.
        sp.getVerticalScrollBar().setUnitIncrement(19);
        col.add(sp, BorderLayout.CENTER);

        JPanel statusRow = new JPanel(new BorderLayout(8, 0));
        statusRow.setOpaque(false);
        statusRow.add(listStatus, BorderLayout.CENTER);
        retry.setVisible(false);
        // Retrying reruns loadVersions, which also asks for the current loader's set; that call
        // returns at once if the set is cached or loading.
        retry.addActionListener(e -> loadVersions());
        statusRow.add(retry, BorderLayout.EAST);
        col.add(statusRow, BorderLayout.SOUTH);
        return col;
    }

    private static JLabel caption(String text) {
        return Theme.label(text, Theme.TEXT_MUTED, 11f, Font.BOLD);
    }

    private static JCheckBox check(String text, boolean on) {
        JCheckBox b = new JCheckBox(text, on);
        b.setOpaque(false);
        b.setFont(Theme.font(12.5f, Font.PLAIN));
        b.setForeground(Theme.TEXT_DIM);
        b.setFocusPainted(false);
        return b;
    }

    /**
     * BoxLayout positions children by alignmentX, so every child of a Y_AXIS box gets the same
     * left alignment; the component is returned for inline use.
     */
    private static <T extends JComponent> T left(T c) {
        c.setAlignmentX(LEFT_ALIGNMENT);
        return c;
    }

    // ---- version loading ----

    private void loadVersions() {
        // Resets the status row to its loading state before the fetch starts.
        retry.setVisible(false);
        listStatus.setText("Loading Minecraft versions...");
        listStatus.setForeground(Theme.TEXT_DIM);
        // The fetch runs off the event thread so the dialog stays responsive while the list
        // downloads.
        Thread t = new Thread(() -> {
            try {
                List<McVersion> v = VersionList.minecraft();
                // versions is assigned on the event thread because refilter and the other readers
                // of it run there.
                SwingUtilities.invokeLater(() -> {
                    versions = v;
                    refilter();
                });
            } catch (Exception e) {
                // On failure versions keeps its previous value, null on a first failure, and
                // updateCreate re-evaluates Create against whatever is selected.
                SwingUtilities.invokeLater(() -> {
                    listStatus.setText("Could not load Minecraft versions: " + e.getMessage());
                    listStatus.setForeground(Theme.ERROR);
                    retry.setVisible(true);
                    updateCreate();
                });
            }
        }, "pridefen-versions");
        // A daemon thread lets the JVM exit even if a fetch is still running when the launcher
        // closes.
        t.setDaemon(true);
        t.start();
        // Also starts the selected loader's set, so the first load and every retry cover both
        // lists.
        loadSupported(selectedLoader());
    }

    /**
     * Fetches which Minecraft versions a loader supports, in the background and cached. If it fails the loader is
     * marked as failed and the list stays unfiltered.
     */
    private void loadSupported(String id) {
        // Vanilla has no supported set, and a cached or in-flight loader needs no new thread. A
        // failed loader is in neither set, so calling again retries it.
        if ("vanilla".equals(id) || supported.containsKey(id) || loading.contains(id)) return;

        loading.add(id);
        // Clearing the failure mark makes refilter show the loading message instead of the warning
        // while the retry runs.
        failed.remove(id);
        Thread t = new Thread(() -> {
            try {
                Set<String> set = Loaders.supportedVersions(id);
                SwingUtilities.invokeLater(() -> {
                    // Removing the id on the event thread in both branches keeps loading
                    // consistent with the reads done there, and lets a failed loader be requested
                    // again.
                    loading.remove(id);
                    supported.put(id, set);
                    // Safe even if the user has since picked another loader, because refilter
                    // always filters by the loader selected at that moment.
                    refilter();
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    loading.remove(id);
                    failed.add(id);
                    refilter();
                });
            }
        }, "pridefen-loader-versions");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Maps the segment index to a loader id; the rest of the dialog compares these ids with
     * "vanilla", "forge" and "neoforge".
     */
    private String selectedLoader() {
        return Instance.LOADERS.get(loader.selected());
    }

    /** Rebuilds the list from the search box, the release-type toggles and the selected loader's supported versions. */
    private void refilter() {
        if (versions == null) return;
        // Remembered so the user's selection survives the rebuild when the version still passes
        // the filters.
        McVersion keep = list.getSelectedValue();
        // Matching is a case-insensitive substring test on the version id; Locale.ROOT avoids
        // locale-specific case rules.
        String q = filter.getText().trim().toLowerCase(Locale.ROOT);
        String loaderId = selectedLoader();
        String label = Instance.label(loaderId);
        boolean modded = !"vanilla".equals(loaderId);
        // Null while the set is loading or after its fetch failed; the loader filter is then
        // skipped and every version passing the other filters is listed.
        Set<String> allowed = supported.get(loaderId);
        model.clear();
        for (McVersion v : versions) {
            // For example, with only Releases checked a snapshot is dropped unless its release()
            // flag is also true.
            boolean typeOk = (v.release() && releases.isSelected())
                    || (v.snapshot() && snapshots.isSelected())
                    || (v.old() && old.isSelected());
            if (!typeOk) continue;
            if (!q.isEmpty() && !v.id().toLowerCase(Locale.ROOT).contains(q)) continue;
            if (modded && allowed != null && !allowed.contains(v.id())) continue;   // loader does not support this version
            model.addElement(v);
        }
        // Restores the old selection if it is still listed, otherwise selects the first row; an
        // empty model leaves nothing selected and Create disabled.
        if (keep != null && model.contains(keep)) {
            list.setSelectedValue(keep, true);
        } else if (!model.isEmpty()) {
            list.setSelectedIndex(0);
            list.ensureIndexIsVisible(0);
        }

        // Status line: loading, failure, empty result or the version count.
        if (modded && allowed == null && !failed.contains(loaderId)) {
            listStatus.setText("Loading " + label + " versions...");
            listStatus.setForeground(Theme.TEXT_DIM);
        } else if (modded && failed.contains(loaderId)) {
            listStatus.setText("Could not load " + label + "'s version list. Support is checked when you press play.");
            listStatus.setForeground(Theme.WARN);
        } else if (model.isEmpty()) {
            // The Snapshots hint appears only for a modded loader while neither Snapshots nor Beta
            // & Alpha is checked.
            listStatus.setText(modded && !snapshots.isSelected() && !old.isSelected()
                    ? "No release matches. Try the Snapshots filter."
                    : "No versions match your filters.");
            listStatus.setForeground(Theme.TEXT_DIM);
        } else {
            // For example 42 rows with Fabric selected read "42 versions with <label> support";
            // Forge and NeoForge add a note about the first start, and exactly one row reads "1
            // version".
            listStatus.setText(model.size() + (model.size() == 1 ? " version" : " versions")
                    + (modded ? " with " + label + " support" : "")
                    + (("forge".equals(loaderId) || "neoforge".equals(loaderId))
                            ? "  ·  the first start installs " + label + " (takes a few minutes)" : ""));
            listStatus.setForeground(Theme.TEXT_MUTED);
        }
        // Called explicitly because an empty model fires no selection event that would otherwise
        // update the button.
        updateCreate();
    }

    /** A version row: the version, what kind it is, and when it shipped. */
    private static final class VersionRenderer extends JPanel implements ListCellRenderer<McVersion> {
        private final JLabel id = Theme.label("", Theme.TEXT, 13.5f, Font.BOLD);
        private final JLabel info = Theme.label("", Theme.TEXT_MUTED, 12f, Font.PLAIN);
        /**
         * Kept because paintComponent runs after getListCellRendererComponent returns and must
         * still know whether this row is selected.
         */
        private boolean selected;

        VersionRenderer() {
            super(new BorderLayout(10, 0));
            setOpaque(false);
            setBorder(Theme.padding(0, 14, 0, 10));
            add(id, BorderLayout.CENTER);
            add(info, BorderLayout.EAST);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends McVersion> list, McVersion v, int index,
                                                      boolean isSelected, boolean focus) {
            selected = isSelected;
            id.setText(v.id());
            id.setForeground(isSelected ? Color.WHITE : Theme.TEXT);
            // The four known type strings get friendly names; any other type is shown as it
            // arrives.
            String kind = switch (v.type()) {
                case "release" -> "Release";
                case "snapshot" -> "Snapshot";
                case "old_beta" -> "Beta";
                case "old_alpha" -> "Alpha";
                default -> v.type();
            };
            // Keeps the first ten characters, the yyyy-MM-dd part of a timestamp, and shows
            // shorter strings unchanged.
            String date = v.releaseTime().length() >= 10 ? v.releaseTime().substring(0, 10) : v.releaseTime();
            info.setText(kind + "   " + date);
            info.setForeground(isSelected ? Theme.ACCENT_LIGHT : Theme.TEXT_MUTED);
            return this;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // The highlight is drawn before super so the labels paint on top of it; on a 38-pixel
            // row the rounded rect is inset 3 pixels at the sides and 2 at top and bottom, leaving
            // it 34 high.
            if (selected) {
                var g = (Graphics2D) graphics.create();
                Theme.hq(g);
                g.setColor(Theme.alpha(Theme.ACCENT, 90));
                g.fillRoundRect(3, 2, getWidth() - 6, getHeight() - 4, 10, 10);
                g.dispose();
            }
            super.paintComponent(graphics);
        }
    }

    // ---- state ----

    private boolean pridefen() {
        // Index 0 is the "With Pridefen" segment.
        return type.selected() == 0;
    }

    /**
     * Switches the card, then recomputes the name and Create state, because the rules for both
     * depend on the type.
     */
    private void typeChanged() {
        cards.show(body, pridefen() ? "pridefen" : "custom");
        suggestName();
        updateCreate();
    }

    private void edited() {
        // Typing "abc" sets nameEdited; deleting every character clears it, so the next selection
        // change suggests a name again. Writes from suggestName leave the flag alone but still
        // update Create.
        if (!settingName) nameEdited = !name.getText().isBlank();
        updateCreate();
    }

    /** Fills the name with something sensible while the user has not typed one of their own. */
    private void suggestName() {
        // A name the user typed is never overwritten.
        if (nameEdited) return;
        String suggestion;
        if (pridefen()) {
            suggestion = "Pridefen";
        } else {
            McVersion v = list.getSelectedValue();
            // With no selected version there is nothing to suggest, so the current name is left as
            // it is.
            if (v == null) return;
            String loaderId = selectedLoader();
            // Vanilla uses the bare version id; any other loader appends its label after a space,
            // giving "<id> <label>".
            suggestion = "vanilla".equals(loaderId) ? v.id() : v.id() + " " + Instance.label(loaderId);
        }
        // setText fires document events synchronously, so the flag must be raised before the write
        // and lowered after it.
        settingName = true;
        name.setText(suggestion);
        settingName = false;
    }

    private void updateCreate() {
        // Create needs a non-blank name, plus a selected version unless the Pridefen type is chosen.
        boolean ok = !name.getText().isBlank() && (pridefen() || list.getSelectedValue() != null);
        create.setEnabled(ok);
    }

    private void create() {
        // Repeats the check that updateCreate already applied to the button, so create() never
        // runs with a blank name or a missing version.
        if (!create.isEnabled()) return;
        try {
            if (pridefen()) {
                // The Pridefen type always creates a Fabric instance on 26.3, whatever the loader
                // and version controls show.
                result = InstanceStore.get().create(name.getText(), true, LauncherMain.MC_VERSION, Instance.FABRIC);
            } else {
                McVersion v = list.getSelectedValue();
                // With no selected version the dialog simply stays open.
                if (v == null) return;
                // The name is passed as typed, without trimming; blankness was the only check
                // applied to it.
                result = InstanceStore.get().create(name.getText(), false, v.id(), selectedLoader());
            }
            // The dialog closes only after the store call returns, so result is set whenever show
            // sees a closed dialog after a successful create.
            dispose();
        } catch (Exception e) {
            // On failure result is not assigned and the dialog stays open, so the user can correct
            // the input and try again.
            JOptionPane.showMessageDialog(this, e.getMessage(), "New Instance", JOptionPane.ERROR_MESSAGE);
        }
    }
}
