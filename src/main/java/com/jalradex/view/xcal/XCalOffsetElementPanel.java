/*
 * Lets the user choose which atomic elements act as offset elements of the selected base's model,
 * kept separately for each beam. When a base is selected, it searches the mode configurations of
 * the event's application type for the first one that yields a model for that base name, and keeps
 * that model. refresh loads the model's offset elements for the selected beam index into the
 * element control panel. Each check or uncheck coming back from that panel edits the loaded list
 * and writes the whole list back for the same beam.
 */
package com.jalradex.view.xcal;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.AtomicElement;
import com.jalradex.Main;
import com.jalradex.MainFrame;
import com.jalradex.components.ElementControlPanel;
import com.jalradex.components.PBComboBox;
import com.jalradex.components.PBLabel;
import com.jalradex.components.XCalModelSelectPanel;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.utils.ModeConfigUtils;
import com.jalradex.utils.ModelUtils;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.DisplayInterface;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class XCalOffsetElementPanel extends JPanel implements DisplayInterface, ElementControlPanel.ElementControlInterface {
	private static final Logger logger = LoggerFactory.getLogger(XCalOffsetElementPanel.class);

	private XCalModelSelectPanel mSelectEmpiricalModelPanel;
	private ElementControlPanel mElementControlPanel;

	private NGXModel mModel;
	private ArrayList<AtomicElement> mOffsetElements;

	private boolean mIsDisplaying = false;

	@Inject
	EventBus mGlobalEventBus;

	private PBComboBox<String> mBeamComboBox;
	private DefaultComboBoxModel<String> mBeamComboBoxModel;

	/**
	 * Passed as the beam index to both the read and the write of offset elements, so edits always
	 * go to the beam whose list was last loaded; it stays 0 until the combo selection changes.
	 */
	private int conditionCodeSelected=0; //index of the beam selected, used when beam selection is visible
	public boolean beamSelectionEnabled=false;
	private PBLabel mLblBeamSelect;

	/**
	 * Registration happens here, so base-selection events reach this panel only once injection has
	 * run.
	 */
	@Inject
	void setGlobalEventBus(EventBus eventBus) {
		mGlobalEventBus = eventBus;
		mGlobalEventBus.register(this);
	}

	/**
	 * The combo always offers exactly two entries, so the beam index is 0 or 1.
	 */
	public XCalOffsetElementPanel() {
		setLayout(new MigLayout("fill"));

		mSelectEmpiricalModelPanel = Main.mInjector.getInstance(XCalModelSelectPanel.class);
		mLblBeamSelect = new PBLabel("Select Beam:");
		mElementControlPanel = new ElementControlPanel(false);
		mElementControlPanel.setCallback(this);

		mBeamComboBoxModel = new DefaultComboBoxModel<>();
		mBeamComboBox = new PBComboBox<>(mBeamComboBoxModel);
		mBeamComboBoxModel.addElement("Beam 1");
		mBeamComboBoxModel.addElement("Beam 2");
		mBeamComboBox.addActionListener((e) -> doBeamModelSelected());

		JScrollPane scrollPane = new JScrollPane(mElementControlPanel);

		add(mSelectEmpiricalModelPanel, "split, H 30, W 500");
		add(mLblBeamSelect, "W 100, H 30, wrap");
		add(mBeamComboBox, "W 100, H 30, wrap");
		add(scrollPane, "grow, push");
	}

	private void refresh() {
		mOffsetElements = ModelUtils.getXCalOffsetElements(mModel, conditionCodeSelected); //offset elements of the selected beam
		mElementControlPanel.setSelectedElements(mOffsetElements, true);
	}

	/**
	 * this is called from element control panel callback
	 * 
	 */
	@Override
	public void onElementSelected(AtomicElement element, boolean selected) {
		// With no model, or the model named "InverseMatrix", nothing is stored, and clearAll
		// unchecks the panel so it does not show a choice that was never saved.
		if(mModel==null || mModel.getName().equals("InverseMatrix")==true) {
			MainFrame.showMessageDialog("Can not set offset elements for this model");
			mElementControlPanel.clearAll();
			return;
		}

		// Mutates the list from the last refresh, then the whole list replaces the stored one for
		// the current beam.
		if (selected) {
			mOffsetElements.add(element);
		} else {
			mOffsetElements.remove(element);
		}
		// save the model
		ModelUtils.setXCalOffsetElements(mModel, mOffsetElements,conditionCodeSelected); //stored for the selected beam
	}

	@Override
	public void doSelectAllClearAllAction(boolean selectAll) {
		// all clear method is disabled in this panel for XCal.
	}

	@Subscribe
	public void onBaseSelectedEvent(BaseSelectedEvent event) {
		// Runs on the Swing thread, so the model and the widgets change there whichever thread
		// posted the event.
		SwingUtilities.invokeLater(() -> {
			// Reset first so that if no configuration yields a model, mModel stays null and
			// onElementSelected refuses edits.
			mModel = null;
			List<String> modeCfgNames = SqliteDbObjLoader.getInstance().getModeConfigNamesForType(event.mApplicationType);
			if (modeCfgNames != null) {
				for (String modeCfgName : modeCfgNames) {
					ModeConfiguration modeCfg = SqliteDbObjLoader.getInstance().getModeConfiguration(event.mApplicationType, modeCfgName);
					mModel = ModeConfigUtils.getModeConfigModel(modeCfg, event.mBaseName);
					if (mModel != null) {
						break;
					}
				}
			}
			mSelectEmpiricalModelPanel.setModelName(event.mBaseName);
			// While hidden, loading is put off until onDisplay calls refresh.
			if (mIsDisplaying) {
				refresh();
			}
		});
	}

	@Override
	public void onDisplay() {
		mIsDisplaying = true;
		mSelectEmpiricalModelPanel.refresh();
		refresh();
	}

	@Override
	public void onHide() {
		mIsDisplaying = false;
		// clear all elements
		mOffsetElements = new ArrayList<>(1);
		mElementControlPanel.setSelectedElements(mOffsetElements, true);
	}

	public void setVisibilityBeam(boolean visible){
		beamSelectionEnabled=visible;
		mLblBeamSelect.setVisible(visible);
		mBeamComboBox.setVisible(visible);
	}

	//Combo box
	public void doBeamModelSelected() {
		// The position of the selected entry becomes the beam index, for example "Beam 2" gives 1.
		conditionCodeSelected = mBeamComboBoxModel.getIndexOf(mBeamComboBoxModel.getSelectedItem());
		refresh();
	}
}
