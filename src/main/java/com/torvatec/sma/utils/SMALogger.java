package com.torvatec.sma.utils;

import android.util.Log;

public final class SMALogger {

	public static Boolean getDebugLog() {
		return debugLog;
	}

	/**
	 * Changes only what getDebugLog returns. The LOG_* flags were fixed at class load and ignore
	 * later changes.
	 */
	public static void setDebugLog(Boolean debugLog) {
		SMALogger.debugLog = debugLog;
	}
	
	

	/**
	 * Must stay declared above ENABLE_LOG, which reads its initial value once during static
	 * initialization.
	 */
	private static Boolean debugLog = true;
	
	/**
	 * Turns log on/off for the SMA package.
	 */
	
	private static final boolean ENABLE_LOG = debugLog & true;

	
	/**
	 * Turn specific outputs for desired log levels on/off here.
	 */

	private static final boolean LOG_DEBUG = ENABLE_LOG & true;
	/**
	 * Each level can be silenced here. Like ENABLE_LOG, these flags are fixed once the class
	 * loads.
	 */
	private static final boolean LOG_VERBOSE = ENABLE_LOG & true;
	private static final boolean LOG_WARNING = ENABLE_LOG & true;
	private static final boolean LOG_INFO = ENABLE_LOG & true;
	private static final boolean LOG_ERROR = ENABLE_LOG & true;

	/**
	 * Private constructor to enforce utility/helper class notion.
	 */
	
	private SMALogger() {
		
	}
		
	/**
	 * Sends a DEBUG message to log cat.
	 * 
	 * @param iTag
	 *            LogCat tag
	 * @param iMessage
	 *            LogCat message
	 */

	public static void debug(String iTag, String iMessage) {

		// Each level method checks its own flag, so turning ENABLE_LOG off silences all of them
		// together.
		if (LOG_DEBUG) {
			Log.d(iTag, iMessage);
		}
	}

	/**
	 * Sends a VERBOSE message to log cat.
	 * 
	 * @param iTag
	 *            LogCat tag
	 * @param iMessage
	 *            LogCat message
	 */

	public static void verbose(String iTag, String iMessage) {

		if (LOG_VERBOSE) {
			Log.v(iTag, iMessage);
		}
	}

	/**
	 * Sends a WARNING message to log cat.
	 * 
	 * @param iTag
	 *            LogCat tag
	 * @param iMessage
	 *            LogCat message
	 */

	public static void warn(String iTag, String iMessage) {

		if (LOG_WARNING) {
			Log.w(iTag, iMessage);
		}
	}

	/**
	 * Sends a stack trace to the specified log message.
	 * 
	 * @param iTag
	 *            LogCat tag
	 * @param iThrowable
	 *            Throwable message
	 */

	public static void warn(String iTag, Throwable iThrowable) {

		if (LOG_WARNING) {
			Log.w(iTag, iThrowable);
		}
	}

	/**
	 * Sends an INFO message to log cat.
	 * 
	 * @param iTag
	 *            LogCat tag
	 * @param iMessage
	 *            LogCat message
	 */

	public static void info(String iTag, String iMessage) {

		if (LOG_INFO) {
			Log.i(iTag, iMessage);
		}
	}

	/**
	 * Sends an ERROR message to log cat.
	 * 
	 * @param iTag
	 *            LogCat tag
	 * @param iMessage
	 *            LogCat message
	 */

	public static void error(String iTag, String iMessage) {

		if (LOG_ERROR) {
			Log.e(iTag, iMessage);
		}
	}
}
