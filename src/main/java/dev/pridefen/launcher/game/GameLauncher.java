/*
 * Turns an account and an instance into a running game process. launch checks its inputs,
 * refreshes an expired online session and saves it, and prepares mods for pridefen instances. It
 * then installs the game files and obtains a matching Java runtime before calling buildCommand to
 * assemble the command line. buildCommand fills a placeholder map from the account, instance and
 * installed version, adds heap and collector flags and the user's extra JVM arguments, then
 * expands the version's argument templates through addArgs and substitute. pipeOutput hands the
 * started process to a daemon thread that copies its output to the progress log and a game log
 * file, then reports the exit code.
 */
package dev.pridefen.launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pridefen.launcher.Dirs;
import dev.pridefen.launcher.LauncherMain;
import dev.pridefen.launcher.Settings;
import dev.pridefen.launcher.auth.Account;
import dev.pridefen.launcher.auth.AccountStore;
import dev.pridefen.launcher.auth.MicrosoftAuth;
import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;
import dev.pridefen.launcher.mods.ModManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Assembles and starts the game process: builds the JVM + game argument list from
 * the version metadata, substituting placeholders, then launches it and pipes
 * output. {@code x64Emulation} (from {@link GameInstaller}) makes argument rules
 * treat the host as non-ARM64.
 */
public final class GameLauncher {

    /**
     * Matches ${name} placeholders; group 1 is the name looked up in the vars map that
     * buildCommand fills.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([a-zA-Z0-9_]+)}");

    private GameLauncher() {}

    /**
     * Blocks through the session refresh, install and runtime download, then returns as soon as
     * the process has started. onExit is called later from the output thread. A missing account or
     * instance throws an IOException whose message is meant for the user.
     */
    public static Process launch(Account account, Instance inst, Progress progress, IntConsumer onExit)
            throws IOException {
        if (account == null) throw new IOException("Please add an account first.");
        if (inst == null) throw new IOException("Please create an instance first.");

        // Refresh an online session if needed.
        if (account.isOnline() && !account.tokenValid()) {
            progress.status("Refreshing Microsoft login...", -1);
            Account fresh = MicrosoftAuth.refresh(account);
            // The refreshed account replaces the stored one so later launches reuse its token, and
            // the local variable is rebound so this command uses the new token.
            AccountStore.get().put(fresh);
            account = fresh;
        }

        Files.createDirectories(inst.gameDir());
        if (inst.pridefen) ModManager.prepareForLaunch(inst, progress);

        // 1. Game files.
        GameInstaller.Installed game = GameInstaller.install(inst, progress);

        // 2. Java runtime for the installed version's requirements.
        Path java = JavaRuntimes.ensure(game.javaComponent(), game.javaMajor(),
                game.x64Emulation(), progress);

        // 3. Build command.
        progress.status("Starting Minecraft...", -1);
        // The command is built only after install and runtime resolution, because it needs the
        // installed classpath, natives directory and java path.
        List<String> cmd = buildCommand(java, game, account, inst);
        progress.log("Java: " + java);
        progress.log("Starting " + inst.name + " (" + game.versionId() + ") as "
                + account.name + (account.isOnline() ? "" : " (offline)"));
        InstanceStore.get().markPlayed(inst);

        // 4. Launch + pump output.
        Process process = new ProcessBuilder(cmd).directory(inst.gameDir().toFile())
                .redirectErrorStream(true).start();
        // Standard error was merged into standard output above, so the single reader thread
        // started here sees all of the game's output.
        pipeOutput(process, progress, onExit);
        return process;
    }

    /**
     * Result order: java executable, heap and collector flags, user extra arguments, version JVM
     * templates, main class, version game templates.
     */
    static List<String> buildCommand(Path java, GameInstaller.Installed game,
                                     Account account, Instance inst) {
        Settings settings = Settings.get();

        // Classpath entries are made absolute and joined with the platform separator, with no
        // leading separator; the same string fills the classpath placeholder.
        StringBuilder cp = new StringBuilder();
        for (Path p : game.classpath()) {
            if (cp.length() > 0) cp.append(File.pathSeparator);
            cp.append(p.toAbsolutePath());
        }

        Map<String, String> vars = new HashMap<>();
        vars.put("auth_player_name", account.name);
        vars.put("version_name", game.versionId());
        vars.put("game_directory", inst.gameDir().toAbsolutePath().toString());
        vars.put("assets_root", Dirs.assets().toAbsolutePath().toString());
        vars.put("game_assets", game.gameAssets().toAbsolutePath().toString());
        vars.put("assets_index_name", game.assetIndex());
        vars.put("auth_uuid", account.uuid);
        // Offline accounts get "0" for the access token, session and xuid and the "legacy" user
        // type; online accounts get their Minecraft access token and "msa".
        vars.put("auth_access_token", account.isOnline() ? account.mcAccessToken : "0");
        vars.put("auth_session", account.isOnline() ? "token:" + account.mcAccessToken + ":" + account.uuid : "0");
        vars.put("clientid", "");
        vars.put("auth_xuid", account.isOnline() && account.xuid != null ? account.xuid : "0");
        vars.put("user_type", account.isOnline() ? "msa" : "legacy");
        vars.put("user_properties", "{}");
        vars.put("version_type", game.versionType());
        vars.put("natives_directory", game.nativesDir().toAbsolutePath().toString());
        vars.put("launcher_name", "pridefen-launcher");
        vars.put("launcher_version", LauncherMain.VERSION);
        vars.put("classpath", cp.toString());
        vars.put("classpath_separator", File.pathSeparator);
        vars.put("library_directory", Dirs.libraries().toAbsolutePath().toString());

        List<String> cmd = new ArrayList<>();
        cmd.add(java.toAbsolutePath().toString());
        // -Xmx never goes below 1024 MB, and -Xms is half the setting clamped to 512–1024 MB. For
        // ramMb 4096 this gives -Xmx4096M -Xms1024M; for ramMb 600 it gives -Xmx1024M -Xms512M.
        cmd.add("-Xmx" + Math.max(1024, settings.ramMb) + "M");
        cmd.add("-Xms" + Math.min(1024, Math.max(512, settings.ramMb / 2)) + "M");
        // G1 is the default only when the extra arguments choose no collector of their own.
        if (!settings.extraJvmArgs.matches("(?s).*-XX:\\+Use\\w+GC\\b.*")) cmd.add("-XX:+UseG1GC");
        // Each whitespace-separated token becomes one argument; an empty setting splits into a
        // single empty token, which is skipped.
        for (String extra : settings.extraJvmArgs.trim().split("\\s+"))
            if (!extra.isEmpty()) cmd.add(extra);

        // Apply the version's argument templates, gated on the *final* (possibly
        // x64-emulating) arch.
        boolean arm64 = OsInfo.ARM64 && !game.x64Emulation();
        addArgs(game.jvmArgs(), vars, cmd, arm64);
        // JVM templates go before the main class and game templates after it, because the java
        // launcher reads options only before the class name.
        cmd.add(game.mainClass());
        addArgs(game.gameArgs(), vars, cmd, arm64);
        return cmd;
    }

    /**
     * Each template element is either a plain string, added after substitution, or an object whose
     * rules decide whether its value, a string or an array of strings, is added.
     */
    private static void addArgs(Iterable<JsonElement> args, Map<String, String> vars,
                                List<String> out, boolean arm64) {
        // No features are set, so every rule is checked against an empty feature map.
        Map<String, Boolean> features = Map.of();
        for (JsonElement e : args) {
            if (e.isJsonPrimitive()) {
                out.add(substitute(e.getAsString(), vars));
                continue;
            }
            JsonObject obj = e.getAsJsonObject();
            if (!Rules.allowed(obj.getAsJsonArray("rules"), features, arm64)) continue;
            JsonElement value = obj.get("value");
            if (value.isJsonArray()) {
                for (JsonElement v : value.getAsJsonArray()) out.add(substitute(v.getAsString(), vars));
            } else {
                out.add(substitute(value.getAsString(), vars));
            }
        }
    }

    /**
     * Unknown placeholders stay as written, and quoteReplacement keeps '$' and '\' in values such
     * as Windows paths from being read as group references. Example:
     * "-Djava.library.path=${natives_directory}" becomes the absolute natives path, while "${foo}"
     * stays "${foo}".
     */
    private static String substitute(String arg, Map<String, String> vars) {
        Matcher m = PLACEHOLDER.matcher(arg);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = vars.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group(0)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static void pipeOutput(Process process, Progress progress, IntConsumer onExit) throws IOException {
        Path logDir = Dirs.launcher().resolve("logs");
        Files.createDirectories(logDir);
        // Files.newBufferedWriter truncates by default, so game.log holds only the most recent
        // launch.
        Path logFile = logDir.resolve("game.log");
        Thread t = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8));
            try (BufferedWriter log = Files.newBufferedWriter(logFile, StandardCharsets.UTF_8)) {
                String line;
                while ((line = in.readLine()) != null) {
                    progress.log(line);
                    log.write(line);
                    log.newLine();
                }
            } catch (IOException e) {
                progress.log("Could not write the game log: " + e.getMessage());
            }
            // A log that cannot be written does not silence the game: the rest of its output still
            // reaches the console.
            try (in) {
                // Reading continues where the first loop stopped, and lines already sent to the
                // console are not repeated. Leaving this block closes the process output stream.
                for (String line; (line = in.readLine()) != null; ) progress.log(line);
            } catch (IOException ignored) {}
            int code;
            // An interrupt gives exit code -1 and restores the thread's interrupt flag.
            try { code = process.waitFor(); } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); code = -1;
            }
            onExit.accept(code);
        }, "pridefen-game-output");
        // As a daemon, the thread does not keep the launcher's JVM alive after its other threads
        // end.
        t.setDaemon(true);
        t.start();
    }
}
