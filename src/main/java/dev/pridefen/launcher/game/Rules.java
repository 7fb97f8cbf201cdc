/*
 * Decides whether a rules array from the version manifest permits an argument or library on this
 * machine. allowed walks the rules in order and lets the last matching rule's action win, using
 * matches to test os name, arch, os version and feature flags; the two-argument form takes the
 * ARM64 flag from OsInfo. A non-empty array with no matching rule denies.
 */
package dev.pridefen.launcher.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.regex.Pattern;

/** Mojang argument/library rule engine. */
public final class Rules {

    private Rules() {}

    public static boolean allowed(JsonArray rules, Map<String, Boolean> features) {
        return allowed(rules, features, OsInfo.ARM64);
    }

    /**
     * @param arm64 whether the installation being resolved is treated as ARM64 when matching
     *        {@code arch} rules
     */
    public static boolean allowed(JsonArray rules, Map<String, Boolean> features, boolean arm64) {
        if (rules == null || rules.isEmpty()) return true;
        // Default deny: a single allow rule for osx gives false on Windows, and a later matching
        // disallow overrides an earlier allow.
        boolean allow = false;
        for (JsonElement e : rules) {
            JsonObject rule = e.getAsJsonObject();
            if (matches(rule, features, arm64)) {
                // Any action other than "allow" counts as disallow.
                allow = "allow".equals(rule.get("action").getAsString());
            }
        }
        return allow;
    }

    private static boolean matches(JsonObject rule, Map<String, Boolean> features, boolean arm64) {
        if (rule.has("os")) {
            JsonObject os = rule.getAsJsonObject("os");
            if (os.has("name") && !os.get("name").getAsString().equals(OsInfo.mojangName())) return false;
            if (os.has("arch") && !archMatches(os.get("arch").getAsString(), arm64)) return false;
            if (os.has("version")) {
                try {
                    String v = System.getProperty("os.version", "");
                    // The rule's version is a regex searched anywhere in os.version; an invalid
                    // pattern makes the rule not match.
                    if (!Pattern.compile(os.get("version").getAsString()).matcher(v).find()) return false;
                } catch (RuntimeException ignored) {
                    return false;
                }
            }
        }
        if (rule.has("features")) {
            for (Map.Entry<String, JsonElement> f : rule.getAsJsonObject("features").entrySet()) {
                // Features absent from the map count as false, so a rule requiring a feature to be
                // false matches when the caller never set it.
                boolean have = features.getOrDefault(f.getKey(), false);
                if (have != f.getValue().getAsBoolean()) return false;
            }
        }
        return true;
    }

    private static boolean archMatches(String required, boolean arm64) {
        return switch (required) {
            // "x86" uses the detected 32-bit flag and ignores the arm64 argument; unknown arch
            // strings never match.
            case "x86" -> OsInfo.X86_32;
            case "x86_64", "amd64" -> !OsInfo.X86_32 && !arm64;
            case "arm64", "aarch64" -> arm64;
            default -> false;
        };
    }
}
