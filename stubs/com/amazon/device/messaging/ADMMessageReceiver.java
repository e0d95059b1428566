package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Amazon's ADMMessageReceiver, which a game brings: it starts the handler service with
 * each intent it receives.
 */
public class ADMMessageReceiver extends BroadcastReceiver {
	private final Class<?> handler;

	public ADMMessageReceiver(Class<?> handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, handler);
		context.startService(intent);
	}
}
