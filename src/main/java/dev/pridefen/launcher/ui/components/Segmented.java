/*
 * Draws equal-width segments inside a 4 px inset, with a gradient pill placed by an Anim that runs
 * from 0 to 1 across the segments. A press maps its x position to an index. select stores the
 * index, retargets the Anim and notifies the single listener. Painting reads the Anim to place the
 * pill and to blend each label from dim to white by its distance from the pill.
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
import java.util.function.IntConsumer;

import javax.swing.JComponent;

/** Segmented control with an animated pill that slides to the selection. */
public class Segmented extends JComponent {
    private final String[] options;
    /** Fixed width per segment (default 150). */
    private final int segW;
    private int selected;
    private final Anim slide = new Anim(this, 0.12f);
    private IntConsumer listener;

    public Segmented(String... options) {
        this(150, options);
    }

    public Segmented(int segmentWidth, String... options) {
        this.options = options;
        this.segW = segmentWidth;
        // 4 px of padding on each side and 40 px tall; three segments at 150 give 458×40.
        Dimension d = new Dimension(segW * options.length + 8, 40);
        setPreferredSize(d);
        setMaximumSize(d);
        setMinimumSize(d);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Removes the inset and divides by the segment width, clamped so that clicks in
                // the padding pick the end segments: x 310 at width 150 gives 2.
                int i = Math.max(0, Math.min(options.length - 1, (e.getX() - 4) / segW));
                select(i);
            }
        });
    }

    public void onSelect(IntConsumer handler) {
        this.listener = handler;
    }

    public void select(int i) {
        // Re-selecting the current index fires nothing; calling select from code still notifies
        // the listener.
        if (i == selected) return;
        selected = i;
        // Index 2 of five options becomes 0.5; with one option the divisor is kept at 1 to avoid
        // dividing by zero.
        slide.to((float) i / Math.max(1, options.length - 1));
        if (listener != null) listener.accept(i);
    }

    public int selected() {
        return selected;
    }

    /** Rename a segment in place. */
    public void setLabel(int i, String text) {
        // Writes into the array kept by the constructor, which is the caller's own array if one
        // was passed as the varargs.
        options[i] = text;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        Theme.hq(g);
        int h = getHeight();
        g.setColor(Theme.SURFACE);
        g.fillRoundRect(0, 0, getWidth(), h, 14, 14);
        g.setColor(Theme.BORDER);
        g.drawRoundRect(0, 0, getWidth() - 1, h - 1, 14, 14);

        // Turns 0..1 back into a fractional index; 0.5 with five options gives 2.0.
        float pos = slide.get() * (options.length - 1);
        int sx = 4 + (int) (pos * segW);
        g.setPaint(new GradientPaint(sx, 0, Theme.ACCENT_DARK,
                sx + segW, h, Theme.ACCENT));
        g.fillRoundRect(sx, 4, segW, h - 8, 10, 10);

        g.setFont(Theme.font(13f, Font.BOLD));
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < options.length; i++) {
            // A label is white under the pill and dim once the pill is a whole segment away;
            // halfway gives an even mix.
            float closeness = 1f - Math.min(1f, Math.abs(pos - i));
            g.setColor(Theme.mix(Theme.TEXT_DIM, Color.WHITE, closeness));
            int x = 4 + i * segW + (segW - fm.stringWidth(options[i])) / 2;
            g.drawString(options[i], x, (h - fm.getHeight()) / 2 + fm.getAscent());
        }
        g.dispose();
    }
}
