/*
 * Mutable holder for one calibration-curve run: scatter series for enabled, disabled, DC-enabled
 * and test points, the fitted curve as an XYSeries, error statistics, the point count, the formula
 * text and the fitted polynomial. Callers set mShowStErr before adding points, because
 * addEnabledPoint and addDisabledPoint choose the form of each series entry at the time of the
 * add. Only enabled points are fed into the min/max graph bounds, which start as NaN. The
 * remaining series, the statistics and the count are filled by callers through the getters and
 * setters.
 */
package com.jalradex.common;

import com.jalradex.common.LabeledXYDataset.LabeledXYSeries;
import com.jalradex.utils.NumberUtil;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.jfree.data.xy.XYSeries;

/**
 *  Defines the results of a single Cal Curve run.  This included several pieces
 *  of data points for use in the graph, as well as some descriptive stats to
 *  describe how well the created curve represents the underlying data.
 * 
 */

public class CalCurveData {
    
    /**
     * NaN marks that no enabled point has been recorded yet and no bound has been set directly.
     */
    protected double mMinX = Double.NaN;
    protected double mMaxX = Double.NaN;
    protected double mMinY = Double.NaN;
    protected double mMaxY = Double.NaN;
    
    /**
     * Each series starts empty with its legend key; a setter replaces the whole instance, so
     * references taken earlier from a getter stop tracking this object's data.
     */
    protected LabeledXYSeries mEnabledXYDataset = new LabeledXYSeries("Enabled");
    protected LabeledXYSeries mDisabledXYDataset = new LabeledXYSeries("Disabled");
    protected LabeledXYSeries mDCEnabledXYDataset = new LabeledXYSeries("DC Enabled");
    protected LabeledXYSeries mEnabledTestDataPointXYDataset = new LabeledXYSeries("Enabled Test");
    protected LabeledXYSeries mDisabledTestDataPointXYDataset = new LabeledXYSeries("Disabled Test");
    protected LabeledXYSeries mOneTestOneDataPointXYDataset = new LabeledXYSeries("Test Data Point");
    /**
     * Starts empty; no method here adds values, so callers fill it through getErrorStats or
     * replace it.
     */
    protected SummaryStatistics mErrorStats = new SummaryStatistics();
    protected XYSeries mCurveXYSeries = new XYSeries("Calibration Curve");
    
    /**
     * Not updated by the add methods; callers must set it themselves.
     */
    protected int mNumPoints = 0;
    protected String mFormulaText = "";
    protected boolean mShowOneTestOneDataPoint;
    protected boolean mShowStErr;
	/**
	 * Null until setPolynomialFunction is called.
	 */
	private PolynomialFunction mPolynomialFunction;
    
    
    /**
     * Getter for mShowOneTestOneDataPoint; the flag is stored here for callers to read, and
     * nothing in this class acts on it.
     */
    public boolean getShowOneTEstOneDataPoint() {
        return mShowOneTestOneDataPoint;
    }
    
    public void setShowOneTestOneDataPoint(boolean showOneTestOneDataPoint) {
        this.mShowOneTestOneDataPoint = showOneTestOneDataPoint;
    }
    
    public void setShowStErr(boolean showStErr) {
        this.mShowStErr = showStErr;
    }
    
    public boolean getShowStErr() {
        return mShowStErr;
    }

    public double getMinX() {
        return mMinX;
    }
    
    public void setMinX(double minX) {
        this.mMinX = minX;
    }

    public double getMaxX() {
        return mMaxX;
    }
    
    public void setMaxX(double maxX) {
        this.mMaxX = maxX;
    }

    public double getMinY() {
        return mMinY;
    }
    
    public void setMinY(double minY) {
        this.mMinY = minY;
    }

    public double getMaxY() {
        return mMaxY;
    }
    
    public void setMaxY(double maxY) {
        this.mMaxY = maxY;
    }

    public LabeledXYSeries getEnabledXYDataset() {
        return mEnabledXYDataset;
    }
    
    public void setEnabledXYDataset(LabeledXYSeries enabledXYDataset) {
        this.mEnabledXYDataset = enabledXYDataset;
    }

    public LabeledXYSeries getDCEnabledXYDataset() {
        return mDCEnabledXYDataset;
    }
    
    public void setDCEnabledXYDataset(LabeledXYSeries DCEnabledXYDataset) {
        this.mDCEnabledXYDataset = DCEnabledXYDataset;
    }

    public LabeledXYSeries getDisabledXYDataset() {
        return mDisabledXYDataset;
    }
    
    public void setDisabledXYDataset(LabeledXYSeries disabledXYDataset) {
        this.mDisabledXYDataset = disabledXYDataset;
    }

    public LabeledXYSeries getEnabledTestDataPointXYDataset() {
        return mEnabledTestDataPointXYDataset;
    }
    
    public void setEnabledTestDataPointXYDataset(LabeledXYSeries EnabledTestDataPointXYDataset) {
        this.mEnabledTestDataPointXYDataset = EnabledTestDataPointXYDataset;
    }

    public LabeledXYSeries getDisabledTestDataPointXYDataset() {
        return mDisabledTestDataPointXYDataset;
    }
    
    public void setDisabledTestDataPointXYDataset(LabeledXYSeries disabledTestDataPointXYDataset) {
        this.mDisabledTestDataPointXYDataset = 
                disabledTestDataPointXYDataset;
    }

    public LabeledXYSeries getOneTestOneDataPointXYDataset() {
        return mOneTestOneDataPointXYDataset;
    }
    
    public void setOneTestOneDataPointXYDataset(LabeledXYSeries OneTestOneDataPointXYDataset) {
        this.mOneTestOneDataPointXYDataset = OneTestOneDataPointXYDataset;
    }

    public SummaryStatistics getErrorStats() {
        return mErrorStats;
    }
    
    public void setErrorStats(SummaryStatistics errorStats) {
        this.mErrorStats = errorStats;
    }

    public XYSeries getCurveXYSeries() {
        return mCurveXYSeries;
    }
    
    public void setCurveXYSeries(XYSeries curveXYSeries) {
        this.mCurveXYSeries = curveXYSeries;
    }

    public int getNumPoints() {
        return mNumPoints;
    }
    
    public void setNumPoints(int numPoints) {
        this.mNumPoints = numPoints;
    }

    public String getFormulaText() {
        return mFormulaText;
    }
    
    public void setFormulaText(String formulaText) {
        this.mFormulaText = formulaText;
    }
    
    /**
     * The flag is read on every call, so toggling mShowStErr partway through a run mixes entries
     * with and without error values in one series; the x and y values then pass through NumberUtil
     * to widen the graph bounds.
     */
    public void addEnabledPoint(double x, double stErr, double y, String label) {
        if (mShowStErr) {
            mEnabledXYDataset.add(x, stErr, y, label);
        } else {
            mEnabledXYDataset.add(x, y, label);
        }
        
        // Figure out mins/maxes for graph scaling
        mMinX = NumberUtil.expandMinIfNecessary(mMinX, x);
        mMaxX = NumberUtil.expandMaxIfNecessary(mMaxX, x);
        mMinY = NumberUtil.expandMinIfNecessary(mMinY, y);
        mMaxY = NumberUtil.expandMaxIfNecessary(mMaxY, y);
    }
    
    /**
     * Same choice of entry form as for enabled points, but disabled points never affect the graph
     * bounds.
     */
    public void addDisabledPoint(double x, double stErr, double y, String label) {
        if (mShowStErr) {
            mDisabledXYDataset.add(x, stErr, y, label);
        } else {
            mDisabledXYDataset.add(x, y, label);
        }
    }
    
    /**
     * Curve points do not affect the bounds; with the default XYSeries settings, the series keeps
     * them sorted by x.
     */
    public void addCurvePoint(double x, double y) {
        mCurveXYSeries.add(x, y);
    }

	public PolynomialFunction getPolynomialFunction() {
		return mPolynomialFunction;
	}

	public void setPolynomialFunction(PolynomialFunction polynomialFunction) {
		mPolynomialFunction = polynomialFunction;
	}
    
    
}
