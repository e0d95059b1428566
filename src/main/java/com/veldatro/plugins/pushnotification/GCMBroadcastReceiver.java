package com.veldatro.plugins.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM broadcasts and the plugin's alarms, and hands them to GCMIntentService; a tap on one
 * of the plugin's notifications goes to NotificationOpenedManager instead.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTION_NOTIFICATION_OPENED = "com.veldatro.plugins.pushnotification.NOTIFICATION_OPENED";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The constant goes first, so a broadcast with no action also counts as not a tap and goes
		// to the service.
		if (ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			NotificationOpenedManager.onOpen(context, intent);
		} else {
			GCMIntentService.runIntentInService(context, intent, GCMIntentService.class.getName());
		}
	}
}
