/*
 * Turns a JSON payload from the "message" extra into a system notification, or gives null when
 * notifications are off or the extra is not a JSON object. Before anything is shown, the payload's
 * pushData is saved to a file chosen by kind and category, and the message is appended to a
 * per-kind history kept in preferences. The static notificationId is set on each build and serves
 * both as the kind marker and as the request code of the tap's PendingIntent. A history of two or
 * more lines becomes an inbox style, and a single message with a picture becomes a big-picture
 * style.
 */
package com.veldatro.plugins.pushnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import com.veldatro.plugins.utilities.Util;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the plugin's notifications from a payload in extras "message", keeps the history of each
 * kind and saves the payload's pushData for the game.
 */
public class RGNotificationBuilder {

	/**
	 * Channel used on API 26 and later; creating a channel that already exists with this id leaves
	 * a single channel, so it is created again on every build.
	 */
	private static final String CHANNEL_ID = "rg_push_notification";
	/**
	 * Preference keys under which the remote and local message histories are kept as JSON array
	 * strings; each kind grows on its own.
	 */
	private static final String REMOTE_HISTORY = "rg_remote_noti_history";
	private static final String LOCAL_HISTORY = "rg_local_noti_history";

	/**
	 * 2 for a remote notification and 3 for a local one: the id of the last one built.
	 */
	public static int notificationId = 2;

	/**
	 * Gives null for a missing or unparseable payload and while notifications are off. Local
	 * payloads, which the alarms of local notifications carry, are built as local.
	 */
	public static Notification getRemoteNotification(Context context, Bundle extras) {
		JSONObject payload = getPayload(context, extras);
		if (payload == null) {
			return null;
		}
		// Either the intent's category extra of rg_local_notification, matched in any case, or an
		// isLocalNotification flag in the payload makes this a local build, with id 3, the local
		// history and the local file.
		boolean isLocal = "rg_local_notification".equalsIgnoreCase(extras.getString("category"))
				|| Util.getBooleanFromJson(payload, "isLocalNotification");
		return buildNotification(context, payload, isLocal);
	}

	public static Notification getLocalNotification(Context context, Bundle extras) {
		JSONObject payload = getPayload(context, extras);
		if (payload == null) {
			return null;
		}
		return buildNotification(context, payload, true);
	}

	private static JSONObject getPayload(Context context, Bundle extras) {
		if (!RGPushNotification.isNotificationEnabled(context)) {
			RGPushNotification.showLog("NotificationState is Disabled, So ignoring Push Notification");
			return null;
		}
		return Util.getJsonObject(extras.getString("message"));
	}

	private static Notification buildNotification(Context context, JSONObject payload, boolean isLocal) {
		// Must be set before getContentIntent, which reads it as the request code; a remote build
		// followed by a local one leaves it at 3.
		notificationId = isLocal ? 3 : 2;
		String message = Util.getStringFromJson(payload, "message");
		String category = Util.getStringFromJson(payload, "category");

		// Example: a reward payload of either kind is saved to file_.bin instead of the kind's own
		// file, so reward data and plain data are kept apart; an absent category reads as "" and
		// matches nothing.
		String fileName = isLocal ? "local_notification_file.bin" : "remote_notification_file.bin";
		if (category.equalsIgnoreCase("reward")) {
			fileName = "file_.bin";
		}
		// Saved before the notification is built, so the data is on disk even if a later step
		// fails; a failed write is only logged by serializeObject.
		Util.serializeObject(context, new PushNotificationData(Util.getStringFromJson(payload, "pushData")), fileName);

		// The message is stored before the style is chosen, so the returned array already includes
		// it; the first message after a cleared history gives length 1.
		JSONArray history = addToHistory(context, isLocal ? LOCAL_HISTORY : REMOTE_HISTORY, message);

		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
		Notification.Builder builder;
		// API 26 and later require a channel; the channel takes the app label as its name.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notiManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(appName)
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(getContentIntent(context, payload));
		// Only the string yes, in any case, raises the priority; a JSON boolean true reads as
		// "true" and does not.
		if ("yes".equalsIgnoreCase(Util.getStringFromJson(payload, "highPriority"))) {
			builder.setPriority(Notification.PRIORITY_HIGH);
		}

		Bitmap picture = null;
		if (category.equalsIgnoreCase("image_local")) {
			// getIdentifier gives 0 for a drawable name that does not exist.
			int resId = context.getResources().getIdentifier(Util.getStringFromJson(payload, "imageNameLocal"), "drawable", context.getPackageName());
			picture = BitmapFactory.decodeResource(context.getResources(), resId);
		} else if (category.equalsIgnoreCase("image_url")) {
			// The download runs on the calling thread and holds up the build until the stream is
			// read; any failure yields null and a plain notification.
			picture = downloadPicture(Util.getStringFromJson(payload, "imageUrl"));
		}

		// Example: after "One" and "Two" the history holds two lines, so the inbox lists both with
		// the summary "2 new messages", and any picture is dropped.
		if (history.length() > 1) {
			Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
			for (int i = 0; i < history.length(); i++) {
				inboxStyle.addLine(history.optString(i));
			}
			inboxStyle.setSummaryText(history.length() + " new messages");
			builder.setStyle(inboxStyle);
		} else if (picture != null) {
			builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture));
		}
		return builder.build();
	}

	/**
	 * A tap is a broadcast to GCMBroadcastReceiver, which hands it to NotificationOpenedManager.
	 */
	private static PendingIntent getContentIntent(Context context, JSONObject payload) {
		Intent intent = new Intent(context.getApplicationContext(), GCMBroadcastReceiver.class);
		intent.setAction(GCMBroadcastReceiver.ACTION_NOTIFICATION_OPENED);
		intent.putExtra("message", payload.toString());
		// FLAG_UPDATE_CURRENT with the kind's id as request code means each new build of that kind
		// replaces the extras of the earlier tap intent, so tapping an older notification of that
		// kind delivers the latest payload.
		return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static Bitmap downloadPicture(String imageUrl) {
		try (InputStream in = new URL(imageUrl).openStream()) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			RGPushNotification.showErrorLog("Image download failed: " + e.getMessage());
			return null;
		}
	}

	private static JSONArray addToHistory(Context context, String key, String message) {
		JSONArray history;
		try {
			// A missing key reads as "", which JSONArray rejects, so the catch starts an empty
			// history; text that is not a JSON array does the same.
			history = new JSONArray(Util.getStringFromPref(context, key));
		} catch (Exception e) {
			history = new JSONArray();
		}
		history.put(message);
		Util.putStringInSharedPref(context, key, history.toString());
		return history;
	}

	/**
	 * Storing "" instead of removing the key depends on that same catch to restart the history at
	 * the next build.
	 */
	public static void clearRemoteNotiHistory(Context context) {
		Util.putStringInSharedPref(context, REMOTE_HISTORY, "");
	}

	public static void clearLocalNotiHistory(Context context) {
		Util.putStringInSharedPref(context, LOCAL_HISTORY, "");
	}
}
