package dev.pridefen.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pridefen.launcher.auth.Account;
import dev.pridefen.launcher.auth.AccountStore;
import dev.pridefen.launcher.game.VersionList;
import dev.pridefen.launcher.instance.Instance;
import dev.pridefen.launcher.ui.LauncherFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/** Drives the launcher's own windows from a test: start, find, click, answer dialogs. */
public final class Gui {

    private Gui() {}

    /** Points the launcher's folders at the given one, for tests of parts without a window. */
    public static void dirs(Path dir) {
        System.setProperty("pridefen.launcher.dir", dir.toString());
        Dirs.init();
    }

    /** Starts the launcher the way its main does, on the given data folder. */
    public static LauncherFrame start(Path dir) throws Exception {
        System.setProperty("pridefen.launcher.dir", dir.toString());
        // await polls for a showing LauncherFrame, so this works whether main shows the window
        // before it returns or later.
        LauncherMain.main(new String[0]);
        LauncherFrame frame = await(() -> {
            for (Frame f : Frame.getFrames()) if (f instanceof LauncherFrame l && l.isShowing()) return l;
            return null;
        });
        Thread.sleep(1000); // lets the window's first focus and activation events pass
        return frame;
    }

    /** Runs on the event thread and waits for the result. */
    public static <T> T edt(Callable<T> c) throws Exception {
        // On the event thread the call runs directly, because invokeAndWait would throw there.
        if (SwingUtilities.isEventDispatchThread()) return c.call();
        AtomicReference<T> out = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        // The exception is captured and rethrown on the calling thread, so a failed check fails
        // the test itself.
        SwingUtilities.invokeAndWait(() -> {
            try {
                out.set(c.call());
            } catch (Exception e) {
                err.set(e);
            }
        });
        if (err.get() != null) throw err.get();
        return out.get();
    }

    public static void run(Runnable r) throws Exception {
        // Unlike edt(), this must not be called from the event thread.
        SwingUtilities.invokeAndWait(r);
    }

    /** For actions that open a modal dialog: they run later, so the test can answer it. */
    public static void later(Runnable r) {
        // invokeAndWait would block until a modal dialog closed, but only the test thread can
        // close it.
        SwingUtilities.invokeLater(r);
    }

    /** Polls on the event thread until the value is non-null and not false (30 s at most). */
    public static <T> T await(Callable<T> c) throws Exception {
        // The check runs on the event thread every 50 ms until 30 s have passed.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            T v = edt(c);
            // Any non-null result other than Boolean.FALSE ends the wait and is returned.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && p.test(type.cast(c))) out.add(type.cast(c));
            // The search is depth-first and visits a container before its children, at every
            // nesting level.
            if (c instanceof Container k) out.addAll(all(k, type, p));
        }
        return out;
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
        List<T> l = all(root, type, p);
        // This is the first match in that depth-first order.
        return l.isEmpty() ? null : l.get(0);
    }

    /** The first component whose class has this simple name, e.g. a page's private card. */
    public static Component named(Container root, String simpleName) {
        // Anonymous classes have an empty simple name, so they cannot be found this way.
        return find(root, Component.class, c -> c.getClass().getSimpleName().equals(simpleName));
    }

    /** What the component draws, as an image. */
    public static BufferedImage snapshot(Component c) {
        // The component needs a non-zero size; BufferedImage rejects a width or height of 0.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        c.paint(img.getGraphics());
        return img;
    }

    public static boolean hasLabel(Container root, String text) {
        // Only labels that are showing count, so text on hidden pages does not match.
        return find(root, JLabel.class, l -> l.isShowing() && text.equals(l.getText())) != null;
    }

    public static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> b.isShowing() && text.equals(b.getText()));
    }

    /** Waits for a showing dialog with this title. */
    public static JDialog dialog(String title) throws Exception {
        return await(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) return d;
            return null;
        });
    }

    /** Answers an input dialog: types the text and presses OK (which may open the next dialog). */
    public static void answer(String title, String text) throws Exception {
        JDialog d = dialog(title);
        later(() -> {
            // This fills the first text field in the dialog.
            find(d, JTextField.class, f -> true).setText(text);
            button(d, "OK").doClick();
        });
    }

    /** Presses a button of a showing dialog (OK, Yes, Cancel...). */
    public static void press(String title, String buttonText) throws Exception {
        JDialog d = dialog(title);
        later(() -> button(d, buttonText).doClick());
    }

    /** Clicks the item of the open popup menu whose text starts with the given text. */
    public static void menu(String text) throws Exception {
        AbstractButton item = await(() -> {
            // Only items under the current menu selection path are searched, so the menu has to be
            // open. The match is a prefix, so "Remove Steve_1" finds a longer item text.
            for (MenuElement e : MenuSelectionManager.defaultManager().getSelectedPath())
                for (MenuElement sub : e.getSubElements())
                    if (sub instanceof AbstractButton b && b.getText().startsWith(text)) return b;
            return null;
        });
        later(item::doClick);
    }

    public static void mouse(Component c, int id, int clicks) {
        // The event is at (5, 5) inside the component, with no modifiers, using the left button.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, 5, clicks, false,
                MouseEvent.BUTTON1));
    }

    /** Adds an offline account through the account chip's menu. */
    public static void addOffline(LauncherFrame frame, String name) throws Exception {
        click(named(frame, "AccountChip"));
        menu("Add offline account");
        answer("Add Offline Account", name);
    }

    /** Opens the Microsoft login from the account chip and returns the code it shows. */
    public static String loginCode(LauncherFrame frame) throws Exception {
        click(named(frame, "AccountChip"));
        menu("Add Microsoft account");
        JDialog d = dialog("Microsoft Login");
        return await(() -> {
            // The login dialog shows the code as 8 upper-case hex characters.
            JLabel code = find(d, JLabel.class, l -> l.getText() != null && l.getText().matches("[0-9A-F]{8}"));
            return code == null ? null : code.getText();
        });
    }

    /** Signs in on the stand-in's verification page, as the user does in the browser. */
    public static String approve(String code, String player) throws Exception {
        // This posts the code and player name as a form, the way the verification page's form
        // would.
        HttpRequest req = HttpRequest.newBuilder(URI.create("https://login.live.com/oauth20_remoteconnect.srf"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("code=" + code + "&name=" + player)).build();
        return HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Adds a Microsoft account for the player through the login dialog. */
    public static void addMicrosoft(LauncherFrame frame, String player) throws Exception {
        approve(loginCode(frame), player);
        await(() -> AccountStore.get().selected() != null && player.equals(AccountStore.get().selected().name));
    }

    /** Makes the stored account's Minecraft token look expired, here and in its saved chain. */
    public static String expireToken(Account a) {
        JsonObject chain = JsonParser.parseString(a.authJson).getAsJsonObject();
        // Both the chain's expiry and mcExpiresAt are set to 0, so neither counts the token as
        // fresh. The old token is returned so a test can compare it after a refresh.
        chain.getAsJsonObject("minecraftToken").addProperty("expireTimeMs", 0);
        a.authJson = chain.toString();
        a.mcExpiresAt = 0;
        AccountStore.get().update(a);
        return a.mcAccessToken;
    }

    /** Starts the instance as its Play button does; waits until the game has exited or the launch failed. */
    public static String play(LauncherFrame frame, Instance inst) throws Exception {
        // Result labels from earlier runs are cleared so they cannot be taken as this run's
        // result.
        run(() -> all(frame, JLabel.class, l -> l.getText() != null && (l.getText().equals("See you soon!")
                || l.getText().startsWith("Minecraft crashed"))).forEach(l -> l.setText("")));
        // This runs later because launching may open a modal dialog.
        later(() -> frame.launch(inst));
        String end = await(() -> {
            JLabel l = find(frame, JLabel.class, x -> x.isShowing() && x.getText() != null
                    && (x.getText().equals("See you soon!") || x.getText().startsWith("Minecraft crashed")
                    || x.getText().equals("Launch failed")));
            return l == null ? null : l.getText();
        });
        // The failure dialog is closed so it does not block later steps.
        if (end.equals("Launch failed")) press("Launch failed", "OK");
        return console(frame);
    }

    /** Home's console text, once the pending lines have reached it. */
    public static String console(LauncherFrame frame) throws Exception {
        // A fixed pause gives console lines still in flight time to be appended.
        Thread.sleep(400);
        return edt(() -> find(frame, JTextArea.class, t -> true).getText());
    }

    /** The version ids the New Instance dialog lists. */
    public static List<String> versions(JDialog d) throws Exception {
        return edt(() -> {
            ListModel<?> m = find(d, JList.class, l -> true).getModel();
            List<String> ids = new ArrayList<>();
            // Every list entry is assumed to be a McVersion; any other type throws
            // ClassCastException.
            for (int i = 0; i < m.getSize(); i++) ids.add(((VersionList.McVersion) m.getElementAt(i)).id());
            return ids;
        });
    }

    /** Right-clicks the component, as for a context menu. */
    public static void rightClick(Component c) {
        // The press is marked as a popup trigger, with button 3 held down.
        later(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                java.awt.event.InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
    }

    /** Presses then clicks the component with the mouse (later: it may open a modal dialog). */
    public static void click(Component c) {
        later(() -> {
            // Press, release and click are sent in the order of a real click, so listeners on any
            // of the three react.
            mouse(c, MouseEvent.MOUSE_PRESSED, 1);
            mouse(c, MouseEvent.MOUSE_RELEASED, 1);
            mouse(c, MouseEvent.MOUSE_CLICKED, 1);
        });
    }
}
