/*
 * Edits a unit cell with a combo box whose choices depend on the physical dimension that the
 * callback names for the edited row. A fresh combo is built for each edit and preselected with the
 * cell's current unit. Picking an entry records it and ends editing at once, so getCellEditorValue
 * then returns the chosen Unit.
 */
package com.jalradex.uimodel;

import com.jalradex.Dimension;
import com.jalradex.Unit;
import com.jalradex.common.UnitTypeComboRenderer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class UnitCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
    private Unit mUnit;
    private final UnitCellEditorInterface mInterface;

    public UnitCellEditor(UnitCellEditorInterface unitCellEditorInterface) {
        mInterface = unitCellEditorInterface;
    }

    @Override
    public Object getCellEditorValue()
    {
        return mUnit;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        // A value that is not a Unit leaves mUnit as the unit from the previous edit.
        if (value instanceof Unit){
            mUnit = (Unit)value;
        }

        Dimension dimension = null;

        // With no callback, or a name that getDimensionByName turns into null, the editor falls
        // back to mass ratio, which offers percent and ppm.
        if(mInterface != null){
            dimension = Dimension.getDimensionByName(mInterface.getDimensionByRowIndex(row));
        }
        if (dimension == null)
            dimension = Dimension.MassRatio;

        JComboBox<Unit> comboUnit = new JComboBox<Unit>();

        if (dimension == Dimension.Length){
            comboUnit.addItem(Unit.Micrometer);
            comboUnit.addItem(Unit.Nanometer);
        }else if (dimension == Dimension.SurfaceDensity){
            comboUnit.addItem(Unit.MgPerCmSq);
            comboUnit.addItem(Unit.GPerMSq);
            comboUnit.addItem(Unit.UgPerCmSq);
            comboUnit.addItem(Unit.MgPerMSq);
            comboUnit.addItem(Unit.UgPerInSq);
            comboUnit.addItem(Unit.MgPerInSq);
        }else if (dimension == Dimension.VolumeDensity){
            comboUnit.addItem(Unit.MgPerLtr);
        }else {
            comboUnit.addItem(Unit.Percent);
            comboUnit.addItem(Unit.PPM);
        }
        comboUnit.setRenderer(new UnitTypeComboRenderer());
        comboUnit.setSelectedItem(mUnit);
        // The listener is attached after preselecting, so setting the initial item does not itself
        // stop editing.
        comboUnit.addActionListener(this);
        return comboUnit;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        JComboBox<Unit> comboUnit = (JComboBox<Unit>)event.getSource();
        mUnit = (Unit)comboUnit.getSelectedItem();
        fireEditingStopped();
    }

    public interface UnitCellEditorInterface{
        public String getDimensionByRowIndex(int rowIndex);
    }
}
