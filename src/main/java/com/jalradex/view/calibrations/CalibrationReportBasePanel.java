/*
 * Builds a fixed-height, scrollable table of calibration standards with four columns: name,
 * status, requested count and completed count. The constructor passes the list to createLayout and
 * adds the returned MigLayout panel to itself. Per-cell formatting happens in the table's
 * prepareRenderer override, which right-aligns text, colors and relabels the status column, widens
 * columns to fit their contents, and shows N/A as the status when nothing was requested.
 */
package com.jalradex.view.calibrations;

import com.jalradex.uimodel.CalibrationItem;
import com.jalradex.uimodel.CalibrationReportTableModel;
import com.jalradex.utils.CalibrationUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

public class CalibrationReportBasePanel extends JPanel
{

    public CalibrationReportBasePanel(List<CalibrationItem> calibrations)
    {
        add(createLayout(calibrations));
    }

    public JPanel createLayout(List<CalibrationItem> data)
    {
        //Create the table
        final JTable table = new JTable(new CalibrationReportTableModel(data, new String[]
                {
                    "Standard Name", "Status", "Requested #", "Completed #"
                }))
        {
            //Set table cell data formats and alignments
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int col)
            {
                // Every renderer is cast to JLabel here, so a renderer that is not a label would
                // throw ClassCastException.
                Component comp = super.prepareRenderer(renderer, row, col);
                ((JLabel) comp).setHorizontalAlignment(JLabel.RIGHT);

                //Make status column text colorful
                Object value = getValueAt(row, col);
                if (value instanceof String)
                {
                    // Only column 1 gets a status color. Every other string cell is set back to
                    // black because the renderer component is reused from cell to cell.
                    comp.setForeground(col == 1 ? CalibrationUtils.getColorByStatus((String) value) : Color.BLACK);
                    ((JLabel) comp).setText(col == 1 && "Not All Standards Shot".equals(value) ? "Incomplete" : (String) value);
                }

                //Widen the column to fit the rendered content
                int rendererWidth = comp.getPreferredSize().width;
                TableColumn tableColumn = getColumnModel().getColumn(col);
                // Column width can only grow. With a rendered width of 80, 1 pixel of spacing and
                // a preferred width of 75, the column becomes 81; a narrower cell leaves it
                // unchanged.
                tableColumn.setPreferredWidth(Math.max(rendererWidth + getIntercellSpacing().width, tableColumn.getPreferredWidth()));

                //Format Status record if "Requested #" is 0 or less
                if (col == 1 && ((Integer) getModel().getValueAt(row, 2)) <= 0)
                {
                    ((JLabel) comp).setText("N/A");
                    // This runs after the width step, so the column is sized for the original
                    // status text. It also overrides the status color set above. Column 2 of the
                    // model must hold an Integer for the cast to succeed.
                    comp.setForeground(Color.BLACK);
                }

                return comp;
            }

        };
        table.setAutoCreateColumnsFromModel(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.getTableHeader().setFont(new Font("Helvetica", Font.BOLD, 11));
        table.getTableHeader().setPreferredSize(new Dimension(0, 30));
        table.setRowHeight(30);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        scrollPane.setMinimumSize(new Dimension(550, scrollPane.getHeight()));

        JPanel panel = new JPanel(new MigLayout("fill"));
        // The 361:361:361 constraint fixes minimum, preferred and maximum height, so the table
        // scrolls instead of growing.
        panel.add(scrollPane, "H 361:361:361");

        return panel;
    }

}
