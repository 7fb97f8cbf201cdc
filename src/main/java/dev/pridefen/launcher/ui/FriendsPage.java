/*
 * Builds the launcher's friends screen as a Swing panel that mirrors the social state held by the
 * LauncherSocial singleton. The constructor registers refresh as a listener, and each refresh
 * rebuilds the left list of requests, online and offline friends, sent requests and blocked
 * players, then updates the chat card for the selected friend. The fields selected, active,
 * shownChat and shownMessages are the shared state. Selected drives row highlighting and the chat
 * card, active decides whether that chat is reported as open, and the other two let updateChat
 * skip redrawing an unchanged conversation. User actions call into LauncherSocial, and the page
 * only changes what it shows when refresh runs again.
 */
package dev.pridefen.launcher.ui;

import dev.pridefen.launcher.social.LauncherSocial;
import dev.pridefen.launcher.social.SkinService;
import dev.pridefen.launcher.ui.components.Avatar;
import dev.pridefen.launcher.ui.components.Backdrop;
import dev.pridefen.launcher.ui.components.ListPanel;
import dev.pridefen.launcher.ui.components.Pill;
import dev.pridefen.launcher.ui.components.RoundPanel;
import dev.pridefen.launcher.ui.components.VButton;
import dev.pridefen.shared.cosmetic.Outfit;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Launcher friends page: the friend/request/blocked list on the left and a
 * chat with the selected friend on the right. Updates come through
 * {@link LauncherSocial}.
 */
public final class FriendsPage extends Backdrop {

    /**
     * Outer card switcher: "content" holds the list and chat side by side, and "locked" holds the
     * LockedCard shown while LauncherSocial reports itself locked.
     */
    private final CardLayout cards = new CardLayout();
    private final JPanel body = new JPanel(cards);
    private final LockedCard locked;

    /**
     * Connection pill in the header; refresh replaces its text and icon from social.status() and
     * hides it while locked.
     */
    private final Pill status = new Pill("", "wifi-off", Theme.TEXT_DIM);
    private final JTextField addField = field("Minecraft name");
    /**
     * A single space rather than an empty string keeps the label at one line of height, so the
     * list below does not shift when a notice appears or clears.
     */
    private final JLabel notice = Theme.label(" ", Theme.WARN, 12.5f, Font.PLAIN);
    private final ListPanel list = new ListPanel();

    /**
     * Inner card switcher for the right pane: "chat" when a current friend is selected, "empty"
     * for the placeholder.
     */
    private final CardLayout chatCards = new CardLayout();
    private final JPanel chatBody = new JPanel(chatCards);
    private final Avatar chatAvatar = new Avatar(40, true);
    private final JLabel chatName = Theme.label("", Theme.TEXT, 16f, Font.BOLD);
    private final JLabel chatStatus = Theme.label("", Theme.TEXT_DIM, 12.5f, Font.PLAIN);
    private final ListPanel messages = new ListPanel();
    /**
     * Kept as a field so updateChat can reach its scroll bar and jump to the newest message after
     * rebuilding the bubbles.
     */
    private final JScrollPane messageScroll = new JScrollPane(messages);
    private final JTextField input = field("Write a message...");
    private final VButton send = new VButton("", "send", VButton.Style.PRIMARY);
    // Per-chat notification toggle shown in the chat header; a muted friend
    // can still message you.
    private final VButton muteChat = VButton.icon("bell",
            "Mute notifications from this friend (they can still message you)");
    private final VButton unmuteChat = VButton.icon("bell-off",
            "Notifications are off for this chat. Click to turn them back on");

    /**
     * UUID string of the friend whose chat is shown, or null; only a click on a FRIEND row sets
     * it, through select.
     */
    private String selected;
    /**
     * Whether the Friends tab is currently shown, as passed to setActive; select and setActive
     * only report the selection as the open chat while this is true.
     */
    private boolean active;
    /**
     * Line count and friend UUID last drawn into messages. updateChat returns early when both
     * match the current conversation, and -1 matches no real list size.
     */
    private int shownMessages = -1;
    private String shownChat;

    /**
     * Builds the header and both cards, then registers refresh and calls it once so the page shows
     * the current state at once rather than after the first change.
     */
    public FriendsPage(LauncherFrame frame) {
        super(new BorderLayout(0, 18), false);
        setBorder(Theme.padding(28, 36, 22, 36));

        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        JPanel titles = new JPanel();
        titles.setOpaque(false);
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        titles.add(Theme.label("Friends", Theme.TEXT, 30f, Font.BOLD));
        titles.add(Box.createVerticalStrut(4));
        titles.add(Theme.label("The same friends as in game (press O there). See who is online and chat before you join.", Theme.TEXT_DIM, 13.5f,
                Font.PLAIN));
        head.add(titles, BorderLayout.CENTER);
        // A GridBagLayout with one child centres the pill vertically in the header's east slot
        // instead of stretching it to the header's height.
        JPanel pw = new JPanel(new GridBagLayout());
        pw.setOpaque(false);
        pw.add(status);
        head.add(pw, BorderLayout.EAST);
        add(head, BorderLayout.NORTH);

        locked = new LockedCard(frame, "Friends");
        body.setOpaque(false);
        body.add(content(), "content");
        body.add(locked, "locked");
        add(body, BorderLayout.CENTER);

        LauncherSocial.get().addListener(this::refresh);
        refresh();
    }

    /**
     * Assembles the unlocked card: a fixed-width left column with the name field and list, and a
     * rounded chat pane that fills the rest.
     */
    private JComponent content() {
        JPanel content = new JPanel(new BorderLayout(18, 0));
        content.setOpaque(false);

        // Left: request field, notice and the friend/request list.
        JPanel left = new JPanel(new BorderLayout(0, 10));
        left.setOpaque(false);
        // Only the 360-pixel width matters here; BorderLayout stretches a WEST child to the
        // available height, so the 0 height is not used.
        left.setPreferredSize(new Dimension(360, 0));
        JPanel addRow = new JPanel(new BorderLayout(8, 0));
        addRow.setOpaque(false);
        addRow.add(addField, BorderLayout.CENTER);
        VButton addButton = new VButton("Add", "plus", VButton.Style.PRIMARY);
        addButton.addActionListener(e -> addFriend());
        // Pressing Enter in the field and clicking Add both run addFriend, so both paths go
        // through the same name check.
        addField.addActionListener(e -> addFriend());
        // Same field doubles as the block target.
        VButton blockButton = VButton.icon("ban", "Block this player");
        blockButton.addActionListener(e -> blockByName());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.setOpaque(false);
        buttons.add(addButton);
        buttons.add(blockButton);
        addRow.add(buttons, BorderLayout.EAST);
        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        // BoxLayout lines children up by alignmentX; giving both 0 keeps the row and the notice
        // flush with the left edge.
        addRow.setAlignmentX(0f);
        notice.setAlignmentX(0f);
        top.add(addRow);
        top.add(Box.createVerticalStrut(6));
        top.add(notice);
        left.add(top, BorderLayout.NORTH);
        left.add(scroll(list), BorderLayout.CENTER);
        content.add(left, BorderLayout.WEST);

        // Right: chat panel.
        RoundPanel chat = new RoundPanel(new BorderLayout(), Theme.alpha(Theme.SURFACE, 205), 20)
                .border(Theme.alpha(Theme.ACCENT_LIGHT, 26));
        chat.setBorder(Theme.padding(16, 18));
        chatBody.setOpaque(false);
        chatBody.add(chatPanel(), "chat");
        chatBody.add(emptyChat(), "empty");
        chat.add(chatBody, BorderLayout.CENTER);
        content.add(chat, BorderLayout.CENTER);

        return content;
    }

    /**
     * Builds the conversation view once. Its avatar, labels, message list and input are fields
     * that updateChat later fills for whichever friend is selected.
     */
    private JComponent chatPanel() {
        JPanel p = new JPanel(new BorderLayout(0, 12));
        p.setOpaque(false);
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setOpaque(false);
        header.add(chatAvatar, BorderLayout.WEST);
        JPanel names = new JPanel();
        names.setOpaque(false);
        names.setLayout(new BoxLayout(names, BoxLayout.Y_AXIS));
        names.add(chatName);
        names.add(Box.createVerticalStrut(2));
        names.add(chatStatus);
        header.add(names, BorderLayout.CENTER);

        // Mute or unmute this friend's notifications only.
        JPanel headerActions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        headerActions.setOpaque(false);
        headerActions.add(muteChat);
        headerActions.add(unmuteChat);
        // These handlers only call setChatMuted. Which of the two buttons is visible is decided in
        // updateChat from isChatMuted when refresh next runs.
        muteChat.addActionListener(e -> {
            if (selected != null) {
                LauncherSocial.get().setChatMuted(selected, true);
            }
        });
        unmuteChat.addActionListener(e -> {
            if (selected != null) {
                LauncherSocial.get().setChatMuted(selected, false);
            }
        });
        JPanel actionsWrap = new JPanel(new GridBagLayout());
        actionsWrap.setOpaque(false);
        actionsWrap.add(headerActions);
        header.add(actionsWrap, BorderLayout.EAST);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.alpha(Theme.ACCENT_LIGHT, 22)),
                Theme.padding(0, 0, 12, 0)));
        p.add(header, BorderLayout.NORTH);

        messages.setBorder(Theme.padding(4, 2, 4, 8));
        messageScroll.setOpaque(false);
        messageScroll.getViewport().setOpaque(false);
        messageScroll.setBorder(BorderFactory.createEmptyBorder());
        // Scrolls 24 pixels per wheel notch or arrow step, matching the friend list's scroll pane.
        messageScroll.getVerticalScrollBar().setUnitIncrement(24);
        p.add(messageScroll, BorderLayout.CENTER);

        JPanel inputRow = new JPanel(new BorderLayout(8, 0));
        inputRow.setOpaque(false);
        inputRow.add(input, BorderLayout.CENTER);
        inputRow.add(send, BorderLayout.EAST);
        input.addActionListener(e -> sendMessage());
        send.addActionListener(e -> sendMessage());
        send.setToolTipText("Send");
        p.add(inputRow, BorderLayout.SOUTH);
        return p;
    }

    /**
     * Placeholder card shown when nothing is selected or the selected UUID is no longer among the
     * friends.
     */
    private static JComponent emptyChat() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        JPanel col = new JPanel();
        col.setOpaque(false);
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
        JLabel icon = new JLabel(Theme.icon("message", 34, Theme.TEXT_MUTED));
        JLabel title = Theme.label("No chat selected", Theme.TEXT, 16f, Font.BOLD);
        JLabel hint = Theme.label("Pick a friend on the left to send them a message.", Theme.TEXT_DIM, 13f,
                Font.PLAIN);
        for (JComponent c : new JComponent[]{icon, title, hint}) {
            // An alignment of 0.5 centres each item on the column's axis in the vertical
            // BoxLayout.
            c.setAlignmentX(0.5f);
        }
        col.add(icon);
        col.add(Box.createVerticalStrut(10));
        col.add(title);
        col.add(Box.createVerticalStrut(4));
        col.add(hint);
        p.add(col);
        return p;
    }

    /**
     * Records whether the tab is shown and tells LauncherSocial which chat is open. While active
     * it reports the selected UUID, otherwise null, so a hidden tab never reports an open
     * conversation.
     */
    public void setActive(boolean active) {
        this.active = active;
        // While the Friends tab is active, the selected chat is reported as the
        // open conversation.
        LauncherSocial.get().setOpenChat(active ? selected : null);
    }

    /**
     * Re-reads all state from LauncherSocial. The selection is checked before rebuildList, so a
     * stale friend is never highlighted, and updateChat runs last so it sees the cleaned
     * selection.
     */
    public void refresh() {
        LauncherSocial social = LauncherSocial.get();
        if (social.locked()) {
            locked.refresh("Friends");
            cards.show(body, "locked");
            status.setVisible(false);
            // Clearing the selection while locked means that after unlocking, updateChat starts on
            // the empty card.
            selected = null;
            return;
        }
        cards.show(body, "content");
        status.setVisible(true);
        // ONLINE shows "Online as" plus the account name, and CONNECTING shows a neutral
        // "Connecting...". Every other status falls to default. A null or blank detail gives plain
        // "Offline", and a detail such as "timeout" gives "Offline - timeout".
        switch (social.status()) {
            case ONLINE -> {
                status.setText("Online as " + social.account().name);
                status.setStyle("check", Theme.OK);
            }
            case CONNECTING -> {
                status.setText("Connecting...");
                status.setStyle("refresh", Theme.TEXT_DIM);
            }
            default -> {
                String detail = social.statusDetail();
                status.setText(detail == null || detail.isBlank() ? "Offline" : "Offline - " + detail);
                status.setStyle("wifi-off", Theme.WARN);
            }
        }
        String err = social.recentError();
        // An empty recentError sets the blank placeholder. A notice written by addFriend or
        // blockByName therefore only lasts until the next refresh.
        notice.setText(err.isEmpty() ? " " : err);
        // Drops the selection when the selected friend is no longer in the friend list, for
        // example after removing or blocking them, and closes their chat so new messages count
        // as unread. updateChat then shows the empty card.
        if (selected != null && social.friendByUuid(selected) == null) {
            selected = null;
            social.setOpenChat(null);
        }
        rebuildList(social);
        updateChat(social);
    }

    /**
     * Clears and refills the whole list on each call, in a fixed order: requests, online, offline,
     * sent requests, blocked. A section with no entries gets no heading. For example, 5 friends
     * with 2 online produce "ONLINE · 2" and "OFFLINE · 3".
     */
    private void rebuildList(LauncherSocial social) {
        list.removeAll();
        List<LauncherSocial.Friend> friends = social.friends();
        if (!social.incoming().isEmpty()) {
            section("REQUESTS  ·  " + social.incoming().size());
            for (LauncherSocial.Friend f : social.incoming()) {
                row(f, Kind.INCOMING);
            }
        }
        // Counted once and used for both headers. Each friend is either online or not, so
        // friends.size() minus online is the offline count.
        long online = friends.stream().filter(LauncherSocial.Friend::online).count();
        if (online > 0) {
            section("ONLINE  ·  " + online);
            for (LauncherSocial.Friend f : friends) {
                if (f.online()) {
                    row(f, Kind.FRIEND);
                }
            }
        }
        if (friends.size() > online) {
            section("OFFLINE  ·  " + (friends.size() - online));
            for (LauncherSocial.Friend f : friends) {
                if (!f.online()) {
                    row(f, Kind.FRIEND);
                }
            }
        }
        if (!social.outgoing().isEmpty()) {
            section("SENT REQUESTS");
            for (LauncherSocial.Friend f : social.outgoing()) {
                row(f, Kind.OUTGOING);
            }
        }
        if (!social.blocked().isEmpty()) {
            section("BLOCKED  ·  " + social.blocked().size());
            for (LauncherSocial.Blocked b : social.blocked()) {
                // Blocked entries only carry a UUID and name. Wrapping them in an offline Friend
                // with empty status text and Outfit.EMPTY lets row() draw them like any other
                // entry.
                row(new LauncherSocial.Friend(b.uuid(), b.name(), false, "", null,
                        Outfit.EMPTY), Kind.BLOCKED);
            }
        }
        // The hint appears only when all four collections are empty; a single request or block is
        // enough to suppress it.
        if (friends.isEmpty() && social.incoming().isEmpty() && social.outgoing().isEmpty()
                && social.blocked().isEmpty()) {
            JLabel empty = Theme.label("<html>No friends yet. Add someone by their Minecraft name above;<br>they need to have played with Pridefen once.</html>", Theme.TEXT_DIM,
                    13f, Font.PLAIN);
            empty.setBorder(Theme.padding(14, 4, 0, 0));
            empty.setAlignmentX(0f);
            list.add(empty);
        }
        list.revalidate();
        list.repaint();
    }

    /**
     * Headings get 2 pixels of top padding when the list is still empty and 14 otherwise. The
     * first section therefore sits close to the top, while later ones are spaced from the rows
     * above.
     */
    private void section(String title) {
        JLabel l = Theme.label(title, Theme.TEXT_MUTED, 11f, Font.BOLD);
        l.setBorder(Theme.padding(list.getComponentCount() == 0 ? 2 : 14, 4, 6, 0));
        l.setAlignmentX(0f);
        list.add(l);
    }

    /**
     * Builds one list entry. Kind decides the subtitle, its colour and the action buttons, and
     * only FRIEND rows can be highlighted as selected or clicked to open a chat.
     */
    private void row(LauncherSocial.Friend f, Kind kind) {
        LauncherSocial social = LauncherSocial.get();
        boolean isSelected = kind == Kind.FRIEND && f.uuid().equals(selected);
        RoundPanel row = new RoundPanel(new BorderLayout(12, 0),
                isSelected ? Theme.alpha(Theme.ACCENT, 55) : Theme.alpha(Theme.SURFACE, 205), 16)
                .border(isSelected ? Theme.alpha(Theme.ACCENT_LIGHT, 120)
                        : Theme.alpha(Theme.ACCENT_LIGHT, 20));
        // A hover colour is registered only for unselected rows; the selected row keeps its accent
        // fill and border.
        if (!isSelected) {
            row.hover(Theme.SURFACE_HOVER);
        }
        row.setBorder(Theme.padding(9, 10, 9, 10));

        Avatar avatar = new Avatar(34, true);
        // The name's letter is set before the image load is started, and the image is keyed by the
        // friend's UUID.
        avatar.setLetter(f.name());
        avatar.load("https://mc-heads.net/avatar/" + f.uuid() + "/64");
        JPanel aw = new JPanel(new BorderLayout());
        aw.setOpaque(false);
        aw.add(avatar, BorderLayout.CENTER);
        row.add(aw, BorderLayout.WEST);

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.add(Theme.label(f.name(), Theme.TEXT, 13.5f, Font.BOLD));
        String sub = switch (kind) {
            case FRIEND -> f.statusText();
            case INCOMING -> "Friend request";
            case OUTGOING -> "Request sent";
            case BLOCKED -> "Blocked";
        };
        // Green marks online friends and the error colour marks blocked players. Everything else,
        // including offline friends and both request kinds, uses the muted colour.
        Color subColor = kind == Kind.FRIEND && f.online() ? Theme.OK
                : kind == Kind.BLOCKED ? Theme.ERROR : Theme.TEXT_MUTED;
        text.add(Theme.label(sub, subColor, 12f, Font.PLAIN));
        row.add(text, BorderLayout.CENTER);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        actions.setOpaque(false);
        switch (kind) {
            case FRIEND -> {
                // An unread count of zero adds no pill. Otherwise the pill is grey for a muted
                // chat and accent coloured for an unmuted one.
                int unread = social.unread(f.uuid());
                boolean chatMuted = social.isChatMuted(f.uuid());
                if (unread > 0) {
                    actions.add(new Pill(String.valueOf(unread), "message",
                            chatMuted ? Theme.TEXT_MUTED : Theme.ACCENT_LIGHT));
                }
                if (chatMuted) {
                    // Badge showing that this chat's notifications are off.
                    JLabel off = new JLabel(Theme.icon("bell-off", 15, Theme.TEXT_MUTED));
                    off.setToolTipText("Notifications are off for this chat");
                    actions.add(off);
                }
                VButton remove = VButton.icon("trash", "Remove friend");
                remove.addActionListener(e -> {
                    // Removing and blocking from a friend row both ask for confirmation first. The
                    // buttons on request rows below act immediately.
                    int ok = JOptionPane.showConfirmDialog(this,
                            "Remove " + f.name() + " from your friends?",
                            "Remove Friend", JOptionPane.YES_NO_OPTION);
                    if (ok == JOptionPane.YES_OPTION) {
                        social.removeFriend(f.uuid());
                    }
                });
                VButton block = VButton.icon("ban", "Block");
                block.addActionListener(e -> {
                    int ok = JOptionPane.showConfirmDialog(this,
                            "Block " + f.name()
                                    + "?\n\nThey will be removed from your friends and can't "
                                    + "message, invite or add you anymore. Their chat is hidden in game.",
                            "Block Player", JOptionPane.YES_NO_OPTION);
                    if (ok == JOptionPane.YES_OPTION) {
                        social.block(f.name(), f.uuid());
                    }
                });
                actions.add(remove);
                actions.add(block);
            }
            case INCOMING -> {
                VButton accept = new VButton("Accept", "check", VButton.Style.PRIMARY);
                accept.addActionListener(e -> social.acceptFriend(f.uuid()));
                VButton decline = VButton.icon("close", "Decline");
                decline.addActionListener(e -> social.declineFriend(f.uuid()));
                VButton block = VButton.icon("ban", "Block");
                // Blocking from a request row already has both the name and the UUID, unlike
                // blockByName, which has to look the UUID up first.
                block.addActionListener(e -> social.block(f.name(), f.uuid()));
                actions.add(accept);
                actions.add(decline);
                actions.add(block);
            }
            case OUTGOING -> {
                VButton cancel = VButton.icon("close", "Cancel request");
                // Cancelling a sent request uses declineFriend with the target's UUID, the same
                // call that declines an incoming one.
                cancel.addActionListener(e -> social.declineFriend(f.uuid()));
                actions.add(cancel);
            }
            case BLOCKED -> {
                VButton unblock = new VButton("Unblock", "undo", VButton.Style.SECONDARY);
                unblock.addActionListener(e -> social.unblock(f.uuid()));
                actions.add(unblock);
            }
        }
        JPanel actionsWrap = new JPanel(new GridBagLayout());
        actionsWrap.setOpaque(false);
        actionsWrap.add(actions);
        row.add(actionsWrap, BorderLayout.EAST);

        if (kind == Kind.FRIEND) {
            row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // onClick only walks the components present at this moment, so it must run after all
            // children are added. Children that are AbstractButton instances are skipped, so their
            // clicks do not also select the row.
            onClick(row, () -> select(f.uuid()));
        }

        row.setAlignmentX(0f);
        // Caps the height at the preferred height while leaving the width unbounded, so a layout
        // that honours maximum sizes can widen the row but not make it taller.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        list.add(row);
        list.add(Box.createVerticalStrut(6));
    }

    /**
     * Clearing shownChat forces updateChat to redraw the messages and reload the header avatar,
     * even when the new chat has as many lines as the old one. refresh then rebuilds the list so
     * the highlight moves to the clicked row.
     */
    private void select(String uuid) {
        selected = uuid;
        shownChat = null; // re-render the conversation for the new selection
        // While the tab is active, the selected chat becomes the open conversation.
        LauncherSocial.get().setOpenChat(active ? uuid : null);
        refresh();
        input.requestFocusInWindow();
    }

    /**
     * Show the selected chat and its messages; the list is only rebuilt when
     * the chat or its message count changed.
     */
    private void updateChat(LauncherSocial social) {
        // When the selection is null or no longer a friend, the empty card is shown. Clearing
        // shownChat makes a later reselection redraw everything.
        LauncherSocial.Friend f = selected == null ? null : social.friendByUuid(selected);
        if (f == null) {
            chatCards.show(chatBody, "empty");
            shownChat = null;
            return;
        }
        chatCards.show(chatBody, "chat");
        chatName.setText(f.name());
        boolean chatMuted = social.isChatMuted(f.uuid());
        chatStatus.setText(f.statusText() + (chatMuted ? "  ·  notifications off" : ""));
        chatStatus.setForeground(f.online() ? Theme.OK : Theme.TEXT_MUTED);
        // Show mute when notifications are on, unmute when off.
        muteChat.setVisible(!chatMuted);
        unmuteChat.setVisible(chatMuted);
        // The avatar is reloaded only when the shown chat changes, so repeated refreshes of the
        // same chat do not start new image loads.
        if (!f.uuid().equals(shownChat)) {
            chatAvatar.setLetter(f.name());
            chatAvatar.load("https://mc-heads.net/avatar/" + f.uuid() + "/64");
        }
        // Sending needs the friend online and a connection; muted accounts can't send.
        boolean muted = social.isMuted();
        // Status must be exactly ONLINE. An online friend during CONNECTING therefore still gets a
        // disabled input, with the offline wording. The placeholder checks muted first, so a muted
        // account sees the mute message even when the friend is offline.
        boolean canSend = f.online() && social.status() == LauncherSocial.Status.ONLINE && !muted;
        input.setEnabled(canSend);
        send.setEnabled(canSend);
        input.putClientProperty("JTextField.placeholderText", muted
                ? "You are muted for " + social.mutedTimeLeft() + " because of bad language"
                : canSend ? "Message " + f.name() + "..."
                        : f.name() + " is offline - messages only reach online friends");
        List<LauncherSocial.ChatLine> lines = social.conversation(f.uuid());
        // The same friend with the same line count is treated as unchanged, so the existing
        // bubbles and scroll position stay as they are.
        if (f.uuid().equals(shownChat) && lines.size() == shownMessages) {
            return;
        }
        shownChat = f.uuid();
        shownMessages = lines.size();
        messages.removeAll();
        if (lines.isEmpty()) {
            JLabel hint = Theme.label("Say hi to " + f.name()
                    + "! Messages are not stored, only delivered live.", Theme.TEXT_MUTED, 12.5f, Font.PLAIN);
            hint.setAlignmentX(0f);
            messages.add(hint);
        }
        for (LauncherSocial.ChatLine line : lines) {
            messages.add(bubble(line));
        }
        messages.revalidate();
        messages.repaint();
        // Deferred to a later event so the scroll bar's maximum reflects the layout queued by
        // revalidate before jumping to the bottom.
        SwingUtilities.invokeLater(() -> {
            JScrollBar bar = messageScroll.getVerticalScrollBar();
            bar.setValue(bar.getMaximum());
        });
    }

    /**
     * Wraps one chat line in a rounded bubble. Own lines get the dark accent fill and white text
     * on the right, and the friend's lines get the surface colour on the left.
     */
    private static JComponent bubble(LauncherSocial.ChatLine line) {
        JTextArea t = new JTextArea(line.text());
        t.setEditable(false);
        t.setLineWrap(true);
        t.setWrapStyleWord(true);
        t.setOpaque(false);
        t.setBorder(null);
        t.setFont(Theme.font(13.5f, Font.PLAIN));
        t.setForeground(line.mine() ? Color.WHITE : Theme.TEXT);
        // The width is the text's pixel width plus 6, kept between 20 and 340. A 100-pixel line
        // gives 106, while a 500-pixel line gives 340 and wraps. Setting that width with a huge
        // height first makes the area's preferred height the wrapped height at that width.
        int textW = t.getFontMetrics(t.getFont()).stringWidth(line.text()) + 6;
        int w = Math.max(20, Math.min(textW, 340));
        t.setSize(new Dimension(w, Short.MAX_VALUE));
        t.setPreferredSize(new Dimension(w, t.getPreferredSize().height));

        RoundPanel b = new RoundPanel(new BorderLayout(),
                line.mine() ? Theme.ACCENT_DARK : Theme.alpha(Theme.SURFACE_2, 235), 16);
        b.setBorder(Theme.padding(8, 12));
        b.add(t, BorderLayout.CENTER);

        JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        row.setBorder(Theme.padding(3, 0, 3, 0));
        row.add(b, line.mine() ? BorderLayout.EAST : BorderLayout.WEST);
        row.setAlignmentX(0f);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        return row;
    }

    /**
     * The trimmed name must be 1 to 16 letters, digits or underscores. "Steve_1" passes, while "a
     * b" or a 17-character name only shows a notice. A valid name clears the field and reports the
     * request as sent.
     */
    private void addFriend() {
        String name = addField.getText().trim();
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            notice.setText("Enter a Minecraft name (letters, numbers and _).");
            return;
        }
        LauncherSocial.get().addFriend(name);
        addField.setText("");
        notice.setText("Request sent to " + name + ".");
    }

    /** Block the player whose Minecraft name is in the add field. */
    private void blockByName() {
        // Uses the same name rule as addFriend. Nothing is blocked until the confirmation dialog
        // returns YES.
        String name = addField.getText().trim();
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            notice.setText("Enter the Minecraft name of the player you want to block.");
            return;
        }
        int ok = JOptionPane.showConfirmDialog(this,
                "Block " + name + "?\n\nThey can't add, message or invite you, and their chat is hidden in game.",
                "Block Player", JOptionPane.YES_NO_OPTION);
        if (ok != JOptionPane.YES_OPTION) {
            return;
        }
        addField.setText("");
        notice.setText("Blocking " + name + "...");
        // The name-to-UUID lookup runs on a daemon thread, so the event thread is not held up and
        // the thread cannot keep the JVM running. The block call and the final notice are posted
        // back to the event thread.
        Thread t = new Thread(() -> {
            String uuid = SkinService.uuidOf(name);
            SwingUtilities.invokeLater(() -> {
                LauncherSocial.get().block(name, uuid);
                notice.setText("Blocked " + name + ".");
            });
        }, "pridefen-block");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Returns without effect when nothing is selected or the text is blank. Longer text is cut to
     * its first 256 characters, so a 300-character message sends 256. The input is cleared only
     * after a send.
     */
    private void sendMessage() {
        if (selected == null) {
            return;
        }
        String text = input.getText();
        if (text.isBlank()) {
            return;
        }
        LauncherSocial.get().sendMessage(selected, text.length() > 256
                ? text.substring(0, 256) : text);
        input.setText("");
    }

    /**
     * The client properties ask for placeholder text and rounded corners, and their effect depends
     * on the installed look and feel. The 200-pixel preferred width is only a starting size, since
     * both uses place the field in a BorderLayout centre that stretches it.
     */
    private static JTextField field(String placeholder) {
        JTextField f = new JTextField();
        f.putClientProperty("JTextField.placeholderText", placeholder);
        f.putClientProperty("JComponent.roundRect", true);
        f.setFont(Theme.font(13.5f, Font.PLAIN));
        f.setPreferredSize(new Dimension(200, 38));
        return f;
    }

    private static JScrollPane scroll(JComponent view) {
        JScrollPane sp = new JScrollPane(view);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.getVerticalScrollBar().setUnitIncrement(24);
        return sp;
    }

    /** Attach a click action to a container and all its non-button descendant containers. */
    private static void onClick(Container root, Runnable action) {
        // Reacts on mousePressed, so the action fires as soon as the button goes down. One adapter
        // instance is shared by the root and every nested panel the recursion reaches, so a press
        // on the avatar or labels triggers it too.
        MouseAdapter m = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                action.run();
            }
        };
        root.addMouseListener(m);
        for (Component c : root.getComponents()) {
            if (!(c instanceof AbstractButton) && c instanceof Container inner) {
                onClick(inner, action);
            }
        }
    }

    /**
     * Row categories used by row() to pick the subtitle, colour and buttons; FRIEND is the only
     * selectable one.
     */
    private enum Kind {
        FRIEND, INCOMING, OUTGOING, BLOCKED
    }
}
