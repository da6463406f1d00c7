/*
 * Copies an ArrayTable to and from CSV through opencsv, converting each cell by its column's
 * declared type. Writing emits an optional header of column names, then one line per row. Reading
 * optionally takes names from the first line and appends each later line as a new row. Only int,
 * long, float, double and String columns are parsed on read; other types are written via toString
 * but read back as null.
 */
package com.jalradex;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVTableSerializer {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(CSVTableSerializer.class);

	ArrayTable mTable;
	
	// whether the first CSV line holds the column names
	boolean mHasHeader;

	public CSVTableSerializer(ArrayTable table, boolean hasHeader) {
		mTable = table;
		mHasHeader = hasHeader;
	}

	public void writeToFile(File file) throws IOException {

		CSVWriter writer = new CSVWriter(new FileWriter(file));
		write(writer);
		writer.close();
	}

	public void readFromFile(File file) throws IOException {
		CSVReader reader = new CSVReader(new FileReader(file));
		try {
			read(reader);
		} finally {
			reader.close();
		}
	}

	public void readFromStream(InputStream in) throws IOException {
		CSVReader reader = new CSVReader(new InputStreamReader(in));
		read(reader);
		reader.close();
	}

	public void write(CSVWriter writer) throws IOException {

		String[] line = new String[mTable.columns()];
		if (mHasHeader) {
			for (int i = 0; i < mTable.columns(); ++i) {
				line[i] = mTable.getColumnName(i);
			}
			
			writer.writeNext(line);
		}

		for (int row = 0; row < mTable.rows(); ++row) {

			// One array serves every line and is cleared per row so no value carries over from the
			// previous row.
			Arrays.fill(line, null);
			for (int column = 0; column < mTable.columns(); ++column) {

				Class<?> columnType = mTable.getColumnType(column);

				// Primitive column types are matched by class identity; everything else, boxed
				// types included, falls through to toString.
				if (int.class == columnType) {
					line[column] = Integer
							.toString(mTable.getInt(row, column));
				} else if (long.class == columnType) {
					line[column] = Long.toString(mTable.getLong(row, column));
				} else if (float.class == columnType) {
					line[column] = Float.toString(mTable.getFloat(row, column));
				} else if (double.class == columnType) {
					line[column] = Double.toString(mTable.getDouble(row,
							column));
				} else {
					Object object = mTable.getObject(row, column);
					if (object != null) {
						line[column] = object.toString();
					} else {
						line[column] = null;
					}
				}
			}

			writer.writeNext(line);
		}
		
		writer.flush();
	}

	public void read(CSVReader reader) throws IOException {

		if (mHasHeader) {
			String[] line = reader.readNext();
			// An empty input leaves the table unchanged.
			if (line == null) {
				return;
			}

			// A width mismatch only warns; names are set for the columns both sides share.
			if (line.length != mTable.columns()) {
				LOGGER.warn("number of CSV columns does not match number of table columns");
			}

			for (int i = 0; i < Math.min(line.length, mTable.columns()); ++i) {
				mTable.setColumnName(i, line[i]);
			}
		}

		int row = 0;
		Object[] values = new Object[mTable.columns()];

		for (String[] line; (line = reader.readNext()) != null;) {
			// Short lines leave the remaining columns null, and extra fields are ignored.
			final int maxColumns = Math.min(mTable.columns(), line.length);

			Arrays.fill(values,  null);
			
			for (int column = 0; column < maxColumns; ++column) {
				Class<?> columnType = mTable.getColumnType(column);

				if (int.class == columnType) {
					// Numeric fields are trimmed before parsing; a blank or malformed one throws
					// NumberFormatException, ending the read with earlier rows already added.
					// String fields are kept untrimmed.
					values[column] = Integer.parseInt(line[column].trim());
				} else if (long.class == columnType) {
					values[column] = Long.parseLong(line[column].trim());
				} else if (float.class == columnType) {
					values[column] = Float.parseFloat(line[column].trim());
				} else if (double.class == columnType) {
					values[column] = Double.parseDouble(line[column].trim());
				} else if (String.class == columnType) {
					values[column] = line[column];
				} else {
					// Unsupported column types leave that value null.
					LOGGER.warn("cannot parse type {}", columnType);
				}
			}

			// The same values array is refilled and passed for every row.
			mTable.addRow(values);
			row++;

		}
	}

	public ArrayTable getTable() {
		return mTable;
	}

}
