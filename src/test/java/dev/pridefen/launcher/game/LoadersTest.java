/*
 * Checks Loaders' version lookups, with Stubs.start run once before any lookup, plus two parsing
 * helpers that need no network. latest picks a loader build for a game version or returns null
 * when there is none. supportedVersions lists the game versions a loader covers. For vanilla,
 * latest is null and the set is empty.
 */
package dev.pridefen.launcher.game;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Stubs;

class LoadersTest {

    @BeforeAll
    static void stubs() throws Exception {
        Stubs.start();
    }

    @Test
    void fabricLikeLoadersPreferStableFlagsThenNumericOrder() throws IOException {
        assertEquals("0.16.14", Loaders.latest("fabric", "26.3"));
        assertNull(Loaders.latest("fabric", "1.2.5"));
        assertEquals("0.27.1", Loaders.latest("quilt", "1.21.1"));
        // For 26.3 the build chosen for quilt is a beta one, while for 1.21.1 it is a plain
        // release number.
        assertEquals("0.29.0-beta.2", Loaders.latest("quilt", "26.3"));
        assertNull(Loaders.latest("vanilla", "26.3"));
        assertEquals(Set.of("26.3", "26w41a", "1.21.1"), Loaders.supportedVersions("fabric"));
    }

    @Test
    void forgePrefersRecommendedAndNeoForgeStableBuilds() throws IOException {
        // Forge ids start with the game version, and the 1.7.10 id ends with it again.
        assertEquals("1.21.1-52.0.10", Loaders.latest("forge", "1.21.1"));
        assertEquals("1.7.10-10.13.4.1614-1.7.10", Loaders.latest("forge", "1.7.10"));
        assertNull(Loaders.latest("forge", "26.3"));
        assertEquals(Set.of("1.21.1", "1.7.10"), Loaders.supportedVersions("forge"));
        // NeoForge results are bare build numbers, and for 26.3 the result carries a -beta suffix.
        assertEquals("21.1.77", Loaders.latest("neoforge", "1.21.1"));
        assertEquals("26.3.0.10-beta", Loaders.latest("neoforge", "26.3"));
        assertEquals(Set.of("1.21.1", "26.3"), Loaders.supportedVersions("neoforge"));
        assertEquals(Set.of(), Loaders.supportedVersions("vanilla"));
    }

    @Test
    void neoForgeIdsNameTheirMinecraftVersion() {
        assertEquals("1.20.4", Loaders.neoForgeMinecraft("20.4.80-beta"));
        assertEquals("1.21", Loaders.neoForgeMinecraft("21.0.5"));
        assertEquals("26.1.2", Loaders.neoForgeMinecraft("26.1.2.3"));
        assertEquals("26.2", Loaders.neoForgeMinecraft("26.2.0.0+build"));
        // Null comes back for 19.2.1, for a 26-style id of only three parts, and for non-numeric
        // input.
        assertNull(Loaders.neoForgeMinecraft("19.2.1"));
        assertNull(Loaders.neoForgeMinecraft("26.1.2"));
        assertNull(Loaders.neoForgeMinecraft("x.y.z"));
    }

    @Test
    void installerTokensAreReplacedEscapedAndQuoted() throws IOException {
        Map<String, String> t = Map.of("ROOT", "/r", "SIDE", "client");
        // replaceTokens fills {NAME} from the map. Braces escaped with a backslash stay literal,
        // and single quotes make their contents literal and are removed. An unknown token, an
        // unclosed brace or a trailing backslash throws IOException.
        assertEquals("/r/libs/client", ForgeInstaller.replaceTokens(t, "{ROOT}/libs/{SIDE}"));
        assertEquals("{ROOT}", ForgeInstaller.replaceTokens(t, "\\{ROOT\\}"));
        assertEquals("a {ROOT} b", ForgeInstaller.replaceTokens(t, "'a {ROOT} b'"));
        assertThrows(IOException.class, () -> ForgeInstaller.replaceTokens(t, "{MISSING}"));
        assertThrows(IOException.class, () -> ForgeInstaller.replaceTokens(t, "{ROOT"));
        assertThrows(IOException.class, () -> ForgeInstaller.replaceTokens(t, "bad\\"));
    }
}
