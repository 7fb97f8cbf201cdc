/*
 * Placeholder for pages that need an online account: a centered card with a lock icon, a title,
 * two explanatory lines and a button that starts the frame's addMicrosoft login. The wording is
 * chosen by refresh from the social service status at the moment it runs. Because the labels are
 * fields, refresh can be called again later with the same feature name to update the text.
 */
package dev.pridefen.launcher.ui;

import dev.pridefen.launcher.social.LauncherSocial;
import dev.pridefen.launcher.ui.components.RoundPanel;
import dev.pridefen.launcher.ui.components.VButton;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Explains what a page needs, with a button that starts the device-code login. */
final class LockedCard extends JPanel {

    private final JLabel title = Theme.label("", Theme.TEXT, 19f, Font.BOLD);
    private final JLabel line1 = Theme.label("", Theme.TEXT_DIM, 13.5f, Font.PLAIN);
    private final JLabel line2 = Theme.label("", Theme.TEXT_DIM, 13.5f, Font.PLAIN);

    LockedCard(LauncherFrame frame, String feature) {
        // A GridBagLayout with a single child and default constraints centers the card both
        // horizontally and vertically.
        super(new GridBagLayout());
        setOpaque(false);

        RoundPanel card = new RoundPanel(null, Theme.alpha(Theme.SURFACE, 225), 22)
                .border(Theme.alpha(Theme.ACCENT_LIGHT, 30));
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(Theme.padding(30, 38));

        JLabel icon = new JLabel(Theme.icon("lock", 34, Theme.ACCENT_LIGHT));
        icon.setAlignmentX(CENTER_ALIGNMENT);
        card.add(icon);
        card.add(Box.createVerticalStrut(14));
        for (JLabel l : new JLabel[]{title, line1, line2}) l.setAlignmentX(CENTER_ALIGNMENT);
        card.add(title);
        card.add(Box.createVerticalStrut(8));
        card.add(line1);
        card.add(Box.createVerticalStrut(2));
        card.add(line2);
        card.add(Box.createVerticalStrut(20));

        VButton login = new VButton("Add Microsoft account", "microsoft", VButton.Style.PRIMARY);
        login.addActionListener(e -> frame.addMicrosoft());
        login.setAlignmentX(CENTER_ALIGNMENT);
        card.add(login);

        card.setMaximumSize(new Dimension(520, Integer.MAX_VALUE));
        add(card);
        refresh(feature);
    }

    void refresh(String feature) {
        // NO_ACCOUNT gets the sign-in wording. Every other status gets the wording that the
        // current account cannot use the feature, with the name lowercased mid-sentence, e.g.
        // "Friends" becomes "friends".
        if (LauncherSocial.get().status() == LauncherSocial.Status.NO_ACCOUNT) {
            title.setText("Sign in to use " + feature);
            line1.setText(feature + " is linked to your Minecraft account.");
            line2.setText("Add a Microsoft account to get started.");
        } else {
            title.setText(feature + " needs a Microsoft account");
            line1.setText("Offline accounts can't use Pridefen " + feature.toLowerCase() + ": it is saved to your");
            line2.setText("Minecraft account and checked with Mojang. Switch to a Microsoft account.");
        }
    }
}
