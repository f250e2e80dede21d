/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil of Google Play services (not
 * to be had). Play services count as present when the package com.google.android.gms is
 * installed and enabled in the PackageManager (a Robolectric host installs it through
 * ShadowPackageManager); not installed is SERVICE_MISSING, installed but disabled is
 * SERVICE_DISABLED. Both can be mended by the user, and the error dialog says so.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {

	private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_DISABLED;
	}

	/**
	 * A dialog telling the user what to do about errorCode (install or enable Play services), or
	 * null for a code that needs nothing. requestCode is kept for the caller's signature; this
	 * stand-in starts no activity for a result.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		String message;
		if (errorCode == ConnectionResult.SERVICE_MISSING) {
			message = "Google Play services are not installed. Install them to receive notifications.";
		} else if (errorCode == ConnectionResult.SERVICE_DISABLED) {
			message = "Google Play services are disabled. Enable them to receive notifications.";
		} else {
			return null;
		}
		return new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
	}
}
