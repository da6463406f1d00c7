/*
 * Builds an inverse matrix for one beam and configuration from the spectra of the calibration
 * standards listed in an InverseMatrixSetup. computeInverseMatrix walks each standard's
 * acquisitions and sorts every shot into air, light-element blank, balance or pure element, using
 * the sample name and a pseudo atomic number. Each shot then goes either to the native XRFFunk
 * calibration (the V2 path, through toNativeXRFSpectrum) or to an InverseV1.Builder, whose result
 * is written back into the setup. In mining mode, V2 light-element shots also write Compton
 * baseline subtraction rates through createCbsFile. toNativeXRFSpectrum keeps a static nominal
 * tube current between calls, so its output depends on the order in which spectra are converted.
 */
package com.jalradex.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalradex.ApplicationType;
import com.jalradex.AreaIntegrationRegionCalcV2;
import com.jalradex.AtomicElement;
import com.jalradex.InverseV1;
import com.jalradex.JSONFile;
import com.jalradex.MainFrame;
import com.jalradex.RegionCalc;
import com.jalradex.XRFSpectrum;
import com.jalradex.common.InverseMatrixCSVDebug;
import com.jalradex.data.ComptonBaseLineSubtraction;
import com.jalradex.datastructures.ComptonBaseLineSubtractionLERates;
import com.jalradex.ngdata.InverseMatrixParams;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.xrfnative.XRFFunk;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class InverseMatrixCreateUtils
{
	//pseudo atomic numbers for air, LE (light element) and balance shots, and native error codes
	public static int AIR_Z = 0;
	public static int LE_Z = -1;
	public static int BALANCE_Z = -2;
	/**
	 * Unlike AIR_Z, which tags air spectra on input, this value is only compared against the
	 * status returned by the native compute.
	 */
	public static int AIR_ERROR_CODE_Z = -4; 
	/**
	 * Handled like LE_Z in both paths, but in the V1 path its blank reuses the region stored under
	 * LE_Z.
	 */
	public static int MINING_LE_Z = -5;

	/**
	 * Throws on null inputs, on a standard with no acquisitions, on an unusable spectrum or on any
	 * nonzero native status while setting spectra. A bad pure, balance or air shot found by the
	 * native compute is reported through the two sets instead of an exception, so the caller must
	 * check them after a normal return.
	 */
	public static void computeInverseMatrix(ModeConfiguration modeConfiguration, 
								 NGXModel ngxModel, 
								 int beamIndex, 
								 int configIndex, 
								 InverseMatrixSetup inverseMatrixSetup,  
								 boolean debugCSV,
								 boolean isV2Imd,
								 Set<AtomicElement> badPureShot, // receives the pure shot element reported by a failed native inverse matrix computation
								 Set<Integer> badOtherShots) // receives the balance or air error code reported by a failed native inverse matrix computation
								 throws Exception
	{
		if(modeConfiguration == null || ngxModel == null || inverseMatrixSetup == null)
		{
			throw new Exception("invalid inputs. Could not create inverse matrix");
		}
		
		// Regions are keyed by atomic number; the V1 blank branch reads the LE_Z entry, which
		// exists only once an LE_Z param has been seen, in the same iteration or an earlier one.
		Map<Integer, RegionCalc> mRegionMap = new TreeMap<>();
		
		InverseV1.Builder builder = new InverseV1.Builder();
                
		// One absolute index is used for every native call, so all V2 spectra and the final
		// compute address the same native configuration.
		int config_index =  InverseMatrixConfigUtils.getAbsoluteConfigIndex(modeConfiguration, beamIndex, configIndex);
		for (InverseMatrixParams inverseMatrixParams : inverseMatrixSetup.getParams())
		{			
			NGXStandard standard = inverseMatrixParams.getStandard();
			if(standard == null) { continue; }

			String sample = standard.getName();
			
			List<NGXAcquisition> acquisitions = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId());
			
			// A single standard without spectra aborts the whole matrix, not just that standard.
			if (acquisitions == null || acquisitions.isEmpty()) throw new Exception("no spectra for standard: " + sample); 
			
			for (NGXAcquisition acquisition : acquisitions)
			{
                
				Spectrum spectraData = AcquisitionParamsUtil.getXRFCompatibleShot(modeConfiguration, beamIndex, acquisition);
				
				if (spectraData == null)
				{
                    //+1 is just for label display
                    int realBeam = beamIndex + 1;
					throw new Exception(" Spectrum missing or beam settings do not match for: " + sample + " in beam " + realBeam);
				}
				
				// Converted even in the V2 path; only the V1 builder uses this form.
				XRFSpectrum xrfPixSpectrum = SpectraDataToSpectrumConvertor.getXRFSpectrum(spectraData);
				
				int atomicNum = inverseMatrixParams.getElement();                
																		
				if (!isV2Imd && atomicNum == LE_Z )
				{
					AreaIntegrationRegionCalcV2 region = new AreaIntegrationRegionCalcV2(inverseMatrixParams.getRegionMin(), inverseMatrixParams.getRegionMax(), 0.1, null, false);
					
					mRegionMap.put(LE_Z, region);
				}
				
				// Air is detected by name before the atomic number is checked, so for example
				// "Air" or "Cu_Air" is always treated as air whatever element its params carry.
				if (sample.startsWith("Air") || sample.contains("_Air"))
				{
					if (isV2Imd) 
                    {
                        // Air is sent with pseudo Z 0 and balance index 0.
                        int stat = XRFFunk.setCalSpectrum(config_index, toNativeXRFSpectrum(spectraData), AIR_Z, 0);
                        
                        if(stat != 0) throw new Exception("Error setting spectrum for standard: " + sample);
                    }
					else 
                    {
                        builder.withAirSpectrum(xrfPixSpectrum);
                    }
					continue;
				}
				
				if (atomicNum == LE_Z ||  atomicNum == MINING_LE_Z )					 
				{					
					if (isV2Imd) 
                    {
                        int stat = XRFFunk.setCalSpectrum(config_index, toNativeXRFSpectrum(spectraData), atomicNum, 0);  
                        
                        if(stat != 0) throw new Exception("Error setting spectrum for standard: " + sample);
                        
                        //only in MainFrame.isMining()
                        if (MainFrame.isMining())
                        {
                            // Runs for each light-element acquisition, so the CBS file is
                            // rewritten once per such shot.
                            createCbsFile(ngxModel, beamIndex, spectraData);
                        }
                    }
					else
					{
						RegionCalc region = mRegionMap.get(LE_Z);
						
						// Without an LE region the V1 blank is silently dropped.
						if (region != null) 
						{
							builder.withBlank(region, xrfPixSpectrum);
						}
					}
					continue;
				}
				
				if(atomicNum == BALANCE_Z)
				{
					if (isV2Imd) 
                    {
                        int stat = XRFFunk.setCalSpectrum(config_index, toNativeXRFSpectrum(spectraData), atomicNum, 0);
                        
                        if(stat != 0) throw new Exception("Error setting spectrum for standard: " + sample);
                    }
					else 
                    {
                        builder.withBalanceSpectrum(xrfPixSpectrum);
                    }
					continue;
				}
				
				// Only positive atomic numbers are pure shots; params with any other value that
				// reach here are skipped without error.
				if (atomicNum > 0)
				{
					AtomicElement element = AtomicElement.getElementByAtomicNum(inverseMatrixParams.getElement());
                    
					if (element != null)
					{
						if (isV2Imd)
						{
                            //pure shots in an SiO2 matrix are set against the balance
                            int balance_index = 0;
                            // For example "Fe/SiO2" is set against BALANCE_Z, while "Fe" passes 0.
                            if(sample.endsWith("/SiO2"))
                            {
                                balance_index = BALANCE_Z;
                            }
							
							int stat = XRFFunk.setCalSpectrum(config_index, toNativeXRFSpectrum(spectraData), atomicNum, balance_index);
                            
							if (stat != 0) throw new Exception("Error setting spectrum for standard: " + sample);
						} 
						else 
						{
							AreaIntegrationRegionCalcV2 region = new AreaIntegrationRegionCalcV2(inverseMatrixParams.getRegionMin(), inverseMatrixParams.getRegionMax(), 0.1, null, false);
							
							mRegionMap.put(element.atomicNumber, region);
							builder.addPureSpectra(element, region, xrfPixSpectrum);
						}
					}
				}
			}
		}

		if(isV2Imd)
		{
			//call native Inverse Matrix Compute
			int status = XRFFunk.computeInverseMatrix(config_index);
			// Status 0 is success; above 10 it is read as the atomic number of the failing pure
			// shot; -2 or -4 names the failing balance or air shot; any other value, such as 5 or
			// -3, throws.
			if (status > 10) 
			{
				badPureShot.add(AtomicElement.getElementByAtomicNum(status));
			} 
			else if (status == BALANCE_Z || status == AIR_ERROR_CODE_Z) 
			{
				badOtherShots.add(status);
			} 
			else if (status != 0) 
			{
				throw new Exception("Error from XRFFunk computing inverse matrix");
			}           
				
			// The V2 path leaves the setup's matrix, air rates and param order untouched.
			return;
        }
            
		InverseMatrixCSVDebug csvDebug = null;
		if(debugCSV)
		{
			// For a model named "X1" and beamIndex 0 this gives "InverseMatrixDebug_X1_beam1.csv"
			// in an InverseMatrixDebug folder under the local DB directory.
			String debugFilename = String.format("InverseMatrixDebug_%s_beam%d.csv", ngxModel.getName(), beamIndex+1);
			File debugOutputFile = new File(MainFrame.mConfigs.localDBDir  + File.separator + "InverseMatrixDebug", debugFilename);
			File debugDir = debugOutputFile.getParentFile();
			if(!debugDir.exists())
			{
				debugDir.mkdirs();
			}
			
			csvDebug = new InverseMatrixCSVDebug(debugOutputFile);
			builder.withDebug(csvDebug);
		}
		
		InverseV1 inverseDeconvolve;
		try
		{
			inverseDeconvolve = builder.build();
		}
		finally
		{
			// The CSV is closed whether or not the build throws.
			if(csvDebug != null)
			{
				csvDebug.close();
			}
		}
		
		int noOfElements = inverseDeconvolve.mElements.length;

		double[] matrix = new double[noOfElements * noOfElements];
		// Flattens the matrix row by row: with 3 elements, index 5 maps to row 1, column 2.
		for(int i=0; i<matrix.length; i++)
		{
			int row = i / noOfElements;
			int column = i % noOfElements;
			matrix[i] = inverseDeconvolve.mMatrix.getEntry(row, column);
		}		
		
		inverseMatrixSetup.setV2(false);
		inverseMatrixSetup.setAirRates(inverseDeconvolve.mAirRates);		
		inverseMatrixSetup.setMatrix(matrix);
		
		//Sort the params by element
		List<InverseMatrixParams> paramsList = new ArrayList<>(inverseMatrixSetup.getParams());
		// Ascending atomic number puts the pseudo entries (-5, -2, -1) ahead of the real elements.
		paramsList.sort(Comparator.comparing(InverseMatrixParams::getElement));		
		inverseMatrixSetup.setParams(paramsList);			
	}
	
 
	/**
	 * Reads the beam's deconvolutionType list from the "fp" config; each entry is an array whose
	 * item 0 is an element symbol and item 1 a method name. For each "comptonBaseLineSubtraction"
	 * entry it measures the wing and element-region rates and appends them to the rates already
	 * stored, then writes the whole list back. Nothing happens if the fp config file does not
	 * exist.
	 */
	private static void createCbsFile(NGXModel model, int beamIndex, Spectrum spectraData)
			 throws Exception 
	{
		ModeConfiguration modeCfg = model.getModeConfiguration();
		File miningCfgFile = ModeConfigUtils.getConfigFile(modeCfg, "fp", ".cfg");
		JsonArray deconTypes = null;
        
		if (miningCfgFile.exists()) 
		{
			JSONFile miningCfg = new JSONFile(miningCfgFile);
			
			JsonObject miningObj = (JsonObject) miningCfg.load(JsonObject.class);
			
			JsonArray beamsArray = miningObj.getAsJsonArray("beams");
			
			JsonObject beamConfig = beamsArray.get(beamIndex).getAsJsonObject();
			
			deconTypes = beamConfig.get("deconvolutionType").getAsJsonArray();
		}

		if (deconTypes != null) 
		{
			
			File cbsCalResultFile = ModeConfigUtils.getConfigFile(modeCfg, "comptonBaselineSubtraction", ".cfg");
			
			ArrayList<ComptonBaseLineSubtractionLERates> comptonBaseLineSubRates = null;
			
			// Existing rates are loaded and new ones appended without checking for an entry
			// already present for the same element and beam.
			if (cbsCalResultFile.exists()&& cbsCalResultFile.length() != 0 ) 
			{
				comptonBaseLineSubRates = new ArrayList(FPComputeProcess.getCbsLeRates(model.getModeConfiguration()));
			} 
			else	
			{
				cbsCalResultFile.createNewFile();
				comptonBaseLineSubRates = new ArrayList();
			}

			double livetime = spectraData.getLiveTime();
			int elementNotInBeam = -1;
			
			for (int j = 0; j < deconTypes.size(); j++) 
			{
				JsonArray deconType = deconTypes.get(j).getAsJsonArray();
				
				if (deconType.get(1).getAsString().equals("comptonBaseLineSubtraction")) 
				{
					
					AtomicElement element = AtomicElement.getElementBySymbol(deconType.get(0).getAsString());
					
					// Items 3 and 2 are scaled by 1000 and passed in that order.
					double wingRate = XRFFunk.getComptonWingRegionsRates (beamIndex, element.atomicNumber, deconType.get(3).getAsFloat() * 1000, deconType.get(2).getAsFloat() * 1000);					
					
					double regionRate = XRFFunk.calcRawRate(toNativeXRFSpectrum(spectraData), beamIndex, element.atomicNumber);
					
					// A rate of -1 marks an element not calibrated in this beam; the loop stops
					// and the error below is thrown before anything is written.
					if(regionRate==-1) { elementNotInBeam = element.atomicNumber; break; }
		
					ComptonBaseLineSubtractionLERates cal = new ComptonBaseLineSubtractionLERates();
					
					cal.setElement(element.symbol);
					
					cal.setWingsRegion(wingRate);
					
					cal.setElementRegion(regionRate);
					
					cal.setLELivetime(livetime);
					
					cal.setBeam(beamIndex + 1);
					
					comptonBaseLineSubRates.add(cal);
				} 
			}
			
			if(elementNotInBeam > 0)
			{
				int displayBeamIndex = beamIndex+1;
				throw new Exception("\nError computing CBS parameters. Confirm that " + AtomicElement.getElementByAtomicNum(elementNotInBeam).symbol + " is calibrated in beam " + displayBeamIndex + ".\n\nCBS Parameters not saved.");
			}
			
			ComptonBaseLineSubtraction calResult = new ComptonBaseLineSubtraction();
			
			calResult.setComptonBaseLineSubtractionLERates(comptonBaseLineSubRates);
			
			// Replaces the file contents with the old rates plus the new ones.
			try (FileWriter writer = new FileWriter(cbsCalResultFile))
			{
				Gson gson = new GsonBuilder().setPrettyPrinting().create();

				gson.toJson(calResult, writer);
			}
			
		}
	}            
	
	/**
	 * Nominal tube current, starting at 1 and updated by toNativeXRFSpectrum from any spectrum
	 * whose live time exceeds 80% of its real time.
	 */
	static float nomTubeuA = 1;
	
	/**
	 * Copies channel data, energy calibration and timing into the native spectrum type. With fewer
	 * than two calibration coefficients an empty native spectrum is returned.
	 */
	private static com.jalradex.xrfnative.XRFSpectrum toNativeXRFSpectrum(Spectrum spectraData)
	{
		com.jalradex.xrfnative.XRFSpectrum retval = new com.jalradex.xrfnative.XRFSpectrum();
		double[] coefficients = spectraData.getCoefficients();
		if(coefficients == null || coefficients.length < 2)
		{
			return retval;
		}
		double[] mcaData = spectraData.getData();
		double energyOffset = coefficients[0];
		double energySlope = coefficients[1];
		float livetime = (float)spectraData.getLiveTime();
		float realtime = (float)spectraData.getRealTime();
		float liveTimeMultiplier = (float)spectraData.getLiveTimeMultiplier();                                
		float tubeuA = (float) spectraData.getCurrent();
		int numBins = mcaData.length;
		int sumhigh = 0;
		
		double outputEvents = 0;
		for (int i=0; i<numBins; i++) 
		{
			outputEvents += mcaData[i];
            // Each channel from 2048 upward is truncated to int before being summed.
            if(i>=2048) sumhigh += (int)mcaData[i];
		}
		//spectra whose channels above 2047 are all empty are treated as 2048 bins
		if(numBins > 2048 && sumhigh==0) numBins = 2048;
		
		//FastCounts = OutputEvents * (RealTime / LiveTime)
		double fastPeaks = outputEvents * realtime / livetime;

		// Example: live 90 and real 100 gives 90 > 80, so this spectrum's current becomes the
		// nominal current.
		if(livetime > 0.8* realtime)
		{
			nomTubeuA = tubeuA;
		}
		// A multiplier of -1 is derived from the current ratio: 50 against a nominal of 100 gives
		// 0.5. It stays -1 while the nominal is still 1.
		if(liveTimeMultiplier == -1 && nomTubeuA > 1)
		{
			if(tubeuA < nomTubeuA) liveTimeMultiplier = tubeuA / nomTubeuA;
			else liveTimeMultiplier = 1;
		}
		
		retval.setMCAData(mcaData);
		// The bin count can be 2048 while the data array keeps its full length; for example, 4096
		// channels with nothing above channel 2047 report 2048 bins.
		retval.setNumBins(numBins);
		retval.setEnergyCalOffset(energyOffset);
		retval.setEnergyCalSlope(energySlope);
		retval.setLiveTime(livetime);
		retval.setRealTime(realtime);
		retval.setLiveTimeMultiplier(liveTimeMultiplier);
		// Fast peaks scale output events by real/live time and are truncated: 9000 events with
		// real 100 and live 90 gives 10000.
		retval.setFastPeaks((int)fastPeaks);
		retval.setOutputEvents((int)outputEvents);
		
		return retval;
	}
        
	/**
	 * For application types that support V1, values below 1000 are taken as keV, so 5.9 becomes
	 * 5900, while 5900 stays unchanged; other types pass through.
	 */
	public static double convertToeV(ApplicationType appType, double regionValue)
	{
		return (regionValue < 1000 && InverseMatrixConfigUtils.supportsV1Imd(appType)) ? regionValue * 1000 : regionValue;
	}
	
	public static double convertTokeV(ApplicationType appType, double regionValue)
	{
		// The reverse of convertToeV: 5900 becomes 5.9, and exactly 1000 becomes 1.0.
		return (regionValue >= 1000 && InverseMatrixConfigUtils.supportsV1Imd(appType)) ? regionValue / 1000 : regionValue;
	}
}
