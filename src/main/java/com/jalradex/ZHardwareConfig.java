package com.jalradex;

import java.util.List;

/**
 * Holds hardware configuration values read through getters, and maps its list of spectrometer type
 * strings to a SpectrometerTypes constant.
 */
public final class ZHardwareConfig {

	private String mModel;
	private String mPartnumber;
	private List<String> mSpectrotypes;
	private boolean mIsUsingArgon;
	private boolean mIsUsingAirPump;
	private List<String> mProductModels;

	public String getModel() {
		return mModel;
	}

	public String getPartNumber() {
		return mPartnumber;
	}

	/**
	 * A constant matches when its toString length equals the list size and its text contains every
	 * list string, and the first match in declaration order wins. For example, ["A", "B"] matches
	 * a constant whose text is "AB". A null or empty list, or no match, returns null.
	 */
	public SpectrometerTypes getSpectrometerType() {
		if(mSpectrotypes != null && !mSpectrotypes.isEmpty()) {
			for(SpectrometerTypes types : SpectrometerTypes.values()) {
				String typeString = types.toString();
				if(typeString.length() != mSpectrotypes.size()) continue;

				boolean matches = false;
				for(String spectrometerType : mSpectrotypes) {
					matches = typeString.contains(spectrometerType);
					if(!matches) break;
				}

				if(matches) return types;
			}
		}
		return null;
	}

	public boolean isUsingArgon() {
		return mIsUsingArgon;
	}

	public boolean isUsingAirPump() {
		return mIsUsingAirPump;
	}

	public List<String> getProductModels() {
		return mProductModels;
	}
}
