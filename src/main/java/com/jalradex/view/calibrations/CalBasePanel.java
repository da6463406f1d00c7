/*
 * A Swing panel for picking, creating, renaming, copying, deleting and exporting the calibration
 * models of whichever mode configuration was last announced on the global event bus. A
 * CalibrationSelectedEvent records the mode configuration; onDisplay then reloads the combo box on
 * a background task. Each later combo selection enables the action buttons and posts a
 * BaseSelectedEvent. The action handlers ask the controller for the mode configuration's models,
 * store them in mBases, and then mirror any change in the combo box model. The panel's state is
 * meant to be touched on the Swing event thread, which is why event handlers hop there with
 * invokeLater.
 */
package com.jalradex.view.calibrations;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.BaseFrame;
import com.jalradex.Dimension;
import com.jalradex.Unit;
import com.jalradex.components.CalCopyPanel;
import com.jalradex.components.CreateBasePanel;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBComboBox;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.events.CalibrationSelectedEvent;
import com.jalradex.events.WorkInProgressEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalHomeControllerInterface;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.uimodel.ItemWithStatus;
import com.jalradex.uimodel.ItemWithStatusRenderer;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.CalibrationUtils;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.view.BasePanel;
import com.jalradex.view.DisplayInterface;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalBasePanel extends BasePanel implements DisplayInterface
{
	private static final Logger logger = LoggerFactory.getLogger(CalHomePanel.class);

	private static final String WIP_LOADING_ALL_MSG = "Loading Calibrations ...";
	/**
	 * Backing model for the combo box. After a load its first entry is null, a blank choice that
	 * stands for "no model selected".
	 */
	private final DefaultComboBoxModel<ItemWithStatus> mModelComboBoxModel;
	@Inject EventBus mGlobalEventBus;
	private PBComboBox<ItemWithStatus> mModelComboBox;
	private ItemWithStatusRenderer mModelCellRenderer;
	private PBButton mDeleteButton;
	private PBButton mRenameButton;
	private PBButton mCopyButton;
	private PBButton mExportButton;
	private PBButton mCalibrationReportButton;
	/**
	 * Set while onDisplay runs the synchronous part of a reload, so that combo events fired by
	 * removeAllElements do not reach doComboModelSelected.
	 */
	private boolean mSettingInitialData = false;
	private String mSelectedModelName;
	/**
	 * Most recent mode configuration selection. It stays null until the first event arrives, and
	 * every action checks it before talking to the controller.
	 */
	private CalibrationSelectedEvent mCalibrationSelectedEvent = null;
	/**
	 * Models of the current mode configuration. Each action and each background load overwrites
	 * it, so it only reflects the most recent fetch.
	 */
	private Collection<ICalibrationModel> mBases;
	private CalHomeControllerInterface mController;

	public CalBasePanel()
	{
		// "fillx" together with "wrap" on the first child stacks the selector above the button
		// grid, both stretched to the panel width.
		super(new MigLayout("fillx"));

		mModelComboBoxModel = new DefaultComboBoxModel<>();
		add(createSelectModelPanel(), "w 400, align center, pushx, growx, wrap");
		add(createModelActionPanel(), "w 400, align center, pushx, growx");
	}

	@Override
	public void setController(BaseControllerInterface controller)
	{
		this.mController = (CalHomeControllerInterface)controller;
	}

	@Inject
	void setGlobalEventBus(EventBus eventBus)
	{
		this.mGlobalEventBus = eventBus;
		// Registering here is what makes the @Subscribe handler below receive
		// CalibrationSelectedEvent posts.
		mGlobalEventBus.register(this);
	}

	private JPanel createSelectModelPanel()
	{
		JPanel panel = new JPanel(new MigLayout("fill"));

		mModelCellRenderer = new ItemWithStatusRenderer();
		mModelComboBox = new PBComboBox<>(mModelComboBoxModel);
		mModelComboBox.setRenderer(mModelCellRenderer);
		mModelComboBox.addActionListener(event -> doComboModelSelected());
		panel.add(mModelComboBox, "pushx, growx, H 70");

		return panel;
	}

	/**
	 * Buttons sit in a two-column grid given by explicit cell coordinates. Report and export are
	 * created in every mode so doComboModelSelected can enable them, but they are only added to
	 * the layout in LIBZ mode.
	 */
	private JPanel createModelActionPanel()
	{
		JPanel panel = new JPanel(new MigLayout("fill"));

		PBButton addNewButton = new PBButton("Add New");
		addNewButton.setToolTipText("Create a new calibration.");
		addNewButton.addActionListener(event -> doAddNew());

		mDeleteButton = new PBButton("Delete");
		mDeleteButton.setToolTipText("Delete calibration.");
		mDeleteButton.addActionListener(event -> doDeleteModel());

		mRenameButton = new PBButton("Rename");
		mRenameButton.setToolTipText("Rename calibration.");
		mRenameButton.addActionListener(event -> doRename());

		mCopyButton = new PBButton("Copy");
		mCopyButton.setToolTipText("Copy calibration.");
		mCopyButton.addActionListener(event -> doCopy());

		mExportButton = new PBButton("Export");
		mExportButton.setToolTipText("Export the calibration");
		mExportButton.addActionListener(event -> doExport());

		mCalibrationReportButton = new PBButton("<HTML><CENTER>Calibration<BR>Report</CENTER></HTML>");
		mCalibrationReportButton.setToolTipText("Calibration Report");
		mCalibrationReportButton.addActionListener(actionEvent ->
		{
			ItemWithStatus selectedItem = (ItemWithStatus) mModelComboBox.getSelectedItem();
			if(selectedItem != null)
				CalibrationUtils.doShowBaseCalibrationReport(mController, selectedItem.getName());
		});


		panel.add(addNewButton, "H 70, cell 0 0, pushx, grow");
		panel.add(mDeleteButton, "H 70, cell 1 0, pushx, grow");
		panel.add(mRenameButton, "H 70, cell 0 1, pushx, grow");
		panel.add(mCopyButton, "H 70, cell 1 1, pushx, grow");

		if (BaseFrame.isLIBZ())
		{
			panel.add(mCalibrationReportButton, "H 70, cell 0 2, pushx, grow");
			panel.add(mExportButton, "H 70, cell 1 2, pushx, grow");
		}

		return panel;
	}

	private void doComboModelSelected()
	{
		// Ignores the combo events fired while a reload empties the model.
		if(mSettingInitialData)return;

		ItemWithStatus selectedItem = (ItemWithStatus) mModelComboBox.getSelectedItem();
		mSelectedModelName = selectedItem != null ? selectedItem.getName() : null;

		// Selecting the leading null entry disables every action button except Add New.
		boolean enable = mSelectedModelName != null;
		mDeleteButton.setEnabled(enable);
		mRenameButton.setEnabled(enable);
		// Copy also stays off for alloy and mining application types.
		mCopyButton.setEnabled(enable && !disableCopyButton());
		mExportButton.setEnabled(enable);
		mCalibrationReportButton.setEnabled(enable);

		if (BaseFrame.isLIBZ())
		{
			mModelCellRenderer.setBaseStatus(mSelectedModelName, mController.getCalModelStatus(BaseFrame.mAppType, mSelectedModelName));
		}

		// Until a mode configuration has been selected there is nothing to attach the model name
		// to, so no event is posted.
		if(mCalibrationSelectedEvent != null)
		{
			mGlobalEventBus.post(new BaseSelectedEvent(mCalibrationSelectedEvent.mModeCfgName, mSelectedModelName, mCalibrationSelectedEvent.mApplicationType));
		}

	}

	private void doAddNew()
	{
		doAddCalibrationModel();
	}

	private void doAddCalibrationModel()
	{
		if (mCalibrationSelectedEvent == null)
		{
			BaseFrame.showMessageDialog("No Calibration Selected.");
			return;
		}
		JDialog dialog = DialogManager.borrowAModalDialog();
		// The modal dialog makes setVisible below block until the user closes it, so the getters
		// that follow read the final input.
		dialog.setModal(true);
		// The model holds the leading null entry, so a size of 1 means the mode configuration has
		// no models yet; only then does the dialog offer a unit choice.
		final boolean needToShowUnitSelection = mModelComboBoxModel.getSize() == 1;
		// mCalibrationSelectedEvent was checked for null above, before the dialog was borrowed.
		CreateBasePanel createBasePanel = new CreateBasePanel(mCalibrationSelectedEvent.mApplicationType, needToShowUnitSelection);
		createBasePanel.setDialog(dialog);
		dialog.getContentPane().add(createBasePanel);
		dialog.pack();
		dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
		dialog.setVisible(true);

		String name = createBasePanel.getBaseName();
		Dimension dimension = createBasePanel.getDimension();
		Unit unit = createBasePanel.getUnit();

		if(!StringUtils.isEmpty(name) && mCalibrationSelectedEvent != null)
		{
			// Validation order is trim, then blank, space and underscore checks, then uniqueness.
			// For example, " ab c " trims to "ab c" and is rejected for its space.
			name = name.trim();
			if (name.isEmpty())
			{
				BaseFrame.showMessageDialog("Calibration model name can not be blank.");
			}
			else if (name.contains(" "))
			{
				BaseFrame.showMessageDialog("Calibration model name can not contains space.");
			}
			else if (name.contains("_"))
			{
				BaseFrame.showMessageDialog("Name can not contain underscore _");
			}
			else
			{
				Object modeConfiguration = mController.getModelByAppTypeAndName(mCalibrationSelectedEvent.mApplicationType, mCalibrationSelectedEvent.mModeCfgName);
				if(modeConfiguration == null)
				{
					BaseFrame.showMessageDialog("Missing Mode Configuration for calibration model");
					return;
				}
				mBases = mController.getModelsForModeCfg(modeConfiguration);

				// When the model list is null the uniqueness check is skipped and the model is
				// still added.
				if(mBases != null)
				{

					boolean isNameInUse = mController.checkIfModelNameInUse(mBases, name);
					if(isNameInUse)
					{
						BaseFrame.showMessageDialog("Calibration model name is already in use.");
						return;
					}
				}

				// The new entry is appended unsorted; it takes its sorted place only on the next
				// reload.
				mController.addCalibrationModel(modeConfiguration, name, unit, dimension);
				ItemWithStatus newItem = new ItemWithStatus(name, mController.getCalModelStatus(BaseFrame.mAppType, name));
				mModelComboBoxModel.addElement(newItem);
				mModelComboBox.setSelectedItem(newItem);
			}
		}
	}

	private void doRename()
	{
		String selectedModelName = getSelectedModelName();
		if (selectedModelName == null || mCalibrationSelectedEvent == null)
		{
			BaseFrame.showMessageDialog("No Calibration Selected.");
			return;
		}

		String newName = JOptionPane.showInputDialog(BaseFrame.mLayeredPane, "Enter new name: ",
			"Rename Calibration",
			JOptionPane.QUESTION_MESSAGE);

		// showInputDialog returns null when the user cancels, which ends the rename silently.
		if(newName == null)
		{
			return;
		}
		if(com.jalradex.StringUtils.isEmptyString(newName))
		{
			BaseFrame.showMessageDialog("Name can't be empty");
			return;
		}
		newName = newName.trim();
		// isNameValid is relied on to report its own error, since nothing is shown here when it
		// fails.
		if (!CalibrationUtils.isNameValid(newName, null))
		{
			return;
		}

		Object modeConfiguration = mController.getModelByAppTypeAndName(mCalibrationSelectedEvent.mApplicationType, mCalibrationSelectedEvent.mModeCfgName);
		mBases = modeConfiguration != null ? mController.getModelsForModeCfg(modeConfiguration) : null;

		// Renaming only happens when the mode configuration has at least one model.
		if(mBases != null && !mBases.isEmpty())
		{
			boolean isNameInUse = mController.checkIfModelNameInUse(mBases, newName);
			if(isNameInUse)
			{
				BaseFrame.showMessageDialog("Calibration model name is already in use.");
				return;
			}
			mController.renameModel(mBases, selectedModelName, newName);
			// Reusing the old index keeps the renamed entry in place. For example, a model at
			// index 3 is removed, its renamed entry is inserted at 3, and index 3 is selected
			// again.
			int currentSelectedIndex = mModelComboBox.getSelectedIndex();
			mModelComboBox.removeItem(new ItemWithStatus(selectedModelName));
			mModelComboBox.insertItemAt(new ItemWithStatus(newName, mController.getCalModelStatus(BaseFrame.mAppType, newName)), currentSelectedIndex);
			mModelComboBox.setSelectedIndex(currentSelectedIndex);
			mGlobalEventBus.post(new BaseSelectedEvent(mCalibrationSelectedEvent.mModeCfgName, newName, mCalibrationSelectedEvent.mApplicationType));
		}

	}

	private String getSelectedModelName()
	{
		return mSelectedModelName;
	}

	private void doExport()
	{
		String selectedModelName = getSelectedModelName();
		mController.exportModel(BaseFrame.mAppType, selectedModelName, false);
	}

	/**
	 * The copy dialog calls the listener back with the chosen name. On success the copy is
	 * appended and selected, and the list is reloaded in any case.
	 */
	private void doCopy()
	{

		String selectedModelName = getSelectedModelName();
		if (selectedModelName == null || mCalibrationSelectedEvent == null)
		{
			BaseFrame.showMessageDialog("No Calibration Selected.");
			return;
		}

		Object modeConfiguration = mController.getModelByAppTypeAndName(mCalibrationSelectedEvent.mApplicationType, mCalibrationSelectedEvent.mModeCfgName);
		mBases = modeConfiguration != null ? mController.getModelsForModeCfg(modeConfiguration) : null;

		if(mBases != null && !mBases.isEmpty())
		{
			ICalibrationModel modelToCopy = mController.findModelToCopy(mBases, selectedModelName);
			if(modelToCopy == null)
			{
				BaseFrame.showMessageDialog("Model to copy not found");
				return;
			}

			CalCopyPanel calCopyPanel = new CalCopyPanel();
			calCopyPanel.setForModels();
			calCopyPanel.setController(mController);
			calCopyPanel.setListener((newName, withSpectra, selectedType) ->
			{
				ICalibrationModel newModel = mController.copyModel(modelToCopy, newName, withSpectra);
				if (newModel != null)
				{
					ItemWithStatus newItem = new ItemWithStatus(newName, mController.getCalModelStatus(BaseFrame.mAppType, newName));
					mModelComboBoxModel.addElement(newItem);
					mModelComboBox.setSelectedItem(newItem);
				}
				onDisplay();
			});
			calCopyPanel.display(selectedModelName);
		}


	}

	private void doDeleteModel()
	{
		String selectedModelName = getSelectedModelName();
		if (selectedModelName == null || mCalibrationSelectedEvent == null)
		{
			BaseFrame.showMessageDialog("Selected calibration is not deletable");
			return;
		}

		String msg = "Sure you want to delete calibration: " + selectedModelName + "?";
		if (BaseFrame.getUserConfirmation(getRootPane(), msg))
		{
			// The entry leaves the combo box before the controller deletes the model. Removing the
			// selected item moves the selection, which updates mSelectedModelName through
			// doComboModelSelected.
			mModelComboBox.removeItem(new ItemWithStatus(selectedModelName));
			Object modeConfiguration = mController.getModelByAppTypeAndName(mCalibrationSelectedEvent.mApplicationType, mCalibrationSelectedEvent.mModeCfgName);
			mBases =  modeConfiguration != null ? mController.getModelsForModeCfg(modeConfiguration) : null;

			if(mBases != null)
			{
				mController.deleteModel(mBases, selectedModelName);
			}
		}
	}

	private void loadModelsForModelType()
	{
		if(mCalibrationSelectedEvent == null)
			return;

		// The WorkInProgressEvent with false opens the busy state; the matching one with true in
		// onAfter closes it.
		mGlobalEventBus.post(new WorkInProgressEvent(WIP_LOADING_ALL_MSG, false));

		mModelComboBoxModel.removeAllElements();

		BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane) {
			@Override
			public void onBackground()
			{
				// Fetching the models runs in onBackground, while onAfter fills the combo box with
				// the results.
				Object modeConfiguration = mController.getModelByAppTypeAndName(mCalibrationSelectedEvent.mApplicationType, mCalibrationSelectedEvent.mModeCfgName);
				mBases = modeConfiguration != null ? mController.getModelsForModeCfg(modeConfiguration) : null;
			}

			@Override
			public void onAfter()
			{
				super.onAfter();
				// The blank first entry is what setSelectedIndex(0) picks when no model name is
				// remembered.
				mModelComboBoxModel.addElement(null);
				if(mBases != null)
				{

					// Collections.sort needs mBases to be a List at runtime; entries are ordered
					// by the calibration model name comparator.
					Collections.sort((List) mBases, CalibrationUtils.CAL_MODEL_NAME_COMPARATOR);
					for (ICalibrationModel base : mBases)
					{
						mModelComboBoxModel.addElement(new ItemWithStatus(base.getName(), mController.getCalModelStatus(BaseFrame.mAppType, base.getName())));
					}
				}

				if(mSelectedModelName != null)
				{
					// Selection uses a fresh name-only ItemWithStatus, the same way rename and
					// delete look up entries to remove.
					mModelComboBox.setSelectedItem(new ItemWithStatus(mSelectedModelName));
				}
				else
				{
					mModelComboBox.setSelectedIndex(0);
				}
				mGlobalEventBus.post(new WorkInProgressEvent(WIP_LOADING_ALL_MSG, true));

				// create new event
				mGlobalEventBus.post(new BaseSelectedEvent(mCalibrationSelectedEvent.mModeCfgName, getSelectedModelName(), mCalibrationSelectedEvent.mApplicationType));
			}
		});


	}

	@Override
	public void onDisplay()
	{
		SwingUtilities.invokeLater(() ->
		{
			// The flag is set and cleared around the call on the event thread, so it covers only
			// the work done before the background task takes over.
			mSettingInitialData = true;
			loadModelsForModelType();
			mSettingInitialData = false;
		});
	}

	@Override
	public void onHide()
	{

	}

	@Subscribe
	public void onCalibrationSelectedEvent(CalibrationSelectedEvent event)
	{
		// Event bus handlers may run off the Swing thread, so the state change is queued onto it.
		// Clearing the remembered name makes the next reload select the blank entry.
		SwingUtilities.invokeLater(() ->
		{
			mCalibrationSelectedEvent = event;
			mSelectedModelName = null;
		});
	}

	@Override
	public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object data)
	{

	}

	// Copying is not offered for alloy and mining applications
	private boolean disableCopyButton()
	{
		return BaseFrame.mAppType.isAlloyType() || BaseFrame.isMining();
	}

}
