/*
 * Reads thickness region lines from CSV rows of element symbol, line type, minimum and maximum.
 */
package com.jalradex.utils;

import au.com.bytecode.opencsv.CSVReader;

import com.jalradex.AtomicElement;
import com.jalradex.common.ThicknessRegionLine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThicknessRegionLineCSVReader {
	private static final Logger LOGGER = LoggerFactory.getLogger(ThicknessRegionLineCSVReader.class);
	private static final int COLUMN_ATOMIC_SYMBOL = 0;
	private static final int COLUMN_LINETYPE = 1;
	private static final int COLUMN_MIN = 2;
	private static final int COLUMN_MAX = 3;

	/**
	 * Rows whose element lookup gives null or whose bounds fail to parse are logged and left out.
	 * A row with fewer than four fields is not caught here and ends the load with the exception.
	 * The symbol and bounds are trimmed but the line type is kept as read, so " 1.5 " parses as
	 * 1.5.
	 */
	public ThicknessRegionLine[] load(InputStream in) throws IOException {
		ArrayList<ThicknessRegionLine> retval = new ArrayList<>();
		CSVReader reader = new CSVReader(new InputStreamReader(in));
		String[] line;

		while((line = reader.readNext()) != null) {
			ThicknessRegionLine obj = new ThicknessRegionLine();
			
			try {
				obj.element = AtomicElement.getElementBySymbol(line[COLUMN_ATOMIC_SYMBOL].trim());
				obj.lineType = line[COLUMN_LINETYPE];
				obj.min = Double.parseDouble(line[COLUMN_MIN].trim());
				obj.max = Double.parseDouble(line[COLUMN_MAX].trim());
				
				if (obj.element != null) {
					retval.add(obj);
				}
				else {
					LOGGER.error("could not parse: {}", Arrays.toString(line));
				}
			}
			catch (NumberFormatException e) {
				LOGGER.error("could not parse: {}", Arrays.toString(line));
			}
		}
		// Returns an empty array when no row parses.
		return retval.toArray(new ThicknessRegionLine[] {});
	}
}
