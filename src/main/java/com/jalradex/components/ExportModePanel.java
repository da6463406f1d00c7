/*
 * Scrollable checkbox list of export candidates whose list selection drives a select-all toggle
 * and a callback. setResultModel replaces the rows, and processSelectAll selects every row or
 * clears them all. Each settled selection change relabels the button and tells the listener
 * whether anything is selected. getCheckedAnalysisResults reads the descriptors behind the
 * selected rows. The button starts hidden; getSelectAllButton gives it to the owner to place.
 */
package com.jalradex.components;

import com.jalradex.ngdata.model.IAnalysisResultDescriptor;
import com.jalradex.view.CheckBoxList;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportModePanel extends JPanel {
    private static final Logger logger = LoggerFactory.getLogger(ExportModePanel.class);

    public static final String SELECT_ALL_TEXT = "Select All";
    public static final String DESELECT_ALL_TEXT = "Deselect All";

    private JScrollPane mResultScrollPane;
    private DefaultListModel<JCheckBox> mResultModel;
    private CheckBoxList mResultCheckBoxes;
    private JButton mSelectAllButton;
    private ExportModeCallback mListener;

    public ExportModePanel() {
        setLayout(new MigLayout("fill, ins 0"));
        mSelectAllButton = new PBButton(SELECT_ALL_TEXT);
        mSelectAllButton.addActionListener(e -> processSelectAll());
        mSelectAllButton.setVisible(false);
        mResultModel = new DefaultListModel<>();
        mResultCheckBoxes = new CheckBoxList(mResultModel);

        // Fires for changes from processSelectAll as well as from clicks. setListener must
        // therefore be called before the first selection change.
        mResultCheckBoxes.getSelectionModel().addListSelectionListener((e) -> {
            if (!e.getValueIsAdjusting()) {
                if (mResultCheckBoxes.isSelectionEmpty()) {
                    mSelectAllButton.setText(SELECT_ALL_TEXT);
                    mListener.onExportSelectionChanged(false);
                } else {
                    mSelectAllButton.setText(DESELECT_ALL_TEXT);
                    mListener.onExportSelectionChanged(true);
                }
            }
        });

        mResultScrollPane = new JScrollPane(mResultCheckBoxes, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        mResultScrollPane.setViewportBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(mResultScrollPane, "push, grow");
    }

    public boolean isSelectionEmpty() {
        return mResultCheckBoxes.isSelectionEmpty();
    }


    public interface ExportModeCallback {
        void onExportSelectionChanged(boolean isSelected);
    }

    public void setListener(ExportModeCallback listener) {
        mListener = listener;
    }

    public JButton getSelectAllButton() {
        return mSelectAllButton;
    }

    public void processSelectAll() {
        if (mResultCheckBoxes.isSelectionEmpty()) {
            // Selects rows 0 through size - 1, which is every row. List selection is what
            // getCheckedAnalysisResults reads.
            mResultCheckBoxes.getSelectionModel().setSelectionInterval(0, mResultModel.size() - 1);
            mSelectAllButton.setText(DESELECT_ALL_TEXT);


        } else {
            mResultCheckBoxes.clearSelection();
            mSelectAllButton.setText(SELECT_ALL_TEXT);
        }
    }

    /**
     * Rows must be AnalysisResultCheckBox instances for getCheckedAnalysisResults, which reads
     * selected values as that type.
     */
    public void setResultModel(List<JCheckBox> checkBoxes) {
        mResultModel.clear();
        mResultModel.addAll(checkBoxes);
    }

    /**
     * Returns the descriptors of selected rows in list order, or an empty list when nothing is
     * selected.
     */
    public List<IAnalysisResultDescriptor> getCheckedAnalysisResults() {
        List<AnalysisResultCheckBox> resultList = mResultCheckBoxes.getSelectedValuesList();
        List<IAnalysisResultDescriptor> retval = new ArrayList<>();
        for (AnalysisResultCheckBox resultCheckBox : resultList) {
            IAnalysisResultDescriptor result = resultCheckBox.getAnalysisResultDescriptor();
            retval.add(result);
        }
        return retval;
    }
}
