/*
 * Tests GameLauncher.buildCommand and two GameInstaller helpers directly, with no window. The
 * command helper creates a vanilla instance and an Installed record with two fixed jars, main
 * class Main and JVM and game argument arrays parsed from the given JSON. Each test therefore
 * controls which placeholders and rules reach the builder. dir is static and set once in
 * @BeforeAll because Gui.dirs points the launcher's folders at it for the whole class.
 */
package dev.pridefen.launcher.game;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import dev.pridefen.launcher.Dirs;
import dev.pridefen.launcher.Gui;
import dev.pridefen.launcher.Settings;
import dev.pridefen.launcher.auth.Account;
import dev.pridefen.launcher.instance.InstanceStore;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameLauncherTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void dirs() {
        Gui.dirs(dir);
    }

    private static List<String> command(String jvm, String game, Account account) throws Exception {
        var inst = InstanceStore.get().create("T", false, "1.21.1", "vanilla");
        var installed = new GameInstaller.Installed("1.21.1", "Main", List.of(Path.of("a.jar"), Path.of("b.jar")),
                JsonParser.parseString(jvm).getAsJsonArray(), JsonParser.parseString(game).getAsJsonArray(),
                "17", Dirs.assets(), dir.resolve("natives"), "delta", 21, "release", false);
        // The java path comes first in the returned list, which is why the memory checks slice
        // from index 1.
        return GameLauncher.buildCommand(Path.of("java"), installed, account, inst);
    }

    @Test
    void placeholdersAreFilledKeptWhenUnknownAndValuesStayLiteral() throws Exception {
        Account a = Account.offline("Dollar_$1");
        List<String> cmd = command("['-cp','${classpath}']",
                "['--username','${auth_player_name}','${unknown_thing}','--token','${auth_access_token}',"
                        + "'${not valid}',{'rules':[{'action':'allow','features':{'is_demo_user':true}}],'value':'--demo'},"
                        + "{'rules':[],'value':['--type','${user_type}']}]", a);
        // The classpath value sits just before the main class, and the game arguments run from
        // after it to the end.
        int main = cmd.indexOf("Main");
        // Each jar is made absolute and the jars are joined with the platform path separator.
        assertEquals(String.join(java.io.File.pathSeparator, Path.of("a.jar").toAbsolutePath().toString(),
                Path.of("b.jar").toAbsolutePath().toString()), cmd.get(main - 1));
        // Dollar_$1 comes through unchanged, so $ in a value is not read as a group reference.
        // Unknown or malformed placeholders stay as written. The offline account gives token 0 and
        // user type legacy. --demo is dropped because is_demo_user is not set, while an empty
        // rules list allows --type.
        assertEquals(List.of("--username", "Dollar_$1", "${unknown_thing}", "--token", "0", "${not valid}",
                "--type", "legacy"), cmd.subList(main + 1, cmd.size()));
    }

    @Test
    void memoryIsClampedAndExtraArgumentsAreSplit() throws Exception {
        Settings s = Settings.get();
        // A ram setting of 512 still gives -Xmx1024M, with -Xms512M, and the extra arguments split
        // on runs of whitespace with the padding dropped.
        s.ramMb = 512;
        s.extraJvmArgs = "  -Da=1   -Db=2 ";
        List<String> cmd = command("[]", "[]", Account.offline("Steve"));
        assertEquals(List.of("-Xmx1024M", "-Xms512M", "-XX:+UseG1GC", "-Da=1", "-Db=2", "Main"), cmd.subList(1, 7));
        // At 8192 the maximum stays 8192M while the start size is 1024M.
        s.ramMb = 8192;
        s.extraJvmArgs = "";
        cmd = command("[]", "[]", Account.offline("Steve"));
        assertEquals(List.of("-Xmx8192M", "-Xms1024M", "-XX:+UseG1GC", "Main"), cmd.subList(1, 5));
        // A collector of the player's own replaces the default G1.
        s.extraJvmArgs = "-XX:+UseZGC";
        cmd = command("[]", "[]", Account.offline("Steve"));
        assertEquals(List.of("-Xmx8192M", "-Xms1024M", "-XX:+UseZGC", "Main"), cmd.subList(1, 5));
    }

    @Test
    void mavenPathsAndRepositoryUrls() {
        // mavenPath turns group:artifact:version[:classifier][@ext] into a repository path, with
        // the dots of the group becoming slashes and jar as the extension when none is given.
        assertEquals("org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-linux.zip",
                GameInstaller.mavenPath("org.lwjgl:lwjgl:3.3.1:natives-linux@zip"));
        assertEquals("net/fabricmc/fabric-loader/0.16.0/fabric-loader-0.16.0.jar",
                GameInstaller.mavenPath("net.fabricmc:fabric-loader:0.16.0"));
        // fixMavenUrl maps these old repository addresses to https hosts that end in a slash.
        assertEquals("https://maven.minecraftforge.net/", GameInstaller.fixMavenUrl("http://files.minecraftforge.net/maven"));
        assertEquals("https://maven.fabricmc.net/", GameInstaller.fixMavenUrl("http://maven.fabricmc.net/"));
    }
}
