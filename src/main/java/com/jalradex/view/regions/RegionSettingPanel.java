/*
 * Edits the settings of one region object through three sub-panels: a wavelength range editor, an
 * SGolay settings editor and a table of raw region parameters. Edits in any sub-panel are written
 * to the calibration-curves controller, and the other views are refreshed from it. The registered
 * RegionSettingCallback is then told whether SGolay settings changed. setController must be called
 * before setRegion, because setRegion reads the range, params and SGolay values through the
 * controller. A null region turns every edit callback into a no-op.
 */
package com.jalradex.view.regions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalradex.BaseFrame;
import com.jalradex.components.SgolaySettingPanel;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalCurvesControllerInterface;
import com.jalradex.uimodel.RegionParamsTableModel;
import com.jalradex.utils.IconFactory;
import com.jalradex.view.BasePanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.table.TableCellEditor;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.math.DoubleRange;
import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegionSettingPanel extends BasePanel implements RegionParamsTableModel.RegionParamChangedCallback,
		RegionRangeSettingPanel.RegionRangeSettingCallback, SgolaySettingPanel.SgolaySettingCallback
{
	private static final Logger LOGGER = LoggerFactory.getLogger(RegionSettingPanel.class);

	/**
	 * The region being edited, passed to the controller as an opaque object; null means nothing is
	 * loaded.
	 */
	public Object mRegion;

	public RegionRangeSettingPanel mRangeSettingPanel;

	private SgolaySettingPanel mSgolaySettingPanel;

	private RegionParamsPanel mRegionParamsPanel;

	private JToggleButton mShowParamsButton;

	private RegionSettingCallback mCallback = null;

	private CalCurvesControllerInterface mController;

	@Override
	public void setController(BaseControllerInterface controller)
	{
		// The controller must implement CalCurvesControllerInterface, or this cast throws
		// ClassCastException.
		mController = (CalCurvesControllerInterface) controller;

		// Registers this panel with the controller so that onDataProvided receives its pushed
		// events.
		mController.setControllerInterface(this);
	}

	public RegionSettingPanel()
	{
		this(false);
	}

	/**
	 * When createNewRegionMode is true, only the range editor is laid out; the SGolay panel,
	 * Params button and params table are still built but never added.
	 */
	public RegionSettingPanel(boolean createNewRegionMode)
	{
		super(new BorderLayout());

		// Built before createLayoutPanel, which wires this panel's table model and visibility.
		mRegionParamsPanel = new RegionParamsPanel();

		add(createLayoutPanel(createNewRegionMode), BorderLayout.CENTER);
	}

	private JPanel createLayoutPanel(boolean createNewRegionMode)
	{
		mRangeSettingPanel = new RegionRangeSettingPanel();
		mRangeSettingPanel.setCallback(this);

		mSgolaySettingPanel = new SgolaySettingPanel();
		mSgolaySettingPanel.setCallback(this);

		mShowParamsButton = new JToggleButton("Params");
		mShowParamsButton.setSelectedIcon(IconFactory.createIcon("/open-iconic/svg/data-transfer-upload.svg", 12, 12));
		mShowParamsButton.setIcon(IconFactory.createIcon("/open-iconic/svg/data-transfer-download.svg", 12, 12));
		mShowParamsButton.setToolTipText("Show/Hide Params");
		// The toggle's selected state directly drives whether the params table is shown.
		mShowParamsButton.addActionListener((actionEvent) -> mRegionParamsPanel.setVisible(mShowParamsButton.isSelected()));

		mRegionParamsPanel.mParamsTableModel.setDataChangedCallback(this);
		mRegionParamsPanel.setVisible(false);

		JPanel panel = new JPanel(new MigLayout("fill, insets 0"));
		// hidemode 3 makes hidden components take no layout space, so hiding the params table
		// collapses its row.
		panel.add(mRangeSettingPanel, "hidemode 3, growx, w 200::, wrap");

		if(!createNewRegionMode)
		{
			panel.add(mSgolaySettingPanel, "hidemode 3, wrap");
			panel.add(mShowParamsButton, "hidemode 3, w 100, split");
			panel.add(mRegionParamsPanel, "hidemode 3, grow");
		}

		return panel;
	}

	/**
	 * Suppressed when no region is loaded or no callback is registered.
	 */
	private void notifyListener(boolean sGolayParamsChanged)
	{
		if(mRegion == null)
			return;

		if(mCallback != null)
			mCallback.onRegionSettingChanged(mRegion, sGolayParamsChanged);
	}

	public void setRegion(Object region, boolean isSettingUpdated)
	{
		// Cancels an in-progress cell edit so its pending value is discarded rather than applied
		// to rows that are about to be replaced.
		TableCellEditor cellEdition = mRegionParamsPanel.mParamsTable.getCellEditor();
		if(cellEdition != null)
		{
			cellEdition.cancelCellEditing();
		}

		// The table is cleared even when the new region is null, leaving it empty.
		mRegionParamsPanel.mParamsTableModel.clearParams();

		mRegion = region;
		if(mRegion != null)
		{
			Range<Double> waveLengthRange = mController.getRange(mRegion);
			if(waveLengthRange != null)
			{
				// isSettingUpdated picks setUpdatedWavelength over setInitialWavelength; a region
				// with no range shows an initial 0 to 0 range.
				if(isSettingUpdated)
					mRangeSettingPanel.setUpdatedWavelength(waveLengthRange.getMinimum(), waveLengthRange.getMaximum(),
							BaseFrame.getRegionUnit());
				else
					mRangeSettingPanel.setInitialWavelength(waveLengthRange.getMinimum(), waveLengthRange.getMaximum(),
							BaseFrame.getRegionUnit());
			}
			else
				mRangeSettingPanel.setInitialWavelength(0, 0, BaseFrame.getRegionUnit());

			mRegionParamsPanel.mParamsTableModel.setData(mController.getRegionParams(mRegion));

			// If the controller has no SGolay values, the SGolay panel keeps whatever it showed
			// before.
			if(mController.getSgolayParams(mRegion) != null)
				mSgolaySettingPanel.setValues(mController.getSgolayParams(mRegion));

			mController.setDefaulValuesIfNeeded(mRegion);
		}
	}

	public Object getRegion()
	{
		return mRegion;
	}

	public void setCallback(RegionSettingCallback callback)
	{
		mCallback = callback;
	}

	@Override
	public void onRegionParamChanged()
	{
		if(mRegion == null)
		{
			return;
		}

		// Every table row is written back to the controller first, then the SGolay panel is synced
		// from the table's own SGolay row.
		mController.setRegionParams(mRegion, mRegionParamsPanel.mParamsTableModel.getParams());

		String sgolayStr;

		// The SGolay row key depends on the LIBZ mode, and onResetParamsClicked uses the same key
		// choice.
		if(BaseFrame.isLIBZ())
		{
			sgolayStr = "SGolayEasy";
		}
		else
		{
			sgolayStr = "SGolayParams";
		}

		// A negative index means the table has no SGolay row, so the SGolay panel is left
		// unchanged.
		int rowIndex = mRegionParamsPanel.mParamsTableModel.getRowIndex(sgolayStr);

		if(rowIndex >= 0)
		{
			// Column 1 holds the value as a JSON int array, e.g. "[7,2]" parses to {7, 2}.
			String value = (String) mRegionParamsPanel.mParamsTableModel.getValueAt(rowIndex, 1);

			Gson gson = new GsonBuilder().create();

			int[] sgolayParams = gson.fromJson(value, int[].class);

			mSgolaySettingPanel.setValues(sgolayParams);
		}

		notifyListener(true);
	}

	@Override
	public void onRangeSettingChanged(DoubleRange wl)
	{
		if(mRegion == null)
		{
			return;
		}

		mController.setRange(mRegion, wl.getMinimumDouble(), wl.getMaximumDouble());

		// The region name is recomputed by the controller after the range changes; listeners are
		// told SGolay settings did not change.
		mController.setRegionName(mRegion, mController.getRegionNameFromUtil(mRegion));

		notifyListener(false);
	}

	@Override
	public void onResetParamsClicked()
	{
		if(mRegion == null)
		{
			return;
		}
		// Reset restores the range and SGolay values that the two sub-panels hold as originals,
		// then reloads the table from the controller.
		final DoubleRange originalRange = mRangeSettingPanel.getOriginalRange();
		final int[] originalSgolayValues = mSgolaySettingPanel.getOriginalSgolayValues();

		mController.setRange(mRegion, originalRange.getMinimumDouble(), originalRange.getMaximumDouble());

		mController.setRegionName(mRegion, mController.getRegionNameFromUtil(mRegion));

		mController.updateRegionOnSgolaySettingsChanged(mRegion, BaseFrame.isLIBZ() ? "SGolayEasy" : "SGolayParams",
				originalSgolayValues);

		mRegionParamsPanel.mParamsTableModel.setData(mController.getRegionParams(mRegion));

		notifyListener(true);
	}

	@Override
	public void onSgolaySettingChanged(String key, String value)
	{
		if(mRegion == null)
		{
			return;
		}

		Gson gson = new GsonBuilder().create();

		// The value arrives as a JSON int array string and is parsed before being handed to the
		// controller under the given key.
		int[] values = gson.fromJson(value, int[].class);

		mController.updateRegionOnSgolaySettingsChanged(mRegion, key, values);

		// Reloads the table so its SGolay row shows the values just stored.
		mRegionParamsPanel.mParamsTableModel.setData(mController.getRegionParams(mRegion));

		notifyListener(true);
	}

	public void reset()
	{
		// Clearing the region first makes later sub-panel callbacks no-ops.
		mRegion = null;

		if(mRangeSettingPanel != null)
			mRangeSettingPanel.reset();

		if(mSgolaySettingPanel != null)
			mSgolaySettingPanel.reset();

		mRegionParamsPanel.mParamsTableModel.clearParams();
	}

	public void setEditable(boolean val)
	{
		if(mRangeSettingPanel != null)
			mRangeSettingPanel.setEditable(val);

		if(mSgolaySettingPanel != null)
			mSgolaySettingPanel.setEditable(val);
	}

	/**
	 * The params table is shown only in factory mode with the toggle selected, and it is editable
	 * only in factory mode.
	 */
	public void setFactoryMode(boolean factoryMode)
	{
		mShowParamsButton.setVisible(factoryMode);
		if(factoryMode && mShowParamsButton.isSelected())
		{
			mRegionParamsPanel.setVisible(true);
		}
		else
		{
			mRegionParamsPanel.setVisible(false);
		}
		mRegionParamsPanel.setEditable(factoryMode);
	}

	public RegionParamsPanel getRegionParamsPanel()
	{
		return mRegionParamsPanel;
	}

	@Override
	public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object data)
	{
		// Only SGolay updates are handled, and their data is expected to be a String.
		switch (actionEvent)
		{
			case UPDATE_CURVES_SGOLAY_SETTINGS:
				mSgolaySettingPanel.setValues((String) data);
				break;
			default:
				break;
		}
	}

	public interface RegionSettingCallback
	{
		/**
		 * sGolayParamsChanged is false only for range edits; param edits, resets and SGolay edits
		 * pass true.
		 */
		void onRegionSettingChanged(Object region, boolean sGolayParamsChanged);
	}

	public void hideZoomAndReset()
	{
		mRangeSettingPanel.hideZoomAndResetButton();
	}

}
