package com.veldatro.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the parts of Android that Robolectric only records: it delivers broadcasts, runs started
 * services and fires alarms. It also sets up the device a game runs on.
 */
public final class AndroidSystem {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void deliver() {
		// Pending broadcasts run first, since their receivers start the services taken below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Loops because a service may start another service, directly or through a broadcast.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			try {
				// Only IntentService subclasses can run here; any other started service fails the
				// cast.
				Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
				Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Fires the next scheduled alarm and gives the time it was set for.
	 */
	public static long fireNextAlarm() throws Exception {
		// Takes the alarm off the schedule; with none scheduled this fails with a
		// NullPointerException.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// Sending only queues the alarm's broadcast; deliver runs it.
		alarm.operation.send();
		deliver();
		return alarm.triggerAtTime;
	}

	public static void installPlayServices() {
		PackageInfo playServices = new PackageInfo();
		// Only the package name is set, which is all DeviceUtility.checkPlayServices looks for.
		playServices.packageName = "com.google.android.gms";
		shadowOf(app().getPackageManager()).installPackage(playServices);
	}

	/**
	 * Registers the game's activity as the package's launcher, as the game's own manifest does.
	 */
	public static ComponentName registerLauncher(Class<? extends Activity> activity) {
		ComponentName component = new ComponentName(app(), activity);
		ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
		packageManager.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(component, filter);
		return component;
	}

	/**
	 * Waits up to ten seconds for a log line of the tag that holds the text, and gives it.
	 */
	public static String awaitLog(String tag, String text) throws InterruptedException {
		// Polls 100 times 100 ms apart, because lines come from other threads such as
		// NetworkUtil's request thread.
		for (int i = 0; i < 100; i++) {
			String line = logged(tag, text);
			if (line != null) {
				return line;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Never logged under " + tag + ": " + text);
	}

	/**
	 * Gives the first matching line or null, without waiting.
	 */
	public static String logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return item.msg;
			}
		}
		return null;
	}
}
