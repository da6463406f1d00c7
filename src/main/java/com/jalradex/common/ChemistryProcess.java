/*
 * Adjusts quantified element percentages using a threshold table loaded from one of two beam files
 * chosen by the condition code. adjustChem applies the chemistry slope and offset and zeroes
 * results that fall below the detection limits. adjustChemWithUserFactor applies the user slope
 * and offset without any detection test. If the file is missing or does not load, both leave the
 * results unchanged.
 */
package com.jalradex.common;

import com.jalradex.AtomicElement;
import com.jalradex.EmpiricalResultTable;
import com.jalradex.ThresholdTable;
import com.jalradex.ThresholdTableFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChemistryProcess {

	private static final Logger LOGGER = LoggerFactory.getLogger(ChemistryProcess.class);

	private static final String GLOBAL_BASE_KEY = "Global";

	public static void adjustChem(EmpiricalResultTable quantResults, String baseType, int conditionCode, boolean isRohsMode, String beam1Path, String beam2Path) {

		// Condition code 0 selects the beam 1 file and any other code selects beam 2; the table is
		// looked up with beam numbers starting at 1.
		String thresholdFilePath = conditionCode == 0 ? beam1Path : beam2Path;
		ThresholdTableFile thresholdFile = new ThresholdTableFile(thresholdFilePath);
		ThresholdTable thresholdTable = thresholdFile.exists() ? thresholdFile.loadV2() : null;

		if(thresholdTable == null){
			LOGGER.warn("threshold table is null. Will not adjust any results");
			return; 
		}
		
		int beam = conditionCode+1;
		// If the base has default slope values, slope and offset are read under the "Global" key,
		// while n-sigma and threshold still use the base type.
		boolean haveDefaultValuesForBase = thresholdTable.haveDefaultChemSlopeValues(baseType);
		if(haveDefaultValuesForBase) {
			LOGGER.info("applying global factors for base: "+baseType);
		}

		for(int i = 0 ; i < quantResults.size(); i++) {
			AtomicElement element = quantResults.getElement(i);
			double offset = thresholdTable.getChemOffset(haveDefaultValuesForBase ? GLOBAL_BASE_KEY : baseType, element, beam );
			double slope  = thresholdTable.getChemSlope(haveDefaultValuesForBase ? GLOBAL_BASE_KEY : baseType, element, beam);
			float oldPercent = quantResults.getPercent(i);
			// Worked example: old 2.0%, uncertainty 0.4, slope 1.1, offset -0.1 gives 2.1% with
			// uncertainty 0.44; the offset does not change the uncertainty.
			float newPercent = (float) (slope * oldPercent + offset);
			float oldUncertainty = quantResults.getStdUncertaninty(i);
			float newUncertainty = oldUncertainty * (float) slope;
			double nSigma = thresholdTable.getDetectNSigma(isRohsMode, baseType, element, beam);
			double detectThreshold = thresholdTable.getDetectThreshold(baseType, element, beam);
			// A result counts as detected only if its unadjusted percent is above both the fixed
			// threshold and n-sigma times its uncertainty; with threshold 0.5 and n-sigma 3, the
			// 2.0% above passes since 2.0 > 1.2.
			boolean isNotDetected = (oldPercent <= detectThreshold || oldPercent <= (nSigma * oldUncertainty));
			if(isNotDetected == false) {
				// set result to adjusted values (percent and uncertainty)
				quantResults.set(element, newPercent, newUncertainty);
				if(Math.abs(oldPercent - newPercent) > 0.0001f) {
					LOGGER.info("{} beam {} adjusting chem: {}% ==> {}% base {}", element.symbol, conditionCode+1, oldPercent, newPercent, baseType);
				}
			} else if(oldPercent > 0){
				quantResults.set(element, 0.0f, newUncertainty);
				LOGGER.info("{} beam {} chem: {} +/- {} is below threshold of {}% and nSigma {} for base {}. Dropping result", element.symbol, conditionCode + 1, oldPercent, oldUncertainty, detectThreshold, nSigma, baseType);;
			}
		}
	}

	public static void adjustChemWithUserFactor(EmpiricalResultTable quantResults, String baseType, int conditionCode, String beam1Path, String beam2Path) {

		String thresholdFilePath = conditionCode == 0 ? beam1Path : beam2Path;
		ThresholdTableFile thresholdFile = new ThresholdTableFile(thresholdFilePath);
		ThresholdTable thresholdTable = thresholdFile.exists() ? thresholdFile.loadV2() : null;

		if(thresholdTable == null){
			LOGGER.warn("threshold table is null. Will not adjust any results");
			return; 
		}
		
		int beam = conditionCode+1;

		for(int i = 0 ; i < quantResults.size(); i++) {
			AtomicElement element = quantResults.getElement(i);
			double offset = thresholdTable.getUserOffset(baseType, element, beam );
			double slope  = thresholdTable.getUserFactor(baseType, element, beam);
			float oldPercent = quantResults.getPercent(i);
			// Same linear adjustment as adjustChem, using the user factor as slope and the user
			// offset.
			float newPercent = (float) (slope * oldPercent + offset);
			float oldUncertainty = quantResults.getStdUncertaninty(i);
			float newUncertainty = oldUncertainty * (float) slope;
			
			// Only elements that have a row in the results are written.
			if(quantResults.getRow(element) >= 0) {
				// set result to adjusted values (percent and uncertainty)
				quantResults.set(element, newPercent, newUncertainty);
				if(Math.abs(oldPercent - newPercent) > 0.0001f) {
					LOGGER.info("adjusting chem with user factor: {} {}% ==> {}%", element.symbol, oldPercent, newPercent);
				}
			}
		}
	}
}
