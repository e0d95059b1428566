/*
 * Two callbacks: one receives a registration id, the other an unregistration.
 */
package com.veldatro.plugins.pushnotification;

import android.content.Context;

public interface PushNotificationListener {

	void onRegistrationReceived(Context context, String regId);

	void onUnregistrationReceived(Context context);
}
