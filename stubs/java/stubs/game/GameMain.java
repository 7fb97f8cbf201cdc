package stubs.game;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game itself (a plain stand-in, java.base only): the main class of every client
 * jar the stand-ins serve. It prints one line per fact it was given and exits 0.
 */
public final class GameMain {

    private GameMain() {}

    /**
     * Only prints what it was given and returns, so the process exits at once; the real game opens
     * a window and runs until the player quits.
     */
    public static void main(String[] args) {
        Map<String, String> named = new LinkedHashMap<>();
        int i = 0;
        // The oldest versions pass the player name and session first, without option names.
        if (i < args.length && !args[i].startsWith("--")) named.put("username", args[i++]);
        if (i < args.length && !args[i].startsWith("--")) named.put("session", args[i++]);
        for (; i < args.length; i++) {
            if (!args[i].startsWith("--")) continue;
            boolean flag = i + 1 >= args.length || args[i + 1].startsWith("--");
            named.put(args[i].substring(2), flag ? "true" : args[++i]);
        }
        fact("player", named.get("username"));
        fact("uuid", named.get("uuid"));
        fact("version", named.get("version"));
        fact("game directory", named.get("gameDir"));
        fact("assets root", named.get("assetsDir"));
        fact("asset index", named.get("assetIndex"));
        fact("user type", named.get("userType"));
        fact("classpath entries", String.valueOf(
                System.getProperty("java.class.path", "").split(File.pathSeparator).length));
        List<String> jvm = ProcessHandle.current().info().arguments().map(List::of).orElse(List.of());
        fact("jvm arguments", String.join(" ", jvm.stream()
                .filter(a -> a.startsWith("-X") || a.startsWith("-D")).toList()));
    }

    private static void fact(String name, String value) {
        if (value != null) System.out.println("[game] " + name + ": " + value);
    }
}
