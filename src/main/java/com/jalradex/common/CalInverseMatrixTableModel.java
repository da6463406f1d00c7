/*
 * Backs a Swing table in which each row wraps one InverseMatrixParams and shows its standard name,
 * element, region algorithm and region bounds in keV. Rows enter through setData or addParams,
 * where each is checked for a range of 0 to 200 keV and for a repeat of the same standard name and
 * element among rows already valid. Cell edits in setValueAt write into the wrapped params or the
 * wrapper's bounds, may promote the row to valid, refresh the row and notify the registered
 * callback. getInverseMatrixParams hands back only rows that are valid or pass a fresh check.
 */
package com.jalradex.common;

import com.jalradex.AtomicElement;
import com.jalradex.MainFrame;
import com.jalradex.StringUtils;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.InverseMatrixParams;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.utils.InverseMatrixCreateUtils;
import com.jalradex.utils.RegionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;


public class CalInverseMatrixTableModel extends AbstractTableModel {
	
	/**
	 * Column headers and column classes are parallel arrays indexed by the COLUMN_INDEX constants
	 * below, so all three must stay in the same order.
	 */
	private final String[] mColumnNames = new String[]{"Standard Name", "Element", "Region Name", "Region Min(KeV)", "Region Max(KeV)",};
	private final Class<?>[] mColumnClass = new Class<?>[]{String.class, String.class, String.class, Double.class, Double.class};
	
	private final int COLUMN_INDEX_STANDARD_NAME = 0;
	private final int COLUMN_INDEX_ELEMENT = 1;
	private final int COLUMN_INDEX_REGION_CLASS = 2;
	private final int COLUMN_INDEX_REGION_MIN = 3;
	private final int COLUMN_INDEX_REGION_MAX = 4;
	
	public interface CalInverseMatrixTableModelCallBack{
		public void onDataChanged();
	}
	
	/**
	 * One wrapper per table row, in display order; the row index is the list index.
	 */
	private final List<InverseMatrixParamWrapper> mParams = new ArrayList<InverseMatrixParamWrapper>();
	/**
	 * Told after each cell edit on an existing row, even when the edit changed nothing.
	 */
	private CalInverseMatrixTableModelCallBack mCallBack;

	@Override
	public int getRowCount() {
		return mParams.size();
	}

	@Override
	public int getColumnCount() {
		return mColumnNames.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// A row index at or past the end yields a null wrapper, so the cell shows null rather than
		// throwing.
		InverseMatrixParamWrapper inverseMatrixParamWrapper = getInverseMatrixParam(rowIndex);
		InverseMatrixParams inverseMatrixParam = inverseMatrixParamWrapper != null ? inverseMatrixParamWrapper.getParams() : null;
		if(inverseMatrixParam == null){
			return null;
		}
		switch (columnIndex) {
		case COLUMN_INDEX_STANDARD_NAME:
			NGXStandard standard = inverseMatrixParam.getStandard();
			return standard != null ? standard.getName() : "";
		case COLUMN_INDEX_ELEMENT:
			int atomicNum = inverseMatrixParam.getElement();
		    // Special element codes are shown as words; any other number is looked up as an atomic
		    // number and shows an empty string if unknown.
		    if(atomicNum == InverseMatrixCreateUtils.LE_Z){
		        return "Compton";
		    }  
		    
            if(atomicNum == InverseMatrixCreateUtils.BALANCE_Z){
                return "Balance";
            }
            
            if(atomicNum == InverseMatrixCreateUtils.MINING_LE_Z){
                return "LE";
            }
            AtomicElement atomicElement = AtomicElement.getElementByAtomicNum(atomicNum);
            return atomicElement != null ? atomicElement.symbol : "";
		case COLUMN_INDEX_REGION_CLASS:
			return RegionUtils.getRegionAlgorithmDisplayName(inverseMatrixParam.getRegionClass());
		case COLUMN_INDEX_REGION_MIN:
		    // Bounds come from the wrapper, not the params, and are turned into keV by a
		    // conversion that depends on the application type.
		    return InverseMatrixCreateUtils.convertTokeV(MainFrame.mAppType, inverseMatrixParamWrapper.getTableMin());
		case COLUMN_INDEX_REGION_MAX:
		    return InverseMatrixCreateUtils.convertTokeV(MainFrame.mAppType, inverseMatrixParamWrapper.getTableMax());
		default:
			return null;
		}
	}
	
	@Override
	public String getColumnName(int column) {
		return mColumnNames[column];
	};
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return mColumnClass[columnIndex];
	}
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Edits to a row past the end, or to a wrapper without params, do nothing and fire no
		// event.
		InverseMatrixParamWrapper inverseMatrixParamWrapper = getInverseMatrixParam(rowIndex);
		InverseMatrixParams inverseMatrixParams = inverseMatrixParamWrapper != null ? inverseMatrixParamWrapper.getParams() : null;
		if(inverseMatrixParams != null){
			boolean modified = false;
			switch (columnIndex) {
			case COLUMN_INDEX_STANDARD_NAME:
				break;
			case COLUMN_INDEX_ELEMENT:
				// Tests run in this order because "ComptonNormLE" also contains "Compton" and
				// "LE", and the tests for "Compton" and "Balance" must come before the looser
				// "LE"/"le" test. For example, "ComptonNormLE" gives -6, "compton" gives -1 and
				// "LE" gives -5. Each word matches if it equals the text ignoring case or appears
				// in it in the listed case.
				if(aValue instanceof String){
					String str = (String) aValue;
					int element = 0;
					// Empty text still counts as an edit and writes element 0.
					if(StringUtils.isEmptyString(str)){
						modified = true;
					}else if(str.trim().compareToIgnoreCase("ComptonNormLE") == 0 ||
							 str.trim().contains("ComptonNormLE") ||
					         str.trim().contains("comptonnormle")
							){
						
						element = -6;
						modified = true;
					}else if(str.trim().compareToIgnoreCase("Compton") == 0 ||
					         str.trim().contains("Compton") ||
                             str.trim().contains("compton")
					      ){
						element = -1;
						modified = true;
					}else if(str.trim().compareToIgnoreCase("Balance") == 0 ||
                             str.trim().contains("Balance") ||
				             str.trim().contains("balance")
					      ){
						element = -2;
						modified = true;
					}else if(str.trim().compareToIgnoreCase("LE") == 0 ||
		                     str.trim().contains("LE") ||
			                 str.trim().contains("le")
		                    ){
			            element = -5;
			            modified = true;
		            } else {
						// Anything else must be a known element symbol; an unknown symbol leaves
						// the element unchanged and the edit unflagged.
						AtomicElement atomicElement = AtomicElement.getElementBySymbol(str);
						if(atomicElement != null){
							element = atomicElement.atomicNumber;
							modified = true;
						}
					}
					if(modified){
						inverseMatrixParams.setElement(element);
					}
				}
				break;
			case COLUMN_INDEX_REGION_CLASS:
				if(aValue instanceof String){
					EmpiricalCurveRegion.EmpiricalCurveRegionClass regionClass = RegionUtils.getRegionAlgorithmActualName((String)aValue);
					if(regionClass != null){
						inverseMatrixParams.setRegionClass(regionClass);
						modified = true;
					}
				}
				break;
			case COLUMN_INDEX_REGION_MIN:
				if(aValue instanceof Double){
					// The edited value is in keV and is stored in eV on the wrapper, leaving the
					// params' own region bounds alone.
					double regionMin = InverseMatrixCreateUtils.convertToeV(MainFrame.mAppType, (Double) aValue);
					inverseMatrixParamWrapper.setMin(regionMin);
					modified = true;
				}
				break;
			case COLUMN_INDEX_REGION_MAX:
				if(aValue instanceof Double){
					double regionMax = InverseMatrixCreateUtils.convertToeV(MainFrame.mAppType, (Double) aValue);
					inverseMatrixParamWrapper.setMax(regionMax);
					modified = true;
				}
				break;
			default:
				break;
			}
			// This check can only mark a row valid; nothing here marks it invalid again.
			if(modified){
				inverseMatrixParamWrapper.setChanged();
				/*Even if modification took place, mark the row as valid if it is a valid param*/
				if(checkParamValidity(inverseMatrixParamWrapper, false)){
					inverseMatrixParamWrapper.setValid();
				}
			}
			// The row is repainted and the callback told even when the value was rejected.
			fireTableRowsUpdated(rowIndex, rowIndex);
			if(mCallBack != null){
				mCallBack.onDataChanged();
			}
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Every column after the standard name is editable.
		return (columnIndex > COLUMN_INDEX_STANDARD_NAME ? true : false);
	}
	
	/**
	 * Set the data.
	 * Also checks and marks whether each of the rows is valid or not
	 * @param params
	 */
	public void setData(Collection<InverseMatrixParams> params){
		// Existing rows are dropped first. Each new row is checked against rows already added, so
		// with two params sharing a standard name and element, both with in-range bounds, the
		// first becomes valid and the second does not.
		mParams.clear();
		InverseMatrixParamWrapper inverseMatrixParamWrapper;
		if(params != null){
			for(InverseMatrixParams param : params){
				inverseMatrixParamWrapper = new InverseMatrixParamWrapper(param);
				/*Check validity if it is a valid param*/
				if(checkParamValidity(inverseMatrixParamWrapper, true)){
					inverseMatrixParamWrapper.setValid();
				}
				mParams.add(inverseMatrixParamWrapper);
			}
		}
		fireTableDataChanged();
	}
	
	public boolean hasConfig() {
	  return mParams.isEmpty() == false;
	}
 	
	/**
	 * Method to add params into the list
	 * @param params
	 */
	public void addParams(List<InverseMatrixParams> params){
		// Null or empty input leaves the table untouched. Added rows are checked against the
		// wrapper's table bounds and against rows already in the table.
		if(params != null && params.isEmpty() == false){
			InverseMatrixParamWrapper inverseMatrixParamWrapper;
			for(InverseMatrixParams newParam : params){
				inverseMatrixParamWrapper = new InverseMatrixParamWrapper(newParam);
				/*Check validity if it is a valid param*/
				if(checkParamValidity(inverseMatrixParamWrapper, false)){
					inverseMatrixParamWrapper.setValid();
				}
				mParams.add(inverseMatrixParamWrapper);
			}
			fireTableStructureChanged();
		}
	}
	
	public void deleteItems(int[] rows){
	    if(rows != null && rows.length > 0) {
	        List<InverseMatrixParamWrapper> wrappersToDelete = new ArrayList<>();
	        // Wrappers are collected before removal so that removing one row does not shift the
	        // indexes of the rest.
	        for(int row : rows) {
	            wrappersToDelete.add(mParams.get(row));
	        }
	        mParams.removeAll(wrappersToDelete);
	        fireTableDataChanged();
	    }
	}
	
	/**
	 * A range in keV is valid when 0 <= min <= max <= 200. For example, min 10 and max 40 pass, and
	 * so do min 90 and max 120, but a max of 210 fails.
	 */
	public static boolean isKeVRangeValid(double min, double max) {
		return min >= 0.0 && min <= max && max <= 200.0;
	}

	/**
	 * Checks whether region min and max values are valid for param or not.
	 * In addition checks if it is a duplicate within the list
	 * @param wrapper
	 * @param useRegionMinMax
	 */
	private boolean checkParamValidity(InverseMatrixParamWrapper wrapper, boolean useRegionMinMax){
		// With useRegionMinMax true the bounds come from the params, otherwise from the wrapper's
		// table values. Only rows already marked valid count as duplicates, and a match needs a
		// non-null standard name equal to this one and the same element number.
		if(wrapper == null){
			return false;
		}
		InverseMatrixParams paramToBeChecked = wrapper.getParams();
		// Both bounds are compared in keV, by isKeVRangeValid.
		double min = InverseMatrixCreateUtils.convertTokeV(MainFrame.mAppType, 
		        useRegionMinMax ? paramToBeChecked.getRegionMin() : wrapper.getTableMin());
		double max = InverseMatrixCreateUtils.convertTokeV(MainFrame.mAppType, 
		        useRegionMinMax ? paramToBeChecked.getRegionMax() : wrapper.getTableMax());
		/*Check for region min and max validity first*/
		if(!isKeVRangeValid(min, max)){
			return false;
		}
		/*Now check for duplicates within the list*/
		for(InverseMatrixParamWrapper param : mParams){
			if(param.isValid()){
				InverseMatrixParams currentParam = param.getParams();
				NGXStandard currentStd 	= currentParam != null ? currentParam.getStandard() : null;
				String 		currentStdName = currentStd != null ? currentStd.getName() : null;
				NGXStandard stdToBeChecked 			= paramToBeChecked != null ? paramToBeChecked.getStandard() : null;
				String 		stdNameToBeChecked = stdToBeChecked != null ? stdToBeChecked.getName() : null;
				if(currentStdName != null && 
				   currentStdName.equals(stdNameToBeChecked) &&
				   currentParam.getElement() == paramToBeChecked.getElement()){
					return false;
				}
			}
		}
		return true;
	}
	
	public void setCallBack(CalInverseMatrixTableModelCallBack callBack){
		mCallBack = callBack;
	}
	
	public void clearCallBack(){
		mCallBack = null;
	}
	
	/**
	 * Returns the list of valid params
	 */
	public List<InverseMatrixParams> getInverseMatrixParams(){
		// A row not yet valid is rechecked with the params' own region bounds, so it can be
		// returned without being marked valid.
		List<InverseMatrixParams> retval = new ArrayList<InverseMatrixParams>();
		for(InverseMatrixParamWrapper wrapper : mParams){
			if(wrapper.isValid() || checkParamValidity(wrapper, true)){
				retval.add(wrapper.getParams());
			}
		}
		return retval;
	}
	
	/**
	 * True as soon as one row is not marked valid; an empty table gives false.
	 */
	public boolean areAnyParamsInvalid(){
		for(InverseMatrixParamWrapper wrapper : mParams){
			if(wrapper.isValid() == false){
				return true;
			}
		}
		return false;
	}
	
	public boolean isRowValid(int rowIndex){
		InverseMatrixParamWrapper wrapper = getInverseMatrixParam(rowIndex);
		// A row index past the end counts as valid.
		return wrapper != null ? wrapper.isValid() : true;
	}
	
	private InverseMatrixParamWrapper getInverseMatrixParam(int index){
         // Indexes at or past the end give null, which the callers treat as a missing row.
         return index < mParams.size() ? mParams.get(index) : null;
	}
}
