package dev.pridefen.launcher.game;

/** Progress sink for long-running install work. */
public interface Progress {
    /**
     * fraction is the share of work done so far, in the range 0..1.
     */
    void status(String message, double fraction);

    void log(String message);
}
