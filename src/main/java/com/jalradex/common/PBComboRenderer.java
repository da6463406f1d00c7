/*
 * String renderer that shows the given title and centers its text.
 */
package com.jalradex.common;

import javax.swing.JLabel;

public class PBComboRenderer extends StringCellRenderer {
	public PBComboRenderer(String title) {
		super(title);
		setHorizontalAlignment(JLabel.CENTER);
	}

}
