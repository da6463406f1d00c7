/*
 * Callback interface whose single method receives a downloaded byte count.
 */
package com.jalradex;

public interface DownloadListener {
    void onBytesDownloaded(long bytesDownloaded);
}
