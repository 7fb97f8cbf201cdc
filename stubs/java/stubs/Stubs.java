package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web services the launcher reaches (see STANDINS.md): one HTTPS server on
 * 127.0.0.1:443 for every host name in stubs/hosts, dispatching on the Host header. Files the
 * stand-ins build are served from memory; each service adds a handler for what it computes per
 * request. Unknown paths answer 404.
 */
public final class Stubs {

    /** The stand-ins' folder (hosts, data.json). */
    public static final Path DIR = Path.of(System.getProperty("stubs.dir", "stubs"));
    /** Built at start, not committed: certificate store, runtime image, archives. */
    public static final Path CACHE = Path.of(System.getProperty("stubs.cache", "target/stubs"));
    public static final Path STORE = CACHE.resolve("stubs.p12");
    public static final String STORE_PASSWORD = "pridefen-stubs";

    /** A service's computed answers; false when it has nothing for that request. */
    public interface Handler {
        boolean handle(HttpExchange ex, String path) throws IOException;
    }

    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();
    /** Hosts a test has taken offline: they answer 503. */
    private static final java.util.Set<String> DOWN = ConcurrentHashMap.newKeySet();
    private static JsonObject data;
    private static HttpsServer server;

    private Stubs() {}

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-ins ready on 127.0.0.1:443 (relay on 3719)");
    }

    /** Starts every stand-in once per JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        Files.createDirectories(CACHE);
        data = JsonParser.parseString(Files.readString(DIR.resolve("data.json"))).getAsJsonObject();
        certificate();
        Mojang.register();
        ModLoaders.register();
        ModrinthStub.register();
        MojangProfiles.register();
        Microsoft.register();
        Relay.start();

        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(STORE.toFile())) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubs-http");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", Stubs::dispatch);
        server.start();
    }

    public static JsonObject data() {return data;}

    /** Takes a host offline (it answers 503) or back online; for a test's own call. */
    public static void down(String host, boolean down) {
        if (down) DOWN.add(host);
        else DOWN.remove(host);
    }

    /** Every host name of stubs/hosts. */
    static List<String> hostNames() throws IOException {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(DIR.resolve("hosts"))) {
            String l = line.replaceAll("#.*", "").trim();
            if (l.isEmpty()) continue;
            String[] parts = l.split("\\s+");
            for (int i = 1; i < parts.length; i++) names.add(parts[i]);
        }
        return names;
    }

    /** One self-signed key for all host names, remade whenever stubs/hosts changes. */
    private static void certificate() throws Exception {
        // A self-signed key is trusted only by a client given this store, while the real hosts
        // present certificates from a public authority that any client accepts.
        if (Files.exists(STORE)
                && Files.getLastModifiedTime(STORE).compareTo(Files.getLastModifiedTime(DIR.resolve("hosts"))) > 0) {
            return;
        }
        Files.deleteIfExists(STORE);
        StringBuilder san = new StringBuilder("SAN=");
        for (String n : hostNames()) san.append(san.length() > 4 ? "," : "").append("dns:").append(n);
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Pridefen stand-ins", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", STORE.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            if (DOWN.contains(host)) {
                send(ex, 503, new byte[0], "text/plain");
                return;
            }
            byte[] file = FILES.get(host + path);
            // Only GET is served from memory: a HEAD for a stored file finds no handler and gets
            // 404, while a real file host answers HEAD with the file's headers.
            if (file != null && ex.getRequestMethod().equals("GET")) {
                send(ex, 200, file, "application/octet-stream");
                return;
            }
            for (Handler h : HANDLERS.getOrDefault(host, List.of())) {
                if (h.handle(ex, path)) return;
            }
            send(ex, 404, "{\"error\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, new byte[0], "text/plain");
        }
    }

    static void handle(String host, Handler h) {
        HANDLERS.computeIfAbsent(host, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(h);
    }

    /** Serves the bytes at the url (a test may replace what a stand-in serves); returns the url. */
    public static String serve(String url, byte[] bytes) {
        FILES.put(url.replaceFirst("^https://", ""), bytes);
        return url;
    }

    /** The {url, sha1, size} block the launcher's downloads read. */
    static JsonObject download(String url, byte[] bytes) {
        JsonObject o = new JsonObject();
        o.addProperty("sha1", sha1(bytes));
        o.addProperty("size", bytes.length);
        o.addProperty("url", serve(url, bytes));
        return o;
    }

    static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parameters of a query string or an url-encoded form. */
    static Map<String, String> query(String raw) {
        Map<String, String> out = new java.util.HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** group:artifact:version[:classifier] -> the jar's path in a maven repository. */
    static String mavenPath(String name) {
        String[] p = name.split(":");
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2]
                + (p.length > 3 ? "-" + p[3] : "") + ".jar";
    }

    /** A jar of the given entries; a String value is stored as UTF-8 text. */
    static byte[] jar(Map<String, ?> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out)) {
            for (Map.Entry<String, ?> e : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(e.getKey()));
                jar.write(e.getValue() instanceof String s ? s.getBytes(StandardCharsets.UTF_8) : (byte[]) e.getValue());
                jar.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** The compiled bytes of a stand-in class, for the jars the stand-ins build. */
    static byte[] classBytes(Class<?> c) throws IOException {
        try (InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }
}
