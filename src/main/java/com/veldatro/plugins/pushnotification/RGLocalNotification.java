/*
 * Schedules and cancels local notifications through AlarmManager. Each public show method builds a
 * JSON payload with a category and its fields. showLocalNotification marks the payload local and
 * sets an RTC_WAKEUP alarm that broadcasts it to GCMBroadcastReceiver as the "message" extra, with
 * category rg_local_notification, which GCMIntentService handles as a local message. Cancelling
 * rebuilds a matching PendingIntent from the same id.
 */
package com.veldatro.plugins.pushnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.veldatro.plugins.utilities.Util;

import org.json.JSONObject;

public class RGLocalNotification implements KeyConstants {

	protected static Notification getNotification(Context context,
			Bundle extras) {
		return RGNotificationBuilder.getLocalNotification(context, extras);
	}

	/**
	 * PendingIntent matching ignores extras, so a broadcast to the same receiver with the same
	 * request code finds the alarm set by showLocalNotification.
	 */
	public static void cancelLocalNotification(Context context, int id) {
		RGPushNotification.showLog("Cancelling Local Notification, Id:" + id);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context.getApplicationContext(),
				GCMBroadcastReceiver.class);
		alarmIntent.putExtra("message", "");
		alarmIntent.putExtra("category", "rg_local_notification");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
		RGPushNotification.showLog("Cancelled Local Notification");
	}

	/**
	 * The image_local payload names a local image and, unlike the other two, sets no highPriority
	 * key.
	 */
	public static void showLocalNotification_Image(Context context,
			String contentTitle, String imageNameLocal,
			String dataForDeveloper, int id, long timeInMillis) {
		JSONObject jsonObject = new JSONObject();
		Util.putValueInJsonObject(jsonObject, "category", "image_local");
		Util.putValueInJsonObject(jsonObject, "message", contentTitle);
		Util.putValueInJsonObject(jsonObject, "pushData", dataForDeveloper);
		Util.putValueInJsonObject(jsonObject, "imageNameLocal", imageNameLocal);
		showLocalNotification(context, jsonObject, id, timeInMillis);
	}

	/**
	 * NotificationOpenedManager opens this "url" in a view intent when the notification is tapped.
	 */
	public static void showLocalNotification_URL(Context context,
			String contentTitle, String url, String dataForDeveloper, int id,
			long timeInMillis) {
		JSONObject jsonObject = new JSONObject();
		Util.putValueInJsonObject(jsonObject, "category", "url");
		Util.putValueInJsonObject(jsonObject, "message", contentTitle);
		Util.putValueInJsonObject(jsonObject, "pushData", dataForDeveloper);
		Util.putValueInJsonObject(jsonObject, "highPriority", "no");
		Util.putValueInJsonObject(jsonObject, "url", url);
		showLocalNotification(context, jsonObject, id, timeInMillis);
	}

	/**
	 * Tapping a message notification launches the app and acknowledges it to Unity.
	 */
	public static void showLocalNotification_Message(Context context,
			String contentTitle, String dataForDeveloper, int id,
			long timeInMillis) {
		JSONObject jsonObject = new JSONObject();
		Util.putValueInJsonObject(jsonObject, "category", "message");
		Util.putValueInJsonObject(jsonObject, "message", contentTitle);
		Util.putValueInJsonObject(jsonObject, "pushData", dataForDeveloper);
		Util.putValueInJsonObject(jsonObject, "highPriority", "no");
		showLocalNotification(context, jsonObject, id, timeInMillis);
	}

	/**
	 * The id argument (the request code) identifies the PendingIntent, so
	 * scheduling again with the same id replaces the earlier alarm.
	 * 
	 * @param jsonObject
	 * @param id
	 * @param timeInMillis
	 */
	private static void showLocalNotification(Context context,
			JSONObject jsonObject, int id, long timeInMillis) {
		// With notifications disabled, nothing is scheduled and any alarm already set is left in
		// place.
		if (!RGPushNotification.isNotificationEnabled(context)) {
			RGPushNotification
					.showLog("NotificationState is Disabled, So ignoring Push Notification Scheduling");
			return;
		}
		RGPushNotification.showLog("Data: " + jsonObject.toString()
				+ ", timeInMillis:  " + timeInMillis + ", Id: " + id);
		// NotificationOpenedManager reads this flag to pick the local data file and the local
		// Unity callback.
		Util.putValueInJsonObject(jsonObject, "isLocalNotification", true);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context.getApplicationContext(),
				GCMBroadcastReceiver.class);
		alarmIntent.putExtra("message", jsonObject.toString());
		alarmIntent.putExtra("category", "rg_local_notification");
		/**
		 * FLAG_UPDATE_CURRENT: if a matching PendingIntent already exists,
		 * its extras are replaced with the ones of this Intent
		 */
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// timeInMillis is a delay from now. For example, 60000 fires about one minute after this
		// call.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ timeInMillis, pendingIntent);
		RGPushNotification.showLog("Local Notification Scheduled");
	}
}
