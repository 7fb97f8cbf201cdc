/*
 * Builds the launcher's home screen as a Swing panel. It reads the selected account and instance
 * from their stores to fill the labels, the pills and the play button, and it starts the game on a
 * background thread. refresh() redraws every dynamic label, and it sets the play button and status
 * only while no game is running. launch() marks the page as running and hands a Progress to
 * GameLauncher. The progress, success, failure and exit callbacks all return to the EDT through
 * invokeLater. Game log lines from any thread go into a concurrent queue, and a 150 ms Swing timer
 * drains that queue into a bounded text area.
 */
package dev.pridefen.launcher.ui;

import dev.pridefen.launcher.Dirs;
import dev.pridefen.launcher.Settings;
import dev.pridefen.launcher.auth.Account;
import dev.pridefen.launcher.auth.AccountStore;
import dev.pridefen.launcher.game.GameLauncher;
import dev.pridefen.launcher.game.Progress;
import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.instance.InstanceStore;
import dev.pridefen.launcher.mods.ModManager;
import dev.pridefen.launcher.ui.components.Backdrop;
import dev.pridefen.launcher.ui.components.Pill;
import dev.pridefen.launcher.ui.components.PlayButton;
import dev.pridefen.launcher.ui.components.RoundPanel;
import dev.pridefen.launcher.ui.components.VButton;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;

/**
 * The home screen: the instance picker at the top, a greeting or the game
 * console in the middle, and the status with the big play button at the bottom.
 */
public final class HomePage extends Backdrop {

    /**
     * Owning window, used to open the instance menu and folders, to hide and reshow the launcher
     * around a game session, and to tell it that accounts changed.
     */
    private final LauncherFrame frame;

    private final JLabel greeting = Theme.label("", Color.WHITE, 44f, Font.BOLD);
    private final Pill modsPill = new Pill("", "mods", Theme.ACCENT_LIGHT);
    private final Pill ramPill = new Pill("", "cpu", Theme.ACCENT_LIGHT);
    private final Pill accountPill = new Pill("", "user", Theme.OK);

    /**
     * Disabled from launch until the game exits or fails, so the selected instance cannot change
     * mid-run.
     */
    private final VButton instanceButton = new VButton("", "chevron", VButton.Style.SECONDARY);
    private final Pill versionPill = new Pill("", "cube", Theme.ICE);
    private final JLabel tagline = Theme.label("", Theme.TEXT_DIM, 15f, Font.PLAIN);
    private final RoundPanel offlineBanner = new RoundPanel(new BorderLayout(12, 0),
            Theme.alpha(Theme.WARN, 26), 16);

    private final JLabel statusTitle = Theme.label("Ready to play", Theme.TEXT, 16f, Font.BOLD);
    private final JLabel statusSub = Theme.label("", Theme.TEXT_DIM, 12.5f, Font.PLAIN);
    private final PlayButton play = new PlayButton();

    // center: greeting or live log
    private final CardLayout centerCards = new CardLayout();
    /**
     * The centre card names "hero" and "console" must match the strings used in toggleConsole.
     */
    private final JPanel center = new JPanel(centerCards);
    private final VButton consoleButton = new VButton("Console", "terminal", VButton.Style.GHOST);
    private final JTextArea log = new JTextArea();
    /**
     * Filled by Progress.log from the worker or game threads. Only flushLog, on the EDT, touches
     * the text area itself.
     */
    private final ConcurrentLinkedQueue<String> pendingLog = new ConcurrentLinkedQueue<>();

    /**
     * Read and written only on the EDT, so unlike the two fields below it is not volatile.
     */
    private boolean consoleOpen;
    /**
     * Volatile because isRunning and runningInstance may be read from outside the EDT, while the
     * launch and exit paths write it.
     */
    private volatile boolean running;
    /**
     * Keeps its last value after the game exits. runningInstance() hides it by checking running.
     */
    private volatile Instance runningInstance;

    /**
     * Cap on the console text in characters. flushLog deletes the oldest characters beyond it
     * after each append.
     */
    private static final int MAX_LOG_CHARS = 400_000;

    public HomePage(LauncherFrame frame) {
        super(new BorderLayout(), true);
        this.frame = frame;
        setBorder(Theme.padding(26, 44, 30, 40));

        add(topBar(), BorderLayout.NORTH);

        center.setOpaque(false);
        center.add(hero(), "hero");
        center.add(console(), "console");
        add(center, BorderLayout.CENTER);

        add(bottom(), BorderLayout.SOUTH);

        play.onClick(this::launch);

        // Drain the log a few times per second instead of on every line.
        new Timer(150, e -> flushLog()).start();

        // Called last so every label, pill and button it updates already exists.
        refresh();
    }

    // top bar -----------------------------------------------------------

    private JPanel topBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setOpaque(false);

        instanceButton.setHorizontalTextPosition(SwingConstants.LEADING);
        instanceButton.setToolTipText("Switch instance");
        instanceButton.addActionListener(e -> frame.showInstanceMenu(instanceButton));

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        left.setOpaque(false);
        // A negative left inset cancels the FlowLayout gap so the button lines up with the page
        // edge. The pills row in hero() does the same.
        left.setBorder(Theme.padding(0, -10, 0, 0));
        left.add(instanceButton);

        // A GridBagLayout with default constraints centres the pill vertically next to the taller
        // instance button.
        JPanel pillWrap = new JPanel(new GridBagLayout());
        pillWrap.setOpaque(false);
        pillWrap.add(versionPill);
        left.add(pillWrap);
        bar.add(left, BorderLayout.WEST);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        right.setOpaque(false);
        consoleButton.addActionListener(e -> toggleConsole());

        VButton folder = new VButton("Game Folder", "folder", VButton.Style.GHOST);
        folder.setToolTipText("Open the folder of the selected instance");
        folder.addActionListener(e -> {
            // The instance is looked up at click time, so the button follows later selection
            // changes. It does nothing when none is selected.
            var inst = InstanceStore.get().selected();
            if (inst != null) frame.openFolder(inst.gameDir());
        });
        right.add(folder);
        right.add(consoleButton);
        bar.add(right, BorderLayout.EAST);
        return bar;
    }

    // hero --------------------------------------------------------------

    private JPanel hero() {
        JPanel wrap = new JPanel(new GridBagLayout());
        wrap.setOpaque(false);

        JPanel col = new JPanel();
        col.setOpaque(false);
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));

        JLabel welcome = Theme.label("W E L C O M E   B A C K", Theme.ACCENT_LIGHT, 12.5f, Font.BOLD);

        JPanel pills = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        pills.setOpaque(false);
        pills.add(accountPill);
        pills.add(modsPill);
        pills.add(ramPill);
        pills.setBorder(Theme.padding(0, -8, 0, 0));

        for (JLabel l : new JLabel[]{welcome, greeting, tagline}) l.setAlignmentX(Component.LEFT_ALIGNMENT);
        pills.setAlignmentX(Component.LEFT_ALIGNMENT);

        col.add(welcome);
        col.add(Box.createVerticalStrut(6));
        col.add(greeting);
        col.add(Box.createVerticalStrut(10));
        col.add(tagline);
        col.add(Box.createVerticalStrut(22));
        col.add(pills);

        GridBagConstraints c = new GridBagConstraints();
        // Full weights give the column all spare space, and the WEST anchor keeps it on the left
        // while centring it vertically.
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.WEST;
        wrap.add(col, c);
        return wrap;
    }

    /** The console card with a header row and the scrolling game log. */
    private JPanel console() {
        RoundPanel card = new RoundPanel(new BorderLayout(), Theme.alpha(new Color(0x07071A), 235), 18)
                .border(Theme.alpha(Theme.ACCENT_LIGHT, 40));
        card.setBorder(Theme.padding(12, 16));

        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        JLabel title = Theme.label("Console", Theme.TEXT, 14f, Font.BOLD);
        title.setIcon(Theme.icon("terminal", 16, Theme.ACCENT_LIGHT));
        title.setIconTextGap(8);
        head.add(title, BorderLayout.WEST);

        VButton logs = new VButton("Open logs", "external", VButton.Style.GHOST);
        // The logs directory is created by open() if it does not exist yet.
        logs.addActionListener(e -> open(Dirs.launcher().resolve("logs").toFile()));
        head.add(logs, BorderLayout.EAST);
        head.setBorder(Theme.padding(0, 0, 8, 0));
        card.add(head, BorderLayout.NORTH);

        log.setEditable(false);
        log.setOpaque(false);
        log.setFont(new Font("Monospaced", Font.PLAIN, 12));
        log.setForeground(Theme.TEXT_DIM);
        log.setBorder(Theme.padding(4, 4));

        JScrollPane sp = new JScrollPane(log);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setBorder(BorderFactory.createEmptyBorder());
        card.add(sp, BorderLayout.CENTER);

        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setBorder(Theme.padding(18, 0, 14, 0));
        wrap.add(card);
        return wrap;
    }

    // bottom ------------------------------------------------------------

    private JPanel bottom() {
        JPanel col = new JPanel(new BorderLayout(0, 14));
        col.setOpaque(false);

        // Only styled here. Whether the banner shows is decided in refresh, from the account's
        // online flag.
        offlineBanner.border(Theme.alpha(Theme.WARN, 70));
        offlineBanner.setBorder(Theme.padding(12, 16));
        JLabel icon = new JLabel(Theme.icon("warning", 20, Theme.WARN));
        JLabel text = Theme.label("<html><b>Offline Mode</b> &nbsp;—&nbsp; Pridefen Social "
                        + "(friends, chat, minigames, Host World) only works with an online Microsoft account.<br>"
                        + "Singleplayer and offline servers work normally.</html>",
                Theme.mix(Theme.WARN, Color.WHITE, 0.35f), 13f, Font.PLAIN);
        offlineBanner.add(icon, BorderLayout.WEST);
        offlineBanner.add(text, BorderLayout.CENTER);
        col.add(offlineBanner, BorderLayout.NORTH);

        JPanel row = new JPanel(new BorderLayout(20, 0));
        row.setOpaque(false);

        JPanel status = new JPanel();
        status.setOpaque(false);
        status.setLayout(new BoxLayout(status, BoxLayout.Y_AXIS));
        // The glue above and below centres the two status lines vertically against the play
        // button's height.
        status.add(Box.createVerticalGlue());
        status.add(statusTitle);
        status.add(Box.createVerticalStrut(4));
        status.add(statusSub);
        status.add(Box.createVerticalGlue());

        row.add(status, BorderLayout.CENTER);
        row.add(play, BorderLayout.EAST);
        col.add(row, BorderLayout.CENTER);
        return col;
    }

    // state -------------------------------------------------------------

    /** Refresh every dynamic label from the current stores. Cheap, EDT only. */
    public void refresh() {
        Account a = AccountStore.get().selected();
        greeting.setText(a == null ? "Let's get you in." : a.name);
        if (a == null) {
            accountPill.setText("No account yet");
            accountPill.setColor(Theme.TEXT_DIM);
        } else if (a.isOnline()) {
            accountPill.setText("Microsoft");
            accountPill.setColor(Theme.OK);
        } else {
            accountPill.setText("Offline");
            accountPill.setColor(Theme.WARN);
        }

        Instance inst = InstanceStore.get().selected();
        if (inst == null) {
            instanceButton.setText("No instance");
            versionPill.setVisible(false);
            tagline.setText("<html>Create an instance to start playing:<br>with Pridefen on "
                    + "Minecraft 26.3, or any Minecraft version without it.</html>");
        } else {
            // Names over 28 characters are cut to 27 plus an ellipsis, so a 30-character name
            // becomes 28 characters and the button width stays bounded.
            String name = inst.name.length() > 28 ? inst.name.substring(0, 27) + "\u2026" : inst.name;
            instanceButton.setText(name);
            versionPill.setVisible(true);
            versionPill.setText(inst.describe());
            // Instances with the pridefen flag keep the ICE colour. Others take their loader's
            // colour from InstancesPage.
            versionPill.setColor(inst.pridefen ? Theme.ICE : InstancesPage.loaderColor(inst));
            tagline.setText(inst.pridefen
                    ? "<html>The lightweight PvP client for Minecraft "
                      + "26.3.<br>Pridefen updates itself every time you press play.</html>"
                    : "<html>" + (inst.moddable()
                    ? "Minecraft " + inst.gameVersion() + " with " + inst.typeLabel() + "."
                    : "Vanilla Minecraft " + inst.gameVersion() + ".")
                    + "<br>This instance runs without Pridefen.</html>");
        }

        // The count is computed before the visibility check. The pill is hidden below whenever
        // there is no instance or it is not moddable.
        int count = ModManager.list(inst).size();
        modsPill.setText(count + (count == 1 ? " mod" : " mods"));
        // Vanilla has no mods folder, so a mod count below it would be wrong.
        modsPill.setVisible(inst != null && inst.moddable());
        // Integer division rounds down and the minimum is one: 3072 MB shows "3 GB", 1536 shows "1
        // GB" and 512 shows "1 GB".
        ramPill.setText(Math.max(1, Settings.get().ramMb / 1024) + " GB RAM");
        offlineBanner.setVisible(a != null && !a.isOnline());

        // Text and visibility changes alter preferred sizes, so the layout has to be redone.
        revalidate();

        // Skipped during a run so that refresh does not overwrite the progress or running status
        // with the idle one.
        if (!running) {
            if (a == null) {
                play.setState(PlayButton.State.DISABLED, "PLAY");
                setStatus("Add an account to play", "Click your account card in the bottom left.", null);
            } else if (inst == null) {
                play.setState(PlayButton.State.DISABLED, "PLAY");
                setStatus("No instance yet", "Open Instances in the sidebar and create one.", null);
            } else {
                play.setState(PlayButton.State.READY, "PLAY");
                setStatus("Ready to play",
                        inst.pridefen
                                ? "Pridefen, Fabric API and Minecraft are checked on every start."
                                : inst.forgeLike() && inst.lastPlayed == 0
                                ? "The first start installs " + inst.typeLabel()
                                  + ", this can take a few minutes."
                                : "Minecraft " + inst.gameVersion()
                                  + (inst.moddable() ? " and " + inst.typeLabel() + " are" : " is")
                                  + " downloaded on the first start and checked every time.",
                        null);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns null once the game has exited or failed, even though the field still holds the last
     * instance.
     */
    public Instance runningInstance() {
        return running ? runningInstance : null;
    }

    private void setStatus(String title, String sub, Color color) {
        statusTitle.setText(title);
        // A null colour falls back to the default text colour.
        statusTitle.setForeground(color != null ? color : Theme.TEXT);
        statusSub.setText(sub);
    }

    private void toggleConsole() {
        consoleOpen = !consoleOpen;
        centerCards.show(center, consoleOpen ? "console" : "hero");
        consoleButton.setText(consoleOpen ? "Hide Console" : "Console");
    }

    // launching ---------------------------------------------------------

    public void launch() {
        Account account = AccountStore.get().selected();
        Instance inst = InstanceStore.get().selected();
        // Ignores presses with no account or instance and repeated presses while a launch is
        // underway or the game is running.
        if (account == null || inst == null || running) return;

        running = true;
        runningInstance = inst;
        instanceButton.setEnabled(false);
        // Clears the previous session's output so the console shows only this launch.
        log.setText("");
        play.setState(PlayButton.State.BUSY, "PREPARING...");
        setStatus("Preparing...", "This can take a few minutes the first time.", null);

        Progress progress = new Progress() {
            @Override
            public void status(String s, double frac) {
                SwingUtilities.invokeLater(() -> {
                    play.setState(PlayButton.State.BUSY,
                            frac >= 0 ? (int) Math.round(frac * 100) + "%" : "LOADING...");
                    play.setProgress(frac);
                    setStatus(s, "This can take a few minutes the first time.", null);
                });
            }

            @Override
            public void log(String line) {
                // Only queues the line without touching Swing. The timer-driven flushLog shows it
                // within about 150 ms.
                pendingLog.add(line);
            }
        };

        Thread worker = new Thread(() -> {
            try {
                // The code after this call treats its return as the game having started. The exit
                // callback runs later and moves gameExited onto the EDT.
                GameLauncher.launch(account, inst, progress, code ->
                        SwingUtilities.invokeLater(() -> gameExited(code)));
                SwingUtilities.invokeLater(() -> {
                    play.setState(PlayButton.State.RUNNING, "RUNNING");
                    setStatus(inst.name + " is running",
                            "Have fun! The launcher comes back when you close the game.", Theme.OK);
                    // Hide the launcher while the game runs unless it should stay open.
                    if (!Settings.get().keepLauncherOpen) frame.setVisible(false);
                });
            } catch (IOException | RuntimeException e) {
                // The error also goes into the console queue, so it stays in the log after the
                // dialog closes.
                progress.log("ERROR: " + e.getMessage());
                SwingUtilities.invokeLater(() -> {
                    // running is cleared before refresh so refresh restores the idle play button.
                    // setStatus then replaces the status refresh chose with the failure message.
                    running = false;
                    instanceButton.setEnabled(true);
                    refresh();
                    setStatus("Launch failed", e.getMessage(), Theme.ERROR);
                    JOptionPane.showMessageDialog(frame, e.getMessage(), "Launch failed",
                            JOptionPane.ERROR_MESSAGE);
                    frame.accountsChanged();
                });
            }
        }, "pridefen-launch");
        // A daemon thread does not keep the JVM alive if the launcher closes during preparation.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Runs on the EDT, posted by the exit callback given to GameLauncher.launch. It brings the
     * hidden launcher back and reports how the game ended.
     */
    private void gameExited(int code) {
        running = false;
        instanceButton.setEnabled(true);
        // Whatever the exit code, the launcher should be back on screen now.
        frame.setVisible(true);
        frame.toFront();
        frame.show("home");
        frame.accountsChanged();
        if (code != 0) {
            setStatus("Minecraft crashed (exit code " + code + ")",
                    "Open the console to see what happened.", Theme.ERROR);
            // The console is opened only if it is closed, since the toggle would otherwise hide it
            // on a crash.
            if (!consoleOpen) toggleConsole();
        } else {
            setStatus("See you soon!", "Minecraft was closed. Press play to jump back in.", null);
        }
    }

    private void flushLog() {
        // Returning early on an empty queue avoids moving the caret, which would scroll the view,
        // on every quiet tick.
        if (pendingLog.isEmpty()) return;
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = pendingLog.poll()) != null) sb.append(line).append('\n');
        log.append(sb.toString());
        // Keep the document bounded so very chatty crashes don't eat the heap.
        int excess = log.getDocument().getLength() - MAX_LOG_CHARS;
        if (excess > 0) {
            try {
                log.getDocument().remove(0, excess);
            } catch (BadLocationException ignored) {
            }
        }
        // Putting the caret at the end scrolls the log to its newest output.
        log.setCaretPosition(log.getDocument().getLength());
    }

    private void open(File dir) {
        try {
            // Creates the directory if it is missing. Any failure, such as a platform without
            // Desktop support, is silently ignored.
            dir.mkdirs();
            Desktop.getDesktop().open(dir);
        } catch (Exception ignored) {
        }
    }
}
