/*
 * Reports whether the file changed since the last markLoaded call; before any such call it always
 * counts as out of date.
 */
package com.jalradex;

import java.io.File;

public class ModifyConfigFile extends File{

	private long mLoadedtime = -1;

	public ModifyConfigFile(String pathname) {
		super(pathname);
	}
	
	public boolean isOutOfDate() {
		long lastModified = lastModified();
		return mLoadedtime < 0 || lastModified > mLoadedtime;
	}

	public void markLoaded() {
		mLoadedtime = lastModified();
	}
	
}
