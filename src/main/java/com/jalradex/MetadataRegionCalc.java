/*
 * Fills a result's value and optional standard uncertainty from numeric entries in a spectrum's
 * metadata, looked up by the keys given at construction. A missing or non-numeric entry is logged
 * and leaves that result field as it was. Equality covers both keys, while the hash and the string
 * form use only the value key.
 */
package com.jalradex;

import com.devsmart.ubjson.UBObject;
import com.devsmart.ubjson.UBValue;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataRegionCalc implements RegionCalc{

    private static final Logger LOGGER = LoggerFactory.getLogger(MetadataRegionCalc.class);
	public final String mMetadataValueKey;
	public final String mMetadataStdUncertKey;
	
	public MetadataRegionCalc(String metadataKey, String metadataStdUncertKey) {
		// The value key must be non-null; the uncertainty key may be null, which skips the
		// uncertainty lookup.
		Preconditions.checkArgument(metadataKey != null);
		
		mMetadataValueKey = metadataKey;
		mMetadataStdUncertKey = metadataStdUncertKey;
	}
	
	@Override
	public void calc(PixelSpectrum spectrum, Result result) {
		UBObject metadata = spectrum.getMetadata();
		if(metadata != null) {
		    UBValue value;
		    if((value = metadata.get(mMetadataValueKey)) != null && value.isNumber()) {
		        result.value = value.asFloat64();
				
		        // a zero value on XRF spectra falls back to the inverse of the live time
		        if(result.value == 0 && spectrum instanceof XRFPixelSpectrum) {
		        	XRFPixelSpectrum xrfPixelSpectrum = (XRFPixelSpectrum) spectrum;
		        	// For example, a live time of 2 gives a value of 0.5.
		        	result.value = 1/xrfPixelSpectrum.mLiveTime;
		        }
		    } else {
		        LOGGER.error("no metadata key '{}' found", mMetadataValueKey);
		    }
		    
			if(mMetadataStdUncertKey != null) {
			    if((value = metadata.get(mMetadataStdUncertKey)) != null && value.isNumber()) {
				result.stdUncertanty = value.asFloat64();
			    } else {
			        LOGGER.warn("no metadata key '{}' found", mMetadataStdUncertKey);
			    }
			}
		} else {
            LOGGER.error("null metadata");
		}
	}

	@Override
	public int hashCode() {
		// Hashing only the value key keeps equal objects on the same hash, since equals also
		// compares that key.
		return mMetadataValueKey.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null || obj instanceof MetadataRegionCalc == false) {
			return false;
		}
		
		MetadataRegionCalc other = (MetadataRegionCalc) obj;
		// Two null uncertainty keys count as equal.
		return mMetadataValueKey.equals(other.mMetadataValueKey) &&
				(mMetadataStdUncertKey == null ? other.mMetadataStdUncertKey == null : mMetadataStdUncertKey.equals(other.mMetadataStdUncertKey));
	}
	
	@Override
	public String toString() {
	    return mMetadataValueKey;
	}

}
