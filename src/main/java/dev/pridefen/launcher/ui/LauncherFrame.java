/*
 * Main launcher window: a sidebar of navigation items with an account chip at its foot, and a
 * CardLayout of pages keyed by short names such as "home" and "friends". Pages receive the frame
 * and call its public methods (show, launch, selectInstance, addMicrosoft and others), which
 * update the instance or account store and then refresh the pages that depend on it. Instance
 * changes go through instancesChanged and account changes through accountsChanged. show is the
 * only caller of cards.show here; it also syncs the nav highlights and refreshes the page being
 * revealed. The social service is pointed at the selected account at startup and again in
 * accountsChanged.
 */
package dev.pridefen.launcher.ui;

import dev.pridefen.launcher.LauncherMain;
import dev.pridefen.launcher.auth.Account;
import dev.pridefen.launcher.auth.AccountStore;
import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;
import dev.pridefen.launcher.social.LauncherSocial;
import dev.pridefen.launcher.ui.components.Anim;
import dev.pridefen.launcher.ui.components.Avatar;
import dev.pridefen.launcher.ui.components.NavItem;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public final class LauncherFrame extends JFrame {

    /**
     * The card names registered in the constructor must match the strings passed to show;
     * CardLayout ignores a name it does not know and leaves the current card visible.
     */
    private final CardLayout cards = new CardLayout();
    private final JPanel pages = new JPanel(cards);

    private final HomePage home = new HomePage(this);
    private final InstancesPage instances = new InstancesPage(this);
    private final ModsPage mods = new ModsPage(this);
    private final SettingsPage settings = new SettingsPage();
    private final WardrobePage wardrobe = new WardrobePage(this);
    private final SkinsPage skins = new SkinsPage(this);
    private final FriendsPage friends = new FriendsPage(this);

    /**
     * Each nav item only calls show with its card name, and show sets the highlight, so navigation
     * started from a page also moves the sidebar selection.
     */
    private final NavItem navHome = new NavItem("Home", "home", () -> show("home"));
    private final NavItem navInstances = new NavItem("Instances", "layers", () -> show("instances"));
    private final NavItem navMods = new NavItem("Mods", "mods", () -> show("mods"));
    private final NavItem navWardrobe = new NavItem("Wardrobe", "shirt", () -> show("wardrobe"));
    private final NavItem navSkins = new NavItem("Skins", "palette", () -> show("skins"));
    private final NavItem navFriends = new NavItem("Friends", "users", () -> show("friends"));
    private final NavItem navSettings = new NavItem("Settings", "settings", () -> show("settings"));

    private final AccountChip accountChip = new AccountChip();

    public LauncherFrame() {
        super(LauncherMain.NAME);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(960, 620));
        setSize(1120, 700);
        setLocationRelativeTo(null);

        if (Theme.appIcon() != null) setIconImage(Theme.appIcon());

        // Window chrome colors (FlatLaf native title bar)
        getRootPane().putClientProperty("JRootPane.titleBarBackground", Theme.SIDEBAR);
        getRootPane().putClientProperty("JRootPane.titleBarForeground", Theme.TEXT_DIM);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Theme.BG);
        root.add(sidebar(), BorderLayout.WEST);

        pages.add(home, "home");
        pages.add(instances, "instances");
        pages.add(mods, "mods");
        pages.add(wardrobe, "wardrobe");
        pages.add(skins, "skins");
        pages.add(friends, "friends");
        pages.add(settings, "settings");
        root.add(pages, BorderLayout.CENTER);

        setContentPane(root);
        // Runs after all cards are added, so the first page goes through the same highlight and
        // refresh path as any later navigation.
        show("home");

        // keep the Friends nav badge in sync, and load the social account for the selected account
        LauncherSocial social = LauncherSocial.get();
        // The badge is the unread total plus the number of incoming entries, e.g. 3 unread and 2
        // incoming shows 5. The listener is registered before setAccount, so any notification that
        // call fires already reaches the badge.
        social.addListener(() -> navFriends.setBadge(social.unreadTotal() + social.incoming().size()));
        social.setAccount(AccountStore.get().selected());
    }

    private JPanel sidebar() {
        JPanel side = new JPanel(new BorderLayout());
        side.setBackground(Theme.SIDEBAR);
        side.setPreferredSize(new Dimension(236, 0));
        side.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER), Theme.padding(22, 16, 16, 16)));

        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(new Brand());
        top.add(Box.createVerticalStrut(28));
        JLabel menu = Theme.label("MENU", Theme.TEXT_MUTED, 11f, Font.BOLD);
        menu.setBorder(Theme.padding(0, 6, 8, 0));
        menu.setAlignmentX(LEFT_ALIGNMENT);
        top.add(menu);
        top.add(navHome); top.add(Box.createVerticalStrut(4));
        top.add(navInstances); top.add(Box.createVerticalStrut(4));
        top.add(navMods); top.add(Box.createVerticalStrut(4));
        top.add(navWardrobe); top.add(Box.createVerticalStrut(4));
        top.add(navSkins); top.add(Box.createVerticalStrut(4));
        top.add(navFriends); top.add(Box.createVerticalStrut(4));
        top.add(navSettings);

        // Nav stack pinned to the top and account chip to the bottom; the empty CENTER takes the
        // space between them.
        side.add(top, BorderLayout.NORTH);
        side.add(accountChip, BorderLayout.SOUTH);
        return side;
    }

    /** Pixel-art wordmark with a small caps tagline underneath. */
    private static final class Brand extends JComponent {
        Brand() {
            setPreferredSize(new Dimension(200, 46));
            // The unbounded maximum width lets the vertical BoxLayout stretch the brand across the
            // sidebar, while the 46 px cap stops it growing taller.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
            setAlignmentX(LEFT_ALIGNMENT);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Paints on a copy of the Graphics so the hints, font and color set here don't leak
            // into other painting; the copy is disposed at the end.
            Graphics2D g = (Graphics2D) graphics.create();
            Theme.hq(g);

            // App mark + "PRIDEFEN" pixel wordmark.
            BufferedImage app = Theme.image("pridefen-app.png");
            if (app != null) g.drawImage(app, 2, 1, 44, 44, null);

            BufferedImage word = Theme.image("pridefen-wordmark.png");
            if (word != null) {
                Theme.pixelated(g); // crisp pixel look when scaling
                // Fixed 128 px width, with the height scaled by integer division to keep the
                // aspect ratio: a 64x16 image gives 128*16/64 = 32 px.
                int ww = 128, wh = ww * word.getHeight() / word.getWidth();
                g.drawImage(word, 58, 6, ww, wh, null);
            }

            g.setFont(Theme.font(10.5f, Font.BOLD));
            g.setColor(Theme.TEXT_MUTED);
            String sub = "LAUNCHER  ·  v" + LauncherMain.VERSION;
            float x = 59;
            for (char c : sub.toCharArray()) {                 // manual letter-spacing
                g.drawString(String.valueOf(c), x, 42);
                // Each glyph advances by its own width plus 1.2 px, so a 6 px glyph moves x by
                // 7.2; the float drawString overload keeps the fractional position.
                x += g.getFontMetrics().charWidth(c) + 1.2f;
            }
            g.dispose();
        }
    }

    private final class AccountChip extends JPanel {
        private final Avatar avatar = new Avatar(38, true);
        private final JLabel name = Theme.label("", Theme.TEXT, 14f, Font.BOLD);
        private final JLabel type = Theme.label("", Theme.TEXT_DIM, 12f, Font.PLAIN);
        /**
         * Mouse enter and exit set the animation target to 1 or 0, and paintComponent reads the
         * current value to blend the background and outline.
         */
        private final Anim hover = new Anim(this);

        AccountChip() {
            super(new BorderLayout(12, 0));
            setOpaque(false);
            setBorder(Theme.padding(10, 12));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            JPanel text = new JPanel();
            text.setOpaque(false);
            text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
            text.add(Box.createVerticalGlue());
            text.add(name);
            text.add(Box.createVerticalStrut(2));
            text.add(type);
            text.add(Box.createVerticalGlue());

            add(avatar, BorderLayout.WEST);
            add(text, BorderLayout.CENTER);
            add(new JLabel(Theme.icon("chevron-up", 16, Theme.TEXT_MUTED)), BorderLayout.EAST);

            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover.to(1f); }
                @Override public void mouseExited(MouseEvent e) { hover.to(0f); }
                @Override public void mousePressed(MouseEvent e) {
                    LauncherFrame.this.showAccountMenu(AccountChip.this);
                }
            });
            refresh();
        }

        /**
         * With no selected account the chip shows the add prompt and a "+" letter; otherwise the
         * name, an online or offline label in OK or WARN color, and the name as the avatar letter.
         */
        void refresh() {
            Account a = AccountStore.get().selected();
            if (a == null) {
                name.setText("No account");
                type.setText("Click to add one");
                type.setForeground(Theme.TEXT_DIM);
                avatar.setLetter("+");
                avatar.load(null);
            } else {
                name.setText(a.name);
                type.setText(a.isOnline() ? "Microsoft account" : "Offline account");
                type.setForeground(a.isOnline() ? Theme.OK : Theme.WARN);
                avatar.setLetter(a.name);
                // Only online accounts get an image URL, built from their uuid at size 64; offline
                // accounts and the empty state pass null.
                avatar.load(a.isOnline() ? "https://mc-heads.net/avatar/" + a.uuid + "/64" : null);
            }
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            Theme.hq(g);
            // The background blends from SURFACE to SURFACE_HOVER by the hover value, and the
            // outline alpha is 25 + 35*h: 25 at rest, 60 at full hover, and (int)(25 + 17.5) = 42
            // halfway.
            g.setColor(Theme.mix(Theme.SURFACE, Theme.SURFACE_HOVER, hover.get()));
            g.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
            g.setColor(Theme.alpha(Theme.ACCENT_LIGHT, (int) (25 + 35 * hover.get())));
            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 16, 16);
            g.dispose();
        }
    }

    // ---- navigation + launching ----

    public void show(String page) {
        cards.show(pages, page);
        navHome.setSelected(page.equals("home"));
        navInstances.setSelected(page.equals("instances"));
        navMods.setSelected(page.equals("mods"));
        navWardrobe.setSelected(page.equals("wardrobe"));
        navSkins.setSelected(page.equals("skins"));
        navFriends.setSelected(page.equals("friends"));
        navSettings.setSelected(page.equals("settings"));
        friends.setActive(page.equals("friends"));
        if (page.equals("wardrobe")) wardrobe.refresh();
        if (page.equals("skins")) skins.refresh();
        if (page.equals("friends")) friends.refresh();
        if (page.equals("mods")) mods.refreshInstalled();
        if (page.equals("home")) home.refresh();
        if (page.equals("instances")) instances.refresh();
    }

    /**
     * The store selection is made first so the refreshes in instancesChanged read the new
     * instance.
     */
    public void selectInstance(Instance inst) {
        InstanceStore.get().select(inst);
        instancesChanged();
    }

    public void instancesChanged() {
        home.refresh();
        mods.instanceChanged();
        instances.refresh();
    }

    /**
     * A null return means nothing was created, and the current selection is kept.
     */
    public void newInstance() {
        Instance created = NewInstanceDialog.show(this);
        if (created != null) selectInstance(created);
    }

    /**
     * Refuses while a game runs, naming the running instance when known or a generic name
     * otherwise, and returns to home. It also refuses when no account is selected. Only then does
     * it select the instance, switch to home (which refreshes it) and start the launch there, so
     * home.launch works on the instance just selected.
     */
    public void launch(Instance inst) {
        if (home.isRunning()) {
            Instance running = home.runningInstance();
            JOptionPane.showMessageDialog(this,
                    (running != null ? running.name : "Minecraft") + " is already running. Close it before starting another instance.",
                    "Already running", JOptionPane.INFORMATION_MESSAGE);
            show("home");
            return;
        }
        if (AccountStore.get().selected() == null) {
            JOptionPane.showMessageDialog(this,
                    "Add an account first: click the account card in the bottom left.",
                    "No account", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        selectInstance(inst);
        show("home");
        home.launch();
    }

    /** Whether this instance is the one currently running in the launcher. */
    public boolean isRunning(Instance inst) {
        Instance running = home.runningInstance();
        // Compares by id() rather than by reference, so an Instance object reloaded from the store
        // still matches the running one.
        return home.isRunning() && running != null && running.id().equals(inst.id());
    }

    public void showInstanceMenu(JComponent anchor) {
        JPopupMenu menu = new JPopupMenu();
        InstanceStore store = InstanceStore.get();
        Instance selected = store.selected();
        // Masking with 0xFFFFFF drops the alpha byte and %06X writes six hex digits for the font
        // tag: a color with RGB 128,128,128 becomes "#808080".
        String muted = String.format("#%06X", Theme.TEXT_MUTED.getRGB() & 0xFFFFFF);
        for (Instance i : store.all()) {
            boolean sel = selected != null && selected.id().equals(i.id());
            // JMenuItem renders text starting with <html> as HTML, so the name and game version go
            // through html(); the selected instance, matched by id, gets a check icon in the
            // accent color.
            JMenuItem item = new JMenuItem("<html><b>" + html(i.name) + "</b>&nbsp;&nbsp;<font color='"
                    + muted + "'>" + html(i.gameVersion()) + " &middot; " + i.typeLabel() + "</font></html>",
                    Theme.icon(sel ? "check" : "layers", 15, sel ? Theme.ACCENT_LIGHT : Theme.TEXT_DIM));
            item.addActionListener(e -> selectInstance(i));
            menu.add(item);
        }
        // The separator is added only when instances are listed above it, so an empty store shows
        // just the two action items.
        if (!store.isEmpty()) menu.addSeparator();
        JMenuItem create = new JMenuItem("New instance...", Theme.icon("plus", 15, Theme.TEXT_DIM));
        create.addActionListener(e -> newInstance());
        JMenuItem manage = new JMenuItem("Manage instances", Theme.icon("layers", 15, Theme.TEXT_DIM));
        manage.addActionListener(e -> show("instances"));
        menu.add(create);
        menu.add(manage);
        menu.show(anchor, 0, anchor.getHeight() + 4);
    }

    /**
     * Creates the directory first so a folder that does not exist yet can still be opened. Any
     * failure, including a platform without Desktop support, is caught and nothing is reported to
     * the user.
     */
    public void openFolder(Path dir) {
        try {
            Files.createDirectories(dir);
            Desktop.getDesktop().open(dir.toFile());
        } catch (Exception ignored) { }
    }

    private static String html(String s) {
        // & must be replaced first. Otherwise the & inside "&lt;" and "&gt;" would be escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- accounts ----

    private void showAccountMenu(JComponent anchor) {
        // Lists every stored account with a check on the selected one, then the two add actions,
        // then a remove entry only when an account is selected.
        JPopupMenu menu = new JPopupMenu();
        AccountStore store = AccountStore.get();
        Account selected = store.selected();
        List<Account> list = store.accounts;
        for (Account a : list) {
            // Matched by reference identity, so the check appears only when selected() returns the
            // same object that is held in the list.
            boolean sel = a == selected;
            JMenuItem item = new JMenuItem(a.name + (a.isOnline() ? "" : "  (offline)"),
                    Theme.icon(sel ? "check" : "user", 15, sel ? Theme.ACCENT_LIGHT : Theme.TEXT_DIM));
            // Selecting runs accountsChanged, so the chip, home page and social service follow the
            // new account.
            item.addActionListener(e -> { store.select(a); accountsChanged(); });
            menu.add(item);
        }
        if (!list.isEmpty()) menu.addSeparator();
        JMenuItem ms = new JMenuItem("Add Microsoft account", Theme.icon("microsoft", 14, Theme.TEXT_DIM));
        ms.addActionListener(e -> addMicrosoft());
        JMenuItem off = new JMenuItem("Add offline account", Theme.icon("wifi-off", 15, Theme.TEXT_DIM));
        off.addActionListener(e -> addOffline());
        menu.add(ms);
        menu.add(off);
        if (selected != null) {
            menu.addSeparator();
            JMenuItem rm = new JMenuItem("Remove " + selected.name, Theme.icon("logout", 15, Theme.ERROR));
            rm.setForeground(Theme.ERROR);
            // Captures the account that was selected when the menu was built, so removal targets
            // that account even if the selection changes before the click.
            rm.addActionListener(e -> removeAccount(selected));
            menu.add(rm);
        }
        // pack() sizes the menu before it is shown so its preferred height is known. The menu is
        // then placed above the anchor with a 6 px gap, because the chip sits at the bottom of the
        // sidebar.
        menu.pack();
        menu.show(anchor, 0, -menu.getPreferredSize().height - 6);
    }

    /**
     * LoginDialog.login blocks until its modal dialog closes and returns null on cancel or
     * failure, in which case nothing is stored.
     */
    public void addMicrosoft() {
        Account a = LoginDialog.login(this);
        if (a != null) { AccountStore.get().put(a); accountsChanged(); }
    }

    public void addOffline() {
        // With no selection values given, the dialog returns either the typed text or null on
        // cancel, so the cast to String holds.
        String name = (String) JOptionPane.showInputDialog(this,
                "Choose a username (3-16 letters, numbers or _).\n\n" +
                        "Offline accounts work in singleplayer and on offline servers.\n" +
                        "Pridefen Social only works with an online Microsoft account.",
                "Add Offline Account", JOptionPane.PLAIN_MESSAGE, null, null, "");
        if (name == null) return;
        // Trimmed before validation, so " abc_1 " is checked and stored as "abc_1".
        name = name.trim();
        if (!Account.validOfflineName(name)) {
            JOptionPane.showMessageDialog(this, "Invalid name. Use 3-16 letters, numbers or _.",
                    "Add Offline Account", JOptionPane.WARNING_MESSAGE);
            return;
        }
        AccountStore.get().put(Account.offline(name));
        accountsChanged();
    }

    private void removeAccount(Account a) {
        int ok = JOptionPane.showConfirmDialog(this, "Remove " + a.name + " from the launcher?", "Remove Account",
                JOptionPane.YES_NO_OPTION);
        // Only YES removes; No or closing the dialog leaves the account in place.
        if (ok == JOptionPane.YES_OPTION) {
            AccountStore.get().remove(a);
            accountsChanged();
        }
    }

    /**
     * Refreshes the chip and home page only, then points the social service at whichever account
     * the store now reports as selected, which may be null.
     */
    public void accountsChanged() {
        accountChip.refresh();
        home.refresh();
        // The social layer is per account — point it at the newly selected one.
        LauncherSocial.get().setAccount(AccountStore.get().selected());
    }
}
