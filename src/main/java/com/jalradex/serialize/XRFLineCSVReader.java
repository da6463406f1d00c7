/*
 * Parses a CSV stream into XRFLine objects, taking an element symbol, a line type and an energy in
 * keV from the first three cells of each row.
 */
package com.jalradex.serialize;

import au.com.bytecode.opencsv.CSVReader;

import com.jalradex.AtomicElement;
import com.jalradex.XRFLine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XRFLineCSVReader {
	private final Logger mLogger = LoggerFactory.getLogger(XRFLineCSVReader.class);
	private static final int COLUMN_ATOMIC_SYMBOL = 0;
	private static final int COLUMN_LINE_TYPE = 1;
	private static final int COLUMN_KA = 2;
	
	public XRFLine[] load(InputStream in) throws IOException {
		ArrayList<XRFLine> retval = new ArrayList<XRFLine>();
		String[] line = null;
		CSVReader reader = new CSVReader(new InputStreamReader(in));
		while((line = reader.readNext()) != null) {
			XRFLine obj = new XRFLine();
			try {
				String symbol = line[COLUMN_ATOMIC_SYMBOL];
				obj.element = AtomicElement.getElementBySymbol(symbol);
				obj.lineType = line[COLUMN_LINE_TYPE];
				// A non-numeric energy drops the row silently. A row with fewer than three cells
				// is not caught here, so it ends the whole load with an exception.
				obj.keV = Double.parseDouble(line[COLUMN_KA]);
				// A symbol that names no element is logged and the row is skipped.
				if(obj.element != null) {
					retval.add(obj);
				}
				else {
					mLogger.error("could not parse: {}", Arrays.toString(line));
				}
			}
			catch(NumberFormatException e) {
			}
		}
		return retval.toArray(new XRFLine[retval.size()]);
	}

}
