/*
 * Builds one row of a chemistry result display: an element panel, the value, its precision and,
 * optionally, a grade-range cell. The cells' backgrounds are coloured by the result's action-level
 * or detection state, and getFormulasColor is static so other views can reuse the same colour
 * choice.
 */
package com.jalradex.view;

import com.jalradex.ActionLevelResult;
import com.jalradex.BaseFrame;
import com.jalradex.components.AtomicElementPanel;
import com.jalradex.components.PBLabel;
import com.jalradex.ngdata.model.IFormattedChemResult;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class ResultItemPanel extends JPanel {

	public ResultItemPanel(IFormattedChemResult formattedChemResult, boolean gradeRangeAvailable, boolean isPCSCal, boolean isElementPro) {
		setLayout(new MigLayout("fill, ins 0"));

		EmptyBorder coloredLabelsBorder = new EmptyBorder(0, 10, 0, 10);
		// All cells share the size group "labels", so they take equal widths and grow together
		// across the row.
		String labelConstraints = "sg labels, push, grow, gapy 5";

		// May be null; the opaque labels then take their parent's background.
		Color formulasColor = getFormulasColor(formattedChemResult, isPCSCal, isElementPro);

		AtomicElementPanel atomicElementPanel = new AtomicElementPanel(formattedChemResult);
		add(atomicElementPanel, labelConstraints);

		JLabel percent = new JLabel(formattedChemResult.getValueString(), SwingConstants.LEFT);
		percent.setFont(percent.getFont().deriveFont(Font.PLAIN, 14));
		percent.setOpaque(true);
		percent.setBackground(formulasColor);
		percent.setBorder(coloredLabelsBorder);

		JLabel percentUncertainty = new JLabel(formattedChemResult.getPrecisionString(), SwingConstants.LEFT);
		percentUncertainty.setFont(percentUncertainty.getFont().deriveFont(Font.PLAIN, 14));
		percentUncertainty.setOpaque(true);
		percentUncertainty.setBorder(coloredLabelsBorder);
		// In element-pro mode only the value cell carries the detected/not-detected colour.
		if (!isElementPro) {
			percentUncertainty.setBackground(formulasColor);
		}

		if (formattedChemResult.isNominal() || formattedChemResult.isLe()) {
			//Nominal and less-than results are shown in light blue
			percent.setForeground(new Color(16, 147, 200));
			percentUncertainty.setForeground(new Color(16, 147, 200));
		}

		add(percent, labelConstraints);
		add(percentUncertainty, labelConstraints);

		if (gradeRangeAvailable) {
			PBLabel gradeCompare = new PBLabel("");
			gradeCompare.setHorizontalAlignment(SwingConstants.LEFT);
			gradeCompare.setOpaque(true);
			gradeCompare.setBorder(coloredLabelsBorder);
			gradeCompare.setFont(percentUncertainty.getFont().deriveFont(Font.PLAIN, 14));
			String gradeRangeString = formattedChemResult.getGradeRangeString();
			// A missing or empty range leaves the cell blank but still added, which keeps the
			// column in place. States other than the three listed keep the default background.
			if (gradeRangeString != null && ! gradeRangeString.isEmpty()) {
				gradeCompare.setText(formattedChemResult.getGradeRangeString());
				switch (formattedChemResult.getGradeComparisonState()) {
				case Negative:
					gradeCompare.setBackground(BaseFrame.LIGHT_RED);
					break;
				case Positive:
					gradeCompare.setBackground(BaseFrame.LIGHT_GREEN);
					break;
				case Borderline:
					gradeCompare.setBackground(BaseFrame.LIGHT_YELLOW);
					break;
				default:
					break;
				}
			}
			add(gradeCompare, labelConstraints);
		}
	}

	public static Color getFormulasColor(IFormattedChemResult chemResult) {
		return getFormulasColor(chemResult, false, false);
	}

	/**
	 * Action-level colouring applies unless isPCSCal is set or the result is null or Inactive;
	 * only then does isElementPro choose green for detected and red otherwise. Example: isPCSCal
	 * true with isElementPro false returns null, so no colour is applied. Action levels other than
	 * Pass, Fail and Inconclusive also return null.
	 */
	public static Color getFormulasColor(IFormattedChemResult chemResult, boolean isPCSCal, boolean isElementPro) {
		Color formulasColor = null;
		if (!isPCSCal && chemResult != null && chemResult.getActionLevelResult() != ActionLevelResult.Inactive) {
			switch (chemResult.getActionLevelResult()) {
			case Pass:
				formulasColor = BaseFrame.LIGHT_GREEN;
				break;
			case Fail:
				formulasColor = BaseFrame.LIGHT_RED;
				break;
			case Inconclusive:
				formulasColor = BaseFrame.LIGHT_YELLOW;
				break;
			default:
				break;
			}
		} else if (isElementPro) {
			formulasColor = chemResult.isDetected() ? BaseFrame.LIGHT_GREEN : BaseFrame.LIGHT_RED;
		}
		return formulasColor;
	}
}
