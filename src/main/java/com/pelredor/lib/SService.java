/*
 * Background service that waits until the game has stored a data path in the global preferences.
 * Once it has, the service loads the native modules, calls native reload with that path and
 * listens for the per-minute time tick through SReciever. g_Service holds the running instance,
 * and the static helpers that read preferences or system services go through it, so onCreate must
 * have run first. timeStartup starts a repeating timer that calls native breathe on every tick and
 * native schedule on every fifth one. notification posts a launch notification unless the game
 * activity is on top, and a crash handler restarts the service and kills the process.
 */
package com.pelredor.lib;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.lk.szrus.R;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SService extends Service{
	static SService g_Service = null;
	/**
	 * Counts timer ticks; schedule runs whenever the count is a multiple of g_ScheduleTimes, that
	 * is on ticks 0, 5, 10 and so on.
	 */
	static long g_ScheduleCounter = 0;
	static final int g_ScheduleTimes = 5;
	/**
	 * Holds the timer period in milliseconds once timeStartup has run.
	 */
	static int g_TimeBreatheInterval = 60;
	static final int g_MinNotifyInterval = 600;
	/**
	 * One fixed id, so each new notification replaces the previous one and clearAllNotify removes
	 * it.
	 */
	static final int g_NotificationId = 6666;
	Timer m_BreatheTimer;
	SReciever m_Receiver;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("SOG Service", "service OnStartup command");
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		Log.d("SOG", "sog service startuping");

		// Set before the data-path check, so the static preference getters work even when startup
		// stops early.
		g_Service = this;

		String dataChk = getDataPath();
		// Empty DataPath means the game has not written its paths yet; the service then stays up
		// with no native code, receiver or crash handler.
		if (dataChk.length() == 0) {
			Log.d("SOG", "sog service startup without install complete");

			return;
		}

		try {
			LinkedList<String> lModuleList = new LinkedList<String>();
			lModuleList.add("gnustl_shared");
			lModuleList.add("compress");
			lModuleList.add("script");
			lModuleList.add("iconv");
			lModuleList.add("push");

			// Prefers a copy of each module under LibPath, for example LibPath/libpush.so, and
			// otherwise loads the packaged one by name; modules load in list order.
			Iterator<String> it = lModuleList.iterator();
			while (it.hasNext()) {
				String lCurModule = it.next();
				String lTryModule = getLibPath() + File.separator
						+ "lib" + lCurModule + ".so";

				File file = new File(lTryModule);
				if (!file.exists()) {
					System.loadLibrary(lCurModule);
				} else {
					System.load(lTryModule);
				}
			}

			Log.d("SOG", "sog service reloading");
			// reload runs only after every module has loaded; a failure in any load skips reload,
			// the receiver and the crash handler.
			reload(getDataPath());

			try {
				// 获得 IntentFilter
				IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
				// 实例化 BroadcastReceiver对象
				m_Receiver = new SReciever();
				// 注册 receiver
				registerReceiver(m_Receiver, filter);
			}  catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}

			// Installed last, so it only covers crashes after native startup succeeded.
			Thread.setDefaultUncaughtExceptionHandler(new MyHandler(
					getApplicationContext()));
			Log.d("SOG", "sog service startup when crash");
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}

	@Override
	public void onDestroy() {
		Log.d("SOG", "sog service shutdown");
		// Both can be null when onCreate returned early or timeStartup never ran.
		if (m_Receiver != null) {
			unregisterReceiver(m_Receiver);
		}
		if (m_BreatheTimer != null) {
			m_BreatheTimer.cancel();
		}
	}

	public static boolean isGameRunning() {

		return false;
	}

	public static void notification(String title, String content,
			long push_time) {
		try {
			ActivityManager am = (ActivityManager) g_Service
					.getSystemService(Context.ACTIVITY_SERVICE);
			// Looks only at the top task; if its top activity is SNativeActivity with at least one
			// running activity, nothing is posted.
			List<RunningTaskInfo> taskList = am.getRunningTasks(1);
			Iterator<RunningTaskInfo> it = taskList.iterator();

			// No notification while the game is in the foreground
			while (it.hasNext()) {
				RunningTaskInfo runingTask = it.next();
				if (runingTask.topActivity.getClassName().equals(
						"com.pelredor.lib.SNativeActivity")) {
					if (runingTask.numRunning >= 1)
						return;
				}
			}

			NotificationManager nm = (NotificationManager) g_Service
					.getSystemService(Context.NOTIFICATION_SERVICE);

			if (nm != null) {
				Notification triggerNotify;
				// Tapping opens SLaunchActivity in a new task that is kept out of history.
				Intent notificationIntent = new Intent(g_Service,
						SLaunchActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				PendingIntent contentIntent = PendingIntent.getActivity(
						g_Service, 0, notificationIntent, 0);
				// Builder API from Honeycomb on; older releases use the legacy constructor, which
				// shows the app name as the title instead of the given title.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					triggerNotify = new Notification.Builder(g_Service)
							.setContentTitle(title)
							.setContentText(content)
							.setContentIntent(contentIntent) // 设置 PendingIntent
							.setAutoCancel(true) // 点击后自动关闭
							.setSmallIcon(R.drawable.ic_launcher)
							.setDefaults(Notification.DEFAULT_ALL).build();
				} else {
					triggerNotify = new Notification(R.drawable.ic_launcher,
							content, System.currentTimeMillis());
					triggerNotify.flags |= Notification.FLAG_AUTO_CANCEL;
					triggerNotify.defaults |= Notification.DEFAULT_SOUND;
					triggerNotify
							.setLatestEventInfo(g_Service, g_Service
									.getResources().getString(R.string.app_name),
									content, contentIntent);
				}
				nm.notify(g_NotificationId, triggerNotify);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	public static native void reload(String Path);

	/**
	 * These three getters read the global preferences file through g_Service and return an empty
	 * string when the key is unset.
	 */
	public static String getDataPath() {
		SharedPreferences pPreferences = g_Service.getSharedPreferences(
				"global", MODE_PRIVATE);
		return pPreferences.getString("DataPath", "");
	}

	public static String getLibPath() {
		SharedPreferences pPreferences = g_Service.getSharedPreferences(
				"global", MODE_PRIVATE);
		return pPreferences.getString("LibPath", "");
	}

	public static String getLogPath() {
		SharedPreferences pPreferences = g_Service.getSharedPreferences(
				"global", MODE_PRIVATE);
		return pPreferences.getString("LogPath", "");
	}

	public static void clearAllNotify() {
		try{
			NotificationManager nm = (NotificationManager) g_Service
					.getSystemService(Context.NOTIFICATION_SERVICE);
	
			if (nm != null) {
				nm.cancel(g_NotificationId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	public static void timeStartup(int nBreatheInterval) {
		// Argument is in seconds, so 30 gives a 30000 ms period; the first run fires at once.
		g_TimeBreatheInterval = nBreatheInterval * 1000;
		// Cancels any earlier timer so only one breathe loop runs at a time.
		if (g_Service.m_BreatheTimer != null) {
			g_Service.m_BreatheTimer.cancel();
		}
		g_Service.m_BreatheTimer = new Timer();
		g_Service.m_BreatheTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Exceptions are caught inside run because one escaping would end the
						// Timer thread and stop all later ticks.
						try {
							Log.d("SOG", "sog service breathe begin");
							if (g_ScheduleCounter % g_ScheduleTimes == 0)
								schedule();
							g_ScheduleCounter++;
							breathe();
							Log.d("SOG", "sog service breathe end");
						} catch (Exception e) {
							e.printStackTrace();
						} catch (Error e) {
							e.printStackTrace();
						}
					}
				}, 0, g_TimeBreatheInterval);
	}

	public static native void schedule();
	public static native void breathe();

	/**
	 * Crash handler for every thread: it asks the system to start this service again, then ends
	 * the process so a fresh instance takes over.
	 */
	private class MyHandler implements Thread.UncaughtExceptionHandler {
		private MyHandler(Context context) {
			m_context = context;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {

			Intent i = new Intent();
			i.setClass(SService.this.getApplicationContext(), SService.class);
			SService.this.getApplicationContext().startService(i);

			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}

		private Context m_context;
	}
}
