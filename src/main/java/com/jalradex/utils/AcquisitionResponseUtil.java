/*
 * Turns analyzer acquire responses into stored acquisitions and analysis results.
 * unpackAcquisition converts response spectra into an NGXAcquisition.
 * unpackXRFAcquireResponseForResult adds an AnalysisResult filled from the response: chemistry,
 * grade matches and a plating flag. It saves that result, then either writes user-shot spectra or
 * links the acquisition to the result. For user-shot spectra, it chooses acquisition parameters
 * from the request, trimming them for RoHS auto mode. unpackEnergyCalResponseForResult builds and
 * saves a separate result for energy calibration, with one item per calibration metric and an
 * error item where the return code calls for one.
 */
package com.jalradex.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jalradex.AcquisitionParams;
import com.jalradex.ApplicationType;
import com.jalradex.Dimension;
import com.jalradex.MainFrame;
import com.jalradex.PassFailResult;
import com.jalradex.RohsType;
import com.jalradex.http.xrf.XRFAcquireRequest;
import com.jalradex.http.xrf.XRFAcquireResponse;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.CalibrationResultItemType;
import com.jalradex.ngdata.ChemInfo;
import com.jalradex.ngdata.ModeConfigManager;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXResultItemType;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.ResultItem;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.xrfnative.EnergyCaliConfig;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcquisitionResponseUtil 
{ 
	private final static Logger LOGGER = LoggerFactory.getLogger(AcquisitionResponseUtil.class.getSimpleName());
	
	/**
	 * Throws when the response has no spectra, so every returned acquisition holds at least one
	 * spectrum. The date is the local clock at unpack time.
	 */
	private static NGXAcquisition unpackAcquisition(XRFAcquireResponse acquireRsp, NGXStandard standard,
			boolean isCalShot)
	{				
		int numSpectra = acquireRsp.spectra != null ? acquireRsp.spectra.length : 0;
		if (numSpectra == 0) {
			LOGGER.error("Num spectra is 0 for response: {}", acquireRsp);
			throw new RuntimeException("Num spectra is 0");
		}
		
		NGXAcquisition acquisition = new NGXAcquisition();
		     
		List<Spectrum> spectrumList = new ArrayList<Spectrum>();
		for (int i = 0; i < numSpectra; i++)
		{
		  Spectrum spectrum = new Spectrum();
			XRFAcquireResponse.Spectrum spectrumRsp = acquireRsp.spectra[i];		
			// The energy calibration is stored as a two-element array, offset first and then
			// slope.
			spectrum.setCoefficients(new double[] {spectrumRsp.energyOffset, spectrumRsp.energySlope});
			spectrum.setData(spectrumRsp.data);
			spectrum.setLiveTime(spectrumRsp.liveTime);
			spectrum.setRealTime(spectrumRsp.realTime);
			spectrum.setLiveTimeMultiplier(spectrumRsp.liveTimeMultiplier);
			spectrum.setFilterPosition(spectrumRsp.filterPos);
			spectrum.setVoltage(spectrumRsp.keV);
			spectrum.setCurrent(spectrumRsp.uA);
			spectrum.setFastPeak(spectrumRsp.fastPeaks);
			spectrum.setOutputEvents(spectrumRsp.outputEvents);
			spectrum.setNumBins(spectrumRsp.numBins);
			spectrumList.add(spectrum);
		}

		acquisition.setDate(System.currentTimeMillis());
		acquisition.setSpectra(spectrumList);
		
		// Calibration shots are persisted against their standard; a missing standard is only
		// logged, and the acquisition is still returned unsaved.
		if(isCalShot) {
			if (standard != null) {
				SqliteDbObjLoader.getInstance().saveAcquisition(acquisition, standard);
			} else {
				LOGGER.error("Standard is null for response: {}", acquireRsp);
			}
		}

		return acquisition;
	}
	
	/**
	 * Builds, saves and returns the acquisition with its analysis result. useUserDB decides where
	 * the spectra go: to user-shot spectra storage keyed by request parameters, or shared with the
	 * result for the given beam.
	 */
	public static AnalyzerControl.AcquisitionAndResult unpackXRFAcquireResponseForResult(XRFAcquireResponse acquireRsp, 
			ApplicationType appType, NGXStandard standard, int beam, XRFAcquireRequest request, boolean useUserDB)
	{
		// The acquisition is treated as a calibration shot, and saved with the standard, only when
		// the user DB is not used.
		NGXAcquisition acquisition = unpackAcquisition(acquireRsp, standard, !useUserDB);
		
		AnalysisResult analysisResult = new AnalysisResult();
		analysisResult.setDate(System.currentTimeMillis());
		analysisResult.setType(appType);
		analysisResult.setDuration(acquireRsp.testDuration != null ? acquireRsp.testDuration : 0);
		analysisResult.setUserName(MainFrame.mFactoryMode ? "PB Factory" : "PB Admin");
		analysisResult.setUserEmail("");
		analysisResult.setNSigma(acquireRsp.nSigma);
		analysisResult.setPassFailResult(acquireRsp.passFailResult);
		analysisResult.setPassFailGrade("N/A");        
		analysisResult.setPassFailGradeMatchScore(0f);
		analysisResult.setTypeCalStandard("N/A");
		analysisResult.setSerialNumber(MainFrame.getConnectedDeviceSerialNum());
		analysisResult.setCompletionStatus(acquireRsp.finishCode);
		analysisResult.setModelName(acquireRsp.modelName);
		analysisResult.setDimension(ModeConfigManager.getInstance().getModeDimension(appType, analysisResult.getModelName()).name());
		analysisResult.setBase(acquireRsp.base);
		if(appType.isOutlierCalcEnabled()) {
			analysisResult.setIncludeInOutlierCalc(true);
		}
		
		fillGradeMatchResult(acquireRsp, analysisResult);

        List<IChemInfo> chemInfoList = null;
        XRFAcquireResponse.ChemResult chemResult = acquireRsp.chemResult;
        // Chemistry is copied only when the atomic-number, percent and uncertainty arrays are the
        // same length; otherwise the result keeps no chemistry.
        if (chemResult != null && (chemResult.atomicNums.length == chemResult.percent.length) && (chemResult.atomicNums.length == chemResult.percentStdUncertainty.length)) {
        	chemInfoList = new ArrayList<IChemInfo>();
        	int numChemResults = acquireRsp.chemResult.atomicNums.length;
            for (int i = 0; i < numChemResults; i++)
            {
                ChemInfo chemInfo = new ChemInfo();
    		    chemInfo.setAtomicNumber(chemResult.atomicNums[i]);
    		    chemInfo.setPercent(chemResult.percent[i]);
    		    chemInfo.setUncertainty(chemResult.percentStdUncertainty[i]);
    		    chemInfo.setType(chemResult.type[i]);
    		    chemInfoList.add(chemInfo);
    	    }
            analysisResult.setChemistry(chemInfoList);
        }

        // The plating flag is stored as a result item with 1 for plated and 0 for not, only for
        // precious-metals results that report it.
        if(appType == ApplicationType.PreciousMetals && acquireRsp.isPlated != null) {
        	ResultItem item = new ResultItem(NGXResultItemType.IsPlated.ordinal(), NGXResultItemType.IsPlated.name());
			item.setIValue1(acquireRsp.isPlated ? 1 : 0);
			analysisResult.addResultItem(item);
        }
        
		SqliteDbObjLoader dbObjLoader = SqliteDbObjLoader.getInstance();
		// The result is saved before the spectra are written or shared, and both of those steps
		// receive this result object.
		dbObjLoader.saveResult(analysisResult, !useUserDB);
        
		if (useUserDB)
		{
			//Write to SpectrumUser db
			AcquisitionParams[] acqParams = getAcquisitionParamsFromRequest(request, analysisResult);
			SpectraUtil.writeUserShotSpectra(acquisition.getSpectra(), acqParams, analysisResult);
		}
		else
		{
			//Save acquisition and result to DB
			dbObjLoader.shareAcquisitionWithResult(acquisition, analysisResult, beam);
		}
		
		AnalyzerControl.AcquisitionAndResult acquisitionAndResult = new AnalyzerControl.AcquisitionAndResult();
		acquisitionAndResult.mAcquisition = acquisition;
		acquisitionAndResult.mResult = analysisResult; 
		return acquisitionAndResult;
	}

	/**
	 * Does nothing for application types without grade matching, or when names and scores differ
	 * in count. Only the first three matches are kept, in response order; further entries are
	 * ignored.
	 */
	public static void fillGradeMatchResult(XRFAcquireResponse acquireResponse, AnalysisResult analysisResult) {
		if (!analysisResult.getType().isGradeMatchSupported()) {
			return;
		}
		XRFAcquireResponse.GradeMatchResult gradeMatchResults = acquireResponse.gradeMatchResults;
		if (gradeMatchResults != null && gradeMatchResults.gradeResults.length == gradeMatchResults.gradeMatchNumbers.length) {
			analysisResult.setGradeLibraryName(gradeMatchResults.gradeLibraryName);
			int numResults = gradeMatchResults.gradeResults.length;
			for (int j = 0; j < numResults; j++) {
				String gradeName = gradeMatchResults.gradeResults[j].name;
				double gradeMatchScore = gradeMatchResults.gradeMatchNumbers[j];

				switch (j) {
					case 0:
						analysisResult.setFirstGradeMatch(gradeName);
						analysisResult.setFirstGradeMatchScore(gradeMatchScore);
						break;
					case 1:
						analysisResult.setSecondGradeMatch(gradeName);
						analysisResult.setSecondGradeMatchScore(gradeMatchScore);
						break;
					case 2:
						analysisResult.setThirdGradeMatch(gradeName);
						analysisResult.setThirdGradeMatchScore(gradeMatchScore);
						break;
					default:
						break;
				}
			}
		}
	}
	/**
	 * Reads the "conditionCode" parameter as a JSON object of strings keyed by application type
	 * name, then parses that type's value as a JSON int array. For example, {"RohsAlloy":"[0,1]"}
	 * gives [0,1] for RohsAlloy. Returns null when the parameter or key is absent, or when parsing
	 * throws, because the catch swallows the error.
	 */
	private static int[] getEnabledBeamsFromParams(ApplicationType type, Map<String, Object> params) {
		int[] enabledBeams  = null;
		if(params != null && type != null) {
			Object conditionCodeMap = params.get("conditionCode");
			if(conditionCodeMap instanceof String) {
				try {
					Gson gson = new Gson();
					Type gsonType = new TypeToken<HashMap>() {}.getType();
					Map<String,String> map = gson.fromJson((String) conditionCodeMap, gsonType);
					String value = map.get(type.toString());
					if(value != null) {
						enabledBeams = new Gson().fromJson(value, int[].class);
					}
				} catch(Exception e) {
				}
			}
		}
		return enabledBeams;
	}

	/**
	 * A model name of RohsType Alloy selects the alloy beams; any other valid name selects
	 * polymer, and a name that fails to parse falls back to alloy. Alloy takes the first N
	 * conditions and polymer the last N, where N is the number of enabled beams. Callers must
	 * ensure enabled beams exist for the chosen type.
	 */
	private static AcquisitionParams[] getAcquisitionParamsForRohsMode(AnalysisResult result, Map<String, Object>  params, AcquisitionParams[] acqParams) {
		ApplicationType type;
		try {
			type = RohsType.valueOf(result.getModelName()) == RohsType.Alloy ? ApplicationType.RohsAlloy : ApplicationType.RohsPolymer;
		} catch(Exception ex) {
			type = ApplicationType.RohsAlloy;
		}
		int[] enabledBeams = getEnabledBeamsFromParams(type, params);
		// With 5 conditions and 2 enabled polymer beams, start is 3 and end is 5, so conditions 3
		// and 4 are copied.
		int start = type == ApplicationType.RohsAlloy ? 0 : acqParams.length - enabledBeams.length;
		int end = type == ApplicationType.RohsAlloy ? enabledBeams.length : acqParams.length;
		AcquisitionParams[] acquisitionParams = new AcquisitionParams[enabledBeams.length];
		int j = 0;
		for(int i = start; i < end; i++) {
			acquisitionParams[j++] = acqParams[i];
		}
		return acquisitionParams;
	}

	/**
	 * RoHS auto mode needs a RoHS application type and enabled-beam entries for both alloy and
	 * polymer. Only then are the request's conditions trimmed to the selected type; otherwise they
	 * are used whole.
	 */
	private static AcquisitionParams[] getAcquisitionParamsFromRequest(XRFAcquireRequest request, AnalysisResult result) {
		boolean isRohsAuto = (request.appType == ApplicationType.RohsAlloy || request.appType == ApplicationType.RohsPolymer)
				&& getEnabledBeamsFromParams(ApplicationType.RohsAlloy, request.params) != null
				&& getEnabledBeamsFromParams(ApplicationType.RohsPolymer, request.params) != null;
		if (isRohsAuto) {
			return getAcquisitionParamsForRohsMode(result, request.params, request.conditions);
		} else {
			return request.conditions;
		}
	}

	public static NGXAcquisition unpackXRFAcquireResponseForAcquisition(XRFAcquireResponse acquireRsp, NGXStandard standard,
			boolean isCalShot)
	{		 
		return unpackAcquisition(acquireRsp, standard, isCalShot);
	}

	/**
	 * Pass only when the return code is 0. The result is saved once here so it exists before items
	 * are added and the spectrum is written, then saved again at the end with those additions.
	 */
	public static AnalysisResult unpackEnergyCalResponseForResult(XRFAcquireResponse.ECalResult eCalResult) {
		long timestamp = System.currentTimeMillis();
		int status = eCalResult.returnCode;
		AnalysisResult result = new AnalysisResult();
		result.setDate(timestamp);
		result.setType(ApplicationType.No_Type);
		result.setDuration(eCalResult.testDuration);
		result.setUserName(MainFrame.mFactoryMode ? "PB Factory" : "PB Admin");
		result.setUserEmail("");
		result.setNSigma(0);
		result.setPassFailResult(status == 0 ? PassFailResult.Pass : PassFailResult.Fail);
		result.setPassFailGrade("N/A");
		result.setPassFailGradeMatchScore(0f);
		result.setTypeCalStandard("N/A");
		result.setSerialNumber(MainFrame.getConnectedDeviceSerialNum());
		result.setCompletionStatus(0);
		result.setModelName(null);
		result.setDimension(Dimension.MassRatio.name());
		result.setBase(null);
		result.setAnalysisFlags(64);
		SqliteDbObjLoader.getInstance().saveResult(result, false);
		EnergyCaliConfig config = new GsonBuilder().create().fromJson(eCalResult.energyCalConfig, EnergyCaliConfig.class);

		// Each item holds the measured value, the nominal value and a failure flag. Each flag is
		// set only by its own return code: 305 for offset, 304 for slope, 302 for count rate and
		// 303 for FWHM.
		result.addResultItem(getResultItem(CalibrationResultItemType.ECalOffset,
				config.offset, config.offsetNom,
				status == 305));
		result.addResultItem(getResultItem(CalibrationResultItemType.ECalSlope,
				config.slope, config.slopeNom,
				status == 304));
		result.addResultItem(getResultItem(CalibrationResultItemType.ECalCount,
				config.countRate, config.countRateNom,
				status == 302));
		result.addResultItem(getResultItem(CalibrationResultItemType.ECalFWHM,
				config.fwhm, config.fwhmNom,
				status == 303));
		// Codes 301 and 311 add an error item carrying both a text and the raw code.
		if(status == 301 || status == 311) {
			String value = status == 301 ? "Peaks Not Found" : "Timeout";
			ResultItem error = new ResultItem(CalibrationResultItemType.Error.ordinal(), CalibrationResultItemType.Error.name());
			error.setSValue1(value);
			error.setIValue1(status);
			result.addResultItem(error);
		}
		XRFAcquireResponse.Spectrum eCalSpectra = eCalResult.eCalSpectra;


		// The calibration spectrum, when present, is stored as a user shot under a single
		// parameter set built from its own voltage, current and filter.
		if(eCalSpectra != null) {
			Spectrum spectrum = new Spectrum();
			spectrum.setCoefficients(new double[] {eCalSpectra.energyOffset, eCalSpectra.energySlope});
			spectrum.setData(eCalSpectra.data);
			spectrum.setLiveTime(eCalSpectra.liveTime);
			spectrum.setRealTime(eCalSpectra.realTime);
			spectrum.setLiveTimeMultiplier(eCalSpectra.liveTimeMultiplier);
			spectrum.setFilterPosition(eCalSpectra.filterPos);
			spectrum.setVoltage(eCalSpectra.keV);
			spectrum.setCurrent(eCalSpectra.uA);
			spectrum.setFastPeak(eCalSpectra.fastPeaks);
			spectrum.setOutputEvents(eCalSpectra.outputEvents);
			spectrum.setNumBins(eCalSpectra.numBins);
			AcquisitionParams params = new AcquisitionParams();
			params.keV = eCalSpectra.keV;
			params.uA = eCalSpectra.uA;
			params.filterPos = eCalSpectra.filterPos;
			params.beamName = "AlloyHighVoltage";
			AcquisitionParams[] acqParams = new AcquisitionParams[] {params};
			SpectraUtil.writeUserShotSpectra(List.of(spectrum), acqParams, result);
		}
		SqliteDbObjLoader.getInstance().saveResult(result, false);
		return result;
	}

	/**
	 * The first double holds the measured value, the second the nominal value, and the int flag is
	 * 1 when the metric failed.
	 */
	private static ResultItem getResultItem(CalibrationResultItemType type, double v1, double v2, boolean isFailed) {
		ResultItem retval = new ResultItem(type.ordinal(), type.name());
		retval.setDValue1(v1);
		retval.setDValue2(v2);
		retval.setIValue1(isFailed ? 1 : 0);
		return retval;
	}
}
