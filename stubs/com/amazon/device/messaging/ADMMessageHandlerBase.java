package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for Amazon's ADMMessageHandlerBase, which a game brings: it hands RECEIVE to onMessage
 * and REGISTRATION to onRegistered, onRegistrationError or onUnregistered.
 */
public abstract class ADMMessageHandlerBase extends IntentService {
	public ADMMessageHandlerBase(String name) {
		super(name);
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onRegistrationError(String error);

	protected abstract void onUnregistered(String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.amazon.device.messaging.intent.REGISTRATION".equals(intent.getAction())) {
			if (intent.hasExtra("error")) {
				onRegistrationError(intent.getStringExtra("error"));
			} else if (intent.hasExtra("unregistered")) {
				onUnregistered(intent.getStringExtra("unregistered"));
			} else {
				onRegistered(intent.getStringExtra("registration_id"));
			}
		} else {
			onMessage(intent);
		}
	}
}
