/*
 * Converts grades to and from CSV. doImport takes the first row as headers and turns each later
 * row into a GradeEntity; columns whose header ends in min, max or weight go through getGradeSpec
 * and getElementFromHeader, so the three values of one element meet in one GradeSpec. Those specs
 * are then packed into a four-column table of atomic number, min, max and weight. doExport writes
 * that table back with three columns per element. Both clear mErrorMsg at the start and leave the
 * failure reason in it for the caller to read after a null or false result.
 */
package com.jalradex.utils;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.StringUtils;
import com.jalradex.ngdata.GradeEntity;
import com.jalradex.ngdata.model.IGrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GradeImportExportCSV {

    /**
     * One element's limits while a row is read; fields start at 0.0 and only the columns present
     * in the row overwrite them.
     */
    private class GradeSpec{
        public AtomicElement element;
        public double min;
        public double max;
        public double weight;
    }

    /**
     * Empty after a call that succeeded; holds the reason after doImport returns null or doExport
     * returns false.
     */
    public String mErrorMsg;

    public GradeImportExportCSV() {
    }

    /**
     * Any exception ends the import and returns null instead of a partial list, for example a
     * non-numeric value in an element column or a data row with more cells than the header row.
     */
    public List<IGrade> doImport(File csvFile) {
        mErrorMsg = "";
        List<IGrade> grades = new ArrayList<IGrade>();
        String[] dataLine = null;
        int lineIndex = 0;
        String val = "";
        String header = "";

        InputStream in = null;
        CSVReader reader = null;
        try {
            in = new FileInputStream(csvFile);
            reader = new CSVReader(new InputStreamReader(in));
            // The header row is read once, and each data cell is matched to it by position.
            String[] headers = reader.readNext();
            // lineIndex counts data rows from 1, so the line in the error message does not count
            // the header row.
            lineIndex = 0;
            while ((dataLine = reader.readNext()) != null) {
                lineIndex++;
                GradeEntity grade = new GradeEntity();
                HashMap<AtomicElement, GradeSpec> gradeSpecs = new HashMap<AtomicElement, GradeSpec>();
                for (int i = 0; i < dataLine.length; i++) {
                    // val and header live outside the loop so the catch block can report the cell
                    // that failed.
                    val = dataLine[i].trim();
                    header = headers[i].trim();
                    
                    // Blank cells are skipped, so a blank min keeps its 0.0 default and a blank
                    // name leaves the name unset.
                    if(StringUtils.isEmptyString(val)){
                        continue;
                    }
                    
                    // These header names must match exactly, case included, while the suffix tests
                    // below compare in lower case.
                    if (header.compareTo("name") == 0) {
                        grade.setName(val);
                    } else if (header.compareTo("uns") == 0) {
                        grade.setUns(val);
                    } else if (header.compareTo("enabled") == 0) {
                        grade.setEnabled(Boolean.parseBoolean(val));
                    } else if (header.compareTo("comments") == 0) {
                        grade.setComments(val);
                    } else if (header.compareTo("base") == 0) {
                        String newbase = val;
                        if (!StringUtils.isEmptyString(newbase)) {
                            grade.setName(String.format("%s_%s", newbase, GradeUtils.getDisplayName(grade)));
                        } else {
                            grade.setName(GradeUtils.getDisplayName(grade));
                        }
                    } else if (header.toLowerCase().endsWith("min")) {
                        // Double.parseDouble throws on text such as "abc", and the catch block
                        // turns that into the error message.
                        getGradeSpec(gradeSpecs, header).min = Double.parseDouble(val);
                    } else if (header.toLowerCase().endsWith("max")) {
                        getGradeSpec(gradeSpecs, header).max = Double.parseDouble(val);
                    } else if (header.toLowerCase().endsWith("weight")) {
                        getGradeSpec(gradeSpecs, header).weight = Double.parseDouble(val);
                    }
                }
                // Row order follows HashMap iteration, not CSV column order. A weight left blank
                // or without a column is zero.
                int[] atomicNums = new int[gradeSpecs.size()];
                double[] mins = new double[gradeSpecs.size()];
                double[] maxs = new double[gradeSpecs.size()];
                double[] weight = new double[gradeSpecs.size()];
                int i = 0;
                for(GradeSpec gradeSpec : gradeSpecs.values()){
                    atomicNums[i] = gradeSpec.element.atomicNumber;
                    mins[i] = gradeSpec.min;
                    maxs[i] = gradeSpec.max;
                    weight[i] = gradeSpec.weight;
                    i++;
                }
                
                // Built anew for each row, so every grade gets its own table.
                ArrayTable gradeTable = ArrayTable.createWithColumns(atomicNums, mins, maxs, weight);
                grade.setGradeTable(gradeTable);

                grades.add(grade);
            }
        } catch (Exception e) {
            // A failure before any data row is read leaves dataLine null, so the null result comes
            // with an empty message.
            if (dataLine != null) {
                // A bad value in the third data row gives, for example, "Line: 3     Column:
                // Fe_max     Value:abc".
                mErrorMsg = "Line: " + lineIndex + "     Column: " + header + "     Value:" + val;
            }
            return null;
        }
        finally {
        	// Errors while closing are ignored so they cannot replace the result already chosen.
        	try{
        	  reader.close();
        	  in.close();
        	}catch(Exception e){}
        }
        return grades;
    }

    /**
     * The spec of the header's element, added when the row has none yet. Only the column read sets
     * its value, so a grade with no max column keeps max at 0.0, and the same for min and weight.
     */
    private GradeSpec getGradeSpec(HashMap<AtomicElement, GradeSpec> gradeSpecs, String header) {
        AtomicElement element = getElementFromHeader(header);
        // Keyed by element, so "Fe_min" and "Fe_max" in one row fill the same spec.
        GradeSpec spec = gradeSpecs.get(element);
        if (spec == null) {
            spec = new GradeSpec();
            spec.element = element;
            gradeSpecs.put(element, spec);
        }
        return spec;
    }

    /**
     * Writes to csvFile. Returns true only when no error message was set. The header
     * row has name, base, uns, enabled and comments, then "_min", "_max" and "_weight" per element.
     */
    public boolean doExport(File csvFile, List<IGrade> grades) {
        mErrorMsg = "";
        CSVWriter writer = null;
        try {
            writer = new CSVWriter(new FileWriter(csvFile));
            // Five fixed columns plus three per element, so N elements give 5 + 3N cells in every
            // row.
            String[] headers = new String[5 + (AtomicElement.values().length * 3)];
            headers[0] = "name";
            headers[1] = "base";
            headers[2] = "uns";
            headers[3] = "enabled";
            headers[4] = "comments";
            int index = 5;
            for (AtomicElement element : AtomicElement.values()) {
                // The symbol and suffix joined by an underscore are what getElementFromHeader
                // splits apart again, so an exported file can be imported.
                headers[index++] = element.symbol + "_min";
                headers[index++] = element.symbol + "_max";
                headers[index++] = element.symbol + "_weight";
            }
            writer.writeNext(headers);
            // This array is reused for every grade. Name, base, UNS, enabled, comments and every
            // element column are overwritten on each row.
            String[] dataLine = new String[headers.length];
            for (IGrade grade : grades) {
                // The name cell holds only the part after the first underscore; the base goes into
                // its own cell.
                dataLine[0] = GradeUtils.getDisplayName(grade);
                // A name without a base gives itself as its base, which import would join again.
                String base = GradeUtils.getBase(grade);
                dataLine[1] = base.equals(grade.getName()) ? "" : base;
                // UNS, the enabled flag and comments are read through GradeEntity, so each grade
                // passed in must be one.
                dataLine[2] = ((GradeEntity) grade).getUns();
                dataLine[3] = Boolean.toString(((GradeEntity) grade).isEnabled());
                dataLine[4] = ((GradeEntity) grade).getComments();
                index = 5;
                for (AtomicElement element : AtomicElement.values()) {
                    // An element missing from the grade's table gets three empty cells, which
                    // import then skips.
                    int elementIndex = GradeUtils.getElementIndex(grade, element.atomicNumber);
                    ArrayTable gradeSpec = grade.getGradeTable();
                    if (elementIndex != -1) {
                        // Table columns 1 to 3 are min, max and weight, the same layout doImport
                        // builds.
                        dataLine[index++] = String.valueOf(gradeSpec.getDouble(elementIndex, 1));
                        dataLine[index++] = String.valueOf(gradeSpec.getDouble(elementIndex, 2));
                        dataLine[index++] = String.valueOf(gradeSpec.getDouble(elementIndex, 3));
                    } else {
                        dataLine[index++] = "";
                        dataLine[index++] = "";
                        dataLine[index++] = "";
                    }
                }
                writer.writeNext(dataLine);
            }
            writer.flush();
            writer.close();
        }
        catch (FileNotFoundException ex) {
            // FileWriter throws this when the file cannot be created or opened, for example when
            // its folder does not exist.
            mErrorMsg = "File not found: " + csvFile;
        }
        catch (IOException ex) {
            mErrorMsg = ex.getMessage();
        }
        finally{
            try{writer.close();}catch (Exception e) {
			}
        }
        
        // Success is judged only by whether the message is still empty.
        if (StringUtils.isEmptyString(mErrorMsg)) {
            return true;
        }
        return false;
    }

    /**
     * Underscores become spaces and the header must then split into exactly two parts, so "Fe_min"
     * and "Fe min" both yield "Fe" while "Fe_low_min" returns null. The first part is tried as a
     * symbol, then as an exact enum constant name.
     */
    private AtomicElement getElementFromHeader(String header) {
        String str = header;
        str = str.replace("_", " ");
        String[] strs = str.split(" ");
        if (strs.length != 2) {
            return null;
        }

        AtomicElement foundElement = AtomicElement.getElementBySymbol(strs[0]);
        if (foundElement != null) {
            return foundElement;
        } else {
            for (AtomicElement element : AtomicElement.values()) {
                if (element.name().compareTo(strs[0]) == 0) {
                    return element;
                }
            }
        }
        return null;
    }
}
