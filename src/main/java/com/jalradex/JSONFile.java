/*
 * Reads and writes one Gson-serialised object in a JSON file. Loading from a stream buffers all
 * bytes first so that a failed parse can be retried with a 12-hour date format. Saving writes a
 * temporary file in the same folder and then moves it over the target. When no file is set, loads
 * return null and save does nothing.
 */
package com.jalradex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

public class JSONFile<T> {
	protected final File mFile;
	private final Gson mGson;
	public JSONFile() {
		this(null);
	}
	public JSONFile(File file) {
		mFile = file;
		// The 24-hour date pattern is used both for saving and for the first load attempt.
		mGson = new GsonBuilder()
			.setDateFormat("MMM d, yyyy HH:mm:ss")
			.serializeNulls()
			.serializeSpecialFloatingPointValues()
			.setPrettyPrinting()
			.enableComplexMapKeySerialization()
			.create();
	}
	/**
	 * The stream opened here is closed by the stream overload's try-with-resources.
	 */
	public T load(Class<? extends T> classType) throws IOException {
		if (mFile == null) {
			return null;
		}
		return load(classType, new FileInputStream(mFile));
	}
	public T load(Class<? extends T> classType, final InputStream is) throws IOException {
		// buffer the content so the second attempt can read it again
		byte[] content;
		// The caller's stream is closed here once it has been drained into memory.
		try (InputStream input = is) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int count;
			while ((count = input.read(chunk)) != -1) {
				buffer.write(chunk, 0, count);
			}
			content = buffer.toByteArray();
		}
		// Only a syntax error triggers the retry. Other Gson or IO exceptions propagate, and a
		// second syntax failure propagates from the retry.
		try (JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(content), StandardCharsets.UTF_8))) {
			return mGson.fromJson(reader, classType);
		} catch (JsonSyntaxException ex) {
			//try again with new date format
			try (JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(content), StandardCharsets.UTF_8))) {
				// The settings match mGson except for the AM/PM date pattern, so files written in
				// that format can still be read.
				Gson gson = new GsonBuilder()
					.setDateFormat("MMM d, yyyy h:mm:ss a")
					.serializeNulls()
					.serializeSpecialFloatingPointValues()
					.setPrettyPrinting()
					.enableComplexMapKeySerialization()
					.create();
				return gson.fromJson(reader, classType);
			}
		}
	}
	public T load(Type typeOfT) throws IOException {
		if (mFile != null) {
			// Unlike the stream path, this reads through FileReader and makes no retry with the
			// alternate date format.
			try (JsonReader reader = new JsonReader(new FileReader(mFile))) {
				return ((T) mGson.fromJson(reader, typeOfT));
			}
		}
		return null;
	}
	public ArrayList<Type> loadArrayFrom(Type type) throws IOException {
		if (mFile != null) {
			try (JsonReader reader = new JsonReader(new FileReader(mFile))) {
				return ((ArrayList<Type>) mGson.fromJson(reader, type));
			}
		}
		return null;
	}
	public void save(T obj) throws IOException {
		if (mFile != null) {
			File parentDir = mFile.getParentFile();
			// We'll write new version to a temporary file and if that succeeds then rename it over top the old file
			final File tmpFile = File.createTempFile("tmp", "", parentDir);
			try (FileWriter writer = new FileWriter(tmpFile)) {
				mGson.toJson(obj, writer);
			}
			Files.move(tmpFile.toPath(), mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}	
	public boolean exists() {
		return mFile != null && mFile.exists();
	}
	@Override
	public String toString() {
		return mFile != null ? mFile.getAbsolutePath() : "";
	}
	public File getFile() {
		return mFile;
	}
}
