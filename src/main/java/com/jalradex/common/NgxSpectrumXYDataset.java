/*
 * Chart dataset over a list of spectra held by BaseSpectrumXYDataset: item i of a series is energy
 * bin i, with X the bin's energy in keV and Y its count divided by live time. The valid X range
 * runs from 0 to the largest full-scale energy of any held spectrum.
 */
package com.jalradex.common;

import com.jalradex.ngdata.Spectrum;

import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;

public class NgxSpectrumXYDataset extends BaseSpectrumXYDataset<Spectrum> {

	public NgxSpectrumXYDataset() {
		this(false);
	}

	public NgxSpectrumXYDataset(boolean ignoreSpectraLimit) {
		mIgnoreSpectraLimit = ignoreSpectraLimit;
	}

	@Override
	public Range getValidRange(int series) {
		final double min = 0.0;
		double max = getMaxKev();
		return new Range(min, max);
	}

	@Override
	public int getItemCount(final int series) {
		if (series >= 0 && series < mSpectrum.size()) {
			final Spectrum spectrum = mSpectrum.get(series);
			return spectrum.getData().length;
		} else {
			return 0;
		}
	}

	@Override
	public Number getX(final int series, final int item) {
		final Spectrum spectrum = mSpectrum.get(series);
		return getKeVForBin(spectrum, item);
	}

	@Override
	public Number getY(final int series, final int item) {
		final Spectrum spectrum = mSpectrum.get(series);
        // Zero live time gives an infinite or NaN rate, which is reported as 0.0.
        double retval = spectrum.getData()[item] / spectrum.getLiveTime();
        return Double.isFinite(retval) ? retval : 0.0;
	}

	/**
	 * Linear calibration in eV: offset coefficient[0] plus slope coefficient[1] times bin, then
	 * divided by 1000; slope 20 and offset 0 put bin 100 at 2.0 keV.
	 */
	private static double getKeVForBin(final Spectrum spectrum, final int bin) {
		final double ev = spectrum.getCoefficients()[1] * bin + spectrum.getCoefficients()[0];
		return ev / 1000;
	}

	public static XYItemRenderer getSpectrumRenderer() {
		return new XYSplineRenderer() {
			@Override
			protected Range findRangeBounds(final XYDataset dataset, final boolean includeInterval) {
				return DatasetUtilities.findRangeBounds(dataset, includeInterval);
			}

			@Override
			public Boolean getSeriesShapesVisible(final int series) {
				return false;
			}
		};
	}

	public double getMaxKev() {
		double retval = 0.0;
		for (Spectrum spectrum : mSpectrum) {
			final double maxX =spectrum.getCoefficients()[1] / 1000.0 * spectrum.getNumBins();
			if (maxX > retval) {
				retval = maxX;
			}
		}

		// Uses slope times bin count and ignores the offset; with no spectra, or no positive
		// result, the range ends at 41.0 keV.
		return retval > 0.0 ? retval : 41.0;
	}

}
