package com.jalradex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThresholdTableFile extends ModifyConfigFile {
	private final static Logger LOGGER = LoggerFactory.getLogger(ThresholdTableFile.class);
	private ThresholdTable mCachedTable;
	private int mCachedConditionCode;


	public ThresholdTableFile(String path) {
		super(path);
	}

	/**
	 * Re-reads only when nothing is cached, the file is out of date or the table was loaded with
	 * a condition code other than 0. On IOException an empty table is cached and markLoaded is
	 * skipped.
	 */
	public synchronized ThresholdTable load() {
		if (mCachedTable == null || isOutOfDate() || mCachedConditionCode != 0) {
			CSVThresholdTableSerializer serializer = new CSVThresholdTableSerializer();
			try {
				serializer.readFromFile(this);
				mCachedTable = serializer.getThresholdTable();
				mCachedConditionCode = 0;
				markLoaded();
			} catch (IOException e) {
				LOGGER.warn("error loading threshold table. using default", e);
				mCachedTable = new ThresholdTable();
			}
		}
		return mCachedTable;
	}

	/**
	 * Re-reads when the cached table was loaded with another code (load() counts as code 0). A
	 * table loaded by loadV2() is returned while the file is up to date.
	 */
	public synchronized ThresholdTable load(int conditionCode) {
		if (mCachedTable == null || isOutOfDate() || mCachedConditionCode != conditionCode) {
			CSVThresholdTableSerializer serializer = new CSVThresholdTableSerializer();
			try {
				serializer.readFromFile(this,conditionCode);
				mCachedTable = serializer.getThresholdTable();
				mCachedConditionCode = conditionCode;
				markLoaded();
			} catch (IOException e) {
				LOGGER.warn("error loading threshold table. using default", e);
				mCachedTable = new ThresholdTable();
			}
		}
		return mCachedTable;
	}

	public synchronized void save(ThresholdTable table) throws IOException {
		CSVThresholdTableSerializer serializer = new CSVThresholdTableSerializer();
		// Writes a temp file in the same directory, then renames it over this file. The cached
		// table is left as is.
		File tmpFile  = File.createTempFile("threshold", "tmp", getParentFile());
		try {
			serializer.writeToFile(table, tmpFile);
			Files.move(tmpFile.toPath(), toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			tmpFile.delete();
		}
	}

	/**
	 * Any exception, not only IOException, is logged and falls back to an empty table.
	 */
	public synchronized ThresholdTable loadV2() {
		if (mCachedTable == null || isOutOfDate()) {
			CSVThresholdTableSerializer serializer = new CSVThresholdTableSerializer();
			try {
				serializer.readFromV2File(this);
				mCachedTable = serializer.getThresholdTable();
				markLoaded();
			} catch (Exception e) {
				LOGGER.warn("error loading threshold table. using default", e);
				mCachedTable = new ThresholdTable();
			}
		}
		return mCachedTable;
	}
}
