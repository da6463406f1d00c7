/*
 * A table column model that takes columns out of view and puts them back, remembering each removed
 * TableColumn under the view index it had when hidden. Showing a column appends it at the end and
 * then moves it back to that stored index.
 */
package com.jalradex.view.testinfo;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class HiddenTableColumnModel extends DefaultTableColumnModel
{
   private final Map<Integer, TableColumn> mHiddenColumns;

   public HiddenTableColumnModel()
   {
      super();
      mHiddenColumns = new HashMap<Integer,TableColumn>();
   }

   public void hideColumn( int columnNumber )
   {
      // Indices at or past the current column count are ignored, so hiding an already hidden last
      // column does nothing.
      if(columnNumber < tableColumns.size())
      {
         mHiddenColumns.put( columnNumber, tableColumns.get( columnNumber ));
         removeColumn( tableColumns.get( columnNumber ));
      }
   }

   public void showColumn( int columnNumber )
   {
      if(mHiddenColumns.containsKey(columnNumber))
      {
         addColumn(mHiddenColumns.get(columnNumber));
         moveColumn(getColumnCount() - 1, columnNumber);
         mHiddenColumns.remove(columnNumber);
      }
   }

   public void showAllColumns()
   {
      for ( Integer i : mHiddenColumns.keySet())
      {
         addColumn( mHiddenColumns.get( i ));
         moveColumn( getColumnCount() - 1, i );
      }
      mHiddenColumns.clear();
   }
}
