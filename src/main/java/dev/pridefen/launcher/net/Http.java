/*
 * Wraps one shared JDK HttpClient for the rest of the launcher. Each request is built by
 * request(), which adds a 60 s timeout, the User-Agent and the caller's headers, and is sent
 * through send(), which turns an interruption into an IOException. getJson, getString and getBytes
 * chain down to one GET that throws on any non-2xx status. get, postJson, postMultipart and delete
 * return every status in a Response for the caller to check. download streams into a temporary
 * file, checks its SHA-1 and only then moves it onto the target.
 */
package dev.pridefen.launcher.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pridefen.launcher.LauncherMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

/**
 * The launcher's HTTP plumbing: JSON, text and byte fetches, form posts and verified file
 * downloads, all on one shared client that follows redirects.
 */
public final class Http {

    /**
     * Sent on every request, because request() always adds it.
     */
    private static final String USER_AGENT = "Pridefen-Launcher/" + LauncherMain.VERSION;
    /**
     * Redirect.NORMAL follows redirects except from HTTPS to HTTP. The 15 s connect timeout is
     * separate from the 60 s per-request timeout set in request().
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    /** A finished request: the status and the body as text. */
    public record Response(int status, String body) {
        /**
         * Any 2xx status counts as success, 204 included.
         */
        public boolean ok() {return status >= 200 && status < 300;}

        /**
         * Gson throws an unchecked exception here when the body is not a JSON object, for example
         * an empty body or an array.
         */
        public JsonObject json() {return JsonParser.parseString(body).getAsJsonObject();}
    }

    private Http() {}

    /** GET that fails with an IOException unless the status is 2xx. */
    public static JsonElement getJson(String url) throws IOException {
        // The result may be any JSON element. A malformed body fails with Gson's unchecked
        // JsonSyntaxException, not with an IOException.
        return JsonParser.parseString(getString(url));
    }

    public static String getString(String url) throws IOException {
        // Always decodes as UTF-8, whatever charset the response declares.
        return new String(getBytes(url), StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(String url) throws IOException {
        HttpResponse<byte[]> r = send(request(url, Map.of()).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Integer division keeps only the status class: 204 / 100 = 2 passes, while 404 / 100 = 4
        // throws. Redirects have already been followed by the client.
        if (r.statusCode() / 100 != 2) throw new IOException("HTTP " + r.statusCode() + " for " + url);
        return r.body();
    }

    public static Response get(String url, Map<String, String> headers) throws IOException {
        // Non-2xx responses come back as normal results, so callers must test ok().
        return text(request(url, headers).GET().build());
    }

    public static Response postJson(String url, JsonElement body, Map<String, String> headers)
            throws IOException {
        return text(request(url, headers).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }

    /** A multipart/form-data POST of text fields and one file. */
    public static Response postMultipart(String url, Map<String, String> fields, String fileField,
                                         String fileName, String contentType, byte[] data,
                                         Map<String, String> headers) throws IOException {
        // The random suffix makes it unlikely that the boundary appears inside a field value or
        // the file data.
        String boundary = "----pridefen" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey()
                    + "\"\r\n\r\n" + f.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.writeBytes(data);
        // The closing delimiter ends with "--", which marks the end of the multipart body.
        out.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return text(request(url, headers)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())).build());
    }

    public static Response delete(String url, Map<String, String> headers) throws IOException {
        return text(request(url, headers).DELETE().build());
    }

    /**
     * Downloads to a temporary file beside the target and moves it into place only once it is
     * complete and, when a sha1 is given, matches it; a failure leaves no partial target behind.
     */
    public static void download(String url, Path target, String sha1) throws IOException {
        // toAbsolutePath keeps getParent from returning null when the target is a bare file name.
        Path dir = target.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        // The temporary file sits in the target's own folder, so the final move stays on one file
        // system.
        Path temp = Files.createTempFile(dir, target.getFileName().toString(), ".part");
        try {
            HttpResponse<InputStream> r = send(request(url, Map.of()).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The body stream is closed even when the status check throws, which releases the
            // connection.
            try (InputStream in = r.body()) {
                if (r.statusCode() / 100 != 2) throw new IOException("HTTP " + r.statusCode() + " for " + url);
                Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            }
            // A null or empty sha1 skips verification. equalsIgnoreCase accepts an upper-case
            // expected hash against the lower-case output of sha1().
            if (sha1 != null && !sha1.isEmpty() && !sha1.equalsIgnoreCase(sha1(temp))) {
                throw new IOException("Checksum mismatch for " + url);
            }
            // An existing file at the target is replaced.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is gone and this does nothing. After a
            // failure it removes the partial download.
            Files.deleteIfExists(temp);
        }
    }

    /** Lower-case hex SHA-1 of a file. */
    public static String sha1(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536];
            // read never returns 0 for a non-empty buffer, so the loop ends at end of stream (-1).
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    /** Percent-encodes a value for a URL path segment or query parameter. */
    public static String enc(String s) {
        // URLEncoder uses form encoding, which writes a space as "+". Swapping that for "%20"
        // makes the result valid in a path as well: "a b" becomes "a%20b". A literal "+" in the
        // input is already "%2B", so it is not touched.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static HttpRequest.Builder request(String url, Map<String, String> headers) throws IOException {
        HttpRequest.Builder b;
        try {
            // URI.create and newBuilder throw IllegalArgumentException for a malformed URL or a
            // scheme other than http or https. Rewrapping it means callers only have to handle
            // IOException.
            b = HttpRequest.newBuilder(URI.create(url));
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad URL: " + url, e);
        }
        b.timeout(Duration.ofSeconds(60)).header("User-Agent", USER_AGENT);
        headers.forEach(b::header);
        return b;
    }

    private static Response text(HttpRequest req) throws IOException {
        // The body is decoded with the charset from Content-Type, or UTF-8 when there is none.
        HttpResponse<String> r = send(req, HttpResponse.BodyHandlers.ofString());
        return new Response(r.statusCode(), r.body());
    }

    private static <T> HttpResponse<T> send(HttpRequest req, HttpResponse.BodyHandler<T> handler)
            throws IOException {
        try {
            return CLIENT.send(req, handler);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }
}
