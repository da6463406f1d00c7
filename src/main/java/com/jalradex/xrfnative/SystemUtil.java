/*
 * Loads the native library chosen by the os.name property: by library name on Android or Linux,
 * and from a fixed path under C: on Windows or under the user's home on Mac OS X. On any other
 * system it throws.
 */
package com.jalradex.xrfnative;

import java.io.File;

public final class SystemUtil {

	public static void loadNativeLibrary(String pbType){
        // When os.name is unset, the default value makes the Android branch run.
        String osName = System.getProperty("os.name", "Android");

		if ("Android".equals(osName) || "Linux".equals(osName)) {
			System.loadLibrary("xrffunk");
        } else if (osName.contains("Windows")) {
			System.load("C:" + File.separator + "jalradex" + File.separator + "xrffunk.dll");
		} else if("Mac OS X".equals(osName)){
            System.load(System.getProperty("user.home") + File.separator
                    + "jalradex" + File.separator + "libXRFFunk.dylib");
        } else {
            throw new UnsupportedOperationException("If you are seeing this message, you must be on a Linux system. Sorry...");
        }
	}
}
