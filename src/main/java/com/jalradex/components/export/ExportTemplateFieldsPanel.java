/*
 * Presents a panel of checkboxes for choosing which result fields go into an export, and copies
 * those choices to and from either a list of template column items or a ResultExportSettings
 * object. The constructor creates every checkbox into two maps, then places only some of them into
 * titled sub-panels, depending on BaseFrame.mAnalyzerType and BaseFrame.isLIBZ(). Each
 * updateUiFrom... method first calls updateComponentsVisibility for its export mode (CSV,
 * multi-result PDF or single-result PDF) and then sets the checkboxes. The matching
 * update...FromUi method writes the selections back. Clicks on the column checkboxes are reported
 * through OnSelectionChangedListener.
 */
package com.jalradex.components.export;

import com.jalradex.BaseFrame;
import com.jalradex.common.ResultExportSettings;
import com.jalradex.components.PBCheckBox;
import com.jalradex.export.template.ColumnItem;
import com.jalradex.export.template.Constants.ColumnContent;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.utils.CommonUtils;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import static com.jalradex.utils.UiUtils.setTitledBorder;

public class ExportTemplateFieldsPanel extends JPanel {
	/**
	 * Inclusive bounds for the number-of-grades text field. MAX also serves as the fallback value
	 * whenever the field cannot be used.
	 */
	public static final int MIN_NUMBER_OF_GRADES_TO_DISPLAY_PDF = 0;
	public static final int MAX_NUMBER_OF_GRADES_TO_DISPLAY_PDF = 3;
	/**
	 * Keyed by ColumnContent so that template column items can be matched to their checkbox.
	 * ClassificationLevel and ActionLevel are only present when not LIBZ, so code that touches
	 * those two keys is guarded by the same test.
	 */
	private final Map<ColumnContent, PBCheckBox> mCommonCheckBoxes = new HashMap<>();
	/**
	 * Keyed by the checkbox label. The same literal strings are used in the constructor,
	 * addPdfField and the settings methods, so a mismatched string makes get return null.
	 */
	private final Map<String, PBCheckBox> mPdfCheckBoxes = new HashMap<>();
	private final JLabel mGradeToPdfExportLabel;
	private final JTextField mGradesToPdfExport;
	/**
	 * These three panels stay null unless the constructor branch that builds them runs: lead paint
	 * for non-NIR analyzers, VNIR and SWIR for NIR. That is why updateComponentsVisibility and
	 * setMatchFieldsVisibility check them for null.
	 */
	private JPanel mLeadPaintPanel;
	private JPanel mVnirMatchPanel;
	private JPanel mSwirMatchPanel;

	public ExportTemplateFieldsPanel(final OnSelectionChangedListener onSelectionChangedListener) {
		setLayout(new MigLayout("fill, insets 2 10 2 10"));
		setTitledBorder(this, "Export Fields");
		mCommonCheckBoxes.put(ColumnContent.TestDate, new PBCheckBox("Date"));
		mCommonCheckBoxes.put(ColumnContent.TestId, new PBCheckBox("Test #"));
		mCommonCheckBoxes.put(ColumnContent.SerialNumber, new PBCheckBox("Serial #"));
		mCommonCheckBoxes.put(ColumnContent.GradeMatch1, new PBCheckBox("Grade Match #1"));
		mCommonCheckBoxes.put(ColumnContent.GradeMatch2, new PBCheckBox("Grade Match #2"));
		mCommonCheckBoxes.put(ColumnContent.GradeMatch3, new PBCheckBox("Grade Match #3"));
		mCommonCheckBoxes.put(ColumnContent.UnitType, new PBCheckBox("Unit type"));
		mCommonCheckBoxes.put(ColumnContent.AnalyticalMode, new PBCheckBox("Mode"));
		mCommonCheckBoxes.put(ColumnContent.CalibrationModel, new PBCheckBox("Calibration Model/Matrix ID"));
		mCommonCheckBoxes.put(ColumnContent.PassFail, new PBCheckBox("Pass/Fail"));
		mCommonCheckBoxes.put(ColumnContent.PassFailGrade, new PBCheckBox("Pass/Fail Grade"));
		mCommonCheckBoxes.put(ColumnContent.PassFailScore, new PBCheckBox("Pass/Fail Score"));
		mCommonCheckBoxes.put(ColumnContent.PassFailThreshold, new PBCheckBox("Pass/Fail Threshold"));
		mCommonCheckBoxes.put(ColumnContent.DisplaySigma, new PBCheckBox("Display Sigma"));
		mCommonCheckBoxes.put(ColumnContent.LodSigma, new PBCheckBox("LOD Sigma"));
		mCommonCheckBoxes.put(ColumnContent.IsAveraged, new PBCheckBox("AVG"));
		mCommonCheckBoxes.put(ColumnContent.PlateId, new PBCheckBox("Gold PlateID"));
		mCommonCheckBoxes.put(ColumnContent.SWIRMatch1, new PBCheckBox("SWIR Match #1"));
		mCommonCheckBoxes.put(ColumnContent.SWIRMatch2, new PBCheckBox("SWIR Match #2"));
		mCommonCheckBoxes.put(ColumnContent.SWIRMatch3, new PBCheckBox("SWIR Match #3"));
		mCommonCheckBoxes.put(ColumnContent.VNIRMatch1, new PBCheckBox("VNIR Match #1"));
		mCommonCheckBoxes.put(ColumnContent.VNIRMatch2, new PBCheckBox("VNIR Match #2"));
		mCommonCheckBoxes.put(ColumnContent.VNIRMatch3, new PBCheckBox("VNIR Match #3"));
		mCommonCheckBoxes.put(ColumnContent.LibraryName, new PBCheckBox("Library Name"));
		mCommonCheckBoxes.put(ColumnContent.Scalars, new PBCheckBox("Scalars"));
		// These two checkboxes are created only outside LIBZ. Later code must test isLIBZ() before
		// looking them up.
		if (!BaseFrame.isLIBZ()) {
			mCommonCheckBoxes.put(ColumnContent.ClassificationLevel, new PBCheckBox("Classification Level"));
			mCommonCheckBoxes.put(ColumnContent.ActionLevel, new PBCheckBox("Action Level"));
		}
		//PDF Checkboxes
		mPdfCheckBoxes.put("Grade Match Score", new PBCheckBox("Grade Match Score"));
		mPdfCheckBoxes.put("Formulas", new PBCheckBox("Formulas"));
		mPdfCheckBoxes.put("Formula Calculations", new PBCheckBox("Formula Calculations"));
		mPdfCheckBoxes.put("Image", new PBCheckBox("Image"));
		mPdfCheckBoxes.put("Spectra", new PBCheckBox("Spectra"));
		//PDF Fields
		mGradeToPdfExportLabel = new JLabel("Num. of Grades to Display");
		mGradesToPdfExport = new JTextField();
		// Checks the typed text against the 0 to 3 range after every key release, so the user gets
		// feedback while typing. The stored value is read later by isNumberOfGradesValid and
		// updateSettingsFromUi.
		mGradesToPdfExport.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				CommonUtils.validatePositiveNumberInRange(mGradesToPdfExport, MIN_NUMBER_OF_GRADES_TO_DISPLAY_PDF, MAX_NUMBER_OF_GRADES_TO_DISPLAY_PDF);
			}
		});

		//Adding elements to  panel
		JPanel mainFieldsPanel = new JPanel(new MigLayout("fill, insets 2 10 2 10, gap 2"));
		setTitledBorder(mainFieldsPanel, "Main");
		addField(mainFieldsPanel, ColumnContent.TestDate);
		addField(mainFieldsPanel, ColumnContent.TestId);
		// The last field of a sub-panel is added with wrap false, so no empty row follows it.
		addField(mainFieldsPanel, ColumnContent.SerialNumber, false);
		addPanel(mainFieldsPanel);
		// Non-NIR analyzers get grade match and pass/fail groups. NIR gets VNIR and SWIR match
		// groups instead, so the checkboxes of the other branch exist in the map but are never
		// placed in the panel.
		if (BaseFrame.mAnalyzerType != InstrumentInfo.NIR) {
			JPanel gradePanel = new JPanel(new MigLayout("fill, insets 2 10 2 10, gap 2"));
			setTitledBorder(gradePanel, "Grade Match");
			addField(gradePanel, ColumnContent.GradeMatch1);
			addField(gradePanel, ColumnContent.GradeMatch2);
			addField(gradePanel, ColumnContent.GradeMatch3);
			// "split" lets the label share its cell with the text field that follows, and "wrap"
			// on the text field ends that row.
			gradePanel.add(mGradeToPdfExportLabel, "hidemode 3, split, pushx, growx");
			gradePanel.add(mGradesToPdfExport, "hidemode 3, pushx, growx, wrap");
			addPdfField(gradePanel, "Grade Match Score", false);

			JPanel passFailPanel = new JPanel(new MigLayout("fill, insets 2 10 2 10, gap 2"));
			setTitledBorder(passFailPanel, "Pass/Fail");
			addField(passFailPanel, ColumnContent.PassFail);
			addField(passFailPanel, ColumnContent.PassFailGrade);
			addField(passFailPanel, ColumnContent.PassFailScore);
			addField(passFailPanel, ColumnContent.PassFailThreshold, false);

			// Built for every non-NIR analyzer but added to this panel only for XRF.
			// updateComponentsVisibility still toggles it in the other cases.
			mLeadPaintPanel = new JPanel(new MigLayout("fill, insets 2 10 2 10, gap 2"));
			setTitledBorder(mLeadPaintPanel, "Lead Paint");
			// On LIBZ the two keys are absent, and addField would hand a null component to the
			// panel. The panel is left empty instead.
			if (!BaseFrame.isLIBZ()) {
				addField(mLeadPaintPanel, ColumnContent.ClassificationLevel);
				addField(mLeadPaintPanel, ColumnContent.ActionLevel, false);
			}
			addPanel(gradePanel);
			addPanel(passFailPanel);
			if (BaseFrame.mAnalyzerType == InstrumentInfo.XRF) {
				addPanel(mLeadPaintPanel);
			}
		} else {
			mVnirMatchPanel = new JPanel(new MigLayout("fill, insets 2 10 2 10, gap 2"));
			setTitledBorder(mVnirMatchPanel, "VNIR Match");
			addField(mVnirMatchPanel, ColumnContent.VNIRMatch1);
			addField(mVnirMatchPanel, ColumnContent.VNIRMatch2);
			addField(mVnirMatchPanel, ColumnContent.VNIRMatch3);
			addPanel(mVnirMatchPanel);
			mSwirMatchPanel = new JPanel(new MigLayout("fill, insets 2 10 2 10, gap 2"));
			setTitledBorder(mSwirMatchPanel, "SWIR Match");
			addField(mSwirMatchPanel, ColumnContent.SWIRMatch1);
			addField(mSwirMatchPanel, ColumnContent.SWIRMatch2);
			addField(mSwirMatchPanel, ColumnContent.SWIRMatch3, false);
			addPanel(mSwirMatchPanel);
		}
		JPanel otherPanel = new JPanel(new MigLayout("fill, insets 2 10 2 10, gap 2"));
		setTitledBorder(otherPanel, "Other");
		setUpOtherPanel( otherPanel );
		addPanel(otherPanel);
		// Listeners go only on the column checkboxes. The PDF checkboxes and the grade count field
		// never notify. The callback receives the checkbox label text rather than the
		// ColumnContent key.
		for (final Map.Entry<ColumnContent, PBCheckBox> entry : mCommonCheckBoxes.entrySet()) {
			entry.getValue().addActionListener(changeEvent -> onSelectionChangedListener.onChanged(entry.getValue().getText(),
					entry.getValue().isSelected()));
		}
	}
	/**
	 * Fills the "Other" group in a fixed order. NIR gets Scalars and Library Name, while other
	 * analyzers get Unit type, Calibration Model, the formula PDF fields, the sigma fields and
	 * Gold PlateID. Mode, Image, Spectra and AVG appear for both.
	 */
	public void setUpOtherPanel(JPanel otherPanel){
		if (BaseFrame.mAnalyzerType != InstrumentInfo.NIR) {
			addField(otherPanel, ColumnContent.UnitType);
		}
		addField(otherPanel, ColumnContent.AnalyticalMode);
		if (BaseFrame.mAnalyzerType == InstrumentInfo.NIR) {
			addField(otherPanel, ColumnContent.Scalars);
		} else {
			addField(otherPanel, ColumnContent.CalibrationModel);
			addPdfField(otherPanel, "Formulas");
			addPdfField(otherPanel, "Formula Calculations");
			addField(otherPanel, ColumnContent.DisplaySigma);
			addField(otherPanel, ColumnContent.LodSigma);
		}
		addPdfField(otherPanel, "Image");
		addPdfField(otherPanel, "Spectra");
		addField(otherPanel, ColumnContent.IsAveraged);
		if (BaseFrame.mAnalyzerType != InstrumentInfo.NIR) {
			addField(otherPanel, ColumnContent.PlateId, false);
		} else {
			addField(otherPanel, ColumnContent.LibraryName);
		}
	}
	/**
	 * The template is used only for multi-result exports. isCsvExport true gives CSV mode (true,
	 * false), and false gives multi-PDF mode (false, true). Column items whose content has no
	 * checkbox in the map are skipped.
	 */
	public void updateUiFromTemplate(final List<ColumnItem> columnItems, final boolean isCsvExport) {
		updateComponentsVisibility(isCsvExport, !isCsvExport);
		for (final ColumnItem columnItem : columnItems) {
			final PBCheckBox checkBox = mCommonCheckBoxes.get(columnItem.getContent());
			if (checkBox != null) {
				checkBox.setSelected(columnItem.isSelected());
			}
		}
	}

	/**
	 * Mirrors updateUiFromTemplate. Items without a checkbox keep their current selection, so
	 * unmapped columns pass through unchanged.
	 */
	public void updateTemplateFromUi(final List<ColumnItem> columnItems) {
		for (final ColumnItem columnItem : columnItems) {
			final PBCheckBox checkBox = mCommonCheckBoxes.get(columnItem.getContent());
			if (checkBox != null) {
				columnItem.setSelected(checkBox.isSelected());
			}
		}
	}

	/**
	 * (false, false) selects single-result PDF mode. Every key read here is put unconditionally in
	 * the constructor, so get never returns null. ClassificationLevel and ActionLevel are not part
	 * of these settings.
	 */
	public void updateUiFromSettings(final ResultExportSettings resultExportSettings) {
		updateComponentsVisibility(false, false);
		mCommonCheckBoxes.get(ColumnContent.TestDate).setSelected(resultExportSettings.isExportingDate());
		mCommonCheckBoxes.get(ColumnContent.TestId).setSelected(resultExportSettings.isExportingTestNum());
		mCommonCheckBoxes.get(ColumnContent.SerialNumber).setSelected(resultExportSettings.isExportingSerialNum());
		// The stored number is shown as is. The range is checked only later, by
		// isNumberOfGradesValid.
		mGradesToPdfExport.setText(String.valueOf(resultExportSettings.getNumberOfGradesToDisplay()));
		mPdfCheckBoxes.get("Grade Match Score").setSelected(resultExportSettings.isExportingGradeMatchScore());
		mCommonCheckBoxes.get(ColumnContent.PassFail).setSelected(resultExportSettings.isExportingPassFail());
		mCommonCheckBoxes.get(ColumnContent.PassFailGrade).setSelected(resultExportSettings.isExportingPassFailGrade());
		mCommonCheckBoxes.get(ColumnContent.PassFailScore).setSelected(resultExportSettings.isExportingPassFailScore());
		mCommonCheckBoxes.get(ColumnContent.PassFailThreshold).setSelected(resultExportSettings.isExportingPassFailThreshold());
		mCommonCheckBoxes.get(ColumnContent.UnitType).setSelected(resultExportSettings.isExportingUnits());
		mCommonCheckBoxes.get(ColumnContent.AnalyticalMode).setSelected(resultExportSettings.isExportingMode());
		mCommonCheckBoxes.get(ColumnContent.CalibrationModel).setSelected(resultExportSettings.isExportingCalModelMatrixID());
		mPdfCheckBoxes.get("Formulas").setSelected(resultExportSettings.isExportingFormulas());
		mPdfCheckBoxes.get("Formula Calculations").setSelected(resultExportSettings.isExportingFormulaCalcs());
		mPdfCheckBoxes.get("Image").setSelected(resultExportSettings.isExportingImage());
		mPdfCheckBoxes.get("Spectra").setSelected(resultExportSettings.isExportingSpectra());
		mCommonCheckBoxes.get(ColumnContent.DisplaySigma).setSelected(resultExportSettings.isExportingDisplaySigma());
		mCommonCheckBoxes.get(ColumnContent.LodSigma).setSelected(resultExportSettings.isExportingLODSigma());
		mCommonCheckBoxes.get(ColumnContent.PlateId).setSelected(resultExportSettings.isShowGoldPlateIdEnabled());
		mCommonCheckBoxes.get(ColumnContent.LibraryName).setSelected(resultExportSettings.isShowLibraryNameEnabled());
		mCommonCheckBoxes.get(ColumnContent.Scalars).setSelected(resultExportSettings.isShowScalarsEnabled());
		mCommonCheckBoxes.get(ColumnContent.VNIRMatch1).setSelected(resultExportSettings.isShowVNIRMatch1Enabled());
		mCommonCheckBoxes.get(ColumnContent.VNIRMatch2).setSelected(resultExportSettings.isShowVNIRMatch2Enabled());
		mCommonCheckBoxes.get(ColumnContent.VNIRMatch3).setSelected(resultExportSettings.isShowVNIRMatch3Enabled());
		mCommonCheckBoxes.get(ColumnContent.SWIRMatch1).setSelected(resultExportSettings.isShowSWIRMatch1Enabled());
		mCommonCheckBoxes.get(ColumnContent.SWIRMatch2).setSelected(resultExportSettings.isShowSWIRMatch2Enabled());
		mCommonCheckBoxes.get(ColumnContent.SWIRMatch3).setSelected(resultExportSettings.isShowSWIRMatch3Enabled());
	}

	/**
	 * The match panels exist only on NIR analyzers, so on other analyzers this call has no effect.
	 */
	public void setMatchFieldsVisibility(boolean isVisible) {
		if (mVnirMatchPanel != null) {
			mVnirMatchPanel.setVisible(isVisible);
		}
		if (mSwirMatchPanel != null) {
			mSwirMatchPanel.setVisible(isVisible);
		}
	}

	/**
	 * Returns true for a whole number from 0 to 3. Otherwise it rewrites the field to the maximum
	 * and returns false. For example, "5" fails the range test and "" throws
	 * NumberFormatException, and both leave the field reading "3".
	 */
	public boolean isNumberOfGradesValid() {
		try {
			final int numOfGrades = Integer.parseInt(mGradesToPdfExport.getText());
			if (numOfGrades >= MIN_NUMBER_OF_GRADES_TO_DISPLAY_PDF && numOfGrades <= MAX_NUMBER_OF_GRADES_TO_DISPLAY_PDF) {
				return true;
			}
		} catch (final NumberFormatException e) {}
		//If number of grades is not valid - change behaviour to default
		mGradesToPdfExport.setText(String.valueOf(MAX_NUMBER_OF_GRADES_TO_DISPLAY_PDF));
		mGradesToPdfExport.setBackground(Color.white);
		return false;
	}

	/**
	 * Writes every checkbox back into the settings object, including checkboxes that are currently
	 * hidden or not placed in any panel.
	 */
	public void updateSettingsFromUi(final ResultExportSettings resultExportSettings) {
		resultExportSettings.setExportingDate(mCommonCheckBoxes.get(ColumnContent.TestDate).isSelected());
		resultExportSettings.setExportingTestNum(mCommonCheckBoxes.get(ColumnContent.TestId).isSelected());
		resultExportSettings.setExportingSerialNum(mCommonCheckBoxes.get(ColumnContent.SerialNumber).isSelected());
		try {
			// Only text that does not parse falls back to 3. A number outside the range, such as
			// 7, is stored exactly as typed.
			resultExportSettings.setNumberOfGradesToDisplay(Integer.parseInt(mGradesToPdfExport.getText()));
		} catch (final NumberFormatException e) {
			resultExportSettings.setNumberOfGradesToDisplay(MAX_NUMBER_OF_GRADES_TO_DISPLAY_PDF);
			// Restores the field's background after the value falls back to the maximum.
			mGradesToPdfExport.setBackground(Color.white);
		}
		resultExportSettings.setExportingGradeMatchScore(mPdfCheckBoxes.get("Grade Match Score").isSelected());
		resultExportSettings.setExportingPassFail(mCommonCheckBoxes.get(ColumnContent.PassFail).isSelected());
		resultExportSettings.setExportingPassFailGrade(mCommonCheckBoxes.get(ColumnContent.PassFailGrade).isSelected());
		resultExportSettings.setExportingPassFailScore(mCommonCheckBoxes.get(ColumnContent.PassFailScore).isSelected());
		resultExportSettings.setExportingPassFailThreshold(mCommonCheckBoxes.get(ColumnContent.PassFailThreshold).isSelected());
		resultExportSettings.setExportingUnits(mCommonCheckBoxes.get(ColumnContent.UnitType).isSelected());
		resultExportSettings.setExportingMode(mCommonCheckBoxes.get(ColumnContent.AnalyticalMode).isSelected());
		resultExportSettings.setExportingCalModelMatrixID(mCommonCheckBoxes.get(ColumnContent.CalibrationModel).isSelected());
		resultExportSettings.setExportingFormulas(mPdfCheckBoxes.get("Formulas").isSelected());
		resultExportSettings.setExportingFormulasCalcs(mPdfCheckBoxes.get("Formula Calculations").isSelected());
		resultExportSettings.setExportingImage(mPdfCheckBoxes.get("Image").isSelected());
		resultExportSettings.setExportingSpectra(mPdfCheckBoxes.get("Spectra").isSelected());
		resultExportSettings.setExportingDisplaySigma(mCommonCheckBoxes.get(ColumnContent.DisplaySigma).isSelected());
		resultExportSettings.setExportingLODSigma(mCommonCheckBoxes.get(ColumnContent.LodSigma).isSelected());
		resultExportSettings.setShowGoldPlateId(mCommonCheckBoxes.get(ColumnContent.PlateId).isSelected());
		resultExportSettings.setShowLibraryName(mCommonCheckBoxes.get(ColumnContent.LibraryName).isSelected());
		resultExportSettings.setShowScalars(mCommonCheckBoxes.get(ColumnContent.Scalars).isSelected());
		resultExportSettings.setShowVNIRMatch1(mCommonCheckBoxes.get(ColumnContent.VNIRMatch1).isSelected());
		resultExportSettings.setShowVNIRMatch2(mCommonCheckBoxes.get(ColumnContent.VNIRMatch2).isSelected());
		resultExportSettings.setShowVNIRMatch3(mCommonCheckBoxes.get(ColumnContent.VNIRMatch3).isSelected());
		resultExportSettings.setShowSWIRMatch1(mCommonCheckBoxes.get(ColumnContent.SWIRMatch1).isSelected());
		resultExportSettings.setShowSWIRMatch2(mCommonCheckBoxes.get(ColumnContent.SWIRMatch2).isSelected());
		resultExportSettings.setShowSWIRMatch3(mCommonCheckBoxes.get(ColumnContent.SWIRMatch3).isSelected());
	}

	private void addPanel(final JPanel panel) {
		addPanel(panel, true);
	}

	/**
	 * Panels are stacked one per row by default, and each stretches to the full width.
	 */
	private void addPanel(final JPanel panel, final boolean wrap) {
		add(panel, "hidemode 3, pushx, growx" + (wrap ? ", wrap" : ""));
	}

	private void addField(final JPanel panel, final ColumnContent name) {
		addField(panel, name, true);
	}

	private void addPdfField(final JPanel panel, final String name) {
		addPdfField(panel, name, true);
	}

	/**
	 * The key must have a checkbox in mCommonCheckBoxes, otherwise a null component reaches
	 * panel.add.
	 */
	private void addField(final JPanel panel, final ColumnContent name, final boolean wrap) {
		panel.add(mCommonCheckBoxes.get(name), "hidemode 3, pushx, growx" + (wrap ? ", wrap" : ""));
	}

	private void addPdfField(final JPanel panel, final String name, final boolean wrap) {
		panel.add(mPdfCheckBoxes.get(name), "hidemode 3, pushx, growx" + (wrap ? ", wrap" : ""));
	}

	/**
	 * CSV (true, false) shows grade matches, AVG, PlateID, lead paint and the match panels, and
	 * hides the PDF-only fields. Multi-PDF (false, true) shows grade matches and AVG but hides
	 * PlateID, lead paint, the match panels and the PDF fields. Single PDF (false, false) shows
	 * only the grade count field and the PDF checkboxes among these.
	 */
	private void updateComponentsVisibility(final boolean isCsvExport, final boolean isMultiPdfExport) {
		boolean isInMultiExportMode = isCsvExport || isMultiPdfExport;
		//Fields available only in multi-result export modes (plate id only in CSV)
		mCommonCheckBoxes.get(ColumnContent.GradeMatch1).setVisible(isInMultiExportMode);
		mCommonCheckBoxes.get(ColumnContent.GradeMatch2).setVisible(isInMultiExportMode);
		mCommonCheckBoxes.get(ColumnContent.GradeMatch3).setVisible(isInMultiExportMode);
		mCommonCheckBoxes.get(ColumnContent.IsAveraged).setVisible(isInMultiExportMode);
		mCommonCheckBoxes.get(ColumnContent.PlateId).setVisible(isCsvExport);

		//Fields available only in SINGLE result to PDF mode
		mGradeToPdfExportLabel.setVisible(!isInMultiExportMode);
		mGradesToPdfExport.setVisible(!isInMultiExportMode);
		mPdfCheckBoxes.get("Grade Match Score").setVisible(!isInMultiExportMode);
		mPdfCheckBoxes.get("Formulas").setVisible(!isInMultiExportMode);
		mPdfCheckBoxes.get("Formula Calculations").setVisible(!isInMultiExportMode);
		mPdfCheckBoxes.get("Image").setVisible(!isInMultiExportMode);
		mPdfCheckBoxes.get("Spectra").setVisible(!isInMultiExportMode);

		//Lead paint fields available only in CSV mode
		if (mLeadPaintPanel != null) {
			mLeadPaintPanel.setVisible(isCsvExport);
		}

		//Classification level shown in CSV mode unless the anode is tungsten
		if (isCsvExport && !BaseFrame.isLIBZ()) {
			mCommonCheckBoxes.get(ColumnContent.ClassificationLevel).setVisible(!BaseFrame.mIsTungstenAnode);
		}
		// The VNIR/SWIR match groups are shown only for CSV export.
		setMatchFieldsVisibility(isCsvExport);

	}

	/**
	 * Counts column checkboxes that are enabled, selected and visible, leaving out
	 * ClassificationLevel and ActionLevel. For example, with Date, Test # and Action Level ticked
	 * and all three shown, the result is 2. The PDF checkboxes are never counted.
	 */
	public int getNumberOfSelectedFields() {
		int selectedFields = 0;
		for (final Map.Entry<ColumnContent, PBCheckBox> entry : mCommonCheckBoxes.entrySet()) {
			if (entry.getValue().isEnabled() && entry.getValue().isSelected()
					&& entry.getValue().isVisible()
					&& !entry.getKey().equals(ColumnContent.ClassificationLevel)
					&& !entry.getKey().equals(ColumnContent.ActionLevel)) {
				selectedFields++;
			}
		}
		return selectedFields;
	}

	/**
	 * Receives the label text of the clicked column checkbox and its new selected state.
	 */
	public interface OnSelectionChangedListener {
		void onChanged(String fieldName, boolean isSelected);
	}
}
