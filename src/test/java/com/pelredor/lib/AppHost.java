/*
 * Base for the Robolectric tests. Before each test it sends System.out into a buffer, starts a
 * PlatformServer on the address in lk_config.cfg and sets up an SNativeActivity; after each test
 * it resets the static billing state, stops the server and restores the console. Tests wait with
 * waitFor, which advances the main looper while background threads and the server do their work.
 */
package com.pelredor.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.utils.IabHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stub.PlatformServer;

/**
 * Starts the platform server stand-in and the game screen, and captures what the engine prints.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	protected PlatformServer server;
	protected SNativeActivity game;
	/**
	 * Holds everything printed to System.out during the test; engineOutput and waitForEngine read
	 * it.
	 */
	private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
	private PrintStream console;

	@Before
	public void startGame() throws Exception {
		// The real console is kept so that stopGame can put it back.
		console = System.out;
		// Autoflush makes each println visible in the buffer right away, which polling through
		// engineOutput relies on.
		System.setOut(new PrintStream(engine, true));
		// The server starts before the activity, so it is already listening when the screen's
		// setup runs.
		server = new PlatformServer(config());
		game = Robolectric.buildActivity(SNativeActivity.class).setup().get();
	}

	@After
	public void stopGame() {
		// These statics outlive a test within the JVM, so without this reset they would leak into
		// the next test.
		IabHelper.paid = false;
		IabHelper.owned.clear();
		server.stop();
		System.setOut(console);
	}

	protected static Properties config() throws IOException {
		Properties config = new Properties();
		config.load(RuntimeEnvironment.getApplication().getAssets().open("lk_config.cfg"));
		return config;
	}

	protected String engineOutput() {
		return engine.toString();
	}

	/**
	 * Each round idles the main looper for 25 ms, checks, then sleeps 25 ms so that other threads
	 * can progress; 200 rounds give about ten seconds. On timeout the message includes the engine
	 * output.
	 */
	protected void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("timed out waiting for " + what + "; engine printed: " + engineOutput());
	}

	protected void waitForEngine(String line) throws InterruptedException {
		waitFor(line, () -> engineOutput().contains(line));
	}

	/**
	 * Writes users/feedback.ini of section Param under the data path, as the engine does.
	 */
	protected void writeFeedback(String... lines) throws IOException {
		File users = new File(game.getFilesDir(), "users");
		users.mkdirs();
		Files.write(new File(users, "feedback.ini").toPath(), ("[Param]\n" + String.join("\n", lines)).getBytes("UTF-8"));
		// commit writes synchronously, so the DataPath under the files dir can be read right after
		// this call.
		game.getSharedPreferences("global", 0).edit().putString("DataPath", game.getFilesDir().getPath()).commit();
	}

	/**
	 * True only if some log under the tag has exactly this message.
	 */
	protected static boolean logged(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> msg.equals(log.msg));
	}
}
