package com.jalradex.view.regions;

import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.common.BaseSpectrumXYDataset;
import com.jalradex.common.SpectrumWrapper;
import com.jalradex.common.StringCellRenderer;
import com.jalradex.components.LibzChartPanel;
import com.jalradex.components.PBComboBox;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalCurvesControllerInterface;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.uimodel.ElementCellRenderer;
import com.jalradex.uimodel.ElementComboBoxModel;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.CalCurveUtil;
import com.jalradex.utils.LibzChartFactory;
import com.jalradex.view.BasePanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.measure.converter.UnitConverter;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.math.DoubleRange;
import org.apache.commons.lang3.Range;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.ui.Layer;

/**
 * Shows the standards' spectra with the emission lines of one element and offers the regions that
 * can be made for that element: one around each line, and a deconvolution region over the whole
 * spectrum. The region picked in the list is shaded on the chart and returned by
 * getSelectedRegion.
 */
public class RegionSpectrumView extends BasePanel {
    private CalCurvesControllerInterface mController;
    private JFreeChart mJFreeChart;
    private LibzChartPanel mLibzChartPanel;
    private XYPlot mPlot;
    private BaseSpectrumXYDataset mSpectrumDataset;
    private final List<ValueMarker> mLineMarkers = new ArrayList<>();
    private final IntervalMarker mRegionMarker = CalCurveUtil.createMarker(0, 0);
    private final ElementComboBoxModel mElementComboBoxModel = new ElementComboBoxModel();
    private final PBComboBox<AtomicElement> mElementComboBox = new PBComboBox<>(mElementComboBoxModel);
    private final DefaultListModel<Object> mRegionListModel = new DefaultListModel<>();
    private final JList<Object> mRegionList = new JList<>(mRegionListModel);
    // Only LIBZ offers the two line sources, through the dialog menu. Both start on.
    private final JCheckBoxMenuItem mNISTLinesItem = new JCheckBoxMenuItem("NIST Lines", true);
    private final JCheckBoxMenuItem mLIBSLinesItem = new JCheckBoxMenuItem("LIBS Lines", true);
    private AtomicElement mSelectedElement;

    public RegionSpectrumView() {
        super(new MigLayout("fill, insets 0"));
    }

    /**
     * The chart reads its dataset from the controller, so the layout is built here. The controller
     * hands the line markers back through onDataProvided.
     */
    @Override
    public void setController(BaseControllerInterface controllerInterface) {
        mController = (CalCurvesControllerInterface) controllerInterface;
        mController.setControllerInterface(this);
        createLayout();
    }

    private void createLayout() {
        mSpectrumDataset = mController.getSpectrumXYDataset();
        mJFreeChart = LibzChartFactory.createXYLineChart("", BaseFrame.getXAxisUnit().toString(), "Intensity", mSpectrumDataset);
        mJFreeChart.removeLegend();
        mPlot = mJFreeChart.getXYPlot();
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        renderer.setBaseToolTipGenerator((xyDataset, series, item) -> {
            Comparable<?> seriesKey = xyDataset.getSeriesKey(series);
            return seriesKey != null ? seriesKey.toString() : null;
        });
        mPlot.setRenderer(renderer);
        // Drawn behind the spectra so they stay visible over the shaded region.
        mPlot.addDomainMarker(mRegionMarker, Layer.BACKGROUND);
        mLibzChartPanel = new LibzChartPanel(mJFreeChart);

        mElementComboBox.setRenderer(new ElementCellRenderer());
        mElementComboBox.addActionListener(e -> doElementSelected((AtomicElement) mElementComboBox.getSelectedItem()));

        mRegionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mRegionList.setCellRenderer(new StringCellRenderer() {
            @Override
            protected String getValue(Object value) {
                return value != null ? mController.getRegionName(value) : super.getValue(value);
            }
        });
        mRegionList.addListSelectionListener(e -> showSelectedRegion());

        add(mLibzChartPanel, "push, grow");
        add(mElementComboBox, "flowy, cell 1 0, growx, wmin 200");
        add(new JScrollPane(mRegionList), "cell 1 0, grow");
    }

    /**
     * Adds the LIBZ line source choices to the dialog's menu bar; other analyzers get no menu.
     */
    public void setupMenu(JDialog dialog) {
        if (!BaseFrame.isLIBZ()) {
            return;
        }
        mNISTLinesItem.addActionListener(e -> doElementSelected(mSelectedElement));
        mLIBSLinesItem.addActionListener(e -> doElementSelected(mSelectedElement));
        JMenu linesMenu = new JMenu("Lines");
        linesMenu.add(mNISTLinesItem);
        linesMenu.add(mLIBSLinesItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(linesMenu);
        dialog.setJMenuBar(menuBar);
    }

    /**
     * Spectra are read in the background, from the first acquisition of each standard that meets
     * the curve's requirements.
     */
    public void setData(Collection<? extends IStandard> standards, Object irCurve) {
        BackgroundTask.runBackgroundTask(new BackgroundTask() {
            private final List<SpectrumWrapper> mWrappers = new ArrayList<>();

            @Override
            public void onBackground() {
                if (!standards.isEmpty() && irCurve != null) {
                    mController.initializeRequirements(standards.iterator().next(), irCurve);
                }
                mController.populateSpectrumWrappers(standards, irCurve, mWrappers);
            }

            @Override
            public void onAfter() {
                mSpectrumDataset.setNotify(false);
                mSpectrumDataset.removeAll();
                for (SpectrumWrapper wrapper : mWrappers) {
                    mSpectrumDataset.addSpectrum(wrapper.mSpectrum, wrapper.mName);
                }
                mSpectrumDataset.setNotify(true);
                // The deconvolution region spans the spectra, so it is rebuilt once they are in.
                refreshRegions();
            }
        });
    }

    /**
     * Null leaves no element chosen, so the user picks one from the combo box.
     */
    public void selectElement(AtomicElement element) {
        // The combo box's listener shows the element; choosing the shown one again changes nothing.
        mElementComboBox.setSelectedItem(element);
    }

    public Object getSelectedRegion() {
        return mRegionList.getSelectedValue();
    }

    private void doElementSelected(AtomicElement element) {
        mSelectedElement = element;
        for (ValueMarker marker : mLineMarkers) {
            mPlot.removeDomainMarker(marker);
        }
        mLineMarkers.clear();
        if (element != null) {
            mController.showLinesForElement(element.symbol, mNISTLinesItem.isSelected(), mLIBSLinesItem.isSelected());
        }
        refreshRegions();
    }

    private void refreshRegions() {
        mRegionListModel.clear();
        if (mSelectedElement == null) {
            return;
        }
        for (Object region : mController.getAllRegionsFromLineFile(mSelectedElement, mNISTLinesItem.isSelected(), mLIBSLinesItem.isSelected())) {
            mRegionListModel.addElement(region);
        }
        // The chart's x axis runs from 0 to the widest spectrum; region ranges are kept in region
        // units.
        UnitConverter toRegionUnit = BaseFrame.getUnitConverter().inverse();
        double maxX = mController.getMaxKeV(mSpectrumDataset);
        mRegionListModel.addElement(mController.initDeconvolutionRegion(
                new DoubleRange(toRegionUnit.convert(0), toRegionUnit.convert(maxX)), mSelectedElement));
    }

    private void showSelectedRegion() {
        Object region = mRegionList.getSelectedValue();
        Range<Double> range = region != null ? mController.getRange(region) : null;
        if (range == null) {
            mRegionMarker.setStartValue(0);
            mRegionMarker.setEndValue(0);
            return;
        }
        UnitConverter converter = BaseFrame.getUnitConverter();
        mRegionMarker.setStartValue(converter.convert(range.getMinimum()));
        mRegionMarker.setEndValue(converter.convert(range.getMaximum()));
    }

    @Override
    public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object data) {
        if (actionEvent == BaseControllerInterface.ActionEvent.ADD_MARKER_TO_PLOT) {
            ValueMarker marker = (ValueMarker) data;
            mLineMarkers.add(marker);
            mPlot.addDomainMarker(marker);
        }
    }
}
