/*
 * Wraps android.util.Log under one fixed tag and prefixes each message with "[aTag.java]".
 */
package com.velvalor.app.util;

import android.util.Log;

public class Logger {
	private static final String TAG = "cyritec";
	/**
	 * Because enabled is false, every level method below writes nothing.
	 */
	private static final boolean enabled = false;

	public static void error(String aTag, String message) {
		if (enabled)
			Log.e(TAG, "[" + aTag + ".java] " + message);
	}
	
	public static void debug(String aTag, String message) {
		if (enabled)
			Log.d(TAG, "[" + aTag + ".java] " + message);
	}
	
	public static void info(String aTag, String message) {
		if (enabled)
			Log.i(TAG, "[" + aTag + ".java] " + message);
	}
	
	public static void verbose(String aTag, String message) {
		if (enabled)
			Log.v(TAG, "[" + aTag + ".java] " + message);
	}
	
	public static void warning(String aTag, String message) {
		if (enabled)
			Log.w(TAG, "[" + aTag + ".java] " + message);
	}
	
	/**
	 * Unlike the level methods, this one ignores enabled and always logs at info level.
	 */
	public static void printDataLog(byte[] pData, String pDescription) {
		StringBuilder stringBuilder = new StringBuilder();
		int dataLength = pData.length;
		for (int ix = 0; ix < dataLength; ++ix) {
			// Each byte is masked to 0..255 and printed as unpadded hex, so the bytes {5, -1} give
			// "5 ff ".
			stringBuilder.append(Integer.toHexString(pData[ix] & 0xFF)).append(" " );
		}
		Log.i(TAG, pDescription + " : " + stringBuilder.toString());			
	}
}
