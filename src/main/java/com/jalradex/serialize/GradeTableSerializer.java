package com.jalradex.serialize;

import au.com.bytecode.opencsv.CSVWriter;

import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.displayutils.GradeDisplayUtils;
import com.jalradex.ngdata.GradeEntity;
import com.jalradex.ngdata.model.IGrade;
import com.jalradex.ngdata.model.IGradeLibrary;
import com.jalradex.serializer.CSVGradeTableSerializer;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an XRF grade library as CSV in the layout read() loads back: fixed columns first, then
 * min, max and MW columns for every element.
 */
public class GradeTableSerializer extends CSVGradeTableSerializer {
	// order in which grade table columns will be written to csv
	private static final String[] GRADE_LIBRARY_FILE_COLUMNS = {
			NAME_COLUMN_HEADER, 
			BASE_COLUMN_HEADER,
			REFERENCE_COLUMN_HEADER, 
			BEAMS_COLUMN_HEADER, 
			AUTOSTOP_COLUMN_HEADER, 
			GMM_COLUMN_HEADER, 
			COMMENTS_COLUMN_HEADER,
			ENABLE_COLUMN_HEADER 
	};

	public GradeTableSerializer(CreateGradeCallback callback) {
		super(callback);
	}

	private static String escapeIfNeeded(String value) {
		// Doubles each double quote, e.g. a"b becomes a""b; null passes through.
		return value != null ? value.replaceAll("" + '"', "\"" + '"') : value;
	}

	private static String quoteIfNeeded(String value) {
		// Trims the value and wraps it in quotes only when it contains a comma; null passes
		// through.
		return (value != null && value.indexOf(',') >= 0) ? ('\"' + value.trim() + '\"') : value;
	}

	@Override
	public void save(FileWriter fileWriter, IGradeLibrary library) throws IOException {
		// No quote or escape character is set, so fields are written as given; the helpers below
		// do the quoting and the doubling of quotes.
		CSVWriter writer = new CSVWriter(fileWriter, ',', '\0', '\0');
		
		// only implemented for the xrf table
		if(library instanceof GradeLibFile.XrfGradeLibrary){
			GradeLibFile.XrfGradeLibrary gradeLibrary = (GradeLibFile.XrfGradeLibrary) library;
			
			AtomicElement[] atomicElements = AtomicElement.values();

			// create array with columns from the basic library columns and the element columns
			int basicLibraryColumnsLength = GRADE_LIBRARY_FILE_COLUMNS.length;
			// There are three columns per element: min, max and MW. With the 8 fixed columns and,
			// say, 100 elements, each row holds 8 + 300 = 308 fields.
			int atomicElementsColumnsLength = atomicElements.length * 3;

			// One array serves the header and every data row. Each grade overwrites all slots, 8
			// fixed and then 3 per element, so no value from the previous grade survives.
			String[] line = new String[basicLibraryColumnsLength + atomicElementsColumnsLength];
			System.arraycopy(GRADE_LIBRARY_FILE_COLUMNS, 0, line, 0, basicLibraryColumnsLength);
			// element columns start after the copied basic columns
			int columnCounter = basicLibraryColumnsLength;
			
			// add min, max and mw to header row
			for (AtomicElement atomicElement : atomicElements) {
				line[columnCounter] = atomicElement.symbol + MIN_COLUMN_HEADER;
				columnCounter++;
				line[columnCounter] = atomicElement.symbol + MAX_COLUMN_HEADER;
				columnCounter++;
				line[columnCounter] = atomicElement.symbol + MW_COLUMN_HEADER;
				columnCounter++;
			}
			
			writer.writeNext(line);

			for (int i = 0; i < gradeLibrary.size(); i++) {
				int colIdx = 0;
				
				// get grade name and base
				String fullGradeName = gradeLibrary.getName(i);
				String gradeName = GradeDisplayUtils.getGradeNameExcludeBase(fullGradeName);
				String gradeBase = GradeDisplayUtils.getGradeBaseFromDisplayName(fullGradeName);
				// A name without a base comes back whole as its base; it is written with an empty
				// base, because reading joins base and name again.
				if (gradeBase != null && gradeBase.equals(fullGradeName)) {
					gradeBase = "";
				}
				
				line[colIdx++] = quoteIfNeeded(gradeName);
				line[colIdx++] = quoteIfNeeded(gradeBase);
				line[colIdx++] = quoteIfNeeded(escapeIfNeeded(gradeLibrary.getReference(i)));
				line[colIdx++] = quoteIfNeeded(gradeLibrary.getBeams(i));
				line[colIdx++] = gradeLibrary.getAutoStopString(i);
				line[colIdx++] = quoteIfNeeded(escapeIfNeeded(gradeLibrary.getGmm(i)));
				line[colIdx++] = quoteIfNeeded(escapeIfNeeded(gradeLibrary.getComments(i)));
				// Written as "true" or "false", which read() maps back with Boolean.parseBoolean.
				line[colIdx++] = Boolean.toString(gradeLibrary.getEnabled(i));
					
				Map<AtomicElement, double[]> gradeElementsMap = new HashMap<AtomicElement, double[]>();
				
				// get the element table of the current grade
				GradeEntity gradeEntity = (GradeEntity)gradeLibrary.getGrade(i);
				ArrayTable gradeElements = gradeEntity.getGradeTable();
				
				// write min, max and mws to the grade element hash
				for (int k = 0; k < gradeElements.rows(); k++) {
					// The table columns are atomic number, min, max and MW, the same order read()
					// builds with createWithColumns.
					int atomicNum = gradeElements.getInt(k, IGrade.COLUMN_ATOMIC_NUMBER);
					AtomicElement element = AtomicElement.getElementByAtomicNum(atomicNum);
					double [] minMaxValues = {gradeElements.getDouble(k, IGrade.COLUMN_MIN_PERCENT), gradeElements.getDouble(k, IGrade.COLUMN_MAX_PERCENT), gradeElements.getDouble(k, IGrade.COLUMN_WEIGHT)};
					
					// If an atomic number repeats, the later row wins.
					gradeElementsMap.put(element, minMaxValues);
				}
				
				//write column values of the current grade
				for (AtomicElement atomicElement : atomicElements) {
					// get the min, max and mw of the element (if present) from the grade map
					double[] minMaxValues =  gradeElementsMap.get(atomicElement);
					
					String min = "";
					String max = "";
					String mw = "";
						
					// Elements the grade does not list get three empty cells, which read() skips
					// unless it is storing index mappings.
					if (minMaxValues != null) {
						min = Double.toString(minMaxValues[0]);
						max = Double.toString(minMaxValues[1]);
						mw = Double.toString(minMaxValues[2]);
						
					}
					
					line[colIdx++] = min;
					line[colIdx++] = max;
					line[colIdx++] = mw;
				}
					
				writer.writeNext(line);
			}
			// Closing the CSVWriter also closes the FileWriter. Other library types write nothing
			// and leave it open.
			writer.close();	
		}
	}
}
