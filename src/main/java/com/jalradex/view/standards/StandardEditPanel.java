/*
 * Edits one standard: its name, a shot count, a unit, and the assay values per element entered on
 * a periodic-table panel, with a list of calibrations to pick from. A caller sets the controller
 * first, because loading, the name check and building the standard all go through it. It then
 * loads the form with doEditStandard or doAddNewStandard and may list calibrations with setModels.
 * The Save button checks the input and sets a saved flag, which the caller reads through
 * isDataSave before getStandard builds a new standard from the form. The chosen unit is shared
 * state: changing it converts the values shown from the previous unit, and building the standard
 * divides them by that unit's conversion factor.
 */
package com.jalradex.view.standards;

import com.google.common.base.CharMatcher;
import com.google.common.eventbus.EventBus;
import com.jalradex.ApplicationType;
import com.jalradex.ArrayTable;
import com.jalradex.BaseFrame;
import com.jalradex.Dimension;
import com.jalradex.StringUtils;
import com.jalradex.Unit;
import com.jalradex.common.CheckboxListCellRenderer;
import com.jalradex.common.DataUnitTypeComboRenderer;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBCheckBox;
import com.jalradex.components.PBComboBox;
import com.jalradex.components.PBLabel;
import com.jalradex.components.PeriodicTablePanel;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.StandardControllerInterface;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IModeConfiguration;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.model.ITag;
import com.jalradex.utils.CommonUtils;
import com.jalradex.utils.DialogManager;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class StandardEditPanel extends JPanel implements BaseControllerInterface.ControllerInterface {
    /**
     * Default text for the calibrations button when no box is checked; it is also used as the
     * title of the selection dialog.
     */
    private static final String SELECT_MODELS = "Select Calibrations";
    private static final String SELECT_LOCATIONS = "Select Locations";

    /**
     * Set through setController, which casts the argument; it stays null until then, so every path
     * that calls it needs setController first.
     */
    private StandardControllerInterface mController;
    private final JTextField mStandardNameTextField;
    private final JTextField mRequiredShotsTextField;
    private final JButton mCalNamesButton;
    private final JLabel mCalNamesLabel;
    private final JList<PBCheckBox> mCalNameList;
    private final PBComboBox<Unit> mUnitTypeCombo;
    private final PeriodicTablePanel mPeriodicTablePanel;
    private JDialog mDialog;
    /**
     * Set only when doSave passes every check, and reset by doEditStandard and doAddNewStandard,
     * so isDataSave reports on the current form only.
     */
    private boolean mDataSaved;
    /**
     * Names of other standards; doEditStandard removes the edited standard from it, and
     * doAddNewStandard reads it to pick a free default name.
     */
    private final ArrayList<IStandard> mListOfExistingStandards = new ArrayList<>();
    private final ApplicationType mAppType;
    private final boolean mIsDerivative;
    private final DefaultComboBoxModel<Unit> mUnitTypeComboModel = new DefaultComboBoxModel<>();
    /**
     * The unit the assay values are shown in right now; onUnitSelected converts from it to the new
     * unit and then replaces it.
     */
    private Unit mPreviousUnit;
    /**
     * The model's own unit, used by onUnitSelected when the combo has no selection.
     */
    private Unit mDefaultUnit;
    /**
     * Set only by doEditStandard, and null for a new standard; fillContent, the name check and
     * unit changes read it.
     */
    private IStandard mCurrentStandard;
    private final JTextField mSearchTextField = new JTextField();
    /**
     * Captured on the first name check, before that check can paint the field red; each key
     * release puts it back.
     */
    private Border mNameOriginalBorder;

    public StandardEditPanel(ApplicationType applicationType, boolean isDerivative) {
        // Any edit to the filter text, whether typing, deleting or an attribute change, refilters
        // the periodic table at once.
        mSearchTextField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                doElementFiltering();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                doElementFiltering();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                doElementFiltering();
            }
        });
        mStandardNameTextField = new JTextField();
        // Clears the red conflict border as soon as the user types again in the name field.
        mStandardNameTextField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                mStandardNameTextField.setBorder(mNameOriginalBorder);
            }
        });
        // Starts at "0" so getStandard can parse a number even when this field is never shown.
        mRequiredShotsTextField = new JTextField("0");

        // The calibration label and button stay hidden until setModels gets at least one model.
        mCalNamesLabel = new JLabel("Calibrations:");
        mCalNamesLabel.setVisible(false);

        mCalNamesButton = new PBButton();
        mCalNamesButton.setVisible(false);

        mCalNameList = new JList<>();

        mUnitTypeCombo = new PBComboBox<>(mUnitTypeComboModel);
        mUnitTypeCombo.setRenderer(new DataUnitTypeComboRenderer());

        mAppType = applicationType;

        PBButton saveButton = new PBButton("Save");
        saveButton.setHorizontalAlignment(SwingConstants.RIGHT);

        saveButton.addActionListener(e -> doSave());

        mIsDerivative = isDerivative;

        mPeriodicTablePanel = new PeriodicTablePanel(true);
        setLayout(new MigLayout("fill"));

        add(new PBLabel("Standard Name:"), "split");
        add(mStandardNameTextField, "growx, pushx");

        add(new PBLabel("Filter:"), "");
        add(mSearchTextField, "growx, pushx");
        // The shot-count field is laid out only in LIBZ mode; doSave checks it only in that mode
        // as well.
        if(BaseFrame.isLIBZ()) {
            add(new PBLabel("Required # Shots:"), "");
            add(mRequiredShotsTextField, "growx, pushx");
        }
        // With hidemode 3 the hidden label and button take no space until setModels makes them
        // visible.
        add(mCalNamesLabel, "hidemode 3");
        add(mCalNamesButton, "hidemode 3");

        add(new PBLabel("Unit Type:"), "");
        add(mUnitTypeCombo, "wrap");
        add(new JScrollPane(mPeriodicTablePanel), "push, grow, wrap");
        add(saveButton, "align right, push, growy");
    }

    /**
     * Returns true when the name conflicts. The edited standard's own name, ignoring case, never
     * conflicts, so keeping or recasing a name passes. In multiple-model mode the check is scoped
     * to one model name: the button text when the button is shown, otherwise the model of the
     * current standard.
     */
    private boolean doDuplicatedNameCheck(String name) {
        if (mNameOriginalBorder == null) {
            mNameOriginalBorder = mStandardNameTextField.getBorder();
        }
        if(mCurrentStandard != null && mCurrentStandard.getName().equalsIgnoreCase(name)) {
            return false;
        }
        String modelName = mAppType.isMultipleModelType() ?
                (mCalNamesButton.isVisible() ? mCalNamesButton.getText() : mCurrentStandard.getModel().getName()) :
                null;
        return mController.isStandardNameInUse(name, mAppType, modelName);
    }

    private void doElementFiltering() {
        // The filter is upper-cased before it is passed on, so typing "fe" filters the same way as
        // "FE".
        String filterStr = mSearchTextField.getText().toUpperCase();
        mPeriodicTablePanel.doElementFiltering(filterStr);
    }

    /**
     * The checks run in order (empty name, duplicate name, assay values, then the shot count in
     * LIBZ mode), and the first failure shows an error and returns. Only when all pass is the
     * saved flag set and the dialog handed back.
     */
    private void doSave() {
        // do name check
        String standardName = mStandardNameTextField.getText().trim();
        if (StringUtils.isEmptyString(standardName)) {
            JOptionPane.showMessageDialog(
                    mDialog,
                    "Standard name cannot be empty",
                    "Empty Name",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // do duplicate name check
        if (doDuplicatedNameCheck(standardName)) {
            // The red border marks the conflicting field until the next key release restores the
            // captured border.
            mStandardNameTextField.setBorder(BorderFactory.createLineBorder(Color.RED));
            JOptionPane.showMessageDialog(mDialog,
                    "Standard name already exists",
                    "Name Conflict",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // do assay value validity check
        if (!mPeriodicTablePanel.isAllAssayValide()) {
            JOptionPane.showMessageDialog(mDialog,
                    "One or more assay values are not valid",
                    "Invalid Assay Value",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if(BaseFrame.isLIBZ()) {
            //do shots count checks
            String reqShotsString = mRequiredShotsTextField.getText().trim();
            // Accepts only a non-empty run of digits, so "0" passes while signs, spaces and
            // decimals are rejected. getObjectAsInt gives -1 for a run past the int range.
            boolean isPositiveInt = !reqShotsString.isEmpty()
                    && CharMatcher.forPredicate(Character::isDigit).matchesAllOf(reqShotsString)
                    && CommonUtils.getObjectAsInt(reqShotsString) >= 0;
            if (!isPositiveInt) {
                JOptionPane.showMessageDialog(mDialog,
                        "Invalid input for number of shots: " + reqShotsString+
                                "   ",
                        "Invalid Number Of Shots",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }


        // Only setting this flag lets isDataSave tell the caller to call getStandard; the dialog
        // is returned only when one was supplied through setDialog.
        mDataSaved = true;
        if (mDialog != null) {
            DialogManager.returnsADialog(mDialog);
        }
    }

    /**
     * The dialog becomes the parent of the error messages, and doSave hands it back to
     * DialogManager after a successful save.
     */
    public void setDialog(JDialog dialog) {
        mDialog = dialog;
    }

    /**
     * The list is copied, and the edited standard is then removed from the copy. The caller's list
     * is not changed.
     */
    public void doEditStandard(IStandard standard, List<IStandard> existingStandards) {
        this.mListOfExistingStandards.clear();
        this.mListOfExistingStandards.addAll(existingStandards);
        this.mListOfExistingStandards.remove(standard);
        this.mDataSaved = false;

        mStandardNameTextField.setText(standard.getName());
        mCurrentStandard = standard;

        fillContent();
    }

    /**
     * Rebuilds the unit choices from the model's dimension and selects the standard's stored unit,
     * or Percent when that name is unknown. It then loads the shot count and assay values, and in
     * LIBZ mode the location tags.
     */
    private void fillContent() {
        if (mCurrentStandard == null) return;

        /* populate the unit combo box with dimension of the algorithm and/or standard unit */
        mUnitTypeComboModel.removeAllElements();

        ICalibrationModel model;
        // A derivative standard carries its own model; otherwise the model is looked up again by
        // id through the controller.
        if (mIsDerivative) {
            model = mCurrentStandard.getModel();
        } else {
            model = mController.getModelById(mCurrentStandard.getModel().getId());
        }

        // If the dimension name is not known, the combo is left empty, and setSelectedItem below
        // then has nothing to match.
        Dimension dimension = Dimension.getDimensionByName(model.getDimension());
        if (dimension != null) {
            mUnitTypeCombo.removeAllItems();
            for (Object unit : dimension.mUnits) {
                mUnitTypeComboModel.addElement((Unit) unit);
            }
        }

        Unit standardUnitType = Unit.Percent;
        Unit unit = Unit.getUnitByName(mCurrentStandard.getUnit());
        if (unit != null) {
            standardUnitType = unit;
        }
        // This is recorded before the listener is added below, so the first unit change converts
        // from the standard's stored unit.
        mPreviousUnit = standardUnitType;
        mDefaultUnit = Unit.getUnitByName(model.getUnit());
        mUnitTypeCombo.setSelectedItem(standardUnitType);
        // The listener is registered after the initial selection, so loading the form does not run
        // a unit conversion from this listener.
        mUnitTypeCombo.addActionListener(event -> onUnitSelected());

        mRequiredShotsTextField.setText(String.valueOf(mCurrentStandard.getNumRequiredShots()));
        /* populate assay */
        mPeriodicTablePanel.setStandardAssay(mCurrentStandard);

        if(BaseFrame.isLIBZ()) {
            /* populate location */
            DefaultListModel<PBCheckBox> locationModel = new DefaultListModel<>();
            // Builds one check box for each tag of the model's mode configuration, checked when
            // the standard already has that tag's id.
            List<Integer> tagIds = mController.getTagIdsForStandard(mCurrentStandard.getId());
            for (ITag tag : mController.getAllTags(model.getModeConfiguration().getId())) {
                PBCheckBox checkBox = new PBCheckBox(tag.getName());
                if (tagIds.contains(tag.getId())) {
                    checkBox.setSelected(true);
                }
                locationModel.addElement(checkBox);
            }
        }
    }

    /**
     * Records the new unit on the current standard and asks the periodic table to redisplay its
     * values, moving from the previous unit to this one. When the combo is empty, the model's
     * default unit is used. If neither exists, only the previous unit is updated, and it becomes
     * null.
     */
    private void onUnitSelected() {
        Unit unit = (Unit) mUnitTypeCombo.getSelectedItem();
        if (unit == null) {
            unit = mDefaultUnit;
        }

        if (mCurrentStandard != null && unit != null) {
            mCurrentStandard.setUnit(unit.name());
            mPeriodicTablePanel.doRefresh(unit, mPreviousUnit);
        }

        mPreviousUnit = unit;
    }

    /**
     * Builds a free name by appending "_" and, if needed, "(n)". For example, preface "Std" with
     * existing "Std_" and "Std_(1)" tries "Std_", then "Std_(1)", then settles on "Std_(2)". The
     * comparison is case-sensitive, unlike the case-insensitive duplicate check in doSave.
     */
    public void doAddNewStandard(String namePreface, List<IStandard> existingStandards) {
        this.mListOfExistingStandards.clear();
        this.mListOfExistingStandards.addAll(existingStandards);
        mDataSaved = false;

        if (!StringUtils.isEmptyString(namePreface)) {
            String standardName = namePreface + "_";
            int index = 0;
            String newStandardName = null;

            // Each pass tries one candidate and scans every existing name; a match increments the
            // index and repeats the scan, so the loop ends at the first unused candidate.
            for (boolean nameExists = true; nameExists; ) {
                nameExists = false;

                if (index > 0)
                    newStandardName = standardName + "(" + index + ")";
                else
                    newStandardName = standardName;

                for (IStandard standard : mListOfExistingStandards) {
                    if (standard.getName().equals(newStandardName)) {
                        // name exists, try another one
                        nameExists = true;
                        ++index;
                        break;
                    }
                }
            }

            mStandardNameTextField.setText(newStandardName);
        }

        /* populate assay */
        mPeriodicTablePanel.setStandardAssay(null);
    }

    public boolean isDataSave() {
        return mDataSaved;
    }

    /**
     * Builds a new standard from the controller, not the loaded one, so the caller receives a
     * fresh object. Integer.parseInt throws on text that is not a number; doSave checks the field
     * only in LIBZ mode.
     */
    public IStandard getStandard() {
        IStandard standard = mController.createStandard();
        standard.setType(mAppType);
        standard.setName(mStandardNameTextField.getText().trim());
        standard.setNumRequiredShots(Integer.parseInt(mRequiredShotsTextField.getText().trim()));
        if(com.jalradex.BaseFrame.mFactoryMode) {
            standard.setFactoryStandard(true);
        }

        Unit unit = (Unit) mUnitTypeCombo.getSelectedItem();
        if (unit != null) {
            standard.setUnit(unit.name());
        }
        // Column 0 holds the atomic number, column 1 the value in the displayed unit, and column 2
        // the uncertainty. Only column 1 is converted.
        ArrayTable assayTable = mPeriodicTablePanel.getAssay();
        for (int i = 0; i < assayTable.rows(); ++i) {

            int atomicNumber = assayTable.getInt(i, 0);

            double conversionFactor = (unit != null) ? unit.mConversionFactor : 1.0;

            // Values are divided by the selected unit's factor. For example, a shown value of 50
            // with a factor of 10 is stored as 5, and with no selected unit the factor 1.0 leaves
            // it unchanged.
            double percent = assayTable.getDouble(i, 1) / conversionFactor;
            double uncertainty = assayTable.getDouble(i, 2);

            standard.addAssay(atomicNumber, percent, uncertainty);
        }

        return standard;
    }

    /**
     * Returns the text of every checked box in list order; the list's own selection is not used.
     */
    public List<String> getSelectModelNames() {
        List<String> retval = new ArrayList<>();
        for (int i = 0; i < mCalNameList.getModel().getSize(); ++i) {
            PBCheckBox calNameCheckBox = mCalNameList.getModel().getElementAt(i);
            if (calNameCheckBox.isSelected()) {
                retval.add(calNameCheckBox.getText());
            }
        }
        return retval;
    }

    public void setUnit(Unit unit) {
        mUnitTypeCombo.setSelectedItem(unit);
    }


    /**
     * Sorts the caller's list in place by name, fills the list with one check box per model,
     * checks the first box, and applies that model's units. The button is shown for one or more
     * models but can be clicked only when there are two or more.
     */
    public void setModels(List<ICalibrationModel> models) {
        if (models == null) {
            return;
        }

        models.sort(Comparator.comparing(ICalibrationModel::getName));
        mCalNamesButton.setText(SELECT_MODELS);
        boolean showCalNamesButton = models.size() > 0;
        mCalNamesLabel.setVisible(showCalNamesButton);
        mCalNamesButton.setVisible(showCalNamesButton);
        mCalNamesButton.setEnabled(models.size() > 1);
        // After the selection dialog closes, the button text is refreshed. In multiple-model mode
        // the units are reloaded for the list's selected row, and a -1 index (no row selected) is
        // ignored downstream.
        mCalNamesButton.addActionListener(e -> showSelectionDialog(mCalNameList, SELECT_MODELS, () -> {
            setCalNamesButtonText();
            if (mAppType.isMultipleModelType()) {
                onStandardsLibraryModelSelected(mCalNameList.getSelectedIndex());
            }
            return 0;
        }));

        DefaultListModel<PBCheckBox> calNameModel = new DefaultListModel<>();
        List<IModeConfiguration> modeCfgList = new ArrayList<>();
        IModeConfiguration modeCfg = null;

        for (ICalibrationModel model : models) {
            if (mAppType.isMultipleModelType()) {
                modeCfgList.add(model.getModeConfiguration());
            } else if (modeCfg == null) {
                modeCfg = model.getModeConfiguration();
                modeCfgList.add(modeCfg);
            }

            calNameModel.addElement(new PBCheckBox(model.getName()));
        }
        if (calNameModel.size() > 0) {
            calNameModel.get(0).setSelected(true);
        }
        // In multiple-model mode the check boxes share a ButtonGroup, so checking one unchecks the
        // others and at most one stays checked.
        if (mAppType.isMultipleModelType()) {
            ButtonGroup buttonGroup = new ButtonGroup();
            for (int i = 0; i < calNameModel.size(); ++i) {
                buttonGroup.add(calNameModel.get(i));
            }
        }
        mCalNameList.setModel(calNameModel);
        mCalNameList.setCellRenderer(new CheckboxListCellRenderer());
        mCalNameList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mCalNameList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                handleListItemClick(mCalNameList, e);
            }
        });

        if (!models.isEmpty()) {
            onStandardsLibraryModelSelected();// we only select a single model type
        }

        setCalNamesButtonText();
    }

    /**
     * A click toggles the box under the pointer, found from the click position, unless that box is
     * disabled. The repaint is needed because the renderer paints state that the list does not
     * track.
     */
    private void handleListItemClick(JList<PBCheckBox> list, MouseEvent e) {
        int index = list.locationToIndex(e.getPoint());
        PBCheckBox item = list.getModel().getElementAt(index);
        if (!item.isEnabled()) {
            return;
        }
        item.setSelected(!item.isSelected());
        list.repaint();
    }

    private void onStandardsLibraryModelSelected() {
        onStandardsLibraryModelSelected(0);
    }

    /**
     * Loads the chosen model and refills the unit combo from its dimension, selecting the model's
     * unit or Percent. A derivative always looks up the first entry by base name, whatever the
     * index. An index of -1 does nothing.
     */
    private void onStandardsLibraryModelSelected(int index) {
        if (index == -1) {
            return;
        }

        ICalibrationModel model;
        if (mIsDerivative) {
            model = mController.getModelByBaseName(mAppType, null, mCalNameList.getModel().getElementAt(0).getText(), true);
        } else {
            model = mController.getModelByName(mAppType, mCalNameList.getModel().getElementAt(index).getText());
        }
        if (model != null) {
            String dimensionName = model.getDimension();
            if (dimensionName != null) {
                Dimension dimension = Dimension.getDimensionByName(dimensionName);

                // The old units are removed even when the new dimension is unknown, which leaves
                // the combo empty in that case.
                mUnitTypeComboModel.removeAllElements();
                if (dimension != null) {
                    mUnitTypeCombo.removeAllItems();
                    for (Object unit : dimension.mUnits) {
                        mUnitTypeComboModel.addElement((Unit) unit);
                    }
                }

                Unit standardUnitType = Unit.Percent;
                Unit unit = Unit.getUnitByName(model.getUnit());
                if (unit != null) {
                    standardUnitType = unit;
                }

                mUnitTypeCombo.setRenderer(new DataUnitTypeComboRenderer());
                mUnitTypeCombo.setSelectedItem(standardUnitType);
            }
        }
    }

    public void setController(BaseControllerInterface controller) {
        mController = (StandardControllerInterface) controller;
    }

    @Override
    public EventBus getGlobalEventBus() {
        return null;
    }

    @Override
    public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object data) {
    }

    /**
     * The caller's list is placed into the dialog's panel; the window listener runs the callback
     * and then hands the borrowed dialog back. A checked exception from the callback is rethrown
     * wrapped in RuntimeException. The border always reads "Calibrations:" whatever the title is.
     */
    private void showSelectionDialog(JList<PBCheckBox> contentList, String title, Callable<Integer> callback) {
        JPanel contentPanel = new JPanel(new MigLayout("fill, ins 10 20 10 10"));

        contentPanel.add(contentList, "align center, wmin 200");
        JScrollPane scrollPane = new JScrollPane(contentPanel);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        Border etchedBorder = BorderFactory.createEtchedBorder();
        Border etchedTitledBorder = BorderFactory.createTitledBorder(etchedBorder, "Calibrations:");
        scrollPane.setBorder(etchedTitledBorder);

        JPanel panel = new JPanel(new MigLayout("fill, ins 20"));
        // The height is capped at 450 so that a long list scrolls instead of growing the dialog.
        panel.add(scrollPane, "hmax 450");

        JDialog dialog = DialogManager.borrowAModalDialog();
        dialog.setTitle(title);
        dialog.getContentPane().add(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(getRootPane());
        dialog.setVisible(true);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeactivated(WindowEvent e) {
                try {
                    callback.call();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                DialogManager.returnsADialog(dialog);
            }
        });
    }

    private void setCalNamesButtonText() {
        setButtonText(mCalNameList, mCalNamesButton, SELECT_MODELS);
    }

    /**
     * Joins the checked names with ", ". For example, checked "A" and "B" give "A, B", and no
     * checked box gives the default text.
     */
    private void setButtonText(JList<PBCheckBox> list, JButton button, String defaultText) {
        List<String> selectedCheckBoxesList = getSelectedItems(list);
        if (selectedCheckBoxesList.size() > 0) {
            StringBuilder itemsBuilder = new StringBuilder();
            itemsBuilder.append(selectedCheckBoxesList.get(0));
            for (int i = 1; i < selectedCheckBoxesList.size(); ++i) {
                itemsBuilder.append(", ");
                itemsBuilder.append(selectedCheckBoxesList.get(i));
            }
            button.setText(itemsBuilder.toString());
        } else {
            button.setText(defaultText);
        }
    }

    private List<String> getSelectedItems(JList<PBCheckBox> list) {
        List<String> selectedValuesList = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); ++i) {
            PBCheckBox checkBox = list.getModel().getElementAt(i);
            if (checkBox.isSelected()) {
                selectedValuesList.add(checkBox.getText());
            }
        }
        return selectedValuesList;
    }
}
