/*
 * Places every child at the same fixed card size in a grid read in component order, left to right,
 * then top to bottom. The number of columns comes from the available width. Because the panel
 * tracks the viewport's width but not its height, a scroll pane rewraps the rows when it is
 * resized and scrolls vertically as rows are added. The inner layout ignores constraints and asks
 * columns() how many cards fit.
 */
package dev.pridefen.launcher.ui.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * Cards of one fixed size with a gap between them, filling rows as wide as the visible area and
 * growing downwards.
 */
public class CardGrid extends JPanel implements Scrollable {
    private final int cardW;
    private final int cardH;
    private final int gap;

    public CardGrid(int cardW, int cardH, int gap) {
        this.cardW = cardW;
        this.cardH = cardH;
        this.gap = gap;
        setOpaque(false);
        setLayout(new GridLayout());
    }

    /** The width the cards wrap to: the scroll pane's visible width when there is one. */
    private int wrapWidth() {
        // Reading the viewport lets the preferred size follow a new width before this panel has
        // been resized to match it.
        return getParent() instanceof JViewport vp ? vp.getWidth() : getWidth();
    }

    private int columns(int width) {
        Insets in = getInsets();
        // Adding one gap accounts for n cards needing only n-1 gaps. With width 500, no insets,
        // cards 150 wide and gap 10: (500 + 10) / 160 = 3 columns. There is never less than one
        // column.
        return Math.max(1, (width - in.left - in.right + gap) / (cardW + gap));
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {return getPreferredSize();}

    @Override
    public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {return 24;}

    @Override
    public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
        return cardH + gap;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {return true;}

    @Override
    public boolean getScrollableTracksViewportHeight() {return false;}

    private final class GridLayout implements LayoutManager {
        @Override
        public void addLayoutComponent(String name, Component comp) {}

        @Override
        public void removeLayoutComponent(Component comp) {}

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Insets in = getInsets();
            int n = getComponentCount();
            // Before any width is known, the fallback width fits exactly three columns.
            int cols = columns(wrapWidth() > 0 ? wrapWidth() : in.left + in.right + 3 * (cardW + gap));
            // Rounds up: 7 cards in 3 columns need 3 rows.
            int rows = (n + cols - 1) / cols;
            // With no cards, rows * (cardH + gap) - gap would be -gap. max keeps the height at the
            // insets.
            return new Dimension(in.left + in.right + cols * (cardW + gap) - gap,
                    in.top + in.bottom + Math.max(0, rows * (cardH + gap) - gap));
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            Insets in = getInsets();
            return new Dimension(in.left + in.right + cardW, in.top + in.bottom + cardH);
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets in = getInsets();
            int cols = columns(getWidth());
            for (int i = 0; i < getComponentCount(); i++) {
                getComponent(i).setBounds(in.left + (i % cols) * (cardW + gap),
                        in.top + (i / cols) * (cardH + gap), cardW, cardH);
            }
        }
    }
}
