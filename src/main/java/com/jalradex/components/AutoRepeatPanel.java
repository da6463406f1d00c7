/*
 * Puts an Auto Repeats check box beside a gear button that opens a modal dialog for the repeat
 * count, the delay between shots and a Calculate AVG option. Typed values reach the fields only
 * when Apply passes validation. Closing the dialog any other way leaves them unchanged. Callers
 * read the results through the getters, and isCalculateAvgEnabled also depends on
 * enableCalculateAvgOption and the carbon-based mode flag in BaseFrame.
 */
package com.jalradex.components;

import com.jalradex.BaseFrame;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.IconFactory;
import com.jalradex.utils.UiUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AutoRepeatPanel extends JPanel
{
    private static final int AUTO_REPEATS_NUM_DEFAULT = 3;
    private static final int DELAY_BETWEEN_SHOTS_DEFAULT = 3;
    
    private final JCheckBox mAutoRepeats =  new JCheckBox("Auto Repeats");
    
    private int mAutoRepeatsNumber;
    private int mDelayBetweenShots;
    /**
     * Created once and reused in every dialog. Its checked state is reset from
     * isCalculateAvgEnabled each time the dialog opens.
     */
    private PBCheckBox mCalculateAvgCheckBox;
    /**
     * Set by the caller. Without it, averaging is never reported and the check box stays disabled.
     */
    private boolean mCalculateAvgOptionEnabled;
    /**
     * The check box state at the last Apply; only Apply writes it.
     */
    private boolean mCalculateAvgSelected;

    public AutoRepeatPanel()
    {
        super(new MigLayout("fill, insets 0"));
        
        PBButton gearButton = new PBButton();
        gearButton.setContentAreaFilled(false);
        gearButton.setBorder(BorderFactory.createEmptyBorder());
        gearButton.setIcon(IconFactory.createIcon("/icons/svg/gear.svg",20, 20));
        gearButton.addActionListener( actionEvent-> configureAutoRepeats());

        add(mAutoRepeats, "split");
        add(gearButton);

        // Both values start at 3 and keep that value until Apply or setDelayBetweenShots replaces
        // them.
        mAutoRepeatsNumber = AUTO_REPEATS_NUM_DEFAULT;
        mDelayBetweenShots = DELAY_BETWEEN_SHOTS_DEFAULT;
        
        mCalculateAvgCheckBox = new PBCheckBox("Calculate AVG");
    }
    
    public boolean isAutoRepeatOn()
    {
        return mAutoRepeats.isSelected();
    }

    public void setAutoRepeatOn()
    {
        mAutoRepeats.setSelected(true);
    }

    /**
     * Stores the delay without the at-least-1 check that Apply makes.
     */
    public void setDelayBetweenShots(final int delay)
    {
        mDelayBetweenShots = delay;
    }

    public boolean isCalculateAvgEnabled()
    {
        // Averaging is reported only when the caller has enabled the option. In carbon-based mode
        // it then counts as on whatever was applied.
        return mCalculateAvgOptionEnabled && 
                (BaseFrame.isCarbonBasedMode() || mCalculateAvgSelected);
    }
    
    public int getAutoRepeatsNumber()
    {
        return mAutoRepeatsNumber;
    }
    
    public int getDelayBetweenShots()
    {
        return mDelayBetweenShots;
    }
    
    public void enableCalculateAvgOption(boolean enable)
    {
        mCalculateAvgOptionEnabled = enable;
    }
        
    private void configureAutoRepeats()
    {
        // The dialog is borrowed from DialogManager, and the call after setVisible hands it back
        // once the modal loop ends.
        final JDialog dialog = DialogManager.borrowAModalDialog();
        final JPanel  autoRepeatsPanel = new JPanel(new MigLayout("fill"));
        
        final JLabel     numberLabel =  new JLabel("Auto Repeats Number");
        final JTextField numberValue =  new JTextField();
        numberValue.setText(String.valueOf(mAutoRepeatsNumber));      
        numberValue.addKeyListener(new KeyAdapter()
       {
           @Override
           public void keyReleased(KeyEvent evt)
           {
               // Re-evaluated on each key release. The check box is enabled only when the count is
               // above 1, carbon-based mode is off and the option is enabled, so typing 1 disables
               // it.
               int value = UiUtils.validateOneOrGreater(numberValue);
               mCalculateAvgCheckBox.setEnabled(value > 1 && !BaseFrame.isCarbonBasedMode() && mCalculateAvgOptionEnabled);
           }
       });
        
        final JLabel     delayLabel =  new JLabel("Delay Between Shots");
        final JTextField delayValue =  new JTextField();
        delayValue.setText(String.valueOf(mDelayBetweenShots));      
        delayValue.addKeyListener(new KeyAdapter()
       {
           @Override
           public void keyReleased(KeyEvent evt)
           {
                UiUtils.validateOneOrGreater(delayValue);
           }
       });
        
        PBButton applyButton = new PBButton("Apply");
        applyButton.setForeground(Color.WHITE);
        applyButton.setBackground(BaseFrame.ICE_BLUE);
        applyButton.setFont(new Font("Helvetica", Font.BOLD, 10));
        applyButton.addActionListener(actionEvent ->{   
            int numberVal = UiUtils.validateOneOrGreater(numberValue);
            int delayVal = UiUtils.validateOneOrGreater(delayValue);
            // If either value is below 1, an error is shown and nothing is applied.
            if (numberVal < 1 || delayVal < 1) {
                BaseFrame.showMessageDialog("Settings contain invalid data!", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // The three fields are written together, and only after both numbers pass.
            mAutoRepeatsNumber=numberVal;
            mDelayBetweenShots=delayVal;
            mCalculateAvgSelected = mCalculateAvgCheckBox.isSelected();
            DialogManager.returnsADialog(dialog);
        });

        mCalculateAvgCheckBox.setSelected(isCalculateAvgEnabled());
        // The initial enabled state ignores the current repeat count. The count rule applies from
        // the first key release in the number field.
        mCalculateAvgCheckBox.setEnabled(BaseFrame.isCarbonBasedMode() ? false : mCalculateAvgOptionEnabled);
        
        autoRepeatsPanel.add(numberLabel);
        autoRepeatsPanel.add(numberValue, "wrap, W 50:50:50");
        autoRepeatsPanel.add(delayLabel);
        autoRepeatsPanel.add(delayValue, "wrap, W 50:50:50");
        // For other analyzers the checkbox is not shown, but isCalculateAvgEnabled() still uses
        // its applied value.
        if (BaseFrame.isLIBZ() || BaseFrame.mAnalyzerType==InstrumentInfo.NIR) {
            autoRepeatsPanel.add(mCalculateAvgCheckBox , "wrap");
        }
        
        autoRepeatsPanel.add(applyButton, "span 2, gapy 8, align right");
                
        // Because the dialog is modal, setVisible blocks until the dialog is hidden. The return to
        // DialogManager below therefore runs after the user is done.
        dialog.setModal(true);
        dialog.setTitle("Auto Repeats");        
        dialog.getContentPane().add(autoRepeatsPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(this.getRootPane());            
        dialog.setVisible(true);
        
        DialogManager.returnsADialog(dialog);            
    }
}
