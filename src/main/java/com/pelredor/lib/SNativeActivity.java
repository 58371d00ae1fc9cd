/*
 * Game screen: it publishes itself as SUtility.gCurActivity, loads the engine's native libraries,
 * and forwards every lifecycle event, activity result, new intent and configuration change to
 * SSDK.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The game screen: loads the engine's modules, sets up the SDK and forwards the lifecycle to it.
 */
public class SNativeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so engine calls that post to the UI thread find this activity.
		SUtility.gCurActivity = this;
		try {
			// The libraries load in this order; if one fails, the rest are skipped, but the error
			// is only printed and SSDK.onCreate still runs.
			for (String module : new String[] { "gnustl_shared", "compress", "script", "iconv", "push" }) {
				System.loadLibrary(module);
			}
		} catch (Error e) {
			e.printStackTrace();
		}
		SSDK.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		SSDK.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SSDK.onResume();
	}

	@Override
	protected void onPause() {
		// On the way down SSDK runs before the superclass call; on the way up it runs after it.
		SSDK.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		SSDK.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		SSDK.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SSDK.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SSDK.onNewIntent(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SSDK.onConfigChged(newConfig);
	}
}
