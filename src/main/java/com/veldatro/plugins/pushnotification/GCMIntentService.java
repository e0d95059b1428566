/*
 * Handles GCM broadcasts and rescheduled alarms on the IntentService worker thread.
 * runIntentInService creates and acquires a static partial wake lock before starting the service,
 * and onHandleIntent releases it in its finally block, so each start relies on that earlier
 * acquire. Messages are dropped while the app is in the foreground. A payload whose "message" JSON
 * carries a positive displayTime is rescheduled through AlarmManager back to GCMBroadcastReceiver,
 * and any other payload is built and posted at once.
 */
package com.veldatro.plugins.pushnotification;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.veldatro.plugins.utilities.Util;

import org.json.JSONObject;

public class GCMIntentService extends IntentService implements KeyConstants {
	public GCMIntentService() {
		super("RG_GCMIntentService");
		RGPushNotification.showLog("RG_GCMIntentService");
	}

	/**
	 * Shared between the static starter and the service instance, and created at most once under
	 * the class lock.
	 */
	private static PowerManager.WakeLock wakeLock;
	private static NotificationManager notiManager;

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		RGPushNotification.showLog("Rebind Service");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		RGPushNotification.showLog("Unbind Service");
		return super.onUnbind(intent);
	}

	/*
	 * 
	 * @intent: this intent is containing message data, in extras.getString()
	 * method.
	 * 
	 * you can extract them using a specific key
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Everything sits inside the try so that the finally block releases the lock acquired in
		// runIntentInService on every path, early returns included.
		try {
			RGPushNotification.showLog("GCM_IntentService_onHandleIntent"
					+ intent.getAction());
			Context context = getApplicationContext();
			// This test comes first, so while the app is in the foreground even registration
			// intents are dropped.
			if (!RGPushNotification.isAppInBackground(context)) {
				RGPushNotification
						.showLog("App is In Foreground, So Ignored Notification");
				return;
			}

			if (intent.getAction() != null
					&& intent.getAction().equals(
							"com.google.android.c2dm.intent.REGISTRATION")) {
				return;
			}

			notiManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// A null extras bundle throws here, and the catch below logs it.
			Bundle extras = intent.getExtras();
			String category = extras.getString("category");
			// Local alarms skip the GCM message type lookup entirely.
			if (category != null
					&& category.equalsIgnoreCase("rg_local_notification")) {
				if (!RGPushNotification.isAppInBackground(context)) {
					RGPushNotification
							.showLog("App is In Foreground, So Ignored Notification");
					return;
				}
			} else {
				GoogleCloudMessaging gcm = GoogleCloudMessaging
						.getInstance(context);
				// The message type is only logged and does not change which path is taken.
				String messageType = gcm.getMessageType(intent);
				if (!extras.isEmpty()) {
					RGPushNotification.showLog("Message Extras are not Empty");
					if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
						RGPushNotification.showLog("Message Type : MESSAGE_TYPE_MESSAGE");
					} else if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_DELETED)) {
						RGPushNotification
								.showLog("Message Type : MESSAGE_TYPE_DELETED");
					} else if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR)) {
						RGPushNotification
								.showLog("Message Type : MESSAGE_TYPE_SEND_ERROR");
					}
				}
			}

			// A delayed message is only rescheduled here. The alarm's broadcast comes back through
			// the receiver without displayTime and is posted on that pass.
			if (shouldDelayNotification(extras)) {
				scheduleNotification(context, extras, null,
						RGNotificationBuilder.notificationId);
			} else {
				Notification notification = RGNotificationBuilder
						.getRemoteNotification(context, extras);
				if (notification == null) {
					RGPushNotification.showErrorLog("Notification is Null");
					return;
				}

				RGPushNotification.clearNotifications(context,
						intent.getStringExtra("message"), false);
				notiManager.notify(RGNotificationBuilder.notificationId,
						notification);
			}
		} catch (Exception e) {
			RGPushNotification.showErrorLog(e.getMessage());
		} finally {
			wakeLock.release();
		}
	}

	/**
	 * Returns true only when the "message" extra parses as JSON with a positive displayTime. For
	 * example, "5000" gives true, while "0" or a missing key gives false. A non-numeric value
	 * throws NumberFormatException, which onHandleIntent catches.
	 */
	private boolean shouldDelayNotification(Bundle extras) {
		boolean shouldDelay = false;
		String payloadMessage = extras.getString("message");
		JSONObject jsonObject = Util.getJsonObject(payloadMessage);
		if (jsonObject == null) {
			RGPushNotification
					.showErrorLog("Payload Data is null, No Notification in Drawer will be shown");
		} else {
			String strTimeInMillis = Util.getStringFromJson(jsonObject,
					"displayTime");
			long timeInMillis = 0;
			if (strTimeInMillis != null && !strTimeInMillis.isEmpty()) {
				timeInMillis = Long.parseLong(strTimeInMillis);
			}
			if (timeInMillis > 0) {
				shouldDelay = true;
			}
		}
		return shouldDelay;
	}

	/**
	 * displayTime is used as an absolute wall-clock time under RTC_WAKEUP, not as a delay from
	 * now.
	 */
	private void scheduleNotification(Context context, Bundle extras,
			Notification notification, int notificationId) {
		String payloadMessage = extras.getString("message");
		JSONObject jsonObject = Util.getJsonObject(payloadMessage);
		if (jsonObject == null) {
			RGPushNotification
					.showErrorLog("Payload Data is null, No Notification in Drawer will be shown");
		} else {
			String strTimeInMillis = Util.getStringFromJson(jsonObject,
					"displayTime");
			long timeInMillis = 0;
			if (strTimeInMillis != null && !strTimeInMillis.isEmpty()) {
				timeInMillis = Long.parseLong(strTimeInMillis);
			}
			RGPushNotification.showLog("Server Notification: TimeInMillis: "
					+ timeInMillis);

			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent alarmIntent = new Intent(context.getApplicationContext(),
					GCMBroadcastReceiver.class);
			// Dropping displayTime makes shouldDelayNotification return false when the alarm
			// fires, so the message is posted instead of being scheduled again.
			jsonObject.remove("displayTime");
			alarmIntent.putExtra("message", jsonObject.toString());
			// With the RECEIVE action, the receiver treats the alarm like a normal incoming GCM
			// message.
			alarmIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
			// The shared notification id is the request code, and FLAG_UPDATE_CURRENT replaces the
			// extras of a pending alarm with the same id. A later delayed message therefore
			// overwrites an earlier one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					notificationId, alarmIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
			RGPushNotification.showLog("Server Notification Scheduled");
		}
	}

	protected static void runIntentInService(Context context, Intent intent,
			String className) {
		// The class lock stops two callers from each creating a wake lock. Acquiring happens
		// outside the lock, once for each call.
		synchronized (GCMIntentService.class) {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"RG_GCM_Lib");
			}
		}
		Log.v("GCMIntentService", "Acquiring wakelock");
		wakeLock.acquire();
		// className picks the service component that receives the intent.
		intent.setClassName(context, className);
		context.startService(intent);
	}
}
