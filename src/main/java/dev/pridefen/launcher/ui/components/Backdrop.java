package dev.pridefen.launcher.ui.components;

import dev.pridefen.launcher.ui.Theme;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RadialGradientPaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Fixed full-window atmosphere painted once: deep-space base, nebula glows, the Pridefen
 * emblem ghosted out to the right, a drifting particle field and a bottom fade so the UI reads on
 * top. Only the particles are redrawn per tick; the rest comes from a cached image.
 */
public class Backdrop extends JPanel {
    private static final int STARS = 46;

    private final boolean emblem;
    private final float[] sx = new float[STARS];
    private final float[] sy = new float[STARS];
    private final float[] speed = new float[STARS]; // upward velocity, fraction of height per tick
    private final int[] size = new int[STARS];
    private final float[] phase = new float[STARS];
    private float t;
    private final Timer timer;
    private BufferedImage cache;

    public Backdrop(LayoutManager lm, boolean emblem) {
        super(lm);
        this.emblem = emblem;
        setOpaque(true);
        setBackground(Theme.BG);
        // Fixed seed so the initial particle layout is the same on every launch; only respawned
        // particles use Math.random.
        Random r = new Random(7);
        for (int i = 0; i < STARS; i++) {
            sx[i] = r.nextFloat();
            sy[i] = r.nextFloat();
            // Upward speed of 0.00025 to 0.00095 of the height per 33 ms tick, so a particle
            // crosses the window in roughly 35 to 130 seconds.
            speed[i] = 0.00025f + r.nextFloat() * 0.00070f;
            // About 70% of particles are 2 px, the rest 3 px.
            size[i] = r.nextInt(10) < 7 ? 2 : 3;
            phase[i] = r.nextFloat() * 6.28f;
        }
        timer = new Timer(33, e -> {
            // Skips updates while hidden so no work or repaints happen off screen; the timer
            // itself keeps running while the panel is in a window.
            if (!isShowing()) return;
            t += 0.033f;
            for (int i = 0; i < STARS; i++) {
                sy[i] -= speed[i];
                // Particles wrap just past the edges (-0.02 to 1.02) so they leave and reappear
                // off screen rather than popping.
                if (sy[i] < -0.02f) { sy[i] = 1.02f; sx[i] = (float) Math.random(); }
            }
            repaint();
        });
    }

    // The timer runs only while in a window, so a discarded backdrop is not kept alive by it.
    @Override
    public void addNotify() {
        super.addNotify();
        timer.start();
    }

    @Override
    public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }

    private BufferedImage base(int w, int h) {
        // The static layers are rebuilt only when the size changes; every other repaint reuses
        // this image.
        if (cache != null && cache.getWidth() == w && cache.getHeight() == h) return cache;
        // Clamped to 1 because BufferedImage rejects a zero width or height, which a
        // not-yet-laid-out panel reports.
        cache = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = cache.createGraphics();
        Theme.hq(g);
        g.setColor(Theme.BG);
        g.fillRect(0, 0, w, h);

        // Nebula glows.
        glow(g, w * 0.08f, -h * 0.15f, Math.max(w, h) * 0.75f, Theme.alpha(Theme.ACCENT_DARK, 120));
        glow(g, w * 0.92f, h * 0.42f, Math.max(w, h) * 0.55f, Theme.alpha(Theme.ACCENT, 70));
        glow(g, w * 0.45f, h * 1.15f, Math.max(w, h) * 0.60f, Theme.alpha(new Color(0x3B2A8F), 110));

        // Faint grid texture.
        g.setColor(Theme.alpha(Theme.ACCENT_LIGHT, 9));
        for (int x = 14; x < w; x += 28)
            for (int y = 14; y < h; y += 28)
                g.fillRect(x, y, 2, 2);

        // Emblem watermark.
        if (emblem) {
            BufferedImage em = Theme.image("pridefen-emblem.png");
            if (em != null) {
                // Width is half the window or whatever keeps the height within 90% of it,
                // whichever is smaller; e.g. a 1000x600 window and a square emblem gives min(500,
                // 540) = 500.
                int ew = (int) Math.min(w * 0.50, h * 0.90 * em.getWidth() / em.getHeight());
                int eh = ew * em.getHeight() / em.getWidth();
                int ex = w - ew - (int) (w * 0.04);
                int ey = (int) (h * 0.42) - eh / 2;
                glow(g, ex + ew / 2f, ey + eh / 2f, ew * 0.75f, Theme.alpha(Theme.ACCENT, 90));
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.90f));
                Theme.pixelated(g);
                g.drawImage(em, ex, ey, ew, eh, null);
            }
        }
        // Resets the 0.90 emblem alpha so the fade below paints at full strength.
        g.setComposite(AlphaComposite.SrcOver);

        // Bottom fade for readability.
        g.setPaint(new GradientPaint(0, h * 0.55f, Theme.alpha(Theme.BG, 0),
                0, h, Theme.alpha(Theme.BG, 230)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return cache;
    }

    private static void glow(Graphics2D g, float cx, float cy, float r, Color c) {
        g.setPaint(new RadialGradientPaint(cx, cy, Math.max(1f, r),
                new float[] {0f, 1f}, new Color[] {c, Theme.alpha(c, 0)}));
        g.fill(new Rectangle2D.Float(cx - r, cy - r, r * 2, r * 2));
    }

    @Override
    protected void paintComponent(Graphics g0) {
        int w = getWidth(), h = getHeight();
        g0.drawImage(base(w, h), 0, 0, null);
        Graphics2D g = (Graphics2D) g0.create();
        for (int i = 0; i < STARS; i++) {
            float tw = 0.5f + 0.5f * (float) Math.sin(t * 1.7f + phase[i]);
            // Particles fade toward the top: below 62.5% of the height (sy 0.625) the full twinkle
            // range applies, above it the alpha drops toward the 40 floor.
            int a = (int) (40 + 120 * tw * Math.min(1f, sy[i] * 1.6f));
            g.setColor(Theme.alpha(i % 3 == 0 ? Theme.ICE : Theme.ACCENT_LIGHT, a));
            g.fillRect((int) (sx[i] * w), (int) (sy[i] * h), size[i], size[i]);
        }
        g.dispose();
    }
}
