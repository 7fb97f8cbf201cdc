package dev.pridefen.launcher.ui;

import com.formdev.flatlaf.fonts.inter.FlatInterFont;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * The launcher's palette (the one LauncherMain installs into FlatLaf), its Inter fonts, and small
 * painting helpers shared by every page and component.
 */
public final class Theme {

    public static final Color BG            = new Color(0x09091A);
    public static final Color SIDEBAR       = new Color(0x0C0B1F);
    public static final Color SURFACE       = new Color(0x13122A);
    public static final Color SURFACE_2     = new Color(0x1A1836);
    public static final Color SURFACE_HOVER = new Color(0x221F44);
    public static final Color BORDER        = new Color(0x2A2650);
    public static final Color TEXT          = new Color(0xF1EFFF);
    public static final Color TEXT_DIM      = new Color(0xA5A1C8);
    public static final Color TEXT_MUTED    = new Color(0x6E6A94);
    public static final Color ACCENT        = new Color(0x8B5CF6);
    public static final Color ACCENT_LIGHT  = new Color(0xC4B5FD);
    public static final Color ACCENT_DARK   = new Color(0x6D3FE0);
    public static final Color ACCENT_2      = new Color(0xD946EF);
    public static final Color ICE           = new Color(0x7DD3FC);
    public static final Color OK            = new Color(0x34D399);
    public static final Color WARN          = new Color(0xFBBF24);
    public static final Color ERROR         = new Color(0xF87171);

    /** Bundled images, read once; an image that is missing is remembered as empty. */
    private static final Map<String, Optional<BufferedImage>> IMAGES = new ConcurrentHashMap<>();

    private Theme() {}

    public static Font font(float size, int style) {
        // The Font constructor takes only an integer size, so the font is made at size 1 and then
        // derived to the fractional size.
        return new Font(FlatInterFont.FAMILY, style, 1).deriveFont(size);
    }

    public static JLabel label(String text, Color color, float size, int style) {
        JLabel l = new JLabel(text);
        l.setForeground(color);
        l.setFont(font(size, style));
        return l;
    }

    public static Border padding(int vertical, int horizontal) {
        return new EmptyBorder(vertical, horizontal, vertical, horizontal);
    }

    public static Border padding(int top, int left, int bottom, int right) {
        return new EmptyBorder(top, left, bottom, right);
    }

    /** An icon of the given size. The icon art is not part of the sources: it paints nothing. */
    public static Icon icon(String name, int size, Color color) {
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {}

            @Override
            public int getIconWidth() {return size;}

            @Override
            public int getIconHeight() {return size;}
        };
    }

    /** A bundled image from /assets/pridefen/launcher/, or null when it cannot be read. */
    public static BufferedImage image(String name) {
        return IMAGES.computeIfAbsent(name, n -> {
            try (InputStream in = Theme.class.getResourceAsStream("/assets/pridefen/launcher/" + n)) {
                // getResourceAsStream gives null for a missing file, and ImageIO.read gives null
                // when no reader accepts the format. Both cases are stored as empty.
                return Optional.ofNullable(in == null ? null : ImageIO.read(in));
            } catch (Exception e) {
                // Read failures are cached too, so they are not retried while the process runs.
                return Optional.empty();
            }
        }).orElse(null);
    }

    public static Image appIcon() {
        // This can be null, like image().
        return image("pridefen-app.png");
    }

    /** The colour with its alpha set to {@code alpha}, clamped to 0-255. */
    public static Color alpha(Color c, int alpha) {
        // The clamp avoids the IllegalArgumentException that Color throws for an out-of-range
        // alpha. For example, 300 becomes 255 and -5 becomes 0.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    /** Linear blend from a (t = 0) to b (t = 1), alpha included. */
    public static Color mix(Color a, Color b, float t) {
        // t is clamped to 0..1. Mixing black and white at 0.5 gives 128 per channel, because 127.5
        // rounds up.
        float k = Math.max(0f, Math.min(1f, t));
        return new Color(
                Math.round(a.getRed() + (b.getRed() - a.getRed()) * k),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * k),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * k),
                Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * k));
    }

    /** Antialiased shapes and text, smooth image scaling. */
    public static void hq(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        // Bilinear interpolation smooths scaled images; pixelated() replaces only this hint.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    /** Nearest-neighbour image scaling, for crisp pixel art. */
    public static void pixelated(Graphics2D g) {
        // Call this after hq() to keep antialiased shapes while scaling images with
        // nearest-neighbour.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }
}
