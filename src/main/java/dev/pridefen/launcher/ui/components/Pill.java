/*
 * Status label painted over a rounded background and outline, both tinted from one colour.
 * setColor derives the fill and outline from that colour, recolours the icon when an icon name is
 * set, and repaints; setStyle stores the new icon name first so the rebuilt icon gets the colour.
 */
package dev.pridefen.launcher.ui.components;

import dev.pridefen.launcher.ui.Theme;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

/** A small rounded status pill with an optional icon + tinted label. */
public class Pill extends JLabel {
    private String iconName;
    private Color bg;
    private Color line;

    public Pill(String text, String iconName, Color color) {
        super(text);
        setFont(Theme.font(11.5f, Font.BOLD));
        setBorder(Theme.padding(4, 10, 4, 12));
        setIconTextGap(6);
        // The name must be stored before setColor, because setColor reads it to build the icon.
        this.iconName = iconName;
        setColor(color);
    }

    public void setStyle(String iconName, Color color) {
        this.iconName = iconName;
        setColor(color);
    }

    public void setColor(Color color) {
        setForeground(color);
        bg = Theme.alpha(color, 28);
        line = Theme.alpha(color, 60);
        if (iconName != null) setIcon(Theme.icon(iconName, 13, color));
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        Theme.hq(g);
        int h = getHeight();
        g.setColor(bg);
        // The arc equals the height, so the ends are semicircles; the outline is drawn one pixel
        // in to stay inside the bounds.
        g.fillRoundRect(0, 0, getWidth(), h, h, h);
        g.setColor(line);
        g.drawRoundRect(0, 0, getWidth() - 1, h - 1, h, h);
        g.dispose();
        // The label's own text and icon are painted after the background so they sit on top of it.
        super.paintComponent(g0);
    }
}
