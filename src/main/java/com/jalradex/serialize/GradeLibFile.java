/*
 * Keeps a grade library, backed by one CSV configuration file, in memory as an eight-column
 * ArrayTable with one row per grade, and serves lookups, edits and file operations on it. load
 * fills the table through the CSV serializer, which calls back into createGrade for each grade and
 * into gradeMetaData for its extra fields, then sorts the rows by grade name. save writes the same
 * table back to the file. XrfGradeLibrary gives index-based access to that same table, so edits
 * made through it are visible to save and to name lookups. Name lookups binary-search the name
 * column, so they depend on the table being sorted by name.
 */
package com.jalradex.serialize;

import com.jalradex.ArrayTable;
import com.jalradex.IOUtils;
import com.jalradex.ModifyConfigFile;
import com.jalradex.displayutils.GradeDisplayUtils;
import com.jalradex.exception.ConfigFileException;
import com.jalradex.ngdata.GradeEntity;
import com.jalradex.ngdata.model.IGrade;
import com.jalradex.ngdata.model.IGradeLibFile;
import com.jalradex.ngdata.model.IGradeLibrary;
import com.jalradex.serializer.CSVGradeTableSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradeLibFile implements IGradeLibFile, CSVGradeTableSerializer.CreateGradeCallback
{
	private static final Logger LOGGER = LoggerFactory.getLogger(GradeLibFile.class);

    /**
     * Column positions must match the column-type arrays in both constructors and the argument
     * order of addRow in createGrade.
     */
    private static final int COLUMN_GRADE_NAME = 0;
    private static final int COLUMN_ENABLED = 1;
    private static final int COLUMN_BEAMS = 2;
    private static final int COLUMN_AUTO_STOP = 3;
    private static final int COLUMN_GRADE = 4;
    private static final int COLUMN_REFERENCE = 5;
    private static final int COLUMN_GMM = 6;
    private static final int COLUMN_COMMENTS = 7;

    /**
     * Marker string stored in the auto-stop column; a cell counts as enabled if it contains this
     * text in any case, and a disabled value is written as an empty string.
     */
    private static final String AUTOSTOP = "AutoStop";

	/**
	 * Index-based view over GradeLibFile's table; it holds the same table object rather than a
	 * copy, so every setter changes the in-memory library directly.
	 */
	static class XrfGradeLibrary implements IGradeLibrary
	{
		private final ArrayTable mGradesTable;

		XrfGradeLibrary(final ArrayTable arrayTable)
		{
			mGradesTable = arrayTable;
		}

        @Override
		public int size()
		{
			return mGradesTable.rows();
		}

        @Override
		public String getName(final int index)
		{
            return (String) mGradesTable.getObject(index, COLUMN_GRADE_NAME);
		}

        @Override
		public void setName(final int index, final String gradeName)
		{
            mGradesTable.setObject(index, COLUMN_GRADE_NAME, gradeName);
			// Renaming re-sorts the table to keep binary search valid, so the renamed grade and
			// others may move to different indices afterwards.
			mGradesTable.sort(new ArrayTable.StringRowComparator(COLUMN_GRADE_NAME));
		}

        @Override
		public boolean getEnabled(final int index)
		{
            return mGradesTable.getBoolean(index, COLUMN_ENABLED);
		}

        @Override
		public void setEnabled(final int index, final boolean enabled)
		{
            mGradesTable.setBoolean(index, COLUMN_ENABLED, enabled);
		}

        @Override
		public IGrade getGrade(final int index)
		{
            return (IGrade) mGradesTable.getObject(index, COLUMN_GRADE);
		}

        @Override
		public void setGrade(final int index, final IGrade grade)
		{
            mGradesTable.setObject(index, COLUMN_GRADE, grade);
		}

        @Override
        public String getBeams(int index)
        {
            return (String) mGradesTable.getObject(index, COLUMN_BEAMS);
        }

        @Override
        public void setBeams(int index, String beams)
        {
            mGradesTable.setObject(index, COLUMN_BEAMS, beams);
        }

        @Override
        public boolean getAutoStop(int index)
        {
            // A cell of "autostop" or "AutoStop,x" reads as true; a null or empty cell reads as
            // false.
            return convertAutoStopStringValueToBoolean(getAutoStopString(index));
        }

        @Override
        public void setAutoStop(int index, boolean autoStop)
        {
            mGradesTable.setObject(index, COLUMN_AUTO_STOP, convertBooleanToAutoStopString(autoStop));
        }

        public String getReference(int index) {
            return (String) mGradesTable.getObject(index, COLUMN_REFERENCE);
        }

        public void setReference(int index, String reference) {
            mGradesTable.setObject(index, COLUMN_REFERENCE, reference);
        }

        public String getGmm(int index) {
            return (String) mGradesTable.getObject(index, COLUMN_GMM);
        }

        public void setGmm(int index, String gmm) {
            mGradesTable.setObject(index, COLUMN_GMM, gmm);
        }

        public String getComments(int index) {
            return (String) mGradesTable.getObject(index, COLUMN_COMMENTS);
        }

        public void setComments(int index, String comments) {
            mGradesTable.setObject(index, COLUMN_COMMENTS, comments);
        }

        @Override
        public int getRowForGrade(final String gradeName)
        {
            return searchGradeName(mGradesTable, gradeName);
        }

        public String getAutoStopString(int index)
        {
            return (String) mGradesTable.getObject(index, COLUMN_AUTO_STOP);
        }
	}

    private final ArrayTable mGradesTable;

    /**
     * One search key is shared by all instances; searchGradeName locks on it because the key is
     * changed before every search.
     */
    private final static ArrayTable.MultikeyBinarySearch GRADE_NAME_SEARCH_KEY;
    private final CSVGradeTableSerializer mSerializer;
    private final ModifyConfigFile mLoadedGradeConfigFile;

    static
    {
        GRADE_NAME_SEARCH_KEY = new ArrayTable.MultikeyBinarySearch.Builder()
                .addObj(COLUMN_GRADE_NAME, new ArrayTable.StringRowComparator(COLUMN_GRADE_NAME).getComparator())
                .build();
    }

    public GradeLibFile(final ModifyConfigFile file)
    {
        mGradesTable = ArrayTable.createWithColumnTypes(new Class[] {
                String.class,   //gradeNameIndex = 0;
                boolean.class,  //enabledIndex = 1;
                String.class,   //beamsIndex = 2;
                String.class,   //autoStopIndex = 3;
                IGrade.class,   //gradeIndex = 4;
                String.class,   //reference = 5;
                String.class,   //gmm = 6;
                String.class    //comments = 7;
        });

        mLoadedGradeConfigFile = file;
        // The serializer is given this object as its callback, so reading a file adds rows through
        // createGrade and gradeMetaData.
        mSerializer = new GradeTableSerializer(this);
    }

    public GradeLibFile(String filePath)
    {
        mGradesTable = ArrayTable.createWithColumnTypes(new Class[] {
                String.class,   //gradeNameIndex = 0;
                boolean.class,  //enabledIndex = 1;
                String.class,   //beamsIndex = 2;
                String.class,   //autoStopIndex = 3;
                IGrade.class,   //gradeIndex = 4;
                String.class,   //reference = 5;
                String.class,   //gmm = 6;
                String.class    //comments = 7
        });

        mLoadedGradeConfigFile = new ModifyConfigFile(filePath);
        mSerializer = new GradeTableSerializer(this);
    }

    @Override
    public int createGrade(String baseName, String gradeName, boolean enable, ArrayTable gradeTable, String beams, boolean autoStop)
    {
        return createGrade(baseName, gradeName, enable, gradeTable, beams, convertBooleanToAutoStopString(autoStop));
    }

    @Override
    public int createGrade(String baseName, String gradeName, boolean enable, ArrayTable gradeTable, String beams, String autoStop)
    {
        final GradeEntity grade = new GradeEntity();
        String gradeDisplayName = GradeDisplayUtils.getGradeDisplayName(baseName, gradeName);
        grade.setName(gradeDisplayName);
        grade.setGradeTable(gradeTable);
        grade.setEnabled(enable);
        // The index is taken before addRow, so it is the new row's position, which gradeMetaData
        // expects as its index argument. Rows are appended unsorted, so name lookups find them
        // reliably only after load or resortByGradeName sorts the table.
        final int index = mGradesTable.rows();
        if (StringUtils.isEmpty(beams))
        {
            beams = "1";
        }
        // Reference, GMM and comments start as null and are filled in by gradeMetaData.
        mGradesTable.addRow(grade.getName(), enable, beams, autoStop, grade, null, null, null);
        return index;
    }

    @Override
    public void gradeMetaData(int index, Map<String, String> metaData)
    {
        // Out-of-range indices are ignored, as are keys other than reference, gmm and comments;
        // reference and comments are also copied onto the GradeEntity, while gmm is kept only in
        // the table.
        if (index >= 0 && index < mGradesTable.rows())
        {
            for (Map.Entry<String, String> entry : metaData.entrySet())
            {
                switch (entry.getKey())
                {
                    // The reference is the grade's UNS number.
                    case "reference": mGradesTable.setObject(index, COLUMN_REFERENCE, entry.getValue()); ((GradeEntity) mGradesTable.getObject(index, COLUMN_GRADE)).setUns(entry.getValue()); break;
                    case "gmm": mGradesTable.setObject(index, COLUMN_GMM, entry.getValue()); break;
                    case "comments": mGradesTable.setObject(index, COLUMN_COMMENTS, entry.getValue()); ((GradeEntity) mGradesTable.getObject(index, COLUMN_GRADE)).setComments(entry.getValue()); break;
                }
            }
        }
    }

    @Override
	public synchronized IGradeLibrary load() throws ConfigFileException
	{
		// Reads the file when the table is empty or the file reports being out of date, and
		// otherwise reuses the rows in memory; a library file with no grades is therefore re-read
		// on every load.
		final boolean needsLoading = (mGradesTable.rows() == 0) || (mLoadedGradeConfigFile.isOutOfDate());
		if (needsLoading)
		{
			try
			{
                // Clearing first stops a reload from duplicating rows; if reading then fails, the
                // table keeps only the rows read before the error, and the failure is rethrown as
                // ConfigFileException.
                mGradesTable.clear();
                mSerializer.read(new FileReader(mLoadedGradeConfigFile.getAbsoluteFile()));
                mLoadedGradeConfigFile.markLoaded();
                // Sorting after the read is what makes the binary-search lookups valid.
                mGradesTable.sort(new ArrayTable.StringRowComparator(COLUMN_GRADE_NAME));
			}
			catch (final Exception e)
			{
				LOGGER.error("failed to load gradetable: {}", mLoadedGradeConfigFile.getAbsolutePath(), e);
				throw new ConfigFileException(mLoadedGradeConfigFile.getAbsolutePath(), e.getMessage());
			}
		}

		// Each call returns a new view over the same shared table.
		return new XrfGradeLibrary(mGradesTable);
	}

    @Override
	public synchronized boolean save()
	{
		try
		{
            // Writes every row, including unsaved edits and appended grades; on IOException the
            // error is logged and false is returned.
            mSerializer.save(new FileWriter(mLoadedGradeConfigFile.getAbsoluteFile()), new XrfGradeLibrary(mGradesTable));
            return true;
		}
		catch (IOException e)
		{
			LOGGER.error(e.getMessage());
		}
        return false;
	}

    @Override
	public synchronized IGrade getGrade(final String gradeName)
	{
		IGrade grade = null;
		if (StringUtils.isNotEmpty(gradeName))
		{
			final int index = searchGradeName(mGradesTable, gradeName);
			// Any index outside 0 to rows minus one means the name was not found, which gives
			// null.
			if ((index >= 0) && (index < mGradesTable.rows()))
			{
                grade = (IGrade) mGradesTable.getObject(index, COLUMN_GRADE);
			}
		}
		
		return grade;
	}

    @Override
	public synchronized void deleteGrade(final String gradeName)
	{
		if (StringUtils.isNotEmpty(gradeName))
		{
			final int index = searchGradeName(mGradesTable, gradeName);
			// Unknown or empty names leave the table unchanged.
			if ((index >= 0) && (index < mGradesTable.rows()))
			{
                mGradesTable.deleteRow(index);
			}
		}
	}

	@Override
	public File copyLibrary(String copyName)
	{
		if (mLoadedGradeConfigFile.exists())
		{
		    File gradeLibDir = mLoadedGradeConfigFile.getParentFile();
	        // The copy is a sibling file named copyName plus ".csv"; FileOutputStream overwrites
	        // an existing file of that name, and null is returned if the source is missing or
	        // copying fails.
	        File newLibrary = new File(gradeLibDir, copyName + ".csv");
	        try (FileInputStream inputStream = new FileInputStream(mLoadedGradeConfigFile);
	             FileOutputStream outputStream = new FileOutputStream(newLibrary))
	        {
	            IOUtils.pump(inputStream, outputStream);

	            return newLibrary;
	        }
	        catch (IOException e)
	        {
	            LOGGER.error("Error copying grade library {} ",copyName,e);
	        }
		}
		
		return null;
	}


	@Override
	public boolean deleteLibrary()
	{
		return mLoadedGradeConfigFile.delete();
	}

	@Override
	public File renameLibrary(String currentName, String newName)
	{
		// String.replace swaps every occurrence of currentName in the file name, so steel.csv
		// renamed from steel to alloy becomes alloy.csv; null means the rename failed.
		final File newFile = new File(mLoadedGradeConfigFile.getParent(), mLoadedGradeConfigFile.getName().replace(currentName, newName));
		if (mLoadedGradeConfigFile.renameTo(newFile))
			return newFile;
		return null;
	}

	@Override
	public void resortByGradeName()
	{
        // Call this after createGrade or other appends so that name lookups find the new rows.
        mGradesTable.sort(new ArrayTable.StringRowComparator(COLUMN_GRADE_NAME));
	}

    @Override
	public String toString()
	{
		return mLoadedGradeConfigFile.getAbsolutePath();
	}

    @Override
    public boolean equals(final Object o)
    {
        // Equal to another GradeLibFile whose config file is equal, or to a File equal to this
        // config file.
        boolean retval = false;
        if (o instanceof GradeLibFile)
        {
            final GradeLibFile other = (GradeLibFile) o;
            retval = other.mLoadedGradeConfigFile.equals(mLoadedGradeConfigFile);
        }
        else
        {
            if (o instanceof File)
            {
                retval = o.equals(mLoadedGradeConfigFile);
            }
        }

        return retval;
    }

    private static boolean convertAutoStopStringValueToBoolean(final String autoStopStr)
    {
        return StringUtils.containsIgnoreCase(autoStopStr, AUTOSTOP);
    }

    private static String convertBooleanToAutoStopString(final boolean autoStopEnabled)
    {
        return autoStopEnabled ? AUTOSTOP : StringUtils.EMPTY;
    }

    private static int searchGradeName(final ArrayTable table, final String gradeName)
    {
        // setKey and search must run as one step on the shared key; without the lock, a concurrent
        // lookup could replace the key between them and return another grade's row.
        synchronized (GRADE_NAME_SEARCH_KEY)
        {
            GRADE_NAME_SEARCH_KEY.setKey(COLUMN_GRADE_NAME, gradeName);
            return GRADE_NAME_SEARCH_KEY.search(table);
        }
    }
}
