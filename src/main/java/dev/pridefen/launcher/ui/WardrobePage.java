/*
 * Shows the cosmetic catalog as a rotatable player preview beside a grid of cards, one grid per
 * slot tab. A CardLayout body switches between the wardrobe content and a LockedCard. Tab changes
 * and LauncherSocial notifications both go through refresh, which updates the status pill, starts
 * a background skin load and rebuilds the grid and preview only when the outfit or slot has
 * changed. Pressing a card only passes the choice to LauncherSocial.wear; the grid changes when
 * refresh next sees a different outfit. Cape textures and card icons are built lazily and cached
 * by id.
 */
package dev.pridefen.launcher.ui;

import dev.pridefen.launcher.auth.Account;
import dev.pridefen.launcher.social.LauncherSocial;
import dev.pridefen.launcher.social.SkinLoader;
import dev.pridefen.launcher.ui.components.Anim;
import dev.pridefen.launcher.ui.components.Backdrop;
import dev.pridefen.launcher.ui.components.CardGrid;
import dev.pridefen.launcher.ui.components.Pill;
import dev.pridefen.launcher.ui.components.PlayerView;
import dev.pridefen.launcher.ui.components.RoundPanel;
import dev.pridefen.launcher.ui.components.Segmented;
import dev.pridefen.shared.cosmetic.CosmeticCatalog;
import dev.pridefen.shared.cosmetic.Outfit;
import dev.pridefen.shared.cosmetic.Slot;
import dev.pridefen.shared.render.CosmeticPreview;
import dev.pridefen.shared.render.SoftRenderer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Wardrobe: the cosmetic catalog shown two ways at once - on a player preview
 * and as a grid of cards. Capes, hats, face and back slots; cape cards show
 * the cape's own pixels, other items a rendered icon.
 */
public final class WardrobePage extends Backdrop {

    /**
     * A tab index i selects Slot.values()[i], so this order must follow the declaration order of
     * the Slot constants.
     */
    private static final String[] TABS = {"Capes", "Hats", "Face", "Back"};

    /**
     * Switches body between the "content" and "locked" cards that the constructor registers.
     */
    private final CardLayout cards = new CardLayout();
    private final JPanel body = new JPanel(cards);
    private final LockedCard locked;

    private final PlayerView view = new PlayerView();
    private final Segmented tabs = new Segmented(104, TABS);
    private final CardGrid grid = new CardGrid(122, 142, 12);
    private final Pill status = new Pill("", "wifi-off", Theme.TEXT_DIM);

    /**
     * Keyed "slotId:itemId". Because computeIfAbsent stores nothing when the function returns
     * null, an icon that failed to load is tried again on each paint.
     */
    private final Map<String, BufferedImage> icons = new HashMap<>();
    /**
     * Keyed by cape item id. As with icons, a missing cape resource is not cached and is looked up
     * again on the next preview update.
     */
    private final Map<String, SoftRenderer.Texture> capes = new HashMap<>();

    private Slot slot = Slot.CAPE;
    /**
     * The outfit and slot last drawn into the grid. refresh compares against these so a repeated
     * notification with no change does no rebuild.
     */
    private Outfit shown;
    private Slot shownSlot;
    /**
     * The uuid#revision key of the most recent skin request. A background load whose key no longer
     * matches is discarded.
     */
    private String skinFor;
    /**
     * The account's own cape, used in the preview when the outfit names no catalog cape.
     */
    private SoftRenderer.Texture mojangCape;

    public WardrobePage(LauncherFrame frame) {
        super(new BorderLayout(0, 18), false);
        setBorder(Theme.padding(28, 36, 22, 36));

        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        JPanel titles = new JPanel();
        titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        titles.add(Theme.label("Wardrobe", Theme.TEXT, 30, Font.BOLD));
        titles.add(Box.createVerticalStrut(4));
        titles.add(Theme.label("Saved to your Minecraft account. Other Pridefen players see "
                + "what you wear, in game and here.", Theme.TEXT_DIM, 13.5f, Font.PLAIN));
        head.add(titles, BorderLayout.CENTER);
        JPanel pw = new JPanel(new GridBagLayout());
        pw.setOpaque(false);
        pw.add(status);
        head.add(pw, BorderLayout.EAST);
        add(head, BorderLayout.NORTH);

        locked = new LockedCard(frame, "Wardrobe");
        body.setOpaque(false);
        body.add(content(), "content");
        body.add(locked, "locked");
        add(body, BorderLayout.CENTER);

        tabs.onSelect(index -> {
            // Changing the slot alone forces a rebuild in refresh, even if the outfit is equal to
            // the one shown.
            slot = Slot.values()[index];
            // Capes and back items are viewed from behind, so the model turns to 160 degrees.
            // Other slots use -25 degrees.
            view.turnTo(slot == Slot.CAPE || slot == Slot.BACK ? 160f : -25f);
            refresh();
        });
        LauncherSocial.get().addListener(this::refresh);
        view.turnTo(160f);
        refresh();
    }

    private JComponent content() {
        JPanel content = new JPanel(new BorderLayout(18, 0));
        content.setOpaque(false);

        RoundPanel previewCard = new RoundPanel(new BorderLayout(), Theme.alpha(Theme.SURFACE, 200), 20)
                .border(Theme.alpha(Theme.ACCENT_LIGHT, 26));
        previewCard.setBorder(Theme.padding(10, 10, 6, 10));
        previewCard.setPreferredSize(new Dimension(290, 0));
        previewCard.add(view, BorderLayout.CENTER);
        JLabel hint = Theme.label("Drag to rotate", Theme.TEXT_MUTED, 12f, Font.PLAIN);
        hint.setHorizontalAlignment(SwingConstants.CENTER);
        previewCard.add(hint, BorderLayout.SOUTH);
        content.add(previewCard, BorderLayout.WEST);

        JPanel right = new JPanel(new BorderLayout(0, 14));
        right.setOpaque(false);
        JPanel tabRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        tabRow.setOpaque(false);
        tabRow.add(tabs);
        right.add(tabRow, BorderLayout.NORTH);
        grid.setBorder(Theme.padding(2, 2, 2, 8));
        JScrollPane sp = new JScrollPane(grid);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.getVerticalScrollBar().setUnitIncrement(24);
        right.add(sp, BorderLayout.CENTER);
        content.add(right, BorderLayout.CENTER);
        return content;
    }

    public void refresh() {
        LauncherSocial social = LauncherSocial.get();
        // The locked branch returns before the skin load and the grid rebuild. shown is left as it
        // was, so returning to content with the same outfit and slot does not rebuild.
        if (social.locked()) {
            locked.refresh("Wardrobe");
            cards.show(body, "locked");
            status.setVisible(false);
            return;
        }
        cards.show(body, "content");
        status.setVisible(true);
        updateStatus(social);

        loadSkin(social.account());

        Outfit outfit = social.outfit();
        // On the first call shown is null, so the equals check fails and the grid is always built
        // once.
        if (!outfit.equals(shown) || slot != shownSlot) {
            shown = outfit;
            shownSlot = slot;
            rebuildGrid(outfit);
            updatePreview(outfit);
        }
    }

    private void updateStatus(LauncherSocial social) {
        switch (social.status()) {
            case ONLINE -> {
                // Online with an unsent outfit change reads "Saving...". Otherwise it names the
                // synced account.
                status.setText(social.outfitPending() ? "Saving..." : "Synced with " + social.account().name);
                status.setStyle("check", Theme.OK);
            }
            case CONNECTING -> {
                status.setText("Connecting...");
                status.setStyle("refresh", Theme.TEXT_DIM);
            }
            // Every other status value counts as offline. A pending change is still reported,
            // because it is saved once connected.
            default -> {
                status.setText(social.outfitPending() ? "Offline - saves when connected" : "Offline");
                status.setStyle("wifi-off", Theme.WARN);
            }
        }
    }

    private void loadSkin(Account account) {
        if (account == null) {
            return;
        }
        // Including SkinLoader.revision() makes a new revision reload the skin for the same
        // account.
        String key = account.uuid + "#" + SkinLoader.revision();
        if (key.equals(skinFor)) {
            return;
        }
        // The key is recorded before the thread starts, so refreshes that arrive while a load is
        // running do not start duplicate loads.
        skinFor = key;
        String uuid = account.uuid;
        Thread t = new Thread(() -> {
            SkinLoader.Skin skin = SkinLoader.load(uuid);
            SwingUtilities.invokeLater(() -> {
                // If another account or revision was requested meanwhile, this older result is
                // dropped rather than overwriting the newer skin.
                if (!key.equals(skinFor)) {
                    return;
                }
                view.setSkin(texture(skin.image()), skin.slim());
                mojangCape = skin.mojangCape() == null ? null : texture(skin.mojangCape());
                // The preview is rebuilt here so a newly known Mojang cape appears when the outfit
                // has no catalog cape.
                updatePreview(LauncherSocial.get().outfit());
            });
        }, "pridefen-skin");
        // Daemon, so a slow skin download does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    private void updatePreview(Outfit outfit) {
        CosmeticCatalog catalog = CosmeticCatalog.get();
        List<CosmeticCatalog.Item> items = new ArrayList<>();
        // The cape is left out of this list because the view takes it as a texture through
        // setCape.
        for (Slot s : new Slot[]{Slot.HAT, Slot.FACE, Slot.BACK}) {
            CosmeticCatalog.Item item = catalog.byId(s, outfit.get(s));
            if (item != null) {
                items.add(item);
            }
        }
        view.setItems(items);
        CosmeticCatalog.Item cape = catalog.byId(Slot.CAPE, outfit.get(Slot.CAPE));
        // A catalog cape whose image cannot be loaded gives a null texture here; it does not fall
        // back to mojangCape.
        view.setCape(cape != null ? capeTexture(cape) : mojangCape);
    }

    private void rebuildGrid(Outfit outfit) {
        grid.removeAll();
        String worn = outfit.get(slot);
        // The first card is the "None" card, selected when the slot's worn id is the empty string.
        grid.add(new ItemCard(null, worn.isEmpty()));
        for (CosmeticCatalog.Item item : CosmeticCatalog.get().items(slot)) {
            grid.add(new ItemCard(item, item.id().equals(worn)));
        }
        grid.revalidate();
        grid.repaint();
    }

    // -- textures ----------------------------------------------------------

    private static SoftRenderer.Texture texture(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        // Reads the whole image as packed ARGB ints. The scale is width/64: a 64-wide image gives
        // 1 and a 128-wide image gives 2, used for both axes.
        return new SoftRenderer.Texture(img.getRGB(0, 0, w, h, null, 0, w), w, h, w / 64f, w / 64f);
    }

    private SoftRenderer.Texture capeTexture(CosmeticCatalog.Item cape) {
        return capes.computeIfAbsent(cape.id(), id -> {
            BufferedImage img = capeImage(cape);
            return img == null ? null : texture(img);
        });
    }

    private static BufferedImage capeImage(CosmeticCatalog.Item cape) {
        // A missing resource gives a null stream, which try-with-resources skips on close. Any
        // read failure also yields null, so callers only check for null.
        try (InputStream in = WardrobePage.class.getResourceAsStream(cape.capeResource())) {
            return in == null ? null : ImageIO.read(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Card icon: the cape's own face pixels, or a rendered item sprite. */
    private BufferedImage icon(CosmeticCatalog.Item item) {
        return icons.computeIfAbsent(item.slot().id() + ":" + item.id(), key -> {
            if (item.isCape()) {
                BufferedImage img = capeImage(item);
                if (img == null) {
                    return null;
                }
                // Scale per 64 pixels of width, at least 1. A 64-wide cape gives a 10x16 crop at
                // (1,1); a 128-wide cape gives a 20x32 crop at (2,2).
                int s = Math.max(1, img.getWidth() / 64);
                return img.getSubimage(s, s, 10 * s, 16 * s);
            }
            // Non-cape items are rendered once into a 96x96 ARGB image and scaled when painted.
            int size = 96;
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            img.setRGB(0, 0, size, size, CosmeticPreview.icon(item, size, 2), 0, size);
            return img;
        });
    }

    // -- the card ----------------------------------------------------------

    private final class ItemCard extends JComponent {

        private final CosmeticCatalog.Item item;
        private final boolean selected;
        /**
         * Eases between 0 (not hovered) and 1 (hovered) and drives the fill and border blend in
         * paintComponent.
         */
        private final Anim hover = new Anim(this);

        ItemCard(CosmeticCatalog.Item item, boolean selected) {
            this.item = item;
            this.selected = selected;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText(item == null ? "Wear nothing in this slot" : item.name());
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
                    // The "None" card wears the empty id, which clears the slot. The card's own
                    // selected flag stays fixed until the grid is rebuilt.
                    LauncherSocial.get().wear(slot, item == null ? "" : item.id());
                }
            });
        }

        @Override
        protected void paintComponent(Graphics base) {
            // Paints on a copy so hint and font changes do not leak to other components. The copy
            // is disposed at the end.
            Graphics2D g = (Graphics2D) base.create();
            Theme.hq(g);
            int w = getWidth();
            int h = getHeight();
            float hv = hover.get();
            g.setColor(selected ? Theme.alpha(Theme.ACCENT, 60)
                    : Theme.mix(Theme.alpha(Theme.SURFACE, 215), Theme.SURFACE_HOVER, hv));
            g.fillRoundRect(0, 0, w, h, 18, 18);
            // The unselected border alpha rises from 22 to 62 as hover goes from 0 to 1.
            g.setColor(selected ? Theme.ACCENT_LIGHT : Theme.alpha(Theme.ACCENT_LIGHT, (int) (22 + 40 * hv)));
            g.drawRoundRect(0, 0, w - 1, h - 1, 18, 18);
            if (selected) {
                g.drawRoundRect(1, 1, w - 3, h - 3, 16, 16);
            }

            // A square image area with 12px side margins and 46px kept for the top inset and the
            // label. A 122x142 card gives min(98, 96) = 96, with bx = 13.
            int box = Math.min(w - 24, h - 46);
            int bx = (w - box) / 2;
            int by = 12;
            if (item == null) {
                g.setColor(Theme.alpha(Theme.BG, 160));
                g.fillRoundRect(bx, by, box, box, 14, 14);
                Icon close = Theme.icon("close", 30, Theme.TEXT_MUTED);
                close.paintIcon(this, g, bx + (box - 30) / 2, by + (box - 30) / 2);
            } else {
                BufferedImage img = icon(item);
                if (img != null) {
                    Theme.pixelated(g);
                    if (item.isCape()) {
                        int ch = box;
                        // Capes keep the 10:16 shape of their crop. For box 96 this gives a 60x96
                        // image centred horizontally.
                        int cw = ch * 10 / 16;
                        g.drawImage(img, (w - cw) / 2, by, cw, ch, null);
                    } else {
                        g.drawImage(img, bx, by, box, box, null);
                    }
                }
            }

            String name = item == null ? "None" : item.name();
            g.setFont(Theme.font(12.5f, selected ? Font.BOLD : Font.PLAIN));
            g.setColor(selected ? Theme.ACCENT_LIGHT : Theme.TEXT);
            FontMetrics fm = g.getFontMetrics();
            String text = name;
            // Drops two characters at a time until the name fits within w - 12 or is three
            // characters long. The added ellipsis is not counted in that width.
            while (fm.stringWidth(text) > w - 12 && text.length() > 3) {
                text = text.substring(0, text.length() - 2);
            }
            if (!text.equals(name)) {
                text = text + "\u2026";
            }
            // Centred on a baseline 14px above the bottom edge, below the image area.
            g.drawString(text, (w - fm.stringWidth(text)) / 2, h - 14);
            g.dispose();
        }
    }
}
