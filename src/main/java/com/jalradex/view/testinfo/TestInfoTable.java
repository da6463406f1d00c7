/*
 * Shows test info fields in a Swing table whose value column, for selector and smart selector
 * rows, is filled through a popup of radio buttons instead of an in-cell editor. A click on column
 * 1 of an editable table builds that popup from the row's options. For a smart selector row it
 * first lists the linked field's containers, and choosing one swaps the panel for that container's
 * values. Picking a value writes it back through the model's setValueAt for the selected cell and
 * disposes the dialog. getCellEditor gives typed editors to numeric and freeform rows and none to
 * selector rows, while getCellRenderer picks a text or boolean renderer by column.
 */
package com.jalradex.view.testinfo;

import com.jalradex.BaseFrame;
import com.jalradex.common.BooleanRenderer;
import com.jalradex.ngdata.SmartSelectorContainerTestInfoField;
import com.jalradex.ngdata.StorageUtils;
import com.jalradex.ngdata.TestInfoField;
import com.jalradex.ngdata.model.ISelectorOptionValue;
import com.jalradex.ngdata.model.ISmartSelectorContainer;
import com.jalradex.utils.DialogManager;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class TestInfoTable extends JTable
{
  /**
   * Floor in pixels for the dialog's minimum width and height, and for the height cap.
   */
  private static final int mDefaultDialogSize = 100;
  /**
   * Height cap applied after each pack; it is recomputed on every popup from the screen height, so
   * a display 1080 pixels high gives a cap of 540.
   */
  private int mPreferredDialogHeight = mDefaultDialogSize;

  public TestInfoTable(TestInfoTableModel model, HiddenTableColumnModel columnModel)
  {
    super(model, columnModel);
    autoCreateColumnsFromModel = true;
    // Builds the table's columns from the model's four columns right after construction.
    createDefaultColumnsFromModel();
    addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        super.mouseClicked(e);
        TestInfoTableModel model = (TestInfoTableModel)dataModel;
        // Acts only on the value column and only while the model allows editing at all.
        if(getSelectedColumn() == 1 && model.isTableEditable())
        {
          // Only show popup if the cell is not editable
          if(!model.isCellEditable(getSelectedRow(), 1))
          {
            final int fieldClass = model.getTestInfoFieldClass(getSelectedRow());
            // 3 = selector field, 4 = smart selector field
            if(fieldClass == StorageUtils.SMART_SELECTOR_TEST_INFO_TYPE || fieldClass == StorageUtils.SELECTOR_TEST_INFO_TYPE)
            {
              final JDialog dialog = DialogManager.borrowAModalDialog();
              final JPanel selPanel = new JPanel(new MigLayout("fill, align center, wrap 1"));
              selPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
              TestInfoField parentField = (TestInfoField)model.getTestInfoField(getSelectedRow());

              if(fieldClass == StorageUtils.SMART_SELECTOR_TEST_INFO_TYPE)
              {
                // The row's linked field is cast to a container field. Each container becomes a
                // radio button whose action replaces the panel's contents with that container's
                // values, passing the container name as the prefix written before the comma.
                SmartSelectorContainerTestInfoField containerTestInfoField = (SmartSelectorContainerTestInfoField)parentField.getLinkedField();
                for(final ISmartSelectorContainer container : containerTestInfoField.getContainers())
                {
                  final JRadioButton containerButton = new JRadioButton(container.getName());
                  containerButton.addActionListener((event) -> {
                    selPanel.removeAll();
                    populateValues(container.getValues(), containerButton.getText(), selPanel, dialog);
                    dialog.setTitle(containerButton.getText());
                    dialog.setLocation(BaseFrame.mLayeredPane.getWidth()/2, BaseFrame.mLayeredPane.getHeight()/3);
                    selPanel.revalidate();
                    selPanel.repaint();
                    // Hiding, repacking and reshowing the dialog lets it resize to the new list,
                    // and the same height cap as below keeps it from growing past the preferred
                    // height.
                    dialog.setVisible(false);

                    dialog.pack();
                    int height = dialog.getHeight();
                    if (height > mPreferredDialogHeight) {
                      dialog.setSize(dialog.getWidth(), mPreferredDialogHeight);
                    }

                    dialog.setVisible(true);
                  });
                  selPanel.add(containerButton, "grow, wmin pref + 15lp");
                }
              }
              else
              {
                // Plain selectors list their own options directly, with an empty prefix, so the
                // chosen name is written alone.
                populateValues(parentField.getOptions(), "", selPanel, dialog);
              }

              GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
              int screenHeight = gd.getDisplayMode().getHeight();
              // Half the screen height, but never below 100: a display 150 pixels high would give
              // 75, which is raised to 100.
              mPreferredDialogHeight = Math.max(screenHeight/2, mDefaultDialogSize);

              dialog.setMinimumSize(new Dimension(mDefaultDialogSize, mDefaultDialogSize));
              dialog.setTitle(parentField.getName());
              dialog.setLocation(BaseFrame.mLayeredPane.getWidth()/2, BaseFrame.mLayeredPane.getHeight()/3);
              dialog.setAlwaysOnTop(true);

              // The vertical scrollbar keeps a long list reachable once the height cap clips the
              // dialog.
              JScrollPane contentScrollPane = new JScrollPane(selPanel,
                  JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
              contentScrollPane.setWheelScrollingEnabled(true);
              // The borrowed dialog may still hold content from an earlier use, so it is cleared
              // before the new scroll pane is added.
              dialog.getContentPane().removeAll();
              dialog.getContentPane().add(contentScrollPane);

              dialog.pack();
              int height = dialog.getHeight();
              if (height > mPreferredDialogHeight) {
                dialog.setSize(dialog.getWidth(), mPreferredDialogHeight);
              }

              dialog.setVisible(true);
            }
          }
        }
      }
    });
  }

  /**
   * Adds one radio button per option. A click writes initialValue and the option name joined by a
   * comma into the selected cell, so container "A" and value "x" give "A,x", which the model's
   * setValueAt splits back into two parts. Returns without adding anything when any argument is
   * null.
   */
  private void populateValues(Vector<? extends ISelectorOptionValue> values, final String initialValue, JPanel panel, final JDialog dialog)
  {
    if(values == null || panel == null || dialog == null)
      return;

    for(ISelectorOptionValue value:values)
    {
      final JRadioButton valueButton = new JRadioButton(value.getName());
      valueButton.addActionListener(event ->
      {
        String newValue = initialValue;
        if(null == newValue || newValue.isEmpty())
          newValue = valueButton.getText();
        else
          newValue += "," + valueButton.getText();
        // Row and column are read when the button is clicked, so this relies on the selection
        // still pointing at the cell that opened the popup.
        dataModel.setValueAt(newValue, getSelectedRow(), getSelectedColumn());
        dialog.dispose();
      });

      panel.add(valueButton, "grow, wmin pref + 15lp");
    }
  }

  /**
   * Columns 0 and 1 render as plain text, and column 2 and editable column-3 cells render as
   * booleans. A non-editable auto-increment cell renders blank whatever its value. A new renderer
   * is created on every call.
   */
  public TableCellRenderer getCellRenderer(int row, int column)
  {
    if(column > 1)
      if(column == 3 && !dataModel.isCellEditable(row, column))
        return new DefaultTableCellRenderer()
        {
          @Override
          protected void setValue(Object value)
          {
            setText("");
          }
        };
      else
        return new BooleanRenderer();
    else
      return new DefaultTableCellRenderer();
  }

  @Override
  public TableCellEditor getCellEditor(int row, int column)
  {
    // Only the value column gets a per-row editor; all other columns, and any row kind not listed,
    // fall through to the default editor for the column's class.
    if(column == 1)
      switch (((TestInfoTableModel)dataModel).getTestInfoFieldClass(row))
      {
        case StorageUtils.NUMERIC_TEST_INFO_TYPE:
          // Grouping is turned off so numbers are shown and parsed without separators, for example
          // 12345 rather than 12,345.
          NumberFormat numberFormat = NumberFormat.getInstance();
          numberFormat.setGroupingUsed(false);
          DefaultCellEditor editor = new DefaultCellEditor(new JFormattedTextField(numberFormat));
          // A single click starts editing instead of the text editor's default double click.
          editor.setClickCountToStart(1);
          return editor;

        case StorageUtils.FREEFORM_TEST_INFO_TYPE:
          editor = new DefaultCellEditor(new JTextField());
          editor.setClickCountToStart(1);
          return editor;

        case StorageUtils.SELECTOR_TEST_INFO_TYPE:
        case StorageUtils.SMART_SELECTOR_TEST_INFO_TYPE:
          // Selector kinds get no in-cell editor; the model also reports these cells as not
          // editable, and the mouse listener's popup fills them.
          return null;
      }
    return super.getCellEditor(row, column);
  }
}
