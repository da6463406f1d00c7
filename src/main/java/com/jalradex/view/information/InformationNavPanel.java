/*
 * Shows a row of Add, Delete and Save buttons and turns each click into an InformationPanelEvent
 * on the injected global event bus. A click first clears the selected state of all three buttons,
 * then marks the clicked one and posts action code 1, 2 or 3 with this panel as originator. The
 * bus arrives through the injected setter after construction, and that setter also registers the
 * panel with it. doRefresh only clears the button selection.
 */
package com.jalradex.view.information;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.jalradex.components.PBButton;
import com.jalradex.events.InformationPanelEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InformationNavPanel extends JPanel
{
	private static final Logger logger = LoggerFactory.getLogger(InformationNavPanel.class);

	/**
	 * Passed as the originator of every posted event so subscribers can tell who sent it;
	 * InformationPanel drops events whose originator is itself or null, so these posts reach it.
	 */
	private final Object POST_ORIGINATOR = this;

	private PBButton mAdd;
	private PBButton mDelete;
	private PBButton mSave;

	@Inject
	EventBus mGlobalEventBus;

	@Inject
	void setGlobalEventBus(EventBus eventBus)
	{
		mGlobalEventBus = eventBus;
		mGlobalEventBus.register(POST_ORIGINATOR);
	}

	public InformationNavPanel()
	{
		setLayout(new MigLayout("fillx, insets 0"));

		add(createNavPanel(), "pushx, growx");

		// Leaves all three buttons unselected when the panel is first built.
		doRefresh();
	}

	private JPanel createNavPanel()
	{
		JPanel panel = new JPanel(new MigLayout("fill"));

		mAdd = new PBButton("Add");
		mAdd.addActionListener(mOnAddSelected);
		mAdd.setToolTipText("Add");

		mDelete = new PBButton("Delete");
		mDelete.addActionListener(mOnDeleteSelected);
		mDelete.setToolTipText("Delete");

		mSave = new PBButton("Save");
		mSave.addActionListener(mOnSaveSelected);
		mSave.setToolTipText("Save");

		// "split" keeps the three buttons in one cell, and "push, grow" makes them share its
		// width; H 35 sets the height of the first.
		panel.add(mAdd, "H 35, split, push, grow");
		panel.add(mDelete, "split, push, grow");
		panel.add(mSave, "split, push, grow");

		return panel;

	}

	/**
	 * Clearing all three before marking the clicked one keeps at most one button shown as
	 * selected.
	 */
	private void doUnselectAllButton()
	{
		mSave.setSelected(false);
		mAdd.setSelected(false);
		mDelete.setSelected(false);
	}

	// Action codes: 1 = add, 2 = delete, 3 = save
	private final ActionListener mOnAddSelected = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			doUnselectAllButton();

			mAdd.setSelected(true);

			// Code 1 makes InformationPanel run doAdd on the Swing event thread.
			mGlobalEventBus.post(new InformationPanelEvent(1, POST_ORIGINATOR));
		}
	};

	private final ActionListener mOnDeleteSelected = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			doUnselectAllButton();

			mDelete.setSelected(true);

			mGlobalEventBus.post(new InformationPanelEvent(2, POST_ORIGINATOR));
		}
	};

	private final ActionListener mOnSaveSelected = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			doUnselectAllButton();

			mSave.setSelected(true);

			mGlobalEventBus.post(new InformationPanelEvent(3, POST_ORIGINATOR));
		}
	};

	public void doRefresh()
	{
		doUnselectAllButton();
	}

}
