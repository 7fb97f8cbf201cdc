/*
 * Deduplicates download tasks by their normalized absolute target path, drops those whose file
 * already has the expected size and, when asked, the expected SHA-1, and fetches the rest in
 * parallel on a fixed pool of daemon threads. Each job tries Http.download a fixed number of times
 * and then bumps a shared counter that drives progress reports. The caller waits on every future
 * in submit order and rethrows the first failure it meets as an IOException.
 */
package dev.pridefen.launcher.net;

import dev.pridefen.launcher.game.Progress;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Parallel downloads with SHA-1 verification and retry: fetch everything at
 * once, skip verified files, re-fetch only what is missing or broken.
 */
public final class Downloader {

    /**
     * Fixed pool size; with more tasks than threads, the rest wait in the pool's queue.
     */
    private static final int THREADS = 12;
    /**
     * Total tries per file, not extra retries: 3 means one first try plus two more.
     */
    private static final int ATTEMPTS = 3;

    /** One file to obtain. */
    public record Task(String url, Path target, String sha1, long size, boolean verifyHash) {}

    private Downloader() {}

    /** Whether the file is missing or not as expected (so it has to be downloaded). */
    public static boolean needed(Task t) {
        try {
            // A missing path, or one that is a directory, always counts as needed.
            if (!Files.isRegularFile(t.target())) return true;
            // A size of 0 or less means the size is unknown, so the length check is skipped.
            if (t.size() > 0 && Files.size(t.target()) != t.size()) return true;
            // With hashing off or no hash known, a file that passes the checks above is accepted
            // as it is.
            if (!t.verifyHash() || t.sha1() == null || t.sha1().isEmpty()) return false;
            // Hex case is ignored, so an upper-case expected hash still matches a lower-case
            // computed one.
            return !t.sha1().equalsIgnoreCase(Http.sha1(t.target()));
        } catch (IOException e) {
            // Any I/O failure while checking counts as needing a fresh download.
            return true;
        }
    }

    /** Downloads everything, skipping files that are already present + valid. */
    public static void run(List<Task> tasks, String label, Progress progress) throws IOException {
        // Drop duplicate targets.
        Map<Path, Task> unique = new LinkedHashMap<>();
        // putIfAbsent keeps the first task per path, so "a.jar" and "./a.jar" in the same folder
        // collapse to one download.
        for (Task t : tasks) unique.putIfAbsent(t.target().toAbsolutePath().normalize(), t);

        List<Task> todo = new ArrayList<>();
        for (Task t : unique.values()) if (needed(t)) todo.add(t);
        // Returns before any progress report or thread pool is made.
        if (todo.isEmpty()) return;

        int total = todo.size();
        AtomicInteger done = new AtomicInteger();
        progress.status(label + " (0/" + total + ")", 0);
        // Daemon threads cannot keep the JVM alive if a download hangs.
        ExecutorService pool = Executors.newFixedThreadPool(THREADS, r -> {
            Thread th = new Thread(r, "pridefen-download");
            th.setDaemon(true);
            return th;
        });
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (Task t : todo) {
                futures.add(pool.submit(() -> {
                    downloadWithRetry(t);
                    // incrementAndGet gives each finished task a distinct count, but
                    // progress.status is called from pool threads and reports can arrive out of
                    // order.
                    int d = done.incrementAndGet();
                    // For example, the 3rd of 12 finished files reports 3/12 and a fraction of
                    // 0.25.
                    progress.status(label + " (" + d + "/" + total + ")", (double) d / total);
                    return null;
                }));
            }
            for (Future<?> f : futures) {
                try {
                    // Futures are awaited in submit order, so a later task's failure is only seen
                    // after every earlier task has finished.
                    f.get();
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // The worker's IOException is rethrown as it is, not wrapped.
                    if (cause instanceof IOException io) throw io;
                    throw new IOException(cause);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted", e);
                }
            }
        } finally {
            // After a failure this interrupts running downloads and drops queued ones; after
            // success every task has already finished.
            pool.shutdownNow();
        }
    }

    private static void downloadWithRetry(Task t) throws IOException {
        IOException last = null;
        for (int i = 0; i < ATTEMPTS; i++) {
            try {
                Http.download(t.url(), t.target(), t.sha1());
                return;
            } catch (IOException e) {
                last = e;
            }
        }
        // Reached only when all attempts failed; the earlier exceptions are dropped. last is
        // non-null because ATTEMPTS is above zero.
        throw last;
    }
}
