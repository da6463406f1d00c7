package com.jalradex;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a square table of doubles from a CSV file, indexed by atomic number on both axes, and
 * serves lookups by element pair. load returns null instead of throwing on any problem. The object
 * maps each atomic number to its row and column index, and falls back to a caller-supplied default
 * for elements not in the file.
 */
public class ZByZMatrix {
    private static final Logger LOGGER = LoggerFactory.getLogger(ZByZMatrix.class.getSimpleName());

    private final double[][] mAtomicNumberIndexedMatrix;
    private final Map<Integer, Integer> mAtomicNumberToIndexMap;

    private ZByZMatrix(Map<Integer, Integer> indexMap, double[][] matrix) {
        mAtomicNumberToIndexMap = indexMap;
        mAtomicNumberIndexedMatrix = matrix;
    }

    /**
     * Expects a header row whose first cell is ignored and whose other cells are element symbols,
     * followed by one row per element in header order. Each row starts with the symbol and then
     * has one number per column; for example, header ",Fe,Cu" expects rows "Fe,a,b" and "Cu,c,d".
     */
    public static ZByZMatrix load(String fileName) {
        File file = new File(fileName);
        if(!file.exists()) return null;

        try(CSVReader csvReader = new CSVReader(new FileReader(file))) {
            String[] elementList = csvReader.readNext();

            List<AtomicElement> elements = new ArrayList<>();
            int elementCounter = 0;
            for(String element : elementList) {
                // The first header cell is a corner label and is skipped.
                if(elementCounter == 0) {
                    elementCounter++;
                    continue;
                }

                AtomicElement atomicElement = AtomicElement.getElementBySymbol(element);
                if(atomicElement == null) {
                    LOGGER.error("{} contains invalid element: {}", fileName, element);
                    return null;
                }
                elements.add(atomicElement);
                elementCounter++;
            }

            int numElements = elements.size();
            double[][] matrix = new double[numElements][numElements];
            String[] line;
            int lineNum = 0;
            while((line = csvReader.readNext()) != null) {
                // Every data row must have the same column count as the header.
                if(line.length != elementList.length){
                    LOGGER.info("{} is malformed, line {} has {} cols, expected {}", fileName, lineNum+1, line.length, elementList.length);
                    return null;
                }

                AtomicElement atomicElement = AtomicElement.getElementBySymbol(line[0]);
                // Rows must follow header order, and an unknown symbol also fails this check. Rows
                // beyond the element count make elements.get throw, which the catch turns into
                // null.
                if(elements.get(lineNum) != atomicElement) {
                    LOGGER.info("{} is malformed, line {} invalid element: {}, expected {}", fileName, lineNum+1, line[0], elements.get(lineNum).symbol);
                    return null;
                }

                for(int i=0; i<line.length-1; i++) {
                    matrix[lineNum][i] = Double.parseDouble(line[i+1]);
                }

                lineNum++;
            }

            // Too few rows are rejected here.
            if(lineNum != numElements) {
                LOGGER.info("{} is malformed, numRows: {}, expected: {}", fileName, lineNum, numElements);
                return null;
            }

            // A TreeMap keeps the keys sorted, so getAtomicNumbers returns them in ascending
            // order.
            Map<Integer, Integer> atomicNumberToIndexMap = new TreeMap<>();
            for(int idx = 0; idx < elements.size(); idx++) {
                atomicNumberToIndexMap.put(elements.get(idx).atomicNumber, idx);
            }

            return new ZByZMatrix(atomicNumberToIndexMap, matrix);
        } catch(Exception e) {
            // Number parse errors, read failures and other exceptions all end here with null.
            LOGGER.error("Could not load ZByZMatrix file: {}", fileName, e);
            return null;
        }
    }

    public List<Integer> getAtomicNumbers() {
        return new ArrayList<>(mAtomicNumberToIndexMap.keySet());
    }

    public double get(AtomicElement zRow, AtomicElement zCol, double defaultValue) {
        return get(zRow.atomicNumber, zCol.atomicNumber, defaultValue);
    }

    /**
     * The first argument selects the row and the second the column, so get(Fe, Cu) reads the Fe
     * row, Cu column. If either number is absent from the file, the default is returned.
     */
    public double get(int atomicNumRow, int atomicNumCol, double defaultValue) {
        int indexRow = mAtomicNumberToIndexMap.getOrDefault(atomicNumRow, -1);
        int indexCol = mAtomicNumberToIndexMap.getOrDefault(atomicNumCol, -1);

        if(indexRow < 0 || indexCol < 0) {
            return defaultValue;
        }

        return mAtomicNumberIndexedMatrix[indexRow][indexCol];
    }
}
