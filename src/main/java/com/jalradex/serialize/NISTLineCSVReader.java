/*
 * Parses a CSV stream of emission lines into NISTLine objects, one per accepted row: the first
 * cell holds an element symbol followed by a '-', the second a wavelength and the third an
 * intensity. Rows whose symbol names no element are logged and left out. Rows with an unparseable
 * wavelength or too few cells are dropped without a log.
 */
package com.jalradex.serialize;

import au.com.bytecode.opencsv.CSVReader;

import com.jalradex.AtomicElement;
import com.jalradex.NISTLine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NISTLineCSVReader {
	private final Logger mLogger = LoggerFactory.getLogger(NISTLineCSVReader.class);
	private static final int COLUMN_ATOMIC_SYMBOL = 0;
	private static final int COLUMN_WL = 1;
	private static final int COLUMN_INTENSITY = 2;
	
	public NISTLine[] load(InputStream in) throws IOException {
		ArrayList<NISTLine> retval = new ArrayList<NISTLine>();
		String[] line = null;
		String intensityStr = "";
		CSVReader reader = new CSVReader(new InputStreamReader(in));
		while((line = reader.readNext()) != null) {
			NISTLine obj = new NISTLine();
			try {
				String symbol = line[COLUMN_ATOMIC_SYMBOL];
				// Keeps the text before the first '-'. A cell without '-' makes substring throw;
				// that row is dropped silently.
				symbol = symbol.substring(0, symbol.indexOf("-"));
				obj.element = AtomicElement.getElementBySymbol(symbol);
				obj.waveLength = Double.parseDouble(line[COLUMN_WL]);
				intensityStr = line[COLUMN_INTENSITY].trim();
				// An intensity ending in 'g' is stored as -1. Any other text that does not parse
				// as a number becomes 0, so that row is still kept.
				if(intensityStr.endsWith("g"))
					obj.intensity = -1;
				else{
					try{
						obj.intensity = Double.parseDouble(line[COLUMN_INTENSITY]);
					}
					catch(Exception e){
						obj.intensity = 0;
					}
				}
				if(obj.element != null) {
					retval.add(obj);
				}
				else {
					mLogger.error("could not parse: {}", Arrays.toString(line));
				}
			}
			catch(NumberFormatException e) {
			}
			catch(IndexOutOfBoundsException e) {
			}
		}
		return retval.toArray(new NISTLine[retval.size()]);
	}

}
