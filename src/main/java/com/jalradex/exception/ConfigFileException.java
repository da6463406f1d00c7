/*
 * Checked I/O exception that also records the path of the configuration file involved, next to the
 * usual message or cause, so a handler can report the failing file through getFilePath.
 */
package com.jalradex.exception;

import java.io.IOException;

public class ConfigFileException extends IOException {
    private String mFilePath;

    public ConfigFileException(String file, String detailMessage) {
        super(detailMessage);

        mFilePath = file;
    }
    public ConfigFileException(String file, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);

        mFilePath = file;
    }
    public ConfigFileException(String file, Throwable throwable) {
        super(throwable);

        mFilePath = file;
    }

    public String getFilePath() {
        return mFilePath;
    }

}
