package stubs.game;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for a mod loader (a plain stand-in, java.base only): the main class of the loader jars
 * the stand-ins serve. It prints the ids of the mods in {@code <gameDir>/mods/*.jar}, then runs
 * the game stand-in.
 */
public final class LoaderMain {

    private static final Pattern JSON_ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern TOML_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    private LoaderMain() {}

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of(".");
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        List<String> ids = new ArrayList<>();
        Path mods = gameDir.resolve("mods");
        if (Files.isDirectory(mods)) {
            try (Stream<Path> jars = Files.list(mods)) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).toList()) ids.addAll(ids(jar));
            }
        }
        Collections.sort(ids);
        System.out.println("[loader] mods: " + String.join(", ", ids));
        GameMain.main(args);
    }

    private static List<String> ids(Path jar) {
        List<String> out = new ArrayList<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (String name : new String[]{"fabric.mod.json", "quilt.mod.json", "META-INF/mods.toml",
                    "META-INF/neoforge.mods.toml"}) {
                ZipEntry e = zip.getEntry(name);
                if (e == null) continue;
                String text = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = (name.endsWith(".toml") ? TOML_ID : JSON_ID).matcher(text);
                // Only the first mod id of a jar is kept, while a mods.toml may list several mods
                // and Forge loads each one.
                if (m.find()) {
                    out.add(m.group(1));
                    break;
                }
            }
        } catch (IOException ignored) {
            // not a jar: no mod
        }
        return out;
    }
}
