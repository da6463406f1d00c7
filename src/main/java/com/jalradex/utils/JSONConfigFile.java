package com.jalradex.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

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
		
		FileWriter writer = new FileWriter(tmpFile);
		boolean written = false;
		try
		{
			mGson.toJson(value,writer);
			writer.close();
			written = true;
		}
		finally
		{
			if (!written)
			{
				try
				{
					writer.close();
				}
				catch (IOException ignored)
				{
				}
				tmpFile.delete();
			}
		}
		
		if (!tmpFile.renameTo(mFile))
		{
			mFile.delete();
			if (!tmpFile.renameTo(mFile))
			{
				tmpFile.delete();
				throw new IOException("Could not rename " + tmpFile + " to " + mFile);
			}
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
