/*
 * Handles Amazon Device Messaging callbacks. For an incoming message it holds a partial wake lock,
 * builds a notification from the intent extras with RGNotificationBuilder, clears matching
 * notifications and posts the new one under a fixed id. On registration it sends the registration
 * id to a server by GET request and stores it in shared preferences. The wake lock and the
 * registration flag are static, so every handler instance in the process shares them. The nested
 * receiver routes ADM broadcasts to this handler class.
 */
package com.veldatro.plugins.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.veldatro.plugins.utilities.DeviceUtility;
import com.veldatro.plugins.utilities.NetworkUtil;
import com.veldatro.plugins.utilities.Util;

import java.util.Locale;

public class ADMManager extends ADMMessageHandlerBase implements KeyConstants {

	/**
	 * Created lazily by initializeWakeLock and shared by all messages. Each message acquires it
	 * once, and the finally block releases it.
	 */
	private static PowerManager.WakeLock wakeLock;
	/**
	 * Lives only as long as the process, so the server send and the preference write happen at
	 * most once per process.
	 */
	private static boolean isRegisteredToRelianceServer;

	public ADMManager() {
		super("ADMManager");
	}

	@Override
	protected void onMessage(Intent intent) {
		try {
			// Only the RECEIVE action, or a null action, goes on to be handled.
			if (intent.getAction() != null
					&& !intent.getAction().equals(
							"com.amazon.device.messaging.intent.RECEIVE")) {
				return;
			}
			RGPushNotification.showLog("Message Received for ADM");
			Context context = getApplicationContext();
			initializeWakeLock(context);
			if (wakeLock != null) {
				wakeLock.acquire();
			}

			Bundle extras = intent.getExtras();
			if (extras != null && !extras.isEmpty()) { // has effect of
				// unparcelling
				// Bundle

				NotificationManager notiManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				RGPushNotification.showLog("Message Extras are not Empty");

				// A null result returns here, and the finally block still releases the lock
				// acquired above.
				Notification notification = RGNotificationBuilder
						.getRemoteNotification(getApplicationContext(), extras);
				if (notification == null) {
					RGPushNotification.showErrorLog("Notification is Null");
					return;
				}

				// Matching notifications are cleared before the new one is posted under the same
				// id.
				RGPushNotification.clearNotifications(context,
						extras.getString("message"), false);
				// The id is a single shared value, so each new message replaces the notification
				// posted before it.
				notiManager.notify(RGNotificationBuilder.notificationId,
						notification);
			} else {
				RGPushNotification
						.showLog("Message Extras are Empty, No Push Message in Tray");
			}
		} catch (Exception e) {
			// Every failure is only logged, and the finally block still releases the lock.
			RGPushNotification.showErrorLog(e.getMessage());
		} finally {
			// The early return above leaves the lock unacquired
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

	}

	@Override
	protected void onRegistered(String newRegistrationId) {
		Util.showLog("Successfully Register: " + newRegistrationId);
		// Later registration callbacks in the same process skip both the server send and the
		// stored id.
		if (!isRegisteredToRelianceServer) {
			sendRegIdToRelianceServer(getApplicationContext(),
					newRegistrationId);
			Util.putStringInSharedPref(getApplicationContext(), "rg_reg_id",
					newRegistrationId);
			isRegisteredToRelianceServer = true;
		}
	}

	@Override
	protected void onRegistrationError(String error) {
		RGPushNotification.showErrorLog("Error In Registration");
	}

	@Override
	protected void onUnregistered(String registrationId) {
		RGPushNotification.showLog("Device Unregistered from ADM " + registrationId);
	}

	/**
	 * The lock is only created here. Acquiring it is left to onMessage, despite the log line.
	 */
	private void initializeWakeLock(Context context) {
		if (wakeLock == null) {
			// lazy loading: first call, create wakeLock via PowerManager.
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"RG ADM Library");
		}
		RGPushNotification.showLog("Acquiring wakelock");
	}

	/**
	 * A null or empty id sends nothing.
	 */
	protected static void sendRegIdToRelianceServer(Context context,
			String regId) {
		if (regId == null || regId.isEmpty()) {
			return;
		}
		StringBuilder stringBuilder = new StringBuilder();
		// The model and the id are URL encoded, as they may hold spaces, plus, slash or equals signs.
		stringBuilder
				.append(RGPushNotification.getPushNotificationURL(context))
				.append("enterDetailsAmazon1.0.php").append("?app=")
				.append(DeviceUtility
						.getAppVersionName(RGPushNotification.context))
				.append("&dev=").append(Uri.encode(Build.MODEL)).append("&os=")
				.append("Android_v").append(Build.VERSION.SDK_INT)
				.append("&reg=").append(Uri.encode(regId)).append("&imi=")
				.append(DeviceUtility
						.getAndroidId(RGPushNotification.context))
				.append("&manf=").append(Build.MANUFACTURER).append("&sdk=")
				.append(Build.VERSION.SDK_INT).append("&lan=")
				.append(Locale.getDefault().getLanguage()).append("&gid=")
				.append(RGPushNotification.getGameId(context));
		// The request URL is the push base URL plus enterDetailsAmazon1.0.php, with app version,
		// model, OS level, id, Android id, manufacturer, SDK, language and game id as query
		// parameters.
		NetworkUtil.sendGetRequestToURL(stringBuilder.toString());
	}

	/**
	 * Passing ADMManager.class tells the ADM receiver which handler class should get the
	 * broadcasts it receives.
	 */
	public static class ADMBroadcastReceiver extends ADMMessageReceiver {
		public ADMBroadcastReceiver() {
			super(ADMManager.class);
		}
	}

}
