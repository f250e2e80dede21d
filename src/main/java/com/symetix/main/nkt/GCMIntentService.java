/*
 * Receives push messages from the cloud messaging service and shows them to the user, while errors
 * and registration changes are only logged. onMessage reads the "message" extra as a JSON object
 * and takes a title, type and id from it. If the app's activity is not visible, the message
 * becomes a system notification that opens MainActivity with those values as extras. Otherwise it
 * goes to MainActivityTemplate.callPushNotification, which passes it to the running activity.
 */
package com.symetix.main.nkt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.symetix.main.MainActivityTemplate;
import com.symetix.nkt.R;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Gives the base service the sender ID from MainActivityTemplate, which it uses to register
	 * with the messaging service.
	 */
	public GCMIntentService() {
		super(MainActivityTemplate.SENDER_ID);
		Log.d("GCM", "GCMIntentService init");
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d("GCM", "GCM ON ERROR: " + context + " " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String strMessage = intent.getStringExtra("message");
		Log.d("GCM", "GOT MESSAGE: " + strMessage);

		// Logs every extra key, so the payload's layout can be checked in the log.
		Set<String> keysList = intent.getExtras().keySet();

		for (String k : keysList) {
			Log.d("GCM", "GOT MESSAGE, key: " + k);
		}

		try {
			// The whole payload must be one JSON object in the "message" extra. A parse failure
			// jumps to the catch below, and nothing is shown.
			JSONObject json_msg = new JSONObject(strMessage);
			String alert = "";
			if (json_msg.has("alert"))
				alert = json_msg.getString("alert");
			String title = "";
			if (json_msg.has("title"))
				title = json_msg.getString("title");

			// alert and title each fall back to the other. A payload with only "title":"Hi" uses
			// "Hi" for both. If both are missing, both stay empty and the message is dropped by
			// the check below.
			if (alert.isEmpty())
				alert = title;
			if (title.isEmpty())
				title = alert;

			Log.d("GCM", "GOT MESSAGE: " + alert + " " + title);

			if (!title.isEmpty()) {
				// -1 marks a missing type or id. A non-numeric value makes getInt throw
				// JSONException, which abandons the whole message.
				int msg_type = -1;
				if (json_msg.has("type"))
					msg_type = json_msg.getInt("type");
				
				int msg_id = -1;
				if( json_msg.has("id"))
					msg_id = json_msg.getInt("id");

				if (!MainActivityTemplate.isActivityVisible()) {

					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = new Notification(
							R.drawable.icon, title, System.currentTimeMillis());
					// CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the
					// front and hands it this intent through onNewIntent, rather than stacking a
					// new instance.
					Intent notificationIntent = new Intent(this,
							MainActivity.class);
					notificationIntent
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);

					notificationIntent.putExtra("PushMessage", title);
					notificationIntent.putExtra("PushMessageType", msg_type);
					notificationIntent.putExtra("PushMessageId", msg_id);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
					// overwrites its extras. Together with notify id 0, each new push replaces the
					// previous notification.
					PendingIntent pendingIntent = PendingIntent.getActivity(
							this, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notification.setLatestEventInfo(this, "ATOMEXPO", title,
							pendingIntent);
					// Removes the notification once the user taps it.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notificationManager.notify(0, notification);
				} else {
					MainActivityTemplate.callPushNotification(title, msg_type,
							msg_id);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d("GCM", "GCM ON REGISTERED: " + context + " " + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d("GCM", "GCM ON UNREGISTERED: " + context + " " + registrationId);
	}

}
