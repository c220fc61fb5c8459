/*
 * Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which is not served by the
 * Maven repositories reachable here and needs Fabric's service. Only the member nchat calls:
 * logException records a handled exception, here in the device log (tag "Crashlytics").
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	private static final String TAG = "Crashlytics";

	public static void logException(Throwable throwable) {
		Log.e(TAG, "Handled exception", throwable);
	}
}
