package dev.pridefen.launcher.ui.components;

import dev.pridefen.launcher.net.Http;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Small background image fetcher with an in-memory cache and callback delivery on the EDT, for
 * anything loaded from a URL that the UI shows asynchronously.
 */
public final class ImageCache {
    private static final Map<String, Image> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> FAILED = new ConcurrentHashMap<>();
    /**
     * Four daemon threads so pending image downloads never keep the JVM alive at exit.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "pridefen-images");
        t.setDaemon(true);
        return t;
    });

    private ImageCache() {
    }

    /** Loads {@code url} (if not cached) and hands the image to {@code onLoaded} on the EDT. */
    public static void load(String url, Consumer<Image> onLoaded) {
        // A cache hit is delivered synchronously on the caller's thread, not via invokeLater;
        // misses are delivered on the EDT.
        Image cached = CACHE.get(url);
        if (cached != null) {
            onLoaded.accept(cached);
            return;
        }
        // Failures are remembered for the process lifetime and never retried; callers get no
        // callback at all.
        if (FAILED.containsKey(url)) return; // don't hammer a URL that already failed
        POOL.submit(() -> {
            try {
                byte[] bytes = Http.getBytes(url);
                Image img = ImageIO.read(new ByteArrayInputStream(bytes));
                // ImageIO.read returns null for bytes it cannot decode, which is treated the same
                // as a network failure.
                if (img == null) {
                    FAILED.put(url, true);
                    return;
                }
                CACHE.put(url, img);
                SwingUtilities.invokeLater(() -> onLoaded.accept(img));
            } catch (Exception e) {
                FAILED.put(url, true);
            }
        });
    }
}
