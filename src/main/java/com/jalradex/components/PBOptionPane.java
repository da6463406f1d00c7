/*
 * Builds and shows small modal Swing dialogs that wait for the user to press a button and then
 * return the chosen text: a warning-style choice among option buttons, a list of mode config
 * names, and a text prompt for a name. Each static method creates a dialog and places a
 * PBOptionPane panel in it. Each button's action stores the chosen text in that panel's value and
 * then disposes the dialog. Because the dialog is modal, setVisible(true) returns only after the
 * dialog closes, so the method can then read the panel's value. FocusableButton gives the buttons
 * solid colors while they hold focus and lets Enter click the focused button.
 */
package com.jalradex.components;

import com.formdev.flatlaf.icons.FlatOptionPaneWarningIcon;
import com.jalradex.BaseFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class PBOptionPane extends JPanel {
    /**
     * Carries the result out of the dialog. If the window is closed without pressing a button, it
     * keeps whatever was set before showing, which is null unless the caller set a default.
     */
    private String mValue = null;

    /**
     * The optional icon is docked at the west edge and aligned to the top, so content added later
     * sits beside it; passing null gives a panel with no icon.
     */
    private PBOptionPane(Icon icon) {
        setLayout(new MigLayout("fill"));
        setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon, JLabel.CENTER);
            iconLabel.setVerticalAlignment(JLabel.TOP);
            add(iconLabel, "growx, west");
        }
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Returns the clicked button's label, which is the option upper-cased, so "yes" comes back as
     * "YES". Returns defaultOption unchanged if the window is closed, and null when there are no
     * options.
     */
    public static String showOptionDialog(Component parent, String msg, String title, String defaultOption, String[] options) {
        if (options == null || options.length == 0) return null;

        JDialog dialog = getInputDialog(title);

        // Two columns, so the buttons sit two per row below the message, which spans both columns.
        JPanel body = new JPanel(new MigLayout("fill, wrap 2"));
        PBOptionPane optionPane = new PBOptionPane(new FlatOptionPaneWarningIcon());
        optionPane.setValue(defaultOption);
        optionPane.add(body, "push, grow");

        // The message is shown in a read-only, centered text field rather than a label.
        JTextField textField = new JTextField(msg);
        textField.setEditable(false);
        textField.setHorizontalAlignment(JTextField.CENTER);
        textField.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        body.add(textField, "span, grow, dock center, wrap");

        FocusableButton defaultButton = null;
        // Each button is 1.1 times its preferred height, and all buttons share one size group, so
        // they all get the same size.
        String buttonConstraints = "h pref * 1.1, sg buttons";
        for (int i = 0; i < options.length; i++) {
            String option = options[i];
            FocusableButton optionButton = new FocusableButton(option.toUpperCase(), UIManager.getColor("Button.default.background"), Color.white);
            optionButton.addActionListener((e) -> {
                optionPane.setValue(optionButton.getText());
                dialog.dispose();
            });
            body.add(optionButton, buttonConstraints);

            // The button matching defaultOption becomes the default. If none matches, the last
            // button does, so defaultButton is never null after the loop because options is
            // non-empty.
            if (option.equals(defaultOption) ||
                    (i == options.length - 1 && defaultButton == null)) {    // set last option button by default.
                defaultButton = optionButton;
            }
        }

        dialog.getContentPane().add(optionPane);
        dialog.pack();

        // Registering it as the root pane's default button lets Enter trigger it, and giving it
        // focus also shows its focus colors.
        dialog.getRootPane().setDefaultButton(defaultButton);
        defaultButton.requestFocusInWindow();
        dialog.setLocationRelativeTo(parent);
        // Blocks here until a button disposes the dialog or the window is closed, because the
        // dialog is modal.
        dialog.setVisible(true);

        return optionPane.getValue();
    }

    /**
     * Lists initialValue first, then every other name from modeConfigs in iteration order. Returns
     * the clicked name as written, not upper-cased, or null if the window is closed without a
     * choice.
     */
    public static String showModeConfigSelection(Component parent, Collection<String> modeConfigs, String initialValue) {
        JDialog dialog = getInputDialog("Select Mode Config");

        JPanel body = new JPanel(new MigLayout("fill, wrap"));
        // Scrolls vertically only, so a long list stays inside the dialog while the width follows
        // the widest button, with a minimum of 200.
        JScrollPane bodyScrollPane = new JScrollPane(body, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        bodyScrollPane.setBorder(BorderFactory.createEmptyBorder());

        PBOptionPane optionPane = new PBOptionPane(null);
        optionPane.add(bodyScrollPane, "push, grow, wmin 200");

        // The trailing ! fixes each button at 1.2 times its preferred height; growx and the shared
        // size group give all buttons one width.
        String buttonConstraints = "push, growx, h pref * 1.2!, sg buttons";
        // The initial value always gets a button, even when modeConfigs does not contain it.
        FocusableButton firstButton = new FocusableButton(initialValue);
        firstButton.addActionListener((e) -> {
            optionPane.setValue(firstButton.getText());
            dialog.dispose();
        });
        body.add(firstButton, buttonConstraints);

        for (String option : modeConfigs) {
            // Skips the initial value so it is not listed twice; a name repeated in the collection
            // still gets one button for each occurrence.
            if (option.equals(initialValue)) {
                continue;
            }
            FocusableButton focusableButton = new FocusableButton(option);
            focusableButton.addActionListener((e) -> {
                optionPane.setValue(focusableButton.getText());
                dialog.dispose();
            });
            body.add(focusableButton, buttonConstraints);
        }

        dialog.getContentPane().add(optionPane);
        dialog.pack();

        dialog.getRootPane().setDefaultButton(firstButton);
        firstButton.requestFocusInWindow();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);

        return optionPane.getValue();
    }

    /**
     * Asks for a line of text. Returns the field's text when OK is pressed, or null on CANCEL or
     * when the window is closed.
     */
    public static String showDbNameDialog(Component parent, String message, final String initialValue) {
        // Built here instead of through getInputDialog, so the title is fixed and the minimum size
        // is 250 by 165 rather than derived from the title width.
        JDialog dialog = new JDialog();
        dialog.setModal(true);

        dialog.setTitle("Download");
        dialog.setResizable(false);
        dialog.setFont(BaseFrame.ROBOTO_BLACK);
        Dimension pDimension = new Dimension(250, 165);
        dialog.setMinimumSize(pDimension);

        JPanel body = new JPanel(new MigLayout("fill, ins 6"));
        PBOptionPane optionPane = new PBOptionPane(null);
        optionPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        optionPane.add(body, "push, grow, gap 0");

        JLabel messageLabel = new JLabel(message);
        messageLabel.setVerticalAlignment(JLabel.TOP);
        Font dialogFont = new Font(Font.SANS_SERIF, Font.PLAIN, 14);
        messageLabel.setFont(dialogFont);
        body.add(messageLabel, "dock north, pushx, grow, wrap, gap 5");

        JTextField textField = new JTextField(initialValue);

        textField.setFont(dialogFont);
        textField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // Places the caret after the initial text with nothing selected, so typing adds to
                // the suggested name instead of replacing it.
                textField.select(initialValue.length(), initialValue.length());
            }

            @Override
            public void focusLost(FocusEvent e) {

            }
        });
        body.add(textField, "pushx, grow, wrap, gapy 4, gap 0");

        FocusableButton okOption;

        FocusableButton cancelOption = new FocusableButton("CANCEL");
        cancelOption.addActionListener((e) -> {
            dialog.dispose();
        });

        // empty spacer row above the buttons
        body.add(new JLabel(""), "pushx, gap 0, wrap");
        // split 2 keeps CANCEL and OK together in one cell at the right; wmax pref stops grow from
        // stretching them wider than their text.
        body.add(cancelOption, "sg buttons, align right, grow, wmax pref, split 2");

        okOption = new FocusableButton("OK");
        okOption.addActionListener((e) -> {
            optionPane.setValue(textField.getText());
            dialog.dispose();
        });
        okOption.setForeground(Color.white);
        body.add(okOption, "sg buttons, align right, grow, wmax pref");

        dialog.getContentPane().add(optionPane);
        dialog.pack();

        // OK is the default button, so pressing Enter in the text field, which has no action
        // listener of its own, submits the entry; focus starts in the field.
        dialog.getRootPane().setDefaultButton(okOption);
        textField.requestFocusInWindow();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);

        return optionPane.getValue();
    }

    /**
     * Shared setup for the first two dialogs: modal, not resizable, and at least 50 pixels wider
     * than the title text. A title measuring 150 pixels gives a minimum size of 200 by 100.
     */
    private static JDialog getInputDialog(String title) {
        JDialog dialog = new JDialog();
        dialog.setModal(true);

        dialog.setTitle(title);
        dialog.setResizable(false);
        dialog.setFont(BaseFrame.ROBOTO_BLACK);
        int titleWidth = SwingUtilities.computeStringWidth(dialog.getFontMetrics(dialog.getFont()), title) + 50;
        dialog.setMinimumSize(new Dimension(titleWidth, 100));
        return dialog;
    }

    /**
     * A button that switches to solid colors while it holds focus and clicks itself when Enter is
     * pressed.
     */
    static class FocusableButton extends JButton {
        private Color mFocusBgColor = Color.lightGray;
        private Color mFocusFgColor = Color.black;

        public FocusableButton(String text) {
            this(text, null, null);
        }

        /**
         * Null colors keep the defaults, a light gray background with black text.
         */
        public FocusableButton(String text, Color focusBgColor, Color focusFgColor) {
            super(text);

            setFocusPainted(false);
            setForeground(Color.black);
            setFont(BaseFrame.ROBOTO_BLACK);

            if (focusBgColor != null) {
                mFocusBgColor = focusBgColor;
            }

            if (focusFgColor != null) {
                mFocusFgColor = focusFgColor;
            }

            addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                    // Opaque must be set for the background color to be painted.
                    setOpaque(true);
                    setBackground(mFocusBgColor);
                    setForeground(mFocusFgColor);
                }

                @Override
                public void focusLost(FocusEvent e) {
                    // Null colors fall back to inherited ones rather than to the black set in the
                    // constructor.
                    setBackground(null);
                    setForeground(null);
                    setOpaque(false);
                }
            });

            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Tabbing to a button and pressing Enter picks that button.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        doClick();
                    }
                }
            });
        }
    }
}
