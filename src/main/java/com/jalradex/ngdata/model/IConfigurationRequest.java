/*
 * A read-only record of a configuration file request: id, timestamp, configuration and file names,
 * file id, size, hash, user and error code.
 */
package com.jalradex.ngdata.model;

public interface IConfigurationRequest {

    int getId();

    long getTimestamp();

    String getConfigurationName();

    String getFileName();

    String getFileId();

    int getSize();

    String getHash();

    String getUserName();

    String getErrorCode();
}
