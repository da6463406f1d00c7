/*
 * Keeps the object JSONFile loads in memory and returns it again until the file's last-modified
 * time passes the time recorded at the last load. Both load overloads share one cached object and
 * timestamp, so a call with another type returns the first result while the file is unchanged.
 */
package com.jalradex;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file that will be cached after loading so it does not need to be re-parsed on future calls
 */
public class CacheJSONFile<T> extends JSONFile<T> {
	private final static Logger LOGGER = LoggerFactory.getLogger(CacheJSONFile.class);


	private long mCacheTime;
	private T mCachedObj;
	
	public CacheJSONFile(File file) {
		super(file);
	}
	
	public boolean isOutOfDate() {
		long lastModified = mFile.lastModified();
		return mCachedObj == null || lastModified > mCacheTime;
	}
	
	@Override
	public T load(Class<? extends T> classType) throws IOException {
		long lastModified = mFile.lastModified();
		
		if (mCachedObj == null || lastModified > mCacheTime) {
			mCachedObj = super.load(classType);
			// Stores the time read before loading, so a change written during the load causes a
			// reload on the next call.
			mCacheTime = lastModified;
		}
		return mCachedObj;
	}
	
	@Override
	public T load(Type typeOfT) throws IOException {
		long lastModified = mFile.lastModified();
		
		if (mCachedObj == null || lastModified > mCacheTime) {
			mCachedObj = super.load(typeOfT);
			mCacheTime = lastModified;
		}
		return mCachedObj;
	}
	
	/**
	 * If the file doesn't exist, save defaultValue and return it
	 */
	public T get(Class<? extends T> classType, T defaultValue) throws IOException {
		if (!exists()) {
            if(defaultValue != null) {
                save(defaultValue);
            }else{
                LOGGER.warn("cannot save null data");
            }
			return defaultValue;
		} else {
			return load(classType);
		}
	}
	
	/**
	 * Only the object is dropped; the null makes the next load reread the file.
	 */
	public void clearCache() {
		mCachedObj = null;
	}
}
