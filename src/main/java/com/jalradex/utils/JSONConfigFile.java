package com.jalradex.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Gson-backed config file. Nulls, NaN and Infinity are written out, and maps with complex keys are
 * serialized as arrays of entries.
 */
public class JSONConfigFile<T> {

	protected final File mFile;
	private final Gson mGson;
	
	public JSONConfigFile(File file)
	{
		mFile = file;
		mGson = new GsonBuilder()
		.serializeNulls()
		.serializeSpecialFloatingPointValues()
		.setPrettyPrinting()
		.enableComplexMapKeySerialization()
		.create();
	}
	
	public T load(Class<? extends T> classType) throws IOException
	{
		JsonReader reader = new JsonReader(new FileReader(mFile));
		try
		{			
			T retval = mGson.fromJson(reader, classType);
			return retval;
		}
		finally
		{
			reader.close();
		}
	}
		
	//writes to a temp file in the same directory, then renames it over the target
	public void save(T value) throws IOException
	{
		File parentDir = mFile.getParentFile();
		
		// The temp file is created in the target's own directory, so the rename stays on one file
		// system.
		File tmpFile = File.createTempFile("tmp","", parentDir);
		
		// A failed write or move throws and leaves the target as it was; the temp file is removed.
		try
		{
			try (FileWriter writer = new FileWriter(tmpFile))
			{
				mGson.toJson(value,writer);
			}
			Files.move(tmpFile.toPath(), mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		finally
		{
			tmpFile.delete();
		}
	}
	
	/**
	 * Writes straight into the target, so a failure partway through leaves a truncated file.
	 */
	public void overWriteSave(T value) throws IOException
	{
		FileWriter writer = new FileWriter(mFile);
		try
		{
			mGson.toJson(value,writer);
		}
		finally
		{
			writer.close();
		}
	}
	
	public boolean exists()
	{
		return mFile.exists();
	}
	
	public File getFile()
	{
		return mFile;
	}
}
