/*
 * Stand-in for com.google.android.gcm.GCMBaseIntentService of the Google Cloud Messaging client
 * library (not to be had). An IntentService that hands each intent it is started with to the
 * subclass: a registration answer (action com.google.android.c2dm.intent.REGISTRATION) goes to
 * onError when it has an "error" extra, to onUnregistered when it has "unregistered", else to
 * onRegistered with its "registration_id"; any other intent is a received message and goes to
 * onMessage. Whoever delivers pushes (a host or test) starts the service with such an intent.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + join(senderIds));
	}

	private static String join(String[] senderIds) {
		StringBuilder sb = new StringBuilder();
		for (String id : senderIds) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(id);
		}
		return sb.toString();
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		Context context = getApplicationContext();
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			String unregistered = intent.getStringExtra("unregistered");
			if (error != null)
				onError(context, error);
			else if (unregistered != null)
				onUnregistered(context, unregistered);
			else
				onRegistered(context, intent.getStringExtra("registration_id"));
		} else {
			onMessage(context, intent);
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);
}
