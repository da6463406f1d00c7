/*
 * JFreeChart interval dataset of labelled points with an optional X spread. Each LabeledXYSeries
 * keeps four parallel lists, x, x standard deviation, y and label, which every add and addAll
 * extend together so one index addresses one point. Only adding or removing whole series fires a
 * change event, so points added to a series already in the dataset are not announced.
 */
package com.jalradex.common;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.AbstractIntervalXYDataset;

public final class LabeledXYDataset extends AbstractIntervalXYDataset {
	/**
	 * 1.96 standard deviations on either side give the two-sided 95% interval of a normal
	 * distribution.
	 */
	private final static double SIGMA = 1.96;

	public static class LabeledXYSeries {
		private Comparable mKey;
		private List<Double> mX = new ArrayList<Double>();
		private List<Double> mXStdDiv = new ArrayList<Double>();
		private List<Double> mY = new ArrayList<Double>();
		private List<String> mLabel = new ArrayList<String>();

		public LabeledXYSeries(Comparable key) {
			mKey = key;
		}

		/**
		 * Points added this way have zero spread, so their start and end X equal X.
		 */
		public void add(double x, double y, String label) {
			mX.add(x);
			mXStdDiv.add(0.0);
			mY.add(y);
			mLabel.add(label);
		}

		public void add(double x, double xstddiv, double y, String label) {
			mX.add(x);
			mXStdDiv.add(xstddiv);
			mY.add(y);
			mLabel.add(label);
		}

		public boolean isEmpty() {
			return mX.isEmpty();
		}

		public void addAll(LabeledXYSeries series) {
			mX.addAll(series.mX);
			mXStdDiv.addAll(series.mXStdDiv);
			mY.addAll(series.mY);
			mLabel.addAll(series.mLabel);
		}

		public int size() {
			return mLabel.size();
		}

		/**
		 * Returns null for an out-of-range index, while the dataset's getLabel(series, item)
		 * throws instead.
		 */
		public String getLabel(int item) {
			if (item > -1 && item < mLabel.size()) {
				return mLabel.get(item);
			} else {
				return null;
			}
		}

	}

	private ArrayList<LabeledXYSeries> mSeries = new ArrayList<LabeledXYSeries>();

	public void addSeries(LabeledXYSeries series) {
		mSeries.add(series);

		fireDatasetChanged();
	}

	public void removeSeries(LabeledXYSeries series) {
		mSeries.remove(series);

		fireDatasetChanged();
	}

	public void removeAllSeriese() {
		mSeries.clear();

		fireDatasetChanged();
	}


	@Override
	public int getSeriesCount() {
		return mSeries.size();
	}

	@Override
	public Comparable getSeriesKey(int series) {
		return mSeries.get(series).mKey;
	}

	@Override
	public int getItemCount(int series) {
		return mSeries.get(series).mX.size();
	}

	@Override
	public Number getX(int series, int item) {
		return mSeries.get(series).mX.get(item);
	}

	@Override
	public Number getY(int series, int item) {
		return mSeries.get(series).mY.get(item);
	}

	public String getLabel(int series, int item) {
		return mSeries.get(series).mLabel.get(item);
	}


	/**
	 * Start X is x minus 1.96 times the stored deviation; x = 10 with deviation 0.5 gives 9.02,
	 * and getEndX gives 10.98. Y has no interval: start and end Y both equal y.
	 */
	@Override
	public Number getStartX(int series, int item) {
		double retval = mSeries.get(series).mXStdDiv.get(item);
		retval *= SIGMA;
		return mSeries.get(series).mX.get(item) - retval;
	}


	@Override
	public Number getEndX(int series, int item) {
		double retval = mSeries.get(series).mXStdDiv.get(item);
		retval *= SIGMA;
		return mSeries.get(series).mX.get(item) + retval;
	}


	@Override
	public Number getStartY(int series, int item) {
		return mSeries.get(series).mY.get(item);
	}


	@Override
	public Number getEndY(int series, int item) {
		return mSeries.get(series).mY.get(item);
	}

}
