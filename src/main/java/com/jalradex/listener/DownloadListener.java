/*
 * Callback interface that receives a count of downloaded bytes as a long.
 */
package com.jalradex.listener;

public interface DownloadListener {
	void onBytesDownloaded(long numberOfBytes);
}
