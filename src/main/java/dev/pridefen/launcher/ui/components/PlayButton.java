/*
 * Large launch button with the states READY, BUSY, RUNNING and DISABLED; setState also starts or
 * stops the shimmer timer, resets progress, drops the hover and switches the cursor. Clicks reach
 * the action only in READY and only inside the rounded body, which is inset PAD pixels on each
 * side to leave room for the glow. While BUSY, progress picks either a left-to-right fill bar or a
 * moving shimmer band. The label is drawn one character at a time with extra spacing and is
 * centred together with the play icon.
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
import java.awt.LinearGradientPaint;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * The central glowing "PLAY" button. Draws a gradient pill with a soft outer glow (a stack of
 * expanding translucent rounds), a hover brighten, and an animated state: READY (gradient + play
 * icon), BUSY (slim progress / shimmer overlay), RUNNING (dimmed gradient).
 */
public class PlayButton extends JComponent {
    /**
     * The body is inset by this margin on every side, and the outer glow reaches up to 14 px past
     * the body into it.
     */
    private static final int PAD = 14;
    public enum State { READY, BUSY, RUNNING, DISABLED }

    private State state = State.READY;
    private String text = "PLAY";
    private double progress = -1;       // -1 = indeterminate shimmer
    /**
     * Cycles from 0 to 1.6 in steps of 0.012 per 16 ms tick, about 133 ticks or 2.1 seconds per
     * sweep.
     */
    private float shimmer;
    private final Anim hover = new Anim(this, 0.10f);
    private final Anim pulse = new Anim(this, 0.02f);
    private final Timer busyTimer;
    private Runnable action;

    public PlayButton() {
        setPreferredSize(new Dimension(308, 96));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        busyTimer = new Timer(16, e -> {
            shimmer = (shimmer + 0.012f) % 1.6f;
            repaint();
        });
        addMouseListener(new MouseAdapter() {
            // Hover only starts in READY; leaving the button always fades it out.
            @Override public void mouseEntered(MouseEvent e) { if (state == State.READY) hover.to(1f); }
            @Override public void mouseExited(MouseEvent e) { hover.to(0f); }
            @Override public void mouseClicked(MouseEvent e) {
                // The point is tested against the rounded body, so clicks in the glow margin or
                // outside the rounded corners do nothing.
                if (state == State.READY && action != null && body().contains(e.getPoint())) action.run();
            }
        });
    }

    public void onClick(Runnable r) { action = r; }

    public void setState(State s, String newText) {
        this.state = s;
        this.text = newText;
        if (s == State.BUSY) {
            // A timer that is already running is left alone, so repeated BUSY updates do not
            // restart the sweep.
            if (!busyTimer.isRunning()) busyTimer.start();
        } else {
            busyTimer.stop();
            // Leaving BUSY resets progress, so the next BUSY phase shows the shimmer until
            // setProgress is called.
            progress = -1;
        }
        if (s != State.READY) hover.to(0f);
        setCursor(Cursor.getPredefinedCursor(s == State.READY ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        repaint();
    }

    /** 0..1 determinate progress, or negative for an indeterminate shimmer. */
    public void setProgress(double p) {
        this.progress = p;
        repaint();
    }

    public State state() { return state; }

    /**
     * The same shape serves for hit testing and for clipping the BUSY fill.
     */
    private Shape body() {
        return new RoundRectangle2D.Float(PAD, PAD, getWidth() - PAD * 2, getHeight() - PAD * 2, 22, 22);
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        Theme.hq(g);
        int x = PAD, y = PAD, w = getWidth() - PAD * 2, h = getHeight() - PAD * 2, arc = 22;
        float hv = hover.get();
        // READY and RUNNING get the gradient body; BUSY and DISABLED get a flat surface with an
        // outline.
        boolean active = state == State.READY || state == State.RUNNING;

        // Outer glow — stacked expanding translucent rounds (cheap, smooth blur stand-in).
        if (state != State.DISABLED) {
            // BUSY uses a fixed strength of 10; otherwise it is 16 at rest and rises to 38 at full
            // hover.
            int strength = state == State.BUSY ? 10 : (int) (16 + 22 * hv);
            for (int i = 14; i > 0; i--) {
                // Rings go from the outermost (i = 14) inward, with alpha scaled by f squared, so
                // the outermost ring gets 0 and the innermost about 0.86 of the strength; the +3
                // shifts the glow downward.
                float f = 1f - i / 14f;
                g.setColor(Theme.alpha(Theme.ACCENT, (int) (strength * f * f)));
                g.fillRoundRect(x - i, y - i + 3, w + 2 * i, h + 2 * i, arc + 2 * i, arc + 2 * i);
            }
        }

        if (active) {
            Color a = Theme.mix(Theme.ACCENT_DARK, Theme.ACCENT, hv * 0.6f);
            Color b = Theme.mix(Theme.ACCENT, Theme.ACCENT_2, 0.4f + hv * 0.6f);
            // RUNNING pulls both gradient stops 55 percent toward the surface colour.
            if (state == State.RUNNING) { a = Theme.mix(a, Theme.SURFACE_2, 0.55f); b = Theme.mix(b, Theme.SURFACE_2, 0.55f); }
            g.setPaint(new GradientPaint(x, y, a, x + w, y + h, b));
            g.fillRoundRect(x, y, w, h, arc, arc);
            // A white highlight over the top half fades to transparent at mid-height.
            g.setPaint(new GradientPaint(x, y, Theme.alpha(Color.WHITE, 60), x, y + h / 2f, Theme.alpha(Color.WHITE, 0)));
            g.fillRoundRect(x, y, w, h / 2, arc, arc);
        } else {
            g.setColor(Theme.SURFACE_2);
            g.fillRoundRect(x, y, w, h, arc, arc);
            if (state == State.BUSY) {
                g.clip(body());
                if (progress >= 0) {
                    // Progress is capped at 1; at the preferred size w is 280, so 0.5 fills 140
                    // px.
                    int pw = (int) (w * Math.min(1.0, progress));
                    g.setPaint(new GradientPaint(x, y, Theme.ACCENT_DARK, x + w, y, Theme.ACCENT_2));
                    g.fillRect(x, y, pw, h);
                } else {
                    // As shimmer goes from 0 to 1.6, the band centre moves from 0.3w left of the
                    // body to 0.3w past its right edge; the band is 0.6w wide, so it enters and
                    // leaves fully outside the body.
                    float cx = x + (shimmer - 0.3f) * w;
                    g.setPaint(new LinearGradientPaint(cx - w * 0.3f, y, cx + w * 0.3f, y,
                            new float[] {0f, 0.5f, 1f},
                            new Color[] {Theme.alpha(Theme.ACCENT, 0), Theme.alpha(Theme.ACCENT, 170), Theme.alpha(Theme.ACCENT, 0)}));
                    g.fillRect(x, y, w, h);
                }
                // The clip is cleared so the outline and label that follow are not limited to the
                // body shape.
                g.setClip(null);
            }
            g.setColor(Theme.alpha(Theme.ACCENT_LIGHT, 50));
            g.drawRoundRect(x, y, w - 1, h - 1, arc, arc);
        }

        // Label.
        Color fg = state == State.DISABLED ? Theme.TEXT_MUTED : Color.WHITE;
        // BUSY uses 15 pt with 0.5 px tracking; the other states use 21 pt with 2.2 px.
        g.setFont(Theme.font(state == State.BUSY ? 15f : 21f, Font.BOLD));
        FontMetrics fm = g.getFontMetrics();
        boolean showIcon = state == State.READY || state == State.DISABLED;
        Icon icon = showIcon ? Theme.icon("play", 22, fg) : null;
        int iconW = icon != null ? icon.getIconWidth() + 12 : 0;
        float tracking = state == State.BUSY ? 0.5f : 2.2f;
        // Tracking counts only the gaps between letters: for "PLAY" the width is the string width
        // plus 6.6, rounded, plus the icon width and 12.
        int tw = Math.round(fm.stringWidth(text) + tracking * Math.max(0, text.length() - 1)) + iconW;
        // Text and icon together are centred as one block; iconW includes the 12 px gap, and the
        // tracking between letters counts too.
        int tx = x + (w - tw) / 2, ty = y + (h - fm.getHeight()) / 2 + fm.getAscent();
        // The icon is centred vertically on its own height, independently of the text baseline.
        if (icon != null) icon.paintIcon(this, g, tx, y + (h - icon.getIconHeight()) / 2);
        g.setColor(fg);
        drawTracked(g, text, tx + iconW, ty, tracking);
        g.dispose();
    }

    /**
     * Each character is drawn at a float x that advances by its width plus the tracking.
     */
    private static void drawTracked(Graphics2D g, String s, int x, int y, float tracking) {
        float cx = x;
        for (char c : s.toCharArray()) {
            g.drawString(String.valueOf(c), cx, y);
            cx += g.getFontMetrics().charWidth(c) + tracking;
        }
    }
}
