/*
 * Sidebar entry that paints an icon and a label, an accent background and left bar when selected,
 * a faint wash on hover, and an optional count badge. Two Anim tweens drive the look: hover
 * follows mouse enter and exit, active follows setSelected, and each tween tick repaints so
 * paintComponent can blend colours from their current values. The click callback runs on mouse
 * press.
 */
package dev.pridefen.launcher.ui.components;

import dev.pridefen.launcher.ui.Theme;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;

/** A clean sidebar item — icon + label with hover and an active accent bar. */
public class NavItem extends JComponent {
    private final String label;
    private final String iconName;
    private final Anim hover = new Anim(this);
    /**
     * Its step of 0.12 means a full selection fade takes nine 15 ms ticks, since 1 / 0.12 is about
     * 8.3.
     */
    private final Anim active = new Anim(this, 0.12f);
    /**
     * selected flips at once while active is still animating; painting uses it for the bold font,
     * the icon colour and to suppress the hover wash.
     */
    private boolean selected;
    private int badge;

    public NavItem(String label, String iconName, Runnable onClick) {
        this.label = label;
        this.iconName = iconName;
        setPreferredSize(new Dimension(190, 44));
        // Height is fixed at 44, while the unlimited maximum width lets layouts that honour it
        // stretch the item horizontally.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        setAlignmentX(LEFT_ALIGNMENT);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { hover.to(1f); }
            @Override public void mouseExited(MouseEvent e) { hover.to(0f); }
            // The callback fires on press rather than click, so it runs even if the mouse moves
            // before release.
            @Override public void mousePressed(MouseEvent e) { onClick.run(); }
        });
    }

    public void setSelected(boolean s) {
        this.selected = s;
        active.to(s ? 1f : 0f);
    }

    public void setBadge(int count) {
        // An unchanged count skips the repaint.
        if (badge == count) return;
        badge = count;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        Theme.hq(g);
        int w = getWidth(), h = getHeight();
        float a = active.get(), hv = hover.get();

        if (a > 0) {
            // Alpha scales with the active amount: at a = 0.5 the left edge gets 35 and the right
            // edge 4; the bar below is 3 px wide and inset 12 px top and bottom.
            g.setPaint(new GradientPaint(0, 0, Theme.alpha(Theme.ACCENT, (int) (70 * a)),
                    w, 0, Theme.alpha(Theme.ACCENT, (int) (8 * a))));
            g.fillRoundRect(0, 0, w, h, 14, 14);
            g.setColor(Theme.alpha(Theme.ACCENT_LIGHT, (int) (255 * a)));
            g.fillRoundRect(0, 12, 3, h - 24, 3, 3);
        }
        // The hover wash is skipped on a selected item so it does not stack on the accent fill.
        if (hv > 0 && !selected) {
            g.setColor(Theme.alpha(Theme.ACCENT_LIGHT, (int) (14 * hv)));
            g.fillRoundRect(0, 0, w, h, 14, 14);
        }

        // The colour moves from dim text toward normal text by up to 60 percent on hover, then
        // toward white by the active amount.
        Color fg = Theme.mix(Theme.mix(Theme.TEXT_DIM, Theme.TEXT, hv * 0.6f), Color.WHITE, a);
        Icon icon = Theme.icon(iconName, 19, selected ? Theme.ACCENT_LIGHT : fg);
        icon.paintIcon(this, g, 16, (h - icon.getIconHeight()) / 2);

        g.setColor(fg);
        g.setFont(Theme.font(14f, selected ? Font.BOLD : Font.PLAIN));
        FontMetrics fm = g.getFontMetrics();
        // The label starts at x = 48, past the 19 px icon drawn at x = 16.
        g.drawString(label, 48, (h - fm.getHeight()) / 2 + fm.getAscent());

        if (badge > 0) {
            // Counts above 99 are shown as "99+"; zero or a negative count draws no badge.
            String t = badge > 99 ? "99+" : String.valueOf(badge);
            g.setFont(Theme.font(11f, Font.BOLD));
            FontMetrics bm = g.getFontMetrics();
            // The width is the text plus 12 px padding with a floor of 20, so a single digit gives
            // a 20 by 20 circle because the arc equals the height; the badge sits 10 px from the
            // right edge.
            int bw = Math.max(20, bm.stringWidth(t) + 12);
            int bh = 20;
            int bx = w - bw - 10, by = (h - bh) / 2;
            g.setColor(Theme.ACCENT);
            g.fillRoundRect(bx, by, bw, bh, bh, bh);
            g.setColor(Color.WHITE);
            g.drawString(t, bx + (bw - bm.stringWidth(t)) / 2, by + (bh - bm.getHeight()) / 2 + bm.getAscent());
        }
        g.dispose();
    }
}
