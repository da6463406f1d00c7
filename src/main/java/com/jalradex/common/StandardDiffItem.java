/*
 * Collects the field-by-field differences between two standards as paired display strings, shows
 * them in a modal two-column table, and runs the import check for a template's standards.
 * compareStandards builds an item by passing each assay and property through the addDifference
 * overloads, which append to two parallel lists. showDifferences pads those lists, fills the
 * table, and stores the user's button choice in mSelectedOption, which useTemplate and isCanceled
 * read afterward. checkAndUpdateAllStandards first compares same-name standards inside the
 * template with each other, then compares them with existing standards, and applies updates
 * through TemplateDiffInterface according to each choice.
 */
package com.jalradex.common;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.components.PBButton;
import com.jalradex.interfaces.TemplateDiffInterface;
import com.jalradex.ngdata.model.IAssay;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IModeConfiguration;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.utils.DialogManager;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class StandardDiffItem {
    /**
     * Dialog outcome codes held in mSelectedOption. CLOSED_OPTION is the starting value and stays
     * set unless a button replaces it.
     */
    private static int CLOSED_OPTION = 0;
    private static int USE_TEMPLATE = 1;
    private static int USE_DATABASE = 2;

    /**
     * Parallel lists where entry i of each forms table row i: the template or first standard's
     * side goes in this list and the database or second side in the other. The private
     * addDifference appends to both at once, so their sizes stay equal.
     */
    private List<String> mTemplateDifferenceStrings;
    private List<String> mDatabaseDifferenceStrings;
    private String mStandardName;
    private int mSelectedOption = CLOSED_OPTION;
    /**
     * Used only as the column headers when mTemplateCheck is true; compareStandards passes null
     * for both otherwise.
     */
    private String mFirstStandardModel;
    private String mSecondStandardModel;
    private boolean mTemplateCheck; // True if checking template's std's compare to template's std model
    private static final String ASSAY_PREFIX = "Assay ";
    private static final String FACTORY_STANDARD_PREFIX = "FactoryStandard:";
    private static final String DRIFT_CORRECTION_STANDARD_PREFIX = "DriftCorrectionStandard:";
    private static final String BASE_PREFIX = "Base:";
    private static final String NUM_REQ_SHOT_PREFIX = "NumReqShot:";
    /**
     * Each mismatch text is appended to TEMPLATE_CHECK_ERROR_MSG_PREFIX, and contains checks on it
     * tell showDifferences which category the message already names.
     */
    private static final String ASSAY_MISMATCH = "assay mismatch";
    private static final String FACTORY_STANDARD_MISMATCH = "factory standard mismatch";
    private static final String DRIFT_CORRECTION_STANDARD_MISMATCH = "drift correction standard mismatch";
    private static final String BASE_MISMATCH = "base mismatch";
    private static final String NUM_REQ_SHOT_MISMATCH = "num req shot mismatch";
    private static final String TEMPLATE_CHECK_ERROR_MSG_PREFIX = "Template can not be imported: ";
    private static final String TEMPLATE_CHECK_GENERIC_ERROR_MSG = TEMPLATE_CHECK_ERROR_MSG_PREFIX
        + "standard's data mismatch";

    public StandardDiffItem(String standardName, String firstStandardModel, String secondStandardModel,
        boolean templateCheck) {
        mStandardName = standardName;
        mTemplateDifferenceStrings = new ArrayList<>();
        mDatabaseDifferenceStrings = new ArrayList<>();
        mFirstStandardModel = firstStandardModel;
        mSecondStandardModel = secondStandardModel;
        mTemplateCheck = templateCheck;
    }

    /**
     * compareStandards uses this to return null when no field differed.
     */
    private boolean differencesFound() {
        return !mTemplateDifferenceStrings.isEmpty() || !mDatabaseDifferenceStrings.isEmpty();
    }

    /**
     * Equal values add nothing; otherwise one row is added, for example "FactoryStandard: true"
     * beside "FactoryStandard: false".
     */
    public void addDifference(String prefix, boolean templateValue, boolean databaseValue) {
        if(templateValue == databaseValue) {
            return;
        }

        addDifference(prefix + " " + templateValue, prefix + " " + databaseValue);
    }

    private void addDifference(String templateValue, String databaseValue) {
        mTemplateDifferenceStrings.add(templateValue);
        mDatabaseDifferenceStrings.add(databaseValue);
    }

    /**
     * Two nulls, or two equal strings, count as the same. A null on only one side is printed as
     * "null", for example "Base: null" beside "Base: steel".
     */
    public void addDifference(String prefix, String templateValue, String databaseValue) {
        if(templateValue == null && databaseValue == null ||
            templateValue != null && templateValue.equals(databaseValue)) {
            return;
        }

        addDifference(prefix + " " + templateValue, prefix + " " + databaseValue);
    }

    /**
     * Values are compared exactly but printed with two decimals, so 3 against 4 gives a template
     * side of "NumReqShot: 3.00".
     */
    public void addDifference(String prefix, double templateValue, double databaseValue) {
        if(templateValue == databaseValue) {
            return;
        }

        addDifference(String.format("%s %.2f", prefix, templateValue), String.format("%s %.2f ", prefix, databaseValue));
    }

    /**
     * At least one assay must be non-null, because two nulls fall into the else branch and
     * dereference null. A missing side gets "Assay for X missing" on the side that lacks it and a
     * single space on the other. Two present assays produce at most one row per element, joining
     * the percent and uncertainty differences.
     */
    public void addDifference(IAssay templateAssay, IAssay databaseAssay) {
        if(templateAssay == null && databaseAssay != null) {
            AtomicElement element = AtomicElement.getElementByAtomicNum(databaseAssay.getAtomicNumber());
            addDifference(String.format("Assay for %s missing", element.symbol), " ");
        } else if(templateAssay != null && databaseAssay == null) {
            AtomicElement element = AtomicElement.getElementByAtomicNum(templateAssay.getAtomicNumber());
            addDifference(" ", String.format("Assay for %s missing", element.symbol));
        } else {
            AtomicElement element = AtomicElement.getElementByAtomicNum(templateAssay.getAtomicNumber());
            String templateString = ASSAY_PREFIX +element.symbol;
            String databaseString = ASSAY_PREFIX +element.symbol;
            boolean assaysAreDifferent = false;

            if(templateAssay.getPercent() != databaseAssay.getPercent()) {
                assaysAreDifferent = true;
                templateString += String.format(" percent %.2f ", templateAssay.getPercent());
                databaseString += String.format(" percent %.2f ", databaseAssay.getPercent());
            }

            if(templateAssay.getUncertainty() != databaseAssay.getUncertainty()) {
                assaysAreDifferent = true;
                templateString += String.format(" uncertainty %.2f ", templateAssay.getUncertainty());
                databaseString += String.format(" uncertainty %.2f ", databaseAssay.getUncertainty());
            }

            // compareStandards visits each atomic number found in both standards twice, once from
            // each key set, and this contains check drops the identical second row. Example: Fe
            // percent 1.20 against 1.50 adds "Assay Fe percent 1.20 " only once.
            if(assaysAreDifferent) {
                if(!mTemplateDifferenceStrings.contains(templateString) && !mDatabaseDifferenceStrings.contains(databaseString)) {
                    addDifference(templateString, databaseString);
                }
            }
        }
    }

    public boolean useTemplate() {
        return mSelectedOption == USE_TEMPLATE;
    }

    public boolean isCanceled() {
        return mSelectedOption == CLOSED_OPTION;
    }

    /**
     * Pads the shorter list with empty strings so showDifferences can index both lists up to the
     * template list's size. For example, sizes 3 and 1 get two "" entries appended to the second
     * list. Equal sizes return unchanged.
     */
    private void ensureDiffListsMatch() {
        int expectedSize = Math.max(mTemplateDifferenceStrings.size(), mDatabaseDifferenceStrings.size());

        List<String> listToAddTo;
        if(mTemplateDifferenceStrings.size() < expectedSize) {
            listToAddTo = mTemplateDifferenceStrings;
        } else if(mDatabaseDifferenceStrings.size() < expectedSize) {
            listToAddTo = mDatabaseDifferenceStrings;
        } else {
            return;
        }

        for(int i = listToAddTo.size(); i < expectedSize; i++) {
            listToAddTo.add("");
        }
    }

    /**
     * useTemplate and isCanceled only mean something after this returns. The caller reads them
     * right away, which works because setVisible on a modal JDialog blocks until the dialog
     * closes.
     */
    public void showDifferences() {
        JDialog dialog = DialogManager.borrowAModalDialog();

        // Template-check mode labels the columns with the two standards' model names; otherwise
        // the labels are fixed.
        String[] columns =  mTemplateCheck ? new String[]{mFirstStandardModel, mSecondStandardModel} :
            new String[]{"TEMPLATE:", "EXISTING:"};
        DefaultTableModel model = new DefaultTableModel(columns, 0);
        JTable table = new JTable(model);
        // Must run before the loop, which reads both lists by the same index.
        ensureDiffListsMatch();
        String templateCheckErrorMsg = "";

        for(int i = 0; i < mTemplateDifferenceStrings.size(); i++) {
            String templateDiffStr = mTemplateDifferenceStrings.get(i);
            model.addRow(new String[]{templateDiffStr, mDatabaseDifferenceStrings.get(i)});

            // Error message to be shown only for template check mode
            if(mTemplateCheck && !templateCheckErrorMsg.equals(TEMPLATE_CHECK_GENERIC_ERROR_MSG)) {
                // The message is set in at most two steps. The first mismatch category found gives
                // the prefix plus that category, and any later row of a different category
                // replaces it with the generic message, after which the outer test skips all
                // further checks. For example, an assay row followed by a base row ends as the
                // generic message, while a repeated category leaves the message unchanged. Assay
                // rows are checked in both columns because a missing assay's text appears on one
                // side only; the other prefixes appear on both sides.
                if((templateDiffStr.contains(ASSAY_PREFIX) || mDatabaseDifferenceStrings.get(i).contains(ASSAY_PREFIX))
                    && !templateCheckErrorMsg.contains(ASSAY_MISMATCH)) {
                    templateCheckErrorMsg = templateCheckErrorMsg.isEmpty() ?
                        TEMPLATE_CHECK_ERROR_MSG_PREFIX + ASSAY_MISMATCH : TEMPLATE_CHECK_GENERIC_ERROR_MSG;
                } else if(templateDiffStr.contains(FACTORY_STANDARD_PREFIX) &&
                    !templateCheckErrorMsg.contains(FACTORY_STANDARD_MISMATCH)) {
                    templateCheckErrorMsg = templateCheckErrorMsg.isEmpty() ?
                        TEMPLATE_CHECK_ERROR_MSG_PREFIX + FACTORY_STANDARD_MISMATCH : TEMPLATE_CHECK_GENERIC_ERROR_MSG;
                } else if(templateDiffStr.contains(DRIFT_CORRECTION_STANDARD_PREFIX) &&
                    !templateCheckErrorMsg.contains(DRIFT_CORRECTION_STANDARD_MISMATCH)) {
                    templateCheckErrorMsg = templateCheckErrorMsg.isEmpty() ?
                        TEMPLATE_CHECK_ERROR_MSG_PREFIX + DRIFT_CORRECTION_STANDARD_MISMATCH : TEMPLATE_CHECK_GENERIC_ERROR_MSG;
                } else if(templateDiffStr.contains(BASE_PREFIX) && !templateCheckErrorMsg.contains(BASE_MISMATCH)) {
                    templateCheckErrorMsg = templateCheckErrorMsg.isEmpty() ?
                        TEMPLATE_CHECK_ERROR_MSG_PREFIX + BASE_MISMATCH : TEMPLATE_CHECK_GENERIC_ERROR_MSG;
                } else if(templateDiffStr.contains(NUM_REQ_SHOT_PREFIX) && !templateCheckErrorMsg.contains(NUM_REQ_SHOT_MISMATCH)) {
                    templateCheckErrorMsg = templateCheckErrorMsg.isEmpty() ?
                        TEMPLATE_CHECK_ERROR_MSG_PREFIX + NUM_REQ_SHOT_MISMATCH : TEMPLATE_CHECK_GENERIC_ERROR_MSG;
                }
            }
        }

        JScrollPane scrollPane = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // Room for every row plus one spare row, plus the header. For example, row height 16,
        // margin 1, 3 rows and a 20-pixel header give 17*4+20 = 88. The pane is only ever shrunk
        // to this height, never grown past its default preferred height.
        int preferredHeight = (table.getRowHeight() + table.getRowMargin())*(table.getRowCount() + 1) +
            table.getTableHeader().getPreferredSize().height;
        if(preferredHeight < scrollPane.getPreferredSize().height) {
            scrollPane.setPreferredSize(new Dimension(scrollPane.getPreferredSize().width, preferredHeight));
        }

        // With nogrid, the buttons flow on one line under the wrapped table.
        JPanel layoutPanel = new JPanel(new MigLayout("fill, nogrid"));
        layoutPanel.add(scrollPane, "grow, wrap");

        // Create and add buttons/error message based on comparison types (template compare vs mode cfg compare)
        if (!mTemplateCheck) {
            // Keep Existing stores USE_DATABASE, which neither useTemplate nor isCanceled reports,
            // so the caller takes its keep-existing branch.
            PBButton keepExistingBtn = new PBButton("Keep Existing");
            keepExistingBtn.setBackground(BaseFrame.ICE_BLUE);
            keepExistingBtn.setForeground(Color.white);
            keepExistingBtn.addActionListener(e -> {
                DialogManager.returnsADialog(dialog);
                mSelectedOption = USE_DATABASE;
            });
            keepExistingBtn.setDefaultCapable(true);

            PBButton useTemplateBtn = new PBButton("Use Template");
            useTemplateBtn.addActionListener(actionEvent -> {
                mSelectedOption = USE_TEMPLATE;
                DialogManager.returnsADialog(dialog);
            });

            layoutPanel.add(useTemplateBtn);
            layoutPanel.add(keepExistingBtn);
        } else {
            JLabel errorMsg = new JLabel(templateCheckErrorMsg);
            errorMsg.setForeground(BaseFrame.MEDIUM_RED);
            // Index 0 puts the message above the table.
            layoutPanel.add(errorMsg, "al center, wrap", 0);

            // Ok leaves mSelectedOption at CLOSED_OPTION; in template-check mode the caller shows
            // every item and then returns false without reading the choice.
            JButton okButton = new JButton("Ok");
            okButton.addActionListener( e -> DialogManager.returnsADialog(dialog));
            layoutPanel.add(okButton, "al center");
        }

        String title = mStandardName + " Import Differences";
        dialog.setTitle(title);
        // The minimum width is the title's text width plus 50 pixels, so the title is not cut off.
        int titleWidth = SwingUtilities.computeStringWidth(dialog.getFontMetrics(dialog.getFont()), title) +50;
        dialog.setMinimumSize(new Dimension(titleWidth, 100));
        dialog.getContentPane().add(layoutPanel);
        dialog.setAlwaysOnTop(true);
        dialog.pack();
        dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
        dialog.setVisible(true);
    }

    /**
     * Returns null when nothing differs, otherwise an item ready to show. Model names are looked
     * up only when templateCheck is true, for use as column headers. Assays are keyed by atomic
     * number, and Collectors.toMap throws IllegalStateException if one standard has two assays
     * with the same atomic number.
     */
    public static StandardDiffItem compareStandards(IStandard templateStandard, IStandard databaseStandard,
        boolean templateCheck) {
        ICalibrationModel firstTemplateModel = templateStandard.getModel();
        ICalibrationModel secondTemplateModel = databaseStandard.getModel();
        String firstTemplateModelName = templateCheck && firstTemplateModel != null ? firstTemplateModel.getName() : null;
        String secondTemplateModelName = templateCheck && secondTemplateModel != null ? secondTemplateModel.getName() : null;
        StandardDiffItem standardDiff = new StandardDiffItem(templateStandard.getName(), firstTemplateModelName,
            secondTemplateModelName, templateCheck);

        Map<Integer, IAssay> templateAssays = templateStandard.getAssays().stream().collect(
            Collectors.toMap(IAssay::getAtomicNumber, Function.identity()));
        Map<Integer, IAssay> dataBaseAssays = databaseStandard.getAssays().stream().collect(
            Collectors.toMap(IAssay::getAtomicNumber, Function.identity()));
        // Streaming both key sets reports assays that exist on only one side. Keys present on both
        // sides are visited twice and deduplicated inside addDifference(IAssay, IAssay).
        Stream.of(templateAssays.keySet(), dataBaseAssays.keySet()).flatMap(Collection::stream).forEach(e -> {
            standardDiff.addDifference(templateAssays.get(e), dataBaseAssays.get(e));
        });

        standardDiff.addDifference(FACTORY_STANDARD_PREFIX, templateStandard.isFactoryStandard(),
            databaseStandard.isFactoryStandard());
        standardDiff.addDifference(DRIFT_CORRECTION_STANDARD_PREFIX, templateStandard.isDriftCorrectionStandard(),
            databaseStandard.isDriftCorrectionStandard());
        standardDiff.addDifference(BASE_PREFIX, templateStandard.getBase(), databaseStandard.getBase());
        standardDiff.addDifference(NUM_REQ_SHOT_PREFIX, templateStandard.getNumRequiredShots(),
            databaseStandard.getNumRequiredShots());

        return standardDiff.differencesFound() ? standardDiff : null;
    }

    /**
     * Returns false when the configuration is null, has no models, has inconsistent same-name
     * standards, or the user closes a difference dialog without choosing. Otherwise it applies the
     * chosen updates and returns true.
     */
    public static boolean checkAndUpdateAllStandards(IModeConfiguration templateCfg, boolean isOverwrite,
                                                     TemplateDiffInterface templateDiffInterface) {
        // Check for internal consistency of template's standards
        if (templateCfg == null) return false;
        Collection<? extends ICalibrationModel> templateModels = templateCfg.getModels();
        if (templateModels == null) return false;
        Map<String, IStandard> templateStandardMap = new HashMap<>(); // for global solutions update of template's standard
        Map<String, StandardDiffItem> standardDiffMap = new HashMap<>(); // standardName, StandardDiffItem
        // The first standard seen under each name becomes the reference, and each later one with
        // that name is compared against it. Because put overwrites, only the last differing
        // comparison per name is kept and shown.
        for (ICalibrationModel templateModel : templateModels) {
            for (IStandard templateStd : templateModel.getStandards()) {
                // Called for every template standard, whether or not it is compared.
                templateDiffInterface.setParentCollection(templateStd, templateModel);
                if (templateStandardMap.containsKey(templateStd.getName())) {
                    StandardDiffItem item = compareStandards(templateStandardMap.get(templateStd.getName()),
                        templateStd, true);
                    if (item != null)
                        standardDiffMap.put(templateStd.getName(), item);
                } else {
                    templateStandardMap.put(templateStd.getName(), templateStd);
                }
            }
        }

        // Shows each inconsistency in HashMap order and then refuses the import. When this branch
        // is skipped the map is empty, which lets the next phase reuse it.
        if (!standardDiffMap.isEmpty()) {
            for (String standardName : standardDiffMap.keySet()) {
                StandardDiffItem item = standardDiffMap.get(standardName);
                item.showDifferences();
            }
            return false; // no import if standards are inconsistent
        }

        // Check for template's standards consistency against existing database standards
        Collection<ApplicationType> sharedModels = templateDiffInterface.getSharedTypes(templateCfg.getType());
        boolean sharedModelCheck = (sharedModels != null && !sharedModels.isEmpty());

        // The database comparison runs when the template's type shares standards with other types,
        // or when the template is not being overwritten. When overwriting with shared types, the
        // template's own type is removed from the collection so that only the other types are
        // looked up and later updated.
        if(sharedModelCheck || !isOverwrite) {
            if (sharedModelCheck && isOverwrite)
                sharedModels.remove(templateCfg.getType());
            Map<String, IStandard> databaseStandardMap = new HashMap<>();
            for (String standardName : templateStandardMap.keySet()) {
                IStandard templateStandard = templateStandardMap.get(standardName);
                // For shared models, there is only one standard (ignore template's model name)
                String modelName = sharedModelCheck ? null : templateStandard.getModel().getName();
                Collection<ApplicationType> targetSharedModels = sharedModelCheck ? sharedModels
                    : List.of(templateCfg.getType());
                IStandard dbStandard = templateDiffInterface.getSharedStandard(targetSharedModels, standardName,
                    modelName);
                // A template standard with no existing counterpart produces no item and no update.
                if (dbStandard != null) {
                    databaseStandardMap.put(standardName, dbStandard);
                    StandardDiffItem item = compareStandards(templateStandardMap.get(dbStandard.getName()), dbStandard,
                        false);
                    if (item != null)
                        standardDiffMap.put(templateStandard.getName(), item);
                } // else ignore non-shared standards
            }

            if (!standardDiffMap.isEmpty()) { // show global solutions update for templateStandards
                List<IStandard> standardsToUpdate = new ArrayList<>();
                for (String standardName : standardDiffMap.keySet()) {
                    StandardDiffItem item = standardDiffMap.get(standardName);
                    item.showDifferences();
                    IStandard templateStandard = templateStandardMap.get(standardName);
                    // Use Template defers the update to the loop below. Closing the dialog aborts
                    // immediately, although keep-existing updates already applied for earlier
                    // standards stay applied. Keep Existing copies the existing standard into the
                    // template: in shared mode into every template standard of that name across
                    // all models, otherwise only into the reference standard.
                    if (item.useTemplate()) { // Add to global solutions update list
                        standardsToUpdate.add(templateStandard);
                    } else if (item.isCanceled()) {
                        return false;
                    } else { // don't update entire global solutions
                        IStandard databaseStandard = databaseStandardMap.get(standardName);
                        List<IStandard> tmplStdsToUpdate = new ArrayList<>();
                        if (sharedModelCheck) {
                            for (ICalibrationModel templateModel : templateModels) {
                                for (IStandard std : templateModel.getStandards()) {
                                    if (standardName.equals(std.getName()))
                                        tmplStdsToUpdate.add(std);
                                }
                            }
                        } else {
                            tmplStdsToUpdate.add(templateStandard);
                        }
                        templateDiffInterface.updateTemplateStandards(databaseStandard, tmplStdsToUpdate);
                    }
                }
                // Update entire global solutions of unchanged/selected (use template) standards
                if (!standardsToUpdate.isEmpty()) {
                    for (IStandard standard : standardsToUpdate) {
                        Collection<ApplicationType> targetSharedModels = sharedModelCheck ? sharedModels
                            : List.of(templateCfg.getType());
                        templateDiffInterface.updateAllSharedStandards(targetSharedModels, standard);
                    }
                }
            }
        }
        return true;
    }

}
