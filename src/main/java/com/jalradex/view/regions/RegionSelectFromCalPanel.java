/*
 * Lets the user pick a calibration model and one of its elements, then lists that element's
 * numerator and denominator regions in two checkbox tables so that a subset can be chosen.
 * Choosing a model rebuilds the element list and selects its first entry, which in turn fills both
 * tables, and each step clears the tables first. Models are loaded by a background task that shows
 * an overlay on mFramePanel. Data, region names and clones all come from the
 * CalCurvesControllerInterface passed to setController, so it must be set before loadModels or any
 * selection is made.
 */
package com.jalradex.view.regions;

import com.jalradex.BaseFrame;
import com.jalradex.common.IRCurveWrapper;
import com.jalradex.common.ModelCellRenderer;
import com.jalradex.components.PBComboBox;
import com.jalradex.components.PBLabel;
import com.jalradex.components.JalradexChart.PBTable;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalCurvesControllerInterface;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.view.BasePanel;
import com.jalradex.view.FramePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegionSelectFromCalPanel extends BasePanel {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegionSelectFromCalPanel.class);

    /**
     * Holds the whole layout and is the target of the loading overlay in loadModels.
     */
    private final FramePanel mFramePanel = new FramePanel();

    private final DefaultComboBoxModel<ICalibrationModel> mModelModel = new DefaultComboBoxModel<>();
    private final DefaultComboBoxModel<IRCurveWrapper> mElementModel = new DefaultComboBoxModel<>();
    private PBComboBox<ICalibrationModel> mModels ;
    private PBComboBox<IRCurveWrapper> mElements ;
    private RegionTableModel mNumeratorTableModel ;
    private RegionTableModel mDenominatorTableModel ;
    private PBTable mNumeratorTable;
    private PBTable mDenominatorTable;
    private CalCurvesControllerInterface mController ;

    public RegionSelectFromCalPanel() {
        setLayout(new BorderLayout());
        add(mFramePanel, BorderLayout.CENTER);
        mFramePanel.add(createLayout(), new Integer(0));
    }

    @Override
    public void setController(BaseControllerInterface controller) {
        // The cast throws ClassCastException for a controller that is not a
        // CalCurvesControllerInterface.
        mController = (CalCurvesControllerInterface)controller ;
    }

    private JPanel createLayout() {
        JPanel calibrationPanel =  new JPanel(new MigLayout("fill, inset 1"));
        calibrationPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true), "Calibration",
                TitledBorder.LEFT, TitledBorder.TOP,
                calibrationPanel.getFont().deriveFont(Font.BOLD)));

        mModels = new PBComboBox<>(mModelModel) ;
        mModels.setRenderer(new ModelCellRenderer("-- Select A Model --"));
        mModels.addActionListener(mOnModelSelectedListener);

        mElements = new PBComboBox<>(mElementModel) ;
        mElements.addActionListener(mOnElementSelectedListener) ;

        calibrationPanel.add(new PBLabel("Calibration:"), "split, w 350") ;
        calibrationPanel.add(new PBLabel("Element:"),  "w 350, wrap") ;
        calibrationPanel.add(mModels, "split, w 350") ;
        calibrationPanel.add(mElements,  "w 350, wrap") ;


        mNumeratorTableModel = new RegionTableModel();
        mNumeratorTable = new PBTable(mNumeratorTableModel) ;
        // Caps the checkbox column at 75 pixels so the region name column gets the remaining
        // width.
        mNumeratorTable.getColumnModel().getColumn(0).setMaxWidth(75);
        JScrollPane numeratorScrollPane = new JScrollPane(mNumeratorTable);


        mDenominatorTableModel = new RegionTableModel() ;
        mDenominatorTable = new PBTable(mDenominatorTableModel) ;
        mDenominatorTable.getColumnModel().getColumn(0).setMaxWidth(75);
        JScrollPane denominatorScrollPane = new JScrollPane(mDenominatorTable) ;

        JToggleButton numeratorToggleButton = new JToggleButton("Select/Unselect All");
        // The toggle's new state is applied to every row, so one click checks all rows and the
        // next unchecks all, whatever single rows were edited in between.
        numeratorToggleButton.addActionListener((actionEvent)-> mNumeratorTableModel.doSelectAll(numeratorToggleButton.isSelected())) ;

        JToggleButton denominatorToggleButton = new JToggleButton("Select/Unselect All");
        denominatorToggleButton.addActionListener((actionEvent)-> mDenominatorTableModel.doSelectAll(denominatorToggleButton.isSelected())) ;

        JPanel panel = new JPanel(new MigLayout("fill")) ;
        panel.add(calibrationPanel, "cell 0 0 2 1, align center");
        panel.add(new PBLabel(" "), "cell 0 1") ;
        panel.add(new PBLabel("Numerator:"), "cell 0 3") ;
        panel.add(new PBLabel("Denominator:"), "cell 1 3") ;
        panel.add(numeratorScrollPane, "cell 0 4, push, grow") ;
        panel.add(denominatorScrollPane, "cell 1 4, push, grow") ;
        panel.add(numeratorToggleButton, "cell 0 5");
        panel.add(denominatorToggleButton, "cell 1 5");

        return  panel ;
    }

    /**
     * Kept as fields so they can be removed and re-added around selection changes made in code, in
     * doModelSelected and setSelectedModel.
     */
    ActionListener mOnModelSelectedListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            doModelSelected();
        }
    };


    ActionListener mOnElementSelectedListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
           doElementSelected();
        }
    };


    /**
     * Controller events are ignored; the panel asks the controller for its data itself.
     */
    @Override
    public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object data) {
      // Do nothing
    }


    /**
     * Keeps two parallel lists with one entry per row: mRegions holds the controller's region
     * objects and mUsed holds whether each row is checked. setRegions and doSelectAll keep the two
     * lists the same length.
     */
    private class RegionTableModel  extends  AbstractTableModel {
         final String[] columnNames = new String[]{"Selected", "Region"};
         List<Object> mRegions  = new ArrayList<>() ;
         List<Boolean> mUsed  = new ArrayList<>() ;

        public int getRowCount() {
            return mRegions.size() ;
        }


        public int getColumnCount() {
            return columnNames.length;
        }


        public String getColumnName(int column) {
            return columnNames[column] ;
        }

        @Override
        public Object getValueAt(int row, int column) {

            if (column == 0) {
                return mUsed.get(row) ;
            }

            Object region = mRegions.get(row) ;
            // Column 1 shows the controller's detailed name, so rendering any row needs
            // mController set.
            return mController.getDetailedRegionName(region) ;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0 ;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column != 0) {
                return ;
            }
            // Only column 0 is editable and its class is Boolean, so the editor supplies a Boolean
            // here.
            boolean bval = (Boolean)value ;

            mUsed.set(row, bval) ;
        }



        public Class getColumnClass(int column) {
            if (column == 0) {
                return Boolean.class ;
            }
            return String.class  ;
        }

        /**
         * Replaces every row, and each new region starts unchecked; an empty collection clears the
         * table.
         */
        public void setRegions(Collection<Object> regions) {
            mRegions.clear();
            mUsed.clear();

            for (Object region : regions) {
                mRegions.add(region) ;
                mUsed.add(false) ;
            }

            fireTableDataChanged();
        }

        /**
         * Rebuilds mUsed with one entry per region, each set to val.
         */
        public void doSelectAll(boolean val) {
             mUsed.clear();

            for (Object region : mRegions) {
                mUsed.add(val) ;
            }

            fireTableDataChanged();
        }


    }

    private void resetRegionTable() {
        mNumeratorTableModel.setRegions(new ArrayList<>()) ;
        mDenominatorTableModel.setRegions(new ArrayList<>()) ;
    }

    /**
     * With no model selected, this returns before clearing anything.
     */
    private void doModelSelected() {
        ICalibrationModel model = (ICalibrationModel) mModels.getSelectedItem();

        if (model == null) {
            return;
        }
        // The element listener is detached while the element list is emptied and refilled, so
        // those changes do not run doElementSelected on a half-built list. It is re-attached
        // before index 0 is selected, so that selection loads the first element's regions.
        mElements.removeActionListener(mOnElementSelectedListener) ;
        mElementModel.removeAllElements();
        resetRegionTable();
        // The controller's curves are copied into a new list and handed, with the element combo
        // model, back to the controller; the element count is read from the combo box afterwards.
        List<Object> irCurves = new ArrayList<>(mController.getEmpiricalCurves(model));
        mController.handleCurvesForSelectedModel(model, irCurves, mElementModel);
        mElements.addActionListener(mOnElementSelectedListener) ;

        if (mElements.getItemCount() > 0) {
            mElements.setSelectedIndex(0) ;
        }
    }


    private void doElementSelected() {
        // The tables are cleared before the null checks, so a missing element or model leaves both
        // tables empty instead of showing the previous element's regions.
        resetRegionTable();

        IRCurveWrapper irCurveWrapper = (IRCurveWrapper)mElementModel.getSelectedItem() ;
        ICalibrationModel selectedModel =  (ICalibrationModel) mModelModel.getSelectedItem() ;

        if (irCurveWrapper ==  null || selectedModel ==null) {
            return ;

        }

        // Rows are built from the wrapper's mIRCurve, and every row starts unchecked.
        mNumeratorTableModel.setRegions(mController.getNumerator(irCurveWrapper.mIRCurve)) ;

        mDenominatorTableModel.setRegions(  mController.getDenominator(irCurveWrapper.mIRCurve)) ;


    }

    /**
     * The model listener is detached while the selection is set, so doModelSelected runs from the
     * direct call below and not also from the combo box's action event.
     */
    public  void  setSelectedModel(ICalibrationModel model) {
        mModels.removeActionListener(mOnModelSelectedListener) ;
        mModelModel.setSelectedItem(model);
        mModels.addActionListener(mOnModelSelectedListener) ;
        doModelSelected();
    }

    /**
     * Walks mUsed by index and returns the matching entries of mRegions in table order; with no
     * rows or nothing checked, the list is empty.
     */
    private ArrayList<Object>  getNumerator() {
        ArrayList<Object> regions =  new ArrayList<>() ;

        for (int i =0; i <mNumeratorTableModel.mUsed.size(); i++  ) {
           if ( mNumeratorTableModel.mUsed.get(i)) {
               regions.add(mNumeratorTableModel.mRegions.get(i)) ;
           }
        }

        return regions ;
    }

    /**
     * Same index walk as getNumerator, over the denominator table.
     */
    private ArrayList<Object>  getDenominator() {
        ArrayList<Object> regions =  new ArrayList<>() ;

        for (int i =0; i <mDenominatorTableModel.mUsed.size(); i++  ) {
            if ( mDenominatorTableModel.mUsed.get(i)) {
                regions.add(mDenominatorTableModel.mRegions.get(i)) ;
            }
        }

        return regions ;
    }

    /**
     * Numerator picks come first, then denominator picks, each passed through the controller's
     * cloneNonPersistRegion. A region checked in both tables yields two entries.
     */
    public  ArrayList<Object>  getCopyOfSelectedRegion() {
        ArrayList<Object> regions =   new ArrayList<>() ;

        for (Object region : getNumerator()) {
           regions.add(mController.cloneNonPersistRegion(region)) ;
        }

        for (Object region : getDenominator()) {
            regions.add(mController.cloneNonPersistRegion(region)) ;
        }

        return  regions  ;
    }

    /**
     * Models and both tables are cleared at once. The controller is queried for BaseFrame.mAppType
     * in onBackground, and the results are added to the combo model in onAfter.
     */
    public void loadModels() {
        mModelModel.removeAllElements();
        resetRegionTable();

        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(mFramePanel) {
            // Holds the result of onBackground for onAfter to add.
            List<ICalibrationModel> modelList ;
            @Override
            public void onBefore() {
                super.onBefore();
            }

            @Override
            public void onBackground() {
                modelList = mController.getModelsByApplicationType(BaseFrame.mAppType) ;
            }

            @Override
            public void onAfter() {
                super.onAfter();
                for (ICalibrationModel model : modelList) {
                    mModelModel.addElement(model) ;
                }
            }
        });
    }

    /**
     * Refreshing reloads the model list from the controller, which also clears both region tables.
     */
    public void doRefresh() {
        loadModels();
    }
}
