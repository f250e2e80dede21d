/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services (not to be
 * had). register() asks no server: the registration id is derived from the app's package, the
 * device (Settings.Secure.ANDROID_ID) and the sender ids, so one app on one device gets the same
 * id for the same senders every time.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Registers the app for pushes from senderIds and returns its registration id (64 hex
	 * digits). Throws IOException("INVALID_SENDER") when no non-empty sender id is given.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_SENDER");
		}
		StringBuilder source = new StringBuilder(context.getPackageName());
		source.append('/').append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		for (String sender : senderIds) {
			if (sender == null || sender.length() == 0) {
				throw new IOException("INVALID_SENDER");
			}
			source.append('/').append(sender);
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder id = new StringBuilder();
			for (byte b : digest) {
				id.append(String.format("%02x", b & 0xff));
			}
			return id.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
