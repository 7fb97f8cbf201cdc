/*
 * A JButton that turns off Swing's content, border, focus and rollover painting and draws its own
 * background for each Style. It then calls the superclass to draw the text and icon on top. A
 * hover Anim, moved by mouse enter and exit, blends the colours, and the model's pressed state
 * darkens or replaces them. updateColors picks the foreground and rebuilds the tinted icon from
 * the style and enabled state; setEnabled reruns it.
 */
package dev.pridefen.launcher.ui.components;

import dev.pridefen.launcher.ui.Theme;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * The launcher's button: rounded shape, icon, animated hover, a soft glow
 * on the primary style, and a distinct pressed state.
 */
public class VButton extends JButton {

    public enum Style { PRIMARY, SECONDARY, GHOST, DANGER }

    private final Style style;
    private final String iconName;
    private final Anim hover = new Anim(this);

    public VButton(String text, String iconName, Style style) {
        super(text);
        this.style = style;
        this.iconName = iconName;
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setOpaque(false);
        setRolloverEnabled(false); // we paint the hover animation ourselves
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setFont(Theme.font(13f, Font.BOLD));
        // Null or empty text gets 9 instead of 16 as the second padding value.
        setBorder(Theme.padding(9, text == null || text.isEmpty() ? 9 : 16));
        setIconTextGap(8);
        updateColors();

        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) {
                // Hover starts only while enabled; exit always fades it out.
                if (isEnabled()) hover.to(1f);
            }

            @Override public void mouseExited(MouseEvent e) {
                hover.to(0f);
            }
        });
    }

    /** Icon-only ghost button with a tooltip. */
    public static VButton icon(String iconName, String tooltip) {
        VButton button = new VButton("", iconName, Style.GHOST);
        button.setToolTipText(tooltip);
        return button;
    }

    private void updateColors() {
        Color fg = switch (style) {
            case PRIMARY -> Color.WHITE;
            case SECONDARY -> Theme.TEXT;
            case GHOST -> Theme.TEXT_DIM;
            case DANGER -> Theme.ERROR;
        };
        // When disabled, the muted colour overrides the style colour for both the text and the
        // icon.
        if (!isEnabled()) fg = Theme.TEXT_MUTED;
        setForeground(fg);
        // The icon is rebuilt at 16 px in the current foreground, so it follows the enabled state.
        if (iconName != null) setIcon(Theme.icon(iconName, 16, fg));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // set jumps to 0 without animating, so a disabled button shows no leftover tint.
        if (!enabled) hover.set(0f);
        updateColors();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        Theme.hq(g);
        int w = getWidth(), h = getHeight();
        int arc = 12;
        float hv = hover.get();
        boolean pressed = getModel().isPressed();

        switch (style) {
            case PRIMARY -> {
                if (isEnabled()) {
                    // Colored glow under the button, stronger with hover.
                    for (int i = 4; i > 0; i--) {
                        // Four rings from outside in, with alpha rising toward the button: 2, 5,
                        // 7, 10 at rest and 6, 12, 18, 24 at full hover.
                        int a = (int) ((10 + 14 * hv) * (5 - i) / 4f);
                        g.setColor(Theme.alpha(Theme.ACCENT, a));
                        // Each ring reaches i−1 px past the left and right edges and i px below,
                        // but only i−2 above, so the glow sits lower.
                        g.fillRoundRect(-i + 1, -i + 2, w + 2 * i - 2, h + 2 * i - 2,
                                arc + 2 * i, arc + 2 * i);
                    }
                    Color top = Theme.mix(Theme.ACCENT_DARK, Theme.ACCENT, hv);
                    Color bottom = Theme.mix(Theme.ACCENT, Theme.ACCENT_2, hv);
                    if (pressed) {
                        top = top.darker();
                        bottom = bottom.darker();
                    }
                    // A diagonal gradient from corner to corner; hover moves both ends toward
                    // lighter accents.
                    g.setPaint(new GradientPaint(0, 0, top, w, h, bottom));
                } else {
                    g.setColor(Theme.SURFACE_2);
                }
                // The face is inset by 1 px, leaving a margin where the innermost glow ring shows.
                g.fillRoundRect(1, 1, w - 2, h - 2, arc, arc);
            }
            case SECONDARY, DANGER -> {
                Color base = Theme.SURFACE_2;
                Color hov = style == Style.DANGER
                        ? Theme.alpha(Theme.ERROR, 50) : Theme.SURFACE_HOVER;
                // Pressing replaces the hover blend with the border colour.
                g.setColor(pressed ? Theme.BORDER : Theme.mix(base, hov, hv));
                g.fillRoundRect(0, 0, w, h, arc, arc);
                g.setColor(Theme.alpha(style == Style.DANGER ? Theme.ERROR : Theme.ACCENT_LIGHT,
                        (int) (28 + 50 * hv)));
                g.drawRoundRect(0, 0, w - 1, h - 1, arc, arc);
            }
            case GHOST -> {
                if (hv > 0 || pressed) {
                    g.setColor(Theme.alpha(Theme.ACCENT_LIGHT,
                            (int) ((pressed ? 40 : 22) * Math.max(hv, pressed ? 1f : 0f))));
                    g.fillRoundRect(0, 0, w, h, arc, arc);
                }
            }
        }
        g.dispose();
        super.paintComponent(graphics);
    }
}
