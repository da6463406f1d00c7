/*
 * Parses a text spectrum into an array of bin values and a string key/value map, then reads
 * calibration, timing and count figures from that map as doubles with defaults. The getters read
 * fields that load sets, so load must run first. Lines before the first blank line are metadata,
 * the line after that blank line is the bin count, and the remaining lines are bin values.
 */
package com.jalradex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;

public class MCAFile {


	public static final int DEFAULT_BIN_SIZE = 4096;
	private double[] mData;
	private HashMap<String, String> mMetadata;

	private static final String KEY_ENERGY_CAL_SLOPE = "Energy scale slope";
	private static final String KEY_ENERGY_CAL_OFFSET = "Energy scale offset";

	private static final String KEY_ICR = "Input Count Rate";
	private static final String KEY_OCR = "Output Count Rate";
	private static final String KEY_EVENT = "Events";
	private static final String KEY_NUM_BINS = "Number MCA Bins";
	private static final String KEY_LIVETIME = "Livetime";
	private static final String KEY_REALTIME = "Realtime";

	private enum Section {
		Unknown,
		Metadata,
		Calibration,
		Data;
	}
	
	public void load(InputStream inputStream) throws IOException {
		Section section = Section.Metadata;
		HashMap<String, String> metaData = new HashMap<>();
		double[] data = new double[DEFAULT_BIN_SIZE];
		String line;
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		
		int dataPoint = 0;
		while((line = reader.readLine()) != null) {
			// a blank line ends the metadata; the next line holds the bin count, then the data follows
			if(StringUtils.isEmptyString(line.trim())) {
				if(section == Section.Data) {
					continue;
				}
				// A blank line in the metadata switches modes: the count line sizes the array, and
				// the line read next falls through to the data branch below as the first bin.
				line = reader.readLine();
				int numBins = Integer.parseInt(line);
				data = new double[numBins];
				
				line = reader.readLine();
				
				section = Section.Data;
				
				
			}
			
			if(section == Section.Metadata) {
				int i = line.indexOf('=');
				// The split is at the first '=', so values may themselves contain '='; a metadata
				// line with no '=' makes substring throw.
				String key = line.substring(0, i).trim();
				String value = line.substring(i+1, line.length()).trim();
				metaData.put(key, value);
			} else if(section == Section.Data) {
				// Data lines beyond the declared bin count overflow the array and throw.
				data[dataPoint++] = Double.parseDouble(line);
			}
		}
		
		// Fields are replaced only after the whole stream parses, so an exception leaves an
		// earlier load in place.
		mData = data;
		mMetadata = metaData;

	}

	public double[] getMCAData() {
		return mData;
	}

	public Map<String, String> getMetadata() {
	    return mMetadata;
	}

	public double getSlope() {
		return getDoubleFromMetaData(KEY_ENERGY_CAL_SLOPE, 1d);
	}

	public double getOffset() {
		return getDoubleFromMetaData(KEY_ENERGY_CAL_OFFSET, 0d);
	}

	public PolynomialFunction getEnergyCal() {
		double slope = getSlope();
		double offset = getOffset();

		// Coefficients run from the constant term upward, so energy = offset + slope × bin; e.g.
		// offset 0.1 and slope 0.01 give 1.1 at bin 100.
		return new PolynomialFunction(new double[]{offset, slope});
	}

	public double getLiveTime() {
		return getDoubleFromMetaData(KEY_LIVETIME, 1d);
	}
	
	public double getRealTime() {
		return getDoubleFromMetaData(KEY_REALTIME, 1d);
	}
	
	public double getNumBins() {
		return getDoubleFromMetaData(KEY_NUM_BINS, DEFAULT_BIN_SIZE);
	}

	public double getICR() {
		return getDoubleFromMetaData(KEY_ICR, 0d);
	}

	public double getOCR() {
		return getDoubleFromMetaData(KEY_OCR, 0d);
	}

	public double getOutputEvents() {
		return getDoubleFromMetaData(KEY_EVENT, 0d);
	}
	
	private double getDoubleFromMetaData(String key, double defaultVal) {
		
		double retval = defaultVal;
		if(mMetadata.containsKey(key)) {
			retval = Double.parseDouble(mMetadata.get(key));
		}
		
		return retval;
	}
	
}
