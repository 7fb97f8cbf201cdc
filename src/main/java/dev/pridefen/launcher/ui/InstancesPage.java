/*
 * Builds the Swing page that shows every stored instance as a card in a scrolling grid, followed
 * by a dashed tile for creating a new one. The page reads instances and the current selection from
 * InstanceStore, and refresh() rebuilds every card from them. Card clicks, buttons and the context
 * menu call back into LauncherFrame to launch, select, open folders or create instances. Rename
 * and delete change the store directly and then call frame.instancesChanged(). The static helpers
 * for the glyph, loader color, type pill and last-played text have package access.
 */
package dev.pridefen.launcher.ui;

import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;
import dev.pridefen.launcher.mods.ModManager;
import dev.pridefen.launcher.ui.components.Anim;
import dev.pridefen.launcher.ui.components.Backdrop;
import dev.pridefen.launcher.ui.components.CardGrid;
import dev.pridefen.launcher.ui.components.Pill;
import dev.pridefen.launcher.ui.components.RoundPanel;
import dev.pridefen.launcher.ui.components.VButton;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The Instances page: every installation shown as a card. Each card carries its own play button and
 * launches that instance directly. The selected instance is marked on its card.
 */
public final class InstancesPage extends Backdrop {
    /**
     * Fixed card size given to the grid; the AddCard tile is placed in the same grid.
     */
    private static final int CARD_W = 236;
    private static final int CARD_H = 252;

    private final LauncherFrame frame;
    private final CardGrid grid = new CardGrid(CARD_W, CARD_H, 14);
    /**
     * Summary line under the grid; only refresh() sets its text, so it is empty until the first
     * refresh.
     */
    private final JLabel count = Theme.label("", Theme.TEXT_MUTED, 12.5f, Font.PLAIN);

    public InstancesPage(LauncherFrame frame) {
        super(new BorderLayout(0, 18), false);
        this.frame = frame;
        setBorder(Theme.padding(28, 36, 22, 36));

        JPanel titleRow = new JPanel(new BorderLayout());
        titleRow.setOpaque(false);
        JPanel titles = new JPanel();
        titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        titles.add(Theme.label("Instances", Theme.TEXT, 30f, Font.BOLD));
        titles.add(Box.createVerticalStrut(4));
        titles.add(Theme.label("Separate Minecraft setups, each with its own worlds, mods and settings.",
                Theme.TEXT_DIM, 13.5f, Font.PLAIN));
        titleRow.add(titles, BorderLayout.WEST);

        VButton add = new VButton("New Instance", "plus", VButton.Style.PRIMARY);
        // Does the same thing as clicking the trailing AddCard tile.
        add.addActionListener(e -> frame.newInstance());
        JPanel addWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 6));
        addWrap.setOpaque(false);
        addWrap.add(add);
        titleRow.add(addWrap, BorderLayout.EAST);
        add(titleRow, BorderLayout.NORTH);

        grid.setBorder(Theme.padding(2, 2, 12, 2));
        JScrollPane sp = new JScrollPane(grid);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.getVerticalScrollBar().setUnitIncrement(24);
        // A resized viewport makes the grid lay itself out again, so the card layout can follow
        // the new visible size.
        sp.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                grid.revalidate();
            }
        });
        add(sp, BorderLayout.CENTER);

        add(count, BorderLayout.SOUTH);
        // Runs last, once the grid and count label are both in place, so the page opens already
        // filled.
        refresh();
    }

    /**
     * Replaces every card, so it must run again after any change to the instances or the
     * selection. Cards store their selected state when they are built and do not update
     * themselves.
     */
    public void refresh() {
        InstanceStore store = InstanceStore.get();
        List<Instance> all = store.all();
        Instance selected = store.selected();
        grid.removeAll();
        for (Instance i : all) {
            // The selection is matched by id, not by object identity, so a selected Instance from
            // a separate lookup still marks its card; with no selection, no card is marked.
            grid.add(new Card(i, selected != null && selected.id().equals(i.id())));
        }
        // Added after the loop, so the new-instance tile is always the last tile, including when
        // the list is empty.
        grid.add(new AddCard());
        // Example: one instance gives "1 instance  ·  click to select, double-click to play",
        // three give "3 instances  ·  …", and none gives the create-one hint.
        count.setText(all.isEmpty()
                ? "No instances yet. Create one to start playing."
                : all.size() + (all.size() == 1 ? " instance" : " instances")
                        + "  \u00b7  click to select, double-click to play");
        // removeAll and add do not lay out or repaint by themselves, so both calls are needed for
        // the new cards to appear.
        grid.revalidate();
        grid.repaint();
    }

    // ----- cards --------------------------------------------------------------------------------

    private final class Card extends RoundPanel {
        /**
         * The selected card gets a more opaque background (alpha 235 against 210), an accent
         * border and a "Selected" pill.
         */
        Card(Instance inst, boolean selected) {
            super(new BorderLayout(0, 0),
                    Theme.alpha(Theme.SURFACE, selected ? 235 : 210), 18);
            border(selected ? Theme.alpha(Theme.ACCENT, 200) : Theme.alpha(Theme.ACCENT_LIGHT, 22));
            hover(Theme.alpha(Theme.SURFACE_HOVER, 240));
            setBorder(Theme.padding(16, 16, 14, 16));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            JPanel top = new JPanel(new BorderLayout());
            top.setOpaque(false);
            top.add(icon(inst), BorderLayout.WEST);
            if (selected) {
                JPanel sel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
                sel.setOpaque(false);
                sel.add(new Pill("Selected", "check", Theme.OK));
                top.add(sel, BorderLayout.EAST);
            }

            JPanel text = new JPanel();
            text.setOpaque(false);
            text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
            text.setBorder(Theme.padding(12, 0, 0, 0));
            JLabel name = Theme.label(inst.name, Theme.TEXT, 15.5f, Font.BOLD);
            name.setToolTipText(inst.name);
            JLabel version = Theme.label("Minecraft " + inst.gameVersion(), Theme.TEXT_DIM, 13f, Font.PLAIN);
            JPanel pills = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            pills.setOpaque(false);
            pills.add(typePill(inst));
            if (inst.moddable()) {
                // The mod count is read from ModManager for each moddable card on every refresh;
                // vanilla cards skip the lookup and the pill.
                int mods = ModManager.list(inst).size();
                pills.add(Box.createHorizontalStrut(6));
                // Example: 1 gives "1 mod", 0 or 5 give "0 mods" or "5 mods".
                pills.add(new Pill(mods + (mods == 1 ? " mod" : " mods"), "mods", Theme.TEXT_DIM));
            }
            JLabel played = Theme.label(lastPlayed(inst.lastPlayed), Theme.TEXT_MUTED, 12f, Font.PLAIN);
            for (JComponent c : new JComponent[] { name, version, pills, played }) {
                c.setAlignmentX(Component.LEFT_ALIGNMENT);
            }
            text.add(name);
            text.add(Box.createVerticalStrut(3));
            text.add(version);
            text.add(Box.createVerticalStrut(10));
            text.add(pills);
            text.add(Box.createVerticalStrut(10));
            text.add(played);

            JPanel actions = new JPanel(new BorderLayout(6, 0));
            actions.setOpaque(false);
            VButton play = new VButton("Play", "play", VButton.Style.PRIMARY);
            play.addActionListener(e -> frame.launch(inst));
            JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
            right.setOpaque(false);
            VButton folder = VButton.icon("folder", "Open instance folder");
            folder.addActionListener(e -> frame.openFolder(inst.gameDir()));
            VButton more = VButton.icon("more", "More");
            more.addActionListener(e -> menu(inst, more));
            right.add(folder);
            right.add(more);
            actions.add(play, BorderLayout.WEST);
            actions.add(right, BorderLayout.EAST);

            add(top, BorderLayout.NORTH);
            add(text, BorderLayout.CENTER);
            add(actions, BorderLayout.SOUTH);

            // A right click opens the menu at the pointer. A double click launches. A single click
            // selects, but only when the card is not already selected. Swing reports the first
            // click of a double click with count 1, so double-clicking an unselected card selects
            // it and then launches it.
            MouseAdapter click = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isRightMouseButton(e)) {
                        // The listener is shared with child components, so the coordinates are
                        // relative to whichever component was clicked; menu() converts them into
                        // this card's space.
                        menu(inst, Card.this, e.getX(), e.getY(), e.getComponent());
                    } else if (e.getClickCount() >= 2) {
                        frame.launch(inst);
                    } else if (!selected) {
                        frame.selectInstance(inst);
                    }
                }
            };
            addMouseListener(click);
            // Child components get the same listener, so clicks on them follow the same path as
            // clicks on the card's background. The buttons are left out so that only their own
            // actions run.
            for (JComponent c : new JComponent[] { top, text, name, version, pills, played }) {
                c.addMouseListener(click);
            }
        }
    }

    /** The trailing "new instance" tile, drawn as a dashed target. */
    private final class AddCard extends JComponent {
        /**
         * Hover blend factor: it is moved toward 1 on enter and 0 on exit, and paintComponent
         * reads it to tint the fill, border, circle and title.
         */
        private final Anim hover = new Anim(this);

        AddCard() {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText("Create a new instance");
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
                public void mouseClicked(MouseEvent e) {
                    // mouseClicked fires for any mouse button, so a right click here also starts
                    // instance creation.
                    frame.newInstance();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            Theme.hq(g);
            float hv = hover.get();
            int w = getWidth();
            int h = getHeight();
            // Example: the fill alpha goes from 10 with no hover to 32 with full hover; the border
            // alpha below goes from 60 to 140.
            g.setColor(Theme.alpha(Theme.ACCENT, (int) (10 + 22 * hv)));
            // Sizes of w-1 and h-1 keep the rounded fill inside the component's bounds.
            g.fillRoundRect(0, 0, w - 1, h - 1, 18, 18);
            g.setColor(Theme.alpha(Theme.ACCENT_LIGHT, (int) (60 + 80 * hv)));
            g.setStroke(new BasicStroke(
                    1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                    1f, new float[] { 6, 6 }, 0));
            // Inset by one pixel and shrunk by three, so the 1.4-pixel dashed stroke (6 on, 6 off)
            // is not clipped at the edges.
            g.drawRoundRect(1, 1, w - 3, h - 3, 18, 18);

            Color fg = Theme.mix(Theme.TEXT_DIM, Theme.TEXT, hv);
            int d = 46;
            int cx = w / 2;
            // Raised 14 pixels to leave room for the two text lines. Example: on a 252-pixel-high
            // tile, cy is 112, the circle spans 89–135 and the baselines fall at 159 and 179.
            int cy = h / 2 - 14;
            g.setColor(Theme.alpha(Theme.ACCENT, (int) (60 + 60 * hv)));
            g.fillOval(cx - d / 2, cy - d / 2, d, d);
            // The 22-pixel icon is offset by half its size, so it sits centered in the 46-pixel
            // circle.
            Theme.icon("plus", 22, Color.WHITE).paintIcon(this, g, cx - 11, cy - 11);
            g.setColor(fg);
            g.setFont(Theme.font(14f, Font.BOLD));
            String t = "New Instance";
            // Centered by subtracting half the rendered width measured with the font just set.
            g.drawString(t, cx - g.getFontMetrics().stringWidth(t) / 2, cy + d / 2 + 24);
            g.setColor(Theme.TEXT_MUTED);
            g.setFont(Theme.font(12f, Font.PLAIN));
            String s = "With or without Pridefen";
            g.drawString(s, cx - g.getFontMetrics().stringWidth(s) / 2, cy + d / 2 + 44);
            g.dispose();
        }
    }

    // ----- context menu -------------------------------------------------------------------------

    private void menu(Instance inst, JComponent anchor) {
        // Opens under a button, left-aligned, 4 pixels below its bottom edge; the source is the
        // anchor itself, so the point conversion changes nothing.
        menu(inst, anchor, 0, anchor.getHeight() + 4, anchor);
    }

    /**
     * The coordinates (x, y) are in the source's space and are converted into the invoker's space
     * before showing, because the card listener may report them from a child component.
     */
    private void menu(Instance inst, JComponent invoker, int x, int y, Component source) {
        JPopupMenu m = new JPopupMenu();

        JMenuItem play = new JMenuItem("Play", Theme.icon("play", 15, Theme.TEXT_DIM));
        play.addActionListener(e -> frame.launch(inst));
        JMenuItem select = new JMenuItem("Select", Theme.icon("check", 15, Theme.TEXT_DIM));
        select.addActionListener(e -> frame.selectInstance(inst));
        JMenuItem mods = new JMenuItem("Manage mods", Theme.icon("mods", 15, Theme.TEXT_DIM));
        // Stays visible but is disabled for instances that cannot take mods.
        mods.setEnabled(inst.moddable());
        mods.addActionListener(e -> {
            // Selects the instance before switching the frame to the "mods" view.
            frame.selectInstance(inst);
            frame.show("mods");
        });
        JMenuItem rename = new JMenuItem("Rename", Theme.icon("edit", 15, Theme.TEXT_DIM));
        rename.addActionListener(e -> rename(inst));
        JMenuItem folder = new JMenuItem("Open folder", Theme.icon("folder", 15, Theme.TEXT_DIM));
        folder.addActionListener(e -> frame.openFolder(inst.gameDir()));
        JMenuItem delete = new JMenuItem("Delete", Theme.icon("trash", 15, Theme.ERROR));
        delete.setForeground(Theme.ERROR);
        delete.addActionListener(e -> delete(inst));

        m.add(play);
        m.add(select);
        m.add(mods);
        m.addSeparator();
        m.add(rename);
        m.add(folder);
        m.addSeparator();
        m.add(delete);

        Point p = SwingUtilities.convertPoint(source, x, y, invoker);
        m.show(invoker, p.x, p.y);
    }

    /**
     * A null result means the dialog was cancelled. Any other text, including an empty string,
     * goes to the store, and the store's exception message is shown as a warning.
     */
    private void rename(Instance inst) {
        Object input = JOptionPane.showInputDialog(frame, "New name for this instance:",
                "Rename Instance", JOptionPane.PLAIN_MESSAGE, null, null, inst.name);
        if (input == null) {
            return;
        }
        try {
            InstanceStore.get().rename(inst, input.toString());
            // Only reached when the rename did not throw, so a failed rename leaves the page as it
            // was.
            frame.instancesChanged();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(frame, e.getMessage(), "Rename Instance", JOptionPane.WARNING_MESSAGE);
        }
    }

    private void delete(Instance inst) {
        // Deleting is refused while the frame reports this instance as running.
        if (frame.isRunning(inst)) {
            JOptionPane.showMessageDialog(frame, "Close Minecraft before deleting " + inst.name + ".",
                    "Delete Instance", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Whether the store can use the system trash decides how the confirmation describes the
        // result; the instance's directory is shown on the last line.
        boolean trash = InstanceStore.canTrash();
        String msg = "Delete \"" + inst.name + "\"?\n\nIts worlds, mods, screenshots and settings will be "
                + (trash ? "moved to the Recycle Bin." : "deleted permanently.") + "\n" + inst.dir();
        if (JOptionPane.showConfirmDialog(frame, msg, "Delete Instance",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            InstanceStore.get().delete(inst);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(frame, e.getMessage(), "Delete Instance", JOptionPane.ERROR_MESSAGE);
        }
        // Called whether or not the delete threw, so the page rebuilds from whatever the store now
        // holds.
        frame.instancesChanged();
    }

    // ----- shared bits --------------------------------------------------------------------------

    /** The instance's identity glyph. */
    static JComponent icon(Instance inst) {
        // Pridefen instances show the app image at 52×52. If the image cannot be loaded, nothing
        // is drawn, but the component still takes up its fixed space.
        if (inst.pridefen) {
            return new JComponent() {
                {
                    Dimension d = new Dimension(52, 52);
                    setPreferredSize(d);
                    setMinimumSize(d);
                    setMaximumSize(d);
                }

                @Override
                protected void paintComponent(Graphics graphics) {
                    Graphics2D g = (Graphics2D) graphics.create();
                    Theme.hq(g);
                    BufferedImage img = Theme.image("pridefen-app.png");
                    if (img != null) {
                        g.drawImage(img, 0, 0, 52, 52, null);
                    }
                    g.dispose();
                }
            };
        }
        // The color and the vanilla flag are captured once, when the glyph is created, not on each
        // paint.
        Color c = loaderColor(inst);
        boolean vanilla = !inst.moddable();
        return new JComponent() {
            {
                Dimension d = new Dimension(52, 52);
                setPreferredSize(d);
                setMinimumSize(d);
                setMaximumSize(d);
            }

            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();
                Theme.hq(g);
                // The gradient runs diagonally across the square from the 0.25 mix to the 0.65 mix
                // of the loader color with the background.
                g.setPaint(new GradientPaint(0, 0, Theme.mix(c, Theme.BG, 0.25f),
                        52, 52, Theme.mix(c, Theme.BG, 0.65f)));
                g.fillRoundRect(0, 0, 52, 52, 14, 14);
                g.setColor(Theme.alpha(Color.WHITE, 40));
                g.drawRoundRect(0, 0, 51, 51, 14, 14);
                // A 26-pixel icon at offset 13 is centered in the 52-pixel square; vanilla
                // instances get the cube, moddable ones the mods icon.
                Theme.icon(vanilla ? "cube" : "mods", 26, Color.WHITE).paintIcon(this, g, 13, 13);
                g.dispose();
            }
        };
    }

    /** The instance's accent color, by its loader. */
    static Color loaderColor(Instance inst) {
        // The Pridefen flag takes precedence over the loader id.
        if (inst.pridefen) {
            return Theme.ACCENT_LIGHT;
        }
        // Any loader id not listed, including one with no loader at all, falls back to Theme.OK.
        return switch (inst.loaderId()) {
            case "fabric" -> new Color(0xE8D5A3);
            case "quilt" -> new Color(0xF472B6);
            case "forge" -> new Color(0x60A5FA);
            case "neoforge" -> new Color(0xFB923C);
            default -> Theme.OK;
        };
    }

    /** A pill naming the instance's type, colored by its loader. */
    static Pill typePill(Instance inst) {
        // Same precedence as the color: Pridefen gets the check icon, then moddable gets mods, and
        // everything else gets the cube.
        String icon = inst.pridefen ? "check" : (inst.moddable() ? "mods" : "cube");
        return new Pill(inst.typeLabel(), icon, loaderColor(inst));
    }

    /** Describes how long ago the instance was last played. */
    static String lastPlayed(long time) {
        // Zero or a negative timestamp counts as never played.
        if (time <= 0) {
            return "Never played";
        }
        // Integer division rounds down, and every later step divides the previous one again.
        // Examples: 59 seconds gives 0 → "just now", 90 minutes gives h=1 → "1 hour ago", 47 hours
        // gives d=1 → "yesterday". A timestamp in the future gives a negative count and also reads
        // "just now".
        long min = (System.currentTimeMillis() - time) / 60000;
        if (min < 1) {
            return "Played just now";
        }
        if (min < 60) {
            return "Played " + min + " min ago";
        }
        long h = min / 60;
        if (h < 24) {
            return "Played " + h + (h == 1 ? " hour ago" : " hours ago");
        }
        long d = h / 24;
        if (d == 1) {
            return "Played yesterday";
        }
        // Example: 13 days gives "13 days ago", while 14 days or more falls through to a calendar
        // date.
        if (d < 14) {
            return "Played " + d + " days ago";
        }
        // The date uses the default locale's medium date style, with no time of day.
        return "Played " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }
}
