/*
 * Keeps per-calibration threshold tables for the UI: it builds default tables from a model's
 * empirical curves, loads and saves them as CSV, and edits individual cells through index-based
 * accessors. applyFactors runs factor computation for every model of the selected mode
 * configuration and writes the resulting slope and offset into matching table rows. Every table
 * parameter arrives as Object and is cast to ThresholdTable, so callers must pass the object
 * returned by createDefaultThresholdTable or getThresholdsTableFromSerializer.
 * createDefaultThresholdTable sets the multi-beam flag as a side effect, and isTableMultiBeam
 * reports it.
 */
package com.jalradex.controllers;

import com.jalradex.ApplicationType;
import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.CSVThresholdTableSerializer;
import com.jalradex.ThresholdTable;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.ThresholdsControllerInterface;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.utils.FPComputeProcess;
import com.jalradex.utils.ModeConfigUtils;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.XCalSetFactorUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Column indices used by the accessors: 0 calibration name, 1 element, 2 one-based beam, 3 nSigma,
 * 4 threshold, 5 chem adjust offset, 6 chem adjust slope.
 */
public class ThresholdsController extends BaseController implements ThresholdsControllerInterface
{
    /**
     * Written only by createThresholdRows, so it describes the table most recently built by
     * createDefaultThresholdTable and is false before any table is built.
     */
    private boolean mIsTableMultiBeam;

	@Override
    public boolean applyFactors(BaseSelectedEvent baseSelectedEvent, Object thresholdTable)
    {
        // A missing mode configuration shows a dialog and leaves this false.
        boolean success = false;
        try
        {
            ModeConfiguration modeCfg = getModeConfiguration(baseSelectedEvent);

            if(modeCfg == null)
            {
        	    BaseFrame.showMessageDialog("No Mode Configuration Found.");
            }
            else
            {
                // RohsAlloy runs factoring for beam indices 0 and 1; every other application type
                // runs beam 0 only.
                boolean isRohsAlloy = BaseFrame.mAppType == ApplicationType.RohsAlloy;
                
                int numBeams = 1;
                if (isRohsAlloy)
                    numBeams = 2;
                
                XCalSetFactorUtil.FactorSetResult factorSetResult;
                ArrayTable factoredTable;
                for (int i=0; i < numBeams; i++)
                {
                    for (NGXModel empiricalModel : modeCfg.getModels())
                    {
                        // The beam index passed here is zero-based, while the table update below
                        // receives i + 1.
                        factorSetResult = XCalSetFactorUtil.doSetFactor(empiricalModel, 10, i, true);

                        factoredTable = factorSetResult != null ? factorSetResult.factoredSlopeArrayTable : null;
                        
                        // The warning is skipped for names containing "Matrix", "IM" or "Global".
                        // Each model with an empty result warns once per beam, so RohsAlloy can
                        // show it twice.
                        if ((factoredTable == null || factoredTable.rows() == 0) && (!empiricalModel.getName().contains("Matrix") && !empiricalModel.getName().contains("IM") && !empiricalModel.getName().contains("Global")))
                        	BaseFrame.showMessageDialog(empiricalModel.getName() +" Base was not shot");

                        // Unlike the warning, this filter does not exclude "Global", so Global
                        // models with factors are written to the table.
                        if (factoredTable != null && factoredTable.rows() != 0 && (!empiricalModel.getName().contains("Matrix") && !empiricalModel.getName().contains("IM")))
                        	updateThresholdTable(empiricalModel, factoredTable, (ThresholdTable)thresholdTable, i + 1);//beams are 1 based here
                    }
                }
                
                success = true;
            }
        }
        catch (Exception e)
        {
            // Any exception, including a failed cast of thresholdTable, ends the whole loop and
            // returns false. Table rows already updated for earlier models stay changed.
            LOGGER.error("Apply factor to threshold file failed.", e);
            success = false;
        }
        return success;
    }

    /**
     * Factored table layout as read here: column 0 AtomicElement, column 1 slope, column 2 offset.
     * Rows without a matching threshold entry are ignored.
     */
    private void updateThresholdTable(ICalibrationModel empiricalModel, ArrayTable factoredTable, ThresholdTable thresholdTable, int beam) 
    {
        AtomicElement atomicElement;
        int atomicElementIndex;
        double slope;
        double offset;
        
        for (int row=0; row < factoredTable.rows(); row++) 
        {
            atomicElement = (AtomicElement)factoredTable.getObject(row, 0);
            // Skips the row whose element symbol equals the model name exactly.
            if (empiricalModel.getName().compareTo(atomicElement.symbol) == 0)
                continue;
            
            String modelName = empiricalModel.getName();
            
            //If we find something ending in "-Fast" we have to handle it differently
            if (modelName.endsWith("-Fast")) {
                // Every "-Fast" in the name is removed, so "Steel-Fast" matches the threshold rows
                // stored under "Steel".
                modelName = modelName.replace("-Fast", "").trim();
            }
            
            atomicElementIndex = thresholdTable.search(modelName, atomicElement);
            if (atomicElementIndex >= 0)
            {
                slope = factoredTable.getDouble(row, 1);
                offset = factoredTable.getDouble(row, 2);
                // setChemAdjust takes offset before slope, the reverse of the factored table's
                // column order.
                thresholdTable.setChemAdjust(modelName, atomicElement, offset, slope, beam);
            }
        }
    }

	@Override
	public List<ICalibrationModel> getModels(BaseSelectedEvent baseSelectedEvent) {
		List<NGXModel> models = getModeConfiguration(baseSelectedEvent).getModels();
		// Copies the configuration's models into a new list typed by the interface. A null event
		// gives a null configuration here.
		return new ArrayList<ICalibrationModel>(models);
	}

	@Override
	public boolean isAllResultsReprocessed(List<ICalibrationModel> models) {
		List<NGXModel> ngxModels = new ArrayList<NGXModel>();
		// Each model must be an NGXModel, or the cast throws ClassCastException.
		for (ICalibrationModel model : models)
			ngxModels.add((NGXModel)model); 
		
		return FPComputeProcess.isAllXCalShotAndResultReprocessed(FPComputeProcess.filterModelsForReprocessState(ngxModels));
		
	}

	@Override
	public String getThresholdsFilePath(BaseSelectedEvent baseSelectedEvent) {
    	ModeConfiguration modeCfg = getModeConfiguration(baseSelectedEvent);
	    File file = ModeConfigUtils.getConfigFile(modeCfg, "thresholds", "thresholds", ".csv");
	    
	    File thresholdsDir = file.getParentFile();
	    File modelDir = thresholdsDir.getParentFile();
	    // The default path is used only when the file, its folder and that folder's parent all are
	    // missing. If any of them exists, the configured path is returned even when the CSV itself
	    // is absent.
	    if (!file.exists() && !thresholdsDir.exists() && !modelDir.exists())
	    {
	        return ModeConfigUtils.getThresholdFileNameWithDefaultPath(baseSelectedEvent.mApplicationType, modeCfg.getName());
	    }
	    else
	    {
	        return file.getAbsolutePath();
	    }
	}
	
	@Override
	public boolean saveThresholdsFile(Object thresholdsFile, File outFile) {
		boolean success;
		try
        {
            CSVThresholdTableSerializer serializer = new CSVThresholdTableSerializer();
            serializer.writeV2Format((ThresholdTable)thresholdsFile, outFile);
            success = true;
        } 
        catch (IOException e)
        {
            LOGGER.error("Thresholds File Failed to Generate", e);
            success = false;
        }
		return success;
	}

	@Override
	public ThresholdTable getThresholdsTableFromSerializer(File file) throws Exception {
		// Load Up Existing Threshold File
        CSVThresholdTableSerializer serializer = new CSVThresholdTableSerializer();
        serializer.readFromV2File(file);

        ThresholdTable thresholdTable = serializer.getThresholdTable();
        // Loaded tables are ordered by element symbol, the same order createDefaultThresholdTable
        // gives new tables.
        thresholdTable.sortTable(ThresholdTable.ELEMENT_SYMBOL_COMPARATOR);
        return thresholdTable;
	}

	@Override
	public void onCalCurveElementSelected(Object thresholdFile, BaseSelectedEvent baseSelectedEvent, AtomicElement element, int beamIndex, boolean isSelected)
	{
        ThresholdTable thresholdTable = (ThresholdTable)thresholdFile;
		// Tables that are null or empty are left unchanged, so selecting a curve element never
		// adds the first row.
		if (thresholdTable != null && thresholdTable.getTable().rows() > 0)
		{
			if (isSelected)
			{
				NGXModel model = SqliteDbObjLoader.getInstance().getModel(baseSelectedEvent.mApplicationType, baseSelectedEvent.mBaseName);
				// The incoming beamIndex is zero-based and stored one-based, so beamIndex 0
				// becomes beam 1.
				thresholdTable.addRow(model.getName(), element.atomicNumber, beamIndex + 1, 3.0, 0.0, 1.0, 0.0, 1.0, 0.0);
	            ArrayTable.RowComparator beamComparator = new ArrayTable.AscIntRowComparator(2);
				// Re-sorts by beam column 2 so the new row sits with the other rows of its beam.
				thresholdTable.sortTable(beamComparator);
			}
			else
			{
				// The model is looked up again by application type and base name; beamIndex goes
				// to the delete call as received, without the + 1.
				thresholdTable.deleteRowForBeamElement(SqliteDbObjLoader.getInstance().getModel(baseSelectedEvent.mApplicationType, baseSelectedEvent.mBaseName).getName(),
						element, beamIndex);
			}
		}
	}

	/**
	 * Builds one row per empirical curve with the same default numbers for each. A null model or
	 * null curve collection yields an empty list and clears the multi-beam flag.
	 */
	private List<Object[]> createThresholdRows(ICalibrationModel model)
    {
        List<Object[]> thresholdRows = new ArrayList<Object[]>();
        int greatestBeamIndex = 0;

        if (model != null)
        {
            String calibrationBase = model.getName();

            Collection<EmpiricalCurve> curves = ((NGXModel) model).getEmpiricalCurves();

            if (curves != null)
            {
                int beamIndex;
                for (EmpiricalCurve curve : curves)
                {
                    // A curve with zero-based beam 1 becomes beam 2 here, which makes
                    // greatestBeamIndex 2.
                    beamIndex = curve.getBeamIndex() + 1;   //convert to base one
                    greatestBeamIndex = beamIndex > greatestBeamIndex ? beamIndex : greatestBeamIndex;

                    Object[] row = { calibrationBase, curve.getAtomicElement(), beamIndex, 3.0, 0.0, 0.0, 1.0, 1.0, 0.0 };
                    thresholdRows.add(row);
                }
            }
        }

        // True only when some curve is on zero-based beam 1 or higher; with curves on beams 0 and
        // 1 the greatest is 2, giving true.
        mIsTableMultiBeam = greatestBeamIndex > 1;

        return thresholdRows;
    }
	
	@Override
	public boolean isTableMultiBeam() {
		return mIsTableMultiBeam;
	}
	
	@Override
	public String[] getColumnNames() {
        // Display names in UI order; the accessors below use their own column indices.
        String[] columns =  new String[] { "Calibration",
				"Element",
				"Beam",
				"Threshold",
				"nSigma",
				"Chem adjust slope",
				"Chem adjust offset" };
		
		return columns;
	}

	@Override
	public void sortTable(Object thresholdTable) {
		// Orders rows by calibration name, then element, then beam, each ascending.
		ArrayTable.ChainedRowComparator.Builder builder = new ArrayTable.ChainedRowComparator.Builder(((ThresholdTable)thresholdTable).getTable());
		builder.byColumnAsc(0);
		builder.byColumnAsc(1);
		builder.byColumnAsc(2);
		
		((ThresholdTable)thresholdTable).sortTable(builder.build());
		
	}

	@Override
	public boolean isImportedTableValid(Object thresholdTable, BaseSelectedEvent baseSelectedEvent) {
		
		// In alloy-based modes any table passes. Otherwise every row's column 0 must equal the
		// selected base name, and an empty table passes.
		if(!BaseFrame.isAlloyBasedMode()){
			for (int i = 0; i < ((ThresholdTable)thresholdTable).getTable().rows(); i++){
				String calibrationName = (String) ((ThresholdTable)thresholdTable).getTable().getObject(i, 0); 
				if(!calibrationName.equals(baseSelectedEvent.mBaseName)){
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String getBase(Object thresholdTable, int rowIndex) {
		// Column 0 holds the calibration name as a String.
		return (String) ((ThresholdTable)thresholdTable).getTable().getObject(rowIndex, 0);
	}

	@Override
	public int getElement(Object thresholdTable, int rowIndex) {
		// Column 1 is read as an int, the element's atomic number.
		return  ((ThresholdTable)thresholdTable).getTable().getInt(rowIndex, 1);
	}

	@Override
	public double getDouble(Object thresholdTable, int rowIndex, int columnIndex) {
		return ((ThresholdTable)thresholdTable).getTable().getDouble(rowIndex, columnIndex);
	}

	@Override
	public int getRowCount(Object thresholdTable) {
		return  ((ThresholdTable)thresholdTable).getTable().rows();
	}
	
	@Override
	public int getBeamValue(Object thresholdTable, int rowIndex) {
		// Returns the one-based beam stored in column 2.
		return  ((ThresholdTable)thresholdTable).getTable().getInt(rowIndex, 2);
	}
	@Override
	public void setBeamValue(Object thresholdTable, int rowIndex, int val) {
		((ThresholdTable)thresholdTable).getTable().setInt(rowIndex, 2, val);
	}
	@Override
	public void setThresholdValue(Object thresholdTable, int rowIndex, double val) {
		((ThresholdTable)thresholdTable).getTable().setDouble(rowIndex, 4, val);
	}

	@Override
	public void setNSigmaValue(Object thresholdTable, int rowIndex, double val) {
		((ThresholdTable)thresholdTable).getTable().setDouble(rowIndex, 3, val);
	}

	@Override
	public void setChemAdjustSlopeValue(Object thresholdTable, int rowIndex, double val) {
		((ThresholdTable)thresholdTable).getTable().setDouble(rowIndex, 6, val);
	}

	@Override
	public void setChemAdjustOffsetValue(Object thresholdTable, int rowIndex, double val) {
		((ThresholdTable)thresholdTable).getTable().setDouble(rowIndex, 5, val);
	}
	@Override
	public void clearTable(Object thresholdTable) {
		((ThresholdTable)thresholdTable).getTable().clear();
	}

	@Override
	public double getThresholdValue(Object thresholdTable, int rowIndex) {
		return ((ThresholdTable)thresholdTable).getTable().getDouble(rowIndex, 4);
	}

	@Override
	public double getNSigmaValue(Object thresholdTable, int rowIndex) {
		return ((ThresholdTable)thresholdTable).getTable().getDouble(rowIndex, 3);
	}

	@Override
	public double getChemAdjustSlopeValue(Object thresholdTable, int rowIndex) {
		return ((ThresholdTable)thresholdTable).getTable().getDouble(rowIndex, 6);
	}

	@Override
	public double getChemAdjustOffsetValue(Object thresholdTable, int rowIndex) {
		return ((ThresholdTable)thresholdTable).getTable().getDouble(rowIndex, 5);
	}

	@Override
	public int getAlgorithm(Object thresholdTable, int rowIndex) {
		// Always 0, and setAlgorithm below stores nothing, so no algorithm value is kept per row.
		return 0;
	}

	@Override
	public void setAlgorithm(Object thresholdTable, int rowIndex, int val) {

	}

	@Override
	public void onActionEvent(BaseControllerInterface.ActionEvent actionEvent, Object data)
	{
	}
	
	@Override
	public Object createDefaultThresholdTable(String modelName)
	{
		// Looks the model up by the global application type, not by any event.
		NGXModel model = SqliteDbObjLoader.getInstance().getModel(BaseFrame.mAppType, modelName);
		ThresholdTable thresholdTable = new ThresholdTable();
		// An unknown model name yields an empty table and leaves the multi-beam flag unchanged.
		if (model != null)
        {
        	ArrayTable table = thresholdTable.getTable();
            List<Object[]> thresholdTableRows = createThresholdRows(model);
            
            for (Object[] row : thresholdTableRows)
            {
	        	table.addRow(row);
            }
        }
		// Sorts by element symbol, matching tables loaded from file.
		thresholdTable.sortTable(ThresholdTable.ELEMENT_SYMBOL_COMPARATOR);
		return thresholdTable;
	}

	private ModeConfiguration getModeConfiguration(BaseSelectedEvent baseSelectedEvent)
	{
	    // A null event returns null instead of looking up a configuration.
	    return baseSelectedEvent != null ? ModeConfigUtils.getModeConfig(baseSelectedEvent.mApplicationType, baseSelectedEvent.mModeConfigName) : null;
	}

	/**
	 * Helper function to load all elements loaded for a particular beam in a model
	 */
	private Set<AtomicElement> loadBeamCurveElements(NGXModel model, int targetBeamIndex) {
		// A set, so curves sharing an element on the same beam add it once.
		Set<AtomicElement> elements = new HashSet<AtomicElement>();
		
		if (model != null) {
			Collection<EmpiricalCurve> curves = model.getEmpiricalCurves();
			
			for(EmpiricalCurve curve:curves) {
				// Compared with the curve's zero-based index, so targetBeamIndex is zero-based
				// here, unlike the one-based table column.
				if (curve.getBeamIndex() != targetBeamIndex)
					continue;
				
				elements.add(AtomicElement.getElementByAtomicNum(curve.getAtomicElement()));
			}
		}
		
		return elements;
	}
	
}
