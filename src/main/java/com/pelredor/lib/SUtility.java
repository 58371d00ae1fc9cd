package com.pelredor.lib;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridge between the native engine and the Java side: script calls, data path, and the input and
 * wait dialogs that the engine opens.
 */
public class SUtility {
	// Set by the game screen; every UI call of the engine goes through it.
	public static Activity gCurActivity = null;
	static SVKeyboard gKeyboard = null;
	static SWait gWait = null;

	static native void runScript(String script);
	static native void inputDone(String text);

	/**
	 * Runs an engine script on the UI thread.
	 */
	public static void excFromUIThread(final String script) {
		gCurActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				runScript(script);
			}
		});
	}

	/**
	 * Returns the "global" preference DataPath, or an empty string when it is not set.
	 */
	public static String getDataPath() {
		return gCurActivity.getSharedPreferences("global", Context.MODE_PRIVATE)
				.getString("DataPath", "");
	}

	/**
	 * Hands the edited text to the engine and closes the input dialog.
	 */
	public static void triggerInput() {
		inputDone(SVKeyboard.curVKString);
		if (gKeyboard != null) {
			gKeyboard.dismiss();
			gKeyboard = null;
		}
	}

	/**
	 * Called by the engine: opens the input dialog with a preset text, cursor and mask.
	 */
	public static void openKeyboard(final String text, final int cursor, final int mask) {
		gCurActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SVKeyboard.curVKString = text;
				SVKeyboard.curVKCursor = cursor;
				SVKeyboard.curVKMask = mask;
				gKeyboard = new SVKeyboard(gCurActivity);
				gKeyboard.show();
			}
		});
	}

	/**
	 * Called by the engine: shows the wait dialog with the text and a spinner, or blank when the
	 * text is empty.
	 */
	public static void openWait(final String text) {
		gCurActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (gWait == null) {
					gWait = new SWait(gCurActivity);
					gWait.show();
				}
				if (text == null || text.length() == 0) {
					gWait.configureForBlank();
				} else {
					gWait.setTxt(text);
				}
			}
		});
	}

	/**
	 * Called by the engine: closes the wait dialog.
	 */
	public static void closeWait() {
		gCurActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (gWait != null) {
					gWait.dismiss();
					gWait = null;
				}
			}
		});
	}

	/**
	 * Reads an ini file of [Section] lines and key=value lines.
	 */
	public static class SIniReader {
		private Map<String, String> values = new HashMap<String, String>();

		public SIniReader(String path, String charset) throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(path), charset));
			try {
				String section = "";
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					int eq = line.indexOf('=');
					if (line.startsWith("[") && line.endsWith("]")) {
						section = line.substring(1, line.length() - 1).trim();
					} else if (eq > 0) {
						values.put(section + "\n" + line.substring(0, eq).trim(),
								line.substring(eq + 1).trim());
					}
				}
			} finally {
				reader.close();
			}
		}

		/**
		 * Returns the value, or null when the section has no such key.
		 */
		public String getValue(String section, String key) {
			return values.get(section + "\n" + key);
		}
	}
}
