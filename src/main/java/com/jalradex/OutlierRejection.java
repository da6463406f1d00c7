package com.jalradex;

import com.google.common.math.DoubleMath;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.IChemInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OutlierRejection {

    /**
     * Performs median outlier rejection
     * @param results The collection of test data
     * @param rejectedResults This list will be populated with all test data that was rejected from the original collection
     * @param deviationMultipliers A map from atomic number to a deviation multiplier (ex. 2, 3, etc.) use low multipliers for more aggressive rejection
     */
	public static void medianMethod(Collection<? extends IAnalysisResult> results, Collection<IAnalysisResult> rejectedResults, Map<Integer, Double> deviationMultipliers) {
		if (results != null && !results.isEmpty() && deviationMultipliers != null && !deviationMultipliers.isEmpty()) {
			List<ChemObject> chemObjects = new ArrayList<>();
			Set<ChemObject> rejectedTests = new HashSet<>();

			// Remove all results that do not have the necessary chemistry data
			Iterator<? extends IAnalysisResult> resultIterator = results.iterator();
			while (resultIterator.hasNext()) {
				IAnalysisResult result = resultIterator.next();
				List<IChemInfo> resultChemistry = result.getChemistry();
				if (resultChemistry == null || resultChemistry.stream().filter(iChemInfo -> deviationMultipliers.containsKey(iChemInfo.getAtomicNumber()) && !FlagUtil.isFlagSet(iChemInfo.getType(), 8)).count() < deviationMultipliers.size()) {
					rejectedResults.add(result);
					resultIterator.remove();
				}
			}

			for (IAnalysisResult result : results) {
				ChemObject chemObject = new ChemObject(result.getTestId(), result.getDate());
				for (IChemInfo info : result.getChemistry()) {
					if (deviationMultipliers.containsKey(info.getAtomicNumber())) {
					    chemObject.addChemValue(info.getAtomicNumber(), info.getPercent());
					}
				}
				chemObjects.add(chemObject);
			}

			for (Integer element : deviationMultipliers.keySet()) {
				rejectedTests.addAll(medianMethod(chemObjects, element, deviationMultipliers.get(element)));
			}

			if (!rejectedTests.isEmpty()) {
				Iterator<? extends IAnalysisResult> resItr = results.iterator();
				while (resItr.hasNext()) {
					IAnalysisResult result = resItr.next();
					for (ChemObject rejectedTest : rejectedTests) {
						if (rejectedTest.mResultDate == result.getDate() && rejectedTest.mResultId == result.getTestId()) {
							rejectedResults.add(result);
							resItr.remove();
							break;
						}
					}
				}
			}
		}
	}

	//Reusable Outlier Rejection Method
    private static Set<ChemObject> medianMethod(List<ChemObject> dataSet, Integer atomicNumber, double deviationMultiplier) {
        Set<ChemObject> outliers = new HashSet<>();

        if (dataSet != null && dataSet.size() > 1) {
            Collections.sort(dataSet, Comparator.comparingDouble(value -> value.getChemValue(atomicNumber)));

            double midPoint = (double) dataSet.size() / 2;
            boolean isEven = dataSet.size() % 2 == 0;

            // Find the median based off the atomicNumber
            double median;
            if (isEven) {
                int firstPoint = (int) Math.floor(midPoint) - 1;
                int secondPoint = (int) Math.ceil(midPoint);
                median = (dataSet.get(firstPoint).getChemValue(atomicNumber) + dataSet.get(secondPoint).getChemValue(atomicNumber)) / 2;
            }
            else {
                median = dataSet.get((int)midPoint).getChemValue(atomicNumber);
            }

            // Create a new sorted list based on the deviation of each data point
            // Sort the deviations and find their median
            List<Double> medianDeviations = new ArrayList<>();
            for (ChemObject data : dataSet) {
                medianDeviations.add(Math.abs(data.getChemValue(atomicNumber) - median));
            }
            Collections.sort(medianDeviations, Double::compare);

            double medianDeviation;
            if (isEven) {
                int firstPoint = (int) Math.floor(midPoint) - 1;
                int secondPoint = (int) Math.ceil(midPoint);
                medianDeviation = (medianDeviations.get(firstPoint) + medianDeviations.get(secondPoint)) / 2;
            }
            else {
                medianDeviation = medianDeviations.get((int) midPoint);
            }

            // Run the deviation check and remove data Objects from collection
            Iterator<ChemObject> chemObjectIterator = dataSet.listIterator();
            while (chemObjectIterator.hasNext()) {
                ChemObject value = chemObjectIterator.next();

                double mediationDevForElement = medianDeviation * deviationMultiplier;
                double dataPoint = Math.abs(value.getChemValue(atomicNumber) - median);
                if (DoubleMath.fuzzyCompare(dataPoint, mediationDevForElement, Math.ulp(1.0)) > 0) {
                	outliers.add(value);
                    chemObjectIterator.remove();
                }
            }
        }
        return outliers;
    }

    /**
	 * - Helper data object holding a result's id, date and chemistry values.
	 * - I am using this to make the calculation logic
	 * 		cleaner and easier to understand.
	 */
	private static class ChemObject {
		private final int mResultId;
		private final long mResultDate;
		private final Map<Integer, Double> mChemValues;

		public ChemObject(int resultId, long resultDate) {
			mResultId = resultId;
			mResultDate = resultDate;
			mChemValues = new HashMap<>();
		}

		public void addChemValue(int atomicNumber, double chemValue) {
			mChemValues.put(atomicNumber, chemValue);
		}

		public boolean containsAllElements(Set<Integer> atomicElements) {
			return mChemValues.keySet().containsAll(atomicElements);
		}

		public double getChemValue(int atomicNumber) {
			return mChemValues.get(atomicNumber);
		}

		@Override
		public int hashCode() {
			return String.valueOf(mResultId + mResultDate).hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ChemObject && ((ChemObject) obj).mResultDate == this.mResultDate && ((ChemObject) obj).mResultId == this.mResultId;
		}
	}
}
