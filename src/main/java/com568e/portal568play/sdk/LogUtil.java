/*
 * Writes SDK debug messages to the Android log at error level. It does so only when the marker
 * resource "META-INF/sdk_debug.txt" was found on the class path as the singleton was built;
 * otherwise every log call does nothing.
 */
package com568e.portal568play.sdk;

import android.util.Log;

import java.io.InputStream;

class LogUtil {
	private static LogUtil instance = null;
	private static final String LOG_TAG = "SDK568Play Debug";
	public boolean consoleLogEnabled;

	public static LogUtil getInstance() {
		if (instance == null) {
			instance = new LogUtil();
		}

		return instance;
	}

	private LogUtil() {
		try {
			InputStream is = getClass().getClassLoader().getResourceAsStream("META-INF/sdk_debug.txt");

			if (is == null) {
				// Only enable console log when this file exists
				return;
			}

			consoleLogEnabled = true;
			is.close();
		} catch (Exception ignore) {
			// ignore
		}
	}

	public void log(String log) {
		if (consoleLogEnabled) {
			// String.valueOf turns a null message into the text "null" instead of passing null on.
			Log.e(LOG_TAG, String.valueOf(log));
		}
	}
}
