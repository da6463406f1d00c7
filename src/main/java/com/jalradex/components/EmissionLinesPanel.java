/*
 * Base panel where the user picks elements from a list and a subclass draws their emission lines
 * on a chart. The constructor builds the widgets and fills the element list, but it does not place
 * them; a subclass calls completeDoLayout for that and implements drawLinesForElements. The chart
 * references arrive later through initializeData, so the dataset, plot and series collection stay
 * null until then. Each redraw path (a list selection, a periodic-table pick, the radio button,
 * refreshLines, drawLinesForElement) hands the shared mSelectedElements list to
 * drawLinesForElements.
 */
package com.jalradex.components;

import com.jalradex.AtomicElement;
import com.jalradex.utils.DialogManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

public abstract class EmissionLinesPanel extends JPanel {

    protected XYDataset mSpectrumDataset;
    protected XYPlot mXYPlot;
    protected XYSeriesCollection mSeriesCollection;

    protected JList mElementList;
    protected DefaultListModel<AtomicElement> mElementListModel;
    protected ButtonGroup mRadioButtonGroup;
    protected JRadioButton mLineRadioButton;
    /**
     * Holds the current selection. It is cleared and refilled on each settled list change and
     * passed by reference to drawLinesForElements, so subclasses always receive this same
     * instance.
     */
    protected ArrayList<AtomicElement> mSelectedElements = new ArrayList<>();
    protected PBLabel mNumLinesLabel;
    /**
     * Only stored here: setDataNormalized sets it and setXRFMode resets it to false, leaving
     * subclasses to read it while drawing.
     */
    protected boolean mSpectrumNormalized = false;
    private PBButton mPeriodicButton;
    private JScrollPane mListScroller;

    /**
     * Setup runs first so the list model exists before populateElementList adds to it.
     */
    public EmissionLinesPanel() {
        doDisplaySetup();
        populateElementList();
    }

    protected void doDisplaySetup() {
        mLineRadioButton = new JRadioButton("Emission Lines");
        // Clicking the button redraws the current selection.
        mLineRadioButton.addActionListener(e -> refreshLines());
        mRadioButtonGroup = new ButtonGroup();
        mRadioButtonGroup.add(mLineRadioButton);
        mLineRadioButton.setSelected(true);

        mElementListModel = new DefaultListModel<>();
        mElementList = new JList(mElementListModel);
        mElementList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        mElementList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        // A visible row count of -1 with HORIZONTAL_WRAP makes the list fill each row to the
        // viewport width before wrapping.
        mElementList.setVisibleRowCount(-1);
        mElementList.addListSelectionListener(listSelectionEvent -> {
            // Skips intermediate events during a drag, so lines are drawn once per finished
            // selection change.
            if (!listSelectionEvent.getValueIsAdjusting()) {
                mSelectedElements.clear();
                for (Object obj : mElementList.getSelectedValuesList()) {
                    mSelectedElements.add((AtomicElement) obj);
                }
                drawLinesForElements(mSelectedElements);
            }
        });

        mPeriodicButton = new PBButton("Periodic Table");
        mPeriodicButton.addActionListener(actionEvent -> doGetElementFromPeriodicTable());

        mListScroller = new JScrollPane(mElementList);
        mListScroller.setPreferredSize(new Dimension(250, 80));
        mNumLinesLabel = new PBLabel("n/a");
        mNumLinesLabel.setOpaque(true);

        setLayout(new MigLayout("fill, insets 0"));
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true), "Emission Lines", TitledBorder.LEFT, TitledBorder.TOP, getFont().deriveFont(Font.BOLD)));

    }

    /**
     * Stacks the periodic button, the list scroller and the line-count label in one column. The
     * constructor does not call this, so a subclass must call it after any setup of its own.
     */
    protected void completeDoLayout() {
        add(mPeriodicButton, "wrap");
        add(mListScroller, "grow, push, wrap");
        add(mNumLinesLabel, "pushx, growx");

    }

    private void populateElementList() {
        AtomicElement[] elements = AtomicElement.values();
        // Orders the list by this comparator rather than by enum declaration order.
        Arrays.sort(elements, AtomicElement.ATOMIC_NAME_COMPARATOR);
        for (AtomicElement element : elements) {
            mElementListModel.addElement(element);
        }
    }

    /**
     * Borrows a pooled dialog and shows the chooser in it. The result is read after setVisible
     * returns. Only the first chosen element is selected in the list; that selection fires the
     * list listener, which draws its lines. The chooser's dialog link is cleared before the dialog
     * goes back to the pool.
     */
    private void doGetElementFromPeriodicTable() {
        final JFrame topFrame = (JFrame) SwingUtilities.getWindowAncestor(this);
        JDialog dialog = DialogManager.borrowAModalDialog();
        dialog.setModal(true);

        final ChooseElementPanel chooseElementPanel = new ChooseElementPanel();
        chooseElementPanel.setSingleSelection(true);
        chooseElementPanel.mSearchTextField.requestFocus();
        chooseElementPanel.setDialog(dialog);
        dialog.getContentPane().add(chooseElementPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(topFrame);
        dialog.setVisible(true);

        ArrayList<AtomicElement> selectedElements = chooseElementPanel.getResult();
        if (!selectedElements.isEmpty()) {
            int index = mElementListModel.indexOf(selectedElements.get(0));
            mElementList.setSelectedIndex(index);
            mElementList.ensureIndexIsVisible(index);
        }

        chooseElementPanel.setDialog(null);
        DialogManager.returnsADialog(dialog);
    }


    /**
     * Returns the dataset's largest range value, or 1.0 when there is no dataset or no maximum.
     * Callers therefore never get zero from either of those cases.
     */
    protected double getSpectrumHighestIntensity() {
        if (mSpectrumDataset == null) {
            return 1.0; // Make sure it isn't zero!
        }

        Number maxValue = DatasetUtilities.findMaximumRangeValue(mSpectrumDataset);
        if (maxValue == null) {
            return 1.0;
        }
        return (Double) maxValue;
    }

    protected void showDialog(String msg) {
        JOptionPane.showMessageDialog(getRootPane(), msg, "ERROR", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Replaces the selection with one element, or with none when element is null, and redraws. The
     * list widget's own highlighted rows are left unchanged.
     */
    public void drawLinesForElement(AtomicElement element) {
        mSelectedElements.clear();
        if (element != null) {
            mSelectedElements.add(element);
        }

        drawLinesForElements(mSelectedElements);
    }

    /**
     * Subclasses draw the given elements. Every call from this class passes mSelectedElements,
     * which later selection changes clear and refill.
     */
    public abstract void drawLinesForElements(final ArrayList<AtomicElement> elementsList);


    /**
     * clearLines needs the plot set here, and subclass drawing relies on all three references.
     */
    public void initializeData(final XYDataset spectrumXYDataset, final XYPlot xyPlot,
                               final XYSeriesCollection seriesCollection) {
        mSpectrumDataset = spectrumXYDataset;
        mSeriesCollection = seriesCollection;
        mXYPlot = xyPlot;
    }

    public void refreshLines() {
        drawLinesForElements(mSelectedElements);
    }

    /**
     * Removes every series and all plot annotations. The series collection may be null, but the
     * plot must already have been set through initializeData.
     */
    public void clearLines() {
        if (mSeriesCollection != null) {
            mSeriesCollection.removeAllSeries();
        }
        mXYPlot.clearAnnotations();
    }

    public void setDataNormalized(boolean normalized) {
        mSpectrumNormalized = normalized;
    }

    /**
     * Turns normalization off and makes the line radio button selected and visible. setSelected
     * does not itself fire the button's action listener, so no redraw happens here.
     */
    public void setXRFMode() {
        mSpectrumNormalized = false;
        mLineRadioButton.setSelected(true);
        mLineRadioButton.setVisible(true);
    }
}
