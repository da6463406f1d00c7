/*
 * Decides whether recorded spectra match the beam conditions a mode configuration or curve calls
 * for. Each check is a Requirement whose meets method tests one spectrum. Requirement sets come
 * from two sources: getAcquisitionRequirements builds one voltage/filter requirement per
 * acquisition parameter, and getRequirements builds a set for one curve. findCompatibleSpectra and
 * isCompatibleForCurve walk these sets. getXRFCompatibleShot works on its own, using an absolute
 * voltage tolerance rather than the relative one in CompatibleAcquisitionParams.
 */
package com.jalradex.utils;

import com.google.common.base.Throwables;
import com.google.common.primitives.Doubles;
import com.jalradex.AcquisitionParams;
import com.jalradex.AtomicElement;
import com.jalradex.MainFrame;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.ngdata.SpectrumMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcquisitionParamsUtil {
	private final static Logger LOGGER =  LoggerFactory.getLogger(AcquisitionParamsUtil.class);

	/**
	 * Returns the first spectrum in the acquisition's iteration order that matches the selected
	 * beam's filter position and voltage, or null. It also returns null when the mode config, its
	 * beam list or the acquisition is missing, or when beamIndex is outside the beam list.
	 */
	public static Spectrum getXRFCompatibleShot(ModeConfiguration modeCfg, int beamIndex, NGXAcquisition acquisition) {
		List<BeamSettings> beamSettings = modeCfg != null? modeCfg.getBeamSettings() : null;
		if (acquisition == null || beamSettings == null || beamIndex < 0 || beamIndex >= beamSettings.size()) {
			return null;
		}
		BeamSettings beamSetting = beamSettings.get(beamIndex);
		Collection<Spectrum> spectrums = acquisition.getSpectra();

		if (spectrums != null) {
			Iterator<Spectrum> spectrumIt = spectrums.iterator();
			while (spectrumIt.hasNext()) {
				Spectrum spectrum = spectrumIt.next();
				if (isCompatible((float)beamSetting.getVoltage(), (float)spectrum.getVoltage(),
						beamSetting.getFilterPosition(), spectrum.getFilterPosition())) {
					return spectrum;
				}
			}
		}
		return null;
	}

	/**
	 * Filter positions must be equal and voltages within 0.40 in absolute terms: expected 40.0 and
	 * actual 40.3 differ by 0.3, so they match; 40.5 would not.
	 */
	private static boolean isCompatible(float expectedVoltage, float actualVoltage, int expectedFilterPosition, int actualFilterPosition) {
		final float voltageThreshold = 0.40f;
		float voltageDiff = Math.abs(expectedVoltage - actualVoltage);
		return expectedFilterPosition == actualFilterPosition
				&& voltageDiff <= voltageThreshold;
	}
	/**
	 * Returns the index of the first acquisition parameter whose voltage/filter requirement the
	 * spectrum meets, or -1 if none does. The index lines up with acqParams because the
	 * requirement list is built in the same order.
	 */
	public static int findCompatibleSpectra(AcquisitionParams[] acqParams, Spectrum spectrum) {
		int index = 0;
		List<Requirement> requirements = getAcquisitionRequirements(acqParams);
		for (Requirement r : requirements) {
			if (r.meets(spectrum)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * One check applied to a single spectrum; implementations are stored in hash sets, so they
	 * define equals and hashCode.
	 */
	public interface Requirement {
		public boolean meets(Spectrum spectrum);
	}

	/**
	 * The spectrum passes only if it meets every non-null requirement. When getRequirements
	 * returns null (no mode configuration), nothing is checked and the result is true.
	 */
	public static boolean isCompatibleForCurve(ModeConfiguration modeConfig, NGXModel model, EmpiricalCurve curve, Spectrum spectrum)
  {
		Set<Requirement> requirements = getRequirements(modeConfig, model, curve);
    if (requirements != null)
    {
      for (Requirement r : requirements)
      {
        if (r != null && ! r.meets(spectrum))
        {
          return false;
        }
      }
    }
    return true;
  }

	/**
	 * Matches a spectrum on filter position and on voltage within 2% of the spectrum's own
	 * voltage. Current is stored and takes part in equality, but meets never checks it.
	 */
	public static class CompatibleAcquisitionParams implements Requirement {
		final double mKeV;
		final double mUA;
		final int mFilterPos;
		static private final float TUBE_VOLTAGE_SENSITIVITY_THRESHOLD = 0.02f;

		public CompatibleAcquisitionParams(double kev, double uA, int filterPos) {
			mKeV = kev;
			mUA = uA;
			mFilterPos = filterPos;
		}

		public boolean meets(Spectrum spectrum) {
			boolean isVoltageBad = isTubeVoltageBad(mKeV, spectrum.getVoltage());
			boolean filtersMatch = mFilterPos == spectrum.getFilterPosition();
			return filtersMatch && !isVoltageBad;
		}

		/**
		 * The difference is divided by the acquired voltage. Tube 50 against acquired 49 gives
		 * 1/49 ≈ 0.0204, which is over 0.02, so the voltage is bad. An acquired voltage of 0 gives
		 * an infinite ratio (bad) unless the tube voltage is also 0, where NaN compares false (not
		 * bad).
		 */
		private boolean isTubeVoltageBad(double tube_kev, double acquisition_kev) {
			double percentVoltageDiff =  (tube_kev - acquisition_kev) / acquisition_kev;
			return Math.abs(percentVoltageDiff) > TUBE_VOLTAGE_SENSITIVITY_THRESHOLD;
		}
		/**
		 * Equal objects have equal keV, uA and filter fields, so they also hash equally, which
		 * keeps duplicates out of the requirement HashSet.
		 */
		public int hashCode() {
			return Doubles.hashCode(mKeV) ^ Doubles.hashCode(mUA) ^ mFilterPos;
		}

		public boolean equals(Object obj) {
			if (obj == null || obj.getClass() != getClass()) {
				return false;
			}
			CompatibleAcquisitionParams other = (CompatibleAcquisitionParams) obj;
			return mKeV == other.mKeV && mUA == other.mUA && mFilterPos == other.mFilterPos;
		}
	}


	/**
	 * True when any metadata entry of the spectrum carries the given atomic number.
	 */
	private static boolean ensureElementResultExistsInMetadata(Spectrum spectrum, int atomicNumber)
	{
	  Collection<SpectrumMetadata> metadataCollection = spectrum.getMetadata();
	  for (SpectrumMetadata metadata : metadataCollection)
	  {
	    if (metadata.getAtomicElement() == atomicNumber)
	    {
	      return true;
      }
    }
    return false;
  }

	/**
	 * Passes when the spectrum's metadata has an entry for the element. Equality is by element
	 * identity, so a set holds at most one per element.
	 */
	static class UseFP implements Requirement {
		private final AtomicElement mElement;

		public UseFP(String symbol) {
			mElement = AtomicElement.getElementBySymbol(symbol);

		}
		public UseFP(int atomicElement) {
			mElement = AtomicElement.getElementByAtomicNum(atomicElement);
		}

		public boolean meets(Spectrum spectrum) {
			return ensureElementResultExistsInMetadata(spectrum, mElement.atomicNumber);
		}
		public boolean equals(Object obj) {
			return obj != null && obj.getClass() == getClass() && mElement == ((UseFP)obj).mElement;
		}
		public int hashCode() {
			return mElement.hashCode();
		}
	}

	/**
	 * Same metadata test as UseFP. The +1 in hashCode keeps its hashes apart from UseFP for the
	 * same element, and the class check in equals keeps the two from ever being equal.
	 */
	static class UseJalradexDeconvolution implements Requirement {
		private final AtomicElement mElement;
		public UseJalradexDeconvolution(String symbol) {
			mElement = AtomicElement.getElementBySymbol(symbol);

		}
		public UseJalradexDeconvolution(int atomicElement) {
			mElement = AtomicElement.getElementByAtomicNum(atomicElement);
		}

		public boolean meets(Spectrum spectrum) {
			return ensureElementResultExistsInMetadata(spectrum, mElement.atomicNumber);
		}
		public boolean equals(Object obj) {
			return obj != null && obj.getClass() == getClass() && mElement == ((UseJalradexDeconvolution)obj).mElement;
		}
		public int hashCode() {
			return mElement.hashCode() + 1;
		}
	}
	static List<Requirement> getAcquisitionRequirements(AcquisitionParams[] acqParams) {
		List<Requirement> requirements = new ArrayList<>();
		for (AcquisitionParams acqParam : acqParams) {
			requirements.add(new CompatibleAcquisitionParams(acqParam.keV, acqParam.uA, acqParam.filterPos));
		}
		return requirements;
	}
	
	/**
	 * Without a mode configuration, shows an error dialog and returns null. An out-of-range curve
	 * beam index gives an empty set. Otherwise the set holds the beam's voltage/current/filter
	 * requirement plus deconvolution requirements from the numerator and denominator regions.
	 */
	static Set<Requirement> getRequirements(ModeConfiguration modeConfiguration, NGXModel model, EmpiricalCurve curve) {
		try {
			if (modeConfiguration == null) {
				String modelName = model != null ? model.getName() : "unknown model";
				JOptionPane.showConfirmDialog(MainFrame.mLayeredPane,
						"Can not find Mode Config in appType " + MainFrame.mAppType + " with model name " + modelName, "Error",
						JOptionPane.DEFAULT_OPTION);
				return null;
			}

			HashSet<Requirement> retval = new HashSet<Requirement>();
			List<BeamSettings> beamSettings = modeConfiguration.getBeamSettings();
			int beam = curve.getBeamIndex();
			if (beamSettings == null || beam < 0 || beam >= beamSettings.size()) {
				return retval;
			}
			BeamSettings setting = beamSettings.get(beam);
			double targetKeV = setting.getVoltage();
			double targetUA = setting.getCurrent();
			int targetFilterPos = setting.getFilterPosition();

			CompatibleAcquisitionParams compatACParams = new CompatibleAcquisitionParams(targetKeV, targetUA, targetFilterPos);
			retval.add(compatACParams);
			getRequirementForRegion(retval, curve, curve.getNumerator());
			getRequirementForRegion(retval, curve, curve.getDenominator());
			return retval;
		} catch (Exception e) {
			LOGGER.error("error building requirements", e);
			// Throwables.propagate rethrows the exception, wrapping checked ones in a
			// RuntimeException, so callers see the failure after it is logged.
			Throwables.propagate(e);
			return null;
		}

	}

	/**
	 * Adds a deconvolution requirement for the curve's own atomic element, not a per-region
	 * element, so several deconvolution regions collapse to one set entry.
	 */
	private static void getRequirementForRegion(HashSet<Requirement> retval, EmpiricalCurve empiricalCurve,
                                              Collection<EmpiricalCurveRegion> regions) {
		if (regions == null || empiricalCurve == null) {
			return;
		}
		for (EmpiricalCurveRegion region : regions) {
			if (region.getRegionClass().equals(EmpiricalCurveRegion.EmpiricalCurveRegionClass.DECONVOLUTION_INTENSITY_VALUE))
				retval.add(new UseJalradexDeconvolution(empiricalCurve.getAtomicElement()));
		}
	}
}
