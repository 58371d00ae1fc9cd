/*
 * Startup step that saves the install's files, native-library and cache directories in the
 * "global" preferences, then starts SService and the game screen and closes itself.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

/**
 * Launcher: sets the install paths on the first start, then starts the service and the game
 * screen.
 */
public class SLaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pPreferences = getSharedPreferences("global", MODE_PRIVATE);
		// The paths are written only while DataPath is empty, normally on the first start.
		if (pPreferences.getString("DataPath", "").length() == 0) {
			Log.d("SOG", "sog install paths");
			pPreferences.edit()
					.putString("DataPath", getFilesDir().getAbsolutePath())
					.putString("LibPath", getApplicationInfo().nativeLibraryDir)
					.putString("LogPath", getCacheDir().getAbsolutePath())
					.commit();
		}
		startService(new Intent(this, SService.class));
		startActivity(new Intent(this, SNativeActivity.class));
		// Finishing leaves the game screen without this activity beneath it.
		finish();
	}
}
