/*
 * Shows a fixed-size square picture clipped to rounded corners or, when no image is set, a
 * gradient tile with one capital letter. load clears the current picture, then asks ImageCache for
 * the URL and applies the result only if that URL is still the latest one requested, so a slow
 * earlier fetch cannot replace a newer picture. setImage and setLetter can also be called
 * directly.
 */
package dev.pridefen.launcher.ui.components;

import dev.pridefen.launcher.ui.Theme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

/**
 * A square avatar that loads an image from a URL and falls back to a rounded gradient with an
 * initial letter.
 */
public class Avatar extends JComponent {
    private final int size;
    private final boolean pixelArt;
    private Image image;
    private String letter = "?";
    private String url;

    public Avatar(int size, boolean pixelArt) {
        this.size = size;
        this.pixelArt = pixelArt;
        // Preferred, minimum and maximum sizes are all the same, so layouts keep the component
        // square at size pixels.
        Dimension d = new Dimension(size, size);
        setPreferredSize(d);
        setMinimumSize(d);
        setMaximumSize(d);
    }

    public void setLetter(String letter) {
        // Null or empty input falls back to "?"; otherwise only the first character is kept,
        // upper-cased, so "steve" becomes "S".
        this.letter = (letter == null || letter.isEmpty()) ? "?" : letter.substring(0, 1).toUpperCase();
        repaint();
    }

    public void setImage(Image img) {
        this.image = img;
        repaint();
    }

    public void load(String newUrl) {
        this.url = newUrl;
        // Clearing the image first lets the letter tile show while the fetch runs.
        this.image = null;
        repaint();
        if (newUrl == null || newUrl.isEmpty()) return;
        ImageCache.load(newUrl, img -> {
            // The URL is compared again inside the callback because load may have been called with
            // another URL before this result arrived.
            if (newUrl.equals(url)) setImage(img);
        });
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        Theme.hq(g);
        // The corner arc is a quarter of the side with a floor of 8, so 64 px gives 16 and 24 px
        // gives 8.
        int arc = Math.max(8, size / 4);
        Shape clip = new RoundRectangle2D.Float(0, 0, size, size, arc, arc);
        g.clip(clip);
        if (image != null) {
            g.setColor(Theme.SURFACE_2);
            g.fillRect(0, 0, size, size);
            if (pixelArt) Theme.pixelated(g);
            g.drawImage(image, 0, 0, size, size, null);
        } else {
            g.setPaint(new GradientPaint(0, 0, Theme.ACCENT_DARK, size, size, Theme.ACCENT_2));
            g.fillRect(0, 0, size, size);
            g.setColor(Theme.alpha(Color.WHITE, 235));
            g.setFont(Theme.font(size * 0.45f, Font.BOLD));
            FontMetrics fm = g.getFontMetrics();
            // The text is centred horizontally by its width; the baseline is the top of a
            // vertically centred line box plus the ascent.
            g.drawString(letter, (size - fm.stringWidth(letter)) / 2,
                    (size - fm.getHeight()) / 2 + fm.getAscent());
        }
        g.dispose();
    }
}
