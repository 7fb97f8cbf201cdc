/*
 * Stacks rows top to bottom with BoxLayout. Tracking the viewport's width but not its height makes
 * rows shrink to the scroll pane's width while the list scrolls vertically.
 */
package dev.pridefen.launcher.ui.components;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.Scrollable;

/** A transparent vertical list of rows that fills the width of its scroll pane. */
public class ListPanel extends JPanel implements Scrollable {

    public ListPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {return getPreferredSize();}

    @Override
    public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {return 24;}

    @Override
    public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
        // A page scroll keeps 24 px of the previous view in sight, and still moves at least 24 px
        // when the viewport is very short.
        return Math.max(24, visible.height - 24);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {return true;}

    @Override
    public boolean getScrollableTracksViewportHeight() {return false;}
}
