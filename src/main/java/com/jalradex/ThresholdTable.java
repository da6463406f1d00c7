/*
 * Keeps detection settings (critical value, threshold, chemical offset and slope, user factor and
 * offset) per calibration base, atomic number and beam in one nine-column ArrayTable, and finds
 * rows with a shared multi-key binary search. The overloads that take a plain string split a
 * trailing "_N" off the base name, turn N into a one-based beam and forward to the overloads that
 * take the beam directly. Setters update the matching row or insert a new one at the search's
 * insertion point, filling the other columns with the DEFAULT_ constants. Key-based getters fall
 * back to defaults when no row matches, and trim drops rows that hold only defaults, so an absent
 * row and an all-default row read the same. Lookups rely on rows staying ordered by base, then
 * atomic number, then beam.
 */
package com.jalradex;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;

public class ThresholdTable {
	/**
	 * Defaults written into the columns a setter does not supply and returned by getters when no
	 * row matches; trim compares rows against these same values, so changing one changes which
	 * rows count as empty.
	 */
	public static final double DEFAULT_NSIGMA = 3.0;
	/**
	 * Returned by getDetectNSigma instead of DEFAULT_NSIGMA only when RoHS mode is on, the element
	 * is Cr, Cd, Hg or Pb, and no row matches.
	 */
	public static final double DEFAULT_ROHS_NSIGMA = 0.0;
	public static final double DEFAULT_DETECT_THRESHOLD = 0;
	public static final double DEFAULT_CHEMOFFSET = 0;
	public static final double DEFAULT_CHEMSLOPE = 1;
	public static final double DEFAULT_USEROFFSET = 0;
	public static final double DEFAULT_USERFACTOR = 1;

	/**
	 * Column indexes of mTable; they must agree with the type order given in the constructor and
	 * with the argument order of every insertAt call.
	 */
	public static final int COLUMN_CALIBRATION_BASE = 0;
	public static final int COLUMN_ELEMENT = 1;
	/**
	 * Beam is stored one-based; the string-key overloads, getCalibrationBases and
	 * getElementsForBase take a zero-based beam and add 1, and getBeamsForBase subtracts 1 on the
	 * way out.
	 */
	public static final int COLUMN_BEAM = 2;
	public static final int COLUMN_NSIGMA = 3;
	public static final int COLUMN_THRESHOLD = 4;
	public static final int COLUMN_CHEMADJUST_OFFSET = 5;
	public static final int COLUMN_CHEMADJUST_SLOPE = 6;
	public static final int COLUMN_USERFACTOR = 7;
	public static final int COLUMN_USEROFFSET = 8;
	
	/**
	 * Flag and message are set together only through setIsTableCorrupted; nothing in this class
	 * reads the flag, so lookups behave the same on a table marked corrupted.
	 */
	private boolean mIsTableCorrupted;
	private String mTableCorruptedMessage;
	
	/**
	 * Orders by base, then by element symbol instead of atomic number; atomic numbers with no
	 * element compare equal on that step. After sortTable with this comparator, the binary
	 * searches, which expect atomic-number order, can miss rows until the table is sorted back.
	 */
	public static ArrayTable.RowComparator ELEMENT_SYMBOL_COMPARATOR = new ArrayTable.ChainedRowComparator(
				new ArrayTable.StringRowComparator(COLUMN_CALIBRATION_BASE),
				(table, rowA, rowB) -> {
						int rowAInt = table.getInt(rowA, COLUMN_ELEMENT);
						int rowBInt = table.getInt(rowB, COLUMN_ELEMENT);
						AtomicElement elementA = AtomicElement.getElementByAtomicNum(rowAInt);
						AtomicElement elementB = AtomicElement.getElementByAtomicNum(rowBInt);
						// element isn't on periodic table, just keep order same when sorting.
						if (elementA != null & elementB != null) {
							return AtomicElement.ATOMIC_SYMBOL_COMPARATOR.compare(elementA,elementB);
						}
						return 0;
					 });
	
	/**
	 * Used only by the constructor; it orders by base then atomic number and leaves beam out.
	 */
	private static ArrayTable.RowComparator COMPARATOR = new ArrayTable.ChainedRowComparator(
				new ArrayTable.StringRowComparator(COLUMN_CALIBRATION_BASE),
				new ArrayTable.AscIntRowComparator(COLUMN_ELEMENT)
				);
	/**
	 * Shared by every instance, so each caller sets all three keys and searches inside
	 * synchronized(BINARY_SEARCH); without the lock another thread could replace a key between
	 * setKey and search. Keys are base string, atomic number and one-based beam.
	 */
	private static ArrayTable.MultikeyBinarySearch BINARY_SEARCH = new ArrayTable.MultikeyBinarySearch.Builder()
			.addObj(COLUMN_CALIBRATION_BASE, new ArrayTable.StringRowComparator(COLUMN_CALIBRATION_BASE).getComparator())
			.addIntAsc(COLUMN_ELEMENT)
			.addIntAsc(COLUMN_BEAM)
			.build();
	/**
	 * Matches on base alone, so it can land on any row of that base; the callers then walk both
	 * ways from it.
	 */
	private static ArrayTable.MultikeyBinarySearch BINARY_SEARCH_COMPARATOR_FOR_BASE = new ArrayTable.MultikeyBinarySearch.Builder()
			.addObj(COLUMN_CALIBRATION_BASE, new ArrayTable.StringRowComparator(COLUMN_CALIBRATION_BASE).getComparator())
			.build();
	
	
	private ArrayTable mTable;

	public ThresholdTable() {
		// Types in COLUMN_ order: base string, atomic number, one-based beam, then six doubles.
		mTable = ArrayTable.createWithColumnTypes(String.class, int.class, int.class, double.class, double.class, double.class, double.class, double.class, double.class);
		mTable.sort(ThresholdTable.COMPARATOR);
	}

	public void sortTable(ArrayTable.RowComparator comparator) {
		mTable.sort(comparator);
	}
	
	public ArrayTable getTable() {
		return mTable;
	}
	
	public ArrayTable getCopyOfTable() {
		ArrayTable retrieval = ArrayTable.createWithColumnTypes(mTable.rows(), int.class, float.class, float.class);
		retrieval.copy(mTable);
		return retrieval;
	}
	
	/**
	 * "base_N" maps to that base with stored beam N+1: "abc_0" gives ("abc", 1), and a string
	 * without '_' gives beam 1. The split is at the last '_', so "a_b_0" gives ("a_b", 1). A
	 * non-numeric suffix throws NumberFormatException.
	 */
	public int search(String model, AtomicElement element) {
		String modelBeamArr[] = model.split("_(?=[^_]*$)");
		if (modelBeamArr.length > 1) {
			int beam = Integer.parseInt(modelBeamArr[1])+1; // +1 because searching assumes 1 based beam number
			String modelParse = modelBeamArr[0];
			return search(modelParse, element, beam);
		} 
		return search(model, element, 1); // 1 is default beam number
	}
	
	public int search(String model, AtomicElement element, int beam) {
		// A null model or element throws IllegalArgumentException here, whereas getDetectThreshold
		// and getDetectNSigma return a default instead.
		Preconditions.checkArgument(model !=null && element!=null);
		
		int index;
		synchronized(BINARY_SEARCH) {
			BINARY_SEARCH.setKey(0, model);
			BINARY_SEARCH.setKey(1, element.atomicNumber);
			BINARY_SEARCH.setKey(2,  beam);
			// A non-negative result is the row index; the setters treat a negative result as an
			// encoded insertion point and recover it with -1 - index, so -3 means insert at row 2.
			index = BINARY_SEARCH.search(mTable);
		}
		return index;
	}
	
	public String getTableCorruptedMsg() {
		return mTableCorruptedMessage;
	}
	
	public void setIsTableCorrupted(boolean isCorrupted, String errorMessage) {
		mIsTableCorrupted = isCorrupted;
		mTableCorruptedMessage = errorMessage;
	}

	public boolean isTableCorrupted() {
		return mIsTableCorrupted;
	}
	
	public double getDetectThreshold(String model, AtomicElement element) {
		// Same last-underscore split as search: "base_2" reads as beam 3, and a name without '_'
		// uses beam 1.
		String modelBeamArr[] = model.split("_(?=[^_]*$)");
		if (modelBeamArr.length > 1) {
			int beam = Integer.parseInt(modelBeamArr[1])+1; // +1 because searching assumes 1 based beam number
			String modelParse = modelBeamArr[0];
			return getDetectThreshold(modelParse, element, beam);
		} 
		return getDetectThreshold(model, element, 1); // 1 is default beam number
	}
	
	public double getDetectThreshold(String model, AtomicElement element, int beam) {
		// Null inputs return 0 instead of throwing.
		if (model == null || element == null) {
			return 0;
		}

		synchronized(BINARY_SEARCH) {
			BINARY_SEARCH.setKey(0, model);
			BINARY_SEARCH.setKey(1, element.atomicNumber);
			BINARY_SEARCH.setKey(2, beam);

			int index = BINARY_SEARCH.search(mTable);
			if (index >= 0) {
				return mTable.getDouble(index, COLUMN_THRESHOLD);
			}
			// 0 is also DEFAULT_DETECT_THRESHOLD, so a caller cannot tell a missing row from a
			// stored zero threshold.
			return 0;
		}
	}

	/**
	 * Reads by raw row position with no key check; the index only means something against the
	 * current order of mTable.
	 */
	public double getDetectThreshold(int row) {
		return mTable.getDouble(row, COLUMN_THRESHOLD);
	}
	
	public void setDetectThreshold(String model, AtomicElement element, double percent) {
		String modelBeamArr[] = model.split("_(?=[^_]*$)");
		if (modelBeamArr.length > 1) {
			int beam = Integer.parseInt(modelBeamArr[1])+1; // +1 because searching assumes 1 based beam number
			String modelParse = modelBeamArr[0];
			setDetectThreshold(modelParse, element, percent, beam);
			return;
		} 
		setDetectThreshold(model, element, percent, 1); // 1 is default beam number
	}
	
	
	public void setDetectThreshold(String model, AtomicElement element, double percent, int beam) {
		Preconditions.checkArgument(model != null && element != null);
		// A negative percent throws before any lookup, so no row is created.
		Preconditions.checkArgument(percent >= 0);

		synchronized(BINARY_SEARCH) {
			BINARY_SEARCH.setKey(0, model);
			BINARY_SEARCH.setKey(1, element.atomicNumber);
			BINARY_SEARCH.setKey(2, beam);

			int index = BINARY_SEARCH.search(mTable);
			if (index >= 0) {
				mTable.setDouble(index, COLUMN_THRESHOLD, percent);
			} else {
				// The other columns get defaults in column order; inserting at -1 - index keeps
				// the key order later searches depend on.
				mTable.insertAt(-1 - index, model, element.atomicNumber, beam, DEFAULT_NSIGMA, percent, DEFAULT_CHEMOFFSET, DEFAULT_CHEMSLOPE, DEFAULT_USERFACTOR, DEFAULT_USEROFFSET);
			}
		}
	}
	
	public double getDetectNSigma(boolean isRohsMode, String model, AtomicElement element, int beam) {
		if (model == null || element == null) {
			return DEFAULT_NSIGMA;
		}

		// RoHS mode changes only the fallback: a stored row's NSIGMA is returned in either mode.
		boolean isRohsElement = false;
		if (isRohsMode) {
			String elS = element.symbol;
			if (elS.contentEquals("Cr") || elS.contentEquals("Cd") || elS.contentEquals("Hg") || elS.contentEquals("Pb")) {
				isRohsElement = true;
			}
		}
		
		synchronized(BINARY_SEARCH) {
			BINARY_SEARCH.setKey(0, model);
			BINARY_SEARCH.setKey(1, element.atomicNumber);
			BINARY_SEARCH.setKey(2, beam);

			int index = BINARY_SEARCH.search(mTable);
			if (index >= 0) {
				return mTable.getDouble(index, COLUMN_NSIGMA);
			}
			return isRohsElement ? DEFAULT_ROHS_NSIGMA : DEFAULT_NSIGMA;
		}
	}

	public double getDetectNSigma(int row) {
		return mTable.getDouble(row, COLUMN_NSIGMA);
	}
	
	/**
	 * Writes COLUMN_NSIGMA, the same column getDetectNSigma reads.
	 */
	public void setCriticalValue(String model, AtomicElement element, double criticalValue) {
		String modelBeamArr[] = model.split("_(?=[^_]*$)");
		if (modelBeamArr.length > 1) {
			int beam = Integer.parseInt(modelBeamArr[1])+1; // +1 because searching assumes 1 based beam number
			String modelParse = modelBeamArr[0];
			setCriticalValue(modelParse, element, criticalValue, beam);
			return;
		} 
		setCriticalValue(model, element, criticalValue, 1); // 1 is default beam number
	}
	
	
	public void setCriticalValue(String model, AtomicElement element, double criticalValue, int beam) {	
		Preconditions.checkArgument(model != null && element != null);

		synchronized(BINARY_SEARCH) {
			BINARY_SEARCH.setKey(0, model);
			BINARY_SEARCH.setKey(1, element.atomicNumber);
			BINARY_SEARCH.setKey(2, beam);

			int index = BINARY_SEARCH.search(mTable);
			if (index >= 0) {
				mTable.setDouble(index, COLUMN_NSIGMA, criticalValue);
			} else {
				// A new row gets criticalValue as its NSIGMA and DEFAULT_DETECT_THRESHOLD as its
				// threshold.
				mTable.insertAt(-1 - index, model, element.atomicNumber, beam, criticalValue, DEFAULT_DETECT_THRESHOLD, DEFAULT_CHEMOFFSET, DEFAULT_CHEMSLOPE, DEFAULT_USERFACTOR, DEFAULT_USEROFFSET);
			}
		}
	}
	
	public void setChemAdjust(String model, AtomicElement element, double offset, double slope) {
		String modelBeamArr[] = model.split("_(?=[^_]*$)");
		if (modelBeamArr.length > 1) {
			int beam = Integer.parseInt(modelBeamArr[1])+1; // +1 because searching assumes 1 based beam number
			String modelParse = modelBeamArr[0];
			setChemAdjust(modelParse, element, offset, slope, beam);
			return;
		} 
		setChemAdjust(model, element, offset, slope, 1); // 1 is default beam number
	}
	
	/**
	 * Offset and slope are always written together; a missing row is created with both and
	 * defaults elsewhere.
	 */
	public void setChemAdjust(String model, AtomicElement element, double offset, double slope, int beam) {	
		Preconditions.checkArgument(model !=null && element!=null);
		
		synchronized(BINARY_SEARCH) {
			BINARY_SEARCH.setKey(0, model);
			BINARY_SEARCH.setKey(1, element.atomicNumber);
			BINARY_SEARCH.setKey(2, beam);
			
			int index = BINARY_SEARCH.search(mTable);
			if (index >= 0) {
				mTable.setDouble(index, COLUMN_CHEMADJUST_OFFSET, offset);
				mTable.setDouble(index, COLUMN_CHEMADJUST_SLOPE, slope);
			} else {
				mTable.insertAt(-1 - index, model, element.atomicNumber, beam, DEFAULT_NSIGMA, DEFAULT_DETECT_THRESHOLD, offset, slope, DEFAULT_USERFACTOR, DEFAULT_USEROFFSET);
			}
		}
	}
	
	/**
	 * Touches only user factor and offset; chemical offset and slope keep their stored values, or
	 * defaults on insert. There is no string-key overload, so beam must already be one-based.
	 */
	public void setChemAdjustUserFactorAndOffset(String model, AtomicElement element, double userFactor, double userOffset, int beam) {		
		Preconditions.checkArgument(model !=null && element!=null);
		
		synchronized(BINARY_SEARCH) {
			BINARY_SEARCH.setKey(0, model);
			BINARY_SEARCH.setKey(1, element.atomicNumber);
			BINARY_SEARCH.setKey(2, beam);
			
			int index = BINARY_SEARCH.search(mTable);
			if (index >= 0) {
				mTable.setDouble(index, COLUMN_USEROFFSET, userOffset);
				mTable.setDouble(index, COLUMN_USERFACTOR, userFactor);
			} else {
				mTable.insertAt(-1 - index, model, element.atomicNumber, beam, DEFAULT_NSIGMA, DEFAULT_DETECT_THRESHOLD, DEFAULT_CHEMOFFSET, DEFAULT_CHEMSLOPE, userFactor, userOffset);
			}
		}
	}
	
	/**
	 * Like the five-argument overload but also sets chemical offset and slope in the same lookup.
	 */
	public void setChemAdjustUserFactorAndOffset(String model, AtomicElement element, double offset, double slope, double userFactor, double userOffset, int beam) {	
		Preconditions.checkArgument(model !=null && element!=null);
		
		synchronized(BINARY_SEARCH) {
			BINARY_SEARCH.setKey(0, model);
			BINARY_SEARCH.setKey(1, element.atomicNumber);
			BINARY_SEARCH.setKey(2, beam);
			
			int index = BINARY_SEARCH.search(mTable);
			if (index >= 0) {
				mTable.setDouble(index, COLUMN_CHEMADJUST_OFFSET, offset);
				mTable.setDouble(index, COLUMN_CHEMADJUST_SLOPE, slope);
				mTable.setDouble(index, COLUMN_USEROFFSET, userOffset);
				mTable.setDouble(index, COLUMN_USERFACTOR, userFactor);
			} else {
				mTable.insertAt(-1 - index, model, element.atomicNumber, beam, DEFAULT_NSIGMA, DEFAULT_DETECT_THRESHOLD,  offset, slope, userFactor, userOffset);
			}
		}
	}
	
	/**
	 * Only the user factor changes; a new row gets DEFAULT_USEROFFSET.
	 */
	public void setChemAdjustUserFactorOnly( String model, AtomicElement element, double userFactor, int beam) {	
		Preconditions.checkArgument(model !=null && element!=null);
		
		synchronized(BINARY_SEARCH) {
			BINARY_SEARCH.setKey(0, model);
			BINARY_SEARCH.setKey(1, element.atomicNumber);
			BINARY_SEARCH.setKey(2, beam);
			
			int index = BINARY_SEARCH.search(mTable);
			if (index >= 0) {
				mTable.setDouble(index, COLUMN_USERFACTOR, userFactor);
			} else {
				mTable.insertAt(-1 - index, model, element.atomicNumber, beam, DEFAULT_NSIGMA, DEFAULT_DETECT_THRESHOLD, DEFAULT_CHEMOFFSET, DEFAULT_CHEMSLOPE, userFactor, DEFAULT_USEROFFSET);
			}
		}
	}
	
	/**
	 * Only the user offset changes; a new row gets DEFAULT_USERFACTOR.
	 */
	public void setChemAdjustUserOffsetOnly(String model, AtomicElement element, double userOffset, int beam) {	
		Preconditions.checkArgument(model !=null && element!=null);
		
		synchronized(BINARY_SEARCH) {
			BINARY_SEARCH.setKey(0, model);
			BINARY_SEARCH.setKey(1, element.atomicNumber);
			BINARY_SEARCH.setKey(2, beam);
			
			int index = BINARY_SEARCH.search(mTable);
			if (index >= 0) {
				mTable.setDouble(index, COLUMN_USEROFFSET, userOffset);
			} else {
				mTable.insertAt(-1 - index, model, element.atomicNumber, beam, DEFAULT_NSIGMA, DEFAULT_DETECT_THRESHOLD, DEFAULT_CHEMOFFSET, DEFAULT_CHEMSLOPE, DEFAULT_USERFACTOR, userOffset);
			}
		}
	}
	
	/**
	 * Linear scan instead of binary search, matching base exactly, atomic number, and stored beam
	 * minus one, so beam here is zero-based. Only the first match is deleted; no match leaves the
	 * table as it was.
	 */
	public void deleteRowForBeamElement(String calibrationBase, AtomicElement element, int beam) {
		final int BEAM_COLUMN_INDEX_CORRECTION = 1;
		if (mTable != null) {
			for (int i = 0; i < mTable.rows(); i++) {
				Object baseObj = mTable.getObject(i, COLUMN_CALIBRATION_BASE);
				if(baseObj != null) {
					String baseString = baseObj.toString();
					int elementAtomicNum = mTable.getInt(i, COLUMN_ELEMENT);
					int beamNum = mTable.getInt(i, COLUMN_BEAM)-BEAM_COLUMN_INDEX_CORRECTION;
					if (baseString.equals(calibrationBase) && elementAtomicNum == element.atomicNumber && beamNum == beam) {
						mTable.deleteRow(i);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * The parameter order puts chemSlope before chemOffset, and userSlope goes into
	 * COLUMN_USERFACTOR. The row is handed to addRow instead of being placed by binary search, so
	 * later lookups depend on the resulting order. A null base adds nothing.
	 */
	public void addRow(String calibrationBase, int element, int beamIndex, double nSigma, double percentThreshold, double chemSlope, double chemOffset, double userSlope, double userOffset) {
		if (calibrationBase != null) {
			Object row[] = new Object[9];
			row[COLUMN_CALIBRATION_BASE] = calibrationBase;
			row[COLUMN_ELEMENT] = element;
			row[COLUMN_BEAM] = beamIndex;
			row[COLUMN_NSIGMA] = nSigma;
			row[COLUMN_THRESHOLD] = percentThreshold;
			row[COLUMN_CHEMADJUST_OFFSET] = chemOffset;
			row[COLUMN_CHEMADJUST_SLOPE] = chemSlope;
			row[COLUMN_USERFACTOR] = userSlope;
			row[COLUMN_USEROFFSET] = userOffset;
			mTable.addRow(row);
		}
	}

	/**
	 * Returns 1 when no row matches.
	 */
	public double getUserFactor(String model, AtomicElement element, int beam) {	
		Preconditions.checkArgument(model != null && element != null);
		
		synchronized(BINARY_SEARCH) {
			BINARY_SEARCH.setKey(0, model);
			BINARY_SEARCH.setKey(1, element.atomicNumber);
			BINARY_SEARCH.setKey(2, beam);

			int index = BINARY_SEARCH.search(mTable);
			if (index >= 0) {
				return mTable.getDouble(index, COLUMN_USERFACTOR);
			}
			return DEFAULT_USERFACTOR;
		}
	}
	
	public double getUserOffset(String model, AtomicElement element, int beam) {	
		Preconditions.checkArgument(model != null && element != null);
		
		synchronized(BINARY_SEARCH) {
			BINARY_SEARCH.setKey(0, model);
			BINARY_SEARCH.setKey(1, element.atomicNumber);
			BINARY_SEARCH.setKey(2, beam);

			int index = BINARY_SEARCH.search(mTable);
			if (index >= 0) {
				return mTable.getDouble(index, COLUMN_USEROFFSET);
			}
			return DEFAULT_USEROFFSET;
		}
	}
	
	public double getChemOffset(String model, AtomicElement element, int beam) {	
		Preconditions.checkArgument(model != null && element != null);
		
		synchronized(BINARY_SEARCH) {
			BINARY_SEARCH.setKey(0, model);
			BINARY_SEARCH.setKey(1, element.atomicNumber);
			BINARY_SEARCH.setKey(2, beam);

			int index = BINARY_SEARCH.search(mTable);
			if (index >= 0) {
				return mTable.getDouble(index, COLUMN_CHEMADJUST_OFFSET);
			}
			return DEFAULT_CHEMOFFSET;
		}
	}
	
	/**
	 * Walks from index toward bound when forward, or down to 0 when backward (bound unused then),
	 * stopping at the first row whose base contains base as a substring, whose stored beam equals
	 * beam, and whose slope is not exactly 1.0. It does not stop when the base changes, so it may
	 * run to the table ends. Returns true if no such row was met.
	 */
	private boolean searchBase(String base, int beam, int index, int bound, boolean forwardDirection) {
		boolean retValue = true;
		while (retValue && (forwardDirection ? (index < bound) : (index >= 0))) {
			Object result = mTable.getObject(index, COLUMN_CALIBRATION_BASE);
			int beamInt = mTable.getInt(index, COLUMN_BEAM);
			if ((result instanceof String) && ((String) result).contains(base) &&  (beamInt == beam)) {
				retValue = (mTable.getDouble(index, COLUMN_CHEMADJUST_SLOPE) == 1.0);
			}
			index = forwardDirection ? index + 1 : index - 1;
		} 
		return retValue;
	}

	public boolean haveDefaultChemSlopeValues(String base) {
		// Beam 1 is compared with the stored one-based beam directly, so this checks the first
		// beam.
		return haveDefaultChemSlopeValues(base, 1);
	}

    public boolean haveDefaultChemSlopeValues(String base, int beam) {
        Preconditions.checkArgument(base != null);

        int index;
        synchronized(BINARY_SEARCH_COMPARATOR_FOR_BASE) {
            BINARY_SEARCH_COMPARATOR_FOR_BASE.setKey(0, base);
            index = BINARY_SEARCH_COMPARATOR_FOR_BASE.search(mTable);
        }
        // False when the base has no row; otherwise the backward walk covers index and below and
        // the forward walk index+1 and above, so each row is checked once. Example: two "abc" rows
        // on beam 1 with slopes 1.0 and 1.2 give false.
        return (index >= 0) && searchBase(base, beam, index, 0, false) && searchBase(base, beam, index + 1, mTable.rows(), true);

    }
	
	public double getChemSlope(String model, AtomicElement element, int beam) {	
		Preconditions.checkArgument(model != null && element != null);
		
		synchronized(BINARY_SEARCH) {
			BINARY_SEARCH.setKey(0, model);
			BINARY_SEARCH.setKey(1, element.atomicNumber);
			BINARY_SEARCH.setKey(2, beam);

			int index = BINARY_SEARCH.search(mTable);
			if (index >= 0) {
				return mTable.getDouble(index, COLUMN_CHEMADJUST_SLOPE);
			}
			return DEFAULT_CHEMSLOPE;
		}
	}
	
	/**
	 * Compares each row's six value columns against the defaults with exact ==, so a value like
	 * 1.0000001 keeps its row.
	 */
	public void trim() {
		int i = 0;
		while (i < mTable.rows()) {
			double chemAdjSlope = mTable.getDouble(i, COLUMN_CHEMADJUST_SLOPE);
			double chemAdjOffset = mTable.getDouble(i, COLUMN_CHEMADJUST_OFFSET);
			double detectThreshold = mTable.getDouble(i, COLUMN_THRESHOLD);
			double criticalValue = mTable.getDouble(i, COLUMN_NSIGMA);
			double userFactor = mTable.getDouble(i, COLUMN_USERFACTOR);
			double userOffset = mTable.getDouble(i, COLUMN_USEROFFSET);

			// rows holding only default values carry no information
			if (chemAdjSlope==DEFAULT_CHEMSLOPE && chemAdjOffset==DEFAULT_CHEMOFFSET && detectThreshold == DEFAULT_DETECT_THRESHOLD && criticalValue==DEFAULT_NSIGMA && userFactor == DEFAULT_USERFACTOR && userOffset == DEFAULT_USEROFFSET) {
				// i is not advanced after a delete, so the row that now sits at i is checked next.
				mTable.deleteRow(i);
			} else {
				i++;
			}
		}
	}
	
	/**
	 * beam is zero-based: beam 0 matches stored beam 1. The HashSet drops duplicates, so the list
	 * has no set order.
	 */
	public ArrayList<String> getCalibrationBases(int beam) {
		HashSet<String> basesSet = new HashSet<String>();
		for(int index = 0; index < mTable.rows(); index++) {
			int actualBeam = mTable.getInt(index, COLUMN_BEAM);
			if(actualBeam == beam + 1) {
				String base = mTable.getObject(index, COLUMN_CALIBRATION_BASE).toString();
				basesSet.add(base);
			}
		}
		return new ArrayList<String>(basesSet);
	}
	
	public boolean isBaseIncluded(String thisBase, int beam) {
		ArrayList<String> bases = getCalibrationBases(beam);
		for (String base: bases) {
			// Case-insensitive, unlike the binary search lookups, which use the base comparator.
			if (thisBase.equalsIgnoreCase(base)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * beam here is the stored one-based value. The walk stops at the first row whose base differs
	 * ignoring case, so it relies on rows of one base being contiguous.
	 */
	private void getElements(String base, int beam, int index, int bound, boolean forwardDirection, ArrayList<AtomicElement> elements) {
		while (forwardDirection ? (index < bound) :   (index >= 0)) {
			String actualBase = mTable.getObject(index, COLUMN_CALIBRATION_BASE).toString();
			if(!actualBase.equalsIgnoreCase(base)) {
				break;
			}
			int actualBeam = mTable.getInt(index, COLUMN_BEAM);
			if(beam == actualBeam) {
				int elementNumber = mTable.getInt(index, COLUMN_ELEMENT);
				AtomicElement element = AtomicElement.getElementByAtomicNum(elementNumber);
				if(element != null) {
					elements.add(element);
				}
			}
			index = forwardDirection ? index + 1 : index - 1;
		}
	}
	
	public ArrayList<AtomicElement> getElementsForBase(String base, int beam) {
		Preconditions.checkArgument(base != null);
		
		ArrayList<AtomicElement> elementsList = new ArrayList<AtomicElement>();
		int index = -1;
		synchronized(BINARY_SEARCH_COMPARATOR_FOR_BASE) {
			BINARY_SEARCH_COMPARATOR_FOR_BASE.setKey(0, base);
			index = BINARY_SEARCH_COMPARATOR_FOR_BASE.search(mTable);
		}
		if(index >= 0) {
			// Backward from index inclusive, then forward from index+1; elements found going back
			// come first, in reverse table order.
			getElements(base, beam + 1, index, 0, false, elementsList);
			getElements(base, beam + 1, index + 1, mTable.rows(), true, elementsList);
		}
		
		return elementsList;
	}
	
	/**
	 * Collects beam numbers, not elements, converted to zero-based.
	 */
	private void getBeams(String base, int index, int bound, boolean forwardDirection, HashSet<Integer> elements) {
		while (forwardDirection ? (index < bound) :   (index >= 0)) {
			String actualBase = mTable.getObject(index, COLUMN_CALIBRATION_BASE).toString();
			if(!actualBase.equalsIgnoreCase(base)) {
				break;
			}			
			elements.add(mTable.getInt(index, COLUMN_BEAM) - 1);
			index = forwardDirection ? index + 1 : index - 1;
		}
	}
	
	/**
	 * Distinct zero-based beams; an empty list when the base has no row.
	 */
	public ArrayList<Integer> getBeamsForBase(String base) {
		Preconditions.checkArgument(base != null);
		
		HashSet<Integer> beamsSet = new HashSet<Integer>();
		int index = -1;
		synchronized(BINARY_SEARCH_COMPARATOR_FOR_BASE) {
			BINARY_SEARCH_COMPARATOR_FOR_BASE.setKey(0, base);
			index = BINARY_SEARCH_COMPARATOR_FOR_BASE.search(mTable);
		}
		if(index >= 0) {
			getBeams(base, index, 0, false, beamsSet);
			getBeams(base, index + 1, mTable.rows(), true, beamsSet);
		}
		
		return new ArrayList<Integer>(beamsSet);
	}
}
