/*
 * An on/off switch drawn at 40×22. Both the knob position and the track colour come from an Anim
 * between 0 (off) and 1 (on). A click while enabled flips the state through setOn, then notifies
 * the listener. setOn on its own retargets the animation without notifying.
 */
package dev.pridefen.launcher.ui.components;

import dev.pridefen.launcher.ui.Theme;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.JComponent;

/** A slim animated on/off switch — the knob glides to its new side. */
public class ToggleSwitch extends JComponent {
    private boolean on;
    private final Anim pos = new Anim(this, 0.16f);
    private Consumer<Boolean> listener;

    public ToggleSwitch(boolean on) {
        this.on = on;
        // set rather than to, so the initial state shows without a glide.
        this.pos.set(on ? 1f : 0f);
        setPreferredSize(new Dimension(40, 22));
        setMaximumSize(new Dimension(40, 22));
        setMinimumSize(new Dimension(40, 22));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // A disabled switch ignores clicks, so neither the state nor the listener changes.
                if (!isEnabled()) return;
                setOn(!ToggleSwitch.this.on);
                if (listener != null) listener.accept(ToggleSwitch.this.on);
            }
        });
    }

    public void onChange(Consumer<Boolean> handler) {
        this.listener = handler;
    }

    public void setOn(boolean value) {
        this.on = value;
        pos.to(value ? 1f : 0f);
    }

    public boolean isOn() {
        return on;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setCursor(Cursor.getPredefinedCursor(
                enabled ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        Theme.hq(g);
        int w = 40, h = 22;
        // Centres the 22 px track vertically when the component is taller.
        int y = (getHeight() - h) / 2;
        float p = pos.get();
        Color track = Theme.mix(Theme.SURFACE_HOVER, Theme.ACCENT, p);
        // A disabled switch fades its track through Theme.alpha with 110.
        if (!isEnabled()) track = Theme.alpha(track, 110);
        g.setColor(track);
        g.fillRoundRect(0, y, w, h, h, h);
        int d = h - 6;
        // A 16 px knob travels from x 3 to 21 (3 + 18p), leaving 3 px at both ends; halfway is x
        // 12.
        int x = 3 + (int) ((w - d - 6) * p);
        g.setColor(isEnabled() ? Color.WHITE : Theme.TEXT_DIM);
        g.fillOval(x, y + 3, d, d);
        g.dispose();
    }
}
