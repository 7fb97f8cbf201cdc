/*
 * Modal device-code login dialog. login() builds the dialog, starts a daemon worker thread, then
 * blocks in setVisible until the dialog is disposed, and returns whatever result was left. The
 * worker requests a device code and posts the verification text and code to the event thread. It
 * then waits for the login to finish, and on success stores the account and disposes the dialog.
 * Closing the dialog by any route sets cancelled and interrupts the worker, so a later success or
 * error is dropped.
 */
package dev.pridefen.launcher.ui;

import dev.pridefen.launcher.auth.Account;
import dev.pridefen.launcher.auth.MicrosoftAuth;
import dev.pridefen.launcher.ui.components.RoundPanel;
import dev.pridefen.launcher.ui.components.VButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Device-code Microsoft login, with a button that opens the browser for you. */
public final class LoginDialog extends JDialog {

    private final JLabel info = Theme.label("Contacting Microsoft...", Theme.TEXT_DIM, 13.5f, Font.PLAIN);
    private final JLabel code = Theme.label("· · · · · · · ·", Theme.ACCENT_LIGHT, 30f, Font.BOLD);
    private final JLabel waiting = Theme.label(" ", Theme.TEXT_MUTED, 12f, Font.PLAIN);
    private final VButton open = new VButton("Log in with Browser", "external", VButton.Style.PRIMARY);

    /**
     * volatile because the close listener writes it on the event thread and the worker reads it in
     * its catch block.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in login before the thread starts and before the dialog is shown, so the close
     * listener finds it whenever the dialog can be closed.
     */
    private Thread worker;
    /**
     * Written on the event thread just before dispose, so it is set by the time setVisible returns
     * in login.
     */
    private Account result;
    private MicrosoftAuth.DeviceCode device;

    private LoginDialog(JFrame owner) {
        super(owner, "Microsoft Login", true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            // Also fires after the success path's dispose; result is already stored by then, so
            // setting cancelled has no effect on it.
            @Override public void windowClosed(WindowEvent e) {
                cancelled = true;
                if (worker != null) worker.interrupt();
            }
        });
        getRootPane().putClientProperty("JRootPane.titleBarBackground", Theme.SURFACE);

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(Theme.padding(24, 28));
        p.setBackground(Theme.SURFACE);

        JLabel title = Theme.label("Log in with Microsoft", Theme.TEXT, 18f, Font.BOLD);
        title.setIcon(Theme.icon("microsoft", 18, Theme.ACCENT_LIGHT));
        title.setIconTextGap(10);

        RoundPanel codeBox = new RoundPanel(new FlowLayout(FlowLayout.CENTER, 0, 0), Theme.BG, 16)
                .border(Theme.alpha(Theme.ACCENT, 120));
        codeBox.setBorder(Theme.padding(14, 26));
        // Replaces the theme font with a monospaced one so the code characters line up evenly.
        code.setFont(new Font(Font.MONOSPACED, Font.BOLD, 30));
        codeBox.add(code);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        buttons.setOpaque(false);
        // Stays disabled until a device code arrives, because openBrowser needs one.
        open.setEnabled(false);
        open.addActionListener(e -> openBrowser());
        VButton cancel = new VButton("Cancel", null, VButton.Style.SECONDARY);
        cancel.addActionListener(e -> dispose());
        buttons.add(open);
        buttons.add(cancel);

        for (Component c : new Component[]{title, info, codeBox, waiting, buttons}) {
            ((JComponent) c).setAlignmentX(CENTER_ALIGNMENT);
        }
        p.add(title);
        p.add(Box.createVerticalStrut(12));
        p.add(info);
        p.add(Box.createVerticalStrut(16));
        p.add(codeBox);
        p.add(Box.createVerticalStrut(10));
        p.add(waiting);
        p.add(Box.createVerticalStrut(18));
        p.add(buttons);

        setContentPane(new JPanel(new BorderLayout()));
        getContentPane().add(p);
        fit();
        setResizable(false);
        setLocationRelativeTo(owner);
    }

    /** Runs the full login and returns the resulting account, or null if cancelled/failed. */
    public static Account login(JFrame owner) {
        LoginDialog d = new LoginDialog(owner);
        Thread t = new Thread(d::run, "pridefen-ms-login");
        // Daemon, so a worker still waiting on the login does not keep the JVM alive after the
        // launcher exits.
        t.setDaemon(true);
        d.worker = t;
        t.start();
        // A modal setVisible blocks here but keeps dispatching events, so the worker's invokeLater
        // updates still run during the wait.
        d.setVisible(true);
        return d.result;
    }

    private void run() {
        try {
            MicrosoftAuth.DeviceCode dc = MicrosoftAuth.startDeviceLogin();
            this.device = dc;
            SwingUtilities.invokeLater(() -> {
                info.setText("<html><center>Click the button below, or open <b>" + dc.verificationUri()
                        + "</b><br>and enter this code:</center></html>");
                code.setText(dc.userCode());
                waiting.setText("Waiting for you to log in...");
                open.setEnabled(true);
                // The longer texts need more room than the first message was packed to.
                fit();
            });
            // Blocks until the login completes or fails; a failure or an interrupt from closing
            // lands in the catch.
            Account a = MicrosoftAuth.finishDeviceLogin(dc);
            SwingUtilities.invokeLater(() -> {
                // Checked on the event thread, so a login that finishes after the user closed the
                // dialog is discarded.
                if (cancelled) return;
                result = a;
                dispose();
            });
        } catch (Exception e) {
            // A cancelled login shows no error, whatever the exception was.
            if (cancelled) return;
            SwingUtilities.invokeLater(() -> {
                // The message is escaped for the HTML label, and a null message becomes "Unknown
                // error".
                info.setText("<html><center>" + escape(e.getMessage()) + "</center></html>");
                info.setForeground(Theme.ERROR);
                code.setText("—");
                waiting.setText(" ");
                open.setEnabled(false);
            });
        }
    }

    /** Packs to the content; the dialog is at least 500 px wide, so changing the message later doesn't cramp it. */
    private void fit() {
        pack();
        // E.g. a packed width of 420 becomes 500, while 560 stays 560; the packed height is kept.
        setSize(Math.max(500, getWidth()), getHeight());
    }

    private void openBrowser() {
        // Nothing can be opened before the device code has arrived.
        if (device == null) return;
        // put the code on the clipboard too, in case the site asks for it manually
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(device.userCode()), null);
        waiting.setText("Browser opened. The code is also copied, in case Microsoft asks for it.");
        try {
            // directUri is opened only when Desktop is supported. A browse failure is ignored, and
            // the clipboard copy and the message set above remain.
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI.create(device.directUri()));
        } catch (Exception ignored) { }
    }

    private static String escape(String s) {
        return s == null ? "Unknown error" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
