package com.jalradex.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThreadUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(ThreadUtil.class);
	
	private ThreadUtil() {

	}
	
	/**
	 * Tries to sleep for the specified amount of time. Will just stop sleeping if any exception occurs.
	 * 
	 * @param time The time in milliseconds to sleep. 
	 */
	public static void tryToSleep(long time) {
		// A null follow-up means only the sleep runs.
		tryToSleep(time, null);
	}

	/**
	 * Tries to sleep for the specified amount of time, running the passed runnable after. Will just stop sleeping if any exception occurs. 
	 * 
	 * @param time The time in milliseconds to sleep before running the passed Runnable. 
	 * @param finallyBlock Runnable to run after the sleep, may be null.
	 */
	public static void tryToSleep(long time, Runnable finallyBlock) {

		// Zero or negative times return at once, and the follow-up Runnable is then not run
		// either.
		if (time <= 0) {
			return;
		}

		try {

			Thread.sleep(time);

		} catch (Exception e) {

			// Any failure is logged, and an interruption also restores the interrupt flag; the
			// finally block still runs the follow-up.
			LOGGER.error(e.toString());
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			
		} finally {

			if (finallyBlock != null) {
				finallyBlock.run();
			}

		}
	}
}
