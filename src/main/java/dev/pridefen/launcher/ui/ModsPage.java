/*
 * Builds a Swing page for the selected instance's installed mods, plus a Modrinth search that is
 * always filtered to that instance's game version and loader. The body and the toolbar are two
 * CardLayout decks that switch together between the installed, browse and vanilla views. showTab
 * picks the view from the segmented tabs and from whether the instance is moddable. Searches,
 * installs and updates run on one background worker thread, and their results are handed back
 * through SwingUtilities.invokeLater before page state or components change. instanceChanged
 * resets search state, rebuilds the installed list and re-picks the view. refreshInstalled also
 * re-renders the search results so their Installed badges follow the installed set.
 */
package dev.pridefen.launcher.ui;

import dev.pridefen.launcher.game.Progress;
import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;
import dev.pridefen.launcher.mods.ModManager;
import dev.pridefen.launcher.mods.Modrinth;
import dev.pridefen.launcher.ui.components.Avatar;
import dev.pridefen.launcher.ui.components.Backdrop;
import dev.pridefen.launcher.ui.components.ListPanel;
import dev.pridefen.launcher.ui.components.Pill;
import dev.pridefen.launcher.ui.components.RoundPanel;
import dev.pridefen.launcher.ui.components.Segmented;
import dev.pridefen.launcher.ui.components.ToggleSwitch;
import dev.pridefen.launcher.ui.components.VButton;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The modded-instance home: the installed mods and a one-click Modrinth
 * browser, always filtered to the open instance's Minecraft version and loader.
 */
public final class ModsPage extends Backdrop {

    /**
     * Page size used to decide whether another page may exist: exactly 40 hits turns on the Load
     * more button, while 37 hits means the last page was reached.
     */
    private static final int PAGE = 40;

    private final LauncherFrame frame;
    /**
     * A single thread runs searches and installs one at a time in submission order, so an install
     * clicked during a search waits for it; the daemon flag keeps this thread from holding the JVM
     * open on exit.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pridefen-mods");
        t.setDaemon(true);
        return t;
    });

    /**
     * Tab index 0 is the installed list and index 1 is the Modrinth browser; showTab depends on
     * this order.
     */
    private final Segmented tabs = new Segmented(new String[] {"Installed", "Browse Modrinth"});
    private final CardLayout cards = new CardLayout();
    /**
     * Body cards are named installed, browse and vanilla, and showTab switches them together with
     * the toolbar cards of the same names.
     */
    private final JPanel body = new JPanel(cards);
    private final CardLayout toolbarCards = new CardLayout();
    /**
     * The toolbar deck has an extra empty card named none, shown with the vanilla card so no mod
     * controls appear.
     */
    private final JPanel toolbar = new JPanel(toolbarCards);
    private final ListPanel installedList = new ListPanel();
    private final ListPanel resultList = new ListPanel();
    private final JTextField search = new JTextField();
    private final JLabel status = Theme.label(" ", Theme.TEXT_DIM, 12.5f, Font.PLAIN);
    private final JLabel subtitle = Theme.label(" ", Theme.TEXT_DIM, 13.5f, Font.PLAIN);
    private final VButton instanceButton = new VButton("", "chevron", VButton.Style.SECONDARY);
    private final JLabel vanillaTitle = Theme.label("", Theme.TEXT, 16f, Font.BOLD);

    /**
     * Accumulates hits across Load more pages; its size is the offset for the next page.
     */
    private final List<Modrinth.Hit> results = new ArrayList<>();
    /**
     * Project ids of installed mods, replaced on each refreshInstalled and checked by
     * renderResults to mark hits as installed; starts empty until the first refresh.
     */
    private Set<String> installedIds = Set.of();
    /**
     * Query reused by Load more, so an appended page matches the earlier pages even if the search
     * field was edited since.
     */
    private String lastQuery = "";
    private boolean moreAvailable;
    /**
     * Set when a search is submitted and cleared on the event thread when it succeeds or fails;
     * while set, new searches are ignored rather than queued.
     */
    private boolean busy;
    /**
     * Id of the instance whose data the page holds; a finished search compares against it to drop
     * results for an instance that is no longer shown.
     */
    private String shownInstance;

    public ModsPage(LauncherFrame frame) {
        super(new BorderLayout(0, 16), false);
        this.frame = frame;
        setBorder(Theme.padding(28, 36, 22, 36));

        add(header(), BorderLayout.NORTH);

        body.setOpaque(false);
        body.add(scroll(installedList), "installed");
        body.add(scroll(resultList), "browse");
        body.add(vanillaCard(), "vanilla");
        add(body, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);

        // Switching tabs only changes the visible cards, except that the first visit to Browse
        // with no results starts a search.
        tabs.onSelect(i -> showTab());
        // Runs after the header and cards exist, because it writes into the subtitle, button and
        // search field and then picks a card.
        instanceChanged();
    }

    /**
     * Reads the selection on every call instead of caching it, so each handler acts on whatever
     * instance is selected when it fires.
     */
    private Instance inst() {
        return InstanceStore.get().selected();
    }

    /**
     * True when mods make sense here: a real instance, on a loader that reads
     * mod files. A null instance or a vanilla instance has no mods.
     */
    private static boolean moddable(Instance inst) {
        return inst != null && inst.moddable();
    }

    /**
     * Picks which body and toolbar cards to show and hides the tabs entirely for a missing or
     * vanilla instance.
     */
    private void showTab() {
        Instance inst = inst();
        if (!moddable(inst)) {
            cards.show(body, "vanilla");
            toolbarCards.show(toolbar, "none");
            tabs.setVisible(false);
            return;
        }
        tabs.setVisible(true);
        int i = tabs.selected();
        cards.show(body, i == 0 ? "installed" : "browse");
        toolbarCards.show(toolbar, i == 0 ? "installed" : "browse");
        // Lazy first search: opening Browse with no results searches with the current field text,
        // which may be empty.
        if (i == 1 && results.isEmpty()) {
            runSearch(false);
        }
        if (i == 1) {
            // Focus goes to the search field on every switch to Browse, so typing can start right
            // away.
            search.requestFocusInWindow();
        }
    }

    /** The selected instance changed: reload this page for it. */
    public void instanceChanged() {
        Instance inst = inst();
        String id = inst == null ? null : inst.id();
        // Search state resets only when the instance really changed; calling this again for the
        // same instance keeps the results and query. A null id always resets.
        if (id == null || !id.equals(shownInstance)) {
            results.clear();
            lastQuery = "";
            moreAvailable = false;
            setStatus(" ", Theme.TEXT_DIM);
        }
        shownInstance = id;

        if (inst == null) {
            instanceButton.setText("No instance");
            subtitle.setText("Create an instance first, then add mods to it.");
            vanillaTitle.setText("No instance yet");
        } else {
            // Truncate long names on the button.
            instanceButton.setText(inst.name.length() > 24 ? inst.name.substring(0, 23) + "\u2026" : inst.name);
            // There are three cases: a pridefen instance, any other moddable instance, and vanilla.
            // The pridefen flag is checked first, so it wins over the general moddable text.
            subtitle.setText(inst.pridefen
                    ? "Mods for " + inst.name + " (Minecraft " + inst.gameVersion() + "). Pridefen and Fabric API are managed for you."
                    : inst.moddable()
                    ? "Mods for " + inst.name + " (Minecraft " + inst.gameVersion() + " with " + inst.typeLabel() + ")."
                    : inst.name + " is a vanilla instance (Minecraft " + inst.gameVersion() + ").");
            // Set for every instance, but it only shows on the vanilla card, which is only
            // displayed for non-moddable instances.
            vanillaTitle.setText(inst.name + " runs vanilla Minecraft");
            // The placeholder names the loader and version, matching the filters that runSearch
            // passes to Modrinth.
            search.putClientProperty("JTextField.placeholderText",
                    "Search " + Instance.label(inst.loaderId()) + " mods for Minecraft " + inst.gameVersion() + "...");
        }
        // Runs before showTab so installedIds and the result badges are current before any lazy
        // search results arrive.
        refreshInstalled();
        showTab();
    }

    private JPanel header() {
        JPanel col = new JPanel(new BorderLayout(0, 18));
        col.setOpaque(false);

        JPanel titleRow = new JPanel(new BorderLayout());
        titleRow.setOpaque(false);
        JPanel titles = new JPanel();
        titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        titles.add(Theme.label("Mods", Theme.TEXT, 30f, Font.BOLD));
        titles.add(Box.createVerticalStrut(4));
        titles.add(subtitle);
        titleRow.add(titles, BorderLayout.WEST);

        JPanel tabWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 6));
        tabWrap.setOpaque(false);
        instanceButton.setHorizontalTextPosition(SwingConstants.LEADING);
        instanceButton.setToolTipText("Switch instance");
        // The instance menu lives on the frame; picking a different instance there is expected to
        // lead back to instanceChanged.
        instanceButton.addActionListener(e -> frame.showInstanceMenu(instanceButton));
        tabWrap.add(instanceButton);
        tabWrap.add(Box.createHorizontalStrut(10));
        tabWrap.add(tabs);
        titleRow.add(tabWrap, BorderLayout.EAST);

        col.add(titleRow, BorderLayout.NORTH);

        toolbar.setOpaque(false);
        toolbar.add(installedToolbar(), "installed");
        toolbar.add(browseToolbar(), "browse");
        JPanel none = new JPanel();
        none.setOpaque(false);
        toolbar.add(none, "none");
        col.add(toolbar, BorderLayout.CENTER);
        return col;
    }

    private JPanel installedToolbar() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        p.setOpaque(false);
        VButton add = new VButton("Add Mod File", "plus", VButton.Style.SECONDARY);
        add.addActionListener(e -> addLocal());
        VButton update = new VButton("Update All", "refresh", VButton.Style.SECONDARY);
        update.addActionListener(e -> {
            Instance inst = inst();
            if (!moddable(inst)) {
                return;
            }
            // Update All runs on the worker; a count of 0 yields the up-to-date message, and 3
            // yields "Updated 3 mod(s).".
            background("Checking for updates...", pr -> {
                int n = ModManager.updateAll(inst, pr);
                return n == 0 ? "All Modrinth mods are up to date." : "Updated " + n + " mod(s).";
            });
        });
        VButton folder = new VButton("Open Folder", "folder", VButton.Style.GHOST);
        folder.addActionListener(e -> {
            Instance inst = inst();
            if (inst != null) {
                // Opening the folder only needs an instance, not a moddable one, unlike the other
                // toolbar actions.
                frame.openFolder(inst.modsDir());
            }
        });
        p.add(add);
        p.add(Box.createHorizontalStrut(8));
        p.add(update);
        p.add(Box.createHorizontalStrut(8));
        p.add(folder);
        return p;
    }

    private JPanel browseToolbar() {
        JPanel p = new JPanel(new BorderLayout(10, 0));
        p.setOpaque(false);
        search.putClientProperty("JTextField.leadingIcon", Theme.icon("search", 16, Theme.TEXT_DIM));
        search.putClientProperty("JTextField.showClearButton", true);
        search.putClientProperty("JComponent.roundRect", true);
        search.setPreferredSize(new Dimension(300, 40));
        search.setFont(Theme.font(13.5f, Font.PLAIN));
        // Pressing Enter and clicking Search both start a fresh search (append false), which
        // replaces the results from offset 0.
        search.addActionListener(e -> runSearch(false));
        VButton go = new VButton("Search", "search", VButton.Style.PRIMARY);
        go.addActionListener(e -> runSearch(false));
        p.add(search, BorderLayout.CENTER);
        p.add(go, BorderLayout.EAST);
        return p;
    }

    private static JScrollPane scroll(JComponent list) {
        JScrollPane sp = new JScrollPane(list);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setBorder(BorderFactory.createEmptyBorder());
        // Each wheel or arrow step scrolls 24 pixels, instead of Swing's default of a few pixels.
        sp.getVerticalScrollBar().setUnitIncrement(24);
        sp.getVerticalScrollBar().setOpaque(false);
        return sp;
    }

    /** One content card: project icon, title, description and trailing controls. */
    private static RoundPanel row(String iconUrl, String title, String subtitle, String description, List<Pill> pills, List<JComponent> controls) {
        // Cards are a translucent surface with a faint accent border and a brighter fill on hover,
        // with a corner radius of 16.
        RoundPanel row = new RoundPanel(new BorderLayout(14, 0), Theme.alpha(Theme.SURFACE, 215), 16)
                .border(Theme.alpha(Theme.ACCENT_LIGHT, 22))
                .hover(Theme.alpha(Theme.SURFACE_HOVER, 235));
        row.setBorder(Theme.padding(12, 14));

        Avatar icon = new Avatar(44, false);
        icon.setLetter(title);
        icon.load(iconUrl);
        JPanel iconWrap = new JPanel(new BorderLayout());
        iconWrap.setOpaque(false);
        iconWrap.add(icon, BorderLayout.NORTH);
        row.add(iconWrap, BorderLayout.WEST);

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        head.setOpaque(false);
        head.add(Theme.label(title, Theme.TEXT, 14.5f, Font.BOLD));
        for (Pill p : pills) {
            head.add(Box.createHorizontalStrut(8));
            head.add(p);
        }
        head.setAlignmentX(LEFT_ALIGNMENT);
        text.add(head);
        text.add(Box.createVerticalStrut(4));
        JLabel sub = Theme.label(subtitle, Theme.TEXT_MUTED, 12f, Font.PLAIN);
        sub.setAlignmentX(LEFT_ALIGNMENT);
        text.add(sub);
        if (description != null && !description.isEmpty()) {
            text.add(Box.createVerticalStrut(5));
            JLabel desc = Theme.label(description, Theme.TEXT_DIM, 13f, Font.PLAIN);
            desc.setAlignmentX(LEFT_ALIGNMENT);
            // The description keeps a one-line height, and its small preferred width stops long
            // text from widening the whole card; the box layout can still stretch it up to the
            // maximum width.
            desc.setMinimumSize(new Dimension(0, desc.getPreferredSize().height));
            desc.setPreferredSize(new Dimension(10, desc.getPreferredSize().height));
            desc.setMaximumSize(new Dimension(Integer.MAX_VALUE, desc.getPreferredSize().height));
            text.add(desc);
        }
        row.add(text, BorderLayout.CENTER);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        right.setOpaque(false);
        for (JComponent c : controls) {
            right.add(c);
        }
        // A GridBagLayout with one child and default constraints centers the controls vertically
        // against the card's text.
        JPanel rightWrap = new JPanel(new GridBagLayout());
        rightWrap.setOpaque(false);
        rightWrap.add(right);
        row.add(rightWrap, BorderLayout.EAST);
        row.setAlignmentX(LEFT_ALIGNMENT);
        // Capping the height at the preferred height keeps a stretching parent layout from making
        // cards taller than their content.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        return row;
    }

    private JComponent vanillaCard() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(Theme.padding(60, 0));
        JLabel icon = new JLabel(Theme.icon("cube", 40, Theme.TEXT_MUTED));
        JLabel text = Theme.label(
                "Mods need a mod loader: create an instance with Fabric, Quilt, Forge or NeoForge.",
                Theme.TEXT_DIM, 13f, Font.PLAIN);
        VButton create = new VButton("New Instance", "plus", VButton.Style.PRIMARY);
        create.addActionListener(e -> frame.newInstance());
        VButton manage = new VButton("Instances", "layers", VButton.Style.SECONDARY);
        manage.addActionListener(e -> frame.show("instances"));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        buttons.setOpaque(false);
        buttons.add(manage);
        buttons.add(create);
        for (JComponent c : new JComponent[] {icon, vanillaTitle, text, buttons}) {
            c.setAlignmentX(CENTER_ALIGNMENT);
        }
        // Lets the centered button row take the full width so its FlowLayout can center the
        // buttons.
        buttons.setMaximumSize(new Dimension(Integer.MAX_VALUE, buttons.getPreferredSize().height));
        p.add(icon);
        p.add(Box.createVerticalStrut(14));
        p.add(vanillaTitle);
        p.add(Box.createVerticalStrut(6));
        p.add(text);
        p.add(Box.createVerticalStrut(18));
        p.add(buttons);
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        // Placing the card in NORTH keeps it at the top at its natural height instead of
        // stretching it over the whole body.
        wrap.add(p, BorderLayout.NORTH);
        return wrap;
    }

    /**
     * Every row, including the last, is followed by an 8-pixel gap.
     */
    private static void addRow(ListPanel list, JComponent row) {
        list.add(row);
        list.add(Box.createVerticalStrut(8));
    }

    private static JComponent emptyState(String title, String text) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(Theme.padding(50, 0));
        JLabel t = Theme.label(title, Theme.TEXT, 16f, Font.BOLD);
        JLabel s = Theme.label(text, Theme.TEXT_DIM, 13f, Font.PLAIN);
        t.setAlignmentX(CENTER_ALIGNMENT);
        s.setAlignmentX(CENTER_ALIGNMENT);
        p.add(t);
        p.add(Box.createVerticalStrut(6));
        p.add(s);
        // Left alignment matches the cards, since mixed alignments in a vertical box layout shift
        // children sideways.
        p.setAlignmentX(LEFT_ALIGNMENT);
        return p;
    }

    // === Installed tab ===

    public void refreshInstalled() {
        Instance inst = inst();
        List<ModManager.InstalledMod> mods = ModManager.list(inst);
        installedIds = ModManager.installedProjectIds(inst);
        // The tab label carries the live count, for example "Installed (5)", and updates on each
        // refresh.
        tabs.setLabel(0, "Installed (" + mods.size() + ")");

        // The list is rebuilt from scratch each time, so the rows always match the latest
        // ModManager.list result.
        installedList.removeAll();
        if (mods.isEmpty()) {
            installedList.add(emptyState("No mods yet",
                    "Press play once to install Pridefen and Fabric API, or browse Modrinth for more."));
        }
        for (ModManager.InstalledMod m : mods) {
            List<Pill> pills = new ArrayList<>();
            List<JComponent> controls = new ArrayList<>();
            String sub;
            // The source sets only the pill and subtitle text; whether a row can be toggled or
            // removed depends on builtIn, checked below.
            switch (m.source()) {
                case PRIDEFEN -> {
                    pills.add(new Pill("Built-in", "check", Theme.ACCENT_LIGHT));
                    sub = "Downloaded fresh from downloads.example on every start";
                }
                case FABRIC_API -> {
                    pills.add(new Pill("Built-in", "check", Theme.ACCENT_LIGHT));
                    sub = m.version() + "  \u00b7  required by Pridefen, updates automatically";
                }
                case MODRINTH -> {
                    pills.add(new Pill("Modrinth", null, Theme.OK));
                    sub = m.version() + "  \u00b7  " + m.fileName();
                }
                default -> {
                    pills.add(new Pill("Your file", null, Theme.ICE));
                    sub = m.fileName();
                }
            }
            // A Disabled pill is added to the source pill, so a disabled Modrinth mod shows both.
            if (!m.enabled()) {
                pills.add(new Pill("Disabled", null, Theme.TEXT_MUTED));
            }
            // Built-in mods get no toggle or remove button, so they can only be changed by the
            // code that manages them.
            if (!m.builtIn()) {
                ToggleSwitch toggle = new ToggleSwitch(m.enabled());
                toggle.setToolTipText(m.enabled() ? "Disable" : "Enable");
                // The toggle's change runs ModManager.setEnabled on the event thread. The rebuild
                // is deferred to a later event so the list isn't torn down inside the toggle's own
                // callback, and it runs even after a failure so the switch shows the real state
                // again.
                toggle.onChange(on -> {
                    try {
                        ModManager.setEnabled(m, on);
                    } catch (Exception ex) {
                        error(ex.getMessage());
                    }
                    SwingUtilities.invokeLater(this::refreshInstalled);
                });
                VButton remove = VButton.icon("trash", "Remove");
                // The handler captures the instance from this refresh, so removal targets the
                // instance the row was built for.
                remove.addActionListener(e -> remove(inst, m));
                controls.add(toggle);
                controls.add(remove);
            }
            addRow(installedList, row(m.iconUrl(), m.title(), sub, null, pills, controls));
        }
        installedList.revalidate();
        installedList.repaint();
        // Search rows read installedIds, which were just replaced, so they are rebuilt too.
        renderResults(); // keep the Installed badges current
    }

    private void addLocal() {
        Instance inst = inst();
        if (!moddable(inst)) {
            return;
        }
        // Multi-selection lets several jars be added in one go; the filter only narrows what the
        // chooser lists.
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("Mods (*.jar)", "jar"));
        fc.setMultiSelectionEnabled(true);
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        List<String> errors = new ArrayList<>();
        int added = 0;
        // Each file is tried on its own, so one failure doesn't stop the rest: with three files
        // and one bad, the status reads "Added 2 mod file(s)." and a dialog shows the one error.
        for (File f : fc.getSelectedFiles()) {
            try {
                ModManager.addLocal(inst, f.toPath());
                added++;
            } catch (Exception ex) {
                errors.add(ex.getMessage());
            }
        }
        refreshInstalled();
        if (added > 0) {
            setStatus("Added " + added + " mod file(s).", Theme.OK);
        }
        if (!errors.isEmpty()) {
            error(String.join("\n", errors));
        }
    }

    private void remove(Instance inst, ModManager.InstalledMod mod) {
        // Nothing is deleted unless the user explicitly answers Yes; closing the dialog counts as
        // No.
        if (JOptionPane.showConfirmDialog(frame, "Delete " + mod.title() + "?",
                "Remove Mod", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            ModManager.remove(inst, mod);
            setStatus("Removed " + mod.title() + ".", Theme.TEXT_DIM);
        } catch (Exception ex) {
            error(ex.getMessage());
        }
        // The list is refreshed whether the removal worked or threw.
        refreshInstalled();
    }

    // === Browse Modrinth tab ===

    private void runSearch(boolean append) {
        Instance inst = inst();
        // While a search is in flight, extra clicks and Enter presses are dropped, not queued.
        if (busy || !moddable(inst)) {
            return;
        }
        // Instance values are captured on the event thread before submitting, so the worker never
        // reads the selection or the text field.
        final String version = inst.gameVersion();
        final String loaderId = inst.loaderId();
        final String instanceId = inst.id();
        // Load more reuses the last query and asks for the next offset; after 40 hits it requests
        // offset 40 with the same text.
        final String q = append ? lastQuery : search.getText().trim();
        final int offset = append ? results.size() : 0;
        lastQuery = q;
        busy = true;
        setStatus("Searching Modrinth...", Theme.TEXT_DIM);
        worker.submit(() -> {
            try {
                List<Modrinth.Hit> hits = Modrinth.search(q, offset, version, loaderId);
                SwingUtilities.invokeLater(() -> {
                    busy = false;
                    // busy is cleared before the stale check so a switched-away search can't block
                    // later searches.
                    if (!instanceId.equals(shownInstance)) {
                        return; // the user switched instances mid-search
                    }
                    // A fresh search clears the old list only once the reply arrives, so the
                    // previous results stay visible while it runs.
                    if (!append) {
                        results.clear();
                    }
                    results.addAll(hits);
                    // An exact full page counts as possibly having more; a short page ends paging.
                    moreAvailable = hits.size() == PAGE;
                    renderResults();
                    setStatus(results.isEmpty() ? "No mods found."
                            : "Showing " + results.size() + " mods from Modrinth.", Theme.TEXT_DIM);
                });
            } catch (Exception ex) {
                // On failure the earlier results and the paging state are left as they were; only
                // the status shows the error.
                SwingUtilities.invokeLater(() -> {
                    busy = false;
                    setStatus("Search failed: " + ex.getMessage(), Theme.ERROR);
                });
            }
        });
    }

    private void renderResults() {
        // Rebuilt wholesale, so the rows, badges and the Load more button always reflect results,
        // installedIds and moreAvailable together.
        resultList.removeAll();
        if (results.isEmpty()) {
            resultList.add(emptyState("Find your next mod", "Search for performance mods, minimaps, shaders and more."));
        }
        for (Modrinth.Hit h : results) {
            boolean installed = installedIds.contains(h.projectId());
            List<JComponent> controls = new ArrayList<>();
            VButton page = VButton.icon("external", "Open on Modrinth");
            page.addActionListener(e -> {
                try {
                    // The project page URL uses the slug and falls back to the project id when the
                    // slug is empty.
                    Desktop.getDesktop().browse(URI.create(
                            "https://modrinth.com/mod/" + (h.slug().isEmpty() ? h.projectId() : h.slug())));
                } catch (Exception ignored) {
                }
            });
            controls.add(page);
            if (installed) {
                VButton done = new VButton("Installed", "check", VButton.Style.SECONDARY);
                done.setEnabled(false);
                controls.add(done);
            } else {
                VButton install = new VButton("Install", "download", VButton.Style.PRIMARY);
                install.addActionListener(e -> {
                    Instance inst = inst();
                    if (!moddable(inst)) {
                        return;
                    }
                    // The button is disabled only for this render; the refresh after the job
                    // rebuilds the rows, and an installed hit then shows the disabled Installed
                    // button instead.
                    install.setEnabled(false);
                    install.setText("Installing...");
                    background("Installing " + h.title() + "...", pr -> {
                        List<String> installedNames = ModManager.install(inst, h.projectId(), h.title(), h.iconUrl(), pr);
                        // The first returned name stands for the mod itself and the rest are
                        // listed as required, so ["X","Y","Z"] for X gives "Installed X +
                        // required: Y, Z".
                        return installedNames.size() <= 1
                                ? "Installed " + h.title() + "."
                                : "Installed " + h.title() + " + required: " + String.join(", ", installedNames.subList(1, installedNames.size()));
                    });
                });
                controls.add(install);
            }
            String sub = "by " + h.author() + "  \u00b7  " + formatDownloads(h.downloads()) + " downloads";
            addRow(resultList, row(h.iconUrl(), h.title(), sub, h.description(),
                    installed ? List.of(new Pill("Installed", "check", Theme.OK)) : List.of(), controls));
        }
        // The Load more button goes after the last row and calls runSearch in append mode.
        if (moreAvailable) {
            VButton more = new VButton("Load more", "chevron", VButton.Style.SECONDARY);
            more.addActionListener(e -> runSearch(true));
            JPanel wrap = new JPanel(new FlowLayout(FlowLayout.CENTER));
            wrap.setOpaque(false);
            wrap.add(more);
            wrap.setAlignmentX(LEFT_ALIGNMENT);
            wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, wrap.getPreferredSize().height));
            resultList.add(wrap);
        }
        resultList.revalidate();
        resultList.repaint();
    }

    /**
     * Rounds to one decimal using the default locale: 15_300 gives "15.3k", 2_400_000 gives
     * "2.4M", and 999 gives "999".
     */
    private static String formatDownloads(long n) {
        if (n >= 1_000_000) {
            return String.format("%.1fM", n / 1_000_000.0);
        }
        if (n >= 1_000) {
            return String.format("%.1fk", n / 1_000.0);
        }
        return String.valueOf(n);
    }

    // === shared helpers ===

    /** A unit of mod work that may download and so must stay off the EDT. */
    private interface Job {
        /**
         * The returned text becomes the success status; any thrown exception's message becomes
         * both the error status and a dialog.
         */
        String run(Progress progress) throws Exception;
    }

    /**
     * Runs a job on the same worker as searches, so jobs and searches share one queue. The
     * Progress adapter forwards only status text to the label on the event thread and ignores the
     * fraction and log lines. The installed list is reread after success and after failure.
     */
    private void background(String startText, Job job) {
        setStatus(startText, Theme.TEXT_DIM);
        Progress p = new Progress() {
            @Override
            public void status(String text, double fraction) {
                SwingUtilities.invokeLater(() -> setStatus(text, Theme.TEXT_DIM));
            }

            @Override
            public void log(String line) {
            }
        };
        // Submitting returns at once; the status label is the only feedback until the job
        // finishes.
        worker.submit(() -> {
            try {
                String done = job.run(p);
                SwingUtilities.invokeLater(() -> {
                    setStatus(done, Theme.OK);
                    refreshInstalled();
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    setStatus(e.getMessage(), Theme.ERROR);
                    refreshInstalled();
                    error(e.getMessage());
                });
            }
        });
    }

    /**
     * Touches Swing components, so it must run on the event thread; the worker paths reach it
     * through invokeLater.
     */
    private void setStatus(String text, Color color) {
        status.setText(text);
        status.setForeground(color);
    }

    /**
     * A modal dialog that blocks its caller until dismissed; it is always called on the event
     * thread.
     */
    private void error(String message) {
        JOptionPane.showMessageDialog(frame, message, "Mods", JOptionPane.ERROR_MESSAGE);
    }
}
