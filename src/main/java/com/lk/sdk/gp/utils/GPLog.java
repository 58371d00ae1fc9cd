/*
 * Writes debug messages to the Android log under the LK_Platform tag.
 */
package com.lk.sdk.gp.utils;

import android.util.Log;

public class GPLog {

	private static final String TAG = "LK_Platform";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
