/*
 * Runs Downloader and Http against an HttpServer on a loopback port, started before each test and
 * stopped after it. The handler counts every request. It answers 500 while failuresLeft is
 * positive or for /missing, and otherwise 200 with BODY, so a test can arrange failures and then
 * read how many attempts were made. The tests cover when a file needs fetching, retries, skipping
 * present files, and cleanup after a failed or mismatched download.
 */
package dev.pridefen.launcher.net;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import dev.pridefen.launcher.game.Progress;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Stubs;

class DownloaderTest {

    private static final byte[] BODY = "library bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * Discards status and log output for run calls that need a Progress.
     */
    private static final Progress QUIET = new Progress() {
        public void status(String message, double fraction) {}
        public void log(String message) {}
    };

    @TempDir
    Path dir;
    private HttpServer server;
    /** Requests each path failed with a 500 before it is served. */
    private final AtomicInteger failuresLeft = new AtomicInteger();
    private final AtomicInteger requests = new AtomicInteger();

    @BeforeAll
    static void stubs() throws Exception {
        Stubs.start(); // makes the trust store the launcher's HTTP client is given
    }

    @BeforeEach
    void serve() throws IOException {
        // Port 0 lets the system pick a free port, and url reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            // The counter keeps going below zero once the arranged failures are used up, and only
            // a positive value fails a request.
            boolean fail = failuresLeft.getAndDecrement() > 0 || ex.getRequestURI().getPath().equals("/missing");
            // -1 sends a failure with no body, and a success declares BODY's length up front.
            ex.sendResponseHeaders(fail ? 500 : 200, fail ? -1 : BODY.length);
            if (!fail) ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    void neededChecksPresenceSizeAndHashOnlyWhenAsked() throws Exception {
        // The real digest of BODY comes from a probe file, so tasks can compare against it.
        String sha1 = Http.sha1(Files.write(dir.resolve("probe"), BODY));
        // A target that does not exist is needed whatever the other fields hold.
        assertTrue(Downloader.needed(new Downloader.Task("", dir.resolve("nothing"), null, 0, false)));
        // other content is 13 bytes like BODY, so the size matches and only the hash tells the
        // files apart.
        Path f = Files.writeString(dir.resolve("a.jar"), "other content");
        assertTrue(Downloader.needed(new Downloader.Task("", f, sha1, BODY.length, true)));
        // With no hash and no size, an existing file is enough.
        assertFalse(Downloader.needed(new Downloader.Task("", f, null, 0, true)));
        // The last flag decides whether the hash is checked: true finds the mismatch, and false
        // accepts the file on presence alone.
        assertTrue(Downloader.needed(new Downloader.Task("", f, sha1, 0, true)));
        assertFalse(Downloader.needed(new Downloader.Task("", f, sha1, 0, false)));
        assertFalse(Downloader.needed(new Downloader.Task("", dir.resolve("probe"), sha1, BODY.length, true)));
    }

    @Test
    void presentFilesAreSkippedAndFailuresAreRetried() throws Exception {
        String sha1 = Http.sha1(Files.write(dir.resolve("have.jar"), BODY));
        // /have is present and skipped. /get fails twice and succeeds on its third request. The
        // third task normalizes to the same file and is not fetched again, which adds up to three
        // requests.
        failuresLeft.set(2);
        Downloader.run(List.of(
                new Downloader.Task(url("/have"), dir.resolve("have.jar"), sha1, BODY.length, true),
                new Downloader.Task(url("/get"), dir.resolve("sub/get.jar"), sha1, BODY.length, true),
                new Downloader.Task(url("/get"), dir.resolve("sub/../sub/get.jar"), sha1, BODY.length, true)),
                "Downloading", QUIET);
        assertArrayEquals(BODY, Files.readAllBytes(dir.resolve("sub/get.jar")));
        assertEquals(3, requests.get());
    }

    @Test
    void aFileThatNeverArrivesOrDoesNotMatchLeavesNothingBehind() throws Exception {
        Path target = dir.resolve("lib/x.jar");
        // /missing always fails, and the three requests show the download was tried three times
        // before the 500 was reported.
        IOException e = assertThrows(IOException.class, () -> Downloader.run(List.of(
                new Downloader.Task(url("/missing"), target, null, 0, true)), "Downloading", QUIET));
        assertTrue(e.getMessage().contains("500"));
        assertEquals(3, requests.get());
        // A hash that cannot match makes download throw, and afterwards lib holds neither the
        // target nor any leftover file.
        assertThrows(IOException.class, () -> Http.download(url("/get"), target, "0000"));
        assertFalse(Files.exists(target));
        try (var files = Files.list(target.getParent())) {
            assertEquals(0, files.count());
        }
    }
}
