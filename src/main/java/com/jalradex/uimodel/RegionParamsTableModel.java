package com.jalradex.uimodel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalradex.BaseFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

/**
 * Two-column key/value table of region parameters. mKeys and mValues are parallel lists: row i
 * pairs mKeys[i] with mValues[i], so every add, clear or fill must touch both.
 */
public class RegionParamsTableModel extends AbstractTableModel
{
    public ArrayList<String> mKeys = new ArrayList<String>();
    public ArrayList<String> mValues = new ArrayList<String>();
    private RegionParamChangedCallback mCallback = null;
    private boolean mEditable = true;

    @Override
    public int getRowCount()
    {
        return mKeys.size();
    }

    @Override
    public int getColumnCount()
    {
        return 2;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        switch(columnIndex){
            case 0:
                return mKeys.get(rowIndex);
            case 1:
                return mValues.get(rowIndex);
        }

        return null;
    }

    @Override
    public String getColumnName(int column)
    {
        switch(column){
            case 0:
                return "Key";
            case 1:
                return "Value";
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return String.class;
    }

    /**
     * Refused with a dialog while the model is read only. In the value column, an SGolay key needs
     * a JSON array of exactly three ints, the first odd and at least 3 and the others not
     * negative, e.g. "[5, 2, 0]". A Factor value must parse as a double. A rejected value leaves
     * the row unchanged.
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        if (!mEditable){
            BaseFrame.showMessageDialog("Table is read only.");
            return;
        }
        String value = (String) aValue;
        boolean dirty = false;
        switch(columnIndex){
            case 0:
                if (!mKeys.get(rowIndex).equals(value)) {
                    dirty = true;
                    mKeys.set(rowIndex, value);
                }
                break;
            case 1:
                if (mKeys.get(rowIndex).equals("SGolayParams") || mKeys.get(rowIndex).equals("SGolayEasy")){
                    Gson gson = new GsonBuilder().create();
                    try {
                        // Text that is not an int array makes fromJson throw, which the catch
                        // below reports with the same format message.
                        int[] sgolayParamValues = gson.fromJson((String) aValue, int[].class);
                        if (sgolayParamValues.length != 3){
                            BaseFrame.showMessageDialog("Invalid values, must in form of [#, #, #]");
                            return;
                        }

                        if (sgolayParamValues[0] < 3 || sgolayParamValues[1] < 0 || sgolayParamValues[2] < 0){
                            BaseFrame.showMessageDialog("Invalid values, must all positive");
                            return;
                        }

                        if (sgolayParamValues[0] % 2 == 0){
                            BaseFrame.showMessageDialog("Invalid value, smoothing value must be odd");
                            return;
                        }

                    }catch (Exception e){
                        BaseFrame.showMessageDialog("Invalid values, must in form of [#, #, #]");
                        return;
                    }
                }
                else if (mKeys.get(rowIndex).equals("Factor")){
                    try{
                        // only validates that the value is numeric
                        Double.parseDouble(value);
                    }catch (NumberFormatException nfe){
                        BaseFrame.showMessageDialog("Invalid Region Scaling Value.");
                        return;
                    }
                }

                // Only a real change marks the row dirty, so entering the same text again fires no
                // event and no callback.
                if (!Objects.equals(mValues.get(rowIndex), value)) {
                    dirty = true;
                    mValues.set(rowIndex, value);
                }
        }

        if (dirty) {
            fireTableRowsUpdated(rowIndex, rowIndex);
            // The callback runs only when both the key and the value of the row are non-empty.
            if (!mKeys.get(rowIndex).isEmpty() && mValues.get(rowIndex) != null && !mValues.get(rowIndex).isEmpty()){
                notifyListener();
            }
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    /**
     * A key already present is ignored, so each key appears at most once.
     */
    public void addParam(String key, String value){
        if (!mKeys.contains(key)) {
            mKeys.add(key);
            mValues.add(value);
            fireTableRowsInserted(mKeys.size() - 1, mKeys.size() - 1);
        }
    }

    /**
     * Each name must be a current key, because indexOf gives -1 for an unknown name and set(-1,
     * ...) throws IndexOutOfBoundsException.
     */
    public void deleteParams(List<String> paramsToDelete) {
        if (paramsToDelete == null || paramsToDelete.isEmpty())
            return;

        for(String paramToDelete : paramsToDelete) {
            //we set to null (rather than mark as deleted)
            //because we want to keep a record of the
            //delete (so we don't use the removed value for another
            //test that was not changed)
            mValues.set(mKeys.indexOf(paramToDelete), null);
        }
        notifyListener();
        //we DON'T fire model changes
        //as above, we keep the entire set of original
        //parameters and do NOT actually delete them
        //to keep a record of which ones were originally deleted
    }

    public void deleteParam(int rowIndex) {

        //we set to null (rather than mark as deleted)
        //because we want to keep a record of the
        //delete (so we don't use the removed value for another
        //test that was not changed)
        mValues.set(rowIndex, null);
        notifyListener();
        //this does NOT actually remove the param from the model
        //(see notes in 'deleteParams' method)
    }

    public void clearParams(){
        mKeys.clear();
        mValues.clear();
        fireTableDataChanged();
    }

    /**
     * Deleted params come back with a null value rather than being left out, since deleting keeps
     * the key.
     */
    public Map<String, String> getParams(){
        Map<String, String> params = new HashMap<String, String>();
        if (mKeys.isEmpty() || mValues.isEmpty()){//weird but can't hurt to check
            return params;
        }
        for (int i = 0; i< mKeys.size(); i++){
            params.put(mKeys.get(i), mValues.get(i));
        }
        return params;
    }

    /**
     * Rows follow the map's key iteration order. Filling does not run the change callback.
     */
    public void setData(Map<String, String> paramMap){
        mKeys.clear();
        mValues.clear();
        for (String entry : paramMap.keySet()){
            mKeys.add(entry);
            mValues.add(paramMap.get(entry));
        }
        fireTableDataChanged();
    }

    public int getRowIndex(String key) {
        return mKeys.indexOf(key);
    }

    public void setDataChangedCallback(RegionParamChangedCallback callback){
        mCallback = callback;
    }

    /**
     * Does nothing when no callback is set.
     */
    private void notifyListener(){
        if (mCallback != null){
            mCallback.onRegionParamChanged();
        }
    }

    public void setEditable(boolean val){
        mEditable = val;
    }

    public interface RegionParamChangedCallback{
        public void onRegionParamChanged();
    }
}
