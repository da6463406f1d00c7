/*
 * Edits a region's key/value parameters in a table, with buttons to add and delete rows. The keys
 * offered and the keys protected depend on BaseFrame.isLIBZ(). addParam offers only keys not yet
 * present in mParamsTableModel.mKeys, and doDeleteParam refuses fixed keys and removes Min and Max
 * together. In LIBZ mode, clicking the value cell of the GoldenWLSpectra row opens a CSV chooser
 * and stores the chosen file name without its extension.
 */
package com.jalradex.view.regions;

import com.jalradex.BaseFrame;
import com.jalradex.components.PBButton;
import com.jalradex.components.JalradexChart.PBTable;
import com.jalradex.uimodel.RegionParamsTableModel;
import com.jalradex.utils.IconFactory;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

public class RegionParamsPanel extends JPanel {

    public PBTable mParamsTable;
    public RegionParamsTableModel mParamsTableModel;
    private Icon mDeleteIcon;
    private Icon mAddIcon;

    public RegionParamsPanel() {
        createUI();
    }

    private void createUI() {
        setLayout(new MigLayout("fill, insets 0"));
        mParamsTableModel = new RegionParamsTableModel();
        mParamsTable = new PBTable(mParamsTableModel) {

            @Override
            public String getToolTipText(MouseEvent e) {
                String tip = null;
                java.awt.Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);
                int colIndex = columnAtPoint(p);

                try {
                    tip = getValueAt(rowIndex, colIndex).toString();
                } catch (RuntimeException e1) {
                }

                return tip;
            }

        };

        mParamsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Runs on every click; the handler itself checks the column and the key.
                doOnGoldenWLSpectraClicked();
            }
        });
        JScrollPane scPane = new JScrollPane(mParamsTable);
        PBButton addParamsButton = new PBButton();
        addParamsButton.setToolTipText("Add a parameter");
        addParamsButton.setIcon(getAddIcon());
        addParamsButton.addActionListener(e -> addParam());

        PBButton delParamButton = new PBButton();
        delParamButton.setToolTipText("Delete a parameter");
        delParamButton.setIcon(getDeleteIcon());
        delParamButton.addActionListener(e -> doDeleteParam());

        JPanel addDelPanel = new JPanel(new MigLayout("fill"));
        addDelPanel.add(addParamsButton, "wrap");
        addDelPanel.add(delParamButton);

        add(scPane, "split, grow");
        add(addDelPanel);
    }

    private void doOnGoldenWLSpectraClicked() {
        // Acts only on clicks in the value column, and only in LIBZ mode.
        if (mParamsTable.getSelectedColumn() == 1 && BaseFrame.isLIBZ()) {
            int selectedRow = mParamsTable.getSelectedRow();
            Object keyValue = mParamsTable.getValueAt(selectedRow, 0);
            if (keyValue instanceof String && ((String) keyValue).equalsIgnoreCase("GoldenWLSpectra")) {
                JFileChooser chooser = new JFileChooser(BaseFrame.getFullPathToJalradexFolder());
                chooser.setMultiSelectionEnabled(false);
                chooser.setFileFilter(new FileNameExtensionFilter("csv", "csv"));
                int retrival = chooser.showOpenDialog(BaseFrame.mLayeredPane);
                if (retrival != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                // Strips a trailing ".csv" from the name only, so "gold.csv" becomes "gold", and
                // the folder path is not kept.
                String fileName = chooser.getSelectedFile().getName().replaceAll("\\.csv$", "");
                mParamsTable.getModel().setValueAt(fileName, selectedRow, 1);
                mParamsTableModel.addParam("GoldenWLSpectra", fileName);
            }
        }
    }

    /**
     * Looks up the key in column 0 of the selected row. Protected keys depend on the mode and are
     * refused with a message. Min and Max are removed as a pair, so the table never keeps one
     * bound without the other. Any other key is removed by its model row.
     */
    private void doDeleteParam() {
        int row = mParamsTable.getSelectedRow();
        row = mParamsTable.convertRowIndexToModel(row);
        if (row == -1) {
            BaseFrame.showMessageDialog("Please select a param to delete");
            return;
        }
        Object keyValue = mParamsTable.getValueAt(row, 0);
        List<String> staticParams ;
        if (BaseFrame.isLIBZ()){
            staticParams = Arrays.asList("Name", "Factor", "SGolayEasy", "WLShift", "CarbonShiftDomain");
        } else {
            staticParams = Arrays.asList("Name", "Factor", "Element", "SampleRate", "BaseLineSubtraction");
        }
        if (staticParams.contains(keyValue)) {
            BaseFrame.showMessageDialog(String.format(Locale.getDefault(),"%s parameter is not deletable.", keyValue));
        } else if (keyValue.equals("Min") || keyValue.equals("Max")) {
            mParamsTableModel.deleteParams(Arrays.asList("Max", "Min"));
        } else {
            mParamsTableModel.deleteParam(row);
        }
    }

    /**
     * The icons are created lazily on first use and then reused.
     */
    private Icon getAddIcon() {
        if (mAddIcon == null) {
            mAddIcon = IconFactory.createIcon("/open-iconic/svg/plus.svg", 7, 7);
        }
        return mAddIcon;
    }

    private Icon getDeleteIcon() {
        if (mDeleteIcon == null) {
            mDeleteIcon = IconFactory.createIcon("/open-iconic/svg/minus.svg", 7, 7);
        }
        return mDeleteIcon;
    }

    /**
     * Lets the user pick one key from the mode's list, leaving out keys already present; a
     * cancelled dialog returns null and changes nothing. "Min/Max" is not itself a key: it adds
     * both Max and Min with the value "0", while every other key starts empty. The last row is
     * then selected and scrolled into view.
     */
    public void addParam() {
        String[] options;
        if (BaseFrame.isLIBZ()) {
            options = Stream.of("Name", "Factor", "SGolayEasy", "GoldenWLSpectra", "WLShift", "CarbonShiftDomain")
                    .filter(s -> !mParamsTableModel.mKeys.contains(s))
                    .toArray(String[]::new);
        } else {
            options = Stream.of("BaseLineSubtraction", "Factor", "Min/Max", "Name", "SampleRate", "SGolayParams")
                    .filter(s -> !mParamsTableModel.mKeys.contains(s))
                    .toArray(String[]::new);
        }

        // With every key already present, there is nothing to offer, so a message is shown instead
        // of an empty choice dialog.
        if (options.length == 0) {
            BaseFrame.showMessageDialog("All available options already added");
            return;
        }
        String key = (String) JOptionPane.showInputDialog(null, "Choose an available option", "Adding a region parameter",
                JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        if (key == null) {
            return;
        }
        if (key.equals("Min/Max")) {
            mParamsTableModel.addParam("Max", "0");
            mParamsTableModel.addParam("Min", "0");
        } else {
            mParamsTableModel.addParam(key, "");
        }

        int lastIndex = mParamsTableModel.getRowCount() - 1;
        mParamsTable.setRowSelectionInterval(lastIndex, lastIndex);
        // scroll to new row
        mParamsTable.scrollRectToVisible(new Rectangle(mParamsTable.getCellRect(lastIndex, 0, true)));
    }

    /**
     * Forwards the editable flag to the table model.
     */
    public void setEditable(boolean val) {
        mParamsTableModel.setEditable(val);
    }

    /**
     * Adds the given pair without checking the offered key list, then selects and scrolls to the
     * last row in the same way as the interactive overload.
     */
    public void addParam(String key, String value) {
        mParamsTableModel.addParam(key, value);
        int lastIndex = mParamsTableModel.getRowCount() - 1;
        mParamsTable.setRowSelectionInterval(lastIndex, lastIndex);
        // scroll to new row
        mParamsTable.scrollRectToVisible(new Rectangle(mParamsTable.getCellRect(lastIndex, 0, true)));
    }
}
