/*
 * Checks the app's Android pieces on Robolectric: the launcher, SService with its timers and
 * notifications, the SVKeyboard and SWait dialogs, and SUtility.SIniReader. Most checks read what
 * the engine printed to System.out (such as "reload <path>", "inputDone <text>", "breathe") or
 * what Robolectric's shadows recorded as started, posted or registered.
 */
package com.pelredor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.lk.szrus.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class GameTest extends AppHost {

	@Test
	public void launcherSetsPathsStartsServiceAndOpensGame() {
		SLaunchActivity launcher = Robolectric.buildActivity(SLaunchActivity.class).setup().get();
		// The launcher stores its own files dir as DataPath in the "global" preferences.
		assertEquals(launcher.getFilesDir().getAbsolutePath(),
				launcher.getSharedPreferences("global", 0).getString("DataPath", ""));
		assertEquals(SService.class.getName(), shadowOf(launcher).getNextStartedService().getComponent().getClassName());
		assertEquals(SNativeActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		// the game screen opened in startGame is current and has set up the SDK
		assertSame(game, SUtility.gCurActivity);
		// Set up by the SNativeActivity that AppHost.startGame built.
		assertTrue(logged("Sog", "0:init success"));
	}

	@Test
	public void serviceLoadsEngineRestartsOnTickAndBreathes() throws Exception {
		// The service loads only when DataPath is set, so DataPath is stored before the service is
		// created.
		game.getSharedPreferences("global", 0).edit().putString("DataPath", "/data/szrus").commit();
		try {
			SService service = Robolectric.buildService(SService.class).create().get();
			assertTrue(engineOutput().contains("reload /data/szrus"));
			service.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			// The tick leads to a service start, which is seen as the next started service on the
			// application shadow.
			waitFor("restart on tick", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
			SService.timeStartup(1);
			waitForEngine("breathe");
			// Cancelled so that the breathe timer does not keep firing into later tests.
			service.m_BreatheTimer.cancel();
			// "schedule" must be printed on the line directly before "breathe".
			assertTrue(engineOutput().contains("schedule" + System.lineSeparator() + "breathe"));
		} finally {
			// Clears the JVM-wide default uncaught exception handler, so that it does not carry
			// into later tests.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	@Test
	public void serviceWithoutDataPathLoadsNothing() {
		Robolectric.buildService(SService.class).create();
		assertFalse(engineOutput().contains("reload"));
		// No ACTION_TIME_TICK receiver was registered, so ticks will not restart anything.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(w -> w.intentFilter.hasAction(Intent.ACTION_TIME_TICK)));
	}

	@Test
	public void notificationOpensLauncherAndIsCleared() {
		SService service = Robolectric.buildService(SService.class).create().get();
		NotificationManager nm = service.getSystemService(NotificationManager.class);
		SService.notification("Title", "Body", 0);
		// The notification is posted under SService.g_NotificationId, and its content intent opens
		// SLaunchActivity.
		Notification posted = shadowOf(nm).getNotification(SService.g_NotificationId);
		assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(SLaunchActivity.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
		SService.clearAllNotify();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void noNotificationWhileGameIsOnTop() {
		SService service = Robolectric.buildService(SService.class).create().get();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// A faked task list with SNativeActivity on top makes the game look foreground, and then
		// nothing may be posted.
		task.topActivity = new ComponentName(game, SNativeActivity.class);
		task.numRunning = 1;
		shadowOf(service.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
		SService.notification("Title", "Body", 0);
		assertEquals(0, shadowOf(service.getSystemService(NotificationManager.class)).size());
	}

	@Test
	public void passwordInputHandsTextToEngineAndCloses() throws Exception {
		SUtility.openKeyboard("abc", 3, 4);
		SVKeyboard keyboard = (SVKeyboard) ShadowDialog.getLatestDialog();
		// The input type is set later on the main looper, so the test polls for it.
		waitFor("password mask", () -> (keyboard.inputCtrl.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
		assertEquals("abc", keyboard.inputCtrl.getText().toString());
		// Clicking the button hands the field text to the engine and dismisses the dialog.
		keyboard.findViewById(R.id.button).performClick();
		assertTrue(engineOutput().contains("inputDone abc"));
		assertFalse(keyboard.isShowing());
	}

	@Test
	public void doneActionAndEnterKeyEndMaskedNumberInput() throws Exception {
		// With these arguments the field is expected to be numeric and masked with
		// PasswordTransformationMethod.
		SUtility.openKeyboard("42", 2, 6);
		SVKeyboard keyboard = (SVKeyboard) ShadowDialog.getLatestDialog();
		waitFor("number keyboard", () -> (keyboard.inputCtrl.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER);
		assertTrue(keyboard.inputCtrl.getTransformationMethod() instanceof PasswordTransformationMethod);
		keyboard.inputCtrl.setText("17");
		// Both the Done action and a full Enter press (down, then up) hand the current text to the
		// engine.
		keyboard.inputCtrl.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(engineOutput().contains("inputDone 17"));
		keyboard.inputCtrl.setText("18");
		keyboard.inputCtrl.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		keyboard.inputCtrl.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertTrue(engineOutput().contains("inputDone 18"));
	}

	@Test
	public void waitDialogShowsTextWithSpinnerOrBlank() {
		SUtility.openWait("Loading");
		// The second openWait is checked on the same SWait instance that was taken after the
		// first.
		SWait wait = SUtility.gWait;
		assertEquals(View.VISIBLE, wait.findViewById(R.id.textView).getVisibility());
		assertEquals(View.VISIBLE, wait.findViewById(R.id.progressBar).getVisibility());
		assertEquals("Loading", ((android.widget.TextView) wait.findViewById(R.id.textView)).getText().toString());
		// Empty text hides all five views, including the spinner.
		SUtility.openWait("");
		for (int id : new int[] { R.id.textView, R.id.progressBar, R.id.n_mainTxt, R.id.n_process, R.id.n_imageView }) {
			assertEquals(View.INVISIBLE, wait.findViewById(id).getVisibility());
		}
		SUtility.closeWait();
		assertFalse(wait.isShowing());
	}

	@Test
	public void iniReaderKeepsSectionsApartAndGivesNullForMissingKeys() throws Exception {
		File ini = new File(game.getFilesDir(), "feedback.ini");
		// Both sections hold RoleName. The Param line has spaces around key and value, and a line
		// without "=" sits in between.
		Files.write(ini.toPath(), "[Other]\nRoleName=x\n[Param]\n RoleName = Hero \nno pair here\n".getBytes("UTF-8"));
		SUtility.SIniReader reader = new SUtility.SIniReader(ini.getPath(), "UTF-8");
		// The reader trims the spaces, so " RoleName = Hero " gives "Hero"; the line without a
		// pair does not stop the read.
		assertEquals("Hero", reader.getValue("Param", "RoleName"));
		assertEquals("x", reader.getValue("Other", "RoleName"));
		// A key missing from the section gives null.
		assertNull(reader.getValue("Param", "IB"));
	}
}
