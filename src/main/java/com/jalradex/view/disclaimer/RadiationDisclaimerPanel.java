/*
 * Shows a radiation warning in English and French next to a warning icon, inside a dialog borrowed
 * from DialogManager. showDisclaimer creates mDialog and adds this panel to it. The Ok button
 * disposes that dialog, so the panel only works as intended after showDisclaimer has run.
 */
package com.jalradex.view.disclaimer;

import com.jalradex.MainFrame;
import com.jalradex.components.PBButton;
import com.jalradex.utils.DialogManager;

import java.awt.Dimension;
import java.awt.Graphics;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class RadiationDisclaimerPanel extends JPanel {

	private JLabel mIconLabel;

	private JTextArea mEngDisclaimerTextField;
	private JTextArea mTargetRegionDisclaimerTextField;
	
	private JDialog mDialog;
	
	private PBButton mOkButton;

	private final String englishMsg =  "Caution x rays. This equipment produces high intensity x rays when energized. " +
			"To be used and serviced by qualified personnel only.";           
	private final String targetRegionMsg =  "Attention Rayons X. Cet équipement émet un rayonnement X de haute intensité. " +
			"II ne doit être utilisé que par du personnel qualifié.";           

	public RadiationDisclaimerPanel() {
		mIconLabel = new JLabel() {
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				// The icon is scaled to 300 by 200 at the label's origin, which matches the W 300,
				// H 200 constraint the left panel gets in the layout below.
				g.drawImage(getRadiationIcon().getImage(), 0, 0, 300, 200, null);
			}
		};

		// Both messages are read-only and wrap at word boundaries, so the long sentences fit the
		// 300-wide right column.
		mEngDisclaimerTextField = new JTextArea(englishMsg);
		mEngDisclaimerTextField.setEditable(false);
		mEngDisclaimerTextField.setLineWrap(true);
		mEngDisclaimerTextField.setWrapStyleWord(true);
		mEngDisclaimerTextField.setFont(MainFrame.ROBOTO_BLACK);
		
		mTargetRegionDisclaimerTextField = new JTextArea(targetRegionMsg);
		mTargetRegionDisclaimerTextField.setEditable(false);
		mTargetRegionDisclaimerTextField.setLineWrap(true);
		mTargetRegionDisclaimerTextField.setWrapStyleWord(true);
		mTargetRegionDisclaimerTextField.setFont(MainFrame.ROBOTO_BLACK);

		JScrollPane engScrollPane = new JScrollPane(mEngDisclaimerTextField);
		JScrollPane targetRegionScrollPane = new JScrollPane(mTargetRegionDisclaimerTextField);
		
		final JPanel leftPanel = new JPanel(new MigLayout("fill"));
		leftPanel.add(mIconLabel, "push, grow");
				
		final JPanel rightPanel = new JPanel(new MigLayout("fill"));
		rightPanel.add(engScrollPane, "push, grow, wrap");
		rightPanel.add(targetRegionScrollPane, "push, grow, wrap");
		
		mOkButton = new PBButton("Ok");
		
		// mDialog is only set by showDisclaimer, and disposing it closes the disclaimer.
		mOkButton.addActionListener(e -> {
			mDialog.dispose();
		});
		
		setLayout(new MigLayout("fill"));
		// The split constraint puts the left and right panels in the same cell row, and wrap then
		// moves the button onto its own row.
		add(leftPanel, "split, W 300, H 200");
		add(rightPanel, "grow, push, w 300, wrap");
		// The wmax pref constraint keeps the button at its preferred width even though growx is
		// set.
		add(mOkButton, "pushx, growx, wmax pref, align center");
	}

	private ImageIcon getRadiationIcon() {
		final URL imgURL = getClass().getResource("/images/ic_radiation_icon.jpg");
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		}
		return null;
	}
	
	public void showDisclaimer() {
        mDialog = DialogManager.borrowAModalDialog();
        mDialog.getContentPane().add(this);
        
        mDialog.setSize(new Dimension(600,300));
        mDialog.setTitle("Radiation Disclaimer");
        // Calling pack after setSize resizes the dialog to the layout's preferred size, so the
        // final size follows the component constraints.
        mDialog.pack();
        
        // Setting Ok as the default button lets Enter close the dialog.
        mDialog.getRootPane().setDefaultButton(mOkButton);
        mDialog.setLocationRelativeTo(MainFrame.mLayeredPane);
        
        mDialog.setVisible(true);
	}
}
