/*
 * Turns a Spectrum into a flat Gson JsonObject. The object holds count and timing fields, the tube
 * voltage, the energy calibration offset and slope, and the per-bin data as an array. The keys are
 * public constants, so other code can refer to the same field names. Missing bin data, metadata or
 * calibration coefficients abort with IllegalStateException instead of producing partial output.
 */
package com.jalradex.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.ngdata.SpectrumMetadata;
import com.jalradex.view.xcal.XCalAcquireSpectraPanel;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReprocessingUtils {
	private static Logger LOGGER = LoggerFactory.getLogger(XCalAcquireSpectraPanel.class);

	public static final String KEY_FASTPEAKS = "mFastPeaks";
	public static final String KEY_OUTPUTEVENTS = "mOutputEvents";
	public static final String KEY_NUMBINS = "mNumBins";
	public static final String KEY_LIVETIME = "mLiveTime";
	public static final String KEY_REALTIME = "mRealTime";
	public static final String KEY_LIVETIMEMULTIPLIER = "mLiveTimeMultiplier";
	public static final String KEY_TUBE_KV = "mTubekV";
	public static final String KEY_ENERGYCALOFFSET = "mEnergyCalOffset";
	public static final String KEY_ENERGYCALSLOPE = "mEnergyCalSlope";
	public static final String KEY_MCADATA = "mMCAData";

	public static final String KEY_CONDITIONCODE = "conditioncode";
	public static final String KEY_TEST_ID = "test.id";
	public static final String KEY_STANDARD_NAME = "standard.name";

	/**
	 * Checks run in order, so the first missing piece decides the exception message. A new object
	 * is built on each call.
	 */
	public static JsonObject toJson(Spectrum spectraData) {
		double totalOutputEvents = 0;
		JsonArray jsonArray;
		JsonObject simpleData;

		if (spectraData == null) {
			throw new IllegalStateException("null spectrum data");
		}

		double[] data = spectraData.getData();
		if (data == null) {
			throw new IllegalStateException("no MCA data");
		}

		jsonArray = new JsonArray();
		for (double binData : data) {
			jsonArray.add(binData);
			totalOutputEvents += binData;
		}

		simpleData = new JsonObject();

		// Metadata is only required to be non-null; none of it is written to the output.
		Collection<SpectrumMetadata> metaData = spectraData.getMetadata();
		if (metaData == null) {
			throw new IllegalStateException("metadata unavailable");
		}

		double[] pixToXCoeff;

		simpleData.addProperty(KEY_FASTPEAKS, spectraData.getFastPeak());
		simpleData.addProperty(KEY_OUTPUTEVENTS, spectraData.getOutputEvents());
		simpleData.addProperty(KEY_NUMBINS, spectraData.getNumBins());
		simpleData.addProperty(KEY_LIVETIME, spectraData.getLiveTime());
		simpleData.addProperty(KEY_REALTIME, spectraData.getRealTime());
		simpleData.addProperty(KEY_LIVETIMEMULTIPLIER, spectraData.getLiveTimeMultiplier());
		simpleData.addProperty(KEY_TUBE_KV, spectraData.getVoltage());

		// energy calibration offset and slope
		pixToXCoeff = spectraData.getCoefficients();
		// Coefficient 0 is stored as the offset and coefficient 1 as the slope. Arrays longer than
		// two are accepted, and the extra entries are ignored.
		if (pixToXCoeff == null || pixToXCoeff.length < 2) {
			LOGGER.debug("energy cal slope or offset is unavailable");
			throw new IllegalStateException("energy cal slope or offset is unavailable");

		}
		simpleData.addProperty(KEY_ENERGYCALOFFSET, pixToXCoeff[0]);
		simpleData.addProperty(KEY_ENERGYCALSLOPE, pixToXCoeff[1]);

		// The bins are written last, as a JSON array in their original bin order.
		simpleData.add(KEY_MCADATA, jsonArray);
		return simpleData;
	}
}
