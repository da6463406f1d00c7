/*
 * A single calibration detail shown as one row of three labels: name, measured value and expected
 * value. Only the expected value is tinted, light red when the detail is a failure and light green
 * otherwise. The three labels share one MigLayout size group so that they get equal widths.
 */
package com.jalradex.view.calibrations;

import com.jalradex.BaseFrame;
import com.jalradex.uimodel.CalibrationDetail;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class CalDetailItemPanel extends JPanel
{
	public CalDetailItemPanel(CalibrationDetail detail)
	{

		setLayout(new MigLayout("fill, ins 0"));

		// One border shared by the name and expected labels gives them the same padding, 15 pixels
		// above and below and 10 at the sides.
		EmptyBorder coloredLabelsBorder = new EmptyBorder(15, 10, 15, 10);

		// "sg labels" puts all three labels in one size group, and "push, grow" makes them split
		// the row's spare space equally.
		String labelConstraints = "sg labels, push, grow, gapy 5";

		Color passFailColor = getPassFailColor(detail.isFailure());

		JLabel nameLabel = new JLabel(detail.getName(), SwingConstants.LEFT);
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.PLAIN, 17f));
		nameLabel.setOpaque(true);
		nameLabel.setBorder(coloredLabelsBorder);
		add(nameLabel, labelConstraints);

		JLabel valueLabel = new JLabel(detail.getValue(), SwingConstants.LEFT);
		valueLabel.setFont(valueLabel.getFont().deriveFont(Font.PLAIN, 14f));
		valueLabel.setOpaque(true);
		add(valueLabel, labelConstraints);

		JLabel expectedValueLabel = new JLabel(detail.getExpectedValue(), SwingConstants.LEFT);
		expectedValueLabel.setFont(expectedValueLabel.getFont().deriveFont(Font.PLAIN, 14f));
		expectedValueLabel.setOpaque(true);
		expectedValueLabel.setBackground(passFailColor);
		expectedValueLabel.setBorder(coloredLabelsBorder);
		add(expectedValueLabel, labelConstraints);
	}

	/**
	 * Maps the failure flag to the BaseFrame colour used as the expected label's background.
	 */
	private Color getPassFailColor(boolean failure)
	{
		if (failure)
		{
			return BaseFrame.LIGHT_RED;
		}
		else
		{
			return BaseFrame.LIGHT_GREEN;
		}
	}


}
