package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Amazon's device messaging client and the device's ADM service, which a game and an
 * Amazon device bring: it keeps the registration id and delivers REGISTRATION to the app.
 */
public class ADM {
	private final Context context;

	public ADM(Context context) {
		this.context = context;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("adm_stand_in", Context.MODE_PRIVATE);
	}

	public String getRegistrationId() {
		return prefs().getString("registration_id", null);
	}

	public void startRegister() {
		// This stub makes a random id on the device at once, while ADM gets it from Amazon's
		// servers.
		String id = "amzn1.adm-registration." + UUID.randomUUID();
		prefs().edit().putString("registration_id", id).commit();
		deliver("registration_id", id);
	}

	public void startUnregister() {
		String id = getRegistrationId();
		prefs().edit().remove("registration_id").commit();
		deliver("unregistered", id);
	}

	private void deliver(String key, String value) {
		Intent intent = new Intent("com.amazon.device.messaging.intent.REGISTRATION");
		intent.setPackage(context.getPackageName());
		intent.putExtra(key, value);
		context.sendBroadcast(intent);
	}
}
