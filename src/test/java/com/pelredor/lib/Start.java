/*
 * Runs the app start in one test and prints each step with a "[start]" prefix. It starts a
 * PlatformServer from lk_config.cfg, sets up the launcher, and feeds the service and activity
 * intents the launcher started into Robolectric's service and activity builders, so each piece
 * starts as the app would start it. It then calls SSDK.login, lets the looper run, starts the
 * timer with timeStartup(60), calls deinit, and finally cancels the breathe timer and stops the
 * server.
 */
package com.pelredor.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.PlatformServer;

/**
 * Starts the program in its host: the platform server stand-in, then the launcher, the service
 * and the game screen as the app opens them; then the engine's first SDK calls. Prints what
 * happens. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private static void say(String text) {
		System.out.println("[start] " + text);
	}

	/**
	 * Runs seconds * 10 rounds of 100 ms looper idle plus a 100 ms sleep; for example, settle(2)
	 * gives 20 rounds. An interrupt ends it early without rethrowing.
	 */
	private static void settle(int seconds) {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Test
	public void start() throws Exception {
		Properties config = new Properties();
		config.load(RuntimeEnvironment.getApplication().getAssets().open("lk_config.cfg"));
		PlatformServer server = new PlatformServer(config);
		say("platform server stand-in at " + config.getProperty("ACCOUNT_URL"));

		SLaunchActivity launcher = Robolectric.buildActivity(SLaunchActivity.class).setup().get();
		say("launcher set DataPath " + launcher.getSharedPreferences("global", 0).getString("DataPath", ""));
		Intent service = shadowOf(launcher).getNextStartedService();
		say("launcher starts " + service.getComponent().getShortClassName());
		// The service is created from the launcher's own intent and then started with flags 0 and
		// startId 1.
		Robolectric.buildService(SService.class, service).create().startCommand(0, 1);
		// Clears any default uncaught exception handler that was installed while the service was
		// created.
		Thread.setDefaultUncaughtExceptionHandler(null);
		Intent game = shadowOf(launcher).getNextStartedActivity();
		say("launcher opens " + game.getComponent().getShortClassName() + ", finishing: " + launcher.isFinishing());
		Robolectric.buildActivity(SNativeActivity.class, game).setup();
		say("game screen is up; the engine logs in");

		// The login answer arrives through the main looper, which settle(2) then runs.
		SSDK.login(SUtility.gCurActivity, "");
		settle(2);
		say("the engine starts its timer and exits");
		SService.timeStartup(60);
		SSDK.deinit();
		settle(1);
		// The timer started by timeStartup is cancelled through g_Service before the server stops,
		// so it does not outlive the run.
		SService.g_Service.m_BreatheTimer.cancel();
		server.stop();
	}
}
