/*
 * Renders a player model through SoftRenderer into an offscreen ARGB image, then draws it scaled
 * to the component. Mouse drags change yaw and pitch directly. turnTo sets a target that a 33 ms
 * Swing timer eases toward through step. When the model is left alone, a sine sway is added to the
 * drawn yaw. The setters store the skin, cape and cosmetic items and repaint, and the renderer and
 * image are rebuilt only when the pixel size changes.
 */
package dev.pridefen.launcher.ui.components;

import dev.pridefen.shared.cosmetic.CosmeticCatalog;
import dev.pridefen.shared.render.PlayerPreview;
import dev.pridefen.shared.render.SoftRenderer;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Embedded player model with drag-to-rotate and smooth view-turns.
 * Every skin or cosmetic change repaints it. Supersampled on low-DPI
 * screens and scaled down to the component size.
 */
public class PlayerView extends JComponent {

    /**
     * Passed to SoftRenderer only when the device scale is below 1.75; at 1.75 and above the
     * factor is 1.
     */
    private static final int SUPERSAMPLE = 2;

    private SoftRenderer.Texture skin;
    private boolean slim;
    private SoftRenderer.Texture cape;
    private List<CosmeticCatalog.Item> items = List.of();

    private float yaw = -25f;
    private float pitch = 10f;
    /**
     * NaN means no turn is running; step and the sway test use Float.isNaN because NaN never
     * equals itself.
     */
    private float targetYaw = Float.NaN;
    private int dragX, dragY;
    private boolean dragging;
    /** Time the model last came to rest — drives the idle sway. */
    private long idleSince = System.currentTimeMillis();

    /**
     * Created lazily in paintComponent and replaced together with image, so both always share the
     * same pw×ph size.
     */
    private SoftRenderer renderer;
    private BufferedImage image;

    private final Timer timer;

    public PlayerView() {
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        MouseAdapter m = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                dragging = true;
                // Pressing cancels any pending turnTo, so the spring never fights a drag.
                targetYaw = Float.NaN;
                dragX = e.getX();
                dragY = e.getY();
            }

            @Override public void mouseDragged(MouseEvent e) {
                // Ten pixels of horizontal drag turn the model nine degrees; yaw is left
                // unwrapped, and step compensates with wrap.
                yaw += (e.getX() - dragX) * 0.9f;
                // Half a degree per pixel, clamped to −35..45: pitch 40 plus a 20 px drag gives
                // 50, which is clamped to 45.
                pitch = Math.max(-35f, Math.min(45f, pitch + (e.getY() - dragY) * 0.5f));
                dragX = e.getX();
                dragY = e.getY();
                repaint();
            }

            @Override public void mouseReleased(MouseEvent e) {
                dragging = false;
                // Restarting the idle clock makes the sway begin at sin(0) = 0, so the model does
                // not jump on release.
                idleSince = System.currentTimeMillis();
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);

        // Roughly 30 ticks a second, all on the event thread, which also runs the mouse handlers
        // and painting.
        timer = new Timer(33, e -> {
            if (!isShowing()) return;   // off-screen pages don't animate
            step();
            repaint();
        });
    }

    // The timer runs only while in a window, so a discarded view is not kept alive by it.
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

    public void setSkin(SoftRenderer.Texture skin, boolean slim) {
        this.skin = skin;
        this.slim = slim;
        repaint();
    }

    public void setCape(SoftRenderer.Texture cape) {
        this.cape = cape;
        repaint();
    }

    public void setItems(List<CosmeticCatalog.Item> items) {
        // Copies the list, so later changes by the caller do not alter what is drawn.
        this.items = new ArrayList<>(items);
        repaint();
    }

    /** Spring the model to face a compass angle. */
    public void turnTo(float yawDeg) {
        targetYaw = yawDeg;
    }

    private void step() {
        if (dragging) return;
        if (!Float.isNaN(targetYaw)) {
            // The wrapped gap takes the short way round: target 170 from yaw −170 gives 340, which
            // wraps to −20.
            float diff = wrap(targetYaw - yaw);
            if (Math.abs(diff) < 0.5f) {
                yaw = targetYaw;
                targetYaw = Float.NaN;
                idleSince = System.currentTimeMillis();
            } else {
                // Each tick closes 18% of the remaining gap, for example 90 becomes 73.8, until
                // the gap is under half a degree and snaps.
                yaw += diff * 0.18f;
            }
        }
    }

    private static float wrap(float deg) {
        // Java's % keeps the dividend's sign, so −190 stays −190 here and becomes 170 below; the
        // result lies in [−180, 180).
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0 || skin == null) {
            return;
        }
        // Render at the monitor's backing scale: supersample at low scale,
        // a single pass on HiDPI (scale 1.75 and up).
        double ds = Math.max(1.0, ((Graphics2D) graphics).getTransform().getScaleX());
        // A component 300 px wide at scale 1.5 renders 450 pixels.
        int pw = (int) Math.round(w * ds);
        int ph = (int) Math.round(h * ds);
        if (renderer == null || renderer.width() != pw || renderer.height() != ph) {
            renderer = new SoftRenderer(pw, ph, ds >= 1.75 ? 1 : SUPERSAMPLE);
            image = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
        }
        // A slow, living sway while left alone.
        float idle = (System.currentTimeMillis() - idleSince) / 1000f;
        // Sway happens only at rest: ±4 degrees, one cycle about 10.5 seconds (2π/0.6).
        float sway = dragging || !Float.isNaN(targetYaw)
                ? 0f : (float) Math.sin(idle * 0.6f) * 4f;

        renderer.clear();
        PlayerPreview.frame(renderer, yaw + sway, pitch, 1f);
        PlayerPreview.draw(renderer, skin, slim, cape, items, dev.pridefen.shared.cosmetic.Anim.clock());
        // resolve writes directly into the image's int array, which works because image is
        // TYPE_INT_ARGB at the renderer's size.
        renderer.resolve(((DataBufferInt) image.getRaster().getDataBuffer()).getData());

        Graphics2D g = (Graphics2D) graphics.create();
        // The pw×ph image is drawn into w×h user space, which the device transform maps back to
        // pw×ph pixels.
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
    }
}
