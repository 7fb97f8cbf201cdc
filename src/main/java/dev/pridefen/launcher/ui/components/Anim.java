package dev.pridefen.launcher.ui.components;

import javax.swing.JComponent;
import javax.swing.Timer;

/** Tiny linear tween that animates a {@code 0..1} value toward a target at a fixed step. */
public final class Anim {
    private final JComponent owner;
    private final float speed;
    private final Timer timer;
    private float value;
    private float target;

    public Anim(JComponent owner) {
        this(owner, 0.14f);
    }

    /** {@code speed}: fixed amount the value moves toward the target on each 15 ms tick. */
    public Anim(JComponent owner, float speed) {
        this.owner = owner;
        this.speed = speed;
        this.timer = new Timer(15, e -> step());
    }

    /**
     * Starts the timer only when there is distance to cover; a target equal to the current value
     * leaves it idle, and retargeting mid-run just redirects the running timer.
     */
    public void to(float t) {
        target = t;
        if (!timer.isRunning() && value != target) timer.start();
    }

    /**
     * Jumps without animating and stops any tween in progress.
     */
    public void set(float v) {
        target = value = v;
        timer.stop();
        owner.repaint();
    }

    public float get() {
        return value;
    }

    private void step() {
        float d = target - value;
        // Snaps once within one step so the value lands exactly on the target instead of
        // oscillating around it; e.g. speed 0.14 from 0 to 1 takes 8 ticks, the last being 0.98 to
        // 1.
        if (Math.abs(d) <= speed) {
            value = target;
            timer.stop();
        } else {
            value += Math.signum(d) * speed;
        }
        owner.repaint();
    }
}
