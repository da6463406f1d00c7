/*
 * Form that collects a new standard name, the calibrations to put it in, and a shared-spectra
 * flag. The constructor borrows a pooled dialog, builds a checkbox row per given model, and adds
 * itself to that dialog. Callers can preselect rows with setSelectedModel, then call isSaved to
 * show the dialog. Ok hides the dialog only when isDataValid accepts the input, which includes
 * asking the controller whether the name is taken. Either button hands the dialog back to
 * DialogManager. getStandardName, getSelectedModelsList and shareSpectra then read the entered
 * values.
 */
package com.jalradex.components;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.StringUtils;
import com.jalradex.common.CheckboxListCellRenderer;
import com.jalradex.interfaces.StandardControllerInterface;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.utils.DialogManager;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnterStandardNamePanel extends JPanel {
    private static final Logger logger = LoggerFactory.getLogger(EnterStandardNamePanel.class);

    private final JList<PBCheckBox> mCalNameList;
    private final JTextField mStandardNameTextField;
    private final Border mOriginalBorder;
    private final PBCheckBox mWithSpectra;
    private final JPanel mCalNamesContentPanel;
    private final JScrollPane mCalNamesdScrollPane;
    private boolean mSaved;
    private JDialog mDialog;
    private StandardControllerInterface mController;
    private ApplicationType mAppType;

    public EnterStandardNamePanel(Collection<ICalibrationModel> models, ApplicationType type, final StandardControllerInterface controller) {


        PBLabel standardName = new PBLabel("Standard Name:");

        // A throwaway field supplies the default text-field border, which is used later to undo
        // the failure border.
        final JTextField dummyField = new JTextField();
        mOriginalBorder = dummyField.getBorder();

        final DefaultListModel<PBCheckBox> calNameModel = new DefaultListModel<>();
        for (ICalibrationModel model : models) {
            calNameModel.addElement(new PBCheckBox(model.getName()));
        }
        mAppType = type;
        mController = controller;

        // For multiple-model application types, all checkboxes share a ButtonGroup, so checking
        // one unchecks the rest. Otherwise any number of rows can be checked.
        if (mAppType.isMultipleModelType()) {
            //Group the checkbox to have only one selection
            ButtonGroup buttonGroup = new ButtonGroup();
            for (int i = 0; i < calNameModel.size(); i++) {
                buttonGroup.add(calNameModel.get(i));
            }

        }
        mCalNameList = new JList<>(calNameModel);

        mCalNameList.setCellRenderer(new CheckboxListCellRenderer());
        mCalNameList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Cells are painted by the renderer rather than being live components, so a click is
        // mapped to a row and that row's checkbox is toggled by hand. Disabled rows are ignored.
        mCalNameList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = mCalNameList.locationToIndex(e.getPoint());
                // locationToIndex gives -1 only for an empty list; a click below the last row maps
                // to the last row.
                if (index < 0) {
                    return;
                }
                PBCheckBox item = mCalNameList.getModel().getElementAt(index);
                if (!item.isEnabled()) {
                    return;
                }
                item.setSelected(!item.isSelected());
                // The model holds the checkboxes themselves, so changing one does not notify the
                // list and a repaint is needed.
                mCalNameList.repaint();
            }
        });
        mStandardNameTextField = new JTextField();
        mStandardNameTextField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Any keystroke clears the failure border that isDataValid may have set.
                mStandardNameTextField.setBorder(mOriginalBorder);
            }
        });
        mWithSpectra = new PBCheckBox("With Shared Spectra");
        mCalNamesContentPanel = new JPanel(new MigLayout("fill"));
        mCalNamesContentPanel.add(mCalNameList);

        mCalNamesdScrollPane = new JScrollPane(mCalNamesContentPanel);
        mCalNamesdScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        mCalNamesdScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        Border etchedBorder = BorderFactory.createEtchedBorder();
        Border etchedTitledBorder = BorderFactory.createTitledBorder(etchedBorder, "Calibrations:");

        mCalNamesdScrollPane.setBorder(etchedTitledBorder);

        // Borrowed once here and handed back by whichever button closes it.
        mDialog = DialogManager.borrowAModalDialog();

        PBButton cancelButton = new PBButton("Cancel");
        cancelButton.addActionListener(e -> {
            mSaved = false;
            mDialog.setVisible(false);
            DialogManager.returnsADialog(mDialog);
        });

        PBButton okButton = new PBButton("Ok");
        okButton.addActionListener(e -> {
            if (isDataValid()) {
                mSaved = true;
                mDialog.setVisible(false);
                DialogManager.returnsADialog(mDialog);
            }
        });

        // Enter triggers Ok, so validation runs on Enter too.
        mDialog.getRootPane().setDefaultButton(okButton);
        setLayout(new MigLayout("fill"));

        add(standardName);
        add(mStandardNameTextField, "span, w 150, h 25, wrap");
        add(mCalNamesdScrollPane, "cell 0 2 2, push, grow, wmin 100, hmax 200, gapy 10, wrap");
        add(mWithSpectra, "cell 0 3, span, gapy 10, align left, wrap");
        add(cancelButton, "al right, split, span, sg buttons, hmax pref");
        add(okButton, "al right, sg buttons");

        mDialog.getContentPane().add(this);
        mDialog.setTitle("Duplicate Standard");
    }

    /**
     * Checks every row whose text equals one of the given model names and selects it in the list,
     * scrolling to it. Rows that are not named keep their state, and null changes nothing. When a
     * ButtonGroup is in place, only the last matching row stays checked.
     */
    public void setSelectedModel(Collection<ICalibrationModel> models) {
        if (models == null) {
            return;
        }
        List<String> modelNamesToSelect = models.stream()
                .map(ICalibrationModel::getName)
                .collect(Collectors.toList());


        for (int i = 0; i < mCalNameList.getModel().getSize(); i++) {
            PBCheckBox checkBox = mCalNameList.getModel().getElementAt(i);
            if (modelNamesToSelect.contains(checkBox.getText())) {
                checkBox.setSelected(true);
                mCalNameList.setSelectedValue(checkBox, true);
            }
        }
    }

    /**
     * Reads checkbox state rather than list selection and returns the names in list order.
     */
    public List<String> getSelectedModelsList() {
        List<String> selectedValuesList = new ArrayList<>();
        for (int i = 0; i < mCalNameList.getModel().getSize(); i++) {
            PBCheckBox checkBox = mCalNameList.getModel().getElementAt(i);
            if (checkBox.isSelected()) {
                selectedValuesList.add(checkBox.getText());
            }
        }
        return selectedValuesList;
    }


    public boolean shareSpectra() {
        return mWithSpectra.isSelected();
    }


    /**
     * Fails when no calibration is checked or when the trimmed name is blank. Otherwise it asks
     * the controller, for each checked calibration, whether the name is in use. For multiple-model
     * types it passes that calibration's name; for other types it passes null. Each failure shows
     * a message and returns false. Name failures also outline the field in BaseFrame.FAIL_COLOR.
     */
    private boolean isDataValid() {
        List<String> selectedModelList = getSelectedModelsList();
        if (selectedModelList.size() == 0) {
            BaseFrame.showMessageDialog(mDialog, "Please select calibration.");
            return false;
        }

        String standardName = mStandardNameTextField.getText().trim();

        for (String modelName : selectedModelList) {
            if (StringUtils.isEmptyString(standardName)) {
                BaseFrame.showMessageDialog(mDialog, "Standard name can not be empty.");
                mStandardNameTextField.setBorder(BorderFactory.createLineBorder(BaseFrame.FAIL_COLOR));
                return false;
            }

            if (mController.isStandardNameInUse(standardName, mAppType, mAppType.isMultipleModelType() ? modelName : null)) {
                mStandardNameTextField.setBorder(BorderFactory.createLineBorder(BaseFrame.FAIL_COLOR));
                BaseFrame.showMessageDialog(mDialog, "Standard name already in use.");
                return false;
            }
        }

        return true;
    }

    public String getStandardName() {
        return mStandardNameTextField.getText().trim();
    }

    /**
     * Shows the form rather than only reporting. It packs the dialog, centers it over
     * BaseFrame.mLayeredPane, focuses the name field and shows the dialog. It then returns mSaved,
     * which Ok sets to true and Cancel to false.
     */
    public boolean isSaved() {

        mDialog.pack();
        mDialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
        mStandardNameTextField.requestFocusInWindow();
        mDialog.setVisible(true);
        return mSaved;
    }
}
