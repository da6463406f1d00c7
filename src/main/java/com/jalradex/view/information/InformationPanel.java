/*
 * Edits a table of test metadata records, loading them from the JSON file at
 * MainFrame.mPredefinedTestMetadataPath when built and writing them back on save. It listens for
 * InformationPanelEvent on the global bus, and events from another originator are queued onto the
 * Swing event thread, where codes 1, 2 and 3 run add, delete and save. Loading and saving go
 * through BackgroundTask with a loading overlay on MainFrame.mLayeredPane, using the onBefore,
 * onBackground and onAfter steps. A save that succeeds also disposes the dialog given through
 * setDialog.
 */
package com.jalradex.view.information;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;
import com.jalradex.MainFrame;
import com.jalradex.common.TestMetaObj;
import com.jalradex.components.JalradexChart.PBTable;
import com.jalradex.events.InformationPanelEvent;
import com.jalradex.uimodel.TestMetadataTableModel;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.OverlayLoadingBackgroundTask;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.EventObject;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InformationPanel extends JPanel
{
	static Logger logger = LoggerFactory.getLogger(InformationPanel.class);

	private PBTable mTable;
	public TestMetadataTableModel mTableModel = new TestMetadataTableModel();
	private JDialog mDialog;

	@Inject
	EventBus mGlobalEventBus;

	@Inject
	void setGlobalEventBus(EventBus eventBus)
	{
		mGlobalEventBus = eventBus;
		mGlobalEventBus.register(this);
	}

	public InformationPanel()
	{
		// Overrides editCellAt so that once the base class starts an edit in a text editor, the
		// whole current value is selected and typing replaces it.
		mTable = new PBTable(mTableModel)
		{
			@Override
			public boolean editCellAt(int row, int column, EventObject e)
			{
				boolean result = super.editCellAt(row, column, e);

				// This code forces the editor to select the current text value of the cell as an "edit cell event" is raised when you double-click on a text field
				final Component editor = getEditorComponent();

				if (editor != null && editor instanceof JTextComponent)
				{
					// For mouse-started edits the selection is deferred with invokeLater so it
					// runs after the click that started the edit is handled, since that click
					// could otherwise move the caret.
					if (e instanceof MouseEvent)
					{
						SwingUtilities.invokeLater(new Runnable(){
							@Override
							public void run() {
								((JTextComponent) editor).selectAll();
							}
						});
					}
					else
					{
						((JTextComponent) editor).selectAll();
					}

					return result;
				}
				return result;
			}
		};
		mTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE); //this allows an edit to happen without having to press return
		// With sorting on, view rows and model rows can differ, which is why doAdd and doDelete
		// convert between the two indices.
		mTable.setAutoCreateRowSorter(true);

		JScrollPane scrollPane = new JScrollPane(mTable);

		setLayout(new MigLayout("fill"));
		add(scrollPane, "grow, push, wrap");

		// Starts the background load as soon as the panel exists, so rows may appear after the
		// constructor returns.
		doRead();
	}

	private void doAdd()
	{
		TestMetaObj metaObj = new TestMetaObj();
		metaObj.mName = "Enter name here";

		mTableModel.addMetadata(metaObj);

		// The appended record is the last model row, and this finds where sorting placed it. For
		// example, with 5 rows sorted by name, model row 4 may sit at view row 0.
		int lastIndex = mTable.convertRowIndexToView(mTableModel.getRowCount() - 1);

		mTable.setRowSelectionInterval(lastIndex, lastIndex);
		mTable.scrollRectToVisible(new Rectangle(mTable.getCellRect(lastIndex, 0, true)));
	}

	private void doDelete()
	{
		int tableRow = mTable.getSelectedRow();

		if (tableRow >= 0)
		{
			int modelRow = mTable.convertRowIndexToModel(tableRow);
			// The dialog offers Yes/No/Cancel; OK_OPTION and YES_OPTION share the value 0, so
			// choosing Yes deletes the row.
			int resp = JOptionPane.showConfirmDialog(MainFrame.mLayeredPane, "Delete Row?");
			if (resp == JOptionPane.OK_OPTION)
			{
				mTableModel.deleteMetadata(modelRow);
			}
		}
		else
		{
			MainFrame.showMessageDialog("No row selected");
		}
	}

	private void doSave()
	{

		// With no rows nothing is written, so the file keeps its previous content.
		if(mTableModel.mTestMetadata.isEmpty()){
			MainFrame.showMessageDialog("No data to save");
			return;
		}

		BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane)
		{
			// Set in onBackground and read in onAfter to pick the result message.
			boolean success = true;

			@Override
			public void onBefore()
			{
				super.onBefore();
				mLoadingPane.mLabel.setText("Saving ...");
			}

			@Override
			public void onBackground()
			{
				Gson gson = new GsonBuilder().create();

				File file = new File(MainFrame.mPredefinedTestMetadataPath);

				// If the file cannot be created, success is cleared and the method returns, so
				// onAfter reports the failure.
				if (!file.exists())
				{
					try
					{
						file.createNewFile();
					}
					catch (IOException e)
					{
						success = false;
						MainFrame.showMessageDialog("Failed to create file: " + MainFrame.mPredefinedTestMetadataPath);
						return;
					}
				}

				try
				{
					// FileWriter replaces any existing content, and try-with-resources closes the
					// writer before the host dialog is disposed.
					try (FileWriter writer = new FileWriter(file))
					{
						gson.toJson(mTableModel.mTestMetadata, writer);
					}

					// mDialog is only set through setDialog; when it is null the save leaves any
					// window open.
					if(mDialog != null)
					{
						mDialog.dispose();
					}
				}
				catch (IOException e)
				{
					success = false;
					logger.error("Failed to save information fields.", e);
				}
			}

			@Override
			public void onAfter()
			{
				super.onAfter();
				if (success)
				{
					MainFrame.showMessageDialog("Saved Successfully.");
				}
				else
				{
					MainFrame.showMessageDialog("Save Failed, see log for detail.");
				}
			}

		});

	}

	private void doRead()
	{
		BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane)
		{
			@Override
			public void onBefore()
			{
				super.onBefore();
				mLoadingPane.mLabel.setText("Loading ...");
			}

			@Override
			public void onBackground()
			{
				File file = new File(MainFrame.mPredefinedTestMetadataPath);

				// With no file, the table is left as it is and nothing is logged.
				if (file.exists())
				{
					try (InputStream in = new FileInputStream(MainFrame.mPredefinedTestMetadataPath))
					{
						JsonReader reader = new JsonReader(new InputStreamReader(in));

						Gson gson = new GsonBuilder().create();

						TestMetaObj[] obj = gson.fromJson(reader, TestMetaObj[].class);
						mTableModel.setMetadata(obj);
					}
					catch (Exception e)
					{
						logger.error("Read metadata file failed.", e);
					}
				}

			}

		});
	}

	public void setDialog(JDialog dialog)
	{
		mDialog = dialog;
	}

	@Subscribe
	public void onInformationPanelEvent(final InformationPanelEvent anEvent)
	{
		// Skips events this panel posted and events with no originator; posts from
		// InformationNavPanel carry that panel and pass.
		if (anEvent.mOriginator == this || anEvent.mOriginator == null)
		{
			return;
		}
		// The handlers touch Swing components and dialogs, so they are queued on the event
		// dispatch thread instead of running inside the bus delivery.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				switch (anEvent.mAction)
				{
				case 1:
					doAdd();
					break;

				case 2:
					doDelete();
					break;

				case 3:
					doSave();
					break;
				// An unknown code shows a dialog and logs the message.
				default:
					String msg = "Invalid Information Panel Action: " + anEvent.mAction;
					MainFrame.showMessageDialog(msg);
					logger.error(msg, "e");
					break;
				}
			}
		});

	}

}
