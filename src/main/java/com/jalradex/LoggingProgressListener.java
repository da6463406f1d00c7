/*
 * Logs progress for a stream transfer: the running byte count, the rate and, when the expected
 * size is known, percent done. Callers report each chunk through onProgress and finish with a
 * non-positive count, which forces the final line.
 */
package com.jalradex;

import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class LoggingProgressListener implements IOUtils.IOProgress {

	private Logger mLogger;
	private boolean mIsSend;
	private long mExpectedBytes;
	private long mTotalBytes;
	private Stopwatch mStopwatch;
	private long mLastUpdateSec;

	public LoggingProgressListener(Logger logger, boolean isSend, long expectedSize) {
		mLogger = logger;
		mIsSend = isSend;
		mExpectedBytes = expectedSize;
		mStopwatch = Stopwatch.createStarted();
	}

	@Override
	public void onProgress(int bytesTransferred) {

		// A zero or negative count marks the end of the transfer: it adds no bytes but always
		// logs.
		boolean isDone = bytesTransferred <= 0;

		if(!isDone) {
			mTotalBytes += bytesTransferred;
		}

		long elapsedMs = mStopwatch.elapsed(TimeUnit.MICROSECONDS);
		long elapsedSecs = TimeUnit.MICROSECONDS.toSeconds(elapsedMs);
		// Between chunks, a line is logged at most once per even whole second of elapsed time, so
		// roughly every two seconds.
		if(isDone || (elapsedSecs > mLastUpdateSec && (elapsedSecs % 2 == 0)) ) {
			mLastUpdateSec = elapsedSecs;
			// The rate is in MiB per second, worked out from elapsed microseconds; e.g. 10485760
			// bytes after 4000000 microseconds gives 2.5.
			float transferRate = mTotalBytes/1048576f/(elapsedMs/1000000f);
			String sentOrRecv = mIsSend ? "sent" : "received";
			if(mExpectedBytes > 0) {
				float percent = 100f*mTotalBytes/mExpectedBytes;

				mLogger.info("bytes {}: {}, transferRate: {} Mb/s, Percent done: {}", sentOrRecv, mTotalBytes, transferRate, percent);
			} else {
				mLogger.info("bytes {}: {}, transferRate: {} Mb/s", sentOrRecv, mTotalBytes, transferRate);
			}
		}
	}

}
