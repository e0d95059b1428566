/*
 * Drives whole push journeys through Robolectric. Broadcasts carry payloads to the receiver,
 * deliver runs the services they start, and the tests then read the notification manager, the
 * started activities, the Unity and server logs and the data getters. Every test begins with ADM
 * registration against a local server, a plain Activity as the game's launcher and the game in the
 * background, so pushes are shown by default. Remote notifications appear under id 2 and local
 * ones under id 3.
 */
package com.veldatro.plugins.pushnotification;

import static com.veldatro.plugins.AndroidSystem.awaitLog;
import static com.veldatro.plugins.AndroidSystem.deliver;
import static com.veldatro.plugins.AndroidSystem.fireNextAlarm;
import static com.veldatro.plugins.AndroidSystem.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import com.veldatro.plugins.AndroidSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import server.PushServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationFlowTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
	private PushServer server;
	private ComponentName game;

	@Before
	public void setUp() throws Exception {
		server = new PushServer();
		game = AndroidSystem.registerLauncher(Activity.class);
		// Also stores game-9, which the GCM tap acknowledgement later reports as gid.
		RGPushNotification.registerForADM(app, "game-9", server.url());
		// Background is the default here; only the foreground test turns it off.
		RGPushNotification.setIsGameInBackground(app, true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void push(String action, String payload) {
		// setPackage keeps the broadcast inside the app, so it reaches the plugin's receiver for
		// that action.
		app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("message", payload));
		// Runs the service that the receiver started, so any notification is posted before the
		// test looks for it.
		deliver();
	}

	private void gcmPush(String payload) {
		push("com.google.android.c2dm.intent.RECEIVE", payload);
	}

	private Notification shown(int id) {
		return shadowOf(notificationManager).getNotification(id);
	}

	private void tap(Notification notification) throws Exception {
		// The content intent is a broadcast to GCMBroadcastReceiver, so deliver is needed to run
		// the open handling.
		notification.contentIntent.send();
		deliver();
	}

	@Test
	public void gcmPushIsShownAndItsTapOpensTheGameAcknowledgesAndHandsTheDataOnce() throws Exception {
		gcmPush("{\"category\":\"message\",\"message\":\"Hello\",\"pushData\":\"gift-1\",\"pnid\":\"7\"}");
		Notification notification = shown(2);
		assertEquals("Hello", shadowOf(notification).getContentText());
		// Nothing is handed to the game before a tap.
		assertNull(RGPushNotification.getDataForRemoteNotification(app));

		tap(notification);
		assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent());
		awaitLog("UnityPlayer", "RGPluginManager.OnRemoteNotificationOpened()");
		// The acknowledgement carries pnid 7 as pid and flag 1, and ends with the game id from
		// setUp.
		assertTrue(awaitLog("PushServer", "/enterNotifyPushAndroid1.0.php?imi=").endsWith("&pid=7&flag=1&gid=game-9"));
		// The tapped notification is expected to be gone.
		assertNull(shown(2));
		assertEquals("{\"pushClicked\":true,\"pushData\":\"gift-1\"}", RGPushNotification.getDataForRemoteNotification(app));
		// A second read gives null, so the data is handed over only once.
		assertNull(RGPushNotification.getDataForRemoteNotification(app));
	}

	@Test
	public void admPushIsShownAndItsTapSendsNoAcknowledgement() throws Exception {
		// With the manufacturer set to Amazon, an ADM push is shown like a GCM push, but its tap
		// sends no acknowledgement to the server.
		ShadowBuild.setManufacturer("Amazon");
		push("com.amazon.device.messaging.intent.RECEIVE", "{\"category\":\"message\",\"message\":\"From ADM\",\"pnid\":\"8\"}");
		Notification notification = shown(2);
		assertEquals("From ADM", shadowOf(notification).getContentText());

		tap(notification);
		awaitLog("UnityPlayer", "RGPluginManager.OnRemoteNotificationOpened()");
		assertNull(logged("PushServer", "enterNotifyPushAndroid1.0.php"));
	}

	@Test
	public void tapsRouteByCategoryAndATapWithoutPayloadOpensNothing() throws Exception {
		// A url category opens a view of the payload's url instead of the game.
		gcmPush("{\"category\":\"url\",\"message\":\"Sale\",\"url\":\"http://127.0.0.1/sale\"}");
		tap(shown(2));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/sale", view.getDataString());

		// The reward category goes to the reward getter and the reward callback, not to the remote
		// ones.
		gcmPush("{\"category\":\"reward\",\"message\":\"Gems\",\"pushData\":\"gems-5\"}");
		tap(shown(2));
		assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent());
		awaitLog("UnityPlayer", "RGPluginManager.OnRewardNotificationOpened()");
		assertEquals("{\"pushClicked\":true,\"pushData\":\"gems-5\"}", RGPushNotification.getDataForReward(app));

		// An open broadcast with no message extra is ignored and starts no activity.
		app.sendBroadcast(new Intent(app, GCMBroadcastReceiver.class).setAction(GCMBroadcastReceiver.ACTION_NOTIFICATION_OPENED));
		deliver();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void historyListsEveryMessageUntilATap() throws Exception {
		gcmPush("{\"category\":\"message\",\"message\":\"One\"}");
		gcmPush("{\"category\":\"message\",\"message\":\"Two\"}");
		Notification notification = shown(2);
		// Two messages in the history turn the notification into an inbox with this summary.
		assertEquals("2 new messages", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());

		tap(notification);
		// After the tap the history starts over, so a single message gets no summary line.
		gcmPush("{\"category\":\"message\",\"message\":\"Three\"}");
		assertNull(shown(2).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
	}

	@Test
	public void nothingIsShownInTheForegroundOrWhileNotificationsAreOff() throws Exception {
		// In the foreground a push is not shown at all.
		RGPushNotification.setIsGameInBackground(app, false);
		assertFalse(RGPushNotification.isAppInBackground(app));
		gcmPush("{\"category\":\"message\",\"message\":\"Hidden\"}");
		assertNull(shown(2));

		RGPushNotification.setIsGameInBackground(app, true);
		RGPushNotification.setPushNotificationState(app, false);
		assertFalse(RGPushNotification.isNotificationEnabled(app));
		gcmPush("{\"category\":\"message\",\"message\":\"Off\"}");
		assertNull(shown(2));
		// While notifications are off, a local notification is not even scheduled.
		RGLocalNotification.showLocalNotification_Message(app, "Off", "data", 1, 1000);
		assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());

		RGPushNotification.setPushNotificationState(app, true);
		gcmPush("{\"category\":\"message\",\"message\":\"On\"}");
		assertNotNull(shown(2));
		// clearNotification is expected to remove every posted notification.
		RGPushNotification.clearNotification(app);
		assertEquals(0, shadowOf(notificationManager).size());
	}

	@Test
	public void aDisplayTimeHoldsThePushUntilItsAlarm() throws Exception {
		long displayTime = System.currentTimeMillis() + 60000;
		// displayTime in milliseconds holds the push back, and an alarm is set for exactly that
		// time.
		gcmPush("{\"category\":\"message\",\"message\":\"Later\",\"displayTime\":\"" + displayTime + "\"}");
		assertNull(shown(2));

		// Firing the alarm shows the held message under the remote id.
		assertEquals(displayTime, fireNextAlarm());
		assertEquals("Later", shadowOf(shown(2)).getContentText());
	}

	@Test
	public void localNotificationIsShownWhenItsAlarmFiresAndCanBeCancelled() throws Exception {
		long before = System.currentTimeMillis();
		RGLocalNotification.showLocalNotification_Message(app, "Come back", "local-1", 5, 60000);
		// The alarm is set at least the 60000 ms delay after the call; 5 is the caller's own id
		// for it.
		assertTrue(fireNextAlarm() >= before + 60000);
		Notification notification = shown(3);
		assertEquals("Come back", shadowOf(notification).getContentText());

		tap(notification);
		awaitLog("UnityPlayer", "RGPluginManager.OnLocalNotificationOpened()");
		// pushData is the data argument, local-1.
		assertEquals("{\"pushClicked\":true,\"pushData\":\"local-1\"}", RGPushNotification.getDataForLocalNotification(app));
		assertNull(RGPushNotification.getDataForLocalNotification(app));
		assertNull(shown(3));

		RGLocalNotification.showLocalNotification_URL(app, "Sale", "http://127.0.0.1/sale", "local-2", 6, 60000);
		// Cancelling with the same id 6 removes the URL notification's alarm before it fires.
		RGLocalNotification.cancelLocalNotification(app, 6);
		assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
	}
}
