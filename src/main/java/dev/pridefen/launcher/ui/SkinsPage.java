/*
 * The page shows the account's worn skin next to a local collection of saved skins. The user picks
 * a skin, previews it on a rotatable 3D model, chooses Classic or Slim arms and uploads the choice
 * to Mojang. refresh chooses between the locked card and the content, and starts a background load
 * of the worn skin whenever the selected account changes. Every network change goes through run:
 * it sets working, does the work off the event thread, and then back on the event thread either
 * reports the error or runs the completion. current, selection, selectedSlim and the thumbnail
 * cache are the state that the preview, the status pill and the grid cards all read.
 */
package dev.pridefen.launcher.ui;

import dev.pridefen.launcher.auth.Account;
import dev.pridefen.launcher.auth.AccountStore;
import dev.pridefen.launcher.social.LauncherSocial;
import dev.pridefen.launcher.social.SkinLibrary;
import dev.pridefen.launcher.social.SkinLoader;
import dev.pridefen.launcher.social.SkinService;
import dev.pridefen.launcher.ui.components.Anim;
import dev.pridefen.launcher.ui.components.Backdrop;
import dev.pridefen.launcher.ui.components.CardGrid;
import dev.pridefen.launcher.ui.components.Pill;
import dev.pridefen.launcher.ui.components.PlayerView;
import dev.pridefen.launcher.ui.components.RoundPanel;
import dev.pridefen.launcher.ui.components.Segmented;
import dev.pridefen.launcher.ui.components.VButton;
import dev.pridefen.shared.render.PlayerPreview;
import dev.pridefen.shared.render.SoftRenderer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Skin management page. */
public final class SkinsPage extends Backdrop {

    /**
     * Switches body between the "content" and "locked" cards. The choice is made in refresh from
     * LauncherSocial's lock state.
     */
    private final CardLayout cards = new CardLayout();
    private final JPanel body = new JPanel(cards);
    private final LockedCard locked;

    private final PlayerView view = new PlayerView();
    private final JLabel previewTitle = Theme.label(" ", Theme.TEXT, 14, Font.BOLD);
    /**
     * Index 0 is Classic and index 1 is Slim. The onSelect handler and updatePreview both rely on
     * this mapping.
     */
    private final Segmented model = new Segmented(92, new String[]{"Classic", "Slim"});
    /**
     * Holds one SkinCard for the worn skin followed by one per library entry. rebuildGrid rebuilds
     * it from scratch each time.
     */
    private final CardGrid grid = new CardGrid(118, 168, 12);
    private final Pill status = new Pill("", "check", Theme.TEXT_DIM);
    private final JLabel notice = Theme.label(" ", Theme.TEXT_DIM, 12.5f, Font.PLAIN);

    private final VButton apply = new VButton("Apply skin", "check", VButton.Style.PRIMARY);
    private final VButton upload = new VButton("Upload skin", "upload", VButton.Style.PRIMARY);
    private final VButton fromPlayer = new VButton("Copy from player", "download", VButton.Style.SECONDARY);
    private final VButton reset = new VButton("Reset", "undo", VButton.Style.GHOST);

    /**
     * Renders are keyed by id plus ":s" or ":c", with "current" used as the id for the worn skin.
     * A stale render stays in the cache until dropThumbnails removes both of its keys.
     */
    private final Map<String, BufferedImage> thumbs = new HashMap<>();
    /**
     * The worn skin as returned by SkinLoader. It is null until loadCurrent finishes and again
     * after a reset, and applying is disabled while it is null.
     */
    private SkinLoader.Skin current;
    /**
     * The uuid of the account that current belongs to. It stops refresh from reloading on every
     * call and lets a late load for a previous account be discarded.
     */
    private String loadedFor;

    /** What will be applied: null selection means the current Mojang skin is kept. */
    private SkinLibrary.Entry selection;
    /**
     * The arm model shown in the preview and sent on apply. When it differs from current.slim(),
     * updateStatus counts the page as changed even with no selection.
     */
    private boolean selectedSlim;
    /**
     * True from the start of run until its result is handled on the event thread. While it is set,
     * the buttons are disabled and card clicks are ignored.
     */
    private boolean working;
    /**
     * Set while updatePreview moves the segment in code, so the onSelect handler does not write
     * that change back into a library entry.
     */
    private boolean ignoreModel;

    public SkinsPage(LauncherFrame frame) {
        super(new BorderLayout(0, 18), false);
        setBorder(Theme.padding(28, 36, 22, 36));

        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        JPanel titles = new JPanel();
        titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        titles.add(Theme.label("Skins", Theme.TEXT, 30, Font.BOLD));
        titles.add(Box.createVerticalStrut(4));
        titles.add(Theme.label("Change the skin of your Minecraft account. Everyone sees it, on every server.",
                Theme.TEXT_DIM, 13.5f, Font.PLAIN));
        head.add(titles, BorderLayout.CENTER);
        JPanel pw = new JPanel(new GridBagLayout());
        pw.setOpaque(false);
        pw.add(status);
        head.add(pw, BorderLayout.EAST);
        add(head, BorderLayout.NORTH);

        locked = new LockedCard(frame, "Skins");
        body.setOpaque(false);
        body.add(content(), "content");
        body.add(locked, "locked");
        add(body, BorderLayout.CENTER);

        // With a library entry selected, the new model is saved into that entry and its cached
        // renders are dropped so its card re-renders. With the worn skin selected, only
        // selectedSlim changes, which enables Apply if it now differs from current.slim().
        model.onSelect(i -> {
            if (ignoreModel) return;
            selectedSlim = i == 1;
            if (selection != null) {
                selection.slim = selectedSlim;
                SkinLibrary.update(selection);
                dropThumbnails(selection.id);
            }
            updatePreview();
            rebuildGrid();
        });
        apply.addActionListener(e -> applySelection());
        upload.addActionListener(e -> uploadFile());
        fromPlayer.addActionListener(e -> copyFromPlayer());
        reset.addActionListener(e -> resetSkin());

        // Registers refresh with LauncherSocial so that changes there, such as the lock state,
        // redraw the page.
        LauncherSocial.get().addListener(this::refresh);
        view.turnTo(-25);
    }

    private JComponent content() {
        JPanel content = new JPanel(new BorderLayout(18, 0));
        content.setOpaque(false);

        // Left: the large rotatable 3D preview.
        RoundPanel previewCard = new RoundPanel(new BorderLayout(0, 6),
                Theme.alpha(Theme.SURFACE, 200), 20)
                .border(Theme.alpha(Theme.ACCENT_LIGHT, 26));
        previewCard.setBorder(Theme.padding(12, 10, 8, 10));
        previewCard.setPreferredSize(new Dimension(290, 0));
        previewTitle.setHorizontalAlignment(SwingConstants.CENTER);
        previewCard.add(previewTitle, BorderLayout.NORTH);
        previewCard.add(view, BorderLayout.CENTER);
        JLabel hint = Theme.label("Drag to rotate", Theme.TEXT_MUTED, 12f, Font.PLAIN);
        hint.setHorizontalAlignment(SwingConstants.CENTER);
        previewCard.add(hint, BorderLayout.SOUTH);
        content.add(previewCard, BorderLayout.WEST);

        // Right: collection grid + actions.
        JPanel right = new JPanel(new BorderLayout(0, 12));
        right.setOpaque(false);

        JPanel toolbar = new JPanel();
        toolbar.setOpaque(false);
        toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.Y_AXIS));
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        actions.setOpaque(false);
        actions.add(upload);
        actions.add(fromPlayer);
        actions.add(reset);
        upload.setToolTipText("Pick a 64x64 skin PNG from your computer");
        fromPlayer.setToolTipText("Save the skin of any Minecraft player to your collection");
        reset.setToolTipText("Go back to the default skin");
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        notice.setAlignmentX(Component.LEFT_ALIGNMENT);
        notice.setBorder(Theme.padding(8, 4, 0, 0));
        toolbar.add(actions);
        toolbar.add(notice);
        right.add(toolbar, BorderLayout.NORTH);

        grid.setBorder(Theme.padding(2, 2, 2, 8));
        JScrollPane sp = new JScrollPane(grid);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.getVerticalScrollBar().setUnitIncrement(24);
        JPanel gridWrap = new JPanel(new BorderLayout(0, 8));
        gridWrap.setOpaque(false);
        JLabel section = Theme.label("YOUR SKINS  ·  right-click a skin to rename or delete it",
                Theme.TEXT_MUTED, 11f, Font.BOLD);
        section.setBorder(Theme.padding(0, 4, 0, 0));
        gridWrap.add(section, BorderLayout.NORTH);
        gridWrap.add(sp, BorderLayout.CENTER);
        right.add(gridWrap, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(12, 0));
        bottom.setOpaque(false);
        JPanel modelRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        modelRow.setOpaque(false);
        modelRow.add(Theme.label("Arms", Theme.TEXT_DIM, 12.5f, Font.BOLD));
        modelRow.add(model);
        modelRow.setToolTipText("Classic = Steve arms (4 pixels), Slim = Alex arms (3 pixels)");
        bottom.add(modelRow, BorderLayout.WEST);
        JPanel applyWrap = new JPanel(new GridBagLayout());
        applyWrap.setOpaque(false);
        applyWrap.add(apply);
        bottom.add(applyWrap, BorderLayout.EAST);
        right.add(bottom, BorderLayout.SOUTH);

        content.add(right, BorderLayout.CENTER);
        return content;
    }

    /**
     * When the selected account changes from A to B, loadedFor no longer matches, so selection and
     * current are cleared and a load starts; the preview reads "Loading..." until the result
     * arrives. With no account selected, nothing is reloaded and the last state stays.
     */
    public void refresh() {
        LauncherSocial social = LauncherSocial.get();
        if (social.locked()) {
            locked.refresh("Skins");
            cards.show(body, "locked");
            status.setVisible(false);
            return;
        }
        cards.show(body, "content");
        status.setVisible(true);

        Account account = AccountStore.get().selected();
        if (account != null && !account.uuid.equals(loadedFor)) {
            loadedFor = account.uuid;
            selection = null;
            current = null;
            loadCurrent(account);
        }
        updateStatus();
        updatePreview();
        rebuildGrid();
    }

    private void loadCurrent(Account account) {
        String uuid = account.uuid;
        // Loading happens off the event thread. The comment in applySelection notes that only a
        // cached skin avoids a network call.
        Thread t = new Thread(() -> {
            SkinLoader.Skin loaded = SkinLoader.load(uuid);
            SwingUtilities.invokeLater(() -> {
                // Discards the result if the account changed, or a reset cleared loadedFor, while
                // the load was running.
                if (!uuid.equals(loadedFor)) return;
                current = loaded;
                // The worn model is adopted only when no collection entry is selected, so the arm
                // choice of a picked entry is kept.
                if (selection == null) selectedSlim = loaded.slim();
                dropThumbnails("current");
                updatePreview();
                rebuildGrid();
            });
        }, "pridefen-skin");
        t.setDaemon(true);
        t.start();
    }

    private void updateStatus() {
        Account account = AccountStore.get().selected();
        if (working) {
            status.setText("Talking to Mojang...");
            status.setStyle("refresh", Theme.TEXT_DIM);
        } else {
            status.setText(account == null ? "" : "Skin of " + account.name);
            status.setStyle("user", Theme.ACCENT_LIGHT);
        }
        // Example: the worn skin is Classic with no selection and the user picks Slim, so true
        // differs from false and Apply turns on; picking Classic again turns it off. current must
        // also be loaded, because applySelection returns early without it.
        boolean dirty = selection != null
                || (current != null && selectedSlim != current.slim());
        apply.setEnabled(!working && current != null && dirty);
        upload.setEnabled(!working);
        fromPlayer.setEnabled(!working);
        reset.setEnabled(!working);
    }

    /**
     * If no image is available yet, the view keeps whatever it showed before. A cape is passed
     * only for the worn skin; collection entries get none.
     */
    private void updatePreview() {
        BufferedImage img = selection != null ? SkinLibrary.image(selection)
                : current == null ? null : current.image();
        if (img != null) {
            view.setSkin(texture(img), selectedSlim);
            view.setCape(selection == null && current != null && current.mojangCape() != null
                    ? texture(current.mojangCape()) : null);
        }
        previewTitle.setText(selection != null ? selection.name
                : current == null ? "Loading..." : "Current skin");
        // The flag brackets the select call so the segment's own handler ignores this programmatic
        // change.
        ignoreModel = true;
        model.select(selectedSlim ? 1 : 0);
        ignoreModel = false;
        updateStatus();
    }

    /**
     * The first card is always the worn skin, followed by the library entries in the order
     * SkinLibrary.all returns them.
     */
    private void rebuildGrid() {
        grid.removeAll();
        grid.add(new SkinCard(null));
        for (SkinLibrary.Entry e : SkinLibrary.all()) grid.add(new SkinCard(e));
        grid.revalidate();
        grid.repaint();
    }

    /**
     * select(null) goes back to the worn skin and takes its arm model, or Classic if current is
     * not loaded yet. The view is turned back to the starting angle.
     */
    private void select(SkinLibrary.Entry entry) {
        selection = entry;
        selectedSlim = entry != null ? entry.slim : (current != null && current.slim());
        view.turnTo(-25);
        updatePreview();
        rebuildGrid();
    }

    /**
     * Requires an online account and a loaded current skin. With no selection, the worn image is
     * re-encoded as PNG, so only the arm model changes.
     */
    private void applySelection() {
        Account account = AccountStore.get().selected();
        if (account == null || !account.isOnline() || current == null) return;
        byte[] png;
        try {
            png = selection != null ? SkinLibrary.bytes(selection) : pngOf(current.image());
        } catch (IOException e) {
            say("Could not read that skin: " + e.getMessage(), Theme.ERROR);
            return;
        }
        // The model and label are copied into locals, so the upload and the message use the values
        // from the moment of the click.
        boolean slim = selectedSlim;
        String label = selection != null ? selection.name : "your skin";
        run("Uploading " + label + "...",
                () -> SkinService.upload(account, png, slim),
                () -> {
                    // SkinService.upload has just put the new skin in the loader's cache, so this
                    // runs on the event thread without a network call.
                    current = SkinLoader.load(account.uuid); // the skin just uploaded
                    selection = null;
                    selectedSlim = slim;
                    dropThumbnails("current");
                    say("Done! You are now wearing " + label
                            + ". It can take a minute to show up on servers.", Theme.OK);
                });
    }

    /**
     * The file is read and validated; any IOException shows its message instead of saving. Name
     * example: "steve.PNG" becomes "steve", and a file named ".png" becomes "" and is saved as
     * "Skin". guessSlim sets the entry's starting arm model.
     */
    private void uploadFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Choose a skin");
        chooser.setFileFilter(new FileNameExtensionFilter("Minecraft skins (*.png)", "png"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File file = chooser.getSelectedFile();
        try {
            byte[] png = Files.readAllBytes(file.toPath());
            BufferedImage img = SkinService.validate(png);
            String name = file.getName().replaceFirst("(?i)\\.png$", "");
            SkinLibrary.Entry e = SkinLibrary.add(png, name.isBlank() ? "Skin" : name, guessSlim(img));
            select(e);
            say("Saved \"" + e.name + "\" to your skins. Check the arms, then click Apply skin.", Theme.TEXT_DIM);
        } catch (IOException ex) {
            say(ex.getMessage(), Theme.ERROR);
        }
    }

    private void copyFromPlayer() {
        String name = (String) JOptionPane.showInputDialog(this,
                "Whose skin do you want to copy? (Minecraft name)", "Copy Skin",
                JOptionPane.PLAIN_MESSAGE, null, null, "");
        if (name == null || name.isBlank()) return;
        String n = name.trim();
        // This one-slot array carries the result from the background work to the completion. The
        // completion runs only when ofPlayer did not throw.
        SkinService.SkinImage[] result = new SkinService.SkinImage[1];
        run("Getting the skin of " + n + "...",
                () -> result[0] = SkinService.ofPlayer(n),
                () -> {
                    try {
                        // The entry is added to the library on the event thread. A failure there
                        // is reported like any other IOException.
                        SkinLibrary.Entry e = SkinLibrary.add(result[0].png(), n, result[0].slim());
                        select(e);
                        say("Saved the skin of " + n + ". Click Apply skin to wear it.", Theme.TEXT_DIM);
                    } catch (IOException ex) {
                        say(ex.getMessage(), Theme.ERROR);
                    }
                });
    }

    /**
     * Needs an online account and a confirmed dialog before calling SkinService.reset.
     */
    private void resetSkin() {
        Account account = AccountStore.get().selected();
        if (account == null || !account.isOnline()) return;
        int ok = JOptionPane.showConfirmDialog(this,
                "Go back to the default Minecraft skin?\nSave your current skin first if you"
                        + " want to keep it (it stays in \"Your skins\" if you uploaded it here).",
                "Reset Skin", JOptionPane.YES_NO_OPTION);
        if (ok != JOptionPane.YES_OPTION) return;
        run("Resetting your skin...",
                () -> SkinService.reset(account),
                () -> {
                    selection = null;
                    current = null;
                    // Clearing loadedFor makes the following refresh treat the account as new and
                    // load the worn skin again.
                    loadedFor = null;
                    say("Your skin was reset to the default.", Theme.OK);
                    refresh();
                });
    }

    /** Saves the currently worn Mojang skin into the collection, for safekeeping. */
    private void saveCurrent() {
        // Reached from the worn card's menu. Does nothing until the worn skin is loaded, and names
        // the copy after the account, or "My skin" when none is selected.
        if (current == null) return;
        Account account = AccountStore.get().selected();
        try {
            SkinLibrary.Entry e = SkinLibrary.add(pngOf(current.image()),
                    account == null ? "My skin" : account.name, current.slim());
            say("Saved your current skin as \"" + e.name + "\".", Theme.TEXT_DIM);
            rebuildGrid();
        } catch (IOException ex) {
            say(ex.getMessage(), Theme.ERROR);
        }
    }

    /**
     * working is set and the status updated before the thread starts, so the buttons turn off
     * right away. done runs only on success; a failure with no message shows a generic text.
     * Preview and grid are redrawn in both cases because working has changed.
     */
    private void run(String message, Work work, Runnable done) {
        working = true;
        say(message, Theme.TEXT_DIM);
        updateStatus();
        Thread t = new Thread(() -> {
            Exception error = null;
            try {
                work.run();
            } catch (Exception e) {
                error = e;
            }
            Exception failed = error;
            SwingUtilities.invokeLater(() -> {
                working = false;
                if (failed != null) {
                    say(failed.getMessage() == null ? "Something went wrong." : failed.getMessage(),
                            Theme.ERROR);
                } else {
                    done.run();
                }
                updatePreview();
                rebuildGrid();
            });
        }, "pridefen-skin-change");
        t.setDaemon(true);
        t.start();
    }

    private void say(String text, Color color) {
        notice.setText(text);
        notice.setForeground(color);
    }

    /**
     * Like Runnable, but may throw checked exceptions, which run catches and reports.
     */
    private interface Work {
        void run() throws Exception;
    }

    /** Slim skins leave these arm pixels transparent. */
    private static boolean guessSlim(BufferedImage img) {
        // The alpha byte is taken with >>> 24. Both sampled pixels must be fully transparent to
        // count as slim, and images under 64 px tall always count as Classic.
        if (img.getHeight() < 64) return false;
        return (img.getRGB(54, 20) >>> 24) == 0 && (img.getRGB(55, 31) >>> 24) == 0;
    }

    private static byte[] pngOf(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * Passes the ARGB pixels in row order with scan width w. Both scale values are w/64, so a
     * 64-wide skin gives 1.0 and a 128-wide one gives 2.0.
     */
    private static SoftRenderer.Texture texture(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        return new SoftRenderer.Texture(img.getRGB(0, 0, w, h, null, 0, w), w, h,
                w / 64f, w / 64f);
    }

    /** Drops both arm-model renders cached under this key, e.g. "abc:s" and "abc:c". */
    private void dropThumbnails(String key) {
        thumbs.remove(key + ":s");
        thumbs.remove(key + ":c");
    }

    /** Renders a small cached 3D view used as a card thumbnail. */
    private BufferedImage thumbnail(String key, BufferedImage skin, boolean slim) {
        // The arm model is part of the cache key, so switching Classic/Slim renders a second
        // thumbnail instead of reusing the wrong one. Callers that change an entry's model or image
        // drop both keys of its id through dropThumbnails.
        return thumbs.computeIfAbsent(key + (slim ? ":s" : ":c"), mapKey -> {
            int w = 96;
            int h = 128;
            SoftRenderer r = new SoftRenderer(w, h, 2);
            r.clear();
            PlayerPreview.frame(r, -28, 8, 1);
            PlayerPreview.draw(r, texture(skin), slim, null, List.of(), -1);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            // resolve writes straight into the image's pixel array. This works because a
            // TYPE_INT_ARGB image is backed by a DataBufferInt.
            r.resolve(((DataBufferInt) img.getRaster().getDataBuffer()).getData());
            return img;
        });
    }

    /**
     * A single grid card; a null entry stands for the worn skin. Its highlight is worked out at
     * paint time from the page's selection, so rebuilding the grid is enough to move it.
     */
    private final class SkinCard extends JComponent {
        private final SkinLibrary.Entry entry; // null = the currently worn skin
        private final Anim hover = new Anim(this);

        SkinCard(SkinLibrary.Entry entry) {
            this.entry = entry;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText(entry == null ? "The skin you are wearing now" : entry.name);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hover.to(1f);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover.to(0f);
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    // Ignoring clicks while working keeps the selection from changing during a
                    // request.
                    if (working) return;
                    if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
                        menu(e);
                    } else {
                        select(entry);
                    }
                }
            });
        }

        private void menu(MouseEvent e) {
            JPopupMenu menu = new JPopupMenu();
            if (entry == null) {
                JMenuItem save = new JMenuItem("Save to your skins", Theme.icon("download", 15, Theme.TEXT_DIM));
                save.addActionListener(a -> saveCurrent());
                menu.add(save);
            } else {
                JMenuItem rename = new JMenuItem("Rename", Theme.icon("edit", 15, Theme.TEXT_DIM));
                rename.addActionListener(a -> {
                    String name = (String) JOptionPane.showInputDialog(SkinsPage.this,
                            "New name:", "Rename Skin", JOptionPane.PLAIN_MESSAGE, null, null, entry.name);
                    if (name == null || name.isBlank()) return;
                    // The name is trimmed and capped at 32 characters: a 40-character name keeps
                    // its first 32. A cancelled or blank input leaves the name unchanged.
                    entry.name = name.trim().length() > 32 ? name.trim().substring(0, 32) : name.trim();
                    SkinLibrary.update(entry);
                    updatePreview();
                    rebuildGrid();
                });
                JMenuItem delete = new JMenuItem("Delete", Theme.icon("trash", 15, Theme.ERROR));
                delete.setForeground(Theme.ERROR);
                delete.addActionListener(a -> {
                    SkinLibrary.remove(entry);
                    // Deleting the selected entry falls back to the worn skin through
                    // select(null), which also rebuilds the grid; deleting any other entry only
                    // rebuilds.
                    if (selection != null && selection.id.equals(entry.id)) {
                        select(null);
                    } else {
                        rebuildGrid();
                    }
                });
                menu.add(rename);
                menu.add(delete);
            }
            menu.show(this, e.getX(), e.getY());
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            Theme.hq(g);
            int w = getWidth();
            int h = getHeight();
            float hv = hover.get();
            // The worn card is highlighted when nothing is selected, and an entry card when its id
            // matches the selection.
            boolean selected = entry == null ? selection == null
                    : selection != null && selection.id.equals(entry.id);

            g.setColor(selected ? Theme.alpha(Theme.ACCENT, 60)
                    : Theme.mix(Theme.alpha(Theme.SURFACE, 215), Theme.SURFACE_HOVER, hv));
            g.fillRoundRect(0, 0, w, h, 18, 18);
            g.setColor(selected ? Theme.ACCENT_LIGHT
                    : Theme.alpha(Theme.ACCENT_LIGHT, (int) (22 + 40 * hv)));
            g.drawRoundRect(0, 0, w - 1, h - 1, 18, 18);
            if (selected) g.drawRoundRect(1, 1, w - 3, h - 3, 16, 16);

            BufferedImage skin = entry != null ? SkinLibrary.image(entry)
                    : current == null ? null : current.image();
            if (skin != null) {
                // With a null entry, skin is non-null only if current is loaded, so current.slim()
                // is safe here.
                boolean slim = entry != null ? entry.slim : current.slim();
                BufferedImage t = thumbnail(entry == null ? "current" : entry.id, skin, slim);
                // The render is scaled to height h - 40 and keeps its aspect ratio. For example, a
                // card 168 px high gives th 128 and tw 96.
                int th = h - 40;
                int tw = th * t.getWidth() / t.getHeight();
                g.drawImage(t, (w - tw) / 2, 8, tw, th, null);
            }

            if (entry == null) { // "currently worn" badge
                g.setFont(Theme.font(10f, Font.BOLD));
                String tag = "WEARING";
                FontMetrics fm = g.getFontMetrics();
                int tw = fm.stringWidth(tag) + 12;
                g.setColor(Theme.alpha(Theme.OK, 50));
                g.fillRoundRect(8, 8, tw, 17, 9, 9);
                g.setColor(Theme.OK);
                g.drawString(tag, 14, 20);
            }

            String name = entry == null ? "Current" : entry.name;
            g.setFont(Theme.font(12.5f, selected ? Font.BOLD : Font.PLAIN));
            g.setColor(selected ? Theme.ACCENT_LIGHT : Theme.TEXT);
            FontMetrics fm = g.getFontMetrics();
            String text = name;
            // Each pass drops two characters until the text fits in w - 12 or is down to three
            // characters. If anything was cut, an ellipsis is appended.
            while (fm.stringWidth(text) > w - 12 && text.length() > 3) {
                text = text.substring(0, text.length() - 2);
            }
            if (!text.equals(name)) text = text + "…";
            g.drawString(text, (w - fm.stringWidth(text)) / 2, h - 14);
            g.dispose();
        }
    }
}
