/*
 * Builds a bar of two buttons, Image and Video, that share the panel's width, and joins the
 * injected global event bus. The constructor lays out the buttons first; the injector then
 * supplies the bus, and the setter registers the panel as a subscriber.
 */
package com.jalradex.view.liveview;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.jalradex.components.PBButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyzerViewNavPanel extends JPanel
{
	private static final Logger logger = LoggerFactory.getLogger(AnalyzerViewNavPanel.class);
	private PBButton mImage;
	private PBButton mVideo;

	@Inject
	EventBus mGlobalEventBus;

	@Inject
	void setGlobalEventBus(EventBus eventBus)
	{
		mGlobalEventBus = eventBus;
		mGlobalEventBus.register(this);
	}

	public AnalyzerViewNavPanel()
	{
		setLayout(new MigLayout("fill, insets 0"));
		add(createContentPanel(), "push, grow");
	}

	private JPanel createContentPanel()
	{
		JPanel panel = new JPanel(new MigLayout("fill"));

		mImage = new PBButton("Image");
		// Not focusable, so clicking the button leaves keyboard focus where it was.
		mImage.setFocusable(false);
		mImage.addActionListener(mOnImageSelected);

		mVideo = new PBButton("Video");
		mVideo.setFocusable(false);
		mVideo.addActionListener(mOnVideoSelected);

		// "split" places both buttons in one layout cell, and "grow, push" on each makes them
		// divide the available width.
		panel.add(mImage, "split, grow, push");
		panel.add(mVideo, "grow, push");
		return panel;
	}

	private final ActionListener mOnImageSelected = new ActionListener()
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			return;
		}
	};

	private final ActionListener mOnVideoSelected = new ActionListener()
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			return;
		}
	};
}
