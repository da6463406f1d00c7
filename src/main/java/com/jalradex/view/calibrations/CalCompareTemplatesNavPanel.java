/*
 * An empty placeholder panel: its constructor adds one inner MigLayout panel that createModelPanel
 * returns without adding any components.
 */
package com.jalradex.view.calibrations;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalCompareTemplatesNavPanel extends JPanel
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CalCompareTemplatesNavPanel.class);

	public CalCompareTemplatesNavPanel()
	{
		super(new MigLayout("fillx"));

		add(createModelPanel());
	}

	private JPanel createModelPanel()
	{
		JPanel panel = new JPanel(new MigLayout("fill"));



		return panel;
	}
}
