/*
 * Asks the user how to resolve an import whose standard name already exists: keep both, skip or
 * overwrite. doDisplay shows the panel in a dialog borrowed from DialogManager, and a button press
 * records its code in mConfirmOptionCode and passes the dialog to DialogManager.returnsADialog.
 * The caller then reads that code, together with mApplySelectOptionToAll, which follows the check
 * box, to settle this conflict and possibly later ones.
 */
package com.jalradex.components;

import com.formdev.flatlaf.ui.FlatRootPaneUI;
import com.formdev.flatlaf.ui.FlatTitlePane;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.IconFactory;

import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class StandardImportConfirmPanel extends JPanel {
    public final static int SKIP = 1;
    public final static int KEEP_BOTH = 2;
    public final static int OVERWRITE = 3;

    private final String mNewStandardName;
    private final Font mDefaultFont;

    public boolean mApplySelectOptionToAll = false;
    /**
     * Stays 0 when the dialog closes without a button press, so 0 means no choice was made;
     * otherwise it holds SKIP, KEEP_BOTH or OVERWRITE.
     */
    public int mConfirmOptionCode = 0;

    private JDialog mDialog;

    public StandardImportConfirmPanel(String newStandardName) {
        this.mNewStandardName = newStandardName;
        mDefaultFont = new Font("Inter", Font.PLAIN, 14);
        setLayout(new MigLayout("fill"));
        createConfirmOptionsPanel();
    }

    private void createConfirmOptionsPanel(){
        JLabel warningTriangleIcon = new JLabel(IconFactory.createIcon("/icons/svg/blue_warning_triangle.svg", 36, 36));
        PBLabel warningLabel = new PBLabel("There is already a standard with the same name " + mNewStandardName);
        warningLabel.setFont(mDefaultFont);

        add(warningTriangleIcon, "push, grow, split");
        add(warningLabel, "push, grow, wrap");

        PBCheckBox applyAll = new PBCheckBox("Apply this option to all future conflicts.");
        applyAll.setFont(mDefaultFont.deriveFont(11.0f));
        applyAll.addActionListener(actionEvent -> mApplySelectOptionToAll = applyAll.isSelected());
        // The left gap equals the icon's preferred width, so the check box lines up under the
        // warning text rather than under the icon.
        CC componentConstaints = new CC().gapLeft(String.valueOf(warningTriangleIcon.getPreferredSize().getWidth())).growX().wrap().gapAfter("5");
        add(applyAll, componentConstaints);

        // The buttons share one row through split and appear in this order, right-aligned, each
        // one and a half times its preferred width.
        createButton(KEEP_BOTH);
        createButton(SKIP);
        createButton(OVERWRITE);
    }

    private void createButton(int type){
        JButton button = null;
        switch (type){
            case SKIP:
                button = new JButton("Skip");
                break;
            case KEEP_BOTH:
                button = new JButton("Keep Both");
                break;
            case OVERWRITE:
                button = new JButton("Overwrite");
                break;
            // Any other code leaves the button null, so nothing is added for it.
            default:
                break;
        };

        if (button != null){
            button.addActionListener(e -> {
                mConfirmOptionCode = type;
                DialogManager.returnsADialog(mDialog);
            });
            button.setFont(mDefaultFont);
            add(button, new CC().split().alignX("right").width("pref * 1.5"));
        }
    }

    public void doDisplay(){
        mDialog = DialogManager.borrowAModalDialog();
        // Swaps in a root pane UI whose title pane uses the panel's default font for the dialog
        // title.
        mDialog.getRootPane().setUI(new FlatRootPaneUI() {
            @Override
            protected FlatTitlePane createTitlePane(){
                return new FlatTitlePane(rootPane){
                    @Override
                    protected void addSubComponents() {
                        super.addSubComponents();
                        titleLabel.setFont(mDefaultFont);
                    }
                };
            }
        });
        mDialog.setTitle("Replacing of standard");
        mDialog.setContentPane(this);
        mDialog.setLocationRelativeTo(null);
        mDialog.pack();
        mDialog.setVisible(true);
        DialogManager.returnsADialog(mDialog);
    }
}
