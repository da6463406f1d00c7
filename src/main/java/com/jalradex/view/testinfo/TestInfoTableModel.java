/*
 * Adapts a vector of test info fields to four table columns: name, value, persist flag and
 * auto-increment flag. The value column joins a smart selector's own value with its linked field's
 * value, and setValueAt splits an incoming value on commas to set both fields again. Editability
 * depends on a table-wide flag, the field's kind and the field's other flag. Changes to either
 * flag are reported to an optional callback, and each write that passes the null checks fires a
 * row update.
 */
package com.jalradex.view.testinfo;

import com.jalradex.StringUtils;
import com.jalradex.ngdata.SelectorTestInfoField;
import com.jalradex.ngdata.SmartSelectorTestInfoField;
import com.jalradex.ngdata.StorageUtils;
import com.jalradex.ngdata.TestInfoField;
import com.jalradex.ngdata.model.ITestInfoField;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class TestInfoTableModel extends AbstractTableModel
{
  /**
   * Null until setTestInfoFields is called; the caller's vector is stored as given, so the caller
   * and the model share it.
   */
  private Vector<ITestInfoField> mTestInfoFields;
  private TestInfoTableCallback mCallback;
  /**
   * Table-wide edit switch, checked before any per-cell rule and also read by the table's mouse
   * listener.
   */
  private boolean mIsEditable;

  public TestInfoTableModel(boolean isEditable)
  {
    mIsEditable = isEditable;
  }

  @Override
  public int getRowCount()
  {
    if(mTestInfoFields == null)
      return 0;

    return mTestInfoFields.size();
  }

  @Override
  public int getColumnCount()
  {
    return 4;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    // An unset or empty list yields null for every cell; otherwise rowIndex must be in range,
    // because get is called without a bounds check.
    if(mTestInfoFields == null || mTestInfoFields.isEmpty())
      return null;

    ITestInfoField field = mTestInfoFields.get(rowIndex);
    switch(columnIndex)
    {
      case 0:
        return field.getName();

      case 1:
        if(field instanceof SmartSelectorTestInfoField)
        {
          SmartSelectorTestInfoField smartField = (SmartSelectorTestInfoField)field;
          String value = smartField.getTestInfoFieldValue();
          // The linked value is appended after ", " only when it is non-empty, so own value "A"
          // and linked value "x" read as "A, x".
          if(smartField.getLinkedField() != null && !StringUtils.isEmptyString(smartField.getLinkedField().getTestInfoFieldValue()))
            value += ", " + smartField.getLinkedField().getTestInfoFieldValue();
          return value;
        }
        else
        {
          return field.getTestInfoFieldValue();
        }

      case 2:
        return field.getPersistentIfModified();

      case 3:
        return field.getAutoIncrement();

      default:
        return "Unknown";
    }
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex)
  {
    // Null values are ignored, so the field keeps its old value.
    if(mTestInfoFields == null || mTestInfoFields.isEmpty() || aValue == null)
      return;

    ITestInfoField field = mTestInfoFields.get(rowIndex);
    switch(columnIndex)
    {
      case 1:
        String newValue = aValue.toString();
        // Other fields take the whole value. For a smart selector the first comma-separated part
        // goes to the field itself, and its linked field is set only when there are exactly two
        // parts; otherwise it is left unchanged.
        String[] values = (field instanceof SmartSelectorTestInfoField) ? newValue.split(",") : new String[] { newValue };
        if(values.length >= 1)
        {
          ((TestInfoField)field).setTestInfoFieldValue(values[0]);
          if(field instanceof SmartSelectorTestInfoField && values.length == 2)
          {
            ITestInfoField linkedField = field.getLinkedField();
            ((TestInfoField)linkedField).setTestInfoFieldValue(values[1]);
          }
        }
        break;

      case 2:
        ((TestInfoField)field).setPersistIfModified((Boolean) aValue);
        // The boolean tells the callback which flag changed: true for persist, false for
        // auto-increment.
        notifyListeners(field.getName(), true);
        break;

      case 3:
        ((TestInfoField)field).setAutoIncrement((Boolean)aValue);
        notifyListeners(field.getName(), false);
        break;

      default:
        break;
    }

    // Fired for every column index, so the whole row is redrawn and the flag renderers re-read
    // editability, which depends on the other flag.
    fireTableRowsUpdated(rowIndex, rowIndex);
  }

  @Override
  public String getColumnName(int column)
  {
    switch(column)
    {
      case 0:
        return "Name";

      case 1:
        return "Value";

      case 2:
        return "Persist";

      case 3:
        return "Auto-Increment";

      default:
        return "Unknown";
    }
  }

  /**
   * Replaces the whole list and fires a full data change so the table rebuilds its rows; passing
   * null leaves the table with zero rows.
   */
  public void setTestInfoFields(Vector<ITestInfoField> fields)
  {
    mTestInfoFields = fields;
    fireTableDataChanged();
  }

  public Vector<ITestInfoField> getTestInfoFields()
  {
    return mTestInfoFields;
  }

  public ITestInfoField getTestInfoField(int row)
  {
    // Rows past the end return null; the list must already be set and row must not be negative.
    if (row >= mTestInfoFields.size()) {
      return null;
    }

    return mTestInfoFields.get(row);
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    // Names are never editable, and no cell is editable while the list is unset or the table is
    // locked.
    if(mTestInfoFields == null || columnIndex == 0 || !mIsEditable)
      return false;

    if(columnIndex == 1)
    {
      // selector (3) and smart selector (4) fields are edited through a popup
      int field_class = getTestInfoFieldClass(rowIndex);
      return field_class != StorageUtils.SMART_SELECTOR_TEST_INFO_TYPE && field_class != StorageUtils.SELECTOR_TEST_INFO_TYPE;
    }

    ITestInfoField field = mTestInfoFields.get(rowIndex);
    if(columnIndex == 2)
    {
      // Persist can be changed only while auto-increment is off.
      return !field.getAutoIncrement();
    }
    else
    if(columnIndex == 3)
    {
      // Auto-increment is refused for instances of SelectorTestInfoField and for the field named
      // exactly "Barcode", and otherwise needs persist on. With the check on column 2,
      // auto-increment can be turned on only after persist, and persist can be turned off only
      // after auto-increment.
      if((field instanceof SelectorTestInfoField) || field.getName().equals("Barcode"))
        return false;
      else
        return field.getPersistentIfModified();
    }

    return false;
  }

  public boolean isTableEditable()
  {
    return mIsEditable;
  }

  public void setEditable(boolean editable)
  {
    mIsEditable = editable;
  }

  public void setCallback(TestInfoTableCallback callback)
  {
    mCallback = callback;
  }

  private void notifyListeners(String fieldName, boolean persistChanged)
  {
    if(mCallback != null)
      mCallback.onPersistOrAutoChanged(fieldName, persistChanged);
  }

  public Class<?> getColumnClass(int columnIndex)
  {
    // Declaring Boolean for columns 2 and 3 lets the table's default editor handle the flags as
    // checkboxes.
    if(columnIndex == 0 || columnIndex == 1)
      return String.class;
    else
      return Boolean.class;
  }

  /**
   * Rows past the end map to INVALID_TEST_INFO_TYPE, which matches none of the table's editor
   * cases, so such a row gets the default editor.
   */
  public int getTestInfoFieldClass(int row)
  {
    if (row >= mTestInfoFields.size()) {
      return StorageUtils.INVALID_TEST_INFO_TYPE;
    }

    ITestInfoField field = mTestInfoFields.get(row);
    return StorageUtils.getFieldType(field);
  }

  /**
   * Implemented by code that must react when a field's persist or auto-increment flag is changed
   * in the table.
   */
  public interface TestInfoTableCallback
  {
    public void onPersistOrAutoChanged(String fieldName, boolean persistChanged);
  }
}
