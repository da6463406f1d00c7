/*
 * Shows a fixed-size, two-column table of calibrations and their statuses, and opens a
 * calibration's detailed report when its row is clicked. The table uses the same status coloring
 * and relabeling as the base report panel. The click handler passes the first-column name of the
 * clicked row, together with the stored controller, to
 * CalibrationUtils.doShowBaseCalibrationReport.
 */
package com.jalradex.view.calibrations;

import com.jalradex.interfaces.CalHomeControllerInterface;
import com.jalradex.uimodel.CalibrationItem;
import com.jalradex.uimodel.CalibrationReportTableModel;
import com.jalradex.utils.CalibrationUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class CalibrationReportHomePanel extends JPanel
{
    CalHomeControllerInterface mController;

    public CalibrationReportHomePanel(CalHomeControllerInterface controller, List<CalibrationItem> calibrations)
    {
        add(createLayout(calibrations));
        // The controller is stored after the layout is built. This works because the click handler
        // reads mController only when a click happens, not when the handler is created.
        this.mController = controller;
    }

    public JPanel createLayout(List<CalibrationItem> data)
    {

        final JTable table = new JTable(new CalibrationReportTableModel(data, new String[]
                {
                    "Calibration", "Status"
                }))
        {

            //Set table cell data formats and alignments
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int col)
            {
                Component comp = super.prepareRenderer(renderer, row, col);
                ((JLabel) comp).setHorizontalAlignment(JLabel.RIGHT);

                //Make status column text colorful
                Object value = getValueAt(row, col);
                if (value instanceof String)
                {
                    // The renderer component is reused across cells, so non-status cells are set
                    // back to black.
                    comp.setForeground(col == 1 ? CalibrationUtils.getColorByStatus((String) value) : Color.BLACK);
                    ((JLabel) comp).setText(col == 1 && "Not All Standards Shot".equals(value) ? "Incomplete" : (String) value);
                }
                return comp;
            }
        };
        table.setAutoCreateColumnsFromModel(true);
        table.getTableHeader().setFont(new Font("Helvetica", Font.BOLD, 11));
        table.getTableHeader().setPreferredSize(new Dimension(0, 30));
        table.setRowHeight(30);
        // The two maximum widths, 175 and 125, add up to the 300-pixel width the scroll pane is
        // fixed at below.
        table.getColumnModel().getColumn(0).setMaxWidth(175);
        table.getColumnModel().getColumn(1).setMaxWidth(125);
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent evt)
            {
                int row = table.rowAtPoint(evt.getPoint());
                // Column 0 must hold the calibration name as a String, since that name is the key
                // used to open the report.
                CalibrationUtils.doShowBaseCalibrationReport(mController, (String) table.getValueAt(row, 0));
            }
        });

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.lightGray));

        JPanel panel = new JPanel(new MigLayout("fill"));
        panel.add(scrollPane, "W 300:300:300, H 361:361:361");

        return panel;

    }

}
