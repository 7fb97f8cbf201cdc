/*
 * A non-opaque panel that paints a rounded fill and an optional border behind its children, then
 * lets JPanel paint as usual. hover installs one mouse listener on the panel and on each child
 * added afterwards. That listener drives an Anim between 0 and 1, which blends fill toward
 * hoverFill. border and hover return the panel so they can be chained after the constructor.
 */
package dev.pridefen.launcher.ui.components;

import dev.pridefen.launcher.ui.Theme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Panel with anti-aliased rounded fill/border and an optional hover tint. */
public class RoundPanel extends JPanel {
    private Color fill;
    private Color hoverFill;
    private Color border;
    private int arc;
    private final Anim hover = new Anim(this);

    public RoundPanel(LayoutManager layout, Color fill, int arc) {
        super(layout);
        this.fill = fill;
        this.arc = arc;
        // Because the panel is not opaque, the corners outside the arc show what lies behind it.
        setOpaque(false);
    }

    public RoundPanel border(Color c) {
        this.border = c;
        return this;
    }

    public RoundPanel hover(Color c) {
        this.hoverFill = c;
        MouseAdapter m = new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) {
                hover.to(1f);
            }

            @Override public void mouseExited(MouseEvent e) {
                // Moving onto a child must not turn the tint off.
                if (!contains(SwingUtilities.convertPoint(
                        e.getComponent(), e.getPoint(), RoundPanel.this))) {
                    hover.to(0f);
                }
            }
        };
        addMouseListener(m);
        addContainerListener(new ContainerAdapter() {
            @Override public void componentAdded(ContainerEvent e) {
                // Only children added after hover gets the listener; entering a child fires on the
                // child, not on the panel.
                e.getChild().addMouseListener(m);
            }
        });
        return this;
    }

    public void setFill(Color c) {
        this.fill = c;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        Theme.hq(g);
        // With no hover colour the plain fill is used; a null fill with no hover draws no
        // background.
        Color c = hoverFill == null ? fill : Theme.mix(fill, hoverFill, hover.get());
        if (c != null) {
            g.setColor(c);
            g.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
        }
        if (border != null) {
            g.setColor(border);
            // Subtracting one keeps the stroke inside the bounds.
            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
        }
        g.dispose();
        // Runs last with the original graphics, so the children draw over the rounded shape.
        super.paintComponent(graphics);
    }
}
