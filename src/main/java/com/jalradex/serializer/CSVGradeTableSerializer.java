/*
 * Reads a grade table from CSV and hands each data row to a CreateGradeCallback as one grade;
 * writing is left to subclasses through save. read first matches header cells to the fixed columns
 * and to per-element min, max and MW columns. It then turns every data row into an ArrayTable of
 * atomic number, minimum, maximum and weight, plus beams, autostop, an enabled flag and optional
 * metadata. When read is asked to store the index mapping, the raw rows stay in the instance, and
 * the column indexes are kept in any case, so the getters can report them after the call.
 */
package com.jalradex.serializer;

import com.google.common.base.Stopwatch;
import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.ngdata.model.IGradeLibrary;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CSVGradeTableSerializer {
	private static final Logger LOGGER = LoggerFactory.getLogger(CSVGradeTableSerializer.class);

	public static final String NAME_COLUMN_HEADER = "name", BASE_COLUMN_HEADER = "base", REFERENCE_COLUMN_HEADER = "reference", GMM_COLUMN_HEADER = "gmm", COMMENTS_COLUMN_HEADER = "comments";

	
	
	protected static final String MIN_COLUMN_HEADER = "_min";
	protected static final String MAX_COLUMN_HEADER = "_max";
	protected static final String MW_COLUMN_HEADER = "__MW";
	
	public static final String BEAMS_COLUMN_HEADER = "beams",
			AUTOSTOP_COLUMN_HEADER = "autostop",
			ENABLE_COLUMN_HEADER = "enabled";

	/**
	 * Size of the per-element lookup arrays in read, which are indexed by atomic number, so every
	 * symbol used in a header must map below this value.
	 */
	private static final int MAX_NUMBER_ELEMENTS = 128;

	/**
	 * Filled only when read runs with storeIndexMapping: the header row comes first, then each
	 * data row in file order.
	 */
	private final ArrayList<CsvRow> mRowData = new ArrayList<CsvRow>();
	private final Map<String, Integer> mColumnMap = new HashMap<String, Integer>();

	/**
	 * Atomic number to column index, kept for elements that have both a min and a max column.
	 * These maps are filled while data rows are read, so a file with a header and no rows leaves
	 * them empty.
	 */
	private final Map<Integer,Integer> mMinColumns = new HashMap<Integer, Integer>();
	private final Map<Integer,Integer> mMaxColumns = new HashMap<Integer, Integer>();
	private final Map<Integer,Integer> mMWColumns = new HashMap<Integer, Integer>();
	
	

	
	/**
	 * Parses percent strings into double values. Digits and '.' are parsed, other
	 * non-letter characters are skipped, and any letter makes it return defaultValue.
	 *
	 */

	static double parsePercent(String percentString, double defaultValue) {
		// For "12.5%", the digits give integerPart 12, fractionalPart 5 and divisor 10, and the
		// '%' is skipped, so the result is 12.5. A second '.' is ignored, so "1.2.3" gives 1 +
		// 23/100 = 1.23. An empty string gives 0, and "n/a" returns defaultValue.
		double integerPart = 0, fractionalPart = 0, divisor = 1;

		boolean isFractionPart = false;
		for (int idx = 0; idx < percentString.length(); idx++) {
			char character = percentString.charAt(idx);
			if (Character.isDigit(character)) {
				if (isFractionPart) {
					fractionalPart *= 10;
					fractionalPart += Character.digit(percentString.charAt(idx), 10);
					divisor *= 10;
				} else {
					integerPart *= 10;
					integerPart += Character.digit(percentString.charAt(idx), 10);
				}
			} else if (character == '.') {
				isFractionPart = true;
			} else if (Character.isAlphabetic(character)) {
				return defaultValue;
			}
		}

		return integerPart + fractionalPart / divisor;
	}

	/**
	 * The callback interface for creating a data set for a newly generated grade
	 */
	public interface CreateGradeCallback {
		/**
		 * Called once per data row with its element table. The returned int is passed back as the
		 * index of gradeMetaData for that same grade.
		 */
		public int createGrade(String base, String name,
				boolean enable, ArrayTable gradeTable, String beams,
				String autoStop);

		/**
		 * Called right after createGrade, and only when the row has metadata; its keys are the
		 * reference, gmm and comments header constants.
		 */
		public void gradeMetaData(int index, Map<String, String> metaData);
	}
	
	private final CreateGradeCallback mCreateGradeCallback;

	

	public CSVGradeTableSerializer(CreateGradeCallback callback) {
		mCreateGradeCallback = callback;
	}

	public void read(Reader reader) throws IOException {
		read(reader, false);
	}
	
	/**
	 * Besides keeping the raw rows, storeIndexMapping changes how empty max cells are treated:
	 * normally such an element is left out of the grade, but with the flag it is kept with max 0.
	 */
	public void read(Reader reader, boolean storeIndexMapping) throws IOException {
		Stopwatch sw = Stopwatch.createStarted();

		CsvReader csvReader = new CsvReader(reader, 16 * 1024);

		// load first row 
		CsvRow headerRow = csvReader.nextRow();
		// Empty input creates no grades and leaves all maps unchanged.
		if (headerRow == null) {
			return;
		}

		
		if(storeIndexMapping) {
			mRowData.add(headerRow);
		}


		int nameColumn = -1;
		int baseColumn = -1;
		int refColumn = -1;
		int beamsColumn = -1;
		int autoStopColumn = -1;
		int gmmColumn = -1;
		int commentsColumn = -1;
		int enableColumn = -1;
		
		int[] minColIdxs = new int[MAX_NUMBER_ELEMENTS];
		int[] maxColIdxs = new int[MAX_NUMBER_ELEMENTS];
		int[] mwColIdxs = new int[MAX_NUMBER_ELEMENTS];
		Arrays.fill(minColIdxs, -1);
		Arrays.fill(maxColIdxs, -1);
		Arrays.fill(mwColIdxs, -1);
		
		int colIdx = 0;
		// Each cell is matched by case-insensitive substring against the fixed names in this
		// order, and only the first cell matching each name counts, so a header like "basename"
		// becomes the name column. Cells matching none are checked for the element suffixes;
		// "Fe_min", for example, stores its column index in minColIdxs at Fe's atomic number.
		for (String colHeader : headerRow) {
			if (nameColumn == -1 && StringUtils.containsIgnoreCase(colHeader, NAME_COLUMN_HEADER)) {
				nameColumn = colIdx;
				mColumnMap.put(NAME_COLUMN_HEADER, colIdx);
			} else if (baseColumn == -1 && StringUtils.containsIgnoreCase(colHeader, BASE_COLUMN_HEADER)) {
				baseColumn = colIdx;
				mColumnMap.put(BASE_COLUMN_HEADER, colIdx);
			} else if (refColumn == -1 && StringUtils.containsIgnoreCase(colHeader, REFERENCE_COLUMN_HEADER)) {
				refColumn = colIdx;
				mColumnMap.put(REFERENCE_COLUMN_HEADER, colIdx);
			} else if (beamsColumn == -1 && StringUtils.containsIgnoreCase(colHeader, BEAMS_COLUMN_HEADER)) {
				beamsColumn = colIdx;
				mColumnMap.put(BEAMS_COLUMN_HEADER, colIdx);
			} else if (autoStopColumn == -1 && StringUtils.containsIgnoreCase(colHeader, AUTOSTOP_COLUMN_HEADER)) {
				autoStopColumn = colIdx;
				mColumnMap.put(AUTOSTOP_COLUMN_HEADER, colIdx);
			} else if (gmmColumn == -1 && StringUtils.containsIgnoreCase(colHeader, GMM_COLUMN_HEADER)) {
				gmmColumn = colIdx;
				mColumnMap.put(GMM_COLUMN_HEADER, colIdx);
			} else if (commentsColumn == -1 && StringUtils.containsIgnoreCase(colHeader, COMMENTS_COLUMN_HEADER)) {
				commentsColumn = colIdx;
				mColumnMap.put(COMMENTS_COLUMN_HEADER, colIdx);
			} else if (enableColumn == -1 && StringUtils.containsIgnoreCase(colHeader, ENABLE_COLUMN_HEADER)) {
				enableColumn = colIdx;
				mColumnMap.put(ENABLE_COLUMN_HEADER, colIdx);
			} else if (colHeader != null) {
				int index = colHeader.indexOf(MIN_COLUMN_HEADER);
				if (index != -1) {
					int atomicNumber = AtomicElement.getAtomicNumberBySymbol(colHeader.substring(0, index));
					if (atomicNumber == -1) {
						// An unknown symbol before a suffix aborts the whole read before any grade
						// is created.
						throw new RuntimeException(String.format("cannot parse column %d", colIdx));
					}
					minColIdxs[atomicNumber] = colIdx;
				}
				index = colHeader.indexOf(MAX_COLUMN_HEADER);
				if (index != -1) {
					int atomicNumber = AtomicElement.getAtomicNumberBySymbol(colHeader.substring(0, index));
					if (atomicNumber == -1) {
						throw new RuntimeException(String.format("cannot parse column %d", colIdx));
					}
					maxColIdxs[atomicNumber] = colIdx;
				}
				index = colHeader.indexOf(MW_COLUMN_HEADER);
				if (index != -1) {
					int atomicNumber = AtomicElement.getAtomicNumberBySymbol(colHeader.substring(0, index));
					if (atomicNumber == -1) {
						throw new RuntimeException(String.format("cannot parse column %d", colIdx));
					}
					mwColIdxs[atomicNumber] = colIdx;
				}
			}


			colIdx++;
		}

		CsvRow row;
		// Scratch arrays are reused for every row. rowIdx counts the filled entries, and each
		// table copies only that prefix, so values left over from a longer earlier row are never
		// seen.
		int[] atomicNumbers = new int[MAX_NUMBER_ELEMENTS];
		double[] mins = new double[MAX_NUMBER_ELEMENTS];
		double[] maxs = new double[MAX_NUMBER_ELEMENTS];
		double[] weights = new double[MAX_NUMBER_ELEMENTS];

		while ((row = csvReader.nextRow()) != null) {
			String name = row.getColumn(nameColumn);
			String base = row.getColumn(baseColumn);
			
			if(storeIndexMapping) {
				mRowData.add(row);
			}

			try {
				int rowIdx = 0;
				for (int i = 0; i < MAX_NUMBER_ELEMENTS; i++) {
					boolean minExists = minColIdxs[i] >= 0;
					boolean maxExists = maxColIdxs[i] >= 0;
					boolean mwExists = mwColIdxs[i] >= 0;
					// An element with only one of min and max is logged on every data row and left
					// out. An MW column alone never adds an entry.
					boolean validEntry = minExists == maxExists;
					if (validEntry && minExists) {
						mMinColumns.put(i, minColIdxs[i]);
						mMaxColumns.put(i, maxColIdxs[i]);
						String maxStr = row.getColumn(maxColIdxs[i]);
						// Unparseable text is not an error here: letters give 0 for min and max
						// and 1 for the weight, through the parsePercent defaults.
						if (!StringUtils.isEmpty(maxStr) || storeIndexMapping) {
							
							maxStr = (storeIndexMapping && StringUtils.isEmpty(maxStr)) ? "0" : maxStr;
							
							double max = parsePercent(maxStr, 0);
							String minStr = row.getColumn(minColIdxs[i]);
							
							double min = !StringUtils.isEmpty(minStr) ? parsePercent(minStr, 0) : 0;

							atomicNumbers[rowIdx] = i;
							mins[rowIdx] = min;
							maxs[rowIdx] = max;
							if (mwExists) {
								mMWColumns.put(i, mwColIdxs[i]);
								String mwStr = row.getColumn(mwColIdxs[i]);
								double mwVal = !StringUtils.isEmpty(mwStr) ? parsePercent(mwStr, 1) : 1;
								weights[rowIdx] = mwVal;
							} else {
								weights[rowIdx] = 1;
							}

							rowIdx++;
						}
					} else if (!validEntry) {
						LOGGER.error("Invalid entry for {}", AtomicElement.getElementByAtomicNum(i));
					}
				}

				// Elements enter the table in ascending atomic number, whatever their column order
				// in the file.
				ArrayTable gradeTable = ArrayTable.createWithColumns(Arrays.copyOf(atomicNumbers, rowIdx), Arrays.copyOf(mins, rowIdx), Arrays.copyOf(maxs, rowIdx), Arrays.copyOf(weights, rowIdx));

				String autoStop = autoStopColumn >= 0 ? row.getColumn(autoStopColumn) : null;
				String beams = beamsColumn >= 0 ? row.getColumn(beamsColumn) : null;
				// Without an enabled column every grade is disabled. Boolean.parseBoolean makes
				// anything other than "true", in any letter case, false.
				boolean enable = enableColumn >= 0 ? Boolean.parseBoolean(row.getColumn(enableColumn)) : false;

				String reference = refColumn >= 0 ? row.getColumn(refColumn) : null;
				String gmm = gmmColumn >= 0 ? row.getColumn(gmmColumn) : null;
				String comments = commentsColumn >= 0 ? row.getColumn(commentsColumn) : null;
				// metaData stays null, and gradeMetaData is not called, when all three values are
				// null, for example when none of those columns is in the header.
				Map<String, String> metaData = null;
				if (reference != null || gmm != null || comments != null) {
					metaData = new HashMap<String, String>();
					if (reference != null)
						metaData.put(REFERENCE_COLUMN_HEADER, reference);
					if (gmm != null)
						metaData.put(GMM_COLUMN_HEADER, gmm);
					if (comments != null)
						metaData.put(COMMENTS_COLUMN_HEADER, comments);
				}
				if (mCreateGradeCallback != null) {
					int index = mCreateGradeCallback.createGrade(base, name, enable, gradeTable, beams, autoStop);
					if (metaData != null)
						mCreateGradeCallback.gradeMetaData(index, metaData);
				}
			} catch (NumberFormatException nfe) {
				LOGGER.warn("error parsing grade: {}_{}: {}", base, name, nfe);
			}
		}
		csvReader.close();

		// The logged Stopwatch covers the whole read, header matching included.
		LOGGER.info("Grade file loading took: {}", sw);
	}
	
	/**
	 * Writes the grade library as csv; implemented by subclasses.
	 * @param fileWriter
	 * @param library
	 * @throws IOException
	 */
	public abstract void save(FileWriter fileWriter, IGradeLibrary library) throws IOException;	
	


	/**
	 * Returns the live list, so later reads with storeIndexMapping add to what the caller holds.
	 */
	public ArrayList<CsvRow> getData() {
		return mRowData;
	}


	/**
	 * Keys are the fixed header constants. Only clearVariables empties this map, so an entry from
	 * an earlier read remains if a later file lacks that column.
	 */
	public Map<String, Integer> getColumnMapping() {
		return mColumnMap;
	}

	public Map<Integer, Integer> getMinColumnIndexMapping() {
		return mMinColumns;
	}
	
	public Map<Integer, Integer> getMaxColumnIndexMapping() {
		return mMaxColumns;
	}
	
	/**
	 * The min, max and MW element maps are not cleared here and keep their entries across reads.
	 */
	public void clearVariables() {
		mColumnMap.clear();
		mRowData.clear();
	}
}
